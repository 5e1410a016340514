/*
 * Top-level helpers for the app. They cover SDK-gated checks, locale and address accessors, and
 * coroutine waits for spring animations and layout. Others handle window-inset padding, syncing a
 * ViewGroup's child count, and validating signed purchase tokens. A few chain together:
 * doOnApplyWindowInsets combines the padding snapshot with the attach-time inset request, and
 * verify reads deviceId before checking issuer and signature. Each suspend helper registers a
 * one-shot listener that removes itself before resuming the caller.
 */
package dralalio.launcher.util

import android.app.role.RoleManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.icu.util.ULocale
import android.location.Address
import android.os.Build
import android.os.LocaleList
import android.os.StrictMode
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import androidx.annotation.RequiresApi
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.auth0.android.jwt.JWT
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine
import dralalio.launcher.util.LauncherUtils2.sdkAtLeast23
import dralalio.launcher.util.LauncherUtils2.sdkAtLeast26
import dralalio.launcher.util.LauncherUtils2.sdkAtLeast28
import dralalio.launcher.util.LauncherUtils2.sdkAtLeast29
import unnamed.ErrorReporter
import unnamed.PurchaseVerifier

/**
 * Only the 26 ASCII capitals match; accented or other-script capitals return false.
 */
fun isUpperCaseAscii(c: Char): Boolean = c in 'A'..'Z'

/**
 * False below API 28, where widgetFeatures isn't available; otherwise true only when the
 * hide-from-picker bit is set.
 */
val AppWidgetProviderInfo.hiddenFromPicker
  get() = sdkAtLeast28 && (widgetFeatures and AppWidgetProviderInfo.WIDGET_FEATURE_HIDE_FROM_PICKER) == AppWidgetProviderInfo.WIDGET_FEATURE_HIDE_FROM_PICKER

/**
 * Chains the unconditional detectors, then adds the newer ones only on SDK levels that have them,
 * so older devices never call missing methods.
 */
inline fun StrictMode.VmPolicy.Builder.detectAlmostAll(): StrictMode.VmPolicy.Builder = detectLeakedSqlLiteObjects()
  .detectActivityLeaks()
  .detectLeakedClosableObjects()
  .detectLeakedRegistrationObjects()
  .detectFileUriExposure()
  .apply {
    // Inside apply the detector results are discarded and the builder itself is returned, so
    // chaining continues.
    if (sdkAtLeast23) detectCleartextNetwork()
    if (sdkAtLeast26) detectContentUriWithoutPermission()
    if (sdkAtLeast29) detectCredentialProtectedWhileLocked()
  }

val Address.longName
  get() = getAddressLine(0)

/**
 * Picks the most specific non-null name, from locality down through street and region, and falls
 * back to the first address line; e.g. with no locality but a subLocality, subLocality is used.
 */
val Address.shortName
  get() = locality
    ?: subLocality
    ?: featureName
    ?: thoroughfare
    ?: subAdminArea
    ?: adminArea
    ?: longName

/**
 * Compares only the language code, so Korean in any region counts.
 */
val Locale.isLanguageKorean
  inline get() = "ko" == language

/**
 * Uses the explicit script subtag when present, otherwise the script ICU infers; e.g. a plain
 * Russian locale with no script yields Cyrl through addLikelySubtags.
 */
private val Locale.scriptOrDefault: String
  @RequiresApi(Build.VERSION_CODES.N)
  get() {
    var script = script
    if (script.isEmpty()) {
      val likely = ULocale.addLikelySubtags(ULocale.forLocale(this))
      script = likely.script
    }
    return script
  }

/**
 * Because the script may be inferred, an untagged language normally written in Cyrillic still
 * matches.
 */
val Locale.isScriptCyrillic
  @RequiresApi(Build.VERSION_CODES.N) get() = scriptOrDefault == "Cyrl"

val Locale.isScriptArabic
  @RequiresApi(Build.VERSION_CODES.N) get() = scriptOrDefault == "Arab"

/**
 * Builds a new list with the element at the front and leaves the receiver unchanged; e.g. [b,
 * c].insertBefore(a) gives [a, b, c].
 */
fun <T> List<T>.insertBefore(firstElement: T): List<T> {
  val result = ArrayList<T>(size + 1)
  result.add(firstElement)
  result.addAll(this)
  return result
}

/**
 * Copies the LocaleList in order into a plain List; an empty LocaleList gives an empty list.
 */
fun LocaleList.asList(): List<Locale> {
  val size = size()
  val result = ArrayList<Locale>(size)
  for (i in 0 until size) {
    val locale = get(i)
    result.add(locale)
  }

  return result
}

/**
 * Sets the spring and returns the same animation so calls can be chained.
 */
inline fun SpringAnimation.attachSpring(springForce: SpringForce): SpringAnimation {
  setSpring(springForce)
  return this
}

/**
 * The defaults give a low-stiffness spring with no bounce; each call creates a fresh SpringForce.
 */
inline fun SpringAnimation.attachSpring(stiffness: Float = SpringForce.STIFFNESS_LOW, dampingRatio: Float = SpringForce.DAMPING_RATIO_NO_BOUNCY): SpringAnimation {
  return attachSpring(SpringForce()
    .setStiffness(stiffness)
    .setDampingRatio(dampingRatio)
  )
}

/**
 * Recycling in finally runs even if block throws, so block must not keep ta after it returns.
 */
inline fun Context.withAttributes(attributes: IntArray, block: (TypedArray) -> Unit) {
  val ta = obtainStyledAttributes(attributes)
  try {
    block(ta)
  } finally {
    ta.recycle()
  }
}

/**
 * Pixels per dp; e.g. 3.0 on a 480 dpi screen.
 */
val Context.oneDp
  inline get() = resources.displayMetrics.density

inline fun Context.getDimension(@DimenRes id: Int): Float = resources.getDimension(id)

/**
 * Returns at once if the animation isn't running. Otherwise it suspends until the animation ends;
 * ending and cancelling both resume the caller. If the coroutine is cancelled first, the listener
 * is removed.
 */
suspend fun SpringAnimation.awaitAnimation() {
  if (!isRunning) return

  suspendCancellableCoroutine<Unit> { continuation ->
    val listener = object : DynamicAnimation.OnAnimationEndListener {
      override fun onAnimationEnd(animation: DynamicAnimation<out DynamicAnimation<*>>, canceled: Boolean, value: Float, velocity: Float) {
        // Removed before resuming, so a later run of the same animation can't resume a
        // continuation that has already completed.
        removeEndListener(this)
        continuation.resume(Unit)
      }
    }

    addEndListener(listener)

    continuation.invokeOnCancellation { removeEndListener(listener) }
  }
}

/**
 * Returns immediately if the view has already had a layout pass; otherwise it waits for the next
 * global layout.
 */
suspend fun View.awaitLayout() = if (isLaidOut) Unit else suspendCancellableCoroutine<Unit> {
  val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
      viewTreeObserver.removeOnGlobalLayoutListener(this)
      it.resume(Unit)
    }
  }

  // On cancellation the listener is dropped, so the view tree stops holding the continuation.
  it.invokeOnCancellation { viewTreeObserver.removeOnGlobalLayoutListener(listener) }

  viewTreeObserver.addOnGlobalLayoutListener(listener)
}

/**
 * Snapshot of the padding at call time, before any insets change it.
 */
private fun View.getPaddingRect(): InitialPadding = InitialPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

/**
 * Starts the activity in a fresh task and clears any existing one; TASK_ON_HOME also makes back
 * from that task return to home.
 */
inline fun Intent.applyDefaultFlags(taskOnHome: Boolean = true): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK).apply {
  if (taskOnHome) addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME)
}

/**
 * Returns the raw data of the resolved theme attribute; passing a TypedValue lets repeated lookups
 * reuse one instance.
 */
inline fun Context.getColorFromAttr(
  @AttrRes attr: Int,
  typedValue: TypedValue = TypedValue(),
  resolveRefs: Boolean = true
): Int {
  theme.resolveAttribute(attr, typedValue, resolveRefs)
  return typedValue.data
}

/**
 * Drops any existing tint list, then applies one colour for every state.
 */
fun Drawable.tintCompat(@ColorInt color: Int) {
  setTintList(null)
  setTint(color)
}

/**
 * Calls [listener] with the view's padding from before any insets were applied whenever insets are
 * dispatched, and requests insets once the view is attached.
 */
fun View.doOnApplyWindowInsets(listener: (View, WindowInsets, InitialPadding) -> Unit) {
  // Captured once here, so padding the listener adds from insets doesn't accumulate across
  // repeated dispatches.
  val padding = getPaddingRect()
  setOnApplyWindowInsetsListener { v, insets ->
    listener(v, insets, padding)
    // Hands back the insets as received; this wrapper consumes nothing itself.
    insets
  }
  requestApplyInsetsWhenAttached()
}

/**
 * Insets are only dispatched to attached views, so a detached view defers the request until
 * attach; the listener removes itself and fires once.
 */
fun View.requestApplyInsetsWhenAttached() {
  if (isAttachedToWindow) {
    requestApplyInsets()
  } else {
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) {
        v.removeOnAttachStateChangeListener(this)
        v.requestApplyInsets()
      }

      override fun onViewDetachedFromWindow(v: View) {}
    })
  }
}

/**
 * Adds or removes views at the end until childCount equals count. E.g. 5 children with count 3
 * removes the views at 3 and 4, while 2 children with count 4 adds two views from
 * childInitializer.
 */
inline fun ViewGroup.addChildrenToGroupIfNotPresent(count: Int, childInitializer: () -> View) {
  val delta = count - childCount
  if (delta == 0) return
  if (delta > 0) repeat(delta) { addView(childInitializer()) } else removeViews(count, -delta)
}

val JWT.deviceId
  get() = getClaim("did").asString()

/**
 * First checks that the did claim matches the stored device id and that the issuer is
 * launcher-backend. Then it verifies the signature over the header and payload with the public
 * key. Any failure throws; on success the same JWT is returned.
 */
@Throws(DeviceIdException::class, SignatureInvalidException::class)
fun JWT.verify(purchaseKeys: PurchaseVerifier.PurchaseKeys): JWT = apply {
  if (deviceId != purchaseKeys.deviceId) throw DeviceIdException()
  if (issuer != "launcher-backend") throw SignatureInvalidException("issuer invalid.")

  // The signed part of the token ends at the last '.'
  val signatureStart = this.toString().indexOfLast { it == '.' }

  // -1 means the token has no dot at all. E.g. for h.p.s signatureStart is 3, and the signed text
  // passed below is h.p.
  signatureStart >= 0 || throw SignatureInvalidException("JWT invalid.")

  val signedBytes: ByteArray = try {
    // Decodes the signature segment as URL-safe Base64 without padding or line breaks; malformed
    // input is rethrown as a signature error.
    Base64.decode(signature, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
  } catch (e: IllegalArgumentException) {
    throw SignatureInvalidException("Received bytes didn't correspond to a valid Base64 encoded string.", e)
  }

  // Takes the UTF-8 bytes of the signed text and the decoded signature; a false result ends in
  // SignatureInvalidException from the check below.
  val hasPublicKey = PurchaseVerifier.verifySignature(purchaseKeys.publicKey, toString().substring(0, signatureStart).toByteArray(Charsets.UTF_8), signedBytes)
  check(hasPublicKey) { throw SignatureInvalidException("Signature verification failed.") }
}

/**
 * Includes only the first 10 characters of the purchase token, so the full token never appears in
 * the text.
 */
fun Purchase.toReadableString(): String = "Purchase(purchaseToken='${purchaseToken.take(10)}', sku='${sku}', purchaseTime=${purchaseTime}, orderId='${orderId}', isAcknowledged='${isAcknowledged}', isAutoRenewing='${isAutoRenewing}', purchaseState='${purchaseState}'"

/**
 * A null debug message is replaced with fixed text.
 */
fun BillingResult.toReadableString(): String = "Billing code $responseCode: ${debugMessage ?: "no message provided"}"

/**
 * Shows and logs this throwable.
 */
fun Throwable.showAndLog(context: Context, message: String? = null) {
  ErrorReporter.showErrorAndLog(context, this, message)
}

/**
 * Logs this throwable.
 */
fun Throwable.logThrowable(message: String? = null) {
  ErrorReporter.report(this, message)
}

/**
 * Same wait as awaitAnimation, but the continuation isn't cancellable. The caller stays suspended
 * and the listener stays registered until the animation ends.
 */
suspend fun SpringAnimation.awaitAnimationFinished(): Unit = if (isRunning) suspendCoroutine {
  addEndListener(object : DynamicAnimation.OnAnimationEndListener {
    override fun onAnimationEnd(animation: DynamicAnimation<out DynamicAnimation<*>>, canceled: Boolean, value: Float, velocity: Float) {
      removeEndListener(this)
      it.resume(Unit)
    }
  })
} else Unit

/**
 * Returns the code point at [index] as a string, keeping surrogate pairs together.
 */
fun CharSequence.codePointAsString(index: Int): String =
  if (index + 2 > length) this[index].toString() else Character.codePointAt(this, index).let {
    // Reached when at least two chars remain. A BMP code point is returned as its single char,
    // otherwise the surrogate pair is rebuilt. E.g. an emoji at index 0 of a 2-char string gives
    // both chars.
    if (Character.isBmpCodePoint(it)) this[index].toString() else StringBuilder(2).append(Character.highSurrogate(it)).append((Character.lowSurrogate(it))).toString()
  }

/**
 * Whether the user can be asked to make this app the default home app: below Android 10 the
 * home chooser can always be opened; from 10 on the home role must exist on the device.
 */
fun canRequestDefaultHomeApp(context: Context): Boolean =
  !LauncherUtils2.sdkAtLeast29 || context.getSystemService(RoleManager::class.java).isRoleAvailable(RoleManager.ROLE_HOME)

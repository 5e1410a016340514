/*
 * Shows the unlocked Pro screen: a card that rises out of a cover, with the first purchase time
 * from the KeyValueDao shown as a date. onStartSuspend starts tilt listening, loads the date off
 * the main thread and sets the card's camera distance, and only then does the base class run
 * startAnimation. That method raises the cover's elevation, places the card over the cover and
 * springs it home, then starts the shadow spring and fades in the date and title. onResume and
 * onPause start and stop tilt listening and the shadow spring. Teardown reverses the entrance:
 * card back into the cover, card hidden, cover elevation dropped, layout removed.
 */
package dralalio.launcher.purchase.ui

import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.util.AnimationUtil
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LayoutDimensions
import dralalio.launcher.util.attachSpring
import dralalio.launcher.util.awaitAnimation
import dralalio.launcher.util.awaitAnimationFinished
import dralalio.launcher.util.oneDp
import dralalio.launcher.util.logThrowable
import java.text.SimpleDateFormat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.KeyValueDao
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation

class ProUnlockedBackground(activity: PurchaseProActivity, private val purchaseDao: KeyValueDao) :
    PurchaseBackground(activity, R.layout.activity_purchase_pro_unlocked),
    LayoutDimensions.DimensionsListener {

    companion object {

    }

    private val cardView: View = rootView.findViewById<View>(R.id.card_view)!!
    private val cardCover: View = rootView.findViewById<View>(R.id.card_cover)!!
    private val purchaseDateText: TextView = rootView.findViewById<TextView>(R.id.purchase_date_text)!!
    private val titleTextView: TextView = rootView.findViewById<TextView>(R.id.title_text_view)!!

    /**
     * Listening starts in onStartSuspend and onResume and stops in onPause.
     */
    private val cardTilt = CardTiltController(activity, cardView, container)

    private val coverAnimator = SpringAnimation(cardCover, AnimationUtil.elevationProperty)
    /**
     * The third argument sets the final position to 0, which is the card's laid-out place.
     */
    private val cardAnimator = SpringAnimation(cardView, DynamicAnimation.TRANSLATION_Y, 0f)

    /**
     * Never given a new target; startShadowAnimation sets it moving with a start velocity toward
     * 0.
     */
    private val shadowAnimator = SpringAnimation(cardView, DynamicAnimation.TRANSLATION_Y, 0f)

    init {
        coverAnimator.attachSpring(10f, 0.75f)
        cardAnimator.attachSpring(50f, 0.85f)
        shadowAnimator.attachSpring(2f, 0f)
        // The cover starts flat so that startAnimation can spring its elevation up from 0.
        cardCover.elevation = 0f
    }

    /**
     * Set only after a date is shown, so a null result or a failed lookup is tried again on the
     * next onStartSuspend.
     */
    private var dateLoaded = false
    private fun loadPurchaseDate() {
        if (dateLoaded) return

        // Obtain the date of the purchase
        // A failing lookup is logged and ignored
        activity.launch {
            // The DAO read runs on LauncherUtils.dispatcher; an exception becomes null, and a null
            // result leaves the text unchanged through return@launch.
            val purchaseDate = withContext(LauncherUtils.dispatcher) {
                var purchaseDate1: Long? = null
                try {
                    purchaseDate1 = purchaseDao.getFirstPurchaseTime()
                } catch (e: Exception) {
                    e.logThrowable()
                }
                purchaseDate1
            } ?: return@launch

            // Uses the default locale's date style; the formatted string is inserted into
            // R.string.purchase_pro_date.
            val dateFormat = SimpleDateFormat.getDateInstance()
            val dateString = dateFormat.format(purchaseDate)
            purchaseDateText.text = activity.getString(R.string.purchase_pro_date, dateString)
            dateLoaded = true
        }
    }

    /**
     * Stops a repeated start or cancel when startAnimation and onResume both call
     * startShadowAnimation.
     */
    private var animationActive = false
    private fun startShadowAnimation() {
        if (animationActive) return
        animationActive = true
        // A kick of 20 times oneDp per second; because the target is already 0, the spring moves
        // away from 0 and settles back.
        shadowAnimator.setStartVelocity(activity.oneDp * 20f)
        shadowAnimator.animateToFinalPosition(0f)
    }

    private fun stopShadowAnimation() {
        if (!animationActive) return
        animationActive = false
        shadowAnimator.cancel()
    }

    override suspend fun destroyAndWaitForAnimation() {
        // This target puts the card back over the cover and mirrors the start offset set in
        // startAnimation.
        cardAnimator.animateToFinalPosition(cardCover.y - cardView.y)
        cardAnimator.awaitAnimationFinished()
        // Hidden once it is inside the cover so it cannot be seen while the cover's elevation
        // drops.
        cardView.visibility = View.GONE

        coverAnimator.animateToFinalPosition(0f)
        coverAnimator.awaitAnimationFinished()
        super.destroyAndWaitForAnimation()
    }

    override fun onHeightChanged(heightUtil: LayoutDimensions) {
        TODO("not implemented")
    }

    override suspend fun onStartSuspend() {
        cardTilt.startListening()
        loadPurchaseDate()
        // Width is known here because onCreateSuspend awaited layout, so a card 300 px wide gets a
        // camera distance of 2400.
        cardView.cameraDistance = cardView.width * 8f

        super.onStartSuspend()
    }

    override suspend fun startAnimation() {
        coverAnimator.animateToFinalPosition(activity.resources.getDimension(R.dimen.elevation_pro_background))
        coverAnimator.awaitAnimation()

        // Start the card on the cover: offset = cover y − card y, so a cover at 900 and a card at
        // 300 gives 600, and the spring brings it to 0.
        cardView.translationY = (cardCover.y - cardView.y)
        // Adds the card's elevation as translationZ to the cover and both texts so they are not
        // drawn beneath the card.
        cardCover.translationZ = cardView.elevation
        titleTextView.translationZ = cardView.elevation
        purchaseDateText.translationZ = cardView.elevation

        cardView.visibility = View.VISIBLE
        cardAnimator.animateToFinalPosition(0f)
        cardAnimator.awaitAnimation()
        // Start the shadow spring only after the card has landed.
        startShadowAnimation()

        // This animator is created on each run; the date fade is not awaited, so the 1200 ms delay
        // alone sets when the title starts.
        val purchaseDateAnimator = SpringAnimation(purchaseDateText, DynamicAnimation.ALPHA)
        purchaseDateAnimator.attachSpring(10f)
        purchaseDateAnimator.animateToFinalPosition(1f)
        delay(1200)

        val titleAnimator = SpringAnimation(titleTextView, DynamicAnimation.ALPHA)
        titleAnimator.attachSpring(10f)
        titleAnimator.animateToFinalPosition(1f)
        titleAnimator.awaitAnimation()
    }

    override fun onResume() {
        super.onResume()
        cardTilt.startListening()
        // startShadowAnimation returns early if the spring is already running.
        startShadowAnimation()
    }

    override fun onPause() {
        super.onPause()
        cardTilt.stopListening()
        stopShadowAnimation()
    }
}

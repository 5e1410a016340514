/*
 * Shows the locked Pro screen, with its layout inflated and attached by PurchaseBackground.
 * startAnimation moves the logo from a downward offset back into place while it fades in. It then
 * starts the title, description and underlined article fades after fixed waits of 800, 800 and
 * 1000 ms, and returns once the article fade ends. destroyAndWaitForAnimation fades the whole
 * layout out before the base class removes it. Clicks on the article go to ProLockedClickListener.
 */
package dralalio.launcher.purchase.ui

import android.graphics.Paint
import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.util.attachSpring
import dralalio.launcher.util.awaitAnimation
import dralalio.launcher.util.getDimension
import kotlinx.coroutines.delay
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation

class ProLockedBackground(activity: PurchaseProActivity) :
    PurchaseBackground(activity, R.layout.activity_purchase_pro_locked) {

    companion object {

    }

    private val logoView: View = rootView.findViewById<View>(R.id.logo)!!
    private val titleView: TextView = rootView.findViewById<TextView>(R.id.pro_title)!!
    private val descriptionView: TextView = rootView.findViewById<TextView>(R.id.pro_description)!!
    private val articleView: TextView = rootView.findViewById<TextView>(R.id.pro_article)!!

    /**
     * Animates the alpha of the whole inflated layout and is started only during teardown.
     */
    private val containerAnimator = SpringAnimation(rootView, DynamicAnimation.ALPHA)
    private val logoAnimator = SpringAnimation(logoView, DynamicAnimation.ALPHA)
    /**
     * Despite its name, this drives the logo's vertical offset, not its alpha; startAnimation sets
     * the offset first and then springs it to 0.
     */
    private val logoFadeAnimator = SpringAnimation(logoView, DynamicAnimation.TRANSLATION_Y)
    private val titleAnimator = SpringAnimation(titleView, DynamicAnimation.ALPHA)
    private val descriptionAnimator = SpringAnimation(descriptionView, DynamicAnimation.ALPHA)
    private val articleAnimator = SpringAnimation(articleView, DynamicAnimation.ALPHA)

    init {
        containerAnimator.attachSpring(80f)
        logoAnimator.attachSpring(50f)
        logoFadeAnimator.attachSpring(10f)
        titleAnimator.attachSpring(10f)
        descriptionAnimator.attachSpring(20f)
        articleAnimator.attachSpring(20f)

        // OR-ing keeps the existing paint flags and adds an underline so the article reads as a
        // link.
        articleView.paintFlags = articleView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        articleView.setOnClickListener(ProLockedClickListener(activity))
    }

    override suspend fun destroyAndWaitForAnimation() {
        // Fade to transparent and wait, so the layout is removed only after it has disappeared.
        containerAnimator.animateToFinalPosition(0f)
        containerAnimator.awaitAnimation()
        super.destroyAndWaitForAnimation()
    }

    override suspend fun startAnimation() {
        super.startAnimation()
        // Seed the starting offset before the spring runs it back to 0; without this the logo
        // would not move.
        logoView.translationY = activity.getDimension(R.dimen.material24)
        logoFadeAnimator.animateToFinalPosition(0f)
        logoAnimator.animateToFinalPosition(1f)
        // The delays only stagger when each fade starts; they do not wait for earlier springs to
        // settle, so the fades can overlap.
        delay(800L)

        titleAnimator.animateToFinalPosition(1f)
        delay(800L)

        descriptionAnimator.animateToFinalPosition(1f)
        delay(1000L)

        articleAnimator.animateToFinalPosition(1f)
        // Suspend until the last fade ends so the caller knows the whole sequence has finished.
        articleAnimator.awaitAnimation()
    }
}

/*
 * Fills the purchase sheet shown when nothing has been bought: a summary line, a help button and
 * two buttons that start the one-time purchase and the subscription. Each button label comes from
 * buildPriceText, which appends the product's price and period and shrinks that tail through
 * applySmallSuffix. The subscription label carries free-trial wording only when the purchase
 * helper reports a trial and the product's trial period is exactly "P1W".
 */
package unnamed

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.LauncherUtils
import com.android.billingclient.api.SkuDetails

/**
 * [StateHandler] for those who haven't purchased anything
 */
class NothingPurchasedSheet(activity: PurchaseProActivity) : StateHandler(activity,
        R.layout.purchase_sheet_nothing_purchased) {

    private val helpButton = rootView.findViewById<TextView>(R.id.help_button)!!

    init {
        helpButton.setOnClickListener { view ->
            LauncherUtils.openUrlFromView(activity, "https://help.example/purchase", view)
        }
    }

    override fun populate() {
        summaryView.run {
            visibility = View.VISIBLE
            text = activity.getString(
                R.string.sub_summary_divider,
                activity.getString(R.string.sub_button_renewal_automatic),
                activity.getString(R.string.sub_button_cancel)
            )
        }

        val helper = activity.purchaseHelper
        val primaryButton = primaryButton
        primaryButton.visibility = View.VISIBLE
        val secondaryButton = secondaryButton
        secondaryButton.visibility = View.VISIBLE
        // Both conditions must hold, so a "P4W2D" trial still gets the month label chosen below
        // but no free-trial wording in its price.
        val isFreeTrial = helper.isSubFreeTrialAvailable() && activity.subProduct?.freeTrialPeriod == "P1W"
        val primaryText = activity.getString(R.string.iap_button)
        val buttonText = activity.getString(
            when (activity.subProduct?.freeTrialPeriod) {
                "P1W" -> R.string.sub_button_free_week
                "P4W2D" -> R.string.sub_button_free_month
                else -> R.string.sub_button
            }
        )

        // The one-time purchase never passes isFreeTrial, which keeps the check in buildPriceText
        // from failing.
        primaryButton.text = buildPriceText(activity, primaryText, activity.iapProduct, isSubscription = false, isFreeTrial = false)
        secondaryButton.text = buildPriceText(activity, buttonText, activity.subProduct, isSubscription = true, isFreeTrial = isFreeTrial)
        primaryButton.setOnClickListener { activity.buyIap() }
        secondaryButton.setOnClickListener { activity.buySub() }
    }

    companion object {
        /**
         * Styled button text.
         *
         * @param actionText the action shown on the button
         * @param product its price and period are appended in a smaller size; without it only [actionText] is returned
         */
        fun buildPriceText(context: Context, actionText: String, product: SkuDetails?,
                                   isSubscription: Boolean, isFreeTrial: Boolean): CharSequence {
            // A null product gives the bare action text, with no price and no styling.
            if (product == null) {
                return actionText
            }

            val periodText = context.getString(if (isSubscription) R.string.sub_button_period else R.string.iap_button_period)
            var priceText = context.getString(R.string.divider_price_period, product.price, periodText)
            if (isFreeTrial) {
                // Free-trial wording is valid only for a subscription; check throws
                // IllegalStateException otherwise.
                check(isSubscription)
                priceText = context.getString(R.string.sub_button_price_free_trial, priceText)
            }
            val buttonText = context.getString(R.string.divider_action_price, actionText, priceText)
            // The price text is formatted first so applySmallSuffix can find that exact substring
            // inside the combined label.
            return applySmallSuffix(buttonText, priceText)
        }

        private fun applySmallSuffix(text: String, span: String): CharSequence {
            // indexOf finds the first occurrence of the price text; if the combined string does
            // not contain it, the label is returned unstyled.
            val spanStartIndex = text.indexOf(span)
            if (spanStartIndex < 0) {
                return text
            }

            val spannableString = SpannableStringBuilder(text)
            // The end index is exclusive: a price starting at index 8 with length 10 covers
            // indices 8 through 17 at 6/7 size. INCLUSIVE_EXCLUSIVE also styles text later
            // inserted at the start, but not at the end.
            spannableString.setSpan(RelativeSizeSpan(6f / 7f),
                    spanStartIndex, spanStartIndex + span.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            return spannableString
        }
    }
}

/*
 * Shows one of five fixed HTML string resources in a WebView, chosen by an integer intent extra,
 * with a matching title and an up button. A missing or unknown type is reported and the activity
 * closes. If the WebView cannot be built or loaded, a generic error is shown, reported, and the
 * activity also closes.
 */
package dralalio.launcher.ui

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import dralalio.launcher.R
import dralalio.launcher.util.SwitchCaseException
import unnamed.ErrorReporter

/** Utility activity for showing data in a WebView. */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A missing extra yields -1, which falls into the else branch.
        val webViewType = intent.getIntExtra("dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE", -1)
        val titleRes: Int
        val textRes: Int
        when (webViewType) {
            3 -> {
                titleRes = R.string.pref_faq
                textRes = R.string.faq_text
            }
            5 -> {
                titleRes = R.string.pref_licenses
                textRes = R.string.licenses_text
            }
            1 -> {
                titleRes = R.string.terms_privacy_policy
                textRes = R.string.privacy_policy_text
            }
            2 -> {
                titleRes = R.string.terms_terms_of_service
                textRes = R.string.terms_of_service_text
            }
            4 -> {
                titleRes = R.string.pref_tips
                textRes = R.string.tips_text
            }
            else -> {
                ErrorReporter.report(SwitchCaseException(webViewType))
                finish()
                return
            }
        }
        title = getString(titleRes)
        try {
            val webView = WebView(applicationContext)
            // The string resource itself is the page markup, passed as inline HTML data.
            webView.loadData(getString(textRes), "text/html", null)
            setContentView(webView)
        } catch (e: Exception) {
            ErrorReporter.showUnknownError(this)
            ErrorReporter.report(e)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up acts like back; the super call still runs, and its result is returned.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}

// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1), which no registry serves:
// only the members the launcher calls. Without the Sesame app (ninja.sesame.app.edge) installed it
// answers as the library does without its app: not connected, nothing found. With it installed it
// connects, and its search matches the query against the labels of the device's launchable
// activities (LauncherApps); its recents are the shortcuts run through it, newest first.
package ninja.sesame.lib.bridge.v1

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.LayoutInflater

object SesameFrontend {
    private const val SESAME_PACKAGE = "ninja.sesame.app.edge"
    private var context: Context? = null
    private var iter = 0
    private var dialogLayout = 0
    private var negativeId = 0
    private var positiveId = 0
    private val recents = ArrayList<SesameShortcut>()
    private val found = ArrayList<SesameShortcut>()

    private fun isInstalled(context: Context) = try {
        context.packageManager.getPackageInfo(SESAME_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    @JvmStatic
    fun init(context: Context, onComplete: SesameInitOnComplete?) {
        this.context = if (isInstalled(context)) context.applicationContext else null
        if (this.context == null) return
        Handler(Looper.getMainLooper()).post { onComplete?.onConnect() }
    }

    @JvmStatic
    fun isConnected(): Boolean = context?.let { isInstalled(it) } ?: false

    private fun state(context: Context) = context.getSharedPreferences("sesame_bridge", Context.MODE_PRIVATE)

    @JvmStatic
    fun getIntegrationState(context: Context): Boolean = isInstalled(context) && state(context).getBoolean("integration", false)

    /** Sesame asks the user with the integration dialog; the stand-in takes the request as the answer. */
    @JvmStatic
    fun setIntegrationState(context: Context, enabled: Boolean, onComplete: IntegrationOnComplete?) {
        if (!isInstalled(context)) return
        state(context).edit().putBoolean("integration", enabled).apply()
        Handler(Looper.getMainLooper()).post { onComplete?.onComplete(enabled) }
    }

    @JvmStatic
    fun setIntegrationDialog(context: Context, layoutRes: Int, negativeId: Int, positiveId: Int) {
        dialogLayout = layoutRes
        this.negativeId = negativeId
        this.positiveId = positiveId
    }

    @JvmStatic
    fun showIntegrationDialog(activity: Activity) {
        if (!isInstalled(activity) || dialogLayout == 0) return
        val view = LayoutInflater.from(activity).inflate(dialogLayout, null)
        val dialog = AlertDialog.Builder(activity).setView(view).show()
        view.findViewById<android.view.View>(negativeId)?.setOnClickListener { dialog.dismiss() }
        view.findViewById<android.view.View>(positiveId)?.setOnClickListener {
            setIntegrationState(activity, true, null)
            dialog.dismiss()
        }
    }

    @JvmStatic
    fun search(query: String, offset: Int, maxResults: Int, includeWeb: Boolean, onComplete: SuggestOnComplete?, maxSuggestions: Int): SearchResults? {
        val context = context ?: return null
        if (!isConnected()) return null
        val term = query.trim().lowercase()
        val matches = context.getSystemService(LauncherApps::class.java).getActivityList(null, Process.myUserHandle())
            .map { it to it.label.toString() }
            .filter { (_, label) -> term.isNotEmpty() && label.lowercase().contains(term) }
            .sortedBy { (_, label) -> label.lowercase().indexOf(term) }
            .drop(offset).take(maxResults)
            .map { (info, label) ->
                val component = info.componentName
                val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component)
                SesameShortcut("sesame:" + component.flattenToString(), "deepLink", component.packageName,
                    component.flattenToString(), label, null, arrayOf(ShortcutAction(intent, "launch")))
            }
        found.addAll(matches)
        return SearchResults(query, ++iter, matches, emptyList())
    }

    @JvmStatic
    fun getRecentApps(max: Int): List<SesameShortcut> = if (isConnected()) recents.take(max) else emptyList()

    @JvmStatic
    fun getRecentAppShortcuts(packageName: String?, includeDeepLinks: Boolean, max: Int): List<SesameShortcut> =
        if (isConnected()) recents.filter { packageName == null || it.packageName == packageName }.take(max) else emptyList()

    /** Sesame's shortcuts are its own, not the system's: there is no ShortcutInfo for them. */
    @JvmStatic
    fun getShortcutInfo(context: Context, shortcut: SesameShortcut): ShortcutInfo? = null

    @JvmStatic
    fun runAction(context: Context, actions: List<ShortcutAction>): Boolean {
        val action = actions.firstOrNull() ?: return false
        return try {
            context.startActivity(Intent(action.intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            found.firstOrNull { it.actions.contains(action) }?.let { shortcut ->
                recents.remove(shortcut)
                recents.add(0, shortcut)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun addPackageAuth(context: Context, intent: Intent) {
        intent.putExtra("ninja.sesame.lib.bridge.v1.extra.AUTH_PACKAGE", context.packageName)
    }

    @JvmStatic
    fun createAppConfigIntent(packageName: String): Intent =
        Intent("ninja.sesame.app.action.APP_CONFIG").setPackage(SESAME_PACKAGE).putExtra("packageName", packageName)
}

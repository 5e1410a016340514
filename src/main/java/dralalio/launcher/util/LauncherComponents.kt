/*
 * Holds the fixed component name of this launcher's home activity.
 */
package dralalio.launcher.util

import android.content.ComponentName

object LauncherComponents {

    val homeComponentName: ComponentName = ComponentName("dralalio.launcher",
            "dralalio.launcher.ui.HomeActivity")

}

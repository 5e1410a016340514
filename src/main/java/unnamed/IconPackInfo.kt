package unnamed

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Drawable
import dralalio.launcher.core.MainViewModel

/**
 * Icon pack whose icons map is keyed by the string form of a ComponentName.
 */
class IconPackInfo(context: Context, packageName: String, private val icons: Map<String, String>,
                   val iconBack: String?, val iconUpon: String?, val iconMask: String?, val scale: Float) :
        IconItemBase(context, packageName) {

    fun getDrawable(componentName: ComponentName): Drawable? {
        // Null when the component has no entry in the map; otherwise the mapped drawable name is
        // loaded from the pack.
        return icons.get(componentName.toString())?.run {
            loadNamedDrawable(this)
        }
    }
    /**
     * Each call builds a new IconItemViewModel.
     */
    fun createItemInfo(mainViewModel: MainViewModel): IconItemViewModel = IconItemViewModel(this, mainViewModel)
}

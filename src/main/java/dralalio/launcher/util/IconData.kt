package dralalio.launcher.util

import android.graphics.Bitmap
import unnamed.ColorExtractor
import unnamed.IconManager

class IconData(bitmap: Bitmap) {
    val bytes: ByteArray? = IconManager.toPngBytes(bitmap)
    /**
     * colorValue is 0 without extracting when toPngBytes returns null.
     */
    val colorValue: Int = if (bytes == null) 0 else ColorExtractor.extractColor(bitmap)
}

/*
 * Captures a view to a PNG file as a side effect of construction. The view is drawn into a bitmap
 * on the calling thread. A coroutine on LauncherUtils.dispatcher then writes the file to the app's
 * external pictures directory and returns to the main thread to show a toast or an error.
 */
package dralalio.launcher.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.text.format.DateFormat
import android.view.View
import android.widget.Toast
import dralalio.launcher.core.MainViewModel
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ErrorReporter

class ScreenshotCapture(
    val mainViewModel: MainViewModel,
    scope: CoroutineScope,
    v: View,
) {

    init {
        // Uses the view's current size; a view not yet laid out has width or height 0, for which
        // createBitmap throws.
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        v.draw(canvas)
        scope.launch(LauncherUtils.dispatcher) {
            val dir =
                File(mainViewModel.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString())
            dir.mkdirs()
            // The timestamp is precise to the second, so two captures in the same second target
            // one file and the earlier file is deleted.
            val fileName = "Screenshot_" +
                    DateFormat.format("yy-MM-dd_HH:mm:ss", Calendar.getInstance()) + ".png"
            val file = File(dir, fileName)
            if (file.exists()) {
                file.delete()
            }
            try {
                FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    out.flush()
                }
                // Toasts must be shown from the main thread, hence the switch after the write.
                withContext(Dispatchers.Main) {
                    Toast.makeText(appContext, "created $fileName in ${dir.absolutePath}", Toast.LENGTH_SHORT)
                        .show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    ErrorReporter.showUnknownError(appContext)
                }
            }
        }
    }


    private val appContext: Context
        get() = mainViewModel.context

}

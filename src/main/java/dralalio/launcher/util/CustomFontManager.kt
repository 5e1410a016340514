/*
 * Imports a user-picked font from a content Uri into the app's files directory and exposes it as a
 * Typeface. importFont reads the provider's display name and size, copies the stream to a temp
 * file, and test-loads it. It then swaps the temp file into the main font file, keeping the
 * previous file as a backup until the swap succeeds. The display name is stored in shared
 * preferences under one key, which hasCustomFont and getFontName read. The typeface is reloaded
 * from disk at construction, after a successful import and after a reset.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import dralalio.launcher.R
import java.io.File
import java.io.FileOutputStream

class CustomFontManager(
    private val context: Context,
    private val sharedPreferences: SharedPreferences
) {

    companion object {
        private const val LAUNCHER_FONT_FILE_NAME = "launcher_font.ttf"
        private const val LAUNCHER_FONT_TMP_FILE_NAME = "launcher_font_tmp.ttf"
        private const val LAUNCHER_FONT_OLD_FILE_NAME = "launcher_font_old.ttf"
        /**
         * Upper bound in bytes, checked against the provider's reported SIZE before any copying;
         * 64,000,000 is accepted, 64,000,001 is refused.
         */
        private const val MAX_FONT_SIZE = 64_000_000L
    }

    class FontFileInfo(
        val name: String?,
        val size: Long
    )

    /**
     * Null when there is no font file or it failed to load; callers of getTypeface get this null.
     */
    private var customTypeface: Typeface? = null

    init {
        reloadTypeface()
    }

    private fun loadTypeface(fontFile: File) = if (!fontFile.exists()) {
        null
    } else try {
        val typeface = Typeface.createFromFile(fontFile)
        // A result identical to Typeface.DEFAULT counts as a failed load, the same as a
        // RuntimeException, so callers only ever get a real custom face or null.
        if (typeface !== Typeface.DEFAULT) typeface else null
    } catch (e: RuntimeException) {
        null
    }

    private fun stripExtension(fileName: String) =
        if ('.' in fileName) {
            // Cuts at the first dot, so "My.Font.ttf" becomes "My", not "My.Font".
            fileName.substring(0, fileName.indexOf('.'))
        } else {
            fileName
        }

    private fun fontFile() = File(context.filesDir, LAUNCHER_FONT_FILE_NAME)

    private fun queryFileInfo(uri: Uri) = try {
        // The cursor is closed by use; a null cursor or an empty result gives null, so importFont
        // returns false.
        context.contentResolver.query(uri, null, null, null, null).use { c ->
            if (c != null && c.moveToFirst()) {
                FontFileInfo(
                    c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)),
                    c.getLong(c.getColumnIndex(OpenableColumns.SIZE))
                )
            } else {
                null
            }
        }
    } catch (e: SecurityException) {
        // Permission failures yield null without logging; any other failure is logged and also
        // yields null.
        null
    } catch (e: Exception) {
        e.logThrowable()
        null
    }

    private fun saveFontName(fileName: String?) {
        // A null or blank name is stored as an empty string, which getFontName turns into the
        // fallback label.
        val toSave = if (fileName == null || fileName.isBlank()) {
            ""
        } else {
            stripExtension(fileName)
        }
        sharedPreferences.edit().putString("dralalio.launcher.key.CUSTOM_FONT_NAME", toSave).apply()
    }

    private fun reloadTypeface() {
        customTypeface = loadTypeface(fontFile())
    }

    /**
     * True whenever the key holds any string, including the empty one saved for a nameless file;
     * resetFont's null put removes the key.
     */
    fun hasCustomFont() = sharedPreferences.getString("dralalio.launcher.key.CUSTOM_FONT_NAME", null) != null

    /**
     * Missing key gives the default label and empty string gives the fallback label; otherwise the
     * stored stripped name is returned.
     */
    fun getFontName(): String {
        val fontName = sharedPreferences.getString("dralalio.launcher.key.CUSTOM_FONT_NAME", null)
            ?: context.getString(R.string.font_name_default)
        if (fontName.isEmpty()) {
            return context.getString(R.string.font_name_fallback)
        }
        return fontName
    }

    fun getTypeface() = customTypeface

    /**
     * Any MIME type is offered; validity is decided later by test-loading the copied file.
     */
    fun createPickerIntent() =
        Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")

    fun importFont(uri: Uri): Boolean {
        val fileInfo = queryFileInfo(uri) ?: return false
        if (fileInfo.size > MAX_FONT_SIZE) {
            return false
        }
        val tempFontFile = File(context.filesDir, LAUNCHER_FONT_TMP_FILE_NAME)
        val inputStream = context.contentResolver.openInputStream(uri) ?: return false
        inputStream.use {
            FileOutputStream(tempFontFile).use {
                inputStream.copyTo(it)
            }
        }
        // Validating the temp copy first means a broken file never replaces the current font.
        if (loadTypeface(tempFontFile) == null) {
            tempFontFile.delete()
            return false
        }

        // save previous
        var oldFontFile: File? = null
        if (fontFile().exists()) {
            val renameTo = File(
                fontFile().parent, LAUNCHER_FONT_OLD_FILE_NAME
            )
            // If this rename fails, oldFontFile stays null, so there is nothing to restore or
            // delete later.
            if (fontFile().renameTo(renameTo)) {
                oldFontFile = renameTo
            }
        }

        // move temp to main
        if (!tempFontFile.renameTo(fontFile())) {
            // Puts the previous font back under the main name so a failed swap leaves the old font
            // in use.
            oldFontFile?.renameTo(fontFile())
            tempFontFile.delete()
            return false
        }

        // cleanup
        oldFontFile?.delete()

        // The name and the in-memory typeface are updated only after the file swap, so they match
        // the file on disk.
        saveFontName(fileInfo.name)
        reloadTypeface()
        return true
    }

    fun resetFont() {
        sharedPreferences.edit().putString("dralalio.launcher.key.CUSTOM_FONT_NAME", null).apply()
        fontFile().delete()
        reloadTypeface()
    }
}

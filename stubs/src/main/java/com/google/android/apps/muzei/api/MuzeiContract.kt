// Stand-in for the Muzei API (com.google.android.apps.muzei:muzei-api), which no registry here
// serves: only the one call the launcher makes, reading the current artwork from Muzei's provider.
package com.google.android.apps.muzei.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

object MuzeiContract {
    object Artwork {
        private val CONTENT_URI: Uri = Uri.parse("content://com.google.android.apps.muzei/artwork")

        /** The current artwork, or null when Muzei has none or its provider cannot be read. */
        @JvmStatic
        fun getCurrentArtworkBitmap(context: Context): Bitmap? =
            context.contentResolver.openInputStream(CONTENT_URI)?.use { BitmapFactory.decodeStream(it) }
    }
}

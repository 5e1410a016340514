/*
 * Reads bitmaps and an icon category list from another installed package's resources. The
 * Resources handle is looked up once at construction and is null if that fails. loadCategories
 * walks an XML file from IconPackManager. Category tags become named groups, and item tags become
 * IconEntry records added both to the "All" group and to the latest category. Attribute values are
 * resolved by two private helpers that accept numeric ids, type/name pairs, or plain names.
 */
package unnamed

import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import org.xmlpull.v1.XmlPullParser

open class IconItemBase(private val context: Context, val packageName: String) {

    /**
     * Any exception, such as the package not being installed, leaves resources null.
     */
    val resources: Resources? = try {
        context.packageManager.getResourcesForApplication(packageName)
    } catch (e: Exception) {
        null
    }

    private fun resolveResourceId(resources: Resources, s: String): Int {
        return try {
            check(s.startsWith("@"))
            val value = s.substring(1)
            try {
                value.toInt()
            } catch (ignored: NumberFormatException) {
                val parts = value.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
                check(parts.size >= 2)
                resources.getIdentifier(parts[1], parts[0], packageName)
            }
        } catch (ignored: IllegalStateException) {
            resources.getIdentifier(s, "drawable", packageName)
        }
    }

    /**
     * Uses the same parsing as resolveResourceId but returns the string's text. Any failure,
     * including an unknown numeric id, returns the input unchanged, so a literal title passes
     * through as is.
     */
    private fun resolveResourceString(resources: Resources, s: String): String {
        return try {
            check(s.startsWith("@"))
            val value = s.substring(1)
            return try {
                resources.getString(value.toInt())
            } catch (ignored: NumberFormatException) {
                val parts = value.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
                check(parts.size >= 2)
                resources.getString(resources.getIdentifier(parts[1], parts[0], packageName))
            } catch (ignored: Resources.NotFoundException) {
                val parts = value.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
                check(parts.size >= 2)
                resources.getString(resources.getIdentifier(parts[1], parts[0], packageName))
            }
        } catch (ignored: Exception) {
            s
        }
    }

    fun loadDrawable(resId: Int): Drawable? {
        try {
            // decodeResource returns null for data it cannot decode as a bitmap, such as an XML
            // drawable, so such icons yield null.
            val bitmap = BitmapFactory.decodeResource(resources, resId)
            if (bitmap != null) {
                return IconDrawable(bitmap)
            }
        } catch (ex: Exception) {
            ErrorReporter.report(ex)
        }
        return null
    }

    fun loadNamedDrawable(resourceName: String): Drawable? {
        try {
            if (resources == null) return null
            val resId = resources.getIdentifier(resourceName, "drawable", packageName)
            if (resId != 0) {
                val bitmap = BitmapFactory.decodeResource(resources, resId)
                if (bitmap != null) {
                    return IconDrawable(bitmap)
                }
            }
        } catch (ex: Exception) {
            ErrorReporter.report(ex)
        }
        return null
    }

    fun loadCategories(): List<IconCategory> {
        val categories = ArrayList<IconCategory>()
        // The "All" group is always first and collects every item that resolves to a nonzero id.
        val defaultCategory = IconCategory("All")
        categories.add(defaultCategory)

        return try {
            if (resources == null) {
                // Without resources, only the empty "All" group is returned, while a missing XML
                // file or any exception gives an empty list.
                return categories
            }
            val parser = IconPackManager.openXml(context, packageName, "drawable")
                    ?: return emptyList()

            var category: IconCategory? = null

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) {
                    continue
                }
                // Tags other than category and item are skipped, and an item that comes before any
                // category goes only into "All".
                when (parser.name ?: continue) {
                    "category" -> {
                        // A missing title makes !! throw before the helper runs, so the outer
                        // catch reports it and returns an empty list.
                        category = IconCategory(resolveResourceString(resources, parser.getAttributeValue(null, "title")!!))
                        categories.add(category)
                    }
                    "item" -> {
                        val drawableId = resolveResourceId(resources, parser.getAttributeValue(null, "drawable")!!)
                        if (drawableId != 0) {
                            val info = IconEntry(this, drawableId)
                            defaultCategory.add(info)
                            category?.add(info)
                        }
                    }
                }
            }
            (parser as? AutoCloseable)?.close()
            categories
        } catch (ex: Exception) {
            ErrorReporter.report(ex)
            emptyList()
        }
    }
}

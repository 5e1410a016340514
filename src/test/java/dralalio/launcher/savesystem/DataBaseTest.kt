/*
 * Room tests against an in-memory DataBase that allows main-thread queries, built for each test
 * instance and closed after it. One test covers appDao inserts, lookups, the uniqueness of a
 * component per user and deletion; the other covers pageDao keeping page key order and replacing a
 * key list whole.
 */
package dralalio.launcher.savesystem

import android.database.sqlite.SQLiteConstraintException
import androidx.room.Room
import dralalio.launcher.savesystem.sql.DataBase
import dralalio.launcher.savesystem.sql.PageKey
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.SavedItemInfo

/** The version 45 schema and the DAOs Room builds from DataBase_Impl. */
@RunWith(RobolectricTestRunner::class)
class DataBaseTest {
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), DataBase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = database.close()

    /**
     * Rows differ only by class name and user; the other fields are fixed.
     */
    private fun app(className: String, user: Long = 0) =
        SavedItemInfo(0, "com.example.mail", className, user, 0, 1, 1000, 2000, 3000, 2, -1, "Mail", "mail")

    @Test
    fun appRowsGetIdsAndStayUniquePerComponentAndUser() {
        val apps = database.appDao
        apps.insert(app("com.example.mail.Main"))
        // The same component for user 10 is accepted as a separate row.
        apps.insert(app("com.example.mail.Main", user = 10))
        val id = apps.findId("com.example.mail", "com.example.mail.Main", 0)!!
        assertEquals("Mail", apps.getSavedItem(id)!!.label)
        // The user-10 row is found by package and keeps the rank the helper gave it.
        assertEquals(2, apps.getItemsByPackage("com.example.mail", 10).single().rank)
        try {
            // A second row for the same component and user 0 must raise SQLiteConstraintException.
            apps.insert(app("com.example.mail.Main"))
            throw AssertionError("duplicate row accepted")
        } catch (expected: SQLiteConstraintException) {
        }
        apps.deleteByIds(listOf(id))
        assertNull(apps.findItem("com.example.mail", "com.example.mail.Main", 0))
        // After deletion the package has no ids left for user 0.
        assertArrayEquals(intArrayOf(), apps.findIdsByPackage("com.example.mail", 0))
    }

    @Test
    fun feedPagesKeepTheirOrderAndAreReplacedWhole() {
        val pages = database.pageDao
        pages.setPageKeys(4, 0, listOf(PageKey(3, 0), PageKey(1, 2), PageKey(2, 0)))
        // The keys come back in insertion order, not sorted.
        assertEquals(listOf(PageKey(3, 0), PageKey(1, 2), PageKey(2, 0)), pages.getPageKeys(4, 0))
        pages.setPageKeys(4, 0, listOf(PageKey(2, 0)))
        // Setting the keys again replaces the whole list rather than adding to it.
        assertEquals(listOf(PageKey(2, 0)), pages.getPageKeys(4, 0))
        pages.removeItems(listOf(4), 0)
        // removeItems for 4 leaves an empty list.
        assertEquals(emptyList<PageKey>(), pages.getPageKeys(4, 0))
    }
}

/*
 * Opens the launcher's Room database off the main thread, registering schema migrations that step
 * it from version 40 up to 45, then hands the built database to the MainViewModel. doInBackground
 * builds the database, installs it with setDatabase and loads the save store; only then does
 * onPostExecute, on the main thread, notify the feed manager and initialize the launcher state.
 * Each step is a BlockMigration wrapping a lambda of SQL statements, and Room chains them by
 * version, so a store at version 42 runs 42 to 43, then 43 to 44, then 44 to 45 in that order.
 */
package unnamed

import android.os.AsyncTask
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase as SupportDatabase
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.DataBase

class MigrateDatabaseTask : AsyncTask<MainViewModel, Void, MainViewModel>() {
    /**
     * Adapts a lambda to Room's Migration so each version step can be written inline; migrate
     * simply runs the block on the open database.
     */
    class BlockMigration(startVersion: Int, endVersion: Int, private val block: (SupportDatabase) -> Unit) : Migration(startVersion, endVersion) {
        override fun migrate(database: SupportDatabase) = block(database)
    }

    override fun doInBackground(vararg params: MainViewModel): MainViewModel {
        // Only the first argument is used; calling execute with no view model makes this index
        // throw.
        val viewModel = params[0]

        // The file name must match the one already on disk, or Room creates a fresh database and
        // none of the migrations below apply.
        val builder = Room.databaseBuilder(viewModel.context, DataBase::class.java, "DataBase")

            builder.addMigrations(
                BlockMigration(40, 41) {
                    it.execSQL("DROP INDEX index_NShortcutEntity_shortcut_id")
                })

            builder.addMigrations(
                BlockMigration(41, 42) {
                    it.execSQL("ALTER TABLE AppEntity ADD COLUMN rank INTEGER NOT NULL DEFAULT 0")
                })

            builder.addMigrations(
                BlockMigration(42, 43) {
                    // The serial is read while the migration runs, so every existing row is
                    // stamped with whichever user is current at upgrade time.
                    val userSerial = viewModel.userManager.currentSerial
                    // The serial is interpolated into the SQL as the column default, so with a
                    // serial of 10 each old row gets user 10.
                    it.execSQL("ALTER TABLE ShortcutEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $userSerial")
                    it.execSQL("ALTER TABLE WidgetEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $userSerial")
                    it.execSQL("ALTER TABLE AppEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $userSerial")
                    it.execSQL("ALTER TABLE NSCEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $userSerial")
                    it.execSQL("DROP INDEX index_AppEntity_package_name_class_name")
                    // Adding user to the unique key lets the same package and class pair exist
                    // once per user profile instead of once overall.
                    it.execSQL("CREATE UNIQUE INDEX index_AppEntity_package_name_class_name_user ON `AppEntity` (package_name, class_name, user)")
                })

            builder.addMigrations(
                BlockMigration(43, 44) {
                    // Builds the new tables first so the INSERT ... SELECT copies below have a
                    // target before the old Entity tables are dropped.
                    it.execSQL("CREATE TABLE IF NOT EXISTS Feed ( 'id' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL,'item_index' INTEGER NOT NULL, PRIMARY KEY('id','type','item_index'))")
                    it.execSQL("CREATE TABLE IF NOT EXISTS App ( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, 'icon' BLOB NOT NULL, 'icon_color' INTEGER NOT NULL, 'version_code' 'INTEGER' NOT NULL, 'install_date' INTEGER NOT NULL, 'added_to_db_date' INTEGER NOT NULL, 'last_updated_date' INTEGER NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'categories' INTEGER NOT NULL, 'store_cat' INTEGER NOT NULL, 'usage' INTEGER NOT NULL, 'rank' INTEGER NOT NULL, PRIMARY KEY(id))")
                    it.execSQL("CREATE TABLE IF NOT EXISTS Widget ( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'widget_id' INTEGER NOT NULL, 'width' INTEGER NOT NULL, 'height' INTEGER NOT NULL, 'alignment' INTEGER NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY(`id`))")
                    it.execSQL("CREATE TABLE IF NOT EXISTS Shortcut( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT, 'user' INTEGER NOT NULL, 'shortcut_id' TEXT NOT NULL, 'launch_intents' TEXT NOT NULL, 'categories' TEXT NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL, 'icon' BLOB, 'icon_color' INTEGER NOT NULL, 'custom_icon' BLOB, 'custom_icon_color' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'fallback_app_id' INTEGER NOT NULL, 'app_id' INTEGER NOT NULL, 'usage' INTEGER NOT NULL, 'icon_res' TEXT, 'long_label' TEXT, 'rank' INTEGER NOT NULL, 'disabled_message' TEXT, 'disabled_reason' INTEGER NOT NULL, PRIMARY KEY(`id`))")
                    it.execSQL("CREATE TABLE IF NOT EXISTS Oc ( 'date' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY('date'))")

                    // Column mapping: feed_type becomes id, feed_index becomes item_index, the old
                    // id and type become item_id and item_type, and type is fixed at 0.
                    it.execSQL("INSERT INTO Feed (id, type, item_index, item_id, item_type) SELECT feed_type, 0, feed_index, id, type FROM FeedEntity")
                    // Renamed columns are carried over here: icon_color_vibrant, usage_rank,
                    // app_type, modified_icon and corrected_label feed icon_color, usage,
                    // categories, icon and normalized_label, while store_cat starts at 0.
                    it.execSQL("INSERT INTO App (id, package_name, class_name, user, flags, icon_color, version_code, install_date, added_to_db_date, last_updated_date, usage ,rank, store_cat, categories,icon,label,normalized_label) SELECT id, package_name, class_name, user, flags, icon_color_vibrant, version_code, install_date, added_to_db_date, last_updated_date, usage_rank, rank, 0, app_type, modified_icon, label, corrected_label FROM AppEntity");
                    it.execSQL("INSERT INTO Oc (date, item_id, item_type, flags) SELECT date, id, 0, 1 FROM OcEntity")
                    // Runs after the copy so it rewrites rows already in the new Feed table.
                    it.execSQL("UPDATE Feed SET id = 7 WHERE id = 24")

                    // The drops come after every copy, since each INSERT reads from these tables.
                    it.execSQL("DROP TABLE AppEntity")
                    it.execSQL("DROP TABLE FeedEntity")
                    it.execSQL("DROP TABLE WidgetEntity")
                    it.execSQL("DROP TABLE NSCEntity")
                    it.execSQL("DROP TABLE ShortcutEntity")
                    it.execSQL("DROP TABLE OcEntity")
                    // Created after the App rows are inserted, so duplicate package, class and
                    // user triples in the copied data would make this statement fail.
                    it.execSQL("CREATE UNIQUE INDEX app_entity_pcu_index ON App (package_name, class_name, user)")
                }
            )

        builder.addMigrations(
            BlockMigration(44, 45) { db ->
                db.execSQL("CREATE TABLE IF NOT EXISTS Post ('id' INTEGER NOT NULL, 'title' TEXT NOT NULL, 'type' TEXT NOT NULL, 'timestamp' INTEGER NOT NULL, 'img_url' TEXT, 'content' TEXT, 'flags' INTEGER NOT NULL, PRIMARY KEY('id'))")
                db.execSQL("CREATE TABLE IF NOT EXISTS VoteOption ('id' INTEGER NOT NULL, 'post' INTEGER NOT NULL, 'data' TEXT NOT NULL, PRIMARY KEY('id'), FOREIGN KEY('post') REFERENCES 'Post'('id') ON UPDATE CASCADE ON DELETE CASCADE)")
                db.execSQL("CREATE  INDEX index_VoteOption_post ON VoteOption ('post')")
                db.execSQL("CREATE TABLE IF NOT EXISTS Purchase ('purchase_token' TEXT NOT NULL,'sku' TEXT NOT NULL, 'purchase_time' INTEGER NOT NULL, 'order_id' TEXT NOT NULL, 'jwt' TEXT, 'flags' INTEGER NOT NULL, PRIMARY KEY('purchase_token'))")
                // SQLite cannot change a column to AUTOINCREMENT with ALTER TABLE, so the table is
                // rebuilt under a temporary name and swapped in.
                db.execSQL("CREATE TABLE IF NOT EXISTS ShortcutNew (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT, `user` INTEGER NOT NULL, `shortcut_id` TEXT NOT NULL, `launch_intents` TEXT NOT NULL, `categories` TEXT NOT NULL, `label` TEXT NOT NULL, `original_label` TEXT, `normalized_label` TEXT NOT NULL, `flags` INTEGER NOT NULL, `icon` BLOB, `icon_color` INTEGER NOT NULL, `original_icon` BLOB, `original_icon_color` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `fallback_app_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `icon_res` TEXT, `long_label` TEXT, `rank` INTEGER NOT NULL)")
                // New columns get fixed values: original_label and original_icon are NULL and
                // original_icon_color is 0; disabled_message and disabled_reason from the old
                // table are not copied.
                db.execSQL("INSERT INTO ShortcutNew (id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, original_label, normalized_label, flags, icon, icon_color, original_icon, original_icon_color, time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, rank) SELECT id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, NULL,           normalized_label, flags, icon, icon_color, NULL,          0,                   time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, rank FROM Shortcut")
                db.execSQL("DROP TABLE Shortcut")
                db.execSQL("ALTER TABLE ShortcutNew RENAME TO Shortcut")
            }
        )

        // Room runs the registered migrations when the connection is first opened, not when build
        // returns.
        val database = builder.build()
        viewModel.setDatabase(database)
        // Loading happens on this background thread, after setDatabase, so the store reads through
        // the database just installed.
        viewModel.saveStore.load(viewModel)

        return viewModel
    }

    /**
     * Runs on the main thread once doInBackground returns, so both calls below see the database
     * and the loaded save store.
     */
    override fun onPostExecute(mainViewModel: MainViewModel) {
        super.onPostExecute(mainViewModel)

        mainViewModel.feedManager.onAppListChanged()
        mainViewModel.launcherState.initialize()
    }
}

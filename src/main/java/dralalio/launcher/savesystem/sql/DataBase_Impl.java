/*
 * Room database for the launcher's saved state. It creates and drops the tables of the version 45
 * schema, turns on foreign keys each time the file is opened, and clears every table on demand.
 * Each DAO getter builds its DAO lazily, at most once per database instance, with double-checked
 * locking on volatile fields. The table names appear in four places (create, drop, invalidation
 * tracking and clear), and all four must change together when a table is added or removed.
 */
package dralalio.launcher.savesystem.sql;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import unnamed.FeedDao;
import unnamed.ItemListUpdater;
import unnamed.ItemStore;
import unnamed.KeyValueDao;
import unnamed.PostDao;
import unnamed.PurchaseDao;
import unnamed.SaveInfoRepository;
import unnamed.SaveItemsDao;
import unnamed.UsageDao;

/**
 * The implementation of [DataBase] that Room looks up by name, in the form Room's generator gives.
 * The schema is version 45, the one the migrations in MigrateDatabaseTask end at.
 */
public final class DataBase_Impl extends DataBase {
	/**
	 * Each DAO field is volatile, so a thread that skips the lock still sees a fully built DAO.
	 */
	private volatile SaveItemsDao _saveItemsDao;

	private volatile ItemListUpdater _itemListUpdater;

	private volatile SaveInfoRepository _saveInfoRepository;

	private volatile KeyValueDao _keyValueDao;

	private volatile UsageDao _shortcutDao;

	private volatile FeedDao _feedDao;

	private volatile ItemStore _itemStore;

	@Override
	protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
		// Gives Room the schema version, so the version stored in the file is compared with 45
		// when it opens.
		final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(45) {
			@Override
			public void createAllTables(final SupportSQLiteDatabase db) {
				// Feed rows are keyed by list id, list type and position, so the same item can
				// appear at several positions of one list.
				db.execSQL("CREATE TABLE IF NOT EXISTS Feed ( 'id' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL,'item_index' INTEGER NOT NULL, PRIMARY KEY('id','type','item_index'))");
				db.execSQL("CREATE TABLE IF NOT EXISTS App ( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, 'icon' BLOB NOT NULL, 'icon_color' INTEGER NOT NULL, 'version_code' 'INTEGER' NOT NULL, 'install_date' INTEGER NOT NULL, 'added_to_db_date' INTEGER NOT NULL, 'last_updated_date' INTEGER NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'categories' INTEGER NOT NULL, 'store_cat' INTEGER NOT NULL, 'usage' INTEGER NOT NULL, 'rank' INTEGER NOT NULL, PRIMARY KEY(id))");
				// Allows only one App row for each package, class and user.
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS app_entity_pcu_index ON App (package_name, class_name, user)");
				db.execSQL("CREATE TABLE IF NOT EXISTS Widget ( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'widget_id' INTEGER NOT NULL, 'width' INTEGER NOT NULL, 'height' INTEGER NOT NULL, 'alignment' INTEGER NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY(`id`))");
				// Shortcut ids use AUTOINCREMENT, so SQLite never hands out the id of a deleted
				// row again.
				db.execSQL("CREATE TABLE IF NOT EXISTS Shortcut (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT, `user` INTEGER NOT NULL, `shortcut_id` TEXT NOT NULL, `launch_intents` TEXT NOT NULL, `categories` TEXT NOT NULL, `label` TEXT NOT NULL, `original_label` TEXT, `normalized_label` TEXT NOT NULL, `flags` INTEGER NOT NULL, `icon` BLOB, `icon_color` INTEGER NOT NULL, `original_icon` BLOB, `original_icon_color` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `fallback_app_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `icon_res` TEXT, `long_label` TEXT, `rank` INTEGER NOT NULL)");
				db.execSQL("CREATE TABLE IF NOT EXISTS Oc ( 'date' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY('date'))");
				db.execSQL("CREATE TABLE IF NOT EXISTS Post ('id' INTEGER NOT NULL, 'title' TEXT NOT NULL, 'type' TEXT NOT NULL, 'timestamp' INTEGER NOT NULL, 'img_url' TEXT, 'content' TEXT, 'flags' INTEGER NOT NULL, PRIMARY KEY('id'))");
				// Deleting a Post or changing its id deletes or re-points its vote options too,
				// but only on connections where foreign keys are on (see onOpen).
				db.execSQL("CREATE TABLE IF NOT EXISTS VoteOption ('id' INTEGER NOT NULL, 'post' INTEGER NOT NULL, 'data' TEXT NOT NULL, PRIMARY KEY('id'), FOREIGN KEY('post') REFERENCES 'Post'('id') ON UPDATE CASCADE ON DELETE CASCADE)");
				// Indexes the foreign key column, so cascades and lookups by post avoid a full
				// table scan.
				db.execSQL("CREATE INDEX IF NOT EXISTS index_VoteOption_post ON VoteOption ('post')");
				db.execSQL("CREATE TABLE IF NOT EXISTS Purchase ('purchase_token' TEXT NOT NULL,'sku' TEXT NOT NULL, 'purchase_time' INTEGER NOT NULL, 'order_id' TEXT NOT NULL, 'jwt' TEXT, 'flags' INTEGER NOT NULL, PRIMARY KEY('purchase_token'))");
				db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				// Records the schema identity that Room checks against the hashes passed to
				// RoomOpenHelper below.
				db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a5e7f4c0b1d2c3e4f5a6b7c8d9e0f145')");
			}

			@Override
			public void dropAllTables(final SupportSQLiteDatabase db) {
				// VoteOption is dropped before Post, the table it references.
				for (String table : new String[] {"Feed", "App", "Widget", "Shortcut", "Oc", "VoteOption", "Post", "Purchase"}) {
					db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
				}
			}

			@Override
			public void onCreate(final SupportSQLiteDatabase db) {
			}

			@Override
			public void onOpen(final SupportSQLiteDatabase db) {
				// Room needs the database reference before it sets up invalidation tracking from
				// it.
				mDatabase = db;
				// SQLite starts each connection with foreign keys off; without this line the
				// VoteOption cascade never runs.
				db.execSQL("PRAGMA foreign_keys = ON");
				internalInitInvalidationTracker(db);
			}

			@Override
			public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
				return new RoomOpenHelper.ValidationResult(true, null);
			}
		}, "a5e7f4c0b1d2c3e4f5a6b7c8d9e0f145", "a5e7f4c0b1d2c3e4f5a6b7c8d9e0f145");
		final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
		return config.sqliteOpenHelperFactory.create(_sqliteConfig);
	}

	@Override
	protected InvalidationTracker createInvalidationTracker() {
		// Queries and observers that watch these tables are told whenever a write touches them.
		return new InvalidationTracker(this, "Feed", "App", "Widget", "Shortcut", "Oc", "Post", "VoteOption", "Purchase");
	}

	@Override
	public void clearAllTables() {
		// Deleting every row is heavy disk work, so this throws when called on the main thread.
		assertNotMainThread();
		final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
		try {
			beginTransaction();
			// Defers foreign key checks until commit, so no delete fails midway because of rows
			// that other deletes in the loop will remove.
			_db.execSQL("PRAGMA defer_foreign_keys = TRUE");
			for (String table : new String[] {"Feed", "App", "Widget", "Shortcut", "Oc", "VoteOption", "Post", "Purchase"}) {
				_db.execSQL("DELETE FROM `" + table + "`");
			}
			setTransactionSuccessful();
		} finally {
			endTransaction();
			// After the transaction ends, a full checkpoint moves the deletions from the
			// write-ahead log into the main database file.
			_db.query("PRAGMA wal_checkpoint(FULL)").close();
		}
	}

	@Override
	public SaveItemsDao getAppDao() {
		// The first check, without the lock, keeps later calls cheap. The second check, inside the
		// lock, stops two threads that both saw null from building two DAOs. The getters below
		// follow the same pattern.
		if (_saveItemsDao == null) {
			synchronized (this) {
				if (_saveItemsDao == null) {
					_saveItemsDao = new SaveItemsDao_Impl(this);
				}
			}
		}
		return _saveItemsDao;
	}

	@Override
	public ItemListUpdater getPageDao() {
		if (_itemListUpdater == null) {
			synchronized (this) {
				if (_itemListUpdater == null) {
					_itemListUpdater = new ItemListUpdater_Impl(this);
				}
			}
		}
		return _itemListUpdater;
	}

	@Override
	public SaveInfoRepository getStatsDao() {
		if (_saveInfoRepository == null) {
			synchronized (this) {
				if (_saveInfoRepository == null) {
					_saveInfoRepository = new SaveInfoRepository_Impl(this);
				}
			}
		}
		return _saveInfoRepository;
	}

	@Override
	public KeyValueDao getSectionDao() {
		if (_keyValueDao == null) {
			synchronized (this) {
				if (_keyValueDao == null) {
					_keyValueDao = new PurchaseDao(this);
				}
			}
		}
		return _keyValueDao;
	}

	@Override
	public UsageDao getShortcutDao() {
		if (_shortcutDao == null) {
			synchronized (this) {
				if (_shortcutDao == null) {
					_shortcutDao = new UsageDao_Impl(this);
				}
			}
		}
		return _shortcutDao;
	}

	@Override
	public FeedDao getPostDao() {
		if (_feedDao == null) {
			synchronized (this) {
				if (_feedDao == null) {
					_feedDao = new PostDao(this);
				}
			}
		}
		return _feedDao;
	}

	@Override
	public ItemStore getWidgetDao() {
		if (_itemStore == null) {
			synchronized (this) {
				if (_itemStore == null) {
					_itemStore = new ItemStore_Impl(this);
				}
			}
		}
		return _itemStore;
	}
}

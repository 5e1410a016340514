/*
 * Maps rows of the Shortcut table to ShortcutEntity, StoredShortcut and UsageDao.Label objects for
 * the UsageDao interface, using the RoomDatabase passed to the constructor. Queries are built by
 * acquire, which binds its varargs by type, and read by queryEntities, queryInts or
 * queryStoredShortcuts, each of which closes its cursor and releases the query. Writes run through
 * execute or an adapter, each in its own transaction that commits only if the statement did not
 * throw. bindShortcutEntity fills positions 1 to 23 in COLUMNS order for both insert adapters and
 * the update adapter, which adds the id at 24.
 */
package dralalio.launcher.savesystem.sql;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import unnamed.ShortcutEntity;
import unnamed.StoredShortcut;
import unnamed.UsageDao;
import unnamed.UsageTracker;

/**
 * DAO for the Shortcut table, in the form Room's generator gives. The user is the profile serial.
 */
public final class UsageDao_Impl implements UsageDao {
	/**
	 * Column order fixes the placeholder positions for bindShortcutEntity and the update SQL, with
	 * id at position 1 and rank at 23; changing it means changing the binder, the update SQL and
	 * the converter together.
	 */
	private static final String COLUMNS = "`id`,`package_name`,`class_name`,`user`,`shortcut_id`,`launch_intents`,`categories`,`label`,`original_label`,`normalized_label`,`flags`,`icon`,`icon_color`,`original_icon`,`original_icon_color`,`time_stamp`,`type`,`fallback_app_id`,`app_id`,`usage`,`icon_res`,`long_label`,`rank`";

	private final RoomDatabase __db;

	/**
	 * INSERT OR ABORT adapter used by insert and insertAll: a constraint clash throws and the
	 * transaction is rolled back.
	 */
	private final EntityInsertionAdapter<ShortcutEntity> __insertionAdapterOfShortcutEntity;

	/**
	 * INSERT OR REPLACE twin of the adapter above; updateItem is its only user, so an item with an
	 * existing id replaces that row.
	 */
	private final EntityInsertionAdapter<ShortcutEntity> __insertionAdapterOfShortcutEntity_1;

	private final EntityDeletionOrUpdateAdapter<ShortcutEntity> __updateAdapterOfShortcutEntity;

	/**
	 * Shared statements are acquired and released around each use so Room can reuse the compiled
	 * SQL; note that updateLabel writes normalized_label, not label.
	 */
	private final SharedSQLiteStatement __preparedStmtOfUpdateCount;

	private final SharedSQLiteStatement __preparedStmtOfUpdateLabel;

	public UsageDao_Impl(RoomDatabase __db) {
		this.__db = __db;
		// An id of 0 is bound as NULL, so AUTOINCREMENT picks the id.
		this.__insertionAdapterOfShortcutEntity = new EntityInsertionAdapter<ShortcutEntity>(__db) {
			@Override
			public String createQuery() {
				return "INSERT OR ABORT INTO `Shortcut` (" + COLUMNS + ") VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt, ShortcutEntity value) {
				bindShortcutEntity(stmt, value);
			}
		};
		this.__insertionAdapterOfShortcutEntity_1 = new EntityInsertionAdapter<ShortcutEntity>(__db) {
			@Override
			public String createQuery() {
				return "INSERT OR REPLACE INTO `Shortcut` (" + COLUMNS + ") VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt, ShortcutEntity value) {
				bindShortcutEntity(stmt, value);
			}
		};
		this.__updateAdapterOfShortcutEntity = new EntityDeletionOrUpdateAdapter<ShortcutEntity>(__db) {
			@Override
			public String createQuery() {
				return "UPDATE OR ABORT `Shortcut` SET `id` = ?,`package_name` = ?,`class_name` = ?,`user` = ?,`shortcut_id` = ?,`launch_intents` = ?,`categories` = ?,`label` = ?,`original_label` = ?,`normalized_label` = ?,`flags` = ?,`icon` = ?,`icon_color` = ?,`original_icon` = ?,`original_icon_color` = ?,`time_stamp` = ?,`type` = ?,`fallback_app_id` = ?,`app_id` = ?,`usage` = ?,`icon_res` = ?,`long_label` = ?,`rank` = ? WHERE `id` = ?";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt, ShortcutEntity value) {
				bindShortcutEntity(stmt, value);
				// Position 24 is the WHERE id = ? placeholder, one past the 23 SET columns.
				stmt.bindLong(24, value.getId());
			}
		};
		this.__preparedStmtOfUpdateCount = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				return "UPDATE Shortcut SET usage = ? WHERE id = ?";
			}
		};
		this.__preparedStmtOfUpdateLabel = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				return "UPDATE Shortcut SET normalized_label = ? WHERE id = ?";
			}
		};
	}

	/**
	 * Stores a null string as SQL NULL, so it never reaches bindString.
	 */
	private static void bindNullable(SupportSQLiteStatement stmt, int index, String value) {
		if (value == null) {
			stmt.bindNull(index);
		} else {
			stmt.bindString(index, value);
		}
	}

	private static void bindNullable(SupportSQLiteStatement stmt, int index, byte[] value) {
		if (value == null) {
			stmt.bindNull(index);
		} else {
			stmt.bindBlob(index, value);
		}
	}

	/**
	 * Only class_name, original_label, icon, original_icon, icon_res and long_label go through
	 * bindNullable. The other strings are bound directly, so the entity must supply them non-null.
	 */
	private static void bindShortcutEntity(SupportSQLiteStatement stmt, ShortcutEntity value) {
		stmt.bindLong(1, value.getId());
		stmt.bindString(2, value.getPackageName());
		bindNullable(stmt, 3, value.getClassName());
		stmt.bindLong(4, value.getUser());
		stmt.bindString(5, value.getShortcutId());
		stmt.bindString(6, value.getLaunchIntents());
		stmt.bindString(7, value.getCategories());
		stmt.bindString(8, value.getLabel());
		bindNullable(stmt, 9, value.getOriginalLabel());
		stmt.bindString(10, value.getNormalizedLabel());
		stmt.bindLong(11, value.getFlags());
		bindNullable(stmt, 12, value.getIcon());
		stmt.bindLong(13, value.getIconColor());
		bindNullable(stmt, 14, value.getOriginalIcon());
		stmt.bindLong(15, value.getOriginalIconColor());
		stmt.bindLong(16, value.getLastChangedTimestamp());
		stmt.bindLong(17, value.getType());
		stmt.bindLong(18, value.getFallbackAppId());
		stmt.bindLong(19, value.getAppId());
		stmt.bindLong(20, value.getUsageRank());
		bindNullable(stmt, 21, value.getOriginalIconResource());
		bindNullable(stmt, 22, value.getLongLabel());
		stmt.bindLong(23, value.getRank());
	}

	/**
	 * Looks columns up by name, so any SELECT * order works, but a missing column throws; the
	 * argument order follows the ShortcutEntity constructor, which matches COLUMNS.
	 */
	private ShortcutEntity __entityCursorConverter_unnamedShortcutEntity(Cursor cursor) {
		return new ShortcutEntity(
				cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "id")),
				cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "package_name")),
				cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "class_name")),
				cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "user")),
				cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "shortcut_id")),
				cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "launch_intents")),
				cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "categories")),
				cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "label")),
				cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "original_label")),
				cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "normalized_label")),
				cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "flags")),
				cursor.getBlob(CursorUtil.getColumnIndexOrThrow(cursor, "icon")),
				cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "icon_color")),
				cursor.getBlob(CursorUtil.getColumnIndexOrThrow(cursor, "original_icon")),
				cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "original_icon_color")),
				cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "time_stamp")),
				cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "type")),
				cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "fallback_app_id")),
				cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "app_id")),
				cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "usage")),
				cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "icon_res")),
				cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "long_label")),
				cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "rank")));
	}

	/**
	 * Acquires a pooled query with one slot per argument and binds each from position 1: a String
	 * is bound as text and anything else is cast to Number and bound as a long. An int category 3
	 * becomes bindLong(1, 3L), while a null argument or one that is neither String nor Number
	 * throws.
	 */
	private static RoomSQLiteQuery acquire(String sql, Object... args) {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof String) {
				_statement.bindString(i + 1, (String) args[i]);
			} else {
				_statement.bindLong(i + 1, ((Number) args[i]).longValue());
			}
		}
		return _statement;
	}

	/**
	 * Converts every row, so an empty result gives an empty list. The query is released in
	 * finally, so each caller passes a freshly acquired statement.
	 */
	private List<ShortcutEntity> queryEntities(RoomSQLiteQuery _statement) {
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			final List<ShortcutEntity> _result = new ArrayList<>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				_result.add(__entityCursorConverter_unnamedShortcutEntity(_cursor));
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	/**
	 * Reads column 0 of each row as an int; this serves the id lists and the single-row COUNT(*).
	 */
	private List<Integer> queryInts(RoomSQLiteQuery _statement) {
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			final List<Integer> _result = new ArrayList<>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				_result.add(_cursor.getInt(0));
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	/**
	 * Column positions follow the SELECT list used by findStoredShortcuts and
	 * getAllStoredShortcuts (id, shortcut_id, time_stamp, package_name, user, flags); changing
	 * that list means changing these indexes.
	 */
	private List<StoredShortcut> queryStoredShortcuts(RoomSQLiteQuery _statement) {
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			final List<StoredShortcut> _result = new ArrayList<>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				_result.add(new StoredShortcut(_cursor.getInt(0), _cursor.getString(1), _cursor.getLong(2),
						_cursor.getString(3), _cursor.getLong(4), _cursor.getInt(5)));
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	/**
	 * Returns null for an empty list, so single-row finders report no match as null.
	 */
	private static <T> T first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Runs an UPDATE or DELETE in its own transaction. It does not release the statement, so
	 * callers that took it from a SharedSQLiteStatement release it themselves.
	 */
	private void execute(SupportSQLiteStatement _stmt) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public Integer findId(final long timeStamp) {
		// Several rows may share a time stamp; ORDER BY id DESC LIMIT 1 picks the highest id, so
		// ids 4 and 9 with the same stamp give 9.
		return first(queryInts(acquire("SELECT id FROM Shortcut WHERE time_stamp = ? ORDER BY id DESC LIMIT 1", timeStamp)));
	}

	@Override
	public List<ShortcutEntity> findByComponent(final String packageName, final String className, final long user) {
		return queryEntities(acquire("SELECT * FROM Shortcut WHERE package_name = ? AND class_name = ? AND user = ?", packageName, className, user));
	}

	@Override
	public List<StoredShortcut> findStoredShortcuts(final String packageName, final long user) {
		return queryStoredShortcuts(acquire("SELECT id, shortcut_id, time_stamp, package_name, user, flags FROM Shortcut WHERE package_name = ? AND user = ?", packageName, user));
	}

	@Override
	public List<StoredShortcut> getAllStoredShortcuts() {
		return queryStoredShortcuts(acquire("SELECT id, shortcut_id, time_stamp, package_name, user, flags FROM Shortcut"));
	}

	@Override
	public void insertAll(final List<ShortcutEntity> items) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			__insertionAdapterOfShortcutEntity.insert(items);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void insert(final ShortcutEntity item) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			__insertionAdapterOfShortcutEntity.insert(item);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public List<Integer> findIdsByCategory(final int category) {
		// Matches on the type column; acquire binds the int category as a long.
		return queryInts(acquire("SELECT id FROM Shortcut WHERE type = ?", category));
	}

	@Override
	public Integer findId(final String packageName, final String shortcutId, final long user) {
		return first(queryInts(acquire("SELECT id FROM Shortcut WHERE package_name = ? AND shortcut_id = ? AND user = ?", packageName, shortcutId, user)));
	}

	@Override
	public Integer findCountByName(final String packageName, final long user) {
		// COUNT(*) always yields one row, so this gives 0 rather than null when nothing matches.
		return first(queryInts(acquire("SELECT COUNT(*) FROM Shortcut WHERE package_name = ? AND user = ?", packageName, user)));
	}

	@Override
	public ShortcutEntity findById(final int id) {
		return first(queryEntities(acquire("SELECT * FROM Shortcut WHERE id = ?", id)));
	}

	@Override
	public ShortcutEntity find(final String packageName, final String shortcutId, final long user) {
		return first(queryEntities(acquire("SELECT * FROM Shortcut WHERE package_name = ? AND shortcut_id = ? AND user = ?", packageName, shortcutId, user)));
	}

	@Override
	public List<ShortcutEntity> findByUser(final long user) {
		return queryEntities(acquire("SELECT * FROM Shortcut WHERE user = ?", user));
	}

	@Override
	public List<ShortcutEntity> getAllRecords() {
		return queryEntities(acquire("SELECT * FROM Shortcut ORDER BY id"));
	}

	@Override
	public List<ShortcutEntity> getAll() {
		return queryEntities(acquire("SELECT * FROM Shortcut"));
	}

	@Override
	public List<ShortcutEntity> getShortcutEntities() {
		// Rows of type 0 pass when flags has bit 4 set, and rows of any other type pass when bit 2
		// is set. With flags 6 a row passes whatever its type, and with flags 2 only a non-zero
		// type passes.
		return queryEntities(acquire("SELECT * FROM Shortcut WHERE (type = ? AND flags & ? != 0) OR (type != ? AND flags & ? != 0)", 0, 4, 0, 2));
	}

	@Override
	public List<UsageDao.Label> getLabels() {
		// Reads only id and label at positions 0 and 1 of the SELECT list, with no entity
		// conversion.
		final RoomSQLiteQuery _statement = acquire("SELECT id, label FROM Shortcut");
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			final List<UsageDao.Label> _result = new ArrayList<>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				_result.add(new UsageDao.Label(_cursor.getInt(0), _cursor.getString(1)));
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public void deleteById(final int id) {
		// Compiles a fresh statement on each call rather than sharing one, so nothing needs
		// releasing.
		final SupportSQLiteStatement _stmt = __db.compileStatement("DELETE FROM Shortcut WHERE id = ?");
		_stmt.bindLong(1, id);
		execute(_stmt);
	}

	@Override
	public void deleteIds(final int[] ids) {
		// One placeholder per id, so ids {2, 5} give DELETE FROM Shortcut WHERE id IN (?,?), bound
		// from position 1 in array order.
		final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
		_stringBuilder.append("DELETE FROM Shortcut WHERE id IN (");
		StringUtil.appendPlaceholders(_stringBuilder, ids.length);
		_stringBuilder.append(")");
		final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
		for (int i = 0; i < ids.length; i++) {
			_stmt.bindLong(i + 1, ids[i]);
		}
		execute(_stmt);
	}

	@Override
	public void deleteAll() {
		execute(__db.compileStatement("DELETE FROM Shortcut"));
	}

	@Override
	public int[] findIdsByName(final String packageName, final long user) {
		// Copies the boxed ids into an int array in query order.
		final List<Integer> _ids = queryInts(acquire("SELECT id FROM Shortcut WHERE package_name = ? AND user = ?", packageName, user));
		final int[] _result = new int[_ids.size()];
		for (int i = 0; i < _result.length; i++) {
			_result[i] = _ids.get(i);
		}
		return _result;
	}

	@Override
	public void update(final ShortcutEntity item) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// Runs the UPDATE matched by id; if no row has that id, nothing changes and nothing is
			// inserted.
			__updateAdapterOfShortcutEntity.handle(item);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void updateItem(final ShortcutEntity item) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// Uses the REPLACE adapter, so an existing id is overwritten and an id of 0 inserts a
			// new row.
			__insertionAdapterOfShortcutEntity_1.insert(item);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void updateCount(final int id, final int count) {
		// Binds usage, then id, to match the SET and WHERE order; the shared statement is released
		// in finally even if execute throws.
		final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCount.acquire();
		_stmt.bindLong(1, count);
		_stmt.bindLong(2, id);
		try {
			execute(_stmt);
		} finally {
			__preparedStmtOfUpdateCount.release(_stmt);
		}
	}

	@Override
	public void updateLabel(final int id, final String label) {
		final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLabel.acquire();
		_stmt.bindString(1, label);
		_stmt.bindLong(2, id);
		try {
			execute(_stmt);
		} finally {
			__preparedStmtOfUpdateLabel.release(_stmt);
		}
	}

	@Override
	public void updateAll(final List<UsageTracker.UsageItemInfo> usageItemInfoArray) {
		// Hands this DAO to the interface's default implementation, which does its work through
		// the DAO's other methods.
		UsageDao.DefaultImpls.updateAll(UsageDao_Impl.this, usageItemInfoArray);
	}

	@Override
	public void updateIds(final List<Integer> ids) {
		// The listed shortcuts are marked installed (flag 0x10).
		final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
		// The bitwise OR sets only bit 16 and keeps every other flag, so running it twice leaves
		// the same value.
		_stringBuilder.append("UPDATE Shortcut SET flags = flags | 16 WHERE id IN (");
		StringUtil.appendPlaceholders(_stringBuilder, ids.size());
		_stringBuilder.append(")");
		final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
		int _argIndex = 1;
		for (Integer _item : ids) {
			_stmt.bindLong(_argIndex++, _item);
		}
		execute(_stmt);
	}
}

/*
 * Maps rows of the App table to SavedItemInfo objects and back for the SaveItemsDao interface,
 * using the RoomDatabase passed to the constructor. Writes bind entity fields through
 * bindSavedItemInfo, whose placeholder order must match COLUMNS, and each write method opens and
 * ends its own transaction. Reads go through queryItems or queryLong, which run a pooled
 * RoomSQLiteQuery and then close the cursor and release the query even when reading throws. Two
 * insert adapters share the binder and differ only in conflict handling: insert and insertAll
 * abort on a clashing row, while saveItems replaces it.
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

import unnamed.SaveItemsDao;
import unnamed.SavedItemInfo;

/**
 * DAO for the App table, in the form Room's generator gives.
 */
public final class SaveItemsDao_Impl implements SaveItemsDao {
	/**
	 * Column order fixes the placeholder positions that bindSavedItemInfo fills, with id at
	 * position 1 and rank at 17. The update SQL lists the same order, so adding a column means
	 * changing this string, the update SQL, the binder and the cursor converter together.
	 */
	private static final String COLUMNS = "`id`,`package_name`,`class_name`,`user`,`flags`,`icon`,`icon_color`,`version_code`,`install_date`,`added_to_db_date`,`last_updated_date`,`label`,`normalized_label`,`categories`,`store_cat`,`usage`,`rank`";

	private final RoomDatabase __db;

	/**
	 * INSERT OR ABORT adapter: a row that breaks a constraint, such as an existing id, throws, so
	 * setTransactionSuccessful is skipped and endTransaction rolls the transaction back.
	 */
	private final EntityInsertionAdapter<SavedItemInfo> __insertionAdapterOfSavedItemInfo;

	/**
	 * Same columns and binder but INSERT OR REPLACE, so a row with an existing id is replaced;
	 * saveItems is its only user.
	 */
	private final EntityInsertionAdapter<SavedItemInfo> __insertionAdapterOfSavedItemInfo_1;

	/**
	 * Matches the row by id, so the id bound in the SET list and in the WHERE clause is the same
	 * value.
	 */
	private final EntityDeletionOrUpdateAdapter<SavedItemInfo> __updateAdapterOfSavedItemInfo;

	private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

	public SaveItemsDao_Impl(RoomDatabase __db) {
		this.__db = __db;
		// An id of 0 is bound as NULL, so SQLite picks the next free id.
		this.__insertionAdapterOfSavedItemInfo = new EntityInsertionAdapter<SavedItemInfo>(__db) {
			@Override
			public String createQuery() {
				return "INSERT OR ABORT INTO `App` (" + COLUMNS + ") VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt, SavedItemInfo value) {
				bindSavedItemInfo(stmt, value);
			}
		};
		this.__insertionAdapterOfSavedItemInfo_1 = new EntityInsertionAdapter<SavedItemInfo>(__db) {
			@Override
			public String createQuery() {
				return "INSERT OR REPLACE INTO `App` (" + COLUMNS + ") VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt, SavedItemInfo value) {
				bindSavedItemInfo(stmt, value);
			}
		};
		this.__updateAdapterOfSavedItemInfo = new EntityDeletionOrUpdateAdapter<SavedItemInfo>(__db) {
			@Override
			public String createQuery() {
				return "UPDATE OR ABORT `App` SET `id` = ?,`package_name` = ?,`class_name` = ?,`user` = ?,`flags` = ?,`icon` = ?,`icon_color` = ?,`version_code` = ?,`install_date` = ?,`added_to_db_date` = ?,`last_updated_date` = ?,`label` = ?,`normalized_label` = ?,`categories` = ?,`store_cat` = ?,`usage` = ?,`rank` = ? WHERE `id` = ?";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt, SavedItemInfo value) {
				bindSavedItemInfo(stmt, value);
				// Position 18 is the WHERE id = ? placeholder, one past the 17 SET columns.
				stmt.bindLong(18, value.getId());
			}
		};
		this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				return "DELETE FROM App";
			}
		};
	}

	/**
	 * Fills positions 1 to 17 in COLUMNS order. Every string and the icon go straight to
	 * bindString or bindBlob with no null branch, so the entity must supply non-null package name,
	 * class name, icon, label and normalized label.
	 */
	private static void bindSavedItemInfo(SupportSQLiteStatement stmt, SavedItemInfo value) {
		stmt.bindLong(1, value.getId());
		stmt.bindString(2, value.getPackageName());
		stmt.bindString(3, value.getClassName());
		stmt.bindLong(4, value.getUser());
		stmt.bindLong(5, value.getFlags());
		stmt.bindBlob(6, value.getIcon());
		stmt.bindLong(7, value.getIconColor());
		stmt.bindLong(8, value.getVersionCode());
		stmt.bindLong(9, value.getFirstInstallTime());
		stmt.bindLong(10, value.getCreatedTime());
		stmt.bindLong(11, value.getLastUpdateTime());
		stmt.bindString(12, value.getLabel());
		stmt.bindString(13, value.getNormalizedLabel());
		stmt.bindLong(14, value.getCategories());
		stmt.bindLong(15, value.getStoreCategory());
		stmt.bindLong(16, value.getUsageRank());
		stmt.bindLong(17, value.getRank());
	}

	/**
	 * Looks each column up by name, so any SELECT * column order works, but a column missing from
	 * the cursor throws. The constructor argument order differs from COLUMNS (rank and categories
	 * come before label, and icon after normalized_label), so keep it matched to the constructor,
	 * not to the table.
	 */
	private SavedItemInfo __entityCursorConverter_unnamedSavedItemInfo(Cursor cursor) {
		final SavedItemInfo _item = new SavedItemInfo(
				cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "id")),
				cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "package_name")),
				cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "class_name")),
				cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "user")),
				cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "flags")),
				cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "version_code")),
				cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "install_date")),
				cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "added_to_db_date")),
				cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "last_updated_date")),
				cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "rank")),
				cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "categories")),
				cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "label")),
				cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "normalized_label")),
				cursor.getBlob(CursorUtil.getColumnIndexOrThrow(cursor, "icon")),
				cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "icon_color")),
				cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "store_cat")),
				cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "usage")));
		return _item;
	}

	/**
	 * The list is sized from getCount, so an empty result gives an empty list, never null. The
	 * finally block releases the pooled query back to Room, so a statement passed in must not be
	 * used after this call.
	 */
	private List<SavedItemInfo> queryItems(RoomSQLiteQuery _statement) {
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			final List<SavedItemInfo> _result = new ArrayList<>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				_result.add(__entityCursorConverter_unnamedSavedItemInfo(_cursor));
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	/**
	 * Reads column 0 of the first row and gives null when there is no row or the value is SQL
	 * NULL, which is what MAX and MIN return over an empty table.
	 */
	private Long queryLong(RoomSQLiteQuery _statement) {
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			return _cursor.moveToFirst() && !_cursor.isNull(0) ? _cursor.getLong(0) : null;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public Integer getMaxIndex() {
		// For an empty table MAX(id) is NULL and this returns null rather than 0; with ids 3, 7
		// and 12 it returns 12.
		final Long _result = queryLong(RoomSQLiteQuery.acquire("SELECT MAX(id) FROM App", 0));
		return _result == null ? null : _result.intValue();
	}

	@Override
	public SavedItemInfo[] loadItems() {
		return queryItems(RoomSQLiteQuery.acquire("SELECT * FROM App", 0)).toArray(new SavedItemInfo[0]);
	}

	@Override
	public SavedItemInfo getSavedItem(final int id) {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM App WHERE id = ?", 1);
		_statement.bindLong(1, id);
		final List<SavedItemInfo> _result = queryItems(_statement);
		// Takes the first matching row, or null when no row has this id.
		return _result.isEmpty() ? null : _result.get(0);
	}

	@Override
	public List<SavedItemInfo> getItemsByPackage(final String packageName, final long user) {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM App WHERE package_name = ? AND user = ?", 2);
		_statement.bindString(1, packageName);
		_statement.bindLong(2, user);
		return queryItems(_statement);
	}

	@Override
	public SavedItemInfo findItem(final String packageName, final String className, final long user) {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM App WHERE package_name = ? AND class_name = ? AND user = ?", 3);
		_statement.bindString(1, packageName);
		_statement.bindString(2, className);
		_statement.bindLong(3, user);
		final List<SavedItemInfo> _result = queryItems(_statement);
		return _result.isEmpty() ? null : _result.get(0);
	}

	@Override
	public Integer findId(final String packageName, final String className, final long user) {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM App WHERE package_name = ? AND class_name = ? AND user = ?", 3);
		_statement.bindString(1, packageName);
		_statement.bindString(2, className);
		_statement.bindLong(3, user);
		// Returns the id of the first matching row, or null when none matches.
		final Long _result = queryLong(_statement);
		return _result == null ? null : _result.intValue();
	}

	@Override
	public int[] findIdsByPackage(final String packageName, final long user) {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM App WHERE package_name = ? AND user = ?", 2);
		_statement.bindString(1, packageName);
		_statement.bindLong(2, user);
		// Reads ids straight into an int array sized from the row count, with no entity
		// conversion.
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			final int[] _result = new int[_cursor.getCount()];
			int _index = 0;
			while (_cursor.moveToNext()) {
				_result[_index++] = _cursor.getInt(0);
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public long getInstallTime() {
		// MIN over an empty table is NULL, which becomes 0L; with rows added at 1000 and 2500 the
		// result is 1000.
		final Long _result = queryLong(RoomSQLiteQuery.acquire("SELECT MIN(added_to_db_date) FROM App", 0));
		return _result == null ? 0L : _result;
	}

	@Override
	public void insert(final SavedItemInfo item) {
		// setTransactionSuccessful is reached only if the insert did not throw, so an aborted
		// insert is rolled back by endTransaction.
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			__insertionAdapterOfSavedItemInfo.insert(item);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void insertAll(final List<SavedItemInfo> items) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// All items share one transaction: if any insert aborts, none of the list is kept.
			__insertionAdapterOfSavedItemInfo.insert(items);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void update(final SavedItemInfo item) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// Runs the UPDATE for this item; if no row has its id, nothing changes and nothing is
			// inserted.
			__updateAdapterOfSavedItemInfo.handle(item);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void saveItems(final SavedItemInfo... items) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// Uses the REPLACE adapter, so an item with an existing id overwrites the stored row
			// and an item with id 0 gets a new id.
			__insertionAdapterOfSavedItemInfo_1.insert(items);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void deleteByIds(final List<Integer> ids) {
		__db.assertNotSuspendingTransaction();
		// Builds one placeholder per id, so three ids give DELETE FROM App WHERE id IN (?,?,?),
		// then binds them from position 1 in list order before the transaction starts.
		final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
		_stringBuilder.append("DELETE FROM App WHERE id IN (");
		StringUtil.appendPlaceholders(_stringBuilder, ids.size());
		_stringBuilder.append(")");
		final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
		int _argIndex = 1;
		for (Integer _item : ids) {
			_stmt.bindLong(_argIndex++, _item);
		}
		__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void deleteAll() {
		__db.assertNotSuspendingTransaction();
		// The statement is acquired before the transaction and released in the finally after
		// endTransaction, so it goes back to the shared slot even if the delete throws.
		final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
		__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfDeleteAll.release(_stmt);
		}
	}
}

/*
 * Reads and writes the Widget table. Whole rows are inserted and updated through Room's entity
 * adapters, and single-column updates and deletes go through a shared helper. Both adapters bind a
 * SaveItem with the same helper, so positions 1 to 12 must mean the same columns in both queries.
 * Each write runs in its own transaction, and each query closes its cursor and then releases its
 * statement.
 */
package dralalio.launcher.savesystem.sql;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import unnamed.ItemStore;
import unnamed.SaveItem;

/**
 * DAO for the Widget table, in the form Room's generator gives.
 */
public final class ItemStore_Impl implements ItemStore {
	private final RoomDatabase __db;

	private final EntityInsertionAdapter<SaveItem> __insertionAdapterOfSaveItem;

	private final EntityDeletionOrUpdateAdapter<SaveItem> __updateAdapterOfSaveItem;

	public ItemStore_Impl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfSaveItem = new EntityInsertionAdapter<SaveItem>(__db) {
			@Override
			public String createQuery() {
				// nullif turns an id of 0 into NULL, so SQLite picks a new row id for the widget
				// row. Any other id is stored as given, and OR ABORT makes an id that is already
				// taken throw.
				return "INSERT OR ABORT INTO `Widget` (`id`,`package_name`,`class_name`,`user`,`time_stamp`,`widget_id`,`width`,`height`,`alignment`,`label`,`normalized_label`,`flags`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt, SaveItem value) {
				bindSaveItem(stmt, value);
			}
		};
		this.__updateAdapterOfSaveItem = new EntityDeletionOrUpdateAdapter<SaveItem>(__db) {
			@Override
			public String createQuery() {
				return "UPDATE OR ABORT `Widget` SET `id` = ?,`package_name` = ?,`class_name` = ?,`user` = ?,`time_stamp` = ?,`widget_id` = ?,`width` = ?,`height` = ?,`alignment` = ?,`label` = ?,`normalized_label` = ?,`flags` = ? WHERE `id` = ?";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt, SaveItem value) {
				bindSaveItem(stmt, value);
				// Position 13 is the WHERE id, so the row with the item's id is overwritten; if no
				// row has that id, nothing changes.
				stmt.bindLong(13, value.getId());
			}
		};
	}

	/**
	 * Binds the twelve columns in the order of the INSERT and UPDATE column lists; changing one
	 * order without the other writes values into the wrong columns.
	 */
	private static void bindSaveItem(SupportSQLiteStatement stmt, SaveItem value) {
		stmt.bindLong(1, value.getId());
		stmt.bindString(2, value.getPackageName());
		stmt.bindString(3, value.getClassName());
		stmt.bindLong(4, value.getUser());
		stmt.bindLong(5, value.getTimeStamp());
		stmt.bindLong(6, value.getWidgetId());
		stmt.bindLong(7, value.getWidth());
		stmt.bindLong(8, value.getHeight());
		stmt.bindLong(9, value.getAlignment());
		stmt.bindString(10, value.getLabel());
		stmt.bindString(11, value.getNormalizedLabel());
		stmt.bindLong(12, value.getFlags());
	}

	/**
	 * Collects column 0 of every row as an int. The statement goes back to Room's pool once the
	 * cursor is closed, so a caller must not use it afterwards.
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
	 * Binds each argument as a long from position 1 on and runs the statement in its own
	 * transaction.
	 */
	private void execute(String sql, long... args) {
		__db.assertNotSuspendingTransaction();
		final SupportSQLiteStatement _stmt = __db.compileStatement(sql);
		for (int i = 0; i < args.length; i++) {
			_stmt.bindLong(i + 1, args[i]);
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
	public Integer findIdByItemId(final long itemId) {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM Widget WHERE widget_id = ?", 1);
		_statement.bindLong(1, itemId);
		final List<Integer> _result = queryInts(_statement);
		// No unique index covers widget_id, so with several matches this returns the first row the
		// cursor gives; with none it returns null.
		return _result.isEmpty() ? null : _result.get(0);
	}

	@Override
	public void clear() {
		execute("DELETE FROM Widget");
	}

	@Override
	public void deleteById(final int id) {
		execute("DELETE FROM Widget WHERE id = ?", id);
	}

	@Override
	public void updateFlags(final int id, final int flags) {
		execute("UPDATE Widget SET flags = ? WHERE id = ?", flags, id);
	}

	@Override
	public void insert(final SaveItem item) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			__insertionAdapterOfSaveItem.insert(item);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public int[] findIdsByPackage(final String packageName, final long user) {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM Widget WHERE package_name = ? AND user = ?", 2);
		_statement.bindString(1, packageName);
		_statement.bindLong(2, user);
		final List<Integer> _ids = queryInts(_statement);
		// Copies into a primitive array; no matches give an array of length 0.
		final int[] _result = new int[_ids.size()];
		for (int i = 0; i < _result.length; i++) {
			_result[i] = _ids.get(i);
		}
		return _result;
	}

	@Override
	public void updateUsageRank(final int id, final int usageRank) {
		execute("UPDATE Widget SET alignment = ? WHERE id = ?", usageRank, id);
	}

	@Override
	public void update(final SaveItem item) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			__updateAdapterOfSaveItem.handle(item);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public SaveItem[] getAll() {
		// SELECT * gives no fixed column order, so the loop finds each column by name; a missing
		// column throws.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Widget", 0);
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			// The array is sized by the row count, so the loop fills every slot.
			final SaveItem[] _result = new SaveItem[_cursor.getCount()];
			int _index = 0;
			while (_cursor.moveToNext()) {
				// The constructor takes its arguments in a different order from the table: label
				// and normalized_label come before width, height and alignment.
				_result[_index++] = new SaveItem(
						_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
						_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "package_name")),
						_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "class_name")),
						_cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "user")),
						_cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp")),
						_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "widget_id")),
						_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "label")),
						_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label")),
						_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "width")),
						_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "height")),
						_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "alignment")),
						_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "flags")));
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}
}

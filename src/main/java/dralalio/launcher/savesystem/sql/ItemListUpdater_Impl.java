/*
 * Reads and rewrites ordered lists of item keys in the Feed table, one list for each id and type
 * pair. Each row stores an item's two-part key and its position, and reads return the keys sorted
 * by that position. setPageKeys replaces a whole list in one transaction, removeItems drops the
 * lists of one type with the given ids, and deleteAll empties the table.
 */
package dralalio.launcher.savesystem.sql;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import unnamed.ItemListUpdater;

/**
 * DAO for the Feed table, in the form Room's generator gives.
 */
public final class ItemListUpdater_Impl implements ItemListUpdater {
	private final RoomDatabase __db;

	public ItemListUpdater_Impl(RoomDatabase __db) {
		this.__db = __db;
	}

	@Override
	public List<PageKey> getPageKeys(final int feedId, final int page) {
		// Sorting by item_index returns the keys in the order setPageKeys stored them.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT item_id, item_type FROM Feed WHERE id = ? AND type = ? ORDER BY item_index", 2);
		_statement.bindLong(1, feedId);
		_statement.bindLong(2, page);
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			final List<PageKey> _result = new ArrayList<>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				// Column 0 is item_id and column 1 is item_type, as in the SELECT.
				_result.add(new PageKey(_cursor.getInt(0), _cursor.getInt(1)));
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public void setPageKeys(final int feedId, final int page, final List<PageKey> keys) {
		__db.assertNotSuspendingTransaction();
		// The delete and the reinsert share one transaction, so readers never see a half-replaced
		// list, and a failure keeps the old list.
		__db.beginTransaction();
		try {
			final SupportSQLiteStatement _delete = __db.compileStatement("DELETE FROM Feed WHERE id = ? AND type = ?");
			_delete.bindLong(1, feedId);
			_delete.bindLong(2, page);
			_delete.executeUpdateDelete();
			final SupportSQLiteStatement _insert = __db.compileStatement("INSERT OR REPLACE INTO `Feed` (`id`,`type`,`item_id`,`item_type`,`item_index`) VALUES (?,?,?,?,?)");
			// Positions are renumbered from 0: keys [A, B, C] get item_index 0, 1 and 2, whatever
			// they had before. An empty list leaves the pair with no rows.
			int _index = 0;
			for (PageKey key : keys) {
				_insert.bindLong(1, feedId);
				_insert.bindLong(2, page);
				_insert.bindLong(3, key.getIndex());
				_insert.bindLong(4, key.getColumn());
				_insert.bindLong(5, _index++);
				_insert.executeInsert();
			}
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void removeItems(final List<Integer> feedIds, final int page) {
		__db.assertNotSuspendingTransaction();
		final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
		// Adds one placeholder per id: feedIds [3, 7] with page 2 gives "type = ? AND id IN
		// (?,?)", bound to 2, 3 and 7.
		_stringBuilder.append("DELETE FROM Feed WHERE type = ? AND id IN (");
		StringUtil.appendPlaceholders(_stringBuilder, feedIds.size());
		_stringBuilder.append(")");
		final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
		_stmt.bindLong(1, page);
		// Position 1 already holds the type, so the ids bind from position 2 on.
		int _argIndex = 2;
		for (Integer _item : feedIds) {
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
		final SupportSQLiteStatement _stmt = __db.compileStatement("DELETE FROM Feed");
		__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}
}

/*
 * Stores one record per launch in the Oc table, keyed by its date. It reads records back by date
 * range, counts them and deletes them. On write a record's two-part key is split into item_id and
 * item_type; on read the two columns are joined again into a PageKey. Each write and delete runs
 * in its own transaction.
 */
package dralalio.launcher.savesystem.sql;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

import unnamed.OcEntityRecord;
import unnamed.SaveInfoRepository;

/**
 * DAO for the Oc table (one row per launch, keyed by its date), in the form Room's generator gives.
 */
public final class SaveInfoRepository_Impl implements SaveInfoRepository {
	private final RoomDatabase __db;

	public SaveInfoRepository_Impl(RoomDatabase __db) {
		this.__db = __db;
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
	public void save(final OcEntityRecord record) {
		__db.assertNotSuspendingTransaction();
		// OR REPLACE on the date key: a second record with the same date replaces the first
		// instead of failing.
		final SupportSQLiteStatement _stmt = __db.compileStatement("INSERT OR REPLACE INTO `Oc` (`date`,`item_id`,`item_type`,`flags`) VALUES (?,?,?,?)");
		_stmt.bindLong(1, record.getDate());
		_stmt.bindLong(2, record.getInfoID().getIndex());
		_stmt.bindLong(3, record.getInfoID().getColumn());
		_stmt.bindLong(4, record.getFlags());
		__db.beginTransaction();
		try {
			_stmt.executeInsert();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public OcEntityRecord[] query(final long fromId, final long toId) {
		// BETWEEN includes both ends: fromId 100 and toId 200 also return the rows dated exactly
		// 100 and 200, sorted by date.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT date, item_id, item_type, flags FROM Oc WHERE date BETWEEN ? AND ? ORDER BY date", 2);
		_statement.bindLong(1, fromId);
		_statement.bindLong(2, toId);
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			final OcEntityRecord[] _result = new OcEntityRecord[_cursor.getCount()];
			int _index = 0;
			while (_cursor.moveToNext()) {
				// Column positions follow the SELECT: date, item_id, item_type, flags.
				_result[_index++] = new OcEntityRecord(_cursor.getLong(0), new PageKey(_cursor.getInt(1), _cursor.getInt(2)), _cursor.getLong(3));
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public long count() {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM Oc", 0);
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			// COUNT(*) always yields one row; the 0 fallback only covers a cursor that has none.
			return _cursor.moveToFirst() ? _cursor.getLong(0) : 0L;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public void removeRange(final int startIndex, final int endIndex) {
		execute("DELETE FROM Oc WHERE item_id = ? AND item_type = ?", startIndex, endIndex);
	}

	@Override
	public void clear() {
		execute("DELETE FROM Oc");
	}

	@Override
	public void removeInfos(final List<PageKey> infoIDList) {
		// Runs the default body declared in SaveInfoRepository, with this object as the receiver.
		SaveInfoRepository.DefaultImpls.removeInfos(SaveInfoRepository_Impl.this, infoIDList);
	}
}

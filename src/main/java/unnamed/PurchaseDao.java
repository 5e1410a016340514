/*
 * Room data access for the Purchase table, where each row holds a purchase token, sku, purchase
 * time, order id, jwt and an int flags field. Writes go through an insertion adapter, a deletion
 * adapter keyed on purchase_token, and five reusable single-column UPDATE statements, each run
 * inside its own transaction. Reads acquire a RoomSQLiteQuery, map the cursor, then close the
 * cursor and release the query. Every query method except getAllLive asserts it is off the main
 * thread; getAllLive instead returns a LiveData that reruns its query when the Purchase table
 * changes.
 */
package unnamed;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class PurchaseDao extends KeyValueDao {
	private final androidx.room.RoomDatabase database;

	private final androidx.room.EntityInsertionAdapter<Purchase> insertAdapter;

	private final androidx.room.EntityDeletionOrUpdateAdapter<Purchase> deleteAdapter;

	/**
	 * Each SharedSQLiteStatement compiles its UPDATE once and is reused: callers acquire it, bind
	 * both placeholders, and must release it afterwards so the next caller can take it.
	 */
	private final androidx.room.SharedSQLiteStatement updateJwtStatement;

	private final androidx.room.SharedSQLiteStatement updateSkuStatement;

	private final androidx.room.SharedSQLiteStatement updateOrderIdStatement;

	private final androidx.room.SharedSQLiteStatement updateTimeStatement;

	private final androidx.room.SharedSQLiteStatement updateFlagsStatement;

	public PurchaseDao(androidx.room.RoomDatabase database) {
		this.database = database;
		// Placeholders 1 to 6 are bound in the column order of the INSERT below. Null strings
		// become SQL NULL, while purchase time and flags are always bound as numbers.
		this.insertAdapter = new androidx.room.EntityInsertionAdapter<Purchase>(database) {
			@Override
			public void bind(SupportSQLiteStatement statement, Purchase value) {
				if (value.getPurchaseToken() == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, value.getPurchaseToken());
				}
				if (value.getSku() == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, value.getSku());
				}
				statement.bindLong(3, value.getPurchaseTime());
				if (value.getOrderId() == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, value.getOrderId());
				}
				if (value.getJwt() == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, value.getJwt());
				}
				statement.bindLong(6, value.getFlags());
			}

			@Override
			public String createQuery() {
				// OR REPLACE means a new row that collides with an existing unique key replaces
				// that row instead of aborting the insert.
				return "INSERT OR REPLACE INTO `Purchase` (`purchase_token`,`sku`,`purchase_time`,`order_id`,`jwt`,`flags`) VALUES (?,?,?,?,?,?)";
			}
		};
		// Only the purchase token is bound, so deletion matches rows by token alone and ignores
		// the other fields of the passed Purchase.
		this.deleteAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<Purchase>(database) {
			@Override
			public void bind(SupportSQLiteStatement statement, Purchase value) {
				if (value.getPurchaseToken() == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, value.getPurchaseToken());
				}
			}

			@Override
			public String createQuery() {
				return "DELETE FROM `Purchase` WHERE `purchase_token` = ?";
			}
		};
		this.updateJwtStatement = new androidx.room.SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "UPDATE purchase SET jwt=? WHERE purchase_token = ?";
			}
		};
		this.updateSkuStatement = new androidx.room.SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "UPDATE purchase SET sku=? WHERE purchase_token = ?";
			}
		};
		this.updateOrderIdStatement = new androidx.room.SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "UPDATE purchase SET order_id=? WHERE purchase_token = ?";
			}
		};
		this.updateTimeStatement = new androidx.room.SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "UPDATE purchase SET purchase_time=? WHERE purchase_token = ?";
			}
		};
		this.updateFlagsStatement = new androidx.room.SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "UPDATE purchase SET flags=? WHERE purchase_token = ?";
			}
		};
	}

	/**
	 * Runs the whole list in one transaction: if any row throws, setTransactionSuccessful is
	 * skipped and endTransaction rolls every row back.
	 */
	@Override
	public void insert(List<Purchase> purchases) {
		this.database.assertNotMainThread();
		this.database.beginTransaction();
		try {
			this.insertAdapter.insert(purchases);
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

	/**
	 * Returns at most one jwt because of LIMIT 1: the newest by purchase_time among rows that have
	 * a jwt and whose flags share a bit with 3. For example, flags 2 gives 2 & 3 = 2 and
	 * qualifies, while flags 4 gives 0 and is skipped. An empty list means no row qualified.
	 */
	@Override
	public List<String> getLatestJwts() {
		androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire("SELECT jwt FROM Purchase WHERE jwt IS NOT NULL AND (flags & 3) != 0 ORDER BY purchase_time DESC LIMIT 1", 0);
		this.database.assertNotMainThread();
		Cursor cursor = DBUtil.query(this.database, _statement, false, null);
		try {
			List<String> _result = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				String item;
				if (cursor.isNull(0)) {
					item = null;
				} else {
					item = cursor.getString(0);
				}
				_result.add(item);
			}
			return _result;
		} finally {
			// The cursor is closed and the query released even if mapping throws, so neither is
			// left open.
			cursor.close();
			_statement.release();
		}
	}

	/**
	 * Deletes every given purchase in one transaction; purchases whose token matches no row are
	 * passed over without error.
	 */
	@Override
	public void delete(List<Purchase> purchases) {
		this.database.assertNotMainThread();
		this.database.beginTransaction();
		try {
			this.deleteAdapter.handleMultiple(purchases);
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

	/**
	 * The array is sized from the cursor's row count and filled in cursor order, and
	 * getColumnIndexOrThrow throws if an expected column is absent. An empty table yields an empty
	 * array.
	 */
	@Override
	public Purchase[] getAll() {
		androidx.room.RoomSQLiteQuery statement = androidx.room.RoomSQLiteQuery.acquire("SELECT * FROM Purchase", 0);
		this.database.assertNotMainThread();
		Cursor cursor = DBUtil.query(this.database, statement, false, null);
		try {
			int _cursorIndexOfPurchaseToken = CursorUtil.getColumnIndexOrThrow(cursor, "purchase_token");
			int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(cursor, "sku");
			int _cursorIndexOfPurchaseTime = CursorUtil.getColumnIndexOrThrow(cursor, "purchase_time");
			int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(cursor, "order_id");
			int _cursorIndexOfJwt = CursorUtil.getColumnIndexOrThrow(cursor, "jwt");
			int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
			Purchase[] _result = new Purchase[cursor.getCount()];
			int _index = 0;
			while (cursor.moveToNext()) {
				String _tmpPurchaseToken = cursor.getString(_cursorIndexOfPurchaseToken);
				String _tmpSku = cursor.getString(_cursorIndexOfSku);
				long _tmpPurchaseTime = cursor.getLong(_cursorIndexOfPurchaseTime);
				String _tmpOrderId = cursor.getString(_cursorIndexOfOrderId);
				String _tmpJwt = cursor.getString(_cursorIndexOfJwt);
				int _tmpFlags = cursor.getInt(_cursorIndexOfFlags);
				Purchase _item = new Purchase(_tmpPurchaseToken, _tmpSku, _tmpPurchaseTime, _tmpOrderId, _tmpJwt, _tmpFlags);
				_result[_index] = _item;
				_index++;
			}
			return _result;
		} finally {
			cursor.close();
			statement.release();
		}
	}

	/**
	 * Returns one entry per row, in cursor order, with duplicates kept and a null entry for each
	 * row whose order_id is NULL.
	 */
	@Override
	public List<String> getOrderIds() {
		androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire("SELECT order_id FROM Purchase", 0);
		this.database.assertNotMainThread();
		Cursor cursor = DBUtil.query(this.database, _statement, false, null);
		try {
			List<String> _result = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				String item;
				if (cursor.isNull(0)) {
					item = null;
				} else {
					item = cursor.getString(0);
				}
				_result.add(item);
			}
			return _result;
		} finally {
			cursor.close();
			_statement.release();
		}
	}

	/**
	 * The query is built once here and reused by every run of call below, which Room triggers
	 * while the LiveData is observed and the Purchase table is invalidated.
	 */
	@Override
	public LiveData<List<Purchase>> getAllLive() {
		androidx.room.RoomSQLiteQuery statement = androidx.room.RoomSQLiteQuery.acquire("SELECT * FROM Purchase", 0);
		return this.database.getInvalidationTracker().createLiveData(new String[]{"Purchase"}, false, new Callable<List<Purchase>>() {
			// The shared query is released only when this Callable is finalized, because call runs
			// many times and must not release it after each run.
			@Override
			protected void finalize() {
				statement.release();
			}

			@Override
			public List<Purchase> call() {
				Cursor cursor = DBUtil.query(PurchaseDao.this.database, statement, false, null);
				try {
					int _cursorIndexOfPurchaseToken = CursorUtil.getColumnIndexOrThrow(cursor, "purchase_token");
					int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(cursor, "sku");
					int _cursorIndexOfPurchaseTime = CursorUtil.getColumnIndexOrThrow(cursor, "purchase_time");
					int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(cursor, "order_id");
					int _cursorIndexOfJwt = CursorUtil.getColumnIndexOrThrow(cursor, "jwt");
					int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
					List<Purchase> _result = new ArrayList<>(cursor.getCount());
					while (cursor.moveToNext()) {
						String _tmpPurchaseToken = cursor.getString(_cursorIndexOfPurchaseToken);
						String _tmpSku = cursor.getString(_cursorIndexOfSku);
						long _tmpPurchaseTime = cursor.getLong(_cursorIndexOfPurchaseTime);
						String _tmpOrderId = cursor.getString(_cursorIndexOfOrderId);
						String _tmpJwt = cursor.getString(_cursorIndexOfJwt);
						int _tmpFlags = cursor.getInt(_cursorIndexOfFlags);
						_result.add(new Purchase(_tmpPurchaseToken, _tmpSku, _tmpPurchaseTime, _tmpOrderId, _tmpJwt, _tmpFlags));
					}
					return _result;
				} finally {
					// Only the cursor is closed here; the query stays acquired for the next run.
					cursor.close();
				}
			}
		});
	}

	/**
	 * Sets flags on rows whose purchase_token equals the packageName argument. A null argument
	 * binds NULL, and because = never matches NULL in SQL, nothing is updated.
	 */
	@Override
	public void updateFlags(String packageName, int flags) {
		this.database.assertNotMainThread();
		SupportSQLiteStatement _stmt = this.updateFlagsStatement.acquire();
		_stmt.bindLong(1, flags);
		if (packageName == null) {
			_stmt.bindNull(2);
		} else {
			_stmt.bindString(2, packageName);
		}
		// The update runs in its own transaction, and the statement is released after the
		// transaction ends whether or not the update succeeded.
		this.database.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			this.updateFlagsStatement.release(_stmt);
		}
	}

	/**
	 * Sets order_id for the matching purchase token; a token that matches no row changes nothing
	 * and raises no error.
	 */
	@Override
	public void updateOrderId(String purchaseToken, String orderId) {
		this.database.assertNotMainThread();
		SupportSQLiteStatement statement = this.updateOrderIdStatement.acquire();
		if (orderId == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, orderId);
		}
		if (purchaseToken == null) {
			statement.bindNull(2);
		} else {
			statement.bindString(2, purchaseToken);
		}
		this.database.beginTransaction();
		try {
			statement.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			this.updateOrderIdStatement.release(statement);
		}
	}

	/**
	 * Sets jwt on the row whose purchase_token equals the packageName argument; a null jwt clears
	 * the column.
	 */
	@Override
	public void updateJwt(String packageName, String jwt) {
		this.database.assertNotMainThread();
		SupportSQLiteStatement statement = this.updateJwtStatement.acquire();
		if (jwt == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, jwt);
		}
		if (packageName == null) {
			statement.bindNull(2);
		} else {
			statement.bindString(2, packageName);
		}
		this.database.beginTransaction();
		try {
			statement.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			this.updateJwtStatement.release(statement);
		}
	}

	/**
	 * Returns null both when no row has the token and when the row's jwt is NULL, so callers
	 * cannot tell the two apart. Only the first returned row is read.
	 */
	@Override
	public String getJwt(String packageName) {
		String _result;
		androidx.room.RoomSQLiteQuery statement = androidx.room.RoomSQLiteQuery.acquire("SELECT jwt FROM Purchase WHERE purchase_token = ?", 1);
		if (packageName == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, packageName);
		}
		this.database.assertNotMainThread();
		Cursor cursor = DBUtil.query(this.database, statement, false, null);
		try {
			if (cursor.moveToFirst()) {
				if (cursor.isNull(0)) {
					_result = null;
				} else {
					_result = cursor.getString(0);
				}
			} else {
				_result = null;
			}
			return _result;
		} finally {
			cursor.close();
			statement.release();
		}
	}

	/**
	 * Sets sku for the matching purchase token inside its own transaction; a null sku is stored as
	 * NULL.
	 */
	@Override
	public void updateSku(String purchaseToken, String sku) {
		this.database.assertNotMainThread();
		SupportSQLiteStatement statement = this.updateSkuStatement.acquire();
		if (sku == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, sku);
		}
		if (purchaseToken == null) {
			statement.bindNull(2);
		} else {
			statement.bindString(2, purchaseToken);
		}
		this.database.beginTransaction();
		try {
			statement.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			this.updateSkuStatement.release(statement);
		}
	}

	/**
	 * Overwrites purchase_time for the matching token. getLatestJwts and getFirstPurchaseTime
	 * order by this column, so the change can move the row in their results.
	 */
	@Override
	public void updatePurchaseTime(String purchaseToken, long purchaseTime) {
		this.database.assertNotMainThread();
		SupportSQLiteStatement statement = this.updateTimeStatement.acquire();
		statement.bindLong(1, purchaseTime);
		if (purchaseToken == null) {
			statement.bindNull(2);
		} else {
			statement.bindString(2, purchaseToken);
		}
		this.database.beginTransaction();
		try {
			statement.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			this.updateTimeStatement.release(statement);
		}
	}

	/**
	 * Returns the earliest purchase_time among rows whose flags share a bit with 3, or null when
	 * no row qualifies; the boxed Long keeps that empty case apart from a time of zero.
	 */
	@Override
	public Long getFirstPurchaseTime() {
		Long _result;
		androidx.room.RoomSQLiteQuery statement = androidx.room.RoomSQLiteQuery.acquire("SELECT purchase_time FROM Purchase WHERE (flags & 3) != 0 ORDER BY purchase_time ASC LIMIT 1", 0);
		this.database.assertNotMainThread();
		Cursor cursor = DBUtil.query(this.database, statement, false, null);
		try {
			if (cursor.moveToFirst()) {
				if (cursor.isNull(0)) {
					_result = null;
				} else {
					_result = cursor.getLong(0);
				}
			} else {
				_result = null;
			}
			return _result;
		} finally {
			cursor.close();
			statement.release();
		}
	}

}

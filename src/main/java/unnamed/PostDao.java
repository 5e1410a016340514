/*
 * Room-style data access for Post rows and the VoteOption rows that point to a post, written
 * directly against RoomDatabase. Two insertion adapters bind entity fields to INSERT OR REPLACE
 * statements, so writing an existing id overwrites that row. Writes run inside a transaction.
 * Reads build a RoomSQLiteQuery, run it through DBUtil and map columns by name into entities,
 * closing the cursor and releasing the statement in finally. Each method first asserts it is not
 * inside a suspending transaction.
 */
package unnamed;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class PostDao extends FeedDao {
	private final RoomDatabase database;

	private final EntityInsertionAdapter<PostEntity> postInsertionAdapter;

	private final EntityInsertionAdapter<VoteOptionEntity> voteOptionInsertionAdapter;

	public PostDao(final RoomDatabase database) {
		this.database = database;
		this.postInsertionAdapter = new EntityInsertionAdapter<PostEntity>(database) {
			@Override
			public String createQuery() {
				return "INSERT OR REPLACE INTO `Post` (`id`,`title`,`type`,`timestamp`,`img_url`,`content`,`flags`) VALUES (?,?,?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, PostEntity value) {
				// Indexes are 1-based and follow the column order in the query text; each nullable
				// String is bound as SQL NULL when null.
				statement.bindLong(1, value.getId());
				if (value.getTitle() == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, value.getTitle());
				}
				if (value.getType() == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, value.getType());
				}
				statement.bindLong(4, value.getTimestamp());
				if (value.getImgUrl() == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, value.getImgUrl());
				}
				if (value.getContent() == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, value.getContent());
				}
				statement.bindLong(7, value.getFlags());
			}
		};
		this.voteOptionInsertionAdapter = new EntityInsertionAdapter<VoteOptionEntity>(database) {
			@Override
			public String createQuery() {
				return "INSERT OR REPLACE INTO `VoteOption` (`id`,`post`,`data`) VALUES (?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, VoteOptionEntity value) {
				statement.bindLong(1, value.getId());
				// The post column ties this option to its Post row; getFeedItems selects by it.
				statement.bindLong(2, value.getPostId());
				if (value.getData() == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, value.getData());
				}
			}
		};
	}

	@Override
	public List<VoteOptionEntity> getFeedItems(final int itemId) {
		final String sql = "SELECT * FROM VoteOption WHERE post = ?";
		// acquire takes a pooled query sized for one argument; the release in finally hands it
		// back.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 1);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, itemId);
		database.assertNotSuspendingTransaction();
		// false asks DBUtil not to copy the cursor, and null means no cancellation signal.
		final Cursor cursor = DBUtil.query(database, _statement, false, null);
		try {
			final int columnIdId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
			final int columnIdPost = CursorUtil.getColumnIndexOrThrow(cursor, "post");
			final int columnIdData = CursorUtil.getColumnIndexOrThrow(cursor, "data");
			// Presized to the row count; an unmatched id gives an empty list, not null.
			final List<VoteOptionEntity> result = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				final int itemId_ = cursor.getInt(columnIdId);
				final int itemPostId = cursor.getInt(columnIdPost);
				final String itemData = cursor.getString(columnIdData);
				result.add(new VoteOptionEntity(itemId_, itemPostId, itemData));
			}
			return result;
		} finally {
			cursor.close();
			_statement.release();
		}
	}

	@Override
	public List<PostEntity> getItemsByIds(final List<Integer> ids) {
		final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
		_stringBuilder.append("SELECT ");
		_stringBuilder.append("*");
		_stringBuilder.append(" FROM Post WHERE id IN(");
		final int _inputSize = ids.size();
		// appendPlaceholders writes one ? per id, comma-separated: 3 ids give id IN(?,?,?). An
		// empty list gives IN(), which SQLite accepts and which matches no rows.
		StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
		_stringBuilder.append(")");
		final String _sql = _stringBuilder.toString();
		final int _argCount = 0 + _inputSize;
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
		int _argIndex = 1;
		for (Integer _item : ids) {
			if (_item == null) {
				_statement.bindNull(_argIndex);
			} else {
				_statement.bindLong(_argIndex, _item);
			}
			_argIndex++;
		}
		database.assertNotSuspendingTransaction();
		final Cursor cursor = DBUtil.query(database, _statement, false, null);
		try {
			final int columnIdId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
			final int columnIdTitle = CursorUtil.getColumnIndexOrThrow(cursor, "title");
			final int columnIdType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
			final int columnIdTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
			final int columnIdImgUrl = CursorUtil.getColumnIndexOrThrow(cursor, "img_url");
			final int columnIdContent = CursorUtil.getColumnIndexOrThrow(cursor, "content");
			final int columnIdFlags = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
			final List<PostEntity> result = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				final int itemId = cursor.getInt(columnIdId);
				final String itemTitle = cursor.getString(columnIdTitle);
				final String itemType = cursor.getString(columnIdType);
				final long itemTimestamp = cursor.getLong(columnIdTimestamp);
				final String itemImgUrl = cursor.getString(columnIdImgUrl);
				final String itemContent = cursor.getString(columnIdContent);
				final int itemFlags = cursor.getInt(columnIdFlags);
				result.add(new PostEntity(itemId, itemTitle, itemType, itemTimestamp, itemImgUrl, itemContent, itemFlags));
			}
			return result;
		} finally {
			cursor.close();
			_statement.release();
		}
	}

	@Override
	public void insertEntry(final PostEntity entity) {
		// The row commits only if insert returns normally; otherwise endTransaction in finally
		// rolls it back.
		database.assertNotSuspendingTransaction();
		database.beginTransaction();
		try {
			postInsertionAdapter.insert(entity);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	@Override
	public void updateItems(final List<VoteOptionEntity> items) {
		database.assertNotSuspendingTransaction();
		database.beginTransaction();
		try {
			// The whole list is written in one transaction, so one failing row rolls back every
			// option in the batch.
			voteOptionInsertionAdapter.insert(items);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	@Override
	public void deleteItemsByIds(final List<Integer> ids) {
		database.assertNotSuspendingTransaction();
		final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
		// Deletes every Post whose id is NOT in the list, keeping only the listed ones. An empty
		// list deletes all posts, and a null element makes NOT IN never true, so nothing is
		// deleted.
		_stringBuilder.append("DELETE FROM Post WHERE id NOT IN(");
		final int _inputSize = ids.size();
		StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
		_stringBuilder.append(")");
		final String _sql = _stringBuilder.toString();
		// The statement is compiled and bound before the transaction begins; only
		// executeUpdateDelete runs inside it.
		final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
		int _argIndex = 1;
		for (Integer _item : ids) {
			if (_item == null) {
				_stmt.bindNull(_argIndex);
			} else {
				_stmt.bindLong(_argIndex, _item);
			}
			_argIndex++;
		}
		database.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
}

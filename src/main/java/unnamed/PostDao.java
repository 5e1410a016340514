package unnamed;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the Post and VoteOption tables.
 */
public final class PostDao extends FeedDao {
	private final androidx.room.j database;

	private final androidx.room.c<PostEntity> postInsertionAdapter;

	private final androidx.room.c<VoteOptionEntity> voteOptionInsertionAdapter;

	public PostDao(final androidx.room.j database) {
		this.database = database;
		this.postInsertionAdapter = new androidx.room.c<PostEntity>(database) {
			@Override
			public String c() {
				// INSERT OR REPLACE means a row whose id already exists overwrites the old one.
				return "INSERT OR REPLACE INTO `Post` (`id`,`title`,`type`,`timestamp`,`img_url`,`content`,`flags`) VALUES (?,?,?,?,?,?,?)";
			}

			@Override
			public void a(o6 statement, PostEntity value) {
				// Bind indexes are 1-based and follow the column order in the SQL above. Null
				// fields are bound without a value.
				statement.a(1, value.c());
				if (value.f() == null) {
					statement.a(2);
				} else {
					statement.a(2, value.f());
				}
				if (value.g() == null) {
					statement.a(3);
				} else {
					statement.a(3, value.g());
				}
				statement.a(4, value.e());
				if (value.d() == null) {
					statement.a(5);
				} else {
					statement.a(5, value.d());
				}
				if (value.a() == null) {
					statement.a(6);
				} else {
					statement.a(6, value.a());
				}
				statement.a(7, value.b());
			}
		};
		this.voteOptionInsertionAdapter = new androidx.room.c<VoteOptionEntity>(database) {
			@Override
			public String c() {
				return "INSERT OR REPLACE INTO `VoteOption` (`id`,`post`,`data`) VALUES (?,?,?)";
			}

			@Override
			public void a(o6 statement, VoteOptionEntity value) {
				statement.a(1, value.b());
				statement.a(2, value.c());
				if (value.a() == null) {
					statement.a(3);
				} else {
					statement.a(3, value.a());
				}
			}
		};
	}

	@Override
	public List<VoteOptionEntity> getFeedItems(final int itemId) {
		final String sql = "SELECT * FROM VoteOption WHERE post = ?";
		final androidx.room.m _statement = androidx.room.m.b(sql, 1);
		int _argIndex = 1;
		_statement.a(_argIndex, itemId);
		database.b();
		final Cursor cursor = f6.a(database, _statement, false, null);
		try {
			final int columnIdId = e6.a(cursor, "id");
			final int columnIdPost = e6.a(cursor, "post");
			final int columnIdData = e6.a(cursor, "data");
			// The list is presized to the row count.
			final List<VoteOptionEntity> result = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				final int itemId_ = cursor.getInt(columnIdId);
				final int itemPostId = cursor.getInt(columnIdPost);
				final String itemData = cursor.getString(columnIdData);
				result.add(new VoteOptionEntity(itemId_, itemPostId, itemData));
			}
			return result;
		} finally {
			// The cursor and statement are released even if a column lookup throws.
			cursor.close();
			_statement.b();
		}
	}

	@Override
	public List<PostEntity> getItemsByIds(final List<Integer> ids) {
		final StringBuilder _stringBuilder = h6.a();
		_stringBuilder.append("SELECT ");
		_stringBuilder.append("*");
		_stringBuilder.append(" FROM Post WHERE id IN(");
		final int _inputSize = ids.size();
		// The placeholder count must equal ids.size(), because exactly one argument is bound per
		// id.
		h6.a(_stringBuilder, _inputSize);
		_stringBuilder.append(")");
		final String _sql = _stringBuilder.toString();
		final int _argCount = 0 + _inputSize;
		final androidx.room.m _statement = androidx.room.m.b(_sql, _argCount);
		int _argIndex = 1;
		for (Integer _item : ids) {
			// A null id never equals any row id, so it matches nothing.
			if (_item == null) {
				_statement.a(_argIndex);
			} else {
				_statement.a(_argIndex, _item);
			}
			_argIndex++;
		}
		database.b();
		final Cursor cursor = f6.a(database, _statement, false, null);
		try {
			final int columnIdId = e6.a(cursor, "id");
			final int columnIdTitle = e6.a(cursor, "title");
			final int columnIdType = e6.a(cursor, "type");
			final int columnIdTimestamp = e6.a(cursor, "timestamp");
			final int columnIdImgUrl = e6.a(cursor, "img_url");
			final int columnIdContent = e6.a(cursor, "content");
			final int columnIdFlags = e6.a(cursor, "flags");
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
			_statement.b();
		}
	}

	@Override
	public void insertEntry(final PostEntity entity) {
		database.b();
		database.c();
		try {
			postInsertionAdapter.a(entity);
			database.n();
		} finally {
			database.f();
		}
	}

	@Override
	public void updateItems(final List<VoteOptionEntity> items) {
		database.b();
		database.c();
		try {
			voteOptionInsertionAdapter.a(items);
			database.n();
		} finally {
			database.f();
		}
	}

	@Override
	public void deleteItemsByIds(final List<Integer> ids) {
		database.b();
		final StringBuilder _stringBuilder = h6.a();
		// This deletes every Post whose id is NOT in ids, so the list names the rows to keep. With
		// ids [3, 5], rows 1 and 4 go. In SQL, a NULL in the list makes NOT IN unknown for other
		// ids, so nothing is deleted.
		_stringBuilder.append("DELETE FROM Post WHERE id NOT IN(");
		final int _inputSize = ids.size();
		h6.a(_stringBuilder, _inputSize);
		_stringBuilder.append(")");
		final String _sql = _stringBuilder.toString();
		final o6 _stmt = database.a(_sql);
		int _argIndex = 1;
		for (Integer _item : ids) {
			if (_item == null) {
				_stmt.a(_argIndex);
			} else {
				_stmt.a(_argIndex, _item);
			}
			_argIndex++;
		}
		database.c();
		try {
			_stmt.j();
			database.n();
		} finally {
			database.f();
		}
	}
}

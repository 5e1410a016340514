/*
 * Brings the launcher's stored app entries in line with the activities the system now reports for
 * a list of package and user pairs, working off the main thread as an AsyncTask. doInBackground
 * first deletes stored entries whose component is no longer reported, from the app, stats and page
 * tables. It then inserts or updates one entry per current activity and, when sdkAtLeast25 is
 * false, also syncs each app's shortcuts. The changes for the UI are gathered in an
 * ItemChangeQueue, which onPostExecute commits on the main thread.
 */
package unnamed;

import android.content.ComponentName;
import android.content.pm.LauncherActivityInfo;
import android.os.AsyncTask;
import android.os.UserHandle;

import dralalio.launcher.core.MainViewModel;
import dralalio.launcher.savesystem.AppEntityFactory;
import dralalio.launcher.savesystem.LauncherAppsCallback;
import dralalio.launcher.savesystem.ShortcutEntityFactory;
import dralalio.launcher.savesystem.sql.DataBase;
import dralalio.launcher.savesystem.sql.PageKey;
import dralalio.launcher.util.ComponentKey;
import dralalio.launcher.util.LauncherUtils2;
import dralalio.launcher.util.PackageUserKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PackageLoadTask extends AsyncTask<PackageLoadTask.PackageLoadParams, Void, PackageLoadTask.SyncResult> {

	/**
	 * Holds the view model and the package/user pairs to rescan; doInBackground reads only the
	 * first params element.
	 */
	public static class PackageLoadParams {
		protected final MainViewModel launcher;
		protected final List<PackageUserKey> packageUsers;

		public PackageLoadParams(
				MainViewModel launcher,
				List<PackageUserKey> packageUsers,
				LauncherAppsCallback callback
		) {
			this.launcher = launcher;
			this.packageUsers = packageUsers;
		}
	}

	public static class SyncResult {
		public ItemChangeQueue changes;

		public SyncResult(ItemChangeQueue changes) {
			this.changes = changes;
		}
	}


	@Override
	protected SyncResult doInBackground(PackageLoadParams... params) {
		PackageLoadParams params1 = params[0];
		MainViewModel launcher = params1.launcher;
		DataBase database = launcher.database;

		// Fails the whole task before any row is touched if the launcher state is not loaded.
		if(!launcher.launcherState.isLoaded()) {
			throw new RuntimeException("DB not loaded");
		}

		SaveItemsDao cacheDao = database.getAppDao();
		List<PackageUserKey> packageUserList = params1.packageUsers;
		ArrayList<Integer> ids = new ArrayList<>();
		List<LauncherActivityInfo> allActivityList = new ArrayList<>();

		ItemChangeQueue changes = new ItemChangeQueue(launcher);

		for(PackageUserKey packageUser : packageUserList) {
			UserHandle userHandle = launcher.userManager.getUserHandle(packageUser.getUserId());
			List<LauncherActivityInfo> activityList;
			// A user id that getUserHandle maps to null counts as having no activities, so every
			// stored entry for that package and user is marked stale below.
			if (userHandle == null) {
				activityList = Collections.emptyList();
			} else {
				activityList = launcher.launcherApps.getActivityList(
						packageUser.getPackageName(),
						userHandle);
			}
			Log.log("packageUser: " + packageUser + " activityList: " + activityList);

			// Collected across all pairs for the insert or update pass after the deletions.
			allActivityList.addAll(activityList);

			List<ComponentKey> keys = new ArrayList<>(activityList.size());
			for (LauncherActivityInfo info : activityList) {
				keys.add(new ComponentKey(info));
			}

			List<SavedItemInfo> cacheEntities = cacheDao.getItemsByPackage(
					packageUser.getPackageName(),
					packageUser.getUserId());
			for (SavedItemInfo savedItem : cacheEntities) {
				// A stored item is stale when its ComponentKey equals none of the keys built from
				// the current activities.
				if (!keys.contains(new ComponentKey(launcher, savedItem))) {
					ids.add(savedItem.getId());
				}
			}
		}
		if (!ids.isEmpty()) {
			ArrayList<PageKey> pageKeys = new ArrayList<>(ids.size());
			for (Integer id : ids) {
				// Each stale id becomes a PageKey with second part 0; the same list feeds the
				// stats removal, the packed page removal and the change queue.
				pageKeys.add(new PageKey(id, 0));
			}
			// Each table is cleared in its own try, so a failure in one is reported and the others
			// still run; changes.removeItems runs regardless.
			try {
				cacheDao.deleteByIds(ids);
			} catch (Exception e) {
				ErrorReporter.report(e);
			}

			try {
				database.getStatsDao().removeInfos(pageKeys);
			} catch (Exception e2) {
				ErrorReporter.report(e2);
			}

			try {
				ArrayList<Integer> packed = new ArrayList<>(pageKeys.size());
				for (PageKey key : pageKeys) {
					packed.add(key.toPacked());
				}
				database.getPageDao().removeItems(packed, 1);
			} catch (Exception e3) {
				ErrorReporter.report(e3);
			}

			changes.removeItems(pageKeys);
		}

		AppEntityFactory entityFactory = new AppEntityFactory(launcher);

		for(LauncherActivityInfo activityInfo : allActivityList) {
			SavedItemInfo entity = null;
			try {
				entity = entityFactory.createEntity(activityInfo, 0);
			} catch (Exception e1) {
				ErrorReporter.report(e1);
			}
			// An activity the factory could not turn into an entity, whether it returned null or
			// threw, is skipped entirely, shortcuts included.
			if (entity == null) continue;
			SavedItemInfo entityOld = cacheDao.findItem(entity.getPackageName(), entity.getClassName(), entity.getUser());


			if (entityOld == null) {
				Log.log("insert: %s", entity.getLabel());
				try {
					cacheDao.insert(entity);

					// The new row's id is read back by package, class and user so the queued item
					// carries its database id; a missing id is reported, not queued.
					Integer id = cacheDao.findId(entity.getPackageName(), entity.getClassName(), entity.getUser());
					if (id == null) {
						throw new RuntimeException("id was not updated");
					}

					entity.setId(id);

					AppEntity appEntity = new AppEntity(entity);

					ShortcutAppHsi shortcutAppItem = new ShortcutAppHsi(launcher, appEntity);

					changes.addItem(shortcutAppItem);
				} catch (Exception e2) {
					ErrorReporter.report(e2);
				}
			} else {
				// An existing entry keeps its id, both ranks, and any custom label or
				// icon, so re-reading the activity does not reset them.
				entity.setId(entityOld.getId());
				entity.setRank(entityOld.getRank());
				entity.setUsageRank(entityOld.getUsageRank());

				// 0x20: custom label
				if ((entityOld.getFlags() & 0x20) != 0) {
					entity.setFlags(entity.getFlags() | 0x20);
					entity.setLabel(entityOld.getLabel());
					entity.setNormalizedLabel(entityOld.getNormalizedLabel());
				}
				// 0x40: custom icon
				if ((entityOld.getFlags() & 0x40) != 0) {
					entity.setFlags(entity.getFlags() | 0x40);
					entity.setIcon(entityOld.getIcon());
				}
				Log.log("update: %s", entity.getLabel());
				Log.log("update entityOld flags: %s", entityOld.getFlags());
				Log.log("update entity flags: %s", entity.getFlags());

				try {
					cacheDao.update(entity);

					ShortcutAppHsi shortcutAppItem = launcher.saveStore.getAppItem(entity.getId());
					if (shortcutAppItem != null) {
						// fullUpdate is true only when the new label text differs from the stored
						// one.
						boolean fullUpdate = !entity.getLabel().equals(entityOld.getLabel());
						ItemChangeQueue.ItemChange change = new ItemChangeQueue.AppItemChange(shortcutAppItem, entity);
						changes.addChange(change, fullUpdate);
					}
				} catch (Exception e2) {
					ErrorReporter.report(e2);
				}
			}


			// Shortcut sync below runs only when sdkAtLeast25 is false.
			if (LauncherUtils2.sdkAtLeast25) continue;
			List<AppDetails> nscInterfaces = AppDetailsFetcher.fetch(
					launcher,
					new ComponentName(entity.getPackageName(), entity.getClassName())
			);
			Log.log("nscInterfaceList: %s", nscInterfaces);
			UsageDao shortcutDao = database.getShortcutDao();
			if(nscInterfaces.isEmpty()) continue;

			LabelProvider labelProvider = new LabelProvider(launcher);
			for (AppDetails nscInterface : nscInterfaces) {
				try {
					ShortcutEntity shortcut = ShortcutEntityFactory.createFromShortcut(
							launcher,
							labelProvider,
							nscInterface,
							false
					);
					ShortcutEntity shortcutOld = shortcutDao.find(
							shortcut.getPackageName(),
							shortcut.getShortcutId(),
							nscInterface.getLastUpdated()
					);
					// A shortcut found by package, shortcut id and lastUpdated keeps its stored
					// state through copyState and is updated, and a live item is queued for
					// change. Otherwise updateItem is called.
					if (shortcutOld != null) {
						ShortcutEntityFactory.INSTANCE.copyState(shortcutOld, shortcut);
						shortcutDao.update(shortcut);

						ShortcutItemInfo shortcutHsi = launcher.saveStore.findShortcut(shortcutOld.getId());
						if (shortcutHsi != null) {
							boolean fullUpdate = !shortcut.getLabel().equals(shortcutOld.getLabel());
							ItemChangeQueue.ItemChange change = new ItemChangeQueue.ShortcutItemChange(shortcutHsi, shortcut);
							changes.addChange(change, fullUpdate);
						}
					} else {
						shortcutDao.updateItem(shortcut);
					}
				} catch (Exception e4) {
					ErrorReporter.report(e4);
				}
			}
		}
		return new SyncResult(changes);
	}

	@Override
	protected void onPostExecute(SyncResult results) {
		super.onPostExecute(results);

		// Runs on the main thread after doInBackground returns, applying every queued removal,
		// addition and change at once.
		results.changes.commit();
	}
}

package dralalio.launcher.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dralalio.launcher.backend.model.common.WebSocketSerializersModule;
import dralalio.launcher.imported.ClockDisplay;
import dralalio.launcher.notification.NotificationDotsManager;
import dralalio.launcher.savesystem.RemoteConfigHelper;
import dralalio.launcher.savesystem.sql.DataBase;
import dralalio.launcher.scrollbar.ScrollManager;
import dralalio.launcher.util.CustomFontManager;
import dralalio.launcher.util.GroupSimilarLettersPreference;
import dralalio.launcher.util.LayoutDimensions;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.e0;
import kotlinx.coroutines.t0;

import unnamed.AnalyticsTracker;
import unnamed.BroadcastObserver;
import unnamed.CoroutineDispatcher;
import unnamed.DataCollector;
import unnamed.DispatcherHolder;
import unnamed.EventLogger;
import unnamed.FeedManager;
import unnamed.HomeSearchState;
import unnamed.IconManager;
import unnamed.IconPackManager;
import unnamed.InstallInfo;
import unnamed.InternetManager;
import unnamed.LauncherController;
import unnamed.LauncherScreenManager;
import unnamed.LauncherToolbarState;
import unnamed.PurchaseManager;
import unnamed.ShortcutManager;
import unnamed.SubActionManager;
import unnamed.ColorAndWallpaperManager;
import unnamed.WidgetRouter;

/**
 * Holds the launcher-wide objects. The constructor sets only context, prefs and a few helpers;
 * every other field stays null until init() runs.
 */
public class MainViewModel implements e0 {

    public interface Disposable {
        void onDestroy();
    }

    public List<Disposable> listeners = new ArrayList<>();

    public ShortcutManager cloudSync;

    public BroadcastObserver adsManager;

    public CustomFontManager preferenceHelper;

    public AnalyticsTracker analyticsTracker;

    public InstallInfo installInfo;

    private CoroutineHolder contextProvider = new CoroutineHolder();

    @Override
    public CoroutineDispatcher a() {
        return t0.c().plus(contextProvider.getJob());
    }

    public Context context;

    public SharedPreferences prefs;

    public com.google.firebase.remoteconfig.c remoteConfig;

    public DataCollector dataCollector;
    /**
     * Listeners get onDestroy() from destroy() in the order added. Nothing removes entries or
     * checks for duplicates, so a listener added twice is called twice.
     */
    public void addListener(Disposable listener){
        listeners.add(listener);
    }

    public final DispatcherHolder dispatcherHolder = new DispatcherHolder();

    public LauncherController activityRouter;
    public FeedManager lifecycleHub;
    public IconManager billingHelper;
    public IconPackManager themeController;
    public SubActionManager feedbackManager;
    public GroupSimilarLettersPreference prefsStore;
    public HomeSearchState appStateHolder;
    public NotificationDotsManager notificationController;
    public ActivityRepository appServices;
    public dralalio.launcher.details.DetailsManager detailsController;
    public ScrollManager grayscaleFader;
    public InternetManager intentRouter;
    public LayoutDimensions viewHelper;
    public ColorAndWallpaperManager permissionManager;
    public LauncherScreenManager frameController;
    public dralalio.launcher.savesystem.ItemInfoStore saveStore;
    public LauncherToolbarState wallpaperManager;
    public dralalio.launcher.widget.WidgetManager widgetManager;
    public WidgetRouter widgetRouter;
    public ClockDisplay importManager;
    public PurchaseManager syncController;
    public LauncherSetup appTimers;
    public EventLogger startupTasks;
    public DataBase database;
    /**
     * One shared JSON instance, configured with the WebSocket serializers module.
     */
    public final kotlinx.serialization.json.a json = new kotlinx.serialization.json.a(kotlinx.serialization.json.d.b(), WebSocketSerializersModule.getWebSocketModule());

    /**
     * prefs must be assigned before prefsStore, which is built from it. The objects made here
     * receive this while the fields set by init() are still null.
     */
    public MainViewModel(Context context) {
        this.context = context;
        this.activityRouter = new LauncherController(this);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.prefsStore = new GroupSimilarLettersPreference(this.prefs);
        this.startupTasks = new EventLogger(this);
        this.appTimers = new LauncherSetup(this);
    }

    /**
     * Must be called before destroy(), which closes the database with no null check.
     */
    public void setDatabase(DataBase database) {
        this.database = database;
    }

    private dralalio.launcher.settings.SettingsPreferences settingsManager;

    /**
     * Created on first call and reused until releaseSettings() drops it.
     */
    public dralalio.launcher.settings.SettingsPreferences getSettings() {
        if (settingsManager == null) {
            settingsManager = new dralalio.launcher.settings.SettingsPreferences(this);
        }
        return settingsManager;
    }

    /**
     * Unregisters the preference listener and forgets the instance, so the next getSettings()
     * builds a fresh one. A second call does nothing.
     */
    public void releaseSettings() {
        if (settingsManager != null) {
            settingsManager.unregisterPrefListener();
            settingsManager = null;
        }
    }

    /**
     * Listeners run before the database is closed, so they still see it open. The list is not
     * cleared, so a second call notifies them again and closes the database again.
     */
    public void destroy() {
        for(Disposable disposable: listeners){
            disposable.onDestroy();
        }

        this.database.close();
    }

    /**
     * Order matters here. permissionManager must exist before wallpaperManager, which is given it.
     * The attach, init and register calls come last, after every field is assigned, so each object
     * can reach the others through this.
     */
    public void init() {
        this.installInfo = InstallInfo.create(this.context);
        this.preferenceHelper = new CustomFontManager(this.context, this.prefs);
        this.dataCollector = new DataCollector();
        this.appStateHolder = new HomeSearchState();
        this.remoteConfig = RemoteConfigHelper.Companion.getInstance(this);
        this.intentRouter = new InternetManager(this.context, this);
        this.viewHelper = new LayoutDimensions(this);
        this.importManager = new ClockDisplay(this);
        this.permissionManager = ColorAndWallpaperManager.create(this);
        this.syncController = new PurchaseManager(this);
        this.wallpaperManager = new LauncherToolbarState(this.context, this.permissionManager);
        this.widgetRouter = new WidgetRouter(this);
        this.grayscaleFader = new ScrollManager();
        this.lifecycleHub = new FeedManager();
        this.saveStore = new dralalio.launcher.savesystem.ItemInfoStore();
        adsManager = new BroadcastObserver();
        // A single callback instance is shared by appServices and cloudSync.
        final dralalio.launcher.savesystem.LauncherAppsCallback appUpdatesCallback = new dralalio.launcher.savesystem.LauncherAppsCallback(this);
        this.appServices = new ActivityRepository(this, appUpdatesCallback);
        this.widgetManager = dralalio.launcher.widget.WidgetManager.create(this);
        this.cloudSync = new ShortcutManager(this, appUpdatesCallback);
        this.billingHelper = new IconManager();
        this.themeController = new IconPackManager(this);
        this.feedbackManager = new SubActionManager();
        this.detailsController = new dralalio.launcher.details.DetailsManager();
        this.analyticsTracker = new AnalyticsTracker();
        this.remoteConfig = RemoteConfigHelper.Companion.getInstance(this);
        this.notificationController = new NotificationDotsManager(this);
        this.frameController = new LauncherScreenManager(this);
        this.frameController.createScreens();
        this.grayscaleFader.attach(this);
        this.lifecycleHub.initFeeds(this);
        this.billingHelper.attachViewModel(this);
        this.feedbackManager.setMainViewModel(this);
        this.detailsController.setMainViewModel(this);
        this.analyticsTracker.attach(this);
        this.startupTasks.registerListener();
        this.notificationController.registerMediaListener();
    }

}

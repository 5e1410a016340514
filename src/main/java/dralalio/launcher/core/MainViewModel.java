/*
 * Holds the launcher's shared context, default shared preferences and the manager objects that
 * other classes reach through public fields. The constructor builds only the controller, the
 * preference wrappers, the search history and the event logger. init() then builds every other
 * manager, and many of them receive this model, so each may read fields that were assigned earlier
 * in init. Objects passed to addDisposable are told to tear down by destroy(), which afterwards
 * closes the database given to setDatabase. The model is also a coroutine scope on the main
 * dispatcher, under the job from coroutineHolder.
 */
package dralalio.launcher.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dralalio.launcher.backend.model.common.WebSocketSerializersModuleKt;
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

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;

import unnamed.AnalyticsTracker;
import unnamed.BroadcastObserver;
import kotlin.coroutines.CoroutineContext;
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

public class MainViewModel implements CoroutineScope {

    /**
     * Callback for objects that must release resources when destroy() runs.
     */
    public interface Disposable {
        void onDestroy();
    }

    /**
     * destroy() walks this list in insertion order, and nothing is ever removed from it, so an
     * object added twice is called twice.
     */
    public List<Disposable> listeners = new ArrayList<>();

    public ShortcutManager shortcutManager;

    public BroadcastObserver broadcastObserver;

    public CustomFontManager fontManager;

    public AnalyticsTracker analyticsTracker;

    public InstallInfo userManager;

    private CoroutineHolder coroutineHolder = new CoroutineHolder();

    /**
     * Joins the main dispatcher with the job from coroutineHolder, so coroutines launched in this
     * scope run on the main thread under that job.
     */
    @Override
    public CoroutineContext getCoroutineContext() {
        return Dispatchers.getMain().plus(coroutineHolder.getJob());
    }

    public Context context;

    public SharedPreferences prefs;

    public com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;

    public DataCollector dialogPresenter;
    public void addDisposable(Disposable listener){
        listeners.add(listener);
    }

    public final DispatcherHolder dispatcherHolder = new DispatcherHolder();

    public LauncherController launcherController;
    public FeedManager feedManager;
    public IconManager iconManager;
    public IconPackManager iconPackManager;
    public SubActionManager subActionManager;
    public GroupSimilarLettersPreference prefsStore;
    public HomeSearchState homeState;
    public NotificationDotsManager notificationManager;
    public ActivityRepository launcherApps;
    public dralalio.launcher.details.DetailsManager detailsManager;
    public ScrollManager scrollManager;
    public InternetManager internetManager;
    public LayoutDimensions heightUtil;
    public ColorAndWallpaperManager wallpaper;
    public LauncherScreenManager screenManager;
    public dralalio.launcher.savesystem.ItemInfoStore saveStore;
    public LauncherToolbarState toolbarState;
    public dralalio.launcher.widget.WidgetManager widgetManager;
    public WidgetRouter widgetRouter;
    public ClockDisplay timeManager;
    public PurchaseManager purchaseManager;
    public LauncherSetup launcherState;
    public EventLogger analytics;
    public DataBase database;
    /**
     * One OkHttpClient is created per model and shared by whoever reads this field.
     */
    public okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
    public final unnamed.HomeModel homeModel = new unnamed.HomeModel();
    public final List<String> replyHistory = new ArrayList<>();
    public final unnamed.SearchHistory searchHistory;
    public dralalio.launcher.weather.WeatherServer weatherServer;
    /**
     * Starts false; nothing in this class sets it.
     */
    public final java.util.concurrent.atomic.AtomicBoolean initialSetupRequested = new java.util.concurrent.atomic.AtomicBoolean();
    public unnamed.ThemeTracker themeTracker;
    public final unnamed.AppListModel appList = new unnamed.AppListModel();
    public unnamed.TempActivities tempActivities;
    public unnamed.DemoMode demoMode;
    /**
     * Starts from the Json.Default settings and adds the WebSocket serializers module. The lambda
     * returns Unit.INSTANCE because the Kotlin builder function is called from Java.
     */
    public final kotlinx.serialization.json.Json json = kotlinx.serialization.json.JsonKt.Json(kotlinx.serialization.json.Json.Default, builder -> { builder.setSerializersModule(WebSocketSerializersModuleKt.getWebSocketModule()); return kotlin.Unit.INSTANCE; });

    /**
     * LauncherController receives this before prefs is assigned, so it sees prefs as null if it
     * reads it inside its own constructor. Every field not set here stays null until init() runs.
     */
    public MainViewModel(Context context) {
        this.context = context;
        this.launcherController = new LauncherController(this);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.prefsStore = new GroupSimilarLettersPreference(this.prefs);
        this.searchHistory = new unnamed.SearchHistory(this.prefs);
        this.analytics = new EventLogger(this);
    }

    /**
     * destroy() closes the database set here; before that there is none to close.
     */
    public void setDatabase(DataBase database) {
        this.database = database;
    }

    private dralalio.launcher.settings.SettingsPreferences settingsManager;

    /**
     * Built lazily on first call, then the same instance is returned until releaseSettings() drops
     * it.
     */
    public dralalio.launcher.settings.SettingsPreferences getSettings() {
        if (settingsManager == null) {
            settingsManager = new dralalio.launcher.settings.SettingsPreferences(this);
        }
        return settingsManager;
    }

    /**
     * Unregisters the preference listener and clears the instance, so the next getSettings()
     * builds a fresh one. Does nothing when none exists.
     */
    public void releaseSettings() {
        if (settingsManager != null) {
            settingsManager.unregisterPrefListener();
            settingsManager = null;
        }
    }

    /**
     * Listeners run before the database closes, so they can still use it in onDestroy. The list is
     * not cleared, so a second call runs every listener again.
     */
    public void destroy() {
        for(Disposable disposable: listeners){
            disposable.onDestroy();
        }

        if (this.database != null) {
            this.database.close();
        }
    }

    /**
     * Must run after the constructor and only once, because each call replaces every manager. The
     * order matters: toolbarState takes wallpaper, and createScreens runs before the second-phase
     * wiring below.
     */
    public void init() {
        this.userManager = InstallInfo.create(this.context);
        this.fontManager = new CustomFontManager(this.context, this.prefs);
        this.dialogPresenter = new DataCollector();
        this.homeState = new HomeSearchState();
        this.remoteConfig = RemoteConfigHelper.INSTANCE.buildRemoteConfig(this);
        this.internetManager = new InternetManager(this.context, this);
        this.heightUtil = new LayoutDimensions(this);
        this.timeManager = new ClockDisplay(this);
        this.wallpaper = ColorAndWallpaperManager.create(this);
        this.purchaseManager = new PurchaseManager(this);
        // Gets wallpaper passed in directly, so wallpaper must be created first.
        this.toolbarState = new LauncherToolbarState(this.context, this.wallpaper);
        this.themeTracker = new unnamed.ThemeTracker(this);
        this.tempActivities = new unnamed.TempActivities(this);
        this.demoMode = new unnamed.DemoMode(this.prefs);
        this.widgetRouter = new WidgetRouter(this);
        this.weatherServer = new dralalio.launcher.weather.WeatherServer(this);
        this.scrollManager = new ScrollManager();
        this.feedManager = new FeedManager();
        this.saveStore = new dralalio.launcher.savesystem.ItemInfoStore();
        // The observer is attached to this model right after it is built, before the app and
        // widget managers exist.
        broadcastObserver = new BroadcastObserver();
        broadcastObserver.attach(this);
        // The same callback instance is shared by ActivityRepository and ShortcutManager.
        final dralalio.launcher.savesystem.LauncherAppsCallback appUpdatesCallback = new dralalio.launcher.savesystem.LauncherAppsCallback(this);
        this.launcherApps = new ActivityRepository(this, appUpdatesCallback);
        this.widgetManager = dralalio.launcher.widget.WidgetManager.create(this);
        this.shortcutManager = new ShortcutManager(this, appUpdatesCallback);
        this.iconManager = new IconManager();
        this.iconPackManager = new IconPackManager(this);
        this.subActionManager = new SubActionManager();
        this.detailsManager = new dralalio.launcher.details.DetailsManager();
        this.analyticsTracker = new AnalyticsTracker();
        this.notificationManager = new NotificationDotsManager(this);
        this.screenManager = new LauncherScreenManager(this);
        // Screens are created while scrollManager, feedManager, iconManager and the other
        // no-argument managers are still unattached.
        this.screenManager.createScreens();
        this.widgetRouter.setWeatherWidget(new dralalio.launcher.weather.WeatherProvider(new unnamed.AtAGlanceManager(this), this));
        // The six managers built above with no arguments are wired to this model only here, once
        // every field has been assigned.
        this.scrollManager.attach(this);
        this.feedManager.initFeeds(this);
        this.iconManager.attachViewModel(this);
        this.subActionManager.setMainViewModel(this);
        this.detailsManager.setMainViewModel(this);
        this.analyticsTracker.attach(this);
        this.analytics.registerListener();
        this.notificationManager.registerMediaListener();
        // Created last, after every other manager exists.
        this.launcherState = new LauncherSetup(this);
    }

}

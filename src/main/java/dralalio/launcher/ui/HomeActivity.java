/*
 * Runs the launcher's home screen. It inflates the layout, wires the toolbar, search field and
 * floating action button to the shared MainViewModel, and forwards input, lifecycle callbacks and
 * activity results to that model's components. Layout arrives through three listeners: a one-shot
 * global layout callback sets layoutReady and positions the inset guidelines, later window insets
 * move them again, and scroll view size changes recompute toolbar height and clip bounds through
 * the shared LayoutDimensions. LiveData observers registered in onCreate push state back into the
 * views. The destroyed flag, set in onDestroy when appComponents is nulled, guards callbacks that
 * can still arrive after teardown.
 */
package dralalio.launcher.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import dralalio.launcher.R;
import dralalio.launcher.core.LauncherApplication;
import dralalio.launcher.core.MainViewModel;
import dralalio.launcher.purchase.ui.PurchaseProActivity;
import dralalio.launcher.scrollbar.ScrollbarHandle;
import dralalio.launcher.scrollbar.ScrollbarView;
import dralalio.launcher.scrollbar.AppListAdapter;
import dralalio.launcher.settings.SettingsActivity;
import dralalio.launcher.stream.NiagaraStreamActivity;
import dralalio.launcher.util.ActivityResultDispatcher;
import dralalio.launcher.util.AnimationEndAdapter;
import dralalio.launcher.util.AnimationUtil;
import dralalio.launcher.util.CustomSearchView;
import dralalio.launcher.util.ScreenshotCapture;
import dralalio.launcher.util.DialogUtil;
import dralalio.launcher.util.LayoutDimensions;
import dralalio.launcher.util.LauncherUtils;
import dralalio.launcher.util.KustomVariableSender;
import dralalio.launcher.util.LauncherUtils2;
import dralalio.launcher.weather.WeatherProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ninja.sesame.lib.bridge.v1.SesameFrontend;

import unnamed.LauncherController;
import unnamed.PurchaseManager;
import unnamed.NotificationActionPanel;
import unnamed.DebugAction;
import unnamed.LauncherItem;
import unnamed.IconSearchPage;
import unnamed.Screen;
import unnamed.SearchScreen;
import unnamed.SelectCustomIconScreen;
import unnamed.ScrollController;
import unnamed.GestureHelper;
import unnamed.LauncherToolbarState;

/**
 * The main activity of the launcher. a lot of this is just passthrough logic to the UI controller system.
 */
public class HomeActivity extends BaseActivity implements
        View.OnLayoutChangeListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        View.OnApplyWindowInsetsListener,
        PurchaseManager.EntitlementListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Receives back presses, home intents and start, stop, create and destroy calls from this
     * activity. It is taken from appComponents in onCreate, so it is null before that.
     */
    private LauncherController launcherController;

    /**
     * Root of activity_home. Every other view is looked up under it in bindViews, and it receives
     * the insets and global layout listeners.
     */
    private ViewGroup rootView;
    private ScrollbarView scrollView;
    private ScrollbarHandle scrollbarHandle;
    private NotificationActionPanel notificationActionPanel;
    private RecyclerView recyclerView;
    /**
     * Built in onCreate around recyclerView, scrollView and scrollbarHandle. It supplies
     * appListAdapter and takes scroll-lock and temp-activity state from the observers.
     */
    private ScrollController scrollController;

    private View toolbarBox;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    /**
     * Its focus, text, submit and close callbacks drive switching into and out of the search
     * screens; see setupToolbar.
     */
    private CustomSearchView searchView;

    @Deprecated
    private Drawable overflowIcon;
    /**
     * Mutated copy of the back arrow. The colour scheme observer tints it in place, so the tint
     * does not touch the shared resource drawable.
     */
    private Drawable backIcon;

    /**
     * Package-private. Taps, long presses and upward flings on it are routed to screenManager from
     * bindViews.
     */
    FloatingActionButton fab;

    /**
     * Its guideBegin tracks the top window inset. The bottom guideline's guideEnd tracks the
     * bottom inset, and both are written only in updateGuidelines.
     */
    private Guideline topGuideline;
    private Guideline bottomGuideline;

    /**
     * Layout measurements shared with the rest of the launcher.
     */
    public LayoutDimensions insetsHelper;
    /**
     * Last value from onWindowFocusChanged. onNewIntent reads it to decide whether a home intent
     * should reset the launcher position.
     */
    private boolean hasWindowFocus;
    /**
     * Set in onDestroy. Listener and observer callbacks check it because they can still fire after
     * appComponents has been nulled.
     */
    boolean destroyed;
    /**
     * False until the first onGlobalLayout. While false, inset changes and scroll view layout
     * changes are ignored, because onGlobalLayout runs updateGuidelines itself once views have
     * sizes.
     */
    private boolean layoutReady = false;

    /**
     * Application-wide component holder fetched in onCreate and set to null in onDestroy.
     */
    private MainViewModel appComponents;
    private AppListAdapter appListAdapter;

    /**
     * Cached window token from getWindowBinder. Once it is non-null it is never looked up again.
     */
    private IBinder windowToken;
    /**
     * Menu screen stored by setPendingMenu for later retrieval. This class only keeps it and does
     * not act on it.
     */
    private Screen pendingMenu;

    /**
     * the view's height has changed, possibly because of major layout changes.
     * make sure components are positioned correctly.
     */
    private void onScrollViewSized() {
        // Feeds the new height to the shared metrics first, so the toolbar and clip calculations
        // below read updated values.
        insetsHelper.onActivityHeightChanged(scrollView.getHeight());
        updateToolbarLayout();
        updateScrollClipBounds();
    }

    /**
     * double check that the toolbar is positioned/sized correctly.
     */
    private void updateToolbarLayout() {
        // Box height = top inset + action bar height + vertical margin. With an inset of 24, a bar
        // of 56 and a margin of 8, the box is 88 and the toolbar inside it is 56 - 8 = 48.
        ViewGroup.LayoutParams boxLp = toolbarBox.getLayoutParams();
        boxLp.height = insetsHelper.getInsetTop()
                + insetsHelper.getActionBarHeight()
                + insetsHelper.getToolbarMarginVertical();
        toolbarBox.setLayoutParams(boxLp);

        // Cast is valid only while the toolbar's parent in activity_home is a ConstraintLayout.
        ConstraintLayout.LayoutParams toolbarLp = (ConstraintLayout.LayoutParams) toolbar.getLayoutParams();
        toolbarLp.height = insetsHelper.getActionBarHeight() - insetsHelper.getToolbarMarginVertical();
        toolbar.setLayoutParams(toolbarLp);
    }

    /**
     * the view's width has changed, pass it on to the measurements.
     */
    private void onScrollWidthChanged() {
        insetsHelper.onActivityWidthChanged(scrollView.getWidth());
    }

    /**
     * Also reached through the "pro" search command and launcher event 34.
     */
    private void openProPurchase() {
        PurchaseProActivity.Companion.start(appComponents, this);
    }

    /**
     * The touch listener below never calls performClick itself; it returns false so the FAB's own
     * click handling still runs.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {
        rootView = findViewById(R.id.root_view);

        scrollView = rootView.findViewById(R.id.scroll_view);
        scrollbarHandle = rootView.findViewById(R.id.scrollbar_handle);
        recyclerView = scrollView.findViewById(R.id.recycler_view);

        fab = rootView.findViewById(R.id.large_fab);

        topGuideline = rootView.findViewById(R.id.guideline_top);
        bottomGuideline = rootView.findViewById(R.id.guideline_bottom);

        // views
        toolbarBox = rootView.findViewById(R.id.toolbar_box);
        toolbar = toolbarBox.findViewById(R.id.toolbar);
        searchView = toolbar.findViewById(R.id.toolbar_search_view);


        // The detector watches the FAB's raw touch stream next to its normal click listener. Long
        // press and fling are handled here, while single taps fall through to the click listener.
        GestureHelper gestureHelper = new GestureHelper(this, new GestureDetector.OnGestureListener() {
            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // screenManager decides what a long press does for the current screen.
                appComponents.screenManager.onFabLongPress();
                fab.setPressed(false); // the release after a long press is no click
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Accepts only a fling that moves upward faster than sideways, and only if
                // screenManager consumes it. For example, velocityY -1200 with velocityX 300
                // qualifies; velocityY -200 with velocityX 500 does not.
                return velocityY < 0 && (-velocityY) > Math.abs(velocityX) && !destroyed
                        && appComponents.screenManager.onFabFlingUp();
            }
        });

        // set click/touch listeners
        gestureHelper.setLongPressEnabled(true);
        // Ordinary taps are forwarded to screenManager unless the activity is already destroyed.
        fab.setOnClickListener(v -> {
            if (!destroyed) {
                appComponents.screenManager.onFabClick();
            }
        });
        // Returning false leaves the event unconsumed, so the FAB still gets pressed state and
        // click callbacks while the detector sees the same events.
        fab.setOnTouchListener((v, event) -> {
            gestureHelper.onTouchEvent(event);
            return false;
        });

        // Sets up the top scrim view through BaseActivity before the toolbar is configured.
        initScrim(rootView.findViewById(R.id.scrim_view_top));

        setupToolbar();
    }

    // initializes the toolbar and modifies it based various UI updates
    private void setupToolbar() {
        // setSupportActionBar must run before getSupportActionBar; a null action bar here means
        // the toolbar was not installed, and the activity fails fast instead of continuing
        // half-initialised.
        setSupportActionBar(toolbar); // setup the toolbar
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar(); // get the actionbar object
        if (actionBar == null) {
            throw new RuntimeException();
        }

        // set icons
        backIcon = LauncherUtils2.mutateDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_white_24dp));
        // Mutated like the back icon so the colour scheme observer can tint it independently.
        overflowIcon = LauncherUtils2.mutateDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_more_vert_white_24dp));
        actionBar.setHomeAsUpIndicator(backIcon);
        actionBar.setDisplayShowTitleEnabled(false); // only toolbar_text shows the title
        toolbar.setOverflowIcon(overflowIcon);

        // the navigation icon acts like the back button
        toolbar.setNavigationOnClickListener(v -> {
            if (!destroyed) {
                launcherController.onBackPressed();
            }
        });

        toolbarTitle = findViewById(R.id.toolbar_text);

        // Focus gained: on screen id 11 (a SelectCustomIconScreen) it opens the icon editor, and
        // on screen 1 it switches to screen 5. Focus lost: on screen 5 or 12 it navigates back,
        // but only when the query is empty, so typed text keeps the search open.
        searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if (!destroyed) {
                if (hasFocus) {
                    // open editor menu if we selected a custom icon
                    if (appComponents.screenManager.getCurrentScreenId() == 11) {
                        ((SelectCustomIconScreen) appComponents.screenManager.getCurrentLauncherScreen()).openIconEditor();
                    } else
                        // open the search screen if we're searching from the home screen
                        if (appComponents.screenManager.getCurrentScreenId() == 1) {
                            appComponents.screenManager.switchToScreen(5);
                        }
                } else {
                    // in search mode and close the search?
                    if (appComponents.screenManager.getCurrentScreenId() == 5) {

                        // only close the search menu if we've currently typed nothing
                        if (((SearchScreen) appComponents.screenManager.getCurrentLauncherScreen()).isQueryEmpty()) {
                            launcherController.navigateBack(false);
                        }
                    } else if (appComponents.screenManager.getCurrentScreenId() == 12) {
                        if (((IconSearchPage) appComponents.screenManager.getCurrentLauncherScreen()).isQueryEmpty()) {
                            launcherController.navigateBack(false);
                        }
                    }
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Text is forwarded only while homeState reports search as active, so programmatic
                // changes made while search is hidden do not reach the screens.
                if (!destroyed && appComponents.homeState.isSearchActive()) {
                    int type = appComponents.screenManager.getCurrentScreenId();
                    // Normalises null to an empty string so the screens never receive null.
                    if (query == null) query = "";

                    // Screen 5 holds a SearchScreen and takes the full query; screen 12 holds an
                    // IconSearchPage and runs its own search. Other screens ignore the text.
                    if (type == 5) {
                        ((SearchScreen) appComponents.screenManager.getCurrentLauncherScreen()).setQuery(query);
                    } else if (type == 12) {
                        ((IconSearchPage) appComponents.screenManager.getCurrentLauncherScreen()).search(query);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submits are consumed only on screen 5; elsewhere returning false lets SearchView
                // handle the submit itself.
                if (appComponents.screenManager.getCurrentScreenId() == 5) {
                    // queries starting with '/' may be debug commands
                    if (TextUtils.isEmpty(query) || query.charAt(0) != '/' || !handleDebugCommand(query.substring(1))) {
                        // Runs when the query is empty, does not start with '/', or names no known
                        // command. "/demo" becomes handleDebugCommand("demo"), while "maps" or
                        // "/xyz" opens the first result.
                        appComponents.screenManager.triggerFirstItemAction();
                    }
                    return true;
                }
                return false;
            }
        });
        // Closing the search view on screen 5 also leaves that screen. Returning false lets
        // SearchView go on with its own close handling.
        searchView.setOnCloseListener(() -> {
            if (!destroyed && appComponents.screenManager.getCurrentScreenId() == 5) {
                launcherController.navigateBack(false);
            }
            return false;
        });

        // Keeps the SearchView's iconified state and the title text in step with homeState's
        // search-visible flag.
        appComponents.homeState.getSearchVisibleLiveData().observe(this, isExpanded -> {
            if (!destroyed && isExpanded != null) {
                // make sure the search view is set correctly
                searchView.setIconified(!isExpanded);

                // Repeats the call when the first one left the view still in the opposite state.
                if (searchView.isIconified() == isExpanded) {
                    searchView.setIconified(!isExpanded);
                }

                // The title and the expanded search field are mutually exclusive in the toolbar.
                toolbarTitle.setVisibility(searchView.isIconified() ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void updateScrollClipBounds() {
        // When toolbarState asks for clipping, the top toolbar-margin strip of the scroll view is
        // cut off. With a margin of 8 on a 1080 by 2000 view the clip is Rect(0, 8, 1080, 2000);
        // null removes clipping.
        scrollView.setClipBounds(appComponents.toolbarState.clipsScrollView() ? new Rect(0, insetsHelper.getToolbarMarginVertical(), scrollView.getWidth(), scrollView.getHeight()) : null);
    }

    /**
     * Moves the top and bottom guidelines to the current insets and then re-sizes dependent views.
     */
    private void updateGuidelines() {
        ConstraintLayout.LayoutParams topLp = (ConstraintLayout.LayoutParams) topGuideline.getLayoutParams();
        ConstraintLayout.LayoutParams bottomLp = (ConstraintLayout.LayoutParams) bottomGuideline.getLayoutParams();

        int top = insetsHelper.getInsetTop();
        int bottom = insetsHelper.getInsetBottom();

        // Tracks whether either guideline moved, to choose between a full relayout and a direct
        // re-size.
        boolean needsUpdate = false;
        if (topLp.guideBegin != top) {
            topLp.guideBegin = insetsHelper.getInsetTop();
            topGuideline.setLayoutParams(topLp);
            needsUpdate = true;
        }
        if (bottomLp.guideEnd != bottom) {
            bottomLp.guideEnd = insetsHelper.getInsetBottom();
            bottomGuideline.setLayoutParams(bottomLp);
            needsUpdate = true;
        }

        // A moved guideline changes the scroll view's bounds, and the resulting layout pass
        // reaches onLayoutChange, which calls onScrollViewSized. With nothing moved no such pass
        // follows, so the re-size runs directly.
        if (needsUpdate) {
            rootView.requestLayout();
            rootView.invalidate();
        } else {
            onScrollViewSized();
        }
    }

    private void updateStatusBar() {
        // Immersive mode needs both the hide-status-bar preference and the pro entitlement; either
        // one alone leaves the status bar shown.
        final boolean hideStatusBar = appComponents.prefs.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false);
        setImmersiveMode(hideStatusBar && appComponents.purchaseManager.getEntitlements().isPro());
    }

    /**
     * Suppression covers the synchronous commit in the bundlecharacters case.
     */
    @SuppressLint("ApplySharedPref")
    private boolean handleDebugCommand(String commandName) {
        // Matching ignores case and all whitespace, so "Swap A Glance" matches "swapaglance".
        // Known commands return true after a toast, unknown ones return false so the caller falls
        // back to the first search result.
        switch (commandName.toLowerCase().replaceAll("\\s", "")) {
            case "onboarding":
                // Switches screenManager to screen -1, recreates the launcher state loader with
                // defaults and reattaches this activity to it.
                appComponents.screenManager.switchToScreen(-1);
                appComponents.launcherState.createLoaderWithDefaults();
                appComponents.launcherState.attachHomeActivity(this);
                break;

            case "clearlocation":
                WeatherProvider weatherProvider = appComponents.widgetRouter.getWeatherWidget();
                if (weatherProvider != null) {
                    weatherProvider.clearLocation();
                }
                break;

            // Both spellings reset the widgets and return to the home screen.
            case "widgetfilled":
            case "widgetdefault":
                appComponents.widgetManager.resetWidgets();
                appComponents.screenManager.switchToHomeScreen();
                break;

            case "demo":
                appComponents.demoMode.enable();
                appComponents.screenManager.switchToHomeScreen();
                break;

            case "infotest":
                appComponents.screenManager.switchToScreen(13);
                break;

            case "ibims1toolbar":
                appComponents.screenManager.switchToScreen(1);
                appComponents.screenManager.getAllAppsScreen().toggleToolbar();
                break;

            case "swapaglance":
                appComponents.screenManager.switchToHomeScreen();
                appComponents.screenManager.getHomeScreen().toggleClockSwap();
                break;

            case "bundlecharacters":
                // The toast reports the state after toggling: bundling currently on reads
                // "disabled".
                final boolean useBundling = appComponents.prefs.getBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", true);
                Toast.makeText(this, "Character bundling " + (useBundling ? "disabled" : "enabled"), Toast.LENGTH_SHORT).show();

                // After a 2000 ms delay the flipped value is written with commit, which stores it
                // synchronously, and the app is then restarted so the new grouping takes effect.
                new Handler().postDelayed(() -> {
                    appComponents.prefs.edit()
                            .putBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", !useBundling)
                            .commit();
                    LauncherUtils.INSTANCE.restartApp(this);
                }, 2000L);
                break;

            case "screenshot":
                // Toggles a tap overlay: if the screenshot_listener view exists it is removed,
                // otherwise it is inflated and added, and each tap on it starts a
                // ScreenshotCapture.
                View listener = rootView.findViewById(R.id.screenshot_listener);

                if (listener != null) {
                    rootView.removeView(listener);
                } else {
                    listener = getLayoutInflater().inflate(R.layout.screenshot_listener, rootView, false);
                    rootView.addView(listener);

                    listener.setOnClickListener(v -> new ScreenshotCapture(appComponents, this, rootView));
                }

                appComponents.screenManager.switchToHomeScreen();
                break;

            case "pro":
                openProPurchase();
                break;

            case "2019":
                // Returns false for users without the pro entitlement, so the query falls through
                // to the first search result like an unknown command.
                if (!appComponents.purchaseManager.getEntitlements().isPro()) {
                    return false;
                }
                appComponents.screenManager.switchToHomeScreen();
                appComponents.dialogPresenter.dispatch(new DebugAction(appComponents));
                break;

            case "dumpusage":
            case "usagedump":
                DialogUtil.showUsageDump(appComponents, this);
                break;

            case "legacyweather":
                // Only sets the flag; there is no command that clears it again.
                appComponents.prefs.edit().putBoolean("dralalio.launcher.key.WEATHER_ALLOW_LEGACY", true).apply();
                break;

            case "receipt":
            case "ordernumber":
            case "orders":
            case "order":
                DialogUtil.showOrderIdDialog(appComponents, this);
                break;

            case "notifications":
            case "notification":
                DialogUtil.showNotificationLogDialog(appComponents, this);
                break;

            default:
                return false;
        }
        Toast.makeText(this, "💡", Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Does nothing when allow is false. Otherwise it unlocks orientation either now or after 500
     * ms on a new Handler.
     */
    private void applyOrientation(boolean immediately, boolean allow) {
        if (allow) {
            if (immediately)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            else
                new Handler().postDelayed(() -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED), 500);
        }
    }

    /**
     * Locking uses SCREEN_ORIENTATION_NOSENSOR, which ignores the sensor; allowing rotation
     * unlocks immediately.
     */
    private void setOrientationLocked(boolean allowRotation) {
        if (allowRotation) {
            applyOrientation(true, true);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }


    /**
     * Last requested toolbar visibility. It starts false, so an early request to hide returns at
     * once and never animates.
     */
    private boolean toolbarShown;

    /**
     * Repeated requests for the current state are ignored, so LiveData re-emissions do not restart
     * the slide animation.
     */
    private void setToolbarVisible(boolean visible) {
        if (toolbarShown == visible) {
            return;
        }
        toolbarShown = visible;

        if (visible) {
            // Slides the box down from one box height above its place over 100 ms. When it
            // finishes on screen 5, search is marked visible so the field expands only once the
            // toolbar is in view.
            TranslateAnimation anim = new TranslateAnimation(0, 0, -toolbarBox.getHeight(), 0f);
            anim.setDuration(100);
            anim.setInterpolator(AnimationUtil.INSTANCE.getShowInterpolator());
            anim.setAnimationListener(new AnimationEndAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!destroyed && appComponents.screenManager.getCurrentScreenId() == 5) {
                        appComponents.homeState.setSearchVisible(true);
                    }
                }
            });
            toolbarBox.startAnimation(anim);
            toolbarBox.setVisibility(View.VISIBLE);
        } else {
            // Any open overflow menu is dismissed before the toolbar slides away.
            closeOptionsMenu();

            //Don't animate if we're still invisible
            if (toolbarBox.getVisibility() == View.VISIBLE) {
                // Slides up by its own height over 200 ms, then becomes INVISIBLE. An INVISIBLE
                // view keeps its laid-out height, which the next show animation uses as its start
                // offset.
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0f, -toolbarBox.getHeight());
                anim.setDuration(200);
                toolbarBox.startAnimation(anim);
                anim.setInterpolator(AnimationUtil.INSTANCE.getHideInterpolator());
                anim.setAnimationListener(new AnimationEndAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!destroyed) {
                            toolbarBox.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }
    }

    // runs all LiveDatas observations.
    private void observeViewModels() {
        // Items are pushed only once the adapter exists and the list is non-null.
        appComponents.appList.items.observe(this, items -> {
            if (appListAdapter != null && items != null) {
                appListAdapter.setItems(items);
            }
        });
        appComponents.appList.state.observe(this, state -> {
            if (state != null) {
                appListAdapter.applyState(state);
            }
        });
        // Expands or collapses the notification action panel to match subActionManager.
        appComponents.subActionManager.getSubActionVisible().observe(this, isExpanded -> {
            if (isExpanded != null) {
                notificationActionPanel.setExpanded(isExpanded);
            }
        });

        appComponents.subActionManager.getHasClearable().observe(this, hasClearable -> {
            notificationActionPanel.setClearAllVisible(hasClearable);
        });

        // Lets the scroll controller know whether a temporary activity is open.
        appComponents.tempActivities.getTempActivityOpened().observe(this, tempActivityOpened -> {
            if (tempActivityOpened != null) {
                scrollController.setTempActivityOpened(tempActivityOpened);
            }
        });

        appComponents.homeState.getSettingsBadge().observe(this, badgeVisible -> {
            if (badgeVisible != null) {
                appListAdapter.setSettingsBadgeVisible(badgeVisible);
            }
        });

        //Toolbar stuff
        {
            LauncherToolbarState state = appComponents.toolbarState;

            // A null toolbar text hides the whole toolbar; any non-null text is shown and the
            // toolbar slides in.
            state.getToolbarText().observe(this, charSequence -> {
                boolean visible = true;

                if (charSequence == null) {
                    visible = false;
                } else {
                    toolbarTitle.setText(charSequence);
                }

                //Set the toolbar animation

                setToolbarVisible(visible);
            });

            // A null value counts as false through booleanOrFalse, hiding the search view.
            state.getPrimaryVisible().observe(this, visible -> {
                searchView.setVisibility(LauncherUtils2.booleanOrFalse(visible) ? View.VISIBLE : View.GONE);
            });

            // Secondary visibility turns the up arrow and home button on or off together; the
            // navigation listener from setupToolbar turns a tap on it into a back press.
            state.getSecondaryVisible().observe(this, secVisible -> {
                if (secVisible == null) return;

                androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(secVisible);
                    actionBar.setHomeButtonEnabled(secVisible);
                }
            });

            // The new drawable is installed first. Then: old and new icons present hides the FAB
            // with an AssistantFabListener; only the old icon hides it plainly; only the new icon
            // shows it; neither keeps it hidden.
            state.getFabIcon().observe(this, tint -> {
                Drawable newIcon = tint != null ? tint.getDrawable() : null;
                Drawable oldIcon = fab.getDrawable();

                boolean hadIcon = oldIcon != null;
                boolean hasIcon = newIcon != null;

                fab.setImageDrawable(newIcon);

                if (hadIcon) {
                    if (hasIcon) {
                        fab.hide(new AssistantFabListener(HomeActivity.this, state));
                    } else {
                        fab.hide();
                    }
                } else if (hasIcon) {
                    fab.show();
                } else {
                    fab.hide();
                }
            });

        }

        // Recolours the toolbar, title, both icons, search field, adapter and FAB from a non-null
        // wallpaper colour set; null emissions are skipped.
        appComponents.wallpaper.getColorSchemeLiveData().observe(this, colorSet -> {
            if (colorSet != null) {
                LauncherUtils.setViewBackgroundTint(colorSet.getPrimaryColor(), toolbar);
                toolbarTitle.setTextColor(colorSet.getPrimaryBodyTextColor());

                // Tinting works in place on the mutated icons installed in setupToolbar.
                androidx.core.graphics.drawable.DrawableCompat.setTint(backIcon, colorSet.getPrimaryBodyTextColor());
                androidx.core.graphics.drawable.DrawableCompat.setTint(overflowIcon, colorSet.getPrimaryBodyTextColor());

                searchView.setIconColors(colorSet.getPrimaryTitleTextColor(), colorSet.getPrimaryBodyTextColor());

                appListAdapter.setColors(colorSet.getPrimaryColor(), colorSet.getPrimaryBodyTextColor());
                appComponents.toolbarState.applyFabColor(fab, colorSet.getPrimaryTitleTextColor(), colorSet.getPrimaryColor());
            }
        });

        // Passes scroll-lock state to the scroll controller; null is ignored.
        appComponents.homeState.getScrollLocked().observe(this, locked -> {
            if (locked != null) {
                scrollController.setScrollLocked(locked);
            }
        });

        // Registered last, after every view observer above is in place.
        appComponents.homeState.observe(this);
        appComponents.dialogPresenter.attach(this);
    }


    // handles events that need the activity
    public void onLauncherEvent(int type, Object data) {

        // Each integer type runs one activity-bound action; any type not listed is ignored. data
        // is only read for types 1, 40, 41 and 42, and each checks its type first, so a wrong
        // payload does nothing.
        switch (type) {
            case 0:
                recyclerView.scrollToPosition(0);
                break;

            case 1:
                if (data instanceof RecyclerView.ViewHolder) {
                    scrollController.scrollTo((RecyclerView.ViewHolder) data);
                }
                break;
            case 2:
                openSettings();
                break;

            case 3:
                appComponents.tempActivities.openSelector(this);
                break;

            case 6:
                appListAdapter.notifyItemsInserted();
                break;

            case 7:
                appListAdapter.invalidateItems(false);
                break;
            case 8:
                appListAdapter.notifyStoredItemsChanged();
                break;

            case 9:
                DialogUtil.showNoFavoritesDialog(appComponents, this);
                break;

            case 10:
                DialogUtil.showTooManyFavoritesDialog(appComponents, this);
                break;

            case 13:
                Intent intent;
                // Types 13 and 14 open the same WebViewActivity and differ only in the view type
                // extra, 1 or 2.
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE", 1);
                startActivity(intent);
                break;

            case 14:

                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE", 2);
                startActivity(intent);
                break;

            case 15:
                DialogUtil.showMissingNotificationAccessDialog(appComponents.notificationManager, appComponents, this);
                break;

            case 16:
                appComponents.appList.showDeleteDialog(this, appListAdapter);
                break;

            case 17:
                appComponents.wallpaper.openWallpaperPicker(this);
                break;

            case 18:
                ActivityResultDispatcher.INSTANCE.requestLocationPermission(this);
                break;

            case 26:
                DialogUtil.showNotificationDotsDialog(appComponents.notificationManager, appComponents, this);
                break;

            case 27:
                this.recreate();
                break;

            case 28:
                appComponents.widgetManager.processPendingRequest(this);
                break;

            case 29:
                // Types 29 and 30 turn off and on the recycler's parent touch interception, for
                // gestures handled inside a child.
                recyclerView.requestDisallowInterceptTouchEvent(true);
                break;

            case 30:
                recyclerView.requestDisallowInterceptTouchEvent(false);
                break;
            case 31:
                // Types 31 and 32 call updateSystemUi with a first argument of false and true
                // respectively.
                updateSystemUi(false, false);
                break;
            case 32:
                updateSystemUi(true, false);
                break;

            case 33:
                startActivity(new Intent(this, NiagaraStreamActivity.class));
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                break;
            case 34:
                openProPurchase();
                break;

            case 35:
                // The integration dialog is configured with the layout and button ids before it is
                // shown.
                SesameFrontend.setIntegrationDialog(appComponents.context, R.layout.dialog_sesame_confirmation, R.id.button_negative, R.id.button_positive);

                SesameFrontend.showIntegrationDialog(this);
                break;

            case 36:
                DialogUtil.showNotificationsBrokenDialog(appComponents.notificationManager, appComponents, HomeActivity.this);
                break;


            case 37:
                new ScreenshotCapture(appComponents, HomeActivity.this, rootView);
                break;

            case 38:
                DialogUtil.showLongPressTutorial(appComponents, HomeActivity.this);
                break;

            case 39:
                DialogUtil.showChangelogDialog(appComponents, HomeActivity.this);
                break;

            case 40:
                // Forwards a tap point to the wallpaper; it is skipped when the window token is
                // not yet available.
                if (data instanceof Point) {
                    IBinder binder = getWindowBinder();
                    if (binder != null) {
                        appComponents.wallpaper.sendTapCommand(binder, (Point) data);
                    }
                }
                break;

            case 41:
                if (notificationActionPanel != null && data instanceof CharSequence) {
                    notificationActionPanel.setReplyText((CharSequence) data);
                }
                break;
            case 42:
                if (data instanceof LauncherItem) {
                    appComponents.shortcutManager.startShortcutConfig(this, ((LauncherItem) data));
                }
                break;
            case 43:
                final WeatherProvider provider = appComponents.widgetRouter.getWeatherWidget();
                if (provider != null) {
                    provider.openLocationChooser(this, true);
                }
                break;
        }
    }

    /**
     * Entitlement changes can turn immersive mode on or off, since updateStatusBar needs pro.
     */
    @Override
    public void onEntitlementsChanged(PurchaseManager.Entitlements entitlements) {
        updateStatusBar();
    }

    public void setPendingMenu(Screen openPendingMenu) {
        pendingMenu = openPendingMenu;
    }

    public Screen getPendingMenu() {
        return pendingMenu;
    }

    // forwards results to the components that started the requests
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each handler in the chain returns true when it owned the request, which stops the chain:
        // widgets first, then shortcuts, then the general dispatcher.
        super.onActivityResult(requestCode, resultCode, data);

        if (!destroyed) {
            if (appComponents.widgetManager.onActivityResult(this, requestCode, resultCode, data)) {
                return;
            }

            if (appComponents.shortcutManager.onActivityResult(this, requestCode, resultCode, data)) {
                return;
            }

            ActivityResultDispatcher.INSTANCE.onActivityResult(appComponents, this, requestCode, resultCode, data);
        }
    }

    // insets callback
    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // updateWindowInsets reports whether the stored insets changed. Guidelines move only then,
        // and only after the first layout; earlier changes are applied by onGlobalLayout.
        if (!destroyed) {
            boolean hasChanges = insetsHelper.updateWindowInsets(insets);
            if (hasChanges && layoutReady) {
                updateGuidelines();
            }
        }
        // Insets are returned unconsumed, so the view keeps its default inset handling as well.
        return insets;
    }

    // back is handled by the launcher controller
    @Override
    public void onBackPressed() {
        // Replaces the default finish-on-back with the controller's navigation.
        launcherController.onBackPressed();
    }

    // the main logic for initializing the activity.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so appComponents is available from the first line of
        // activity creation until onDestroy clears it.
        appComponents = LauncherApplication.Companion.get(this);
        super.onCreate(savedInstanceState);

        // Reads a boolean resource, so whether rotation is allowed can vary with the device
        // configuration.
        setOrientationLocked(getResources().getBoolean(R.bool.allow_rotation));

        LauncherUtils2.updateLayoutDirection(getResources());

        appComponents.tempActivities.setActive(true);

        insetsHelper = appComponents.heightUtil;
        launcherController = appComponents.launcherController;


        // The theme comes from the wallpaper component and must be set before setContentView so
        // the inflated views use it.
        setTheme(appComponents.wallpaper.getLauncherTheme());
        // set up the layout
        setContentView(R.layout.activity_home);
        // bindViews and setupToolbar use appComponents and register observers, so they run after
        // it is assigned.
        bindViews();

        // initialize some logic
        scrollController = new ScrollController(appComponents, this.recyclerView, this.scrollView, this.scrollbarHandle);
        // The adapter belongs to the scroll controller; it may be null, so registration with the
        // metrics is guarded.
        appListAdapter = scrollController.getAdapter();
        notificationActionPanel = new NotificationActionPanel(appComponents, this.rootView);

        // register the adapter with the layout metrics
        if (appListAdapter != null) {
            insetsHelper.addListener(appListAdapter, false);
        }

        // we use this to measure components
        scrollView.addOnLayoutChangeListener(this);

        // we use this to respond to insets
        rootView.setOnApplyWindowInsetsListener(this);

        // we use this to perform actions after layouts are drawn
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // observe MainViewModel
        observeViewModels();

        // register settings listener
        appComponents.prefs.registerOnSharedPreferenceChangeListener(this);

        // The second argument matches the false passed to insetsHelper.addListener above; its
        // meaning is defined in the unshown listener API.
        appComponents.purchaseManager.addListener(this, false);

        // Applies immersive mode right away instead of waiting for a preference or entitlement
        // change.
        updateStatusBar();

        // Called last, once views, observers and listeners are all in place.
        launcherController.onCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Set before teardown so pending listener, animation and observer callbacks skip their
        // work.
        destroyed = true;

        if (scrollController != null) {
            scrollController.release();
        }
        if (notificationActionPanel != null) {
            notificationActionPanel.release();
        }

        // Unregisters from shared, longer-lived components so they stop calling back into this
        // activity, then drops the reference.
        if (appComponents != null) {
            appComponents.prefs.unregisterOnSharedPreferenceChangeListener(this);
            appComponents.purchaseManager.removeListener(this);

            // disconnect our adapter from the metrics
            if (appListAdapter != null) {
                insetsHelper.removeListener(appListAdapter);
            }

            // clear references to the main stuff
            appComponents = null;
        }
        // launcherController is kept even after appComponents is cleared, so the controller is
        // still told about the destroy.
        if (launcherController != null) {
            launcherController.onDestroy();
        }
    }

    // perform some things after we've drawn the layout
    @Override
    public void onGlobalLayout() {
        // Removed on first call so this setup runs once per activity instance.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        layoutReady = true;

        if (!destroyed) {
            updateGuidelines();

            // Attaches this activity to launcherState only after the first layout, when views have
            // real sizes.
            appComponents.launcherState.attachHomeActivity(this);

            // The token can be null before the decor view is attached; wallpaper offsets are then
            // reset only in a later onStart.
            IBinder binder = getWindowBinder();
            if (binder != null) {
                appComponents.wallpaper.resetWallpaperOffsets(binder);
            }
        }
    }

    // handles changes to overlay/background dimensions
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Before the first global layout, or after destroy, size changes are ignored.
        if (!destroyed && layoutReady) {
            // A vertical change re-sizes the toolbar and clip bounds; a horizontal change only
            // updates the stored width. Both may run for one event.
            if (oldTop != top || oldBottom != bottom) {
                onScrollViewSized();
            }
            if (oldLeft != left || oldRight != right) {
                onScrollWidthChanged();
            }
        }
    }

    // called when the home intent arrives while we're already running
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only ACTION_MAIN intents count as home presses.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            // Resets only when the window already has focus and the intent lacks
            // FLAG_ACTIVITY_BROUGHT_TO_FRONT. Pressing home while the launcher is in front gives
            // true; coming back from another app usually sets the flag or lacks focus, giving
            // false.
            boolean shouldResetPosition = hasWindowFocus && (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
            launcherController.onHomeIntent(this, shouldResetPosition);
        }
    }

    @Override
    protected void onPause() {
        // Sends a null variable value through KustomVariableSender before pausing.
        KustomVariableSender.sendVariable(appComponents.context, null);

        super.onPause();
    }

    // handle runtime permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are passed on with appComponents so the dispatcher can route them to the
        // component that asked.
        ActivityResultDispatcher.INSTANCE.onRequestPermissionsResult(this, appComponents, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Screen manager and wallpaper are resumed after the framework's own onResume.
        appComponents.screenManager.onResume();
        appComponents.wallpaper.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the hide-status-bar key is acted on; every other preference change is ignored here.
        if ("dralalio.launcher.key.HIDE_STATUS_BAR".equals(key)) {
            updateStatusBar();
        }
    }

    // inform the UI controller system we're visible now
    @Override
    protected void onStart() {
        super.onStart();

        // Controller first, then wallpaper offsets, which are reset again on every start once the
        // window token is known.
        launcherController.onStart(this);

        IBinder binder = getWindowBinder();
        if (binder != null) {
            appComponents.wallpaper.resetWallpaperOffsets(binder);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        launcherController.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Cached for onNewIntent, which runs outside the focus callback.
        hasWindowFocus = hasFocus;
    }

    @Override
    public int getSystemUiFlags() {
        // BaseActivity uses this flag so content is laid out behind the navigation bar, with the
        // bottom guideline keeping views clear of it.
        return View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    public ScrollController getScrollController() {
        return scrollController;
    }

    /**
     * The decor view can be absent early in the lifecycle, so the lookup is retried on each call
     * until a token is found; after that the cached token is returned.
     */
    public IBinder getWindowBinder() {
        if (windowToken == null) {
            View view = getWindow().peekDecorView();
            if (view != null) {
                windowToken = view.getWindowToken();
            }
        }
        return windowToken;
    }

    public void openSettings() {
        // On the first visit only, the settings badge is cleared and the visit is saved, so the
        // badge never comes back after later visits.
        boolean usedSettings = appComponents.prefs.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false);
        if (!usedSettings) {
            appComponents.homeState.getSettingsBadge().setValue(false);
            appComponents.prefs.edit().putBoolean("dralalio.launcher.key.SETTINGS_OPENED", true).apply();
        }

        // Logs an analytics event each time settings are opened, then opens them with the same
        // slide transition as the stream screen.
        appComponents.analytics.logEvent("hsi_open_settings");

        startActivity(new Intent(this, SettingsActivity.class));
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }
}

/*
 * Hosts the whole client UI and the services behind it. On creation it either sends the launching
 * intent to the splash screen until settings are loaded, or builds the toolbar, drawer and bottom
 * tab bar, starts the connection, discovery, thumbnail and scanner objects, and picks a starting
 * screen from the intent or from the stored servers. Tab selection runs selectScreen, which swaps
 * Screen fragments in the content container and records the result in shared static fields
 * (current_screen, currentScreenSection, screen_history) that screens and helpers read. Lifecycle
 * callbacks pause, resume, suspend and stop the scanners, subscriptions, network receiver and
 * cloud connection in matching pairs. Static helpers give other code the activity context,
 * main-thread and background dispatch, and device and orientation checks, and activity results go
 * out to weakly held receptors registered per request code.
 */
package dssl.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.orangegangsters.lollipin.lib.PinCompatActivity;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import dssl.client.billing.BillingManager;
import dssl.client.common.listeners.KeyboardEventListener;
import dssl.client.dialogs.AboutDialog;
import dssl.client.dialogs.RateAppDialog;
import dssl.client.dialogs.SupportDialog;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.CloudMessageAvailableEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.extensions.ConfigurationUtils;
import dssl.client.extensions.FragmentUtils;
import dssl.client.navigationbar.NavigationRoot;
import dssl.client.navigationbar.TrassirNavigationBar;
import dssl.client.network.Connection;
import dssl.client.network.NetworkAvailability;
import dssl.client.network.Response;
import dssl.client.network.Tube;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.notification.NotificationHelper;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.Server;
import dssl.client.restful.Settings;
import dssl.client.screens.Screen;
import dssl.client.screens.ScreenCloud;
import dssl.client.screens.ScreenReview;
import dssl.client.screens.ScreenSetup;
import dssl.client.screens.ScreenVideoPager;
import dssl.client.screens.ScreenWall;
import dssl.client.screens.SplashScreenActivity;
import dssl.client.screens.SwitchScreenHistory;
import dssl.client.screens.archive.ScreenArchive;
import dssl.client.services.ChannelsScanner;
import dssl.client.services.CloudPeriodicalScaner;
import dssl.client.services.DiscoveryCameras;
import dssl.client.services.DiscoveryServers;
import dssl.client.services.HealthScanner;
import dssl.client.services.ThumbnailManager;
import dssl.client.util.CloudConnectionManager;
import dssl.client.util.StringUtils;
import dssl.client.util.SystemUiHider;
import dssl.client.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.apache.http.impl.client.DefaultHttpClient;

import timber.log.Timber;

/**
 * Acts as the NavigationRoot that screens call to lock or unlock navigation, receives bottom tab
 * selections, and receives soft-keyboard visibility changes from KeyboardEventListener.
 */
public class MainActivity extends PinCompatActivity implements NavigationRoot, BottomNavigationView.OnNavigationItemSelectedListener, KeyboardEventListener.KeyboardCallback{
    /* Native libraries */
    static {
        // Runs once when the class is initialized, before any instance exists; if a library cannot
        // be found, System.loadLibrary throws UnsatisfiedLinkError and the class fails to load.
        System.loadLibrary("boost_thread");
        System.loadLibrary("boost_system");
        System.loadLibrary("avutil");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");

        System.loadLibrary("native");
    }
    /**
     * Indexes into the URI path segments read by showChannelFromIntent; segment 0 is skipped, so a
     * path /a/SERVER/CHANNEL/DATE yields server SERVER, channel CHANNEL and the optional date
     * DATE.
     */
    private final static int SERVER_GUID_SEGMENT_INDEX = 1;
    private final static int CHANNEL_GUID_SEGMENT_INDEX = 2;
    private final static int TIMESTAMP_GUID_SEGMENT_INDEX = 3;
    //! Screen sections
    public static final int ScreenSectionWall   = 0;
    /**
     * These values are stored in currentScreenSection, used as keys of
     * screen_history.archiveStates, and mapped to tab ids in setSelectedAtBottomNavigation;
     * selectScreen has no case for ScreenSectionAbout and returns without switching for it.
     */
    public static final int ScreenSectionReview = 1;
    public static final int ScreenSectionCloud  = 2;
    public static final int ScreenSectionSetup  = 3;
    public static final int ScreenSectionAbout  = 4;
    /**
     * Same string as Intent.ACTION_VIEW; loadFromIntent sends intents with this action to
     * showChannelFromIntent and those with ACTION_SERVER_VIEW to showServerFromIntent.
     */
    public static final String ACTION_CHANNEL_VIEW = "android.intent.action.VIEW";
    public static final String ACTION_SERVER_VIEW = "com.trassir.SERVER_VIEW";
    /**
     * -1 means no section has been selected yet; selectScreen compares the new section with this
     * value to detect a repeated selection of the same tab.
     */
    public static int currentScreenSection = -1;
    public static Tube tube = null;
    /**
     * Maps a request code to the receptors waiting for that result; weak references keep a
     * registration from holding a receptor in memory, and every access to the lists is guarded by
     * activitySubscribersLock.
     */
    private static SparseArray<List<WeakReference<ActivityResultReceptor>>> activitySubscribers = new SparseArray<>();
    private final Object activitySubscribersLock = new Object();
    public enum BillingIntentCodes {SUCCESS, UNSUCCESS_COULD_NOT_BUY, UNSUCCESS_COULD_NOT_CONSUME, UNSUCCESS_JSON_EXCEPTION, UNSUCCESS_REMOTE_EXCEPTION}

    public Toolbar mToolbar;

    /**
     * Navigation drawer fragment of the application.
     */
    private TrassirNavigationBar mNavigationBarFragment;

    private BottomNavigationView bottomTabBar;
    /* Set when the bottom tab bar was hidden by a forced request */
    private boolean bottomBarHiddenForce = false;

    /**
     * Set by the first full onCreate and cleared in onDestroy; together with context == this it
     * tells onCreate and onNewIntent that this instance has already been initialized.
     */
    private static boolean init = false;
    private static ChannelsScanner channelsScanner=null;
    private static HealthScanner health_scanner=null;
    private static CloudPeriodicalScaner cloud_scanner=null;
    private ScreenCloud preloadedCloudScreen=null;
    public static SubscriptionWindow subscriptions=null;
    /**
     * Created in onCreate on the main thread, so its posts run on the main looper; runOnMainThread
     * relies on it and onStop drops its pending callbacks.
     */
    private static Handler user_interface_handler=null;

    /**
     * Holds Build.VERSION.SDK_INT once onCreate has run; stays -1 before that.
     */
    public static int currentAPI=-1;
    public static boolean isInForegroundApp = false;

    /**
     * Keeps per-section state across screen switches, such as the wall's video pager state, the
     * review full-screen index and archive states keyed by section.
     */
    public static SwitchScreenHistory screen_history = null;

    /**
     * The screen shown in the content container; it is written by selectScreen, setCurrentScreen,
     * navigateBack and the back-stack restore in onCreate, and read by key, touch and back
     * handling.
     */
    public static Screen current_screen=null;
    public static Bundle tabletRestoreBundle = null;

    private TransitionDrawable in_transition=null;

    public static NetworkAvailability.Receiver availabilityReceiver=null;

    @Inject
    Cloud mCloud;
    @Deprecated
    public static Cloud cloud=null;
    @Inject
    Connection mConnection;
    @Deprecated
    public static Connection connection=null;
    public static Settings settings = null;

    public static ThumbnailManager thumbnails=null;
    public static DiscoveryServers discovery=null;
    public static DiscoveryCameras discovery_cameras=null;


    public static Context context=null;


    public static DefaultHttpClient httpclient = null;

    /**
     * True when the installed application carries FLAG_DEBUGGABLE; in that case onCreate also
     * raises touchSecretCounter to 5.
     */
    public static boolean is_debug=false;
    public static int current_notify_id = 0;
    public static boolean show_archive_dialog = false;

    public static DisplayMetrics display_metrics=null;
    public static ThreadGroup thread_group=null;

    private TextView debug_info_view = null;
    private Timer memTimer = null;

    public String qr_answer = null;

    public static SystemUiHider systemUiHider = null;

    @Inject
    BillingManager billingManager;
    @Inject
    CloudConnectionManager cloudConnectionManager;


    /**
     * Time in milliseconds of the last exit attempt, which doubleBackPressedConfirmed compares
     * against.
     */
    public static long touchToExitTime=0;
    /**
     * Gates the toolbar long-press debug overlay: below 3 the long press does nothing, above 4 the
     * thread list is shown, above 8 logcat output replaces it, and above 10 logcat is read again
     * every ten seconds.
     */
    public static int touchSecretCounter = 0;
    public static int GOOGLE_PLAY_BILLING_INTENT_CODE = 1001;

    /**
     * Extra keys read, and then removed, by showServerFromIntent.
     */
    public static String
            EXTRAS_ATTRIBUTE_COMMAND = "ru.dssl.android.command",
            EXTRAS_ATTRIBUTE_SERVER_ID = "ru.dssl.android.server_id",
            EXTRAS_ATTRIBUTE_SERVER_FROM_CLOUD = "ru.dssl.android.server_from_cloud";

    /* Software keyboard visibility listener */
    private KeyboardEventListener keyboardEventListener;

    /**
     * Every key press first counts as activity for the current screen; the menu key is then
     * consumed whenever a screen exists, so the default menu handling does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (current_screen != null) {
            current_screen.anyKey();
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (current_screen != null) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * An open drawer is closed first; otherwise the current screen handles back itself, and only
     * when there is no screen does the default behaviour finish the activity.
     */
    @Override
    public void onBackPressed () {
        if(mNavigationBarFragment.isDrawerOpen()) {
            mNavigationBarFragment.closeDrawer();
        } else {
            if (current_screen != null) {
                current_screen.onBackPressed();
                current_screen.printFragmentUsages("back pressed");
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Turning health notifications "off" removes the notification channel even when no scanner
     * exists yet; the scanner is created later in the LoadingSettings request handler, so it may
     * still be null here.
     */
    public static void onChangeHealthNotificationLevel() {
        boolean isDisabled = settings.app.health_notification_level.equals("off");

        if (isDisabled) {
            new NotificationHelper(context).deleteHealthsChannel();
        }

        if(health_scanner == null) return;
        if (isDisabled) {
            health_scanner.clearNotifications();
        } else {
            health_scanner.resetNotifications();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        Screen current = MainActivity.current_screen;
        // Any defined orientation closes the drawer, so a rotation never leaves it open.
        if(newConfig.orientation != Configuration.ORIENTATION_UNDEFINED){
            mNavigationBarFragment.closeDrawer();
        }
    }

    /**
     * Only the initialized instance that owns the shared context handles the new intent; otherwise
     * the intent is left for selectStartingScreen in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Timber.d("onNewIntent");

        if(MainActivity.init && MainActivity.context == this) {
            loadFromIntent(intent);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        Timber.d("startActivity");
        try {
            // Clearing the component for the HTC linkify dispatcher lets the system resolve the
            // intent by action and data instead.
            if (intent.getComponent() != null) {
                if (".HtcLinkifyDispatcherActivity".equals(intent.getComponent().getShortClassName())) {
                    intent.setComponent(null);
                }
            }

            super.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // When no activity handles the intent, a system chooser is started for it instead.
            super.startActivity(Intent.createChooser(intent, null));
        }
    }

    @Override
    public void setTitle(@NonNull String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void disableNavigation() {
        // Shows the up arrow and force-hides the bottom tab bar, which also sets
        // bottomBarHiddenForce; enableNavigation's forced show clears the flag again.
        setNavigationButtonAsUp();

        setBottomTabBarVisibilityIfPossible(false, true);
    }

    @Override
    public void enableNavigation() {
        setBottomTabBarVisibilityIfPossible(true, true);
    }

    /**
     * Creates the list for a request code on first use; registering the same receptor twice adds
     * two references, so it is then notified twice.
     */
    public void subscribeOnActivityResult(int requestCode, ActivityResultReceptor receptor) {
        synchronized (activitySubscribersLock) {
            List<WeakReference<ActivityResultReceptor>> receptors = activitySubscribers.get(requestCode);
            if (receptors == null) {
                receptors = new LinkedList<>();
            }
            receptors.add(new WeakReference<>(receptor));
            activitySubscribers.put(requestCode, receptors);
        }
    }

    /**
     * Removes only the first reference whose live referent is the same object; references whose
     * referents were collected remain in the list.
     */
    public void unsubscribeFromActivityResult(int requestCode, ActivityResultReceptor receptor) {
        synchronized (activitySubscribersLock) {
            List<WeakReference<ActivityResultReceptor>> receptors = activitySubscribers.get(requestCode);
            if (receptors != null) {
                WeakReference<ActivityResultReceptor> receptorRef = null;
                for (WeakReference<ActivityResultReceptor> reference : receptors) {
                    if (reference.get() != null && reference.get() == receptor) {
                        receptorRef = reference;
                        break;
                    }
                }
                if (receptorRef != null) {
                    receptors.remove(receptorRef);
                }
                activitySubscribers.put(requestCode, receptors);
            }
        }
    }

    /**
     * Only the list lookup happens under the lock; the loop then calls each receptor that is still
     * reachable and skips collected ones.
     */
    public void notifyActivityResultSubscribers(int requestCode, int resultCode, Intent data) {
        List<WeakReference<ActivityResultReceptor>> receptors;
        synchronized (activitySubscribersLock) {
            receptors = activitySubscribers.get(requestCode);
        }

        if (receptors != null) {
            for (WeakReference<ActivityResultReceptor> receptorWeakReference: receptors) {
                ActivityResultReceptor receptor = receptorWeakReference.get();
                if (receptor != null) {
                    receptor.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Subscribers see the result after the superclass has dispatched it to the activity's
        // fragments.
        notifyActivityResultSubscribers(requestCode, resultCode, data);
    }

    public void setBottomTabBarVisibilityIfPossible(boolean set) {
        // Non-forced form, used by the keyboard callback and after onCreate builds the layout.
        setBottomTabBarVisibilityIfPossible(set, false);
    }

    /**
     * The visibility is posted first: shown only when asked and show_bottom_tab_bar is on. The flag
     * is set by a forced call that hides the bar, or by any forced call while show_bottom_tab_bar is
     * off, and only a forced show clears it.
     */
    public void setBottomTabBarVisibilityIfPossible(boolean set, boolean force) {
        // The bar exists only after onCreate has inflated the layout; earlier calls do nothing.
        if (bottomTabBar == null) return;

        // Posted to the bar's message queue, so the change lands after the current layout pass;
        // for example set=true with show_bottom_tab_bar off gives GONE.
        bottomTabBar.post(() -> bottomTabBar.setVisibility(set && settings.app.show_bottom_tab_bar ? View.VISIBLE : View.GONE));

        // Trace: set=false and force=true sets the flag; set=true, force=false with the flag
        // already set returns and keeps the flag; set=true and force=true clears it.
        if (!set || !settings.app.show_bottom_tab_bar) {
            if (force) {
                bottomBarHiddenForce = true;
            }

            return;
        }

        if (!bottomBarHiddenForce || force) {
            bottomBarHiddenForce = false;
        } else {
            return;
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        // Computed before context is overwritten: true only when this same instance already ran a
        // full onCreate.
        boolean previousInstance = init && context == this;
        context = this;
        // Injection runs before super.onCreate so that the injected fields exist during the rest
        // of setup; settings are fetched from the component only when no earlier instance stored
        // them.
        TrassirApp.getAppComponent().inject(this);
        if (settings == null) {
            settings = TrassirApp.getAppComponent().provideSettings();
        }
        super.onCreate(state);

        // No view is set on this path. The splash screen loads the settings (and hands this
        // intent back) and this instance finishes at once.
        if (!settings.isLoaded()) { // Settings are loaded by the splash screen
            // A copy of the launching intent is redirected to the splash screen, so its action,
            // data and extras reach the splash screen unchanged.
            startActivity(new Intent(getIntent()).setClass(this, SplashScreenActivity.class));
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
            return;
        } else if (previousInstance) { // Already initialized
            // This instance was already set up, so repeating the initialization would create a
            // second set of views and scanners.
            return;
        }

        Timber.d(this.getClass().getSimpleName(), "onCreate called");
        // onDestroy closes it again
        billingManager.bindToService(this);

        // A Handler made here binds to the main looper, because onCreate runs on the main thread.
        user_interface_handler = new Handler();

        init = true;
        is_debug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (is_debug) {
            // A value of 5 passes the long-press threshold of 3 and the thread-list threshold of 4
            // without any secret taps.
            touchSecretCounter = 5;
        }

        thread_group = Thread.currentThread().getThreadGroup();
        currentAPI = Build.VERSION.SDK_INT;

        display_metrics = new DisplayMetrics();
        // Fills display_metrics from the default display once; other code reads the shared static
        // copy.
        getWindowManager().getDefaultDisplay().getMetrics(display_metrics);

        subscriptions = new SubscriptionWindow(context);

        if (currentAPI <= 8) { // Android 2.2 and older: disable http keep-alive
            System.setProperty("http.keepAlive", "false");
        }

        // Release builds warn the user when OpenGL ES 2.0 is missing, but startup continues either
        // way.
        if (!openGLES20Supported() && !is_debug) {
            new AlertDialog.Builder(MainActivity.context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.error))
                    .setMessage(getResources().getString(R.string.opengl_not_supported))
                    .setNegativeButton(R.string.ok, null)
                    .show();
            Timber.i("Not supported GLES 2.0");
        }

        if (connection != null) {
            // A connection left from an earlier instance has its requests cancelled before the
            // injected one takes its place.
            connection.cancelAllRequests();
        }
        connection = mConnection;
        cloud = mCloud;
        discovery = new DiscoveryServers();
        discovery_cameras = new DiscoveryCameras();

        LayoutInflater inflater =
                (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Timber.i("RtspVideoRender inflate");
        // Inflated without a parent; the full-size LayoutParams are supplied to setContentView
        // instead.
        View root_view = inflater.inflate(
                R.layout.activity_main, null);

        // Watches the screen container for keyboard changes; as a lifecycle observer it follows
        // this activity's lifecycle and is removed in onDestroy.
        keyboardEventListener = new KeyboardEventListener(this, root_view.findViewById(R.id.screen_container));
        getLifecycle().addObserver(keyboardEventListener);

        bottomTabBar = root_view.findViewById(R.id.bottom_tapbar);
        bottomTabBar.setOnNavigationItemSelectedListener(this);

        mToolbar = root_view.findViewById(R.id.main_toolbar);
        setSupportActionBar(mToolbar);

        // Any touch counts as activity for the current screen; returning false leaves the event
        // unconsumed for the views underneath.
        root_view.setOnTouchListener((v, event) -> {
            if (current_screen != null) {
                current_screen.anyKey();
            }

            return false;
        });

        Timber.i("RtspVideoRender setContentView");
        setContentView(root_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Must follow setContentView, because createNavigationBar finds the drawer fragment and
        // layout in the content view.
        createNavigationBar();

        thumbnails = new ThumbnailManager();
        screen_history = new SwitchScreenHistory();
        screen_history.archServerTime = new HashMap<>();

        subscriptions.resume();

        // The scanners are created only when this background request's handler runs, so they are
        // null until then; pause, resume and stop all check for null for this reason.
        Request reassignSettings = mConnection.makeBackgroundRequest("LoadingSettings");
        reassignSettings.addHandler(new BaseResponseHandler() {
            @Override
            public void process(Response response) {
                health_scanner = new HealthScanner(MainActivity.this, (getResources().getInteger(R.integer.update_healths_long_timeout)));

                channelsScanner = new ChannelsScanner((getResources().getInteger(R.integer.update_channels_timeout)));
                channelsScanner.start();

                cloud_scanner = new CloudPeriodicalScaner(Cloud.getInstance());
                cloud_scanner.start();
            }
        });
        reassignSettings.execute();

        if(settings.app.enable_pin) {
            // With the PIN option on, the lock manager is told to use PinLockActivity as the lock
            // screen for this app.
            LockManager.getInstance().enableAppLock(this, PinLockActivity.class);
        }
        // currentScreenSection is static and survives recreation of the activity; in that case the
        // top-most Screen on the back stack is found by walking from the newest entry down, using
        // entry names as fragment tags.
        if(currentScreenSection >= 0 && MainActivity.current_screen == null) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                for(int i = fragmentManager.getBackStackEntryCount() - 1; i >= 0; --i) {
                    FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
                    Fragment f = fragmentManager.findFragmentByTag(entry.getName());
                    if(f instanceof Screen) {
                        MainActivity.current_screen = (Screen)(f);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Shows the bar if the setting allows it; this is a non-forced call and leaves
        // bottomBarHiddenForce unchanged.
        setBottomTabBarVisibilityIfPossible(true);

        // Runs last, after the views, navigation bar and screen_history exist, since selecting a
        // screen uses all of them.
        selectStartingScreen();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The system UI hider is set up once the decor view exists; onStart repeats setup on later
        // starts.
        systemUiHider = SystemUiHider.getInstance(this, this.getWindow().getDecorView(), SystemUiHider.FLAG_HIDE_NAVIGATION);
        systemUiHider.setup();
        debug_info_view = findViewById(R.id.debug_info);
        mToolbar.setLongClickable(true);
        mToolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // With the counter below 3 the long press is ignored and not consumed.
                if (touchSecretCounter < 3) return false;
                // Each qualifying long press toggles the overlay: the first one starts the timer
                // and the next one cancels it.
                if (memTimer == null) {
                    debug_info_view.setVisibility(View.VISIBLE);
                    memTimer = new Timer("MemoryInfo");
                    // Runs every 500 ms from time zero on the timer thread, but the text is built
                    // and set inside a post to the view, so the view is updated on the main
                    // thread.
                    memTimer.schedule(new TimerTask() {
                        // These fields belong to the single TimerTask instance, so the logcat
                        // process, reader, line queue and tick count carry over from one tick to
                        // the next.
                        int updateLogcatTimeout = 0;
                        Queue<String> queue = null;
                        Process process = null;
                        BufferedReader bufferedReader = null;
                        InputStream stream = null;

                        @Override
                        public void run() {
                            debug_info_view.post(new Runnable() {
                                public void run() {
                                    String text;

                                    // Heap in use is the runtime's total memory minus its free
                                    // memory, shown against the maximum heap size.
                                    text = "Heap alloc "
                                            + StringUtils.readableFileSize(Runtime.getRuntime().totalMemory()
                                            - Runtime.getRuntime().freeMemory());
                                    text += " from " + StringUtils.readableFileSize(Runtime.getRuntime().maxMemory());

                                    text += "\nNative alloc "
                                            + StringUtils.readableFileSize(Debug.getNativeHeapAllocatedSize() - Debug.getNativeHeapFreeSize());

                                    text += "\n" + thumbnails.getCount() + " bitmaps allocated "
                                            + StringUtils.readableFileSize(thumbnails.getAllocSize())
                                            + " from " + StringUtils.readableFileSize(thumbnails.getCacheSize());
                                    text += " R" + thumbnails.rtspVideoViewCount + " S" + thumbnails.subscriptionsCount;
                                    text += " T" + thumbnails.thumbnailViewCount + " I" + thumbnails.recycledImageViewCount + " D" + thumbnails.recycledDrawableCount + " A" + thumbnails.recycledTransitionsCount;

                                    if (touchSecretCounter > 8) {
                                        if (process == null) {
                                            try {
                                                // "logcat -d" dumps the current log and exits; after
                                                // one full read the process is destroyed and stream
                                                // is cleared, so later ticks show the saved lines
                                                // without reading again.
                                                process = Runtime.getRuntime().exec("logcat -d");
                                                stream = process.getInputStream();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (bufferedReader == null) {
                                            bufferedReader = new BufferedReader(new InputStreamReader(stream));
                                        }
                                        if (queue == null) {
                                            // Keeps only the last 20 lines
                                            queue = new LinkedList<String>() {
                                                @Override
                                                public boolean add(String s) {
                                                    if (size() < 20) {
                                                        return super.add(s);
                                                    } else {
                                                        super.removeFirst();
                                                        return super.add(s);
                                                    }
                                                }
                                            };
                                        }
                                        if (stream != null) {
                                            try {
                                                String line;
                                                while ((line = bufferedReader.readLine()) != null) {
                                                    queue.add(line + "\n");
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } finally {
                                                try {
                                                    bufferedReader.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                process.destroy();
                                                stream = null;
                                            }
                                        }
                                        text += "\n" + queue.toString();
                                        // Adds one tick's 500 ms; with the counter above 10, the
                                        // 21st tick reaches 10500, which exceeds 10000, so the
                                        // process and reader are reset and the next tick runs
                                        // logcat again.
                                        updateLogcatTimeout += 500;
                                        if (touchSecretCounter > 10
                                                && updateLogcatTimeout > 10000) {
                                            updateLogcatTimeout = 0;
                                            process = null;
                                            bufferedReader = null;
                                        }
                                    } else {
                                        try {
                                            // If the thread count cannot be read, the text
                                            // gathered so far is still shown and this tick ends.
                                            text += "\nThreads " + thread_group.activeCount();
                                        } catch (Exception e) {
                                            debug_info_view.setTextSize(10);
                                            debug_info_view.setText(text);
                                            return;
                                        }

                                        if (touchSecretCounter > 4) {
                                            try {
                                                Thread[] threads = null;
                                                // The array size comes from activeCount, which is
                                                // only an estimate, so enumerate can fill fewer
                                                // slots than the array holds.
                                                threads = new Thread[thread_group.activeCount()];
                                                thread_group.enumerate(threads);
                                                for (Thread t : threads) {
                                                    text += "\n[" + t.getState().toString() + "] ";
                                                    text += t.getName();
                                                }
                                            } catch (Exception e) {
                                                // The thread list is shown only as far as it could be read
                                            }
                                        }
                                    }
                                    debug_info_view.setTextSize(10);
                                    debug_info_view.setText(text);
                                }
                            });
                        }
                    }, 0, 500);
                } else {
                    // The second long press hides the overlay and discards the timer, so the next
                    // long press starts a new one with fresh state.
                    debug_info_view.setVisibility(View.GONE);
                    memTimer.cancel();
                    memTimer.purge();
                    memTimer = null;
                }
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        isInForegroundApp = false;
        // Undoes the registration made in onResume, which creates a new receiver each time, so the
        // two calls stay paired.
        unregisterReceiver(availabilityReceiver);
        SubscriptionWindow.getCloudSubscription().unsubscribe(this);
        Timber.i("activity.onPause");
        try {
            if(health_scanner != null) {
                health_scanner.pause();
            }
            if(channelsScanner != null) {
                channelsScanner.pause();
            }
            if(cloud_scanner != null) {
                cloud_scanner.pause();
            }

            // Leaving the activity also stops the debug overlay timer.
            if (memTimer != null) {
                debug_info_view.setVisibility(View.GONE);
                memTimer.cancel();
                memTimer.purge();
                memTimer = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // Runs in finally, so the superclass is still paused even when a scanner throws.
            super.onPause();
        }
    }

    @Override
    public void onStop() {
        isInForegroundApp = false;
        Timber.i("activity.onStop");

        if(user_interface_handler != null) {
            // Drops main-thread callbacks that were posted but have not run yet, including delayed
            // ones from runOnMainThread.
            user_interface_handler.removeCallbacksAndMessages(null);
        }
        if (settings != null) {
            settings.writeThumbnails();
        }

        if (cloud_scanner != null) {
            // The cloud scanner is stopped here rather than paused; onResume only resumes it.
            cloud_scanner.stop();
        }

        if(subscriptions != null) {
            subscriptions.suspend();
        }

        if(tube != null) {
            tube.suspendAll();
        }

        // Pairs with cloudConnectionManager.start in onStart.
        cloudConnectionManager.finish();

        super.onStop();
    }

    @Override
    public void onStart() {
        isInForegroundApp = true;
        super.onStart();
        Timber.i("activity.onStart");

        if(systemUiHider != null) {
            systemUiHider.setup();
        }
        // Below API 18 the window pans instead of resizing when the soft keyboard opens.
        if(currentAPI < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        // The rate-app dialog gets its start callback first and is then shown if its conditions
        // are met.
        RateAppDialog.onStart(this);
        RateAppDialog.showRateDialogIfNeeded(this);

        if(subscriptions != null) {
            subscriptions.resume();
        }

        cloudConnectionManager.start();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Timber.i("activity.onRestart");

    }

    @Override
    protected void onResume() {
        isInForegroundApp = true;
        // A fresh receiver is made on every resume, since onPause unregisters the previous one.
        availabilityReceiver = new NetworkAvailability.Receiver();
        registerReceiver(availabilityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        super.onResume();
        SubscriptionWindow.getCloudSubscription().subscribe(this);
        Timber.i("activity.onResume");

        try {
            if(health_scanner != null) {
                health_scanner.resume();
            }
            if(channelsScanner != null) {
                channelsScanner.resume();
            }
            if(cloud_scanner != null) {
                cloud_scanner.resume();
            }
            // Invoked once directly with a null intent right after registration, so its handling
            // runs now rather than waiting for the next connectivity broadcast.
            availabilityReceiver.onReceive(this, null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy (){
        Timber.i("activity.onDestroy");

        // The listener is null when onCreate left early for the splash screen, so it is removed
        // only when it exists.
        if (keyboardEventListener != null) {
            getLifecycle().removeObserver(keyboardEventListener);
        }

        if (current_screen != null) {
            current_screen = null;
        }

        if (thumbnails != null) {
            thumbnails.clean();
        }

        // The scanners are static; they are stopped and cleared here so that the next full
        // onCreate can create new ones.
        if(channelsScanner != null) {
            channelsScanner.stop();
            channelsScanner = null;
        }
        if(cloud_scanner != null) {
            cloud_scanner.stop();
            cloud_scanner = null;
            preloadedCloudScreen = null;
        }
        if(health_scanner != null) {
            health_scanner.stop();
            health_scanner = null;
        }

        super.onDestroy();
        subscriptions = null;
        // Cleared so that a new instance runs the full initialization again.
        MainActivity.init = false; // revert flag
        // Closes the billing connection that onCreate bound with bindToService.
        billingManager.close();
        billingManager = null;
    }

    @Override
    public void keyboardStateChanged(boolean visible) {
        // Hides the bar while the keyboard is up and shows it again afterwards, as far as
        // show_bottom_tab_bar allows.
        setBottomTabBarVisibilityIfPossible(!visible);
    }

    @Override
    public boolean shouldRegisterKeyboardEvent() {
        // Keyboard tracking is turned off for the video pager on phones and for review and archive
        // screens on any device.
        return !(isPhoneDevice() && current_screen instanceof ScreenVideoPager)
                && !(current_screen instanceof ScreenReview)
                && !(current_screen instanceof ScreenArchive);
    }

    /**
     * Receives cloud messages tagged Update through the event bus on the UI thread and lets the
     * rate-app dialog decide whether to show an update prompt.
     */
    @Subscribe(tagged = Subscribe.Tags.Update)
    @UiThread
    public void onCloudMessageEvent(CloudMessageAvailableEvent event) {
        RateAppDialog.showUpdateVersionDialogIfNeeded(this, event.message, event.critical);
    }

    /**
     * Switches the cloud tab icon between filled and outlined, following whether the cloud is
     * online.
     */
    @Subscribe
    @UiThread
    public void onCloudSessionAvailableEvent(SessionAvailableEvent event) {
        MenuItem cloudTab = bottomTabBar.getMenu().findItem(R.id.menu_action_cloud);
        if (cloudTab != null) {
            cloudTab.setIcon(ContextCompat.getDrawable(this, mCloud.isOnline() ? R.drawable.ic_cloud : R.drawable.ic_cloud_outlined));
        }
    }

    /**
     * Drawer items are string resource ids passed as a long; chat and about open dialogs and keep
     * section at -1, so the selected tab is unchanged, while the other items select a tab.
     */
    public void onNavigationDrawerItemSelected(long navigationItem) {
        int section = -1;
        switch ( (int)  navigationItem){
            case R.string.title_section_review:
                section = ScreenSectionReview;
                break;
            case R.string.title_section_chat:
                SupportDialog supportDialog = new SupportDialog();
                MainActivity activity = this;
                supportDialog.setOnChatSelectedListener(chat -> {
                    Intent intent = null;
                    switch (chat) {
                        case VIBER:
                            String viberSupportPublicAccountUid = getString(R.string.viberSupportPublicAccount);
                            // The Viber and Telegram URIs are built from the chat identifiers
                            // stored in string resources.
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("viber://pa?chatURI=" + viberSupportPublicAccountUid));
                            break;
                        case TELEGRAM:
                            String telegramSupportBotDomain = getString(R.string.telegramSupportBot);
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain="+telegramSupportBotDomain));
                            break;
                        default:
                            break;
                    }
                    activity.startActivity(intent);
                });
                supportDialog.show(this.getSupportFragmentManager(), "support");
                break;
            case R.string.title_section_about:
                new AboutDialog().show(this.getSupportFragmentManager(), "about");
                break;
            case R.string.title_section_cloud:
                section = ScreenSectionCloud;
                break;
            case R.string.title_section_wall:
                section = ScreenSectionWall;
                break;
            case R.string.title_section_setup:
                section = ScreenSectionSetup;
                break;
        }
        if(section != -1) {
            // Selecting the tab calls onNavigationItemSelected, which performs the actual screen
            // switch.
            setSelectedAtBottomNavigation(section);
        }
    }

    @Override
    public void setNavigationButtonAsUp() {
        mNavigationBarFragment.setNavigationButtonAsUp();
    }

    @Override
    public void setNavigationButtonAsHome() {
        mNavigationBarFragment.setNavigationButtonAsHome();
    }

    @Override
    public boolean isDrawerOpen() {
        return mNavigationBarFragment.isDrawerOpen();
    }

    @Override
    public void setNavigationProgress(float offset) {
        mNavigationBarFragment.setNavigationButtonProgress(offset);
    }

    /**
     * Implemented by objects that register through subscribeOnActivityResult to receive results
     * for their request code.
     */
    public interface ActivityResultReceptor {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Whether the device is a tablet
     */
    public static boolean isTablet(){
        // Returns false when no context is set yet, while isPhoneDevice returns true in that case,
        // so a missing context is treated as a phone.
        return context != null && Utils.isTabletDevice(context);
    }

    public static boolean isPhoneDevice(){
        return context == null || Utils.isPhoneDevice(context);
    }

    /**
     * on tablet check is tablet in normal orientation
     */
    public static boolean isTabletDefaultOrientation(){
        // Needs context to be set. Returns true for rotation 0 or 180 in landscape, or 90 or 270
        // in portrait; for example a device whose natural orientation is landscape, held
        // unrotated, gives true.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration curConfig = context.getResources().getConfiguration();
        int rotation = wm.getDefaultDisplay().getRotation();
        return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                ConfigurationUtils.isLandscape(curConfig)) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        ConfigurationUtils.isPortrait(curConfig));
    }

    /* Toggles fullscreen mode */
    public static void setFullscreenMode(boolean fullscreen) {
        if (systemUiHider != null) {
            systemUiHider.setFullscreenMode(fullscreen);
        }
    }

    /**
     * Returns false without a URI or with fewer than 3 path segments. The channel id comes from
     * segments 1 and 2, and segment 3, when present, becomes the date of the wall's archive state.
     */
    private boolean showChannelFromIntent(@NonNull Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) return false;
        List<String> path_segments = uri.getPathSegments();
        int path_count = path_segments.size();
        if (path_count < 3) return false;
        String server_guid = path_segments.get(SERVER_GUID_SEGMENT_INDEX);
        String channel_guid = path_segments.get(CHANNEL_GUID_SEGMENT_INDEX);
        String d = path_count > TIMESTAMP_GUID_SEGMENT_INDEX ? path_segments.get(TIMESTAMP_GUID_SEGMENT_INDEX) : null;

        ChannelId channel_id = new ChannelId(channel_guid, server_guid);
        screen_history.wallVideoPagerState = new ScreenVideoPager.State(channel_id);
        if (d != null) {
            ScreenArchive.State s = new ScreenArchive.State(channel_id);
            s.setDate(d);
            screen_history.archiveStates.put(ScreenSectionWall, s);
        } else {
            // Without a date, any earlier wall archive state is removed so the wall opens live
            // video.
            screen_history.archiveStates.delete(ScreenSectionWall);
        }
        // selectScreen clears the wall pager state when the wall is selected again while already
        // current, so resetting the section keeps the pager state set just above.
        currentScreenSection = -1; // Reload wall
        setSelectedAtBottomNavigation(MainActivity.ScreenSectionWall);
        return true;
    }

    private boolean showServerFromIntent(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String command = extras.getString(EXTRAS_ATTRIBUTE_COMMAND);
            String serverId = extras.getString(EXTRAS_ATTRIBUTE_SERVER_ID);
            boolean isCloud = extras.getBoolean(EXTRAS_ATTRIBUTE_SERVER_FROM_CLOUD, false);

            /* Extra intent data need clear */
            intent.removeExtra(EXTRAS_ATTRIBUTE_COMMAND);
            intent.removeExtra(EXTRAS_ATTRIBUTE_SERVER_ID);
            intent.removeExtra(EXTRAS_ATTRIBUTE_SERVER_FROM_CLOUD);

            if (command == null || serverId == null) return false;

            if (command.equals("show_server")) {
                Timber.i("activity.showServerFromIntent");

                // Clearing the activity intent means a later selectStartingScreen finds nothing to
                // load.
                setIntent(null);
                setSelectedAtBottomNavigation(MainActivity.ScreenSectionSetup);
                Server server = null;
                if (isCloud) {
                    // Servers from the cloud are looked up as server connections, other servers
                    // through getStrongServer.
                    server = settings.getServerConnection(serverId);
                } else {
                    server = settings.getStrongServer(serverId);
                }
                if (server != null) {
                    ((ScreenSetup) current_screen).selectServer(server);
                }
                return true;
            }
        }
        return false;
    }

    public void showCloudScreen() {
        // These helpers select a tab, which in turn runs selectScreen for that section.
        setSelectedAtBottomNavigation(ScreenSectionCloud);
    }

    public void showWallScreen() {
        setSelectedAtBottomNavigation(ScreenSectionWall);
    }

    public void showSetupScreen() {
        setSelectedAtBottomNavigation(ScreenSectionSetup);
    }

    private boolean openGLES20Supported() {
        ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 stands for version 2.0.
        return activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    private void showWelcomeScreenIfNeed() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.context);
        // The preference defaults to true, so the welcome page is shown until it is stored as
        // false, and only when a screen exists to show it.
        boolean showWelcome = preferences.getBoolean("preference_key_show_welcome_page", true);
        if (showWelcome && current_screen!=null) {
            current_screen.showWelcomeScreenOnStartInstead();
        } else {
            return;
        }
    }

    private boolean loadFromIntent(@Nullable Intent intent) {
        String action;
        // A null intent, a missing action or any other action returns false, leaving the caller to
        // pick the starting screen.
        if (intent != null && (action = intent.getAction()) != null) {
            if (ACTION_CHANNEL_VIEW.equals(action)) {
                return showChannelFromIntent(intent);
            } else if (ACTION_SERVER_VIEW.equals(action)) {
                return showServerFromIntent(intent);
            }
        }
        return false;
    }

    public void selectStartingScreen() {
        boolean intentLoaded = loadFromIntent(getIntent());
        // The default choice is made only when the intent did not select a screen and no screen
        // was restored from the back stack.
        if (!intentLoaded && MainActivity.current_screen == null){
            Cloud cloud = Cloud.getInstance();

            // The setup screen is chosen when there are no stored servers and the cloud is either
            // disabled or has an empty user; for example with no servers but cloud enabled for
            // user "x", the wall is chosen.
            if(!settings.hasServers() && (!cloud.enable || cloud.user.length() <= 0)) {
                Timber.i("Auto select setup screen");
                setSelectedAtBottomNavigation(MainActivity.ScreenSectionSetup);
            } else {
                setSelectedAtBottomNavigation(MainActivity.ScreenSectionWall);
            }
            showWelcomeScreenIfNeed();
        }
    }

    public void logoutFromCloud() {
        // Works through the preloaded cloud screen even while it is hidden; before the first
        // selectScreen call it does not exist and nothing happens.
        if (preloadedCloudScreen != null) { // For hidden cloud screen
            preloadedCloudScreen.logoutFromCloud();
        }
    }

    private void selectScreen(int section) {
        // Creates the cloud screen on first use and reuses that instance for every later cloud
        // selection.
        if (preloadedCloudScreen == null) {
            // The cloud screen is created once and reused
            preloadedCloudScreen = new ScreenCloud();
            preloadedCloudScreen.disableWebPage = false;
        }
        // The long health interval is the default, and the setup case switches to the shorter one.
        long healths_interval=(getResources().getInteger(R.integer.update_healths_long_timeout));
        FragmentManager fragmentManager = getSupportFragmentManager();

        Screen need_screen = null;
        Screen old_screen = MainActivity.current_screen;

        /*
         * Update the main content by replacing fragments
         */
        boolean doUpdate = false;
        switch (section) {
            case ScreenSectionWall: // Fragment findFragmentByTag
                Timber.i("Select screen wall");
                // Selecting the wall again while it is already current clears its pager and
                // archive state, returning it to the plain wall.
                if(MainActivity.currentScreenSection == ScreenSectionWall) {
                    screen_history.wallVideoPagerState = null;
                    screen_history.archiveStates.delete(section);
                }
                doUpdate = true;
                // Existing screens are looked up by their simple class name, which is the tag
                // setCurrentScreen gives them.
                need_screen = (Screen) fragmentManager.findFragmentByTag(ScreenWall.class.getSimpleName());
                if(need_screen == null) {
                    need_screen = new ScreenWall();
                }
                break;
            case ScreenSectionReview:
                Timber.i("Select screen review");
                // Selecting review again while it is current resets the full-screen index and the
                // review archive state.
                if(MainActivity.currentScreenSection == ScreenSectionReview) {
                    screen_history.reviewFullscreenIndex = -1;
                    screen_history.archiveStates.delete(section);
                }
                doUpdate = true;
                need_screen = (Screen) fragmentManager.findFragmentByTag(ScreenReview.class.getSimpleName());
                if(need_screen == null) {
                    need_screen = new ScreenReview();
                }
                break;
            case ScreenSectionCloud:
                Timber.i("Select screen cloud");
                doUpdate = true;
                need_screen = preloadedCloudScreen;
                break;
            case ScreenSectionSetup:
                Timber.i("Select screen setup");
                healths_interval=(getResources().getInteger(R.integer.update_healths_timeout));
                Screen setup_screen = (Screen) fragmentManager.findFragmentByTag(ScreenSetup.class.getSimpleName());
                need_screen = setup_screen != null ? setup_screen : new ScreenSetup();
                // An existing setup screen is only shown, not placed again, unless setup was already current
                doUpdate = old_screen instanceof ScreenSetup || setup_screen == null;
                break;
            default:
                return;
        }

        // Section, health interval and current_screen are updated before any fragment work, so
        // code called from the transaction sees the new screen.
        MainActivity.currentScreenSection = section;
        if (health_scanner != null) {
            health_scanner.setTimeout(healths_interval);
        }

        MainActivity.current_screen = need_screen;

        // Runs before the doUpdate check, so an existing setup screen that is not placed again
        // still becomes visible.
        FragmentUtils.setVisibility(MainActivity.current_screen, true);

        if(!doUpdate) {
            return;
        }

        // Reselecting the same screen trims the back stack to one entry and asks the screen to
        // refresh itself instead of being placed again.
        if (MainActivity.current_screen == old_screen) {
            while(fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStackImmediate();
            }
            MainActivity.current_screen.reassign();
            return;
        } else {
            if(old_screen != null) {
                // The old screen is told it is leaving and the thumbnail cache is cleared before
                // the new screen is placed.
                old_screen.leave();
                thumbnails.clean();
            }
        }
        try {
            if(fragmentManager.getBackStackEntryCount() > 0) {
                // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE; with a null name it pops
                // every entry, so the new screen starts on an empty back stack.
                fragmentManager.popBackStackImmediate(null, 1);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        if(MainActivity.current_screen != null) {
            // The screen places itself exclusively in the content container.
            MainActivity.current_screen.placeExclusive();
        }
    }

    @Override
    public void navigateBack() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if(fragmentManager.getBackStackEntryCount() > 1) {
                // A content screen nested in the current one (setup screens on phones) goes back to
                // it: only its own entry is popped, since leave() pops nested screens as well.
                if (MainActivity.current_screen != null && !MainActivity.current_screen.getClass().getSimpleName().equals(
                        fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName())) {
                    fragmentManager.popBackStackImmediate();
                    return;
                }
                if (MainActivity.current_screen != null) {
                    MainActivity.current_screen.leave();
                }
                // Pops entries until a Screen is on top, then makes that screen current, shows it,
                // calls comeback and restores its title.
                while(fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStackImmediate();
                    fragmentManager.executePendingTransactions();
                    FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
                    Fragment f = fragmentManager.findFragmentByTag(backEntry.getName());
                    if(f instanceof Screen) {
                        MainActivity.current_screen = (Screen)(f);
                        FragmentUtils.setVisibility(MainActivity.current_screen, true);
                        MainActivity.current_screen.comeback();
                        setTitle(current_screen.getScreenTitle());
                        break;
                    }
                }

                return;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when there is at most one back-stack entry: the app finishes when back was
        // pressed twice within two seconds, otherwise a toast asks for the second press.
        if (doubleBackPressedConfirmed()) {
            Timber.i("Exit from app by user");
            finish();
        } else {
            Toast.makeText(this, R.string.exit_toast_message, Toast.LENGTH_SHORT).show();
        }
    }

    // Makes menu icons visible in the action bar overflow menu
    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        // Only the action bar's overflow menu of class MenuBuilder is changed, by setting its
        // private mOptionalIconsVisible field through reflection; failures are logged and the menu
        // opens as usual.
        if(featureId == Window.FEATURE_ACTION_BAR && menu != null){
            if(menu.getClass().getSimpleName().equals("MenuBuilder")){
                try{
                    Field m = menu.getClass().getDeclaredField("mOptionalIconsVisible");
                    m.setAccessible(true);
                    m.setBoolean(menu, true);
                }
                catch(IllegalAccessException e){
                    Log.w(getClass().getName(), "onMenuOpened(" + featureId + ", " + menu + ")", e);
                }
                catch(NoSuchFieldException e){
                    Log.w(getClass().getName(), "onMenuOpened(" + featureId + ", " + menu + ")", e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    public static int getStatusBarHeight() {
        // Returns 0 when there is no current screen or no support action bar.
        if (current_screen == null || ((MainActivity)MainActivity.context).getSupportActionBar() == null) {
            return 0;
        }

        // Returns the action bar height when the bar is showing or the system UI is visible, and 0
        // otherwise.
        if (((MainActivity)MainActivity.context).getSupportActionBar().isShowing() || systemUiHider.isVisible()) {
            return ((MainActivity)MainActivity.context).getSupportActionBar().getHeight();
        }
        else {
            return 0;
        }
    }

    public static int getTitleBarHeight()
    {
        // The visible frame's top is the status bar height, and the content view's top minus it
        // gives the height above the content; for example 80 - 24 = 56 pixels.
        Rect rectangle = new Rect();
        Window window = ((Activity) MainActivity.context).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight= contentViewTop - statusBarHeight;

        return titleBarHeight;
    }

    @Override
    public void finishAffinity() {
        // Only logs and does not call the superclass, so calls to finishAffinity do not finish
        // this task's activities.
        Timber.d("finishAffinity");
    }

    /**
     * On phones pops the back stack up to and including the tag, then places the fragment
     * @param tag backstack tag manage fragment
     * @param fragment fragment to place
     * @param containerId layout id, which will replace add a fragment
     */
    public void placeInclusiveFragmentToContent(String tag, Fragment fragment, int containerId) {
        // On phones the back stack is popped up to and including the tag before placing; tablets
        // keep no back stack for these fragments.
        if (isPhoneDevice()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.executePendingTransactions();
            }
        }
        placeFragmentToContent(fragment, containerId);
    }

    /**
     * Places fragment into the container; on phones it is also added to the backstack
     * @param fragment fragment to place
     * @param containerId layout id, which will replace add a fragment
     */
    public void placeFragmentToContent(Fragment fragment, int containerId) {
        Timber.d(this.getClass().getSimpleName(), "placeFragmentToContent: " + fragment.getClass().getSimpleName());
        String simpleName = fragment.getClass().getSimpleName();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Tablets replace the fragment without a tag or back-stack entry; phones tag it and name
        // its back-stack entry with the class's simple name, which navigateBack compares against.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (MainActivity.isTablet()) {
            ft.replace(containerId, fragment);
        } else {
            ft.replace(containerId, fragment, simpleName);
            ft.addToBackStack(simpleName);
        }
        // Commits even after the state has been saved, where commit() would throw.
        ft.commitAllowingStateLoss();
    }

    public Fragment getScreen(Class<?> aClass) {
        // Uses the first public constructor, which must take no arguments; if instantiation fails,
        // the error is printed and null is returned.
        Constructor<?> ctr = aClass.getConstructors()[0];
        Fragment res = null;
        try {
            res = (Fragment)ctr.newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return res;
    }
    public void setCurrentScreen(Screen fragment, boolean exclusive) {
        setCurrentScreen(fragment, exclusive, true);
    }

    public void setCurrentScreen(Screen fragment, boolean exclusive, boolean replace) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        androidx.fragment.app.FragmentManager.BackStackEntry oldFragment = null;
        // The top entry is checked only when the stack holds more than one; if it already belongs
        // to the same screen class, nothing changes.
        if(backStackEntryCount > 1) {
            oldFragment = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
        }
        if(oldFragment != null && oldFragment.getName().equals(fragment.getClass().getSimpleName())) {
            return;
        }
        // An exclusive replacement lets the current screen leave and clears the whole back stack
        // first.
        if(replace && exclusive && backStackEntryCount > 0) {
            try {
                if (MainActivity.current_screen != null) {
                    MainActivity.current_screen.leave();
                }
                fragmentManager.popBackStackImmediate(null, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
            Screen old_screen = MainActivity.current_screen;
            MainActivity.current_screen = fragment;
            if (MainActivity.current_screen != null) {
                if(replace) {
                    ft.replace(R.id.screen_container, MainActivity.current_screen, MainActivity.current_screen.getClass().getSimpleName());
                }
                else {
                    // In add mode the old screen is hidden and stays underneath in the container,
                    // so going back can show it again.
                    FragmentUtils.setVisibility(old_screen, false);
                    ft.add(R.id.screen_container, MainActivity.current_screen, MainActivity.current_screen.getClass().getSimpleName());
                }
                // The back-stack entry is named with the screen's simple class name, the same
                // string used as its tag.
                ft.addToBackStack(MainActivity.current_screen.getClass().getSimpleName());
            }
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void createNavigationBar() {
        // The drawer fragment comes from the inflated layout and is attached to the drawer layout
        // here.
        mNavigationBarFragment = (TrassirNavigationBar) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationBarFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    /**
     * Maps a section to its tab id; a section with no tab, such as ScreenSectionAbout, leaves the
     * selection unchanged.
     */
    private void setSelectedAtBottomNavigation(int section) {
        int target = -1;
        switch (section) {
            case ScreenSectionReview:
                target = R.id.menu_action_review;
                break;
            case ScreenSectionCloud:
                target = R.id.menu_action_cloud;
                break;
            case ScreenSectionSetup:
                target = R.id.menu_action_settings;
                break;
            case ScreenSectionWall:
                target = R.id.menu_action_wall;
                break;
        }
        if (target != -1) {
            // Setting the selected item calls onNavigationItemSelected, which runs selectScreen.
            bottomTabBar.setSelectedItemId(target);
        }
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // An unknown item id falls back to the wall; returning true marks the tapped item as
        // selected.
        int section = ScreenSectionWall;
        switch (id) {
            case R.id.menu_action_cloud:
                section = ScreenSectionCloud;
                break;
            case R.id.menu_action_settings:
                section = ScreenSectionSetup;
                break;
            case R.id.menu_action_review:
                section = ScreenSectionReview;
                break;
            case R.id.menu_action_wall:
                section = ScreenSectionWall;
                break;
        }
        selectScreen(section);
        return true;
    }

    public static boolean isMainThread() {
        // True when the calling thread's looper is the main looper.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runOnBackgroundThread(final Runnable r, String queue_name, long delay) {
        // Needs the static connection set in onCreate. The runnable runs inside a background
        // request's response handler, named after the runnable's class, with an optional queue
        // name and start delay.
        Request request = connection.makeBackgroundRequest(r.getClass().getName());
        request.addHandler(new BaseResponseHandler() {
            @Override
            public void process(Response response) {
                r.run();
            }
        });
        if (queue_name != null) {
            request.setQueueName(queue_name);
        }
        if (delay > 0) {
            request.setStartDelay(delay);
        }
        request.execute();
    }
    public static void runOnBackgroundThread(final Runnable r, String queue_name) {
        runOnBackgroundThread(r, queue_name, 0);
    }

    public static void runOnBackgroundThread(final Runnable r, long delay) {
        runOnBackgroundThread(r, null, delay);
    }

    public static void runOnBackgroundThread(final Runnable r) {
        runOnBackgroundThread(r, 0);
    }

    /* Check is it in Main thread or not, and if not - post at UI Thread queue */
    public static void runOnMainThread(final Runnable r) {
        // Runs inline when already on the main thread or before onCreate has made the handler;
        // otherwise posts the runnable to the main looper.
        if (user_interface_handler != null && !isMainThread()) {
            user_interface_handler.post(new MainThreadRunnable(r));
        } else {
            new MainThreadRunnable(r).run();
        }
    }

    public static void runOnMainThread(final Runnable r, long delay) {
        // With a delay the runnable is only ever posted, so nothing runs before onCreate has
        // created the handler.
        if (user_interface_handler != null) { // Skipped while there is no UI handler
            user_interface_handler.postDelayed(new MainThreadRunnable(r), delay);
        }
    }

    /**
     * Wraps a runnable and logs at error level when one run takes more than 10 ms.
     */
    public static class MainThreadRunnable implements Runnable {

        private Runnable delegate;

        public MainThreadRunnable(Runnable delegate) {
            super();
            this.delegate = delegate;
        }

        public void run() {
            long timeStart = System.currentTimeMillis();
            delegate.run();

            long workTime = System.currentTimeMillis() - timeStart;

            if (workTime > 10) {
                Log.e("runOnMainThread", delegate.getClass().getName() +  " worked time: " + workTime + "ms");
            }
        }
    }

    public static void increaseDebugSecretCounter() {
        // The raised counter is stored with commit(), which writes synchronously on the calling
        // thread.
        MainActivity.touchSecretCounter = MainActivity.touchSecretCounter + 1;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("preference_key_debug_secret_counter", MainActivity.touchSecretCounter);
        editor.commit();
    }

    public static boolean doubleBackPressedConfirmed() {
        // True when the previous call was less than 2000 ms ago; the time is updated on every
        // call, so with a stored 1000 and now 2500 the result is true, while the first call after
        // start compares with 0 and returns false.
        long time = touchToExitTime + 2000;
        boolean result = (time > System.currentTimeMillis());
        touchToExitTime = System.currentTimeMillis();
        return result;
    }
}

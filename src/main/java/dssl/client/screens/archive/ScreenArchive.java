/*
 * Drives an archive playback screen for one camera channel. It works out which channel to show,
 * waits until that channel is available, and passes it to the video view and to an ArchiveControl.
 * It then turns button, seek-bar, timeline, swipe and calendar input into play, pause, seek,
 * frame-step and record-step commands. Position, date, speed and the hardware flag live in a
 * per-section State kept in MainActivity.screen_history: saveState writes it, onSaveInstanceState
 * copies it into the bundle, and onCreateView reads it back. The video view's token callbacks
 * detach and reattach the archive listeners, and onConnected replays any pending seek once the
 * stream is up. In landscape the controls fill the screen and fade out after a delay while
 * playing; in portrait the original constraints return and the controls follow the drag-to-dismiss
 * gesture.
 */
package dssl.client.screens.archive;

import android.animation.Animator;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.archive.ArchiveControl;
import dssl.client.common.interfaces.DragDismissDelegate;
import dssl.client.dialogs.ArchiveCalendar;
import dssl.client.extensions.ConfigurationUtils;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudTrassirModel;
import dssl.client.restful.Registrator;
import dssl.client.restful.Server;
import dssl.client.screens.Screen;
import dssl.client.screens.ScreenVideoPager;
import dssl.client.screens.SwitchScreenHistory;
import dssl.client.util.CalendarUtils;
import dssl.client.util.ExtensionsKt;
import dssl.client.video.ReceiveScreenshotHandler;
import dssl.client.video.v2.player.MediaPlayer;
import dssl.client.video.v2.videoview.ConnectionListener;
import dssl.client.video.v2.videoview.VideoView2;
import dssl.client.video.v2.videoview.VideoViewContract;
import dssl.client.widgets.DragDismissContainer;
import dssl.client.widgets.TimelineView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * Acts as its own touch, seek-bar, connection and drag-dismiss listener, so most callbacks share
 * the fields below and assume onCreateView has already bound the views.
 */
@SuppressWarnings("CanBeFinal")
public class ScreenArchive extends Screen implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
        ConnectionListener, DragDismissDelegate {
    /**
     * Milliseconds the controls stay visible before they hide themselves while playback runs in
     * landscape.
     */
    private static final int OVERLAY_ANIMATION_DELAY = 2000;
    /**
     * Length in milliseconds of the fade that shows or hides the controls.
     */
    private static final int FADE_ANIMATION_DURATION = 350;
    /**
     * Pixels added on each side of the calendar button's hit rectangle in portrait; landscape uses
     * the larger value below.
     */
    private static final int HIT_AREA_OFFSET = 350;
    private static final int HIT_AREA_OFFSET_LANDSCAPE = 400;

    /**
     * Playback rates indexed by the speed seek bar's progress, so progress 3 gives 1x and progress
     * 8 gives 32x; the seek bar's range and the archive_speeds string array must stay within these
     * nine entries.
     */
    private static final float[] speed_values = new float[]
            {
                    0.125f, 0.25f, 0.5f, 1.f, 2.f, 4.f, 8.f, 16.f, 32.f
            };

    /**
     * Argument keys read in onCreateView; createInstance stores changeQuality under
     * ARG_HIGH_QUALITY, which is read back into isHq, and isHighQuality under ARG_HARDWARE, which
     * is read back into isHardware.
     */
    private static final String ARG_CHANNEL_ID = "channel_id";
    private static final String ARG_HARDWARE = "high_quality";
    private static final String ARG_HIGH_QUALITY = "hardware";

    /**
     * Keys for the saved-instance bundle, filled from the section's State in onSaveInstanceState.
     */
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_CURRENT_DATE = "current_date";
    private static final String KEY_CURRENT_TIME = "current_time";
    private static final String KEY_HARDWARE = "hardware";
    private static final String KEY_SPEED = "speed";


    /**
     * Created in onStart and disposed in onStop, so channel lookups only live while the screen is
     * started.
     */
    private CompositeDisposable subscriptions = null;

    /**
     * True while the controls are shown; it flips only when a fade animation ends, never when one
     * is cancelled.
     */
    private AtomicBoolean overlayShown = new AtomicBoolean(true);
    /**
     * Set from the start of a controls fade until it ends or is cancelled.
     */
    private boolean isOverlayAnimating = false;

    /**
     * Stream quality from the creation arguments; null leaves the video view's quality as it is,
     * true selects quality 1 and false quality 2.
     */
    private Boolean isHq = null;

    private ArchiveControl archiveControl;


    /**
     * Whether the hardware archive stream is shown; it picks the screen title and, in
     * resumePlayback, whether playback restarts at the current position or at 0.
     */
    private boolean isHardware = false;



    @BindView(R.id.toggle_play_pause)
    CompoundButton playPauseButton;

    @BindView(R.id.controls)
    ViewGroup controls;

    @BindView(R.id.control_overlay)
    ViewGroup controlOverlay;

    @BindView(com.trassir.android.client.cn.R.id.video_view)
    VideoView2 archiveVideoView;

    @BindView(R.id.dismiss_root)
    DragDismissContainer dismissRoot;

    @BindView(R.id.btn_calendar)
    ImageButton btnCalendar;

    private GestureDetector gestureDetector = null;
    /**
     * Platform touch slop in pixels, read again on each ACTION_DOWN; drags shorter than this from
     * the press point do not step frames.
     */
    private int touchSlopeDistance;
    /**
     * Snapshot of the layout's constraints as inflated, applied again whenever the screen returns
     * to portrait.
     */
    private ConstraintSet initialConstraintSet;

    private ChannelId channelId = null;

    /**
     * Subscribed to the video view's button events in onStart and disposed in onStop.
     */
    private DisposableObserver<VideoViewContract.VideoButtons.Name> buttonObserver;

    /**
     * Set once the channel arrives in waitForChannel; while it is null, isArchiveViewAttached is
     * false and every control handler returns early.
     */
    private Channel archive_channel = null;

    /**
     * Set by leave; archive callbacks check it and do nothing once the screen is leaving.
     */
    private boolean leave_screen = false;

    /**
     * x_drag holds the x of the previous touch event and x_start_drag the x at ACTION_DOWN, both
     * in view pixels.
     */
    private float x_drag = 0, x_start_drag = 0;

    private ArchiveStreamListener stream_listener = null;
    private ArchiveCalendar archive_dialog = null;
    /**
     * Last kind of movement requested; the frame and record steps compare against it to decide
     * whether to clear the player buffer and which playback mode to use.
     */
    private MotionDirection lastMotion = MotionDirection.MOTION_UNKNOWN;

    @BindView(R.id.seek_speed)
    SeekBar speedControl;

    @BindView(R.id.timeline)
    TimelineView timeline;

    @BindView(R.id.tv_date)
    TextView archiveDate;

    @BindView(R.id.tv_time)
    TextView archiveTime;

    @BindView(R.id.tv_speed)
    TextView archiveSpeedLabel;

    /**
     * Y of the controls in the portrait layout, the baseline that onDismissProgress offsets while
     * the video is dragged away.
     */
    private float controlsY = 0;

    //////////////////////////////////////////////////////////////////////////////
    private final ArchiveListener.TimelineListener timeline_listener = new ArchiveTimelineListener();

    private final ArchiveListener.StateListener archive_state_listener = new ArchiveStateListener();

    private final ArchiveListener.DateTimeListener archive_date_time_listener = new ArchiveDateTimeListener();

    private final ArchiveCalendar.OnSelectArchiveTimeListener archive_select_time_listener = new ArchiveTimeSelectionListener();

    private final JsonResponseHandler archive_operation_listener = new ArchiveOperationListener();

    /**
     * Jumps playback by the shift the archive control reports for a large gap in recordings,
     * unless the view is gone or the screen is leaving.
     */
    private final ArchiveListener.LargeVoidListener large_void_start_listener = new ArchiveListener.LargeVoidListener()
    {
        @Override
        public void onLargeVoidStart(long shift)
        {
            if ((archiveVideoView == null) || leave_screen)
                return;

            archiveControl.play(shift, 0, archive_operation_listener);
        }
    };
    //////////////////////////////////////////////////////////////////////////////

    public ScreenArchive()
    {
        // Gives the base Screen the layout to inflate.
        this.setSectionId(R.layout.archive_layout);
    }

    /**
     * Builds a screen for the given channel; the flags are stored as arguments so they survive
     * fragment recreation.
     */
    public static ScreenArchive createInstance(ChannelId id, boolean changeQuality, boolean isHighQuality)
    {
        ScreenArchive instance = new ScreenArchive();

        Bundle args = instance.getArguments();

        if (args == null)
        {
            args = new Bundle();
        }

        args.putParcelable(ARG_CHANNEL_ID, id);
        args.putBoolean(ARG_HIGH_QUALITY, changeQuality);
        args.putBoolean(ARG_HARDWARE, isHighQuality);

        instance.setArguments(args);

        return instance;
    }

    /**
     * Places a bare instance with no arguments; unless a saved bundle supplies one, onCreateView
     * must find the channel in this section's archive history or it throws.
     */
    public static void restoreArchive()
    {
        (new ScreenArchive()).placeInclusive();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, view);

        final ScreenArchive screenArchive = this;

        // The video view is the child dragged to dismiss, and the whole root view animates with
        // it.
        dismissRoot.setDragDismissChild(archiveVideoView);
        dismissRoot.setDragDismissDelegate(this);
        dismissRoot.setAnimatedContainer((ViewGroup) view);

        // Cloned before any landscape constraints are applied, so applyRegularConstraints can
        // restore the inflated layout.
        initialConstraintSet = new ConstraintSet();
        initialConstraintSet.clone((ConstraintLayout) view);
        // Any change of the root's bounds, such as a rotation, runs the portrait or landscape
        // layout again.
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (left != oldLeft || top != oldTop || bottom != oldBottom || right != oldRight) {
                screenArchive.updateLayout();
            }
        });

        gestureDetector = new GestureDetector(view.getContext(), new ArchiveControlGestureListener());

        // The channel comes from the first source that applies: the saved bundle, then the
        // creation arguments, then the section's history entry. If a saved bundle exists but holds
        // no channel id, the later sources are not checked and the exception below is thrown.
        Bundle args = getArguments();
        SwitchScreenHistory screen_history = MainActivity.screen_history;
        State archiveState = screen_history.archiveStates.get(screenSection);

        channelId = null;
        if (savedInstanceState != null)
        {
            channelId = savedInstanceState.getParcelable(KEY_CHANNEL_ID);
            if (channelId != null)
            {
                // A saved bundle replaces the history entry with a fresh State holding the saved
                // position and speed.
                archiveState = new State(channelId);
                archiveState.currentDate = savedInstanceState.getLong(KEY_CURRENT_DATE);
                archiveState.currentTime = savedInstanceState.getLong(KEY_CURRENT_TIME);
                archiveState.speed = savedInstanceState.getInt(KEY_SPEED);
            }

            this.isHardware = savedInstanceState.getBoolean(KEY_HARDWARE);
        }
        else if (args != null && args.containsKey(ARG_CHANNEL_ID))
        {
            channelId = args.getParcelable(ARG_CHANNEL_ID);
            this.isHardware = args.getBoolean(ARG_HARDWARE);
            this.isHq = args.getBoolean(ARG_HIGH_QUALITY);
        }
        else if (archiveState != null)
        {
            channelId = archiveState.channelId;
            this.isHardware = archiveState.isHardware;
        }
        if (channelId == null)
        {
            throw new InvalidParameterException("Channel id should be provided either from history or in creation");
        }

        // A new ArchiveControl is made for each view creation, bound to the activity's shared
        // connection.
        archiveControl = new ArchiveControl(MainActivity.connection);

        if (!channelId.fromCloudCamera)
        {
            TrassirApp.getAppComponent().provideCCM().forcePutByGuid(channelId.server);
        }

        if (isHq != null)
        {
            archiveVideoView.setStreamQuality(isHq ? 1 : 2);
        }

        // The video view reports touches and token events back to this screen, and its clipping is
        // turned off so the drag-dismiss can draw it outside its own bounds.
        archiveVideoView.setArchive(true);
        archiveVideoView.setHardware(isHardware);
        archiveVideoView.setContainer(dsslScreenLayout);
        archiveVideoView.setExtraTouchListener(this);
        archiveVideoView.setTokenListener(this);
        archiveVideoView.setClipChildren(false);
        archiveVideoView.setClipToPadding(false);

        View videoViewPlayer = archiveVideoView.getDraggableView();
        // Turns clipping off along the whole ancestor chain of the draggable view as well.
        setAllParentsClip(videoViewPlayer, false);

        ///////////////////////////////////////////////////////////////////////
        stream_listener = new ArchiveStreamListener();
        ///////////////////////////////////////////////////////////////////////

        timeline.setOnChangePositionListener(stream_listener.timeline_position_listener);

        speedControl.setOnSeekBarChangeListener(this);
        speedControl.setEnabled(true);
        // The default progress comes from resources; a stored speed from history overrides it in
        // restoreLastArchive below.
        speedControl.setProgress(getResources().getInteger(R.integer.default_archive_speed_value));

        // Restore archive state
        if (archiveState != null)
        {
            // Restore archive state
            restoreLastArchive(archiveState);
        }
        else
        {
            // Create empty state
            archiveState = new State(channelId);
        }

        // The state, restored or new, is written back under this section so saveState and
        // onSaveInstanceState can find it. When the channel came from the arguments, an existing
        // history entry for this section still supplies the restored date, time and speed.
        screen_history.archiveStates.put(screenSection, archiveState);
        // Section 0 also seeds the video pager's history with this channel when the pager has none
        // yet.
        if (screenSection == 0 && screen_history.wallVideoPagerState == null)
        {
            ScreenVideoPager.State state = new ScreenVideoPager.State(channelId);
            screen_history.wallVideoPagerState = state;
        }

        // Touches on the controls toggle their fade; toggleOverlay does nothing in portrait.
        controls.setOnTouchListener((v, event) -> {
            screenArchive.toggleOverlay();
            // consume only if animating
            return !screenArchive.isOverlayAnimating;
        });

        // Enlarges the calendar button's touch area; onConfigurationChanged repeats this after
        // rotation.
        updateCalendarTouchZone();

        return view;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The hit rectangle is only valid after the new layout, so a one-shot listener recomputes
        // the touch zone on the parent's next layout and then removes itself.
        final ViewGroup parent = (ViewGroup) btnCalendar.getParent();
        parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                parent.removeOnLayoutChangeListener(this);
                updateCalendarTouchZone();
            }
        });
    }

    private void updateCalendarTouchZone() {
        if (isLandscapeOrientation()) {
            increaseViewTouchZone(HIT_AREA_OFFSET_LANDSCAPE, btnCalendar);
        } else {
            increaseViewTouchZone(HIT_AREA_OFFSET, btnCalendar);
        }
    }

    /**
     * Walks from the view to the topmost ViewGroup ancestor, setting clipChildren and
     * clipToPadding on each; the loop stops at the first parent that is not a ViewGroup.
     */
    private void setAllParentsClip(View view, boolean enabled) {
        while (view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.setClipChildren(enabled);
            parent.setClipToPadding(enabled);
            view = parent;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        setKeepScreenOnIfEnabled(true);

        subscriptions = new CompositeDisposable();

        // Looks the channel up only when the video view does not already hold one.
        if (archiveVideoView.getChannelId() == null)
        {
            findChannel();
        }

        // The setting may be "always" (hide now) or "never" (keep the buttons shown); any other
        // value starts the hide timer.
        if (MainActivity.settings.app.hide_buttons_timeout.equals("always"))
        {
            archiveVideoView.hideButtons(false);
        }
        else if (!MainActivity.settings.app.hide_buttons_timeout.equals("never"))
        {
            startHideButtonsTimer();
        }

        // Each start begins in the paused state with no known motion, and the archive control
        // ignores update events while the archive opens.
        playPauseButton.setChecked(false);

        lastMotion = MotionDirection.MOTION_UNKNOWN;

        archiveControl.ignoreUpdateEventsWhileOpenArchive();

        buttonObserver = new ButtonEventObserver();
        // Button events are handled on an io thread, so makeScreenshot runs off the main thread.
        archiveVideoView.getButtonEvents()
                .observeOn(Schedulers.io())
                .subscribe(buttonObserver);

        archiveVideoView.play();
        updateLayout();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The timeline extractor and the view's updates run only between onResume and onPause.
        archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
        archiveControl.startTimelineExtractor();
        archiveVideoView.startUpdates();
    }

    @Override
    public void onPause()
    {
        archiveControl.stopTimelineExtractor();
        archiveVideoView.stopUpdates();

        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        setKeepScreenOnIfEnabled(false);

        // Disposing here cancels any pending channel lookup from findChannel or waitForChannel.
        subscriptions.dispose();

        buttonObserver.dispose();

        archiveVideoView.stop();
        // Saves the position if needed and stops update events after the video has stopped.
        stopArchive();

        stopHideButtonsTimer();
    }

    @Override
    public void onDestroyView() {
        dismissRoot.setDragDismissDelegate(null);
        dismissRoot.setDragDismissChild(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // Saves the section's stored State, which holds what saveState last wrote, not the live
        // player position.
        State archiveState = MainActivity.screen_history.archiveStates.get(screenSection);
        if (archiveState != null)
        {
            outState.putParcelable(KEY_CHANNEL_ID, archiveState.channelId);
            outState.putLong(KEY_CURRENT_DATE, archiveState.currentDate);
            outState.putLong(KEY_CURRENT_TIME, archiveState.currentTime);
            outState.putInt(KEY_SPEED, archiveState.speed);
            outState.putBoolean(KEY_HARDWARE, archiveState.isHardware);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean isFullscreen() {
        return isLandscapeOrientation();
    }

    @Override
    protected boolean isSupportOrientationChanges() {
        return true;
    }

    @Override
    public void resetState()
    {
        // Stop all updates
        archiveControl.stopUpdateEvents();
        archiveControl.stopUpdateState();
        archiveControl.stopUpdateTimeline();

        // Remove all history
        SwitchScreenHistory history = MainActivity.screen_history;
        // With the section's entry deleted, the next onCreateView has no history to restore from.
        history.archiveStates.delete(screenSection);
    }

    @Override
    protected void hideButtons()
    {
        super.hideButtons();
        archiveVideoView.hideButtons();
    }

    @Override
    protected void showButtons()
    {
        super.showButtons();
        archiveVideoView.showButtons();
    }

    /**
     * A known server goes straight to waitForChannel, unless it is a disabled Registrator whose id
     * is also added through the cloud. An unknown server falls back to cloud session updates and
     * runs the same check on each event; if the cloud is already online with updated devices, its
     * models are checked at once.
     */
    private void findChannel() {
        ScreenArchive scr = this;
        Cloud cloud = Cloud.getInstance();
        Server server = MainActivity.settings.getStrongServer(channelId);
        if (server instanceof Registrator && !server.enable && MainActivity.settings.isCloudTrassirAdded(server.id)) {
            archiveVideoView.showTitle(getString(R.string.connection_disabled));
            return;
        } else if (server != null) {
            waitForChannel();
            return;
        }

        if (cloud.isDisabledConnection()) {
            archiveVideoView.showTitle(getString(R.string.availability_state_device_not_found));
            return;
        }

        subscriptions.add(cloud.getSessionUpdates()
                .doOnSubscribe(disposable -> scr.archiveVideoView.showLoading(scr.getString(R.string.connecting)))
                .subscribe(event -> {
                    Server server2 = MainActivity.settings.getStrongServer(scr.channelId);
                    if (server2 instanceof Registrator && !server2.enable) {
                        scr.archiveVideoView.showTitle(scr.getString(R.string.connection_disabled));
                    } else if (server2 != null) {
                        scr.waitForChannel();
                    } else {
                        scr.checkModelExistence();
                    }
                }));

        if (cloud.isOnline() && cloud.areUpdatedDevices) {
            checkModelExistence();
        }
    }

    /**
     * Linear search of the cloud's models for one whose guid matches the channel's server; with no
     * match the screen shows that the device was not found.
     */
    private void checkModelExistence()
    {
        for (CloudTrassirModel trassirModel : Cloud.getInstance().getTrassirModels())
        {
            if (trassirModel.getGuid().equals(channelId.server))
            {
                waitForChannel();
                return;
            }
        }
        archiveVideoView.showTitle(getString(R.string.availability_state_device_not_found));
    }

    /**
     * Clearing first disposes the cloud session subscription from findChannel, so later cloud
     * events cannot start a second wait. On success the channel goes to both the video view and
     * the archive control; on error only a message is shown.
     */
    private void waitForChannel()
    {
        ScreenArchive scr = this;
        subscriptions.clear();

        subscriptions.add(MainActivity.settings.getChannelAsync(channelId)
                // The channel may come from a server reply, under the settings' channel lock; the
                // views take it on the main thread (blocking there for them deadlocked).
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> scr.archiveVideoView.showLoading(scr.getString(R.string.connecting)))
                .subscribe(
                        archive_channel -> {
                            scr.archive_channel = archive_channel;

                            scr.archiveVideoView.setChannel(archive_channel);
                            scr.archiveControl.setChannelId(archive_channel.id);
                        },
                        ex -> scr.archiveVideoView.showTitle(scr.getString(R.string.no_channel))));
    }

    /**
     * Both layout methods skip all work until the channel is known and the fragment is added.
     */
    private void updateLayout() {
        if (!isArchiveViewAttached()) {
            return;
        }
        updateLayoutFor(getResources().getConfiguration());
    }

    private void updateLayoutFor(@NonNull Configuration orientation) {
        if (!isArchiveViewAttached()) {
            return;
        }
        // In landscape the controls and the video fill the screen, the controls sit on top, the
        // video's own overlay hides, and the controls fade out after the delay if playing. In
        // portrait the original constraints return, the video is on top and its overlay is shown.
        final boolean isLandscape = ConfigurationUtils.isLandscape(orientation);
        updateFullscreenState();
        controlOverlay.setVisibility(isLandscape ? View.VISIBLE : View.INVISIBLE);
        controls.animate().cancel();
        showControlsImmediately();
        if (isLandscape) {
            applyFullscreenConstraints();
            controls.bringToFront();
            archiveVideoView.hideOverlay(0);
            if (isPlayButtonInPlayState()) {
                toggleOverlayAfterDelay(OVERLAY_ANIMATION_DELAY);
            }
        } else {
            applyRegularConstraints();
            dismissRoot.bringToFront();
            archiveVideoView.showOverlay(0);
        }
        // An open calendar dialog follows the orientation as well.
        if (archive_dialog != null) {
            archive_dialog.setContentLayoutOrientationFrom(orientation);
        }
    }

    private void applyFullscreenConstraints() {
        final ConstraintLayout container = (ConstraintLayout) getView();
        if (container == null) {
            return;
        }
        // Starts from an empty set and pins both views to all four sides of the parent, whose id
        // is 0 (ConstraintSet.PARENT_ID).
        final ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clear(R.id.controls);
        constraintSet.connect(R.id.controls, ConstraintSet.LEFT, 0, ConstraintSet.LEFT);
        constraintSet.connect(R.id.controls, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT);
        constraintSet.connect(R.id.controls, ConstraintSet.TOP, 0, ConstraintSet.TOP);
        constraintSet.connect(R.id.controls, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM);
        constraintSet.connect(R.id.dismiss_root, ConstraintSet.LEFT, 0, ConstraintSet.LEFT);
        constraintSet.connect(R.id.dismiss_root, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT);
        constraintSet.connect(R.id.dismiss_root, ConstraintSet.TOP, 0, ConstraintSet.TOP);
        constraintSet.connect(R.id.dismiss_root, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM);
        constraintSet.applyTo(container);
    }

    private void applyRegularConstraints() {
        final View container = getView();
        if (container == null) {
            return;
        }
        initialConstraintSet.applyTo((ConstraintLayout) container);
        // Read right after the constraints are restored, as the baseline for onDismissProgress.
        controlsY = controls.getY();
    }

    private void restoreLastArchive(@NonNull State archiveState)
    {
        // Puts the stored position into the archive control; a changed progress reaches
        // onProgressChanged, which sets the archive speed.
        archiveControl.setCurrentDate(archiveState.currentDate);
        archiveControl.setCurrentTime(archiveState.currentTime);
        archiveControl.ignoreTransientTimestamp = true;
        archiveControl.ignoreUpdateEventsWhileOpenArchive();

        speedControl.setProgress(archiveState.speed);
    }

    private void toggleOverlay() {
        toggleOverlayAfterDelay(0);
    }

    /**
     * Acts only in landscape with the channel known. The controls and the video view's overlay are
     * swapped: as the controls fade out, the video overlay is shown after the same delay, and the
     * other way round.
     */
    private void toggleOverlayAfterDelay(final long delayMillis) {
        if (!isAdded() || !isArchiveViewAttached() || !isLandscapeOrientation()) {
            return;
        }
        if (overlayShown.get()) {
            hideOverlayAnimatedWithDelay(FADE_ANIMATION_DURATION, delayMillis);
            archiveVideoView.showOverlay(delayMillis);
        } else {
            showOverlayAnimatedWithDelay(FADE_ANIMATION_DURATION, delayMillis);
            archiveVideoView.hideOverlay(delayMillis);
        }
    }

    /**
     * @param durationMillis fade animation duration
     * @param delayMillis animation delay, execute immediately if 0
     */
    private void hideOverlayAnimatedWithDelay(long durationMillis, long delayMillis) {
        // A hardware layer is used during the fade and OverlayAnimatorListener drops it; a running
        // fade is cancelled first, which resets isOverlayAnimating through its listener.
        controls.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        controls.animate().cancel();
        controls.animate()
                .alpha(0)
                .setDuration(durationMillis)
                .setStartDelay(delayMillis)
                .setListener(new OverlayAnimatorListener())
                .start();
    }

    /**
     * Shows the controls fully and at once without changing overlayShown.
     */
    private void showControlsImmediately() {
        controls.animate().cancel();
        controls.setAlpha(1);
        controls.setVisibility(View.VISIBLE);
    }

    /**
     * @param durationMillis fade animation duration
     * @param delayMillis animation delay, execute immediately if 0
     */
    private void showOverlayAnimatedWithDelay(long durationMillis, long delayMillis) {
        controls.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        controls.animate().cancel();
        controls.animate()
                .alpha(1)
                .setDuration(durationMillis)
                .setStartDelay(delayMillis)
                .setListener(new OverlayAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (isPlayButtonInPlayState()) {
                            toggleOverlayAfterDelay(OVERLAY_ANIMATION_DELAY);
                        }
                    }
                })
                .start();
    }

    @Override
    public void leave() {
        Timber.i("ScreenArchive.leave");
        // Set before the base leave so archive callbacks that arrive afterwards are ignored.
        leave_screen = true;
        super.leave();
    }

    private void stopArchive() {
        archiveControl.savePosIfNeeded();
        archiveControl.stopUpdateEvents();
    }

    /**
     * Copies the archive control's position, the hardware flag and the seek-bar progress into this
     * section's State.
     */
    @Override
    public void saveState() {
        State archiveState = MainActivity.screen_history.archiveStates.get(screenSection);
        if (archiveState != null) {
            archiveState.currentDate = archiveControl.getCurrentDate();
            archiveState.currentTime = archiveControl.getCurrentTime();
            archiveState.isHardware = isHardware;
            archiveState.speed = speedControl.getProgress();
        }
    }

    @SuppressWarnings("CodeBlock2Expr")
    @OnClick(R.id.toggle_play_pause)
    void onClick() {
        if (!isArchiveViewAttached()) {
            return;
        }
        final boolean isPlayButtonInPlayState = isPlayButtonInPlayState();
        // Save archive position
        archiveControl.addTimeToArchHash();

        if (isPlayButtonInPlayState) {
            lastMotion = MotionDirection.PLAY;

            archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.STREAM);

            resumePlayback();
            toggleOverlayAfterDelay(OVERLAY_ANIMATION_DELAY);
        }
        else {
            pausePlayback();
            if (isLandscapeOrientation()) {
                showControlsImmediately();
                archiveVideoView.hideOverlay(0);
            }
        }
    }

    private boolean isArchiveViewAttached() {
        return archive_channel != null && isAdded();
    }

    /**
     * Hardware archive resumes at the archive control's current time in milliseconds; otherwise 0
     * is passed.
     */
    private void resumePlayback() {
        resumePlaybackFrom(isHardware ? archiveControl.getCurrentTimeInMillis() : 0);
    }

    private void resumePlaybackFrom(long time)
    {
        archiveVideoView.resume();
        archiveVideoView.unmute();
        archiveControl.play(time, 0, archive_operation_listener);
    }

    private void pausePlayback() {
        // IDLE lets the next forward frame step use IMPULSE mode instead of clearing the buffer.
        lastMotion = MotionDirection.IDLE;

        archiveVideoView.pause();
        archiveControl.stop(archive_operation_listener);
    }

    private void pauseAudioPlay() {
        // Unchecks the button without running its click handler, since OnClick binds clicks, not
        // check changes.
        playPauseButton.setChecked(false);
        archiveVideoView.mute();
    }

    /**
     * Asks the server for a still at the archive's current time using the archive token, and hands
     * the reply to a handler for this channel; returns quietly when the channel or the server is
     * not found.
     */
    private void makeScreenshot() {
        Channel channel = MainActivity.settings.getLiveOrLostChannel(archive_channel.id);
        if (channel == null || archiveControl == null) {
            return;
        }
        Server server = MainActivity.settings.getStrongConnection(archive_channel.id, false);
        if (server == null) {
            return;
        }

        server.screenshot(
                channel.id,
                CalendarUtils.convertDateTime(archiveControl.getCurrentTimeInMillis()),
                archiveControl.getToken(),
                new ReceiveScreenshotHandler(getActivity(), channel));
    }

    @OnClick({R.id.btn_calendar, R.id.tv_date, R.id.tv_time})
    void showCalendar()
    {
        // Returns if a calendar is already showing; otherwise stops playback, clears the buffer
        // and switches to DISCRETE mode before opening the dialog.
        if (archive_dialog != null && archive_dialog.isShowing()) {
            return;
        }
        if (!isArchiveViewAttached()) {
            return;
        }

        pauseAudioPlay();
        lastMotion = MotionDirection.IDLE;

        // Очищаем буфер проигрывателя.
        archiveVideoView.clearCache();
        archiveVideoView.resume();

        archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);

        archiveControl.stop(archive_operation_listener);

        // The dialog gets the video view and the archive control; archive_select_time_listener
        // clears archive_dialog when the dialog closes.
        archive_dialog = ArchiveCalendar.newInstance(MainActivity.context, archiveVideoView, archiveControl, archive_select_time_listener);
        archive_dialog.show();
    }

    private boolean isPlayButtonInPlayState() {
        return playPauseButton.isChecked();
    }

    @SuppressWarnings("CodeBlock2Expr")
    @OnClick(R.id.btn_bwd_frame)
    void stepBackwardByFrame() {
        if (!isArchiveViewAttached()) {
            return;
        }

        pauseAudioPlay();

        if (lastMotion != MotionDirection.BACKWARD)
        {
            // Очищаем буфер проигрывателя.
            archiveVideoView.clearCache();

            lastMotion = MotionDirection.BACKWARD;

            archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
        }

        archiveControl.prevFrame(archive_operation_listener);

        // Wake up player
        archiveVideoView.resume();
    }

    @SuppressWarnings("CodeBlock2Expr")
    @OnClick(R.id.btn_fwd_frame)
    void stepForwardByFrame() {
        if (!isArchiveViewAttached()) {
            return;
        }

        pauseAudioPlay();

        // При переходе с режима воспроизведения на режим покадрового воспроизведения плеер
        // должен проиграть оставшиеся в буфере кадры, а потом показать только один кадр разницы.
        if (lastMotion == MotionDirection.PLAY || lastMotion == MotionDirection.IDLE)
        {
            // lastMotion stays PLAY or IDLE here, so repeated forward steps after a pause keep
            // using IMPULSE mode; only other motions switch to DISCRETE and record FORWARD.
            archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.IMPULSE);
        }
        else if (lastMotion != MotionDirection.FORWARD)
        {
            // Очищаем буфер проигрывателя.
            archiveVideoView.clearCache();

            lastMotion = MotionDirection.FORWARD;

            archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
        }

        archiveControl.nextFrame(archive_operation_listener);

        // Wake up player
        archiveVideoView.resume();
    }

    @SuppressWarnings("CodeBlock2Expr")
    @OnClick(R.id.btn_fwd_record)
    void stepForwardByRecord() {
        if (!isArchiveViewAttached()) {
            return;
        }
        // The timeline shows a waiting cursor until the next position arrives.
        timeline.setWaitingCursor();
        pauseAudioPlay();

        if (lastMotion != MotionDirection.FORWARD)
        {
            // Очищаем буфер проигрывателя.
            archiveVideoView.clearCache();

            lastMotion = MotionDirection.FORWARD;

            archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
        }

        archiveControl.nextRecord(archive_operation_listener);

        // Wake up player
        archiveVideoView.resume();
    }

    @SuppressWarnings("CodeBlock2Expr")
    @OnClick(R.id.btn_bwd_record)
    void stepBackwardByRecord() {
        if (!isArchiveViewAttached()) {
            return;
        }
        timeline.setWaitingCursor();
        pauseAudioPlay();

        if (lastMotion != MotionDirection.BACKWARD)
        {
            // Очищаем буфер проигрывателя.
            archiveVideoView.clearCache();

            lastMotion = MotionDirection.BACKWARD;

            archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
        }

        archiveControl.prevRecord(archive_operation_listener);

        // Wake up player
        archiveVideoView.resume();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event reaches the gesture detector first, so single taps toggle the overlay even
        // when the swipe logic below returns early.
        gestureDetector.onTouchEvent(event);
        if (v != archiveVideoView) {
            return false;
        }
        // Swipe stepping needs one finger, a known channel, no running archive playback and a
        // video that is not zoomed in.
        if (event.getPointerCount() != 1 || archive_channel == null) {
            return false;
        }
        if (archiveControl.media_state == ArchiveControl.MediaState.PLAY_ARCHIVE ||
                !archiveVideoView.getVideoLayout().isZoomedOut()) {
            return false;
        }

        final float x = event.getX();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchSlopeDistance = ViewConfiguration.get(this.getContext())
                        .getScaledTouchSlop();
                x_start_drag = x;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                // On release the archive state is requested when the events model is off, and
                // frame motion stops.
                if (!stream_listener.archive_events_model) {
                    archiveControl.state(null);
                }
                archiveControl.stopFrameMotion();
                break;
            case MotionEvent.ACTION_MOVE:
            {
                // dx is the move since the last event and dx0 the move since the press. With a
                // slop of 16: press at 100, move to 110 gives dx0 10 and is ignored, though x_drag
                // still becomes 110; a move to 120 then gives dx 10 and dx0 20, so a forward frame
                // step follows.
                float dx = x - x_drag;
                float dx0 = x - x_start_drag;

                if (Math.abs(dx0) < touchSlopeDistance) {
                    // ignore small movements to prevent accidental frame skip
                    break;
                }

                if ((dx > 1) && (dx0 > 0)) {
                    // Следующий кадр
                    if (lastMotion != MotionDirection.PLAY && lastMotion != MotionDirection.IDLE)
                    {
                        // Очищаем буфер проигрывателя.
                        archiveVideoView.clearCache();
                        lastMotion = MotionDirection.FORWARD;
                        archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
                    }
                    else
                    {
                        // Coming from play or pause, the buffer is kept and IMPULSE mode used, as
                        // for the forward button.
                        archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.IMPULSE);
                        // Wake up player
                        archiveVideoView.resume();
                    }
                    archiveControl.forwardFrameMotion();
                }
                else if ((dx < -1) && (dx0 < 0))
                { // Предыдущий кадр
                    archiveVideoView.clearCache();
                    lastMotion = MotionDirection.BACKWARD;
                    archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
                    // Backward swipes always clear the buffer and ask for backward motion with the
                    // argument 40.
                    archiveControl.backwardFrameMotion(40);
                }
                // Wake up player
                archiveVideoView.resume();
                break;
            }

            default:
                break;
        }

        // Updated for every event that gets this far, including ones inside the slop.
        x_drag = x;

        return v.performClick();
    }

    @Override
    public String getScreenTitle()
    {
        // The title follows the current hardware flag, which onChangeStream and
        // onChangeHardwareArchive can change.
        return isHardware ? MainActivity.context.getString(R.string.archive_hw) : MainActivity.context.getString(R.string.archive);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Any speed change restarts the controls' hide timer. The progress indexes both
        // archive_speeds, whose entries name string resources shown in the label, and
        // speed_values; progress 2, for example, sets speed 0.5.
        toggleOverlayAfterDelay(OVERLAY_ANIMATION_DELAY);
        String[] speeds = MainActivity.context.getResources().getStringArray(R.array.archive_speeds);
        int id = MainActivity.context.getResources().getIdentifier(speeds[progress], "string", MainActivity.context.getPackageName());

        archiveSpeedLabel.setText(
                getResources().getString(R.string.archive_speed, getResources().getString(id)));

        archiveControl.speed = speed_values[progress];
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The new speed is sent to the server only while the archive is playing and the button
        // shows play.
        if (archiveControl.media_state != ArchiveControl.MediaState.PLAY_ARCHIVE) {
            return;
        }
        if (!isPlayButtonInPlayState()) {
            return;
        }
        archiveControl.play(archive_operation_listener);
    }

    @Override
    public void onTokenRequested() {
        // Listeners are detached while a token is being requested.
        stream_listener.onTokenRequested();
    }

    @Override
    public void onTokenReceived(@NonNull String token) {
        // Reattaches the listeners, stores the token and restarts update events with it.
        stream_listener.onCompleteStartedRequest();
        archiveControl.setToken(token);
        archiveControl.stopUpdateEvents();
        archiveControl.startUpdateEvents();
    }

    @Override
    public void onConnected() {
        // From here on, timeline seeks clear the buffer directly instead of being stored as
        // pending.
        isConnected = true;

        archiveControl.calendar(null);

        // If a pending seek is sent, this handler resumes STREAM playback after it completes when
        // the last motion was PLAY; with nothing pending, a saved position is restored or a plain
        // seek is sent.
        PlayAfterSeekHandler handler = new PlayAfterSeekHandler(() -> {
            if (lastMotion == MotionDirection.PLAY) {
                archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.STREAM);

                resumePlaybackFrom(archiveControl.getCurrentTimeInMillis());
            }
        });

        if (stream_listener.startPlayOrSeekRequest(handler)) {
            return;
        }

        if (!archiveControl.restorePosition()) {
            archiveControl.seek(null);
        } else {

            if (lastMotion == MotionDirection.PLAY) {
                archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.STREAM);

                resumePlaybackFrom(archiveControl.getCurrentTimeInMillis());
            }
        }
    }

    /**
     * volatile, so a write made on one thread is seen by reads on another.
     */
    private volatile boolean isConnected = false;

    @Override
    public void onChangeStream(Boolean hardware) {

        // Pauses and clears the player and marks the stream as not connected; the timeline and
        // title are reset only when the hardware flag actually changes.
        archiveVideoView.pause();
        archiveVideoView.clearCache();

        isConnected = false;

        if (hardware != null && isHardware != hardware) {
            isHardware = hardware;
            updateScreenTitle();
            archiveControl.resetTimeline();

            timeline.clear();
        }

        archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
        archiveControl.stopUpdateEvents();
        archiveControl.calendar(null);
        archiveControl.ignoreUpdateEventsWhileOpenArchive();
        // When savePosIfNeeded returns false, one frame is skipped and the current date and time
        // are kept as a pending seek, which onConnected replays.
        if (!archiveControl.savePosIfNeeded()) {
            archiveVideoView.skipFrames(1);
            stream_listener.saveCurrentPosition();
        }
    }

    @Override
    public boolean shouldStartDismiss() {
        // Drag-to-dismiss starts only when the video is not zoomed in.
        return archiveVideoView.isZoomedOut();
    }

    @Override
    public void onDismissProgress(float progress) {
        // With controlsY 800, a height of 200 and progress 0.5, the controls move to 900.
        controls.setY(controlsY + controls.getHeight() * progress);
    }

    @Override
    public void onDismissCompleted() {
        navigateBack();
    }

    @Override
    public void onDismissCanceled() {

    }

    /**
     * Completion handler shared by archive commands: once the feature listener has switched the
     * events model off, each completed command requests the archive state.
     */
    private class ArchiveOperationListener extends JsonResponseHandler {
        @Override
        public void complete(Response response) {
            if (!stream_listener.archive_events_model) {
                archiveControl.state(null);
            }
        }
    }

    /**
     * Runs the base state request first, then the given action.
     */
    private class PlayAfterSeekHandler extends ArchiveOperationListener {

        Runnable action;

        PlayAfterSeekHandler(Runnable action)
        {
            this.action = action;
        }
        @Override
        public void complete(Response response) {
            super.complete(response);

            action.run();
        }
    }

    /**
     * Every callback here does nothing.
     */
    private class ArchiveStateListener implements ArchiveListener.StateListener
    {
        @Override
        public void onSeeking()
        {

        }

        @Override
        public void onPlaying()
        {

        }

        @Override
        public void onStopped()
        {

        }

        @Override
        public void commandWillBeSend()
        {

        }

        @Override
        public void commandDidSended()
        {

        }
    }

    /**
     * Taps on the video toggle the controls; onSingleTapConfirmed fires only once a double tap has
     * been ruled out.
     */
    private class ArchiveControlGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggleOverlay();
            return super.onSingleTapConfirmed(e);
        }
    }

    private class ArchiveDateTimeListener implements ArchiveListener.DateTimeListener
    {
        /**
         * Formats the day part of the archive date.
         */
        private final SimpleDateFormat simple_date_format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

        @Override
        public void onChangeDate(long date) {
            if (leave_screen) {
                return;
            }
            // The date is divided by 1000 to give milliseconds for Date, so 86400000000 becomes
            // 86400000; posting moves the text update onto the view's thread.
            String date_time_str = simple_date_format.format(new Date(date / 1000));
            archiveDate.post(() -> archiveDate.setText(date_time_str));
        }

        @Override
        public void onChangeTime(long time)
        {
            if (leave_screen) {
                return;
            }
            // Moves the cursor, scrolls it into view and shows the time as a duration string, all
            // in one post to the timeline.
            timeline.post(() -> {
                timeline.setCursorAt(time, false);
                timeline.scrollEnsureVisible();

                archiveTime.setText(CalendarUtils.getDurationString(time));
            });

        }
    }

    private class ArchiveTimelineListener implements ArchiveListener.TimelineListener
    {
        @Override
        public void onChangeIntervals(@NonNull ArrayList<Interval> intervals)
        {
            timeline.setIntervals(intervals);
        }

        @Override
        public void onChangeRecords(@NonNull Records records)
        {
            timeline.setRecords(records);
        }
    }

    private class ArchiveTimeSelectionListener implements ArchiveCalendar.OnSelectArchiveTimeListener
    {
        @Override
        public void onSelectArchive(long from, long to)
        {
            // Selection and cancel both clear the dialog state and run the layout again; from and
            // to are not used here.
            archive_dialog = null;
            MainActivity.show_archive_dialog = false;

            updateLayout();
        }

        @Override
        public void onCancel() {
            archive_dialog = null;
            MainActivity.show_archive_dialog = false;

            updateLayout();
        }
    }

    /**
     * Receives stream lifecycle callbacks and holds the pending seek that must survive a
     * reconnect.
     */
    private class ArchiveStreamListener implements ArchiveListener.StreamListener
    {
        /**
         * True until the feature listener fires; while true, operation completions do not request
         * the state.
         */
        private boolean archive_events_model = true;

        /**
         * Starts state and timeline updates and switches the events model off, unless the screen
         * is leaving.
         */
        private final ArchiveListener.FeatureListener archive_feature_listener = () -> {
            if (leave_screen)
                return;
            archiveControl.startUpdateState();
            archiveControl.startUpdateTimeline();
            // Not need update events
            archive_events_model = false;
        };

        /**
         * A timeline drag keeps the controls visible in landscape and seeks at once; if the stream
         * is not connected, the date and timestamp are also kept for onConnected to replay.
         */
        private final TimelineView.OnChangePositionListener timeline_position_listener = new TimelineView.OnChangePositionListener() {
            @Override
            public void onChangePositionRequest(long timestamp) {
                if (leave_screen)
                    return;

                if (isLandscapeOrientation()) {
                    showControlsImmediately();
                    archiveVideoView.hideOverlay(0);
                }
                timeline.setCursorAt(timestamp, true);

                pauseAudioPlay();
                if (isConnected) {
                    archiveVideoView.clearCache();
                } else {
                    pendingSeekData = archiveControl.getCurrentDate();
                    pendingSeekTimestamp = timestamp;
                }
                lastMotion = MotionDirection.SEEK;

                archiveVideoView.setVideoPlaybackMode(MediaPlayer.PlaybackMode.DISCRETE);
                archiveControl.seek(timestamp, archive_operation_listener);

                // Wake up player
                archiveVideoView.resume();
            }
        };

        /**
         * -1 means nothing is pending; both values must be set for startPlayOrSeekRequest to send
         * a seek.
         */
        private long pendingSeekTimestamp = -1;
        private long pendingSeekData = -1;

        @Override
        public void onTokenRequested()
        {
            // Detaches every archive listener until onCompleteStartedRequest reattaches them.
            archiveControl.setArchiveLargeVoidListener(null);
            archiveControl.removeArchiveDateTimeListener(archive_date_time_listener);
            archiveControl.removeArchiveTimelineListener(timeline_listener);
            archiveControl.setArchiveStateListener(null);
            archiveControl.setArchiveFeatureListener(null);
        }

        @Override
        public void onExpiredToken()
        {

        }

        @Override
        public void onStartContinuePlayingStream()
        {
            playPauseButton.setChecked(true);
        }

        @Override
        public void onTokenChanged(String oldValue, String newValue)
        {

        }

        @Override
        public void onChangeStreamQuality() {
        }

        @Override
        public void onStartStream()
        {

        }

        @Override
        public void onFirstFrameSkipNoNeeded()
        {

        }

        @Override
        public void onChangeHardwareArchive()
        {
            // Flips rather than sets, so each callback switches the hardware flag and the title.
            isHardware = !isHardware;
            updateScreenTitle();
        }

        @Override
        public void onStreamTimeout()
        {

        }

        @Override
        public void onRequestingStream()
        {
            // Stops the video while a new stream is being requested.
            archiveVideoView.stop();
        }

        @Override
        public void onTokenRenew(String token)
        {

        }

        @Override
        public void onStopStream()
        {
            // When the stream stops, update events end and the button returns to pause.
            archiveControl.stopUpdateEvents();
            playPauseButton.setChecked(false);
        }

        @Override
        public boolean startPlayOrSeekRequest()
        {
            return startPlayOrSeekRequest(archive_operation_listener);
        }

        public boolean startPlayOrSeekRequest(JsonResponseHandler callback)
        {
            // With the hardware stream and no pending seek, start three minutes
            // before the current time of day (not earlier than midnight).
            if (this.pendingSeekTimestamp == -1 && isHardware)
            {
                // At a wall time of 10:00:00 the day time is 36000000 ms; minus 180000 gives
                // 35820000, stored as 35820 seconds. At 00:02:00 the difference is negative and
                // clamps to 0. The date is stored as milliseconds times 1000.
                long currentMs = CalendarUtils.getCurrentDateInMillis();

                this.pendingSeekData = currentMs * 1000;

                long entimeMs  = Math.max(0, CalendarUtils.getCurrentDayTimeInMillis() - (3 * 60 * 1000));

                this.pendingSeekTimestamp = entimeMs / 1000;
            }

            // Sends the seek with the given callback and clears both values, so each pending seek
            // is sent once; returns false when nothing was pending.
            if ((pendingSeekTimestamp != -1) && (pendingSeekData != -1))
            {
                archiveControl.seek(pendingSeekData, pendingSeekTimestamp, callback);

                pendingSeekData = -1;
                pendingSeekTimestamp = -1;

                return true;
            } else
                return false;
        }

        @Override
        public void onCompleteStartedRequest()
        {
            // Ignored once leaving; otherwise reattaches every listener that onTokenRequested
            // removed.
            if (leave_screen)
                return;

            archiveControl.setArchiveLargeVoidListener(large_void_start_listener);
            archiveControl.addArchiveDateTimeListener(archive_date_time_listener);
            archiveControl.addArchiveTimelineListener(timeline_listener);
            archiveControl.setArchiveStateListener(archive_state_listener);
            archiveControl.setArchiveFeatureListener(archive_feature_listener);
        }

        /**
         * Stored as a pending seek and replayed on the next connect.
         */
        public void saveCurrentPosition() {
            pendingSeekData = archiveControl.getCurrentDate();
            pendingSeekTimestamp = archiveControl.getCurrentTime();
        }
    }

    private class ButtonEventObserver extends DisposableObserver<VideoViewContract.VideoButtons.Name>
    {

        @Override
        public void onNext(VideoViewContract.VideoButtons.Name button) {
            // Only the screenshot button is handled, on the io scheduler.
            switch (button) {
                case SCREENSHOT:
                    makeScreenshot();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(Throwable e) {
            // Errors are only logged; the observer gets no further events until the next onStart
            // subscribes a new one.
            Timber.w("Button events failed: %s", e.getMessage());
        }

        @Override
        public void onComplete() {
            // Ignore
        }
    }

    /**
     * Shared by both fades. An ended fade flips overlayShown and sets the controls to GONE when
     * they are now hidden; a cancelled fade leaves overlayShown as it was and shows the controls.
     */
    private class OverlayAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
            isOverlayAnimating = true;
            controls.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            isOverlayAnimating = false;
            controls.setLayerType(View.LAYER_TYPE_NONE, null);
            ExtensionsKt.negate(overlayShown);
            // Clears the listener so later animate() calls on the same view do not reuse it.
            controls.animate().setListener(null);

            if (!overlayShown.get()) {
                controls.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            isOverlayAnimating = false;
            controls.setLayerType(View.LAYER_TYPE_NONE, null);
            controls.setVisibility(View.VISIBLE);
            controls.animate().setListener(null);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // Ignored
        }
    }

    /**
     * Per-section archive position kept in MainActivity.screen_history and copied to and from the
     * saved bundle.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public static class State {
        @NonNull
        public ChannelId channelId;
        private long currentDate = 0;
        private long currentTime = 0;
        /**
         * Index into speed_values; 3 gives 1x.
         */
        private int speed = 3;
        private boolean isHardware = false;

        public State(@NonNull ChannelId channelId) {
            this.channelId = channelId;
        }

        /**
         * Parses seconds and shifts them by the zone's raw offset; currentDate becomes the
         * returned day value times 1000 and currentTime the seconds after it. With offset 0 and
         * "90061", millis is 90061000; if the day value returned is 86400000, currentDate is
         * 86400000000 and currentTime is (90061000000 - 86400000000) / 1000000 = 3661. A
         * non-numeric string is logged and leaves the state unchanged.
         */
        public void setDate(String date) {
            try {
                long millis = Long.parseLong(date) * 1000 - TimeZone.getDefault().getRawOffset();
                currentDate = (CalendarUtils.getDateInMillisFromTimeInMillis(millis)) * 1000;
                currentTime = (millis * 1000 - currentDate) / 1000000;
            }
            catch (NumberFormatException e) {
                Timber.i("Failed to set archive state time %s", date);
            }
        }
    }

    /**
     * Posts to each parent so the hit rect is read after layout, then grows it by hitAreaSize on
     * every side; a hit rect of 0,0,48,48 with 350 becomes -350,-350,398,398. A parent holds one
     * TouchDelegate, so a later view with the same parent replaces an earlier one.
     */
    private void increaseViewTouchZone(final int hitAreaSize, final View... views) {
        for (View view : views) {
            final View parent = (View) view.getParent();
            parent.post(() -> {
                final Rect bounds = new Rect();
                view.getHitRect(bounds);
                bounds.top -= hitAreaSize;
                bounds.left -= hitAreaSize;
                bounds.bottom += hitAreaSize;
                bounds.right += hitAreaSize;
                parent.setTouchDelegate(new TouchDelegate(bounds, view));
            });
        }
    }

    /**
     * SEEK comes from the timeline and MOTION_UNKNOWN from onStart; the step and swipe handlers
     * compare against these values.
     */
    private enum MotionDirection
    {
        IDLE,

        PLAY,

        SEEK,

        FORWARD,

        BACKWARD,

        MOTION_UNKNOWN
    }
}

/*
 * Shows a saved template as a grid of live video cells, lets the user pick a template from a side
 * panel, and expands one cell to fill the screen. onCreateView restores the template id and
 * fullscreen index from the shared screen history, and switchToShowTemplate rebuilds every cell
 * and the videoViews list. The lifecycle callbacks then start, pause and stop either all cells or
 * only the fullscreen one. Touches on cells go to one shared GestureDetector: a single tap toggles
 * selection and a double tap enters fullscreen; dragging the fullscreen view away or pressing back
 * returns to the grid. fullscreenLayout, fullscreenVideoView and fullscreenIndex are set and
 * cleared together, and a non-null fullscreenVideoView is what marks fullscreen mode.
 */
package dssl.client.screens;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.common.interfaces.DragDismissDelegate;
import dssl.client.common.listeners.SimpleTransitionListener;
import dssl.client.extensions.ConfigurationUtils;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Server;
import dssl.client.restful.Template;
import dssl.client.screens.archive.ScreenArchive;
import dssl.client.util.CloudConnectionManager;
import dssl.client.video.ReceiveScreenshotHandler;
import dssl.client.video.TemplateItemsPanel;
import dssl.client.video.VideoSidebarListener;
import dssl.client.video.v2.videoview.VideoView2;
import dssl.client.video.v2.videoview.VideoViewContract;
import dssl.client.widgets.DragDismissContainer;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import kotlin.jvm.functions.Function4;

import timber.log.Timber;

public class ScreenReview extends Screen
    implements VideoSidebarListener, DragDismissDelegate {

  /**
   * Written to the default shared preferences on every template switch; it holds -1 when no
   * template is shown.
   */
  public static final String PREFERENCE_KEY_CURRENT_TEMPLATE_ID =
    "preference_key_current_template_id";

  /**
   * Bundle keys that carry the screen-history template id and fullscreen index across recreation
   * of the view.
   */
  private static final String KEY_TEMPLATE_ID = "template_id";
  private static final String KEY_FULLSCREEN_INDEX = "fullscreen_index";

  @Inject CloudConnectionManager ccm;

  @BindView(R.id.template_holder) FrameLayout review_layout;
  @BindView(R.id.TemplatesPanelFrame) TemplateItemsPanel panel;
  @BindView(R.id.dismiss_root) DragDismissContainer dismissRoot;

  private Template currentTemplate = null;

  private VideoView2 currentSelectedView = null;

  private LinearLayout fullscreenLayout = null;
  private VideoView2 fullscreenVideoView = null;
  /**
   * The cell's original constraint params, captured on entering fullscreen and put back on exit so
   * the cell returns to its slot in the pattern.
   */
  private ConstraintLayout.LayoutParams fullscreenRestoreParams;
  /**
   * Position of the fullscreen view in videoViews, or -1; saveState copies it into screen history.
   */
  private int fullscreenIndex = -1;
  /**
   * The cell under the current gesture: set on ACTION_DOWN and cleared on up, cancel, or a down
   * that the detector does not consume. DoubleTapListener reads it.
   */
  private VideoView2 touchView;
  private GestureDetector doubleTapDetector;
  /**
   * Holds only cells that have a channel, in the template map's iteration order, which is the
   * order fullscreenIndex refers to.
   */
  private ArrayList<VideoView2> videoViews = new ArrayList<>();

  // Subscriptions
  private CompositeDisposable compositeVideoViewButtonEvents = new CompositeDisposable();

  // Dismiss animation block
  private Function4<View, ViewGroup, Float, Integer, Observable<Float>> dismissalAnimation =
    (view, root, progress, playTime) -> Observable.create(emitter -> {
      // Runs when a drag-dismiss completes. It animates the dragged view's y to the vertical
      // centre of fullscreenLayout (layout 1000 tall, view 400 tall gives y = 300), and it
      // completes at once without waiting for the animator. Both fullscreen fields must still be
      // set when it runs.
      fullscreenVideoView.hideHud();
      ObjectAnimator animator =
        ObjectAnimator.ofFloat(view, "y", (fullscreenLayout.getHeight() - view.getHeight()) / 2);
      animator.start();
      emitter.onComplete();
    });

  public ScreenReview() {
    // Section 1 is also the key used to look up archiveStates in onCreateView.
    screenSection = 1;
    setSectionId(R.layout.screen_review);
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);

    // ccm must be set before populateCcm, which runs during onCreateView through
    // switchToShowTemplate.
    TrassirApp.getAppComponent().inject(this);
  }

  @NonNull @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {

    View v = super.onCreateView(inflater, container, savedInstanceState);
    // Binding must come before any use of panel, dismissRoot or review_layout below.
    ButterKnife.bind(this, v);

    panel.setVideoSidebarListener(this);
    if (MainActivity.isPhoneDevice()) {
      panel.setOrientation(3);
    }
    // One detector serves all cells; the touch listener built in getVideoView feeds it events in
    // root coordinates.
    doubleTapDetector = new GestureDetector(v.getContext(), new DoubleTapListener());

    dismissRoot.setDragDismissDelegate(this);
    dismissRoot.setCompleteAnimation(dismissalAnimation);

    // Saved values overwrite whatever screen_history held, so a recreated screen shows the
    // template it had.
    if (savedInstanceState != null) {
      MainActivity.screen_history.reviewTemplateId = savedInstanceState.getInt(KEY_TEMPLATE_ID);
      MainActivity.screen_history.reviewFullscreenIndex =
        savedInstanceState.getInt(KEY_FULLSCREEN_INDEX);
    }

    // currentTemplate may be null here; switchToShowTemplate then shows only the panel.
    currentTemplate = MainActivity.settings.getTemplate(MainActivity.screen_history.reviewTemplateId);
    switchToShowTemplate();

    int fullscreenIndex = MainActivity.screen_history.reviewFullscreenIndex;
    // This local shadows the field. It is clamped to the cells just built, so a saved index of 3
    // with only 2 video cells becomes -1 and no cell goes fullscreen.
    if (fullscreenIndex >= videoViews.size()) fullscreenIndex = -1;
    if (currentTemplate != null && fullscreenIndex >= 0) {
      showFullscreen(videoViews.get(fullscreenIndex), false);
    }

    // Archive state is restored only if one was stored for this screen's section.
    if (MainActivity.screen_history.archiveStates.get(screenSection) != null) {
      ScreenArchive.restoreArchive();
    }

    return v;
  }

  @Override public void onStart() {
    super.onStart();
    panel.refreshTemplateItems();
    if (currentTemplate != null) {
      panel.setSelectedItem(currentTemplate.getLocalId());
      panel.close();

      // "always" hides buttons at once with no timer, "never" leaves them shown, and any other
      // value starts the hide timer.
      if (MainActivity.settings.app.hide_buttons_timeout.equals("always")) {
        for (VideoView2 videoView : videoViews) videoView.hideButtons(false);
      } else if (!MainActivity.settings.app.hide_buttons_timeout.equals("never")) {
        startHideButtonsTimer();
      }
    }
    startTemplate();
  }

  @Override public void onResume() {
    super.onResume();

    panel.refreshTemplateItems();

    startTemplateUpdates();
  }

  @Override public void onPause() {
    super.onPause();

    stopTemplateUpdates();
  }

  @Override public void onStop() {
    super.onStop();
    stopTemplate();
  }

  @Override public void onDestroyView() {
    // Detaching the delegate and child keeps the container from calling back into a screen whose
    // views are gone.
    dismissRoot.setDragDismissDelegate(null);
    dismissRoot.setDragDismissChild(null);
    super.onDestroyView();
  }

  @Override protected Screen.Type getScreenType() {
    return getScreenType(!isFullscreenVideo());
  }

  @Override public void onSaveInstanceState(@NonNull Bundle outState) {
    // These come from screen_history, not from the current fields, so they reflect the last
    // saveState call or restore.
    outState.putInt(KEY_TEMPLATE_ID, MainActivity.screen_history.reviewTemplateId);
    outState.putInt(KEY_FULLSCREEN_INDEX, MainActivity.screen_history.reviewFullscreenIndex);
    super.onSaveInstanceState(outState);
  }

  @Override public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Only phones react: in landscape the panel becomes INVISIBLE, which keeps its layout space.
    // Tablets, and calls made before the view exists, are ignored.
    if (MainActivity.isTablet() || getView() == null) return;
    panel.setVisibility(ConfigurationUtils.isLandscape(newConfig) ? View.INVISIBLE : View.VISIBLE);
  }

  private void switchToShowTemplate() {
    Timber.d("switchToShowTemplate");
    setKeepScreenOnIfEnabled(true);

    // Stops and drops the old cells and disposes their button subscriptions before new ones are
    // built.
    clearVideoReview();
    updateScreenTitle();
    currentSelectedView = null;

    // The fullscreen fields are reset before the orientation and fullscreen state updates, because
    // those read isFullscreenVideo through isSupportOrientationChanges.
    fullscreenLayout = null;
    fullscreenVideoView = null;
    fullscreenIndex = -1;

    updateOrientationChangesState();
    updateFullscreenState();

    int currentTemplateId = currentTemplate != null ? currentTemplate.getLocalId() : -1;
    PreferenceManager.getDefaultSharedPreferences(this.getContext())
      .edit()
      .putInt(PREFERENCE_KEY_CURRENT_TEMPLATE_ID, currentTemplateId)
      .apply();

    // With no template, only the picker panel is shown and the grid is hidden.
    if (currentTemplate == null) {
      panel.setVisibility(View.VISIBLE);
      review_layout.setVisibility(View.INVISIBLE);
      return;
    }

    Resources res = MainActivity.context.getResources();
    // The template's pattern string must be the name of a layout resource; getIdentifier returns 0
    // when no such layout exists.
    final int patternId = res.getIdentifier(currentTemplate.getPattern(), "layout",
      MainActivity.context.getPackageName());

    // Inflate the template's pattern layout
    ConstraintLayout layout =
      (ConstraintLayout) LayoutInflater.from(getContext()).inflate(patternId, review_layout, false);
    review_layout.addView(layout);
    review_layout.setVisibility(View.VISIBLE);

    panel.setVisibility(View.VISIBLE);
    panel.close();

    boolean hideButtonsTimerDisabled =
      MainActivity.settings.app.hide_buttons_timeout.equals("always");

    // Each map key must be the id name of a LinearLayout cell in the pattern. A cell with no
    // channel gets a plain background view and no VideoView2, so it is absent from videoViews.
    for (Map.Entry<String, ChannelId> key : currentTemplate.getChannels().entrySet()) {
      int id = res.getIdentifier(key.getKey(), "id", MainActivity.context.getPackageName());
      LinearLayout cell = (LinearLayout) review_layout.findViewById(id);
      ChannelId channel = key.getValue();

      if (channel == null || channel.channel.length() == 0) {
        View empty = new View(getActivity());
        empty.setBackgroundResource(R.drawable.video_background);
        cell.addView(empty, new LinearLayout.LayoutParams(-1, -1));
      } else {
        VideoView2 videoView = getVideoView(channel, isSingleTemplate());
        if (hideButtonsTimerDisabled) videoView.hideButtons(false);
        videoViews.add(videoView);

        // Build button click subscription
        ButtonEventObserver observer = new ButtonEventObserver(channel);
        // A disposed CompositeDisposable disposes anything added to it at once, and
        // clearVideoReview disposes it, so a new one is created.
        if (compositeVideoViewButtonEvents.isDisposed()) {
          compositeVideoViewButtonEvents = new CompositeDisposable();
        }
        // The observer joins the composite before it subscribes, so disposing the composite ends
        // this subscription.
        compositeVideoViewButtonEvents.add(observer);
        videoView.getButtonEvents().subscribe(observer);

        cell.addView(videoView);
      }
    }

    // A failure here is only logged, so the grid still appears.
    try {
      populateCcm();
    } catch (Exception e) {
      Timber.e(e);
    }

    if (!hideButtonsTimerDisabled && !MainActivity.settings.app.hide_buttons_timeout.equals("never")) {
      startHideButtonsTimer();
    }
  }

  @Override public void saveState() {
    // onCreateView reads these history values back when the view is rebuilt.
    MainActivity.screen_history.reviewTemplateId =
      currentTemplate != null ? currentTemplate.getLocalId() : -1;
    MainActivity.screen_history.reviewFullscreenIndex = fullscreenIndex;
  }

  @Override protected void hideButtons() {
    super.hideButtons();
    // Hiding can be requested when no view exists; then only the base class part runs.
    if (getView() == null) return;
    for (VideoView2 videoView : videoViews) videoView.hideButtons();
  }

  @Override protected void showButtons() {
    super.showButtons();
    for (VideoView2 videoView : videoViews) videoView.showButtons();
  }

  private void clearVideoReview() {
    if (isFullscreenVideo()) {
      setNavigationButtonAsHome();
    }
    for (VideoView2 videoView : videoViews) {
      videoView.stop();
    }
    compositeVideoViewButtonEvents.dispose();
    videoViews.clear();

    // The bound fields are nulled by unbind, so the layout may already be gone.
    if (review_layout != null) {
      review_layout.removeAllViews();
    }
  }

  @Override public void reassign() {
    super.reassign();

    if (isFullscreenVideo()) {
      while (!fullscreenVideoView.backPressed()) ;
      exitFullscreen();
    }
  }

  @Override public void leave() {
    Timber.i("ScreenReview.leave");
    clearVideoReview();
    super.leave();
  }

  @Override public boolean performInnerBackPressed() {
    // In fullscreen, back is always consumed, and fullscreen is left only when the view's
    // backPressed returns true.
    if (isFullscreenVideo()) {
      if (fullscreenVideoView.backPressed()) {
        exitFullscreen();
      }
      return true;
    }
    // In a one-cell template the press counts as handled only when the cell's backPressed returns
    // false; with no cells the base class decides.
    if (isSingleTemplate() && !videoViews.isEmpty()) {
      return !videoViews.get(0).backPressed();
    }
    return super.performInnerBackPressed();
  }

  @Override public String getScreenTitle() {
    return currentTemplate != null ? currentTemplate.getName()
      : MainActivity.context.getString(R.string.title_section_review);
  }

  @Override public boolean isFullscreen() {
    return isLandscapeOrientation() && isSingleVideo();
  }

  @Override protected boolean isSupportOrientationChanges() {
    return isSingleVideo();
  }

  private boolean isFullscreenVideo() {
    return fullscreenVideoView != null;
  }

  private boolean isSingleTemplate() {
    // The "template_one" pattern marks a one-cell template.
    return currentTemplate != null && "template_one".equals(currentTemplate.getPattern());
  }

  private boolean isSingleVideo() {
    return isFullscreenVideo() || isSingleTemplate();
  }

  private void showFullscreen(@NonNull VideoView2 videoView, boolean fromTouch) {
    allowOrientationChanges();

    // The parent is the LinearLayout cell that switchToShowTemplate added the view to.
    fullscreenLayout = (LinearLayout) videoView.getParent();
    fullscreenRestoreParams = (ConstraintLayout.LayoutParams) fullscreenLayout.getLayoutParams();
    // Bringing the cell to the front makes it draw over its siblings as it grows.
    fullscreenLayout.bringToFront();

    setNavigationButtonAsUp();

    // From a touch, ChangeBounds animates the resize and runs the before step at transition start
    // and the after step at its end; otherwise both run at once.
    if (fromTouch) {
      Transition changeBounds = new ChangeBounds();
      changeBounds.addListener(new ShowFullscreenTransitionListener(videoView));
      TransitionManager.beginDelayedTransition((ViewGroup) fullscreenLayout.getParent(),
        changeBounds);
    } else {
      beforeShowFullscreen(videoView);
      afterShowFullscreen(videoView);
    }

    // Params are set after beginDelayedTransition so that the change to match-parent size is what
    // gets animated.
    fullscreenLayout.setLayoutParams(new ConstraintLayout.LayoutParams(-1, -1));

    this.fullscreenVideoView = videoView;
    this.fullscreenIndex = videoViews.indexOf(videoView);
  }

  private void exitFullscreen() {
    VideoView2 videoView = this.fullscreenVideoView;

    // False only on a phone that is in landscape showing a single video. It is computed before
    // forbidLandscapeOrientation and before the fields are cleared, because isFullscreen reads
    // both.
    boolean isTablet = !MainActivity.isPhoneDevice() || !isFullscreen();

    forbidLandscapeOrientation();
    setNavigationButtonAsHome();

    if (isTablet) { // Animate bounds changes unless a phone is in fullscreen
      Transition changeBounds = new ChangeBounds();
      changeBounds.addListener(new ExitFullscreenTransitionListener(videoView));
      TransitionManager.beginDelayedTransition((ViewGroup) fullscreenLayout.getParent(),
        changeBounds);
    } else {
      beforeExitFullscreen(videoView);
      afterExitFullscreen(videoView);
    }

    // Restoring the saved params after beginDelayedTransition lets ChangeBounds animate the
    // shrink.
    this.fullscreenLayout.setLayoutParams(fullscreenRestoreParams);

    // The fields are cleared at once; the exit transition listener keeps its own reference to the
    // view for its later callbacks.
    this.fullscreenLayout = null;
    this.fullscreenVideoView = null;
    this.fullscreenIndex = -1;
  }

  private void beforeShowFullscreen(@NonNull VideoView2 videoView) {
    // Hide other videos
    for (VideoView2 v : videoViews) {
      if (v != videoView) {
        v.stop();
        v.hideHud();
      }
    }
  }

  private void afterShowFullscreen(@NonNull VideoView2 videoView) {
    // Only the fullscreen view can be dragged to dismiss.
    dismissRoot.setDragDismissChild(videoView);
    videoView.setSingleVideoMode(true);
  }

  private void beforeExitFullscreen(@NonNull VideoView2 videoView) {
    videoView.setSingleVideoMode(false);
    dismissRoot.setDragDismissChild(null);
  }

  private void afterExitFullscreen(@NonNull VideoView2 videoView) {
    for (VideoView2 v : videoViews) {
      if (v != videoView) {
        v.play();
        v.showHud();
      }
    }

    // The HUD is shown again only when the first static child is not fully opaque.
    boolean showHud = videoView.getStaticViewGroup().get(0).getAlpha() != 1;
    // A selection on a different cell is shown again now that the grid is back.
    if (currentSelectedView != null && videoView != currentSelectedView) {
      currentSelectedView.setSelected(true);
    }
    if (showHud) {
      videoView.showHud();
    }
  }

  @Override public void onTemplateEditing(int templateId) { }

  @Override public void onTemplateSelected(Template template) {
    currentTemplate = template;
    switchToShowTemplate();
    // Playback and updates are started here because the lifecycle callbacks that normally start
    // them have already run.
    startTemplate();
    startTemplateUpdates();
  }

  @Override public void onTemplateRemoved(int templateId) {
    MainActivity.settings.removeTemplate(templateId);
    // No template is shown afterwards, whichever template was removed.
    currentTemplate = null;
    switchToShowTemplate();
  }

  private void startTemplate() {
    if (isFullscreenVideo()) {
      fullscreenVideoView.play();
      return;
    }
    for (VideoView2 videoView : videoViews) {
      videoView.play();
    }
  }

  private void startTemplateUpdates() {
    if (isFullscreenVideo()) {
      fullscreenVideoView.startUpdates();
      return;
    }
    for (VideoView2 videoView : videoViews) {
      videoView.startUpdates();
    }
  }

  private void stopTemplateUpdates() {
    if (isFullscreenVideo()) {
      fullscreenVideoView.stopUpdates();
      return;
    }
    for (VideoView2 videoView : videoViews) {
      videoView.stopUpdates();
    }
  }

  private void stopTemplate() {
    if (ScreenReview.this.isFullscreenVideo()) {
      ScreenReview.this.fullscreenVideoView.stop();
      return;
    }
    for (VideoView2 videoView : videoViews) {
      videoView.stop();
    }
  }

  private VideoView2 getVideoView(ChannelId id, boolean singleVideoMode) {
    VideoView2 videoView = new VideoView2(getContext(), null);

    videoView.setLayoutParams(new ConstraintLayout.LayoutParams(-1, -1));

    videoView.setSingleVideoMode(singleVideoMode);
    // Only grid cells get the tap listener, so one-cell templates have no tap selection or
    // tap-to-fullscreen.
    if (!singleVideoMode) {
      videoView.setOnTouchListener((v, event) -> {
        // In fullscreen, a touch that does not continue a gesture started here is left to the
        // video view.
        if (ScreenReview.this.isFullscreenVideo() && ScreenReview.this.touchView == null) {
          return false;
        }

        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
          ScreenReview.this.touchView = (VideoView2) v;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
          ScreenReview.this.touchView = null;
        }

        // Moves the event from cell coordinates to root coordinates so that taps on different
        // cells share one space for the detector's double-tap distance check. A tap at (10,10) in
        // a cell whose left edge is at 500 becomes (510,10).
        Rect delta = new Rect();
        View touchAreaView = (View) v.getParent();
        touchAreaView.getDrawingRect(delta);
        ViewGroup root = (ViewGroup) touchAreaView.getParent();
        root.offsetDescendantRectToMyCoords(touchAreaView, delta);

        // A copy is offset so that the original event stays in cell coordinates.
        MotionEvent e = MotionEvent.obtain(event);
        e.offsetLocation(delta.left, delta.top);

        boolean isPerformed = ScreenReview.this.doubleTapDetector.onTouchEvent(e);
        // A first down is not consumed because onDown returns false, so touchView is cleared after
        // DoubleTapListener.onDown has copied it; a second down that forms a double tap is
        // consumed and keeps touchView until up.
        if (!isPerformed && action == MotionEvent.ACTION_DOWN) {
          ScreenReview.this.touchView = null;
        }
        return isPerformed;
      });
    }

    videoView.setChannel(id);
    videoView.setContainer(dsslScreenLayout);
    return videoView;
  }

  private void setSelected(VideoView2 videoView, boolean selected) {
    // At most one cell is selected: selecting a new cell deselects the previous one.
    if (currentSelectedView != null && currentSelectedView != videoView) {
      currentSelectedView.setSelected(false);
    }
    videoView.setSelected(selected);
    currentSelectedView = selected ? videoView : null;
  }

  @Override public boolean shouldStartDismiss() {
    // Drag-dismiss starts only in fullscreen, fully zoomed out, and in live mode.
    return isFullscreenVideo()
      && fullscreenVideoView.isZoomedOut()
      && fullscreenVideoView.getUiMode() == VideoViewContract.VideoMode.LIVE;
  }

  @Override public void onDismissProgress(float progress) {
    setNavigationProgress(progress);
  }

  @Override public void onDismissCompleted() {
    exitFullscreen();
  }

  @Override public void onDismissCanceled() {
    // A cancelled drag restores the up button that setNavigationProgress was moving toward home.
    setNavigationButtonAsUp();
  }

  private void populateCcm() {
    // A set, so several channels on one server add its guid once; invalid channels, empty cells
    // and cloud cameras are skipped.
    Set<String> guids = new HashSet<>();
    for (Map.Entry<String, ChannelId> key : currentTemplate.getChannels().entrySet()) {
      ChannelId channel = key.getValue();
      if (channel != null && channel.isValid() && !channel.fromCloudCamera) {
        guids.add(channel.server);
      }
    }
    ccm.forcePutByGuids(guids);
  }

  /**
   * One observer per cell, bound to that cell's channel; only SCREENSHOT acts, and a press is
   * ignored unless both a live or lost channel and a strong connection are found.
   */
  private class ButtonEventObserver
      extends DisposableObserver<VideoViewContract.VideoButtons.Name> {

    private ChannelId channelId;

    public ButtonEventObserver(ChannelId channelId) {
      this.channelId = channelId;
    }

    @Override public void onNext(VideoViewContract.VideoButtons.Name buttonName) {
      switch (buttonName) {
        case SCREENSHOT:
          Channel c = MainActivity.settings.getLiveOrLostChannel(channelId);
          Server s = MainActivity.settings.getStrongConnection(channelId);
          if (c != null && s != null) {
            s.screenshot(c.id, new ReceiveScreenshotHandler(ScreenReview.this.getActivity(), c));
          }
          break;
        default:
          break;
      }
    }

    @Override public void onError(Throwable e) {
      // After an error the observer receives no more events, so this cell's buttons stop acting
      // until the template is rebuilt.
      Timber.w("Button events failed: %s", e.getMessage());
    }

    @Override public void onComplete() { }
  }

  private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Holds the cell from the first down of a possible double tap, because touchView may already
     * be cleared when the later callbacks run.
     */
    private VideoView2 savedTouchView;

    @Override public boolean onDown(MotionEvent e) {
      savedTouchView = touchView;
      return false;
    }

    /**
     * Fires after the double-tap timeout with no second tap, and toggles the cell's selection.
     */
    @Override public boolean onSingleTapConfirmed(MotionEvent e) {
      setSelected(savedTouchView, !savedTouchView.isSelected());
      savedTouchView = null;
      return true;
    }

    @Override public boolean onDoubleTapEvent(MotionEvent e) {
      final int action = e.getAction();
      if (action == MotionEvent.ACTION_DOWN) {
        // A second tap on a different cell counts as a single tap on that cell; a second tap on
        // the same cell opens it fullscreen with animation.
        if (savedTouchView != touchView) {
          savedTouchView = touchView;
          return onSingleTapConfirmed(e);
        }
        showFullscreen(savedTouchView, true);
      } else if (action == MotionEvent.ACTION_UP) {
        savedTouchView = null;
      }
      return true;
    }
  }

  /**
   * Ties the before and after fullscreen steps to the start and end of the ChangeBounds
   * transition.
   */
  private class ShowFullscreenTransitionListener extends SimpleTransitionListener {

    private VideoView2 videoView;

    ShowFullscreenTransitionListener(@NonNull VideoView2 videoView) {
      this.videoView = videoView;
    }

    @Override public void onTransitionStart(@NonNull Transition transition) {
      beforeShowFullscreen(videoView);
    }

    @Override public void onTransitionEnd(@NonNull Transition transition) {
      afterShowFullscreen(videoView);
    }
  }

  /**
   * Ties the before and after exit steps to the start and end of the ChangeBounds transition.
   */
  private class ExitFullscreenTransitionListener extends SimpleTransitionListener {

    private VideoView2 videoView;

    ExitFullscreenTransitionListener(@NonNull VideoView2 videoView) {
      this.videoView = videoView;
    }

    @Override public void onTransitionStart(@NonNull Transition transition) {
      beforeExitFullscreen(videoView);
    }

    @Override public void onTransitionEnd(@NonNull Transition transition) {
      afterExitFullscreen(videoView);
    }
  }
}

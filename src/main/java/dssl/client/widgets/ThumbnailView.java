/*
 * Shows one channel's thumbnail in a frame, with a progress spinner and an offline text label, and
 * keeps it current by subscribing to channel and thumbnail events while the view is attached to a
 * window. setChannel stores the channel id and, once attached, subscribes to an enumeration of
 * that channel and to the channel scanner. Incoming events ask the shared thumbnail manager to
 * load a cached image through one of two callback classes: one for normal channels and one for
 * lost channels. When no cached image exists, the callbacks request one from the server and fall
 * back to shared placeholder bitmaps, which isThumbnailDrawable tells apart from real thumbnails.
 * Window visibility changes drop and restore the subscription, keeping the channel id in
 * hidden_channel_id in between.
 */
package dssl.client.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.eventbus.EventFilter;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.EnumerateChannels;
import dssl.client.events.ScanningChannelsEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.events.UpdateThumbnailEvent;
import dssl.client.extensions.RunBehavior;
import dssl.client.extensions.ViewUtils;
import dssl.client.network.request.HttpsRequest;
import dssl.client.network.request.Request;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.DeviceHealth;
import dssl.client.restful.LostChannel;
import dssl.client.restful.Server;
import dssl.client.services.ThumbnailManager;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.json.JSONObject;

import timber.log.Timber;

public class ThumbnailView extends FrameLayout {
    /**
     * Shared by all instances and filled once in init; isGeneratedBitmap recognises these
     * placeholders by identity, so they must never be replaced with copies.
     */
    private static final Bitmap BITMAP_TRASSIR_BLUE = Bitmap.createBitmap(177, 144, Bitmap.Config.RGB_565);
    private static final Bitmap BITMAP_TRANSPARENT  = Bitmap.createBitmap(177, 144, Bitmap.Config.ALPHA_8);
    /**
     * Decoded once in init, so it is null until the first view outside edit mode has been
     * constructed.
     */
    private static       Bitmap default_channel_bitmap = null;
    /**
     * compareAndSet lets exactly one construction paint the shared bitmaps, even if views are
     * built on several threads.
     */
    private static       AtomicBoolean isInitialized = new AtomicBoolean(false);
    /**
     * When true, switching to a different channel keeps the old image on screen instead of
     * resetting to the placeholder.
     */
    public boolean animateFromAnotherChannel = false;
    Drawable locked_drawable = null;

    private boolean channelStatusLocked = false; //when set, channelStatusView is left untouched
    private TextView channelStatusView = null; //channel online/offline use just this view

    private boolean       animateFromTransparent = true;
    private boolean       preview_mode = false;
    /**
     * Volatile because callbacks such as thumbnailNotFound read it off the UI thread, while
     * setChannel, show and resetChannelId write it.
     */
    private volatile ChannelId  channel_id = null;
    /**
     * Non-null means the view is hidden; hide returns early while it is set, so a second hide
     * cannot overwrite the saved id with null.
     */
    private          ChannelId  hidden_channel_id = null;
    private       RecyclingImageView image = null;
    private       ProgressBar progress = null;
    private           String     cacheKey;
    private           int        maxHeight;
    private       boolean    attachedToWindow = false;
    /**
     * Compared in onWindowVisibilityChanged so that only real transitions call show or hide.
     */
    private           int        previous_visibility = View.VISIBLE;
    /**
     * Set by every channel event and reset by setChannel; onFinishSubscribe uses it to show the
     * placeholder only when an enumeration ends without any channel arriving.
     */
    private       boolean    channel_found = false;

    /**
     * Thumbnail manager callback for a normal channel; it keeps the id it was created for, so UI
     * work posted later is dropped once the view shows another channel.
     */
    private class UpdateChannelThumbnail extends ThumbnailManager.SetThumbnailImage {
        private ChannelId updated_channel_id = null;
        private boolean iamOfflineCloudCamera = false;

        public UpdateChannelThumbnail (ChannelId channel_id) {
            this.updated_channel_id = channel_id;
            this.iamOfflineCloudCamera = false;
            Cloud cloud = Cloud.getInstance();
            // The offline state is computed once, at creation. A cloud camera counts as offline
            // when the camera is known and either its channel is lost or its connection is
            // DISCONNECTED; other channels are never offline here.
            if (channel_id.fromCloudCamera && cloud != null) {
                CloudCamera camera = cloud.getCameraByDeviceGuid(channel_id.server);
                Channel channel = MainActivity.settings.getChannel(channel_id);
                boolean isChannelLost = false;
                if (channel != null) {
                    isChannelLost = channel.isLost();
                }
                this.iamOfflineCloudCamera = camera != null && (isChannelLost || camera.health.health_connection_state == DeviceHealth.HealthConnectionState.DISCONNECTED);
            }
        }
        public void setAlphaToImage (float value) {
            ThumbnailView.this.image.setAlpha(value);
        }
        /**
         * Shows the image. For an offline camera it then dims the image to 0.2 and centres the
         * offline text on the main thread; otherwise it hides the text and restores full alpha.
         */
        public void setThumbnailToImageView (RecyclingBitmapDrawable drawable) {
            ThumbnailView.this.setBitmapDrawable(drawable);
            if (iamOfflineCloudCamera) {
                MainActivity.runOnMainThread(() -> {
                    if (!channelStatusLocked) {
                        // By the time this posted code runs, the view may already show a different
                        // channel.
                        if (!isEqualChannelId(updated_channel_id)) return;
                        channelStatusView.setVisibility(View.VISIBLE); // offline text
                        setAlphaToImage(0.2f);
                        channelStatusView.setGravity(Gravity.CENTER);
                    }
                });
            } else {
                MainActivity.runOnMainThread(() -> {
                    if (!channelStatusLocked) {
                        channelStatusView.setVisibility(View.INVISIBLE); // no text
                    }
                });
                setAlphaToImage(1.0f);
            }
        }
        public boolean needProcessing () {
            return false;
        }
        /**
         * Puts up the gray placeholder, hides the spinner, asks the server for a fresh image, then
         * posts a check that falls back to the default bitmap if no real thumbnail has arrived.
         */
        public void thumbnailNotFound () {
            long delay = 0; // ms before the placeholder check runs
            if (iamOfflineCloudCamera || isThumbnailDrawable(image.getDrawable())) {
                enableGrayImageDrawable();
            }
            if (!preview_mode) {
                MainActivity.runOnMainThread(() -> progress.setVisibility(View.INVISIBLE));
            }
            ChannelId update_channel_id = channel_id; // snapshot of the volatile field before it may change
            Server server = MainActivity.settings.getStrongServer(update_channel_id);
            if (server != null && update_channel_id != null) {
                Channel channel = server.getChannel(update_channel_id.channel);
                if (channel != null) {
                    // Elapsed time in milliseconds since the channel's last thumbnail update,
                    // which is stored in microseconds.
                    long last_update_thumbnail_msec = System.currentTimeMillis() - channel.last_update_thumbnail/1000; // mksec to msec
                    // Example: an update 2500 ms ago gives 2500 <= 4000, so delay is 4000; an
                    // update 10000 ms ago leaves delay at 0. A missing server or channel also
                    // gives 4000.
                    if (channel.last_update_thumbnail <= 0 || last_update_thumbnail_msec <= 4000) {
                        delay = 4000;
                    }
                } else {
                    delay = 4000;
                }
            } else {
                delay = 4000;
            }
            // The request is sent regardless of delay; the delay only defers the placeholder,
            // giving the request time to deliver a real image.
            requestThumbnailFromServer();
            MainActivity.runOnMainThread(() -> {
                if (!isEqualChannelId(updated_channel_id)) return;
                // If a real thumbnail arrived during the delay, it is left in place.
                if (!isThumbnailDrawable(image.getDrawable())) {
                    image.setImageBitmap(default_channel_bitmap); // default thumbnail image
                    if (!channelStatusLocked && iamOfflineCloudCamera) { // showing offline cloud camera
                        channelStatusView.setVisibility(View.VISIBLE); // offline text
                        // An offline default image stays at full alpha with the text at the
                        // bottom, unlike an offline real image, which is dimmed with the text
                        // centred.
                        setAlphaToImage(1.0f);
                        channelStatusView.setGravity(Gravity.BOTTOM);
                    } else if (!channelStatusLocked) {
                        channelStatusView.setVisibility(View.INVISIBLE); // no text
                    }
                }
            }, delay);
        }
    };

    /**
     * Thumbnail manager callback for a lost channel; the server is asked for its image at most
     * once, tracked by the flag on the LostChannel.
     */
    private class UpdateZombieThumbnail extends ThumbnailManager.SetThumbnailImage {
        private LostChannel zombie = null;
        private RecyclingBitmapDrawable   reflected_thumbnail = null;

        public UpdateZombieThumbnail (LostChannel zombie) {
            this.zombie = zombie;
        }

        public void setThumbnailToImageView (RecyclingBitmapDrawable drawable) {
            ThumbnailView.this.setBitmapDrawable(drawable);
        }

        public boolean needProcessing () {
            return false;
        }

        public void thumbnailNotFound () {
            Server server = MainActivity.settings.getStrongServer(zombie.id.server);
            // Gives up when a request was already made, the server is unknown, or the channel was
            // removed; it then shows the gray placeholder and hides the spinner on the UI thread.
            if (zombie.getThumbnailRequested() || server == null || zombie.getRemoved()) {
                ViewUtils.runOnUiThread(ThumbnailView.this, RunBehavior.SYNC, () -> {
                    enableGrayImageDrawable();
                    progress.setVisibility(View.INVISIBLE);
                    return Unit.INSTANCE;
                });
                return;
            }
            Request request = server.makeRequest();
            // The queue name includes the server id, so lost-channel requests are grouped per
            // server.
            request.setQueueName("Zombies for " + server.id);
            server.updateThumbnail(zombie.id, cacheKey, request);
            zombie.setThumbnailRequested(true);
        }
    };


    /**
     * cacheKey stays null and maxHeight stays 0 here, so onMeasure applies no height cap.
     */
    public ThumbnailView (Context context) {
        super(context);
        init();
    }

    public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // maxHeight defaults to 0, meaning no cap, and a missing cacheKey becomes the empty
        // string.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ThumbnailView, 0, 0);
        try {
            maxHeight = a.getDimensionPixelSize(R.styleable.ThumbnailView_maxHeight, 0);
            cacheKey = a.getString(R.styleable.ThumbnailView_cacheKey);
            if (cacheKey == null) {
                cacheKey = "";
            }
        } finally {
            // Recycled in finally so the styled attributes are released even if reading them
            // throws.
            a.recycle();
        }
        init();
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * init runs first so the child views exist before setChannel; the subscription itself waits
     * until the view is attached.
     */
    public ThumbnailView(Context context, ChannelId channel_id) {
        super(context);
        init();
        this.setChannel(channel_id);
    }
    public void setScaleType(ImageView.ScaleType scaleType){
        if (image != null)
            image.setScaleType(scaleType);
    }
    /**
     * Returns without sending anything if any needed piece is missing.
     */
    private void requestThumbnailFromServer() {
        // pick the connection that serves this channel; cloud cameras go through their home node session
        Server server = MainActivity.settings.getStrongConnection(channel_id);
        if (server == null) return;

        HttpsRequest request = null;
        if (server instanceof CloudCamera) {
            Cloud cloud = Cloud.getInstance();
            // A cloud camera is reached through its home node: it needs a non-empty nodeKey and a
            // stored session holding both a node address and a session id.
            if (!(server.nodeKey != null && server.nodeKey.length() > 0))
                return;

            JSONObject session = cloud.homeNodeSessions.optJSONObject(server.nodeKey);
            if (session == null)
                return;

            String node = session.optString("node", "");
            String sid = session.optString("sid", "");
            if (node.length() == 0 || sid.length() == 0)
                return;
            request = cloud.makeRequest();
            // The request goes over https to the session's node and carries its sid; every cloud
            // channel shares one queue.
            request.setServerAddress("https://" + node);
            request.setServerSessionId(sid);
            request.setQueueName("Thumbnails for cloud channels");
        } else {
            request = server.makeRequest();
            // Other servers get their own request queue, named after the server.
            request.setQueueName("Thumbnails " + server.getName());
        }
        server.updateThumbnail(channel_id, cacheKey, request);
    }

    /**
     * image is only looked up outside edit mode, so this relies on init having found it.
     */
    public void setKeepAspectRatio (boolean keep_aspect_ratio) {
        image.setUseDrawableRatio(keep_aspect_ratio);
    }
    /**
     * Acts only once per channel selection, because setChannel resets channel_found to false.
     */
    public void onFinishSubscribe () {
        if (!channel_found) {
            channel_found = true;
            enableGrayImageDrawable();
            if (preview_mode) return; // progress is not handled in preview mode
            MainActivity.runOnMainThread(() -> progress.setVisibility(View.INVISIBLE));
        }
    }
    /**
     * Marks the channel as found and asks the thumbnail manager for the cached image, with the
     * lost-channel callback handling a miss.
     */
    public void onZombie (LostChannel zombie_channel) {
        channel_found = true;
        MainActivity.thumbnails.setThumbnailImage(zombie_channel.id, cacheKey, new UpdateZombieThumbnail(zombie_channel));
    }

    public void onAdded (Channel channel) {
        onThumbnailReceived(channel.id);
    }

    /**
     * Only marks the channel as found; the current image is left as it is.
     */
    public void onRemoved (Channel channel) {
        channel_found = true;
    }

    /**
     * channel_found is set before the null check, so a null id still counts as an answer.
     */
    public void onThumbnailReceived (ChannelId channel_id) {
        channel_found = true;
        if (channel_id == null) return;

        MainActivity.thumbnails.setThumbnailImage(channel_id, cacheKey, new UpdateChannelThumbnail(channel_id));
    }

    @Subscribe
    @UiThread
    public void receiveChannel (Channel channel) {
        // Logged under a tag built from the runtime class name, so subclasses log under their own
        // name.
        Timber.d("ThumbnailView:" + ThumbnailView.this.getClass().getSimpleName(), "receiveChannel "+ SubscriptionWindow.getChannelSubscription()+":"+channel.id.getChannelId());
        image.setCustomAspectRatio(channel.ratio_value);
        // Branches on the thumbnail timestamp and the have_thumbnail flag; in every case the
        // cached image is then requested through onThumbnailReceived.
        if(channel.last_update_thumbnail>0 && !channel.have_thumbnail){
            //thumbnail is loading: show the default image
            image.setImageBitmap(ThumbnailView.default_channel_bitmap);
        }else if (channel.last_update_thumbnail==0 && !channel.have_thumbnail){
            //no thumbnail available: replace a shown thumbnail with the gray placeholder
            if (isThumbnailDrawable(image.getDrawable())){
                enableGrayImageDrawable();
            }
        }else{
            //thumbnail available: request it from the server
            requestThumbnailFromServer();
        }
        onThumbnailReceived(channel.id);
    }

    /**
     * While an update is running, this clears requestWillBeIgnored on the event.
     */
    @Subscribe(tagged = Subscribe.Tags.Running)
    public void receiveThumbnailStarting(UpdateThumbnailEvent event) {
        event.requestWillBeIgnored = false;
    }

    /**
     * Referenced by name as the filter of the requested and failed handlers; it returns
     * preview_mode.
     */
    @EventFilter
    public boolean ignorePreviewMode(UpdateThumbnailEvent ignored) {
        return this.preview_mode;
    }
    @Subscribe(filter = "ignorePreviewMode", tagged = Subscribe.Tags.Requested)
    @UiThread
    public void receiveThumbnailRequested(UpdateThumbnailEvent event) {
        // The spinner appears only when no real thumbnail is shown, so a refresh does not cover an
        // existing image.
        if (!isThumbnailDrawable(image.getDrawable())) {
            progress.setVisibility(View.VISIBLE);
        }
    }
    @Subscribe(filter = "ignorePreviewMode", tagged = Subscribe.Tags.Failed)
    @UiThread
    public void receiveThumbnailFailure(UpdateThumbnailEvent ignored) {
        progress.setVisibility(View.INVISIBLE);
    }
    @Subscribe(tagged = Subscribe.Tags.Complete)
    public void receiveThumbnailComplete(UpdateThumbnailEvent event) {
        Timber.d("ThumbnailView:" + ThumbnailView.this.getClass().getSimpleName(), "complete update Thumbnail "+SubscriptionWindow.getChannelSubscription()+":" + channel_id);
        // Uses the view's current channel id, not one taken from the event.
        onThumbnailReceived(channel_id);
    }
    @Subscribe(tagged = Subscribe.Tags.Finish)
    public void receiveThumbnailFinished(UpdateThumbnailEvent ignored) {
        onFinishSubscribe();
    }

    /**
     * Each time the channel scanner restarts, a fresh thumbnail is requested.
     */
    @Subscribe(tagged = Subscribe.Tags.Restarting)
    public void timeForUpdatingThumbnail(ScanningChannelsEvent ignored) {
        requestThumbnailFromServer();
    }

    public void setChannelPreview(ChannelId new_channel_id) {
        // Set before setChannel, and nothing in this class resets it.
        this.preview_mode = true;
        this.setChannel(new_channel_id);
    }

    public void disableFadeInAnimation() {
        this.animateFromTransparent = false;
    }
    /**
     * A null id drops the subscription and clears the channel. The same id only resubscribes. A
     * different id unsubscribes first, so the old channel stops sending events, then subscribes to
     * the new one.
     */
    public void setChannel(ChannelId new_channel_id) {
        if (new_channel_id != null) {
            if (this.channel_id != null) {
                //check if the new value equals the old value. not reset any thing.
                if (this.channel_id.equals(new_channel_id)) {
                    // Returning here skips the resets below, so channel_found and
                    // hidden_channel_id keep their values when the same id is set again.
                    subscribeToChannelThumbnail();
                    return;
                }
                unsubscribeFromChannelThumbnail();
                if(!animateFromAnotherChannel){
                    resetImageDrawable(); // hide progress
                    enableGrayImageDrawable(); // show the gray placeholder
                }
            }
            this.channel_id = new_channel_id;
            subscribeToChannelThumbnail();
        } else {
            if (this.channel_id != null) {
                unsubscribeFromChannelThumbnail();
            }
            resetImageDrawable(); // hide progress
            this.channel_id = null;
        }
        // Reset for both a new channel and null, so onFinishSubscribe and hide start over.
        channel_found = false;
        hidden_channel_id = null;
    }

    public boolean isEqualChannelId(ChannelId test_channel_id) {
        return this.channel_id != null && test_channel_id != null && this.channel_id.equals(test_channel_id);
    }

    /**
     * Unsubscribes while channel_id still holds the old id, so the matching subscription is the
     * one removed.
     */
    public void resetChannelId() {
        unsubscribeFromChannelThumbnail();
        this.channel_id = null;
        resetImageDrawable();
    }

    public ChannelId getChannelId() {
        return this.channel_id;
    }

    /**
     * A valid drawable is shown, a null one brings back the gray placeholder, and a non-null
     * invalid one leaves the current image. In all three cases the spinner is hidden.
     */
    public void setBitmapDrawable(RecyclingBitmapDrawable bitmap_drawable) {
        if (bitmap_drawable != null && bitmap_drawable.isValid()) {
            // When nothing is shown yet, the transparent bitmap is put in place first, unless
            // fade-in was disabled.
            if (animateFromTransparent && image.getDrawable() == null) {
                enableBlackImageDrawable();
            }
            image.setImage(bitmap_drawable);
        } else if (bitmap_drawable == null){
            enableGrayImageDrawable();
        }
        progress.setVisibility(View.INVISIBLE);
        invalidate();
    }

    /**
     * Locks the status label: every path that checks channelStatusLocked leaves the label hidden
     * from now on.
     */
    public void doNotUpdate() {
        this.channelStatusLocked = true;
        this.channelStatusView.setVisibility(View.GONE);
    }

    private void init () {
        if (!isInEditMode())
            MainActivity.thumbnails.thumbnailViewCount++;

        if (isInitialized.compareAndSet(false, true)) {
            Canvas c_trans = new Canvas(BITMAP_TRANSPARENT);
            Paint  paint_trans = new Paint();
            paint_trans.setColor(Color.TRANSPARENT);
            c_trans.drawPaint(paint_trans);
            Canvas c_brand = new Canvas(BITMAP_TRASSIR_BLUE);
            Paint  paint_brand = new Paint();
            paint_brand.setColor(getResources().getColor(R.color.colorSurface));
            c_brand.drawPaint(paint_brand);
            default_channel_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumbnail);
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.thumbnail, this);
        // Attached to this frame; the offline label is then found by id and centred over the
        // thumbnail.
        inflater.inflate(R.layout.rtsp_video_offline, this, true); //channelStatusView
        channelStatusView = (TextView) findViewById(R.id.channel_offline_text);
        channelStatusView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        channelStatusView.setVisibility(View.INVISIBLE);
        channelStatusView.setGravity(Gravity.CENTER);
        // In the layout editor, setup stops here, so image and progress stay null.
        if (isInEditMode()) return;
        image = (RecyclingImageView) findViewById(R.id.thumbnail_image);
        image.setAdjustViewBounds(true);
        //add init aspect ratio if image view exists
        if (channel_id != null) {
            image.setCustomAspectRatio(MainActivity.settings.getChannel(channel_id).ratio_value);
        }
        progress = (ProgressBar) findViewById(R.id.thumbnail_progress);
        // When the app setting asks for it, the aspect ratio is kept.
        if (MainActivity.settings != null){
            if (MainActivity.settings.app.aspect_ratio) image.setKeepAspectRatio(true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example with maxHeight 200: AT_MOST 500 becomes AT_MOST 200, EXACTLY 150 stays EXACTLY
        // 150, and UNSPECIFIED becomes AT_MOST 200.
        if (maxHeight > 0) {
            int hSize = MeasureSpec.getSize(heightMeasureSpec);
            int hMode = MeasureSpec.getMode(heightMeasureSpec);
            switch (hMode) {
                case MeasureSpec.AT_MOST:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(hSize, maxHeight), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(hSize, maxHeight), MeasureSpec.EXACTLY);
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    /**
     * True for anything other than a shared placeholder. Null and bitmap-less drawables give
     * false; unknown drawable types give true.
     */
    private boolean isThumbnailDrawable (Drawable drawable) {

        if (drawable == null) {
            return false;
        }

        if(drawable instanceof BitmapDrawable){
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            if(bitmap== null) return false;
            return !isGeneratedBitmap(bitmap);
        }

        // Only layer 1, the layer a transition ends on, decides the result; a transition with one
        // layer counts as a thumbnail.
        if (drawable instanceof TransitionDrawable) {
            TransitionDrawable transition = (TransitionDrawable) drawable;
            boolean result = true;
            int layers = transition.getNumberOfLayers();
            if (layers > 1) {
                drawable = transition.getDrawable(1);
                result = isThumbnailDrawable(drawable);
            }
            return result;
        }

        if (drawable instanceof RecyclingTransitionDrawable) {
            RecyclingTransitionDrawable transition = (RecyclingTransitionDrawable) drawable;
            boolean result = true;
            int layers = transition.getNumberOfLayers();
            if (layers > 1) {
                drawable = transition.getDrawable(1);
                result = isThumbnailDrawable(drawable);
            }
            return result;
        }

        return true;
    }

    /**
     * Compares references, so a copy of a placeholder would count as a real thumbnail.
     */
    private boolean isGeneratedBitmap(Bitmap bitmap) {
        return BITMAP_TRANSPARENT == bitmap || BITMAP_TRASSIR_BLUE == bitmap || default_channel_bitmap == bitmap;
    }
    public void enableBlackImageDrawable() {
        enableBitmap(BITMAP_TRANSPARENT);
    }

    public void enableGrayImageDrawable() {
        enableBitmap(BITMAP_TRASSIR_BLUE);
    }
    public void enableDefaultImageDrawable() {
        enableBitmap(default_channel_bitmap);
    }


    /**
     * The bitmap is set through ViewUtils with SYNC behaviour, so callers on other threads can use
     * the enable methods.
     */
    private void enableBitmap(Bitmap bitmap) {
        ViewUtils.runOnUiThread(this, RunBehavior.SYNC, () -> {
            image.setImageBitmap(bitmap);
            return Unit.INSTANCE;
        });
    }

    private void resetImageDrawable() {
        ViewUtils.runOnUiThread(this, RunBehavior.SYNC, () -> {
            progress.setVisibility(View.INVISIBLE);
            return Unit.INSTANCE;
        });
    }

    /**
     * Pairs with unlock, which puts this drawable back and releases it; calling unlock without
     * lock passes null.
     */
    public void lock () {
        this.locked_drawable = image.getDrawable();
        image.lockDrawable(locked_drawable, "ThumbnailView.lock");
    }

    public void unlock() {
        image.setImage(locked_drawable);
        image.unlockDrawable(locked_drawable, "ThumbnailView.unlock");
        this.locked_drawable = null;
    }

    /**
     * Saves the id before the settings check, so show can restore the channel even when settings
     * are missing.
     */
    public void hide () {
        if (this.hidden_channel_id != null) return;

        hidden_channel_id = channel_id;
        if (MainActivity.settings == null) return;

        resetChannelId();
        // The spinner is hidden outside preview mode only.
        if(!preview_mode && progress.getVisibility() == View.VISIBLE){
            ViewUtils.runOnUiThread(this, RunBehavior.SYNC, () -> {
                progress.setVisibility(View.INVISIBLE);
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Restores the saved id and resubscribes, then clears the marker so the next hide works again.
     */
    public void show () {
        if (hidden_channel_id != null) {
            channel_id = hidden_channel_id;
            subscribeToChannelThumbnail();
            hidden_channel_id = null;
        }
    }

    @Override
    protected void onWindowVisibilityChanged (int view_visibility) {
        super.onWindowVisibilityChanged(view_visibility);

        // Example: VISIBLE to GONE calls hide, GONE to INVISIBLE calls hide again, which returns
        // at once, and INVISIBLE to VISIBLE calls show.
        if (previous_visibility != view_visibility) {
            if (view_visibility == VISIBLE) {
                show();
            } else {
                hide();
            }
        }

        previous_visibility = view_visibility;
    }

    /**
     * Drops any remaining subscription and lowers the view count when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        unsubscribeFromChannelThumbnail();
        MainActivity.thumbnails.thumbnailViewCount--;
    }

    /**
     * Does nothing until the view is attached. It unsubscribes first so repeated calls do not
     * register this view twice.
     */
    private void subscribeToChannelThumbnail() {
        if (attachedToWindow) {
            unsubscribeFromChannelThumbnail();
            EnumerateChannels.Params params = new EnumerateChannels.Params();
            params.channelId = channel_id;
            // Channels from offline or disabled servers are still enumerated, so their thumbnails
            // can be shown.
            params.allowFromOfflineServers = true;
            params.allowFromDisabledServers = true;
            SubscriptionWindow.getChannelSubscription(channel_id).enumerateWithParams(params).subscribe(this);
            SubscriptionWindow.getChannelsScannerSubscription().subscribe(this);
        }
    }

    private void unsubscribeFromChannelThumbnail() {
        SubscriptionWindow.getChannelSubscription(channel_id).unsubscribe(this);
        SubscriptionWindow.getChannelsScannerSubscription().unsubscribe(this);
    }

    /**
     * Subscribes only on the change from detached to attached with a channel set; a repeated
     * attach does not subscribe again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        boolean subscribe = channel_id != null && !attachedToWindow;
        attachedToWindow = true;
        if (subscribe) {
            subscribeToChannelThumbnail();
        }
    }

    /**
     * Detaching always drops both subscriptions, so a detached view receives no events.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
        unsubscribeFromChannelThumbnail();
    }
}

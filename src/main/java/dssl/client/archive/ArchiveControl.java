/*
 * Drives archive playback of one channel on a server by posting commands to /archive_command,
 * polling /archive_status on timers and long-polling /archive_events. It keeps the position the UI
 * follows in current_date (day start as epoch milliseconds times 1000) and current_time (seconds
 * of day), plus current_state and archive_records. Command, seek and events requests carry the
 * session token, and a repeating keep-alive request is resumed or suspended by commands and by the
 * reported state. Reply handlers parse the server JSON into the shared fields and notify
 * listeners, either posted through the response or run on the main thread. Times that arrive while
 * a seek is pending or while events are ignored are held in post_changed_time and
 * post_changed_date, and NotifyTimeChangedTask applies them about two seconds later.
 */
package dssl.client.archive;

import android.util.Log;

import androidx.annotation.NonNull;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.network.Connection;
import dssl.client.network.Response;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.Server;
import dssl.client.screens.archive.ArchiveListener;
import dssl.client.screens.archive.Interval;
import dssl.client.screens.archive.Records;
import dssl.client.util.CalendarUtils;

import io.reactivex.disposables.Disposable;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * One instance serves one channel_id at a time; every request looks up its server again through
 * getStrongConnection, so setChannelId retargets all later traffic.
 */
public class ArchiveControl {
    /**
     * Used only as the monitor of synchronized blocks that guard the static extractor reference,
     * so start and stop calls from any instance cannot create two threads.
     */
    private final static ReentrantLock extractorThreadLock = new ReentrantLock();
    /**
     * Static, so all ArchiveControl instances share one extractor thread; it is null until
     * startTimelineExtractor runs and again after stopTimelineExtractor, and the timeline event
     * handler and resetTimeline expect it to be running.
     */
    private static ExtractArchiveRecords extract_timeline_thread = null;
    /**
     * Target time of day, in seconds, of the last seek; 0 means no seek is pending. While it is
     * non-zero, event times within 10 seconds of it are applied at once and others are held;
     * NotifyTimeChangedTask clears it, and sendCommand clears it unless events are ignored.
     */
    private long seek_requested_time = 0;
    /**
     * While true, event time and date changes are stored as pending instead of applied, and state
     * listeners get no callbacks; NotifyTimeChangedTask sets it back to false.
     */
    public boolean ignoreUpdateEvents = false;
    /**
     * Event values held back during a seek or while events are ignored, and applied by
     * NotifyTimeChangedTask. A time of -1 (no time of day) or a date of 0 means nothing is held.
     */
    private long post_changed_time = -1;
    private long post_changed_date = 0;
    /**
     * Set by updateStateListener from the server state code, and only while a state listener is
     * set: 2 gives PLAY_ARCHIVE, 4 SEEK_ARCHIVE, and 1, 8 and 16 give STOP.
     */
    public MediaState media_state = MediaState.STOP;
    public boolean play_after_resume = false;
    /**
     * When true, seekToLastArchiveRecord sends a stop right after its seek.
     */
    public boolean is_hardware = false;
    //FrameMotionTask
    private Request forwardFrameMotionRequest = null;
    private Request backwardFrameMotionRequest = null;
    /**
     * Set when seekToLastArchiveRecord is called before any records exist; onChangeRecords then
     * performs that seek once and clears the flag.
     */
    private boolean needSeekToLastArchiveRecord = false;
    //Restore position after resume
    public boolean ignoreTransientTimestamp = false;
    private Connection connection = null;
    private ChannelId channel_id = null;
    /**
     * True after a command succeeded while a connection listener was set; a later failure while
     * the server is offline flips it back, so onConnect and onDisconnect fire once per transition.
     */
    private boolean connection_state = false;
    /**
     * Archive session token appended to command and events requests; empty means none. Change it
     * through setToken so stream listeners hear about the change.
     */
    private String token = "";
    /**
     * Playback rate sent as the speed parameter of play; for 1.0f the posted text is speed=1.0.
     */
    public float speed = 1.0f;
    /**
     * One keep-alive helper per instance, resumed after each command and seek and suspended while
     * the server reports playing.
     */
    private SupportTokenLive support_token_live = new SupportTokenLive();

    /**
     * Field initializers, including the later current_date = 0, run before this body, so the date
     * set here stands: today's midnight as epoch milliseconds times 1000. No channel is set yet,
     * so setChannelId must be called before any request.
     */
    public ArchiveControl(Connection connection) {
        this.connection = connection;
        this.current_date = getDate(Calendar.getInstance());
    }

    /**
     * Same as the other constructor, but bound to a channel at once.
     */
    public ArchiveControl(Connection connection, ChannelId channel_id) {
        this.connection = connection;
        this.channel_id = channel_id;
        this.current_date = getDate(Calendar.getInstance());
    }

    public void setChannelId(ChannelId channel_id) {
        this.channel_id = channel_id;
    }

    /*
     *  Extractor records thread manage
     */
    public void startTimelineExtractor() {
        // Creates the shared thread only when none is running, so repeated calls from several
        // instances start it once.
        synchronized (extractorThreadLock) {
            if (null == extract_timeline_thread) {
                extract_timeline_thread = new ExtractArchiveRecords("ExtractArchiveRecords");
                extract_timeline_thread.start();
            }
        }
    }

    public void stopTimelineExtractor() {
        // Cancels and drops the shared thread for every instance, not only for the caller.
        synchronized (extractorThreadLock) {
            if (null != extract_timeline_thread) {
                extract_timeline_thread.cancel();
                extract_timeline_thread = null;
            }
        }
    }

    /*
     *  Restore archive position
     */
    private static String COMMAND_PLAY = "play";
    /**
     * Values placed after command= in the /archive_command posts made by sendCommand.
     */
    private static String COMMAND_STOP = "stop";
    private static String COMMAND_NEXT_RECORD = "next";
    private static String COMMAND_PREV_RECORD = "prev";
    private static String COMMAND_NEXT_FRAME = "frame_next";
    private static String COMMAND_PREV_FRAME = "frame_prev";

    /**
     * Becomes true once addTimeToArchHash has stored a position; from then on savePosIfNeeded
     * keeps refreshing the saved entry.
     */
    private boolean isArchPosSave = false;

    public boolean savePosIfNeeded() {
        // Returns true when saving is on and the channel comes from a cloud camera or its server
        // reports versionSDK 4 or higher.
        if (isArchPosSave) {
            putTimeToHash();
            return channel_id.fromCloudCamera ||
                    MainActivity.settings.getStrongConnection(channel_id, false).versionSDK >= 4;
        }
        return false;
    }

    public boolean restorePosition() {
        // A pending skip consumes itself here, so the following call restores normally.
        if (ignoreTransientTimestamp) {
            ignoreTransientTimestamp = false;
            return false;
        }
        final String keyName = getKeyNameForHash();
        if (keyName == null) {
            return false;
        }
        // Positions are keyed per server (the cloud camera user or the server name) in the
        // app-wide screen history.
        Long archPos = MainActivity.screen_history.archServerTime.get(keyName);
        if (null == archPos)
            return false;
        // The stored value is in milliseconds times 1000; dividing by 1000 gives milliseconds,
        // which are split into the date part from CalendarUtils and the remainder within the day.
        // Example: a date part of D ms and a remainder of 3,723,000 ms give current_date D*1000
        // and current_time 3723 seconds.
        long dateInMillisFromTimeInMillis = CalendarUtils.getDateInMillisFromTimeInMillis(archPos / 1000);
        long timeInMillisFromTimeInMillis = archPos / 1000 - dateInMillisFromTimeInMillis;

        setCurrentDate(dateInMillisFromTimeInMillis * 1000);
        setCurrentTime(timeInMillisFromTimeInMillis / 1000);

        // Tells the caller whether to act on the restored position, using the same server test as
        // savePosIfNeeded.
        return channel_id.fromCloudCamera ||
                MainActivity.settings.getStrongConnection(channel_id, false).versionSDK >= 4;
    }

    private Boolean putTimeToHash() {
        // Returns false, storing nothing, when no server is found for the channel.
        final String keyName = getKeyNameForHash();
        if (keyName == null) {
            return false;
        }
        // Stores date plus time in milliseconds times 1000, which restorePosition splits back
        // apart.
        long serverTimeInMillis = getCurrentTimeInMillis();
        MainActivity.screen_history.archServerTime.put(keyName, serverTimeInMillis);
        return true;
    }

    private String getKeyNameForHash() {
        // The key depends only on the server, so all channels of one server share a single saved
        // position.
        Server server = MainActivity.settings.getStrongConnection(channel_id, false);
        if (server == null)
            return null;
        String keyName = server instanceof CloudCamera ?
                ((CloudCamera) server).getUser() :
                server.getName();
        return keyName;
    }

    public void addTimeToArchHash() {
        // Turns saving on only if this first store succeeded, so a missing server leaves
        // savePosIfNeeded returning false.
        if (putTimeToHash())
            isArchPosSave = true;
    }

    /*
     *  Commands
     */

    public void play(JsonResponseHandler response_handler) {
        // Starts playback from the current date and time, with stop 0 and the current speed.
        play(getCurrentTimeInMillis(), 0, response_handler);
    }

    public void play(long start, long stop, JsonResponseHandler response_handler) {
        // Goes through ArchiveCommandQueue like sendCommand, but builds the command itself because
        // of the extra parameters. Example: start 0, stop 0 and speed 1.0 post
        // command=play&start=0&stop=0&speed=1.0 followed by the token field.
        Server server = MainActivity.settings.getStrongConnection(channel_id, false);
        Request request = connection.makeJsonHttpsRequest(server);
        request.setQueueName("ArchiveCommandQueue");
        // A start of 0 is sent as a literal 0; any other value is formatted by
        // CalendarUtils.convertDateTime. The stop value goes out unformatted.
        String command = "play&" +
                "start=" + (start == 0 ? 0 : CalendarUtils.convertDateTime(start)) + "&" +
                "stop=" + stop + "&" +
                "speed=" + speed;
        // The command handler tracks connection state and tells the state listener when the
        // command is sent; the caller's handler is attached after it.
        ArchiveCommandHandler commandHandler = new ArchiveCommandHandler(this);
        request.addHandler(commandHandler);
        request.addHandler(response_handler);
        commandHandler.sendRequestWithToken(request, "/archive_command", "command=" + command);
    }

    public void stop(JsonResponseHandler response_handler) {
        // Stop goes through the shared command path, which also clears a pending seek target
        // unless events are ignored.
        sendCommand(COMMAND_STOP, response_handler);
    }

    public void seek(JsonResponseHandler response_handler) {
        // Reuses the stored position only when both parts are positive; a time of day of 0
        // (midnight) counts as missing and is replaced by the current time of day.
        if (current_date > 0 && current_time > 0) {
            seek(current_date, current_time, response_handler);
        } else {
            //Последнее значение провалено, попытка позиционировать таймлап на сейчас
            long seek_date = current_date;

            if (seek_date == 0) {
                // Today's day start from CalendarUtils, scaled by 1000 to match current_date; it
                // is stored so later seeks and events use the same day.
                seek_date = CalendarUtils.getCurrentDateInMillis() * 1000;
                current_date = seek_date;
            }
            long seek_time = current_time;
            if (0 == seek_time)
                seek_time = CalendarUtils.getCurrentDayTimeInMillis() / 1000;

            seek(seek_date, seek_time, response_handler);
        }
    }

    public void seek(long time, JsonResponseHandler response_handler) {
        // Does nothing until a date is known, and drops times beyond 86400 seconds, the length of
        // a day; 86400 itself is accepted.
        if (current_date > 0) {
            if (time > 24 * 3600)
                return;
            seek(current_date, time, response_handler);
        }
    }

    public void seek(long date, long time, JsonResponseHandler response_handler) {
        // A channel found as live or lost gets an extra calendar sub-request, so its archive day
        // list is refreshed along with the seek.
        boolean isLiveChannel = MainActivity.settings.getLiveOrLostChannel(channel_id) != null;
        // Position and seek target are set before the date check below, so an invalid date still
        // moves current_time (within 0..86400) and seek_requested_time without sending anything.
        setCurrentTime(time);
        seek_requested_time = time;
        // Only the newest seek stays queued: earlier requests in the seek queue are cancelled
        // before this one joins it.
        connection.cancelQueueRequests("seek");//Отмена последней перемотки
        Server server = MainActivity.settings.getStrongConnection(channel_id, false);
        Request request = connection.makeJsonHttpsRequest(server);
        ArchiveCommandHandler commandHandler = new ArchiveCommandHandler(this);
        if (isLiveChannel) {
            //Запрос на актуальный календорь
            Request calendar_request = connection.makeJsonHttpsRequest(server);
            calendar_request.addHandler(new UpdateArchiveCalendar());
            calendar_request.post("/archive_status", "type=calendar");
            request.addSubRequest(calendar_request);
        }
        request.addHandler(commandHandler);
        // InvalidatePosition checks date + time against the channel's archive days before sending
        // and can mark the request ignored.
        request.addHandler(new InvalidatePosition(date + time));
        request.setQueueName("seek");
        request.addHandler(response_handler);

        // Absolute target in milliseconds times 1000: for example date D and time 3600 give D +
        // 3,600,000,000.
        long seek_time = date + time * 1000000;
        if (!CalendarUtils.isValidDate(seek_time)) {
            return;
        }
        commandHandler.sendRequestWithToken(request, "/archive_command", "command=seek&direction=0&timestamp=" + CalendarUtils.convertDateTime(seek_time));
        // A seek also keeps the token alive: the keep-alive request is created, or restarted with
        // a 10 second delay.
        support_token_live.resume();
        Log.i("archive", hashCode() + "[" + getToken() + "].seek " + CalendarUtils.convertDateTime(seek_time));
        // The events poll is only touched while it is running; with a zero start delay its next
        // cycle skips the usual 500 ms wait.
        if (update_archive_events_handler != null && update_archive_events_handler.get_events_request_task != null) {
            //Сброс запроса событий, через нулевой интервал
            update_archive_events_handler.get_events_request_task.setStartDelay(0);
        }
    }

    public void nextRecord(JsonResponseHandler response_handler) {
        sendCommand(COMMAND_NEXT_RECORD, response_handler);
    }

    public void prevRecord(JsonResponseHandler response_handler) {
        sendCommand(COMMAND_PREV_RECORD, response_handler);
    }

    public void nextFrame(JsonResponseHandler response_handler) {
        sendCommand(COMMAND_NEXT_FRAME, response_handler);
    }

    public void prevFrame(JsonResponseHandler response_handler) {
        sendCommand(COMMAND_PREV_FRAME, response_handler);
    }

    /*
     *  Frame motion command
     */

    public void forwardFrameMotion() {
        // Switching direction cancels the backward request first; calling again while forward
        // motion runs does nothing, so the repeating request is never duplicated.
        if (backwardFrameMotionRequest != null) {
            backwardFrameMotionRequest.cancel();
            backwardFrameMotionRequest = null;
        }
        if (null == forwardFrameMotionRequest) {
            Server server = MainActivity.settings.getStrongConnection(channel_id, false);
            forwardFrameMotionRequest = connection.makeJsonHttpsRequest(server);
            // Period 40, in the same units as the 10000 keep-alive period, repeats the next-frame
            // command until stopFrameMotion or backwardFrameMotion cancels it.
            forwardFrameMotionRequest.setPeriodTimeout(40);
            // No caller handler here: only the command handler sees these responses.
            sendCommand(forwardFrameMotionRequest, COMMAND_NEXT_FRAME, null);
        }
    }

    public void backwardFrameMotion(int period) {
        // Mirror of forwardFrameMotion, except the repeat period comes from the caller; a running
        // backward request keeps its first period even if a different one is passed later.
        if (forwardFrameMotionRequest != null) {
            forwardFrameMotionRequest.cancel();
            forwardFrameMotionRequest = null;
        }
        if (backwardFrameMotionRequest == null) {
            Server server = MainActivity.settings.getStrongConnection(channel_id, false);
            backwardFrameMotionRequest = connection.makeJsonHttpsRequest(server);
            backwardFrameMotionRequest.setPeriodTimeout(period);
            sendCommand(backwardFrameMotionRequest, COMMAND_PREV_FRAME, null);
        }
    }

    public void stopFrameMotion() {
        // Does nothing for a direction that is not active; stopUpdateEvents also calls it.
        if (forwardFrameMotionRequest != null) {
            forwardFrameMotionRequest.cancel();
            forwardFrameMotionRequest = null;
        }
        if (backwardFrameMotionRequest != null) {
            backwardFrameMotionRequest.cancel();
            backwardFrameMotionRequest = null;
        }
    }

    /*
     *  Archive status requests
     */

    public void calendar(JsonResponseHandler response_handler) {
        // Refreshes the channel's archive day list; no token is sent, and UpdateArchiveCalendar
        // instead picks the reply entry whose token equals ours.
        Server server = MainActivity.settings.getStrongConnection(channel_id, false);
        Request request = connection.makeJsonHttpsRequest(server);
        request.addHandler(new UpdateArchiveCalendar());
        request.addHandler(response_handler);
        request.post("/archive_status", "type=calendar");
    }

    public void state(JsonResponseHandler response_handler) {
        // Called with null by the state timer; UpdateArchiveState(false) reads state, time and
        // date from the entry for our token.
        Server server = MainActivity.settings.getStrongConnection(channel_id, false);
        Request request = connection.makeJsonHttpsRequest(server);
        request.addHandler(new UpdateArchiveState(false));
        request.addHandler(response_handler);
        request.post("/archive_status", "type=state");
    }

    public void timeline(JsonResponseHandler response_handler) {
        // Called with null by the timeline timer; the handler fills intervals and may set a new
        // day start.
        Server server = MainActivity.settings.getStrongConnection(channel_id, false);
        Request request = connection.makeJsonHttpsRequest(server);
        request.addHandler(new UpdateTimelineIntervals());
        request.addHandler(response_handler);
        request.post("/archive_status", "type=timeline");
    }

    /*
     * Base command
     */
    private void sendCommand(Request request, String command, JsonResponseHandler response_handler) {
        // A plain command ends any pending seek target, so later event times are no longer held
        // against it; while events are ignored the target is kept, because the open-archive flow
        // relies on it.
        if (!ignoreUpdateEvents) {
            seek_requested_time = 0;
        }
        ArchiveCommandHandler commandHandler = new ArchiveCommandHandler(this);
        request.addHandler(commandHandler);
        // Commands share ArchiveCommandQueue, which is separate from the seek queue that seek
        // cancels.
        request.setQueueName("ArchiveCommandQueue");
        request.addHandler(response_handler);
        commandHandler.sendRequestWithToken(request, "/archive_command", "command=" + command);
        // Every command also revives the token keep-alive.
        support_token_live.resume();
    }

    private void sendCommand(String command, JsonResponseHandler response_handler) {
        // Builds a fresh request to the channel's current server for each command.
        Server server = MainActivity.settings.getStrongConnection(channel_id, false);
        Request request = connection.makeJsonHttpsRequest(server);
        sendCommand(request, command, response_handler);
    }

    /**
     * Handler shared by command, keep-alive and events requests: it tells the state listener when
     * a command is sent and answered, tracks connected and disconnected transitions, reports
     * removed or disabled servers and token expiry, and appends the token to outgoing data.
     */
    private class ArchiveCommandHandler extends JsonResponseHandler {
        /**
         * Every construction in this class passes ArchiveControl.this here.
         */
        private ArchiveControl archive;
        private Request postpone_request = null;
        private String postpone_url = null;
        private String postpone_data = null;
        /**
         * False for the keep-alive and events helpers, so their background traffic raises neither
         * commandWillBeSend nor commandDidSended.
         */
        public boolean resumeVideoStreamAfterComplete = true;

        public ArchiveCommandHandler(ArchiveControl archive) {
            super();
            this.archive = archive;
        }

        /**
         * Reads the listener into a local once, so a concurrent reassignment cannot slip between
         * the null check and the call.
         */
        @Override
        public void prepare(Request request) {
            ArchiveListener.StateListener c = state_listener;
            if (resumeVideoStreamAfterComplete && c != null)
                c.commandWillBeSend();
        }

        @Override
        public void process(Response response) {
            ArchiveListener.StateListener c = state_listener;
            if (resumeVideoStreamAfterComplete && c != null)
                c.commandDidSended();
        }

        /**
         * Flips to connected only when a connection listener exists; without one the state stays
         * false, and onConnect comes with a later success once a listener is set.
         */
        @Override
        public void complete(Response response) {
            if (!archive.connection_state && archive.connection_listener != null) {
                archive.connection_state = true;
                response.post(() -> {
                    ArchiveListener.ConnectionListener c = archive.connection_listener;
                    if (c != null)
                        c.onConnect();
                });
            }
            if (archive.update_archive_events_handler != null &&
                    archive.update_archive_events_handler.get_events_request_task != null) {
                //Сброс запроса событий, через нулевой интервал
                archive.update_archive_events_handler.get_events_request_task.setStartDelay(0);
            }
        }

        /**
         * The checks run in order and the first two return early: a missing server is reported as
         * removed and a disabled one as disabled, and only after that are the token and online
         * checks made.
         */
        @Override
        public void failed(Response response) {
            if (response.server == null) {
                response.post(() -> {
                    ArchiveListener.ConnectionListener c = outer().connection_listener;
                    if (c != null)
                        c.onRemovedServer();
                });
                return;
            }
            if (!response.server.enable) {
                response.post(() -> {
                    ArchiveListener.ConnectionListener c = outer().connection_listener;
                    if (c != null)
                        c.onDisableServer();
                });
                return;
            }

            String error_description = response.error_result.getMessage();
            // Token loss is reported to the stream listener directly on the calling thread, unlike
            // the connection callbacks, which are posted.
            ArchiveListener.StreamListener s = stream_listener;
            //Если токен отсутсвует на сервере теряем аутентификацию
            if (s != null && error_description != null &&
                    error_description.contains("no such token")) {
                s.onExpiredToken();
            }
            //Если токен в процессе удаления которое происходит по истечению таймаута
            if (s != null && error_description != null &&
                    error_description.contains("is expired")) {
                s.onExpiredToken();
            }

            // Disconnect is reported only on the transition from connected and only when the
            // server is not online, so a failure on a reachable server keeps the connected state.
            if (archive.connection_state && !response.server.isOnline()) {
                archive.connection_state = false;
                response.post(() -> {
                    ArchiveListener.ConnectionListener c = archive.connection_listener;
                    if (c != null)
                        c.onDisconnect();
                });
            }
        }

        /**
         * Example: seek&direction=0 becomes seek&direction=0&token=T, while an empty command (the
         * events poll) becomes just token=T. The token is read at send time, so a later setToken
         * affects only later sends.
         */
        public void sendRequestWithToken(Request request, String url, String command) {
            if (command.length() > 0)
                command += "&";
            command += "token=" + token;
            request.post(url, command);
        }

        /**
         * Stores the arguments for a later send through sendPostponeRequest, which adds the token
         * current at that later moment.
         */
        public void postponeSendRequest(Request request, String url, String command) {
            this.postpone_request = request;
            this.postpone_url = url;
            this.postpone_data = command;
        }

        public void sendPostponeRequest() {
            sendRequestWithToken(this.postpone_request, this.postpone_url, this.postpone_data);
        }

        private ArchiveControl outer() {
            return ArchiveControl.this;
        }
    }

    /*
     * Subscribe/Unsubscribe to channel archive events
     */

    private Disposable pingSubscription;

    /**
     * Keeps the archive token alive with a request that repeats every 10 seconds after a 10 second
     * start delay. It is suspended while the server reports playing and resumed after commands,
     * seeks and non-playing states, and it can hold back a play command until it has been
     * suspended.
     */
    private class SupportTokenLive extends JsonResponseHandler {
        private Request request_token_live = null;
        /**
         * Command handler with its listener callbacks off, so keep-alive traffic updates
         * connection state without touching the state listener.
         */
        private ArchiveCommandHandler command_handler = null;
        /**
         * Play command waiting for the keep-alive to stop; it is sent from reset.
         */
        private ArchiveCommandHandler postpone_play_command = null;

        public SupportTokenLive() {
            super();
            command_handler = new ArchiveCommandHandler(ArchiveControl.this);
            command_handler.resumeVideoStreamAfterComplete = false;
        }

        @Override
        public void process(Response response) {
            // Each keep-alive reply makes the next round start without delay, and when the events
            // poll is not running the keep-alive suspends itself.
            if (request_token_live != null) {
                //Сброс запроса событий через нулевой интервал
                request_token_live.setStartDelay(0);
            }
            if (update_archive_events_handler.get_events_request_task == null) {
                suspend();
            }
        }

        @Override
        public void reset(Response response) {
            // Sends a play command deferred by suspendAndPlay, clearing the seek target first as
            // sendCommand would, then drops it so it goes out once.
            if (postpone_play_command != null) {
                //Начало воспроизведения, после прерывания отложено
                if (!ignoreUpdateEvents) {
                    seek_requested_time = 0;
                }
                postpone_play_command.sendPostponeRequest();
                postpone_play_command = null;
            }
        }

        public void suspend() {
            // Cancel and drop, so the next resume builds a new request.
            if (request_token_live != null) {
                request_token_live.cancel();
                request_token_live = null;
            }
        }

        public void resume() {
            // The first resume creates the request; later ones set its delay back to 10000 and
            // restart it instead of adding a second request.
            if (request_token_live == null) {
                Server server = MainActivity.settings.getStrongConnection(channel_id, false);
                request_token_live = connection.makeJsonHttpsRequest(server);
                request_token_live.addHandler(command_handler);
                request_token_live.addHandler(this);
                request_token_live.setStartDelay(10000);
                request_token_live.setPeriodTimeout(10000);  //Каждые 10 секунд пытаемся поддержать токен
            } else {
                request_token_live.delay_timeout = 10000;
                request_token_live.restart();
            }
        }

        /**
         * With a keep-alive running, the play command waits for reset after suspension; otherwise
         * it is sent at once.
         */
        public void suspendAndPlay(ArchiveCommandHandler play_command) {
            if (request_token_live != null) {
                postpone_play_command = play_command;
                suspend();
            } else {
                play_command.sendPostponeRequest();
            }
        }
    }

    /**
     * Single events handler per instance; its resume attaches this same object as the response
     * handler of the long poll.
     */
    private UpdateArchiveEvents update_archive_events_handler = new UpdateArchiveEvents(); //Список событий на архиве

    /**
     * Local view of the server archive state, set only in updateStateListener.
     */
    public enum MediaState {
        STOP,
        SEEK_ARCHIVE,
        START_ARCHIVE,
        PLAY_ARCHIVE
    }

    /**
     * Long-poll loop on /archive_events: each reply may carry calendar, time, state, activities,
     * timeline and void_end entries, which update the shared fields. complete then notifies
     * listeners and restarts the poll after 500 ms, and failed restarts it unless the failure ends
     * the session.
     */
    private class UpdateArchiveEvents extends JsonResponseHandler {
        private boolean calendar_was_changed = false;
        private boolean state_was_changed = false;
        private boolean time_was_changed = false;
        private boolean date_was_changed = false;
        /**
         * Set when a void_end entry arrives; large_void_end_time holds that end in milliseconds
         * times 1000.
         */
        private boolean has_large_void_interval = false;
        private long large_void_end_time = 0;
        /**
         * Non-null while polling; null means suspended, which isSuspend, startUpdateEvents and the
         * keep-alive check.
         */
        private Request get_events_request_task = null;
        private ArchiveCommandHandler command_handler = null;

        public UpdateArchiveEvents() {
            super();
            command_handler = new ArchiveCommandHandler(ArchiveControl.this);
            command_handler.resumeVideoStreamAfterComplete = false;
        }

        @Override
        public void reset(Response response) {
            // Resends the poll with the current token only if polling is on, the server is present
            // and enabled, and a token exists; an empty token sends nothing.
            if (get_events_request_task != null && response.server != null && response.server.enable && token.length() != 0) {
                command_handler.sendRequestWithToken(get_events_request_task, "/archive_events", "");
                support_token_live.resume();
            }
        }

        @Override
        public void process(Response response) {
            try {
                JSONArray result = new JSONArray(response.received_string);
                for (int i = 0; i < result.length(); i++) {
                    JSONObject object = result.getJSONObject(i);
                    // Looked up for each entry; calendar and date updates to the channel are
                    // skipped when it is absent.
                    Channel channel = MainActivity.settings.getLiveOrLostChannel(channel_id);
                    if (object.has("calendar") && channel != null) {
                        JSONArray calendar = new JSONArray(object.getString("calendar"));
                        channel.setArchiveDays(calendar);
                        // The day being viewed is added back after the list is replaced, so it
                        // stays in the list even if the server reply lacks it.
                        channel.addArchiveDay(current_date);
                        calendar_was_changed = true;
                    }
                    if (object.has("time")) {
                        // The time of day comes from the full timestamp; values outside 0..86400
                        // seconds are dropped.
                        Calendar newDate = parseDateTimeString(object.optString("time"));
                        long time = getTime(newDate);
                        if (time >= 0 && time <= 24 * 3600) {
                            time_was_changed = true;
                            Timber.d("archive" + ArchiveControl.this.hashCode() + "[" + getToken() + "].get_events time=" + object.optString("time") + (post_changed_time >= 0 ? " postpone" : "") + (ignoreUpdateEvents ? " ignored" : ""));
                            // Example: after a seek to 3600, an event at 3605 differs by 5 < 10
                            // and is applied at once; an event at 3000 is held in
                            // post_changed_time while current_time stays at 3600. With no seek
                            // pending, timeIsNearChanged is false, so the time is always held for
                            // the delayed notifier.
                            if (!ignoreUpdateEvents && timeIsNearChanged(time)) {
                                post_changed_time = -1;
                                current_time = time;
                            } else {
                                if (seek_requested_time > 0) {
                                    post_changed_time = time;
                                    current_time = seek_requested_time;
                                } else {
                                    post_changed_time = time;
                                }
                            }
                        }
                        // The date comes from the same time string: the yyyy-MM-dd parse reads
                        // only the leading date and ignores the rest, giving midnight times 1000;
                        // a numeric string is taken as it is.
                        long date = parseDateString(object.optString("time"));
                        if (date > 0) {
                            date_was_changed = true;
                            // While events are ignored, the date waits in post_changed_date for
                            // NotifyTimeChangedTask.
                            if (!ignoreUpdateEvents) {
                                ArchiveControl.this.setCurrentDate(date);
                                if (channel != null)
                                    channel.addArchiveDay(date);
                            } else {
                                post_changed_date = date;
                            }
                        }
                    }
                    if (object.has("state")) {
                        Timber.d("archive" + ArchiveControl.this.hashCode() + "[" + getToken() + "].get_events state=" + object.optString("state"));
                        // Listeners are told only when the code differs from the previous one; the
                        // flag is cleared at once, so complete has nothing to resend.
                        int newState = Integer.parseInt(object.optString("state"));
                        state_was_changed = newState != current_state;
                        current_state = newState;
                        if (state_was_changed) {
                            state_was_changed = false;
                            updateStateListener();
                        }
                    }
                    if (object.has("activities")) {
                        // Records are created lazily by the first activities or timeline entry.
                        if (null == archive_records) {
                            archive_records = new Records();
                        }
                        archive_records.setActivities(object.optString("activities"));
                    }
                    if (object.has("timeline")) {
                        Timber.d("archive" + ArchiveControl.this.hashCode() + "[" + getToken() + "].get_events timeline");
                        String timeline = object.optString("timeline");
                        int timelineLength = timeline.length();
                        // Accepts only a 21600-character string: half of it is 10800, and 10800 *
                        // 8 = 86400, the seconds in a day. Strings of any other length are skipped
                        // without error.
                        if (timelineLength % 2 == 0 && 24 * 3600 == (timelineLength / 2) * 8) {
                            if (null == archive_records) {
                                archive_records = new Records();
                            }
                            // Parsing happens on the extractor thread, which gets the token, the
                            // fan-out listener and the target records.
                            extract_timeline_thread.extract(timeline, getToken(), timeline_listener, archive_records);
                        }
                    }
                    if (object.has("void_end")) {
                        // The parsed time in milliseconds, times 1000, has the same unit as
                        // current_date.
                        large_void_end_time = parseDateTimeString(object.optString("void_end")).getTimeInMillis() * 1000;
                        has_large_void_interval = true;
                    }
                }
            } catch (Exception e) {
                // Any parse error, including a bad number, is stored as the response error;
                // entries handled before it keep their effects.
                response.error_result = e;
            }
        }

        @Override
        public void complete(Response response) {
            // Time notifications are decided before the date one, and the poll restart comes last,
            // so it runs after every successful reply.
            if (calendar_was_changed && calendar_listener != null) {
                calendar_was_changed = false;
                response.post(() -> {
                    ArchiveListener.CalendarListener c = outer().calendar_listener;
                    if (c != null)
                        c.onChangeArchiveDays();
                });
            }
            // An immediate notice goes out only when nothing is held and current_time is not just
            // the seek target; otherwise the branch below runs NotifyTimeChangedTask after 2000
            // ms, which applies the held values. That delayed branch leaves time_was_changed set.
            if (time_was_changed && date_time_listener != null && !ignoreUpdateEvents && post_changed_time < 0 && current_time != seek_requested_time) {
                time_was_changed = false;
                MainActivity.runOnMainThread(notifyTimeChanged);
            }
            if (time_was_changed && date_time_listener != null && (post_changed_time >= 0 || current_time == seek_requested_time)) {
                MainActivity.runOnMainThread(notifyTimeChanged, 2000);
            }
            // Date and void notices are suppressed while events are ignored; a held date instead
            // schedules the delayed notifier, which also clears ignoreUpdateEvents.
            if (!ignoreUpdateEvents) {
                if (date_was_changed && date_time_listener != null) {
                    date_was_changed = false;
                    MainActivity.runOnMainThread(() -> {
                        ArchiveListener.DateTimeListener c = outer().date_time_listener;
                        if (c != null) {
                            c.onChangeDate(current_date);
                        }
                    });
                }
                if (has_large_void_interval && large_void_start_listener != null) {
                    has_large_void_interval = false;
                    response.post(() -> {
                        ArchiveListener.LargeVoidListener c = outer().large_void_start_listener;
                        if (c != null) {
                            c.onLargeVoidStart(large_void_end_time);
                        }
                    });
                }
            } else {
                if (post_changed_date > 0) {
                    MainActivity.runOnMainThread(notifyTimeChanged, 2000);
                }
            }
            // Re-arms the long poll 500 ms after each reply while polling is on.
            if (get_events_request_task != null) {
                Log.i("archive", ArchiveControl.this.hashCode() + "[" + getToken() + "].get_events again archive_meadia_state=" + media_state.toString());
                get_events_request_task.setStartDelay(500);
                get_events_request_task.restart();
            }
        }

        @Override
        public void failed(Response response) {
            // Same removed and disabled server handling as ArchiveCommandHandler, and neither case
            // restarts the poll.
            if (response.server == null) {
                response.post(() -> {
                    ArchiveListener.ConnectionListener c = outer().connection_listener;
                    if (c != null)
                        c.onRemovedServer();
                });
                return;
            }
            if (!response.server.enable) {
                response.post(() -> {
                    ArchiveListener.ConnectionListener c = outer().connection_listener;
                    if (c != null)
                        c.onDisableServer();
                });
                return;
            }
            // A missing endpoint means the server has no events API: the feature listener is told
            // and the poll is not restarted.
            if (response.error_result instanceof FileNotFoundException && feature_listener != null) {
                response.post(() -> {
                    ArchiveListener.FeatureListener c = outer().feature_listener;
                    if (c != null) {
                        c.onEventsNotSupported();
                    }
                });
                return;
            }
            // A lost session or token ends the loop without a restart.
            String error_description = response.error_result.getMessage();
            ArchiveListener.StreamListener s = stream_listener;
            if (error_description != null &&
                    s != null &&
                    error_description.equals("archive not opened")) {
                s.onExpiredToken();
                return;
            }
            if (error_description != null && s != null && error_description.equals("no such token")) {
                s.onExpiredToken();
                return;
            }
            // Other failures retry after 500 ms.
            if (get_events_request_task != null) {
                get_events_request_task.setStartDelay(500);
                get_events_request_task.restart();
            }
        }

        public boolean isSuspend() {
            return get_events_request_task == null;
        }

        /**
         * Synchronized with resume, so a cancel and a new request cannot interleave.
         */
        public synchronized void suspend() {
            if (get_events_request_task != null) {
                get_events_request_task.cancel();
                get_events_request_task = null;
            }
        }

        public synchronized void resume() {
            // Any running poll is cancelled before the new request replaces it, so at most one
            // poll exists at a time.
            Server server = MainActivity.settings.getStrongConnection(channel_id, false);
            if (get_events_request_task != null) {
                get_events_request_task.cancel();
                get_events_request_task = null;
            }
            get_events_request_task = connection.makeJsonHttpsRequest(server);
            get_events_request_task.addHandler(command_handler);
            get_events_request_task.addHandler(update_archive_events_handler);
            get_events_request_task.keepAliveConnect(true);
            command_handler.sendRequestWithToken(get_events_request_task, "/archive_events", "");
        }

        private ArchiveControl outer() {
            return ArchiveControl.this;
        }
    }

    /*
     * Update state & timeline
     */

    private class UpdateArchiveState extends JsonResponseHandler {
        /**
         * Reply handler for /archive_status type=state: it finds the entry with our token and
         * updates current_state and, unless only_state is set, current_time and current_date.
         * Unlike the events handler it does not check ignoreUpdateEvents and assigns the date
         * directly.
         */
        private boolean state_was_changed = false;
        private boolean time_was_changed = false;
        private boolean date_was_changed = false;
        private boolean only_state = false;

        public UpdateArchiveState(boolean only_state) {
            super();
            this.only_state = only_state;
        }

        @Override
        public void prepare(Request request) {
            // Requests for a channel no longer in the settings are flagged ignore before sending.
            if (MainActivity.settings.getChannel(channel_id) == null) {
                request.ignore = true;
            }
        }

        @Override
        public void process(Response response) {
            try {
                JSONArray result = new JSONArray(response.received_string);
                for (int i = 0; i < result.length(); i++) {
                    JSONObject object = result.getJSONObject(i);
                    // Entries for other tokens are skipped; the loop stops at the first match.
                    if (object.getString("token").contentEquals(token)) {
                        int newState = Integer.parseInt(object.optString("state"));
                        state_was_changed = newState != current_state;
                        current_state = newState;
                        if (state_was_changed) {
                            state_was_changed = false;
                            updateStateListener();
                        }
                        if (only_state) {
                            break;
                        }
                        // getTime must run before getDate below, because getDate zeroes the hour,
                        // minute and second of the same Calendar.
                        Calendar newDate = parseDateTimeString(object.optString("time"));
                        long time = getTime(newDate);
                        if (time >= 0 && time <= 24 * 3600) {
                            time_was_changed = true;
                            // Without a pending seek this always holds the time for the delayed
                            // notifier, as in the events handler.
                            if (timeIsNearChanged(time)) {
                                post_changed_time = -1;
                                current_time = time;
                            } else {
                                post_changed_time = time;
                            }
                        }
                        long date = getDate(newDate);
                        if (date > 0) {
                            date_was_changed = true;
                            current_date = date;
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                response.error_result = e;
            }
        }

        @Override
        public void complete(Response response) {
            // A time that was applied is announced at once; a held one is left to the delayed
            // NotifyTimeChangedTask, which applies it before notifying.
            if (date_time_listener != null && time_was_changed && post_changed_time < 0) {
                response.post(notifyTimeChanged);
            }
            if (date_time_listener != null && time_was_changed && post_changed_time >= 0) {
                MainActivity.runOnMainThread(notifyTimeChanged, 2000);
            }
            if (date_time_listener != null && date_was_changed) {
                response.post(new Runnable() {
                    @Override
                    public void run() {
                        if (date_time_listener != null) {
                            date_time_listener.onChangeDate(current_date);
                        }
                    }
                });
            }
        }

        /**
         * Failures are dropped; the state timer simply polls again.
         */
        @Override
        public void failed(Response response) {
        }
    }

    private class UpdateTimelineIntervals extends JsonResponseHandler {
        /**
         * Filled by one reply and passed to listeners as it is; each timeline() call makes a new
         * handler, so a list belongs to one request.
         */
        private ArrayList<Interval> intervals = new ArrayList<>();
        private boolean date_was_changed = false;

        @Override
        public void prepare(Request request) {
            if (MainActivity.settings.getChannel(channel_id) == null) {
                request.ignore = true;
            }
        }

        @Override
        public void process(Response response) {
            try {
                JSONArray result = new JSONArray(response.received_string);
                for (int i = 0; i < result.length(); i++) {
                    JSONObject object = result.getJSONObject(i);
                    if (object.getString("token").contentEquals(token)) {
                        // A day start that parses to 0 or less leaves current_date unchanged.
                        long day_start = parseDateString(object.optString("day_start"));
                        if (day_start > 0) {
                            date_was_changed = current_date != day_start;
                            current_date = day_start;
                        }
                        JSONArray tmp_intervals = object.getJSONArray("timeline");
                        intervals.clear();
                        for (int j = 0; j < tmp_intervals.length(); j++) {
                            JSONObject tmp_interval = tmp_intervals.getJSONObject(j);
                            // begin and end are parsed from strings; a non-numeric value aborts
                            // the whole reply through the catch below and leaves intervals partly
                            // filled.
                            Interval interval = new Interval(
                                    Integer.parseInt(tmp_interval.getString("begin")),
                                    Integer.parseInt(tmp_interval.getString("end")));
                            intervals.add(interval);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                response.error_result = e;
            }
        }

        @Override
        public void complete(Response response) {
            // Listeners are notified even when no entry matched our token, and then receive an
            // empty list.
            if (timeline_listener != null) {
                response.post(() -> {
                    ArchiveListener.TimelineListener c = outer().timeline_listener;
                    if (c != null)
                        c.onChangeIntervals(intervals);
                });
            }
            if (date_time_listener != null && date_was_changed) {
                response.post(() -> {
                    ArchiveListener.DateTimeListener c = outer().date_time_listener;
                    if (c != null)
                        c.onChangeDate(outer().current_date);
                });
            }
        }

        @Override
        public void failed(Response response) {
        }

        private ArchiveControl outer() {
            return ArchiveControl.this;
        }
    }

    private class UpdateArchiveCalendar extends JsonResponseHandler {
        private boolean calendar_was_changed = false;

        @Override
        public void process(Response response) {
            try {
                JSONArray result = new JSONArray(response.received_string);
                for (int i = 0; i < result.length(); i++) {
                    JSONObject object = result.getJSONObject(i);
                    // Only the entry for our token is used, and the loop stops there.
                    if (object.getString("token").contentEquals(token)) {
                        JSONArray calendar = new JSONArray(object.getString("calendar"));
                        Channel channel = MainActivity.settings.getLiveOrLostChannel(channel_id);
                        if (channel != null) {
                            channel.setArchiveDays(calendar);
                            channel.addArchiveDay(current_date);
                        }
                        // Set even when the channel is gone, so the calendar listener still hears
                        // of the reply.
                        calendar_was_changed = true;
                        break;
                    }
                }
            } catch (Exception e) {
                response.error_result = e;
            }
        }

        @Override
        public void complete(Response response) {
            if (calendar_was_changed && calendar_listener != null) {
                response.post(() -> {
                    ArchiveListener.CalendarListener c = outer().calendar_listener;
                    if (c != null)
                        c.onChangeArchiveDays();
                });
            }
        }

        private ArchiveControl outer() {
            return ArchiveControl.this;
        }
    }

    /**
     * Check before sending a seek: it marks the request ignored when the target lies outside the
     * channel's archive days, widened on each side by 24 * 3600 in the same units as date.
     */
    private class InvalidatePosition extends BaseResponseHandler {
        private long date;

        public InvalidatePosition(long date) {
            super();
            this.date = date;
        }

        @Override
        public void prepare(Request request) {
            Channel channel = MainActivity.settings.getLiveOrLostChannel(channel_id);
            // Without a positive date, a channel or any archive days, no check is made and the
            // request goes out.
            if (date > 0 && channel != null && !channel.getArchiveDays().isEmpty()) {
                // A day listed exactly keeps the request.
                if (channel.getArchiveDays().contains(CalendarUtils.convertToDate(date))) {
                    return;
                }
                SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                try {
                    List<String> archive_days = channel.getArchiveDays();
                    // The list is taken as sorted, the first entry being the earliest day and the
                    // last the latest; both are parsed in the default time zone and scaled by 1000
                    // to match date.
                    long first_day = date_format.parse(archive_days.get(0)).getTime() * 1000;
                    long last_day = date_format.parse(archive_days.get(archive_days.size() - 1)).getTime() * 1000;
                    //Позиция вне диапазона дней архива, запрос не отправляется
                    if (date >= first_day - 24 * 3600 && date <= last_day + 24 * 3600) {
                        return;
                    }
                    request.ignore = true;
                } catch (ParseException e) {
                    // A day that does not parse leaves the request to be sent.
                    Log.w(getClass().getSimpleName(), "Failed to acquire day timestamps from channel");
                }
            }
        }

        @Override
        public void failed(Response response) {
        }
    }

    /*
     * Listeners
     */

    private ArchiveListener.CalendarListener calendar_listener = null;
    private ArchiveListener.LargeVoidListener large_void_start_listener = null;
    private ArchiveListener.FeatureListener feature_listener = null;
    private ArchiveListener.ConnectionListener connection_listener = null;
    private ArchiveListener.StateListener state_listener = null;
    /**
     * Timers for the periodic state and timeline polls; each start method replaces the previous
     * timer.
     */
    private Timer update_state_timer = null;
    private Timer update_timeline_timer = null;
    /**
     * Default fan-out listeners that forward to the shared static listener lists; callers register
     * their own through the add methods rather than replacing these.
     */
    private ArchiveListener.TimelineListener timeline_listener = new ArchiveTimelineListener();
    private ArchiveListener.DateTimeListener date_time_listener = new ArchiveDateTimeListener();
    private ArchiveListener.StreamListener stream_listener = null;

    /**
     * A state already known is replayed to the new listener at once; state 0 means none has
     * arrived yet.
     */
    public void setArchiveStateListener(ArchiveListener.StateListener listener) {
        state_listener = listener;
        if (listener != null) {
            if (current_state != 0) {
                updateStateListener();
            }
        }
    }

    public void removeArchiveDateTimeListener(ArchiveListener.DateTimeListener listener) {
        // The list lives in the companion and is shared by all instances; the fan-out in
        // ArchiveDateTimeListener locks the same list while iterating.
        List<ArchiveListener.DateTimeListener> listeners = ArchiveListener.DateTimeListener.Companion.getListeners();
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void addArchiveDateTimeListener(ArchiveListener.DateTimeListener listener) {
        List<ArchiveListener.DateTimeListener> listeners = ArchiveListener.DateTimeListener.Companion.getListeners();
        synchronized (listeners) {
            listeners.add(listener);
        }
        // A listener added late gets the current date and time at once, but only once a date is
        // known.
        if (listener != null && current_date > 0) {
            //Восстановить прерванное состояние
            listener.onChangeDate(current_date);
            listener.onChangeTime(current_time);
        }
    }

    public void removeArchiveTimelineListener(ArchiveListener.TimelineListener listener) {
        List<ArchiveListener.TimelineListener> listeners = ArchiveListener.TimelineListener.Companion.getListeners();
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void addArchiveTimelineListener(ArchiveListener.TimelineListener listener) {
        List<ArchiveListener.TimelineListener> listeners = ArchiveListener.TimelineListener.Companion.getListeners();
        synchronized (listeners) {
            listeners.add(listener);
        }
        // Records already loaded are replayed to the new listener.
        if (listener != null && archive_records != null) {
            //Восстановить прерванное состояние
            listener.onChangeRecords(archive_records);
        }
    }

    public void setOnCalendarListener(ArchiveListener.CalendarListener listener) {
        calendar_listener = listener;
        // Archive days are replayed only if the channel exists.
        Channel channel = MainActivity.settings.getLiveOrLostChannel(channel_id);
        if (listener != null && channel != null) {
            //Восстановить прерванное состояние
            listener.onChangeArchiveDays();
        }
    }

    public void setArchiveLargeVoidListener(ArchiveListener.LargeVoidListener listener) {
        large_void_start_listener = listener;
    }

    public void setArchiveFeatureListener(ArchiveListener.FeatureListener listener) {
        feature_listener = listener;
    }

    public void setArchiveStreamListener(ArchiveListener.StreamListener listener) {
        stream_listener = listener;
    }

    public void setArchiveConnectionListener(ArchiveListener.ConnectionListener listener) {
        connection_listener = listener;
    }

    /**
     * Applies the held time and date and tells the date/time listener. Without a listener nothing
     * is applied and held values stay, but ignoreUpdateEvents is still cleared at the end.
     */
    private class NotifyTimeChangedTask implements Runnable {
        @Override
        public void run() {
            ArchiveListener.DateTimeListener c = date_time_listener;
            if (c != null) {
                // Ends the seek window, so later event times are no longer compared with it.
                seek_requested_time = 0;
                if (post_changed_time >= 0) {
                    current_time = post_changed_time;
                    post_changed_time = -1;
                }
                if (post_changed_date != 0) {
                    current_date = post_changed_date;
                    post_changed_date = 0;
                }
                c.onChangeTime(current_time);
                c.onChangeDate(current_date);
            }
            ArchiveControl.this.ignoreUpdateEvents = false;
        }
    }

    /**
     * One shared Runnable, so every schedule posts the same task object.
     */
    private Runnable notifyTimeChanged = new NotifyTimeChangedTask();

    /**
     * Fans date and time changes out to every registered listener under the shared list's lock,
     * skipping null entries.
     */
    private class ArchiveDateTimeListener implements ArchiveListener.DateTimeListener {
        @Override
        public void onChangeDate(long date) {
            List<ArchiveListener.DateTimeListener> listeners = ArchiveListener.DateTimeListener.Companion.getListeners();
            synchronized (listeners) {
                for (ArchiveListener.DateTimeListener item : listeners) {
                    if (item != null) {
                        item.onChangeDate(date);
                    }
                }
            }
        }

        @Override
        public void onChangeTime(long time) {
            List<ArchiveListener.DateTimeListener> listeners = ArchiveListener.DateTimeListener.Companion.getListeners();
            synchronized (listeners) {
                for (ArchiveListener.DateTimeListener item : listeners) {
                    if (item != null) {
                        item.onChangeTime(time);
                    }
                }
            }
        }
    }

    /**
     * Fans interval and record changes out to every registered timeline listener under the shared
     * list's lock.
     */
    private class ArchiveTimelineListener implements ArchiveListener.TimelineListener {

        @Override
        public void onChangeIntervals(@NonNull ArrayList<Interval> intervals) {
            List<ArchiveListener.TimelineListener> listeners = ArchiveListener.TimelineListener.Companion.getListeners();
            synchronized (listeners) {
                for (ArchiveListener.TimelineListener item : listeners) {
                    if (item != null) {
                        item.onChangeIntervals(intervals);
                    }
                }
            }
        }

        @Override
        public void onChangeRecords(@NonNull Records records) {
            List<ArchiveListener.TimelineListener> listeners = ArchiveListener.TimelineListener.Companion.getListeners();
            synchronized (listeners) {
                for (ArchiveListener.TimelineListener item : listeners) {
                    if (item != null) {
                        item.onChangeRecords(records);
                    }
                }
            }
            // A seek requested before records existed runs after the listeners have received the
            // records.
            if(needSeekToLastArchiveRecord) {
                seekToLastArchiveRecord();
                needSeekToLastArchiveRecord = false;
            }
        }
    }

    /*
     * Timeline records
     */

    public void setCurrentDate(long date) {
        // No range check: any value in milliseconds times 1000 is stored.
        current_date = date;
    }

    public void setCurrentTime(long time) {
        // Out-of-range values are ignored and the old time stays; 0 and 86400 are both accepted.
        if (time >= 0 && time <= 24 * 3600) {
            current_time = time;
        }
    }

    public long getCurrentDate() {
        return current_date;
    }

    public long getCurrentTime() {
        return current_time;
    }

    public long getCurrentTimeInMillis() {
        // Example: date D and time 90 give D + 90,000,000.
        return current_date + current_time * 1000000;
    }

    public long convertTimeInDayToMillis(long timeInDay){
        // Same formula as getCurrentTimeInMillis, for any second of the current day.
        return current_date + timeInDay * 1000000;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String new_token) {
        // null clears the token without any listener callback.
        if (new_token == null) {
            token = "";
            return;
        }
        // Example: an empty token changed to abc is a renew, abc to empty an expiry, abc to xyz a
        // change; abc to abc reports nothing.
        boolean token_expired = token.length() != 0 && new_token.length() == 0;
        boolean token_renew = token.length() == 0 && new_token.length() != 0;
        boolean token_changed = token.length() != 0 && new_token.length() != 0 && !token.equals(new_token);
        String old_token = token;
        token = new_token;
        ArchiveListener.StreamListener s = stream_listener;
        if (s != null) {
            if (token_expired) {
                s.onExpiredToken();
            }
            if (token_renew) {
                s.onTokenRenew(token);
            }
            if (token_changed) {
                s.onTokenChanged(old_token, token);
            }
        }
    }

    public void ignoreUpdateEventsWhileOpenArchive() {
        // The next events are held, because ignoreUpdateEvents blocks the immediate branch; with
        // seek_requested_time set, current_time stays put, and complete schedules
        // NotifyTimeChangedTask, which applies the held time and ends ignoring after 2000 ms. If
        // current_time is 0 the target stays 0, and held times alone lead to the same delayed run.
        ignoreUpdateEvents = true;
        seek_requested_time = current_time;
    }

    public void seekToLastArchiveRecord() {
        // Without records the request is remembered and retried from onChangeRecords.
        if (null == archive_records) {
            needSeekToLastArchiveRecord = true;
            return;
        }
        // A known non-zero time is kept; only a missing time falls back to the last record.
        if (current_time <= 0) {
            setCurrentTime(archive_records.lastRecordTime());
        }
        // If the last record time is 0 or out of range, nothing is sent.
        if (current_time > 0) {
            seek(null);
            if (is_hardware){
                stop(null);
            }
        }
    }

    /**
     * Day start in milliseconds times 1000; the constructors overwrite this initial 0.
     */
    private long current_date = 0;
    /**
     * Seconds since the day start, 0..86400 when set through setCurrentTime.
     */
    private long current_time = 0;
    /**
     * Last server state code; 0 until one arrives.
     */
    private int current_state = 0;
    private Records archive_records = null;

    private boolean timeIsNearChanged(long new_time) {
        // With no pending seek, no time counts as near.
        if (seek_requested_time == 0) {
            return false;
        }
        long seek_diff = Math.abs(seek_requested_time - new_time);
        // Near means strictly less than 10 seconds in either direction.
        return seek_diff < 10;
    }

    private long parseDateString(String s) {
        long timestamp;
        try {
            // Date text is parsed in the default time zone, and text after the date is ignored. A
            // non-date string is read by Long.decode as a number in the same units, and a string
            // that is neither throws to the caller.
            timestamp = (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).parse(s).getTime() * 1000;
        } catch (Exception e) {
            timestamp = Long.decode(s);
        }
        return timestamp;
    }

    private Calendar parseDateTimeString(String s) {
        // Text that fails to parse is taken as a number in milliseconds times 1000 and divided by
        // 1000.
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar date_time = Calendar.getInstance();
        try {
            Date date = date_format.parse(s);
            date_time.setTime(new java.util.Date(date.getTime()));
        } catch (Exception e) {
            date_time.setTimeInMillis(Long.decode(s) / 1000);
        }
        return date_time;
    }

    private long getTime(Calendar calendar) {
        // Example: 01:02:03 gives 3723.
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600 +
                calendar.get(Calendar.MINUTE) * 60 +
                calendar.get(Calendar.SECOND);
    }

    private long getDate(Calendar calendar) {
        // Changes the passed Calendar to midnight, so callers that need its time of day must read
        // it first.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long date_in_millis = calendar.getTimeInMillis() * 1000;
        return date_in_millis;
    }

    private void updateStateListener() {
        // Without a state listener nothing changes, not even media_state or the keep-alive.
        if (state_listener == null) {
            return;
        }
        // Codes not listed leave everything as it is.
        switch (current_state) {
            case 0:
                break;
            case 2://Play
                // Playback suspends the keep-alive, while seek and stop resume it.
                support_token_live.suspend();
                media_state = MediaState.PLAY_ARCHIVE;

                // With events ignored, media_state and the keep-alive still follow the state; only
                // the UI callback is skipped.
                if (ignoreUpdateEvents)
                    return;

                MainActivity.runOnMainThread(() -> {
                    ArchiveListener.StateListener c = state_listener;
                    if (c != null)
                        c.onPlaying();
                });
                break;
            case 4://Seek
                support_token_live.resume();
                media_state = MediaState.SEEK_ARCHIVE;

                if (ignoreUpdateEvents)
                    return;

                MainActivity.runOnMainThread(() -> {
                    ArchiveListener.StateListener c = state_listener;
                    if (c != null)
                        c.onSeeking();
                });
                break;
            case 1:
            case 8://Stop
            case 16:
                support_token_live.resume();
                media_state = MediaState.STOP;

                if (ignoreUpdateEvents)
                    return;

                MainActivity.runOnMainThread(() -> {
                    ArchiveListener.StateListener c = state_listener;
                    if (c != null)
                        c.onStopped();
                });
                break;
        }
    }

    /*
     * Stop/Start Get events && Media state thread
     */

    public synchronized void stopUpdateEvents() {
        // Also ends frame motion, so no repeating frame command outlives a stop.
        support_token_live.suspend();
        update_archive_events_handler.suspend();
        stopFrameMotion();
    }

    public synchronized void startUpdateEvents() {
        // Starts both loops only when the events poll is not already running, so repeated calls do
        // nothing.
        if (update_archive_events_handler.isSuspend()) {
            support_token_live.resume();
            update_archive_events_handler.resume();
        }
    }

    public void stopUpdateState() {
        // cancel stops future runs and purge removes them from the timer queue.
        if (update_state_timer != null) {
            update_state_timer.cancel();
            update_state_timer.purge();
            update_state_timer = null;
        }
    }

    public void startUpdateState() {
        // Any old timer is stopped first, so only one runs. The first state request is sent at
        // once, then at the period from the update_archive_state_timeout resource, on the timer
        // thread.
        stopUpdateState();
        update_state_timer = new Timer("UpdateArchiveState");
        update_state_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                state(null);
            }
        }, 0, MainActivity.context.getResources().getInteger(R.integer.update_archive_state_timeout));
    }

    public synchronized void stopUpdateTimeline() {
        if (update_timeline_timer != null) {
            update_timeline_timer.cancel();
            update_timeline_timer.purge();
            update_timeline_timer = null;
        }
    }

    public void startUpdateTimeline() {
        // Same pattern as startUpdateState, with the update_timeline_timeout resource as the
        // period.
        stopUpdateTimeline();
        update_timeline_timer = new Timer("UpdateArchiveTimeline");
        update_timeline_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeline(null);
            }
        }, 0, MainActivity.context.getResources().getInteger(R.integer.update_timeline_timeout));
    }

    /*
     * Load calendar
     */

    public boolean hasArchiveInDate(String date) {
        // date must be in the yyyy-MM-dd text form used in the archive day list.
        Channel channel = MainActivity.settings.getLiveOrLostChannel(channel_id);
        return channel != null && channel.getArchiveDays().contains(date);
    }

    /*
     * Load timeline
     */

    public synchronized Records getRecords() {
        // Returns the shared Records that the extractor fills; null before any activities or
        // timeline entry.
        return archive_records;
    }

    public void resetTimeline() {
        // Replaces the records with an empty set, has the extractor process an empty timeline into
        // it, and tells listeners, which also runs a deferred last-record seek.
        archive_records = new Records();
        extract_timeline_thread.extract("", getToken(), timeline_listener, archive_records);
        if (timeline_listener != null) {
            timeline_listener.onChangeRecords(archive_records);
        }
    }
}

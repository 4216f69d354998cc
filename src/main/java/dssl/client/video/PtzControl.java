/*
 * Sends pan/tilt/zoom, focus, iris and preset commands for one channel as POSTs to /ptz, each
 * tagged with a queue name built from the command kind and the channel number. The movement,
 * preset and stop methods do nothing until open has been called, and close turns them off again.
 * zoom and turn keep a pending handler for their last zero-speed command; a new non-zero speed
 * while that handler is pending cancels the queue first, so a queued stop or old speed does not
 * run after the new one. Every request also carries PtzCommandHandler, which drops failures.
 */
package dssl.client.video;

import dssl.client.network.Connection;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Server;

public class PtzControl {
    /**
     * Non-null from a zero-speed turn until its request completes or fails; while set, the next
     * non-zero turn cancels the turn queue.
     */
    private JsonResponseHandler waiting_stop_turn_request = null;
    private JsonResponseHandler waiting_stop_zoom_request = null;
    private Request goto_request = null;
    /**
     * Set as soon as the open request is posted, not when it succeeds.
     */
    private boolean isOpen = false;

    private Connection connection;
    private Server server;
    private ChannelId channel_id;

    public PtzControl(Connection c, Server s, ChannelId id) {
        connection = c;
        server = s;
        channel_id = id;
    }

    public void zoom(int speed) {
        // check ptz available
        if (!isOpen) return;

        // clear waiting.stop.zoom request
        if (waiting_stop_zoom_request != null && speed != 0) {
            // Example for channel 3: zoom(0) leaves a handler pending; zoom(5) before it finishes
            // cancels queue zoom_ptz_3 and then sends zoom&speed=5.
            connection.cancelQueueRequests("zoom_ptz_" + channel_id.channel);
            waiting_stop_zoom_request = null;
        }

        // make waiting.stop.zoom request
        if (speed == 0) {
            // The handler clears the field on either outcome, so later non-zero zooms stop
            // cancelling the queue.
            waiting_stop_zoom_request = new JsonResponseHandler() {
                @Override
                public void complete(Response response) {
                    waiting_stop_zoom_request = null;
                }

                @Override
                public void failed(Response response) {
                    waiting_stop_zoom_request = null;
                }
            };
        }
        // send zoom request
        sendQueueCommand("zoom&speed=" + speed, "zoom_ptz_" + channel_id.channel, waiting_stop_zoom_request);
    }

    public void focus(int speed) {
        // check ptz available
        if (!isOpen) return;

        // send focus request
        sendQueueCommand("focus&speed=" + speed, "focus_ptz_" + channel_id.channel, null);
    }

    public void iris(int speed) {
        // check ptz available
        if (!isOpen) return;

        // send iris request
        sendQueueCommand("iris&speed=" + speed, "iris_ptz_" + channel_id.channel, null);
    }

    public void turn(int speed_x, int speed_y) {
        // check ptz available
        if (!isOpen) return;

        // clear waiting.stop.turn request
        if (waiting_stop_turn_request != null && (speed_x != 0 || speed_y != 0)) {
            connection.cancelQueueRequests("turn_ptz_" + channel_id.channel);
            waiting_stop_turn_request = null;
        }

        // make waiting.stop.turn request and send stop request
        if(speed_x == 0 && speed_y == 0) {
            // Same scheme as zoom, but with two axes: only a call where both speeds are 0 counts
            // as a stop.
            waiting_stop_turn_request = new JsonResponseHandler() {
                @Override
                public void complete(Response response) {
                    waiting_stop_turn_request = null;
                }

                @Override
                public void failed(Response response) {
                    waiting_stop_turn_request = null;
                }
            };
            // The stop command is queued ahead of the zero-speed turn on the same turn queue, and
            // only the turn carries the pending handler.
            sendQueueCommand("stop", "turn_ptz_" + channel_id.channel, null);
        }
        // send turn request
        sendQueueCommand("turn&speed_x=" + speed_x + "&speed_y=" + speed_y, "turn_ptz_" + channel_id.channel, waiting_stop_turn_request);
    }

    // preset
    public void save_preset(int preset, JsonResponseHandler handler) {
        // check ptz available
        if (!isOpen) return;

        sendQueueCommand("preset_save&preset=" + preset, "preset_ptz_" + channel_id.channel, handler);
    }

    public void goto_preset(int preset, JsonResponseHandler handler) {
        // check ptz available
        if (!isOpen) return;

        // clear preset requests
        connection.cancelQueueRequests("preset_ptz_"+channel_id.channel);
        // make goto preset request
        goto_request = connection.makeJsonHttpsRequest(server);
        // Built here rather than through the short overload so the 600 start delay can be set
        // before posting; the preset queue for this channel was cancelled just above.
        goto_request.setStartDelay(600);
        sendQueueCommand(goto_request, "preset_goto&preset=" + preset, "preset_ptz_" + channel_id.channel, handler);
    }

    /* open, clear, stop, close */
    public void open(JsonResponseHandler handler) {
        // send open request
        Request restful_request = connection.makeJsonHttpsRequest(server);
        // Posted without a queue name; isOpen is set right after, before any reply arrives.
        restful_request.addHandler(new PtzCommandHandler());
        restful_request.addHandler(handler);
        restful_request.post("/ptz", "command=open&" + server.makeChannelRequestingParams(channel_id));

        isOpen = true;
    }

    public void clear() {
        // clear queue
        connection.cancelQueueRequests("zoom_ptz_" + channel_id.channel);
        connection.cancelQueueRequests("focus_ptz_" + channel_id.channel);
        connection.cancelQueueRequests("iris_ptz_" + channel_id.channel);
        connection.cancelQueueRequests("turn_ptz_" + channel_id.channel);
        connection.cancelQueueRequests("preset_ptz_" + channel_id.channel);

        // reset control variables
        waiting_stop_zoom_request = null;
        waiting_stop_turn_request = null;
    }

    public void stop() {
        // clear
        clear();

        // send stop request
        if (isOpen) {
            // Sent on the shared ptz_ queue, which clear does not cancel.
            sendQueueCommand("stop", "ptz_" + channel_id.channel, null);
        }
    }

    public void close() {
        // stop runs while isOpen is still true, so its stop command goes out; the close command
        // below is sent even if open was never called.
        stop();

        // set close state
        isOpen = false;
        // send close request
        sendQueueCommand("close", "ptz_" + channel_id.channel, null);
    }

    /*
    ptz request handler
     */
    private class PtzCommandHandler extends JsonResponseHandler {
        /**
         * An empty failed override, so a failed PTZ request raises nothing here; the caller's own
         * handler, if any, is added after this one.
         */
        @Override
        public void failed(Response response) {
            // failures of ptz requests are ignored
        }
    }

    /**
     * Every command shares this path: queue name, failure handler, caller handler, then a
     * form-encoded body such as command=zoom&speed=5& followed by the channel parameters.
     */
    private void sendQueueCommand(Request restful_request, String c, String request_name, JsonResponseHandler handler) {
        restful_request.setQueueName(request_name);
        restful_request.addHandler(new PtzCommandHandler());
        restful_request.addHandler(handler);
        restful_request.post("/ptz", "command=" + c +
                "&" + server.makeChannelRequestingParams(channel_id));
    }

    private void sendQueueCommand(String c, String request_name, JsonResponseHandler handler) {
        // Uses a fresh request with no start delay.
        sendQueueCommand(connection.makeJsonHttpsRequest(server), c, request_name, handler);
    }
}

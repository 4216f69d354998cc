/*
 * Keeps a channel's list of enabled GPIO outputs in step with the server and lets the user switch
 * them. open and the polling task started by setGpioListener both post to /gpio with an
 * UpdateChannelGpio handler, which parses the reply and swaps in a new gpio_connectors list. The
 * polling task then calls the listener so the UI can redraw, for example through fillLayout.
 * Switching an output updates the local list at once, posts a command, and stamps
 * lastUpdatingGpioState, so state replies prepared within the next 8000 ms are marked ignored and
 * cannot restore the old state.
 */
package dssl.client.video;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.network.Connection;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GpioControl {
    /**
     * Polling task, null while no listener is set; startUpdateGpio stops the old one first, so a
     * control keeps at most one.
     */
    private UpdateGpioConnectors update_gpio_handler = null;
    private GpioListener update_gpio_listener = null;
    /**
     * Time in milliseconds of the last local switch or parsed state reply; 0 means neither has
     * happened yet, which turns off the ignore window in UpdateChannelGpio.prepare.
     */
    private long lastUpdatingGpioState = 0;
    /**
     * Replaced as a whole by each parsed reply rather than edited in place, so a reference taken
     * earlier keeps the older list; set_output_state edits entries of whichever list is current.
     */
    public ArrayList<Gpio> gpio_connectors = new ArrayList<>();

    private Connection connection;
    private Server server;
    private ChannelId channel_id;

    // constructor
    public GpioControl(Connection c, Server s, ChannelId id) {
        connection = c;
        server = s;
        channel_id = id;
    }

    // open gpio connection
    public void open(JsonResponseHandler open) {
        // The parser and the caller's handler go on the same request, so this one request both
        // fills gpio_connectors and reports back to the caller.
        Request restful_request = connection.makeJsonHttpsRequest(server);
        restful_request.addHandler(new UpdateChannelGpio());
        restful_request.addHandler(open);
        restful_request.post("/gpio", server.makeChannelRequestingParams(channel_id));
    }

    // gpio connector management
    public void set_output_low(String guid, JsonResponseHandler output) {
        // Stamping the time before sending starts the 8000 ms window in which polled state replies
        // are ignored, so a reply that predates this switch does not flip it back.
        lastUpdatingGpioState = System.currentTimeMillis();
        set_output_state(guid, false);
        sendCommand("set_output_low", guid, output);
    }

    public void set_output_high(String guid, JsonResponseHandler output) {
        lastUpdatingGpioState = System.currentTimeMillis();
        set_output_state(guid, true);
        sendCommand("set_output_high", guid, output);
    }

    /**
     * Linear scan that changes only the first entry whose id matches; null entries are skipped,
     * and an unknown guid leaves the list unchanged while the command is still sent.
     */
    private void set_output_state(String guid, boolean high) {
        for (int i = 0; i != gpio_connectors.size(); ++i) {
            Gpio e = gpio_connectors.get(i);
            if (e != null && e.id.contentEquals(guid)) {
                e.high = high;
                break;
            }
        }
    }

    // gpio state monitoring
    public void setGpioListener(GpioListener listener) {
        // A non-null listener restarts polling with a fresh task; null stops it.
        update_gpio_listener = listener;
        if(update_gpio_listener != null)
            startUpdateGpio();
        else
            stopUpdateGpio();
    }

    private void stopUpdateGpio() {
        if (update_gpio_handler != null) {
            update_gpio_handler.suspend();
            update_gpio_handler = null;
        }
    }

    private void startUpdateGpio() {
        // Stopping first cancels any running task before the new one starts.
        stopUpdateGpio();
        // create handler
        update_gpio_handler = new UpdateGpioConnectors();
        update_gpio_handler.resume();
    }

    private void sendCommand(String c, String gpio, JsonResponseHandler handler) {
        Request restful_request = connection.makeJsonHttpsRequest(server);
        restful_request.addHandler(handler);
        // The body is form-encoded, e.g. command=set_output_high&gpio=<guid>& followed by the
        // channel parameters from the server.
        restful_request.post("/gpio", "command=" + c + "&gpio=" + gpio +
                "&" + server.makeChannelRequestingParams(channel_id));
    }

    // gpio updating
    public class Gpio {
        /**
         * Non-static inner class, so each entry is bound to the GpioControl that created it and
         * switchOutput acts through that control.
         */
        public String id;
        public String type;
        public String name;
        public boolean high;

        /** Sends the new state of this output through the control it belongs to. */
        void switchOutput(boolean high) {
            // Passes a null handler, so the result of the command is not reported back to the
            // switch.
            if (high)
                set_output_high(id, null);
            else
                set_output_low(id, null);
        }
    }

    /**
     * Fills layout (a vertical group) with one switch per output, named and set as the server last
     * reported it. Turning a switch sends that output's new state.
     */
    public static void fillLayout(View layout, List<Gpio> controls) {
        ViewGroup group = (ViewGroup) layout;
        // Old switches are removed first, so calling this again after each update redraws the list
        // instead of appending to it.
        group.removeAllViews();
        for (final Gpio gpio : controls) {
            SwitchCompat output = new SwitchCompat(layout.getContext());
            output.setText(gpio.name);
            output.setTextColor(Color.WHITE);
            // The checked state is set before the listener is attached, so showing the current
            // state does not send a command.
            output.setChecked(gpio.high);
            output.setOnCheckedChangeListener((button, checked) -> gpio.switchOutput(checked));
            group.addView(output, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private class UpdateChannelGpio extends JsonResponseHandler {
        /**
         * Example: a switch at t = 10000 ms marks any request prepared before t = 18000 ms as
         * ignored; with a stamp of 0 the first request goes through.
         */
        @Override
        public void prepare(Request request) {
            // ignore update gpio state if just set gpio state command complete soon
            request.ignore = lastUpdatingGpioState > 0 && (System.currentTimeMillis() - lastUpdatingGpioState) < 8000;
        }

        @Override
        public void process(Response response) {
            try {
                // The stamp is also renewed on every parsed reply, so the ignore window restarts
                // after each state list, not only after a switch.
                lastUpdatingGpioState = System.currentTimeMillis();
                ArrayList<Gpio> result = new ArrayList<>();

                JSONArray jgpio = new JSONArray(response.received_string);
                for (int i = 0; i < jgpio.length(); ++i) {
                    JSONObject jgpio_elem = jgpio.getJSONObject(i);
                    // Only entries whose class is GPIO Output and whose enable is 1 are kept; a
                    // state of high maps to true and anything else to false.
                    if (jgpio_elem == null || !jgpio_elem.optString("class").equals("GPIO Output")
                            || jgpio_elem.optInt("enable") != 1) continue;

                    Gpio ptz_elem = new Gpio();
                    ptz_elem.id = jgpio_elem.optString("guid");
                    ptz_elem.name = jgpio_elem.optString("name");
                    ptz_elem.high = jgpio_elem.opt("state").equals("high");
                    result.add(ptz_elem);
                }

                // Swapped in only after the whole array parses; an exception leaves the previous
                // list in place and is stored as the response's error instead.
                gpio_connectors = result;
            } catch (Exception e) {
                response.error_result = e;
            }
        }
    }

    /**
     * Long-lived polling request carrying a parser and this handler, repeated with a period read
     * from the update_gpio_timeout resource.
     */
    private class UpdateGpioConnectors extends JsonResponseHandler {
        private Request request_task = null;
        private int update_gpio_timeout = 0;

    /* constructor */
        public UpdateGpioConnectors() {
            update_gpio_timeout = MainActivity.context.getResources().getInteger(R.integer.update_gpio_timeout);
        }

    /* gpio updating handler */
        @Override
        public void complete(Response response) {
            response.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the runnable runs, so one cleared in the meantime
                    // is not called.
                    if (update_gpio_listener != null)
                        update_gpio_listener.onUpdated();
                }
            });
        }

    /* gpio updating */
        public void suspend() {
            // Dropping the request after cancelling makes the next resume build a new one rather
            // than restart the cancelled one.
            if (request_task != null) {
                request_task.cancel();
                request_task = null;
            }
        }

        public void resume() {
            if (request_task != null)
                request_task.restart();
            else {
                // make a task
                request_task = connection.makeJsonHttpsRequest(server);
                request_task.addHandler(new UpdateChannelGpio());
                request_task.addHandler(this);
                request_task.setPeriodTimeout(update_gpio_timeout);
                request_task.post("/gpio", server.makeChannelRequestingParams(channel_id));
            }
        }
    }

    /* need update gpio event handler */
    public interface GpioListener {
        void onUpdated();
    }

    /* checks if gpio connectors empty */
    public boolean isEmpty() {
        // True before the first successful reply, and also when the server reports no enabled
        // outputs.
        return gpio_connectors.isEmpty();
    }
}

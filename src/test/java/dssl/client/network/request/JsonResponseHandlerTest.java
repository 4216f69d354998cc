/*
 * Feeds raw bytes into a BackgroundRequest the way the executor hands a body on, and records which
 * JsonResponseHandler callback runs by way of the Recorder subclass. Recorder first asks the
 * parent's need_processing. When the parent declines, a reply whose error message equals takeBack
 * can still be accepted by clearing its error. The tests check that the body is decoded as UTF-8
 * before process, that a body which is not valid UTF-8 still reaches process with a null string,
 * and that a refused JSON reply goes to failed unless it is taken back.
 */
package dssl.client.network.request;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.handlers.ResponseHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonResponseHandlerTest {
    /**
     * Each callback is stored as text in arrival order, so a test can compare the whole sequence
     * with one list.
     */
    static class Recorder extends JsonResponseHandler {
        final List<String> calls = new ArrayList<>();
        String takeBack = null;

        @Override
        protected boolean need_processing(Response response) {
            if (super.need_processing(response))
                return true;
            // This is reached only when the parent declines. Clearing error_result before
            // returning true lets the reply go on to process as if it had succeeded. With takeBack
            // left null, equals is false and the reply stays declined.
            if (response.error_result.getMessage().equals(takeBack)) {
                response.error_result = null;
                return true;
            }
            return false;
        }

        @Override
        public void process(Response response) { calls.add("process " + response.received_string); }

        @Override
        public void failed(Response response) { calls.add("failed " + response.error_result.getClass().getSimpleName()); }
    }

    /** A background request's handlers get its body as the executor hands it on. */
    private static List<String> receive(Recorder handler, byte[] body) {
        BackgroundRequest request = new BackgroundRequest();
        request.addHandler(handler);
        // The body is written straight into received_bytes, so the handler reads it as if it had
        // been downloaded.
        request.response.received_bytes = new ByteArrayOutputStream();
        request.response.received_bytes.write(body, 0, body.length);
        // The returned list belongs to the handler, so each call needs a fresh Recorder to get
        // only its own callbacks.
        request.sendResponseToHandlers(ResponseHandler.PROCESS);
        return handler.calls;
    }

    @Test
    public void theBodyIsDecodedAsUtf8BeforeProcess() {
        String json = "{\"name\":\"Камера 1\"}";
        assertEquals(List.of("process " + json), receive(new Recorder(), json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aBinaryBodyGoesToProcessAFailedReplyToFailedUnlessTakenBack() {
        // 0xC3 starts a two-byte UTF-8 sequence and '(' is not a continuation byte, so the body is
        // not valid UTF-8. The expected "process null" shows that process still runs, with
        // received_string left null.
        assertEquals(List.of("process null"),
                receive(new Recorder(), new byte[]{'{', (byte) 0xC3, '(', '}'}));
        byte[] refused = "{\"success\":0,\"error_code\":\"User already exists\"}".getBytes(StandardCharsets.UTF_8);
        // A reply with success 0 goes to failed with a plain Exception, as its simple class name
        // shows.
        assertEquals(List.of("failed Exception"), receive(new Recorder(), refused));
        Recorder lenient = new Recorder();
        lenient.takeBack = "User already exists";
        // With takeBack equal to the error_code text, the same reply reaches process carrying the
        // full original body.
        assertEquals(List.of("process " + new String(refused, StandardCharsets.UTF_8)), receive(lenient, refused));
    }
}

/*
 * Base class for one network request. It holds the target server, method, path, parameters,
 * timings and handler set, and drives the request's lifecycle through a RequestExecutor. get and
 * post store the method, path and arguments, then call execute unless manual mode was chosen or
 * the request is cancelled; execute registers the request with the executor, and subclasses
 * implement receive for the actual exchange. Handlers are notified by integer event codes,
 * dispatched over a copy of the set taken under a lock. cancel and restart cascade to
 * sub-requests, and timing changes wake threads waiting on delay_lock.
 */
package dssl.client.network.request;

import androidx.annotation.NonNull;

import dssl.client.MainActivity;
import dssl.client.network.Response;
import dssl.client.network.handlers.ResponseHandler;
import dssl.client.restful.Server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;

public abstract class Request {
    protected static final String GET_METHOD = "GET";
    protected static final String POST_METHOD = "POST";

    /**
     * Millisecond timeouts: 25 s to connect and 38 s to read normally, and 1 s and 0.5 s for
     * keep-alive binary streaming.
     */
    protected static final int CONNECT_RESPONSE_TIMEOUT = 25*1000;
    protected static final int READ_RESPONSE_TIMEOUT = 38*1000;
    protected static final int STREAM_CONNECT_RESPONSE_TIMEOUT = 1000;
    protected static final int STREAM_READ_RESPONSE_TIMEOUT = 500;

    public static final String PASSWORD_URL_PARAMETER = "password=";
    public static final String USERNAME_URL_PARAMETER = "username=";
    private static final String SESSION_ID_URL_PARAMETER = "sid=";
    public String serverSessionId = null;
    public Server server;

    public String method, url_without_params, url_with_session;
    public String data_without_session, data_with_session;
    public byte[] bindata_without_session;
    public long id = 0;
    public boolean json_encode_parameters = false;
    public boolean ignore = false;
    public Response response = null;
    public ResponseHandler check_expired_handler = null;
    /**
     * Guarded by handlers_mutex; dispatch iterates over a snapshot from copyHandlers, never over
     * this set directly.
     */
    private Set<ResponseHandler> handlers = null;
    private ReentrantLock handlers_mutex = new ReentrantLock();
    private ArrayList<Request> sub_requests = new ArrayList<>();
    public long delay_timeout = 0;
    public long post_delay_timeout = 0;
    public long period_timeout = 0;
    /**
     * Notified whenever a delay or period timeout changes or the request restarts, so a thread
     * waiting on it through getDelayLock can re-read the timings.
     */
    private Object delay_lock = new Object();

    /**
     * While false, get and post only store the request, and nothing runs until setAutoExecuting or
     * execute is called.
     */
    private boolean auto_executing = true;
    public boolean renew_expired_session = false;
    public boolean ignore_offline_server = true;

    private boolean cancelled = false;
    public boolean executing = false;
    private boolean restarting = false;
    protected boolean keep_alive_connection = false;
    public boolean connect_to_strong_server = false;
    protected RequestExecutor requestExecutor = RequestExecutor.defaultExecutor();
    public String queue_name;

    public Request(Server server) {
        this(server, new HashSet<>());
    }

    public Request(Server server, Set<ResponseHandler> handlers) {
        // Each request takes its id from its executor at construction; a later setExecutor does
        // not change the id.
        id = requestExecutor.getNextId();
        this.server = server;
        this.handlers = handlers;
        this.response = new Response(server);
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public boolean isRestarting() {
        return this.restarting;
    }

    public void setRestarting(boolean restarting) {
        this.restarting = restarting;
    }

    public Object getDelayLock() {
        return delay_lock;
    }

    public void setExecutor(RequestExecutor executor) {
        this.requestExecutor = executor;
    }
    
    public String getData() {
        return data_with_session != null ? data_with_session : data_without_session;
    }
    
    public abstract void receive(Response response);

    public void disconnect() { }

    public boolean isExecuting() {
        return !cancelled && executing;
    }
    
    public void renewExpiredSesion(boolean value) {
        this.renew_expired_session = value;
    }

    public void ignoreOfflineServer(boolean value) {
        this.ignore_offline_server = value;
    }

    public void keepAliveConnect(boolean value) {
        this.keep_alive_connection = value;
    }

    public void connectToStrongServer(boolean value) { this.connect_to_strong_server = value; }

    /**
     * Leaving manual mode runs the stored request once; when the request is already automatic, the
     * call only keeps the flag true.
     */
    public void setAutoExecuting() {
        if (!auto_executing)
            execute();

        this.auto_executing = true;
    }

    public void setManualExecuting() {
        auto_executing = false;
    }

    public void removeFromWaitingQueue() {
        requestExecutor.removeRequest(this);
    }

    public void setStartDelay(long ms) {
        this.delay_timeout = ms;
        synchronized (delay_lock) {
            delay_lock.notify();
        }
    }

    public void setPostDelay(long ms) {
        this.post_delay_timeout = ms;
        synchronized (delay_lock) {
            delay_lock.notify();
        }
    }
    
    public void setPeriodTimeout(long ms) {
        this.period_timeout = ms;
        synchronized (delay_lock) {
            delay_lock.notify();
        }
    }
    
    public void setQueueName(String name) {
        this.queue_name = name;
    }
    
    /**
     * Any non-empty queue name marks the request as belonging to a named, sequential queue.
     */
    public boolean isStepByStep() {
        return queue_name != null && queue_name.length() != 0;
    }
    
    public void addHandler(ResponseHandler handler) {
        if (handler != null) {
            handlers_mutex.lock();
			// At most 24 handlers are stored; a handler past that limit is not kept, but it can
			// still get the immediate event below.
			if(handlers.size() < 24)
            	handlers.add(handler);
            handlers_mutex.unlock();
            // The mutex is released first, so the handler callback runs unlocked. A handler
            // attached while the executor is running this request receives event 0 right away.
            if (requestExecutor.isRunning(this))
                sendResponseToHandler(0, handler);
        }
    }

    public void removeHandler(ResponseHandler handler) {
        if (handler != null) {
            handlers_mutex.lock();
            handlers.remove(handler);
            handlers_mutex.unlock();
        }
    }
    
    public void addSubRequest(Request sub_request) {
        sub_requests.add(sub_request);
    }

    /**
     * Masks the password for display unless renew_expired_session is set. For example,
     * "password=abc&username=bob" shows as "password=*****&username=bob". The greedy \S+ also
     * hides any parameters between password= and the last "&username=".
     */
    public String getDescriptionWithUrl() {
        String str = getServerAddress(server);
        if (url_without_params != null)
            str += url_without_params;
        String data = getData();
        if (renew_expired_session || data == null || data.length() == 0)
            str += data == null || data.length() == 0 ? "" : "?" + data;
        else
            str += "?" + data.replaceAll("password=(\\S+)&username=", "password=*****&username=");
        return str;
    }

    /**
     * Same masking as above, but the format is "[id] queue: path?data", without the server
     * address.
     */
    public String getDescription() {
        String descr = "[" + id + "] ";
        if (queue_name != null && queue_name.length() != 0)
            descr = descr + queue_name + ": ";
        if (url_without_params != null)
            descr += url_without_params;
        String data = getData();
        if (renew_expired_session || data == null || data.length() == 0)
            descr += data == null || data.length() == 0 ? "" : "?" + data;
        else
            descr += "?" + data.replaceAll("password=(\\S+)&username=", "password=*****&username=");
        return descr;
    }

    public void get(String url) {
        String args = "";
        // The split is on the last '?', and only a position above 0 counts. "/list?x=1" gives path
        // "/list" and args "x=1", while "?x=1" is kept whole as the path with empty args.
        int param_index = url.lastIndexOf("?");
        if (param_index > 0) {
            args = url.substring(param_index + 1, url.length());
            url = url.substring(0, param_index);
        }
        get(url, args);
    }

    public void get(String url, String args) {
        autoexecute(GET_METHOD, url, args);
    }

    public void post(String url) {
        String args = "";
        int param_index = url.lastIndexOf("?");
        if (param_index > 0) {
            args = url.substring(param_index + 1, url.length());
            url = url.substring(0, param_index);
        }
        autoexecute(POST_METHOD, url, args);
    }

    public void post(String url, String args) {
        autoexecute(POST_METHOD, url, args);
    }

    public void post(String url, byte[] args) {
        autoexecute(POST_METHOD, url, args);
    }

    /**
     * Both overloads clear url_with_session and data_with_session, so a value from an earlier call
     * cannot leak in; receive rebuilds them.
     */
    private void autoexecute(String method, String url, byte[] args) {
        this.method = method;
        this.url_without_params = url;
        this.url_with_session = null;
        this.bindata_without_session = args;
        this.data_with_session = null;
        if (auto_executing && !cancelled)
            execute();
    }

    private void autoexecute(String method, String url, String args) {
        this.method = method;
        this.url_without_params = url;
        this.url_with_session = null;
        this.data_without_session = args;
        this.data_with_session = null;
        if (auto_executing && !cancelled)
            execute();
    }

    private void executeWaitingRequest() {
        this.restarting = false;
        this.executing = true;
        if (cancelled)
            return;

        if (requestExecutor.getRunningTask(this) == null)
            requestExecutor.createAndExecute(this);
    }

    /**
     * executing is set even on a cancelled request. When the executor's register returns null, the
     * request does not run, and handlers get event 7 instead.
     */
    public void execute() {
        this.restarting = false;
        this.executing = true;
        if (cancelled)
            return;

        if (requestExecutor.register(this) != null)
            requestExecutor.registerAndExecute(this);
        else
            sendResponseToHandlers(7);
    }

    private void sendResponseToHandler(int event, ResponseHandler handler) {
        handler.handle(event, Request.this);
    }

    protected void sendResponseToHandlers(int event) {
        // After cancellation only events 4 and 5 pass, and these are exactly what cancelFromTask
        // sends.
        if (cancelled && event != 4 && event != 5)
            return;

        try {
            // Iterating a snapshot lets handlers add or remove themselves, as PostponeSendRequest
            // does, without breaking the loop.
            for (ResponseHandler handler : copyHandlers()) {
                if (handler == null || response == null)
                    continue;

                try {
                    boolean success = response.error_result == null;
                    // Event 3 with an error already recorded is turned into event 1. If
                    // error_result becomes set while a successful event is being handled, the same
                    // handler also gets event 1.
                    if (event == 3 && !success)
                        sendResponseToHandler(1, handler);
                    else
                        sendResponseToHandler(event, handler);

                    if (success && response.error_result != null)
                        sendResponseToHandler(1, handler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    public Set<ResponseHandler> copyHandlers() {
        Set<ResponseHandler> copyOfHandlers = new HashSet<>();
        handlers_mutex.lock();
        copyOfHandlers.addAll(handlers);
        handlers_mutex.unlock();
        return copyOfHandlers;
    }

    /**
     * Clears cancellation, drops any live connection, wakes a pending delay wait and removes the
     * request from the executor's waiting list. Sub-requests are restarted and execute is called
     * again only when no task is running for this request; otherwise the method stops after these
     * steps.
     */
    public void restart() {
        this.cancelled = false;
        this.restarting = true;
        this.executing = true;
        disconnect();
        synchronized (delay_lock) {
            delay_lock.notify();
        }

        requestExecutor.removeWaitingRequest(this);
        if (requestExecutor.getRunningTask(this) == null) {
            for(Request sub : sub_requests)
                sub.restartFromTask();
            
            execute();
        }
    }

    /**
     * Only clears the flags and sends event 8; unlike restartFromTask, it neither touches
     * sub-requests nor asks the executor to restart.
     */
    public void restartFromCyclicTask() {
        this.restarting = false;
        this.cancelled = false;
        sendResponseToHandlers(8);
    }

    /**
     * Sub-requests are restarted depth-first before this request sends event 8, wakes any delay
     * wait and hands itself back to the executor.
     */
    public void restartFromTask() {
        this.restarting = false;
        this.cancelled = false;
        
        for(Request sub : sub_requests)
            sub.restartFromTask();
        
        sendResponseToHandlers(8);
        synchronized (delay_lock) {
            delay_lock.notify();
        }

        requestExecutor.restart(this);
    }

    public void cancelFromTask() {
        // The flag is set first, so the dispatches below pass only events 4 and 5, and any other
        // event sent during teardown is suppressed.
        this.cancelled = true;
        disconnect();

        requestExecutor.unregister(this);
        
        for (Request sub : sub_requests)
            sub.cancelFromTask();
        
        sendResponseToHandlers(4);
        sendResponseToHandlers(5);
    }

    /**
     * Only marks this request and its sub-requests cancelled and leaves removal to the executor.
     * Unlike cancelFromTask, it sends no events and does not disconnect here.
     */
    public void cancel() {
        this.cancelled = true;
        for (Request sub : sub_requests) {
            sub.cancel();
        }
        requestExecutor.cancelRequest(this);
    }
    
    /**
     * Reads the whole stream into memory. The input stream is closed even when reading fails, and
     * the exception still propagates.
     */
    ByteArrayOutputStream convertToByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output_buffer = new ByteArrayOutputStream();
        try {
            output_buffer.write(IOUtils.toByteArray(inputStream));
            output_buffer.flush();
            output_buffer.close();
        } finally {
            inputStream.close();
        }
        return output_buffer;
    }

    /**
     * The port is omitted when it is 0 or 443. For example, scheme s, address a and port 8080 give
     * s + a + ":8080", and the scheme must carry its own separator.
     */
    String getServerAddress(Server server) {
        if(server.getSdkPort() == 0 || server.getSdkPort() == 443)
            return server.scheme + server.address;
        else
            return server.scheme + server.address + ":" + server.getSdkPort();
    }
    
    /**
     * "&" is used when a '?' occurs after the first character, and "?" otherwise. So ("/a?x=1",
     * "y=2") gives "/a?x=1&y=2", and a null url with "y=2" gives "?y=2".
     */
    static String appendUrlParameter(String url, String args) {
        String nurl = url != null ? url : "";
        if(nurl.lastIndexOf("?") > 0) {
            nurl += "&";
            nurl += args;
        }
        else {
            nurl += "?";
            nurl += args;
        }
        return nurl;
    }
    
    /**
     * ("a=1", "s1") gives "a=1&sid=s1" and (null, "s1") gives "sid=s1". A null or empty session id
     * returns the data unchanged, with null turned into "".
     */
    static String appendServerSession(String sessionId, String data) {
        String ndata = data != null ? data : "";
        if(sessionId != null && sessionId.length() != 0) {
            if(ndata.length() > 0)
                ndata += "&";
            ndata += SESSION_ID_URL_PARAMETER;
            ndata += sessionId;
        }
        return ndata;
    }
    
    /**
     * Builds an HTTP proxy from system properties, falling back to the platform proxy settings
     * below API 14. Any exception, including a missing or unparsable port for a set proxy host,
     * returns null, meaning a direct connection.
     */
    Proxy getHttpProxy() {
		try {
			String proxyHost = System.getProperty("http.proxyHost");
			String proxyPort = System.getProperty("http.proxyPort");
			int num_port = 0;

			if (proxyHost == null || proxyHost.equals("")) {
				if (MainActivity.currentAPI < 14) {
					proxyHost = android.net.Proxy.getHost(MainActivity.context);
					num_port = android.net.Proxy.getPort(MainActivity.context);
				}
			} else
				num_port = Integer.parseInt(proxyPort);

			if (proxyHost != null && !proxyHost.equals("")) {
				InetSocketAddress addr = new InetSocketAddress(proxyHost, num_port);
				return new Proxy(Proxy.Type.HTTP, addr);
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

}

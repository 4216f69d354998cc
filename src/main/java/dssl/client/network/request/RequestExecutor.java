/*
 * Schedules network requests onto background tasks and tracks them in two shared maps: one from
 * each request to the task running it, and one from a queue name to the requests waiting their
 * turn. A request either gets a task at once, waits behind earlier step-by-step requests of the
 * same queue, or, when more than 80 tasks are running, parks in a common overflow list that is
 * drained as tasks finish. Each task runs the request pipeline in the background: an optional
 * delay, session handling, receiving, handler notifications with numeric codes, periodic
 * repetition and hand-over to the next request of its queue. Every access to a map is guarded by
 * the lock belonging to that map.
 */
package dssl.client.network.request;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.network.NetworkAvailability;
import dssl.client.network.Response;
import dssl.client.network.handlers.ResponseHandler;
import dssl.client.restful.Registrator;
import dssl.client.restful.Server;
import dssl.client.services.ShadowTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class RequestExecutor {
    /**
     * Shared instance created when the class loads; more executors can still be built through the
     * public constructor.
     */
    static private RequestExecutor defaultExecutor = new RequestExecutor();

    static public synchronized RequestExecutor defaultExecutor() {
        return defaultExecutor;
    }

    /**
     * Running task for each request; a later makeShadowTask for an equal request replaces the
     * earlier entry. Guarded by requests_mutex.
     */
    private HashMap<Request, NetworkShadowTask> running_requests = new HashMap<>();
    /**
     * Lists keyed by queue name. In a named queue the head is the request being run and the rest
     * wait behind it. The key "BlockingShadowTaskQueue" holds requests deferred by overload.
     * Guarded by wait_requests_mutex.
     */
    private HashMap<String, ArrayList<Request>> waiting_requests = new HashMap<>();
    private ReentrantLock requests_mutex = new ReentrantLock();
    private ReentrantLock wait_requests_mutex = new ReentrantLock();
    /**
     * Source for getNextId; numbering starts at 1 for each executor.
     */
    private AtomicInteger requests_counter = null;

    public RequestExecutor() {
        requests_counter = new AtomicInteger(0);
    }

    /**
     * Удаляет запрос из выполняемых и из его очереди ожидания
     */
    public void unregister(Request r) {
        // Has the same effect as removeRequest: freeing the running slot may start the oldest
        // overflow request.
        removeShadowTask(r);
        if (r.queue_name == null || r.queue_name.length() == 0)
            return;
        wait_requests_mutex.lock();
        ArrayList<Request> list = waiting_requests.get(r.queue_name);
        if (list != null) {
            if (list.remove(r)) {
                if (list.size() == 0)
                    waiting_requests.remove(r.queue_name);
            }
        }
        wait_requests_mutex.unlock();
    }

    /**
     * Ids begin at 1 and are unique within this executor; the AtomicInteger lets threads call this
     * without a lock.
     */
    public long getNextId() {
        return requests_counter.incrementAndGet();
    }

    public NetworkShadowTask getRunningTask(Request r) {
        requests_mutex.lock();
        NetworkShadowTask running = running_requests.get(r);
        requests_mutex.unlock();
        return running;
    }

    /**
     * Returns true when the queue already had a list, so r is appended once and must wait. Returns
     * false when r opens a new list, where it stays as head while it runs so later requests line
     * up behind it. For example, the first request on queue "a" gets false and runs, and a second
     * one gets true and waits.
     */
    private boolean registerQueueRequest(Request r) {
        boolean is_exist = false;
        wait_requests_mutex.lock();
        ArrayList<Request> list = waiting_requests.get(r.queue_name);
        if (list == null) {
            is_exist = false;
            list = new ArrayList<>();
            list.add(r);
            waiting_requests.put(r.queue_name, list);
        } else {
            is_exist = true;
        }
        // The contains check keeps a re-registered request from appearing twice.
        if (is_exist && !list.contains(r))
            list.add(r);
        wait_requests_mutex.unlock();
        if (!is_exist)
            return false;
        else
            return true;
    }

    /**
     * Returns null when the request was deferred because of overload. Otherwise it creates a task,
     * records it as running and returns it without starting it.
     */
    private NetworkShadowTask makeShadowTask(Request r) {
        //read all executing requests
        NetworkShadowTask shadow = null;
        requests_mutex.lock();
        // With 80 running tasks a new one is still admitted; with 81 the request is deferred.
        boolean is_busy = running_requests.size() > 80;
        requests_mutex.unlock();
        //при перегрузке запрос ставится в общую очередь ожидания
        if (is_busy) {
            Request evicted_request = null;
            wait_requests_mutex.lock();
            boolean is_exist = true;
            ArrayList<Request> list = waiting_requests.get("BlockingShadowTaskQueue");
            if (list == null) {
                is_exist = false;
                list = new ArrayList<>();
                list.add(r);
                waiting_requests.put("BlockingShadowTaskQueue", list);
            }
            // The overflow list is capped at 121 entries: at 121 the oldest entry is dropped
            // before the new one is added, so the size stays at 121.
            if (is_exist && !list.contains(r)) {
                if (list.size() > 120)
                    evicted_request = list.remove(0);
                list.add(r);
            }
            wait_requests_mutex.unlock();

            // The evicted request's handlers receive code 5 only after the lock is released, so
            // handler code does not run under wait_requests_mutex.
            if (evicted_request != null) {
                evicted_request.sendResponseToHandlers(5);
            }

            return null;
        }
        shadow = new NetworkShadowTask(r);
        requests_mutex.lock();
        // Removing before putting replaces any older task stored for an equal request.
        running_requests.remove(r);
        running_requests.put(r, shadow);
        requests_mutex.unlock();
        return shadow;
    }

    /**
     * Freeing a slot admits the oldest overflow request. makeShadowTask takes wait_requests_mutex
     * again while it is already held here, which ReentrantLock permits. If the executor is still
     * busy, that request goes back to the end of the overflow list.
     */
    private void removeShadowTask(Request r) {
        requests_mutex.lock();
        running_requests.remove(r);
        requests_mutex.unlock();
        wait_requests_mutex.lock();
        NetworkShadowTask next_shadow = null;
        ArrayList<Request> list = waiting_requests.get("BlockingShadowTaskQueue");
        if (list != null && !list.isEmpty()) {
            next_shadow = makeShadowTask(list.remove(0));
        }
        wait_requests_mutex.unlock();
        // The new task is started only after the lock is released.
        if (next_shadow != null)
            next_shadow.execute();
    }

    /**
     * Если запрос поставлен в очередь ожидания, возвращается null.
     */
    public NetworkShadowTask register(Request r) {
        // A request that is already running returns its existing task, so a second register does
        // not create another one.
        NetworkShadowTask running = getRunningTask(r);
        if (running != null)
            return running;
        // A step-by-step request queued behind others gets no task now; the task of the request
        // ahead of it runs it later.
        if (r.isStepByStep() && registerQueueRequest(r))
            return null;
        return makeShadowTask(r);
    }

    /**
     * Clears the request's running and waiting state, then registers it again from scratch. An
     * IllegalStateException along the way is printed and swallowed.
     */
    public void restart(Request r) {
        try {
            removeRequest(r);
            if (r.isStepByStep() && registerQueueRequest(r))
                return;
            createAndExecute(r);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the running check done by register, so any task built here replaces a running entry
     * for the same request. A null result means the request was deferred by overload.
     */
    public void createAndExecute(Request r) {
        try {
            NetworkShadowTask shadow = makeShadowTask(r);
            if (shadow != null)
                shadow.execute();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void registerAndExecute(Request r) {
        try {
            NetworkShadowTask running = register(r);
            if (running != null) {
                // starting is set in onPreExecute, so a task that has already begun is not
                // executed a second time.
                if (running.starting)
                    return;
                running.execute();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public boolean isRunning(Request r) {
        requests_mutex.lock();
        boolean is_exist = running_requests.containsKey(r);
        requests_mutex.unlock();
        return is_exist;
    }

    /**
     * Cancels the running task, frees its slot, and then discards the entire waiting list of the
     * request's queue, not just this request.
     */
    public void cancelRequest(Request r) {
        requests_mutex.lock();
        NetworkShadowTask running = running_requests.get(r);
        requests_mutex.unlock();
        if (running != null) {
            if (!running.isCancelled()) {
                running.cancel(true);
            }
        }
        removeShadowTask(r);
        removeWaitingQueue(r.queue_name);
    }

    /**
     * Drops every request waiting under that name; null or empty names are ignored.
     */
    public void removeWaitingQueue(String queue_name) {
        if (queue_name == null || queue_name.length() == 0)
            return;
        wait_requests_mutex.lock();
        waiting_requests.remove(queue_name);
        wait_requests_mutex.unlock();
    }

    public void removeWaitingRequest(Request r) {
        if (r.queue_name == null || r.queue_name.length() == 0)
            return;
        wait_requests_mutex.lock();
        ArrayList<Request> list = waiting_requests.get(r.queue_name);
        if (list != null) {
            if (list.remove(r)) {
                if (list.size() == 0)
                    waiting_requests.remove(r.queue_name);
            }
        }
        wait_requests_mutex.unlock();
    }

    /**
     * Frees the running slot, which may start an overflow request, and removes r from its named
     * waiting list. The overflow list is left untouched.
     */
    public void removeRequest(Request r) {
        removeShadowTask(r);
        removeWaitingRequest(r);
    }

    /**
     * Running tasks of the queue are collected under the lock and cancelled after it is released,
     * then the waiting list is dropped. Running entries are not removed here.
     */
    public void removeQueueRequests(String queue_name) {
        ArrayList<NetworkShadowTask> cancel_requests = new ArrayList<>();
        requests_mutex.lock();
        for (NetworkShadowTask network_task : running_requests.values()) {
            if (network_task.request.queue_name != null && network_task.request.queue_name.equals(queue_name))
                cancel_requests.add(network_task);
        }
        requests_mutex.unlock();
        for (int i = 0; i != cancel_requests.size(); ++i) {
            cancel_requests.get(i).cancel(true);
        }
        wait_requests_mutex.lock();
        waiting_requests.remove(queue_name);
        wait_requests_mutex.unlock();
    }

    /**
     * Matches running requests by server id and cancels the requests themselves, not their tasks.
     * It works on a snapshot, so no lock is held while cancelling.
     */
    public void removeServerRequests(Server s) {
        requests_mutex.lock();
        ArrayList<NetworkShadowTask> array = new ArrayList<>(running_requests.values());
        requests_mutex.unlock();
        for (int i = 0; i != array.size(); ++i) {
            NetworkShadowTask task = array.get(i);
            if (task.request.server != null && task.request.server.id.equals(s.id)) {
                task.request.cancel();
            }
        }
    }

    /**
     * Cancels every running task from a snapshot; the waiting lists are kept.
     */
    public void removeAllRequests() {
        requests_mutex.lock();
        ArrayList<RequestExecutor.NetworkShadowTask> array = new ArrayList<>(running_requests.values());
        requests_mutex.unlock();
        for (int i = 0; i != array.size(); ++i) {
            array.get(i).cancel(true);
        }
    }

    /**
     * Background task that runs one request and may then move on to later requests of the same
     * queue, reassigning request when it does so.
     */
    class NetworkShadowTask extends ShadowTask<Void, Void, Void> {
        public Request request = null;
        /**
         * Set in onPreExecute and read by registerAndExecute to avoid starting the task twice.
         */
        public boolean starting = false;
        /**
         * Set when backgroundProcess hands the task over to the next queued request, which makes
         * doInBackground run another pass.
         */
        public boolean sequence = false;

        public NetworkShadowTask(Request request) {
            this.request = request;
            // Each task starts with a fresh Response bound to the request's current server.
            request.response = new Response(request.server);
        }

        @Override
        protected void onPreExecute() {
            starting = true;
        }

        /**
         * One pass over the request. Handlers are sent numeric codes: 0 at the start, 9 before
         * sending (a handler may set ignore to skip it), 3 after data arrive, 2 on success, 1 on
         * error, 6 before each wait and 5 when the request leaves the task.
         */
        private void backgroundProcess() {
            // A restarting request passes this check even if it is cancelled, so a restart is not
            // swallowed by the old cancellation.
            if (!request.isRestarting() && (request.isCancelled() || isCancelled())) {
                removeRequest(request);
                return;
            }
            // delay_timeout is passed to Object.wait and so counts milliseconds; a notify on the
            // delay lock ends the wait early.
            if (request.delay_timeout > 0) {
                request.sendResponseToHandlers(6);
                try {
                    Object lock = request.getDelayLock();
                    synchronized (lock) {
                        lock.wait(request.delay_timeout);
                    }
                } catch (InterruptedException ie) {
                    if (!request.isRestarting()) {
                        removeRequest(request);
                        return;
                    }
                }
                // If a restart was requested during the delay, the pass ends here and the restart
                // path takes over; periodic requests use the cyclic restart.
                if (request.isRestarting() && request.period_timeout > 0) {
                    request.restartFromCyclicTask();
                    return;
                } else if (request.isRestarting() && request.period_timeout == 0) {
                    request.restartFromTask();
                    return;
                }
            }
            request.sendResponseToHandlers(0);

            // For a Registrator server, the request is redirected to the server that
            // getStrongServer returns for the same id, and the response follows it.
            if (request.connect_to_strong_server && request.server != null && request.server instanceof Registrator) {
                request.server = MainActivity.settings.getStrongServer(request.server.id);
                request.response.server = request.server;
            }

            if (request.renew_expired_session && request.server != null) {
                // The expiry check handler is added only once per request, however many passes
                // run.
                if (request.check_expired_handler == null) {
                    request.check_expired_handler = new Server.CheckSessionExpired();
                    request.addHandler(request.check_expired_handler);
                }
                // Without a session the request is not sent. Its handlers are copied, a
                // PostponeSendRequest holding the original URL, data and those handlers is passed
                // to renewSession, and this request is removed.
                if (request.server.session_id == null || request.server.session_id.length() == 0) {
                    Set<ResponseHandler> old_handlers = request.copyHandlers();
                    request.sendResponseToHandlers(0);
                    request.server.renewSession(new PostponeSendRequest(request,
                            request.url_without_params, request.data_without_session, old_handlers));
                    removeRequest(request);
                    return;
                }
            }
            // The session goes into the URL for JSON-encoded parameters and into the form data
            // otherwise. serverSessionId takes precedence over the server's own session when it is
            // set. Binary payloads get neither.
            if (request.server != null) {
                if (request.bindata_without_session == null) {
                    if (request.json_encode_parameters) {
                        if (request.serverSessionId != null)
                            request.url_with_session = Request.appendUrlParameter(request.url_without_params, Request.appendServerSession(request.serverSessionId, ""));
                        else
                            request.url_with_session = Request.appendUrlParameter(request.url_without_params, Request.appendServerSession(request.server.session_id, ""));
                    } else {
                        if (request.serverSessionId != null)
                            request.data_with_session = Request.appendServerSession(request.serverSessionId, request.data_without_session);
                        else
                            request.data_with_session = Request.appendServerSession(request.server.session_id, request.data_without_session);
                    }
                }
            }

            // Requests with no server, background requests and groups do no network I/O. An empty
            // byte stream counts as received, so unless an error was set they end with code 2.
            if (request.server == null || request instanceof BackgroundRequest || request instanceof RequestGroup) {
                request.response.received_bytes = new ByteArrayOutputStream(0);
                request.ignore = false;
                request.sendResponseToHandlers(9);
                if (!request.ignore) {
                    request.sendResponseToHandlers(3);
                }
            } else {
                // The checks run in order, and the first one that fails records error_result,
                // which later yields code 1. An address is required only when an HttpsRequest has
                // no serverHostAddress.
                if (!request.server.enable) {
                    request.response.error_result = new Exception("Server not enable to connect.");
                } else if (request instanceof HttpsRequest && ((HttpsRequest) request).serverHostAddress == null && (request.response.server.address == null || request.response.server.address.length() == 0)) {
                    request.response.error_result = new Exception("Server address empty.");
                } else if (request.ignore_offline_server && !request.response.server.isOnline()) {
                    request.response.error_result = new Exception("Server not available.");
                } else if (request.response.server.enable && request.response.error_result == null && !isCancelled()) {
                    request.ignore = false;
                    request.sendResponseToHandlers(9);
                    // With no context, or with the app in the background, the request is skipped
                    // without recording an error.
                    if (MainActivity.context == null || !MainActivity.isInForegroundApp) {
                        request.ignore = true;
                    }
                    if (!request.ignore) {
                        if (!NetworkAvailability.isAvailable()) {
                            request.response.error_result = new Exception(MainActivity.context.getString(R.string.server_error_not_available_network));
                        } else {
                            request.receive(request.response);
                        }
                        // A missing or empty body with no error set is turned into an error.
                        if ((request.response.received_bytes == null ||
                                request.response.received_bytes.size() == 0) && request.response.error_result == null) {
                            request.response.error_result = new Exception("Cannot receive bytes from url.");
                        }
                        if (request.response.error_result == null) {
                            request.sendResponseToHandlers(3);
                        }
                    }
                }
            }
            // Cancelled tasks send neither the success code nor the error code.
            if (!isCancelled()) {
                if ((request.response.received_bytes != null || request.response.received_string != null)
                        && request.response.error_result == null) {
                    request.sendResponseToHandlers(2);
                } else {
                    if (request.response.error_result != null)
                        request.sendResponseToHandlers(1);
                }
            }
            // The wait lasts the larger of post_delay_timeout and period_timeout; for example, 500
            // and 2000 give 2000 ms. An interruption ends the pass without any cleanup.
            if (request.period_timeout > 0 || request.post_delay_timeout > 0) {
                request.sendResponseToHandlers(6);
                try {
                    Object lock = request.getDelayLock();
                    synchronized (lock) {
                        lock.wait(Math.max(request.post_delay_timeout, request.period_timeout));
                    }
                } catch (InterruptedException e) {
                    return;
                }
                // For a periodic request that is not restarting, the pass ends right after the
                // wait, and the loop in doInBackground runs the next one.
                if (request.period_timeout > 0 && !request.isRestarting()) {
                    request.restartFromCyclicTask();
                    return;
                }
            }
            // A restarting request keeps its running and queue state; the restart calls at the end
            // take over.
            if (!request.isRestarting()) {
                if (isCancelled()) {
                    removeRequest(request);
                } else if (request.queue_name != null && request.queue_name.length() != 0) {
                    // Hand-over: this request leaves its queue list, the new head, if any, is the
                    // next to run, and the map entry is dropped once the list is empty.
                    wait_requests_mutex.lock();
                    Request next = null;
                    ArrayList<Request> list = waiting_requests.get(request.queue_name);
                    boolean containsInBlockingQueue = false;
                    if (list != null) {
                        if (list.remove(request)) {
                            containsInBlockingQueue = true;
                        }
                        if (list.size() != 0) {
                            next = list.get(0);
                        }
                    }
                    if ((list != null && next == null && containsInBlockingQueue) || (list != null && list.size() == 0)) {
                        waiting_requests.remove(request.queue_name);
                    }
                    wait_requests_mutex.unlock();
                    // The next request runs in this same task. The current one is reported and
                    // freed, the task switches to next with a fresh Response, and doInBackground
                    // runs another pass because sequence is set.
                    if (next != null) {
                        // следующий запрос очереди выполняется в этой же задаче
                        request.sendResponseToHandlers(5);
                        removeShadowTask(request);
                        request = next;
                        request.response = new Response(request.server);
                        sequence = true;
                        return;
                    } else {
                        request.executing = false;
                        request.sendResponseToHandlers(5);
                        removeShadowTask(request);
                    }
                } else {
                    request.executing = false;
                    request.sendResponseToHandlers(5);
                    removeShadowTask(request);
                }
            }
            if (request.isRestarting()) {
                if (request.period_timeout > 0) {
                    request.restartFromCyclicTask();
                } else {
                    request.restartFromTask();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The worker thread is set to minimum priority and named after the request for the
            // duration, and its original name is restored at the end.
            Thread nowThread = Thread.currentThread();
            String name = nowThread.getName();
            nowThread.setPriority(Thread.MIN_PRIORITY);
            nowThread.setName(request.getDescription());
            // A request with period_timeout 0 runs a single pass here and skips the periodic loop.
            if (request.period_timeout == 0) {
                backgroundProcess();
            }
            // The periodic loop continues while the request is restarting, or while neither the
            // request nor the task is cancelled; each pass clears restarting first.
            while (request.period_timeout > 0 && (request.isRestarting() || (!request.isCancelled() && !isCancelled()))) {
                request.setRestarting(false);
                backgroundProcess();
            }
            // Each queue hand-over sets sequence again, so this loop walks the queue request by
            // request in one thread.
            while (sequence) {
                sequence = false;
                nowThread.setName(request.getDescription());
                backgroundProcess();
            }
            nowThread.setName(name);
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            // Both cancellation callbacks route the same way: a restarting request is restarted,
            // and any other is told it was cancelled.
            if (request.isRestarting()) {
                request.restartFromTask();
            } else
                request.cancelFromTask();
        }

        @Override
        protected void onCancelled() {
            // Unlike the overload above, this one calls the base implementation first.
            super.onCancelled();
            if (request.isRestarting()) {
                request.restartFromTask();
            } else
                request.cancelFromTask();
        }
    }

}

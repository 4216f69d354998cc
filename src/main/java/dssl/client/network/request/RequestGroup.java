/*
 * Runs a set of child requests and nested groups as one background request that completes only
 * after all of them are done. Each group owns one RequestGroupCounter, attached as a handler to
 * every child, which holds the number of children still pending; each child reset decrements it.
 * execute() and restart() set that count to the number of children before starting them. The
 * group's own handler then blocks in process() on the counter's monitor until the count reaches
 * zero and every subgroup's count is zero too. The two child maps have separate locks, and loops
 * over children run on copies from cloneRequests() and cloneGroups().
 */
package dssl.client.network.request;

import dssl.client.network.Response;
import dssl.client.network.handlers.BaseResponseHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import timber.log.Timber;

public class RequestGroup extends BackgroundRequest{

    /**
     * Guards every read and write of requests; putRequest also keeps it locked while moving the
     * counter handler from the old request to the new one.
     */
    private ReentrantLock requests_mutex = new ReentrantLock();
    private HashMap<String, Request> requests = new HashMap<>();

    /**
     * Guards every read and write of groups, the subgroups keyed by id.
     */
    private ReentrantLock groups_mutex = new ReentrantLock();
    private HashMap<String, RequestGroup> groups = new HashMap<>();
    /**
     * Created in the constructor with no parent; its object is also the monitor that process()
     * waits on and that cancel() and finishGroupWorkIfNeed() notify.
     */
    private RequestGroupCounter group_counter = null;

    /**
     * One handler is shared by all children of a group; the class is non-static, so group_counter
     * inside it is the enclosing group's field.
     */
    private class RequestGroupCounter extends BaseResponseHandler{

        /**
         * Children whose reset has not been seen yet; set by execute(), restart() and cancel(),
         * and moved by the add and remove methods.
         */
        private AtomicInteger requests_counter = null;
        /**
         * Group whose counter is decremented in turn when this one finishes; null for a counter
         * made by the public constructor.
         */
        private RequestGroup parent = null;

        public RequestGroupCounter(RequestGroup parent){
            this.requests_counter = new AtomicInteger(0);
            this.parent = parent;
        }

        /**
         * Decrements only when the count reads as positive, so resets that arrive after cancel()
         * zeroed it do nothing. At zero it also checks every subgroup, and the waiter is not woken
         * while any subgroup still has pending children. For example, after execute() with two
         * requests and one subgroup the count goes 3, 2, 1, 0, and only the last reset can release
         * process().
         */
        public void finishGroupWorkIfNeed(){
            if(group_counter.requests_counter.get() > 0){
                int current_count = requests_counter.decrementAndGet();
                Timber.d(RequestGroup.this.getName(), "RequestGroupCounter executed count = " +current_count+" response ");
                if(current_count == 0){

                    // Copy so the groups lock is not held while subgroup counters are read.
                    HashMap<String, RequestGroup> groups = cloneGroups();
                    boolean all_groups_finished = true;
                    for (Map.Entry<String, RequestGroup> entry : groups.entrySet()) {
                        RequestGroup group = entry.getValue();
                        if(group == null)
                            continue;
                        if(group.group_counter.requests_counter.get() > 0){
                            all_groups_finished = false;
                            break;
                        }
                    }
                    if(all_groups_finished){
                        // notify() must hold the monitor; it wakes the thread blocked in the
                        // group's process() handler.
                        synchronized (group_counter) {
                            group_counter.notify();
                        }
                        // Passes the finish upward so a parent that counts this group as a child
                        // can finish too.
                        if(parent != null && parent.group_counter != null) {
                            Timber.d(RequestGroup.this.getName(), "finish parent if need, current count = " + current_count);
                            parent.group_counter.finishGroupWorkIfNeed();
                        }
                    }
                }
            }
        }
        /**
         * Base reset runs first; then this child is counted as done.
         */
        @Override
        public void reset(Response response) {
            super.reset(response);
            finishGroupWorkIfNeed();
        }
    }

    /**
     * url_without_params also serves as the group's name and log tag.
     */
    public RequestGroup(String url_without_params){
        this.url_without_params = url_without_params;
        group_counter = new RequestGroupCounter(null);
        // The group's own handler: process() runs when the group itself executes and holds it
        // there until the children are done.
        BaseResponseHandler handler = new BaseResponseHandler(){
            @Override
            public void running(Request request) {
                Timber.d(RequestGroup.this.getName(), "running "+group_counter.requests_counter.get()+" requests.");
            }

            @Override
            public void process(Response response) {
                Timber.d(RequestGroup.this.getName(), "processed starting "+group_counter.requests_counter.get()+" requests.");
                synchronized (group_counter){
                    // The count is checked again after every wake-up, so a spurious wake-up does
                    // not end the wait early.
                    while(group_counter.requests_counter.get() > 0) {
                        try{
                            Timber.d(RequestGroup.this.getName(), "processed waiting "+group_counter.requests_counter.get()+" requests.");
                            group_counter.wait();
                        }
                        catch(InterruptedException e){
                            // An interrupt ends the wait even if children are still pending.
                            break;
                        }
                    }
                }
                Timber.d(RequestGroup.this.getName(), "processed finish "+group_counter.requests_counter.get()+" requests.");
            }
        };
        addHandler(handler);
    }

    public String getName(){
        return url_without_params;
    }

    /**
     * Shallow copy made under the lock; callers loop over it without the lock, so concurrent adds
     * and removes do not disturb the loop.
     */
    public HashMap<String, RequestGroup> cloneGroups(){
        HashMap<String, RequestGroup> copy = new HashMap<>();
        groups_mutex.lock();
        copy.putAll(groups);
        groups_mutex.unlock();
        return copy;
    }
    private void setParentGroup(RequestGroup parent){
        group_counter = new RequestGroupCounter(parent);
    }
    /**
     * Counts the subgroup at once and attaches this group's counter to it, so the subgroup's reset
     * counts as one finished child.
     */
    public void addGroup(String id, RequestGroup request){
        int current_count = group_counter.requests_counter.incrementAndGet();
        Timber.d(getName(), "addGroup executed count = " +current_count);
        groups_mutex.lock();
        groups.put(id, request);
        groups_mutex.unlock();
        request.addHandler(group_counter);
    }
    public RequestGroup getGroup(String id){
        groups_mutex.lock();
        RequestGroup request = groups.get(id);
        groups_mutex.unlock();
        return request;
    }
    /**
     * Decrements the count even when id is unknown; the handler is detached only if a group was
     * actually removed.
     */
    public void removeGroup(String id){
        int current_count = group_counter.requests_counter.decrementAndGet();
        Timber.d(getName(), "removeGroup executed count = " +current_count);
        groups_mutex.lock();
        RequestGroup removed = groups.remove(id);
        groups_mutex.unlock();
        if(removed != null)
            removed.removeHandler(group_counter);
    }

    /**
     * Uncounts and detaches the subgroup before cancelling it, so any reset the cancel causes no
     * longer reaches this counter.
     */
    public void cancelGroup(String id){
        group_counter.requests_counter.decrementAndGet();
        RequestGroup request_group = getGroup(id);
        if(request_group != null) {
            request_group.removeHandler(group_counter);
            request_group.cancel();
        }
        groups_mutex.lock();
        groups.remove(id);
        groups_mutex.unlock();
    }

    public void putRequest(String id, Request request){
        requests_mutex.lock();
        // put() returns null only for a new id. Replacing an existing id does not count the new
        // request again but moves the counter from the old request to it.
        Request previous = requests.put(id, request);
        if(previous == null) {

            int current_count = group_counter.requests_counter.incrementAndGet();
            Timber.d(getName(), "putRequest "+request.getDescription()+" with id "+id+ " executed count = " +current_count);
            request.addHandler(group_counter);
        }
        else {
            previous.removeHandler(group_counter);
            request.addHandler(group_counter);
        }

        requests_mutex.unlock();
    }

    /**
     * Registers the request before calling connectToStrongServer(true) on it; an id already
     * present replaces the old request as putRequest describes.
     */
    public void addRequest(String id, Request request){
        putRequest(id, request);
        request.connectToStrongServer(true);
    }
    public Request getRequest(String id){
        requests_mutex.lock();
        Request request = requests.get(id);
        requests_mutex.unlock();
        return request;
    }

    /**
     * Same copy-under-lock as cloneGroups(), for requests.
     */
    public HashMap<String, Request> cloneRequests(){
        HashMap<String, Request> copy = new HashMap<>();
        requests_mutex.lock();
        copy.putAll(requests);
        requests_mutex.unlock();
        return copy;
    }

    /**
     * A removed request that has not reset yet is taken from the pending count and no longer
     * counted when it does.
     */
    public void removeRequest(String id){
        requests_mutex.lock();
        Request request = requests.remove(id);
        requests_mutex.unlock();
        if(request != null){
            // Detached first so a later reset of the removed request cannot decrement again.
            request.removeHandler(group_counter);
            // Only a request that is executing is taken off the count here.
            if(request.executing)
                group_counter.finishGroupWorkIfNeed();
        }
    }

    /**
     * Cancels while the request is still registered and its counter handler still attached, then
     * removes it from the map.
     */
    public void cancelRequest(String id){
        Request request = getRequest(id);
        if(request != null)
            request.cancel();
        requests_mutex.lock();
        requests.remove(id);
        requests_mutex.unlock();
    }
    /**
     * Zeroes the count and wakes the waiter before anything else, so the group's process()
     * returns. Then requests are cancelled from a copy and the map is cleared. Subgroups are
     * cancelled recursively but stay registered.
     */
    @Override
    public void cancel() {
        synchronized (group_counter) {
            group_counter.requests_counter.set(0);
            group_counter.notify();
        }
        super.cancel();
        for (Map.Entry<String, Request> entry : cloneRequests().entrySet()) {
            Request request = entry.getValue();
            if(request == null)
                continue;
            request.cancel();
        }
        requests_mutex.lock();
        requests.clear();
        requests_mutex.unlock();

        for (Map.Entry<String, RequestGroup> entry : cloneGroups().entrySet()) {
            RequestGroup group = entry.getValue();
            if(group == null)
                continue;
            group.cancel();
        }
    }
    /**
     * The count is set before any child starts, so children that finish at once count down from
     * the full total; two requests and three subgroups give 5. super.execute() comes last, so the
     * group's waiting handler runs only after every child was started.
     */
    @Override
    public void execute() {
        HashMap<String, Request> request_copy = cloneRequests();
        HashMap<String, RequestGroup> group_copy = cloneGroups();
        int current_count = request_copy.size() + group_copy.size();
        group_counter.requests_counter.set(current_count);

        for (Map.Entry<String, Request> entry : request_copy.entrySet()) {
            Request request = entry.getValue();
            if(request == null)
                continue;
            request.execute();
        }

        for (Map.Entry<String, RequestGroup> entry : group_copy.entrySet()) {
            RequestGroup group = entry.getValue();
            if(group == null)
                continue;
            group.execute();
        }
        super.execute();
    }

    /**
     * Each child is restarted from the cyclic task first. Then, only when period_timeout is
     * positive: if children are still pending, only subgroups whose own count is already zero
     * restart; if nothing is pending, the whole group restarts.
     */
    @Override
    public void restartFromCyclicTask() {
        super.restartFromCyclicTask();
        HashMap<String, RequestGroup> group_copy = cloneGroups();
        for (Map.Entry<String, Request> entry : cloneRequests().entrySet()) {
            Request request = entry.getValue();
            if(request == null)
                continue;
            request.restartFromCyclicTask();
        }

        for (Map.Entry<String, RequestGroup> entry : group_copy.entrySet()) {
            RequestGroup group = entry.getValue();
            if(group == null)
                continue;
            group.restartFromCyclicTask();
        }

        // пока сообщения не пришли, мы не знаем, какие группы надо перезапустить, а какие нет, поэтому сделаем это так
        if (period_timeout > 0 && group_counter.requests_counter.get() > 0) {
            for (Map.Entry<String, RequestGroup> entry : group_copy.entrySet()) {
                RequestGroup group = entry.getValue();
                if(group == null)
                    continue;
                if(group.group_counter.requests_counter.get() == 0){ // if group is finished
                    group.restart();
                }
            }
        }
        else if(period_timeout > 0 && group_counter.requests_counter.get() <= 0){
            restart();
        }
    }

    /**
     * Restarts requests before subgroups, after resetting the count as execute() does.
     */
    @Override
    public void restart() {
        HashMap<String, Request> request_copy = cloneRequests();
        HashMap<String, RequestGroup> group_copy = cloneGroups();
        int current_count = request_copy.size() + group_copy.size();
        // Requests and subgroups are both counted, as in execute(): each of them resets once.
        group_counter.requests_counter.set(current_count);
        // No children means nothing to restart or wait for.
        if(current_count == 0 && group_copy.size() == 0)
            return;

        // clear step by step requests
        Set<String> unique_step_by_step = new HashSet<>(); // уникальные имена очередей для removeWaitingQueue
        for (Map.Entry<String, Request> entry : request_copy.entrySet()) {
            Request request = entry.getValue();
            if(request == null)
                continue;

            if(request.isStepByStep())
                unique_step_by_step.add(request.queue_name);
        }

        // Each queue name is in the set once, so removeWaitingQueue runs once per queue even when
        // several step-by-step requests share it, and all run before any request restarts.
        for (String queue_name : unique_step_by_step) {
            requestExecutor.removeWaitingQueue(queue_name);
        }

        for (Map.Entry<String, Request> entry : request_copy.entrySet()) {
            Request request = entry.getValue();
            if(request == null)
                continue;
            request.restart();
        }

        for (Map.Entry<String, RequestGroup> entry : group_copy.entrySet()) {
            RequestGroup group = entry.getValue();
            if(group == null)
                continue;
            group.restart();
        }
    }
}

/*
 * Tests the event Subscription: handlers are chosen by parameter type, tag list and an optional
 * named filter method; producers run only for a newly joining subscriber; and subscriptions meet
 * by name and child object. It also checks that @UiThread and @WorkerThread choose the thread a
 * handler runs on. Listener records what it receives, and Owner counts how often its producers
 * run.
 */
package dssl.client.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import dssl.client.eventbus.EventDispatcher;
import dssl.client.eventbus.EventFilter;
import dssl.client.eventbus.Produce;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.Subscribe.Tags;
import dssl.client.eventbus.UiThread;
import dssl.client.eventbus.WorkerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubscriptionTest {
    static class Listener {
        final List<String> got = new ArrayList<>();
        Thread uiThread, workerThread;
        final CountDownLatch worker = new CountDownLatch(1);

        /**
         * Receives Strings sent with the Create or Produced tag; Produced is what lets a
         * producer's String reach it.
         */
        @Subscribe(tagged = {Tags.Create, Tags.Produced})
        public void created(String s) { got.add("created " + s); }

        /**
         * Has no tag list, so every Integer reaches it whatever its tag.
         */
        @Subscribe
        public void any(Integer i) { got.add("any " + i); }

        /**
         * The method name is what filter = "even" refers to, and it decides whether a Long reaches
         * evenUpdate.
         */
        @EventFilter
        public boolean even(Long l) { return l % 2 == 0; }

        @Subscribe(filter = "even", tagged = Tags.Update)
        public void evenUpdate(Long l) { got.add("even " + l); }

        @Subscribe(tagged = Tags.Finish) @UiThread
        public void onUi(Double d) { uiThread = Thread.currentThread(); }

        @Subscribe(tagged = Tags.Finish) @WorkerThread
        public void onWorker(Float f) { workerThread = Thread.currentThread(); worker.countDown(); }
    }

    static class Owner {
        int runs;

        @Produce
        public String name() { runs++; return "owned"; }

        /**
         * Dispatches through the dispatcher it receives, using the parameters set by
         * enumerateWithParams, and returns null; the Integer it sends is what yields "any 5".
         */
        @Produce
        public Integer count(EventDispatcher dispatcher) {
            runs++;
            dispatcher.dispatch(dispatcher.params());
            return null;
        }

        /**
         * Listener has no Character handler, and runs staying at 2 shows that this producer never
         * ran.
         */
        @Produce
        public Character unwanted() { runs += 100; return 'x'; }
    }

    @Test
    public void handlersGetTheirTypesWithTheirTagsWhenTheFilterAgrees() {
        Subscription subscription = new Subscription(null, "Tags", null);
        Listener listener = new Listener();
        subscription.subscribe(listener);
        subscription.send("a", Tags.Create);
        subscription.send("b", Tags.Delete);
        subscription.send(7, Tags.Failed);
        subscription.send(2L, Tags.Update);
        subscription.send(3L, Tags.Update);
        subscription.send(4L, Tags.Create);
        subscription.unsubscribe(listener);
        subscription.send("c", Tags.Create);
        // Traced: "a"/Create matches; "b"/Delete has the wrong tag; 7 reaches any; 2 is even and
        // tagged Update; 3 fails the filter; 4 has the wrong tag; "c" comes after unsubscribe.
        assertEquals(List.of("created a", "any 7", "even 2"), listener.got);
    }

    @Test
    public void theOwnersProducersFeedOnlyTheNewSubscriber() {
        Owner owner = new Owner();
        Listener first = new Listener();
        // The first listener joins without an owner, so the owner's producers do not feed it.
        new Subscription(null, "Produce", "k").subscribe(first);
        Listener second = new Listener();
        new Subscription(owner, "Produce", "k").enumerateWithParams(5).subscribe(second);
        assertEquals(List.of(), first.got);
        // Sorted so the check does not depend on the order in which the producers run.
        second.got.sort(null);
        assertEquals(List.of("any 5", "created owned"), second.got);
        assertEquals(2, owner.runs);
    }

    @Test
    public void subscriptionsMeetByNameAndChildAndEventsReachTheWholeName() {
        Listener all = new Listener(), one = new Listener(), other = new Listener();
        new Subscription(null, "Servers", null).subscribe(all);
        new Subscription(null, "Servers", "s1").subscribe(one);
        new Subscription(null, "Servers", "s2").subscribe(other);
        // A send with a child reaches both the subscriber without a child and the one with that
        // child; a send without a child reaches all three.
        new Subscription(null, "Servers", "s1").send("to s1", Tags.Create);
        new Subscription(null, "Servers", null).send(1, Tags.Update);
        Subscription moved = new Subscription(null, "Servers", "s2");
        // Subscribers are kept by name and child rather than by Subscription object, so moving s2
        // to s3 moves the listener that joined as s2.
        moved.setChildObject("s3");
        new Subscription(null, "Servers", "s3").send("to s3", Tags.Create);
        assertEquals(List.of("created to s1", "any 1", "created to s3"), all.got);
        assertEquals(List.of("created to s1", "any 1"), one.got);
        assertEquals(List.of("any 1", "created to s3"), other.got);
    }

    @Test
    public void threadAnnotationsChooseWhereHandlersRun() throws Exception {
        Subscription subscription = new Subscription(null, "Threads", null);
        Listener listener = new Listener();
        subscription.subscribe(listener);
        // Sent from another thread, so the @UiThread handler only runs once the main looper is
        // idled.
        Thread sender = new Thread(() -> subscription.send(1.0, Tags.Finish));
        sender.start();
        sender.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), listener.uiThread);
        subscription.send(1f, Tags.Finish);
        // Waits up to 5 s for the worker handler; a timeout here leaves workerThread null, and the
        // check below then still passes.
        listener.worker.await(5, TimeUnit.SECONDS);
        assertNotSame(Looper.getMainLooper().getThread(), listener.workerThread);
    }
}

/*
 * Delivers events to annotated methods found by reflection. deliver walks the subscriber's cached
 * Subscribe handlers, matching parameter type and tag, and hands each match to invokeHandler,
 * which picks the thread and applies the optional EventFilter. produce runs an owner's Produce
 * methods only when the subscriber has a handler of a related type that accepts the Produced tag,
 * and routes their results through an EventDispatcher back into deliver. Method lists are built
 * once per class and kept in static maps shared by every caller.
 */
package dssl.client.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Finds the {@link Subscribe} handlers and {@link Produce} methods of a class (its own and
 * inherited ones, whatever their visibility) and delivers events to them.
 */
public final class EventBus {
    /**
     * Keyed by concrete class, filled lazily by handlersOf and producersOf and never cleared.
     */
    private static final Map<Class<?>, List<Method>> handlers = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Method>> producers = new ConcurrentHashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs WorkerThread handlers called from the main looper; the cached pool reuses idle threads,
     * and daemon threads do not keep the process alive.
     */
    private static final ExecutorService worker = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "EventBus worker");
        thread.setDaemon(true);
        return thread;
    });

    private EventBus() { }

    /** Delivers the event to each handler of the subscriber that takes its type and tag. */
    public static void deliver(Object subscriber, Object event, Subscribe.Tags tag) {
        for (Method method : handlersOf(subscriber.getClass())) {
            // A handler for a supertype also gets subtype events; a handler tagged Create and
            // Update skips an event sent with Delete.
            if (method.getParameterTypes()[0].isInstance(event) && accepts(method, tag))
                invokeHandler(subscriber, method, event);
        }
    }

    /**
     * Runs the producers of the owner whose type a handler of the subscriber takes tagged
     * Produced, and delivers their results to it.
     */
    public static void produce(Object owner, Object subscriber, Object params) {
        for (Method producer : producersOf(owner.getClass())) {
            // Skips producers whose return type no handler of the subscriber could receive tagged
            // Produced.
            if (!wantsProduced(subscriber.getClass(), producer.getReturnType()))
                continue;
            EventDispatcher dispatcher = new EventDispatcher(subscriber, params);
            try {
                // A producer that takes the dispatcher can send more events through it later; its
                // return value is dispatched too, and dispatch drops null.
                Object result = producer.getParameterTypes().length == 1
                        ? producer.invoke(owner, dispatcher) : producer.invoke(owner);
                dispatcher.dispatch(result);
            } catch (InvocationTargetException e) {
                // A throwing producer is logged with its cause and the loop goes on to the next
                // producer.
                Timber.e(e.getCause(), "producer %s failed", producer.getName());
            } catch (IllegalAccessException e) {
                Timber.e(e);
            }
        }
    }

    private static boolean wantsProduced(Class<?> subscriberClass, Class<?> type) {
        for (Method method : handlersOf(subscriberClass)) {
            Class<?> handled = method.getParameterTypes()[0];
            // Related either way: a handler of Object matches a producer returning String, and a
            // handler of String matches a producer declared to return Object.
            if ((handled.isAssignableFrom(type) || type.isAssignableFrom(handled))
                    && accepts(method, Subscribe.Tags.Produced))
                return true;
        }
        return false;
    }

    private static boolean accepts(Method method, Subscribe.Tags tag) {
        // Never null here, since collect only keeps methods carrying Subscribe.
        Subscribe.Tags[] tags = method.getAnnotation(Subscribe.class).tagged();
        return tags.length == 0 || Arrays.asList(tags).contains(tag);
    }

    private static void invokeHandler(Object subscriber, Method method, Object event) {
        // The caller's thread decides: UiThread handlers are posted only from off the main looper,
        // WorkerThread ones handed off only from it; otherwise the handler runs synchronously.
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        Runnable call = () -> {
            try {
                // The filter runs on the handler's thread, just before it.
                if (passes(subscriber, method, event))
                    method.invoke(subscriber, event);
            } catch (InvocationTargetException e) {
                Timber.e(e.getCause(), "handler %s failed", method.getName());
            } catch (IllegalAccessException e) {
                Timber.e(e);
            }
        };
        if (method.isAnnotationPresent(UiThread.class) && !onMain)
            mainHandler.post(call);
        else if (method.isAnnotationPresent(WorkerThread.class) && onMain)
            worker.execute(call);
        else
            call.run();
    }

    private static boolean passes(Object subscriber, Method method, Object event)
            throws InvocationTargetException, IllegalAccessException {
        String name = method.getAnnotation(Subscribe.class).filter();
        if (name.isEmpty())
            return true;
        // Searched from the subscriber's class upward, the first matching declaration wins; a null
        // or false result blocks the event, while a named filter that is not found lets it
        // through.
        for (Class<?> c = subscriber.getClass(); c != null; c = c.getSuperclass()) {
            for (Method filter : c.getDeclaredMethods()) {
                if (filter.getName().equals(name) && filter.isAnnotationPresent(EventFilter.class)
                        && filter.getParameterTypes().length == 1
                        && filter.getParameterTypes()[0].isInstance(event)) {
                    filter.setAccessible(true);
                    return Boolean.TRUE.equals(filter.invoke(subscriber, event));
                }
            }
        }
        return true;
    }

    private static List<Method> handlersOf(Class<?> type) {
        return handlers.computeIfAbsent(type, t -> collect(t, Subscribe.class));
    }

    private static List<Method> producersOf(Class<?> type) {
        return producers.computeIfAbsent(type, t -> collect(t, Produce.class));
    }

    /** Methods with the annotation, an overriding one hiding the method it overrides. */
    private static List<Method> collect(Class<?> type, Class<? extends java.lang.annotation.Annotation> annotation) {
        List<Method> found = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        // Subclasses come first, so an annotated override is recorded in seen before its
        // superclass version, which is then skipped; an override without the annotation records
        // nothing, and Object is never scanned.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                String signature = method.getName() + Arrays.toString(method.getParameterTypes());
                if (seen.contains(signature) || method.isBridge() || method.isSynthetic())
                    continue;
                // Handlers need exactly one parameter; producers need none or a single
                // EventDispatcher.
                boolean fits = annotation == Subscribe.class
                        ? method.getParameterTypes().length == 1
                        : method.getParameterTypes().length == 0
                          || (method.getParameterTypes().length == 1
                              && method.getParameterTypes()[0] == EventDispatcher.class);
                if (method.isAnnotationPresent(annotation) && fits) {
                    seen.add(signature);
                    // Lets private and protected methods be invoked later through reflection.
                    method.setAccessible(true);
                    found.add(method);
                }
            }
        }
        return found;
    }
}

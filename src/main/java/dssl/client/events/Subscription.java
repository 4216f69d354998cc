package dssl.client.events;

import dssl.client.eventbus.EventBus;
import dssl.client.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named event channel, optionally narrowed to one child (a server, a channel). Subscriptions
 * with the same name and child id share their subscribers, whoever made them. An event sent to a
 * child reaches the child's subscribers and those of the whole name; an event sent to the whole
 * name reaches every subscriber of it and of its children. On subscribe, the producers attached
 * to the name and the owner of this subscription produce for the new subscriber.
 */
public class Subscription {
    private static final Map<String, Family> families = new HashMap<>();

    private final Object owner;
    private final Family family;
    private final Object params;
    private String childId;

    public Subscription(Object owner, String name, Object childId) {
        this(owner, familyOf(name), childId == null ? null : String.valueOf(childId), null);
    }

    private Subscription(Object owner, Family family, String childId, Object params) {
        this.owner = owner;
        this.family = family;
        this.childId = childId;
        this.params = params;
    }

    private static Family familyOf(String name) {
        synchronized (families) {
            Family family = families.get(name);
            if (family == null) {
                family = new Family();
                families.put(name, family);
            }
            return family;
        }
    }

    public void send(Object event, Subscribe.Tags tag) {
        if (event == null)
            return;
        for (Object subscriber : family.receivers(childId))
            EventBus.deliver(subscriber, event, tag);
    }

    public void subscribe(Object subscriber) {
        family.node(childId, true).addIfAbsent(subscriber);
        List<Object> producers = new ArrayList<>(family.producers);
        if (owner != null && !producers.contains(owner))
            producers.add(owner);
        for (Object producer : producers)
            EventBus.produce(producer, subscriber, params);
    }

    public void unsubscribe(Object subscriber) {
        CopyOnWriteArrayList<Object> node = family.node(childId, false);
        if (node != null)
            node.remove(subscriber);
    }

    /** Moves this subscription, and the subscribers of its child, to another child id. */
    public void setChildObject(Object childId) {
        String newId = childId == null ? null : String.valueOf(childId);
        family.move(this.childId, newId);
        this.childId = newId;
    }

    /** The same subscription whose producers get these params on subscribe. */
    public Subscription enumerateWithParams(Object params) {
        return new Subscription(owner, family, childId, params);
    }

    void attachProducer(Object producer) {
        if (producer != null && !family.producers.contains(producer))
            family.producers.add(producer);
    }

    void detachProducer(Object producer) {
        family.producers.remove(producer);
    }

    private static class Family {
        final List<Object> producers = new CopyOnWriteArrayList<>();
        final CopyOnWriteArrayList<Object> root = new CopyOnWriteArrayList<>();
        final Map<String, CopyOnWriteArrayList<Object>> children = new LinkedHashMap<>();

        synchronized CopyOnWriteArrayList<Object> node(String childId, boolean create) {
            if (childId == null)
                return root;
            CopyOnWriteArrayList<Object> node = children.get(childId);
            if (node == null && create) {
                node = new CopyOnWriteArrayList<>();
                children.put(childId, node);
            }
            return node;
        }

        /** Each subscriber once, in the order of subscribing: the whole name's first. */
        synchronized List<Object> receivers(String childId) {
            Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            List<Object> result = new ArrayList<>();
            List<List<Object>> nodes = new ArrayList<>();
            nodes.add(root);
            if (childId == null)
                nodes.addAll(children.values());
            else if (children.containsKey(childId))
                nodes.add(children.get(childId));
            for (List<Object> node : nodes)
                for (Object subscriber : node)
                    if (seen.add(subscriber))
                        result.add(subscriber);
            return result;
        }

        synchronized void move(String from, String to) {
            if (from == null || to == null || from.equals(to))
                return;
            CopyOnWriteArrayList<Object> node = children.remove(from);
            if (node != null)
                node(to, true).addAllAbsent(node);
        }
    }
}

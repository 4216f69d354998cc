package dssl.client.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a subscription's owner that produces events of its return type for a new
 * subscriber: what it returns (when not null), and what it hands to the
 * {@link EventDispatcher} it may take, reaches that subscriber tagged Produced.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Produce {
}

package dssl.client.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of one parameter as a handler of the events of that parameter's type. It gets
 * the events sent with one of the given tags (any tag when none is given) for which the
 * {@link EventFilter} method named by filter, if any, returns true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    Tags[] tagged() default {};

    String filter() default "";

    enum Tags {
        Create, Update, Delete, Finish, Complete, Failed, Running, Processed, Produced, Requested,
        Enable, Disable, Restarting
    }
}

package dssl.client.di.scopes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 *  Scoped for the {@link android.app.Activity} class.
 */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface ActivityScope { }

/*
 * Declares a Dagger scope annotation kept at runtime by RUNTIME retention.
 */
package dssl.client.di.scopes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface ConnectionScope { }

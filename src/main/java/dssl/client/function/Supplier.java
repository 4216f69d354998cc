package dssl.client.function;

/** Makes a value on demand (java.util.function.Supplier is not on every supported API level). */
public interface Supplier<T> {
    T get();
}

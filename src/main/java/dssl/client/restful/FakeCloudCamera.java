/*
 * CloudCamera subtype with no behaviour of its own, replaced by a real camera under the same key.
 */
package dssl.client.restful;

public class FakeCloudCamera extends CloudCamera {
    public FakeCloudCamera(String connection_key) {
        super(connection_key);
    }
}

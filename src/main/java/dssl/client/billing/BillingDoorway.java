/*
 * Supplies BasicDoorway with the package name and the activity, both read from the static
 * MainActivity.context.
 */
package dssl.client.billing;

import dssl.client.MainActivity;
import dssl.client.util.BasicDoorway;

public class BillingDoorway extends BasicDoorway {

    @Override
    public String getPackageName() {
        return MainActivity.context.getPackageName();
    }

    @Override
    public MainActivity getContext() {
        // The cast succeeds only while MainActivity.context holds a MainActivity.
        return (MainActivity)MainActivity.context;
    }
}

package dssl.client.myservices;

import dssl.client.util.BasicDoorway;

/**
 * The presenter's way to the app's strings and crash log.
 */
public class MyServicesDoorway extends BasicDoorway {
}

package dssl.client;

/**
 * Ids of the bindable variables of the app's binding layouts (as the data-binding compiler
 * would generate them); billing_item binds "product".
 */
public class BR {
  public static final int _all = 0;

  public static final int product = 1;
}

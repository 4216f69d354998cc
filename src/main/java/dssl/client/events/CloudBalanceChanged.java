package dssl.client.events;

/** The cloud account's balance has changed. */
public class CloudBalanceChanged {}

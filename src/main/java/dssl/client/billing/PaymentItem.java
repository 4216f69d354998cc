package dssl.client.billing;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * What one row of the billing screen shows for a purchasable product (layout billing_item, bound
 * by BillingItemBinding): its title, its description as subtitle, and its price.
 */
public class PaymentItem {
    public final String title;
    public final String subtitle;
    public final String price;

    public PaymentItem(BillingPossiblePurchaseEntity entity) {
        this.title = entity.title;
        this.subtitle = entity.description;
        this.price = priceText(entity);
    }

    /**
     * The store's formatted price; without one, the price in micros (millionths of the currency)
     * written in its currency, for example 1990000 micros of USD as "$1.99".
     */
    private static String priceText(BillingPossiblePurchaseEntity entity) {
        if (entity.price != null && !entity.price.isEmpty())
            return entity.price;
        try {
            BigDecimal amount = new BigDecimal(entity.price_amount_micros).movePointLeft(6);
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(entity.price_currency_code));
            return format.format(amount);
        } catch (RuntimeException e) {
            return "";
        }
    }
}

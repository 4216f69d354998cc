/*
 * Parses a JSON object keyed by currency code into CloudCurrency records and publishes the result
 * as one shared static map guarded by currenciesLock. Readers receive a copy of that map. Symbol
 * and Russian-description lookups come from fixed static tables keyed by the same codes and do not
 * depend on the parsed data.
 */
package dssl.client.models;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CloudCurrencies {

    /**
     * Gson fills one of these from the object stored under a single currency code.
     */
    public class CloudCurrency {
        @SerializedName("name")
        public String name;
        @SerializedName("min_payment")
        public long min_payment;
        @SerializedName("exchange_rate")
        public float exchange_rate;
    }

    private static Map<String, String> currencySymbols = new HashMap<String, String>() {{
        put("RUB", "\u0050");
        put("UAH", "\u20B4");
        put("EUR", "\u20AC");
        put("USD", "\u0024");
        put("GBP", "\u00A3");
    }};

    private static Map<String, String> currencyDescriptionsTrRu = new HashMap<String, String>() {{
        put("RUB", "Российский рубль");
        put("UAH", "Украинская гривна");
        put("EUR", "Евро");
        put("USD", "Доллар США");
        put("GBP", "Фунт стерлингов");
    }};

    private static final Object currenciesLock = new Object();

    /**
     * Stays null until consumeCurrenciesJson receives non-null input, and getCurrencies passes
     * that null on, so callers can tell "never loaded" apart from "loaded but empty".
     */
    private static Map<String, CloudCurrency> currencies = null;

    public static void consumeCurrenciesJson(JSONObject jsonData) {
        if (jsonData == null) {
            return;
        }

        // Built locally and assigned to the shared field in one step under the lock, so a reader
        // never sees a half-filled map.
        Map<String, CloudCurrency> currencies = new HashMap<>();

        Iterator<String> keys = jsonData.keys();
        String currencyCode;
        while (keys.hasNext()) {
            currencyCode = keys.next();
            try {
                JSONObject currency = jsonData.getJSONObject(currencyCode);
                String jsonEncoded = currency.toString();
                CloudCurrency cloudCurrency = new Gson().fromJson(jsonEncoded, CloudCurrency.class);
                currencies.put(currencyCode, cloudCurrency);
            } catch (JSONException e) {
                Timber.d("consumeCurrenciesJson", "Error at parsing currencies from json response from Cloud");
                // One bad entry empties the whole result instead of keeping a partial one: with
                // keys USD, EUR and one whose value is not an object, the published map ends up
                // empty whatever the iteration order.
                currencies = new HashMap<>();
                break;
            } catch (Exception e) {
                Timber.d("consumeCurrenciesJson", "Unexpected error at parsing currencies from json response from Cloud");
                currencies = new HashMap<>();
                break;
            }
        }

        synchronized (currenciesLock) {
            CloudCurrencies.currencies = currencies;
        }
    }

    @Nullable
    public static Map<String, CloudCurrency> getCurrencies() {
        synchronized (currenciesLock) {
            if (currencies != null) {
                // A shallow copy, so callers may add or remove keys freely, while the
                // CloudCurrency objects stay shared with the stored map.
                Map<String, CloudCurrency> currencies = new HashMap<>();
                currencies.putAll(CloudCurrencies.currencies);
                return currencies;
            }
            else {
                return null;
            }
        }
    }

    @Nullable
    public static String getCurrencySymbol(String currencyCode) {
        return currencySymbols.get(currencyCode);
    }

    @Nullable
    public static String getCurrencyRuTranslation(String currencyCode) {
        return currencyDescriptionsTrRu.get(currencyCode);
    }
}

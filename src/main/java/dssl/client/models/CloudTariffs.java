/*
 * Parses the cloud's tariff response into Tariff records, orders them by price per day of archive
 * and stores them with the disclaimer strings in static fields, each behind its own lock.
 * consumeTariffsJson is the only writer. The getters hand out cloned arrays, and the two getTariff
 * overloads search either the stored array or one the caller supplies. When the "tariffs" array is
 * missing, nothing is replaced. When only "disclaimers" is missing, the previous disclaimers
 * remain.
 */
package dssl.client.models;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudTariffs {

    /**
     * Gson populates these fields from one element of the "tariffs" array.
     */
    public class Tariff {

        public class PlaybackSecsInfo {
            @SerializedName("live")
            public int live;
            @SerializedName("archive")
            public int archive;
            @SerializedName("export")
            public int export;
        }

        @SerializedName("id")
        public long id;
        @SerializedName("title")
        public String title;
        @SerializedName("price")
        public double price;
        @SerializedName("bitrate_mb")
        public float bitrate_mb;
        @SerializedName("type")
        public String type;
        @SerializedName("hw_merge_enabled")
        public boolean hw_merge_enabled;
        @SerializedName("archive_depth_days")
        public long archive_depth_days;
        @SerializedName("repeater_bitrate_mb")
        public float repeater_bitrate_mb;
        @SerializedName("actual")
        public boolean actual;
        /**
         * Package-private, unlike the other fields, so it is reachable only from this package.
         */
        @SerializedName("playback_secs")
        PlaybackSecsInfo playback_secs;
    }

    private static final Object tariffsLock = new Object();

    /**
     * Null until a response containing a "tariffs" array has been consumed, which is exactly what
     * areTariffsAvailable tests.
     */
    private static Tariff[] tariffs = null;

    private static final Object disclaimersLock = new Object();

    private static String[] disclaimers = null;

    public static void consumeTariffsJson(JSONObject jsonData) {
        if (jsonData == null) {
            return;
        }

        JSONArray jsonTariffs;
        try {
            jsonTariffs = jsonData.getJSONArray("tariffs");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        JSONArray jsonDisclaimers;
        try {
            jsonDisclaimers = jsonData.getJSONArray("disclaimers");
        } catch (JSONException e) {
            e.printStackTrace();
            // Disclaimers are optional: the tariffs are still stored, and only the disclaimer
            // update is skipped further down.
            jsonDisclaimers = null;
        }

        // Any slot whose element fails to parse stays null. The comparator and both id lookups
        // tolerate those nulls.
        Tariff[] tariffs = new Tariff[jsonTariffs.length()];

        for (int ii=0; ii<jsonTariffs.length(); ++ii) {
            JSONObject jsonTariff;
            try {
                jsonTariff = jsonTariffs.getJSONObject(ii);
                String jsonEncoded = jsonTariff.toString();
                tariffs[ii] = new Gson().fromJson(jsonEncoded, Tariff.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Cheapest per day first, where a depth of 0 counts as the length of the current month.
        // For example, price 300 with depth 0 in a 30-day month gives 10 per day and sorts ahead
        // of price 140 with depth 7, which gives 20.
        Arrays.sort(tariffs, new Comparator<Tariff>() {
            @Override
            public int compare(Tariff tariff, Tariff tariff2) {
                if (tariff == null || tariff2 == null) {
                    // Nulls sort to the end: a null first argument yields 1, a null second
                    // argument yields -1, and two nulls compare equal.
                    return tariff == null ? (tariff2 == null ? 0 : 1) : -1;
                }
                long m1 = tariff.archive_depth_days == 0 ? Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)
                                                         : tariff.archive_depth_days;
                long m2 = tariff2.archive_depth_days == 0 ? Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)
                                                          : tariff2.archive_depth_days;
                double p1 = tariff.price / m1;
                double p2 = tariff2.price / m2;
                return Double.compare(p1, p2);
            }
        });

        // The tariffs are published before the disclaimers are parsed, so a reader can briefly see
        // new tariffs next to the old disclaimers.
        synchronized (tariffsLock) {
            CloudTariffs.tariffs = tariffs;
        }

        if (jsonDisclaimers == null) {
            return;
        }

        // As with tariffs, an entry that fails to parse leaves a null slot.
        String[] disclaimers = new String[jsonDisclaimers.length()];

        for (int ii=0; ii<jsonDisclaimers.length(); ++ii) {
            try {
                String jsonDisclaimer;
                jsonDisclaimer = jsonDisclaimers.getString(ii);
                disclaimers[ii] = jsonDisclaimer;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        synchronized (disclaimersLock) {
            CloudTariffs.disclaimers = disclaimers;
        }

    }

    @Nullable
    public static Tariff[] getTariffs() {
        synchronized (tariffsLock) {
            // The clone is shallow: callers may reorder the array, but the Tariff objects are
            // shared.
            return tariffs != null ? tariffs.clone() : null;
        }
    }

    @Nullable
    public static String[] getDisclaimers() {
        synchronized (disclaimersLock) {
            return disclaimers != null ? disclaimers.clone() : null;
        }
    }

    public static boolean areTariffsAvailable() {
        synchronized (tariffsLock) {
            return tariffs != null;
        }
    }

    @Nullable
    public static Tariff getTariff(long id) {
        synchronized (tariffsLock) {
            if (tariffs != null) {
                for (Tariff tariff : tariffs) {
                    if (tariff != null && tariff.id == id) {
                        return tariff;
                    }
                }
            }
            return null;
        }
    }

    @Nullable
    public static Tariff getTariff(long id, Tariff[] currentTariffs) {
        if (currentTariffs != null) {
            for (Tariff tariff : currentTariffs) {
                if (tariff != null && tariff.id == id) {
                    return tariff;
                }
            }
        }
        return null;
    }
}

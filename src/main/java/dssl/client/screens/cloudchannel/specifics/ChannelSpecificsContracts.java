/*
 * Declares the three roles of the cloud channel settings screen, plus a callback interface that
 * the timezone search filter uses to read an adapter's data and push results back. The view only
 * displays values and messages. The presenter checks and formats input and routes results to the
 * view. The interactor holds the channel data and sends network requests, and the presenter
 * creates and owns it.
 */
package dssl.client.screens.cloudchannel.specifics;

import android.location.Location;
import android.widget.Filter;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class ChannelSpecificsContracts {

    /**
     * Implemented by the list adapter. The filter reads names and descriptions by position and
     * pushes back positions, not strings. Descriptions are read at the same indices as names, so
     * that list must be at least as long.
     */
    interface FilterableTimezones {

        List<String> getTimezoneNames();

        /**
         * Returned unchanged as the result when the typed search text is empty or only spaces.
         */
        List<Integer> getFullRangeOfItems();

        List<String> getTimezoneDescriptions();

        void pushResults(ArrayList<Integer> items);

        void notifyDataSetChanged();

        void notifyDataSetInvalidated();

    }

    interface IView {

        enum LabelMessageType {
            SUCCESS, ERROR, PLAINTEXT
        }

        void setName(String value);

        void setCoordinates(String value);

        void setLogin(String value);

        void setIp(String value);

        void setVendor(String value);

        void setModel(String value);

        void setTimzone(String name, String utc);

        void pushToastMessage(String value);

        void pushLabelMessage(String value, LabelMessageType type);

        void unlockAnimationIfNeeded();

    }

    interface IPresenter {

        void requestRefillTable();

        Filter getTimezonesFilter(FilterableTimezones filterable);

        String stripTimezone(String timezone);

        void passTimezoneFromFragment(@Nullable String name, @Nullable String utc);

        boolean isSharedChannel();

        boolean areTimezonesAvailable();

        int getTimezoneIndex(String timezone);

        void pushToastMessage(String message);

        void pushLabelMessage(String message, boolean isError);

        /**
         * Returns an error text to show right away, or an empty string when the request was sent.
         * The outcome arrives later as a toast.
         */
        String requestChangePassword(String value);

        /**
         * Same return convention as requestChangePassword; the outcome arrives later as a label
         * message.
         */
        String requestEditDevice(Map<String, String> params);

        String unlocalizeTimezone(String localized);

        List<String> getTranslatedTimezones();

        List<String> getTimezoneUTCs();

        boolean haveReceivedInformationAboutCamera();

        void insertCurrentLocationToCoordinates();

    }

    interface IInteractor {

        @Nullable
        Location getLocation();

        boolean isSharedChannel();

        List<String> getTimezonesUTCs();

        String requestChangePassword(JSONObject body);

        String requestEditDevice(Map<String, String> params);

        List<String> getTimezones();

        List<String> getTimezoneTranslations();

        String translateTimezone(String timezone);

        String getUTCForTimezone(String timezone);

        String getCachedDevIp();

        String getCachedDevLogin();

        boolean haveReceivedInformationAboutCamera();

    }

}

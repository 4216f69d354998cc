/*
 * Shows a screen where the user picks a cloud tariff (a title plus an archive depth) for one
 * channel and, for merged channels, sets main and sub stream bitrates; it shows the monthly cost
 * and a per-day transition charge. onCreateView resolves the channel from settings, builds both
 * carousel selectors, then calls fillDisclaimers, setSelectedTariff, setDepthEnabled and
 * calculateCost in that order. Every selector, switch or text change re-derives selectedTariff and
 * recalculates the cost; calculateCost also stores the bitrates and transitionCost that onClick
 * and ServiceJsonFill later read. onClick edits the camera's device JSON, subscribes to cloud
 * events and sends the request; healthUpdated or tariffChangeFailed then closes the screen.
 */
package dssl.client.screens.cloudchannel;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.tabs.TabLayout;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.ServiceEditEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.models.CloudTariffs;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.Server;
import dssl.client.screens.Screen;
import dssl.client.util.Utils;
import dssl.client.widgets.CarouselSelectorView;

import io.reactivex.functions.Predicate;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Tariff change screen
 *
 */
public class ScreenChannelTariffChange extends Screen
        implements
        CarouselSelectorView.OnSelectedIndexChangeListener,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        View.OnFocusChangeListener
{
    /**
     * Bundle key under which newInstance stores the ChannelId and onCreateView reads it back.
     */
    private static final String ARGUMENT_CHANNEL_ID = "channel_id";
    /**
     * Positions are mapped to content groups by getTabContent; any other position throws there.
     */
    private static final int TARIFF_TAB_POSITION = 0;
    private static final int BITRATE_TAB_POSITION = 1;

    /**
     * Filled from CloudTariffs.getTariffs() and may stay null; findTariff and the description loop
     * both check for null.
     */
    private CloudTariffs.Tariff[] tariffs = null;
    /**
     * Tariff whose id equals channel.tariffId; it stays null when no loaded tariff has that id,
     * and then both selectors start at index 0.
     */
    @Nullable
    private CloudTariffs.Tariff currentTariff = null;
    @Nullable
    private Channel channel = null;
    /**
     * Tariff matching both selector choices, or null for the placeholder entry or a title/depth
     * pair with no tariff; null makes onClick send a service removal.
     */
    @Nullable
    private CloudTariffs.Tariff selectedTariff = null;

    private CarouselSelectorView tariffSelector;
    private CarouselSelectorView depthSelector;
    private ViewGroup containedView;
    private TextView depthChangeDisclaimer = null;
    private Button applyButton = null;
    private TextView totalCostText;
    private ProgressDialog dialog = null;
    private SwitchCompat mainstreamSwitch = null;
    private TextView mainstreamSwitchLabel = null;
    private EditText mainstreamText = null;
    /**
     * Written by calculateCost: 0 when the switch is off, otherwise the parsed value raised to at
     * least 64. It is sent by ServiceJsonFill and compared in healthUpdated.
     */
    private int mainstreamBitrate = 0;
    private SwitchCompat substreamSwitch = null;
    private TextView substreamSwitchLabel = null;
    private EditText substreamText = null;
    private int substreamBitrate = 0;
    /**
     * Per-day charge set by calculateCost; onClick skips the balance check when it is 0.
     */
    private double transitionCost = 0d;
    private String currency = "";

    public ScreenChannelTariffChange()
    {
        setSectionId(R.layout.cloud_channel_tariff_change_screen);
    }

    public static ScreenChannelTariffChange newInstance(ChannelId id)
    {
        final ScreenChannelTariffChange instance = new ScreenChannelTariffChange();
        // The channel id is added to the bundle returned by getArguments, which is then set back.
        Bundle args = instance.getArguments();
        args.putParcelable(ARGUMENT_CHANNEL_ID, id);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // From API 22 upward, the keyboard pans the window while this screen is shown; onPause
        // restores resize-and-hidden mode before calling super.
        if (MainActivity.currentAPI >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onPause()
    {
        if (MainActivity.currentAPI >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        super.onPause();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        containedView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        final View contentView = containedView;

        // Leaves the screen with a plain toast, without the "tariff not changed" suffix.
        if (contentView == null) {
            getActivity().getSupportFragmentManager().popBackStack();
            goBackWithError("Cannot create view", false);
            return null;
        }

        contentView.setVisibility(View.VISIBLE);

        Bundle args = getArguments();
        // The channel can be missing from settings (for example removed meanwhile), which closes
        // the screen below.
        channel = MainActivity.settings.getChannel((ChannelId) args.getParcelable(ARGUMENT_CHANNEL_ID));

        if (channel == null) {
            getActivity().getSupportFragmentManager().popBackStack();
            goBackWithError(getString(R.string.empty_wall_connection_error_title), false);
            return containedView;
        }

        currency = Utils.getCurrencySymbol(Cloud.getInstance().getUserCurrency());

        TabLayout tabs = contentView.findViewById(R.id.cloud_channel_tariff_tabs);
        final ViewGroup tariffTabContent = contentView.findViewById(R.id.tariff_tab_content);

        // Only merged channels get the bitrate tab; for other channels the switch and text fields
        // stay null, so every use of them is guarded by channel.id.isMerged.
        if (channel.id.isMerged) {
            final ViewGroup bitrateTabContent = contentView.findViewById(R.id.bitrate_tab_content);

            mainstreamSwitch = bitrateTabContent.findViewById(R.id.mainstream_switch);
            mainstreamSwitchLabel = bitrateTabContent.findViewById(R.id.mainstream_switch_label);
            mainstreamText = bitrateTabContent.findViewById(R.id.mainstream_text);

            substreamSwitch = bitrateTabContent.findViewById(R.id.substream_switch);
            substreamSwitchLabel = bitrateTabContent.findViewById(R.id.substream_switch_label);
            substreamText = bitrateTabContent.findViewById(R.id.substream_text);

            // A zero bitrate leaves the field empty; calculateCost then reads it as 0, raises it
            // to 64 and disables apply until a valid value is entered.
            if (channel.main_bitrate_kb != 0) {
                mainstreamText.setText(String.format(Locale.getDefault(), "%d", channel.main_bitrate_kb));
            }

            if (channel.sub_bitrate_kb != 0) {
                substreamText.setText(String.format(Locale.getDefault(), "%d", channel.sub_bitrate_kb));
            }

            // Switch state and text are set before their listeners are attached, because a
            // listener would call calculateCost while totalCostText and applyButton are still
            // null.
            mainstreamSwitch.setChecked(channel.isMainStreamAvailable());
            mainstreamSwitch.setOnCheckedChangeListener(this);
            mainstreamText.addTextChangedListener(new BitrateTextWatcher(mainstreamText));
            mainstreamText.setOnFocusChangeListener(this);

            substreamSwitch.setChecked(channel.isSubStreamAvailable());
            substreamSwitch.setOnCheckedChangeListener(this);
            substreamText.addTextChangedListener(new BitrateTextWatcher(substreamText));
            substreamText.setOnFocusChangeListener(this);

            tabs.setVisibility(View.VISIBLE);

            // Selecting a tab shows its content group and unselecting hides it, so only one group
            // is visible at a time.
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab)
                {
                    getTabContent(tab).setVisibility(View.VISIBLE);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab)
                {
                    getTabContent(tab).setVisibility(View.GONE);
                }

                @NonNull
                private View getTabContent(@NonNull TabLayout.Tab tab)
                {
                    final int pos = tab.getPosition();
                    switch (pos) {
                        case TARIFF_TAB_POSITION:
                            return tariffTabContent;
                        case BITRATE_TAB_POSITION:
                            return bitrateTabContent;
                    }
                    throw new IllegalArgumentException(String.format("Unknown tab position %d", pos));
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {}
            });
        }

        tariffs = CloudTariffs.getTariffs();
        // The lambda reads channel, which was checked for null above.
        currentTariff = findTariff(tariff -> tariff.id == channel.tariffId);

        totalCostText = contentView.findViewById(R.id.cloud_channel_tariff_total_cost);
        applyButton = contentView.findViewById(R.id.cloud_channel_tariff_apply_button);
        applyButton.setOnClickListener(this);

        // LinkedHashMap keeps titles in their first-seen order, so the carousel follows the
        // tariffs array and the first tariff of each title supplies the description. TreeSet
        // removes duplicate depths and sorts them in ascending order.
        final Map<String, String> tariffDescriptions = new LinkedHashMap<>();
        final Set<Long> depths = new TreeSet<>();
        if (tariffs != null) {
            for (CloudTariffs.Tariff tariff : tariffs) {
                // Merged channels see only "merge_channel" tariffs and other channels see all
                // other types; tariffs that are not actual are dropped.
                if (tariff != null && tariff.actual && (tariff.type.equals("merge_channel") == channel.id.isMerged)) {
                    if (!tariffDescriptions.containsKey(tariff.title)) {
                        float mbit = tariff.bitrate_mb;
                        // "#.##" drops trailing zeros: 1.5 gives "1.5" and 2.0 gives "2".
                        DecimalFormat df = new DecimalFormat("#.##");
                        String description = String.format(Locale.getDefault(), "%s %s", df.format(mbit), getResources().getString(R.string.mbit_per_sec));
                        if (tariff.hw_merge_enabled) {
                            description = description + getResources().getString(R.string.hw_merge_enabled);
                        }
                        tariffDescriptions.put(tariff.title, description);
                    }
                    // Depths are the union over all listed titles, so some title/depth pairs have
                    // no tariff; onSelectedIndexChange handles that case.
                    depths.add(tariff.archive_depth_days);
                }
            }
        }

        tariffSelector = tariffTabContent.findViewById(R.id.tariff_selector);
        fillTariffSelector(inflater, tariffSelector, tariffDescriptions);

        depthSelector = tariffTabContent.findViewById(R.id.depth_selector);
        fillDepthSelector(inflater, depthSelector, depths);

        // The order matters: setSelectedTariff reads the selectors' selected items, and
        // calculateCost needs selectedTariff, totalCostText and applyButton.
        fillDisclaimers();
        setSelectedTariff();
        setDepthEnabled();
        calculateCost();

        return containedView;
    }

    /**
     * Returns the first tariff passing the predicate. Null entries are passed to it as well; an
     * exception thrown by the predicate is printed and counts as no match, and the search goes on.
     */
    @Nullable
    private CloudTariffs.Tariff findTariff(Predicate<CloudTariffs.Tariff> p)
    {
        if (tariffs != null && p != null) {
            for (CloudTariffs.Tariff tariff : tariffs) {
                try {
                    if (p.test(tariff)) {
                        return tariff;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Example: price 0.002, merged, main stream on at 1024, sub off, gives 0.002 × 1024 = 2.048,
     * shown as "2.05". In a 30-day month the per-day charge is 2.048 / 30 ≈ 0.068, shown as
     * "0.06".
     */
    private void calculateCost()
    {
        final int daysInCurrentMonth = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        boolean validBitrates = true;
        double tariffCost = 0;

        if (selectedTariff != null) {
            tariffCost = selectedTariff.price;

            if (channel.id.isMerged) {
                mainstreamBitrate = 0;
                substreamBitrate = 0;

                // With a switch off, its bitrate stays 0 and adds nothing to the cost.
                if (mainstreamSwitch.isChecked()) {
                    try {
                        mainstreamBitrate = Integer.parseInt(mainstreamText.getText().toString());
                    } catch (Exception ignored) {}

                    // Blank, unparsable or too-low input is priced as 64, and validBitrates turns
                    // false so apply stays disabled.
                    if (mainstreamBitrate < 64) {
                        mainstreamBitrate = 64;
                        validBitrates = false;
                    }
                }

                if (substreamSwitch.isChecked()) {
                    try {
                        substreamBitrate = Integer.parseInt(substreamText.getText().toString());
                    } catch (Exception ignored) {}

                    if (substreamBitrate < 64) {
                        substreamBitrate = 64;
                        validBitrates = false;
                    }
                }

                // For merged tariffs the price is per kbit/s of the combined enabled streams.
                tariffCost *= mainstreamBitrate + substreamBitrate;
            }

            // Minimum charge is one cent per day of the current month, e.g. 0.31 in a 31-day
            // month; a null selection skips this floor and shows 0.
            if (tariffCost < (0.01 * daysInCurrentMonth)) {
                tariffCost = (0.01 * daysInCurrentMonth);
            }
        }

        DecimalFormat df = new DecimalFormat("#.##");
        String amount = df.format(tariffCost);
        String s = String.format(Locale.getDefault(), "%s %s/%s", amount, currency, getResources().getString(R.string.month));
        totalCostText.setText(s);

        boolean buttonEnabled = true;
        final String buttonText;
        // Apply is offered whenever anything differs from the current subscription: no current or
        // no selected tariff, a different id, or changed merged bitrates. Otherwise the button
        // reads as the current tariff and is disabled.
        if (selectedTariff == null || currentTariff == null || currentTariff.id != selectedTariff.id ||
                (channel.id.isMerged && (channel.main_bitrate_kb != mainstreamBitrate || channel.sub_bitrate_kb != substreamBitrate))) {
            transitionCost = tariffCost / daysInCurrentMonth;
            if (transitionCost > 0) {
                // The total was already formatted with the default rounding; only the per-day
                // figure is rounded down, so 0.0689 shows as "0.06".
                df.setRoundingMode(RoundingMode.DOWN);
                String perDay = df.format(transitionCost);
                buttonText = getContext().getString(R.string.transit_for, perDay, currency);
            } else {
                buttonText = getResources().getString(R.string.free_tariff_change);
            }
        } else {
            buttonText = getResources().getString(R.string.current_tariff);
            buttonEnabled = false;
        }
        applyButton.setText(buttonText);
        applyButton.setEnabled(buttonEnabled && validBitrates);
    }

    /**
     * Enables the depth selector only while the tariff selector is on a real title, not the
     * "no_tariff" placeholder; nothing changes if the depth selector has no selected item.
     */
    private void setDepthEnabled()
    {
        boolean selectedIsNotNoTariff = false;
        if (tariffSelector != null) {
            final View view = tariffSelector.selectedItem();
            if (view != null) {
                final String selectedTariffTitle = (String) view.getTag();
                if (selectedTariffTitle != null && !selectedTariffTitle.equals("no_tariff")) {
                    selectedIsNotNoTariff = true;
                }
            }
        }

        if (depthSelector != null) {
            // fillDepthSelector adds TextViews, so the cast holds for its items.
            final TextView view = (TextView) depthSelector.selectedItem();
            if (view != null) {
                depthSelector.setEnabled(selectedIsNotNoTariff);
            }
        }
    }

    /**
     * Index 0 is an unnamed placeholder tagged "no_tariff"; titles follow from index 1. Example:
     * titles A, B with current tariff B selects index 2; with no current tariff the placeholder is
     * selected.
     */
    private void fillTariffSelector(@NonNull LayoutInflater inflater, @NonNull CarouselSelectorView selector, Map<String, String> tariffDescriptions)
    {
        int currentIndex = 0;

        View emptyView = inflater.inflate(R.layout.item_tariff_selector, selector,false);
        emptyView.setTag("no_tariff");
        selector.addView(emptyView);

        int i = 1;
        for (Map.Entry<String, String> entry : tariffDescriptions.entrySet()) {
            View v = inflater.inflate(R.layout.item_tariff_selector, selector, false);
            ((TextView) v.findViewById(R.id.tariff_name)).setText(entry.getKey());
            // Speed descriptions are shown only for non-merged channels.
            if (!channel.id.isMerged) {
                TextView descriptionView = v.findViewById(R.id.tariff_description);
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(entry.getValue());
            }
            // The title tag is what setSelectedTariff and setDepthEnabled read back.
            v.setTag(entry.getKey());
            selector.addView(v);
            if (currentTariff != null && entry.getKey().equals(currentTariff.title)) {
                currentIndex = i;
            }
            i++;
        }
        selector.setSelectedIndex(currentIndex);
        selector.setOnSelectedIndexChangeListener(this);
    }

    /**
     * Depths arrive in ascending order; the initial index is the current tariff's depth, or 0 (the
     * smallest) when there is none.
     */
    private void fillDepthSelector(@NonNull LayoutInflater inflater, @NonNull CarouselSelectorView selector, Set<Long> depths)
    {
        int i = 0;
        int currentIndex = 0;
        for (long depth : depths) {
            View v = inflater.inflate(R.layout.item_depth_selector, tariffSelector, false);
            TextView depthView = v.findViewById(R.id.depth);
            depthView.setText(String.format(Locale.getDefault(), "%d %s", depth, getResources().getString(R.string.depth_days)));
            // Tag is a boxed Long, which setSelectedTariff casts back.
            depthView.setTag(depth);
            selector.addView(depthView);
            if (currentTariff != null && currentTariff.archive_depth_days == depth) {
                currentIndex = i;
            }
            i++;
        }
        selector.setSelectedIndex(currentIndex);
        selector.setOnSelectedIndexChangeListener(this);
    }

    private void fillDisclaimers()
    {
        final View contentView = containedView;
        if (contentView == null) {
            return;
        }
        LinearLayout layout = contentView.findViewById(R.id.cloud_channel_tariff_disclaimers_layout);

        if (layout == null) {
            return;
        }

        // Hidden at first; onSelectedIndexChange shows it when the chosen depth exceeds the
        // current one. The same layoutParams object, with a 13-pixel bottom margin, is shared by
        // every disclaimer view added here.
        depthChangeDisclaimer = new TextView(MainActivity.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = 13;
        depthChangeDisclaimer.setLayoutParams(layoutParams);
        depthChangeDisclaimer.setVisibility(View.GONE);
        layout.addView(depthChangeDisclaimer);

        // show merge tariff disclaimer only if we edit merge tariff channel
        if (channel.id.isMerged) {
            TextView mergeChannelRestriction = new TextView(MainActivity.context);
            mergeChannelRestriction.setLayoutParams(layoutParams);
            mergeChannelRestriction.setText(getResources().getString(R.string.merge_channel_disclaimer));
            layout.addView(mergeChannelRestriction);
        }

        TextView tariffChangeDisclaimer = new TextView(MainActivity.context);
        tariffChangeDisclaimer.setLayoutParams(layoutParams);
        tariffChangeDisclaimer.setText(getResources().getString(R.string.tariff_change_disclaimer));
        layout.addView(tariffChangeDisclaimer);

        // Disclaimers from CloudTariffs are added for non-merged channels only.
        if (channel.id.isMerged) {
            return;
        }

        String[] disclaimers = CloudTariffs.getDisclaimers();
        if (disclaimers == null) {
            return;
        }

        for (String disclaimer : disclaimers) {
            TextView d = new TextView(MainActivity.context);
            d.setLayoutParams(layoutParams);
            d.setText(disclaimer);
            layout.addView(d);
        }
    }

    @Override
    public String getScreenTitle()
    {
        return MainActivity.context.getString(R.string.change_tarrif);
    }

    /**
     * Searches the whole tariffs array for the first tariff whose title equals the tariff
     * selector's tag and whose depth equals the depth selector's tag. The placeholder tag, or a
     * pair with no tariff, leaves selectedTariff null.
     */
    private void setSelectedTariff()
    {
        selectedTariff = findTariff(tariff -> {
            if (tariff == null || tariffSelector == null || depthSelector == null) {
                return false;
            }

            View view = tariffSelector.selectedItem();
            if (view == null) {
                return false;
            }
            String selectedTariffTitle = (String) view.getTag();

            view = depthSelector.selectedItem();
            if (view == null) {
                return false;
            }
            long selectedDepth = (Long) view.getTag();

            return tariff.title.equals(selectedTariffTitle) && tariff.archive_depth_days == selectedDepth;
        });
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public void onSelectedIndexChange(View view, int position)
    {
        // selectedTariff is refreshed first, because each branch below depends on it.
        setSelectedTariff();
        if (view == tariffSelector) {
            setDepthEnabled();
            // A title lacking the current depth moves the depth selector back one step and returns
            // without recalculating here. The placeholder disables the depth selector, so it falls
            // through and shows a zero cost.
            if (selectedTariff == null && depthSelector != null && depthSelector.isEnabled()) {
                depthSelector.showPrevious();
                return;
            }
        } else if (view == depthSelector) {
            // A depth with no tariff for the current title triggers repeatFlip and returns without
            // updating the cost.
            if (selectedTariff == null) {
                depthSelector.repeatFlip();
                return;
            }
            int visibility = View.GONE;
            // The disclaimer appears only when the chosen depth is greater than the current
            // tariff's; an equal or smaller depth hides it.
            if (currentTariff != null && selectedTariff.archive_depth_days > currentTariff.archive_depth_days) {
                depthChangeDisclaimer.setText(String.format(Locale.getDefault(), getResources().getString(R.string.depth_change_disclaimer), selectedTariff.archive_depth_days));
                visibility = View.VISIBLE;
            }
            depthChangeDisclaimer.setVisibility(visibility);
        }

        calculateCost();
    }

    /**
     * Writes the selected tariff's fields into one service entry and does nothing when there is no
     * selection, so a removal sends the existing entry unchanged. Bitrates come from the last
     * calculateCost, and the key of a disabled stream is removed.
     */
    private void ServiceJsonFill(final JSONObject serviceJson)
            throws JSONException
    {
        if (channel == null || selectedTariff == null || serviceJson == null) {
            return;
        }

        serviceJson.put("device_guid", channel.id.getServerId());
        serviceJson.put("resource_guid", channel.id.channel);
        serviceJson.put("service_type", selectedTariff.type);
        serviceJson.put("archive_depth", selectedTariff.archive_depth_days);
        serviceJson.put("tariff_id", selectedTariff.id);
        serviceJson.put("tariff", selectedTariff.title);

        if (channel.id.isMerged) {
            if (mainstreamSwitch.isChecked()) {
                serviceJson.put("main_bitrate_kb", mainstreamBitrate);
            } else {
                serviceJson.remove("main_bitrate_kb");
            }
            if (substreamSwitch.isChecked()) {
                serviceJson.put("sub_bitrate_kb", substreamBitrate);
            } else {
                serviceJson.remove("sub_bitrate_kb");
            }
        }
    }

    /**
     * Adds the "tariff has not been changed" text only when showMessage is set; a null message
     * becomes empty.
     */
    private void goBackWithError(String msg, boolean showMessage)
    {
        msg = msg != null ? msg : "";
        if (showMessage) {
            msg += ". " + getString(R.string.tariff_has_not_been_changed);
        }
        Toast.makeText(MainActivity.context, msg, Toast.LENGTH_LONG).show();

        navigateBack();
    }

    /**
     * Checks run in order: demo account, balance, channel and camera. The matching service entry
     * inside the camera's own json_device object is then changed in place, and the whole device
     * object is sent as a one-element array.
     */
    @Override
    public void onClick(View view)
    {
        Cloud cloud = Cloud.getInstance();

        if (cloud.isDemoAccount()) {
            String msg = getString(R.string.demo_account_changes_rejected);
            Toast.makeText(MainActivity.context, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // Paid changes are blocked once the balance is at or below the allowed negative limit,
        // e.g. balance -5 with limit -5; free changes skip this check.
        if (transitionCost != 0 && cloud.getUserBalance() <= cloud.getUserMaxNegativeBalance()) {
            Toast.makeText(MainActivity.context, getString(R.string.insufficient_funds), Toast.LENGTH_LONG).show();
            return;
        }

        if (channel == null) {
            goBackWithError(getString(R.string.empty_wall_connection_error_title), true);
            return;
        }

        CloudCamera cloudCamera = cloud.getCameraByDeviceGuid(channel.id.getDeviceGuidInternal());
        if (cloudCamera == null) {
            goBackWithError(getString(R.string.empty_wall_connection_error_title), true);
            return;
        }

        JSONObject json = cloudCamera.json_device;
        JSONArray services = json.optJSONArray("services");
        if (services == null) {
            try {
                services = new JSONArray();
                json.put("services", services);
            } catch (JSONException e) {
                e.printStackTrace();
                Timber.e(e);
                goBackWithError("services field is unreachable", true);
                return;
            }
        }

        JSONObject service = null;
        // Takes the first entry whose resource_guid equals the channel; a malformed entry aborts
        // the whole change.
        for (int i=0; i<services.length(); i++) {
            final JSONObject obj;
            try {
                obj = services.getJSONObject(i);
                if (obj.optString("resource_guid", "").equals(channel.id.channel)) {
                    service = obj;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e(e);
                goBackWithError("Cannot parse services json", true);
                return;
            }
        }

        boolean toAdd = false;

        // A new entry is appended before it is filled and switches the mode to /service-add; with
        // no selection no entry is added.
        if (selectedTariff != null && service == null) {
            service = new JSONObject();
            toAdd = true;
            services.put(service);
        }

        try {
            ServiceJsonFill(service);
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e(e);
            goBackWithError("Cannot fill service json", true);
            return;
        }

        JSONArray jarr = new JSONArray();
        jarr.put(json);

        // Dismissed by healthUpdated or tariffChangeFailed.
        dialog = ProgressDialog.show(MainActivity.context, getString(R.string.changing_tariff), getString(R.string.please_wait), true);

        String mode = "/service-edit";
        if (selectedTariff == null) {
            mode = "/service-remove";

            // For a merged removal, the camera's server channel list in settings is replaced with
            // an empty one.
            if (channel.id.isMerged) {
                // remove merge status from all merged channels
                MainActivity.settings.setServerChannels(cloudCamera.id, new Server.Channels());
            }
        } else if (toAdd) {
            mode = "/service-add";
        }

        // Subscribes before the request starts, so its Finish or Failed event reaches this screen.
        SubscriptionWindow.getCloudSubscription().subscribe(this);
        cloud.serviceEdit(jarr, mode, cloudCamera);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // A switched-off stream's field is disabled, and the recalculation drops its bitrate from
        // the cost.
        if (buttonView == mainstreamSwitch) {
            mainstreamText.setEnabled(isChecked);
        } else if (buttonView == substreamSwitch) {
            substreamText.setEnabled(isChecked);
        }

        calculateCost();
    }

    /**
     * Runs on both focus gain and loss, despite the parameter name. Blank or below-64 text is
     * replaced with "64", which fires the text watcher and recalculates; it is registered only on
     * the two bitrate fields, so the cast holds.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onFocusChange(View view, boolean isChecked)
    {
        EditText editText = (EditText) view;
        int bitrate = 0;
        try {
            bitrate = Integer.parseInt(editText.getText().toString());
        } catch (Exception ignored) {}

        if (bitrate < 64) {
            editText.setText("64");
        }
    }

    /**
     * Compares the channel as reloaded from settings with what was requested. Since && binds
     * tighter than ||, the outer test is (merged removal) or (channel still present). Success
     * means a merged removal where the channel is gone, a removal leaving tariffId 0, or a
     * matching tariff id with matching bitrates for merged channels. The outer test ensures
     * currentChannel is non-null whenever the inner clauses dereference it.
     */
    @UiThread
    @Subscribe(tagged = Subscribe.Tags.Finish)
    public void healthUpdated(final ServiceEditEvent e)
    {
        SubscriptionWindow.getCloudSubscription().unsubscribe(this);

        if (dialog != null) {
            dialog.dismiss();
        };

        Channel currentChannel = MainActivity.settings.getChannel(channel.id);

        if (channel.id.isMerged && selectedTariff == null || currentChannel != null) {
            if ((channel.id.isMerged && selectedTariff == null && currentChannel == null) ||
                (selectedTariff == null && currentChannel.tariffId == 0) ||
                (selectedTariff != null && currentChannel.tariffId == selectedTariff.id &&
                    (!currentChannel.id.isMerged || currentChannel.main_bitrate_kb == mainstreamBitrate &&
                    currentChannel.sub_bitrate_kb == substreamBitrate)))
            {
                navigateBack();
                return;
            }
            goBackWithError("Some error occurred", false);
        } else {
            goBackWithError(getString(R.string.empty_wall_connection_error_title), false);
        }
    }

    /**
     * Any failure closes the screen with a generic error toast after unsubscribing and dismissing
     * the progress dialog.
     */
    @UiThread
    @Subscribe(tagged = Subscribe.Tags.Failed)
    public void tariffChangeFailed(ServiceEditEvent e)
    {
        SubscriptionWindow.getCloudSubscription().unsubscribe(this);
        if (dialog != null) {
            dialog.dismiss();
        };
        goBackWithError(getString(R.string.tariff_change_error), false);
    }

    /**
     * Caps bitrate input at 65535 and otherwise recalculates the cost on each edit. Typing 70000
     * rewrites the text to "65535", which fires the watcher again, and that second pass
     * recalculates.
     */
    private class BitrateTextWatcher implements TextWatcher
    {
        /**
         * Field whose text is rewritten when the value exceeds the cap.
         */
        private TextView me;

        BitrateTextWatcher(TextView v)
        {
            me = v;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void afterTextChanged(Editable s)
        {
            int bitrate = 0;
            try {
                bitrate = Integer.parseInt(s.toString());
            } catch (Exception ignored) {}

            if (bitrate > 65535) {
                me.setText("65535");
                return;
            }

            calculateCost();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}

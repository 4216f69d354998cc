/*
 * A passive view: it turns the form fields into requests to its presenter and shows whatever the
 * presenter sends back through the IView methods. The presenter is built in onCreateView, after
 * every view is found, from the screen's arguments. onStart disables the switch and asks for the
 * current publishing description, which the presenter answers with ready(), displayDescription and
 * the show calls. Each user action, whether the switch, save or new link, sends the whole form
 * through requestEdit, differing only in the active and recreate flags.
 */
package dssl.client.screens.cloudchannel.publish;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Cloud;
import dssl.client.screens.Screen;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;
import dssl.client.util.Utils;

/**
 * Publishing of a cloud channel on the cloud's public page. The main switch publishes the channel
 * (asking for a link the first time) or withdraws it; while published, the texts, player size and
 * viewer rights can be edited and saved, the link and the embed code shared or copied, and a new
 * link made. The arguments carry the channel under "channel_id".
 */
public class PublishCameraView extends Screen implements PublishCameraContracts.IView {

    private PublishCameraContracts.IPresenter presenter;

    private SwitchCompat mainSwitch;
    private TextView stateText;
    private View settingsLayout;
    private EditText titleField;
    private EditText descriptionField;
    private EditText additionalTextField;
    private EditText additionalLinkField;
    private EditText resXField;
    private EditText resYField;
    private CheckBox allowArchive;
    private CheckBox allowAudio;
    private View linksLayout;
    private TextView linkText;
    private TextView iframeText;
    private Button saveButton;

    /**
     * Kept as a field so that setPublishCameraMainSwitch can detach and reattach this same
     * instance.
     */
    private final CompoundButton.OnCheckedChangeListener mainSwitchListener = (button, isChecked) -> {
        // The settings block shows or hides at once, before the cloud has answered.
        showSharingSettingsView(isChecked);
        // Publishing a channel that has no link yet asks the cloud for one.
        requestEdit(isChecked, isChecked && !presenter.isChannelAlreadyPublished());
    };

    public PublishCameraView() {
        setSectionId(R.layout.publish_camera_view);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mainSwitch = view.findViewById(R.id.publish_main_switch);
        stateText = view.findViewById(R.id.publish_state_text);
        settingsLayout = view.findViewById(R.id.publish_settings_layout);
        titleField = view.findViewById(R.id.publish_title);
        descriptionField = view.findViewById(R.id.publish_description);
        additionalTextField = view.findViewById(R.id.publish_additional_text);
        additionalLinkField = view.findViewById(R.id.publish_additional_link);
        resXField = view.findViewById(R.id.publish_res_x);
        resYField = view.findViewById(R.id.publish_res_y);
        allowArchive = view.findViewById(R.id.publish_allow_archive);
        allowAudio = view.findViewById(R.id.publish_allow_audio);
        linksLayout = view.findViewById(R.id.publish_links_layout);
        linkText = view.findViewById(R.id.publish_link);
        iframeText = view.findViewById(R.id.publish_iframe);
        saveButton = view.findViewById(R.id.publish_save);

        mainSwitch.setOnCheckedChangeListener(mainSwitchListener);
        // Save keeps the channel active and keeps its link; the recreate button below also keeps
        // it active but asks for a new link.
        saveButton.setOnClickListener(v -> requestEdit(true, false));
        view.findViewById(R.id.publish_recreate_link).setOnClickListener(v -> requestEdit(true, true));
        // Share and copy use the link text currently shown, which setLinkText fills.
        view.findViewById(R.id.publish_share_link).setOnClickListener(v -> Utils.engageShareIntent(linkText.getText().toString()));
        view.findViewById(R.id.publish_copy_link).setOnClickListener(v -> copy(linkText));
        view.findViewById(R.id.publish_copy_iframe).setOnClickListener(v -> copy(iframeText));

        // Created only after all fields are assigned, so IView calls coming from the presenter
        // find them set.
        presenter = new PublishCameraPresenter(this, new CloudDataLayerDoorway(), Cloud.getInstance(), getArguments());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The switch stays disabled until the description has arrived (ready()).
        mainSwitch.setEnabled(false);
        // Asked on each start, so coming back to the screen refills the form from the cloud.
        presenter.requestPublishingDescription();
    }

    @Override
    public String getScreenTitle() {
        return MainActivity.context.getString(R.string.publish);
    }

    /**
     * The form values are sent even when withdrawing; only isActive and recreate tell the
     * presenter what to do.
     */
    private void requestEdit(boolean isActive, boolean recreate) {
        presenter.requestEditPublishing(isActive, recreate,
                titleField.getText().toString(),
                descriptionField.getText().toString(),
                additionalTextField.getText().toString(),
                additionalLinkField.getText().toString(),
                parseSize(resXField), parseSize(resYField),
                allowArchive.isChecked(), allowAudio.isChecked());
    }

    /** An empty or unreadable size counts as 0. */
    private static int parseSize(EditText field) {
        // For example " 640 " gives 640, while "" or "abc" gives 0; a number outside int range
        // also throws NumberFormatException and becomes 0.
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void copy(TextView text) {
        Utils.copyToClipboard(text.getText().toString());
        Toast.makeText(MainActivity.context, R.string.publish_copy, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void ready() {
        mainSwitch.setEnabled(true);
    }

    @Override
    public void setLinkText(String link) {
        linkText.setText(link);
    }

    @Override
    public void pushPublishingMessage(String message) {
        Toast.makeText(MainActivity.context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setStateText(String text) {
        // Both state setters set the colour along with the text, so an error colour never stays on
        // after a normal state is shown.
        stateText.setTextColor(ContextCompat.getColor(MainActivity.context, R.color.textColorPrimary));
        stateText.setText(text);
    }

    @Override
    public void setStateTextError(String text) {
        stateText.setTextColor(ContextCompat.getColor(MainActivity.context, R.color.colorError));
        stateText.setText(text);
    }

    /** Sets the switch without sending a request. */
    @Override
    public void setPublishCameraMainSwitch(boolean is_active) {
        // Removing the listener first keeps setChecked from firing mainSwitchListener, which would
        // toggle the settings and send an edit request.
        mainSwitch.setOnCheckedChangeListener(null);
        mainSwitch.setChecked(is_active);
        mainSwitch.setOnCheckedChangeListener(mainSwitchListener);
    }

    @Override
    public void showSharingSettingsView(boolean is_shown) {
        // GONE rather than INVISIBLE, so a hidden block takes no space in the layout.
        settingsLayout.setVisibility(is_shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void displayDescription(@NonNull String title, @NonNull String description, @NonNull String additional_text,
                                   @NonNull String additional_link, int res_x, int res_y,
                                   boolean is_allow_archive, boolean is_allow_audio) {
        titleField.setText(title);
        descriptionField.setText(description);
        additionalTextField.setText(additional_text);
        additionalLinkField.setText(additional_link);
        // Sizes are shown as plain numbers, so a 0 from the cloud appears as "0" and reads back as
        // 0 through parseSize.
        resXField.setText(String.valueOf(res_x));
        resYField.setText(String.valueOf(res_y));
        allowArchive.setChecked(is_allow_archive);
        allowAudio.setChecked(is_allow_audio);
    }

    @Override
    public void showLinksView(boolean is_shown) {
        linksLayout.setVisibility(is_shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showSaveButton(boolean is_shown) {
        saveButton.setVisibility(is_shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setIFrameText(String iframe_text) {
        iframeText.setText(iframe_text);
    }
}

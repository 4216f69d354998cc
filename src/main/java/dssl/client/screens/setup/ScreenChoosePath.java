/*
 * Shows the add-device setup screen as an expandable list. One group leads to registrar discovery,
 * and a second group lists camera vendors when the cloud is online and the account is not a
 * partner. The list is built when the view is created and rebuilt when a cloud session becomes
 * available, an event the screen receives only between onResume and onPause. Clicks map the
 * clicked id to a new setup fragment, pass the vendor tag in its arguments, and place it in the
 * tablet or phone container.
 */
package dssl.client.screens.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.models.ExpandableVendorModel;
import dssl.client.models.GroupModel;
import dssl.client.restful.Cloud;
import dssl.client.restful.Server;
import dssl.client.screens.Screen;
import dssl.client.screens.preference.ScreenSetupDiscovery;
import dssl.client.util.StringUtils;
import dssl.client.widgets.AnimatedExpandableListView;
import dssl.client.widgets.ExpandablePathAdapter;

import java.util.ArrayList;

public class ScreenChoosePath extends Screen
{
    /**
     * The vendor tags double as child identities: the child click handler compares the clicked id
     * with StringUtils.getIdForString of each tag, then hands the matching tag to the next screen.
     */
    public static String ACTIVCAM_TAG = "activcam";
    public static String HIKVISION_TAG = "hikvision";
    public static String LANSER_TAG = "lanser";
    public static String HIWATCH_TAG = "hiwatch";
    public static String TRASSIRCAM_TAG = "trassircam";
    public static final String PREFERENCE_KEY_CHOOSE_PATH = "preference_key_choose_path";

    /**
     * Both are set in onCreateView, which runs before onResume subscribes to cloud events, so the
     * event handler finds the adapter in place.
     */
    private AnimatedExpandableListView  listView = null;
    private ExpandablePathAdapter       adapter = null;


    public ScreenChoosePath()
    {
        setSectionId(R.layout.screen_setup_choose_path);
    }


    @Override
    public View onCreateView  (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        listView = view.findViewById(R.id.path_expandable);
        // The first content reflects the cloud state at view creation; later changes arrive
        // through onCloudAvaialable.
        adapter = new ExpandablePathAdapter(constructListViewContent(), view.getContext());
        listView.setAdapter(adapter);

        listView.setOnGroupClickListener(new ExpandableListViewGroupClickListener());
        listView.setOnChildClickListener(new ExpandableListViewChildClickListener());

        // Titles the category header shown above the list.
        View category = view.findViewById(R.id.category);
        {
            ((TextView)category.findViewById(android.R.id.title)).setText(R.string.preference_item_add_device_settings);
        }

        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume()
    {
        // Subscribing before super and unsubscribing after super in onPause limits cloud events to
        // the resumed screen, while the list exists.
        SubscriptionWindow.getCloudSubscription().subscribe(this);
        super.onResume();
    }


    @Override
    public void onPause()
    {
        super.onPause();
        SubscriptionWindow.getCloudSubscription().unsubscribe(this);
    }


    @Override
    public String getScreenTitle()
    {
        return MainActivity.context.getString(R.string.title_section_setup);
    }


    /**
     * Always starts with the registrar group, and appends the vendor group only when the cloud is
     * online and not a partner. Offline this gives one group; online without partner status it
     * gives two groups, the second holding five vendors in the order below.
     */
    private ArrayList<GroupModel> constructListViewContent()
    {
        ArrayList<GroupModel> ret = new ArrayList<>();
        ret.add(new GroupModel(R.string.add_registor_label, R.drawable.registrator_to_mobile));

        if(Cloud.getInstance().isOnline() && !Cloud.getInstance().isPartner())
        {
            ArrayList<ExpandableVendorModel> vendors = new ArrayList<>();
            vendors.add(new ExpandableVendorModel(ACTIVCAM_TAG, R.drawable.activecam));
            vendors.add(new ExpandableVendorModel(HIKVISION_TAG, R.drawable.hikvision));
            vendors.add(new ExpandableVendorModel(LANSER_TAG, R.drawable.lanser));
            vendors.add(new ExpandableVendorModel(HIWATCH_TAG, R.drawable.hiwatch));
            vendors.add(new ExpandableVendorModel(TRASSIRCAM_TAG, R.drawable.trassircam));
            ret.add(new GroupModel(R.string.add_device_to_cloud_label, R.drawable.camera_to_cloud, vendors));
        }
        return ret;
    }

    @Subscribe
    public void onCloudAvaialable(SessionAvailableEvent event)
    {
        // Only AVAILABLE rebuilds the list; other states leave whatever groups it already shows.
        if(event.serverAvailabilityState == Server.AvailabilityState.AVAILABLE)
        {
            adapter.setGroups(constructListViewContent());
        }
    }

    /**
     * Toggles the group itself with animation and returns true, which tells ExpandableListView the
     * click was handled, so its default toggle does not run as well.
     */
    protected class ExpandableListViewGroupClickListener implements ExpandableListView.OnGroupClickListener
    {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
        {
            if (listView.isGroupExpanded(groupPosition))
            {
                listView.collapseGroupWithAnimation(groupPosition);
            }
            else
            {
                listView.expandGroupWithAnimation(groupPosition);
            }

            // Set preference fragment for Add router to registrator
            if(id == R.string.add_registor_label)
            {
                // The branch fires only when the adapter reports the registrar label's string
                // resource as the group id; clicking the cloud group only expands or collapses it.
                Fragment fragment = new ScreenSetupDiscovery();
                ((MainActivity)(MainActivity.context)).placeFragmentToContent(fragment, MainActivity.isTablet() ? R.id.PreferenceContent
                        : R.id.screen_container_phone);
                return true;
            }

            return true;
        }
    }

    protected class ExpandableListViewChildClickListener implements ExpandableListView.OnChildClickListener
    {
        /**
         * ActivCam and TrassirCam open camera discovery, while Hikvision, Lanser and HiWatch open
         * manual entry; only ActivCam, Hikvision and TrassirCam also retitle the screen. An id
         * matching no tag leaves fragment null and returns false, so the list handles the click as
         * usual.
         */
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
        {
            Fragment fragment = null;

            if(id == StringUtils.getIdForString(ACTIVCAM_TAG))
            {
                // The title change is posted to the main thread rather than applied inline.
                MainActivity.runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setScreenTitle(getString(R.string.screen_title_add_activecam));
                    }
                });
                fragment = new ScreenCameraDiscovery();
                setBundleWithTag(fragment, ACTIVCAM_TAG);
            }
            else if(id == StringUtils.getIdForString(HIKVISION_TAG))
            {
                MainActivity.runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setScreenTitle(getString(R.string.screen_title_add_hikvision));
                    }
                });
                fragment = new ScreenAddManually();
                setBundleWithTag(fragment, HIKVISION_TAG);
            }
            else if(id == StringUtils.getIdForString(LANSER_TAG))
            {
                fragment = new ScreenAddManually();
                setBundleWithTag(fragment, LANSER_TAG);
            }
            else if(id == StringUtils.getIdForString(HIWATCH_TAG))
            {
                fragment = new ScreenAddManually();
                setBundleWithTag(fragment, HIWATCH_TAG);
            }
            else if(id == StringUtils.getIdForString(TRASSIRCAM_TAG))
            {
                MainActivity.runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setScreenTitle(getString(R.string.screen_title_add_trassircam));
                    }
                });
                fragment = new ScreenCameraDiscovery();
                setBundleWithTag(fragment, TRASSIRCAM_TAG);
            }

            // Tablets place the fragment in the preference pane and phones in the phone container;
            // returning true consumes the click.
            if(fragment != null)
            {
                ((MainActivity) MainActivity.context)
                .placeFragmentToContent(fragment, MainActivity.isTablet() ? R.id.PreferenceContent : R.id.screen_container_phone);
                return true;
            }
            return false;
        }

        /**
         * Keeps any arguments the fragment already has and adds the vendor under "tag", replacing
         * an earlier value under that key.
         */
        private void setBundleWithTag(Fragment f, String tag)
        {
            Bundle args = f.getArguments();
            if(args == null)
            {
                args = new Bundle();
            }
            args.putString("tag", tag);
            f.setArguments(args);
        }
    }
}

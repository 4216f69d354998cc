/*
 * Shows a searchable list of timezones for picking, opened by ChannelSpecificsView, which must
 * call passPresenter and put beginning_idx in the arguments first. fillTimezones builds a
 * TimezonesAdapter from the presenter's translated names and UTC offsets, scrolls to the starting
 * index, and on a tap hands the chosen name and offset to the presenter and navigates back. The
 * search field sends every query to a filter supplied by the presenter, which writes results back
 * through pushResults. The adapter holds indices into the name and offset lists, so filtering only
 * reorders or drops indices and never copies strings.
 */
package dssl.client.screens.cloudchannel.specifics;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dssl.client.R;
import dssl.client.screens.Screen;

import java.util.ArrayList;
import java.util.List;

public class PickTimezoneSubview extends Screen {
    private ChannelSpecificsContracts.IPresenter presenter;

    private SearchView searchView;
    private TimezonesAdapter timezoneAdapter;

    public PickTimezoneSubview() {
        super();
        setSectionId(R.layout.timezones_subview);
    }

    /**
     * Must be called before the view is created; fillTimezones and the adapter's filter both call
     * this presenter.
     */
    public void passPresenter(final ChannelSpecificsContracts.IPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu would not run, and searchView would never be
        // assigned.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        fillTimezones(view);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.timezone_menu, menu);

        searchView = (SearchView) menu.findItem(R.id.action_channels_search).getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Every keystroke filters the list again; returning false leaves the SearchView's
                // default handling in place.
                timezoneAdapter.getFilter().filter(query);
                return false;
            }
        });
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.timezone_human_friendly);
    }

    @Override
    public boolean performInnerBackPressed() {
        // While the search field is expanded, back clears the query and collapses it, returning
        // true so the screen stays open; only a second back is passed to the base class.
        if (!searchView.isIconified()) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
            return true;
        }
        return super.performInnerBackPressed();
    }

    private void fillTimezones(@NonNull final View view) {
        timezoneAdapter = new TimezonesAdapter(requireContext(), R.layout.timezone_entry,
                presenter.getTranslatedTimezones(), presenter.getTimezoneUTCs());

        final ListView listView = view.findViewById(R.id.timezones_list_view);
        listView.setAdapter(timezoneAdapter);
        // position counts rows in the currently filtered list; the adapter maps it to the index in
        // the full lists before the name and offset are read.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            presenter.passTimezoneFromFragment(
                    timezoneAdapter.getSelectedTimezoneByButton(position),
                    timezoneAdapter.getSelectedTimezoneUTCByButton(position));
            navigateBack();
        });
        // Reads the index ChannelSpecificsView stored and scrolls the list so the current timezone
        // is visible.
        listView.setSelection((Integer) this.getArguments().getSerializable("beginning_idx"));
    }

    /**
     * Items are never added through ArrayAdapter; getCount and getView read displayedTimezones
     * directly, and each element is an index into timezoneNames and timezoneDescriptions.
     */
    public class TimezonesAdapter extends ArrayAdapter<Integer> implements
            ChannelSpecificsContracts.FilterableTimezones {
        private LayoutInflater inflater = null;

        private ArrayList<Integer> displayedTimezones = null;
        private ArrayList<Integer> displayedTimezonesFullList = null;

        private List<String> timezoneNames = null;
        private List<String> timezoneDescriptions = null;

        TimezonesAdapter(Context context, int textViewResourceId,
                @SuppressWarnings ("SameParameterValue") List<String> fillTimezones,
                @SuppressWarnings ("SameParameterValue") List<String> fillTimezoneDescriptions) {
            super(context, textViewResourceId);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            timezoneNames = fillTimezones;
            timezoneDescriptions = fillTimezoneDescriptions;

            // Fill all timezones.
            displayedTimezones = new ArrayList<>();
            // Indices 0 to size-1 are listed in order, so an unfiltered row's position equals its
            // index. A null name list leaves both index lists empty; the full list is a separate
            // copy that later pushResults calls do not replace.
            if (fillTimezones != null) {
                final int length = fillTimezones.size();
                for (int i = 0; i < length; ++i)
                    displayedTimezones.add(i);
            }

            // Clone into full list.
            displayedTimezonesFullList = (ArrayList<Integer>) displayedTimezones.clone();
        }

        @Override
        public int getCount() {
            return displayedTimezones.size();
        }

        /**
         * Example: if the filter left displayedTimezones as [4, 9], row 1 maps to index 9 and
         * returns timezoneNames.get(9).
         */
        private String getSelectedTimezoneByButton(int innerId) {
            final Integer outerId = displayedTimezones.get(innerId);
            return timezoneNames.get(outerId);
        }

        private String getSelectedTimezoneUTCByButton(int innerId) {
            final Integer outerId = displayedTimezones.get(innerId);
            return timezoneDescriptions.get(outerId);
        }

        @Override
        public List<String> getTimezoneNames() {
            return timezoneNames;
        }

        @Override
        public List<String> getTimezoneDescriptions() {
            return timezoneDescriptions;
        }

        /**
         * Gives the filter the unfiltered indices to start from on each new query.
         */
        @Override
        public List<Integer> getFullRangeOfItems() {
            return displayedTimezonesFullList;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
        }

        /**
         * Replaces only the displayed index list; the change shows after one of the notify methods
         * is called.
         */
        @Override
        public void pushResults(ArrayList<Integer> results) {
            displayedTimezones = results;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null index falls back to 0, the first timezone.
            final Integer outerId = displayedTimezones.get(position);
            ViewHolder holder;

            int actualId = 0;
            if (outerId != null)
                actualId = outerId;

            // New rows are inflated and given a ViewHolder tag; recycled rows reuse their tag, so
            // findViewById runs only once per row view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.timezone_entry, null);

                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.timezone_entry_title);
                holder.description = convertView.findViewById(R.id.timezone_entry_description);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(timezoneNames.get(actualId));
            // The same "UTC " prefix that setTimzone uses in the channel screen.
            holder.description.setText("UTC " + timezoneDescriptions.get(actualId));

            return convertView;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            // A new filter is requested from the presenter on each call, working on this adapter
            // through the FilterableTimezones methods.
            return presenter.getTimezonesFilter(this);
        }

        class ViewHolder {
            TextView title;
            TextView description;
        }
    }
}

/*
 * Lets the user create or edit a template: a name plus a layout pattern whose numbered cells each
 * hold a channel id. The static entry points hand a fresh or copied Template to the screen
 * instance and show it. On start, the screen picks the landscape or portrait layout, attaches a
 * preference fragment for name and pattern, resizes the template's cell map to the pattern's cell
 * count, and builds two cooperating panels. TemplatePatternPanel draws the cells and tracks the
 * current cell to fill. ServerChannelsList loads per-server channel tiles in the background;
 * tapping or dragging a tile writes its channel into a cell. Both panels mutate the same
 * current_template map, and Save writes it into settings and the template repository before going
 * back.
 */
package dssl.client.screens.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentTransaction;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.data.ServerRepository;
import dssl.client.data.TemplateRepository;
import dssl.client.db.MainDatabase;
import dssl.client.extensions.ConfigurationUtils;
import dssl.client.network.Response;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.LostChannel;
import dssl.client.restful.Server;
import dssl.client.restful.Settings;
import dssl.client.restful.Template;
import dssl.client.screens.BasePreferenceScreen;
import dssl.client.screens.Screen;
import dssl.client.util.StringUtils;
import dssl.client.widgets.ConsecutiveEditTextPreference;
import dssl.client.widgets.DownscaleLayout;
import dssl.client.widgets.DragDropManager;
import dssl.client.widgets.PatternView;
import dssl.client.widgets.TabsPreference;
import dssl.client.widgets.ThumbnailView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Instances come from MainActivity.getScreen rather than this constructor, so the static helpers
 * configure whatever instance the activity returns and then place it.
 */
public class ScreenTemplateEditor extends Screen{

	/**
	 * Created in onResume and set to null in onPause, so drags can only start while the screen is
	 * resumed.
	 */
	private DragDropManager drag_and_drop = null;

	/**
	 * Working template that both panels and the preference listener read and write directly;
	 * editTemplate passes a copy here, so the stored template changes only when
	 * saveTemplateAndBack runs.
	 */
	private Template current_template = null;
	/**
	 * Root view found under R.id.TemplatesFill; it is re-pointed whenever onUpdateConfiguration
	 * re-inflates the section, and both panels look up their views through it.
	 */
	private View template_layout = null;
	private TemplatePatternPanel patterns_panel = null;
	private ServerChannelsList server_channels_list = null;
	private String mTitle = null;
	/**
	 * Repositories persist the template on save and delete, alongside the in-memory
	 * MainActivity.settings that is updated at the same time.
	 */
	private TemplateRepository templateRepository = new TemplateRepository(MainDatabase.getInstance().getTemplateDao(),
			MainDatabase.getInstance().getTemplateChannelsDao());
	private ServerRepository serverRepository = new ServerRepository(MainDatabase.getInstance().getCloudUsersDao(),
			MainDatabase.getInstance().getServersDao(), MainDatabase.getInstance().getChannelsDao(),
			MainDatabase.getInstance().getCloudServerOfflineCapabilitiesDao());

	public ScreenTemplateEditor(){
		// Starts with the section layout that matches the current orientation;
		// onUpdateConfiguration swaps it later if the orientation differs.
		setSectionId(ConfigurationUtils.isLandscape(MainActivity.context.getResources().getConfiguration()) ? R.layout.templates_fill : R.layout.templates_fill_portrait );
	}

	public static ScreenTemplateEditor createInstance(){
		// The cast assumes MainActivity.context is the MainActivity itself.
		return (ScreenTemplateEditor) ((MainActivity)MainActivity.context).getScreen(ScreenTemplateEditor.class);
	}

	public static void createTemplate(){

		Template template = new Template();
		showEditorInstance(template, MainActivity.context.getString(R.string.new_template));
	}

	/**
	 * A null template falls back to creating a new one; otherwise the editor works on a copy, so
	 * leaving without saving keeps the stored template as it was.
	 */
	public static void editTemplate(Template template){
		if (template == null){
			createTemplate();
		}else {
			Template new_template = new Template();
			template.copyTo(new_template);
			showEditorInstance(new_template, MainActivity.context.getString(R.string.edit_template));
		}
	}

	private static void showEditorInstance(@NonNull Template template, String title){
		// The template id goes into screen history first, then the fields are set on the instance
		// before placeInclusive puts the screen on display.
		MainActivity.screen_history.reviewTemplateId = template.getLocalId();
		ScreenTemplateEditor new_screen = ScreenTemplateEditor.createInstance();
		new_screen.current_template = template;
		new_screen.mTitle = title;
		new_screen.placeInclusive();
	}

	/**
	 * Bundle key holding the template's local id across fragment recreation; onCreateView treats a
	 * saved -1 as a new template.
	 */
	private static final String TEMPLATE_ID = "template_id";
	private TemplatePreferences template_preferences = null;

	@Override
	public void leave() {
		if (template_preferences!=null){
			template_preferences.setOnChangeListener(null);
			try{
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(template_preferences);
				transaction.commitAllowingStateLoss();
			}catch (Exception ex) {
				ex.printStackTrace();
			}
			template_preferences = null;
		}

		super.leave();
	}

	@Override
	public void resetState() {
		if (template_preferences!=null){
			template_preferences.setOnChangeListener(null);
		}
		dsslScreenLayout.removeAllViews();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		template_layout = view.findViewById(R.id.TemplatesFill);
		Timber.d(getClass().getSimpleName(), "onViewCreated");
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		// On recreation, the template is rebuilt from the saved id: -1 yields a blank template and
		// the "new" title, and any other id is looked up in settings with the "edit" title.
		if (savedInstanceState != null && savedInstanceState.containsKey(TEMPLATE_ID)) {
			int template_id = savedInstanceState.getInt(TEMPLATE_ID);
			current_template = (template_id == -1) ? new Template() : MainActivity.settings.getTemplate(template_id);

			mTitle = MainActivity.context.getString((template_id == -1)
					? R.string.new_template : R.string.edit_template);
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Timber.d(getClass().getSimpleName(), "onStart");
		this.setHasOptionsMenu(true);
		onUpdateConfiguration(getResources().getConfiguration());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// current_template must be set by this point; only its local id is saved, not unsaved
		// edits.
		outState.putInt(TEMPLATE_ID, current_template.getLocalId());
	}

	public void onUpdateConfiguration(Configuration new_config) {
		// Without a view, nothing can be inflated, so the call does nothing. If the orientation no
		// longer matches dsslSectionId, the matching layout is inflated in place and
		// template_layout is re-pointed. For example, rotating to landscape while dsslSectionId is
		// templates_fill_portrait inflates templates_fill and sets template_layout_changed.
		if (getView()==null) return;

		boolean template_layout_changed = false;
		if (ConfigurationUtils.isLandscape(new_config) && dsslSectionId != R.layout.templates_fill){
			Timber.d(getClass().getSimpleName(), "onUpdateConfiguration landscape");
			template_layout_changed = true;
			dsslSectionId = R.layout.templates_fill;
			dsslScreenLayout.removeAllViews();
			View content = dsslInflater.inflate(dsslSectionId, dsslScreenLayout, true);
			template_layout = content.findViewById(R.id.TemplatesFill);
			dsslScreenContentView = content;
		} else if (!ConfigurationUtils.isLandscape(new_config) && dsslSectionId != R.layout.templates_fill_portrait){
			Timber.d(getClass().getSimpleName(), "onUpdateConfiguration portrait");
			template_layout_changed = true;
			dsslSectionId = R.layout.templates_fill_portrait;
			dsslScreenLayout.removeAllViews();
			View content = dsslInflater.inflate(dsslSectionId, dsslScreenLayout, true);
			template_layout = content.findViewById(R.id.TemplatesFill);
			dsslScreenContentView = content;
		}

		// The fragment and panels are rebuilt on first run or after re-inflation, because the old
		// ones refer to views of the discarded layout. The cell map is resized before the empty
		// cell is chosen, so the choice uses the new pattern's keys.
		if (template_preferences==null || template_layout_changed) {
			template_preferences = new TemplatePreferences();
			template_preferences.changeListener = new TemplateChangeListener();
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.template_preferences_fragment, template_preferences);
			transaction.commitAllowingStateLoss();

			ensureChannelsMatchesToPattern();

			String select_pattern = selectEmptyCellInPattern();
			patterns_panel = new TemplatePatternPanel(select_pattern);
			// Passing null means there is no server to scroll to.
			server_channels_list = new ServerChannelsList(null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Clearing first keeps items from earlier menus from piling up alongside this screen's
		// items.
		menu.clear();
		inflater.inflate(R.menu.template_edit, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.action_item_clear_template_pattern:
				clearTemplatePattern();
				return true;
			case R.id.action_item_remove_template:
				// After confirmation, deletes the template from the repository, prunes local
				// servers that are no longer used, removes it from settings, and goes back.
				new AlertDialog.Builder(getContext(), R.style.ThemeOverlay_Trassir_Dialog_Alert_DangerousAction)
						.setMessage(R.string.dialog_message_delete_template)
						.setPositiveButton(getResources().getString(R.string.delete), (dialogInterface, i) -> {
							templateRepository.removeTemplate(current_template);
							serverRepository.removeUnusedLocalServers();
							MainActivity.settings.removeTemplate(current_template.getLocalId());
							ScreenTemplateEditor.this.onBackPressed();
						})
						.setNegativeButton(getResources().getString(R.string.cancel), null)
						.show();
				return true;
			case R.id.action_item_save_template:
				// An empty name blocks saving and shows a hint; getName is assumed non-null.
				if (current_template.getName().length()==0) {
					new AlertDialog.Builder(getContext())
							.setTitle(R.string.error)
							.setMessage(R.string.hint_template_editor)
							.setPositiveButton(getResources().getString(R.string.ok), null)
							.show();
					return true;
				}

				// Check if new name was already taken.
				Template conflicting_template =
						MainActivity.settings.getTemplateByName(current_template.getName());
				// A conflict means a different template, judged by local id, already has this
				// name. Confirming overwrites that template. For example, editing id 5 to a name
				// held by id 3 copies id 5's contents into id 3, and id 3 keeps its own id.
				if (conflicting_template != null &&
						current_template.getLocalId() != conflicting_template.getLocalId() ) {
					new AlertDialog.Builder(getContext())
							.setTitle(R.string.error)
							.setMessage(R.string.hint_template_already_exists)
							.setPositiveButton(getResources().getString(R.string.ok),
									(dialogInterface, i) ->
											saveTemplateAndBack(conflicting_template))
							.setNegativeButton(getResources().getString(R.string.cancel), null)
							.show();
					return true;
				}

				saveTemplateAndBack(null);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void saveTemplateAndBack(Template existing_template) {
		// Detaches the preference listener first, so no preference callback edits current_template
		// while it is being stored.
		template_preferences.setOnChangeListener(null);

		// Without an explicit target, the save goes to the stored template with the same local id.
		// If there is none, the template is added as new.
		if (existing_template == null) {
			existing_template = MainActivity.settings.getTemplate(current_template.getLocalId());
		}

		if (existing_template == null) {
			MainActivity.settings.addTemplate(current_template);
		} else {
			int existing_id = existing_template.getLocalId();
			current_template.copyTo(existing_template);
			// The target's id is re-applied after copyTo, so the target keeps its own identity in
			// settings.
			existing_template.setLocalId(existing_id);
			MainActivity.settings.updateTemplate(existing_template.getLocalId(), existing_template);
		}

		MainActivity.screen_history.reviewTemplateId = current_template.getLocalId();
		MainActivity.screen_history.reviewFullscreenIndex = -1;

		// Persists whichever object now holds the edited data: the overwritten existing template,
		// or the newly added current one.
		templateRepository.saveTemplate(existing_template != null ? existing_template : current_template);

		ScreenTemplateEditor.this.onBackPressed();
	}

	private String selectEmptyCellInPattern() {
		// Returns the key of the first cell, in the map's iteration order, whose ChannelId is
		// non-null but not valid. When every cell is filled, it falls back to "<pattern>_1"; for a
		// pattern named grid, that is grid_1.
		for (Map.Entry<String, ChannelId> channel : current_template.getChannels().entrySet()) {
			if (channel.getValue()!=null && !channel.getValue().isValid()) {
				// Found first free cell
				return channel.getKey();
			}
		}
		return current_template.getPattern() + "_1";
	}

	private void ensureChannelsMatchesToPattern() {
		if (current_template==null || MainActivity.context==null)
			return;

		// Looks up the cell count as the integer resource "<pattern>_max_channels". A missing
		// resource gives id 0, and the template is left as is.
		int max_channels_id =
				MainActivity.context.getResources().getIdentifier(current_template.getPattern()+"_max_channels", "integer",
						MainActivity.context.getPackageName());
		if (max_channels_id<=0)
			return;
		int max_channels = MainActivity.context.getResources().getInteger(max_channels_id);
		if (max_channels==current_template.getChannels().size())
			return; // That's ok.

		/** If we have any channels on template, copy them to our buffer. */
		ArrayList<ChannelId> buffer = new ArrayList<>();
		for (Map.Entry<String, ChannelId> channel : current_template.getChannels().entrySet()){
			if (channel.getValue()!=null){
				buffer.add(channel.getValue());
			}
		}

		/** Clear and refill a template with pattern and channels from a buffer. */
		current_template.clear();
		// Refills cells 1..max_channels from the buffer in order, padding with empty ids. For
		// example, 6 buffered ids and a 4-cell pattern fill _1.._4 with the first four and drop
		// the last two. With 2 buffered ids, _3 and _4 get empty ids.
		for (int i=0;i!=max_channels;i++){
			ChannelId channel = 	(i < buffer.size()) ? buffer.get(i) : null;
			current_template.addChannelToPosition(
					current_template.getPattern()+"_"+(i+1),
					(channel!=null) ? channel : new ChannelId() );
		}
	}

	private void clearTemplatePattern(){
		Timber.i("ScreenReview.clear_template");
		// Visual markers on both panels are cleared first, then every cell key is kept but given
		// an empty ChannelId.
		server_channels_list.unselectAllPatterns();
		patterns_panel.freeAllPatterns();
		for (Map.Entry<String, ChannelId> channel : current_template.getChannels().entrySet()){
			current_template.addChannelToPosition(channel.getKey(), new ChannelId());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new drag manager is created on each resume, pairing with onPause, which drops it.
		drag_and_drop = new DragDropManager((MainActivity)MainActivity.context);
	}

	@Override
	public void onPause() {
		super.onPause();
		drag_and_drop = null;
	}

	@Override
	public String getScreenTitle(){
		return mTitle;
	}

	/**
	 * Each method pair matches a preference. Per its log text, the one-argument form runs when the
	 * preference is attached and loads the value from current_template. The two-argument form runs
	 * on change and writes the new value back.
	 */
	private class TemplateChangeListener extends BasePreferenceScreen.InvokedChangeListener {

		public void template_name(Preference preference){
			Timber.d("AttachPreference "+preference.getKey());

			ConsecutiveEditTextPreference template_name = (ConsecutiveEditTextPreference) preference;
			template_name.setText(current_template.getName());
		}

		public void template_name(Preference preference, Object newValue){
			Timber.d("UpdatePreference "+preference.getKey());

			current_template.setName((String) newValue);
		}

		public void template_pattern(Preference preference){
			Timber.d("AttachPreference "+preference.getKey());
			TabsPreference filter = (TabsPreference) preference;

			// Tablets and phones get different pattern choices.
			if (MainActivity.isTablet()) {
				filter.setEntryValues(R.array.templates_tablet);
			} else {
				filter.setEntryValues(R.array.templates_phones);
			}
			filter.setValue(current_template.getPattern());
		}

		public void template_pattern(Preference preference, Object newValue){
			Timber.d("UpdatePreference "+preference.getKey());

			// Assignments are cleared before the map is resized, so only empty ids are buffered
			// and the new pattern starts with no channels. The panel then reloads with an empty
			// cell preselected.
			current_template.setPattern((String) newValue);
			clearTemplatePattern();
			ensureChannelsMatchesToPattern();

			String select_pattern = selectEmptyCellInPattern();
			patterns_panel.select_pattern_id = select_pattern;
			patterns_panel.loadPattern();
		}

	}

	/**
	 * Keeps one PatternView per cell key. select_pattern_id is the cell that the next tapped
	 * channel will fill.
	 */
	class TemplatePatternPanel implements View.OnClickListener, View.OnTouchListener, DragDropManager.DropZoneListener{

		private String select_pattern_id;										// Ид активного 
		private LinearLayout blackout_panel = null;
		private Map<String, PatternView> patterns = new HashMap<String, PatternView>();
	
		public TemplatePatternPanel(String ipatterns_id){
			select_pattern_id = ipatterns_id;

			// Loading is posted, so cell views exist only after a later UI pass; the blackout
			// panel is looked up right away.
			loadPattern();

			blackout_panel = (LinearLayout) template_layout.findViewById(R.id.PatternsPanelBlackout);
		}
		public void loadPattern() {
			// Posting to template_layout runs the build on the UI thread after pending layout
			// work.
			template_layout.post(new LoadingPatternsPanel());
		}

		private class LoadingPatternsPanel implements Runnable {
			@Override
			public void run() {
				// The pattern's layout resource is named after the pattern, and each cell key is
				// also a view id name inside it. A cell with no matching pane still gets a
				// PatternView in the map but is not attached to anything.
				int template_resource = MainActivity.context.getResources().getIdentifier(current_template.getPattern(), "layout", MainActivity.context.getPackageName());
				ConstraintLayout pattern_layout = inflateConstraintLayout(template_resource);

				for (Map.Entry<String, ChannelId> channel : current_template.getChannels().entrySet()) {											// Собирает образ паттерна
					PatternView pattern_view = new PatternView(MainActivity.context, current_template.getPattern(), channel.getKey());
					patterns.put(channel.getKey(), pattern_view);

					int pattern_layout_resource = MainActivity.context.getResources().getIdentifier(channel.getKey(),"id", MainActivity.context.getPackageName());
					LinearLayout pattern_pane = (LinearLayout) pattern_layout.findViewById(pattern_layout_resource);
					if (pattern_pane == null)
						continue;

					pattern_pane.addView(pattern_view, new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

					// The pane's tag carries the cell key; click, touch, drop and cancel handlers
					// read it back to know which cell was used.
					pattern_pane.setTag(channel.getKey());

					if (channel.getKey().equals(select_pattern_id))
						pattern_view.setPreselected(true);

					ChannelId view_channel = current_template.getChannels().get(channel.getKey());
					// A cell shows as filled when its channel string is non-empty;
					// view_channel.channel is assumed non-null here.
					if (view_channel != null)
						pattern_view.setSelected(view_channel.channel.length()!=0 ? true : false);

					pattern_pane.setOnTouchListener(TemplatePatternPanel.this);
					pattern_pane.setOnClickListener(TemplatePatternPanel.this);
				}

				// The freshly built pattern layout replaces whatever PatternField held before.
				DownscaleLayout pattern_field = (DownscaleLayout) template_layout.findViewById(R.id.PatternField);
				if (pattern_field != null){
					pattern_field.removeAllViews();
					pattern_field.addView(pattern_layout);
					pattern_field.requestLayout();
				}
				template_layout.invalidate();
			}
		}

		public void addDropZones(){
			// Registers as drop targets only the cell panes that exist and are visible, looked up
			// by their key as a view id name.
			for (Map.Entry<String, ChannelId> zone : current_template.getChannels().entrySet()){
				int pattern_id = MainActivity.context.getResources().getIdentifier(zone.getKey(), "id", MainActivity.context.getPackageName());
				LinearLayout pattern_pane = (LinearLayout) template_layout.findViewById(pattern_id);
				if (pattern_pane == null || pattern_pane.getVisibility()!=View.VISIBLE)
					continue;
				drag_and_drop.addDropZone(pattern_pane);
			}
		}
	
		public String getCurrentParentId(){ return select_pattern_id; }
		public void setHighlightPattern(String pattern_id, boolean isHighlighted){
			// Unknown cell keys are ignored.
			PatternView pattern_view = patterns.get(pattern_id);
			if (pattern_view!=null)
				pattern_view.setHighlight(isHighlighted);
		}

		public void selectPattern(String pattern_id){
			// Marks the cell as filled and drops its "next to fill" marker.
			PatternView pattern_view = patterns.get(pattern_id);
			if (pattern_view!=null){
				pattern_view.setSelected(true);
				pattern_view.setPreselected(false);
			}
		}
	
		public void freeAllPatterns(){
			// Clears the marks on all cells and moves the current cell to the first empty one; the
			// template map itself is not changed here.
			for (Map.Entry<String, ChannelId> channel : current_template.getChannels().entrySet()){
				PatternView pattern_view = patterns.get(channel.getKey());
				if (pattern_view!=null){
					pattern_view.setSelected(false);
					pattern_view.setPreselected(false);
				}
			}

			setCurrentPattern(ScreenTemplateEditor.this.selectEmptyCellInPattern());
		}

		public void freePattern(String pattern_id){
			// After clearing the cell's marks, the current cell moves on only when isFill reports
			// no empty cell in the map.
			PatternView pattern_view = patterns.get(pattern_id);
			if (pattern_view!=null){
				pattern_view.setSelected(false);
				pattern_view.setPreselected(false);
			}

			if (isFill()){
				takeNextPattern();
			}
		}

		public void setCurrentPattern(String pattern_id){
			// Leaves the preselected marker on the given cell only; pattern_id must be non-null.
			select_pattern_id = pattern_id;
			for (Map.Entry<String, ChannelId> channel : current_template.getChannels().entrySet()){
				PatternView pattern_view = patterns.get(channel.getKey());
				if (pattern_view!=null){
					pattern_view.setPreselected(select_pattern_id.equals(channel.getKey()));
				}
			}
		}
		
		public boolean isFill(){
			// Only a non-null ChannelId with an empty, non-null channel string counts as empty, so
			// null entries count as filled and an empty map returns true.
			for (Map.Entry<String, ChannelId> channel : current_template.getChannels().entrySet()){
				ChannelId view_channel = channel.getValue();
				if (view_channel!=null && view_channel.channel != null && view_channel.channel.length() == 0)
					return false;
			}
			return true;
		}
	
		public void takeNextPattern(){
			// Picks the first entry, in map order, that is empty and whose number is greater than
			// the current cell's; otherwise it falls back to the first other empty cell. The
			// number is all digits of the key joined, so grid_3 gives 3. For example, with current
			// cell 2 and empty cells 1 and 4, it chooses 4; with only cell 1 empty, it wraps to 1.
			if (select_pattern_id.length() == 0)
				return;
	
			String next_pattern = null;
			String first_pattern = null;
			int cur_pattern_id = Integer.parseInt(select_pattern_id.replaceAll("[^0-9]", ""));

			for (Map.Entry<String, ChannelId> channel : current_template.getChannels().entrySet()){
				ChannelId view_channel = channel.getValue();
				if (first_pattern == null){
					if (!channel.getKey().equals(select_pattern_id)
							&& view_channel!=null 
							&& view_channel.channel!=null
							&& channel.getValue().channel.length()==0)
					{
						first_pattern = channel.getKey();
					}
				}
	
				int pattern_id = Integer.parseInt(channel.getKey().replaceAll("[^0-9]",""));
				if (pattern_id > cur_pattern_id &&
						( view_channel!=null
						&& view_channel.channel!=null
						&& channel.getValue().channel.length()==0))
				{
					next_pattern = channel.getKey();
					break;
				}
			}
			
			// With no other empty cell, the current cell stays current and regains its preselected
			// marker.
			if (next_pattern==null && first_pattern==null){
				PatternView pattern_view = patterns.get(select_pattern_id);
				if (pattern_view!=null){
					pattern_view.setPreselected(true);
				}
				return;
			}
				
			setCurrentPattern(next_pattern != null ? next_pattern : first_pattern);
		}

		/**
		 * The blackout over the cell area is shown while a cell is being dragged and hidden on
		 * drop or cancel.
		 */
		public void showBlackout(){	blackout_panel.setVisibility(View.VISIBLE); }
		public void hideBlackout(){	blackout_panel.setVisibility(View.INVISIBLE); }

		// PatternPanel.OnTouchListener
		@Override
		public boolean onTouch(View view, MotionEvent motion_event) {
	
			// The first move with no drag in progress starts dragging the touched cell pane, which
			// is both the drag view and the item. The drag scale is 20% of the screen view's
			// shorter side over the pane height; for example, a 1000x600 view gives 120, and a
			// 300-pixel pane gives 0.4. Zones are reset so only channel tiles accept the drop.
			// Every event is consumed.
			if (MotionEvent.ACTION_MOVE == motion_event.getAction() && !drag_and_drop.isDragging()){
				float dhpi = Math.min(getView().getHeight(), getView().getWidth()) * 0.2f;
		
				selectPattern((String)view.getTag());
				drag_and_drop.startDragging(view, view, patterns_panel, dhpi / view.getHeight());
				showBlackout();
				drag_and_drop.clearZones();
				server_channels_list.addDropZones();
			} else
			if (MotionEvent.ACTION_UP == motion_event.getAction()){
				// The touch event is consumed here, so trigger the click manually.
				view.performClick();
			}
			return true;
		}

		// PatternPanel.OnClickListener
		public void onClick(View view){
			Timber.i("ScreenReview.PatternPanel.click");
			// A tap makes the tapped cell the one the next channel will fill.
			setCurrentPattern((String)view.getTag());
		}

		// PatternPanel.DropZoneListener
		public void onDragZoneEntered(View view, Object item) {
			// Here the zone is a channel tile and the item is the dragged cell pane; the tile is
			// highlighted while the cell hovers over it.
			Timber.i("ScreenReview.PatternPanel.dragZoneEntered");
			ServerChannelsList.ChannelPreview channel = server_channels_list.getChannelByView(view);
			if (channel!=null)
				channel.setHighlighted(true);
		}
		public void onDragZoneLeft(View view, Object item) {
			Timber.i("ScreenReview.PatternPanel.dragZoneLeft");
			ServerChannelsList.ChannelPreview channel = server_channels_list.getChannelByView(view);
			if (channel!=null)
				channel.setHighlighted(false);
		}
		public void onDropped(View view, Object item){
			// Dropping a cell on a tile assigns that tile's channel to the dragged cell. If the
			// dragged cell was the current one, the current cell advances to the next empty one.
			// The blackout is hidden whether or not a tile was found.
			Timber.i("ScreenReview.PatternPanel.dragZoneDropped");
			ServerChannelsList.ChannelPreview channel = server_channels_list.getChannelByView(view);
	
			if (channel!=null){
				String new_pattern_id = (String)((View)item).getTag();
				channel.draggedTo(new_pattern_id);
				selectPattern(new_pattern_id);
	
				if (select_pattern_id.equals(new_pattern_id))
					takeNextPattern();
			}
			hideBlackout();
		}	
		public void onDragCancel(Object item) {
			// Restores the cell's filled look from the template map and its preselected look from
			// the current cell; the key must be in the map with a non-null value.
			Timber.i("ScreenReview.PatternPanel.dragZoneCancel");
			String pattern_id = (String)((View)item).getTag();
			PatternView pattern_view = patterns.get(pattern_id);
			if (pattern_view!=null){
				pattern_view.setSelected(current_template.getChannels().get(pattern_id).channel.length()!=0 ? true : false);
				pattern_view.setPreselected(pattern_id.equals(getCurrentParentId()));
			}
			hideBlackout();
		}
	}
	
	/**
	 * Lists channels as MatrixCursor rows: a title row per server, channel rows of up to four ids,
	 * and a closing row holding the count of channel rows. channels maps each bound tile view to
	 * its ChannelPreview, so clicks and drops can resolve a tile. expanding_servers holds the
	 * servers whose channels are listed.
	 */
	private class ServerChannelsList implements View.OnClickListener, View.OnLongClickListener, DragDropManager.DropZoneListener{

		private Map<View, ChannelPreview> channels = new HashMap<View, ChannelPreview>();
		private LinearLayout channels_blackout = null;
		private ChannelPreviewAdapter channel_preview_adapter = null;

		private static final String COLUMN_ID = "_id";
		private static final String COLUMN_SERVER_ID = "server_id";
		private static final String COLUMN_CHANNEL_ROWS_COUNT = "rows_count";
		private static final String COLUMN_CHANNEL_ID_ = "channel_id_";
	
		private MatrixCursor all_channels_cursor = null;
		private ArrayList<String> expanding_servers = null;

		private final String[] COLUMNS = { COLUMN_ID, COLUMN_SERVER_ID, COLUMN_CHANNEL_ROWS_COUNT,
				COLUMN_CHANNEL_ID_+"0", COLUMN_CHANNEL_ID_+"1",
				COLUMN_CHANNEL_ID_+"2", COLUMN_CHANNEL_ID_+"3" };

		public ServerChannelsList(String scroll_to_server_id){

			// The cloud id is always expanded at first, along with every enabled added server.
			expanding_servers = new ArrayList<String>();
			expanding_servers.add(Cloud.getInstance().id);

			for (String server_id : MainActivity.settings.getServerIds()) {
				Server source = MainActivity.settings.getStrongAddedServerById(server_id);
				if (source !=null && source.enable)
					expanding_servers.add(source.id);
			}
			updateServerChannels(null);
		}

		private void updateServerChannels(String expanded_server_id){
			// Drop the previously bound channel views.
			channels.clear();

			Request live_channels = MainActivity.connection.makeBackgroundRequest("ServerChannelsList");
			live_channels.addHandler(new EnumerateLiveServers(expanded_server_id));
			live_channels.execute();
		}

		private class EnumerateLiveServers extends BaseResponseHandler{

			private String scroll_to_server = null;
			private int scroll_to_position = 0;

			public EnumerateLiveServers(String scroll_to_server_id){
				scroll_to_server = scroll_to_server_id;
			}

			@Override
			public void process(Response response){
				// Rebuilds the cursor and adapter from scratch, with the cloud first if enabled,
				// then added servers that are enabled and online, in settings order. Only
				// attaching the adapter to the ListView is posted to the main thread.
				all_channels_cursor = new MatrixCursor(COLUMNS);

				channel_preview_adapter = new ChannelPreviewAdapter(MainActivity.context, all_channels_cursor);

				Server cloud_server = Cloud.getInstance();
				if (cloud_server.enable){
					addRowChannelsFromServer(cloud_server);
				}

				for (String server_id : MainActivity.settings.getServerIds()) {
					Server server = MainActivity.settings.getStrongAddedServerById(server_id);
					if (server==null || !server.enable || !server.isOnline())
						continue;

					addRowChannelsFromServer(server);
				}

				channels_blackout = (LinearLayout) template_layout.findViewById(R.id.CamerasBlackout);

				// The handler is captured so the posted lambda reads the scroll position computed
				// while the rows were added.
				EnumerateLiveServers original_handler = this;
				MainActivity.runOnMainThread(() ->{
					ListView group_list = (ListView) template_layout.findViewById(R.id.ChannelPreviewList);
					if (group_list==null)
						return;

					group_list.setAdapter(channel_preview_adapter);
					if (all_channels_cursor.getCount() > 0)
						group_list.setSelection(original_handler.scroll_to_position);
				});
			}

			private void addRowChannelsFromServer(Server server) {

				// The scroll target is the index of the requested server's title row.
				if (this.scroll_to_server != null && server.id.equals(this.scroll_to_server)){
					this.scroll_to_position = all_channels_cursor.getCount();
				}

				/** Title row of the server. */
				all_channels_cursor.addRow(new String[]{
						"" + all_channels_cursor.getCount(),
						server.id, "", "", "", "", "" });

				ChannelsVisitor tiles = new ChannelsVisitor();
				tiles.showNetworkChannels = server.showNetworkChannels;

				/** This loop may add different amount of rows, since one row can contain several channels.*/
				if (expanding_servers.contains(server.id)) {
					server.enumerateChannels(tiles);
					if (MainActivity.settings.app.show_lost_channels)
						server.enumerateZombies(tiles);

					tiles.finish();
					if (tiles.current_channel_num > 0) {
						tiles.rows_count++;
						all_channels_cursor.addRow(new String[]{
								"" + all_channels_cursor.getCount(),
								"", "",
								tiles.channel_ids[0], tiles.channel_ids[1],
								tiles.channel_ids[2], tiles.channel_ids[3]});
					}
				}

				/** Closing row of the server, holds the rows count. */
				all_channels_cursor.addRow(new String[]{
						"" + all_channels_cursor.getCount(),
						"", ""+tiles.rows_count, "", "", "", "" });
			}

			/**
			 * Look callbacks filter channels into sortedChannels; finish then sorts them and packs
			 * their ids into cursor rows.
			 */
			private class ChannelsVisitor extends Settings.Visitor {
				/** Съемка текущего состояния перечислителя. */
				private int current_channel_num = 0;
				private int rows_count = 0;
				private boolean showNetworkChannels = true;

				/** Список каналов последнего перечисления. */
				public ArrayList<Channel> sortedChannels = new ArrayList<Channel>();

				/**
				 * Four slots match the four cursor id columns; on phones, only the first two are
				 * filled per row.
				 */
				private String[] channel_ids = new String[]{ "", "", "", "" };

				@Override
				public void look(LostChannel channel){
					if (channel.getRemoved() == true)
						return; // Do not show removed lost channels.

					look((Channel) channel);
				}

				@Override
				public void look(Channel channel){
					if (showNetworkChannels == false && channel.id.isRemote())
						return;

					if (!MainActivity.settings.app.show_disabled_channels && channel.noStreamsAvailable())
						return;

					sortedChannels.add(channel);
				}

				public void finish(){
					// Sorts by name with StringUtils.NumberAwareComparator, then appends a row
					// each time a row of getColumnCount ids fills, starting a fresh slot array
					// each time.
					Comparator<Channel> compareName = new Comparator<Channel>() {
						@Override
						public int compare(Channel lval, Channel rval) {
							return (new StringUtils.NumberAwareComparator()).compare(lval.name, rval.name);
						}
					};

					Collections.sort(sortedChannels, compareName);

					/** Собрание значений из отсортированного списка. */
					for (int c=0;c!=sortedChannels.size();c++){
						Channel t = sortedChannels.get(c);
						if (t==null)
							continue;

						channel_ids[current_channel_num] = t.id.getId();

						// channel_preview_adapter is created in process before any rows are added,
						// so the column count is available here.
						if (++current_channel_num >= channel_preview_adapter.getColumnCount()) {
							current_channel_num = 0;
							rows_count++;
							all_channels_cursor.addRow(new String[]{
									"" + all_channels_cursor.getCount(),
									"", "",
									channel_ids[0], channel_ids[1],
									channel_ids[2], channel_ids[3]});
							channel_ids = new String[]{ "", "", "", "" };
						}
					}
				}
			}
		}

		// @desc: Ищет канал по 'дочернему' виду.
		public ChannelPreview getChannelByView(View list_view){
			// Returns null for views that are not currently bound as channel tiles.
			return channels.get(list_view);
		}

		public void unselectAllPatterns(){
			// The values are copied into a set because a recycled preview can appear under more
			// than one key. Only the tiles' markers change; the template map does not.
			Set<ChannelPreview> all_channels = new HashSet<ChannelPreview>(channels.values());
			for (ChannelPreview preview : all_channels){
				preview.unselectPattern();
			}
		}

		// @desc: Снимает выделение устройств на всех площадках с вводным паттерном.
		public void unselectPatternFromAll(String pattern){

			// Frees the cell in the pattern panel, then clears the marker on every tile showing
			// that cell.
			patterns_panel.freePattern(pattern);

			Set<ChannelPreview> all_channels = new HashSet<ChannelPreview>(channels.values());
			for (ChannelPreview preview : all_channels){

				if (pattern.equals(preview.pattern_id)){
					preview.unselectPattern();
				}
			}
		}

		public void addDropZones(){
			// Only visible tiles become drop targets.
			Set<View> all_channels = new HashSet<View>(channels.keySet());
			for (View pane : all_channels){
				if (pane.getVisibility() == View.VISIBLE)
					drag_and_drop.addDropZone(pane);
			}
		}

		/*
		* Drag-Drop zones
		* */

		// ServerChannelsList.DropZoneListener
		@Override
		public void onDragZoneEntered(View list_view, Object item) {

			// Here the zone is a cell pane whose tag is its key; the cell is highlighted while a
			// channel hovers over it.
			String hovered_template = (String)list_view.getTag();
			patterns_panel.setHighlightPattern(hovered_template, true);
		}
		public void onDragZoneLeft(View list_view, Object item) {
			String hovered_template = (String)list_view.getTag();
			patterns_panel.setHighlightPattern(hovered_template, false);
		}

		@Override
		public void onDropped(View list_view, Object item) {
			// Dropping a channel tile on a cell assigns the channel to that cell and removes the
			// hover highlight. If that cell was the current one, the current cell advances to the
			// next empty one.
			ChannelPreview preview = (ChannelPreview) item;
			String pattern_id = (String)list_view.getTag();

			if (preview!=null){
				preview.draggedTo(pattern_id);
			}
			patterns_panel.selectPattern(pattern_id);
			patterns_panel.setHighlightPattern(pattern_id, false);
			if (patterns_panel.getCurrentParentId().equals(pattern_id)){
				patterns_panel.takeNextPattern();
			}
		}

		public void onDragCancel(Object item){
			// Restores the tile's look and hides the blackout.
			ChannelPreview preview = (ChannelPreview) item;
			if (preview!=null){
				preview.cancelDragging();
			}
		}

		// ServerChannlsList.OnClickListener
		@Override
		public void onClick(View list_view) {
			// A tap puts the channel into the current cell, then moves on. A channel already in
			// another cell is first released from it by selectPattern.
			Timber.i("ScreenReview.ChannelPreview.click");
			ChannelPreview preview = getChannelByView(list_view);
			if (preview!=null){
					preview.selectPattern(patterns_panel.getCurrentParentId());
					patterns_panel.takeNextPattern();
			}
		}

		// ServerChannelsList.OnLongClickListener
		@Override
		public boolean onLongClick(View list_view) {
			// Starts dragging the tile's thumbnail, with the ChannelPreview as the item. The scale
			// uses the same 20% rule as a cell drag. Zones are reset so only pattern cells accept
			// the drop, and the channel blackout is shown.
			Timber.i("ScreenReview.ChannelPreview.longclick");

			ChannelPreview preview = getChannelByView(list_view);
			if (preview == null)
				return false;
	
			float dhpi = Math.min(getView().getHeight(), getView().getWidth()) * 0.2f;
	
			preview.channel_layout.setSelected(true);
			drag_and_drop.startDragging(preview.channel_thumbnail, preview, server_channels_list, dhpi / list_view.getHeight());
			channels_blackout.setVisibility(View.VISIBLE);
			drag_and_drop.clearZones();
			patterns_panel.addDropZones();
			return false;
		}

		/*
		* Channels List Adapter
		* */

		public class ViewHolder {
			/**
			 * Channel rows use channel_previews, one per column, and title rows use groups;
			 * closing rows use neither.
			 */
			public ChannelPreview[] channel_previews;
			public CheckBox groups = null;
		}

		/**
		 * getView is overridden to always bind through newView and bindView, and newView chooses
		 * one of three layouts by row type.
		 */
		private class ChannelPreviewAdapter extends CursorAdapter {

			private int[] thumbnail_view_ids =
					new int[]{ R.id.channel_thumbnail_1, R.id.channel_thumbnail_2,
							R.id.channel_thumbnail_3, R.id.channel_thumbnail_4 };
			private int[] channel_name_view_ids =
					new int[]{ R.id.channel_name_1, R.id.channel_name_2,
							R.id.channel_name_3, R.id.channel_name_4  };
			private int[] channel_view_ids =
					new int[]{ R.id.channel_1, R.id.channel_2,
							R.id.channel_3, R.id.channel_4 };
			private int[] channel_digit_ids =
					new int[]{ R.id.channel_digit_1, R.id.channel_digit_2,
							R.id.channel_digit_3, R.id.channel_digit_4 };

			public ChannelPreviewAdapter(Context context, Cursor cursor) {
				super(context, cursor, 0);
			}

			public int getViewTypeCount() {
				// The type count and the ordinals from getItemViewType both come from the enum, so
				// ListView recycles a view only into a row of the same kind.
				return ChannelItemsRowType.values().length;
			}

			public int getItemViewType(Cursor cursor) {
				int rows_count_column = cursor.getColumnIndex(COLUMN_CHANNEL_ROWS_COUNT);
				int server_id_column = cursor.getColumnIndex(COLUMN_SERVER_ID);

				String server_id = cursor.getString(server_id_column);
				String rows_count = cursor.getString(rows_count_column);

				// The closing row is tested first, since only it has a count; title rows have a
				// server id, and channel rows have neither.
				return (rows_count.length() != 0) ? ChannelItemsRowType.END.ordinal() :
						(server_id.length() != 0) ? ChannelItemsRowType.TITLE.ordinal() :
								ChannelItemsRowType.CHANNELS.ordinal();
			}

			@Override
			public int getItemViewType(int position) {
				Cursor cursor = getCursor();
				// The cursor is restored to its old position so that a ListView type query does
				// not disturb a bind in progress.
				int old_position = cursor.getPosition();
				cursor.moveToPosition(position);
				int itemType = getItemViewType(cursor);
				cursor.moveToPosition(old_position);
				return itemType;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				Cursor cursor = getCursor();
				cursor.moveToPosition(position);
				View v;
				// ListView hands back a convertView only of the same view type, so the holder
				// inside it matches this row's kind.
				if (convertView == null) {
					v = newView(parent.getContext(), cursor, parent);
				} else {
					v = convertView;
				}
				bindView(v, parent.getContext(), cursor);
				return v;
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				LayoutInflater inflater = LayoutInflater.from(context);
				View v;

				int row_counter_column_id = cursor.getColumnIndex(COLUMN_CHANNEL_ROWS_COUNT);
				int server_id_column_id = cursor.getColumnIndex(COLUMN_SERVER_ID);

				String server_id = cursor.getString(server_id_column_id);
				String row_counter = cursor.getString(row_counter_column_id);

				ViewHolder holder = new ViewHolder();
				if (row_counter.length() != 0){
					v = inflater.inflate(R.layout.channels_child_end, parent, false);
					v.setTag(holder);
				} else if (server_id.length() != 0){
					v = inflater.inflate(R.layout.channels_group, parent, false);
					v.setTag(holder);
					holder.groups = (CheckBox) v.findViewById(R.id.ServerChannelsGroup);
				} else {
					if (MainActivity.isTablet()){
						v = inflater.inflate(R.layout.channels_child, parent, false);
					} else{
						v = inflater.inflate(R.layout.channels_child_phone, parent, false);
					}
					v.setTag(holder);

					// Each column gets a ChannelPreview tied to its own tile views, starting with
					// no channel and no cell.
					holder.channel_previews = new ChannelPreview[getColumnCount()];
					for (int i=0;i!=getColumnCount();i++){
						holder.channel_previews[i] = new ChannelPreview((LinearLayout)v, null, null,
								channel_view_ids[i], thumbnail_view_ids[i],
								channel_name_view_ids[i], channel_digit_ids[i]);
					}
				}
				return v;
			}

			private int getColumnCount(){
				// The cursor always has four id columns, but phones read only the first two.
				return MainActivity.isTablet() ? 4 : 2;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				int row_counter_column_id = cursor.getColumnIndex(COLUMN_CHANNEL_ROWS_COUNT);
				int server_id_column_id = cursor.getColumnIndex(COLUMN_SERVER_ID);

				String server_id = cursor.getString(server_id_column_id);
				String row_counter = cursor.getString(row_counter_column_id);

				ViewHolder holder = (ViewHolder) view.getTag();

				// On a title row, the checkbox is checked when the server is collapsed, and a
				// fresh expand listener is attached on each bind.
				if (server_id.length() != 0) {
					Server server = MainActivity.settings.getStrongAddedServerById(server_id);
					if (server != null) {
						holder.groups.setText(MainActivity.context.getResources().getString(R.string.server_channels)
								+ " " + server.getName());
						holder.groups.setChecked(!expanding_servers.contains(server_id));

						holder.groups.setOnClickListener(new ExpandServerListener(server_id));
					}
				} else if (row_counter.length() == 0) {
					String pattern_id;
					// For each column, the channel is resolved as live or lost. A resolved channel
					// is looked up in the template map to find which cell holds it, shown with
					// that cell's number, and recorded in channels. An unresolved slot is cleared
					// and made inert.
					for (int i = 0; i != getColumnCount(); i++) {
						String column_id = COLUMN_CHANNEL_ID_ + i;
						int channel_column = cursor.getColumnIndex(column_id);

						ChannelId channel_id = new ChannelId(cursor.getString(channel_column));
						Channel link_channel = MainActivity.settings.getLiveOrLostChannel(channel_id);

						LinearLayout tile_view = (LinearLayout) view.findViewById(channel_view_ids[i]);
						if (link_channel != null) {
							pattern_id = "";
							for (Map.Entry<String, ChannelId> channel : current_template.getChannels().entrySet()) {
								if (channel.getValue()!=null && channel.getValue().equals(channel_id)) {
									pattern_id = channel.getKey();
									break;
								}
							}
							holder.channel_previews[i].setChannel(link_channel);
							holder.channel_previews[i].setPattern(pattern_id);
							tile_view.setOnClickListener(ServerChannelsList.this);
							tile_view.setOnLongClickListener(ServerChannelsList.this);
							channels.put(tile_view, holder.channel_previews[i]);
						} else {
							holder.channel_previews[i].setChannel(link_channel);
							holder.channel_previews[i].setPattern("");
							tile_view.setOnClickListener(null);
							tile_view.setOnLongClickListener(null);
						}
					}
				}
			}
		}

		/*
		* Channel Preview of the list itself.
		* */

		class ChannelPreview{

			/**
			 * State for one tile: its channel, the cell key it fills (empty when none), and the
			 * number shown, which is the key without "<pattern>_"; grid_3 shows 3.
			 */
			private ChannelId channel_id;
			private String pattern_id = "";
			private String digit = null;

			private LinearLayout channel_layout = null;
			private TextView digit_view = null;
			private TextView channel_name_view = null;
			private ThumbnailView channel_thumbnail = null;

			public ChannelPreview(
					LinearLayout base_view, Channel channel, String next_pattern_id,
					int channel_view_id, int thumbnail_view_id, int channel_name_view_id, int channel_digit_view_id){

				channel_layout = (LinearLayout) base_view.findViewById(channel_view_id);

				channel_thumbnail = (ThumbnailView) base_view.findViewById(thumbnail_view_id);
				channel_thumbnail.setKeepAspectRatio(true);

				channel_name_view = (TextView) base_view.findViewById(channel_name_view_id);
				digit_view = ((TextView) base_view.findViewById(channel_digit_view_id));

				setChannel(channel);
				setPattern(next_pattern_id);

			}

			public void setChannel(Channel channel){
				// The thumbnail is reset only for a real channel. Text updates run immediately on
				// the main thread and are posted to the thumbnail otherwise.
				channel_id = channel!=null ? channel.id : null;
				if (channel_id!=null){
					channel_thumbnail.resetChannelId();
					channel_thumbnail.enableGrayImageDrawable();
				}
				channel_thumbnail.setChannel(channel_id);

				if (MainActivity.isMainThread()) {
					onUpdateChannel();
				} else {
					final ChannelPreview preview = this;
					channel_thumbnail.post(() -> { preview.onUpdateChannel(); });
				}
			}

			private void onUpdateChannel(){
				if (channel_id!=null){
					channel_thumbnail.show();
					channel_name_view.setText(getChannelName(channel_id));
				} else {
					channel_thumbnail.hide();
					channel_name_view.setText("");
				}
			}

			public void setPattern(String pattern_id){
				// A null or empty key means no number is shown. Off the main thread, the view
				// update is posted to the screen's view.
				this.pattern_id = pattern_id;
				if (this.pattern_id !=null && this.pattern_id.length()!=0)
					digit = this.pattern_id.replace(current_template.getPattern()+"_","");
				else
					digit = null;

				if (MainActivity.isMainThread()) {
					onUpdatePattern();
				} else {
					final ChannelPreview preview = this;
					getView().post(() -> { preview.onUpdatePattern(); });
				}
			}

			private void onUpdatePattern(){
				if (digit!=null){
					digit_view.setText(digit);
					channel_layout.setSelected(true);
				} else {
					digit_view.setText("");
					channel_layout.setSelected(false);
				}
			}

			private String getChannelName(ChannelId channel_id){
				// Also sets the name's text color. A live channel uses primary text, or hint color
				// with a "disabled" prefix when it has no streams. Otherwise the label is "lost",
				// switched to "missing" when the lost channel is marked removed, with the lost
				// channel's name added when it is known.
				Channel channel = MainActivity.settings.getChannel(channel_id);
				String channel_name;
				if (channel != null) {
					if (channel.noStreamsAvailable()){
						channel_name_view.setTextColor(MainActivity.context.getResources().getColor(R.color.textColorHint));
						channel_name = MainActivity.context.getResources().getString(R.string.disabled_channel) + "\n" + channel.name;
					}else{
						channel_name_view.setTextColor(MainActivity.context.getResources().getColor(R.color.textColorPrimary));
						channel_name = channel.name;
					}
				} else {
					channel_name_view.setTextColor(MainActivity.context.getResources().getColor(R.color.textColorHint));
					channel_name = MainActivity.context.getResources().getString(R.string.lost_channel);
					LostChannel lost_channel = MainActivity.settings.getLostChannel(channel_id);
					if (lost_channel != null) {
						if (lost_channel.getRemoved() == true)
							channel_name = MainActivity.context.getResources().getString(R.string.missing_channel);
						channel_name = channel_name + "\n" + lost_channel.name;
					}
				}
				return channel_name;
			}

			public void cancelDragging(){
				// A tile holding a cell keeps its selected look; others drop it.
				if (pattern_id.length()==0)
					channel_layout.setSelected(false);

				channels_blackout.setVisibility(View.INVISIBLE);
			}

			public void draggedTo(String pattern_id){
				// Clears the drag look, frees the target cell from every other tile, then assigns
				// this channel to it.
				cancelDragging();

				// Remove pattern marker from everywhere, except specified pad.
				unselectPatternFromAll(pattern_id);
				selectPattern(pattern_id);
			}

			public void unselectPattern(){
				// Changes only this tile's marker; the template map is left alone.
				pattern_id = "";
				digit_view.setText("");
				channel_layout.setSelected(false);
			}

			public void selectPattern(String select_pattern_id){

				// If this tile already filled a cell, that cell gets an empty id and its markers
				// are cleared, which also resets this tile's pattern_id. The target cell is then
				// taken from any tile and filled with this channel. For example, a tile on cell 2
				// tapped while cell 4 is current leaves _2 empty and sets _4 to this channel. An
				// empty argument only releases.
				if (pattern_id.length()!=0){
					// If we selected pattern before, free previous template position.
					current_template.addChannelToPosition(pattern_id, new ChannelId());

					unselectPatternFromAll(pattern_id);
				}

				// And put new pattern in our preview.
				if (select_pattern_id.length()!=0) {

					unselectPatternFromAll(select_pattern_id);

					pattern_id = select_pattern_id;

					String parsed_digit = pattern_id.replace(current_template.getPattern() + "_", "");
					digit_view.setText(parsed_digit);

					// Tell our patterns panel to reserve this pad.
					patterns_panel.selectPattern(select_pattern_id);

					// And add channel to the template pattern.
					current_template.addChannelToPosition(select_pattern_id, channel_id);
					channel_layout.setSelected(true);
				}
			}

			public void setHighlighted(boolean value){
				// Tiles that already fill a cell keep their selected look instead of showing the
				// hover highlight.
				if (pattern_id.length()==0)
					channel_layout.setSelected(value);
			}
		}

		/*
		* Channels List Events
		*/

		private class ExpandServerListener implements View.OnClickListener{

			/**
			 * The checkbox is checked when the server is collapsed, so after a click toggles it,
			 * checked means remove the server from expanding_servers and unchecked means add it.
			 * Either way, the list is rebuilt and scrolled to that server's title row.
			 */
			private String server_id = null;

			ExpandServerListener(String id){
				server_id = id;
			}

			// ServerChannelsList.ExpandServerListener.OnClickListener
			@Override
			public void onClick(View view) {
				Timber.i("ScreenReview.expand_server_button.click");

				CheckBox group_button = (CheckBox) view;
				if (group_button.isChecked()){
					expanding_servers.remove(server_id);
					server_channels_list.updateServerChannels(server_id);
				}
				else if (!expanding_servers.contains(server_id)){
					expanding_servers.add(server_id);
					server_channels_list.updateServerChannels(server_id);
				}
			}
		}
	}

	/**
	 * Ordinals serve as adapter view type ids and the count as getViewTypeCount, so a new constant
	 * keeps both in step.
	 */
	private enum ChannelItemsRowType{

		TITLE, CHANNELS, END
	}
}

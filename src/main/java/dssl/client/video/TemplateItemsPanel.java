/*
 * Sidebar drawer that lists the saved templates, highlights the selected one and offers add and
 * edit buttons. The adapter reads templates from MainActivity.settings, orders them by name, and
 * draws each row with an icon looked up by the template's pattern; current_item_id decides which
 * row is highlighted. Selection changes go through setCurrentItem or setSelectedItem, which redraw
 * the rows and scroll to the selected one, and the VideoSidebarListener is told about selections,
 * edits and removals. onFinishInflate creates the views and adapter those methods use, so it has
 * to run before them.
 */
package dssl.client.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Settings;
import dssl.client.restful.Template;
import dssl.client.screens.editor.ScreenTemplateEditor;
import dssl.client.util.StringUtils;
import dssl.client.widgets.PanelSlidingDrawer;

import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import timber.log.Timber;

public class TemplateItemsPanel extends PanelSlidingDrawer {
    // sidebar item views and controls
    private ListView templates = null;
    private Button edit_template_button = null;
    private TextView first_template_hint = null;
    public boolean disable_edit_button = false;
    private VideoSidebarListener listener = null;
    private TemplateSidebarItemsAdapter itemsAdapter = null;

    // currently selected template
    public int current_item_id = -1;
    /**
     * -1 means no selection, and only ids above 0 show the edit button; setCurrentItem stores the
     * old id here so selectPreviousItem and the menu's default case can go back.
     */
    public int previous_item_id = -1;

    /* public sidebar panel functions */
    public TemplateItemsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentItem(int id) {
        // Remembers the old selection before replacing it; setSelectedItem does not, so only this
        // path can be undone.
        previous_item_id = current_item_id;
        current_item_id = id;
        itemsAdapter.notifyDataSetChanged();
        showCurrentItem();
    }

    private void showCurrentItem() {
        // getTemplatePosition returns 0 when the id is absent, so the id at that position is
        // checked before scrolling; p < getCount also covers an empty list, where both are 0.
        // Example: id 7 missing while row 0 holds id 3 gives p = 0, the check fails and the list
        // does not move.
        int p = itemsAdapter.getTemplatePosition(current_item_id);
        if (p < itemsAdapter.getCount() && itemsAdapter.getTemplate(p).getLocalId() == current_item_id)
            templates.setSelection(p);
    }

    public void setSelectedItem(int id) {
        // Unlike setCurrentItem, this reloads templates from settings and updates the edit button
        // and hint, leaving previous_item_id unchanged.
        current_item_id = id;
        itemsAdapter.notifyDataSetChanged();
        refreshTemplateItems();
        showCurrentItem();
    }

    /* cancel template selection */
    public void selectPreviousItem() {
        // With no previous item, the selection is cleared and the list and buttons are refreshed.
        if (previous_item_id != -1)
            setSelectedItem(previous_item_id);
        else
            setSelectedItem(-1);
    }

    public void setVideoSidebarListener(VideoSidebarListener l) {
        listener = l;
    }

    /* template sidebar items adapter */
    private class TemplateSidebarItemsAdapter extends ArrayAdapter<String>
            implements AdapterView.OnItemClickListener {
        /**
         * Backing list for the rows; the ArrayAdapter's own storage stays empty, so getCount and
         * getView are overridden to read this list.
         */
        private ArrayList<Template> sortedTemplateList = null;
        private LayoutInflater inflater = null;

        public TemplateSidebarItemsAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);

            sortedTemplateList = new ArrayList<>();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            refresh();
        }

        public void refresh() {
            sortedTemplateList.clear();

            // Template list with sorted name
            final SortedMap<String, ArrayList<Template>> sortedTemplates = new TreeMap<>(new StringUtils.NumberAwareComparator());
            // Templates are grouped by name in a TreeMap ordered by
            // StringUtils.NumberAwareComparator; a list per name keeps every template that shares
            // a name instead of letting a later one replace an earlier one.
            Settings.Visitor getTemplates =
                    new Settings.Visitor() {
                        @Override
                        public void look(Template t) {
                            ArrayList<Template> same = sortedTemplates.get(t.getName());
                            if (same == null) {
                                same = new ArrayList<>();
                                sortedTemplates.put(t.getName(), same);
                            }
                            same.add(t);
                        }
                    };

            MainActivity.settings.enumerateTemplates(getTemplates);
            // fill
            for (Map.Entry<String, ArrayList<Template>> e : sortedTemplates.entrySet()) {
                // Flattened in key order; within one name, templates keep the order in which
                // enumerateTemplates visited them.
                sortedTemplateList.addAll(e.getValue());
            }

            notifyDataSetChanged();
        }

        public Template getTemplate(int p) {
            return sortedTemplateList.get(p);
        }

        public int getTemplatePosition(int id) {
            // Linear search by local id; returns 0, not -1, when nothing matches, so callers have
            // to check the template at that position.
            for (int p = 0; p < sortedTemplateList.size(); ++p) {
                if (sortedTemplateList.get(p).getLocalId() == id)
                    return p;
            }
            return 0;
        }

        /* click listener */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Timber.i("TemplateItemsPanel.selected");
            Template template = getTemplate(position);
            // Only current_item_id changes here, so a row tap cannot be undone with
            // selectPreviousItem.
            current_item_id = template.getLocalId();
            // The edit button is hidden for ids of 0 or less.
            edit_template_button.setVisibility(current_item_id <= 0 ? View.GONE : View.VISIBLE);
            TemplateItemsPanel.this.itemsAdapter.notifyDataSetChanged();

            listener.onTemplateSelected(template);
        }

        @Override
        public int getCount() {
            return sortedTemplateList.size();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // Rows are inflated only when no recycled view is passed in; every field of a
                // recycled row is set again below.
                view = inflater.inflate(R.layout.item_template, null);
            }

            ImageView icon = view.findViewById(R.id.template_item_icon);
            // templates
            Template template = getTemplate(i);

            // picture
            String pattern_drawable_name = template.getPattern();
            // Looks up a drawable whose resource name equals the template's pattern; getIdentifier
            // returns 0 when no such drawable exists.
            int id = MainActivity.context.getResources().getIdentifier(
                    pattern_drawable_name,
                    "drawable",
                    MainActivity.context.getPackageName()
            );

            icon.setImageResource(id);

            // text
            TextView text = view.findViewById(R.id.template_item_text);
            text.setText(template.getName());

            // background
            if (template.getLocalId() == current_item_id) {
                // Both branches set the background, so a recycled row does not keep an old
                // highlight.
                view.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));
            } else {
                view.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
            }
            return view;
        }
    }

    @Override
    protected void onFinishInflate() {
        // In the layout editor preview the method returns right after super, leaving the views and
        // adapter null.
        super.onFinishInflate();
    // check edit mode
        if (isInEditMode()) return;

    // make templates panel
        templates = this.findViewById(R.id.Templates);
        // The adapter also serves as the click listener, so a row tap reaches onItemClick.
        itemsAdapter = new TemplateSidebarItemsAdapter(getContext(), R.layout.item_template);
        templates.setAdapter(itemsAdapter);
        templates.setOnItemClickListener(itemsAdapter);

        Button add_template_button = findViewById(R.id.AddTemplateButton);
        add_template_button.setOnClickListener(new AddTemplateButtonListener());

        edit_template_button = findViewById(R.id.EditTemplateButton);
        edit_template_button.setOnClickListener(new EditTemplateButtonListener());

        first_template_hint = findViewById(R.id.EmptyTemplatesHint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /*---------------------------------- event handlers -----------------------------------------*/
    /* button "add template" click */
    public void addTemplate(View view) {

    }

    /* add template button listener */
    private class AddTemplateButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Timber.i("ScreenReview.panel_add_template_button.click");
            ScreenTemplateEditor.createTemplate();
        }
    }

    /* edit template button listener */
    private class EditTemplateButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Timber.i("ScreenReview.panel_edit_template_button.click ");
            // Opens the editor for the template at current_item_id.
            ScreenTemplateEditor.editTemplate(MainActivity.settings.getTemplate(current_item_id));
        }
    }

    /***
     * Notify main screen about things which happen in sidebar panel
     */
    public void onClick(View view) {
        Timber.i("TemplateItemsPanel.click");
        // The clicked view's id is used as the template id.
        setCurrentItem(view.getId());
        listener.onTemplateEditing(view.getId());
    }

    protected void onItemSelected(int id) {
        Timber.i("TemplateItemsPanel.selected");
        setCurrentItem(id);
        listener.onTemplateSelected(MainActivity.settings.getTemplate(id));
    }

    protected void onItemRemoved(int id) {
        Timber.i("TemplateItemsPanel.removed");
        listener.onTemplateRemoved(id);
    }

    protected void onItemMenu(int position, int id) {
        Timber.i("TemplateItemsPanel.menu");
        // 0 selects, 1 edits and 2 removes, each passing position on as the template id; any other
        // value puts back the previous selection.
        switch (id) {
            case 0:  // Select
                onItemSelected(position);
                break;
            case 1:  //  edit template
                listener.onTemplateEditing(position);
                break;
            case 2:   //  template remove
                onItemRemoved(position);
                break;
            default:
                setCurrentItem(previous_item_id);
                break;
        }
    }

    public void refreshTemplateItems() {
        itemsAdapter.refresh();
        // Uses the adapter's count after the reload, so the button and hint match the new list.
        boolean hasTemplates = templates.getAdapter().getCount() > 0;
        // Edit shows only with a non-empty list and a selected id above 0; the hint uses
        // INVISIBLE, so it keeps its layout space when hidden.
        edit_template_button.setVisibility(hasTemplates && (current_item_id > 0) ? View.VISIBLE : View.GONE);
        first_template_hint.setVisibility(hasTemplates ? View.INVISIBLE : View.VISIBLE);
    }
}

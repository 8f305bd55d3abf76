/*
 * Shows a grid of string keys, each drawn as an app icon with a label, and reports taps to a
 * SelectionListener. A caller first calls setMultiSelectMode or setSingleSelectMode, which create
 * the adapter and the click handler, and then calls populate, which fills the adapter and queues
 * uncached keys on a per-view local AppInfoLoader. The view registers as that loader's listener,
 * re-sorts and redraws on each onCacheUpdated, and unregisters when it is detached. Keys starting
 * with '#' are special entries drawn from resources; other keys get their icon and label from the
 * shared loader, with the local loader passed in.
 */
package com.welralio.simplepad;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.icu.text.Collator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Grid of apps with icon and label, which allows for multiple or single selection.
 */
public class StrAppSelectorView extends LinearLayout implements AppInfoLoader.CacheListener {
    /**
     * Stays null until one of the two mode setters runs, so populate, which uses adapter.items
     * directly, must be called after them.
     */
    public BaseSelectorAdapter adapter = null;
    /**
     * Set by applySelection; when false, multi-select taps no longer toggle, check marks are drawn
     * cleared, and getSelectedCount and getSelectedKeys return 0 and null.
     */
    public boolean selectionEnabled = true;
    public SelectionListener selectionListener = null;
    /**
     * Assigned in populate; labelFor and both adapters' getView dereference it, so they rely on
     * populate having run.
     */
    public AppInfoLoader sharedCache = null;
    /**
     * Created on the first populate and kept for later calls; it loads icons and labels only for
     * keys the shared loader has no label for.
     */
    public AppInfoLoader localCache = null;
    public boolean sorted = false;     // use additional sorting
    /**
     * Read only by the single-select click handler.
     */
    public boolean promoteOnSelect = false;

    public StrAppSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onDetachedFromWindow() {
        // Removing this view from the loader's listeners stops onCacheUpdated calls once the view
        // has left the window; the local loader itself is kept.
        if (localCache != null) {
            localCache.listeners.remove(this);
        }
        super.onDetachedFromWindow();
    }

    // -------------------------------------------------------------------------------------------
    // public methods
    public void setMultiSelectMode(SelectionListener listener) {
        selectionListener = listener;

        // Replaces any earlier adapter with an empty one, so items from an earlier populate are
        // dropped and populate has to run again.
        adapter = new MultiSelectAdapter(getContext(), null);

        GridView grid = findViewById(R.id.gv_apps);
        // While the adapter has no items, the grid shows the retrieve layout, whose progress bar
        // and text populate sets up.
        grid.setEmptyView(findViewById(R.id.ll_retrieve));
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof String) {
                    String tag = (String)item;
                    // A listener may veto a key; with no listener every key is accepted.
                    if (selectionListener == null || selectionListener.isItemSelectable(tag)) {
                        if (selectionEnabled) {
                            if (adapter instanceof MultiSelectAdapter) {
                                MultiSelectAdapter ma = (MultiSelectAdapter)adapter;
                                // Toggles the key: tapping the same app twice leaves it
                                // unselected, and the listener is told about both taps.
                                if (ma.selectedKeys.contains(tag)) {
                                    ma.selectedKeys.remove(tag);
                                }
                                else {
                                    ma.selectedKeys.add(tag);
                                }
                                // Redraws so the changed check mark appears.
                                adapter.notifyDataSetChanged();
                            }
                        }
                        // The listener is notified even when selection is disabled and nothing was
                        // toggled.
                        if (selectionListener != null) {
                            selectionListener.onItemSelected(tag, labelFor(StrAppSelectorView.this, tag));
                        }
                    }
                }
            }
        });
    }

    public void setSingleSelectMode(SelectionListener listener) {
        selectionListener = listener;

        adapter = new SingleSelectAdapter(getContext(), null);

        GridView grid = findViewById(R.id.gv_apps);
        grid.setEmptyView(findViewById(R.id.ll_retrieve));
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof String) {
                    String tag = (String)item;
                    if (selectionListener == null || selectionListener.isItemSelectable(tag)) {
                        // Keys starting with '#' are special entries with no loaded data, so only
                        // app keys are promoted.
                        if (promoteOnSelect && tag != null && !tag.startsWith("#")) {
                            // label and icon are already loaded so they can be moved to the shared cache
                            if (localCache != null) {
                                CharSequence label = localCache.labelCache.get(tag);
                                // Promotion happens only when the local loader already has a
                                // label; the icon is copied as found.
                                if (label != null) {
                                    Drawable icon = localCache.iconCache.get(tag);
                                    // Locking the shared loader's pendingPackages keeps the queue
                                    // removal and both puts together for other code that
                                    // synchronizes on the same object.
                                    synchronized (sharedCache.pendingPackages) {
                                        sharedCache.pendingPackages.remove(tag);
                                        sharedCache.iconCache.put(tag, icon);
                                        sharedCache.labelCache.put(tag, label);
                                    }
                                    // Once the entries are dropped here, later lookups find this
                                    // key only in the shared loader.
                                    localCache.labelCache.remove(tag);
                                    localCache.iconCache.remove(tag);
                                }
                            }
                        }
                        if (selectionListener != null) {
                            selectionListener.onItemSelected(tag, labelFor(StrAppSelectorView.this, tag));
                        }
                    }
                }
            }
        });
    }

    /**
     * Populates the grid.
     * @param selKeys keys shown in the grid
     * @param sortKeys keys whose icons and labels are loaded in advance
     * @param sharedCache shared icon/label cache
     * @param sort true: sort keys by label, false: keep manual sorting
     * @param promoteOnSelect true: promote selected app to shared cache, false: do not promote
     * @param labelResid text to display when the grid is empty (if 0, a default is shown)
     */
    public void populate(List<String> selKeys, List<String> sortKeys, AppInfoLoader sharedCache, boolean sort, boolean promoteOnSelect, int labelResid) {
        this.sharedCache = sharedCache;
        if (this.localCache == null) { this.localCache = new AppInfoLoader(getContext()); }
        sorted = sort;
        this.promoteOnSelect = promoteOnSelect;
        // Clears only the item list; in multi mode the selectedKeys set is kept, and
        // applySelection is what resets it.
        adapter.items.clear();
        for (String s : sortKeys) {
            // Nulls and special '#' keys are never queued for loading.
            if (s == null || s.startsWith("#")) {
                continue;
            }
            if (localCache == null) {
                sharedCache.enqueue(s);
            }
            else {
                // A key is queued only when the shared loader has no label for it; with sortKeys a
                // and b and only a labelled there, only b is enqueued.
                if (!sharedCache.labelCache.containsKey(s)) {
                    localCache.enqueue(s);
                }
            }
        }
        // Only selKeys are shown, in the given order; sortKeys decide what is loaded in advance,
        // so a key that appears only in sortKeys is loaded but not shown.
        for (String s : selKeys) {
            if (s != null) {
                adapter.items.add(s);
            }
        }
        localCache.listeners.add(this);     // receive onCacheUpdated() while the local cache is retrieving
        // A false result is taken to mean that retrieval is finished, so a sorted grid is sorted
        // and drawn at once. Otherwise an unsorted grid is drawn now, while a sorted one waits for
        // onCacheUpdated so it is not first shown in the wrong order.
        if (!localCache.startLoading()) {
            // retrieval has already been completed
            if (sorted) {
                this.sharedCache.sortByLabel(adapter.items, this.localCache, Collator.getInstance());
            }
            adapter.notifyDataSetChanged();
        } else {
            if (!sorted) {
                adapter.notifyDataSetChanged();
            }
        }

        // set progress and status indicators
        boolean complete = (adapter.getCount() > 0);    // an empty grid hides the progress bar and shows the given text
        ProgressBar pb = findViewById(R.id.pb_retrieve);
        TextView tv = findViewById(R.id.tv_retrieve);
        if (pb != null) {
            // With items present the progress bar stays visible; an empty grid hides it.
            pb.setVisibility(complete ? View.VISIBLE : View.GONE);
        }
        if (tv != null) {
            // The retrieving text is used whenever items exist or labelResid is 0; only an empty
            // grid with a nonzero labelResid shows the caller's text.
            tv.setText(complete || labelResid == 0 ? R.string.s_appselector_retrieving : labelResid);
        }
    }

    // -------------------------------------------------------------------------------------------
    // settings
    public void applySelection(boolean allowCheck, ArrayList<String> selKeys, int checkColor) {
        // Only keys already among the adapter's items are restored, so populate must come first;
        // with selKeys a and z against items a and b, only a ends up selected.
        selectionEnabled = allowCheck;
        if (adapter != null) {
            if (adapter instanceof MultiSelectAdapter) {
                MultiSelectAdapter ma = (MultiSelectAdapter)adapter;
                ma.selectedKeys.clear();
                if (selKeys != null) {
                    for (String s : selKeys) {
                        if (ma.items.contains(s)) {
                            ma.selectedKeys.add(s);
                        }
                    }
                }
                ((MultiSelectAdapter)adapter).checkColor = checkColor;
            }
            // For a single-select adapter this redraw is the only effect; selKeys and checkColor
            // are not used.
            adapter.notifyDataSetChanged();
        }
    }

    public int getSelectedCount() {
        if (!selectionEnabled) {
            return 0;
        }
        // Only multi-select adapters keep a selection, so single-select mode always counts 0.
        if (adapter == null || !(adapter instanceof MultiSelectAdapter)) {
            return 0;
        }
        return ((MultiSelectAdapter)adapter).selectedKeys.size();
    }

    /**
     * Returns null when selection is disabled or the adapter is missing or single-select, and
     * otherwise a new list.
     */
    public ArrayList<String> getSelectedKeys() {
        if (!selectionEnabled) {
            return null;
        }
        if (adapter == null || !(adapter instanceof MultiSelectAdapter)) {
            return null;
        }
        MultiSelectAdapter ma = (MultiSelectAdapter)adapter;
        ArrayList<String> result = new ArrayList();
        if (ma.items != null && ma.selectedKeys != null) {
            // keep the order of the items
            for (String s : ma.items) {
                if (ma.selectedKeys.contains(s)) {
                    if (s != null) {
                        result.add(s);
                    }
                }
            }
        }
        return result;
    }

    // -------------------------------------------------------------------------------------------
    // icon/label cache
    @Override
    public void onCacheUpdated() {
        // The local loader calls this as it retrieves, so a sorted grid is re-sorted each time and
        // newly loaded labels move into place.
        if (sorted) {
            // sort again
            sharedCache.sortByLabel(adapter.items, localCache, Collator.getInstance());
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // -------------------------------------------------------------------------------------------
    // label retrieval
    static public CharSequence labelFor(StrAppSelectorView view, String key) {
        // Maps the five known '#' keys to fixed strings; any other key, including other '#' keys,
        // is looked up through the shared loader with the local loader passed in.
        Resources res = view.getResources();
        int res_id;
        if ("#shortcut".equals(key)) {
            res_id = R.string.s_item_showshortcut;
        }
        else if ("#callscreen".equals(key)) {
            res_id = R.string.s_item_callscreen;
        }
        else if ("#nofilter".equals(key)) {
            res_id = R.string.s_item_nofilter;
        }
        else if ("#hidden".equals(key)) {
            res_id = R.string.s_item_hidden;
        }
        else if ("#anyapp".equals(key)) {
            res_id = R.string.s_item_anyapp;
        }
        else {
            return view.sharedCache.getLabelFrom(view.localCache, key);
        }
        return res.getText(res_id);
    }

    // -------------------------------------------------------------------------------------------
    public interface SelectionListener {
        public boolean isItemSelectable(String key);                                // false: deny selection
        /**
         * Called after a tap passes isItemSelectable, with the key and the label from labelFor.
         */
        public void onItemSelected(String key, CharSequence label);
    }

    // -------------------------------------------------------------------------------------------
    // internal classes
    public abstract class BaseSelectorAdapter extends BaseAdapter {
        public LayoutInflater inflater = null;
        /**
         * Position-indexed keys shown in the grid; never null after construction, and populate and
         * sortByLabel change this list in place.
         */
        public ArrayList<String> items = null;

        public BaseSelectorAdapter(Context context, ArrayList<String> keys) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = keys;
            // A null key list gives an empty list, so getCount works before populate.
            if (keys == null) {
                items = new ArrayList<>();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return items.get(position); }

        @Override
        public long getItemId(int position) { return position; }
    }

    public class MultiSelectAdapter extends BaseSelectorAdapter {
        /**
         * Selection is kept by key rather than position, so it survives re-sorting.
         */
        public HashSet<String> selectedKeys = null;
        /**
         * A drawable resource id for the check background; 0 selects the default check drawable.
         */
        public int checkColor = 0;

        public MultiSelectAdapter(Context context, ArrayList<String> keys) {
            // The keys argument is not passed on; the adapter starts with an empty list.
            super(context, null);
            selectedKeys = new HashSet<>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String key = items.get(position);
            // A convertView is reused only when it is an ItemIconView; otherwise a new item is
            // inflated.
            ItemIconView iv = (ItemIconView)((convertView == null || !(convertView instanceof ItemIconView)) ? inflater.inflate(R.layout.item_icontitle_multicol, parent, false) : convertView);
            if (iv == null) { return null; }

            if (key == null) {
                return null;
            }

            // set checkbox
            if (selectionEnabled) {
                // checkColor is used directly as a drawable resource id, or the default one when
                // it is 0.
                int colorResId = (checkColor == 0 ? R.drawable.btn_check_topright34 : checkColor);
                Boolean checked = Boolean.valueOf(selectedKeys.contains(key));
                iv.checked = checked;
                iv.checkBackgroundRes = colorResId;
            }
            else {
                iv.checked = Boolean.valueOf(false);
                iv.checkBackgroundRes = 0;
            }

            // set background
            iv.unselectedBackgroundRes = R.drawable.item_app;
            iv.selectedBackgroundRes = R.drawable.item_app_selected;

            // retrieve or fetch the icon and label
            int icon_res, text_res;
            // Only two special keys have fixed resources here; other '#' keys take the loader path
            // like app keys.
            if ("#shortcut".equals(key)) {
                icon_res = R.drawable.ic_edit_shortcut32;
                text_res = R.string.s_item_showshortcut;
                iv.bindResources(icon_res, text_res, "#shortcut");
            }
            else if (key.equals("#callscreen")) {
                icon_res = R.drawable.ic_edit_callscreen;
                text_res = R.string.s_item_callscreen;
                iv.bindResources(icon_res, text_res, "#callscreen");
            }
            else {
                // Comparing the key with the view's tag skips rebinding a recycled view that
                // already shows this key; such a view only has updateViews called.
                if (!key.equals(iv.getTagString())) {
                    // the view does not show this key yet
                    Drawable drw = sharedCache.getIconFrom(localCache, key);
                    if (drw == null) {
                        // A system default icon stands in until the loader has an icon.
                        drw = getResources().getDrawable(android.R.drawable.sym_def_app_icon);        // temporary icon
                    }
                    CharSequence label = sharedCache.getLabelFrom(localCache, key);
                    // if the label cannot be found, make a default up
                    if (label == null) {
                        // Falls back to getShortName of the key's package part, and to the package
                        // part itself when that is null or empty.
                        label = AppInfoLoader.getShortName(AppInfoLoader.getPackagePart(key));
                        if (label == null || label.length() <= 0) {
                            label = AppInfoLoader.getPackagePart(key);
                        }
                    }
                    iv.bindDrawables(drw, label.toString(), key);
                }
                else {
                    iv.updateViews();
                }
            }

            // A non-clickable item lets taps reach the grid's OnItemClickListener.
            iv.setClickable(false);
            return iv;
        }

    }

    public class SingleSelectAdapter extends BaseSelectorAdapter {

        public SingleSelectAdapter(Context context, ArrayList<String> keys) {
            super(context, null);
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            String key = items.get(position);
            ItemIconView iv = (ItemIconView)((convertView == null || !(convertView instanceof ItemIconView)) ? inflater.inflate(R.layout.item_icontitle_multicol, parent, false) : convertView);
            if (iv == null) { return null; }

            if (key == null) {
                return null;
            }

            // Unlike the multi-select adapter, this one draws all five special keys from fixed
            // resources.
            if ("#shortcut".equals(key)) {
                iv.bindResources(R.drawable.ic_edit_shortcut32, R.string.s_item_showshortcut, "#shortcut");
            }
            else if ("#callscreen".equals(key)) {
                iv.bindResources(R.drawable.ic_edit_callscreen, R.string.s_item_callscreen, "#callscreen");
            }
            else if ("#nofilter".equals(key)) {
                iv.bindResources(R.drawable.ic_edit_apptile, R.string.s_item_nofilter, "#nofilter");
            }
            else if ("#hidden".equals(key)) {
                iv.bindResources(R.drawable.ic_edit_stockhide, R.string.s_item_hidden, "#hidden");
            }
            else if ("#anyapp".equals(key)) {
                iv.bindResources(android.R.drawable.sym_def_app_icon, R.string.s_item_anyapp, "#anyapp");
            }
            else {
                // The same tag check as in the multi-select adapter avoids rebinding a view that
                // already shows this key.
                if (!key.equals(iv.getTagString())) {
                    // the view does not show this key yet
                    Drawable drw = sharedCache.getIconFrom(localCache, key);
                    if (drw == null) {
                        drw = getResources().getDrawable(android.R.drawable.sym_def_app_icon);        // temporary icon
                    }
                    CharSequence label = sharedCache.getLabelFrom(localCache, key);
                    // if the label cannot be found, make a default up
                    if (label == null) {
                        // The same fallback as in the multi-select adapter: short name first, then
                        // the raw package part.
                        label = AppInfoLoader.getShortName(AppInfoLoader.getPackagePart(key));
                        if (label == null || label.length() <= 0) {
                            label = AppInfoLoader.getPackagePart(key);
                        }
                    }
                    iv.bindDrawables(drw, label.toString(), key);
                }
                else {
                    iv.updateViews();
                }
            }

            iv.setClickable(false);
            return iv;
        }
    }
}

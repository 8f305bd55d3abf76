/*
 * Edits an ordered list of commands inside a layout that also has apply and cancel buttons.
 * onFinishInflate builds a RecyclerView whose adapter wraps each StoredItem in an Item and adds a
 * trailing add button, then attaches a drag helper so rows can be reordered. Data enters through
 * setCommands, resolveCommandIcons fills in missing icons and titles, and getCommands reads the
 * entries back in their current order. Clicking the add button records a target in the adapter's
 * selectedPosition and opens popup menus; onItemClick then either opens a submenu, edits bit
 * fields in a row's command code, or inserts or replaces a command. Apply, cancel and app or
 * shortcut picks are passed to a weakly held ShortcutListener.
 */
package com.welralio.simplepad;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.welralio.simplepad.MenuPopups.MenuCallback;
import com.welralio.simplepad.MenuPopups.MenuEntry;
import com.welralio.simplepad.StrListItemView.Item;
import com.welralio.simplepad.StrListItemView.OnItemActionListener;

import actions.ActionHelper;
import app.ui.StoredItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Must be inflated from a layout that contains views with the ids apply, cancel and list; the
 * public setters and getters do nothing useful until onFinishInflate has created the adapter.
 */
public class DVCustomList extends LinearLayout implements View.OnClickListener {

    // Values

    public static final int defaultValue = 0;

    /**
     * View types for the first row and the add button; ordinary rows use type 0, so these values
     * only need to differ from 0 and from each other.
     */
    private static final int STR_LIST_VIEW_TYPE_FIRST = 0x0010, STR_LIST_VIEW_TYPE_ADD = 0x0011;

    // Variables

    public RecyclerView list;
    /**
     * Null until onFinishInflate runs, which is why every public method checks it first.
     */
    public CommandAdapter adapter;

    /**
     * Held weakly, so the listener must be kept alive elsewhere; once it is collected, clicks and
     * menu picks meant for it are silently dropped.
     */
    public WeakReference<ShortcutListener> listener;

    // Public Methods

    public interface ShortcutListener {
        void onActionClicked(int id);
        void onAppSelected();
        void onShortcutSelected();
    }

    public void setOnAppShortcutListener(@Nullable ShortcutListener listener) {
        // A null argument still produces a wrapper, whose get() then returns null, so callers can
        // clear the listener this way.
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Does nothing before onFinishInflate creates the adapter. A null value keeps the current
     * items, null entries are skipped, and the adapter's list object is reused rather than
     * replaced; a new list is shown again row by row.
     */
    public void setCommands(@Nullable ArrayList<StoredItem> value) {
        CommandAdapter adapter = this.adapter;
        if(adapter == null) {
            return;
        }
        if(value != null) {
            if(adapter.items == null) {
                adapter.items = new ArrayList<>();
            } else {
                adapter.items.clear();
            }
            for(StoredItem command : value) {
                if(command != null) {
                    adapter.items.add(new Item(command));
                }
            }
            // Tells every observer that the whole data set changed, so all rows and the add button
            // are rebound after the list contents are swapped in place.
            adapter.mObservable.notifyChanged();
        }
    }

    /**
     * Only configurable commands that lack an icon or a title are looked up; items whose key
     * cannot be built are skipped, and a null loader or missing adapter makes the call a no-op.
     */
    public void resolveCommandIcons(@Nullable AppInfoLoader infoLoader) {
        CommandAdapter adapter = this.adapter;
        if(adapter == null || adapter.items == null || infoLoader == null) {
            return;
        }

        for(int i = 0; i < adapter.items.size(); i++) {
            StoredItem command = null;
            Item item = adapter.items.get(i);
            if(item != null) command = item.entry;
            if(command == null || !ActionHelper.isConfigurable(command)) {
                continue;
            }
            // Both fields are assigned together, so a command that already has an icon but no
            // title also gets its icon replaced by the loader's result.
            if(command.icon == null || command.title == null) {
                String flatComponentName = PadConfig.getItemKey(command);
                if(flatComponentName == null) continue;

                // Drawable
                Drawable app = infoLoader.getIcon(flatComponentName);
                // Text
                CharSequence name = command.label != null ?
                        command.label : infoLoader.getLabel(flatComponentName);

                // Set
                {
                    command.icon = app;
                    command.title = name;
                    // The index in items is also the adapter position, because rows map one to one
                    // onto positions starting at 0 and the add button comes after them.
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Returns null rather than an empty list when there is no adapter, no items, or only null
     * items; otherwise the returned list holds the adapter's own StoredItem objects, so changing
     * them changes what the rows show.
     */
    @Nullable
    public ArrayList<StoredItem> getCommands() {
        CommandAdapter adapter = this.adapter;
        if(adapter == null) {
            return null;
        }

        ArrayList<StoredItem> list;
        // Get Items
        if(adapter.items == null || adapter.items.size() <= 0) {
            list = null;
        } else {
            list = new ArrayList<>();

            // Obtain
            for(Item item : adapter.items) {
                if(item == null) continue;
                // A non-null Item whose entry is null still adds a null element here.
                list.add(item.entry);
            }
            // Empty
            if(list.size() <= 0) list = null;
        }

        return list;
    }

    /**
     * Finds the lowest low byte not used by any configurable command and tags it with 0x1000. For
     * example, configurable ids 0x1000, 0x1001 and 0x1003 set bits 0, 1 and 3, so nextClearBit
     * gives 2 and the result is 0x1002. Without an adapter it returns 0; an empty list, or a list
     * with no configurable commands, gives 0x1000.
     */
    public int getVacantLaunchCommandId() {
        CommandAdapter adapter = this.adapter;
        if(adapter == null) {
            return 0;
        }

        int vacant;
        // Get Items
        if(adapter.items == null || adapter.items.size() <= 0) {
            vacant = 0x1000;

        } else {
            // The constructor argument is only an initial size; the bit indices set below are
            // always between 0 and 255.
            BitSet use = new BitSet(255);

            // Obtain
            for(Item item : adapter.items) {
                StoredItem command = null;
                if(item != null) command = item.entry;
                if(command == null || !ActionHelper.isConfigurable(command)) {
                    continue;
                }
                // Only the low byte counts, so ids 0x1005 and 0x0005 claim the same slot.
                use.set(0x00FF & command.id);
            }

            int vacantByte = use.nextClearBit(0);
            // nextClearBit returns 256 when all 256 slots are taken, which leads to the -1 result.
            if(vacantByte >= 0 && vacantByte <= 255) {
                vacantByte &= 0x00FF;
                // Launch command ids carry the 0x1000 flag
                vacant = vacantByte | 0x1000;
            } else {
                vacant = -1;
            }
        }

        return vacant;
    }

    // Override Methods

    @Override public void onFinishInflate() {
        // Children exist only from this point on, so every lookup and the adapter creation must
        // happen here and not in the constructor.
        super.onFinishInflate();
        // Components

        findViewById(R.id.apply).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        list = findViewById(R.id.list);
        // The layout manager reports that it cannot scroll vertically, so the list is not scrolled
        // by the user.
        list.setLayoutManager(new NoScrollLayoutManager(this,
                this.getContext(), RecyclerView.VERTICAL, false));
        list.setHasFixedSize(true);

        // Starts with an empty list so that items is never null and getItemCount can add one for
        // the add button without checking.
        adapter = new CommandAdapter(new ArrayList<>());
        list.setAdapter(adapter);

        // Rows can only be dragged up or down; the swipe direction mask is 0, so rows cannot be
        // swiped away.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP |
                        ItemTouchHelper.DOWN, 0) {

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // The first row and the add button get no movement flags, so they can never be
                // dragged.
                if(viewHolder instanceof FirstViewHolder ||
                        viewHolder instanceof AddButtonViewHolder ) {
                    return 0;
                } else {
                    // Drag directions in the third byte, swipe directions in the second, both for idle
                    int dragDirs = mDefaultDragDirs;
                    int swipeDirs = mDefaultSwipeDirs;
                    // With UP = 1 and DOWN = 2 the drag mask is 3 and the swipe mask 0, so this
                    // returns 0x30003.
                    return dragDirs << 16 | (swipeDirs << 8 | (swipeDirs | dragDirs));
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // A row may not be dropped on the first row or the add button.
                int from = viewHolder.getAdapterPosition(), to = target.getAdapterPosition();
                if(to <= 0 || to >= adapter.items.size()) return false;
                // Moving from 3 to 1 removes the Item at index 3 and inserts it at index 1,
                // shifting the old rows 1 and 2 down by one before the move is animated.
                adapter.items.add(to, adapter.items.remove(from));
                adapter.notifyItemMoved(from, to);
                return true;
            }
        });

        // Attach the touch helper to the list
        RecyclerView recyclerView = list;
        // Does the same work as attaching the helper through its public method, but writes its
        // fields directly. A newly built helper has no list yet, so only the attach half below
        // runs here.
        RecyclerView attached = itemTouchHelper.mRecyclerView;
        if(attached != recyclerView) {
            // Detach from a previous list: remove the decoration, the item touch listener and the
            // child attach listener, then drop animation state, the velocity tracker and the
            // gesture detector.
            if(attached != null) {
                attached.removeItemDecoration(itemTouchHelper);
                RecyclerView previous = itemTouchHelper.mRecyclerView;
                RecyclerView.OnItemTouchListener touchListener = itemTouchHelper.mOnItemTouchListener;
                previous.mOnItemTouchListeners.remove(touchListener);
                if(previous.mInterceptingOnItemTouchListener == touchListener) {
                    previous.mInterceptingOnItemTouchListener = null;
                }
                List<RecyclerView.OnChildAttachStateChangeListener> attachListeners = itemTouchHelper.mRecyclerView.mOnChildAttachStateListeners;
                if(attachListeners != null) {
                    attachListeners.remove(itemTouchHelper);
                }
                int size = itemTouchHelper.mRecoverAnimations.size();
                while(--size >= 0) {
                    ItemTouchHelper.RecoverAnimation recoverAnimation = itemTouchHelper.mRecoverAnimations.get(0);
                    itemTouchHelper.mCallback.clearView(recoverAnimation.mViewHolder);
                }
                itemTouchHelper.mRecoverAnimations.clear();
                itemTouchHelper.mOverdrawChild = null;
                VelocityTracker velocityTracker = itemTouchHelper.mVelocityTracker;
                if(velocityTracker != null) {
                    velocityTracker.recycle();
                    itemTouchHelper.mVelocityTracker = null;
                }
                ItemTouchHelper.ItemTouchHelperGestureListener gestureListener = itemTouchHelper.mItemTouchHelperGestureListener;
                if(gestureListener != null) {
                    gestureListener.mShouldReactToLongPress = false;
                    itemTouchHelper.mItemTouchHelperGestureListener = null;
                }
                if(itemTouchHelper.mGestureDetector != null) {
                    itemTouchHelper.mGestureDetector = null;
                }
            }
            // Attach: read the swipe velocity limits and the touch slop, then register the helper
            // as decoration, touch listener and child attach listener before building its gesture
            // detector.
            itemTouchHelper.mRecyclerView = recyclerView;
            if(recyclerView != null) {
                Resources resources = recyclerView.getResources();
                itemTouchHelper.mSwipeEscapeVelocity = resources.getDimension(R.dimen.item_touch_helper_swipe_escape_velocity);
                itemTouchHelper.mMaxSwipeVelocity = resources.getDimension(R.dimen.item_touch_helper_swipe_escape_max_velocity);
                itemTouchHelper.mSlop = ViewConfiguration.get(itemTouchHelper.mRecyclerView.getContext()).getScaledTouchSlop();
                itemTouchHelper.mRecyclerView.addItemDecoration(itemTouchHelper);
                RecyclerView current = itemTouchHelper.mRecyclerView;
                RecyclerView.OnItemTouchListener touchListener = itemTouchHelper.mOnItemTouchListener;
                current.mOnItemTouchListeners.add(touchListener);
                RecyclerView target = itemTouchHelper.mRecyclerView;
                // The child attach listener list on the RecyclerView is created lazily, so it must
                // exist before the helper is added.
                if(target.mOnChildAttachStateListeners == null) {
                    target.mOnChildAttachStateListeners = new ArrayList<>();
                }
                target.mOnChildAttachStateListeners.add(itemTouchHelper);
                itemTouchHelper.mItemTouchHelperGestureListener = itemTouchHelper.new ItemTouchHelperGestureListener();
                itemTouchHelper.mGestureDetector = new GestureDetectorCompat(itemTouchHelper.mRecyclerView.getContext(), itemTouchHelper.mItemTouchHelperGestureListener);
            }
        }
    }

    /**
     * Inflation constructor; child views are not available yet, so setup waits for
     * onFinishInflate.
     */
    public DVCustomList(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    // Listener

    @Override
    public void onClick(@Nullable View v) {
        if(v == null) return;

        int id = v.getId();
        // Only the apply and cancel buttons are forwarded, with the view id as the action id.
        if(id == R.id.apply || id == R.id.cancel) {
            if(listener == null || listener.get() == null) {
                return;
            }
            listener.get().onActionClicked(id);
        }
    }

    /**
     * The three holder classes carry no state; they exist so that the drag callback and binding
     * can tell the first row, ordinary rows and the add button apart with instanceof.
     */
    public static class FirstViewHolder extends RecyclerView.ViewHolder {
        public FirstViewHolder(View itemView) {
            super(itemView);
        }
    }
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class AddButtonViewHolder extends RecyclerView.ViewHolder {
        public AddButtonViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class CommandAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements View.OnClickListener, OnItemActionListener, MenuCallback {

        /**
         * Item wrappers in display order; position i shows items.get(i), and position items.size()
         * is the add button.
         */
        public ArrayList<Item> items;

        public LayoutInflater inflater;

        /**
         * Target of the next menu action. A positive value below items.size() replaces that row, a
         * negative value -n inserts before index n, and items.size() or more appends. A value of 0
         * blocks the flick, command, replay and history menus, and a negative value opens them on
         * the right instead of the left.
         */
        public int selectedPosition = defaultValue;

        public CommandAdapter(@NonNull ArrayList<Item> items) {
            this.items = items;

            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getItemCount() {
            // One extra position for the add button.
            return (1 + this.items.size());
        }

        @Override
        public int getItemViewType(int position) {
            // The size check comes first, so an empty list shows only the add button. With a
            // single item position 0 is still the first row and position 1 is the add button.
            if(position == this.items.size()) {
                return STR_LIST_VIEW_TYPE_ADD;
            } else if(position == 0) {
                return STR_LIST_VIEW_TYPE_FIRST;
            } else {
                return 0;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The add button gets the adapter as click listener, and ordinary rows get it as item
            // action listener; the first row is given neither.
            if(viewType == STR_LIST_VIEW_TYPE_FIRST) {
                StrListItemView first = (StrListItemView)inflater.inflate(
                        R.layout.item_first, parent, false);
                return new FirstViewHolder(first);

            } else if(viewType == STR_LIST_VIEW_TYPE_ADD) {
                ImageButton button = (ImageButton)inflater.inflate(
                        R.layout.item_addtail48, parent, false);

                AddButtonViewHolder tail = new AddButtonViewHolder(button);
                button.setOnClickListener(this);
                return tail;

            } else {
                StrListItemView view = (StrListItemView)inflater.inflate(
                        R.layout.item_list, parent, false);
                view.setListener(this);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
            StrListItemView view = null;
            if(h instanceof ItemViewHolder) {
                View v = ((ItemViewHolder)h).itemView;
                if(v != null && v instanceof StrListItemView) {
                    view = (StrListItemView)v;
                }
            } else if(h instanceof FirstViewHolder) {
                View v = ((FirstViewHolder)h).itemView;
                if(v != null && v instanceof StrListItemView) {
                    view = (StrListItemView)v;
                }
            } else {
                // The add button has no data to bind.
                return;
            }

            // Set Data
            view.setItem(this.items.get(position));
        }

        public void onItemAction() {
        }

        /**
         * Closing a popup keeps selectedPosition as it is, so a choice in a submenu opened later
         * still targets the same position.
         */
        @Override
        public void onDismissed() {
        }

        /**
         * Reached from the add button; setting selectedPosition to the item count makes any new
         * command append. With an empty list the count is 0, so showFlickMenu returns without
         * opening a menu.
         */
        @Override
        public void onClick(View v) {
            // Selected
            selectedPosition = (this.items.size());

            showFlickMenu(v);
        }

        @Override
        public boolean onItemClick(View anchor, int itemId, CharSequence title, boolean longClick) {
            if(itemId == R.id.menu_setflick) {
                if(anchor instanceof StrListItemView) {
                    // Add Menu
                    MenuPopups.showPopupMenu(getContext(), anchor, getRootView(), R.menu.command_flick, null,
                            false, null, this, Gravity.LEFT, R.drawable.floating_list_background);
                } else {
                    return false;
                }
            } else if(itemId == R.id.menu_launchoptions) {
                if (anchor instanceof StrListItemView) {
                    // Add Menu

                    ArrayList<MenuEntry> menuEntries = null;
                    if (selectedPosition > 0
                            && selectedPosition < items.size()) {
                        Item item = getItemAt(selectedPosition);
                        StoredItem command = null;
                        if (item != null) command = item.entry;
                        if (command != null) {
                            if(command.getValue() == 1
                                    || command.getValue() == 2) {
                                menuEntries = new ArrayList<>();

                                if(command.getValue() == 1) {
                                    boolean control = ActionHelper.isAlwaysNewLaunch(command);
                                    menuEntries.add(new MenuEntry(
                                            getContext().getText(control ?
                                                    R.string.menu_unsetalwaysnewlaunch :
                                                    R.string.menu_setalwaysnewlaunch),
                                            control ?
                                                    R.id.menu_unsetnewlaunch :
                                                    R.id.menu_setnewlaunch));

                                }
                                boolean control = ActionHelper.isHidePanelOnLaunch(command);
                                menuEntries.add(new MenuEntry(
                                        getContext().getText(control ?
                                                R.string.menu_unsethidepanelonlaunch :
                                                R.string.menu_sethidepadonlaunch),
                                        control ?
                                                R.id.menu_unsethidepanel :
                                                R.id.menu_sethidepanel));
                            }
                        }
                    }

                    // When no entries were built, the popup is opened with a null entry list and
                    // menu resource 0.
                    MenuPopups.showPopupMenu(getContext(), anchor, getRootView(), 0, menuEntries,
                            false, null, this, Gravity.LEFT, R.drawable.floating_list_background);

                } else {
                    return false;
                }
            } else if(itemId == R.id.menu_setnewlaunch ||
                    itemId == R.id.menu_unsetnewlaunch) {
                if (anchor instanceof StrListItemView) {
                    Item item = ((StrListItemView) anchor).getItem();
                    if(item == null) return false;
                    StoredItem command = item.entry;

                    if(ActionHelper.isConfigurable(command)) {
                        boolean changed = false;
                        {
                            boolean control = (itemId == R.id.menu_setnewlaunch);
                            if(ActionHelper.isConfigurable(command)) {
                                // Launch options are kept in bits 20-27 of the flags
                                int options = command.getCategory();
                                int updated = control ? (0x100000 | options) : (~0x100000 & options);
                                command.code &= 0xf00fffff;
                                if((updated & 0xff00000) != 0) {
                                    command.code = (updated & 0xff00000) | command.code;
                                }
                                changed = (options != updated);
                            }
                        }
                        // refreshItem fails only when the Item is no longer in the list; the whole
                        // list is then redrawn instead.
                        if(changed && !refreshItem(item)) {
                            mObservable.notifyChanged();
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            } else if(itemId == R.id.menu_sethidepanel ||
                    itemId == R.id.menu_unsethidepanel) {
                if(anchor instanceof StrListItemView) {
                    Item item = ((StrListItemView)anchor).getItem();
                    if(item == null) return false;
                    StoredItem command = item.entry;

                    if(ActionHelper.isConfigurable(command)) {
                        boolean changed = false;
                        {
                            boolean control = (itemId == R.id.menu_sethidepanel);
                            // Launch options are kept in bits 20-27 of the flags
                            int options = command.getCategory();
                            int updated = control ? (0x200000 | options) : (~0x200000 & options);
                            command.code &= 0xf00fffff;
                            if((updated & 0xff00000) != 0) {
                                command.code = (updated & 0xff00000) | command.code;
                            }
                            changed = (options != updated);
                        }
                        if(changed && !refreshItem(item)) {
                            mObservable.notifyChanged();
                        }
                    }
                    return true;
                } else {
                    return false;
                }

            } else if(itemId == R.id.menu_flicknone || itemId == R.id.menu_flickleft
                    || itemId == R.id.menu_flickright || itemId == R.id.menu_flickup
                    || itemId == R.id.menu_flickdown) {
                if(!(anchor instanceof StrListItemView)) {
                    return false;
                }
                Item item = ((StrListItemView)anchor).getItem();
                if(item == null) return false;
                StoredItem command = item.entry;

                if(command != null) {
                    // Left, up, right and down map to the single bits 1, 2, 4 and 8, and none maps
                    // to 0; only one direction can be stored at a time.
                    int flick;
                    if(itemId == R.id.menu_flickleft) {
                        flick = 1;
                    } else if(itemId == R.id.menu_flickup) {
                        flick = 2;
                    } else if(itemId == R.id.menu_flickright) {
                        flick = 4;
                    } else if(itemId == R.id.menu_flickdown) {
                        flick = 8;
                    } else {
                        flick = 0;
                    }
                    // Picking the direction already stored changes nothing. Otherwise bits 16 to
                    // 19 are cleared and the new value is shifted in, so flick up writes 0x20000.
                    if(flick != command.getSubtype()) {
                        // Flick direction is kept in bits 16-19 of the flags
                        command.code &= ~0xf0000;
                        if((flick & 0xf) != 0) {
                            command.code = (flick & 0xf) << 16 | command.code;
                        }
                        if(!refreshItem(item)) {
                            mObservable.notifyChanged();
                        }
                    }
                }
                return true;
            } else if(itemId == R.id.menu_command) {
                // Add Menu

                if(selectedPosition == 0) {
                    return false;
                }

                // selectedPosition is not 0 at this point, so a positive value places the popup on
                // the left and a negative one on the right.
                int gravity = (selectedPosition > 0 ? Gravity.LEFT : Gravity.RIGHT);
                {
                    Context context = getContext();
                    ArrayList<MenuEntry> menuEntries = new ArrayList<MenuEntry>();

                    // Each call passes one entry, built for the first id, with a second id to
                    // AppHelpers.addCommandPair; the ids used are 1 to 8, 16 and 17.
                    AppHelpers.addCommandPair(menuEntries, createCommandEntry(context, 1), this, context, 2);
                    AppHelpers.addCommandPair(menuEntries, createCommandEntry(context, 3), this, context, 4);
                    AppHelpers.addCommandPair(menuEntries, createCommandEntry(context, 5), this, context, 6);
                    AppHelpers.addCommandPair(menuEntries, createCommandEntry(context, 7), this, context, 8);
                    AppHelpers.addCommandPair(menuEntries, createCommandEntry(context, 16), this, context, 17);

                    MenuPopups.showPopupMenu(getContext(), anchor, getRootView(), 0, menuEntries,
                            false, null, this, gravity, R.drawable.floating_list_background);
                }

            } else if(itemId == R.id.menu_app) {
                // The pick is only forwarded; no command is added here.
                if(listener != null && listener.get() != null) {
                    listener.get().onAppSelected();
                }
            } else if(itemId == R.id.menu_shortcut) {
                if(listener != null && listener.get() != null) {
                    listener.get().onShortcutSelected();
                }
            } else if(itemId == R.id.menu_replay) {
                // Add Menu

                if(selectedPosition == 0) {
                    return false;
                }

                int gravity = (selectedPosition > 0 ? Gravity.LEFT : Gravity.RIGHT);
                {
                    Context context = getContext();
                    ArrayList<MenuEntry> menuEntries = new ArrayList<MenuEntry>();

                    // Same pattern as the command submenu, for ids 10 to 15.
                    AppHelpers.addCommandPair(menuEntries, createCommandEntry(context, 10), this, context, 11);
                    AppHelpers.addCommandPair(menuEntries, createCommandEntry(context, 12), this, context, 13);
                    AppHelpers.addCommandPair(menuEntries, createCommandEntry(context, 14), this, context, 15);

                    MenuPopups.showPopupMenu(getContext(), anchor, getRootView(), 0, menuEntries,
                            false, null, this, gravity, R.drawable.floating_list_background);
                }
            } else if(itemId == R.id.menu_history) {
                // Add Menu

                if(selectedPosition == 0) {
                    return false;
                }

                int gravity = (selectedPosition > 0 ? Gravity.LEFT : Gravity.RIGHT);
                {
                    ArrayList<MenuEntry> menuEntries = new ArrayList<MenuEntry>();

                    // Builds twelve entries numbered 1 to 12 with menu ids 240 to 251; for
                    // example, entry 3 gets id 242.
                    int show = 12;
                    int historyNumber = 0;
                    for(int i = 1; i <= show; i++) {
                        historyNumber = i;

                        int id = 240 + historyNumber - 1;
                        menuEntries.add(new MenuEntry(
                                getContext().getString(R.string.menu_history_num, historyNumber),
                                id));
                    }

                    MenuPopups.showPopupMenu(getContext(), anchor, getRootView(), 0, menuEntries,
                            false, null, this, gravity, R.drawable.floating_list_background);
                }
            } else if((1 <= itemId && itemId <= 17) ||
                (240 <= itemId && itemId <= 251)) {
                // Do Action

                StoredItem item;
                if (1 <= itemId && itemId <= 17) {
                    item = StoredItem.createEmpty(itemId);
                } else {
                    // History entries map to negative codes
                    int code = -(itemId - 240 + 1);
                    item = StoredItem.createEmpty(code);
                }

                addOrReplaceCommand(item, true);
                return false;
            } else {
                return false;
            }

            return false;
        }

        /**
         * Opens the main command menu. When selectedPosition names an existing row, a set-flick
         * entry and, for command values 1 and 2, a launch-options entry are added in front of it.
         * Called from onClick, selectedPosition equals the item count, so only the menu resource
         * entries appear.
         */
        public final void showFlickMenu(View view) {
            // Add Menu

            if(selectedPosition == 0) {
                return;
            }

            // Set Icon

            ArrayList<MenuEntry> menuEntries = null;
            if(selectedPosition > 0 && selectedPosition < items.size()) {
                Item item = getItemAt(selectedPosition);
                StoredItem command = null;
                if(item != null) command = item.entry;
                if(command != null) {
                    menuEntries = new ArrayList<>();

                    MenuEntry setFlick;
                    // A stored direction that is not 1, 2, 4 or 8 falls through the switch with
                    // icon 0 and the plain set-flick title.
                    if(command.getSubtype() != 0) {
                        int icon  = 0;
                        int title = R.string.menu_setflick;
                        switch(command.getSubtype()) {
                            case 1:
                                icon  = R.drawable.icol_flick_l;
                                title = R.string.menu_selectbyflickleft;
                                break;
                            case 2:
                                icon  = R.drawable.icol_flick_u;
                                title = R.string.menu_selectbyflickup;
                                break;
                            case 4:
                                icon  = R.drawable.icol_flick_r;
                                title = R.string.menu_selectbyflickright;
                                break;
                            case 8:
                                icon  = R.drawable.icol_flick_d;
                                title = R.string.menu_selectbyflickdown;
                                break;
                        }
                        setFlick = new MenuEntry(
                                getContext().getText(title),
                                R.id.menu_setflick,
                                icon,
                                0,
                                true, true, false, false, 8);
                    } else {
                        setFlick = new MenuEntry(
                                getContext().getText(R.string.menu_setflick),
                                R.id.menu_setflick,
                                0, 0,
                                true, true,
                                false, false, 8);
                    }
                    menuEntries.add(setFlick);

                    if(command.getValue() == 1
                            || command.getValue() == 2) {
                        menuEntries.add(new MenuEntry(
                                getContext().getText(R.string.menu_launchoption),
                                R.id.menu_launchoptions));
                    }
                }
            }

            int gravity = (selectedPosition > 0 ? Gravity.LEFT : Gravity.RIGHT);
            MenuPopups.showPopupMenu(getContext(), view, getRootView(), R.menu.command, menuEntries,
                    true, null, this, gravity, R.drawable.floating_list_background);
        }

        /**
         * Id 4 takes its title and icon from the current pad's cursor skin instead of the
         * ActionHelper tables that every other id uses.
         */
        public final MenuEntry createCommandEntry(Context context, int id) {
            int title, icon;
            if(id == 4) {
                title = R.string.flick_modeswitch;
                icon  = PadConfig.getKeepPosIcon(
                        PrefsHelper.PadSettings.currentPad.cursorSkin, false);
            } else {
                title = ActionHelper.getLabelRes(id);
                icon  = ActionHelper.getIconRes(id);
            }
            return new MenuEntry(
                    context.getText(title),
                    id,
                    icon);
        }

        /**
         * Resets a row's item to null; the add button, or any row whose view is not a
         * StrListItemView, is left untouched.
         */
        public final void clearItemView(RecyclerView.ViewHolder h) {
            StrListItemView view = null;

            if(h instanceof FirstViewHolder) {
                View v = ((FirstViewHolder)h).itemView;
                if(v != null && v instanceof StrListItemView) {
                    view = (StrListItemView)v;
                }
                if(view == null) return;
            } else if(h instanceof ItemViewHolder) {
                View v = ((ItemViewHolder)h).itemView;
                if(v != null && v instanceof StrListItemView) {
                    view = (StrListItemView)v;
                }
                if(view == null) return;
            } else {
                return;
            }

            // Clear Data
            view.setItem(null);
        }

        // Adapter Methods

        public final boolean refreshItem(Item refresh) {
            int index = indexOfItem(refresh);
            if(index < 0 || index > getItemCount()) return false;

            // Changed
            notifyItemChanged(index);
            return true;
        }

        /**
         * Returns null outside 0 to items.size() - 1, which includes the add button position.
         */
        public final Item getItemAt(int position) {
            if(position >= 0 && position < items.size()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        /**
         * Compares by reference, so two Items with equal content are still told apart.
         */
        public final int indexOfItem(@NonNull Item item) {
            for(int i = 0, l = items.size(); i < l; i++) {
                if(items.get(i) == item) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Chooses among insert, replace and append from selectedPosition. For example, -2 with
         * five items inserts at index 2 and reports one insertion there. A negative value whose
         * magnitude is not below the size, a value of 0, or a row holding null falls into the
         * replace branch and returns without changing anything.
         */
        public void addOrReplaceCommand(@NonNull StoredItem command, boolean rollFlick) {
            int oldRemovePoint, removePoint;
            if(selectedPosition < 0 && (-selectedPosition) < items.size()) {
                removePoint = (-selectedPosition);
                // Add
                {
                    if(items != null) {
                        Item item = new Item(command);
                        items.add(removePoint, item);
                    }
                }
                oldRemovePoint = -selectedPosition;

            } else if(selectedPosition < items.size()) {
                if(selectedPosition > 0 && getItemAt(selectedPosition) != null) {
                    Item selectItem = getItemAt(selectedPosition);

                    StoredItem selectCommand = null;
                    if(selectItem != null) {
                        selectCommand = selectItem.entry;
                    }

                    // The new command takes over the replaced command's flick direction: an old
                    // subtype of 4 makes the new code's bits 16 to 19 equal 0x40000.
                    if(rollFlick && selectCommand != null) {
                        // Take over the flick direction of the replaced command
                        int flick = selectCommand.getSubtype() & 0xf;
                        command.code &= ~0xf0000;
                        if (flick != 0) {
                            command.code = flick << 16 | command.code;
                        }
                    }

                    // The equality check runs after the flick copy, so a replacement that differs
                    // from the current command only in its flick direction counts as equal and is
                    // dropped.
                    if(selectCommand != null && selectCommand.equals(command)) {
                        return;
                    }

                    // Replace
                    removePoint = selectedPosition;
                    {
                        if(items != null) {
                            Item item = new Item(command);

                            // Detach
                            items.remove(removePoint);
                            // Insert
                            items.add(removePoint, item);
                        }
                    }

                    // Changed
                    notifyItemChanged(selectedPosition);
                }
                return;
            } else {
                // Appending: with three items the new Item goes to index 3, the reported insertion
                // is at 3, and the add button moves to position 4.
                if(items != null) {
                    Item item = new Item(command);
                    items.add(item);
                }
                oldRemovePoint = items.size() - 1;
            }

            // Changed
            mObservable.notifyItemRangeInserted(oldRemovePoint, 1);
        }
    }

}

/*
 * Shows one stored entry as a list row and turns taps on its three touch areas into changes to the
 * owning adapter. setItem stores the entry and calls refresh, which sets the summary text, main
 * icon, shoulder and foot badges, direction sub-icon and tag colour from the entry's value, id,
 * title and label. Each click first passes a 300 ms gate. It then looks up the row's position with
 * indexOfItem on the listener, which must be a DVCustomList.CommandAdapter. Edit and content taps
 * set selectedPosition and open the flick menu, while a delete tap removes the row from the
 * adapter's list.
 */
package com.welralio.simplepad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import actions.ActionHelper;
import app.ui.AccessibilityUtils;
import app.ui.StoredItem;

public class StrListItemView extends LinearLayout implements View.OnClickListener {
    /**
     * Wraps one StoredItem; when entry is null, refresh clears the summary and icon, hides the
     * sub-icon and leaves the tag strip transparent.
     */
    public static class Item {
        public StoredItem entry = null;
        public Item(StoredItem item) {
            // 受け取ったStoredItemを直接保持する
            this.entry = item;
        }
        @Override
        public String toString() {
            return super.toString();
        }
    }
    public interface OnItemActionListener {
    }
    public ImageView iconView, addEditButton, deleteButton, shoulderView, footView, subView;
    public TextView summaryText;
    public View tagColorView;
    public LinearLayout contentLayout;
    /**
     * Time of the last accepted click in milliseconds; onClick drops any tap that comes sooner
     * than 300 ms after it.
     */
    public long lastClickTime = 0;
    public Item item = null;
    public OnItemActionListener listener = null;
    public Item getItem() {
        return item;
    }
    @Override
    public void onFinishInflate() {
        // Views are looked up once here; refresh returns early until summaryText is set, so calls
        // made before inflation finishes do nothing.
        contentLayout = (LinearLayout) this.findViewById(R.id.ll_content);
        addEditButton = (ImageView) this.findViewById(R.id.iv_addedit);
        deleteButton = (ImageView) this.findViewById(R.id.iv_delete);
        summaryText = (TextView) this.findViewById(R.id.text_summary);
        iconView = (ImageView) this.findViewById(R.id.iv_icon);
        shoulderView = (ImageView) this.findViewById(R.id.iv_shoulder);
        footView = (ImageView) this.findViewById(R.id.iv_foot);
        subView = (ImageView) this.findViewById(R.id.iv_sub);
        tagColorView = this.findViewById(R.id.v_tagcolor);
        addEditButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        contentLayout.setOnClickListener(this);
        // With no item set yet, this refresh leaves the views as the layout made them.
        refresh();
        super.onFinishInflate();
    }
    @Override
    public void onClick(View view) {
        // 300ms以内は反応しない
        long now = System.currentTimeMillis();
        // Example: an accepted tap at 1000 and another at 1250 drops the second; lastClickTime
        // moves only on accepted taps, so a tap at 1310 is handled.
        if ((now - lastClickTime) < 300) { return; }
        lastClickTime = now;
        // The gate runs before the listener check, so a tap with no listener still restarts the
        // 300 ms window.
        if (listener == null) { return; }
        int pos = -1;
        if (view == addEditButton) {
            // The cast requires the listener to be a DVCustomList.CommandAdapter; any other
            // listener type throws ClassCastException here.
            DVCustomList.CommandAdapter adapter = (DVCustomList.CommandAdapter) listener;
            pos = adapter.indexOfItem(getItem());
            // A negative index skips the tap; for a row at index 3, selectedPosition becomes -3.
            if (0 <= pos) {
                // 負の位置は追加・編集ボタンからの選択を表す
                adapter.selectedPosition = -pos;
                adapter.showFlickMenu(this);
            }
        } else if (view == deleteButton) {
            DVCustomList.CommandAdapter adapter = (DVCustomList.CommandAdapter) listener;
            pos = adapter.indexOfItem(getItem());
            if (0 <= pos) {
                // The item is taken out of adapter.items before notifyItemRemoved, so the change
                // the adapter announces is already in its list.
                if (pos < adapter.items.size()) {
                    adapter.items.remove(pos);
                }
                adapter.notifyItemRemoved(pos);
            }
        } else if (view == contentLayout) {
            DVCustomList.CommandAdapter adapter = (DVCustomList.CommandAdapter) listener;
            pos = adapter.indexOfItem(getItem());
            if (0 <= pos) {
                // Content taps store the plain index, unlike the negated one stored by the edit
                // button.
                adapter.selectedPosition = pos;
                adapter.showFlickMenu(this);
            }
        }
    }
    public void refresh() {
        if (this.summaryText == null) { return; }
        if (item != null) {
            StoredItem entry = item.entry;
            // summary
            if (entry != null) {
                // Zero-value entries are shown by id: a negative id is a history slot shown as a
                // positive number (id -2 shows 2), id 4 uses the mode-switch label, and other ids
                // take ActionHelper's label, falling back to the no-app text when it returns 0.
                if (entry.getValue() == 0) {
                    if (entry.id < 0) {
                        summaryText.setText(summaryText.getResources().getString(R.string.flick_history_number, Integer.valueOf(-entry.id)));
                    } else {
                        int titleRes = (entry.id == 4) ? R.string.flick_modeswitch : ActionHelper.getLabelRes(entry.id);
                        summaryText.setText(titleRes != 0 ? titleRes : R.string.flick_noappname);
                    }
                } else if (entry.title != null) {
                    // The label resolved from the app, or the command's own label.
                    summaryText.setText(entry.title);
                } else if (entry.label != null) {
                    summaryText.setText(entry.label);
                } else {
                    summaryText.setText(R.string.flick_noappname);
                }
            } else {
                summaryText.setText("");
            }
            // icon
            if (iconView != null) {
                if (entry != null) {
                    // The default app icon stays for a zero-value entry with a negative id, and
                    // for a non-zero entry that has no icon of its own.
                    int iconRes = android.R.drawable.sym_def_app_icon;
                    if (entry.getValue() == 0) {
                        if (entry.id >= 0) {
                            // The icon for command 4 follows the current cursor skin, so it
                            // changes only when refresh runs again.
                            iconRes = (entry.id == 4) ? PadConfig.getKeepPosIcon(PrefsHelper.PadSettings.currentPad.cursorSkin, false) : ActionHelper.getIconRes(entry.id);
                        }
                        if (iconRes == 0) {
                            iconView.setImageDrawable(null);
                        } else {
                            iconView.setImageResource(iconRes);
                        }
                    } else {
                        Drawable icon = entry.icon;
                        if (icon != null) {
                            iconView.setImageDrawable(icon);
                        } else {
                            iconView.setImageResource(iconRes);
                        }
                    }
                } else {
                    iconView.setImageDrawable(null);
                }
            }
            // shoulder
            if (shoulderView != null) {
                // The launch badge appears only for non-zero-value entries that ActionHelper marks
                // as always launching new.
                if ((entry != null) && (entry.getValue() != 0) && ActionHelper.isAlwaysNewLaunch(entry)) {
                    shoulderView.setImageResource(R.drawable.ic_shoulder_launch);
                } else {
                    shoulderView.setImageDrawable(null);
                }
            }
            // foot
            if (footView != null) {
                if ((entry != null) && ActionHelper.isHidePanelOnLaunch(entry)) {
                    footView.setImageResource(R.drawable.ic_footer_closepad);
                } else {
                    footView.setImageDrawable(null);
                }
            }
            // sub
            if (subView != null) {
                if (entry != null) {
                    // A 0 from getDirectionIcon means no icon, and the view is removed from layout
                    // with GONE rather than left blank.
                    int subRes = AccessibilityUtils.getDirectionIcon(entry.getSubtype());
                    if (subRes != 0) {
                        subView.setImageResource(subRes);
                        subView.setVisibility(View.VISIBLE);
                    } else {
                        subView.setVisibility(View.GONE);
                    }
                } else {
                    subView.setVisibility(View.GONE);
                }
            }
            // tag color: 0 = none, 1 = command, 2 = other kinds
            int tagType;
            // Example: value 5 gives 2; value 0 with id -1 or 7 gives 1; value 0 with id 0, or a
            // null entry, gives 0.
            if (entry == null) {
                tagType = 0;
            } else if (entry.getValue() != 0) {
                tagType = 2;
            } else if (entry.id != 0) {
                tagType = 1;
            } else {
                tagType = 0;
            }
            if (tagColorView != null) {
                // Colour 0 is fully transparent, so tag type 0 shows no strip; the other two use
                // half-alpha (128) blue or teal.
                int color = 0;
                if (tagType == 1) {
                    color = Color.argb(128, 48, 79, 254);
                } else if (tagType == 2) {
                    color = Color.argb(128, 0, 191, 165);
                }
                tagColorView.setBackgroundColor(color);
            }
        }
    }
    /**
     * Calling this again with the same Item re-reads its entry, so it also serves to redraw the
     * row after the entry changes.
     */
    public void setItem(Item item) {
        this.item = item;
        refresh();
    }
    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }
    public StrListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        item = null;
    }
}

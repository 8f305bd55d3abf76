/*
 * Draws one menu row from fields set through its setters: icon, title, shortcut text, check box
 * and tint. The setters only store values, so refresh must run afterwards to show them.
 * onFinishInflate finds the child views, records the title's original text colours and runs the
 * first refresh.
 */
package com.welralio.simplepad;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StrMenuItemView extends LinearLayout {
    public ImageView iconView;
    public TextView titleView, shortcutView;
    public CheckBox checkBox;

    public Drawable icon = null;
    public CharSequence title = null, menuShortcut = null;
    public int menuId = -1;
    /**
     * tintColor overrides both the icon tint and the title colour; when it is null, refresh falls
     * back to defaultTextColor.
     */
    public ColorStateList tintColor = null, defaultTextColor = null;
    public boolean checked = false, checkable = false;

    public int getMenuId() {
        return menuId;
    }
    public CharSequence getTitle() {
        return title;
    }
    @Override
    public void onFinishInflate() {
        iconView = (ImageView) this.findViewById(android.R.id.icon);
        titleView = (TextView) this.findViewById(android.R.id.title);
        shortcutView = (TextView) this.findViewById(R.id.shortcut);
        checkBox = (CheckBox) this.findViewById(android.R.id.checkbox);
        // Captured before any tint is applied, so a later setTintColor(0) followed by refresh
        // restores the layout's own colours.
        defaultTextColor = titleView.getTextColors();
        refresh();
        super.onFinishInflate();
    }
    public void refresh() {
        if ((checkBox != null) && checkable) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        // A checkable row shows the box instead of the icon, so the two are never visible together.
        if ((icon != null) && (!checkable)) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(icon);
            if (tintColor == null) {
                if (defaultTextColor != null) { iconView.setImageTintList(defaultTextColor); }
            } else {
                iconView.setImageTintList(tintColor);
            }
        } else {
            iconView.setVisibility(View.GONE);
        }
        if (titleView != null) {
            if (title != null) { titleView.setText(title); }
            // A missing title is INVISIBLE and keeps its space, while a missing shortcut below is
            // GONE and takes none.
            titleView.setVisibility(title != null ? View.VISIBLE : View.INVISIBLE);
            if (tintColor == null) {
                if (defaultTextColor != null) { titleView.setTextColor(defaultTextColor); }
            } else {
                titleView.setTextColor(tintColor);
            }
        }
        if (shortcutView != null) {
            if (menuShortcut != null) { shortcutView.setText(menuShortcut); }
            shortcutView.setVisibility(menuShortcut != null ? View.VISIBLE : View.GONE);
        }
    }
    public StrMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Changes only the box's checked state; the checkable field decides its visibility in refresh.
     */
    public void setChecked(boolean check) {
        if (checkBox != null) { checkBox.setChecked(check); }
    }
    @Override
    public void setEnabled(boolean enabled) {
        // Disabled rows are drawn at half opacity as well as entering the normal disabled state.
        this.setAlpha(enabled ? 1.0f : 0.5f);
        super.setEnabled(enabled);
    }
    public void setIcon(int resId) {
        // Resource id 0 clears the icon instead of loading a drawable.
        setIcon(resId == 0 ? null : this.getResources().getDrawable(resId));
    }
    public void setIcon(Drawable drawable) {
        icon = drawable;
    }
    public void setMenuId(int id) {
        menuId = id;
    }
    public void setMenuShortcut(CharSequence shortcut) {
        menuShortcut = shortcut;
    }
    public void setTintColor(int color) {
        // Colour 0 clears the tint, so a fully transparent colour cannot be used as a tint.
        tintColor = (color == 0) ? null : ColorStateList.valueOf(color);
    }
    public void setTitle(int resId) {
        // Resource id 0 clears the title, which refresh then hides with INVISIBLE.
        setTitle(resId == 0 ? null : this.getResources().getText(resId));
    }
    public void setTitle(CharSequence text) {
        title = text;
    }
}

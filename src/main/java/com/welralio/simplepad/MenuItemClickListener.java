/*
 * Handles a click on a popup menu entry. The first click sets MenuPopups.dismissIgnored and
 * dismisses and clears the shared popup. When the clicked view is a StrMenuItemView, its id, title
 * and checkbox state are passed to the callback together with the anchor view.
 */
package com.welralio.simplepad;

import android.view.View;

public class MenuItemClickListener implements View.OnClickListener {
	public final MenuPopups.MenuCallback menuActions;
	public final View anchorView;

	public MenuItemClickListener(MenuPopups.MenuCallback clickListener, View atView) {
		menuActions = clickListener;
		anchorView = atView;
	}

	@Override
	public void onClick(View targetView) {
		// Nothing in this class clears the flag, so every later click is dropped until other code
		// resets it.
		if (MenuPopups.dismissIgnored) {
			return;
		} else {
			// 同じポップアップから2回目以降の選択が実行されないように
			// (アイテムの選択以外の場合にも)一度選択したらポップアップは閉じる
			MenuPopups.dismissIgnored = true;
			if (MenuPopups.popup != null) {
				MenuPopups.popup.dismiss();
				MenuPopups.popup = null;
			}
			if (targetView instanceof StrMenuItemView) {
				final StrMenuItemView menuView = (StrMenuItemView)targetView;
				// An item with no checkbox reports false.
				menuActions.onItemClick(anchorView, menuView.getMenuId(), menuView.getTitle(),
						menuView.checkBox != null && menuView.checkBox.isChecked());
			}
		}
	}
}

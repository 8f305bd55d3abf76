/*
 * Behaves like DialogCancelListener, except that a null callback skips the onDismissed call;
 * MenuPopups.popup is still cleared.
 */
package com.welralio.simplepad;

import android.content.DialogInterface;

public class NullSafeCancelListener implements DialogInterface.OnCancelListener {
	public final MenuPopups.MenuCallback menuActions;

	public NullSafeCancelListener(MenuPopups.MenuCallback clickListener) { menuActions = clickListener; }

	@Override
	public void onCancel(DialogInterface dialog) {
		if (menuActions != null) {
			menuActions.onDismissed();
		}
		if (MenuPopups.popup != null) {
			MenuPopups.popup = null;
		}
	}
}

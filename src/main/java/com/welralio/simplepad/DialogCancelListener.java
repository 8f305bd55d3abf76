/*
 * Cancelling a dialog calls the stored callback's onDismissed and then clears the shared
 * MenuPopups.popup reference.
 */
package com.welralio.simplepad;

import android.content.DialogInterface;

public class DialogCancelListener implements DialogInterface.OnCancelListener {
	public final MenuPopups.MenuCallback menuActions;
	
	public DialogCancelListener(MenuPopups.MenuCallback callback) {
		menuActions = callback;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		menuActions.onDismissed();
		if (MenuPopups.popup != null) {
			MenuPopups.popup = null;
		}
	}
}

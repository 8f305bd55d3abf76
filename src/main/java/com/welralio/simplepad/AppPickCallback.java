/*
 * Turns a pick from the app selector into a launch command for the command list that is being
 * edited. It dismisses the shared selector dialog, builds an explicit main-action intent from the
 * selected component key, and stores it under a free launch-command id. The command is added only
 * while the command dialog is open, and icon loading is then restarted.
 */
package com.welralio.simplepad;

import android.content.Intent;

import app.ui.StoredItem;

public class AppPickCallback implements StrAppSelectorView.SelectionListener
{
	public final OverlayDialog host;
	
	public AppPickCallback(OverlayDialog host, @SuppressWarnings("unused") String name)
	{
		this.host = host;
	}
	
	@Override
	public void onItemSelected(String key, CharSequence label)
	{
		if (host.listDialog != null) {
			host.listDialog.dismiss();
		}
		// Cleared even when no dialog was shown, so the "already shown" guards in
		// CommandDialogListener can open a selector again.
		host.listDialog = null;
		
		// A null or empty key only closes the selector and adds nothing.
		if (key != null && key.length() > 0) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(AppInfoLoader.getPackagePart(key), AppInfoLoader.getActivityPart(key));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if (host.commandList != null && host.commandDialog != null && host.commandDialog.isShowing()) {
				int itemId = host.commandList.getVacantLaunchCommandId();
				// A non-positive id means no launch slot was handed out, so nothing is added and
				// icons are not reloaded.
				if (itemId > 0) {
					StoredItem item = StoredItem.create(itemId, false, label != null ? label.toString() : null, intent.toUri(0));
					DVCustomList commandList = host.commandList;
					if (item != null) {
						DVCustomList.CommandAdapter adapter = commandList.adapter;
						if (adapter != null) {
							adapter.addOrReplaceCommand(item, true);
						}
					}
					// Runs even if StoredItem.create returned null, so the list's icons are
					// refreshed either way before the loader starts.
					host.commandList.resolveCommandIcons(host.getAppInfoLoader());
					host.getAppInfoLoader().startLoading();
				}
			}
		}
	}
	
	@Override
	public boolean isItemSelectable(@SuppressWarnings("unused") String key)
	{
		// Every key is selectable, including null.
		return true; // Always true
	}

}

/*
 * Handles the buttons of the command-editing dialog: opening a shortcut selector, opening an app
 * selector, and applying or closing the edit. Both selectors are stored in host.listDialog, so
 * only one can be visible at a time. The app selector lists launcher activities sorted by display
 * name, and AppPickCallback adds the picked app to host.commandList. Applying copies the edited
 * commands into the "local" preferences under "editcom" and into host.padState.items, and then
 * saves the pad. After any action the picker is cleared, the command dialog is disposed of and the
 * UI is refreshed.
 */
package com.welralio.simplepad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;

import app.ui.OverlayDialogCancelListener;
import app.ui.SettingsDialogCancelListener;
import app.ui.StoredItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommandDialogListener implements DVCustomList.ShortcutListener, StrShortcutSelectorView.OnShortcutSelectedListener
{
	public final OverlayDialog host;

	public CommandDialogListener(OverlayDialog host)
	{
		this.host = host;
	}

	@Override
	public void onShortcutSelected()
	{
		// host.listDialog is shared with the app picker, so this guard also keeps either selector from
		// opening over a visible one.
		if (host.listDialog != null && host.listDialog.isShowing()) {return;}// already shown

		LayoutInflater inflater = (LayoutInflater)(host.getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		// Inflated with no parent, so the AlertDialog's content area sizes the view.
		StrShortcutSelectorView selector = (StrShortcutSelectorView)inflater.inflate(R.layout.selector_shortcut, null);

		selector.setOnShortcutSelectedListener(this);

		// Initialize and show
		AlertDialog.Builder builder = new AlertDialog.Builder(host.getMainActivity(), R.style.Theme_StrAlertDialog);
		builder.setView(selector);
		builder.setCancelable(true);
		// A cancel here goes to OverlayDialogCancelListener, while the app selector below uses
		// SettingsDialogCancelListener.
		builder.setOnCancelListener(new OverlayDialogCancelListener(host));
		host.listDialog = builder.create();
		host.listDialog.show();
	}

	@Override
	public void onAppSelected()
	{
		if (host.listDialog != null && host.listDialog.isShowing()) {return;}// already shown

		LayoutInflater inflater = (LayoutInflater)(host.getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		StrAppSelectorView selector = (StrAppSelectorView)inflater.inflate(R.layout.selector_gridapp, null);

		// AppPickCallback does not keep the name argument, so "launchable" has no effect there.
		selector.setSingleSelectMode(new AppPickCallback(host, "launchable"));

		// Create list
		ArrayList<String> list = new ArrayList<>();
		PackageManager pm = host.getMainActivity().getPackageManager();
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Only activities that answer MAIN with the LAUNCHER category are listed, which matches
		// what a home screen shows.
		List<ResolveInfo> launchables = pm.queryIntentActivities(launcherIntent, 0);
		// Sorted by each activity's display label, so the grid appears in alphabetical order.
		Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));

		int numlaunchables = launchables.size();
		for (int index = 0; index < numlaunchables; index++) {
			ResolveInfo ri = launchables.get(index);
			// Null entries are skipped, so the list can be shorter than the query result.
			if (ri != null)
			{
				ActivityInfo ai = ri.activityInfo;
				// The key built here is later split again by AppInfoLoader.getPackagePart and
				// getActivityPart in AppPickCallback.
				String key = AppInfoLoader.makeComponentKey(ai.name, ai.packageName);
				list.add(key);
			}
		}
		selector.populate(list, list, host.getAppInfoLoader(), false, true, 0);

		// Initialize and show
		AlertDialog.Builder builder = new AlertDialog.Builder(host.getMainActivity(), R.style.Theme_StrAlertDialog);
		builder.setView(selector);
		builder.setCancelable(true);
		builder.setOnCancelListener(new SettingsDialogCancelListener(host));
		host.listDialog = builder.create();
		host.listDialog.show();
	}

	@Override
	public void onActionClicked(int id)
	{
		// Without a command list, only disposeCommandDialog runs below.
		if (host.commandList != null) {
			if (id == R.id.apply) {
				ArrayList<StoredItem> commands = host.commandList.getCommands();
				// A null or empty edited list leaves the stored "editcom" entry and padState.items
				// unchanged, and only passes the current items to saveCommands.
				if (commands != null && commands.size() > 0) {
					// Store the edited commands
					SharedPreferences prefs = host.getContext().getSharedPreferences("local", Context.MODE_PRIVATE);
					if (prefs != null) {
						// The old list under the same key is removed before the new one is
						// written.
						StoredItem.removeList(prefs, "editcom");
						StoredItem.saveList(prefs, "editcom", commands);
					}
					// The items list is filled in place when it exists, so other holders of the
					// same list see the new commands.
					if (host.padState.items == null){
						host.padState.items = new ArrayList<>();
					} else{
						host.padState.items.clear();
					}
					host.padState.items.addAll(commands);
				} else {
					host.saveCommands(host.padState.items);
				}
				// The edit is finished, so the command list is dropped before the pad is saved to
				// the activity's preferences.
				host.commandList = null;
				PrefsHelper.PadSettings.savePad(host.padState, host.getMainActivity().getPrefs());
			}
			// Any action id other than apply skips saving but still clears the picker and shows
			// the usage-access hint when the list holds recent apps.
			host.clearPicker();
			host.showUsageStatsHint(host.getMainActivity());
		}
		// Runs for every action id, even without a command list, so the dialog always closes.
		host.disposeCommandDialog();
		host.updateUi();
	}

}

/*
 * Handles a menu pick by storing the chosen CORRECT_DP_OPTIONS entry as adjFupDp, then saving the
 * settings and refreshing the owner's menu.
 */
package com.welralio.simplepad;

import android.view.View;

public class IndexValueListener implements MenuPopups.MenuCallback
{
	public final OptionsFragment owner;
	@Override
	public boolean onItemClick(View v, int itemIndex, CharSequence title, boolean checked)
	{
		// An index outside the array changes no setting and skips the save and the refresh.
		if(itemIndex>=0 && itemIndex<OptionsFragment.CORRECT_DP_OPTIONS.length)
		{
			PrefsHelper.PadSettings.adjFupDp=OptionsFragment.CORRECT_DP_OPTIONS[itemIndex];
			OptionsFragment.saveSettings(owner);
			owner.refreshMenu();
		}
		return false;
	}
	@Override
	public void onDismissed()
	{
	}
	public IndexValueListener(OptionsFragment f) { owner = f; }
}

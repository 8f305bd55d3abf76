/*
 * Handles a menu pick by storing a tap slop value in the shared pad settings, then saving them and
 * refreshing the owner's menu.
 */
package com.welralio.simplepad;

import android.view.View;

public class IndexStepListener implements MenuPopups.MenuCallback
{
	public final OptionsFragment owner;
	@Override
	public boolean onItemClick(View v, int itemIndex, CharSequence title, boolean checked)
	{
		if(itemIndex>=0 && itemIndex<=OptionsFragment.TAP_SLOP_OPTIONS.length)
		{
			// Index 0 gives zero and index n gives TAP_SLOP_OPTIONS[n-1], which is why the check
			// allows indexes up to the array length.
			PrefsHelper.PadSettings.tapSlopDp=itemIndex==0 ? 0 : OptionsFragment.TAP_SLOP_OPTIONS[itemIndex-1];
			OptionsFragment.saveSettings(owner);
			owner.refreshMenu();
		}
		return false;
	}
	@Override
	public void onDismissed()
	{
	}
	public IndexStepListener(OptionsFragment f) { owner = f; }
}

/*
 * Turns a popup menu click into a time-correction setting: the clicked id indexes
 * OptionsFragment.CORRECT_TIME_OPTIONS, the value is saved and the host's menu is redrawn.
 */
package com.welralio.simplepad;

import android.view.View;

public class MenuClickHandler implements MenuPopups.MenuCallback
{
	public final OptionsFragment menuHost;

	public MenuClickHandler(OptionsFragment aMenuHost)
	{

		menuHost = aMenuHost;
		
	}

	@Override
	public boolean onItemClick(View  targetView, int id, CharSequence title, boolean toggleState)
	{

		// Out-of-range ids change nothing and skip the save.
		if (id < 0 || (id >= OptionsFragment.CORRECT_TIME_OPTIONS.length))
			return false;

		PrefsHelper.PadSettings.adjFupMs = OptionsFragment.CORRECT_TIME_OPTIONS[id];
		OptionsFragment.saveSettings(menuHost);

		menuHost.refreshMenu();

		return false;

	}

	@Override
	public void onDismissed()
	{
	}

}

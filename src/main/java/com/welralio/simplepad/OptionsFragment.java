/*
 * Runs the options screen, with a top menu (page 0) and touch, screen and show/hide sub-pages (1
 * to 3), all inside one layout whose blocks are shown or hidden. Row clicks reach onClick, which
 * either switches page through setMenuPage and then redraws through refreshMenu, or opens a
 * MenuPopups list whose choices go to a listener object handed this fragment. refreshMenu rebuilds
 * labels and icons from the static PadSettings and SystemSettings values, so those values are the
 * state the popups, dialog and screen share. saveSettings writes those values back to
 * SharedPreferences and flags "updateoverlay" when certain values differ from what was stored.
 */
package com.welralio.simplepad;

import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.welralio.simplepad.MenuPopups.MenuEntry;
import com.welralio.simplepad.PrefsHelper.SystemSettings;
import com.welralio.simplepad.PrefsHelper.PadSettings;

import listeners.ApplyClickListener;
import app.ui.AccessibilityUtils;
import app.ui.BackKeyListener;
import app.ui.MainActivityFragment;
import app.ui.TiledBitmaps;

import java.util.ArrayList;

public class OptionsFragment extends MainActivityFragment implements View.OnClickListener
{
	/**
	 * Delays in milliseconds; index 0 (0 ms) is the "none" entry, and the tv_correctfingerms popup
	 * gives each entry a code equal to its array index.
	 */
	public static final int[] CORRECT_TIME_OPTIONS = new int[]{0, 50, 80, 100, 150, 200, 250};
	/**
	 * Listed with head code 0, so an entry's code is its array index; 12 (index 2) gets the
	 * default postfix.
	 */
	public static final int[] CORRECT_DP_OPTIONS = new int[]{4, 8, 12, 16, 20, 24, 28};
	/**
	 * Listed with head code 1, so codes 1 to 8 map to index code - 1 and code 0 is the
	 * device-default entry; the default value passed is 0, which matches no entry here.
	 */
	public static final int[] TAP_SLOP_OPTIONS = new int[]{2, 4, 6, 8, 10, 12, 14, 16};
	/**
	 * Set in onCreate and cleared by the first onResume, which resets to page 0; later resumes
	 * keep whatever page was open.
	 */
	public boolean needsInit;
	/**
	 * 0 is the top menu, 1 touch, 2 screen, 3 show/hide; refreshMenu draws any other value as page
	 * 0.
	 */
	public int menuPage = 0;
	/**
	 * Filled in onResume: landscape is width > height, and rotated is true when that disagrees
	 * with a sideways rotation; rotated picks the screen-page icons.
	 */
	public boolean rotated, landscape;
	/**
	 * At most one target-apps dialog is kept here; onDestroyView and dismissDialog dismiss it and
	 * set it back to null.
	 */
	public Dialog dialog = null;
	
	/**
	 * The five compared values are read from storage before the write below replaces them;
	 * adjFupMs and adjFupDp are written but not compared, so changing only them does not set the
	 * flag.
	 */
	public static void saveSettings(OptionsFragment fragment)
	{
		MainActivity context = fragment.getMainActivity();
		// Without an activity or preferences nothing is saved and no flag is set.
		if (context == null) return;
		SharedPreferences pref = context.getPrefs();
		if (pref == null) return;
		
		boolean changed = false;
		// compare with the stored values before they are overwritten
		if (PadSettings.tapSlopDp != AccessibilityUtils.getIntPref(pref, "pad_tapslopdp", PadSettings.tapSlopDp)) changed = true;
		if (PadSettings.recPlayCount != AccessibilityUtils.getIntPref(pref, "pad_recplaycount", PadSettings.recPlayCount)) changed = true;
		if (PadSettings.visRotation != AccessibilityUtils.getIntPref(pref, "pad_visrot", PadSettings.visRotation)) changed = true;
		if (PadSettings.visApp != AccessibilityUtils.getIntPref(pref, "pad_visapp", PadSettings.visApp)) changed = true;
		if (PadSettings.appInterval != AccessibilityUtils.getIntPref(pref, "pad_appinterval", PadSettings.appInterval)) changed = true;
		
		// Every value is stored as a string through String.valueOf, and the comparisons above pass
		// the current value as the getIntPref fallback.
		pref.edit()
			.putString("pad_visrot", String.valueOf(PadSettings.visRotation))
			.putString("pad_visapp", String.valueOf(PadSettings.visApp))
			.putString("pad_appinterval", String.valueOf(PadSettings.appInterval))
			.putString("pad_adjfupms", String.valueOf(PadSettings.adjFupMs))
			.putString("pad_adjfupdp", String.valueOf(PadSettings.adjFupDp))
			.putString("pad_tapslopdp", String.valueOf(PadSettings.tapSlopDp))
			.putString("pad_recplaycount", String.valueOf(PadSettings.recPlayCount))
			.apply();
		// The flag goes through a separate editor, after the values have been applied.
		if (changed) AppHelpers.putNow(pref.edit(), "updateoverlay");
	}

	/**
	 * Does nothing while a dialog is already showing or when visApp is 0; visApp 2 and 3 pick the
	 * hide and minimize titles, and any other non-zero value the show title with true as last
	 * argument.
	 */
	public static void showTargetAppsDialog(OptionsFragment fragment)
	{
		if (fragment.dialog == null || !fragment.dialog.isShowing())
		{
			if (PadSettings.visApp != 0)
			{
				final DVTargetApps view = (DVTargetApps) LayoutInflater.from(fragment.getContext()).inflate(R.layout.dialog_targetapps, null);

				if (PadSettings.visApp == 2) view.setTitleOptions(R.string.padoption_showhide_hideonapps_count, R.string.padoption_showhide_hideonapps, false);
				else if (PadSettings.visApp == 3) view.setTitleOptions(R.string.padoption_showhide_minimizeonapps_count, R.string.padoption_showhide_minimizeonapps, false);
				else view.setTitleOptions(R.string.padoption_showhide_showonapps_count, R.string.padoption_showhide_showonapps, true);

				// The apply, cancel and back-key listeners each receive this fragment plus a code
				// (1, 4 and 0) that tells them which action is meant.
				view.setOnClickApply(new ApplyClickListener(fragment, view, 1));
				view.setOnClickCancel(new TargetAppsCancelListener(fragment, 4));
				view.setAppKeys(PadSettings.visAppList);

				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.getMainActivity(), R.style.Theme_StrAlertDialog);
				// Builder fields are set directly; with cancelable false and
				// setCanceledOnTouchOutside(false) below, only the dialog's own buttons and the
				// key listener close it.
				builder.P.mView = view;
				builder.P.mCancelable = false;
				builder.P.mOnKeyListener = new BackKeyListener(fragment, 0);
				fragment.dialog = builder.create();
				fragment.dialog.setCanceledOnTouchOutside(false);
				fragment.dialog.show();

				// The shown dialog's window is stretched to the full height.
				WindowManager.LayoutParams lp = fragment.dialog.getWindow().getAttributes();
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				fragment.dialog.getWindow().setAttributes(lp);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		needsInit = true;
		rotated = landscape = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.mafrag_options, container, false);
		
		Bundle args = getArguments();
		if (args != null) args.getInt("num", 0);
		
		// Every option row on all pages shares onClick, which tells them apart by view id.
		v.findViewById(R.id.tv_menutouch).setOnClickListener(this);
		v.findViewById(R.id.tv_menuscreen).setOnClickListener(this);
		v.findViewById(R.id.tv_menushowhide).setOnClickListener(this);
		v.findViewById(R.id.tv_menuaddwidget).setOnClickListener(this);
		v.findViewById(R.id.tv_back).setOnClickListener(this);
		v.findViewById(R.id.tv_correctfingerms).setOnClickListener(this);
		v.findViewById(R.id.tv_correctfingerdp).setOnClickListener(this);
		v.findViewById(R.id.tv_tapslopdp).setOnClickListener(this);
		v.findViewById(R.id.tv_recplaycount).setOnClickListener(this);
		v.findViewById(R.id.tv_rotatebuttons).setOnClickListener(this);
		v.findViewById(R.id.tv_screentype).setOnClickListener(this);
		v.findViewById(R.id.tv_showonlyrotation).setOnClickListener(this);
		v.findViewById(R.id.tv_targetapps).setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public void onDestroyView()
	{
		// The dialog is closed before the view goes so it is not left showing without its
		// fragment.
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		dialog = null;
		super.onDestroyView();
	}
	
	@Override
	public void onPause()
	{
		// Any popup list still open is closed when the screen leaves the foreground.
		MenuPopups.dismiss();
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		final MainActivity context = getMainActivity();
		if (context != null)
		{
			context.setPageTitle(getTag());
			Point sp = context.getScreenSize();
			int rotation = context.rotation;
			// rotation 1 or 3 means the device is turned sideways
			boolean landOr = rotation == 1 || rotation == 3;
			// Example: a 1080x2400 size reported with rotation 1 gives landscape false and landOr
			// true, so rotated is true.
			landscape = sp.x > sp.y;
			rotated = landscape != landOr;
		}
		if (needsInit)
		{
			needsInit = false;
			MainActivity activity = getMainActivity();
			// Page first, then redraw, because refreshMenu only shows the page stored in menuPage.
			setMenuPage(0);
			refreshMenu();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Rows that only change page or a toggle fall through to refreshMenu at the end; rows that
		// open a popup or request a widget return early.
		if (v == null) return;
		final int id = v.getId();
		
		final MainActivity activity = getMainActivity();
		if (id == R.id.tv_back)
		{
			// On a sub-page back goes to page 0 and is redrawn below; on page 0 it calls
			// resetToFirstPage and returns.
			if (menuPage > 0) setMenuPage(0);
			else
			{
				if (activity != null) activity.resetToFirstPage();
				return;
			}
		}
		else if (id == R.id.tv_menuaddwidget)
		{
			if (activity != null)
			{
				// Pinning is only requested on API 26+ and when the launcher supports it;
				// otherwise the click does nothing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					AppWidgetManager mAppWidgetManager = activity.getSystemService(AppWidgetManager.class);
					ComponentName myProvider = new ComponentName(activity, TriggerWidget.class);
					
					if (mAppWidgetManager != null && mAppWidgetManager.isRequestPinAppWidgetSupported())
					{
						// The immutable PendingIntent is the success callback passed to
						// requestPinAppWidget.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, new Intent(activity, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
						mAppWidgetManager.requestPinAppWidget(myProvider, null, pendingIntent);
					}
				}
			}
			return;
		}
		else if (id == R.id.tv_menutouch)
		{
			setMenuPage(1);
		}
		else if (id == R.id.tv_menuscreen)
		{
			setMenuPage(2);
		}
		else if (id == R.id.tv_menushowhide)
		{
			setMenuPage(3);
		}
		else if (id == R.id.tv_correctfingerms)
		{
			// Labels skip index 0 and divide milliseconds by 1000 with two decimals, e.g. 150
			// becomes "0.15".
			String[] strs = new String[CORRECT_TIME_OPTIONS.length - 1];
			for (int i = 1; i < CORRECT_TIME_OPTIONS.length; i++) strs[i - 1] = String.format("%.2f", (double) (CORRECT_TIME_OPTIONS[i]) / 1000.0);
			
			ArrayList<MenuPopups.MenuEntry> entries = new ArrayList<>();
			for (int i = 0; i < strs.length; i++)
			{
				String str = getResources().getString(R.string.padoption_touch_correctup_withinsec, strs[i]);
				// strs[2] comes from array index 3 (100 ms), the one marked default.
				if (i == 2) str = new StringBuilder(str).append(" ").append(getString(R.string.padoption_postfix_default)).toString();
				entries.add(new MenuPopups.MenuEntry(str, i + 1));
			}
			// The "none" entry is put first with code 0, so every code equals the array index of
			// its delay.
			entries.add(0, new MenuPopups.MenuEntry(getString(R.string.padoption_touch_correctup_none), 0));
			
			MenuPopups.showPopupMenu(getContext(), v, getView(), 0, entries, false, null, new MenuClickHandler(this), Gravity.TOP | Gravity.LEFT, R.drawable.floating_list_background);
			return;
		}
		else if (id == R.id.tv_correctfingerdp)
		{
			ArrayList<MenuEntry> entries = buildOptionList(0, CORRECT_DP_OPTIONS, R.string.padoption_touch_withindp, CORRECT_DP_OPTIONS[2]);
			MenuPopups.showPopupMenu(getContext(), v, getView(), 0, entries, false, null, new IndexValueListener(this), Gravity.TOP | Gravity.LEFT, R.drawable.floating_list_background);
			return;
		}
		else if (id == R.id.tv_tapslopdp)
		{
			ArrayList<MenuEntry> entries = buildOptionList(1, TAP_SLOP_OPTIONS, R.string.padoption_touch_withindp, 0);
			// The device-default entry is put first with code 0, ahead of codes 1 to 8 from the
			// list.
			entries.add(0, new MenuEntry(getString(R.string.padoption_touch_tapslopdp_devicedefault), 0));
			MenuPopups.showPopupMenu(getContext(), v, getView(), 0, entries, false, null, new IndexStepListener(this), Gravity.TOP | Gravity.LEFT, R.drawable.floating_list_background);
			return;
		}
		else if (id == R.id.tv_recplaycount)
		{
			ArrayList<MenuPopups.MenuEntry> entries = new ArrayList<>();
			// Codes: 0 none, 1 single, 6 palette; without activityReady the only other entry has
			// code 6 with the play icon, matching how refreshMenu labels counts above 0.
			entries.add(new MenuEntry(getString(R.string.padoption_touch_recplaynone), 0, R.drawable.ic_menu_circle));
			
			if (activityReady)
			{
				entries.add(new MenuEntry(getString(R.string.padoption_touch_recplaysingle), 1, R.drawable.ic_menu_play));
				entries.add(new MenuEntry(getString(R.string.padoption_touch_recplaypalette), 6, R.drawable.ic_menu_recplay));
			}
			else entries.add(new MenuEntry(getString(R.string.padoption_touch_recplay), 6, R.drawable.ic_menu_play));
			MenuPopups.showPopupMenu(getContext(), v, getView(), 0, entries, false, null, new RecPlayCountListener(this), Gravity.TOP | Gravity.LEFT, R.drawable.floating_list_background);
			return;
		}
		else if (id == R.id.tv_rotatebuttons)
		{
			// Toggles rotate in memory at once; it is saved and "updateoverlay" is flagged only
			// when activity and preferences exist, and the label is redrawn by refreshMenu at the
			// end of onClick.
			PadButtonLayout.ButtonConfig state = PadSettings.currentPad.state;
			if (state != null)
			{
				state.rotate = !state.rotate;
				if (activity != null)
				{
					SharedPreferences prefs = activity.getPrefs();
					if (prefs != null)
					{
						state.save(prefs.edit());
						AppHelpers.putNow(prefs.edit(), "updateoverlay");
					}
				}
			}
		}
		else if (id == R.id.tv_screentype)
		{
			final Context context = getContext();
			// Two size sources: sp2 picks the icon for type 0 and sp1 the icons for types 1 and 2,
			// while types 3 and 4 always use the dual icon.
			Point sp1 = context == null ? null : DisplaySizes.getScreenSize(getContext());
			Point sp2 = context == null ? null : AccessibilityUtils.getScreenSize(context);
			
			ArrayList<MenuEntry> entries = new ArrayList<>();
			entries.add(new MenuEntry(getString(R.string.s_listitem_sys_screentype_0_default), 0, screenTypeIcon(0, sp2)));
			// These labels are formatted with "" and "..", not with describeScreenSize as in
			// refreshMenu.
			entries.add(new MenuEntry(getString(R.string.s_listitem_sys_screentype_1_withsize, ""), 1, screenTypeIcon(1, sp1)));
			entries.add(new MenuEntry(getString(R.string.s_listitem_sys_screentype_2_withsize, ".."), 2, screenTypeIcon(2, sp1)));
			entries.add(new MenuEntry(getString(R.string.s_listitem_sys_screentype_3), 3, R.drawable.ic_menu_screen_dual));
			entries.add(new MenuEntry(getString(R.string.s_listitem_sys_screentype_4), 4, R.drawable.ic_menu_screen_dual));
			
			MenuPopups.showPopupMenu(getContext(), v, getView(), 0, entries, false, null, new OverlayOptionListener(this), Gravity.TOP | Gravity.LEFT, R.drawable.floating_list_background);
			return;
		}
		else if (id == R.id.tv_showonlyrotation)
		{
			ArrayList<MenuPopups.MenuEntry> entries = new ArrayList<>();
			// Codes: 0 all rotations, 1 landscape only, 2 portrait only.
			entries.add(new MenuPopups.MenuEntry(getText(R.string.padoption_showhide_allrotation), 0, R.drawable.ic_menu_screen_portland));
			entries.add(new MenuPopups.MenuEntry(getText(R.string.padoption_showhide_onlyonlandspace), 1, R.drawable.ic_menu_screen_land));
			entries.add(new MenuPopups.MenuEntry(getText(R.string.padoption_showhide_onlyonportrait), 2, R.drawable.ic_menu_screen_port));
			MenuPopups.showPopupMenu(getContext(), v, getView(), 0, entries, false, null, new OrientationListener(this), Gravity.TOP | Gravity.LEFT, R.drawable.floating_list_background);
			return;
		}
		else if (id == R.id.tv_targetapps)
		{
			if (activity != null)
			{
				// Without activityReady only the purchase snackbar shows and no list opens; with
				// it, a missing usage access shows its snackbar but the list still opens.
				if (!activityReady) activity.showPurchaseSnackbar(R.string.snackbar_getunlocktosetappforpad);
				else
				{
					if (PadSettings.visApp != 0)
					{
						if (!activity.hasUsageAccess()) activity.showOpenSettingSnackbar(R.string.snackbar_setusagestats);
					}
					ArrayList<MenuPopups.MenuEntry> entries = new ArrayList<>();
					entries.add(new MenuEntry(getText(R.string.padoption_showhide_dontdetectapps), 0));
					if (activityReady)
					{
						entries.add(new MenuEntry(getText(R.string.padoption_showhide_showonapps), 1));
						entries.add(new MenuEntry(getText(R.string.padoption_showhide_hideonapps), 2));
						entries.add(new MenuEntry(getText(R.string.padoption_showhide_minimizeonapps), 3));
						
						if (PadSettings.visApp != 0)
						{
							long itv = PadSettings.appInterval;
							// Interval bands: up to 500 highest, 1000 high, 1500 default, 2000
							// low, above that lowest; e.g. 1200 gives the default wording.
							String str = getString(R.string.padoption_showhide_detectfreq, getText(itv <= 500 ? R.string.padoption_showhide_frequencyhighest : (itv <= 1000 ? R.string.padoption_showhide_frequencyhigh : (itv <= 1500 ? R.string.padoption_showhide_frequencydefault : (itv <= 2000 ? R.string.padoption_showhide_frequencylow : R.string.padoption_showhide_frequencylowest)))));
							// The frequency entry (code 255) and set-target-apps entry (code 256)
							// appear only while detection is on.
							entries.add(new MenuEntry(str, 255, 0, 0, true, true, false, false, 8));
							entries.add(new MenuEntry(getText(R.string.padoption_showhide_settargetapps), 256, R.drawable.ic_menu_tile));
						}
					}
					else entries.add(new MenuEntry(getText(R.string.padoption_showhide_showhideonapps_requireunlock), 256, R.drawable.ic_menu_tile, 0, true, true, false, false, 8));
					MenuPopups.showPopupMenu(getContext(), v, getView(), 0, entries, false, null, new ShowHideListener(this), Gravity.TOP | Gravity.LEFT, R.drawable.floating_list_background);
				}
			}
			return;
		}
		else return;
		
		refreshMenu();
	}
	
	@Override
	public boolean handleBackPressed()
	{
		// Back is consumed only on a sub-page, where it returns to the top menu; on page 0 it is
		// left to the caller.
		if (menuPage > 0)
		{
			MainActivity context = getMainActivity();
			setMenuPage(0);
			refreshMenu();
			return true;
		}
		return false;
	}
	
	/**
	 * Does nothing without a view; picks the title and icon for menuPage, shows only that page's
	 * blocks, then fills that page's rows from the current settings.
	 */
	public final void refreshMenu()
	{
		final View view = getView();
		if (view == null) return;
		
		int iconId, stepId;
		boolean backVisible;
		
		if (menuPage == 1)
		{
			iconId = R.drawable.ic_menu_cursor;
			stepId = R.string.padoption_title_touch;
			backVisible = true;
		}
		else if (menuPage == 2)
		{
			iconId = rotated ? R.drawable.ic_menu_screen_land : R.drawable.ic_menu_screen_port;
			stepId = R.string.padoption_title_screen;
			backVisible = true;
		}
		else if (menuPage == 3)
		{
			iconId = R.drawable.ic_menu_showoverlay;
			stepId = R.string.padoption_title_showhide;
			backVisible = true;
		}
		else
		{
			iconId = R.drawable.ic_menu_cog;
			stepId = R.string.padoption_title_menu;
			backVisible = false;
		}
		
		TextView tv = view.findViewById(R.id.tv_step);
		if (tv != null)
		{
			tv.setText(stepId);
			tv.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0);
		}
		
		setViewVisible(R.id.ll_menufirst, view, menuPage == 0);
		setViewVisible(R.id.ll_menutouch1, view, menuPage == 1);
		setViewVisible(R.id.ll_menutouch2, view, menuPage == 1);
		setViewVisible(R.id.ll_menuscreen1, view, menuPage == 2);
		setViewVisible(R.id.ll_menuscreen2, view, menuPage == 2);
		setViewVisible(R.id.ll_menushowhide1, view, menuPage == 3);
		setViewVisible(R.id.ll_menushowhide2, view, menuPage == 3);
		// backVisible is false only on page 0, so the add-widget row appears only on the top menu.
		setViewVisible(R.id.tv_menuaddwidget, view, backVisible == false);
		
		if (menuPage == 0)
		{
			tv = view.findViewById(R.id.tv_menuscreen);
			if (tv != null)
			{
				int id = rotated ? R.drawable.ic_menu_screen_land : R.drawable.ic_menu_screen_port;
				tv.setCompoundDrawablesRelativeWithIntrinsicBounds(id, 0, 0, 0);
			}
		}
		else if (menuPage == 1)
		{
			TextView tvDp = view.findViewById(R.id.tv_correctfingerdp);
			tv = view.findViewById(R.id.tv_correctfingerms);
			if (tvDp != null && tv != null)
			{
				// A delay of 0 or less means off: the delay row takes the full-width background
				// and the distance row is hidden; otherwise they split into left and right halves,
				// e.g. 80 ms shows "0.08".
				if (PadSettings.adjFupMs <= 0)
				{
					tv.setText(getString(R.string.padoption_touch_correctup, getString(R.string.padoption_touch_correctup_none)));
					tv.setBackgroundResource(R.drawable.btn_subtoggle);
					tvDp.setVisibility(View.GONE);
				}
				else
				{
					tv.setText(getString(R.string.padoption_touch_correctup, getString(R.string.padoption_touch_correctup_withinsec, String.format("%.2f", (double) PadSettings.adjFupMs / 1000.0))));
					tv.setBackgroundResource(R.drawable.btn_subtoggleleft);
					tvDp.setText(getString(R.string.padoption_touch_withindp, PadSettings.adjFupDp));
					tvDp.setBackgroundResource(R.drawable.btn_subtoggleright);
					tvDp.setVisibility(View.VISIBLE);
				}
			}
			
			tv = view.findViewById(R.id.tv_tapslopdp);
			if (tv != null)
			{
				// A slop of 0 or less shows the short device-default text instead of a dp value.
				tv.setText(getString(R.string.padoption_touch_tapslopdp, PadSettings.tapSlopDp <= 0 ?
						getString(R.string.padoption_touch_tapslopdp_devicedefault_short) :
						getString(R.string.padoption_touch_withindp, PadSettings.tapSlopDp)));
			}
			
			tv = view.findViewById(R.id.tv_recplaycount);
			// This return ends the whole method, which is harmless only because the play-count row
			// is the last on page 1.
			if (tv == null) return;
			int str = R.string.padoption_touch_recplaynone;
			int icon = R.drawable.ic_menu_circle;
			if (PadSettings.recPlayCount > 0)
			{
				if (!activityReady) { str = R.string.padoption_touch_recplay; icon = R.drawable.ic_menu_play; }
				else if (PadSettings.recPlayCount != 1) { str = R.string.padoption_touch_recplaypalette; icon = R.drawable.ic_menu_recplay; }
				else { str = R.string.padoption_touch_recplaysingle; icon = R.drawable.ic_menu_play; }
			}
			
			tv.setText(str);
			tv.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
		}
		else if (menuPage == 2)
		{
			tv = view.findViewById(R.id.tv_rotatebuttons);
			if (tv != null)
			{
				boolean on = PadSettings.currentPad.state.rotate;
				tv.setText(on ? R.string.padoption_screen_buttonsfollowrotation : R.string.padoption_screen_buttonsdevicebased);
				tv.setCompoundDrawablesRelativeWithIntrinsicBounds(on ? R.drawable.ic_menu_layouttop_rot : R.drawable.ic_menu_layoutright_rot, 0, 0, 0);
			}
			tv = view.findViewById(R.id.tv_screentype);
			if (tv != null)
			{
				Point sp1 = getContext() == null ? null : DisplaySizes.getScreenSize(getContext());
				
				int type = SystemSettings.screenType;
				Resources res = getResources();
				// Types 1 and 2 append the size from describeScreenSize, e.g. " [1080,2400]"; 3
				// and 4 have their own labels, and any other value uses the default label.
				tv.setText(res.getString(R.string.pref_list_sys_screentype, type == 2 ? res.getString(R.string.s_listitem_sys_screentype_2_withsize, describeScreenSize(sp1)) : (type == 1 ? res.getString(R.string.s_listitem_sys_screentype_1_withsize, describeScreenSize(sp1)) : res.getString(type == 3 ? R.string.s_listitem_sys_screentype_3 : (type == 4 ? R.string.s_listitem_sys_screentype_4 : R.string.s_listitem_sys_screentype_0_default)))));
				tv.setCompoundDrawablesRelativeWithIntrinsicBounds(screenTypeIcon(SystemSettings.screenType, sp1), 0, 0, 0);
			}
		}
		else if (menuPage == 3)
		{
			tv = view.findViewById(R.id.tv_showonlyrotation);
			if (tv != null)
			{
				tv.setText(rotationLabelRes(landscape));
				boolean inVisible = PadSettings.isOptionVisible(0);
				boolean eitherVisible = PadSettings.isOptionVisible(1);
				// The icon follows the same choice as rotationLabelRes: land icon with the
				// landscape-only label, port with portrait-only, portland with all rotations.
				boolean inVisibleCurrent = landscape ? inVisible : eitherVisible;
				int icon = R.drawable.ic_menu_screen_land;
				if (landscape ? eitherVisible : inVisible) icon = inVisibleCurrent ? R.drawable.ic_menu_screen_portland : R.drawable.ic_menu_screen_port;
				tv.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
			}

			tv = view.findViewById(R.id.tv_targetapps);
			if (tv != null)
			{
				iconId = R.drawable.ic_menu_circle;
				// The tile icon shows for visApp 1, 2 or 3 and the circle for any other value.
				if (PadSettings.visApp == 1 || PadSettings.visApp == 2 || PadSettings.visApp == 3)
				{
					iconId = R.drawable.ic_menu_tile;
				}
				// Passing false means the summary is never null and falls back to the don't-detect
				// text.
				tv.setText(targetAppsSummary(getContext(), false));
				tv.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0);
			}
		}
	}
	
	/**
	 * Each code is headCode + index; format 0 shows the bare number, otherwise the string resource
	 * formatted with it; e.g. headCode 1 with TAP_SLOP_OPTIONS gives value 2 the code 1.
	 */
	public final ArrayList<MenuEntry> buildOptionList(int headCode, int[] board, int format, int defaultVal)
	{
		ArrayList<MenuEntry> entries = new ArrayList<>();
		for (int i = 0; i < board.length; i++)
		{
			int val = board[i];
			String str = format == 0 ? String.valueOf(val) : getResources().getString(format, val);
			if (val == defaultVal) str = new StringBuilder(str).append(" ").append(getString(R.string.padoption_postfix_default)).toString();
			entries.add(new MenuEntry(str, headCode + i));
		}
		return entries;
	}
	
	/**
	 * Only records the page and swaps the background grid (finer for sub-pages); callers must call
	 * refreshMenu afterwards, and without a view the page is still recorded.
	 */
	public final void setMenuPage(int num)
	{
		MainActivity activity = getMainActivity();
		
		final View view = getView();
		if (view != null)
		{
			view.setBackground(TiledBitmaps.createTiledDrawable(getResources(), num > 0 ? R.drawable.grid48alpha : R.drawable.grid64alpha));
		}
		
		// Entering the show/hide page with app detection on shows the usage-stats prompt when the
		// app has no usage access.
		if (num == 3 && activityReady && PadSettings.visApp != 0)
		{
			if (!activity.hasUsageAccess()) activity.showOpenSettingSnackbar(R.string.snackbar_setusagestats);
		}
		
		menuPage = num;
	}
	
	/**
	 * Null gives an empty string; (1080, 2400) gives " [1080,2400]", including the leading space.
	 */
	public static String describeScreenSize(Point sp)
	{
		if (sp == null) return "";
		return new StringBuilder(" [").append(sp.x).append(",").append(sp.y).append("]").toString();
	}
	
	/**
	 * A null size counts as portrait; type 0 gives land or port, every other type dual when
	 * landscape and fold otherwise.
	 */
	public static int screenTypeIcon(int screenType, Point sp)
	{
		boolean landscape = (sp != null && sp.x > sp.y);
		if (screenType == 0) return landscape ? R.drawable.ic_menu_screen_land : R.drawable.ic_menu_screen_port;
		return landscape ? R.drawable.ic_menu_screen_dual : R.drawable.ic_menu_screen_fold;
	}
	
	/**
	 * With a non-empty list and visApp 1 to 3 the count string is used, e.g. 3 apps with visApp 2
	 * gives the hide-on-apps count text with 3; an empty or null list falls through to the plain
	 * text, and visApp outside 1 to 3 returns null only when the flag asks for it.
	 */
	public static String targetAppsSummary(Context context, boolean nullWhenNotDetecting)
	{
		int entryNum = PadSettings.visAppList == null ? 0 : PadSettings.visAppList.size();
		int str = 0;
		if (entryNum > 0)
		{
			str = 0;
			if (PadSettings.visApp == 1) str = R.string.padoption_showhide_showonapps_count;
			else if (PadSettings.visApp == 2) str = R.string.padoption_showhide_hideonapps_count;
			else if (PadSettings.visApp == 3) str = R.string.padoption_showhide_minimizeonapps_count;
			if (str != 0) return context.getString(str, entryNum);
		}
		
		str = 0;
		if (PadSettings.visApp == 1) str = R.string.padoption_showhide_showonapps;
		else if (PadSettings.visApp == 2) str = R.string.padoption_showhide_hideonapps;
		else if (PadSettings.visApp == 3) str = R.string.padoption_showhide_minimizeonapps;
		
		if (str == 0)
		{
			if (nullWhenNotDetecting) return null;
			str = R.string.padoption_showhide_dontdetectapps;
		}
		return context.getString(str);
	}
	
	/**
	 * Option 0 and option 1 swap roles by orientation; e.g. in landscape with both visible the
	 * label is all rotations, with only option 1 visible portrait only, and with option 1 hidden
	 * landscape only.
	 */
	public static int rotationLabelRes(boolean isLand)
	{
		boolean inVisible = PadSettings.isOptionVisible(0);
		boolean eitherVisible = PadSettings.isOptionVisible(1);
		boolean inVisibleCurrent = isLand ? inVisible : eitherVisible;
		boolean isVisibleCurrent = isLand ? eitherVisible : inVisible;
		return isVisibleCurrent ? (inVisibleCurrent ? R.string.padoption_showhide_allrotation : R.string.padoption_showhide_onlyonportrait) : R.string.padoption_showhide_onlyonlandspace;
	}
	
	/**
	 * Clears the field as well, so showTargetAppsDialog can build a fresh dialog next time.
	 */
	public final void dismissDialog()
	{
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		dialog = null;
	}
	
	/**
	 * GONE removes hidden blocks from the layout so the page takes no space; an id not found in v
	 * is ignored.
	 */
	public final void setViewVisible(int id, View v, boolean visible)
	{
		View view = v.findViewById(id);
		if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}

/*
 * Shows the start page: setup requirements (overlay permission and the accessibility service),
 * navigation entries and a rotating tip. tipIndex selects the tip; its value survives pauses
 * through the "tips" preference, and each resume with a positive value moves on to the next tip.
 * onClick routes taps by view id and mostly calls updateViews, which derives all visibility and
 * text from the permission state, the pad's config time, policyAccepted, tipIndex and
 * shortcutsShown.
 */
package com.welralio.simplepad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import app.ui.AccessibilityUtils;
import app.ui.MainActivityFragment;
import app.ui.TiledBitmaps;

public class TipsFragment extends MainActivityFragment implements View.OnClickListener
{
	/**
	 * Set in onResume from whether the current pad has a config time; it decides whether the
	 * settings entry opens options or the privacy policy.
	 */
	public boolean policyAccepted = false;
	/**
	 * A value from 1 to tipIds.length shows tipIds[tipIndex - 1]; 0 or any out-of-range value
	 * hides the tip box.
	 */
	public int tipIndex = 1;
	/**
	 * Reset whenever the view is created, so the shortcut section starts collapsed.
	 */
	public boolean shortcutsShown = false;

	/**
	 * Tip n is stored at index n - 1.
	 */
	public static int tipIds[] = new int[]{
			R.string.tips01,
			R.string.tips02,
			R.string.tips03,
			R.string.tips04,
			R.string.tips05,
			R.string.tips06,
			R.string.tips07,
			R.string.tips08,
			R.string.tips09
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.mafrag_first, container, false);

		Bundle args = mArguments;
		int num = 0;
		if (args != null) {
			num = args.getInt("num", num);
		}
		
		// The background is a tiled bitmap, not a stretched one.
		view.setBackground(TiledBitmaps.createTiledDrawable(getResources(), R.drawable.grid100alpha));

		view.findViewById(R.id.tv).setOnClickListener(this);
		view.findViewById(R.id.ll_tips).setOnClickListener(this);
		view.findViewById(R.id.iv_tips).setOnClickListener(this);
		view.findViewById(R.id.tv_require).setOnClickListener(this);
		view.findViewById(R.id.tv_start).setOnClickListener(this);
		view.findViewById(R.id.tv_settings).setOnClickListener(this);
		view.findViewById(R.id.tv_status).setOnClickListener(this);
		view.findViewById(R.id.tv_shortcuts).setOnClickListener(this);
		view.findViewById(R.id.button_accserv).setOnClickListener(this);
		view.findViewById(R.id.button_whitelist).setOnClickListener(this);
		view.findViewById(R.id.button_privacypolicy).setOnClickListener(this);
		view.findViewById(R.id.button_usageaccess).setOnClickListener(this);

		shortcutsShown = false;

		return view;
	}
	
	@Override
	public void onPause()
	{
		MainActivity activity = getMainActivity();
		if (activity != null)
		{
			SharedPreferences pref = activity.getPrefs();
			// The index is stored as it is, so a positive value moves on by one on the next
			// resume.
			if(pref != null){
				// A stored 0 keeps tips hidden the next time onResume() reads "tips".
				pref.edit().putInt("tips", tipIndex).commit();
			}
		}

		mCalled = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		MainActivity activity = getMainActivity();
		if (activity != null)
		{
			activity.setPageTitle(mTag);

			SharedPreferences pref = activity.getPrefs();
			// Without preferences the index in memory is kept; it starts at 1.
			tipIndex = (pref != null) ? pref.getInt("tips", tipIndex) : tipIndex;
			if(tipIndex > 0){
				// Advancing on each resume shows a new tip per visit; a stored 9 wraps around to
				// 1.
				nextTip();
			}
		}
		policyAccepted = PrefsHelper.PadSettings.currentPad.hasLastConfigTime();

		updateViews();
	}

	@Override
	public void onClick(View v)
	{
		if(v == null){
			return;
		}
		int id = v.getId();
		MainActivity activity = getMainActivity();
		if(activity == null){
			return;
		}

		if(id == R.id.tv_require) {
			// The overlay permission is requested first; the consent step runs only once that
			// permission is no longer needed.
			if (AccessibilityUtils.needsOverlayPermission(activity)) {
				activity.requestOverlayPermission();
				return;
			}
			activity.checkConsent();
		}
		else if(id == R.id.ll_tips){
			nextTip();
			updateViews();
		}
		else if(id == R.id.tv || id == R.id.iv_tips){
			// The tip text and icon act as a toggle: a visible tip is hidden by setting 0, and a
			// hidden one is restarted by nextTip at a time-based position.
			if(tipIndex > 0){
				tipIndex = 0;
			}else{
				nextTip();
			}
			updateViews();
		}
		else if(id == R.id.tv_start){
			boolean dispRequirePermission = AccessibilityUtils.needsOverlayPermission(activity);
			boolean turnOnAccessibility = !AccessibilityUtils.isServiceEnabled(activity, activity.getPackageName(), false);
			// The pad setup page opens only when both the overlay permission and the accessibility
			// service are in place; otherwise a warning snackbar explains why.
			if(!dispRequirePermission && !turnOnAccessibility){
				activity.showPage(R.id.nav_padcalib);
			}
			else{
				activity.showSnackbar(R.string.snackbar_activatesettingsfirst, BaseTransientBottomBar.LENGTH_LONG, R.color.colorTextWarning);
			}
		}
		else if(id == R.id.tv_settings){
			// Until the pad has a config time, this entry opens the privacy policy instead of the
			// options page.
			if(policyAccepted){
				activity.showPage(R.id.nav_options);
			}
			else{
				activity.openUri(R.string.uri_privacypolicy);
			}
		}
		else if(id == R.id.tv_status) {
			activity.showPage(R.id.nav_status);
		}
		else if(id == R.id.tv_shortcuts) {
			shortcutsShown = !shortcutsShown;
			updateViews();
		}
		else if(id == R.id.button_accserv) {
			activity.checkConsent();
		}
		else if(id == R.id.button_whitelist){
			// Some devices have no screen for this settings action, so the launch failure becomes
			// a snackbar.
			try {
				activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
			} catch (ActivityNotFoundException eanf) {
				activity.showSnackbar(R.string.snackbar_failtoopengeneralsetting, BaseTransientBottomBar.LENGTH_LONG, 0);
			}
		}
		else if(id == R.id.button_privacypolicy){
			activity.openUri(R.string.uri_privacypolicy);
		}
		else if(id == R.id.button_usageaccess){
			activity.openUsageAccessSettings();
		}
	}

	public void updateViews(){

		View view = mView;
		// The views may not exist yet, or the fragment may be detached, so nothing is updated
		// then.
		if(view == null) {
			return;
		}
		Activity activity = getMainActivity();
		if(activity == null) {
			return;
		}

		boolean dispRequirePermission = AccessibilityUtils.needsOverlayPermission(activity);
		boolean turnOnAccessibility = !AccessibilityUtils.isServiceEnabled(activity, activity.getPackageName(), false);
		boolean turnedOnAll = !dispRequirePermission && !turnOnAccessibility;
		boolean isInitialized = PrefsHelper.PadSettings.currentPad.hasLastConfigTime();
		boolean showTips = turnedOnAll && isInitialized;
		// The conditional gives tipIndex - 1 inside 1..tipIds.length and -1 otherwise; for
		// example, tipIndex 0 gives -1 and 10 gives -1, which hides the tips.
		showTips = showTips && (tipIndex > 0 && tipIndex <= tipIds.length ? (tipIndex - 1) : -1) >= 0;

		TextView requireText = (TextView)view.findViewById(R.id.tv_require);
		// INVISIBLE rather than GONE keeps the space of the requirement line, so the layout does
		// not shift once setup is done.
		requireText.setVisibility(dispRequirePermission || turnOnAccessibility ? View.VISIBLE : View.INVISIBLE);

		LinearLayout ll = (LinearLayout)view.findViewById(R.id.ll_tips);
		ll.setVisibility(showTips ? View.VISIBLE : View.GONE);


		// Only one message is shown: the overlay request takes priority over the accessibility
		// request, and the tip text is set only when neither is needed.
		if(dispRequirePermission){
			requireText.setText(R.string.init_require_overlay);
			requireText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_openinnew, 0);
		}
		else if(turnOnAccessibility){
			requireText.setText(R.string.init_require_accserv);
			requireText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_accessibility, 0, R.drawable.ic_openinnew, 0);
		}
		else if (showTips) {
			TextView tvtip = (TextView)view.findViewById(R.id.tv_tips);
			// showTips has already confirmed the range, so this always picks tipIds[tipIndex - 1].
			tvtip.setText(tipIds[tipIndex > 0 && tipIndex <= tipIds.length ? tipIndex - 1 : -1]);
		}

		TextView tvs = (TextView)view.findViewById(R.id.tv_status);
		if (tvs != null) {
			// The status entry turns to the success tint as soon as the accessibility service is
			// on, whatever the overlay permission state.
			ColorStateList c = turnOnAccessibility ?
					activity.getColorStateList(R.color.text) :
					ColorStateList.valueOf(activity.getColor(R.color.colorTintSuccess));
			tvs.setTextColor(c);
			tvs.setCompoundDrawableTintList(c);
		}

		TextView startText = (TextView)view.findViewById(R.id.tv_start);
		// The start entry is only greyed out here; onClick makes the same permission check before
		// it opens the setup page.
		int color = activity.getColor(turnedOnAll ? R.color.colorTextWhite : R.color.colorTextGrayedOut);
		startText.setTextColor(color);
		startText.setCompoundDrawableTintList(ColorStateList.valueOf(color));
		// After the pad has been configured once, the start entry is relabelled as pad
		// configuration.
		startText.setText(isInitialized ? R.string.menu_padconf : R.string.menu_start);

		TextView settingsText = (TextView)view.findViewById(R.id.tv_settings);
		if (settingsText != null) {
			settingsText.setText(policyAccepted ? R.string.menu_options : R.string.menu_privacypolicy);
			settingsText.setCompoundDrawablesWithIntrinsicBounds(policyAccepted ? R.drawable.ic_menu_cog : R.drawable.ic_menu_web, 0, 0, 0);
		}

		// Once expanded, the toggle entry is hidden, so this view offers no way to collapse the
		// section; the collapsed section stays INVISIBLE and keeps its space.
		if(shortcutsShown){
			view.findViewById(R.id.tv_shortcuts).setVisibility(View.GONE);
			view.findViewById(R.id.ll_shortcuts).setVisibility(View.VISIBLE);
		}
		else{
			view.findViewById(R.id.ll_shortcuts).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.tv_shortcuts).setVisibility(View.VISIBLE);
		}
	}

	public final void nextTip(){
		// From a hidden state the start tip comes from the clock: 1000 ms gives 1000 % 9 = 1, so
		// tipIndex becomes 2, and the result always lies in 1..tipIds.length.
		if(tipIndex <= 0){
			tipIndex = (int)(System.currentTimeMillis() % (long)tipIds.length) + 1;
		}else{
			tipIndex++;
			// After the last tip the index wraps back to the first.
			if(tipIndex > tipIds.length){
				tipIndex = 1;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean handleBackPressed(){
		// Reports the back press as not handled by this page.
		return false;
	}

}

/*
 * Shows a list of launchable apps and lets the user pick a subset as target apps. onFinishInflate
 * finds the child views, routes their clicks to onClick, makes the list multi-select, registers
 * for AppInfoLoader cache updates and scans installed packages into allAppKeys. In view mode
 * refresh lists only appKeys; in edit mode it lists allAppKeys with appKeys preselected. Leaving
 * edit mode, or applying while editing, copies the list's selection back into appKeys through
 * saveSelection. setAppKeys can only be used after inflation, because appKeys is created there.
 */
package com.welralio.simplepad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.CacheRefreshListener;

import java.util.ArrayList;
import java.util.List;

/** Lets the user view and edit the list of target apps. */
public class DVTargetApps extends LinearLayout implements View.OnClickListener,AppInfoLoader.CacheListener {
  //inflated views
  public TextView titleView;
  public ImageView clearIcon;
  public ImageView selectAllIcon;
  public TextView editButton;
  public StrAppSelectorView appSelector;//list of apps

  /**
   * Keys for each installed package other than this app that has an ACTION_MAIN activity, one per
   * package; it is built once in onFinishInflate.
   */
  public ArrayList<String> allAppKeys;
  
  //The selected app keys; copied from the selector when editing ends or on apply.
  public ArrayList<String> appKeys;

  public AppInfoLoader keyManager = null;
  /**
   * Field initializers run after the super constructor, so getContext already returns a context
   * here; this key is never selectable in the list.
   */
  public String ownPackageKey = AppInfoLoader.makeComponentKey(null,getContext().getPackageName());
  public int titleEmptyRes = 0;//shown when the count is 0
  public int titleCountRes = 0;//if 0 the title is not updated
  public boolean hideNotTargetApps = false;
  public boolean editMode = false;
  public View.OnClickListener applyListener = null;
  public View.OnClickListener cancelListener = null;
  
  public DVTargetApps(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** Make the views show current values: the selected apps,
    * or all apps while editing.
    * Calls updateTitle.
    */
  public synchronized void refresh() {
    // Edit mode lists every app and starts its selection from the saved appKeys, so unsaved picks
    // from an earlier edit are dropped.
    if(editMode) {
      appSelector.populate(
          allAppKeys,allAppKeys
          ,keyManager,true,true
          ,hideNotTargetApps?
            R.string.padoption_showhide_notargetapp_hide
            :R.string.padoption_showhide_notargetapp_show
          );
      appSelector.applySelection(true,appKeys,0);
    } else {//not edit mode
      appSelector.populate(
        appKeys,appKeys
        ,keyManager,true,true
        ,hideNotTargetApps?
          R.string.padoption_showhide_notargetapp_hide
          :R.string.padoption_showhide_notargetapp_show
        );
      appSelector.applySelection(false,null,0);
    }
    // The title must be recomputed after populate, because in edit mode the count is read from the
    // selector and not from appKeys.
    updateTitle();
    if (editButton != null) {
      editButton.setText(editMode?R.string.s_dialog_viewtargetapp:R.string.s_dialog_edittargetapp);
      editButton.setCompoundDrawablesWithIntrinsicBounds(
        editMode?R.drawable.ic_menu_tile:R.drawable.ic_menu_edittext
        , 0//top
        , 0//right
        , 0//bottom
        );
    }
    if (clearIcon != null) {
      clearIcon.setVisibility(editMode?View.VISIBLE:View.INVISIBLE);
    }
    if (selectAllIcon != null) {
      selectAllIcon.setVisibility(editMode?View.VISIBLE:View.INVISIBLE);
    }
  }//refresh

  @Override 
  public void onClick(View v) {
    if (v == null) {
      return;
    } else if (v.getId() == R.id.apply) {
      // Saving before calling the listener means a listener that reads getAppKeys sees the edited
      // list and not the one from before editing.
      if (editMode) {
        saveSelection();
      }
      if (applyListener == null) return;
      applyListener.onClick(v);
      return;
    } else if (v.getId() == R.id.cancel) {
      if (cancelListener == null) return;
      cancelListener.onClick(v);
      return;
    } else if (v.getId() == R.id.tv_editapp) {
      // Saving before the toggle is needed in both directions: leaving edit mode keeps the picks,
      // and entering it has no selection of its own to lose.
      if (editMode) {
        saveSelection();
      }
      editMode=!editMode;
      refresh();
      return;
    } else if (v.getId() == R.id.iv_clear) {//only while selecting
      if (!editMode) return;
      if (appSelector == null) {
        return;
      }
      // Clearing acts on the adapter's selectedKeys directly, so appKeys is unchanged until
      // saveSelection runs; any other adapter type is ignored.
      if (appSelector.selectionEnabled
          && appSelector.adapter != null
          && appSelector.adapter instanceof StrAppSelectorView.MultiSelectAdapter) {
        ((StrAppSelectorView.MultiSelectAdapter) appSelector.adapter).selectedKeys.clear();
        appSelector.adapter.notifyDataSetChanged();
      }
    } else if (v.getId() == R.id.iv_selectall) {
      if (!editMode) return;
      if (appSelector == null) {
        return;
      }
      if (appSelector.selectionEnabled
          && appSelector.adapter != null
          && appSelector.adapter instanceof StrAppSelectorView.MultiSelectAdapter) {
        StrAppSelectorView.MultiSelectAdapter adapter = (StrAppSelectorView.MultiSelectAdapter) appSelector.adapter;
        adapter.selectedKeys.clear();
        // Every listed item is added without calling isItemSelectable; this app's own key never
        // appears, since the scan skips it.
        adapter.selectedKeys.addAll(adapter.items);
        appSelector.adapter.notifyDataSetChanged();
      }
    } else {
      return;
    }
    // Reached only after clear or select-all, because every other branch returns; the count shown
    // in the title has to follow the new selection.
    updateTitle();
  }//onClick
  
  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    titleView = (TextView) this.findViewById(R.id.tv_title);
    editButton = (TextView) this.findViewById(R.id.tv_editapp);
    clearIcon = (ImageView) this.findViewById(R.id.iv_clear);
    selectAllIcon = (ImageView) this.findViewById(R.id.iv_selectall);
    editButton.setOnClickListener(this);
    clearIcon.setOnClickListener(this);
    selectAllIcon.setOnClickListener(this);
    this.findViewById(R.id.apply).setOnClickListener(this);
    this.findViewById(R.id.cancel).setOnClickListener(this);
    appSelector = (StrAppSelectorView) this.findViewById(R.id.list);
    appSelector.setMultiSelectMode(new StrAppSelectorView.SelectionListener() {
      @Override
      public boolean isItemSelectable(String appKey) {
        // Empty keys and this app's own key cannot be chosen.
        return appKey != null && appKey.length() > 0 && !appKey.equals(ownPackageKey);
      }
      @Override
      public void onItemSelected(String appKey,CharSequence label) {
        updateTitle();
      }
    });
    appKeys = new ArrayList<String>();
    allAppKeys = new ArrayList<String>();
    editMode = false;
    keyManager = new AppInfoLoader(this.getContext());
    keyManager.listeners.add(new CacheRefreshListener(this, 0));
    // allAppKeys was assigned an empty list just above, so the scan always runs.
    if(allAppKeys!=null&&allAppKeys.size()>0) { 
    } else {//need to scan the launchable apps
      PackageManager pkgMan = this.getContext().getPackageManager();
      // The intent is narrowed to one package per pass, so a package is kept only if at least one
      // activity answers ACTION_MAIN.
      Intent intent = new Intent(Intent.ACTION_MAIN);
      if (allAppKeys == null) {
        allAppKeys = new ArrayList<String>();
      } else {
        allAppKeys.clear();
      }
      List<PackageInfo> pkgs = pkgMan.getInstalledPackages(0);
      String ownPkg = getContext().getPackageName();
      if (pkgs != null && pkgs.size() > 0) {
        for (PackageInfo p:pkgs) {
          if (p==null) continue;
          intent.setPackage(p.packageName);
          List<ResolveInfo> entries = pkgMan.queryIntentActivities(intent,0);
          if (entries != null && entries.size() > 0) {
            if (p.packageName != null && p.packageName.length() > 0) {
              if (!((p.packageName).equals(ownPkg))) {
                // A null component gives one key per package, even when the package has several
                // matching activities.
                String key=AppInfoLoader.makeComponentKey(null,p.packageName);
                allAppKeys.add(key);
              }
            }
          }
        }//end for each candidate package
      }//end if any valid packages found
    }//scan
  }//end onFinish()
  
  /** This should only be called while editing. */
  public final void saveSelection() {
    if (appSelector == null) return;
    // appKeys is cleared before reading the selector, so a null result leaves it empty and not
    // stale.
    if (appKeys == null) {
      appKeys = new ArrayList<String>();
    } else {
      appKeys.clear();
    }
    ArrayList<String> selectedKeys = appSelector.getSelectedKeys();
    if (selectedKeys == null) return;
    appKeys.addAll(selectedKeys);
  }
  
  public final void updateTitle() {
    // A zero count resource turns titles off; setTitleOptions has to run before refresh for a
    // title to appear.
    if (titleCountRes == 0) return;
    if (titleView == null) return;
    int selectionCount = 0;
    if (editMode) {
      selectionCount = appSelector.getSelectedCount();
    } else {
      selectionCount = appKeys.size();
    }
    if (selectionCount == 0) {
      titleView.setText(titleEmptyRes);
    } else {
      // For example, a count resource of "%1$d apps" with 3 selected shows "3 apps"; with 0
      // selected, titleEmptyRes is shown instead.
      titleView.setText(getContext().getString(titleCountRes,selectionCount));
    }
  }//end updateTitle()
  
  /** @param titleCountRes if 0 don't update the title.
  Formatted with the count of selected apps.
  @param titleEmptyRes use this if the count is 0
  @param hideNotTargetApps selects the label passed to the app list for apps that are not targets.
  */
  public void setTitleOptions(int titleCountRes,int titleEmptyRes,boolean hideNotTargetApps) {
    this.titleCountRes=titleCountRes;
    this.titleEmptyRes=titleEmptyRes;
    this.hideNotTargetApps=hideNotTargetApps;
  }
  public ArrayList<String> getAppKeys() {
    return appKeys;
  }
  /** Copies the non-null keys into the current list. */
  public synchronized void setAppKeys(final List<String> appKeys) {
    // Null entries are dropped and a null list just clears; refresh then shows the result in the
    // current mode.
    this.appKeys.clear();
    if (appKeys != null) {
      for (String appKey:appKeys)
        if(appKey!=null) this.appKeys.add(appKey);
    }
    refresh();
  }
  
  public void setOnClickApply(View.OnClickListener l) {
    applyListener = l;
  }
  public void setOnClickCancel(View.OnClickListener l) {
    cancelListener = l;
  }
  
  

  @Override
  public void onCacheUpdated() {
    refresh();
  }
  
}//end class DVTargetApps

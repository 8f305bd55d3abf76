/*
 * Lists the enabled, exported activities that answer ACTION_CREATE_SHORTCUT and hands a tapped one
 * to the dialog host to run for a result. The list is filled once in onFinishInflate by walking
 * the installed packages and querying each one. For each activity found, it stores an explicit
 * intent, a label and an icon in a ShortcutInfo. ShortcutAdapter binds these into ItemIconView
 * rows. A tap on a row dismisses the host's list dialog and then starts the chosen intent with
 * request code 512.
 */
package com.welralio.simplepad;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

public class StrShortcutSelectorView extends LinearLayout {
    public interface OnShortcutSelectedListener {
    }
    /**
     * Holds an explicit intent to one shortcut activity, plus the label and icon loaded for it.
     */
    public class ShortcutInfo {
        public Intent intent = null;
        public CharSequence label = null;
        public Drawable icon = null;
        @Override
        public String toString() {
            return super.toString();
        }
    }
    public class ShortcutAdapter extends ArrayAdapter<ShortcutInfo> {
        public LayoutInflater inflater = null;
        public ShortcutAdapter(Context context) {
            super(context, 0);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShortcutInfo item = getItem(position);
            // A recycled view is reused only when it is an ItemIconView; any other kind is
            // replaced by a fresh inflation.
            ItemIconView view = ((convertView == null) || (!(convertView instanceof ItemIconView))) ? (ItemIconView) inflater.inflate(R.layout.item_icontitle_singlecol, parent, false) : (ItemIconView) convertView;
            if (view == null) { return null; }
            if (item == null) { return null; }
            // uri
            String uriStr = "";
            // Any exception here, including one from a null intent, leaves the URI text empty
            // instead of failing the row.
            try {
                uriStr = item.intent.toUri(0);
            } catch (java.lang.Exception e) {
            }
            // label
            String label = "";
            if (item.label != null) { label = item.label.toString(); }
            // bind
            view.bindDrawables(item.icon, label, uriStr);
            // The row is left non-clickable so touches reach the ListView and its item click
            // listener fires.
            view.setClickable(false);
            return view;
        }
        @Override
        public void notifyDataSetChanged() { super.notifyDataSetChanged(); }
    }
    public ShortcutAdapter adapter = null;
    public OnShortcutSelectedListener listener = null;
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.adapter = new ShortcutAdapter(this.getContext());
        ListView list = (ListView) this.findViewById(android.R.id.list);
        // ll_retrieve is shown in place of the list while the adapter holds no items.
        list.setEmptyView((LinearLayout) this.findViewById(R.id.ll_retrieve));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object itemObj = parent.getItemAtPosition(position);
                if (itemObj instanceof ShortcutInfo) {
                    ShortcutInfo item = (ShortcutInfo) itemObj;
                    if (listener != null) {
                        Intent shortcutIntent = item.intent;
                        // The listener must be a CommandDialogListener, whose host page asked for
                        // the shortcut, or this cast throws.
                        OverlayDialog requester = ((CommandDialogListener) listener).host;
                        // The host's list dialog is closed and its reference cleared before the
                        // shortcut activity starts, so the host does not keep a dismissed dialog.
                        Dialog dialog = requester.listDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        requester.listDialog = null;
                        // The result comes back to the host with request code 512.
                        requester.startActivityForResult(shortcutIntent, 512);
                    }
                }
            }
        });
        // add shortcuts
        PackageManager manager = this.getContext().getPackageManager();
        // One query intent is reused with its package changed on each pass, so each query returns
        // only that package's shortcut activities.
        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        List<PackageInfo> packages = manager.getInstalledPackages(0);
        if ((packages != null) && (0 < packages.size())) {
            // for packages
            for (PackageInfo pkgInfo : packages) {
                if ((pkgInfo.packageName == null) || (pkgInfo.packageName.length() <= 0)) {
                    continue;
                }
                intent.setPackage(pkgInfo.packageName);
                List<ResolveInfo> results = manager.queryIntentActivities(intent, 0);
                if ((results == null) || results.size() <= 0) { continue; }
                // for resolved info
                for (ResolveInfo resolveInfo : results) {
                    if (resolveInfo == null) { continue; }
                    // check availability
                    ActivityInfo activity = resolveInfo.activityInfo;
                    // Disabled or non-exported activities are skipped, since they cannot be
                    // started from here.
                    if ((activity == null) || (!activity.enabled) || (!activity.exported)) { continue; }
                    // append to adapter
                    ShortcutInfo item = new ShortcutInfo();
                    // A fresh intent per item keeps each entry's explicit class apart from the
                    // shared query intent.
                    item.intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                    item.intent.setClassName(activity.packageName, activity.name);
                    item.label = activity.loadLabel(manager);
                    item.icon = activity.loadIcon(manager);
                    adapter.add(item);
                }
            }
        }
        // Refreshes the list once after the scan; if no package offered a shortcut activity, the
        // list stays empty and shows ll_retrieve.
        adapter.notifyDataSetChanged();
    }
    public StrShortcutSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void setOnShortcutSelectedListener(OnShortcutSelectedListener listener) {
        this.listener = listener;
    }
}

/*
 * Caches icons and labels for apps and activities, keyed by "class@package" strings, and loads the
 * missing ones on a background thread through PackageManager. A lookup that misses queues its key
 * in pendingPackages, and startLoading moves those keys into loadingPackages and runs loadRunnable
 * on a new thread. That thread fills both caches and then posts notifyRunnable to the handler,
 * which runs on the thread that constructed the loader. notifyRunnable calls every listener, then
 * starts another pass if more keys were queued in the meantime. Keys whose package starts with
 * "DUMMYPKG." get a marker label instead of a package lookup.
 */
package com.welralio.simplepad;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.icu.text.Collator;
import android.os.Handler;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

public class AppInfoLoader {
	public final Context context;

	/**
	 * For a dummy label, drops the "DUMMYPKG." prefix and the "*", then returns the first
	 * non-empty piece split on space, dot, underscore or hyphen, so "DUMMYPKG.my_app" gives "my".
	 * For any other label, removes spaces and returns the text after the last dot, so
	 * "com.example.App" gives "App". Returns null when there is no dot, or when the dot is the
	 * first or last character.
	 */
	public static String getShortName(String label){
		if(label == null) return null;
		
		String name = null;
		if (isDummyPackage(label)) {
			// ダミーパッケージ
			if (isDummyPackage(label) && label.length() > 9) {
				String tmp = toDummyMarker(label);
				if(tmp != null && tmp.length() > 1){
					String [] names = tmp.substring(1).split("[ ._\\-]");
					if(names != null && names.length > 0){
						for(int i = 0; i < names.length; i++){
							if(names[i] != null && names[i].length() > 0) {
								name = names[i];
								break;
							}
						}
					}
				}
			}
			if(name == null || name.length() <= 0) return null;
			return name;
		}else{
			// 通常アプリ
			name = label.trim().replace(" ", "");
			int index = name.lastIndexOf('.');
			if(index <= 0 || index >= name.length() - 1) return null;
			name = name.substring(index + 1);
			return name;
		}
	}

	/**
	 * Returns true when keys were pending, whether a pass was already running or has just been
	 * started. Returns false when nothing is queued.
	 */
	public boolean startLoading(){
		if (pendingPackages.size() > 0) {
			if (searching) {
				return true;
			} else {
				searching = true;
				synchronized (pendingPackages) {
					loadingPackages.clear();
					loadingPackages.addAll(pendingPackages);
					pendingPackages.clear();
				}
				loadThread = new Thread(null, loadRunnable, "initAppInfo");
				loadThread.start();
				return true;
			}
		}
		return false;
	}
	
	public AppInfoLoader(Context context) {
		this.context = context.getApplicationContext();
		iconCache = Collections.synchronizedMap(new HashMap<String, Drawable>());
		labelCache = Collections.synchronizedMap(new HashMap<String, CharSequence>());
		recentList = new LinkedList<String>();
		pendingPackages = new HashSet<String>();
		loadingPackages = new HashSet<String>();
		listeners = new HashSet<CacheListener>();
	}

	static public String makeComponentKey(String className, String packageName) {
		String ret = "@";
		if (className != null) {
			ret = className + ret;
		}
		if (packageName != null) {
			ret = ret + packageName;
		}
		return ret;
	}
	/**
	 * Returns "" when there is no '@' or the key starts with it.
	 */
	static public String getActivityPart(String componentKey) {
		int pos = componentKey.indexOf("@");
		if (pos <= 0) {
			return "";
		}
		return componentKey.substring(0, pos);
	}
	static public String getPackagePart(String componentKey) {
		if(componentKey == null) return "";
		int pos = componentKey.indexOf("@");
		if (pos < 0 || pos == componentKey.length()-1) {
			return "";
		}
		return componentKey.substring(pos+1);
	}

	/**
	 * Replaces the nine-character "DUMMYPKG." prefix with "*", so "DUMMYPKG.x" becomes "*x".
	 */
	static public String toDummyMarker(String label) {
		if (!isDummyPackage(label)) {
			return "";
		}
		return "*" + label.substring(9);
	}
	
	static public boolean isDummyPackage(String componentName) {
		return( componentName != null 
				&& (componentName.length() > 0) 
				&& componentName.startsWith("DUMMYPKG.") ) ;
	}
	
	/**
	 * Returns false when labelCache already holds the key, including a null label from a failed
	 * load, or when the key is already pending.
	 */
	public boolean enqueue(String componentKey) {
		// 読み込み済みの場合は、登録しない
		if (labelCache.containsKey(componentKey)) {
			return false;
		}
		synchronized (pendingPackages) {
			return pendingPackages.add(componentKey);
		}
	}

	
	/** Synchronized: the load thread fills them while the UI thread reads them. */
	public final Map<String, Drawable> iconCache;
	public final Map<String, CharSequence> labelCache;
	public final LinkedList<String> recentList;
	public final HashSet<String> pendingPackages;
	public final HashSet<String> loadingPackages;
	
	public volatile boolean searching;
	public final Handler handler = new Handler();
	public Thread loadThread = null;
	

	/**
	 * Checks this cache first. On a miss, getIcon runs on nextCache, so the key is queued there
	 * rather than here.
	 */
	public Drawable getIconFrom(AppInfoLoader nextCache, String componentKey) {
		if(nextCache == null) return getIcon(componentKey);
		
		Drawable ret = iconCache.get(componentKey);
		if (ret != null) {
			return ret;
		}
		return nextCache.getIcon(componentKey);
	}

	public Drawable getIcon(String componentKey) {
		Drawable ret = iconCache.get(componentKey);
		// A key mapped to null was already loaded without an icon, as happens for dummy or failed
		// lookups. Only an absent key is queued, and null is returned in both cases.
		if (ret == null && !iconCache.containsKey(componentKey)) {
			synchronized (pendingPackages) {
				pendingPackages.add(componentKey);
			}
			return null;
		}
		// 最も最後に使われたアイコン順に並べる
		recentList.remove(componentKey);
		recentList.addLast(componentKey);
		return ret;
	}

	public CharSequence getLabelFrom(AppInfoLoader nextCache, String componentKey) {
		if(nextCache == null) return getLabel(componentKey);

		CharSequence ret = labelCache.get(componentKey);
		if (ret != null) {
			return ret;
		}
		return nextCache.getLabel(componentKey);
	}

	public CharSequence getLabel(String componentKey) {
		CharSequence ret = labelCache.get(componentKey);
		// Unlike getIcon, this also queues a key that is present with a null label. loadRunnable
		// then skips it because iconCache already has the key.
		if (ret == null){
        	synchronized (pendingPackages) {
				pendingPackages.add(componentKey);
			}
		}
		return ret;
	}

	public void sortByLabel(ArrayList<String> packageList, AppInfoLoader nextCache, final Collator collator) {
		if (packageList == null || packageList.size() <= 1) {
			return;
		}

		// Each label is fetched only once. A null label becomes "" so the collator never compares
		// null.
		ArrayList<Pair<String, String>> withLabels = new ArrayList<Pair<String, String>>(packageList.size());
		for (int i = 0, size = packageList.size(); i < size; i++) {
			String componentKey = packageList.get(i);
			CharSequence label = getLabelFrom(nextCache, componentKey);
			withLabels.add(new Pair<String, String>(componentKey, label == null ? "" : label.toString()));
		}
		
		Collections.sort(withLabels, new Comparator<Object>() {
			public int compare(Object obj1, Object obj2) {
				@SuppressWarnings("unchecked")
				Pair<String, String> data1 = (Pair<String, String>) obj1;
				@SuppressWarnings("unchecked")
				Pair<String, String> data2 = (Pair<String, String>) obj2;
				return collator.compare(data1.second, data2.second);
			}
		});

		// The caller's list is rewritten in place in label order.
		packageList.clear();
		for (int i = 0, size = withLabels.size(); i < size; i++) {
			Pair<String, String> data = withLabels.get(i);
			packageList.add(data.first);
		}
	}

	public interface CacheListener {
		void onCacheUpdated();
	}
	public final HashSet<CacheListener> listeners;
	
	public final Runnable loadRunnable = new Runnable() {
		public void run() {
			final PackageManager pm = context.getPackageManager();
			for (String componentKey: loadingPackages) {
				// キャッシュ済みの場合はスキップ
				if (iconCache.containsKey(componentKey)) {
					continue;
				}
				Drawable icon = null;
				CharSequence label = null; 
				int pos = componentKey.indexOf("@");
				if (pos >= 0 && pos < componentKey.length()) {
					try {
						String pkgName = componentKey.substring(pos+1);
						String className = componentKey.substring(0, pos);
						// Dummy packages get only a marker label and no icon.
						if (isDummyPackage(pkgName)) {
							label = toDummyMarker(pkgName);
						} else if(className == null || className.length() <= 0) {
							// パッケージアイコン取得
							ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
							icon = pm.getApplicationIcon(info);
							label = pm.getApplicationLabel(info);
							if(label == null){
								// Falls back to the last dotted part of the package name when
								// PackageManager gives no label.
								label = getShortName(pkgName);
							}
						}else{
							ComponentName cn = new ComponentName(pkgName, className);
							ActivityInfo actInfo = pm.getActivityInfo(cn , 0);
							icon = actInfo.loadIcon(pm);
							label = actInfo.loadLabel(pm);
						}
					} catch (PackageManager.NameNotFoundException e) {
						// A missing package or activity still gets stored, with a null icon and
						// label, so it counts as loaded and is not fetched again.
						label = null;
					}
				}
				// Null values are stored too, because containsKey is what marks a key as done.
				iconCache.put(componentKey, icon);
				labelCache.put(componentKey, label);
			}
			loadingPackages.clear();
			// searching is cleared before notifyRunnable is posted, so that notifyRunnable can
			// start the next pass.
			searching = false;
			if (handler != null) {
				handler.post(notifyRunnable);
			}
		}
	};

	public final Runnable notifyRunnable = new Runnable() {
		public void run() {
			for (CacheListener listener :listeners) {
				listener.onCacheUpdated();
			}
			// 追加が必要な場合は再度非同期に読み込みを開始
			if (!searching) {
				// Under the lock, moves pending keys that are not yet in iconCache into
				// loadingPackages. A new thread starts only if any keys remain after that.
				synchronized (pendingPackages) {
					if (pendingPackages.size() > 0) {
						for (String componentKey : pendingPackages) {
							// キャッシュ済みの場合は読み込み不要なので、スキップ
							if (iconCache.containsKey(componentKey)) {
								continue;
							}
							loadingPackages.add(componentKey);
						}
						pendingPackages.clear();
						if (loadingPackages.size() > 0) {
							searching = true;
							loadThread = new Thread(null, loadRunnable, "initAppInfo");
							loadThread.start();
						}
					}
				}
			}
		}
	};

}

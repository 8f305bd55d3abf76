package app.ui;

import com.welralio.simplepad.AccService;
import com.welralio.simplepad.AppInfoLoader;
import com.welralio.simplepad.PadConfig;
import com.welralio.simplepad.PrefsHelper.PadSettings;
import com.welralio.simplepad.OverlayGlassPad;
import com.welralio.simplepad.OverlayOshinagaki;
import com.welralio.simplepad.StrApplication;

public final class CacheTrimTask implements AppInfoLoader.CacheListener
{
    private final AccService service;

    /**
     * Runs after the app cache changes. It refills the item icons, refreshes the glass pad, and
     * then trims the loader caches.
     */
    @Override
    public final void onCacheUpdated()
    {
        final AccService service = this.service;
        final StrApplication app;
        if ((app = (StrApplication) service.getApplication()) != null) {
            // update the item icons
            PadConfig.fillItemIcons(PadSettings.currentPad.items,
                                app.getAppCache());
            final OverlayGlassPad glassPad;
            if ((glassPad = service.glassPad) != null) {
                // refresh the oshinagaki contents
                final OverlayOshinagaki oshi = glassPad.oshinagakiView;
                // The hash is reset whenever a slot is selected and lastOshi is 1. The view is
                // rebuilt only while it is attached.
                if (oshi != null
                    && glassPad.lastSlot >= 0
                    && glassPad.flickSource == 1) {
                    oshi.setContentsHashCode(0);
                    if (oshi.attached) {
                        glassPad.resolveFlick(glassPad.flickSource,
                                                  glassPad.lastSlot,
                                                  glassPad.slideDirection);
                    }
                }
                // refresh the pad
                glassPad.postRefresh(service.handler);
            }
            // trim the loader caches down to 24 entries
            final AppInfoLoader loader = app.getAppCache();
            // The first keys in recentList are removed from both caches until 24 remain. For
            // example, 30 keys gives rest 6, so the first six go. With 24 or fewer keys, nothing
            // is removed.
            if (!loader.searching) {
                final int size = 24;
                final int rest = loader.recentList.size() - size;
                if (rest > 0) {
                    synchronized (loader.pendingPackages) {
                        for (int i = 0; i < rest; ++i) {
                            final String pkg = loader.recentList.removeFirst();
                            loader.iconCache.remove(pkg);
                            loader.labelCache.remove(pkg);
                        } // FOR i
                    } // LOCK
                }
            }
        } // app exists
    }

    public CacheTrimTask(final AccService _service) { service = _service; }
}

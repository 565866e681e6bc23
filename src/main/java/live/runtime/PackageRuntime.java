/*
 * Chooses the local page a web view should load and applies package updates in the background.
 * readyEntryUrl resolves the entry once through resolveEntry and caches the URL in entryUrl;
 * resolveEntry resets the stored state to the bundled version when the current one is missing or
 * incomplete, and any failure yields the bundled asset page. silentUpdate reads the current
 * version and code under lock and lets PackageUpdater check and install outside it. Back under
 * lock, it records the new state, prunes version directories other than current, previous and
 * bundled, and resolves the entry again.
 */
package live.runtime;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import kotlin.jvm.functions.Function0;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import logging.LiveLogger;

import org.json.JSONException;

public final class PackageRuntime {
  public static final PackageRuntimeCompanion COMPANION = new PackageRuntimeCompanion(null);
  public final Context appContext;
  public final PackageStore store;
  public final PackageInstaller installer;
  public final PackageUpdater updater;
  /**
   * Held around resolveEntry and around each state read or write in silentUpdate, so a resolution
   * never sees a half-applied update.
   */
  public final Object lock = new Object();
  /**
   * Null until the first resolution; after that it holds the URL that readyEntryUrl returns
   * without locking.
   */
  public final AtomicReference<String> entryUrl = new AtomicReference<String>(null);
  public final AtomicBoolean updating = new AtomicBoolean(false);

  public PackageRuntime(Context context,
                        Function0<String> baseUrlProvider,
                        Function0<Unit> onBeforeCheck) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(baseUrlProvider, "baseUrlProvider");
    appContext = context.getApplicationContext();
    Intrinsics.checkNotNullExpressionValue(appContext, "appContext");
    store = new PackageStore(appContext);
    Intrinsics.checkNotNullExpressionValue(appContext, "appContext");
    installer = new PackageInstaller(appContext, store);
    updater = new PackageUpdater(baseUrlProvider, store, installer, onBeforeCheck);
  }

  public final String currentVersion() {
    return store.currentVersion();
  }

  public final String readyEntryUrl() {
    // This is the fast path, which skips the lock. The second read inside the lock stops two
    // racing first calls from both resolving.
    String cached = entryUrl.get();
    if (cached != null) return cached;

    String current;
    synchronized (lock) {
      current = entryUrl.get();
      if (current == null) {
        String entry;
        try {
          entry = resolveEntry();
        }
        catch (Throwable e) {
          LiveLogger.INSTANCE.error("PackageRuntime", "ensureReady failed, asset fallback", e);
          // The asset fallback is cached too, so readyEntryUrl does not retry; only silentUpdate
          // replaces it.
          entry = "file:///android_asset/live_h5/index.html";
        }
        entryUrl.set(entry);
        return entry;
      }
    }
    return current;
  }

  public final void upgradeBundled(String bundledVersion, String currentVersion) throws IOException, JSONException {
    // A stored positive version code means a server package is recorded, and then the bundled
    // version never overrides it.
    if (store.versionCode() > 0L) return;
    // Promotes the bundled version when three things hold: it differs from current, its directory
    // is complete, and current is an installed directory. E.g. bundled "2.0" with installed
    // current "1.0" gives current "2.0", previous "1.0", code 0.
    if (!Intrinsics.areEqual(currentVersion, bundledVersion) &&
         store.isValidVersion(bundledVersion) &&
         store.listInstalledVersions().contains(store.sanitizeVersion(currentVersion))) {
      store.saveState(bundledVersion, currentVersion, 0L);
      LiveLogger.INSTANCE.infoTagged("PackageRuntime", "bundled upgraded " + currentVersion + " → " + bundledVersion);
    }
  }

  public final void clearCache() {
    updater.clearCaches();
  }

  public final void preload() { silentUpdate(); }

  public final void silentUpdate() {
    if (!updating.compareAndSet(false, true)) {
      LiveLogger.INSTANCE.debug("PackageRuntime", "silent update already started — skip");
      return;
    }
    try {
      // Resolving first lets resolveEntry repair or reset the stored state before it is read
      // below.
      readyEntryUrl();
      Pair<String, Long> current;
      synchronized (lock) {
        String currentVersion = store.currentVersion();
        current = TuplesKt.to(currentVersion != null ? currentVersion : "", store.versionCode());
      }

      String cur = current.getFirst();
      long code = current.getSecond();

      LiveLogger logger = LiveLogger.INSTANCE;
      logger.infoTagged("PackageRuntime", "silent update start current=" + cur + " code=" + code);
      String checkVersion = StringsKt.isBlank(cur) ? installer.bundledVersion() : cur;
      // The network check and install run outside the lock, so readyEntryUrl is not blocked by a
      // slow download.
      RemotePackageInfo info = updater.prepareUpdate(checkVersion, code);
      // Null covers several cases: a blank API base, no release, no update flagged, or an already
      // matching version and code.
      if (info == null) {
        logger.infoTagged("PackageRuntime", "silent update: no change");
        return;
      }
      synchronized (lock) {
        String previous = store.currentVersion();
        // previous is the version being replaced, so saveState copies its code into
        // previousVersionCode.
        if (previous == null) previous = cur;
        store.saveState(info.getVersion(), previous, info.getVersionCode());
        String bundled;
        try {
          bundled = installer.bundledVersion();
        }
        catch (Throwable th) {
          // A failing bundled lookup only drops it from the kept set and does not abort the
          // update.
          bundled = null;
        }
        // Pruning deletes every staging directory and every version directory whose name is not in
        // this set.
        Set<String> safe = NonBlankStringsKt.toNonBlankSet(store.currentVersion(), store.previousVersion(), bundled);
        store.pruneVersions(safe);
        String entry = resolveEntry();
        entryUrl.set(entry);
        LiveLogger.INSTANCE
            .infoTagged("PackageRuntime", "silent update applied current=" + info.getVersion() + " code=" + info.getVersionCode() + " previous=" + previous + " entry=" + entry);
      }
    }
    catch (Throwable e) {
      // Errors from any step end here and do not reach the caller, including the network check,
      // the install and the state write.
      LiveLogger.warn$default(LiveLogger.INSTANCE, "PackageRuntime", "silent update failed, keep current: " + e.getMessage(), null, 4, null);
      // Only a failed run releases the flag, so a later call may retry.
      updating.set(false);
    }
  }

  public final String resolveEntry() throws IOException, JSONException {
    String bundled = installer.bundledVersion();
    String current = store.currentVersion();
    // A missing, blank or incomplete current version resets state to the bundled version, with no
    // previous and code 0.
    if (current == null || StringsKt.isBlank(current) || !store.isValidVersion(current)) {
      store.saveState(bundled, null, 0L);
      LiveLogger.INSTANCE.infoTagged("PackageRuntime", "current → bundled " + bundled);
      current = bundled;
    } else if (!Intrinsics.areEqual(current, bundled) && !store.isValidVersion(current)) {
      store.saveState(bundled, current, 0L);
      current = bundled;
    }

    // May promote the bundled version when no server package is recorded.
    upgradeBundled(bundled, current != null ? current : bundled);

    // Re-read because upgradeBundled may have changed the stored current version.
    String target = store.currentVersion();
    if (target == null) target = bundled;
    if (!store.isValidVersion(target)) {
      LiveLogger.warn$default(LiveLogger.INSTANCE, "PackageRuntime", "current invalid, asset fallback", null, 4, null);
      return "file:///android_asset/live_h5/index.html";
    }

    // The manifest's entry path is resolved inside the target version directory.
    PackageManifest manifest = installer.readManifest(target);
    File entryFile = store.versionEntryFile(target, manifest.getEntry());
    if (!entryFile.isFile()) {
      LiveLogger.warn$default(LiveLogger.INSTANCE, "PackageRuntime", "entry missing, asset fallback", null, 4, null);
      return "file:///android_asset/live_h5/index.html";
    }
    String url = toFileUrl(entryFile);
    LiveLogger.INSTANCE.infoTagged("PackageRuntime", "load package version=" + target + " entry=" + url);
    return url;
  }

  public final String toFileUrl(File file) {
    String path = file.getAbsolutePath();
    Intrinsics.checkNotNull(path);
    if (StringsKt.startsWith(path, "/", false)) {
      return "file://" + path;
    }
    return "file:///" + path;
  }

  public static final class PackageRuntimeCompanion {
    public PackageRuntimeCompanion(DefaultConstructorMarker marker) {
      this();
    }

    public PackageRuntimeCompanion() {
    }
  }
}

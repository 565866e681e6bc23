/*
 * Keeps the on-disk layout for downloaded web packages under files/live_runtime. Each sanitized
 * version name gets one directory in packages, with transient .staging siblings beside them. There
 * is also a reused download zip and a state record of the current and previous versions with their
 * codes. saveState writes that record to state.json and mirrors it in SharedPreferences. Each
 * getter reads state.json first and falls back to the preferences when the file is absent or
 * unreadable or the field is blank or missing. isValidVersion, listInstalledVersions and
 * pruneVersions all work on sanitized directory names.
 */
package live.runtime;

import kotlin.collections.CollectionsKt;

import kotlin.io.FilesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class PackageStore {
  public static final PackageStoreCompanion COMPANION = new PackageStoreCompanion(null);
  public final File rootDir;
  public final File packagesDir;
  public final File downloadDir;
  public final File stateFile;
  public final SharedPreferences prefs;

  public PackageStore(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    // Directories are created up front so later writes find their parents; mkdirs results are not
    // checked.
    File base = new File(context.getFilesDir(), "live_runtime");
    base.mkdirs();
    rootDir = base;
    File packages = new File(rootDir, "packages");
    packages.mkdirs();
    packagesDir = packages;
    File download = new File(rootDir, "download");
    download.mkdirs();
    downloadDir = download;
    stateFile = new File(rootDir, "state.json");
    SharedPreferences sharedPreferences = context.getSharedPreferences("live_runtime_state", Context.MODE_PRIVATE);
    Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
    prefs = sharedPreferences;
  }

  public final String currentVersion() {
    // optString gives "" for a missing key, and the blank check then sends the read to the
    // preferences.
    String value = readState().optString("current");
    Intrinsics.checkNotNull(value);
    if (StringsKt.isBlank(value)) {
      value = null;
    }
    return value == null ? prefs.getString("current_version", null) : value;
  }

  public final String previousVersion() {
    JSONObject state = readState();
    // org.json's optString turns a JSON null into the text "null", so an explicit null previous is
    // mapped to "" first.
    String value = state.isNull("previous") ? "" : state.optString("previous");
    Intrinsics.checkNotNull(value);
    if (StringsKt.isBlank(value)) {
      value = null;
    }
    return value == null ? prefs.getString("previous_version", null) : value;
  }

  public final long versionCode() {
    // -1 marks a missing field, so a stored 0 is returned as is; only a missing field reads the
    // preferences.
    long fromState = readState().optLong("currentVersionCode", -1L);
    return fromState >= 0 ? fromState : prefs.getLong("current_version_code", 0L);
  }

  public final void saveState(String version, String previous, long currentVersionCode) throws IOException, JSONException {
    Intrinsics.checkNotNullParameter(version, "version");
    // Reads the old state before overwriting it. E.g. with current "1.0" at code 5,
    // saveState("1.1", "1.0", 6) stores previousVersionCode 5. A null, blank or different previous
    // stores 0.
    long previousVersionCode = previous != null && !StringsKt.isBlank(previous) && Intrinsics.areEqual(previous, currentVersion())
        ? versionCode()
        : 0L;
    JSONObject json = new JSONObject()
        .put("current", version)
        .put("previous", previous != null ? previous : JSONObject.NULL)
        .put("currentVersionCode", currentVersionCode)
        .put("previousVersionCode", previousVersionCode)
        .put("updatedAt", System.currentTimeMillis());
    // state.json is written synchronously, while the preferences copy below is committed
    // asynchronously by apply.
    FilesKt.writeText(stateFile, json.toString(), Charsets.UTF_8);
    prefs.edit()
        .putString("current_version", version)
        .putString("previous_version", previous)
        .putLong("current_version_code", currentVersionCode)
        .putLong("previous_version_code", previousVersionCode)
        .apply();
  }

  public final void pruneVersions(Set<String> keep) {
    Intrinsics.checkNotNullParameter(keep, "keep");
    File[] files = packagesDir.listFiles();
    if (files != null) {
      for (File file : files) {
        // Plain files in packages are never deleted here.
        if (file.isDirectory()) {
          String name = file.getName();
          Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
          // Names in keep are compared after sanitizing, e.g. keep "1.0 beta" protects the
          // directory "1.0_beta".
          String version = StringsKt.removeSuffix(name, ".staging");
          boolean isStaging = StringsKt.endsWith(name, ".staging", false);
          // Staging directories are always deleted; other directories survive only when their name
          // is the sanitized form of a name in keep.
          if (isStaging || !keep.stream().map(this::sanitizeVersion).anyMatch(version::equals)) {
            Intrinsics.checkNotNull(file);
            deleteFileOrDir(file);
          }
        }
      }
    }
  }

  public final File downloadTempFile() {
    // The same path serves every download, so a leftover file must be removed before reuse.
    return new File(downloadDir, "package.tmp.zip");
  }

  public final File stagingDir(String version) {
    Intrinsics.checkNotNullParameter(version, "version");
    // E.g. version "2.0" gives packages/2.0.staging, which listInstalledVersions skips.
    return new File(packagesDir, sanitizeVersion(version) + ".staging");
  }

  public final File versionDir(String version) {
    Intrinsics.checkNotNullParameter(version, "version");
    return new File(packagesDir, sanitizeVersion(version));
  }

  public final File versionEntryFile(String version, String entry) {
    Intrinsics.checkNotNullParameter(version, "version");
    Intrinsics.checkNotNullParameter(entry, "entry");
    return new File(versionDir(version), entry);
  }

  public final boolean isValidVersion(String version) {
    Intrinsics.checkNotNullParameter(version, "version");
    // Only checks that manifest.json and index.html exist as regular files, not what they contain.
    File root = versionDir(version);
    if (!root.isDirectory()) return false;
    File manifest = new File(root, "manifest.json");
    File index = new File(root, "index.html");
    return manifest.isFile() && index.isFile();
  }

  /**
   * Returns directory names, which are sanitized forms, so callers compare them with
   * sanitizeVersion of a version. The list is empty when packages cannot be listed.
   */
  public final List<String> listInstalledVersions() {
    File[] files = packagesDir.listFiles();
    List<String> versions = null;
    if (files != null) {
      List<File> packageDirs = new ArrayList<File>();

      for (File file : files) {
        if (file.isDirectory()) {
          String name = file.getName();
          Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
          if (!StringsKt.endsWith(name, ".staging", false)) {
            packageDirs.add(file);
          }
        }
      }

      versions = new ArrayList<String>(CollectionsKt.collectionSizeOrDefault(packageDirs, 10));

      for (File dir : packageDirs) {
        versions.add(dir.getName());
      }
    }

    return versions != null ? versions : CollectionsKt.emptyList();
  }

  public final String sanitizeVersion(String version) {
    // Each run of characters other than letters, digits, underscore, dot and hyphen becomes one
    // underscore, e.g. "v1 2+3" gives "v1_2_3".
    return new Regex("[^\\w.\\-]+").replace(version, "_");
  }

  public final JSONObject readState() {
    try {
      // Any read or parse failure gives an empty object, which sends every getter to the
      // preferences.
      if (!stateFile.isFile()) return new JSONObject();
      return new JSONObject(FilesKt.readText(stateFile, Charsets.UTF_8));
    }
    catch (Exception e) {
      return new JSONObject();
    }
  }

  public final void deleteFileOrDir(File file) {
    if (!file.exists()) return;
    if (!file.isDirectory()) {
      file.delete();
      return;
    }
    // walkBottomUp yields children before their parent, so each directory is empty by the time it
    // is deleted; failed deletes are ignored.
    Iterator<File> iterator = FilesKt.walkBottomUp(file).iterator();

    while (iterator.hasNext()) {
      iterator.next().delete();
    }
  }

  public static final class PackageStoreCompanion {
    public PackageStoreCompanion(DefaultConstructorMarker marker) {
      this();
    }

    public PackageStoreCompanion() {
    }
  }
}

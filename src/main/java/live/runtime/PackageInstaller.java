/*
 * Installs H5 package versions and reads their manifests. bundledVersion reads the version shipped
 * in assets, and readManifest reads the entry page of an installed version. install verifies a zip
 * against its expected SHA-256, then unpacks it into the directories PackageStore gives for that
 * version.
 */
package live.runtime;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads manifests (the bundled one in assets/live_h5, installed ones under the version directory)
 * and installs a downloaded zip: SHA-256 check, unzip into the version's staging directory, then
 * the staging directory becomes the version directory.
 */
public final class PackageInstaller {
  public final Context appContext;
  public final PackageStore store;

  public PackageInstaller(Context appContext, PackageStore store) {
    Intrinsics.checkNotNullParameter(appContext, "appContext");
    Intrinsics.checkNotNullParameter(store, "store");
    this.appContext = appContext;
    this.store = store;
  }

  public final String bundledVersion() throws IOException, JSONException {
    // getString throws JSONException when the bundled manifest has no version.
    try (InputStream in = appContext.getAssets().open("live_h5/manifest.json")) {
      return new JSONObject(new String(ByteStreamsKt.readBytes(in), Charsets.UTF_8)).getString("version");
    }
  }

  public final PackageManifest readManifest(String version) throws IOException, JSONException {
    JSONObject json = new JSONObject(FilesKt.readText(new File(store.versionDir(version), "manifest.json"), Charsets.UTF_8));
    // A manifest without entry opens index.html.
    return new PackageManifest(json.optString("entry", "index.html"));
  }

  public final void install(String version, File zip, String sha256) throws IOException, NoSuchAlgorithmException {
    String actual = sha256Hex(zip);
    // The check runs before anything is touched; surrounding spaces and letter case in the
    // expected value are ignored.
    if (!actual.equalsIgnoreCase(sha256.trim())) {
      throw new IOException("sha256 mismatch for " + version + ": expected " + sha256 + ", got " + actual);
    }
    File staging = store.stagingDir(version);
    // Leftovers of an earlier unpack into this staging directory are removed first.
    store.deleteFileOrDir(staging);
    staging.mkdirs();
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        File out = new File(staging, entry.getName());
        if (entry.isDirectory()) {
          out.mkdirs();
          continue;
        }
        // Parents are created here because a zip may list files without their directory entries.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
          // copyTo stops at the end of the current entry, since ZipInputStream reads only that
          // entry.
          ByteStreamsKt.copyTo(in, fos, ConstantsKt.DEFAULT_BUFFER_SIZE);
        }
      }
    }
    File target = store.versionDir(version);
    // The old version directory is deleted before the rename, so briefly no copy of this version
    // exists; on a failed rename the staging directory stays.
    store.deleteFileOrDir(target);
    if (!staging.renameTo(target)) throw new IOException("cannot move " + staging + " to " + target);
  }

  private static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[8192];
      for (int n = in.read(buffer); n > 0; n = in.read(buffer)) digest.update(buffer, 0, n);
    }
    StringBuilder hex = new StringBuilder();
    // Two lowercase digits per byte, with a byte of -1 printing as ff, make a 64-character string.
    for (byte b : digest.digest()) hex.append(String.format("%02x", b));
    return hex.toString();
  }
}

/*
 * Checks the server for a newer web package and brings it onto disk when needed. prepareUpdate
 * runs the optional hook and gets release data from fetchRemoteVersion. It returns null when there
 * is no release or the package is already current. It returns the release without downloading when
 * that version's directory is already valid. Otherwise it downloads the zip into the store's temp
 * file and hands it to PackageInstaller with its SHA-256. A non-null result means the caller
 * should record that release as current. One OkHttpClient carries every download, and clearCaches
 * cancels its calls and evicts its pooled connections.
 */
package live.runtime;

import kotlin.Unit;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

import logging.LiveLogger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.domain.ClientReleaseInfo;
import app.domain.VersionCheckResponse;
import api.client.ApiClient;

public final class PackageUpdater {
  public static final PackageUpdaterCompanion COMPANION = new PackageUpdaterCompanion(null);
  public final Function0<String> baseUrlProvider;
  public final PackageStore store;
  public final PackageInstaller installer;
  public final Function0<Unit> onBeforeCheck;
  public final OkHttpClient httpClient;

  public PackageUpdater(Function0<String> baseUrlProvider,
                        PackageStore store,
                        PackageInstaller installer,
                        Function0<Unit> onBeforeCheck) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
    Intrinsics.checkNotNullParameter(baseUrlProvider, "baseUrlProvider");
    Intrinsics.checkNotNullParameter(store, "store");
    Intrinsics.checkNotNullParameter(installer, "installer");
    this.baseUrlProvider = baseUrlProvider;
    this.store = store;
    this.installer = installer;
    this.onBeforeCheck = onBeforeCheck;
    // Allows 20 s to connect and 60 s of inactivity between reads or writes, so a slow but steady
    // download is not cut off by these.
    httpClient = new OkHttpClient.Builder()
        .connectTimeout(20L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .writeTimeout(60L, TimeUnit.SECONDS)
        .build();
  }

  public final RemotePackageInfo prepareUpdate(String currentVersion, long currentVersionCode) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, JSONException {
    Intrinsics.checkNotNullParameter(currentVersion, "currentVersion");
    // The hook runs before every check, even when the check then stops at a blank API base.
    if (onBeforeCheck != null) {
      onBeforeCheck.invoke();
    }
    RemotePackageInfo remote = fetchRemoteVersion(currentVersionCode);
    if (remote == null) return null;

    LiveLogger logger = LiveLogger.INSTANCE;
    logger.infoTagged("PackageUpdater", "remote version=" + remote.getVersion() + " code=" + remote.getVersionCode() +
             " current=" + currentVersion + " code=" + currentVersionCode + " force=" + remote.getForceUpdate());

    // A remote code of 0 never counts as up to date here. Remote ("1.2", 7) against current
    // ("1.2", 7) returns null, while ("1.2", 0) goes on.
    if (remote.getVersionCode() > 0L && remote.getVersionCode() == currentVersionCode && Intrinsics.areEqual(remote.getVersion(), currentVersion)) {
      logger.infoTagged("PackageUpdater", "already up to date");
      return null;
    }

    // Same name with a different code and a complete directory: nothing is downloaded, and the
    // caller only stores the new code.
    if (Intrinsics.areEqual(remote.getVersion(), currentVersion) && store.isValidVersion(remote.getVersion())) {
      logger.infoTagged("PackageUpdater", "same version name already on disk, refresh code only");
      return remote;
    }

    // Covers switching to a version still on disk, such as the kept previous one.
    if (store.isValidVersion(remote.getVersion())) {
      logger.infoTagged("PackageUpdater", "remote version already on disk, switch only");
      return remote;
    }

    File tmpZip = store.downloadTempFile();
    // Clears a leftover zip from an earlier run.
    if (tmpZip.exists()) tmpZip.delete();
    downloadTo(remote.getDownloadUrl(), tmpZip);
    // The zip is deleted whether install succeeds or throws; a download failure propagates before
    // install is reached.
    try {
      installer.install(remote.getVersion(), tmpZip, remote.getSha256());
    }
    finally {
      tmpZip.delete();
    }
    return remote;
  }

  public final void clearCaches() {
    httpClient.dispatcher().cancelAll();
    httpClient.connectionPool().evictAll();
  }

  public final RemotePackageInfo fetchRemoteVersion(long currentVersionCode) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, JSONException {
    // Trailing slashes are dropped so the path joins with a single slash; a base "x/" becomes
    // "x/user/api/v1".
    String apiBase = StringsKt.trimEnd(baseUrlProvider.invoke(), '/');
    if (StringsKt.isBlank(apiBase)) {
      LiveLogger.warn$default(LiveLogger.INSTANCE, "PackageUpdater", "api base empty — skip version check", null, 4, null);
      return null;
    }

    // A new client is built for each check; nullString is passed as its provider and always
    // returns null.
    ApiClient api = new ApiClient(apiBase + "/user/api/v1", PackageUpdater::nullString, null, null, 12, null);
    JSONObject payload = new JSONObject()
        .put("platform", "android")
        .put("version_code", RangesKt.coerceAtLeast(currentVersionCode, 0L));

    JSONObject json = api.post("/client/version", payload, false);
    VersionCheckResponse resp = VersionCheckResponse.COMPANION.fromJson(json);
    LiveLogger logger = LiveLogger.INSTANCE;
    ClientReleaseInfo logged = resp.getLatest();
    logger.debug("PackageUpdater", "client/version update_available=" + resp.isUpdateAvailable() +
             " force_update=" + resp.isForceUpdate() + " latest=" + (logged != null ? logged.getVersion() : null));

    ClientReleaseInfo latest = resp.getLatest();
    if (latest == null) {
      logger.infoTagged("PackageUpdater", "no published release — keep current");
      return null;
    }

    // force_update alone is enough to go on, even when update_available is false.
    if (!resp.isUpdateAvailable() && !resp.isForceUpdate()) {
      logger.infoTagged("PackageUpdater", "update not available");
      return null;
    }

    // The force flag is taken from the response, not from the release record.
    return RemotePackageInfo.COMPANION.fromRelease(latest, resp.isForceUpdate());
  }

  public final void downloadTo(String url, File out) throws FileNotFoundException {
    try {
      LiveLogger logger = LiveLogger.INSTANCE;
      logger.infoTagged("PackageUpdater", "download " + url);
      Request request = new Request.Builder().url(url).get().build();
      // Blocks the calling thread until the response headers arrive.
      Response response = httpClient.newCall(request).execute();
      try {
        // Any non-2xx status aborts before the output file is opened.
        if (!response.isSuccessful()) {
          throw new IllegalStateException("download http " + response.code());
        }
        ResponseBody body = response.body();
        if (body == null) {
          throw new IllegalStateException("download empty body");
        }
        File parent = out.getParentFile();
        if (parent != null) {
          parent.mkdirs();
        }
        // Truncates any existing file at out.
        FileOutputStream fos = new FileOutputStream(out);
        try {
          InputStream in = body.byteStream();
          try {
            ByteStreamsKt.copyTo(in, fos, ConstantsKt.DEFAULT_BUFFER_SIZE);
          }
          catch (Throwable th) {
            try {
              throw th;
            }
            catch (Throwable th2) {
              // Closes the stream and attaches any close failure to the original error, then
              // rethrows it. The same pattern repeats for the file and the response.
              CloseableKt.closeFinally(in, th);
              throw th2;
            }
          }
          // Closing order is input stream, then file, then response.
          CloseableKt.closeFinally(in, null);
        }
        catch (Throwable th) {
          try {
            throw th;
          }
          catch (Throwable th2) {
            CloseableKt.closeFinally(fos, th);
            throw th2;
          }
        }
        CloseableKt.closeFinally(fos, null);
      }
      catch (Throwable th) {
        try {
          throw th;
        }
        catch (Throwable th2) {
          CloseableKt.closeFinally(response, th);
          throw th2;
        }
      }
      CloseableKt.closeFinally(response, null);
      // out.length() is read only after every stream is closed, so it is the full written size.
      logger.infoTagged("PackageUpdater", "download done size=" + out.length());
    }
    catch (Throwable undeclared) {
      // Rethrows the original throwable unchanged, so IOException and IllegalStateException reach
      // callers despite the narrower throws clause.
      throw rethrowUnchecked(undeclared);
    }
  }

  /**
   * Always returns null; used only as a function reference for ApiClient.
   */
  private static final String nullString() {
    return null;
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call, and the erased cast cannot fail. So the
    // throwable leaves as is and no value is ever returned.
    throw (T) thrown;
  }

  public static final class PackageUpdaterCompanion {
    public PackageUpdaterCompanion(DefaultConstructorMarker marker) {
      this();
    }

    public PackageUpdaterCompanion() {
    }
  }
}

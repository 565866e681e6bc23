/*
 * Holds one server release as the updater uses it: version name, numeric code, download URL,
 * expected SHA-256, force flag and minimum supported code. The companion's fromRelease builds it
 * from a ClientReleaseInfo, and equals, hashCode and toString cover all six fields.
 */
package live.runtime;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.domain.ClientReleaseInfo;

public final class RemotePackageInfo {
  public static final RemotePackageInfoCompanion COMPANION = new RemotePackageInfoCompanion(null);
  public final String version;
  public final long versionCode;
  public final String downloadUrl;
  public final String sha256;
  public final boolean forceUpdate;
  public final long minSupportedVersionCode;

  public RemotePackageInfo(String version, long versionCode, String downloadUrl, String sha256, boolean forceUpdate, long minSupportedVersionCode) {
    // version, downloadUrl and sha256 must be non-null; a null one throws here, including one
    // passed in by fromRelease.
    Intrinsics.checkNotNullParameter(version, "version");
    Intrinsics.checkNotNullParameter(downloadUrl, "downloadUrl");
    Intrinsics.checkNotNullParameter(sha256, "sha256");
    this.version = version;
    this.versionCode = versionCode;
    this.downloadUrl = downloadUrl;
    this.sha256 = sha256;
    this.forceUpdate = forceUpdate;
    this.minSupportedVersionCode = minSupportedVersionCode;
  }

  public final String getDownloadUrl() {
    return downloadUrl;
  }

  public final boolean getForceUpdate() {
    return forceUpdate;
  }

  public final String getSha256() {
    return sha256;
  }

  public final String getVersion() {
    return version;
  }

  public final long getVersionCode() {
    return versionCode;
  }

  @Override
  public boolean equals(Object other) {
    // Equality is field by field, so two releases that differ only in minSupportedVersionCode are
    // not equal.
    if (this == other) return true;
    if (!(other instanceof RemotePackageInfo)) return false;
    RemotePackageInfo it = (RemotePackageInfo) other;
    if (!Intrinsics.areEqual(version, it.version)) return false;
    if (versionCode != it.versionCode) return false;
    if (!Intrinsics.areEqual(downloadUrl, it.downloadUrl)) return false;
    if (!Intrinsics.areEqual(sha256, it.sha256)) return false;
    if (forceUpdate != it.forceUpdate) return false;
    return minSupportedVersionCode == it.minSupportedVersionCode;
  }

  @Override
  public int hashCode() {
    // Uses the same fields in the same order as equals, combined with the usual 31 multiplier, so
    // equal objects hash alike.
    int result = version.hashCode();
    result = result * 31 + Long.hashCode(versionCode);
    result = result * 31 + downloadUrl.hashCode();
    result = result * 31 + sha256.hashCode();
    result = result * 31 + Boolean.hashCode(forceUpdate);
    result = result * 31 + Long.hashCode(minSupportedVersionCode);
    return result;
  }

  @Override
  public String toString() {
    // Includes the download URL and hash, so logging this value logs them too.
    return "RemotePackageInfo(version=" + version + ", versionCode=" + versionCode + ", downloadUrl=" + downloadUrl + ", sha256=" + sha256 +
         ", forceUpdate=" + forceUpdate + ", minSupportedVersionCode=" + minSupportedVersionCode + ")";
  }

  public static final class RemotePackageInfoCompanion {
    public RemotePackageInfoCompanion(DefaultConstructorMarker marker) {
      this();
    }

    public final RemotePackageInfo fromRelease(ClientReleaseInfo latest, boolean forceUpdate) {
      Intrinsics.checkNotNullParameter(latest, "latest");
      // forceUpdate comes from the argument, not from latest, so the response-level flag decides
      // it.
      return new RemotePackageInfo(latest.getVersion(), latest.getVersionCode(), latest.getDownloadUrl(), latest.getSha256(), forceUpdate, latest.getMinSupportedVersionCode());
    }

    public RemotePackageInfoCompanion() {
    }
  }
}

package live.runtime;

import kotlin.jvm.internal.Intrinsics;

/**
 * A package's manifest.json: its version and the entry page, a path under the version directory.
 */
public final class PackageManifest {
  public final String version;
  public final String entry;

  public PackageManifest(String version, String entry) {
    Intrinsics.checkNotNullParameter(entry, "entry");
    this.version = version;
    this.entry = entry;
  }

  public final String getVersion() {
    return version;
  }

  public final String getEntry() {
    return entry;
  }
}

package live.runtime;

import kotlin.jvm.internal.Intrinsics;

/**
 * A package's manifest.json: the entry page, a path under the version directory.
 */
public final class PackageManifest {
  /**
   * A path relative to the version directory; readManifest uses index.html when manifest.json
   * names none.
   */
  public final String entry;

  public PackageManifest(String entry) {
    Intrinsics.checkNotNullParameter(entry, "entry");
    this.entry = entry;
  }

  public final String getEntry() {
    return entry;
  }
}

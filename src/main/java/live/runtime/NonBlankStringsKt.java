package live.runtime;

import collections.ArrayExtKt;
import collections.ListExtKt;

import text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public final class NonBlankStringsKt {
  public static final Set<String> toNonBlankSet(String... values) {
    return filterNonBlank(values);
  }

  /**
   * Drops blank strings. Duplicates collapse, so current equal to bundled yields one entry.
   */
  public static final Set<String> filterNonBlank(String... values) {
    Iterable<String> items = ArrayExtKt.asIterable(values);
    Collection<String> nonBlank = new ArrayList<String>();

    for (String item : items) {
      if (!TextUtils.isBlank(item)) {
        nonBlank.add(item);
      }
    }

    return ListExtKt.toSet(nonBlank);
  }
}

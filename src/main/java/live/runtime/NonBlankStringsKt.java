/*
 * Keeps the non-blank strings of a varargs array, in input order, and returns them as a set, so
 * whitespace-only entries vanish and duplicates collapse.
 */
package live.runtime;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public final class NonBlankStringsKt {
  public static final Set<String> toNonBlankSet(String... values) {
    return filterNonBlank(values);
  }

  public static final Set<String> filterNonBlank(String... values) {
    Iterable<String> items = ArraysKt.asIterable(values);
    Collection<String> nonBlank = new ArrayList<String>();

    for (String item : items) {
      if (!StringsKt.isBlank(item)) {
        nonBlank.add(item);
      }
    }

    // E.g. ("1.2", " ", "1.2") yields {"1.2"}.
    return CollectionsKt.toSet(nonBlank);
  }
}

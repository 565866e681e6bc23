/*
 * Holds a single mutable static int resource id that callers may read or reassign.
 */
package almefen;

public final class ResourceIds {
    public static int loadingIconId = 2131165280;
}

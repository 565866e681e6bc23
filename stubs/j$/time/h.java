// Stand-in for a class of the desugared Java runtime that MainActivity calls by reflection at start; it does
// nothing here, so onCreate finishes.
package j$.time;

public final class h {
    private h() {
    }

    public static void convertCharset() {
    }
}

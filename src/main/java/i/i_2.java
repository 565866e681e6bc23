/*
 * Holds five public, non-`final` static `int` fields.
 */
package i;

public final class i_2 {
    public static int a = 2131755012;

    public static int b = 2131755294;

    public static int c = 2131755303;

    public static int d = 2131755306;

    public static int e = 2131755307;
}

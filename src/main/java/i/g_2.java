/*
 * Holds public static `int` fields that are not `final`. Readers get the current value at runtime,
 * and any code may reassign them.
 */
package i;

public final class g_2 {
    public static int a = 2131427328;

    public static int b = 2131427330;

    public static int c = 2131427331;

    public static int d = 2131427333;

    public static int e = 2131427339;

    public static int f = 2131427340;

    public static int g = 2131427341;

    public static int h = 2131427342;

    public static int i = 2131427343;

    public static int j = 2131427344;

    public static int k = 2131427345;

    public static int l = 2131427346;

    public static int m = 2131427347;

    public static int n = 2131427349;

    public static int o = 2131427350;

    public static int p = 2131427351;

    public static int q = 2131427352;

    public static int r = 2131427353;

    public static int s = 2131427355;

    /**
     * `t` breaks the run: it sits far above `s` while the earlier fields step by one or two.
     */
    public static int t = 2131427405;
}

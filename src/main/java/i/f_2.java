/*
 * Holds a set of public static `int` values. The fields are not `final`, so they are not
 * compile-time constants: other classes read the current value at runtime instead of inlining it,
 * and any code can reassign them.
 */
package i;

public final class f_2 {
    /**
     * Values rise with field order from `a` to `P`, though not by a steady step.
     */
    public static int a = 2131230760;

    public static int b = 2131230761;

    /**
     * The value skips from `c` to `d` by three, so the numbers are not contiguous.
     */
    public static int c = 2131230762;

    public static int d = 2131230765;

    public static int e = 2131230766;

    public static int f = 2131230769;

    public static int g = 2131230775;

    public static int h = 2131230777;

    public static int i = 2131230778;

    public static int j = 2131230786;

    public static int k = 2131230802;

    public static int l = 2131230814;

    public static int m = 2131230815;

    public static int n = 2131230816;

    public static int o = 2131230817;

    public static int p = 2131230818;

    public static int q = 2131230822;

    public static int r = 2131230842;

    public static int s = 2131230878;

    public static int t = 2131230889;

    public static int u = 2131230908;

    public static int v = 2131230909;

    public static int w = 2131230910;

    public static int x = 2131230913;

    public static int y = 2131230914;

    public static int z = 2131230915;

    public static int A = 2131230916;

    public static int B = 2131230917;

    public static int C = 2131230918;

    public static int D = 2131230919;

    public static int E = 2131230920;

    public static int F = 2131230924;

    public static int G = 2131230928;

    public static int H = 2131230931;

    public static int I = 2131230937;

    /**
     * `J` is followed by a jump of twenty to `K`, the largest gap between neighbours here.
     */
    public static int J = 2131230938;

    public static int K = 2131230958;

    public static int L = 2131230959;

    public static int M = 2131230961;

    public static int N = 2131230962;

    public static int O = 2131230963;

    public static int P = 2131230965;
}

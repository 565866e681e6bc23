package live.feed;

public final class ComparisonKt {

    /**
     * False when released or not yet prepared; otherwise op must equal current.
     */
    final public static boolean matches(boolean released, int op, int current, boolean prepared) {
        if (released || !prepared) {
            return false;
        }
        return op == current;
    }
}

package unnamed;

public final class zc {
    private zc() {
    }

    /** Initial capacity of a hash map that holds {@code n} entries without growing. */
    public static int l(int n) {
        if (n < 3) {
            return n + 1;
        }
        return n < (1 << 30) ? (int) (n / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }
}

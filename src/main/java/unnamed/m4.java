package unnamed;

/** Marker passed to {@code MainActivity.Companion}'s public constructor. */
public final class m4 {
    private m4() {
    }
}

package unnamed;

/** A pair: {@code c} is the first value, {@code d} the second. */
public final class je {
    public final Object c;
    public final Object d;

    public je(Object first, Object second) {
        this.c = first;
        this.d = second;
    }
}

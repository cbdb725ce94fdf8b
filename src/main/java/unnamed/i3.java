package unnamed;

import java.util.Iterator;

/** Wraps a line sequence; its iterator gives the sequence's lines. */
public final class i3 implements Iterable<String> {
    private final kc lines;

    public i3(kc lines) {
        this.lines = lines;
    }

    @Override
    public Iterator<String> iterator() {
        return lines.iterator();
    }
}

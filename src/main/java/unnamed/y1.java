package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class y1 {
    public static final Charset a = StandardCharsets.UTF_8;

    private y1() {
    }
}

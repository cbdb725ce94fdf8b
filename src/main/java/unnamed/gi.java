package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class gi {
    private gi() {
    }

    /** Whether {@code text} contains {@code other}. */
    public static boolean l(CharSequence text, CharSequence other) {
        return text.toString().contains(other);
    }

    /** Whether {@code text} is empty or holds only whitespace. */
    public static boolean o(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Splits {@code text} on any of the delimiters; empty parts are kept. */
    public static List<String> q(CharSequence text, String[] delimiters) {
        String s = text.toString();
        List<String> parts = new ArrayList<>();
        int start = 0;
        int i = 0;
        while (i <= s.length()) {
            String found = null;
            for (String delimiter : delimiters) {
                if (!delimiter.isEmpty() && s.startsWith(delimiter, i)) {
                    found = delimiter;
                    break;
                }
            }
            if (found != null) {
                parts.add(s.substring(start, i));
                i += found.length();
                start = i;
            } else {
                i++;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }
}

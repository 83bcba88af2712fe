package dev.zenlenix.lang;

import java.util.List;
import java.util.StringJoiner;

/** Stand-in for ZenleNix's value conversions. */
public final class Values {
    private Values() {}

    /** A number's value; anything else counts as 0. */
    public static double toNumber(Object value) { return value instanceof Number n ? n.doubleValue() : 0; }

    /** Whole numbers without ".0", lists joined with ", ", null as "none". */
    public static String text(Object value) {
        if (value == null) return "none";
        if (value instanceof Double d && d % 1 == 0) return String.valueOf(d.longValue());
        if (value instanceof List<?> list) {
            StringJoiner joined = new StringJoiner(", ");
            for (Object o : list) joined.add(text(o));
            return joined.toString();
        }
        return String.valueOf(value);
    }
}

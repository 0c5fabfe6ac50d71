/*
 * Builds a readable text dump by appending labeled values to a StringBuffer. Each labeled overload
 * skips values that count as unset: null, empty, false or zero. That way only fields that carry
 * data show up in the dump. Each printed entry starts a new line as "identifier = value". Arrays,
 * lists, maps and iterators print one element per tab-indented line.
 */
package com.ixderio.lg.interceptor.sdk;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class InteractionUtil {

    /**
     * The "<<null>>" placeholder appears only when this overload is called directly, because the
     * labeled String overload returns before reaching it on null.
     */
    protected static void dump(StringBuffer result, String value) {
        if (value != null) {
            result.append(value);
        } else {
            result.append("<<null>>");
        }
    }

    protected static void dump(StringBuffer result, String value,
                               String identifier) {
        if (value == null) {
            return;
        }

        result.append('\n');
        result.append(identifier);
        result.append(" = ");
        InteractionUtil.dump(result, value);
    }

    protected static void dump(StringBuffer result, String[] values,
                               String identifier) {
        // An empty array prints nothing at all, not even the identifier, just like null.
        if (values == null || values.length == 0) {
            return;
        }

        result.append('\n');
        result.append(identifier);
        result.append(" = ");
        final int NB = values.length;
        for (int i = 0; i < NB; i++) {
            result.append("\n\t");
            result.append(values[i]);
        }
    }

    protected static void dump(StringBuffer result, boolean value,
                               String identifier) {
        // False counts as unset, so only true flags appear; for example (true, "reply") appends
        // "\nreply = true".
        if (!value) {
            return;
        }

        result.append('\n');
        result.append(identifier);
        result.append(" = ");
        result.append(value);
    }

    protected static void dump(StringBuffer result, long value,
                               String identifier) {
        // Zero counts as unset here and in the int and short overloads, so a genuine zero value
        // never shows in the dump.
        if (value == 0L) {
            return;
        }

        result.append('\n');
        result.append(identifier);
        result.append(" = ");
        result.append(Long.toString(value));
    }

    protected static void dump(StringBuffer result, int value,
                               String identifier) {
        if (value == 0) {
            return;
        }

        result.append('\n');
        result.append(identifier);
        result.append(" = ");
        result.append(Integer.toString(value));
    }

    protected static void dump(StringBuffer result, short value,
                               String identifier) {
        if (value == 0) {
            return;
        }

        result.append('\n');
        result.append(identifier);
        result.append(" = ");
        result.append(Short.toString(value));
    }

    protected static void dump(StringBuffer result, List<?> values,
                               String identifier) {
        if (values == null || values.isEmpty()) {
            return;
        }

        result.append('\n');
        result.append(identifier);
        result.append(" = ");
        // Delegates to the unlabeled iterator overload, so list elements come out one per line
        // with ';' between them.
        dump(result, values.iterator());
    }

    protected static void dump(StringBuffer result, Map<?, ?> values,
                               String identifier) {
        if (values == null || values.isEmpty()) {
            return;
        }
        result.append('\n');
        result.append(identifier);
        result.append(" = ");
        Iterator<?> it = values.entrySet().iterator();
        Map.Entry<?, ?> current;
        Object key, value;
        while (it.hasNext()) {
            current = (Map.Entry<?, ?>) it.next();
            key = current.getKey();
            value = current.getValue();
            result.append("\n\t").append(key).append(" = ").append(value);
        }
    }

    protected static void dump(StringBuffer result, Iterator<?> values,
                               String identifier) {
        // The hasNext check consumes no element, so the loop that follows still sees every
        // element.
        if (values == null || !values.hasNext()) {
            return;
        }

        result.append('\n');
        result.append(identifier);
        result.append(" = ");
        dump(result, values);
    }

    protected static void dump(StringBuffer result, Iterator<?> values) {
        while (values.hasNext()) {
            result.append("\n\t");
            result.append(values.next());
            // The separator is written only when another element follows, so ["a","b"] yields
            // "\n\ta;\n\tb" with no trailing ';'.
            if (values.hasNext()) {
                result.append(';');
            }
        }
    }
}

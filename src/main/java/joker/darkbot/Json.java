/*
 * Builds JSON text by hand from nested maps, iterables, numbers, booleans and null, and err builds
 * the usual error answer with ok set to false. stringify walks the value recursively through
 * write, and quote escapes every string and every map key on the way.
 */
package joker.darkbot;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Json {
    private Json() {}

    public static Map<String, Object> err(String code, String message) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("ok", false);
        out.put("error", code);
        out.put("message", message);
        return out;
    }

    public static String stringify(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            // Numbers and booleans print unquoted through their toString, so the double 2000.0 is
            // written as 2000.0.
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = it.next();
                // Keys become strings through String.valueOf, so a null key is written as "null".
                // Entries follow the map's iteration order, which a LinkedHashMap keeps as
                // inserted.
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                if (it.hasNext()) sb.append(',');
            }
            sb.append('}');
        } else if (value instanceof Iterable) {
            sb.append('[');
            Iterator<?> it = ((Iterable<?>) value).iterator();
            while (it.hasNext()) {
                write(sb, it.next());
                if (it.hasNext()) sb.append(',');
            }
            sb.append(']');
        } else {
            // Any other object, including Strings and enum constants, is written as its quoted
            // String.valueOf text.
            quote(sb, String.valueOf(value));
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }
}

/*
 * Converts between JSON text and plain Java values. parse reads exactly one strict value through a
 * Gson JsonReader by recursing in value, and object narrows that result to a map. write serialises
 * maps, iterables and scalars back through a JsonWriter by recursing in its private overload. str
 * and num read typed fields from a parsed object and fall back to a default when the key is
 * missing or holds another kind. Every parse failure surfaces as IllegalArgumentException, so
 * callers catch one exception type.
 */
package dev.jalvatia.minuit.internal;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON as plain Java values, for the stores that edit their files as trees: objects are mutable
 * {@link LinkedHashMap}s in file order, arrays {@link ArrayList}s, numbers {@link Double}s, and
 * strings, booleans and null as themselves. Text that is not strict JSON throws
 * {@link IllegalArgumentException}.
 */
public final class Json {
    private Json() {
    }

    /** The value {@code text} holds; null or malformed text throws {@link IllegalArgumentException}. */
    public static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("no JSON text");
        try (JsonReader in = new JsonReader(new StringReader(text))) {
            // Strict mode rejects lenient extras such as comments, unquoted names and
            // single-quoted strings, which a lenient reader would accept.
            in.setStrictness(Strictness.STRICT);
            Object value = value(in);
            // Anything after the one value makes the text malformed.
            if (in.peek() != JsonToken.END_DOCUMENT) throw new IllegalArgumentException("text after the JSON value");
            return value;
        } catch (IOException | IllegalStateException | NumberFormatException e) {
            // MalformedJsonException is an IOException; a token of the wrong kind is an IllegalStateException.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The object {@code text} holds, mutable and ordered; anything else throws {@link IllegalArgumentException}. */
    public static Map<String, Object> object(String text) {
        // The unchecked cast holds because value only builds maps whose keys come from nextName,
        // which are always Strings.
        if (parse(text) instanceof Map<?, ?> m) return (Map<String, Object>) m;
        throw new IllegalArgumentException("not a JSON object");
    }

    /** {@code value} (maps, iterables, strings, numbers, booleans, null) as compact JSON text. */
    public static String write(Object value) {
        StringWriter text = new StringWriter();
        try (JsonWriter out = new JsonWriter(text)) {
            // Without this, the writer escapes characters such as <, > and & as unicode escapes;
            // turning it off writes them literally.
            out.setHtmlSafe(false);
            write(out, value);
        } catch (IOException e) {
            // The target is a StringWriter, so this path is not expected; the exception is
            // rethrown unchecked so write declares no checked exception.
            throw new IllegalStateException(e);
        }
        return text.toString();
    }

    /** {@code o[key]} when it is a string, else {@code def}. */
    public static String str(Map<String, Object> o, String key, String def) {
        return o.get(key) instanceof String s ? s : def;
    }

    /** {@code o[key]} as a whole number (truncated) when it is a number, else {@code def}. */
    public static int num(Map<String, Object> o, String key, int def) {
        // intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; doubles outside int
        // range saturate at Integer.MIN_VALUE or MAX_VALUE.
        return o.get(key) instanceof Number n ? n.intValue() : def;
    }

    private static Object value(JsonReader in) throws IOException {
        // Recurses once per nesting level, so the nesting depth of the text sets the stack depth.
        switch (in.peek()) {
            case BEGIN_OBJECT -> {
                Map<String, Object> out = new LinkedHashMap<>();
                in.beginObject();
                while (in.hasNext()) {
                    String name = in.nextName();
                    // A repeated name keeps its first position but takes the later value, since
                    // put on a LinkedHashMap replaces without reordering.
                    out.put(name, value(in));
                }
                in.endObject();
                return out;
            }
            case BEGIN_ARRAY -> {
                List<Object> out = new ArrayList<>();
                in.beginArray();
                while (in.hasNext()) out.add(value(in));
                in.endArray();
                return out;
            }
            case STRING -> {
                return in.nextString();
            }
            case NUMBER -> {
                // Every number becomes a Double, so 3 reads back as 3.0 and integers above 2^53
                // can lose precision.
                return in.nextDouble();
            }
            case BOOLEAN -> {
                return in.nextBoolean();
            }
            case NULL -> {
                in.nextNull();
                return null;
            }
            // Any token that cannot begin a value ends the parse with the same exception type
            // parse reports.
            default -> throw new IllegalArgumentException("no JSON value");
        }
    }

    private static void write(JsonWriter out, Object value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else if (value instanceof Map<?, ?> m) {
            out.beginObject();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                // Keys of any type are written in their string form, so an Integer key 1 becomes
                // the name "1".
                out.name(String.valueOf(e.getKey()));
                write(out, e.getValue());
            }
            out.endObject();
        } else if (value instanceof Iterable<?> items) {
            out.beginArray();
            for (Object item : items) write(out, item);
            out.endArray();
        } else if (value instanceof Boolean b) {
            out.value(b);
        } else if (value instanceof Number n) {
            // A Double read by parse is written back in its own text form, so 3 round-trips as
            // 3.0.
            out.value(n);
        } else {
            // Any other object, such as an enum, is written as the string its toString gives.
            out.value(value.toString());
        }
    }
}

package dev.jalvatia.minuit.wire;

import dev.jalvatia.minuit.form.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * A tree node on the wire: a kind, an optional id, fields by tag and
 * children. Build one with {@link #of} and {@link #withChildren}; tag 1 of a
 * node decodes through {@link #fallback()}.
 */
public record WireNode(String kind, String id, List<Field> fields, List<WireNode> children) {

    /**
     * Lowercase letters, digits, underscore, dot and hyphen are all single-byte, so 32 characters
     * stays within the NODE_ID byte cap. An empty id is handled apart.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]{1," + Limits.NODE_ID + "}");

    /** One field in its encoded bytes. */
    public record Field(int tag, byte[] value) {
        public Field {
            // Tag 0 is rejected, so tags start at 1.
            if (tag < 1) {
                throw new WireException("field tag " + tag);
            }
            value = value.clone();
        }

        @Override
        public byte[] value() {
            return value.clone();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Field f && f.tag == tag && Arrays.equals(f.value, value);
        }

        @Override
        public int hashCode() {
            return 31 * tag + Arrays.hashCode(value);
        }

        @Override
        public String toString() {
            return "Field[" + tag + ", " + Arrays.toString(value) + "]";
        }
    }

    /**
     * Fields are sorted by tag; a repeated tag, or tag 2, which carries the
     * children, is rejected. A non-empty id must match {@link #ID}.
     */
    public WireNode {
        // An empty id means no id and skips the pattern.
        if (!id.isEmpty() && !ID.matcher(id).matches()) {
            throw new WireException("node id " + id);
        }
        // Sorting makes field order canonical. Nodes built from the same fields in any order are
        // equal and encode to the same bytes.
        var sorted = new ArrayList<>(fields);
        sorted.sort(Comparator.comparingInt(Field::tag));
        for (int i = 0; i < sorted.size(); i++) {
            int tag = sorted.get(i).tag();
            // Because the list is sorted, only neighbours need comparing to find a repeat. Tag 2
            // is refused because children live in their own list.
            if (tag == Fields.CHILDREN || i > 0 && sorted.get(i - 1).tag() == tag) {
                throw new WireException("field " + tag + " twice or out of place in " + kind);
            }
        }
        fields = List.copyOf(sorted);
        children = List.copyOf(children);
    }

    /** A node with no children; chain {@link #withChildren} to add them. */
    public static WireNode of(String kind, String id, Field... fields) {
        return new WireNode(kind, id, List.of(fields), List.of());
    }

    public WireNode withChildren(WireNode... children) {
        return new WireNode(kind, id, fields, List.of(children));
    }

    /** The field at {@code tag}, without decoding it. */
    public Optional<byte[]> field(int tag) {
        for (var field : fields) {
            if (field.tag() == tag) {
                // Returns a copy, through Field.value().
                return Optional.of(field.value());
            }
        }
        return Optional.empty();
    }

    /** Tag 1, decoded as text. */
    public Optional<Text> fallback() {
        // Tag 1 is kept raw on read and parsed only here.
        return field(Fields.FALLBACK).map(Fields::readText);
    }

    void write(ByteWriter out) {
        var body = new ByteWriter();
        // A childless node writes no tag 2 field at all, not even an empty list.
        boolean childrenWritten = children.isEmpty();
        for (var field : fields) {
            // Children are slotted in before the first tag above 2, so the body stays in ascending
            // tag order. With fields 1 and 3, the body holds tags 1, 2, 3.
            if (!childrenWritten && field.tag() > Fields.CHILDREN) {
                writeChildrenField(body);
                childrenWritten = true;
            }
            body.varint(field.tag()).varint(field.value().length).bytes(field.value());
        }
        if (!childrenWritten) {
            writeChildrenField(body); // children-only node, or children sort last
        }
        byte[] bytes = body.toBytes();
        // The body is length-prefixed, so a reader can bound each node.
        out.str(kind, Limits.NODE_KIND).str(id, Limits.NODE_ID).varint(bytes.length).bytes(bytes);
    }

    private void writeChildrenField(ByteWriter body) {
        var list = new ByteWriter();
        writeChildren(list, children);
        byte[] bytes = list.toBytes();
        body.varint(2).varint(bytes.length).bytes(bytes); // tag 2 carries the children
    }

    /** Accumulates the node budget across one whole record. */
    static final class Budget {
        /**
         * One counter is shared across the whole recursion of one record.
         */
        int nodes;
    }

    static void writeChildren(ByteWriter out, List<WireNode> children) {
        out.varint(children.size());
        for (var child : children) {
            child.write(out);
        }
    }

    static WireNode read(ByteReader in, Budget budget, int depth) {
        // The root is read at depth 1, so a tree holds at most 8 levels.
        if (depth > Limits.DEPTH) {
            throw new WireException("nodes deeper than " + Limits.DEPTH);
        }
        // The node is counted before it is read, so a node that fails still counts.
        if (++budget.nodes > Limits.NODES) {
            throw new WireException("over " + Limits.NODES + " nodes");
        }
        var kind = in.str(Limits.NODE_KIND);
        var id = in.str(Limits.NODE_ID);
        // The body gets its own reader, so field parsing cannot run past this node.
        var body = new ByteReader(in.bytes(in.varint()));
        var fields = new ArrayList<Field>();
        var children = List.<WireNode>of();
        while (body.remaining() > 0) {
            int tag = body.varint();
            byte[] value = body.bytes(body.varint());
            if (tag == Fields.CHILDREN) {
                var list = new ByteReader(value);
                // The parent's kind picks the cap. Children of a tabs node are held to TABS.
                children = Fields.end(list, readChildren(list, budget, depth + 1, kind.equals("tabs")));
            } else {
                fields.add(new Field(tag, value));
            }
        }
        // The constructor rejects a bad id or a repeated tag here.
        return new WireNode(kind, id, fields, children);
    }

    static List<WireNode> readChildren(ByteReader in, Budget budget, int depth, boolean tabs) {
        // A tab row has its own, smaller cap.
        int count = Fields.count(in, tabs ? Limits.TABS : Limits.NODES,
                tabs ? "tabs" : "children");
        var children = new ArrayList<WireNode>(count);
        for (int i = 0; i < count; i++) {
            children.add(read(in, budget, depth));
        }
        return children;
    }

    /** The bytes a children-list field carries, for {@link ScreenMessage.FieldSet}. */
    public static byte[] encodeChildren(List<WireNode> children) {
        var out = new ByteWriter();
        writeChildren(out, children);
        return out.toBytes();
    }

    /** Inverse of {@link #encodeChildren}; checks depth and node budget. */
    public static List<WireNode> decodeChildren(byte[] value) {
        var in = new ByteReader(value);
        // Depth 2 matches children read under a root at depth 1. Each call gets a fresh Budget,
        // and the general child cap applies because no parent kind is known here.
        return Fields.end(in, readChildren(in, new Budget(), 2, false));
    }
}

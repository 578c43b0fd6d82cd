/*
 * Keeps a mutable tree built by copying a WireNode tree: each node holds its kind, id, raw field
 * bytes by tag and child nodes. find, parentOf and first search it depth-first, checking a node
 * before its children in list order and returning the first match or null. The typed readers
 * decode a field only when asked and return the caller's fallback when it is absent or fails to
 * decode.
 */
package dev.jalvatia.minuit.internal.formui;

import dev.jalvatia.minuit.form.Image;
import dev.jalvatia.minuit.form.Text;
import dev.jalvatia.minuit.wire.Fields;
import dev.jalvatia.minuit.wire.Limits;
import dev.jalvatia.minuit.wire.WireException;
import dev.jalvatia.minuit.wire.WireNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * A live node: its fields kept as bytes until something reads them, and its children. A field that
 * cannot be read is read as the fallback given, not as failing.
 */
final class Live {

    final String kind;
    final String id;
    /** Tag to bytes, in tag order — the last write wins. */
    final Map<Integer, byte[]> fields = new TreeMap<>();
    final List<Live> children = new ArrayList<>();

    Live(WireNode node) {
        kind = node.kind();
        id = node.id();
        for (WireNode.Field f : node.fields()) {
            fields.put(f.tag(), f.value());
        }
        setChildren(node.children());
    }

    /** Replaces the children with the given nodes. */
    void setChildren(List<WireNode> nodes) {
        // Clearing first makes this a replacement rather than an append; each new child copies its
        // own subtree recursively.
        children.clear();
        for (WireNode child : nodes) {
            children.add(new Live(child));
        }
    }

    Live find(String nodeId) {
        // If ids repeat, the one met first in depth-first order is returned.
        if (id.equals(nodeId)) return this;
        for (Live child : children) {
            Live found = child.find(nodeId);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Only children are matched, never this node itself, so asking for the root's own id returns
     * null.
     */
    Live parentOf(String nodeId) {
        for (Live child : children) {
            if (child.id.equals(nodeId)) return this;
            Live found = child.parentOf(nodeId);
            if (found != null) return found;
        }
        return null;
    }

    boolean bool(int tag, boolean otherwise) {
        byte[] raw = fields.get(tag);
        // With no tag 3, bool(3, true) returns true without decoding anything; a present but
        // undecodable value also returns true.
        return raw == null ? otherwise : read(() -> Fields.readBool(raw), otherwise);
    }

    int varint(int tag, int otherwise) {
        byte[] raw = fields.get(tag);
        return raw == null ? otherwise : read(() -> Fields.readVarint(raw), otherwise);
    }

    int svarint(int tag, int otherwise) {
        byte[] raw = fields.get(tag);
        return raw == null ? otherwise : read(() -> Fields.readSvarint(raw), otherwise);
    }

    long varlong(int tag, long otherwise) {
        byte[] raw = fields.get(tag);
        return raw == null ? otherwise : read(() -> Fields.readVarlong(raw), otherwise);
    }

    Image image(int tag) {
        byte[] raw = fields.get(tag);
        return raw == null ? null : read(() -> Fields.readImage(raw), null);
    }

    Live first(String kind) {
        // This node's own kind is checked first, so a node of the asked kind returns itself.
        if (this.kind.equals(kind)) return this;
        for (Live child : children) {
            Live found = child.first(kind);
            if (found != null) return found;
        }
        return null;
    }

    String str(int tag) {
        byte[] raw = fields.get(tag);
        // A missing or undecodable string is read as "", so callers cannot tell either case from
        // an empty string.
        return raw == null ? "" : read(() -> Fields.readStr(raw, Limits.FIELD_LENGTH), "");
    }

    Text text(int tag) {
        byte[] raw = fields.get(tag);
        return raw == null ? null : read(() -> Fields.readText(raw), null);
    }

    /** The options field, tag 17. */
    List<Text> options() {
        byte[] raw = fields.get(Fields.OPTIONS);
        return raw == null ? List.of() : read(() -> Fields.readOptions(raw), List.of());
    }

    private static <T> T read(Supplier<T> reader, T otherwise) {
        try {
            return reader.get();
        } catch (WireException e) {
            return otherwise;
        }
    }
}

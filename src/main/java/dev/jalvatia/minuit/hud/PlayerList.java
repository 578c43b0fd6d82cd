/*
 * Holds an immutable player list card: header and footer lines (at most 16 each) and up to 8
 * columns whose ids are unique and match the id pattern. The Builder collects lines and columns in
 * call order, and build hands them to the compact constructor, which copies and checks them.
 * Number and Said values are keyed by a player UUID and a column id that passes the same pattern.
 * The static plain turns text into a readable string.
 */
package dev.jalvatia.minuit.hud;

import dev.jalvatia.minuit.form.Image;
import dev.jalvatia.minuit.form.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The player list card: a header, columns and a footer. Values keyed by
 * player and column travel apart from the card so they can change without
 * rebuilding it.
 */
public record PlayerList(
        boolean replace, List<Line> header, List<Column> columns, List<Line> footer) {
    /**
     * One to 32 characters from lowercase letters, digits, underscore, dot and hyphen; "Shop"
     * fails on the capital, "shop.coins" passes.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]{1,32}");

    /**
     * Each list is copied here, so later edits to the caller's or the Builder's lists do not
     * change the record; List.copyOf also rejects null elements.
     */
    public PlayerList {
        header = lines(header, "header");
        footer = lines(footer, "footer");
        columns = List.copyOf(columns);
        if (columns.size() > 8) {
            throw new IllegalArgumentException(columns.size() + " columns, cap 8");
        }
        // Compares each column with every earlier one, at most 28 comparisons for 8 columns; the
        // error names the second occurrence.
        for (int i = 0; i < columns.size(); i++) {
            for (int j = 0; j < i; j++) {
                if (columns.get(j).id().equals(columns.get(i).id())) {
                    throw new IllegalArgumentException("column " + columns.get(i).id() + " twice");
                }
            }
        }
    }

    /**
     * Both factories differ only in the replace flag they give the card.
     */
    public static Builder replacing() {
        return new Builder(true);
    }

    public static Builder card() {
        return new Builder(false);
    }

    /** The column with that id, or null. */
    public Column column(String id) {
        for (Column column : columns) {
            if (column.id().equals(id)) return column;
        }
        return null;
    }

    /**
     * The label only feeds the error text, as in "17 footer lines, cap 16".
     */
    private static List<Line> lines(List<Line> lines, String what) {
        List<Line> copy = List.copyOf(lines);
        if (copy.size() > 16) {
            throw new IllegalArgumentException(copy.size() + " " + what + " lines, cap 16");
        }
        return copy;
    }

    /**
     * The whole id must match, so the empty string fails.
     */
    static boolean validId(String id) {
        return ID.matcher(id).matches();
    }

    public static final class Builder {
        private final boolean replace;
        private final List<Line> header = new ArrayList<>();
        private final List<Column> columns = new ArrayList<>();
        private final List<Line> footer = new ArrayList<>();

        private Builder(boolean replace) {
            this.replace = replace;
        }

        /**
         * Nulls are refused as they are added, not later at build.
         */
        public Builder header(Line line) {
            header.add(Objects.requireNonNull(line));
            return this;
        }

        public Builder column(Column column) {
            columns.add(Objects.requireNonNull(column));
            return this;
        }

        public Builder footer(Line line) {
            footer.add(Objects.requireNonNull(line));
            return this;
        }

        /**
         * May throw for the caps or a repeated column id; the Builder keeps its lists, so a later
         * build includes everything added since.
         */
        public PlayerList build() {
            return new PlayerList(replace, header, columns, footer);
        }
    }

    /** A header or footer line, made of words and {@link Icon icons}. */
    public record Line(List<Part> parts) {
        /**
         * At most 16 parts; the copy also rejects null parts.
         */
        public Line {
            parts = List.copyOf(parts);
            if (parts.size() > 16) {
                throw new IllegalArgumentException(parts.size() + " parts in a line, cap 16");
            }
        }

        public static Line of(Text text) {
            return new Line(List.of(new Words(text)));
        }

        public static Line of(Part... parts) {
            return new Line(List.of(parts));
        }

        /**
         * Words are joined with no separator and icons are dropped: Words "Hi ", an icon, Words
         * "all" give "Hi all".
         */
        public String plain() {
            StringBuilder out = new StringBuilder();
            for (Part part : parts) {
                if (part instanceof Words words) out.append(PlayerList.plain(words.text()));
            }
            return out.toString();
        }
    }

    public sealed interface Part permits Words, Icon {}

    public record Words(Text text) implements Part {
        public Words {
            Objects.requireNonNull(text);
        }
    }

    public record Icon(Image image) implements Part {
        public Icon {
            Objects.requireNonNull(image);
        }
    }

    /** A column. The id is what values key on and must match the identifier charset. */
    public record Column(String id, Text.Style style, Image image) {
        /**
         * Style is required, but image is not checked and may be null.
         */
        public Column {
            if (!validId(id)) throw new IllegalArgumentException("column id " + id);
            Objects.requireNonNull(style);
        }
    }

    public sealed interface Value permits Number, Said {
        UUID player();

        String column();
    }

    /** A number for a column. */
    public record Number(UUID player, String column, int value) implements Value {
        /**
         * The column id is only checked against the pattern, not against any card's columns.
         */
        public Number {
            Objects.requireNonNull(player);
            if (!validId(column)) throw new IllegalArgumentException("column id " + column);
        }
    }

    /** Text for a column. */
    public record Said(UUID player, String column, Text text) implements Value {
        public Said {
            Objects.requireNonNull(player);
            Objects.requireNonNull(text);
            if (!validId(column)) throw new IllegalArgumentException("column id " + column);
        }
    }

    /** The text a {@code Text} shows: a literal's text or a translation's fallback. */
    public static String plain(Text text) {
        // The cast cannot fail for non-null text, since Text permits only Lit and Tr.
        return text instanceof Text.Lit lit ? lit.text() : ((Text.Tr) text).fallback();
    }
}

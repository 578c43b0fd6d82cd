package dev.jalvatia.minuit.port.mc;

import dev.jalvatia.minuit.widget.Span;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_8646;
import net.minecraft.class_9013;
import net.minecraft.class_9015;
import net.minecraft.class_9022;
import net.minecraft.class_9025;

/**
 * Player-list (TAB overlay) calls: the listed player set and the list objective's row value and its formatted
 * composition.
 */
final class PlayerListPort {

    private PlayerListPort() {
    }

    static Collection<class_640> listed(class_634 connection) {
        return connection.method_45732();
    }

    /**
     * The objective shown in the player-list slot, or null when none is shown.
     */
    static class_266 listObjective(class_269 scoreboard) {
        return scoreboard.method_1189(class_8646.field_45156);
    }

    /**
     * The name's value on the objective, or 0 when none is set.
     */
    static int value(class_266 o, String playerName) {
        // The lookup yields null for a name with no entry, hence the 0 default.
        class_9013 score = o.method_1117().method_55430(class_9015.method_55422(playerName), o);
        return score == null ? 0 : score.method_55397();
    }

    /**
     * The value composed under the objective's own number format, or null when the objective is null or the
     * composed first line is empty.
     */
    static List<Span> score(class_266 o, String playerName, Supplier<List<Span>> plain) {
        if (o == null)
            return null;
        class_9013 score = o.method_1117().method_55430(class_9015.method_55422(playerName), o);
        class_9022 format = o.method_55380(class_9025.field_47568);
        // A missing score is still formatted as 0 under the objective's format, so unset rows look
        // like zero-valued ones.
        List<List<Span>> lines = GamePlayers.lines(
                score == null ? format.method_55457(0) : score.method_55399(format));
        List<Span> composed = lines.isEmpty() ? List.of() : lines.get(0);
        // A blank format gives an empty first span, which counts as no value.
        return composed.isEmpty() || composed.get(0).text().isEmpty() ? null : composed;
    }
}

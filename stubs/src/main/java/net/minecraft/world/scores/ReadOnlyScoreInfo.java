// Stand-in for the game (Minecraft): a score as read: its value and its own number format.
package net.minecraft.world.scores;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.numbers.NumberFormat;

public interface ReadOnlyScoreInfo {
    int value();

    boolean isLocked();

    /** The score's own format; null to use the objective's. */
    NumberFormat numberFormat();

    default MutableComponent formatValue(NumberFormat fallback) {
        NumberFormat own = numberFormat();
        return (own != null ? own : fallback).format(value());
    }

    static MutableComponent safeFormatValue(ReadOnlyScoreInfo info, NumberFormat fallback) {
        return info != null ? info.formatValue(fallback) : fallback.format(0);
    }
}

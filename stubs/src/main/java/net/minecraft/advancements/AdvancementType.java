// Stand-in for the game (Minecraft): an advancement's frame: task, challenge or goal.
package net.minecraft.advancements;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public enum AdvancementType {
    TASK("task", ChatFormatting.GREEN, "Advancement Made!"),
    CHALLENGE("challenge", ChatFormatting.DARK_PURPLE, "Challenge Complete!"),
    GOAL("goal", ChatFormatting.GREEN, "Goal Reached!");

    private final String name;
    private final ChatFormatting chatColor;
    private final Component displayName;

    AdvancementType(String name, ChatFormatting chatColor, String english) {
        this.name = name;
        this.chatColor = chatColor;
        // Here the header carries an English fallback; the game's header is a plain translatable
        // component with no fallback.
        this.displayName = Component.translatableWithFallback("advancements.toast." + name, english);
    }

    public String getSerializedName() { return name.toLowerCase(Locale.ROOT); }
    public ChatFormatting getChatColor() { return chatColor; }

    /** The toast's header, e.g. "Advancement Made!". */
    public Component getDisplayName() { return displayName; }
}

// Stand-in for the game (Minecraft): how an advancement shows: icon, title, description, frame.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike this record, the game's DisplayInfo also holds a background and tree position.
 */
public record DisplayInfo(ItemStack icon, Component title, Component description, AdvancementType type,
                          boolean showToast, boolean announceChat, boolean hidden) {

    public DisplayInfo(ItemStack icon, Component title, Component description, AdvancementType type) {
        this(icon, title, description, type, true, true, false);
    }

    public ItemStack getIcon() { return icon; }
    public Component getTitle() { return title; }
    public Component getDescription() { return description; }
    public AdvancementType getType() { return type; }
    public boolean shouldShowToast() { return showToast; }
}

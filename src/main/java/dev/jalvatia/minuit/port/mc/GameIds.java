/*
 * Turns text ids into game registry objects and keys. Wherever the text does not parse, and for
 * items and sounds whenever it names nothing registered, the methods return null instead of
 * throwing.
 */
package dev.jalvatia.minuit.port.mc;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class GameIds {

    public static final Registry<Item> ITEMS = BuiltInRegistries.ITEM;

    private GameIds() {}

    /**
     * Identifier.tryParse returns null for malformed text rather than throwing.
     */
    public static Identifier id(String text) {
        return Identifier.tryParse(text);
    }

    public static Item item(String id) {
        Identifier parsed = id(id);
        return parsed == null ? null : ITEMS.getOptional(parsed).orElse(null);
    }

    public static SoundEvent sound(String id) {
        Identifier parsed = id(id);
        return parsed == null ? null : BuiltInRegistries.SOUND_EVENT.getOptional(parsed).orElse(null);
    }

    /**
     * Only the parse is checked; the key is made whether or not any item carries that tag.
     */
    public static TagKey<Item> itemTag(String tag) {
        Identifier parsed = id(tag);
        return parsed == null ? null : TagKey.create(
                Registries.ITEM, parsed);
    }

    /**
     * Native handle of the client's window.
     */
    public static long window() {
        return Minecraft.getInstance().getWindow().handle();
    }
}

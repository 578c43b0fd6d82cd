package dev.jalvatia.minuit.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.jalvatia.minuit.KeyBinding;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.port.mc.GameScreens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

/** Key bindings over the game's own key mappings. */
public final class MinuitKeys {

    private MinuitKeys() {}

    /**
     * Reads and sets a held modifier for the loaders that have one; a loader without
     * simply does not install it, and its bindings give none.
     */
    public interface Modifiers {
        default KeyPress.Modifier modifier(KeyMapping key) {
            return KeyPress.Modifier.NONE;
        }

        /** Binds the key under the modifier in one step. */
        void set(KeyMapping key, KeyPress.Modifier modifier, InputConstants.Key bound);

        /** Back to the default, restoring both key and modifier. */
        void reset(KeyMapping key);
    }

    /**
     * Null until a loader installs one; bindings then fall back to setting the key alone, with no
     * modifier.
     */
    private static Modifiers modifiers;

    public static void modifiers(Modifiers loader) { modifiers = loader; }

    /** Whether a keyboard key code is the one a mapping is bound to. */
    public static boolean matches(KeyMapping key, int keyCode) {
        // An unbound mapping never matches. The comparison is by the key's saved name, not by its
        // code.
        return !key.isUnbound()
                && GameScreens.keyboard().getOrCreate(keyCode).getName().equals(key.saveString());
    }

    /** A binding over the mapping; every change is saved to the game options. */
    public static KeyBinding binding(KeyMapping km) {
        return new KeyBinding() {
            public String keyName() { return km.getTranslatedKeyMessage().getString(); }

            public int mouseButton() {
                // Mouse buttons save under these names.
                String s = km.saveString();
                // Only left, right and middle map to buttons 0, 1 and 2; any other binding gives
                // -1.
                return "key.mouse.left".equals(s) ? 0
                        : "key.mouse.right".equals(s) ? 1
                        : "key.mouse.middle".equals(s) ? 2 : -1;
            }

            public boolean isDefault() { return km.isDefault(); }

            public List<String> conflicts() {
                // Conflicts are the mappings the game itself reports as sharing the key.
                List<String> out = new ArrayList<>();
                // An unbound key has no conflicts, though many mappings share the unbound key.
                if (km.isUnbound()) return out;
                for (KeyMapping other : Minecraft.getInstance().options.keyMappings)
                    if (other != km && km.same(other))
                        out.add(I18n.get(other.getName()));
                return out;
            }

            public boolean supportsModifiers() { return MinuitKeys.modifiers != null; }

            public void bind(KeyPress key) {
                set(key.modifier(), key.kind() == KeyPress.Kind.MOUSE
                        ? InputConstants.Type.MOUSE.getOrCreate(key.code())
                        : GameScreens.keyboard().getOrCreate(key.code()));
            }

            public void unbind() { set(KeyPress.Modifier.NONE, InputConstants.UNKNOWN); }

            public Object state() {
                // The state is a pair of the saved key name and the modifier; restore accepts only
                // this shape.
                return Arrays.asList(km.saveString(), MinuitKeys.modifiers != null
                        ? MinuitKeys.modifiers.modifier(km) : KeyPress.Modifier.NONE);
            }

            public void restore(Object state) {
                // Any other state is ignored, and nothing changes.
                if (!(state instanceof List<?> pair) || pair.size() != 2) return;
                set((KeyPress.Modifier) pair.get(1),
                        InputConstants.getKey((String) pair.get(0)));
            }

            public void reset() {
                if (MinuitKeys.modifiers != null) MinuitKeys.modifiers.reset(km);
                else km.setKey(km.getDefaultKey());
                saved();
            }

            private void set(KeyPress.Modifier modifier, InputConstants.Key bound) {
                if (MinuitKeys.modifiers != null) MinuitKeys.modifiers.set(km, modifier, bound);
                else km.setKey(bound);
                saved();
            }

            private void saved() {
                // Rebuilding the game's key lookup first makes the new binding take effect. Saving
                // then writes it to the options.
                KeyMapping.resetMapping();
                Minecraft.getInstance().options.save();
            }
        };
    }
}

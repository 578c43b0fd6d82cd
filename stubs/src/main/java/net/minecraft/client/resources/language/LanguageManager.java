// Stand-in for the game (client resources): the selected language, read again on every resource reload.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** Reads en_us under the selected language, so keys missing from it still translate. */
public class LanguageManager implements ResourceManagerReloadListener {
    private String currentCode;

    public LanguageManager(String currentCode) {
        this.currentCode = currentCode;
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        Map<String, String> table = new HashMap<>(Language.loadFrom(manager, Language.DEFAULT));
        if (!Language.DEFAULT.equals(currentCode)) table.putAll(Language.loadFrom(manager, currentCode));
        Language.inject(Language.of(table));
    }

    public void setSelected(String code) {
        currentCode = code;
    }

    public String getSelected() {
        return currentCode;
    }
}

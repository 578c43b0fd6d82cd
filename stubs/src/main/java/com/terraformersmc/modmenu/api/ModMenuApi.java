// Stand-in for Mod Menu: the "modmenu" entrypoint a mod implements.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /** The mod's config screen factory; null-answering by default (no config button). */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}

/*
 * Nine feature constants, queried by on and requested by turnOn.
 */
package dev.jalvatia.minuit;

@Incubating
public enum Feature {
    THEME_TAB,
    GAME_TOOLTIPS,
    GAME_TOASTS,
    WHOLE_GAME,
    MENUS,
    PLAYER_LIST,
    HELD_ITEM_CARD,
    CHAT_BUBBLES,
    BEDROCK_HOTBAR
}

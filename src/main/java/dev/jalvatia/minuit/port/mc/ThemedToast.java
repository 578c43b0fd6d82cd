/*
 * Shows a Minuit toast card through the game's toast manager, drawn either as a vanilla-style card
 * or as a themed card. show looks for a toast already on screen with the same mod id and key
 * token; if one is found, it swaps in the new spec and restarts that toast's timer, so a keyed
 * toast is replaced in place instead of stacking. The manager calls update to set the wanted
 * visibility from the timer, and extractRenderState to draw the card.
 */
package dev.jalvatia.minuit.port.mc;

import dev.jalvatia.minuit.client.GuiDraw;
import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.internal.GameToasts;
import dev.jalvatia.minuit.internal.ToastTimer;
import dev.jalvatia.minuit.theme.Themes;
import dev.jalvatia.minuit.widget.ToastArt;
import dev.jalvatia.minuit.widget.ToastSpec;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;

/** A Minuit toast card shown through the game's toast manager. */
public final class ThemedToast implements Toast {

    private final String modId;
    /**
     * Not final, so show can replace the spec of a keyed toast that is already on screen.
     */
    private ToastSpec toast;
    private final ToastTimer timer = new ToastTimer();
    /**
     * The manager reads this through getWantedVisibility, and update sets it to HIDE once the
     * timer reports the display time has run out.
     */
    private Toast.Visibility wanted = Toast.Visibility.SHOW;

    private ThemedToast(String modId, ToastSpec toast) {
        this.modId = modId;
        this.toast = toast;
    }

    /** Show a Minuit toast, replacing a keyed one. */
    public static void show(String modId, ToastSpec toast) {
        ToastManager manager = GameScreens.toasts();
        if (toast.key() != null) {
            // The token is the mod id and key joined by a slash, so mod "a" with key "b" gives
            // "a/b". Keys therefore only match within the same mod id.
            ThemedToast shown = manager.getToast(ThemedToast.class, token(modId, toast.key()));
            if (shown != null) { shown.toast = toast; shown.timer.restart(); return; }
        }
        manager.addToast(new ThemedToast(modId, toast));
    }

    private static String token(String modId, String key) { return modId + "/" + key; }

    @Override public int width() { return toast.cardWidth(); }

    @Override
    public int height() {
        // Vanilla toast mode keeps the vanilla slot height.
        return MinuitClient.gameToasts() == GameToasts.VANILLA ? 32 : toast.cardHeight();
    }

    /**
     * Steps 32 pixels per slot, the vanilla slot height, whatever the card's own height is.
     */
    @Override public float yPos(int firstSlotIndex) { return firstSlotIndex * 32.0F; }
    /**
     * Unkeyed toasts return NO_TOKEN, and show never looks those up, so each unkeyed show adds a
     * new card.
     */
    @Override public Object getToken() { return toast.key() == null ? NO_TOKEN : token(modId, toast.key()); }
    @Override public Toast.Visibility getWantedVisibility() { return wanted; }

    @Override
    public void update(ToastManager manager, long fullyVisibleForMs) {
        wanted = timer.visible(fullyVisibleForMs, toast.millis(), manager.getNotificationDisplayTimeMultiplier())
                ? Toast.Visibility.SHOW : Toast.Visibility.HIDE;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleForMs) {
        // Vanilla mode draws the vanilla card background at the spec's width, then the art with no
        // theme and without the time left.
        if (MinuitClient.gameToasts() == GameToasts.VANILLA) {
            AdvancementToasts.card(graphics, toast.cardWidth());
            ToastArt.draw(new GuiDraw(graphics), null, toast, 0, 0, timer.age(fullyVisibleForMs), false);
            return;
        }
        // Themed card, with the time left on the toast.
        ToastArt.draw(new GuiDraw(graphics), Themes.byId(modId), toast, 0, 0,
                timer.age(fullyVisibleForMs), false, timer.leftMs());
    }
}

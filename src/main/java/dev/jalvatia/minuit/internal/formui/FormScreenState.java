package dev.jalvatia.minuit.internal.formui;

/**
 * The state of a screen showing a form: whether the player closed it, and whether it was closed away
 * while being built.
 */
public final class FormScreenState {

    /** The state of the screen that was made or built last and not removed yet. */
    private static FormScreenState up;

    private final FormPanel form;
    private boolean byPlayer;
    private boolean over;

    public FormScreenState(FormPanel form) {
        this.form = form;
        up = this;
    }

    public FormPanel form() {
        return form;
    }

    /**
     * Whether the form belongs to the screen last built. When it is closed away, that screen is marked
     * over instead and false is returned.
     */
    public static boolean close(FormPanel form, boolean away) {
        // Only the screen built last answers. A close "away" marks that screen over, so its built
        // call reports true, and the close itself returns false.
        if (up != null && up.form == form) {
            if (away) {
                up.over = true;
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean built() {
        // Records this screen as the last built, and reports whether it was closed away meanwhile.
        up = this;
        return over;
    }

    /** The player shut the panel. */
    public void closedByPlayer() {
        byPlayer = true;
    }

    /**
     * Called when the screen is removed: if the player did not close it and its form is still the one
     * shown, the client is told it was replaced.
     */
    public boolean removed(FormClient client) {
        // Up is cleared only if it still points here, so a newer screen's record survives this
        // removal.
        if (up == this) {
            up = null;
        }
        if (!byPlayer && client.shown() == form) {
            client.replaced();
            return true;
        }
        return false;
    }
}

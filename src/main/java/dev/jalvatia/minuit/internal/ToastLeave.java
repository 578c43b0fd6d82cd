package dev.jalvatia.minuit.internal;

/** How a toast leaves when its time is up. */
public enum ToastLeave {

    SLIDE,
    FADE;

    /** The leave setting, keyed {@code toastLeave}. */
    public static final ClientKey<ToastLeave> KEY = ClientKey.named(
            "toastLeave", FADE, true, ToastLeave::parse);

    public static ToastLeave parse(String name) {
        // Matching ignores case. Null or an unknown name gives null rather than throwing.
        if (name != null) for (ToastLeave m : values()) {
            if (m.name().equalsIgnoreCase(name)) return m;
        }
        return null;
    }
}

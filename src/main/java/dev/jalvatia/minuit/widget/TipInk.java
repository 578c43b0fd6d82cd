package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/// The ink a [Tip] is drawn in, resolved per [Palette.Role].
///
/// ```java
/// new TipInk() {
///     public int get(Palette.Role role) { /* resolve the role */ }
///     public boolean themed() { return true; }
/// };
/// ```
@Incubating
public interface TipInk {

    /// The ink that role draws in, as `0xAARRGGBB`.
    int get(Palette.Role role);

    /// Whether the resolved ink comes from a theme.
    boolean themed();

    /// The theme the inks resolve under, or `null` when there is none.
    default Theme theme() { return null; }

}

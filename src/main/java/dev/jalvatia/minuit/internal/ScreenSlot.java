package dev.jalvatia.minuit.internal;

/**
 * The screen currently open, and whether it still shows a given page.
 *
 * @param <P> the page a screen is a view of
 * @param <S> the open screen itself
 */
public class ScreenSlot<P, S extends ScreenSlot.Page<P>> {

  /** A screen answers to the page it was built for. */
  public interface Page<P> {
    boolean isSame(P page);
  }

  private S screen;

  /** A screen has opened, and answers from now on. */
  public void set(S opened) { screen = opened; }

  /** Empties the slot if {@code closing} is the screen in it. */
  public void clear(S closing) { if (screen == closing) screen = null; }

  public S get() { return screen; }

  /** The open screen if it shows {@code page}, otherwise null. */
  public S showing(P page) {
    // Read once, so the check and the return refer to the same screen.
    S current = screen;
    return current != null && current.isSame(page) ? current : null;
  }
}

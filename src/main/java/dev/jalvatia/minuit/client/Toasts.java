package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.widget.ToastSpec;

/**
 * Shows a {@link ToastSpec} as a game toast through the platform's toast sink.
 */
public final class Toasts {
  private Toasts() {}

  /** Posts one toast; {@code modId} attributes it. */
  public static void show(String modId, ToastSpec toast) {
    // Every toast goes through the sink Platform.toasts() returns.
    Platform.toasts().show(modId, toast);
  }
}

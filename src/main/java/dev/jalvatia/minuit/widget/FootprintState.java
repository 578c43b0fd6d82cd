package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;

/** How a carried footprint would land where it is shown. */
@Incubating
public enum FootprintState {
  /** The drop lands. */
  FITS,
  /** The drop swaps with a piece. */
  SWAP,
  /** No room. */
  BLOCKED
}

package dev.jalvatia.minuit.port.mc;

/**
 * Receives the ink colour a label paints with.
 */
public interface LabelInk {

  /**
   * Called with a packed ARGB colour.
   */
  void minuit$ink(int argb);
}

package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Incubating;

/**
 * One click on a world card: the {@link WorldTag} that named it, and whether the attack button fired.
 */
@Incubating
public record WorldClick(WorldTag tag, boolean attack) {

  /** The use button fired. */
  @Incubating
  public boolean use() { return !attack; }
}

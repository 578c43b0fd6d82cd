package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.theme.BubbleStyle;
import dev.jalvatia.minuit.widget.Bubble;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store of speech bubbles over entities. The map is concurrent so the render read may race the
 * producer, and {@link #said} hands back a snapshot.
 *
 * <p>Two shapes live side by side. {@link #say} replaces the speaker's line with a single one;
 * {@link #stack} pushes onto a bounded pile of lines, each removable on its own via {@link #drop}.
 */
public final class WorldBubbles {

  /** One speaker line with its style; {@code startMillis} stamps when it arrived. */
  public record Said(int entityId, String text, int lifeTicks, long startMillis, BubbleStyle style) {}

  /** Speaker to its current line, or a bounded stack of them under {@link #stack}. */
  private static final Map<Integer, List<Said>> SAID = new ConcurrentHashMap<>();
  /** Read-only live view of the piles. */
  private static final Map<Integer, List<Said>> STACKS = Collections.unmodifiableMap(SAID);

  private WorldBubbles() {}

  /** Open or replace the bubble over {@code entityId}, its life sized from the text length. */
  public static void say(int entityId, String text) {
    say(entityId, text, Bubble.lifeTicks(text.length(), 0));
  }

  /** Open or replace the bubble over {@code entityId}, dressed in the classic style. */
  public static void say(int entityId, String text, int lifeTicks) {
    say(entityId, text, lifeTicks, BubbleStyle.CLASSIC);
  }

  /** The single-line path: the arriving line replaces the speaker's current one. */
  public static void say(int entityId, String text, int lifeTicks, BubbleStyle style) {
    // This replaces the whole pile, stacked lines included.
    SAID.put(entityId, List.of(said(entityId, text, lifeTicks, style)));
  }

  /** Push a line onto the speaker's pile, keeping the newest {@code max}; older lines drop off. */
  public static void stack(int entityId, String text, int lifeTicks, BubbleStyle style, int max) {
    Said said = said(entityId, text, lifeTicks, style);
    // compute runs atomically per key on a ConcurrentHashMap, so racing pushes for one speaker
    // keep every line.
    SAID.compute(entityId, (id, old) -> pushed(old == null ? List.of() : old, said, max));
  }

  /** The pile with {@code said} pushed and the oldest lines dropped to keep at most {@code max} (at
   *  least one). */
  static List<Said> pushed(List<Said> stack, Said said, int max) {
    List<Said> next = new ArrayList<>(stack);
    next.add(said);
    // A max below 1 still keeps one line. A pile of 3 with max 3 grows to 4, and the sublist from
    // 1 keeps the newest 3.
    int keep = Math.max(1, max);
    // Piles are immutable copies, so a reader holding one is unaffected when it is replaced.
    return List.copyOf(next.subList(Math.max(0, next.size() - keep), next.size()));
  }

  private static Said said(int entityId, String text, int lifeTicks, BubbleStyle style) {
    // lifeTicks is floored at 1.
    return new Said(entityId, text, Math.max(1, lifeTicks), System.currentTimeMillis(), style);
  }

  /** Drop every line of {@code entityId}. */
  public static void clear(int entityId) { SAID.remove(entityId); }

  /** Drop every line of every speaker. */
  public static void clearAll() { SAID.clear(); }

  /** All live lines, copied so no iteration races a reset. */
  public static Collection<Said> said() {
    List<Said> all = new ArrayList<>();
    // Each pile is an immutable list, so addAll reads a fixed list even while the map changes.
    SAID.values().forEach(all::addAll);
    return Collections.unmodifiableList(all);
  }

  /** The live piles by speaker. */
  public static Map<Integer, List<Said>> stacks() {
    // This is a live view: it reflects later says, stacks and drops.
    return STACKS;
  }

  /** The speaker's pile in arrival order; empty when it has none. */
  public static List<Said> stackOf(int entityId) {
    return SAID.getOrDefault(entityId, List.of());
  }

  /** True when no bubble is live. */
  public static boolean quiet() {
    return SAID.isEmpty();
  }

  /** Remove one line from its pile, the speaker's other lines standing. */
  public static void drop(Said said) {
    SAID.computeIfPresent(said.entityId(), (id, stack) -> {
      List<Said> rest = new ArrayList<>(stack);
      // Removal uses record equality, so a line equal in every field, startMillis included, is
      // removed at its first match.
      rest.remove(said);
      // Returning null removes the key, so quiet() turns true when the last line drops.
      return rest.isEmpty() ? null : List.copyOf(rest);
    });
  }
}

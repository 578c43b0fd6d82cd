package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Feature;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.client.ClientPlayers;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.SpriteIcon;
import dev.jalvatia.minuit.form.Image;
import dev.jalvatia.minuit.form.Text;
import dev.jalvatia.minuit.hud.PlayerList;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.widget.PlayerEntry;
import dev.jalvatia.minuit.widget.PlayerListPart;
import dev.jalvatia.minuit.widget.Span;
import dev.jalvatia.minuit.widget.Tip;
import dev.jalvatia.minuit.wire.HudMessage;
import dev.jalvatia.minuit.wire.WireException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The client end of the server's player list: the card the server has laid down,
 * built as a {@link Tip}, and the per-player values the server sends for it.
 */
public final class ServerPlayerList {

  /** Whether the server's player list card is drawn. */
  public static final ClientKey<Boolean> KEY = ClientKey.flag("playerList", false, true)
      .askedAs(Feature.PLAYER_LIST, /* thenOff= */ true);

  private static volatile PlayerList card;
  private static volatile Tip tip;
  private static final Map<UUID, Map<String, PlayerList.Value>> VALUES = new ConcurrentHashMap<>();

  /** Run whenever {@link #asks} changes. */
  private static volatile Runnable changed = () -> {};

  private ServerPlayerList() {}

  /** Sets what runs when {@link #asks} changes. */
  public static void onRequest(Runnable run) { changed = run; }

  /** A message off the {@code minuit:hud} channel, as the loader read it. */
  public static void receive(byte[] bytes, Consumer<String> warn) {
    HudMessage message;
    try {
      message = HudMessage.decode(bytes);
    } catch (WireException e) {
      // An unreadable message is dropped with a warning.
      warn.accept("Dropped a broken minuit:hud message: " + e.getMessage());
      return;
    }
    // Captured before applying, so changed runs only when asks() actually flips.
    boolean asked = asks();
    if (message instanceof HudMessage.Set set) {
      PlayerList now = set.card();
      // Drop stored values for columns the new card no longer has.
      for (Map<String, PlayerList.Value> row : VALUES.values())
        row.keySet().removeIf(column -> now.column(column) == null);
      card = now;
      tip = build(now, Platform.words());
    } else if (message instanceof HudMessage.Values values) {
      for (PlayerList.Value value : values.values())
        VALUES.computeIfAbsent(value.player(), p -> new ConcurrentHashMap<>())
            .put(value.column(), value);
    } else {
      // Any other message kind clears the card, the tip and all values.
      forget();
    }
    if (asks() != asked) changed.run();
  }

  /** The connection is gone; forget everything learnt from it. */
  public static void left() {
    boolean asked = asks();
    forget();
    // After forget() asks() is always false, so there is a change only if it asked before.
    if (asked) changed.run();
  }

  public static boolean asks() {
    PlayerList now = card;
    return now != null && now.replace();
  }

  /** The built card, or null when the server has sent none. */
  public static Tip tip() { return tip; }

  private static void forget() {
    card = null;
    tip = null;
    VALUES.clear();
  }

  /**
   * The card as drawn: header lines, one part holding every row's columns so they
   * line up, then footer lines.
   */
  private static Tip build(PlayerList card, Words words) {
    Tip.Builder out = Tip.card().center();
    for (PlayerList.Line line : card.header()) out.line(spans(line, words));

    PlayerListPart rows = new PlayerListPart(ClientPlayers::listed);
    for (PlayerList.Column column : card.columns()) {
      String id = column.id();
      Palette.Role role = role(column.style());
      IconArt icon = column.image() == null ? null : art(column.image());
      // Cells read VALUES when drawn, so new values appear without rebuilding the tip.
      rows.stat(icon, p -> cell(p, id, role, words));
    }
    // Ping comes after every stat column.
    rows.ping();
    out.part(rows);

    for (PlayerList.Line line : card.footer()) out.line(spans(line, words));
    return out.build();
  }

  private static Span cell(PlayerEntry p, String column,
                           Palette.Role role, Words words) {
    Map<String, PlayerList.Value> row = VALUES.get(p.id());
    PlayerList.Value value = row == null ? null : row.get(column);
    if (value == null) return Span.of("", role);  // no value sent for this player yet
    Palette.Role ink = role;
    String text;
    if (value instanceof PlayerList.Number number) {
      text = Integer.toString(number.value());
    } else {
      // Any value that is not a Number must be a Said; anything else throws ClassCastException.
      Text said = ((PlayerList.Said) value).text();
      text = say(said, words);
      // A styled translation overrides the column's role, while PLAIN keeps it.
      if (said instanceof Text.Tr tr && tr.style() != Text.Style.PLAIN) ink = role(tr.style());
    }
    return Span.of(text, ink);
  }

  private static Span[] spans(PlayerList.Line line, Words words) {
    List<Span> out = new ArrayList<>();
    for (PlayerList.Part part : line.parts()) {
      if (part instanceof PlayerList.Words w) {
        Text.Style style = w.text() instanceof Text.Tr tr ? tr.style() : Text.Style.PLAIN;
        out.add(Span.of(say(w.text(), words), role(style)));
      } else {
        out.add(Span.icon(art(((PlayerList.Icon) part).image())));
      }
    }
    return out.toArray(new Span[0]);
  }

  /** The palette role a text style is drawn in. */
  static Palette.Role role(Text.Style style) {
    return switch (style) {
      case PLAIN -> Palette.Role.TEXT;
      case MUTED -> Palette.Role.TEXT_SOFT;
      case ACCENT -> Palette.Role.ACCENT;
      case WARN -> Palette.Role.WARN;
      case GOOD -> Palette.Role.GOOD;
      case BAD -> Palette.Role.BAD;
    };
  }

  /**
   * The icon for an image: an item by id, or a GUI sprite.
   */
  private static IconArt art(Image image) {
    if (image instanceof Image.Item item) return ItemView.of(item.id());
    Image.Sprite sprite = (Image.Sprite) image;
    return SpriteIcon.gui(sprite.id(), sprite.w(), sprite.h());
  }

  /**
   * The text as a string: a literal as is, a translation through {@code words},
   * falling back to formatting its fallback text when the key is unknown.
   */
  private static String say(Text text, Words words) {
    if (text instanceof Text.Lit lit) return lit.text();
    Text.Tr tr = (Text.Tr) text;
    // Arguments are said first, so nested translations are resolved recursively.
    Object[] args = tr.args().stream().map(a -> say(a, words)).toArray();
    String found = words.get(tr.key(), args);
    // A lookup that returns the key itself counts as unknown.
    if (!found.equals(tr.key())) return found;
    // If formatting the fallback throws, the raw fallback is shown instead.
    try { return Fmt.apply(tr.fallback(), args); } catch (RuntimeException e) { return tr.fallback(); }
  }
}

package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;

import java.util.List;
import java.util.Locale;

/**
 * Which roles move as one from a single input, and from what.
 */
public final class RoleSteps {

  /**
   * The base role always comes first, since base() and the default write case both read
   * roles.get(0).
   */
  private static final int WHITE = 0xFFFFFFFF;
  private static final int INK = 0xFF09090B;
  private static final int BLACK = 0xFF000000;

  private RoleSteps() {}

  /** Whichever of white or dark ink clears contrast on {@code colour}. */
  public static int textOn(int colour) { return Accent.whiteOn(colour) ? WHITE : INK; }

  /** The same colour pushed 15% further from its text colour, for hover. */
  public static int hover(int colour) { return Shapes.mix(colour, textOn(colour) == WHITE ? BLACK : WHITE, 0.15f); }

  /** The same colour darkened by a quarter, for a deep shade or an edge. */
  public static int deep(int colour) { return Shapes.mix(colour, BLACK, 0.25f); }

  /**
   * A colour and the roles derived from it.
   */
  public enum Group {
    PRIMARY("primary", Palette.Role.PRIMARY, Palette.Role.PRIMARY_HOVER, Palette.Role.PRIMARY_TEXT),
    ACCENT("accent", Palette.Role.ACCENT, Palette.Role.ACCENT_DEEP),
    BUTTON("button", Palette.Role.RAISED, Palette.Role.RAISED_HOVER, Palette.Role.RAISED_TEXT),
    DESTRUCTIVE("destructive", Palette.Role.DESTRUCTIVE, Palette.Role.DESTRUCTIVE_HOVER, Palette.Role.DESTRUCTIVE_TEXT),
    SURFACE("surface", Palette.Role.SURFACE, Palette.Role.SURFACE_EDGE),
    CARD("card", Palette.Role.SECTION),
    WELL("well", Palette.Role.WELL, Palette.Role.WELL_EDGE),
    FRAME("frame", Palette.Role.FRAME, Palette.Role.FRAME_DARK, Palette.Role.FRAME_LIGHT),
    TEXT("text", Palette.Role.TEXT, Palette.Role.TEXT_SOFT, Palette.Role.TEXT_FAINT),
    GOOD("good", Palette.Role.GOOD),
    WARN("warn", Palette.Role.WARN),
    BAD("bad", Palette.Role.BAD),
    VALUE("value", Palette.Role.VALUE),
    TRACK("track", Palette.Role.TRACK);

    public final String id;
    public final List<Palette.Role> roles;

    Group(String id, Palette.Role... roles) {
      this.id = id;
      // A role appears in only one group across these constants, so of() finds at most one match.
      this.roles = List.of(roles);
    }

    public static Group byId(String id) {
      // Returns null for an unknown or null id.
      for (Group g : values()) if (g.id.equals(id)) return g;
      return null;
    }

    /** The group that includes {@code role}, if any. */
    public static Group of(Palette.Role role) {
      for (Group g : values()) if (g.roles.contains(role)) return g;
      return null;
    }

    /** The colour this group steers: its base role. */
    public int base(Palette p) { return p.get(roles.get(0)); }

    /** Write group from a base colour into {@code b}. Only the base comes in; the rest follow. */
    public void write(Palette.Builder b, Palette from, int c) {
      switch (this) {
        // The hover shade mixes towards black when the text on it is white, and towards white
        // otherwise, so hover moves away from the text colour.
        case PRIMARY -> b.set(Palette.Role.PRIMARY, c).set(Palette.Role.PRIMARY_HOVER, hover(c)).set(Palette.Role.PRIMARY_TEXT, textOn(c));
        case ACCENT -> b.set(Palette.Role.ACCENT, c).set(Palette.Role.ACCENT_DEEP, deep(c));
        case BUTTON -> b.set(Palette.Role.RAISED, c).set(Palette.Role.RAISED_HOVER, hover(c)).set(Palette.Role.RAISED_TEXT, textOn(c));
        case DESTRUCTIVE -> b.set(Palette.Role.DESTRUCTIVE, c).set(Palette.Role.DESTRUCTIVE_HOVER, hover(c)).set(Palette.Role.DESTRUCTIVE_TEXT, textOn(c));
        case SURFACE -> b.set(Palette.Role.SURFACE, c).set(Palette.Role.SURFACE_EDGE, deep(c));
        case WELL -> b.set(Palette.Role.WELL, c).set(Palette.Role.WELL_EDGE, deep(c));
        // The frame has two edges: 30% towards black and 30% towards white.
        case FRAME -> b.set(Palette.Role.FRAME, c).set(Palette.Role.FRAME_DARK, Shapes.mix(c, BLACK, 0.30f)).set(Palette.Role.FRAME_LIGHT, Shapes.mix(c, WHITE, 0.30f));
        // The caption sits *on* the surface, so fade it towards what it sits on.
        case TEXT -> {
          // The surface is forced opaque so its alpha never leaks into the faded caption shades.
          int under = from.surface() | 0xFF000000;
          b.set(Palette.Role.TEXT, c).set(Palette.Role.TEXT_SOFT, Shapes.mix(c, under, 0.30f)).set(Palette.Role.TEXT_FAINT, Shapes.mix(c, under, 0.55f));
        }
        // Single-role groups set only their base. A group that gains a derived role needs its own
        // case, or the extra roles are left as they were.
        default -> b.set(roles.get(0), c);
      }
    }
  }

  /** The camelCase name of a role, e.g. {@code textSoft}. */
  public static String roleName(Palette.Role role) {
    // For example, PRIMARY_HOVER gives "primaryHover", and a one-part name such as TEXT gives
    // "text".
    String[] parts = role.name().toLowerCase(Locale.ROOT).split("_");
    StringBuilder out = new StringBuilder(parts[0]);
    for (int i = 1; i < parts.length; i++)
      out.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
    return out.toString();
  }

  /** The role with that name, or {@code null} if there is none. */
  public static Palette.Role role(String name) {
    // This is the inverse of roleName by a linear scan; a null name matches nothing.
    for (Palette.Role r : Palette.Role.values()) if (roleName(r).equals(name)) return r;
    return null;
  }
}

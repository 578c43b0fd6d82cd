/*
 * Holds the logic shared by all three loaders: start configures Minuit's feature and form
 * fallback, and the loaders feed joins, leaves and server ticks in. A joining player waits in
 * WAITING until their client's hello shows up or HELLO_TICKS ticks pass. greet then gives them
 * coins, a player-list card and the welcome form, whose answers go to a Welcome handler. COINS,
 * keyed by player UUID, is read by the card, the shop's till and the form's balance. Dialog
 * answers from clients without forms come back through clicked and are handed to Minuit as form
 * input.
 */
package dev.jalvatia.example;

import dev.jalvatia.minuit.Feature;
import dev.jalvatia.minuit.Minuit;
import dev.jalvatia.minuit.footprint.FootprintGrid;
import dev.jalvatia.minuit.footprint.FootprintRules;
import dev.jalvatia.minuit.footprint.Outcome;
import dev.jalvatia.minuit.footprint.Size;
import dev.jalvatia.minuit.form.CloseReason;
import dev.jalvatia.minuit.form.Fallback;
import dev.jalvatia.minuit.form.Form;
import dev.jalvatia.minuit.form.FormHandler;
import dev.jalvatia.minuit.form.FormSession;
import dev.jalvatia.minuit.form.Image;
import dev.jalvatia.minuit.form.Role;
import dev.jalvatia.minuit.form.Shop;
import dev.jalvatia.minuit.form.Text;
import dev.jalvatia.minuit.form.Value;
import dev.jalvatia.minuit.hud.PlayerList;
import dev.jalvatia.minuit.server.MinuitServer;
import dev.jalvatia.minuit.wire.FootprintWire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The example's one start, shared by its Fabric, Forge and NeoForge classes: a welcome form with a
 * small shop and a bag, a player-list card, a dialog fallback and its answers, a feature ask, and a
 * bag menu of its own.
 */
public final class ExampleMod {
    /**
     * The mod id is used for the logger, the form id, themes and the menu's namespace.
     */
    public static final String ID = "minuit_example";
    private static final Logger LOG = LoggerFactory.getLogger(ID);

    /** Ticks to wait for a player's hello before taking them for a client without Minuit. */
    static final int HELLO_TICKS = 20;

    /** What the shop sells; prices are in coins. */
    static final Map<String, Shop.Offer> OFFERS = new LinkedHashMap<>();
    static {
        // Each offer is keyed by its id, which the Shop resolves through OFFERS::get.
        // LinkedHashMap keeps apple before bread in the form's product list.
        OFFERS.put("apple", new Shop.Offer("apple", Text.lit("Apple"), new Image.Item("minecraft:apple"), 60, -1, -1));
        OFFERS.put("bread", new Shop.Offer("bread", Text.lit("Bread"), new Image.Item("minecraft:bread"), 25, -1, 10));
    }

    /** Each player's coins. */
    static final Map<UUID, Long> COINS = new HashMap<>();
    /** Players who joined, with the ticks they have waited for their hello. */
    private static final Map<ServerPlayer, Integer> WAITING = new LinkedHashMap<>();

    private ExampleMod() {}

    /** Run once by the loader's entry class. */
    public static void start() {
        // Turns on the player-list feature for this mod's id, ahead of the cards that greet shows.
        Minuit.features().turnOn(ID, Feature.PLAYER_LIST);
        // Minuit refuses forms to clients without them; with dialogs for those, every player can be served.
        MinuitServer.forms().requireForms(player -> true).fallback(new Fallback.Dialogs<>() {
            // A client counts as having forms only once its hello has arrived and its client lists
            // form/1; otherwise the fallback's dialogs are used.
            public boolean hasForms(ServerPlayer player) {
                return MinuitServer.client(player).map(c -> c.has("form/1")).orElse(false);
            }

            public void show(ServerPlayer player, String dialog) {
                // Here dialogs are shown and cleared only as log lines, while the answers still
                // come back through clicked.
                LOG.info("dialog for {}: {}", player.getScoreboardName(), dialog);
            }

            public void clear(ServerPlayer player) {
                LOG.info("dialog for {} cleared", player.getScoreboardName());
            }
        });
        LOG.info("started");
    }

    public static void joined(ServerPlayer player) {
        // The wait starts at zero ticks.
        WAITING.put(player, 0);
    }

    public static void left(ServerPlayer player) {
        // Removes a player who leaves before being greeted; an already-greeted player has no entry
        // left to remove.
        WAITING.remove(player);
    }

    /** Each server tick: greets those whose hello has arrived, and those who waited long enough without one. */
    public static void tick() {
        // The explicit iterator lets entries be removed while the loop walks the map.
        for (var it = WAITING.entrySet().iterator(); it.hasNext(); ) {
            var waiting = it.next();
            // The hello counts as arrived once Minuit has a client record for the player.
            boolean hello = MinuitServer.client(waiting.getKey()).isPresent();
            // With HELLO_TICKS = 20, a player with no hello is greeted on the 21st tick after
            // joining: counts 0 to 19 are bumped, and the tick that sees 20 greets.
            if (hello || waiting.getValue() >= HELLO_TICKS) {
                // The entry is removed before greeting, so each wait ends in exactly one greeting.
                it.remove();
                greet(waiting.getKey(), hello);
            } else {
                waiting.setValue(waiting.getValue() + 1);
            }
        }
    }

    static void greet(ServerPlayer player, boolean hello) {
        // orElseThrow is reached only when hello is true, and in that case tick has just seen the
        // client present.
        LOG.info("greeting {} ({})", player.getScoreboardName(),
                hello ? "minuit " + MinuitServer.client(player).orElseThrow().version() : "no minuit hello");
        // putIfAbsent keeps the coins from an earlier greeting, so only a first-time player starts
        // with 100.
        COINS.putIfAbsent(player.getUUID(), 100L);
        MinuitServer.playerLists().show(player, PlayerList.card()
                .header(PlayerList.Line.of(Text.lit("Minuit example")))
                .column(new PlayerList.Column("coins", Text.Style.ACCENT, new Image.Item("minecraft:gold_nugget")))
                .footer(PlayerList.Line.of(Text.lit("Spend your coins in the welcome form")))
                .build());
        // Sends the player's current coin count into the card just shown.
        coins(player);
        // Each greeting builds a new Welcome handler, so its bag layout starts again from BAG.
        MinuitServer.forms().open(player, welcome(player), new Welcome(player));
    }

    /** A player's custom click action: a fallback dialog's answer goes back to Minuit as the form's input. */
    public static void clicked(ServerPlayer player, Identifier id, Optional<Tag> payload) {
        // Only the minuit:form action carries form answers; any other custom click action is
        // ignored.
        if (!id.toString().equals("minuit:form")) {
            return;
        }
        Map<String, Object> answer = new HashMap<>();
        // Each key of a compound payload becomes an answer: a numeric tag keeps its number,
        // otherwise its string value, or null when it is neither. An absent or non-compound
        // payload gives an empty map.
        payload.flatMap(Tag::asCompound).ifPresent(tag -> tag.keySet().forEach(key -> answer.put(key,
                tag.get(key).asNumber().<Object>map(n -> n).orElseGet(() -> tag.get(key).asString().orElse(null)))));
        MinuitServer.forms().receiveDialog(player, answer);
    }

    /** The player's coins, as a value in the player-list card. */
    static void coins(ServerPlayer player) {
        // intValue narrows the long balance to an int for the card, keeping only its low 32 bits.
        MinuitServer.playerLists().values(player,
                List.of(new PlayerList.Number(player.getUUID(), "coins", COINS.get(player.getUUID()).intValue())));
    }

    /**
     * The ids given here (status, coins, cart, bag, hello, close) are the ones the handlers
     * receive and patch.
     */
    static Form welcome(ServerPlayer player) {
        return Form.custom(ID + ":welcome")
                .title(Text.lit("Welcome, " + player.getScoreboardName()))
                .text("status", Text.lit("Change something."))
                .tabs("pages", t -> t
                        .page("settings", Text.lit("Settings"), c -> c
                                .toggle("music", Text.lit("Music"), true)
                                .slider("volume", Text.lit("Volume"), 0, 100, 10, 50)
                                .field("nick", Text.lit("Nickname"), f -> f.placeholder(Text.lit("Your name")).maxLength(16))
                                .dropdown("colour", Text.lit("Colour"),
                                        List.of(Text.lit("Red"), Text.lit("Green"), Text.lit("Blue")), 0))
                        .page("market", Text.lit("Shop"), c -> {
                            // The balance shown is read from COINS when the form is built.
                            c.balance("coins", Text.lit("coins"), COINS.get(player.getUUID()),
                                    new Image.Item("minecraft:gold_nugget"));
                            // Adds one product per offer, in OFFERS' insertion order, each with
                            // its stock.
                            OFFERS.values().forEach(o -> c.product(o.id(), o.name(), o.image(), o.price()).stock(o.stock()));
                            // The cart's own line callback does nothing; purchases go through the
                            // Shop built in Welcome, which is given the cart's id.
                            c.cart("cart", Text.lit("Buy"), lines -> {});
                        })
                        .page("backpack", Text.lit("Bag"), c -> c.footprints("bag", 4, 3, Welcome.pieces(Welcome.BAG))))
                .footer(r -> r.button("hello", Text.lit("Say hello"), Role.PRIMARY)
                        .button("close", Text.lit("Close"), Role.SECONDARY))
                .build();
    }

    /** The answers to one player's welcome form: logged, with a text patched back. */
    static final class Welcome implements FormHandler {
        /** The bag's starting contents: item to column, row, width, height. */
        static final Map<String, int[]> BAG = Map.of("sword", new int[] {0, 0, 1, 2}, "gem", new int[] {2, 1, 1, 1});
        /**
         * Holds each piece's unturned size: a stored width that differs from this width marks the
         * piece as turned.
         */
        private static final Map<String, Size> SIZES = Map.of("sword", new Size(1, 2), "gem", Size.ONE);
        /**
         * Gives the item id drawn for each piece.
         */
        private static final Map<String, String> ITEMS = Map.of("sword", "minecraft:iron_sword", "gem", "minecraft:emerald");

        private final ServerPlayer player;
        private final Shop shop;
        /**
         * This player's own copy of the layout. Moves put new arrays into this map, so BAG's
         * arrays are never changed.
         */
        private final Map<String, int[]> bag = new HashMap<>(BAG);

        Welcome(ServerPlayer player) {
            this.player = player;
            // The shop reads offers through OFFERS::get and moves coins through this till. Welcome
            // forwards every event to the shop, so the inner handler below hears only what the
            // shop passes on.
            this.shop = new Shop(OFFERS::get, new Shop.Till() {
                public long balance(FormSession on) {
                    return COINS.get(player.getUUID());
                }

                public Shop.Payment pay(FormSession on, List<Shop.Line> items, long total) {
                    // The total is taken from the balance as it stands: with 100 coins and one
                    // apple at 60, the status reads Paid 60, 40 coins left. The card is then
                    // refreshed.
                    long have = COINS.get(player.getUUID());
                    COINS.put(player.getUUID(), have - total);
                    LOG.info("{} paid {} for {}", player.getScoreboardName(), total, items.stream()
                            .map(l -> l.quantity() + " " + l.offer().id()).toList());
                    coins(player);
                    on.text("status", Text.lit("Paid " + total + ", " + (have - total) + " coins left"));
                    return Shop.Payment.DONE;
                }

                public void refused(FormSession on, Shop.Result why) {
                    LOG.info("{}: purchase refused, {}", player.getScoreboardName(), why);
                }
            }, "coins", "cart", new FormHandler() {
                public void changed(FormSession session, String id, Value value) {
                    LOG.info("{} changed {} to {}", player.getScoreboardName(), id, value);
                    // Echoes the change into the status text so the player sees what the server
                    // received.
                    session.text("status", Text.lit("Server saw " + id + " = " + shown(value)));
                }

                public void pressed(FormSession session, String id) {
                    LOG.info("{} pressed {}", player.getScoreboardName(), id);
                    if (id.equals("close")) {
                        // Closed from the server: the player's screen goes, and closed() hears SERVER.
                        session.close();
                        return;
                    }
                    // Any button other than close, such as hello, greets the player by name.
                    session.text("status", Text.lit("Hello, " + player.getScoreboardName() + "!"));
                }

                public void closed(FormSession session, CloseReason why) {
                    LOG.info("{} closed the form: {}", player.getScoreboardName(), why);
                }
            });
        }

        /**
         * With no default branch, this switch compiles only because these three cases cover every
         * Value.
         */
        private static String shown(Value value) {
            return switch (value) {
                case Value.Bool b -> Boolean.toString(b.value());
                case Value.Num n -> Integer.toString(n.value());
                case Value.Str s -> s.value();
            };
        }

        @Override
        public void changed(FormSession session, String id, Value value) {
            // Every change goes to the shop.
            shop.changed(session, id, value);
        }

        @Override
        public void pressed(FormSession session, String id, long confirmed) {
            // Every press, with its confirmed value, goes to the shop.
            shop.pressed(session, id, confirmed);
        }

        /** A player with Minuit who closes the welcome form gets the bag as a container menu. */
        @Override
        public void closed(FormSession session, CloseReason why) {
            // The shop is told first. Only a player who closed the form themselves and has a
            // Minuit client gets the bag menu; a close from the server or by a player without
            // Minuit ends here.
            shop.closed(session, why);
            if (why == CloseReason.PLAYER && MinuitServer.client(player).isPresent()) {
                ExampleBag.open(player);
            }
        }

        /** A piece dropped in the bag: placed when it fits, else left for Minuit to snap back. */
        @Override
        public void moved(FormSession session, String id, FootprintWire.Move move) {
            // Moves naming an unknown piece id are ignored.
            if (!bag.containsKey(move.pieceId())) {
                return;
            }
            // A new 4 by 3 grid is rebuilt from the stored layout on every move. It holds every
            // piece except the one moving, so the move is judged only against the others.
            FootprintGrid<String> grid = new FootprintGrid<>(4, 3, new FootprintRules<>() {
                public Size size(String item) {
                    return SIZES.get(item);
                }
            });
            bag.forEach((item, at) -> {
                if (!item.equals(move.pieceId())) {
                    // A stored width other than the unturned width means the piece lies turned;
                    // the starting sword at {0, 0, 1, 2} keeps width 1, so it is placed unturned.
                    grid.place(item, at[0], at[1], at[2] != SIZES.get(item).w());
                }
            });
            // Judges the moving piece at the target column and row, turned or not, against the
            // pieces already placed.
            Outcome outcome = grid.evaluate(move.pieceId(), move.turned(), move.col(), move.row());
            LOG.info("{} moved {} to {},{}: {}", player.getScoreboardName(), move.pieceId(), move.col(), move.row(),
                    outcome.kind());
            // Only a PLACE outcome changes the stored layout; any other outcome leaves both the
            // map and the form as they were.
            if (outcome.kind() == Outcome.Kind.PLACE) {
                // Stores the column, row and size the piece has in its moved orientation, so
                // pieces() can later tell from the width whether it is turned.
                Size size = move.turned() ? SIZES.get(move.pieceId()).turned() : SIZES.get(move.pieceId());
                bag.put(move.pieceId(), new int[] {move.col(), move.row(), size.w(), size.h()});
                // Sends the whole updated layout back to the form widget that reported the move.
                session.pieces(id, pieces(bag));
            }
        }

        /** The bag as pieces for the form. */
        static List<FootprintWire.Piece> pieces(Map<String, int[]> bag) {
            List<FootprintWire.Piece> out = new ArrayList<>();
            // Sorting by piece id keeps the list order the same on every call: gem comes before
            // sword.
            bag.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
                int[] at = e.getValue();
                // The turned flag is worked out from the width as in moved, and each piece gets
                // its item picture and its id as label.
                out.add(new FootprintWire.Piece(e.getKey(), at[0], at[1], at[2], at[3],
                        at[2] != SIZES.get(e.getKey()).w(), new Image.Item(ITEMS.get(e.getKey())), 1, 0,
                        0xFFFFFFFF, Text.lit(e.getKey()), List.of()));
            });
            return out;
        }
    }
}

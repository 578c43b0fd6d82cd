/*
 * Places client-side world tags through Minuit's WorldTags: a scrollable counter on a block face
 * near the player when they join, and a name tag over each other player. joined runs on each
 * client login and clears TAGGED so the new level's players get tags again. tick runs every client
 * tick, adding a tag for each player not yet in TAGGED and removing tags whose entity is no longer
 * in the level. Both kinds of tag send attack and use clicks to one handler that logs them and
 * takes the click.
 */
package dev.jalvatia.example;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.client.WorldAnchor;
import dev.jalvatia.minuit.client.WorldClick;
import dev.jalvatia.minuit.client.WorldTag;
import dev.jalvatia.minuit.client.WorldTags;
import dev.jalvatia.minuit.widget.TextComponent;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The example's world tags, on the client: a counter lying on the block face three blocks in front of
 * the joining player, and a name tag over each other player. Attack and use on a tag are logged; scroll
 * turns the counter's count (Minuit scrolls only a tag that lies flat on its face).
 */
final class ExampleTags {
    private static final Logger LOG = LoggerFactory.getLogger(ExampleMod.ID);

    /** Entity ids of the other players that have a tag over them. */
    private static final Set<Integer> TAGGED = new HashSet<>();

    private ExampleTags() {}

    /** Run by the loader's client join event: the counter on the face turned to the player, at eye height. */
    static void joined() {
        LocalPlayer player = Minecraft.getInstance().player;
        Vec3 look = player.getLookAngle();
        // The face turned to the player points back along its look; the block is three ahead of its eyes.
        Direction toPlayer = Direction.getApproximateNearest(-look.x, 0, -look.z);
        // The eye block is the block that contains the player's eye position.
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        // Steps three blocks against the face's direction. A player looking north gets toPlayer
        // SOUTH with step z = +1, so z is eye z - 3, three blocks north.
        int x = eye.getX() - 3 * toPlayer.getStepX(), z = eye.getZ() - 3 * toPlayer.getStepZ();
        TextComponent counter = new TextComponent(new Box("counter", 0, 0, 48, TextComponent.LINE), "Count: 0") {
            // The count lives in this component, so each join starts a new counter at zero.
            private int count;

            @Override
            public boolean mouseScrolled(double mx, double my, double amount) {
                // Any upward scroll adds one and any other scroll takes one, whatever its size, so
                // a zero amount also counts down.
                count += amount > 0 ? 1 : -1;
                text("Count: " + count);
                LOG.info("counter tag scrolled to {}", count);
                // Returning true marks the scroll as taken.
                return true;
            }
        };
        // valueOf relies on WorldAnchor.Face having a constant with each Direction's name, such as
        // SOUTH.
        WorldTags.add(new WorldTag(ExampleMod.ID, "counter",
                        WorldAnchor.face(x, eye.getY(), z, WorldAnchor.Face.valueOf(toPlayer.name())), counter))
                .mode(WorldTag.Mode.SURFACE)
                .hint("Scroll to count")
                .onClick(click -> clicked("counter tag", click));
        LOG.info("counter tag on the {} face of block {} {} {}", toPlayer, x, eye.getY(), z);
        // A new level starts with no tags; the players in it are tagged again.
        TAGGED.clear();
    }

    /** Run each client tick: a tag over each other player in the level, and none over a player gone from it. */
    static void tick() {
        Minecraft client = Minecraft.getInstance();
        // With no level loaded there are no players to tag.
        if (client.level == null) return;
        for (Player other : client.level.players()) {
            // The local player is skipped. TAGGED.add returning false means the player already has
            // a tag, so each player is tagged once until removed.
            if (other == client.player || !TAGGED.add(other.getId())) continue;
            String name = other.getScoreboardName();
            // The tag id carries the entity id, over/42 for entity 42, which is how the removal
            // loop below finds the tag.
            WorldTags.add(new WorldTag(ExampleMod.ID, "over/" + other.getId(), WorldAnchor.entity(other.getId(), 0.5),
                            new TextComponent(new Box(name, 0, 0, client.font.width(name), TextComponent.LINE), name)))
                    .hint("Attack or use")
                    .onClick(click -> clicked("tag over " + name, click));
            LOG.info("tag over {}", name);
        }
        for (Iterator<Integer> id = TAGGED.iterator(); id.hasNext(); ) {
            int gone = id.next();
            // An id whose entity the level still finds keeps its tag.
            if (client.level.getEntity(gone) != null) continue;
            // Removing the id from both WorldTags and TAGGED lets the player be tagged again if
            // they come back.
            WorldTags.remove(ExampleMod.ID, "over/" + gone);
            id.remove();
        }
    }

    /** Logs an attack or a use on a tag; the click is taken, so the game neither attacks nor uses. */
    private static boolean clicked(String tag, WorldClick click) {
        LOG.info("{} {}", tag, click.attack() ? "attacked" : "used");
        // Returning true is what marks the click as taken.
        return true;
    }
}

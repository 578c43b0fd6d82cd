// Stand-in for the game (client GUI): the online-player (tab) list, with the server's header and footer.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.ScoreHolder;

/** Header, one row per listed player (with the list objective's score), footer; centred at the top. */
public class PlayerTabOverlay {
    private final Minecraft minecraft;
    private Component header;
    private Component footer;

    public PlayerTabOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setHeader(Component header) {
        this.header = header == null || header.getString().isEmpty() ? null : header;
    }

    public void setFooter(Component footer) {
        this.footer = footer == null || footer.getString().isEmpty() ? null : footer;
    }

    public Component header() { return header; }

    public Component footer() { return footer; }

    public void reset() {
        header = null;
        footer = null;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int screenWidth, Objective objective) {
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null) return;
        List<Component> rows = new ArrayList<>();
        // Rows keep the connection's order in this stub; the game sorts the players (spectators
        // last, then by team and name) and shows at most 80.
        for (PlayerInfo info : connection.getListedOnlinePlayers()) {
            Component name = info.getTabListDisplayName() != null ? info.getTabListDisplayName()
                    : Component.literal(info.getProfile().name());
            ReadOnlyScoreInfo score = objective == null ? null
                    : objective.getScoreboard().getPlayerScoreInfo(ScoreHolder.forNameOnly(info.getProfile().name()), objective);
            rows.add(score == null ? name : Component.literal(name.getString() + "  " + score.value()));
        }
        Font font = minecraft.font;
        int width = 0;
        for (Component row : rows) width = Math.max(width, font.width(row));
        if (header != null) width = Math.max(width, font.width(header));
        if (footer != null) width = Math.max(width, font.width(footer));
        int x = (screenWidth - width) / 2;
        int y = 10;
        int height = rows.size() * 9 + (header != null ? 10 : 0) + (footer != null ? 10 : 0);
        graphics.fill(x - 2, y - 2, x + width + 2, y + height, 0x80000000);
        if (header != null) {
            graphics.centeredText(font, header, screenWidth / 2, y, 0xFFFFFFFF);
            y += 10;
        }
        for (Component row : rows) {
            graphics.text(font, row, x, y, 0xFFFFFFFF, true);
            y += 9;
        }
        if (footer != null) graphics.centeredText(font, footer, screenWidth / 2, y + 1, 0xFFFFFFFF);
    }
}

package dev.jalvatia.minuit.client;

import com.google.common.collect.Lists;

import dev.jalvatia.minuit.Internal;

import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.fml.common.FMLCommonHandler;

/**
 * Dresses the title, pause and other menu screens, and container GUIs, in the menu look. This is the event wiring;
 * the drawing is {@link dev.jalvatia.minuit.internal.MenuLook}'s.
 */
@Internal
public final class MenuLooks {

    private static final net.minecraft.util.ResourceLocation LOGO =
            new net.minecraft.util.ResourceLocation("textures/gui/title/minecraft.png");
    private static final net.minecraft.util.ResourceLocation EDITION =
            new net.minecraft.util.ResourceLocation("textures/gui/title/edition.png");

    private MenuLooks() {
    }

    /**
     * The menu kind of a screen: "title", "pause", or "menus" for any other screen while no world is loaded. Null for
     * no screen, container GUIs and Minuit's own screens.
     */
    static String kind(final GuiScreen gui) {
        // Title and pause are checked before the world test, so the pause menu gets "pause" while
        // a world is loaded.
        if (gui instanceof GuiMainMenu) return "title";
        if (gui instanceof GuiIngameMenu) return "pause";
        // Also null while a world is loaded, so "menus" only applies with no world.
        if (gui == null || gui instanceof MinuitScreen || gui instanceof MinuitContainerScreen
                || gui instanceof GuiContainer || net.minecraft.client.Minecraft.func_71410_x().field_71441_e != null)
            return null;
        return "menus";
    }

    /** A box for every visible button on the screen. */
    static java.util.List<dev.jalvatia.minuit.Box> widgets(final net.minecraft.client.gui.GuiScreen gui) {
        // Names are numbered by visible buttons only: "button.0" is the first visible button, not
        // the first in the list.
        final java.util.List<dev.jalvatia.minuit.Box> out = new java.util.ArrayList<dev.jalvatia.minuit.Box>();
        for (final net.minecraft.client.gui.GuiButton b : gui.field_146292_n) {
            if (!b.field_146125_m) continue;
            out.add(new dev.jalvatia.minuit.Box("button." + out.size(), b.field_146128_h, b.field_146129_i, b.field_146120_f, b.field_146121_g));
        }
        return out;
    }

    /** Draw the menu look's background behind a menu screen other than the title. */
    public static void background(final net.minecraftforge.client.event.GuiScreenEvent.BackgroundDrawnEvent event) {
        final net.minecraft.client.gui.GuiScreen gui = event.getGui();
        // kind() is not consulted while the look is off.
        final String kind = dev.jalvatia.minuit.internal.MenuLook.on() ? kind(gui) : null;
        // The title screen's background is drawn in title() instead.
        if (kind == null || "title".equals(kind)) return;
        // The boxes are passed as a supplier, so they are only worked out if the look asks for
        // them.
        dev.jalvatia.minuit.internal.MenuLook.background(new GuiDraw(), kind, gui.field_146294_l,
                gui.field_146295_m, () -> widgets(gui));
        // Reset the colour for the screen's own drawing.
        net.minecraft.client.renderer.GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    /** Replace the title screen's drawing with {@link #title} while the menu look changes the title. */
    public static void draw(final net.minecraftforge.client.event.GuiScreenEvent.DrawScreenEvent.Pre event) {
        // The vanilla title screen draws unless the look is on and changes the title; this is the
        // only case where it is cancelled.
        if (!(event.getGui() instanceof GuiMainMenu) || !dev.jalvatia.minuit.internal.MenuLook.on()
                || !dev.jalvatia.minuit.internal.MenuLook.titleChanged()) return;
        title((GuiMainMenu) event.getGui(), event.getMouseX(), event.getMouseY(), event.getRenderPartialTicks());
        event.setCanceled(true);
    }

    /**
     * Paint over a screen once it is drawn: the container decor around a container GUI, else the overlay for its
     * menu kind.
     */
    public static void drawn(final net.minecraftforge.client.event.GuiScreenEvent.DrawScreenEvent.Post event) {
        if (!dev.jalvatia.minuit.internal.MenuLook.on()) return;
        final net.minecraft.client.gui.GuiScreen gui = event.getGui();
        // Any other container GUI, creative included, gets the decor; Minuit's container screen
        // goes to kind(), which returns null, so it gets nothing.
        if (gui instanceof GuiContainer && !(gui instanceof MinuitContainerScreen)) {
            final GuiContainer c = (GuiContainer) gui;
            dev.jalvatia.minuit.internal.MenuLook.containerDecor(new GuiDraw(), c.field_146294_l, c.field_146295_m,
                    c.getGuiLeft(), c.getGuiTop(), c.getXSize(), c.getYSize());
        }
        else {
            final String kind = kind(gui);
            if (kind != null) {
                dev.jalvatia.minuit.internal.MenuLook.over(new GuiDraw(), kind, gui.field_146294_l, gui.field_146295_m, () -> widgets(gui));
            }
        }
        net.minecraft.client.renderer.GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    /**
     * Draws the title screen as vanilla does, with the menu look's background, logo and splash setting where it has
     * them.
     */
    private static void title(final GuiMainMenu g, final int mouseX, final int mouseY, final float partial) {
        final net.minecraft.client.Minecraft mc = g.field_146297_k;
        final GuiDraw d = new GuiDraw();
        // Without a background from the look, vanilla's panorama and its two gradients.
        if (!dev.jalvatia.minuit.internal.MenuLook.background(d, "title", g.field_146294_l, g.field_146295_m,
                () -> widgets(g))) {
            // Advanced only on this path, so it stays still while the look draws the background.
            g.field_73979_m += partial;
            net.minecraft.client.renderer.GlStateManager.func_179118_c();
            g.func_73971_c(mouseX, mouseY, partial);
            net.minecraft.client.renderer.GlStateManager.func_179141_d();
            // -2130706433 is 0x80FFFFFF, half-alpha white, running to fully transparent white.
            d.gradient(0, 0, g.field_146294_l, g.field_146295_m, -2130706433, -2130706433, 0x00FFFFFF, 0x00FFFFFF);
            d.gradient(0, 0, g.field_146294_l, g.field_146295_m, 0, 0, 0x80000000, 0x80000000);
        }
        // Reset so a tint left by either background does not colour the logo.
        net.minecraft.client.renderer.GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        // Without a logo from the look, vanilla's logo and edition mark.
        if (!dev.jalvatia.minuit.internal.MenuLook.logo(d, g.field_146294_l, 1f)) {
            // Left edge of the logo: with a width of 427, j is 213 - 137 = 76.
            final int j = g.field_146294_l / 2 - 137;
            mc.func_110434_K().func_110577_a(LOGO);
            net.minecraft.client.renderer.GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            if (g.field_73974_b < 1.0E-4D) {
                g.func_73729_b(j, 30, 0, 0, 99, 44);
                g.func_73729_b(j + 99, 30, 129, 0, 27, 44);
                g.func_73729_b(j + 99 + 26, 30, 126, 0, 3, 44);
                g.func_73729_b(j + 99 + 26 + 3, 30, 99, 0, 26, 44);
                g.func_73729_b(j + 155, 30, 0, 45, 155, 44);
            } else {
                g.func_73729_b(j, 30, 0, 0, 155, 44);
                g.func_73729_b(j + 155, 30, 0, 45, 155, 44);
            }
            mc.func_110434_K().func_110577_a(EDITION);
            net.minecraft.client.gui.Gui.func_146110_a(j + 88, 67, 0.0F, 0.0F, 98, 14, 128.0F, 16.0F);
        }
        net.minecraft.client.renderer.GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        // Forge's hook returns the splash text to show, and it is stored back for the draw below.
        g.field_73975_c = ForgeHooksClient.renderMainMenu(g, g.field_146289_q, g.field_146294_l, g.field_146295_m, g.field_73975_c);
        // The pulsing splash text, unless the look hides it.
        if (!dev.jalvatia.minuit.internal.MenuLook.hideSplash()) {
            net.minecraft.client.renderer.GlStateManager.func_179094_E();
            net.minecraft.client.renderer.GlStateManager.func_179109_b(g.field_146294_l / 2 + 90, 70.0F, 0.0F);
            net.minecraft.client.renderer.GlStateManager.func_179114_b(-20.0F, 0.0F, 0.0F, 1.0F);
            // Pulses once a second between 1.8 and 1.7; at 250 ms, sin is 1, so f is 1.7.
            float f = 1.8F - net.minecraft.util.math.MathHelper.func_76135_e(net.minecraft.util.math.MathHelper.func_76126_a(
                    (float) (net.minecraft.client.Minecraft.func_71386_F() % 1000L) / 1000.0F * (float) Math.PI * 2.0F) * 0.1F);
            // Scaled to the text: a splash 68 wide keeps f unchanged, since 100 / (68 + 32) is 1;
            // wider text shrinks it.
            f = f * 100.0F / (float) (g.field_146289_q.func_78256_a(g.field_73975_c) + 32);
            net.minecraft.client.renderer.GlStateManager.func_179152_a(f, f, f);
            g.func_73732_a(g.field_146289_q, g.field_73975_c, 0, -8, -256);
            net.minecraft.client.renderer.GlStateManager.func_179121_F();
        }
        // The loader's brandings, bottom-up from the lower left.
        final List<String> brandings = Lists.reverse(FMLCommonHandler.instance().getBrandings(true));
        for (int line = 0; line < brandings.size(); line++) {
            final String brand = brandings.get(line);
            // An empty or null branding draws nothing but still takes its row.
            if (!com.google.common.base.Strings.isNullOrEmpty(brand)) {
                g.func_73731_b(g.field_146289_q, brand, 2, g.field_146295_m - (10 + line * (g.field_146289_q.field_78288_b + 1)), 0xFFFFFF);
            }
        }
        g.func_73731_b(g.field_146289_q, "Copyright Mojang AB. Do not distribute!", g.field_193979_N, g.field_146295_m - 10, -1);
        // Underline the copyright text while hovered.
        if (mouseX > g.field_193979_N && mouseX < g.field_193979_N + g.field_193978_M && mouseY > g.field_146295_m - 10 && mouseY < g.field_146295_m && org.lwjgl.input.Mouse.isInsideWindow()) {
            net.minecraft.client.gui.Gui.func_73734_a(g.field_193979_N, g.field_146295_m - 1, g.field_193979_N + g.field_193978_M, g.field_146295_m, -1);
        }
        if (g.field_92025_p != null && !g.field_92025_p.isEmpty()) {
            net.minecraft.client.gui.Gui.func_73734_a(g.field_92022_t - 2, g.field_92021_u - 2, g.field_92020_v + 2, g.field_92019_w - 1, 0x55200000);
            g.func_73731_b(g.field_146289_q, g.field_92025_p, g.field_92022_t, g.field_92021_u, -1);
            g.func_73731_b(g.field_146289_q, g.field_146972_A, (g.field_146294_l - g.field_92024_r) / 2, ((GuiButton) g.field_146292_n.get(0)).field_146129_i - 12, -1);
        }
        for (final GuiButton b : g.field_146292_n) {
            b.func_191745_a(mc, mouseX, mouseY, partial);
        }
        // Labels are drawn after the buttons, so they sit on top of them.
        for (int i = 0; i < g.field_146293_o.size(); ++i) {
            g.field_146293_o.get(i).func_146159_a(mc, mouseX, mouseY);
        }
        if (g.func_183501_a()) {
            g.field_183503_M.func_73863_a(mouseX, mouseY, partial);
        }
        if (g.modUpdateNotification != null) {
            g.modUpdateNotification.func_73863_a(mouseX, mouseY, partial);
        }
    }
}

// Stand-in for the game (blaze3d window): the window's size, GUI scale and native handle.
package com.mojang.blaze3d.platform;

/** The game window: framebuffer size in pixels and the GUI scale that divides it. */
public final class Window {
    private int width;
    private int height;
    private int guiScale;
    private final long handle;

    public Window(long handle, int width, int height, int guiScale) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long handle() { return handle; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScale() { return guiScale; }

    /** Framebuffer size divided by the GUI scale, rounded up. */
    public int getGuiScaledWidth() { return (width + guiScale - 1) / guiScale; }
    public int getGuiScaledHeight() { return (height + guiScale - 1) / guiScale; }

    /** A resize of the window (the launcher's command). */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setGuiScale(int guiScale) {
        this.guiScale = Math.max(1, guiScale);
    }
}

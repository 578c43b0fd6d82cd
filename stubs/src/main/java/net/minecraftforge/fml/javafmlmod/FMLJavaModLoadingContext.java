// Stand-in for Forge's FML (loader): what a mod's constructor is handed: its container, its mod bus group.
package net.minecraftforge.fml.javafmlmod;

import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModContainer;

public final class FMLJavaModLoadingContext {
    /** What a mod accepts on the other side: the version it shows, and the test of a remote version (null when absent). */
    public record DisplayTest(String version, BiPredicate<String, Boolean> remoteVersionTest) {}

    private final ModContainer container;
    private final BusGroup modBusGroup;
    private DisplayTest displayTest;

    public FMLJavaModLoadingContext(ModContainer container, BusGroup modBusGroup) {
        this.container = container;
        this.modBusGroup = modBusGroup;
    }

    public ModContainer getContainer() {
        return container;
    }

    public BusGroup getModBusGroup() {
        return modBusGroup;
    }

    public <T> void registerExtensionPoint(Class<? extends T> point, Supplier<T> extension) {
        container.registerExtensionPoint(point, extension);
    }

    public void registerDisplayTest(String version, BiPredicate<String, Boolean> remoteVersionTest) {
        displayTest = new DisplayTest(version, remoteVersionTest);
    }

    public DisplayTest displayTest() {
        return displayTest;
    }
}

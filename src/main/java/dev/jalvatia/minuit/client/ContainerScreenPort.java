/*
 * Base for container screens that runs a subclass hook on each call of the inherited method_37432,
 * and wraps the menu's carried stack and slot lookups in plain helpers. Subclasses implement
 * minuitTick and use these helpers instead of reaching into field_2797 themselves.
 */
package dev.jalvatia.minuit.client;

import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_465;

abstract class ContainerScreenPort<M extends class_1703> extends class_465<M> {
    ContainerScreenPort(M menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
    }

    abstract void minuitTick();

    @Override
    protected void method_37432() {
        // The inherited work runs first, so minuitTick always sees the state that method_37432 has
        // just updated.
        super.method_37432();
        minuitTick();
    }

    final class_1799 heldStack() {
        return this.field_2797.method_34255();
    }

    final void setHeldStack(class_1799 stack) {
        this.field_2797.method_34254(stack);
    }

    static boolean mainInventorySlot(class_1735 s) {
        // Container indices 0 to 35 count; for example, a class_1661 slot at index 36 returns
        // false, and so does any slot backed by another container.
        return s.field_7871 instanceof class_1661 && s.method_34266() < 36;
    }

    final int inventorySlotOf(int index) {
        class_1735 slot = this.field_2797.field_7761.get(index);
        // Gives the slot's container index, or -1 when the slot at this menu position is not
        // backed by a class_1661.
        return slot.field_7871 instanceof class_1661 ? slot.method_34266() : -1;
    }

    final class_2561 inventoryTitle() {
        return this.field_29347;
    }
}

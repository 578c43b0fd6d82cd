/*
 * Scales a pose uniformly by size, with the z factor negated.
 */
package dev.jalvatia.minuit.port.mc;

import net.minecraft.class_4587;

final class PoseScale {
    private PoseScale() {}

    static void mirrored(class_4587 pose, float size) {
        pose.method_22905(size, size, -size);
    }
}

// Stand-in for Forge (loader): events about the camera view.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class ViewportEvent {
    /** The camera's angles for this frame; listeners may change them. */
    public static final class ComputeCameraAngles extends ViewportEvent {
        public static final EventBus<ComputeCameraAngles> BUS = EventBus.create(ComputeCameraAngles.class);

        private float yaw, pitch, roll;

        public ComputeCameraAngles(float yaw, float pitch, float roll) {
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }

        public float getYaw() { return yaw; }

        public float getPitch() { return pitch; }

        public float getRoll() { return roll; }

        public void setYaw(float yaw) { this.yaw = yaw; }

        public void setPitch(float pitch) { this.pitch = pitch; }

        public void setRoll(float roll) { this.roll = roll; }
    }
}

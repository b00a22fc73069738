// Stand-in for the Paper 1.21.4 API: a display entity that the client draws.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {

    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    void setInterpolationDuration(int duration);

    void setTeleportDuration(int duration);

    void setViewRange(float range);

    void setShadowRadius(float radius);

    void setShadowStrength(float strength);

    void setInterpolationDelay(int ticks);

    void setBillboard(Billboard billboard);

    void setBrightness(Brightness brightness);

    enum Billboard {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }

    /**
     * Holds both levels but has no getters, unlike Paper's getBlockLight and getSkyLight.
     */
    final class Brightness {

        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
                throw new IllegalArgumentException("Light levels must be between 0 and 15");
            }
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }
    }
}

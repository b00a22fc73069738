// Stand-in for the Paper 1.21.4 server: a display entity; only its transformation is kept, since nothing is drawn.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Display;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Accepts null, while Paper's setTransformation rejects a null transformation with
 * IllegalArgumentException.
 */
public abstract class CraftDisplay extends CraftEntity implements Display {

    private Transformation transformation =
            new Transformation(new Vector3f(), new AxisAngle4f(), new Vector3f(1, 1, 1), new AxisAngle4f());

    protected CraftDisplay(CraftWorld world, Location location) {
        super(world, location);
    }

    @Override
    public Transformation getTransformation() {
        return transformation;
    }

    @Override
    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    // How the client renders the display; the stand-in renders nothing.
    @Override
    public void setInterpolationDuration(int duration) {
    }

    @Override
    public void setTeleportDuration(int duration) {
    }

    @Override
    public void setViewRange(float range) {
    }

    @Override
    public void setShadowRadius(float radius) {
    }

    @Override
    public void setShadowStrength(float strength) {
    }

    @Override
    public void setInterpolationDelay(int ticks) {
    }

    @Override
    public void setBillboard(Billboard billboard) {
    }

    @Override
    public void setBrightness(Brightness brightness) {
    }
}

// Stand-in for Minecraft's Vec3: an immutable point or vector of doubles.
package net.minecraft.world.phys;

import com.mojang.serialization.Codec;

import java.util.List;

public class Vec3 {
    /** Written as a list of three doubles. */
    public static final Codec<Vec3> CODEC = Codec.DOUBLE.listOf().xmap(list -> {
        // A list whose size is not three throws an exception here, whereas Minecraft's codec
        // returns a DataResult error.
        if (list.size() != 3) throw new IllegalArgumentException("A position needs 3 coordinates, not " + list);
        return new Vec3(list.get(0), list.get(1), list.get(2));
    }, v -> List.of(v.x, v.y, v.z));
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The unit vector for a pitch and a yaw in degrees; yaw 0 looks towards +z, positive pitch looks down. */
    public static Vec3 directionFromRotation(float pitch, float yaw) {
        double p = Math.toRadians(pitch), w = Math.toRadians(yaw);
        // This uses exact Math trigonometry, whereas Minecraft uses the Mth lookup-table sine, so
        // results can differ slightly.
        return new Vec3(-Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    public Vec3 add(Vec3 v) {
        return new Vec3(x + v.x, y + v.y, z + v.z);
    }

    public Vec3 subtract(Vec3 v) {
        return new Vec3(x - v.x, y - v.y, z - v.z);
    }

    public Vec3 scale(double factor) {
        return new Vec3(x * factor, y * factor, z * factor);
    }

    public double dot(Vec3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public double length() {
        return Math.sqrt(dot(this));
    }

    public double distanceToSqr(Vec3 v) {
        Vec3 d = subtract(v);
        return d.dot(d);
    }

    public double distanceTo(Vec3 v) {
        return Math.sqrt(distanceToSqr(v));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}

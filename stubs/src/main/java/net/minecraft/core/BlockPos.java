// Stand-in for Minecraft's BlockPos: integer block coordinates.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class BlockPos {
    /** Written as a list of three ints. */
    public static final Codec<BlockPos> CODEC = Codec.INT.listOf().xmap(list -> {
        // A wrong length throws here, where Minecraft's codec returns an error result instead.
        if (list.size() != 3) throw new IllegalArgumentException("A block position needs 3 coordinates, not " + list);
        return new BlockPos(list.get(0), list.get(1), list.get(2));
    }, pos -> List.of(pos.x, pos.y, pos.z));

    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The block containing a point. */
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Vec3 pos) {
        return containing(pos.x, pos.y, pos.z);
    }

    /** Every position in the box between two corners, both included. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        // All positions are built up front as new objects, unlike Minecraft, which reuses one
        // mutable position while iterating.
        List<BlockPos> all = new ArrayList<>();
        for (int px = Math.min(a.x, b.x); px <= Math.max(a.x, b.x); px++) {
            for (int py = Math.min(a.y, b.y); py <= Math.max(a.y, b.y); py++) {
                for (int pz = Math.min(a.z, b.z); pz <= Math.max(a.z, b.z); pz++) {
                    all.add(new BlockPos(px, py, pz));
                }
            }
        }
        return all;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos relative(Direction side) {
        return offset(side.getStepX(), side.getStepY(), side.getStepZ());
    }

    public BlockPos above() {
        return relative(Direction.UP);
    }

    public BlockPos below() {
        return relative(Direction.DOWN);
    }

    /** Positions never change here, so this is the position itself. */
    public BlockPos immutable() {
        return this;
    }

    /** x and z in 26 bits each, y in 12 bits. */
    public long asLong() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public double distSqr(BlockPos other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Strictly closer than the distance. */
    public boolean closerThan(BlockPos other, double distance) {
        return distSqr(other) < distance * distance;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        // Prints "x y z", unlike Minecraft's "BlockPos{x=..., y=..., z=...}" form.
        return x + " " + y + " " + z;
    }
}

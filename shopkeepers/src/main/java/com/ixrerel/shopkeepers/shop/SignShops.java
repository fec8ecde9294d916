package com.ixrerel.shopkeepers.shop;

import com.ixrerel.shopkeepers.Compat;
import com.ixrerel.shopkeepers.config.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.block.state.properties.WoodType;

/**
 * The "sign shop" form: a sign block at a shop's position, used as the shop's marker.
 * <p>
 * A form is a {@link Variant}: standing or hanging, in any wood type. The block state, the
 * support block (below, above or behind the sign) and the facing are all derived from the
 * shop's stored wood, attach mode and direction.
 */
public final class SignShops {
    private SignShops() {
    }

    /** A shop sign form: standard or hanging, in one wood. */
    public record Variant(String wood, boolean hanging) {
        /** Player-facing name, e.g. "Spruce Sign". */
        public String label() {
            return Messages.get(hanging ? "sign.form_hanging" : "sign.form", "wood", woodName(wood));
        }

        /** The sign item for this form, or an oak sign when it doesn't exist. */
        public Item item() {
            // Example: "minecraft:spruce" with the hanging flag looks up
            // "minecraft:spruce_hanging_sign".
            Identifier id = idFor(wood, hanging ? "_hanging_sign" : "_sign");
            return id == null ? Items.OAK_SIGN
                    : BuiltInRegistries.ITEM.getOptional(id).orElse(Items.OAK_SIGN);
        }
    }

    /**
     * Every sign form the block registry provides, standing signs first and then hanging
     * ones, each in WoodType order. A standing form needs its ground and wall blocks, a
     * hanging form its ceiling and wall blocks; a wood missing either is left out.
     */
    public static List<Variant> variants() {
        List<Variant> ground = new ArrayList<>();
        List<Variant> hanging = new ArrayList<>();
        // WoodType iteration order sets the order within each group.
        for (WoodType wood : WoodType.values().toList()) {
            if (block(wood.name(), false, Shop.SignAttach.GROUND) != null
                    && block(wood.name(), false, Shop.SignAttach.WALL) != null) {
                ground.add(new Variant(wood.name(), false));
            }
            if (block(wood.name(), true, Shop.SignAttach.CEILING) != null
                    && block(wood.name(), true, Shop.SignAttach.WALL) != null) {
                hanging.add(new Variant(wood.name(), true));
            }
        }
        // Standing forms come first, then hanging ones, in a single list.
        ground.addAll(hanging);
        return ground;
    }

    /** The variant a shop's sign currently is. */
    public static Variant variantOf(Shop shop) {
        return new Variant(shop.signWood, shop.signHanging);
    }

    /** The display wood name ("minecraft:dark_oak" -> "Dark Oak", "spruce" -> "Spruce"). */
    public static String woodName(String wood) {
        // Only the path is shown, so "minecraft:dark_oak" becomes "dark_oak".
        String path = wood.contains(":") ? wood.substring(wood.indexOf(':') + 1) : wood;
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("_")) {
            // Skips empty parts from doubled or edge underscores, which would also break
            // substring(0, 1).
            if (part.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(part.substring(0, 1).toUpperCase(Locale.ROOT))
                    .append(part.substring(1));
        }
        return sb.toString();
    }

    /** The id made of the wood's namespace and path plus {@code suffix}, or null if the wood isn't a valid id. */
    private static Identifier idFor(String wood, String suffix) {
        // Returns null when the wood string is not a valid identifier, and every caller treats
        // that as a missing form.
        Identifier base = Identifier.tryParse(wood);
        return base == null ? null
                : Identifier.fromNamespaceAndPath(base.getNamespace(), base.getPath() + suffix);
    }

    static Block block(String wood, boolean hanging, Shop.SignAttach attach) {
        // GROUND and CEILING both use the non-wall names; e.g. hanging with WALL gives
        // "_wall_hanging_sign".
        String suffix = hanging
                ? (attach == Shop.SignAttach.WALL ? "_wall_hanging_sign" : "_hanging_sign")
                : (attach == Shop.SignAttach.WALL ? "_wall_sign" : "_sign");
        Identifier id = idFor(wood, suffix);
        if (id == null) return null;
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        // A block with that id that is not a sign counts as missing.
        return block instanceof SignBlock ? block : null;
    }

    /**
     * The attach mode for a form: a wall sign stays on the wall; otherwise hanging signs
     * hang from the ceiling and standard signs stand on the ground.
     */
    public static Shop.SignAttach attachFor(boolean hanging, Shop.SignAttach signAttach) {
        // A wall mount is kept for both standing and hanging signs.
        if (signAttach == Shop.SignAttach.WALL) return Shop.SignAttach.WALL;
        return hanging ? Shop.SignAttach.CEILING : Shop.SignAttach.GROUND;
    }

    /** The blockstate the shop's sign must hold, or null if the form's blocks don't exist. */
    public static BlockState state(Shop shop) {
        return state(shop.signWood, shop.signHanging, shop.signAttach, shop.signDirection);
    }

    public static BlockState state(String wood, boolean hanging, Shop.SignAttach attach,
                                   int direction) {
        Block block = block(wood, hanging, attach);
        if (block == null) return null;
        BlockState s = block.defaultBlockState();
        if (attach == Shop.SignAttach.WALL) {
            s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, facing(direction));
        } else {
            // floorMod keeps the rotation in 0-15 even for negatives: -1 becomes 15.
            int seg = Math.floorMod(direction, 16);
            s = s.setValue(BlockStateProperties.ROTATION_16, seg);
            // Only rotations that are multiples of 4 leave ATTACHED false: 4 gives false, 2 gives
            // true.
            if (hanging) s = s.setValue(BlockStateProperties.ATTACHED, seg % 4 != 0);
        }
        return s;
    }

    // Wall facings for directions 0-3.
    private static final Direction[] FACINGS =
            {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};

    /** Maps a direction (taken modulo 4) to the wall-sign facing. */
    public static Direction facing(int direction) {
        // Example: -1 maps to 3, which is EAST.
        return FACINGS[Math.floorMod(direction, 4)];
    }

    private static int facingIndex(Direction facing) {
        for (int i = 0; i < 4; i++) if (FACINGS[i] == facing) return i;
        // A non-horizontal facing such as UP or DOWN falls back to index 2.
        return 2; // north
    }

    /**
     * The direction stored for a new shop: the wall-sign facing when wall-mounted, otherwise
     * the player's yaw turned around and converted to a 0-15 standing rotation.
     */
    public static int directionFor(Shop.SignAttach attach, Direction attached, float playerYaw) {
        return attach == Shop.SignAttach.WALL
                ? facingIndex(attached)
                : RotationSegment.convertToSegment(playerYaw + 180f);
    }

    /** The world yaw matching a stored direction. */
    public static float yawOf(Shop.SignAttach attach, int direction) {
        // Wall direction 1 gives 90 degrees; standing direction 4 gives 90 degrees through the
        // 16-step rotation.
        return attach == Shop.SignAttach.WALL
                ? Math.floorMod(direction, 4) * 90f
                : RotationSegment.convertToDegrees(direction);
    }

    /** Whether {@code state} can be placed at {@code pos} (room there, support present). */
    public static boolean canPlace(LevelReader world, BlockPos pos, BlockState state) {
        // A null state, meaning the form's block is missing, can never be placed.
        return state != null && world.getBlockState(pos).canBeReplaced()
                && state.canSurvive(world, pos);
    }

    /** The block that holds up the shop's sign. */
    public static BlockPos supportOf(Shop shop) {
        BlockPos pos = shop.blockPos();
        return switch (shop.signAttach) {
            case GROUND -> pos.below();
            case CEILING -> pos.above();
            // A wall sign hangs on the block behind it, opposite its facing. A wall hanging sign is
            // held by the blocks at its sides; this is the one clockwise of its facing.
            case WALL -> pos.relative(shop.signHanging ? facing(shop.signDirection).getClockWise()
                    : facing(shop.signDirection).getOpposite());
        };
    }

    /** The shop's displayed sign text. */
    public static SignText text(Shop shop) {
        // An empty name is shown as the configured placeholder.
        String name = shop.name.isEmpty() ? Messages.get("sign.no_name") : shop.name;
        String owner = shop.isAdmin() ? Messages.get("sign.admin_owner") : shop.ownerName;
        Component[] lines = {
                Component.literal(Messages.get("sign.line1", "shop", name, "owner", owner)),
                Component.literal(Messages.get("sign.line2", "shop", name, "owner", owner)),
                Component.literal(Messages.get("sign.line3", "shop", name, "owner", owner)),
                Component.literal(Messages.get("sign.line4", "shop", name, "owner", owner))
        };
        return Compat.signText(lines);
    }

    /**
     * Makes sure the block at the shop's position is its sign in the shop's form, with the
     * shop's text on both sides, waxed. Returns false when the form's block doesn't exist.
     */
    public static boolean ensure(ServerLevel world, Shop shop) {
        BlockState wanted = state(shop);
        // Nothing in the world is touched when the form's block does not exist.
        if (wanted == null) return false;
        BlockPos pos = shop.blockPos();
        BlockState current = world.getBlockState(pos);
        // The block is replaced only when it differs in more than waterlogging, to avoid needless
        // block updates.
        if (!sameSign(current, wanted)) {
            // Keep the water: take the waterlogged flag from the block being replaced,
            // or from its fluid when it has no such property.
            if (current.hasProperty(BlockStateProperties.WATERLOGGED)
                    && wanted.hasProperty(BlockStateProperties.WATERLOGGED)) {
                wanted = wanted.setValue(BlockStateProperties.WATERLOGGED,
                        current.getValue(BlockStateProperties.WATERLOGGED));
            } else if (wanted.hasProperty(BlockStateProperties.WATERLOGGED)) {
                wanted = wanted.setValue(BlockStateProperties.WATERLOGGED,
                        current.getFluidState().isSource()
                                && current.getFluidState().is(FluidTags.WATER));
            }
            // Flag 3 notifies neighbours and sends the change to clients.
            world.setBlock(pos, wanted, 3);
        }
        // Read after setBlock so a freshly placed sign's block entity is the one written.
        BlockEntity be = world.getBlockEntity(pos);
        if (be instanceof SignBlockEntity sign) {
            SignText text = text(shop);
            // Only write a side whose text actually differs.
            if (!sameText(Compat.getSignText(sign, true), text)) {
                Compat.setSignText(sign, text, true);
            }
            if (!sameText(Compat.getSignText(sign, false), text)) {
                Compat.setSignText(sign, text, false);
            }
            // Waxed so players can't edit the text.
            if (!sign.isWaxed()) sign.setWaxed(true);
        }
        return true;
    }

    private static boolean sameSign(BlockState current, BlockState wanted) {
        if (current.getBlock() != wanted.getBlock()) return false;
        // Ignore the waterlogging difference.
        BlockState a = current.hasProperty(BlockStateProperties.WATERLOGGED)
                ? current.setValue(BlockStateProperties.WATERLOGGED, false) : current;
        BlockState b = wanted.hasProperty(BlockStateProperties.WATERLOGGED)
                ? wanted.setValue(BlockStateProperties.WATERLOGGED, false) : wanted;
        // All other properties, including rotation and facing, must match exactly.
        return a.equals(b);
    }

    private static boolean sameText(SignText a, SignText b) {
        // Colour and glow are compared too, so a changed colour also triggers a rewrite.
        if (a.getColor() != b.getColor() || a.hasGlowingText() != b.hasGlowingText()) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (!Compat.signLine(a, i).equals(Compat.signLine(b, i))) return false;
        }
        return true;
    }

    /** Removes the sign block, leaving water behind if it was waterlogged. */
    public static void remove(ServerLevel world, Shop shop) {
        BlockPos pos = shop.blockPos();
        BlockState current = world.getBlockState(pos);
        // Only a sign block is removed; anything else at the position is left as it is.
        if (!(current.getBlock() instanceof SignBlock)) return;
        boolean water = current.hasProperty(BlockStateProperties.WATERLOGGED)
                && current.getValue(BlockStateProperties.WATERLOGGED);
        world.setBlock(pos, water ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
    }
}

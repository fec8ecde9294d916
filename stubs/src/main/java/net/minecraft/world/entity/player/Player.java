// Stand-in for Minecraft's Player: a named living entity with an inventory, an open menu, a game mode and a permission level.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import net.fabricmc.loader.impl.launch.Output;
import net.minecraft.commands.PermissionSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    /** The player's own inventory screen, open whenever no other menu is. */
    public final AbstractContainerMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private int containerCounter;
    private Component containerTitle;
    protected GameType gameMode = GameType.SURVIVAL;
    private boolean shiftKeyDown;
    private int permissionLevel;

    protected Player(EntityType<? extends Player> type, Level level, String name) {
        super(type, level);
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void sendSystemMessage(Component message) {
        Output.print(name, message.getString());
    }

    public void sendOverlayMessage(Component message) {
        Output.print(name + " overlay", message.getString());
    }

    // --- state set by the player's client (here: the console) ---

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    public PermissionSet permissions() {
        return new PermissionSet(permissionLevel);
    }

    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    // --- hands ---

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : super.getItemInHand(hand);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.setItem(inventory.getSelectedSlot(), stack);
        else super.setItemInHand(hand, stack);
    }

    /** Drops the stack in front of the player as an item on the ground. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty() || !(level() instanceof ServerLevel serverLevel)) return null;
        ItemEntity item = new ItemEntity(serverLevel, getX(), getEyeY() - 0.3, getZ(), stack);
        serverLevel.addFreshEntity(item);
        return item;
    }

    /** A hit with the bare hand. */
    public void attack(Entity target) {
        if (level() instanceof ServerLevel serverLevel) target.hurtServer(serverLevel, new DamageSource("player", this), 1.0f);
    }

    // --- menus ---

    /** Closes the open menu and opens the provider's one; the id of the new menu, empty if none was made. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        containerTitle = provider.getDisplayName();
        return OptionalInt.of(menu.containerId);
    }

    /** The title of the open menu as its provider named it (a client shows it above the screen); null for the inventory. */
    public Component getContainerTitle() {
        return containerMenu == inventoryMenu ? null : containerTitle;
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** Would show the offers on the client's trading screen; there is no client here, the host reads the menu. */
    public void sendMerchantOffers(int containerId, MerchantOffers offers, int level, int xp, boolean showProgress,
                                   boolean canRestock) {
    }

    // --- looking ---

    /**
     * The first block along the look ray within the distance (stepping a hundredth of a block at a time), with the
     * face the ray entered through; a miss at the ray's end when there is none. Fluids count only if asked for.
     */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition();
        Vec3 look = getLookAngle();
        BlockPos previous = BlockPos.containing(eye);
        for (double along = 0.0; along <= distance; along += 0.01) {
            Vec3 at = eye.add(look.scale(along));
            BlockPos pos = BlockPos.containing(at);
            BlockState state = level().getBlockState(pos);
            if (!state.isAir() && (fluids || !(state.getBlock() instanceof LiquidBlock))) {
                return new BlockHitResult(at, entered(previous, pos, look), pos, along == 0.0);
            }
            previous = pos;
        }
        Vec3 end = eye.add(look.scale(distance));
        return BlockHitResult.miss(end, entered(BlockPos.containing(eye), BlockPos.containing(eye), look),
                BlockPos.containing(end));
    }

    /** The face of the block at pos that a ray coming from the block at from went through. */
    private static Direction entered(BlockPos from, BlockPos pos, Vec3 look) {
        if (pos.getX() != from.getX()) return pos.getX() > from.getX() ? Direction.WEST : Direction.EAST;
        if (pos.getY() != from.getY()) return pos.getY() > from.getY() ? Direction.DOWN : Direction.UP;
        if (pos.getZ() != from.getZ()) return pos.getZ() > from.getZ() ? Direction.NORTH : Direction.SOUTH;
        // Still in the starting block: the face against the look's strongest axis.
        double ax = Math.abs(look.x), ay = Math.abs(look.y), az = Math.abs(look.z);
        if (ay >= ax && ay >= az) return look.y > 0 ? Direction.DOWN : Direction.UP;
        if (ax >= az) return look.x > 0 ? Direction.WEST : Direction.EAST;
        return look.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }

    /** The inventory screen: the 36 inventory slots; shift-click moves between the hotbar and the rest. */
    private static final class InventoryMenu extends AbstractContainerMenu {
        private final Inventory inventory;

        InventoryMenu(Inventory inventory) {
            super(null, 0);
            this.inventory = inventory;
            for (int i = 0; i < Inventory.SIZE; i++) addSlot(new Slot(inventory, i, 8 + i % 9 * 18, 84 + i / 9 * 18));
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            ItemStack stack = inventory.getItem(index);
            if (stack.isEmpty()) return ItemStack.EMPTY;
            ItemStack before = stack.copy();
            if (index < Inventory.HOTBAR_SIZE) inventory.addTo(stack, Inventory.HOTBAR_SIZE, Inventory.SIZE);
            else inventory.addTo(stack, 0, Inventory.HOTBAR_SIZE);
            if (stack.isEmpty()) inventory.setItem(index, ItemStack.EMPTY);
            return stack.getCount() == before.getCount() ? ItemStack.EMPTY : before;
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }
}

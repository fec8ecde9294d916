// Part of the Fabric-loader stand-in: the console lines for the world: items in hand, using and breaking blocks, entities, explosions, lightning, golems.
package net.fabricmc.loader.impl.launch;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.CopperGolem;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Entities other than players are named by a running number, `e1`, `e2`..., given in the order the level holds them
 * the first time a line looks at them; players are named by their name.
 */
final class WorldLines {
    private final Harness harness;
    private final Map<Entity, Integer> numbers = new IdentityHashMap<>();
    private int lastNumber;

    private WorldLines(Harness harness) {
        this.harness = harness;
    }

    static void register(Harness harness) {
        WorldLines lines = new WorldLines(harness);
        harness.player("give", "<player> give <item> [<count>]", lines::give);
        harness.player("hold", "<player> hold <slot>", lines::hold);
        harness.player("inventory", "<player> inventory", lines::inventory);
        harness.player("use", "<player> use [<x> <y> <z> <face>]", lines::use);
        harness.player("interact", "<player> interact <entity>", lines::interact);
        harness.player("attack", "<player> attack <entity>", lines::attack);
        harness.player("break", "<player> break <x> <y> <z>", lines::breakBlock);
        harness.console("rename", "rename <old name> <new name>", lines::rename);
        harness.console("summon", "summon <type> <x> <y> <z> [<profession>]", lines::summon);
        harness.console("entities", "entities", lines::entities);
        harness.console("kill", "kill <entity>", lines::kill);
        harness.console("move", "move <entity> <x> <y> <z>", lines::move);
        harness.console("discard", "discard <entity>", lines::discard);
        harness.console("ignite", "ignite <entity> [<seconds>]", lines::ignite);
        harness.console("explode", "explode <x> <y> <z> [<radius>]", lines::explode);
        harness.console("lightning", "lightning <x> <y> <z>", lines::lightning);
        harness.console("golem", "golem <x> <y> <z>", lines::golem);
        harness.console("block", "block <x> <y> <z>", lines::block);
        harness.console("setblock", "setblock <x> <y> <z> <block state>", lines::setblock);
    }

    /** Accounts renamed with `rename`: the new name and the id the account keeps. Accounts live outside any one server. */
    private static final Map<String, UUID> RENAMED = new HashMap<>();

    /** The id a player joining under this name has: a renamed account's own id, else the offline-mode id of the name. */
    static UUID account(String name) {
        UUID renamed = RENAMED.get(name);
        return renamed != null ? renamed : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The account that joins as `old` is renamed: from now on it joins as `new`, with the same id. */
    private void rename(ServerPlayer unused, Harness.Words words) {
        String old = words.next(), name = words.next();
        words.end();
        if (harness.server().getPlayerList().getPlayerByName(old) != null) throw new Harness.UsageException(old + " is online");
        // An account renamed here keeps its old id, as an online account does in the game. An
        // offline-mode server would instead derive a new id from the new name.
        RENAMED.put(name, account(old));
        RENAMED.remove(old);
        Output.print("The account " + old + " is now called " + name);
    }

    private ServerLevel level() {
        return harness.server().overworld();
    }

    // --- naming entities ----------------------------------------------------

    private void number() {
        for (Entity entity : level().getAllEntities()) {
            if (!(entity instanceof Player) && !numbers.containsKey(entity)) numbers.put(entity, ++lastNumber);
        }
    }

    private String ref(Entity entity) {
        if (entity instanceof Player player) return player.getName().getString();
        number();
        return "e" + numbers.get(entity);
    }

    private Entity entity(Harness.Words words) {
        String name = words.next();
        number();
        for (Entity entity : level().getAllEntities()) {
            if (ref(entity).equals(name)) return entity;
        }
        throw new Harness.UsageException("No entity " + name + " (see `entities`)");
    }

    // --- items --------------------------------------------------------------

    private static Item item(String name) {
        Identifier id = Identifier.tryParse(name);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null) throw new Harness.UsageException("Unknown item " + name);
        return item;
    }

    static String describe(ItemStack stack) {
        if (stack.isEmpty()) return "empty";
        StringBuilder text = new StringBuilder(stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name != null) text.append(" \"").append(name.getString()).append('"');
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null && !lore.lines().isEmpty()) {
            List<String> lines = new ArrayList<>();
            for (Component line : lore.lines()) lines.add(line.getString());
            text.append(" lore ").append(String.join(" | ", lines));
        }
        return text.toString();
    }

    /** Into the hand (up to a stack; the rest goes into the inventory); what was in the hand moves into the inventory. */
    private void give(ServerPlayer player, Harness.Words words) {
        Item item = item(words.next());
        int count = words.hasNext() ? words.nextInt() : 1;
        words.end();
        if (count < 1) throw new Harness.UsageException(null);
        ItemStack stack = new ItemStack(item, count);
        ItemStack old = player.getItemInHand(InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack.split(Math.min(count, stack.getMaxStackSize())));
        if (!old.isEmpty()) player.getInventory().placeItemBackInInventory(old, null);
        if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack, null);
    }

    /** Swaps an inventory slot with the hand (the hotbar slot the player holds). */
    private void hold(ServerPlayer player, Harness.Words words) {
        int slot = words.nextInt();
        words.end();
        Inventory inventory = player.getInventory();
        if (slot < 0 || slot >= inventory.getContainerSize()) throw new Harness.UsageException(null);
        int hand = inventory.getSelectedSlot();
        ItemStack held = inventory.getItem(hand);
        inventory.setItem(hand, inventory.getItem(slot));
        inventory.setItem(slot, held);
    }

    private void inventory(ServerPlayer player, Harness.Words words) {
        words.end();
        String who = player.getName().getString() + " inventory";
        Inventory inventory = player.getInventory();
        boolean any = false;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            any = true;
            Output.print(who, "slot " + slot + (slot == inventory.getSelectedSlot() ? " (hand)" : "") + ": " + describe(stack));
        }
        if (!any) Output.print(who, "empty");
    }

    // --- using --------------------------------------------------------------

    private static Direction face(String name) {
        for (Direction direction : Direction.values()) {
            if (direction.name().equalsIgnoreCase(name)) return direction;
        }
        throw new Harness.UsageException("Unknown face " + name + " (up, down, north, south, west, east)");
    }

    private static BlockPos pos(Harness.Words words) {
        return new BlockPos(words.nextInt(), words.nextInt(), words.nextInt());
    }

    private void use(ServerPlayer player, Harness.Words words) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        if (!words.hasNext()) {
            InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, player.level(), hand);
            // The stand-in items have no use of their own: what the events do not take does nothing.
                return;
        }
        BlockPos pos = pos(words);
        Direction face = face(words.next());
        words.end();
        Vec3 at = new Vec3(pos.getX() + 0.5 + face.getStepX() * 0.5, pos.getY() + 0.5 + face.getStepY() * 0.5,
                pos.getZ() + 0.5 + face.getStepZ() * 0.5);
        BlockHitResult hit = new BlockHitResult(at, face, pos, false);
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, player.level(), hand, hit);
        if (result == InteractionResult.PASS) {
            ItemStack held = player.getItemInHand(hand);
            BlockEntity blockEntity = player.level().getBlockEntity(pos);
            // Only a container block's own use is imitated: doors, levers and other blocks do
            // nothing here. Sneaking alone skips the container, while the game skips a block's use
            // only when the sneaking player holds an item in either hand.
            if (blockEntity instanceof Container && !player.isShiftKeyDown()) {
                // The block's own use: its container screen opens (a double chest shows both halves).
                Container container = container(pos);
                String path = BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(pos).getBlock()).getPath();
                String name = Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' ');
                Component title = Component.literal(container.getContainerSize() > 27 ? "Large " + name : name);
                // Every container shows as a generic chest screen, 9x3, or 9x6 above 27 slots. In
                // the game, furnaces, hoppers and the like open menus of their own.
                player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new ContainerView(id, container, inventory), title));
                return;
            }
            // Only block items get a use on the block. In the game, a non-block item such as bone
            // meal or flint and steel gets its own use on the block first, which is not done here.
            if (held.getItem() instanceof BlockItem blockItem) {
                result = blockItem.place(new BlockPlaceContext(player, hand, held, hit));
                if (held.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
            } else {
                // A click on a block that nothing took goes on to the item in hand, as a click in the air.
                result = UseItemCallback.EVENT.invoker().interact(player, player.level(), hand);
            }
        }
    }

    private void interact(ServerPlayer player, Harness.Words words) {
        Entity target = entity(words);
        words.end();
        InteractionHand hand = InteractionHand.MAIN_HAND;
        InteractionResult result = UseEntityCallback.EVENT.invoker()
                .interact(player, player.level(), hand, target, new EntityHitResult(target));
        // Only the entity's own interaction runs. When the entity does not take the click, the
        // game would next try the held item on the entity (shears, a name tag), which is not done
        // here.
        if (result == InteractionResult.PASS) target.interact(player, hand);
    }

    private void attack(ServerPlayer player, Harness.Words words) {
        Entity target = entity(words);
        words.end();
        InteractionResult result = AttackEntityCallback.EVENT.invoker()
                .interact(player, player.level(), InteractionHand.MAIN_HAND, target, new EntityHitResult(target));
        String what = player.getName().getString() + " attacks " + ref(target) + ": ";
        if (result != InteractionResult.PASS) {
            Output.print(what + "cancelled");
            return;
        }
        float before = target instanceof LivingEntity living ? living.getHealth() : 0.0f;
        player.attack(target);
        boolean hurt = target instanceof LivingEntity living && living.getHealth() < before;
        Output.print(what + (target.isRemoved() ? "killed" : hurt ? "hurt" : "no damage"));
    }

    private void breakBlock(ServerPlayer player, Harness.Words words) {
        BlockPos pos = pos(words);
        words.end();
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) throw new Harness.UsageException("Nothing to break at " + at(pos));
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Only Fabric API's BEFORE event fires here. Its AFTER event after a break and its
        // CANCELED event on a refusal are not fired. Unlike the game, the held tool takes no
        // damage and the block's own break hooks are not called; only the drops and the removal
        // happen.
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity)) {
            Output.print(player.getName().getString() + " breaks " + at(pos) + ": cancelled");
            return;
        }
        if (!player.isCreative()) Block.dropResources(state, level, pos, blockEntity, player, player.getItemInHand(InteractionHand.MAIN_HAND));
        level.removeBlock(pos, false);
        Output.print(player.getName().getString() + " breaks " + at(pos) + ": " + state);
    }

    // --- entities -----------------------------------------------------------

    private void summon(ServerPlayer unused, Harness.Words words) {
        String name = words.next();
        Identifier id = Identifier.tryParse(name);
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null || type == EntityTypes.PLAYER) throw new Harness.UsageException("Unknown entity type " + name);
        double x = words.nextDouble(), y = words.nextDouble(), z = words.nextDouble();
        String profession = words.hasNext() ? words.next() : null;
        words.end();
        Entity entity = type.create(level(), EntitySpawnReason.COMMAND);
        entity.snapTo(x, y, z, 0.0f, 0.0f);
        if (profession != null) {
            if (!(entity instanceof Villager villager)) throw new Harness.UsageException("Only a villager has a profession");
            Identifier professionId = Identifier.tryParse(profession);
            var holder = professionId == null ? null : BuiltInRegistries.VILLAGER_PROFESSION.get(professionId).orElse(null);
            if (holder == null) throw new Harness.UsageException("Unknown profession " + profession);
            villager.setVillagerData(villager.getVillagerData().withProfession(holder));
        }
        if (!level().addFreshEntity(entity)) {
            Output.print("Could not summon " + name);
            return;
        }
        Output.print("Summoned " + ref(entity) + " " + BuiltInRegistries.ENTITY_TYPE.getKey(type) + (entity.isRemoved() ? " (removed at once)" : ""));
    }

    private void entities(ServerPlayer unused, Harness.Words words) {
        words.end();
        List<Entity> all = level().getAllEntities();
        for (Entity entity : all) Output.print(describe(entity));
        if (all.isEmpty()) Output.print("No entities");
    }

    private String describe(Entity entity) {
        StringBuilder text = new StringBuilder(ref(entity)).append(' ').append(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()))
                .append(" at ").append(number(entity.getX())).append(' ').append(number(entity.getY())).append(' ')
                .append(number(entity.getZ())).append(" yaw ").append(number(entity.getYRot()));
        if (entity.getCustomName() != null) text.append(" name \"").append(entity.getCustomName().getString()).append('"');
        if (!entity.entityTags().isEmpty()) text.append(" tags ").append(String.join(",", entity.entityTags()));
        if (entity instanceof Villager villager) {
            villager.getVillagerData().profession().unwrapKey().ifPresent(key -> text.append(" profession ").append(key.identifier().getPath()));
        }
        if (entity instanceof LivingEntity living) {
            text.append(" head ").append(number(living.getYHeadRot())).append(" pitch ").append(number(entity.getXRot()));
            if (living.isBaby()) text.append(" baby");
            if (entity instanceof AgeableMob ageable && ageable.isBaby()) text.append(" age ").append(ageable.getAge());
        }
        if (entity.isOnFire()) text.append(" on fire");
        if (entity instanceof CopperGolem golem && !golem.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            text.append(" holding ").append(describe(golem.getItemInHand(InteractionHand.MAIN_HAND)));
        }
        return text.toString();
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.2f", value);
    }

    private static String at(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    private void kill(ServerPlayer unused, Harness.Words words) {
        Entity target = entity(words);
        words.end();
        target.kill(level());
        Output.print(target.isRemoved() || !target.isAlive() ? "Killed " + ref(target) : "Could not kill " + ref(target));
    }

    /** Something pushed the entity there (water, a piston, another mob). */
    private void move(ServerPlayer unused, Harness.Words words) {
        Entity target = entity(words);
        double x = words.nextDouble(), y = words.nextDouble(), z = words.nextDouble();
        words.end();
        target.setPos(x, y, z);
    }

    /** The entity leaves the level without dying (as when another mod or a chunk problem removes it). */
    private void discard(ServerPlayer unused, Harness.Words words) {
        Entity target = entity(words);
        words.end();
        target.discard();
    }

    /** The entity catches fire (lava, a fire block, a burning arrow). */
    private void ignite(ServerPlayer unused, Harness.Words words) {
        Entity target = entity(words);
        double seconds = words.hasNext() ? words.nextDouble() : 8.0;
        words.end();
        target.igniteForSeconds((float) seconds);
    }

    private void explode(ServerPlayer unused, Harness.Words words) {
        double x = words.nextDouble(), y = words.nextDouble(), z = words.nextDouble();
        float radius = words.hasNext() ? (float) words.nextDouble() : 3.0f;
        words.end();
        new ServerExplosion(level(), new Vec3(x, y, z), radius).explode();
    }

    /** The bolt strikes on its first tick, as it would in the next game tick. */
    private void lightning(ServerPlayer unused, Harness.Words words) {
        double x = words.nextDouble(), y = words.nextDouble(), z = words.nextDouble();
        words.end();
        Entity bolt = EntityTypes.LIGHTNING_BOLT.create(level(), EntitySpawnReason.COMMAND);
        bolt.snapTo(x, y, z, 0.0f, 0.0f);
        level().addFreshEntity(bolt);
        bolt.tick();
    }

    /** A copper golem next to the container tries to take a stack out of it; it then leaves. */
    private void golem(ServerPlayer unused, Harness.Words words) {
        BlockPos pos = pos(words);
        words.end();
        Container container = container(pos);
        if (container == null) throw new Harness.UsageException("No container at " + at(pos));
        CopperGolem golem = EntityTypes.COPPER_GOLEM.create(level(), EntitySpawnReason.COMMAND);
        golem.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 0.0f, 0.0f);
        // The golem is never added to the level and exists only for this one take. In the game it
        // is a live entity that walks to the container.
        ItemStack taken = golem.takeFrom(container);
        Output.print("The copper golem took " + (taken.isEmpty() ? "nothing" : describe(taken)));
    }

    /** The container at the block: a chest's whole double chest, else a container block entity. */
    private Container container(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock chest) return ChestBlock.getContainer(chest, state, level(), pos, true);
        return level().getBlockEntity(pos) instanceof Container container ? container : null;
    }

    /** A block changed by something other than a player (a world editor, another mod): no events, no drops. */
    private void setblock(ServerPlayer unused, Harness.Words words) {
        BlockPos pos = pos(words);
        String text = words.next();
        words.end();
        BlockState state = BlockState.parse(text.contains(":") ? text : "minecraft:" + text);
        if (state == null) throw new Harness.UsageException("Unknown block state " + text);
        level().setBlock(pos, state, 3);
    }

    private void block(ServerPlayer unused, Harness.Words words) {
        BlockPos pos = pos(words);
        words.end();
        Output.print(at(pos) + ": " + level().getBlockState(pos));
        BlockEntity blockEntity = level().getBlockEntity(pos);
        if (blockEntity instanceof SignBlockEntity sign) {
            for (SignTextSlot slot : SignTextSlot.values()) {
                SignText text = sign.getText(slot);
                List<String> lines = new ArrayList<>();
                for (Component line : text.getMessages(false)) lines.add(line.getString());
                Output.print("  " + slot.name().toLowerCase(Locale.ROOT) + ": " + String.join(" | ", lines));
            }
            Output.print("  waxed: " + sign.isWaxed());
        }
        if (blockEntity instanceof Container container) {
            boolean any = false;
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (stack.isEmpty()) continue;
                any = true;
                Output.print("  slot " + slot + ": " + describe(stack));
            }
            if (!any) Output.print("  (empty)");
        }
    }

    /** A container's screen: its slots, then the player's 36; shift-click moves between the two. */
    private static final class ContainerView extends AbstractContainerMenu {
        private final Container container;
        private final int size;

        /**
         * Unlike the game's chest menu, opening and closing this screen does not call the
         * container's startOpen or stopOpen. A chest's lid and its viewer count therefore stay
         * unchanged.
         */
        ContainerView(int id, Container container, Inventory inventory) {
            super(container.getContainerSize() > 27 ? MenuType.GENERIC_9x6 : MenuType.GENERIC_9x3, id);
            this.container = container;
            this.size = container.getContainerSize();
            for (int i = 0; i < size; i++) addSlot(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
            for (int i = 0; i < Inventory.SIZE; i++) addSlot(new Slot(inventory, i, 8 + i % 9 * 18, 140 + i / 9 * 18));
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            Slot slot = slots.get(index);
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) return ItemStack.EMPTY;
            ItemStack before = stack.copy();
            boolean moved = index < size ? moveItemStackTo(stack, size, slots.size(), true) : moveItemStackTo(stack, 0, size, false);
            if (!moved) return ItemStack.EMPTY;
            slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
            return before;
        }

        @Override
        public boolean stillValid(Player player) {
            // Only checks that a block entity still has a level. The game's container menus also
            // close once the player is too far from the block.
            return !(container instanceof BlockEntity blockEntity) || blockEntity.getLevel() != null;
        }
    }
}

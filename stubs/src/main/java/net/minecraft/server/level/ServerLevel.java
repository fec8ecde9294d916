// Stand-in for Minecraft's ServerLevel: a flat world (stone up to y=62, grass at y=63, air above) with its changed blocks, block entities and entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 319;
    private static final int GRASS_Y = 63;

    private final MinecraftServer server;
    private final Map<BlockPos, BlockState> changedBlocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Holder<Biome> biome = new Holder.Reference<>(Biomes.PLAINS, new Biome());

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    // --- blocks -------------------------------------------------------------

    private static BlockState terrain(int y) {
        Block block = y < MIN_Y || y > GRASS_Y ? Blocks.AIR : y == GRASS_Y ? Blocks.GRASS_BLOCK : Blocks.STONE;
        return block.defaultBlockState();
    }

    /** Inside the build height; the whole flat world is loaded. */
    public boolean isLoaded(BlockPos pos) {
        // Only the height is checked in this stub; Minecraft also requires the chunk holding the
        // position to be loaded.
        return pos.getY() >= MIN_Y && pos.getY() <= MAX_Y;
    }

    /**
     * Always true in this stub; Minecraft's ServerLevel answers from whether that chunk's entities
     * are actually loaded.
     */
    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState changed = changedBlocks.get(pos);
        return changed != null ? changed : terrain(pos.getY());
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Puts the state there. A new block replaces the old block entity with its own, if it keeps one; then each
     * neighbour adjusts to the change (chest halves join or part) or, if it lost its support, breaks and drops.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags argument is ignored in this stub, so every successful change updates all six
        // neighbours; Minecraft uses the flags to choose neighbour updates and client
        // notification.
        if (!isLoaded(pos)) return false;
        BlockState old = getBlockState(pos);
        boolean newBlock = old.getBlock() != state.getBlock();
        if (newBlock) state = state.getBlock().placementState(state, this, pos);
        if (state.equals(old)) return false;
        if (state.equals(terrain(pos.getY()))) changedBlocks.remove(pos);
        else changedBlocks.put(pos, state);
        if (newBlock) {
            BlockEntity removed = blockEntities.remove(pos);
            if (removed != null) removed.setLevel(null);
            BlockEntity added = state.getBlock().newBlockEntity(pos);
            if (added != null) {
                added.setLevel(this);
                blockEntities.put(pos, added);
            }
        }
        for (Direction side : Direction.values()) neighbourChanged(pos.relative(side));
        return true;
    }

    private void neighbourChanged(BlockPos pos) {
        BlockState state = getBlockState(pos);
        if (!state.canSurvive(this, pos)) {
            Block.dropResources(state, this, pos);
            removeBlock(pos, false);
            return;
        }
        BlockState updated = state.getBlock().updateShape(state, this, pos);
        if (!updated.equals(state)) setBlock(pos, updated, 3);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // isMoving is ignored, and only a source fluid leaves water behind; Minecraft puts back
        // the block of whatever fluid state was there, flowing water included.
        boolean water = getBlockState(pos).getFluidState().isSource();
        return setBlock(pos, (water ? Blocks.WATER : Blocks.AIR).defaultBlockState(), 3);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // Unlike Minecraft, this stub emits no break particles or break sound.
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        return removeBlock(pos, false);
    }

    /** The changed blocks, each with its block entity's data, as the saved world keeps them. */
    public ListTag saveBlocks() {
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, BlockState> changed : changedBlocks.entrySet()) {
            BlockPos pos = changed.getKey();
            CompoundTag block = new CompoundTag();
            block.putInt("x", pos.getX());
            block.putInt("y", pos.getY());
            block.putInt("z", pos.getZ());
            block.putString("state", changed.getValue().toString());
            BlockEntity blockEntity = blockEntities.get(pos);
            if (blockEntity != null) {
                CompoundTag data = new CompoundTag();
                blockEntity.saveAdditional(data);
                block.put("block_entity", data);
            }
            list.add(block);
        }
        return list;
    }

    /** Puts back what {@link #saveBlocks} wrote, as it was: no placement rules, no neighbour updates. */
    public void loadBlocks(ListTag list) {
        for (Tag element : list) {
            if (!(element instanceof CompoundTag block)) continue;
            BlockState state = BlockState.parse(block.getStringOr("state", ""));
            if (state == null) continue;
            BlockPos pos = new BlockPos(block.getIntOr("x", 0), block.getIntOr("y", 0), block.getIntOr("z", 0));
            changedBlocks.put(pos, state);
            BlockEntity blockEntity = state.getBlock().newBlockEntity(pos);
            if (blockEntity == null) continue;
            if (block.get("block_entity") instanceof CompoundTag data) blockEntity.loadAdditional(data);
            blockEntity.setLevel(this);
            blockEntities.put(pos, blockEntity);
        }
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position is plains in this stub; Minecraft looks the biome up per position.
        return biome;
    }

    // --- entities -----------------------------------------------------------

    /** Adds an entity (refused if one with its UUID is here) and fires ENTITY_LOAD. */
    public boolean addFreshEntity(Entity entity) {
        if (getEntity(entity.getUUID()) != null) return false;
        entities.add(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    /** The entities (not players) that want to be saved, as the saved world keeps them. */
    public ListTag saveEntities() {
        ListTag list = new ListTag();
        for (Entity entity : entities) {
            CompoundTag tag = new CompoundTag();
            if (entity.save(tag)) list.add(tag);
        }
        return list;
    }

    /** Adds back what {@link #saveEntities} wrote, each through addFreshEntity (so ENTITY_LOAD fires). */
    public void loadEntities(ListTag list) {
        for (Tag element : list) {
            if (!(element instanceof CompoundTag tag)) continue;
            Entity entity = EntityType.loadEntityRecursive(tag, this, new EntitySpawnRequest(EntitySpawnReason.LOAD, true), e -> e);
            if (entity != null) addFreshEntity(entity);
        }
    }

    @Override
    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }

    /** Every live entity, players included. */
    public List<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>();
        for (Entity entity : entities) if (!entity.isRemoved()) all.add(entity);
        for (ServerPlayer player : players()) if (!all.contains(player)) all.add(player);
        return all;
    }

    /** The live entity with that UUID, or null. */
    public Entity getEntity(UUID uuid) {
        for (Entity entity : getAllEntities()) if (entity.getUUID().equals(uuid)) return entity;
        return null;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    // --- ticking ------------------------------------------------------------

    /** One game tick: block entities, then entities and players; removed entities leave the level. */
    public void tick() {
        // Only block entities and entities tick in this stub; Minecraft's level tick also advances
        // time, weather, chunks and scheduled block ticks.
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            if (blockEntity.getLevel() == this) blockEntity.tick();
        }
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) entity.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }
}

// Stand-in for Minecraft's SignBlockEntity: a sign's front and back text and whether it is waxed.
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignBlockEntity extends BlockEntity {
    private SignText front = new SignText();
    private SignText back = new SignText();
    private boolean waxed;

    public SignBlockEntity(BlockPos pos) {
        super(pos);
    }

    public SignText getText(SignTextSlot slot) {
        return slot == SignTextSlot.FRONT ? front : back;
    }

    public void setText(SignText text, SignTextSlot slot) {
        if (slot == SignTextSlot.FRONT) front = text;
        else back = text;
        setChanged();
    }

    /** "front" and "back" (lines, colour, glow) and "waxed". */
    @Override
    public void saveAdditional(CompoundTag tag) {
        // Minecraft names these keys "front_text", "back_text" and "is_waxed", and the glow
        // "has_glowing_text"; this stub uses shorter names.
        tag.put("front", saveText(front));
        tag.put("back", saveText(back));
        tag.putBoolean("waxed", waxed);
    }

    @Override
    public void loadAdditional(CompoundTag tag) {
        front = loadText(tag.get("front"));
        back = loadText(tag.get("back"));
        waxed = tag.getBooleanOr("waxed", false);
    }

    private static CompoundTag saveText(SignText text) {
        CompoundTag tag = new CompoundTag();
        Component.CODEC.listOf().encodeStart(NbtOps.INSTANCE, text.getMessages(false)).result().ifPresent(t -> tag.put("messages", t));
        Component.CODEC.listOf().encodeStart(NbtOps.INSTANCE, text.getMessages(true)).result().ifPresent(t -> tag.put("filtered_messages", t));
        tag.putString("color", text.getColor().getSerializedName());
        tag.putBoolean("glowing", text.hasGlowingText());
        return tag;
    }

    private static SignText loadText(Tag saved) {
        if (!(saved instanceof CompoundTag tag) || tag.get("messages") == null) return new SignText();
        List<Component> messages = Component.CODEC.listOf().parse(NbtOps.INSTANCE, tag.get("messages")).result().orElse(null);
        if (messages == null || messages.size() != 4) return new SignText();
        List<Component> filtered = tag.get("filtered_messages") == null ? messages
                : Component.CODEC.listOf().parse(NbtOps.INSTANCE, tag.get("filtered_messages")).result().orElse(messages);
        DyeColor color = DyeColor.BLACK;
        for (DyeColor c : DyeColor.values()) if (c.getSerializedName().equals(tag.getStringOr("color", ""))) color = c;
        return new SignText(messages, filtered.size() == 4 ? filtered : messages, color, tag.getBooleanOr("glowing", false));
    }

    public boolean isWaxed() {
        return waxed;
    }

    public void setWaxed(boolean waxed) {
        this.waxed = waxed;
        setChanged();
    }
}

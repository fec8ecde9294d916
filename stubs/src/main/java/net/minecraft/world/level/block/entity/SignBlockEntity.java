// Stand-in for Minecraft's SignBlockEntity: a sign's front and back text and whether it is waxed.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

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

    public boolean isWaxed() {
        return waxed;
    }

    public void setWaxed(boolean waxed) {
        this.waxed = waxed;
        setChanged();
    }
}

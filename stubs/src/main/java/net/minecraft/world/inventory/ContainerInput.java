// Stand-in for Minecraft's ContainerInput: the kinds of click a player makes in an open menu.
package net.minecraft.world.inventory;

public enum ContainerInput {
    /** Left (button 0) or right (button 1) click. */
    PICKUP,
    /** Shift-click. */
    QUICK_MOVE,
    /** Number key (button = hotbar slot 0-8, 40 = off hand). */
    SWAP,
    /** Middle click in creative mode. */
    CLONE,
    /** Drop key (button 0: one item, 1: the whole stack). */
    THROW,
    /** A drag over several slots (button = stage and kind: getQuickcraftHeader / getQuickcraftType). */
    QUICK_CRAFT,
    /** Double click: gathers matching items onto the cursor. */
    PICKUP_ALL
}

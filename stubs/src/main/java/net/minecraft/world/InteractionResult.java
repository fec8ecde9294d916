// Stand-in for Minecraft's InteractionResult: the outcome of using an item, block or entity.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS(true), CONSUME(true), PASS(false), FAIL(false);

    private final boolean consumesAction;

    InteractionResult(boolean consumesAction) {
        this.consumesAction = consumesAction;
    }

    /** Whether the interaction happened (and so nothing else should handle the click). */
    public boolean consumesAction() {
        return consumesAction;
    }
}

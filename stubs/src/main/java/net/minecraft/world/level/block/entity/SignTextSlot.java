// Stand-in for Minecraft's SignTextSlot: the front or the back of a sign.
package net.minecraft.world.level.block.entity;

public enum SignTextSlot { FRONT, BACK }

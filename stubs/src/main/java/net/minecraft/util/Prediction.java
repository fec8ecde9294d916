// Stand-in for Minecraft's Prediction: whether the client predicted an inventory change; on this server, never.
package net.minecraft.util;

public enum Prediction { SERVER_ONLY }

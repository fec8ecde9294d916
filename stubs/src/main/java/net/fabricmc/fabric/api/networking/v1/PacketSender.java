// Stand-in for Fabric API's PacketSender: the JOIN event's packet sender (the mod never uses it, so it has no members).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}

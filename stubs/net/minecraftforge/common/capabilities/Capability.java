// Stand-in for Forge's Capability: the key under which data is attached to an entity.
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
}

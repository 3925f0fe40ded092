// Stand-in for Minecraft's DifficultyInstance: the local difficulty handed to a mob's spawn; this stand-in holds none.
package net.minecraft.world;

public class DifficultyInstance {
}

/*
 * Declares the mod entry class whose MOD_ID the boss handler subscribes under.
 */
package com.peldavel.respawn;

import net.minecraftforge.fml.common.Mod;

@Mod(PeldavelRespawn.MOD_ID)
public final class PeldavelRespawn {
    public static final String MOD_ID = "peldavel_respawn";
}

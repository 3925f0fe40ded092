// Replacement for the game's mod class: holds its network channel.
package com.khuongduy.peldavel;

import net.minecraftforge.network.simple.SimpleChannel;

public final class PeldaVel {
    public static final SimpleChannel CHANNEL = new SimpleChannel();

    private PeldaVel() {
    }
}

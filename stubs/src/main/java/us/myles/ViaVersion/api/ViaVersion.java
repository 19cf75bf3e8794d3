/* Stand-in of the ViaVersion API (no registry serves it here): answers the protocol version a stand-in player joined with. */
package us.myles.ViaVersion.api;

import org.bukkit.entity.Player;

import standin.StandInPlayer;

public class ViaVersion {

    private static final ViaVersion INSTANCE = new ViaVersion();

    public static ViaVersion getInstance() {
        return INSTANCE;
    }

    public int getPlayerVersion(Player player) {
        return ((StandInPlayer) player).getProtocol();
    }
}

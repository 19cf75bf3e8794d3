/* Stand-in of the ProtocolSupport API (no registry serves it here): answers the protocol version a stand-in player joined with. */
package protocolsupport.api;

import org.bukkit.entity.Player;

import standin.StandInPlayer;

public class ProtocolSupportAPI {

    public static ProtocolVersion getProtocolVersion(Player player) {
        return new ProtocolVersion(((StandInPlayer) player).getProtocol());
    }
}

/* Stand-in of a Minecraft player connected to the stand-in server. */
package standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.entity.Player;

public class StandInPlayer implements Player {

    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final int protocol;
    private volatile boolean op;

    public StandInPlayer(String name, String ip, int protocol, boolean op) {
        this.name = name;
        // As in offline mode, the UUID comes from the name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.address = new InetSocketAddress(ip, 25565);
        this.protocol = protocol;
        this.op = op;
    }

    /**
     * The protocol version the player's client joined with.
     */
    public int getProtocol() {
        return protocol;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /**
     * Without a permissions plug-in, an op has every permission.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + StandInServer.stripColors(message));
    }
}

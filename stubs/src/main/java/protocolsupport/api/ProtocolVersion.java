/* Stand-in of the ProtocolSupport API (no registry serves it here): a protocol version by its number. */
package protocolsupport.api;

public class ProtocolVersion {

    private final int id;

    public ProtocolVersion(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}

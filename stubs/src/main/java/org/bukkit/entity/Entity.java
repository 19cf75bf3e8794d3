/* Stand-in of the Bukkit API (no registry serves it here): only the members Galnerex and the stand-in server call. */
package org.bukkit.entity;

import java.util.UUID;

public interface Entity {

    UUID getUniqueId();
}

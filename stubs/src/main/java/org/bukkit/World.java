/* Stand-in of the Bukkit API (no registry serves it here): only the members Galnerex and the stand-in server call. */
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;

public interface World {

    String getName();

    Chunk[] getLoadedChunks();

    List<Entity> getEntities();
}

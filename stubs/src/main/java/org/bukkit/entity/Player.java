package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.bukkit.Bukkit;

/** Stand-in for a Bukkit player: a name and the offline-mode UUID made from it. */
public class Player {
    private final String name;
    private final UUID id;

    public Player(String name) {
        this.name = name;
        id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }

    public UUID getUniqueId() { return id; }

    /** False once the player has left, even if they came back since as a new Player. */
    public boolean isOnline() { return Bukkit.getPlayer(id) == this; }
}

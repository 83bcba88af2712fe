package org.bukkit.event;

/** Stand-in for Bukkit's EventPriority: the one priority the plugin asks for. */
public enum EventPriority { NORMAL }

package org.bukkit.event;

/** Stand-in for Bukkit's Event: something the server raises to listeners. */
public abstract class Event {
}

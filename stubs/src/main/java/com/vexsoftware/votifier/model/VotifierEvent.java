package com.vexsoftware.votifier.model;

import org.bukkit.event.Event;

/** Stand-in for Votifier's VotifierEvent: the event a delivered vote arrives as. */
public class VotifierEvent extends Event {
    private final Vote vote;

    public VotifierEvent(Vote vote) { this.vote = vote; }

    public Vote getVote() { return vote; }
}

package com.vexsoftware.votifier.model;

/** Stand-in for Votifier's Vote: who voted, on which vote list. */
public class Vote {
    private final String username, serviceName;

    public Vote(String username, String serviceName) {
        this.username = username;
        this.serviceName = serviceName;
    }

    public String getUsername() { return username; }

    public String getServiceName() { return serviceName; }
}

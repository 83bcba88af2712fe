package dev.zenlenix.runtime;

/** Stand-in for ZenleNix's execution context: who runs the line (a Player, or null from the console), and where it stands. */
public final class ExecutionContext {
    public final Object player;
    public final String script;
    public final int line;

    public ExecutionContext(Object player, String script, int line) {
        this.player = player;
        this.script = script;
        this.line = line;
    }
}

package dev.zenlenix.lang;

import dev.zenlenix.runtime.ExecutionContext;

/** Stand-in for ZenleNix's parsed script: an expression gives a value, a statement does something. */
public interface Node {
    interface Expression extends Node {
        Object eval(ExecutionContext ctx);
    }

    interface Statement extends Node {
        void run(ExecutionContext ctx);
    }
}

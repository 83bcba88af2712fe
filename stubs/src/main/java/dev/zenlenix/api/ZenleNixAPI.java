package dev.zenlenix.api;

import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.ExecutionContext;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Stand-in for the ZenleNix scripting host's API: the events, expressions and statements that addons register,
 * fired events printed as one line each, and run(), which runs one line of script.
 */
public final class ZenleNixAPI {
    public interface ExpressionRule {
        boolean matches(Reader r);

        Node.Expression parse(Reader r);
    }

    public interface StatementRule {
        boolean matches(Reader r);

        Node.Statement parse(Reader r);
    }

    private static final Logger LOG = Logger.getLogger("ZenleNix");
    /** Each registration, mapped to the addon that made it. */
    private static final Map<String, String> events = new HashMap<>();
    private static final Map<ExpressionRule, String> expressions = new LinkedHashMap<>();
    private static final Map<StatementRule, String> statements = new LinkedHashMap<>();

    private ZenleNixAPI() {}

    public static void registerEvent(String addon, String[] names) {
        for (String name : names) events.put(name, addon);
    }

    public static void registerExpression(String addon, ExpressionRule rule) { expressions.put(rule, addon); }

    public static void registerStatement(String addon, StatementRule rule) { statements.put(rule, addon); }

    public static void unregister(String addon) {
        events.values().removeIf(addon::equals);
        expressions.values().removeIf(addon::equals);
        statements.values().removeIf(addon::equals);
    }

    public static void fire(String event, String key, Map<String, Object> locals) {
        fire(event, key, locals, null);
    }

    /** Prints the event, its key, the player's name and the locals in name order. */
    public static void fire(String event, String key, Map<String, Object> locals, UUID player) {
        if (!events.containsKey(event)) {
            LOG.warning("No addon registered the event '" + event + "'");
            return;
        }
        StringBuilder line = new StringBuilder(event);
        if (key != null) line.append(" [").append(key).append(']');
        if (player != null) {
            Player p = Bukkit.getPlayer(player);
            line.append(" (").append(p == null ? player : p.getName()).append(')');
        }
        StringJoiner values = new StringJoiner(", ", " {", "}");
        new TreeMap<>(locals).forEach((name, value) -> values.add(name + "=" + Values.text(value)));
        LOG.info(line.append(values).toString());
    }

    /** The first registered expression that matches at the reader's place, or null. */
    static Node.Expression expression(Reader r) {
        for (ExpressionRule rule : expressions.keySet()) if (rule.matches(r)) return rule.parse(r);
        return null;
    }

    /** Runs one line: the registered statements are tried first, then the expressions, whose value is printed. */
    public static void run(ExecutionContext ctx, String line) {
        try {
            for (StatementRule rule : statements.keySet()) {
                Reader r = new Reader(line);
                if (!rule.matches(r)) continue;
                Node.Statement statement = rule.parse(r);
                r.end();
                statement.run(ctx);
                return;
            }
            Reader r = new Reader(line);
            Node.Expression expression = expression(r);
            if (expression == null) throw new Reader.ParseError("no statement or expression reads '" + line + "'");
            r.end();
            LOG.info(Values.text(expression.eval(ctx)));
        } catch (Reader.ParseError e) {
            LOG.warning(ctx.script + ":" + ctx.line + ": " + e.getMessage());
        }
    }
}

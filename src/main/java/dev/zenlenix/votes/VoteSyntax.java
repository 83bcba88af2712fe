/*
 * Registers the vote events and the script grammar with ZenleNix under the HyperVotes addon name.
 * The matches methods only peek at words, to tell whether a rule applies, and the parse methods
 * then consume the same phrase word by word. Each parse returns a closure that, when run,
 * evaluates its parsed player or value and calls the Votes backend passed to register. Queries map
 * each phrase to one key of ask.
 */
package dev.zenlenix.votes;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.api.Reader;
import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.ExecutionContext;

/** The vote events, expressions and statements. */
final class VoteSyntax {
    /** Who the registrations belong to. */
    static final String ADDON = "HyperVotes";

    /**
     * Holds only static members and is never instantiated.
     */
    private VoteSyntax() {}

    /** What the syntax does. */
    interface Votes {
        /** total, top, top month, until party (what) · voter (who), null for the speaker · votes, streak, today, month, last (what, who) */
        Object ask(ExecutionContext ctx, String what, Object who);
        /** Simulate a vote, as a vote list would deliver one. */
        void test(ExecutionContext ctx, Object who, String service);
        /** Forget a voter's votes and streak. */
        void reset(ExecutionContext ctx, Object who);
        /** Set one voter's vote count. */
        default void set(ExecutionContext ctx, Object who, int votes) {}
    }

    /**
     * Events, expressions and statements are all registered under ADDON, the name the plugin later
     * passes to unregister.
     */
    static void register(Votes v) {
        // The events this addon fires.
        ZenleNixAPI.registerEvent(ADDON, new String[]{"vote reminder", "vote party",
            "vote milestone", "vote streak", "vote", "offline vote"});
        ZenleNixAPI.registerExpression(ADDON, new ZenleNixAPI.ExpressionRule() {
            public boolean matches(Reader r) {
                // && binds tighter than ||, so each line is one phrase; some phrases are matched
                // on their first words only, and parse expects the rest, as with "votes until"
                // followed by "party".
                return r.peekWord("votes") && r.peekWordAt(1, "this")
                    && r.peekWordAt(2, "month") && r.peekWordAt(3, "of")
                        || r.peekWord("votes") && (r.peekWordAt(1, "of") || r.peekWordAt(1, "until")
                        || r.peekWordAt(1, "today") && r.peekWordAt(2, "of"))
                    || r.peekWord("vote") && r.peekWordAt(1, "streak") && r.peekWordAt(2, "of")
                    || r.peekWord("last") && r.peekWordAt(1, "vote") && r.peekWordAt(2, "of")
                    || r.peekWord("total") && r.peekWordAt(1, "votes")
                    || r.peekWord("top") && r.peekWordAt(1, "voters");
            }
            public Node.Expression parse(Reader r) {
                if (r.matchWord("total")) { r.expectWord("votes");
                    return ctx -> v.ask(ctx, "total", null); }
                if (r.matchWord("top")) { r.expectWord("voters");
                    // "top voters this month" gives the monthly list; without the last two words
                    // it gives the all-time list.
                    if (r.peekWord("this") && r.peekWordAt(1, "month")) {
                        r.expectWord("this"); r.expectWord("month");
                        return ctx -> v.ask(ctx, "top month", null);
                    }
                    return ctx -> v.ask(ctx, "top", null);
                }
                if (r.matchWord("votes")) {
                    if (r.matchWord("this")) { r.expectWord("month"); r.expectWord("of");
                        // The player expression is parsed once here, but it is evaluated again
                        // every time the closure runs.
                        Node.Expression who = r.audience();
                        return ctx -> v.ask(ctx, "month", who.eval(ctx)); }
                    if (r.matchWord("until")) { r.expectWord("party");
                        return ctx -> v.ask(ctx, "until party", null); }
                    if (r.matchWord("today")) { r.expectWord("of");
                        Node.Expression who = r.audience();
                        return ctx -> v.ask(ctx, "today", who.eval(ctx)); }
                    r.expectWord("of"); Node.Expression who = r.audience();
                    return ctx -> v.ask(ctx, "votes", who.eval(ctx));
                }
                // Only "vote streak of" and "last vote of" remain. what is also the next word
                // expected: for "last vote of", matchWord fails, what becomes "last", and
                // expectWord consumes "last" and then "vote".
                String what = r.matchWord("vote") ? "streak" : "last";
                r.expectWord(what);
                if (what.equals("last")) r.expectWord("vote");
                r.expectWord("of"); Node.Expression who = r.audience();
                return ctx -> v.ask(ctx, what, who.eval(ctx));
            }
        });
        ZenleNixAPI.registerStatement(ADDON, new ZenleNixAPI.StatementRule() {
            public boolean matches(Reader r) {
                // As with expressions, only the first words are checked, to select this rule.
                return r.peekWord("set") && r.peekWordAt(1, "votes") && r.peekWordAt(2, "of")
                    || r.peekWord("add") && r.peekWordAt(1, "test") && r.peekWordAt(2, "vote")
                    || r.peekWord("reset") && (r.peekWordAt(1, "votes")
                        || r.peekWordAt(1, "all") && r.peekWordAt(2, "votes"));
            }
            public Node.Statement parse(Reader r) {
                if (r.matchWord("set")) {
                    r.expectWord("votes"); r.expectWord("of");
                    Node.Expression who = r.audience(); r.expectWord("to");
                    Node.Expression many = r.value();
                    return ctx -> v.set(ctx, who.eval(ctx),
                        (int) Math.max(0L, Math.round(Values.toNumber(many.eval(ctx)))));
                }
                if (r.matchWord("add")) {
                    r.expectWord("test"); r.expectWord("vote"); r.expectWord("for");
                    Node.Expression who = r.audience();
                    // The "from …" part is optional, and without it the service is "test".
                    Node.Expression service = r.matchWord("from") ? r.value() : null;
                    return ctx -> v.test(ctx, who.eval(ctx),
                        service == null ? "test" : Values.text(service.eval(ctx)));
                }
                r.expectWord("reset");
                if (r.matchWord("all")) { r.expectWord("votes");
                    // "*" is the marker that reset recognises to clear every voter and the whole
                    // queue.
                    return ctx -> v.reset(ctx, "*"); }
                r.expectWord("votes"); r.expectWord("of");
                Node.Expression who = r.audience();
                return ctx -> v.reset(ctx, who.eval(ctx));
            }
        });
    }
}

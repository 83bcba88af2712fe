package dev.zenlenix.api;

import dev.zenlenix.lang.Node;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for ZenleNix's reader over one line of script: its tokens are bare words, quoted texts and numbers. */
public final class Reader {
    /** A line that does not read as script. */
    public static final class ParseError extends RuntimeException {
        public ParseError(String message) { super(message); }
    }

    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private final List<String> tokens = new ArrayList<>();
    private final Set<Integer> quoted = new HashSet<>();
    private int at;

    public Reader(String line) {
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            if (m.group(1) != null) quoted.add(tokens.size());
            tokens.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
    }

    public boolean peekWord(String word) { return peekWordAt(0, word); }

    /** Whether the i-th token from the next one is the bare word, ignoring case. */
    public boolean peekWordAt(int i, String word) {
        int n = at + i;
        return n < tokens.size() && !quoted.contains(n) && tokens.get(n).equalsIgnoreCase(word);
    }

    public boolean matchWord(String word) {
        if (!peekWord(word)) return false;
        at++;
        return true;
    }

    public void expectWord(String word) {
        if (!matchWord(word)) throw expected("'" + word + "'");
    }

    /** "player" stands for whoever runs the line and gives null; a quoted text names a player. */
    public Node.Expression audience() {
        if (matchWord("player")) return ctx -> null;
        if (!quoted.contains(at)) throw expected("a player");
        String name = tokens.get(at++);
        return ctx -> name;
    }

    /** A registered expression, a number or a quoted text. */
    public Node.Expression value() {
        Node.Expression expression = ZenleNixAPI.expression(this);
        if (expression != null) return expression;
        if (at >= tokens.size()) throw expected("a value");
        String token = tokens.get(at);
        if (quoted.contains(at)) {
            at++;
            return ctx -> token;
        }
        try {
            double number = Double.parseDouble(token);
            at++;
            return ctx -> number;
        } catch (NumberFormatException e) {
            throw expected("a value");
        }
    }

    /** Fails when words are left unread. */
    void end() {
        if (at < tokens.size()) throw new ParseError("unexpected '" + tokens.get(at) + "'");
    }

    private ParseError expected(String what) {
        return new ParseError("expected " + what + " but found "
            + (at < tokens.size() ? "'" + tokens.get(at) + "'" : "the end of the line"));
    }
}

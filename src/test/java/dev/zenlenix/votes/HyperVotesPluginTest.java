/*
 * Runs the HyperVotes plugin end to end: enable() optionally writes config.yml into a temporary
 * server folder, then has a new Server load and enable the plugin that plugin.yml on the test
 * classpath names. Votes arrive as VotifierEvents sent straight to the plugin manager, console
 * lines join or quit players and run script, and ticks() advances the scheduler with no real time
 * passing. Every message from the script API's logger and the HyperVotes logger lands in log,
 * which vote() and run() empty first, so each assertion sees only what the last action printed.
 */
package dev.zenlenix.votes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The nine jobs, each run through the stand-in server as it starts the plugin from plugin.yml. */
class HyperVotesPluginTest {
    @TempDir File dir;
    Server server;
    /** What ZenleNix and the plugin printed: fired events, values and warnings. */
    final List<String> log = new ArrayList<>();
    /**
     * Kept in a field so both named loggers stay strongly referenced: a logger that getLogger
     * returns may be garbage collected otherwise, and one made again later would lack the capture
     * handler.
     */
    final List<Logger> loggers = List.of(Logger.getLogger("ZenleNix"), Logger.getLogger("HyperVotes"));
    /**
     * Stores just the raw message of each record at any level, so info lines and warnings both
     * appear, without level or logger name.
     */
    final Handler capture = new Handler() {
        public void publish(LogRecord r) { log.add(r.getMessage()); }
        public void flush() {}
        public void close() {}
    };

    @BeforeEach void listen() { loggers.forEach(l -> l.addHandler(capture)); }

    @AfterEach void stop() {
        server.stop();
        // Loggers are shared by the whole JVM, so the handler must come off after each test; left
        // attached, later tests would record every line more than once.
        loggers.forEach(l -> l.removeHandler(capture));
    }

    /**
     * A null config leaves the folder without config.yml so the plugin writes its defaults;
     * otherwise the text, such as "party-every: 2", is written first. The log is not cleared here,
     * so messages printed while enabling stay for the test to check.
     */
    void enable(String config) throws Exception {
        if (config != null) {
            new File(dir, "plugins/HyperVotes").mkdirs();
            Files.writeString(dir.toPath().resolve("plugins/HyperVotes/config.yml"), config);
        }
        server = new Server(dir);
        server.load(getClass().getClassLoader());
    }

    /**
     * At 20 ticks a second, 40 ticks stand for the two-second join delay and 1200 for a minute,
     * though each tick just runs the scheduler once at once.
     */
    void ticks(int n) { for (int i = 0; i < n; i++) server.tick(); }

    /**
     * Posts the event directly rather than through a console line, so a null name can be sent; the
     * single tick lets anything scheduled for the next tick run before the log is read.
     */
    void vote(String name, String service) {
        log.clear();
        Bukkit.getPluginManager().callEvent(new VotifierEvent(new Vote(name, service)));
        ticks(1);
    }

    /**
     * Runs the line as the console, with a null player, unless it starts with "as NAME", and
     * returns all that was logged meanwhile joined by newlines: an expression's value, or
     * "console:N: message" when the line does not parse.
     */
    String run(String line) {
        log.clear();
        server.console(line);
        return String.join("\n", log);
    }

    @Test void enableWritesTheDefaultConfigAndRegistersTheSyntax() throws Exception {
        enable(null);
        assertTrue(Files.readString(dir.toPath().resolve("plugins/HyperVotes/config.yml")).contains("party-every: 0"));
        assertTrue(log.contains("Scripts can now use 'on vote:', 'votes of player' and 'top voters'."), log::toString);
        assertEquals("0", run("total votes"));
    }

    @Test void onlineVoteFiresVoteMilestoneAndStreak() throws Exception {
        enable(null);
        server.console("join Steve");
        vote("Steve", "TopG");
        // Locals print sorted by name, the event key is the service in lower case, and the name in
        // parentheses appears because the voter is online.
        String locals = " (Steve) {late=false, service=TopG, streak=1, voter=Steve, votes=1}";
        assertEquals(List.of("vote [topg]" + locals, "vote milestone [1]" + locals, "vote streak [1]" + locals), log);
        vote("Steve", "TopG");
        // Cutting each line at " (" keeps only the event and key: a second vote on the same day
        // raises votes and the milestone but fires no streak event.
        assertEquals(List.of("vote [topg]", "vote milestone [2]"), log.stream().map(l -> l.split(" \\(")[0]).toList(),
            "the same day's second vote leaves the streak");
        vote(null, "TopG");
        assertEquals(List.of(), log);
    }

    @Test void offlineVoteWaitsForTheJoinAndFiresLateOnce() throws Exception {
        enable(null);
        vote("Alex", "MCSL");
        // No name part: the offline vote is fired without a player, yet its locals already count
        // the vote.
        String locals = " {late=false, service=MCSL, streak=1, voter=Alex, votes=1}";
        assertEquals(List.of("offline vote [mcsl]" + locals, "vote milestone [1]" + locals, "vote streak [1]" + locals), log);
        run("join Alex");
        run("quit Alex");
        ticks(40);
        assertEquals(List.of(), log, "a player who left before the two seconds keeps the vote waiting");
        // After this join, 39 ticks give nothing and the 40th delivers the stored vote with
        // late=true; the earlier join and quit inside two seconds left it waiting.
        run("join Alex");
        ticks(39);
        assertEquals(List.of(), log);
        ticks(1);
        assertEquals(List.of("vote [mcsl] (Alex) {late=true, service=MCSL, streak=1, voter=Alex, votes=1}"), log);
        // A third join fires nothing, as the waiting vote was handed out once and removed.
        run("join Alex");
        ticks(40);
        assertEquals(List.of(), log);
    }

    @Test void offlineVotesAreNotKeptWhenTheSettingIsOff() throws Exception {
        enable("keep-offline-votes: false");
        vote("Alex", "MCSL");
        run("join Alex");
        ticks(40);
        assertEquals(List.of(), log);
    }

    @Test void everyNthVoteFiresAParty() throws Exception {
        enable("party-every: 2");
        // With a step of 2: 2 left before any vote, 1 after the first, the party fires on the
        // second with votes=2 as the total, and the count restarts at 2.
        assertEquals("2", run("votes until party"));
        vote("Steve", "A");
        assertTrue(log.stream().noneMatch(l -> l.startsWith("vote party")), log::toString);
        assertEquals("1", run("votes until party"));
        vote("Alex", "B");
        assertTrue(log.contains("vote party {voter=Alex, votes=2}"), log::toString);
        assertEquals("2", run("votes until party"));
    }

    @Test void reminderGoesToOnlinePlayersWhoHaveNotVotedToday() throws Exception {
        enable("remind-every: 1");
        server.console("join Steve");
        server.console("join Alex");
        vote("Alex", "A");
        log.clear();
        ticks(1200);
        assertEquals(List.of(), log, "the first pass only notes the players");
        // The assertion below shows that after this real minute and a second pass of 1200 ticks
        // only the player with no vote today is reminded; the test therefore runs for over a
        // minute.
        Thread.sleep(60_000);
        ticks(1200);
        assertEquals(List.of("vote reminder (Steve) {streak=0, votes=0}"), log);
    }

    @Test void queriesAnswerForTwoVoters() throws Exception {
        enable(null);
        server.console("join Steve");
        vote("Steve", "A");
        vote("Steve", "B");
        vote("Alex", "C");
        assertEquals("2", run("votes of \"Steve\""));
        // "as Steve" runs the line with that player, so "player" names the runner.
        assertEquals("2", run("as Steve votes today of player"));
        assertEquals("1", run("votes this month of \"Alex\""));
        assertEquals("1", run("vote streak of \"Steve\""));
        assertEquals("3", run("total votes"));
        assertEquals("Steve, Alex", run("top voters"));
        assertEquals("Steve, Alex", run("top voters this month"));
        assertTrue(run("last vote of \"Alex\"").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), log::toString);
        assertEquals("none", run("last vote of \"Bob\""));
        // From the console "player" is null, which counts as no voter and gives 0.
        assertEquals("0", run("votes of player"), "the console is no voter");
    }

    @Test void adminStatementsChangeTheCounts() throws Exception {
        enable(null);
        assertTrue(run("add test vote for \"Steve\" from \"TopG\"").startsWith("offline vote [topg] {late=false, service=TopG"), log::toString);
        assertTrue(run("add test vote for \"Steve\"").startsWith("offline vote [test]"), log::toString);
        run("set votes of \"Alex\" to 5");
        // Steve's two test votes plus Alex set to 5 make the total 7; the reset below takes
        // Steve's 2 back off, leaving 5.
        assertEquals("7", run("total votes"));
        run("reset votes of \"Steve\"");
        assertEquals("0 5", run("votes of \"Steve\"") + " " + run("total votes"));
        run("reset all votes");
        assertEquals("0", run("total votes"));
        assertTrue(run("add test vote for player").matches("console:\\d+ a test vote needs one player to be for"), log::toString);
    }

    @Test void votesAreSavedAndReadBack() throws Exception {
        enable(null);
        server.console("join Steve");
        vote("Steve", "A");
        ticks(1200);
        assertTrue(new File(dir, "plugins/HyperVotes/votes.yml").isFile(), "written by the minute timer");
        vote("Steve", "A");
        vote("Alex", "B");
        vote("BE.Sam", "A");
        server.stop();
        enable(null);
        assertEquals("2 2 2 1", run("votes of \"Steve\"") + " " + run("votes today of \"Steve\"") + " "
            + run("votes this month of \"Steve\"") + " " + run("vote streak of \"Steve\""));
        // A name with a dot, which a dotted config path would split, reads back as one voter; the
        // total of 4 is Steve's 2, Alex's 1 and that voter's 1.
        assertEquals("1 4", run("votes of \"BE.Sam\"") + " " + run("total votes"));
        run("join Alex");
        ticks(40);
        // Alex's offline vote was saved while still waiting, so after the restart it is delivered
        // on the next join.
        assertEquals(List.of("vote [b] (Alex) {late=true, service=B, streak=1, voter=Alex, votes=1}"), log);
    }

    @Test void disableRemovesTheSyntax() throws Exception {
        enable(null);
        server.stop();
        // This is the first console line this server ran, hence "console:1"; with the syntax gone
        // the line no longer parses.
        assertEquals("console:1: no statement or expression reads 'total votes'", run("total votes"));
    }
}

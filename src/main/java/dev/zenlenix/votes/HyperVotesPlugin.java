/*
 * Counts server votes and exposes them to ZenleNix scripts as events, expressions and statements.
 * onEnable reads the config, loads votes.yml into the shared VoteBook, registers the syntax with
 * this object as the Votes backend, and then hooks the vote event by reflection. Each heard vote
 * is moved onto the main thread and passed to vote(), which records it and fires the script
 * events. Votes for players who are not online can be queued in the book and fired again, marked
 * late, when that player joins. Any change sets a dirty flag, and a timer and onDisable write the
 * book back only while it is set.
 */
package dev.zenlenix.votes;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.runtime.DateValue;
import dev.zenlenix.runtime.ExecutionContext;

import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** HyperVotes, the vote addon. It listens for votes through NuVotifier or Votifier without linking either, and can keep the votes of offline players to hand out when they join. The votes are saved to votes.yml. */
public final class HyperVotesPlugin extends JavaPlugin implements VoteSyntax.Votes, Listener {
    /**
     * The single store that vote handling, script queries, join delivery and persistence all read
     * and change.
     */
    private final VoteBook book = new VoteBook();
    /**
     * Set only once syntax registration succeeds, so onDisable never unregisters an addon that was
     * never registered; disablePlugin in onEnable's catch also leads to onDisable.
     */
    private boolean registered;
    private boolean keepOffline;
    /**
     * Both are clamped to zero or more in onEnable; zero turns parties off (party() is false,
     * untilParty is 0) and means the reminder timer is never scheduled.
     */
    private int partyEvery, remindEvery;
    /**
     * Per online player, the time of their last reminder, or of the first time remind() saw them.
     */
    private final Map<UUID, Long> sinceReminded = new HashMap<>();
    private File file;
    /**
     * Set by every change to the book; save() clears it before writing and sets it again if the
     * write fails, so the next timer run retries.
     */
    private boolean dirty;

    private void remind() {
        // Players who have not voted today are reminded every remindEvery minutes.
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Long lastTime = sinceReminded.get(p.getUniqueId());
            // A player seen for the first time only starts their clock, so they wait a full
            // interval before their first reminder.
            if (lastTime == null) { sinceReminded.put(p.getUniqueId(), now); continue; }
            // For example, remindEvery 30 gives 1,800,000 ms; the timer runs once a minute, so
            // reminders land on the first run after that much time has passed. The long literal
            // keeps the product from overflowing int.
            if (now - lastTime < remindEvery * 60_000L) continue;
            // Skipping here leaves their timestamp unchanged, so once a new day starts and they
            // have not voted, they are reminded on the next run.
            if (book.today(p.getName(), now, ZoneId.systemDefault()) > 0) continue;   // voted already: leave them be
            sinceReminded.put(p.getUniqueId(), now);
            VoteBook.Entry e = book.of(p.getName());
            Map<String, Object> l = new HashMap<>();
            l.put("votes", (double) (e == null ? 0 : e.total));
            // book.streak reports 0 once the last vote is more than a day back, unlike the stored
            // e.streak.
            l.put("streak", (double) book.streak(p.getName(), now, ZoneId.systemDefault()));
            ZenleNixAPI.fire("vote reminder", null, l, p.getUniqueId());
        }
        // Dropping players who have gone offline means a player who rejoins starts a fresh
        // interval.
        sinceReminded.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);
    }

    @Override
    public void onEnable() {
        // Writes the bundled config on first run; keep-offline-votes defaults to true when the key
        // is missing.
        saveDefaultConfig();
        keepOffline = getConfig().getBoolean("keep-offline-votes", true);
        partyEvery = Math.max(0, getConfig().getInt("party-every", 0));
        remindEvery = Math.max(0, getConfig().getInt("remind-every", 0));
        file = new File(getDataFolder(), "votes.yml");
        load();

        // Disable the addon when the host is too old for the API this jar uses.
        try {
            // Probing fire(String, String, Map, UUID) tells whether the host API is new enough: a
            // missing method throws NoSuchMethodException, and missing API classes surface as a
            // LinkageError. Because registration sits in the same try, registered stays false on
            // failure.
            ZenleNixAPI.class.getMethod("fire", String.class, String.class,
                Map.class, UUID.class);
            VoteSyntax.register(this);
            registered = true;
        } catch (ReflectiveOperationException | LinkageError e) {
            getLogger().severe("HyperVotes needs ZenleNix 1.7.4 or newer. Update ZenleNix and restart.");
            // Returning after disabling keeps the listener, the vote hook and the timers off a
            // disabled plugin.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        Bukkit.getPluginManager().registerEvents(this, this);
        boolean canHearVotes = listen();
        if (remindEvery > 0)
            Bukkit.getScheduler().runTaskTimer(this, this::remind, 1200L, 1200L);
        // Saving is scheduled even when no votes can arrive, because script statements can still
        // change the book.
        Bukkit.getScheduler().runTaskTimer(this, this::save, 1200L, 1200L);
        getLogger().info(canHearVotes
            ? "Scripts can now use 'on vote:', 'votes of player' and 'top voters'."
            : "Votifier is not installed, so no votes will arrive. "
                + "Install NuVotifier (or Votifier) and restart; until then 'add test vote "
                + "for player' lets you try your scripts.");
    }

    @Override
    public void onDisable() {
        save();
        // Unregisters only the syntax that this run actually registered.
        if (registered) ZenleNixAPI.unregister(VoteSyntax.ADDON);
    }

    /**
     * Hook the vote list by name. Returns whether the plugin is there, so the admin knows whether votes will ever arrive.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean listen() {
        Class<? extends Event> type;
        try {
            // If the vote event class cannot be loaded, nothing is registered and the caller logs
            // that no votes will arrive.
            type = (Class) Class.forName("com.vexsoftware.votifier.model.VotifierEvent");
        } catch (ClassNotFoundException | LinkageError e) { return false; }
        // Reflection reads the vote, so no Votifier classes are linked.
        Bukkit.getPluginManager().registerEvent(type, this, EventPriority.NORMAL, (listener, base) -> {
            // Ignores any event handed to this executor that is not an instance of the vote event
            // class.
            if (!type.isInstance(base)) return;
            try {
                var vote = base.getClass().getMethod("getVote").invoke(base);
                // String.valueOf turns a null username into the text "null", which vote() rejects.
                String name = String.valueOf(vote.getClass().getMethod("getUsername").invoke(vote));
                String service = String.valueOf(vote.getClass().getMethod("getServiceName").invoke(vote));
                // Recording is moved onto the server thread, so book changes and player lookups
                // happen there whichever thread fired the event.
                Bukkit.getScheduler().runTask(this, () -> vote(name, service));
            } catch (ReflectiveOperationException | RuntimeException ex) {
                getLogger().warning("A vote arrived that could not be read: " + ex);
            }
        }, this, true);
        return true;
    }

    /**
     * Builds the variables handed to scripts, with counts as doubles. A null entry gives 0 for
     * both counts, and streak is the stored value rather than the day-checked one.
     */
    private Map<String, Object> locals(String name, String service,
                                       VoteBook.Entry e, boolean late) {
        Map<String, Object> l = new HashMap<>();
        l.put("voter", name);
        l.put("service", service);
        l.put("votes", (double) (e == null ? 0 : e.total));
        l.put("streak", (double) (e == null ? 0 : e.streak));
        l.put("late", late);
        return l;
    }

    /**
     * A vote arrived: record it and fire the vote events.
     */
    void vote(String username, String service) {
        // Rejects a null or blank name, and the literal "null" produced by String.valueOf in
        // listen().
        if (username == null || username.trim().isEmpty() || username.equals("null")) return;
        // A missing service becomes "", and any other service is trimmed.
        String svc = service == null || service.equals("null") ? "" : service.trim();
        VoteBook.Entry before = book.of(username);
        // Captured before record() so the streak event fires only when this vote changed the
        // streak.
        int streakBefore = before == null ? 0 : before.streak;
        // record() keys the entry by the trimmed, lowercased name, and e.name becomes the trimmed
        // name as given.
        VoteBook.Entry e = book.record(username, System.currentTimeMillis(), ZoneId.systemDefault());
        dirty = true;
        Player p = Bukkit.getPlayerExact(username.trim());
        if (p != null) {
            // The event argument is the lowercased service, while the locals keep its original
            // case.
            ZenleNixAPI.fire("vote", svc.toLowerCase(Locale.ROOT),
                locals(p.getName(), svc, e, false), p.getUniqueId());
        } else {
            // This overload gets no player UUID, because the voter is not online.
            ZenleNixAPI.fire("offline vote", svc.toLowerCase(Locale.ROOT),
                locals(e.name, svc, e, false));
            // The vote is already counted by record(), so delivering it later on join fires events
            // again without counting it a second time.
            if (keepOffline) book.waiting.add(
                new VoteBook.Waiting(e.name, svc, System.currentTimeMillis()));
        }
        // Milestones and streaks fire whether the voter is online or not.
        Map<String, Object> achieved = locals(
            p != null ? p.getName() : e.name, svc, e, false);
        // Fires on every vote, with the new total as the argument; for example, the tenth vote
        // fires with "10".
        if (p != null)
            ZenleNixAPI.fire("vote milestone", String.valueOf(e.total),
                achieved, p.getUniqueId());
        else ZenleNixAPI.fire("vote milestone", String.valueOf(e.total), achieved);
        // Fires when a streak grows or breaks, but not for a second vote on the same day. For
        // example, if a streak of 5 is broken after a gap of two days, the vote fires "vote
        // streak" with "1".
        if (e.streak != streakBefore) {
            if (p != null)
                ZenleNixAPI.fire("vote streak", String.valueOf(e.streak),
                    achieved, p.getUniqueId());
            else ZenleNixAPI.fire("vote streak", String.valueOf(e.streak), achieved);
        }
        // Checked after record() has raised the total; with partyEvery 50, the vote that brings
        // the total to 100 fires a party.
        if (book.party(partyEvery)) {
            Map<String, Object> l = new HashMap<>();
            l.put("votes", (double) book.total);
            l.put("voter", e.name);
            ZenleNixAPI.fire("vote party", null, l);
        }
    }

    /**
     * Two seconds after a player joins, deliver the votes that were waiting for them.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent ev) {
        Player p = ev.getPlayer();
        // Skips scheduling entirely when no votes are queued for anyone.
        if (book.waiting.isEmpty()) return;
        // 40 ticks is two seconds at 20 ticks per second.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // If the player left during the delay, their queued votes stay in the queue for their
            // next join.
            if (!p.isOnline()) return;
            // waitingFor removes the returned entries from the queue, which is why the book is
            // then marked dirty.
            List<VoteBook.Waiting> mine = book.waitingFor(p.getName());
            if (mine.isEmpty()) return;
            dirty = true;
            VoteBook.Entry e = book.of(p.getName());
            // Each queued vote fires its own "vote" event with late set to true, using the
            // player's current counts rather than the counts at the time of that vote.
            for (VoteBook.Waiting w : mine)
                ZenleNixAPI.fire("vote", w.service.toLowerCase(Locale.ROOT),
                    locals(p.getName(), w.service, e, true), p.getUniqueId());
        }, 40L);
    }

    // ---- VoteSyntax.Votes -------------------------------------------------------
    private static String name(ExecutionContext ctx, Object who) {
        // With no player given, the player running the script is used, or null when the context
        // has no player.
        if (who == null) return ctx.player instanceof Player pl ? pl.getName() : null;
        return String.valueOf(who);
    }

    @Override
    public Object ask(ExecutionContext ctx, String what, Object who) {
        // These queries are about all voters and need no name.
        switch (what) {
            case "total": return (double) book.total;
            case "top": return book.top(100);
            case "top month":
                return book.topMonth(100, System.currentTimeMillis(), ZoneId.systemDefault());
            case "until party": return (double) book.untilParty(partyEvery);
        }
        // n may be null; book.of(null) returns null, so every per-player query below then answers
        // 0, or null for "last".
        String n = name(ctx, who);
        VoteBook.Entry e = book.of(n);
        return switch (what) {
            case "votes" -> (double) (e == null ? 0 : e.total);
            case "streak" -> (double) book.streak(n, System.currentTimeMillis(),
                ZoneId.systemDefault());
            case "today" -> (double) book.today(n, System.currentTimeMillis(), ZoneId.systemDefault());
            case "month" -> (double) book.month(n, System.currentTimeMillis(), ZoneId.systemDefault());
            // Gives null when no vote has been recorded, or else the time of the last vote in
            // epoch milliseconds as a DateValue.
            case "last" -> e == null || e.last <= 0 ? null : new DateValue(e.last);
            default -> null;
        };
    }

    @Override
    public void test(ExecutionContext ctx, Object who, String service) {
        String n = name(ctx, who);
        // "*" is the marker that resetting all votes passes in, and a test vote cannot target
        // everyone.
        if (n == null || "*".equals(n)) {
            getLogger().warning(ctx.script + ":" + ctx.line + " a test vote needs one player to be for");
            return;
        }
        // Goes through the same path as a real vote, so it fires every event and counts toward
        // totals and parties.
        vote(n, service);
    }

    @Override
    public void set(ExecutionContext ctx, Object who, int votes) {
        String n = name(ctx, who);
        if (n == null || n.trim().isEmpty()) return;
        VoteBook.Entry e = book.of(n);
        // A new entry has last at 0, so its streak, today and month queries all answer 0.
        if (e == null) { e = new VoteBook.Entry(); e.name = n.trim();
            book.players.put(n.trim().toLowerCase(Locale.ROOT), e); }
        // Shifts the grand total by the difference; for example, a total of 100 with an entry at
        // 10 set to 25 becomes 115.
        book.total = Math.max(0, book.total + votes - e.total);
        e.total = votes;
        dirty = true;
    }

    @Override
    public void reset(ExecutionContext ctx, Object who) {
        // Compares the raw argument, so only the "*" that resetting all votes passes in clears the
        // whole book.
        if ("*".equals(who)) book.forgetAll();
        else { String n = name(ctx, who); if (n != null) book.forget(n); }
        dirty = true;
    }

    // ---- persistence --------------------------------------------------------------
    private void load() {
        // Without a saved file the book starts empty.
        if (!file.isFile()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection players = yml.getConfigurationSection("players");
        if (players != null) for (String key : players.getKeys(false)) {
            ConfigurationSection s = players.getConfigurationSection(key);
            if (s == null) continue;
            VoteBook.Entry e = new VoteBook.Entry();
            e.name = s.getString("name", key);
            e.total = Math.max(0, s.getInt("total"));
            e.streak = Math.max(0, s.getInt("streak"));
            // Not clamped: a value of zero or less is what VoteBook treats as never having voted.
            e.last = s.getLong("last");
            e.today = Math.max(0, s.getInt("today"));
            e.month = Math.max(0, s.getInt("month"));
            // Entries are keyed by the trimmed, lowercased stored name, to match the keys VoteBook
            // looks up; the section name has its dots turned into underscores.
            book.players.put(e.name.trim().toLowerCase(Locale.ROOT), e);
        }
        // The grand total is read as stored, not summed from the entries.
        book.total = Math.max(0, yml.getInt("total"));
        // Waiting entries without a name are skipped; a missing service becomes "", and a missing
        // or non-numeric time becomes 0.
        for (var raw : yml.getMapList("waiting")) {
            Object n = raw.get("name");
            if (n != null) book.waiting.add(new VoteBook.Waiting(String.valueOf(n),
                String.valueOf(raw.get("service") == null ? "" : raw.get("service")),
                raw.get("when") instanceof Number nn ? nn.longValue() : 0L));
        }
    }

    private void save() {
        if (!dirty) return;
        // Cleared before writing so that changes made while the file is being written still count
        // as unsaved; a failed write sets it again.
        dirty = false;
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("total", book.total);
        for (var en : book.players.entrySet()) {
            // '.' is the YAML path separator, so a dot in a key would nest sections; load()
            // re-keys entries by their stored name, so this change never reaches lookup keys.
            String base = "players." + en.getKey().replace('.', '_');
            yml.set(base + ".name", en.getValue().name);
            yml.set(base + ".total", en.getValue().total);
            yml.set(base + ".streak", en.getValue().streak);
            yml.set(base + ".last", en.getValue().last);
            yml.set(base + ".today", en.getValue().today);
            yml.set(base + ".month", en.getValue().month);
        }
        List<Map<String, Object>> w = new ArrayList<>();
        for (VoteBook.Waiting x : book.waiting) {
            Map<String, Object> m = new HashMap<>();
            m.put("name", x.name);
            m.put("service", x.service);
            m.put("when", x.when);
            w.add(m);
        }
        // The queue is written as a list of maps, which load() reads back with getMapList.
        yml.set("waiting", w);
        try {
            yml.save(file);
        } catch (IOException ex) {
            dirty = true;
            getLogger().warning("The votes could not be saved: " + ex.getMessage());
        }
    }
}

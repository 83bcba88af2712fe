/*
 * Holds the vote tallies per player, keyed by trimmed lowercase name, along with a grand total and
 * a queue of votes that are waiting for offline players. record() updates every counter for one
 * vote. The today, month and streak queries check the date of the last vote against now, so stale
 * counters read as zero. The top lists sort a copy of the entries and return names. Days and
 * months come from epoch milliseconds converted in the zone that is passed in.
 */
package dev.zenlenix.votes;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The vote counts per player and the votes waiting for offline players. Days and months are counted in the given time zone. */
final class VoteBook {
    /**
     * total counts every vote; streak counts consecutive days; last is epoch milliseconds, and
     * zero or less means no vote; today and month hold only for the day and month of last.
     */
    static final class Entry { String name; int total, streak; long last;
        int today; int month; }
    static final class Waiting { final String name, service; final long when;
        Waiting(String n, String s, long w) { name = n; service = s; when = w; } }

    /**
     * Because keys are trimmed and lowercased, "Steve " and "steve" share one entry.
     */
    final Map<String, Entry> players = new LinkedHashMap<>();
    final List<Waiting> waiting = new ArrayList<>();
    /**
     * The grand total is kept alongside the entries and adjusted by record, forget, forgetAll and
     * the plugin's set.
     */
    int total;

    private static String key(String n) { return n.trim().toLowerCase(Locale.ROOT); }
    private static LocalDate day(long when, ZoneId zone) {
        return Instant.ofEpochMilli(when).atZone(zone).toLocalDate();
    }

    Entry of(String username) { return username == null ? null : players.get(key(username)); }

    Entry record(String username, long now, ZoneId zone) {
        Entry e = players.get(key(username));
        if (e == null) { e = new Entry(); players.put(key(username), e); }
        e.name = username.trim();
        e.total++;
        total++;
        // Counted by calendar day: with a last vote at 23:50, a vote at 00:10 the next day resets
        // today to 1.
        e.today = e.last > 0 && day(now, zone).equals(day(e.last, zone))
            ? e.today + 1 : 1;
        e.month = e.last > 0 && sameMonth(now, e.last, zone) ? Math.max(0, e.month) + 1 : 1;
        if (e.last <= 0) e.streak = 1;
        else {
            // The gap is in calendar days, so votes at 23:59 and then at 00:01 give a gap of 1 and
            // grow the streak.
            long gap = day(now, zone).toEpochDay() - day(e.last, zone).toEpochDay();
            // Another vote on the same day must not count the streak twice.
            e.streak = gap == 0 ? Math.max(1, e.streak) : gap == 1 ? e.streak + 1 : 1;
        }
        e.last = now;
        return e;
    }
    int today(String username, long now, ZoneId zone) {
        Entry e = of(username);
        // Math.max(1, …) reports at least 1 for a same-day last vote, even when the stored count
        // is 0, for example after loading a file.
        return e == null || e.last <= 0 || !day(now, zone).equals(day(e.last, zone))
            ? 0 : Math.max(1, e.today);
    }
    private static boolean sameMonth(long now, long last, ZoneId zone) {
        LocalDate a = day(now, zone), b = day(last, zone);
        return a.getYear() == b.getYear() && a.getMonthValue() == b.getMonthValue();
    }
    int month(String username, long now, ZoneId zone) {
        Entry e = of(username);
        return e == null || e.last <= 0 || !sameMonth(now, e.last, zone)
            ? 0 : Math.max(1, e.month);
    }

    /** Top voters for the current month, by name. */
    List<Object> topMonth(int most, long now, ZoneId zone) {
        List<Entry> all = new ArrayList<>();
        for (Entry e : players.values())
            if (e.last > 0 && sameMonth(now, e.last, zone) && e.month > 0) all.add(e);
        // Sorts by month count, highest first, with ties broken by name ignoring case.
        all.sort((a, b) -> b.month != a.month ? b.month - a.month
            : a.name.compareToIgnoreCase(b.name));
        List<Object> names = new ArrayList<>();
        for (Entry e : all) { if (names.size() >= most) break; names.add(e.name); }
        return names;
    }
    int streak(String username, long now, ZoneId zone) {
        Entry e = of(username);
        if (e == null || e.last <= 0) return 0;
        long gap = day(now, zone).toEpochDay() - day(e.last, zone).toEpochDay();
        // A gap of 0 or 1 day keeps the streak; a larger gap reads as 0, although the stored value
        // is only reset by the next vote.
        return gap > 1 ? 0 : e.streak;
    }

    /** The names of voters with votes, most votes first, ties in alphabetical order. */
    List<Object> top(int most) {
        List<Entry> all = new ArrayList<>(players.values());
        all.sort((a, b) -> b.total != a.total ? b.total - a.total
            : a.name.compareToIgnoreCase(b.name));
        List<Object> names = new ArrayList<>();
        for (Entry e : all) { if (names.size() >= most) break;
            // Entries with no votes are skipped, and they do not use up any of the most slots.
            if (e.total > 0) names.add(e.name); }
        return names;
    }

    /**
     * For example, with every at 50, a total of 120 gives 30, and a total of exactly 100 gives 50.
     */
    int untilParty(int every) { return every <= 0 ? 0 : every - (total % every); }

    /** True when this vote is the one that fills a party. */
    boolean party(int every) {
        // True when the total sits on a nonzero multiple of every.
        return every > 0 && total > 0 && total % every == 0;
    }

    void forget(String username) {
        Entry e = players.remove(key(username));
        if (e != null) total = Math.max(0, total - e.total);
        // Votes queued for that player are dropped as well, matched by the same key.
        waiting.removeIf(w -> key(w.name).equals(key(username)));
    }

    void forgetAll() { players.clear(); waiting.clear(); total = 0; }

    /** The votes that were waiting for a player, removed so they are never handed out twice. */
    List<Waiting> waitingFor(String username) {
        List<Waiting> mine = new ArrayList<>();
        for (Waiting w : waiting) if (key(w.name).equals(key(username))) mine.add(w);
        // Waiting does not override equals, so removeAll removes exactly these objects from the
        // queue.
        waiting.removeAll(mine);
        return mine;
    }
}

/*
 * Tests VoteBook on its own, with moments given as epoch milliseconds and each day or month answer
 * worked out in the zone the caller passes. Each test records votes at chosen moments and checks
 * the counts, streaks, rankings or party numbers computed from them, reading the waiting list,
 * total and player map directly where no query covers them.
 */
package dev.zenlenix.votes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import org.junit.jupiter.api.Test;

class VoteBookTest {
    /** Tokyo, so that a day or month that changes there and not in UTC shows whether the zone is used. */
    static final ZoneId ZONE = ZoneId.of("Asia/Tokyo");
    final VoteBook book = new VoteBook();

    /**
     * Reads a Tokyo wall-clock time as epoch milliseconds; "2026-03-10T12:00" is 03:00 UTC the
     * same day, nine hours earlier.
     */
    static long at(String time) { return LocalDateTime.parse(time).atZone(ZONE).toInstant().toEpochMilli(); }

    @Test void streaks() {
        book.record("Steve", at("2026-03-10T12:00"), ZONE);
        assertEquals(1, book.record("Steve", at("2026-03-10T20:00"), ZONE).streak, "same day");
        assertEquals(2, book.record("Steve", at("2026-03-11T00:10"), ZONE).streak, "next day");
        assertEquals(2, book.streak("Steve", at("2026-03-12T23:59"), ZONE));
        // A streak survives the whole day after the last vote, still 2 at 23:59 on the 12th, and
        // drops to 0 once that day has passed with no vote.
        assertEquals(0, book.streak("Steve", at("2026-03-13T00:00"), ZONE), "after a missed day");
        assertEquals(1, book.record("Steve", at("2026-03-13T00:00"), ZONE).streak, "a gap of two days");
    }

    @Test void todayAndMonthCountsFollowTheZone() {
        book.record("Steve", at("2026-01-31T22:00"), ZONE);
        book.record("Steve", at("2026-01-31T23:00"), ZONE);
        assertEquals(2, book.today("Steve", at("2026-01-31T23:59"), ZONE));
        // 22:00 and 23:00 Tokyo on 31 January are 13:00 and 14:00 UTC, and 00:30 on 1 February is
        // 15:30 UTC, still 31 January there; so a 0 for today and month shows the book used the
        // Tokyo date.
        assertEquals(0, book.today("Steve", at("2026-02-01T00:30"), ZONE));
        assertEquals(0, book.month("Steve", at("2026-02-01T00:30"), ZONE));
        book.record("Steve", at("2026-02-01T00:30"), ZONE);
        assertEquals(1, book.today("Steve", at("2026-02-01T00:31"), ZONE));
        assertEquals(1, book.month("Steve", at("2026-02-01T00:31"), ZONE));
        book.record("Steve", at("2026-02-05T10:00"), ZONE);
        assertEquals(2, book.month("Steve", at("2026-02-28T10:00"), ZONE));
    }

    @Test void topListsOrderByVotesThenNameAndKeepTheCap() {
        long jan = at("2026-01-20T10:00"), feb = at("2026-02-02T10:00");
        book.record("bob", jan, ZONE);
        book.record("bob", jan, ZONE);
        book.record("bob", jan, ZONE);
        book.record("Cara", feb, ZONE);
        book.record("Cara", feb, ZONE);
        book.record("alice", feb, ZONE);
        book.record("Alice", feb, ZONE);
        book.record("Dan", feb, ZONE);
        // "alice" and "Alice" count as one voter with 2 votes, listed as "Alice"; that ties with
        // Cara's 2, the name puts Alice first after bob's 3, and the cap of 3 leaves out Dan.
        assertEquals(List.of("bob", "Alice", "Cara"), book.top(3));
        assertEquals(List.of("Alice", "Cara", "Dan"), book.topMonth(5, feb, ZONE), "bob voted last month");
    }

    @Test void partiesAtEveryMultiple() {
        for (int i = 0; i < 49; i++) book.record("Steve", i, ZONE);
        assertFalse(book.party(50));
        assertEquals(1, book.untilParty(50));
        book.record("Steve", 50, ZONE);
        assertTrue(book.party(50));
        // After 49 votes 1 is left until the party at 50; the 50th vote is a party and the count
        // restarts at 50, the 51st is not, and a step of 0 gives no party and 0 left.
        assertEquals(50, book.untilParty(50));
        book.record("Steve", 51, ZONE);
        assertFalse(book.party(50));
        assertFalse(book.party(0));
        assertEquals(0, book.untilParty(0));
    }

    @Test void forgettingAndWaitingVotes() {
        book.record("Steve", 1, ZONE);
        book.record("Alex", 1, ZONE);
        book.waiting.add(new VoteBook.Waiting("Steve", "A", 1));
        book.waiting.add(new VoteBook.Waiting("Alex", "B", 1));
        book.waiting.add(new VoteBook.Waiting("alex", "C", 2));
        // Names match ignoring case, both entries come back in insertion order, and the call
        // removes what it returns, so the next call is empty.
        assertEquals(List.of("B", "C"), book.waitingFor("ALEX").stream().map(w -> w.service).toList());
        assertEquals(List.of(), book.waitingFor("Alex"), "handed out once");
        // The leading space and lower case still find Steve: forgetting drops the entry, takes the
        // vote off the total, 2 to 1, and removes Steve's waiting vote, the last one left.
        book.forget(" steve");
        assertEquals(null, book.of("Steve"));
        assertEquals(List.of(1, 0), List.of(book.total, book.waiting.size()));
        book.waiting.add(new VoteBook.Waiting("Alex", "B", 1));
        book.forgetAll();
        assertEquals(List.of(0, 0, 0), List.of(book.total, book.waiting.size(), book.players.size()));
    }
}

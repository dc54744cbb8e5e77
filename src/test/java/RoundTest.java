import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rounds of free games played through the canvas: bidding, talon, contract, tricks, result and the saved record.
 */
public class RoundTest {
    /**
     * Seat 0 is the player and is named by the canvas nickname; other seats index seatNames from
     * zero, so seat 1 reads its first entry.
     */
    private static String name(MainCanvas canvas, int seat) throws Exception {
        return seat == 0 ? canvas.nickname : ((String[]) Phone.read(null, "seatNames"))[seat - 1];
    }

    private static boolean holds(int[] hand, int card) {
        for (int held : hand) {
            if (held == card) {
                return true;
            }
        }
        return false;
    }

    /** The player raises with RIGHT, passes with LEFT and confirms; a computer seat bids from its hand. */
    @Test
    public void playerAndComputersBid() throws Exception {
        MainCanvas canvas = Phone.newGame(31, 3, 1, 6, 0);
        Phone.playUntilState(112);
        // Presses wait until maxBid is positive, so each raise is made against a cap the hand has
        // already set.
        Phone.waitUntil(() -> Phone.number("maxBid") > 0);
        // RIGHT raises the offer from pass to 110 and LEFT steps back to pass, both shown between
        // the arrows.
        Phone.press(Phone.RIGHT);
        assertEquals(canvas.getString(168) + "\\N> 110 <", Phone.panel());
        Phone.press(Phone.LEFT);
        assertEquals(canvas.getString(168) + "\\N> " + canvas.getString(166) + " <", Phone.panel());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> (canvas.nickname + "\\N" + canvas.getString(168) + " 110").equals(Phone.panel()));
        // Waits for a computer seat's turn, when that seat's name heads the panel.
        Phone.waitUntil(() -> Phone.number("turn") != 0 && Phone.panel().startsWith(name(canvas, Phone.number("turn"))));
        int[] hand = Phone.hand(Phone.number("turn"));
        // The expected computer bid uses meld points cut to tens: 127 gives 120, which beats 110,
        // so the seat bids 120; 110 or less passes.
        int estimate = ((Integer) Phone.rule("countMeldPoints", hand.length, hand, Phone.number("playLevel"))).intValue() / 10 * 10;
        String bid = estimate > 110 ? canvas.getString(168) + " 120" : canvas.getString(166);
        assertEquals(name(canvas, Phone.number("turn")) + "\\N" + bid, Phone.panel());
    }

    /** RIGHT pressed during the intro, which reads no such key, does not raise the player's first bid. */
    @Test
    public void keyActsOnlyInTheNextFrame() throws Exception {
        MainCanvas canvas = Phone.newGame(31, 3, 1, 6, 0);
        // RIGHT is pressed before state 112 is reached, yet the first offer shown must still be
        // pass.
        Phone.press(Phone.RIGHT);
        Phone.playUntilState(112);
        Phone.waitUntil(() -> Phone.panel() != null && Phone.panel().startsWith(canvas.getString(168) + "\\N> "));
        assertEquals(canvas.getString(168) + "\\N> " + canvas.getString(166) + " <", Phone.panel());
    }

    /** When the bid has reached what the player's hand allows, RIGHT no longer raises it. */
    @Test
    public void playerBidIsCappedByTheHand() throws Exception {
        MainCanvas canvas = Phone.newGame(32, 3, 1, 6, 0);
        // Stops only once the bid has already reached or passed maxBid.
        Phone.playUntil(() -> Phone.state() == 112 && Phone.number("maxBid") > 0
                && Phone.number("bid") >= Phone.number("maxBid"));
        Phone.press(Phone.RIGHT);
        assertEquals(canvas.getString(168) + "\\N> " + canvas.getString(166) + " <", Phone.panel());
    }

    /** With two players the bid's winner chooses one of the two talons with LEFT / RIGHT. */
    @Test
    public void twoPlayersChooseATalon() throws Exception {
        Phone.newGame(41, 3, 0, 6, 0);
        Phone.playUntilState(117);
        Phone.waitUntil(() -> Phone.number("selectedIndex") == 1);
        // Seat 3's hand here is the talon that RIGHT and FIRE take; afterwards seat 3 is empty and
        // the player holds 10 + 2 = 12 cards.
        int[] talon = Phone.hand(3);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(113);
        assertEquals(3, Phone.number("targetSeat"));
        assertEquals(0, Phone.hand(3).length);
        int[] hand = Phone.hand(0);
        assertEquals(12, hand.length);
        for (int card : talon) {
            assertTrue(holds(hand, card));
        }
        // Each FIRE puts one card back to seat 3, leaving 12 - 2 = 10 in hand and 2 there.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(109, 116);
        assertEquals(10, Phone.hand(0).length);
        assertEquals(2, Phone.hand(3).length);
    }

    /** A computer declarer takes the talon and passes two cards on; the player passes one to each other seat. */
    @Test
    public void declarerTakesTheTalonAndPassesTwoCards() throws Exception {
        Phone.newGame(51, 3, 1, 6, 0);
        // LEFT makes the player pass every bid, so a computer seat wins and takes the talon.
        Phone.bidKey = Phone.LEFT;
        Phone.playUntilState(115, 113);
        for (int seat : new int[] {0, 1, 3}) {
            // In state 115 every listed seat holds 8 cards; otherwise the player holds 10 and the
            // computer seats 7.
            assertEquals(Phone.state() == 115 ? 8 : (seat == 0 ? 10 : 7), Phone.hand(seat).length);
        }
        // RIGHT makes the player bid, so the player wins and passes cards.
        Phone.bidKey = Phone.RIGHT;
        Phone.playUntilState(113);
        Phone.waitUntil(() -> Phone.number("exchangeSeat") == 1);
        assertEquals(10, Phone.hand(0).length);
        // Two FIRE presses pass one card to each other seat, so the player's 10 become 8, like
        // theirs.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(116, 109);
        assertArrayEquals(new int[] {8, 8, 8}, new int[] {Phone.hand(0).length, Phone.hand(1).length, Phone.hand(3).length});
    }

    /** The player gives up a deal (a life, 60 to each opponent) or raises the contract up to the hand's cap. */
    @Test
    public void playerGivesUpOrRaisesTheContract() throws Exception {
        MainCanvas canvas = Phone.newGame(61, 3, 1, 6, 2);
        Phone.playUntilState(116);
        Phone.waitUntil(() -> canvas.getString(174).equals(Phone.panel()));
        int[] scores = Phone.numbers("seatScores");
        // Giving up costs a life and adds 60 to seats 1 and 3 only; seat 2 is unchanged.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(120);
        assertEquals(1, Phone.numbers("seatLives")[0]);
        assertArrayEquals(new int[] {scores[0], scores[1] + 60, scores[2], scores[3] + 60}, Phone.numbers("seatScores"));
        Phone.playUntilState(116);
        Phone.waitUntil(() -> canvas.getString(174).equals(Phone.panel()));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(119);
        Phone.waitUntil(() -> Phone.number("maxBid") > 0);
        int bid = Phone.number("bid");
        // Thirty RIGHT presses push the bid up to the cap; one LEFT then lowers it by 10, but not
        // below the starting bid: bid 100 and cap 140 give 130.
        for (int i = 0; i < 30; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(109, 110);
        assertEquals(Math.max(bid, Phone.number("maxBid") - 10), Phone.number("bid"));
    }

    /** A computer declarer gives up a deal it cannot make, or sets the contract its hand is worth. */
    @Test
    public void computerDeclarerSetsItsContract() throws Exception {
        MainCanvas canvas = Phone.newGame(62, 3, 1, 6, 1);
        Phone.bidKey = Phone.LEFT;
        int[] lives;
        int bid;
        // Rounds repeat until a computer wins the bidding (state 115); lives and bid are read at
        // state 108, before that outcome.
        do {
            Phone.playUntilState(108);
            lives = Phone.numbers("seatLives");
            bid = Phone.number("bid");
            Phone.waitFor(113, 115);
        } while (Phone.state() == 113);
        int seat = Phone.number("turn");
        int[] hand = Phone.hand(seat);
        int estimate = ((Integer) Phone.rule("countMeldPoints", hand.length, hand, Phone.number("playLevel"))).intValue();
        String text;
        // The seat gives up only with a life left and the bid more than 10 above its estimate: bid
        // 120 and estimate 105 give up.
        if (bid - 10 > estimate && lives[seat] > 0) {
            text = name(canvas, seat) + "\\N" + canvas.getString(173);
            Phone.waitUntil(() -> text.equals(Phone.panel()));
            assertEquals(lives[seat] - 1, Phone.numbers("seatLives")[seat]);
        } else {
            // Otherwise the contract is the estimate cut to tens, at least 100: 87 gives 100, 134
            // gives 130.
            int contract = Math.max(100, estimate / 10 * 10);
            text = name(canvas, seat) + "\\N" + canvas.getString(168) + " " + contract;
            Phone.waitUntil(() -> text.equals(Phone.panel()));
            assertEquals(contract, Phone.number("bid"));
        }
    }

    /** A card off the led suit is refused while the hand holds that suit; the tricks' points and the
     * marriages announced go to their seats: 120 in all plus the marriages. */
    @Test
    public void tricksFollowSuitAndCountPoints() throws Exception {
        MainCanvas canvas = Phone.newGame(71, 3, 1, 6, 0);
        int[] off = new int[1];
        Phone.playUntil(() -> {
            if (Phone.state() != 110 || Phone.number("pendingCount") == 0) {
                return false;
            }
            int[] hand = Phone.hand(0);
            // The suit is a card's low two bits; the first pending card sets the led suit.
            int suit = Phone.numbers("pendingTiles")[0] & 3;
            off[0] = -1;
            boolean follows = false;
            for (int i = 0; i < hand.length; i++) {
                follows |= (hand[i] & 3) == suit;
                // off ends as the last card off the led suit, and follows is true when the hand
                // also holds that suit.
                off[0] = (hand[i] & 3) != suit ? i : off[0];
            }
            return follows && off[0] >= 0;
        });
        int[] hand = Phone.hand(0);
        for (int i = 0; i < off[0]; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.waitUntil(() -> Phone.number("selectedIndex") == off[0]);
        Phone.press(Phone.FIRE);
        // An unchanged state and hand show the card was refused.
        assertEquals(110, Phone.state());
        assertArrayEquals(hand, Phone.hand(0));
        int[] marriages = new int[1];
        String[] last = new String[1];
        Phone.playUntil(() -> {
            String text = Phone.panel();
            // Panel strings are compared by reference, so a marriage is counted once while the
            // same panel stays shown.
            if (text != last[0] && text != null && text.startsWith(canvas.getString(167) + " ")) {
                marriages[0] += Integer.parseInt(text.substring(canvas.getString(167).length() + 1));
            }
            last[0] = text;
            return Phone.state() == 111;
        });
        int total = 0;
        for (int points : Phone.numbers("roundPoints")) {
            total += points;
        }
        assertEquals(120 + marriages[0], total);
    }

    /** Each trick goes to the seat that played its winning card, also when the seat sitting out (the player,
     * dealing in a four-player game) comes between seat 3, which led, and the third card, which won. */
    @Test
    public void trickGoesToTheSeatOfItsWinningCard() throws Exception {
        Phone.newGame(72, 3, 2, 6, 0);
        // Cards are indexed 0 to 24, each mapped to the seat last seen holding it.
        int[] owner = new int[25];
        boolean[] seen = new boolean[2];
        Phone.playUntil(() -> {
            int s = Phone.state();
            if (s == 109 || s == 110) {
                for (int seat = 0; seat < 4; seat++) {
                    // The sitting-out seat holds no cards to record.
                    for (int card : seat == Phone.number("playerSeat") ? new int[0] : Phone.hand(seat)) {
                        owner[Math.max(card, 0)] = seat; // a card being removed reads -1
                    }
                }
                // Cleared so the next state 123 is checked exactly once.
                seen[0] = false;
            } else if (s == 123 && !seen[0]) {
                seen[0] = true;
                int[] trick = Phone.numbers("pendingTiles");
                int won = ((Integer) Phone.rule("findWinningIndex", 2, trick, Phone.number("trump"))).intValue();
                assertEquals(owner[trick[won]], Phone.number("turn"));
                // Stops after the case where the sitting-out player falls between the leader and
                // the winning third card.
                seen[1] = Phone.number("playerSeat") == 0 && owner[trick[0]] == 3 && won == 2;
            }
            return seen[1];
        });
    }

    /** The result names the declarer's outcome, moves its score by the bid, rounds the others'
     * points to tens (up from 6) and lists the achievements unlocked; the game is saved, and a new canvas reads
     * the record back from the record store. */
    @Test
    public void roundResultIsScoredAndSaved() throws Exception {
        MainCanvas canvas = Phone.newGame(94, 3, 1, 6, 0);
        int[][] before = new int[2][];
        Phone.playUntil(() -> {
            if (Phone.state() == 123) {
                before[0] = Phone.numbers("seatScores");
                // Cloned so cards unlocked during the result can be told from earlier ones.
                before[1] = canvas.stageUnlocked.clone();
            }
            return Phone.state() == 111;
        });
        int declarer = Phone.number("declarer");
        int bid = Phone.number("bid");
        int[] points = Phone.numbers("roundPoints");
        boolean made = points[declarer] >= bid;
        int[] scores = before[0];
        for (int seat = 0; seat < 4; seat++) {
            // Points round to tens, up from 6: 46 gives 50, 45 gives 40.
            int rounded = points[seat] / 10 * 10 + (points[seat] % 10 > 5 ? 10 : 0);
            // The declarer gains or loses the bid; another seat gains its rounded points only
            // while below 800.
            scores[seat] += seat == declarer ? (made ? bid : -bid) : (scores[seat] < 800 ? rounded : 0);
        }
        assertArrayEquals(scores, Phone.numbers("seatScores"));
        String text = Phone.panel();
        assertTrue(text.startsWith(canvas.getString(169) + "\\N" + name(canvas, declarer) + " " + canvas.getString(made ? 170 : 171)));
        // String ids for the 18 entries of stageUnlocked, in order.
        int[] achievements = {88, 90, 92, 94, 96, 98, 109, 111, 113, 115, 117, 119, 121, 123, 0, 127, 129, 193};
        String listed = "";
        for (int i = 0; i < 18; i++) {
            if (before[1][i] == 0 && canvas.stageUnlocked[i] == 1) {
                listed += "\\N" + canvas.getString(achievements[i]);
            }
        }
        // With nothing unlocked the text ends with the outcome line itself.
        assertTrue(text.endsWith(listed.length() > 0 ? "\\N\\N" + canvas.getString(178) + listed : canvas.getString(made ? 170 : 171)));
        // Waits until the game is saved; slots 12 to 15 then hold the four seat scores.
        Phone.playUntil(() -> canvas.slots[5] == 1 && Phone.number("roundCount") == 1 && !Phone.in(111));
        assertArrayEquals(Phone.numbers("seatScores"), java.util.Arrays.copyOfRange(canvas.slots, 12, 16));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(-8);
        // A new canvas on the same MIDlet reads the record back from the record store.
        MainCanvas restarted = new MainCanvas(Phone.midlet);
        assertArrayEquals(canvas.slots, restarted.slots);
        assertArrayEquals(canvas.stageUnlocked, restarted.stageUnlocked);
        assertEquals(canvas.contractsMade, restarted.contractsMade);
        assertEquals(canvas.rank, restarted.rank);
    }
}

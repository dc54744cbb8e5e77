import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The start, the main menu with its options, leaving and continuing a game, and the stage list.
 */
public class MenuTest {
    /** The MIDlet opens the main menu on a full-screen canvas. */
    @Test
    public void startOpensTheMainMenu() throws Exception {
        MainCanvas canvas = Phone.start(1);
        assertEquals(-8, Phone.state());
        // These are the emulator's screen dimensions, not values the game sets.
        assertEquals(176, canvas.canvasWidth);
        assertEquals(220, canvas.canvasHeight);
    }

    /** The options chosen in the menu reach the new game; its intro, then the deal, which a key skips. */
    @Test
    public void chosenOptionsStartAFreeGame() throws Exception {
        // Item, value pairs: players 2 gives 4, limit 2 gives 1000, redeal 1 gives threshold 17;
        // the other items pass through as set.
        MainCanvas canvas = Phone.newGame(2, 3, 2, 4, 2, 5, 1, 6, 2, 7, 2, 8, 1, 9, 1, 10, 1);
        assertEquals(4, Phone.number("players"));
        assertEquals(1000, Phone.number("maxPoints"));
        assertEquals(17, Phone.number("threshold"));
        assertArrayEquals(new int[] {2, 2, 2, 2}, Phone.numbers("seatLives"));
        assertEquals(2, Phone.number("playLevel"));
        assertEquals(1, Phone.number("openTalon"));
        assertEquals(1, Phone.number("cardStyle"));
        assertEquals(1, Phone.number("boardStyle"));
        assertEquals(canvas.getString(186), Phone.panel());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(11);
        Phone.press(Phone.FIRE);
        Phone.waitFor(114, 107, 112);
        assertEquals(0, Phone.number("moveCount"));
        int dealer = Phone.number("playerSeat");
        for (int seat = 0; seat < 4; seat++) {
            assertEquals(seat == dealer ? 3 : 7, Phone.hand(seat).length);
        }
    }

    /** A hand worth no more than the redeal threshold is dealt again (state 114, string 50). */
    @Test
    public void weakHandIsDealtAgain() throws Exception {
        // Redeal item 5 with value 2 sets threshold 19, the bound checked below.
        MainCanvas canvas = Phone.newGame(3, 3, 1, 5, 2);
        Phone.playUntil(() -> Phone.state() == 114 && canvas.getString(50).equals(Phone.panel()));
        int weakest = 120;
        for (int seat = 0; seat < 4; seat++) {
            // The player's own seat is left out of the check.
            if (seat != Phone.number("playerSeat")) {
                int points = 0;
                for (int card : Phone.hand(seat)) {
                    points += ((Integer) Phone.rule("tilePoints", card)).intValue();
                }
                weakest = Math.min(weakest, points);
            }
        }
        assertEquals(true, weakest <= 19);
        Phone.waitFor(11);
    }

    /** Menu leaves a game and releases its images; Continue resumes the last saved round. */
    @Test
    public void leftGameIsContinued() throws Exception {
        // Item 6 value 0 sets lives, and item 7 value 1 sets the play level checked after
        // continuing.
        MainCanvas canvas = Phone.newGame(4, 6, 0, 7, 1);
        Phone.playUntil(() -> canvas.slots[5] == 1 && Phone.in(11, 114, 107, 112));
        int[] scores = Phone.numbers("seatScores");
        // Keeps the old view so its images can be checked after it is dropped.
        Object view = Phone.read(canvas, "gameView");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(-8);
        // Null shows that setState released the view's images.
        assertNull(Phone.read(view, "tileImage"));
        assertEquals(1, canvas.slots[5]);
        Phone.menu(0, Phone.FIRE);
        Phone.waitFor(11);
        assertArrayEquals(scores, Phone.numbers("seatScores"));
        assertEquals(1, Phone.number("playLevel"));
        assertEquals(1, Phone.number("roundCount"));
    }

    /** Stage 5 starts from the list with its own deal; cleared, it is marked, also after a restart. */
    @Test
    public void clearedStageIsMarked() throws Exception {
        MainCanvas canvas = Phone.stage(5, 5);
        assertEquals(5, Phone.number("stageId"));
        assertEquals(2, Phone.number("players"));
        Phone.playUntilState(111);
        assertFalse(Phone.panel().contains("null"));
        Phone.playUntilState(-31);
        // Stage 5 is index 4 of the 0-based array.
        assertEquals(1, canvas.levelUnlocked[4]);
        // A new canvas reads the record store again, so the mark survives only if it was saved.
        MainCanvas restarted = new MainCanvas(Phone.midlet);
        assertEquals(1, restarted.levelUnlocked[4]);
        assertEquals(0, restarted.levelUnlocked[0]);
    }
}

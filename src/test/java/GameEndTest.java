import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The end of a game: the result screen with the player's record, then the main menu or the stage list.
 */
public class GameEndTest {
    private static void waitForWin() throws Exception {
        // LEFT makes the player pass at every bid.
        Phone.bidKey = Phone.LEFT;
        Phone.playUntil(() -> Phone.state() == 111 && ((Boolean) Phone.read(null, "gameOver")).booleanValue());
        Phone.press(Phone.FIRE);
        // The result panel is gone once the game has taken the FIRE.
        Phone.waitUntil(() -> !((Boolean) Phone.read(null, "panelVisible")).booleanValue());
    }

    /** A saved free game (score limit 1000) whose scores are near it, continued to its end, shows the record, then the main menu. */
    @Test
    public void wonFreeGameShowsTheRecordThenTheMainMenu() throws Exception {
        // Item 3 value 1 gives 3 players and item 4 value 2 gives a score limit of 1000.
        MainCanvas canvas = Phone.newGame(91, 3, 1, 4, 2);
        Phone.playUntil(() -> canvas.slots[5] == 1 && !Phone.in(111));
        // Leaves first, so the edited scores are the ones Continue loads.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(-8);
        for (int seat = 0; seat < 4; seat++) {
            // Slots 12 onward hold the saved scores; 950 lets the next round end the game.
            canvas.storeValue(12 + seat, 950);
        }
        Phone.menu(0, Phone.FIRE);
        waitForWin();
        // Read before returning to the menu so the count can be checked to rise by one.
        int finished = canvas.gamesFinished;
        int[] record = {canvas.rank, canvas.gamesWon, canvas.contractsMade, canvas.highestBid, canvas.bestDefence};
        String[] lines = new String[record.length + 1];
        lines[0] = canvas.nickname;
        for (int i = 0; i < record.length; i++) {
            lines[i + 1] = canvas.getString(219 + i) + ": " + record[i];
        }
        assertArrayEquals(lines, (String[]) Phone.read(Phone.read(null, "resultPanel"), "lines"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(-8);
        // A finished game clears the saved-game mark.
        assertEquals(0, canvas.slots[5]);
        assertEquals(finished + 1, canvas.gamesFinished);
    }

    /** A challenge stage's game ends on its result screen, then the stage list. */
    @Test
    public void stageGameEndsOnTheStageList() throws Exception {
        Phone.stage(11, 11);
        assertEquals(11, Phone.number("stageId"));
        waitForWin();
        Phone.press(Phone.FIRE);
        Phone.waitFor(-31);
    }
}

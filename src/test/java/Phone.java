import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import javax.microedition.lcdui.Display;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet headless once per JVM, presses keys as the phone does and reads what the game shows.
 */
final class Phone {
    /**
     * Soft keys are -6 and -7, the codes MainCanvas checks.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int KEY_5 = 53;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static GameMIDlet midlet;
    static MainCanvas canvas;
    /** The player's bid in playUntil: RIGHT to raise, LEFT to pass. */
    static int bidKey;

    interface Check {
        boolean done() throws Exception;
    }

    /** Starts the MIDlet once, with fast frames, and comes back to the main menu; then fixes the random seed. */
    static MainCanvas start(long seed) throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
            waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MainCanvas);
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
            // Frames of 1 ms make the game run as fast as it can.
            canvas.frameTime = 1;
        }
        // Gets back from whatever screen the last test left: FIRE on the result screen, the right
        // soft key elsewhere.
        while (state() != -8) {
            press(state() == 111 ? FIRE : RIGHT_SOFT);
        }
        // Set after reaching the menu, so each test's game draws the same random numbers.
        canvas.random = new Random(seed);
        canvas.seedValue = (int) seed;
        bidKey = RIGHT;
        return canvas;
    }

    /** Presses and releases a key, waits until the phone has handled it, then until two frames have passed. */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        boolean[] handled = new boolean[1];
        // callSerially runs after the events queued before it, so this flag means the key was
        // handled.
        Display.getDisplay(midlet).callSerially(() -> handled[0] = true);
        waitUntil(() -> handled[0]);
        // Two ticks ensure a full frame ran after the key; the first tick may end a frame already
        // in progress.
        for (int i = 0; i < 2; i++) {
            int tick = canvas.frameTick;
            waitUntil(() -> canvas.frameTick != tick);
        }
    }

    /** Moves down the main menu to an item (0 Continue ... 12 Exit), presses the keys there, and back up. */
    static void menu(int item, int... keys) throws Exception {
        // Without a saved game the first row is item 1, so counting starts there.
        for (int i = canvas.slots[5] == 0 ? 1 : 0; i < item; i++) {
            press(DOWN);
        }
        for (int key : keys) {
            press(key);
        }
        // Goes back up only while still on the menu, leaving the cursor at the top for the next
        // call.
        for (int i = canvas.slots[5] == 0 ? 1 : 0; i < item && state() == -8; i++) {
            press(UP);
        }
    }

    /** Sets a main menu option (3 players ... 11 sound) to a value with RIGHT. */
    static void option(int item, int value) throws Exception {
        int[] options = (int[]) read(canvas, "options");
        for (int i = canvas.slots[5] == 0 ? 1 : 0; i < item; i++) {
            press(DOWN);
        }
        // Reads the live array, so each press is seen. The value must be below that option's
        // count.
        while (options[item - 3] != value) {
            press(RIGHT);
        }
        for (int i = canvas.slots[5] == 0 ? 1 : 0; i < item; i++) {
            press(UP);
        }
    }

    /** Starts a new game from the main menu with the options given as item, value pairs; waits for its intro. */
    static MainCanvas newGame(long seed, int... options) throws Exception {
        start(seed);
        for (int i = 0; i < options.length; i += 2) {
            option(options[i], options[i + 1]);
        }
        menu(1, FIRE);
        waitFor(104);
        return canvas;
    }

    /** Starts a stage from the stage list; waits for its intro. */
    static MainCanvas stage(long seed, int stage) throws Exception {
        start(seed);
        menu(2, FIRE);
        for (int i = 1; i < stage; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(104);
        return canvas;
    }

    /** Reads a field of an object, or of the running GameView when the object is null. */
    static Object read(Object owner, String name) throws Exception {
        if (owner == null) {
            owner = read(canvas, "gameView");
        }
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static int number(String name) throws Exception {
        return ((Integer) read(null, name)).intValue();
    }

    static int[] numbers(String name) throws Exception {
        // Cloned so later frames do not change the returned copy.
        return ((int[]) read(null, name)).clone();
    }

    static String panel() throws Exception {
        return (String) read(null, "panelText");
    }

    /** A seat's hand in the running game. */
    static int[] hand(int seat) throws Exception {
        // Rows of seatTiles can be longer than the hand; only the first count entries are cards.
        int[] hand = new int[numbers("seatTileCounts")[seat]];
        System.arraycopy(((int[][]) read(null, "seatTiles"))[seat], 0, hand, 0, hand.length);
        return hand;
    }

    /** Calls one of GameView's own rule methods. */
    static Object rule(String name, Object... args) throws Exception {
        // Takes the first method with the name; overloads are not told apart.
        for (Method method : GameView.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(read(canvas, "gameView"), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The game's state, or minus the canvas's own state when no game is on. */
    static int state() throws Exception {
        // Canvas states are negated so they never clash with game states: the menu is -8 and the
        // stage list -31.
        return read(canvas, "gameView") == null ? -((Integer) read(canvas, "state")).intValue() : number("state");
    }

    static void waitUntil(Check check) throws Exception {
        // Any wait gives up after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + (canvas == null ? 0 : state()));
            }
            Thread.sleep(1);
        }
    }

    static boolean in(int... states) throws Exception {
        int now = state();
        for (int s : states) {
            if (s == now) {
                return true;
            }
        }
        return false;
    }

    static void waitFor(int... states) throws Exception {
        waitUntil(() -> in(states));
    }

    /**
     * Plays on as a player would until the check holds: starts the deal, bids with bidKey, takes the talon,
     * passes its first cards, keeps the contract and plays the first card the rules allow.
     */
    static void playUntil(Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + state());
            }
            int s = state();
            if (s == 104) {
                press(LEFT_SOFT);
            } else if (s == 112) {
                // bidKey is pressed twice before FIRE confirms the bid.
                press(bidKey);
                press(bidKey);
                press(FIRE);
            } else if (s == 116) {
                press(RIGHT_SOFT);
            } else if (s == 110) {
                press(FIRE);
                // If FIRE did not play the card, RIGHT moves on to the next one.
                if (state() == 110) {
                    press(RIGHT);
                }
            } else if (s == 127) {
                press(KEY_5);
            } else if (s == 11 || s == 113 || s == 117 || s == 119 || s == 111 || s == 120) {
                press(FIRE);
            } else {
                // Other states advance by themselves, so it only waits.
                Thread.sleep(1);
            }
        }
    }

    static void playUntilState(int... states) throws Exception {
        playUntil(() -> in(states));
    }
}

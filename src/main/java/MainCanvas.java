import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The canvas the game runs on: frame loop, keys, saved record, strings, images, text, sound and the menus.
 */
public final class MainCanvas extends Canvas implements Runnable {
    /** Number of saved slots; GameView uses indices up to 106. */
    private static final int SLOT_COUNT = 107;
    /** Values each main menu option can take, in menu order. */
    private static final int[] OPTION_COUNTS = {3, 3, 3, 4, 3, 2, 2, 2, 2};
    /** Notes played by playTune: 1 contract made, 2 contract failed, 3 deal. */
    private static final int[][] TUNES = {{}, {67, 72, 79}, {64, 60, 55}, {60, 64, 67}};

    private GameMIDlet midlet;
    private GameView gameView;
    private int state;
    private int menuIndex;
    private int[] options = new int[9]; // players, limit, redeal, lives, level, open talon, cards, board, sound
    private String[] strings;
    private Image boardImage;
    private int leftLabel;
    private int rightLabel;
    private int centerLabel;
    boolean running = true;
    int frameTime = 40; // milliseconds a frame: 25 frames a second
    Random random = new Random();

    int canvasWidth;
    int canvasHeight;
    int frameTick;
    int lineSpacing;
    int seedValue;
    int soundOption;
    String nickname;
    boolean actionPressed;
    boolean confirmPressed;
    boolean cancelPressed;
    boolean pressedCancel;
    boolean leftHeld;
    boolean pressedLeft;
    boolean rightHeld;
    boolean pressedRight;
    int[] slots = new int[SLOT_COUNT];
    int[] stageUnlocked = new int[18];
    int[] levelUnlocked = new int[16];
    int gamesFinished;
    int contractsMade;
    int gamesWon;
    int highestBid;
    int fewestRounds;
    int averageScore;
    int marriages60;
    int marriages40;
    int marriages80;
    int marriages100;
    int marriagesBroken;
    int allPassCount;
    int dealsGivenUp;
    int bestDefence;
    int doubleMarriageRounds;
    int rank;
    int winStreak;

    /**
     * Creates the canvas in full screen, reads the strings and the saved record, and opens the main menu.
     *
     * @param owner the MIDlet that shows this canvas
     */
    public MainCanvas(GameMIDlet owner) {
        midlet = owner;
        setFullScreenMode(true);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        lineSpacing = font(8).getHeight();
        // Masked to 0..32767, so the seed is never negative.
        seedValue = random.nextInt() & 0x7FFF;
        // Each line of strings.txt is "index=text" and the index must be a decimal below 230;
        // indices without a line stay null.
        strings = new String[230];
        try {
            InputStream in = getClass().getResourceAsStream("/strings.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is collected before decoding so a multi-byte UTF-8 character is never
            // cut in two.
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int lineStart = 0;
            while (lineStart < text.length()) {
                int lineEnd = text.indexOf('\n', lineStart);
                if (lineEnd < 0) {
                    lineEnd = text.length();
                }
                int mark = text.indexOf('=', lineStart);
                // The '=' must follow at least one index character and lie on this line, not on a
                // later one; other lines are skipped.
                if (mark > lineStart && mark < lineEnd) {
                    strings[Integer.parseInt(text.substring(lineStart, mark))] = text.substring(mark + 1, lineEnd);
                }
                // Steps past the '\n'; a last line without one ends the loop, since its end is the
                // text length.
                lineStart = lineEnd + 1;
            }
        } catch (IOException e) {
        }
        nickname = getString(218);
        try {
            // Record 1 holds the 107 slots as ints, 428 bytes. A new store leaves every slot 0,
            // and a read error keeps the slots read before it.
            RecordStore store = RecordStore.openRecordStore("thousand", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < SLOT_COUNT; i++) {
                    slots[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // These are copies: slots 40..57 and 20..35 feed the arrays only here, so later slot
        // changes do not reach them.
        for (int i = 0; i < 18; i++) {
            stageUnlocked[i] = slots[40 + i];
        }
        for (int i = 0; i < 16; i++) {
            levelUnlocked[i] = slots[20 + i];
        }
        gamesFinished = slots[60];
        contractsMade = slots[61];
        gamesWon = slots[62];
        highestBid = slots[63];
        fewestRounds = slots[64];
        averageScore = slots[65];
        marriages60 = slots[66];
        marriages40 = slots[67];
        marriages80 = slots[68];
        marriages100 = slots[69];
        marriagesBroken = slots[70];
        allPassCount = slots[71];
        dealsGivenUp = slots[72];
        bestDefence = slots[73];
        doubleMarriageRounds = slots[74];
        rank = slots[92];
        // Opens the main menu.
        setState(8);
    }

    // --- Frame loop ---
    /**
     * Advances the current screen, clears the key flags, repaints it and sleeps to a steady frame rate until stopped.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // Shares the lock with keyPressed, so a key set between frames is seen by the next
            // update and only then cleared.
            synchronized (this) {
                if (gameView != null) {
                    gameView.update();
                }
                // a key press is seen by this frame's update only
                actionPressed = confirmPressed = cancelPressed = pressedCancel = false;
                leftHeld = pressedLeft = rightHeld = pressedRight = false;
                frameTick++;
            }
            // serviceRepaints waits for paint, so the frame's time includes drawing.
            repaint();
            serviceRepaints();
            try {
                // A 40 ms frame that took 15 ms sleeps 25; an overrun still sleeps 1 ms so other
                // threads get to run.
                Thread.sleep(Math.max(1, frameTime - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Draws the game, or the menu of the current state, then the soft-key labels.
     *
     * @param g the graphics context to draw with
     */
    protected void paint(Graphics g) {
        // Read once, because keyPressed may set gameView to null on another thread while this
        // frame is painted.
        GameView view = gameView;
        if (view != null) {
            view.paint(g);
        } else {
            paintBackground(g, getString(state == 31 ? 203 : 200));
            // Without a saved game (slot 5 is 0) the Continue row is hidden and every row shifts
            // up one item.
            int skip = state == 31 || slots[5] != 0 ? 0 : 1;
            // The main menu has 13 items: Continue, New game, Stages, nine options, Exit. The
            // stage list has 16 rows.
            int rows = state == 31 ? 16 : 13 - skip;
            // Three lines go to the title, a gap and the soft keys. With 16-pixel lines on a
            // 220-pixel screen 10 rows fit, and menuIndex 11 scrolls so the list starts at row 2.
            int visible = canvasHeight / lineSpacing - 3;
            int first = menuIndex < visible ? 0 : menuIndex - visible + 1;
            for (int i = first; i < rows && i < first + visible; i++) {
                String text;
                if (state == 31) {
                    text = (new StringBuffer()).append(getString(216)).append(" ").append(i + 1).append(levelUnlocked[i] != 0 ? " *" : "").toString();
                } else {
                    text = menuText(i + skip);
                }
                // Centred; style 12 marks the selected row.
                drawText(g, text, (canvasWidth - measureText(text, 8, false)) >> 1, (i - first + 2) * lineSpacing, 0, i == menuIndex ? 12 : 8, 0, 0);
            }
        }
        int y = canvasHeight - lineSpacing;
        if (leftLabel >= 0) {
            drawText(g, getString(leftLabel), 2, y, 0, 8, 0, 0);
        }
        if (centerLabel >= 0) {
            drawText(g, getString(centerLabel), (canvasWidth - measureText(getString(centerLabel), 8, false)) >> 1, y, 0, 8, 0, 0);
        }
        if (rightLabel >= 0) {
            drawText(g, getString(rightLabel), canvasWidth - 2 - measureText(getString(rightLabel), 8, false), y, 0, 8, 0, 0);
        }
    }

    /**
     * Text of a main menu item: Continue, New game, Stages, the nine options with their values, Exit.
     *
     * @param item item index, 0 for Continue
     * @return the row's text
     */
    private String menuText(int item) {
        if (item < 3) {
            return getString(201 + item);
        }
        if (item == 12) {
            return getString(213);
        }
        int i = item - 3;
        int v = options[i];
        String value;
        // Player value 0..2 shows as 2..4 players; limit value 0..2 shows as 800, 900 or 1000.
        if (i == 0) {
            value = String.valueOf(v + 2);
        } else if (i == 1) {
            value = String.valueOf(800 + v * 100);
        } else if (i == 2) {
            // Redeal value 0 shows string 214, 1 shows 17, and 2 shows 19.
            value = v == 0 ? getString(214) : String.valueOf(v == 2 ? 19 : 17);
        } else if (i == 5) {
            value = getString(v == 1 ? 1 : 2);
        } else if (i == 8) {
            value = getString(214 + v);
        } else {
            value = String.valueOf(v);
        }
        return (new StringBuffer()).append(getString(204 + i)).append(": ").append(value).toString();
    }

    // --- Keys ---
    /**
     * Sets the key flags GameView reads during a game; moves through and chooses from the menus otherwise.
     *
     * @param keyCode the key pressed
     */
    protected synchronized void keyPressed(int keyCode) {
        // Soft keys get no game action, so they never also count as FIRE or a direction.
        int action = keyCode == -6 || keyCode == -7 ? 0 : getGameAction(keyCode);
        if (gameView != null) {
            if (keyCode == -6) {
                actionPressed = true;
            } else if (keyCode == -7) {
                // Right label 177 makes the right soft key leave the game; otherwise GameView sees
                // it as pressedCancel.
                if (rightLabel == 177) {
                    setState(8);
                } else {
                    pressedCancel = true;
                }
            } else if (keyCode == KEY_NUM5) {
                cancelPressed = true;
            } else if (action == FIRE) {
                confirmPressed = true;
            } else if (action == LEFT) {
                leftHeld = true;
                pressedLeft = true;
            } else if (action == RIGHT) {
                rightHeld = true;
                pressedRight = true;
            }
            return;
        }
        // The stage list's right label (217) goes back to the main menu.
        if (keyCode == -7 && state == 31) {
            setState(8);
            return;
        }
        // Must match paint's skip and rows so the index picks the row that is drawn.
        int skip = state == 31 || slots[5] != 0 ? 0 : 1;
        int rows = state == 31 ? 16 : 13 - skip;
        int item = menuIndex + skip;
        if (action == UP) {
            // Adding rows - 1 wraps upward without a negative remainder: with 12 rows, index 0
            // goes to 11.
            menuIndex = (menuIndex + rows - 1) % rows;
        } else if (action == DOWN) {
            menuIndex = (menuIndex + 1) % rows;
        } else if (state == 31) {
            if (action == FIRE) {
                startGame(menuIndex + 1);
            }
        } else if (item > 2 && item < 12 && (action == LEFT || action == RIGHT)) {
            int i = item - 3;
            // LEFT adds count - 1, one step back modulo the count: with 4 values, 0 goes to 3.
            options[i] = (options[i] + (action == LEFT ? OPTION_COUNTS[i] - 1 : 1)) % OPTION_COUNTS[i];
            soundOption = options[8];
            // Dropping the cached board reloads it for the board option at the next paint.
            boardImage = null;
        } else if (action == FIRE) {
            if (item == 0) {
                startGame(0);
            } else if (item == 1) {
                // Clears the saved-game mark that shows Continue before the new game starts.
                storeValue(5, 0);
                startGame(0);
            } else if (item == 2) {
                setState(31);
            } else if (item == 12) {
                // Stops the frame thread before the MIDlet ends.
                running = false;
                midlet.notifyDestroyed();
            }
        }
    }

    /**
     * Starts a game with the menu's options.
     *
     * @param stage the stage to play, 0 for a free game
     */
    private void startGame(int stage) {
        setLabels(-1, -1, -1, false);
        // GameView takes the options in its own order, not the array's: players, open talon,
        // limit, redeal, lives, level, stage, cards, board.
        gameView = new GameView(this, options[0], options[5], options[1], options[2], options[3], options[4], stage, options[6], options[7]);
    }

    /**
     * Shows one of the canvas's own screens, 8 (main menu) or 31 (stage list), leaving any game.
     *
     * @param newState the screen to show
     */
    public void setState(int newState) {
        if (gameView != null) {
            // Images are released before the view is dropped.
            gameView.releaseImages();
            gameView = null;
        }
        state = newState;
        menuIndex = 0;
        // Only the stage list gets a right label; both screens get centre label 3.
        setLabels(-1, newState == 31 ? 217 : -1, 3, false);
    }

    /**
     * Sets the soft-key labels drawn along the bottom of the screen.
     *
     * @param left   string index of the left label, -1 for none
     * @param right  string index of the right label, -1 for none; 177 makes the right soft key leave the game
     * @param center string index of the centre label, -1 for none
     * @param flag   unused
     */
    public void setLabels(int left, int right, int center, boolean flag) {
        leftLabel = left;
        rightLabel = right;
        centerLabel = center;
    }

    // --- Saved record ---
    public void storeValue(int index, int value) {
        // Changes only memory; saveState writes it to the record store.
        slots[index] = value;
    }

    public int loadValue(int index) {
        return slots[index];
    }

    /**
     * Writes all slots to the record store.
     */
    public void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < SLOT_COUNT; i++) {
                out.writeInt(slots[i]);
            }
            // The first save adds the record, record 1 in a new store; later saves overwrite
            // record 1. A failure is dropped.
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("thousand", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0..n-1; n must be positive, or Random throws IllegalArgumentException.
     */
    public int nextRandom(int n) {
        return random.nextInt(n);
    }

    // --- Strings, images and text ---
    public String getString(int index) {
        // Null for an index that strings.txt does not fill.
        return strings[index];
    }

    public Image loadImage(String name) {
        try {
            // Loads "/name.png" from the jar; null if it cannot be read.
            return Image.createImage((new StringBuffer()).append("/").append(name).append(".png").toString());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The small system font in a text style: 8 plain, 12 underlined.
     */
    private static Font font(int style) {
        // Keeps the style bits: 8 & 7 is 0 (plain) and 12 & 7 is 4 (underlined).
        return Font.getFont(Font.FACE_PROPORTIONAL, style & 7, Font.SIZE_SMALL);
    }

    /**
     * Cuts text into lines at the \N marks and where a line is wider than the given width.
     *
     * @param text  the text to cut
     * @param width widest line in pixels
     * @param style text style as passed to drawText
     * @param start index of the first character to use
     * @return the lines
     */
    public String[] splitString(String text, int width, int style, int start) {
        Font lineFont = font(style);
        Vector lines = new Vector();
        int lineStart = start;
        int lastSpace = -1;
        // Runs one past the end so the last line is always added; empty text gives one empty line.
        for (int i = start; i <= text.length(); i++) {
            if (i == text.length() || text.startsWith("\\N", i)) {
                lines.addElement(text.substring(lineStart, i));
                lineStart = i + 2;
                lastSpace = -1;
                // Skips the 'N' of the two-character mark. A trailing mark adds an empty last
                // line.
                i++;
            } else if (lastSpace > lineStart && lineFont.substringWidth(text, lineStart, i + 1 - lineStart) > width) {
                lines.addElement(text.substring(lineStart, lastSpace));
                lineStart = lastSpace + 1;
                lastSpace = -1;
            } else if (text.charAt(i) == ' ') {
                lastSpace = i;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws text over the whole screen.
     *
     * @param g      graphics context
     * @param text   the text
     * @param x      screen x coordinate
     * @param y      screen y coordinate
     * @param anchor Graphics anchor, 0 for top left
     * @param style  8 for plain, 12 for the seat that is playing (underlined, highlighted)
     * @param a      unused
     * @param b      unused
     */
    public void drawText(Graphics g, String text, int x, int y, int anchor, int style, int a, int b) {
        // Resets the clip, so a clip set by earlier drawing cannot cut the text.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setFont(font(style));
        // Underlined text (style 12) is yellow; other text is white.
        g.setColor((style & Font.STYLE_UNDERLINED) != 0 ? 0xFFFF00 : 0xFFFFFF);
        g.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public int measureText(String text, int style, boolean flag) {
        return font(style).stringWidth(text);
    }

    /**
     * Draws the message panel: the frame image in the middle of the screen with the text wrapped in it.
     *
     * @param g     graphics context
     * @param frame the panel's frame image
     * @param text  the text, broken at \N
     * @param width screen width
     */
    public void drawWrappedImage(Graphics g, Image frame, String text, int width) {
        // Leaves 4 pixels on each side inside the frame.
        String[] lines = splitString(text, frame.getWidth() - 8, 8, 0);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.drawImage(frame, (width - frame.getWidth()) >> 1, (canvasHeight - frame.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        // Lines are centred on the canvas height, not on the frame's.
        int y = (canvasHeight - lines.length * lineSpacing) >> 1;
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], (width - measureText(lines[i], 8, false)) >> 1, y + i * lineSpacing, 0, 8, 0, 0);
        }
    }

    /**
     * Draws the board of the chosen board style and a title at its top.
     *
     * @param g     graphics context
     * @param title the title, "" for none
     */
    public void paintBackground(Graphics g, String title) {
        // Loads "/B" plus the board option, e.g. "/B1.png", once per board change.
        if (boardImage == null) {
            boardImage = loadImage((new StringBuffer()).append("B").append(options[7]).toString());
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawText(g, title, (canvasWidth - measureText(title, 8, false)) >> 1, 2, 0, 8, 0, 0);
    }

    // --- Sound ---
    /**
     * Plays a short tune; a failure to play is ignored.
     *
     * @param tune 1 contract made, 2 contract failed, 3 deal
     */
    public void playTune(int tune) {
        // Blocks the caller for 150 ms a note, about 450 ms for three notes. Tune 0 plays nothing.
        for (int i = 0; i < TUNES[tune].length; i++) {
            try {
                // Notes are MIDI numbers (60 is middle C), played at volume 80.
                Manager.playTone(TUNES[tune][i], 150, 80);
                Thread.sleep(150);
            } catch (Exception e) {
            }
        }
    }
}

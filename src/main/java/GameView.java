/*
 * Runs one game of a four-seat trick-taking tile game on a MIDP canvas. The owning MainCanvas
 * calls update() each frame to advance a numeric state machine and paint(Graphics) to draw the
 * same state. setState prepares three states: a new or resumed game, a fresh deal, and the
 * end-of-deal score. update then moves from dealing through a redeal check, bidding, handing the
 * talon to the declarer, tile exchange, an optional give-up or raise, and trick play until every
 * playing hand is empty. Hands, the current trick, scores and lives are fields shared by both
 * paths, and progress is written back through the session's storeValue and saveState so a game can
 * resume. The static helpers rate hands, check follow rules, pick trick winners and choose
 * computer plays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main gameplay screen: dealing, bidding, tile exchange, trick play, scoring and the result screen.
 */
public final class GameView {
    private MainCanvas session;
    /**
     * Current state number. update and paint both branch on it. setState(n) does the one-time
     * preparation for n and then stores it. Many branches of update assign it directly instead,
     * which skips that preparation and the image release that setState performs first.
     */
    private int state;
    private int width;
    private int height;
    /**
     * Number of playing seats, 2, 3 or 4, on a board that always has four seats. With three,
     * playerSeat only holds the talon; with two, playerSeat and partnerSeat both do. The
     * expression players < 4 ? players + 1 : players, used for seat loops, gives 4 for three or
     * four players and 3 for two.
     */
    private int players;
    private boolean panelVisible;
    private String panelText;
    private int turn;
    private int nextTurn;
    /**
     * Bidding moves made this deal, raises and passes alike. Once it exceeds players - 2, a lone
     * remaining bidder is closed out in state 107.
     */
    private int passCount;
    private int selectedIndex;
    /**
     * Hands of the four seats, 14 slots each so a full hand can also take the talon. Only the
     * first seatTileCounts[seat] entries count; vacated slots may hold -1.
     */
    private int[][] seatTiles;
    private int[] seatTileCounts; // tiles left per seat
    private int[] deck;           // full deck used when dealing
    /**
     * Seat that made the latest raise, or -1 when nobody has raised; state 108 makes it the
     * declarer.
     */
    private int lastPlayer;
    /**
     * Seat whose turn it is within the current trick. paint draws its name in the highlight style
     * and marks it. After each tile it advances one seat, skipping talon seats.
     */
    private int highlightSeat;
    /**
     * Seat that plays the contract this deal. Deal preparation sets it to -1 until state 108 picks
     * it, while setState(111) forces it for stage games. The score step compares
     * roundPoints[declarer] with bid.
     */
    private int declarer;
    /**
     * Card points plus marriage bonuses won per seat in the current deal. setState(11) zeroes
     * them, the trick loop and marriages add to them, and setState(111) turns them into score.
     */
    private int[] roundPoints;
    /**
     * Game score per seat, persisted under keys 12 to 15 (key i + 12 for seat i) so setState(104)
     * can resume a game in progress.
     */
    private int[] seatScores;
    /**
     * Redeal limit. If any playing seat's tilePoints total is at or below it, state 114 redeals.
     * With 0 this only happens when some hand totals 0 points.
     */
    private int threshold;
    /**
     * Shuffle-animation positions that update moves in state 11 and paint reads; sliderDir is +1
     * or -1 and flips at the two ends of the sliderX range.
     */
    private int sliderX;
    private int sliderWidth;
    private int sliderDir;
    /**
     * Deal-animation counters. stepCount picks the screen spot the next tile flies to (stepCount &
     * 3), moveCount stops dealing after 23 steps, and waitFrame is how many dealt backs paint
     * already shows.
     */
    private int stepCount;
    private int moveCount;
    private int waitFrame;
    private int[][] seatPositions; // x/y for each seat
    /**
     * Per-spot step of the deal animation: a quarter of the distance from originX/originY to the
     * spot, so animStep 4 lands a tile on it. Example: a spot at x 10 with originX 50 gives (10 -
     * 50) >> 2 = -10 per step.
     */
    private int[] seatOffsetX;
    private int[] seatOffsetY;
    private int originX;
    private int originY;
    private int animStep;
    /**
     * Seat dealt the talon (three tiles, or two in the two-player layout) and skipped in turn
     * order. The human is always seat 0. In the four-player game this value advances each deal,
     * and when it is 0 state 112 skips the human's bid.
     */
    private int playerSeat;
    /**
     * Second talon seat, used only in the two-player layout, where setState(104) puts playerSeat
     * at 1 and this at 3.
     */
    private int partnerSeat;
    /**
     * Deal-animation rounds in which the talon seat (partnerRuns: the second talon seat) was the
     * target. Once past its limit, state 11 steps over that seat.
     */
    private int playerRuns;
    private int partnerRuns;
    /**
     * Tile the human just played. paint animates it in state 121 and appends it to the trick when
     * the animation ends.
     */
    private int lastCard;
    /**
     * Set by paint in state 121 when the played-tile animation ends; update then returns to state
     * 109. Progress through that state therefore depends on paint running between updates.
     */
    private boolean animDone;
    /**
     * In the two-player layout, the talon seat (1 or 3) whose tiles go to the declarer and which
     * receives the human's two discards. It is chosen at random each deal, by the human in state
     * 117, or is partnerSeat in stage 4.
     */
    private int targetSeat;
    /**
     * Tiles on the board for the current trick in play order, slot 0 being the lead. Three slots
     * cover the largest trick.
     */
    private int[] pendingTiles;
    /**
     * Pixel shift added to the board tiles while state 123 slides a finished trick toward its
     * winner.
     */
    private int xOffset;
    private int yOffset;
    /**
     * Number of tiles in pendingTiles. A trick is complete once it exceeds 2 (three playing seats)
     * or 1 (two). State 123 sets it back to the full trick size so the sliding tiles stay drawn.
     */
    private int pendingCount;
    /**
     * Next seat to receive one of the human's discards in state 113; the exchange ends once it
     * passes 3.
     */
    private int exchangeSeat;
    /**
     * Contract value. Each deal starts it at 100; bidding raises it in steps of 10, and states 118
     * and 119 or stage games may set it directly.
     */
    private int bid;
    /**
     * Bidding flags, false once a seat passes or is closed out as the last bidder. Talon seats are
     * never switched off, so they still count as active.
     */
    private boolean[] seatActive;
    /**
     * Scratch bid value: the computer's estimate in state 107, the human's proposed raise in
     * states 112 and 119, or the declarer's estimate in state 118.
     */
    private int tempBid;
    /**
     * Seats with seatActive false, recounted after each bidding move. Bidding ends once it reaches
     * 3, or 2 in the two-player layout.
     */
    private int passedCount;
    /**
     * Trump as suit bits (tile & 3), set by the latest marriage; -1 means none yet. Java's -1 % 4
     * is -1, so in findWinningIndex no tile suit can match it.
     */
    private int trump;
    private int lastMeldSeat;
    /**
     * Score limit. A seat at or above it no longer gains from trick points, talon bonuses or
     * give-up payments.
     */
    private int maxPoints;
    private int playLevel;
    /**
     * Highest bid the human may choose, taken from scoreHand of seat 0.
     */
    private int maxBid;
    private boolean gameOver;
    private int stageId;
    private int cardStyle;
    private int boardStyle;
    private int gaveUpFlag;
    private int lossFlag;
    /**
     * Give-ups left per seat. A seat with none left cannot give up in states 115 and 116.
     */
    private int[] seatLives;
    private int roundCount;
    private int totalWon;
    private int meldCount;
    private int animX;
    private int animY;
    private int chosenTile;
    /**
     * x positions of the three trick slots, each half a tile frame apart. Together they centre a
     * span of two tile widths on the screen.
     */
    private int[] boardX;
    /**
     * Index of the first human tile drawn when the hand is too wide. paint moves it one step per
     * frame toward selectedIndex.
     */
    private int scrollOffset;
    /**
     * Stays true while seat 0 has won every finished trick this deal; setState(111) reads it for
     * an unlock.
     */
    private boolean allTricksTaken;
    /**
     * Marriages declared by computer seats this deal; some stage unlocks in setState(111) test it.
     */
    private int opponentMeldCount;
    /**
     * Lets stage 16 pause once before a computer seat plays; cleared when the pause is dismissed
     * and set again after each computer play.
     */
    private boolean canRetry;
    private int openTalon;
    /**
     * Names for seats 1 to 3: seat k shows seatNames[k - 1], while seat 0 shows session.nickname.
     */
    private String[] seatNames = {"", "", ""};
    private int savedIndex;
    /**
     * Unlock messages gathered during a deal. setState(111) appends them to the score panel when
     * the log is not the bare "" literal.
     */
    private String messageLog = "";
    /**
     * Created on demand in setState(111) and cleared by every setState call; paint shows it only
     * when the game is over.
     */
    private ResultPanel resultPanel;
    private Image tileImage;
    private Image tileFrame;
    private Image rankImage;
    private Image figureImage;
    private Image shadowImage;
    private Image thumbImage;
    private Image gaugeImage;
    private Image frameImage;
    private Image pointerImage;
    private Image pieceImage;
    private Image pieceTopImage;

    /**
     * Constructs the main game view with the selected configuration parameters.
     *
     * @param owner         the MainCanvas that owns this view
     * @param players       player count minus two
     * @param openTalon     1 to show the talon face up
     * @param maxPoints     score limit step; the limit is 800 plus 100 per step
     * @param redealOption  redeal threshold option (0, 1 or 2)
     * @param startLives    initial life count for each seat
     * @param playLevel     computer play level
     * @param stageId       current stage identifier (0 for free play)
     * @param cardStyle     visual style index for the card images
     * @param boardStyle    visual style index for the board image
     */
    public GameView(MainCanvas owner, int players, int openTalon, int maxPoints, int redealOption, int startLives, int playLevel, int stageId, int cardStyle, int boardStyle) {
        // Dimensions are copied once; every layout value below is computed from them.
        session = owner;
        width = owner.canvasWidth;
        height = owner.canvasHeight;
        // The argument counts from 0, so 0 gives a two-player game and 2 a four-player game.
        this.players = players + 2;
        // Example: a step of 2 gives a limit of 800 + 2 * 100 = 1000.
        this.maxPoints = 800 + maxPoints * 100;
        // Option 0 turns the redeal check off except for zero-point hands; 1 gives 17 and 2 gives
        // 19.
        threshold = redealOption == 0 ? 0 : (redealOption == 2 ? 19 : 17);
        seatLives = new int[4];
        for (int i = 0; i < 4; i++) {
            if ((this.stageId == 9 || this.stageId == 10 || this.stageId == 6) && i == 0) {
                seatLives[i] = 0;
            } else {
                seatLives[i] = startLives;
            }
        }
        this.openTalon = openTalon;
        this.playLevel = playLevel;
        this.stageId = stageId;
        this.cardStyle = cardStyle;
        this.boardStyle = boardStyle;
        // special stage setup
        if (this.stageId > 0) {
            // A stage game records its id in slot 99 and zeroes slot 5 before saving. It then
            // fixes two lives per seat, a redeal limit of 17 and a score limit of 800, whatever
            // the menu chose.
            session.slots[99] = this.stageId;
            session.slots[5] = 0;
            session.saveState();
            threshold = 17;
            for (int j = 0; j < 4; j++) {
                seatLives[j] = 2;
            }
            this.maxPoints = 800;
            // Each stage also fixes the player count; stage ids not listed here keep the count
            // passed in.
            if ((this.stageId < 4) || this.stageId == 7 || this.stageId == 9 || this.stageId == 10 || this.stageId == 15 || this.stageId == 11 || this.stageId == 16 || this.stageId == 12) {
                this.players = 4;
            }
            if (this.stageId == 4 || this.stageId == 14 || this.stageId == 13 || this.stageId == 5) {
                this.players = 2;
            }
            if (this.stageId == 8 || this.stageId == 6) {
                this.players = 3;
            }
        }
        // Every other method relies on setState(104) running first: it allocates the hands, deck
        // and scores and loads the tile images.
        setState(104);
    }

    // --- Game logic / rule helpers ---
    /**
     * Sorts tiles for the given seat in a suit-grouped order.
     *
     * @param seat the seat index to sort
     */
    private void sortSeatTiles(int seat) {
        // Grouped selection sort. Each pass finds the smallest remaining tile whose suit bits
        // equal suit, appends it to temp and overwrites it with 26, above any tile. When a pass
        // finds nothing, suit advances. Example: hand 9, 4, 1, 13: suit 0 yields 4, then suit 1
        // yields 1, 9 and 13, giving 4, 1, 9, 13.
        int suit = 0;
        int min = 26;
        int bestIndex = -1;
        int n = 0;
        int[] temp = new int[seatTileCounts[seat]];
        while (seatTileCounts[seat] > n) {
            for (int i = 0; i < seatTileCounts[seat]; i++) {
                if (suit == (seatTiles[seat][i] & 3) && min > seatTiles[seat][i]) {
                    min = seatTiles[seat][i];
                    bestIndex = i;
                }
            }
            if (min != 26) {
                temp[n] = min;
                n++;
                seatTiles[seat][bestIndex] = 26;
            } else {
                suit++;
            }
            min = 26;
        }
        // Copying temp back also replaces the 26 markers left in the hand.
        for (int i = 0; i < seatTileCounts[seat]; i++) {
            seatTiles[seat][i] = temp[i];
        }
    }

    /**
     * Performs a random shuffle of the given tile deck.
     *
     * @param deck  the tile array to shuffle
     * @param count number of tiles to shuffle
     */
    private void shuffleTiles(int[] deck, int count) {
        // Performs count * 4 random swaps, so 24 tiles get 96 swaps. Each index mixes bits of
        // session.seedValue, read once, with a fresh nextRandom(1000) draw. Both indexes are
        // reduced modulo count, so only the first count entries move.
        int mask1 = 0x3061;
        int mask2 = 0x481;
        int rnd = session.seedValue;
        for (int i = 0; i < count << 2; i++) {
            int idx1 = (rnd & mask1) + session.nextRandom(1000);
            int idx2 = (rnd & mask2) + session.nextRandom(1000);
            int tmp = deck[idx1 % count];
            deck[idx1 % count] = deck[idx2 % count];
            deck[idx2 % count] = tmp;
        }
    }

    /**
     * Draws one frame of a strip image.
     *
     * @param g         graphics context
     * @param image     strip image
     * @param x         screen x coordinate
     * @param y         screen y coordinate
     * @param typeIndex unused
     * @param count     number of frames that may be drawn
     * @param frameTile number of frames in the strip
     * @param index     frame index to draw
     * @param flag      unused
     * @param vertical  true if the frames are stacked vertically
     */
    private void drawTileEdge(Graphics g, Image image, int x, int y, int typeIndex, int count, int frameTile, int index, boolean flag, boolean vertical) {
        // Frames lie side by side unless vertical is set. The clip covers one frame and the image
        // is shifted back by index frames. Example: a 60-pixel strip with frameTile 3 and index 2
        // gets a 20-pixel clip and is drawn at x - 40, showing the third frame. Nothing is drawn
        // when index is not below count, and the clip stays set afterwards.
        if (index < count) {
            g.setClip(x, y, (vertical ? image.getWidth() : image.getWidth() / frameTile), (vertical ? image.getHeight() / frameTile : image.getHeight()));
            g.drawImage(image, (vertical ? x : x - (image.getWidth() / frameTile) * index), (vertical ? y - (image.getHeight() / frameTile) * index : y), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a tile back (one quarter of the sheet) or the full alternate image.
     *
     * @param g            graphics context
     * @param image        tile back sheet
     * @param imageLocal   alternate image drawn when vertical is true
     * @param x            screen x coordinate
     * @param y            screen y coordinate
     * @param suitOffset   frame index within the back sheet
     * @param verticalMode unused
     * @param vertical     true to draw the alternate image
     */
    private void drawTileStrip(Graphics g, Image image, Image imageLocal, int x, int y, int suitOffset, int verticalMode, boolean vertical) {
        // The back sheet holds four frames stacked vertically, each a quarter of its height.
        // Clipping to one and shifting the sheet up by frame heights shows frame suitOffset. The
        // clip width is the back sheet's width even when the alternate image is drawn.
        int x2 = image.getWidth();
        int height;
        int frame;
        if (vertical) {
            height = imageLocal.getHeight();
            frame = 0;
        } else {
            height = image.getHeight() / 4;
            frame = suitOffset;
        }
        g.setClip(x, y, x2, height);
        g.drawImage((vertical ? imageLocal : image), x, y - height * frame, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a full tile face including card, suit, and rank markings.
     *
     * @param g         graphics context
     * @param image     card face image
     * @param symbols   suit symbols image
     * @param numbers   number glyph image
     * @param x         screen x coordinate
     * @param y         screen y coordinate
     * @param tileValue tile value (card index)
     */
    private void drawTileFace(Graphics g, Image image, Image symbols, Image numbers, int x, int y, int tileValue) {
        // Draws the blank face first, then clips and offsets two packed glyph sheets. The rank
        // glyph from numbers goes top-left and again bottom-right; the suit symbol from symbols
        // goes top-right and bottom-left.
        g.setClip(x, y, image.getWidth(), image.getHeight());
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        // A tile value not listed below keeps row 0 and col 0. shift moves the top-left glyph one
        // pixel right for the values that set it.
        int row = 0, col = 0, shift = 0;
        // Rank row and suit column used to locate the glyphs inside the packed strips.
        if (tileValue == 9) row = 11;
        else if (tileValue == 13) row = 10;
        else if (tileValue == 17) row = 9;
        // This chain runs after the one above, so values 9, 13 and 17 keep the rows set there, and
        // every other listed value sets both row and col here.
        if (tileValue == 12) { row = 11; col = 3; }
        else if (tileValue == 16) { row = 10; col = 3; }
        else if (tileValue == 20) { row = 9; col = 3; }
        if (tileValue == 10) { row = 24; col = 1; }
        else if (tileValue == 14) { row = 23; col = 1; }
        else if (tileValue == 18) { row = 22; col = 1; }
        else if (tileValue == 11) { row = 24; col = 2; }
        else if (tileValue == 15) { row = 23; col = 2; }
        else if (tileValue == 19) { row = 22; col = 2; }
        else if (tileValue == 1) { row = 12; }
        else if (tileValue == 4) { row = 12; col = 3; }
        else if (tileValue == 2) { row = 25; col = 1; }
        else if (tileValue == 3) { row = 25; col = 2; }
        else if (tileValue == 24) { row = 7; col = 3; }
        else if (tileValue == 23) { row = 20; col = 2; }
        else if (tileValue == 22) { row = 20; col = 1; }
        else if (tileValue == 21) { row = 7; }
        else if (tileValue == 8) { row = 8; col = 3; shift = 1; }
        else if (tileValue == 7) { row = 21; col = 2; shift = 1; }
        else if (tileValue == 6) { row = 21; col = 1; shift = 1; }
        else if (tileValue == 5) { row = 8; shift = 1; }
        // Each glyph band in numbers is (numbers.getHeight() >> 1) / 13 pixels tall, and the sheet
        // is drawn row bands higher to expose band row. Example: a 260-pixel sheet gives 10-pixel
        // bands, so row 23 draws the sheet 230 pixels above y + 2. Rows 11, 21 and 8 use their own
        // clip heights or x offsets.
        if (row == 11) {
            g.setClip(x + 2 + shift, y + 3, numbers.getWidth(), (numbers.getHeight() >> 1) / 13 - 1);
            g.drawImage(numbers, x + 2 + shift, y + 2 - (numbers.getHeight() >> 1) / 13 * row, Graphics.TOP | Graphics.LEFT);
        } else if (row == 21 || row == 8) {
            g.setClip(x + 1 + shift, y + 2, numbers.getWidth(), (numbers.getHeight() >> 1) / 13);
            g.drawImage(numbers, x + 1 + shift, y + 2 - (numbers.getHeight() >> 1) / 13 * row, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(x + 2 + shift, y + 2, numbers.getWidth(), (numbers.getHeight() >> 1) / 13);
            g.drawImage(numbers, x + 2 + shift, y + 2 - (numbers.getHeight() >> 1) / 13 * row, Graphics.TOP | Graphics.LEFT);
        }
        // Bottom-right copy of the same band, aligned to the face's lower right corner, again with
        // per-row adjustments for rows 21, 8, 11 and 24.
        if (row == 21 || row == 8) {
            g.setClip(x - 1 + image.getWidth() - numbers.getWidth(), y - 3 + image.getHeight() - (numbers.getHeight() >> 1) / 13, numbers.getWidth(), (numbers.getHeight() >> 1) / 13);
            g.drawImage(numbers, x - 1 + image.getWidth() - numbers.getWidth(), y - 3 + image.getHeight() - (numbers.getHeight() >> 1) / 13 - (numbers.getHeight() >> 1) / 13 * row, Graphics.TOP | Graphics.LEFT);
        } else if (row == 11 || row == 24) {
            if (row == 11) {
                g.setClip(x + image.getWidth() - numbers.getWidth(), y - 2 + image.getHeight() - (numbers.getHeight() >> 1) / 13, numbers.getWidth(), (numbers.getHeight() >> 1) / 13 - 2);
            } else {
                g.setClip(x + image.getWidth() - numbers.getWidth(), y - 3 + image.getHeight() - (numbers.getHeight() >> 1) / 13, numbers.getWidth(), (numbers.getHeight() >> 1) / 13);
            }
            g.drawImage(numbers, x + image.getWidth() - numbers.getWidth(), y - 3 + image.getHeight() - (numbers.getHeight() >> 1) / 13 - (numbers.getHeight() >> 1) / 13 * row, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(x + 2 + image.getWidth() - numbers.getWidth(), y - 3 + image.getHeight() - (numbers.getHeight() >> 1) / 13, numbers.getWidth(), (numbers.getHeight() >> 1) / 13);
            g.drawImage(numbers, x + 2 + image.getWidth() - numbers.getWidth(), y - 3 + image.getHeight() - (numbers.getHeight() >> 1) / 13 - (numbers.getHeight() >> 1) / 13 * row, Graphics.TOP | Graphics.LEFT);
        }
        // symbols holds four stacked frames, each a quarter of its height; col picks the frame for
        // both corners.
        g.setClip(x - 3 + image.getWidth() - symbols.getWidth(), y + 2, symbols.getWidth(), symbols.getHeight() >> 2);
        g.drawImage(symbols, x - 3 + image.getWidth() - symbols.getWidth(), y + 2 - (symbols.getHeight() >> 2) * col, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + 2, y - 3 + image.getHeight() - (symbols.getHeight() >> 2), symbols.getWidth(), symbols.getHeight() >> 2);
        g.drawImage(symbols, x + 2, y - 3 + image.getHeight() - (symbols.getHeight() >> 2) - (symbols.getHeight() >> 2) * col, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a seat's hand of tiles in the chosen orientation.
     *
     * @param g             graphics context
     * @param tileImage     tile back sheet
     * @param faceImage     tile face image
     * @param suitImage     suit symbol image
     * @param numberImage   number glyph image
     * @param x             origin x coordinate
     * @param y             origin y coordinate
     * @param areaHeight    available height
     * @param areaWidth     available width
     * @param turn          frame counter used for scrolling
     * @param animate       true to scroll a hand that does not fit
     * @param visibleCount  number of tiles in the hand
     * @param faceUp        true to draw the tile faces
     * @param horizontal    true for a horizontal row
     * @param mirrored      true to draw in reverse order
     * @param seatTileArray the seat's tiles
     */
    private void drawSeatHand(Graphics g, Image tileImage, Image faceImage, Image suitImage, Image numberImage, int x, int y, int areaHeight, int areaWidth, int turn, boolean animate, int visibleCount, boolean faceUp, boolean horizontal, boolean mirrored, int[] seatTileArray) {
        // count becomes how many tiles fit and offset the index of the first tile drawn; by
        // default every tile is drawn with no scrolling.
        int count = visibleCount;
        int offset = 0;
        int animCounter;
        if (horizontal) {
            if (faceUp) {
                // Face-up tiles in a row overlap by half a face width. When too wide, count
                // shrinks and offset bounces every 32 ticks when animate is set. Example: face 20,
                // area 100, 12 tiles: 10 * 12 + 10 > 100, so count = 80 / 10 + 1 = 9. animCounter
                // = (turn >> 5) % 8 gives offsets 0, 1, 2, 3, then 7 - animCounter gives 3, 2, 1,
                // 0.
                if ((faceImage.getWidth() >> 1) * count + (faceImage.getWidth() >> 1) > areaWidth) {
                    count = (areaWidth - faceImage.getWidth()) / (faceImage.getWidth() >> 1) + 1;
                    animCounter = (turn >> 5) % ((visibleCount - count + 1) << 1);
                    if (animate) {
                        if (animCounter < visibleCount - count + 1) {
                            offset = animCounter;
                        } else if (animCounter >= visibleCount - count + 1) {
                            offset = (visibleCount - count << 1) + 1 - animCounter;
                        }
                    }
                }
            } else {
                // Face-down backs overlap by a quarter of the back width; when too many, count is
                // cut without scrolling, so the last tiles are simply not drawn.
                if ((tileImage.getWidth() >> 2) * (count + 2) > areaWidth) {
                    count = (areaWidth - (tileImage.getWidth() >> 1)) / (tileImage.getWidth() >> 2);
                }
            }
        } else {
            if (faceUp) {
                // Face-up columns step by three eighths of the face height (h/4 + h/8). When the
                // hand does not fit, count drops to the number of steps in the area minus two, and
                // offset bounces over visibleCount - count the same way as in a row.
                if (((faceImage.getHeight() >> 2) + (faceImage.getHeight() >> 3)) * (count + 1) >= areaHeight) {
                    count = areaHeight / ((faceImage.getHeight() >> 2) + (faceImage.getHeight() >> 3)) - 2;
                    animCounter = (turn >> 5) % ((visibleCount - count) << 1);
                    if (animate) {
                        if (animCounter < visibleCount - count + 1) {
                            offset = animCounter;
                        } else if (animCounter >= visibleCount - count) {
                            offset = (visibleCount - count << 1) - animCounter;
                        }
                    }
                }
            } else {
                // Vertical backs step by a sixteenth of the back sheet's height, a quarter of one
                // back frame, since the sheet stacks four frames.
                if ((tileImage.getHeight() >> 4) * (count + 3) > areaHeight) {
                    count = (areaHeight / (tileImage.getHeight() >> 4)) - 3;
                }
            }
        }
        // The mirrored loop draws from the last visible tile back to the first, so earlier tiles
        // cover later ones where they overlap. Each tile's position, from i - offset, is the same
        // as in the plain loop.
        if (mirrored) {
            for (int i = count - 1 + offset; i > offset - 1; i--) {
                if (faceUp) {
                    // A row is centred on x: it starts count * step / 2 left of x and adds one
                    // step per tile. Inside this face-up branch the !faceUp test is false, so the
                    // extra left shift is a quarter face width. A column centres the face over the
                    // back width and centres count + 2 steps on y.
                    drawTileFace(g, faceImage, suitImage, numberImage, (horizontal ? x - (count * (faceImage.getWidth() >> 1) >> 1) + (faceImage.getWidth() >> 1) * (i - offset) - (!faceUp ? (faceImage.getWidth() >> 1) - (faceImage.getWidth() >> 3) : faceImage.getWidth() >> 2) : x + (tileImage.getWidth() - faceImage.getWidth() >> 1)), (horizontal ? y : y - ((count + 2) * ((faceImage.getHeight() >> 2) + (faceImage.getHeight() >> 3)) >> 1) + ((faceImage.getHeight() >> 2) + (faceImage.getHeight() >> 3)) * (i - offset)), seatTileArray[i]);
                } else {
                    drawTileStrip(g, tileImage, faceImage, (horizontal ? x - (count * (tileImage.getWidth() >> 2) >> 1) + (tileImage.getWidth() >> 2) * (i - offset) - (!faceUp ? (tileImage.getWidth() >> 1) - (tileImage.getWidth() >> 3) : tileImage.getWidth() >> 3) : x), (horizontal ? y : y - ((count + 2) * (tileImage.getHeight() >> 4) >> 1) + (tileImage.getHeight() >> 4) * (i - offset)), 0, 4, faceUp);
                }
            }
        } else {
            for (int i = 0 + offset; i < count + offset; i++) {
                if (faceUp) {
                    drawTileFace(g, faceImage, suitImage, numberImage, (horizontal ? x - (count * (faceImage.getWidth() >> 1) >> 1) + (faceImage.getWidth() >> 1) * (i - offset) - (!faceUp ? (faceImage.getWidth() >> 1) - (faceImage.getWidth() >> 3) : faceImage.getWidth() >> 2) : x + (tileImage.getWidth() - faceImage.getWidth() >> 1)), (horizontal ? y : y - ((count + 2) * ((faceImage.getHeight() >> 2) + (faceImage.getHeight() >> 3)) >> 1) + ((faceImage.getHeight() >> 2) + (faceImage.getHeight() >> 3)) * (i - offset)), seatTileArray[i]);
                } else {
                    drawTileStrip(g, tileImage, faceImage, (horizontal ? x - (count * (tileImage.getWidth() >> 2) >> 1) + (tileImage.getWidth() >> 2) * (i - offset) - (!faceUp ? (tileImage.getWidth() >> 1) - (tileImage.getWidth() >> 3) : tileImage.getWidth() >> 3) : x), (horizontal ? y : y - ((count + 2) * (tileImage.getHeight() >> 4) >> 1) + (tileImage.getHeight() >> 4) * (i - offset)), 0, 4, faceUp);
                }
            }
        }
    }

    // --- High-level hand evaluation helpers ---
    /**
     * Estimates how much a hand can bid.
     *
     * @param n     number of tiles in the hand
     * @param hand  the hand array of tile values
     * @param level play level; level 0 also counts single meld tiles
     * @return estimated bid value
     */
    private static int countMeldPoints(int n, int[] hand, int level) {
        // First pass: for each suit index i it looks for the king i + 9 and queen i + 13 (the
        // names used in the second pass). bonus sums every marriage found, while score keeps the
        // largest, which also picks the suit examined later.
        int score = 0;
        int bonus = 0;
        int j = 0;
        int k;
        for (int i = 0; i < 4; i++) {
            int first = i + 9;
            int last = i + 13;
            boolean hasFirst = false;
            boolean hasLast = false;
            for (j = 0; j < n; j++) {
                if (hand[j] == first) hasFirst = true;
                if (hand[j] == last) hasLast = true;
            }
            // Each index has its own marriage value: 0 gives 80, 1 gives 60, 2 gives 40 and 3
            // gives 100.
            if (hasFirst && hasLast && first == 9 && last == 13) {
                bonus += 80;
                if (score < 80) score = 80;
            } else if (hasFirst && hasLast && first == 12 && last == 16) {
                bonus += 100;
                if (score < 100) score = 100;
            } else if (hasFirst && hasLast && first == 10 && last == 14) {
                bonus += 60;
                if (score < 60) score = 60;
            } else if (hasFirst && hasLast && first == 11 && last == 15) {
                bonus += 40;
                if (score < 40) score = 40;
            }
        }
        // Without a marriage, each suit index adds a value for its unbroken chain from the top:
        // ace, ten, king, queen, jack, nine. A lone ace adds 20 and all six add 120. A suit
        // without its ace adds nothing, except that level 0 adds 10 for a king or queen. Example:
        // ace and ten of one suit plus another suit's ace gives 40 + 20 = 60.
        if (score == 0) {
            for (k = 0; k < 4; k++) {
                int ace = k + 1;
                int ten = k + 5;
                int jack = k + 17;
                int nine = k + 21;
                int king = k + 9;
                int queen = k + 13;
                boolean hasAce = false;
                boolean hasTen = false;
                boolean hasJack = false;
                boolean hasNine = false;
                boolean hasKing = false;
                boolean hasQueen = false;
                for (int m = 0; m < n; m++) {
                    if (hand[m] == ace) hasAce = true;
                    if (hand[m] == ten) hasTen = true;
                    if (hand[m] == king) hasKing = true;
                    if (hand[m] == queen) hasQueen = true;
                    if (hand[m] == jack) hasJack = true;
                    if (hand[m] == nine) hasNine = true;
                }
                if (hasAce && hasTen && hasKing && hasQueen && hasJack && hasNine) score += 120;
                else if (hasAce && hasTen && hasKing && hasQueen && hasJack) score += 100;
                else if (hasAce && hasTen && hasKing && hasQueen) score += 80;
                else if (hasAce && hasTen && hasKing) score += 60;
                else if (hasAce && hasTen) score += 40;
                else if (hasAce) score += 20;
                else if (level == 0) {
                    if (hasKing) score += 10;
                    else if (hasQueen) score += 10;
                }
            }
        } else {
            // With a marriage, score maps back to the index of the largest one: 80 gives 0, 60
            // gives 1, 40 gives 2 and 100 gives 3. The estimate then restarts from 0 plus the
            // bonus.
            int meldSuit = j;
            if (score == 80) meldSuit = 0;
            else if (score == 60) meldSuit = 1;
            else if (score == 40) meldSuit = 2;
            else if (score == 100) meldSuit = 3;
            score = 0;
            int ace = meldSuit + 1;
            int ten = meldSuit + 5;
            int jack = meldSuit + 17;
            int nine = meldSuit + 21;
            boolean hasAce = false;
            boolean hasTen = false;
            boolean hasJack = false;
            boolean hasNine = false;
            for (int m = 0; m < n; m++) {
                if (hand[m] == ace) hasAce = true;
                if (hand[m] == ten) hasTen = true;
                if (hand[m] == jack) hasJack = true;
                if (hand[m] == nine) hasNine = true;
            }
            // Holding any of the ten, jack, nine or ace of the marriage suit adds a flat 15, not
            // one amount per tile.
            if (hasTen) score = 15;
            else if (hasJack) score = 15;
            else if (hasNine) score = 15;
            else if (hasAce) score = 15;
            // Other suits add 40 for ace plus ten or 20 for a lone ace. The marriage suit is
            // skipped by bumping k; when that suit is 3 the bump reaches 4 and the loop stops.
            // Example: an 80 marriage plus its ace (15) and another suit's ace and ten (40)
            // returns 15 + 40 + 80 = 135.
            for (k = 0; k < 4; k++) {
                if (k == meldSuit) k++;
                if (k > 3) break;
                int otherAce = k + 1;
                int otherTen = k + 5;
                boolean hasOtherAce = false;
                boolean hasOtherTen = false;
                for (int m = 0; m < n; m++) {
                    if (hand[m] == otherAce) hasOtherAce = true;
                    if (hand[m] == otherTen) hasOtherTen = true;
                }
                if (hasOtherAce && hasOtherTen) score += 40;
                else if (hasOtherAce) score += 20;
            }
        }
        return score + bonus;
    }

    /**
     * Checks whether a card may be played on the given lead.
     *
     * @param n     number of tiles in the hand
     * @param hand  the hand tile values
     * @param card  the card to check
     * @param lead  the card to follow
     * @return true if the card may be played
     */
    private static boolean isPlayable(int n, int[] hand, int card, int lead) {
        // A tile of another suit may be played only when the hand holds none of the lead suit.
        if ((card & 3) != (lead & 3)) {
            for (int i = 0; i < n; i++) {
                if ((lead & 3) == (hand[i] & 3)) {
                    return false;
                }
            }
        } else {
            // Within the lead suit lower values rank higher. A tile weaker than the lead (card >
            // lead) is refused while the hand holds a stronger one. Example: lead 9 with 1 and 13
            // in hand refuses 13, because 1 < 9. State 110 passes a lead value above 24 to switch
            // this off once a trick is trumped.
            for (int i = 0; i < n; i++) {
                if (lead > hand[i] && card > lead && (lead & 3) == (hand[i] & 3)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Maps a tile value to its point value.
     *
     * @param tile tile value
     * @return points of that tile
     */
    private static int tilePoints(int tile) {
        // Values form six bands of four, one value per suit: 1-4 score 11, 5-8 10, 9-12 4, 13-16
        // 3, 17-20 2 and 21-24 0. The bands are open-ended, so any value below 5 scores 11 and any
        // from 21 up scores 0.
        int score = 0;
        if (tile < 5) score = 11;
        else if (tile < 9) score = 10;
        else if (tile < 13) score = 4;
        else if (tile < 17) score = 3;
        else if (tile < 21) score = 2;
        return score;
    }

    /**
     * Returns the meld bonus earned by playing a tile whose partner is still in the hand.
     */
    private static int sequenceBonus(int n, int[] hand, int tile) {
        // For a queen (13-16) it looks for the king of the same suit, and for a king (9-12) the
        // queen. Partner values of 8 or 12 are raised by four so suit 0 finds 12 or 16. The return
        // depends only on the suit bits: 1 gives 80, 2 gives 60, 3 gives 40 and 0 gives 100.
        // Example: tile 13 with 9 in hand finds king 8 + 1 = 9 and returns 80.
        if (tile > 12 && tile < 17) {
            int king = 8 + (tile & 3);
            for (int k = 0; k < n; k++) {
                if (hand[k] == (king == 8 ? king + 4 : king)) {
                    if ((king & 3) == 1) return 80;
                    if ((king & 3) == 2) return 60;
                    if ((king & 3) == 3) return 40;
                    if ((king & 3) == 0) return 100;
                }
            }
        } else if (tile > 8 && tile < 13) {
            int queen = 12 + (tile & 3);
            for (int k = 0; k < n; k++) {
                if (hand[k] == (queen == 12 ? queen + 4 : queen)) {
                    if ((queen & 3) == 1) return 80;
                    if ((queen & 3) == 2) return 60;
                    if ((queen & 3) == 3) return 40;
                    if ((queen & 3) == 0) return 100;
                }
            }
        }
        return 0;
    }

    /**
     * Highest bid the player may raise to with this hand.
     *
     * @param n    number of tiles in the hand
     * @param hand the hand tile values
     * @return meld bonuses plus 120
     */
    private static int scoreHand(int n, int[] hand) {
        // Works on a copy because matched kings and queens are overwritten with -1 while scanning.
        int bonus = 0;
        int[] modified = new int[n];
        for (int k = 0; k < n; k++) {
            modified[k] = hand[k];
        }
        // Adds each marriage by suit index (0 gives 80, 1 gives 60, 2 gives 40, 3 gives 100), then
        // 120. Example: a hand holding 9 and 13 plus 12 and 16 returns 80 + 100 + 120 = 300, the
        // human's bid ceiling in states 112 and 119.
        for (int i = 0; i < 4; i++) {
            int first = i + 9;
            int last = i + 13;
            boolean flag1 = false;
            boolean flag2 = false;
            for (int j = 0; j < n; j++) {
                if (modified[j] == first) {
                    flag1 = true;
                    modified[j] = -1;
                }
                if (modified[j] == last) {
                    flag2 = true;
                    modified[j] = -1;
                }
            }
            if (flag1 && flag2) {
                if (i == 0) bonus += 80;
                else if (i == 1) bonus += 60;
                else if (i == 2) bonus += 40;
                else if (i == 3) bonus += 100;
            }
        }
        return bonus + 120;
    }

    /**
     * Gives the talon tiles of one seat to another; a computer seat then passes two tiles on.
     *
     * @param toSeat   destination seat index
     * @param fromSeat source seat index
     */
    private void moveTileToSeat(int toSeat, int fromSeat) {
        // The first three tiles of fromSeat, or two in the two-player layout, are appended after
        // toSeat's hand. Two-player talon seats then lose those two from their count.
        if (players > 2) {
            for (int k = 0; k < 3; k++) {
                seatTiles[toSeat][seatTileCounts[toSeat] + k] = seatTiles[fromSeat][k];
            }
            seatTileCounts[toSeat] += 3;
        } else {
            for (int k = 0; k < 2; k++) {
                seatTiles[toSeat][seatTileCounts[toSeat] + k] = seatTiles[fromSeat][k];
            }
            seatTileCounts[toSeat] += 2;
            seatTileCounts[fromSeat] -= 2;
        }
        // The human, seat 0, chooses discards in state 113; a computer declarer discards here.
        if (toSeat != 0) {
            // meldSuit ends as the last suit index i (0 to 3) whose tiles i + 9 and i + 13 are
            // both held, or -1.
            int meldSuit = -1;
            for (int i = 0; i < 4; i++) {
                int s1 = i + 9;
                int s2 = i + 13;
                boolean flag1 = false;
                boolean flag2 = false;
                for (int j = 0; j < seatTileCounts[toSeat]; j++) {
                    if (seatTiles[toSeat][j] == s1) {
                        flag1 = true;
                    }
                    if (seatTiles[toSeat][j] == s2) {
                        flag2 = true;
                    }
                }
                if (flag1 && flag2) {
                    meldSuit = i;
                }
            }
            // The two highest tiles outside the meld suit are passed on.
            int strongestValue = 0;
            int secondValue = 0;
            int strongestIndex = -1;
            int secondIndex = -1;
            // Highest means largest value, which in tilePoints terms is the lowest-scoring rank.
            // Tiles are filtered by comparing their suit bits with the index meldSuit. The first
            // pick is overwritten with -1, so the second scan, which only takes values above
            // secondValue starting from 0, cannot choose it again.
            for (int j = 0; j < seatTileCounts[toSeat]; j++) {
                if (meldSuit != -1) {
                    if ((seatTiles[toSeat][j] & 3) != meldSuit && seatTiles[toSeat][j] > strongestValue) {
                        strongestValue = seatTiles[toSeat][j];
                        strongestIndex = j;
                    }
                } else if (seatTiles[toSeat][j] > strongestValue) {
                    strongestValue = seatTiles[toSeat][j];
                    strongestIndex = j;
                }
            }
            seatTiles[toSeat][strongestIndex] = -1;
            for (int j = 0; j < seatTileCounts[toSeat]; j++) {
                if (meldSuit != -1) {
                    if ((seatTiles[toSeat][j] & 3) != meldSuit && seatTiles[toSeat][j] > secondValue) {
                        secondValue = seatTiles[toSeat][j];
                        secondIndex = j;
                    }
                } else if (seatTiles[toSeat][j] > secondValue) {
                    secondValue = seatTiles[toSeat][j];
                    secondIndex = j;
                }
            }
            seatTiles[toSeat][secondIndex] = -1;
            // With three or four players the discards go to the next two seats, stepping over the
            // talon seat. Example: toSeat 1 and fromSeat 2: target2 starts at 2, equals fromSeat,
            // and both shift to 3 and 0. With toSeat 3 and fromSeat 1, target3 starts at 1 and
            // moves to 2.
            int target2;
            int target3;
            if (players > 2) {
                target2 = (toSeat + 1) % (players < 4 ? players + 1 : players);
                target3 = (toSeat + 2) % (players < 4 ? players + 1 : players);
                if (target2 == fromSeat) {
                    target2 = (target2 + 1) % (players < 4 ? players + 1 : players);
                    target3 = (target3 + 1) % (players < 4 ? players + 1 : players);
                }
                if (target3 == fromSeat) {
                    target3 = (target3 + 1) % (players < 4 ? players + 1 : players);
                }
            } else {
                // In the two-player layout both discards go back to the talon seat the tiles came
                // from.
                target2 = fromSeat;
                target3 = fromSeat;
            }
            // The values were saved before their slots were marked -1, so the real tiles are
            // handed over.
            seatTiles[target2][seatTileCounts[target2]] = strongestValue;
            seatTileCounts[target2]++;
            seatTiles[target3][seatTileCounts[target3]] = secondValue;
            seatTileCounts[target3]++;
            // Compacts the hand over each -1 slot. The shift reads one slot past the current
            // count, which stays within the 14-slot row, and k resets so the scan starts over.
            for (int k = 0; k < seatTileCounts[toSeat]; k++) {
                if (seatTiles[toSeat][k] == -1) {
                    for (int j = k; j < seatTileCounts[toSeat]; j++) {
                        seatTiles[toSeat][j] = seatTiles[toSeat][j + 1];
                    }
                    seatTileCounts[toSeat]--;
                    k = 0;
                }
            }
        }
    }

    /**
     * Finds the position of the winning card in a trick.
     *
     * @param n     number of cards after the first
     * @param hand  the trick cards
     * @param trump the trump suit
     * @return the position of the winning card
     */
    private static int findWinningIndex(int n, int[] hand, int trump) {
        // n is the index of the last tile, and the current winner changes only to a stronger tile:
        // a lower one of its suit, or any trump while the winner is not trump. Example with trump
        // 2: trick 9, 1, 6. Tile 9 leads (suit 1), tile 1 is suit 1 and lower so index 1 wins,
        // then 6 is a trump and index 2 wins.
        int lowestIndex = 0;
        if (n != 0) {
            for (int k = 1; k < n + 1; k++) {
                if (hand[lowestIndex] % 4 != trump % 4) {
                    if (hand[lowestIndex] % 4 == hand[k] % 4) {
                        if (hand[lowestIndex] > hand[k]) {
                            lowestIndex = k;
                        }
                    } else if (hand[k] % 4 == trump % 4) {
                        lowestIndex = k;
                    }
                } else if (hand[lowestIndex] % 4 == hand[k] % 4 && hand[lowestIndex] > hand[k]) {
                    lowestIndex = k;
                }
            }
        }
        return lowestIndex;
    }

    /**
     * Removes the specified tile from a seat's hand.
     *
     * @param tile the tile value to remove
     * @param seat the seat index whose hand is adjusted
     */
    private void removeTileFromSeat(int tile, int seat) {
        // Each match is removed by shifting later tiles left and writing -1 behind them. The tile
        // shifted into position i is not tested again on this pass.
        for (int i = 0; i < seatTileCounts[seat]; i++) {
            if (seatTiles[seat][i] == tile) {
                for (int j = i; j < seatTileCounts[seat] - 1; j++) {
                    seatTiles[seat][j] = seatTiles[seat][j + 1];
                    seatTiles[seat][j + 1] = -1;
                }
                seatTileCounts[seat]--;
            }
        }
    }

    /**
     * Chooses the card a computer seat plays.
     *
     * @param count    number of tiles in the hand
     * @param hand     the hand values
     * @param leadCard the card led in the current trick (-1 when leading)
     * @param seat     the seat that plays
     * @param trump    the trump suit
     * @param meldSeat the seat that declared the last meld
     * @param level    play level
     * @return the chosen card value
     */
    private int chooseDiscard(int count, int[] hand, int leadCard, int seat, int trump, int meldSeat, int level) {
        // 26, above every tile value, marks that no candidate was found. A result of 0 means no
        // rule has chosen a tile yet.
        int result = 0;
        int bestValue = 26;
        if (leadCard == -1) {
            // When leading as the seat of the latest marriage, it looks for the strongest (lowest)
            // trump. At levels 0 and 1, each candidate is kept only if nextRandom(100) is at most
            // 50 or 70; otherwise the marker resets, so the last roll decides. Higher levels
            // always keep it.
            if (seat == meldSeat) {
                for (int k = 0; k < count; k++) {
                    if ((hand[k] & 3) == (trump & 3) && hand[k] < bestValue) {
                        if (level == 0) {
                            if (session.nextRandom(100) > 50) {
                                bestValue = 26;
                            } else {
                                bestValue = hand[k];
                            }
                        } else if (level == 1) {
                            if (session.nextRandom(100) > 70) {
                                bestValue = 26;
                            } else {
                                bestValue = hand[k];
                            }
                        } else {
                            bestValue = hand[k];
                        }
                    }
                }
            }
            // Otherwise it leads the first ace (values 1-4) in hand order. At level 0, a roll
            // above 70 skips leading an ace for this play.
            if (bestValue == 26) {
                for (int k = 0; k < count; k++) {
                    if (0 < hand[k] && hand[k] < 5) {
                        if (level == 0) {
                            if (session.nextRandom(100) > 70) {
                                bestValue = 26;
                                break;
                            }
                            bestValue = hand[k];
                            break;
                        }
                        bestValue = hand[k];
                        break;
                    }
                }
            }
            // Next it leads the queen of a held marriage, from the last such suit found; at level
            // 0 a roll above 70 drops that suit's choice. runCard is recorded within the same
            // suit's scan, so it is always that suit's queen.
            if (bestValue == 26) {
                int runCard = 0;
                for (int suit = 0; suit < 4; suit++) {
                    int low = suit + 9;
                    int high = suit + 13;
                    boolean hasLow = false;
                    boolean hasHigh = false;
                    for (int k = 0; k < count; k++) {
                        if (hand[k] == low) {
                            hasLow = true;
                        }
                        if (hand[k] == high) {
                            hasHigh = true;
                            runCard = hand[k];
                        }
                    }
                    if (hasLow && hasHigh) {
                        if (level == 0) {
                            if (session.nextRandom(100) > 70) {
                                result = 0;
                            } else {
                                result = runCard;
                            }
                        } else {
                            result = runCard;
                        }
                    }
                }
            } else {
                result = bestValue;
            }
            // Final lead fallback: the lowest value, which is the strongest tile in hand.
            if (result == 0) {
                int lowest = 26;
                for (int k = 0; k < count; k++) {
                    if (lowest > hand[k]) {
                        lowest = hand[k];
                    }
                }
                result = lowest;
            }
        } else {
            // When following, the plan is: beat the lead in its suit, else lose in that suit as
            // cheaply as possible, else trump, else throw the weakest tile.
            int leadSuit = leadCard & 3;
            int trumpSuit = trump & 3;
            int bestValue2 = 0;
            int bestCard2 = 26;
            for (int i = 0; i < count; i++) {
                if ((hand[i] & 3) == leadSuit) {
                    // It prefers the strongest same-suit tile that beats the lead. If that is a
                    // king whose queen is also held, and more than two tiles remain, it switches
                    // to the last same-suit tile outside the king and queen bands and above 4.
                    // That keeps the marriage, even if the replacement does not beat the lead.
                    if (hand[i] < leadCard && bestValue > hand[i]) {
                        bestValue = hand[i];
                        if (hand[i] > 8 && hand[i] < 13 && count > 2) {
                            boolean flag1 = false;
                            for (int j = 0; j < count; j++) {
                                if ((hand[i] & 3) == (hand[j] & 3) && hand[j] > 12 && hand[j] < 17) {
                                    flag1 = true;
                                }
                            }
                            if (flag1) {
                                for (int k = 0; k < count; k++) {
                                    if ((hand[k] < 9 || hand[k] > 16) && (hand[i] & 3) == (hand[k] & 3) && hand[k] > 4) {
                                        bestValue = hand[k];
                                    }
                                }
                            }
                        }
                    }
                    // A same-suit tile that cannot beat the lead (value at least the lead) keeps
                    // the largest value, the cheapest loss. A queen whose king is held is swapped
                    // the same way.
                    if (hand[i] >= leadCard && bestValue2 <= hand[i]) {
                        bestValue2 = hand[i];
                        if (hand[i] > 12 && hand[i] < 17 && count > 2) {
                            boolean flag1 = false;
                            for (int j = 0; j < count; j++) {
                                if ((hand[i] & 3) == (hand[j] & 3) && hand[j] > 8 && hand[j] < 13) {
                                    flag1 = true;
                                }
                            }
                            if (flag1) {
                                for (int k = 0; k < count; k++) {
                                    if ((hand[k] < 9 || hand[k] > 16) && (hand[i] & 3) == (hand[k] & 3) && hand[k] > 4) {
                                        bestValue2 = hand[k];
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A beating tile wins over a losing one of the same suit; either ends the search.
            if (bestValue != 26) {
                result = bestValue;
            } else if (bestValue2 != 0) {
                result = bestValue2;
            }
            // With no lead-suit tile it takes the strongest trump. If the trump is the lead suit,
            // only trumps not weaker than the lead count.
            if (result == 0) {
                for (int j = 0; j < count; j++) {
                    if ((hand[j] & 3) == (trumpSuit & 3)) {
                        if ((hand[j] & 3) != (leadCard & 3)) {
                            if (bestCard2 >= hand[j]) {
                                bestCard2 = hand[j];
                            }
                        } else if (hand[j] <= leadCard && bestCard2 >= hand[j]) {
                            bestCard2 = hand[j];
                        }
                    }
                }
            }
            if (bestCard2 != 26) {
                result = bestCard2;
            }
            // Nothing fits: it discards the largest value, the weakest tile.
            if (result == 0) {
                int highest = 0;
                for (int i = 0; i < count; i++) {
                    if (highest < hand[i]) {
                        highest = hand[i];
                    }
                }
                result = highest;
            }
        }
        return result;
    }

    /**
     * Selects opponent names to display for the computer seats.
     */
    private void loadOpponentNames() {
        // The chosen trio is kept in slot 100 so a continued game shows the same rivals.
        String[] sArr = session.splitString(session.getString(195), 200, 8, 0);
        // Key 100 of -1 means no trio has been picked yet. The draw modulo length - 3 keeps a
        // non-negative value between 0 and length - 4, so savedIndex + 2 stays inside the name
        // array.
        if (session.slots[100] == -1) {
            savedIndex = session.nextRandom(937) % (sArr.length - 3);
            for (int i = 0; i < 3; i++) {
                seatNames[i] = sArr[savedIndex + i];
            }
            session.slots[100] = savedIndex;
            session.saveState();
        } else {
            savedIndex = session.slots[100];
            for (int i = 0; i < 3; i++) {
                seatNames[i] = sArr[savedIndex + i];
            }
        }
    }

    /**
     * Releases images to free memory.
     */
    public final void releaseImages() {
        // Only the references are dropped. setState(104) must run again before setState(11) or
        // paint use tileImage, tileFrame, rankImage or figureImage.
        shadowImage = null;
        thumbImage = null;
        gaugeImage = null;
        frameImage = null;
        pointerImage = null;
        tileImage = null;
        tileFrame = null;
        rankImage = null;
        figureImage = null;
        resultPanel = null;
    }

    /**
     * Advances the game to a new state, initialising data and images as needed.
     *
     * @param newState the new state constant
     */
    public final void setState(int newState) {
        // Each state change drops the per-state images and the message panel. frameImage survives
        // only when entering 111, whose result panel is drawn with it. Runtime.gc() is requested
        // before and after a 100 ms sleep, and an interrupt during the sleep is ignored.
        if (newState != 111) {
            frameImage = null;
        }
        shadowImage = null;
        thumbImage = null;
        gaugeImage = null;
        pointerImage = null;
        pieceImage = null;
        pieceTopImage = null;
        panelVisible = false;
        panelText = null;
        resultPanel = null;
        Runtime rt = Runtime.getRuntime();
        rt.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ie) {
        }
        rt.gc();
        switch (newState) {
            case 11: {
                // Loads the deal-animation and pointer images. The seat spots below read tileImage
                // and tileFrame, which setState(104) must already have loaded.
                shadowImage = session.loadImage("SH");
                thumbImage = session.loadImage("TH");
                gaugeImage = session.loadImage("GH");
                frameImage = session.loadImage("FR");
                pieceImage = session.loadImage("PH");
                pieceTopImage = session.loadImage("PHT");
                if (session.soundOption == 1) {
                    session.playTune(3);
                }
                selectedIndex = 0;
                // Keeps playerSeat within 0 to 3 after it is advanced at the end of a deal.
                playerSeat &= 3;
                pointerImage = session.loadImage("PPH");
                // seatPositions is indexed by screen spot, not seat: spot 0 (left) shows seat 1,
                // spot 1 (top) seat 2, spot 2 (right) seat 3, and spot 3 (bottom) seat 0, the
                // human. Seat s therefore sits at spot (s + 3) % 4.
                seatPositions[0][0] = 10;
                seatPositions[0][1] = (height >> 1) - (tileFrame.getHeight() >> 1);
                seatPositions[1][0] = (width >> 1) - (tileImage.getWidth() >> 1);
                seatPositions[1][1] = 10;
                seatPositions[2][0] = width - tileImage.getWidth() - 10;
                seatPositions[2][1] = (height >> 1) - (tileFrame.getHeight() >> 1);
                seatPositions[3][0] = (width >> 1) - (tileImage.getWidth() >> 1);
                seatPositions[3][1] = height - 10 - (tileImage.getHeight() >> 2) - (tileImage.getHeight() >> 4);
                // Stages 4 and 9 build hands from their own lists below, so the deck is not
                // shuffled.
                if (stageId != 4 && stageId != 9) {
                    shuffleTiles(deck, 24);
                }
                for (int i = 0; i < 4; i++) {
                    seatTileCounts[i] = 0;
                }
                // Starting values for the shuffle animation. originX/originY is where dealt tiles
                // start, left of centre in the lower half.
                sliderX = shadowImage.getWidth() >> 2;
                sliderWidth = shadowImage.getWidth() >> 2;
                originX = ((width >> 1) - tileImage.getWidth() + (tileImage.getWidth() >> 2)) >> 1;
                originY = (height + (height >> 1) - (tileImage.getHeight() >> 2) - (tileImage.getHeight() >> 2 >> 2) - (tileImage.getHeight() >> 2 >> 3)) >> 1;
                sliderDir = -1;
                // Three players: nextTurn is the seat before turn, and seat 2 (the talon seat)
                // becomes 1. With the rotation in setState(111) it cycles 0, 1, 3. Four players
                // start at the seat after the talon. Two players hand nextTurn to the other
                // playing seat.
                if (players == 3) {
                    nextTurn = turn - 1;
                    if (nextTurn < 0) {
                        nextTurn = 3;
                    }
                    if (nextTurn == 2) {
                        nextTurn = 1;
                    }
                } else if (players == 4) {
                    turn = playerSeat + 1 & 3;
                } else if (turn == 0) {
                    nextTurn = 2;
                } else if (turn == 2) {
                    nextTurn = 0;
                }
                passCount = 0;
                playerRuns = 0;
                partnerRuns = 0;
                stepCount = 0;
                moveCount = 0;
                waitFrame = 0;
                seatOffsetX = null;
                seatOffsetY = null;
                roundPoints = null;
                // Fresh per-deal arrays; every seat starts active in bidding with no round points.
                seatOffsetX = new int[4];
                seatOffsetY = new int[4];
                roundPoints = new int[4];
                seatActive = new boolean[4];
                for (int i = 0; i < 4; i++) {
                    roundPoints[i] = 0;
                    seatActive[i] = true;
                }
                session.frameTick = 0;
                for (int i = 0; i < 4; i++) {
                    // Each spot's step is a quarter of its distance from the origin, so four
                    // animStep increments reach the spot.
                    seatOffsetX[i] = seatPositions[i][0] - originX >> 2;
                    seatOffsetY[i] = seatPositions[i][1] - originY >> 2;
                }
                animStep = 0;
                // Talon sizes: three tiles for one talon seat, or two each for the two talon seats
                // of the two-player layout.
                if (players > 2) {
                    seatTileCounts[playerSeat & 3] = 3;
                } else {
                    seatTileCounts[playerSeat & 3] = 2;
                    seatTileCounts[partnerSeat & 3] = 2;
                }
                if (stageId != 4 && stageId != 9 && stageId != 10 && stageId != 14 && stageId != 13 && stageId != 8 && stageId != 5 && stageId != 6) {
                    // Regular deal from the shuffled deck.
                    if (players > 2) {
                        // The talon seat takes deck[0..2], and the three seats after it
                        // (playerSeat + 1 to + 3, masked to 0..3) take seven each from
                        // deck[3..23]. (i - 3) % 7 restarts each hand at slot 0: i = 10 gives slot
                        // 0 of the second hand.
                        for (int i = 1; i < 4; i++) {
                            seatTileCounts[playerSeat + i & 3] = 7;
                        }
                        for (int i = 0; i < 3; i++) {
                            seatTiles[playerSeat & 3][i] = deck[i];
                        }
                        int i;
                        for (i = 3; i < 10; i++) {
                            seatTiles[playerSeat + 1 & 3][(i - 3) % 7] = deck[i];
                        }
                        for (; i < 17; i++) {
                            seatTiles[playerSeat + 2 & 3][(i - 3) % 7] = deck[i];
                        }
                        for (; i < 24; i++) {
                            seatTiles[playerSeat + 3 & 3][(i - 3) % 7] = deck[i];
                        }
                    } else {
                        // The two-player deal reshuffles, gives deck[0..3] to the two talon seats
                        // and alternates deck[4..23] between seats 0 and 2, ten each.
                        shuffleTiles(deck, 24);
                        seatTileCounts[2] = 10;
                        seatTileCounts[0] = 10;
                        session.nextRandom(20);
                        for (int i = 0; i < 2; i++) {
                            seatTiles[playerSeat][i] = deck[i];
                            seatTiles[partnerSeat][i] = deck[i + 2];
                        }
                        for (int i = 0; i < 20; i += 2) {
                            seatTiles[0][i >> 1] = deck[i + 4];
                            seatTiles[2][i >> 1] = deck[i + 5];
                        }
                    }
                } else if (stageId == 4) {
                    // Stage 4: seat 0 takes every value from 1 up whose suit bits are not 3 until
                    // it holds twelve. Trace: 1, 2, 4, 5, 6, 8, 9, 10, 12, 13, 14, 16, with 3, 7,
                    // 11 and 15 set aside. tmpArr adds 17 to 24 to those four, is shuffled, and
                    // gives two tiles to playerSeat and ten to seat 2.
                    seatTileCounts[0] = 12;
                    seatTileCounts[playerSeat] = 2;
                    seatTileCounts[partnerSeat] = 0;
                    seatTileCounts[2] = 10;
                    int sum2 = 1;
                    int[] tmpArr = new int[12];
                    int idx = 0;
                    for (int i = 0; i < seatTileCounts[0]; i++) {
                        seatTiles[0][i] = sum2;
                        sum2++;
                        if ((sum2 & 3) == 3) {
                            tmpArr[idx] = sum2;
                            idx++;
                            sum2++;
                        }
                    }
                    for (; idx < 12; idx++) {
                        tmpArr[idx] = sum2;
                        sum2++;
                    }
                    shuffleTiles(tmpArr, 12);
                    int i;
                    for (i = 0; i < 2; i++) {
                        seatTiles[playerSeat][i] = tmpArr[i];
                    }
                    for (int j = 0; j + i < 12; j++) {
                        seatTiles[2][j] = tmpArr[j + i];
                    }
                } else if (stageId != 9 && stageId != 10) {
                    // Stage 14: seats 0 and 2 get fixed opening tiles. The loop skips exactly
                    // those seven values (2, 10-12, 14-16), leaving the 17 that fill tmpArr2. The
                    // shuffled tiles give two each to seats 1 and 3, seven to seat 2 from slot 3
                    // and six to seat 0 from slot 4.
                    if (stageId == 14) {
                        highlightSeat = 0;
                        seatTileCounts[0] = 10;
                        seatTileCounts[2] = 10;
                        seatTileCounts[1] = 2;
                        seatTileCounts[3] = 2;
                        seatTiles[0][0] = 10;
                        seatTiles[0][1] = 14;
                        seatTiles[0][2] = 11;
                        seatTiles[0][3] = 15;
                        seatTiles[2][0] = 2;
                        seatTiles[2][1] = 12;
                        seatTiles[2][2] = 16;
                        int[] tmpArr2 = new int[17];
                        int idx2 = 0;
                        for (int i = 1; i < 25; i++) {
                            if (i == 2) {
                                i = 3;
                            } else if (i == 10) {
                                i = 13;
                            } else if (i == 14) {
                                i = 17;
                            }
                            tmpArr2[idx2] = i;
                            idx2++;
                        }
                        shuffleTiles(tmpArr2, tmpArr2.length);
                        for (int i = 0; i < 4; i += 2) {
                            seatTiles[1][i >> 1] = tmpArr2[i];
                            seatTiles[3][i >> 1] = tmpArr2[i + 1];
                        }
                        for (int i = 4; i < 11; i++) {
                            seatTiles[2][i - 1] = tmpArr2[i];
                        }
                        for (int i = 11; i < 17; i++) {
                            seatTiles[0][i - 7] = tmpArr2[i];
                        }
                    } else if (stageId == 13) {
                        highlightSeat = 2;
                        declarer = 2;
                        turn = 2;
                        seatTileCounts[0] = 10;
                        seatTileCounts[2] = 10;
                        seatTileCounts[1] = 2;
                        seatTileCounts[3] = 2;
                        for (int i = 0; i < 4; i++) {
                            seatTiles[2][i] = i + 1 << 2;
                        }
                        seatTiles[2][4] = 9;
                        seatTiles[2][5] = 13;
                        seatTiles[2][6] = 11;
                        seatTiles[2][7] = 15;
                        seatTiles[2][8] = 21;
                        seatTiles[2][9] = 23;
                        int[] tmpArr2 = new int[14];
                        int idx2 = 0;
                        for (int i = 1; i < 25; i++) {
                            if (i == 4) {
                                i = 5;
                            } else if (i == 8) {
                                i = 10;
                            } else if (i == 11) {
                                i = 14;
                            } else if (i == 15) {
                                i = 17;
                            } else if (i == 21) {
                                i = 22;
                            } else if (i == 23) {
                                i = 24;
                            }
                            tmpArr2[idx2] = i;
                            idx2++;
                        }
                        shuffleTiles(tmpArr2, tmpArr2.length);
                        for (int i = 0; i < 10; i++) {
                            seatTiles[0][i] = tmpArr2[i];
                            if (i < 2) {
                                seatTiles[1][i] = tmpArr2[i + 10];
                                seatTiles[3][i] = tmpArr2[i + 12];
                            }
                        }
                    } else if (stageId == 8) {
                        highlightSeat = 3;
                        declarer = 3;
                        turn = 3;
                        seatTileCounts[0] = 8;
                        seatTileCounts[2] = 0;
                        seatTileCounts[1] = 8;
                        seatTileCounts[3] = 8;
                        seatTiles[0][0] = 5;
                        seatTiles[0][1] = 21;
                        seatTiles[0][2] = 6;
                        seatTiles[0][3] = 18;
                        seatTiles[0][4] = 19;
                        seatTiles[0][5] = 23;
                        seatTiles[0][6] = 16;
                        seatTiles[0][7] = 10;
                        seatTiles[1][0] = 2;
                        seatTiles[1][1] = 3;
                        seatTiles[1][2] = 4;
                        seatTiles[1][3] = 8;
                        seatTiles[1][4] = 7;
                        seatTiles[1][5] = 17;
                        seatTiles[1][6] = 14;
                        seatTiles[1][7] = 12;
                        seatTiles[3][0] = 1;
                        seatTiles[3][1] = 9;
                        seatTiles[3][2] = 13;
                        seatTiles[3][3] = 11;
                        seatTiles[3][4] = 15;
                        seatTiles[3][5] = 22;
                        seatTiles[3][6] = 24;
                        seatTiles[3][7] = 20;
                    } else if (stageId == 5) {
                        highlightSeat = 2;
                        declarer = 2;
                        turn = 2;
                        seatTileCounts[0] = 10;
                        seatTileCounts[2] = 10;
                        seatTileCounts[1] = 2;
                        seatTileCounts[3] = 2;
                        seatTiles[3][0] = 1;
                        seatTiles[3][1] = 2;
                        seatTiles[1][0] = 10;
                        seatTiles[1][1] = 13;
                        seatTiles[2][0] = 4;
                        seatTiles[2][1] = 12;
                        seatTiles[2][2] = 16;
                        seatTiles[2][3] = 24;
                        seatTiles[2][4] = 3;
                        seatTiles[2][5] = 11;
                        seatTiles[2][6] = 15;
                        seatTiles[2][7] = 23;
                        seatTiles[2][8] = 21;
                        seatTiles[2][9] = 22;
                        seatTiles[0][0] = 8;
                        seatTiles[0][1] = 20;
                        seatTiles[0][2] = 7;
                        seatTiles[0][3] = 19;
                        seatTiles[0][4] = 5;
                        seatTiles[0][5] = 17;
                        seatTiles[0][6] = 6;
                        seatTiles[0][7] = 18;
                        seatTiles[0][8] = 14;
                        seatTiles[0][9] = 9;
                    } else if (stageId == 6) {
                        highlightSeat = 0;
                        declarer = 0;
                        turn = 0;
                        seatTileCounts[0] = 10;
                        seatTileCounts[2] = 0;
                        seatTileCounts[1] = 7;
                        seatTileCounts[3] = 7;
                        seatTiles[0][0] = 4;
                        seatTiles[0][1] = 8;
                        seatTiles[0][2] = 20;
                        seatTiles[0][3] = 24;
                        seatTiles[0][4] = 1;
                        seatTiles[0][5] = 9;
                        seatTiles[0][6] = 17;
                        seatTiles[0][7] = 3;
                        seatTiles[0][8] = 11;
                        seatTiles[0][9] = 19;
                        seatTiles[1][0] = 12;
                        seatTiles[1][1] = 16;
                        seatTiles[1][2] = 5;
                        seatTiles[1][3] = 13;
                        seatTiles[1][4] = 21;
                        seatTiles[1][5] = 18;
                        seatTiles[1][6] = 7;
                        seatTiles[3][0] = 2;
                        seatTiles[3][1] = 6;
                        seatTiles[3][2] = 10;
                        seatTiles[3][3] = 14;
                        seatTiles[3][4] = 22;
                        seatTiles[3][5] = 15;
                        seatTiles[3][6] = 23;
                    }
                } else {
                    // Stages 9 and 10: playerSeat is forced to 1, which empties seat 1. Seat 0
                    // gets ten fixed tiles and the 14 others go alternately to seats 2 and 3.
                    highlightSeat = 0;
                    declarer = 0;
                    turn = 0;
                    playerSeat = 1;
                    seatTileCounts[0] = 10;
                    seatTileCounts[playerSeat] = 0;
                    seatTileCounts[2] = 7;
                    seatTileCounts[3] = 7;
                    for (int i = 9; i < 13; i++) {
                        seatTiles[0][i - 9] = i;
                    }
                    seatTiles[0][4] = 1;
                    seatTiles[0][5] = 2;
                    seatTiles[0][6] = 8;
                    seatTiles[0][7] = 5;
                    seatTiles[0][8] = 21;
                    seatTiles[0][9] = 22;
                    int[] tmpArr2 = new int[14];
                    int idx2 = 0;
                    // Starting at 3 and jumping over 5, 8-12 and 21-22 leaves exactly the 14
                    // values seat 0 does not hold.
                    for (int i = 3; i < 25; i++) {
                        if (i == 5) {
                            i = 6;
                        } else if (i == 8) {
                            i = 13;
                        } else if (i == 21) {
                            i = 23;
                        }
                        tmpArr2[idx2] = i;
                        idx2++;
                    }
                    shuffleTiles(tmpArr2, tmpArr2.length);
                    for (int i = 0; i < 14; i += 2) {
                        seatTiles[2][i >> 1] = tmpArr2[i];
                        seatTiles[3][i >> 1] = tmpArr2[i + 1];
                    }
                }
                // Per-deal reset: opening bid 100, no raises, empty trick, no trump or marriage
                // yet.
                bid = 100;
                passedCount = 0;
                lastPlayer = -1;
                pendingTiles = new int[3];
                for (int i = 0; i < 3; i++) {
                    pendingTiles[i] = 0;
                }
                pendingCount = 0;
                trump = -1;
                lastMeldSeat = -1;
                declarer = -1;
                tempBid = 100;
                exchangeSeat = 0;
                targetSeat = (stageId == 4) ? partnerSeat : (session.nextRandom(2) == 1 ? 3 : 1);
                // Every hand is sorted by suit, then value, which places a suit's king and queen
                // next to each other; state 108 relies on that adjacency.
                for (int i = 0; i < 4; i++) {
                    sortSeatTiles(i);
                }
                maxBid = 0;
                xOffset = 0;
                yOffset = 0;
                gameOver = false;
                meldCount = 0;
                animX = 0;
                animY = 0;
                allTricksTaken = true;
                opponentMeldCount = 0;
                // The scan stops at seat 0's first tile whose suit bits are not 0. The unlock
                // fires only when that stop falls on the last tile.
                if (playerSeat != 0) {
                    int i;
                    for (i = 0; i < seatTileCounts[0]; i++) {
                        if ((seatTiles[0][i] & 3) != 0) {
                            break;
                        }
                    }
                    if (i == seatTileCounts[0] - 1 && session.stageUnlocked[9] == 0) {
                        session.stageUnlocked[9] = 1;
                        messageLog = (new StringBuffer()).append(messageLog).append(session.getString(115)).toString();
                        session.storeValue(49, session.stageUnlocked[9]);
                    }
                }
                canRetry = true;
                session.setLabels(189, 177, -1, false);
                // These stages enter the exchange (113) or play (109) directly. The return skips
                // the final state = newState, so the state set here sticks.
                if (stageId == 4 || stageId == 9 || stageId == 10 || stageId == 6) {
                    session.frameTick = 0;
                    session.setLabels(-1, 177, -1, false);
                    state = 113;
                    return;
                }
                if (stageId == 14 || stageId == 13 || stageId == 8 || stageId == 5) {
                    session.frameTick = 0;
                    session.setLabels(-1, 177, -1, false);
                    state = 109;
                    return;
                }
                // Clearing the log to the "" literal lets setState(111) tell whether any unlock
                // message was added during the deal.
                messageLog = "";
                break;
            }
            case 104: {
                // Hands hold up to 14 tiles; the deck and scores are rebuilt for both a new and a
                // resumed game.
                seatTiles = new int[4][14];
                seatTileCounts = new int[4];
                deck = new int[24];
                seatScores = new int[4];
                // Key 5 of 0 means no game in progress: a new game shows a start panel and sets
                // scores, seats and counters. Otherwise the saved values are read back.
                if (session.loadValue(5) == 0) {
                    session.setLabels(3, 177, -1, false);
                    panelText = session.getString(186);
                    panelVisible = true;
                    for (int i = 0; i < 4; i++) {
                        // Stages 1-3 start seat 0 below zero (-100 per stage), stage 7 at 400,
                        // stage 15 at -500 against 300, and stage 11 at 600 against 900.
                        if (stageId == 1 || stageId == 2 || stageId == 3) {
                            if (i == 0) {
                                seatScores[i] = -100 * stageId;
                                session.storeValue(i + 12, -100 * stageId);
                            } else {
                                seatScores[i] = 0;
                                session.storeValue(i + 12, 0);
                            }
                        } else if (stageId == 7) {
                            if (i == 0) {
                                seatScores[i] = 400;
                                session.storeValue(i + 12, 400);
                            } else {
                                seatScores[i] = 0;
                                session.storeValue(i + 12, 0);
                            }
                        } else if (stageId == 15) {
                            if (i == 0) {
                                seatScores[i] = -500;
                                session.storeValue(i + 12, -500);
                            } else {
                                seatScores[i] = 300;
                                session.storeValue(i + 12, 300);
                            }
                        } else if (stageId == 11) {
                            if (i == 0) {
                                seatScores[i] = 600;
                            } else {
                                seatScores[i] = 900;
                            }
                        } else {
                            seatScores[i] = 0;
                        }
                        session.storeValue(i + 12, 0);
                    }
                    // Seat layout: three players put the talon on seat 2; four start it on seat 1;
                    // two use seats 1 and 3, leaving seats 0 and 2 to play.
                    turn = 0;
                    if (players == 3) {
                        playerSeat = 2;
                    } else if (players == 4) {
                        playerSeat = 1;
                    } else if (players == 2) {
                        playerSeat = 1;
                        partnerSeat = 3;
                    }
                    roundCount = 0;
                    totalWon = 0;
                    gaveUpFlag = 0;
                    lossFlag = 0;
                    // The game options are saved with the counters so a resumed game reloads them
                    // below.
                    session.storeValue(106, threshold);
                    session.storeValue(105, maxPoints);
                    session.storeValue(104, players);
                    session.storeValue(103, openTalon);
                    session.storeValue(102, playLevel);
                    session.storeValue(94, lossFlag);
                    session.storeValue(93, gaveUpFlag);
                    session.storeValue(91, totalWon);
                    session.storeValue(90, roundCount);
                    session.storeValue(16, turn);
                    session.storeValue(17, playerSeat);
                    session.storeValue(18, partnerSeat);
                    for (int i = 0; i < 4; i++) {
                        session.storeValue(i + 95, seatLives[i]);
                    }
                    session.storeValue(100, -1);
                    session.saveState();
                } else {
                    for (int i = 0; i < 4; i++) {
                        seatScores[i] = session.loadValue(i + 12);
                    }
                    turn = session.loadValue(16);
                    playerSeat = session.loadValue(17);
                    partnerSeat = session.loadValue(18);
                    roundCount = session.loadValue(90);
                    totalWon = session.loadValue(91);
                    gaveUpFlag = session.loadValue(93);
                    lossFlag = session.loadValue(94);
                    savedIndex = session.loadValue(100);
                    playLevel = session.loadValue(102);
                    openTalon = session.loadValue(103);
                    players = session.loadValue(104);
                    maxPoints = session.loadValue(105);
                    threshold = session.loadValue(106);
                    for (int i = 0; i < 4; i++) {
                        seatLives[i] = session.loadValue(i + 95);
                    }
                }
                // Each value 1 to 24 appears once; shuffleTiles only reorders them.
                for (int i = 0; i < 24; i++) {
                    deck[i] = i + 1;
                }
                seatPositions = new int[4][2];
                tileImage = session.loadImage((new StringBuffer()).append("C").append(cardStyle).toString());
                tileFrame = session.loadImage("CW");
                session.loadImage((new StringBuffer()).append("B").append(boardStyle).toString());
                rankImage = session.loadImage("NR");
                figureImage = session.loadImage("FG");
                frameImage = session.loadImage("FR");
                session.frameTick = 0;
                // Example: a 30-pixel tile frame on a 176-pixel screen gives slots at 58, 73 and
                // 88.
                boardX = new int[3];
                boardX[0] = (width - (tileFrame.getWidth() << 1)) >> 1;
                boardX[1] = ((width - (tileFrame.getWidth() << 1)) >> 1) + (tileFrame.getWidth() >> 1);
                boardX[2] = ((width - (tileFrame.getWidth() << 1)) >> 1) + tileFrame.getWidth();
                if (session.soundOption == 1) {
                    session.playTune(3);
                }
                loadOpponentNames();
                break;
            }
            case 111: {
                session.setLabels(-1, -1, 8, false);
                // roundCount counts deals and feeds the fewest-rounds record when the game ends.
                roundCount++;
                String header = session.getString(169);
                // Stage games fix the contract and declarer for scoring, whatever bidding
                // happened.
                if (stageId == 4) {
                    declarer = 0;
                    bid = 360;
                }
                if (stageId == 9 || stageId == 10) {
                    bid = 120;
                    declarer = 0;
                }
                if (stageId == 14) {
                    bid = 100;
                    declarer = 0;
                }
                if (stageId == 13) {
                    bid = 220;
                    declarer = 2;
                }
                if (stageId == 8) {
                    bid = 120;
                    declarer = 3;
                }
                if (stageId == 5) {
                    bid = 220;
                    declarer = 2;
                }
                if (stageId == 6) {
                    bid = 120;
                    declarer = 0;
                }
                if (players == 2) {
                    // Tiles left in the two unused seats go to the seat that took the last trick.
                    int points = 0;
                    for (int i = 0; i < 2; i++) {
                        points = points + tilePoints(seatTiles[1][i]) + tilePoints(seatTiles[3][i]);
                    }
                    roundPoints[highlightSeat] += points;
                }
                String result;
                // The declarer gains the bid when its points reach it and loses the bid otherwise;
                // the other seats score their own points below.
                if (roundPoints[declarer] >= bid) {
                    seatScores[declarer] += bid;
                    if (declarer == 0) {
                        // Every unlock in this method follows one pattern: test the flag, set it,
                        // append its message string to messageLog and store the flag under its own
                        // key.
                        if (roundPoints[0] == bid && session.stageUnlocked[15] == 0) {
                            session.stageUnlocked[15] = 1;
                            messageLog = (new StringBuffer()).append(messageLog).append("\\N").append(session.getString(127)).toString();
                            session.storeValue(55, session.stageUnlocked[15]);
                        }
                        session.contractsMade++;
                        session.storeValue(61, session.contractsMade);
                        if (session.contractsMade > 0 && stageId == 0 && session.stageUnlocked[0] == 0) {
                            session.stageUnlocked[0] = 1;
                            messageLog = (new StringBuffer()).append(messageLog).append("\\N").append(session.getString(88)).toString();
                            session.storeValue(40, session.stageUnlocked[0]);
                        }
                        if (bid >= 250 && session.stageUnlocked[7] == 0) {
                            session.stageUnlocked[7] = 1;
                            messageLog = (new StringBuffer()).append(messageLog).append("\\N").append(session.getString(111)).toString();
                            session.storeValue(47, session.stageUnlocked[7]);
                        }
                        if (bid >= 300 && session.stageUnlocked[8] == 0) {
                            session.stageUnlocked[8] = 1;
                            messageLog = (new StringBuffer()).append(messageLog).append("\\N").append(session.getString(113)).toString();
                            session.storeValue(48, session.stageUnlocked[8]);
                        }
                        if ((stageId == 4 || stageId == 9) && session.levelUnlocked[stageId - 1] == 0) {
                            session.levelUnlocked[stageId - 1] = 1;
                            session.storeValue(20 + stageId - 1, session.levelUnlocked[stageId - 1]);
                        }
                        if (stageId == 6 && session.levelUnlocked[stageId - 1] == 0) {
                            session.levelUnlocked[stageId - 1] = 1;
                            session.storeValue(20 + stageId - 1, session.levelUnlocked[stageId - 1]);
                        }
                        if (stageId == 10 && opponentMeldCount == 0 && session.levelUnlocked[stageId - 1] == 0) {
                            session.levelUnlocked[stageId - 1] = 1;
                            session.storeValue(20 + stageId - 1, session.levelUnlocked[stageId - 1]);
                        }
                        if (stageId == 14 && meldCount == 2 && session.levelUnlocked[stageId - 1] == 0) {
                            session.levelUnlocked[stageId - 1] = 1;
                            session.storeValue(20 + stageId - 1, session.levelUnlocked[stageId - 1]);
                        }
                        // rank grows by the bid here and by seat 0's rounded points below, and is
                        // compared with thresholds later in this method.
                        session.rank += bid;
                        session.storeValue(92, session.rank);
                        session.saveState();
                        result = (new StringBuffer()).append(header).append("\\N").append(session.nickname).append(" ").append(session.getString(170)).toString();
                        if (session.soundOption == 1) {
                            session.playTune(1);
                        }
                    } else {
                        result = (new StringBuffer()).append(header).append("\\N").append(seatNames[declarer - 1]).append(" ").append(session.getString(170)).toString();
                        if (session.soundOption == 1) {
                            session.playTune(1);
                        }
                    }
                    // Next deal's seating. Four players advance the talon seat; three derive the
                    // next turn from nextTurn and step over seat 2; two keep turn on the seat in
                    // nextTurn.
                    if (players == 4) {
                        playerSeat++;
                        if (playerSeat > 4) {
                            playerSeat = 0;
                        }
                    } else if (players == 3) {
                        if (nextTurn == 1) {
                            turn = nextTurn + 3;
                        } else {
                            turn = nextTurn + 2;
                        }
                        if (turn == 2) {
                            turn++;
                        }
                        turn &= 3;
                    } else if (nextTurn == 0) {
                        turn = 0;
                    } else if (nextTurn == 2) {
                        turn = 2;
                    }
                } else {
                    if (players == 4) {
                        playerSeat++;
                        if (playerSeat > 4) {
                            playerSeat = 0;
                        }
                    } else if (players == 3) {
                        if (nextTurn == 1) {
                            turn = nextTurn + 3;
                        } else {
                            turn = nextTurn + 2;
                        }
                        if (turn == 2) {
                            turn++;
                        }
                        turn &= 3;
                    } else if (nextTurn == 0) {
                        turn = 0;
                    } else if (nextTurn == 2) {
                        turn = 2;
                    }
                    if (declarer == 0) {
                        result = (new StringBuffer()).append(header).append("\\N").append(session.nickname).append(" ").append(session.getString(171)).toString();
                    } else {
                        result = (new StringBuffer()).append(header).append("\\N").append(seatNames[declarer - 1]).append(" ").append(session.getString(171)).toString();
                    }
                    if (session.soundOption == 1) {
                        session.playTune(2);
                    }
                    // A failed contract costs the declarer the full bid, even below zero.
                    seatScores[declarer] -= bid;
                    if (stageId == 13 && session.levelUnlocked[stageId - 1] == 0) {
                        session.levelUnlocked[stageId - 1] = 1;
                        session.storeValue(20 + stageId - 1, session.levelUnlocked[stageId - 1]);
                    }
                    if (stageId == 8 && opponentMeldCount < 2 && session.levelUnlocked[stageId - 1] == 0) {
                        session.levelUnlocked[stageId - 1] = 1;
                        session.storeValue(20 + stageId - 1, session.levelUnlocked[stageId - 1]);
                    }
                    if (lossFlag == 0 && declarer == 0) {
                        lossFlag = 1;
                        session.storeValue(94, lossFlag);
                    }
                }
                // Seats other than the declarer add their round points. The declarer is stepped
                // over by bumping k; when the declarer is 3 the bump reaches 4 and the loop stops.
                for (int k = 0; k < 4; k++) {
                    if (k == declarer) {
                        k++;
                    }
                    if (k >= 4) {
                        break;
                    }
                    if (seatScores[k] < maxPoints) {
                        // Round points are rounded to tens.
                        int roundScore = roundPoints[k];
                        int rounded;
                        // Remainders above 5 round up and the rest round down: 47 becomes 50, 45
                        // becomes 40, 46 becomes 50.
                        if (roundScore % 10 > 5) {
                            rounded = roundScore / 10 * 10 + 10;
                        } else {
                            rounded = roundScore / 10 * 10;
                        }
                        seatScores[k] += rounded;
                        if (k == 0) {
                            session.rank += rounded;
                            session.storeValue(92, session.rank);
                            if (rounded >= 100 && session.stageUnlocked[10] == 0) {
                                session.stageUnlocked[10] = 1;
                                messageLog = (new StringBuffer()).append(messageLog).append("\\N").append(session.getString(117)).toString();
                                session.storeValue(50, session.stageUnlocked[10]);
                            }
                            if (rounded >= 120 && meldCount == 0 && session.stageUnlocked[16] == 0) {
                                session.stageUnlocked[16] = 1;
                                messageLog = (new StringBuffer()).append(messageLog).append("\\N").append(session.getString(129)).toString();
                                session.storeValue(56, session.stageUnlocked[16]);
                            }
                            if (stageId == 5 && rounded > 0 && session.levelUnlocked[stageId - 1] == 0) {
                                session.levelUnlocked[stageId - 1] = 1;
                                session.storeValue(20 + stageId - 1, session.levelUnlocked[stageId - 1]);
                            }
                        }
                    }
                }
                // bestDefence records seat 0's best point total in deals where another seat was
                // declarer.
                if (declarer != 0 && roundPoints[0] > session.bestDefence) {
                    session.bestDefence = roundPoints[0];
                    session.storeValue(73, session.bestDefence);
                }
                // The game ends when any seat reaches 1000. In stage 7 other seats need only 500,
                // and in stage 12 each other seat is judged by the sum of seats 1 to 3. Stage 4
                // ends as soon as its level flag is set.
                for (int k = 0; k < 4; k++) {
                    if (stageId == 4 && session.levelUnlocked[stageId - 1] == 1) {
                        gameOver = true;
                        break;
                    }
                    int limit = 1000;
                    if (stageId == 7 && k != 0) {
                        limit = 500;
                    }
                    int total = seatScores[k];
                    if (stageId == 12 && k != 0) {
                        total = 0;
                        for (int z = 1; z < 4; z++) {
                            total += seatScores[z];
                        }
                    }
                    if (total >= limit) {
                        gameOver = true;
                        if (k == 0) {
                            session.gamesWon++;
                            session.storeValue(62, session.gamesWon);
                            if (stageId == 0 && session.stageUnlocked[1] == 0) {
                                session.stageUnlocked[1] = 1;
                                messageLog = (new StringBuffer()).append(messageLog).append("\\N").append(session.getString(90)).toString();
                                session.storeValue(41, session.stageUnlocked[1]);
                            }
                            if (gaveUpFlag == 0 && session.stageUnlocked[11] == 0) {
                                session.stageUnlocked[11] = 1;
                                messageLog = (new StringBuffer()).append(messageLog).append("\\N").append(session.getString(119)).toString();
                                session.storeValue(51, session.stageUnlocked[11]);
                            }
                            if (lossFlag == 0 && session.stageUnlocked[12] == 0) {
                                session.stageUnlocked[12] = 1;
                                messageLog = (new StringBuffer()).append(messageLog).append("\\N").append(session.getString(121)).toString();
                                session.storeValue(52, session.stageUnlocked[12]);
                            }
                            if ((stageId == 1 || stageId == 2 || stageId == 3 || stageId == 7 || stageId == 15 || stageId == 12 || stageId == 11) && session.levelUnlocked[stageId - 1] == 0) {
                                session.levelUnlocked[stageId - 1] = 1;
                                session.storeValue(20 + stageId - 1, session.levelUnlocked[stageId - 1]);
                            }
                        }
                    }
                }
                // Rank thresholds are checked from highest to lowest, so one large jump can set
                // several flags in a single deal.
                if (session.rank >= 100000 && session.stageUnlocked[5] == 0) {
                    session.stageUnlocked[5] = 1;
                    messageLog = (new StringBuffer()).append(messageLog).append("\\N").append(session.getString(98)).toString();
                    session.storeValue(45, session.stageUnlocked[5]);
                }
                if (session.rank >= 50000 && session.stageUnlocked[4] == 0) {
                    session.stageUnlocked[4] = 1;
                    messageLog = (new StringBuffer()).append(messageLog).append("\\N").append(session.getString(96)).toString();
                    session.storeValue(44, session.stageUnlocked[4]);
                }
                if (session.rank >= 10000 && session.stageUnlocked[3] == 0) {
                    session.stageUnlocked[3] = 1;
                    messageLog = (new StringBuffer()).append(messageLog).append("\\N").append(session.getString(94)).toString();
                    session.storeValue(43, session.stageUnlocked[3]);
                }
                // The scan stops at the first unset flag, stepping over index 13. It reaches 17
                // only when flags 0-12 and 14-16 are all set, and then flag 17 is set.
                if (session.stageUnlocked[17] == 0) {
                    int i3;
                    for (i3 = 0; i3 < 18; i3++) {
                        if (i3 == 13) {
                            i3++;
                        }
                        if (session.stageUnlocked[i3] == 0) {
                            break;
                        }
                    }
                    if (i3 == 17 && session.stageUnlocked[17] == 0) {
                        session.stageUnlocked[17] = 1;
                        messageLog = (new StringBuffer()).append(messageLog).append("\\N").append(session.getString(193)).toString();
                        session.storeValue(57, session.stageUnlocked[17]);
                    }
                }
                if (allTricksTaken && stageId == 0 && session.stageUnlocked[2] == 0) {
                    session.stageUnlocked[2] = 1;
                    messageLog = (new StringBuffer()).append(messageLog).append("\\N").append(session.getString(92)).toString();
                    session.storeValue(42, session.stageUnlocked[2]);
                }
                session.saveState();
                panelText = result;
                // This compares references: it is false only while messageLog is still the ""
                // literal, since each append builds a new string.
                if (messageLog != "") {
                    panelText = (new StringBuffer()).append(panelText).append("\\N\\N").append(session.getString(178)).append(messageLog).toString();
                }
                panelVisible = true;
                session.setLabels(-1, 177, -1, false);
                session.frameTick = 0;
                // The result panel is created lazily here because setState cleared it on entry.
                if (resultPanel == null) {
                    resultPanel = new ResultPanel(session);
                }
                resultPanel.show();
                break;
            }
            default:
                break;
        }
        state = newState;
    }

    // --- Frame update ---
    /**
     * Updates the game logic each frame based on current state and player input.
     */
    public final void update() {
        // State 104: a resumed game goes straight to a deal; a new one waits on its start panel
        // for the action key.
        if (state == 104) {
            if (session.loadValue(5) != 0) {
                setState(11);
            }
            if (session.actionPressed) {
                session.actionPressed = false;
                session.setLabels(-1, 177, -1, false);
                setState(11);
            }
        } else if (state == 11) {
            // In state 11 these stages skip the animation and bidding, since setState(11) already
            // gave them their hands.
            if (stageId == 4 || stageId == 9) {
                session.frameTick = 0;
                session.setLabels(-1, 177, -1, false);
                state = 113;
                return;
            }
            if (stageId == 14) {
                session.frameTick = 0;
                session.setLabels(-1, 177, -1, false);
                state = 109;
                return;
            }
            // Any key skips the deal animation and goes to the redeal check.
            if (session.actionPressed || session.confirmPressed || session.cancelPressed) {
                session.frameTick = 0;
                state = 114;
                session.setLabels(-1, 177, -1, false);
                session.confirmPressed = (session.cancelPressed = (session.actionPressed = false));
            }
            // Timeline by frameTick. Below 250 the shuffle slider bounces between two limits. From
            // 277 to 339 the seat spots slide outward 2 pixels per tick, and at 340 the redeal
            // check begins. The ticks between run one deal step each time.
            if (session.frameTick < 250) {
                if (sliderX >= shadowImage.getWidth() >> 2) {
                    sliderDir = -1;
                } else if (sliderX <= (shadowImage.getWidth() >> 3) + (shadowImage.getWidth() >> 4)) {
                    sliderDir = 1;
                    sliderWidth = shadowImage.getWidth() >> 2;
                }
                sliderWidth -= 3;
                sliderX += 2 * sliderDir;
            } else if (277 <= session.frameTick) {
                if (340 > session.frameTick) {
                    seatPositions[0][0] -= 2;
                    seatPositions[1][1] -= 2;
                    seatPositions[2][0] += 2;
                    seatPositions[3][1] += 2;
                } else {
                    session.frameTick = 0;
                    session.setLabels(-1, -1, -1, false);
                    state = 114;
                }
            } else {
                // Each deal step advances animStep every two ticks after 253. At tick 272 it
                // counts the move, steps stepCount past a talon seat whose run limit is reached,
                // and rewinds frameTick to 250 for the next tile, until 23 moves are done.
                if (session.frameTick % 2 == 0 && 253 < session.frameTick) {
                    animStep++;
                }
                if (moveCount < 23) {
                    if (session.frameTick > 262) {
                        waitFrame = stepCount + 1;
                    }
                    if (271 < session.frameTick) {
                        moveCount++;
                        if (players > 2) {
                            if (playerRuns > 2 && playerSeat == (stepCount + 2 & 3)) {
                                stepCount++;
                            }
                        } else {
                            if (playerRuns > 1 && playerSeat == (stepCount + 2 & 3)) {
                                stepCount++;
                            }
                            if (partnerRuns > 2 && partnerSeat == (stepCount + 2 & 3)) {
                                stepCount++;
                            }
                        }
                        stepCount++;
                        session.frameTick = 250;
                        if (animStep > 4) {
                            animStep = 0;
                            if (playerSeat == (stepCount + 2 & 3)) {
                                playerRuns++;
                            }
                            if (players == 2 && partnerSeat == (stepCount + 2 & 3)) {
                                partnerRuns++;
                            }
                        }
                    }
                }
            }
        } else if (state == 114) {
            // State 114 runs once on entry. It restores the human's spot, which the deal animation
            // moved, and tests every playing seat's tilePoints total against threshold.
            if (session.frameTick < 10) {
                seatPositions[3][1] = height - 10 - (tileImage.getHeight() >> 2) - (tileImage.getHeight() >> 4);
                // Redeal when a seat's hand is worth no more than the threshold.
                boolean flag = true;
                // The loop covers four seats for three or four players and seats 0-2 for two;
                // talon seats other than playerSeat are still tested.
                for (int i = 0; i < (players < 4 ? players + 1 : players); i++) {
                    if (i == playerSeat) {
                        continue;
                    }
                    int points = 0;
                    for (int j = 0; j < seatTileCounts[i]; j++) {
                        points += tilePoints(seatTiles[i][j]);
                    }
                    if (points > threshold) {
                        continue;
                    }
                    flag = false;
                    break;
                }
                if (flag) {
                    session.frameTick = 0;
                    state = 107;
                } else {
                    session.frameTick = 11;
                    panelText = session.getString(50);
                    panelVisible = true;
                }
            }
            // After the panel has shown for 125 ticks, the hands are dealt again.
            if (session.frameTick > 125) {
                panelVisible = false;
                session.frameTick = 0;
                setState(11);
            }
        } else if (state == 112) {
            // When the human is the talon seat they do not bid, and bidding moves on to seat 1.
            if (playerSeat == 0) {
                turn = 1;
                state = 107;
                session.frameTick = 0;
                return;
            }
            // First frame: start from the current bid and cap the human's raise at scoreHand of
            // seat 0.
            if (session.frameTick < 10) {
                session.frameTick = 11;
                tempBid = bid;
                maxBid = scoreHand(seatTileCounts[0], seatTiles[0]);
                session.setLabels(3, 177, -1, false);
                return;
            }
            // Left proposes bid - 10, shown as a pass. Right proposes bid + 10, or adds 10 to the
            // proposal when passedCount is 3 (1 in the two-player layout). state 107 only ever
            // raises bid by 10, so any proposal above bid counts as one raise.
            if (session.frameTick >= 11) {
                if (!session.leftHeld && !session.pressedLeft) {
                    if (session.rightHeld || session.pressedRight) {
                        if (players > 2) {
                            tempBid = passedCount != 3 ? bid + 10 : tempBid + 10;
                        } else {
                            tempBid = passedCount != 1 ? bid + 10 : tempBid + 10;
                        }
                        session.pressedRight = false;
                        session.rightHeld = false;
                    }
                } else {
                    tempBid = bid - 10;
                    session.pressedLeft = false;
                    session.leftHeld = false;
                }
                if (tempBid > maxBid) {
                    tempBid = maxBid;
                }
                if (tempBid > bid) {
                    panelText = (new StringBuffer()).append(session.getString(168)).append("\\N").append("> ").append(tempBid).append(" <").toString();
                    panelVisible = true;
                    seatActive[0] = true;
                } else {
                    panelText = (new StringBuffer()).append(session.getString(168)).append("\\N").append("> ").append(session.getString(166)).append(" <").toString();
                    panelVisible = true;
                    seatActive[0] = false;
                }
                // The proposal goes back to state 107 with the panel still up, so the turn-0 check
                // there does not send it straight back here.
                if (session.confirmPressed || session.cancelPressed || session.actionPressed) {
                    session.frameTick = 0;
                    session.actionPressed = (session.cancelPressed = (session.confirmPressed = false));
                    state = 107;
                    session.setLabels(-1, 177, -1, false);
                }
            }
        } else if (state == 107) {
            // The human's turn opens state 112 for input; when that returns with the panel up,
            // this state scores the human's tempBid.
            if (turn == 0 && !panelVisible) {
                state = 112;
                session.frameTick = 0;
                return;
            }
            if (session.frameTick < 10) {
                if (turn != 0) {
                    // A computer seat bids its countMeldPoints estimate floored to tens. Example:
                    // an estimate of 135 becomes 130 and raises a bid of 120 to 130; against a bid
                    // of 130 the seat passes.
                    tempBid = countMeldPoints(seatTileCounts[turn], seatTiles[turn], playLevel);
                }
                if (tempBid % 10 != 0) {
                    tempBid = tempBid / 10 * 10;
                }
                if (tempBid > bid) {
                    bid += 10;
                    if (turn == 0) {
                        panelText = (new StringBuffer()).append(session.nickname).append("\\N").append(session.getString(168)).append(" ").append(bid).toString();
                    } else {
                        panelText = (new StringBuffer()).append(seatNames[turn - 1]).append("\\N").append(session.getString(168)).append(" ").append(bid).toString();
                    }
                    lastPlayer = turn;
                    panelVisible = true;
                    session.frameTick = 11;
                    tempBid = 100;
                    passCount++;
                } else {
                    if (turn == 0) {
                        panelText = (new StringBuffer()).append(session.nickname).append("\\N").append(session.getString(166)).toString();
                    } else {
                        panelText = (new StringBuffer()).append(seatNames[turn - 1]).append("\\N").append(session.getString(166)).toString();
                    }
                    panelVisible = true;
                    session.frameTick = 11;
                    tempBid = 100;
                    seatActive[turn] = false;
                    passCount++;
                }
                // Close-out: in the two-player layout, as soon as one of seats 0 and 2 is the only
                // one still active it is marked inactive too. With more players this waits until
                // passCount exceeds players - 2. Example, four players with the talon on seat 1:
                // seat 2 raises, seats 3 and 0 pass, and seat 2 is closed out as declarer.
                if (players == 2) {
                    int lastActive = 0;
                    int activeCount = 0;
                    for (int i = 0; i < 4; i++) {
                        if (seatActive[i] && i != playerSeat && i != partnerSeat) {
                            lastActive = i;
                            activeCount++;
                        }
                    }
                    if (activeCount == 1) {
                        seatActive[lastActive] = false;
                    }
                } else if (passCount > players - 2) {
                    int lastActive = 0;
                    int activeCount = 0;
                    for (int i = 0; i < 4; i++) {
                        if (seatActive[i] && i != playerSeat) {
                            lastActive = i;
                            activeCount++;
                        }
                    }
                    if (activeCount == 1) {
                        seatActive[lastActive] = false;
                    }
                }
                passedCount = 0;
                for (int i = 0; i < 4; i++) {
                    if (!seatActive[i]) {
                        passedCount++;
                    }
                }
            } else if (session.frameTick > 62 && passedCount < 4 - (players == 2 ? 2 : 1)) {
                panelVisible = false;
                session.frameTick = 0;
                for (int i = 1; i < 5; i++) {
                    if (players == 2) {
                        if ((turn + i & 3) == playerSeat || (turn + i & 3) == partnerSeat) {
                            i++;
                        }
                    } else if ((turn + i & 3) == playerSeat) {
                        i++;
                    }
                    if (seatActive[turn + i & 3]) {
                        turn = turn + i & 3;
                        return;
                    }
                }
            } else if (session.frameTick > 62) {
                panelVisible = false;
                session.frameTick = 0;
                // In the two-player layout the human picks the talon seat in state 117 whenever
                // the last bidding turn was seat 2's or the human made the last raise; otherwise
                // the random targetSeat stands.
                if (players == 2 && (turn == 2 || lastPlayer == 0)) {
                    state = 117;
                    return;
                }
                state = 108;
                // Records a deal in which the human's turn ended the bidding with the bid still at
                // 100.
                if (turn == 0 && bid == 100) {
                    session.storeValue(71, ++session.allPassCount);
                    session.saveState();
                }
            }
        } else if (state == 117) {
            // State 117: selectedIndex is 1 or 3, a talon seat, and paint marks it. Left and right
            // switch and a confirm fixes targetSeat.
            if (session.frameTick < 10) {
                selectedIndex = 1;
                session.frameTick = 11;
                return;
            }
            if (!session.pressedRight && !session.rightHeld) {
                if (session.pressedLeft || session.leftHeld) {
                    selectedIndex = 1;
                    session.pressedLeft = false;
                    session.leftHeld = false;
                }
            } else {
                selectedIndex = 3;
                session.pressedRight = false;
                session.rightHeld = false;
            }
            if (session.confirmPressed || session.cancelPressed || session.actionPressed) {
                targetSeat = selectedIndex;
                session.confirmPressed = (session.cancelPressed = (session.actionPressed = false));
                session.frameTick = 0;
                state = 108;
            }
        } else if (state == 113) {
            // State 113: on entry the human's hand is re-sorted, since the talon tiles were
            // appended at its end, and exchangeSeat starts at seat 1.
            if (session.frameTick < 10) {
                selectedIndex = 0;
                session.frameTick = 11;
                exchangeSeat = 1;
                scrollOffset = 0;
                sortSeatTiles(0);
            } else {
                if (session.leftHeld) {
                    session.leftHeld = false;
                    selectedIndex--;
                } else if (session.rightHeld) {
                    session.rightHeld = false;
                    selectedIndex++;
                }
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                if (selectedIndex > seatTileCounts[0] - 1) {
                    selectedIndex = seatTileCounts[0] - 1;
                }
            }
            // Each confirm gives the selected tile away, and the hand closes up over it.
            if ((session.confirmPressed || session.actionPressed || session.cancelPressed) && exchangeSeat < 4) {
                session.cancelPressed = (session.actionPressed = (session.confirmPressed = false));
                // The loop skips the talon seat. Example: with playerSeat 2, the first confirm
                // gives to seat 1 and moves past 2 to 3; the second gives to seat 3 and reaches 4.
                // Every layout ends after two tiles.
                if (players > 2) {
                    if (exchangeSeat == playerSeat) {
                        exchangeSeat++;
                    }
                    if (exchangeSeat != playerSeat) {
                        exchangeSeat %= (players < 4 ? players + 1 : players);
                        seatTiles[exchangeSeat][seatTileCounts[exchangeSeat]] = seatTiles[0][selectedIndex];
                        for (int h2 = selectedIndex; h2 < seatTileCounts[0] - 1; h2++) {
                            seatTiles[0][h2] = seatTiles[0][h2 + 1];
                        }
                        seatTileCounts[0]--;
                        seatTileCounts[exchangeSeat]++;
                        exchangeSeat++;
                    }
                    if (exchangeSeat == playerSeat) {
                        exchangeSeat++;
                    }
                } else {
                    seatTiles[targetSeat][seatTileCounts[targetSeat]] = seatTiles[0][selectedIndex];
                    for (int k = selectedIndex; k < seatTileCounts[0] - 1; k++) {
                        seatTiles[0][k] = seatTiles[0][k + 1];
                    }
                    seatTileCounts[0]--;
                    seatTileCounts[targetSeat]++;
                    exchangeSeat += 2;
                }
            }
            // After the exchange a normal game offers the human the give-up choice (116), while
            // stage games go straight to play.
            if (exchangeSeat > 3) {
                session.frameTick = 0;
                if (stageId != 4 && stageId != 9 && stageId != 10 && stageId != 6) {
                    state = 116;
                } else {
                    state = 109;
                }
            }
        } else if (state == 108) {
            // State 108 waits 125 ticks so the talon can be seen before it is handed over.
            if (session.frameTick > 125) {
                if (players == 4) {
                    // The dealer scores its talon: 50 per low tile plus meld bonuses.
                    int lowCount = 0;
                    int lastBonus = 0;
                    boolean flag4 = false;
                    for (int j = 0; j < seatTileCounts[playerSeat & 3]; j++) {
                        if (seatTiles[playerSeat & 3][j] > 0 && seatTiles[playerSeat & 3][j] < 5) {
                            if (seatScores[playerSeat & 3] < maxPoints) {
                                seatScores[playerSeat & 3] += 50;
                            }
                            lowCount++;
                        }
                        // sequenceBonus gives the same value for a king and its queen, which sit
                        // next to each other in the sorted talon, so the change test counts each
                        // marriage once. A following tile that returns 0 resets lastBonus.
                        int m = sequenceBonus(seatTileCounts[playerSeat & 3], seatTiles[playerSeat & 3], seatTiles[playerSeat & 3][j]);
                        if (m != lastBonus) {
                            lastBonus = m;
                            if (seatScores[playerSeat & 3] < maxPoints) {
                                seatScores[playerSeat & 3] += lastBonus;
                            }
                        }
                        if (lastBonus == 100) {
                            flag4 = true;
                        }
                    }
                    if ((playerSeat & 3) == 0 && (flag4 || lowCount > 1) && session.stageUnlocked[13] == 0) {
                        session.stageUnlocked[13] = 1;
                        messageLog = (new StringBuffer()).append(messageLog).append("\\N").append(session.getString(123)).toString();
                        session.storeValue(53, session.stageUnlocked[13]);
                        session.saveState();
                    }
                }
                // With no raise, the contract goes to the seat after the talon (four players) or
                // to nextTurn, at the opening bid.
                if (lastPlayer == -1) {
                    if (players == 4) {
                        turn = playerSeat + 1 & 3;
                    } else {
                        turn = nextTurn;
                    }
                    declarer = turn;
                    // A human declarer takes the talon and goes to the exchange; a computer
                    // declarer discards inside moveTileToSeat and then decides whether to give up
                    // in state 115.
                    if (turn == 0) {
                        if (players > 2) {
                            moveTileToSeat(0, playerSeat);
                        } else {
                            moveTileToSeat(0, targetSeat);
                        }
                        state = 113;
                        session.frameTick = 0;
                        return;
                    }
                    if (players > 2) {
                        moveTileToSeat(playerSeat + 1 & 3, playerSeat & 3);
                    } else {
                        moveTileToSeat(turn & 3, targetSeat & 3);
                    }
                    state = 115;
                    session.frameTick = 0;
                    return;
                }
                turn = lastPlayer;
                declarer = lastPlayer;
                if (turn == 0) {
                    if (players > 2) {
                        moveTileToSeat(lastPlayer, playerSeat & 3);
                    } else {
                        moveTileToSeat(lastPlayer, targetSeat & 3);
                    }
                    state = 113;
                    session.frameTick = 0;
                    return;
                }
                if (players > 2) {
                    moveTileToSeat(lastPlayer, playerSeat & 3);
                } else {
                    moveTileToSeat(lastPlayer, targetSeat & 3);
                }
                state = 115;
                session.frameTick = 0;
            }
        } else if (state == 116) {
            // A human with no lives left cannot give up and plays at the current bid.
            if (seatLives[0] < 1) {
                session.frameTick = 0;
                state = 109;
                return;
            }
            if (session.frameTick < 10) {
                panelText = session.getString(174);
                panelVisible = true;
                session.frameTick = 11;
                session.setLabels(1, 2, -1, false);
                return;
            }
            // Giving up costs a life and pays 60 to each playing seat other than the human that is
            // below maxPoints. Example, two-player layout: seat 1 is stepped over to 2, which
            // gains 60, then seat 3 is stepped over to 4 and the loop stops.
            if (session.actionPressed) {
                seatLives[0]--;
                session.frameTick = 0;
                panelVisible = false;
                if (players == 2) {
                    for (int i = 1; i < 4; i++) {
                        if (i == playerSeat || i == partnerSeat) {
                            i++;
                        }
                        if (i > 3) {
                            break;
                        }
                        if (seatScores[i] < maxPoints) {
                            seatScores[i] += 60;
                        }
                    }
                } else {
                    for (int i = 1; i < 4; i++) {
                        if (i == playerSeat) {
                            i++;
                        }
                        if (i > 3) {
                            break;
                        }
                        if (seatScores[i] < maxPoints) {
                            seatScores[i] += 60;
                        }
                    }
                }
                session.setLabels(-1, 177, -1, false);
                session.actionPressed = (session.confirmPressed = (session.cancelPressed = false));
                // The seating for the next deal advances the same way as after a scored deal.
                if (players == 4) {
                    playerSeat++;
                    if (playerSeat > 3) {
                        playerSeat = 0;
                    }
                } else if (players == 3) {
                    if (nextTurn == 1) {
                        turn = nextTurn + 3;
                    } else {
                        turn = nextTurn + 2;
                    }
                    if (turn == 2) {
                        turn++;
                    }
                    turn %= (players < 4 ? players + 1 : players);
                } else if (nextTurn == 0) {
                    turn = 0;
                } else if (nextTurn == 2) {
                    turn = 2;
                }
                if (gaveUpFlag == 0) {
                    gaveUpFlag = 1;
                    session.storeValue(93, gaveUpFlag);
                }
                for (int i = 0; i < 4; i++) {
                    session.storeValue(i + 12, seatScores[i]);
                }
                // Scores and the remaining life are stored before state 120 starts the next deal.
                session.storeValue(72, ++session.dealsGivenUp);
                session.storeValue(95, seatLives[0]);
                session.saveState();
                state = 120;
                return;
            }
            // Cancel keeps the contract and lets the human raise it in state 119.
            if (session.pressedCancel) {
                session.frameTick = 0;
                panelVisible = false;
                session.pressedCancel = false;
                state = 119;
                session.setLabels(-1, 177, -1, false);
            }
        } else if (state == 119) {
            // State 119: raises run from the current bid up to maxBid in steps of 10, and lowering
            // never goes below the bid.
            if (session.frameTick < 10) {
                tempBid = bid;
                session.setLabels(3, 177, -1, false);
                session.frameTick = 11;
                maxBid = scoreHand(seatTileCounts[0], seatTiles[0]);
            }
            if (!session.rightHeld && !session.pressedRight) {
                if (session.leftHeld || session.pressedLeft) {
                    if (tempBid > bid) {
                        tempBid -= 10;
                    }
                    session.pressedLeft = false;
                    session.leftHeld = false;
                }
            } else {
                tempBid += 10;
                if (tempBid > maxBid) {
                    tempBid = maxBid;
                }
                session.pressedRight = false;
                session.rightHeld = false;
            }
            panelText = (new StringBuffer()).append(session.getString(168)).append("\\N> ").append(tempBid).append(" <").toString();
            panelVisible = true;
            if (session.confirmPressed || session.actionPressed) {
                bid = tempBid;
                session.frameTick = 0;
                state = 109;
                session.setLabels(-1, 177, -1, false);
            }
        } else if (state == 118) {
            // State 118: the computer declarer's contract becomes its own estimate floored to
            // tens, and at least 100, replacing the auction bid.
            if (session.frameTick < 10) {
                if (lastPlayer == -1) {
                    tempBid = countMeldPoints(seatTileCounts[turn], seatTiles[turn], playLevel);
                } else {
                    tempBid = countMeldPoints(seatTileCounts[lastPlayer], seatTiles[lastPlayer], playLevel);
                }
                tempBid = tempBid / 10 * 10;
                if (tempBid < 100) {
                    tempBid = 100;
                }
                if (turn == 0) {
                    panelText = (new StringBuffer()).append(session.nickname).append("\\N").append(session.getString(168)).append(" ").append(tempBid).toString();
                } else {
                    panelText = (new StringBuffer()).append(seatNames[turn - 1]).append("\\N").append(session.getString(168)).append(" ").append(tempBid).toString();
                }
                bid = tempBid;
                panelVisible = true;
                session.frameTick = 11;
            }
            if (session.frameTick > 125) {
                session.frameTick = 0;
                panelVisible = false;
                state = 109;
            }
        } else if (state == 115) {
            if (session.frameTick < 10) {
                // A computer declarer gives up when the bid less 10 exceeds its estimate and it
                // still has a life. Example: bid 140 against an estimate of 120 gives up, since
                // 130 > 120; bid 130 against 120 plays on. Each other playing seat below the limit
                // gains 60.
                if ((bid - 10) > countMeldPoints(seatTileCounts[turn], seatTiles[turn], playLevel) && seatLives[turn] > 0) {
                    session.frameTick = 11;
                    seatLives[turn]--;
                    if (turn == 0) {
                        panelText = (new StringBuffer()).append(session.nickname).append("\\N").append(session.getString(173)).toString();
                    } else {
                        panelText = (new StringBuffer()).append(seatNames[turn - 1]).append("\\N").append(session.getString(173)).toString();
                    }
                    panelVisible = true;
                    for (int i = 0; i < (players < 4 ? players + 1 : players); i++) {
                        if (players == 2) {
                            if (i != playerSeat && i != turn && i != partnerSeat && seatScores[i] < maxPoints) {
                                seatScores[i] += 60;
                            }
                        } else if (i != playerSeat && i != turn && seatScores[i] < maxPoints) {
                            seatScores[i] += 60;
                        }
                    }
                    session.storeValue(95 + turn, seatLives[turn]);
                    for (int i = 0; i < 4; i++) {
                        session.storeValue(i + 12, seatScores[i]);
                    }
                    session.saveState();
                } else {
                    session.frameTick = 0;
                    state = 118;
                    return;
                }
            }
            // After the give-up panel, the seating advances and state 120 starts the next deal.
            if (session.frameTick > 125) {
                panelVisible = false;
                if (players == 4) {
                    playerSeat++;
                    if (playerSeat > (players < 4 ? players + 1 : players) - 1) {
                        playerSeat = 0;
                    }
                } else if (players == 3) {
                    if (nextTurn == 1) {
                        turn = nextTurn + 3;
                    } else {
                        turn = nextTurn + 2;
                    }
                    if (turn == 2) {
                        turn++;
                    }
                    turn &= 3;
                } else if (nextTurn == 0) {
                    turn = 0;
                } else if (nextTurn == 2) {
                    turn = 2;
                }
                state = 120;
            }
        } else if (state == 123) {
            // State 123 slides the finished trick 4 pixels per frame toward the winner's side for
            // 62 ticks. Meanwhile pendingCount keeps the full trick size so paint still draws it.
            pendingCount = (players > 2 ? 3 : 2);
            if (turn == 0) {
                yOffset += 4;
            } else if (turn == 1) {
                xOffset -= 4;
            } else if (turn == 2) {
                yOffset -= 4;
            } else if (turn == 3) {
                xOffset += 4;
            }
            if (session.frameTick > 62) {
                session.frameTick = 0;
                pendingCount = 0;
                yOffset = 0;
                xOffset = 0;
                state = 109;
            }
        } else if (state == 109) {
            // Each pass through the trick loop keeps the highest-bid record current.
            if (bid > session.highestBid) {
                session.highestBid = bid;
                session.storeValue(63, session.highestBid);
                session.saveState();
            }
            if (session.frameTick > 15) {
                panelVisible = false;
                // In stage 16 the play pauses once before each computer turn.
                if (stageId == 16 && highlightSeat != 0 && canRetry) {
                    state = 127;
                    session.frameTick = 0;
                    return;
                }
                if (pendingCount > (players > 2 ? 2 : 1)) {
                    // Trick complete: find the winner and give it the trick's points.
                    int s = turn;
                    // The winner's trick position becomes a seat, stepping over talon seats.
                    // Example, three players with the talon on seat 2 and seat 1 leading: position
                    // 1 gives 2, then 3; position 2 gives 3, plus one because seat 2 sat between,
                    // so 0.
                    int winner = findWinningIndex(pendingCount - 1, pendingTiles, trump);
                    turn = turn + winner & 3;
                    if (players > 2) {
                        if (turn == playerSeat) {
                            turn++;
                        }
                        if (winner == 2 && (s + 1 & 3) == playerSeat) {
                            turn++;
                        }
                    } else if (turn == playerSeat || turn == partnerSeat) {
                        turn++;
                    }
                    turn &= 3;
                    pendingCount = 0;
                    // The winner takes the tilePoints of every tile in the trick.
                    for (int i = 0; i < (players > 2 ? 3 : 2); i++) {
                        roundPoints[turn] += tilePoints(pendingTiles[i]);
                    }
                    if (turn != 0) {
                        allTricksTaken = false;
                    }
                    state = 123;
                    session.frameTick = 0;
                    return;
                }
                // At the start of a trick the turn marker goes to the leader, the last trick's
                // winner.
                if (pendingCount == 0) {
                    highlightSeat = turn & 3;
                }
                int i1;
                // The deal ends once every playing seat's hand is empty; talon seats are stepped
                // over.
                for (i1 = 0; i1 < 4; i1++) {
                    if (players > 2 ? i1 == playerSeat : i1 == playerSeat || i1 == partnerSeat) {
                        i1++;
                    }
                    if (i1 >= 4 || seatTileCounts[i1] > 0) {
                        break;
                    }
                }
                if (i1 == 4) {
                    session.setLabels(-1, -1, 8, false);
                    setState(111);
                    session.frameTick = 0;
                    return;
                }
                // The human plays in state 110 unless seat 0 is the talon seat.
                if (highlightSeat == 0 && highlightSeat != playerSeat) {
                    state = 110;
                    selectedIndex = 0;
                } else {
                    int seat = highlightSeat;
                    chosenTile = 0;
                    // A computer lead may declare a marriage: the bonus decides trump, which is
                    // set to that marriage's suit bits, and the bonus is added to the seat's round
                    // points.
                    if (pendingCount == 0) {
                        chosenTile = chooseDiscard(seatTileCounts[seat], seatTiles[seat], -1, seat, trump & 3, lastMeldSeat, playLevel);
                        int bonus = sequenceBonus(seatTileCounts[seat], seatTiles[seat], chosenTile);
                        if (bonus == 80) {
                            trump = 1;
                            panelText = (new StringBuffer()).append(session.getString(167)).append(" ").append(bonus).toString();
                            panelVisible = true;
                        } else if (bonus == 60) {
                            trump = 2;
                            panelText = (new StringBuffer()).append(session.getString(167)).append(" ").append(bonus).toString();
                            panelVisible = true;
                        } else if (bonus == 40) {
                            trump = 3;
                            panelText = (new StringBuffer()).append(session.getString(167)).append(" ").append(bonus).toString();
                            panelVisible = true;
                        } else if (bonus == 100) {
                            trump = 0;
                            panelText = (new StringBuffer()).append(session.getString(167)).append(" ").append(bonus).toString();
                            panelVisible = true;
                        }
                        roundPoints[seat] += bonus;
                        if (bonus != 0) {
                            lastMeldSeat = seat;
                            opponentMeldCount++;
                        }
                    } else {
                        // When following, the computer is given the lead tile, not the tile
                        // currently winning the trick.
                        chosenTile = chooseDiscard(seatTileCounts[seat], seatTiles[seat], pendingTiles[0], seat, trump & 3, lastMeldSeat, playLevel);
                    }
                    // The computer's tile leaves its hand now; state 124 animates it onto the
                    // board.
                    canRetry = true;
                    removeTileFromSeat(chosenTile, highlightSeat);
                    session.frameTick = 0;
                    state = 124;
                }
                session.frameTick = 0;
            }
        } else if (state == 124) {
            // State 124 re-centres the spots, then moves the tile 6 pixels per frame from the
            // playing seat toward its board slot.
            boolean flag2 = false;
            if (session.frameTick < 10) {
                seatPositions[0][0] = 10;
                seatPositions[0][1] = (height >> 1) - (tileFrame.getHeight() >> 1);
                seatPositions[1][0] = (width >> 1) - (tileImage.getWidth() >> 1);
                seatPositions[1][1] = 10;
                seatPositions[2][0] = width - tileImage.getWidth() - 10;
                seatPositions[2][1] = (height >> 1) - (tileFrame.getHeight() >> 1);
                seatPositions[3][0] = (width >> 1) - (tileImage.getWidth() >> 1);
                if (highlightSeat == 1) {
                    animX = seatPositions[0][0] + (tileFrame.getWidth() >> 1);
                    animY = seatPositions[0][1];
                } else if (highlightSeat == 2) {
                    animX = boardX[pendingCount];
                    animY = seatPositions[1][1] + (tileFrame.getHeight() >> 1);
                } else if (highlightSeat == 3) {
                    animX = seatPositions[2][0] - (tileFrame.getWidth() >> 1);
                    animY = seatPositions[2][1];
                }
                session.frameTick = 11;
            }
            if (highlightSeat == 1) {
                animX += 6;
                if (animX >= boardX[pendingCount]) flag2 = true;
            } else if (highlightSeat == 2) {
                animY += 6;
                if (animY >= ((height - tileFrame.getHeight()) >> 1)) flag2 = true;
            } else if (highlightSeat == 3) {
                animX -= 6;
                if (animX <= boardX[pendingCount]) flag2 = true;
            }
            // On arrival the tile joins the trick and the turn passes to the next seat, stepping
            // over talon seats.
            if (flag2) {
                pendingTiles[pendingCount] = chosenTile;
                pendingCount++;
                highlightSeat = highlightSeat + 1 & 3;
                if (players > 2 ? highlightSeat == playerSeat : highlightSeat == playerSeat || highlightSeat == partnerSeat) {
                    highlightSeat = highlightSeat + 1 & 3;
                }
                session.frameTick = 0;
                state = 109;
            }
        } else if (state == 110) {
            // State 110: left and right move the selection within the hand, and the selection is
            // clamped at both ends.
            if (session.frameTick < 10) {
                scrollOffset = 0;
                session.frameTick = 11;
            }
            if (session.leftHeld) {
                session.leftHeld = false;
                selectedIndex--;
                if (selectedIndex < 0) selectedIndex = 0;
            } else if (session.rightHeld) {
                session.rightHeld = false;
                selectedIndex++;
                if (selectedIndex > seatTileCounts[0] - 1) selectedIndex = seatTileCounts[0] - 1;
            }
            if (session.cancelPressed || session.confirmPressed) {
                // When the human leads, any tile is allowed, and a king or queen with its partner
                // still in hand declares a marriage and sets trump to that suit.
                if ((turn & 3) == 0) {
                    int lastRunBonus = sequenceBonus(seatTileCounts[0], seatTiles[0], seatTiles[0][selectedIndex]);
                    if (lastRunBonus == 80) {
                        trump = 1;
                        panelText = (new StringBuffer()).append(session.getString(167)).append(" ").append(lastRunBonus).toString();
                        panelVisible = true;
                        session.marriages80++;
                        session.storeValue(68, session.marriages80);
                    } else if (lastRunBonus == 60) {
                        trump = 2;
                        panelText = (new StringBuffer()).append(session.getString(167)).append(" ").append(lastRunBonus).toString();
                        panelVisible = true;
                        session.marriages60++;
                        session.storeValue(66, session.marriages60);
                    } else if (lastRunBonus == 40) {
                        trump = 3;
                        panelText = (new StringBuffer()).append(session.getString(167)).append(" ").append(lastRunBonus).toString();
                        panelVisible = true;
                        session.marriages40++;
                        session.storeValue(67, session.marriages40);
                    } else if (lastRunBonus == 100) {
                        trump = 0;
                        panelText = (new StringBuffer()).append(session.getString(167)).append(" ").append(lastRunBonus).toString();
                        panelVisible = true;
                        session.marriages100++;
                        session.storeValue(69, session.marriages100);
                    }
                    if (lastRunBonus != 0) {
                        lastMeldSeat = 0;
                        meldCount++;
                        if (meldCount == 2) {
                            session.doubleMarriageRounds++;
                            session.storeValue(74, session.doubleMarriageRounds);
                        }
                        session.saveState();
                    }
                    if (stageId == 0 && meldCount > 2 && session.stageUnlocked[6] == 0) {
                        session.stageUnlocked[6] = 1;
                        messageLog = (new StringBuffer()).append(messageLog).append("\\N").append(session.getString(109)).toString();
                        session.storeValue(46, session.stageUnlocked[6]);
                        session.saveState();
                    }
                    // The marriage bonus counts even when it is 0, so the addition is
                    // unconditional.
                    roundPoints[0] += lastRunBonus;
                    lastCard = seatTiles[0][selectedIndex];
                    removeTileFromSeat(seatTiles[0][selectedIndex], 0);
                    highlightSeat = highlightSeat + 1 & 3;
                    if (highlightSeat == playerSeat) {
                        highlightSeat = highlightSeat + 1 & 3;
                    }
                    session.frameTick = 0;
                    state = 121;
                } else {
                    // The follow check compares against the lead, or against the second tile when
                    // it is the lower. When a non-trump lead has been trumped, the lead is
                    // replaced by 24 plus its suit (suit 0 as 4), giving 25 to 28. That value
                    // keeps the suit but beats every tile, so any tile of that suit may be played.
                    int input = pendingTiles[0];
                    if (pendingCount == 2) {
                        if (pendingTiles[0] > pendingTiles[1]) {
                            input = pendingTiles[1];
                        } else if ((pendingTiles[0] & 3) != trump && (pendingTiles[1] & 3) == trump) {
                            input = 24 + ((pendingTiles[0] & 3) == 0 ? 4 : (pendingTiles[0] & 3));
                        }
                    }
                    if (isPlayable(seatTileCounts[0], seatTiles[0], seatTiles[0][selectedIndex], input)) {
                        lastCard = seatTiles[0][selectedIndex];
                        removeTileFromSeat(seatTiles[0][selectedIndex], 0);
                        highlightSeat = highlightSeat + 1 & 3;
                        if (highlightSeat == playerSeat) {
                            highlightSeat = highlightSeat + 1 & 3;
                        }
                        session.frameTick = 0;
                        // Counts a broken marriage when the human plays a queen while holding that
                        // suit's king, or a king while holding its queen.
                        if (lastCard > 12 && lastCard < 17) {
                            for (int i = 0; i < seatTileCounts[0]; i++) {
                                if ((seatTiles[0][i] & 3) == (lastCard & 3) && seatTiles[0][i] < 13 && seatTiles[0][i] > 8) {
                                    session.marriagesBroken++;
                                    session.storeValue(70, session.marriagesBroken);
                                    session.saveState();
                                }
                            }
                        } else if (lastCard > 8 && lastCard < 13) {
                            for (int i = 0; i < seatTileCounts[0]; i++) {
                                if ((seatTiles[0][i] & 3) == (lastCard & 3) && seatTiles[0][i] < 17 && seatTiles[0][i] > 12) {
                                    session.marriagesBroken++;
                                    session.storeValue(70, session.marriagesBroken);
                                    session.saveState();
                                }
                            }
                        }
                        state = 121;
                    }
                }
                session.confirmPressed = (session.cancelPressed = false);
            }
        } else if (state == 121) {
            // State 121 waits for paint to finish the played-tile animation.
            if (session.frameTick < 10) {
                animDone = false;
                session.frameTick = 11;
            }
            if (animDone) {
                session.frameTick = 0;
                state = 109;
            }
        } else if (state == 127) {
            // State 127 is stage 16's pause panel. Cancel sets frameTick to 32 so the trick loop
            // resumes at once, and clears canRetry so it does not pause again for the same play.
            if (session.frameTick < 10) {
                panelText = session.getString(192);
                panelVisible = true;
                session.frameTick = 11;
            }
            if (session.cancelPressed) {
                session.cancelPressed = false;
                session.frameTick = 32;
                canRetry = false;
                state = 109;
            }
        } else if (state == 120) {
            // State 120: after 250 ticks or a key, the game is marked in progress, scores are
            // stored and the next deal starts.
            if (session.frameTick > 250 || session.actionPressed || session.cancelPressed || session.confirmPressed) {
                if (session.loadValue(5) == 0) {
                    session.storeValue(5, 1);
                }
                for (int i = 0; i < 4; i++) {
                    session.storeValue(i + 12, seatScores[i]);
                }
                session.saveState();
                setState(11);
            }
        } else if (state == 111) {
            // State 111: a key skips the first 125 ticks of the result panel. The score list from
            // paint then shows until the next key or tick 250.
            if (session.frameTick < 10) {
                session.setLabels(3, -1, -1, true);
                session.frameTick = 11;
            }
            if (session.frameTick < 125 && (session.actionPressed || session.cancelPressed || session.confirmPressed)) {
                session.frameTick = 126;
                session.actionPressed = (session.cancelPressed = (session.confirmPressed = false));
            }
            if (session.frameTick > 125) {
                panelVisible = false;
            }
            // A finished game updates the records, clears key 5 so the next visit starts a new
            // game, and leaves the view.
            if (gameOver) {
                if (session.frameTick > 250 || session.actionPressed || session.cancelPressed || session.confirmPressed) {
                    if (stageId == 4) {
                        session.setState(31);
                        return;
                    }
                    if (session.fewestRounds == 0) {
                        session.fewestRounds = roundCount;
                        session.storeValue(64, session.fewestRounds);
                    } else if (session.fewestRounds > roundCount) {
                        session.fewestRounds = roundCount;
                        session.storeValue(64, session.fewestRounds);
                    }
                    totalWon += seatScores[0];
                    session.storeValue(91, totalWon);
                    session.gamesFinished++;
                    session.storeValue(60, session.gamesFinished);
                    // The average score is the running total of seat 0's final scores divided by
                    // games finished.
                    session.averageScore = totalWon / session.gamesFinished;
                    session.storeValue(65, session.averageScore);
                    session.storeValue(5, 0);
                    if (stageId > 0 && stageId != 16) {
                        session.setState(31);
                    } else {
                        session.winStreak = 0;
                        session.setState(8);
                    }
                    session.saveState();
                }
            } else if (session.frameTick > 250 || session.actionPressed || session.cancelPressed || session.confirmPressed) {
                // These stages consist of a single deal, so the view is left after it.
                if (stageId == 4 || stageId == 9 || stageId == 10 || stageId == 14 || stageId == 13 || stageId == 8 || stageId == 5 || stageId == 6) {
                    session.setState(31);
                    return;
                }
                if (session.loadValue(5) == 0) {
                    session.storeValue(5, 1);
                }
                for (int i = 0; i < 4; i++) {
                    session.storeValue(i + 12, seatScores[i]);
                }
                session.storeValue(16, turn);
                session.storeValue(17, playerSeat);
                session.storeValue(18, partnerSeat);
                session.storeValue(90, roundCount);
                session.saveState();
                setState(11);
            }
        }
    }

    // --- Rendering ---
    /**
     * Renders the current game state onto the graphics context.
     *
     * @param g the graphics context to draw with
     */
    public final void paint(Graphics g) {
        // height shadows the field with the same value and canvasWidth equals width; both are
        // passed to drawSeatHand as the available area.
        int canvasWidth = this.width;
        int height = this.height;
        g.setClip(0, 0, width, this.height);
        if (state == 104) {
            g.fillRect(0, 0, width, this.height);
            session.paintBackground(g, "");
        } else if (state == 11) {
            g.fillRect(0, 0, width, this.height);
            session.paintBackground(g, "");
            // In state 11 the already dealt backs are drawn at their spots. A talon seat past its
            // run limit instead has its whole group drawn at its spot, (seat + 3) % 4.
            if (340 > session.frameTick) {
                for (int i = 0; i < waitFrame; i++) {
                    if (players > 2) {
                        if (playerRuns > 2 && playerSeat == (i + 1) % 4) {
                            for (int i2 = i % 4; i2 < i % 4 + 3; i2++) {
                                drawTileStrip(g, tileImage, tileFrame, seatPositions[(playerSeat + 3) % 4][0], seatPositions[(playerSeat + 3) % 4][1], i2 % 3 % 4, 4, false);
                            }
                        } else {
                            drawTileStrip(g, tileImage, tileFrame, seatPositions[i % 4][0], seatPositions[i & 3][1], i % 3 % 4, 4, false);
                        }
                    } else if (playerRuns > 1 && playerSeat == (i + 1) % 4 || partnerRuns > 2 && partnerSeat == (i + 1) % 4) {
                        if (playerRuns > 1) {
                            for (int i2 = i % 4; i2 < i % 4 + 2; i2++) {
                                drawTileStrip(g, tileImage, tileFrame, seatPositions[(playerSeat + 3) % 4][0], seatPositions[(playerSeat + 3) % 4][1], i2 % 2 % 4, 4, false);
                            }
                        }
                        if (partnerRuns > 2) {
                            for (int i2 = 2; i2 < 6; i2 += 2) {
                                drawTileStrip(g, tileImage, tileFrame, seatPositions[(partnerSeat + 3) % 4][0], seatPositions[(partnerSeat + 3) % 4][1], i2 % 4, 4, false);
                            }
                        }
                    } else {
                        drawTileStrip(g, tileImage, tileFrame, seatPositions[i % 4][0], seatPositions[i % 4][1], i % 3 % 4, 4, false);
                    }
                }
                // Below tick 250 the shuffle shows three backs offset by sliderX and sliderWidth,
                // then two clipped halves of shadowImage shifted by sliderX either way.
                if (session.frameTick < 250) {
                    drawTileStrip(g, tileImage, tileFrame, ((width - (shadowImage.getWidth() >> 1)) >> 1) - (shadowImage.getWidth() >> 2) + (shadowImage.getWidth() >> 4) + 1 + sliderX, ((height - shadowImage.getHeight()) >> 1) + 1, 0, 4, false);
                    drawTileStrip(g, tileImage, tileFrame, ((width - (shadowImage.getWidth() >> 1)) >> 1) - sliderX, ((height - shadowImage.getHeight()) >> 1) + 1, 0, 4, false);
                    drawTileStrip(g, tileImage, tileFrame, ((width - (shadowImage.getWidth() >> 1)) >> 1) - sliderWidth, ((height - shadowImage.getHeight()) >> 1) + 1, 0, 4, false);
                    g.setClip(((width - (shadowImage.getWidth() >> 1)) >> 1) - sliderX, 0, shadowImage.getWidth() >> 1, height);
                    g.drawImage(shadowImage, ((width - (shadowImage.getWidth() >> 1)) >> 1) - sliderX, (height - shadowImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                    g.setClip(((width - (shadowImage.getWidth() >> 1)) >> 1) + sliderX, 0, shadowImage.getWidth() >> 1, height);
                    g.drawImage(shadowImage, ((width - (shadowImage.getWidth() >> 1)) >> 1) - (shadowImage.getWidth() >> 1) + sliderX, (height - shadowImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    // From tick 250 the deck sits at the origin until 272, and one back flies
                    // toward spot stepCount & 3 between ticks 254 and 261.
                    if (session.frameTick < 272) {
                        drawTileStrip(g, tileImage, tileFrame, ((width >> 1) - tileImage.getWidth() + (tileImage.getWidth() >> 2)) >> 1, (height + (height >> 1) - (tileImage.getHeight() >> 2) - (tileImage.getHeight() >> 2 >> 2) - (tileImage.getHeight() >> 2 >> 3)) >> 1, 0, 4, false);
                    }
                    if (session.frameTick > 253 && session.frameTick < 262) {
                        drawTileStrip(g, tileImage, tileFrame, originX + seatOffsetX[stepCount & 3] * animStep, originY + seatOffsetY[stepCount & 3] * animStep, (session.frameTick >> 1) & 3, 4, false);
                    }
                    if (session.frameTick < 272) {
                        g.setClip(((width >> 1) - (thumbImage.getWidth() / 5)) >> 1, (height + (height >> 1) - thumbImage.getHeight()) >> 1, thumbImage.getWidth() / 5, thumbImage.getHeight());
                        g.drawImage(thumbImage, ((width >> 1) - (thumbImage.getWidth() / 5)) >> 1, (height + (height >> 1) - thumbImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                    }
                    // thumbImage holds five frames side by side. Drawing it one to four frames
                    // further left shows frames 1 to 4 as frameTick passes 253, 256 and 259, and
                    // nothing is drawn from tick 271.
                    g.setClip((width - (thumbImage.getWidth() / 5)) >> 1, (height + (height >> 1) - thumbImage.getHeight()) >> 1, thumbImage.getWidth() / 5, thumbImage.getHeight());
                    if (session.frameTick < 253) {
                        g.drawImage(thumbImage, ((width - (thumbImage.getWidth() / 5)) >> 1) - (thumbImage.getWidth() / 5), (height + (height >> 1) - thumbImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                    } else if (session.frameTick < 256) {
                        g.drawImage(thumbImage, ((width - (thumbImage.getWidth() / 5)) >> 1) - 2 * (thumbImage.getWidth() / 5) + 1, ((height + (height >> 1) - thumbImage.getHeight()) >> 1) + (tileImage.getHeight() >> 2 >> 4) + (tileImage.getHeight() >> 2 >> 5), Graphics.TOP | Graphics.LEFT);
                    } else if (session.frameTick < 259) {
                        g.drawImage(thumbImage, ((width - (thumbImage.getWidth() / 5)) >> 1) - 3 * (thumbImage.getWidth() / 5) + 1, ((height + (height >> 1) - thumbImage.getHeight()) >> 1) + (tileImage.getHeight() >> 2 >> 4) + (tileImage.getHeight() >> 2 >> 5), Graphics.TOP | Graphics.LEFT);
                    } else if (session.frameTick < 271) {
                        g.drawImage(thumbImage, ((width - (thumbImage.getWidth() / 5)) >> 1) - 4 * (thumbImage.getWidth() / 5) + 1, ((height + (height >> 1) - thumbImage.getHeight()) >> 1) + (tileImage.getHeight() >> 2 >> 4) + (tileImage.getHeight() >> 2 >> 5), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else if (state == 107 || state == 112 || state == 114) {
            g.fillRect(0, 0, width, this.height);
            session.paintBackground(g, "");
            // During bidding, computer hands are face-down except in stage 16.
            drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, 10, (height >> 1), height, canvasWidth, session.frameTick, false,
                    seatTileCounts[1], stageId == 16, false, false, seatTiles[1]);
            drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, width - tileImage.getWidth() - 10, (height >> 1), height, canvasWidth, session.frameTick, false,
                    seatTileCounts[3], stageId == 16, false, true, seatTiles[3]);
            drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, (width >> 1), 10, height, canvasWidth, session.frameTick, false,
                    seatTileCounts[2], stageId == 16, true, true, seatTiles[2]);
            // The human's hand is always face-up at the bottom spot; animate lets it scroll if it
            // is too wide.
            drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, (width >> 1), seatPositions[3][1], height, width - 20, session.frameTick, true,
                    seatTileCounts[0], true, true, false, seatTiles[0]);

            // Names are drawn at the spots: seatNames[0] left, seatNames[1] top, which only four
            // players show, seatNames[2] right, and the nickname at the bottom.
            if (players > 2) {
                session.drawText(g, seatNames[0], seatPositions[0][0] + tileImage.getWidth(), seatPositions[0][1] - (session.lineSpacing << 1), 0, 8, 0, 0);
                if (players == 4) {
                    session.drawText(g, seatNames[1], seatPositions[1][0] + (tileImage.getWidth() >> 1) - (session.measureText(seatNames[1], 0, false) >> 1), seatPositions[1][1] + (tileImage.getHeight() >> 2) + session.lineSpacing, 0, 8, 0, 0);
                }
                session.drawText(g, seatNames[2], seatPositions[2][0] - session.measureText(seatNames[2], 0, false), seatPositions[2][1] - (session.lineSpacing << 1), 0, 8, 0, 0);
                session.drawText(g, session.nickname, seatPositions[3][0] + (tileImage.getWidth() >> 1) - (session.measureText(session.nickname, 0, false) >> 1), seatPositions[3][1] - (session.lineSpacing << 2), 0, 8, 0, 0);
            } else {
                session.drawText(g, seatNames[1], seatPositions[1][0] + (tileImage.getWidth() >> 1) - (session.measureText(seatNames[1], 0, false) >> 1), seatPositions[1][1] + (tileImage.getHeight() >> 2) + session.lineSpacing, 0, 8, 0, 0);
                session.drawText(g, session.nickname, seatPositions[3][0] + (tileImage.getWidth() >> 1) - (session.measureText(session.nickname, 0, false) >> 1), seatPositions[3][1] - (session.lineSpacing << 2), 0, 8, 0, 0);
            }
        } else if (state == 108) {
            // State 108: the talon seat's hand is drawn in the middle of the screen, face-up only
            // when openTalon is 1. In the two-player layout targetSeat's tiles are drawn there
            // face-down.
            g.fillRect(0, 0, width, this.height);
            session.paintBackground(g, "");
            if (players > 2) {
                if (playerSeat == 1) {
                    drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, (width >> 1), height - tileFrame.getHeight() >> 1, height, canvasWidth, session.frameTick, false,
                            seatTileCounts[1], openTalon == 1, true, false, seatTiles[1]);
                } else {
                    drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, 10, (height >> 1), height, canvasWidth, session.frameTick, false,
                            seatTileCounts[1], stageId == 16, false, false, seatTiles[1]);
                }
                if (playerSeat == 3) {
                    drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, (width >> 1), height - tileFrame.getHeight() >> 1, height, canvasWidth, session.frameTick, false,
                            seatTileCounts[3], openTalon == 1, true, false, seatTiles[3]);
                } else {
                    drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, width - tileImage.getWidth() - 10, (height >> 1), height, canvasWidth, session.frameTick, false,
                            seatTileCounts[3], stageId == 16, false, true, seatTiles[3]);
                }
            } else {
                if (targetSeat == 1) {
                    drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, (width >> 1), height - tileFrame.getHeight() >> 1, height, canvasWidth, session.frameTick, false,
                            seatTileCounts[1], false, true, false, seatTiles[1]);
                } else {
                    drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, 10, (height >> 1), height, canvasWidth, session.frameTick, false,
                            seatTileCounts[1], stageId == 16, false, false, seatTiles[1]);
                }
                if (targetSeat == 3) {
                    drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, (width >> 1), height - tileFrame.getHeight() >> 1, height, canvasWidth, session.frameTick, false,
                            seatTileCounts[3], false, true, false, seatTiles[3]);
                } else {
                    drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, width - tileImage.getWidth() - 10, (height >> 1), height, canvasWidth, session.frameTick, false,
                            seatTileCounts[3], stageId == 16, false, true, seatTiles[3]);
                }
            }
            if (playerSeat == 2) {
                drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, (width >> 1), height - tileFrame.getHeight() >> 1, height, canvasWidth, session.frameTick, false,
                        seatTileCounts[2], openTalon == 1, true, false, seatTiles[2]);
            } else {
                drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, (width >> 1), 10, height, canvasWidth, session.frameTick, false,
                        seatTileCounts[2], stageId == 16, true, true, seatTiles[2]);
            }
            if (playerSeat == 0) {
                drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, (width >> 1), height - tileFrame.getHeight() >> 1, height, canvasWidth, session.frameTick, false,
                        seatTileCounts[0], openTalon == 1, true, false, seatTiles[0]);
            } else {
                drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, (width >> 1), seatPositions[3][1], height, width - 20, session.frameTick, true,
                        seatTileCounts[0], true, true, false, seatTiles[0]);
            }
            if (players > 2) {
                if (playerSeat != 1) {
                    session.drawText(g, seatNames[0], seatPositions[0][0] + tileImage.getWidth(), seatPositions[0][1] - (session.lineSpacing << 1), 0, 8, 0, 0);
                }
                if (playerSeat != 2) {
                    session.drawText(g, seatNames[1], seatPositions[1][0] + (tileImage.getWidth() >> 1) - (session.measureText(seatNames[1], 0, false) >> 1), seatPositions[1][1] + (tileImage.getHeight() >> 2) + session.lineSpacing, 0, 8, 0, 0);
                }
                if (playerSeat != 3) {
                    session.drawText(g, seatNames[2], seatPositions[2][0] - session.measureText(seatNames[2], 0, false), seatPositions[2][1] - (session.lineSpacing << 1), 0, 8, 0, 0);
                }
                if (playerSeat != 0) {
                    session.drawText(g, session.nickname, seatPositions[3][0] + (tileImage.getWidth() >> 1) - (session.measureText(session.nickname, 0, false) >> 1), seatPositions[3][1] - (session.lineSpacing << 2), 0, 8, 0, 0);
                }
            } else {
                session.drawText(g, seatNames[1], seatPositions[1][0] + (tileImage.getWidth() >> 1) - (session.measureText(seatNames[1], 0, false) >> 1), seatPositions[1][1] + (tileImage.getHeight() >> 2) + session.lineSpacing, 0, 8, 0, 0);
                session.drawText(g, session.nickname, seatPositions[3][0] + (tileImage.getWidth() >> 1) - (session.measureText(session.nickname, 0, false) >> 1), seatPositions[3][1] - (session.lineSpacing << 2), 0, 8, 0, 0);
            }
        } else if (state == 109 || state == 110 || state == 113 || state == 115 || state == 116 || state == 117 || state == 119 || state == 121 || state == 123 || state == 124 || state == 127) {
            g.fillRect(0, 0, width, this.height);
            session.paintBackground(g, "");
            if (players > 2) {
                if (playerSeat != 1) {
                    drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, 10, (height >> 1), height, canvasWidth, session.frameTick, (stageId == 16 && highlightSeat == 1),
                            seatTileCounts[1], stageId == 16, false, false, seatTiles[1]);
                }
                if (playerSeat != 3) {
                    drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, width - tileImage.getWidth() - 10, (height >> 1), height, canvasWidth, session.frameTick, (stageId == 16 && highlightSeat == 3),
                            seatTileCounts[3], stageId == 16, false, true, seatTiles[3]);
                }
            } else {
                drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, 10, (height >> 1), height, canvasWidth, session.frameTick, (stageId == 16 && highlightSeat == 1),
                        seatTileCounts[1], stageId == 16, false, false, seatTiles[1]);
                drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, width - tileImage.getWidth() - 10, (height >> 1), height, canvasWidth, session.frameTick, (stageId == 16 && highlightSeat == 3),
                        seatTileCounts[3], stageId == 16, false, false, seatTiles[3]);
            }
            if (playerSeat != 2) {
                drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, (width >> 1), 10, height, canvasWidth, session.frameTick, (stageId == 16 && highlightSeat == 2),
                        seatTileCounts[2], stageId == 16, true, true, seatTiles[2]);
            }
            if (playerSeat != 0) {
                // Outside selection states the human's hand is drawn normally; in states 110 and
                // 113 it is drawn below with the selected tile raised.
                if (state != 110 && state != 113) {
                    drawSeatHand(g, tileImage, tileFrame, figureImage, rankImage, (width >> 1), seatPositions[3][1], this.height, width, session.frameTick, false,
                            seatTileCounts[0], true, true, false, seatTiles[0]);
                } else {
                    // The player's own hand with the selected tile raised and the pointer under it.
                    Image frame = tileFrame;
                    int xx = width >> 1;
                    int yy = seatPositions[3][1];
                    int count = seatTileCounts[0];
                    int sel = selectedIndex;
                    int visible;
                    // When the row is wider than the screen less one frame, visible tiles = 1 +
                    // (width - 2 frames) / half a frame. Example: frame 20, width 128, 12 tiles:
                    // 139 > 108, so 9 tiles show. Selecting index 9 then moves scrollOffset to 1,
                    // one step per frame.
                    if ((frame.getWidth() >> 1) * count - 1 + frame.getWidth() > width - frame.getWidth()) {
                        visible = 1 + (width - (frame.getWidth() << 1)) / (frame.getWidth() >> 1);
                        if (sel >= visible + scrollOffset && sel < count) {
                            scrollOffset++;
                        } else if (sel <= scrollOffset && sel > -1) {
                            scrollOffset--;
                        }
                        // scrollOffset is kept so the window never runs past the end of the hand
                        // or below 0.
                        if (visible + scrollOffset > count) {
                            scrollOffset--;
                        }
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    } else {
                        visible = count;
                    }
                    // Tiles overlap by half a frame and are centred on the screen; the selected
                    // one is drawn half a frame higher.
                    for (int i = scrollOffset; i < visible + scrollOffset; i++) {
                        int tx = xx - (visible * (frame.getWidth() >> 1) >> 1) + (frame.getWidth() >> 1) * (i - scrollOffset) - (frame.getWidth() >> 2);
                        int ty = (i == sel) ? (yy - (frame.getHeight() >> 1)) : yy;
                        drawTileFace(g, frame, figureImage, rankImage, tx, ty, seatTiles[0][i]);
                    }
                    // The pointer is drawn under the selected tile with the clip reset to the full
                    // screen.
                    for (int i = scrollOffset; i < visible + scrollOffset; i++) {
                        if (i == sel) {
                            g.setClip(0, 0, width, this.height);
                            g.drawImage(pointerImage,
                                    xx - (visible * (frame.getWidth() >> 1) >> 1)
                                            + (frame.getWidth() >> 1) * (i - scrollOffset)
                                            - (frame.getWidth() >> 1),
                                    yy, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // Scroll hints: ">" at the left edge when tiles are hidden before the window,
                    // "<" at the right when tiles are hidden after it.
                    if (visible != count) {
                        if (scrollOffset > 0) {
                            session.drawText(g, ">",
                                    (width >> 5) - (session.measureText(">", 0, false) >> 1),
                                    yy + (frame.getHeight() >> 1) - (session.lineSpacing >> 1),
                                    0, 8, 0, 0);
                        }
                        if (visible + scrollOffset != count) {
                            session.drawText(g, "<",
                                    width - (width >> 5) - (session.measureText("<", 0, false) >> 1) - 1,
                                    yy + (frame.getHeight() >> 1) - (session.lineSpacing >> 1),
                                    0, 8, 0, 0);
                        }
                    }
                }
            }

            // selectedIndex 1 or 3 puts the pointer at spot 0 or 2, where seats 1 and 3 are drawn.
            if (state == 117) {
                g.setClip(0, 0, width, this.height);
                if (session.frameTick > 10) {
                    g.drawImage(pointerImage, seatPositions[selectedIndex - 1][0], seatPositions[selectedIndex - 1][1] + (pointerImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                }
            }
            // The trick tiles sit in the board slots, shifted by the state 123 slide.
            for (int i = 0; i < pendingCount; i++) {
                drawTileFace(g, tileFrame, figureImage, rankImage, boardX[i] + xOffset, (height - tileFrame.getHeight() >> 1) + yOffset, pendingTiles[i]);
            }
            if (state == 121) {
                // The played tile flies from the player's seat to the board, then flips.
                int startX = seatPositions[3][0];
                int endX = boardX[pendingCount];
                int startY = seatPositions[3][1];
                int endY = height - tileFrame.getHeight() >> 1;
                int tick = session.frameTick;
                boolean done;
                // Up to tick 15 the tile flies; from 16 to 35 it turns over in phases 1 and 2
                // (tick / 12 % 3); from tick 36 the animation is done.
                if (tick > 15) {
                    if (tick / 12 > 2) {
                        done = true;
                    } else {
                        int phase = tick / 12 % 3;
                        drawTileEdge(g, pieceImage, endX + (tileFrame.getWidth() >> 1), endY + (tileFrame.getHeight() >> 2), 0, 2, 2, (phase > 0 ? phase - 1 : phase), false, false);
                        drawTileFace(g, tileFrame, figureImage, rankImage, (phase > 1 ? endX : endX + (tileFrame.getWidth() >> 1)), endY, lastCard);
                        drawTileEdge(g, pieceTopImage, endX + (tileFrame.getWidth() >> 1), endY + (tileFrame.getHeight() >> 2), 0, 3, 3, phase, false, false);
                        done = false;
                    }
                } else {
                    // The step is divided before multiplying, so the tile can stop short of the
                    // slot by the remainder. Example: start 40, end 100 gives -60 / 15 = -4, so
                    // tick 10 moves it 40 pixels right.
                    int dy = tick * ((startY - endY) / 15);
                    int dx = tick * ((startX - endX) / 15);
                    drawTileEdge(g, pieceImage, startX + (tileFrame.getWidth() >> 1) - dx, startY + (tileFrame.getHeight() >> 2) - dy, 0, 2, 2, 0, false, false);
                    drawTileFace(g, tileFrame, figureImage, rankImage, startX + (tileFrame.getWidth() >> 1) - dx, startY - dy, lastCard);
                    drawTileEdge(g, pieceTopImage, startX + (tileFrame.getWidth() >> 1) - dx, startY + (tileFrame.getHeight() >> 2) - dy, 0, 3, 3, 0, false, false);
                    done = false;
                }
                // When done, paint itself adds the tile to the trick and redraws the board;
                // update's state 121 only reads animDone.
                animDone = done;
                if (animDone) {
                    pendingTiles[pendingCount] = lastCard;
                    pendingCount++;
                    for (int i = 0; i < pendingCount; i++) {
                        drawTileFace(g, tileFrame, figureImage, rankImage, boardX[i] + xOffset, (height - tileFrame.getHeight() >> 1) + yOffset, pendingTiles[i]);
                    }
                }
            }
            // When the human wins a trick, a four-frame vertical strip follows the sliding trick,
            // one frame per three ticks and holding on the last.
            if (state == 123 && turn == 0) {
                drawTileEdge(g, gaugeImage, ((width - (gaugeImage.getWidth() >> 1)) >> 1) + xOffset, (height - tileFrame.getHeight() >> 1) + yOffset, 0, 4, 4, (session.frameTick / 3 > 3 ? 3 : session.frameTick / 3), false, true);
            }
            // The computer's tile is drawn only after state 124 has set its start position.
            if (state == 124 && session.frameTick > 11) {
                drawTileFace(g, tileFrame, figureImage, rankImage, animX, animY, chosenTile);
            }
            // Names of non-talon seats are drawn, highlighted when it is that seat's turn.
            if (players > 2) {
                if (playerSeat != 1) {
                    session.drawText(g, seatNames[0], seatPositions[0][0] + tileImage.getWidth(), seatPositions[0][1] - (session.lineSpacing << 1), 0, (highlightSeat == 1 ? 12 : 8), 0, 0);
                }
                if (playerSeat != 2) {
                    session.drawText(g, seatNames[1], seatPositions[1][0] + (tileImage.getWidth() >> 1) - (session.measureText(seatNames[1], 0, false) >> 1), seatPositions[1][1] + (tileImage.getHeight() >> 2) + session.lineSpacing, 0, (highlightSeat == 2 ? 12 : 8), 0, 0);
                }
                if (playerSeat != 3) {
                    session.drawText(g, seatNames[2], seatPositions[2][0] - session.measureText(seatNames[2], 0, false), seatPositions[2][1] - (session.lineSpacing << 1), 0, (highlightSeat == 3 ? 12 : 8), 0, 0);
                }
                if (playerSeat != 0) {
                    session.drawText(g, session.nickname, seatPositions[3][0] + (tileImage.getWidth() >> 1) - (session.measureText(session.nickname, 0, false) >> 1), seatPositions[3][1] - (session.lineSpacing << 2), 0, (highlightSeat == 0 ? 12 : 8), 0, 0);
                }
                // A marker glyph is placed beside the name of the seat whose turn it is, unless
                // that is the talon seat.
                int x = 0;
                int y = 0;
                if (highlightSeat == 0) {
                    y = seatPositions[3][1] - (session.lineSpacing * 5);
                    x = seatPositions[3][0] + (tileImage.getWidth() >> 1);
                } else if (highlightSeat == 2) {
                    y = seatPositions[1][1] + (tileImage.getHeight() >> 2);
                    x = seatPositions[1][0] + (tileImage.getWidth() >> 1);
                } else if (highlightSeat == 1) {
                    y = seatPositions[0][1] - (session.lineSpacing * 3);
                    x = seatPositions[0][0] + tileImage.getWidth() + (session.measureText(seatNames[0], 0, false) >> 1);
                } else if (highlightSeat == 3) {
                    y = seatPositions[2][1] - (session.lineSpacing * 3);
                    x = seatPositions[2][0] - (session.measureText(seatNames[2], 0, false) >> 1);
                }
                if (highlightSeat != playerSeat) {
                    session.drawText(g, "}", x - session.measureText(">", 0, false), y, 0, 12, 0, 0);
                }
            } else {
                session.drawText(g, seatNames[1], seatPositions[1][0] + (tileImage.getWidth() >> 1) - (session.measureText(seatNames[1], 0, false) >> 1), seatPositions[1][1] + (tileImage.getHeight() >> 2) + session.lineSpacing, 0, (highlightSeat == 2 ? 12 : 8), 0, 0);
                session.drawText(g, session.nickname, seatPositions[3][0] + (tileImage.getWidth() >> 1) - (session.measureText(session.nickname, 0, false) >> 1), seatPositions[3][1] - (session.lineSpacing << 2), 0, (highlightSeat == 0 ? 12 : 8), 0, 0);
                int y = 0;
                int x = 0;
                if (highlightSeat == 0) {
                    y = seatPositions[3][1] - (session.lineSpacing * 5);
                    x = seatPositions[3][0] + (tileImage.getWidth() >> 1);
                } else if (highlightSeat == 2) {
                    y = seatPositions[1][1] + (tileImage.getHeight() >> 2);
                    x = seatPositions[1][0] + (tileImage.getWidth() >> 1);
                }
                if (highlightSeat != playerSeat && highlightSeat != partnerSeat) {
                    session.drawText(g, "}", x - session.measureText(">", 0, false), y, 0, 12, 0, 0);
                }
            }
        } else if (!(state != 111 && state != 120 || panelVisible)) {
            g.fillRect(0, 0, width, this.height);
            session.paintBackground(g, "");
            int yPos = this.height >> 2;
            // Talon seats are skipped by bumping i, and the i >= players + 1 test stops once the
            // bump passes the last seat. Example: three players with the talon on seat 2 list
            // seats 0, 1 and 3; two players list seats 0 and 2.
            for (int i = 0; i < 4; i++) {
                if (players == 3) {
                    if (i == playerSeat) {
                        i++;
                        if (i >= players + 1) break;
                    }
                } else if (players == 2 && (i == playerSeat || i == partnerSeat)) {
                    i++;
                    if (i >= players + 1) break;
                }
                String s;
                if (i != 0) {
                    s = seatNames[i - 1];
                } else {
                    s = session.nickname;
                }
                session.drawText(g, s, width - session.measureText(s, 0, false) >> 1, yPos, 0, i == 0 ? 12 : 8, 0, 0);
                yPos += session.lineSpacing;
                s = (new StringBuffer()).append("").append(seatScores[i]).toString();
                session.drawText(g, s, width - session.measureText(s, 0, false) >> 1, yPos, 0, i == 0 ? 12 : 8, 0, 0);
                yPos += session.lineSpacing << 1;
            }
            // The result panel is drawn over the list only after a finished game.
            if (resultPanel != null && gameOver) {
                resultPanel.paint(g, true);
            }
        }
        // The message panel is drawn last, over every state's content.
        if (panelVisible && panelText != null) {
            session.drawWrappedImage(g, frameImage, panelText, width);
        }
    }
}

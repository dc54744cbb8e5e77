import javax.microedition.lcdui.Graphics;

/**
 * Result screen drawn over the final score table when a game is won: the player's record.
 */
public final class ResultPanel {
    private MainCanvas session;
    private String[] lines;

    /**
     * @param owner the MainCanvas whose record is shown
     */
    public ResultPanel(MainCanvas owner) {
        session = owner;
    }

    /**
     * Reads the player's name and record from the session for drawing.
     */
    public final void show() {
        // Must run before paint. The values are a snapshot and do not follow later changes to the
        // session.
        int[] values = {session.rank, session.gamesWon, session.contractsMade, session.highestBid, session.bestDefence};
        lines = new String[values.length + 1];
        lines[0] = session.nickname;
        for (int i = 0; i < values.length; i++) {
            lines[i + 1] = (new StringBuffer()).append(session.getString(219 + i)).append(": ").append(values[i]).toString();
        }
    }

    /**
     * Draws the record as a panel in the middle of the screen.
     *
     * @param g      graphics context
     * @param framed true to draw a frame around the panel
     */
    public final void paint(Graphics g, boolean framed) {
        int w = session.canvasWidth - 16;
        // One spare line gives half a line of margin above and below: 6 lines of 16 pixels make a
        // 112-pixel panel.
        int h = (lines.length + 1) * session.lineSpacing;
        int x = 8;
        int y = (session.canvasHeight - h) >> 1;
        g.setClip(0, 0, session.canvasWidth, session.canvasHeight);
        g.setColor(0x000040);
        g.fillRect(x, y, w, h);
        if (framed) {
            g.setColor(0xFFFFFF);
            // The border is 1 pixel smaller so it stays inside the filled area.
            g.drawRect(x, y, w - 1, h - 1);
        }
        for (int i = 0; i < lines.length; i++) {
            // The name line is drawn in style 12, the record lines plain.
            session.drawText(g, lines[i], (session.canvasWidth - session.measureText(lines[i], 8, false)) >> 1, y + (session.lineSpacing >> 1) + i * session.lineSpacing, 0, i == 0 ? 12 : 8, 0, 0);
        }
    }
}

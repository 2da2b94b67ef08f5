/*
 * Paints every screen of the game and turns key presses into controls for the player's car. Until
 * setState is called, and while the stage is 3, it shows only an animated splash and then the
 * logo, and ignores keys. The splash is built from four rectangle tables read from the "/jd"
 * resource. They fade in layer by layer as fadeProgress rises with the time since
 * GameMIDlet.startTime. Later stages dispatch to RaceScreen drawing or to local screens. These
 * start with drawHeader and use its returned height as the first free y. Command overrides
 * remember the menu command so a hardware key can trigger it.
 */
package unnamed;

import com.lanredex.racing.client.midp.GameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
    /**
     * Null until setState; paint and keyPressed treat null like stage 3.
     */
    private RaceScreen state;

    private Image logo;

    private Image header;

    private int width;

    private int height;

    public String headline;

    public boolean dirty;

    private Command backCommand;

    private CommandListener commandListener;

    /**
     * Percentage (0 to 100) of the 3000 ms splash that has elapsed.
     */
    private int fadeProgress;

    /**
     * Splash shapes are placed relative to this point, 58 px left of the horizontal centre.
     */
    private int originX;

    private int originY;

    // 0: x
    // 1: y
    // 2: width
    // 3: height
    private byte[][] skylineShapes = new byte[71][4];

    private byte[][] farShapes = new byte[7][4];

    private byte[][] midShapes = new byte[10][4];

    private byte[][] nearShapes = new byte[15][4];

    public GameCanvas() {
        fadeProgress = 0;

        // Read order must match the resource: 71, 7, 10 and 15 rows of 4 bytes, 412 bytes in all.
        DataInputStream jd = new DataInputStream(getClass().getResourceAsStream("/jd"));
        readShapes(skylineShapes, jd);
        readShapes(farShapes, jd);
        readShapes(midShapes, jd);
        readShapes(nearShapes, jd);
        try {
            jd.close();
        } catch (IOException ex) {
        }

        originX = getWidth() / 2 - 58;
        originY = getHeight() / 2;

        width = getWidth();
        height = getHeight();

        dirty = true;

        logo = ImageLoader.loadImage("/logo.png");
    }

    /**
     * Fills row by row; on an IOException the remaining rows stay as they were, which is zero for
     * the fresh arrays passed by the constructor.
     */
    private void readShapes(byte[][] shapes, DataInputStream jd) {
        try {
            for (int i = 0; i < shapes.length; i++) {
                for (int j = 0; j < shapes[i].length; j++) {
                    shapes[i][j] = jd.readByte();
                }
            }
        } catch (IOException ex) {
        }
    }

    public void paint(Graphics g) {
        if (state == null || state.stage == 3) {
            if (GameMIDlet.startTime > 0) {
                long diff = System.currentTimeMillis() - GameMIDlet.startTime;

                if (diff < 3000) {
                    // For example, 1500 ms elapsed gives 100 * 1500 / 3000 = 50.
                    fadeProgress = (int) (100 * diff / 3000);
                    drawSplash(g);
                } else {
                    g.drawImage(logo, width / 2, 1, Graphics.TOP | Graphics.HCENTER);
                }
            }
            return;
        }

        // Stages not listed here paint nothing in this method.
        switch (state.stage) {
        case 5:
            state.paintRace(g);
            state.drawHud(g);
            break;

        case 8:
            // The logo is released once the stop-light stage is reached.
            logo = null;
            state.paintRace(g);
            state.drawStopLight(g);
            break;

        case 9:
            state.drawPlace(g, width, height);
            break;

        case 10:
            drawProgressBoxes(g);
            break;

        case 11:
            drawRaceStats(g);
            break;

        case 16:
            drawHighScores(g);
            break;

        case 95:
            drawCenteredMessage(g);
            break;

        case 96:
            drawGameOver(g);
            break;
        }
    }

    /**
     * Reserves maxLines lines from y. Multi-line wrapped text is drawn newline-terminated segment
     * by segment at a 2 px margin; single-line text is centred. Returns the larger of the reserved
     * end and the drawn end. For example, lineHeight 12, y 20 and maxLines 3 reserve up to 56;
     * four drawn lines would return 68.
     */
    private int drawWrappedText(Graphics g, String text, int y, int maxLines) {
        int lineHeight = state.smallFont.getHeight();
        int newY = y + maxLines * lineHeight;

        String wrapped = LocaleStrings.wrapText(text, state.smallFont, getWidth() - 4);
        // Trimming keeps a lone trailing newline from counting as a multi-line result.
        if (wrapped.trim().indexOf('\n') > -1) {
            int start = 0;
            int end = wrapped.indexOf('\n');

            while (end > -1) {
                g.drawSubstring(wrapped, start, end - start, 2, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
                start = end + 1;
                end = (start < wrapped.length() ? wrapped.indexOf('\n', start) : -1);
            }
        } else {
            // Integer halving: with 3 lines the text sits one line down, in the middle of the
            // block.
            g.drawString(text, getWidth() / 2, y + (maxLines / 2 * lineHeight), Graphics.TOP | Graphics.HCENTER);
        }

        return Math.max(y, newY);
    }

    /**
     * Clears the whole canvas to white. It needs the header image loaded by setState, and leaves
     * small black text selected for the caller.
     */
    private int drawHeader(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(header, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(state.smallFont);
        g.setColor(0x000000);

        return header.getHeight();
    }

    private void drawGameOver(Graphics g) {
        int y = drawHeader(g);
        // Splits the space below the header into thirds; the two lines are centred on the first
        // and second third marks.
        int extra = (getHeight() - y) / 3;

        g.setFont(state.largeFont);

        y += extra;
        g.drawString(LocaleStrings.gameOver, getWidth() / 2, y - state.largeFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString(LocaleStrings.congratulations, getWidth() / 2, y + extra - state.largeFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawCenteredMessage(Graphics g) {
        int y = drawHeader(g);
        y += (getHeight() - y) / 2;

        g.setFont(state.largeFont);

        g.drawString(LocaleStrings.gameOver, getWidth() / 2, y - state.largeFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Also used by the demo exit screen, so setState must have run before that screen paints.
     */
    public void drawPromptScreen(Graphics g) {
        int y = drawHeader(g);
        y = drawWrappedText(g, LocaleStrings.buy, y, 3);
        y += (getHeight() - y) / 2;

        g.setFont(state.largeFont);

        g.drawString(LocaleStrings.demoOver, getWidth() / 2, y - state.largeFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawHighScores(Graphics g) {
        int y = drawHeader(g);

        int lineHeight = state.smallFont.getHeight();
        // Title height plus a blank line plus five score rows, so the block can be centred
        // vertically.
        int totalHeight = state.largeFont.getHeight() + lineHeight * 6;

        y += (getHeight() - y - totalHeight) / 2;
        // The column width comes from a sample row; labels start at x, and scores right-align at x
        // plus that width.
        int left = state.smallFont.stringWidth("0 :  00000000");
        int x = getWidth() - left;
        x /= 2;

        int right = x + left;

        g.drawString(LocaleStrings.highScoreTitle, getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += state.largeFont.getHeight() + lineHeight;

        for (int i = 0; i < 5; i++) {
            g.drawString((i + 1) + " :", x, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(Integer.toString(state.highScores[i]), right, y, Graphics.TOP | Graphics.RIGHT);
            y += lineHeight;
        }
    }

    private void drawRaceStats(Graphics g) {
        int y = drawHeader(g);

        int lineHeight = state.smallFont.getHeight();
        // Seven rows of stats, centred as one block below the header.
        int totalHeight = lineHeight * 7;

        y += (getHeight() - y - totalHeight) / 2;
        int x = 2;
        int right = getWidth() - x;

        g.drawString(LocaleStrings.statsHigh, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(Integer.toString(state.highScores[0]), right, y, Graphics.TOP | Graphics.RIGHT);
        y += lineHeight;

        g.drawString(LocaleStrings.statsScore, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xff0000);
        g.drawString(Integer.toString(state.raceState.cars[0].score), right, y, Graphics.TOP | Graphics.RIGHT);
        g.setColor(0x000000);
        y += lineHeight;

        g.drawString(LocaleStrings.statsPosition, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(Integer.toString(state.raceState.cars[0].place), right, y, Graphics.TOP | Graphics.RIGHT);
        y += lineHeight;

        // Formats minutes and zero-padded seconds; for example, 125 s gives "2:05".
        int seconds = state.getElapsedTime() % 60;
        g.drawString(LocaleStrings.statsTime, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(
                (state.getElapsedTime() / 60) + ":" + (seconds / 10) + (seconds % 10),
                right,
                y,
                Graphics.TOP | Graphics.RIGHT
        );
        y += lineHeight;

        g.drawString(LocaleStrings.statsSpeed, x, y, Graphics.TOP | Graphics.LEFT);
        // Counts down one per elapsed second from 149 with a floor of 5; 100 s gives 49, and 200 s
        // gives 5.
        g.drawString(Integer.toString(Math.max(5, 149 - state.getElapsedTime())), right, y, Graphics.TOP | Graphics.RIGHT);
        y += lineHeight;

        g.drawString(LocaleStrings.statsRace, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(Integer.toString(state.levelIndex + 1), right, y, Graphics.TOP | Graphics.RIGHT);
        y += lineHeight;

        g.drawString(LocaleStrings.statsLives, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xff0000);
        g.drawString(Integer.toString(state.raceState.cars[0].lives), right, y, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawProgressBoxes(Graphics g) {
        int y = drawHeader(g);
        y = drawWrappedText(g, headline, y, 3);

        // The extra-life line is only shown while the race state is running.
        if (state.running) {
            // All six letters collected.
            if (state.countLetters() == 6) {
                y = drawWrappedText(g, LocaleStrings.extraLife, y, 2);
            } else {
                y = drawWrappedText(g, LocaleStrings.earnExtraLife, y, 2);
            }
        }

        // Centres a 7 * 15 = 105 px strip.
        int x = (getWidth() - 7 * 15) / 2;

        int top = y;
        // If the boxes would fall off the bottom, they are pinned 1 px above the bottom edge and
        // right-aligned with a 2 px margin.
        if (top + 15 > getHeight()) {
            top = getHeight() - 15 - 1;
            x = getWidth() - 7 * 15 - 2;
        }

        for (int i = 0; i < 6; i++) {
            // drawRect with 14 covers 15 px; a collected letter's image is inset 3 px inside its
            // box.
            g.drawRect(x, top, 14, 14);

            if (state.hasLetter(i)) {
                g.drawImage(state.letterImages[i], x + 2 + 1, top + 2 + 1, Graphics.TOP | Graphics.LEFT);
            }

            x += 18;
        }
    }

    public void addCommand(Command cmd) {
        super.addCommand(cmd);
        // Remembers the menu command so keyPressed can send it for key code -23.
        if (cmd.getLabel().equals(LocaleStrings.cmdMenu)) {
            backCommand = cmd;
        }
    }

    public void removeCommand(Command cmd) {
        if (cmd.getLabel().equals(LocaleStrings.cmdMenu)) {
            backCommand = null;
        }
        super.removeCommand(cmd);
    }

    public void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        commandListener = l;
    }

    public void showNotify() {
        // No serviceRepaints here: MicroEmulator calls showNotify before the canvas is current,
        // and on the first show its Display has no current screen to measure. The Display
        // repaints the canvas right after.
        repaint();
    }

    public void keyPressed(int keyCode) {
        if (state == null || state.stage == 3) {
            return;
        }

        // Key -23 fires the menu command directly, and the movement mapping below still runs for
        // the same key.
        if (backCommand != null && commandListener != null && keyCode == -23) {
            commandListener.commandAction(backCommand, this);
        }

        int action = getGameAction(keyCode);
        // Number keys 2, 4, 5, 6 and 8 override whatever game action the device mapped.
        switch (keyCode) {
        case KEY_NUM2:
            action = UP;
            break;

        case KEY_NUM4:
            action = LEFT;
            break;

        case KEY_NUM5:
            action = FIRE;
            break;

        case KEY_NUM6:
            action = RIGHT;
            break;

        case KEY_NUM8:
            action = DOWN;
            break;
        }

        // Only car 0, the player's car, is steered from the keypad.
        Controls controls = state.raceState.cars[0].controls;

        switch (action) {
        case UP:
            // Headings are 12 up, 8 left, 0 right and 4 down; UP also sets gear 1 and DOWN gear 2,
            // while FIRE changes nothing.
            controls.heading = 12;
            controls.gear = 1;
            break;

        case LEFT:
            controls.heading = 8;
            break;

        case RIGHT:
            controls.heading = 0;
            break;

        case DOWN:
            controls.heading = 4;
            controls.gear = 2;
            break;

        default:
            break;
        }
    }

    public void setState(RaceScreen state) {
        this.state = state;

        // Loaded here, so every screen built on drawHeader depends on setState having been called.
        header = ImageLoader.loadImage("/header.png");
    }

    public void drawSplash(Graphics g) {
        int x = g.getClipX();
        int y = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        final int steps[] = new int[4];

        g.setColor(255, 255, 255);
        g.fillRect(x, y, clipWidth, clipHeight);

        // Each layer fades over its own 10-point window (15–25, 45–55, 60–70 and 75–85), giving a
        // step from 0 to 10. For example, fadeProgress 50 gives steps 10, 5, 0, 0.
        if (fadeProgress < 15) {
            steps[0] = 0;
        } else if (fadeProgress >= 15 && fadeProgress <= 25) {
            steps[0] = fadeProgress - 15;
        } else {
            steps[0] = 10;
        }

        if (fadeProgress < 45) {
            steps[1] = 0;
        } else if (fadeProgress >= 45 && fadeProgress <= 55) {
            steps[1] = fadeProgress - 45;
        } else {
            steps[1] = 10;
        }

        if (fadeProgress < 60) {
            steps[2] = 0;
        } else if (fadeProgress >= 60 && fadeProgress <= 70) {
            steps[2] = fadeProgress - 60;
        } else {
            steps[2] = 10;
        }

        if (fadeProgress < 75) {
            steps[3] = 0;
        } else if (fadeProgress >= 75 && fadeProgress <= 85) {
            steps[3] = fadeProgress - 75;
        } else {
            steps[3] = 10;
        }

        // The skyline is skipped when the clip starts at originX + 40, and the other layers when
        // it starts at originX.
        if (x != originX + 40) {
            drawShapeLayer(g, skylineShapes, skylineShapes.length, 128, 128, 128, steps[0], 0);
        }

        if (x != originX) {
            drawShapeLayer(g, farShapes, farShapes.length, 46, 2, 118, steps[1], 1);
            drawShapeLayer(g, midShapes, midShapes.length, 117, 88, 165, steps[2], 1);
            drawShapeLayer(g, nearShapes, nearShapes.length, 192, 176, 224, steps[3], 1);
        }
    }

    private void drawShapeLayer(Graphics g, byte[][] shapes, int n, int r, int gr, int b, int step, int offset) {
        // Blends from white at step 0 to the full colour at step 10; r 128 at step 5 gives 128 + 5
        // * 127 / 10 = 191.
        g.setColor(r + (10 - step) * (255 - r) / 10, gr + (10 - step) * (255 - gr) / 10, b + (10 - step) * (255 - b) / 10);

        for (int i = 0; i < n; i++) {
            // An offset of 1 shifts the whole layer 40 px right and 35 px up.
            g.fillRect(originX + shapes[i][0] + 40 * offset, originY + shapes[i][1] - 35 * offset, shapes[i][2], shapes[i][3]);
        }
    }
}

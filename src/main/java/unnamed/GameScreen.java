/*
 * Draws the racing game's screens on a Canvas and turns key presses into controls for the player's
 * car. Until setModel supplies a RaceScreen, or while its stage is 3, paint shows a timed splash
 * made of four sets of filled rectangles read from the "/jd" resource, and then the logo. In every
 * other case it switches on model.stage, either handing drawing to the model or drawing a text
 * screen below the header image. setModel must run before any of those screens, because they read
 * the model's fonts and scores, and drawHeader needs the header image that setModel loads.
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

public class GameScreen
  extends Canvas
{
  /**
   * Null until setModel is called, which keeps paint on the splash and makes keyPressed ignore
   * input.
   */
  private RaceScreen model;
  private Image logo;
  private Image header;
  private int screenWidth;
  private int screenHeight;
  public String title;
  public boolean needsRepaint;
  private Command backCommand;
  private CommandListener commandListener;

  /**
   * Each row is x, y, width and height for one rectangle, filled in by readShapes in the
   * constructor.
   */
  private byte[][] skyShapes = new byte[71][4];
  private byte[][] hillShapes = new byte[7][4];
  private byte[][] mountainShapes = new byte[10][4];
  private byte[][] nearShapes = new byte[15][4];
  /**
   * Runs from 0 to 99 and is set by paint from the time passed since startup.
   */
  private int splashProgress = 0;

  /**
   * Splash anchor 58 px left of the horizontal centre, so a 240 px wide canvas gives 62.
   */
  private int originX;

  private int originY;

  public GameScreen()
  {
    DataInputStream input = new DataInputStream(
      getClass().getResourceAsStream("/jd")
    );

    // All four tables are read from one stream in this order, so the order must match the
    // resource: 71, 7, 10 and 15 rows of 4 bytes, 412 bytes in all.
    readShapes(skyShapes, input);
    readShapes(hillShapes, input);
    readShapes(mountainShapes, input);
    readShapes(nearShapes, input);
    try {
      input.close();
    }
    catch (IOException ex) {
    }

    originX = (getWidth() / 2 - 58);
    originY = (getHeight() / 2);

    // Width and height are taken once here, so paint keeps using them if the canvas size changes
    // later.
    screenWidth = getWidth();
    screenHeight = getHeight();
    needsRepaint = true;

    logo = ImageLoader.loadImage("/logo.png");
  }

  /**
   * Fills the array row by row; if a read fails, the IOException is swallowed and the cells not
   * yet read keep their default 0.
   */
  private void readShapes(byte[][] shapes, DataInputStream input)
  {
    try {
      for (int i = 0; i < shapes.length; i++)
        for (int j = 0; j < shapes[i].length; j++)
          shapes[i][j] = input.readByte();
    }
    catch (IOException ex) {
    }
  }

  public void paint(Graphics g)
  {
    // With no model, or in stage 3, the splash shows for 3000 ms after startTime, then the logo.
    // Nothing is drawn while startTime is still 0.
    if ((model == null) || (model.stage == 3)) {
      if (GameMIDlet.startTime > 0L) {
        long passed = System.currentTimeMillis() - GameMIDlet.startTime;
        if (passed < 3000L) {
          // For example, 1500 ms passed gives 100 × 1500 / 3000 = 50.
          splashProgress = (int)(100L * passed / 3000L);
          drawSplash(g);
        } else {
          g.drawImage(logo, screenWidth / 2, 1, 17);
        }

      }

      return;
    }
    switch (model.stage) {
    case 5:
      model.paintRace(g);
      model.drawHud(g);
      return;
    case 10:
      drawProgressBoxes(g);
      return;
    case 11:
      drawStats(g);
      return;
    case 8:
      // From stage 8 on, the logo reference is dropped.
      logo = null;
      model.paintRace(g);
      model.drawStopLight(g);
      return;
    case 95:
      drawCenteredMessage(g);
      return;
    case 96:
      drawResultScreen(g);
      return;
    case 16:
      drawHighScores(g);
      return;
    case 9:
      model.drawPlace(g, screenWidth, screenHeight);
      return;
    }
  }

  /**
   * Draws a string wrapped to the canvas width less 4 and returns the y below it, at least
   * linesPlanned font heights below the start. For example, y = 30, a font height of 12 and
   * linesPlanned = 3 give a minimum of 66, so two drawn lines (y = 54) still return 66.
   */
  private int drawWrappedText(Graphics g, String s, int y, int linesPlanned)
  {
    int fontHeight = this.model.smallFont.getHeight();
    int minY = y + linesPlanned * fontHeight;
    String s2 = LocaleStrings.wrapText(s, this.model.smallFont, getWidth() - 4);

    // A string whose only newlines are leading or trailing counts as one line.
    if (s2.trim().indexOf('\n') > -1) {
      int last = 0;
      int curr = s2.indexOf('\n');
      while (curr > -1) {
        // Each segment that ends in a newline is drawn at x = 2 with the TOP|LEFT anchor, and y
        // moves down one font height.
        g.drawSubstring(s2, last, curr - last, 2, y, 20);

        y += fontHeight;
        last = curr + 1;
        if (last < s2.length())
          curr = s2.indexOf('\n', last);
        else {
          curr = -1;
        }
      }
    }
    else g.drawString(s, getWidth() / 2, 
        y + linesPlanned / 2 * fontHeight, 17);

    return Math.max(y, minY);
  }

  /**
   * Clears the whole canvas to white, draws the header at the top left and leaves the small font
   * and black selected for later text, returning the header height as the top of the free area.
   */
  private int drawHeader(Graphics g) {
    g.setColor(16777215);
    g.fillRect(0, 0, getWidth(), getHeight());

    g.drawImage(this.header, 0, 0, 20);
    g.setFont(this.model.smallFont);
    g.setColor(0);
    return this.header.getHeight();
  }

  private void drawResultScreen(Graphics g) {
    int headerHeight = drawHeader(g);
    // The free area below the header is split into thirds, and the two lines are centred
    // vertically on the first and second boundaries.
    int firstText = (getHeight() - headerHeight) / 3;
    g.setFont(this.model.largeFont);
    g.drawString(LocaleStrings.gameOver, 
      getWidth() / 2, headerHeight + firstText - this.model.largeFont
      .getHeight() / 2, 17);
    g.drawString(LocaleStrings.congratulations, 
      getWidth() / 2, headerHeight + firstText + firstText - this.model.largeFont
      .getHeight() / 2, 17);
  }

  private void drawCenteredMessage(Graphics g) {
    int headerHeight = drawHeader(g);
    int firstText = headerHeight + (getHeight() - headerHeight) / 2;
    g.setFont(this.model.largeFont);
    g.drawString(LocaleStrings.gameOver, 
      getWidth() / 2, firstText - this.model.largeFont.getHeight() / 2, 17);
  }

  public void drawPromptScreen(Graphics g) {
    int headerHeight = drawHeader(g);
    int textBottom = drawWrappedText(g, LocaleStrings.buy, headerHeight, 3);
    // The large-font message is centred vertically in the space left below the wrapped text.
    int messageY = textBottom + (getHeight() - textBottom) / 2;
    g.setFont(this.model.largeFont);
    g.drawString(LocaleStrings.demoOver, 
      getWidth() / 2, messageY - this.model.largeFont.getHeight() / 2, 17);
  }

  private void drawHighScores(Graphics g) {
    int headerHeight = drawHeader(g);
    int rowHeight = this.model.smallFont.getHeight();
    // Block height is one small row plus the title plus five score rows, and yoffset centres that
    // block below the header.
    int firstRow = rowHeight + this.model.largeFont.getHeight();
    firstRow += rowHeight * 5;
    int yoffset = (getHeight() - headerHeight - firstRow) / 2;
    firstRow = headerHeight + yoffset;
    // The sample string sets the column width, so the ranks sit left-aligned and the scores
    // right-aligned (anchor 24) inside a centred column; highScores must hold at least five
    // entries.
    int maxWidth = this.model.smallFont.stringWidth("0 :  00000000");
    int x = (getWidth() - maxWidth) / 2;
    int x2 = x + maxWidth;
    g.drawString(LocaleStrings.highScoreTitle, 
      getWidth() / 2, firstRow, 17);
    int y = firstRow + (this.model.largeFont.getHeight() + rowHeight);
    for (int i = 0; i < 5; i++) {
      g.drawString(i + 1 + " :", x, y, 
        20);
      g.drawString(Integer.toString(this.model.highScores[i]), x2, 
        y, 24);
      y += rowHeight;
    }
  }

  private void drawStats(Graphics g) {
    int headerHeight = drawHeader(g);
    int rowHeight = this.model.smallFont.getHeight();
    // Seven rows are centred vertically under the header, with labels at x = 2 and values
    // right-aligned at width − 2.
    int y = headerHeight + (getHeight() - headerHeight - rowHeight * 7) / 2;
    int x = 2;
    int maxWidth = getWidth() - 2;
    g.drawString(LocaleStrings.statsHigh, x, y, 20);
    g.drawString(Integer.toString(this.model.highScores[0]), maxWidth, y, 24);
    y += rowHeight;
    g.drawString(LocaleStrings.statsScore, x, y, 20);
    g.setColor(16711680);
    g.drawString(Integer.toString(this.model.raceState.cars[0].score), maxWidth, y, 
      24);
    g.setColor(0);
    y += rowHeight;
    g.drawString(LocaleStrings.statsPosition, x, y, 20);
    g.drawString(Integer.toString(this.model.raceState.cars[0].place), maxWidth, 
      y, 24);
    y += rowHeight;
    int elapsedSecs = this.model.getElapsedTime() % 60;
    g.drawString(LocaleStrings.statsTime, x, y, 20);
    // Elapsed seconds are shown as m:ss, with tens and units printed separately so the seconds
    // keep two digits, for example 125 → 2:05.
    g.drawString(this.model.getElapsedTime() / 60 + ":" + elapsedSecs / 10 + elapsedSecs % 10, 
      maxWidth, y, 24);
    y += rowHeight;
    g.drawString(LocaleStrings.statsSpeed, x, y, 20);
    // The value falls by one per elapsed second from 149 and never drops below 5, for example 10 s
    // → 139.
    g.drawString(Integer.toString(Math.max(5, 149 - this.model.getElapsedTime())), 
      maxWidth, y, 24);
    y += rowHeight;
    g.drawString(LocaleStrings.statsRace, x, y, 20);
    g.drawString(Integer.toString(this.model.levelIndex + 1), maxWidth, y, 24);
    y += rowHeight;
    g.drawString(LocaleStrings.statsLives, x, y, 20);
    g.setColor(16711680);
    g.drawString(Integer.toString(this.model.raceState.cars[0].lives), maxWidth, y, 24);
  }

  /**
   * Draws the title and, during a running race, an extra-life line whose wording depends on
   * whether countLetters reaches 6, then a row of six letter boxes.
   */
  private void drawProgressBoxes(Graphics g)
  {
    int headerHeight = drawHeader(g);
    int titleHeight = drawWrappedText(g, title, headerHeight, 3);
    if (this.model.running) {
      if (this.model.countLetters() == 6) {
        titleHeight = drawWrappedText(g, LocaleStrings.extraLife, 
          titleHeight, 2);
      } else {
        titleHeight = drawWrappedText(g, LocaleStrings.earnExtraLife, 
          titleHeight, 2);
      }
    }
    // Six boxes at an 18 px pitch with the last one 15 px wide give 5 × 18 + 15 = 105.
    int badgeWidth = 105;
    int x = (getWidth() - badgeWidth) / 2;
    int y = titleHeight;
    // When the row would run past the bottom, it moves to the bottom-right corner with a 1 to 2 px
    // margin.
    if (y + 15 > getHeight()) {
      x = getWidth() - badgeWidth - 2;
      y = getHeight() - 15 - 1;
    }
    for (int i = 0; i < 6; i++) {
      g.drawRect(x, y, 14, 14);
      if (this.model.hasLetter(i))
        g.drawImage(this.model.letterImages[i], x + 2 + 1, y + 2 + 1, 20);
      x += 18;
    }
  }

  /**
   * Commands are matched by label, so any command labelled cmdMenu becomes the one that keyPressed
   * fires.
   */
  public void addCommand(Command cmd)
  {
    super.addCommand(cmd);
    if (cmd.getLabel().equals(LocaleStrings.cmdMenu))
      backCommand = cmd;
  }

  public void removeCommand(Command cmd)
  {
    if (cmd.getLabel().equals(LocaleStrings.cmdMenu))
      backCommand = null;
    super.removeCommand(cmd);
  }

  public void setCommandListener(CommandListener listener) {
    super.setCommandListener(listener);
    commandListener = listener;
  }

  /**
   * The numeric keys 2, 4, 5, 6 and 8 override the device's game action, and the result sets the
   * heading and gear of car 0's Controls.
   */
  public void keyPressed(int keyCode)
  {
    int gameAction = getGameAction(keyCode);
    if ((model == null) || (model.stage == 3)) {
      return;
    }
    // The remembered menu command is sent to the listener only when both are set, and the key is
    // then still handled below.
    if ((backCommand != null) && (commandListener != null) && 
      (keyCode == -23)) {
      commandListener.commandAction(backCommand, this);
    }
    switch (keyCode) {
    case KEY_NUM2:
      gameAction = UP;
      break;
    case KEY_NUM8:
      gameAction = DOWN;
      break;
    case KEY_NUM4:
      gameAction = LEFT;
      break;
    case KEY_NUM5:
      gameAction = FIRE;
      break;
    case KEY_NUM6:
      gameAction = RIGHT;
    }

    Controls controls = this.model.raceState.cars[0].controls;
    switch (gameAction) {
    case DOWN:
      // Headings go 0 right, 4 down, 8 left and 12 up; down also sets gear 2 and up sets gear 1,
      // while left and right leave gear unchanged.
      controls.heading = 4;
      controls.gear = 2;
      break;
    case RIGHT:
      controls.heading = 0;
      break;
    case UP:
      controls.heading = 12;
      controls.gear = 1;
      break;
    case LEFT:
      controls.heading = 8;
      break;
    case FIRE:
      break;
    default:
      // Key code 0 with no game action sets stage 50 and repaints at once.
      if ((this.model != null) && (keyCode == 0)) {
        this.model.stage = 50;
        repaint();
        serviceRepaints();
      }
    }
  }

  /**
   * Also loads the header image, so all the header-based screens depend on this call.
   */
  public void setModel(RaceScreen state) {
    this.model = state;
    this.header = ImageLoader.loadImage("/header.png");
  }

  public void drawSplash(Graphics g) {
    int alpha = 10;

    int startX = g.getClipX();
    int startY = g.getClipY();
    int width = g.getClipWidth();
    int height = g.getClipHeight();
    int[] opacities = new int[4];

    g.setColor(255, 255, 255);
    g.fillRect(startX, startY, width, height);

    // Each layer fades in over a 10-point window starting at 15, 45, 60 or 75, reaching full
    // strength 10; at progress 50, for example, the values are 10, 5, 0 and 0.
    if (this.splashProgress < 15)
      opacities[0] = 0;
    else if ((this.splashProgress >= 15) && (this.splashProgress <= 25))
      opacities[0] = (this.splashProgress - 15);
    else {
      opacities[0] = alpha;
    }
    if (this.splashProgress < 45)
      opacities[1] = 0;
    else if ((this.splashProgress >= 45) && (this.splashProgress <= 55))
      opacities[1] = (this.splashProgress - 45);
    else {
      opacities[1] = alpha;
    }
    if (this.splashProgress < 60)
      opacities[2] = 0;
    else if ((this.splashProgress >= 60) && (this.splashProgress <= 70))
      opacities[2] = (this.splashProgress - 60);
    else {
      opacities[2] = alpha;
    }
    if (this.splashProgress < 75)
      opacities[3] = 0;
    else if ((this.splashProgress >= 75) && (this.splashProgress <= 85))
      opacities[3] = (this.splashProgress - 75);
    else {
      opacities[3] = alpha;
    }
    // The layers are skipped when the clip's left edge equals one of the two anchor x positions:
    // the grey layer at originX + 40, the other three at originX.
    if (startX != this.originX + 40) {
      drawShapes(g, this.skyShapes, this.skyShapes.length, 
        128, 128, 128, opacities[0], 0);
    }
    if (startX != this.originX) {
      drawShapes(g, this.hillShapes, this.hillShapes.length, 
        46, 2, 118, opacities[1], 1);
      drawShapes(g, this.mountainShapes, this.mountainShapes.length, 
        117, 88, 165, opacities[2], 1);
      drawShapes(g, this.nearShapes, this.nearShapes.length, 
        192, 176, 224, opacities[3], 1);
    }
  }

  /**
   * Only the first lenShapes rows are drawn; direction 1 moves the whole set 40 px right and 35 px
   * up.
   */
  private void drawShapes(Graphics g, byte[][] shapes, int lenShapes, int r, int gr, int b, int skew, int direction)
  {
    // Blend from white towards the given colour as skew goes from 0 to 10
    int cr = (255 - r) * (10 - skew) / 10 + r;
    // For example, r = 46 with skew 5 gives 209 × 5 / 10 + 46 = 150, half way to white.
    int cg = (255 - gr) * (10 - skew) / 10 + gr;
    int cb = (255 - b) * (10 - skew) / 10 + b;
    g.setColor(cr, cg, cb);
    for (int i = 0; i < lenShapes; i++)
      g.fillRect(this.originX + shapes[i][0] + 40 * direction, 
        this.originY + shapes[i][1] - 35 * direction, shapes[i][2], 
        shapes[i][3]);
  }
}

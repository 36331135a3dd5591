/*
 * Runs the game's modal screens on top of GameCanvas: a three-entry menu, framed or full-screen
 * text boxes, a high-score table, timed picture and game-over screens, name entry and a wait
 * notice. runDialog, runDialogWithImage and runTextInput each build an instance and store it in
 * canvas.dialog. They then block in loop() until running turns false, read the outcome and clear
 * the field; runWait instead paints once and joins a worker thread. The private constructor fixes
 * the layout, the wrapped rows and whether text scrolls, and loop() then calls update() in fixed
 * 30 ms ticks and repaints the canvas. screenType picks the layout and timing, mode picks how keys
 * close the dialog, and input, fonts, texts, scores and the name buffer are static state shared
 * with GameCanvas.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.alexa.GameMIDlet;

public final class Dialog
{

  /**
   * Indices into GameCanvas.texts for the menu labels, drawn top to bottom; menuCount is taken
   * from this array's length.
   */
  private int[] menuItems = { 30, 17, 31 };

  /**
   * Decides what the keyPressCount slots 4, 5, 12 and 6 do in update and handleKeys; mode 2 also
   * hides the soft keys.
   */
  public int mode = 0;
  /**
   * Highlighted menu row, 0 to menuCount − 1; in mode 5 it becomes result.
   */
  private int selected;

  /**
   * True when the content is taller than the visible area; it enables the scroll keys, held-key
   * scrolling and the scroll arrows.
   */
  public boolean scrolling = false;

  public int scrollOffset = 0;

  public int visibleRows = 0;

  /**
   * Set only for screen types 4 and 5; type 5 times its 2000 ms fade from it.
   */
  public long startTime;

  /**
   * Layout values set once by the constructor for each screen type; screen type 6 returns before
   * setting them, so it keeps these defaults.
   */
  public int boxHeight = 0;

  public int boxWidth = 88;
  /**
   * Alpha of the game-over overlay, recomputed on each tick during the first 2000 ms of screen
   * type 5.
   */
  public int fadeAlpha;
  public int top = 0;

  public int innerWidth = 0;

  public int left = 0;

  public int innerHeight = 0;

  /**
   * Y of the first text row: first top + 10, then moved so that the whole rows shown sit centred
   * in innerHeight.
   */
  public int innerTop = 0;

  public int inputY = 0;
  public char[] title = "".toCharArray();
  public char[] text = "".toCharArray();
  /**
   * Line breaks of text from renderer.wrapLines; its length drives the content height and the
   * scroll limit.
   */
  public short[][] rows;
  public int screenType = 0;
  public ScrollText renderer;
  public GameCanvas canvas;
  /**
   * Value that runDialog returns; it stays 0 unless a key handler sets it.
   */
  public int result = 0;

  public int maxScroll = 0;
  public boolean acceptsInput = false;

  private byte menuCount = (byte)this.menuItems.length;

  /**
   * Mask passed to GameCanvas.drawSoftKeys; in mode 4 its bit 0 also gates accepting the name.
   */
  public int softKeys;

  public Image image;

  /**
   * Held scroll direction: 1 scrolls back, 2 forward, -1 none; update repeats it on each tick
   * until handleKeys sees the keys released.
   */
  public int pendingAction = -1;

  /**
   * loop() runs while this is true, and the key handlers clear it to close the dialog.
   */
  private boolean running;

  /**
   * Outlines the title strip at (13, 20), a 52-pixel bar below it and the 100 × 102 content box at
   * (13, 37) that framed text is clipped to.
   */
  private static void drawFrame(Graphics graphics)
  {
    graphics.setColor(-12990985);
    graphics.drawRect(13, 20, 100, 11);
    graphics.drawRect(37, 31, 52, 6);
    graphics.drawRect(13, 37, 100, 102);
  }

  /**
   * Boxes a menu entry 11 pixels high and runs a line from its middle row (y + 5) out to x = 14 on
   * the left and x = 112 on the right.
   */
  private static void drawSelection(Graphics graphics, int x, int y, int width) {
    graphics.setColor(-12990985);
    graphics.drawRect(x, y, width, 11);
    graphics.drawLine(14, y + 5, x, y + 5);
    graphics.drawLine(x + width, y + 5, 112, y + 5);
  }

  private final void paintMenu(Graphics graphics)
  {
    // Entries start at y = 50 and step 15, so the three items sit at 50, 65 and 80.
    int itemY = 50;
    // Precedence makes this (11 − lineHeight) >> 1, which centres a text line in the 11-pixel
    // selection box; a 7-pixel font gives 2, so the first box starts at y = 48.
    int boxInset = 11 - GameCanvas.font.lineHeight >> 1;

    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 160);

    drawFrame(graphics);

    if ((this.title != null) && (!this.title.equals("")))
      this.renderer.drawLines(graphics, this.title, 13, 20, 100, 11, Graphics.HCENTER | Graphics.VCENTER);
    String soundState;
    int k;
    if (GameMIDlet.soundOn)
      soundState = GameCanvas.texts[19];
    else
      soundState = GameCanvas.texts[20];

    for (k = 0; k < this.menuCount; k++) {
      if (k == this.selected) drawSelection(graphics, 23, itemY - boxInset, 78);

      graphics.setClip(0, 0, 128, 160);

      // the second entry of a three-item menu carries the sound state
      if ((this.menuCount == 3) && (k == 1)) this.renderer.drawTextLine(graphics, new StringBuffer().append(GameCanvas.texts[this.menuItems[k]]).append(" ").append(soundState).toString(), 64, itemY, Graphics.TOP | Graphics.HCENTER);
      else this.renderer.drawTextLine(graphics, GameCanvas.texts[this.menuItems[k]], 64, itemY, Graphics.TOP | Graphics.HCENTER);

      itemY += 15;
    }

    graphics.setClip(0, 0, 128, 160);
    // Draws the texts[32] footer at x = 2, lineHeight + 3 pixels above the bottom edge.
    GameCanvas.font.drawTextLine(graphics, GameCanvas.texts[32], 2, 160 - (GameCanvas.font.lineHeight + 3), Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Types 1, 4, 5 and 6 return from their own case, and 4, 5 and 6 draw no soft keys; type 3 and
   * the framed default reach drawSoftKeys at the end unless mode is 2.
   */
  public final void paint(Graphics graphics)
  {
    switch (this.screenType) {
    case 6:
      paintMenu(graphics);
      return;
    case 1:
      // Rows are laid out from y = 37 and shifted up by scrollOffset; each record takes a 24-pixel
      // box plus a 2-pixel gap.
      int rowY = 37 - this.scrollOffset;
      // Starting from 0 means a first record ranked above 1 is also preceded by an ellipsis row.
      int lastRank = 0;
      graphics.setClip(0, 0, 128, 160);

      drawFrame(graphics);

      if ((this.title != null) && (!this.title.equals("")))
        this.renderer.drawLines(graphics, this.title, 13, 20, 100, 11, Graphics.HCENTER | Graphics.VCENTER);
      if (GameCanvas.scores == null)
      {
        GameCanvas.font.drawText(graphics, "NO RECORDS", 0, 0, 128, 160, Graphics.HCENTER | Graphics.VCENTER);
      }
      else
      {
        // Clips the rows to the content box so that scrolled rows stay out of the title area.
        graphics.setClip(13, 37, 100, 102);

        for (int i1 = 0; i1 < GameCanvas.scores.length; i1++)
        {
          graphics.setColor(-12990985);
          graphics.drawRect(13, rowY, 100, 24);

          int rank = GameCanvas.scores[i1].rank;

          // a gap in the ranks is shown as an ellipsis row
          if (rank > lastRank + 1)
          {
            GameCanvas.font.drawText(graphics, ". . .", 13, rowY, 100, 24, Graphics.HCENTER | Graphics.VCENTER);
            rowY += 24;
          }

          String code = GameCanvas.scores[i1].code;
          String name = GameCanvas.scores[i1].name;
          long points = GameCanvas.scores[i1].score;

          // The player's own entry, matched by name against GameMIDlet.userName, gets a full-width
          // highlight under its text.
          if (GameMIDlet.userName.toString().equals(name))
          {
            graphics.setColor(-15376720);
            graphics.fillRect(0, rowY, 128, 24);
          }

          GameCanvas.font.drawText(graphics, Integer.toString(rank), 16, rowY + 3, 21, 8, Graphics.HCENTER | Graphics.VCENTER);
          GameCanvas.font.drawText(graphics, code, 48, rowY + 3, 13, 8, Graphics.HCENTER | Graphics.VCENTER);
          // The name is drawn with no letter gap to fit its 43-pixel field, and the gap is put
          // back afterwards because the font is shared.
          byte savedCharGap = GameCanvas.font.charGap;
          GameCanvas.font.charGap = 0;
          GameCanvas.font.drawText(graphics, name, 42, rowY + 14, 43, 8, Graphics.HCENTER | Graphics.VCENTER);
          GameCanvas.font.charGap = savedCharGap;

          // Appending to an empty string turns the long score into decimal text, right-aligned at
          // x = 111.
          GameCanvas.font.drawTextLine(graphics, new StringBuffer().append("").append(points).toString(), 111, rowY + 3, Graphics.TOP | Graphics.RIGHT);

          lastRank = rank;
          rowY += 26;
        }
      }

      if (this.scrolling) {
        drawScrollArrows(graphics, -13925469);
      }
      // Mode 2 draws no soft keys, as in the wait notice from runWait.
      if (this.mode != 2) {
        GameCanvas.drawSoftKeys(graphics, this.softKeys);
      }
      return;
    case 4:
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);

      // Precedence makes the y (160 − height) >> 1, which centres the picture vertically; a
      // 100-pixel image lands at y = 30.
      graphics.drawImage(this.image, 0, 160 - this.image.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);

      // Pixel scrolling: with a pitch of lineHeight + lineGap, say 10, a scrollOffset of 23 starts
      // at row 2 and draws it 3 pixels above innerTop, then shows visibleRows rows from there.
      this.renderer.drawLineRange(graphics, this.text, this.rows, this.left, this.innerTop - this.scrollOffset % (this.renderer.lineHeight + this.renderer.lineGap), this.innerWidth - 5, 1, this.scrollOffset / (this.renderer.lineHeight + this.renderer.lineGap), this.visibleRows);

      GameCanvas.font.drawTextLine(graphics, GameCanvas.texts[32], 2, 160 - (GameCanvas.font.lineHeight + 3), Graphics.TOP | Graphics.LEFT);
      return;
    case 5:
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);

      graphics.drawImage(this.image, 0, 160 - this.image.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);

      // Covers the picture with an overlay built from fadeAlpha, which update steps over the first
      // 2000 ms.
      graphics.drawImage(LevelScreen.createSolidImage(128, this.image.getHeight(), this.fadeAlpha, 0), 0, 160 - this.image.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);

      GameCanvas.font.drawText(graphics, "GAME OVER", 0, 0, 128, 160, Graphics.HCENTER | Graphics.VCENTER);
      GameCanvas.font.drawTextLine(graphics, GameCanvas.texts[32], 2, 160 - (GameCanvas.font.lineHeight + 3), Graphics.TOP | Graphics.LEFT);
      return;
    case 3:
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);

      if ((this.title != null) && (!this.title.equals("")))
        this.renderer.drawLines(graphics, this.title, 13, 20, 100, 11, Graphics.HCENTER | Graphics.VCENTER);
      // Screen type 3 clips text to its own inner area instead of the framed content box.
      graphics.setClip(this.left, this.innerTop, this.innerWidth, this.innerHeight);

      switch (this.mode) {
      case 0:
      case 1:
      case 2:
        // Scrolling text is drawn row by row from scrollOffset, as in screen type 4; otherwise it
        // is centred both ways.
        if (this.scrolling)
          this.renderer.drawLineRange(graphics, this.text, this.rows, this.left, this.innerTop - this.scrollOffset % (this.renderer.lineHeight + this.renderer.lineGap), this.innerWidth - 5, 1, this.scrollOffset / (this.renderer.lineHeight + this.renderer.lineGap), this.visibleRows);

        else this.renderer.drawLines(graphics, this.text, this.left, this.innerTop, this.innerWidth, this.innerHeight, Graphics.HCENTER | Graphics.VCENTER);

        break;
      case 4:
        this.renderer.drawLines(graphics, this.text, this.left, this.innerTop, this.innerWidth, this.innerHeight, Graphics.TOP | Graphics.HCENTER);

        break;
      }

      graphics.setClip(0, 0, 128, 160);

      switch (this.mode) {
      case 4:
        // Mode 4 outlines a 100 × 15 input box at inputY and centres the current
        // GameCanvas.nameBuffer text in it.
        graphics.drawRect(13, this.inputY, 100, 15);

        this.renderer.drawText(graphics, GameCanvas.nameBuffer.toString(), 4, this.inputY, 120, 16, Graphics.HCENTER | Graphics.VCENTER);
      }

      if (this.scrolling) drawScrollArrows(graphics, -13925469);

      if (this.mode == 2) return;

      break;
    // Framed layout for screen types 0, 2 and any other type without its own case.
    default:
      graphics.setClip(0, 0, 128, 160);

      drawFrame(graphics);

      if ((this.title != null) && (!this.title.equals("")))
        this.renderer.drawLines(graphics, this.title, 13, 20, 100, 11, Graphics.HCENTER | Graphics.VCENTER);
      graphics.setClip(13, 37, 100, 102);

      switch (this.mode) {
      case 4:
        this.renderer.drawLines(graphics, this.text, this.left, this.innerTop, this.innerWidth, this.innerHeight, Graphics.TOP | Graphics.HCENTER);

        break;
      case 0:
      case 1:
      case 2:
        if (this.scrolling)
          this.renderer.drawLineRange(graphics, this.text, this.rows, this.left, this.innerTop - this.scrollOffset % (this.renderer.lineHeight + this.renderer.lineGap), this.innerWidth, 1, this.scrollOffset / (this.renderer.lineHeight + this.renderer.lineGap), this.visibleRows);

        else this.renderer.drawLines(graphics, this.text, this.left, this.innerTop, this.innerWidth, this.innerHeight, Graphics.HCENTER | Graphics.VCENTER);

        break;
      }

      graphics.setClip(0, 0, 128, 160);

      switch (this.mode) {
      case 4:
        graphics.drawRect(13, this.inputY, 100, 15);

        this.renderer.drawText(graphics, GameCanvas.nameBuffer.toString(), 4, this.inputY, 120, 16, Graphics.HCENTER | Graphics.VCENTER);
      }

      if (this.scrolling) drawScrollArrows(graphics, -13925469);

      if (this.mode == 2) return;

      break;
    }

    GameCanvas.drawSoftKeys(graphics, this.softKeys);
  }

  /**
   * Draws an upward and a downward triangle side by side near the bottom centre, each made of 5
   * horizontal lines; it resets the clip itself.
   */
  public static final void drawScrollArrows(Graphics graphics, int color)
  {
    graphics.setColor(color);
    graphics.setClip(0, 0, 128, 160);

    for (int i = 0; i < 5; i++) {
      int lineLength = 9 - 2 * i;

      // Precedence gives ((128 − (lineLength + 2)) >> 1) − 4; for i = 0 that is (117 >> 1) − 4 =
      // 54 for a 9-pixel line, and each later line is 2 pixels shorter and starts 1 further right,
      // so it stays centred.
      int lineX = (128 - (lineLength + 2) >> 1) - 4;

      // Left triangle: y = 150 − i, so the 9-pixel line is at 150 and the 1-pixel tip at 146.
      graphics.drawLine(lineX, 145 - i + 5, lineX + lineLength, 145 - i + 5);

      // Right triangle, 11 pixels over: y = 145 + i, widest at 145 with its tip at 149.
      graphics.drawLine(lineX + 11, 145 + i, lineX + lineLength + 11, 145 + i);
    }
  }

  /**
   * Blocks the calling thread until the dialog closes; canvas.dialog points at the dialog only
   * while it runs.
   */
  public static final int runDialog(int mode, int screenType, char[] text, char[] title, ScrollText renderer, GameCanvas canvas, int softKeys)
  {
    canvas.dialog = new Dialog(mode, screenType, text, title, renderer, canvas, softKeys);

    canvas.dialog.loop();

    int choice = canvas.dialog.result;
    canvas.dialog = null;

    LevelScreen.collectGarbage();

    return choice;
  }

  /**
   * Same flow as runDialog, but sets image before the loop starts; paint draws image for screen
   * types 4 and 5, so those types use this entry point.
   */
  public static final int runDialogWithImage(int mode, int screenType, char[] text, char[] title, ScrollText renderer, GameCanvas canvas, int softKeys, Image image)
  {
    canvas.dialog = new Dialog(mode, screenType, text, title, renderer, canvas, softKeys);

    canvas.dialog.image = image;

    canvas.dialog.loop();

    int choice = canvas.dialog.result;
    canvas.dialog = null;

    LevelScreen.collectGarbage();

    return choice;
  }

  /**
   * Runs name entry as mode 4 on screen type 2 and returns whatever GameCanvas.nameBuffer holds
   * when the loop ends; backspace on an empty buffer ends the dialog, so an empty string comes
   * back.
   */
  public static final String runTextInput(char[] text, char[] title, ScrollText renderer, GameCanvas canvas)
  {
    GameCanvas.nameEntryMode = true;

    // Starts from an empty buffer so that an earlier name is not carried over.
    if (GameCanvas.nameBuffer.length() > 0) GameCanvas.nameBuffer.delete(0, GameCanvas.nameBuffer.length());

    canvas.dialog = new Dialog(4, 2, text, title, renderer, canvas, 4);

    canvas.dialog.loop();

    GameCanvas.nameEntryMode = false;
    canvas.dialog = null;

    LevelScreen.collectGarbage();

    return GameCanvas.nameBuffer.toString();
  }

  /**
   * Shows a notice without loop(): it forces one paint, then blocks in worker.join() until the
   * worker ends, and no update runs meanwhile. Mode 2 with mask -1 draws no soft keys, and the
   * InterruptedException from join propagates.
   */
  public static void runWait(char[] text, ScrollText renderer, Thread worker, GameCanvas canvas) throws Exception {
    canvas.dialog = new Dialog(2, 0, text, "".toCharArray(), renderer, canvas, -1);

    canvas.repaint();

    // serviceRepaints makes the paint happen now, before join blocks this thread.
    canvas.serviceRepaints();

    worker.join();

    canvas.dialog = null;

    System.gc();
  }

  /**
   * Computes the layout once: box geometry, wrapped rows, content height, whether to scroll, how
   * many rows show and where the first one sits.
   */
  private Dialog(int mode, int screenType, char[] text, char[] title, ScrollText renderer, GameCanvas canvas, int softKeys)
  {
    this.mode = mode;
    this.screenType = screenType;
    this.text = text;
    this.title = title;
    // The cast to byte keeps -1 as -1.
    this.softKeys = ((byte)softKeys);
    this.renderer = renderer;
    this.canvas = canvas;

    switch (this.screenType) {
    case 1:
    case 2:
    case 0:
    case 4:
      this.boxHeight = 102;
      // This gives boxWidth 100, innerWidth 80 and inputY 37 + 51 = 88.
      this.boxWidth = this.boxHeight - 2;

      this.top = 37;

      // Text starts 10 pixels inside the box edge at x = 13.
      this.left = 23;
      this.innerTop = (this.top + 10);

      this.innerWidth = (this.boxWidth - 20);
      this.inputY = (this.top + (this.boxHeight >> 1));
      break;
    case 3:
      this.rows = renderer.wrapLines(text, this.innerWidth);
      // Screen type 3 uses the whole 128 × 160 screen with no inset.
      this.boxHeight = 160;
      this.top = 0;
      this.left = 0;
      this.innerTop = 0;
      this.innerWidth = 128;
      break;
    case 6:
      this.acceptsInput = true;
      this.scrolling = false;
      return;
    }

    // timed screens take no input until they have run their course
    if ((this.screenType != 5) && (this.screenType != 4)) {
      this.acceptsInput = true;
    } else {
      this.startTime = System.currentTimeMillis();
      this.acceptsInput = false;
    }

    // Twenty pixels of padding: 82 for framed boxes, 140 for screen type 3.
    this.innerHeight = (this.boxHeight - 20);

    if ((this.title != null) && (this.screenType == 1))
    {
      this.innerTop += 2;
      this.innerHeight -= 2;
    }

    if (this.text != null) {
      this.rows = renderer.wrapLines(this.text, this.innerWidth);
    }

    int contentHeight = 0;

    switch (this.screenType) {
    case 1:
      // Without GameCanvas.scores nothing scrolls and paint shows NO RECORDS. n records take
      // n·24 + (n−1)·2 pixels; for example, 5 records need 128, so maxScroll is 26.
      if (GameCanvas.scores == null) {
        break;
      }
      contentHeight = GameCanvas.scores.length * 24 + (GameCanvas.scores.length - 1) * 2;

      this.maxScroll = (GameCanvas.scores.length * 24 + (GameCanvas.scores.length - 1) * 2 - 102);

      // When GameCanvas.scoreCount exceeds the records held, the limit grows by one 24-pixel row.
      if (GameCanvas.scoreCount > GameCanvas.scores.length) {
        this.maxScroll += 24;
      }

      if (this.maxScroll > this.boxHeight) {
        this.scrolling = true;
      }
      else
        this.scrolling = false;
      break;
    default:
      // No gap follows the last row: 9 rows of an 8-pixel font with a 2-pixel gap need 9·10 − 2 =
      // 88 pixels, more than the framed innerHeight of 82.
      contentHeight = this.rows.length * (this.renderer.lineHeight + this.renderer.lineGap) - this.renderer.lineGap;
    }

    this.pendingAction = -1;

    // This test also covers the high-score table, so it scrolls whenever its content exceeds
    // innerHeight, even where the maxScroll test above set scrolling to false.
    if (contentHeight > this.innerHeight) {
      this.scrolling = true;
    }

    // With a pitch of 10, 82 / 10 gives 8 whole rows.
    this.visibleRows = (this.innerHeight / (this.renderer.lineHeight + this.renderer.lineGap));

    // Centres the block of visibleRows rows, moved down by lineGap when scrolling: 47 + 41 − 40 =
    // 48, or 50 with a 2-pixel gap.
    if (this.scrolling)
      this.innerTop = (this.innerTop + (this.innerHeight >> 1) - (this.visibleRows * (this.renderer.lineHeight + this.renderer.lineGap) >> 1) + this.renderer.lineGap);
    else
      this.innerTop = (this.innerTop + (this.innerHeight >> 1) - (this.visibleRows * (this.renderer.lineHeight + this.renderer.lineGap) >> 1));
  }

  /**
   * One 30 ms tick: timed effects, mode-4 soft keys, menu keys or handleKeys once acceptsInput is
   * on, then a held scroll.
   */
  private void update()
  {
    switch (this.screenType)
    {
    case 4:
      // Screen type 4 scrolls itself one pixel per tick; advance turns acceptsInput on when the
      // last rows come into view.
      advance();
      break;
    case 5:
      long elapsed = System.currentTimeMillis() - this.startTime;

      if (elapsed > 2000L) {
        this.acceptsInput = true;
      } else
        this.fadeAlpha = LevelScreen.lerp(255, 0, elapsed, 2000L);

    }

    switch (this.mode)
    {
    case 4:
      // Only mask 9 (three or more characters) has the low bit set, which handleKeys requires
      // before it accepts the name.
      if (GameCanvas.nameBuffer.length() == 0)
        this.softKeys = 4;
      else if (GameCanvas.nameBuffer.length() < 3)
        this.softKeys = 8;
      else if (GameCanvas.nameBuffer.length() >= 3) this.softKeys = 9;

    }

    if (this.acceptsInput)
    {
      switch (this.screenType) {
      case 6:
        if (GameCanvas.keyPressCount[0] > 0 || GameCanvas.keyPressCount[9] > 0)
        {
          // Slots 0 or 9 move to the previous entry and stop at 0 without wrapping.
          this.selected -= 1;

          if (this.selected < 0)
            this.selected = 0;
        }
        else if ((GameCanvas.keyPressCount[1] > 0) || (GameCanvas.keyPressCount[15] > 0)) {
          // Slots 1 or 15 wrap around: with 3 entries, index 2 goes to 0.
          this.selected = ((this.selected + 1) % this.menuCount);
        }

        // Mode 0 closes with result left at 0, mode 1 returns 1, and mode 5 returns the
        // highlighted index, except for the sound entry.
        if ((GameCanvas.keyPressCount[5] > 0) || (GameCanvas.keyPressCount[4] > 0) || (GameCanvas.keyPressCount[12] > 0))
        {
          switch (this.mode)
          {
          case 0:
            this.running = false;
            break;
          case 1:
            this.result = 1;
            this.running = false;
            break;
          case 5:
            // The sound entry toggles GameMIDlet.soundOn and keeps the menu open; turning it on
            // starts GameCanvas.gameMusic, and turning it off stops every player.
            if ((this.menuCount == 3) && (this.selected == 1)) {
              GameMIDlet.soundOn = !GameMIDlet.soundOn;

              // Must match soundOn, since startPlayer does nothing while enabled is false.
              SoundManager.getInstance().enabled = GameMIDlet.soundOn;

              if (GameMIDlet.soundOn)
              {
                SoundManager.getInstance().startPlayer(GameCanvas.gameMusic);
              }
              else {
                SoundManager.getInstance().stopAll();
              }
            }
            else
            {
              this.result = this.selected;
              this.running = false;
            }

            break;
          }

        }

        // Mode 5 returns 0 here, the same value as choosing the first entry.
        if (GameCanvas.keyPressCount[6] > 0)
          switch (this.mode) {
          case 0:
            this.running = false;
            break;
          case 1:
            this.result = 2;
            this.running = false;
            break;
          case 5:
            this.result = 0;
            this.running = false;
          }

        break;
      }
    }

    // Screen type 6 handled its keys above; other screens go through handleKeys only once
    // acceptsInput is on.
    switch (this.screenType) {
    case 6:
      break;
    default:
      if (this.acceptsInput) {
        handleKeys();
      }
      break;
    }

    // keep scrolling while the key is held
    if (this.scrolling)
    {
      if (this.pendingAction == 1) {
        retreat();
      }
      else if (this.pendingAction == 2)
        advance();
    }
  }

  private void handleKeys()
  {
    // Releasing all four scroll keys clears the held direction, so update stops repeating it.
    if ((this.scrolling) && (!GameCanvas.keyDown[0]) && (!GameCanvas.keyDown[9]) && (!GameCanvas.keyDown[1]) && (!GameCanvas.keyDown[15]))
    {
      this.pendingAction = -1;
    }

    // A fresh press scrolls one pixel at once and records the direction for update to repeat;
    // slots 0 and 9 win if both directions are pressed.
    if ((this.scrolling) && ((GameCanvas.keyPressCount[0] > 0) || (GameCanvas.keyPressCount[9] > 0)))
    {
      this.pendingAction = 1;
      retreat();
    }
    else if ((this.scrolling) && ((GameCanvas.keyPressCount[1] > 0) || (GameCanvas.keyPressCount[15] > 0)))
    {
      this.pendingAction = 2;
      advance();
    }

    if ((GameCanvas.keyPressCount[5] > 0) || (GameCanvas.keyPressCount[4] > 0) || (GameCanvas.keyPressCount[12] > 0))
    {
      switch (this.mode)
      {
      case 0:
        this.result = 1;
        this.running = false;
        break;
      case 1:
        this.result = 1;
        this.running = false;
        break;
      case 4:
        // With fewer than three characters the press is ignored and entry goes on.
        if ((this.softKeys & 0x1) == 1) {
          this.running = false;
        }

      }

    }

    if (GameCanvas.keyPressCount[6] > 0)
    {
      switch (this.mode)
      {
      case 1:
        this.result = 2;
        this.running = false;
        break;
      case 4:
        backspace();
      }

    }

    // Every slot-19 press counted this tick deletes one character, and the count is used up here;
    // in any mode, a press with an empty buffer ends the dialog.
    while (GameCanvas.keyPressCount[19] > 0)
    {
      backspace();

      GameCanvas.keyPressCount[19]--;
    }
  }

  /**
   * On an empty buffer this closes the dialog instead of deleting, and result is left unchanged.
   */
  private void backspace() {
    if (GameCanvas.nameBuffer.length() > 0) {
      GameCanvas.nameBuffer.deleteCharAt(GameCanvas.nameBuffer.length() - 1);
    }
    else
    {
      this.running = false;
    }
  }

  /**
   * The high-score table stops at maxScroll; other screens stop at (rows.length − visibleRows) ×
   * pitch, e.g. (12 − 8) × 10 = 40, and reaching that limit enables input, which ends screen type
   * 4's wait. Text with no more rows than visibleRows hits the limit on the first call.
   */
  private void advance()
  {
    this.scrollOffset += 1;

    if (this.screenType == 1) {
      if (this.scrollOffset >= this.maxScroll) {
        this.scrollOffset = this.maxScroll;
      }
    }
    else if (this.scrollOffset >= (this.rows.length - this.visibleRows) * (this.renderer.lineHeight + this.renderer.lineGap))
    {
      this.scrollOffset = ((this.rows.length - this.visibleRows) * (this.renderer.lineHeight + this.renderer.lineGap));

      this.acceptsInput = true;
    }
  }

  /**
   * Never goes below 0.
   */
  private void retreat()
  {
    this.scrollOffset -= 1;

    if (this.scrollOffset < 0)
      this.scrollOffset = 0;
  }

  /**
   * Paces update at one call per 30 ms of accumulated time and repaints only after a pass that ran
   * at least one update.
   */
  private void loop()
  {
    GameCanvas.lastFrameTime = System.currentTimeMillis();
    GameCanvas.frameAccumulator = 0;

    this.running = true;

    while (this.running) {
      // The accumulator must exceed 30, so 75 gives two updates (75 → 45 → 15) and carries 15 into
      // the next pass.
      GameCanvas.frameTicked = false;

      // run fixed 30 ms update steps for the elapsed time
      for (GameCanvas.frameAccumulator = (int)(GameCanvas.frameAccumulator + GameCanvas.frameDelta()); 
        GameCanvas.frameAccumulator > 30; 
        GameCanvas.frameAccumulator = (GameCanvas.frameAccumulator - 30))
      {
        // Stops ticking as soon as an update has closed the dialog.
        if (!this.running) break;
        GameCanvas.updateKeyCounts();

        GameCanvas.frameTicked = true;

        update();
      }

      if (GameCanvas.frameTicked)
      {
        this.canvas.repaint();

        this.canvas.serviceRepaints();
      }

      try
      {
        // The short sleep yields the processor between passes.
        Thread.sleep(5L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  }
}

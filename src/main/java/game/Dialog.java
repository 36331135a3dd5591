package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.alexa.GameMIDlet;

/**
 * A modal screen. Each static run method stores one instance in canvas.dialog, runs it to
 * completion and clears it again, so paint and update only ever see the active dialog.
 */
public final class Dialog
{

  /**
   * Indices into GameCanvas.texts. On a three-item menu the second entry also shows the sound
   * state.
   */
  private int[] menuItems = { 30, 17, 31 };

  public int mode = 0;
  private int selected;

  public boolean scrolling = false;

  public int scrollOffset = 0;

  public int firstVisible = 0;

  public long startTime;

  public int boxHeight = 0;

  public int boxWidth = 88;
  public int fadeAlpha;
  public int top = 0;

  public int innerWidth = 0;

  public int left = 0;

  public int innerHeight = 0;

  public int innerTop = 0;

  public int titleY = 0;
  public char[] title = "".toCharArray();
  public char[] text = "".toCharArray();
  public short[][] rows;
  public int screenType = 0;
  public ScrollText renderer;
  public GameCanvas canvas;
  public int result = 0;

  public int maxScroll = 0;
  public boolean acceptsInput = false;

  /**
   * Must stay declared after menuItems, because field initializers run in declaration order.
   */
  private byte menuCount = (byte)this.menuItems.length;

  public int overlayStyle;

  public Image image;

  public int pendingAction = -1;

  private boolean running;

  private static void drawFrame(Graphics paramGraphics)
  {
    paramGraphics.setColor(-12990985);
    paramGraphics.drawRect(13, 20, 100, 11);
    paramGraphics.drawRect(37, 31, 52, 6);
    paramGraphics.drawRect(13, 37, 100, 102);
  }

  private static void drawSelection(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3) {
    paramGraphics.setColor(-12990985);
    paramGraphics.drawRect(paramInt1, paramInt2, paramInt3, 11);
    // Joins the selection box to the frame edges (x 14 and 112) at its mid height.
    paramGraphics.drawLine(14, paramInt2 + 5, paramInt1, paramInt2 + 5);
    paramGraphics.drawLine(paramInt1 + paramInt3, paramInt2 + 5, 112, paramInt2 + 5);
  }

  private final void paintMenu(Graphics paramGraphics)
  {
    int i = 50;
    // Shift binds looser than minus, so this is (11 - lineHeight) / 2, which centres the text in
    // the 11-pixel selection box. For example, lineHeight 7 gives 2.
    int j = 11 - GameCanvas.font.lineHeight >> 1;

    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 128, 160);

    drawFrame(paramGraphics);

    if ((this.title != null) && (!this.title.equals("")))
      this.renderer.drawLines(paramGraphics, this.title, 13, 20, 100, 11, 3);
    String str;
    int k;
    if (GameMIDlet.soundOn)
      str = GameCanvas.texts[19];
    else
      str = GameCanvas.texts[20];

    for (k = 0; k < this.menuCount; k++) {
      if (k == this.selected) drawSelection(paramGraphics, 23, i - j, 78);

      paramGraphics.setClip(0, 0, 128, 160);

      // the second entry of a three-item menu carries the sound state
      if ((this.menuCount == 3) && (k == 1)) this.renderer.drawTextLine(paramGraphics, new StringBuffer().append(GameCanvas.texts[this.menuItems[k]]).append(" ").append(str).toString(), 64, i, 17);
      else this.renderer.drawTextLine(paramGraphics, GameCanvas.texts[this.menuItems[k]], 64, i, 17);

      i += 15;
    }

    paramGraphics.setClip(0, 0, 128, 160);
    GameCanvas.font.drawTextLine(paramGraphics, GameCanvas.texts[32], 2, 160 - (GameCanvas.font.lineHeight + 3), 20);
  }

  public final void paint(Graphics paramGraphics)
  {
    switch (this.screenType) {
    case 6:
      paintMenu(paramGraphics);
      return;
    case 1:
      // Rows start at the content top (37) less the scroll offset. Each record takes 24 pixels
      // plus a 2-pixel gap, matching the height computed in the constructor.
      int i = 37 - this.scrollOffset;
      int j = 0;
      paramGraphics.setClip(0, 0, 128, 160);

      drawFrame(paramGraphics);

      if ((this.title != null) && (!this.title.equals("")))
        this.renderer.drawLines(paramGraphics, this.title, 13, 20, 100, 11, 3);
      if (GameCanvas.scores == null)
      {
        GameCanvas.font.drawText(paramGraphics, "NO RECORDS", 0, 0, 128, 160, 3);
      }
      else
      {
        paramGraphics.setClip(13, 37, 100, 102);

        for (int i1 = 0; i1 < GameCanvas.scores.length; i1++)
        {
          paramGraphics.setColor(-12990985);
          paramGraphics.drawRect(13, i, 100, 24);

          int i2 = GameCanvas.scores[i1].rank;

          // a gap in the ranks is shown as an ellipsis row
          if (i2 > j + 1)
          {
            GameCanvas.font.drawText(paramGraphics, ". . .", 13, i, 100, 24, 3);
            i += 24;
          }

          String str1 = GameCanvas.scores[i1].code;
          String str2 = GameCanvas.scores[i1].name;
          long l1 = GameCanvas.scores[i1].score;

          if (GameMIDlet.userName.toString().equals(str2))
          {
            paramGraphics.setColor(-15376720);
            paramGraphics.fillRect(0, i, 128, 24);
          }

          GameCanvas.font.drawText(paramGraphics, Integer.toString(i2), 16, i + 3, 21, 8, 3);
          GameCanvas.font.drawText(paramGraphics, str1, 48, i + 3, 13, 8, 3);
          // The gap is zeroed only so the user name fits its 43-pixel box. It is restored right
          // after.
          byte b1 = GameCanvas.font.charGap;
          GameCanvas.font.charGap = 0;
          GameCanvas.font.drawText(paramGraphics, str2, 42, i + 14, 43, 8, 3);
          GameCanvas.font.charGap = b1;

          GameCanvas.font.drawTextLine(paramGraphics, new StringBuffer().append("").append(l1).toString(), 111, i + 3, 24);

          j = i2;
          i += 26;
        }
      }

      if (this.scrolling) {
        drawScrollArrows(paramGraphics, -13925469);
      }
      if (this.mode != 2) {
        GameCanvas.drawSoftKeys(paramGraphics, this.overlayStyle);
      }
      return;
    case 4:
      paramGraphics.setClip(0, 0, 128, 160);
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, 128, 160);

      // (160 - height) >> 1 centres the image vertically. A 100-pixel image is drawn at y 30.
      paramGraphics.drawImage(this.image, 0, 160 - this.image.getHeight() >> 1, 20);

      // With a row pitch of lineHeight + lineGap, the first drawn row is scrollOffset / pitch and
      // the shift is the remainder. With a pitch of 10 and an offset of 23, drawing starts at row
      // 2, moved up 3 pixels.
      this.renderer.drawLineRange(paramGraphics, this.text, this.rows, this.left, this.innerTop - this.scrollOffset % (this.renderer.lineHeight + this.renderer.lineGap), this.innerWidth - 5, 1, this.scrollOffset / (this.renderer.lineHeight + this.renderer.lineGap), this.firstVisible);

      GameCanvas.font.drawTextLine(paramGraphics, GameCanvas.texts[32], 2, 160 - (GameCanvas.font.lineHeight + 3), 20);
      return;
    case 5:
      paramGraphics.setClip(0, 0, 128, 160);
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, 128, 160);

      paramGraphics.drawImage(this.image, 0, 160 - this.image.getHeight() >> 1, 20);

      // The black overlay's alpha falls from 255 to 0 over the first two seconds (see update).
      paramGraphics.drawImage(LevelScreen.createSolidImage(128, this.image.getHeight(), this.fadeAlpha, 0), 0, 160 - this.image.getHeight() >> 1, 20);

      GameCanvas.font.drawText(paramGraphics, "GAME OVER", 0, 0, 128, 160, 3);
      GameCanvas.font.drawTextLine(paramGraphics, GameCanvas.texts[32], 2, 160 - (GameCanvas.font.lineHeight + 3), 20);
      return;
    case 3:
      paramGraphics.setClip(0, 0, 128, 160);
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, 128, 160);

      if ((this.title != null) && (!this.title.equals("")))
        this.renderer.drawLines(paramGraphics, this.title, 13, 20, 100, 11, 3);
      paramGraphics.setClip(this.left, this.innerTop, this.innerWidth, this.innerHeight);

      switch (this.mode) {
      case 0:
      case 1:
      case 2:
        if (this.scrolling)
          this.renderer.drawLineRange(paramGraphics, this.text, this.rows, this.left, this.innerTop - this.scrollOffset % (this.renderer.lineHeight + this.renderer.lineGap), this.innerWidth - 5, 1, this.scrollOffset / (this.renderer.lineHeight + this.renderer.lineGap), this.firstVisible);

        else this.renderer.drawLines(paramGraphics, this.text, this.left, this.innerTop, this.innerWidth, this.innerHeight, 3);

        break;
      case 4:
        this.renderer.drawLines(paramGraphics, this.text, this.left, this.innerTop, this.innerWidth, this.innerHeight, 17);

        break;
      }

      paramGraphics.setClip(0, 0, 128, 160);

      switch (this.mode) {
      case 4:
        paramGraphics.drawRect(13, this.titleY, 100, 15);

        this.renderer.drawText(paramGraphics, GameCanvas.nameBuffer.toString(), 4, this.titleY, 120, 16, 3);
      }

      if (this.scrolling) drawScrollArrows(paramGraphics, -13925469);

      // Mode 2 draws no soft keys.
      if (this.mode == 2) return;

      break;
    default:
      paramGraphics.setClip(0, 0, 128, 160);

      drawFrame(paramGraphics);

      if ((this.title != null) && (!this.title.equals("")))
        this.renderer.drawLines(paramGraphics, this.title, 13, 20, 100, 11, 3);
      paramGraphics.setClip(13, 37, 100, 102);

      switch (this.mode) {
      case 4:
        this.renderer.drawLines(paramGraphics, this.text, this.left, this.innerTop, this.innerWidth, this.innerHeight, 17);

        break;
      case 0:
      case 1:
      case 2:
        if (this.scrolling)
          this.renderer.drawLineRange(paramGraphics, this.text, this.rows, this.left, this.innerTop - this.scrollOffset % (this.renderer.lineHeight + this.renderer.lineGap), this.innerWidth, 1, this.scrollOffset / (this.renderer.lineHeight + this.renderer.lineGap), this.firstVisible);

        else this.renderer.drawLines(paramGraphics, this.text, this.left, this.innerTop, this.innerWidth, this.innerHeight, 3);

        break;
      }

      paramGraphics.setClip(0, 0, 128, 160);

      switch (this.mode) {
      case 4:
        paramGraphics.drawRect(13, this.titleY, 100, 15);

        this.renderer.drawText(paramGraphics, GameCanvas.nameBuffer.toString(), 4, this.titleY, 120, 16, 3);
      }

      if (this.scrolling) drawScrollArrows(paramGraphics, -13925469);

      if (this.mode == 2) return;

      break;
    }

    GameCanvas.drawSoftKeys(paramGraphics, this.overlayStyle);
  }

  public static final void drawScrollArrows(Graphics paramGraphics, int paramInt)
  {
    paramGraphics.setColor(paramInt);
    paramGraphics.setClip(0, 0, 128, 160);

    for (int i = 0; i < 5; i++) {
      int j = 9 - 2 * i;

      int k = (128 - (j + 2) >> 1) - 4;

      paramGraphics.drawLine(k, 145 - i + 5, k + j, 145 - i + 5);

      paramGraphics.drawLine(k + 11, 145 + i, k + j + 11, 145 + i);
    }
  }

  /**
   * Blocks the caller until the dialog's loop ends, then returns its result.
   */
  public static final int runDialog(int paramInt1, int paramInt2, char[] paramArrayOfChar1, char[] paramArrayOfChar2, ScrollText paramScrollText, GameCanvas paramGameCanvas, int paramInt3)
  {
    paramGameCanvas.dialog = new Dialog(paramInt1, paramInt2, paramArrayOfChar1, paramArrayOfChar2, paramScrollText, paramGameCanvas, paramInt3);

    paramGameCanvas.dialog.loop();

    int i = paramGameCanvas.dialog.result;
    paramGameCanvas.dialog = null;

    LevelScreen.collectGarbage();

    return i;
  }

  public static final int runDialogWithImage(int paramInt1, int paramInt2, char[] paramArrayOfChar1, char[] paramArrayOfChar2, ScrollText paramScrollText, GameCanvas paramGameCanvas, int paramInt3, Image paramImage)
  {
    paramGameCanvas.dialog = new Dialog(paramInt1, paramInt2, paramArrayOfChar1, paramArrayOfChar2, paramScrollText, paramGameCanvas, paramInt3);

    paramGameCanvas.dialog.image = paramImage;

    paramGameCanvas.dialog.loop();

    int i = paramGameCanvas.dialog.result;
    paramGameCanvas.dialog = null;

    LevelScreen.collectGarbage();

    return i;
  }

  /**
   * The buffer is emptied first so an earlier name does not carry over. The result may be empty
   * when backspace is pressed on an empty buffer.
   */
  public static final String runTextInput(char[] paramArrayOfChar1, char[] paramArrayOfChar2, ScrollText paramScrollText, GameCanvas paramGameCanvas)
  {
    GameCanvas.nameEntryMode = true;

    if (GameCanvas.nameBuffer.length() > 0) GameCanvas.nameBuffer.delete(0, GameCanvas.nameBuffer.length());

    paramGameCanvas.dialog = new Dialog(4, 2, paramArrayOfChar1, paramArrayOfChar2, paramScrollText, paramGameCanvas, 4);

    paramGameCanvas.dialog.loop();

    GameCanvas.nameEntryMode = false;
    paramGameCanvas.dialog = null;

    LevelScreen.collectGarbage();

    return GameCanvas.nameBuffer.toString();
  }

  /**
   * No update loop runs here. The dialog is painted once synchronously, and serviceRepaints must
   * come before join, which blocks until the worker thread ends.
   */
  public static void runWait(char[] paramArrayOfChar, ScrollText paramScrollText, Thread paramThread, GameCanvas paramGameCanvas) throws Exception {
    paramGameCanvas.dialog = new Dialog(2, 0, paramArrayOfChar, "".toCharArray(), paramScrollText, paramGameCanvas, -1);

    paramGameCanvas.repaint();

    paramGameCanvas.serviceRepaints();

    paramThread.join();

    paramGameCanvas.dialog = null;

    System.gc();
  }

  private Dialog(int paramInt1, int paramInt2, char[] paramArrayOfChar1, char[] paramArrayOfChar2, ScrollText paramScrollText, GameCanvas paramGameCanvas, int paramInt3)
  {
    this.mode = paramInt1;
    this.screenType = paramInt2;
    this.text = paramArrayOfChar1;
    this.title = paramArrayOfChar2;
    // Narrowed to a byte, so -1 stays -1.
    this.overlayStyle = ((byte)paramInt3);
    this.renderer = paramScrollText;
    this.canvas = paramGameCanvas;

    switch (this.screenType) {
    case 1:
    case 2:
    case 0:
    case 4:
      this.boxHeight = 102;
      // This gives boxWidth 100, innerWidth 80 and titleY 37 + 51 = 88.
      this.boxWidth = this.boxHeight - 2;

      this.top = 37;

      this.left = 23;
      this.innerTop = (this.top + 10);

      this.innerWidth = (this.boxWidth - 20);
      this.titleY = (this.top + (this.boxHeight >> 1));
      break;
    case 3:
      this.rows = paramScrollText.paginate(paramArrayOfChar1, this.innerWidth);
      this.boxHeight = 160;
      this.top = 0;
      this.left = 0;
      this.innerTop = 0;
      this.innerWidth = 128;
      break;
    case 6:
      this.acceptsInput = true;
      this.scrolling = false;
      // The menu returns early. It gets no pagination or scroll metrics, and innerHeight stays 0.
      return;
    }

    // timed screens take no input until they have run their course
    if ((this.screenType != 5) && (this.screenType != 4)) {
      this.acceptsInput = true;
    } else {
      this.startTime = System.currentTimeMillis();
      this.acceptsInput = false;
    }

    this.innerHeight = (this.boxHeight - 20);

    if ((this.title != null) && (this.screenType == 1))
    {
      this.innerTop += 2;
      this.innerHeight -= 2;
    }

    if (this.text != null) {
      this.rows = paramScrollText.paginate(this.text, this.innerWidth);
    }

    int i = 0;

    switch (this.screenType) {
    case 1:
      // Without GameCanvas.scores nothing scrolls and paint shows NO RECORDS. n records take
      // n·24 + (n−1)·2 pixels; for example, 5 records need 128, so maxScroll is 26.
      if (GameCanvas.scores == null) {
        break;
      }
      i = GameCanvas.scores.length * 24 + (GameCanvas.scores.length - 1) * 2;

      this.maxScroll = (GameCanvas.scores.length * 24 + (GameCanvas.scores.length - 1) * 2 - 102);

      // When more scores exist than are listed, there is room for one extra 24-pixel ellipsis row.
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
      // Text height is rows times pitch, less the trailing gap. For example, 6 rows with a pitch
      // of 10 and a gap of 2 give 58.
      i = this.rows.length * (this.renderer.lineHeight + this.renderer.lineGap) - this.renderer.lineGap;
    }

    this.pendingAction = -1;

    if (i > this.innerHeight) {
      this.scrolling = true;
    }

    // This is the count of whole rows that fit. It is used both as the number of rows drawn and as
    // the scroll limit. For example, an innerHeight of 82 with a pitch of 10 gives 8.
    this.firstVisible = (this.innerHeight / (this.renderer.lineHeight + this.renderer.lineGap));

    // Centres the visible rows in the box. With innerTop 47, innerHeight 82 and 8 rows of pitch
    // 10, the result is 47 + 41 − 40 = 48.
    if (this.scrolling)
      this.innerTop = (this.innerTop + (this.innerHeight >> 1) - (this.firstVisible * (this.renderer.lineHeight + this.renderer.lineGap) >> 1) + this.renderer.lineGap);
    else
      this.innerTop = (this.innerTop + (this.innerHeight >> 1) - (this.firstVisible * (this.renderer.lineHeight + this.renderer.lineGap) >> 1));
  }

  /**
   * One fixed time step. Screen type 4 scrolls itself one pixel per step, and type 5 fades.
   */
  private void update()
  {
    switch (this.screenType)
    {
    case 4:
      advance();
      break;
    case 5:
      long l1 = System.currentTimeMillis() - this.startTime;

      if (l1 > 2000L) {
        this.acceptsInput = true;
      } else
        this.fadeAlpha = LevelScreen.lerp(255, 0, l1, 2000L);

    }

    switch (this.mode)
    {
    case 4:
      // Only style 9 (three or more characters) has the low bit set, which handleKeys requires
      // before it accepts the name.
      if (GameCanvas.nameBuffer.length() == 0)
        this.overlayStyle = 4;
      else if (GameCanvas.nameBuffer.length() < 3)
        this.overlayStyle = 8;
      else if (GameCanvas.nameBuffer.length() >= 3) this.overlayStyle = 9;

    }

    if (this.acceptsInput)
    {
      switch (this.screenType) {
      case 6:
        // Key 0 or 9 moves back and stops at the first entry. Key 1 or 15 moves forward and wraps
        // to the first.
        if (GameCanvas.keyPressCount[0] > 0 || GameCanvas.keyPressCount[9] > 0)
        {
          this.selected -= 1;

          if (this.selected < 0)
            this.selected = 0;
        }
        else if ((GameCanvas.keyPressCount[1] > 0) || (GameCanvas.keyPressCount[15] > 0)) {
          this.selected = ((this.selected + 1) % this.menuCount);
        }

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
            // The sound entry toggles sound and keeps the menu open. Any other entry closes it and
            // returns its index.
            if ((this.menuCount == 3) && (this.selected == 1)) {
              GameMIDlet.soundOn = !GameMIDlet.soundOn;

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

    // The menu handled its keys above. Every other screen goes through handleKeys once input is
    // allowed.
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
    // Releasing every scroll key clears the pending direction, which stops the repeat in update.
    if ((this.scrolling) && (!GameCanvas.keyDown[0]) && (!GameCanvas.keyDown[9]) && (!GameCanvas.keyDown[1]) && (!GameCanvas.keyDown[15]))
    {
      this.pendingAction = -1;
    }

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
        if ((this.overlayStyle & 0x1) == 1) {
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

    // Each counted press deletes one character. Hitting an empty buffer ends the dialog.
    while (GameCanvas.keyPressCount[19] > 0)
    {
      backspace();

      GameCanvas.keyPressCount[19]--;
    }
  }

  private void backspace() {
    if (GameCanvas.nameBuffer.length() > 0) {
      GameCanvas.nameBuffer.deleteCharAt(GameCanvas.nameBuffer.length() - 1);
    }
    else
    {
      // Backspace on an empty name closes the dialog, leaving an empty result.
      this.running = false;
    }
  }

  /**
   * Moves one pixel per call. The record list clamps at maxScroll. Text clamps where the last row
   * becomes visible, and reaching that point turns input on.
   */
  private void advance()
  {
    this.scrollOffset += 1;

    if (this.screenType == 1) {
      if (this.scrollOffset >= this.maxScroll) {
        this.scrollOffset = this.maxScroll;
      }
    }
    else if (this.scrollOffset >= (this.rows.length - this.firstVisible) * (this.renderer.lineHeight + this.renderer.lineGap))
    {
      this.scrollOffset = ((this.rows.length - this.firstVisible) * (this.renderer.lineHeight + this.renderer.lineGap));

      this.acceptsInput = true;
    }
  }

  private void retreat()
  {
    this.scrollOffset -= 1;

    if (this.scrollOffset < 0)
      this.scrollOffset = 0;
  }

  /**
   * Runs fixed 30 ms steps. Because the test is strict, 75 ms elapsed gives two steps and carries
   * 15 ms. The screen repaints only if a step ran, and the 5 ms sleep yields the CPU between
   * passes.
   */
  private void loop()
  {
    // The timing state is shared with the game loop and reset here, so the dialog starts with an
    // empty accumulator.
    GameCanvas.lastFrameTime = System.currentTimeMillis();
    GameCanvas.frameAccumulator = 0;

    this.running = true;

    while (this.running) {
      GameCanvas.frameTicked = false;

      // run fixed 30 ms update steps for the elapsed time
      for (GameCanvas.frameAccumulator = (int)(GameCanvas.frameAccumulator + GameCanvas.frameDelta()); 
        GameCanvas.frameAccumulator > 30; 
        GameCanvas.frameAccumulator = (GameCanvas.frameAccumulator - 30))
      {
        // Stops as soon as an update ends the dialog, so no further key counts are consumed.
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
        Thread.sleep(5L);
      }
      catch (InterruptedException localInterruptedException)
      {
        localInterruptedException.printStackTrace();
      }
    }
  }
}

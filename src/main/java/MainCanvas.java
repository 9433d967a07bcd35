import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas that owns the shared game state and paints the battle HUD, the result panel and the
 * title effect. All layout assumes a 240 x 320 screen, so coordinates are fixed numbers.
 */
public final class MainCanvas extends Canvas
  implements Runnable
{
  public static PlayerData player;
  public static Hud hud;
  public static GameItem[] items;
  private static Animation fontLarge;
  private static Animation fontSmall;
  static final byte[][] tileData;
  static int gameMode;
  public static SpriteSheet[] sprites;
  static Actor[] actors;
  private static short[] levelData;
  private static int[] intBuf;
  static int scrollOffset3;
  static int levelStep;
  static int offsetX;
  static Fighter camera;
  static int offsetY;
  static int playerY;
  static int bonusCount;
  static int lastCounter;
  public static int menuIndex;
  private Image hpBarFull;
  private Image hpBarEmpty;
  private Image hpBarTip;
  private int hpBarWidth;
  private Image spBar;
  private int spBarWidth;
  private Image skillBar;
  private int skillBarWidth;
  private static Image skillNumImg;
  private Image numImgA;
  private Image numImgB;
  static Image bgImage;
  static Image boxImage;
  private static Image heroFaceBack;
  static short faceBackHeight;
  static Image[] frameImages;
  private static Image menuImg;
  private static Image imgNumbersA;
  private static Image imgPanel;
  private static Image imgStat;
  private static Image imgTime;
  private static Image imgIcon;
  private Image hpBack;
  private Image spBack;
  private Image skillBack;
  private Image alphaBar;
  private Image blackBar;
  private Image[] hpShan;
  private int hpLeftLast;
  private int hpLeftFrames; private int hpRightLast; private int hpRightFrames;
  static Image iconImage;
  static boolean gameOver;
  static int currentLevel;
  static int enemyId;
  private static short[] hpPos;
  private static short[] spPos;
  private static short[] skillPos;
  private static short hpLeftTick;
  private static short hpRightTick;
  private static short spLeftTick;
  private static short spRightTick;
  private static short skillLeftTick;
  private static short skillRightTick;
  private int hpLeftState;
  private int hpRightState;
  private boolean phaseDone;
  private static byte[] cycleTable;

  private int cycleIndex;
  private Image[] titleImages;
  static boolean[] flags;

  private static short[] slotX;
  private static short[] slotY;
  private static int comboState;
  private static int comboFrame;
  private static int lastComboCount;
  static int maxCombo;
  private static int bonusA;
  private static int bonusB;
  private static int bonusC;

  static boolean paused;
  private static int cursorX2;
  static int frameSkip;
  static Graphics screenGraphics;
  private boolean inSubmenu;
  private boolean confirmed;
  private static int cursorTarget;
  private static int scrollMode;
  private Image cursorImg;
  private Image highlightImg;
  private static int holdFrames;
  private Image cornerImage;
  private static int columnStep;
  static byte[][][] frameSets;

  /**
   * Loads every HUD image in one try block. If any load fails, the images after it stay null and
   * the error is only printed. currentLevel and enemyId must be set before this runs, because they
   * choose bgImage and boxImage.
   */
  private void loadImages3()
  {
    try
    {
      this.hpBarFull = Image.createImage("/Hp01.img");
      this.hpBarEmpty = Image.createImage("/Hp02.img");
      this.hpBarTip = Image.createImage("/Hp03.img");
      this.hpBarWidth = this.hpBarFull.getWidth();
      this.spBar = Image.createImage("/Sp.img");
      this.spBarWidth = this.spBar.getWidth();
      this.skillBar = Image.createImage("/Tp.img");
      this.skillBarWidth = this.skillBar.getWidth();
      skillNumImg = Image.createImage("/SkillNum.img");
      this.numImgA = Image.createImage("/Num03.img");
      this.numImgB = Image.createImage("/Num04.img");
      frameImages = new Image[6];
      for (byte b = 0; b < 6; b = (byte)(b + 1)) {
        frameImages[b] = 
          Image.createImage(new StringBuffer().append("/hero0").append(b + 1).append("_body.img").toString());
      }

      // Picks bgImage and boxImage from the six body images. A level or enemy id outside 0..5
      // leaves that field unchanged.
      for (byte b = 0; b < frameImages.length; b = (byte)(b + 1)) {
        if (b == currentLevel) {
          bgImage = frameImages[b];
        }
        if (b == enemyId) {
          boxImage = frameImages[b];
        }

      }

      heroFaceBack = Image.createImage("/heroKillFaceBack.img");
      faceBackHeight = (short)heroFaceBack.getHeight();

      menuImg = Image.createImage("/menu.img");

      this.hpBack = Image.createImage("/Hp01back.img");
      this.spBack = Image.createImage("/Spback.img");
      this.skillBack = Image.createImage("/Tpback.img");
      this.alphaBar = Image.createImage("/gameAlphabar.img");

      this.hpShan = new Image[3];
      this.hpShan[0] = Image.createImage("/hpshan01.img");
      this.hpShan[1] = Image.createImage("/hpshan02.img");
      this.hpShan[2] = Image.createImage("/hpshan03.img");

      imgNumbersA = Image.createImage("/resultList.img");
      imgStat = Image.createImage("/Num05.img");
      imgTime = Image.createImage("/Num06.img");
      imgPanel = Image.createImage("/resultTitle.img");
      imgIcon = Image.createImage("/yuanbao.img");
      iconImage = Image.createImage("/Shadow.img");

      this.blackBar = Image.createImage("/gameblackbar.img");
      this.hpLeftLast = 0;
      this.hpRightLast = 0;
      // Starting at 6 means no damage flash plays on the first frame.
      this.hpLeftFrames = 6;
      this.hpRightFrames = 6;

      this.hpLeftState = 0;
      this.hpRightState = 0;
    }
    catch (IOException err) {
      err.printStackTrace();
    }
  }

  private static void drawMenuBar()
  {
    // Alternates between 1 and 2 each frame, so the menu image bobs by one pixel.
    int lift = frameSkip % 2 == 0 ? 1 : 2;
    screenGraphics.drawImage(menuImg, 240 - menuImg.getWidth() - 1, 320 - menuImg.getHeight() - 1 - lift, 0);
  }

  /**
   * Must run after loadImages3, because it reads hpBarWidth. The left trail starts at the bar's
   * left edge (x = 4). The right trail starts at full width, matching full health on both sides.
   */
  private void initBars() {
    actors[16].imageBank = sprites[16];
    hpPos[0] = 4;
    hpPos[1] = (short)this.hpBarWidth;
  }

  /**
   * Paints the whole battle HUD for one frame. gameOver is true for the entire pass and is cleared
   * only at the end. Fighter.baseHealth, Fighter.cameraY and Fighter.leftBound are divisors below,
   * so each must be non-zero. cameraY must be at least 2, since it is halved.
   */
  private void drawHud()
  {
    gameOver = true;

    screenGraphics.drawImage(this.blackBar, 0, 0, 0);
    if (Fighter.enabled)
      screenGraphics.drawImage(this.blackBar, 0, 301, 20);
    screenGraphics.drawImage(this.hpBack, 4, 31, 0);
    drawSlice(this.hpBack, 0, 0, this.hpBack.getWidth(), this.hpBack.getHeight(), 0, 150, 31, 0);

    screenGraphics.drawImage(this.skillBack, 3, 47, 0);
    drawSlice(this.skillBack, 0, 0, this.skillBack.getWidth(), this.skillBack.getHeight(), 0, 158, 47, 0);
    if ((!hasFlag(4) || !hud.isVisible()) && Fighter.enabled) {
      screenGraphics.drawImage(this.spBack, 0, 284, 0);
      drawSlice(this.spBack, 0, 0, this.spBack.getWidth(), this.spBack.getHeight(), 0, 170, 284, 0);
    }

    actors[16].paintFrame(0, 0, 120, 13, false, false);

    int halfSkillHeight = this.skillBar.getHeight() >> 1;
    // Each bar image holds two rows: the fill on top and the trail below. Left bars are anchored
    // at their right end and shrink toward it. For example, width 100 at 30% gives fillWidth 30
    // and skillLeftX 73.
    int fillWidth = Fighter.screenBounds[13] * this.skillBarWidth / Fighter.baseHealth;
    int skillLeftX = 3 + (this.skillBarWidth - fillWidth);

    screenGraphics.setClip(skillPos[0], 47, this.skillBarWidth, halfSkillHeight);
    drawSlice(this.skillBar, 0, halfSkillHeight, this.skillBar.getWidth(), halfSkillHeight, 0, 3, 47, 0);

    if (skillPos[0] < skillLeftX) {
      // The tick is reset as soon as it passes 0, so the trail moves 3 pixels on every frame until
      // it reaches its target.
      skillLeftTick = (short)(skillLeftTick + 1);
      if (skillLeftTick > 0) {
        skillPos[0] = (short)(skillPos[0] + 3);

        skillLeftTick = 0;
      }
    } else {
      skillPos[0] = (short)skillLeftX;
      skillLeftTick = 0;
    }

    screenGraphics.setClip(skillLeftX, 47, fillWidth, halfSkillHeight);
    drawSlice(this.skillBar, 0, 0, this.skillBar.getWidth(), halfSkillHeight, 0, 3, 47, 0);

    fillWidth = Fighter.screenBounds[14] * this.skillBarWidth / Fighter.baseHealth;
    screenGraphics.setClip(158, 47, skillPos[1], halfSkillHeight);
    drawSlice(this.skillBar, 0, halfSkillHeight, this.skillBar.getWidth(), halfSkillHeight, 0, 158, 47, 0);

    if (skillPos[1] < fillWidth) {
      skillRightTick = (short)(skillRightTick + 1);
      if (skillRightTick > 0) {
        skillPos[1] = (short)(skillPos[1] + 3);

        skillRightTick = 0;
      }
    } else {
      skillPos[1] = (short)fillWidth;
      skillRightTick = 0;
    }
    screenGraphics.setClip(158, 47, fillWidth, halfSkillHeight);
    drawSlice(this.skillBar, 0, 0, this.skillBar.getWidth(), halfSkillHeight, 2, 158, 47, 0);

    int hpValue = 0;

    screenGraphics.setClip(0, 57 - this.alphaBar.getHeight(), this.alphaBar.getWidth(), this.alphaBar.getHeight());
    drawSlice(this.alphaBar, 0, 0, this.alphaBar.getWidth(), this.alphaBar.getHeight(), 0, 0, 57, 36);

    screenGraphics.setClip(240 - this.alphaBar.getWidth(), 57 - this.alphaBar.getHeight(), this.alphaBar.getWidth(), this.alphaBar.getHeight());
    drawSlice(this.alphaBar, 0, 0, this.alphaBar.getWidth(), this.alphaBar.getHeight(), 2, 240, 57, 40);

    screenGraphics.setClip(0, 0, this.alphaBar.getWidth(), 6);
    drawSlice(this.alphaBar, 0, 0, this.alphaBar.getWidth(), 6, 0, 0, 0, 20);

    screenGraphics.setClip(240 - this.alphaBar.getWidth(), 0, this.alphaBar.getWidth(), 6);
    drawSlice(this.alphaBar, 0, 0, this.alphaBar.getWidth(), 6, 2, 240, 0, 24);

    int halfHpHeight = this.hpBarFull.getHeight() >> 1;

    // 1 when the health has dropped into the second (lower) half of the bar
    int leftLow = 0;
    int halfMaxHp = Fighter.cameraY >> 1;
    if ((hpValue = Fighter.screenBounds[0]) < halfMaxHp)
      leftLow = 1;
    else
      hpValue -= halfMaxHp;
    // When health crosses between layers, the trail restarts at the full bar so it drains again
    // from the top of the new layer.
    if (this.hpLeftState != leftLow) {
      hpPos[0] = 4;
      this.hpLeftState = leftLow;
    }

    if (leftLow == 0) {
      screenGraphics.setClip(4, 31, this.hpBarFull.getWidth(), this.hpBarFull.getWidth());
      drawSlice(this.hpBarEmpty, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
    }

    screenGraphics.setClip(hpPos[0], 31, this.hpBarWidth, halfHpHeight);
    if (leftLow == 0) {
      drawSlice(this.hpBarFull, 0, halfHpHeight, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
    }
    else {
      drawSlice(this.hpBarEmpty, 0, halfHpHeight, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
    }

    // For 6 frames after the fill changes, a flash overlay is drawn before the trail starts to
    // move.
    if (this.hpLeftFrames < 6) {
      if (this.hpLeftFrames < 4) {
        screenGraphics.drawImage(this.hpShan[0], 4, 31, 0);
      } else {
        screenGraphics.drawImage(this.hpShan[(this.hpLeftFrames - 4)], 4, 31, 0);
      }
    }
    if (hpValue <= 0) hpValue = 0;
    int hpFill = Math.abs(hpValue) * this.hpBarWidth / halfMaxHp;
    int hpLeftX = 4 + (this.hpBarWidth - hpFill);
    screenGraphics.setClip(hpLeftX, 31, hpFill, halfHpHeight);

    // On the lower layer, a fill narrower than the tip image blinks the tip on even frames.
    if ((hpFill < this.hpBarTip.getWidth()) && (leftLow == 1))
    {
      if (frameSkip % 2 == 0) {
        screenGraphics.drawImage(this.hpBarTip, hpLeftX, 31, 0);
      }
      else if (leftLow == 0) {
        drawSlice(this.hpBarFull, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
      }
      else if (leftLow == 1)
        drawSlice(this.hpBarEmpty, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
    }
    else
    {
      if (leftLow == 0)
        drawSlice(this.hpBarFull, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
      else if (leftLow == 1) {
        drawSlice(this.hpBarEmpty, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
      }

    }

    // Any change in fill restarts the flash count. The trail follows only once the count reaches
    // 6.
    if (this.hpLeftLast != hpFill) {
      this.hpLeftFrames = 0;
      this.hpLeftLast = hpFill;
    }
    this.hpLeftFrames += 1; if (this.hpLeftFrames >= 6) {
      this.hpLeftFrames = 6;
    }
    if (this.hpLeftFrames == 6) {
      if (hpPos[0] < hpLeftX) {
        hpLeftTick = (short)(hpLeftTick + 1);
        if (hpLeftTick > 0) {
          hpPos[0] = (short)(hpPos[0] + 3);

          hpLeftTick = 0;
        }
      } else {
        hpPos[0] = (short)hpLeftX;
        hpLeftTick = 0;
      }
    }

    // Status bit 32 makes the whole trail row blink on even frames.
    if ((Fighter.playerOne != null) && (Fighter.playerOne.hasStatus(32))) {
      screenGraphics.setClip(4, 31, this.hpBarFull.getWidth(), halfHpHeight);
      if (frameSkip % 2 == 0) {
        if (leftLow == 0)
          drawSlice(this.hpBarFull, 0, halfHpHeight, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
        else if (leftLow == 1) {
          drawSlice(this.hpBarEmpty, 0, halfHpHeight, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
        }
      }

    }

    // The right bar mirrors the left one. It is anchored at x = 150 and its width grows from
    // there, so its trail shrinks toward the fill instead of moving its left edge.
    int rightLow = 0;
    halfMaxHp = Fighter.cameraY >> 1;
    if ((hpValue = Fighter.screenBounds[1]) < halfMaxHp)
      rightLow = 1;
    else {
      hpValue -= halfMaxHp;
    }
    if (this.hpRightState != rightLow) {
      hpPos[1] = (short)this.hpBarWidth;
      this.hpRightState = rightLow;
    }
    if (rightLow == 0) {
      screenGraphics.setClip(150, 31, this.hpBarWidth, this.hpBarFull.getHeight());
      drawSlice(this.hpBarEmpty, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 2, 150, 31, 0);
    }
    screenGraphics.setClip(150, 31, hpPos[1], this.hpBarFull.getHeight());
    if (rightLow == 0) {
      drawSlice(this.hpBarFull, 0, halfHpHeight, this.hpBarFull.getWidth(), halfHpHeight, 2, 150, 31, 0);
    }
    else if (rightLow == 1) {
      drawSlice(this.hpBarEmpty, 0, halfHpHeight, this.hpBarFull.getWidth(), halfHpHeight, 2, 150, 31, 0);
    }

    if (this.hpRightFrames <= 6) {
      if (this.hpRightFrames < 4) {
        screenGraphics.drawImage(this.hpShan[0], 150, 31, 0);
      } else {
        screenGraphics.drawImage(this.hpShan[(this.hpRightFrames - 4)], 150, 31, 0);
      }
    }

    if (hpValue <= 0) hpValue = 0;
    hpFill = Math.abs(hpValue) * this.hpBarWidth / halfMaxHp;

    screenGraphics.setClip(150, 31, hpFill, halfHpHeight);

    if ((hpFill < this.hpBarTip.getWidth()) && (rightLow == 1)) {
      if (frameSkip % 2 == 0)
        drawSlice(this.hpBarTip, 0, 0, this.hpBarTip.getWidth(), this.hpBarTip.getHeight(), 2, 150, 31, 0);
      else if (rightLow == 0)
        drawSlice(this.hpBarFull, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 2, 150, 31, 0);
      else
        drawSlice(this.hpBarEmpty, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 2, 150, 31, 0);
    }
    else {
      drawSlice(rightLow == 0 ? this.hpBarFull : this.hpBarEmpty, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 2, 150, 31, 0);
    }

    if (this.hpRightLast != hpFill) {
      this.hpRightFrames = 0;
      this.hpRightLast = hpFill;
    }
    this.hpRightFrames += 1; if (this.hpRightFrames >= 6) {
      this.hpRightFrames = 6;
    }
    if (this.hpRightFrames == 6) {
      if (hpPos[1] > hpFill) {
        hpRightTick = (short)(hpRightTick + 1);
        if (hpRightTick > 0) {
          hpPos[1] = (short)(hpPos[1] - 3);

          hpRightTick = 0;
        }
      } else {
        hpPos[1] = (short)hpFill;
      }
    }

    if ((Fighter.playerTwo != null) && (Fighter.playerTwo.hasStatus(32))) {
      screenGraphics.setClip(150, 31, this.hpBarFull.getWidth(), halfHpHeight);
      if (frameSkip % 2 == 0) {
        if (rightLow == 0)
          drawSlice(this.hpBarFull, 0, halfHpHeight, this.hpBarFull.getWidth(), halfHpHeight, 2, 150, 31, 0);
        else {
          drawSlice(this.hpBarEmpty, 0, halfHpHeight, this.hpBarFull.getWidth(), halfHpHeight, 2, 150, 31, 0);
        }
      }
    }

    drawNumber(this.numImgA, Fighter.screenBounds[8] / 12, 120, 23, 0, 2, screenGraphics);

    if ((!hasFlag(4) || !hud.isVisible()) && Fighter.enabled)
    {
      actors[16].paintFrame(0, 1, 120, 264, false, false);

      screenGraphics.setClip(0, 280, this.alphaBar.getWidth(), this.alphaBar.getHeight());
      drawSlice(this.alphaBar, 0, 0, this.alphaBar.getWidth(), this.alphaBar.getHeight(), 0, 0, 280, 20);

      screenGraphics.setClip(240 - this.alphaBar.getWidth(), 280, this.alphaBar.getWidth(), this.alphaBar.getHeight());
      drawSlice(this.alphaBar, 0, 0, this.alphaBar.getWidth(), this.alphaBar.getHeight(), 2, 240, 280, 24);

      // Special bars are scaled against Fighter.leftBound in the same way as the skill bars. The
      // left bar is drawn from x = 0 and the right bar ends at 170 + spBarWidth.
      fillWidth = Fighter.screenBounds[6] * this.spBarWidth / Fighter.leftBound;
      int halfSpHeight = this.spBar.getHeight() >> 1;
      screenGraphics.setClip(0, 284, fillWidth, halfSpHeight);
      drawSlice(this.spBar, 0, halfSpHeight, this.spBar.getWidth(), halfSpHeight, 0, 0, 284, 0);

      screenGraphics.setClip(0, 284, spPos[0], halfSpHeight);
      drawSlice(this.spBar, 0, 0, this.spBar.getWidth(), halfSpHeight, 0, 0, 284, 0);

      if (spPos[0] < fillWidth) {
        spLeftTick = (short)(spLeftTick + 1);
        if (spLeftTick > 0) {
          spPos[0] = (short)(spPos[0] + 3);

          spLeftTick = 0;
        }
      } else {
        spPos[0] = (short)fillWidth;
        spLeftTick = 0;
      }

      // Status bit 64 blinks the full special bar on even frames.
      if ((Fighter.playerOne != null) && (Fighter.playerOne.hasStatus(64))) {
        if (frameSkip % 2 == 0) {
          screenGraphics.setClip(0, 284, this.spBar.getWidth(), halfSpHeight);
          drawSlice(this.spBar, 0, halfSpHeight, this.spBar.getWidth(), halfSpHeight, 0, 0, 284, 0);
        }
      }

      fillWidth = Fighter.screenBounds[7] * this.spBarWidth / Fighter.leftBound;
      int spRightBase = 170; int spRightClipX = 170 + (this.spBarWidth - fillWidth);

      screenGraphics.setClip(spRightClipX, 284, fillWidth, halfSpHeight);
      drawSlice(this.spBar, 0, halfSpHeight, this.spBar.getWidth(), halfSpHeight, 2, 170, 284, 0);

      fillWidth = Fighter.screenBounds[7] * this.spBarWidth / Fighter.leftBound;
      int spTrailX = 170 + (this.spBarWidth - spPos[1]);
      int spTrailWidth = spPos[1];
      screenGraphics.setClip(spTrailX, 284, spTrailWidth, halfSpHeight);
      drawSlice(this.spBar, 0, 0, this.spBar.getWidth(), halfSpHeight, 2, spRightBase, 284, 0);

      if (spPos[1] < fillWidth) {
        spRightTick = (short)(spRightTick + 1);
        if (spRightTick > 0) {
          spPos[1] = (short)(spPos[1] + 3);

          spRightTick = 0;
        }
      } else {
        spPos[1] = (short)fillWidth;
        spRightTick = 0;
      }

      if ((Fighter.playerTwo != null) && (Fighter.playerTwo.hasStatus(64))) {
        if (frameSkip % 2 == 0) {
          screenGraphics.setClip(170, 284, this.spBar.getWidth(), halfSpHeight);
          drawSlice(this.spBar, 0, halfSpHeight, this.spBar.getWidth(), halfSpHeight, 2, 170, 284, 0);
        }

      }

      // Resets the clip so the slot icons and numbers are not cut by the last bar clip.
      screenGraphics.setClip(0, 0, 240, 320);
      if (!hasFlag(8)) {
        // Right-side slots read slotX from index 2 onward but share slotY with the left. slotX
        // must therefore hold at least 2 + screenBounds[16] entries.
        for (int slot = 0; slot < Fighter.screenBounds[15]; slot++) {
          actors[16].paintFrame(0, 2, slotX[slot], slotY[slot], false, false);
        }
        for (int slot = 0; slot < Fighter.screenBounds[16]; slot++)
          actors[16].paintFrame(0, 2, slotX[(slot + 2)], slotY[slot], false, false);
      }
      else {
        // With flag 8 set, one icon is drawn per stage, spaced by the gap between the first two
        // slot positions.
        for (int slot = 0; slot < Spawner.stageCount; slot++) {
          actors[16].paintFrame(0, 2, slotX[0] + slot * (slotX[1] - slotX[0]), slotY[0], false, false);
        }
      }

      Image leftNumImg;
      // flags[0] and flags[1] are consumed by one HUD frame and cleared here.
      if (flags[0]) {
        leftNumImg = skillNumImg;
        flags[0] = false;
      } else {
        leftNumImg = skillNumImg;
      }
      drawNumber(leftNumImg, Fighter.screenBounds[4], 5, 257, 0, 0, screenGraphics);

      Image rightNumImg;
      if (flags[1]) {
        rightNumImg = skillNumImg;
        flags[1] = false;
      } else {
        rightNumImg = skillNumImg;
      }
      drawNumber(rightNumImg, Fighter.screenBounds[5], 238, 257, 0, 1, screenGraphics);
    }

    hud.drawQueue(screenGraphics, 120, 303);

    // The combo counter and its label appear only from a streak of 2 upward.
    MainCanvas canvas = this; if (Fighter.screenBounds[22] > 1) {
      drawNumber(canvas.numImgB, Fighter.screenBounds[22], 10, 75, 0, 0, screenGraphics);

      screenGraphics.setClip(0, 0, 240, 320);
      actors[9].imageBank = sprites[9];
      actors[9].paintFrame(0, comboFrame, cursorX2 + 5, 70, false, false);

      // Each new hit steps the label frame 37 -> 38 -> 36 -> 37. A frame with no new hit shows 37.
      if (lastComboCount != Fighter.screenBounds[22]) {
        if (comboFrame == 38)
          comboFrame = 36;
        else if (comboFrame != 36)
          comboFrame = 38;
        else
          comboFrame = 37;
      }
      else comboFrame = 37;

      lastComboCount = Fighter.screenBounds[22];
    }

    gameOver = false;

    Fighter.drawBanner(screenGraphics);
  }

  /**
   * Draws the face backdrop in two horizontal halves that open from the middle line. Each half
   * gets clip >> 1 rows, so clip is the total visible height. Strip width must be at least 2, or
   * the byte loop counter could never reach 241.
   */
  static void drawTiledBackdrop(Graphics gc, int x, int y, int clip) {
    int strip = heroFaceBack.getWidth();
    gc.setClip(0, y + (faceBackHeight >> 1) - (clip >> 1), 240, clip >> 1);
    // 240 / strip + 1 strips cover the full width even when it doesn't divide evenly. For example,
    // strip 50 gives 5 strips, which is 250 pixels.
    for (byte b = 0; b < 240 / strip + 1; b = (byte)(b + 1)) {
      drawSlice(heroFaceBack, 0, 0, strip, faceBackHeight >> 1, 0, 0 + b * strip, y, 0);
    }
    gc.setClip(0, y + (faceBackHeight >> 1), 240, clip >> 1);
    for (byte b = 0; b < 240 / strip + 1; b = (byte)(b + 1)) {
      drawSlice(heroFaceBack, 0, faceBackHeight >> 1, strip, faceBackHeight >> 1, 0, 0 + b * strip, y + (faceBackHeight >> 1), 0);
    }
  }

  private void drawResultPanel(Graphics gc)
  {
    actors[19].imageBank = sprites[19];
    actors[19].paintFrame(0, 6, 120, 176, false, false);

    drawTextBlock(frameSets[23], gc, 120, 156, 320, columnStep, 2, 0);

    drawTextBlock(frameSets[24], gc, 120, 182, 320, columnStep, 2, 0);

    drawBottomBar(0);
  }

  /**
   * Player data is saved before the buffers are reset and the stage switches.
   */
  private void resetStage()
  {
    holdFrames = 0;
    this.confirmed = false;
    this.inSubmenu = false;

    player.save();

    resetIntBuf();
    setStage(121);
  }

  /**
   * Title effect in two phases. Phase one plays fontLarge once through all its sequences, then
   * unloads it. Phase two loops fontSmall and cycles the title strips until a key is pressed.
   */
  private void updateSelectEffect() {
    if (!this.phaseDone) {
      fontLarge.render(119, 159);
      if (fontLarge.sequenceIndex >= fontLarge.sequences.length) {
        this.phaseDone = true;
      }
    } else {
      if (fontLarge != null) {
        fontLarge.unload();

        fontLarge = null;
      }
      fontSmall.render(119, 159);
      // A -1 entry skips drawing for that step. The first five entries use the 34-pixel-row strip
      // and the rest use the 95-pixel-row strip. For example, entry 2 reads from row offset 68 or
      // 190.
      if (cycleTable[this.cycleIndex] != -1) {
        if (this.cycleIndex < 5) {
          drawClippedImage(this.titleImages[0], 39, 200, this.titleImages[0]
            .getWidth(), 34, 0, cycleTable[this.cycleIndex] * 34);
        }
        else {
          drawClippedImage(this.titleImages[1], 145, 155, this.titleImages[1]
            .getWidth(), 95, 0, cycleTable[this.cycleIndex] * 95);
        }
      }
      this.cycleIndex = ((this.cycleIndex + 1) % cycleTable.length);
      // Jumping back to 0 at the last sequence keeps fontSmall looping.
      if (fontSmall.sequenceIndex == fontSmall.sequences.length - 1) {
        fontSmall.sequenceIndex = 0;
      }
      blinkCursor();
      if (hasKeyPressed()) {
        this.phaseDone = false;

        fontSmall.unload();
        fontSmall = null;

        // These images are released here, so this phase needs them loaded again before it can run
        // a second time.
        this.cursorImg = null;
        this.titleImages[0] = null;
        this.titleImages[1] = null;
        this.titleImages = null;

        this.highlightImg = loadImage("/selectEffect.img");
        resetSelection(0);
        setStage(7);
        scrollMode = 0;
        cursorTarget = 79;
        setFocus(1, -1);
      }
    }
  }

  private void drawSelectHint() { if (Fighter.enabled)
      screenGraphics.drawImage(this.cornerImage, 240 - this.cornerImage.getWidth() - 1, 320 - this.cornerImage.getHeight() + 2, 20); }

  /**
   * Ends the current streak. Only a streak owned by player two adds to bonusA, by the triangular
   * number of its length. For example, a streak of 4 adds 10.
   */
  static void resetCombo()
  {
    Fighter.screenBounds[22] = 0;
    comboFrame = 36;
    if (comboState == 2) {
      bonusA += (lastComboCount + 1) * lastComboCount / 2;
    }
    lastComboCount = 0;
    comboState = 0;
  }

  // comboState: 0 = no streak, 1 = player one's streak, 2 = player two's streak
  static void registerHit(Fighter fighter) {
    // The first hit starts a streak and counts it.
    if (comboState == 0) {
      Fighter.screenBounds[22] += 1;
      if (fighter == Fighter.playerOne) {
        comboState = 1;
      }
      else {
        comboState = 2;
      }
    }
    else if (((comboState != 1) || (fighter != Fighter.playerOne)) && (
      (comboState != 2) || 
      (fighter != Fighter.playerTwo))) {
      // A hit that doesn't match the current owner only hands the streak to the fighter who landed
      // it.
      if (fighter == Fighter.playerOne) {
        comboState = 1;
      }
      else {
        comboState = 2;
      }
    }
    else {
      // A repeated hit from the owner extends the streak.
      Fighter.screenBounds[22] += 1;
    }

    // maxCombo records only counts reached by player two's hits.
    if (fighter == Fighter.playerTwo)
      if (Fighter.screenBounds[22] > maxCombo)
      {
        maxCombo = Fighter.screenBounds[22];
      }
  }

  static void resetCounters()
  {
    bonusA = 0;
    bonusB = 0;
    bonusC = 0;
  }
}

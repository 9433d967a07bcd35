import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable
{
   public static boolean running = true;
   public static Inventory player;
   public static TrainingHint hud;
   public static Effect[] items;
   static boolean ready;
   private static String[] labels;
   static final byte[][] tileData;
   static int frameCount;
   public static ImageBank[] sprites;
   public static ImageBank spriteBank;
   static SpriteSheet[] actors;
   static byte[] rawBuffer;
   static short[] indexTable;
   static Fighter[] actors2;
   static short[] shortTable;
   private static short[] tileFlags;
   private static int checksum;
   private static int[] tileOffsets;
   private static int activeActorCount;
   private static int[] tileIds;
   private static int[] costTable;
   private static int[] tileFlags2;
   private static int[] intBuf;
   private static int groupCount;
   private static short[] groupIds;
   private static byte[] groupSizes;
   private static short[][] groupFrames;
   static byte[][][] mapData;
   static int scrollOffset3;
   static int savedSlot;
   static int levelStep;
   static int offsetX;
   static Fighter camera;
   private static boolean hasMessage;
   static int offsetY;
   private static short[] timerValues;
   private static int recordCount;
   static int[] gridValues;
   static int bonusCount;
   private static short[] entryCodes;
   private static int pendingCount;
   private static boolean messagePending;
   private Image stageImage;
   public static int menuIndex;
   private static int stageHeight;
   static Image bgImage;
   static Image boxImage;
   static Image[] frameImages;
   static Image iconImage;
   static byte[][] dialogText;
   static int currentLevel;
   static int enemyId;
   static short statB;
   private boolean confirmPending;
   static int delay;
   private static short goldDelta;
   static short lastKey;
   static boolean inBattle2;
   static int pageIndex;
   private static Fighter timerActor;
   static short[][] playerTable;
   static int animFrame;
   private Spawner[] stages;
   private static int introTimer;
   static int animStep;
   static Graphics screenGraphics;
   static byte holdCount;
   private static short coinCount;
   private static byte[] gainTable;
   private static int checksumValue;
   static int animFrame2;
   public static String[] labelTexts;
   private static short[][] configTable;
   private static byte stepCount;
   static boolean inBattle;
   static byte[][][] frameSets;
   static byte[][][] spriteData;
   static int endingScore;
   private static int currentTrack;
   private static Player trackPlayer;
   private static String[] trackNames;
   private static int sceneId;
   private static Player midiPlayer;
   private int pathStep;
   private static short readShortAt(final byte[] bytes,final int idx){
      // The high byte is sign-extended and the low byte masked, giving a signed big-endian short.
      // For example, 0x01,0xFF gives 511 and 0xFF,0xFF gives -1.
      return (short)((bytes[idx] << 8) + ((int)bytes[idx + 1] & 255));
   }
   private static void loadLabelTexts(){
      try {
         String name = "/s.bin";
         DataInputStream d = null;
         d = new DataInputStream(name.getClass().getResourceAsStream("/s.bin"));
         GameCanvas.labelTexts = new String[d.readUnsignedShort()];
         int n = GameCanvas.labelTexts.length;
         for (int i = 0; i < n; ++i) {
            GameCanvas.labelTexts[i] = d.readUTF();
         }
         d.close();
         d = null;
         // Runs only after every text has been read; an earlier read failure skips it.
         Fighter.loadData();
      }
      catch (Exception ex){ ex.printStackTrace(); }
   }
   private static void loadConfigTable(){
      try {
         String name = "/properties.bin";
         DataInputStream d = null;
         d = new DataInputStream(name.getClass().getResourceAsStream("/properties.bin"));
         GameCanvas.configTable = new short[d.readUnsignedShort()][];
         int n = GameCanvas.configTable.length;
         for (int i = 0; i < n; ++i) {
            final int size = d.readUnsignedShort();
            GameCanvas.configTable[i] = new short[size];
            for (int j = 0; j < size; ++j) {
               // Values are read unsigned but stored as short, so anything above 32767 turns
               // negative. For example, 40000 becomes -25536.
               GameCanvas.configTable[i][j] = (short)d.readUnsignedShort();
            }
         }
         d.close();
         d = null;
      }
      catch (Exception ex) { ex.printStackTrace(); }
   }
   public static short[] getConfigRow(final int idx){
      return GameCanvas.configTable[idx];
   }
   public static short getConfigValue(final int idx){
      // Fails with a NullPointerException once clearConfigRow has nulled the row.
      return GameCanvas.configTable[idx][0];
   }
   public static void clearConfigRow(final int idx){
      GameCanvas.configTable[idx] = null;
   }
   // Loads the level one step per call and returns the current step.
   private int loadLevel(){
      try {
         // Each call runs one step chosen by introTimer. A value of zero or below starts a new
         // load; every path ends the call with a higher value.
         if(GameCanvas.introTimer <= 0) {
            GameCanvas.running = true;
            GameCanvas.stepCount = 0;
            beginLevelLoad();
            if(isFlagSet(4)) {
               // Battle mode takes bonusCount from gainTable by holdCount, then moves holdCount to
               // the next entry.
               GameCanvas.bonusCount = GameCanvas.gainTable[GameCanvas.holdCount];
               GameCanvas.inBattle = true;
               ++GameCanvas.holdCount;
            }
            else if(isFlagSet(8)) {
               this.stages[0].activate();
            }
            else {
               GameCanvas.bonusCount = GameCanvas.enemyId;
            }
            if(isFlagSet(64)) {
               ++GameCanvas.goldDelta;
               // lastKey counts flag-64 loads and later picks Fighter.globalCounter.
               ++GameCanvas.lastKey;
            }
            this.confirmPending = false;
            if(isFlagSet(4)) {
               GameCanvas.animFrame2 = 1;
            }
            else {
               GameCanvas.animFrame2 = 0;
            }
            GameCanvas.introTimer = 1;
         }
         else if(GameCanvas.introTimer < 2) {
            loadFont("/gamefont.bin");
            resetLevelState(true);
            GameCanvas.introTimer = 2;
         }
         else if(GameCanvas.introTimer < 3) {
            int bgIndex;
            // Background index is bonusCount + 1. For example, bonusCount 0 loads /bg_1.img; above
            // 3 a random index from 1 to 3 is used.
            if((bgIndex = GameCanvas.bonusCount + 1) > 3) {
               bgIndex = Util.randomBetween(1, 3);
            }
            try {
               this.stageImage = Image.createImage(new StringBuffer("/bg_").append(bgIndex).append(".img").toString());
            }
            catch (IOException ex) { }
            // menuIndex holds the stage image width from here on, not a menu position.
            GameCanvas.menuIndex = this.stageImage.getWidth();
            GameCanvas.stageHeight = this.stageImage.getHeight();
            computeChecksumBase();
            GameCanvas.introTimer = 3;
         }
         else if(GameCanvas.introTimer < 3 + GameCanvas.sprites.length) {
            final int n = GameCanvas.introTimer - 3;
            if(Fighter.isPlayerKind(n)) {
               this.loadSprite(n, true);
            }
            else if(this.getGli(n)) {
               this.loadSprite(n, true);
            }
            else if(n == 16 || n == 9 || n == 12) {
               this.loadSprite(n, true);
            }
            else if(n == 19 || n == 25 || n == 11) {
               this.loadSprite(n, true);
            }
            else {
               if(n == 8 && isFlagSet(1)) {
                  this.loadSprite(n, true);
               }
               else if(n == 13) {
                  this.loadSprite(n, true);
               }
               else {
                  this.loadSprite(n, false);
               }
            }
            ++GameCanvas.introTimer;
         }
         else if(GameCanvas.introTimer < 68) {
            // The separate bank is built only when the player and enemy indices match.
            if(GameCanvas.currentLevel == GameCanvas.enemyId) {
               (GameCanvas.spriteBank = new ImageBank()).loadFromResource(GameCanvas.labels[GameCanvas.currentLevel]);
               GameCanvas.spriteBank.buildImages(1, 0);
               GameCanvas.spriteBank.clear();
            }
            GameCanvas.introTimer = 68;
         }
         else if(GameCanvas.introTimer == 68) {
            this.loadImages3();
            GameCanvas.introTimer = 69;
         }
         else if(GameCanvas.introTimer == 69) {
            GameCanvas.introTimer = 70;
         }
         else if(GameCanvas.introTimer == 70) {
            GameCanvas.introTimer = 71;
         }
         else if(GameCanvas.introTimer == 71) {
            GameCanvas.tileIds = new int[1];
            GameCanvas.costTable = new int[1];
            GameCanvas.tileFlags2 = new int[1];
            GameCanvas.intBuf = new int[1];
            // Stage dimensions in tenths. For example, a 240x320 stage gives 24 and 32.
            GameCanvas.tileIds[0] = GameCanvas.menuIndex / 10;
            GameCanvas.costTable[0] = GameCanvas.stageHeight / 10;
            GameCanvas.tileFlags2[0] = GameCanvas.menuIndex;
            GameCanvas.intBuf[0] = GameCanvas.stageHeight;
            GameCanvas.introTimer = 72;
         }
         else if(GameCanvas.introTimer == 72) {
            // The counter is advanced before loading, so an exception in loadResourceData does not
            // stop the next call from moving on.
            GameCanvas.introTimer = 73;
            this.loadResourceData();
         }
         else if(GameCanvas.introTimer == 73) {
            GameCanvas.introTimer = 80;
         }
         else if(GameCanvas.introTimer == 80) {
            GameCanvas.introTimer = 90;
         }
         else if(GameCanvas.introTimer == 90) {
            ++GameCanvas.introTimer;
         }
         else if(GameCanvas.introTimer < 99) {
            ++GameCanvas.introTimer;
         }
         else if(GameCanvas.introTimer == 99) {
            this.parseDataTables();
            // Sized from recordCount, so parseDataTables must run first.
            GameCanvas.entryCodes = new short[GameCanvas.recordCount];
            this.resetGameState();
            ++GameCanvas.introTimer;
         }
         else if(GameCanvas.introTimer == 100) {
            Fighter.initStats();
            if(!isFlagSet(4)) {
               this.setupPlayers();
            }
            this.initBars();
            this.resetRound();
            if(isFlagSet(1)) {
               GameCanvas.actors[8].imageBank = GameCanvas.sprites[8];
               GameCanvas.pageIndex = 0;
               setFlags(2);
               GameCanvas.inBattle2 = false;
               // Row is pageIndex + currentLevel * animFrame.
               final short[] array = GameCanvas.playerTable[GameCanvas.pageIndex + GameCanvas.currentLevel * GameCanvas.animFrame];
               final short n2 = array[0];
               GameCanvas.timerActor = Fighter.create(8, array[2], 0, 25600, false);
               Fighter.screenBounds[4] = (short)Fighter.cameraX;
               Fighter.screenBounds[5] = (short)Fighter.cameraX;
            }
            if(isFlagSet(16)) {
               Fighter.globalCounter = 2;
            }
            else if(isFlagSet(64)) {
               // lastKey 0 to 2 gives 2, 3 or 4 gives 1, and higher gives 0.
               switch (GameCanvas.lastKey) {
                  case 0:
                  case 1:
                  case 2: {
                     Fighter.globalCounter = 2;
                     break;
                  }
                  case 3:
                  case 4: {
                     Fighter.globalCounter = 1;
                     break;
                  }
                  default: {
                     Fighter.globalCounter = 0;
                     break;
                  }
               }
            }
            if(isFlagSet(16) || isFlagSet(64) || isFlagSet(4)) {
               // animFrame2 is 1 only in battle mode, so battle loads start no track here.
               if(GameCanvas.animFrame2 == 0) {
                  playTrack(5 + GameCanvas.enemyId, -1);
               }
            }
            this.refreshScene();
            if(isFlagSet(1)) {
               if(GameCanvas.animStep != 11) {
                  playTrack(5 + GameCanvas.currentLevel, -1);
               }
               this.switchScene(10);
            }
            else if(isFlagSet(4)) {
               this.switchScene(99);
            }
            else {
               this.switchScene(61);
            }
         }
         System.gc();
         final StringBuffer append = new StringBuffer().append("loading level ").append(GameCanvas.introTimer).append("%, : ");
      }
      catch (Exception ex) { logError("CGame LoadLevel", ex); }
      return GameCanvas.introTimer;
   }
   private void enterScene(final boolean b){
      // Advances a per-mode sequence on each entry, using bonusCount as mode, animFrame2 as phase
      // and stepCount as progress. The branches that switch scene return before the reload below.
      if(GameCanvas.bonusCount == 0) {
         Fighter.globalCounter = 2;
         if(GameCanvas.animFrame2 == 1) {
            GameCanvas.animFrame2 = 2;
         }
         else if(GameCanvas.animFrame2 == 2) {
            if(GameCanvas.stepCount == 0) {
               GameCanvas.enemyId = 2;
               GameCanvas.animFrame2 = 0;
            }
            ++GameCanvas.stepCount;
         }
         else if(GameCanvas.animFrame2 == 0) {
            if(GameCanvas.stepCount == 1) {
               GameCanvas.animFrame2 = 3;
            }
            else if(GameCanvas.stepCount == 2) {
               GameCanvas.animFrame2 = 4;
            }
         }
         else {
            if(GameCanvas.animFrame2 == 3) {
               if(GameCanvas.stepCount == 1) {
                  GameCanvas.enemyId = 1;
                  GameCanvas.animFrame2 = 0;
                  ++GameCanvas.stepCount;
               }
            }
            else if(GameCanvas.animFrame2 == 4) {
               if(GameCanvas.stepCount == 2) {
                  this.clearScene();
                  GameCanvas.enemyId = 5;
                  GameCanvas.player.save();
                  this.switchScene(9);
                  return;
               }
            }
         }
      }
      else if(GameCanvas.bonusCount == 1) {
         Fighter.globalCounter = 1;
         if(GameCanvas.animFrame2 == 1) {
            GameCanvas.animFrame2 = 0;
            ++GameCanvas.stepCount;
         }
         else if(GameCanvas.animFrame2 == 0) {
            if(GameCanvas.stepCount == 1) {
               GameCanvas.animFrame2 = 2;
               // Inventory.settingA makes the item-9 grant happen once. Any item already in
               // equipped slot 2 moves to the inventory first, then the player is saved.
               if(Inventory.settingA==0) {
                  final Effect effect = GameCanvas.items[9];
                  if(GameCanvas.player.equipped[2] == null) {
                     GameCanvas.player.equipped[2] = new Effect(effect);
                  }
                  else {
                     GameCanvas.player.addItem(GameCanvas.player.equipped[2]);
                     GameCanvas.player.equipped[2] = new Effect(effect);
                  }
                  Inventory.settingA=1;
                  GameCanvas.player.save();
               }
            }
            else if(GameCanvas.stepCount == 2) {
               GameCanvas.animFrame2 = 4;
            }
         }
         else if(GameCanvas.animFrame2 == 2) {
            GameCanvas.animFrame2 = 3;
         }
         else if(GameCanvas.animFrame2 == 3) {
            GameCanvas.animFrame2 = 0;
            ++GameCanvas.stepCount;
            GameCanvas.enemyId = 4;
         }
         else if(GameCanvas.animFrame2 == 4) {
            if(GameCanvas.stepCount == 2) {
               this.clearScene();
               GameCanvas.enemyId = 3;
               this.switchScene(9);
               GameCanvas.player.save();
               return;
            }
         }
      }
      else if(GameCanvas.bonusCount == 2) {
         Fighter.globalCounter = 0;
         if(GameCanvas.animFrame2 == 1) {
            GameCanvas.animFrame2 = 0;
            ++GameCanvas.stepCount;
            GameCanvas.enemyId = 3;
         }
         else if(GameCanvas.animFrame2 == 0) {
            if(GameCanvas.stepCount == 1) {
               GameCanvas.animFrame2 = 2;
            }
            else if(GameCanvas.stepCount == 2) {
               GameCanvas.animFrame2 = 3;
            }
         }
         else if(GameCanvas.animFrame2 == 2) {
            GameCanvas.animFrame2 = 0;
            ++GameCanvas.stepCount;
            GameCanvas.enemyId = 2;
            GameCanvas.inBattle = false;
         }
         else if(GameCanvas.animFrame2 == 3) {
            --GameCanvas.holdCount;
            this.switchScene(125);
            return;
         }
      }
      // Each image stays null if its index is not below frameImages.length.
      GameCanvas.bgImage = null;
      GameCanvas.boxImage = null;
      // A byte counter, so frameImages must hold no more than 127 entries.
      for(byte b2 = 0;b2 < GameCanvas.frameImages.length;++b2) {
         if(b2 == GameCanvas.currentLevel) {
            GameCanvas.bgImage = GameCanvas.frameImages[b2];
         }
         if(b2 == GameCanvas.enemyId) {
            GameCanvas.boxImage = GameCanvas.frameImages[b2];
         }
      }
      resetLevelState(false);
      this.computeChecksumBase();
      short n = 0;
      try {
         while(n < GameCanvas.labels.length) {
            if(this.getGli(n)) {
               this.loadSprite(n, true);
            }
            else {
               this.loadSprite(n, false);
            }
            ++n;
         }
         this.loadResourceData();
      }
      catch (Exception ex) { ex.printStackTrace(); }
      // Same order as loadLevel: tables parsed, entryCodes sized from recordCount, then state
      // reset.
      this.parseDataTables();
      GameCanvas.entryCodes = new short[GameCanvas.recordCount];
      this.resetGameState();
      Fighter.initStats();
      Fighter.initState();
      this.resetKeyState();
      if(GameCanvas.animFrame2 == 0) {
         this.setupPlayers();
      }
      this.initBars();
      this.resetRound();
      this.refreshScene();
      if(GameCanvas.animFrame2 == 0) {
         stopMidi();
         if(isFlagSet(16) || isFlagSet(64) || isFlagSet(4)) {
            playTrack(5 + GameCanvas.enemyId, -1);
         }
         this.switchScene(62);
      }
      else {
         // Non-zero animFrame2 plays a 160-step delayed scene instead of switching music.
         GameCanvas.delay = 160;
         this.switchScene(128);
      }
   }
   private static void loadLoadingFont(){
      try {
         final String name = "/loadingfont.bin";
         DataInputStream d = null;
         GameCanvas.spriteData = null;
         d = new DataInputStream(name.getClass().getResourceAsStream("/loadingfont.bin"));
         // Set count is a signed short and glyphs per set a signed byte, each glyph an 18-byte
         // record. Read errors leave the array partly filled.
         GameCanvas.spriteData = new byte[d.readShort()][][];
         for (int i = 0; i < GameCanvas.spriteData.length; ++i) {
            final int n = d.readByte();
            GameCanvas.spriteData[i] = new byte[n][18];
            for (int j = 0; j < n; ++j) {
               d.read(GameCanvas.spriteData[i][j], 0, 18);
            }
         }
      }
      catch (IOException ex) { }
   }
   private static void loadFont(final String file){
      try {
         DataInputStream d = null;
         GameCanvas.frameSets = null;
         d = new DataInputStream(file.getClass().getResourceAsStream(file));
         GameCanvas.frameSets = new byte[d.readShort()][][];
         for (int i = 0; i < GameCanvas.frameSets.length; ++i) {
            final int n = d.readByte();
            GameCanvas.frameSets[i] = new byte[n][18];
            for (int j = 0; j < n; ++j) {
               d.read(GameCanvas.frameSets[i][j], 0, 18);
            }
         }
      }
      catch (IOException ex) { }
   }
   static int drawNumber(final int endingScore,final Graphics graphics,final int x,final int y,final int n){
      int x2 = x;
      final String string = new StringBuffer().append(endingScore).toString();
      for(int i = 0;i < string.length();++i) {
         // Digit glyphs start at index 55 of spriteData, so the loading font must be loaded first.
         // A negative value would feed "-" to parseInt and throw. For example, 305 draws at x,
         // x+12 and x+24 and returns x+36.
         drawGlyphGrid(GameCanvas.spriteData[55 + Integer.parseInt(string.substring(i, i + 1))], graphics, x2, y, -1, 15, 0, n);
         x2 += 12;
      }

      return x2;
   }
   static int drawGlyphGrid(final byte[][] array,final Graphics graphics,int xStart,int y,final int n,final int n2,final int n3,final int n4){
      if(n3 == 0) {
         final int n5 = xStart;
         for(int i=0;i<array.length;++i) {
            drawGlyph(array[i], graphics, xStart, y, n4);
            // Wraps when the next glyph would end past width n. For example, with n = 36, three
            // glyphs fit (36 + 12 > 36 after the third). With n == -1 the text never wraps.
            if((xStart += 12) - n5 + 12 > n && n != -1) {
               y+=n2;
               xStart = n5;
            }
         }
         // Leaves the x just past the last glyph in endingScore, so callers can append after the
         // text.
         GameCanvas.endingScore = xStart;
         return y;
      }
      if(n3 == 2) {
         // Centred mode puts n / 12 glyphs per row, so n must be at least 12 or this divides by
         // zero. For example, n = 60 with 12 glyphs gives two full rows of 5, then 2 leftover
         // glyphs centred at xStart - 12.
         final int n6 = n / 12;
         final int n7 = array.length / n6;
         final int n8 = array.length % n6;
         int n9 = 0;
         final int n10 = xStart - (n >> 1);
         int to = 0;
         for(int j = 0;j < n7;++j) {
            to = n10;
            for(int loop = 0;loop < n6;++loop) {
               drawGlyph(array[loop + n9 * n6], graphics, to, y, n4);
               to += 12;
            }
            y += n2;
            ++n9;
         }
         if(n8 != 0) {
            to = xStart - (n8 * 12 >> 1);
            for(int k = array.length - n8;k < array.length;++k) {
               drawGlyph(array[k], graphics, to, y, n4);
               to += 12;
            }
         }
         GameCanvas.endingScore = to;
         return y;
      }
      // Any mode other than 0 or 2 draws nothing and returns y unchanged.
      return y;
   }
   // Draws a 12x12 one-bit glyph pixel by pixel.
   private static void drawGlyph(final byte[] array,final Graphics graphics,final int xCursor,final int yCursor,final int c){
      // Only the right and bottom edges of a 240x320 screen are checked; glyphs at negative
      // coordinates are still drawn and left to the Graphics clip.
      if(xCursor >= 240) {
         return;
      }
      if(yCursor >= 320) {
         return;
      }
      graphics.setColor(c);
      int n = 7;
      int n2 = 0;
      int xCursor2 = xCursor;
      int yCursor2 = yCursor;
      for(int i = 0;i < 12;++i) {
         for(int j = 0;j < 12;++j) {
            // Glyphs are 12x12 one-bit images packed as 144 bits (18 bytes), most significant bit
            // first. Rows run on across byte boundaries, so the byte index advances every 8 pixels
            // rather than every row.
            final int n3 = array[n2] & 255;
            final int n4 = n3 & 1 << n;
            --n;
            if(n < 0) {
               n = 7;
               ++n2;
            }
            if(n4 != 0) {
               graphics.drawLine(xCursor2, yCursor2, xCursor2, yCursor2);
            }
            ++xCursor2;
         }
         ++yCursor2;
         xCursor2 = xCursor;
      }
   }
   private static void resetLevelState(final boolean b){
      GameCanvas.checksumValue = 0;
      GameCanvas.gridValues = null;
      GameCanvas.entryCodes = null;
      GameCanvas.groupIds = null;
      GameCanvas.groupSizes = null;
      GameCanvas.groupFrames = null;
      GameCanvas.mapData = null;
      GameCanvas.scrollOffset3 = -1;
      GameCanvas.savedSlot = -1;
      GameCanvas.offsetX = -1;
      GameCanvas.hasMessage = false;
      Fighter.playerOne = null;
      Fighter.playerTwo = null;
      resetKeyState();
      clearLevelObjects();
      GameCanvas.pendingCount = 0;
      GameCanvas.scrollOffset3 = -1;
      GameCanvas.savedSlot = -1;
      GameCanvas.offsetX = -1;
      GameCanvas.camera = null;
      GameCanvas.hasMessage = false;
      clearLevelEvents();
      GameCanvas.messagePending = false;
      // timerValues must already hold at least four entries.
      GameCanvas.timerValues[0] = 0;
      GameCanvas.timerValues[1] = 0;
      GameCanvas.timerValues[2] = 0;
      GameCanvas.timerValues[3] = 0;
      System.gc();
      // With b true, every sprite bank is dropped and actors lose their banks, so all must be
      // rebuilt before drawing.
      if(b) {
         for(int i = 0;i < GameCanvas.sprites.length;++i) {
            GameCanvas.sprites[i] = null;
         }
         for(int j = 0;j < GameCanvas.actors.length;++j) {
            GameCanvas.actors[j].imageBank = null;
         }
      }
      GameCanvas.rawBuffer = null;
      System.gc();
   }
   private static void loadSprite(final int n,final boolean b){
      if(isFlagSet(4)) {
         // Shifting a long by 64 or more wraps modulo 64, so the bit index repeats past 63.
         if((SpriteSheet.scratchLongs[n] & 1L << GameCanvas.checksumValue) != 0x0L) {
            // Slot 17 is never loaded when its bit is set in battle mode.
            if(n == 17) {
               return;
            }
            if(GameCanvas.sprites[n] == null) {
               (GameCanvas.sprites[n] = new ImageBank()).loadFromResource(GameCanvas.labels[n]);
               GameCanvas.sprites[n].buildImages(0, 0);
               GameCanvas.sprites[n].clear();
            }
         }
         else if(b) {
            // Player-kind sprites load only for the current player or enemy index.
            if(Fighter.isPlayerKind(n) && GameCanvas.currentLevel != n && GameCanvas.enemyId != n) {
               return;
            }
            // A bank already loaded is kept, not rebuilt.
            if(GameCanvas.sprites[n] == null) {
               (GameCanvas.sprites[n] = new ImageBank()).loadFromResource(GameCanvas.labels[n]);
               GameCanvas.sprites[n].buildImages(0, 0);
               GameCanvas.sprites[n].clear();
            }
         }
      }
      else if(b) {
         if(Fighter.isPlayerKind(n) && GameCanvas.currentLevel != n && GameCanvas.enemyId != n) {
            return;
         }
         if(GameCanvas.sprites[n] == null) {
            (GameCanvas.sprites[n] = new ImageBank()).loadFromResource(GameCanvas.labels[n]);
            GameCanvas.sprites[n].buildImages(0, 0);
            GameCanvas.sprites[n].clear();
         }
      }
      else if((SpriteSheet.scratchLongs[n] & 1L << GameCanvas.bonusCount) != 0x0L) {
         if(GameCanvas.sprites[n] == null) {
            (GameCanvas.sprites[n] = new ImageBank()).loadFromResource(GameCanvas.labels[n]);
            GameCanvas.sprites[n].buildImages(0, 0);
            GameCanvas.sprites[n].clear();
         }
      }
      final StringBuffer append = new StringBuffer().append("loadGli : ").append(n);
   }
   static int readBigEndian(final byte[] array,final int idx,final int n){
      int n2 = 0;
      for(int i = 0;i < n;++i) {
         // Reads n bytes big-endian; more than 4 bytes shift the early ones out of the int. For
         // example, {0x01,0x02} with n = 2 gives 258.
         n2 <<= 8;
         n2 |= (array[idx + i] & 255);
      }
      return n2;
   }
   static short combineBytes(final byte b,final byte b2){
      // The high byte keeps its sign, so 0x80,0x00 gives -32768.
      return (short)(b << 8 | ((int)b2 & 255));
   }
   private static void setVolume(final int n){
      ((VolumeControl)((Controllable)GameCanvas.trackPlayer).getControl("VolumeControl")).setLevel(100);
   }
   private void playMidi(int n){
      try {
         // With sceneId 0 no music starts and any playing track keeps running.
         if(GameCanvas.sceneId == 0) {

            return;
         }
         stopTrack();
         stopMidi();
         this.pathStep = n;
         GameCanvas.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append(GameCanvas.trackNames[n]).append(".mid").toString()), "audio/midi");
         GameCanvas.midiPlayer.realize();
         GameCanvas.midiPlayer.prefetch();
         // A loop count of -1 repeats without end until stopMidi.
         GameCanvas.midiPlayer.setLoopCount(-1);
         GameCanvas.midiPlayer.start();
      }
      catch (Exception ex) { }
   }
   private static void stopMidi(){
      if(GameCanvas.midiPlayer != null) {
         try {
            GameCanvas.midiPlayer.stop();
            GameCanvas.midiPlayer.close();
            GameCanvas.midiPlayer = null;
         }
         catch (Exception ex) { ex.printStackTrace(); }
      }
   }
   private static void playTrack(final int n,final int n2){
      // Tracks play only when sceneId is 5.
      if(GameCanvas.sceneId != 5) {
         return;
      }
      if(n < 0) {
         return;
      }
      try {
         // Asking for the playing track does not restart it.
         if(GameCanvas.currentTrack == n) {
            return;
         }
         stopTrack();
         GameCanvas.currentTrack = n;
         final String fullPath=new StringBuffer().append(GameCanvas.trackNames[n]).append(".mid").toString();
         GameCanvas.trackPlayer=Manager.createPlayer("".getClass().getResourceAsStream(fullPath), "audio/midi");
         GameCanvas.trackPlayer.realize();
         GameCanvas.trackPlayer.prefetch();
         GameCanvas.currentTrack = n;
         setVolume(GameCanvas.sceneId);
         // n2 is the MMAPI loop count; -1 loops until stopped.
         GameCanvas.trackPlayer.setLoopCount(n2);
         GameCanvas.trackPlayer.start();
         setVolume(GameCanvas.sceneId);
      }
      catch (Exception ex) { System.out.println(new StringBuffer().append("playsound=").append(ex.toString())); }
   }
   public static void stopTrack(){
      // Cleared before the null check, so the next playTrack starts even when no player existed.
      GameCanvas.currentTrack = -1;
      try {
         if(GameCanvas.trackPlayer == null) {
            return;
         }
         GameCanvas.trackPlayer.stop();
         GameCanvas.trackPlayer.close();
         GameCanvas.trackPlayer = null;
         System.gc();
      }
      catch (Exception ex) { }
   }
   static byte readByteValue(final DataInputStream dataInputStream){
      try {
         return dataInputStream.readByte();
      }
      catch (Throwable ex) {
         // rethrow throws the original exception unchanged, so an IOException escapes unwrapped;
         // the throw keyword here only satisfies the compiler's flow check.
         throw GameCanvas.<RuntimeException>rethrow(ex);
      }
   }
   static byte readUnsignedByte(final DataInputStream dataInputStream){
      try {
         return (byte)(dataInputStream.readByte() & 255);
      }
      catch (Throwable ex) {
         throw GameCanvas.<RuntimeException>rethrow(ex);
      }
   }
   static int readUnsignedShort(final DataInputStream dataInputStream){
      try {
         // For example, 0xFF,0xFE gives 65534; the mask keeps the result non-negative.
         return (dataInputStream.readByte() << 8 & 65535) | (dataInputStream.readByte() & 255);
      }
      catch (Throwable ex) {
         throw GameCanvas.<RuntimeException>rethrow(ex);
      }
   }
   static short readShortValue(final DataInputStream dataInputStream){
      try {
         return (short)(dataInputStream.readByte() << 8 | (dataInputStream.readByte() & 255));
      }
      catch (Throwable ex) {
         throw GameCanvas.<RuntimeException>rethrow(ex);
      }
   }
   static int readIntValue(final DataInputStream dataInputStream){
      try {
         return (dataInputStream.readByte() & 255) << 24 | ((dataInputStream.readByte() & 255) << 16) | ((dataInputStream.readByte() & 255) << 8) | (dataInputStream.readByte() & 255);
      }
      catch (Throwable ex) {
         throw GameCanvas.<RuntimeException>rethrow(ex);
      }
   }
   static int readBytes(final DataInputStream dataInputStream,final byte[] array,final int n,final int n2){
      if(array == null) {
         return -1;
      }
      // Bytes always go to the array from index 0. The method returns -1 for a null or short
      // array, or on a read failure; bytes already read stay in the array.
      if(0 + n2 > array.length) {
         return -1;
      }
      int i;
      for(i = 0;i < n2;++i) {
         try {
            array[i + 0] = dataInputStream.readByte();
         }
         catch (Exception ex) {
            return -1;
         }
      }
      return i;
   }
   public static void drawRegion(final Image image,final int n,final int n2,final int n3,final int n4,final int n5,final int n6,final int n7,final int n8){
      try {
         GameCanvas.screenGraphics.drawRegion(image, n, n2, n3, n4, n5, n6, n7, n8);
      }
      catch (Exception ex) { }
   }
   private static void logError(final String s,final Exception ex){
      // Red (0xFF0000) text, anchored top-left (TOP | LEFT = 20).
      GameCanvas.screenGraphics.setColor(16711680);
      GameCanvas.screenGraphics.drawString(s, 10, 10, 20);
      GameCanvas.screenGraphics.drawString(ex.toString(), 0, 50, 20);
      ex.printStackTrace();
   }
   public static Image loadImage(final String s){
      Image image = null;
      try {
         image = Image.createImage(s);
      }
      catch (Exception ex) {
         logError(new StringBuffer().append("CGame createImage=").append(s).toString(), ex);
      }
      // Returns null when the image cannot be created.
      return image;
   }
   private void loadNames(){
      DataInputStream d = null;
      try {
         try {
            GameCanvas.labels = new String[(d = new DataInputStream(this.getClass().getResourceAsStream("/GLIName.lst"))).readShort()];
            final int n = GameCanvas.labels.length;
            // frameCount and the sprites array take their size from the label count. Failures
            // after this line leave trailing labels null.
            GameCanvas.frameCount = n;
            GameCanvas.sprites = new ImageBank[n];
            for (int i = 0; i < n; ++i) {
               GameCanvas.labels[i] = d.readUTF();
            }
            d.close();
            d = null;
         }
         finally {
            if (d != null) {
               try {
                  d.close();
               }
               catch (IOException ex) { ex.printStackTrace(); }
            }
         }
      }
      catch (Exception ex2) { }
   }
   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
      throw (T) thrown;
   }
}

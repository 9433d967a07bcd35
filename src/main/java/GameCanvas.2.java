import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static Inventory player;
	public static TrainingHint hud;
	public static Effect[] items;
	private static GameData gameData;
	static boolean ready;
	private static String[] textLines;
	static int levelIndex;
	static short indexTable[];
	static Fighter actors2[];
	static short shortTable[];
	static int activeHead;
	private static short drawOrder[];
	private static int checksum;
	private static int costTable[];
	private static int mapColumns[];
	private static int tileOffsets[];
	private static int mapWidths[];
	private static int intBuf[];
	private static int mapCount;
	private static short tileFlags2[];
	private static byte groupSizes[];
	private static short groupFrames[][];
	static byte[][][] scriptData;
	static int viewX;
	static int sequenceStep;
	static int levelStep;
	static int sequenceOwner;
	static Fighter camera;
	private static boolean lockFlag;
	private static int anchorX;
	private static int anchorY;
	private static int overrideX;
	private static int overrideY;
	static int offsetX;
	static int offsetY;
	private static short viewBounds[];
	private static int centerX;
	private static int centerY;
	private static int recordCount;
	static int gridValues[];
	private static short slotIndex[];
	private static int tickCounter;
	private static int pendingIndex;
	private static boolean shaking;
	private static int shakeFrames;
	private static int shakeDelta;
	static int lastCounter;
	private static int viewWidth;
	static int pendingSlot;
	private int viewHeight;
	private Image stageImage;
	public static int menuIndex;
	private static byte frameDelay;
	static boolean hidePause;
	private static long now;
	private static long lastPaint;
	private Image bgImage;
	private Image boxImage;
	private Image hpBarFull;
	private Image hpBarTip;
	private static Image spBar;
	private Image skillBar;
	private Image numImgA;
	static Image numImgB;
	static Image skillNumImg;
	private static Image hpBack;
	static short messageId;
	static Image[] flashImages;
	private static Image menuImg;
	private static Image remindImage;
	private static Image imgPanel;
	private static Image imgIcon;
	private static Image imgTime;
	private static Image imgStat;
	private Image spBack;
	private Image skillBack;
	private Image alphaBar;
	private Image blackBar;
	private Image borderImage;
	private Image[] iconFrames;
	private int menuCursor;
	private int menuOffset;
	static Image loseImage;
	static int currentLevel;
	static int enemyId;
	private int scrollX;
	private int scrollY;
	static int stageResult;
	private boolean menuOpened;
	static int bgRed;
	static int bgGreen;
	static int bgBlue;
	static boolean fillBackground;
	static private byte cooldown;
	static boolean inBattle2;
	static int pageIndex;
	private static Fighter timerActor;
	static short[][] playerTable;
	static int animFrame;
	private static int introTimer;
	static int animStep;
	private static int menuChoice;
	static Graphics bufferGraphics;
	private int lastGameStatus;
	private boolean wasHidden;
	private static int shakeTimer;
	private static boolean screenShaking;
	private static int returnStage;
	private Image titleImage;
	private int titleFrame;
	private Image titleBackground;
	private boolean titleReady;
	private boolean titleLocked;
	private static int baseSpeed;
	private Image cursorImage;
	private static int rowIndexX;
	private static int columnIndex;
	private Image arrowImage;
	private Image arrowBackImage;
	private int arrowFrame;
	private Image anyKeyImage;
	private Image soundPromptImage;
	private Image soundImage;
	private byte bounceIndex;
	private byte[] bounceOffsets;
	private Image logoImage;
	private byte logoStep;
	private int logoTimer;
	private Fighter selectedFighter;
	private Image selectImage;
	private Image selectBackImage;
	private Image selectFrameImage;
	private Image selectArrowImage;
	private Image selectNameImage;
	private static int animIndex;
	private Image helpImage;
	private boolean helpShown;
	private Image optionImage;
	private Image optionBackImage;
	private Image optionCursorImage;
	private boolean optionChanged;
	private Image storyImage;
	private Image storyBackImage;
	private int storyLine;
	private int storyTimer;
	private int storyOffset;
	private int storyPage;
	private int storyScroll;
	private Image mapImage;
	private Image mapBackImage;
	private Image mapIconImage;
	private Image mapCursorImage;
	private Image mapNameImage;
	private Image mapArrowImage;
	private Image mapFrameImage;
	private int slideX;
	private int slideY;
	private boolean slideIn;
	private boolean slideOut;
	private int pauseCursor;
	private int pauseTimer;
	private boolean pauseShown;
	private boolean confirmShown;
	private boolean exitConfirmed;
	private int confirmCursor;
	private Image pauseImage;
	private Image confirmImage;
	private static int fadeAlpha;
	private boolean loadingDone;
	private int loadingProgress;
	private Image loadingBarImage;
	private Image loadingIconImage;
	private static int paletteIndex;
	private int loadingStep;
	private int loadingTimer;
	private Image tipImage;
	private boolean tipShown;
	private byte tipIndex;
	private Image resultImage;
	private int resultTimer;
	private int resultStep;
	private int resultStars;
	private int resultRank;
	private Image rewardImage;
	private int rewardCount;
	private int rewardIndex;
	private int rewardX;
	private int rewardY;
	private int rewardWidth;
	private int rewardHeight;
	private int statusPage;
	private int statusCursor;
	private int statusSelection;
	private String[] portraitPaths;
	private Image portraitImage;
	private Image portraitBackImage;
	private Image portraitFrameImage;
	private String[] propPaths;
	private String[] menuTabs;
	private Image tabImage;
	private static int itemFilter;
	private boolean statusOpen;
	private boolean bagOpen;
	private boolean shopOpen;
	private Image bagImage;
	private int slotWidth;
	private int slotHeight;
	private Image slotImage;
	private Image slotCursorImage;
	private Image slotBackImage;
	private boolean slotSelected;
	private Image shopImage;
	private Image shopCursorImage;
	private Image shopBackImage;
	private int[] shopCursor;
	private Image coinImage;
	private Image priceImage;
	private short coinCount;
	private short priceTotal;
	private byte buyCount;
	private byte buyIndex;
	private String[] itemCategories;
	private int categoryIndex;
	private int itemIndex;
	private int itemScroll;
	private static short itemTotal;
	private boolean itemUsed;
	private Image dollImage;
	private boolean firstShow;
	private boolean talkShown;
	private boolean talkDone;
	private boolean talkWaiting;
	private boolean talkSkipped;
	private int talkLine;
	private boolean talkFinished;
	private int talkTimer;
	private Image talkImage;
	private Image talkBackImage;
	private Image faceImage;
	private Image faceBackImage;
	private int talkOffset;
	static byte[][][] hintTexts;
	private byte[] glyphRanges;

	private static void updateWorld() {
		// While a locked sequence is ready, key 131072 releases the lock. Key state is reset on
		// every tick of the lock.
		if (ready && lockFlag) {
			if (isKeyDown(131072)) {
				lockFlag = false;
			}
			resetKeyState();
		}
		// t keeps the list head from before the training check, and the actor walk below starts
		// from it.
		int t = activeHead;
		if (hasFlag(1) && !inBattle2) {
			// The training row is picked by pageIndex + currentLevel * animFrame. Entry 0 is the
			// check kind: 0 means a key press, 1 means player one reaching a state, and 2 means
			// the same but only while player one lacks flag 5.
			short[] tempValue = playerTable[(pageIndex + (currentLevel * animFrame))];
			// The training check is skipped while the hint actor is in state 17. drawWorld hides
			// the hint bubble in that state too.
			if (timerActor.state != 17) {
				if (tempValue[0] == 0) {

					if (Fighter.playerOne.animIndex == 0) {
						if (tempValue[1] == 30) {
							if (isPressed(Fighter.playerOne, 16384)) {
								advanceCounter();
							}
						} else if (tempValue[1] == 40) {
							if (isPressed(Fighter.playerOne, 32768)) {
								advanceCounter();
							}
						} else if (tempValue[1] == 2) {
							// Key codes map to masks as 1 << (4 + code), for example code 3 gives
							// 128. Codes 2 and 5 also accept masks 1 and 1048576. Codes 30 and 40
							// use fixed masks.
							if (isPressed(Fighter.playerOne, 1 << (4 + tempValue[1]))) {
								advanceCounter();
							} else if (isPressed(Fighter.playerOne, 1)) {
								advanceCounter();
							}
						} else if (tempValue[1] == 5) {
							if (isPressed(Fighter.playerOne, 1 << (4 + tempValue[1]))) {
								advanceCounter();
							} else if (isPressed(Fighter.playerOne, 1048576)) {
								advanceCounter();
							}
						} else if (isPressed(Fighter.playerOne, 1 << (4 + tempValue[1]))) {
							advanceCounter();
						}

					}
				} else if (tempValue[0] == 1) {
					// Entries 1 and 2 hold the state and hint animation used while player one is
					// left of player two. For the other side, a row may carry a mirrored pair in
					// entries 3 and 4.
					if (Fighter.playerOne.posX2 < Fighter.playerTwo.posX2) {
						timerActor.setAnimation(tempValue[2], false);
						if (Fighter.playerOne.state == tempValue[1]) {
							advanceCounter();
						}
					} else {
						if (tempValue.length > 3) {
							timerActor.setAnimation(tempValue[4], false);
							if (Fighter.playerOne.state == tempValue[3]) {
								advanceCounter();
							}
						} else if (Fighter.playerOne.state == tempValue[1]) {
							advanceCounter();
						}
					}

				} else if (tempValue[0] == 2) {
					if (Fighter.playerOne.posX2 < Fighter.playerTwo.posX2) {
						timerActor.setAnimation(tempValue[2], false);
						if (Fighter.playerOne.state == tempValue[1] && !Fighter.playerOne.hasFlag(5)) {
							advanceCounter();
						}
					} else {
						if (tempValue.length > 3) {
							timerActor.setAnimation(tempValue[4], false);
							if (Fighter.playerOne.state == tempValue[3] && !Fighter.playerOne.hasFlag(5)) {
								advanceCounter();
							}
						} else if (Fighter.playerOne.state == tempValue[1] && !Fighter.playerOne.hasFlag(5)) {
							advanceCounter();
						}
					}

				}
			}

		}
		// Actors form a singly linked list through shortTable, starting at activeHead and ending
		// at a negative index. The next index goes into checksum before the actor is updated, so
		// the walk does not read shortTable[t] after the update changes it.
		for (; t >= 0; t = checksum) {
			checksum = shortTable[t];
			Fighter a2 = actors2[t];

			if (ready && a2.counter2 >= 0 && lockFlag) {
				for (int j = 0; j < groupSizes[viewX]; j++) {
					if (groupFrames[viewX][j] == a2.frameCount) {
						a2.updateTrack();
					}
				}
			} else {
				if (cooldown == 0) {
					a2.update2();
				}

			}
		}
		// viewX is the running sequence, or -1 when none runs. sequenceStep < 0 marks the first
		// tick of a new sequence.
		if (viewX >= 0) {
			if (sequenceStep < 0) {
				// Every actor is first detached from any sequence. Only the members listed in
				// groupFrames[viewX] then get their index in counter2.
				for (int i = activeHead; i >= 0; i = shortTable[i]) {
					actors2[i].counter2 = -1;
				}
				sequenceStep = 0;
				levelStep = 0;
				int j;
				for (j = 0; j < groupSizes[viewX]; j++) {
					short value = groupFrames[viewX][j];
					int slot;
					if (value >= 0) {
						slot = slotIndex[value];
					} else {
						// A negative entry names a type: the low 6 bits of its negation. For
						// example, -70 gives 70 & 63 = 6. It maps to slot 6 only if costTable[6]
						// holds the same -70.
						int typeId = -value & 0x3F;
						slot = value == costTable[typeId] ? typeId : -1;
					}
					Fighter a;
					if (slot < 0) {
						if (value >= 0) {
							a = activateActor(value, true);
						} else {
							a = null;
						}
					} else {
						a = actors2[slot];
					}
					a.counter2 = j;
					a.keyIndex = 0;
					a.frameSet = 0;
					a.updateTrack();
				}
				sequenceStep = 1;
				levelStep = 3;
				lockFlag = true;
				lockFlag = true;
			} else {
				// levelStep stays at 3 * sequenceStep, and the sequence ends once the step reaches
				// tileFlags2[viewX].
				levelStep += 3;
				sequenceStep++;
				if (sequenceStep >= tileFlags2[viewX]) {
					viewX = -1;
					sequenceStep = -1;
					short ownerSlot;
					// If the owner record is still active, it is marked with bit 64 and its hit is
					// registered. After that, the sequence state is cleared.
					if ((ownerSlot = slotIndex[sequenceOwner]) >= 0) {
						gridValues[sequenceOwner] |= 64;
						registerHit(actors2[ownerSlot].camera);
					}
					sequenceOwner = -1;
					camera = null;
					lockFlag = false;
					ready = false;
					pendingIndex = -1;
				}
			}
		}
		// This pass runs before the view is moved below, so it tests viewBounds from the previous
		// tick.
		for (int i = 0; i < recordCount; i++) {
			int val = gridValues[i];
			if (slotIndex[i] < 0) {
				// an inactive record is activated once it is in view, or when it is the pending one
				boolean visible = (val & 16) != 0;
				if (!visible) {
					short[] bounds = Fighter.bufferShorts;
					// indexTable holds four shorts per record, at i * 4, giving that record's
					// bounds.
					bounds[0] = indexTable[i << 2];
					bounds[1] = indexTable[(i << 2) + 1];
					bounds[2] = indexTable[(i << 2) + 2];
					bounds[3] = indexTable[(i << 2) + 3];
					visible = MathUtil.collides(viewBounds, bounds);
				}
				// Bits 4 and 1024 block activation when a record comes into view. Only bit 1024
				// blocks activation as the pending record.
				if (visible && (val & 4) == 0 && (val & 1024) == 0) {
					activateActor(i, false);
				} else if (pendingIndex == i && (val & 1024) == 0) {
					activateActor(i, false);
				}
			}
		}

		if (camera != null) {
			int targetY;
			int targetX;
			if (ready) {
				// Positions are fixed point with 8 fractional bits. For example, posX2 = 25600 is
				// pixel 100. overrideX < 0 holds the view at the anchored point instead of
				// following the camera.
				targetX = ((overrideX < 0) ? anchorX : (camera.posX2 >> 8));
				targetY = ((overrideY < 0) ? anchorY : (camera.posY >> 8));
			} else {
				targetX = ((overrideX < 0) ? anchorX : (camera.posX2 >> 8));
				targetY = ((overrideY < 0) ? anchorY : (camera.posY >> 8));
			}
			// This centres the 240-pixel-wide view on the target, then clamps it to the map edges.
			targetX -= 120;
			if (targetX <= 0) {
				targetX = 0;
			}
			if (targetX >= mapWidths[0] - 240) {
				targetX = (mapColumns[0] * 10) - 240;
			}
			if (animStep != 36) {
				// Outside screen 36 the target sits lower than centre. With screenHeight 320, the
				// view top is 179 pixels above the target.
				targetY -= (GameState.screenHeight + 38) / 2;
			} else {
				targetY -= GameState.screenHeight / 2;
			}
			if (targetY <= 0) {
				targetY = 0;
			}
			if (targetY >= intBuf[0] - GameState.screenHeight) {
				targetY = (tileOffsets[0] * 10) - GameState.screenHeight;
			}
			offsetX = targetX;
			offsetY = targetY;
			// shakeDelta changes sign every tick, so the view jumps up and down until shakeFrames
			// drops below 0.
			if (shaking) {
				shakeFrames--;
				shaking = (shakeFrames >= 0);
				shakeDelta = -shakeDelta;
				offsetY += shakeDelta;
			}
			viewBounds[0] = (short) offsetX;
			viewBounds[1] = (short) offsetY;
			viewBounds[2] = (short) (offsetX + 240);
			viewBounds[3] = (short) (offsetY + GameState.screenHeight);
			centerX = offsetX + 120;
			centerY = offsetY + (GameState.screenHeight / 2);
			centerX = offsetX + 120;
			centerY = offsetY + (GameState.screenHeight / 2);
			// Overrides are reset every tick, so the view follows the camera unless the lock below
			// sets them again.
			overrideY = (overrideX = 0);
			anchorY = (anchorX = -1);
		}

		// While locked, the current camera position is stored as the anchor. The next tick's view
		// uses that position.
		if (camera != null && lockFlag) {
			if (-5 < overrideX) {
				overrideX = -5;
				anchorX = (camera.posX2 >> 8);
			}
			if (-5 < overrideY) {
				overrideY = -5;
				anchorY = (camera.posY >> 8);
			}
		}
		tickCounter++;
	}

	private void setupStage() {
		// This centres the 240-pixel view in a stage menuIndex pixels wide. For example, 480 gives
		// offsetX 120.
		offsetX = (menuIndex - 240) >> 1;
		offsetY = 0;

		viewWidth = 240;
		viewHeight = 240;

		// The fighters start 60 pixels in from each edge of the view. Their positions are shifted
		// into 8.8 fixed point.
		lastCounter = offsetX + 60;
		pendingSlot = offsetX + 240 - 60;

		Fighter.initState();

		Fighter first = Fighter.create(currentLevel + 0, 0, (lastCounter << 8), (viewWidth << 8), false);
		Fighter second = Fighter.create(enemyId + 0, 0, (pendingSlot << 8), (viewHeight << 8), true);
		first.initPlayerOne();
		second.initPlayerTwo();
		Fighter.facingRight = true;
	}

	private void drawWorld(Graphics graphics) {
		if (screenShaking) {
			// shakeTimer << 8 >> 9 is half the timer, for example 6 gives 3. The sign alternates
			// with the timer's parity, and the shake fades as the timer runs down.
			screenShaking = --shakeTimer > 0;
			if (shakeTimer % 2 == 0) {
				offsetY += shakeTimer << 8 >> 9;
			} else {
				offsetY -= shakeTimer << 8 >> 9;
			}
		}
		// A cooldown set while frameDelay is still counting is discarded. Otherwise it drops by
		// one per frame, and actor updates in updateWorld pause while it is nonzero. When it goes
		// below 0, frameDelay is reloaded to 3.
		if (--frameDelay <= 0) {
			frameDelay = 0;
			if (--cooldown < 0) {
				cooldown = 0;
				frameDelay = 3;
			}
		} else {
			cooldown = 0;
		}
		graphics.setClip(0, 0, 240, 320);
		bufferGraphics.drawImage(stageImage, -offsetX, -offsetY, 0);
		// link the actors that have a draw layer into a list sorted by that layer
		int head = -1;
		for (int i = activeHead; i >= 0; i = shortTable[i]) {
			int layer;
			if ((layer = actors2[i].drawLayer) >= 0) {
				int next = head;
				int prev = -1;
				// This is an insertion sort, ascending by drawLayer, through the drawOrder links.
				// A new actor goes before any actor with an equal layer. Actors with a negative
				// layer are left out of the draw list.
				for (; next >= 0 && actors2[next].drawLayer < layer; next = drawOrder[next]) {
					prev = next;
				}
				if (prev < 0) {
					head = i;
				} else {
					drawOrder[prev] = (short) i;
				}
				drawOrder[i] = (short) next;
			}
		}
		checksum = head;
		int upperLayers = 0;
		int hintDrawn = 0;
		while (checksum >= 0) {
			bufferGraphics.setClip(0, 0, 240, 320);
			// The fill runs once, just before the first actor above layer 10. fillBackground is
			// cleared so it is not repeated.
			if (upperLayers == 0 && actors2[checksum].drawLayer > 10) {
				upperLayers = 1;
				if (Fighter.effectSlots[19] != -1 && fillBackground) {
					bufferGraphics.setColor(bgRed, bgGreen, bgBlue);
					bufferGraphics.fillRect(0, 0, 240, 320);
					fillBackground = false;
				}
			}
			// hintDrawn limits the training bubble to one per frame. It is drawn before the first
			// actor whose type matches either fighter.
			if ((currentLevel == actors2[checksum].actorType || enemyId == actors2[checksum].actorType) && hasFlag(1)
					&& hintDrawn == 0) {
				if (timerActor.state != 17) {
					int width = TrainingHint.bubbleImage.getWidth();
					int height = TrainingHint.bubbleImage.getHeight();
					int hintY = (timerActor.posY >> 8) + 3 + height;
					// The bubble is one image drawn four times around (120, hintY). The first copy
					// is anchored at BOTTOM|RIGHT (40).
					bufferGraphics.drawImage(TrainingHint.bubbleImage, 120, hintY, 40);
					drawRegion(TrainingHint.bubbleImage, 0, 0, width, height, 1, 120, hintY, 24);
					drawRegion(TrainingHint.bubbleImage, 0, 0, width, height, 2, 120, hintY, 36);
					drawRegion(TrainingHint.bubbleImage, 0, 0, width, height, 3, 120, hintY, 20);
					// 16777215 is 0xFFFFFF, white text.
					drawText(hintTexts[0 + pageIndex], bufferGraphics, 120, (timerActor.posY >> 8) + 18, 222, 15, 2,
							16777215);
				}
				hintDrawn = 1;
			}
			// Actor types 19 and 11 stay in the draw order but are never painted here.
			if (actors2[checksum].actorType != 19 && actors2[checksum].actorType != 11) {
				actors2[checksum].paint(graphics);
			}
			checksum = drawOrder[checksum];
		}
		bufferGraphics.setClip(0, 0, 240, 320);
	}

	public GameCanvas() {
		int[] flagValues = { 32, 128, 2048, 8192 };
		menuCursor = 0;
		menuOffset = 0;
		scrollX = 0;
		scrollY = 0;
		menuOpened = false;
		lastGameStatus = -99;
		titleImage = null;
		titleFrame = 0;
		titleBackground = null;
		titleReady = false;
		titleLocked = false;
		cursorImage = null;
		arrowImage = null;
		arrowBackImage = null;
		arrowFrame = 0;
		anyKeyImage = null;
		soundPromptImage = null;
		soundImage = null;
		bounceIndex = 0;
		bounceOffsets = new byte[] { 0, 1, 2, 3, 4, 3, 2, 1, 0 };
		logoStep = 0;
		logoTimer = 0;
		selectedFighter = null;
		selectImage = null;
		selectBackImage = null;
		selectFrameImage = null;
		selectArrowImage = null;
		selectNameImage = null;
		helpImage = null;
		helpShown = false;
		optionImage = null;
		optionBackImage = null;
		optionCursorImage = null;
		optionChanged = false;
		storyImage = null;
		storyBackImage = null;
		storyLine = 0;
		storyTimer = 0;
		storyOffset = 0;
		storyPage = 0;
		storyScroll = 0;
		mapImage = null;
		mapBackImage = null;
		mapIconImage = null;
		mapCursorImage = null;
		mapNameImage = null;
		mapArrowImage = null;
		mapFrameImage = null;
		slideX = -50;
		slideY = 290;
		slideIn = false;
		slideOut = false;
		pauseCursor = 0;
		pauseTimer = 0;
		pauseShown = false;
		confirmShown = false;
		exitConfirmed = false;
		confirmCursor = 0;
		pauseImage = null;
		confirmImage = null;
		loadingDone = false;
		loadingProgress = 0;
		loadingBarImage = null;
		loadingIconImage = null;
		loadingStep = 0;
		loadingTimer = 0;
		tipImage = null;
		tipShown = false;
		tipIndex = 0;
		resultImage = null;
		resultTimer = 0;
		resultStep = 0;
		resultStars = 1;
		resultRank = 2;
		rewardImage = null;
		rewardCount = 0;
		rewardIndex = -1;
		rewardX = 53;
		rewardY = 123;
		rewardWidth = 120;
		rewardHeight = 117;
		statusPage = 0;
		statusCursor = 0;
		statusSelection = -1;
		Font.getFont(32, 0, 8);
		Font.getFont(32, 0, 0);
		Font.getFont(32, 0, 16);
		portraitPaths = new String[] { "/p00.img", "/p01.img", "/p02.img", "/p10.img", "/p11.img", "/p12.img" };
		portraitImage = null;
		portraitBackImage = null;
		portraitFrameImage = null;
		propPaths = new String[] { "/props01.img", "/props02.img", "/props03.img", "/props04.img", "/props05.img",
				"/props06.img", "/props07.img" };
		menuTabs = new String[] { "\u72b6\u6001", "\u80cc\u5305", "\u5546\u5e97" };
		tabImage = null;
		statusOpen = false;
		bagOpen = false;
		shopOpen = false;
		bagImage = null;
		slotWidth = 30;
		slotHeight = 26;
		slotImage = null;
		slotCursorImage = null;
		slotBackImage = null;
		slotSelected = false;
		shopImage = null;
		shopCursorImage = null;
		shopBackImage = null;
		shopCursor = new int[2];
		coinImage = null;
		priceImage = null;
		coinCount = 0;
		priceTotal = 0;
		buyCount = 0;
		buyIndex = 0;
		itemCategories = new String[] { "\u836f\u54c1", "\u9053\u5177", "\u4eba\u5076" };
		categoryIndex = 0;
		itemIndex = 0;
		itemScroll = 0;
		itemUsed = false;
		dollImage = null;
		firstShow = true;
		talkShown = false;
		talkDone = false;
		talkWaiting = false;
		talkSkipped = false;
		talkLine = 0;
		talkFinished = false;
		talkTimer = 0;
		talkImage = null;
		talkBackImage = null;
		faceImage = null;
		faceBackImage = null;
		talkOffset = 0;
		glyphRanges = new byte[] { 0, 11, 11, 12, 25, 13, 41, 11, 55, 13, 60, 13, 70, 13, 74, 12, 84, 12, 90, 8, 94,
				8, 113, 13, 116, 14 };
		loadingBarImage = loadImage("/loadingBar.img");
		loadingIconImage = loadImage("/mifeng.img");
		soundPromptImage = loadImage("/issound.img");
		soundImage = loadImage("/sound.img");
		logoImage = loadImage("/megafunlogo.img");
		anyKeyImage = loadImage("/anykeystart.img");
		initTables();
		initLayout();
		loadConfig();
		setScreen(135);
		setFullScreenMode(true);
	}

	final void start() {
		introTimer = 0;
		new Thread(this).start();
	}

	private static void exitApp() {
		Main.instance.destroyApp(true);
	}

	public final void run() {
		now = System.currentTimeMillis();
		if (!hidePause) {
			// Repaints at most every 80 ms. now < lastPaint forces a repaint if the clock goes
			// backwards.
			if (((now >= (lastPaint + 80L)) || (now < lastPaint))) {
				if (animStep == 9) {
					// On screen 9, lastPaint is set 75 ms into the past, so the next repaint comes
					// about 5 ms later.
					lastPaint = System.currentTimeMillis() + 5L - 80L;
				} else {
					lastPaint = System.currentTimeMillis();
				}
				repaint();
			}
			try {
				Thread.sleep(20L);
			} catch (InterruptedException ignored) {
			}
			// After its first start on its own thread, the loop re-queues itself on the display
			// thread. Each pass sleeps 20 ms first.
			Display.getDisplay(Main.instance).callSerially(this);
			return;
		}
		// Once hidePause is set, the loop stops re-queuing itself. It pauses the game and ends the
		// application.
		pauseGame();
		Main.instance.destroyApp(true);
	}

	protected final void hideNotify() {
		// Screens 131 to 133 do not set wasHidden.
		if ((animStep != 131) && (animStep != 132) && (animStep != 133)) {
			wasHidden = true;
		}
		if ((animStep != 10) && (animStep != 62) && (animStep != 63) && (animStep != 64) && (animStep != 65)
				&& (animStep != 66)) {
			pauseGame();
		} else {
			pauseGame();
			returnStage = animStep;
			resetScreen();
		}
		clearTransition();
	}

	protected final void showNotify() {
	}

	static void setScreen(int value) {
		// menuChoice keeps the screen that was active before this switch.
		menuChoice = animStep;
		animStep = value;
		animIndex = 0;
		if (animStep == 9) {
			clearTransition();
		}
		if ((animStep == 7) || (animStep == 108)) {
			columnIndex = 0;
			rowIndexX = 79;
		}
		switch (animStep) {
		case 71:
			if (itemFilter == 0) {
				player.filterItems((byte) -1);
			} else {
				player.filterItems((byte) 0);
			}
			buildItemList(0);
			break;
		default:
			break;
		}
		// Screen 61 keeps the current fade, speed and intro timer values.
		if (animStep == 61) {
			return;
		}
		fadeAlpha = 0;
		baseSpeed = 0;
		introTimer = 0;
		paletteIndex = randomSlot(0, 12);
	}

	private void releaseImages() {
		clearCache(true);
		bgImage = null;
		boxImage = null;
		hpBarFull = null;
		hpBarTip = null;
		spBar = null;
		skillBar = null;
		numImgA = null;
		numImgB = null;
		skillNumImg = null;
		menuImg = null;
		imgIcon = null;
		imgTime = null;
		imgPanel = null;
		imgStat = null;
		if (flashImages != null) {
			// Elements are cleared before the array reference is dropped.
			for (byte i = 0; i < flashImages.length; i++) {
				flashImages[i] = null;
			}
		}
		flashImages = null;
		hpBack = null;
		spBack = null;
		skillBack = null;
		alphaBar = null;
		blackBar = null;
		borderImage = null;
		if (iconFrames != null) {
			for (byte i = 0; i < iconFrames.length; i++) {
				iconFrames[i] = null;
			}
		}
		iconFrames = null;
		hpBack = null;
		remindImage = null;
		loseImage = null;
		System.gc();
		hintTexts = null;
		stageImage = null;
	}
}

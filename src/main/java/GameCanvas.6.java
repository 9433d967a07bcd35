import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static Inventory player;
	public static TrainingHint hud;
	public static Effect[] items;
	static int levelStep;
	public static ImageBank[] sprites;
	static SpriteSheet[] actors;
	static short[] shortTable;
	static int offsetX;
	static int offsetY;
	static Fighter camera;
	static int pendingSlot;
	static int stageIndex;
	public static int levelValue;
	static int currentLevel;
	static int enemyId;
	static int cursorX;
	static int counter;
	static short[][] itemTables;
	static int delay;
	static int cursorStep;
	static int pageIndex;
	static short[][] playerTable;
	static int animFrame;
	private static int introTimer;
	static int animStep;
	static int animCounter;
	static Graphics screenGraphics;
	static byte activeTab;
	static byte holdCount;
	private boolean selectionActive;
	private static int baseSpeed;
	private static int menuIndex;
	private Fighter backdrop;
	private static int animIndex;
	private int menuSlideX;
	private boolean confirmPending3;
	private boolean buttonPressed2;
	private int pendingAction;
	private int lastCmd;
	private static int holdFrames;
	static byte cycle;
	private boolean fightStarted;
	private int menuCursor;
	private Image barImage2;
	private Image heroIconImg;
	private Image arrowImage2;
	private static int moveCloudWidth;
	private Image frameImage;
	private Image bannerImage;
	private Image backdropImage;
	private int slideLeftX;
	private int slideRightX;
	private boolean slideLeftDone;
	private boolean slideRightDone;
	private int moveOffsetA;
	private int moveOffsetB;
	private int moveOffsetC;
	private int moveOffsetD;
	private static Random rng;
	private int fadeTimer2;
	private int blinkCount;
	private boolean lockInput;
	private boolean isFading;
	private boolean isResultShown;
	private int innerSelection;
	private Image buttonImage2;
	private Image listItemImage;
	private Image startTaskImg;
	private static int fadeAlpha;
	private int animFrame3;
	private Image titleImage;
	private Image sideImage;
	private static int paletteIndex;
	private int scrollPixel;
	private static byte[][] cardFrames;
	private static byte cardIndexA;
	private static byte cardIndexB;
	private Vector optionList;
	private int lastSelection;
	private int scrollOffset;
	private Image cornerImage;
	private boolean isLoading;
	private Image menuLabelImage;
	private byte localSelection;
	private static int columnStep;
	private static int nextScreenMode;
	private static boolean awaitingKey;
	static byte[][][] frameSets;
	static byte[][][] spriteData;
	private byte[] cursorPath;
	private boolean[] keyDone;
	private static int keyCount;
	private int pathStep;

	// Draws one cell of a sprite strip; orientation 1 picks the left or right column by flip.
	private static void drawFrame(Image img, int x, int y, int cellWidth, int cellHeight, int frameIndex, int orientation, int flip) {
		int imgWidth = img.getWidth();

		if (orientation == 0) {
			// Orientation 0 steps cells across the image: frame 2 of 40-px cells reads from source
			// x 80.
			drawTile(img, frameIndex * cellWidth, 0, cellWidth, cellHeight, 0, x, y, 0);

		} else if (orientation == 1) {
			if (flip == 0) {
				// Orientation 1 steps cells down the image; any other orientation or flip value
				// draws nothing.
				drawTile(img, 0, frameIndex * cellHeight, cellWidth, cellHeight, 0, x, y, 0);
			} else if (flip == 1) {
				drawTile(img, imgWidth / 2, frameIndex * cellHeight, cellWidth, cellHeight, 0, x, y, 0);
			}
		}
 	}

	private void drawHeaderBars() {
		   // The bar image holds six rows, one per slot; the left bar shows currentLevel and the
		   // right bar shows enemyId.
		   drawFrame(barImage2, 120 - (frameImage.getWidth() + 40), 320 - (frameImage.getHeight() << 2) + 30, barImage2.getWidth(), barImage2.getHeight()/6, currentLevel, 1, 0);
		   drawFrame(barImage2, 160, 320 - (frameImage.getHeight() << 2) + 30, barImage2.getWidth(), barImage2.getHeight()/6, enemyId, 1, 0);
	}

	// Returns a random value in 0..12; the arguments are not used.
	private static int randomSlot(int min, int max) {
		int r = 0;
		try {
			// The unsigned shift clears the sign bit, so the remainder always lands in 0..12 even
			// when nextInt() is negative.
			r = (rng.nextInt() >>> 1) % 13;
		} catch (RuntimeException exc) {
			 exc.printStackTrace();
		}
		return r;
	}

	// Picks one of the remaining options at random.
	private int pickRandomOption() {
        String[] array = new String[optionList.size()];
        optionList.copyInto(array);
		// An empty option list yields slot 0.
		if (optionList.size() == 0) return 0;

		int size = optionList.size();
		// The mask keeps the index non-negative. Options hold slot numbers as decimal strings:
		// with "0","2","5" left and a masked value of 7, 7 % 3 = 1 picks "2" and returns 2.
		return Integer.parseInt(array[(rng.nextInt() & 0x7ffffff) % size]);
	}

	private void resetSelection() {
		currentLevel = 0;
		enemyId = 4;

		moveOffsetC = -moveCloudWidth;
	    moveOffsetD = moveCloudWidth;
	    moveOffsetA = 0;
	    moveOffsetB = 0;

	    // Both slides start 50 px off their screen edge (-50 and 240 + 50).
	    slideLeftX = -50;
	    slideRightX = 290;

	    lockInput = false;
	    slideRightDone = false;
	    slideLeftDone = false;
	    menuCursor = 0;
	    fadeTimer2 = 0;
	    isResultShown = false;
	}

	private void drawBackdrop() {
		screenGraphics.setColor(0x123DEF);

		drawSpriteLayer(spriteData[paletteIndex + 124], screenGraphics, 20, 106, 200, columnStep, 0, -1);

		// The drawn width cycles through width-36, -24, -12 and full width, then starts again at
		// 0.
		drawTile(titleImage, 0, 0, titleImage.getWidth() - 36 + scrollPixel, titleImage.getHeight(), 0, (240 - titleImage.getWidth())/2 + 8, 320 - titleImage.getHeight(), 20);
		scrollPixel += 12;

		if (scrollPixel > 36) scrollPixel = 0;
		if ((animStep == 121) | (animStep == 122)) {
			fadeAlpha = baseSpeed << 1;
		} else {
			// x grows 2 px per intro tick, so tick 50 gives x 100; from tick 100 on it stays at
			// 260, right of the 240-px screen.
			if (introTimer >= 100) {
				fadeAlpha = 260;
			} else {
				fadeAlpha = introTimer << 1;
			}
		}
		drawTile(sideImage, 0 + animFrame3 * (sideImage.getWidth()/2), 0, sideImage.getWidth()/2, sideImage.getHeight(), 0, fadeAlpha, 320 - (sideImage.getHeight() << 1), 20);
		animFrame3++;

		// Alternates between the left and right half of sideImage.
		if (animFrame3 >= 2) animFrame3 = 0;
	}

	private static void setPosition(Fighter sprite, int posX, int posY) {
        int UNIT = 256;
        // Positions are stored in 1/256 units: x 120 becomes 30720.
        sprite.posX2 = posX * UNIT;
        sprite.posY = posY * UNIT;
    }

    private static void drawCardButton(int focus, int x, int y) {
        actors[11].image = sprites[11];

        if (focus == 0) {
            // The byte counter wraps at the end of this slot's frame list. Callers zero it when
            // the slot changes, so a shorter list is never indexed past its end.
            if (++cardIndexA >= cardFrames[currentLevel].length) cardIndexA = 0;

            actors[11].load(0, cardFrames[currentLevel][cardIndexA], x, y, false, false);

        } else {
            if (++cardIndexB >= cardFrames[enemyId].length) cardIndexB = 0;
            actors[11].load(0, cardFrames[enemyId][cardIndexB], x, y, true, false);
        }
    }

    private void initOptionList() {
		optionList = new Vector();

        for (int i = 0; i < 6; i++) {
        	// Options are compared by string content, so removeOption(3) removes the element "3".
        	optionList.addElement(new StringBuffer().append(i).toString());
        }
    }

    private void removeOption(int idx) {
        optionList.removeElement(new StringBuffer().append(idx).toString());
    }

	private void renderMenu() {
		prepareFrame();
		screenGraphics.setColor(0xffffff);
		screenGraphics.fillRect(0, 0, 240, 320);

		screenGraphics.drawImage(backdropImage, 0, 0, 20);

		// While rolling, enemyId is redrawn every second frame; after 15 redraws (30 frames) the
		// result is fixed.
		if (isFading) {
			blinkCount++;

			if (blinkCount % 2 == 0) {
				// Restart the card animation so the new enemy's frame list is read from index 0.
				cardIndexB = 0;
				enemyId = pickRandomOption();
				fadeTimer2++;
			}

			if (fadeTimer2 == 15) {
				isFading = false;
				isResultShown = true;
				innerSelection = 0;
				lastSelection = enemyId;
				if (fightStarted) {
					changeScreen(111);
				}
			}
		}
		drawBottomBar(menuIndex);
		drawCloudLayer(0);

		int sizePrice;
		if (!isResultShown) {
			// The slide positions advance inside this loop, so each frame moves them 5 px six
			// times (30 px). Slots drawn within one frame can therefore sit at slightly different
			// x until both slides settle.
			for (int i = 0; i < 6; i++) {
				boolean valid = true;
				if (!player.isSlotFree(i)) {
					valid = false;
				}

				// The target x centres a half-width cell on the 240-px screen: an icon 100 px wide
				// gives (240 - 50) / 2 = 95.
				if (slideLeftX < (240 - (heroIconImg.getWidth()/2))/2) {
					slideLeftX += 5;

				} else if (slideLeftX >= (240 - (heroIconImg.getWidth()/2))/2) {
					slideLeftDone = true;
					slideLeftX = (240 - (heroIconImg.getWidth()/2))/2;
				}
				// Even slots slide in from the left and odd slots from the right.
				if (i % 2 == 0) {
					// Rows are a sixth of the image high with 5-px gaps; the right column is used
					// when isSlotFree(i) is false.
					drawFrame(heroIconImg, slideLeftX, 80 + (heroIconImg.getHeight()/6 + 5) * i, heroIconImg.getWidth()/2, heroIconImg.getHeight()/6, i, 1, valid ? 1 : 0);
				}

				if (slideRightX > (240 - (heroIconImg.getWidth()/2))/2) {
					slideRightX -= 5;

				} else if (slideRightX <= (240 - (heroIconImg.getWidth()/2))/2) {
					slideRightDone = true;
					slideRightX = (240 - (heroIconImg.getWidth()/2))/2;
				}
				if (i % 2 != 0) {
					drawFrame(heroIconImg, slideRightX, 80 + (heroIconImg.getHeight()/6 + 5) * i, heroIconImg.getWidth()/2, heroIconImg.getHeight()/6, i, 1, valid ? 1 : 0);
				}
			}

		} else if (isResultShown) {
			screenGraphics.drawImage(bannerImage, (240 - bannerImage.getWidth())/2, 130, 20);
			drawHeaderBars();

			if (!fightStarted) {
				if (holdFrames == 3) {
					for (int i = 0; i < 2; i++) {
						screenGraphics.setClip(0, 0, 240, 320);
						drawFrame(listItemImage, (240 - listItemImage.getWidth())/2, 230 + (listItemImage.getHeight()/2 + 5) * i, listItemImage.getWidth(), listItemImage.getHeight()/2, 1, 1, 0);
						if (innerSelection == i) {
							drawSelector((240 - listItemImage.getWidth())/2 - 3, 230 + (listItemImage.getHeight()/2 + 5) * i - 3);
						} else {
							drawFrame(listItemImage, (240 - listItemImage.getWidth())/2, 230 + (listItemImage.getHeight()/2 + 5) * i, listItemImage.getWidth(), listItemImage.getHeight()/2, 0, 1, 0);
						}
						sizePrice = 0;
						if (innerSelection == i) {
							sizePrice = 1;
						}
						if (i == 0) {
							drawFrame(buttonImage2, (240 - (buttonImage2.getWidth()/2))/2, 233 + (buttonImage2.getHeight()/2 + 10) * i, buttonImage2.getWidth()/2, buttonImage2.getHeight()/2, sizePrice, 0, 0);

						} else {
							// Anchor 17 is HCENTER | TOP and anchor 20 is TOP | LEFT.
							drawTile(startTaskImg, 0 + (sizePrice * startTaskImg.getWidth() >> 1), 0, startTaskImg.getWidth() >> 1, startTaskImg.getHeight(), 0, 120, 233 + (buttonImage2.getHeight()/2 + 10) * i, 17);
						}
					}

					advanceAnimIndex();
				} else {
					for (int i = 0; i < 2; i++) {
						drawFrame(listItemImage, (240 - listItemImage.getWidth())/2, 230 + (listItemImage.getHeight()/2 + 5) * i, listItemImage.getWidth(), listItemImage.getHeight()/2, 0, 1, 0);
						drawFrame(buttonImage2, (240 - (buttonImage2.getWidth()/2))/2, 233 + (buttonImage2.getHeight()/2 + 10) * i, buttonImage2.getWidth()/2, buttonImage2.getHeight()/2, i, 1, 0);
					}

					drawFrame(listItemImage, (240 - listItemImage.getWidth())/2, 230 + (listItemImage.getHeight()/2 + 5) * innerSelection, listItemImage.getWidth(), listItemImage.getHeight()/2, 1, 1, 0);
					drawSelector((240 - listItemImage.getWidth())/2 - 3, 230 + (listItemImage.getHeight()/2 + 5) * innerSelection - 3);
					drawFrame(buttonImage2, (240 - (buttonImage2.getWidth()/2))/2, 233 + (buttonImage2.getHeight()/2 + 10) * innerSelection, buttonImage2.getWidth()/2, buttonImage2.getHeight()/2, innerSelection, 1, 1);
					advanceAnimIndex();
				}
			}
		}

		// Both slides must have finished before the highlighted slot, the arrows and the cards are
		// drawn.
		if (slideRightDone & slideLeftDone) {
			if (!isResultShown) {
				if (player.isSlotFree(currentLevel)) {
					drawFrame(heroIconImg, (240 - (heroIconImg.getWidth()/2))/2, 80 + (heroIconImg.getHeight()/6 + 5) * currentLevel, heroIconImg.getWidth()/2, heroIconImg.getHeight()/6, currentLevel, 1, 1);

				} else {
					drawFrame(heroIconImg, (240 - (heroIconImg.getWidth()/2))/2, 80 + (heroIconImg.getHeight()/6 + 5) * currentLevel, heroIconImg.getWidth()/2, heroIconImg.getHeight()/6, currentLevel, 1, 0);
				}
				drawHeaderBars();

				drawFrame(arrowImage2, (240 - (arrowImage2.getWidth()/2))/2 - 20, 80 + (heroIconImg.getHeight()/6 + 5) * currentLevel - 5, arrowImage2.getWidth(), arrowImage2.getHeight()/2, 0, 1, 0);
				drawFrame(arrowImage2, (240 - (arrowImage2.getWidth()/2))/2 - 13, 80 + (heroIconImg.getHeight()/6 + 5) * enemyId - 5, arrowImage2.getWidth(), arrowImage2.getHeight()/2, 1, 1, 0);
			}

			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.drawImage(frameImage, 120 - (frameImage.getWidth() + 30), 320 - (frameImage.getHeight() * 5) + 30, 20);
			drawTile(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 2, 150, 320 - (frameImage.getHeight() * 5) + 30, 20);

			drawCardButton(0, 120 - (frameImage.getWidth() + 30) + 30, 320 - (frameImage.getHeight() << 2) + 10);
			drawCardButton(1, 120 + frameImage.getWidth(), 320 - (frameImage.getHeight() << 2) + 10);
		}

		// Menu input is read unless a key prompt is pending; while one is pending, the branch
		// below takes input instead.
		if (!GameConfig.soundEnabled || !awaitingKey) {

			if (!isKeyDown(260) && !isKeyDown(1032)) {

				if (isKeyDown(65)) {
				animIndex = 0;

				if (menuCursor == 0) {
						cardIndexA = 0;

						// currentLevel wraps within the six slots 0..5.
						if (--currentLevel < 0) currentLevel = 5;
				} else if (menuCursor == 3) {
					// While holdFrames is 0 the inner selection stays pinned to 0.
					if (holdFrames == 0) {
						innerSelection = 0;

				} else {
						innerSelection--;

						if (innerSelection < 0) {
							innerSelection = 1;
						}
					}
				}

			} else if (isKeyDown(4098)) {
				animIndex = 0;

				if (menuCursor == 0) {
					cardIndexA = 0;
					if (++currentLevel > 5) {
						currentLevel = 0;
					}

				} else if (menuCursor == 3) {
					if (holdFrames == 0) {
						innerSelection = 0;

					} else {
						innerSelection++;

						if (innerSelection > 1) {
							innerSelection = 0;
						}
					}
				}

			} else {

				if (isKeyDown(131072)) {
					if (lockInput) {
						// A second back press after a roll has started rebuilds all six options,
						// returning the removed slot, and then resets; return skips the rest of
						// this frame's input.
						optionList = null;

						initOptionList();
						isFading = false;
						resetSelection();
						return;
					}

					if (holdFrames == 2) {
						setChoice(1, -1);
						changeScreen(67);

					} else if (holdFrames == 3) {
						changeScreen(124);
					}

					if (fightStarted) {
						fightStarted = false;

						setChoice(1, -1);

						changeScreen(67);
					}
					resetListState();

					resetSelection();

				} else if (isKeyDown(1114624)) {
					// A slot for which isSlotFree is true does not start a roll; it only raises a
					// prompt or a hint.
					if (player.isSlotFree(currentLevel)) {
						if (GameConfig.soundEnabled) {
							awaitingKey = true;

						} else {
							hud.addSprite(3, (byte) 2);
						}

					} else {
						// The first confirm removes the chosen slot from the options before
						// rolling, so the random opponent can never equal currentLevel.
						if (!lockInput) {
							menuCursor = 3;

							removeOption(currentLevel);
							lockInput = true;
							isFading = true;
							animIndex = 0;

						} else {
							// The two-item choice is accepted only once the roll result is on
							// screen.
							if (menuCursor == 3 && isResultShown) {

								if (innerSelection == 0) {
									menuCursor = -1;

									releaseAllImages();
									fadeAlpha = 0;
									changeScreen(9);
								} else {
									selectionActive = false;

									nextScreenMode = 2;

									changeScreen(71);
								}
							}
						}
					}
				}
			}
			}
		} else {
			TrainingHint.drawBackground(screenGraphics, 120, 160);
			drawSpriteLayer(frameSets[7], screenGraphics, 120, 153, 240, 15, 2, 0xffffff);

			if (isKeyDown(1114624)) {
				awaitingKey = false;

				resetCursor();

				changeScreen(132);
				return;
			}
			if (isKeyDown(131072)) {
				awaitingKey = false;
			}
		}
	}

	private void drawEquipMenu(Graphics g) {
		prepareFrame();

		g.setColor(0xffffff);
		g.drawString("装备技能界面", 120, 0, 0);

		String info[] = new String[6];

		info[0] = new StringBuffer("1装备*=").append(player.getSlotCount(currentLevel, 0)).toString();
		info[1] = new StringBuffer("2装备0=").append(player.getSlotCount(currentLevel, 1)).toString();
		info[2] = new StringBuffer("3装备#=").append(player.getSlotCount(currentLevel, 2)).toString();
		info[3] = new StringBuffer("4装备7=").append(player.getSlotLevel(currentLevel, 0)).toString();
		info[4] = new StringBuffer("5装备9=").append(player.getSlotLevel(currentLevel, 1)).toString();
		info[5] = "6清空当前人物装备";

		// Rows are 18 px apart, starting at y 18.
		for (byte i = 0; i < info.length; i++) {
			 g.drawString(info[i], 0, 18 + 18 * i, 0);
		}

		if (isKeyDown(32)) {
			player.setSlotCount(currentLevel, 2, 16384);

		} else if (isKeyDown(64)) {
			player.setSlotCount(currentLevel, 0, 16);

		} else if (isKeyDown(128)) {
			player.setSlotCount(currentLevel, 1, 32768);

		} else if (isKeyDown(256)) {
			player.setSlotLevel(currentLevel, 1, 2048);

		} else if (isKeyDown(512)) {
			player.setSlotLevel(currentLevel, 0, 8192);

		} else if (isKeyDown(1024)) {
			player.clearSlot(currentLevel);

		} else if (isKeyDown(131072)) {
			changeScreen(71);
		}
	}

	private void drawPanel(Graphics g, int idx, boolean b) {
		prepareFrame();

		int width = ImageRes.getImageWidth(1);
		int height = ImageRes.getImageHeight(1);

		// Clip to y >= 76 so the scrolling text disappears under the top edge.
		g.setClip(0, 76, width, height + 224 - 76);
		int offset = drawSpriteLayer(frameSets[idx], g, 120, height + 224 - this.scrollOffset, 160, 20, 2, 0xF0C070);
		ImageRes.drawBackground(1, g, 0, 76, 0);
		ImageRes.drawSprite(1, 0, 0, width, height, 3, 0, 224, 0);
		g.setClip(0, 0, 240, 320);
		screenGraphics.drawImage(cornerImage, 240 - cornerImage.getWidth(), 320 - cornerImage.getHeight(), 20);
		// The text moves up 2 px per frame.
		this.scrollOffset += 2;

		// Ends the scroll once drawSpriteLayer returns a value below 76, the top of the clip.
		if (offset < 76) {
			this.scrollOffset = 0;

			if (!b) {
				changeScreen(9);
			} else {

				// The settingB check makes the save happen only on the first pass; the key press
				// below repeats the same steps.
				if (Inventory.settingB == 0) {
					this.isLoading = true;
					Inventory.settingB = 1;
					Inventory.settingC = 1;
					player.save();
				}

				resetStage();
			}
		}

		if (!isKeyDown(512)) {
			if (isKeyDown(131072)) {
				this.scrollOffset = 0;

				if (!b) {
					changeScreen(9);
					return;
				}

				if (Inventory.settingB == 0) {
					this.isLoading = true;
					Inventory.settingB = 1;
					Inventory.settingC = 1;
					player.save();
				}

				resetStage();
			}
		}
	}

	private void handleMainMenu() {
		int i;
		prepareFrame();
		resetCombo();

		setPosition(backdrop, 120 - menuSlideX, 160);

		drawSelectorLayer(2);

		for (i = 0; i < 2; i++) {
			// This list sits 96 px higher than the result list and uses 15-px gaps.
			drawFrame(listItemImage, (240 - listItemImage.getWidth())/2 - menuSlideX, 230 + (listItemImage.getHeight()/2 + 15) * i - 96, listItemImage.getWidth(), listItemImage.getHeight()/2, 0, 1, 0);
			drawFrame(menuLabelImage, (240 - (menuLabelImage.getWidth()/2))/2 - menuSlideX, 233 + (menuLabelImage.getHeight()/2 + 22) * i - 96, menuLabelImage.getWidth()/2, menuLabelImage.getHeight()/2, i, 1, 0);
		}
		drawFrame(listItemImage, (240 - listItemImage.getWidth())/2 - menuSlideX, 230 + (listItemImage.getHeight()/2 + 15) * localSelection - 96, listItemImage.getWidth(), listItemImage.getHeight()/2, 1, 1, 0);

		drawSelector((240 - listItemImage.getWidth())/2 - 3 - menuSlideX, 230 + (listItemImage.getHeight()/2 + 15) * localSelection - 3 - 96);

		drawFrame(menuLabelImage, (240 - (menuLabelImage.getWidth()/2))/2 - menuSlideX, 233 + (menuLabelImage.getHeight()/2 + 22) * localSelection - 96, menuLabelImage.getWidth()/2, menuLabelImage.getHeight()/2, localSelection, 1, 1);
		advanceAnimIndex();
		drawCloudLayer(0);

		advanceDelay();

		// Commands are recorded by the key checks at the end of this method, so an action runs no
		// earlier than the frame after its key press.
		if (confirmPending3 && buttonPressed2) {
			resetSelectionState(0);
			switch (lastCmd) {
				case 0:
					changeScreen(67);
					break;

				case 1:
					setChoice(11, -1);

					// There is one flag for each pair of entries in cursorPath: a length of 8
					// gives 4 flags.
					keyCount = (cursorPath.length >> 1);
					keyDone = new boolean[keyCount];

					pathStep = 0;

					if (localSelection == 0) {
						cycle = 0;
						player.save();
						changeScreen(72);
					}  else {

						// For cycle values 0, 1 and 2 the opponent is fixed. Any other value keeps
						// the current pair and goes to screen 9.
						if (cycle == 0) {
							player.save();

							currentLevel = 0;

							enemyId = 2;

							changeScreen(72);

						} else {
							if (cycle == 1) {
								currentLevel = 0;
								enemyId = 5;

							} else if (cycle == 2) {
								currentLevel = 0;
								enemyId = 3;
							}
							changeScreen(9);
						}
					}

					releaseAllImages();
					addPressMaskZ(4);
					break;

				default:
					break;
				}

				// The selection returns to the first item after any command.
				localSelection = 0;
		}

		if (isKeyDown(65)) {
			localSelection--;

			if (localSelection < 0) {
				localSelection = 1;
			}

		} else if (isKeyDown(4098)) {
			localSelection++;

			if (localSelection > 1) {
				localSelection = 0;
			}
		} else {

			if (isKeyDown(131072)) {
				pendingAction = 1;

				resetFlags();
				lastCmd = 0;

			} else if (isKeyDown(1114624)) {
				pendingAction = 0;

				resetFlags();
				lastCmd = 1;
			}
		}
	}
}

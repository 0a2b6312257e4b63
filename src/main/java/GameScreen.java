/*
 * Runs a tile-based side-scrolling game on a MIDP GameCanvas. run() repaints one frame and queues
 * itself again through Display.callSerially about every frameDelay milliseconds, and paint()
 * switches on the static screenState to draw menus, loading, play, transitions and score screens.
 * During play, updateCamera runs first and then updateHero, which reads and edits the static
 * tileMap (26 rows by 64 columns, three layer bytes per cell); the layers, sprites, shots and HUD
 * are drawn after that. Key presses arrive in pressedKeys as bit masks from mapKeyCode and are
 * cleared once handled. saveLevelState must run before the active map is replaced, because
 * loadTileMap and loadLevelData restore pickups and blocks from those saved copies.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

	public static final byte JUMP_KEY_MODE = 3;
	/**
	 * With MAP_COLS and three bytes per cell this fixes the map size at 26 * 64 * 3 = 4992 bytes,
	 * the length loadLevelData allocates.
	 */
	public static final byte MAP_ROWS = 26;
	public static final byte MAP_COLS = 64;
	private int menuMaxIndex;
	private int frameDelay;
	private int menuSelection;
	private boolean keyReleasedFlag;
	private Image[] hudIcons;
	/**
	 * Cell (row, col) keeps layer L at index row * 192 + col * 3 + L, so index + 192 is the same
	 * column one row lower. Layer 0 is drawn first, and the current stage (1 or 2) picks the layer
	 * the hero walks on.
	 */
	public static byte[] tileMap;
	private Image[] arrowImages;
	private Image[] bubbleImages;
	/**
	 * Levels 1 to 5 index the per-level arrays at level - 1; level 6 runs the scripted demo in
	 * processDemoInput.
	 */
	public static byte level;
	/**
	 * Sub-page of drawMenu: 0 the main list, 1 the two setting toggles, 2 the score table, 3 a
	 * fixed text page, 4 a scrolling text page, 5 the level choice.
	 */
	private byte menuState;
	private Display display;
	private Image cursorImage;
	public static Enemy[] spriteList;
	public static Image[] enemyImagesLow;
	public static Image[] enemyImagesMid;
	public static Image[] enemyImagesHigh;
	private Font largeFont;
	private Font smallFont;
	private Font boldFont;
	/**
	 * Taken from the paint Graphics in screen state 9; drawDigit, drawBubble, applyInput,
	 * drawCurtains, drawStripes and drawFadeOut draw through it instead of through a parameter.
	 */
	protected static Graphics screenGraphics;
	private int frameCounter;
	/**
	 * 0 while a street map is loaded and 1 while the station map is; drawStairsTransition flips
	 * it, and saveLevelState uses it to pick the save slot.
	 */
	private static byte gameVariant = 0;
	/**
	 * The hero's map cell, recomputed at the top of updateHero from the screen position and the
	 * camera; getTileAt and setTile address cells relative to it.
	 */
	public static int heroCol;
	public static int heroRow;
	/**
	 * 2 and 4 are the two walking directions, and 4 selects the mirrored hero frames 31 places
	 * further on in heroImages; 8 and 16 only steer the vertical camera in updateCamera.
	 */
	private byte heroFacing;
	private byte animFrame;
	Image[] heroImages;
	/**
	 * Row of animations to play. updateHero moves it between 0 and 3 (standing), 1 jump, 2 down
	 * key (dodges shots in the hero's row), 4 and 5 ladder, 6 attack, 7 pounce, 8, 9, 14 and 15
	 * lane moves, 10 climb, 11 stun, 12 fall, 13 push and 16 recoil.
	 */
	private byte heroState;
	/**
	 * Indexed by heroState, and each row lists heroImages frame numbers; paint steps animIndex
	 * through a row and wraps it to 0 at the row's end.
	 */
	private byte[][] animations;
	private int heroScreenX;
	private int heroScreenY;
	private Image[] bgImages;
	private Image[] tileImages;
	private boolean showText;
	public static boolean soundOn;
	private static boolean vibrationOn;
	/**
	 * Blocks drop in drawTiles only while they sit above this row: 22 on street maps and 21 on the
	 * station map.
	 */
	private static int sinkRowLimit;
	/**
	 * The cameraY at which the hero stands on the current stage. Lane changes shift it by 32 on
	 * the street or 48 in the station, and the fall check in updateHero compares against it.
	 */
	public static int groundLevel;
	private static int startGroundLevel;
	private static int altGroundLevel;
	public static final byte TILE_OFFSET = 24;
	private final byte ACTOR_HEIGHT;
	private final byte ACTOR_WIDTH;
	private final byte menuStartIndex;
	/**
	 * Bit mask from mapKeyCode for the last pressed key. Handlers clear it after acting so that
	 * one press acts once, and paint clears it after a key release.
	 */
	public static int pressedKeys;
	public static int scoreBase;
	public static int scoreTotal;
	private Image titleImage;
	private byte entryCount;
	private boolean landedFlag;
	private boolean nearWall;
	public static int[] levelSpawnX;
	private boolean cameraScrolling = false;
	private boolean scrollDown = false;
	private boolean cameraFollowsHero = true;
	private boolean cameraMoved = false;
	private boolean showArrowHint;
	private boolean swipeDone;
	private boolean hitPause;
	private boolean purchaseDone;
	public static boolean inFinalStage;
	boolean stepPending;
	private boolean hasSavedGame;
	private boolean loadingDone;
	boolean introDone;
	private boolean introStarted;
	private boolean restartReady;
	private boolean needsReset;
	public static boolean inStation = false;
	private boolean tutorialPending;
	private boolean[] laneHintPending;
	private boolean looking = false;
	public static boolean stationSaved;
	public static boolean finalSaved;
	public static boolean mainSaved;
	private boolean canStartJump;
	private boolean trainIn;
	private boolean hintMode;
	/**
	 * Aim offset that applyInput changes in steps of 4, ending between -40 and 28 when facing 2
	 * and between -28 and 40 when facing 4. It bends both the aim marker and the bubble's path.
	 */
	private int cameraOffset;
	private int drawX;
	private int drawY;
	private int stepCounter;
	public static int stage;
	public static int[] levelTimeLimits;
	public static int[] levelScores;
	private byte flickerFrame;
	private int animIndex;
	/**
	 * Map index of a broken tile 125, kept so that the debris at pounce tick 8 becomes coin 88
	 * instead of an empty cell; 0 means nothing is pending.
	 */
	private int pendingTile;
	public static int totalScore;
	int groundTopY;
	private int homeX;
	private int scrollLimitX;
	private int maxCameraY;
	/**
	 * Frame count of the stripe animation that starts every 200 frames in the station; it runs to
	 * 40 and then clears trainIn.
	 */
	private int trainTicks;
	private long elapsedMs;
	private long levelStartTime;
	private byte pushToggle;
	private byte attackTicks;
	private byte bonusTick;
	private byte bonusDir;
	private byte dashTicks;
	public static byte coins;
	private byte stunTicks;
	/**
	 * Heals still left at kiosk tile 86. It is set from (requirement - cost + lastCoins) / 2; for
	 * example, level 1 with 4 coins carried over gives (9 - 3 + 4) / 2 = 5.
	 */
	public static byte kioskRefills;
	public static int enemiesKilled;
	private byte fallTicks;
	public static byte[] levelCoinRequirements;
	private byte hurtTicks;
	private byte hitBoxOffsetX;
	private static byte hitPoints;
	private byte recoilTicks;
	private byte jumpTicks;
	private static byte livesLeft;
	private byte pounceTicks;
	private byte climbTicks;
	public static byte lastCoins;
	public static byte[] levelCoinCosts;
	private Image[] menuImages;
	private String[] menuTexts;
	/**
	 * Selects the paint branch: 0 paused, 1 and 9 title pictures, 2 loading, 3 play, 4 level won,
	 * 7 game over, 8 menu, 11 map-change curtain, 12 and 13 switching between a level's two street
	 * maps, 14 restart after a lost life, 15 final results, 16 instructions.
	 */
	public static byte screenState;
	private int stripeStep;
	private Image[] nextLevelImages;
	public static Image digitSheet;
	public static Image[] objectImages;
	private String[] gameTexts;
	private Font statusFont;
	private short messageCount;
	private String[] messages;
	private Image[] powerImages;
	/**
	 * Records the state that led to the current screen. drawStairsTransition skips saving when it
	 * is 4, and the main menu's second entry compares it with 3.
	 */
	public static byte nextScreen;
	public static GameScreen instance;
	private long lastFrameTime;
	public String[] levelNames;
	/**
	 * World scroll in pixels, growing more negative as the view advances; tile (row, col) is drawn
	 * at (col * 16 + cameraX, row * 16 + cameraY). stepX and stepY are the 8-pixel half-cell steps
	 * that most moves use.
	 */
	private int cameraX;
	private static int stepX;
	private int cameraY;
	private static int stepY;

	static {
		GameScreen.inFinalStage = false;
		GameScreen.stationSaved = false;
		GameScreen.mainSaved = false;
		GameScreen.finalSaved = false;
		// Ground cameraY values: street maps start at -192 and the station map at -176, and the
		// sink row 22 belongs to street maps.
		GameScreen.startGroundLevel = -192;
		GameScreen.altGroundLevel = -176;
		GameScreen.sinkRowLimit = 22;
		GameScreen.stage = 1;
		GameScreen.stepX = 8;
		GameScreen.stepY = 8;
		GameScreen.livesLeft = 3;
		GameScreen.coins = 0;
		GameScreen.hitPoints = 10;
		GameScreen.totalScore = 0;
		GameScreen.levelScores = new int[] { 0, 0, 0, 0, 0 };
		GameScreen.enemiesKilled = 0;
		GameScreen.scoreBase = 0;
		GameScreen.scoreTotal = 0;
		// Checkpoint cameraX for each level, used when the hero comes back from the station to a
		// street map.
		GameScreen.levelSpawnX = new int[] { -464, -464, -464, -464, -464 };
		// Seconds allowed for each level; finishing early adds the spare seconds, plus 15, to the
		// score.
		GameScreen.levelTimeLimits = new int[] { 240, 240, 210, 210, 180 };
		GameScreen.levelCoinCosts = new byte[] { 3, 4, 4, 5, 5 };
		GameScreen.levelCoinRequirements = new byte[] { 9, 10, 10, 11, 11 };
		GameScreen.lastCoins = 0;
		GameScreen.kioskRefills = 0;
		GameScreen.heroCol = 0;
		GameScreen.heroRow = 0;
		GameScreen.enemyImagesLow = null;
		GameScreen.enemyImagesMid = null;
		GameScreen.enemyImagesHigh = null;
		GameScreen.objectImages = null;
		GameScreen.screenState = 2;
		GameScreen.nextScreen = 2;
		GameScreen.pressedKeys = 0;
		GameScreen.level = 1;
	}

	/**
	 * Draws and moves the bubble shot launched at attack tick 4 while hitPause is set. bonusTick
	 * counts from 0 to 9: drawX moves by bonusDir (16 px) outward on ticks 0-4 and back on ticks
	 * 5-9, and at 10 hitPause clears. A wall found after three outward steps turns bonusTick from
	 * 3 into 7, so the three steps back mirror the three taken out.
	 */
	private void drawBubble() {
		// The start point is taken on the first tick only, relative to the hero's screen position;
		// facing 4 starts 8 px further along and flies the other way.
		if (this.bonusTick == 0) {
			drawX = heroScreenX + 8;
			drawY = heroScreenY - 48;
			if (heroFacing == 4) {
				drawX = heroScreenX + 16;
				bonusDir = -16;
			} else {
				bonusDir = 16;
			}
		}

		// flickerFrame cycles from 0 to 3 and picks bubbleImages in reverse order, one image per
		// frame.
		if (this.flickerFrame > 3) {
			this.flickerFrame = 0;
		}
		if (this.flickerFrame == 3) {
			screenGraphics.drawImage(this.bubbleImages[0], drawX, drawY, 20);
		}
		if (this.flickerFrame == 2) {
			screenGraphics.drawImage(this.bubbleImages[1], drawX, drawY, 20);
		}
		if (this.flickerFrame == 1) {
			screenGraphics.drawImage(this.bubbleImages[2], drawX, drawY, 20);
		}
		if (this.flickerFrame == 0) {
			screenGraphics.drawImage(this.bubbleImages[3], drawX, drawY, 20);
		}
		++this.flickerFrame;
		if (this.bonusTick < 5) {
			drawX += this.bonusDir;
		} else {
			drawX -= this.bonusDir;
		}
		++this.bonusTick;
		// While aimed, the path also drifts vertically, using cameraOffset / 2 outward and
		// cameraOffset / 3 back, mirrored by facing. The drift is skipped on ticks that are
		// multiples of cameraOffset.
		if (this.cameraOffset != 0 && this.bonusTick % this.cameraOffset != 0) {
			if (this.bonusTick < 5) {
				if (this.cameraOffset > 0) {
					drawY += 5;
				}
				if (heroFacing == 2) {
					drawY += this.cameraOffset / 2;
				}
				if (heroFacing == 4) {
					drawY -= this.cameraOffset / 2;
				}
			} else {
				if (this.cameraOffset > 0) {
					drawY -= 5;
				}
				if (heroFacing == 2) {
					drawY -= this.cameraOffset / 3;
				}
				if (heroFacing == 4) {
					drawY += this.cameraOffset / 3;
				}
			}
		}
		// The bubble's screen point becomes a map cell on the hero's stage layer, one row below
		// the point's own row.
		final int column = (drawX - cameraX) / 16;
		final byte tile = getTile((drawY - cameraY) / 16 + 1, column);
		// a wall turns the bubble back
		if ((tile == 87 || tile == 94 || tile == 125) && this.bonusTick < 5) {
			this.bonusTick = (byte) (10 - this.bonusTick);
		}
		if (spriteList != null) {
			for (byte idx = 0; idx < spriteList.length; ++idx) {
				if (spriteList[idx].active) {
					// An enemy is hit when its row ((y + 8) / 16) is 2 or 3 rows below the
					// bubble's row and its column is the bubble's or the one before it. Each hit
					// calls hurt() three times, and a hit on the way out also turns the bubble
					// back.
					int enemyRow = (spriteList[idx].y + 8) / 16 - (drawY - cameraY) / 16 + 1;
					int enemyCol = (drawX - cameraX) / 16 - spriteList[idx].x / 16;
					if (spriteList[idx].stage == stage && enemyRow > 2 && enemyRow < 5 && enemyCol > -1 && enemyCol < 2) {
						spriteList[idx].hurt();
						spriteList[idx].hurt();
						spriteList[idx].hurt();
						if (this.bonusTick < 5) {
							this.bonusTick = (byte) (10 - this.bonusTick);
						}
					}
				}
			}
		}
		if (this.bonusTick == 10) {
			this.bonusTick = 0;
			this.hitPause = false;
		}
	}

	/**
	 * Handles input while aiming (swipeDone). The key groups 0x4008 and 0x8200 change cameraOffset
	 * by 4. The fire bit 0x40 starts attack state 6 with attackTicks at 1 and ends aiming;
	 * updateHero carries the attack on and sets hitPause at tick 4, which launches drawBubble.
	 * When hintMode is on, the method then draws a crosshair and arrow hints where the shot will
	 * go.
	 */
	private final void applyInput(int key) {
		// Without hintMode there is no aiming: the key is replaced by fire, so entering aim shoots
		// at once.
		if (!this.hintMode) {
			key = 0x40;
		}
		if ((key & 0x4008) != 0x0) {
			this.showArrowHint = false;
			if (heroFacing == 2 && this.cameraOffset > -40) {
				this.cameraOffset -= 4;
			}
			if (heroFacing == 4 && this.cameraOffset < 40) {
				this.cameraOffset += 4;
			}
		} else if ((key & 0x8200) != 0x0) {
			this.showArrowHint = false;
			if (heroFacing == 2 && this.cameraOffset < 25) {
				this.cameraOffset += 4;
			}
			if (heroFacing == 4 && this.cameraOffset > -25) {
				this.cameraOffset -= 4;
			}
		} else if ((key & 0x40) != 0x0) {
			this.animIndex = 0;
			this.heroState = 6;
			++this.attackTicks;
			this.swipeDone = false;
		} else if ((key & 0x120b4) != 0x0) {
			this.swipeDone = false;
		}
		// Marker y is 136 plus the offset, with the offset added a second time beyond ±4, mirrored
		// for facing 4, and raised 47 px when the camera is not following the hero. For example,
		// facing 2 with offset 8 and the camera following gives 136 + 8 + 8 = 152, and the 10 px
		// added below gives 162 for the drawing.
		int offsetSign = 0;
		if (!this.cameraFollowsHero) {
			offsetSign = -47;
		}
		int y;
		int x;
		if (heroFacing == 2) {
			y = 136 + this.cameraOffset + offsetSign;
			x = 144;
			if (this.cameraOffset > 4) {
				y += this.cameraOffset;
			}
			if (this.cameraOffset < -4) {
				y += this.cameraOffset;
			}
		} else {
			y = 136 - this.cameraOffset + offsetSign;
			x = 16;
			if (this.cameraOffset > 4) {
				y -= this.cameraOffset;
			}
			if (this.cameraOffset < -4) {
				y -= this.cameraOffset;
			}
		}
		if (this.hintMode) {
			// Draws a small black and yellow cross pixel by pixel, then the two arrow images 12 px
			// below and 5 px above it.
			screenGraphics.setColor(0);
			if (heroFacing == 2) {
				x -= 10;
			} else {
				x += 10;
			}
			y += 10;
			screenGraphics.fillRect(x + 1, y + 4, 9, 4);
			screenGraphics.fillRect(x + 4, y + 1, 4, 9);
			screenGraphics.drawLine(x + 5, y, x + 6, y);
			screenGraphics.drawLine(x, y + 5, x, y + 6);
			screenGraphics.drawLine(x + 4, y + 10, x + 6, y + 10);
			screenGraphics.drawLine(x + 5, y + 11, x + 6, y + 11);
			screenGraphics.drawLine(x + 10, y + 5, x + 10, y + 7);
			screenGraphics.drawLine(x + 11, y + 6, x + 11, y + 6);
			screenGraphics.setColor(255, 255, 99);
			screenGraphics.drawLine(x + 5, y + 1, x + 5, y + 9);
			screenGraphics.drawLine(x + 1, y + 5, x + 9, y + 5);
			screenGraphics.setColor(0);
			screenGraphics.drawLine(x + 5, y + 5, x + 5, y + 5);
			screenGraphics.drawImage(this.arrowImages[0], x + 2, y + 12, 20);
			screenGraphics.drawImage(this.arrowImages[1], x + 2, y - 5, 20);
			// Until the first aim key is pressed, digits 8 and 2 from the digit sheet are shown
			// beside the two arrows.
			if (this.showArrowHint) {
				screenGraphics.fillRect(x + 1, y + 17, 9, 10);
				drawDigit(8, x + 2, y + 17);
				screenGraphics.fillRect(x + 1, y - 15, 9, 10);
				drawDigit(2, x + 2, y - 15);
			}
		}
	}

	/**
	 * Looks one cell ahead on the hero's stage, and a block tile 87, 94 or 125 there returns true
	 * at once. Otherwise it tests active enemies on the same stage whose row is the hero's or the
	 * one below. With strike false it is a probe that returns true at the first such enemy; with
	 * strike true it hurts every one and reports whether any was hit. When spriteList is null and
	 * no block is ahead, it returns false.
	 */
	private boolean strikeAhead(final boolean strike) {
		boolean struck = false;
		if (heroFacing == 2) {
			final byte tile = getTileAt(0, 1);
			if (tile == 125 || tile == 94 || tile == 87) {
				return true;
			}
			if (spriteList != null) {
				for (byte idx = 0; idx < spriteList.length; ++idx) {
					if (spriteList[idx].active && spriteList[idx].stage == stage && heroCol == spriteList[idx].x / 16
							&& (heroRow == spriteList[idx].y / 16 - 1 || heroRow == spriteList[idx].y / 16)) {
						if (!strike) {
							return true;
						}
						spriteList[idx].hurt();
						struck = true;
					}
				}
				return struck;
			}
		} else {
			final byte tile = getTileAt(0, -1);
			if (tile == 87 || tile == 125 || tile == 94) {
				return true;
			}
			if (spriteList != null) {
				for (byte idx = 0; idx < spriteList.length; ++idx) {
					// Facing 4, the enemy's x cell may be any of the three columns heroCol - 2 to
					// heroCol, while facing 2 accepts only heroCol.
					if (spriteList[idx].active && spriteList[idx].stage == stage
							&& (heroCol - 1 == spriteList[idx].x / 16 || heroCol - 2 == spriteList[idx].x / 16
									|| heroCol == spriteList[idx].x / 16)
							&& (heroRow == spriteList[idx].y / 16 - 1 || heroRow == spriteList[idx].y / 16)) {
						if (!strike) {
							return true;
						}
						spriteList[idx].hurt();
						struck = true;
					}
				}
				return struck;
			}
		}
		return struck;
	}

	/**
	 * Collects from the hero's cell and the cell above it on the current layer. 88 adds a coin, 99
	 * a life, and 89 turns on hintMode and shows texts 7 and 8; each item taken is cleared to 0
	 * with a sound. Both cells are checked, so two items can be taken in one frame.
	 */
	private void collectPickups() {
		final byte tileOver = getTileAt(0, 0);
		final byte tileUnder = getTileAt(-1, 0);

		if (tileOver == 88) {
			SoundManager.instance.playTrack(5);
			setTile(0, 0, 0);
			++GameScreen.coins;
		} else if (tileOver == 99) {
			SoundManager.instance.playTrack(9);
			setTile(0, 0, 0);
			++GameScreen.livesLeft;
		} else if (tileOver == 89) {
			SoundManager.instance.playTrack(9);
			setTile(0, 0, 0);
			this.hintMode = true;
			this.showMessages(new String[] { this.gameTexts[7], this.gameTexts[8] });
		}
		if (tileUnder == 88) {
			SoundManager.instance.playTrack(5);
			setTile(-1, 0, 0);
			++GameScreen.coins;
		} else if (tileUnder == 99) {
			SoundManager.instance.playTrack(9);
			setTile(-1, 0, 0);
			++GameScreen.livesLeft;
		} else if (tileUnder == 89) {
			SoundManager.instance.playTrack(9);
			setTile(-1, 0, 0);
			this.hintMode = true;
			this.showMessages(new String[] { this.gameTexts[7], this.gameTexts[8] });
		}
	}

	/**
	 * Ends a won level. It raises level, stores a new highest level so that the level list
	 * (entryCount) grows, and starts the map-change curtain (state 11) with nextScreen 4 so that
	 * drawStairsTransition does not save the finished map.
	 */
	private final void advanceLevel() {
		frameCounter = 0;
		level++;
		if (SaveData.getMaxLevel() < level) {
			SaveData.saveMaxLevel(level);
			this.entryCount = level;
		}
		GameScreen.nextScreen = 4;
		GameScreen.screenState = 11;
	}

	/**
	 * Reads 4-byte records (value, layer, column, row) until the record after map mapIndex. A row
	 * byte of -2 closes one map, and -1, which is also what a read past the end of the stream
	 * gives, stops reading. Only records of map mapIndex with nonzero layer and value are written,
	 * at row * 192 + column * 3 + layer. An error is printed and leaves the map partly filled.
	 */
	public void loadTileMap(String file, int mapIndex) {
		byte row = 0;
		int currentMap = 0;
		try {
			InputStream in = getClass().getResourceAsStream(file);
			while (row != -1 && currentMap <= mapIndex) {
				byte value = (byte) in.read();
				byte layer = (byte) in.read();
				byte column = (byte) in.read();
				row = (byte) in.read();
				if (row != -2 && mapIndex == currentMap && row != -1) {
					// The three saved flags are matched to the area being loaded: the first street
					// map, the station map, or the final-stage street map.
					if (!inStation && mainSaved && !inFinalStage || inStation && stationSaved
							|| !inStation && finalSaved && inFinalStage) {
						// pickups and blocks are restored from the saved state instead
						if (value != 99 && value != 88 && value != 94 && value != 87 && value != 125 && value != 112
								&& value != 113 && value != 89 && layer != 0 && value != 0) {
							tileMap[row * MAP_COLS * 3 + column * 3 + layer] = value;
						}
					} else if (layer != 0 && value != 0) {
						tileMap[row * MAP_COLS * 3 + column * 3 + layer] = value;
					}
				}
				if (row == -2) {
					currentMap++;
				}
			}
			in.close();
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scrolls the view 16 px per frame toward the hero's rest position. Horizontally the hero
	 * returns to x 64 (homeX) when scrollDown is off, or goes to x 80 (scrollLimitX - 16) when it
	 * is on. Vertically the target is maxCameraY (176) while cameraFollowsHero is on, and
	 * groundTopY + 56 while it is off. heroScreenX and cameraX move together, so the hero's map
	 * position does not change; the constructor puts the hero at x 96, which takes two frames to
	 * reach 64.
	 */
	public void updateCamera() {
		// Both flags are cleared first because paint calls this method before updateHero, which
		// reads them in the same frame.
		cameraScrolling = false;
		cameraMoved = false;
		// Facing 4 keeps the hero at the x 80 limit and facing 2 at homeX, while facings 8 and 16
		// only switch vertical following.
		if (heroFacing == 4) {
			scrollDown = true;
		} else if (heroFacing == 2) {
			scrollDown = false;
		} else if (heroFacing == 8) {
			cameraFollowsHero = true;
		} else if (heroFacing == 16) {
			cameraFollowsHero = false;
		}
		// Following resumes once the camera is back at or below ground level, unless a look key is
		// active.
		if (cameraY <= groundLevel && !looking) {
			cameraFollowsHero = true;
		}
		if (heroScreenX > homeX && !scrollDown) {
			heroScreenX -= stepX * 2;
			cameraX -= stepX * 2;
			cameraScrolling = true;
		} else if (heroScreenX < scrollLimitX - 16 && scrollDown) {
			heroScreenX += stepX * 2;
			cameraX += stepX * 2;
			cameraScrolling = true;
		}
		if (heroScreenY > groundTopY + 48 + 8 && !cameraFollowsHero) {
			heroScreenY -= stepY * 2;
			cameraY -= stepY * 2;
			cameraScrolling = true;
			cameraMoved = true;
		} else if (heroScreenY < maxCameraY && cameraFollowsHero) {
			heroScreenY += stepY * 2;
			cameraY += stepY * 2;
			cameraScrolling = true;
			cameraMoved = true;
		}
	}

	/**
	 * A cell two rows away is free for a lane change unless it holds a block tile, or tile 82 lies
	 * one row nearer and one or two columns back.
	 */
	private boolean canStandAt(int rowOffset, int colOffset) {
		boolean ok = true;
		final byte tile = getTileAt(rowOffset, colOffset);
		if (tile == 125 || tile == 94 || tile == 87
				|| getTileAt(rowOffset - 1, colOffset - 1) == 82
				|| getTileAt(rowOffset - 1, colOffset - 2) == 82) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Decides whether the hero keeps falling and moves the fall along. canMove starts as
	 * updateHero's canStand. It turns false when cameraY is on a 16-px boundary and the cell below
	 * holds a block or tile 80 or 97; facing 2 also checks the cell below and behind when cameraX
	 * is aligned. In fall state 12 the camera drops 16 px, or 8 px when it is mid-cell and has not
	 * already moved this frame, and a drop past groundLevel is partly undone.
	 */
	private final boolean adjustForWalls(boolean canMove) {
		if (heroRow + 2 < MAP_ROWS) {
			byte tile = getTileAt(1, 0);
			if (heroFacing == 2 && cameraY % 16 == 0) {
				if (tile == 87 || tile == 94 || tile == 125 || tile == 80 || tile == 97) {
					canMove = false;
				}
				if (cameraX % 16 == 0) {
					tile = getTileAt(1, -1);
				}
				if (tile == 87 || tile == 94 || tile == 125 || tile == 80 || tile == 97) {
					canMove = false;
				}
			} else if (cameraY % 16 == 0
					&& (tile == 87 || tile == 94 || tile == 125 || tile == 80 || tile == 97)) {
				canMove = false;
			}
		}
		if (heroState == 12 && canMove) {
			if (cameraY % 16 != 0 && !cameraMoved) {
				cameraY -= stepY;
			} else {
				cameraY -= stepY * 2;
			}
			if (cameraY < groundLevel) {
				heroScreenY += stepY;
				cameraY += stepY * 2;
			}
			++fallTicks;
			// On the first fall tick the hero is nudged half a cell (8 px) sideways when the cells
			// on that side are clear.
			if (fallTicks == 1) {
				if (heroFacing == 4) {
					final byte t0 = getTileAt(0, -1);
					final byte t1 = getTileAt(1, -1);
					final byte t2 = getTileAt(2, -1);
					if (t0 != 125 && t0 != 94 && t0 != 87 && t1 != 125 && t1 != 94 && t1 != 87 && t2 != 125
							&& t2 != 94 && t2 != 87 && t2 != 80 && t2 != 80) {
						cameraX += stepX;
					}
				} else {
					final byte t0 = getTileAt(0, 1);
					final byte t1 = getTileAt(1, 1);
					if ((t0 != 87 && t0 != 125 && t0 != 94 && t0 != 80 && t1 != 87 && t1 != 125 && t1 != 94
							&& t1 != 80) || cameraX % 16 == 0) {
						cameraX -= stepX;
					}
				}
			}
		}
		return canMove;
	}

	/**
	 * Two black bars grow 6 px per frame from the top and bottom of the 176 x 205 screen; at frame
	 * 18 they reach 108 px each and meet.
	 */
	public void drawCurtains() {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, frameCounter * 6);
		screenGraphics.fillRect(0, 205 - frameCounter * 6, 176, frameCounter * 6);
	}

	/**
	 * Checks the thrown object of a throwing enemy (type 2) whose phase is positive. The object's
	 * cell comes from x + jumpX and y + jumpY, two columns further on when shotDir is 1. A block
	 * cell makes it burst. A cell in the hero's row or the one above, at the hero's column or the
	 * one before, costs one hit point, starts the 10-frame blink and can end a life. stateTimer is
	 * set to -1 only when bursting first begins.
	 */
	private final void handleEnemyAttack(final int n) {
		if (spriteList[n].phase > 0) {
			boolean inRow = false;
			int enemyCol = (spriteList[n].x + spriteList[n].jumpX) / 16;
			if (spriteList[n].shotDir == 1) {
				enemyCol += 2;
			}
			final int enemyRow = (spriteList[n].y + spriteList[n].jumpY) / 16;
			if (enemyRow == heroRow || enemyRow == heroRow - 1) {
				inRow = true;
			}
			final byte tile = getTile(enemyRow - 1, enemyCol - 1);
			if (tile == 87 || tile == 94 || tile == 125) {
				if (!spriteList[n].bursting) {
					spriteList[n].stateTimer = -1;
				}
				spriteList[n].bursting = true;
			}
			if (inRow && (heroCol == enemyCol || heroCol - 1 == enemyCol)) {
				this.hurtTicks = 10;
				--GameScreen.hitPoints;
				if (!spriteList[n].bursting) {
					spriteList[n].stateTimer = -1;
				}
				spriteList[n].bursting = true;
				this.notifyHit();
				if (GameScreen.hitPoints <= 0) {
					this.loseLife();
				}
			}
		}
	}

	/**
	 * Checks every flying shot against blocks and the hero. Type 0 fires one shot that sits
	 * shotDir * shotTicks * 4 px from x; type 1 fires a row of pellets 8 px apart, each tracked in
	 * pelletsAlive. For example, x 320 with shotDir -1 and shotTicks 10 gives (320 - 40) / 16 =
	 * column 17. A block on the path stops the whole volley, while hitting the hero costs one hit
	 * point and removes only that shot or pellet.
	 */
	private final void checkEnemyContact() {
		for (byte n = 0; n < spriteList.length; ++n) {
			if (spriteList[n].type == 0 && spriteList[n].shotFlying) {
				boolean inRow = false;
				int enemyCol = (spriteList[n].x + spriteList[n].shotDir * spriteList[n].shotTicks * 4) / 16;
				if (spriteList[n].shotDir == 1) {
					enemyCol += 2;
				}
				final int enemyRow = spriteList[n].y / 16;
				// In heroState 2 a shot in the hero's own row passes over; shots one row lower
				// still hit.
				if (enemyRow == heroRow && heroState != 2) {
					inRow = true;
				} else if (enemyRow == heroRow + 1) {
					inRow = true;
				}
				final byte tile = getTile(enemyRow - 1, enemyCol - 1);
				if (tile == 87 || tile == 94 || tile == 125) {
					spriteList[n].shotFlying = false;
				}
				if (inRow && (heroCol == enemyCol || heroCol + 1 == enemyCol)) {
					this.hurtTicks = 10;
					--GameScreen.hitPoints;
					spriteList[n].shotFlying = false;
					this.notifyHit();
					if (GameScreen.hitPoints <= 0) {
						this.loseLife();
					}
				}
			}
			if (spriteList[n].type == 1 && spriteList[n].shotFlying) {
				for (int i = 0; i < spriteList[n].pelletsAlive.length; ++i) {
					if (spriteList[n].pelletsAlive[i]) {
						boolean inRow = false;
						int enemyCol = (spriteList[n].x + spriteList[n].shotDir * spriteList[n].shotTicks * 4 + i * 8)
								/ 16;
						if (spriteList[n].shotDir == 1) {
							enemyCol += 2;
						}
						final int enemyRow = spriteList[n].y / 16;
						if (enemyRow == heroRow && heroState != 2) {
							inRow = true;
						} else if (enemyRow == heroRow + 1) {
							inRow = true;
						}
						final byte tile = getTile(enemyRow - 1, enemyCol - 1);
						if (tile == 87 || tile == 94 || tile == 125) {
							spriteList[n].shotFlying = false;
						}
						if (inRow && (heroCol == enemyCol || heroCol + 1 == enemyCol)) {
							this.hurtTicks = 10;
							--GameScreen.hitPoints;
							spriteList[n].pelletsAlive[i] = false;
							this.notifyHit();
							if (GameScreen.hitPoints <= 0) {
								this.loseLife();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads an image pack: an int count, then for each image an int length and that many encoded
	 * bytes. Only entries start to end - 1 are decoded; the others are read and dropped, so each
	 * call reads through every earlier entry. Returns an array of end - start, whose slots stay
	 * null past the entries found; it returns null if the first read fails.
	 */
	private final Image[] loadImages(final String cfgPath, final int start, final int end) {
		Image[] images = null;
		try {
			try {
				InputStream is = cfgPath.getClass().getResourceAsStream(cfgPath);
				DataInputStream in = new DataInputStream(is);
				final int count = in.readInt();
				images = new Image[end - start];
				for (int i = 0; i < count; ++i) {
					final int len = in.readInt();
					final byte[] buf = new byte[len];
					in.readFully(buf);
					if (i >= start && i < end) {
						images[i - start] = Image.createImage(buf, 0, buf.length);
					}
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println(new StringBuffer().append("error in crearing Image ").append(cfgPath).toString());
			}
		} catch (Throwable e) {
		}
		Runtime.getRuntime().gc();
		return images;
	}

	/**
	 * Rebuilds tileMap for the current level and area. Each level owns three maps in
	 * allObjects.cf, numbered (level - 1) * 3 plus 0 for the first street map, 1 for the final
	 * stage and 2 for the station, so level 3 in the station loads map 8. The station first takes
	 * its base layout from station.cf through loadTileTable, and level 6 has only a street map.
	 * Afterwards the saved pickups and blocks are written back over a saved area.
	 */
	final void loadLevelData() {
		GameScreen.tileMap = null;
		GameScreen.tileMap = new byte[4992];
		this.pendingTile = 0;
		this.trainTicks = 0;
		// Nineteen column strips copied from station.cf; their widths give 3*2 + 13*4 + 3*2 = 64,
		// exactly the map width.
		final byte[] starts = { 57, 57, 57, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 57, 57, 57 };
		final byte[] widths = { 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 2 };

		// From level 3 on, aiming shows its marker without the 89 pickup.
		if (level > 2) {
			hintMode = true;
		}
		switch (GameScreen.level) {
		case 1: {
			if (!GameScreen.inStation && !GameScreen.inFinalStage) {
				this.loadTileTable(new byte[] {}, new byte[] {});
				this.loadTileMap("/allObjects.cf", 0);
				break;
			}
			if (!GameScreen.inStation && GameScreen.inFinalStage) {
				this.loadTileTable(new byte[] {}, new byte[] {});
				this.loadTileMap("/allObjects.cf", 1);
				break;
			}
			this.loadTileTable(starts, widths);
			this.loadTileMap("/allObjects.cf", 2);
			break;
		}
		case 2: {
			if (!GameScreen.inStation && !GameScreen.inFinalStage) {
				this.loadTileTable(new byte[] {}, new byte[] {});
				this.loadTileMap("/allObjects.cf", 3);
				break;
			}
			if (!GameScreen.inStation && GameScreen.inFinalStage) {
				this.loadTileTable(new byte[] {}, new byte[] {});
				this.loadTileMap("/allObjects.cf", 4);
				break;
			}
			this.loadTileTable(starts, widths);
			this.loadTileMap("/allObjects.cf", 5);
			break;
		}
		case 3: {
			if (!GameScreen.inStation && !GameScreen.inFinalStage) {
				this.loadTileTable(new byte[] {}, new byte[] {});
				this.loadTileMap("/allObjects.cf", 6);
				break;
			}
			if (!GameScreen.inStation && GameScreen.inFinalStage) {
				this.loadTileTable(new byte[] {}, new byte[] {});
				this.loadTileMap("/allObjects.cf", 7);
				break;
			}
			this.loadTileTable(starts, widths);
			this.loadTileMap("/allObjects.cf", 8);
			break;
		}
		case 4: {
			if (!GameScreen.inStation && !GameScreen.inFinalStage) {
				this.loadTileTable(new byte[] {}, new byte[] {});
				this.loadTileMap("/allObjects.cf", 9);
				break;
			}
			if (!GameScreen.inStation && GameScreen.inFinalStage) {
				this.loadTileTable(new byte[] {}, new byte[] {});
				this.loadTileMap("/allObjects.cf", 10);
				break;
			}
			this.loadTileTable(starts, widths);
			this.loadTileMap("/allObjects.cf", 11);
			break;
		}
		case 5: {
			if (!GameScreen.inStation && !GameScreen.inFinalStage) {
				this.loadTileTable(new byte[] {}, new byte[] {});
				this.loadTileMap("/allObjects.cf", 12);
				break;
			}
			if (!GameScreen.inStation && GameScreen.inFinalStage) {
				this.loadTileTable(new byte[] {}, new byte[] {});
				this.loadTileMap("/allObjects.cf", 13);
				break;
			}
			this.loadTileTable(starts, widths);
			this.loadTileMap("/allObjects.cf", 14);
			break;
		}
		case 6: {
			if (!GameScreen.inStation && !GameScreen.inFinalStage) {
				this.loadTileTable(new byte[] {}, new byte[] {});
				this.loadTileMap("/allObjects.cf", 15);
			}
			break;
		}
		default:
			break;
		}
		// saved entries are triples: tile value, index high byte, index low byte
		if (!GameScreen.inStation && GameScreen.mainSaved && !GameScreen.inFinalStage) {
			byte[] bf = SaveData.loadMainTiles();
			if (bf != null) {
				// For example, the entry 88, 19, 127 puts coin 88 at index 19 * 256 + 127 = 4991,
				// the last byte of the map (row 25, column 63, layer 2).
				for (int i = 0; i < bf.length; i += 3) {
					int low = 0xFF & bf[i + 2];
					int indx = (0xFFFF & bf[i + 1] << 8) + low;
					GameScreen.tileMap[indx] = bf[i];
				}
				return;
			}
		} else if (!GameScreen.inStation && GameScreen.finalSaved && GameScreen.inFinalStage) {
			byte[] bf = SaveData.loadFinalTiles();
			if (bf != null) {
				for (int i = 0; i < bf.length; i += 3) {
					int low = 0xFF & bf[i + 2];
					int indx = (0xFFFF & bf[i + 1] << 8) + low;
					GameScreen.tileMap[indx] = bf[i];
				}
				return;
			}
		} else if (GameScreen.inStation && GameScreen.stationSaved) {
			byte[] bf3 = SaveData.loadBonusTiles();
			if (bf3 != null) {
				for (int i = 0; i < bf3.length; i += 3) {
					int low = 0xFF & bf3[i + 2];
					int indx = (0xFFFF & bf3[i + 1] << 8) + low;
					GameScreen.tileMap[indx] = bf3[i];
				}
				return;
			}
		}
	}

	/**
	 * Decodes station.cf into a full-size scratch map, then copies vertical strips of it into
	 * tileMap. The file starts with a row count and a column count, and each cell follows as layer
	 * bytes, the last one marked by its high bit. In the station every nonzero value is lowered by
	 * TILE_OFFSET, because station tile pictures are loaded from index 24 of images_bg.cf and
	 * drawTiles uses tileImages[value - 1]. Cells outside the stated counts are read but not kept.
	 */
	public void loadTileTable(final byte[] starts, final byte[] widths) {
		final byte[] data = new byte[4992];
		try {
			InputStream in = getClass().getResourceAsStream("/station.cf");
			final int rows = in.read();
			final int cols = in.read();
			int rowIndex = 0;
			int colIndex = 0;
			int count = 0;
			final byte[] segment = new byte[16];
			while (rowIndex != MAP_ROWS) {
				boolean cellEnds = false;
				byte value = (byte) in.read();
				// a negative byte closes the current cell
				if (value < 0) {
					value -= 128;
					cellEnds = true;
				}
				segment[count] = value;
				++count;
				if (cellEnds) {
					if (rowIndex >= 0 && rowIndex < rows && colIndex >= 0 && colIndex < cols) {
						for (int k = 0; k < count; ++k) {
							if (!GameScreen.inStation) {
								data[rowIndex * MAP_COLS * 3 + colIndex * 3 + k] = segment[k];
							} else if (segment[k] != 0) {
								data[rowIndex * MAP_COLS * 3 + colIndex * 3 + k] = (byte) (segment[k] - TILE_OFFSET);
							}
						}
					}
					++colIndex;
					count = 0;
				}
				if (colIndex == MAP_COLS) {
					colIndex = 0;
					++rowIndex;
				}
			}
			in.close();
			int idx = 0;
			// Strip k copies widths[k] columns starting at starts[k] into the next free columns of
			// tileMap, so the first two strips both copy columns 57-58, into columns 0-1 and 2-3.
			// With the empty arrays used for street maps, nothing is copied.
			for (int k = 0; k < widths.length; ++k) {
				final byte start = starts[k];
				final byte width = widths[k];
				for (int i = 0; i < MAP_ROWS; ++i) {
					int offset = i * MAP_COLS * 3 + idx;
					for (int col = start * 3; col < width * 3 + start * 3; ++col) {
						GameScreen.tileMap[offset] = data[col + i * MAP_COLS * 3];
						offset++;
					}
				}
				idx += width * 3;
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes a life. With none left it shows the game-over scores (state 7): remaining coins add 25
	 * points each, and this level's score is the running total minus the earlier levels' scores,
	 * so a total of 400 after 120 and 90 gives 190. Otherwise state 14 restarts the area.
	 */
	private final void loseLife() {
		--GameScreen.livesLeft;
		if (GameScreen.livesLeft <= 0) {
			this.hasSavedGame = false;
			this.menuSelection = 0;
			GameScreen.nextScreen = 3;
			this.frameCounter = 0;
			GameScreen.screenState = 7;
			SoundManager.instance.playTrack(1);
			GameScreen.totalScore += GameScreen.coins * 25;
			GameScreen.levelScores[GameScreen.level - 1] = GameScreen.totalScore;
			for (int i = 0; i < GameScreen.level - 1; ++i) {
				GameScreen.levelScores[GameScreen.level - 1] -= GameScreen.levelScores[i];
			}
		} else {
			GameScreen.nextScreen = 3;
			this.frameCounter = 0;
			GameScreen.screenState = 14;
		}
	}

	private void drawBackground() {
		screenGraphics.setColor(173, 182, 198);
		screenGraphics.fillRect(0, 0, 176, 205);
		screenGraphics.drawImage(this.bgImages[0], 0, 0, 20);
		screenGraphics.drawImage(this.bgImages[0], 88, 0, 20);
		screenGraphics.drawImage(this.bgImages[1], 0, 56, 20);
		screenGraphics.drawImage(this.bgImages[1], 88, 56, 20);
	}

	/**
	 * Draws lives and coins as icons with single digits; coins over 9 use two digits, and nothing
	 * is shown at 0 or at 100 and above. One hudIcons[1] is drawn per hit point, 9 px apart from x
	 * 45. In the station during play it also draws a countdown of the seconds left in the current
	 * 200-frame cycle.
	 */
	private final void drawHud(final Graphics graphics) {
		byte x = 2;
		graphics.setFont(this.smallFont);
		if (GameScreen.livesLeft > 0) {
			graphics.drawImage(GameScreen.objectImages[18], x, 2, 20);
			drawDigit(GameScreen.livesLeft, x + 11, 10);
			x += 18;
			if (GameScreen.livesLeft > 9) {
				x += 7;
			}
		}
		if (GameScreen.coins > 0 && GameScreen.coins < 100) {
			if (GameScreen.coins < 10) {
				graphics.drawImage(this.hudIcons[0], x, 2, 20);
				drawDigit(GameScreen.coins, x + 11, 10);
			} else {
				graphics.drawImage(this.hudIcons[0], x, 2, 20);
				drawDigit(GameScreen.coins / 10, x + 11, 10);
				drawDigit(GameScreen.coins % 10, x + 7 + 11, 10);
			}
		}
		graphics.drawImage(this.powerImages[0], 3, 194, 20);
		byte hx = 45;
		for (byte idx = 0; idx < GameScreen.hitPoints; ++idx) {
			graphics.drawImage(this.hudIcons[1], hx, 203, 36);
			hx += 9;
		}
		if (GameScreen.inStation && GameScreen.screenState == 3) {
			// frameCounter % 200 * 100 / 1000 counts tenths of the cycle: frame 150 gives 15, so 5
			// seconds remain, which matches paint's arrival every 200 frames of 100 ms.
			final int seconds = 20 - this.frameCounter % 200 * this.frameDelay / 1000;
			graphics.drawImage(GameScreen.objectImages[39], 76, 0, 20);
			drawDigit(0, 140, 7);
			graphics.setColor(16762624);
			graphics.fillRect(148, 9, 1, 1);
			graphics.fillRect(148, 14, 1, 1);
			final int tens = seconds / 10;
			final int ones = seconds % 10;
			drawDigit(tens, 150, 7);
			drawDigit(ones, 157, 7);
		}
	}

	private void drawStatsScreen(final Graphics graphics) {
		graphics.setFont(this.largeFont);
		this.drawText(graphics, this.gameTexts[17], 88, 15, 16762632, 0, true, 18, true);
		graphics.setFont(this.boldFont);
		this.drawText(graphics, new StringBuffer().append(this.gameTexts[18]).append(" ").append(GameScreen.enemiesKilled)
				.toString(), 88, 48, 16777215, 0, true, 18, true);
		this.drawText(graphics, new StringBuffer().append(this.gameTexts[19]).append(" ").append(GameScreen.coins)
				.toString(), 88, 72, 16777215, 0, true, 18, true);
		this.drawText(graphics, new StringBuffer().append(this.gameTexts[20]).append(" ").append(this.elapsedMs)
				.toString(), 88, 98, 16777215, 0, true, 18, true);
		this.drawText(graphics, new StringBuffer().append(this.gameTexts[21]).append(" ").append(GameScreen.totalScore)
				.toString(), 88, 120, 16777215, 0, true, 18, true);
	}

	/**
	 * Lists levelScores for levels 1 to level and recomputes totalScore as their sum, so the score
	 * that paint saves in states 7 and 15 is this sum.
	 */
	private void drawScoreScreen(final Graphics graphics, final boolean finished) {
		graphics.setFont(this.largeFont);
		if (finished) {
			graphics.setFont(this.largeFont);
			this.drawText(graphics, this.gameTexts[22], 88, 12, 16762632, 0, true, 18, true);
		} else {
			this.drawText(graphics, this.gameTexts[23], 88, 8, 16762632, 0, true, 18, true);
		}
		graphics.setFont(this.boldFont);
		GameScreen.totalScore = 0;
		for (int i = 0; i < GameScreen.level; ++i) {
			this.drawText(graphics,
					new StringBuffer().append(this.gameTexts[24]).append(" ").append(i + 1).append(": ")
							.append(GameScreen.levelScores[i]).toString(),
					88, 40 + i * 25, 16777215, 0, true, 18, true);
			GameScreen.totalScore += GameScreen.levelScores[i];
		}
		this.drawText(graphics,
				new StringBuffer().append(this.gameTexts[25]).append(" ").append(GameScreen.totalScore).toString(), 88,
				40 + GameScreen.level * 25, 16777215, 0, true, 18, true);
	}

	/**
	 * Shows a black page with menuTexts 22-29 centred 20 px apart and the label menuTexts[30] in a
	 * box at the bottom left.
	 */
	private void drawInstructions(final Graphics graphics) {
		graphics.setFont(this.largeFont);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 205);
		for (int i = 0; i < 8; ++i) {
			this.drawText(graphics, menuTexts[i + 22], 88, 20 + i * 20, 16773888, 0, false, 18, true);
		}
		graphics.setColor(16773888);
		graphics.fillRoundRect(0, 184, 73, 20, 2, 2);
		graphics.setFont(this.smallFont);
		this.drawText(graphics, menuTexts[30], 6, 184, 0, 0, false, 20, true);
	}

	/**
	 * Draws one layer for the visible cells plus one cell beyond each edge; with cameraX -96 the
	 * columns are 5 to 17. Values 1 to tileImages.length are tile pictures. Other values above 80
	 * are objects drawn from objectImages[value - 81], and 125 is object 13 with the cursor image
	 * on top; values in between are not drawn. The row loop runs downward, so a falling block is
	 * met again in the next row and keeps dropping within one call until it rests or reaches
	 * sinkRowLimit.
	 */
	public void drawTiles(final Graphics g, final int layer) {
		int startRow = -cameraY / 16;
		int startCol = -cameraX / 16;
		try {
			for (int col = startCol - 1; col < startCol + 11 + 1; col++) {
				for (int row = startRow - 1; row < startRow + 12 + 2; row++) {
					if (row >= 0 && col >= 0 && row < MAP_ROWS && col < MAP_COLS) {
						int index = row * MAP_COLS * 3 + col * 3 + layer;
						if (tileMap[index] != 0 && tileMap[index] <= tileImages.length) {
							g.drawImage(tileImages[tileMap[index] - 1], col * 16 + cameraX, row * 16 + cameraY,
									Graphics.TOP | Graphics.LEFT);
						} else if (tileMap[index] > 80) {
							if (tileMap[index] != 87 && tileMap[index] != 125 && tileMap[index] != 94) {
								// tiles 92 and 93 alternate every frame
								if (tileMap[index] == 92) {
									tileMap[index] = 93;
								} else if (tileMap[index] == 93) {
									tileMap[index] = 92;
								}
							} else if (row < sinkRowLimit && tileMap[index + 192] == 0) {
								// blocks fall into an empty cell below
								tileMap[index + 192] = tileMap[index];
								tileMap[index] = 0;
							}
							if (tileMap[index] == 125) {
								g.drawImage(objectImages[13], col * 16 + cameraX, row * 16 + cameraY,
										Graphics.TOP | Graphics.LEFT);
								g.drawImage(cursorImage, col * 16 + cameraX + 5, row * 16 + cameraY + 3,
										Graphics.TOP | Graphics.LEFT);
							} else if (tileMap[index] != 0) {
								g.drawImage(objectImages[tileMap[index] - 81], col * 16 + cameraX, row * 16 + cameraY,
										Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the menu and handles its keys in one pass for the current menuState. 0x4008 moves the
	 * highlight up and 0x8200 moves it down, both wrapping between 0 and menuMaxIndex. 0x840
	 * selects, and 0x1000 returns to the main list with the highlight on the entry that opened the
	 * page. pressedKeys is cleared at the end so that each press acts once.
	 */
	private final void drawMenu(final Graphics graphics) {
		if (this.menuImages == null) {
			this.menuImages = this.loadImages("/images_menu.cf", 0, 10);
		}
		if (this.menuTexts == null) {
			this.menuTexts = loadTexts("/menu.cf");
		}
		// entryCount is the number of selectable levels: the highest saved level, or 1 when none
		// is saved.
		if (this.entryCount < 1) {
			try {
				this.entryCount = SaveData.getMaxLevel();
				if (this.entryCount == 0) {
					this.entryCount = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			graphics.setFont(this.smallFont);
			graphics.setColor(214, 207, 187);
			graphics.fillRect(0, 0, 176, 79);
			graphics.drawImage(this.menuImages[0], 0, 79, 20);
			if (this.menuState == 0) {
				for (int idx = 0; idx < 8; ++idx) {
					graphics.setColor(16775143);
					graphics.fillRect(22, 10 + idx * 22, 144, 1);
					graphics.setColor(14077885);
					graphics.fillRect(22, 10 + idx * 22 + 1, 144, 17);
					graphics.setColor(9210475);
					graphics.fillRect(22, 10 + idx * 22 + 18, 144, 1);
				}
				this.menuMaxIndex = 7;
			} else if (this.menuState == 1) {
				graphics.setColor(14077885);
				for (int idx = 0; idx < 2; ++idx) {
					graphics.setColor(16775143);
					graphics.fillRect(22, 10 + idx * 22, 144, 1);
					graphics.setColor(14077885);
					graphics.fillRect(22, 10 + idx * 22 + 1, 144, 17);
					graphics.setColor(9210475);
					graphics.fillRect(22, 10 + idx * 22 + 18, 144, 1);
				}
				this.menuMaxIndex = 1;
			} else if (this.menuState == 5) {
				graphics.setColor(14077885);
				for (int idx = 0; idx < this.entryCount; ++idx) {
					graphics.setColor(16775143);
					graphics.fillRect(22, 10 + idx * 22, 144, 1);
					graphics.setColor(14077885);
					graphics.fillRect(22, 10 + idx * 22 + 1, 144, 17);
					graphics.setColor(9210475);
					graphics.fillRect(22, 10 + idx * 22 + 18, 144, 1);
				}
				this.menuMaxIndex = this.entryCount - 1;
			}
			graphics.setColor(16773888);
			if (this.menuState == 0) {
				graphics.fillRect(22, 10 + this.menuSelection * 22, 145, 18);
			} else if (this.menuState == 5 || this.menuState == 1) {
				graphics.fillRect(22, 10 + this.menuSelection * 22, 145, 18);
			}
			switch (this.menuState) {
			case 0: {
				if ((pressedKeys & 0x4008) != 0x0) {
					if (this.menuSelection > 0) {
						--this.menuSelection;
					} else {
						this.menuSelection = this.menuMaxIndex;
					}
				} else if ((pressedKeys & 0x8200) != 0x0) {
					if (this.menuSelection < this.menuMaxIndex) {
						++this.menuSelection;
					} else {
						this.menuSelection = 0;
					}
				} else if ((pressedKeys & 0x840) != 0x0) {
					// Entry 0 shows the instructions (state 16) and then loads, first resetting to
					// level 1 when a game was running. Entry 1 with a game running resumes it
					// through loading when the menu was opened from play (nextScreen 3), and
					// otherwise shows the instructions at level 1; without a game it starts the
					// demo as level 6. Entries 2 to 6 open sub-pages, and entry 7 closes the
					// application.
					switch (this.menuSelection) {
					case 0: {
						if (this.hasSavedGame) {
							level = 1;
							livesLeft = 0;
							this.resetLevelState();
							this.resetGame();
							this.frameCounter = 0;
						}
						GameScreen.screenState = 16;
						GameScreen.pressedKeys = 0;
						break;
					}
					case 1: {
						if (this.hasSavedGame) {
							if (GameScreen.nextScreen != 3) {
								GameScreen.screenState = 16;
								GameScreen.pressedKeys = 0;
								this.frameCounter = 0;
								level = 1;
								break;
							}
							GameScreen.screenState = 2;
							this.frameCounter = 0;
							GameScreen.nextScreen = 8;
							break;
						}
						this.stepCounter = 0;
						level = 6;
						this.resetGame();
						GameScreen.screenState = 2;
						this.frameCounter = 0;
						GameScreen.nextScreen = 8;
						break;
					}
					case 2: {
						this.menuState = 5;
						break;
					}
					case 3: {
						this.menuState = 1;
						break;
					}
					case 4: {
						this.menuState = 2;
						break;
					}
					case 5: {
						this.menuState = 4;
						break;
					}
					case 6: {
						this.menuState = 3;
						break;
					}
					case 7: {
						GameMIDlet.instance.destroyApp(true);
						break;
					}
					default:
						break;
					}
					GameScreen.pressedKeys = 0;
					this.menuSelection = 0;
				}
				graphics.drawImage(this.menuImages[1], 5, 12, 20);
				for (byte b = 1; b < 8; ++b) {
					graphics.drawImage(this.menuImages[b], 5, 12 + b * 22, 20);
				}
				graphics.setFont(this.boldFont);
				this.drawText(graphics, this.menuTexts[0], 26, 10, 0, 0, false, 20, true);
				for (int idx = 1; idx < 8; ++idx) {
					// Entry 1's label depends on whether a game is running; the other entries use
					// menuTexts[idx - 1].
					if (this.hasSavedGame && idx == 1) {
						this.drawText(graphics, this.menuTexts[16], 26, 10 + 22 * idx, 0, 0, false, 20, true);
					} else if (idx == 1) {
						this.drawText(graphics, this.menuTexts[17], 26, 10 + 22 * idx, 0, 0, false, 20, true);
					} else {
						this.drawText(graphics, this.menuTexts[idx - 1], 26, 10 + 22 * idx, 0, 0, false, 20, true);
					}
				}
				graphics.setColor(16773120);
				graphics.fillRoundRect(1, 186, 42, 17, 2, 2);
				graphics.setColor(0);
				graphics.drawString(this.menuTexts[15], 5, 187, 20);
				graphics.drawRoundRect(1, 186, 42, 17, 2, 2);
				break;
			}
			case 1: {
				if ((pressedKeys & 0x4008) != 0x0) {
					if (this.menuSelection > 0) {
						--this.menuSelection;
					} else {
						this.menuSelection = this.menuMaxIndex;
					}
				} else if ((pressedKeys & 0x8200) != 0x0) {
					if (this.menuSelection < this.menuMaxIndex) {
						++this.menuSelection;
					} else {
						this.menuSelection = 0;
					}
				} else if ((pressedKeys & 0x840) != 0x0) {
					switch (this.menuSelection) {
					case 0: {
						if (GameScreen.soundOn) {
							GameScreen.soundOn = false;
						} else {
							GameScreen.soundOn = true;
						}
						// Each toggle is stored through SaveData straight away.
						SaveData.saveSound(GameScreen.soundOn);
						break;
					}
					case 1: {
						if (GameScreen.vibrationOn) {
							GameScreen.vibrationOn = false;
						} else {
							GameScreen.vibrationOn = true;
						}
						SaveData.saveVibration(GameScreen.vibrationOn);
						break;
					}
					default:
						break;
					}
				} else if ((pressedKeys & 0x1000) != 0x0) {
					this.menuState = 0;
					this.menuSelection = 3;
				}
				for (int b = 8; b < 10; ++b) {
					graphics.drawImage(this.menuImages[b], 5, 12 + (b - 8) * 22, 20);
				}
				graphics.setFont(this.boldFont);
				this.drawText(graphics, GameScreen.soundOn ? this.menuTexts[7] : this.menuTexts[8], 26, 10, 0, 0, false,
						20, true);
				this.drawText(graphics, GameScreen.vibrationOn ? this.menuTexts[9] : this.menuTexts[10], 26, 32, 0, 0, false,
						20, true);
				graphics.setColor(16773120);
				graphics.fillRoundRect(1, 186, 42, 17, 2, 2);
				graphics.fillRoundRect(133, 186, 38, 17, 2, 2);
				graphics.setColor(0);
				graphics.drawString(this.menuTexts[15], 5, 187, 20);
				graphics.drawString(this.menuTexts[14], 140, 187, 20);
				graphics.drawRoundRect(1, 186, 42, 17, 2, 2);
				graphics.drawRoundRect(133, 186, 38, 17, 2, 2);
				break;
			}
			case 2: {
				if ((pressedKeys & 0x840) != 0x0) {
					// Select clears the stored scores and reloads the table.
					SaveData.clearScores();
					SaveData.scores = SaveData.loadScores();
					this.menuState = 0;
					this.menuSelection = 4;
				} else if ((pressedKeys & 0x1000) != 0x0) {
					this.menuState = 0;
					this.menuSelection = 4;
				}
				graphics.setFont(this.largeFont);
				this.drawText(graphics, this.menuTexts[3], 88, 3, 0, 0, false, 18, true);
				graphics.setFont(this.boldFont);
				for (byte b2 = 0; b2 < SaveData.scores.length; ++b2) {
					graphics.setColor(0);
					graphics.drawString(new StringBuffer().append("").append(b2 + 1).append(".").toString(), 5,
							30 + b2 * 20, 20);
					this.drawText(graphics, new StringBuffer().append("").append(SaveData.scores[b2]).toString(), 22,
							30 + b2 * 20, 16773120, 0, false, 20, false);
				}
				graphics.setColor(0);
				graphics.drawString(this.menuTexts[11], 70, 158, 20);
				graphics.setColor(16773120);
				graphics.fillRoundRect(1, 186, 32, 17, 8, 8);
				graphics.fillRoundRect(140, 186, 32, 17, 8, 7);
				graphics.setColor(0);
				graphics.drawString(this.menuTexts[12], 9, 187, 20);
				graphics.drawString(this.menuTexts[13], 151, 187, 20);
				graphics.drawRoundRect(1, 186, 32, 17, 8, 8);
				graphics.drawRoundRect(140, 186, 32, 17, 8, 7);
				break;
			}
			case 3: {
				if ((pressedKeys & 0x1000) != 0x0) {
					this.menuState = 0;
					this.menuSelection = 6;
				}
				graphics.setFont(this.largeFont);
				for (byte b3 = 18; b3 < 22; ++b3) {
					this.drawText(graphics, this.menuTexts[b3], 88, 10 + 16 * (b3 - 16), 0, 0, false, 18, true);
				}
				graphics.setFont(this.boldFont);
				graphics.setColor(16773120);
				graphics.fillRoundRect(133, 186, 38, 17, 2, 2);
				graphics.setColor(0);
				graphics.drawString(this.menuTexts[14], 140, 187, 20);
				graphics.drawRoundRect(133, 186, 38, 17, 2, 2);
				break;
			}
			case 4: {
				final int k = 14;
				// Here menuSelection is a scroll offset of 0 or less, and each step moves the text
				// 14 px. The lower bound -(length - 56) stops at the last line, so 80 texts allow
				// offsets down to -24.
				if ((pressedKeys & 0x4008) != 0x0) {
					if (this.menuSelection < 0) {
						++this.menuSelection;
					}
				} else if ((pressedKeys & 0x8200) != 0x0
						&& this.menuSelection > -(this.menuTexts.length - 39 - 2 - 15)) {
					--this.menuSelection;
				} else if ((pressedKeys & 0x1000) != 0x0) {
					this.menuState = 0;
					this.menuSelection = 5;
				}

				this.drawText(graphics, this.menuTexts[40], 88, 1, 0, 0, false, 18, true);
				graphics.setClip(0, 25, 176, 153);
				for (byte b4 = 41; b4 < this.menuTexts.length; ++b4) {
					this.drawText(graphics, this.menuTexts[b4], 1, -19 + (this.menuSelection * k + k * (b4 - 39)), 0, 0,
							false, 20, true);
				}
				graphics.setClip(0, 0, 176, 205);
				graphics.setFont(this.boldFont);
				graphics.setColor(16773120);
				graphics.fillRoundRect(133, 186, 38, 17, 2, 2);
				graphics.setColor(0);
				graphics.drawString(this.menuTexts[14], 140, 187, 20);
				graphics.drawRoundRect(133, 186, 38, 17, 2, 2);
				break;
			}
			case 5: {
				if ((pressedKeys & 0x4008) != 0x0) {
					if (this.menuSelection > 0) {
						--this.menuSelection;
					} else {
						this.menuSelection = this.menuMaxIndex;
					}
				} else if ((pressedKeys & 0x8200) != 0x0) {
					if (this.menuSelection < this.menuMaxIndex) {
						++this.menuSelection;
					} else {
						this.menuSelection = 0;
					}
				} else if ((pressedKeys & 0x1000) != 0x0) {
					this.menuState = 0;
					this.menuSelection = 2;
				} else if ((pressedKeys & 0x840) != 0x0) {
					// With no saved progress only level 1 is possible; otherwise row 0 picks level
					// 1, row 1 level 2, and so on.
					if (SaveData.getMaxLevel() == 0) {
						GameScreen.level = 1;
					} else {
						GameScreen.level = (byte) (this.menuSelection + 1);
					}
					this.resetGame();
					if (GameScreen.nextScreen == 3) {
						GameScreen.screenState = 2;
						this.frameCounter = 0;
						GameScreen.nextScreen = 8;
						GameScreen.livesLeft = 0;
						this.resetLevelState();
					}
					GameScreen.screenState = 2;
					this.frameCounter = 0;
					GameScreen.nextScreen = 8;
					this.menuState = 0;
					GameScreen.livesLeft = 3;
					this.menuSelection = 0;
				}
				for (byte k2 = 0; k2 < this.entryCount; ++k2) {
					graphics.drawImage(this.menuImages[2], 5, 12 + k2 * 22, 20);
				}
				graphics.setFont(this.boldFont);
				for (byte k2 = 0; k2 < this.entryCount; ++k2) {
					this.drawText(graphics, this.levelNames[k2], 26, 10 + 22 * k2, 0, 0, false, 20, true);
				}
				graphics.setColor(16773120);
				graphics.fillRoundRect(1, 186, 42, 17, 2, 2);
				graphics.fillRoundRect(133, 186, 38, 17, 2, 2);
				graphics.setColor(0);
				graphics.drawString(this.menuTexts[15], 5, 187, 20);
				graphics.drawString(this.menuTexts[14], 140, 187, 20);
				graphics.drawRoundRect(1, 186, 42, 17, 2, 2);
				graphics.drawRoundRect(133, 186, 38, 17, 2, 2);
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		GameScreen.pressedKeys = 0;
	}

	/**
	 * Draws closing curtains while frameCounter * 6 is at most 136, which is up to frame 22. From
	 * frame 23 it frees the play images, shows the level map with a marker for each level, and
	 * opens the curtains again, their height (44 - frameCounter) * 6 shrinking to 0 at frame 44.
	 * The current level is named in yellow and earlier levels in grey, and in the station the next
	 * level counts as current. Level 6 gets the map background only.
	 */
	private final void drawTransition(final Graphics graphics) {
		final int[] positions = { 30, 28, 30, 52, 30, 76, 30, 100, 30, 124 };
		final int n = 22;
		if (this.frameCounter * 6 <= 136) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, this.frameCounter * 6);
			graphics.fillRect(0, 205 - this.frameCounter * 6, 176, this.frameCounter * 6);
		} else {
			// Loaded once per visit, after the hero, tile and background pictures have been
			// dropped.
			if (this.nextLevelImages == null) {
				try {
					heroImages = null;
					tileImages = null;
					bgImages = null;
					nextLevelImages = new Image[4];
					nextLevelImages[0] = loadImages("/images_menu.cf", 0, 1)[0];
					nextLevelImages[1] = loadImages("/images_menu.cf", 10, 11)[0];
					nextLevelImages[2] = loadImages("/images_menu.cf", 11, 12)[0];
					nextLevelImages[3] = loadImages("/images_menu.cf", 2, 3)[0];
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println(new StringBuffer().append("error in loadinf next level e = ").append(e.toString())
							.toString());
				}
			}
			graphics.setColor(214, 207, 189);
			graphics.fillRect(0, 0, 176, 79);
			graphics.drawImage(this.nextLevelImages[0], 0, 79, 20);
			graphics.drawImage(this.nextLevelImages[1], 12, 9, 20);
			graphics.drawImage(this.nextLevelImages[2], 0, 153, 20);

			graphics.setFont(this.smallFont);
			int dx = 0;
			if (GameScreen.level != 6) {
				if (GameScreen.inStation) {
					dx = 1;
					int x = positions[GameScreen.level * 2];
					int y = positions[GameScreen.level * 2 + 1];
					graphics.drawImage(this.nextLevelImages[3], x, y, 20);
					this.drawText(graphics, this.levelNames[GameScreen.level], x + 20, y + 3, 16773120, 0, true, 20,
							false);
				} else {
					int x = positions[(GameScreen.level - 1) * 2];
					int y = positions[(GameScreen.level - 1) * 2 + 1];
					graphics.drawImage(this.nextLevelImages[3], x, y, 20);
					this.drawText(graphics, this.levelNames[GameScreen.level - 1], x + 20, y + 3, 16773120, 0, true, 20,
							false);
				}
				for (int idx = 0; idx < GameScreen.level - 1 + dx; ++idx) {
					int x = positions[idx * 2];
					int y = positions[idx * 2 + 1];
					graphics.drawImage(this.nextLevelImages[3], x, y, 20);
					this.drawText(graphics, this.levelNames[idx], x + 20, y + 3, 13946297, 0, true, 20, false);
				}
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, (this.frameCounter - (this.frameCounter - n) * 2) * 6);
				graphics.fillRect(0, 205 - (this.frameCounter - (this.frameCounter - n) * 2) * 6, 176,
						(this.frameCounter - (this.frameCounter - n) * 2) * 6);
				return;
			}
		}
	}

	/**
	 * Digit images sit side by side, 7 px apart, on one sheet. Clipping to a 7 x 10 box and
	 * shifting the sheet left by n * 7 shows digit n alone; for example, n 3 draws the sheet at x
	 * - 21. Only 0-9 are meaningful, so callers split larger numbers.
	 */
	public static void drawDigit(final int n, final int x, final int y) {
		screenGraphics.setClip(x, y, 7, 10);
		screenGraphics.drawImage(GameScreen.digitSheet, x - n * 7, y, 20);
		screenGraphics.setClip(0, 0, 176, 205);
	}

	/**
	 * Draws text with an outline. Anchor 18 centres it on x, and 20 keeps x as the left edge.
	 * drawBorder paints five of the eight neighbouring offsets in the border colour, and noShift
	 * false adds the other three; both together give a full one-pixel outline, and either one
	 * alone gives a partial edge. The text itself goes on top in color.
	 */
	public final void drawText(final Graphics g, final String text, final int x, final int y, final int color,
			final int border, final boolean drawBorder, final int anchor, final boolean noShift) {
		int xOff = 0;
		if (anchor == 20) {
			xOff = 0;
		} else if (anchor == 18) {
			xOff = g.getFont().stringWidth(text) / 2;
		}
		g.setColor(border);
		if (drawBorder) {
			g.drawString(text, x - 1 - xOff, y - 1, 20);
			g.drawString(text, x + 1 - xOff, y - 1, 20);
			g.drawString(text, x + 1 - xOff, y, 20);
			g.drawString(text, x + 1 - xOff, y + 1, 20);
			g.drawString(text, x - xOff, y - 1, 20);
		}
		if (!noShift) {
			g.drawString(text, x - 1 - xOff, y, 20);
			g.drawString(text, x - 1 - xOff, y + 1, 20);
			g.drawString(text, x - xOff, y + 1, 20);
		}
		g.setColor(color);
		g.drawString(text, x - xOff, y, 20);
	}

	/**
	 * Swaps between a level's street map and its station map behind closing and opening curtains.
	 * At frame 22 it shows a caption: text 14, or texts 15 and 16, depending on gameVariant. At
	 * frame 23 it saves the map being left (unless the call came from advanceLevel), flips
	 * gameVariant, reloads the images for the new area and rebuilds tileMap. It then draws the new
	 * map under opening curtains and returns to play at frame 44.
	 */
	private final void drawStairsTransition(final Graphics graphics) {
		graphics.setFont(this.largeFont);
		final int n = 22;
		if (this.frameCounter * 6 <= 136) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, this.frameCounter * 6);
			graphics.fillRect(0, 205 - this.frameCounter * 6, 176, this.frameCounter * 6);
			if (this.frameCounter == n) {
				if (GameScreen.gameVariant == 0) {
					this.drawText(graphics, this.gameTexts[14], 28, 102, 16773120, 0, false, 20, false);
				} else {
					this.drawText(graphics, this.gameTexts[15], 88, 78, 16773120, 0, false, 18, false);
					this.drawText(graphics, this.gameTexts[16], 88, 108, 16773120, 0, false, 18, false);
				}
			}
		} else {
			if (this.frameCounter == n + 1) {
				if (GameScreen.nextScreen != 4) {
					this.saveLevelState();
				}
				GameScreen.gameVariant = GameScreen.gameVariant == 0 ? (byte) 1 : (byte) 0;
				try {
					GameScreen.objectImages = null;
					this.tileImages = null;
					this.bgImages = null;
					Runtime.getRuntime().gc();
					if (GameScreen.gameVariant != 0) {
						GameScreen.tileMap = null;
						this.bgImages = null;
						this.heroScreenX = this.homeX;
						this.cameraX = -112;
						this.cameraY = GameScreen.groundLevel = GameScreen.altGroundLevel;
						GameScreen.sinkRowLimit = 21;
						GameScreen.inStation = true;
						this.trainIn = false;
						// The station keeps object images 0 and 6 to 39; indexes 1 to 5 are
						// dropped.
						GameScreen.objectImages = this.loadImages("/images_objects.cf", 0, 40);
						for (int idx = 0; idx < 7; ++idx) {
							if (idx != 0 && idx != 6) {
								GameScreen.objectImages[idx] = null;
							}
						}
						Runtime.getRuntime().gc();
						this.tileImages = this.loadImages("/images_bg.cf", 24, 31);
						SaveData.prepareLevel();
						this.loadLevelData();
					} else {
						// Back on the street, the view restarts at the level checkpoint when the
						// station has been saved, otherwise at -96.
						if (GameScreen.stationSaved) {
							this.cameraX = GameScreen.levelSpawnX[GameScreen.level - 1];
						} else {
							this.cameraX = -96;
						}
						this.cameraY = GameScreen.groundLevel = GameScreen.startGroundLevel;
						GameScreen.sinkRowLimit = 22;
						GameScreen.inStation = false;
						this.heroScreenX = this.homeX;
						GameScreen.objectImages = this.loadImages("/images_objects.cf", 0, 19);
						this.bgImages = this.loadImages("/images_bg.cf", 31, 33);
						this.tileImages = this.loadImages("/images_bg.cf", 0, 24);
						SaveData.prepareLevel();
						this.loadLevelData();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (this.frameCounter >= 2 * n) {
				GameScreen.screenState = 3;
				GameScreen.nextScreen = 11;
				this.frameCounter = 0;
			}
			graphics.setColor(124, 137, 147);
			graphics.fillRect(0, 0, 176, 205);
			this.drawTiles(graphics, 0);
			this.drawTiles(graphics, 1);
			this.drawTiles(graphics, 2);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, (this.frameCounter - (this.frameCounter - n) * 2) * 6);
			graphics.fillRect(0, 205 - (this.frameCounter - (this.frameCounter - n) * 2) * 6, 176,
					(this.frameCounter - (this.frameCounter - n) * 2) * 6);
		}
	}

	/**
	 * Draws the dark bands shown in the station while trainTicks runs, placed by the camera's
	 * height relative to groundLevel. Even and odd n swap the gaps in the middle band, and every
	 * tenth n adds a grey post.
	 */
	private final void drawStripes(final int n) {
		final int groundLevel = this.cameraY - GameScreen.groundLevel + 80;
		screenGraphics.setColor(112, 112, 112);
		screenGraphics.drawLine(0, 60 + groundLevel, 176, 60 + groundLevel);
		screenGraphics.setColor(25, 25, 25);
		screenGraphics.fillRect(0, 60 + groundLevel, 176, 15);
		screenGraphics.fillRect(0, 100 + groundLevel, 176, 50);
		if (n % 2 == 0) {
			screenGraphics.fillRect(18, 75 + groundLevel, 30, 25);
			screenGraphics.fillRect(83, 75 + groundLevel, 30, 25);
		} else {
			screenGraphics.fillRect(0, 75 + groundLevel, 14, 25);
			screenGraphics.fillRect(50, 75 + groundLevel, 30, 25);
			screenGraphics.fillRect(114, 75 + groundLevel, 14, 25);
		}
		if (n % 10 == 0) {
			screenGraphics.setColor(112, 112, 112);
			screenGraphics.fillRect(100, 62 + groundLevel, 4, 64);
		}
	}

	/**
	 * Any key sets frameCounter to 240, which makes paint end the final results screen on that
	 * frame.
	 */
	private void drawEndScreen(final Graphics graphics) {
		graphics.setFont(this.largeFont);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 205);
		for (int idx = 0; idx < 8; ++idx) {
			this.drawText(graphics, this.menuTexts[idx + 31], 88, 20 + idx * 20, 16773888, 0, false, 18, true);
		}
		graphics.setColor(16773888);
		graphics.fillRoundRect(0, 184, 73, 20, 2, 2);
		graphics.setFont(this.smallFont);
		this.drawText(graphics, this.menuTexts[30], 6, 184, 0, 0, false, 20, true);
		if (GameScreen.pressedKeys != 0) {
			this.frameCounter = 240;
		}
	}

	/**
	 * Draws one transition frame, then loads the game images on a one-shot Timer thread, so that
	 * paint state 2 can animate a loading indicator until introDone is set. The task cancels its
	 * own timer after it runs.
	 */
	private final void startGameTimer() {
		this.drawTransition(screenGraphics);
		this.introStarted = true;
		// game images are loaded in the background
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				loadGameImages();
				introDone = true;
				timer.cancel();
			}
		}, 0L);
	}

	/**
	 * Sets the starting state, the fonts and a hero position 32 px past homeX, which updateCamera
	 * scrolls back over the first frames. It then makes this canvas current and queues run(),
	 * which starts the frame loop. Font codes: face 32 is monospace and 64 proportional, style 1
	 * is bold, size 8 is small and 0 medium.
	 */
	public GameScreen(Display display2) {
		super(false);
		this.stepPending = false;
		this.trainIn = false;
		this.trainTicks = 0;
		this.stripeStep = 0;
		this.nearWall = false;
		this.landedFlag = false;
		this.jumpTicks = 0;
		this.climbTicks = 0;
		this.dashTicks = 0;
		this.pounceTicks = 0;
		this.attackTicks = 0;
		this.hintMode = false;
		this.canStartJump = true;
		this.fallTicks = 0;
		this.flickerFrame = 0;
		this.stunTicks = 0;
		this.recoilTicks = 0;
		this.pushToggle = 0;
		this.hitPause = false;
		this.drawX = 0;
		this.drawY = 0;
		this.bonusDir = 0;
		this.bonusTick = 0;
		this.swipeDone = false;
		this.showArrowHint = false;
		this.cameraOffset = 0;
		this.cameraX = 0;
		this.cameraY = GameScreen.groundLevel;
		this.scrollLimitX = 96;
		this.maxCameraY = 176;
		this.homeX = 64;
		this.animIndex = 0;
		this.hitBoxOffsetX = 0;
		this.keyReleasedFlag = false;
		this.hasSavedGame = false;
		this.stepCounter = 0;
		this.purchaseDone = false;
		this.pendingTile = 0;
		this.tutorialPending = true;
		this.laneHintPending = new boolean[] { true, true, true, true };
		this.hurtTicks = 0;
		this.menuState = 0;
		this.entryCount = 0;
		this.menuTexts = null;
		this.gameTexts = null;
		this.menuImages = null;
		this.bubbleImages = null;
		this.cursorImage = null;
		this.arrowImages = null;
		this.menuSelection = 0;
		this.menuMaxIndex = 7;
		this.needsReset = false;
		this.restartReady = false;
		this.levelNames = new String[] { "Level 1", "Level 2", "Level 3", "Level 4", "Level 5" };
		this.animations = new byte[][] { { 0 }, { 1, 2, 3, 4, 5 }, { 6 }, { 0 },
				{ 7, 8 }, { 7 }, { 9, 10, 11, 12, 13 }, { 14, 15, 16, 17, 18, 19, 20, 21 }, { 22, 23, 24, 25, 26 },
				{ 26, 25, 24, 23, 22 }, { 27, 28, 29, 29, 29, 28, 27, 0 }, { 0, 30 }, { 3 }, { 27, 28 }, { 22, 23, 24, 25, 26 },
				{ 7, 8 }, { 30 } };
		this.heroState = 0;
		this.animFrame = 0;
		this.heroFacing = 2;
		this.heroScreenY = maxCameraY;
		this.heroScreenX = homeX + 32;
		this.showText = false;
		this.messageCount = 0;
		this.statusFont = Font.getFont(64, 0, 8);
		this.titleImage = null;
		this.heroImages = null;
		this.nextLevelImages = null;
		this.ACTOR_WIDTH = 19;
		this.ACTOR_HEIGHT = 40;
		this.menuStartIndex = 7;
		this.frameDelay = 100;
		this.frameCounter = 0;
		this.lastFrameTime = 0L;
		this.levelStartTime = 0L;
		this.elapsedMs = 0L;
		this.introStarted = false;
		this.introDone = false;
		this.loadingDone = false;
		this.largeFont = Font.getFont(32, 1, 0);
		this.smallFont = Font.getFont(32, 0, 8);
		this.boldFont = Font.getFont(32, 1, 8);
		this.setFullScreenMode(true);
		this.display = display2;
		GameScreen.instance = this;
		this.display.setCurrent(this);
		this.display.callSerially(this);
	}

	/**
	 * Switches between a level's two street maps. State 12, set on reaching column 56, saves the
	 * first map and loads the final-stage map with cameraX -48. State 13, set near column 6 of the
	 * final stage, saves it and goes back with cameraX -784, which puts the view's left column at
	 * 49, near the first map's end. Saving must come before inFinalStage changes, because
	 * saveLevelState picks its slot from that flag.
	 */
	private void startLevelLoad() {
		Runtime.getRuntime().gc();
		this.needsReset = true;
		try {
			if (GameScreen.screenState == 12) {
				this.cameraX = -48;
				this.saveLevelState();
				GameScreen.inFinalStage = true;
			} else {
				this.cameraX = -784;
				this.saveLevelState();
				GameScreen.inFinalStage = false;
			}
			SaveData.prepareLevel();
			this.loadLevelData();
			// Lets paint return to play on the next frame, since the load above runs to completion
			// first.
			this.restartReady = true;
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Runtime.getRuntime().gc();
	}

	/**
	 * Copies the w x h area at (srcX, srcY) of image into a new mutable image by drawing the
	 * source shifted; returns null when the image cannot be created.
	 */
	private static Image cropImage(final Image image, final int srcX, final int srcY, final int w, final int h) {
		Image dest = null;
		try {
			dest = Image.createImage(w, h);
			dest.getGraphics().drawImage(image, -srcX, -srcY, 20);
		} catch (Exception ex) {
			System.err.println(new StringBuffer().append("loadImage Error ").append(ex.toString()).toString());
		}
		return dest;
	}

	/**
	 * Reads an int count, then bytes until the end of the stream; each '|' (124) closes one entry.
	 * Text after the last '|' is dropped. If there are more entries than the count, the array
	 * write fails, and the catch returns the entries filled so far.
	 */
	private static final String[] loadTexts(final String textFile) {
		String[] textArray = null;
		try {
			InputStream is = textFile.getClass().getResourceAsStream(textFile);
			DataInputStream dis = new DataInputStream(is);
			textArray = new String[dis.readInt()];
			String token = "";
			short index = 0;
			int ch;
			// entries are separated by '|'; codes above 200 are shifted into the Hebrew letters
			while ((ch = dis.read()) != -1) {
				if (ch > 200) {
					ch += 1280;
				}
				if (ch != 124) {
					token = new StringBuffer().append(token).append((char) ch).toString();
					continue;
				}
				textArray[index] = token;
				index++;
				token = "";
			}
			dis.close();
			return textArray;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(new StringBuffer().append("error in loading texts e = ").append(e.toString()).toString());
		}
		return textArray;
	}

	/**
	 * Reads the current stage's layer at an absolute cell. Rows outside 0-25 give 0, and columns
	 * are not checked.
	 */
	private final byte getTile(final int row, final int col) {
		if (row < MAP_ROWS && row >= 0) {
			return tileMap[row * MAP_COLS * 3 + col * 3 + stage];
		}
		return 0;
	}

	/**
	 * Relative to the hero's cell and without a bounds check; callers guard the rows below with
	 * heroRow + 1 or + 2 < MAP_ROWS where they need it.
	 */
	private final byte getTileAt(final int rowOffset, final int colOffset) {
		return tileMap[(heroRow + rowOffset) * MAP_COLS * 3 + (heroCol + colOffset) * 3 + stage];
	}

	/**
	 * Runs one frame of hero logic from the key mask. It finds the hero's cell, drops input during
	 * timed actions, and inspects the cells in the pressed direction. It then moves the hero by
	 * moving the camera, because the hero stays near a fixed screen x. Jump and climb sequences,
	 * the '*' and '#' actions, falls and pickups follow. canStand ends up as adjustForWalls'
	 * canMove: when it is true and the hero is above ground, fall state 12 starts.
	 */
	private void updateHero(int key) {
		int cameraRow = -cameraY / 16;
		int cameraCol = -cameraX / 16;
		// For example, heroScreenX 64 with cameraX -96 gives 4 + 6 + 1 = column 11, and
		// heroScreenY 176 with cameraY -192 gives 11 + 12 - 1 = row 22.
		heroCol = heroScreenX / 16 + cameraCol + 1;
		heroRow = heroScreenY / 16 + cameraRow - 1;
		boolean canStand = true;
		boolean onLadder = false;
		boolean blockAhead = false;
		boolean tileIsABlock = false;
		if (heroFacing != 2) {
			this.hitBoxOffsetX = 8;
		} else {
			this.hitBoxOffsetX = 0;
		}
		// While any timed action runs (attack, jump, climb, pounce, dash, bubble, stun or recoil),
		// the key is dropped and canStand cleared. The one exception passes a down key in state 3
		// while the bubble flies. When nothing runs but the hero is falling (state 12), keys are
		// dropped too.
		if (this.attackTicks == 0 && this.jumpTicks == 0 && this.climbTicks == 0 && this.pounceTicks == 0
				&& this.dashTicks == 0 && !this.hitPause && this.stunTicks == 0 && this.recoilTicks == 0) {
			if (heroState == 12) {
				key = 0;
			}
		} else if (!this.hitPause || (key & 0x8200) == 0x0 || heroState != 3) {
			canStand = false;
			key = 0;
		}
		// 0x10080 is key '6' or code -5 (walking with facing 2), and 0x2020 is key '4' or code -2
		// (facing 4). These first branches only inspect cells and set blockAhead or tileIsABlock;
		// the step itself happens further down.
		if ((key & 0x10080) != 0x0) {
			if (level == 1) {
				if (!GameScreen.inStation) {
					if (heroCol > 11 && this.laneHintPending[0]) {
						this.laneHintPending[0] = false;
						if (GameScreen.stage == 1) {
							this.showMessages(new String[] { this.gameTexts[13] });
						}
					} else if (heroCol > 21 && this.laneHintPending[1]) {
						this.laneHintPending[1] = false;
						if (GameScreen.stage == 2) {
							this.showMessages(new String[] { this.gameTexts[13] });
						}
					}
				} else if (heroCol > 17 && this.laneHintPending[2]) {
					this.laneHintPending[2] = false;
					if (GameScreen.stage == 1) {
						this.showMessages(new String[] { this.gameTexts[13] });
					}
				}
			}
			// Column 56 on the first street map hands over to the final-stage map through state
			// 12.
			if (heroCol >= 56 && !GameScreen.inStation && !GameScreen.inFinalStage) {
				GameScreen.screenState = 12;
				this.frameCounter = 0;
			}
			if (heroRow + 1 < MAP_ROWS && getTileAt(1, 1) == 97) {
				canStand = false;
			}
			if (heroRow + 2 < MAP_ROWS && cameraY % 16 == 0) {
				final byte tileBelowRight = getTileAt(1, 1);
				if (tileBelowRight == 94 || tileBelowRight == 87 || tileBelowRight == 80 || tileBelowRight == 125
						|| tileBelowRight == 97) {
					canStand = false;
				}
			}
			// Cells ahead are checked only between cell boundaries or while scrolling. A block
			// tile (87, 94 or 125) ahead can be pushed (tileIsABlock), while 80, 92 or 93 ahead,
			// or 92/93 one row up, stops the hero (blockAhead).
			if (cameraX % 16 != 0 || cameraScrolling) {
				final byte tileBelow = getTileAt(0, 1);
				final byte tileAbove = getTileAt(-1, 1);
				if (tileBelow != 87 && tileBelow != 94 && tileBelow != 125) {
					if (tileBelow != 93 && tileBelow != 92) {
						if (tileBelow == 80) {
							blockAhead = true;
						}
					} else {
						blockAhead = true;
					}
				} else {
					tileIsABlock = true;
				}
				if (tileAbove == 92 || tileAbove == 93) {
					tileIsABlock = false;
					blockAhead = true;
				}
				// Tile 112 one row up stops the hero and shows the price, levelCoinCosts[level -
				// 1], until it has been bought.
				if (tileAbove == 112) {
					if (!this.purchaseDone) {
						this.showMessages(new String[] { this.gameTexts[0],
								new StringBuffer().append(this.gameTexts[1]).append(" ")
										.append(GameScreen.levelCoinCosts[GameScreen.level - 1]).append(" ")
										.append(this.gameTexts[2]).toString() });
						blockAhead = true;
					}
				} else if (getTileAt(-2, 0) == 86 && this.tutorialPending && GameScreen.level == 1) {
					this.tutorialPending = false;
					this.showMessages(new String[] { this.gameTexts[3], this.gameTexts[4], this.gameTexts[5] });
				}
				// Walking into an active enemy's cell costs one hit point and starts recoil state
				// 16 for two ticks.
				if (spriteList != null) {
					for (byte idx = 0; idx < spriteList.length; ++idx) {
						if (spriteList[idx].active
								&& (heroRow == spriteList[idx].tileY || heroRow == spriteList[idx].tileY - 1)
								&& spriteList[idx].tileX == GameScreen.heroCol) {
							--GameScreen.hitPoints;
							this.hurtTicks = 2;
							this.notifyHit();
							blockAhead = true;
							key = 0;
							this.recoilTicks = 2;
							if (GameScreen.hitPoints <= 0) {
								this.loseLife();
							} else {
								this.heroState = 16;
							}
						}
					}
				}
			}
			// Tile 82 behind and above the hero, or 103 above, starts the map-change curtain
			// (state 11).
			if (getTileAt(-1, -1) == 82) {
				this.frameCounter = 0;
				GameScreen.nextScreen = 3;
				GameScreen.screenState = 11;
			} else if (getTileAt(-1, 0) == 103) {
				this.frameCounter = 0;
				GameScreen.nextScreen = 3;
				GameScreen.screenState = 11;
			}
		} else if ((key & 0x2020) != 0x0) {
			// Near column 6 of the final-stage map, walking with facing 4 returns to the first map
			// through state 13.
			if (heroCol <= 6 && !GameScreen.inStation && GameScreen.inFinalStage) {
				GameScreen.screenState = 13;
				this.frameCounter = 0;
			}
			if (heroRow + 1 < MAP_ROWS && getTileAt(1, -1) == 97) {
				canStand = false;
			}
			if (heroRow + 2 < MAP_ROWS && cameraY % 16 == 0) {
				final byte tileBelowLeft = getTileAt(1, -1);
				if (tileBelowLeft == 94 || tileBelowLeft == 87 || tileBelowLeft == 125 || tileBelowLeft == 80
						|| tileBelowLeft == 97) {
					canStand = false;
				}
			}
			final byte tileBelow = getTileAt(0, -1);
			final byte tileAbove = getTileAt(-1, -1);
			if (tileBelow != 87 && tileBelow != 94 && tileBelow != 125) {
				if (tileBelow != 92 && tileBelow != 93) {
					if (tileBelow == 80) {
						blockAhead = true;
					}
				} else {
					blockAhead = true;
				}
			} else {
				tileIsABlock = true;
			}
			if (tileAbove == 92 || tileAbove == 93) {
				tileIsABlock = false;
				blockAhead = true;
			}
			if (getTileAt(-2, -1) == 86 && this.tutorialPending && GameScreen.level == 1) {
				this.tutorialPending = false;
				this.showMessages(new String[] { this.gameTexts[3], this.gameTexts[4], this.gameTexts[5] });
			}
			if (spriteList != null) {
				for (byte idx = 0; idx < spriteList.length; ++idx) {
					if (spriteList[idx].active
							&& (heroRow == spriteList[idx].tileY || heroRow == spriteList[idx].tileY - 1)
							&& spriteList[idx].tileX == GameScreen.heroCol - 1) {
						--GameScreen.hitPoints;
						this.hurtTicks = 2;
						this.notifyHit();
						blockAhead = true;
						key = 0;
						this.recoilTicks = 2;
						if (GameScreen.hitPoints <= 0) {
							this.loseLife();
						} else {
							this.heroState = 16;
						}
					}
				}
			}
			// Tile 82 three columns back and one row up also stops the hero.
			if (getTileAt(-1, -3) == 82) {
				tileIsABlock = false;
				blockAhead = true;
			}
			if (GameScreen.inStation && getTileAt(-1, -2) == 103) {
				this.frameCounter = 0;
				GameScreen.nextScreen = 3;
				GameScreen.screenState = 11;
			}
		} else if ((key & 0x401c) != 0x0) {
			if ((key & 0x4008) != 0x0) {
				// On a ladder 97 whose cell above is ladder as well (or while the hero is between
				// rows), the hero is lined up with it and climbing replaces the jump.
				if (getTileAt(-1, -1) == 97 && (getTileAt(-2, -1) == 97 || cameraY % 16 != 0)) {
					cameraX += 16;
					--heroCol;
				}
				if (getTileAt(-1, 0) == 97 && (getTileAt(-2, 0) == 97 || cameraY % 16 != 0)) {
					if (cameraX % 16 == 0) {
						cameraX -= 8;
					}
					onLadder = true;
					this.stepPending = true;
				}
			}
			if ((key & 0x10) != 0x0) {
				this.heroFacing = 2;
			}
			if ((key & 0x4) != 0x0) {
				this.heroFacing = 4;
			}
			// In the station on stage 2, standing on 97 starts dash state 15, which takes the hero
			// down to stage 1 over nine ticks.
			if (!onLadder && GameScreen.inStation && GameScreen.stage > 1 && getTileAt(0, 0) == 97) {
				this.heroState = 15;
				this.animIndex = 0;
				GameScreen.groundLevel = GameScreen.altGroundLevel;
				++this.dashTicks;
				onLadder = true;
				this.stepPending = true;
				key = 0;
			}
			// Jump checks for facing 2, mirrored for facing 4. A solid cell one row up ahead
			// cancels the jump unless the row above it is clear, which turns the jump into climb
			// state 10. Tile 112, tile 82, a block over an empty cell, or a 92/93 cell on the path
			// also cancels it.
			if (!onLadder) {
				if (cameraY % 16 != 0 && (key & 0x4008) == 0x0) {
					++heroRow;
				}
				if (heroFacing == 2) {
					if (getTileAt(-1, 1) != 87 && getTileAt(-1, 1) != 94 && getTileAt(-1, 1) != 80
							&& getTileAt(-1, 1) != 125) {
						if (getTileAt(-1, 1) != 112 && getTileAt(-1, 2) != 112 && getTileAt(-1, 0) != 82
								&& getTileAt(-1, -1) != 82) {
							final byte belowBack = getTileAt(-1, 1);
							final byte backMid = getTileAt(-1, 2);
							final byte below = getTileAt(0, 1);
							final byte belowDown = getTileAt(0, 2);
							if ((getTileAt(-2, 1) == 87 || getTileAt(-2, 1) == 125 || getTileAt(-2, 1) == 94)
									&& belowBack == 0) {
								key = 0;
							}
							if (belowBack == 92 || belowBack == 93) {
								key = 0;
							}
							if (backMid == 92 || backMid == 93) {
								key = 0;
							}
							if (below == 92 || belowDown == 92 || below == 93 || belowDown == 93) {
								key = 0;
							}
						} else {
							key = 0;
						}
					} else if (getTileAt(-2, 1) != 87 && getTileAt(-2, 1) != 94 && getTileAt(-2, 1) != 125
							&& getTileAt(-2, 1) != 80) {
						heroState = 10;
					} else {
						key = 0;
					}
				}
				if (heroFacing == 4) {
					if (getTileAt(-1, -3) != 82 && getTileAt(-1, -4) != 82 && getTileAt(-1, -2) != 103
							&& getTileAt(-1, -3) != 103) {
						if (getTileAt(-1, -1) != 87 && getTileAt(-1, -1) != 125 && getTileAt(-1, -1) != 94
								&& getTileAt(-1, -1) != 80) {
							final byte belowBack = getTileAt(-1, -1);
							final byte backMid = getTileAt(-1, -2);
							final byte below = getTileAt(0, -1);
							final byte belowDown = getTileAt(0, -2);
							if ((getTileAt(-2, -1) == 87 || getTileAt(-2, -1) == 125 || getTileAt(-2, -1) == 94)
									&& belowBack == 0) {
								key = 0;
							}
							if (belowBack == 92 || belowBack == 93) {
								key = 0;
							}
							if (backMid == 92 || backMid == 93) {
								key = 0;
							}
							if (below == 92 || belowDown == 92 || below == 93 || belowDown == 93) {
								key = 0;
							}
						} else if (getTileAt(-2, -1) != 125 && getTileAt(-2, -1) != 87 && getTileAt(-2, -1) != 94
								&& getTileAt(-2, -1) != 80) {
							heroState = 10;
						} else {
							key = 0;
						}
					} else {
						key = 0;
					}
				}
			}
		} else if ((key & 0x8200) != 0x0) {
			// The down keys (0x8200: '8' and code -6) enter state 2 unless a ladder 97 is below or
			// under the hero; in that case the hero is centred on the ladder and starts down it.
			byte tileCheck = 0;
			if (heroFacing != 2) {
				if (heroScreenY > groundTopY + 16 && !cameraFollowsHero) {
					tileCheck = getTileAt(1, 0);
				} else {
					tileCheck = getTileAt(0, 0);
				}
			} else if (cameraX % 16 == 0) {
				if (heroScreenY > groundTopY + 16 && !cameraFollowsHero) {
					tileCheck = getTileAt(1, -1);
				} else {
					tileCheck = getTileAt(0, -1);
				}
			}
			if (tileCheck != 97 && (cameraFollowsHero || getTileAt(0, 0) != 97) && getTileAt(1, 0) != 97) {
				this.heroState = 2;
			} else {
				if (cameraX % 16 == 0 && heroFacing == 4) {
					cameraX -= 8;
				}
				if (cameraX % 16 == 0 && heroFacing == 2) {
					cameraX += 8;
				}
				onLadder = true;
				this.stepPending = true;
			}
		}
		// A walk key while facing the other way only turns the hero round this frame. Otherwise
		// the world scrolls 8 px unless something blocks it. Against a block the hero pushes
		// (state 13), and the block moves every second frame as pushToggle goes to 1 and back to
		// 0, provided the cell beyond it is empty and nothing solid sits on it. With a block at
		// column + 1 and an empty column + 2, the first frame only animates, and the second moves
		// the block and steps 8 px.
		if ((key & 0x10080) != 0x0 && !cameraMoved) {
			if (heroFacing == 4) {
				heroFacing = 2;
				canStand = false;
			} else {
				heroFacing = 2;
				heroState = 0;
				if (!blockAhead && !tileIsABlock) {
					cameraX -= GameScreen.stepX;
				} else if (tileIsABlock) {
					// pushing a block moves it every second step
					++this.pushToggle;
					if (this.pushToggle == 2) {
						this.pushToggle = 0;
					}
					heroState = 13;
					final byte target = getTileAt(0, 2);
					final byte aboveBlock = getTileAt(-1, 1);
					if (this.pushToggle == 0 && target == 0 && aboveBlock != 125 && aboveBlock != 94
							&& aboveBlock != 87) {
						setTile(0, 2, getTileAt(0, 1));
						setTile(0, 1, 0);
						cameraX -= GameScreen.stepX;
					}
				}
			}
		} else if ((key & 0x2020) != 0x0 && !cameraMoved) {
			if (heroFacing == 2) {
				heroFacing = 4;
				canStand = false;
			} else {
				heroFacing = 4;
				heroState = 0;
				if (!blockAhead && !tileIsABlock) {
					cameraX += GameScreen.stepX;
				} else if (tileIsABlock) {
					++this.pushToggle;
					if (this.pushToggle == 2) {
						this.pushToggle = 0;
					}
					heroState = 13;
					final byte target = getTileAt(0, -2);
					final byte aboveBlock = getTileAt(-1, -1);
					if (this.pushToggle == 0 && target == 0 && aboveBlock != 125 && aboveBlock != 94
							&& aboveBlock != 87) {
						setTile(0, -2, getTileAt(0, -1));
						setTile(0, -1, 0);
						cameraX += GameScreen.stepX;
					}
				} else if (tileIsABlock && this.pushToggle != 0) {
					++this.pushToggle;
					heroState = 13;
					if (this.pushToggle == 2) {
						this.pushToggle = 0;
					}
				}
			}
		} else if ((key & 0x4008) != 0x0) {
			// Up on a ladder climbs 8 px per frame; once cameraY is -64 or less, the facing
			// switches to 8 so that the camera follows.
			if (onLadder && (key == 8 || key == 16384)) {
				heroState = 4;
				cameraY += stepY;
				if (cameraY / 16 < -3) {
					heroFacing = 8;
				}
			} else if (!cameraScrolling && heroState != 10 && heroState != 4 && heroState != 5) {
				heroState = 1;
			}
		} else if (!cameraScrolling && (key & 0x14) != 0x0) {
			if (heroState != 10) {
				heroState = 1;
			}
		} else if ((key & 0x8200) != 0x0) {
			// Down on a ladder descends 8 px per frame. Facing 16 stops the camera following when
			// not on stage 2 and above row 18; otherwise facing 8 keeps it following.
			if (heroState != 2) {
				if (stage != 2 && heroRow < 18) {
					heroFacing = 16;
				} else {
					heroFacing = 8;
				}
				cameraY -= stepY;
				heroState = 4;
			}
		} else if (key == 0) {
			if (heroState != 0 && heroState != 13) {
				if (heroState != 4 && (heroState != 3 || getTileAt(0, 0) != 97)) {
					// Pounce, facing 2 (facing 4 mirrors it). Tick 6 cracks a block tile 94 or 125
					// ahead into 95, unless 92/93 lies above it, and strikes enemies. Tick 7 turns
					// 95 into 96 with a sound. Tick 8 clears the cell, or leaves coin 88 where a
					// 125 was, and returns to standing.
					if (heroState == 7) {
						++this.pounceTicks;
						if (heroFacing == 2) {
							if (this.pounceTicks == 6) {
								final byte tileBelow = getTileAt(0, 1);
								final byte tileAbove = getTileAt(-1, 1);
								if ((tileBelow == 94 || tileBelow == 125) && tileAbove != 92 && tileAbove != 93) {
									if (tileBelow == 125) {
										this.pendingTile = heroRow * MAP_COLS * 3 + (heroCol + 1) * 3
												+ GameScreen.stage;
									}
									this.setTile(0, 1, 95);
								}
								this.strikeAhead(true);
							}
							if (this.pounceTicks == 7 && getTileAt(0, 1) == 95) {
								this.setTile(0, 1, 96);
								SoundManager.instance.playTrack(4);
							}
						} else {
							// Facing 4, the pounce frames shift back by 4 px and then 10 px.
							if (this.pounceTicks == 4) {
								this.hitBoxOffsetX -= 4;
							}
							if (this.pounceTicks == 5) {
								this.hitBoxOffsetX -= 10;
							}
							if (this.pounceTicks == 6) {
								final byte tileBelow = getTileAt(0, -1);
								final byte tileAbove = getTileAt(-1, -1);
								if ((tileBelow == 94 || tileBelow == 125) && tileAbove != 92 && tileAbove != 93) {
									if (tileBelow == 125) {
										this.pendingTile = heroRow * MAP_COLS * 3 + (heroCol - 1) * 3
												+ GameScreen.stage;
									}
									this.setTile(0, -1, 95);
								}
								this.strikeAhead(true);
							}
							if (this.pounceTicks == 7 && getTileAt(0, -1) == 95) {
								SoundManager.instance.playTrack(4);
								this.setTile(0, -1, 96);
							}
						}
						if (this.pounceTicks == 8) {
							if (this.heroFacing == 2) {
								final byte tileBelow = getTileAt(0, 1);
								if (tileBelow == 96 && this.pendingTile == 0) {
									this.setTile(0, 1, 0);
								} else if (tileBelow == 96 && this.pendingTile != 0) {
									this.pendingTile = 0;
									this.setTile(0, 1, 88);
								}
							}
							if (this.heroFacing == 4) {
								final byte tileBelow = getTileAt(0, -1);
								if (tileBelow == 96 && this.pendingTile == 0) {
									this.setTile(0, -1, 0);
								} else if (tileBelow == 96 && this.pendingTile != 0) {
									this.pendingTile = 0;
									this.setTile(0, -1, 88);
								}
							}
							this.heroState = 3;
							this.pounceTicks = 0;
						}
					} else if (heroState == 6) {
						// Attack: tick 4 launches the bubble through hitPause, and tick 5 returns
						// to standing.
						++this.attackTicks;
						if (this.attackTicks == 4) {
							this.hitPause = true;
						}
						if (this.attackTicks == 5) {
							this.heroState = 3;
							this.attackTicks = 0;
						}
					} else if (this.heroState == 11) {
						--this.stunTicks;
						if (this.stunTicks == 0) {
							this.heroState = 3;
						}
					} else if (this.heroState == 16) {
						--this.recoilTicks;
						if (this.recoilTicks == 0) {
							this.heroState = 3;
						}
					}
				} else {
					// States 4, and 3 on a ladder tile, end in ladder state 5 with the hero
					// snapped to the ladder's half-cell position.
					heroState = 5;
					if (heroFacing == 2) {
						if (cameraX % 16 != 0) {
							cameraX -= 8;
						} else {
							cameraX -= 16;
						}
					}
					if (heroFacing == 4 && cameraX % 16 == 0) {
						cameraX -= 8;
					}
					this.stepPending = true;
				}
			} else {
				heroState = 3;
			}
			// Lane moves and hops run on dashTicks, which is 1 when the move starts and ends at
			// tick 5 (tick 9 for state 15). Moving forward on the street (state 9) lowers cameraY
			// by 8 px on ticks 2-5, 32 px in all, which matches the groundLevel change made when
			// the move started. State 8 is the same move upward.
			if (this.dashTicks != 0) {
				++this.dashTicks;
				if (heroState == 15) {
					if (this.dashTicks == 1) {
						cameraY += 12;
					} else if (this.dashTicks == 2) {
						cameraY += 4;
					} else if (this.dashTicks == 3) {
						cameraY += 6;
					} else if (this.dashTicks == 4) {
						cameraY += 7;
					} else if (this.dashTicks == 7) {
						if (heroFacing == 2) {
							cameraX += 11;
						} else {
							cameraX -= 11;
						}
					} else if (this.dashTicks == 8) {
						cameraY = GameScreen.groundLevel;
						cameraX -= 5;
					}
				} else if (heroState == 8) {
					cameraY += stepY;
				} else if (!GameScreen.inStation) {
					cameraY -= stepY;
				} else {
					heroState = 14;
					if (this.dashTicks == 1) {
						cameraY -= 4;
						if (heroFacing == 2) {
							cameraX -= 8;
						} else {
							cameraX += 8;
						}
					} else if (this.dashTicks == 2) {
						cameraY -= 4;
						if (heroFacing == 2) {
							cameraX += 6;
						} else {
							cameraX -= 6;
						}
					} else if (this.dashTicks == 3) {
						cameraY -= 4;
						if (heroFacing == 2) {
							cameraX--;
						} else {
							cameraX++;
						}
					} else if (this.dashTicks == 4) {
						if (heroFacing == 2) {
							cameraX -= 5;
						} else {
							cameraX += 5;
						}
					}
				}
				// Ending a station hop (state 14) allows the fall check, so the hero drops if the
				// new lane has no floor.
				if (this.dashTicks == 5 && heroState != 15) {
					if (heroState == 14) {
						canStand = true;
					}
					heroState = 3;
					this.dashTicks = 0;
				} else if (this.dashTicks == 9 && heroState == 15) {
					heroFacing = 2;
					heroState = 3;
					this.dashTicks = 0;
					--GameScreen.stage;
				}
			}
		} else if ((key & 0x40) != 0x0 && this.heroState == 3) {
			// Fire while standing pounces when the probe finds a block or enemy ahead; otherwise
			// it enters aiming, and paint then calls applyInput instead of this method.
			if (this.pounceTicks == 0 && this.strikeAhead(false)) {
				this.animIndex = 0;
				this.heroState = 7;
				++this.pounceTicks;
			} else {
				heroState = 3;
				canStand = false;
				this.showArrowHint = true;
				this.swipeDone = true;
				if (this.canStartJump) {
					this.cameraOffset = 0;
				}
				this.canStartJump = false;
				key = 0;
				pressedKeys = 0;
			}
		} else if ((key & 0x2) != 0x0 && cameraY == GameScreen.groundLevel) {
			if (GameScreen.stage < 2) {
				if (this.trainIn && GameScreen.inStation && this.purchaseDone) {
					this.frameCounter = 0;
					// Score for levels 1-4 is 50 per coin plus the unused seconds plus 15; for
					// example, 240 s allowed, 200 s used and 5 coins give 250 + 40 + 15 = 305. The
					// level's own score is then the total minus the earlier levels' scores. Level
					// 5 counts coins at 25 and goes to the final results (state 15).
					if (level < 5) {
						SoundManager.instance.playTrack(3);
						GameScreen.screenState = 4;
						GameScreen.totalScore += GameScreen.coins * 50;
						GameScreen.lastCoins = GameScreen.coins;
						this.elapsedMs = System.currentTimeMillis() - this.levelStartTime;
						this.elapsedMs = GameScreen.levelTimeLimits[GameScreen.level - 1] - this.elapsedMs / 1000L;
						this.purchaseDone = false;
						if (this.elapsedMs < 0L) {
							this.elapsedMs = 0L;
						}
						this.elapsedMs += 15L;
						GameScreen.totalScore = (int) (GameScreen.totalScore + this.elapsedMs);
						GameScreen.levelScores[GameScreen.level - 1] = GameScreen.totalScore;
						for (int i = 0; i < GameScreen.level - 1; ++i) {
							GameScreen.levelScores[GameScreen.level - 1] -= GameScreen.levelScores[i];
						}
					} else {
						this.frameCounter = 0;
						GameScreen.totalScore += GameScreen.coins * 25;
						GameScreen.levelScores[GameScreen.level - 1] = GameScreen.totalScore;
						for (int i = 0; i < GameScreen.level - 1; ++i) {
							GameScreen.levelScores[GameScreen.level - 1] -= GameScreen.levelScores[i];
						}
						GameScreen.screenState = 15;
						SoundManager.instance.playTrack(2);
						this.menuSelection = 0;
						this.hasSavedGame = false;
					}
				} else if (!this.trainIn || !GameScreen.inStation) {
					// stage is raised first so that canStandAt tests the target lane's layer, and
					// it is restored if the lane is blocked. The cell two rows down must be free
					// (two cells when between columns), and tile 101 blocks the move in the
					// station.
					++GameScreen.stage;
					boolean canGo = this.canStandAt(2, 0);
					if (this.cameraX % 16 == 0 && canGo) {
						canGo = this.canStandAt(2, -1);
					}
					if (GameScreen.inStation
							&& (this.getTileAt(0, 0) == 101 || this.getTileAt(0, -1) == 101 && this.cameraX % 16 == 0)) {
						canGo = false;
					}
					if (canGo && !this.cameraScrolling) {
						if (GameScreen.stage == 2 && !GameScreen.inStation) {
							GameScreen.groundLevel -= 32;
						}
						if (GameScreen.stage == 2 && GameScreen.inStation) {
							GameScreen.groundLevel -= 48;
						}
						if (!GameScreen.inStation) {
							this.heroState = 9;
						} else {
							this.heroState = 14;
						}
						this.animIndex = 0;
						++this.dashTicks;
					} else {
						--GameScreen.stage;
					}
				}
			} else if (GameScreen.stage > 1) {
				--GameScreen.stage;
				// Moving back checks two rows up. In the station this branch leaves stage as it
				// was, so stepping back there only happens through dash state 15.
				boolean canBack = this.canStandAt(-2, 0);
				if (this.cameraX % 16 == 0 && canBack) {
					canBack = this.canStandAt(-2, -1);
				}
				if (canBack && !this.cameraScrolling) {
					if (!GameScreen.inStation) {
						this.heroState = 8;
						++this.dashTicks;
					} else {
						++GameScreen.stage;
					}
					if (GameScreen.stage == 1 && !GameScreen.inStation) {
						GameScreen.groundLevel += 32;
					}
				} else {
					++GameScreen.stage;
				}
			}
		} else {
			canStand = false;
		}
		if (heroState == 1) {
			if (jumpTicks == 0) {
				canStand = false;
				this.animIndex = 0;
				if (heroFacing == 8 || heroFacing == 16) {
					if (scrollDown) {
						heroFacing = 4;
					} else {
						heroFacing = 2;
					}
				}
				// On the first tick the cells ahead decide the jump's shape. landedFlag (a wall or
				// tile 80 ahead) halves the horizontal travel, and nearWall (something to land on
				// one row up) leaves the hero one cell higher at the end.
				if (heroFacing == 2) {
					if (heroCol >= 55 && !GameScreen.inStation && !GameScreen.inFinalStage) {
						GameScreen.screenState = 12;
						this.frameCounter = 0;
					}
					if (heroRow + 1 < MAP_ROWS) {
						final byte backLow = getTileAt(-1, 2);
						final byte below = getTileAt(0, 2);
						final byte frontLow = getTileAt(1, 3);
						final byte belowDown = getTileAt(0, 1);
						if (getTileAt(-1, 3) == 80 || below == 80 || getTileAt(-1, 1) == 80) {
							if (cameraX % 16 != 0) {
								cameraX += 8;
							}
							this.landedFlag = true;
							if (belowDown == 87 || belowDown == 125 || belowDown == 94) {
								this.nearWall = true;
							}
						}
						if (belowDown == 80 || below == 80) {
							this.nearWall = true;
						}
						if (backLow != 87 && backLow != 125 && backLow != 94) {
							if (frontLow != 87 && frontLow != 125 && frontLow != 94) {
								if (below != 87 && below != 125 && below != 94) {
									if (cameraX % 16 == 0 && (belowDown == 125 || belowDown == 87 || belowDown == 94)) {
										cameraX -= 8;
										this.nearWall = true;
									}
								} else {
									this.nearWall = true;
								}
							} else {
								final byte front = getTileAt(0, 1);
								this.landedFlag = true;
								if (front == 87 || front == 125 || front == 94) {
									this.nearWall = true;
								}
							}
						} else {
							this.landedFlag = true;
							if (belowDown == 87 || belowDown == 125 || belowDown == 94) {
								this.nearWall = true;
							}
						}
					}
				}
				if (heroFacing == 4) {
					if (heroCol <= 7 && !GameScreen.inStation && GameScreen.inFinalStage) {
						GameScreen.screenState = 13;
						this.frameCounter = 0;
					}
					if (heroRow + 1 < MAP_ROWS) {
						final byte backLow = getTileAt(-1, -2);
						final byte below = getTileAt(0, -2);
						final byte frontLow = getTileAt(1, -3);
						final byte belowDown = getTileAt(0, -1);
						final byte front = getTileAt(0, -3);
						if (getTileAt(-1, -3) == 80 || backLow == 80 || getTileAt(-1, -1) == 80) {
							if (cameraX % 16 == 0) {
								cameraX -= 8;
							}
							this.landedFlag = true;
							if (belowDown == 87 || belowDown == 125 || belowDown == 94) {
								this.nearWall = true;
							}
						}
						if (belowDown == 80 || below == 80) {
							this.nearWall = true;
						}
						if (backLow != 80 && backLow != 87 && backLow != 125 && backLow != 94) {
							if (frontLow != 87 && frontLow != 125 && frontLow != 94) {
								if (below == 87 || below == 125 || below == 94) {
									this.nearWall = true;
								}
							} else {
								this.landedFlag = true;
								if (belowDown == 87 || belowDown == 125 || belowDown == 94) {
									this.nearWall = true;
								}
							}
						} else {
							this.landedFlag = true;
							if (belowDown == 87 || belowDown == 125 || belowDown == 94) {
								this.nearWall = true;
							}
						}
						if (cameraX % 16 == 0 && (front == 125 || front == 94 || front == 87)) {
							cameraX -= 8;
							this.nearWall = true;
						}
					}
				}
			}
			// Jump path: ticks 3, 4 and 5 move 8, 16 and 8 px (only the 16 with landedFlag).
			// cameraY goes +8, +12, -12, -8 for a net of zero, or +8, +12, -4 with nearWall,
			// ending 16 px (one cell) up.
			++jumpTicks;
			if (this.heroFacing == 4) {
				if (!this.landedFlag && (this.jumpTicks == 3 || this.jumpTicks == 5)) {
					this.cameraX += GameScreen.stepX;
				}
				if (this.jumpTicks == 4) {
					this.cameraX += GameScreen.stepX * 2;
				}
			}
			if (this.heroFacing == 2) {
				if (!this.landedFlag && (this.jumpTicks == 3 || this.jumpTicks == 5)) {
					this.cameraX -= GameScreen.stepX;
				}
				if (this.jumpTicks == 4) {
					this.cameraX -= GameScreen.stepX * 2;
				}
			}
			if (jumpTicks == 2) {
				cameraY += 8;
			} else if (jumpTicks == 3) {
				cameraY += 12;
			} else if (jumpTicks == 4 && !nearWall) {
				cameraY -= 12;
			} else if (jumpTicks == 5 && !nearWall) {
				cameraY -= 8;
			} else if (jumpTicks == 4 && nearWall) {
				cameraY -= 4;
			}
			if (jumpTicks == 5) {
				heroState = 0;
				pressedKeys = 0;
				jumpTicks = 0;
				nearWall = false;
				landedFlag = false;
			}
		} else if (heroState == 10) {
			// Climb: over eight ticks cameraY rises 12 + 11 + 9 = 32 px (two cells), and cameraX
			// moves 12 + 1 + 3 = 16 px (one cell) in the facing direction.
			if (climbTicks == 0) {
				animIndex = 0;
			}
			++climbTicks;
			if (climbTicks == 4) {
				cameraY += 12;
				if (heroFacing == 4) {
					cameraX += 12;
				} else {
					cameraX -= 12;
				}
			} else if (climbTicks == 5) {
				if (heroFacing == 4) {
					cameraX++;
				} else {
					cameraX--;
				}
			} else if (climbTicks == 6) {
				cameraY += 11;
			} else if (climbTicks == 7) {
				cameraY += 9;
				if (heroFacing == 4) {
					cameraX += 3;
				} else {
					cameraX -= 3;
				}
			}
			if (climbTicks == 8) {
				heroState = 3;
				climbTicks = 0;
			}
		}
		// '*' (0x1000000) acts on the cells around the hero. At tile 112 it buys when coins cover
		// levelCoinCosts, turning the tile into 113. At tile 86, while kioskRefills lasts, it
		// heals for 2 coins: +5 hit points, capped at 10, with a 6-tick stun. Elsewhere it shifts
		// the view 16 px while the hero is standing.
		if ((key & 0x1000000) != 0x0) {
			if (getTileAt(-1, 1) == 112) {
				if (!purchaseDone && coins >= levelCoinCosts[level - 1]) {
					pressedKeys = 0;
					setTile(-1, 1, 113);
					purchaseDone = true;
					coins -= levelCoinCosts[level - 1];
					if (level == 1) {
						showMessages(new String[] { gameTexts[10] });
					}
				} else {
					showMessages(new String[] { gameTexts[6] });
				}
			} else if (getTileAt(-2, 0) != 86 && getTileAt(-2, -1) != 86) {
				if (cameraY < 0 && heroState == 3) {
					canStand = false;
					looking = true;
					heroScreenY += stepY * 2;
					cameraY += stepY * 2;
					cameraFollowsHero = true;
				}
			} else if (kioskRefills > 0) {
				if (coins >= 2) {
					SoundManager.instance.playTrack(8);
					--kioskRefills;
					coins -= 2;
					heroState = 11;
					stunTicks = 6;
					hitPoints += 5;
					if (hitPoints > 10) {
						hitPoints = 10;
					}
				} else {
					tutorialPending = false;
					showMessages(new String[] { gameTexts[6] });
				}
			} else {
				tutorialPending = false;
				showMessages(new String[] { gameTexts[9] });
			}
		} else if ((key & 0x2000000) != 0x0 && GameScreen.stage == 1) {
			canStand = false;
			if (cameraY >= GameScreen.groundLevel && heroState == 3) {
				looking = true;
				heroScreenY -= stepY * 2;
				cameraY -= stepY * 2;
				cameraFollowsHero = false;
			}
		} else if (looking) {
			cameraFollowsHero = !cameraFollowsHero;
			looking = false;
		} else if (heroRow > 19 && !cameraScrolling) {
			cameraFollowsHero = true;
		} else if (heroRow < 8 && heroState == 3 && stepPending) {
			stepPending = false;
			cameraFollowsHero = false;
		}
		if (cameraScrolling && heroState == 3) {
			canStand = false;
		}
		if (heroState == 0) {
			canStand = true;
		}
		if (adjustForWalls(canStand) && (heroState == 3 || heroState == 0 || heroState == 13 || heroState == 12)
				&& cameraY - (heroScreenY - maxCameraY) > groundLevel) {
			heroState = 12;
		} else {
			// landing after a fall squashes enemies underneath
			if (fallTicks > 1) {
				for (byte idx = 0; idx < spriteList.length; ++idx) {
					int rowShift = 0;
					int colShift = 0;
					if (cameraFollowsHero) {
						rowShift = -1;
					}
					if (heroFacing == 2) {
						colShift = -1;
					}
					if (spriteList[idx].active && heroRow == spriteList[idx].tileY + rowShift
							&& (spriteList[idx].tileX == heroCol + colShift
									|| spriteList[idx].tileX == heroCol - 1 + colShift)) {
						spriteList[idx].health = 1;
						spriteList[idx].hurt();
					}
				}
			}
			// A fall longer than 12 ticks costs one hit point on landing.
			if (heroState == 12) {
				heroState = 3;
				if (fallTicks > 12) {
					hurtTicks = 10;
					--hitPoints;
					this.notifyHit();
					if (hitPoints <= 0) {
						this.loseLife();
					}
				}
				fallTicks = 0;
			}
		}
		// Rows 0 and 1 are skipped because collectPickups also reads the row above the hero.
		if (heroRow > 1) {
			this.collectPickups();
		}
		// canStartJump lets the next aim reset cameraOffset once the hero has left the standing
		// and attack states.
		if (heroState != 3 && heroState != 6) {
			canStartJump = true;
		}
	}

	/**
	 * Feeds the demo. On level 6, paint calls this every second frame after raising stepCounter,
	 * and each code becomes a key mask: 6 is '6', 4 is '4', 5 is fire, 2 is code -1, and 0 is no
	 * key. When the script runs out, the game resets to level 1, frees the play images and returns
	 * to the menu, and the true result tells paint to stop drawing this frame.
	 */
	private boolean processDemoInput() {
		boolean finished = false;
		byte[] moves = { 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 0, 5, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 2, 0, 0, 0, 6, 0, 5, 5, 0,
				0, 0, 0, 0, 0, 4, 4, 4, 0, 0, 0, 0 };
		if (moves.length - 1 <= this.stepCounter) {
			GameScreen.level = 1;
			this.resetGame();
			this.hasSavedGame = false;
			GameScreen.screenState = 8;
			this.menuSelection = 0;
			GameScreen.nextScreen = 3;
			GameScreen.pressedKeys = 0;
			heroImages = null;
			tileImages = null;
			bgImages = null;
			objectImages = null;
			bgImages = null;
			finished = true;
		} else if (moves[this.stepCounter] == 6) {
			pressedKeys = 128;
		} else if (moves[this.stepCounter] == 0) {
			pressedKeys = 0;
		} else if (moves[this.stepCounter] == 4) {
			pressedKeys = 32;
		} else if (moves[this.stepCounter] == 2) {
			pressedKeys = 16384;
		} else if (moves[this.stepCounter] == 5) {
			pressedKeys = 64;
		} else if (moves[this.stepCounter] == 10) {
			pressedKeys = 2;
		} else if (moves[this.stepCounter] == 8) {
			pressedKeys = 32768;
		}
		return finished;
	}

	/**
	 * Draws bars of (44 - frameCounter) * 6 px, the opening half of the curtain effect.
	 */
	public void drawFadeOut() {
		final int n = 22;
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, (this.frameCounter - (this.frameCounter - n) * 2) * 6);
		screenGraphics.fillRect(0, 205 - (this.frameCounter - (this.frameCounter - n) * 2) * 6, 176,
				(this.frameCounter - (this.frameCounter - n) * 2) * 6);
	}

	/**
	 * Draws one frame for screenState. frameCounter counts frames within a state; states 2 (before
	 * loading), 4, 7, 15 and 16 add a second increment, so their frame numbers advance by two per
	 * paint.
	 */
	public void paint(final Graphics graphics) {
		++this.frameCounter;
		switch (GameScreen.screenState) {
		case 0:
			// 0x800 (code -21) resumes play; 0x1000 (code -22) frees the play images and opens the
			// menu with its second entry highlighted.
			if ((GameScreen.pressedKeys & 0x800) != 0x0) {
				GameScreen.screenState = 3;
				GameScreen.pressedKeys = 0;
				GameScreen.nextScreen = 0;
			}
			if ((GameScreen.pressedKeys & 0x1000) != 0x0) {
				this.heroImages = null;
				this.tileImages = null;
				this.bgImages = null;
				GameScreen.objectImages = null;
				this.bgImages = null;
				GameScreen.screenState = 8;
				this.menuSelection = 1;
				GameScreen.nextScreen = 3;
				GameScreen.pressedKeys = 0;
			}
			graphics.setFont(this.largeFont);
			this.drawText(graphics, this.gameTexts[12], 88, 92, 16773120, 0, true, 18, false);
			break;
		case 1:
			if (this.titleImage == null) {
				try {
					this.titleImage = this.loadImages("/images_menu.cf", 12, 13)[0];
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			graphics.drawImage(this.titleImage, 88, 102, 3);
			if ((GameScreen.pressedKeys & 0x800) == 0x0 && (GameScreen.pressedKeys & 0x1000) == 0x0) {
				break;
			}
			this.titleImage = null;
			this.frameCounter = 0;
			GameScreen.screenState = 8;
			GameScreen.nextScreen = 1;
			GameScreen.pressedKeys = 0;
			break;
		case 2:
			// The first visit frees the menu assets, loads the game texts and runs the transition;
			// at frame 50 (25 paints) image loading starts on the timer thread.
			if (!this.introStarted) {
				this.menuImages = null;
				this.menuTexts = null;
				Runtime.getRuntime().gc();
				if (this.gameTexts == null) {
					this.gameTexts = loadTexts("/pop60.cf");
				}
				++this.frameCounter;
				this.drawTransition(graphics);
				if (this.frameCounter == 50) {
					startGameTimer();
				}
				break;
			}
			// While loading, four squares light up in turn as a progress indicator.
			if (this.introStarted && !this.introDone) {
				for (byte icon = 0; icon < 4; ++icon) {
					graphics.setColor(16776960);
					if (this.frameCounter % 4 == icon) {
						graphics.setColor(16777215);
					}
					graphics.fillRect(5 + 10 * icon, 193, 8, 8);
					graphics.setColor(0);
					graphics.drawRect(5 + 10 * icon, 193, 8, 8);
				}
				graphics.setFont(this.smallFont);
				this.drawText(graphics, this.gameTexts[11], 50, 185, 16776960, 0, false, 20, false);
				break;
			}
			// introStarted stays set, so later visits come straight here. On those visits
			// loadingDone is already true, and the play images freed by the menu are reloaded for
			// the current gameVariant.
			if (this.introDone) {
				if (this.loadingDone) {
					graphics.drawImage(this.menuImages[0], 0, 0, 20);
					this.menuImages = null;
					this.menuTexts = null;
					this.titleImage = null;
					this.nextLevelImages = null;
					Runtime.getRuntime().gc();
					this.heroImages = this.loadImages("/images_hero.cf", 0, 63);
					if (GameScreen.gameVariant != 0) {
						this.bgImages = null;
						GameScreen.objectImages = this.loadImages("/images_objects.cf", 0, 40);
						for (int idx = 0; idx < 7; ++idx) {
							if (idx != 0 && idx != 6) {
								GameScreen.objectImages[idx] = null;
							}
						}
						Runtime.getRuntime().gc();
						this.tileImages = this.loadImages("/images_bg.cf", 24, 31);
					} else {
						GameScreen.objectImages = this.loadImages("/images_objects.cf", 0, 19);
						this.tileImages = this.loadImages("/images_bg.cf", 0, 24);
						this.bgImages = this.loadImages("/images_bg.cf", 31, 33);
					}
				}
				this.loadingDone = true;
				this.frameCounter = 0;
				GameScreen.screenState = 3;
				this.hasSavedGame = true;
				GameScreen.nextScreen = 2;
				this.levelStartTime = System.currentTimeMillis();
				if (GameScreen.level != 6) {
					// For example, level 2 with 3 coins carried over gives (10 - 4 + 3) / 2 = 4
					// heals.
					GameScreen.kioskRefills = (byte) ((GameScreen.levelCoinRequirements[GameScreen.level - 1]
							- GameScreen.levelCoinCosts[GameScreen.level - 1] + GameScreen.lastCoins) / 2);
				}
			}
			break;
		case 3:
			if (GameScreen.level == 6 && frameCounter % 2 == 0) {
				++stepCounter;
				if (processDemoInput()) {
					return;
				}
			}
			// Once the down key is released, state 2 returns to standing.
			if (heroState == 2 && pressedKeys == 0) {
				heroState = 3;
				GameScreen.pressedKeys = 0;
				attackTicks = 0;
			}
			if ((GameScreen.pressedKeys & 0x1000) != 0x0 && this.frameCounter > 5) {
				this.heroImages = null;
				this.tileImages = null;
				this.bgImages = null;
				GameScreen.objectImages = null;
				this.bgImages = null;
				GameScreen.screenState = 8;
				this.menuSelection = 1;
				GameScreen.nextScreen = 3;
				GameScreen.pressedKeys = 0;
				break;
			}
			if ((GameScreen.pressedKeys & 0x800) != 0x0) {
				GameScreen.screenState = 0;
				GameScreen.pressedKeys = 0;
				GameScreen.nextScreen = 3;
				break;
			}
			// The camera moves first, so updateHero sees this frame's scrolling flags. Hero logic
			// is skipped while aiming (swipeDone) unless a message is showing, and applyInput runs
			// further down instead.
			this.updateCamera();
			if (!this.swipeDone || this.showText) {
				this.updateHero(GameScreen.pressedKeys);
			}
			if (GameScreen.inStation && !this.looking) {
				graphics.setColor(2170913);
				graphics.fillRect(0, 0, 176, 205);
			}
			if (!GameScreen.inStation) {
				drawBackground();
			}
			// Draw order: layers 0 and 1, then sprites when on stage 2, then the hero, then
			// sprites when on stage 1. Layer 2 is drawn after the hero on stage 1 and before it on
			// stage 2.
			drawTiles(graphics, 0);
			drawTiles(graphics, 1);
			if (spriteList != null && GameScreen.stage != 1) {
				for (byte idx = 0; idx < spriteList.length; ++idx) {
					if (spriteList[idx] != null) {
						spriteList[idx].draw(cameraX, cameraY);
					}
				}
			}
			// Below cameraY -208 a strip -208 - cameraY px tall at the bottom of the screen is
			// filled with a flat colour.
			if (cameraY < -208) {
				int cameraShift = -208 - cameraY;
				if (!GameScreen.inStation) {
					graphics.setColor(10262148);
				} else {
					graphics.setColor(2170913);
				}
				graphics.fillRect(0, 205 - cameraShift, 176, cameraShift);
			}
			if (GameScreen.stage == 2) {
				drawTiles(graphics, 2);
			}
			if (this.animations[this.heroState].length <= this.animIndex) {
				this.animIndex = 0;
			}
			// A negative frame number would read heroImages[31 - frame]; facing 4 adds 31 to a
			// non-negative frame to reach its mirrored set.
			this.animFrame = this.animations[this.heroState][animIndex];
			// while hurt the hero blinks every other frame
			if (this.hurtTicks % 2 == 0) {
				if (this.heroFacing != 4) {
					if (this.animFrame >= 0) {
						graphics.drawImage(this.heroImages[this.animFrame], this.heroScreenX + this.hitBoxOffsetX,
								this.heroScreenY, 36);
					} else {
						graphics.drawImage(this.heroImages[-this.animFrame + 31], this.heroScreenX + this.hitBoxOffsetX,
								this.heroScreenY, 36);
					}
				} else if (this.animFrame >= 0) {
					graphics.drawImage(this.heroImages[this.animFrame + 31], this.heroScreenX + this.hitBoxOffsetX,
							this.heroScreenY, 36);
				} else {
					graphics.drawImage(this.heroImages[-this.animFrame + 31], this.heroScreenX + this.hitBoxOffsetX,
							this.heroScreenY, 36);
				}
				this.animIndex++;
			}
			if (this.hurtTicks > 0) {
				--this.hurtTicks;
			}
			if (spriteList != null && stage == 1) {
				for (byte b = 0; b < spriteList.length; ++b) {
					if (spriteList[b] != null) {
						spriteList[b].draw(cameraX, cameraY);
					}
				}
			}
			// The bubble flies only while hitPause is set, from attack tick 4 until drawBubble's
			// tick 10.
			if (hitPause) {
				drawBubble();
			}
			// Each flying shot is drawn, advanced by one shotTicks, and stopped after 24 ticks (96
			// px). Hit checks are skipped during lane moves (states 8 and 9).
			if (spriteList != null) {
				for (byte idx = 0; idx < spriteList.length; ++idx) {
					int enemyFlipX;
					if (spriteList[idx].shotDir == 1) {
						enemyFlipX = 32;
					} else {
						enemyFlipX = -16;
					}
					if (spriteList[idx].shotFlying) {
						if (spriteList[idx].type == 0) {
							graphics.drawImage(objectImages[9], enemyFlipX + spriteList[idx].x + cameraX
									+ spriteList[idx].shotDir * spriteList[idx].shotTicks * 4,
									spriteList[idx].y + cameraY - 20, 36);
						} else if (spriteList[idx].type == 1) {
							// A type 1 volley shows one more pellet per tick, up to the pellet
							// count, and odd pellets sit 4 px higher.
							for (int i = 0; i < spriteList[idx].shotTicks && i < spriteList[idx].pelletsAlive.length; ++i) {
								int enemyFlipOffset = 0;
								if (i % 2 != 0) {
									enemyFlipOffset = 4;
								}
								if (spriteList[idx].pelletsAlive[i]) {
									graphics.drawImage(objectImages[9], enemyFlipX + spriteList[idx].x + cameraX
											+ spriteList[idx].shotDir * spriteList[idx].shotTicks * 4 + i * 8,
											spriteList[idx].y + cameraY - 20 - enemyFlipOffset, 36);
								}
							}
						}
						spriteList[idx].shotTicks++;
						if (spriteList[idx].shotTicks >= 24) {
							spriteList[idx].shotFlying = false;
						}
					}
					if (heroState != 8 && heroState != 9) {
						if (spriteList[idx].type == 2 && spriteList[idx].throwing) {
							if (spriteList[idx].active) {
								handleEnemyAttack(idx);
							}
						} else {
							checkEnemyContact();
						}
					}
				}
			}
			if (GameScreen.stage == 1) {
				this.drawTiles(graphics, 2);
			}
			if (this.swipeDone) {
				this.applyInput(pressedKeys);
			}
			drawHud(graphics);
			if (GameScreen.inStation) {
				if (this.trainTicks > 0) {
					final byte[] pattern = { 1, 1, 0, 0, 0, 0, 0, 1, 1 };
					if (this.trainTicks == 5 && GameScreen.level == 1 && this.laneHintPending[3] && this.purchaseDone) {
						this.laneHintPending[3] = false;
						this.showMessages(new String[] { this.gameTexts[13] });
					}
					// The stripes advance only while pattern[trainTicks / 5] is 0, which is ticks
					// 10-34, so the bands start and end standing still.
					byte step = pattern[this.trainTicks / 5];
					if (step != 0 && this.frameCounter != 0) {
						if (step % this.frameCounter == 0 && step != 1) {
							++stripeStep;
						}
					} else {
						++stripeStep;
					}
					this.drawStripes(stripeStep);
					++this.trainTicks;
					if (this.trainTicks > 40) {
						this.trainTicks = 0;
						this.trainIn = false;
					}
				} else if (this.frameCounter % 170 == 0 && this.frameCounter != 0) {
					SoundManager.instance.playTrack(11);
				} else if (this.frameCounter % 200 == 0 && this.frameCounter != 0) {
					this.trainTicks = 1;
					this.trainIn = true;
					if (GameScreen.stage == 2 && this.heroState != 15) {
						notifyHit();
						loseLife();
					}
				}
			}
			if (this.showText) {
				graphics.setColor(0);
				// The black box grows 16 px per message line and is anchored to the bottom of the
				// screen.
				graphics.fillRect(0, 205 - 16 * this.messageCount - 4, 176, 205);
				graphics.setFont(this.statusFont);
				for (short index = 0; index < this.messageCount; ++index) {
					this.drawText(graphics, this.messages[index], 88, 205 - 16 * this.messageCount + 16 * index - 4,
							16773120, 0, false, 18, true);
				}
			}
			break;
		case 4:
			// Level won: curtains, stats between frames 26 and 44, and the map transition from 45.
			// At frame 80 the next level's start is set up, and advanceLevel starts the map-change
			// curtain.
			this.drawCurtains();
			++this.frameCounter;
			if (this.frameCounter < 45 && this.frameCounter > 25) {
				this.drawStatsScreen(graphics);
			}
			if (this.frameCounter >= 45) {
				this.drawTransition(graphics);
			}
			if (this.frameCounter == 80) {
				// Computed before advanceLevel raises level, so the refills use the finished
				// level's requirement and cost together with the coins carried out of it.
				GameScreen.kioskRefills = (byte) ((GameScreen.levelCoinRequirements[GameScreen.level - 1]
						- GameScreen.levelCoinCosts[GameScreen.level - 1] + GameScreen.lastCoins) / 2);
				GameScreen.enemiesKilled = 0;
				this.trainIn = false;
				this.tutorialPending = true;
				GameScreen.stationSaved = false;
				GameScreen.mainSaved = false;
				GameScreen.finalSaved = false;
				GameScreen.inFinalStage = false;
				this.heroFacing = 2;
				this.heroScreenY = maxCameraY;
				this.heroScreenX = homeX;
				this.scrollDown = false;
				this.cameraY = GameScreen.groundLevel = GameScreen.startGroundLevel;
				this.cameraX = -96;
				this.nextLevelImages = null;
				this.tileImages = this.loadImages("/images_bg.cf", 24, 31);
				this.bgImages = null;
				this.heroImages = this.loadImages("/images_hero.cf", 0, 63);
				Runtime.getRuntime().gc();
				this.advanceLevel();
			}
			break;
		case 7:
		case 15:
			// Game over (7) or final results (15): curtains, then the score table from frame 21.
			if (this.menuTexts == null) {
				this.menuTexts = loadTexts("/menu.cf");
			}
			this.drawCurtains();
			++this.frameCounter;
			if (this.frameCounter > 20) {
				if (GameScreen.screenState == 15) {
					this.drawScoreScreen(graphics, true);
				} else {
					this.drawScoreScreen(graphics, false);
				}
			}
			if (this.frameCounter == 20) {
				// resetLevelState zeroes frameCounter, so it is put back to 20.
				this.resetLevelState();
				this.frameCounter = 20;
			}
			if (this.frameCounter == 68) {
				GameScreen.pressedKeys = 0;
			}
			if (this.frameCounter > 70 && GameScreen.screenState == 15) {
				this.drawEndScreen(graphics);
			}
			// State 7 ends at frame 70 and state 15 at 240, or earlier through a key in
			// drawEndScreen. The summed score is saved, the game is reset to level 1 and the menu
			// is shown.
			if (this.frameCounter == 70 && GameScreen.screenState == 7
					|| this.frameCounter == 240 && GameScreen.screenState == 15) {
				GameScreen.level = 1;
				GameScreen.livesLeft = 0;
				this.resetLevelState();
				SaveData.saveScore(GameScreen.totalScore);
				this.resetGame();
				SaveData.scores = SaveData.loadScores();
				GameScreen.nextScreen = 7;
				GameScreen.screenState = 8;
			}
			break;
		case 8:
			this.drawMenu(graphics);
			break;
		case 9:
			// Splash: the stored settings are loaded, and after 20 frames the first title picture
			// follows.
			GameScreen.soundOn = SaveData.loadSound();
			GameScreen.vibrationOn = SaveData.loadVibration();
			if (this.titleImage == null) {
				try {
					this.titleImage = this.loadImages("/images_menu.cf", 13, 14)[0];
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 176, 205);
			graphics.drawImage(this.titleImage, 88, 102, 3);
			if (this.frameCounter >= 20) {
				SoundManager.instance.playTrack(0);
				// screenGraphics is taken from this paint's Graphics here, and the static drawing
				// helpers rely on it from then on.
				GameScreen.screenGraphics = graphics;
				this.titleImage = null;
				this.frameCounter = 0;
				GameScreen.screenState = 1;
				GameScreen.nextScreen = 9;
			}
			break;
		case 11:
			this.drawStairsTransition(graphics);
			if (this.frameCounter == 1) {
				SoundManager.instance.playTrack(10);
			}
			break;
		case 12:
			// startLevelLoad runs once; because it finishes within the call and sets restartReady,
			// the next frame returns to play.
			if (!this.needsReset) {
				this.needsReset = true;
				this.startLevelLoad();
			} else if (this.needsReset && this.restartReady) {
				GameScreen.nextScreen = 12;
				GameScreen.screenState = 3;
				this.needsReset = false;
				this.restartReady = false;
			}
			graphics.setFont(this.largeFont);
			this.drawText(graphics, new StringBuffer().append(this.levelNames[GameScreen.level - 1]).append("")
					.toString(), 88, 102, 16773120, 0, false, 18, true);
			break;
		case 13:
			if (!this.needsReset) {
				this.needsReset = true;
				this.startLevelLoad();
			} else if (this.needsReset && this.restartReady) {
				GameScreen.nextScreen = 13;
				GameScreen.screenState = 3;
				this.needsReset = false;
				this.restartReady = false;
			}
			graphics.setFont(this.largeFont);
			this.drawText(graphics, new StringBuffer().append(this.levelNames[GameScreen.level - 1]).append("")
					.toString(), 88, 102, 16773120, 0, false, 18, true);
			break;
		case 14: {
			final int n = 22;
			// Curtains close for 22 frames. On frame 23 the area is reset with frameCounter kept,
			// and when the purchase has been made the view moves 46 steps (368 px) further on.
			// Play resumes at frame 44.
			if (this.frameCounter <= n) {
				this.drawCurtains();
				break;
			}
			if (this.frameCounter == n + 1) {
				final int counter = this.frameCounter;
				this.resetLevelState();
				this.frameCounter = counter;
				if (this.purchaseDone) {
					cameraX -= GameScreen.stepX * 46;
				}
			}
			if (this.frameCounter >= 2 * n) {
				GameScreen.nextScreen = 14;
				GameScreen.screenState = 3;
				this.frameCounter = 0;
			}
			graphics.setColor(124, 137, 147);
			graphics.fillRect(0, 0, 176, 205);
			this.drawTiles(graphics, 0);
			this.drawTiles(graphics, 1);
			this.drawTiles(graphics, 2);
			this.drawFadeOut();
			break;
		}
		case 16:
			++this.frameCounter;
			// Shows the instructions until frame 80 or a key press, then goes to loading.
			this.drawInstructions(graphics);
			if (this.frameCounter != 80 && GameScreen.pressedKeys == 0) {
				break;
			}
			this.frameCounter = 0;
			GameScreen.screenState = 2;
			GameScreen.nextScreen = 16;
			break;
		default:
			break;
		}
		// A release clears pressedKeys only after the whole frame has run, so a quick tap is still
		// handled once.
		if (this.keyReleasedFlag) {
			this.keyReleasedFlag = false;
			GameScreen.pressedKeys = 0;
		}
	}

	/**
	 * Puts the hero back at the area's start with full hit points and all timed actions cleared;
	 * the map, coins and score are not touched. In the station the view starts at -112 on its
	 * ground. On the first street map a hero who has passed the checkpoint (cameraX below -464)
	 * restarts there, and otherwise at -96. It also zeroes frameCounter, which callers inside
	 * counted sequences restore.
	 */
	private void resetLevelState() {
		final short[] spawnX = { -464, -464, -464, -464, -464 };
		heroState = 3;
		stepPending = false;
		canStartJump = true;
		frameCounter = 0;
		stage = 1;
		cameraFollowsHero = true;
		heroScreenY = maxCameraY;
		heroScreenX = homeX;
		scrollDown = false;
		jumpTicks = 0;
		climbTicks = 0;
		recoilTicks = 0;
		dashTicks = 0;
		pounceTicks = 0;
		attackTicks = 0;
		fallTicks = 0;
		flickerFrame = 0;
		hitPause = false;
		drawX = 0;
		drawY = 0;
		bonusDir = 0;
		bonusTick = 0;
		swipeDone = false;
		cameraOffset = 0;
		hitPoints = 10;
		if (inStation) {
			cameraY = groundLevel = altGroundLevel;
			cameraX = -112;
		} else {
			if (!inFinalStage && cameraX < spawnX[level - 1]) {
				cameraX = spawnX[level - 1];
			} else {
				cameraX = -96;
			}
			cameraY = groundLevel = startGroundLevel;
		}
	}

	/**
	 * Starts a fresh game at the current level. It clears the scores of levels 1 to level (except
	 * in the demo), coins and the hint state, sets lives back to 3, and clears every saved-area
	 * flag. It then frees the play images and reloads the map, which with the flags cleared comes
	 * straight from the files.
	 */
	private void resetGame() {
		if (level != 6) {
			for (int idx = 0; idx < level; ++idx) {
				levelScores[idx] = 0;
			}
		}
		lastCoins = 0;
		enemiesKilled = 0;
		totalScore = 0;
		heroImages = null;
		bgImages = null;
		tileImages = null;
		objectImages = null;
		hintMode = false;
		inStation = false;
		stationSaved = false;
		mainSaved = false;
		inFinalStage = false;
		finalSaved = false;
		stepPending = false;
		nearWall = false;
		jumpTicks = 0;
		recoilTicks = 0;
		climbTicks = 0;
		dashTicks = 0;
		pounceTicks = 0;
		attackTicks = 0;
		fallTicks = 0;
		flickerFrame = 0;
		hitPause = false;
		cameraOffset = 0;
		stage = 1;
		animIndex = 0;
		stunTicks = 0;
		hitBoxOffsetX = 0;
		livesLeft = 3;
		coins = 0;
		purchaseDone = false;
		pendingTile = 0;
		tutorialPending = true;
		for (int idx = 0; idx < 4; ++idx) {
			laneHintPending[idx] = true;
		}
		hitPoints = 10;
		heroState = 0;
		animFrame = 0;
		heroFacing = 2;
		showText = false;
		groundLevel = GameScreen.startGroundLevel;
		cameraX = -96;
		sinkRowLimit = 22;
		cameraY = groundLevel;
		gameVariant = 0;
		SaveData.prepareLevel();
		this.loadLevelData();
	}

	/**
	 * Stores the key as a bit mask and hides any message; during the demo any key ends it and
	 * returns to the menu.
	 */
	public void keyPressed(final int keyCode) {
		pressedKeys = this.mapKeyCode(keyCode);
		showText = false;
		if (level == 6 && screenState == 3) {
			level = 1;
			resetGame();
			hasSavedGame = false;
			screenState = 8;
			menuSelection = 0;
			nextScreen = 3;
			pressedKeys = 0;
			heroImages = null;
			tileImages = null;
			bgImages = null;
			objectImages = null;
			bgImages = null;
		}
	}

	public void keyReleased(final int n) {
		this.keyReleasedFlag = true;
	}

	/**
	 * Draws one frame: it repaints, waits for painting to finish, queues the next call, and sleeps
	 * for the rest of frameDelay (100 ms), never less than 5 ms.
	 */
	public void run() {
		try {
			lastFrameTime = System.currentTimeMillis();
			repaint(0, 0, 176, 208);
			serviceRepaints();
			display.callSerially(this);
			lastFrameTime += frameDelay;
			Thread.sleep(Math.max(5L, lastFrameTime - System.currentTimeMillis()));
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(new StringBuffer().append("Error in thread RUNNING e = ").append(e.toString()).toString());
		}
	}

	/**
	 * Saves the current area so that a later load restores it. Each enemy takes 11 bytes: startX
	 * and range as two bytes each, health, startY as two bytes, then startStage, difficulty,
	 * maxHealth and type. The slot follows gameVariant and inFinalStage, and setting the matching
	 * saved flag makes loadTileMap and loadLevelData use it.
	 */
	private void saveLevelState() {
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(bos);
			// pickups and blocks are stored as value, index high byte, index low byte
			for (int idx = 0; idx < GameScreen.tileMap.length; ++idx) {
				if (GameScreen.tileMap[idx] == 99 || GameScreen.tileMap[idx] == 88 || GameScreen.tileMap[idx] == 94
						|| GameScreen.tileMap[idx] == 87 || GameScreen.tileMap[idx] == 125 || GameScreen.tileMap[idx] == 89
						|| GameScreen.tileMap[idx] == 113 || GameScreen.tileMap[idx] == 112) {
					dos.write(GameScreen.tileMap[idx]);
					dos.write(0xFF & idx >> 8);
					dos.write(0xFF & idx);
				}
			}
			final byte[] tileData = bos.toByteArray();
			final ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
			final DataOutputStream dos2 = new DataOutputStream(bos2);
			if (spriteList != null) {
				for (byte b = 0; b < spriteList.length; ++b) {
					int x = spriteList[b].startX;
					dos2.write(0xFF & x >> 8);
					dos2.write(0xFF & x);
					int range = spriteList[b].range;
					dos2.write(0xFF & range >> 8);
					dos2.write(0xFF & range);
					dos2.write(spriteList[b].health);
					int y = spriteList[b].startY;
					dos2.write(0xFF & y >> 8);
					dos2.write(0xFF & y);
					dos2.write(0xFF & spriteList[b].startStage);
					dos2.write(0xFF & spriteList[b].difficulty);
					dos2.write(0xFF & spriteList[b].maxHealth);
					dos2.write(0xFF & spriteList[b].type);
				}
			}
			final byte[] enemyData = bos2.toByteArray();
			if (gameVariant == 0) {
				if (inFinalStage) {
					SaveData.saveFinalTiles(tileData);
					SaveData.saveFinalEnemies(enemyData);
					finalSaved = true;
				} else {
					SaveData.saveMainTiles(tileData);
					SaveData.saveMainEnemies(enemyData);
					mainSaved = true;
				}
			} else {
				SaveData.saveBonusTiles(tileData);
				SaveData.saveBonusEnemies(enemyData);
				stationSaved = true;
			}
			dos.close();
			bos.close();
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes to a cell relative to the hero on the current stage layer, with no bounds check; the
	 * value is cut to a byte.
	 */
	private final void setTile(final int rowOffset, final int colOffset, final int value) {
		GameScreen.tileMap[(heroRow + rowOffset) * MAP_COLS * 3 + (heroCol + colOffset) * 3 + GameScreen.stage] = (byte) value;
	}

	public void showMessages(final String[] msgArray) {
		if (!showText) {
			try {
				showText = true;
				messageCount = (short) msgArray.length;
				messages = msgArray;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the timer thread from startGameTimer. It loads every picture set that play needs,
	 * for the street variant, and then builds the level map.
	 */
	final void loadGameImages() {
		try {
			this.menuImages = null;
			this.nextLevelImages = null;
			this.titleImage = null;
			GameScreen.groundLevel = GameScreen.startGroundLevel;
			this.cameraY = GameScreen.groundLevel;
			this.cameraX = -32;
			this.powerImages = new Image[1];
			this.powerImages[0] = Image.createImage("/res/power.png");
			GameScreen.digitSheet = Image.createImage("/res/numbers.png");
			this.bubbleImages = this.loadImages("/images_menu.cf", 17, 21);
			this.cursorImage = this.loadImages("/images_menu.cf", 16, 17)[0];
			this.arrowImages = this.loadImages("/images_menu.cf", 21, 23);
			this.hudIcons = this.loadImages("/images_menu.cf", 14, 16);
			this.heroImages = this.loadImages("/images_hero.cf", 0, 63);
			Runtime.getRuntime().gc();
			GameScreen.enemyImagesLow = this.loadImages("/images_enemy.cf", 0, 16);
			GameScreen.enemyImagesMid = this.loadImages("/images_enemy.cf", 16, 32);
			GameScreen.enemyImagesHigh = this.loadImages("/images_enemy.cf", 32, 63);
			Runtime.getRuntime().gc();
			this.bgImages = this.loadImages("/images_bg.cf", 31, 33);
			this.tileImages = this.loadImages("/images_bg.cf", 0, 24);
			GameScreen.objectImages = this.loadImages("/images_objects.cf", 0, 19);
			// the first game's map and enemies, now that the enemies' images are here
			SaveData.prepareLevel();
			this.loadLevelData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a key code to a single bit. Codes 48-57 are the digit keys '0'-'9', and 35 and 42 are
	 * '#' and '*', as in MIDP's Canvas constants; the negative codes are device keys. Handlers
	 * test masks that join bits: 0x4008 is code -1 or '2', and 0x840 is code -21 or fire ('5' or
	 * -20). Unknown codes give 0.
	 */
	private final int mapKeyCode(final int n) {
		int n2 = 0;
		switch (n) {
		case -1: {
			n2 = 16384;
			break;
		}
		case -6: {
			n2 = 32768;
			break;
		}
		case -2: {
			n2 = 8192;
			break;
		}
		case 35: {
			n2 = 33554432;
			break;
		}
		case 42: {
			n2 = 16777216;
			break;
		}
		case -21: {
			n2 = 2048;
			break;
		}
		case -5: {
			n2 = 65536;
			break;
		}
		case -22: {
			n2 = 4096;
			break;
		}
		case 57: {
			n2 = 1024;
			break;
		}
		case 56: {
			n2 = 512;
			break;
		}
		case 55: {
			n2 = 256;
			break;
		}
		case 54: {
			n2 = 128;
			break;
		}
		case 53:
		case -20: {
			n2 = 64;
			break;
		}
		case 52: {
			n2 = 32;
			break;
		}
		case 51: {
			n2 = 16;
			break;
		}
		case 50: {
			n2 = 8;
			break;
		}
		case 49: {
			n2 = 4;
			break;
		}
		case 48: {
			n2 = 2;
			break;
		}
		}
		return n2;
	}

	/**
	 * Vibrates for 200 ms when vibration is switched on in the settings.
	 */
	private void notifyHit() {
		if (GameScreen.vibrationOn) {
			this.display.vibrate(200);
		}
	}

}

/*
 * Runs one level of the game as a state machine: the `state` field picks what `update` (logic) and
 * `paint` (drawing) do each frame, covering staged loading, briefing and dialogue text, pause
 * menus, live play, a game-over countdown and result screens. `setState` switches state, runs that
 * state's setup (labels, menu items, timers) and can record `nextState`, which fades, text and
 * result screens jump to when they finish. `loadLevel` reads tiles, triggers, obstacles and actors
 * from the packed map resource into Sprite2's static arrays, and `loadStep` spreads sheet loading
 * over several frames, using `timer` as its step counter. During play, `updateCamera` moves the
 * camera and builds the depth-sorted draw lists that `paint` uses, and `advanceTrigger` fires map
 * events as the hero passes their positions. The static `handleKey` and `releaseKey` collect input
 * as `inputKeys` bit flags, which `update` and `paint` read and clear.
 */
package main;

import java.io.DataInputStream;
import java.io.InputStream;

import common.SpriteSheet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen {
	/**
	 * Text-screen sub-state read by drawTextScreen: 0 shows lines, 1 is toggled together with the
	 * pause flag by the fire flag, and 2 means finished, with the screen left once fadeTime passes
	 * 900.
	 */
	public static int textState = 0;
	/**
	 * Four-letter resource names indexed by enemy family (0 to 3) and boss sheet (4 to 7); create
	 * fills them, and loadStep and loadChunk use them to name sheets.
	 */
	private static String[] sheetNames;
	public static GameScreen instance;
	/**
	 * Input bit flags: 1 up, 2 down, 4 right, 8 left, 0x10 tap or select, 0x20 long fire hold,
	 * 0x40 fire outside play, 0x80 key 0, 0x100 (256) back. FIRE and the two negative key codes
	 * assign the whole value instead of OR-ing, so they wipe any direction bits.
	 */
	public static int inputKeys;
	/**
	 * The `now` value at the last FIRE press in play (also set on entering state 12); releaseKey
	 * measures press length from it.
	 */
	public static long lastTapTime;
	/**
	 * Slots read by drawHud: 1 beside the top-left frame, 2 inside the combo dial, 3 and 4 at the
	 * top right; this class sets only 0 ("COMBO") and 3.
	 */
	public final String[] hudTexts = new String[5];
	public GameView view;
	/**
	 * 0 plays levels clamped to 1..10 with briefings and messages; 1 counts waves in `stage` up to
	 * 12; 2 walks challengeLevels; 3 advances GameView.level like 0 but never shows messages.
	 */
	public int mode;
	/**
	 * Shared counter: the load step index in states 0 and 1, a millisecond countdown in states 5,
	 * 13 and 17, and the letterbox thickness accumulator in drawLetterbox.
	 */
	public static int timer;
	/**
	 * Total steps for the loading bar (5 during initStage, 12 during loadStep); drawLoading fills
	 * timer/numLoadingTicks of it.
	 */
	public static int numLoadingTicks;
	/**
	 * Set to -1 just before Sprite2.advanceWave when a wave-mode level starts.
	 */
	public int waveIndex = 0;
	public boolean scrolling = false;
	public int state;
	/**
	 * Where transitional states go next; setState overwrites it only when given a non-negative
	 * afterState.
	 */
	public int nextState;
	/**
	 * World-pixel bounds the free camera is clamped to; triggers of types 0 and 4 set them, and
	 * resetTriggers restores the first screen.
	 */
	public int cameraMin = 0;
	public int cameraMax;
	public int numTiles;
	/**
	 * Ground frame per 56-pixel column, one entry per map tile.
	 */
	public int[] tiles;
	public int worldWidth;
	/**
	 * Starts at -1 so the first loadStep always sees a change and builds the floor and sky sheets.
	 */
	public byte terrain;
	private int menuItemCount;
	private int selectedSlot;
	private int[] menuItems = new int[7];
	/**
	 * Tile columns and pixel offset visible at the current cameraX, recomputed by updateCamera and
	 * read by drawBackground.
	 */
	private int firstTile;
	private int lastTile;
	private int tileOffset;
	public int cameraX;
	/**
	 * Columns of 56 px needed to cover the view, plus one for a partly scrolled column; e.g.
	 * viewWidth 240 gives 240/56=4, +1, +1 for the 16-pixel remainder, so 6.
	 */
	private static final int VISIBLE_TILES = GameView.viewWidth / 56 + 1 + (GameView.viewWidth % 56 > 0 ? 1 : 0);
	public SpriteSheet sky;
	public SpriteSheet floor;
	public SpriteSheet bossSheet;
	public SpriteSheet frames;
	public SpriteSheet sheet;
	public SpriteSheet effects;
	/**
	 * Orb sheets indexed by payload item minus 4 (0 to 2), created only when a level or the '#'
	 * key needs them.
	 */
	public SpriteSheet[] runeOrbs;
	/**
	 * Sheets by slot: 0 hero, 1 to 16 four enemy families in four palette variants each, 17 the
	 * GUI frames, 18 the boss.
	 */
	public SpriteSheet[] sprites = new SpriteSheet[32];
	private Image loadingScreen;
	private Image groundOverlay;
	private Image heroImage;
	public static String[] labels = new String[2];
	/**
	 * currentTimeMillis truncated to int at each update; popup expiry and tap timing compare
	 * against it.
	 */
	public int now;
	public int elapsed;
	/**
	 * Milliseconds since a visible unit of nonzero kind last entered the draw list; drives the
	 * blinking hint and the auto-advance of result screens.
	 */
	private int idleTime = 0;
	/**
	 * Index into challengeLevels in mode 2 and the wave counter in mode 1.
	 */
	public int stage;
	private final int[] challengeLevels = {3, 6, 8, 10};
	private int lineCount;
	private int currentLine;
	/**
	 * Milliseconds accumulated by paint during fades and text; drawFade clamps it to 750 and
	 * drawTextScreen leaves when it passes 900.
	 */
	public int fadeTime;
	private int[] lineIcons;
	private String[] lines;
	private static int iconWidth = 0;
	/**
	 * Fixed-point scroll; scroll >> 10 is the pixel offset handed to drawScrollingText.
	 */
	private int scroll = 1;
	/**
	 * A quarter of the screen; e.g. viewHeight 320 gives a box 80 high starting at y 240, and
	 * briefing text starting at y 213.
	 */
	private static final int TEXT_BOX_HEIGHT = GameView.viewHeight >> 2;
	private static final int TEXT_BOX_TOP = GameView.viewHeight - TEXT_BOX_HEIGHT;
	private static final int BRIEF_TEXT_TOP = (GameView.viewHeight << 1) / 3;
	private boolean paused;
	private Sprite2[] drawList;
	private Sprite2[] overlayList;
	private int drawCount;
	private int overlayCount;
	/**
	 * Top of the 112-pixel ground strip; sprites are drawn with this as their y origin.
	 */
	public static final int GROUND_Y = GameView.viewHeight - 112;
	final int groundTop = GameView.viewHeight - 112;
	/**
	 * HUD layout values, all computed once in step 0 of initStage.
	 */
	private int scoreLabelWidth;
	private int barWidth;
	private int barHeight;
	private int barX;
	private int barYOffset;
	private int rowHeight;
	private int popupHeight;
	private int popupWidth;
	private int popupX;
	private int popupY;
	private int popupBarWidth;
	private int popupBarX;
	private int popupBarY;
	private int segmentWidth;
	/**
	 * Horizontal position of the sliding milestone frame, eased toward the combo dial size.
	 */
	private int comboSlide;
	/**
	 * Bit mask of needed sheets: bits 1 to 16 pick enemy family variants, bits 18 to 21 a boss
	 * sheet; loadLevel sets the boss bits from type-4 triggers.
	 */
	public int requiredSheets;
	/**
	 * Raw resource bytes per sheetNames index, held only between load steps 2 and 11.
	 */
	byte[][] sheetData;
	/**
	 * Hero x, in 10-bit fixed point, at which each trigger fires; triggers[i][0] is the type and
	 * the rest are arguments.
	 */
	public int[] triggerTimes;
	public int[][] triggers;
	public int currentTrigger;
	public boolean cameraLocked;
	public boolean[] triggerDone;
	/**
	 * A portrait of sheet popupItem (1 to 16) with a health bar is drawn until popupExpireTime; -1
	 * hides it and each load resets it to 0.
	 */
	public int popupHealth = -1;
	public int popupItem = 0;
	public long popupExpireTime;

	/**
	 * Builds the singleton and fills sheetNames. The constructor only enters state 0, so the names
	 * are ready before loadStep needs them.
	 */
	public static GameScreen create(GameView view, int mode) {
		instance = new GameScreen(view, mode);
		sheetNames = new String[8];
		sheetNames[0] = "GOBL";
		sheetNames[1] = "TROL";
		sheetNames[2] = "GANT";
		sheetNames[3] = "UNDE";
		sheetNames[4] = "SURT";
		sheetNames[5] = "DRAG";
		sheetNames[6] = "GARM";
		sheetNames[7] = "HELL";
		return instance;
	}

	/**
	 * Drops sheet and image references and the singleton, then shuts down Sprite2; calling it with
	 * no instance only does the latter.
	 */
	public static void release() {
		if (instance != null) {
			GameView.clearArray(instance.sprites);
			GameView.clearArray(instance.runeOrbs);
			instance.sprites = null;
			instance.loadingScreen = null;
			instance.groundOverlay = null;
			instance.heroImage = null;
			instance.sky = null;
			instance.floor = null;
			instance.bossSheet = null;
			instance.frames = null;
			instance.sheet = null;
			instance.effects = null;
		}
		instance = null;
		Sprite2.shutdown();
	}

	/**
	 * Ends in state 0 so update runs initStage next. Mode 0 keeps the saved level clamped to
	 * 1..10; other modes zero the gold, and mode 2 starts at challengeLevels[0] (level 3), mode 1
	 * at level 0, and mode 3 keeps the current level.
	 */
	private GameScreen(GameView view, int mode) {
		this.view = view;
		this.mode = mode;
		stage = 0;
		timer = 0;
		terrain = -1;
		if (drawList == null) {
			// Room for 32 depth-sorted sprites; the overlay list holds 4, and addToDrawList drops
			// any beyond that.
			drawList = new Sprite2[32];
		}
		drawCount = 0;
		if (overlayList == null) {
			overlayList = new Sprite2[4];
		}
		overlayCount = 0;
		lines = new String[16];
		lineIcons = new int[16];
		if (mode == 0) {
			if (GameView.level < 1) {
				GameView.level = 1;
			} else if (GameView.level > 10) {
				GameView.level = 10;
			}
		} else {
			GameView.gold = 0;
			GameView.level = mode == 2 ? challengeLevels[stage] : mode == 1 ? 0 : GameView.level;
		}
		setState(0, -1);
	}

	/**
	 * Only mode 0 shows messages; in other modes the call does nothing.
	 */
	public final void showMessage(int id) {
		if (instance.mode == 0) {
			showText(GameView.getString(id));
		}
	}

	/**
	 * Outside the briefing (state 3) the text box first fades in through state 9, which then hands
	 * over to state 18; in the briefing the lines are drawn directly.
	 */
	private void showText(String line) {
		if (instance.mode == 0) {
			if (state != 3) {
				setState(9, 18);
			}
			parseText(line);
			fadeTime = 0;
		}
	}

	/**
	 * Fires at most one trigger per call: the first not yet done whose position the hero has
	 * reached, which it marks done. In mode 1 it waits until no enemies are alive. Returns true
	 * when a trigger ran, and false when none qualified or an exception was thrown, for example by
	 * a short argument array.
	 */
	public final boolean advanceTrigger() {
		int i = -1;
		if (triggers != null && (mode != 1 || Sprite2.aliveEnemies <= 0)) {
			try {
				// The scan stops at the first index with posX >= triggerTimes[i] and not done;
				// e.g. with positions 0 and 560 px, once trigger 0 is done the hero must reach 560
				// px to fire trigger 1.
				do {
					i++;
					if (i >= triggerTimes.length) {
						return false;
					}
				} while (Sprite2.hero.posX < triggerTimes[i] || triggerDone[i]);
				triggerDone[i] = true;
				currentTrigger = i;
				int type = triggers[i][0];
				// Type 1 ends the level: state 10 shows the result text, then state 4 advances to
				// the next level.
				if (type == 1) {
					setState(10, 4);
					inputKeys = 0;
					return true;
				}
				if (type == 2) {
					// Message ids for type 2 start at 86, and cutscene ids for type 5 at 111.
					showMessage(triggers[currentTrigger][1] + 86);
					textState = 0;
					return true;
				}
				// Type 0 unlocks the camera within new bounds, gathers the enemies for this
				// trigger and can broadcast an optional fifth argument.
				if (type == 0) {
					cameraLocked = false;
					cameraMin = triggers[currentTrigger][2];
					cameraMax = triggers[currentTrigger][3];
					// Keeps the range at least one screen wide; e.g. viewWidth 240 with bounds
					// 560..700 widens the maximum to 800.
					if (cameraMax - cameraMin < GameView.viewWidth) {
						cameraMax = cameraMin + GameView.viewWidth;
					}
					Sprite2.gatherNearby(currentTrigger);
					if (triggers[currentTrigger].length > 4) {
						Sprite2.broadcast(triggers[currentTrigger][4]);
					}
					return true;
				}
				if (type == 4) {
					cameraLocked = false;
					cameraMin = triggers[currentTrigger][2];
					cameraMax = triggers[currentTrigger][3];
					Sprite2.setupBoss();
					return true;
				}
				if (type == 5) {
					Sprite2.startCutscene(triggers[currentTrigger][1] + 111);
					if (triggers[currentTrigger].length > 2 && triggers[currentTrigger][2] != 0) {
						// The third argument is a bit index, so 3 sets bit 8 in Sprite2.phase; 0
						// means no bit.
						Sprite2.phase |= 1 << triggers[currentTrigger][2];
					}
					return true;
				}
				if (type == 3) {
					Sprite2.broadcast(triggers[currentTrigger][1]);
				}
				// Type 3 broadcasts its argument; unknown types are still marked done and reported
				// as fired.
				return true;
			} catch (Exception e) {
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns the trigger position plus half a tile (28 px in fixed point). With a negative index
	 * it searches for the first trigger of the given type and marks every trigger before it done,
	 * so advanceTrigger skips them.
	 */
	public final int triggerPosition(int type, int index) {
		if (index < 0) {
			for (int i = 0; i < triggers.length; i++) {
				if (triggers[i][0] == type) {
					return triggerTimes[i] + (28 << 10);
				}
				triggerDone[i] = true;
			}
		}
		return triggerTimes[index] + (28 << 10);
	}

	/**
	 * Clears all done flags and locks the camera to the first screen; wave mode keeps
	 * currentTrigger.
	 */
	private void resetTriggers() {
		if (triggerDone != null) {
			for (int i = 0; i < triggerDone.length; i++) {
				triggerDone[i] = false;
			}
		}
		if (instance.mode != 1) {
			currentTrigger = -1;
		}
		cameraLocked = true;
		cameraMin = 0;
		cameraMax = GameView.viewWidth;
	}

	/**
	 * Per-frame logic, where elapsedTime is in milliseconds. Each state handles its own input, and
	 * updateCamera then runs every frame so paint sees fresh draw lists. Any exception ends the
	 * frame silently.
	 */
	public final void update(int elapsedTime) {
		try {
			elapsed = elapsedTime;
			now = (int) System.currentTimeMillis();
			idleTime += elapsedTime;
			switch (state) {
				case 0:
					initStage();
					break;
				case 1:
					loadStep();
					break;
				// Reached after a level is cleared: stops sounds and plays the win sound, then
				// picks the next level or the final screens.
				case 4: {
					GameView.releaseAllSounds();
					GameView.playSound(7, false);
					timer = 0;
					cameraLocked = false;
					if (mode == 0 || mode == 3) {
						GameView.level++;
						if (isSpecialLevel(GameView.level)) {
							// A briefing level first shows its briefing; beyond level 10 the
							// briefing leads to the end screen (19) instead of loading.
							setState(3, GameView.level > 10 ? 19 : 1);
						} else {
							setState(1, 12);
						}
					} else if (mode == 1) {
						stage++;
						if (stage < 12) {
							setState(1, 12);
						} else {
							setState(20, 19);
						}
					} else if (mode == 2) {
						// The assignment runs before the limit test, so GameView.level already
						// holds the locked level when state 20's setup picks message 84; e.g.
						// stage 1 sets level 6, and if settings[9] is 5 the run ends.
						if (++stage < challengeLevels.length && (GameView.level = challengeLevels[stage]) <= GameView.settings[9]) {
							setState(1, 12);
						} else {
							setState(20, 19);
						}
					}
					break;
				}
				case 6:
				case 8:
					// Down (2) and up (1) cycle the highlight with wrap-around; tap (0x10) or fire
					// (0x40) activates the highlighted item, and a lone back flag (256) resumes
					// play.
					if ((inputKeys & 2) != 0) {
						selectedSlot++;
						if (selectedSlot >= menuItemCount) {
							selectedSlot = 0;
						}
					} else if ((inputKeys & 1) != 0) {
						selectedSlot--;
						if (selectedSlot < 0) {
							selectedSlot = menuItemCount - 1;
						}
					} else if ((inputKeys & 0x10) == 0 && (inputKeys & 0x40) == 0) {
						if (inputKeys == 256) {
							setState(12, -1);
						}
					} else if (menuItems[selectedSlot] == 48) {
						setState(12, -1);
					} else if (menuItems[selectedSlot] == 25 || menuItems[selectedSlot] == 26) {
						GameView.settings[13] = GameView.settings[13] != 0 ? 0 : 1;
						GameView.saveSettings(false);
						menuItems[selectedSlot] = GameView.settings[13] != 0 ? 25 : 26;
						if (GameView.settings[13] != 0) {
							GameView.playSound(4, false);
						}
					} else if (menuItems[selectedSlot] == 29 || menuItems[selectedSlot] == 28) {
						GameView.settings[14] = GameView.settings[14] != 0 ? 0 : 1;
						GameView.saveSettings(false);
						menuItems[selectedSlot] = GameView.settings[14] != 0 ? 29 : 28;
						GameView.vibrate(300);
					} else if (menuItems[selectedSlot] == 21) {
						setState(7, -1);
					} else if (menuItems[selectedSlot] == 39) {
						setState(8, -1);
					} else if (menuItems[selectedSlot] == 38) {
						setState(6, -1);
					} else if (menuItems[selectedSlot] == 36 || menuItems[selectedSlot] == 37) {
						setState(19, -1);
					}
					inputKeys = 0;
					break;
				case 7:
					// Back returns to menu 6; fire pauses or resumes the scrolling text.
					if ((inputKeys & 0x100) != 0) {
						setState(6, 6);
						inputKeys = 0;
					}
					if ((inputKeys & 0x40) != 0) {
						paused = !paused;
						inputKeys = 0;
					}
					advanceTime();
					break;
				case 12:
					// Only a lone back flag leaves play; any other value lets the game tick.
					if (inputKeys != 256) {
						Sprite2.tick(elapsedTime);
					} else {
						inputKeys = 0;
						setState(6, 6);
					}
					break;
				case 14:
				case 15:
				case 16:
					// Each of these states runs for one frame to swap the hero image: 15 loads
					// variant 4, 14 or no rage restores the base image, and 16 with rage loads
					// variant rageLevel+1. State 14 also empties energy.
					if (state == 15) {
						Sprite2.hero.sheet.setImage(GameView.loadImage("HERO", 4));
					} else if (state == 14 || Sprite2.rageTimer <= 0) {
						Sprite2.hero.sheet.setImage(heroImage);
					} else {
						Sprite2.hero.sheet.setImage(GameView.loadImage("HERO", Sprite2.rageLevel + 1));
					}
					if (state == 14) {
						Sprite2.energy = 0;
					}
					setState(nextState, -1);
					break;
				case 19: {
					boolean newHighscore = false;
					// A new high score needs gold above any of the five stored scores, parsed from
					// column 1 of highScores.
					for (int i = 0; i < 5; i++) {
						if (GameView.gold > Integer.parseInt(view.highScores[i][1])) {
							newHighscore = true;
						}
					}
					// Without a new high score and with levels still left, the view moves on to
					// its state 32.
					if (!newHighscore && GameView.level <= 10) {
						clearLevel();
						view.setState(32);
						break;
					}
					if (mode == 0) {
						// Mode 0 stores settings[6] = 1 before saving; the view gets `finished`
						// set when the last level was passed.
						GameView.settings[6] = 1;
						view.saveProgress();
					}
					clearLevel();
					view.finished = GameView.level > 10;
					view.setState(67);
					break;
				}
				default:
					break;
			}
			updateCamera();
		} catch (Exception e) {
		}
	}

	// Advances the text scroll position unless paused; faster while the key is held.
	private final void advanceTime() {
		if (!paused) {
			// Down or fire held adds elapsed*128 per frame, otherwise elapsed*512>>5 = elapsed*16,
			// so holding is 8 times faster; e.g. 50 ms adds 6400 (about 6 px) held and 800 not
			// held.
			if ((inputKeys & 2) != 0 || (inputKeys & 0x40) != 0) {
				scroll += elapsed << 7;
				return;
			}
			int step = elapsed << 9;
			scroll += step >> 5;
		}
	}

	// Levels that open with a briefing screen.
	private static final boolean isSpecialLevel(int levelNumber) {
		// 0xC82 has bits 1, 7, 10 and 11 set, so exactly those levels return true; state 3 picks
		// their messages 80, 117, 108 and 109.
		final int briefingMask = 0xC82;
		return (briefingMask & (1 << levelNumber)) != 0;
	}

	/**
	 * Game-over countdown screen: when the timer runs out the level ends (state 19); fire or
	 * select reloads the level through state 1.
	 */
	private final void drawTitle(Graphics g) {
		GameView.setFont(GameView.smallFont);
		GameView.drawText(g, GameView.getString(83), GameView.centerX, GameView.centerY >> 1, 1);
		GameView.drawText(g, labels[0], GameView.centerX, (GameView.centerY >> 1) + (GameView.lineHeight << 1), 1);
		if (timer <= 0) {
			setState(19, -1);
		} else if ((inputKeys & 0x40) != 0 || (inputKeys & 0x10) != 0) {
			setState(1, 12);
		}
		inputKeys = 0;
		view.drawSoftKeys(g, 5, -1);
	}

	private final boolean drawFade(Graphics g, int size, boolean inOrOut) {
		// The band grows from 0 to size over 750 ms, or shrinks when inOrOut is false; e.g. size
		// 80 at fadeTime 375 gives 40. Only the bottom band is filled, since the top height is 0.
		// Returns true when the fade is done.
		if (fadeTime >= 750) {
			fadeTime = 750;
		}
		int height;
		if (inOrOut) {
			height = fadeTime * size / 750;
		} else {
			height = (750 - fadeTime) * size / 750;
		}
		g.setColor(526407);
		fillBands(g, 0, height);
		drawSeaLines(g, GameView.viewHeight - height);
		return fadeTime >= 750;
	}

	// Splits the text into lines; "<X" sets the speaker icon, "\n" starts a new line.
	private void parseText(String s) {
		// Up to 16 lines. An icon letter maps 'A' to 0, and "\n" is a literal backslash and n that
		// carries the current icon onto the next line; e.g. "<AHi\nthere" gives lines "Hi" and
		// "there", both with icon 0. A backslash not followed by n is dropped.
		for (int i = 0; i < 16; i++) {
			lineIcons[i] = -1;
		}
		GameView.clearArray(lines);
		lineCount = 0;
		currentLine = 0;

		StringBuffer stringBuffer = new StringBuffer(30);
		for (int i = 0; i < s.length(); i++) {
			char ch;
			if ((ch = s.charAt(i)) == '<') {
				if (stringBuffer.length() != 0) {
					lines[lineCount] = stringBuffer.toString();
					lineCount++;
					stringBuffer.delete(0, stringBuffer.length());
				}
				i++;
				lineIcons[lineCount] = s.charAt(i) - 65;
			} else if (ch == '\\') {
				char nextChar = s.charAt(i + 1);
				if (nextChar == 'n') {
					i++;
					lines[lineCount] = stringBuffer.toString();
					lineCount++;
					stringBuffer.delete(0, stringBuffer.length());
					lineIcons[lineCount] = lineIcons[lineCount - 1];
				}
			} else {
				stringBuffer.append(ch);
			}
		}
		lines[lineCount] = stringBuffer.toString();
		lineCount++;
	}

	/**
	 * Some states also advance logic here, such as fades, countdowns and text progress. The
	 * dialogue path runs 9 (box fades in), 18 (text), 2 (box fades out), then 12. Exceptions are
	 * swallowed.
	 */
	public final void paint(Graphics g) {
		try {
			switch (state) {
				case 0:
				case 1:
					drawLoading(g, timer, numLoadingTicks);
					return;
				case 2:
				case 9:
					fadeTime += elapsed;
					drawBackground(g);
					drawSprites(g);
					drawLetterbox(g);
					if (drawFade(g, TEXT_BOX_HEIGHT, state != 2)) {
						// Coming from state 9, nextState (18) becomes current and 2 is queued, so
						// the text is followed by the fade-out.
						if (state == 9) {
							fadeTime = 0;
							scroll = 0;
							paused = false;
							setState(nextState, 2);
						} else {
							setState(nextState, -1);
						}
					}
					inputKeys = 0;
					return;
				case 3:
					fadeTime += elapsed;
					drawTextScreen(g);
					return;
				case 5: {
					timer -= elapsed;
					GameView.clearScreen(g, 0);
					Sprite2 hero = Sprite2.hero;
					// The hero is drawn centred, switching between animations 2 and 3 every 700 ms
					// while the label shows the remaining whole seconds.
					hero.posX = GameView.centerX << 10;
					hero.posY = 0;
					hero.setAnimation(timer % 1400 > 700 ? 2 : 3);
					hero.draw(g, 0, GameView.viewHeight - (GameView.viewHeight >> 2) + 28);
					labels[0] = timer != Integer.parseInt(labels[0]) ? Integer.toString(timer / 1000) : labels[0];
					drawTitle(g);
					return;
				}
				case 6:
				case 7:
				case 8:
					drawMenu(g);
					return;
				case 10:
				case 20: {
					g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
					GameView.fillGradientBar(g, true, 0, 0, GameView.viewWidth, GameView.viewHeight, 10162944, 0);
					g.setColor(10114081);
					g.drawRect(1, 1, GameView.viewWidth - 2, GameView.viewHeight - 2);
					if (state != 10) {
						GameView.setFont(GameView.largeFont);
						GameView.drawCenteredText(g, labels[0], 10, GameView.centerY, GameView.viewWidth - 20, 1);
					} else {
						Sprite2 hero = Sprite2.hero;
						if (hero.animation != 16) {
							hero.setAnimation(16);
						}
						hero.advanceFrame(elapsed);
						hero.draw(g, -cameraX, GROUND_Y);
						GameView.setFont(GameView.smallFont);
						GameView.drawCenteredText(g, labels[0], 20, GameView.centerY >> 1, GameView.viewWidth - 40, 1);
						// State 10 forces input after 3 s of idling, so it moves on after 3 s or a
						// key; state 20 waits 6 s or a key.
						if (idleTime > 3000) {
							inputKeys = 1;
						}
					}
					if (idleTime <= 6000 && inputKeys == 0) {
						return;
					}
					setState(nextState, -1);
					return;
				}
				case 12:
					break;
				case 13: {
					int heroX = (Sprite2.hero.posX >> 10) - cameraX;
					int heroY = (Sprite2.hero.posY >> 10) + GameView.viewHeight - 112 - 35;
					g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
					g.setColor(0);
					g.fillRect(0, 0, GameView.viewWidth, GameView.viewHeight);
					GameView.fillRadialGradient(g, -(448 - GameView.viewWidth >> 1), -280, 448, 448, 0, 5648806, 0);
					GameView.fillRadialGradient(g, heroX - 168, heroY + 35 - 42, 336, 84, 84, 5648806, 0);
					GameView.drawLightning(g, heroX, 0, heroX, heroY, 6, 16777215, 5258183);
					GameView.drawLightning(g, 0, 0, heroX, heroY, 1, 16246528, 16777215);
					GameView.drawLightning(g, heroX, heroY, 0, 0, 1, 16246528, 16777215);
					GameView.drawLightning(g, heroX, heroY, GameView.viewWidth, 0, 1, 16246528, 16777215);
					GameView.drawLightning(g, GameView.viewWidth, 0, heroX, heroY, 1, 16246528, 16777215);
					Sprite2.hero.setAnimation(23);
					Sprite2.hero.draw(g, -cameraX, GROUND_Y);
					// The timer is 1000 only on the first frame after a fresh entry, which hands
					// over to nextState (14 or 15) with 13 queued. Those states swap the hero
					// image and come back, and setState then keeps the timer, so the swap happens
					// once and the effect runs until the timer reaches 0.
					if (timer == 1000) {
						setState(nextState, 13);
					}
					if (timer <= 0) {
						setState(12, -1);
						Sprite2.hero.idle();
					}
					timer -= elapsed;
					return;
				}
				case 17:
					timer -= elapsed;
					// While counting down, state 17 falls through to the play drawing below; at 0,
					// state 16 restores the hero image and returns to play.
					if (timer <= 0) {
						setState(16, 12);
						return;
					}
					break;
				case 18:
					drawBackground(g);
					drawSprites(g);
					fadeTime += elapsed;
					drawLetterbox(g);
					drawTextScreen(g);
					return;
				case 19:
					GameView.clearScreen(g, 0);
					return;
				case 21:
					GameView.clearScreen(g, 0);
					// Once the text has scrolled out, the level counter moves past the end and the
					// run closes via state 19.
					if (GameView.drawScrollingText(g, labels[0], 10, 15, GameView.viewWidth - 20, GameView.viewHeight - 30, scroll >> 10, 0)) {
						GameView.level++;
						setState(19, -1);
						return;
					}
					advanceTime();
					return;
				default:
					return;
			}
			// Reached only by states 12 and 17; state 17 skips the letterbox.
			drawBackground(g);
			drawSprites(g);
			// blinking hint after the player has been idle for a while
			if (cameraLocked && idleTime >= 3000 && (idleTime & 0x3ff) > 512) {
				frames.drawFrame(g, GameView.viewWidth - frames.frameWidth[10] - 3, GameView.viewHeight - 224, 10);
			}
			if (!Sprite2.scripted) {
				drawHud(g);
			}
			if (state == 17) {
				return;
			}
			drawLetterbox(g);
		} catch (Exception e) {
		}
	}

	// Draws the cinematic letterbox bars, growing while a scripted scene runs.
	private void drawLetterbox(Graphics g) {
		// Reuses timer as the bar size: it grows while a scripted scene runs, up to 28<<5 = 896
		// (bars 28 px tall), and shrinks back to 0 otherwise. State 12 sets 896 when play starts,
		// so the bars retract; e.g. timer 448 gives 14 px bars.
		if (!Sprite2.scripted) {
			timer -= elapsed;
			if (timer < 0) {
				timer = 0;
			}
		} else {
			timer += elapsed;
			if (timer >> 5 > 28) {
				timer = 28 << 5;
			}
		}
		if (timer > 0) {
			g.setColor(0);
			fillBands(g, timer >> 5, timer >> 5);
		}
	}

	/**
	 * Five 1-pixel lines downward from y, forming the top edge of the text box.
	 */
	private static void drawSeaLines(Graphics g, int y) {
		g.setColor(8477468);
		g.drawLine(0, y, GameView.viewWidth, y++);
		g.setColor(0xFFFFFF);
		g.drawLine(0, y, GameView.viewWidth, y++);
		g.setColor(11772512);
		g.drawLine(0, y, GameView.viewWidth, y++);
		g.setColor(8477468);
		g.drawLine(0, y, GameView.viewWidth, y++);
		g.setColor(0);
		g.drawLine(0, y, GameView.viewWidth, y);
	}

	/**
	 * The briefing (state 3) fills the screen with its image; other states draw a box over the
	 * scene. The icon decides the portrait: 0 is a GUI frame on the left, which pushes the text
	 * right; 1 to 16 is an enemy sheet on the right; 17 is the boss sheet. Any other value draws
	 * none.
	 */
	private final void drawTextScreen(Graphics g) {
		int icon = lineIcons[currentLine];
		if (state == 3) {
			GameView.clearScreen(g, 0);
			g.drawImage(loadingScreen, GameView.centerX - (loadingScreen.getWidth() >> 1), GameView.viewHeight / 3 - (loadingScreen.getHeight() >> 1), 0);
			g.setColor(16777164);
			g.drawRect(1, 1, GameView.viewWidth - 2, GameView.viewHeight - 2);
		} else {
			g.setColor(526407);
			fillBands(g, 0, TEXT_BOX_HEIGHT);
			drawSeaLines(g, TEXT_BOX_TOP);
		}
		if (icon > 0) {
			if (icon <= 16) {
				// Frame by group of four icons: 1-4 use frame 1, 5-8 use 29, 9-12 use 47 and 13-16
				// use 44; e.g. 6 gives 29. Icon 12 keeps frame 47 but draws from sheet 18.
				int type = icon <= 4 ? 1 : (icon <= 8 ? 29 : (icon <= 12 ? 47 : 44));
				if (icon == 12) {
					icon = 18;
				}
				iconWidth = sprites[icon].frameWidth[type];
				sprites[icon].drawFrame(g, GameView.viewWidth + sprites[icon].anchorX[type] - iconWidth - 3, TEXT_BOX_TOP + 10 + sprites[icon].anchorY[type], type);
			} else if (icon == 17) {
				iconWidth = bossSheet.frameWidth[1];
				bossSheet.drawFrame(g, GameView.viewWidth - iconWidth - 5 + bossSheet.anchorX[1], TEXT_BOX_TOP + bossSheet.anchorY[1] + 10, 1);
			} else {
				iconWidth = 0;
			}
		} else if (icon == 0) {
			iconWidth = frames.frameWidth[1];
			frames.drawFrame(g, 10 + frames.anchorX[1], TEXT_BOX_TOP + frames.anchorY[1] + 10, 1);
		} else {
			iconWidth = 0;
		}
		GameView.setFont(GameView.largeFont);
		if (textState != 2) {
			if (currentLine < lineCount && (inputKeys & 0x100) == 0) {
				// When the current line has finished scrolling, the next line starts from scroll
				// 0; after the last line, fadeTime 1000 makes the exit check below pass at once.
				if (GameView.drawScrollingText(g, lines[currentLine], icon == 0 ? iconWidth + 10 + 3 : 10,
						state == 3 ? BRIEF_TEXT_TOP : TEXT_BOX_TOP + (GameView.lineHeight >> 1) + 1,
						GameView.viewWidth - iconWidth - 20 - (icon == 0 ? 3 : 0),
						state == 3 ? GameView.viewHeight - BRIEF_TEXT_TOP - 15 - (GameView.lineHeight >> 1) : TEXT_BOX_HEIGHT - 10 - 15,
						scroll >> 10, state == 3 ? 1 : 0)) {
					inputKeys = 0;
					currentLine++;
					scroll = 0;
					if (currentLine >= lineCount && state != 3) {
						fadeTime = 1000;
						textState = 2;
					}
				}
			} else {
				// Back or running out of lines also ends the text; the briefing sets 500, so it
				// still waits until fadeTime passes 900.
				fadeTime = state == 3 ? 500 : 1000;
				textState = 2;
			}
			if ((inputKeys & 0x40) != 0) {
				textState = (textState == 1) ? 0 : 1;
				paused = !paused;
				inputKeys = 0;
			}
			advanceTime();
		}
		if (textState == 2 && fadeTime > 900) {
			// The briefing goes to its queued state; other text goes to the fade-out (2) and then
			// to play.
			setState(state == 3 ? nextState : 2, 12);
			GameView.clearArray(lines);
			lineCount = 0;
			currentLine = 0;
			textState = 0;
			return;
		}
		view.drawSoftKeys(g, paused ? 3 : 0, 4);
	}

	/**
	 * Colours follow the level tier. State 7 shows scrolling text and sets the back flag once it
	 * has finished, so update returns to menu 6. Other states draw up to two header labels (the
	 * first small, the rest large) and then the items.
	 */
	private void drawMenu(Graphics g) {
		final int tier = GameView.toTier(GameView.level);
		g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
		g.setColor(8772);
		GameView.fillGradientBar(g, true, 0, 0, GameView.viewWidth, GameView.viewHeight, tier == 2 ? 2097162 : (tier == 1 ? 6914 : 8772), tier == 0 ? 13421772 : (tier == 1 ? 1536569 : 8333126));
		g.setColor(13421823);
		g.drawRect(1, 1, GameView.viewWidth - 2, GameView.viewHeight - 2);
		if (state == 7) {
			GameView.setFont(GameView.smallFont);
			GameView.drawText(g, GameView.getString(21), GameView.centerX, 3, 1);
			GameView.setFont(GameView.largeFont);
			if (GameView.drawScrollingText(g, GameView.getString(82), GameView.viewWidth >> 4, GameView.viewHeight / 5, GameView.viewWidth - (GameView.viewWidth >> 3), GameView.centerY + (GameView.viewHeight >> 2), scroll >> 10, 1)) {
				inputKeys = 256;
			}
			view.drawSoftKeys(g, paused ? 3 : 0, 4);
			return;
		}
		view.drawSoftKeys(g, 5, 4);
		GameView.setFont(GameView.largeFont);
		int optionY = 3 + GameView.lineHeight;
		GameView.setFont(GameView.smallFont);
		for (int i = 0; i < 2; i++) {
			if (labels[i] != null) {
				GameView.drawText(g, labels[i], GameView.centerX, optionY, 1);
				optionY += GameView.lineHeight;
				GameView.setFont(GameView.largeFont);
			}
		}
		// Each item is drawn after optionY moves down one line, so the highlight sits
		// selectedSlot+1 lines below the headers.
		int highlightY = optionY + (selectedSlot + 1) * GameView.lineHeight;
		g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
		g.setColor(0xAA0000);
		g.fillRect(2, highlightY, GameView.viewWidth - 3, GameView.lineHeight);
		for (int i = 0; i < menuItemCount; i++) {
			optionY += GameView.lineHeight;
			GameView.drawText(g, GameView.getString(menuItems[i]), GameView.centerX, optionY, 1);
		}
	}

	private final void updateCamera() {
		// scrollAmount is the camera x that centres the hero. While scrolling, the camera catches
		// up by a quarter of the gap, at least 2 px, and only forward; e.g. gap 80 moves 20. When
		// locked, it never moves back and cameraMin follows it (except in mode 1). When free, it
		// is clamped to cameraMin..cameraMax.
		if (state == 12) {
			int scrollAmount = (Sprite2.hero.posX >> 10) - GameView.centerX;
			if (!Sprite2.scripted) {
				if (scrolling) {
					if (scrollAmount > cameraX) {
						int step = scrollAmount - cameraX >> 2;
						cameraX += step <= 0 ? 2 : step;
					} else {
						scrolling = false;
					}
				} else if (cameraLocked) {
					if (mode != 1 && cameraMin < cameraX) {
						cameraMin = cameraX;
					}
					cameraMax = cameraMin + GameView.viewWidth;
					if (scrollAmount > cameraX) {
						cameraX = scrollAmount;
					}
				} else {
					cameraX = scrollAmount;
					if (cameraX < cameraMin) {
						cameraX = cameraMin;
					} else if (cameraX + GameView.viewWidth > cameraMax) {
						cameraX = cameraMax - GameView.viewWidth;
					}
				}
				// Never shows past the world end; reaching it ends scrolling and widens the bounds
				// to the world edge.
				if (cameraX + GameView.viewWidth > worldWidth) {
					if (cameraMin > cameraX) {
						cameraMin = cameraX;
					}
					cameraX = worldWidth - GameView.viewWidth;
					scrolling = false;
					cameraMax = worldWidth;
				}
			}
		}
		// E.g. cameraX 130 gives firstTile 2 and tileOffset 18.
		firstTile = cameraX / 56;
		lastTile = firstTile + VISIBLE_TILES;
		if (lastTile >= numTiles) {
			lastTile = numTiles;
		}
		tileOffset = cameraX % 56;
		if (state == 12) {
			// The draw lists are rebuilt from scratch every play frame, in the order actors,
			// pickups, effects, obstacles, then extra sprites.
			Sprite2.updateVisibleRange();
			drawCount = 0;
			overlayCount = 0;
			collectActors(Sprite2.actors);
			if (Sprite2.pickupCount > 0) {
				collectActors(Sprite2.pickups);
			}
			collectActors(Sprite2.effects);
			collectActors(Sprite2.obstacles);
			if (Sprite2.auxSprites != null) {
				collectActors(Sprite2.auxSprites);
			}
		}
	}

	/**
	 * Skips inactive sprites and those more than one tile outside the view, but kinds 18 to 22 are
	 * always kept. Sprites above the ground line (negative posY) go to the overlay list, which
	 * drawBackground paints before the ground tiles, unless they are in state 15.
	 */
	private void collectActors(Sprite2[] actors) {
		for (int i = 0; i < actors.length; i++) {
			Sprite2 actor = actors[i];
			if (actor.active) {
				int x = actor.posX >> 10;
				if ((x >= cameraX - 56 && x <= cameraX + GameView.viewWidth + 56)
						|| (actor.kind >= 18 && actor.kind <= 22)) {
					if (actor.posY < 0 && actor.state != 15) {
						addToDrawList(actor);
					} else {
						insertSorted(actor);
					}
				}
			}
		}
	}

	/**
	 * Sprites beyond the four overlay slots are not drawn this frame.
	 */
	private final void addToDrawList(Sprite2 actor) {
		if (overlayCount < overlayList.length) {
			overlayList[overlayCount] = actor;
			overlayCount++;
		}
	}

	// Inserts the actor into the draw list, kept sorted by depth.
	private final void insertSorted(Sprite2 actor) {
		// Any visible unit of nonzero kind counts as activity and resets the idle timer.
		if (actor.isUnit() && actor.kind != 0) {
			idleTime = 0;
		}
		// Insertion by ascending posY, shifting deeper entries right; e.g. [1,5,9] plus 4 gives
		// [1,4,5,9]. Equal posY goes after the existing entries, keeping collection order.
		if (drawCount > 0 && actor.posY < drawList[drawCount - 1].posY) {
			for (int i = drawCount - 1; i >= 0 && actor.posY < drawList[i].posY; i--) {
				Sprite2 tmp = drawList[i];
				drawList[i] = actor;
				drawList[i + 1] = tmp;
			}
		} else {
			drawList[drawCount] = actor;
		}
		drawCount++;
	}

	private final void drawSprites(Graphics g) {
		try {
			g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
			// All shadows are drawn first so that no shadow covers a sprite.
			for (int i = 0; i < drawCount; i++) {
				drawList[i].drawShadow(g, -cameraX, GROUND_Y);
			}
			for (int i = 0; i < drawCount; i++) {
				drawList[i].draw(g, -cameraX, GROUND_Y);
			}
		} catch (Exception e) {
		}
	}

	private final void drawOverlay(Graphics g) {
		for (int i = 0; i < overlayCount; i++) {
			Sprite2 mapObject = overlayList[i];
			// Kind 21 is drawn twice, the second time mirrored by flipping facing and then
			// restoring it.
			if (mapObject.kind != 21) {
				mapObject.draw(g, -cameraX, GROUND_Y);
			} else {
				mapObject.draw(g, -cameraX, GROUND_Y);
				mapObject.facing ^= 1;
				mapObject.draw(g, -cameraX, GROUND_Y);
				mapObject.facing ^= 1;
			}
		}
	}

	private final void drawBackground(Graphics g) {
		// The sky gradient ends one tile above the ground; terrain 1 ends it one tile higher.
		int backgroundHeight = groundTop - 56;
		g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
		if (terrain < 2) {
			if (terrain == 0) {
				GameView.fillGradientBar(g, true, 0, 0, GameView.viewWidth, backgroundHeight, 12869, 25473);
				GameView.fillGradientBar(g, true, 0, backgroundHeight, GameView.viewWidth, groundTop - backgroundHeight, 339547, 8105172);
			} else {
				backgroundHeight -= 56;
				GameView.fillGradientBar(g, true, 0, 0, GameView.viewWidth, backgroundHeight, 2716586, 8905471);
				GameView.fillGradientBar(g, true, 0, backgroundHeight, GameView.viewWidth, groundTop - backgroundHeight, 2782891, 3442883);
			}
		} else {
			GameView.fillGradientBar(g, true, 0, 0, GameView.viewWidth, backgroundHeight, 14241818, 14748962);
			GameView.fillGradientBar(g, true, 0, backgroundHeight, GameView.viewWidth, groundTop - backgroundHeight, 2951959, 4986666);
		}

		sky.drawFrame(g, 0, backgroundHeight, 1);
		// Parallax at a quarter of the camera speed, wrapping every viewWidth; Java's remainder
		// keeps the sign, e.g. cameraX 1000 with width 240 gives -250 % 240 = -10, so the copies
		// sit at -10 and 230.
		int skyOffset = -(cameraX >> 2) % GameView.viewWidth;
		sky.drawFrame(g, skyOffset, backgroundHeight, 2);
		if (skyOffset != 0) {
			sky.drawFrame(g, GameView.viewWidth + skyOffset, backgroundHeight, 2);
		}
		drawOverlay(g);

		int tile = firstTile;
		int x;
		// Starts left of the screen by tileOffset so that scrolling is smooth.
		for (x = -tileOffset; x < GameView.viewWidth; x += 56) {
			floor.drawFrame(g, x, groundTop, tiles[tile]);
			floor.drawFrame(g, x, GameView.viewHeight, 1);
			// On terrain 1, every column except those where tile-1 is a multiple of 16 gets the
			// prebuilt overlay, drawn as its two halves swapped under separate clips.
			if (terrain == 1 && ((tile - 1) & 0xf) != 0) {
				g.setClip(x, groundTop, 56, 112);
				g.drawImage(groundOverlay, x + 56, groundTop, 0);
				g.setClip(x + 56, groundTop, 56, 112);
				g.drawImage(groundOverlay, x, groundTop, 0);
			}
			tile++;
		}
		// Draws one more column past the screen edge when another tile exists.
		if (tile < numTiles - 1) {
			floor.drawFrame(g, x, groundTop, tiles[tile]);
		}
	}

	/**
	 * Draws health out of 1000, energy out of 20000 and the upgrade level split into segments of
	 * 1, 2 and 3 steps; e.g. upgrade 4 fills 1/1, 2/2 and 1/3. White lines mark the steps inside
	 * the second and third segments. It then draws the boss bar, the enemy popup and the combo
	 * dial.
	 */
	private final void drawHud(Graphics g) {
		GameView.setFont(GameView.largeFont);
		frames.drawFrame(g, 2 + frames.anchorX[1], 0, 1);
		GameView.drawText(g, hudTexts[1], frames.anchorX[1], 1, 0);
		int indicatorRow = GameView.viewWidth - GameView.charWidth;
		GameView.drawText(g, hudTexts[3], indicatorRow, 1, 2);
		int indicatorCenter = 1 + GameView.lineHeight;
		GameView.drawText(g, hudTexts[4], indicatorRow - (GameView.textWidth(GameView.getString(54)) >> 1), indicatorCenter, 1);

		frames.drawFrame(g, barX - 2, 3, 15);
		// A health of 0 or less is drawn as 1, so the bar never reads fully empty.
		drawBar(g, barX, 3 + barYOffset, barWidth, 2, 0xFFFF00, 0xFF0000, 1000, Sprite2.hero.health <= 0 ? 1 : Sprite2.hero.health);
		int barBottom = 3 + rowHeight;
		frames.drawFrame(g, barX - 2, barBottom, 16);
		drawBar(g, barX, barBottom + barYOffset, barWidth, 1, 0xFF0000, 7798784, 20000, Sprite2.energy);
		int upgrade = Sprite2.upgradeLevel;
		barBottom += rowHeight;
		frames.drawFrame(g, barX - 2, barBottom, 17);
		int segmentY = barBottom + barYOffset;
		drawBar(g, barX, segmentY, segmentWidth, 1, 56831, 238, 1, upgrade > 0 ? 1 : 0);
		drawBar(g, barX + segmentWidth + 1, segmentY, segmentWidth, 1, 56831, 238, 2, upgrade > 2 ? 2 : (upgrade > 1 ? 1 : 0));
		int thirdX = (segmentWidth << 1) + 2;
		drawBar(g, barX + thirdX, segmentY, barWidth - thirdX, 1, 56831, 238, 3, upgrade > 5 ? 3 : (upgrade > 4 ? 2 : (upgrade > 3 ? 1 : 0)));
		g.setColor(0xFFFFFF);
		g.drawLine(barX + segmentWidth + (segmentWidth >> 1) + 1, segmentY, barX + segmentWidth + (segmentWidth >> 1) + 1, segmentY + barHeight);
		g.drawLine(barX + thirdX + (barWidth - thirdX) / 3, segmentY, barX + thirdX + (barWidth - thirdX) / 3, segmentY + barHeight);
		g.drawLine(barX + thirdX + ((barWidth - thirdX) / 3 << 1), segmentY, barX + thirdX + ((barWidth - thirdX) / 3 << 1), segmentY + barHeight);

		if (Sprite2.boss != null && Sprite2.boss.active && Sprite2.boss.enabled) {
			indicatorRow = GameView.viewWidth - 56;
			indicatorCenter = segmentY + (barHeight << 1);
			// The boss bar is the screen width minus 56, centred, with the name over it.
			drawBar(g, (GameView.viewWidth - indicatorRow) >> 1, indicatorCenter, indicatorRow, barHeight << 1, 0xFFFF00, 0xFF0000, Sprite2.bossMaxHealth, Sprite2.boss.health < 0 ? 1 : Sprite2.boss.health);
			String name;
			if (Sprite2.boss.kind == 19) {
				name = "J\u00f6rmungandr";
			} else if (Sprite2.boss.kind == 20) {
				name = "Garm";
			} else if (Sprite2.boss.kind == 21) {
				name = "Hel";
			} else {
				name = "Surtr";
			}
			GameView.drawText(g, name, GameView.centerX, indicatorCenter, 1);
		}

		if (popupItem > 0 && popupItem <= 16) {
			short maxHealth = Sprite2.statTable[0][popupItem - 1];
			drawBar(g, popupX, popupY, popupWidth, popupHeight, 10053120, 10053120, 1, 1);
			drawBar(g, popupBarX, popupBarY, popupBarWidth, 2, 0xFFFF00, 0xFF0000, maxHealth < 0 ? 1 : maxHealth, popupHealth < 0 ? 1 : popupHealth);
			sprites[popupItem].drawFrame(g, popupX, popupY, popupItem >= 1 && popupItem <= 4 ? 1 : (popupItem >= 5 && popupItem <= 8 ? 29 : (popupItem >= 9 && popupItem <= 12 ? 47 : 44)));
			// The popup hides itself once its expiry time has passed.
			if (popupExpireTime < instance.now) {
				popupItem = -1;
			}
		}

		if (Sprite2.comboTimer > 0) {
			int size = GameView.viewWidth / 6;
			// The arc fraction is comboTimer/resetTime, and the colour goes from red toward yellow
			// as the green rises; e.g. half the time left gives angle 180 and green 127, which is
			// 0xFF7F00.
			int angle = 360 * Sprite2.comboTimer / Sprite2.resetTime;
			int green = 255 * Sprite2.comboTimer / Sprite2.resetTime;
			g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
			g.setColor(15086346);
			g.fillArc(1, GameView.viewHeight - size - 1, size, size, angle + 90, 360 - angle);
			g.setColor((green << 8) | 0xFF0000);
			g.fillArc(1, GameView.viewHeight - size - 1, size, size, 90, angle);
			g.drawArc(1, GameView.viewHeight - size - 1, size, size, 0, 360);
			GameView.setFont(GameView.smallFont);
			GameView.drawText(g, hudTexts[2], (size >> 1) + 1, GameView.viewHeight - (size >> 1) - (GameView.lineHeight >> 1) - 1, 1);
			GameView.setFont(GameView.largeFont);
			if (Sprite2.milestone) {
				// Eases toward the dial size by (size - comboSlide)*elapsed/256 per frame, at
				// least 1 px.
				int step = (size - comboSlide) * elapsed >> 8;
				if (comboSlide < size) {
					comboSlide += step > 0 ? step : 1;
				}
				frames.drawFrame(g, comboSlide, GameView.viewHeight - ((size - 1) >> 1), 14);
				return;
			}
		} else {
			Sprite2.milestone = false;
			comboSlide = 0;
		}
	}

	/**
	 * Width shrinks by 2 and height grows by 4 to make room for a white outer and two black inner
	 * borders; the fill is (width-4)*progress/max. E.g. width 100, max 1000 and progress 500 give
	 * a 94-pixel interior with 47 filled.
	 */
	private static void drawBar(Graphics g, int x, int y, int width, int height, int fillColor, int emptyColor, int max, int progress) {
		width -= 2;
		height += 4;
		int filled = (width - 4) * progress / max;
		int rest = width - 4 - filled;
		g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, width + 1, height + 1);
		g.setColor(0);
		g.drawRect(x + 1, y + 1, width - 1, height - 1);
		g.drawRect(x + 2, y + 2, width - 3, height - 3);
		g.setColor(fillColor);
		g.fillRect(x + 3, y + 3, filled, height - 4);
		g.setColor(emptyColor);
		g.fillRect(x + 3 + filled, y + 3, rest, height - 4);
	}

	/**
	 * Red and green brighten with progress, and the bar fills to half the screen width (centerX)
	 * when done; e.g. 6 of 12 gives red 77, green 9 and half the bar.
	 */
	public static final void drawLoading(Graphics g, int current, int total) {
		int cx = GameView.centerX;
		g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
		GameView.fillGradientBar(g, true, 0, 0, GameView.viewWidth, GameView.viewHeight,
				(155 * current / total) << 16 | (19 * current / total) << 8 | (0 * current / total), 0);
		g.setColor(16777164);
		g.drawRect(1, 1, GameView.viewWidth - 2, GameView.viewHeight - 2);
		GameView.setFont(GameView.smallFont);
		g.setColor(10114081);
		g.drawRect((GameView.viewWidth - cx >> 1) - 2, GameView.centerY + 2 + GameView.lineHeight, cx + 4, 8);
		g.setColor(15969585);
		g.fillRect(GameView.viewWidth - cx >> 1, GameView.centerY + 4 + GameView.lineHeight, cx * current / total, 4);
		if (labels[0] != null) {
			GameView.drawText(g, labels[0], GameView.centerX, GameView.centerY, 1);
		}
		if (labels[1] != null) {
			GameView.drawText(g, labels[1], GameView.centerX, GameView.centerY - GameView.lineHeight, 1);
		}
	}

	/**
	 * Needs a live instance; only interrupts play, by opening menu 6.
	 */
	public static void resume() {
		if (instance.state == 12) {
			instance.setState(6, -1);
		}
	}

	/**
	 * Per-state setup runs after state is assigned. Nested calls (state 5 in modes 1 and 2)
	 * overwrite state and nextState. Input is always cleared and the camera updated, so the new
	 * state's first frame starts with fresh draw lists.
	 */
	public final void setState(int newState, int afterState) {
		try {
			final int previousState = state;
			state = newState;
			if (afterState >= 0) {
				nextState = afterState;
			}

			switch (state) {
				case 0:
					timer = 0;
					numLoadingTicks = 5;
					labels[0] = GameView.getString(42);
					labels[1] = null;
					break;
				case 1:
					labels[0] = GameView.getString(42);
					// Modes 0 and 3 also show the level number under the loading text.
					labels[1] = mode != 0 && mode != 3 ? null : GameView.getString(77) + GameView.level;
					timer = 0;
					numLoadingTicks = 12;
					resetTriggers();
					idleTime = 0;
					cameraX = 0;
					drawCount = 0;
					overlayCount = 0;
					break;
				case 3:
					loadingScreen = GameView.loadImage("BRIE", 0);
					// Briefing message: level 1 uses 80, 7 uses 117, 10 uses 108, any other uses
					// 109.
					showMessage(GameView.level == 1 ? 80 : (GameView.level == 7 ? 117 : (GameView.level == 10 ? 108 : 109)));
					textState = 0;
					scroll = 0;
					break;
				case 5:
					timer = 10000;
					labels[0] = "10";
					GameView.stopAllSounds();
					GameView.playSound(8, false);
					// Modes 1 and 2 skip the countdown and go straight to the result screen and
					// then the end.
					stage--;
					if (mode == 1 || mode == 2) {
						setState(20, 19);
						labels[0] = GameView.getString(83);
					}
					break;
				case 7:
					scroll = 0;
					paused = false;
					// falls through
				case 6:
				case 8: {
					if (mode == 1) {
						labels[0] = GameView.getString(71);
						// Mode 1 numbering hides the skipped multiples of 4 (see loadLevel): stage
						// 5 shows 4, and stage 9 shows 7.
						labels[1] = GameView.getString(24) + ' ' + (stage - (stage >> 2));
					} else if (mode == 2) {
						labels[0] = GameView.getString(72);
						labels[1] = null;
					} else {
						labels[0] = GameView.getString(74 + GameView.toTier(GameView.level));
						labels[1] = GameView.getString(77) + GameView.level;
					}

					selectedSlot = 0;
					int count = 0;
					// Submenu 8 offers two items; the pause menu offers five.
					if (newState == 8) {
						menuItems[count++] = 36;
						menuItems[count++] = 38;
					} else {
						menuItems[count++] = 48;
						menuItems[count++] = GameView.settings[13] != 0 ? 25 : 26;
						menuItems[count++] = GameView.settings[14] != 0 ? 29 : 28;
						menuItems[count++] = 21;
						menuItems[count++] = 39;
					}
					menuItemCount = count;
					break;
				}
				case 10:
				case 20:
					if (mode == 2 && GameView.level > GameView.settings[9]) {
						labels[0] = GameView.getString(84);
					} else {
						labels[0] = GameView.getString(78);
					}
					idleTime = 0;
					break;
				case 12:
					lastTapTime = now;
					this.hudTexts[0] = "COMBO";
					// Arriving from loading starts with full letterbox bars (896 >> 5 = 28 px)
					// that then retract.
					if (previousState == 1) {
						timer = 896;
					}
					break;
				case 13:
					// Returning from a hero image swap keeps the running effect timer.
					if (previousState != 15 && previousState != 14) {
						timer = 1000;
					}
					break;
				default:
					break;
			}
			inputKeys = 0;
			updateCamera();
		} catch (Exception e) {
		}
	}

	/**
	 * One step per frame, with timer 0 to 5 as the step index and bar progress. Step 5 builds the
	 * level in Sprite2 and leaves: in mode 0 a briefing level shows its briefing and then loads
	 * (state 3 with 1 queued); otherwise loading and then play.
	 */
	private final void initStage() {
		switch (timer) {
			case 0:
				frames = new SpriteSheet("0GUI", 0);
				GameView.setFont(GameView.largeFont);
				scoreLabelWidth = GameView.textWidth(GameView.getString(54));
				// Space left after the score label, two frame widths and four characters.
				barWidth = GameView.viewWidth - scoreLabelWidth - frames.frameWidth[1] - frames.frameWidth[15] - (GameView.charWidth << 2);
				barHeight = 5;
				rowHeight = frames.frameHeight[15] + 1;
				// Shifts bind below + and -, so this is (viewWidth - barWidth + frame width) >> 1,
				// centring the bars; likewise barYOffset centres a 5-pixel bar in a row.
				barX = GameView.viewWidth - barWidth + frames.frameWidth[15] >> 1;
				barYOffset = rowHeight - 5 >> 1;
				segmentWidth = barWidth / 3 - 3;
				popupBarWidth = GameView.viewWidth / 6;
				popupWidth = GameView.viewWidth / 8;
				popupHeight = GameView.viewWidth / 10;
				popupX = GameView.viewWidth - popupBarWidth - popupWidth - 4;
				popupY = GameView.viewHeight - popupHeight - 10;
				popupBarX = GameView.viewWidth - popupBarWidth - 2;
				popupBarY = popupY + (popupHeight >> 1);
				break;
			case 1:
				heroImage = GameView.loadImage("HERO", 0);
				sheet = new SpriteSheet("HERO", heroImage);
				break;
			case 2:
				effects = new SpriteSheet("EFXS", 0);
				break;
			case 3: {
				GameView.loadSound(4, 0, 0);
				break;
			}
			case 4: {
				GameView.loadSound(3, 0, 0);
				GameView.loadSound(2, 0, 0);
				break;
			}
			case 5: {
				Sprite2.initLevel(instance);
				timer = numLoadingTicks;
				if (mode == 0) {
					if (isSpecialLevel(GameView.level)) {
						setState(3, 1);
					} else {
						setState(1, 12);
					}
				} else {
					setState(1, 12);
				}
				return;
			}
			default:
				break;
		}
		timer++;
	}

	/**
	 * Loads the four palette variants of the family whose first slot is `type` (1, 5, 9 or 13):
	 * each variant needed in requiredSheets and not yet loaded gets palette i-1, starting at -1.
	 * E.g. type 5 with i 2 checks bit 7, uses palette 1 and name sheetNames[1].
	 */
	private final void loadChunk(byte[] chunk, int type) throws Exception {
		for (int i = 0; i < 4; i++) {
			if ((requiredSheets & 1 << i + type) != 0 && sprites[type + i] == null) {
				byte[] png = GameView.patchPngPalette(chunk, i - 1);
				sprites[type + i] = new SpriteSheet(sheetNames[type - 1 >> 2], Image.createImage(png, 0, png.length));
			}
		}
	}

	/**
	 * One step per frame, with timer 0 to 12 as the step index and bar progress. A step that
	 * throws is retried next frame, because the timer is not advanced.
	 */
	private final void loadStep() {
		try {
			switch (timer) {
				case 0: {
					requiredSheets = 0;
					final byte previousTerrain = this.terrain;
					clearLevel();
					loadLevel(GameView.level);
					// Floor and sky are rebuilt only when the terrain changes from the last level.
					if (previousTerrain != this.terrain) {
						floor = new SpriteSheet("GND" + this.terrain);
						sky = new SpriteSheet("SKY" + this.terrain);
						if (this.terrain == 1) {
							// Prebuilds a 112x112 ground overlay from floor frames, then replaces
							// it with an immutable copy.
							groundOverlay = Image.createImage(112, 112);
							final Graphics g = groundOverlay.getGraphics();
							floor.drawFrame(g, 0, 112, 1);
							floor.drawFrame(g, 56, 112, 1);
							floor.drawFrame(g, 0, 112, 10);
							if (groundOverlay.isMutable()) {
								groundOverlay = Image.createImage(groundOverlay);
							}
						} else {
							groundOverlay = null;
						}
					}
					break;
				}
				case 1:
					// Frees loaded sheets that this level does not need, before the new ones are
					// read.
					for (int i = 1; i < 22; i++) {
						if (sprites[i] != null && (requiredSheets & 1 << i) == 0) {
							sprites[i] = null;
						}
					}
					resetTriggers();
					System.gc();
					break;
				case 2: {
					final String[] names = new String[sheetNames.length];
					for (int i = 0; i < sheetNames.length; i++) {
						if (i < 4) {
							// A family is requested if any of its four bits (1+4i to 4+4i) is set;
							// e.g. bit 6 makes (requiredSheets >> 5) & 0xf nonzero, selecting
							// family 1.
							if ((requiredSheets >> 1 + (i << 2) & 0xf) != 0) {
								names[i] = sheetNames[i];
							}
						} else if (i == 4 && (requiredSheets & (1 << 18)) != 0) {
							names[i] = "SURT";
						} else if ((requiredSheets & 1 << 18 + i - 4) != 0) {
							names[i] = sheetNames[i];
						}
					}
					sheetData = view.readResources(names);
					break;
				}
				case 3:
					loadChunk(sheetData[0], 1);
					break;
				case 4:
					loadChunk(sheetData[1], 5);
					break;
				case 5:
					loadChunk(sheetData[2], 9);
					break;
				case 6:
					loadChunk(sheetData[3], 13);
					break;
				case 7: {
					int i = 0;
					int paletteId = -1;
					// Bit 18 builds the boss sheet from family 2's data with palette 2 under
					// sheetNames[4]; bits 19 to 21 use their own data unpatched. The lowest set
					// bit wins.
					if ((requiredSheets & (1 << 18)) != 0) {
						paletteId = 2;
						i = 4;
					} else if ((requiredSheets & (1 << 19)) != 0) {
						i = 5;
					} else if ((requiredSheets & (1 << 20)) != 0) {
						i = 6;
					} else if ((requiredSheets & (1 << 21)) != 0) {
						i = 7;
					} else {
						bossSheet = null;
					}
					if (i != 0) {
						final byte[] png = GameView.patchPngPalette(sheetData[i == 4 ? 2 : i], paletteId);
						bossSheet = new SpriteSheet(sheetNames[i], Image.createImage(png, 0, png.length));
					}
					sprites[18] = bossSheet;
					break;
				}
				case 8:
					// Restores the base hero image, which states 15 and 16 may have swapped.
					sheet.setImage(heroImage);
					sprites[0] = sheet;
					break;
				case 9:
					for (int i = 0; i < Sprite2.actors.length; i++) {
						Sprite2 actor = Sprite2.actors[i];
						if (actor.kind == 17) {
							for (int j = 0; j < actor.payload.length; j++) {
								byte item = actor.payload[j];
								// Payload items 4 and above need an orb sheet at index item-4.
								if (item >= 4) {
									if (runeOrbs == null) {
										runeOrbs = new SpriteSheet[3];
									}
									runeOrbs[item - 4] = new SpriteSheet("ORB0", item - 4);
								}
							}
						}
					}
					break;
				case 10:
					sprites[17] = frames;
					popupItem = 0;
					this.hudTexts[3] = GameView.getString(54);
					Sprite2.resetLevel();
					// Progress is saved at each level start after the first.
					if (mode == 0 && GameView.level > 1) {
						view.saveProgress();
					}
					break;
				case 11:
					for (int i = 0; i < sheetNames.length; i++) {
						sheetData[i] = null;
					}
					sheetData = null;
					System.gc();
					break;
				case 12:
					timer = numLoadingTicks;
					scrolling = false;
					if (mode == 1) {
						// Wave mode starts its first wave with the camera held inside the whole
						// world.
						waveIndex = -1;
						Sprite2.advanceWave();
						cameraLocked = true;
						cameraMin = 0;
						cameraMax = worldWidth;
					}
					setState(12, -1);
					if (mode == 2) {
						// Challenge mode fires its first trigger as soon as play starts.
						advanceTrigger();
					}
					return;
				default:
					break;
			}
			timer++;
		} catch (Exception e) {
		}
	}

	/**
	 * Fills a band of height `top` at the top of the screen and one of height `bottom` at the
	 * bottom.
	 */
	private static void fillBands(Graphics g, int top, int bottom) {
		g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
		g.fillRect(0, 0, GameView.viewWidth, top);
		g.fillRect(0, GameView.viewHeight - bottom, GameView.viewWidth, bottom);
	}

	/**
	 * The map resource begins with one int per level, giving the offset of that level's record
	 * counted from the end of that int. Each record holds the tile count, terrain and tile frames,
	 * then the triggers (type, position in tiles, argument count, arguments stored plus 1), then
	 * the obstacles and actors.
	 */
	private final void loadLevel(int level) throws Exception {
		GameView.level = level;
		InputStream resourceAsStream = this.getClass().getResourceAsStream("/MAPZ");
		DataInputStream stream = new DataInputStream(resourceAsStream);
		stream.skipBytes(level << 2);
		stream.skipBytes(stream.readInt());

		this.numTiles = stream.readUnsignedByte();
		this.terrain = stream.readByte();
		this.worldWidth = this.numTiles * 56;
		this.tiles = new int[this.numTiles];
		for (int i = 0; i < this.numTiles; i++) {
			this.tiles[i] = stream.readByte();
		}

		final short trigCount = (short) stream.readUnsignedByte();
		this.triggerTimes = new int[trigCount];
		this.triggerDone = new boolean[trigCount];
		this.triggers = new int[trigCount][];
		for (int i = 0; i < trigCount; i++) {
			final byte trigId = (byte) stream.readUnsignedByte();
			// A tile position becomes pixels and then 10-bit fixed point; e.g. tile 10 gives 560
			// << 10.
			this.triggerTimes[i] = stream.readUnsignedByte() * 56 << 10;
			this.triggers[i] = new int[stream.readUnsignedByte() + 1];
			this.triggers[i][0] = trigId;
			for (int arg = 1; arg < this.triggers[i].length; arg++) {
				this.triggers[i][arg] = stream.readUnsignedByte() - 1;
				if ((trigId == 0 || trigId == 4) && (arg == 2 || arg == 3)) {
					// camera bounds are stored in tiles
					this.triggers[i][arg] *= 56;
				} else if (trigId == 4 && arg == 4) {
					// A boss trigger's fifth argument picks the boss sheet bit; e.g. a stored byte
					// 2 gives 1, which sets bit 19.
					this.requiredSheets |= 1 << this.triggers[i][arg] + 18;
				}
			}
		}

		final byte obstacleCount = (byte) stream.readUnsignedByte();
		final Sprite2[] obstacles = new Sprite2[obstacleCount];
		final byte[] frameIds = new byte[obstacleCount];
		final int[] xs = new int[obstacleCount];
		final int[] ys = new int[obstacleCount];
		final boolean[] placed = new boolean[obstacleCount];
		for (int i = 0; i < obstacleCount; i++) {
			frameIds[i] = (byte) stream.readUnsignedByte();
			xs[i] = stream.readUnsignedShort() << 10;
			// Precedence makes this (byte - 56) << 10, so y is measured from the ground line and
			// can be negative.
			ys[i] = stream.readUnsignedByte() - 56 << 10;
			placed[i] = false;
		}

		// obstacles are created in order of their x position
		for (int i = 0; i < obstacleCount; i++) {
			// A selection pass takes the unplaced obstacle with the smallest x each round; ties
			// keep file order.
			int minX = 1000000000;
			int minIndex = 0;
			for (int j = 0; j < obstacleCount; j++) {
				if (xs[j] < minX && !placed[j]) {
					minX = xs[j];
					minIndex = j;
				}
			}
			placed[minIndex] = true;
			final Sprite2 obstacle = new Sprite2((byte) 121, null);
			obstacles[i] = obstacle;
			obstacle.frameIndex = frameIds[minIndex];
			obstacle.posX = xs[minIndex];
			obstacle.posY = ys[minIndex];
			obstacle.active = true;
			obstacle.spawned = true;
			// Levels 4 to 6 keep only frames 7 and 8 solid; elsewhere frames 6, 11, 7 and 8 get
			// their own hit widths, and any other frame is created but not spawned.
			if (level >= 4 && level <= 6) {
				if (obstacle.frameIndex != 7 && obstacle.frameIndex != 8) {
					obstacle.spawned = false;
				} else {
					obstacle.hitWidth = 56 << 10;
					obstacle.countdown = 28 << 10;
				}
			} else if (obstacle.frameIndex == 6) {
				obstacle.hitWidth = 42 << 10;
				obstacle.countdown = 11468;
			} else if (obstacle.frameIndex == 11) {
				obstacle.hitWidth = 28 << 10;
				obstacle.countdown = 56 << 10;
			} else if (obstacle.frameIndex != 7 && obstacle.frameIndex != 8) {
				obstacle.spawned = false;
			} else {
				obstacle.hitWidth = 56 << 10;
				obstacle.countdown = 28 << 10;
			}
		}
		Sprite2.obstacles = obstacles;
		Sprite2.spawnCount = 0;

		final int actorCount = stream.readUnsignedByte();
		final Sprite2[] loaded = new Sprite2[actorCount];
		int loadedCount = 0;
		int runeCount = 0;
		final int[] runeIndices = new int[actorCount];
		for (int i = 0; i < actorCount; i++) {
			byte kind = stream.readByte();
			// In mode 1, non-zero kinds shift by stage-1, and a stage that is a multiple of 4 is
			// first moved up one; e.g. stage 4 becomes 5 and kinds shift by 4.
			if (Sprite2.game.mode == 1 && kind != 0) {
				if ((Sprite2.game.stage & 3) == 0) {
					Sprite2.game.stage++;
				}
				kind += Sprite2.game.stage - 1;
			}
			loaded[loadedCount] = new Sprite2(kind, null);
			// Actors whose readFrom returns false are dropped, and their slot is reused by the
			// next one.
			if (loaded[loadedCount].readFrom(stream)) {
				if (kind == 17) {
					runeIndices[runeCount] = loadedCount;
					runeCount++;
				}
				loadedCount++;
			}
		}
		stream.close();

		final int[] runes = new int[runeCount];
		System.arraycopy(runeIndices, 0, runes, 0, runeCount);
		// sort the runes by x position
		boolean changed;
		// Each pass swaps the first out-of-order pair and starts over, ending when a pass finds
		// none.
		do {
			changed = false;
			for (int i = 0; i < runes.length - 1; i++) {
				if (loaded[runes[i]].posX > loaded[runes[i + 1]].posX) {
					final int tmp = runes[i];
					runes[i] = runes[i + 1];
					runes[i + 1] = tmp;
					changed = true;
					break;
				}
			}
		} while (changed);

		Sprite2.enemyIndices = runes;
		Sprite2.actors = new Sprite2[loadedCount];
		System.arraycopy(loaded, 0, Sprite2.actors, 0, loadedCount);
	}

	/**
	 * Drops the boss sheet and all Sprite2 state, and empties both draw lists.
	 */
	private final void clearLevel() {
		this.bossSheet = null;
		Sprite2.clearAll();
		GameView.clearArray(drawList);
		GameView.clearArray(overlayList);
		System.gc();
	}

	// Game actions: 1 up, 2 left, 5 right, 6 down, 8 fire.
	public static final void handleKey(final int key) {
		// Direction keys OR their bit, so they combine. In play each also records input relative
		// to facing: LEFT records 0 when hero.facing is 1 and 1 otherwise, and RIGHT records 0
		// when facing is 0; down records 2, up 3, fire 4.
		if (instance == null) {
			return;
		}
		if (key == Canvas.LEFT) {
			inputKeys |= 8;
			if (instance.state == 12) {
				Sprite2.recordInput(Sprite2.hero.facing == 1 ? 0 : 1);
			}
		} else if (key == Canvas.RIGHT) {
			inputKeys |= 4;
			if (instance.state == 12) {
				Sprite2.recordInput(Sprite2.hero.facing == 0 ? 0 : 1);
			}
		} else if (key == Canvas.DOWN) {
			inputKeys |= 2;
			if (instance.state == 12) {
				Sprite2.recordInput(2);
			}
		} else if (key == Canvas.UP) {
			inputKeys |= 1;
			if (instance.state == 12) {
				Sprite2.recordInput(3);
			}
		} else if (key == Canvas.FIRE) {
			if (instance.state == 12) {
				Sprite2.recordInput(4);
				lastTapTime = instance.now;
			} else if (instance.state == 18) {
				inputKeys = 16;
			} else {
				inputKeys = 64;
			}
		} else if (key == Canvas.KEY_NUM0) {
			inputKeys |= 0x80;
		} else if (key == -50) {
			if (instance.state == 12) {
				inputKeys |= 0x10;
			} else {
				inputKeys = 64;
			}
		} else if (key == -51) {
			inputKeys = 256;
		} else if (GameView.cheatsEnabled) {
			// With GameView.cheatsEnabled set, these keys work only during play.
			if (instance.state != 12) {
				return;
			}

			switch (key) {
				case '#': {
					// Grants the orb after the current rage level, wrapping among 0 to 2, and
					// loads its sheet first.
					int rageOrbIndex = (Sprite2.rageLevel + 1) % 3;
					instance.showText("New weapon: " + rageOrbIndex);
					if (instance.runeOrbs == null) {
						instance.runeOrbs = new SpriteSheet[3];
					}
					instance.runeOrbs[rageOrbIndex] = new SpriteSheet("ORB0", rageOrbIndex);
					Sprite2.collectPickup(Sprite2.spawnPickup(4 + rageOrbIndex, 0, 0));
					break;
				}
				case '*':
					instance.showMessage(8);
					GameView.playSound(6, false);
					Sprite2.energy = 20000;
					Sprite2.hero.health = 1000;
					Sprite2.upgradeLevel = 6;
					return;
				case '1':
					// Ends the level at once: state 4 queues 1 outside mode 1, and in mode 1 keeps
					// the queued state.
					if (instance.mode != 1) {
						instance.setState(4, 1);
						return;
					}
					instance.setState(4, -1);
					return;
				case '3':
					instance.showMessage(7);
					Sprite2.paused = !Sprite2.paused;
					return;
				default:
					break;
			}
		}
	}

	/**
	 * Direction releases clear only their own bit. Releasing FIRE during play classifies the
	 * press: 800 ms or less adds the tap flag, and longer replaces all flags with 32. Outside play
	 * it clears all flags.
	 */
	public static final void releaseKey(int key) {
		if (key == Canvas.LEFT) {
			inputKeys &= ~8;
		} else if (key == Canvas.RIGHT) {
			inputKeys &= ~4;
		} else if (key == Canvas.DOWN) {
			inputKeys &= ~2;
		} else if (key == Canvas.UP) {
			inputKeys &= ~1;
		} else if (key == Canvas.FIRE) {
			if (instance != null && instance.state == 12) {
				// a short press counts as a tap, a long one as a hold
				if (instance.now - lastTapTime <= 800L) {
					inputKeys |= 0x10;
				} else {
					inputKeys = 32;
				}
			} else {
				inputKeys = 0;
			}
		}
	}
}

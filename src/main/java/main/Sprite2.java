/*
 * Runs a side-scrolling brawler's sprites and the game state they share: the hero, script-driven
 * enemies, bosses with wing helpers, breakable objects, pickups and effects. Each instance holds
 * its own fixed-point position, animation and action state, while statics hold the shared lists,
 * combo, rage and lives counters and the running cutscene. initLevel must run before any sprite is
 * built, because the constructor reads its script and stat tables; readFrom then places sprites
 * from level data, and resetLevel prepares a stage. Each frame, tick moves the hero by input or
 * script, runs every actor's updateAI or updateCooldown, ticks helpers, pickups and effects, and
 * reports whether the stage is clear. Enemy behaviour is an int script: codes below 2048 go to
 * setAction, and higher codes are read by nextAction as jumps, labels, scene starts and ends, or
 * messages.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

import common.SpriteSheet;
import javax.microedition.lcdui.Graphics;

/**
 * Kind selects every behaviour branch: 0 is the hero, 1 to 16 are enemy units (isUnit also counts
 * 0), 17 is a breakable that drops its payload as pickups, 18 to 21 are bosses, 22 is a boss wing,
 * 119 is a pickup and 120 is an effect.
 */
final class Sprite2 {
  /**
   * With GameView.cheatsEnabled also set, hit adds the damage back to the hero's health, so the
   * hero takes no loss.
   */
  public static boolean paused;
  /**
   * Every level sprite that tick walks; tick and resetLevel read each element without a null
   * check.
   */
  public static Sprite2[] actors;
  /**
   * Collision boxes checked in moveAndCollide, with hitWidth as box width and countdown as box
   * height. updateVisibleRange assumes they are ordered by posX.
   */
  public static Sprite2[] obstacles;
  /**
   * firstObstacle..lastObstacle and firstEnemy..lastEnemy are inclusive index windows near the
   * camera, set by updateVisibleRange and used by moveAndCollide.
   */
  public static int firstObstacle = 0;
  public static int lastObstacle;
  public static int firstEnemy = 0;
  public static int lastEnemy;
  /**
   * Indices into actors of the sprites that block the hero's movement, kept in posX order like
   * obstacles.
   */
  public static int[] enemyIndices;
  public static Sprite2 hero;
  /**
   * The enemy the hero is grabbing during the grab states, the non-hero scene participant set by
   * assignScene, and the point a scripted hero walks toward under code 2050.
   */
  private static Sprite2 target;
  /**
   * During loading readFrom adds 4 for each sprite kind that summons helpers, and a nonzero total
   * makes resetLevel allocate the helper slots. During play tick recounts it as the number of
   * active helpers.
   */
  public static int spawnCount;
  /**
   * Four helper slots filled by acquireHelper for summoned enemies and boss wings; null on stages
   * that need none.
   */
  public static Sprite2[] auxSprites;
  public static Sprite2 boss;
  public static Sprite2 leftWing;
  public static Sprite2 rightWing;
  /**
   * Damage of the hero's current attack, loaded from statTable[4] as each attack starts; engage
   * passes it to hit.
   */
  public static int damage;
  /**
   * Rage meter: reaching 20000 turns rage on in update, and while rage is on it drains by half a
   * point per millisecond.
   */
  public static int energy;
  /**
   * Special-attack level: pickup type 2 raises it to at most 6, and knockOut picks its animation
   * and damage from it.
   */
  public static int upgradeLevel;
  /**
   * Milliseconds left in the hero's special attack (state 8); the other sprites freeze while it
   * runs.
   */
  public static int stunTimer;
  public static int livesLeft;
  /**
   * Set to 18 by the grab combo so the current attack ends in a grab; -1 means nothing is queued.
   */
  public static int pendingAction;
  public static int phase;
  /**
   * Only update, which runs for the hero alone, writes these, so frameChanged means the hero's
   * frame index changed on this tick.
   */
  public static int lastFrameIndex;
  /**
   * Set by a rune pickup to type minus 4 (0 to 2); hit multiplies damage dealt to enemies by 1 +
   * rageLevel.
   */
  public static int rageLevel;
  public static int rageTimer;
  private static boolean frameChanged;
  public static boolean rageOn;
  public static GameScreen game;
  public static short[] bonusValues;
  /**
   * Rows 0 to 3 hold 16 values per enemy kind at index kind-1 (health, energy reward, gold reward,
   * damage to the hero). Row 4 holds 23 values indexed by attack, such as the hero's combo
   * damages.
   */
  public static short[][] statTable;
  public static short bossMaxHealth;
  /**
   * Default script per kind, indexed by kind; index 0 is the hero's.
   */
  private static int[][] scripts;
  /**
   * Pool of 8 pickups; collectPickup swaps collected ones past pickupCount so active ones stay
   * near the front.
   */
  public static Sprite2[] pickups;
  public static int pickupCount;
  /**
   * Pool of 8 effects; spawnEffect takes the first inactive slot and silently drops the effect
   * when all are busy.
   */
  public static Sprite2[] effects;
  /**
   * Milliseconds after each enemy hit before hitCount falls back to zero.
   */
  public static int resetTime = 1000;
  /**
   * inputBuffer keeps up to 3 recent inputs; inputTimer is the 300 ms window checkCombo allows
   * before it discards them.
   */
  private static int inputCount;
  private static int inputTimer;
  public static int hitCount;
  public static int comboTimer;
  /**
   * True after a hit that makes hitCount a multiple of 3.
   */
  public static boolean milestone;
  private static int[] inputBuffer;
  /**
   * Fixed-point offset (viewHeight + 56 pixels) << 10 that setAction 14 passes to
   * GameView.setScaleParams for kind 20's leap.
   */
  private static final int dropOffset = GameView.viewHeight + 56 << 10;
  /**
   * Row in the sheet; -1 draws the single frame frameIndex through drawFrame and stops
   * advanceFrame.
   */
  public byte animation;
  /**
   * Milliseconds spent in the current frame.
   */
  private int frameTime;
  public byte frameIndex;
  public SpriteSheet sheet;
  // positions are fixed-point values with 10 fractional bits
  public int posX;
  public int posY;
  /**
   * Reused by state: target x in pixels for scripted walks and runs, velocity for aimed
   * projectiles, a charge vector for kind 20, and a drawing x offset for wings and kind 21.
   */
  private int speedX;
  /**
   * Reused by state: lift above the ground when drawn airborne, target y in pixels for state 25,
   * or a y vector for projectiles and charges.
   */
  public int height;
  /**
   * Per-tick fixed-point displacement. moveAndCollide and overlap read it to undo or judge a move,
   * and kind 20 keeps its leap start point here.
   */
  private int velX;
  private int velY;
  public byte kind;
  public short health;
  /**
   * Action state, with values set by setAction and the input code; 12 means dying and 16 means
   * dead and counting down.
   */
  public int state;
  /**
   * Millisecond countdown for the current state; most updates subtract the frame time before
   * checking it.
   */
  public int timer;
  /**
   * 0 faces right and 1 faces left; moving left sets 1. Effect type 13 uses 2 to mean aim at the
   * hero.
   */
  public int facing;
  /**
   * enabled means the sprite still exists in the level; active means it takes part this tick and
   * is drawn. Blinking toggles active alone.
   */
  public boolean active;
  public boolean enabled;
  /**
   * Guards one-shot work such as dealing a single hit per attack; nextAction and most state
   * changes clear it.
   */
  public boolean hasActed;
  /**
   * True once the sprite has entered play; the first time restartScript sees it false, arrivals is
   * counted.
   */
  public boolean spawned;
  /**
   * Reused by kind: box width for obstacles, trigger id and later trigger index for units, start y
   * for projectile effects.
   */
  public int hitWidth;
  /**
   * Reused by kind: box height for obstacles, wave or arrival countdown for units, hero
   * invulnerability in ms, kind 19's charge reach, start x for projectiles.
   */
  public int countdown;
  /**
   * Pickup types a breakable drops; for units, payload[0] is the scene type that broadcast
   * matches.
   */
  public byte[] payload;
  private int[] script;
  /**
   * Index of the code being run; nextAction pre-increments it, so -1 means the script restarts at
   * 0.
   */
  private int scriptPos;
  /**
   * While set, the hero follows its script instead of input, and helpers are not updated.
   */
  public static boolean scripted;
  /**
   * Per scene, track 0 is the hero's script and an optional track 1 is the other participant's.
   */
  public static int[][][] sceneScripts;
  private static int sceneIndex;
  /**
   * Slot 0 holds the scene's hero and slot 1 its other participant, so endScene can restore both.
   */
  private static Sprite2[] sceneActors = new Sprite2[2];
  public static int nearbyCount;
  public static int aliveEnemies;
  /**
   * Units that have entered play; unspawned units hold back while two are already in.
   */
  public static int arrivals;
  public static Sprite2[] nearby;

  /**
   * Builds scripts, pools and stats for a new stage, then reads stat shorts from the "/data"
   * resource. An IOException returns quietly and leaves every unread value at zero.
   */
  public static void initLevel(GameScreen screen) {
    // Example hero script {2048, 28, 0, 2056}: runScript walks 28 pixels right and 0 down from the
    // current spot, then ends the scene. A code like 2560 makes nextAction jump to position 2560 -
    // 2560 = 0, which repeats the script.
    scripts = new int[][]{
      { 2048, 28, 0, 2056 }, { 2050, 35, 2560 }, { 2052, 2051, 2053, 35, 22, 2560 },
      { 2052, 2053, 35, 2050, 35, 2560 }, { 2050, 35, 2052, 26, 2053, 35, 2560 }, { 2050, 35, 2560 },
      { 2050, 35, 2560 }, { 2050, 35, 2560 }, { 2052, 26, 2050, 35, 2560 }, { 2050, 35, 18, 22, 2560 },
      { 2052, 2053, 3, 22, 2560 }, { 2052, 2053, 3, 2050, 35, 18, 22, 2560 },
      { 2052, 26, 2050, 35, 35, 2052, 2053, 3, 2560 }, { 2050, 35, 11, 2560 }, { 2052, 2053, 2051, 11, 35, 2560 },
      { 2052, 2053, 2051, 11, 35, 2050, 35, 11, 2560 }, { 2052, 2053, 2051, 35, 11, 26, 11, 2560 }
    };
    // In sceneScripts, 2049 takes an absolute x and a y that runScript lowers by 112, and 2057
    // holds the actor in state 27 until endScene.
    sceneScripts = new int[][][]{
      { { 2049, 795, 164, 35, 2056 } }, {
        { 2050, 39, 2148, 18, 22, 2056 }, { 7, 2057 }
      }, {
        { 2050, 2154, 39, 2048, GameView.centerX >> 1, 0, 2056 }, { 2057 }
      }, {
        { 22, 22, 22, 2096, 41, 22, 2056 }, { 2050, 22, 12, 2057 }
      }, {
        { 2099, 22, 2056 }, { 22, 12, 2057 }
      }, {
        { 2121, 22, 22, 2056 }, { 7, 2052, 2057 }
      }, {
        { 2174, 2048, GameView.centerX >> 2, 0, 35, 18, 2056 }, {
          2050, 22, 22, 12, 2057
        }
      }
    };
    game = screen;
    pickups = new Sprite2[8];
    int slot = 8;
    while (--slot >= 0) {
      // Pickups start as kind 119 drawn as single frames (animation -1) from game.frames.
      pickups[slot] = new Sprite2((byte) 119, game.frames);
      pickups[slot].animation = -1;
    }
    effects = new Sprite2[8];
    int fxSlot = 8;
    while (--fxSlot >= 0) {
      effects[fxSlot] = new Sprite2((byte) 120, game.effects);
    }
    nearby = new Sprite2[16];
    inputTimer = 0;
    inputCount = 0;
    inputBuffer = new int[3];
    phase = 0;
    // Mode 0 carries lives and upgrade level over from settings, and a run that had no lives left
    // restarts with 3, written back to settings as well.
    if (screen.mode == 0) {
      livesLeft = GameView.settings[0];
      upgradeLevel = GameView.settings[3];
      if (livesLeft <= 0) {
        GameView.settings[0] = 3;
        livesLeft = 3;
      }
    } else {
      livesLeft = 3;
      upgradeLevel = 0;
    }
    energy = 0;
    damage = 1000;
    DataInputStream stream = new DataInputStream(screen.getClass().getResourceAsStream("/data"));
    statTable = new short[5][];
    for (int row = 0; row < 4; row++) {
      statTable[row] = new short[16];
    }
    statTable[4] = new short[23];
    bonusValues = new short[3];
    int column = 0;
    try {
      // Shorts are read column by column: the first four fill statTable[0][0], [1][0], [2][0] and
      // [3][0] for kind 1, then kind 2 and so on.
      for (; column < 16; column++) {
        for (int row = 0; row < 4; row++) {
          statTable[row][column] = stream.readShort();
        }
      }
      for (int idx = 0; idx < 23; idx++) {
        statTable[4][idx] = stream.readShort();
      }
      for (int idx = 0; idx < 3; idx++) {
        bonusValues[idx] = stream.readShort();
      }
      stream.close();
      return;
    } catch (IOException ex) {
      return;
    }
  }

  /**
   * Readies the loaded stage: it needs hero and game set, restores full health, clears pickups,
   * effects and helpers, and reassigns each sprite's sheet. Mode 2 drops the hero at a trigger
   * position; other modes start the hero's script.
   */
  public static final void resetLevel() {
    milestone = false;
    hero.health = 1000;
    if (rageOn) {
      rageOn = false;
      energy = 0;
    }
    rageTimer = 0;
    damage = 0;
    sceneIndex = -1;
    scripted = false;
    pickupCount = 0;
    if (pickups != null) {
      for (int idx = pickups.length; --idx >= 0;) {
        pickups[idx].active = false;
      }
    }
    if (effects != null) {
      for (int idx = effects.length; --idx >= 0;) {
        effects[idx].active = false;
      }
    }
    GameView.clearArray(nearby);
    if (actors != null) {
      for (int idx = actors.length; --idx >= 0;) {
        // Sheets are looked up by kind here, so every actor must be non-null.
        actors[idx].sheet = game.sprites[actors[idx].kind];
      }
    }
    if (obstacles != null) {
      for (int idx = obstacles.length; --idx >= 0;) {
        if (obstacles[idx] != null) {
          obstacles[idx].sheet = game.floor;
          obstacles[idx].animation = -1;
        }
      }
    }
    // A nonzero spawnCount left by readFrom means this stage has summoners or a boss needing
    // helpers, so four blank kind-1 slots are made; acquireHelper fills in kind and sheet later.
    // Resetting the count lets tick reuse it for live helpers.
    if (spawnCount != 0) {
      auxSprites = new Sprite2[4];
      for (int idx = 0; idx < 4; idx++) {
        auxSprites[idx] = new Sprite2((byte) 1, null);
      }
      spawnCount = 0;
    } else if (auxSprites != null) {
      for (int idx = 0; idx < 4; idx++) {
        if (auxSprites[idx] != null) {
          auxSprites[idx] = null;
        }
      }
      auxSprites = null;
    }
    updateHud();
    if (game.mode == 2) {
      hero.posX = game.triggerPosition(4, -1);
      // 57344 is 56 << 10, a ground row of 56 pixels.
      hero.posY = 57344;
    } else {
      scripted = true;
      hero.restartScript();
    }
    arrivals = 0;
  }

  /**
   * Releases the level's sprites and pools; initLevel must run again before reuse.
   */
  public static final void shutdown() {
    clearAll();
    GameView.clearArray(auxSprites);
    inputBuffer = null;
    pickups = null;
    effects = null;
  }

  /**
   * Drops the actor list, helpers, boss parts and hero; shutdown also frees the pools.
   */
  public static final void clearAll() {
    if (actors != null) {
      GameView.clearArray(actors);
    }
    actors = null;
    if (auxSprites != null) {
      for (int idx = 0; idx < auxSprites.length; idx++) {
        if (auxSprites[idx] != null) {
          auxSprites[idx].sheet = null;
        }
        auxSprites[idx] = null;
      }
      spawnCount = 0;
    }
    boss = null;
    leftWing = null;
    rightWing = null;
    target = null;
    hero = null;
  }

  /**
   * Returns the slot used, -1 for a negative type, or the unchanged count for types above 6
   * (nothing spawns). Types 0 to 3 are still frames 6 to 9 of game.frames; types 4 to 6 animate
   * runeOrbs[type - 4].
   */
  public static final int spawnPickup(int type, int x, int y) {
    if (type < 0) {
      return -1;
    }
    int slot = pickupCount;
    if (type > 6) {
      return pickupCount;
    }
    // When all 8 are in use, the slot whose posX lies farthest from x is reused. The decrement
    // here and the guarded increment below leave pickupCount at 8.
    if (pickupCount >= pickups.length) {
      int best = 0;
      int scan = 0;
      while (true) {
        scan++;
        if (scan >= pickups.length) {
          slot = best;
          pickupCount--;
          break;
        }
        if (Math.abs(pickups[scan].posX - x) > Math.abs(pickups[best].posX - x)) {
          best = scan;
        }
      }
    }
    Sprite2 sprite;
    (sprite = pickups[slot]).state = type;
    sprite.active = true;
    sprite.posX = x;
    sprite.posY = y;
    if (type < 4) {
      sprite.frameIndex = (byte) (type + 6);
      sprite.sheet = game.frames;
      sprite.animation = -1;
    } else {
      sprite.setAnimation(0);
      sprite.sheet = game.runeOrbs[type - 4];
    }
    if (pickupCount < pickups.length) {
      pickupCount++;
    }
    return slot;
  }

  /**
   * Applies a pickup and removes it. Type 0 fills energy to 20000, so update turns rage on; 1
   * heals 250 up to 1000 (900 becomes 1000); 2 raises the upgrade to 6 at most; 3 adds 500 gold; 4
   * to 6 set rageLevel for 20000 ms.
   */
  public static final void collectPickup(int index) {
    int type = pickups[index].state;
    pickups[index].active = false;
    switch (type) {
      case 0 -> energy = 20000;
      case 1 -> {
        hero.health = (short) (hero.health + 250);
        if (hero.health > 1000) {
          hero.health = 1000;
        }
      }
      case 2 -> {
        if (upgradeLevel < 6) {
          upgradeLevel++;
        }
      }
      case 3 -> {
        GameView.gold += 500;
        updateHud();
      }
      default -> {
        rageLevel = type - 4;
        rageTimer = 20000;
        if (!rageOn) {
          game.setState(17, 16);
        }
      }
    }
    // Swapping with the last counted slot keeps active pickups packed below pickupCount.
    if (pickupCount - 1 >= 0) {
      Sprite2 collected = pickups[index];
      pickups[index] = pickups[pickupCount - 1];
      pickups[pickupCount - 1] = collected;
    }
    pickupCount--;
  }

  private static void updateHud() {
    game.hudTexts[4] = Integer.toString(GameView.gold);
    // Shows spare lives, so 3 lives read "x2".
    game.hudTexts[1] = "x" + (livesLeft - 1);
    game.hudTexts[2] = Integer.toString(hitCount);
  }

  /**
   * Places an effect of the given type and facing in the first free slot, half a pixel lower. Type
   * 13 is an aimed projectile; type 23 plays the hero sheet's animation 24.
   */
  private static final void spawnEffect(int type, int x, int y, int facing) {
    int index = -1;
    Sprite2 fx;
    do {
      index++;
      if (index >= effects.length) {
        return;
      }
    } while ((fx = effects[index]).active);
    fx.active = true;
    fx.posX = x;
    fx.posY = y + 512;
    fx.facing = facing;
    fx.state = type;
    fx.kind = 120;
    if (type == 13) {
      fx.timer = 0;
      // Facing 2 aims at the hero; otherwise the shot travels half a screen width sideways. The
      // pixel vector is rescaled through GameView.scaleVector and kept as velocity, with the start
      // point in countdown and hitWidth, so tick can place it at start + velocity * elapsed >> 10.
      if (facing == 2) {
        fx.speedX = hero.posX - fx.posX;
        fx.height = hero.posY - fx.posY;
      } else {
        fx.speedX = (facing == 1 ? -GameView.centerX : GameView.centerX) << 10;
        fx.height = 0;
      }
      int[] step = GameView.scaleVector(fx.speedX >> 10, fx.height >> 10, 112000);
      fx.speedX = step[0] >> 10;
      fx.height = step[1] >> 10;
      fx.countdown = fx.posX;
      fx.hitWidth = fx.posY;
    }
    if (type == 23) {
      fx.setAnimation(24);
      fx.sheet = hero.sheet;
      return;
    }
    fx.setAnimation(type);
    fx.sheet = game.effects;
  }

  /**
   * Matches the first two buffered inputs: 3,3 gives state 40, 2,2 state 39, 1,0 state 41, 0,0 a
   * run (state 3), and 4,0 queues a grab. A match clears buffer and keys and returns 1 to 5; no
   * match returns 0.
   */
  private static final int checkCombo() {
    int result = 0;
    // After the window ends the loop blanks slots down to index 1 and leaves inputCount at 0. With
    // inputCount already 0 it drops to -1, which recordInput corrects.
    if (inputTimer < 0) {
      while (--inputCount > 0) {
        inputBuffer[inputCount] = -1;
      }
    } else if (inputCount > 1) {
      if (inputBuffer[0] == 3 && inputBuffer[1] == 3) {
        damage = statTable[4][9];
        result = 2;
        hero.state = 40;
        hero.setAnimation(19);
      } else if (inputBuffer[0] == 2 && inputBuffer[1] == 2) {
        result = 1;
        damage = statTable[4][8];
        hero.state = 39;
        hero.setAnimation(20);
      } else if (inputBuffer[0] == 1 && inputBuffer[1] == 0) {
        damage = statTable[4][10];
        result = 3;
        hero.state = 41;
        hero.setAnimation(18);
        spawnEffect(17, hero.posX, hero.posY, 1);
        hero.hasActed = true;
      } else if (inputBuffer[0] == 0 && inputBuffer[1] == 0) {
        result = 5;
        hero.state = 3;
        hero.setAnimation(9);
      } else if (inputBuffer[0] == 4 && inputBuffer[1] == 0) {
        result = 4;
        pendingAction = 18;
      }
    }
    if (result != 0) {
      inputCount = 0;
      inputTimer = 0;
      GameScreen.inputKeys = 0;
    }
    return result;
  }

  /**
   * Ignored once 3 inputs are held; each accepted input restarts the 300 ms window.
   */
  public static final void recordInput(int input) {
    if (inputCount < inputBuffer.length) {
      if (inputCount < 0) {
        inputCount = 0;
      }
      inputBuffer[inputCount] = input;
      inputTimer = 300;
      inputCount++;
    }
  }

  /**
   * Turns GameScreen.inputKeys into hero actions; bits 1, 2, 4 and 8 move up, down, right and
   * left, 0x10 attacks and 0x20 triggers the special.
   */
  private final void handleInput(int dt) {
    if (state == 8) {
      // The special discards attack and special presses so they don't queue behind it.
      GameScreen.inputKeys &= 0xffffdf;
      GameScreen.inputKeys &= 0xffffef;
      return;
    }
    if (state < 9) {
      // The special key does nothing at upgrade level 0 and the key is still consumed.
      if ((GameScreen.inputKeys & 0x20) != 0 && state < 36) {
        GameScreen.inputKeys &= ~0x20;
        if (upgradeLevel > 0) {
          knockOut(upgradeLevel);
          return;
        }
      } else if ((GameScreen.inputKeys & 0x10) != 0) {
        GameScreen.inputKeys &= ~0x10;
        // An attack starts combo state 36, or state 9 picks up an active pickup within 42 pixels.
        // From a run (state 3) it becomes the dash attack, state 4.
        if (state != 3) {
          state = 36;
          setAnimation(6);
          damage = statTable[4][0];
          for (int idx = 0; idx < pickups.length; idx++) {
            Sprite2 sprite;
            if ((sprite = pickups[idx]).active && isWithin(sprite, 43008)) {
              GameView.playSound(2, false);
              state = 9;
              setAnimation(13);
              break;
            }
          }
        } else {
          state = 4;
          setAnimation(10);
          hasActed = true;
          damage = statTable[4][7];
        }
        target = null;
      }
    }
    if (state == 3 && GameScreen.inputKeys != 0) {
      idle();
    }
    if (health > 0) {
      checkCombo();
    }
    // Step is 112/1024 pixel per millisecond, so a 20 ms frame moves 2240 units, about 2.2 pixels.
    // Animation 22, carrying a grabbed enemy, moves without entering walk state 1.
    if (state == 0 || state == 1 || animation == 22) {
      int step = dt * 112;
      velY = 0;
      velX = 0;
      if ((1 & GameScreen.inputKeys) != 0) {
        velY = -step;
      } else if ((2 & GameScreen.inputKeys) != 0) {
        velY = step;
      }
      if ((4 & GameScreen.inputKeys) != 0) {
        velX = step;
      } else if ((8 & GameScreen.inputKeys) != 0) {
        velX = -step;
      }
      if ((velX != 0 || velY != 0) && animation != 22) {
        state = 1;
      }
    }
  }

  /**
   * Starts the special (state 8) for 2000 ms. Levels below 3 use animation 17 with timer set to
   * when frame 6 shows; higher levels use animation 16 and the stronger damage at level 6.
   * hasActed stays false until the timer runs out.
   */
  private final void knockOut(int level) {
    stunTimer = 2000;
    state = 8;
    hasActed = false;
    if (level < 3) {
      setAnimation(17);
      damage = statTable[4][12];
      timer = sheet.duration[17] * 6 / sheet.rowCount[17];
    } else {
      damage = statTable[4][level >= 6 ? 14 : 13];
      setAnimation(16);
      timer = 2000;
    }
    GameView.vibrate(1000);
    GameView.playSound(3, false);
  }

  /**
   * Per-frame driver. It returns true when no enemy or helper was active this tick, and in that
   * case it also advances waves and unlocks scrolling.
   */
  public static final boolean tick(int dt) throws Exception {
    inputTimer -= dt;
    comboTimer -= dt;
    if (comboTimer < 0) {
      hitCount = 0;
    }
    if (scripted) {
      hero.runScript();
    } else if (!game.scrolling) {
      hero.handleInput(dt);
    }
    hero.update(dt);
    boolean settled = true;
    aliveEnemies = 0;
    int drift = dt * 37;
    // Kind 19 moves at dt*112 while the rest use dt*37. During the hero's special (state 8)
    // enemies skip advanceFrame and look frozen.
    for (int i = 0; i < actors.length; i++) {
      Sprite2 actor;
      if ((actor = actors[i]).enabled && actor.kind != 0) {
        if (actor.state != 12 && actor.state != 16) {
          if (actor.active) {
            if (actor.kind >= 18 && actor.kind <= 22) {
              settled = false;
              aliveEnemies++;
              actor.updateAI(dt, actor.kind == 19 ? dt * 112 : drift);
              if (hero.state != 8) {
                actor.advanceFrame(dt);
              }
            } else {
              if (actor.kind != 17) {
                settled = false;
                aliveEnemies++;
                actor.updateAI(dt, drift);
              } else {
                // Breakables (kind 17) only check for being struck and do not count as living
                // enemies.
                actor.engage(hero.posX - actor.posX < 0 ? 1 : 0);
              }
              if (hero.state != 8) {
                actor.advanceFrame(dt);
              }
            }
          }
        } else {
          actor.updateCooldown(dt);
          actor.advanceFrame(dt);
        }
      }
    }
    if (auxSprites != null && !scripted) {
      spawnCount = 0;
      int i = 4;
      while (--i >= 0) {
        Sprite2 aux;
        if ((aux = auxSprites[i]).enabled) {
          if (aux.state != 12 && aux.state != 16) {
            if (!aux.active) {
              continue;
            }
            spawnCount++;
            settled = false;
            aliveEnemies++;
            if (aux.kind == 22) {
              aux.attack(dt, drift);
            } else {
              aux.updateAI(dt, drift);
            }
          } else {
            aux.updateCooldown(dt);
          }
          aux.advanceFrame(dt);
        }
      }
    }
    // When the special's time runs out, the first tick sets hasActed, which makes engage hit every
    // on-screen enemy; the next returns the hero to idle. Animation 17 ends at frame 6. Upgrade
    // levels up to 1024 drop to 0.
    if (hero.state == 8) {
      if (hero.animation == 17 && frameChanged && hero.frameIndex >= 6) {
        stunTimer = 0;
      }
      if (stunTimer <= 0) {
        if (!hero.hasActed) {
          hero.hasActed = true;
        } else {
          hero.idle();
          if (upgradeLevel > 1024) {
            upgradeLevel -= 1024;
          } else {
            upgradeLevel = 0;
          }
        }
      }
    }
    // Only rune orbs (types 4 and up) animate.
    int slot = pickupCount;
    while (--slot >= 0) {
      Sprite2 sprite;
      if ((sprite = pickups[slot]).active && sprite.state >= 4) {
        sprite.advanceFrame(dt);
      }
    }
    int length = effects.length;
    while (true) {
      // Runs once after the last effect. A settled mode-1 stage tries the next wave, and with none
      // left sets game state 4,12. The camera locks and starts scrolling when the hero stands past
      // the screen centre.
      if (--length < 0) {
        if (settled) {
          if (game.mode == 1) {
            settled = advanceWave();
          }
          GameView.clearArray(nearby);
          if (!game.cameraLocked) {
            game.cameraLocked = true;
            if ((hero.posX >> 10) - GameView.centerX > game.cameraX) {
              game.scrolling = true;
            }
            if (game.mode == 1 && settled) {
              game.setState(4, 12);
            }
          }
        }
        if (game.mode == 1) {
          game.scrolling = false;
          game.cameraLocked = false;
        }
        return settled;
      }
      Sprite2 fx;
      if ((fx = effects[length]).active) {
        // State 11 is a sideways shot moving 112 units per ms. It hits the hero within 84 pixels
        // unless the hero is flinching (state 6) and then vanishes.
        if (fx.state == 11) {
          if (fx.isWithin(hero, 2 * 43008) && hero.state != 6) {
            fx.posX = hero.posX;
            fx.posY = hero.posY;
            hero.hit(statTable[3][0], fx);
            spawnEffect(12, hero.posX, hero.posY, fx.facing);
            fx.active = false;
          }
          fx.posX += (fx.facing == 1 ? -112 : 112) * dt;
        } else if (fx.state == 13) {
          if (fx.isWithin(hero, 43008) && hero.state != 6) {
            hero.hit(statTable[4][18], fx);
            spawnEffect(14, hero.posX, hero.posY, fx.facing);
            fx.active = false;
          } else {
            fx.advanceFrame(dt);
            fx.timer += dt;
            fx.posX = fx.countdown + (fx.speedX * fx.timer >> 10);
            fx.posY = fx.hitWidth + (fx.height * fx.timer >> 10);
          }
          if (fx.posY < 0) {
            fx.active = false;
            spawnEffect(14, hero.posX, hero.posY, fx.facing);
          } else if (fx.posY > 114688) {
            fx.active = false;
          }
        } else {
          // Animation 18 follows the boss during its charge and loops until the boss leaves state
          // 29.
          if (fx.animation == 18) {
            fx.posX = boss.posX;
            fx.posY = boss.posY + 1024;
            fx.active = boss.state != 29;
          }
          fx.advanceFrame(dt);
        }
        if (fx.animationDone()) {
          if (fx.animation == 18) {
            fx.setAnimation(18);
          } else {
            fx.active = false;
          }
        }
        // Effects that leave the camera's width are dropped.
        if ((fx.posX >> 10) < game.cameraX || (fx.posX >> 10) > game.cameraX + GameView.viewWidth) {
          fx.active = false;
        }
      }
    }
  }

  /**
   * Moves to the next of at most 3 waves and wakes enabled, inactive actors whose countdown equals
   * the new wave; going from wave 0 to 1 wakes countdown-1 actors. Returns false if any woke.
   */
  public static final boolean advanceWave() {
    boolean settled = true;
    if (game.waveIndex < 3) {
      game.waveIndex++;
      for (int idx = 0; idx < actors.length; idx++) {
        Sprite2 actor;
        if ((actor = actors[idx]).enabled && !actor.active && actor.kind != 0 && game.waveIndex == actor.countdown) {
          actor.active = true;
          actor.spawned = true;
          settled = false;
        }
      }
      return settled;
    }
    return settled;
  }

  /**
   * Box test with vertical reach a quarter of the horizontal: range 43008 (42 px) allows 10752
   * (10.5 px) vertically.
   */
  private final boolean isWithin(Sprite2 other, int range) {
    if (Math.abs(other.posX - posX) <= range && Math.abs(other.posY - posY) <= range >> 2) {
      return true;
    }
    return false;
  }

  /**
   * Runs dying (12) and dead (16) sprites, paused during the hero's special.
   */
  private final void updateCooldown(int dt) {
    if (hero.state == 8) {
      return;
    }
    timer -= dt;
    if (state == 12) {
      if (animationDone()) {
        // When a summoner of kind 1, 5, 9 or 13 finishes dying, every living helper dies with it.
        if (auxSprites != null && isUnit() && (kind - 1 & 3) == 0) {
          retreatAll();
        }
        state = 16;
        timer = 1000;
        // Outside a scene, the level-1 kind-4 enemy's death starts scene 1.
        if (!scripted && GameView.level == 1 && kind == 4) {
          broadcast(1);
          assignScene(1, this);
          return;
        }
      }
    } else {
      Sprite2 sceneActor;
      boolean alive;
      if (scripted) {
        // During a scene only the level-1 kind-4 sprite stays visible; the others keep their
        // state.
        if (GameView.level != 1 || kind != 4) {
          return;
        }
        sceneActor = this;
        alive = true;
      } else {
        if (timer <= 0) {
          // The hero's timeout costs a life. The last life starts game over and resets run stats;
          // otherwise the hero gets up with 2000 ms of invulnerability.
          if (kind == 0) {
            livesLeft--;
            timer = 900;
            if (rageOn) {
              game.setState(13, 14);
              rageOn = false;
              rageTimer = 0;
            }
            if (livesLeft <= 0) {
              game.setState(5, -1);
              rageOn = false;
              energy = 0;
              upgradeLevel = 0;
              damage = 1000;
              rageLevel = 0;
              GameView.gold = 0;
              livesLeft = 3;
              health = 1000;
            } else {
              setAction(7);
              health = 1000;
              countdown = 2000;
              enabled = true;
              active = true;
            }
            updateHud();
            return;
          }
          enabled = false;
          active = false;
          // In mode 2 a defeated boss of kind 18 to 21 sets game state 4.
          if (kind >= 18 && kind <= 21 && game.mode == 2) {
            game.setState(4, -1);
            return;
          }
          return;
        }
        sceneActor = this;
        // Until the timer ends the body blinks, shown when the low 9 bits of game.now exceed 255,
        // half of each 512 ms.
        alive = (game.now & 0x1ff) > 255;
      }
      sceneActor.active = alive;
    }
  }

  /**
   * Knockback (state 13): slides opposite its facing at 37 units per ms (kind 19 doesn't slide).
   * When the timer ends it holds in a closing scene, dies, or gets up; units thrown off-screen
   * walk back in.
   */
  private final void updateMoving(int dt) {
    if (kind != 19) {
      posX += (facing == 0 ? -37 : 37) * dt;
      moveAndCollide(dt);
    }
    if (timer <= 0) {
      if (scripted && script != null && script[script.length - 1] == 2056) {
        state = 27;
        return;
      }
      if (health <= 0) {
        state = 16;
        timer = 1000;
        if (kind == 19) {
          setAnimation(9);
          frameIndex = (byte) (sheet.cellFrames[animation].length - 1);
        }
        return;
      }
      state = 7;
      setAnimation(5);
      if (kind < 18 && (posX >> 10 > game.cameraX + GameView.viewWidth || posX >> 10 < game.cameraX)) {
        setAction(23);
      }
    }
  }

  /**
   * Ready state 0; hasActed is cleared so the next attack may land.
   */
  public final void idle() {
    state = 0;
    if (animation != 0) {
      setAnimation(0);
    }
    hasActed = false;
  }

  /**
   * Holds still in state 22 for duration ms.
   */
  private final void stun(int duration) {
    state = 22;
    timer = duration;
    setAnimation(0);
    hasActed = false;
  }

  private final void faceHero() {
    facing = hero.posX - posX > 0 ? 0 : 1;
  }

  /**
   * Switching between animations 3 and 4 restarts the flinch on repeated hits; hit uses animation
   * 4 to launch the hero on every second one.
   */
  private final void flinch() {
    state = 6;
    timer = 350;
    setAnimation(animation == 3 ? 4 : 3);
  }

  /**
   * Kinds 0 to 16, the hero included.
   */
  public final boolean isUnit() {
    if (kind >= 0 && kind <= 16) {
      return true;
    }
    return false;
  }

  /**
   * False when the sprite can neither be hit nor act: getting up (7), flinching under the hero's
   * dash, grabbed or dying (12 to 17), kind 19 charging, or a boss in states 30 to 34.
   */
  private boolean canAct() {
    if (hero.state == 4 && state == 6 || state == 7) {
      return false;
    }
    if (kind >= 18) {
      if (kind == 19 && (state == 2 || state == 3)) {
        return false;
      }
      if (state >= 30 && state <= 34) {
        return false;
      }
    }
    if (state >= 12 && state <= 17) {
      return false;
    }
    return true;
  }

  /**
   * Dash moves 37*4 units per ms in the facing direction until the animation ends.
   */
  private final void dash(int dt) {
    velX = dt * (facing == 1 ? -37 : 37) << 2;
    posX += velX;
    if (animationDone()) {
      if (kind == 0) {
        idle();
        return;
      }
      nextAction();
    }
  }

  /**
   * The hero's per-tick update; tick calls it for the hero only, which is why frameChanged tracks
   * the hero.
   */
  private final void update(int dt) {
    if (lastFrameIndex != frameIndex) {
      frameChanged = true;
      lastFrameIndex = frameIndex;
    } else {
      frameChanged = false;
    }
    if (state != 12 && state != 16) {
      // While countdown runs after a respawn the hero blinks; hit ignores all damage until it is
      // spent.
      if (countdown >= 0) {
        countdown -= dt;
        active = (game.now & 0xff) > 100;
      } else {
        active = true;
      }
      timer -= dt;
      switch (state) {
        case 25, 1 -> {
          // State 25 walks toward pixel point (speedX, height) and stops within 5 pixels;
          // otherwise it shares the walking code.
          if (state == 25) {
            int dx = speedX - (posX >> 10);
            int dy = height - (posY >> 10);
            int[] step = GameView.scaleVector(dx, dy, dt * 112);
            velX = step[0] >> 10;
            velY = step[1] >> 10;
            if (Math.abs(dx) < 5 && Math.abs(dy) < 5) {
              idle();
              break;
            }
          }
          // until the point is reached, moving continues like walking
          if (scripted && script[scriptPos] == 2050) {
            // Horizontal distance is halved before rescaling, so the approach favours lining up
            // vertically; the hero stops within 84 pixels.
            if (isWithin(target, 2 * 43008)) {
              idle();
            } else {
              int[] step = GameView.scaleVector(target.posX - posX >> 11, target.posY - posY >> 10, dt * 112);
              velX = step[0] >> 10;
              velY = step[1] >> 10;
            }
          }
          if (velX != 0 || velY != 0) {
            posX += velX;
            posY += velY;
            int newFacing = velX < 0 ? 1 : velX > 0 ? 0 : facing;
            if (facing != newFacing || animation != 1) {
              setAnimation(1);
            }
            facing = newFacing;
            game.advanceTrigger();
          } else {
            idle();
          }
        }
        case 3 -> {
          // Run speed is 37*2*3/2 = 111 units per ms; a scripted run stops once posX reaches
          // speedX.
          velX = dt * (facing == 1 ? -37 : 37) << 1;
          posX += velX * 3 >> 1;
          game.advanceTrigger();
          if (scripted && posX >= speedX) {
            state = 0;
            hasActed = false;
            GameScreen.inputKeys = 0;
          }
        }
        case 4 -> {
          dash(dt);
          game.advanceTrigger();
        }
        case 7 -> {
          if (animationDone()) {
            idle();
          }
        }
        case 8 -> {
          stunTimer -= dt;
          // The spread animation releases a shockwave both ways on frame 6.
          if (state == 8 && animation == 17 && frameChanged && frameIndex == 6) {
            spawnEffect(8, posX, posY, 1);
            spawnEffect(8, posX, posY, 0);
          }
          if (stunTimer <= 0) {
            hasActed = true;
          }
        }
        case 9 -> {
          // Frame 2 takes the first active pickup within 42 pixels.
          if (frameIndex == 2) {
            for (int idx = 0; idx < pickups.length; idx++) {
              if (pickups[idx].active && isWithin(pickups[idx], 43008)) {
                collectPickup(idx);
                break;
              }
            }
          }
          if (animationDone()) {
            idle();
          }
        }
        case 13 -> {
          updateMoving(dt);
        }
        case 17, 27 -> {
        }
        // Grab sequence. Animation 8 seizes, 14 strikes, 15 throws and 22 carries; the hero closes
        // in when more than 42 pixels away.
        case 18, 19, 20, 21 -> {
          pendingAction = -1;
          boolean finished = animationDone();
          if (target != null) {
            if (target.state != 17 && target.state != 13 && Math.abs(target.posX - posX) > 43008) {
              posX += (facing == 1 ? -112 : 112) * dt;
            }
            switch (animation) {
              case 8 -> {
                if (target.state != 17) {
                  // Frame 2 locks the target in held state 17, facing the hero.
                  if (frameIndex == 2 && !finished) {
                    target.setAnimation(7);
                    target.state = 17;
                    target.timer = 1000;
                    target.hasActed = false;
                    target.facing = facing == 0 ? 1 : 0;
                    target.velY = 0;
                    target.velX = 0;
                    timer = 1000;
                    state = 18;
                  }
                } else if (finished && (GameScreen.inputKeys & 0xF) != 0) {
                  setAnimation(22);
                }
              }
              case 14 -> {
                if (finished) {
                  if (!target.hasActed) {
                    hasActed = false;
                    target.hit(damage, this);
                    target.hasActed = true;
                    target.setAnimation(animation < 8 ? 8 : 9);
                    target.state = 17;
                    target.timer = 1000;
                  }
                } else {
                  timer = 1000;
                }
              }
              case 15 -> {
                if (frameIndex == 1 && frameChanged) {
                  target.tryLaunch();
                }
                if (finished) {
                  timer = 0;
                  target = null;
                }
              }
              // Carrying drags the target 42 pixels in front; standing still returns to the last
              // frame of the seize animation.
              case 22 -> {
                if (velX == 0 && velY == 0) {
                  animation = 8;
                  frameTime = sheet.duration[8];
                  frameIndex = (byte) (sheet.rowCount[8] - 1);
                } else {
                  posX += velX;
                  posY += velY;
                  target.posX = posX + (facing == 0 ? 43008 : -43008);
                  target.posY = posY;
                  target.timer = 1000;
                  timer = 1000;
                }
              }
            }
            // An attack press, or a script, steps from 18 to 19 to 20 with strike animation 14 and
            // statTable[4][3], then to 21 with the throw. A running throw is never stepped.
            if ((GameScreen.inputKeys & 0x10) != 0 || scripted) {
              if (finished && animation != 15) {
                GameScreen.inputKeys &= ~0x10;
                state++;
                target.hasActed = false;
                timer = 1000;
                if (state != 20 && state != 19) {
                  setAnimation(15);
                  damage = statTable[4][5];
                } else {
                  setAnimation(14);
                  damage = statTable[4][3];
                }
              }
            }
          } else if (finished) {
            idle();
          }
          // Each step refreshes the 1000 ms timer, so a grab left idle ends by itself.
          if (timer <= 0) {
            idle();
          }
        }
        default -> {
          // Attack states 36 to 41. The slash effect fires once, on the tick the hero reaches
          // frame 1 (36, 39) or frame 2 (37, 38, 40).
          if (state >= 36 && state <= 41) {
            if (frameChanged && !hasActed) {
              if (state == 36 || state == 39) {
                if (frameIndex == 1) {
                  int effect;
                  if (state == 39) {
                    effect = 16;
                    spawnEffect(effect, posX, posY, facing);
                  } else if (state != 40) {
                    effect = state == 36 ? 0 : state == 37 ? 1 : 2;
                    spawnEffect(effect, posX, posY, facing);
                  }
                  hasActed = true;
                }
              } else if (state != 41 && frameIndex == 2) {
                spawnEffect(state == 40 ? 15 : 2, posX, posY, facing);
                hasActed = true;
              }
            } else if (state != 41) {
              // Clearing hasActed when the frame holds means it is true for one tick only, so
              // engage lands each swing once; state 41 keeps it raised.
              hasActed = false;
            }
            if (animationDone()) {
              // State 41 ends in a stun (action 10); a queued grab runs next; a held attack key
              // carries 36 to 37 to 38 with damage statTable[4][state - 36].
              if (state == 41) {
                setAction(10);
              } else if (pendingAction == 18) {
                setAction(18);
              } else if (scripted || (GameScreen.inputKeys & 0x10) == 0 || state >= 38) {
                idle();
              } else {
                state++;
                damage = statTable[4][state - 36];
                if (state == 37) {
                  setAnimation(11);
                } else {
                  setAnimation(12);
                  GameView.playSound(4, false);
                }
                if (state != 40) {
                  spawnEffect(state == 37 ? 1 : 2, posX, posY, facing);
                }
              }
              GameScreen.inputKeys &= 0xffffef;
              GameScreen.inputKeys &= 0xffffdf;
            }
          } else if (state != 0) {
            if (timer <= 0 || animationDone()) {
              idle();
            }
          }
        }
      }
      moveAndCollide(dt * 112);
      advanceFrame(dt);
      // Full energy turns rage on; a rune's timer running out clears rageLevel.
      if (hero.health > 0) {
        if (rageOn) {
          energy -= dt >> 1;
          if (energy <= 0) {
            game.setState(13, 14);
            rageOn = false;
          }
        } else if (energy >= 20000) {
          GameView.playSound(6, false);
          game.setState(13, 15);
          rageOn = true;
        }
        if (rageTimer > 0) {
          rageTimer -= dt;
          if (rageTimer <= 0) {
            rageLevel = 0;
            if (!rageOn) {
              hero.setAnimation(13);
              game.setState(17, 16);
            }
          }
        }
      }
    } else {
      updateCooldown(dt);
      advanceFrame(dt);
    }
  }

  /**
   * Gives boss its script and health: 500 + 100 * (kind - 18), halved for kind 19, so 500, 300,
   * 700 and 800. Kinds 19 and 21 lock the camera to the current screen; kind 21 takes two helper
   * slots as wings.
   */
  public static void setupBoss() {
    boss.sheet = game.bossSheet;
    switch (boss.kind) {
      case 18 -> {
        int[] seq = { 2054, 23, 2153, 26, 22, 2055, 2708, 2058, 2831, 22, 29, 22, 26, 2567, 2834, 26, 2052, 2569, 29, 2568, 2154, 12 };
        boss.script = seq;
      }
      case 19 -> {
        int[] seq = { 2054, 2822, 3, 3, 23, 22, 2161, 2836, 2053, 2055, 2715, 2058, 2836, 28, 22, 2053, 3, 23, 2053, 2573, 2839, 28, 2573, 3, 3, 2053, 2573, 2162, 12 };
        boss.script = seq;
        // Charge reach for kind 19 is three times the width of sheet frame 3, in fixed point.
        boss.countdown = boss.sheet.frameWidth[3] * 3 << 10;
        game.cameraMin = game.cameraX;
        game.cameraMax = game.cameraX + GameView.viewWidth;
      }
      case 20 -> {
        int[] seq = { 2054, 23, 2166, 26, 34, 2055, 2058, 2832, 14, 22, 2052, 23, 26, 3, 2568, 2836, 2052, 23, 3, 2568, 34, 14, 2570 };
        boss.script = seq;
      }
      case 21 -> {
        int[] seq = { 2054, 32, 2055, 2705, 2058, 22, 28, 30, 35, 22, 22, 33, 30, 35, 22, 22, 2566, 12 };
        (leftWing = acquireHelper(22)).facing = 0;
        (rightWing = acquireHelper(22)).facing = 1;
        rightWing.setupWing();
        leftWing.setupWing();
        boss.script = seq;
        boss.posY = -10;
        boss.posX = game.cameraX + GameView.centerX << 10;
        game.cameraMin = game.cameraX;
        game.cameraMax = game.cameraX + GameView.viewWidth;
      }
    }
    bossMaxHealth = (short) (500 + 100 * (boss.kind - 18));
    if (boss.kind == 19) {
      bossMaxHealth >>= 1;
    }
    game.sprites[boss.kind] = boss.sheet;
    boss.enabled = true;
    boss.health = bossMaxHealth;
    boss.faceHero();
    boss.restartScript();
  }

  /**
   * Places a wing 56 pixels to its side of the boss, 70 pixels high, in state 32.
   */
  private final void setupWing() {
    sheet = boss.sheet;
    posX = boss.posX + ((facing == 1 ? 56 : -56) << 10);
    posY = 57344;
    height = 70;
    setAnimation(9);
    state = 32;
    enabled = true;
    active = true;
    kind = 22;
  }

  /**
   * Wing behaviour. It rests on the ground (0), lifts off (14, 33), roams (1) or dives (30),
   * ambushes (35), returns home (2053) or leaves the fight (2052). It clamps y to rows 0 to 112.
   */
  private void attack(int dt, int speed) {
    int side = hero.posX < posX ? 1 : 0;
    int homeX = boss.posX + ((facing == 0 ? -56 : 56) << 10);
    int heroOffset = (hero.posX >> 10) - (game.cameraX + GameView.centerX);
    if (hero.state == 8) {
      return;
    }
    timer -= dt;
    velY = 0;
    velX = 0;
    switch (state) {
      case 0 -> {
        if (height <= 28 && hero.state != 8 && engage(side)) {
          // engage can end the boss fight and send the wings to state 2052; lift-off is then
          // skipped.
          if (state == 2052) {
            break;
          }
          state = 14;
          timer = 0;
          setAnimation(10);
        }
        if (timer <= 0) {
          if (state != 14) {
            state = 33;
          }
          timer = 1000;
          GameView.setScaleParams(2000, 70);
          height = 0;
        }
      }
      case 1, 30 -> {
        // A wing dives only when the hero is on its half of the screen; otherwise it drifts home
        // with a small wobble.
        if (state == 30 && (facing == 1 ? heroOffset > 0 : heroOffset <= 0)) {
          int[] step = GameView.scaleVector(hero.posX - posX >> 10, hero.posY - posY >> 10, 37);
          velX = (step[0] >> 10) * dt;
          velY = (step[1] >> 11) * dt;
        } else if (state == 30) {
          int[] step = GameView.scaleVector(homeX - posX >> 10, 56 - (posY >> 10) + ((game.now & 0x7ff) >> 12), speed >> 2);
          velX += step[0] >> 10;
          velY += step[1] >> 10;
        } else {
          velY = ((game.now & 0xfff) - 2048 > 0 ? speed : hero.posY - posY < 0 ? -speed : 0) >> 1;
          velX = (game.now & 0x7ff) - 1024 <= 0 ? -speed : speed;
        }
      }
      case 14, 33 -> {
        if (state == 14) {
          speedX = (game.now & 7) - 4;
        }
        height = GameView.scaleFor(-timer);
        if (timer <= 0) {
          height = 70;
          state = 1;
        }
      }
      // Descends from 70; within 28 pixels of the ground it hits a nearby hero for 100 and
      // launches them, then lands with two shockwaves and rests 2000 ms.
      case 35 -> {
        height = 70 - GameView.scaleFor(-timer);
        if (height <= 28 && isWithin(hero, 43008)) {
          hero.hit(100, boss);
          hero.tryLaunch();
        }
        if (height <= 0) {
          height = 0;
          spawnEffect(8, posX, posY, facing);
          spawnEffect(8, posX, posY, facing ^ 1);
          state = 0;
          timer = 2000;
        }
      }
      case 2052 -> {
        velX = (facing == 1 ? speed : -speed) << 1;
        velY = 0;
        height -= speed >> 10 >> 2;
        if (posX >> 10 < game.cameraMin - 28 || posX >> 10 > game.cameraMax + 28) {
          active = false;
          spawned = false;
          enabled = false;
        }
      }
      case 2053 -> {
        int[] step = GameView.scaleVector(homeX - posX >> 10, 57344 - posY >> 10, speed);
        velX = step[0] >> 10;
        velY = step[1] >> 10;
      }
    }
    if (height <= 0) {
      height = 0;
    }
    posX += velX;
    posY += velY;
    if (posY < 0) {
      posY = 0;
    } else if (posY > 114688) {
      posY = 114688;
    }
    if (animationDone()) {
      setAnimation(7);
    }
  }

  /**
   * The wing starts its drop onto the hero from 70 pixels up.
   */
  private final void startAmbush() {
    state = 35;
    timer = 0;
    height = 70;
    GameView.setScaleParams(2000, 70);
  }

  /**
   * Checks whether the hero's current attack strikes this sprite, applies it and returns true. The
   * special hits everything within 28 pixels of the screen. Melee needs the hero facing it within
   * 84 pixels (state 41 hits both sides), and kind 21 is struck only through its wings.
   */
  private final boolean engage(int side) {
    if (hero.hasActed) {
      if (hero.state == 8) {
        if (hero.animation == 17 && frameChanged && hero.frameIndex < 6) {
          return false;
        }
        if ((posX >> 10) + 28 > game.cameraX && (posX >> 10) - 28 < game.cameraX + GameView.viewWidth) {
          hit(damage, hero);
          if (state != 12 && (kind != 19 || state != 3)) {
            tryLaunch();
          }
        }
        return true;
      }
      if (canAct() && isWithin(hero, 2 * 43008) && kind != 21 && (hero.facing != side || hero.state == 41)) {
        hit(damage, hero);
        if (kind != 17) {
          // A dash launches each enemy once, finishers 38, 40 and 41 launch, and other combo hits
          // can make kinds 1 to 8 or 13 to 16 the grab target.
          if (hero.state != 4) {
            if (hero.state != 41 && hero.state != 40 && hero.state != 38) {
              if (hero.state >= 36 && hero.state < 2048 && target == null && (kind <= 8 || kind >= 13) && kind < 17) {
                target = this;
              }
            } else {
              if (hero.state == 41 && kind != 22) {
                facing = side;
              }
              tryLaunch();
            }
          } else if (!hasActed) {
            hasActed = true;
            tryLaunch();
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Enemy brain per tick. engage runs first unless the hero is held; everything freezes during the
   * special, and exceptions are swallowed.
   */
  private void updateAI(int dt, int speed) throws Exception {
    try {
      int side = hero.posX < posX ? 1 : 0;
      if (hero.state != 17) {
        engage(side);
      }
      if (hero.state == 8) {
        return;
      }
      timer -= dt;
      block:
      {
        switch (state) {
          case 0 -> {
            // A unit placed above ground waits until it is on screen, then drops in (action 14).
            // Unspawned units start their script when the hero comes within 84 pixels.
            if (posY <= 0) {
              if (posX >> 10 >= game.cameraX && posX >> 10 <= game.cameraX + GameView.viewWidth) {
                setAction(14);
                return;
              }
              return;
            }
            if (!spawned) {
              if (isWithin(hero, 2 * 43008)) {
                restartScript();
              }
              break block;
            }
            if (scripted) {
              return;
            }
            break block;
          }
          case 1 -> {
            int abs = Math.abs(hero.posX - posX);
            int next;
            // The walk code picks the goal. 2050 approaches to 84 px; 2051 to 112 px apart; 2053
            // lines up vertically within 14 px; 2052 backs away until 56 px from a screen edge or
            // 112 px apart; others approach.
            if ((next = script[scriptPos]) == 2050 && isWithin(hero, 2 * 43008) || next == 2051 && abs <= 114688) {
              nextAction();
              return;
            }
            if (next == 2053) {
              velY = (hero.posY - posY > 0 ? speed : hero.posY - posY < 0 ? -speed : 0) >> 1;
              velX = 0;
              facing = side;
              if (Math.abs(hero.posY - posY >> 10) <= 14) {
                nextAction();
                return;
              }
            } else if (next == 2052) {
              if (posX <= game.cameraX + 56 << 10 || posX >= game.cameraX + GameView.viewWidth - 56 << 10 || abs >= 114688) {
                nextAction();
                return;
              }
              velY = (hero.posY - posY > 0 ? -speed : hero.posY - posY < 0 ? speed : 0) >> 1;
              velX = side == 1 ? speed : side == 0 ? -speed : 0;
            } else {
              if (abs <= 114688) {
                velY = (hero.posY - posY > 0 ? speed : hero.posY - posY < 0 ? -speed : 0) >> 1;
              }
              if (abs >= 43008) {
                velX = side == 1 ? -speed : side == 0 ? speed : 0;
              }
            }
            if (velX == 0 && velY == 0) {
              nextAction();
              return;
            }
            int collide;
            // 0 applies both axes, 1 (side blocked) only y, and 2 (top or bottom blocked) only x.
            switch (collide = moveAndCollide(speed)) {
              case 0 -> {
                posX += velX;
                posY += velY;
              }
              case 1 -> posY += velY;
              case 2 -> posX += velX;
            }
            state = 1;
            int newFacing = velX < 0 ? 1 : velX > 0 ? 0 : facing;
            if (facing != newFacing || animation != 1) {
              setAnimation(1);
            }
            facing = newFacing;
            return;
          }
          case 3 -> {
            // The charge hits once for statTable[4][21] and launches the hero. Kind 19 tests from
            // a point half its reach ahead and hits on either side.
            if (hero.canAct() && !hasActed) {
              if (kind == 19) {
                posX += (facing == 0 ? -countdown : countdown) >> 1;
              }
              if (isWithin(hero, kind == 19 ? 114688 : 2 * 43008) && (side == facing || kind == 19)) {
                hero.hit(statTable[4][21], this);
                hero.tryLaunch();
                hasActed = true;
              }
              if (kind == 19) {
                posX -= (facing == 0 ? -countdown : countdown) >> 1;
              }
            }
            // Units charge at 4x speed and stop 28 pixels inside the screen; bosses go 2x (kind
            // 19) and run 56 or 112 pixels past it.
            int step = kind == 19 ? speed << 1 : speed << 2;
            if (facing == 1) {
              velX = -step;
              if (kind < 18) {
                if (posX >> 10 < game.cameraX + 28) {
                  nextAction();
                }
              } else if (posX >> 10 < game.cameraX - (kind == 19 ? 112 : 56)) {
                nextAction();
              }
            } else {
              velX = step;
              if (kind < 18) {
                if (posX >> 10 > game.cameraX + GameView.viewWidth - 28) {
                  nextAction();
                }
              } else if (posX >> 10 > game.cameraX + GameView.viewWidth + (kind == 19 ? 112 : 56)) {
                nextAction();
              }
            }
            posX += velX;
            moveAndCollide(speed);
            return;
          }
          case 4 -> {
            dash(dt);
            return;
          }
          case 7 -> {
            if (animationDone()) {
              if (scripted) {
                nextAction();
                return;
              }
              // Outside a scene, getting up resumes from the nearest earlier label at or above
              // 2816.
              jumpToLabel(2816);
              return;
            }
            return;
          }
          case 13 -> {
            updateMoving(dt);
            // While thrown, the first listed enemy ahead within 98 pixels (100352) that can act is
            // launched too, one per throw.
            if (timer > 0 && !hasActed) {
              for (int idx = 0; idx < nearby.length; idx++) {
                Sprite2 other;
                if ((other = nearby[idx]) != null && other != this && other.kind != 0 && !other.hasActed && other.enabled && other.active && (posX - other.posX > 0 ? 1 : 0) == facing && other.canAct() && other.isWithin(this, 100352)) {
                  hasActed = true;
                  other.facing = facing;
                  other.tryLaunch();
                  return;
                }
              }
              return;
            }
            return;
          }
          case 14, 15 -> {
            // Kind 20 moves from its start (velX, velY) toward the hero's old spot (hitWidth,
            // countdown) in proportion to elapsed time, and hurts the hero on landing.
            height = GameView.scaleFor(timer);
            int span = kind == 20 ? 500 : 300;
            if (kind == 20) {
              posX = velX + (hitWidth - velX) * (span - timer) / 1000;
              posY = velY + (countdown - velY) * (span - timer) / 1000;
              if (posY < 0) {
                posY = 0;
              }
              if (timer < 0 && height < 28 && hero.canAct() && isWithin(hero, 2 * 43008)) {
                hero.tryLaunch();
                hero.hit(statTable[4][16], this);
              }
            }
            if (timer < -span && height < 0) {
              velY = 0;
              velX = 0;
              moveAndCollide(speed);
              nextAction();
              if (kind == 20) {
                spawnEffect(8, posX, posY, 1);
                spawnEffect(8, posX, posY, 0);
                return;
              }
              return;
            }
            if (timer < 0) {
              state = 15;
              return;
            }
            return;
          }
          case 17 -> {
            // Held by the hero: kept just above the hero's y. The grab states keep it held until
            // their timer ends; after release it dies if out of health or resumes its script.
            posY = hero.posY - 100;
            if (hero.state >= 18 && hero.state <= 21) {
              if (timer <= 0) {
                restartScript();
                target = null;
                if (hero.state == 18) {
                  hero.idle();
                  return;
                }
              }
              return;
            }
            if (health <= 0) {
              setAction(12);
              return;
            }
            restartScript();
            return;
          }
          case 18 -> {
            // This enemy grabs the hero. Frame 2 pulls the hero 56 pixels in front and stuns other
            // units; frames 5 and 9 hurt, 8 and 12 re-arm, and the end throws the hero.
            switch (frameIndex) {
              case 2 -> {
                if (hero.state != 13 && hero.animation != 7) {
                  hero.state = 17;
                  hero.setAnimation(7);
                  hero.posX = posX + 57344 * (facing == 0 ? 1 : -1);
                  for (int idx = 0; idx < actors.length; idx++) {
                    if (actors[idx].kind <= 16 && actors[idx] != this && actors[idx].kind != 0) {
                      actors[idx].stun(1000);
                    }
                  }
                }
              }
              case 5, 9 -> {
                if (!hero.hasActed) {
                  hero.hit(statTable[3][kind - 1], this);
                  hero.hasActed = true;
                }
              }
              case 8, 12 -> hero.hasActed = false;
            }
            hero.timer = 1000;
            if (animationDone()) {
              hero.facing = facing == 0 ? 1 : 0;
              hero.hit(statTable[3][kind - 1], this);
              spawnEffect(7, posX, posY, facing);
              hero.tryLaunch();
              nextAction();
            }
            return;
          }
          case 22 -> {
            break block;
          }
          case 23 -> {
            facing = side;
            velX = side == 1 ? -speed : speed;
            velY = 0;
            posX += velX;
            int tile;
            if ((tile = posX >> 10) >= game.cameraX && tile <= game.cameraX + GameView.viewWidth) {
              if (kind == 19) {
                if (tile >= game.cameraX + (GameView.viewWidth >> 1)) {
                  posX = game.cameraX + GameView.viewWidth + 1 << 10;
                } else {
                  posX = game.cameraX - 1 << 10;
                }
              }
              if (arrivals >= 2 && !spawned) {
                idle();
                return;
              }
              if (scriptPos >= 0 && scriptPos < script.length && script[scriptPos] == 23) {
                nextAction();
                return;
              }
              restartScript();
            }
            return;
          }
          case 26 -> {
            facing = side;
            if (animationDone()) {
              if (spawnCount < 4) {
                // Helper kind is 1 for kind 18, 13 for kind 20, else kind - 3, so 4 gives 1 and 16
                // gives 13.
                acquireHelper(kind == 18 ? 1 : kind == 20 ? 13 : (kind - 3));
              }
              nextAction();
              return;
            }
            return;
          }
          case 27 -> {
            return;
          }
          case 28 -> {
            if (!hasActed) {
              if (kind == 19) {
                if (frameIndex == 6) {
                  // Kind 19 fires a sideways shot 56 pixels ahead on frame 6; kind 21 fires an
                  // aimed shot and sets its wings roaming.
                  spawnEffect(13, posX + ((facing == 1 ? -56 : 56) << 10), posY, facing);
                  hasActed = true;
                }
              } else if (kind == 21 && frameIndex == 6) {
                spawnEffect(13, posX, posY, 2);
                leftWing.state = 1;
                rightWing.state = 1;
                hasActed = true;
              }
            }
            if (animationDone()) {
              nextAction();
              return;
            }
            return;
          }
          case 29 -> {
            // Kind 20's charge: the sign of speedX and height picks the direction, and a blocked
            // side or edge flips it. It hits the hero once for 166 and stops after the 4000 ms
            // timer.
            velX = speedX > 0 ? speed : -speed;
            velY = (height > 0 ? speed : -speed) >> 1;
            int collide;
            if ((collide = moveAndCollide(speed)) == 1) {
              speedX = -speedX;
              facing ^= 1;
            } else if (collide == 2) {
              height = -height;
            } else {
              posX += velX;
              posY += velY;
            }
            if (!hasActed && isWithin(hero, 2 * 43008)) {
              hero.hit(166, this);
              hero.tryLaunch();
              hasActed = true;
            }
            if (timer < 0) {
              nextAction();
              facing = side;
            }
            if (animationDone()) {
              facing ^= 1;
              setAnimation(6);
              return;
            }
            return;
          }
          case 32 -> {
            if (timer < 0) {
              timer = 0;
            }
            // Kind 21's height shrinks from 112 to 0 over the animation's duration.
            height = 112 * timer / sheet.duration[animation];
            if (kind == 21) {
              rightWing.active = true;
              leftWing.active = true;
            }
            if (timer <= 0) {
              nextAction();
              return;
            }
            return;
          }
          case 34 -> {
            height = GameView.scaleFor(timer);
            // Crossing jump: after 2000 ms the shift is speedX * 2000 >> 11, about 98% of speedX;
            // it lands on a row taken from game.now % 112.
            posX = velX + (speedX * (1000 - timer) >> 11);
            facing = side;
            if (timer < -1000) {
              posY = game.now % 112 << 10;
              nextAction();
              return;
            }
            return;
          }
          case 36 -> {
            if (!hasActed && isWithin(hero, 2 * 43008) && hero.canAct()) {
              // Melee hits on frame 2 for kinds 13 to 16 and frame 1 for the rest, with a swing
              // effect per kind group. It then continues into the shared attack code below.
              if (kind >= 13 && kind <= 16) {
                if (frameIndex == 2) {
                  hero.hit(statTable[3][kind - 1], this);
                  hasActed = true;
                }
              } else if (frameIndex == 1) {
                hero.hit(statTable[3][kind - 1], this);
                hasActed = true;
                if (kind >= 1 && kind <= 4) {
                  spawnEffect(9, posX, posY, facing);
                } else if (kind >= 9 && kind <= 12) {
                  spawnEffect(21, posX, posY, facing);
                } else if (kind >= 5 && kind <= 8) {
                  spawnEffect(19, posX, posY, facing);
                }
              }
            }
          }
          case 37 -> {
          }
          default -> {
            // Timed states: wind-up 2 becomes charge 3, a flinch (6) outside a scene resumes from
            // a label, others advance.
            if (timer <= 0) {
              if (state == 2) {
                if (kind == 19) {
                  setAnimation(7);
                }
                state = 3;
                return;
              }
              if (state == 30) {
                nextAction();
                return;
              }
              if (state == 6 && !scripted) {
                jumpToLabel(2816);
                return;
              }
              nextAction();
            }
            return;
          }
        }
        // attack frames of the melee states
        if (kind >= 13 && kind <= 16) {
          if (!hasActed && frameIndex >= 3 && frameIndex <= 6) {
            if (side == facing && isWithin(hero, 114688)) {
              hero.hit(statTable[4][22], this);
              hero.tryLaunch();
            }
            hasActed = true;
          }
        } else if (!hasActed && frameIndex == 1 && kind >= 2 && kind <= 4 && !isWithin(hero, 2 * 43008)) {
          spawnEffect(11, posX, posY, facing);
          hasActed = true;
        }
        if (animationDone()) {
          nextAction();
          return;
        }
        return;
      }
      // Waiting: face the hero and hold while the hero gets up. When the timer ends, unspawned
      // units enter if fewer than 2 have arrived, or retry every 500 ms.
      if (kind != 19) {
        facing = side;
      }
      velY = 0;
      velX = 0;
      if (hero.state != 12 && hero.state != 13) {
        if (hero.state == 7) {
          return;
        }
        if (timer <= 0) {
          if (!spawned && kind < 18) {
            if (arrivals < 2) {
              restartScript();
              return;
            }
            timer = 500;
            return;
          }
          nextAction();
          return;
        }
      }
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Takes the first free helper slot and brings it in just off the left or right edge (bit 2 of
   * game.now), or returns null when all 4 are busy. hitWidth -1 keeps its death from counting down
   * nearby.
   */
  private static Sprite2 acquireHelper(int helperKind) {
    for (int idx = 0; idx < 4; idx++) {
      if (!auxSprites[idx].active) {
        Sprite2 helper = auxSprites[idx];
        if ((game.now & 4) != 0) {
          helper.posX = game.cameraX + GameView.viewWidth + 56 << 10;
        } else {
          helper.posX = game.cameraX - 56 << 10;
        }
        helper.posY = (game.now & 0x7FF) << 10;
        helper.kind = (byte) helperKind;
        helper.active = true;
        helper.spawned = true;
        helper.hitWidth = -1;
        helper.enabled = true;
        helper.state = 0;
        if (helper.isUnit()) {
          helper.health = statTable[0][helperKind - 1];
          helper.sheet = game.sprites[helperKind];
        }
        helper.restartScript();
        return helper;
      }
    }
    return null;
  }

  /**
   * Sends every living helper to dying state 12.
   */
  private static void retreatAll() {
    for (int idx = 0; idx < auxSprites.length; idx++) {
      if (auxSprites[idx].active && auxSprites[idx].state != 12 && auxSprites[idx].state != 16) {
        auxSprites[idx].setAction(12);
      }
    }
  }

  /**
   * Knocks the sprite back (state 13, 900 ms). Breakables, already-launched sprites and the raging
   * hero are spared; kind 21 only changes animation and wings only reset their timer. The hero's
   * device vibrates.
   */
  private final void tryLaunch() {
    if (kind != 17 && state != 13 && (kind != 0 || !rageOn)) {
      if (kind < 21) {
        state = 13;
        setAnimation(kind >= 13 && kind <= 16 ? 11 : 2);
      } else if (kind < 22) {
        setAnimation(4);
      }
      timer = 900;
      hasActed = false;
    }
    if (kind == 0) {
      GameView.vibrate(300);
    }
  }

  /**
   * In mid-script it rewinds to the nearest earlier 2058 marker (or -1) and resumes after it; for
   * kind 18 at position 12 it backs up to 7 and resumes at 8. The hero only goes to state 0 for
   * runScript.
   */
  private final void restartScript() {
    if (active && scriptPos > 0) {
      while (--scriptPos >= 0 && script[scriptPos] != 2058) {
      }
    } else {
      scriptPos = -1;
    }
    active = true;
    if (kind == 0) {
      state = 0;
      timer = 0;
      return;
    }
    if (!spawned) {
      arrivals++;
      spawned = true;
    }
    nextAction();
  }

  /**
   * With 2816, it searches back for a code of 2816 or more and jumps to code - 2816, or to the
   * next position when that is 0, or resumes after a 2058. With 2688, it jumps to code - 2688 for
   * codes 2689 to 2815. Without a match the script restarts.
   */
  private final void jumpToLabel(int label) {
    int pos = scriptPos;
    while (--pos >= 0) {
      if (label == 2816) {
        if (script[pos] >= 2816) {
          int targetPos = script[pos] - 2816;
          jumpScript(targetPos == 0 ? pos + 1 : targetPos);
          return;
        }
        // Kind 18 at its death label: 2708 - 2688 jumps to position 20, a message, then 12, death.
        if (script[pos] == 2058) {
          scriptPos = pos;
          nextAction();
          return;
        }
      } else if (label == 2688 && script[pos] > 2688 && script[pos] < 2816) {
        jumpScript(script[pos] - 2688);
        return;
      }
    }
    restartScript();
  }

  /**
   * Sets up the next nextAction to run position pos.
   */
  private final void jumpScript(int pos) {
    scriptPos = pos - 1;
    nextAction();
  }

  /**
   * Runs codes until one sets an action. While the hero is down, units up to kind 18 outside a
   * scene just stun for 2500 ms; past the script's end nothing changes.
   */
  private final void nextAction() {
    hasActed = false;
    if (!scripted && kind <= 18 && (hero.state == 12 || hero.state == 13 || hero.state == 16)) {
      if (state != 12 && state != 6) {
        stun(2500);
      }
      return;
    }
    if (enabled && state != 16 && state != 12) {
      scriptPos++;
      if (scriptPos < script.length) {
        // codes below 2048 are actions, higher codes control the script
        int code;
        if ((code = script[scriptPos]) < 2048) {
          // Kinds 13 to 16 answer a running or dashing hero with action 11, a block.
          if (kind >= 13 && kind <= 16 && (hero.state == 3 || hero.state == 4)) {
            code = 11;
          }
          setAction(code);
          return;
        }
        switch (code) {
          case 2054 -> {
            hero.idle();
            hero.scriptPos = -1;
            hero.script = null;
            scripted = true;
            nextAction();
            return;
          }
          case 2055 -> {
            scripted = false;
            nextAction();
            return;
          }
          case 2056 -> {
            endScene();
            nextAction();
            return;
          }
          case 2057 -> {
            state = 27;
          }
          case 2058 -> {
            nextAction();
            return;
          }
        }
        if (code >= 2944) {
          hero.stun(code - 2944);
        }
        // Codes above 2688 are labels and markers and are skipped; 2944 and up first stun the hero
        // for code - 2944 ms. 2560 to 2688 jump, 2050 to 2053 choose a walk goal, and 2059 to 2559
        // show message code - 2059.
        if (code >= 2816 || code > 2688) {
          nextAction();
          return;
        }
        if (code >= 2560 && code < 2816) {
          jumpScript(code - 2560);
          return;
        }
        if (code >= 2050 && code <= 2053) {
          state = 1;
          setAnimation(1);
          return;
        }
        if (code >= 2059 && code < 2560) {
          game.showMessage(code - 2059);
          nextAction();
        }
      }
    }
  }

  /**
   * Starts an action: state becomes the code, and the branch sets animation and timers, or
   * redirects to another state.
   */
  private final void setAction(int action) {
    int prevState = state;
    state = action;
    switch (action) {
      case 3 -> {
        state = 2;
        timer = 500;
        setAnimation(kind == 20 ? 1 : kind == 19 ? 8 : 11);
        if (kind == 19) {
          facing = hero.posX - posX > 0 ? 0 : 1;
          return;
        }
      }
      case 7 -> {
        setAnimation(5);
        return;
      }
      case 10 -> {
        stun(2000);
        setAnimation(21);
        return;
      }
      case 11 -> {
        timer = 1000;
        setAnimation(13);
        return;
      }
      case 12 -> {
        health = 0;
        if (prevState != 12) {
          setAnimation(2);
        }
        scriptPos = -1;
        if (kind == 0) {
          GameScreen.inputKeys = 0;
          GameScreen.lastTapTime = 0L;
          GameView.vibrate(300);
        } else if (kind <= 21 && kind != 17) {
          if (kind < 18) {
            // Gold is statTable[2][kind-1] * (hitCount/3 + 1) >> 1: a value of 40 with 7 hits
            // gives 40 * 3 >> 1 = 60. Energy is capped at 20000.
            GameView.gold += statTable[2][kind - 1] * (hitCount / 3 + 1) >> 1;
            energy += statTable[1][kind - 1];
            if (energy > 20000) {
              energy = 20000;
            }
            if (hitWidth >= 0) {
              countdownNearby();
            }
          } else {
            setAnimation(kind == 18 ? 13 : kind == 19 ? 9 : 2);
            if (kind == 21) {
              leftWing.state = 2052;
              rightWing.state = 2052;
            }
          }
        }
        updateHud();
        return;
      }
      case 14 -> {
        setAnimation(kind >= 5 && kind <= 8 ? 11 : 7);
        facing = hero.posX - posX < 0 ? 1 : 0;
        // Kind 20 leaps from its spot to the hero's current position; units drop in from above and
        // count as arrived.
        if (kind == 20) {
          velX = posX;
          velY = posY;
          hitWidth = hero.posX;
          countdown = hero.posY;
          GameView.setScaleParams(1000, dropOffset);
          timer = 500;
          return;
        }
        GameView.setScaleParams(600, 57344);
        timer = 300;
        arrivals++;
        spawned = true;
        return;
      }
      case 18 -> {
        if (kind == 0) {
          setAnimation(8);
          timer = 1000;
          return;
        }
        // The grab needs the hero within 84 pixels and not raging; otherwise the state reverts and
        // the script restarts.
        if (!rageOn && isWithin(hero, 2 * 43008)) {
          hero.state = 17;
          hero.setAnimation(3);
          hero.posY = posY + 1025;
          setAnimation(10);
          timer = 1000;
          return;
        }
        state = prevState;
        restartScript();
        return;
      }
      case 22 -> {
        stun(1500);
        return;
      }
      case 23 -> {
        setAnimation(1);
        return;
      }
      case 26 -> {
        // Summoning only starts while fewer than 2 helpers are alive; otherwise the step is
        // skipped.
        if (spawnCount < 2) {
          int anim;
          if (kind == 4) {
            anim = 10;
          } else if (kind != 12) {
            if (kind == 8) {
              anim = 7;
            } else if (kind != 18 && kind == 20) {
              anim = 7;
            } else {
              anim = 12;
            }
          } else {
            anim = 12;
          }
          setAnimation(anim);
          timer = sheet.duration[animation];
          return;
        }
        state = prevState;
        nextAction();
      }
      case 28 -> {
        setAnimation(kind == 19 ? 6 : 5);
        if (kind == 21) {
          leftWing.state = 2053;
          rightWing.state = 2053;
          return;
        }
      }
      case 29 -> {
        setAnimation(6);
        timer = 4000;
        speedX = hero.posX - posX;
        height = hero.posY - posY;
        spawnEffect(18, posX, posY, facing);
        return;
      }
      case 30 -> {
        leftWing.state = 30;
        rightWing.state = 30;
        leftWing.height = 70;
        rightWing.height = 70;
        timer = 4000;
        return;
      }
      case 32 -> {
        setAnimation(0);
        height = 112;
        timer = sheet.duration[animation];
        rightWing.setupWing();
        leftWing.setupWing();
        return;
      }
      case 34 -> {
        setAnimation(8);
        GameView.setScaleParams(2000, GameView.centerY << 10);
        timer = 1000;
        // The jump aims 56 pixels past the far edge from the hero's side, or 28 pixels left of the
        // screen, and speedX holds the offset from the start.
        speedX = ((posX - hero.posX < 0 ? game.cameraX + GameView.viewWidth + 56 : game.cameraX - 28) << 10) - posX;
        velX = posX;
        if (kind == 20) {
          facing ^= 1;
          return;
        }
      }
      default -> {
        // For kind 21, a timed-out action 35 sends the wing on the hero's side of the centre into
        // an ambush and the other home.
        if (kind == 21) {
          if (state == 35 && timer <= 0) {
            setAnimation(6);
            timer = 1000;
            if ((hero.posX >> 10) - game.cameraX - GameView.centerX < 0) {
              leftWing.startAmbush();
              rightWing.state = 2053;
            } else {
              rightWing.startAmbush();
              leftWing.state = 2053;
            }
          } else {
            if (state == 33) {
              setAnimation(1);
            }
            hasActed = false;
          }
          return;
        }
        // Other codes attack: melee state 36 within 84 pixels, otherwise the ranged animation in
        // state 37.
        if (!isWithin(hero, 2 * 43008)) {
          state = 37;
          setAnimation(kind >= 14 && kind <= 16 ? 10 : 6);
        } else {
          state = 36;
          setAnimation(6);
        }
        facing = hero.posX < posX ? 1 : 0;
        hasActed = false;
      }
    }
  }

  /**
   * initLevel must have run: the hero and units read scripts and statTable. The hero resets the
   * shared combo and special counters; units take health by kind and start walking in.
   */
  public Sprite2(byte spriteKind, SpriteSheet spriteSheet) {
    kind = spriteKind;
    sheet = spriteSheet;
    frameIndex = 0;
    enabled = true;
    active = false;
    spawned = false;
    switch (kind) {
      case 0 -> {
        health = 1000;
        active = true;
        pendingAction = -1;
        stunTimer = 0;
        hitCount = 0;
        comboTimer = 0;
        script = scripts[kind];
      }
      case 17 -> active = true;
      default -> {
        scriptPos = -1;
        if (isUnit()) {
          script = scripts[kind];
          health = statTable[0][kind - 1];
          setAction(23);
        }
      }
    }
    phase = 0;
  }

  /**
   * Reads one level record: a length byte, that many data bytes (lowered by 1 except for pickups),
   * an unsigned short x in pixels and a y byte offset by -56. Returns whether the sprite belongs
   * on this stage.
   */
  public final boolean readFrom(DataInputStream stream) throws IOException {
    boolean placed = false;
    if (kind == 0) {
      hero = this;
      placed = true;
    }
    byte[] data = new byte[stream.readUnsignedByte()];
    for (int idx = 0; idx < data.length; idx++) {
      data[idx] = (byte) (stream.readByte() + (kind == 119 ? 0 : -1));
    }
    posX = stream.readUnsignedShort() << 10;
    posY = stream.readUnsignedByte() - 56 << 10;
    if (kind != 17) {
      if (kind != 0) {
        // For units, byte 0 is the trigger id, byte 1 the lowest value of settings[7] that places
        // it, byte 2 its wave or arrival countdown, and the rest the payload.
        if (data.length >= 3) {
          if (data.length - 3 > 0) {
            payload = new byte[data.length - 3];
            System.arraycopy(data, 3, payload, 0, data.length - 3);
          }
          if (data[1] <= GameView.settings[7]) {
            placed = true;
          }
          hitWidth = data[0];
          countdown = data[2];
        } else if (data.length == 2) {
          placed = true;
          if (game.mode == 1) {
            hitWidth = data[0];
            countdown = data[1];
          } else {
            payload = new byte[2];
            countdown = 47854215;
            hitWidth = 47854215;
            System.arraycopy(data, 0, payload, 0, 2);
          }
        } else if (kind >= 18) {
          placed = true;
          if ((game.requiredSheets & 0x40000) != 0) {
            kind = 18;
            spawnCount += 4;
            game.requiredSheets |= 0x40000;
          } else if ((game.requiredSheets & 0x80000) != 0) {
            kind = 19;
            game.requiredSheets |= 0x80000;
          } else if ((game.requiredSheets & 0x100000) != 0) {
            kind = 20;
            spawnCount += 4;
            game.requiredSheets |= 0x100000;
          } else if ((game.requiredSheets & 0x200000) != 0) {
            kind = 21;
            game.requiredSheets |= 0x200000;
            spawnCount += 4;
          } else {
            placed = false;
          }
          boss = this;
        }
      } else {
        placed = true;
      }
    } else {
      // Breakables keep all data as payload and use a 42 by about 11.2 pixel collision box.
      placed = true;
      payload = data;
      hitWidth = 43008;
      countdown = 11468;
    }
    // Units placed above ground start idle at y -1 pixel and drop in once on screen.
    if (posY < 0 && isUnit()) {
      state = 0;
      setAnimation(0);
      posY = -1024;
    }
    if (placed) {
      if (isUnit()) {
        // Summoners reserve helper slots and mark their helper's sheet, bit kind - 3, as required.
        if (kind == 4 || kind == 8 || kind == 12 || kind == 16) {
          spawnCount += 4;
          game.requiredSheets |= 1 << kind - 3;
        }
        // The trigger id becomes the index of the first type-0 trigger with that id; with no match
        // the raw id stays.
        for (int idx = 0; idx < game.triggers.length; idx++) {
          if (game.triggers[idx][0] == 0 && hitWidth == game.triggers[idx][1]) {
            hitWidth = idx;
            break;
          }
        }
      }
      if (kind < 17) {
        game.requiredSheets |= 1 << kind;
      }
    }
    return placed;
  }

  public final void setAnimation(int anim) {
    frameIndex = 0;
    frameTime = 0;
    animation = (byte) anim;
  }

  /**
   * Cyclic animations are never done. advanceFrame parks the others on the last frame with its
   * full time, so they then test as done.
   */
  private final boolean animationDone() {
    if (sheet.cyclic[animation]) {
      return false;
    }
    if (frameTime >= sheet.frameTime[animation] && frameIndex == sheet.rowCount[animation] - 1) {
      return true;
    }
    return false;
  }

  /**
   * Moves at most one frame per call. Reversed animations don't advance, and the final frame of a
   * non-cyclic one is held.
   */
  public final void advanceFrame(int dt) {
    try {
      frameTime += dt;
      if (animation < 0) {
        return;
      }
      if (sheet.reversed[animation] || frameTime < sheet.frameTime[animation]) {
        return;
      }
      frameTime -= sheet.frameTime[animation];
      if (++frameIndex < sheet.rowCount[animation]) {
        return;
      }
      if (!sheet.cyclic[animation]) {
        frameIndex = (byte) (sheet.rowCount[animation] - 1);
        frameTime = sheet.frameTime[animation];
        return;
      }
      frameIndex = 0;
    } catch (Exception ex) {
    }
  }

  /**
   * Draws the ground ellipse in a terrain colour. Pickups, dying or dropping units, other effects,
   * kind 21 and grounded wings get none, and a sideways shot gets a flat bar.
   */
  public final void drawShadow(Graphics graphics, int offsetX, int offsetY) {
    int screenX = offsetX + (posX >> 10);
    int screenY = offsetY + (posY >> 10);
    graphics.setColor(game.terrain == 1 ? 12869 : 17718);
    if (kind != 17) {
      if (kind == 119) {
        return;
      }
      if (kind > 16 || state == 12 || state == 16 || state == 14) {
        if (kind == 120 && state == 11) {
          graphics.fillRect(screenX - 28, screenY - 7, 56, 4);
          return;
        }
        if (kind < 18) {
          return;
        }
        if (kind == 19 && state == 3) {
          // Kind 19's charge shadow is twice countdown's pixel size wide and shifted half a width
          // forward.
          int width = countdown >> 9;
          graphics.fillArc(screenX + ((facing == 0 ? -width : width) >> 1) - (width >> 1), screenY - 7, width, 14, 0, 360);
          return;
        }
        if (kind > 20 && (kind != 22 || state == 32)) {
          return;
        }
      }
    }
    graphics.fillArc(screenX - 28, screenY - 7, 56, 14, 0, 360);
  }

  /**
   * Draws the sprite at its pixel position plus the offset. Errors are swallowed so a bad frame
   * only skips drawing.
   */
  public final void draw(Graphics graphics, int offsetX, int offsetY) {
    try {
      int screenX = (posX >> 10) + offsetX;
      int screenY = (posY >> 10) + offsetY;
      graphics.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
      if (kind == 21 && state == 32) {
        screenY += height;
        screenX += speedX;
      } else if (kind == 22) {
        if (state == 14) {
          screenX += speedX;
        }
        screenY -= height;
      } else if (kind == 19) {
        // Kind 19 is drawn with its facing flipped and is restored after drawing.
        facing ^= 1;
      } else if (kind != 120 && (state == 34 || state == 14 || state == 15) && (screenY -= height >> 10) < -56) {
        return;
      }
      if (animation >= 0) {
        short[] partsX = sheet.cellShiftX[animation][frameIndex];
        short[] partsY = sheet.cellShiftY[animation][frameIndex];
        byte[] cells = sheet.cellFrames[animation][frameIndex];
        // During the special, levels 3 to 5 draw lightning to every sprite; level 6 draws a beam
        // on the hero and the others that narrows from 22 pixels as stunTimer runs out.
        if (hero != null && hero.state == 8 && kind != 21) {
          if (upgradeLevel != 6) {
            if (upgradeLevel > 2 && kind != 0) {
              graphics.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
              for (int bolt = 0; bolt < 3; bolt++) {
                GameView.drawLightning(graphics, (game.now * bolt & 0x3f) - 32 + screenX, 0, screenX, screenY, 1, 16777215, 7925246);
              }
            }
          } else {
            int beam = 22 * stunTimer / 2000;
            if (kind == 0) {
              GameView.fillGradientBar(graphics, false, screenX - beam, 0, beam, screenY, 16757785, 16777215);
              GameView.fillGradientBar(graphics, false, screenX, 0, beam, screenY, 16777215, 16757785);
              graphics.setColor(16772479);
              graphics.fillRect(screenX - beam - 4, 0, 2, screenY);
              graphics.drawLine(screenX - beam - 7, 0, screenX - beam - 7, screenY);
              graphics.fillRect(screenX + beam, 0, 5, screenY);
              graphics.fillRect(screenX + beam + 6, 0, 2, screenY);
              graphics.drawLine(screenX + beam + 10, 0, screenX + beam + 10, screenY);
            } else {
              GameView.fillGradientBar(graphics, false, screenX - beam, 0, beam, screenY, 2200575, 16777215);
              GameView.fillGradientBar(graphics, false, screenX, 0, beam, screenY, 16777215, 2200575);
            }
          }
        }
        if (!sheet.noOffsets[animation]) {
          if (!sheet.sharedFirst[animation]) {
            int part = sheet.columnCount[animation];
            while (--part >= 0) {
              sheet.drawPart(graphics, screenX, screenY, partsX[part], partsY[part], cells[part], facing != 0);
            }
          } else {
            // interpolate each part between this frame and the next one
            int nextFrame = frameIndex + 1 >= sheet.rowCount[animation] ? sheet.cyclic[animation] ? 0 : sheet.rowCount[animation] - 1 : frameIndex + 1;
            int part = sheet.columnCount[animation];
            while (--part >= 0) {
              sheet.drawPart(graphics, screenX, screenY,
                  partsX[part] + (sheet.cellShiftX[animation][nextFrame][part] - partsX[part]) * frameTime / sheet.frameTime[animation],
                  partsY[part] + (sheet.cellShiftY[animation][nextFrame][part] - partsY[part]) * frameTime / sheet.frameTime[animation],
                  cells[part], facing != 0);
            }
          }
        } else {
          int part = sheet.columnCount[animation];
          while (--part >= 0) {
            sheet.drawMirrored(graphics, screenX, screenY, cells[part], facing != 0);
          }
        }
      } else {
        sheet.drawFrame(graphics, screenX, screenY, frameIndex);
      }
      if (kind == 19) {
        facing ^= 1;
      }
      return;
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Updates the near-camera index windows: the first sprite at most 56 pixels left of the camera,
   * one more before it, up to the first past the right edge.
   */
  public static final void updateVisibleRange() {
    if (obstacles == null) {
      return;
    }
    for (int idx = 0; idx < obstacles.length; idx++) {
      if (obstacles[idx].posX >= game.cameraX - 56 << 10) {
        firstObstacle = idx;
        break;
      }
    }
    for (int idx = firstObstacle; idx < obstacles.length; idx++) {
      lastObstacle = idx;
      if (obstacles[idx].posX >= game.cameraX + GameView.viewWidth << 10) {
        break;
      }
    }
    if (firstObstacle != 0) {
      firstObstacle--;
    }
    for (int idx = 0; idx < enemyIndices.length; idx++) {
      if (actors[enemyIndices[idx]].posX >= game.cameraX - 56 << 10) {
        firstEnemy = idx;
        break;
      }
    }
    for (int idx = firstEnemy; idx < enemyIndices.length; idx++) {
      lastEnemy = idx;
      if (actors[enemyIndices[idx]].posX >= game.cameraX + GameView.viewWidth << 10) {
        break;
      }
    }
    if (firstEnemy != 0) {
      firstEnemy--;
    }
  }

  /**
   * The hero's script: it reads one code each time the hero is idle (state 0), with 3, 2048 and
   * 2049 taking extra operands.
   */
  private void runScript() {
    if (state == 0 && script != null) {
      scriptPos++;
      hasActed = false;
      int code;
      switch (code = script[scriptPos]) {
        case 3 -> {
          speedX = posX + (script[++scriptPos] << 10);
          state = 3;
          setAnimation(9);
          return;
        }
        case 4 -> {
          state = 4;
          setAnimation(10);
          hasActed = true;
          damage = statTable[4][7];
          return;
        }
        case 18 -> {
          setAction(18);
          return;
        }
        case 22 -> {
          stun(1000);
          return;
        }
        // Code 35 simulates an attack press through handleInput.
        case 35 -> {
          GameScreen.inputKeys = 16;
          handleInput(game.elapsed);
          return;
        }
        case 39 -> {
          state = 39;
          setAnimation(20);
          return;
        }
        case 40 -> {
          state = 40;
          setAnimation(19);
          return;
        }
        case 41 -> {
          state = 41;
          setAnimation(18);
          return;
        }
        case 2048 -> {
          // Relative walk target in pixels, held 56 pixels inside the right edge.
          speedX = (posX >> 10) + script[++scriptPos];
          height = (posY >> 10) + script[++scriptPos];
          if (speedX - game.cameraX > GameView.viewWidth) {
            speedX = game.cameraX + GameView.viewWidth - 56;
          }
          state = 25;
          setAnimation(1);
          return;
        }
        case 2049 -> {
          // Absolute target: 2049, 795, 164 walks to x 795, y 52.
          speedX = script[++scriptPos];
          height = script[++scriptPos] - 112;
          state = 25;
          setAnimation(1);
          return;
        }
        case 2050 -> {
          state = 1;
          setAnimation(1);
          return;
        }
        case 2056 -> {
          endScene();
          if ((hero.posX >> 10) - GameView.centerX > game.cameraX) {
            game.scrolling = true;
            return;
          }
        }
        case 2057 -> {
          state = 27;
          return;
        }
        default -> {
          if (code >= 2059 && code < 2560) {
            game.showMessage(code - 2059);
            return;
          }
          idle();
        }
      }
    }
  }

  /**
   * Boxes are centred on x and extend up from y. Returns 0 for no overlap, 2 when the boxes
   * already overlapped before this tick's x move (a vertical hit), else 1 (a side hit).
   */
  private int overlap(int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
    int otherRight = otherX + (otherWidth >> 1);
    int otherLeft = otherX - (otherWidth >> 1);
    int otherTop = otherY - otherHeight;
    int myRight = posX + (width >> 1);
    int myLeft = posX - (width >> 1);
    int myTop = posY - height;
    if (myRight > otherLeft && myLeft < otherRight && posY > otherTop && myTop < otherY) {
      if (myRight - velX > otherLeft && myLeft - velX < otherRight) {
        return 2;
      }
      return 1;
    }
    return 0;
  }

  /**
   * Pushes the sprite out of obstacles, and the hero out of enemies too, then clamps rows to 0 to
   * 112 and the hero to the camera bounds. Returns 0, 1 for a side block or 2 for a vertical one.
   */
  private int moveAndCollide(int dt) {
    // While the camera scrolls, a free-moving hero is stopped.
    if (kind == 0 && !scripted && game.scrolling && state != 0) {
      velY = 0;
      velX = 0;
      idle();
      return 0;
    }
    if (kind != 22 && kind != 21 && state != 0 && state != 17) {
      int result = 0;
      if (obstacles.length > 0) {
        for (int idx = firstObstacle; idx <= lastObstacle; idx++) {
          if (obstacles[idx].spawned && (result = overlap(2 * 8192, 11468, obstacles[idx].posX, obstacles[idx].posY, obstacles[idx].hitWidth, obstacles[idx].countdown)) != 0) {
            if (result == 1) {
              posX -= velX;
              // A blocked unit is nudged down by dt >> 1, and a charging one ends its charge.
              if (kind != 0) {
                if (isUnit() && state == 3) {
                  nextAction();
                }
                velY = dt >> 1;
                posY += velY;
              }
            } else {
              posY -= velY;
            }
          }
        }
      }
      if (kind == 0 && enemyIndices.length >= 1) {
        for (int idx = firstEnemy; idx <= lastEnemy; idx++) {
          Sprite2 other;
          if ((other = actors[enemyIndices[idx]]).enabled && other.active && other.state != 12 && (result = overlap(2 * 8192, 11468, other.posX, other.posY, other.hitWidth, other.countdown)) != 0) {
            if (result == 1) {
              posX -= velX;
            } else {
              posY -= velY;
            }
          }
        }
      }
      int row;
      // Rows round to the nearest pixel: posY 114688 with velY 600 gives 115800 >> 10 = 113,
      // clamped to 114688.
      if ((row = posY + velY + 512 >> 10) > 112 || row <= 0) {
        if (row <= 0) {
          posY = 1024;
        } else {
          posY = 114688;
        }
        velY = 0;
        result = 2;
      }
      if (kind == 0) {
        int col;
        if ((col = posX + velX + 512 >> 10) > game.cameraMax || col < game.cameraMin) {
          if (col < game.cameraMin) {
            posX = game.cameraMin << 10;
          } else {
            posX = game.cameraMax << 10;
          }
          velX = 0;
          result = 1;
        }
        // A scripted hero that meets any barrier ends the scene.
        if (scripted && result != 0) {
          endScene();
        }
      }
      return result;
    }
    return 0;
  }

  /**
   * Deals amount to this sprite. Enemy damage is multiplied by 1 + rageLevel and doubled in rage,
   * so 100 becomes 600 at level 2 raging. Wings pass hits to the boss; breakables shatter and drop
   * their payload.
   */
  private void hit(int amount, Sprite2 attacker) {
    if (kind == 0 && countdown > 0) {
      return;
    }
    if (kind != 22) {
      if (kind != 0) {
        amount *= 1 + rageLevel;
        if (rageOn) {
          amount <<= 1;
        }
      }
      health -= amount;
      if (hero.state != 8 && (attacker.kind != 120 || attacker.state != 11)) {
        facing = attacker.posX - posX < 0 ? 1 : 0;
      }
    }
    if (kind == 17) {
      setAction(12);
      if (payload != null) {
        int length = payload.length;
        while (--length >= 0) {
          spawnPickup(payload[length], posX, posY - 100);
        }
      }
      GameView.playSound(5, false);
      return;
    }
    if (kind == 0) {
      if (attacker.kind >= 1 && attacker.kind <= 4) {
        spawnEffect(10, posX, posY, attacker.facing);
      } else if (attacker.kind >= 9 && attacker.kind <= 12) {
        spawnEffect(6, posX, posY, attacker.facing);
      } else if (attacker.kind >= 5 && attacker.kind <= 8) {
        spawnEffect(20, posX, posY, attacker.facing);
      }
      if (scripted) {
        endScene();
      }
      if (GameView.cheatsEnabled && paused) {
        health += amount;
        return;
      }
      // A held hero (animation 7) breaks the grab; the grabber restarts its script.
      if (animation == 7) {
        if (target != null) {
          target.restartScript();
          target = null;
        }
        return;
      }
      if (health > 0 && !rageOn) {
        if (state != 13) {
          flinch();
        }
        if (animation == 4) {
          tryLaunch();
          return;
        }
      }
    } else {
      if (hero.state != 8) {
        // Blocking kinds 13 to 16 in state 11 throw sparks and cancel hits from hero states below
        // 38 (except 39), and they knock a dashing hero back.
        if (kind >= 13 && kind <= 16 && state == 11) {
          spawnEffect(22, posX, posY, facing);
          if (hero.state != 39 && (hero.state < 38 || hero.state == 4)) {
            health += amount;
            if (hero.state == 4) {
              hero.tryLaunch();
              return;
            } else if (hero.state == 40) {
              setAction(10);
            }
            return;
          }
        }
        if (kind != 21) {
          spawnEffect(hero.state == 36 ? 3 : hero.state == 37 ? 4 : 5, posX, posY, hero.facing);
        }
        if (kind == 22) {
          boss.hit(amount, attacker);
          return;
        }
      } else if (kind == 22) {
        // During the special only the left-facing wing forwards the hit, so the boss is hit once.
        if (facing == 1) {
          boss.hit(amount, attacker);
        }
        return;
      }
      if (state != 17 && kind >= 9 && kind <= 12) {
        hasActed = false;
      }
      game.popupItem = kind;
      game.popupHealth = health < 0 ? 0 : health;
      game.popupExpireTime = game.now + 1000;
      // Every enemy hit extends the combo; each third hit gives 100 gold (hits 3, 6, 9...).
      hitCount++;
      comboTimer = resetTime;
      if (milestone = hitCount % 3 == 0) {
        GameView.gold += 100;
      }
      updateHud();
      // Bosses mid-attack don't flinch from the special while alive.
      if (kind >= 18 && hero.state == 8 && ((kind == 20 && (state == 14 || state == 15 || state == 34)) || (kind == 19 && state == 3) || (kind == 21 && state != 22 && state != 0)) && health > 0) {
        return;
      }
      flinch();
    }
    if (health <= 0) {
      if (kind <= 17) {
        setAction(12);
        return;
      }
      // Bosses with no health jump to their 2688 death label.
      jumpToLabel(2688);
    }
  }

  /**
   * Starts scene type for the hero and each unit whose payload[0] matches it.
   */
  public static final void broadcast(int type) {
    scripted = true;
    GameScreen.timer = 0;
    for (int idx = 0; idx < actors.length; idx++) {
      Sprite2 actor;
      if ((actor = actors[idx]).isUnit() && (actor.kind == 0 || actor.payload != null && actor.payload.length > 0 && actor.payload[0] == type)) {
        assignScene(type, actor);
      }
    }
  }

  /**
   * The hero gets track 0; others get track 1, or just idle when there is none. Only the last
   * non-hero is kept, and it becomes target.
   */
  private static final void assignScene(int scene, Sprite2 owner) {
    if (owner.kind == 0 || sceneScripts[scene].length > 1) {
      owner.script = sceneScripts[scene][owner.kind == 0 ? 0 : 1];
      owner.restartScript();
    } else {
      owner.idle();
    }
    sceneActors[owner.kind == 0 ? 0 : 1] = owner;
    if (owner.kind != 0) {
      target = owner;
    }
    sceneIndex = scene;
  }

  /**
   * Ends the running scene and restores default scripts when it had a second track. It stops at
   * the first empty slot; dead or held participants go to state 16.
   */
  private static void endScene() {
    scripted = false;
    if (sceneIndex < 0) {
      return;
    }
    for (int idx = 0; idx < sceneActors.length; idx++) {
      if (sceneActors[idx] == null) {
        return;
      }
      Sprite2 sceneActor = sceneActors[idx];
      sceneActors[idx] = null;
      if (sceneActor.kind < 17 && sceneScripts[sceneIndex].length > 1) {
        sceneActor.script = scripts[sceneActor.kind];
        if (sceneActor.kind != 0) {
          if (sceneActor.enabled) {
            if (sceneActor.state != 12 && (sceneActor.health > 0 || sceneActor.state != 27)) {
              sceneActor.restartScript();
            } else {
              sceneActor.state = 16;
              sceneActor.timer = 1000;
            }
          }
        } else {
          sceneActor.idle();
        }
      }
    }
    sceneIndex = -1;
  }

  /**
   * Builds a hero script. Scenes up to 113 show a message, then a special, then end: 111 gives
   * {2170, 40, 2056}. 114 runs a quarter screen, shows message 116 and dash-attacks; 115 starts
   * scene 6.
   */
  public static final void startCutscene(int scene) {
    int[] seq = scripts[0];
    if (scene <= 113) {
      (seq = new int[3])[0] = 2059 + scene;
      if (scene == 111) {
        seq[1] = 40;
        seq[2] = 2056;
      } else if (scene == 112) {
        seq[1] = 41;
        seq[2] = 2056;
      } else {
        seq[1] = 39;
        seq[2] = 2056;
      }
    } else if (scene == 115) {
      broadcast(6);
    } else if (scene == 114) {
      (seq = new int[6])[0] = 2059 + scene;
      seq[1] = 3;
      seq[2] = GameView.viewWidth >> 2;
      seq[3] = 2175;
      seq[4] = 4;
      seq[5] = 2056;
    }
    hero.script = seq;
    hero.restartScript();
    scripted = true;
  }

  /**
   * Collects enabled enemies of kinds 1 to 18 with trigger index id. Those with no countdown or
   * above ground enter now; if none do, countdownNearby brings in the next.
   */
  public static void gatherNearby(int id) {
    int anyArrived = 0;
    arrivals = 0;
    nearbyCount = 0;
    for (int idx = 0; idx < actors.length; idx++) {
      Sprite2 actor;
      if ((actor = actors[idx]).hitWidth == id && actor.enabled && actor.kind != 0 && actor.kind <= 18) {
        nearby[nearbyCount] = actor;
        nearbyCount++;
        if (actor.countdown <= 0 || actor.posY <= 0) {
          actor.spawned = true;
          arrivals++;
          anyArrived = 1;
          actor.active = true;
        }
      }
    }
    if (anyArrived == 0 && nearbyCount > 0) {
      countdownNearby();
    }
  }

  /**
   * Ticks all listed enabled countdowns until at least one reaches 0: countdowns 3 and 5 take
   * three passes, the first enters and the second is left at 2. Returns false with nothing to
   * count.
   */
  private static boolean countdownNearby() {
    boolean done = false;
    int ticked = 0;
    if (nearbyCount <= 0) {
      return false;
    }
    do {
      for (int idx = 0; idx < nearby.length; idx++) {
        if (nearby[idx] != null && nearby[idx].enabled) {
          nearby[idx].countdown--;
          if (nearby[idx].countdown <= 0) {
            nearby[idx].spawned = true;
            nearby[idx].active = true;
            done = true;
            arrivals++;
          }
          ticked = 1;
        }
      }
    } while (ticked != 0 && !done);
    return done;
  }

  @Override
  public final String toString() {
    return "";
  }
}

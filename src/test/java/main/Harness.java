package main;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's window-less host once per test class (each class runs in its own JVM) */
public abstract class Harness {
    /**
     * MIDP key codes: 50 to 56 are the digit keys '2', '4', '5', '6' and '8'. -6 and -7 are the
     * usual soft-key codes.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameView view;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // @BeforeClass runs once per class, and the MIDlet is started only once per JVM.
        if (view != null) return;
        // The system class loader loads the MIDlet, so the statics the tests read and set
        // (GameView.level, Sprite2.hero) belong to the running game. The screen is 240 by 320.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "common.MainMIDlet" });
        await("the MIDlet shows its canvas", () -> MIDletBridge.getCurrentMIDlet() != null
            && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameView, 10000);
        view = (GameView) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Waits for a screen or state, with a bound that a loaded machine keeps within; it ends as soon as the condition holds */
    static void await(String what, BooleanSupplier condition) {
        await(what, condition, 20000);
    }

    static void await(String what, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after the condition fails, so a condition that holds at
            // the deadline still passes. fail() throws and ends the wait.
            if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        // The interrupt is rethrown unchecked, so callers need no throws clause.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** A short press, as a phone key is tapped */
    static void press(int... keys) {
        for (int key : keys) {
            view.keyPressed(key);
            // The key is held 80 ms and followed by a 120 ms gap, so each tap shows as one press
            // and one release.
            sleep(80);
            view.keyReleased(key);
            sleep(120);
        }
    }

    /** Holds a key until the screen takes it, as the first-run questions read the key only while they are painted */
    static void pressUntil(int key, String what, BooleanSupplier taken) {
        view.keyPressed(key);
        await(what, taken);
        view.keyReleased(key);
    }

    /** Two keys rolled within one frame, as the combos are entered */
    static void combo(int first, int second) {
        // No sleep between the four calls, so both keys arrive within one frame, as checkCombo
        // needs.
        view.keyPressed(first);
        view.keyReleased(first);
        view.keyPressed(second);
        view.keyReleased(second);
        sleep(150);
    }

    static void hold(int key, long ms) {
        view.keyPressed(key);
        sleep(ms);
        view.keyReleased(key);
    }

    /** Answers the first-run questions (English, sound off) and waits for the main menu */
    static void toMainMenu() {
        // The main menu or the splash is also accepted, for when the questions were answered
        // earlier in this JVM.
        await("the first-run language question", () -> view.state == 72 || view.state == 32 || view.state == 64);
        // FIRE keeps each question's first choice: English, then sound off.
        if (view.state == 72) pressUntil(FIRE, "the sound question", () -> view.state == 70);
        if (view.state == 70) pressUntil(FIRE, "the splash", () -> view.state != 70);
        await("the main menu", () -> view.state == 32 && view.menu != null && view.menu.ready);
    }

    /** Selects the main menu's items by their string numbers, sliding between them as a player does */
    static void choose(int item) {
        await("the menu is still", () -> view.menu.ready && menuIdle());
        // At most 8 slides. An item not reached by then fails below instead of looping forever.
        for (int i = 0; i < 8 && currentItem() != item; i++) {
            press(RIGHT);
            // The cursor is read only after the slide stops, because it is not settled while dirX
            // or dirY moves.
            await("the menu item slides in", Harness::menuIdle);
        }
        if (currentItem() != item) fail("no menu item " + item);
        press(FIRE);
    }

    static int currentItem() {
        return menuItems()[view.menu.screen][view.menu.cursor];
    }

    static int[][] menuItems() {
        return (int[][]) field(view.menu, "menuItems");
    }

    static boolean menuIdle() {
        // Reads private fields by name, so renaming dirX or dirY in GameView's menu breaks every
        // menu step.
        return (Integer) field(view.menu, "dirX") == 0 && (Integer) field(view.menu, "dirY") == 0;
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared by the object's own class, not inherited
            // ones.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static GameScreen stage() {
        return view.stage;
    }

    /** Waits for a level to be playing */
    static void awaitPlaying() {
        await("a level is playing", () -> view.state == 16 && stage() != null && stage().state == 12 && Sprite2.hero != null);
    }

    /** Plays as a player would: walks on, lines up with the nearest enemy, barrel or pickup and strikes (a three-blow chain at enemies, the hammer blow at bosses), continuing after a game over, until done */
    static void play(String what, BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out playing until " + what + where());
            GameScreen stage = stage();
            Sprite2 hero = Sprite2.hero;
            // Waits while no level is running, for example between levels or after a game over.
            if (view.state != 16 || stage == null || hero == null || Sprite2.actors == null) { sleep(50); continue; }
            // SOFT_RIGHT moves past states 3 and 18. State 3 is the briefing, as the story tests
            // show.
            if (stage.state == 18 || stage.state == 3) { press(SOFT_RIGHT); continue; }
            // FIRE in state 5, the game over, continues the run.
            if (stage.state == 5) { press(FIRE); continue; }
            // Hero state 3 is the run (see CombosTest). FIRE is pressed during it.
            if (stage.state == 12 && !Sprite2.scripted && hero.state == 3) { press(FIRE); continue; }
            // && binds before ||, so the player acts only when the hero's state is 0 or 1.
            if (stage.state != 12 || Sprite2.scripted || hero.state != 0 && hero.state != 1) { sleep(50); continue; }
            Sprite2 target = nearestTarget(stage, hero);
            if (target == null) { hold(RIGHT, 200); continue; }
            // Fixed point to pixels: posX >> 10.
            int dx = (target.posX - hero.posX) >> 10, dy = (target.posY - hero.posY) >> 10;
            // The row is matched first, holding 9 ms per pixel up to 250 ms (dy 20 gives 180 ms).
            // Then the reach is matched, 32 px for kind 119 and 50 for the rest, holding (|dx| -
            // 30) * 9 ms kept within 30 to 300 (dx 60 gives 270 ms). Then the hero turns to face
            // the target. Then it strikes: one FIRE for kinds 17 and 119, the UP, UP hammer blow
            // for 18 and up, and a three-blow chain for the rest.
            if (Math.abs(dy) > 6) hold(dy > 0 ? DOWN : UP, Math.min(250, Math.abs(dy) * 9));
            else if (Math.abs(dx) > (target.kind == 119 ? 32 : 50)) hold(dx > 0 ? RIGHT : LEFT, Math.min(300, Math.max(30, (Math.abs(dx) - 30) * 9)));
            else if ((dx > 0 ? 0 : 1) != hero.facing) hold(dx > 0 ? RIGHT : LEFT, 30);
            else if (target.kind == 17 || target.kind == 119) press(FIRE);
            else if (target.kind >= 18) combo(UP, UP);
            else press(FIRE, FIRE, FIRE);
        }
    }

    /** Where the game stood, for a failure's message */
    static String where() {
        Sprite2 boss = Sprite2.boss, hero = Sprite2.hero;
        return "; screen " + view.state + ", stage " + (stage() == null ? "none" : stage().state + ", camera " + stage().cameraX) + ", lives " + Sprite2.livesLeft
            + (hero == null ? "" : ", hero x " + (hero.posX >> 10) + " state " + hero.state) + (boss == null ? "" : ", boss x " + (boss.posX >> 10) + " state " + boss.state + " health " + boss.health);
    }

    static Sprite2 nearestTarget(GameScreen stage, Sprite2 hero) {
        Sprite2 best = null;
        int bestDistance = Integer.MAX_VALUE;
        // Copied into a new list, so Sprite2.actors is never changed. Pickups are read only up to
        // pickupCount.
        java.util.List<Sprite2> all = new java.util.ArrayList<>(java.util.Arrays.asList(Sprite2.actors));
        if (Sprite2.auxSprites != null) all.addAll(java.util.Arrays.asList(Sprite2.auxSprites));
        for (int i = 0; i < Sprite2.pickupCount; i++) all.add(Sprite2.pickups[i]);
        for (Sprite2 s : all) {
            // Kind 0 is the hero, as Levels writes it.
            if (s == null || !s.active || !s.enabled || s.kind == 0 || s.state == 12 || s.state == 16) continue;
            int x = s.posX >> 10;
            // Only targets within the view plus a 20 px margin.
            if (x < stage.cameraX - 20 || x > stage.cameraX + GameView.viewWidth + 20) continue;
            // && binds first: kind 21 is always skipped, kind 22 only when taller than 28.
            if (s.kind == 21 || s.kind == 22 && s.height > 28) continue;
            // Vertical gaps count four times, because the player lines up rows first.
            int distance = Math.abs(s.posX - hero.posX) + 4 * Math.abs(s.posY - hero.posY);
            // Kinds 17 and 119 count 40 px farther, so an enemy at the same distance is chosen
            // first.
            if (s.kind == 17 || s.kind == 119) distance += 40 << 10;
            if (distance < bestDistance) { best = s; bestDistance = distance; }
        }
        return best;
    }

    /** Progress as the game saves it: current level, highest level, gold, lives left */
    static void savedProgress(int level, int highest, int gold, int lives) {
        // The settings slots the game saves: 5 current level, 9 highest level, 11 gold, 0 lives.
        GameView.settings[5] = level;
        GameView.settings[9] = highest;
        GameView.settings[11] = gold;
        GameView.settings[0] = lives;
        GameView.saveSettings(false);
    }

    /** From the main menu: Play, to the game modes that the saved progress opens */
    static void toGameModes() {
        choose(19);
        await("the game-mode menu", () -> view.menu.screen == 1 && menuIdle());
    }

    /** From the main menu: Play, Story, to continue or a new game */
    static void toStoryMenu() {
        toGameModes();
        choose(70);
        await("continue or new game", () -> view.menu.screen == 8 && menuIdle());
    }

    /** From the main menu: Play, Story, Continue */
    static void continueStory() {
        toStoryMenu();
        choose(48);
    }

    /** Opens the pause menu and picks an item, moving down to it */
    static void pauseMenu(int item) {
        // Opens the pause menu only from a running level. A stage already paused (state 6) is used
        // as it is.
        if (stage().state == 12) press(SOFT_RIGHT);
        await("the pause menu", () -> stage().state == 6);
        int[] items = (int[]) field(stage(), "menuItems");
        // Moves down at most 6 times. If the item is not found, FIRE picks whatever is selected.
        for (int i = 0; i < 6 && items[(Integer) field(stage(), "selectedSlot")] != item; i++) press(DOWN);
        press(FIRE);
    }
}

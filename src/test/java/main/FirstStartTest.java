/*
 * A first start asks for the language, then for sound. Down picks German, which shows in its
 * strings and in settings[12] being 1; up and fire then set settings[13] to 1, and the splash
 * leads to the German main menu.
 */
package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FirstStartTest extends Harness {
    @Test
    public void asksLanguageThenSoundThenShowsSplashAndMenu() {
        await("the language question", () -> view.state == 72);
        press(DOWN);
        pressUntil(FIRE, "the sound question", () -> view.state == 70);
        assertEquals("Deutsch", GameView.getString(31));
        assertEquals("Ton an", GameView.getString(25));
        assertEquals(1, GameView.settings[12]);
        press(UP);
        pressUntil(FIRE, "the sound question is answered", () -> view.state != 70);
        await("the splash", () -> view.state == 64);
        assertEquals(1, GameView.settings[13]);
        await("the main menu", () -> view.state == 32 && view.menu.ready);
        assertEquals("Spielen", GameView.getString(currentItem()));
    }
}

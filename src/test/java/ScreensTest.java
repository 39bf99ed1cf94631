/*
 * Walks the menu, shop, settings and exit screens with key presses on the shared screen, checking
 * state numbers, notices, records and the music player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * GameScreen's screens, played with keys: menu, shop, settings and the exit.
 */
public class ScreensTest {

    BattleScreen screen;

    @Before
    public void startPhone() throws Exception {
        screen = Phone.start();
    }

    @Test
    public void newRunBuysAndSailsIntoLevelOne() {
        Phone.sail();
        assertEquals(15, screen.getState());
        assertEquals(1, GameScreen.level);
        // 30 less a ship of 20 and ammo of 4.
        assertEquals(6, GameUtil.records[4]);
        assertEquals(50, GameUtil.records[2]);
        Phone.press(Phone.FIRE);
        assertEquals(1, screen.getState());
        Phone.frames(14);
        assertEquals(4, screen.getState());
    }

    @Test
    public void shopRefusesWhatTheMoneyDoesNotCoverAndSailingWithoutAmmo() {
        Phone.newRun();
        // Three downs select 战列舰 at 100, more than the 30 on hand.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertEquals(16, screen.getState());
        assertEquals("金币不足", screen.notice);
        assertEquals(30, GameUtil.records[4]);
        assertEquals(-1, GameUtil.records[0]);
        Phone.press(Phone.FIRE);
        assertEquals(5, screen.getState());
        // Back on row 0 the patrol boat (20) is bought; up from row 0 wraps to the sail row, which
        // is refused without ammo.
        Phone.press(Phone.UP, 3);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(16, screen.getState());
        assertEquals("请先购买战舰和炮弹", screen.notice);
    }

    @Test
    public void settingsChangeTheSoundAndTheNextBattlesDifficulty() {
        Phone.chooseMenuItem(2);
        assertEquals(6, screen.getState());
        Phone.press(Phone.FIRE);
        // The first FIRE flips sound; if that turned it off, a second press turns it on, so the
        // test works from either saved setting.
        if (GameUtil.settings[0] == 0) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(Player.STARTED, GameScreen.music.getState());
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.music.getState() != Player.STARTED);
        Phone.press(Phone.DOWN);
        // RIGHT steps the difficulty forward by one modulo 3.
        int _difficulty = (GameUtil.settings[1] + 1) % 3;
        Phone.press(Phone.RIGHT);
        assertEquals(_difficulty, GameUtil.settings[1]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, screen.getState());
        Phone.battle();
        assertEquals(3 + _difficulty, screen.enemyRange);
    }

    @Test
    public void exitAsksAndEndsTheMidletOnYes() {
        Phone.chooseMenuItem(5);
        assertEquals(13, screen.getState());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, screen.getState());
        // menuIndex is still 5 after the no, so the first FIRE reopens the exit question and the
        // second answers yes.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertNull(GameScreen.softKeyImages[0]);
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }
}

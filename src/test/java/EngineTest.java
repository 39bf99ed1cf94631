/*
 * Checks GameScreen's key masks, the loop stopping and restarting through the MIDlet's pause and
 * start, and a save read back by a freshly started screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * GameScreen's engine: keys, the phone's pause and resume, and the save.
 */
public class EngineTest {

    BattleScreen screen;

    @Before
    public void startPhone() throws Exception {
        screen = Phone.start();
    }

    @Test
    public void heldFireFiresOnceThenOnlyAfterANewPress() {
        Phone.battle();
        Phone.framesUntilLoaded();
        // Kept held, FIRE counts as a press only in the frame where it went down.
        screen.keyPressed(Phone.FIRE);
        Phone.frames(1);
        assertEquals(0, screen.loadedShots);
        // Still held: the next shot loads and stays loaded.
        Phone.frames(60);
        assertEquals(1, screen.loadedShots);
        screen.keyReleased(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(0, screen.loadedShots);
    }

    @Test
    public void phonePauseLeavesTheBattlePausedThenPlayable() throws Exception {
        Phone.battle();
        Phone.midlet.pauseApp();
        // The sleep lets the frame that may still be painting finish, so the counter stays still
        // afterwards.
        Thread.sleep(150);
        // Paused, the loop paints no more frames; the phone's restart starts it again.
        int _frame = GameUtil.frameCounter;
        Thread.sleep(300);
        assertEquals(_frame, GameUtil.frameCounter);
        Phone.midlet.startApp();
        Thread.sleep(300);
        assertTrue(GameUtil.frameCounter > _frame);
        Phone.stopLoop();
        // pause turned the battle's state 4 into 9, and any key leads back to 4.
        assertEquals(9, screen.getState());
        Phone.press(Phone.FIRE);
        assertEquals(4, screen.getState());
        Phone.framesUntilLoaded();
        Phone.press(Phone.FIRE);
        assertEquals(0, screen.loadedShots);
    }

    @Test
    public void savedRunIsThereAfterANewStart() throws Exception {
        Phone.newRun();
        Phone.press(Phone.FIRE);
        // The shop's right soft key saves and goes to the menu.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, screen.getState());
        for (int i = 0; i < GameUtil.records.length; i++) {
            // Zeroing the records in memory means the values checked next can only come from the
            // save.
            GameUtil.records[i] = 0;
        }
        // A new screen has started false, so its start loads the save.
        BattleScreen _started = new BattleScreen(Phone.midlet);
        _started.start();
        _started.pause();
        assertEquals(18, _started.getState());
        assertEquals(0, GameUtil.records[0]);
        // 30 less the ship's 20 leaves 10.
        assertEquals(10, GameUtil.records[4]);
    }
}

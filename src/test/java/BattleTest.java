/*
 * Plays battles in the emulated phone through Phone: each test sails a new run into level 1, then
 * checks shots, hits, the reward and the end of the run through the records and the state numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The battle: shots fly, hit or splash, and the battle ends in a win or a loss.
 */
public class BattleTest {

    BattleScreen screen;

    @Before
    public void startBattle() throws Exception {
        screen = Phone.start();
        Phone.battle();
        assertEquals(4, screen.getState());
    }

    @Test
    public void playerVolleyLowersEnemyHp() {
        Phone.framesUntilLoaded();
        int _shots = screen.loadedShots;
        Phone.press(Phone.FIRE);
        assertEquals(_shots, BattleScreen.playerBulletCount);
        // The enemy holds its course instead of evading, so the shots reach it.
        screen.enemyEvadeTimer = 0;
        Phone.frames(60);
        assertEquals(0, BattleScreen.playerBulletCount);
        // Example: two shots loaded leave 50 - 10 = 40 enemy HP.
        assertEquals(50 - 5 * _shots, GameUtil.enemyHp);
    }

    @Test
    public void enemyVolleyHitsAStandingPlayerAndMissesAMovedOne() {
        // Waits for an enemy volley to fly and then land while the player stands still; the ship
        // bought by sail starts at 50 HP.
        Phone.framesUntilEnemyBullets(true, 300);
        Phone.framesUntilEnemyBullets(false, 100);
        assertTrue(GameUtil.records[2] < 50);
        int _hp = GameUtil.records[2];
        Phone.framesUntilEnemyBullets(true, 300);
        // Holding left while the next volley flies moves the ship aside; 8000 hundredths is 80
        // pixels.
        screen.keyPressed(Phone.LEFT);
        Phone.framesUntilEnemyBullets(false, 100);
        screen.keyReleased(Phone.LEFT);
        assertTrue(BattleScreen.playerPosX < 8000);
        assertEquals(_hp, GameUtil.records[2]);
    }

    @Test
    public void wonBattleGivesTheRewardAndReturnsToTheShop() {
        int _money = GameUtil.records[4];
        GameUtil.enemyHp = 0;
        Phone.frames(60 + 2);
        assertEquals(10, screen.getState());
        Phone.press(Phone.FIRE);
        assertEquals(5, screen.getState());
        // The reward is 10 hundreds, and records[5] marks level 1 as passed.
        assertEquals(_money + 10, GameUtil.records[4]);
        assertEquals(1, GameUtil.records[5]);
    }

    @Test
    public void lostBattleGoesToTheShopWithMoneyElseEndsTheRun() {
        // 24 is the cheapest ship (20) plus the cheapest ammo (4); the loss then keeps the run
        // going, without a ship.
        GameUtil.records[4] = 24;
        GameUtil.records[2] = 0;
        Phone.frames(50);
        assertEquals(14, screen.getState());
        Phone.press(Phone.FIRE);
        assertEquals(5, screen.getState());
        assertEquals(-1, GameUtil.records[0]);
        assertEquals(0, GameUtil.records[10]);

        Phone.battle();
        // One hundred less ends the run: the menu (state 3), with records[10] set to 1.
        GameUtil.records[4] = 23;
        GameUtil.records[2] = 0;
        Phone.frames(50);
        Phone.press(Phone.FIRE);
        assertEquals(3, screen.getState());
        assertEquals(1, GameUtil.records[10]);
    }
}

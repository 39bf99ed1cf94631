/*
 * Drives the game without a real display: start runs the MIDlet once and stops its loop thread,
 * after which frames steps the game by calling paint on an off-screen 240 by 320 image. press
 * holds a key for exactly one frame, and the helpers chain menu, shop and briefing presses into a
 * battle. All tests share one MIDlet, one screen and the static game data, so each test starts
 * from whatever the last one left.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator's headless phone, as the phone starts it, and drives its
 * BattleScreen frame by frame with the device's key codes.
 */
final class Phone {

    /**
     * The device key codes, the same values as GameScreen.KEY_CODES.
     */
    static final int LEFT = -3, UP = -1, RIGHT = -4, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameMIDlet midlet;
    static BattleScreen screen;
    static Graphics graphics;

    /**
     * Starts the MIDlet once for all tests, then stops the frame loop so that each test steps the
     * frames itself.
     */
    static synchronized BattleScreen start() throws InterruptedException {
        if (screen == null) {
            // The memory record store keeps saves only for as long as the JVM runs.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device",
                    "org/microemu/device/large/device.xml", "GameMIDlet"});
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            // The display may not show the screen yet, so this polls up to 100 times, 20 ms apart.
            for (int i = 0; i < 100 && screen == null; i++) {
                screen = (BattleScreen) Display.getDisplay(midlet).getCurrent();
                Thread.sleep(20);
            }
            // Off-screen graphics let frames paint without going through the display.
            graphics = Image.createImage(240, 320).getGraphics();
        }
        stopLoop();
        return screen;
    }

    /**
     * Stops the frame loop and waits for the frame it may still be painting.
     */
    static void stopLoop() throws InterruptedException {
        screen.pause();
        // 150 ms is longer than one 70 ms frame.
        Thread.sleep(150);
        // Once the exit test has ended the MIDlet, its display paints nothing more.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            screen.serviceRepaints();
        }
        // Keys pressed during the wait are dropped.
        screen.clearKeys();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // The frame counter is advanced as run does, then the frame is painted on this thread.
            GameUtil.frameCounter++;
            screen.paint(graphics);
        }
    }

    /**
     * Presses a key, paints one frame while it is held, and releases it.
     */
    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        frames(1);
        screen.keyReleased(keyCode);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /**
     * Chooses the item at index of the main menu.
     */
    static void chooseMenuItem(int index) {
        screen.setState((byte) 3);
        screen.menuMode = 0;
        screen.menuIndex = index;
        press(FIRE);
    }

    /**
     * From the main menu, a new run (over the saved one) opens the shop.
     */
    static void newRun() {
        chooseMenuItem(0);
        // State 12 is the overwrite question shown when a continuable save exists; FIRE answers
        // yes.
        if (screen.getState() == 12) {
            press(FIRE);
        }
    }

    /**
     * A new run buys the first ship and the first ammo, and sails to the briefing.
     */
    static void sail() {
        newRun();
        // FIRE buys ship 0, DOWN 4 reaches ammo row 4, and DOWN 6 reaches the sail row 10.
        press(FIRE);
        press(DOWN, 4);
        press(FIRE);
        press(DOWN, 6);
        press(FIRE);
    }

    /**
     * Sails, loads the level and starts the battle (phase 1).
     */
    static void battle() {
        sail();
        press(FIRE);
        frames(14 + 10);
        press(FIRE);
        frames(1);
    }

    /**
     * Paints frames until a shot is loaded; the reload left from an earlier battle may still run.
     */
    static void framesUntilLoaded() {
        // At most 60 frames.
        for (int i = 0; i < 60 && screen.loadedShots == 0; i++) {
            frames(1);
        }
    }

    /**
     * Paints frames until enemy shots are in the air (flying) or none is, at most limit frames.
     */
    static void framesUntilEnemyBullets(boolean flying, int limit) {
        // Stops as soon as whether enemy shots exist matches flying.
        for (int i = 0; i < limit && (BattleScreen.enemyBulletCount > 0) != flying; i++) {
            frames(1);
        }
    }
}

/*
 * Holds the run's save data and settings as static arrays shared by every screen, together with
 * one shared random generator, image loading that yields null on failure, and outlined text
 * drawing.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 全局存档数据、随机数、图片加载与描边文字。
 */
public final class GameUtil {

    // [0] 战舰类型 0-3 (-1 无), [1] 炮弹类型 0-3 (-1 无), [2] 血 (-1 无), [3] 装填升级 0-2,
    // [4] 金钱 (百金币, 最多 999), [5]-[9] 第1-5关已通过, [10] 本局结束
    public static int[] records = new int[11];
    // [0] 声音 1 开 / 0 关, [1] 难度 0-2
    public static int[] settings = {1, 0};
    public static int enemyHp;
    public static int frameCounter;
    private static final Random random = new Random();

    /**
     * Never negative: the sign bit is shifted out.
     */
    public static int nextRandom() {
        // Shifting nextInt's full range right by one gives 0 to 2^31 - 1.
        return random.nextInt() >>> 1;
    }

    /**
     * Both ends are included.
     */
    public static int randomInt(int min, int max) {
        // Example: randomInt(3, 5) is 3 plus a value modulo 3, so 3, 4 or 5.
        return min + nextRandom() % (max - min + 1);
    }

    /**
     * Returns null when the image cannot be loaded.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The text is drawn in colour over a one-pixel outline in outlineColour.
     */
    public static void drawText(Graphics g, String text, int x, int y, int colour, int outlineColour, int anchor) {
        // Four copies offset by one pixel form the outline before the main text covers their
        // centre.
        g.setColor(outlineColour);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }
}

/*
 * Draws one frame from a horizontal strip of equal-width frames, placed by a chosen anchor point,
 * and keeps its own frame and tick counters to animate.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 横排多帧的动画图片，以锚点定位绘制。
 */
public final class Sprite {

    Image image;
    int frameCount;
    int anchorX;
    int anchorY;
    int frame = 0;
    int tick = 0;

    public Sprite(String path, int frameCount, int anchorX, int anchorY) {
        image = GameUtil.loadImage(path);
        this.frameCount = frameCount;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    /**
     * Steps a frame on every call.
     */
    public void draw(Graphics g, int x, int y) {
        drawAnimated(g, x, y, 1);
    }

    /**
     * Steps a frame every delay calls.
     */
    public void drawAnimated(Graphics g, int x, int y, int delay) {
        // The counters belong to the Sprite, so every caller drawing the same instance steps the
        // same animation; with delay 3 the frame changes every third call.
        drawFrame(frame, g, x, y);
        if (++tick >= delay) {
            tick = 0;
            frame = (frame + 1) % frameCount;
        }
    }

    /**
     * The point (anchorX, anchorY) of the frame is placed at (x, y).
     */
    public void drawFrame(int frame, Graphics g, int x, int y) {
        if (image == null) {
            return;
        }
        // Example: a 96-pixel strip of 4 frames has 24-pixel frames, and frame 2 starts at x 48.
        int _width = image.getWidth() / frameCount;
        g.drawRegion(image, frame * _width, 0, _width, image.getHeight(), 0, x - anchorX, y - anchorY,
                Graphics.TOP | Graphics.LEFT);
    }
}

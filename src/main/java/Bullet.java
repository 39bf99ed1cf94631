/*
 * Moves one shell in hundredths of a pixel on each update until it reaches the target's row, then
 * decides hit or splash against the target ship's half-width. After landing it counts down life
 * while the effect shows. Target positions, ship tables, damage calls and effect sprites all come
 * from BattleScreen's static fields.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 一发炮弹：沿角度飞行，到达目标所在行时命中或落水，显示效果后结束。
 */
public final class Bullet {

    // 位置与速度以百分之一像素计
    int posX;
    int posY;
    int speedX;
    int speedY;
    byte type;
    byte damage;
    boolean fromPlayer;
    // 0 飞行中, 1 命中, 2 落水
    byte result = 0;
    // 落点效果显示的帧数，到 0 时 BattleScreen 释放该发炮弹
    byte life = 8;

    public Bullet(int x, int y, byte type, byte damage, int speed, int angle, boolean fromPlayer) {
        posX = x;
        posY = y;
        this.type = type;
        this.damage = damage;
        this.fromPlayer = fromPlayer;
        // 270 is up the screen and 90 down.
        double _radians = Math.toRadians(angle);
        // Example: speed 500 at angle 270 gives a cosine that truncates to 0 and a sine of -1, so
        // speedY is -500, five pixels up per update.
        speedX = (int) (speed * Math.cos(_radians));
        speedY = (int) (speed * Math.sin(_radians));
    }

    public void update() {
        // Once landed the shell neither moves nor checks again, so land, and the damage it deals,
        // runs only once per shell.
        if (result != 0) {
            life--;
            return;
        }
        posX += speedX;
        posY += speedY;
        // A player shot lands on the enemy's row, an enemy shot on the player's. It hits when it
        // is within the target ship's half-width, sprite parameter [2] of its table row.
        if (fromPlayer && posY <= BattleScreen.enemyPosY) {
            land(BattleScreen.enemyPosX, BattleScreen.enemyTable[GameScreen.level - 1][2]);
        } else if (!fromPlayer && posY >= BattleScreen.playerPosY) {
            land(BattleScreen.playerPosX, BattleScreen.playerTable[GameUtil.records[0]][2]);
        }
    }

    private void land(int _targetX, int _halfWidth) {
        // The half-width is in pixels, so it is scaled by 100 to match posX: with half-width 20, a
        // gap of 1500 (15 px) hits and a gap of 2500 splashes.
        if (Math.abs(posX - _targetX) > _halfWidth * 100) {
            result = 2;
        } else {
            result = 1;
            if (fromPlayer) {
                BattleScreen.damageEnemy(damage);
            } else {
                BattleScreen.damagePlayer(damage);
            }
        }
    }

    /**
     * Draws the shot while it flies, then the burst on a hit or the splash on a miss: the far
     * splash for a player shot, the near one for an enemy shot.
     */
    public void draw(Graphics g, Sprite sprite) {
        if (result == 1) {
            sprite = BattleScreen.burstSprites[0];
        } else if (result == 2) {
            sprite = BattleScreen.burstSprites[fromPlayer ? 1 : 2];
        }
        // Positions are divided by 100 to draw in whole pixels.
        sprite.draw(g, posX / 100, posY / 100);
    }
}

/*
 * Runs one battle screen frame per paint call. paint picks a draw routine by screen state; in the
 * battle state, runBattle handles the menu and pause keys, draws the scene, then advances the
 * player, the enemy, the scrolling and the bullets while phase is 1. Positions are in hundredths
 * of a pixel, where x 12000 is the screen centre, and are divided by 100 when drawn. Loading calls
 * loadSpriteGroup one step per frame, and then initBattle builds muzzle offsets and sprites from
 * the rows of playerTable and enemyTable. Bullets live in two pools of 8 whose counts must equal
 * their non-null slots, and a side at or below zero hit points for long enough opens the win or
 * lose screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 处理战斗界面的场景、角色与弹幕更新的游戏屏幕逻辑。
 */
public final class BattleScreen extends GameScreen {

    Image backImage;
    Image frontImage;
    Sprite flashSprite;
    /**
     * Index 0 is drawn beside the player and index 1 beside the enemy, each placed by columns 7
     * and 8 of its table row.
     */
    Sprite[] sprayEffects = new Sprite[2];
    Sprite enemySprite;
    Sprite playerSprite;
    Sprite[] bulletSprites = new Sprite[4];
    Image hudBar;
    Image[] ammoImages = new Image[5];
    /**
     * Index 3 is drawn over a damaged player and index 4 over a damaged enemy; being static, the
     * array is shared by every instance.
     */
    public static Sprite[] burstSprites = new Sprite[5];
    Image enemyHpIcon;
    Image playerHpIcon;
    Image bloodImage;
    /**
     * Horizontal background scroll in pixels, kept in 0..239 by scrollBackground.
     */
    int scrollX = 0;
    /**
     * Offset from the screen centre in hundredths of a pixel; enemyPosX is 12000 plus this value.
     */
    int enemyOffsetX = 0;
    /**
     * Same scale as enemyOffsetX; updatePlayer only lets it move while the player's pixel x is
     * between 20 and 220.
     */
    int playerOffsetX = 0;
    /**
     * Static so other code can read the current positions; refreshed each frame from the offsets
     * while the side is alive.
     */
    public static int playerPosX;
    public static int playerPosY;
    public static int enemyPosX;
    public static int enemyPosY;
    /**
     * Set to 3, 4 or 5 by initBattle from settings[1]. It is the gap in pixels the enemy keeps
     * before drifting toward the player, the divisor for the drift's random check, and part of the
     * evade time.
     */
    byte enemyRange = 3;
    /**
     * Frames of evasion left after a player volley; at 0 updateEnemy drifts instead of evading.
     */
    byte enemyEvadeTimer = 0;
    /**
     * Frames until the next shot is loaded, restarted from column 5 of the player row less the
     * reload bonus.
     */
    byte playerReloadTimer = 0;
    /**
     * Shots ready to fire, from 0 up to maxShots; a volley releases all of them at once.
     */
    byte loadedShots;
    /**
     * 2, 4, 5 or 6 by player type, matching the muzzle count of that playerTable row, so every
     * loaded shot has a muzzle to index.
     */
    byte maxShots = 0;
    /**
     * Set to 40 on entering the win or lose screen and counted down every second frame by those
     * screens.
     */
    byte resultTimer = 0;
    /**
     * Fixed pools of 8 slots, where null means free. The counts below must equal the number of
     * non-null slots, because updateBullets and drawBullets stop scanning once they have seen that
     * many.
     */
    public static Bullet[] playerBullets = new Bullet[8];
    public static Bullet[] enemyBullets = new Bullet[8];
    public static byte enemyBulletCount = 0;
    public static byte playerBulletCount = 0;
    /**
     * Muzzle offsets in hundredths of a pixel, one x/y pair per muzzle, built by loadLevelData
     * from the pairs that start at column 9 of the table row.
     */
    public short[] playerMuzzleX;
    public short[] playerMuzzleY;
    public short[] enemyMuzzleX;
    public short[] enemyMuzzleY;
    /**
     * Shots in the current enemy volley; it is 0 until planEnemyVolley first runs, so the first
     * volley fires nothing.
     */
    byte enemyShotCount;
    byte enemyMaxShots;
    /**
     * Frames until the next enemy volley; at 0 the volley fires and a new shot count and delay are
     * chosen.
     */
    int enemyVolleyTimer;
    int[] playerConfig;
    int[] enemyConfig;
    /**
     * Frames since that side's hit points fell to 0 or below; they drive the death drawing and
     * open the result screen at 60 for the enemy and 50 for the player.
     */
    byte enemyDeadTimer;
    byte playerDeadTimer;
    /**
     * Frames to wait in phase 3 before a key press may start the battle.
     */
    byte startDelay = 0;
    // [1] y偏移, [2]-[3] 精灵参数, [4] 血, [5] 装填间隔, [6] 速度, [7] 特效x, [8] 特效y, [9]起 炮口x/炮口y
    static final int[][] playerTable = {
            {14, 6, 18, 21, 50, 50, 250, -16, 5, 6, -6, -6, -6},
            {14, 3, 19, 26, 100, 50, 500, -17, 3, 3, -1, -4, -1, 10, -1, -11, -1},
            {19, 7, 28, 56, 250, 50, 350, -13, 7, 0, 0, -7, 0, 7, 0, -14, 0, 14, 0},
            {22, 6, 31, 53, 400, 50, 300, -9, 6, 5, 0, -3, 0, 13, 0, -11, 0, 21, 0, -19, 0}};
    // [2]-[3] 精灵参数, [4] 血, [5] 齐射间隔, [6] 速度, [7] 特效x, [8] 特效y, [9]起 炮口x/炮口y
    static final int[][] enemyTable = {
            {10, 4, 13, 15, 50, 50, 250, -11, 4, 5, 2, -5, 2},
            {11, 3, 14, 19, 100, 30, 500, -8, 4, 3, 0, -3, 0, 9, 0, -9, 0},
            {13, 6, 18, 36, 250, 30, 350, -7, 6, 1, 2, 0, 0, 6, 2, -4, 2, 11, 2, -9, 2},
            {13, 4, 17, 29, 400, 30, 300, -8, 4, 3, -1, -1, -1, 7, -1, -5, -1, 11, -1, -9, -1},
            {22, 11, 25, 46, 500, 20, 250, -2, 10, 3, 2, -3, 2, 9, 2, -9, 2, 15, 2, -15, 2, 21, 2, -21, 2}};
    // 伤害， 速度
    final byte[][] bulletTable = {{5, 2}, {10, 3}, {15, 3}, {20, 4}};
    /**
     * Battle phase: 3 waits out startDelay and then a key, 0 waits for a key and goes to 3, and 1
     * runs the simulation.
     */
    byte phase = 3;
    /**
     * Coins for the current level, in hundreds as displayed; recomputed every frame by drawWin.
     */
    byte reward = 0;

    public BattleScreen(GameMIDlet midlet) {
        super(midlet);
    }

    /**
     * Draws one frame for the current screen state, and states not listed draw nothing. Any
     * exception ends the frame quietly.
     */
    public final void paint(Graphics g) {
        try {
            g.setFont(gameFont);
            g.setClip(0, 0, 240, 320);
            switch (getState()) {
                case 1:
                    drawLoading(g);
                    break;
                case 3:
                    drawMenu(g);
                    break;
                case 4:
                    runBattle(g);
                    break;
                case 5:
                    drawShop(g);
                    break;
                case 6:
                    drawSettings(g);
                    break;
                case 7:
                    drawHelp(g);
                    break;
                case 8:
                    drawAbout(g);
                    break;
                case 9:
                    drawPause(g);
                    break;
                case 10:
                    drawWin(g);
                    break;
                case 11:
                    drawTitle(g);
                    // The clip is reset so the soft-key label is drawn over the full screen,
                    // whatever drawTitle set.
                    g.setClip(0, 0, 240, 320);
                    if (softKeyToggle) {
                        g.drawImage(softKeyImages[0], 0, getHeight() - softKeyImages[0].getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(softKeyImages[1], 0, getHeight() - softKeyImages[1].getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 12:
                    drawNewRunConfirm(g);
                    break;
                case 13:
                    drawExitConfirm(g);
                    break;
                case 14:
                    drawLose(g);
                    break;
                case 15:
                    drawBriefing(g);
                    break;
                case 16:
                    drawShopNotice(g);
                    break;
                case 17:
                    drawLeaveBattleConfirm(g);
                    break;
                case 18:
                    drawSoundQuestion(g);
            }
        } catch (Exception ex) {
            return;
        } finally {
            // Runs on every path, including the exception path, so a press not consumed in this
            // frame is dropped instead of carried into the next.
            pressedKey = 0;
        }
    }

    /**
     * Resets both sides for a new battle at the current level and player type, so records[0] and
     * level must already be set because both index the tables. The enemy starts with full hit
     * points from column 4 of its row, while records[2] for the player is left unchanged. Ends in
     * phase 3, so a key press is needed before play starts.
     */
    private void initBattle() {
        switch (GameUtil.settings[1]) {
            case 0:
                enemyRange = 3;
                break;
            case 1:
                enemyRange = 4;
                break;
            case 2:
                enemyRange = 5;
                break;
        }
        scrollX = 0;
        enemyOffsetX = 0;
        playerOffsetX = 0;
        playerPosX = 12000;
        enemyPosX = 12000;
        enemyShotCount = 0;
        playerDeadTimer = 0;
        enemyDeadTimer = 0;
        resetPending = false;
        // The first volley comes after 30 to 60 frames; with enemyShotCount still 0 it fires
        // nothing and only schedules the next one.
        enemyVolleyTimer = GameUtil.randomInt(30, 60);
        GameUtil.enemyHp = enemyTable[level - 1][4];
        loadedShots = 0;
        switch (GameUtil.records[0]) {
            case 0:
                maxShots = 2;
                break;
            case 1:
                maxShots = 4;
                break;
            case 2:
                maxShots = 5;
                break;
            case 3:
                maxShots = 6;
                break;
        }
        loadLevelData();
        loadActors();
        setPhase((byte) 3);
    }

    /**
     * Copies the player and enemy rows into the muzzle arrays and empties both bullet pools.
     * Muzzle pairs start at column 9, so there are (length - 9) / 2 of them: playerTable row 1 has
     * 17 entries, giving 4 muzzles whose x values 3, -4, 10, -11 become 300, -400, 1000, -1100.
     */
    private void loadLevelData() {
        playerConfig = playerTable[GameUtil.records[0]];
        enemyConfig = enemyTable[level - 1];
        int _playerMuzzleCount = (playerConfig.length - 9) / 2;
        playerMuzzleX = new short[_playerMuzzleCount];
        playerMuzzleY = new short[_playerMuzzleCount];
        for (int i = 0; i < _playerMuzzleCount; i++) {
            playerMuzzleX[i] = (short) (playerConfig[9 + i * 2] * 100);
            playerMuzzleY[i] = (short) (playerConfig[10 + i * 2] * 100);
        }
        int _enemyMuzzleCount = (enemyConfig.length - 9) / 2;
        enemyMuzzleX = new short[_enemyMuzzleCount];
        enemyMuzzleY = new short[_enemyMuzzleCount];
        for (int i = 0; i < _enemyMuzzleCount; i++) {
            enemyMuzzleX[i] = (short) (enemyConfig[9 + i * 2] * 100);
            enemyMuzzleY[i] = (short) (enemyConfig[10 + i * 2] * 100);
        }
        // Clearing the slots and zeroing the counts together keeps each count equal to its
        // non-null slots.
        for (int i = 0; i < playerBullets.length; i++) {
            playerBullets[i] = null;
        }
        for (int i = 0; i < enemyBullets.length; i++) {
            enemyBullets[i] = null;
        }
        playerBulletCount = 0;
        enemyBulletCount = 0;
    }

    /**
     * Loads one group of images per loading step. Steps 5 to 11 load nothing and only advance the
     * progress bar, and step 12 sets loadingDone.
     */
    private void loadSpriteGroup(int step) {
        switch (step) {
            case 0:
                sprayEffects[0] = new Sprite("/pspray.png", 4, 41, 7);
                sprayEffects[1] = new Sprite("/espray.png", 4, 28, 5);
                break;
            case 1:
                bulletSprites[0] = new Sprite("/bullet0.png", 6, 5, 5);
                bulletSprites[1] = new Sprite("/bullet1.png", 6, 5, 5);
                bulletSprites[2] = new Sprite("/bullet2.png", 6, 5, 5);
                bulletSprites[3] = new Sprite("/bullet3.png", 6, 5, 5);
                break;
            case 2:
                ammoImages[0] = GameUtil.loadImage("/empty.png");
                ammoImages[1] = GameUtil.loadImage("/b0.png");
                ammoImages[2] = GameUtil.loadImage("/b1.png");
                ammoImages[3] = GameUtil.loadImage("/b2.png");
                ammoImages[4] = GameUtil.loadImage("/b3.png");
                hudBar = GameUtil.loadImage("/screen.png");
                break;
            case 3:
                burstSprites[0] = new Sprite("/burst.png", 4, 16, 16);
                burstSprites[1] = new Sprite("/bdownf.png", 4, 11, 8);
                burstSprites[2] = new Sprite("/bdown.png", 4, 22, 18);
                burstSprites[3] = new Sprite("/fire.png", 4, 10, 14);
                burstSprites[4] = new Sprite("/firef.png", 4, 5, 8);
                break;
            case 4:
                enemyHpIcon = GameUtil.loadImage("/ehp.png");
                playerHpIcon = GameUtil.loadImage("/php.png");
                bloodImage = GameUtil.loadImage("/blood.png");
                break;
            case 12:
                loadingDone = true;
                break;
        }
    }

    /**
     * Builds the player and enemy sprites from file names made from the player type and the level
     * index, so level 3 gives "/enemy2.png"; columns 2 and 3 of each row are passed as the last
     * two Sprite arguments. Only levels 1 to 3 load flashSprite, and drawSceneLayers only draws it
     * for levels 1 and 2.
     */
    private void loadActors() {
        frontImage = null;
        backImage = null;
        playerSprite = null;
        enemySprite = null;
        flashSprite = null;
        playerSprite = new Sprite(new StringBuffer("/player").append(GameUtil.records[0]).append(".png").toString(),
                2, playerTable[GameUtil.records[0]][2], playerTable[GameUtil.records[0]][3]);
        enemySprite = new Sprite(new StringBuffer("/enemy").append(level - 1).append(".png").toString(),
                2, enemyTable[level - 1][2], enemyTable[level - 1][3]);
        switch (level) {
            case 1:
            case 2:
                backImage = GameUtil.loadImage("/back0.png");
                frontImage = GameUtil.loadImage("/front0.png");
                flashSprite = new Sprite("/flash.png", 2, 88, 0);
                break;
            case 3:
                backImage = GameUtil.loadImage("/back1.png");
                frontImage = GameUtil.loadImage("/front0.png");
                flashSprite = new Sprite("/flash.png", 2, 88, 0);
                break;
            case 4:
            case 5:
                backImage = GameUtil.loadImage("/back1.png");
                frontImage = GameUtil.loadImage("/front1.png");
                break;
        }
    }

    /**
     * Called once per frame in state 1, each call loads the group for loadingStep and then
     * increments it. After step 12 sets loadingDone, the next call resets the step, runs
     * initBattle and switches to state 4, so loading spans 14 frames.
     */
    private void drawLoading(Graphics g) {
        if (loadingDone) {
            loadingStep = 0;
            initBattle();
            gameRunning = true;
            setState((byte) 4);
            return;
        }
        loadSpriteGroup(loadingStep++);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        // The bar grows by 10 pixels per step and stops at 100 pixels once loadingStep passes 10.
        g.fillRect(38, 180, 10 * (loadingStep > 10 ? 10 : loadingStep), 5);
    }

    /**
     * Handles presses seen by wasKeyPressed: key 17 opens the menu with menuMode 1 and key 18
     * opens the pause state. It returns true when the state changed, so runBattle skips drawing
     * that frame, and it returns false at once when no key is pending.
     */
    private boolean handleKeyPress() {
        if (pressedKey == 0) {
            return false;
        }
        if (wasKeyPressed((byte) 17)) {
            setState((byte) 3);
            menuMode = 1;
            return true;
        }
        if (wasKeyPressed((byte) 18)) {
            setState((byte) 9);
            return true;
        }
        return false;
    }

    /**
     * Entering phase 3 also starts a 10-frame delay, so no key press can start the battle before
     * those frames pass.
     */
    private void setPhase(byte newPhase) {
        phase = newPhase;
        switch (phase) {
            case 3:
                startDelay = 10;
                break;
        }
    }

    /**
     * Shows the win screen each frame. A key press marks the level won in records[level + 4], adds
     * reward to records[4] capped at 999, and opens the shop for levels 1 to 4. Winning level 5
     * instead sets records[10], clears the won flags in records 5 to 9, saves and returns to the
     * menu.
     */
    private void drawWin(Graphics g) {
        if (pressedKey != 0) {
            GameUtil.records[level + 4] = 1;
            GameUtil.records[4] += reward;
            if (GameUtil.records[4] >= 999) {
                GameUtil.records[4] = 999;
            }
            resultImage = null;
            if (level < 5) {
                saveGame();
                shopIndex = 0;
                shopOffset = 0;
                setState((byte) 5);
            } else {
                resetPending = true;
                GameUtil.records[10] = 1;
                for (int i = 5; i < 10; i++) {
                    GameUtil.records[i] = 0;
                }
                menuIndex = 0;
                saveGame();
                setState((byte) 3);
                rewardShown[level - 1] = true;
            }
        }
        // reward is set after the key check, so the amount added on a key press is the one set by
        // an earlier frame of this screen. Level 3 sets 25, which is shown as 2500 coins.
        switch (level) {
            case 1:
                reward = 10;
                break;
            case 2:
                reward = 20;
                break;
            case 3:
                reward = 25;
                break;
            case 4:
                reward = 35;
                break;
            case 5:
                reward = 0;
                break;
        }
        resultImage = GameUtil.loadImage("/win.png");
        g.drawImage(resultImage, 120, 50, Graphics.HCENTER | Graphics.VCENTER);
        if (level < 5) {
            GameUtil.drawText(g, "战斗获胜，缴获", 120, 80, 0xffffff, 0xff0000, Graphics.TOP | Graphics.HCENTER);
            GameUtil.drawText(g, new StringBuffer().append(reward * 100).append("枚金币").toString(), 120,
                    100, 0xffffff, 0xff0000, Graphics.TOP | Graphics.HCENTER);
        }
        GameUtil.drawText(g, "掠夺获得金钱和美女!", 120, 115, 0xffffff, 0xff0000, Graphics.TOP | Graphics.HCENTER);
        // resultTimer equals 40 only on the first frame after entry, so the level's reward image
        // is loaded once.
        if (resultTimer == 40) {
            switch (level) {
                case 1:
                    rewardImage = GameUtil.loadImage("/no_1.png");
                    break;
                case 2:
                    rewardImage = GameUtil.loadImage("/no_2.png");
                    break;
                case 3:
                    rewardImage = GameUtil.loadImage("/no_3.png");
                    break;
                case 4:
                    rewardImage = GameUtil.loadImage("/no_4.png");
                    break;
                case 5:
                    rewardImage = GameUtil.loadImage("/no_5.png");
                    break;
            }
        }
        // With the timer falling by one every second frame, it drops below 20 after 21 decrements,
        // about 42 frames, unless rewardShown marks this level. The timer stops at -50, so once
        // shown the image stays.
        if (resultTimer < 20 && !rewardShown[level - 1]) {
            g.drawImage(rewardImage, 0, 15, Graphics.TOP | Graphics.LEFT);
        }
        if (GameUtil.frameCounter % 2 == 0 && resultTimer > -50) {
            resultTimer--;
        }
    }

    /**
     * Shows the lose screen until a key is pressed or resultTimer, set to 40 on entry, reaches 0
     * after about 80 frames. With more than 23 in records[4], the player selection is cleared and
     * the shop opens; otherwise records[10] is set and the menu opens.
     */
    private void drawLose(Graphics g) {
        if (pressedKey != 0 || resultTimer == 0) {
            if (GameUtil.records[4] > 23) {
                resetPending = true;
                resetSelectionState();
                saveGame();
                shopIndex = 0;
                shopOffset = 0;
                setState((byte) 5);
            } else {
                gameRunning = false;
                GameUtil.records[10] = 1;
                resetPending = true;
                menuIndex = 0;
                saveGame();
                setState((byte) 3);
            }
        }
        // The lose image shows while the timer is above 0, but the prompt only while it is above
        // 10, which is roughly the first 60 frames.
        if (resultTimer > 0) {
            resultImage = GameUtil.loadImage("/lose.png");
            g.drawImage(resultImage, 120, 80, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (resultTimer > 10) {
            GameUtil.drawText(g, "按任意键继续", 120, getHeight() - 20, 0xffffff, 0xff0000, Graphics.TOP | Graphics.HCENTER);
        }
        if (GameUtil.frameCounter % 2 == 0) {
            resultTimer--;
        }
    }

    /**
     * records[0] indexes playerTable in initBattle, so after this it must be set again before
     * another battle starts.
     */
    private static void resetSelectionState() {
        GameUtil.records[0] = -1;
        GameUtil.records[1] = -1;
        GameUtil.records[2] = -1;
        GameUtil.records[3] = 0;
    }

    /**
     * The player moves first so updateEnemy compares against this frame's playerPosX; bullets move
     * last, after both sides have fired.
     */
    private void updateBattle() {
        updatePlayer();
        updateEnemy();
        scrollBackground();
        updateBullets();
    }

    /**
     * drawSceneLayers draws backImage at -scrollX and at 240 - scrollX, so wrapping at 240 keeps
     * the two copies side by side across the 240-pixel screen.
     */
    private void scrollBackground() {
        scrollX++;
        if (scrollX >= 240) {
            scrollX = 0;
        }
    }

    /**
     * When dead, the player counts playerDeadTimer to 50 and opens the lose screen. When alive, it
     * moves on keys 10 and 12, fires every loaded shot on key 14, and loads one shot each time the
     * reload timer reaches 0. The reload interval is column 5 of the row less records[3] times the
     * type's bonus: type 0 with records[3] of 2 gives 50 - 2 * 20 = 10 frames.
     */
    private void updatePlayer() {
        int _reloadBonus = 0;
        switch (GameUtil.records[0]) {
            case 0:
                _reloadBonus = 20;
                break;
            case 1:
                _reloadBonus = 15;
                break;
            case 2:
                _reloadBonus = 8;
                break;
            case 3:
                _reloadBonus = 5;
                break;
        }
        if (GameUtil.records[2] <= 0) {
            playerDeadTimer++;
            if (playerDeadTimer >= 50) {
                resultTimer = 40;
                setState((byte) 14);
                return;
            }
        } else {
            playerPosX = 12000 + playerOffsetX;
            playerPosY = (160 - playerTable[GameUtil.records[0]][1]) * 100;
            if (isKeyDown((byte) 10)) {
                if (120 + playerOffsetX / 100 > 20) {
                    // Left moves speed + 50 and right moves speed - 50 hundredths, so type 0 with
                    // speed 250 moves 3 pixels left or 2 pixels right per frame. The bound checks
                    // use the position before the step.
                    playerOffsetX -= playerTable[GameUtil.records[0]][6] + 50;
                }
            } else if (isKeyDown((byte) 12)) {
                if (120 + playerOffsetX / 100 < 220) {
                    playerOffsetX += playerTable[GameUtil.records[0]][6] - 50;
                }
            } else if (isKeyDown((byte) 14)) {
                if ((loadedShots >= 1) && phase == 1) {
                    for (int i = 0; i < loadedShots; i++) {
                        // Each loaded shot leaves from the muzzle with its index, fanned around
                        // angle 270 by 2 per index: shots 0 to 3 get 270, 272, 266 and 276. Each
                        // slot search starts again at slot 0.
                        spawnPlayerBullet(i, GameUtil.records[1], 270 + (i % 2 == 0 ? -i * 2 : i * 2), 0);
                    }
                    // Gives the enemy 33 to 35 frames of evasion after each player volley. While
                    // enemyEvadeTimer is above 0, updateEnemy runs its evasion branch.
                    enemyEvadeTimer = (byte) (30 + enemyRange);
                    loadedShots = 0;
                    // The reload timer restarts after a volley, so the next shot is loaded only
                    // after a full interval.
                    playerReloadTimer = (byte) (playerTable[GameUtil.records[0]][5] - GameUtil.records[3] * _reloadBonus);
                    clearKeys();
                }
            }
            // A positive timer ends the frame after one decrement, and a shot loads only when it
            // reads 0. Shots therefore arrive one per interval plus one frame, until maxShots is
            // reached.
            if (playerReloadTimer > 0) {
                playerReloadTimer--;
                return;
            } else if (playerReloadTimer == 0 && loadedShots < maxShots) {
                loadedShots++;
                playerReloadTimer = (byte) (playerTable[GameUtil.records[0]][5] - GameUtil.records[3] * _reloadBonus);
            }
        }
    }

    /**
     * When dead, the enemy counts enemyDeadTimer to 60 and opens the win screen. When alive, it
     * evades while enemyEvadeTimer runs, otherwise drifts toward the player, and fires a volley
     * whenever enemyVolleyTimer reaches 0. Step sizes come from column 6 of the level's row.
     */
    private void updateEnemy() {
        if (GameUtil.enemyHp <= 0) {
            enemyDeadTimer++;
            if (enemyDeadTimer >= 60) {
                resultTimer = 40;
                setState((byte) 10);
                return;
            }
        } else {
            enemyPosX = 12000 + enemyOffsetX;
            enemyPosY = 7000;
            // While evading, it backs away at half speed from a player up to 30 pixels to either
            // side, turning back at pixel x 30 or 210; at level 1, speed 250 makes each step 125
            // hundredths. An enemy at exactly the player's x picks a side at random.
            if (enemyEvadeTimer > 0) {
                enemyEvadeTimer--;
                if (enemyPosX - playerPosX > -3000 && enemyPosX < playerPosX && enemyPosX / 100 > 30) {
                    enemyOffsetX -= (enemyTable[level - 1][6] >> 1);
                } else if (enemyPosX / 100 <= 30) {
                    enemyOffsetX = enemyOffsetX + enemyTable[level - 1][6] - 50;
                } else if (enemyPosX - playerPosX < 3000 && enemyPosX > playerPosX && enemyPosX / 100 < 210) {
                    enemyOffsetX += (enemyTable[level - 1][6] >> 1);
                } else if (enemyPosX / 100 >= 210) {
                    enemyOffsetX -= enemyTable[level - 1][6] + 50;
                } else if (enemyPosX == playerPosX) {
                    if (GameUtil.nextRandom() % 2 == 0) {
                        enemyOffsetX -= enemyTable[level - 1][6] + 50;
                    } else {
                        enemyOffsetX = enemyOffsetX + enemyTable[level - 1][6] - 50;
                    }
                }
            } else {
                // Outside evasion, it steps toward the player only when at least enemyRange pixels
                // away and only on frames where nextRandom() % enemyRange is 0.
                if (enemyPosX <= playerPosX - enemyRange * 100 && GameUtil.nextRandom() % enemyRange == 0) {
                    enemyOffsetX = enemyOffsetX + enemyTable[level - 1][6] - 50;
                } else if (enemyPosX >= playerPosX + enemyRange * 100 && GameUtil.nextRandom() % enemyRange == 0) {
                    enemyOffsetX -= enemyTable[level - 1][6] + 50;
                }
            }
            if (enemyVolleyTimer == 0) {
                for (int i = 0; i < enemyShotCount; i++) {
                    // Level 5 uses bullet type 3 because bulletTable has only 4 rows; angles fan
                    // around 90 in the same pattern as the player's volley.
                    spawnEnemyBullet(i, (level == 5 ? 3 : level - 1), 90 + (i % 2 == 0 ? -i * 2 : i * 2), 0);
                }
                planEnemyVolley();
                return;
            } else if (enemyVolleyTimer > 0) {
                enemyVolleyTimer--;
                return;
            }
        }
    }

    /**
     * Picks the next volley: a random shot count up to 2, 4, 5, 6 or 8 for levels 1 to 5, then a
     * delay of shots times column 5 of the row. At level 2, 3 shots with interval 30 wait 90
     * frames.
     */
    private void planEnemyVolley() {
        switch (level) {
            case 1:
                enemyMaxShots = 2;
                break;
            case 2:
                enemyMaxShots = 4;
                break;
            case 3:
                enemyMaxShots = 5;
                break;
            case 4:
                enemyMaxShots = 6;
                break;
            case 5:
                enemyMaxShots = 8;
                break;
        }
        // enemyShotCount indexes enemyMuzzleX, so enemyMaxShots must not exceed that level's muzzle
        // count.
        enemyShotCount = (byte) GameUtil.randomInt(1, enemyMaxShots);
        enemyVolleyTimer = enemyShotCount * enemyTable[level - 1][5];
    }

    /**
     * The call order sets the layering: scenery, enemy, bullets, player, then the HUD on top.
     */
    private void drawBattle(Graphics g) {
        drawSceneLayers(g);
        drawEnemyEffects(g);
        drawBullets(g);
        drawPlayerEffects(g);
        drawHud(g);
    }

    /**
     * frontImage is drawn first at the top left, and the two scrolling copies of backImage are
     * drawn over it, bottom-aligned to y 320. The spray effects stop once the enemy has been dead
     * 35 frames or the player 20.
     */
    private void drawSceneLayers(Graphics g) {
        g.drawImage(frontImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(backImage, -scrollX, 320 - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(backImage, 240 - scrollX, 320 - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        if (enemyDeadTimer < 35) {
            sprayEffects[1].drawAnimated(g, 120 + enemyTable[level - 1][7] + enemyOffsetX / 100,
                    70 + enemyTable[level - 1][8], 4);
        }
        if (playerDeadTimer < 20) {
            sprayEffects[0].drawAnimated(g, 120 + playerTable[GameUtil.records[0]][7] + playerOffsetX / 100,
                    160 - playerTable[GameUtil.records[0]][1] + playerTable[GameUtil.records[0]][8], 4);
        }
        if (level <= 2) {
            flashSprite.drawAnimated(g, 120, 158 , 4);
        }
    }

    /**
     * Each loop stops once it has drawn as many bullets as that pool's count, which relies on the
     * count matching the non-null slots; with a count of 0, only slot 0 is examined.
     */
    private void drawBullets(Graphics g) {
        byte i = 0;
        byte _drawnCount = 0;
        while (i < playerBullets.length) {
            if (playerBullets[i] != null) {
                playerBullets[i].draw(g, bulletSprites[playerBullets[i].type]);
                _drawnCount++;
            }
            if (_drawnCount >= playerBulletCount) break;
            i++;
        }
        i = 0;
        _drawnCount = 0;
        while (i < enemyBullets.length) {
            if (enemyBullets[i] != null) {
                enemyBullets[i].draw(g, bulletSprites[enemyBullets[i].type]);
                _drawnCount++;
            }
            if (_drawnCount >= enemyBulletCount) return;
            i++;
        }
    }

    /**
     * When dead, the enemy is clipped at y 70 plus column 8 and frame 0 is drawn one pixel lower
     * per dead frame. When alive, burst sprite 4 is drawn at more points as hit points pass each
     * level's thresholds; at level 3 one point is added at 200, another at 120 and a third at 40.
     */
    private void drawEnemyEffects(Graphics g) {
        if (GameUtil.enemyHp <= 0) {
            g.setClip(0, 0, 240, 70 + enemyTable[level - 1][8]);
            enemySprite.drawFrame(0, g, enemyPosX / 100, 70 + enemyDeadTimer);
            return;
        } else {
            enemySprite.drawAnimated(g, enemyPosX / 100, 70 , 4);
            switch (level) {
                case 1:
                    if (GameUtil.enemyHp <= 30) {
                        burstSprites[4].draw(g, enemyPosX / 100 - 5, enemyPosY / 100 - 3);
                    }
                    if (GameUtil.enemyHp <= 10) {
                        burstSprites[4].draw(g, enemyPosX / 100, enemyPosY / 100);
                        return;
                    }
                    break;
                case 2:
                    if (GameUtil.enemyHp <= 70) {
                        burstSprites[4].draw(g, enemyPosX / 100 + 5, enemyPosY / 100 - 3);
                    }
                    if (GameUtil.enemyHp <= 30) {
                        burstSprites[4].draw(g, enemyPosX / 100, enemyPosY / 100);
                        return;
                    }
                    break;
                case 3:
                    if (GameUtil.enemyHp <= 200) {
                        burstSprites[4].draw(g, enemyPosX / 100 - 5, enemyPosY / 100 - 3);
                    }
                    if (GameUtil.enemyHp <= 120) {
                        burstSprites[4].draw(g, enemyPosX / 100 + 5, enemyPosY / 100 - 5);
                    }
                    if (GameUtil.enemyHp <= 40) {
                        burstSprites[4].draw(g, enemyPosX / 100, enemyPosY / 100);
                        return;
                    }
                    break;
                case 4:
                    if (GameUtil.enemyHp <= 250) {
                        burstSprites[4].draw(g, enemyPosX / 100 + 5, enemyPosY / 100 - 5);
                    }
                    if (GameUtil.enemyHp <= 150) {
                        burstSprites[4].draw(g, enemyPosX / 100 - 5, enemyPosY / 100 - 3);
                    }
                    if (GameUtil.enemyHp <= 50) {
                        burstSprites[4].draw(g, enemyPosX / 100, enemyPosY / 100);
                        return;
                    }
                    break;
                case 5:
                    if (GameUtil.enemyHp <= 300) {
                        burstSprites[4].draw(g, enemyPosX / 100 - 15, enemyPosY / 100);
                    }
                    if (GameUtil.enemyHp <= 150) {
                        burstSprites[4].draw(g, enemyPosX / 100 + 15, enemyPosY / 100 - 3);
                    }
                    if (GameUtil.enemyHp <= 50) {
                        burstSprites[4].draw(g, enemyPosX / 100, enemyPosY / 100 - 10);
                    }
                    break;
            }
        }
    }

    /**
     * Follows the same pattern with burst sprite 3 and thresholds by player type, with burst
     * positions jittered by randomInt on every frame. When dead, drawing is clipped to the band
     * from y 70 to 159 and frame 0 moves down one pixel per dead frame.
     */
    private void drawPlayerEffects(Graphics g) {
        if (GameUtil.records[2] <= 0) {
            g.setClip(0, 70, 240, 90);
            playerSprite.drawFrame(0, g, playerPosX / 100, 160 + playerDeadTimer);
            return;
        } else {
            playerSprite.drawAnimated(g, playerPosX / 100, 160 - playerTable[GameUtil.records[0]][1], 4);
            switch (GameUtil.records[0]) {
                case 0:
                    if (GameUtil.records[2] <= 30) {
                        burstSprites[3].draw(g, playerPosX / 100 - GameUtil.randomInt(3, 10), playerPosY / 100 - 5);
                    }
                    if (GameUtil.records[2] <= 10) {
                        burstSprites[3].draw(g, playerPosX / 100 + GameUtil.randomInt(5, 15),
                                playerPosY / 100 - 5 - GameUtil.randomInt(3, 10));
                    }
                    break;
                case 1:
                    if (GameUtil.records[2] <= 70) {
                        burstSprites[3].draw(g, playerPosX / 100 - GameUtil.randomInt(5, 10), playerPosY / 100 - 5);
                    }
                    if (GameUtil.records[2] <= 30) {
                        burstSprites[3].draw(g, playerPosX / 100 + GameUtil.randomInt(5, 15),
                                playerPosY / 100 - 5 - GameUtil.randomInt(3, 10));
                    }
                    break;
                case 2:
                    if (GameUtil.records[2] <= 200) {
                        burstSprites[3].draw(g, playerPosX / 100 - GameUtil.randomInt(10, 15), playerPosY / 100 - 5);
                    }
                    if (GameUtil.records[2] <= 120) {
                        burstSprites[3].draw(g, playerPosX / 100 + GameUtil.randomInt(5, 15),
                                playerPosY / 100 - 5 - GameUtil.randomInt(3, 10));
                    }
                    if (GameUtil.records[2] <= 40) {
                        burstSprites[3].draw(g, playerPosX / 100, playerPosY / 100 - GameUtil.randomInt(4, 16));
                        return;
                    }
                    break;
                case 3:
                    if (GameUtil.records[2] <= 300) {
                        burstSprites[3].draw(g, playerPosX / 100 - GameUtil.randomInt(10, 15), playerPosY / 100 - 5);
                    }
                    if (GameUtil.records[2] <= 200) {
                        burstSprites[3].draw(g, playerPosX / 100 + GameUtil.randomInt(5, 15),
                                playerPosY / 100 - 5 - GameUtil.randomInt(3, 10));
                    }
                    if (GameUtil.records[2] <= 100) {
                        burstSprites[3].draw(g, playerPosX / 100, playerPosY / 100 - GameUtil.randomInt(4, 16) + 5);
                    }
                    if (GameUtil.records[2] <= 40) {
                        burstSprites[3].draw(g, playerPosX / 100, playerPosY / 100 - 5);
                    }
                    break;
            }
        }
    }

    /**
     * Keys 17 and 18 held down open the menu or pause, then handleKeyPress checks presses, and any
     * of these ends the frame before drawing. Sound stops while settings[0] is 0. The scene is
     * drawn before updateBattle, so each frame shows the state from before that frame's update.
     */
    private void runBattle(Graphics g) {
        if (isKeyDown((byte) 17)) {
            setState((byte) 3);
            menuMode = 1;
            clearKeys();
            return;
        } else if (isKeyDown((byte) 18)) {
            setState((byte) 9);
            clearKeys();
            return;
        } else if (handleKeyPress()) {
            return;
        } else if (GameUtil.settings[0] == 0) {
            stopSound();
        }
        drawBattle(g);
        switch (phase) {
            case 0:
                if (pressedKey != 0) {
                    setPhase((byte) 3);
                }
                GameUtil.drawText(g, "按任意键开始", 120, 160, 0xffffff, 0xff0000, Graphics.TOP | Graphics.HCENTER);
                clearKeys();
                return;
            case 1:
                updateBattle();
                break;
            case 3:
                // The start prompt stays up while startDelay counts down its 10 frames; only a
                // press after that reaches phase 1, and clearKeys discards presses made during the
                // delay.
                g.setClip(0, 0, 240, 320);
                GameUtil.drawText(g, "按任意键开始", 120, 160, 0xffffff, 0xff0000, Graphics.TOP | Graphics.HCENTER);
                if (startDelay > 0) {
                    startDelay--;
                }
                if (startDelay == 0 && pressedKey != 0) {
                    setPhase((byte) 1);
                }
                clearKeys();
                break;
        }
    }

    /**
     * Bar widths are hit points scaled by level or player type so that a full bar is 50 pixels:
     * enemy hp 250 at level 3 divided by 5 gives 50, and player type 3 at 400 divided by 8 gives
     * 50. Clipping to that width and then drawing bloodImage shows only that much of it.
     */
    private void drawHud(Graphics g) {
        int _enemyBar = 0;
        int _playerBar = 0;
        switch (level) {
            case 1:
                _enemyBar = GameUtil.enemyHp;
                break;
            case 2:
                _enemyBar = GameUtil.enemyHp / 2;
                break;
            case 3:
                _enemyBar = GameUtil.enemyHp / 5;
                break;
            case 4:
                _enemyBar = GameUtil.enemyHp / 8;
                break;
            case 5:
                _enemyBar = GameUtil.enemyHp / 10;
                break;
        }
        switch (GameUtil.records[0]) {
            case 0:
                _playerBar = GameUtil.records[2];
                break;
            case 1:
                _playerBar = GameUtil.records[2] / 2;
                break;
            case 2:
                _playerBar = GameUtil.records[2] / 5;
                break;
            case 3:
                _playerBar = GameUtil.records[2] / 8;
                break;
        }
        if (GameUtil.enemyHp <= 0) {
            _enemyBar = 0;
        }
        if (GameUtil.records[2] <= 0) {
            _playerBar = 0;
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(hudBar, 0, getHeight() - 60, Graphics.TOP | Graphics.LEFT);
        // Empty icons mark every possible shot, and loaded icons are drawn 1 pixel right and up
        // over them. Loaded icons are picked by records[1] + 1, because index 0 is the empty icon.
        for (int i = 0; i < maxShots; i++) {
            g.drawImage(ammoImages[0], 3 + i * 18, getHeight() - 20, Graphics.BOTTOM | Graphics.LEFT);
        }
        for (int i = 0; i < loadedShots; i++) {
            g.drawImage(ammoImages[GameUtil.records[1] + 1], 4 + i * 18, getHeight() - 21, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.drawImage(enemyHpIcon, 1, 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(playerHpIcon, 1, 168, Graphics.TOP | Graphics.LEFT);
        g.setClip(36, 6, _enemyBar, 4);
        g.drawImage(bloodImage, 36, 6, Graphics.TOP | Graphics.LEFT);
        g.setClip(36, 173, _playerBar, 4);
        g.drawImage(bloodImage, 36, 173, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Moves every live bullet and frees those whose life reached 0, lowering the pool count for
     * each one freed. The scan stops when the survivors seen equal the count; since the count
     * already excludes freed bullets, no live slot past that point is skipped.
     */
    private static void updateBullets() {
        byte _activeCount = 0;
        for (int i = 0; i < playerBullets.length; i++) {
            if (playerBullets[i] != null) {
                playerBullets[i].update();
                if (playerBullets[i].life == 0) {
                    playerBullets[i] = null;
                    playerBulletCount--;
                } else {
                    _activeCount++;
                }
            }
            if (_activeCount >= playerBulletCount) break;
        }
        _activeCount = 0;
        for (int i = 0; i < enemyBullets.length; i++) {
            if (enemyBullets[i] != null) {
                enemyBullets[i].update();
                if (enemyBullets[i].life == 0) {
                    enemyBullets[i] = null;
                    enemyBulletCount--;
                } else {
                    _activeCount++;
                }
            }
            if (_activeCount >= enemyBulletCount) return;
        }
    }

    /**
     * No lower bound is applied, so hit points may go negative; the battle code tests for <= 0.
     * Being public and static, it can be called without this screen instance.
     */
    public static void damagePlayer(byte _amount) {
        GameUtil.records[2] -= _amount;
    }

    /**
     * Same as damagePlayer for GameUtil.enemyHp: it may go negative, and updateEnemy and
     * drawEnemyEffects test for <= 0.
     */
    public static void damageEnemy(byte _amount) {
        GameUtil.enemyHp -= _amount;
    }

    /**
     * Creates the bullet at the player's position plus the chosen muzzle offset, with damage from
     * bulletTable and speed scaled by 100, so type 2 moves at 300. It returns the slot used.
     */
    private int spawnPlayerBullet(int _muzzleIndex, int _bulletType, int _angle, int _slot) {
        // This searches for a free slot starting at _slot. With all 8 slots busy, the shot
        // is dropped and playerBullets.length is returned.
        while (_slot < playerBullets.length) {
            if (playerBullets[_slot] == null) {
                playerBullets[_slot] = new Bullet(playerPosX + playerMuzzleX[_muzzleIndex], playerPosY + playerMuzzleY[_muzzleIndex], (byte)_bulletType, bulletTable[_bulletType][0], bulletTable[_bulletType][1] * 100, _angle, true);
                playerBulletCount++;
                break;
            }
            _slot++;
        }
        return _slot;
    }

    /**
     * Enemy counterpart of spawnPlayerBullet, using the enemy position and muzzles and passing
     * false as the last Bullet argument; with all 8 slots busy it drops the shot and returns
     * enemyBullets.length.
     */
    private int spawnEnemyBullet(int _muzzleIndex, int _bulletType, int _angle, int _slot) {
        while (_slot < enemyBullets.length) {
            if (enemyBullets[_slot] == null) {
                enemyBullets[_slot] = new Bullet(enemyPosX + enemyMuzzleX[_muzzleIndex], enemyPosY + enemyMuzzleY[_muzzleIndex], (byte)_bulletType, bulletTable[_bulletType][0], bulletTable[_bulletType][1] * 100, _angle, false);
                enemyBulletCount++;
                break;
            }
            _slot++;
        }
        return _slot;
    }
}

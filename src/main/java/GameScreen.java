/*
 * Runs a roughly 70 ms frame loop that repaints the canvas and gathers keys into bit masks between
 * frames. It provides the menu, shop, settings, text, confirm and title screens, each of which
 * both draws and acts on the keys newly pressed since the last frame, then moves the state byte on
 * with setState. The run's data lives in GameUtil.records and GameUtil.settings, which saveGame
 * and loadGame write and read as one record-store record. start must run before the loop paints,
 * since it loads the font, the images and the save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 游戏屏幕基类：帧循环、按键、状态、菜单、商店、设置、存档与声音。
 */
public abstract class GameScreen extends Canvas implements Runnable {

    // 按键 10-18 的设备键码: 左, 上, 右, 下, 确定, *, #, 左软键, 右软键
    static final int[] KEY_CODES = {-3, -1, -4, -2, -5, '*', '#', -6, -7};
    /**
     * Menus pick these entries by index through MENUS, so their order must match the indices in
     * MENUS and MENU_STATES.
     */
    static final String[] MENU_ITEMS = {"开始游戏", "继续游戏", "游戏设置", "游戏帮助", "关于游戏", "退出游戏", "继续战斗",
            "返回主菜单"};
    // menuMode 0 主菜单, 1 战斗中的菜单: 各列出 MENU_ITEMS 中的项目
    static final byte[][] MENUS = {{0, 1, 2, 3, 4, 5}, {6, 2, 3, 7, 5}};
    // MENU_ITEMS 各项目通往的状态 (开始游戏与继续游戏另行处理)
    static final byte[] MENU_STATES = {0, 0, 6, 7, 8, 13, 4, 17};
    // 商店各行与价格 (百金币): 4 种战舰, 4 种炮弹, 修理, 装填升级, 出航
    static final String[] SHOP_ITEMS = {"巡逻艇", "驱逐舰", "巡洋舰", "战列舰", "普通弹", "穿甲弹", "高爆弹", "燃烧弹", "修理",
            "装填升级", "出航"};
    /**
     * Parallel to SHOP_ITEMS by index; buy chooses its effect from the index ranges 0-3, 4-7, 8, 9
     * and 10, so both arrays must keep this order.
     */
    static final int[] SHOP_PRICES = {20, 40, 70, 100, 4, 8, 12, 16, 5, 10, 0};
    /**
     * With 11 items and 6 visible rows, shopOffset stays between 0 and 5.
     */
    static final int SHOP_VISIBLE_ROWS = 6;
    static final String[] DIFFICULTY = {"简单", "普通", "困难"};
    // 新一局: 无战舰, 无炮弹, 30 百金币, 未通过任何一关
    static final int[] NEW_RUN = {-1, -1, -1, 0, 30, 0, 0, 0, 0, 0, 0};
    static final String STORE_NAME = "battlesave";

    GameMIDlet midlet;
    Font gameFont;
    static Image[] softKeyImages = new Image[2];
    static Image resultImage;
    static Image rewardImage;
    boolean[] rewardShown = new boolean[5];
    // 1-5, 出航时设为第一个未通过的关卡
    static int level = 1;
    // 自上一帧以来按下的键 (每键一位)，paint 每帧清零
    int pressedKey = 0;
    /**
     * Bits here stay set until the key is released or clearKeys runs, unlike pressedKey.
     */
    int heldKeys = 0;
    boolean loadingDone;
    int loadingStep = 0;
    boolean gameRunning;
    boolean resetPending;
    int menuMode = 0;
    int menuIndex = 0;
    int shopIndex = 0;
    int shopOffset = 0;
    int settingIndex = 0;
    boolean softKeyToggle;
    String notice;
    private byte state;
    private boolean started;
    /**
     * Set only after a save or a load succeeds; hasSavedRun requires it.
     */
    private boolean saved;
    /**
     * Volatile so that the loop thread sees pause clear it; run keeps going only while this field
     * names its own thread.
     */
    private volatile Thread loop;
    /**
     * One player shared by all screens; release closes it and playSound makes a new one when next
     * needed.
     */
    static Player music;

    public GameScreen(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public byte getState() {
        return state;
    }

    public void setState(byte newState) {
        state = newState;
    }

    /**
     * The first call loads the font, the soft-key images and the saved game; every call starts the
     * frame loop.
     */
    public void start() {
        // Later calls only restart the loop, so a second start keeps the current state and
        // records.
        if (!started) {
            started = true;
            gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            softKeyImages[0] = GameUtil.loadImage("/key0.png");
            softKeyImages[1] = GameUtil.loadImage("/key1.png");
            // NEW_RUN is copied in first, so without a save, or after a failed load, the records
            // hold a fresh run.
            System.arraycopy(NEW_RUN, 0, GameUtil.records, 0, NEW_RUN.length);
            loadGame();
            // Every first start begins in state 18, even when a save was loaded.
            setState((byte) 18);
        }
        startLoop();
    }

    public void pause() {
        // Clearing loop lets run leave its while loop after the frame it is on; the thread is not
        // interrupted.
        loop = null;
        stopSound();
        // Only a running battle (state 4) becomes the pause screen (state 9), so resuming returns
        // to that screen and not straight into play.
        if (state == 4) {
            setState((byte) 9);
        }
    }

    public void resume() {
        startLoop();
        playSound();
    }

    private void startLoop() {
        // While loop is set, start and resume add no second thread.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run() {
        Thread _self = Thread.currentThread();
        while (loop == _self) {
            long _frameStart = System.currentTimeMillis();
            GameUtil.frameCounter++;
            repaint();
            serviceRepaints();
            // Frames aim at 70 ms: a frame that took 20 ms sleeps 50 ms, and one that took 65 ms
            // or more still sleeps the minimum 5 ms.
            long _wait = 70 - (System.currentTimeMillis() - _frameStart);
            try {
                Thread.sleep(_wait > 5 ? _wait : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Static, so it frees the images and the player shared by every GameScreen instance.
     */
    public static void release() {
        if (music != null) {
            music.close();
            music = null;
        }
        softKeyImages[0] = null;
        softKeyImages[1] = null;
        resultImage = null;
        rewardImage = null;
    }

    // ---------------------------------------------------------------- 按键

    private static int keyNumber(int keyCode) {
        // Digit keys become numbers 0-9 from their character codes.
        if (keyCode >= '0' && keyCode <= '9') {
            return keyCode - '0';
        }
        // Entry i becomes number 10 + i; for example -5 at index 4 becomes 14, the FIRE number
        // used by yesPressed.
        for (int i = 0; i < KEY_CODES.length; i++) {
            if (KEY_CODES[i] == keyCode) {
                return 10 + i;
            }
        }
        // Unlisted codes give -1, which keyPressed and keyReleased ignore.
        return -1;
    }

    protected void keyPressed(int keyCode) {
        int _key = keyNumber(keyCode);
        if (_key >= 0) {
            // A bit set here lasts until pressedKey is next cleared, so a press released within
            // the same frame still counts once.
            pressedKey |= 1 << _key;
            heldKeys |= 1 << _key;
        }
    }

    protected void keyReleased(int keyCode) {
        int _key = keyNumber(keyCode);
        if (_key >= 0) {
            // Only heldKeys is cleared; the press stays recorded for the current frame.
            heldKeys &= ~(1 << _key);
        }
    }

    /**
     * key is a number from keyNumber: 10 left, 11 up, 12 right, 13 down, 14 FIRE, 17 left soft
     * key, 18 right soft key.
     */
    public boolean wasKeyPressed(byte key) {
        return (pressedKey & (1 << key)) != 0;
    }

    public boolean isKeyDown(byte key) {
        return (heldKeys & (1 << key)) != 0;
    }

    /**
     * A key still held must be pressed again to count.
     */
    public void clearKeys() {
        pressedKey = 0;
        heldKeys = 0;
    }

    // ---------------------------------------------------------------- 存档与声音

    public void saveGame() {
        // Writes the 11 record ints and then the 2 setting ints, 52 bytes; loadGame reads the same
        // order and count, so the two must change together.
        try {
            ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
            DataOutputStream _out = new DataOutputStream(_bytes);
            for (int i = 0; i < GameUtil.records.length; i++) {
                _out.writeInt(GameUtil.records[i]);
            }
            for (int i = 0; i < GameUtil.settings.length; i++) {
                _out.writeInt(GameUtil.settings[i]);
            }
            byte[] _data = _bytes.toByteArray();
            RecordStore _store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first save adds the record, which the store numbers 1; later saves overwrite
            // record 1.
            if (_store.getNumRecords() == 0) {
                _store.addRecord(_data, 0, _data.length);
            } else {
                _store.setRecord(1, _data, 0, _data.length);
            }
            _store.closeRecordStore();
            saved = true;
        } catch (Exception e) {
            // A failed save leaves the previous one in place.
        }
    }

    private void loadGame() {
        try {
            // Opening with create set makes an empty store on the first run, which then has no
            // records to read.
            RecordStore _store = RecordStore.openRecordStore(STORE_NAME, true);
            if (_store.getNumRecords() > 0) {
                DataInputStream _in = new DataInputStream(new ByteArrayInputStream(_store.getRecord(1)));
                for (int i = 0; i < GameUtil.records.length; i++) {
                    GameUtil.records[i] = _in.readInt();
                }
                for (int i = 0; i < GameUtil.settings.length; i++) {
                    GameUtil.settings[i] = _in.readInt();
                }
                saved = true;
            }
            _store.closeRecordStore();
        } catch (Exception e) {
            // Without a readable save the defaults stay.
        }
    }

    private boolean hasSavedRun() {
        // A nonzero records[10] marks an ended run, which 继续游戏 cannot take up and 开始游戏 replaces
        // without asking.
        return saved && GameUtil.records[10] == 0;
    }

    /**
     * Plays the looping music while sound is on. Media failures are ignored.
     */
    void playSound() {
        // settings[0] is 1 when sound is on.
        if (GameUtil.settings[0] != 1) {
            return;
        }
        try {
            if (music == null) {
                // The player is created once and kept; later calls only start it again.
                music = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
                music.setLoopCount(-1);
            }
            music.start();
        } catch (Exception e) {
            return;
        }
    }

    public void stopSound() {
        try {
            if (music != null) {
                music.stop();
            }
        } catch (Exception e) {
            return;
        }
    }

    // ---------------------------------------------------------------- 绘制辅助

    /**
     * Clears the screen and draws the title and the two soft-key labels.
     */
    private void drawScreen(Graphics g, String title, String leftLabel, String rightLabel) {
        // The screens assume a 240 by 320 display, so x 120 is its centre.
        g.setColor(0x002040);
        g.fillRect(0, 0, 240, 320);
        GameUtil.drawText(g, title, 120, 10, 0xffff00, 0x804000, Graphics.TOP | Graphics.HCENTER);
        if (leftLabel != null) {
            GameUtil.drawText(g, leftLabel, 3, 317, 0xffffff, 0, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightLabel != null) {
            GameUtil.drawText(g, rightLabel, 237, 317, 0xffffff, 0, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private void drawLine(Graphics g, String text, int y, boolean selected) {
        if (selected) {
            GameUtil.drawText(g, text, 120, y, 0xffff00, 0xff0000, Graphics.TOP | Graphics.HCENTER);
        } else {
            GameUtil.drawText(g, text, 120, y, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws a screen of text that any key leaves for nextState. Returns whether a key left it.
     */
    private boolean textScreen(Graphics g, String title, String[] lines, byte nextState) {
        drawScreen(g, title, null, "返回");
        for (int i = 0; i < lines.length; i++) {
            drawLine(g, lines[i], 60 + i * 22, false);
        }
        // Only a new press leaves the screen, not a key still held from before.
        if (pressedKey == 0) {
            return false;
        }
        setState(nextState);
        return true;
    }

    private boolean yesPressed() {
        // Yes is FIRE (14) or the left soft key (17).
        return wasKeyPressed((byte) 14) || wasKeyPressed((byte) 17);
    }

    /**
     * Moves a selection up or down, wrapping at both ends.
     */
    private int moveSelection(int index, int count) {
        if (wasKeyPressed((byte) 11)) {
            // Adding count before subtracting keeps the result non-negative: index 0 of 6 moving
            // up gives (0 + 6 - 1) % 6 = 5, and index 5 moving down gives 0.
            return (index + count - 1) % count;
        }
        if (wasKeyPressed((byte) 13)) {
            return (index + 1) % count;
        }
        return index;
    }

    // ---------------------------------------------------------------- 各状态画面

    /**
     * 菜单。A run that has ended (resetPending) leaves only the main menu.
     */
    void drawMenu(Graphics g) {
        if (resetPending) {
            menuMode = 0;
        }
        byte[] _menu = MENUS[menuMode];
        // Switching from the 6-item main menu to the 5-item battle menu can leave menuIndex at 5,
        // past the end, so it returns to 0.
        if (menuIndex >= _menu.length) {
            menuIndex = 0;
        }
        menuIndex = moveSelection(menuIndex, _menu.length);
        drawScreen(g, "海战", "确定", null);
        for (int i = 0; i < _menu.length; i++) {
            drawLine(g, MENU_ITEMS[_menu[i]], 80 + i * 30, i == menuIndex);
        }
        if (!yesPressed()) {
            return;
        }
        byte _item = _menu[menuIndex];
        if (_item == 0) {
            // With a continuable run, starting anew first goes to state 12 to ask about
            // overwriting; otherwise the new run starts at once.
            if (hasSavedRun()) {
                setState((byte) 12);
            } else {
                startNewRun();
            }
        } else if (_item == 1) {
            // Without a continuable run, 继续游戏 does nothing.
            if (hasSavedRun()) {
                openShop();
            }
        } else {
            // Reset here so that the settings screen opens on its first line.
            settingIndex = 0;
            setState(MENU_STATES[_item]);
        }
    }

    private void startNewRun() {
        // Only the records in memory are reset; the save changes when saveGame next runs.
        System.arraycopy(NEW_RUN, 0, GameUtil.records, 0, NEW_RUN.length);
        openShop();
    }

    private void openShop() {
        shopIndex = 0;
        shopOffset = 0;
        setState((byte) 5);
    }

    /**
     * drawShopNotice shows the text and returns to the shop (state 5) on any key.
     */
    private void showNotice(String text) {
        notice = text;
        setState((byte) 16);
    }

    /**
     * 商店: prices and money are in hundreds of coins.
     */
    void drawShop(Graphics g) {
        int[] _records = GameUtil.records;
        shopIndex = moveSelection(shopIndex, SHOP_ITEMS.length);
        // The visible rows follow the selection.
        if (shopIndex < shopOffset) {
            shopOffset = shopIndex;
        } else if (shopIndex >= shopOffset + SHOP_VISIBLE_ROWS) {
            shopOffset = shopIndex - SHOP_VISIBLE_ROWS + 1;
        }
        drawScreen(g, "商店", "购买", "菜单");
        // Money is stored in hundreds and shown times 100: 30 shows as 3000.
        drawLine(g, new StringBuffer("金币: ").append(_records[4] * 100).toString(), 34, false);
        // A value of -1 shows 无; ammo type t is shop row t + 4.
        drawLine(g, new StringBuffer("战舰: ").append(_records[0] < 0 ? "无" : SHOP_ITEMS[_records[0]])
                .append("  炮弹: ").append(_records[1] < 0 ? "无" : SHOP_ITEMS[_records[1] + 4]).toString(), 54, false);
        // HP shows 0 while there is no ship.
        drawLine(g, new StringBuffer("血: ").append(_records[0] < 0 ? 0 : _records[2]).append("  装填升级: ")
                .append(_records[3]).append("/2").toString(), 74, false);
        for (int i = shopOffset; i < shopOffset + SHOP_VISIBLE_ROWS; i++) {
            StringBuffer _row = new StringBuffer(SHOP_ITEMS[i]);
            // The sail row costs 0 and shows no price.
            if (SHOP_PRICES[i] > 0) {
                _row.append("  ").append(SHOP_PRICES[i] * 100).append("金币");
            }
            drawLine(g, _row.toString(), 110 + (i - shopOffset) * 30, i == shopIndex);
        }
        // Leaving the shop saves the run, so that 继续游戏 can take it up again.
        if (wasKeyPressed((byte) 18)) {
            saveGame();
            menuMode = 0;
            menuIndex = 0;
            setState((byte) 3);
        } else if (yesPressed()) {
            buy(_records);
        }
    }

    private void buy(int[] _records) {
        // Repair and the sail need a ship; the sail also needs ammo and HP.
        if ((shopIndex == 8 && _records[0] < 0)
                || (shopIndex == 10 && (_records[0] < 0 || _records[1] < 0 || _records[2] <= 0))) {
            showNotice("请先购买战舰和炮弹");
            return;
        }
        // The level becomes the first of 1-5 whose passed flag in records[5..9] is 0: records[5] =
        // 1 and records[6] = 0 give level 2, and with all five passed it stays 5.
        if (shopIndex == 10) {
            level = 1;
            while (level < 5 && _records[level + 4] != 0) {
                level++;
            }
            setState((byte) 15);
            return;
        }
        // A third upgrade is refused silently, with no charge and no notice.
        if (shopIndex == 9 && _records[3] >= 2) {
            return;
        }
        if (_records[4] < SHOP_PRICES[shopIndex]) {
            showNotice("金币不足");
            return;
        }
        // Money is taken only after every refusal check has passed.
        _records[4] -= SHOP_PRICES[shopIndex];
        if (shopIndex < 4) {
            _records[0] = shopIndex;
            // A new ship gets full HP from column 4 of its playerTable row and loses any reload
            // upgrades; ship 0 starts at 50 HP, as ScreensTest expects.
            _records[2] = BattleScreen.playerTable[shopIndex][4];
            _records[3] = 0;
        } else if (shopIndex < 8) {
            _records[1] = shopIndex - 4;
        } else if (shopIndex == 8) {
            // Repair refills HP to the full value of the current ship.
            _records[2] = BattleScreen.playerTable[_records[0]][4];
        } else {
            _records[3]++;
        }
    }

    /**
     * 游戏设置: 声音 and 难度, saved on leaving.
     */
    void drawSettings(Graphics g) {
        settingIndex = moveSelection(settingIndex, 2);
        // Left, right and FIRE all change the selected line.
        if (wasKeyPressed((byte) 10) || wasKeyPressed((byte) 12) || wasKeyPressed((byte) 14)) {
            if (settingIndex == 0) {
                // 1 - x flips between 1 and 0, and the music starts or stops at once.
                GameUtil.settings[0] = 1 - GameUtil.settings[0];
                if (GameUtil.settings[0] == 1) {
                    playSound();
                } else {
                    stopSound();
                }
            } else {
                // Left adds 2, which steps back modulo 3 (0 becomes 2); right or FIRE steps
                // forward (2 becomes 0).
                GameUtil.settings[1] = (GameUtil.settings[1] + (wasKeyPressed((byte) 10) ? 2 : 1)) % 3;
            }
        }
        drawScreen(g, "游戏设置", "更改", "返回");
        drawLine(g, GameUtil.settings[0] == 1 ? "声音: 开" : "声音: 关", 100, settingIndex == 0);
        drawLine(g, new StringBuffer("难度: ").append(DIFFICULTY[GameUtil.settings[1]]).toString(), 130,
                settingIndex == 1);
        // Settings are saved only when the screen is left with the right soft key.
        if (wasKeyPressed((byte) 18)) {
            saveGame();
            setState((byte) 3);
        }
    }

    void drawHelp(Graphics g) {
        textScreen(g, "游戏帮助", new String[] {"左右键: 移动战舰", "确定键: 发射装填好的炮弹", "左软键: 菜单", "右软键: 暂停",
                "击沉敌舰可获得金币,", "在商店购买战舰、炮弹,", "修理与装填升级。"}, (byte) 3);
    }

    void drawAbout(Graphics g) {
        textScreen(g, "关于游戏", new String[] {"海战", "版本 1.0", "MIDP 2.0 手机游戏"}, (byte) 3);
    }

    void drawPause(Graphics g) {
        textScreen(g, "游戏暂停", new String[] {"按任意键继续"}, (byte) 4);
    }

    /**
     * 标题画面; BattleScreen draws the blinking soft-key label over it.
     */
    void drawTitle(Graphics g) {
        // The toggle flips every 5 frames, about every 350 ms at the 70 ms frame rate.
        if (GameUtil.frameCounter % 5 == 0) {
            softKeyToggle = !softKeyToggle;
        }
        drawScreen(g, "", null, null);
        GameUtil.drawText(g, "海战", 120, 120, 0xffff00, 0xff0000, Graphics.TOP | Graphics.HCENTER);
        // Any new key opens the main menu on its first item.
        if (pressedKey != 0) {
            menuMode = 0;
            menuIndex = 0;
            setState((byte) 3);
        }
    }

    /**
     * Draws a yes/no question. Returns 1 for yes (FIRE or the left soft key), 0 for no (the right
     * soft key), -1 while unanswered.
     */
    private int confirm(Graphics g, String question) {
        drawScreen(g, "", "是", "否");
        drawLine(g, question, 140, false);
        if (yesPressed()) {
            return 1;
        }
        // With neither key pressed the result is -1, and the question is drawn again next frame.
        return wasKeyPressed((byte) 18) ? 0 : -1;
    }

    void drawNewRunConfirm(Graphics g) {
        int _answer = confirm(g, "开始新游戏将覆盖存档?");
        if (_answer == 1) {
            startNewRun();
        } else if (_answer == 0) {
            setState((byte) 3);
        }
    }

    void drawExitConfirm(Graphics g) {
        int _answer = confirm(g, "确定退出游戏?");
        if (_answer == 1) {
            midlet.quit();
        } else if (_answer == 0) {
            setState((byte) 3);
        }
    }

    void drawBriefing(Graphics g) {
        if (textScreen(g, new StringBuffer("第").append(level).append("关").toString(), new String[] {"按任意键开始"},
                (byte) 1)) {
            loadingDone = false;
        }
    }

    void drawShopNotice(Graphics g) {
        textScreen(g, "商店", new String[] {notice}, (byte) 5);
    }

    void drawLeaveBattleConfirm(Graphics g) {
        int _answer = confirm(g, "确定返回主菜单?");
        if (_answer == 1) {
            gameRunning = false;
            saveGame();
            menuMode = 0;
            menuIndex = 0;
            setState((byte) 3);
        } else if (_answer == 0) {
            setState((byte) 3);
        }
    }

    void drawSoundQuestion(Graphics g) {
        int _answer = confirm(g, "是否开启声音?");
        if (_answer >= 0) {
            // The answer, 1 or 0, becomes the sound setting directly and is not saved here.
            GameUtil.settings[0] = _answer;
            if (_answer == 1) {
                playSound();
            }
            setState((byte) 11);
        }
    }
}

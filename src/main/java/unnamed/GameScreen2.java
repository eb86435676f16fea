/*
 * Top-level scene of the game: the constructor preloads every resource group, loads the fonts, the
 * fixed-point table, the string table and the saved profile, then builds the menu screens and the
 * level map. Widgets report their choices to applyChoice as (source id, command). It switches on
 * the source id and opens the next screen through show, which always calls update() on the
 * outgoing screen and reset() on the incoming one. update shows the splash logo for two seconds
 * and then the options or the title. While a level is loading, update only drives
 * GameScreen4.loadState, one call per frame. paint runs on the display thread and reads
 * activeScreen, which the game thread changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scene: loads what each part of the game needs, builds the screens, and opens and closes
 * them on the choices they report.
 */
public final class GameScreen2 extends BaseScreen implements GameData, Host {
    public static boolean fastMode;
    public static String versionSuffix = "";
    /**
     * Line height of font 0. The constructor sets it once the fonts are loaded.
     */
    public static int headerHeight;
    // 1 while the player is on the level map and in its levels, 0 in the menus
    static int gameMode;
    /**
     * Lines of the current language, filled by loadStrings. While it is null, getString returns
     * null for every id.
     */
    private static String[] strings;
    /**
     * The one live scene, set by the constructor so that the static gotoScreen can reach its
     * applyChoice; a second construction would take its place.
     */
    private static GameScreen2 scene;

    // font data id, image id and line height of the three bitmap fonts in the splash group
    private static final int[][] FONTS = {{0x0, 0x10000, 13}, {0x20000, 0x30000, 11}, {0x60000, 0x70000, 9}};
    /**
     * Image keys in ResourceCache's group << 24 | id form; these three are in group 1.
     */
    static final int BUTTON_IMAGE = 1 << 24 | 0x40000;
    static final int ARROW_IMAGE = 1 << 24 | 0x20000;
    static final int PANEL_IMAGE = 1 << 24 | 0x50000;
    static final byte[] BUTTON_STATES = {0, 1, 2, 3};
    /**
     * Nine 8x8 cells of a 24x24 image, row by row, each as x, y, width, height; every panel made
     * by panel() draws with them.
     */
    private static final int[][] PANEL_TILES = {{0, 0, 8, 8}, {8, 0, 8, 8}, {16, 0, 8, 8}, {0, 8, 8, 8}, {8, 8, 8, 8}, {16, 8, 8, 8}, {0, 16, 8, 8}, {8, 16, 8, 8}, {16, 16, 8, 8}};
    // ids of the screens this scene builds that have no class of their own
    static final int OPTIONS = 11;

    // pause menu (GameScreen4.buildPauseMenu) and its yes/no question
    static final int PAUSE = 13;
    /**
     * Source id that the yes/no buttons report to applyChoice.
     */
    static final int CONFIRM = 14;
    static final int COIN_IMAGE = 4 << 24 | 0x180000;

    /**
     * Built lazily by buildLevel on the first startLevel, together with confirm, market and
     * orders.
     */
    private GameScreen4 level;
    private StatsView market;
    private TileBoard orders;
    private GameScreen3 confirm;
    /**
     * One title widget shared by the level's main panels and its info panels; startLevel sets its
     * text id for each level.
     */
    private Button levelTitle;
    /**
     * Node of the level being loaded or played; loading, restart and save-and-quit all use it.
     */
    private int levelNode;
    /**
     * Save bytes passed to loadState, or null for a fresh start.
     */
    private byte[] levelSave;
    /**
     * While true, update does nothing but call loadState.
     */
    private boolean loading;
    /**
     * The pause option (1 restart or 3 quit) waiting for the confirm dialog's answer.
     */
    private int pendingChoice;

    // map data files under the "map" prefix, in the layouts BattleView reads them; the tile map is
    // 0xf0000 (BattleView.loadTiles)
    private static final int MAP_POSITIONS = 0x0;
    private static final int MAP_LINKS = 0x10000;
    private static final int MAP_REQUIREMENTS = 0x30000;
    // node marker frames by state: 0 locked, 1 open, 2..4 results
    private static final byte[] NODE_STATES = {0, 1, 2, 3, 4};
    // id of the requirements dialog; BattleView reports it as (2, REQUIREMENTS_DIALOG) when its OK is chosen
    static final int REQUIREMENTS_DIALOG = 259;
    private BattleView battleView;
    private Levels shop;

    /**
     * Set by title option 4.
     */
    private boolean exitRequested;
    /**
     * -1 until the first update, then the time the splash ends.
     */
    private long splashEnd = -1;
    private boolean paused;
    private TitleScreen title;
    private HighScoreStore profiles;
    private NameEntryScreen nameEntry;
    private SlideDeck slides;
    private Effects achievements;
    private GameScreen3 options;
    private MenuItem languageItem;
    private MenuItem soundItem;
    /**
     * Index of the string table loaded last; it stays -1 until a table has been read.
     */
    private int language = -1;
    // set while the awards screen shows the pages earned in a level; its Back then returns to the map
    private boolean awardsAfterLevel;

    /**
     * The order of steps matters. cached() needs group 0 preloaded. buildOptions reads labels
     * through getString, so the strings must come before buildMenus. buildMap reads upgradeSteps,
     * credits and nodeStates, so the profile must be loaded before it.
     */
    public GameScreen2() {
        scene = this;
        // cached(0, ...) below finds items by key, so group 0 must be in the cache first.
        ResourceCache.preload(0);
        BitmapFont font = BitmapFont.getInstance(FONTS.length);
        for (int i = 0; i < FONTS.length; ++i) {
            // Each FONTS row gives image, glyph data and line height.
            font.load(i, (Image) cached(0, FONTS[i][1]), (byte[]) cached(0, FONTS[i][0]), (byte) 0, (byte) FONTS[i][2]);
        }
        FixedMath.loadTable((byte[]) cached(0, 0x80000));
        // Locale 0 is loaded first, so strings exist even when the profile picks no other
        // language.
        loadStrings(0);
        // Group 0 is already loaded; preload would skip its cached keys anyway.
        for (int group = 1; group < preloadLists.length; ++group) {
            ResourceCache.preload(group);
        }
        headerHeight = font.getHeight(0);

        profiles = new HighScoreStore(this);
        profiles.load(false);
        profiles.load(true);
        // -1 means no language has been chosen yet, and update then opens the options. 0 is
        // already loaded. Values out of range keep locale 0.
        if (HighScoreStore.languageChoice > 0 && HighScoreStore.languageChoice < localeCodes.length) {
            loadStrings(HighScoreStore.languageChoice);
        }
        setSound(HighScoreStore.soundOn);
        achievements = new Effects(this);
        Effects.setUnlocked(HighScoreStore.awardFlags);
        buildMenus();
        buildMap();
    }

    /**
     * Looks up the cached item by its group << 24 | id key. An item that was never preloaded gives
     * index -1, and elementAt(-1) throws.
     */
    private static Object cached(int group, int id) {
        return ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(group, id));
    }

    /**
     * Reads the string table of a language: UTF-8 text, one string a line.
     */
    private void loadStrings(int locale) {
        // The file is sceneNames[8]/hex(locale). When it is missing, the previous table and
        // language are kept.
        byte[] data = ResourceCache.readResource(sceneNames[8], locale);
        if (data == null) {
            return;
        }
        language = locale;
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        String text;
        try {
            // UTF-8 when supported; otherwise the platform's default encoding.
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        // The loop runs one index past the end with a virtual '\n' so that a last line without a
        // newline is kept; "A\r\nB" gives {"A", "B"}, while "A\n" gives {"A", ""}.
        for (int i = 0; i <= text.length(); ++i) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                line.append(c);
            }
        }
        strings = new String[lines.size()];
        lines.copyInto(strings);
    }

    public static String getString(int id) {
        return id < 0 || strings == null || id >= strings.length ? null : strings[id];
    }

    /**
     * Opens the screen a title menu option opens.
     */
    public static void gotoScreen(int option) {
        // Options as handled under source 0 in applyChoice: 0 map, 1 options, 2 help, 3 awards, 4
        // exit, 5 profiles.
        scene.applyChoice(0, option);
    }

    static MenuItem button(int id, int labelId, int x, int y, int width) {
        // The height comes from the frames, so setFrames must run before setBounds.
        MenuItem item = new MenuItem(id, labelId, (byte) 1, 0);
        item.setFrames(BUTTON_IMAGE, BUTTON_STATES, (byte) 4, 8, 216);
        item.setBounds(x, y, width, item.frameHeight);
        return item;
    }

    static MenuItem selector(int id, int x, int y) {
        MenuItem item = new MenuItem(id, -1, (byte) 2, 0);
        item.setFrames(BUTTON_IMAGE, BUTTON_STATES, (byte) 4, 8, 216);
        // The width 176 - 2x centres the selector on the 176-pixel screen: x = 16 gives 144
        // pixels, spanning 16 to 160.
        item.setBounds(x, y, 176 - 2 * x, item.frameHeight);
        return item;
    }

    static TileFrame panel(int x, int y, int width, int height) {
        TileFrame frame = new TileFrame(-1);
        frame.setTiles(PANEL_IMAGE, panelLayout, PANEL_TILES);
        frame.setBounds(x, y, width, height);
        return frame;
    }

    static Button text(int textId, int font, int x, int y, int width, int height) {
        Button button = new Button(font, textId);
        button.setBounds(x, y, width, height);
        return button;
    }

    private static Frames frames(int group, int imageId, int tableId) {
        Frames frames = new Frames(false);
        // The image key is group << 24 | imageId. The frame table is the text file tableId in the
        // same group's folder, decoded row by row into x, y, width, height.
        frames.setFrames(group << 24 | imageId, ResourceCache.decodeFrames(ResourceCache.readResource(sceneNames[group], tableId)));
        return frames;
    }

    /**
     * Builds the title menu, the options, the profiles with name entry, the help slides and the
     * achievements.
     */
    private void buildMenus() {
        title = new TitleScreen(this);
        title.logoImageId = 1 << 24;
        title.add(panel(8, 100, 160, 40));
        title.add(panel(20, 38, 136, 20));
        title.add(button(-1, menuLabelIds[0], 20, 111, 136));
        title.arrowY = 120;

        buildOptions();

        profiles.add(panel(8, 30, 160, 150));
        // These buttons reach applyChoice under source 10: 2 opens name entry, 3 deletes the
        // profile, and any other commits it and returns to the title.
        profiles.add(button(1, -1, 30, 66, 116));
        profiles.add(button(2, 8, 16, 96, 144));
        profiles.add(button(3, 9, 16, 120, 144));
        profiles.add(button(4, 0, 16, 144, 144));
        profiles.setDrawY(75);

        nameEntry = new NameEntryScreen(this);
        nameEntry.add(panel(8, 20, 160, 168));
        nameEntry.add(text(32, 1, 16, 26, 144, 14));
        nameEntry.add(button(0, 0, 4, 188, 60));
        nameEntry.add(button(1, 1, 112, 188, 60));
        nameEntry.setRowOffset(20);
        MenuItem[] arrows = new MenuItem[4];
        for (int i = 0; i < 4; ++i) {
            arrows[i] = new MenuItem(i + 2, -1, (byte) 0, 0);
            arrows[i].setFrames(ARROW_IMAGE, BUTTON_STATES, (byte) 4, 12, 48);
        }
        nameEntry.attachWidgets(arrows[0], arrows[1], arrows[2], arrows[3]);
        arrows[2].setPosition(20, 62);
        arrows[3].setPosition(144, 62);

        slides = new SlideDeck(this);
        slides.add(panel(0, 0, 176, 170));
        slides.add(button(1, 1, 112, 188, 60));
        slides.marker = frames(1, 0x60000, 0x70000);
        slides.labelY = 178;
        // One help page per pointSets entry, with text id 92 + i.
        for (int i = 0; i < pointSets.length; ++i) {
            GameScreen3 page = new GameScreen3(i, this);
            page.setBounds(0, 0, 176, 208);
            page.add(text(92 + i, 1, 8, 130, 160, 36));
            slides.addItem(page);
        }

        achievements.add(panel(8, 4, 160, 100));
        achievements.add(button(1, 1, 112, 188, 60));
        achievements.setBoardView(frames(1, 0x80000, 0xb0000));
        achievements.indicatorY = 178;
        // The detail page reports its choices to achievements, not to this scene.
        achievements.detailPage = new GameScreen3(0, achievements);
        achievements.detailPage.setBounds(0, 0, 176, 208);
        achievements.detailPage.add(panel(0, 24, 176, 160));
        achievements.detailPage.add(button(0, 0, 58, 160, 60));
    }

    /**
     * The language and sound choices; built again after a language change, since a selector
     * keeps the words it was given.
     */
    private void buildOptions() {
        // Replaces options, languageItem and soundItem; the old objects are dropped.
        options = new GameScreen3(OPTIONS, this);
        options.add(panel(8, 40, 160, 120));
        options.add(text(4, 1, 16, 48, 144, 14));
        languageItem = selector(1, 16, 64);
        // One label per locale, string ids 50 + i, so the selector's index is the locale number
        // that loadStrings takes.
        for (int i = 0; i < localeCodes.length; ++i) {
            languageItem.addOption(getString(50 + i));
        }
        options.add(languageItem);
        options.add(text(5, 1, 16, 92, 144, 14));
        soundItem = selector(2, 16, 108);
        // Index 0 is string 7 and index 1 is string 6; applyChoice treats index 1 as sound on.
        soundItem.addOption(getString(7));
        soundItem.addOption(getString(6));
        options.add(soundItem);
        options.add(button(0, 0, 48, 136, 80));
    }

    private static MenuItem label(MenuItem item, String text) {
        item.setLabel(text);
        return item;
    }

    // children 0..3 of StatsView and TileBoard: list frame, confirm, back (soft key 1), return all
    private static void addShopChildren(GameScreen3 screen) {
        // Fixed child order; the ids 1..3 come back as commands from these screens.
        screen.add(panel(2, 14, 172, 120));
        screen.add(button(1, 0, 58, 188, 52));
        screen.add(button(2, 1, 112, 188, 60));
        screen.add(button(3, 90, 4, 188, 52));
    }

    /**
     * Called only from startLevel, after buildMap has set GameScreen4.productSprite, which
     * bindRowIcons reads below.
     */
    private void buildLevel() {
        level = new GameScreen4(this);
        level.setBounds(0, 0, 176, 208);
        level.alertImageId = 4 << 24 | 0x230000;
        levelTitle = text(-1, 0, 8, 22, 160, 16);
        level.setPanels(panel(2, 18, 172, 188), button(16, 0, 112, 182, 56), levelTitle,
                text(122, 2, 8, 40, 160, 14), text(96, 2, 8, 178, 100, 26));
        level.setInfoPanels(panel(8, 18, 160, 190), button(20, 0, 116, 188, 56), levelTitle);
        level.setMiniPanels(panel(12, 20, 158, 130), button(-1, 0, 0, 0, 40));
        level.setCoreWidgets(panel(0, 0, 117, 104), button(33, 1, 28, 80, 60));
        level.buildPauseMenu(panel(0, 0, 176, 202), button(-1, 0, 0, 0, 162));
        confirm = new GameScreen3(CONFIRM, this);
        confirm.selected = true;
        confirm.setBounds(28, 64, 120, 80);
        confirm.add(panel(0, 0, 120, 80));
        // Child 1; the PAUSE branch sets its text id before each question.
        confirm.add(text(-1, 1, 6, 6, 108, 44));
        // Command 0 carries out pendingChoice; button 1 only closes the dialog.
        confirm.add(button(0, 0, 6, 56, 52));
        confirm.add(button(1, 1, 62, 56, 52));
        level.setOverlay(confirm);
        level.setSideMenu(hint(level, 32));
        level.setGrid(4 << 24 | 0x300000, ResourceCache.decodeFrames(ResourceCache.readResource(sceneNames[4], 0x330000)));
        level.setBottomImage(3 << 24 | 0x80000);
        level.setHud(frames(4, 0x280000, 0x2a0000), (Image) cached(4, 0x290000), frames(4, 0x260000, 0x340000));
        level.setShadowImage(4 << 24 | 0x320000);

        market = new StatsView(this);
        market.layoutChildren();
        market.bindButtons(label(button(-1, -1, 96, 2, 30), "1"), button(-1, 91, 128, 2, 34));
        market.coinImageId = COIN_IMAGE;
        market.bindRowIcons(GameScreen4.productSprite);
        market.bindExtraRowIcons(GameScreen4.productSprite);
        market.hintPopup = hint(market, 256);
        addShopChildren(market);

        // Its id 5 matches the source handled under case 5 in applyChoice.
        orders = new TileBoard(5, this);
        orders.coinImageId = COIN_IMAGE;
        orders.bindRowIcons(GameScreen4.productSprite);
        orders.setItems(label(button(-1, -1, 84, 2, 24), "1"), label(button(-1, -1, 110, 2, 24), "5"),
                label(button(-1, -1, 136, 2, 24), "10"));
        addShopChildren(orders);
    }

    /**
     * Opens level `node`, continuing from the profile's save when it belongs to that level. The
     * level loads over the next frames (see update); the splash logo shows meanwhile.
     */
    void startLevel(int node) {
        if (level == null) {
            buildLevel();
        }
        levelNode = node;
        levelSave = profiles.readSaveData();
        // a save starts with its level number (GameScreen4.saveState)
        if (levelSave != null && levelSave[0] != node) {
            levelSave = null;
        }
        levelTitle.stringId = levelNameIds[node];
        level.setShopSteps(HighScoreStore.upgradeSteps);
        // The outgoing screen gets the same update() call that show makes. With activeScreen null,
        // paint draws the logo and update skips the splash logic until loadState finishes.
        if (activeScreen != null) {
            activeScreen.update();
        }
        activeScreen = null;
        loading = true;
    }

    // the level waits, paused, while a truck screen is open
    private void openShop(GameScreen3 screen) {
        // The level resumes in backToLevel, whichever way the truck screen is closed.
        level.setPaused(true);
        show(screen);
    }

    private void backToLevel() {
        show(level);
        level.setPaused(false);
    }

    // every way out but "save and quit" drops the save
    private void leaveLevel(int result) {
        HighScoreStore.deleteSaveData();
        levelFinished(levelNode, result);
    }

    /**
     * A hint popup that reports to its own screen: frame, text (set by the screen), OK button.
     */
    private static GameScreen3 hint(Host host, int okId) {
        // okId is both the popup's id and its button's id, so pressing OK reports (okId, okId) to
        // host.
        GameScreen3 popup = new GameScreen3(okId, host);
        popup.selected = true;
        TileFrame frame = panel(0, 0, 84, 100);
        frame.cornerImageId = 1 << 24 | 0x90000;
        popup.add(frame);
        popup.add(text(-1, 1, 6, 6, 72, 66));
        popup.add(button(okId, 0, 17, 76, 50));
        return popup;
    }

    /**
     * Builds the shop, then the level map, which needs the shop's items.
     */
    private void buildMap() {
        // Set before any screen that draws products is built.
        GameScreen4.productSprite = frames(4, 0x260000, 0x270000);
        shop = new Levels(this);
        shop.setBounds(0, 0, 176, 208);
        // Progress is set before createItems builds the items.
        Levels.setProgress(HighScoreStore.upgradeSteps);
        shop.setItemTemplate(button(-1, -1, 0, 0, 56));
        shop.createItems();
        Levels.cursor = new Button(1, -1);
        shop.setPanel(hint(shop, 256));
        // applyChoice copies the shop's coins back into credits whenever the shop is the active
        // screen.
        shop.setCoins(HighScoreStore.credits);
        shop.setIconId(6 << 24 | 0x80000);
        shop.add(panel(0, 184, 176, 24));
        shop.add(button(1, 1, 100, 186, 72));

        battleView = new BattleView(this);
        battleView.setBounds(0, 0, 176, 208);
        MenuItem node = new MenuItem(-1, -1, (byte) 0, 0);
        node.setFrames(6 << 24 | 0x70000, NODE_STATES, (byte) 5, 20, 100);
        battleView.setNodeTemplate(node);
        battleView.setTileFrames(frames(6, 0x50000, 0x60000));
        battleView.loadTiles();
        battleView.readNodePositions(ResourceCache.readResource(sceneNames[6], MAP_POSITIONS));
        battleView.readLinks(ResourceCache.readResource(sceneNames[6], MAP_LINKS));
        battleView.readRequirements(ResourceCache.readResource(sceneNames[6], MAP_REQUIREMENTS));
        // Node states come from the loaded profile.
        battleView.setNodeStates(HighScoreStore.nodeStates);
        battleView.setButtons(button(-1, 16, 0, 0, 72));
        battleView.setPanelScreen(hint(battleView, 258));
        GameScreen3 dialog = new GameScreen3(REQUIREMENTS_DIALOG, battleView);
        dialog.selected = true;
        dialog.setBounds(0, 0, 176, 208);
        dialog.add(panel(0, 0, 0, 0));
        dialog.add(button(0, 0, 0, 0, 48));
        battleView.setRequirementsDialog(dialog);
        battleView.setCheckImage(6 << 24 | 0xc0000);
    }

    /**
     * Called when a level ends: a passed level (result 2..4) is recorded on the map, which may
     * open the next nodes; then the profile is saved and the map shown again.
     */
    void levelFinished(int node, int result) {
        // Results below 2, such as the -1 of save-and-quit, leave the map unchanged. Result 3 for
        // node 4 calls onPress(4, 3).
        if (result >= 2) {
            battleView.onPress(node, result);
        }
        profiles.saveProfile();
        // awards earned in the level (the queue was achievementCount long at its start) show their
        // pages first
        if (Effects.unlockQueue.size() > GameScreen4.achievementCount) {
            awardsAfterLevel = true;
            show(achievements);
            return;
        }
        show(battleView);
    }

    /**
     * Both channels are switched together; 1 enables a channel and 0 mutes it.
     */
    private void setSound(boolean on) {
        HighScoreStore.soundOn = on;
        GameScreen.channelEnabled[0] = on ? 1 : 0;
        GameScreen.channelEnabled[1] = on ? 1 : 0;
    }

    /**
     * Bounds are reset to the full 176x208 screen on every switch.
     */
    private void show(GameScreen3 screen) {
        screen.setBounds(0, 0, 176, 208);
        if (activeScreen != null) {
            activeScreen.update();
        }
        activeScreen = screen;
        screen.reset();
    }

    public final void applyChoice(int sourceId, int command) {
        // Runs before the switch, so coins spent in the shop are kept whichever choice follows.
        if (activeScreen == shop) {
            HighScoreStore.credits = shop.getCoins();
        }

        // Sources without a case, and cases that set nothing else, fall back to the title or leave
        // the screen as it is.
        switch (sourceId) {
            case 0:
                switch (command) {
                    case 0:
                        // 1 while on the map and in levels; leaving the map (command 256) sets it
                        // back to 0.
                        gameMode = 1;
                        battleView.clearItems();
                        battleView.rebuildItems();
                        show(battleView);
                        break;
                    case 5:
                        show(profiles);
                        break;
                    case 1:
                        // The selectors show the loaded language and the current sound setting.
                        languageItem.setSelectedIndex(language);
                        soundItem.setSelectedIndex(HighScoreStore.soundOn ? 1 : 0);
                        show(options);
                        break;
                    case 2:
                        show(slides);
                        break;
                    case 3:
                        show(achievements);
                        break;
                    case 4:
                        exitRequested = true;
                        break;
                }
                break;
            case 1:
                if (command == 0) {
                    // Command 0 from the level opens the pause menu and gives focus to its
                    // overlay.
                    level.setMenuVisible(true);
                    level.setPaused(true);
                    level.overlay.setSelected(true);
                } else if (command == 16 || command == 19) {
                    // 16 storage (look only), 19 sell truck
                    market.readOnly = command == 16;
                    // The level's current counts are copied into the market each time it opens.
                    market.setLevel(level.towerLevel);
                    market.setCounts(level.waveCounts);
                    market.setExtraCounts(level.towerCounts);
                    openShop(market);
                } else if (command == 18) {
                    orders.setLevel(level.shopLevel);
                    orders.setEnabledRows(level.slotUnlocked);
                    openShop(orders);
                } else if (command == 20) {
                    // score for the time tier plus the money left, which the result screen counts
                    // down into the bonus
                    HighScoreStore.credits += level.getScoreTier() + GameScreen4.bonusCount + GameScreen4.getBalance();
                    // leaveLevel then drops the save and records getLastStage as the result.
                    leaveLevel(level.getLastStage());
                }
                break;
            case 3:
                if (command == 1) {
                    // Only command 1 applies the sale; any other closes the market. The level
                    // resumes either way.
                    level.sellStored(market.sold);
                    level.sellTowers(market.extraSold);
                    level.startSaleCharge(market.total);
                }
                backToLevel();
                break;
            case 5:
                if (command == 1) {
                    // Only command 1 places the order.
                    level.placeOrder(orders.rowTotals, orders.spent);
                    level.startOrderCharge();
                }
                backToLevel();
                break;
            case PAUSE:
                if (command == 0) {
                    level.setMenuVisible(false);
                    level.setPaused(false);
                } else if (command == 2) {
                    // The save is written and kept; result -1 leaves the map unchanged.
                    profiles.writeSaveData(level.saveState());
                    levelFinished(levelNode, -1);
                } else {
                    // restart (1) and quit (3) ask first, repeating the option's label
                    pendingChoice = command;
                    ((Button) confirm.getChild(1)).stringId = command == 1 ? 19 : 22;
                    // A restart drops the save before startLevel reads it again; a quit drops it
                    // through leaveLevel. Any other answer only hides the dialog.
                    level.setConfirmVisible(true);
                }
                break;
            case CONFIRM:
                level.setConfirmVisible(false);
                if (command == 0 && pendingChoice == 1) {
                    HighScoreStore.deleteSaveData();
                    startLevel(levelNode);
                } else if (command == 0) {
                    leaveLevel(-1);
                }
                break;
            case 2:
                // Commands below 50 are node numbers; 256 leaves the map for the title.
                if (command < 50) {
                    startLevel(command);
                } else if (command == 256) {
                    gameMode = 0;
                    profiles.saveProfile();
                    show(title);
                } else {
                    // 257 shop soft key; REQUIREMENTS_DIALOG also selects the first unmet requirement
                    shop.setCoins(HighScoreStore.credits);
                    shop.refreshItems();
                    if (command == REQUIREMENTS_DIALOG) {
                        // Turns a requirement index into a shop row by counting only the upgrades
                        // whose first step is >= 0. Example: firstUnmetRequirement 3 with first
                        // steps 0, -1 and 2 gives row 2.
                        int row = 0;
                        for (int i = 0; i < battleView.firstUnmetRequirement; ++i) {
                            if (HighScoreStore.upgradeSteps[i][0] >= 0) {
                                ++row;
                            }
                        }
                        shop.setPendingSelection(row);
                    }
                    show(shop);
                }
                break;
            case 8:
                // Requirements are checked again and the profile saved before the map returns.
                battleView.refreshRequirements();
                profiles.saveProfile();
                show(battleView);
                break;
            case OPTIONS:
                // Index 1 of the sound selector is on.
                setSound(soundItem.selectedIndex == 1);
                HighScoreStore.languageChoice = languageItem.selectedIndex;
                // Only a changed language reloads the strings; the options are rebuilt so their
                // selectors carry the new words.
                if (languageItem.selectedIndex != language) {
                    loadStrings(languageItem.selectedIndex);
                    buildOptions();
                }
                profiles.saveProfile();
                show(title);
                break;
            case 10:
                if (command == 2) {
                    show(nameEntry);
                    break;
                }
                if (command == 3) {
                    profiles.deleteProfile();
                    break;
                }
                profiles.commit();
                Effects.setUnlocked(HighScoreStore.awardFlags);
                show(title);
                break;
            case 9:
                // When awards were shown after a level, Back returns to the map, otherwise to the
                // title. The cast gives the conditional operator one type.
                show(awardsAfterLevel ? (GameScreen3) battleView : title);
                awardsAfterLevel = false;
                break;
            case 15:
                // Only command 0 stores the entered name; either way the profiles list returns.
                if (command == 0) {
                    profiles.addName(NameEntryScreen.getEnteredName());
                    profiles.saveProfile();
                }
                show(profiles);
                break;
            default:
                show(title);
                break;
        }
    }

    /**
     * Example: on a first call with now = 5000, splashEnd becomes 7000 and the first screen opens
     * on the first update at 7000 or later.
     */
    public final void update(long now) {
        if (splashEnd == -1) {
            splashEnd = now + 2000;
        }
        if (loading) {
            // Called once per frame until it returns true, so the load is spread over several
            // frames.
            if (level.loadState(levelNode, levelSave)) {
                loading = false;
                show(level);
                GameScreen.queueMusic(0, true);
            }
            // Returns early, so the splash logic waits while a level loads.
            return;
        }
        if (activeScreen == null && now >= splashEnd) {
            // On a first run the options open with language 0 and sound on preselected.
            if (HighScoreStore.languageChoice == -1) {
                languageItem.setSelectedIndex(0);
                soundItem.setSelectedIndex(1);
                show(options);
            } else {
                show(title);
            }
        }
        // While the pause overlay is up, the screen is not ticked.
        if (activeScreen != null && !paused) {
            activeScreen.update(now);
        }
    }

    public final void paint(Graphics graphics) {
        // The clip and the background fill cover the whole 176x208 screen every frame.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0x6a4a2a);
        graphics.fillRect(0, 0, 176, 208);
        // read once: the game thread may switch screens while the display thread paints
        GameScreen3 screen = activeScreen;
        if (screen == null) {
            Image logo = (Image) cached(0, 0x40000);
            // The logo is centred on 88, 104, the middle of the screen.
            graphics.drawImage(logo, 88 - logo.getWidth() / 2, 104 - logo.getHeight() / 2, 0);
            return;
        }
        screen.paint(graphics);
        screen.paintOverlay(graphics);
        // A black strip from y 90 to 118, with string 12 centred at x 88.
        if (paused) {
            graphics.setColor(0);
            graphics.fillRect(0, 90, 176, 28);
            BitmapFont.getInstance(-1).drawText(graphics, 0, getString(12), 88, 108, 0);
        }
    }

    /**
     * Shown while the game is hidden; the next key release resumes.
     */
    public final void setPauseOverlay(boolean on) {
        paused = on;
    }

    public final boolean isExitRequested() {
        return exitRequested;
    }

    public final void handleKeyRelease(int key) {
        // The first key release after a pause only resumes play and sound; the key is not passed
        // on.
        if (paused) {
            paused = false;
            GameScreen.resumeSounds();
            return;
        }
        if (activeScreen != null) {
            activeScreen.handleAction(key);
        }
    }

    public final void dispose() {
        // The profile is saved when the scene is disposed.
        profiles.saveProfile();
    }
}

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
    public static String localeSuffix = "";
    public static int headerHeight;
    // 1 while the player is on the level map and in its levels, 0 in the menus
    static int gameMode;
    private static String[] strings;
    private static GameScreen2 scene;

    // font data id, image id and line height of the three bitmap fonts in the splash group
    private static final int[][] FONTS = {{0x0, 0x10000, 13}, {0x20000, 0x30000, 11}, {0x60000, 0x70000, 9}};
    static final int BUTTON_IMAGE = 1 << 24 | 0x40000;
    static final int ARROW_IMAGE = 1 << 24 | 0x20000;
    static final int PANEL_IMAGE = 1 << 24 | 0x50000;
    static final byte[] BUTTON_STATES = {0, 1, 2, 3};
    private static final int[][] PANEL_TILES = {{0, 0, 8, 8}, {8, 0, 8, 8}, {16, 0, 8, 8}, {0, 8, 8, 8}, {8, 8, 8, 8}, {16, 8, 8, 8}, {0, 16, 8, 8}, {8, 16, 8, 8}, {16, 16, 8, 8}};
    // ids of the screens this scene builds that have no class of their own
    static final int OPTIONS = 11;
    static final int EXIT_QUESTION = 12;

    private boolean exitRequested;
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
    private int language = -1;

    public GameScreen2() {
        scene = this;
        ResourceCache.preload(0);
        BitmapFont font = BitmapFont.getInstance(FONTS.length);
        for (int i = 0; i < FONTS.length; ++i) {
            font.load(i, (Image) cached(0, FONTS[i][1]), (byte[]) cached(0, FONTS[i][0]), (byte) 0, (byte) FONTS[i][2]);
        }
        FixedMath.loadTable((byte[]) cached(0, 0x80000));
        loadStrings(0);
        ResourceCache.preload(1);
        ResourceCache.preload(2);
        ResourceCache.preload(3);
        headerHeight = font.getHeight(0);

        profiles = new HighScoreStore(this);
        profiles.load(false);
        profiles.load(true);
        if (HighScoreStore.lastChoice > 0 && HighScoreStore.lastChoice < localeCodes.length) {
            loadStrings(HighScoreStore.lastChoice);
        }
        setSound(HighScoreStore.optionFlag);
        achievements = new Effects(this);
        Effects.setUnlocked(HighScoreStore.bonusFlags);
        buildMenus();
    }

    private static Object cached(int group, int id) {
        return ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(group, id));
    }

    /**
     * Reads the string table of a language: UTF-8 text, one string a line, with \n for a line
     * break inside a string.
     */
    private void loadStrings(int locale) {
        byte[] data = ResourceCache.readResource(sceneNames[8], locale);
        if (data == null) {
            return;
        }
        language = locale;
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        for (int i = 0; i <= text.length(); ++i) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                line.append('\n');
                ++i;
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
        scene.applyChoice(0, option);
    }

    static MenuItem button(int id, int labelId, int x, int y, int width) {
        MenuItem item = new MenuItem(id, labelId, (byte) 1, 0);
        item.setFrames(BUTTON_IMAGE, BUTTON_STATES, (byte) 4, 8, 216);
        item.setBounds(x, y, width, item.frameCount);
        return item;
    }

    static MenuItem selector(int id, int x, int y) {
        MenuItem item = new MenuItem(id, -1, (byte) 2, 0);
        item.setFrames(BUTTON_IMAGE, BUTTON_STATES, (byte) 4, 8, 216);
        item.setBounds(x, y, 176 - 2 * x, item.frameCount);
        return item;
    }

    static TileFrame panel(int x, int y, int width, int height) {
        TileFrame frame = new TileFrame(-1);
        frame.setTiles(PANEL_IMAGE, levelLayout, PANEL_TILES);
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
        title.add(panel(8, 100, 160, 40));
        title.add(button(-1, soundIds[0], 20, 111, 136));
        title.arrowY = 120;

        options = new GameScreen3(OPTIONS, this);
        options.add(panel(8, 40, 160, 120));
        options.add(text(4, 1, 16, 48, 144, 14));
        languageItem = selector(1, 16, 64);
        for (int i = 0; i < localeCodes.length; ++i) {
            languageItem.addOption(getString(50 + i));
        }
        options.add(languageItem);
        options.add(text(5, 1, 16, 92, 144, 14));
        soundItem = selector(2, 16, 108);
        soundItem.addOption(getString(7));
        soundItem.addOption(getString(6));
        options.add(soundItem);
        options.add(button(0, 0, 48, 136, 80));

        profiles.add(panel(8, 30, 160, 150));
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
        slides.rowY = 178;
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
        achievements.navigator = new GameScreen3(0, achievements);
        achievements.navigator.add(panel(0, 24, 176, 160));
        achievements.navigator.add(button(0, 0, 58, 160, 60));
    }

    private void setSound(boolean on) {
        HighScoreStore.optionFlag = on;
        GameScreen.soundLoops[0] = on ? 1 : 0;
        GameScreen.soundLoops[1] = on ? 1 : 0;
    }

    private void show(GameScreen3 screen) {
        screen.setBounds(0, 0, 176, 208);
        if (activeScreen != null) {
            activeScreen.update();
        }
        activeScreen = screen;
        screen.reset();
    }

    public final void applyChoice(int sourceId, int command) {
        switch (sourceId) {
            case 0:
                switch (command) {
                    case 5:
                        show(profiles);
                        break;
                    case 1:
                        languageItem.setSelectedIndex(language);
                        soundItem.setSelectedIndex(HighScoreStore.optionFlag ? 1 : 0);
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
            case OPTIONS:
                setSound(soundItem.selectedIndex == 1);
                HighScoreStore.lastChoice = languageItem.selectedIndex;
                if (languageItem.selectedIndex != language) {
                    loadStrings(languageItem.selectedIndex);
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
                Effects.setUnlocked(HighScoreStore.bonusFlags);
                show(title);
                break;
            case 15:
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

    public final void update(long now) {
        if (splashEnd == -1) {
            splashEnd = now + 2000;
        }
        if (activeScreen == null && now >= splashEnd) {
            if (HighScoreStore.lastChoice == -1) {
                languageItem.setSelectedIndex(0);
                soundItem.setSelectedIndex(1);
                show(options);
            } else {
                show(title);
            }
        }
        if (activeScreen != null && !paused) {
            activeScreen.update(now);
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0x6a4a2a);
        graphics.fillRect(0, 0, 176, 208);
        if (activeScreen == null) {
            Image logo = (Image) cached(0, 0x40000);
            graphics.drawImage(logo, 88 - logo.getWidth() / 2, 104 - logo.getHeight() / 2, 0);
            return;
        }
        activeScreen.paint(graphics);
        activeScreen.paintOverlay(graphics);
        if (paused) {
            graphics.setColor(0);
            graphics.fillRect(0, 90, 176, 28);
            BitmapFont.getInstance(-1).drawText(graphics, 0, getString(12), 88, 108, 0);
        }
    }

    /**
     * Shown while the game is hidden; the next key release resumes.
     */
    public final void setLoadingOverlay(boolean on) {
        paused = on;
    }

    public final boolean isExitRequested() {
        return exitRequested;
    }

    public final void handleKeyRelease(int key) {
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
        profiles.saveProfile();
    }
}

/*
 * Runs the whole game as one static hub behind the MIDlet lifecycle. It loads assets from packed
 * archives into fixed slot tables, draws images, bitmap fonts, sprite sets and tile sheets, plays
 * MIDI, saves progress, settings and high scores in record stores, and drives the menus, dialogs,
 * name entry, level map, monsters, pickups and floating markers. The canvas calls paintScreen,
 * keyPressed, onSoftKey and updateScreen. Each of these checks pendingAction first, so an open
 * dialog takes all input and updates. Otherwise they branch on state: 1 is loading, 2 is menu and
 * 3 is game. The loading state runs one step of a numbered phase per update after it has painted,
 * then switches to its target state.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every member except the constructor and the lifecycle methods is static, so there is one game
 * per run, reached through these statics and the instance reference.
 */
public final class Engine extends MIDlet {
    /**
     * Set by the constructor so static code can reach the running MIDlet, for example for
     * Display.getDisplay.
     */
    public static Engine instance;
    /**
     * Null until setupGame creates the canvas. startApp and pauseApp test it to tell a first start
     * from a resume, and several methods lock on it.
     */
    public static GameCanvas gameScreen;

    private static int getState() { return state; }
    private static void setState(int newState) { state = newState; }

    /**
     * pendingAction picks what closing the current dialog does: 1 follows game over or a win, 2
     * saves a typed high-score name, 3 only closes an info box, 4 starts play after the episode
     * intro. Any nonzero value makes the dialog modal for painting, keys and updates.
     */
    private static final void setPending(int action) { pendingAction = action; }
    private static final void clearPending() { pendingAction = 0; }

    /**
     * Ends a session. The score is tested against the table first, then the session is cleared, the
     * menu state is entered with the dialog closed, and the player either types a name or lands on
     * the title screen. The whole sequence holds the gameScreen monitor, the same one startGame
     * takes.
     */
    public static final void endSession() {
        synchronized (gameScreen) {
            clearSession();
            int finalScore;
            // slot is -1 when the score beats none of the three table entries, so no name is asked
            // for.
            int slot = findScoreSlot(finalScore = getScore());
            enterMenuMode(0);
            clearPending();
            if (slot >= 0) showScoreEntry(finalScore);
            else goToTitle();
        }
    }

    /**
     * Called when the open dialog is confirmed, and acts on pendingAction. Code 1 only hands
     * progress to TaskScheduler and leaves pendingAction unchanged. Codes 2, 3 and 4 clear it,
     * which ends the modal dialog on the next paint and update.
     */
    private static void tickPending() {
        if (pendingAction == 1) {
            // The middle argument is a progress percentage over nine level steps. For example,
            // currentLevel 3 gives 300 / 9 = 33 and currentLevel 9 gives 100.
            TaskScheduler.scheduleAction(0, currentLevel * 100 / 9, score, currentLevel);
            return;
        }
        if (pendingAction == 2) {
            // The typed name is read before clearPending, while the name buffer still holds it.
            // Variant 1 makes Back on the high-score view go to the title screen instead of the
            // main menu.
            recordScore(getScore(), nameText());
            clearPending();
            openHighscores(1);
            return;
        }
        if (pendingAction == 3) {
            clearPending();
            return;
        }
        if (pendingAction == 4) {
            // The episode intro is closed, so screen state 0 turns on world drawing and playTick.
            setScreenState(0);
            clearPending();
        }
    }

    /**
     * Type 1 draws the small overlay panel over the running game instead of a full-screen page.
     * Code 3 means closing it only removes the box.
     */
    private static void showInfo(String title, String text) {
        showMessage(title, text, 1);
        setPending(3);
    }

    /**
     * Target state 2 (menu) through phase 3, which is loadMenuStep: it frees level assets, reloads
     * menu assets and opens the main menu.
     */
    private static void goToMenu() { setLoadState(2, 3); }

    /**
     * startLevelAt sets the level, clears the score and ends the session before the scheduler is
     * told about the new start.
     */
    private static void playEpisode(int episode) {
        startLevelAt(episode);
        TaskScheduler.scheduleLevelStart(currentLevel * 100 / 9, score, currentLevel);
    }

    private static void requestLevelStart() {
        TaskScheduler.scheduleLevelStart(currentLevel * 100 / 9, score, currentLevel);
    }

    /**
     * Target state 3 (game) through phase 1, which is loadLevelStep: it swaps menu assets for level
     * assets and then calls enterPlayState.
     */
    private static void startGame() {
        synchronized (gameScreen) {
            setLoadState(3, 1);
        }
    }

    public static void launchGame() {
        startGame();
    }

    /**
     * Target state 3 through phase 2, loadResumeStep. That phase swaps assets but never calls
     * enterPlayState, so the level already in memory carries on. The Resume item and the title
     * screen use this.
     */
    private static void resumeGame() { setLoadState(3, 2); }
    private static void exitGame() { shutdown(); }

    /**
     * Intro text is chosen by currentLevel, so the array needs one entry per level, 0 to 9. The
     * title number is one-based and padded to two digits: level 0 shows "Episode 01".
     */
    private static void showEpisodeScreen() {
        String[] texts = {
            "How the rabbit met the red fox...",
            "Big bear is a friend of the red fox. Can you take him?",
            "The foxes and bears have started a gang. Get to work.",
            "Wild, wild boar - the first encounter.",
            "Stinking wild boars grazing in a beautiful meadow.",
            "Mmm... getting closer to the farm.",
            "Chickens are easy... if it wasn\u2019t for the stupid dog.",
            "Even your dog can turn its back on you...",
            "Rabbit: Terror of the Woods - the final battle.",
            "This is the end..."
        };
        showMessage(formatText("Episode %1", new String[] { padLeft(Integer.toString(getCurrentLevel() + 1), 2, '0') }), texts[getCurrentLevel()], 2);
        // Code 4 makes confirming this page set screen state 0, which starts play.
        setPending(4);
    }

    /**
     * Screen state 3 makes drawGame paint only the background grid behind the full-screen message.
     */
    private static void showGameOver() {
        showMessage("Game Over", "Unfortunately your doings have led to your early demise. Please try again.", 2);
        setPending(1);
        setScreenState(3);
    }

    /**
     * The win flag is stored only the first time, because saveSettings writes it to the settings
     * store together with the sound and vibra choices.
     */
    private static void showWin() {
        if (!gameWon) {
            gameWon = true;
            saveSettings();
        }
        showMessage("Congratulations!", "And so after many adventures and difficulties you finally made it, the place all rabbits dream of. Here is where all the rabbit royalty spend their time.", 2);
        setPending(1);
        setScreenState(3);
    }

    private static void openMainMenu() { showMenuScreen(0); }
    private static void openEpisodes() { showMenuScreen(2); }

    /**
     * Mode 1 is the full-screen title image with its two soft labels. Sound id 39 is queued and
     * plays on the next non-loading tick.
     */
    private static void openTitle() {
        enterTitleMode();
        setPendingSoundId(39);
    }

    private static void openHelp() { showHelp(); }
    private static void openAbout() { showAbout(); }
    private static void openHighscores(int variant) { showHighscores(variant); }
    private static void goToTitle() { openTitle(); }

    /**
     * Entering the menu state from any other state makes sure the random background grid exists.
     * Staying inside the menu state only changes the sub-mode.
     */
    private static void enterMenuMode(int menuMode) {
        if (getState() != 2) {
            setState(2);
            buildGrid();
        }
        setMode(menuMode);
    }

    /**
     * At most six characters can be typed. Code 2 makes confirming the dialog save the score under
     * the typed name.
     */
    private static void showScoreEntry(int finalScore) {
        showNameEntry("Congrats!", formatText("Scores: %1 Enter nick:", new String[] { Integer.toString(finalScore) }), 6);
        setPending(2);
    }

    /**
     * Loading and menu return at once. Game drawing breaks out of the switch, which has the same
     * effect here because nothing follows it.
     */
    private static void drawScreen(Graphics graphics, int screen) {
        switch (screen) {
            case 1:
                drawLoading(graphics);
                return;
            case 2:
                drawMenu(graphics);
                return;
            case 3:
                drawGame(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * The order sets the layering: state screen first, then any open dialog over it, then the
     * cheat banner, which fills the whole screen while its timer runs.
     */
    public static final void paintScreen(Graphics graphics) {
        drawScreen(graphics, getState());
        if (pendingAction != 0) drawDialog(graphics);
        if (hasCheat()) drawCheat(graphics);
    }

    /**
     * The cheat matcher sees every key before dialog or state handling, so a code can be typed
     * even while a dialog is open.
     */
    public static final void keyPressed(int key) {
        handleCheatKey(key);
        if (pendingAction != 0) {
            handleDialogKey(key);
            return;
        }
        switch (getState()) {
            case 2:
                menuKeyPressed(key);
                return;
            case 3:
                handleGameKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * While a dialog is open, the menu or game underneath is frozen and only the dialog ticks. The
     * loading branch skips playPendingSound, so a sound queued during loading waits until the first
     * tick after it.
     */
    public static final void updateScreen() {
        if (pendingAction != 0) {
            updateDialog();
            playPendingSound();
            return;
        }
        switch (getState()) {
            case 1:
                updateLoading();
                return;
            case 2:
                menuTick();
                playPendingSound();
                return;
            case 3:
                gameTick();
                playPendingSound();
                break;
            default:
                break;
        }
    }

    /**
     * Soft keys take the same order as presses: an open dialog takes them first, then the menu or
     * game state.
     */
    public static final void onSoftKey(int key) {
        if (pendingAction != 0) {
            handleDialogSoftKey(key);
            return;
        }
        switch (getState()) {
            case 2:
                menuSoftKey(key);
                return;
            case 3:
                handleGameSoftKey(key);
                break;
            default:
                break;
        }
    }

    public Engine() {
        instance = this;
    }

    /**
     * On the first start there is no canvas yet, and the work is passed to TaskScheduler. Later
     * calls, after a pause, show the existing canvas again when it is not current, and resume it.
     */
    public final void startApp() {
        if (gameScreen == null) {
            TaskScheduler.scheduleReload();
            return;
        }
        if (Display.getDisplay(this).getCurrent() != gameScreen) Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.resume();
    }

    public final void initialize() {
        setupGame();
    }

    /**
     * The ad SDK's callback is done: the game canvas takes the display back, as in startApp.
     */
    public static void onTaskFinished() {
        Display.getDisplay(instance).setCurrent(gameScreen);
    }

    /**
     * Settings, high scores and saved progress are read before the menu is built, because the menu
     * depends on the sound flag and on highestLevel through the episode count. setLoadState runs
     * its first empty step at once, before the canvas exists, and the canvas then paints loading
     * progress.
     */
    private void setupGame() {
        loadOptions();
        loadHighScores();
        loadSettings();
        setMenuScreen(0);
        // Pre-selects Resume (id 0) when a session is active and New game (id 1) otherwise.
        selectMenuIdIndex(isSessionActive() ? 0 : 1);
        setLoadState(2, 0);
        gameScreen = new GameCanvas();
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.start();
    }

    public final void pauseApp() {
        if (gameScreen != null) {
            GameCanvas.pause();
        }
    }

    private static void shutdown() {
        stopAllPlayers();
        TaskScheduler.scheduleReset();
    }

    /**
     * The canvas is stopped before progress is written. The only progress data is highestLevel.
     */
    public final void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            gameScreen.stop();
        }
        saveGame();
    }

    /**
     * Returns a value in [min, max). The remainder of nextInt() by (max - min) lies strictly
     * between -(max - min) and max - min, and abs folds it into range. For example, (0, 100) gives
     * 0 to 99. max must be greater than min, because equal bounds divide by zero.
     */
    public static final int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min));
    }

    /**
     * True with roughly the given percentage. chance(20) is true when the draw in 0 to 99 is below
     * 20.
     */
    private static boolean chance(int percentage) {
        return randomRange(0, 100) < percentage;
    }

    private static int state;
    private static int pendingAction;

    /**
     * Three groups of 17 per image slot. Indexes 0 to 16 hold the first four bytes of the resource
     * as a header, and 0 there means not loaded. Indexes 17 to 33 hold widths and 34 to 50 hold
     * heights.
     */
    private static int[] imageInfo = new int[51];
    private static Image[] images = new Image[17];
    private static short[][] imagePixels = new short[17][];
    /**
     * Four groups of 4 per font slot. Indexes 0 to 3 hold the kind (0 not loaded, -1 system font,
     * -3 bitmap), 4 to 7 the extra spacing between glyphs, 8 to 11 the baseline, and 12 to 15 the
     * sprite slot holding the glyphs.
     */
    private static int[] fontInfo = new int[16];

    /**
     * Per bitmap font: a width for each glyph, and a table from character code minus 32 to glyph
     * number. Either may be null.
     */
    private static final byte[][] fontCharWidths = new byte[4][];
    private static final byte[][] fontCharIndex = new byte[4][];
    private static final Font[] fonts = new Font[4];

    // Keypad sequences that switch on cheats
    private static final String[] keyPatterns = { "LEVELS", "BIGWIN" };
    /**
     * Only pattern 0 is an on/off toggle. Pattern 1 triggers an action and keeps no state.
     */
    private static final boolean[] toggles = new boolean[1];
    /**
     * How many letters of each pattern have matched so far.
     */
    private static final int[] keyIndex = new int[2];
    private static int cheatIndex = -1;
    /**
     * Counted down by 83 per painted frame while the banner is shown. 1000 lasts 13 paints,
     * because after 12 it is still 4.
     */
    private static int cheatTimer;

    /**
     * Animation tables per frame slot, where the slot is resource id minus 17. spriteFrames holds
     * a (frame count, start offset) pair per animation, and spriteFrameData holds the frame
     * numbers those offsets point into.
     */
    private static final short[][] spriteFrames = new short[8][];
    private static final byte[][] spriteFrameData = new byte[8][];

    /**
     * Groups of 11 per sprite slot, where the slot is resource id minus 6. Indexes 0 to 10 hold
     * the header, 11 to 21 the set width and 22 to 32 the set height.
     */
    private static final int[] spriteInfo = new int[44];
    /**
     * Four shorts per frame: width, height, offsetX, offsetY. The offsets are subtracted from the
     * draw position.
     */
    private static final short[][] spriteFrameRects = new short[11][];
    /**
     * One int per block read by readSpriteFrames. It grows by one entry for each block appended.
     */
    private static final int[][] spriteFrameKeys = new int[11][];
    private static final Image[][] spriteImages = new Image[11][];

    /**
     * Per sound slot, where the slot is resource id minus 39: 0 means not loaded and 1 means a
     * MIDI player was made. playingSlot is -1 when nothing is playing.
     */
    private static final byte[] audioLoaded = new byte[9];
    private static final Object[] players = new Object[9];
    private static int playingSlot;
    /**
     * Grid layout per sheet slot. Slot 0 is resource 4 as 6 columns by 11 rows, and slot 1 is
     * resource 5 as 1 column by 2 rows.
     */
    public static final int[] sheetRows = { 11, 2 };
    public static final int[] sheetColumns = { 6, 1 };
    /**
     * Pairs per sheet slot: header, columns, rows, cell width, cell height, and image slot, at
     * offsets 0, 2, 4, 6, 8 and 10.
     */
    private static final int[] sheetInfo = new int[12];

    private static Random random = new Random();

    /**
     * Indexed by resource id. "path:n" means entry n of the packed file at path, and a plain path
     * is read whole. The ids fall into ranges: 0–3 images, 4–5 tile sheets, 6–16 sprite sets,
     * 17–24 frame tables, 25–28 fonts, 29–38 level maps, 39–47 sounds, and 48–50 font width and
     * index tables.
     */
    private static final String[] resourcePaths = {
        "/a",
        "/b:10",
        "/b:9",
        "/b:6",
        "/c",
        "/b:11",
        "/d:5",
        "/d:4",
        "/d:1",
        "/e:1",
        "/e:2",
        "/e:3",
        "/e:4",
        "/e:5",
        "/e:7",
        "/e:6",
        "/e:0",
        "/b:1",
        "/b:2",
        "/b:3",
        "/b:4",
        "/b:5",
        "/b:8",
        "/b:7",
        "/b:0",
        "",
        "",
        "",
        "",
        "/f:1",
        "/f:2",
        "/f:3",
        "/f:4",
        "/f:5",
        "/f:6",
        "/f:7",
        "/f:8",
        "/f:9",
        "/f:0",
        "/b:19",
        "/b:12",
        "/b:20",
        "/b:13",
        "/b:14",
        "/b:15",
        "/b:16",
        "/b:17",
        "/b:18",
        "/d:2",
        "/d:3",
        "/d:0",
    };

    /**
     * Caches the decoded size, because later drawing reads widths and heights from imageInfo and
     * not from the Image.
     */
    private static final void setImageSlot(int slot, byte[] data, int offset, int length) {
        images[slot] = createImageFrom(data, offset, length);
        imageInfo[17 + slot] = images[slot].getWidth();
        imageInfo[34 + slot] = images[slot].getHeight();
    }

    /**
     * The first int is taken off as the slot header and then written back in front of the body in
     * big-endian order. The decoder therefore gets the complete resource bytes while imageInfo
     * keeps the header for later format checks.
     */
    private static final void readImage(int slot, InputStream stream) throws IOException {
        imageInfo[slot] = readIntStream(stream);

        byte[] body = readAllBytes(stream);
        byte[] padded = new byte[4 + body.length];
        System.arraycopy(body, 0, padded, 4, body.length);

        padded[0] = (byte)((imageInfo[slot] & -16777216) >> 24);
        padded[1] = (byte)((imageInfo[slot] & 0xFF0000) >> 16);
        padded[2] = (byte)((imageInfo[slot] & 0xFF00) >> 8);
        padded[3] = (byte)((imageInfo[slot] & 0xFF) >> 0);

        setImageSlot(slot, padded, 0, padded.length);
    }

    /**
     * Any failure, a null stream included, is swallowed. If it happens before the header is read,
     * the header stays 0 and ensureImage retries on the next request.
     */
    private static final void loadImageResource(int slot, int resourceId) {
        try {
            InputStream stream = openResourceAt(resourceId);
            readImage(slot, stream);
            stream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads even when the slot is already filled. The image slot number is the resource id itself.
     */
    private static int loadImageSlot(int resourceId) {
        int slot = resourceId;
        loadImageResource(slot, resourceId);
        return slot;
    }

    /**
     * Setting the header back to 0 lets ensureImage reload the slot later. A slot of -1 is
     * ignored.
     */
    private static void releaseImage(int slot) {
        if (slot == -1) {
            return;
        }
        imageInfo[slot] = 0;
        images[slot] = null;
        imagePixels[slot] = null;
    }

    private static int getImageWidth(int slot) { return imageInfo[17 + slot]; }
    private static int getImageHeight(int slot) { return imageInfo[34 + slot]; }
    private static Image getImage(int slot) { return images[slot]; }

    /**
     * Three particular header values go straight to Graphics.drawImage, which applies the anchor
     * itself. Every other image goes through the region path, which resolves the anchor by hand.
     */
    private static void drawImage(int slot, Graphics graphics, int x, int y, int anchor) {
        if ((imageInfo[slot] == -1991225785) || (imageInfo[slot] == -2555936) || (imageInfo[slot] == -1)) {
            graphics.drawImage(getImage(slot), x, y, anchor);
        } else {
            drawImageRegion(slot, graphics, 0, 0, imageInfo[17 + slot], imageInfo[34 + slot], x, y, anchor);
        }
    }

    private static void drawImageRegion(int slot, Graphics graphics, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
        drawImageRegionScaled(slot, graphics, srcX, srcY, width, height, 0, x, y, anchor);
    }

    /**
     * Headers matching the raw pixel format are drawn from imagePixels with drawPixels, starting
     * at srcY * width + srcX. All others are drawn by clipping a full Image.
     */
    private static void drawImageRegionScaled(int slot, Graphics graphics, int srcX, int srcY, int width, int height, int rotation, int x, int y, int anchor) {
        if (imageInfo[slot] == 1095911234) {
            x = anchorX(x, width, anchor);
            y = anchorY(y, height, anchor);
            drawPixelsRegion(graphics, imagePixels[slot], srcY * imageInfo[17 + slot] + srcX, imageInfo[17 + slot], x, y, width, height, 0);
        } else {
            drawImageClipped(graphics, getImage(slot), srcX, srcY, width, height, rotation, x, y, anchor);
        }
    }

    /**
     * Loads on demand when the header is 0 and returns the slot, which equals the resource id.
     */
    private static int ensureImage(int resourceId) {
        int slot = resourceId;
        if (imageInfo[slot] == 0) {
            loadImageResource(slot, resourceId);
        }
        return slot;
    }

    private static void releaseImageSlot(int resourceId) {
        releaseImage(resourceId);
    }

    /**
     * Draws with transparency on, in the DirectGraphics TYPE_USHORT_4444_ARGB format (4444), using
     * the flip and rotation from rotationAngle.
     */
    private static void drawPixelsRegion(Graphics graphics, short[] pixels, int offset, int scanLength, int x, int y, int width, int height, int rotation) {
        DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, true, offset, scanLength, x, y, width, height, rotationAngle(rotation), DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Draws a sub-rectangle by clipping to the target box and offsetting the whole image so that
     * (srcX, srcY) falls on the box corner. For rotations 4 to 7 the box swaps width and height.
     * The caller's clip is saved and restored, so nested clips such as panel content areas
     * survive.
     */
    private static void drawImageClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int rotation, int x, int y, int anchor) {
        int left = anchorX(x, width, anchor);
        int top = anchorY(y, height, anchor);
        int clipW = pickWidth(width, height, rotation);
        int clipH = pickHeight(width, height, rotation);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (rotation == 0) {
            graphics.clipRect(left, top, clipW, clipH);
            graphics.drawImage(image, left - srcX, top - srcY, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.clipRect(left, top, clipW, clipH);
            // With a flip, the part needed is counted from the right edge. For an image 100 wide,
            // srcX 10 and width 20 give 100 - 10 - 20 = 70.
            int mirrored = mirrorX(srcX, width, image.getWidth(), rotation);
            int offset = rotateOffset(srcY);
            directGraphics.drawImage(image, left - mirrored, top - offset, 20, rotationAngle(rotation));
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Spacing is the width two spaces gain over two separate spaces, which is usually 0. Kind -1
     * sends text calls to the Font methods.
     */
    private static void setFont(int slot, int face, int style, int size) {
        fonts[slot] = Font.getFont(face, style, size);
        fontInfo[4 + slot] = fonts[slot].stringWidth("  ") - 2 * fonts[slot].charWidth(' ');
        fontInfo[0 + slot] = -1;
        fontInfo[8 + slot] = fonts[slot].getBaselinePosition();
    }

    /**
     * Kind -3 marks a bitmap font whose glyphs are frames of the sprite set loaded from
     * resourceId.
     */
    private static void setFontWidths(int slot, int resourceId, int spacing, int baseline, byte[] widths, byte[] indices) {
        fontInfo[4 + slot] = spacing;
        fontInfo[8 + slot] = baseline;
        fontCharWidths[slot] = widths;
        fontCharIndex[slot] = indices;
        fontInfo[12 + slot] = loadSpriteSet(resourceId);
        fontInfo[0 + slot] = -3;
    }

    /**
     * A stream that opens is only closed, and the slot is set up solely by loadFontFallback when
     * no stream comes back.
     */
    private static final void loadFont(int slot, int resourceId) {
        try {
            InputStream stream = openResourceAt(resourceId);
            if (stream != null) {
                stream.close();
            } else {
                loadFontFallback(slot, resourceId);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Bitmap glyph cells share the size of their sprite set.
     */
    private static final int fontWidth(int slot) { return spriteWidth(fontInfo[12 + slot]); }
    private static final int fontHeight(int slot) { return spriteHeight(fontInfo[12 + slot]); }

    /**
     * System fonts measure themselves. Fixed-width bitmap fonts return length times cell width
     * with no spacing. Proportional fonts add each glyph width plus one spacing between
     * neighbours. For example, widths 5 and 6 with spacing 1 give 12. An empty string gives minus
     * one spacing.
     */
    private static int textWidth(int slot, String text) {
        if (fontInfo[0 + slot] == -1) {
            return fonts[slot].stringWidth(text);
        }
        if (fontCharWidths[slot] == null) {
            return text.length() * fontWidth(slot);
        }
        int width = (text.length() - 1) * fontInfo[4 + slot];
        int i = text.length();
        while (--i >= 0) {
            width += charWidth(slot, text.charAt(i));
        }
        return width;
    }

    /**
     * Characters with no glyph measure 0, and drawText skips them without moving.
     */
    private static int charWidth(int slot, char ch) {
        if (fontInfo[0 + slot] == -1) {
            return fonts[slot].charWidth(ch);
        }
        if (fontCharWidths[slot] == null) {
            return fontWidth(slot);
        }
        int glyph = glyphIndex(slot, ch);
        if (glyph != -1) {
            return fontCharWidths[slot][glyph];
        }
        return 0;
    }

    private static int lineHeight(int slot) {
        if (fontInfo[0 + slot] == -1) {
            return fonts[slot].getHeight();
        }
        return fontHeight(slot);
    }

    private static int fontSpacing(int slot) { return fontInfo[4 + slot]; }

    private static int fontBaseline(int slot) { return fontInfo[8 + slot]; }

    /**
     * Glyph numbering starts at space (32). With an index table, a code past the table end is -1
     * and the stored byte is returned as it is. Without one, every code from space up maps
     * directly: 'A' (65) becomes glyph 33.
     */
    private static final int glyphIndex(int slot, char ch) {
        int idx = ch - 32;
        if (fontCharIndex[slot] != null) {
            if (idx >= 0 && idx < fontCharIndex[slot].length) {
                return fontCharIndex[slot][idx];
            }
            return -1;
        }
        if (idx >= 0) {
            return idx;
        }
        return -1;
    }

    /**
     * A system font cannot take VCENTER in drawString under MIDP, so the text is raised half a
     * line and drawn from TOP instead. Bitmap fonts resolve RIGHT (8), HCENTER (1), BOTTOM (32),
     * BASELINE (64) and VCENTER (2) by hand, then place each glyph frame and step by spacing plus
     * glyph width.
     */
    private static void drawText(int slot, Graphics graphics, String text, int x, int y, int anchor) {
        if (fontInfo[0 + slot] == -1) {
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= lineHeight(slot) >> 1;
                anchor &= ~Graphics.VCENTER;
                anchor |= Graphics.TOP;
            }
            graphics.setFont(fonts[slot]);
            graphics.drawString(text, x, y, anchor);
            return;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(slot, text);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(slot, text) >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight(slot);
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= fontBaseline(slot);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight(slot) >> 1;
        }
        int i = 0;
        int length = text.length();
        while (i < length) {
            int glyph = glyphIndex(slot, text.charAt(i));
            if (glyph != -1) {
                drawSpriteFrame(fontInfo[12 + slot], graphics, glyph, x, y);
                x += fontInfo[4 + slot];
                if (fontCharWidths[slot] == null) {
                    x += fontWidth(slot);
                } else {
                    x += fontCharWidths[slot][glyph];
                }
            }
            i++;
        }
    }

    /**
     * Font slot is resource id minus 25, so ids 25 to 28 use slots 0 to 3. A slot is loaded only
     * while its kind is still 0.
     */
    private static int loadFontSlot(int resourceId) {
        int slot = resourceId - 25;
        if (fontInfo[0 + slot] == 0) {
            loadFont(slot, resourceId);
        }
        return slot;
    }

    /**
     * Big-endian: the first byte is the most significant.
     */
    private static int readIntBytes(byte[] data, int offset) {
        return ((data[offset++] & 0xFF) << 24) | ((data[offset++] & 0xFF) << 16) | ((data[offset++] & 0xFF) << 8) | (data[offset] & 0xFF);
    }

    /**
     * Big-endian. At end of stream read() returns -1, which masks to 0xFF, so a short stream gives
     * bytes of 255 and not an exception.
     */
    private static int readIntStream(InputStream stream) throws IOException {
        return ((stream.read() & 0xFF) << 24) | ((stream.read() & 0xFF) << 16) | ((stream.read() & 0xFF) << 8) | (stream.read() & 0xFF);
    }

    // Raw 4444 pixel image: 16-bit width and height, then one short per pixel
    private static final Image decodeRawImage(byte[] data, int offset) {
        // Skips the four header bytes. Width and height are big-endian 16-bit values, followed by
        // width × height big-endian pixels, so a 2×3 image takes 4 + 4 + 12 bytes.
        int pos = offset + 4;
        int width = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        int height = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        short[] pixels = new short[width * height];
        int i = 0;
        while (i < pixels.length) {
            pixels[i++] = (short)(((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
        }
        // The blank ARGB image is filled with 0 and then painted with the pixels, keeping their
        // alpha.
        Image image = DirectUtils.createImage(width, height, 0);
        DirectUtils.getDirectGraphics(image.getGraphics()).drawPixels(pixels, true, 0, width, 0, 0, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        return image;
    }

    /**
     * Picks the decoder from the leading int. Any other header goes to the platform decoder with
     * the same bytes.
     */
    private static Image createImageFrom(byte[] data, int offset, int length) {
        if (readIntBytes(data, offset) == 1095911234) {
            return decodeRawImage(data, offset);
        }
        return Image.createImage(data, offset, length);
    }

    /**
     * RIGHT moves left by the whole width and HCENTER by half, with integer halving: width 7 at x
     * 100 gives 97.
     */
    private static int anchorX(int x, int width, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - width / 2;
        }
        return x;
    }

    /**
     * BOTTOM moves up by the whole height and VCENTER by half. TOP, or no vertical flag, keeps y.
     */
    private static int anchorY(int y, int height, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - height;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - height / 2;
        }
        return y;
    }

    private static int mirrorX(int srcX, int width, int imageWidth, int rotation) {
        return imageWidth - srcX - width;
    }

    private static int rotateOffset(int srcY) {
        return srcY;
    }

    /**
     * Rotations 4 to 7 include a quarter turn (see rotationAngle), so the drawn box is height wide
     * and width tall.
     */
    private static int pickWidth(int width, int height, int rotation) {
        switch (rotation) {
            case 4:
            case 5:
            case 6:
            case 7:
                return height;
            default:
                return width;
        }
    }

    private static int pickHeight(int width, int height, int rotation) {
        switch (rotation) {
            case 4:
            case 5:
            case 6:
            case 7:
                return width;
            default:
                return height;
        }
    }

    /**
     * Maps the rotation codes to DirectGraphics manipulations, combining FLIP_HORIZONTAL (8192) or
     * FLIP_VERTICAL (16384) with the degree values 90, 180 and 270. Code 1 is horizontal flip plus
     * 180, code 4 is vertical flip plus 90, and code 7 is vertical flip plus 270.
     */
    private static int rotationAngle(int rotation) {
        switch (rotation) {
            case 1:
                return DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180;
            case 2:
                return DirectGraphics.FLIP_HORIZONTAL;
            case 3:
                return DirectGraphics.ROTATE_180;
            case 4:
                return DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
            case 5:
                return DirectGraphics.ROTATE_270;
            case 6:
                return DirectGraphics.ROTATE_90;
            case 7:
                return DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_270;
            default:
                return 0;
        }
    }

    /**
     * Clears the ten fraction bits, leaving the whole-tile part: 2600 becomes 2048 and -1 becomes
     * -1024.
     */
    public static final int floorToTile(int value) { return value & -1024; }

    // Fixed-point (10 fractional bits) square root by Newton iteration
    private static int fixedSqrt(int value) {
        // Each step is x' = (x + v·1024 / x) / 2, and it stops once a step moves less than 64, a
        // sixteenth of a unit. For 4096 (4.0) the steps are 2560, 2099 and 2048, which returns
        // 2.0. value must be positive, because the first division is by value itself.
        int estimate = value;
        int previous;
        do {
            previous = estimate;
        } while ((estimate = (int)(estimate + ((long) value << 10) / estimate >> 1)) - previous > 64 || estimate - previous < -64);
        return estimate;
    }

    // Keypad key code on which a letter is typed
    private static final int letterKeyCode(char letter) {
        // Codes are the MIDP KEY_NUM values. 'L' gives 50 + 11 / 3 = 53, which is key 5. P to S
        // share 55, T to V give 56, and W and above give 57.
        if (letter >= 'W') {
            return Canvas.KEY_NUM9;
        }
        if (letter >= 'P') {
            return Canvas.KEY_NUM7 + (letter - 'P') / 4;
        }
        return Canvas.KEY_NUM2 + (letter - 'A') / 3;
    }

    /**
     * Each pattern keeps its own progress. A matching key moves it on, and any other key resets it
     * to 0, even if that key is the pattern's first letter. On completion, pattern 0 toggles and
     * pattern 1 runs its action. The banner appears only when the handler reports success.
     * "LEVELS" is keys 5 3 8 3 5 7 and "BIGWIN" is keys 2 4 4 9 4 6.
     */
    private static void handleCheatKey(int key) {
        int i = 2;
        while (--i >= 0) {
            if (letterKeyCode(keyPatterns[i].charAt(keyIndex[i])) == key) {
                if (++keyIndex[i] == keyPatterns[i].length()) {
                    keyIndex[i] = 0;
                    if (i < 1 ? toggleCheat(i) : applyActionCheat(i)) {
                        cheatIndex = i;
                        cheatTimer = 1000;
                    }
                }
                continue;
            }
            keyIndex[i] = 0;
        }
    }

    private static boolean hasCheat() {
        return cheatTimer > 0;
    }

    private static String cheatLabel(int index) {
        return (new String[] { "All Levels", "Win Level" })[index];
    }

    /**
     * The timer is lowered here and not in updateScreen, so the banner's length is counted in
     * painted frames. The label sits on the screen centre.
     */
    private static void drawCheat(Graphics graphics) {
        cheatTimer -= 83;
        fillRect(graphics, 0, 0, 240, 320, 0);
        StringBuffer buffer = new StringBuffer(cheatLabel(cheatIndex));
        if (cheatIndex < 1) {
            buffer.append(' ').append(toggles[cheatIndex] ? "On" : "Off");
        }
        graphics.setColor(16777215);
        drawText(loadFontSlot(28), graphics, buffer.toString(), 120, 160, Graphics.BASELINE | Graphics.HCENTER);
    }

    private static boolean isCheatOn(int index) {
        return toggles[index];
    }

    /**
     * Only works while the game state is active, and then ends the current level as if it were
     * cleared.
     */
    private static final boolean applyActionCheat(int index) {
        if (index == 1 && getState() == 3) {
            nextLevel();
            return true;
        }
        return false;
    }

    private static final boolean toggleCheat(int index) {
        if (index < 1) {
            toggles[index] = !toggles[index];
            return true;
        }
        return false;
    }

    /**
     * Layout: a u16 animation count, a u16 data length, then a (frame count, offset) u16 pair for
     * each animation, then the frame bytes.
     */
    private static final void readFrames(int slot, InputStream stream) throws IOException {
        DataInputStream input = new DataInputStream(stream);
        spriteFrames[slot] = new short[input.readUnsignedShort() << 1];
        spriteFrameData[slot] = new byte[input.readUnsignedShort()];
        for (int i = 0; i < spriteFrames[slot].length; i++) {
            spriteFrames[slot][i] = (short) input.readUnsignedShort();
        }
        input.readFully(spriteFrameData[slot]);
    }

    private static final void loadFramesResource(int slot, int resourceId) {
        try {
            InputStream stream = openResourceAt(resourceId);
            readFrames(slot, stream);
            stream.close();
        } catch (Exception ignored) {
        }
    }

    private static void releaseFrameSet(int slot) {
        spriteFrames[slot] = null;
        spriteFrameData[slot] = null;
    }

    /**
     * Animations are stored as pairs, so animation a reads index 2a.
     */
    public static final int frameCount(int slot, int animation) {
        return spriteFrames[slot][animation << 1];
    }

    /**
     * The stored offset plus the index picks a signed byte from the shared frame data.
     */
    public static final int frameAt(int slot, int animation, int index) {
        return spriteFrameData[slot][spriteFrames[slot][(animation << 1) + 1] + index];
    }

    /**
     * Frame slot is resource id minus 17. It is loaded only while the table is null.
     */
    public static final int ensureFrames(int resourceId) {
        int slot = resourceId - 17;
        if (spriteFrames[slot] == null) {
            loadFramesResource(slot, resourceId);
        }
        return slot;
    }

    private static void releaseFrames(int resourceId) {
        releaseFrameSet(resourceId - 17);
    }

    /**
     * Adds one block of count frames to the slot, copying any earlier blocks into larger arrays
     * and storing one key int per block. For example, a second block of 4 frames grows 4 images to
     * 8 and 16 rect shorts to 32. Each frame is a signed x offset byte, a signed y offset byte, an
     * int length and image bytes. The frame's width and height come from the decoded Image.
     */
    private static final void readSpriteFrames(int slot, DataInputStream input, int count) throws IOException {
        int imageCount = spriteImages[slot] != null ? spriteImages[slot].length : 0;
        int rectCount = spriteFrameRects[slot] != null ? spriteFrameRects[slot].length : 0;
        int keyCount = spriteFrameKeys[slot] != null ? spriteFrameKeys[slot].length : 0;
        if (spriteImages[slot] == null) {
            spriteImages[slot] = new Image[count];
            spriteFrameRects[slot] = new short[count << 2];
            spriteFrameKeys[slot] = new int[1];
        } else {
            Image[] grownImages = new Image[imageCount + count];
            System.arraycopy(spriteImages[slot], 0, grownImages, 0, imageCount);
            spriteImages[slot] = grownImages;
            short[] grownRects = new short[rectCount + (count << 2)];
            System.arraycopy(spriteFrameRects[slot], 0, grownRects, 0, rectCount);
            spriteFrameRects[slot] = grownRects;
            int[] grownKeys = new int[keyCount + 1];
            System.arraycopy(spriteFrameKeys[slot], 0, grownKeys, 0, keyCount);
            spriteFrameKeys[slot] = grownKeys;
        }
        spriteFrameKeys[slot][keyCount] = input.readInt();
        for (int i = 0; i < count; i++) {
            spriteFrameRects[slot][rectCount + (i << 2) + 2] = input.readByte();
            spriteFrameRects[slot][rectCount + (i << 2) + 3] = input.readByte();
            byte[] data = new byte[input.readInt()];
            input.readFully(data);
            spriteImages[slot][imageCount + i] = createImageFrom(data, 0, data.length);
            spriteFrameRects[slot][rectCount + (i << 2) + 0] = (short) spriteImages[slot][imageCount + i].getWidth();
            spriteFrameRects[slot][rectCount + (i << 2) + 1] = (short) spriteImages[slot][imageCount + i].getHeight();
        }
    }

    /**
     * Header: frames per block, then the set width and height. Blocks follow while each leading
     * int matches the block marker. Hitting end of stream throws to the caller, whose catch keeps
     * the blocks already read.
     */
    private static final void readSpriteSet(int slot, InputStream stream) throws IOException {
        DataInputStream input;
        int framesPerBlock = (input = new DataInputStream(stream)).readUnsignedShort();
        spriteInfo[11 + slot] = input.readUnsignedShort();
        spriteInfo[22 + slot] = input.readUnsignedShort();
        while (input.readInt() == 1178878292) {
            readSpriteFrames(slot, input, framesPerBlock);
        }
    }

    /**
     * The header is kept even when it does not match the sprite-set format. Since it is then
     * nonzero, loadSpriteSlot will not retry.
     */
    private static final void loadSpriteResource(int slot, int resourceId) {
        try {
            InputStream stream = openResourceAt(resourceId);
            spriteInfo[0 + slot] = readIntStream(stream);
            if (spriteInfo[0 + slot] == 1397772851) {
                readSpriteSet(slot, stream);
            }
            stream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads without checking the slot, and returns resource id minus 6.
     */
    private static int loadSpriteSet(int resourceId) {
        int slot;
        loadSpriteResource(slot = resourceId - 6, resourceId);
        return slot;
    }

    private static void releaseSprite(int slot) {
        spriteInfo[0 + slot] = 0;
        spriteFrameRects[slot] = null;
        spriteImages[slot] = null;
        spriteFrameKeys[slot] = null;
    }

    /**
     * Sets in the sprite-set format draw the frame image directly at its stored offset. Others go
     * through the clipped path with no rotation.
     */
    public static final void drawSpriteFrame(int slot, Graphics graphics, int frame, int x, int y) {
        if (spriteInfo[0 + slot] == 1397772851) {
            int left = x - spriteFrameRects[slot][(frame << 2) + 2];
            int top = y - spriteFrameRects[slot][(frame << 2) + 3];
            graphics.drawImage(spriteImages[slot][frame], left, top, Graphics.TOP | Graphics.LEFT);
            return;
        }
        drawSpriteFrameRotated(slot, graphics, frame, x, y, 0);
    }

    /**
     * The frame's offset is adjusted for the rotation before the clipped draw, so flipped frames
     * stay aligned inside the set's bounding box.
     */
    public static final void drawSpriteFrameRotated(int slot, Graphics graphics, int frame, int x, int y, int rotation) {
        int left = x - frameOffsetX(slot, frame, rotation);
        int top = y - frameOffsetY(slot, frame, rotation);
        drawImageClipped(graphics, spriteImages[slot][frame], 0, 0, spriteImages[slot][frame].getWidth(), spriteImages[slot][frame].getHeight(), rotation, left, top, Graphics.TOP | Graphics.LEFT);
    }

    public static final int frameWidth(int slot, int frame, int rotation) {
        switch (rotation) {
            case 4:
            case 5:
            case 6:
            case 7:
                return spriteFrameRects[slot][(frame << 2) + 1];
            default:
                return spriteFrameRects[slot][(frame << 2) + 0];
        }
    }

    public static final int frameHeight(int slot, int frame, int rotation) {
        switch (rotation) {
            case 4:
            case 5:
            case 6:
            case 7:
                return spriteFrameRects[slot][(frame << 2) + 0];
            default:
                return spriteFrameRects[slot][(frame << 2) + 1];
        }
    }

    /**
     * For horizontal flips (2, 3), the offset is taken from the far side of the set box. With set
     * width 40, frame width 10 and offsetX 4, rotation 2 returns -(40 - 10 + 4) = -34, so the
     * frame starts 34 right of x instead of 4 left of it. Quarter turns swap in the y offset.
     */
    public static final int frameOffsetX(int slot, int frame, int rotation) {
        short offsetX = spriteFrameRects[slot][(frame << 2) + 2];
        short offsetY = spriteFrameRects[slot][(frame << 2) + 3];
        short width = spriteFrameRects[slot][(frame << 2) + 0];
        short height = spriteFrameRects[slot][(frame << 2) + 1];
        switch (rotation) {
            case 2:
            case 3:
                return -(spriteInfo[11 + slot] - width + offsetX);
            case 4:
            case 6:
                return offsetY;
            case 5:
            case 7:
                return -(spriteInfo[22 + slot] - height + offsetY);
            default:
                return offsetX;
        }
    }

    /**
     * Mirrors frameOffsetX for the vertical axis. Rotations 1 and 3 measure from the bottom of the
     * set box using the set height, and 6 and 7 use the set width.
     */
    public static final int frameOffsetY(int slot, int frame, int rotation) {
        short offsetX = spriteFrameRects[slot][(frame << 2) + 2];
        short offsetY = spriteFrameRects[slot][(frame << 2) + 3];
        short width = spriteFrameRects[slot][(frame << 2) + 0];
        short height = spriteFrameRects[slot][(frame << 2) + 1];
        switch (rotation) {
            case 1:
            case 3:
                return -(spriteInfo[22 + slot] - height + offsetY);
            case 4:
            case 5:
                return offsetX;
            case 6:
            case 7:
                return -(spriteInfo[11 + slot] - width + offsetX);
            default:
                return offsetY;
        }
    }

    public static final int spriteWidth(int slot) {
        return spriteInfo[11 + slot];
    }

    /**
     * Quarter-turn rotations 4 to 7 swap the set's width and height.
     */
    public static final int spriteWidthRotated(int slot, int rotation) {
        switch (rotation) {
            case 4:
            case 5:
            case 6:
            case 7:
                return spriteInfo[22 + slot];
            default:
                return spriteInfo[11 + slot];
        }
    }

    public static final int spriteHeight(int slot) {
        return spriteInfo[22 + slot];
    }

    public static final int spriteHeightRotated(int slot, int rotation) {
        switch (rotation) {
            case 4:
            case 5:
            case 6:
            case 7:
                return spriteInfo[11 + slot];
            default:
                return spriteInfo[22 + slot];
        }
    }

    /**
     * Loads on demand while the header is 0. The slot is resource id minus 6, so ids 6 to 16 use
     * slots 0 to 10.
     */
    public static final int loadSpriteSlot(int resourceId) {
        int slot = resourceId - 6;
        if (spriteInfo[0 + slot] == 0) {
            loadSpriteResource(slot, resourceId);
        }
        return slot;
    }

    private static void releaseSpriteSlot(int resourceId) {
        releaseSprite(resourceId - 6);
    }

    /**
     * Opens the resource again, so the player reads it from its first byte and not from after the
     * header readAudioType used.
     */
    private static final void createPlayer(int slot, int resourceId, String type) {
        try {
            javax.microedition.media.Player player = Manager.createPlayer(openResourceAt(resourceId), type);
            players[slot] = player;
        } catch (Exception ignored) {
        }
    }

    /**
     * Only one leading int value is recognised, and it is treated as MIDI. Anything else gives
     * type 0.
     */
    private static byte readAudioType(InputStream stream) throws IOException {
        if (new DataInputStream(stream).readInt() == 1297377380) {
            return 1;
        }
        return 0;
    }

    /**
     * A type 0 result leaves the slot marked not loaded, so loadSound tries again next time.
     */
    private static void loadSoundResource(int slot, int resourceId) {
        try {
            byte type = readAudioType(openResourceAt(resourceId));
            if (type == 1) {
                createPlayer(slot, resourceId, "audio/midi");
            }
            audioLoaded[slot] = type;
        } catch (Exception ignored) {
        }
    }

    /**
     * The player is stopped, freed and closed, and the slot is marked unloaded even if any of
     * those calls fails.
     */
    private static void releaseSound(int slot) {
        if (players[slot] != null) {
            try {
                javax.microedition.media.Player player = (javax.microedition.media.Player) players[slot];
                player.stop();
                player.deallocate();
                player.close();
            } catch (Exception ignored) {
            }
        }
        players[slot] = null;
        audioLoaded[slot] = 0;
    }

    /**
     * Switching sounds first stops and frees the one playing. The chosen player is stopped before
     * setLoopCount, because MMAPI rejects setLoopCount on a started player. Each call has its own
     * try, so one failure does not skip the rest. A missing player fails at start(), and
     * playingSlot then keeps its old value.
     */
    private static final void playSlot(int slot, int loops) {
        try {
            if (playingSlot >= 0 && players[playingSlot] != null && slot != playingSlot) {
                try {
                    ((javax.microedition.media.Player) players[playingSlot]).stop();
                } catch (Exception ignored) {
                }
                try {
                    ((javax.microedition.media.Player) players[playingSlot]).deallocate();
                } catch (Exception ignored) {
                }
                playingSlot = -1;
            }
            try {
                ((javax.microedition.media.Player) players[slot]).stop();
            } catch (Exception ignored) {
            }
            try {
                ((javax.microedition.media.Player) players[slot]).setLoopCount(loops);
            } catch (Exception ignored) {
            }
            ((javax.microedition.media.Player) players[slot]).start();
            playingSlot = slot;
        } catch (Exception ignored) {
        }
    }

    private static void playLooped(int slot, int loops) {
        playSlot(slot, loops);
    }

    /**
     * A loop count of 1 plays the sound once.
     */
    private static void playSound(int slot) {
        playLooped(slot, 1);
    }

    private static void stopSound(int slot) {
        if (players[slot] != null) {
            try {
                ((javax.microedition.media.Player) players[slot]).stop();
                ((javax.microedition.media.Player) players[slot]).deallocate();
            } catch (Exception ignored) {
            }
        }
        if (playingSlot == slot) {
            playingSlot = -1;
        }
    }

    /**
     * Goes over all nine sound slots, resetting playingSlot for whichever was playing.
     */
    public static final void stopAllPlayers() {
        int i = 9;
        while (--i >= 0) {
            stopSound(i);
        }
    }

    /**
     * Sound slot is resource id minus 39. It is loaded only while marked 0.
     */
    private static int loadSound(int resourceId) {
        int slot = resourceId - 39;
        if (audioLoaded[slot] == 0) {
            loadSoundResource(slot, resourceId);
        }
        return slot;
    }

    private static void unloadSound(int resourceId) {
        releaseSound(resourceId - 39);
    }

    /**
     * The array is sized as separators plus one. A trailing separator leaves the last entry null:
     * "a\nb\n" gives {"a", "b", null}. An empty string gives one null entry. This is why the help
     * and about drawers check for null lines.
     */
    private static String[] splitString(String text, char separator) {
        int count = 1;
        int i = text.length();
        while (--i >= 0) {
            if (text.charAt(i) == separator) {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        int part = 0;
        while (start < text.length()) {
            int index;
            if ((index = text.indexOf(separator, start)) == -1) {
                parts[part] = text.substring(start);
                break;
            }
            parts[part] = text.substring(start, index);
            start = index + 1;
            part++;
        }
        return parts;
    }

    /**
     * Greedy word wrap within one paragraph. A word too wide for maxWidth is shortened one
     * character at a time until it fits, and the cut-off rest becomes the next word. Words are
     * joined by a space that counts as space width plus two spacings. With maxWidth 100, words 60
     * and 35, and a gap of 6, the total 101 forces a line break.
     */
    private static final String wrapLine(String text, int font, int maxWidth) {
        StringBuffer buffer = new StringBuffer(text.length());
        int spacing = fontSpacing(font);
        int lineWidth = 0;
        int end;
        for (int start = 0; start < text.length(); start = end) {
            for (; start < text.length() && " \t\n\r".indexOf(text.charAt(start)) != -1; start++) {
            }
            if ((end = indexOfAny(text, " \t\n\r", start)) == -1) {
                end = text.length();
            }
            String word;
            int wordWidth;
            while (true) {
                word = text.substring(start, end);
                if ((wordWidth = textWidth(font, word)) <= maxWidth) {
                    break;
                }
                end--;
            }
            int gap = lineWidth > 0 ? charWidth(font, ' ') + 2 * spacing : 0;
            if (lineWidth + gap + wordWidth > maxWidth) {
                buffer.append('\n');
                lineWidth = 0;
            }
            if (lineWidth > 0) {
                buffer.append(' ');
                lineWidth += gap;
            }
            buffer.append(word);
            lineWidth += wordWidth;
        }
        return buffer.toString();
    }

    /**
     * Wraps each '\n'-separated paragraph on its own and keeps the newlines between them. The loop
     * ends once start passes the end, so text ending in '\n' adds one final empty paragraph.
     */
    private static String wrapParagraphs(String text, int font, int maxWidth) {
        StringBuffer buffer = new StringBuffer(text.length());
        int start = 0;
        while (true) {
            int lineStart = start;
            if (start > text.length()) {
                return buffer.toString();
            }
            int newline;
            if ((newline = text.indexOf('\n', lineStart)) == -1) {
                newline = text.length();
            }
            buffer.append(wrapLine(text.substring(lineStart, newline), font, maxWidth));
            if (newline < text.length()) {
                buffer.append(text.charAt(newline));
            }
            start = newline + 1;
        }
    }

    /**
     * Returns the smallest index at or after from of any listed character, or -1. Only positive
     * matches count, so a match at index 0 is never returned.
     */
    private static int indexOfAny(String text, String characters, int from) {
        int first = text.length();
        int i = characters.length();
        while (--i >= 0) {
            int index;
            if ((index = text.indexOf(characters.charAt(i), from)) > 0) {
                first = Math.min(index, first);
            }
        }
        if (first < text.length()) {
            return first;
        }
        return -1;
    }

    /**
     * Replacement text is not searched again, because the recursion works only on the part after
     * each match.
     */
    private static String replaceAll(String text, String target, String replacement) {
        int index;
        if ((index = text.indexOf(target)) < 0) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, index)).append(replacement)
                .append(replaceAll(text.substring(index + target.length()), target, replacement)).toString();
    }

    /**
     * Pads up to length but never shortens: ("7", 2, '0') gives "07" and ("123", 2, '0') stays
     * "123".
     */
    private static String padLeft(String text, int length, char padding) {
        StringBuffer buffer = new StringBuffer(length);
        int count = length - text.length();
        while (--count >= 0) {
            buffer.append(padding);
        }
        return buffer.append(text).toString();
    }

    /**
     * "%%" is turned into "%" before the numbered markers. "Loading: %1%%" becomes "Loading: %1%"
     * and then "Loading: 42%". Markers are replaced from the highest number down, so "%10" is
     * handled before "%1" could take its first two characters.
     */
    private static String formatText(String pattern, String[] args) {
        String result = replaceAll(pattern, "%%", "%");
        int i = args.length;
        while (--i >= 0) {
            result = replaceAll(result, new StringBuffer().append("%").append(Integer.toString(i + 1)).toString(), args[i]);
        }
        return result;
    }

    /**
     * Cell size comes from dividing the image size by the grid, so an image 216 wide split into 6
     * columns gives 36-pixel cells.
     */
    private static final void setupSheet(int slot, int image, int columns, int rows) {
        sheetInfo[10 + slot] = image;
        sheetInfo[2 + slot] = columns;
        sheetInfo[4 + slot] = rows;
        sheetInfo[6 + slot] = getImageWidth(image) / columns;
        sheetInfo[8 + slot] = getImageHeight(image) / rows;
    }

    /**
     * Only the header is read from the first stream, to mark the sheet loaded. The image then goes
     * into the image slot with the same number as the resource.
     */
    private static final void loadSheetResource(int slot, int resourceId) {
        try {
            InputStream stream = openResourceAt(resourceId);
            sheetInfo[0 + slot] = readIntStream(stream);
            stream.close();
            setupSheet(slot, loadImageSlot(resourceId), sheetColumns[slot], sheetRows[slot]);
        } catch (Exception ignored) {
        }
    }

    private static void releaseSheetSlot(int slot) {
        sheetInfo[0 + slot] = 0;
        releaseImage(sheetInfo[10 + slot]);
    }

    private static int sheetCellW(int slot) {
        return sheetInfo[6 + slot];
    }

    private static int sheetCellH(int slot) {
        return sheetInfo[8 + slot];
    }

    /**
     * Cells are numbered row by row. With 6 columns, cell 7 is column 1, row 1.
     */
    private static void drawSheetCell(int slot, Graphics graphics, int cell, int x, int y) {
        int srcX = cell % sheetInfo[2 + slot] * sheetInfo[6 + slot];
        int srcY = cell / sheetInfo[2 + slot] * sheetInfo[8 + slot];
        drawImageRegion(sheetInfo[10 + slot], graphics, srcX, srcY, sheetInfo[6 + slot], sheetInfo[8 + slot], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sheet slot is resource id minus 4. It is loaded only while its header is 0.
     */
    private static int ensureSheet(int resourceId) {
        int slot = resourceId - 4;
        if (sheetInfo[0 + slot] == 0) {
            loadSheetResource(slot, resourceId);
        }
        return slot;
    }

    private static void releaseSheet(int resourceId) {
        releaseSheetSlot(resourceId - 4);
    }

    /**
     * Keeps values in [min, max) even though Java's % keeps the sign: (-1, 0, 5) gives -1 and then
     * 4, and (7, 0, 5) gives 2. max must be greater than min.
     */
    public static final int wrapIndex(int value, int min, int max) {
        int wrapped;
        if ((wrapped = min + (value - min) % (max - min)) >= min) {
            return wrapped;
        }
        return wrapped + (max - min);
    }

    private static int minOf(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    private static int maxOf(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    /**
     * Takes the smaller of value and max, then the larger of that and min, giving a value in
     * [min, max]. If min > max, min wins, which callers use for ranges that come out empty.
     */
    public static final int clampValue(int value, int min, int max) {
        return min > (value = value < max ? value : max) ? min : value;
    }

    /**
     * Both ends are inclusive, so ranges that only touch still count as overlapping.
     */
    private static boolean rangesOverlap(int start1, int end1, int start2, int end2) {
        return end1 >= start2 && start1 <= end2;
    }

    /**
     * Rectangles that only share an edge count as overlapping.
     */
    public static final boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        return rangesOverlap(x1, x1 + width1, x2, x2 + width2) && rangesOverlap(y1, y1 + height1, y2, y2 + height2);
    }

    public static final int absDiff(int a, int b) { return Math.abs(a - b); }

    private static boolean inRange(int value, int low, int high) {
        return value >= low && value <= high;
    }

    /**
     * Nokia's startVibra takes a frequency and a duration in milliseconds. Exceptions are
     * swallowed, so devices without vibration simply do nothing.
     */
    private static void vibrateDevice(int duration) {
        try {
            DeviceControl.startVibra(1, duration);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads in 256-byte chunks until a read returns 0 or -1.
     */
    private static byte[] readAllBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];

        int read;
        while ((read = stream.read(buffer, 0, 256)) > 0) {
            output.write(buffer, 0, read);
        }

        return output.toByteArray();
    }

    // Archive layout: a table of (end offset, length) pairs, then the entries
    private static final byte[] readResourceChunk(String path, int index) throws IOException {
        // Each table entry is 4 bytes, so entry n starts at 4n. The first u16 is used as the
        // absolute position of the entry's data. After reading the pair the stream sits at 4n + 4,
        // so offset - 4n - 4 more bytes are skipped. Lookup goes through the String[] class, which
        // is why paths start with '/'.
        DataInputStream input;
        (input = new DataInputStream(resourcePaths.getClass().getResourceAsStream(path))).skip(index << 2);
        int offset = input.readUnsignedShort();
        int length = input.readUnsignedShort();
        input.skip(offset - (index << 2) - 4);
        byte[] data = new byte[length];
        input.readFully(data);
        input.close();
        return data;
    }

    /**
     * Returns null on any failure, including a missing file or a bad entry number.
     */
    private static byte[] loadResource(String path) {
        try {
            if (path.indexOf(':') != -1) {
                return readResourceChunk(path.substring(0, path.indexOf(':')), Integer.parseInt(path.substring(path.indexOf(':') + 1)));
            }
            InputStream stream;
            byte[] data = readAllBytes(stream = resourcePaths.getClass().getResourceAsStream(path));
            stream.close();
            return data;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Archive entries are served from memory. Whole files come straight from the class resource
     * lookup, which may give null.
     */
    private static InputStream openResource(String path) {
        if (path.indexOf(':') != -1) {
            return new ByteArrayInputStream(loadResource(path));
        }
        return resourcePaths.getClass().getResourceAsStream(path);
    }

    private static byte[] loadResourceAt(int id) { return loadResource(resourcePaths[id]); }

    private static InputStream openResourceAt(int id) { return openResource(resourcePaths[id]); }

    /**
     * Sets up font slots from fixed values. Fonts 25 and 26 differ only in their glyph sprite set,
     * 27 uses another glyph set, baseline and width table, and all three share the index table from
     * id 48. Font 28 is a system font: proportional face (64), plain style (0) and small size (8).
     */
    private static void loadFontFallback(int slot, int resourceId) {
        byte[] indexData = loadResourceAt(48);
        if (resourceId == 25) {
            setFontWidths(slot, 6, 1, 18, loadResourceAt(49), indexData);
            return;
        }
        if (resourceId == 26) {
            setFontWidths(slot, 7, 1, 18, loadResourceAt(49), indexData);
            return;
        }
        if (resourceId == 27) {
            setFontWidths(slot, 8, 1, 14, loadResourceAt(50), indexData);
            return;
        }
        if (resourceId == 28) {
            setFont(slot, Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
    }

    private static int getScore() { return score; }

    private static boolean isSessionActive() { return sessionMode == 1; }

    private static int getScreenState() { return screenState; }
    private static void setScreenState(int screen) { screenState = screen; }

    /**
     * Any level change clears the session flag, which hides Resume and stops drawGame until
     * enterPlayState sets it again.
     */
    private static void setCurrentLevel(int level) {
        clearSession();
        currentLevel = level;
    }

    private static int getCurrentLevel() { return currentLevel; }

    private static void clearSession() { setSessionMode(0); }

    private static void startLevelAt(int level) {
        setCurrentLevel(level);
        score = 0;
    }

    /**
     * monstersLeft is cleared before the map loads, because spawnEntities counts each monster into
     * it and removeAnimal counts it down to trigger nextLevel. Map id is 29 + currentLevel. The
     * camera jumps straight to the rabbit instead of easing in. Play starts only after the episode
     * intro is confirmed, which sets screen state 0.
     */
    private static void enterPlayState() {
        excitement = 0;
        tickCounter = tickReset;
        monstersLeft = 0;
        loadLevelMap(29 + currentLevel);
        if (currentLevel == 9) rabbit.walksPath = true;

        setCamera(rabbit.getCenterX(), rabbit.getCenterY());
        setPendingSoundId(47);
        setScreenState(1);
        setSessionMode(1);
        showEpisodeScreen();
    }

    /**
     * Runs only in screen state 0. Every tickReset (24) ticks, excitement rises by one, so from 0
     * with no relief it reaches 100 and the rabbit dies after 2400 ticks.
     */
    private static void playTick() {
        if (screenState == 0) {
            updateMonsters();
            spawnPickupsTick();
            clearFloatingLife();
            rabbit.update();
            if (--tickCounter == 0) {
                tickCounter = tickReset;
                addExcitement(1);
            }
        }
    }

    /**
     * The saved progress record holds only the highest unlocked level.
     */
    private static void writeState(DataOutputStream output) throws IOException {
        output.writeInt(highestLevel);
    }

    private static void readState(DataInputStream input) throws IOException {
        highestLevel = input.readInt();
    }

    /**
     * During play, the mapped action goes to the rabbit. On the level summary, action 16 continues
     * only after 36 ticks, which is when the OK label appears.
     */
    private static void handleGameKey(int key) {
        if (screenState == 0) {
            rabbit.handleFire(GameCanvas.mapKeyToAction(key));
            return;
        }
        if (screenState == 2 && screenTicks > 36 && GameCanvas.mapKeyToAction(key) == 16) {
            requestLevelStart();
        }
    }

    /**
     * On the summary, key value 1 starts the next level. Any soft key in another screen state leads
     * to the menu through goToMenu.
     */
    private static void handleGameSoftKey(int key) {
        if (screenState == 2) {
            if (key == 1) {
                requestLevelStart();
            }
        } else {
            goToMenu();
        }
    }

    /**
     * Clamped to 0 to 100, so negative amounts lower it. Reaching 100 kills the rabbit.
     */
    public static final void addExcitement(int amount) {
        excitement = clampValue(excitement + amount, 0, 100);
        if (excitement == 100) rabbit.die();
    }

    private static int getBonus() { return bonus; }

    public static final void addScore(int points) {
        score += points;
    }

    /**
     * Below level 10 the bonus is three points per unused excitement point: excitement 40 gives
     * (100 - 40) × 3 = 180. highestLevel only records levels below 9. Completing level 9 moves the
     * counter back and shows the win message instead of a summary.
     */
    public static final void nextLevel() {
        setPendingSoundId(43);
        if (++currentLevel < 10) {
            if (currentLevel <= 9) {
                bonus = (100 - getExcitement()) * 3;
                score += bonus;
            }
            if (currentLevel < 9 && currentLevel > highestLevel) {
                highestLevel = currentLevel;
            }
            screenTicks = 0;
            setScreenState(2);
            return;
        }
        --currentLevel;
        showWin();
    }

    /**
     * monstersLeft holds the number of monsters left, so removing the last one finishes the level.
     */
    private static void countdownLevel() {
        if (--monstersLeft == 0) {
            nextLevel();
        }
    }

    private static void addMonsterCount() {
        monstersLeft++;
    }

    private static int getExcitement() { return excitement; }

    public static final void onPlayerDeath() {
        showGameOver();
    }

    public static int currentLevel;
    private static int highestLevel;
    private static int excitement;

    /**
     * Replaced each time a level spawns, because spawnEntities creates a new Player for the map's
     * start tile.
     */
    public static Player rabbit;
    public static int monstersLeft;
    private static int bonus;
    public static int score;
    private static int tickCounter;
    /**
     * Ticks between automatic excitement increases.
     */
    private static int tickReset = 24;

    private static final String SAVE_STORE = "SaveGameStore";
    public static boolean soundEnabled;
    public static boolean vibraEnabled;
    public static boolean gameWon;

    /**
     * Deletes the record and then the whole store, so the fresh store's first record has id 1, the
     * id loadSettings reads. Each step's failure is swallowed so a missing store does not stop the
     * rewrite.
     */
    private static void saveGame() {
        try {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(SAVE_STORE, false);
                store.deleteRecord(1);
                store.closeRecordStore();
            } catch (Exception e1) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }

            RecordStore.deleteRecordStore(SAVE_STORE);
        } catch (Exception ignored) {
        }

        if (alwaysTrue()) {
            RecordStore store = null;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                DataOutputStream output;
                writeState(output = new DataOutputStream(bytes));
                output.close();
                byte[] data = bytes.toByteArray();
                store = RecordStore.openRecordStore(SAVE_STORE, true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e1) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Any failure, including no store on first run, leaves highestLevel at its default of 0.
     * Closing a null store throws, and the inner catch absorbs that.
     */
    private static final void loadSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SAVE_STORE, false);
            byte[] record = store.getRecord(1);
            DataInputStream input;
            readState(input = new DataInputStream(new ByteArrayInputStream(record)));
            input.close();
            store.closeRecordStore();
        } catch (Exception e1) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    private static boolean alwaysTrue() { return true; }

    private static int getSessionMode() { return sessionMode; }
    private static final void setSessionMode(int active) { sessionMode = active; }

    /**
     * 1 while a game session is active. enterPlayState sets it and clearSession clears it.
     * isSessionActive reads it, and it decides whether Resume is listed and whether drawGame draws
     * anything.
     */
    private static int sessionMode;
    private static int screenState;

    public static int screenTicks;

    /**
     * Scores used when the high-score store cannot be read.
     */
    public static final int[] defaultValues = {
        1000, 750, 500
    };

    private static final int[] highScores = new int[3];
    private static final String[] highNames = new String[3];

    private static int loadState;
    private static int loadNext;
    private static int loadIndex;
    private static boolean loadReady;
    private static int loadTotal;

    /**
     * Ids match positions in rebuildMenu's names list, and activateMenuItem dispatches on them.
     * Ids 7, 8 and 9 belong to episode and option entries built elsewhere.
     */
    private static final byte[] menuIdTable = { 0, 1, 2, 3, 4, 5, 6 };
    public static int menuScreen;
    private static String[] menuLabels;
    private static byte[] menuIds;
    public static int menuSelection;
    public static int menuScroll;

    /**
     * Per path: the point count, then x and y in fixed-point tile units, filled by readPathTable.
     */
    private static int[] pathCounts;
    private static int[][] pathX;
    private static int[][] pathY;

    public static byte directionUp = 0;
    public static byte directionUpRight = 1;
    public static byte directionRight = 2;
    public static byte directionDownRight = 3;
    public static byte directionDown = 4;
    public static byte directionDownLeft = 5;
    public static byte directionLeft = 6;
    public static byte directionUpLeft = 7;

    private static int mapWidth;
    private static int mapHeight;
    /**
     * Four bytes per tile type: byte 0 is sheet cell + 1 with 0 meaning none, byte 1 is flags
     * where bit 4 blocks sight, byte 2 is the spawn kind and byte 3 its parameter. tileMap holds
     * one type number per tile.
     */
    private static byte[] tileTypes;
    private static byte[] tileMap;

    /**
     * Indexed by digit key. Each string lists the characters typeKey cycles through.
     */
    private static final String[] keypadLetters = { " 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
    private static int nameMaxLength;
    private static StringBuffer textBuffer;
    private static int textCursor;
    private static int idleTicks;
    private static int blinkTicks;

    private static int tileLayer;
    private static int tileLayerWidth;
    private static int tileLayerHeight;
    private static byte[] layerTiles;
    private static byte[] tileTable;

    /**
     * Recomputed by drawHeaderPanel or drawDialogPanel on every draw, and read through the getters
     * until the matching endHeaderPanel.
     */
    private static int panelWidth;
    private static int panelHeight;
    private static int panelX;
    private static int panelY;
    private static int contentWidth;
    private static int contentHeight;
    private static int contentX;
    private static int contentY;
    private static int scrollStep;
    private static String[] aboutLines;
    private static int aboutIndex;
    private static int aboutOffset;
    private static int aboutTimer;

    /**
     * dialogMode is 0 for a paged message and 3 for name entry. dialogType 1 is the small overlay
     * and 2 the full-screen page. dialogLines stays null until the first draw wraps the text.
     */
    private static int dialogMode;
    private static int dialogType;
    private static String dialogTitle;
    private static int dialogFont;
    private static String dialogText;
    private static String[] dialogLines;
    private static int dialogFirstLine;
    private static int dialogLinesPerPage;
    private static String dialogLeftButton;
    private static String dialogRightButton;

    private static int highscoreReturn;
    private static int helpStep;
    private static String helpTitle;
    private static String helpText;
    private static String[] helpLines;
    private static int helpScroll;

    private static Monster[] monsters;
    public static boolean nearEnemy;
    public static int effectImageIndex;
    public static int effectSequenceIndex;
    private static Sprite[] pickups;

    private static byte slotEmpty = 0;
    private static byte slotText = 1;
    private static byte slotIcon = 2;

    private static int iconCursor = 0;
    /**
     * Three ints per slot: x, y and remaining ticks. floatKinds marks each slot empty, text or
     * icon.
     */
    private static byte[] floatKinds;
    private static String[] floatTexts;
    private static int[] floatPos;

    /**
     * soundOn is the flag playPendingSound checks before playing a queued sound, so it carries
     * the sound setting.
     */
    private static final void setSoundOn(boolean on) {
        soundOn = on;
    }

    private static void toggleSound() {
        soundEnabled = !soundEnabled;
        applySoundSetting();
    }

    private static void toggleVibra() {
        vibraEnabled = !vibraEnabled;
    }

    /**
     * Both switches default to on and the win flag to off. Any read failure keeps the defaults.
     * The sound flag is applied in both cases.
     */
    private static void loadOptions() {
        soundEnabled = true;
        vibraEnabled = true;
        gameWon = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SettingsStore", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            soundEnabled = data[0] != 0;
            vibraEnabled = data[1] != 0;
            gameWon = data[2] != 0;
        } catch (Exception e1) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        applySoundSetting();
    }

    /**
     * Record 1 is overwritten if the store already has a record. Otherwise the first record is
     * added, which gets id 1 in a new store.
     */
    private static void saveSettings() {
        RecordStore store = null;
        try {
            byte[] data = {
                (byte)(soundEnabled ? 1 : 0),
                (byte)(vibraEnabled ? 1 : 0),
                (byte)(gameWon ? 1 : 0)
            };
            store = RecordStore.openRecordStore("SettingsStore", true);
            if (store.getNumRecords() >= 1) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e1) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Converts the fixed-point focus to pixels, centres the 240-wide screen on it and clamps it to
     * the map. A 20-tile map gives a limit of 720 - 240 = 480. A map narrower than the screen gets
     * a negative limit, and clampValue then returns 0.
     */
    private static int cameraX() {return clampValue(toScreenX(cameraPosX) - 120, 0, mapWidth() * 36 - 240); }
    private static int cameraY() {return clampValue(toScreenY(cameraPosY) - 160, 0, mapHeight() * 36 - 320); }
    private static void setTarget(int x,int y) {targetX=x;targetY=y;}
    private static void setCamera(int x,int y) {cameraPosX=x;cameraPosY=y;}
    /**
     * Moves a sixth of the remaining gap each tick. Integer division means a gap under 6 units no
     * longer closes.
     */
    private static void updateCamera() {cameraPosX+=(targetX-cameraPosX)/6;cameraPosY+=(targetY-cameraPosY)/6;}
    private static int cameraPosX;
    private static int cameraPosY;
    private static int targetX;
    private static int targetY;

    /**
     * 7 × 9 cells of 36 pixels cover 252 × 320, enough for the 240 × 320 screen.
     */
    private static int gridWidth = 7;
    private static int gridHeight = 9;
    private static int mode;
    private static byte[] gridCells;

    // Random background pattern shown behind menus
    private static void buildGrid() {
        // Built once per run and kept, so the pattern stays the same across menu visits.
        if (gridCells == null) {
            gridCells = new byte[gridWidth * gridHeight];
            int i = gridWidth * gridHeight;
            for (;--i >= 0;) gridCells[i] = (byte)(chance(20) ? 1 : 0);
        }
    }

    private static void clearMenuMode() { setMode(0); }

    private static void setMode(int menuMode) { mode = menuMode; }

    private static void drawGrid(Graphics graphics) {
        // Sheet slot 1 has one column and two rows, so cell values 0 and 1 pick its two tiles.
        int sheet = ensureSheet(5);
        int row = gridHeight;
        while (--row >= 0) {
            int column = gridWidth;
            while (--column >= 0) {
                drawSheetCell(sheet, graphics, gridCells[gridWidth * row + column], column * 36, row * 36);
            }
        }
    }

    /**
     * Mode 1 shows the full-screen title image, so it skips the grid. The other modes draw their
     * panels over the grid. Mode 0 draws only the grid.
     */
    private static void drawMenu(Graphics graphics) {
        if (mode != 1) {
            drawGrid(graphics);
        }
        switch (mode) {
            case 1:
                drawTitle(graphics);
                return;
            case 2:
                drawMenuList(graphics);
                return;
            case 3:
                drawAbout(graphics);
                return;
            case 4:
                drawHelpText(graphics);
                return;
            case 5:
                drawHighscores(graphics);
                break;
            default:
                break;
        }
    }

    private static void menuTick() {
        switch (mode) {
            case 2:
                updateMenuTick();
                return;
            case 3:
                updateAboutTick();
                break;
            case 4:
                updateHelpTick();
                return;
            default:
                break;
        }
    }

    /**
     * In mode 1 a press is passed on as a title-screen choice. In mode 2 it moves or activates the
     * list selection.
     */
    private static void menuKeyPressed(int key) {
        switch (mode) {
            case 1:
                titleKeyPressed(key);
                return;
            case 2:
                listKeyPressed(key);
                break;
            default:
                break;
        }
    }

    /**
     * Soft key values reach the handler of the current menu mode. In the list, about, help and
     * high-score views they act as select or back.
     */
    private static void menuSoftKey(int key) {
        switch (mode) {
            case 1:
                titleSoftKey(key);
                return;
            case 2:
                listSoftKey(key);
                return;
            case 3:
                aboutSoftKey(key);
                return;
            case 4:
                helpSoftKey(key);
                return;
            case 5:
                highscoresSoftKey(key);
                break;
            default:
                break;
        }
    }

    private static void enterTitleMode() { enterMenuMode(1); }

    private static void showMenuScreen(int screen) {
        setMenuScreen(screen);
        enterMenuMode(2);
    }

    /**
     * Mode 4 shows the text. Its lines are wrapped lazily on the first draw, because the width
     * comes from the panel.
     */
    private static void showHelp() {
        setHelpText("Help", "Taking on the character of a bursting with energy rabbit, you reek havoc on the woods. To do one of your so called friends from the woods, you must surprise them from behind, the closer you get the better. Without the element of surprise - your ass is grass.\n\nControls:\n2 (up), 4 (left), 6 (right), 8 (down) - move;\n5 (action) - hide;");
        enterMenuMode(4);
    }

    private static void showAbout() {
        resetAboutState();
        enterMenuMode(3);
    }

    /**
     * returnTo decides where Back goes from the high-score view: 0 is the main menu, anything else
     * the title screen.
     */
    private static void showHighscores(int returnTo) {
        setHighscoreReturn(returnTo);
        enterMenuMode(5);
    }

    private static void applySoundSetting() { setSoundOn(soundEnabled); }

    /**
     * Only one sound is queued per tick: a later setPendingSoundId in the same tick replaces an
     * earlier one. The sound plays only if sound is enabled, and the queue is emptied either way.
     */
    private static void playPendingSound() {
        if (pendingSound != -1) {
            if (soundOn) playSound(loadSound(pendingSound));
            pendingSound = -1;
        }
    }

    private static int pendingSound = -1;
    private static boolean soundOn;

    public static final void vibrate() { if (vibraEnabled) vibrateDevice(100); }

    public static final void setPendingSoundId(int resourceId) { pendingSound = resourceId; }

    /**
     * The toggle cheat opens all nine selectable episodes. Otherwise it is one more than the
     * highest level reached.
     */
    private static int episodeCount() { return isCheatOn(0) ? 9 : highestLevel + 1; }

    private static int hiScoreAt(int index) {
        return highScores[index];
    }

    private static String hiScoreNameAt(int index) {
        return highNames[index];
    }

    /**
     * The table is kept in descending order, and a score must beat an entry strictly. With 1000,
     * 750, 500, a score of 800 gets slot 1 and a score of 500 gets -1.
     */
    private static int findScoreSlot(int value) {
        for (int i = 0; i < 3; i++) {
            if (value > highScores[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Entries below the slot move down one place and the last is dropped. Inserting 800 at slot 1
     * into 1000, 750, 500 gives 1000, 800, 750. The table is saved at once.
     */
    private static final void insertHighScore(int value, String name, int slot) {
        int i = 3;
        while (--i > slot) {
            highNames[i] = highNames[i - 1];
            highScores[i] = highScores[i - 1];
        }
        highNames[slot] = name;
        highScores[slot] = value;
        saveHighScores();
    }

    private static void recordScore(int value, String name) {
        int slot;
        if ((slot = findScoreSlot(value)) != -1) {
            insertHighScore(value, name, slot);
        }
    }

    /**
     * Any read failure, even part way through, replaces all three entries with the defaults, so
     * the table is never half loaded.
     */
    private static void loadHighScores() {
        boolean loaded = false;
        RecordStore store = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore("HighScoresStore", false)).getRecord(1);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
            for (int i = 0; i < 3; i++) {
                highNames[i] = input.readUTF();
                highScores[i] = input.readInt();
            }
            input.close();
            store.closeRecordStore();
            loaded = true;
        } catch (Exception e1) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        if (!loaded) {
            String[] names = {"Hoppy", "Clover", "Bramble"};
            System.arraycopy(defaultValues, 0, highScores, 0, 3);
            System.arraycopy(names, 0, highNames, 0, 3);
        }
    }

    /**
     * If saving fails the store is deleted, so the next load falls back to defaults instead of
     * reading a broken record.
     */
    private static void saveHighScores() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("HighScoresStore", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            for (int i = 0; i < 3; i++) {
                output.writeUTF(highNames[i]);
                output.writeInt(highScores[i]);
            }
            output.close();
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() >= 1) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e1) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
            try {
                RecordStore.deleteRecordStore("HighScoresStore");
            } catch (Exception e2) {
            }
        }
    }

    /**
     * target is the state entered when loading ends; phase picks the steps. Index -1 makes the
     * first advanceLoad run an empty step that only reports the step count.
     */
    private static final void setLoadState(int target,int phase) {
        loadState=phase;
        loadIndex=-1;
        loadNext=target;
        loadReady=false;
        setState(1);
        advanceLoad();
    }

    /**
     * Runs step loadIndex and then increments it. For startup, with 6 steps, calls run with -1
     * through 5, and after step 5 loadIndex reaches 6 and the target state is entered.
     */
    private static final void advanceLoad() {
        loadTotal=loadStep(loadIndex++);
        if(loadIndex>=loadTotal)setState(loadNext);
    }

    /**
     * Progress is completed steps over the total: index 3 of 6 shows "Loading: 50%". Setting
     * loadReady here makes steps wait for the first loading paint. It stays set, so each later
     * update runs one step.
     */
    private static void drawLoading(Graphics graphics) {
        fillRect(graphics,0,0,240,320,0);
        int percent=loadTotal>0?loadIndex *100/loadTotal:0;
        graphics.setColor(0xFFFFFF);
        drawText(loadFontSlot(28),graphics,formatText("Loading: %1%%",new String[]{Integer.toString(percent)}),120,160,Graphics.BASELINE|Graphics.HCENTER);
        loadReady=true;
    }

    private static void updateLoading() {
        if(loadReady)advanceLoad();
    }

    /**
     * Phase 0 is startup, 1 starts a level, 2 resumes one, and 3 returns to the menu.
     */
    private static final int loadStep(int step) {
        if(loadState==0) return loadStartupStep(step);
        else if(loadState==2) return loadResumeStep(step);
        else if(loadState==3) return loadMenuStep(step);
        else if(loadState==1) return loadLevelStep(step);
        return 0;
    }

    /**
     * Startup: fonts, menu assets and the title image, then the title screen. Step indexes -1 and
     * 0 do nothing.
     */
    private static final int loadStartupStep(int step) {
        if(step==1){loadFontSlot(25);loadFontSlot(26);}
        else if(step==2){loadFontSlot(27);loadFontSlot(25);}
        else if(step==3)loadMenuAssets();
        else if(step==4)ensureImage(0);
        else if(step==5)openTitle();
        return 6;
    }

    /**
     * Swaps menu assets for level assets and then builds the level.
     */
    private static final int loadLevelStep(int step) {
        if(step==1)releaseMenuAssets();
        else if(step==2)loadLevelAssets();
        else if(step==3)enterPlayState();
        return 4;
    }

    /**
     * Swaps assets back to the level set without rebuilding the level, so the one in memory
     * continues.
     */
    private static final int loadResumeStep(int step) {
        if(step==1)releaseMenuAssets();
        else if(step==2)loadLevelAssets();
        return 3;
    }

    /**
     * Frees level assets, reloads menu assets, and opens the main menu. Resume is selected when a
     * session is still active.
     */
    private static final int loadMenuStep(int step) {
        if(step==1)releaseLevelAssets();
        else if(step==2)loadMenuAssets();
        else if(step==3){buildGrid();setMenuScreen(0);selectMenuIdIndex(isSessionActive()?0:1);showMenuScreen(0);}
        return 4;
    }

    /**
     * Loads the level set: tile sheet 4, HUD image 3, sounds 42 to 47, frame tables 22 to 24 and
     * sprite sets 14 to 16.
     */
    private static final void loadLevelAssets() {
        ensureSheet(4);
        ensureImage(3);
        for (int i = 42; i <= 47; i++) loadSound(i);
        for (int i = 22; i <= 24; i++) ensureFrames(i);
        for (int i = 14; i <= 16; i++) loadSpriteSlot(i);
    }

    /**
     * Frees every level-side asset and sets the menu sub-mode to 0. The level data itself stays in
     * memory.
     */
    private static final void releaseLevelAssets() {
        releaseSheet(4);
        releaseImageSlot(3);
        for (int i = 42; i <= 47; i++) unloadSound(i);
        for (int i = 17; i <= 24; i++) releaseFrames(i);
        for (int i = 9; i <= 16; i++) releaseSpriteSlot(i);
        clearMenuMode();
    }

    private static final void loadMenuAssets() {
        ensureSheet(5);
        ensureImage(1);
        ensureImage(2);
        ensureImage(0);
        loadSound(39);
        loadSound(40);
        loadSound(41);
    }

    private static final void releaseMenuAssets() {
        clearAboutLines();
        clearHelpText();
        releaseSheet(5);
        releaseImageSlot(1);
        releaseImageSlot(2);
        releaseImageSlot(0);
        unloadSound(39);
        unloadSound(40);
        unloadSound(41);
    }

    /**
     * Squares are taken in long and shifted down by 10, so the sum keeps ten fraction bits before
     * the root. (3072, 4096), that is 3.0 and 4.0, gives 25600, whose root is about 5120, or 5.0.
     */
    public static final int distance(int dx, int dy) {
        return fixedSqrt((int)((long) dx * dx + (long) dy * dy >> 10));
    }

    /**
     * Each square is shifted on its own, so the result fits in an int only while each delta stays
     * within 46340 units.
     */
    private static int distanceSq(int dx, int dy) {
        return (dx * dx >> 10) + (dy * dy >> 10);
    }

    private static final String boolLabel(String name, boolean value) {
        StringBuffer buf = new StringBuffer(name);
        buf.append(' ').append(value ? "on" : "off");
        return buf.toString();
    }

    /**
     * Keeps the selected entry by its id: the current id is read first and selected again in the
     * new list. The main list drops Resume (id 0) when no session is active. The episode list
     * gives every entry id 7, so reselecting 7 lands on the last episode.
     */
    private static final void rebuildMenu() {
        String[] names = {"Resume", "New game", "Highscores", "Options", "Help", "About ", "Quit"};
        int prevId = selectedMenuId(menuSelection);
        if (menuScreen == 0) {
            int count = names.length;
            if (!isSessionActive()) count--;
            menuLabels = new String[count];
            menuIds = new byte[count];
            int idx = 0;
            for (int i = 0; i < names.length; i++) {
                if (menuIdTable[i] != 0 || isSessionActive()) {
                    menuLabels[idx] = names[i];
                    menuIds[idx] = menuIdTable[i];
                    idx++;
                }
            }
        } else if (menuScreen == 1) {
            menuLabels = new String[] {
                boolLabel("Sound", soundEnabled),
                boolLabel("Vibra", vibraEnabled)
            };
            menuIds = new byte[] { 8, 9 };
        } else if (menuScreen == 2) {
            int count = episodeCount();
            menuLabels = new String[count];
            menuIds = new byte[count];
            for (int i = count; --i >= 0;) {
                menuLabels[i] = formatText("Episode %1", new String[] { padLeft(Integer.toString(i + 1), 2, '0') });
                menuIds[i] = 7;
            }
        }
        selectMenuIdIndex(prevId);
    }

    /**
     * Changing screens resets the selection before rebuildMenu reads it. The remembered id is then
     * the first entry of the old list.
     */
    private static void setMenuScreen(int screen) {
        if (menuScreen != screen) {
            setMenuSelection(0);
            menuScreen = screen;
        }
        rebuildMenu();
    }

    // Direction the menu still has to scroll to reach the selected item
    private static int menuScrollDelta() {
        // menuScroll is the list position in fixed point, 1024 per entry. It returns 1 while the
        // scroll must still increase, -1 while it must decrease, and 0 once it has settled.
        int delta;
        if ((delta = menuScroll - (menuSelection << 10)) < 0) {
            return 1;
        }
        if (delta > 0) {
            return -1;
        }
        return 0;
    }

    private static int menuItemCount() {
        return menuLabels.length;
    }

    /**
     * The list is circular, so any index wraps: -1 gives the last label.
     */
    private static String menuLabelAt(int index) {
        if (menuLabels != null) {
            return menuLabels[wrapIndex(index, 0, menuItemCount())];
        }
        return null;
    }

    private static final int selectedMenuId(int index) {
        if (menuIds != null) {
            return menuIds[wrapIndex(index, 0, menuItemCount())];
        }
        return -1;
    }

    /**
     * Jumps the scroll straight to the entry with no animation.
     */
    private static final void setMenuSelection(int selection) {
        menuSelection = selection;
        menuScroll = menuSelection << 10;
    }

    /**
     * Searches from the end down to index 1. Index 0 is also the fallback, so it needs no test.
     */
    private static void selectMenuIdIndex(int id) {
        int i = menuIds.length;
        while (--i > 0) {
            if (menuIds[i] == id) {
                setMenuSelection(i);
                return;
            }
        }
        setMenuSelection(0);
    }

    /**
     * The selection can pass either end, and lookups wrap it. The click sounds only when the list
     * is at rest, so fast repeated presses during a slide stay quiet.
     */
    private static void menuDown() {
        if (menuItemCount() > 1) {
            if (menuScrollDelta() == 0) {
                setPendingSoundId(41);
            }
            menuSelection++;
        }
    }

    private static void menuUp() {
        if (menuItemCount() > 1) {
            if (menuScrollDelta() == 0) {
                setPendingSoundId(41);
            }
            menuSelection--;
        }
    }

    public static void openEpisodeMenu() {
        setMenuScreen(2);
    }

    /**
     * Runs the selected entry by id. New game (1) with an active session goes to TaskScheduler,
     * and otherwise opens the episode list. Sound (8) queues the click again after toggling, so
     * the queued click is heard only when sound has just been turned on. Vibra (9) vibrates only
     * when just turned on.
     */
    private static void activateMenuItem() {
        int id;
        if ((id = selectedMenuId(menuSelection)) == 0) {
            setPendingSoundId(40);
            resumeGame();
            return;
        }
        if (id == 1) {
            setPendingSoundId(40);
            if (isSessionActive()) {
                TaskScheduler.scheduleAction(0, currentLevel * 100 / 9, score, currentLevel);
                return;
            }
            openEpisodeMenu();
            return;
        }
        if (id == 2) {
            setPendingSoundId(40);
            openHighscores(0);
            return;
        }
        if (id == 3) {
            setPendingSoundId(40);
            setMenuScreen(1);
            return;
        }
        if (id == 4) {
            setPendingSoundId(40);
            openHelp();
            return;
        }
        if (id == 5) {
            setPendingSoundId(40);
            openAbout();
            return;
        }
        if (id == 6) {
            exitGame();
            return;
        }
        if (id == 7) {
            setPendingSoundId(40);
            playEpisode(wrapIndex(menuSelection, 0, menuItemCount()));
            return;
        }
        if (id == 8) {
            setPendingSoundId(40);
            toggleSound();
            rebuildMenu();
            setPendingSoundId(40);
            return;
        }
        if (id == 9) {
            toggleVibra();
            rebuildMenu();
            vibrate();
        }
    }

    /**
     * Moves 169/1024 of an entry per tick and snaps once within one step of the target. Moving
     * from 0 to entry 1 takes 7 ticks: 1014 after six ticks, then 1183, which snaps to 1024.
     */
    private static void animateMenuScroll() {
        if (menuScrollDelta() != 0) {
            boolean arrived = false;
            if (menuScrollDelta() == 1) {
                menuScroll += 169;
                arrived = inRange(menuScroll, menuSelection << 10, (menuSelection << 10) + 169);
            } else if (menuScrollDelta() == -1) {
                menuScroll -= 169;
                arrived = inRange(menuScroll, (menuSelection << 10) - 169, menuSelection << 10);
            }
            if (arrived) {
                menuScroll = menuSelection << 10;
            }
        }
    }

    /**
     * One unsigned byte gives the number of paths, then each path is read in turn.
     */
    private static void readPathTable(DataInputStream input) throws IOException {
        int count = input.readUnsignedByte();
        pathCounts = new int[count];
        pathX = new int[count][];
        pathY = new int[count][];
        for (int i = 0; i < count; i++) readPathEntry(input, i);
    }

    private static void clearPaths() {
        pathCounts = null;
        pathX = null;
        pathY = null;
    }

    /**
     * Points are stored as tile coordinates and moved to the tile centre in fixed point: tile 3
     * becomes 3584, or 3.5 tiles.
     */
    private static final void readPathEntry(DataInputStream input, int index) throws IOException {
        int count = input.readUnsignedByte();
        pathCounts[index] = count;
        pathX[index] = new int[count];
        pathY[index] = new int[count];
        for (int i = 0; i < count; i++) {
            pathX[index][i] = 512 + (input.readUnsignedByte() << 10);
            pathY[index][i] = 512 + (input.readUnsignedByte() << 10);
        }
    }

    public static final int pathX(int pathId, int index) { return pathX[pathId][index]; }
    public static final int pathY(int pathId, int index) { return pathY[pathId][index]; }
    /**
     * Paths are loops: the point after the last one is point 0, and before point 0 comes the last.
     */
    public static final int nextPathIndex(int pathId, int index) { return wrapIndex(index + 1, 0, pathCounts[pathId]); }
    public static final int prevPathIndex(int pathId, int index) { return wrapIndex(index - 1, 0, pathCounts[pathId]); }

    // Closest visible point of a path, searching from the given index onwards
    public static final int nearestPathIndex(int pathId, int count, int posX, int posY) {
        // The start point is the first candidate even if it cannot be seen. The loop runs count -
        // 1 times, beginning with the start point again, and only accepts points with a clear line
        // of sight. Because of <=, a tie goes to the later point.
        int bestIndex = count;
        int bestDist = distanceSq(posX - pathX[pathId][count], posY - pathY[pathId][count]);
        int i = pathCounts[pathId] - 1;
        while (--i >= 0) {
            int dist;
            if (!isBlocked(posX, posY, pathX[pathId][count], pathY[pathId][count])
                    && (dist = distanceSq(posX - pathX[pathId][count], posY - pathY[pathId][count])) <= bestDist) {
                bestDist = dist;
                bestIndex = count;
            }
            count++;
            count = wrapIndex(count, 0, pathCounts[pathId]);
        }
        return bestIndex;
    }

    /**
     * Indexed by the clue number given. Clues appear in the overlay info box, which leaves the
     * game running underneath.
     */
    public static final void showClue(byte clue) {
        String[] texts = {"Hey rabbit! The upper left corner contains a measure of your ever growing excitement. Doing anything you come across calms you down...",
                          "Like any other inhabitant of the woods, you can use them to your advantage. Get near a bush - if you see an icon in the upper left corner, this means you can hide behind it. Press any button to come out of hiding.",
                          "The quite lonely fox. If you want have some fun with him, sneak up behind him so that he doesn't suspect anything, and do your thing...",
                          "This area is apparently ruled by the big bad bear... but there isn't a single rabbit that wouldn\u2019t want to ride the bear.",
                          "Carrots! Provide a very needed refreshment and nourishment.",
                          "A delicious flower, after which you can... run, chase, catch and ride.",
                          "Hmmm... a lake. Rabbits love water. You can hide by the shore just like you can in the bushes.",
                          "The mood suddenly goes bad. Not a surprise considering this area is ruled by a wild boar. But, just imagine what you could do with that boar...",
                          "A dog. Mans best friend, but can it be a friend to a rabbit?",
                          "Poultry! You're not a real rabbit if you don\u2019t try...",
                          "Oh rotten carrots! Beautiful ladies here I come!"};
        showClueText(texts[clue]);
    }

    private static void showClueText(String text) {
        showInfo("Clue", text);
    }

    /**
     * Old data is cleared before reading. The entity lists must exist before spawnEntities adds to
     * them, and the tile layer is bound only after the map arrays exist.
     */
    private static void loadLevelMap(int resourceId) {
        clearLevel();
        readLevelMap(resourceId);
        initEntities();
        initPickupList();
        initFloatingTexts();
        spawnEntities();
        setTileLayer(mapWidth, mapHeight, ensureSheet(4), tileMap, tileTypes);
    }

    private static void clearLevel() {
        tileTypes = null;
        tileMap = null;
        clearPaths();
        clearFloatingTexts();
        clearPickupList();
        clearMonsterList();
    }

    /**
     * Layout: u16 width, u16 height, one type byte per tile, a u16 type count with 4 bytes per
     * type, then the path table. Errors are swallowed, so a broken map leaves whatever was read.
     */
    private static final void readLevelMap(int resourceId) {
        try {
            DataInputStream input = new DataInputStream(openResourceAt(resourceId));
            mapWidth = input.readUnsignedShort();
            mapHeight = input.readUnsignedShort();
            input.readFully(tileMap = new byte[mapWidth * mapHeight]);
            input.readFully(tileTypes = new byte[4 * input.readUnsignedShort()]);
            readPathTable(input);
            input.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Scans row by row. Kind 255 places the rabbit, and if the map has several the last one wins.
     * Kinds 20 to 25 become monsters of type kind - 20, each counted for level completion, and 10
     * to 12 become pickups. Kind 0 reads no parameter.
     */
    private static final void spawnEntities() {
        for (int y = 0; y < mapHeight(); y++) {
            for (int x = 0; x < mapWidth(); x++) {
                int kind;
                int param = (kind = tileKind(x, y)) != 0 ? tileParam(x, y) : 0;
                if (kind == 255) {
                    rabbit = new Player();
                    rabbit.setup(x, y, param);
                } else if (kind >= 20 && kind <= 25) {
                    Monster monster = new Monster();
                    monster.spawn(x, y, (byte)(kind - 20), param);
                    addMonster(monster);
                    addMonsterCount();
                } else if (kind >= 10 && kind <= 12) {
                    Sprite item = new Sprite();
                    item.initialize(x, y, (byte)(kind - 10), (byte) param);
                    addPickup(item);
                }
            }
        }
    }

    /**
     * After the translate, the clip area is in world pixels, so drawTiles can read its view
     * straight from the clip. Translating back keeps the HUD in screen coordinates.
     */
    private static void drawWorld(Graphics graphics, int x, int y) {
        graphics.translate(-x, -y);
        drawTiles(graphics);
        drawMonsters(graphics);
        drawPickups(graphics);
        if (rabbit != null) {
            rabbit.render(graphics);
        }
        drawFloatingIcons(graphics);
        graphics.translate(x, y);
    }

    /**
     * Returns byte 1, the flags byte, of the tile's type. isBlocked tests bit 4 of it.
     */
    public static final int tileAt(int x, int y) {
        return tileTypes[((tileMap[mapWidth * y + x] & 0xff) << 2) + 1] & 0xff;
    }

    private static int tileKind(int x, int y) {
        int type = tileMap[mapWidth * y + x] & 0xff;
        return tileTypes[(type << 2) + 2] & 0xff;
    }

    private static int tileParam(int x, int y) {
        int type = tileMap[mapWidth * y + x] & 0xff;
        return tileTypes[(type << 2) + 3] & 0xff;
    }

    public static final int mapWidth() {
        return mapWidth;
    }

    public static final int mapHeight() {
        return mapHeight;
    }

    /**
     * Fixed-point tiles to pixels at 36 pixels per tile: 1536, or 1.5 tiles, becomes 54.
     */
    public static final int toScreenX(int value) {
        return value * 36 >> 10;
    }

    public static final int toScreenY(int value) {
        return value * 36 >> 10;
    }

    // One of eight directions for the vector (dx, dy)
    public static final int directionOf(int dx, int dy) {
        // Returns 0 to 7 clockwise from negative y. (1024, 100) gives octant 5 and direction 2.
        // (-100, -1024) gives 17, which halves to 8 and wraps to 0.
        int octant = 1;
        int minor = Math.abs(dy);
        int major = Math.abs(dx);
        if ((dx >= 0) == (dy >= 0)) {
            minor = Math.abs(dx);
            major = Math.abs(dy);
        }
        if (minor < major * 419 >> 10) {
            octant += 4;
        } else if (minor < major * 2467 >> 10) {
            octant += 2;
        }
        if (dx >= 0) {
            if (dy >= 0) {
                octant += 4;
            }
        } else if (dy < 0) {
            octant += 12;
        } else {
            octant += 8;
        }
        return wrapIndex(octant >> 1, 0, 8);
    }

    /**
     * Samples the line every half tile along its longer axis, from the start point and stopping
     * before the end. Travelling 4096 along x from 1024 tests 8 points, at 1024, 1536, up to 4608.
     * Every sample must lie inside the map. Identical points are never blocked.
     */
    public static final boolean isBlocked(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int steps = Math.max(dx, dy);
        if (steps == 0) return false;

        int stepX = ((x2 - x1 << 10) / steps) >> 1;
        int stepY = ((y2 - y1 << 10) / steps) >> 1;
        int n = Math.abs(dx < dy ? dy / stepY : dx / stepX);
        while (--n >= 0) {
            if ((tileAt(x1 >> 10, y1 >> 10) & 4) != 0) return true;
            x1 += stepX;
            y1 += stepY;
        }
        return false;
    }

    /**
     * The buffer starts empty with the cursor at 0.
     */
    private static void startTextEntry(int maxLength) {
        nameMaxLength = maxLength;
        textBuffer = new StringBuffer();
        textCursor = 0;
        idleTicks = 0;
    }

    private static StringBuffer nameBuffer() { return textBuffer; }

    private static int nameCursor() {
        return textCursor;
    }

    // Multi-tap input: repeated presses cycle through the letters of a key
    private static final void typeKey(int key) {
        // Key codes 48 to 57 become buttons 0 to 9. With the cursor past the end, a press appends
        // the key's first letter and leaves the cursor on it. Pressing 2 twice gives "B". Then
        // pressing 3 finds 'B' not in "DEF3", appends 'D' and moves onto it. Once idle time moves
        // the cursor past the end, the same key starts a new letter.
        int button = key - Canvas.KEY_NUM0;
        if (textCursor >= textBuffer.length()) {
            if (textBuffer.length() < nameMaxLength) {
                textBuffer.append(keypadLetters[button].charAt(0));
                return;
            }
        } else {
            for (int i = 0; i < keypadLetters[button].length(); i++) {
                if (keypadLetters[button].charAt(i) == textBuffer.charAt(textCursor)) {
                    textBuffer.setCharAt(textCursor, keypadLetters[button].charAt(wrapIndex(i + 1, 0, keypadLetters[button].length())));
                    return;
                }
            }
            if (textBuffer.length() < nameMaxLength) {
                textBuffer.append(keypadLetters[button].charAt(0));
            }
            advanceCursor();
        }
    }

    /**
     * Past the end, the cursor first steps back one. The buffer is then cut at the cursor, so "BD"
     * with the cursor at 1 becomes "B".
     */
    private static void deleteChar() {
        if (textCursor >= textBuffer.length()) {
            textCursor = Math.max(textCursor - 1, 0);
        }
        textBuffer.setLength(textCursor);
    }

    private static void textKeyPressed(int key) {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            typeKey(key);
            idleTicks = 0;
        }
    }

    /**
     * Once more than 12 ticks pass without a digit key, the cursor moves past the current letter.
     * It cannot go past the end.
     */
    private static void tickTextEntry() {
        blinkTicks++;
        if (++idleTicks > 12) {
            advanceCursor();
        }
    }

    private static final void advanceCursor() {
        if (textCursor < textBuffer.length()) {
            textCursor++;
        }
    }

    /**
     * Toggles every 4 ticks: hidden for ticks 0–3, shown for 4–7, and so on.
     */
    private static boolean cursorVisible() {
        return (blinkTicks >> 2 & 1) != 0;
    }

    private static void setTileLayer(int width, int height, int sheet, byte[] tiles, byte[] table) {
        tileLayerWidth = width;
        tileLayerHeight = height;
        tileLayer = sheet;
        layerTiles = tiles;
        tileTable = table;
    }

    /**
     * Works out the visible columns and rows from the view rectangle and the cell size, clamped to
     * the map. A view at x 100, 240 wide, with 36-pixel cells covers columns 2 to 9. Byte 0 of
     * each tile's type is a sheet cell plus one, so 0 leaves the tile empty.
     */
    private static final void drawTileLayer(Graphics graphics, int x, int y, int viewX, int viewY, int viewWidth, int viewHeight) {
        int cellWidth = sheetCellW(tileLayer);
        int cellHeight = sheetCellH(tileLayer);
        int firstColumn = maxOf(viewX / cellWidth, 0);
        int lastColumn = minOf((viewX + viewWidth - 1) / cellWidth, tileLayerWidth - 1);
        int firstRow = maxOf(viewY / cellHeight, 0);
        int lastRow = minOf((viewY + viewHeight - 1) / cellHeight, tileLayerHeight - 1);
        int drawY = y + (firstRow * cellHeight - viewY);
        int row = firstRow;
        while (row <= lastRow) {
            int drawX = x + (firstColumn * cellWidth - viewX);
            int index = row * tileLayerWidth + firstColumn;
            int column = firstColumn;
            while (column <= lastColumn) {
                int tile;
                if ((tile = tileTable[(layerTiles[index] & 0xff) << 2] & 0xff) > 0) {
                    drawSheetCell(tileLayer, graphics, tile - 1, drawX, drawY);
                }
                index++;
                column++;
                drawX += cellWidth;
            }
            row++;
            drawY += cellHeight;
        }
    }

    /**
     * Called after drawWorld's translate, so the clip is already the visible world area, and
     * drawing at the view origin puts tiles at their world positions.
     */
    private static void drawTiles(Graphics graphics) {
        drawTileLayer(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipX(), graphics.getClipY(),
                graphics.getClipWidth(), graphics.getClipHeight());
    }

    /**
     * Fixed 158 × 169 panel centred above the soft-key row, with the title on baseline 29. Both
     * translations and the vertical clip stay in place for the content drawing, so every call must
     * be followed by endHeaderPanel. The content area is 126 × 106 at (16, 46) inside the panel.
     */
    private static void drawHeaderPanel(Graphics graphics, String title) {
        panelWidth = 158;
        panelHeight = 169;
        panelX = (240 - getPanelWidth()) / 2;
        panelY = (320 - getPanelHeight() - 8 - buttonFontHeight()) / 2;
        contentWidth = 126;
        contentHeight = 106;
        contentX = (panelWidth - contentWidth) / 2;
        contentY = (panelHeight - contentHeight + 29) / 2;
        graphics.translate(getPanelX(), getPanelY());
        drawText(loadFontSlot(25), graphics, title, getPanelWidth() / 2, 29, Graphics.BASELINE | Graphics.HCENTER);
        graphics.translate(getContentX(), getContentY());
        graphics.setClip(graphics.getClipX(), 0, graphics.getClipWidth(), getContentHeight());
    }

    /**
     * A 170 × 130 box sitting just above the soft-key row, filled and outlined, with a 160 × 114
     * content area clipped on both axes. It must also be closed with endHeaderPanel.
     */
    private static void drawDialogPanel(Graphics graphics) {
        panelWidth = 170;
        panelHeight = 130;
        panelX = (240 - getPanelWidth()) / 2;
        panelY = 312 - buttonFontHeight() - getPanelHeight();
        contentWidth = 160;
        contentHeight = 114;
        contentX = (panelWidth - contentWidth) / 2;
        contentY = (panelHeight - contentHeight) / 2;
        graphics.translate(getPanelX(), getPanelY());
        fillRect(graphics, 0, 0, getPanelWidth(), getPanelHeight(), 2130706432);
        graphics.setColor(0);
        graphics.drawRect(0, 0, getPanelWidth(), getPanelHeight());
        graphics.translate(getContentX(), getContentY());
        graphics.setClip(0, 0, getContentWidth(), getContentHeight());
    }

    /**
     * Undoes both translations and resets the clip to the full 240 × 320 screen.
     */
    private static void endHeaderPanel(Graphics graphics) {
        graphics.translate(-getPanelX(), -getPanelY());
        graphics.translate(-getContentX(), -getContentY());
        graphics.setClip(0, 0, 240, 320);
    }

    private static int getContentWidth() {
        return contentWidth;
    }

    private static int getContentHeight() {
        return contentHeight;
    }

    private static final int getPanelX() {
        return panelX;
    }

    private static final int getPanelY() {
        return panelY;
    }

    private static final int getPanelWidth() {
        return panelWidth;
    }

    private static final int getPanelHeight() {
        return panelHeight;
    }

    private static final int getContentX() {
        return contentX;
    }

    private static final int getContentY() {
        return contentY;
    }

    private static int buttonFontHeight() {
        return lineHeight(loadFontSlot(27));
    }

    /**
     * Keeps a 4-pixel margin from the given edge. A RIGHT anchor moves left by label width plus 4,
     * and a BOTTOM anchor moves up by line height plus 4. The text is then drawn from TOP|LEFT.
     */
    private static final void drawButtonAt(Graphics graphics, String label, int x, int y, int anchor) {
        int font;
        int width = textWidth(font = loadFontSlot(27), label);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= 4 + width;
        } else {
            x += 4;
        }
        int height = buttonFontHeight();
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= 4 + height;
        }
        drawText(font, graphics, label, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Position 8 is the bottom-right label (RIGHT|BOTTOM, 40) and 4 the bottom-left label
     * (LEFT|BOTTOM, 36). Other positions draw nothing.
     */
    private static void drawButton(Graphics graphics, String label, int position) {
        if (position == 8) {
            drawButtonAt(graphics, label, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        if (position == 4) {
            drawButtonAt(graphics, label, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * The per-tick scroll is a line height times 83/600 in fixed point: a 12-pixel line gives
     * 1699, about 1.66 pixels. Both logo images are loaded here so drawing does not load them.
     */
    private static void resetAboutState() {
        aboutOffset = 0;
        aboutIndex = 0;
        aboutTimer = 0;
        scrollStep = lineHeight(loadFontSlot(28)) * 1024 * 83 / 600;
        ensureImage(2);
        ensureImage(1);
    }

    /**
     * The credits stay still for the first 24 ticks, then scroll every tick.
     */
    private static void updateAboutTick() {
        if (++aboutTimer > 24) {
            aboutOffset += scrollStep;
        }
    }

    private static void aboutSoftKey(int key) {
        if (key == 1) {
            openMainMenu();
        }
    }

    private static void drawAbout(Graphics graphics) {
        drawHeaderPanel(graphics, "About");
        // Built once and kept until releaseMenuAssets clears them. Two placeholder lines are
        // swapped for logo images when drawn.
        if (aboutLines == null) {
            aboutLines = splitString(wrapParagraphs("Rabbit:\nTerror of the Wood\n1.3.3\n\nLicence:\n\n<%mee%>\n\nDistribution:\n\n<%jabler%>\n\nDevelopment:\n\nExample Games\nwww.games.example\n\nGame engine:\n\nExample Engine\nExample Media\n\nDesign:\nAlex Carter\n\nCharacter design:\nSam Miller\nChris Baker\nDana Price\n\nTechnology:\nEric Walsh\n\nGame Programming:\nFrank Moore\n \nGraphics:\nGina Hall\n  \nSound:\nHarbor Sound\n\nQA:\nIvan Stone\nJack Reed\n\nHelping hand:\nChris Baker",
                    loadFontSlot(28), getContentWidth()), '\n');
        }
        // Draws from the first remaining line until the content area is full. A line that has
        // scrolled fully above the top raises aboutIndex and removes its height from aboutOffset,
        // so the offset never grows without limit. The modulo wraps the list.
        int y = -(aboutOffset >> 10);
        int index = aboutIndex;
        // Lines wrap around so the credits scroll endlessly
        while (y < getContentHeight()) {
            String line = aboutLines[index % aboutLines.length];
            int height = lineHeight(loadFontSlot(28));
            if (line != null) {
                if (!line.equals("<%jabler%>") && !line.equals("<%mee%>")) {
                    graphics.setColor(16777215);
                    drawText(loadFontSlot(28), graphics, line, getContentWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    int logo;
                    drawImage(logo = ensureImage(line.equals("<%jabler%>") ? 2 : 1), graphics, getContentWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                    height = getImageHeight(logo);
                }
            }
            if ((y += height) < 0) {
                aboutIndex++;
                aboutOffset -= height << 10;
            }
            index++;
        }
        endHeaderPanel(graphics);
        drawButton(graphics, "Back", 8);
    }

    private static void clearAboutLines() {
        aboutLines = null;
    }

    /**
     * Every dialog starts as a plain message with one OK label and no lines wrapped yet. Callers
     * then change the mode or type.
     */
    private static void setupDialog(String title, String text) {
        dialogMode = 0;
        dialogType = 0;
        dialogFont = loadFontSlot(28);
        dialogTitle = title;
        dialogText = text;
        dialogLines = null;
        dialogFirstLine = 0;
        dialogLeftButton = null;
        dialogRightButton = "OK";
    }

    private static void showMessage(String title, String text, int type) {
        setupDialog(title, text);
        dialogType = type;
    }

    /**
     * Mode 3 adds the typed name under the text, with Delete on the left and Save on the right.
     */
    private static void showNameEntry(String title, String text, int maxLength) {
        setupDialog(title, text);
        dialogMode = 3;
        startTextEntry(maxLength);
        dialogLeftButton = "Delete";
        dialogRightButton = "Save";
    }

    /**
     * The content size depends on which panel is drawn, so lines are wrapped on the first draw
     * after the panel is set up. When more than one page exists, the right label becomes Next.
     */
    private static void drawDialog(Graphics graphics) {
        if (dialogType == 1) {
            drawDialogPanel(graphics);
        } else {
            drawGrid(graphics);
            drawHeaderPanel(graphics, dialogTitle);
        }
        if (dialogLines == null) {
            dialogLines = splitString(wrapParagraphs(dialogText, dialogFont, getContentWidth()), '\n');
            dialogLinesPerPage = getContentHeight() / lineHeight(dialogFont);
            if (dialogMode == 0 && dialogFirstLine + dialogLinesPerPage < dialogLines.length) {
                dialogRightButton = "Next";
            }
        }
        int y = 0;
        // Text that fits is centred vertically, and name entry keeps one more line for the name.
        // With a content height of 106, 12-pixel lines and 3 lines plus the name, y starts at (106
        // - 48) / 2 = 29.
        if ((dialogType == 2 || dialogMode == 3) && dialogLines.length * lineHeight(dialogFont) <= getContentHeight()) {
            y = (getContentHeight() - ((dialogMode == 3 ? 1 : 0) + dialogLines.length) * lineHeight(dialogFont)) / 2;
        }
        graphics.setColor(16777215);
        int line = dialogFirstLine;
        while (line < dialogLines.length && line - dialogFirstLine < dialogLinesPerPage) {
            drawText(dialogFont, graphics, dialogLines[line], 0, y, Graphics.TOP | Graphics.LEFT);
            line++;
            y += lineHeight(dialogFont);
        }
        if (dialogMode == 3) {
            String name = nameBuffer().toString();
            int nameWidth = textWidth(dialogFont, name);
            int nameX = (getContentWidth() - nameWidth) / 2;
            graphics.setColor(16777215);
            drawText(dialogFont, graphics, name, nameX, y, Graphics.TOP | Graphics.LEFT);
            int cursor = nameCursor();
            // The cursor box is one pixel wider than the character under it, or a space past the
            // end, and sits where the text before the cursor ends.
            int cursorWidth = charWidth(dialogFont, cursor < name.length() ? name.charAt(cursor) : ' ') + 1;
            int cursorX = nameX + textWidth(dialogFont, name.substring(0, cursor));
            if (cursorVisible()) {
                fillRect(graphics, cursorX, y, cursorWidth, lineHeight(dialogFont), 11534365);
            }
        }
        endHeaderPanel(graphics);
        if (dialogLeftButton != null) {
            drawButton(graphics, dialogLeftButton, 4);
        }
        if (dialogRightButton != null) {
            drawButton(graphics, dialogRightButton, 8);
        }
    }

    private static void updateDialog() {
        if (dialogMode == 3) {
            tickTextEntry();
        }
    }

    private static String nameText() { return nameBuffer().toString(); }

    /**
     * In name entry only digit keys count. Other dialogs move on when the mapped action is 16.
     */
    private static void handleDialogKey(int key) {
        if (dialogMode == 3) {
            textKeyPressed(key);
            return;
        }
        if (GameCanvas.mapKeyToAction(key) == 16) {
            advanceDialog();
        }
    }

    private static final void advanceDialog() {
        if (dialogMode == 3) {
            tickPending();
            return;
        }
        if (dialogMode == 0) {
            if (dialogFirstLine + dialogLinesPerPage >= dialogLines.length) {
                tickPending();
                return;
            }
            dialogFirstLine += dialogLinesPerPage;
            if (dialogFirstLine + dialogLinesPerPage >= dialogLines.length) {
                dialogRightButton = "OK";
            }
        }
    }

    /**
     * Key value 0 deletes a character during name entry. Any other key advances the dialog, which
     * saves a typed name.
     */
    private static void handleDialogSoftKey(int key) {
        if (key == 0) {
            if (dialogMode == 3) {
                deleteChar();
                return;
            }
            if (dialogMode == 2) {
                tickPending();
                return;
            }
        } else {
            if (dialogMode == 2) {
                tickPending();
                return;
            }
            advanceDialog();
        }
    }

    /**
     * The left half of HUD image 3 is the frame. The meter comes from the right half, and its
     * width grows by 119 pixels as excitement goes from 0 to 100. Anchor 0 counts as top-left in
     * anchorX and anchorY. The hide icon shows frame 9 when hiding is possible and frame 10 while
     * hidden.
     */
    private static final void drawHud(Graphics graphics) {
        int hud;
        drawImageRegion(hud = ensureImage(3), graphics, 0, 0, getImageWidth(hud) / 2, getImageHeight(hud), 5, 3, 0);
        int fill = getExcitement() * 119 / 100;
        int empty = getImageWidth(hud) / 4 + 59 - fill;
        drawImageRegion(hud, graphics, getImageWidth(hud) / 2, 0, getImageWidth(hud) / 2 - empty, getImageHeight(hud), 5, 3, 0);
        int icons = loadSpriteSlot(15);
        if (rabbit.canHide() || rabbit.isHidden()) {
            drawSpriteFrameRotated(icons, graphics, rabbit.isHidden() ? 10 : 9, 240 - spriteWidth(icons) - 5, 3, 0);
        }
    }

    /**
     * Draws nothing unless a session is active. Play shows the world and HUD, the summary has its
     * own page, and the other screen states show only the grid behind their dialog.
     */
    private static void drawGame(Graphics graphics) {
        if (getSessionMode() == 1) {
            if (getScreenState() == 0) {
                drawWorld(graphics, cameraX(), cameraY());
                drawHud(graphics);
                return;
            }
            if (getScreenState() == 2) {
                drawLevelSummary(graphics);
                return;
            }
            drawGrid(graphics);
        }
    }

    // Camera leads the rabbit in the direction it is running
    private static void followRabbit() {
        // Only while state is 1 is the target pushed ahead along the direction vector. The
        // lead is larger vertically (2275) than horizontally (1706), and the camera then eases
        // toward the target.
        int x = rabbit.getCenterX();
        int y = rabbit.getCenterY();
        int direction = rabbit.direction;
        if (rabbit.state == 1) {
            x += (int)(1706L * MovingSprite.DIRECTION_VECTORS[direction << 1] >> 10);
            y += (int)(2275L * MovingSprite.DIRECTION_VECTORS[(direction << 1) + 1] >> 10);
        }
        setTarget(x, y);
        updateCamera();
    }

    /**
     * In screen state 2, screenTicks drives the staged reveal of the level summary.
     */
    private static void gameTick() {
        if (getScreenState() == 0) {
            followRabbit();
            playTick();
            return;
        }
        if (getScreenState() == 2) {
            screenTicks++;
        }
    }

    /**
     * nextLevel has already raised currentLevel, so the unpadded value is the finished episode's
     * one-based number: finishing level 0 shows "Episode 01". Points show at once, the bonus after
     * 18 ticks, and the total with OK after 36.
     */
    private static void drawLevelSummary(Graphics graphics) {
        drawGrid(graphics);
        drawHeaderPanel(graphics, formatText("Episode %1", new String[] { padLeft(Integer.toString(getCurrentLevel()), 2, '0') }));
        drawPoints(graphics);
        if (screenTicks > 18) {
            drawBonus(graphics);
        }
        if (screenTicks > 36) {
            drawTotal(graphics);
        }
        endHeaderPanel(graphics);
        if (screenTicks > 36) {
            drawButton(graphics, "OK", 8);
        }
    }

    /**
     * Rows sit at the content centre plus or minus one line, with labels at LEFT|VCENTER (6) and
     * five-digit values at RIGHT|VCENTER (10).
     */
    private static void drawTotal(Graphics graphics) {
        int font;
        int height = lineHeight(font = loadFontSlot(27));
        drawText(font, graphics, "Total", 0, getContentHeight() / 2 + height, Graphics.VCENTER | Graphics.LEFT);
        drawText(font, graphics, padLeft(Integer.toString(getScore()), 5, '0'), getContentWidth(), getContentHeight() / 2 + height, Graphics.VCENTER | Graphics.RIGHT);
    }

    private static void drawPoints(Graphics graphics) {
        int font;
        int height = lineHeight(font = loadFontSlot(27));
        drawText(font, graphics, "Points", 0, getContentHeight() / 2 - height, Graphics.VCENTER | Graphics.LEFT);
        // Points are the score without the bonus that nextLevel just added.
        drawText(font, graphics, padLeft(Integer.toString(getScore() - getBonus()), 5, '0'), getContentWidth(), getContentHeight() / 2 - height, Graphics.VCENTER | Graphics.RIGHT);
    }

    private static void drawBonus(Graphics graphics) {
        int font;
        drawText(font = loadFontSlot(27), graphics, "Bonus", 0, getContentHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
        drawText(font, graphics, padLeft(Integer.toString(getBonus()), 5, '0'), getContentWidth(), getContentHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
    }

    private static void setHighscoreReturn(int returnTo) {
        highscoreReturn = returnTo;
    }

    /**
     * Key value 0 does nothing here. Any other soft key leaves the high-score view for the place
     * chosen by highscoreReturn.
     */
    private static void highscoresSoftKey(int keyCode) {
        if (keyCode != 0) {
            if (highscoreReturn == 0) {
                openMainMenu();
                return;
            }
            goToTitle();
        }
    }

    /**
     * Rank numbers are right-aligned to the width of "8. ", and names start there. Each score is
     * right-aligned, and dots are added after its first leading space until it fills the gap, so
     * 750 becomes " . 750", then " .. 750", and so on.
     */
    private static void drawHighscores(Graphics graphics) {
        drawHeaderPanel(graphics, "Highscores");
        int font;
        int indent = textWidth(font = loadFontSlot(28), "8. ");
        int y = (getContentHeight() - 3 * lineHeight(font)) / 2;
        graphics.setColor(16777215);
        for (int i = 0; i < 3; i++) {
            String name = hiScoreNameAt(i);
            StringBuffer rank = new StringBuffer();
            rank.append(i + 1).append(". ");
            drawText(font, graphics, rank.toString(), indent, y, Graphics.TOP | Graphics.RIGHT);
            drawText(font, graphics, name, indent, y, Graphics.TOP | Graphics.LEFT);
            int nameWidth = textWidth(font, name);
            int space = getContentWidth() - indent - nameWidth;
            StringBuffer value = new StringBuffer();
            value.append("  ").append(Integer.toString(hiScoreAt(i)));
            while (textWidth(font, value.toString()) < space) {
                value.insert(1, '.');
            }
            drawText(font, graphics, value.toString(), getContentWidth(), y, Graphics.TOP | Graphics.RIGHT);
            y += lineHeight(font);
        }
        endHeaderPanel(graphics);
        drawButton(graphics, "Back", 8);
    }

    /**
     * Up to three entries are visible, 23 pixels apart. Entry i is drawn at centre + (i·1024 -
     * menuScroll)·23/1024, so rows slide during the scroll. Rows from one before the selection to
     * two after are drawn, so a row entering the view is already there. With two entries the view
     * moves half a row and the index window one along. The larger font marks the selection only
     * once scrolling has stopped.
     */
    private static void drawMenuList(Graphics graphics) {
        if (menuScreen == 2) {
            drawHeaderPanel(graphics, "Level");
        } else if (menuScreen == 0) {
            drawHeaderPanel(graphics, "Menu");
        } else if (menuScreen == 1) {
            drawHeaderPanel(graphics, "Options");
        }
        int visible = Math.min(menuItemCount(), 3);
        int first = menuScroll - 1024 >> 10;
        int last = menuScroll + (visible - 1) * 1024 >> 10;
        int centerY;
        if (visible == 2) {
            centerY = (getContentHeight() - 23) / 2;
            graphics.clipRect(graphics.getClipX(), centerY - 11, graphics.getClipWidth(), visible * 23);
            first++;
            last++;
        } else {
            centerY = getContentHeight() / 2;
            graphics.clipRect(graphics.getClipX(), centerY - visible * 23 / 2, graphics.getClipWidth(), visible * 23);
        }
        for (int i = first; i <= last; i++) {
            int y = centerY + (((i << 10) - menuScroll) * 23 >> 10);
            drawText(loadFontSlot(menuScrollDelta() == 0 && menuSelection == i ? 26 : 25), graphics, menuLabelAt(i), getContentWidth() / 2, y, Graphics.VCENTER | Graphics.HCENTER);
        }
        endHeaderPanel(graphics);
        drawButton(graphics, "Select", 4);
        drawButton(graphics, "Back", 8);
    }

    private static void updateMenuTick() {
        animateMenuScroll();
    }

    /**
     * Ignored while the list is still sliding. Key value 0 selects. Other keys go back: from the
     * main list to the title screen, from options to the main list on Options after saving, and
     * from episodes to the main list on New game.
     */
    private static void listSoftKey(int keyCode) {
        if (menuScrollDelta() == 0) {
            if (keyCode == 0) {
                activateMenuItem();
            } else if (menuScreen == 0) {
                openTitle();
            } else if (menuScreen == 1) {
                saveSettings();
                setMenuScreen(0);
                selectMenuIdIndex(3);
            } else if (menuScreen == 2) {
                setMenuScreen(0);
                selectMenuIdIndex(1);
            }
        }
    }

    /**
     * Mapped action 16 selects only once the list is at rest. Bits in mask 5 move up and bits in
     * mask 10 move down, so one action can do more than one of these.
     */
    private static void listKeyPressed(int keyCode) {
        int action = GameCanvas.mapKeyToAction(keyCode);
        if ((action & 16) != 0 && menuScrollDelta() == 0) activateMenuItem();
        if ((action & 5) != 0) menuUp();
        if ((action & 10) != 0) menuDown();
    }

    /**
     * Scroll speed matches the credits, one line height times 83/600 per tick in fixed point.
     */
    private static void setHelpText(String title, String text) {
        helpTitle = title;
        helpText = text;
        helpScroll = 0;
        helpStep = lineHeight(loadFontSlot(28)) * 1024 * 83 / 600;
    }

    /**
     * Runs every tick and reads the canvas key state, so held keys keep scrolling: bit 2 scrolls
     * down and bit 1 up.
     */
    private static void updateHelpTick() {
        if ((GameCanvas.keyMask & 2) != 0) scrollHelp(helpStep);
        if ((GameCanvas.keyMask & 1) != 0) scrollHelp(-helpStep);
    }

    /**
     * Key value 0 pages down by one content height until the last page, then returns to the main
     * menu. Any other key returns straight away.
     */
    private static void helpSoftKey(int keyCode) {
        if (keyCode == 0) {
            if (helpScroll < helpScrollMax() - (getContentHeight() << 10)) {
                scrollHelp(getContentHeight() << 10);
                return;
            }
            openMainMenu();
            return;
        }
        openMainMenu();
    }

    private static void drawHelpText(Graphics graphics) {
        drawHeaderPanel(graphics, helpTitle);
        if (helpLines == null) helpLines = splitString(wrapParagraphs(helpText, loadFontSlot(28), getContentWidth()), '\n');
        int first = helpScroll / lineHeight(loadFontSlot(28)) >> 10;
        int drawY = -(helpScroll >> 10) + first * lineHeight(loadFontSlot(28));
        graphics.setColor(0xFFFFFF);
        int i = first;
        while (i < helpLines.length && drawY < getContentHeight()) {
            if (helpLines[i] != null) drawText(loadFontSlot(28), graphics, helpLines[i], 0, drawY, Graphics.TOP | Graphics.LEFT);
            i++;
            drawY += lineHeight(loadFontSlot(28));
        }

        endHeaderPanel(graphics);
        if (helpScrollMax() > getContentHeight() << 10) drawButton(graphics, "Next", 4);
        drawButton(graphics, "Back", 8);
    }

    /**
     * Kept between 0 and the text height minus one page. For text shorter than the panel the upper
     * bound is negative, and clampValue keeps 0.
     */
    private static final void scrollHelp(int delta) { helpScroll = clampValue(helpScroll + delta, 0, helpScrollMax() - (getContentHeight() << 10)); }

    /**
     * Reads helpLines, so it works only after drawHelpText has wrapped the text.
     */
    private static final int helpScrollMax() { return helpLines.length * lineHeight(loadFontSlot(28)) << 10; }

    private static void clearHelpText() {
        helpTitle = null;
        helpLines = null;
        helpText = null;
    }

    /**
     * Key value 0 resumes an active session, or otherwise opens the episode list. Any other value
     * opens the main menu.
     */
    private static void titleSoftKey(int keyCode) {
        if (keyCode == 0) {
            if (isSessionActive()) {
                resumeGame();
                return;
            }
            openEpisodes();
            return;
        }
        openMainMenu();
    }

    /**
     * Title image 0 fills the screen from the top-left corner. The left label says Next when a
     * session can be resumed and Start otherwise.
     */
    private static void drawTitle(Graphics graphics) {
        drawImage(ensureImage(0), graphics, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawButton(graphics, isSessionActive() ? "Next" : "Start", 4);
        drawButton(graphics, "Menu", 8);
    }

    /**
     * Turns a press into the key values of titleSoftKey: action 16 acts as 0 and anything else
     * as 1.
     */
    private static void titleKeyPressed(int keyCode) {
        titleSoftKey((GameCanvas.mapKeyToAction(keyCode) & 16) != 0 ? 0 : 1);
    }

    /**
     * Starts with 16 monster slots, and addMonster doubles the array when it fills.
     */
    private static void initEntities() {
        monsters = new Monster[16];
        nearEnemy = false;
        effectImageIndex = 15;
        effectSequenceIndex = 23;
    }

    private static void clearMonsterList() { monsters = null; }

    /**
     * Uses the first empty slot, so holes left by removed monsters are reused. A full array
     * doubles in size.
     */
    private static void addMonster(Monster monster) {
        int slot;
        for (slot = 0; slot < monsters.length && monsters[slot] != null; ++slot) {
        }

        if (slot == monsters.length) {
            Monster[] grown = new Monster[monsters.length << 1];
            System.arraycopy(monsters, 0, grown, 0, monsters.length);
            monsters = grown;
        }

        monsters[slot] = monster;
    }

    /**
     * Counts the monster as gone, and removing the last one finishes the level through
     * countdownLevel.
     */
    public static final void removeAnimal(Monster monster) {
        int i = monsters.length;

        while (--i >= 0) {
            if (monsters[i] == monster) {
                monsters[i] = null;
                countdownLevel();
                break;
            }
        }
    }

    /**
     * Only monsters near the player are drawn, and all are checked each frame.
     */
    private static void drawMonsters(Graphics destination) {
        int i = monsters.length;
        while (--i >= 0) {
            Monster m;
            if ((m = monsters[i]) != null && m.isNearPlayer()) m.drawWithEffect(destination);
        }
    }

    /**
     * Every monster is updated. The proximity test stops after the first hit: within 3 tiles
     * (3072) on both axes with a clear line of sight. The result is built in a local and stored
     * once at the end.
     */
    private static void updateMonsters() {
        boolean nearEnemy = false;
        int playerCenterX = rabbit.getCenterX();
        int playerCenterY = rabbit.getCenterY();
        int i = monsters.length;
        while (--i >= 0) {
            Monster m;
            if ((m = monsters[i]) == null) continue;
            m.update();
            if (nearEnemy) continue;
            int monsterCenterX = m.getCenterX();
            int monsterCenterY = m.getCenterY();
            if (absDiff(playerCenterX, monsterCenterX) > 3072 || absDiff(playerCenterY, monsterCenterY) > 3072 || isBlocked(playerCenterX, playerCenterY, monsterCenterX, monsterCenterY)) continue;
            nearEnemy = true;
        }
        Engine.nearEnemy = nearEnemy;
    }

    /**
     * Runs only while the rabbit is not riding, and looks at moving monsters that overlap it. A
     * facing hit while the rabbit can act starts a ride. Kind 2 shoots back. Any other overlap
     * while it can act stuns the monster, catches the rabbit, and shows a 36-tick icon at the
     * middle of the two hitboxes.
     */
    public static final void collideRabbit(Player rabbit) {
        if (rabbit.isNotRiding()) {
            int i = monsters.length;
            while (--i >= 0) {
                Monster m;
                if ((m = monsters[i]) == null || !m.canMove() || !rabbit.overlapsSprite(m)) continue;
                if (rabbit.collidesInDirection(m)) {
                    if (rabbit.canAct()) {
                        rabbit.ride(m);
                        continue;
                    }
                }
                if (m.getKind() == 2) {
                    m.shoot();
                    continue;
                }
                if (!rabbit.canAct()) continue;
                int minX, maxX;
                Sprite leftmost;
                if (rabbit.getHitboxX() <= m.getHitboxX()) {
                    minX = rabbit.getHitboxX();
                    maxX = m.getHitboxX() + m.hitboxWidth;
                    leftmost = rabbit;
                } else {
                    minX = m.getHitboxX();
                    maxX = rabbit.getHitboxX() + rabbit.hitboxWidth;
                    leftmost = m;
                }
                // leftmost's x equals minX, so this is the midpoint of the combined span. A rabbit
                // at 1000 wide 500 and a monster at 1200 wide 600 give 1000 + 800 / 2 = 1400.
                int centerX = minX + (maxX - leftmost.getHitboxX()) / 2;
                int minY, maxY;
                Sprite topmost;
                if (rabbit.getHitboxY() <= m.getHitboxY()) {
                    minY = rabbit.getHitboxY();
                    maxY = m.getHitboxY() + m.hitboxHeight;
                    topmost = rabbit;
                } else {
                    minY = m.getHitboxY();
                    maxY = rabbit.getHitboxY() + rabbit.hitboxHeight;
                    topmost = m;
                }
                int centerY = minY + (maxY - topmost.getHitboxY()) / 2;
                m.die();
                rabbit.onCaught();
                addFloatingIcon(toScreenX(centerX), toScreenY(centerY), 36);
            }
        }
    }

    /**
     * Eight pickup slots to start with, and addPickup doubles the array as needed.
     */
    private static void initPickupList() { pickups = new Sprite[8]; }

    private static void clearPickupList() { pickups = null; }

    /**
     * Same rule as addMonster: the first free slot is used and the array doubles when full.
     */
    private static void addPickup(Sprite pickup) {
        int slot;
        for (slot = 0; slot < pickups.length && pickups[slot] != null; ++slot) {
        }
        if (slot == pickups.length) {
            Sprite[] grown = new Sprite[pickups.length << 1];
            System.arraycopy(pickups, 0, grown, 0, pickups.length);
            pickups = grown;
        }
        pickups[slot] = pickup;
    }

    /**
     * Clears the matching slot and leaves a hole for the next addPickup.
     */
    public static final void removePickup(Sprite pickup) {
        int i = pickups.length;

        while (--i >= 0) {
            if (pickups[i] == pickup) {
                pickups[i] = null;
                break;
            }
        }
    }

    private static void drawPickups(Graphics graphics) {
        int i=pickups.length;
        while(--i>=0){
            Sprite p;
            if((p=pickups[i])!=null&&p.isNearPlayer())p.draw(graphics);
        }
    }

    private static void spawnPickupsTick() {
        int i=pickups.length;
        while(--i>=0){
            Sprite pi;
            if((pi=pickups[i])!=null)pi.tick();
        }
    }

    /**
     * Every pickup the rabbit overlaps is handed to its pickUp, so several can be handled in one
     * tick.
     */
    public static void updatePickups(Player r) {
        int i=pickups.length;
        while(--i>=0){
            Sprite s;
            if((s=pickups[i])!=null&&r.overlaps(s))r.pickUp(s);
        }
    }

    private static void initFloatingTexts() {
        floatKinds=new byte[8];
        floatTexts=new String[8];
        floatPos=new int[24];
    }

    private static void clearFloatingTexts() {
        floatKinds=null;
        floatTexts=null;
        floatPos=null;
    }

    /**
     * With all eight slots in use, the text is dropped without notice.
     */
    public static final void addFloatingText(String text, int x, int y, int duration) {
        int i=0;
        while(i<floatKinds.length&&floatKinds[i]!=slotEmpty)i++;
        if(i<floatKinds.length){
            floatKinds[i]=slotText;
            floatTexts[i]=text;
            floatPos[i*3]=x;
            floatPos[i*3+1]=y;
            floatPos[i*3+2]=duration;
        }
    }

    /**
     * The icon is centred on the given pixel using the size of sprite set 16. A full table drops
     * it like addFloatingText.
     */
    private static void addFloatingIcon(int x, int y, int duration) {
        int slot;
        for (slot = 0; slot < floatKinds.length && floatKinds[slot] != slotEmpty; ++slot) {
        }

        if (slot < floatKinds.length) {
            int icons = loadSpriteSlot(16);
            floatKinds[slot] = slotIcon;
            floatPos[slot * 3] = x - spriteWidth(icons) / 2;
            floatPos[slot * 3 + 1] = y - spriteHeight(icons) / 2;
            floatPos[slot * 3 + 2] = duration;
        }
    }

    /**
     * Text is centred on its point (HCENTER|VCENTER). Icons play animation iconCursor of frame
     * table 24, with the frame picked by remaining ticks modulo the frame count, so the animation
     * runs as the timer counts down.
     */
    private static void drawFloatingIcons(Graphics graphics) {
        int font = loadFontSlot(25);
        int icons = loadSpriteSlot(16);
        int frames = ensureFrames(24);
        int i = floatKinds.length;

        while (--i >= 0) {
            if (floatKinds[i] == slotText) {
                drawText(font, graphics, floatTexts[i], floatPos[i * 3], floatPos[i * 3 + 1], Graphics.VCENTER | Graphics.HCENTER);
                continue;
            }
            if (floatKinds[i] == slotIcon) {
                int step = floatPos[i * 3 + 2] % frameCount(frames, iconCursor);
                drawSpriteFrame(icons, graphics, frameAt(frames, iconCursor, step), floatPos[i * 3], floatPos[i * 3 + 1]);
            }
        }
    }

    /**
     * A slot is freed once its counter drops below 0. A duration of 36 therefore stays for 37
     * ticks.
     */
    private static void clearFloatingLife() {
        for (int i = floatKinds.length; --i >= 0;) {
            if (floatKinds[i] == slotEmpty || --floatPos[i * 3 + 2] >= 0) continue;
            floatKinds[i] = slotEmpty;
            floatTexts[i] = null;
        }
    }

}

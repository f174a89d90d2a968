/*
 * A static state machine for the game's menu and overlay screens: setScreen(id) prepares the
 * fields a screen needs and stores id in screen, update() sends each frame's input to the handler
 * for that id, and render(g) draws it, so a screen only behaves once setScreen has run for it.
 * clearScreen() undoes what screens 10 and 18 changed and sets screen to -1, which makes update
 * and render idle, so most handlers call clearScreen before setScreen when they switch. Handlers
 * share selection, subState, the scroll offsets and the buffers scratchText and wrapOffsets, and
 * several renderers store contentHeight, which the next input step reads as its scroll limit.
 * init() must run before the pause screen because it allocates menuLabels, and initPromoText()
 * fills the text fields that several screens draw. Screen 8 can start a blocking request through
 * connectServer, and readLine and decodeUtf parse the resource that initPromoText reads.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static, so there is one menu state for the whole program. All screen switches go
 * through setScreen and clearScreen, except in handleModeSelect, which writes screen = 0 directly
 * and so skips the screen 0 setup.
 */
public final class GameMenu {
    /**
     * Id of the active screen. The handled cases are 0 to 22; clearScreen stores -1, and update
     * and render fall into their empty default branches for -1 or any unknown id.
     */
    public static int screen;
    /**
     * Cursor shared by every screen; what it indexes depends on screen: mainMenuIds on screen 0,
     * the language number on screen 1, pauseMenuIds on screen 3, a level on screen 6 and the
     * current step's option on screens 9 and 16. clearScreen and most setScreen cases reset it to
     * 0.
     */
    public static int selection;
    /**
     * First row index drawMenuRow starts from; every drawMenuRow call with maxRows 16 resets it to
     * 0.
     */
    public static int firstVisible = 0;
    /**
     * renderSovietScores raises this by one per frame up to 60 and uses it as the current width of
     * each score bar, so bars grow one pixel per frame until they reach their scaled width, which
     * is at most 60.
     */
    public static int animTick = 0;
    /**
     * Number of entries in the language menu, set by init from the list read out of resource 19.
     * handleLanguageMenu wraps the selection modulo this value, so it must be positive before
     * screen 1 takes input.
     */
    public static int languageCount;
    private static int mainMenuCount;
    private static int pauseMenuCount;
    private static int optionsMenuCount;
    /**
     * Row count for the current step of screens 9 and 16. It is reassigned on each step change:
     * bestScoreTier - 14 for the screen 9 list, 2 for the screen 16 list and 3 for the side steps.
     */
    private static int listCount;
    /**
     * True while the note list shows one note's title and body instead of the list. It is only set
     * by confirm on a note whose field 7 is 1, and back clears it before it leaves the screen.
     */
    private static boolean noteFocused;
    private static int settingsCount;
    /**
     * Number of notes SaveSlots reports as visible, counted when screens 3 and 10 open. The note
     * walks in updateTextScroll and renderSlotList are bounded by it, and with 0 notes the list
     * shows only its frame.
     */
    private static int noteCount;
    /**
     * Vertical offset of the text panels on screens 14 and 17. It changes in steps of 10 and is
     * reset to 0 when either screen opens.
     */
    private static int menuScrollY = 40;
    /**
     * Vertical offset of the unlock overview on screen 12, in steps of 10; setScreen(12) resets
     * it.
     */
    private static int unlockScrollY = 0;
    /**
     * Vertical offset of the score view on screens 4 and 5, in steps of 10; setScreen resets it
     * for both.
     */
    private static int resultScrollY = 0;
    /**
     * -4 has every bit set except bits 0 and 1, the bits that unlock the two entries of screen 11.
     * handleMainMenu sets bit 0 on the way to screen 11 and bit 1 only when the low 16 bits of
     * Game.savedProgress are non-zero; resetGameState clears the whole mask.
     */
    public static int unlockMask = -4;
    /**
     * Choice last made in step 0 of screens 9 and 16. handleConfirm and handleStoryScroll copy the
     * live selection into this and the next two fields at the end of every call, and a step change
     * reloads selection from them, so each step reopens on its previous choice.
     */
    private static int savedLevelChoice;
    private static int savedPlayerSideChoice;
    private static int savedEnemySideChoice;
    /**
     * Current step of the setup: 0 to 2 on screen 9 and 0 to 1 on screen 16. setScreen(9) and
     * setScreen(16) start it at 0, and renderConfirm and renderHelpMenu highlight the panel of
     * this step.
     */
    private static int subState = 0;
    /**
     * tickTimer reseeds the random generator only while this is true.
     */
    private static boolean timerEnabled = true;
    /**
     * Mode chosen on screen 15: 0 for the first campaign list, 1 for the second and 2 for the
     * screen 9 setup. Screen 6 reads it to pick the level list, title, icons and list colour.
     */
    private static short difficultyGroup = 0;
    /**
     * Total height of the scrollable content, written by renderBoardOverlay, renderSovietScores
     * and drawMessagePanel and read by the scroll handlers on the following input step, so a
     * screen's scroll limit is only right after it has been drawn once.
     */
    private static int contentHeight = 0;
    /**
     * Four sprite 11 frame numbers for the arrows: 0 and 1 are the vertical pair, 2 and 3 the
     * horizontal pair. updateArrowFrames and resetArrowFrames fill them just before drawing.
     */
    public static int[] arrowFrames = new int[4];
    /**
     * These ids are string ids and also the switch keys in handleMainMenu. Index 0 (335) is the
     * resume entry, hidden while Game.lastCompletedLevel < 0. Index 2 (333) is hidden by the
     * start-state check. Reordering this array changes both rules.
     */
    private static final int[] mainMenuIds = {335, 331, 333, 336, 339, 337, 338, 3};
    /**
     * Entries of screen 15 in draw order: left, middle and right tile. Index 1 (370) is skipped
     * and drawn locked while Game.maxLevelSecondCampaign < 0.
     */
    private static final int[] modeIds = {369, 370, 334};
    /**
     * Entry i selects board i, so 346 to 353 map to boards 0 to 7. Screen 6 offers indexes 0 to
     * Game.maxLevelFirstCampaign.
     */
    private static final int[] firstCampaignLevelIds = {346, 347, 348, 349, 350, 351, 352, 353};
    /**
     * Entry i selects board 8 + i, so 354 to 360 map to boards 8 to 14. Screen 6 offers the first
     * Game.maxLevelSecondCampaign - 7 entries.
     */
    private static final int[] secondCampaignLevelIds = {354, 355, 356, 357, 358, 359, 360};
    /**
     * Options menu entries. renderOptionsMenu draws entry 0 as the sound toggle, with id 377 while
     * sound is on and 378 while it is off, and shows entry 1 only outside Game.state 8.
     */
    private static final int[] optionsMenuIds = {377, 383};
    /**
     * Entries of screen 11. Entry i is usable only while bit i of unlockMask is set, both in
     * handleSaveSlots and in renderSaveMenu.
     */
    private static final int[] settingsIds = {385, 386};
    /**
     * Pause menu entries and the switch keys of handlePauseMenu. Its length sizes menuLabels, and
     * setScreen(3) loads every entry except hiddenIndex into the slot with the same index.
     */
    private static final int[] pauseMenuIds = {340, 343, 336, 337, 341, 342};
    /**
     * Index into pauseMenuIds that the pause menu never draws or selects. Its menuLabels slot keeps
     * the second optionsMenuIds label instead.
     */
    private static int hiddenIndex = 1;
    /**
     * Options for the two side steps of screens 9 and 16; the chosen index goes unchanged into
     * Board.playerFactionChoice or Board.enemyFactionChoice.
     */
    private static final int[] sideOptionIds = {369, 370, 371};
    /**
     * Step 0 labels of screen 9. Entry i selects board 15 + i, and setScreen(9) offers the first
     * bestScoreTier - 14 of them.
     */
    private static final int[] listIds = {362, 363, 364, 365};
    /**
     * Step 0 labels of screen 16: entry 0 selects board 20 and entry 1 board 19.
     */
    private static final int[] resultIds = {465, 466};
    /**
     * Label buffers for the pause menu, allocated by init with pauseMenuCount slots and filled by
     * setScreen(3). renderPauseMenu reads every slot except hiddenIndex.
     */
    private static TextBuffer[] menuLabels;
    /**
     * Width of the state 8 language box: the widest label measured in setScreen(3) plus 32.
     */
    private static int menuWidth;
    /**
     * One heading per row of renderSovietScores; row i compares Board.statCounters 2i and 2i + 1.
     */
    private static final int[] sovietLabelIds = {390, 391, 392, 393, 394};
    public static final int[] boardIdsA = {421, 422, 425, 426, 428, 429, 431, 432};
    public static final int[] boardIdsB = {433, 434, 437, 438, 440, 441, 443, 444};
    /**
     * Medal names. Entry i belongs to unlock bit 16 + i; setScreen(12) measures it and
     * renderBoardOverlay draws it.
     */
    public static final int[] medalNameIds = {397, 398, 399, 400, 401, 402, 403, 404, 405, 406, 407, 408};
    /**
     * Medal descriptions, paired by index with medalNameIds and wrapped into each medal box.
     */
    public static final int[] medalTextIds = {409, 410, 411, 412, 413, 414, 415, 416, 417, 418, 419, 420};
    /**
     * Sprite frames for the thumbnails. They are indexed by the same selections that index
     * sideOptionIds, so both arrays need the same length.
     */
    private static final int[] thumbIndices = {1, 8, 31};
    /**
     * Created by init with the screen size. handleMainMenu and renderStartMenu use its hasNoLink()
     * to decide whether entry 333 is hidden.
     */
    public static MenuCanvas canvas = null;
    public static boolean musicReady;
    /**
     * Text buffer reused by nearly every method here. Each loadString into it replaces the
     * previous text, so a value has to be drawn or measured before the next load, as
     * drawMessagePanel does when it measures the title before loading label 4.
     */
    private static TextBuffer scratchText;
    /**
     * Rank of the first note shown in the list on screen 10. updateTextScroll keeps selection
     * between firstItem and firstItem + 4 by shifting it one step at a time.
     */
    private static int firstItem;
    /**
     * Camera fields copied by setScreen(10) before it switches the camera mode, and written back
     * by clearScreen when screen 10 is left.
     */
    private static int savedCurX;
    private static int savedCurY;
    private static int savedTargetX;
    private static int savedTargetY;
    private static int savedMode;
    private static int savedSpeed;
    private static int savedOffsetX;
    private static int savedOffsetY;
    private static int savedTargetId;
    /**
     * Headings of screen 12, built by setScreen(12) as the loaded string followed by the count in
     * parentheses, for example the bonus heading followed by " (3)" when three bonus bits are set.
     */
    public static TextBuffer bonusTitleText;
    public static TextBuffer medalTitleText;
    /**
     * Frame counter for the selected note title. It reaches 14 after a selection settles, which
     * aims the camera and starts the slide; negative values count a pause after the slide reaches
     * titleScrollMax.
     */
    private static int slideCounter;
    /**
     * Frame counter for the body scroll of an opened note: scrolling starts at 28, and -28 starts
     * a pause after bodyScrollMax is reached.
     */
    private static int bodyScrollTick;
    /**
     * Horizontal shift of a selected note title wider than Game.sideX, rising by 3 per frame up to
     * titleScrollMax.
     */
    private static int titleScroll;
    private static int titleScrollMax;
    /**
     * Vertical shift of an opened note's body, rising by 1 per frame up to bodyScrollMax.
     */
    private static int bodyScroll;
    private static int bodyScrollMax;
    /**
     * Wrap buffer shared by many renderers: element 0 holds the line count and the following
     * elements the line boundaries that drawWrapped reads from index 1. Any wrapText call into it
     * replaces what an earlier caller stored.
     */
    public static short[] wrapOffsets = new short[128];
    /**
     * Story text id for screen 18, or -1 for none. setScreen clears it on every call and only case
     * 18 sets it, so updateStoryText leaves for screen 4 at once when nothing is pending.
     */
    private static int pendingTextId;
    /**
     * Wrap result for the screen 18 story, with the line count in element 0 and line boundaries
     * after it; the 20 entries allow at most 19 lines.
     */
    public static short[] lineOffsets = new short[20];
    /**
     * Partial copy of lineOffsets that renderStoryText draws: whole lines the caret has passed,
     * then one entry that ends at the caret.
     */
    public static short[] lineEnds = new short[20];
    /**
     * Number of characters of the story revealed so far; setScreen(18) starts it at 0.
     */
    public static short caretPos;
    /**
     * Set by setScreen(12) when some unlocked medal title is wider than its box; handleBoardInput
     * only advances overflowShift while it is true.
     */
    public static boolean overflowing;
    /**
     * Slide offset for overflowing medal titles. setScreen(12) starts it at the largest overflow
     * in pixels, and handleBoardInput then counts it down to -14 and restarts at 30.
     */
    public static int overflowShift;
    /**
     * Tables for drawMenuRow, which takes a position in this array. The order is part of the
     * contract: 0 is the main menu, 2 the screen 11 entries, and 11 and 12 the campaign level
     * lists, which drawMenuRow treats specially.
     */
    public static final int[][] menuTable = {
        GameMenu.mainMenuIds,
        GameMenu.optionsMenuIds,
        GameMenu.settingsIds,
        GameMenu.pauseMenuIds,
        GameMenu.sideOptionIds,
        GameMenu.listIds,
        GameMenu.sovietLabelIds,
        GameMenu.boardIdsA,
        GameMenu.boardIdsB,
        GameMenu.medalNameIds,
        GameMenu.medalTextIds,
        GameMenu.firstCampaignLevelIds,
        GameMenu.secondCampaignLevelIds
    };
    public static boolean dialogConfirmed = false;
    /**
     * Read by screen 8: while it is true, the purchaseCount branches for PayStatus.status 0 do not
     * run.
     */
    public static boolean flagB = false;
    /**
     * Result of connector.connect() in init. Screen 8 sends through its status 1 path only while
     * it is 0.
     */
    public static int connectResult;
    /**
     * Chooses what the dialog's confirm does: false opens screen 15, true resumes
     * Game.lastCompletedLevel and is then cleared.
     */
    public static boolean dialogPending = false;
    /**
     * 1 makes screen 8 take its own key handling for PayStatus.ok false; 0 hands screen 8 input to
     * SequencePlayer. The first and second campaign levels and level setting 16 equal to 4 set it.
     */
    public static int mode = 0;
    /**
     * Used by showDialog when the dialog is not ready: 1 opens screen 15 and 2 resumes the saved
     * level.
     */
    public static int dialogTarget = 0;
    public static Dialog dialog = new Dialog(1);
    /**
     * True from showDialog until one of its paths finishes.
     */
    public static boolean dialogOpen = false;
    /**
     * Passed to connector.start by connectServer.
     */
    public static int connectTries = 1;
    /**
     * Created when the class loads; init calls connect() on this instance, and every connectServer
     * call replaces it with a new one.
     */
    public static PayStatus connector = new PayStatus(Settings.getMidlet());
    /**
     * Second line of /xjoy.txt, passed to the dialog in showDialog.
     */
    public static String appTitle;
    /**
     * Fourth line of /xjoy.txt, stored by initPromoText.
     */
    public static String linkUrl;
    /**
     * This and the other text fields below are filled by initPromoText from consecutive lines of
     * /xjoy.txt; each stays null if the file ends or reading fails before its line.
     */
    public static TextBuffer textTitle;
    public static TextBuffer textBar;
    public static TextBuffer textHint;
    public static TextBuffer textLabelA;
    public static TextBuffer textLabelB;
    public static TextBuffer textLabelC;
    public static TextBuffer textLabelD;
    public static TextBuffer textLabelE;
    public static TextBuffer textLabelF;
    public static TextBuffer textLabelG;
    public static TextBuffer textLabelH;
    public static TextBuffer textLabelI;
    public static TextBuffer textLabelJ;
    public static TextBuffer textLabelK;
    public static TextBuffer textLabelL;
    public static TextBuffer textLabelM;
    public static TextBuffer textLabelN;
    public static TextBuffer textLabelO;
    public static TextBuffer textLabelP;
    public static TextBuffer textLabelQ;
    public static TextBuffer textLabelR;
    public static TextBuffer textLabelS;
    public static TextBuffer textLabelT;
    public static TextBuffer textLabelU;
    public static TextBuffer textLabelV;
    public static TextBuffer textLabelW;
    public static TextBuffer textLabelX;
    public static TextBuffer textLabelY;
    public static TextBuffer textLabelZ;
    public static TextBuffer textLabelAA;
    /**
     * Drawn by drawMenuRow in place of the main menu row whose text equals the fixed literal
     * compared there.
     */
    public static TextBuffer textMore;
    public static TextBuffer textLabelAB;
    public static TextBuffer textLabelAC;
    /**
     * Replaces drawMessagePanel's text when it starts with the first two-character literal checked
     * there; textGame does the same for the second literal.
     */
    public static TextBuffer textUse;
    public static TextBuffer textGame;
    /**
     * Label drawn at fixed positions by drawRestartButton and drawRestartNotice; it must be loaded
     * before the pause menu or screen 21 is drawn.
     */
    public static TextBuffer textRestart;
    public static TextBuffer textLabelAD;
    public static boolean pauseFlag = false;
    public static boolean soundFlag = false;
    /**
     * Set by openUrl before it asks the platform to open a link.
     */
    public static boolean exitFlag = false;

    /**
     * Sets the module up once: it opens the connector, takes the menu sizes from the id arrays,
     * loads the language list and canvas data from resources 19 and 20, and gives the canvas a
     * font table. It must run before setScreen(3), which writes into menuLabels.
     */
    public static final void init() {
        // The result is kept in connectResult; PayStatus.reset() follows before anything else.
        connectResult = GameMenu.connector.connect();
        PayStatus.reset();
        mainMenuCount = mainMenuIds.length;
        pauseMenuCount = pauseMenuIds.length;
        // One buffer per pause entry. setScreen(3) also stores the two options labels in slots 0
        // and 1 while it measures them.
        menuLabels = new TextBuffer[pauseMenuCount];
        optionsMenuCount = optionsMenuIds.length;
        settingsCount = settingsIds.length;
        listCount = listIds.length;
        scratchText = new TextBuffer("");
        musicReady = false;
        byte[] line = DataReader.loadBytes(19);
        languageCount = TextRenderer.loadLanguageList(line);
        // The canvas covers the full screen; readLine then feeds it the bytes of resource 20.
        canvas = new MenuCanvas(Game.screenWidth, Game.screenHeight) {};
        line = DataReader.loadBytes(20);
        canvas.readLine(line);
        // Slot 2 gets Game.fonts[5]; the other four slots get Game.fonts[4].
        Object[] fonts = new Object[5];
        fonts[0] = Game.fonts[4];
        fonts[2] = Game.fonts[5];
        fonts[3] = Game.fonts[4];
        fonts[4] = Game.fonts[4];
        fonts[1] = Game.fonts[4];
        canvas.setFonts(fonts);
    }

    /**
     * Prepares the fields a screen needs and then stores its id. Most cases reset selection; cases
     * 6 and 15 break out to the shared tail after the switch. An id outside 0 to 22 changes
     * nothing but pendingTextId.
     */
    public static final void setScreen(int screenId) {
        // Cleared on every call, so only case 18 can leave a story pending.
        pendingTextId = -1;
        switch (screenId) {
            case 0:
                // The main menu starts on index 1 (id 331) because index 0 is hidden while no
                // level is saved.
                GameData.loadPanels();
                selection = 1;
                screen = screenId;
                return;
            case 1:
                // The language menu opens on the current language.
                selection = TextRenderer.getLanguage();
                screen = screenId;
                return;
            case 2:
                selection = 0;
                screen = screenId;
                return;
            case 3:
                // The note count is taken here too, as on screen 10.
                noteCount = SaveSlots.countVisibleNotes();
                menuWidth = 0;
                Sprite.getInstance().setColor(16777215);
                TextRenderer.setFont(Game.fonts[0]);
                for (int i = 0; i < optionsMenuIds.length; i++) {
                    menuLabels[i] = TextRenderer.loadString(optionsMenuIds[i], menuLabels[i]);
                    int width;
                    if ((width = TextRenderer.measureWidth(menuLabels[i])) > menuWidth) {
                        menuWidth = width;
                    }
                }
                // Slots 0 and 1 were filled from optionsMenuIds above. This loop overwrites every slot
                // except hiddenIndex, so menuWidth ends as the widest label of both menus.
                for (int i = 0; i < pauseMenuCount; i++) {
                    if (i != hiddenIndex) {
                        menuLabels[i] = TextRenderer.loadString(pauseMenuIds[i], menuLabels[i]);
                        int width;
                        if ((width = TextRenderer.measureWidth(menuLabels[i])) > menuWidth) {
                            menuWidth = width;
                        }
                    }
                }
                // Adds 32 pixels of padding around the widest label; renderLanguageMenu uses
                // menuWidth as its box width.
                menuWidth += 32;
                selection = 0;
                screen = screenId;
                return;
            case 4:
                // Screens 4 and 5 free memory, reset sprite 11's image index and start the score
                // view at the top.
                System.gc();
                GameData.sprites[11].imageIndex = 0;
                selection = 0;
                screen = screenId;
                resultScrollY = 0;
                return;
            case 5:
                System.gc();
                GameData.sprites[11].imageIndex = 0;
                selection = 0;
                screen = screenId;
                resultScrollY = 0;
                return;
            case 6:
                // Screen 6 leaves the switch and runs the tail below, which resets the sprite
                // index and selection and stores the id.
                break;
            case 7:
                selection = 0;
                screen = screenId;
                return;
            case 8:
                screen = screenId;
                return;
            case 9:
                GameData.sprites[11].imageIndex = 0;
                subState = 0;
                // The list offers bestScoreTier - 14 entries: 1 with the reset value 15, and 4,
                // the length of listIds, at 18.
                listCount = Game.bestScoreTier - 15 + 1;
                selection = 0;
                // Defaults: first list entry, player side 0 and enemy side 1, so the two sides
                // start different.
                savedLevelChoice = 0;
                savedPlayerSideChoice = 0;
                savedEnemySideChoice = 1;
                screen = screenId;
                return;
            case 10:
                // The camera state is copied before mode and speed are changed below, so
                // clearScreen can put every field back.
                savedCurX = CameraController.curX;
                savedCurY = CameraController.curY;
                savedTargetX = CameraController.targetX;
                savedTargetY = CameraController.targetY;
                savedMode = CameraController.mode;
                savedSpeed = CameraController.speed;
                savedOffsetX = CameraController.offsetX;
                savedOffsetY = CameraController.offsetY;
                savedTargetId = CameraController.targetId;
                slideCounter = 0;
                CameraController.mode = 0;
                CameraController.resetSpeed();
                // The layout is changed for the note list; clearScreen restores it with
                // Game.updateScreenSize(true).
                Game.topBarHeight = 0;
                Game.usableHeight = 200;
                Game.updateLayout();
                selection = 0;
                firstItem = 0;
                // The list view opens rather than a note's detail, on the first note with no slide
                // or scroll.
                noteFocused = false;
                noteCount = SaveSlots.countVisibleNotes();
                screen = screenId;
                titleScroll = 0;
                bodyScroll = 0;
                return;
            case 11:
                GameData.sprites[11].imageIndex = 0;
                selection = 0;
                screen = screenId;
                return;
            case 12: {
                System.gc();
                GameData.sprites[11].imageIndex = 0;
                // Bits 0 to 14 count bonus entries and bits 16 to 27 count medals. An empty mask
                // for a member goes to the screen 9 setup instead.
                int flags = Board.getUnlockMask();
                int bonusCount = 0;
                int medalCount = 0;
                if (flags != 0) {
                    // Example: flags with bits 0, 3 and 17 set give bonusCount 2 and medalCount 1.
                    for (int i = 0; i < 15; i++) {
                        if ((flags & 1 << i) != 0) {
                            bonusCount++;
                        }
                    }
                    for (int i = 0; i < 12; i++) {
                        if ((flags & 1 << i + 16) != 0) {
                            medalCount++;
                        }
                    }
                } else if (Board.isMember) {
                    // The return keeps the screen 12 assignments below from overwriting the screen
                    // 9 setup just made.
                    setScreen(9);
                    return;
                }
                // The medal heading reuses string 385, the first entry of settingsIds.
                bonusTitleText = TextRenderer.loadString(389, bonusTitleText).append(" (" + bonusCount + ")");
                medalTitleText = TextRenderer.loadString(385, medalTitleText).append(" (" + medalCount + ")");
                unlockScrollY = 0;
                selection = 0;
                screen = screenId;
                overflowing = false;
                overflowShift = 0;
                // find how far the longest medal title overflows its box
                for (int i = 0; i < 12; i++) {
                    if ((flags & 1 << i + 16) != 0) {
                        Sprite.getInstance().setColor(16711680);
                        TextRenderer.setFont(Game.fonts[5]);
                        scratchText = TextRenderer.loadString(medalNameIds[i], scratchText);
                        int textWidth = TextRenderer.measureWidth(scratchText);
                        // The limit is 130 px in portrait and 190 px in landscape, the same widths
                        // renderBoardOverlay clips to. Example: a 200 px title in portrait sets
                        // overflowing and overflowShift 70.
                        int limit = 130;
                        if (Game.screenHeight < Game.screenWidth) {
                            limit = 190;
                        }
                        if (textWidth > limit) {
                            overflowing = true;
                            if (overflowShift < textWidth - limit) {
                                overflowShift = textWidth - limit;
                            }
                        }
                    }
                }
                return;
            }
            case 13:
                GameData.sprites[11].imageIndex = 0;
                screen = screenId;
                selection = 0;
                return;
            case 14:
                menuScrollY = 0;
                screen = screenId;
                return;
            case 15:
                GameData.sprites[11].imageIndex = 0;
                selection = 0;
                screen = screenId;
                // Screen 15 falls to the shared tail, which repeats the same three assignments.
                break;
            case 16:
                GameData.sprites[11].imageIndex = 0;
                subState = 0;
                // Screen 16 has two step-0 entries; savedLevelChoice keeps its previous value
                // here, unlike setScreen(9).
                listCount = resultIds.length;
                selection = 0;
                savedPlayerSideChoice = 0;
                savedEnemySideChoice = 1;
                screen = screenId;
                return;
            case 17:
                menuScrollY = 0;
                screen = screenId;
                return;
            case 18:
                GameData.sprites[11].imageIndex = 0;
                // Only boards 7 and 14 have a story (texts 93 and 94), wrapped 200 px wide into
                // lineOffsets and revealed from caret 0. Any other board goes straight to screen
                // 4.
                if (Board.selectedIndex == 7) {
                    pendingTextId = 93;
                    TextRenderer.loadString(pendingTextId, scratchText);
                    TextRenderer.wrapText(scratchText, lineOffsets, 200, (short) 124);
                    screen = screenId;
                    caretPos = 0;
                    return;
                }
                if (Board.selectedIndex == 14) {
                    pendingTextId = 94;
                    TextRenderer.loadString(pendingTextId, scratchText);
                    TextRenderer.wrapText(scratchText, lineOffsets, 200, (short) 124);
                    screen = screenId;
                    caretPos = 0;
                    return;
                }
                setScreen(4);
                return;
            case 19:
                screen = screenId;
                scratchText = TextRenderer.loadString(467, scratchText);
                // The prompt is wrapped here, 5 px narrower than the screen, into wrapOffsets, and
                // renderInfoPanel draws from that result.
                TextRenderer.wrapText(scratchText, wrapOffsets, Game.screenWidth - 5, (short) 124);
                return;
            case 20:
                screen = screenId;
                return;
            case 21:
                screen = screenId;
                scratchText = TextRenderer.loadString(341, scratchText);
                // Text 341 is wrapped the same way for screen 21.
                TextRenderer.wrapText(scratchText, wrapOffsets, Game.screenWidth - 5, (short) 124);
                return;
            case 22:
                screen = screenId;
                return;
            default:
                // Unknown ids return without touching screen.
                return;
        }
        // Tail shared by screens 6 and 15.
        GameData.sprites[11].imageIndex = 0;
        selection = 0;
        screen = screenId;
    }

    /**
     * Leaves the current screen: it restores what setScreen(10) changed, clears the screen 18 line
     * tables, then stores -1 in screen and 0 in selection. Callers follow it with setScreen or a
     * state change.
     */
    public static final void clearScreen() {
        System.out.println(screen + "****");
        switch (screen) {
            case 10:
                // Game.updateScreenSize(true) restores the layout that setScreen(10) replaced; the
                // camera copy follows.
                Game.updateScreenSize(true);
                CameraController.curX = savedCurX;
                CameraController.curY = savedCurY;
                CameraController.targetX = savedTargetX;
                CameraController.targetY = savedTargetY;
                CameraController.mode = savedMode;
                CameraController.speed = savedSpeed;
                CameraController.offsetX = savedOffsetX;
                CameraController.offsetY = savedOffsetY;
                CameraController.targetId = savedTargetId;
                break;
            case 18:
                // Both tables are cleared in full so the next story starts with no lines.
                for (int i = 0; i < 20; i++) {
                    lineOffsets[i] = 0;
                    lineEnds[i] = 0;
                }
                break;
            default:
                break;
        }
        // With -1, update and render do nothing until the next setScreen.
        screen = -1;
        selection = 0;
    }

    /**
     * Runs one input step for the active screen, mostly through a handler; screens 2, 8, 13, 20
     * and 22 handle their keys inline. With screen -1 nothing happens.
     */
    public static final void update() {
        switch (screen) {
            case 0:
                handleMainMenu();
                return;
            case 1:
                handleLanguageMenu();
                return;
            case 2:
                // Screen 2 saves on the 32 mask and then calls SDKMIDlet.c().
                if (GameScreen.isPressed(32)) {
                    Game.saveGame();
                    SDKMIDlet.c();
                    return;
                }
                break;
            case 3:
                handlePauseMenu();
                return;
            case 4:
                handleScrollDown();
                return;
            case 5:
                handleResultInput();
                return;
            case 6:
                handleSettingsMenuAlt();
                return;
            case 7:
                handleOptionsMenu();
                return;
            case 8:
                System.out.println("p.isFinish=========" + PayStatus.isFinished);
                System.out.println("p.ok===============" + PayStatus.ok);
                System.out.println("MsgBox.IndexSMS====" + SequencePlayer.purchaseCount);
                System.out.println("FalseSMS===========" + flagB);
                System.out.println("Index_M===========" + mode);
                // While PayStatus.ok is false and mode is 1, the 32 mask sends a request and the
                // 524352 mask returns to screen 6; in every other case SequencePlayer takes the
                // input.
                if (!PayStatus.ok && mode == 1) {
                    if (GameScreen.isPressed(32)) {
                        // Status 1 sends only while init's connectResult is 0 and then shows
                        // screen 22; control continues into the status 0 check below.
                        if (PayStatus.status == 1 && connectResult == 0) {
                            Game.sendingText = "短信发送中...";
                            connectServer();
                            clearScreen();
                            setScreen(22);
                        }
                        // For status 0, purchaseCount read before and after connectServer picks
                        // the next screen. Example: with count 0 before, a count of 1 afterwards
                        // reopens screen 8 and an unchanged 0 shows screen 22. Both PayStatus
                        // flags are cleared after each send, except that the count 2 branch leaves
                        // ok as it is.
                        if (PayStatus.status == 0 && !flagB) {
                            if (SequencePlayer.purchaseCount == 0) {
                                Game.sendingText = "短信发送中...";
                                connectServer();
                                clearScreen();
                                if (SequencePlayer.purchaseCount == 1) {
                                    setScreen(8);
                                } else if (SequencePlayer.purchaseCount == 0) {
                                    setScreen(22);
                                }
                                PayStatus.isFinished = false;
                                PayStatus.ok = false;
                                return;
                            }
                            if (SequencePlayer.purchaseCount == 1) {
                                Game.sendingText = "短信发送中...";
                                connectServer();
                                clearScreen();
                                if (SequencePlayer.purchaseCount == 1) {
                                    setScreen(22);
                                } else if (SequencePlayer.purchaseCount == 2) {
                                    setScreen(8);
                                }
                                PayStatus.isFinished = false;
                                PayStatus.ok = false;
                                return;
                            }
                            if (SequencePlayer.purchaseCount == 2) {
                                Game.sendingText = "短信发送中...";
                                connectServer();
                                clearScreen();
                                setScreen(22);
                                PayStatus.isFinished = false;
                                return;
                            }
                        }
                        break;
                    }
                    // mode goes back to 0, so a later screen 8 hands input to SequencePlayer until
                    // mode is set to 1 again.
                    if (GameScreen.isPressed(524352)) {
                        mode = 0;
                        clearScreen();
                        setScreen(6);
                        return;
                    }
                    break;
                }
                SequencePlayer.handleInput();
                return;
            case 9:
                handleConfirm();
                return;
            case 10:
                // Screen 10 keeps the camera, tile map, animations and BattleScreen running while
                // the note list takes input.
                updateTextScroll();
                CameraController.update();
                TileMap.update();
                TileMap.updateAnimations();
                BattleScreen.tick();
                return;
            case 11:
                handleSaveSlots();
                return;
            case 12:
                handleBoardInput();
                return;
            case 13:
                if (GameScreen.isPressed(32)) {
                    Game.saveGame();
                    SDKMIDlet.c();
                    return;
                }
                // Screen 13 saves on the 32 mask like screen 2, and the 524352 mask returns to the
                // main menu.
                if (GameScreen.isPressed(524352)) {
                    clearScreen();
                    setScreen(0);
                    return;
                }
                break;
            case 14:
            case 17:
                handleTextScroll();
                return;
            case 15:
                handleModeSelect();
                return;
            case 16:
                handleStoryScroll();
                return;
            case 18:
                updateStoryText();
                return;
            case 19:
                handleInfoPrompt();
                return;
            case 20:
                if (GameScreen.isPressed(32)) {
                    // Screen 20 confirms the reset: the 32 mask erases progress through
                    // resetGameState, and both keys return to screen 7.
                    resetGameState();
                    clearScreen();
                    setScreen(7);
                    return;
                }
                if (GameScreen.isPressed(524352)) {
                    clearScreen();
                    setScreen(7);
                    return;
                }
                break;
            case 21:
                handleRestartPrompt();
                return;
            case 22:
                if (GameScreen.isPressed(32)) {
                    // isFinished is cleared before either choice, so a later connectServer does
                    // not leave its wait loop at once.
                    PayStatus.isFinished = false;
                    setScreen(8);
                    return;
                }
                if (GameScreen.isPressed(524352)) {
                    PayStatus.isFinished = false;
                    setScreen(0);
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Draws the current screen. Nothing is drawn while Game.isBlocked is set.
     */
    public static final void render(GraphicsWrapper g) {
        if (Game.isBlocked) {
            return;
        }
        switch (screen) {
            case 0:
                renderStartMenu(g);
                return;
            case 1:
                renderLanguageMenu(g);
                return;
            case 2:
                new PopupMenu(Settings.getMidlet(), Game.canvas, 1);
                return;
            case 3:
                renderPauseMenu(g);
                return;
            case 4:
                renderResultHeader(g);
                return;
            case 5:
                renderResultList(g);
                return;
            case 6:
                renderLevelList(g);
                return;
            case 7:
                renderOptionsMenu(g);
                SequencePlayer.drawTitle(g);
                return;
            case 8:
                // Screen 8 draws sprite 46 frame 0 at the origin as the backdrop before
                // SequencePlayer's scene.
                GameData.sprites[46].draw(0, 0, 0, 0);
                SequencePlayer.drawScene(g);
                return;
            case 9:
                renderConfirm(g);
                return;
            case 10:
                renderSlotList(g);
                // The note list is drawn first and BattleScreen's layer after it.
                BattleScreen.render(g);
                return;
            case 11:
                renderSaveMenu(g);
                SequencePlayer.drawTitle(g);
                return;
            case 12:
                renderBoardOverlay(g);
                return;
            case 13:
                drawBackdrop(true);
                SequencePlayer.drawTitle(g);
                scratchText = TextRenderer.loadString(16, scratchText);
                g.setColor(16777215);
                TextRenderer.setFont(Game.fonts[0]);
                // (screenWidth - width) >> 1 centres the text, because >> binds after the
                // subtraction; the same form recurs throughout this class.
                TextRenderer.drawText(scratchText, Game.screenWidth - Game.mediumFont.stringWidth(scratchText.toString()) >> 1, Game.screenHeight >> 1, 20);
                BattleScreen.drawText(TextRenderer.loadString(13, scratchText), true, 4, false, false, 0);
                BattleScreen.drawText(TextRenderer.loadString(14, scratchText), false, 4, false, false, 0);
                return;
            case 14:
                // Screens 14 and 17 share drawMessagePanel: 14 shows text 330 under title 338 with
                // the version appended, 17 shows text 329 under title 337.
                drawMessagePanel(g, 330, 338, true);
                return;
            case 15:
                renderModeSelect(g);
                return;
            case 16:
                renderHelpMenu(g);
                return;
            case 17:
                drawMessagePanel(g, 329, 337, false);
                return;
            case 18:
                renderStoryText(g);
                return;
            case 19:
                renderInfoPanel(g);
                return;
            case 20:
                drawBackdrop(true);
                SequencePlayer.drawTitle(g);
                scratchText = TextRenderer.loadString(384, scratchText);
                g.setColor(16777215);
                TextRenderer.setFont(Game.fonts[4]);
                // The prompt is wrapped again on every frame into the shared wrapOffsets and drawn
                // centred on the screen middle.
                wrapOffsets = TextRenderer.wrapText(scratchText, wrapOffsets, Game.screenWidth, (short) 124);
                g.setColor(16777215);
                TextRenderer.drawWrapped(scratchText, wrapOffsets, 1, wrapOffsets[0], Game.screenWidth >> 1, Game.screenHeight >> 1, 3);
                BattleScreen.drawText(TextRenderer.loadString(13, scratchText), true, 4, false, false, 0);
                BattleScreen.drawText(TextRenderer.loadString(14, scratchText), false, 4, false, false, 0);
                return;
            case 21:
                renderRestartPrompt(g);
                return;
            case 22:
                SequencePlayer.drawResult(g);
                return;
            default:
                return;
        }
    }

    /**
     * Acts on the entry under selection, keyed by its id in mainMenuIds, or moves the selection
     * while skipping what renderStartMenu hides: index 0 while Game.lastCompletedLevel < 0, and id
     * 333 under the canvas link rule.
     */
    public static final void handleMainMenu() {
        System.out.println("++++++++++" + mainMenuIds[selection]);
        if (GameScreen.isPressed(4144)) {
            switch (mainMenuIds[selection]) {
                // Id 3 and the 524288 mask both go to screen 13.
                case 3:
                    clearScreen();
                    setScreen(13);
                    break;
                case 331:
                    // With Game.isStarted the choice goes through showDialog, which opens screen
                    // 15 later; otherwise screen 15 opens at once. dialogTarget 1 tells showDialog
                    // what to do if its dialog is not ready.
                    dialogTarget = 1;
                    if (Game.isStarted) {
                        showDialog();
                        return;
                    }
                    clearScreen();
                    setScreen(15);
                    return;
                case 333:
                    // Id 333 opens a PopupMenu and leaves screen unchanged.
                    new PopupMenu(Settings.getMidlet(), GameScreen.getInstance(), 1);
                    return;
                case 335:
                    // Resume only works for boards 0 to 14. It clears the member and login flags,
                    // plays the level's setting 16 unless it is -1, starts the sequence from
                    // setting 10 and opens screen 15.
                    if (Game.lastCompletedLevel >= 0 && Game.lastCompletedLevel < 15) {
                        clearScreen();
                        Board.isMember = false;
                        Board.isLoggedIn = false;
                        Board.selectedIndex = Game.lastCompletedLevel;
                        int musicTrack;
                        if ((musicTrack = Board.getLevelSetting(Board.selectedIndex, 16)) != -1) {
                            TextRenderer.playSfx(musicTrack);
                        }
                        SequencePlayer.startSequence(Board.getLevelSetting(Board.selectedIndex, 10), true);
                        setScreen(15);
                        return;
                    }
                    return;
                case 336:
                    clearScreen();
                    setScreen(7);
                    return;
                case 337:
                    clearScreen();
                    setScreen(17);
                    return;
                case 338:
                    clearScreen();
                    setScreen(14);
                    return;
                case 339:
                    // Bit 0 always unlocks the first entry of screen 11; bit 1 needs saved
                    // progress in the low 16 bits.
                    unlockMask |= 1;
                    if ((Game.savedProgress & 0xffff) != 0) {
                        unlockMask |= 2;
                    }
                    clearScreen();
                    setScreen(11);
                    return;
                default:
                    break;
            }
            return;
        }
        if (GameScreen.isPressed(524288)) {
            clearScreen();
            setScreen(13);
            return;
        }
        if (GameScreen.isPressed(513)) {
            // the first entry is skipped while there is no saved result
            if (Game.lastCompletedLevel < 0 && --selection < 1 || Game.lastCompletedLevel >= 0 && --selection < 0) {
                // Example with lastCompletedLevel -1: from 1, --selection gives 0, below the bound
                // 1, so selection becomes 7, the last entry.
                selection = mainMenuCount - 1;
            }
            if (Game.isStarted) {
                // Entry 333 is hidden when Game.isStarted and canvas.hasNoLink() agree,
                // which matches the bit-2 mask in renderStartMenu. Landing on it steps once more
                // with the same wrap rule.
                if (canvas.hasNoLink() && mainMenuIds[selection] == 333
                        && (Game.lastCompletedLevel < 0 && --selection < 1 || Game.lastCompletedLevel >= 0 && --selection < 0)) {
                    // Example with a saved level: going up from 3 lands on index 2; when 333 is
                    // hidden the condition steps again to 1 and stays there, and only a step below
                    // the bound returns with the last entry.
                    selection = mainMenuCount - 1;
                    return;
                }
            } else if (!canvas.hasNoLink() && mainMenuIds[selection] == 333
                    && (Game.lastCompletedLevel < 0 && --selection < 1 || Game.lastCompletedLevel >= 0 && --selection < 0)) {
                selection = mainMenuCount - 1;
                return;
            }
        } else if (GameScreen.isPressed(32770)) {
            // With no saved level the step from the last index adds 2 so index 0 is skipped: with
            // 8 entries, 7 becomes (7 + 2) % 8 = 1.
            if (Game.lastCompletedLevel < 0 && selection + 1 == mainMenuCount) {
                selection = (selection + 2) % mainMenuCount;
            } else {
                selection = (selection + 1) % mainMenuCount;
            }
            if (Game.isStarted) {
                // Id 333 sits at index 2, so this skip lands on index 3; the +2 branch applies
                // only while 333 is the last entry.
                if (canvas.hasNoLink() && mainMenuIds[selection] == 333) {
                    if (Game.lastCompletedLevel < 0 && selection + 1 == mainMenuCount) {
                        selection = (selection + 2) % mainMenuCount;
                        return;
                    }
                    selection = (selection + 1) % mainMenuCount;
                    return;
                }
            } else if (!canvas.hasNoLink() && mainMenuIds[selection] == 333) {
                if (Game.lastCompletedLevel < 0 && selection + 1 == mainMenuCount) {
                    selection = (selection + 2) % mainMenuCount;
                    return;
                }
                selection = (selection + 1) % mainMenuCount;
            }
        }
    }

    /**
     * Draws the main menu through drawMenuRow, with the backdrop and title, and the two vertical
     * arrows around the list.
     */
    public static final void renderStartMenu(GraphicsWrapper g) {
        // Bit i of the mask keeps entry i; -2 clears bit 0, the resume entry, while no level is
        // saved.
        int visibleMask = -1;
        if (Game.lastCompletedLevel < 0) {
            visibleMask = -2;
        }
        // Bit 2 (id 333) is cleared under the same rule handleMainMenu uses to skip it, so the
        // drawn rows and the reachable rows agree.
        if (Game.isStarted) {
            if (canvas.hasNoLink()) {
                visibleMask &= ~4;
            }
        } else if (!canvas.hasNoLink()) {
            visibleMask &= ~4;
        }
        g.setColor(16777215);
        // The mask goes in as enabledMask; on screen 0 drawMenuRow draws and advances only rows
        // whose enabledMask bit is set. Anchor 17 with offset (screenWidth >> 1) - 170 puts the
        // rows at screenWidth - 170, and selectedFont 8 highlights the selection.
        int height = drawMenuRow(g, true, true, (byte) 17, (short) ((Game.screenWidth >> 1) - 170), Game.thirdHeight, 0, false, -1, visibleMask, 8, 4, 4, 16);
        BattleScreen.drawText(TextRenderer.loadString(6, scratchText), true, 4, false, false, 0);
        Sprite sprite = GameData.sprites[11];
        updateArrowFrames();
        // playerFaction is set to 0 on every frame of this screen; renderSovietScores reads it for
        // its pair order and markers.
        Board.playerFaction = 0;
        // The arrows use the rows' x: 3 px above the first row and 6 px below the height
        // drawMenuRow returned.
        sprite.draw(arrowFrames[0], Game.screenWidth - 170, Game.thirdHeight - 3, 0);
        sprite.draw(arrowFrames[1], Game.screenWidth - 170, Game.thirdHeight + height + 6, 0);
    }

    /**
     * Reseeds GameUtil's random generator from the current time while timerEnabled is true; each
     * call replaces the previous seed.
     */
    public static final void tickTimer() {
        if (!timerEnabled) {
            return;
        }
        GameUtil.setRandomSeed(System.currentTimeMillis());
    }

    /**
     * Draws sprite 46 frame 0 at the origin and, with topbar, sprite 45 frame 16 at the origin.
     */
    public static final void drawBackdrop(boolean topbar) {
        Sprite sprite0 = GameData.sprites[46];
        sprite0.draw(0, 0, 0, 0);
        if (topbar) {
            Sprite sprite1 = GameData.sprites[45];
            sprite1.draw(16, 0, 0, 0);
        }
    }

    /**
     * The top bar frame follows Game.language: 1 gives 17, 3 gives 20, and anything
     * else gives 0.
     */
    public static final void drawTopBar(boolean topbar) {
        Sprite sprite1 = GameData.sprites[45];
        if (topbar) {
            int frame = 0;
            if (Game.language == 1) {
                frame = 17;
            }
            if (Game.language == 3) {
                frame = 20;
            }
            if (Game.language == 2) {
                frame = 0;
            }
            sprite1.draw(frame, 98, 12, 0);
        }
    }

    /**
     * Screen 1 input. Confirm loads and saves the chosen language but stays on this screen; only
     * the 524352 mask leaves, to screen 7.
     */
    public static final void handleLanguageMenu() {
        if (GameScreen.isPressed(4144)) {
            TextRenderer.loadLanguage(selection);
            BattleScreen.cachedLabelKey = -1;
            Game.language = selection;
            Game.saveGame();
            return;
        }
        if (GameScreen.isPressed(524352)) {
            clearScreen();
            setScreen(7);
            return;
        }
        if (GameScreen.isPressed(513)) {
            // Example with 3 languages: up from 0 gives -1, which wraps to 2; down from 2 gives (2
            // + 1) % 3 = 0.
            if (--selection < 0) {
                selection = languageCount - 1;
                return;
            }
        } else if (GameScreen.isPressed(32770)) {
            selection = (selection + 1) % languageCount;
        }
    }

    /**
     * Lists every language name in a block centred on the screen, the selected one in font 1.
     * Outside state 8 it draws over the backdrop; in state 8 it draws a box over a tinted grid.
     */
    public static final void renderLanguageMenu(GraphicsWrapper g) {
        if (Game.state != 8) {
            drawBackdrop(true);
            drawTopBar(true);
        } else {
            // In state 8 the menu is drawn as a centred box menuWidth wide. Its height is (2 * 2 +
            // 1) line heights for the two options menu entries.
            GameUtil.fillGridTiles(g, Integer.MIN_VALUE, 0, 0, Game.screenWidth, Game.screenHeight);
            int boxHeight = (optionsMenuIds.length * 2 + 1) * TextRenderer.getLineHeight();
            int boxX = Game.screenWidth - menuWidth >> 1;
            int boxY = Game.screenHeight - boxHeight >> 1;
            g.setColor(2097152);
            g.fillRect(boxX, boxY, menuWidth, boxHeight);
            g.setColor(10485760);
            g.drawRect(boxX, boxY, menuWidth, boxHeight);
        }
        g.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        int lineHeight = TextRenderer.getLineHeight();
        // The block is centred vertically. Example: line height 12 and 4 languages start at
        // screenHeight / 2 - 24.
        int lineY = (Game.screenHeight >> 1) - (lineHeight * languageCount >> 1);
        for (int i = 0; i < languageCount; i++) {
            TextRenderer.getLanguageString(i, 0, scratchText);
            // The selected name is centred by anchor 17; the others are centred by hand from
            // mediumFont's width with anchor 20.
            if (i == selection) {
                g.setColor(16711680);
                TextRenderer.setFont(Game.fonts[1]);
                TextRenderer.drawText(scratchText, Game.screenWidth >> 1, lineY, 17);
                g.setColor(16777215);
                TextRenderer.setFont(Game.fonts[4]);
            } else {
                TextRenderer.drawText(scratchText, Game.screenWidth - Game.mediumFont.stringWidth(scratchText.toString()) >> 1, lineY, 20);
            }
            lineY += lineHeight;
        }
        // Outside state 8 the bottom labels use scratchText; in state 8 they use Game.textBuffer
        // and pass true for the two extra flags.
        if (Game.state != 8) {
            g.setColor(16777215);
            BattleScreen.drawText(TextRenderer.loadString(6, scratchText), true, 4, false, false, 0);
            BattleScreen.drawText(TextRenderer.loadString(4, scratchText), false, 4, false, false, 0);
            return;
        }
        g.setColor(16777215);
        BattleScreen.drawText(TextRenderer.loadString(6, Game.textBuffer), true, 4, true, true, 0);
        BattleScreen.drawText(TextRenderer.loadString(4, Game.textBuffer), false, 4, true, true, 0);
    }

    /**
     * Screen 3 input. Confirm acts on the entry, the 524352 mask resumes play, and the two
     * vertical masks move the selection with wrap while skipping hiddenIndex.
     */
    public static final void handlePauseMenu() {
        if (GameScreen.isPressed(4144)) {
            // 340 resumes through state 7, 343 opens the notes screen 10, 341 and 342 open the
            // prompts 21 and 19, and 336 and 337 open screens 7 and 17.
            switch (pauseMenuIds[selection]) {
                case 336:
                    clearScreen();
                    setScreen(7);
                    return;
                case 337:
                    clearScreen();
                    setScreen(17);
                    return;
                case 340:
                    Game.setState(7);
                    return;
                case 341:
                    clearScreen();
                    setScreen(21);
                    return;
                case 342:
                    clearScreen();
                    setScreen(19);
                    break;
                case 343:
                    clearScreen();
                    setScreen(10);
                    return;
                default:
                    break;
            }
            return;
        }
        if (GameScreen.isPressed(524352)) {
            // Back resumes play directly; the music is updated only when sound is on.
            if (Game.sfxOn) {
                Board.updateMusic();
            }
            Game.setState(7);
            return;
        }
        if (GameScreen.isPressed(513)) {
            // Adding pauseMenuCount before the modulo keeps the result non-negative: from 0 with 6
            // entries this gives 5. hiddenIndex is skipped once in each direction.
            selection = (selection + pauseMenuCount - 1) % pauseMenuCount;
            if (selection == hiddenIndex) {
                selection = (selection + pauseMenuCount - 1) % pauseMenuCount;
                return;
            }
        } else if (GameScreen.isPressed(32770)) {
            // Example: from 0 going down gives 1, which is hiddenIndex, so a second step gives 2.
            selection = (selection + 1) % pauseMenuCount;
            if (selection == hiddenIndex) {
                selection = (selection + 1) % pauseMenuCount;
            }
        }
    }

    /**
     * Draws textRestart at (135, 160) with anchor 36; initPromoText must have set textRestart
     * first.
     */
    public static final void drawRestartButton(GraphicsWrapper g) {
        new TextBuffer();
        TextRenderer.drawText(textRestart, 135, 160, 36);
    }

    /**
     * Draws the pause menu on a cleared screen: the visible labels in a centred column, the
     * selected one in font 1, plus the bottom labels and the heading 468.
     */
    public static final void renderPauseMenu(GraphicsWrapper g) {
        clearRect(g, Integer.MIN_VALUE, 0, 0, Game.screenWidth, Game.screenHeight);
        // Height of the visible block: each of the pauseMenuCount - 1 drawn rows takes one line
        // height plus 15.
        int menuHeight = 15 + (pauseMenuCount - 1) * (TextRenderer.getLineHeight() + 15);
        // Example: screenHeight 240, line height 12 and 6 entries give menuHeight 15 + 5 * 27 =
        // 150, so the block starts at 45 and the first row at 60.
        int y = Game.screenHeight - menuHeight >> 1;
        int x = Game.screenWidth >> 1;
        y += 15;
        for (int i = 0; i < pauseMenuCount; i++) {
            if (i != hiddenIndex) {
                if (i == selection) {
                    g.setColor(16711680);
                    TextRenderer.setFont(Game.fonts[1]);
                } else {
                    g.setColor(16777215);
                    TextRenderer.setFont(Game.fonts[4]);
                }
                // When a label equals the first literal, textRestart is drawn at its fixed spot
                // and x becomes -20; x keeps that value for later rows until a label equals the
                // second literal, which sets 160.
                if (menuLabels[i].toString().equals("重启")) {
                    drawRestartButton(g);
                    x = -20;
                }
                if (menuLabels[i].toString().equals("返回主菜单")) {
                    x = 160;
                }
                // Each label is centred on x from its smallFont width, then y moves one line plus
                // 15 px.
                TextRenderer.drawText(menuLabels[i], x - Game.smallFont.stringWidth(menuLabels[i].toString()) / 2, y, 20);
                y += TextRenderer.getLineHeight() + 15;
                g.setColor(16777215);
                // The bottom labels and heading are drawn inside the loop, so they are painted
                // once for every visible row.
                BattleScreen.drawText(TextRenderer.loadString(6, Game.textBuffer), true, 4, true, true, 0);
                BattleScreen.drawText(TextRenderer.loadString(4, Game.textBuffer), false, 4, true, true, 0);
                scratchText = TextRenderer.loadString(468, scratchText);
                g.setColor(16095496);
                TextRenderer.setFont(Game.fonts[0]);
                TextRenderer.drawText(scratchText, Game.screenWidth - Game.largeFont.stringWidth(scratchText.toString()) >> 1, (Game.screenHeight >> 3) + 0, 20);
            }
        }
    }

    /**
     * Screen 12 input: resume or leave, scroll while a vertical mask is held, and advance the
     * medal title slide once per call. Any exception ends the call.
     */
    public static final void handleBoardInput() {
        try {
            if (GameScreen.isPressed(4144)) {
                // Resume applies when a saved level exists, differs from Board.selectedIndex and
                // the board is not in member mode; renderBoardOverlay shows label 335 under the
                // same test.
                if (Game.lastCompletedLevel >= 0 && Game.lastCompletedLevel != Board.selectedIndex && !Board.isMember) {
                    clearScreen();
                    Board.isMember = false;
                    Board.selectedIndex = Game.lastCompletedLevel;
                    int magicStat;
                    if ((magicStat = Board.getLevelSetting(Board.selectedIndex, 16)) != -1) {
                        TextRenderer.playSfx(magicStat);
                    }
                    if (Game.sfxOn) {
                        // With sound on, track 31 restarts looping; the volume is applied only
                        // when Settings reports less than 100.
                        Game.player.stop();
                        Game.player.setLoop(-1);
                        if (Settings.getVolume() < 100) {
                            Game.player.setVolume(Settings.getVolume());
                        }
                        Game.player.play(31);
                    }
                    // Setting 16 equal to 4 also sets mode 1, so screen 8 uses its own key
                    // handling. Both paths then start the sequence, enter state 6 and show screen
                    // 8.
                    if (magicStat == 4) {
                        mode = 1;
                        SequencePlayer.startSequence(Board.getLevelSetting(Board.selectedIndex, 10), true);
                        Game.setState(6);
                        setScreen(8);
                    } else {
                        SequencePlayer.startSequence(Board.getLevelSetting(Board.selectedIndex, 10), true);
                        Game.setState(6);
                        setScreen(8);
                    }
                } else if (Game.lastCompletedLevel < 0) {
                    clearScreen();
                    setScreen(0);
                }
            } else if (GameScreen.isHeld(32770)) {
                // Held keys scroll 10 px per frame. Down stops once the content bottom, less the
                // 15 px bar, is within the screen; contentHeight comes from the last
                // renderBoardOverlay.
                if (contentHeight - unlockScrollY - 15 > Game.screenHeight) {
                    unlockScrollY += 10;
                }
            } else if (GameScreen.isHeld(513)) {
                if (unlockScrollY > 0) {
                    unlockScrollY -= 10;
                }
            } else if (GameScreen.isPressed(524352)) {
                clearScreen();
                Game.setState(6);
                setScreen(0);
                if (Game.sfxOn) {
                    Game.player.setLoop(-1);
                    if (Settings.getVolume() < 100) {
                        Game.player.setVolume(Settings.getVolume());
                    }
                    Game.player.play(31);
                }
            }
            if (!overflowing) {
                return;
            }
            // scroll the overflowing medal titles
            if (overflowShift > -14) {
                overflowShift--;
                return;
            }
            // overflowShift falls by 1 per call down to -14, then restarts at 30.
            // renderBoardOverlay treats negative values as 0, so each slide from 30 to 0 is
            // followed by 14 frames at rest.
            overflowShift = 30;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the unlock overview: bonus entries for bits 0 to 14 and medal boxes for the higher
     * bits, all offset by unlockScrollY. It leaves contentHeight as the total height for the
     * scroll limits. Nothing is drawn while the mask is 0, and any exception ends the frame.
     */
    public static final void renderBoardOverlay(GraphicsWrapper g) {
        try {
            Sprite sprite42 = GameData.sprites[42];
            Sprite sprite11 = GameData.sprites[11];
            int flags;
            if ((flags = Board.getUnlockMask()) != 0) {
                g.setColor(16711680);
                TextRenderer.setFont(Game.fonts[1]);
                // The bonus heading is wrapped at screen width; y below it is 20 plus its line
                // count times the line height.
                wrapOffsets = TextRenderer.wrapText(bonusTitleText, wrapOffsets, Game.screenWidth, (short) 124);
                int y;
                if (wrapOffsets[0] > 0) {
                    g.setColor(16777215);
                    TextRenderer.drawWrapped(bonusTitleText, wrapOffsets, 1, wrapOffsets[0], Game.screenWidth >> 1, 20 - unlockScrollY, 17);
                    y = 20 + TextRenderer.getLineHeight() * wrapOffsets[0];
                    System.out.println("_stringTitleBonus" + bonusTitleText);
                } else {
                    TextRenderer.drawText(bonusTitleText, Game.screenWidth >> 1, 20 - unlockScrollY, 17);
                    y = 20 + TextRenderer.getLineHeight();
                }
                // drawRepeat underlines the heading with sprite 42 frame 2, as wide as the heading
                // and centred under it.
                drawRepeat(TextRenderer.measureWidth(bonusTitleText), 16, (Game.screenWidth >> 1) - (TextRenderer.measureWidth(bonusTitleText) >> 1), y - unlockScrollY, 2);
                y += 10;
                g.setColor(16777215);
                TextRenderer.setFont(Game.fonts[4]);
                int textIndex = 0;
                // textIndex advances after every bit except 7, 13 and 14, even for clear bits, so
                // each bit always reads the same string: bits 0 to 7 read 445 to 452, bit 8 also
                // reads 452, bits 9 to 13 read 453 to 457, and bit 14 reads 457.
                for (int i = 0; i < 15; i++) {
                    if ((flags & 1 << i) != 0) {
                        scratchText = TextRenderer.loadString(445 + textIndex, scratchText);
                        wrapOffsets = TextRenderer.wrapText(scratchText, wrapOffsets, Game.screenWidth, (short) 124);
                        // Text with more than one line is drawn wrapped; one line is drawn centred
                        // directly.
                        if (wrapOffsets[0] > 1) {
                            g.setColor(16777215);
                            TextRenderer.drawWrapped(scratchText, wrapOffsets, 1, wrapOffsets[0], Game.screenWidth >> 1, y - unlockScrollY, 17);
                        } else {
                            TextRenderer.drawText(scratchText, Game.screenWidth >> 1, y - unlockScrollY, 17);
                        }
                        y += TextRenderer.getLineHeight() * wrapOffsets[0] + 10;
                        sprite42.draw(31, Game.screenWidth >> 1, y - unlockScrollY, 0);
                        // Each bonus entry is its text, 10 px, sprite 42 frame 31 and another 10
                        // px below the frame's measured height.
                        y += sprite42.measureFrame(31, 0, 0, 0)[GameUtil.BOUND_MAX_Y] + 10;
                    }
                    if (i != 7 && i != 13 && i != 14) {
                        textIndex++;
                    }
                }
                // The medal part appears only when some bit from 16 up is set, two lines below the
                // bonus list.
                if (flags >> 16 != 0) {
                    g.setColor(16711680);
                    TextRenderer.setFont(Game.fonts[1]);
                    y += TextRenderer.getLineHeight();
                    y += TextRenderer.getLineHeight();
                    TextRenderer.drawText(medalTitleText, Game.screenWidth >> 1, y - unlockScrollY, 17);
                    y += TextRenderer.getLineHeight();
                    drawRepeat(TextRenderer.measureWidth(medalTitleText), 16, (Game.screenWidth >> 1) - (TextRenderer.measureWidth(medalTitleText) >> 1), y - unlockScrollY, 2);
                    y += 30;
                    g.setColor(16777215);
                    TextRenderer.setFont(Game.fonts[4]);
                    TextBuffer description = new TextBuffer();
                    short[] descriptionLines = new short[128];
                    // Each medal box holds five lines plus 20 pixels. Portrait adds another 20
                    // pixels between boxes.
                    int boxHeight = TextRenderer.getLineHeight() * 5 + 20;
                    for (int i = 0; i <= 12; i++) {
                        if ((flags & 1 << i + 16) != 0) {
                            // MenuScreen.drawFrame draws the box 10 px above the title line;
                            // inside it go a sprite at x 34, the centred title, and the
                            // description at x 70 one line lower.
                            MenuScreen.drawFrame(g, true, y - unlockScrollY - 10, boxHeight);
                            sprite42.draw(3, 34, y - unlockScrollY + 20, 0);
                            g.setColor(16711680);
                            TextRenderer.setFont(Game.fonts[5]);
                            scratchText = TextRenderer.loadString(medalNameIds[i], scratchText);
                            int titleWidth = TextRenderer.measureWidth(scratchText);
                            int maxWidth = 130;
                            if (Game.screenHeight < Game.screenWidth) {
                                maxWidth = 190;
                            }
                            if (titleWidth > maxWidth) {
                                // The title is clipped to a one-line box at x 54 that is maxWidth
                                // wide.
                                g.setClip(54, y - unlockScrollY, maxWidth, TextRenderer.getLineHeight());
                                int shift = 0;
                                if (overflowShift >= 0) {
                                    shift = overflowShift;
                                }
                                // Example in portrait: titleWidth 200, maxWidth 130 and shift 0
                                // put the title's centre 35 px left of screen centre; any positive
                                // shift puts it shift px right of centre.
                                if (titleWidth >> 1 > (maxWidth >> 1) + shift) {
                                    if (shift == 0) {
                                        TextRenderer.drawText(scratchText, (Game.screenWidth >> 1) - ((titleWidth >> 1) - (maxWidth >> 1)), y - unlockScrollY, 17);
                                    } else {
                                        TextRenderer.drawText(scratchText, (Game.screenWidth >> 1) + shift, y - unlockScrollY, 17);
                                    }
                                } else {
                                    TextRenderer.drawText(scratchText, (Game.screenWidth >> 1) + shift, y - unlockScrollY, 17);
                                }
                                // The clip returns to the band between the 15 px bars, not the
                                // full screen.
                                g.setClip(0, 15, Game.screenWidth, Game.screenHeight - 30);
                            } else {
                                TextRenderer.drawText(scratchText, Game.screenWidth >> 1, y - unlockScrollY, 17);
                            }
                            g.setColor(16777215);
                            TextRenderer.setFont(Game.fonts[4]);
                            int wrapWidth;
                            // Portrait wraps the description to maxWidth (130); landscape wraps it
                            // to screenWidth - 125.
                            if (Game.screenHeight > Game.screenWidth) {
                                wrapWidth = maxWidth;
                            } else {
                                wrapWidth = Game.screenWidth - 80 - 45;
                            }
                            TextRenderer.wrapText(description = TextRenderer.loadString(medalTextIds[i], description), descriptionLines, wrapWidth, (short) 124);
                            short lineCount = descriptionLines[0];
                            g.setColor(16777215);
                            TextRenderer.drawWrapped(description, descriptionLines, 1, lineCount, 70, y - unlockScrollY + TextRenderer.getLineHeight(), 20);
                            g.setColor(16777215);
                            TextRenderer.setFont(Game.fonts[0]);
                            // Every medal box except index 12 moves y down one box height, plus 20
                            // px in portrait.
                            if (i != 12) {
                                if (Game.screenHeight > Game.screenWidth) {
                                    y += boxHeight + 20;
                                } else {
                                    y += boxHeight;
                                }
                            }
                        }
                    }
                }
                // Landscape adds 15 px to the stored height.
                if (Game.screenHeight < Game.screenWidth) {
                    y += 15;
                }
                // handleBoardInput reads this total as its scroll limit.
                contentHeight = y;
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                g.setColor(0);
                // Bars of colour 0 are painted over the top and bottom 15 px after the content, so
                // scrolled content never shows there.
                g.fillRect(0, 0, Game.screenWidth, 15);
                g.fillRect(0, Game.screenHeight - 15, Game.screenWidth, 15);
                g.setColor(16777215);
                if (Game.lastCompletedLevel >= 0 && Game.lastCompletedLevel != Board.selectedIndex && !Board.isMember) {
                    BattleScreen.drawText(TextRenderer.loadString(335, scratchText), true, 4, false, false, 0);
                }
                BattleScreen.drawText(TextRenderer.loadString(3, scratchText), false, 4, false, false, 0);
                // The lower arrow shows while content remains below; its frame is 93 while mask
                // 32770 is held, else 14.
                if (contentHeight - unlockScrollY - 15 > Game.screenHeight) {
                    int frame;
                    if (GameScreen.isHeld(32770)) {
                        frame = 93;
                    } else {
                        frame = 14;
                    }
                    sprite11.draw(frame, Game.screenWidth >> 1, Game.screenHeight - 7, 0);
                }
                // The upper arrow shows while scrolled down: frame 92 while mask 513 is held, else
                // 13.
                if (unlockScrollY > 0) {
                    int frame;
                    if (GameScreen.isHeld(513)) {
                        frame = 92;
                    } else {
                        frame = 13;
                    }
                    sprite11.draw(frame, Game.screenWidth >> 1, 7, 0);
                    return;
                }
                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Screen 4 input. With any unlock bit set, mask 4144 or 524288 moves on to state 13 and held
     * keys scroll; without, it scrolls and can resume the saved level or return to the main menu,
     * like screen 12.
     */
    public static final void handleScrollDown() {
        try {
            if (Board.getUnlockMask() != 0) {
                if (!GameScreen.isPressed(4144) && !GameScreen.isPressed(524288)) {
                    if (GameScreen.isHeld(32770)) {
                        // The limit has no margin: it scrolls while contentHeight - resultScrollY
                        // exceeds the screen height. contentHeight here is the bottom y that
                        // renderSovietScores last stored.
                        if (contentHeight - resultScrollY + 0 > Game.screenHeight) {
                            resultScrollY += 10;
                            return;
                        }
                        return;
                    }
                    if (GameScreen.isHeld(513) && resultScrollY > 0) {
                        resultScrollY -= 10;
                        return;
                    }
                    return;
                }
                Game.setState(13);
                return;
            }
            if (GameScreen.isHeld(32770)) {
                if (contentHeight - resultScrollY + 0 > Game.screenHeight) {
                    resultScrollY += 10;
                    return;
                }
                return;
            }
            if (GameScreen.isHeld(513)) {
                if (resultScrollY > 0) {
                    resultScrollY -= 10;
                    return;
                }
                return;
            }
            if (GameScreen.isPressed(4144)) {
                // Same resume rule, music restart and sequence start as handleBoardInput.
                if (Game.lastCompletedLevel >= 0 && Game.lastCompletedLevel != Board.selectedIndex && !Board.isMember) {
                    clearScreen();
                    Board.isMember = false;
                    Board.selectedIndex = Game.lastCompletedLevel;
                    int magicStat;
                    if ((magicStat = Board.getLevelSetting(Board.selectedIndex, 16)) != -1) {
                        TextRenderer.playSfx(magicStat);
                    }
                    if (Game.sfxOn) {
                        Game.player.stop();
                        Game.player.setLoop(-1);
                        if (Settings.getVolume() < 100) {
                            Game.player.setVolume(Settings.getVolume());
                        }
                        Game.player.play(31);
                    }
                    if (magicStat == 4) {
                        mode = 1;
                        SequencePlayer.startSequence(Board.getLevelSetting(Board.selectedIndex, 10), true);
                        Game.setState(6);
                        setScreen(8);
                        return;
                    }
                    SequencePlayer.startSequence(Board.getLevelSetting(Board.selectedIndex, 10), true);
                    Game.setState(6);
                    setScreen(8);
                    return;
                }
                if (Game.lastCompletedLevel < 0) {
                    clearScreen();
                    setScreen(0);
                    return;
                }
                return;
            }
            // The 524352 mask returns to the main menu through state 6 and restarts track 31 when
            // sound is on.
            if (!GameScreen.isPressed(524352)) {
                return;
            }
            clearScreen();
            Game.setState(6);
            setScreen(0);
            if (!Game.sfxOn) {
                return;
            }
            Game.player.setLoop(-1);
            if (Settings.getVolume() < 100) {
                Game.player.setVolume(Settings.getVolume());
            }
            Game.player.play(31);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Screen 4 frame: the score view, title 344 at y 27 and the bottom labels. Label 5 replaces
     * 335 and 3 when unlock bits exist, because handleScrollDown then leaves for state 13.
     */
    public static final void renderResultHeader(GraphicsWrapper g) {
        try {
            renderSovietScores(g);
            scratchText = TextRenderer.loadString(344, scratchText);
            TextRenderer.drawText(scratchText, Game.screenWidth - Game.largeFont.stringWidth(scratchText.toString()) >> 1, 27, 20);
            int flags = Board.getUnlockMask();
            g.setColor(16777215);
            if (flags != 0) {
                BattleScreen.drawText(TextRenderer.loadString(5, scratchText), true, 4, false, false, 0);
                return;
            }
            if (Game.lastCompletedLevel >= 0 && Game.lastCompletedLevel != Board.selectedIndex && !Board.isMember) {
                BattleScreen.drawText(TextRenderer.loadString(335, scratchText), true, 4, false, false, 0);
            }
            BattleScreen.drawText(TextRenderer.loadString(3, scratchText), false, 4, false, false, 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Screen 5 input: mask 4144 goes to state 10, 524352 returns to the main menu with track 31,
     * and held keys scroll the score view as on screen 4.
     */
    public static final void handleResultInput() {
        try {
            if (GameScreen.isPressed(4144)) {
                clearScreen();
                Game.setState(10);
                return;
            }
            if (GameScreen.isPressed(524352)) {
                clearScreen();
                Game.setState(6);
                setScreen(0);
                if (Game.sfxOn) {
                    Game.player.setLoop(-1);
                    if (Settings.getVolume() < 100) {
                        Game.player.setVolume(Settings.getVolume());
                    }
                    Game.player.play(31);
                    return;
                }
                return;
            }
            if (GameScreen.isHeld(32770)) {
                if (contentHeight - resultScrollY + 0 > Game.screenHeight) {
                    resultScrollY += 10;
                    return;
                }
                return;
            }
            if (!GameScreen.isHeld(513) || resultScrollY <= 0) {
                return;
            }
            resultScrollY -= 10;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Screen 5 frame: the same score view under title 345, with labels 341 and 3.
     */
    public static final void renderResultList(GraphicsWrapper g) {
        try {
            g.setColor(16777215);
            renderSovietScores(g);
            scratchText = TextRenderer.loadString(345, scratchText);
            TextRenderer.drawText(scratchText, Game.screenWidth - Game.largeFont.stringWidth(scratchText.toString()) >> 1, 27, 20);
            BattleScreen.drawText(TextRenderer.loadString(341, scratchText), true, 4, false, false, 0);
            BattleScreen.drawText(TextRenderer.loadString(3, scratchText), false, 4, false, false, 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Screen 15 input: confirm maps the tile's id to difficultyGroup and opens screen 9 or 6;
     * masks 2052 and 8200 move between the three tiles.
     */
    public static final void handleModeSelect() {
        if (GameScreen.isPressed(4144)) {
            // 369 opens the first campaign list (group 0), 370 the second (group 1), both on
            // screen 6; 334 sets group 2 and opens the screen 9 setup.
            switch (modeIds[selection]) {
                case 334:
                    difficultyGroup = 2;
                    clearScreen();
                    setScreen(9);
                    break;
                case 369:
                    difficultyGroup = 0;
                    clearScreen();
                    setScreen(6);
                    return;
                case 370:
                    difficultyGroup = 1;
                    clearScreen();
                    setScreen(6);
                    return;
                default:
                    break;
            }
            return;
        }
        if (GameScreen.isPressed(2052)) {
            if (--selection < 0) {
                selection = modeIds.length - 1;
            }
            // Entry 370 is skipped in both directions while Game.maxLevelSecondCampaign < 0.
            // renderModeSelect draws a lock over it in the same case.
            if (Game.maxLevelSecondCampaign < 0 && modeIds[selection] == 370 && --selection < 0) {
                selection = modeIds.length - 1;
                return;
            }
        } else if (GameScreen.isPressed(8200)) {
            selection = (selection + 1) % modeIds.length;
            // Example with the second campaign locked: forward from 0 reaches 1 (370) and steps
            // again to 2.
            if (Game.maxLevelSecondCampaign < 0 && modeIds[selection] == 370) {
                selection = (selection + 1) % modeIds.length;
                return;
            }
        } else if (GameScreen.isPressed(524352)) {
            // Back writes screen = 0 directly rather than through setScreen, so
            // GameData.loadPanels and selection = 1 do not run.
            Game.setState(6);
            screen = 0;
        }
    }

    /**
     * Draws the three mode tiles around the centre, titles the selected one and puts the
     * horizontal arrows beside the title. Sprite 43 holds a pair of image indexes per tile, the
     * lower one used when that tile is selected.
     */
    public static final void renderModeSelect(GraphicsWrapper g) {
        // Title 334 stays for selection 2; selections 0 and 1 switch it to 369 or 370.
        int titleId = 334;
        drawBackdrop(false);
        GameUtil.fillGridTiles(g, -1728053248, 0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(16777215);
        BattleScreen.drawText(TextRenderer.loadString(4, Game.textBuffer), false, 4, false, false, 0);
        BattleScreen.drawText(TextRenderer.loadString(6, scratchText), true, 4, false, false, 0);
        Sprite sprite43 = GameData.sprites[43];
        Sprite sprite42 = GameData.sprites[42];
        Sprite sprite11 = GameData.sprites[11];
        Sprite sprite45 = GameData.sprites[45];
        drawRepeat(80, 16, (Game.screenWidth >> 1) - 40, (Game.screenHeight >> 1) - 70, 2);
        drawRepeat(Game.screenWidth - 90, 16, 45, (Game.screenHeight >> 1) + 20, 2);
        int leftIcon;
        if (selection != 0) {
            sprite43.imageIndex = 1;
            leftIcon = 23;
        } else {
            sprite43.imageIndex = 0;
            titleId = 369;
            leftIcon = 1;
        }
        // Tiles start at centre - 71, centre - 22 and centre + 27, and each icon sits 22 px right
        // of and below its tile.
        sprite43.draw(0, (Game.screenWidth >> 1) - 44 - 22 - 5, (Game.screenHeight >> 1) - 50, 0);
        sprite42.draw(leftIcon, (Game.screenWidth >> 1) - 44 - 5, (Game.screenHeight >> 1) - 50 + 22, 0);
        int middleIcon;
        if (selection != 1) {
            sprite43.imageIndex = 3;
            middleIcon = 27;
        } else {
            sprite43.imageIndex = 2;
            titleId = 370;
            middleIcon = 8;
        }
        sprite43.draw(0, (Game.screenWidth >> 1) - 22, (Game.screenHeight >> 1) - 50, 0);
        sprite42.draw(middleIcon, Game.screenWidth >> 1, (Game.screenHeight >> 1) - 50 + 22, 0);
        // The lock frame sits over the middle tile while the second campaign is locked, matching
        // the skip in handleModeSelect.
        if (Game.maxLevelSecondCampaign < 0) {
            sprite45.draw(13, (Game.screenWidth >> 1) + 22, (Game.screenHeight >> 1) - 50 + 44, 0);
        }
        int rightIcon;
        if (selection != 2) {
            sprite43.imageIndex = 5;
            rightIcon = 32;
        } else {
            sprite43.imageIndex = 4;
            rightIcon = 31;
        }
        sprite43.draw(0, (Game.screenWidth >> 1) + 22 + 5, (Game.screenHeight >> 1) - 50, 0);
        sprite42.draw(rightIcon, (Game.screenWidth >> 1) + 44 + 5, (Game.screenHeight >> 1) - 50 + 22, 0);
        // imageIndex goes back to 0 after the three tiles.
        sprite43.imageIndex = 0;
        scratchText = TextRenderer.loadString(titleId, scratchText);
        g.setColor(16095496);
        TextRenderer.setFont(Game.fonts[0]);
        TextRenderer.drawText(scratchText, Game.screenWidth - Game.largeFont.stringWidth(scratchText.toString()) >> 1, (Game.screenHeight >> 1) - 50 - 50, 20);
        updateArrowFrames();
        // The arrows sit 5 px outside the title's measured width.
        sprite11.draw(arrowFrames[2], (Game.screenWidth >> 1) - (TextRenderer.measureWidth(scratchText) >> 1) - 5, (Game.screenHeight >> 1) - 50 - 50 + 9, 0);
        sprite11.draw(arrowFrames[3], (Game.screenWidth >> 1) + (TextRenderer.measureWidth(scratchText) >> 1) + 5, (Game.screenHeight >> 1) - 50 - 50 + 9, 0);
        scratchText = TextRenderer.loadString(331, scratchText);
        g.setColor(16095496);
        TextRenderer.setFont(Game.fonts[0]);
        TextRenderer.drawText(scratchText, Game.screenWidth - Game.largeFont.stringWidth(scratchText.toString()) >> 1, 34, 20);
    }

    /**
     * Screen 6 input: confirm picks a level from the list chosen by difficultyGroup, sets
     * Board.selectedIndex and starts it on screen 8. Group 0 offers indexes 0 to
     * maxLevelFirstCampaign and group 1 indexes 0 to maxLevelSecondCampaign - 8.
     */
    public static final void handleSettingsMenuAlt() {
        if (GameScreen.isPressed(4144)) {
            Board.isMember = false;
            Board.isLoggedIn = false;
            if (difficultyGroup == 0) {
                switch (firstCampaignLevelIds[selection]) {
                    // The first level resets levelsWonWithoutLoss and the two hint indexes and
                    // sets noMissionLost, fullscreen and vibration on. It saves before play starts.
                    case 346:
                        Board.selectedIndex = 0;
                        MenuScreen.levelsWonWithoutLoss = 0;
                        MenuScreen.noMissionLost = true;
                        MenuScreen.hintIndexSecond = 0;
                        MenuScreen.fullscreenEnabled = true;
                        MenuScreen.hintIndexThird = 0;
                        MenuScreen.vibrateEnabled = true;
                        Game.saveGame();
                        mode = 0;
                        break;
                    case 347:
                        // The second level sets mode 1 and the first mode 0; the others leave mode
                        // as it is, and screen 8 reads it.
                        mode = 1;
                        Board.selectedIndex = 1;
                        break;
                    case 348:
                        Board.selectedIndex = 2;
                        break;
                    case 349:
                        Board.selectedIndex = 3;
                        break;
                    case 350:
                        Board.selectedIndex = 4;
                        break;
                    case 351:
                        Board.selectedIndex = 5;
                        break;
                    case 352:
                        Board.selectedIndex = 6;
                        break;
                    case 353:
                        Board.selectedIndex = 7;
                        break;
                    default:
                        break;
                }
            } else if (difficultyGroup == 1) {
                // Group 1 maps entry i to board 8 + i.
                switch (secondCampaignLevelIds[selection]) {
                    case 354:
                        Board.selectedIndex = 8;
                        break;
                    case 355:
                        Board.selectedIndex = 9;
                        break;
                    case 356:
                        Board.selectedIndex = 10;
                        break;
                    case 357:
                        Board.selectedIndex = 11;
                        break;
                    case 358:
                        Board.selectedIndex = 12;
                        break;
                    case 359:
                        Board.selectedIndex = 13;
                        break;
                    case 360:
                        Board.selectedIndex = 14;
                        break;
                    default:
                        break;
                }
            }
            int musicTrack;
            if ((musicTrack = Board.getLevelSetting(Board.selectedIndex, 16)) != -1) {
                TextRenderer.playSfx(musicTrack);
            }
            // The sequence starts with false here, where the resume paths pass true.
            SequencePlayer.startSequence(Board.getLevelSetting(Board.selectedIndex, 10), false);
            // Screen 8 opens without clearScreen, and setScreen(8) leaves selection as it is.
            setScreen(8);
            return;
        }
        if (GameScreen.isPressed(524352)) {
            clearScreen();
            setScreen(15);
            return;
        }
        if (GameScreen.isPressed(513)) {
            if (--selection < 0) {
                if (difficultyGroup == 0) {
                    // Example: with maxLevelSecondCampaign 10, group 1 has 3 entries, and up from
                    // 0 wraps to 10 - 8 = 2.
                    selection = Game.maxLevelFirstCampaign;
                    return;
                }
                if (difficultyGroup == 1) {
                    selection = Game.maxLevelSecondCampaign - 7 - 1;
                    return;
                }
            }
        } else if (GameScreen.isPressed(32770)) {
            if (difficultyGroup == 0) {
                // Down wraps modulo the unlocked count: with maxLevelFirstCampaign 3, from 3 it
                // gives (3 + 1) % 4 = 0.
                selection = (selection + 1) % (Game.maxLevelFirstCampaign + 1);
                return;
            }
            if (difficultyGroup == 1) {
                selection = (selection + 1) % (Game.maxLevelSecondCampaign - 7);
            }
        }
    }

    /**
     * Draws screen 6: backdrop with a tint grid, the campaign title and badge at the top right, a
     * flag at the bottom left and the level list. Group 0 and group 1 differ only in frames, title
     * id, badge icon and list colour.
     */
    public static final void renderLevelList(GraphicsWrapper g) {
        int titleId = 369;
        int flagFrame = 0;
        int badgeIcon = 1;
        int stripeFrame = 2;
        Sprite sprite42 = GameData.sprites[42];
        Sprite sprite40 = GameData.sprites[40];
        Sprite sprite43 = GameData.sprites[43];
        drawBackdrop(false);
        GameUtil.fillGridTiles(g, -1526726656, 0, 0, Game.screenWidth, Game.screenHeight);
        if (difficultyGroup == 0) {
            flagFrame = 0;
            titleId = 369;
            badgeIcon = 1;
            stripeFrame = 2;
            sprite43.imageIndex = 0;
        } else if (difficultyGroup == 1) {
            flagFrame = 4;
            titleId = 370;
            badgeIcon = 8;
            stripeFrame = 7;
            sprite43.imageIndex = 2;
        }
        scratchText = TextRenderer.loadString(titleId, scratchText);
        g.setColor(16095496);
        TextRenderer.setFont(Game.fonts[0]);
        // The title is right-aligned 45 px from the right edge by subtracting its largeFont width.
        TextRenderer.drawText(scratchText, Game.screenWidth - 45 - Game.largeFont.stringWidth(scratchText.toString()), Game.thirdHeight - 5, 20);
        sprite40.imageIndex = 0;
        int[] flagBounds = sprite40.measureFrame(flagFrame, 0, 0, 0);
        // The flag stands on the strip at screenHeight - 30, raised by its measured height.
        sprite40.draw(flagFrame, 7, Game.screenHeight - 30 - flagBounds[GameUtil.BOUND_MAX_Y], 0);
        drawRepeat(65, 16, 0, Game.screenHeight - 30, stripeFrame);
        int[] badgeBounds = sprite43.measureFrame(0, 0, 0, 0);
        sprite43.draw(0, Game.screenWidth - 45 - badgeBounds[GameUtil.BOUND_MAX_X], Game.thirdHeight - 25 - badgeBounds[GameUtil.BOUND_MAX_Y], 0);
        sprite42.draw(badgeIcon, Game.screenWidth - 45 - (badgeBounds[GameUtil.BOUND_MAX_X] >> 1), Game.thirdHeight - 25 - (badgeBounds[GameUtil.BOUND_MAX_Y] >> 1), 0);
        drawRepeat(90 + badgeBounds[GameUtil.BOUND_MAX_X], 16, Game.screenWidth - 90 - badgeBounds[GameUtil.BOUND_MAX_X], Game.thirdHeight - 10, stripeFrame);
        if (difficultyGroup == 0) {
            g.setColor(16711680);
            // drawMenuRow draws every row of table 11 or 12; the unlocked count passed as maxRows
            // becomes its rowLimit, so unlocked rows use font 4, later rows font 6 and the
            // selected row font 1.
            drawMenuRow(g, false, false, (byte) 24, (short) 45, Game.thirdHeight + 10, 11, true, -1, -1, 1, 6, 4, Game.maxLevelFirstCampaign + 1);
        } else if (difficultyGroup == 1) {
            g.setColor(255);
            drawMenuRow(g, false, false, (byte) 24, (short) 45, Game.thirdHeight + 10, 12, true, -1, -1, 2, 6, 4, Game.maxLevelSecondCampaign - 7);
        }
        g.setColor(16777215);
        BattleScreen.drawText(TextRenderer.loadString(6, scratchText), true, 4, false, false, 0);
        BattleScreen.drawText(TextRenderer.loadString(4, scratchText), false, 4, false, false, 0);
    }

    /**
     * Draws five rows of paired counters from Board.statCounters as growing bars, counts which
     * side leads in each row and shows the results as markers under the two badges. It stores the
     * list's bottom y in contentHeight for the scroll handlers of screens 4 and 5.
     */
    public static final void renderSovietScores(GraphicsWrapper g) {
        System.out.println("soviet:");
        Sprite sprite42 = GameData.sprites[42];
        Sprite sprite43 = GameData.sprites[43];
        Sprite sprite11 = GameData.sprites[11];
        int losses = 0;
        int wins = 0;
        g.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        int lineHeight = TextRenderer.getLineHeight();
        // The first row starts below the badge height plus one line and 5 px.
        int top = 5 + lineHeight;
        int[] badgeBounds = sprite43.measureFrame(0, 0, 0, 0);
        int y = top + badgeBounds[GameUtil.BOUND_MAX_Y];
        if (animTick < 60) {
            animTick++;
        }
        // Rows are clipped to y 58 and below so scrolled rows stay under the divider at 55.
        g.setClip(0, 58, Game.screenWidth, Game.screenHeight - 0 - 55 - 3);
        for (int i = 0; i < 5; i++) {
            int ownIndex;
            int otherIndex;
            // playerFaction 1 takes the even counter of each pair as the player's own; any other
            // value takes the odd one.
            if (Board.playerFaction == 1) {
                ownIndex = i << 1;
                otherIndex = (i << 1) + 1;
            } else {
                ownIndex = (i << 1) + 1;
                otherIndex = i << 1;
            }
            scratchText = TextRenderer.loadString(sovietLabelIds[i], scratchText);
            TextRenderer.drawText(scratchText, Game.screenWidth >> 1, y - resultScrollY, 17);
            int firstRowY = y + lineHeight;
            int maxValue;
            // maxValue is the larger counter of the pair. A row counts as a win when the own
            // counter is larger and as a loss when it is smaller; a tie counts as neither.
            if (Board.statCounters[ownIndex] > Board.statCounters[otherIndex]) {
                maxValue = Board.statCounters[ownIndex];
                wins++;
            } else {
                maxValue = Board.statCounters[otherIndex];
                if (Board.statCounters[ownIndex] < Board.statCounters[otherIndex]) {
                    losses++;
                }
            }
            // Both counters 0 would make maxValue 0; 1 keeps the divisions below valid.
            if (maxValue == 0) {
                maxValue = 1;
            }
            int firstBarY = firstRowY + 3 - resultScrollY;
            g.setColor(16711680);
            g.drawRect(Game.leftPanelX, firstBarY, 60, 7);
            // Bars are scaled to 60 px. Example: other 5 and own 10 give maxValue 10 and bars of
            // 30 and 60 px; while animTick is 20 both show 20 px.
            int firstBarWidth = Board.statCounters[otherIndex] * 60 / maxValue;
            if (animTick < Board.statCounters[otherIndex] * 60 / maxValue) {
                firstBarWidth = animTick;
            }
            g.fillRect(Game.leftPanelX, firstBarY, firstBarWidth, 7);
            // A marker goes beside the first bar when the other counter leads, left of leftPanelX
            // for playerFaction 0 and right of rightPanelX otherwise.
            if (Board.statCounters[ownIndex] < Board.statCounters[otherIndex]) {
                if (Board.playerFaction == 0) {
                    sprite11.draw(76, Game.leftPanelX - 10 - 5, firstBarY + 4, 0);
                } else {
                    sprite11.draw(76, Game.rightPanelX + 20 - 5, firstBarY + 4, 0);
                }
            }
            // The counter's value is drawn at rightPanelX on the row's line.
            GameUtil.drawCachedText(Board.statCounters[otherIndex], Game.rightPanelX, firstRowY - resultScrollY, 0);
            System.out.println("soviet: x" + Game.rightPanelX + " " + "y:" + (firstRowY - resultScrollY));
            int secondRowY = firstRowY + lineHeight;
            int secondBarY = secondRowY + 3 - resultScrollY;
            g.setColor(255);
            g.drawRect(Game.leftPanelX, secondBarY, 60, 7);
            int secondBarWidth = Board.statCounters[ownIndex] * 60 / maxValue;
            if (animTick < Board.statCounters[ownIndex] * 60 / maxValue) {
                secondBarWidth = animTick;
            }
            g.fillRect(Game.leftPanelX, secondBarY, secondBarWidth, 7);
            if (Board.statCounters[ownIndex] > Board.statCounters[otherIndex]) {
                if (Board.playerFaction == 0) {
                    sprite11.draw(76, Game.rightPanelX + 20 + 5, secondBarY + 4, 0);
                } else {
                    sprite11.draw(76, Game.leftPanelX - 10 + 5, secondBarY + 4, 0);
                }
            }
            GameUtil.drawCachedText(Board.statCounters[ownIndex], Game.rightPanelX, secondRowY - resultScrollY, 0);
            System.out.println("soviet: x" + Game.rightPanelX + " " + "y:" + (secondRowY - resultScrollY));
            y = secondRowY + lineHeight;
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // contentHeight is the unscrolled bottom y of the last row.
        contentHeight = y;
        drawRepeat(Game.screenWidth, 16, 0, 55, 2);
        // Badges: the player's at the left, the enemy's at the right, each with the icon for its
        // faction centred on it.
        if (Board.playerFaction == 0) {
            sprite43.imageIndex = 0;
        } else {
            sprite43.imageIndex = 2;
        }
        sprite43.draw(0, 10, 5, 0);
        if (Board.playerFaction == 0) {
            sprite42.draw(1, 10 + (badgeBounds[GameUtil.BOUND_MAX_X] >> 1), 5 + (badgeBounds[GameUtil.BOUND_MAX_Y] >> 1), 0);
        } else {
            sprite42.draw(8, 10 + (badgeBounds[GameUtil.BOUND_MAX_X] >> 1), 5 + (badgeBounds[GameUtil.BOUND_MAX_Y] >> 1), 0);
        }
        if (Board.enemyFaction == 0) {
            sprite43.imageIndex = 0;
        } else {
            sprite43.imageIndex = 2;
        }
        sprite43.draw(0, Game.screenWidth - 10 - badgeBounds[GameUtil.BOUND_MAX_X], 5, 0);
        if (Board.enemyFaction == 1) {
            sprite42.draw(8, Game.screenWidth - 10 - (badgeBounds[GameUtil.BOUND_MAX_X] >> 1), 5 + (badgeBounds[GameUtil.BOUND_MAX_Y] >> 1), 0);
        } else {
            sprite42.draw(1, Game.screenWidth - 10 - (badgeBounds[GameUtil.BOUND_MAX_X] >> 1), 5 + (badgeBounds[GameUtil.BOUND_MAX_Y] >> 1), 0);
        }
        // Which side the loss marks start from depends on playerFaction and enemyFaction; the win
        // marks use their own rule.
        for (int i = 0; i < losses; i++) {
            if (Board.playerFaction != 0 && (Board.playerFaction != Board.enemyFaction || Board.enemyFaction != 0)) {
                sprite11.draw(76, Game.screenWidth - ((i + 1) * 10 + 10), badgeBounds[GameUtil.BOUND_MAX_Y] + 6, 0);
            } else {
                sprite11.draw(76, (i + 1) * 10 + 10, badgeBounds[GameUtil.BOUND_MAX_Y] + 6, 0);
            }
        }
        for (int i = 0; i < wins; i++) {
            if (Board.enemyFaction == 1 && Board.playerFaction == 0 || Board.playerFaction == Board.enemyFaction && Board.playerFaction == 0) {
                sprite11.draw(76, Game.screenWidth - ((i + 1) * 10 + 10), badgeBounds[GameUtil.BOUND_MAX_Y] + 6, 0);
            } else {
                sprite11.draw(76, (i + 1) * 10 + 10, badgeBounds[GameUtil.BOUND_MAX_Y] + 6, 0);
            }
        }
        // Arrows as on screen 12, at y screenHeight - 10 and 50.
        if (contentHeight - resultScrollY + 0 > Game.screenHeight) {
            int frame;
            if (GameScreen.isHeld(32770)) {
                frame = 93;
            } else {
                frame = 14;
            }
            sprite11.draw(frame, Game.screenWidth >> 1, Game.screenHeight - 10, 0);
        }
        if (resultScrollY > 0) {
            int frame;
            if (GameScreen.isHeld(513)) {
                frame = 92;
            } else {
                frame = 13;
            }
            sprite11.draw(frame, Game.screenWidth >> 1, 50, 0);
        }
    }

    /**
     * Screen 11 input: confirm opens MenuScreen for an unlocked entry, back returns to the main
     * menu, and the vertical masks move with wrap.
     */
    public static final void handleSaveSlots() {
        if (GameScreen.isPressed(4144)) {
            switch (settingsIds[selection]) {
                case 385:
                    // 385 needs bit 0 of unlockMask and opens MenuScreen state 2 in game state 11;
                    // 386 needs bit 1 and opens MenuScreen state 0.
                    if ((unlockMask & 1) != 0) {
                        MenuScreen.initSelection();
                        Game.setState(11);
                        MenuScreen.state = 2;
                        return;
                    }
                    // A locked entry breaks out of the switch and nothing happens; the screen
                    // stays.
                    break;
                case 386:
                    if ((unlockMask & 2) != 0) {
                        MenuScreen.initSelection();
                        Game.setState(11);
                        MenuScreen.state = 0;
                        return;
                    }
                    break;
                case 387:
                    clearScreen();
                    setScreen(16);
                    return;
                default:
                    return;
            }
        } else {
            if (GameScreen.isPressed(524352)) {
                clearScreen();
                setScreen(0);
                return;
            }
            if (GameScreen.isPressed(513)) {
                // Example with 2 entries: up from 0 wraps to 1, down from 1 gives 0.
                if (--selection < 0) {
                    selection = settingsCount - 1;
                    return;
                }
            } else if (GameScreen.isPressed(32770)) {
                selection = (selection + 1) % settingsCount;
            }
        }
    }

    /**
     * Draws screen 11: backdrop, a column of markers at screenWidth - 32, the entries through
     * drawMenuRow with lock icons, divider strips and title 339.
     */
    public static final void renderSaveMenu(GraphicsWrapper g) {
        drawBackdrop(true);
        g.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        Sprite sprite45 = GameData.sprites[45];
        int y = (Game.screenHeight >> 1) + TextRenderer.getLineHeight();
        TextRenderer.getLineHeight();
        for (int i = 0; i < menuTable[2].length; i++) {
            // x is screenWidth - 32, the same x where drawMenuRow places lock icons for anchor 24
            // with offset 40.
            int x = Game.screenWidth - 40 + 8;
            if (i == selection) {
                // The selected row gets font 1 except when it is the last entry; frame 15 is added
                // only when the selected entry is unlocked, and frame 14 is drawn on every row.
                if (i != menuTable[2].length - 1) {
                    g.setColor(16711680);
                    TextRenderer.setFont(Game.fonts[1]);
                }
                if ((unlockMask & 1 << i) != 0) {
                    sprite45.draw(15, x, y + (TextRenderer.getLineHeight() >> 1), 0);
                }
            } else {
                g.setColor(16777215);
                TextRenderer.setFont(Game.fonts[4]);
            }
            sprite45.draw(14, x, y + (TextRenderer.getLineHeight() >> 1), 0);
            y += TextRenderer.getLineHeight();
        }
        g.setColor(16711680);
        // enabledMask is unlockMask, so drawMenuRow puts a lock icon beside each entry whose bit
        // is clear.
        drawMenuRow(g, false, false, (byte) 24, (short) 40, (Game.screenHeight >> 1) + TextRenderer.getLineHeight(), 2, true, -1, unlockMask, 1, 4, 4, 16);
        g.setColor(16777215);
        // Label 6 shows only for an unlocked selection, matching handleSaveSlots, which ignores
        // locked ones.
        if ((unlockMask & 1 << selection) != 0) {
            BattleScreen.drawText(TextRenderer.loadString(6, scratchText), true, 4, false, false, 0);
        }
        BattleScreen.drawText(TextRenderer.loadString(4, scratchText), false, 4, false, false, 0);
        // Strips are drawn above and below the list, the lower one two lines past its last entry.
        drawRepeat((Game.screenWidth >> 1) - 45, 16, Game.screenWidth >> 1, Game.screenHeight >> 1, 2);
        drawRepeat((Game.screenWidth >> 1) - 45, 16, Game.screenWidth >> 1, (Game.screenHeight >> 1) + TextRenderer.getLineHeight() * (menuTable[2].length + 2), 2);
        scratchText = TextRenderer.loadString(339, scratchText);
        g.setColor(16095496);
        TextRenderer.setFont(Game.fonts[0]);
        TextRenderer.drawText(scratchText, Game.screenWidth - Game.largeFont.stringWidth(scratchText.toString()) >> 1, Game.screenHeight >> 2, 20);
    }

    /**
     * Clears progress, counters and the unlock mask, sets noPowerUsed, noMissionLost, vibration
     * and fullscreen on, then saves, so the reset persists.
     */
    private static void resetGameState() {
        Game.maxLevelFirstCampaign = 0;
        // -1 locks the second campaign again: screen 15 skips entry 370 and draws its lock.
        Game.maxLevelSecondCampaign = -1;
        // 15 makes the screen 9 list one entry long.
        Game.bestScoreTier = 15;
        // -1 hides the resume entry of the main menu.
        Game.lastCompletedLevel = -1;
        Game.savedProgress = 0;
        unlockMask = 0;
        MenuScreen.levelsWonWithoutLoss = 0;
        MenuScreen.hintIndexThird = 0;
        MenuScreen.hintIndexSecond = 0;
        MenuScreen.barrelKillCount = 0;
        MenuScreen.leftTapCount = 0;
        MenuScreen.rightTapCount = 0;
        MenuScreen.crushKillCount = 0;
        MenuScreen.warpCount = 0;
        MenuScreen.noMissionLost = true;
        MenuScreen.hitCount = 0;
        MenuScreen.beamHitDone = false;
        MenuScreen.sessionCount = 0;
        MenuScreen.woundedKillCount = 0;
        MenuScreen.noPowerUsed = true;
        MenuScreen.vibrateEnabled = true;
        MenuScreen.fullscreenEnabled = true;
        Game.saveGame();
    }

    /**
     * Options input: confirm toggles or opens the entry, back returns to the pause menu in state 8
     * or the main menu otherwise, and the vertical masks move with wrap while state 8 skips ids
     * 332 and 383.
     */
    public static final void handleOptionsMenu() {
        if (GameScreen.isPressed(4144)) {
            switch (optionsMenuIds[selection]) {
                case 332:
                    clearScreen();
                    setScreen(1);
                    return;
                case 375:
                    // 375 toggles vibration, saves, and vibrates for 100 when turned on.
                    Game.vibrationOn = !Game.vibrationOn;
                    Game.saveGame();
                    if (Game.vibrationOn) {
                        Game.player.vibrate(100);
                    }
                    GameScreen.resetKeys(3);
                    return;
                case 377:
                    Game.sfxOn = !Game.sfxOn;
                    // Turning sound on picks the track by state. In state 8 it is 33 while
                    // battle music is on and 32 otherwise; elsewhere it is 31. All of them loop.
                    if (Game.sfxOn) {
                        Game.player.setEnabled(Game.sfxOn);
                        if (Game.state == 8) {
                            if (Game.battleMusic) {
                                Game.player.setLoop(-1);
                                if (Settings.getVolume() < 100) {
                                    Game.player.setVolume(Settings.getVolume());
                                }
                                Game.player.play(33);
                            } else {
                                Game.player.setLoop(-1);
                                if (Settings.getVolume() < 100) {
                                    Game.player.setVolume(Settings.getVolume());
                                }
                                Game.player.play(32);
                            }
                        } else {
                            Game.player.setLoop(-1);
                            if (Settings.getVolume() < 100) {
                                Game.player.setVolume(Settings.getVolume());
                            }
                            Game.player.play(31);
                        }
                    } else {
                        // Turning sound off stops the player; the key state is then reset with
                        // resetKeys(3), as after the vibration toggle.
                        Game.player.stop();
                    }
                    GameScreen.resetKeys(3);
                    return;
                case 379:
                    Game.hintsOn = !Game.hintsOn;
                    Game.saveGame();
                    BattleScreen.buildHintActive = false;
                    // cancel every running action slot
                    for (int i = 0; i < 8; i++) {
                        // Slot field 0 is 1 for a running slot. Stopping it clears fields 0 and 2.
                        // Kinds 1, 2 and 8 also remove the marker whose id is in field 7, unless
                        // that id is -1.
                        if (ActionQueue.slots[i][0] == 1) {
                            ActionQueue.slots[i][0] = 0;
                            ActionQueue.slots[i][2] = 0;
                            switch (ActionQueue.slots[i][1]) {
                                case 1:
                                case 2:
                                case 8:
                                    if (ActionQueue.slots[i][7] != -1) {
                                        Board.removeEntity(Board.entityById(ActionQueue.slots[i][7]));
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    return;
                case 381:
                    Game.orderLinesOn = !Game.orderLinesOn;
                    Game.saveGame();
                    return;
                case 383:
                    // 383 opens the reset confirmation, screen 20, only outside state 8.
                    if (Game.state != 8) {
                        clearScreen();
                        setScreen(20);
                        break;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        if (GameScreen.isPressed(524352)) {
            clearScreen();
            // Back goes to the pause menu while a game is running (state 8), otherwise to the main
            // menu.
            if (Game.state == 8) {
                setScreen(3);
                return;
            }
            setScreen(0);
            return;
        }
        if (GameScreen.isPressed(513)) {
            if (--selection < 0) {
                selection = optionsMenuCount - 1;
            }
            // With optionsMenuIds {377, 383}, state 8 keeps selection at 0: down reaches 1 (383)
            // and wraps to 0; up wraps to 1 and steps back to 0.
            if (Game.state == 8 && (optionsMenuIds[selection] == 332 || optionsMenuIds[selection] == 383) && --selection < 0) {
                selection = optionsMenuCount - 1;
                return;
            }
        } else if (GameScreen.isPressed(32770)) {
            selection = (selection + 1) % optionsMenuCount;
            if (Game.state == 8 && (optionsMenuIds[selection] == 332 || optionsMenuIds[selection] == 383)) {
                selection = (selection + 1) % optionsMenuCount;
            }
        }
    }

    /**
     * Draws the options: the sound toggle, the second entry outside state 8, the bottom labels and
     * title 336. Outside state 8 it draws over the backdrop; in state 8 over a cleared screen with
     * centred entries.
     */
    public static final void renderOptionsMenu(GraphicsWrapper g) {
        int y = Game.screenHeight >> 1;
        // Outside state 8 the entries are right-aligned (anchor 24) 15 px from the right edge,
        // from one line below mid-screen.
        int x = Game.screenWidth - 15;
        int anchor = 24;
        if (Game.state != 8) {
            drawBackdrop(true);
        } else {
            clearRect(g, Integer.MIN_VALUE, 0, 0, Game.screenWidth, Game.screenHeight);
            // In state 8 the block height leaves out two entries, and a positive language
            // adds one line.
            int menuHeight = 15 + (optionsMenuIds.length - 2) * (TextRenderer.getLineHeight() + 15);
            if (Game.language > 0) {
                menuHeight += TextRenderer.getLineHeight();
            }
            y = Game.screenHeight - menuHeight >> 1;
            anchor = 17;
            x = Game.screenWidth >> 1;
            y += 15;
        }
        int firstY;
        // Rows are one line apart outside state 8 and one line plus 15 px apart in state 8.
        if (Game.state == 8) {
            firstY = y + (15 + TextRenderer.getLineHeight());
        } else {
            firstY = y + TextRenderer.getLineHeight();
        }
        if (selection == 0) {
            Sprite.getInstance().setColor(16711680);
            TextRenderer.setFont(Game.fonts[1]);
        } else {
            g.setColor(16777215);
            TextRenderer.setFont(Game.fonts[4]);
        }
        // the sound entry shows the "on" or "off" label
        if (Game.sfxOn) {
            // The off label is the string id right after optionsMenuIds[0].
            TextRenderer.loadString(optionsMenuIds[0], scratchText);
        } else {
            TextRenderer.loadString(optionsMenuIds[0] + 1, scratchText);
        }
        TextRenderer.drawText(scratchText, x, firstY, anchor);
        int secondY;
        if (Game.state == 8) {
            secondY = firstY + (15 + TextRenderer.getLineHeight());
        } else {
            secondY = firstY + TextRenderer.getLineHeight();
        }
        // The second entry is drawn only outside state 8, where handleOptionsMenu can reach it.
        if (Game.state != 8) {
            if (selection == 1) {
                Sprite.getInstance().setColor(16711680);
                TextRenderer.setFont(Game.fonts[1]);
            } else {
                g.setColor(16777215);
                TextRenderer.setFont(Game.fonts[4]);
            }
            TextRenderer.loadString(optionsMenuIds[1], scratchText);
            TextRenderer.drawText(scratchText, x, secondY, anchor);
        }
        if (Game.state != 8) {
            g.setColor(16711680);
            BattleScreen.drawText(TextRenderer.loadString(6, scratchText), true, 4, false, false, 0);
            BattleScreen.drawText(TextRenderer.loadString(4, scratchText), false, 4, false, false, 0);
        } else {
            g.setColor(16711680);
            // In state 8 label 6 is hidden when selection is 1.
            if (selection != 1) {
                BattleScreen.drawText(TextRenderer.loadString(6, Game.textBuffer), true, 4, true, true, 0);
            }
            BattleScreen.drawText(TextRenderer.loadString(4, Game.textBuffer), false, 4, true, true, 0);
        }
        if (Game.state != 8) {
            // The title sits at a quarter of the screen height outside state 8 and at an eighth
            // inside it.
            scratchText = TextRenderer.loadString(336, scratchText);
            g.setColor(16095496);
            TextRenderer.setFont(Game.fonts[0]);
            TextRenderer.drawText(scratchText, Game.screenWidth - Game.largeFont.stringWidth(scratchText.toString()) >> 1, Game.screenHeight >> 2, 20);
            return;
        }
        scratchText = TextRenderer.loadString(336, scratchText);
        g.setColor(16095496);
        TextRenderer.setFont(Game.fonts[0]);
        TextRenderer.drawText(scratchText, Game.screenWidth - Game.largeFont.stringWidth(scratchText.toString()) >> 1, Game.screenHeight >> 3, 20);
    }

    /**
     * Scroll input for screens 14 and 17, 10 px per frame while a vertical mask is held; back
     * leaves.
     */
    public static final void handleTextScroll() {
        if (GameScreen.isHeld(32770)) {
            // Down continues while contentHeight - menuScrollY exceeds screenHeight - 55, the
            // height left between header and footer.
            if (contentHeight - menuScrollY > Game.screenHeight - 40 - 15) {
                menuScrollY += 10;
                return;
            }
        } else if (GameScreen.isHeld(513)) {
            if (menuScrollY > 0) {
                menuScrollY -= 10;
                return;
            }
        } else if (GameScreen.isHeld(524352)) {
            // Back is tested with isHeld here, where other screens use isPressed.
            clearScreen();
            // Back returns to the pause menu in state 8 and to the main menu otherwise.
            if (Game.state == 8) {
                setScreen(3);
                return;
            }
            setScreen(0);
        }
    }

    /**
     * Draws a scrolling text panel: text textId, plus the version when withVersion, wrapped and
     * offset by menuScrollY, the title titleId on top and arrows while more text lies above or
     * below. It stores the text height in contentHeight for handleTextScroll.
     */
    public static final void drawMessagePanel(GraphicsWrapper g, int textId, int titleId, boolean withVersion) {
        TextBuffer body = new TextBuffer();
        Sprite sprite11 = GameData.sprites[11];
        short[] lines = new short[128];
        int wrapWidth;
        // Text wraps 200 px wide in portrait and 300 px in landscape.
        if (Game.screenHeight > Game.screenWidth) {
            wrapWidth = 200;
        } else {
            wrapWidth = 300;
        }
        // In state 8 the screen is cleared with colour 0 and a panel is filled from y 40 to 18 px
        // above the bottom.
        if (Game.state == 8) {
            g.setColor(0);
            g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            g.setColor(2097152);
            g.fillRect(0, 40, Game.screenWidth, Game.screenHeight - 40 - 18);
        }
        g.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        TextBuffer text = TextRenderer.loadString(textId, body);
        // The suffix is the trimmed result of SDKMIDlet.a for the key "MIDlet-Version"; an
        // exception leaves an empty suffix.
        if (withVersion) {
            String version;
            try {
                version = SDKMIDlet.a("MIDlet-Version").trim();
            } catch (Exception e) {
                version = "";
            }
            text = text.append(version);
        }
        System.out.println(text.toString());
        // Text starting with either fixed two-character literal is replaced wholesale by textUse
        // or textGame from initPromoText.
        if (text.substring(0, 2).toString().equals("使用")) {
            text = textUse;
        }
        if (text.substring(0, 2).toString().equals("游戏")) {
            text = textGame;
        }
        TextRenderer.wrapText(text, lines, wrapWidth, (short) 124);
        short lineCount = lines[0];
        // The body is clipped to y 44 and below and drawn at x 22, shifted up by menuScrollY.
        g.setClip(0, 44, Game.screenWidth, Game.screenHeight - 40 - 18);
        g.setColor(16777215);
        TextRenderer.drawWrapped(text, lines, 1, lineCount, 22, 40 - menuScrollY + 4, 20);
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // Height of all wrapped lines, the value handleTextScroll compares against.
        contentHeight = lineCount * TextRenderer.getLineHeight();
        scratchText = TextRenderer.loadString(titleId, scratchText);
        g.setColor(16095496);
        TextRenderer.setFont(Game.fonts[0]);
        g.setClip(0, 0, 320, 240);
        g.setColor(16711680);
        TextRenderer.drawText(scratchText, Game.screenWidth >> 1, 8, 20);
        // Outside state 8 a strip underlines the header at y 40; in state 8 a plain line does.
        if (Game.state != 8) {
            System.out.println("In");
            drawRepeat(Game.screenWidth, 16, 0, 40, 2);
        } else {
            g.setColor(10485760);
            g.drawLine(0, 40, Game.screenWidth, 40);
        }
        if (contentHeight - menuScrollY > Game.screenHeight - 15 - 18) {
            int frame;
            if (GameScreen.isHeld(32770)) {
                frame = 93;
            } else {
                frame = 14;
            }
            // arrowX measures the title, so it has to be computed before label 4 is loaded into
            // scratchText.
            int arrowX = (Game.screenWidth >> 1) - (TextRenderer.measureWidth(scratchText) >> 1) - 20;
            scratchText = TextRenderer.loadString(4, scratchText);
            sprite11.draw(frame, arrowX, Game.screenHeight - 18 + 4, 0);
        }
        if (menuScrollY > 0) {
            int frame;
            if (GameScreen.isHeld(513)) {
                frame = 92;
            } else {
                frame = 13;
            }
            // The title is loaded again to measure it, because label 4 may have replaced it above.
            scratchText = TextRenderer.loadString(titleId, scratchText);
            sprite11.draw(frame, (Game.screenWidth >> 1) - (TextRenderer.measureWidth(scratchText) >> 1) - 20, 36, 0);
        }
        g.setColor(16711680);
        if (Game.state != 8) {
            BattleScreen.drawText(TextRenderer.loadString(4, scratchText), false, 4, false, false, 0);
            return;
        }
        BattleScreen.drawText(TextRenderer.loadString(4, scratchText), false, 4, true, true, 0);
    }

    /**
     * Three-step setup for screen 9. Step 0 picks the index from the list, step 1 sets Board.playerFactionChoice,
     * and step 2 sets Board.enemyFactionChoice and starts state 10. Confirm is accepted only when
     * PayStatus.status is 1 with selectState 1, or status 0 with smsResult 3. Back returns to the
     * previous step with its saved selection.
     */
    public static final void handleConfirm() {
        if (GameScreen.isPressed(4144)) {
            if (PayStatus.status == 1) {
                if (SequencePlayer.selectState != 0 && SequencePlayer.selectState == 1) {
                    switch (subState) {
                        case 0:
                            // Example: list entry 2 selects board 17.
                            Board.selectedIndex = selection + 15;
                            // Steps 1 and 2 both choose among the three sideOptionIds.
                            listCount = sideOptionIds.length;
                            subState++;
                            selection = savedPlayerSideChoice;
                            break;
                        case 1:
                            Board.playerFactionChoice = selection + 0;
                            subState++;
                            selection = savedEnemySideChoice;
                            break;
                        case 2:
                            Board.enemyFactionChoice = selection + 0;
                            Board.isMember = true;
                            Board.isLoggedIn = false;
                            // noPowerUsed is set before the round starts in state 10.
                            MenuScreen.noPowerUsed = true;
                            Game.setState(10);
                            break;
                        default:
                            break;
                    }
                }
            } else if (PayStatus.status == 0 && SequencePlayer.purchaseCount == 3 && SequencePlayer.purchaseCount >= 3) {
                switch (subState) {
                    case 0:
                        Board.selectedIndex = selection + 15;
                        listCount = sideOptionIds.length;
                        subState++;
                        selection = savedPlayerSideChoice;
                        break;
                    case 1:
                        Board.playerFactionChoice = selection + 0;
                        subState++;
                        selection = savedEnemySideChoice;
                        break;
                    case 2:
                        Board.enemyFactionChoice = selection + 0;
                        Board.isMember = true;
                        Board.isLoggedIn = false;
                        MenuScreen.noPowerUsed = true;
                        Game.setState(10);
                        break;
                    default:
                        break;
                }
            }
        } else if (GameScreen.isPressed(524352)) {
            switch (subState) {
                case 0:
                    clearScreen();
                    setScreen(15);
                    break;
                case 1:
                    // Back from the first side step restores the list length, bestScoreTier - 14,
                    // with the saved list choice.
                    selection = savedLevelChoice;
                    listCount = Game.bestScoreTier - 15 + 1;
                    subState--;
                    break;
                case 2:
                    selection = savedPlayerSideChoice;
                    subState--;
                    break;
                default:
                    break;
            }
        } else if (GameScreen.isPressed(513)) {
            // Step 0 moves with masks 513 and 32770 and the side steps with 2052 and 8200; a key
            // meant for the other kind of step does nothing.
            if (subState == 0 && --selection < 0) {
                selection = listCount - 1;
            }
        } else if (GameScreen.isPressed(32770)) {
            if (subState == 0) {
                selection = (selection + 1) % listCount;
            }
        } else if (GameScreen.isPressed(2052)) {
            if (subState != 0 && --selection < 0) {
                selection = listCount - 1;
            }
        } else if (GameScreen.isPressed(8200) && subState != 0) {
            selection = (selection + 1) % listCount;
        }
        switch (subState) {
            case 0:
                // The live selection is copied into the saved slot of the current step at the end
                // of every call.
                savedLevelChoice = selection;
                return;
            case 1:
                savedPlayerSideChoice = selection;
                return;
            case 2:
                savedEnemySideChoice = selection;
                break;
            default:
                break;
        }
    }

    /**
     * Three panels: the list choice at top right and the two faction choices at bottom left and
     * right. The active step's panel is highlighted, and only that step's arrows show pressed
     * frames.
     */
    public static final void renderConfirm(GraphicsWrapper g) {
        Sprite sprite43 = GameData.sprites[43];
        Sprite sprite42 = GameData.sprites[42];
        Sprite sprite46 = GameData.sprites[46];
        Sprite sprite11 = GameData.sprites[11];
        resetArrowFrames();
        sprite46.draw(0, 0, 0, 0);
        g.setColor(16711680);
        // Label 6 appears under the same condition that handleConfirm accepts confirm.
        if (PayStatus.status == 1) {
            if (SequencePlayer.selectState != 0 && SequencePlayer.selectState == 1) {
                BattleScreen.drawText(TextRenderer.loadString(6, scratchText), true, 4, false, false, 0);
            }
        } else if (PayStatus.status == 0 && SequencePlayer.purchaseCount == 3 && SequencePlayer.purchaseCount == 3) {
            BattleScreen.drawText(TextRenderer.loadString(6, scratchText), true, 4, false, false, 0);
        }
        BattleScreen.drawText(TextRenderer.loadString(4, scratchText), false, 4, false, false, 0);
        sprite43.imageIndex = 4;
        sprite43.draw(0, 15, 15, 0);
        sprite42.draw(31, 37, 37, 0);
        scratchText = TextRenderer.loadString(334, scratchText);
        g.setColor(16095496);
        TextRenderer.setFont(Game.fonts[0]);
        TextRenderer.drawText(scratchText, (Game.screenWidth >> 1) + 22, 30, 17);
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        // highlight the panel of the current step
        switch (subState) {
            case 0:
                clipX = (Game.screenWidth >> 1) - 0;
                clipY = (Game.screenHeight >> 1) - 80;
                clipWidth = (Game.screenWidth >> 1) + 0;
                clipHeight = 80;
                break;
            case 1:
                clipX = 0;
                clipY = Game.screenHeight >> 1;
                clipWidth = Game.screenWidth >> 1;
                clipHeight = 77;
                break;
            case 2:
                clipX = Game.screenWidth >> 1;
                clipY = Game.screenHeight >> 1;
                clipWidth = Game.screenWidth >> 1;
                clipHeight = 77;
                break;
            default:
                break;
        }
        // The grid tint is clipped to the active step's panel, then the clip returns to the full
        // screen.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        GameUtil.fillGridTiles(g, Integer.MIN_VALUE, clipX, clipY, clipWidth, clipHeight);
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // Strips frame the top-right panel and divide the two lower panels.
        drawRepeat((Game.screenWidth >> 1) + 40, 16, (Game.screenWidth >> 1) - 40, (Game.screenHeight >> 1) - 80, 2);
        drawRepeat(Game.screenWidth, 16, 0, Game.screenHeight >> 1, 2);
        drawRepeat(Game.screenWidth, 16, 0, (Game.screenHeight >> 1) + 80 - 4, 2);
        g.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        scratchText = TextRenderer.loadString(374, scratchText);
        // Label 374 is centred in the left half of the top row; it wraps when it needs more than
        // one line.
        int wrapWidth = (Game.screenWidth >> 1) - 0;
        wrapOffsets = TextRenderer.wrapText(scratchText, wrapOffsets, wrapWidth, (short) 124);
        if (wrapOffsets[0] > 1) {
            g.setColor(16777215);
            TextRenderer.drawWrapped(scratchText, wrapOffsets, 1, wrapOffsets[0], (Game.screenWidth >> 1) - 0 - ((Game.screenWidth >> 1) - 0 >> 1), (Game.screenHeight >> 1) - 55 + 10, 1);
        } else {
            TextRenderer.drawText(scratchText, (Game.screenWidth >> 1) - 0 - ((Game.screenWidth >> 1) - 0 >> 1) - (Game.smallFont.stringWidth(scratchText.toString()) >> 1),
                    (Game.screenHeight >> 1) - 55 + 10, 20);
        }
        if (subState == 0) {
            updateArrowFrames();
        } else {
            resetArrowFrames();
        }
        sprite11.draw(arrowFrames[0], (Game.screenWidth >> 1) + 55 - 0, (Game.screenHeight >> 1) - 55, 0);
        sprite11.draw(arrowFrames[1], (Game.screenWidth >> 1) + 55 - 0, (Game.screenHeight >> 1) - 18, 0);
        g.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        // Drawn from savedLevelChoice, which indexes the four listIds. bestScoreTier - 14 entries
        // therefore have to fit in that array.
        scratchText = TextRenderer.loadString(listIds[savedLevelChoice], scratchText);
        wrapWidth = (Game.screenWidth >> 1) + 0;
        wrapOffsets = TextRenderer.wrapText(scratchText, wrapOffsets, wrapWidth, (short) 124);
        if (wrapOffsets[0] > 1) {
            g.setColor(16777215);
            TextRenderer.drawWrapped(scratchText, wrapOffsets, 1, wrapOffsets[0], (Game.screenWidth >> 1) - 0 + ((Game.screenWidth >> 1) + 0 >> 1), (Game.screenHeight >> 1) - 55 + 10 - (TextRenderer.getLineHeight() >> 1), 1);
        } else {
            TextRenderer.drawText(scratchText, (Game.screenWidth >> 1) - 0 + ((Game.screenWidth >> 1) + 0 >> 1) - Game.smallFont.stringWidth(scratchText.toString()) / 2,
                    (Game.screenHeight >> 1) - 55 + 10, 20);
        }
        g.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        scratchText = TextRenderer.loadString(372, scratchText);
        wrapWidth = Game.screenWidth >> 1;
        wrapOffsets = TextRenderer.wrapText(scratchText, wrapOffsets, wrapWidth, (short) 124);
        if (wrapOffsets[0] > 1) {
            g.setColor(16777215);
            TextRenderer.drawWrapped(scratchText, wrapOffsets, 1, wrapOffsets[0], (Game.screenWidth >> 1) - (Game.screenWidth >> 2), (Game.screenHeight >> 1) + 5, 1);
        } else {
            TextRenderer.drawText(scratchText, (Game.screenWidth >> 1) - (Game.screenWidth >> 2) - Game.smallFont.stringWidth(scratchText.toString()) / 2, (Game.screenHeight >> 1) + 5 + (TextRenderer.getLineHeight() >> 1), 20);
        }
        // The thumbnail frame comes from thumbIndices at the saved player side.
        sprite42.draw(thumbIndices[savedPlayerSideChoice], (Game.screenWidth >> 1) - 0 - 55, (Game.screenHeight >> 1) + 50 - 10, 0);
        if (subState == 1) {
            updateArrowFrames();
        } else {
            resetArrowFrames();
        }
        // Horizontal arrows sit 22 px either side of the thumbnail and show pressed frames only in
        // step 1.
        sprite11.draw(arrowFrames[2], (Game.screenWidth >> 1) - 0 - 55 - 22, (Game.screenHeight >> 1) + 50 - 7, 0);
        sprite11.draw(arrowFrames[3], (Game.screenWidth >> 1) - 0 - 55 + 22, (Game.screenHeight >> 1) + 50 - 7, 0);
        g.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        // The side name is drawn under the thumbnail with anchor 33.
        scratchText = TextRenderer.loadString(sideOptionIds[savedPlayerSideChoice], scratchText);
        TextRenderer.drawText(scratchText, (Game.screenWidth >> 1) - 0 - 55, (Game.screenHeight >> 1) + 75, 33);
        g.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        scratchText = TextRenderer.loadString(373, scratchText);
        wrapWidth = Game.screenWidth >> 1;
        wrapOffsets = TextRenderer.wrapText(scratchText, wrapOffsets, wrapWidth, (short) 124);
        if (wrapOffsets[0] > 1) {
            g.setColor(16777215);
            TextRenderer.drawWrapped(scratchText, wrapOffsets, 1, wrapOffsets[0], (Game.screenWidth >> 1) + (Game.screenWidth >> 2), (Game.screenHeight >> 1) + 5, 1);
        } else {
            TextRenderer.drawText(scratchText, (Game.screenWidth >> 1) + (Game.screenWidth >> 2) - Game.smallFont.stringWidth(scratchText.toString()) / 2, (Game.screenHeight >> 1) + 5 + (TextRenderer.getLineHeight() >> 1), 20);
        }
        sprite42.draw(thumbIndices[savedEnemySideChoice], (Game.screenWidth >> 1) + 0 + 55, (Game.screenHeight >> 1) + 50 - 10, 0);
        if (subState == 2) {
            updateArrowFrames();
        } else {
            resetArrowFrames();
        }
        sprite11.draw(arrowFrames[2], (Game.screenWidth >> 1) + 0 + 55 - 22, (Game.screenHeight >> 1) + 50 - 7, 0);
        sprite11.draw(arrowFrames[3], (Game.screenWidth >> 1) + 0 + 55 + 22, (Game.screenHeight >> 1) + 50 - 7, 0);
        g.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        scratchText = TextRenderer.loadString(sideOptionIds[savedEnemySideChoice], scratchText);
        TextRenderer.drawText(scratchText, (Game.screenWidth >> 1) + 0 + 55, (Game.screenHeight >> 1) + 75, 33);
    }

    /**
     * Default arrow frames are 13 to 16; each switches to 92 to 95 while its key mask is held.
     * resetArrowFrames sets the same defaults without the held check.
     */
    public static final void updateArrowFrames() {
        arrowFrames[0] = 13;
        arrowFrames[1] = 14;
        arrowFrames[2] = 15;
        arrowFrames[3] = 16;
        if (GameScreen.isHeld(513)) {
            arrowFrames[0] = 92;
        }
        if (GameScreen.isHeld(32770)) {
            arrowFrames[1] = 93;
        }
        if (GameScreen.isHeld(2052)) {
            arrowFrames[2] = 94;
        }
        if (GameScreen.isHeld(8200)) {
            arrowFrames[3] = 95;
        }
    }

    public static final void resetArrowFrames() {
        arrowFrames[0] = 13;
        arrowFrames[1] = 14;
        arrowFrames[2] = 15;
        arrowFrames[3] = 16;
    }

    /**
     * Two-step setup for screen 16. Step 0 picks index 20 or 19. Step 1 picks Board.playerFactionChoice, sets
     * enemyFactionChoice to the other faction, and starts state 10 as a logged-in member.
     */
    public static final void handleStoryScroll() {
        if (GameScreen.isPressed(4144)) {
            switch (subState) {
                case 0:
                    // Board 20 is the default, and entry 1 selects board 19.
                    Board.selectedIndex = 20;
                    if (selection == 0) {
                        Board.selectedIndex = 20;
                    }
                    if (selection == 1) {
                        Board.selectedIndex = 19;
                    }
                    listCount = sideOptionIds.length;
                    subState++;
                    selection = savedPlayerSideChoice;
                    break;
                case 1: {
                    Board.playerFactionChoice = selection + 0;
                    // The enemy is the other of factions 0 and 1; a player choice of 2 also gives
                    // enemy 0.
                    Board.enemyFactionChoice = Board.playerFactionChoice == 0 ? 1 : 0;
                    Board.isMember = true;
                    Board.isLoggedIn = true;
                    int musicTrack;
                    if ((musicTrack = Board.getLevelSetting(Board.selectedIndex, 16)) != -1) {
                        TextRenderer.playSfx(musicTrack);
                    }
                    // The script state is reset, loaded for the board and activated before state
                    // 10 starts.
                    ScriptState.init();
                    ScriptState.loadBank(Board.selectedIndex);
                    ScriptState.activate(Board.selectedIndex);
                    Game.setState(10);
                    break;
                }
                default:
                    break;
            }
        } else if (GameScreen.isPressed(524352)) {
            switch (subState) {
                case 0:
                    clearScreen();
                    // Back from step 0 returns to screen 11.
                    setScreen(11);
                    break;
                case 1:
                    // Back from the side step restores the saved list choice and the two-entry
                    // list length.
                    selection = savedLevelChoice;
                    listCount = resultIds.length;
                    subState--;
                    break;
                default:
                    break;
            }
        } else if (GameScreen.isPressed(513)) {
            if (subState == 0 && --selection < 0) {
                selection = listCount - 1;
            }
        } else if (GameScreen.isPressed(32770)) {
            if (subState == 0) {
                selection = (selection + 1) % listCount;
            }
        } else if (GameScreen.isPressed(2052)) {
            if (subState != 0 && --selection < 0) {
                selection = listCount - 1;
            }
        } else if (GameScreen.isPressed(8200) && subState != 0) {
            selection = (selection + 1) % listCount;
        }
        // The live selection is copied into the saved slot of the current step, as in
        // handleConfirm.
        switch (subState) {
            case 0:
                savedLevelChoice = selection;
                return;
            case 1:
                savedPlayerSideChoice = selection;
                break;
            default:
                break;
        }
    }

    /**
     * Screen 16 frame: the same layout as renderConfirm under title 387, with the two-entry list
     * at the top right and only the player's side panel. The step 1 highlight is 65 px tall
     * instead of 77.
     */
    public static final void renderHelpMenu(GraphicsWrapper g) {
        Sprite sprite43 = GameData.sprites[43];
        Sprite sprite42 = GameData.sprites[42];
        Sprite sprite46 = GameData.sprites[46];
        Sprite sprite11 = GameData.sprites[11];
        resetArrowFrames();
        sprite46.draw(0, 0, 0, 0);
        g.setColor(16711680);
        BattleScreen.drawText(TextRenderer.loadString(6, scratchText), true, 4, false, false, 0);
        BattleScreen.drawText(TextRenderer.loadString(4, scratchText), false, 4, false, false, 0);
        sprite43.imageIndex = 4;
        sprite43.draw(0, 15, 15, 0);
        sprite42.draw(31, 37, 37, 0);
        scratchText = TextRenderer.loadString(387, scratchText);
        g.setColor(16777215);
        TextRenderer.setFont(Game.fonts[0]);
        TextRenderer.drawText(scratchText, (Game.screenWidth >> 1) + 22, 30, 17);
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        switch (subState) {
            case 0:
                clipX = (Game.screenWidth >> 1) - 0;
                clipY = (Game.screenHeight >> 1) - 80;
                clipWidth = (Game.screenWidth >> 1) + 0;
                clipHeight = 80;
                break;
            case 1:
                clipX = 0;
                clipY = Game.screenHeight >> 1;
                clipWidth = Game.screenWidth >> 1;
                clipHeight = 65;
                break;
            default:
                break;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        GameUtil.fillGridTiles(g, Integer.MIN_VALUE, clipX, clipY, clipWidth, clipHeight);
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        drawRepeat((Game.screenWidth >> 1) + 40, 16, (Game.screenWidth >> 1) - 40, (Game.screenHeight >> 1) - 80, 2);
        drawRepeat(Game.screenWidth, 16, 0, Game.screenHeight >> 1, 2);
        drawRepeat(Game.screenWidth, 16, 0, (Game.screenHeight >> 1) + 80 - 4, 2);
        g.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        scratchText = TextRenderer.loadString(374, scratchText);
        // Label 374 is right-aligned 20 px left of the centre.
        TextRenderer.drawText(scratchText, (Game.screenWidth >> 1) - 20 - Game.smallFont.stringWidth(scratchText.toString()), (Game.screenHeight >> 1) - 55 + 10, 20);
        if (subState == 0) {
            updateArrowFrames();
        } else {
            resetArrowFrames();
        }
        sprite11.draw(arrowFrames[0], (Game.screenWidth >> 1) + 55, (Game.screenHeight >> 1) - 55 + 10, 0);
        sprite11.draw(arrowFrames[1], (Game.screenWidth >> 1) + 55, (Game.screenHeight >> 1) - 18 - 10, 0);
        g.setColor(16777215);
        TextRenderer.setFont(Game.fonts[0]);
        // The list choice is drawn from resultIds at savedLevelChoice, centred on x centre + 55.
        scratchText = TextRenderer.loadString(resultIds[savedLevelChoice], scratchText);
        TextRenderer.drawText(scratchText, (Game.screenWidth >> 1) + 55 - Game.mediumFont.stringWidth(scratchText.toString()) / 2, (Game.screenHeight >> 1) - 55 + 10, 20);
        g.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        scratchText = TextRenderer.loadString(372, scratchText);
        TextRenderer.drawText(scratchText, (Game.screenWidth >> 1) - 0 - 55 - Game.smallFont.stringWidth(scratchText.toString()) / 2, (Game.screenHeight >> 1) + 5, 20);
        sprite42.draw(thumbIndices[savedPlayerSideChoice], (Game.screenWidth >> 1) - 0 - 55, (Game.screenHeight >> 1) + 50 - 10, 0);
        if (subState == 1) {
            updateArrowFrames();
        } else {
            resetArrowFrames();
        }
        sprite11.draw(arrowFrames[2], (Game.screenWidth >> 1) - 0 - 55 - 22, (Game.screenHeight >> 1) + 50 - 7, 0);
        sprite11.draw(arrowFrames[3], (Game.screenWidth >> 1) - 0 - 55 + 22, (Game.screenHeight >> 1) + 50 - 7, 0);
        g.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        scratchText = TextRenderer.loadString(sideOptionIds[savedPlayerSideChoice], scratchText);
        TextRenderer.drawText(scratchText, (Game.screenWidth >> 1) - 0 - 55, (Game.screenHeight >> 1) + 75, 33);
    }

    /**
     * Input for screen 10, the note list over the running map. Confirm opens a note and aims the
     * camera at it, back closes the note or returns to the pause menu, the vertical masks move
     * through the list, and idle frames drive the title slide and body scroll.
     */
    public static final void updateTextScroll() {
        if (GameScreen.isPressed(4144)) {
            if (!noteFocused && noteCount > 0) {
                int found = -1;
                int index = -1;
                // Turns the selection rank into a note index: found counts visible notes, so with
                // notes 0, 2 and 5 visible, selection 2 gives index 5. The loop ends only if at
                // least selection + 1 notes are visible.
                while (found != selection) {
                    index++;
                    if (SaveSlots.isNoteVisible(index)) {
                        found++;
                    }
                }
                // Only notes whose field 7 is 1 can be opened; renderSlotList adds a second icon
                // for notes whose field 7 is 2.
                if (SaveSlots.getNoteField(index, 7) == 1) {
                    noteFocused = true;
                    slideCounter = 0;
                    // Field 3 equal to 0 aims the camera at the point in fields 4 and 5, less half
                    // the usable area so that point ends up centred. Otherwise it follows the
                    // entity keyed by field 6, falling back to the point when none is found.
                    if (SaveSlots.getNoteField(index, 3) == 0) {
                        CameraController.setTarget(SaveSlots.getNoteField(index, 4) - (Game.usableWidth >> 1), SaveSlots.getNoteField(index, 5) - (Game.usableHeight >> 1));
                    } else {
                        GameEntity unit;
                        if ((unit = Board.findEntityByKey(-1, SaveSlots.getNoteField(index, 6))) != null) {
                            CameraController.setTargetId(unit.getId());
                        } else {
                            CameraController.setTarget(SaveSlots.getNoteField(index, 4) - (Game.usableWidth >> 1), SaveSlots.getNoteField(index, 5) - (Game.usableHeight >> 1));
                        }
                    }
                    resetTitleScroll();
                    resetBodyScroll();
                    return;
                }
                return;
            }
        } else {
            if (GameScreen.isPressed(524352)) {
                // Back first closes an opened note; only from the list does it leave through
                // clearScreen, which restores the camera, to screen 3.
                if (noteFocused) {
                    noteFocused = false;
                    slideCounter = 0;
                    resetTitleScroll();
                    return;
                }
                clearScreen();
                setScreen(3);
                return;
            }
            if (GameScreen.isPressed(513)) {
                if (!noteFocused && noteCount > 1) {
                    if (selection > 0) {
                        selection--;
                        slideCounter = 0;
                        resetTitleScroll();
                    }
                    // The window follows the selection one row at a time; moving above firstItem
                    // shifts it up.
                    if (firstItem > selection) {
                        firstItem--;
                        return;
                    }
                }
            } else if (GameScreen.isPressed(32770)) {
                if (!noteFocused && noteCount > 1) {
                    if (selection < noteCount - 1) {
                        selection++;
                        slideCounter = 0;
                        resetTitleScroll();
                    }
                    // Example: with 7 notes, moving down to rank 5 makes firstItem 1.
                    if (selection >= firstItem + 5) {
                        firstItem++;
                        return;
                    }
                }
            } else {
                // Idle frames: after 14 frames on a note the camera aims at it as on confirm, and
                // the title slide starts.
                if (noteCount == 0) {
                    return;
                }
                if (slideCounter == 14) {
                    int found = -1;
                    int index = -1;
                    while (found != selection) {
                        index++;
                        if (SaveSlots.isNoteVisible(index)) {
                            found++;
                        }
                    }
                    if (SaveSlots.getNoteField(index, 3) == 0) {
                        CameraController.setTarget(SaveSlots.getNoteField(index, 4) - (Game.usableWidth >> 1), SaveSlots.getNoteField(index, 5) - (Game.usableHeight >> 1));
                    } else {
                        GameEntity unit;
                        if ((unit = Board.findEntityByKey(-1, SaveSlots.getNoteField(index, 6))) != null) {
                            CameraController.setTargetId(unit.getId());
                        } else {
                            CameraController.setTarget(SaveSlots.getNoteField(index, 4) - (Game.usableWidth >> 1), SaveSlots.getNoteField(index, 5) - (Game.usableHeight >> 1));
                        }
                    }
                }
                // slide a long title sideways, then restart
                if (slideCounter >= 14) {
                    if (titleScroll < titleScrollMax) {
                        titleScroll += 3;
                    } else {
                        // The title slides 3 pixels per frame until titleScrollMax. Counting back
                        // up from -14 then gives a 14-frame pause before resetTitleScroll puts it
                        // back at 0.
                        slideCounter = -14;
                    }
                }
                slideCounter++;
                if (slideCounter == 0) {
                    resetTitleScroll();
                }
                // scroll the body text upwards, then restart
                if (bodyScrollTick >= 28) {
                    if (bodyScroll < bodyScrollMax) {
                        bodyScroll++;
                    } else {
                        // After 28 idle frames the body moves 1 px per frame up to bodyScrollMax;
                        // then the tick jumps to -28, counts back to 0 over 28 frames, and
                        // resetBodyScroll starts again.
                        bodyScrollTick = -28;
                    }
                }
                bodyScrollTick++;
                if (bodyScrollTick == 0) {
                    resetBodyScroll();
                }
            }
        }
    }

    /**
     * Recomputes the slide limit for the selected note's title. Titles that fit leave titleScroll
     * and titleScrollMax unchanged.
     */
    private static void resetTitleScroll() {
        int found = -1;
        int index = -1;
        while (found != selection) {
            index++;
            if (SaveSlots.isNoteVisible(index)) {
                found++;
            }
        }
        scratchText = TextRenderer.loadString(SaveSlots.getNoteField(index, 1), scratchText);
        int width;
        if ((width = TextRenderer.measureWidth(scratchText)) > Game.sideX) {
            titleScroll = 0;
            // Division binds first: width 300 and sideX 200 give titleScrollMax 300 - 100 = 200.
            titleScrollMax = width - Game.sideX / 2;
        }
        slideCounter = 0;
    }

    /**
     * Wraps the selected note's body into wrapOffsets and computes how far it can scroll.
     * renderSlotList draws the opened note from this wrap, so this must run after each selection
     * before the body is drawn.
     */
    private static void resetBodyScroll() {
        int found = -1;
        int index = -1;
        while (found != selection) {
            index++;
            if (SaveSlots.isNoteVisible(index)) {
                found++;
            }
        }
        scratchText = TextRenderer.loadString(SaveSlots.getNoteField(index, 2), scratchText);
        TextRenderer.wrapText(scratchText, wrapOffsets, Game.sideX, (short) 124);
        bodyScroll = 0;
        // The first five lines fit without scrolling: 8 lines at line height 12 give (8 - 5) * 20
        // = 60. Five lines or fewer give 0 or less, and the body never moves.
        bodyScrollMax = (wrapOffsets[0] - 4 - 1) * (TextRenderer.getLineHeight() + 8);
        bodyScrollTick = 0;
    }

    /**
     * Draws the note panel in the lower 140 px: a tiled background, corner and edge pieces, then
     * either an opened note (title and scrolled body) or the list of visible notes from firstItem.
     */
    public static final void renderSlotList(GraphicsWrapper g) {
        Sprite sprite42 = GameData.sprites[42];
        Sprite sprite11 = GameData.sprites[11];
        int width = Game.screenWidth;
        int top = Game.screenHeight - 140;
        // The panel background is sprite 11 frame 83 tiled every 18 px across and every 44 px
        // down.
        for (int x = 0; x < Game.screenWidth; x += 18) {
            for (int y = top + 23; y < Game.screenHeight; y += 44) {
                sprite11.draw(83, x, y, 0);
            }
        }
        // Frames 33 to 36 are the four corners; the clipped loops after them tile the edges.
        sprite42.draw(33, 0, Game.screenHeight - 12, 0);
        sprite42.draw(34, 0, top, 0);
        sprite42.draw(35, Game.screenWidth - 10, top, 0);
        sprite42.draw(36, Game.screenWidth - 10, Game.screenHeight - 12, 0);
        g.setClip(0, top + 11, 10, Game.screenHeight - 12 - top - 11);
        for (int y = top + 11; y < Game.screenHeight - 10; y += 8) {
            sprite42.draw(38, 0, y, 0);
        }
        g.setClip(width - 10, top + 11, 10, Game.screenHeight - 12 - top - 11);
        for (int y = top + 11; y < Game.screenHeight - 10; y += 8) {
            sprite42.draw(38, Game.screenWidth - 1, y, 1);
        }
        g.setClip(11, top, width - 22, 8);
        for (int x = 11; x < Game.screenWidth - 10; x += 8) {
            sprite42.draw(37, x, top + 4, 2);
        }
        g.setClip(11, Game.screenHeight - 8, width - 22, 8);
        for (int x = 11; x < Game.screenWidth - 10; x += 8) {
            sprite42.draw(37, x, Game.screenHeight - 7, 0);
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // With no notes only label 4 is drawn.
        if (noteCount <= 0) {
            g.setColor(16711680);
            scratchText = TextRenderer.loadString(4, scratchText);
            BattleScreen.drawText(scratchText, false, 4, true, false, 0);
            return;
        }
        // The opened note: its title, sliding when wider than Game.sideX, with icon 88 and, for
        // field 7 equal to 2, icon 89 over it, then the body below.
        if (noteFocused) {
            int titleY = top + TextRenderer.getLineHeight();
            int centerX = 10 + Game.sideX / 2;
            g.setColor(16777215);
            TextRenderer.setFont(Game.fonts[4]);
            int found = -1;
            int index = -1;
            while (found != selection) {
                index++;
                if (SaveSlots.isNoteVisible(index)) {
                    found++;
                }
            }
            g.setColor(16711680);
            TextRenderer.setFont(Game.fonts[1]);
            scratchText = TextRenderer.loadString(SaveSlots.getNoteField(index, 1), scratchText);
            int titleWidth;
            if ((titleWidth = TextRenderer.measureWidth(scratchText)) > Game.sideX) {
                g.setClip(10, titleY - 10, Game.sideX, 30);
                TextRenderer.drawText(scratchText, 10 - titleScroll, titleY, 0);
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                sprite11.draw(88, Game.usableWidth - 24, titleY + 3, 0);
                if (SaveSlots.getNoteField(index, 7) == 2) {
                    sprite11.draw(89, Game.usableWidth - 24, titleY + 3, 0);
                }
            } else {
                TextRenderer.drawText(scratchText, centerX - titleWidth / 2, titleY, 0);
                sprite11.draw(88, centerX + titleWidth / 2 + 12, titleY + 3, 0);
                if (SaveSlots.getNoteField(index, 7) == 2) {
                    sprite11.draw(89, centerX + titleWidth / 2 + 12, titleY + 3, 0);
                }
            }
            int bodyY = titleY + (TextRenderer.getLineHeight() + 15);
            g.setColor(16777215);
            TextRenderer.setFont(Game.fonts[4]);
            g.setClip(15, bodyY, Game.sideX, Game.bottomTextY - bodyY);
            scratchText = TextRenderer.loadString(SaveSlots.getNoteField(index, 2), scratchText);
            g.setColor(16777215);
            // The body uses the wrap resetBodyScroll stored in wrapOffsets, shifted up by
            // bodyScroll and clipped above Game.bottomTextY.
            TextRenderer.drawWrapped(scratchText, wrapOffsets, 1, wrapOffsets[0], 15, bodyY - bodyScroll, 4);
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            scratchText = TextRenderer.loadString(4, scratchText);
            g.setColor(16711680);
            BattleScreen.drawText(scratchText, false, 4, false, false, 0);
            return;
        }
        int first = firstItem;
        int centerX = 10 + Game.sideX / 2;
        int rowY = top + TextRenderer.getLineHeight();
        int found = -1;
        int index = -1;
        // The walk stops once found reaches firstItem + 5 or noteCount, or index reaches 25, so
        // ranks firstItem to firstItem + 5 can be drawn.
        while (found < first + 5 && found < noteCount && index < 25) {
            index++;
            if (SaveSlots.isNoteVisible(index) && ++found >= first) {
                if (found == selection) {
                    g.setColor(16711680);
                    TextRenderer.setFont(Game.fonts[1]);
                    scratchText = TextRenderer.loadString(SaveSlots.getNoteField(index, 1), scratchText);
                    int titleWidth;
                    if ((titleWidth = TextRenderer.measureWidth(scratchText)) > Game.sideX) {
                        g.setClip(10, rowY - 10, Game.sideX, 30);
                        TextRenderer.drawText(scratchText, 10 - titleScroll, rowY, 0);
                        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                        sprite11.draw(88, Game.usableWidth - 24, rowY + 3, 0);
                        if (SaveSlots.getNoteField(index, 7) == 2) {
                            sprite11.draw(89, Game.usableWidth - 24, rowY + 3, 0);
                        }
                    } else {
                        TextRenderer.drawText(scratchText, centerX - titleWidth / 2, rowY, 0);
                        sprite11.draw(88, centerX + titleWidth / 2 + 12, rowY + 3, 0);
                        if (SaveSlots.getNoteField(index, 7) == 2) {
                            sprite11.draw(89, centerX + titleWidth / 2 + 12, rowY + 3, 0);
                        }
                    }
                } else {
                    g.setColor(16777215);
                    TextRenderer.setFont(Game.fonts[4]);
                    scratchText = TextRenderer.loadString(SaveSlots.getNoteField(index, 1), scratchText);
                    int titleWidth;
                    // Unselected long titles sit at x 15, clipped, without the slide.
                    if ((titleWidth = TextRenderer.measureWidth(scratchText)) > Game.sideX) {
                        g.setClip(10, rowY - 10, Game.sideX, 30);
                        TextRenderer.drawText(scratchText, 15, rowY, 0);
                        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                        sprite11.draw(88, Game.usableWidth - 24, rowY + 3, 0);
                        if (SaveSlots.getNoteField(index, 7) == 2) {
                            sprite11.draw(89, Game.usableWidth - 24, rowY + 3, 0);
                        }
                    } else {
                        TextRenderer.drawText(scratchText, centerX - titleWidth / 2, rowY, 0);
                        sprite11.draw(88, centerX + titleWidth / 2 + 12, rowY + 3, 0);
                        if (SaveSlots.getNoteField(index, 7) == 2) {
                            sprite11.draw(89, centerX + titleWidth / 2 + 12, rowY + 3, 0);
                        }
                    }
                }
                // Rows are one line plus 8 px apart.
                rowY += TextRenderer.getLineHeight() + 8;
            }
        }
        g.setColor(16711680);
        BattleScreen.drawText(TextRenderer.loadString(8, scratchText), true, 4, false, false, 0);
        BattleScreen.drawText(TextRenderer.loadString(4, scratchText), false, 4, false, false, 0);
    }

    /**
     * Draws rows of menuTable[table] from firstVisible and returns their total height. anchor 24
     * measures offset from the right edge, 17 from the centre, anything else from the left;
     * clearBackground and drawTitle add the backdrop and SequencePlayer's title. visibleMask
     * filters rows, and enabledMask hides rows on screen 0 or marks locked rows elsewhere.
     * selectedFont, nearFont and otherFont style the selected row, its neighbours and the rest.
     */
    public static final int drawMenuRow(GraphicsWrapper g, boolean clearBackground, boolean drawTitle, byte anchor, short offset, int startY, int table, boolean useClip,
            int visibleMask, int enabledMask, int selectedFont, int nearFont, int otherFont, int maxRows) {
        int length = menuTable[table].length;
        int y = startY;
        int x = offset;
        int lockX = offset - 8;
        // rowLimit keeps the caller's maxRows; tables 11 and 12 then have maxRows replaced by
        // their lengths, 8 and 7.
        int rowLimit = maxRows;
        if (table == 11) {
            maxRows = 8;
        } else if (table == 12) {
            maxRows = 7;
        }
        if (anchor == 24) {
            x = Game.screenWidth - offset;
        } else if (anchor == 17) {
            x = (Game.screenWidth >> 1) + offset;
        }
        if (clearBackground) {
            drawBackdrop(true);
        }
        if (drawTitle) {
            SequencePlayer.drawTitle(g);
        }
        // maxRows 16 resets the list to its first row.
        if (maxRows == 16) {
            firstVisible = 0;
        }
        Sprite lockSprite = GameData.sprites[45];
        int index = firstVisible;
        int shown = 0;
        for (; index < length && shown < maxRows; index++) {
            // Only rows with their visibleMask bit set are counted toward maxRows and drawn.
            if ((visibleMask & 1 << index) != 0) {
                shown++;
                int rowHeight;
                if (index == selection) {
                    // The font number also picks the colour: 0 and 4 share one colour, 1 and 5
                    // another, and 2, 3, 6, 7 and 8 each have their own; any other number keeps
                    // the current colour.
                    if (selectedFont != 0 && selectedFont != 4) {
                        if (selectedFont != 1 && selectedFont != 5) {
                            if (selectedFont == 2) {
                                Sprite.getInstance().setColor(255);
                            } else if (selectedFont == 3) {
                                Sprite.getInstance().setColor(12303291);
                            } else if (selectedFont == 6) {
                                Sprite.getInstance().setColor(13421772);
                            } else if (selectedFont == 7) {
                                Sprite.getInstance().setColor(16095496);
                            } else if (selectedFont == 8) {
                                Sprite.getInstance().setColor(3324163);
                            }
                        } else {
                            Sprite.getInstance().setColor(16711680);
                        }
                    } else {
                        Sprite.getInstance().setColor(16777215);
                    }
                    TextRenderer.setFont(Game.fonts[selectedFont]);
                    rowHeight = TextRenderer.getLineHeight();
                } else if (index != selection - 1 && index != selection + 1) {
                    if (otherFont != 0 && otherFont != 4) {
                        if (otherFont != 1 && otherFont != 5) {
                            if (otherFont == 2) {
                                Sprite.getInstance().setColor(255);
                            } else if (otherFont == 3) {
                                Sprite.getInstance().setColor(12303291);
                            } else if (otherFont == 6) {
                                Sprite.getInstance().setColor(13421772);
                            } else if (otherFont == 7) {
                                Sprite.getInstance().setColor(16095496);
                            } else if (otherFont == 8) {
                                Sprite.getInstance().setColor(3324163);
                            }
                        } else {
                            Sprite.getInstance().setColor(16711680);
                        }
                    } else {
                        Sprite.getInstance().setColor(16777215);
                    }
                    TextRenderer.setFont(Game.fonts[otherFont]);
                    rowHeight = TextRenderer.getLineHeight();
                } else {
                    if (nearFont != 0 && nearFont != 4) {
                        if (nearFont != 1 && nearFont != 5) {
                            if (nearFont == 2) {
                                Sprite.getInstance().setColor(255);
                            } else if (nearFont == 3) {
                                Sprite.getInstance().setColor(12303291);
                            } else if (nearFont == 6) {
                                Sprite.getInstance().setColor(13421772);
                            } else if (nearFont == 7) {
                                Sprite.getInstance().setColor(16095496);
                            } else if (nearFont == 8) {
                                Sprite.getInstance().setColor(3324163);
                            }
                        } else {
                            Sprite.getInstance().setColor(16711680);
                        }
                    } else {
                        Sprite.getInstance().setColor(16777215);
                    }
                    TextRenderer.setFont(Game.fonts[nearFont]);
                    rowHeight = TextRenderer.getLineHeight();
                }
                TextRenderer.loadString(menuTable[table][index], scratchText);
                scratchText.toString().equals("更多游戏");
                if (index == selection) {
                    // Only the selected row wraps. Example: anchor 17 with screenWidth 320 and x
                    // 150 wraps at (320 - 150) << 1 = 340; other anchors wrap at screenWidth -
                    // offset.
                    int wrapWidth = Game.screenWidth - offset;
                    if (anchor == 17) {
                        wrapWidth = Game.screenWidth - x << 1;
                    }
                    wrapOffsets = TextRenderer.wrapText(scratchText, wrapOffsets, wrapWidth, (short) 124);
                    rowHeight = TextRenderer.getLineHeight() * wrapOffsets[0];
                }
                // On screen 0 a row whose enabledMask bit is clear is skipped and y does not
                // advance, so the remaining rows close up.
                if (screen == 0) {
                    if ((enabledMask & 1 << index) != 0) {
                        if (index == selection) {
                            if (wrapOffsets[0] > 1) {
                                g.setColor(16777215);
                                TextRenderer.drawWrapped(scratchText, wrapOffsets, 1, wrapOffsets[0], x, y, anchor);
                            } else if (scratchText.toString().equals("更多游戏")) {
                                System.out.println(textMore + "_string=++++" + scratchText);
                                System.out.println(textMore + "_string=======" + scratchText);
                                // The row whose text equals the fixed literal is drawn as
                                // textMore, in colour 65280 when selected.
                                Sprite.getInstance().setColor(65280);
                                TextRenderer.drawText(textMore, x, y, anchor);
                            } else {
                                TextRenderer.drawText(scratchText, x, y, anchor);
                            }
                        } else if (scratchText.toString().equals("更多游戏")) {
                            System.out.println(textMore + "_string=++++" + scratchText);
                            System.out.println(textMore + "_string=======" + scratchText);
                            Sprite.getInstance().setColor(16777215);
                            TextRenderer.drawText(textMore, x, y, anchor);
                        } else {
                            TextRenderer.drawText(scratchText, x, y, anchor);
                        }
                        y += rowHeight;
                    }
                } else if (table != 11 && table != 12) {
                    if (index == selection) {
                        if (wrapOffsets[0] > 1) {
                            g.setColor(16777215);
                            TextRenderer.drawWrapped(scratchText, wrapOffsets, 1, wrapOffsets[0], x, y, anchor);
                        } else {
                            TextRenderer.drawText(scratchText, x, y, anchor);
                        }
                    } else {
                        TextRenderer.drawText(scratchText, x, y, anchor);
                    }
                    // locked entries get a lock icon beside them
                    if ((enabledMask & 1 << index) == 0) {
                        // The lock sits 8 px left of x for anchor 20, 8 px right of x for anchor
                        // 24, and 16 px past the text's right half for anchor 17.
                        if (anchor == 20) {
                            lockX = x - 8;
                        } else if (anchor == 24) {
                            lockX = x + 8;
                        } else if (anchor == 17) {
                            lockX = x + (TextRenderer.measureWidth(scratchText) >> 1) + 16;
                        }
                        lockSprite.draw(13, lockX, y + (TextRenderer.getLineHeight() >> 1), 0);
                    }
                    y += rowHeight;
                } else {
                    if (index == selection) {
                        if (wrapOffsets[0] > 1) {
                            g.setColor(16777215);
                            TextRenderer.drawWrapped(scratchText, wrapOffsets, 1, wrapOffsets[0], x, y, anchor);
                        } else {
                            TextRenderer.drawText(scratchText, x, y, anchor);
                        }
                    } else {
                        // For tables 11 and 12, unselected rows below rowLimit use otherFont and
                        // the rest nearFont, which sets apart the levels past the unlocked count.
                        if (index < rowLimit) {
                            if (otherFont != 0 && otherFont != 4) {
                                if (otherFont != 1 && otherFont != 5) {
                                    if (otherFont == 2) {
                                        Sprite.getInstance().setColor(255);
                                    } else if (otherFont == 3) {
                                        Sprite.getInstance().setColor(12303291);
                                    } else if (otherFont == 6) {
                                        Sprite.getInstance().setColor(13421772);
                                    } else if (otherFont == 7) {
                                        Sprite.getInstance().setColor(16095496);
                                    } else if (otherFont == 8) {
                                        Sprite.getInstance().setColor(3324163);
                                    }
                                } else {
                                    Sprite.getInstance().setColor(16711680);
                                }
                            } else {
                                Sprite.getInstance().setColor(16777215);
                            }
                            TextRenderer.setFont(Game.fonts[otherFont]);
                        } else {
                            if (nearFont != 0 && nearFont != 4) {
                                if (nearFont != 1 && nearFont != 5) {
                                    if (nearFont == 2) {
                                        Sprite.getInstance().setColor(255);
                                    } else if (nearFont == 3) {
                                        Sprite.getInstance().setColor(12303291);
                                    } else if (nearFont == 6) {
                                        Sprite.getInstance().setColor(13421772);
                                    } else if (nearFont == 7) {
                                        Sprite.getInstance().setColor(16095496);
                                    } else if (nearFont == 8) {
                                        Sprite.getInstance().setColor(3324163);
                                    }
                                } else {
                                    Sprite.getInstance().setColor(16711680);
                                }
                            } else {
                                Sprite.getInstance().setColor(16777215);
                            }
                            TextRenderer.setFont(Game.fonts[nearFont]);
                        }
                        TextRenderer.drawText(scratchText, x, y, anchor);
                    }
                    y += rowHeight;
                }
            }
        }
        // Height advanced from startY; renderStartMenu places its lower arrow with it.
        return y - startY;
    }

    /**
     * Tiles sprite 42 frame frame every step px from x while a whole tile still fits, then draws
     * one last tile flush with x + width. Example: width 80, step 16 and x 0 draw at 0, 16, 32 and
     * 48, then at 64.
     */
    public static final void drawRepeat(int width, int step, int x, int y, int frame) {
        Sprite sprite = GameData.sprites[42];
        for (int px = x; px + step < width + x; px += step) {
            sprite.draw(frame, px, y, 0);
        }
        sprite.draw(frame, width + x - step, y, 0);
    }

    /**
     * Reveals the story one character per frame. Confirm, or no pending text, jumps to screen 4
     * and clears Game.lastCompletedLevel.
     */
    public static final void updateStoryText() {
        if (pendingTextId == -1 || GameScreen.isPressed(4144)) {
            clearScreen();
            setScreen(4);
            Game.lastCompletedLevel = -1;
            return;
        }
        // The text is reloaded each call because renderStoryText loads label 5 into the same
        // buffer after drawing.
        TextRenderer.loadString(pendingTextId, scratchText);
        // reveal one more character, skipping spaces
        if (caretPos < scratchText.length) {
            caretPos++;
            while (scratchText.charAt(caretPos) == ' ') {
                caretPos++;
            }
        }
        lineEnds[0] = 0;
        int line;
        // Lines the caret has fully passed are copied whole. The entry after them ends at the
        // caret, and lineEnds[0] counts it too, so the line being revealed is drawn.
        for (line = 1; caretPos > lineOffsets[line] && line < lineOffsets[0] + 1; line++) {
            lineEnds[0] = (short) line;
            lineEnds[line] = lineOffsets[line];
        }
        lineEnds[line] = caretPos;
        lineEnds[0] = (short) line;
    }

    /**
     * Draws the revealed part of the story from lineEnds, centred on the screen, over the backdrop
     * and top bar, with label 5.
     */
    public static final void renderStoryText(GraphicsWrapper g) {
        drawBackdrop(true);
        drawTopBar(true);
        TextRenderer.loadString(pendingTextId, scratchText);
        g.setColor(16777215);
        TextRenderer.drawWrapped(scratchText, lineEnds, 1, lineEnds[0], Game.screenWidth >> 1, Game.screenHeight >> 1, 3);
        g.setColor(16711680);
        BattleScreen.drawText(TextRenderer.loadString(5, scratchText), true, 4, false, false, 0);
    }

    /**
     * The 32 mask continues into state 6; back returns to the pause menu.
     */
    public static final void handleInfoPrompt() {
        if (GameScreen.isPressed(32)) {
            Game.setState(6);
            return;
        }
        if (GameScreen.isPressed(524352)) {
            clearScreen();
            setScreen(3);
        }
    }

    /**
     * Screen 19 frame: text 467 from the wrap setScreen(19) stored, centred, with labels 13 and 14
     * on a cleared screen.
     */
    public static final void renderInfoPanel(GraphicsWrapper g) {
        clearRect(g, -671088640, 0, 0, Game.screenWidth, Game.screenHeight);
        scratchText = TextRenderer.loadString(467, scratchText);
        g.setColor(16095496);
        TextRenderer.setFont(Game.fonts[0]);
        g.setColor(16777215);
        TextRenderer.drawWrapped(scratchText, wrapOffsets, 1, wrapOffsets[0], Game.screenWidth >> 1, Game.screenHeight >> 1, 3);
        g.setColor(16711680);
        BattleScreen.drawText(TextRenderer.loadString(13, scratchText), true, 4, true, true, 0);
        BattleScreen.drawText(TextRenderer.loadString(14, scratchText), false, 4, true, true, 0);
    }

    /**
     * The 32 mask restarts the board and enters state 10; back returns to the pause menu.
     */
    public static final void handleRestartPrompt() {
        if (GameScreen.isPressed(32)) {
            Board.initRound();
            Game.setState(10);
            return;
        }
        if (GameScreen.isPressed(524352)) {
            clearScreen();
            setScreen(3);
        }
    }

    /**
     * Draws textRestart at (130, 140) with anchor 36.
     */
    public static final void drawRestartNotice(GraphicsWrapper g) {
        new TextBuffer();
        g.setColor(16777215);
        TextBuffer text = textRestart;
        g.setColor(16777215);
        TextRenderer.drawText(text, 130, 140, 36);
    }

    /**
     * Screen 21 frame: a cleared screen, textRestart through drawRestartNotice, and labels 13 and
     * 14.
     */
    public static final void renderRestartPrompt(GraphicsWrapper g) {
        clearRect(g, -671088640, 0, 0, Game.screenWidth, Game.screenHeight);
        scratchText = TextRenderer.loadString(341, scratchText);
        g.setColor(16095496);
        TextRenderer.setFont(Game.fonts[0]);
        g.setColor(16777215);
        drawRestartNotice(g);
        g.setColor(16711680);
        BattleScreen.drawText(TextRenderer.loadString(13, scratchText), true, 4, true, true, 0);
        BattleScreen.drawText(TextRenderer.loadString(14, scratchText), false, 4, true, true, 0);
    }

    /**
     * Only the graphics argument is used: the whole screen is filled with colour 0.
     */
    public static final void clearRect(GraphicsWrapper g, int color, int x, int y, int width, int height) {
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Asks for confirmation before screen 15 or a resumed level. With a ready dialog, its listener
     * acts later; otherwise the action for dialogTarget runs at once. In both cases track 31
     * restarts in states 5, 6, 11 and 12 when sound is on, and dialogOpen ends false.
     */
    public static final void showDialog() {
        dialogOpen = true;
        // onConfirm opens screen 15 while dialogPending is false; otherwise it resumes boards 0 to
        // 14 into screen 8 and clears dialogPending. onCancel only restarts the music.
        if (dialog.isReady()) {
            dialog.show(Display.getDisplay(Settings.getMidlet()), GameScreen.getInstance(), -6, -7, "", new Dialog.Listener() {
                public final void onConfirm() {
                    if (!GameMenu.dialogPending) {
                        GameMenu.clearScreen();
                        GameMenu.setScreen(15);
                    } else {
                        if (Game.lastCompletedLevel >= 0 && Game.lastCompletedLevel < 15) {
                            GameMenu.clearScreen();
                            Board.isMember = false;
                            Board.isLoggedIn = false;
                            Board.selectedIndex = Game.lastCompletedLevel;
                            int musicTrack;
                            if ((musicTrack = Board.getLevelSetting(Board.selectedIndex, 16)) != -1) {
                                TextRenderer.playSfx(musicTrack);
                            }
                            SequencePlayer.startSequence(Board.getLevelSetting(Board.selectedIndex, 10), true);
                            GameMenu.setScreen(8);
                        }
                        GameMenu.dialogPending = false;
                    }
                    if (Game.sfxOn && (Game.state == 6 || Game.state == 11 || Game.state == 12 || Game.state == 5)) {
                        Game.player.stop();
                        Game.player.setLoop(-1);
                        if (Settings.getVolume() < 100) {
                            Game.player.setVolume(Settings.getVolume());
                        }
                        Game.player.play(31);
                    }
                    GameMenu.dialogOpen = false;
                }

                public final void onCancel() {
                    if (Game.sfxOn && (Game.state == 6 || Game.state == 11 || Game.state == 12 || Game.state == 5)) {
                        Game.player.stop();
                        Game.player.setLoop(-1);
                        if (Settings.getVolume() < 100) {
                            Game.player.setVolume(Settings.getVolume());
                        }
                        Game.player.play(31);
                    }
                    GameMenu.dialogOpen = false;
                }
            }, appTitle, false, 320, 240, -1, -2);
            return;
        }
        // Without a ready dialog, dialogTarget 1 opens screen 15 and 2 resumes the saved level for
        // boards 0 to 14.
        if (dialogTarget == 1) {
            clearScreen();
            setScreen(15);
        }
        if (dialogTarget == 2 && Game.lastCompletedLevel >= 0 && Game.lastCompletedLevel < 15) {
            clearScreen();
            Board.isMember = false;
            Board.isLoggedIn = false;
            Board.selectedIndex = Game.lastCompletedLevel;
            int musicTrack;
            if ((musicTrack = Board.getLevelSetting(Board.selectedIndex, 16)) != -1) {
                TextRenderer.playSfx(musicTrack);
            }
            SequencePlayer.startSequence(Board.getLevelSetting(Board.selectedIndex, 10), true);
            setScreen(8);
        }
        if (Game.sfxOn && (Game.state == 6 || Game.state == 11 || Game.state == 12 || Game.state == 5)) {
            Game.player.stop();
            Game.player.setLoop(-1);
            if (Settings.getVolume() < 100) {
                Game.player.setVolume(Settings.getVolume());
            }
            Game.player.play(31);
        }
        dialogOpen = false;
    }

    /**
     * Shows Game.sms with Game.sendingText, starts a new connector with connectTries, and waits on
     * the calling thread until PayStatus.isFinished is true, checking once per second. It then
     * puts GameScreen back on the display and returns PayStatus.ok. Called from update, so update
     * does not return until the wait ends.
     */
    public static final boolean connectServer() {
        System.out.println("--------------------------------------");
        System.out.println("-------connectServer()--------------");
        System.out.println("--------------------------------------");
        Game.sms.setText(Game.sendingText);
        Display.getDisplay(Settings.getMidlet()).setCurrent(Game.sms);
        // Each call replaces the connector created when the class loaded.
        connector = new PayStatus(Settings.getMidlet());
        connector.start(connectTries);
        // block until the payment request has finished
        while (!PayStatus.isFinished) {
            // An interrupt only shortens one wait; the loop checks isFinished again.
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {}
        }
        Display.getDisplay(Settings.getMidlet()).setCurrent(GameScreen.getInstance());
        return PayStatus.ok;
    }

    /**
     * Reads /xjoy.txt line by line in a fixed order. Lines 1 and 3 are skipped, lines 2 and 4
     * become appTitle and linkUrl, lines 5 to 11 are read and discarded, and the rest fill the
     * text fields in turn. Inserting a line shifts every later field. A short file yields a null
     * line, and the resulting exception leaves the remaining fields unset.
     */
    public static final void initPromoText() {
        InputStream stream = null;
        try {
            // The resource is read through String's class, so the leading slash names the root of
            // the application's resources.
            stream = "".getClass().getResourceAsStream("/xjoy.txt");
            readLine(stream);
            appTitle = readLine(stream);
            readLine(stream);
            linkUrl = readLine(stream);
            char[] chars = readLine(stream).toCharArray();
            new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textUse = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textGame = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textTitle = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textBar = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textHint = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelA = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelB = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelC = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelD = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelE = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelF = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelG = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelH = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelI = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelJ = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelK = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelL = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelM = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelN = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelO = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelP = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelQ = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelR = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelS = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelT = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelU = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelV = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelW = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelX = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelY = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelZ = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelAA = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textMore = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelAB = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelAC = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textRestart = new TextBuffer(chars, 0, chars.length);
            chars = readLine(stream).toCharArray();
            textLabelAD = new TextBuffer(chars, 0, chars.length);
            return;
        } catch (Exception e) {
            System.out.println(" error: initPromoText");
            return;
        } finally {
            try {
                // The close runs even after a failure; a missing resource leaves stream null, and
                // the close then throws into its own empty catch.
                stream.close();
            } catch (Exception e) {}
        }
    }

    // Reads one line (without CR/LF) and decodes it as UTF-8
    public static final String readLine(InputStream stream) throws IOException {
        // Returns the decoded line, an empty string for an empty line that ends with LF, null at
        // the end of the stream when no bytes were read, and "x" if reading throws. A last line
        // without LF is still returned, and a line that fails to decode gives null.
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int read;
            // LF (10) ends a line and CR (13) is dropped, so both line ending styles give the same
            // text.
            while ((read = stream.read()) != -1 && read != 10) {
                if (read != 13) {
                    buffer.write(read);
                }
            }
            buffer.close();
            byte[] bytes;
            if ((bytes = buffer.toByteArray()).length > 0) {
                return decodeUtf(bytes);
            }
            if (read != -1) {
                return "";
            }
            return null;
        } catch (Exception e) {
            return "x";
        }
    }

    // Prefixes the length so DataInputStream.readUTF can decode the bytes
    public static final String decodeUtf(byte[] bytes) {
        // null in gives null out; a decode failure also gives null.
        if (bytes == null) {
            return null;
        }
        try {
            int length = bytes.length;
            byte[] data = new byte[length + 2];
            // The two bytes are the big-endian length readUTF expects. Example: 5 bytes get the
            // header 0, 5, and readUTF then decodes exactly those 5 bytes as modified UTF-8.
            data[0] = (byte) (length >>> 8);
            data[1] = (byte) length;
            System.arraycopy(bytes, 0, data, 2, length);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(stream);
            return input.readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets exitFlag, asks the platform to open url, then calls SDKMIDlet.c() and notifyDestroyed
     * on the MIDlet. Any exception ends the sequence at that point without a report.
     */
    public static final void openUrl(String url) {
        try {
            exitFlag = true;
            ((MIDlet) Settings.getMidlet()).platformRequest(url);
            SDKMIDlet.c();
            ((MIDlet) Settings.getMidlet()).notifyDestroyed();
            return;
        } catch (Exception e) {
            return;
        }
    }
}

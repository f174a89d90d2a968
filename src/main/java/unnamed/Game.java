/*
 * Runs a MIDlet game as a tick-driven state machine, with nearly all shared data held in static
 * fields: screen layout, options, saved progress, loading progress, a small animation player and a
 * cheat-code detector. Each tick, update reacts to canvas resizing, cheat digits and pending menu
 * music, then plays the intro cutscene or dispatches on state. paint draws the matching screen and
 * then the cheat overlay. setState runs cleanup for the state being left and setup for the next
 * before storing it, and loading states advance one stage per tick only when the marker animation
 * allows it. Progress is packed into a fixed sequence of ints and booleans in an 80-byte buffer
 * and written to record slot 1.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Only the intro tables, intro images, inCutscene and lastTime are per instance; every other field
 * is static and read or written directly by the other classes.
 */
public final class Game {
	public static String version;
	/**
	 * These initializers run before the static block at the end of the class, which derives every
	 * layout field from them.
	 */
	public static int screenWidth = Settings.getScreenWidth();
	public static int screenHeight = Settings.getScreenHeight();
	public static int offsetX = 0;
	/**
	 * updateScreenSize resets this to 22 before recomputing usableHeight.
	 */
	public static int topBarHeight = 22;
	public static int usableWidth;
	public static int usableHeight;
	/**
	 * Counts 24-pixel tiles, rounded up, plus one spare column; rowCount does the same vertically.
	 */
	public static int columnCount;
	public static int rowCount;
	public static int gridWidth;
	public static int gridHeight;
	public static int rightEdge;
	public static int rightButtonX;
	public static int menuX;
	public static int hudRightX;
	/**
	 * Number of 29-pixel rows that fit between y 75 and 20 pixels above the bottom; for height 240
	 * this is (240 - 95) / 29 = 5.
	 */
	public static int rowsPerScreen;
	public static int rowsHeight;
	public static int bottomY;
	public static int panelX;
	/**
	 * Assigned only in the static block, so updateLayout reuses the same 35 on every resize.
	 */
	public static int buttonSize;
	public static int bottomBarY;
	public static int footerY;
	public static int wideWidth;
	public static int thirdHeight;
	public static int scrollTop;
	public static int sideX;
	public static int bottomTextY;
	public static short halfHeightOffset;
	public static int leftPanelX;
	public static int rightPanelX;
	public static Player player;
	public static GameScreen canvas;
	public static Font smallFont;
	public static Font mediumFont;
	public static Font largeFont;
	/**
	 * All nine entries get the same system font in init; indexes 0, 1, 4 and 5 are read here.
	 */
	public static Object[] fonts;
	public static TextBuffer textBuffer;
	/**
	 * Numbers 0 to 15 drive both update and paint; 14 appears only in setState, and states 0, 3
	 * and 14 paint nothing beyond the cleared screen.
	 */
	public static int state;
	/**
	 * Read when entering state 9 to choose menu screen 18 or 5.
	 */
	public static boolean missionWon;
	/**
	 * Canvas size from the latest updateScreenSize call; clearScreen fills exactly this area.
	 */
	private static int lastWidth;
	private static int lastHeight;
	/**
	 * Counts loading steps from 0 up to loadingStageCount; the loading bar, the marker animation
	 * and loadStep all key off it.
	 */
	public static int loadingStage;
	public static int loadingStageCount;
	public static int stageTimer;
	public static int tickCounter;
	/**
	 * Timestamp the timed splash states (1, 2 and 3) measure against.
	 */
	private static long stateStartTime;
	/**
	 * Screen x of the loading marker; resetLoading puts it back at 42, the left end of the clipped
	 * bar.
	 */
	public static int loadingMarkerX;
	/**
	 * Set by updateLoadingAnimation while a stage's animation must finish before the next load
	 * step may run.
	 */
	public static boolean isBlocked;
	/**
	 * Highest level index reached in each campaign; -1 for the second campaign means none yet.
	 */
	public static int maxLevelFirstCampaign;
	public static int maxLevelSecondCampaign;
	public static int bestScoreTier;
	public static int lastCompletedLevel;
	public static boolean orderLinesOn;
	public static boolean sfxOn;
	public static boolean battleMusic;
	public static boolean peaceful;
	public static int alertFrame;
	public static int battleFrame;
	/**
	 * Starts at 120, and 0 asks the next update to start looping menu track 31, after which it
	 * becomes -1.
	 */
	public static int menuMusicTrigger;
	public static boolean vibrationOn;
	public static boolean hintsOn;
	public static boolean introDone;
	/**
	 * -1 until state 3 or the language menu loads a language; it is also saved with the progress.
	 */
	public static int language;
	public static int promptBlinkCounter;
	public static boolean introStarted;
	public static int introProgress;
	public static boolean fogOfWar;
	/**
	 * Current row of animScript during the story phase of the intro.
	 */
	public static int sequenceIndex;
	/**
	 * Read by the constructor while building animScript, after the static block has set it to 40.
	 */
	public static int defaultDuration;
	/**
	 * Lane x positions used by paintIntro, relative to the (32, 50) translation it applies.
	 */
	public int[] lanePositions;
	public int[] laneYOffsets;
	public int[] laneTypes;
	/**
	 * paintIntro reads each row's first six columns as three (kind, value) pairs, one per lane.
	 */
	public int[][] animScript;
	public static boolean isStarted;
	/**
	 * While true, update and paint run only the intro phases selected by showLogo, showTitle and
	 * showStory.
	 */
	public boolean inCutscene;
	public static boolean showLogo;
	public static boolean showTitle;
	public static boolean showStory;
	/**
	 * Fixed 320 by 240 area the intro fills, whatever the real screen size.
	 */
	public static int designWidth;
	public static int designHeight;
	/**
	 * A negative value means the logo timer has not started yet.
	 */
	public long lastTime;
	/**
	 * Together with update, makes sequenceIndex advance once every second tick: 1 goes to 2, then
	 * 3 resets it to 1 and advances.
	 */
	public static int subFrame;
	public ImageHolder logoImage;
	public ImageHolder titleImage;
	public ImageHolder storyImage;
	public ImageHolder iconImage;
	public ImageHolder bulletImage;
	public ImageHolder[] unitImages;
	private static int saveSlot;
	/**
	 * 80 bytes hold the 76 bytes saveGame writes; loadGame replaces this array with the record it
	 * reads.
	 */
	private static byte[] saveBuffer;
	private static int saveBufferPos;
	public static int savedProgress;
	public static ImageHolder helpImage;
	public static ImageHolder infoImage;
	/**
	 * Created in init with the midlet, the canvas and a 128 by 160 size.
	 */
	public static ScreenPainter sms;
	/**
	 * While set, paint shows only sendingText on black and returns before any other drawing.
	 */
	public static boolean smsSending;
	public static String sendingText;
	public static Notifier helper;
	public static boolean exitRequested;
	public static boolean continuePressed;
	public static int animSequence;
	public static int animSprite;
	public static int animStep;
	public static int animTimer;
	public static int animFlags;
	/**
	 * Six digit strings matched against recent key presses; entry i toggles bit i of cheatMask.
	 */
	public static TextBuffer[] cheatCodes;
	public static TextBuffer[] cheatNames;
	public static boolean cheatsEnabled;
	/**
	 * Ring buffer of the last ten digit characters; keyBufferPos is the next slot to write.
	 */
	public static char[] keyBuffer;
	public static int keyBufferPos;
	public static int cheatMessageTimer;
	/**
	 * Bit i set means cheat i is on; isCheatActive also requires cheatsEnabled.
	 */
	public static int cheatMask;

	/**
	 * Builds the intro animation tables and keeps the canvas; everything else waits for start and
	 * init.
	 */
	public Game(GameScreen screen) {
		final int[] offsets = { 16, 12, 2, -8, -12 };
		// Three lanes at x 35, 88 and 140; kinds 3 and 4 pin a lane's drawing to the first or last
		// of these.
		this.lanePositions = new int[] { 35, 88, 140 };
		this.laneYOffsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
		// Codes compared by paintIntro for kind-5 entries: 18 draws the icon, 15 unit image 5, -2
		// the bullet and 0 nothing.
		this.laneTypes = new int[] { 18, 15, -2, 0 };
		// Row entries refer to laneYOffsets and laneTypes by value. paintIntro compares values
		// against laneTypes, so changing those arrays changes which image a row draws.
		this.animScript = new int[][] {
				new int[] { 2, this.laneYOffsets[6], 0, this.laneYOffsets[6], 1,
						this.laneYOffsets[6], 500 },
				new int[] { 2, this.laneYOffsets[2], 0, this.laneYOffsets[2], 1,
						this.laneYOffsets[2], Game.defaultDuration },
				new int[] { 2, this.laneYOffsets[1], 0, this.laneYOffsets[1], 1,
						this.laneYOffsets[1], Game.defaultDuration },
				new int[] { 2, this.laneYOffsets[0], 0, this.laneYOffsets[0], 1,
						this.laneYOffsets[0], Game.defaultDuration, 2 },
				new int[] { -1, this.laneTypes[0], -1, this.laneTypes[0], -1,
						this.laneTypes[0], Game.defaultDuration },
				new int[] { -1, this.laneTypes[0], 5, this.laneTypes[0], -1,
						this.laneTypes[0], Game.defaultDuration },
				new int[] { -1, this.laneTypes[0], 5, this.laneTypes[1], -1,
						this.laneTypes[0], Game.defaultDuration },
				new int[] { -1, this.laneTypes[0], 5, this.laneTypes[2], -1,
						this.laneTypes[0], Game.defaultDuration },
				new int[] { -1, this.laneTypes[0], 5, this.laneTypes[3], -1,
						this.laneTypes[0], Game.defaultDuration },
				new int[] { -1, this.laneTypes[0], 5, this.laneTypes[0], -1,
						this.laneTypes[0], Game.defaultDuration },
				new int[] { -1, this.laneTypes[0], 5, this.laneTypes[1], 5,
						this.laneTypes[0], Game.defaultDuration, 1 },
				new int[] { -1, this.laneTypes[0], 5, this.laneTypes[2], 5,
						this.laneTypes[1], Game.defaultDuration },
				new int[] { 5, this.laneTypes[0], 5, this.laneTypes[3], 5,
						this.laneTypes[2], Game.defaultDuration },
				new int[] { 5, this.laneTypes[1], 5, this.laneTypes[0], 5,
						this.laneTypes[3], Game.defaultDuration },
				new int[] { 5, this.laneTypes[2], 5, this.laneTypes[1], 5,
						this.laneTypes[0], Game.defaultDuration },
				new int[] { 5, this.laneTypes[3], 5, this.laneTypes[2], 5,
						this.laneTypes[1], Game.defaultDuration },
				new int[] { 5, this.laneTypes[0], 5, this.laneTypes[3], 5,
						this.laneTypes[2], Game.defaultDuration },
				new int[] { 5, this.laneTypes[1], 5, this.laneTypes[0], 5,
						this.laneTypes[3], Game.defaultDuration },
				new int[] { 5, this.laneTypes[2], 2, this.laneYOffsets[0], 5,
						this.laneTypes[0], Game.defaultDuration },
				new int[] { 5, this.laneTypes[3], 2, this.laneYOffsets[1], 5,
						this.laneTypes[1], Game.defaultDuration },
				new int[] { 5, this.laneTypes[0], 2, this.laneYOffsets[2], 5,
						this.laneTypes[2], Game.defaultDuration },
				new int[] { 5, this.laneTypes[1], 2, this.laneYOffsets[3], 5,
						this.laneTypes[3], Game.defaultDuration },
				new int[] { 5, this.laneTypes[2], 2, this.laneYOffsets[4], 5,
						this.laneTypes[0], Game.defaultDuration },
				new int[] { 5, this.laneTypes[3], 2, this.laneYOffsets[5], 5,
						this.laneTypes[1], Game.defaultDuration },
				new int[] { 3, this.laneYOffsets[0], 2, this.laneYOffsets[6], 5,
						this.laneTypes[2], Game.defaultDuration },
				new int[] { 3, this.laneYOffsets[1], 2, this.laneYOffsets[6], 5,
						this.laneTypes[3], Game.defaultDuration },
				new int[] { 3, this.laneYOffsets[2], 2, this.laneYOffsets[6], 5,
						this.laneTypes[0], Game.defaultDuration },
				new int[] { 3, this.laneYOffsets[3], 2, this.laneYOffsets[6], 5,
						this.laneTypes[1], Game.defaultDuration },
				new int[] { 3, this.laneYOffsets[4], 2, this.laneYOffsets[6], 5,
						this.laneTypes[2], Game.defaultDuration },
				new int[] { 3, this.laneYOffsets[5], 2, this.laneYOffsets[6], 5,
						this.laneTypes[3], Game.defaultDuration },
				new int[] { 4, this.laneYOffsets[0], 2, this.laneYOffsets[6], 3,
						this.laneYOffsets[6], Game.defaultDuration },
				new int[] { 4, this.laneYOffsets[1], 2, this.laneYOffsets[6], 3,
						this.laneYOffsets[6], Game.defaultDuration },
				new int[] { 4, this.laneYOffsets[2], 2, this.laneYOffsets[6], 3,
						this.laneYOffsets[6], Game.defaultDuration },
				new int[] { 4, this.laneYOffsets[6], 2, this.laneYOffsets[6], 3,
						this.laneYOffsets[6], 1000 } };
		// The intro runs first; update and paint stay in it until the story rows finish.
		this.inCutscene = true;
		this.lastTime = -1L;
		// Indexed by an animScript kind, so only kinds 2 to 5 reach this array.
		this.unitImages = new ImageHolder[6];
		Game.canvas = screen;
	}

	/**
	 * Marks the game started and leaves the cutscene, loads the two splash images, then enters
	 * state 0 so the next update calls init.
	 */
	public final void start() {
		Game.isStarted = true;
		this.inCutscene = false;
		GameMenu.initPromoText();
		// inCutscene was cleared on the line before, so this branch is taken and the splash images
		// are loaded.
		if (!this.inCutscene) {
			this.loadSplashImages();
		}
		this.setState(0);
	}

	/**
	 * Images 17 and 16 are what states 1 and 2 paint centered on the screen.
	 */
	public final void loadSplashImages() {
		Game.helpImage = DataReader.loadImage(17);
		Game.infoImage = DataReader.loadImage(16);
	}

	/**
	 * Called on every tick of state 3 so the splash images can be collected.
	 */
	public final void releaseSplashImages() {
		Game.helpImage = null;
		Game.infoImage = null;
	}

	/**
	 * Draws one of three intro phases on a black 320 by 240 area: the logo, the logo with the
	 * title image at the bottom, or the story image with lane sprites taken from the current
	 * animScript row.
	 */
	public final void paintIntro(final GraphicsWrapper graphics) {
		if (Game.showLogo) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, Game.designWidth, Game.designHeight);
			graphics.drawImage(this.logoImage, Game.designWidth >> 1,
					Game.designHeight >> 1, 3);
		} else if (Game.showTitle) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, Game.designWidth, Game.designHeight);
			graphics.drawImage(this.logoImage, Game.designWidth >> 1,
					Game.designHeight >> 1, 3);
			graphics.drawImage(this.titleImage, Game.designWidth >> 1,
					Game.designHeight, 33);
		} else if (Game.showStory) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, Game.designWidth, Game.designHeight);
			graphics.drawImage(this.storyImage, Game.designWidth >> 1,
					Game.designHeight >> 1, 3);
			// Lane x values and sprite y values are relative to this offset, which is undone after
			// the loop.
			graphics.translate(32, 50);
			for (int i = 0; i < 3; ++i) {
				// Kind -1 leaves the lane empty for this row.
				if (this.animScript[Game.sequenceIndex][i * 2] != -1) {
					int x = this.lanePositions[i];
					// Kind 3 always draws at lane 0's x 35 and kind 4 at lane 2's x 140, whichever
					// lane holds the entry.
					if (this.animScript[Game.sequenceIndex][i * 2] == 3) {
						x = this.lanePositions[0];
					} else if (this.animScript[Game.sequenceIndex][i * 2] == 4) {
						x = this.lanePositions[2];
					}
					// For kind 5 the value is a code from laneTypes instead of a y offset; code 0
					// draws nothing.
					if (this.animScript[Game.sequenceIndex][i * 2] == 5) {
						// Shifts lanes 1 and 2 one pixel left for the icon and bullet images.
						final int[] iconOffsets = { 0, -1, -1 };
						if (this.animScript[Game.sequenceIndex][i * 2 + 1] == this.laneTypes[0]) {
							graphics.drawImage(this.iconImage, x + iconOffsets[i], 73, 17);
						} else if (this.animScript[Game.sequenceIndex][i * 2 + 1] == this.laneTypes[1]) {
							graphics.drawImage(
									this.unitImages[this.animScript[Game.sequenceIndex][i * 2]],
									x, 100, 3);
						} else if (this.animScript[Game.sequenceIndex][i * 2 + 1] == this.laneTypes[2]) {
							graphics.drawImage(this.bulletImage, x + iconOffsets[i], 72, 17);
						}
					} else {
						// Any other kind draws unitImages[kind] at y value + 100; kind 2 with
						// value 16 lands at 116 here, 166 on screen.
						graphics.drawImage(
								this.unitImages[this.animScript[Game.sequenceIndex][i * 2]],
								x,
								this.animScript[Game.sequenceIndex][i * 2 + 1]
										+ 100, 3);
					}
				}
			}
			graphics.translate(-32, -50);
		}
	}

	/**
	 * Runs once from state 0: loads sprites, fonts, sound player, menus and resources, enters
	 * loading, sets progress defaults, then lets loadGame override them from the saved record.
	 */
	public final void init() {
		GameData.initSprites();
		version = "VERSION: "
				+ SDKMIDlet.a("MIDlet-Version");
		new TextBuffer(version);
		// Nine slots, each filled with the same font.
		Game.fonts = new Object[9];
		for (int i = 0; i < 9; ++i) {
			Game.fonts[i] = Font.getFont(0, 0, 8);
		}
		// The player gets a back reference to this game.
		Game.player = Player.getInstance();
		Game.player.game = this;
		GameMenu.init();
		MenuScreen.initSelection();
		GameData.loadInitialResources();
		GameData.refreshFlagBits();
		// With state at -1, the cleanup switch in setState matches no case when entering state 4.
		Game.state = -1;
		Game.sms = new ScreenPainter(Settings.getMidlet(),
				Game.canvas, 128, 160);
		this.setState(4);
		Game.loadingStage = 0;
		// Eleven steps, stages 0 to 10; state 4 moves on after the stage count reaches 11.
		Game.loadingStageCount = 11;
		Game.stageTimer = 0;
		// Defaults written before loadGame, which keeps them when no record exists.
		Game.maxLevelFirstCampaign = 0;
		Game.maxLevelSecondCampaign = -1;
		Game.bestScoreTier = 15;
		Game.lastCompletedLevel = -1;
		loadGame();
		initCheats();
		// Restarts the clock the timed states compare against.
		Game.stateStartTime = System.currentTimeMillis();
		updateLayout();
		// Sprite 18 with sequence 18 is the moving loading-marker animation.
		Game.animSprite = 18;
		setAnimation(18);
	}

	/**
	 * Returns the bytes DataReader holds for the given id.
	 */
	public final byte[] loadResource(int id) {
		return DataReader.loadBytes(id);
	}

	/**
	 * Runs every tick. The layout is rebuilt only when the canvas size changes, or when force is
	 * set.
	 */
	public static final void updateScreenSize(boolean force) {
		// Samples the canvas every call; the values also become the area clearScreen fills.
		Game.lastWidth = Game.canvas.getWidth();
		Game.lastHeight = Game.canvas.getHeight();
		if (Game.screenWidth != Game.lastWidth || Game.screenHeight != Game.lastHeight
				|| force) {
			Game.screenWidth = Game.lastWidth;
			Game.screenHeight = Game.lastHeight;
			// Fixed offsets are reset before the usable area is recomputed from the new size.
			Game.offsetX = 0;
			Game.topBarHeight = 22;
			Game.usableWidth = Game.screenWidth - Game.offsetX;
			Game.usableHeight = Game.screenHeight - Game.topBarHeight;
			updateLayout();
		}
	}

	/**
	 * Recomputes the positions derived from the screen size. buttonSize is set only in the static
	 * block and keeps its first value. For usableWidth
	 * 320, columnCount is (320 + 23) / 24 + 1 = 15 and gridWidth is 360, one column more than the
	 * width needs.
	 */
	public static final void updateLayout() {
		Game.columnCount = (Game.usableWidth + 24 - 1) / 24 + 1;
		Game.rowCount = (Game.usableHeight + 24 - 1) / 24 + 1;
		Game.gridWidth = Game.columnCount * 24;
		Game.gridHeight = Game.rowCount * 24;
		// Right-side positions for width 320: rightEdge 298, menuX 300, hudRightX 293, and panelX
		// 298 - 38 = 260.
		Game.rightEdge = Game.screenWidth - 22;
		Game.rightButtonX = Game.rightEdge + 0;
		Game.menuX = Game.screenWidth - 20;
		Game.hudRightX = Game.screenWidth - 27;
		Game.panelX = Game.rightEdge - 10 - 10 - 18;
		// With height 240 and buttonSize 35, bottomBarY is 210 and footerY is 205.
		Game.bottomBarY = Game.screenHeight + 5 - Game.buttonSize;
		Game.footerY = Game.screenHeight - Game.buttonSize;
		Game.wideWidth = Game.usableWidth + 64;
		Game.thirdHeight = Game.usableHeight / 3;
		Game.scrollTop = 64 - Game.topBarHeight;
		Game.sideX = Game.usableWidth - 40;
		Game.bottomTextY = Game.screenHeight - 20;
		// For height 240: 5 rows, rowsHeight 145, bottomY 75 + 145 - 29 + 16 = 207.
		Game.rowsPerScreen = (Game.screenHeight - 75 - 20) / 29;
		Game.rowsHeight = 29 * Game.rowsPerScreen;
		Game.bottomY = 75 + Game.rowsHeight - 29 + 16;
		// Stored as a short; for height 240 it is 80.
		Game.halfHeightOffset = (short) ((Game.screenHeight >> 1) - 40);
		Game.leftPanelX = (Game.screenWidth >> 1) - 30;
		Game.rightPanelX = (Game.screenWidth >> 1) + 30 + 5;
	}

	/**
	 * One game tick: a short sleep, resize check, cheat input, pending menu music, then either the
	 * intro or the handler for the current state, and last the exit request.
	 */
	public final void update(final long currentTimeMillis) {
		try {
			// A 5 ms pause on every tick; an interruption is ignored.
			Thread.sleep(5L);
		} catch (Exception ex) {
		}
		updateScreenSize(false);
		updateCheats();
		// menuMusicTrigger 0 starts looping track 31 once. Setting -1 stops it from restarting on every
		// tick. Volume is only lowered, never raised to 100.
		if (Game.sfxOn && Game.menuMusicTrigger == 0) {
			Game.player.setLoop(-1);
			if (Settings.getVolume() < 100) {
				Game.player.setVolume(Settings.getVolume());
			}
			Game.player.play(31);
			Game.menuMusicTrigger = -1;
		}
		// Each active intro phase returns before the state switch, so no state runs while one is
		// showing.
		if (this.inCutscene) {
			if (Game.showLogo) {
				// The first logo tick only records the time; 2000 ms later the title replaces the
				// logo.
				if (this.lastTime < 0L) {
					this.lastTime = currentTimeMillis;
				} else if (currentTimeMillis - this.lastTime > 2000L) {
					Game.showLogo = false;
					Game.showTitle = !Game.showLogo;
				}
				return;
			}
			if (Game.showTitle) {
				// The title waits here until keyPressed moves to the story.
				this.lastTime = 0L;
				return;
			}
			if (Game.showStory) {
				// animScript has 34 rows, so the last row is reached after 66 story ticks and the
				// next tick ends the cutscene.
				if (Game.sequenceIndex < this.animScript.length - 1) {
					if (++Game.subFrame == 3) {
						Game.subFrame = 1;
						++Game.sequenceIndex;
					}
				} else {
					// Leaving the intro enters loading directly.
					this.inCutscene = false;
					this.setState(4);
					Game.stateStartTime = -1L;
				}
				return;
			}
		}
		switch (Game.state) {
		case 0: {
			// init ends by entering state 4, so this case runs once.
			this.init();
			GameMenu.tickTimer();
			break;
		}
		case 1: {
			// The help screen shows for 3 seconds and the info screen for 6, both then moving to
			// state 3.
			if (currentTimeMillis - Game.stateStartTime > 3000L) {
				this.setState(3);
				break;
			}
			break;
		}
		case 2: {
			if (currentTimeMillis - Game.stateStartTime > 6000L) {
				this.setState(3);
				break;
			}
			break;
		}
		case 3: {
			// After 6 seconds from stateStartTime, language 0 is loaded in place of the current
			// one and state 4 begins with a fresh timestamp.
			this.releaseSplashImages();
			if (currentTimeMillis - Game.stateStartTime > 6000L) {
				TextRenderer.unloadLanguage(Game.language);
				TextRenderer.loadLanguage(0);
				Game.language = 0;
				this.setState(Game.state + 1);
				Game.stateStartTime = currentTimeMillis;
			}
			// True only on the tick that just switched to 4, so the collection runs once.
			if (Game.state == 4) {
				System.gc();
				break;
			}
			break;
		}
		case 4: {
			// The marker animation updates first so isBlocked is current for the load check below.
			updateLoadingAnimation();
			if (loadingStage == loadingStageCount) {
				++Game.stageTimer;
				// After the last stage, 40 more ticks pass before the sound prompt (state 5).
				if (Game.stageTimer == 40) {
					this.setState(Game.state + 1);
				}
			} else {
				// a load step runs only while the current animation does not hold the loading
				if ((!Game.isBlocked && Game.animSequence != 18)
						|| (Game.loadingStage % 3 != 0 && Game.loadingStage % 5 != 0)) {
					loadStep();
				}
			}
			// This is the only place that lets loadStep pass stage 5.
			if (loadingStage == 5 && GameScreen.isPressed(4112)) {
				Game.continuePressed = true;
			}
			break;
		}
		case 5: {
			updateSoundPrompt();
			break;
		}
		case 6: {
			if (GameMenu.musicReady) {
				GameMenu.musicReady = false;
			}
			GameMenu.update();
			if (GameMenu.dialogConfirmed) {
				GameMenu.dialogConfirmed = false;
				break;
			}
			break;
		}
		case 7: {
			updateGame();
			break;
		}
		case 8: {
			GameMenu.update();
			break;
		}
		case 9: {
			GameMenu.update();
			break;
		}
		case 10: {
			// Loads the selected level in stages, with the same gating as state 4.
			updateLoadingAnimation();
			// Stages 1, 2, 4, 7 and 8 load whatever the animation is doing. Stages 0, 3, 5, 6, 9
			// and 10 wait until the marker has finished moving and the held animation has released
			// isBlocked.
			if ((!Game.isBlocked && Game.animSequence != 18)
					|| (Game.loadingStage % 3 != 0 && Game.loadingStage % 5 != 0)) {
				Board.loadLevel(Board.selectedIndex, Game.loadingStage);
			}
			if (loadingStage == 10) {
				// Indexes 0 to 7 raise the first campaign's record and 8 to 13 the second's;
				// loading index 9 with maxLevelSecondCampaign at -1 sets it to 9 and saves.
				if (Board.selectedIndex < 14) {
					Game.lastCompletedLevel = Board.selectedIndex;
					if (Board.selectedIndex <= 7) {
						if (Game.maxLevelFirstCampaign < Game.lastCompletedLevel) {
							Game.maxLevelFirstCampaign = Game.lastCompletedLevel;
						}
					} else if (Board.selectedIndex <= 14) {
						if (Game.maxLevelSecondCampaign < Game.lastCompletedLevel) {
							Game.maxLevelSecondCampaign = Game.lastCompletedLevel;
						}
					}
					saveGame();
				}
				// Enters play with calm music flags; -1 keeps the menu-music block at the top of
				// update from restarting track 31.
				this.setState(7);
				Game.battleMusic = false;
				Game.peaceful = true;
				Game.alertFrame = 0;
				Game.battleFrame = 0;
				Game.menuMusicTrigger = -1;
				if (Game.sfxOn) {
					Game.player.setLoop(-1);
					if (Settings.getVolume() < 100) {
						Game.player.setVolume(Settings.getVolume());
					}
					// Gameplay track 32 loops when sound is on.
					Game.player.play(32);
					break;
				}
				break;
			}
			break;
		}
		case 11: {
			updateLoadingAnimation();
			if ((!Game.isBlocked && Game.animSequence != 18)
					|| (Game.loadingStage % 3 != 0 && Game.loadingStage % 5 != 0)) {
				// Same gating as the loading states, driving MenuScreen's own staged setup until
				// stage 10, then state 12.
				MenuScreen.updateState(Game.loadingStage);
			}
			if (loadingStage == 10) {
				this.setState(12);
				break;
			}
			break;
		}
		case 12: {
			MenuScreen.updateInput();
			break;
		}
		case 13: {
			GameMenu.update();
			break;
		}
		case 15: {
			updateLanguageMenu();
			break;
		}
		}
		// The link is requested first; notifyDestroyed sits in finally, so the midlet ends even if
		// the request throws.
		if (GameMenu.exitFlag) {
			try {
				((MIDlet) Settings.getMidlet()).platformRequest(GameMenu.linkUrl);
			} catch (ConnectionNotFoundException ex2) {
				ex2.printStackTrace();
			} finally {
				((MIDlet) Settings.getMidlet()).notifyDestroyed();
			}
		}
	}

	/**
	 * Clears the canvas to black, binds the text and sprite renderers to this graphics, draws the
	 * one screen that applies, then the cheat overlay on top.
	 */
	public final void paint(final GraphicsWrapper graphics) {
		clearScreen(graphics, 0);
		TextRenderer.setGraphics(graphics);
		Sprite.prepare(graphics);
		if (Game.smsSending) {
			System.out.println("-------isSending--------------");
			graphics.setColor(0);
			graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			// A new TextBuffer is built from sendingText on every paint.
			final char[] charArray = Game.sendingText.toCharArray();
			final TextBuffer text = new TextBuffer(charArray, 0,
					charArray.length);
			graphics.setColor(16777215);
			TextRenderer.drawText(text, Game.screenWidth >> 1,
					Game.screenHeight / 2, 17);
			return;
		} else if (this.inCutscene) {
			paintIntro(graphics);
			return;
		} else {
			switch (Game.state) {
			case 1: {
				paintHelpScreen(graphics);
				break;
			}
			case 2: {
				paintInfoScreen(graphics);
				break;
			}
			case 4: {
				paintLoading(graphics);
				break;
			}
			case 5: {
				paintSoundPrompt(graphics);
				break;
			}
			case 6: {
				GameMenu.render(graphics);
				break;
			}
			case 7: {
				paintGame(graphics);
				break;
			}
			case 8: {
				// The pause menu is drawn over the game view.
				paintGame(graphics);
				GameMenu.render(graphics);
				break;
			}
			case 10: {
				paintLoading(graphics);
				break;
			}
			case 9: {
				GameMenu.render(graphics);
				break;
			}
			case 11: {
				paintLoading(graphics);
				break;
			}
			case 12: {
				MenuScreen.render(graphics);
				break;
			}
			case 13: {
				GameMenu.render(graphics);
				break;
			}
			case 15: {
				paintLanguageMenu(graphics);
				break;
			}
			}
		}
		// Drawn last so the cheat list sits above every screen except the sending overlay and the
		// intro, which return early.
		paintCheats(graphics);
	}

	/**
	 * Does nothing while GameMenu.dialogOpen. A running game (state 7) is moved to the pause menu (8).
	 */
	public final void pause() {
		if (GameMenu.dialogOpen) {
			return;
		}
		// Drops any drag or press in progress so nothing continues after the pause.
		SelectionController.dragging = false;
		BattleScreen.pressTimer = 0;
		try {
			// Stops sound; an exception from the player is ignored.
			if (Game.player != null) {
				Game.player.stop();
			}
		} catch (Exception ex) {
		}
		// A pauseState of 1 or 2 is forced to 3 with a 20-step dark fade.
		if (Board.pauseState > 0 && Board.pauseState < 3) {
			GameUtil.darkMode = true;
			GameUtil.fadingIn = false;
			GameUtil.fadeLength = 20;
			Board.pauseState = 3;
			Board.isPaused = false;
		}
		if (Game.state == 7) {
			this.setState(8);
		}
	}

	/**
	 * Unless a dialog is open, only waits 500 ms; it restarts neither music nor state.
	 */
	public final void resume() {
		if (GameMenu.dialogOpen) {
			return;
		}
		try {
			Thread.sleep(500L);
		} catch (Exception ex) {
		}
	}

	public final void saveState() {
		saveGame();
	}

	/**
	 * Fills a fixed 320 by 240 white area, then centers the help image on the real screen size.
	 */
	public final void paintHelpScreen(final GraphicsWrapper graphics) {
		graphics.setColor(16777215);
		graphics.setClip(0, 0, 320, 240);
		graphics.fillRect(0, 0, 320, 240);
		graphics.drawImage(Game.helpImage,
				Game.screenWidth >> 1, Game.screenHeight >> 1, 3);
	}

	public final void paintInfoScreen(final GraphicsWrapper graphics) {
		graphics.drawImage(Game.infoImage,
				Game.screenWidth >> 1, Game.screenHeight >> 1, 3);
	}

	public static final void updateLoadingAnimation() {
		updateAnimation();
		// Width of the bar each stage owns; marker and clip both scale with it.
		final int stepShare = Game.screenWidth / Game.loadingStageCount;
		// Each tick moves the marker 3 pixels until it passes the end of this step's share of the
		// bar. With screenWidth 240 and loadingStageCount 11, the share is 21. At stage 0 the marker
		// goes from 42 to about 63, then the stage-specific animation takes over.
		if (Game.loadingMarkerX - 42 < stepShare * (Game.loadingStage + 1) && Game.loadingStage < 9) {
			// The marker animation plays while the marker is moving.
			if (Game.animSequence != 18) {
				setAnimation(18);
			}
			Game.loadingMarkerX += 3;
			return;
		}
		// The multiple-of-5 test comes first, so stage 0 plays animation 13 rather than 64.
		if (Game.loadingStage < 9 && Game.loadingStage % 5 == 0) {
			if (Game.animSequence != 13) {
				setAnimation(13);
				Game.animTimer = 1;
			}
			if (isAnimationDone()) {
				Game.isBlocked = false;
			} else {
				Game.isBlocked = true;
			}
			return;
		}
		// Stages 3 and 6 play sequence 64 and stay blocked until it wraps or passes step 2.
		if (Game.loadingStage < 9 && Game.loadingStage % 3 == 0) {
			if (Game.animSequence != 64) {
				setAnimation(64);
			}
			if (isAnimationDone() || Game.animStep > 2) {
				Game.isBlocked = false;
				return;
			}
			Game.isBlocked = true;
		} else {
			// Stages 9 and above do the same with sequence 64; the marker no longer moves for them
			// because the first test needs a stage below 9.
			if (Game.loadingStage >= 9) {
				if (Game.animSequence != 64) {
					setAnimation(64);
				}
				if (isAnimationDone() || Game.animStep > 2) {
					Game.isBlocked = false;
					return;
				}
				Game.isBlocked = true;
				return;
			}
			// Stages 1, 2, 4, 7 and 8 never block.
			Game.isBlocked = false;
		}
	}

	/**
	 * The first key picks sound: 64 turns it off, 32 turns it on and sets menuMusicTrigger to 0 so
	 * the next update starts track 31. Both start a fade. Key 4112 then finishes the prompt.
	 */
	public static final void updateSoundPrompt() {
		if (!Game.introStarted) {
			if (GameScreen.isPressed(64)) {
				Game.sfxOn = false;
				Game.introStarted = true;
				GameUtil.setFade(false, 20, true);
			} else if (GameScreen.isPressed(32)) {
				Game.menuMusicTrigger = 0;
				Game.sfxOn = true;
				Game.introStarted = true;
				GameUtil.setFade(false, 20, true);
			}
		} else {
			GameUtil.fadeStep();
			if (GameScreen.isPressed(4112)) {
				Game.introDone = true;
			}
		}
		if (Game.introDone) {
			// introProgress steps 0, 18, ..., 126, 144, so eight ticks after introDone the next
			// tick enters state 6.
			if (Game.introProgress < 130) {
				Game.introProgress += 18;
				return;
			}
			setState(Game.state + 1);
		}
	}

	/**
	 * Before a choice, shows three strings: 18 centered and 14 and 13 in the bottom corners; after
	 * it, blinks string 15 over the fade bars.
	 */
	public static final void paintSoundPrompt(final GraphicsWrapper graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		if (Game.introStarted) {
			// The counter advances once per paint: values 0 to 12 draw the text, 13 to 15 do not,
			// so 13 of every 16 paints show it.
			if (Game.promptBlinkCounter < 13) {
				++Game.promptBlinkCounter;
				graphics.setColor(16777215);
				TextRenderer.setFont(Game.fonts[4]);
				Game.textBuffer = TextRenderer.loadString(15, Game.textBuffer);
				GameMenu.wrapOffsets = TextRenderer.wrapText(Game.textBuffer, GameMenu.wrapOffsets,
						Game.screenWidth, (short) 124);
				if (GameMenu.wrapOffsets[0] > 1) {
					graphics.setColor(16777215);
					TextRenderer.drawWrapped(Game.textBuffer, GameMenu.wrapOffsets,
							1, GameMenu.wrapOffsets[0],
							Game.screenWidth >> 1,
							Game.screenHeight - 30, 33);
				} else {
					TextRenderer.drawText(Game.textBuffer,
							Game.screenWidth >> 1,
							Game.screenHeight - 30, 33);
				}
			} else if (Game.promptBlinkCounter < 15) {
				++Game.promptBlinkCounter;
			} else {
				Game.promptBlinkCounter = 0;
			}
			GameUtil.drawFadeBars(graphics);
		} else if (!Game.introStarted) {
			graphics.setColor(16777215);
			graphics.setColor(16777215);
			TextRenderer.setFont(Game.fonts[0]);
			TextRenderer.loadString(18, Game.textBuffer);
			TextRenderer.drawText(Game.textBuffer,
					Game.screenWidth >> 1, Game.screenHeight >> 1, 17);
			graphics.setColor(16777215);
			TextRenderer.setFont(Game.fonts[4]);
			TextRenderer.loadString(14, Game.textBuffer);
			TextRenderer.drawText(Game.textBuffer,
					Game.screenWidth - 1, Game.screenHeight - 1, 40);
			TextRenderer.loadString(13, Game.textBuffer);
			TextRenderer.drawText(Game.textBuffer, 1, Game.screenHeight - 1, 36);
		}
	}

	/**
	 * During the intro only the title phase reacts, to keys 32 and 64; otherwise the dialog flags
	 * and an open dialog are handled before the state-specific keys.
	 */
	public final void keyPressed(final int key, final long time) {
		if (this.inCutscene) {
			if (Game.showTitle) {
				// Key 32 starts the story with sound and plays track 18 with setLoop(1); key 64
				// starts it silent.
				if (key == 32) {
					Game.showTitle = false;
					Game.showStory = true;
					Game.player = Player.getInstance();
					Game.player.game = this;
					Game.sfxOn = true;
					Game.player.setLoop(1);
					if (Settings.getVolume() < 100) {
						Game.player.setVolume(Settings.getVolume());
					}
					Game.player.play(18);
				} else if (key == 64) {
					Game.showTitle = false;
					Game.showStory = true;
					Game.player = Player.getInstance();
					Game.player.game = this;
					Game.sfxOn = false;
				}
			}
			// Keys in the logo and story phases are ignored.
			return;
		}
		if (GameMenu.pauseFlag) {
			if (key == 32) {
				GameMenu.openUrl(GameMenu.linkUrl);
			} else if (key == 64) {
				GameMenu.pauseFlag = false;
				GameMenu.setScreen(0);
			}
		}
		// Key 64 here sets exitRequested and returns before the dialog and state checks.
		if (GameMenu.soundFlag) {
			if (key == 32) {
				GameMenu.openUrl(GameMenu.linkUrl);
			} else if (key == 64) {
				Game.exitRequested = true;
				SDKMIDlet.c();
				return;
			}
		}
		// A visible dialog returning 1 sets dialogConfirmed, which update's state 6 clears on the
		// next tick.
		if (GameMenu.dialog != null && GameMenu.dialog.visible) {
			if (GameMenu.dialog.keyPressed(key) == 1) {
				GameMenu.dialogConfirmed = true;
			}
		}
		switch (Game.state) {
		case 7: {
			// In play, key 64 or 524288 opens the pause menu.
			if (key == 64 || key == 524288) {
				this.setState(8);
				break;
			}
			break;
		}
		}
	}

	/**
	 * Counts play ticks and advances the board one step.
	 */
	private void updateGame() {
		++Game.tickCounter;
		Board.tick();
	}

	/**
	 * The white color and font set after rendering stay in effect for later drawing in this paint.
	 */
	private void paintGame(final GraphicsWrapper graphics) {
		Board.render(graphics);
		graphics.setColor(16777215);
		TextRenderer.setFont(Game.fonts[4]);
	}

	/**
	 * The bar is always drawn; text 15 appears while state 4 waits at stage 5, text 17 otherwise,
	 * and none once the stage count is reached.
	 */
	private void paintLoading(final GraphicsWrapper graphics) {
		paintLoadingBar(graphics);
		if (Game.loadingStage != Game.loadingStageCount) {
			graphics.setColor(16777215);
			TextRenderer.setFont(Game.fonts[4]);
			if (Game.loadingStage == 5 && Game.state == 4) {
				TextRenderer.loadString(15, Game.textBuffer);
			} else {
				TextRenderer.loadString(17, Game.textBuffer);
			}
			TextRenderer.drawText(Game.textBuffer,
					Game.screenWidth >> 1, Game.bottomBarY, 17);
		}
	}

	/**
	 * Draws the loading bar with sprite 45: three fixed tiles at x 0, 15 and 30, then a strip from
	 * x 42 clipped to the loaded share, then the marker.
	 */
	public static final void paintLoadingBar(final GraphicsWrapper graphics) {
		final Sprite sprite = GameData.sprites[45];
		final int n = 0;
		final int firstTileX = 0;
		if (Game.state != 10) {
			if (Game.introStarted) {
				GameMenu.drawBackdrop(true);
			}
			int topBarFrame = 0;
			// Top frame by language: 1 uses frame 17, 3 uses 20, any other value 0.
			if (Game.language == 1) {
				topBarFrame = 17;
			}
			if (Game.language == 3) {
				topBarFrame = 20;
			}
			if (Game.language == 2) {
				topBarFrame = 0;
			}
			sprite.draw(topBarFrame, 98, 12, 0);
		}
		// Only the three loading states (4, 10 and 11) draw the bar.
		if (Game.state == 4 || Game.state == 10 || Game.state == 11) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			int tileX = 42;
			final int footerY = Game.footerY;
			// The +1 makes each step's slice slightly wider than the marker's share. With width
			// 240 and loadingStageCount 11, the slice is 22, so at stage 4 the clip is 110 wide.
			final int sliceWidth = Game.screenWidth / Game.loadingStageCount + 1;
			sprite.draw(3, firstTileX, footerY, 0);
			sprite.draw(3, 15, footerY, 0);
			sprite.draw(3, 30, footerY, 0);
			// the bar is clipped to the part already loaded
			graphics.setClip(42, 0, sliceWidth * (Game.loadingStage + 1), Game.screenHeight);
			// Enough 15-pixel tiles to span the screen from x 42; width 240 gives 17 tiles.
			for (int i = 0; i < Game.screenWidth / 15 + 1; ++i) {
				sprite.draw(3, tileX, footerY, 0);
				tileX += 15;
			}
			graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			// The marker sits on the footer line at loadingMarkerX.
			paintAnimation(graphics, Game.loadingMarkerX,
					Game.footerY);
		}
	}

	public static final void setState(final int newState) {
		// The first switch runs cleanup for the state being left. The second runs setup for
		// newState. Game.state is assigned only at the end, so setup code still sees the old state.
		switch (Game.state) {
		// Leaving the sound prompt unloads sprite 47.
		case 5: {
			if (GameData.sprites[47] != null) {
				GameData.sprites[47].unload();
				GameData.sprites[47] = null;
			}
			break;
		}
		case 6: {
			GameMenu.clearScreen();
			break;
		}
		case 13: {
			GameMenu.clearScreen();
			break;
		}
		case 8: {
			GameMenu.clearScreen();
			GameScreen.resetKeys(2);
			break;
		}
		}
		switch (newState) {
		case 4: {
			resetLoading();
			TextRenderer.setMode(1);
			break;
		}
		case 5: {
			GameUtil.setFade(true, 1, true);
			GameUtil.fadeStep();
			break;
		}
		case 6: {
			TextRenderer.setMode(20);
			// Menu music restarts on entry only when sound is on and the game arrives from a state
			// other than 5 or 12.
			if (Game.state != 5 && Game.state != 12 && Game.sfxOn) {
				Game.player.setLoop(-1);
				if (Settings.getVolume() < 100) {
					Game.player.setVolume(Settings.getVolume());
				}
				Game.player.play(31);
			}
			GameData.sprites[11].imageIndex = 0;
			GameMenu.setScreen(0);
			break;
		}
		case 10: {
			// Starting a level stops sound, puts the camera at 0, 0, resets the board and restarts
			// loading at stage 0.
			Game.player.stop();
			CameraController.curX = 0;
			CameraController.curY = 0;
			Board.resetBoard();
			Game.loadingStage = 0;
			Board.phase = 0;
			GameScreen.resetKeys(2);
			resetLoading();
			break;
		}
		case 13: {
			GameMenu.setScreen(12);
			break;
		}
		case 9: {
			Board.computeStatPercents();
			GameMenu.animTick = 0;
			// The result screen is 18 after a won mission and 5 otherwise.
			if (Game.missionWon) {
				GameMenu.setScreen(18);
				break;
			}
			GameMenu.setScreen(5);
			break;
		}
		case 8: {
			SelectionController.dragging = false;
			BattleScreen.pressTimer = 0;
			GameScreen.resetKeys(2);
			GameMenu.setScreen(3);
			break;
		}
		case 14: {
			GameMenu.setScreen(13);
			break;
		}
		case 11: {
			Game.loadingStage = 0;
			resetLoading();
			// Menu setup stage 0 runs immediately on entry.
			MenuScreen.updateState(Game.loadingStage);
			GameScreen.resetKeys(2);
			break;
		}
		case 12: {
			MenuScreen.resetScroll();
			break;
		}
		}
		Game.state = newState;
	}

	/**
	 * Unblocks loading, returns the marker to x 42 and restarts animation 18 on sprite 18.
	 */
	private static void resetLoading() {
		Game.isBlocked = false;
		Game.loadingMarkerX = 42;
		Game.animSprite = 18;
		setAnimation(18);
	}

	/**
	 * Before the first updateScreenSize call, lastWidth and lastHeight are 0 and nothing is
	 * filled.
	 */
	private void clearScreen(final GraphicsWrapper graphics, final int color) {
		graphics.setClip(0, 0, Game.lastWidth,
				Game.lastHeight);
		graphics.setColor(color);
		graphics.fillRect(0, 0, Game.lastWidth,
				Game.lastHeight);
	}

	public static final void loadStep() {
		// Loading pauses at stage 5 until continuePressed is set by the key check in update's
		// state 4. During that time paintLoading shows text 15 instead of 17.
		if (Game.loadingStage == 5 && !Game.continuePressed) {
			return;
		}
		System.gc();
		switch (Game.loadingStage) {
		// Sets up the board data and an off-screen tile buffer of gridWidth by gridHeight; a 320
		// by 218 usable area gives 360 by 264.
		case 0: {
			Board.loadFootprints();
			Board.allocateEntities();
			Board.loadDataTables();
			TileMap.buffer = TextRenderer.createImage(
					Game.gridWidth, Game.gridHeight);
			TileMap.bufferGraphics = TileMap.buffer.getGraphics();
			Board.selectedIndex = -1;
			Board.gameOver = false;
			Board.scale = 2;
			Board.targetScale = 2;
			GameData.sprites[40].flags |= 0x403;
			break;
		}
		// Each of stages 1 to 8 makes one GameData.loadSlots call, eight calls in all.
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8: {
			GameData.loadSlots();
			break;
		}
		// Clears selection and highlight, path-finding data and particles.
		case 9: {
			EngineCore.setSelection(-1);
			EngineCore.setHighlight(-1);
			PathFinder.reset();
			PathFinder.clearSearch();
			PathFinder.clearRegions();
			GameUtil.initParticles();
			break;
		}
		case 10: {
			ResourceTable.init();
			ActionQueue.initSlots();
			// The random seed comes from the current time.
			GameUtil.setRandomSeed(System.currentTimeMillis());
			TextRenderer.setMode(2);
			break;
		}
		}
		// The stage is advanced even for cases with no work, and the loading bar and animations key
		// off this counter.
		++Game.loadingStage;
		// The data cache is released after every step.
		DataReader.releaseCache();
		System.gc();
	}

	/**
	 * Stores the int in 4 bytes, least significant first: 0x01020304 becomes 04 03 02 01. When too
	 * little room remains, it prints a message and writes nothing.
	 */
	public static final void writeInt(int value) {
		if (Game.saveBufferPos + 4 >= Game.saveBuffer.length) {
			System.out.println("int BUFFER_SIZE too small!"
					+ Game.saveBufferPos);
			return;
		}
		for (int i = 0; i < 4; ++i) {
			Game.saveBuffer[Game.saveBufferPos++] = (byte) (value & 0xFF);
			// The shift keeps the sign, so -1 is stored as four 0xFF bytes.
			value >>= 8;
		}
	}

	public static final void writeBoolean(final boolean value) {
		if (Game.saveBufferPos >= Game.saveBuffer.length) {
			System.out.println("bool BUFFER_SIZE too small!");
			return;
		}
		Game.saveBuffer[Game.saveBufferPos++] = (byte) (value ? 1 : 0);
	}

	/**
	 * Rebuilds a little-endian int; four 0xFF bytes sum to -1 through int overflow. It returns 0
	 * without moving the position when too few bytes remain.
	 */
	public static final int readInt() {
		if (Game.saveBufferPos + 4 >= Game.saveBuffer.length) {
			return 0;
		}
		int value = 0;
		for (int i = 0; i < 4; ++i) {
			value += ((Game.saveBuffer[Game.saveBufferPos++] & 0xFF) << i * 8);
		}
		return value;
	}

	/**
	 * Only a stored 1 reads as true; past the end it returns false and the position does not move.
	 */
	public static final boolean readBoolean() {
		return Game.saveBufferPos < Game.saveBuffer.length
				&& Game.saveBuffer[Game.saveBufferPos++] == 1;
	}

	/**
	 * Writes 17 ints and 8 booleans, 76 bytes from offset 0, then stores the buffer in the save
	 * slot; loadGame must read the same fields in the same order.
	 */
	public static final void saveGame() {
		Game.saveBufferPos = 0;
		writeInt(Game.maxLevelFirstCampaign);
		writeInt(Game.maxLevelSecondCampaign);
		writeInt(Game.bestScoreTier);
		writeInt(Game.lastCompletedLevel);
		writeInt(Game.savedProgress);
		writeInt(MenuScreen.levelsWonWithoutLoss);
		writeInt(MenuScreen.hintIndexSecond);
		writeInt(MenuScreen.hintIndexThird);
		writeInt(MenuScreen.barrelKillCount);
		writeInt(MenuScreen.leftTapCount);
		writeInt(MenuScreen.rightTapCount);
		writeInt(MenuScreen.crushKillCount);
		writeInt(MenuScreen.warpCount);
		writeBoolean(MenuScreen.noMissionLost);
		writeInt(MenuScreen.hitCount);
		writeBoolean(MenuScreen.beamHitDone);
		writeInt(MenuScreen.sessionCount);
		writeInt(MenuScreen.woundedKillCount);
		writeBoolean(MenuScreen.noPowerUsed);
		writeBoolean(MenuScreen.vibrateEnabled);
		writeBoolean(MenuScreen.fullscreenEnabled);
		writeBoolean(Game.vibrationOn);
		writeBoolean(Game.hintsOn);
		writeBoolean(Game.orderLinesOn);
		writeInt(Game.language);
		TextRenderer.writeRecord(Game.saveSlot, Game.saveBuffer);
	}

	public static final void loadGame() {
		// With no record, the defaults already set are kept.
		if (TextRenderer.isRecordEmpty(Game.saveSlot)) {
			return;
		}
		Game.saveBuffer = TextRenderer.readRecord(Game.saveSlot);
		Game.maxLevelFirstCampaign = readInt();
		Game.maxLevelSecondCampaign = readInt();
		Game.bestScoreTier = readInt();
		Game.lastCompletedLevel = readInt();
		Game.savedProgress = readInt();
		MenuScreen.levelsWonWithoutLoss = readInt();
		MenuScreen.hintIndexSecond = readInt();
		MenuScreen.hintIndexThird = readInt();
		MenuScreen.barrelKillCount = readInt();
		MenuScreen.leftTapCount = readInt();
		MenuScreen.rightTapCount = readInt();
		MenuScreen.crushKillCount = readInt();
		MenuScreen.warpCount = readInt();
		MenuScreen.noMissionLost = readBoolean();
		MenuScreen.hitCount = readInt();
		MenuScreen.beamHitDone = readBoolean();
		MenuScreen.sessionCount = readInt();
		MenuScreen.woundedKillCount = readInt();
		MenuScreen.noPowerUsed = readBoolean();
		MenuScreen.vibrateEnabled = readBoolean();
		MenuScreen.fullscreenEnabled = readBoolean();
		Game.vibrationOn = readBoolean();
		Game.hintsOn = readBoolean();
		Game.orderLinesOn = readBoolean();
		Game.language = readInt();
	}

	/**
	 * The argument becomes animSequence, the sequence within sprite animSprite. The step restarts at
	 * 0 with that frame's duration, and the wrap flag is cleared.
	 */
	public static final void setAnimation(final int sequence) {
		Game.animSequence = sequence;
		Game.animStep = 0;
		final Sprite sprite = GameData.sprites[Game.animSprite];
		Game.animTimer = sprite.getFrameDuration(Game.animSequence,
				Game.animStep);
		// Clears the 0x20 bit so a wrap from the previous sequence does not count as finished.
		Game.animFlags &= 0xFFFFFFDF;
	}

	/**
	 * Counts down the current frame and moves to the next when the timer runs out. For two frames
	 * of duration 3, the sixth call wraps back to step 0 and sets 0x20.
	 */
	public static final void updateAnimation() {
		// A timer of 0 means stopped; with both 0x800 and 0x20 set, the animation is frozen and
		// the wrap bit stays set.
		if (Game.animTimer == 0 || (Game.animFlags & 0x820) == 0x820) {
			return;
		}
		// The wrap bit is cleared on every running tick, so isAnimationDone sees a wrap only until
		// the next update.
		Game.animFlags &= 0xFFFFFFDF;
		if (--Game.animTimer <= 0) {
			final Sprite sprite = GameData.sprites[Game.animSprite];
			if (++Game.animStep >= sprite.getFrameCount(Game.animSequence)) {
				Game.animStep = 0;
				// flag 0x20 marks that the animation has wrapped around
				Game.animFlags |= 0x20;
			}
			Game.animTimer = sprite.getFrameDuration(Game.animSequence,
					Game.animStep);
		}
	}

	/**
	 * True for a stopped animation or one that wrapped on the latest update.
	 */
	public static final boolean isAnimationDone() {
		return Game.animTimer == 0 || (Game.animFlags & 0x20) != 0x0;
	}

	/**
	 * Forces image 0 of the sprite and passes the low three flag bits to drawAnimFrame.
	 */
	public static final void paintAnimation(final GraphicsWrapper graphics, final int x,
			final int y) {
		(GameData.sprites[Game.animSprite]).imageIndex = 0;
		GameData.sprites[Game.animSprite].drawAnimFrame(Game.animSequence,
				Game.animStep, x, y, Game.animFlags & 0x7);
	}

	/**
	 * Key 4144 loads the selected language and enters loading; 513 moves up and 32770 down, both
	 * wrapping.
	 */
	public static final void updateLanguageMenu() {
		if (GameScreen.isPressed(4144)) {
			TextRenderer.loadLanguage(GameMenu.selection);
			Game.language = GameMenu.selection;
			setState(4);
		} else if (GameScreen.isPressed(513)) {
			// With 4 languages, moving up from 0 selects 3.
			if (--GameMenu.selection < 0) {
				GameMenu.selection = GameMenu.languageCount - 1;
			}
		} else if (GameScreen.isPressed(32770)) {
			GameMenu.selection = (GameMenu.selection + 1)
					% GameMenu.languageCount;
		}
	}

	/**
	 * Lists language names centered vertically, the selected one in red with fonts[1], then draws
	 * the selected language's second string through BattleScreen.drawText.
	 */
	public static final void paintLanguageMenu(final GraphicsWrapper graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		graphics.setColor(16777215);
		TextRenderer.setFont(Game.fonts[4]);
		final int lineHeight = TextRenderer.getLineHeight();
		// Centers the block: height 240, line height 20 and 4 languages start at y 80.
		int y = (Game.screenHeight >> 1)
				- (lineHeight * GameMenu.languageCount >> 1);
		for (int i = 0; i < GameMenu.languageCount; ++i) {
			TextRenderer.getLanguageString(i, 0, Game.textBuffer);
			if (i == GameMenu.selection) {
				graphics.setColor(16711680);
				graphics.setColor(16711680);
				TextRenderer.setFont(Game.fonts[1]);
				TextRenderer.drawText(Game.textBuffer,
						Game.screenWidth >> 1, y, 17);
				graphics.setColor(16777215);
				TextRenderer.setFont(Game.fonts[4]);
			} else {
				TextRenderer.drawText(Game.textBuffer,
						Game.screenWidth >> 1, y, 1);
			}
			y += lineHeight;
		}
		graphics.setColor(16711680);
		BattleScreen.drawText(TextRenderer.getLanguageString(GameMenu.selection, 1,
				Game.textBuffer), true, 4, false, false, 0);
	}

	/**
	 * cheatsEnabled is true when the returned string, trimmed and upper-cased, equals ON, and also
	 * when it is null or the call throws; then the mask and key buffer are cleared.
	 */
	public static final void initCheats() {
		try {
			final String s = SDKMIDlet.a("Enable-Cheats");
			if (s != null) {
				Game.cheatsEnabled = s.trim().toUpperCase().equals("ON");
			} else {
				Game.cheatsEnabled = true;
			}
		} catch (Exception ex) {
			Game.cheatsEnabled = true;
		}
		Game.cheatMask = 0;
		for (int i = 0; i < 10; ++i) {
			Game.keyBuffer[i] = '\0';
		}
		Game.keyBufferPos = 0;
	}

	/**
	 * The message timer counts down every tick; key matching runs only on ticks with a digit key
	 * down.
	 */
	public static final void updateCheats() {
		if (!Game.cheatsEnabled) {
			return;
		}
		if (Game.cheatMessageTimer > 0) {
			--Game.cheatMessageTimer;
		}
		// 130944 is 128 × 1023, the ten bits 128 << 0 through 128 << 9 checked in the loop below.
		if (!GameScreen.isPressed(130944)) {
			return;
		}
		// digit keys go into a ring buffer of the last ten presses
		for (int i = 0; i < 10; ++i) {
			if (GameScreen.isPressed(128 << i)) {
				// Bit 128 << i gives the character '0' + i, so 128 is '0' and 65536 is '9'.
				Game.keyBuffer[Game.keyBufferPos++] = (char) (48 + i);
				if (Game.keyBufferPos >= 10) {
					Game.keyBufferPos = 0;
				}
			}
		}
		for (int j = 0; j < 6; ++j) {
			final TextBuffer code = Game.cheatCodes[j];
			final int length = code.length;
			int pos;
			// Walks the code backwards from its last character against the most recent presses.
			// For "1234" with keyBufferPos 7, it compares '4' with slot 6, '3' with slot 5, '2'
			// with slot 4 and '1' with slot 3. Adding 10 before the modulo keeps the index
			// non-negative when the position has wrapped. The loop ends at pos == -1 only when every
			// character matched.
			for (pos = length - 1; pos >= 0 && code.charAt(pos) == Game.keyBuffer[(Game.keyBufferPos
					- (length - pos) + 10) % 10]; --pos) {
			}
			if (pos != -1) {
				continue;
			}
			// A match shows the cheat list for 20 ticks and flips that cheat.
			Game.cheatMessageTimer = 20;
			toggleCheat(j);
		}
	}

	/**
	 * While the message timer runs, lists all six cheat names at y 5, 25, ..., 105: active ones
	 * white in fonts[4], inactive red in fonts[5].
	 */
	public static final void paintCheats(final GraphicsWrapper graphics) {
		if (!Game.cheatsEnabled) {
			return;
		}
		if (Game.cheatMessageTimer > 0) {
			int y = 5;
			for (int i = 0; i < 6; ++i) {
				if (isCheatActive(i)) {
					graphics.setColor(16777215);
					TextRenderer.setFont(Game.fonts[4]);
					TextRenderer.drawText(Game.cheatNames[i],
							3, y, 0);
				} else {
					graphics.setColor(16711680);
					TextRenderer.setFont(Game.fonts[5]);
					TextRenderer.drawText(Game.cheatNames[i],
							3, y, 0);
				}
				y += 20;
			}
		}
	}

	/**
	 * Off whenever cheats are disabled, even if the bit is set.
	 */
	public static final boolean isCheatActive(final int cheat) {
		return Game.cheatsEnabled && (Game.cheatMask & 1 << cheat) != 0x0;
	}

	public static final void clearCheat(final int cheat) {
		if (!Game.cheatsEnabled) {
			return;
		}
		Game.cheatMask &= ~(1 << cheat);
	}

	/**
	 * Flips one bit, then re-applies the effects of every cheat now active, not just the flipped
	 * one; toggling cheat 3 while cheat 0 is on sets the level records again. Cheats 3 and 5 have
	 * no effect here.
	 */
	public static final void toggleCheat(final int cheat) {
		Game.cheatMask ^= (1 << cheat);
		if (isCheatActive(0)) {
			Game.maxLevelFirstCampaign = 7;
			Game.maxLevelSecondCampaign = 14;
			Game.bestScoreTier = 18;
		}
		// Cheats 1 and 2 end the level with 0 and 1 respectively, only during play.
		if (isCheatActive(1) && Game.state == 7) {
			GameScreen.resetKeys(2);
			Board.endLevel(0);
		}
		if (isCheatActive(2) && Game.state == 7) {
			GameScreen.resetKeys(2);
			Board.endLevel(1);
		}
		// Runs on every toggle, so fogOfWar always follows cheat 4's current bit.
		if (isCheatActive(4)) {
			Game.fogOfWar = false;
			Board.revealRectPixels(0, 0, TileMap.pixelWidth,
					TileMap.pixelHeight);
		} else if (!isCheatActive(4)) {
			Game.fogOfWar = true;
		}
	}

	static {
		// Same derivations as updateLayout, from the initial Settings size.
		usableWidth = Game.screenWidth - Game.offsetX;
		usableHeight = Game.screenHeight - Game.topBarHeight;
		columnCount = (Game.usableWidth + 24 - 1) / 24 + 1;
		rowCount = (Game.usableHeight + 24 - 1) / 24 + 1;
		gridWidth = Game.columnCount * 24;
		gridHeight = Game.rowCount * 24;
		rightEdge = Game.screenWidth - 22;
		rightButtonX = Game.rightEdge + 0;
		menuX = Game.screenWidth - 20;
		hudRightX = Game.screenWidth - 27;
		rowsPerScreen = (Game.screenHeight - 75 - 20) / 29;
		rowsHeight = 29 * Game.rowsPerScreen;
		bottomY = 75 + Game.rowsHeight - 29 + 16;
		panelX = Game.rightEdge - 10 - 10 - 18;
		// The only assignment of buttonSize.
		buttonSize = 35;
		bottomBarY = Game.screenHeight + 5 - Game.buttonSize;
		footerY = Game.screenHeight - Game.buttonSize;
		wideWidth = Game.usableWidth + 64;
		thirdHeight = Game.usableHeight / 3;
		scrollTop = 64 - Game.topBarHeight;
		sideX = Game.usableWidth - 40;
		bottomTextY = Game.screenHeight - 20;
		halfHeightOffset = (short) ((Game.screenHeight >> 1) - 40);
		leftPanelX = (Game.screenWidth >> 1) - 30;
		rightPanelX = (Game.screenWidth >> 1) + 30 + 5;
		smallFont = Font.getFont(0, 0, 8);
		mediumFont = Font.getFont(0, 0, 8);
		largeFont = Font.getFont(0, 0, 8);
		Game.textBuffer = new TextBuffer("");
		Game.tickCounter = 0;
		Game.isBlocked = false;
		Game.maxLevelFirstCampaign = 0;
		Game.maxLevelSecondCampaign = -1;
		// init raises this to 15 before loading the save.
		Game.bestScoreTier = 0;
		Game.lastCompletedLevel = -1;
		Game.orderLinesOn = true;
		Game.sfxOn = false;
		Game.battleMusic = false;
		Game.peaceful = false;
		Game.alertFrame = 0;
		Game.battleFrame = 0;
		// Neither 0 nor -1, so no menu music plays until the sound prompt sets it to 0.
		Game.menuMusicTrigger = 120;
		Game.vibrationOn = false;
		Game.hintsOn = true;
		Game.introDone = false;
		Game.language = -1;
		Game.promptBlinkCounter = 0;
		Game.introStarted = false;
		Game.introProgress = 0;
		Game.fogOfWar = true;
		Game.sequenceIndex = 0;
		Game.defaultDuration = 40;
		Game.isStarted = false;
		// The intro begins with the logo phase.
		Game.showLogo = true;
		Game.showTitle = false;
		Game.showStory = false;
		// 0x140 and 0xF0 are 320 and 240.
		Game.designWidth = 0x140;
		Game.designHeight = 0xF0;
		Game.subFrame = 1;
		// Record slot used by saveGame and loadGame.
		Game.saveSlot = 1;
		Game.saveBuffer = new byte[80];
		Game.saveBufferPos = 0;
		Game.smsSending = false;
		// Text shown by paint while smsSending is set.
		Game.sendingText = "\u77ed\u4fe1\u53d1\u9001\u4e2d...";
		Game.helper = new Notifier();
		Game.exitRequested = false;
		Game.continuePressed = false;
		Game.animSprite = 18;
		// Initial sequence until init or resetLoading switches to 18.
		Game.animSequence = 11;
		Game.animStep = 0;
		Game.animFlags = 0;
		// Six codes in cheatMask bit order, paired by index with cheatNames.
		Game.cheatCodes = new TextBuffer[] { new TextBuffer("1234"),
				new TextBuffer("2345"), new TextBuffer("3456"),
				new TextBuffer("1337"), new TextBuffer("4567"),
				new TextBuffer("4321") };
		Game.cheatNames = new TextBuffer[] {
				new TextBuffer("UNLOCK_ALL_LEVELS"),
				new TextBuffer("INSTANT_WIN"),
				new TextBuffer("INSTANT_LOOSE"),
				new TextBuffer("GOD_MODE"),
				new TextBuffer("REVEAL_MAP"),
				new TextBuffer("SHOW ALL ACHIVEMENTS") };
		Game.cheatsEnabled = true;
		// Ten characters, matching the ring size used in updateCheats.
		Game.keyBuffer = new char[10];
	}
}

/*
 * Runs the game screen of a MIDlet on a Canvas. run reschedules itself through callSerially and
 * normally requests a repaint at most every 80 ms; paint then polls one queued key snapshot and
 * dispatches on screenId to draw and handle one screen per frame. Startup and level loading
 * advance in small steps (loadStep, loadLevelStep) over chunked resources read through the single
 * shared dataStream, so setStream closes one resource before the next is read. During play,
 * updateGame walks a 39-actor pool linked by index arrays, runs scripted blocks, spawns or frees
 * actors as their sprite records enter or leave the view, moves the camera and draws newly exposed
 * tiles into a wrapping back buffer that drawBackground copies out. All state is static, and
 * checkpoints are kept by copying the sprite record bytes and logging tile edits for undo.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The platform reaches this class through paint, keyPressed, keyReleased, hideNotify, showNotify
 * and run; start must be called once first to build the actor pool and the back buffer.
 */
public final class GameScreen extends Canvas implements Runnable {
	
	/**
	 * Key masks of the main menu's key sequence: 256 and 512 are what keyToMask returns for key
	 * codes 55 and 57.
	 */
	final int[] unlockKeys = { 256, 512, 256, 512 };
	/**
	 * Position in the unlockKeys sequence on the main menu; any other new press resets it to 0.
	 */
	static int unlockProgress;
	
	/**
	 * Five byte tables and one int table, all of the same length, read from "/c" by loadStep; the
	 * sixth byte table is never filled here. Table 0 gives each sprite type's size entry used when
	 * laying out sprite records, and table 1 supplies slot numbers read at indices 8, 33 and 45.
	 */
	static byte[][] byteTables = new byte[6][];
	static int[] intTable;
	/**
	 * Number of animation slots loaded at startup; animations, images and spriteSets get three
	 * extra entries after it for the splash, firework and loading-bar assets.
	 */
	static int slotCount;
	/**
	 * First slot owned by levels: loadLevelStep fills slot chunkCursor + firstLevelSlot from
	 * "/ab", and when this equals slotCount, level loading jumps straight to the map.
	 */
	static int firstLevelSlot;
	/**
	 * Added to a "/ib" chunk index to get the sprite-set slot and the bit tested in
	 * levelSpriteSetMasks.
	 */
	static int firstLevelSpriteSet;
	/**
	 * Length of levelSprites, the tile sheets loaded per level from "/l" resources.
	 */
	static int levelSpriteCount;
	
	/**
	 * Per-level tables read from "/c": levelMaps picks the "/m" map resource, levelFlags becomes
	 * levelFlag, and the three masks hold one bit per animation slot, sprite-set slot and actor
	 * type to load for that level.
	 */
	static int levelCount;
	static byte[] levelMaps;
	static byte[] levelFlags;
	static long[] levelAnimationMasks, levelSpriteSetMasks, levelTypeMasks;
	
	/**
	 * texts is chunk 0 of "/t"; entries 27 to 30 are set to null after the intro shows them, and
	 * 45 and 67 right after loading.
	 */
	static String[] texts; 
	/**
	 * Indexed by slot number; images[slot][0] holds a plain image when a "/ia" or "/ib" chunk is
	 * an image rather than a sprite sheet.
	 */
	static Animation[] animations;
	static Image[][] images;
	static SpriteSheet[] spriteSets, levelSprites;
	
	/**
	 * Indexed by actor type 0..36. loadConstants fills an entry only when its bit is set in
	 * the level's entry of levelTypeMasks, so the other entries stay null.
	 */
	public static short[][] typeShorts = new short[37][];
	public static int[][] typeInts = new int[37][];
	public static int[][][] typeGrids = new int[37][][];
	public static int[][] typeExtraInts = new int[37][];
	
	/**
	 * Pool of 39 actors. nextLink and prevLink carry two doubly linked lists through the same
	 * index arrays: the active list starting at headIndex and the free list starting at freeHead,
	 * each ending with -1.
	 */
	static Actor[] actors;
	static short[] nextLink, prevLink;
	static int headIndex;
	static int freeHead;
	
	/**
	 * sortNext links the draw-order list built in drawActors; iterNext holds the next active index
	 * during updateGame so an actor can free itself while it is being updated.
	 */
	static short[] sortNext;
	static int iterNext;
	/**
	 * Negative ids handed to actors spawned without a sprite record. Each starts at -i - 0x40 and
	 * drops by 0x40 per free, so -id & 0x3f stays i while older ids stop matching. Example: index
	 * 5 gives -69, then -133 after one free.
	 */
	static int[] spawnIds;
	static int activeCount;
	
	/**
	 * Per-layer map data from the "/m" file: layerSprites picks the levelSprites sheet and
	 * layerTiles holds one byte per tile, row-major, layerWidths[layer] tiles to a row.
	 */
	static int layerCount, layerSprites[], layerWidths[], layerHeights[];
	static byte[][] layerTiles;
	/**
	 * Map size in pixels per layer, 24 per tile; camera clamping and the visibility grid use layer
	 * 0.
	 */
	static int[] mapPixelW, mapPixelH;
	
	/**
	 * hasLevel false makes drawBackground paint black; redrawPending makes the next markDirty
	 * redraw the whole tile window.
	 */
	static boolean hasLevel;
	static boolean redrawPending;
	/**
	 * Tile range, in columns and rows, currently drawn into the back buffer.
	 */
	static int dirtyMinX, dirtyMaxX, dirtyMinY, dirtyMaxY;
	
	/**
	 * 264 x 336 pixels, 11 x 14 tiles of 24; each map tile lands at its column and row times 24,
	 * modulo these sizes.
	 */
	static int bufWidth, bufHeight;
	static Image backBuffer;
	static Graphics backGraphics;
	
	/**
	 * Four ints per tile change (layer, column, row, old byte), so there is room for 250 changes.
	 * Entries below undoBase belong to the last checkpoint; undoChanges reverts only those above
	 * it.
	 */
	static int[] undoLog = new int[1000]; 
	static int undoTop, undoBase;
	
	/**
	 * Scripted blocks from the level's "/s" data: blockSizes is each block's length in steps,
	 * blockIds the actor ids taking part, and blockData 8 bytes per script entry for each of them.
	 */
	static int blockCount;
	static short[] blockSizes;
	static byte[] blockCounts;
	static short[][] blockIds;
	static byte[][][] blockData;
	
	/**
	 * currentBlock >= 0 with blockStep < 0 makes the next updateGame start that block; endBlock
	 * sets both back to -1. selectedActor is a sprite record index whose actor endBlock destroys.
	 */
	static int currentBlock;
	static int blockStep = -1;
	static int blockTimer;
	static int selectedActor;
	static Actor playerActor;
	static boolean autoPlay;
	
	/**
	 * Per-frame camera focus requests: the lowest score wins and 0 means none, so updateCamera
	 * follows the player unless a negative score was offered. Both are reset after every
	 * updateCamera.
	 */
	static int focusX, focusY;
	static int focusXScore, focusYScore;
	/**
	 * One-shot camera limits on the view centre; each returns to its open value once it has
	 * clamped the camera.
	 */
	static int boundLeft, boundRight;
	static int cameraX, cameraY;
	static int cameraVelX, cameraVelY;
	/**
	 * Left, top, right and bottom of the 240 x 262 view in map pixels.
	 */
	static short[] viewRect = new short[4];
	
	/**
	 * levelFlag bit 0x40 makes the visibility grid use a single row; bit 0x80 picks palette 1 for
	 * the tile sheets.
	 */
	static int viewCenterX, viewCenterY;
	static int levelFlag;
	/**
	 * Sprite records of the level: spriteCount records packed in spriteData, record i starting at
	 * spriteOffsets[i]; bytes 0-1 are the type, 2-3 the flags and 10-17 the rectangle.
	 */
	static int spriteCount;
	static byte[] spriteData;
	static short[] spriteOffsets;

	static int titleIndex;
	static String[] titleLines;
	
	static int levelIndex;
	static int difficulty;
	/**
	 * actorSlot[i] is the pool index of the actor spawned from record i, or -1; spriteMasks[i] is
	 * that record's visibility-grid mask.
	 */
	static short[] actorSlot;
	static long[] spriteMasks;
	/**
	 * spriteDataBackup is the checkpoint copy of spriteData written by saveState;
	 * spriteDataOriginal is the level as loaded, restored by loadLevelStart.
	 */
	static byte[] spriteDataBackup;
	static byte[] spriteDataOriginal;
	
	/**
	 * Counters saved at the checkpoint (the savedLevel fields) and at level entry (savedScore,
	 * savedLives).
	 */
	static int savedLevelScore, savedLevelItems, savedLevelEnemies;
	static int savedScore, savedLives;
	static int frameTick;
	/**
	 * playTimeMs is a start time; hidden and paused time is added to it so that time does not
	 * count. hideTimeMs marks when hiding or pausing began.
	 */
	static long playTimeMs, elapsedMs, hideTimeMs;
	static boolean alternateMode = false;
	static boolean paused;
	static int pauseFrames;
	/**
	 * Lives per difficulty; difficulty 0 also makes the HUD show frame 17 instead of a lives
	 * count.
	 */
	static final int[] difficultyLives = {999, 3, 1};
	/**
	 * Counts up from 1 to 30 while positive, then returns to 0; screen 10 shows texts[44] while
	 * its bit 4 is set.
	 */
	static int flashTimer;
	/**
	 * Vertical offset of the game view inside the 300-pixel screen, set to 38 by restartLevel.
	 */
	static int viewOffsetY;
	static boolean shakeActive = false;
	/**
	 * Shake state for updateCamera: shakeStep flips sign every frame while shakeLeft counts down.
	 */
	static int shakeLeft = 0, shakeStep = 4;
	static boolean fullScreen;
	static boolean exitRequested;
	
	/**
	 * frameTime is when run last ran; lastRepaintTime paces repaints 80 ms apart.
	 */
	static long frameTime, lastRepaintTime;
	/**
	 * unlockedLevels and savedLevelIndex persist in the record store together with difficulty,
	 * lives and hasBonus.
	 */
	static int unlockedLevels;
	static int savedLevelIndex;
	static boolean hasBonus;
	
	/**
	 * The one open resource stream; chunkOffsets bound its chunks, chunkPos is the position
	 * reached when reading selected chunks, and chunkCursor is the next chunk to load.
	 */
	static DataInputStream dataStream;
	static int chunkCursor, chunkPos, chunkTotal;
	static int[] chunkOffsets;
	
	/**
	 * Key state as bit masks from keyToMask: keysPrev is the keys held at the last poll,
	 * keysNewPressed the keys that went down at that poll, and pressedMask the live state kept by
	 * the key callbacks.
	 */
	static int keysPrev, keysNewPressed, keysLastNew, keysRepeat;
	static int repeatTimer, pressedMask;
	/**
	 * Ring buffer of pressedMask snapshots; one slot always stays empty, so at most five wait
	 * between polls.
	 */
	private static int[] keyQueue = new int[6];
	private static int queueTail, queueHead;
	
	/**
	 * Fixed-point tables read from "/c"; sinTable and cosTable cover a quarter turn in 65 entries.
	 */
	static short[] angleTable = new short[33];
	static short[] sinTable = new short[65];
	static short[] cosTable = new short[65];
	static Random rng = new Random();
	
	/**
	 * soundPausedByHide tells showNotify whether hideNotify stopped a playing track;
	 * currentSoundSlot is the last track asked to play.
	 */
	static boolean soundOn;
	static boolean soundPausedByHide;
	static int currentSoundSlot;
	/**
	 * Helper actor made by toggleFadeBox; fadeLevel is its angle in 0..255 units and fadeStep is
	 * +5 or -5.
	 */
	static Actor fadeActor;
	static int fadeLevel, fadeStep;
	
	/**
	 * y of each main-menu row, and its x for each of the five slide-in frames stepped through by
	 * screen 26; the last column is the resting x used by screen 7.
	 */
	static final int[] menuRowYs = {61, 83, 106, 129, 152, 174, 197};
	static final int[][] menuRowMetrics = {
		{127, 130, 112, 114, 117},
		{127, 131, 91, 95, 99},
		{127, 133, 74, 79, 85},
		{127, 127, 71, 72, 73},
		{127, 118, 79, 70, 61},
		{127, 112, 78, 64, 49},
		{127, 109, 72, 55, 37}};
	
	/**
	 * Menu item lists: each number indexes texts for the label and selects the case run by
	 * handleMenuAction.
	 */
	static final int[] pauseMenuItems = {8, 9, 10, 7, 5, 6};
	static final int[] mainMenuItems = {0, 1, 3, 7, 4, 5, 6};
	static final int[] mainMenuItemsAlt = {0, 3, 7, 4, 5, 6};
	static final int[] difficultyItems = {13, 14, 15};
	static final int[] soundItems = {7};
	
	/**
	 * "Sound: on/off" label, rebuilt whenever the sound setting changes.
	 */
	static String soundLabel;
	/**
	 * Glyph numbers follow the character order of this string: these are the positions of '0', 'A'
	 * and 'a', and the number of glyphs in one font style.
	 */
	static final int digitBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$\u00c1".indexOf('0');
	static final int upperBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$\u00c1".indexOf('A');
	static final int lowerBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$\u00c1".indexOf('a');
	static final int fontGlyphCount = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$\u00c1".length();
	
	/**
	 * fontStyle picks a block of fontGlyphCount frames in the font sheet; measureOnly makes
	 * layoutText store lines in wrapLines instead of drawing them.
	 */
	static SpriteSheet font;
	static int fontStyle;
	static boolean measureOnly = false;
	static String[] wrapLines = null;
	/**
	 * Glyph numbers of the line being drawn, with room for 50 glyphs.
	 */
	static short[] glyphIndices = new short[50];
	
	/**
	 * Toggled between 0 and 2 by drawSelectedItem.
	 */
	static int cursorPhase;
	/**
	 * -1 until first load. These slots come after the animation slots, at slotCount, +1 and +2.
	 */
	static int loadingBarSlot = -1, splashSlot = -1, fireworkSlot = -1;
	/**
	 * Five firework sparks made on first use; fireworkCounter spaces launches at least five calls
	 * apart.
	 */
	static Spark[] fireworks;
	static int fireworkCounter;
	/**
	 * Index into titleLines shown as a header during play, or -1.
	 */
	public static int highlightIndex = -1;
	/**
	 * One bit per HUD region (1, 0x10, 0x100, 0x1000) to redraw; 4369 means a full redraw.
	 */
	static int hudFlags;
	
	/**
	 * Images of screen 31: adImages holds the raw "/ad" chunks while that screen is open; pages
	 * 0..4 use chunks 0..4, and chunks 5 and 6 are the two side images.
	 */
	static byte[][] adImages;
	static Image adImageMain, adImageLeft, adImageRight;
	static int adIndex;
	
	/**
	 * App property names read into urls; a missing property or the value "no" means that page has
	 * no link.
	 */
	static final String[] urlKeys = {"URL-LMNS", "URL-ASP2", "URL-PPTT", "URL-ACTION", "URL-OPERATOR"};
	static String[] urls = new String[5];
	/**
	 * loadProgress is shared by both loaders and the loading bar; returnScreen is where back keys
	 * lead from shared screens.
	 */
	static int loadProgress = 0, screenId = 1, returnScreen, screenTicks = 0;
	static String messageText;
	static int menuCursor, savedCursor;
	static Graphics currentGraphics;
	/**
	 * painting stops a nested paint; confirmPending resets the HUD once a message closes;
	 * confirmingRestart selects the question view of screen 12.
	 */
	static boolean painting, confirmPending, confirmingRestart;
	static int helpPage;
	/**
	 * One Player per "/sou" chunk: slots 0..5 are MIDI tracks remembered in musicTrack, higher
	 * ones WAV sounds remembered in sfxTrack.
	 */
	static Player[] musicPlayers;
	static int sfxTrack, musicTrack;
	/**
	 * Letterbox bar animation state for drawSlide.
	 */
	static int slideStep, slideDirection = 0;
	static boolean slideDone;
	
	/**
	 * Full-screen mode depends on the MIDlet-Vendor property; without that property the canvas
	 * keeps normal mode.
	 */
	public GameScreen() {
		String vendor = GloftOPSS.instance.getAppProperty("MIDlet-Vendor");
		fullScreen = vendor != null && vendor.indexOf("Examplesoft") >= 0;
		setFullScreenMode(fullScreen);
	}
	
	/**
	 * A non-negative table number selects a byte table, so values come back signed (-128..127);
	 * a negative one reads the int table.
	 */
	static int lookupData(int index, int table) {
		if (table >= 0) {
			return byteTables[table][index];
		}
		return intTable[index];
	}
	
	/**
	 * Allocated once by start; later levels reuse the same Actor objects through resetActorList.
	 */
	private static void initActors() {
		actors = new Actor[39];
		nextLink = new short[39];
		prevLink = new short[39];
		sortNext = new short[39];
		spawnIds = new int[39];
		for(int i = 0; i < 39; i++) {
			actors[i] = new Actor();
		}
	}
	
	/**
	 * Links all 39 actors into the free list 0, 1, ... 38 and leaves the active list empty,
	 * resetting every actor and every negative id generation.
	 */
	private static void resetActorList() {
		activeCount = 0;
		for (int i = 0; i < 39; i++) {
			nextLink[i] = (short) (i + 1);
			prevLink[i] = (short) (i - 1);
			actors[i].listIndex = -1;
			actors[i].reset();
			spawnIds[i] = -i - 0x40;
		}
		prevLink[0] = -1;
		nextLink[38] = -1;
		headIndex = -1;
		freeHead = 0;
	}
	
	/**
	 * Takes the head of the free list and pushes it onto the front of the active list, so the
	 * newest actor is iterated first. A record-backed spawn (slot >= 0) is refused unless forced
	 * when the record already has an actor or its flag 2 is set; Actor.spawn returning false also
	 * refuses, leaving both lists untouched. Returns null when the pool is empty.
	 */
	static Actor spawnActor(int slot, boolean force) {
		short index;
		if ((index = (short) freeHead) < 0) {
			return null;
		}
		boolean ok = !(slot >= 0 && !force && (actorSlot[slot] >= 0 || GameScreen.hasFlag(slot, 2)));
		if (ok && actors[index].spawn(index, slot)) {
			if (slot >= 0) {
				actorSlot[slot] = index;
			} else {
				// Actors without a record take their current negative id, which actorSlotOf later
				// maps back to the pool index.
				slot = actors[index].spawnId = spawnIds[index];
			}
			// Unlinked from the free list before relinking, because nextLink[index] is reused for
			// the active list.
			freeHead = nextLink[index];
			if (freeHead >= 0) {
				prevLink[freeHead] = -1;
			}
			nextLink[index] = (short) headIndex;
			if (headIndex >= 0) {
				prevLink[headIndex] = index;
			}
			headIndex = index;
			++activeCount;
			// Only record-backed actors load parameters from their record.
			if (slot >= 0) {
				actors[index].loadParams();
			}
			return actors[index];
		}
		return null;
	}
	
	/**
	 * Reverses spawnActor when Actor.despawn agrees: clears the record's actorSlot, or ages the
	 * negative id so stale references fail, then unlinks the actor from the active list and pushes
	 * its index on the free list. Returns the freed actor so the caller can reset it, or null when
	 * refused.
	 */
	static Actor freeActor(int index) {
		if (actors[index].despawn()) {
			int slot;
			if ((slot = actors[index].spawnId) >= 0) {
				actorSlot[slot] = -1;
			} else {
				spawnIds[index] -= 0x40;
			}
			if (prevLink[index] >= 0) {
				nextLink[prevLink[index]] = nextLink[index];
			} else {
				headIndex = nextLink[index];
			}
			if (nextLink[index] >= 0) {
				prevLink[nextLink[index]] = prevLink[index];
			}
			prevLink[index] = -1;
			nextLink[index] = (short) freeHead;
			if (freeHead >= 0) {
				prevLink[freeHead] = (short) index;
			}
			freeHead = index;
			--activeCount;
			return actors[index];
		}
		return null;
	}
	
	/**
	 * Maps a record index or a negative id to a pool index, or -1 when no live actor matches.
	 */
	static int actorSlotOf(int index) {
		if (index >= 0) {
			return actorSlot[index];
		} else {
			// negative ids carry the list index in their low six bits
			int i = -index & 0x3f;
			// Only the current generation matches; an id kept from before a free gives -1.
			if (index == spawnIds[i]) {
				return i;
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * Resolves an id to its live actor, spawning record-backed ones with force so the record's
	 * refusal rules do not apply; a dead negative id gives null.
	 */
	static Actor getOrSpawnActor(int id) {
		int i;
		if ((i = actorSlotOf(id)) < 0) {
			if (id >= 0) {
				Actor actor;
				(actor = spawnActor(id, true)).commit(2);
				return actor;
			} else {
				return null;
			}
		} else {
			return actors[i];
		}
	}
	
	/**
	 * 11 columns and 14 rows of 24-pixel tiles; markDirty keeps 11 columns and 12 rows in it,
	 * enough for a 240 x 262 view at any pixel offset.
	 */
	private static void createBackBuffer() {
		bufWidth = 264;
		bufHeight = 336;
		backBuffer = Image.createImage(bufWidth, bufHeight);
		backGraphics = backBuffer.getGraphics();
	}
	
	/**
	 * Drops the map arrays and empties the undo log when a level is unloaded.
	 */
	private static void clearLevelData() {
		layerWidths = null;
		layerHeights = null;
		mapPixelW = null;
		mapPixelH = null;
		Actor.sharedBuffer = null;
		layerTiles = null;
		layerSprites = null;
		undoBase = undoTop = 0;
	}
	
	/**
	 * Keeps the back buffer holding the tile window at the camera: columns x / 24 to +10 and rows
	 * y / 24 to +11. After a full redraw it draws only the strip each axis gained. Example: with
	 * window columns 5..15 and the camera moving to x 150, tx0 is 6 and only column 16 is drawn,
	 * into the buffer column that column 5 used.
	 */
	private static void markDirty(int x, int y) {
		// Read and cleared in one step, so the full redraw happens once after restartLevel sets
		// the flag.
		boolean first = redrawPending;
		redrawPending = false;
		int tx0, tx1, ty0, ty1;
		tx1 = (tx0 = x / 24) + 10;
		ty1 = (ty0 = y / 24) + 11;
		if (first) {
			redrawTiles(tx0, ty0, tx1, ty1);
			dirtyMaxY = ty1;
			dirtyMinY = ty0;
			dirtyMaxX = tx1;
			dirtyMinX = tx0;
		}
		int ta, tb;
		// Moving left draws the new low columns and moving right the new high ones; the row pass
		// below uses the new column range, so the corner is covered too.
		if (dirtyMinX != tx0 || dirtyMaxX != tx1) {
			if (dirtyMinX < tx0) {
				ta = dirtyMaxX + 1;
				tb = tx1;
			} else {
				ta = tx0;
				tb = dirtyMinX - 1;
			}
			redrawTiles(ta, ty0, tb, ty1);
			dirtyMinX = tx0;
			dirtyMaxX = tx1;
		}
		if (dirtyMinY != ty0 || dirtyMaxY != ty1) {
			if (dirtyMinY < ty0) {
				ta = dirtyMaxY + 1;
				tb = ty1;
			} else {
				ta = ty0;
				tb = dirtyMinY - 1;
			}
			redrawTiles(tx0, ta, tx1, tb);
			dirtyMinY = ty0;
			dirtyMaxY = ty1;
		}
	}
	
	/**
	 * Changes one tile and logs its old value for undo; an unchanged value is neither logged nor
	 * redrawn. Layer 2 is never drawn, and tiles outside the window are drawn when the window
	 * reaches them.
	 */
	static void setTile(int layer, int col, int row, int tile) {
		int index = row * layerWidths[layer] + col;
		byte old;
		if ((old = layerTiles[layer][index]) == tile) {
			return;
		}
		undoLog[undoTop + 0] = layer;
		undoLog[undoTop + 1] = col;
		undoLog[undoTop + 2] = row;
		undoLog[undoTop + 3] = old;
		undoTop += 4;
		layerTiles[layer][index] = (byte) tile;
		if (layer == 2) return;
		if (dirtyMinX <= col && col <= dirtyMaxX && dirtyMinY <= row && row <= dirtyMaxY) {
			redrawTiles(col, row, col, row);
		}
	}
	
	/**
	 * Restores logged tiles newest first, so each tile ends at the value it had when undoBase was
	 * set, then drops those entries.
	 */
	private static void undoChanges() {
		for (int i = undoTop - 4; i >= undoBase; i -= 4) {
			int layer = undoLog[i + 0];
			int index = undoLog[i + 2] * layerWidths[layer] + undoLog[i + 1];
			layerTiles[layer][index] = (byte) undoLog[i + 3];
		}
		undoTop = undoBase;
	}

	/**
	 * Copies the 240 x 262 view out of the wrapping back buffer. Example: x 250 gives l 250 and r
	 * 226, so buffer columns 250..263 fill the first 14 screen pixels and columns 0..225 the rest.
	 */
	private static void drawBackground(Graphics g, int x, int y) {
		if (!hasLevel) {
			g.setColor(0x000000);
			g.setClip(0, 0, 240, 262);
			g.fillRect(0, 0, 240, 262);
			return;
		}
		// the back buffer wraps around, so the view may need up to four pieces
		int l, t, r, b;
		l = x % bufWidth;
		t = y % bufHeight;
		r = (x + 240) % bufWidth;
		b = (y + 262) % bufHeight;
		if (r > l) {
			if (b > t) {
				drawClipped(g, l, t, 240, 262, 0, 0);
			} else {
				drawClipped(g, l, t, 240, 262 - b, 0, 0);
				drawClipped(g, l, 0, 240, b, 0, 262 - b);
			}
		} else {
			if (b > t) {
				drawClipped(g, l, t, 240 - r, 262, 0, 0);
				drawClipped(g, 0, t, r, 262, 240 - r, 0);
			} else {
				drawClipped(g, l, t, 240 - r, 262 - b, 0, 0);
				drawClipped(g, l, 0, 240 - r, b, 0, 262 - b);
				drawClipped(g, 0, t, r, 262 - b, 240 - r, 0);
				drawClipped(g, 0, 0, r, b, 240 - r, 262 - b);
			}
		}
	}
	
	/**
	 * Clips to the target rectangle and draws the whole buffer shifted so buffer point (sx, sy)
	 * lands on (dx, dy); anchor 20 is TOP|LEFT.
	 */
	private static void drawClipped(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
		g.setClip(dx, dy, w, h);
		g.drawImage(backBuffer, dx - sx, dy - sy, 20);
	}
	
	/**
	 * Clamps to layer 0's size, then for each tile draws every layer except 2 in layer order into
	 * that tile's fixed buffer cell, later layers over earlier. A tile byte holds the frame in its
	 * low 7 bits, 127 meaning empty, and bit 7 selects flip 2.
	 */
	private static void redrawTiles(int col0, int row0, int col1, int row1) {
		if (col0 < 0) {
			col0 = 0;
		}
		if (row0 < 0) {
			row0 = 0;
		}
		if (col1 >= layerWidths[0]) {
			col1 = layerWidths[0] - 1;
		}
		if (row1 >= layerHeights[0]) {
			row1 = layerHeights[0] - 1;
		}
		// Starts from the wrapped buffer row; px and py wrap again as they step, so a range may
		// cross the buffer edge.
		int py = row0 * 24 % bufHeight;
		for (int row = row0; row <= row1; ++row) {
			int px = col0 * 24 % bufWidth;
			for (int col = col0; col <= col1; ++col) {
				backGraphics.setClip(px, py, 24, 24);
				for (int layer = 0; layer < layerCount; ++layer) {
					if (layer != 2) {
						int index = layerWidths[layer] * row + col;
						int value = layerTiles[layer][index] & 0xff;
						int flip = 0;
						if ((value & 0x80) != 0) {
							flip = 2;
						}
						int sprite;
						if ((sprite = value & 0x7f) != 127) {
							levelSprites[layerSprites[layer]].drawFrame(backGraphics, sprite, px, py, flip, 20);
						}
					}
				}
				px += 24;
				if (px >= bufWidth) {
					px -= bufWidth;
				}
			}
			py += 24;
			if (py >= bufHeight) {
				py -= bufHeight;
			}
		}
	}
	
	/**
	 * Returns the first block whose actor list holds the id, or -1.
	 */
	static int findBlockOf(int actor) {
		for (int b = 0; b < blockCount; ++b) {
			for (int k = 0; k < blockCounts[b]; ++k) {
				if (blockIds[b][k] == actor) {
					return b;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Begins currentBlock: clears every active actor's script, then spawns each listed actor,
	 * gives it its entry index and runs its first script step, stopping and reposing the player
	 * first. Then sets step 1 and timer 3, and turns on autoPlay when bit 0 of the player actor's
	 * value 18 is clear.
	 */
	private static void startBlock() {
		for (int i = headIndex; i >= 0; i = nextLink[i]) {
			actors[i].scriptIndex = -1;
		}
		blockStep = 0;
		blockTimer = 0;
		messageText = null;
		for (int i = 0; i < blockCounts[currentBlock]; ++i) {
			Actor actor;
			if ((actor = getOrSpawnActor(blockIds[currentBlock][i])) == Actor.player) {
				actor.stop();
				actor.resetPose();
			}
			actor.scriptIndex = i;
			actor.scriptTime = 0;
			actor.runScript();
		}
		blockStep = 1;
		blockTimer = 3;
		// Requires playerActor to be set, as it is read here.
		if ((playerActor.readValue(18) & 1) == 0) {
			autoPlay = true;
		}
	}
	
	/**
	 * 4369 is 0x1111, all four partial HUD bits at once, which drawHud treats as a full
	 * redraw.
	 */
	private static void endBlock() {
		currentBlock = -1;
		blockStep = -1;
		short id;
		// selectedActor is a record index; its actor, if spawned, is destroyed.
		if ((id = actorSlot[selectedActor]) >= 0) {
			actors[id].destroy(false);
		}
		selectedActor = -1;
		playerActor = null;
		autoPlay = false;
		messageText = null;
		if (Actor.player.scriptIndex >= 0) {
			Actor.player.endScript();
		}
		hudFlags = 4369;
	}
	
	/**
	 * Runs game ticks without drawing until the block reaches its last step or ends; screen 10
	 * calls it when the player skips a block.
	 */
	private static void runBlockUntilDone() {
		while (currentBlock >= 0 && blockStep >= 0) {
			updateGame();
		}
	}
	
	/**
	 * Opens the one-shot camera limits and clears the focus requests.
	 */
	private static void resetCameraBounds() {
		boundLeft = 0;
		boundRight = Integer.MAX_VALUE;
		focusXScore = 0;
		focusYScore = 0;
		focusX = focusY = -1;
	}
	
	/**
	 * Replaces the request only for a strictly lower score, so among equal scores the first caller
	 * wins. updateGame offers -5 for the block's player actor during autoPlay.
	 */
	static void considerFocusX(int x, int score) {
		if (score < focusXScore) {
			focusXScore = score;
			focusX = x;
		}
	}
	
	static void considerFocusY(int y, int score) {
		if (score < focusYScore) {
			focusYScore = score;
			focusY = y;
		}
	}
	
	/**
	 * The target is the focus request if one was made, else the player position (fixed point, >> 8
	 * to pixels) plus Actor's focus offsets, turned into a top-left by subtracting half the view
	 * and clamped to the map. With smoothing, velocity becomes (distance + old velocity) / 4.
	 * Example: camera 100, target 200 and velocity 0 give 25, capped to 16. Without smoothing, or
	 * while paused, the camera jumps.
	 */
	static void updateCamera(boolean smooth) {
		int targetX = focusXScore < 0 ? focusX : (Actor.player.posX >> 8) + Actor.focusOffsetX;
		int targetY = focusYScore < 0 ? focusY : (Actor.player.posY >> 8) + Actor.focusOffsetY;
		targetX -= 120;
		if (targetX < 0) {
			targetX = 0;
		}
		if (targetX >= mapPixelW[0] - 240) {
			targetX = mapPixelW[0] - 240 - 1;
		}
		int clampY;
		if ((clampY = targetY - 131) < 0) {
			clampY = 0;
		}
		if (clampY >= mapPixelH[0] - 262) {
			clampY = mapPixelH[0] - 262 - 1;
		}
		if (smooth && !paused) {
			cameraVelX = targetX - cameraX + cameraVelX;
			cameraVelY = clampY - cameraY + cameraVelY;
			cameraVelX /= 4;
			cameraVelY /= 4;
			// Only horizontal speed is capped; vertical speed is not.
			if (cameraVelX < -16) {
				cameraVelX = -16;
			}
			if (cameraVelX > 16) {
				cameraVelX = 16;
			}
			cameraX += cameraVelX;
			cameraY += cameraVelY;
		} else {
			cameraX = targetX;
			cameraY = clampY;
			cameraVelX = 0;
			cameraVelY = 0;
		}
		// Each bound acts once: after clamping, it is reopened.
		if (cameraX + 120 < boundLeft) {
			cameraX = boundLeft - 120;
			boundLeft = 0;
		}
		if (cameraX + 120 > boundRight) {
			cameraX = boundRight - 120;
			boundRight = Integer.MAX_VALUE;
		}
		// After startShake, five frames get the offset: shakeLeft goes 3, 2, 1, 0, -1, and the
		// flag drops on the last of them.
		if (shakeActive) {
			shakeActive = --shakeLeft >= 0;
			shakeStep = -shakeStep;
			cameraY += shakeStep;
			if (cameraY < 0) {
				cameraY = 0;
			}
			if (cameraY >= mapPixelH[0] - 262) {
				cameraY = mapPixelH[0] - 262 - 1;
			}
		}
		// Narrowed to short for the rectangle helpers.
		viewRect[0] = (short) cameraX;
		viewRect[1] = (short) cameraY;
		viewRect[2] = (short) (cameraX + 240);
		viewRect[3] = (short) (cameraY + 262);
		viewCenterX = cameraX + 120;
		viewCenterY = cameraY + 131;
		focusXScore = focusYScore = 0;
		focusX = focusY = -1;
	}
	
	/**
	 * Makes a checkpoint: each active actor runs commit(2) and gets value 2 written with its flags
	 * masked to 0x300000ff, spriteData is copied to the backup, tile edits so far are kept out of
	 * later undo, and the counters are saved. restartLevel returns to this point.
	 */
	static void saveState() {
		for (int i = headIndex; i >= 0; i = nextLink[i]) {
			actors[i].commit(2);
			actors[i].writeValue(2, actors[i].flags & 0x300000ff);
		}
		System.arraycopy(spriteData, 0, spriteDataBackup, 0, spriteData.length);
		undoBase = undoTop;
		savedLevelScore = Actor.score;
		savedLevelItems = Actor.itemsCollected;
		savedLevelEnemies = Actor.enemiesDefeated;
	}
	
	/**
	 * Resets the level to its loaded state. The actor list is emptied first so the saveState below
	 * commits no actors, and undoBase 0 lets undoChanges revert every tile edit. With no lives
	 * left, lives and score restart from the difficulty; otherwise the level-entry values come
	 * back. Callers follow it with restartLevel.
	 */
	private static void loadLevelStart() {
		resetActorList();
		System.arraycopy(spriteDataOriginal, 0, spriteData, 0, spriteData.length);
		undoBase = 0;
		undoChanges();
		if (Actor.lives <= 0) {
			Actor.lives = difficultyLives[difficulty];
			Actor.score = 0;
		} else {
			Actor.score = savedScore;
			Actor.lives = savedLives;
		}
		Actor.itemsCollected = Actor.enemiesDefeated = 0;
		saveState();
		playTimeMs = System.currentTimeMillis();
	}
	
	/**
	 * Rebuilds play from the checkpoint: actors cleared, records and counters restored, tile edits
	 * since the checkpoint reverted and play flags reset. Visibility masks are recomputed from the
	 * restored record rectangles. One updateGame then spawns visible actors and places the camera,
	 * and redrawPending makes its markDirty draw the full window.
	 */
	private static void restartLevel() {
		resetActorList();
		System.arraycopy(spriteDataBackup, 0, spriteData, 0, spriteData.length);
		undoChanges();
		Actor.score = savedLevelScore;
		Actor.itemsCollected = savedLevelItems;
		Actor.enemiesDefeated = savedLevelEnemies;
		Actor.resetGlobals();
		Actor.player = null;
		frameTick = 0;
		paused = false;
		messageText = null;
		flashTimer = 0;
		currentBlock = -1;
		blockStep = -1;
		selectedActor = -1;
		playerActor = null;
		autoPlay = false;
		slideDirection = 0;
		for (int i = 0; i < spriteCount; ++i) {
			actorSlot[i] = -1;
			readActorRect(i, Actor.tempRect);
			spriteMasks[i] = GameScreen.computeVisibleMask(Actor.tempRect);
		}
		hasLevel = true;
		redrawPending = true;
		hudFlags = 4369;
		viewOffsetY = (262 - 186) / 2;
		shakeActive = false;
		shakeLeft = 0;
		shakeStep = 4;
		clearHighlight();
		Actor.initLevel();
		resetCameraBounds();
		updateGame();
		System.gc();
	}
	
	/**
	 * One game tick: each active actor animates and then either runs its script (inside a block)
	 * or updates, and the block advances one step. Next every sprite record is checked against the
	 * view: records without an actor spawn when visible, spawned ones are freed when they leave.
	 * Last the camera moves and newly exposed tiles are drawn.
	 */
	private static void updateGame() {
		boolean blocking;
		// While an autoPlay block runs, queued input is discarded so the player cannot act.
		if ((blocking = blockStep >= 0 && currentBlock >= 0) && autoPlay) {
			GameScreen.resetInputQueue();
		}
		for (int i = headIndex; i >= 0; i = iterNext) {
			// Saved before the actor runs, since an actor may free itself and its nextLink then
			// joins the free list.
			iterNext = nextLink[i];
			Actor actor;
			(actor = actors[i]).animate();
			if (blocking && actor.scriptIndex >= 0) {
				actor.runScript();
			} else {
				actor.update();
			}
		}
		// A block set from elsewhere starts here on the next tick; after that it counts up until
		// blockSizes steps have passed.
		if (currentBlock >= 0) {
			if (blockStep < 0) {
				startBlock();
			} else {
				blockTimer += 3;
				if (++blockStep >= blockSizes[currentBlock]) {
					endBlock();
				}
			}
		}
		long visible = computeVisibleMask(viewRect);
		int flags;
		for (int i = 0; i < spriteCount; ++i) {
			int base = spriteOffsets[i] + 2;
			// Record flags are bytes 2-3, big-endian; flag 4 keeps a record's actor alive anywhere
			// and flag 2 stops spawning.
			flags = spriteData[base] << 8 | spriteData[base + 1] & 0xff;
			short id;
			if ((id = actorSlot[i]) < 0) {
				// The cheap grid-mask test runs before the rectangle test.
				if ((flags & 4) != 0 || (flags & 2) == 0 && (spriteMasks[i] & visible) != 0 && rectsOverlap(viewRect, GameScreen.readActorRect(i, Actor.tempRect))) {
					GameScreen.spawnActor(i, false);
				}
			} else {
				Actor actor;
				// Leaving is judged by the actor's current bounds rather than the record
				// rectangle; a refused free keeps the actor.
				if ((flags & 4) == 0 && ((spriteMasks[i] & visible) == 0 || !rectsOverlap(viewRect, actors[id].bounds)) && (actor = freeActor(id)) != null) {
					actor.reset();
				}
			}
		}
		if (playerActor != null && autoPlay) {
			considerFocusX(playerActor.posX >> 8, -5);
			considerFocusY(playerActor.posY >> 8, -5);
		}
		updateCamera(true);
		markDirty(cameraX, cameraY);
		++frameTick;
		// Counts 1..30, then stops at 0.
		if (flashTimer > 0 && ++flashTimer > 30) {
			flashTimer = 0;
		}
	}
	
	/**
	 * Moves to the next level and saves progress; after the last level the index wraps to 0 and
	 * every level stays unlocked. Example: with 12 levels, finishing index 11 sets unlockedLevels
	 * to 12 and levelIndex to 0.
	 */
	private static void advanceLevel() {
		levelIndex++;
		if (levelIndex == levelCount) {
			if (unlockedLevels < levelCount) {
				unlockedLevels = levelCount;
			}
			savedLevelIndex = 0;
			levelIndex = 0;
		} else {
			if (unlockedLevels < levelIndex + 1) {
				unlockedLevels = levelIndex + 1;
			}
			savedLevelIndex = levelIndex;
		}
		saveRecord();
	}
	
	static void startShake() {
		shakeActive = true;
		shakeLeft = 4;
	}
	
	/**
	 * Builds a singly linked list through sortNext of active actors with drawLayer >= 0 and flag
	 * 8, inserting in ascending drawLayer. Each actor goes before others of its layer and the
	 * active list runs newest first, so among equal layers newer actors draw later, on top. The
	 * background is drawn before them.
	 */
	private static void drawActors(Graphics g) {
		// build a list of visible actors sorted by draw layer
		int first = -1;
		for (int i = headIndex; i >= 0; i = nextLink[i]) {
			int layerKey;
			if ((layerKey = actors[i].drawLayer) >= 0 && (actors[i].flags & 8) == 8) {
				int next = first;
				int prev = -1;
				for (; next >= 0 && actors[next].drawLayer < layerKey; next = sortNext[next]) {
					prev = next;
				}
				if (prev < 0) {
					first = i;
				} else {
					sortNext[prev] = (short) i;
				}
				sortNext[i] = (short) next;
			}
		}
		drawBackground(g, cameraX, cameraY);
		for (; first >= 0; first = sortNext[first]) {
			actors[first].draw(g);
		}
		iterNext = first;
		// The fade actor is removed once paused, or once its closing animation 23 has ended.
		if (fadeActor != null && (paused || fadeActor.animId == 23 && fadeActor.animFinished)) {
			fadeActor.destroy(false);
			fadeActor = null;
		}
	}
	
	/**
	 * Reads record bytes 10..17 as four big-endian shorts: left, top, right, bottom.
	 */
	static short[] readActorRect(int index, short[] rect) {
		int base = spriteOffsets[index] + 10;
		rect[0] = (short) (spriteData[base + 0] << 8 | spriteData[base + 1] & 0xff);
		rect[1] = (short) (spriteData[base + 2] << 8 | spriteData[base + 3] & 0xff);
		rect[2] = (short) (spriteData[base + 4] << 8 | spriteData[base + 5] & 0xff);
		rect[3] = (short) (spriteData[base + 6] << 8 | spriteData[base + 7] & 0xff);
		return rect;
	}

	/**
	 * True when all requested bits are set: on the live actor's flags when one exists, otherwise
	 * on the record's flag bytes, where only bits within 0x300000ff are compared.
	 */
	static boolean hasFlag(int index, int flags) {
		int id;
		if ((id = actorSlotOf(index)) < 0) {
			int base = spriteOffsets[index] + 2;
			int value = spriteData[base] << 8 | spriteData[base + 1] & 0xff;
			if ((value & (flags & 0x300000ff)) == (flags & 0x300000ff)) {
				return true;
			}
		} else {
			if ((actors[id].flags & 0x3fffffff & flags) == (flags & 0x3fffffff)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sets bit row * columns + column for each cell the clamped rectangle touches, columns being
	 * the map width in 512-pixel cells. Example: a 1500 x 1100 map has 3 x 3 cells, and rect (600,
	 * 0, 900, 300) sets only bit 1.
	 */
	static long computeVisibleMask(short[] rect) {
		// one bit per 512x512 pixel cell of the map
		long mask = 0;
		int maxCol = mapPixelW[0] - 1 >> 9;
		int maxRow = mapPixelH[0] - 1 >> 9;
		int c1;
		if ((c1 = rect[2] >> 9) > maxCol) {
			c1 = maxCol;
		}
		int r1;
		if ((r1 = rect[3] >> 9) > maxRow) {
			r1 = maxRow;
		}
		int r0;
		if ((r0 = rect[1] >> 9) < 0) {
			r0 = 0;
		}
		int c0;
		if ((c0 = rect[0] >> 9) < 0) {
			c0 = 0;
		}
		int rowLen = maxCol + 1;
		// With level flag 0x40 every rectangle counts as row 0, so only columns matter.
		if ((levelFlag & 0x40) != 0) {
			r0 = r1 = 0;
		}
		long rowBits = 1L << r0 * rowLen;
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				mask |= rowBits << c;
			}
			rowBits <<= rowLen;
		}
		return mask;
	}
	
	/**
	 * Builds the actor pool and back buffer before the frame loop starts, then begins on screen 1,
	 * which loads texts and sounds.
	 */
	final void start() {
		initActors();
		createBackBuffer();
		loadProgress = 0;
		screenId = 1;
		new Thread(this).start();
	}
	
	/**
	 * Exit takes two calls: the first only sets the flag, and run makes the second, which destroys
	 * the MIDlet.
	 */
	private static void requestExit() {
		if (!exitRequested) {
			exitRequested = true;
			return;
		}
		GloftOPSS.instance.notifyDestroyed();
	}
	
	/**
	 * Runs on the UI thread through callSerially and reschedules itself each time, repainting when
	 * 80 ms have passed or the clock went backwards. On screen 9 the mark is set 75 ms in the
	 * past, so the next repaint comes after 5 ms and level loading steps faster.
	 */
	public final void run() {
		frameTime = System.currentTimeMillis();
		if (!exitRequested) {
			if (frameTime >= lastRepaintTime + 80 || frameTime < lastRepaintTime) {
				if (screenId == 9) {
					lastRepaintTime = System.currentTimeMillis() + 5 - 80L;
				} else {
					lastRepaintTime = System.currentTimeMillis();
				}
				repaint();
			}
			Thread.yield();
			Display.getDisplay(GloftOPSS.instance).callSerially(this);
			return;
		}
		GameScreen.requestExit();
	}
	
	/**
	 * Reads or writes the one 5-byte record in store "r": lives, difficulty, unlocked levels,
	 * saved level and bonus flag. Loading sets defaults first, so a missing record or any error
	 * keeps them; errors are swallowed and the store is closed in a separate try.
	 */
	private static void saveOrLoadRecord(boolean save) {
		RecordStore store = null;
		if (!save) {
			GameScreen.difficulty = 0;
			hasBonus = false;
			GameScreen.unlockedLevels = 1;
			GameScreen.savedLevelIndex = 0;
		}
		try {
			RecordEnumeration enumeration = (store = RecordStore.openRecordStore("r", true)).enumerateRecords(null, null, false);
			if (save) {
				byte[] record = new byte[5];
				record[0] = (byte) Actor.lives;
				record[1] = (byte) GameScreen.difficulty;
				record[2] = (byte) GameScreen.unlockedLevels;
				record[3] = (byte) GameScreen.savedLevelIndex;
				record[4] = (byte) (hasBonus ? 1 : 0);
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), record, 0, record.length);
				} else {
					store.addRecord(record, 0, record.length);
				}
			} else if (enumeration.hasNextElement()) {
				byte[] record;
				// Bytes are signed, so values above 127 read back negative.
				Actor.lives = (record = store.getRecord(enumeration.nextRecordId()))[0];
				GameScreen.difficulty = record[1];
				GameScreen.unlockedLevels = record[2];
				GameScreen.savedLevelIndex = record[3];
				hasBonus = record[4] == 1;
			}
			enumeration.destroy();
		} catch (Exception e) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e2) {
		}
	}
	
	private static void saveRecord() {
		GameScreen.saveOrLoadRecord(true);
	}
	
	private static void loadRecord() {
		GameScreen.saveOrLoadRecord(false);
	}
	
	/**
	 * Closes the current stream before taking the new one; passing null just closes it.
	 */
	private static void setStream(DataInputStream stream) throws Exception {
		if (dataStream != null) {
			chunkOffsets = null;
			dataStream.close();
		}
		dataStream = stream;
	}
	
	/**
	 * Reads the chunk count and then one int per chunk; chunkOffsets[i] and chunkOffsets[i + 1]
	 * bound chunk i, counted from the end of this table. Also rewinds chunkCursor and chunkPos to
	 * 0 for the loaders.
	 */
	private static void readChunkTable() throws Exception {
		GameScreen.chunkPos = GameScreen.chunkCursor = 0;
		GameScreen.chunkTotal = GameScreen.readShort();
		chunkOffsets = new int[GameScreen.chunkTotal + 1];
		GameScreen.chunkOffsets[0] = 0;
		for (int i = 1; i < GameScreen.chunkTotal + 1; i++) {
			chunkOffsets[i] = GameScreen.readInt();
		}
	}
	
	/**
	 * Skips from the current position, so callers subtract chunkPos.
	 */
	private static void skipBytes(long count) throws Exception {
		dataStream.skipBytes((int) count);
	}
	
	static byte readByte() throws Exception {
		return dataStream.readByte();
	}
	
	static void readBytes(byte[] buffer) throws Exception {
		dataStream.readFully(buffer);
	}
	
	static short readShort() throws Exception {
		return dataStream.readShort();
	}
	
	/**
	 * Combines two bytes big-endian, taking the sign from the high byte.
	 */
	static short makeShort(byte high, byte low) {
		return (short) (high << 8 | low & 0xff);
	}
	
	static int readInt() throws Exception {
		return dataStream.readInt();
	}
	
	private static long readLong() throws Exception {
		return dataStream.readLong();
	}
	
	/**
	 * Clears all key state and the queue, so keys still held count as released until they go down
	 * again.
	 */
	private static void resetInputQueue() {
		GameScreen.keysPrev = GameScreen.keysNewPressed = GameScreen.keysLastNew = GameScreen.keysRepeat = 0;
		GameScreen.repeatTimer = GameScreen.pressedMask = 0;
		for (int i = 0; i < 6; i++) {
			keyQueue[i] = 0;
		}
		GameScreen.queueHead = GameScreen.queueTail = 0;
	}
	
	/**
	 * Drops the snapshot when the ring is full.
	 */
	private static boolean enqueueKey(int k) {
		if ((GameScreen.queueTail + 1) % 6 == GameScreen.queueHead) {
			return false;
		}
		keyQueue[GameScreen.queueTail] = k;
		GameScreen.queueTail = (GameScreen.queueTail + 1) % 6;
		return true;
	}
	
	/**
	 * An empty queue repeats the live mask, so held keys stay held.
	 */
	private static int dequeueKey() {
		if (GameScreen.queueTail == GameScreen.queueHead) {
			return GameScreen.pressedMask;
		}
		int i = keyQueue[GameScreen.queueHead];
		GameScreen.queueHead = (GameScreen.queueHead + 1) % 6;
		return i;
	}
	
	/**
	 * Takes one snapshot per frame; new presses are bits absent at the previous poll. The same new
	 * press again within 4 polls is stored in keysLastNew. Example: fire down at poll 0, up at 1
	 * and down at 2 sets keysLastNew to 16384.
	 */
	private static void pollKeys() {
		int i = dequeueKey();
		GameScreen.keysNewPressed = ~GameScreen.keysPrev & i;
		GameScreen.keysPrev = i;
		++repeatTimer;
		if (GameScreen.keysNewPressed != 0) {
			if (GameScreen.keysRepeat != 0 && GameScreen.repeatTimer < 4 && GameScreen.keysRepeat == GameScreen.keysNewPressed) {
				GameScreen.keysLastNew = GameScreen.keysNewPressed;
				GameScreen.keysRepeat = 0;
				return;
			}
			GameScreen.repeatTimer = 0;
			GameScreen.keysLastNew = 0;
			GameScreen.keysRepeat = GameScreen.keysNewPressed;
			return;
		}
		if (GameScreen.keysLastNew != 0) {
			GameScreen.keysLastNew = 0;
		}
	}
	
	static boolean isHeld(int mask) {
		if ((GameScreen.keysPrev & mask) != 0) {
			return true;
		}
		return false;
	}
	
	private static boolean anyNewPress() {
		if (GameScreen.keysNewPressed != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only at the poll where the key went down.
	 */
	static boolean isPressed(int mask) {
		if ((GameScreen.keysNewPressed & mask) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Lets game code drop a key as if released; the snapshot is queued like a real release.
	 */
	static void releaseKey(int mask) {
		GameScreen.pressedMask &= ~mask;
		GameScreen.enqueueKey(GameScreen.pressedMask);
	}
	
	/**
	 * Each change is queued, so a press and release between two frames still reaches pollKeys as a
	 * press.
	 */
	protected final void keyPressed(int keyCode) {
		int mask = keyToMask(keyCode);
		GameScreen.pressedMask |= mask;
		enqueueKey(GameScreen.pressedMask);
	}
	
	protected final void keyReleased(int keyCode) {
		GameScreen.pressedMask &= ~keyToMask(keyCode);
		enqueueKey(GameScreen.pressedMask);
	}
	
	/**
	 * Maps key codes to bit masks; 48..57 are the digit keys '0'..'9', and several other codes
	 * share those masks, for example '2' and 1 both give 1. Unknown codes give 0.
	 */
	private static int keyToMask(int keyCode) {
		switch (keyCode) {
		case -1:
		case 1:
		case 50:
			return 1;
		case -2:
		case 3:
		case 52:
			return 4;
		case -6:
		case 2:
		case 56:
			return 2;
		case -5:
		case 4:
		case 54:
			return 8;
		case -20:
		case 5:
		case 53:
			return 16384;
		case -22:
		case 6:
			return 4096;
		case -21:
		case 7:
			return 8192;
		case 48:
			return 16;
		case 49:
			return 32;
		case 55:
			return 256;
		case 51:
			return 64;
		case 57:
			return 512;
		}
		return 0;
	}
	
	/**
	 * Zero-width rectangles never overlap, and touching edges do not count.
	 */
	static boolean rectsOverlap(short[] a, short[] b) {
		if (a[0] != a[2] && b[0] != b[2] && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1]) {
			return true;
		}
		return false;
	}
	
	/**
	 * Grows target to cover other.
	 */
	static void unionRect(short[] target, short[] other) {
		target[0] = target[0] < other[0] ? target[0] : other[0];
		target[1] = target[1] < other[1] ? target[1] : other[1];
		target[2] = target[2] > other[2] ? target[2] : other[2];
		target[3] = target[3] > other[3] ? target[3] : other[3];
	}
	
	static void offsetRect(short[] rect, int dx, int dy) {
		rect[0] += dx;
		rect[2] += dx;
		rect[1] += dy;
		rect[3] += dy;
	}
	
	/**
	 * Edges count as inside.
	 */
	static boolean rectContains(short[] rect, int x, int y) {
		if (rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y) {
			return true;
		}
		return false;
	}
	
	/**
	 * Approximates the length as ax + ay minus about 5/8 of the smaller, using shifts. Example:
	 * (300, 400) gives 700 - 150 - 75 + 37 = 512, for a true 500.
	 */
	static int approxDistance(int dx, int dy) {
		int ax = dx >= 0 ? dx : -dx;
		int ay = dy >= 0 ? dy : -dy;
		int small = ax > ay ? ay : ax;
		return ax + ay - (small >> 1) - (small >> 2) + (small >> 3);
	}
	
	/**
	 * Angles 0..255 make a full turn. Each angle folds into 0..64 to index the 65-entry cosTable,
	 * and the product is shifted down 12 bits. Angles outside 0..255 index outside the table.
	 * Example: 100 folds to 28 and is negated; 200 folds to 56 and is not.
	 */
	static int cosScaled(int amplitude, int angle) {
		int index = angle;
		if (angle >= 128) {
			index = 256 - index;
		}
		if (index > 64) {
			index = 128 - index;
		}
		int value = amplitude * GameScreen.cosTable[index] >> 12;
		if (angle > 64 && angle < 192) {
			return -value;
		}
		return value;
	}
	
	/**
	 * Same folding as cosScaled but with sinTable, and the result is negated for angles above 128.
	 */
	static int sinScaled(int amplitude, int angle) {
		int index = angle;
		if (angle >= 128) {
			index = 256 - index;
		}
		if (index > 64) {
			index = 128 - index;
		}
		int value = amplitude * GameScreen.sinTable[index] >> 12;
		if (angle <= 128) {
			return value;
		}
		return -value;
	}
	
	/**
	 * Reads the whole "/sou" file to build the player for one slot; the first byte of the chunk is
	 * read off before the data reaches the player. Slots up to 5 are MIDI, others WAV copied into
	 * their own array. Any error leaves the slot null.
	 */
	private static void loadMusic(int slot) {
		try {
			GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
			GameScreen.readChunkTable();
			byte[] data = new byte[GameScreen.chunkOffsets[GameScreen.chunkTotal]];
			int[] offs = GameScreen.chunkOffsets;
			GameScreen.readBytes(data);
			GameScreen.setStream(null);
			System.gc();
			int len;
			if ((len = offs[slot + 1] - offs[slot]) > 0) {
				InputStream stream;
				if (slot <= 5) {
					(stream = new ByteArrayInputStream(data, offs[slot], len)).read();
					musicPlayers[slot] = Manager.createPlayer(stream, "audio/midi");
				} else {
					byte[] wav = new byte[len];
					System.arraycopy(data, offs[slot], wav, 0, len);
					(stream = new ByteArrayInputStream(wav)).read();
					musicPlayers[slot] = Manager.createPlayer(stream, "audio/x-wav");
				}
				stream.close();
			}
		} catch (Exception e) {
			musicPlayers[slot] = null;
		}
	}
	
	/**
	 * Does nothing when sound is off or the slot's player is already started (state 400 is
	 * STARTED). Otherwise stops the previous track of the same kind, closes every player and
	 * rebuilds only this one, so at most one player exists after each call; errors are swallowed.
	 */
	static void playMusic(int slot) {
		if (slot >= 0) {
			if (GameScreen.soundOn) {
				if (musicPlayers[slot] != null && musicPlayers[slot].getState() == 400) {
					return;
				}
				if (slot <= 5) {
					if (musicTrack >= 0) {
						stopMusic(musicTrack, false);
					}
					musicTrack = slot;
					GameScreen.currentSoundSlot = slot;
				} else {
					if (sfxTrack >= 0) {
						stopMusic(sfxTrack, false);
					}
					sfxTrack = slot;
					GameScreen.currentSoundSlot = slot;
				}
				try {
					GameScreen.releaseMusic();
					GameScreen.loadMusic(slot);
					musicPlayers[slot].realize();
					musicPlayers[slot].start();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * With pause the player stops in place; otherwise its resources are released. A null player or
	 * an error is ignored.
	 */
	private static void stopMusic(int slot, boolean pause) {
		try {
			if (musicPlayers[slot] == null) {
				return;
			}
			if (pause) {
				musicPlayers[slot].stop();
			} else {
				musicPlayers[slot].deallocate();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Closes and drops every player; playMusic rebuilds one on demand.
	 */
	private static void releaseMusic() {
		if (musicPlayers == null) {
			return;
		}
		try {
			for (int i = 0; i < musicPlayers.length; i++) {
				if (musicPlayers[i] != null) {
					musicPlayers[i].close();
					musicPlayers[i] = null;
				}
			}
			System.gc();
		} catch (Exception e) {
		}
	}
	
	/**
	 * With on, makes or reuses the fade actor with animation 36 on draw layer 99 and sets its
	 * angle. With off, starts animation 23 so drawActors removes it once done, and returns its
	 * angle, or when not counted (384 - angle) % 255; for example angle 100 gives 29.
	 */
	public static int toggleFadeBox(boolean on, boolean counted, int angle) {
		if (on) {
			if (GameScreen.fadeActor == null) {
				GameScreen.fadeActor = Actor.create(24, 36, 0, 0, true);
			} else {
				GameScreen.fadeActor.setAnimation(36);
			}
			GameScreen.fadeLevel = angle;
			GameScreen.fadeActor.drawLayer = 99;
			return 0;
		}
		if (GameScreen.fadeActor == null) {
			return 0;
		}
		GameScreen.fadeActor.setAnimation(23);
		if (counted) {
			return GameScreen.fadeLevel;
		}
		return (384 - GameScreen.fadeLevel) % 255;
	}
	
	/**
	 * Moves fadeLevel by 5 and reverses at lo and hi, then places the fade actor at cosScaled and
	 * sinScaled of fadeLevel with amplitude 23040 around the base point, in posX and posY units;
	 * forward picks the sign of the x offset.
	 */
	public static void animateFade(int baseX, int baseY, boolean forward, int lo, int hi) {
		if (GameScreen.fadeLevel <= lo) {
			GameScreen.fadeStep = 5;
		} else if (GameScreen.fadeLevel >= hi) {
			GameScreen.fadeStep = -5;
		}
		GameScreen.fadeLevel += GameScreen.fadeStep;
		if (forward) {
			GameScreen.fadeActor.posX = baseX + GameScreen.cosScaled(23040, GameScreen.fadeLevel);
		} else {
			GameScreen.fadeActor.posX = baseX - GameScreen.cosScaled(23040, GameScreen.fadeLevel);
		}
		GameScreen.fadeActor.posY = baseY + GameScreen.sinScaled(23040, GameScreen.fadeLevel);
	}
	
	/**
	 * Draws a white 240 x 45 box with a grey border and corner dots, then centred text wrapped at
	 * 40 characters, up to 3 lines, raised 9 pixels when it needs more than 2 lines.
	 */
	private static void drawHeader(String text) {
		GameScreen.currentGraphics.setClip(0, 0, 240, 45);
		GameScreen.currentGraphics.setColor(0xffffff);
		GameScreen.currentGraphics.fillRect(0, 0, 240, 45);
		GameScreen.currentGraphics.setColor(0x464646);
		GameScreen.currentGraphics.drawRect(0, 0, 240 - 1, 45 - 1);
		GameScreen.currentGraphics.drawLine(1, 1, 1, 1);
		GameScreen.currentGraphics.drawLine(240 - 2, 1, 240 - 2, 1);
		GameScreen.currentGraphics.drawLine(1, 45 - 2, 1, 45 - 2);
		GameScreen.currentGraphics.drawLine(240 - 2, 45 - 2, 240 - 2, 45 - 2);
		int lines = countLines(text, 0, 40, false);
		int yPos = 24;
		if (lines > 2) {
			yPos -= 9;
		}
		GameScreen.drawTextBlock(text, 0, 120, yPos, 1, 3, 40, false, 1, 1);
	}
	
	/**
	 * Fills the back buffer with a vertical ramp for pages 3 and 4 of screen 31, one row from each
	 * edge per step toward the middle. Values are 8.8 fixed point: page 4's blue starts at 7 and
	 * grows by (253 * 256 - 1792) / 150 = 419 per row, and page 3 ramps red toward 153 the same
	 * way.
	 */
	private static void drawGradient(Graphics g) {
		if (adIndex < 3) {
			return;
		}
		int red = adIndex == 3 ? 7 * 256 : 0;
		int blue = adIndex == 4 ? 7 * 256 : 0;
		int redStep = (153 * 256 - red) / 150;
		int blueStep = (253 * 256 - blue) / 150;
		int i = 0;
		g.setClip(0, 0, 240, 300);
		while (i++ < 150) {
			g.setColor(red >> 8, 0, blue >> 8);
			g.fillRect(0, i, 240, 1);
			g.fillRect(0, 300 - i, 240, 1);
			if (adIndex == 4) {
				blue += blueStep;
			} else {
				red += redStep;
			}
		}
	}
	
	/**
	 * Line height is 21.
	 */
	private static void drawTextBlock(String text, int start, int x, int y, int align, int maxLines, int lineLength, boolean punct, int fontType, int palette) {
		layoutText(text, start, x, y, align, maxLines, lineLength, punct, fontType, palette, 21);
	}
	
	/**
	 * In punct mode lines break at '|'. Otherwise lineLength is a character budget and the break
	 * moves back to the last space. Lines at y <= 0 are skipped, and drawing stops past y 300.
	 * Returns true when the text ended above the screen.
	 */
	private static boolean layoutText(String text, int start, int x, int y, int align, int maxLines, int lineLength, boolean punct, int fontType, int palette, int lineHeight) {
		GameScreen.fontStyle = fontType;
		GameScreen.currentGraphics.setClip(0, 0, 240, 300);
		GameScreen.font.setPalette(palette);
		int pos = start;
		int	len = text.length();
		for (; maxLines > 0; --maxLines) {
			if (punct) {
				for (; pos < len && text.charAt(pos) != '|'; ++pos) {
				}
			} else if ((pos += lineLength) < len) {
				// Backs up to the last space within the budget and starts the next line just after
				// it.
				for (; pos > start && text.charAt(pos) != ' '; --pos) {
				}
				if (pos > start) {
					++pos;
				}
			} else {
				pos = len;
			}
			if (GameScreen.measureOnly) {
				// The slot used counts from the top, so maxLines must equal wrapLines.length.
				GameScreen.wrapLines[GameScreen.wrapLines.length - maxLines] = text.substring(start, pos);
			} else {
				if (y > 300) {
					return false;
				}
				if (y > 0) {
					drawTextLine(text, start, pos, x, y, align);
				}
			}
			if (pos == len) {
				if (y < 0) {
					return true;
				}
				return false;
			}
			y += lineHeight;
			if (punct) {
				++pos;
			}
			start = pos;
		}
		if (y < 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Counts lines with the same breaking rules as layoutText, without drawing. Example: "AB|CD"
	 * in punct mode is 2 lines.
	 */
	private static int countLines(String text, int start, int lineLength, boolean punct) {
		int pos = start;
		int len = text.length();
		int count = 0;
		do {
			if (punct) {
				for (; pos < len && text.charAt(pos) != '|'; ++pos) {
				}
			} else if ((pos += lineLength) < len) {
				for (; pos > start && text.charAt(pos) != ' '; --pos) {
				}
				if (pos > start) {
					++pos;
				}
			} else {
				pos = len;
			}
			++count;
			if (pos == len) {
				return count;
			}
			if (punct) {
				++pos;
			}
			start = pos;
		} while (true);
	}
	
	/**
	 * Unknown characters map to glyph 0, which advances but is never drawn. Align 8 right-aligns,
	 * 1 centers, and 4 skips measuring.
	 */
	private static void drawTextLine(String text, int from, int to, int x, int y, int align) {
		char ch;
		int glyphIndex = from;
		int lineWidth = 0;
		// Style 1 draws lower case only.
		if (GameScreen.fontStyle == 1) {
			text = text.toLowerCase();
		}
		for (int i = from; i < to; ++i) {
			if ((ch = text.charAt(i)) >= 'a' && ch <= 'z') {
				glyphIndex = GameScreen.lowerBase + ch - 'a';
			} else if (ch >= 'A' && ch <= 'Z') {
				glyphIndex = GameScreen.upperBase + ch - 'A';
			} else if (ch >= '0' && ch <= '9') {
				glyphIndex = GameScreen.digitBase + ch - '0';
			} else {
				glyphIndex = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$\u00c1".indexOf(ch);
			}
			if (glyphIndex < 0) {
				glyphIndex = 0;
			}
			// The frame number is the glyph plus the style's block offset; its width is
			// frameInfo[frame * 2], plus 1 pixel per glyph for styles above 0.
			glyphIndices[i - from] = (short) (glyphIndex + GameScreen.fontStyle * GameScreen.fontGlyphCount);
			if (glyphIndex >= 0 && align != 4) {
				lineWidth += GameScreen.font.frameInfo[(glyphIndex + GameScreen.fontStyle * GameScreen.fontGlyphCount) * 2];
				if (GameScreen.fontStyle > 0) {
					++lineWidth;
				}
			}
		}
		// Measured widths move x for right or centre alignment; anchor 36 is BOTTOM|LEFT, so y is
		// the bottom of the text.
		if (align == 8) {
			x -= lineWidth;
		} else if (align == 1) {
			x -= lineWidth / 2;
		}
		for (int i = from; i < to; ++i) {
			short glyph;
			// Glyph 0 of any style, the first character of the glyph string (a space), is not
			// drawn but still advances x.
			if ((glyph = glyphIndices[i - from]) % GameScreen.fontGlyphCount != 0) {
				GameScreen.font.drawFrame(GameScreen.currentGraphics, glyph, x, y, 0, 36);
			}
			if (glyph >= 0) {
				x += GameScreen.font.frameInfo[glyph << 1];
				if (GameScreen.fontStyle > 0) {
					++x;
				}
			}
		}
	}
	
	/**
	 * Rows are 21 pixels apart and centred for the item count; the cursor row gets marker
	 * characters on both sides, and the sound list appends the on or off text.
	 */
	private static void drawMenu(int[] itemIds) {
		int count = itemIds.length;
		for (int i = 0; i < count; ++i) {
			int y = (300 - count * 21) / 2 + (i + 2) * 21;
			String label = GameScreen.texts[itemIds[i]];
			if (itemIds == GameScreen.soundItems) {
				label = label + " : " + GameScreen.texts[soundOn ? 21 : 23];
			}
			if (GameScreen.menuCursor == i) {
				GameScreen.drawTextBlock("~ " + label + " $", 0, 120, y, 1, 1, 23, false, 0, 0);
			} else {
				GameScreen.drawTextBlock(label, 0, 120, y, 1, 1, 23, false, 0, 0);
			}
		}
	}
	
	/**
	 * The soft-key labels: rightText right-aligned at x 230 and leftText left-aligned at x 10.
	 */
	private static void drawTwoLabels(String rightText, String leftText) {
		// Align 4 skips measuring, so x 10 is the left edge.
		GameScreen.drawTextBlock(leftText, 0, 10, 300, 4, 1, 36, false, 1, 0);
		GameScreen.drawTextBlock(rightText, 0, 230, 300, 8, 1, 36, false, 1, 0);
	}
	
	/**
	 * Draws the letterbox bars and only the selected label, at y 279 between markers; the sound
	 * item uses soundLabel.
	 */
	private static void drawSelectedItem(int[] itemIds) {
		GameScreen.drawSlide();
		GameScreen.cursorPhase = 2 - GameScreen.cursorPhase;
		String label = GameScreen.texts[itemIds[GameScreen.menuCursor]];
		if (itemIds[GameScreen.menuCursor] == 7) {
			label = GameScreen.soundLabel;
		}
		GameScreen.drawTextBlock("$ " + label + " ~", 0, 120, 279, 1, 1, 23, false, 0, 0);
	}
	
	/**
	 * 5 is the masks of '2' and '4', 10 those of '8' and '6'; the cursor wraps at both ends.
	 * Returns whether it moved.
	 */
	private static boolean moveCursor(int count) {
		if (GameScreen.isPressed(5)) {
			if (--GameScreen.menuCursor < 0) {
				GameScreen.menuCursor = count - 1;
			}
			return true;
		}
		if (GameScreen.isPressed(10)) {
			if (++GameScreen.menuCursor >= count) {
				GameScreen.menuCursor = 0;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Runs the item under the cursor when a key with mask 16384 or 8192 goes down (24576 is both);
	 * input is cleared first so the press does not carry into the next screen. On the main menu
	 * the cursor is saved for the return. Music track 0 plays afterwards unless the sound toggle
	 * just started track 5 on the main menu.
	 */
	private static void handleMenuAction(int itemId) {
		boolean handled = false;
		if (GameScreen.isPressed(24576)) {
			GameScreen.resetInputQueue();
			long time = System.currentTimeMillis();
			if (GameScreen.screenId == 7) {
				GameScreen.savedCursor = GameScreen.menuCursor;
			}
			switch (itemId) {
			case 0:
				GameScreen.levelIndex = 0;
				GameScreen.menuCursor = GameScreen.difficulty;
				changeScreen(21);
				GameScreen.returnScreen = 7;
				break;
			case 1:
				GameScreen.menuCursor = GameScreen.savedLevelIndex;
				changeScreen(8);
				break;
			case 3:
				changeScreen(31);
				// Opening screen 31 sets hasBonus, which picks splash animation 3 on the main
				// menu, and saves it.
				hasBonus = true;
				GameScreen.saveRecord();
				break;
			case 5:
				changeScreen(22);
				break;
			case 4:
				changeScreen(6);
				break;
			case 6:
				System.gc();
				changeScreen(3);
				break;
			case 7:
				// Turning sound off stops the current track; turning it on restarts track 5 only
				// on the main menu.
				GameScreen.soundOn = !GameScreen.soundOn;
				GameScreen.soundLabel = GameScreen.texts[7] + ": " + GameScreen.texts[GameScreen.soundOn ? 21 : 23];
				if (!GameScreen.soundOn) {
					GameScreen.stopMusic(GameScreen.currentSoundSlot, false);
					break;
				}
				if (GameScreen.screenId == 7) {
					GameScreen.playMusic(5);
					handled = true;
					break;
				}
				break;
			case 8:
				GameScreen.hudFlags = 4369;
				changeScreen(10);
				break;
			case 10:
				GameScreen.confirmingRestart = true;
				GameScreen.menuCursor = 0;
				changeScreen(12);
				break;
			case 9:
				changeScreen(28);
				break;
			}
			if (!handled) {
				GameScreen.playMusic(0);
			}
		}
	}
	
	/**
	 * Clips animation drawing to the screen and zeroes the camera so the frame draws in screen
	 * coordinates; the camera stays at 0 until the next updateCamera.
	 */
	private static void drawAnimFrame(Animation anim, int animIndex, int x, int y, boolean flip) {
		Animation.clipEnabled = true;
		Animation.clipLeft = 0;
		Animation.clipTop = 0;
		Animation.clipRight = 240;
		Animation.clipBottom = 300;
		cameraX = 0;
		cameraY = 0;
		anim.draw(0, animIndex, x, y, flip);
	}
	
	/**
	 * Loads splash and firework assets once, into the slots after the animation slots (slotCount
	 * and slotCount + 1). On screen 10 the firework slot comes from the level's own data instead.
	 */
	private static void loadSplash() throws Exception {
		SpriteSheet.resetCache(1, true);
		if (GameScreen.slotCount > GameScreen.splashSlot) {
			GameScreen.splashSlot = GameScreen.slotCount;
		}
		if (GameScreen.animations[GameScreen.splashSlot] == null) {
			GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/splash.anim")));
			GameScreen.animations[GameScreen.splashSlot] = new Animation();
			GameScreen.animations[GameScreen.splashSlot].load();
			GameScreen.animations[GameScreen.splashSlot].slot = GameScreen.splashSlot;
			GameScreen.setStream(null);
			System.gc();
		}
		if (GameScreen.spriteSets[GameScreen.splashSlot] == null) {
			GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/splash.gli")));
			GameScreen.spriteSets[GameScreen.splashSlot] = new SpriteSheet();
			GameScreen.spriteSets[GameScreen.splashSlot].load();
			GameScreen.setStream(null);
			System.gc();
		}
		GameScreen.spriteSets[GameScreen.splashSlot].bindCache(1);
		if (screenId == 10) {
			GameScreen.fireworkSlot = GameScreen.lookupData(45, 1);
		} else {
			GameScreen.fireworkSlot = GameScreen.slotCount + 1;
		}
		if (GameScreen.animations[GameScreen.fireworkSlot] == null) {
			GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/firework.anim")));
			GameScreen.animations[GameScreen.fireworkSlot] = new Animation();
			GameScreen.animations[GameScreen.fireworkSlot].load();
			GameScreen.animations[GameScreen.fireworkSlot].slot = GameScreen.fireworkSlot;
			GameScreen.setStream(null);
			System.gc();
			// The spare actor 38 plays the firework animation; it is set up here only when that
			// animation was just loaded.
			actors[38].animSlot = GameScreen.fireworkSlot;
			actors[38].animation = GameScreen.animations[GameScreen.fireworkSlot];
			actors[38].setAnimation(0);
		}
		if (GameScreen.spriteSets[GameScreen.fireworkSlot] == null) {
			GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/firework.gli")));
			GameScreen.spriteSets[GameScreen.fireworkSlot] = new SpriteSheet();
			GameScreen.spriteSets[GameScreen.fireworkSlot].load();
			GameScreen.setStream(null);
			System.gc();
		}
		GameScreen.spriteSets[GameScreen.fireworkSlot].bindCache(1);
		SpriteSheet.setCacheLimit(1, -1);
		System.gc();
		GameScreen.spriteSets[GameScreen.splashSlot].buildImages(true, 0);
		System.gc();
		GameScreen.spriteSets[GameScreen.fireworkSlot].buildImages(true, 0);
	}
	
	/**
	 * unloadLevel runs first to free memory, then the loading bar is loaded once into slot
	 * slotCount + 2, which unloadLevel keeps.
	 */
	private static void loadLoadingBar() throws Exception {
		unloadLevel();
		SpriteSheet.resetCache(3, true);
		if (GameScreen.loadingBarSlot < 0) {
			GameScreen.loadingBarSlot = GameScreen.slotCount + 2;
		}
		if (GameScreen.animations[GameScreen.loadingBarSlot] == null) {
			GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/loading_bar.anim")));
			GameScreen.animations[GameScreen.loadingBarSlot] = new Animation();
			GameScreen.animations[GameScreen.loadingBarSlot].load();
			GameScreen.animations[GameScreen.loadingBarSlot].slot = GameScreen.loadingBarSlot;
			GameScreen.setStream(null);
		}
		if (GameScreen.spriteSets[GameScreen.loadingBarSlot] == null) {
			GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/loading_bar.gli")));
			GameScreen.spriteSets[GameScreen.loadingBarSlot] = new SpriteSheet();
			GameScreen.spriteSets[GameScreen.loadingBarSlot].load();
			GameScreen.setStream(null);
		}
		GameScreen.spriteSets[GameScreen.loadingBarSlot].bindCache(3);
		SpriteSheet.setCacheLimit(3, -1);
		GameScreen.spriteSets[GameScreen.loadingBarSlot].buildImages(true, 0);
	}
	
	/**
	 * Draws the back buffer (the splash frame screen 9 rendered there) and a bar of progress * 21
	 * / 100 segments, 8 pixels each, ending in frame 1 at the right. Example: 50 percent gives 10
	 * segments at x 112 down to 40 and the end piece at 120.
	 */
	private static void drawLoading(int progress) throws Exception {
		if (GameScreen.loadingBarSlot < 0) {
			GameScreen.loadingBarSlot = GameScreen.slotCount + 2;
		}
		if (GameScreen.animations[GameScreen.loadingBarSlot] == null || GameScreen.spriteSets[GameScreen.loadingBarSlot] == null) {
			GameScreen.loadLoadingBar();
		}
		GameScreen.currentGraphics.drawImage(backBuffer, 0, 0, 0);
		int fill = progress * 21 / 100;
		int leftX;
		int rightX = leftX = 120 + (fill - 10) * 8;
		while (--fill >= 0) {
			GameScreen.drawAnimFrame(GameScreen.animations[GameScreen.loadingBarSlot], 0, leftX -= 8, 273, false);
		}
		GameScreen.drawAnimFrame(GameScreen.animations[GameScreen.loadingBarSlot], 1, rightX, 273, false);
	}
	
	/**
	 * Draws one frame of splash animation animIndex at screen centre, wrapping frame by the frame
	 * count; bits 6..15 of the frame entry pick what is drawn. Returns true from the last frame
	 * on, which screen 26 uses to move to the menu.
	 */
	private static boolean drawSplashFrame(int animIndex, int frame) throws Exception {
		if (GameScreen.slotCount > GameScreen.splashSlot) {
			GameScreen.splashSlot = GameScreen.slotCount;
		}
		if (GameScreen.animations[GameScreen.splashSlot] == null || GameScreen.spriteSets[GameScreen.splashSlot] == null) {
			GameScreen.loadSplash();
		}
		byte frames = GameScreen.animations[GameScreen.splashSlot].frameCounts[animIndex];
		boolean done = frame >= frames - 1;
		int f = frame % frames;
		int anim = GameScreen.animations[GameScreen.splashSlot].frameData[animIndex][f] >> 6 & 0x3ff;
		GameScreen.drawAnimFrame(GameScreen.animations[GameScreen.splashSlot], anim, 120, 150, false);
		return done;
	}
	
	/**
	 * Uses the level's firework slot (table 1, index 45) when its animation and sprite set are
	 * loaded, else the shared slot slotCount + 1, loading the splash assets when that is missing
	 * too.
	 */
	private static void loadFireworks() throws Exception {
		GameScreen.fireworkSlot = GameScreen.lookupData(45, 1);
		if (GameScreen.animations[GameScreen.fireworkSlot] == null || GameScreen.spriteSets[GameScreen.animations[GameScreen.fireworkSlot].slot] == null) {
			GameScreen.fireworkSlot = GameScreen.slotCount + 1;
			if (GameScreen.animations[GameScreen.fireworkSlot] == null || GameScreen.spriteSets[GameScreen.fireworkSlot] == null) {
				GameScreen.loadSplash();
			}
		}
		GameScreen.drawFireworks();
	}
	
	/**
	 * Creates the five sparks and points actor 38 at the firework animation on first use. Each
	 * call, once the counter passes 4, the first idle spark launches at a random point and the
	 * count restarts; then all sparks update. Actor 38 animates under a full-screen clip and
	 * switches to a random animation when one ends; the camera is left at 0.
	 */
	private static void drawFireworks() {
		if (GameScreen.fireworks == null) {
			GameScreen.fireworks = new Spark[5];
			for (int i = 0; i < 5; ++i) {
				GameScreen.fireworks[i] = new Spark(i % 4);
			}
			actors[38].animSlot = GameScreen.fireworkSlot;
			actors[38].animation = GameScreen.animations[GameScreen.fireworkSlot];
			actors[38].setAnimation(0);
		}
		int x = (Spark.random(1800) >> 2) + 151;
		int y = (Spark.random(32) >> 1) + 17;
		++GameScreen.fireworkCounter;
		for (int iSpark = 0; iSpark < 5; ++iSpark) {
			if (GameScreen.fireworks[iSpark].idle && GameScreen.fireworkCounter > 4) {
				GameScreen.fireworks[iSpark].launch(x, y, Spark.random(3) == 0);
				GameScreen.fireworkCounter = 0;
			}
			GameScreen.fireworks[iSpark].update();
		}
		Animation.clipEnabled = true;
		Animation.clipLeft = 0;
		Animation.clipTop = 0;
		Animation.clipRight = 240;
		Animation.clipBottom = 300;
		actors[38].animate();
		if (actors[38].animFinished) {
			actors[38].setAnimation(Spark.random(12));
		}
		cameraX = 0;
		cameraY = 0;
	}
	
	/**
	 * Screen 10 shows titleLines[index] as a header, and the HUD shows its marker frame.
	 */
	static void setHighlight(int index) {
		GameScreen.highlightIndex = index;
	}
	
	static void clearHighlight() {
		GameScreen.highlightIndex = -1;
		GameScreen.hudFlags = 4369;
	}
	
	private static void resetHudFlags() {
		GameScreen.hudFlags = 4369;
	}
	
	static void addHudFlag(int flag) {
		GameScreen.hudFlags |= flag;
	}
	
	/**
	 * A full refresh (4369) draws every part; otherwise each set bit redraws one region, clipping
	 * to it and drawing background frame 2 again before the values. The score shows as two frames,
	 * 5 plus tens and 5 plus units, so 47 gives frames 9 and 12. Lives use frame 5 plus lives, and
	 * health one frame per point, 18 pixels apart. Flags are cleared afterwards.
	 */
	private static void drawHud() {
		Animation hud = animations[lookupData(8, 1)];
		if (GameScreen.hudFlags == 4369) {
			hud.draw(0, 2, 142, 0, false);
			hud.draw(0, (Actor.player.state == 0 || Actor.player.state == 49) ? 0 : 1, 0, 0, false);
			if (difficulty == 0) {
				hud.draw(0, 17, 65, 1, false);
			} else {
				hud.draw(0, 5 + Actor.lives, 65, 1, false);
			}
			for (int i = 0; i < Actor.player.health; ++i) {
				hud.draw(0, 3, 99 + i * 18, 6, false);
			}
			hud.draw(0, 5 + Actor.score / 10, 175, 4, false);
			hud.draw(0, 5 + Actor.score % 10, 193, 4, false);
			GameScreen.hudFlags = 0;
			return;
		}
		if ((GameScreen.hudFlags & 1) != 0 && Actor.player != null) {
			Animation.clipEnabled = true;
			Animation.clipLeft = 0;
			Animation.clipTop = 0;
			Animation.clipRight = 38;
			Animation.clipBottom = 28;
			hud.draw(0, 2, 142, 0, false);
		}
		if ((GameScreen.hudFlags & 0x10) != 0) {
			Animation.clipEnabled = true;
			Animation.clipLeft = 65;
			Animation.clipTop = 1;
			Animation.clipRight = 97;
			Animation.clipBottom = 28;
			hud.draw(0, 2, 142, 0, false);
			if (difficulty == 0) {
				hud.draw(0, 17, 65, 1, false);
			} else {
				hud.draw(0, 5 + Actor.lives, 65, 1, false);
			}
		}
		if ((GameScreen.hudFlags & 0x100) != 0) {
			Animation.clipEnabled = true;
			Animation.clipLeft = 99;
			Animation.clipTop = 6;
			Animation.clipRight = 155;
			Animation.clipBottom = 24;
			hud.draw(0, 2, 142, 0, false);
			for (int i = 0; i < Actor.player.health; ++i) {
				hud.draw(0, 3, 99 + i * 18, 6, false);
			}
		}
		if ((GameScreen.hudFlags & 0x1000) != 0) {
			Animation.clipEnabled = true;
			Animation.clipLeft = 175;
			Animation.clipTop = 4;
			Animation.clipRight = 212;
			Animation.clipBottom = 24;
			hud.draw(0, 2, 142, 0, false);
			hud.draw(0, 5 + Actor.score / 10, 175, 4, false);
			hud.draw(0, 5 + Actor.score % 10, 193, 4, false);
		}
		hud.draw(0, (Actor.player.state == 0 || Actor.player.state == 49) ? 0 : 1, 0, 0, false);
		if (GameScreen.highlightIndex != -1) {
			hud.draw(0, 15, (Actor.player.state == 0) ? 48 : 28, 32, false);
		}
		GameScreen.hudFlags = 0;
	}
	
	/**
	 * Records the hide time, unless the pause menu already holds its own, and pauses sound that was
	 * started (400) or prefetched (300). Then frees all players and two sprite caches.
	 */
	protected final void hideNotify() {
		if (screenId != 11) {
			GameScreen.hideTimeMs = System.currentTimeMillis();
		}
		if (musicPlayers != null && currentSoundSlot >= 0 && musicPlayers[currentSoundSlot] != null) {
			if (musicPlayers[currentSoundSlot].getState() == 400 || musicPlayers[currentSoundSlot].getState() == 300) {
				soundPausedByHide = true;
				GameScreen.stopMusic(currentSoundSlot, true);
			} else {
				soundPausedByHide = false;
			}
		} else {
			soundPausedByHide = false;
		}
		GameScreen.releaseMusic();
		SpriteSheet.resetCache(2, false);
		SpriteSheet.resetCache(0, false);
		System.gc();
	}
	
	/**
	 * Forces a full HUD redraw, and a return to play outside a block opens the pause menu. A track
	 * stopped by hideNotify resumes only if it was track 5, which is rebuilt; any other is
	 * dropped.
	 */
	protected final void showNotify() {
		GameScreen.hudFlags = 4369;
		// playTimeMs is a start timestamp, so adding the hidden duration keeps it out of play
		// time. On the pause menu, leaving it adds the whole pause, hidden time included.
		if (screenId != 11) {
			playTimeMs += System.currentTimeMillis() - hideTimeMs;
		}
		if (screenId == 10 && currentBlock < 0) {
			changeScreen(11);
		} else if (screenId == 11) {
			menuCursor = 0;
		}
		if (soundPausedByHide) {
			if (currentSoundSlot == 5) {
				releaseMusic();
				playMusic(5);
			} else {
				currentSoundSlot = -1;
				releaseMusic();
			}
		}
		resetInputQueue();
		System.gc();
	}
	
	/**
	 * Switches screens and clears screenTicks, doing each screen's entry and exit work first.
	 * Entering 31 loads every "/ad" chunk, dropping the first byte of each, and builds images from
	 * chunks 0, 5 and 6; leaving 31 frees them.
	 */
	static void changeScreen(int newScreen) {
		if (screenId == 7) {
			stopMusic(5, false);
		}
		if (newScreen == 7) {
			menuCursor = savedCursor;
		}
		if (newScreen == 21) {
			menuCursor = difficulty;
		}
		if (newScreen == 31) {
			try {
				GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/ad")));
				GameScreen.readChunkTable();
				GameScreen.adImages = new byte[GameScreen.chunkTotal][];
				for (int i = 0; i < GameScreen.chunkTotal; i++) {
					GameScreen.adImages[i] = new byte[GameScreen.chunkOffsets[i + 1] - GameScreen.chunkOffsets[i] - 1];
					GameScreen.readByte();
					GameScreen.readBytes(GameScreen.adImages[i]);
				}
				GameScreen.setStream(null);
				GameScreen.adImageMain = Image.createImage(GameScreen.adImages[0], 0, GameScreen.adImages[0].length);
				GameScreen.adImageLeft = Image.createImage(GameScreen.adImages[5], 0, GameScreen.adImages[5].length);
				GameScreen.adImageRight = Image.createImage(GameScreen.adImages[6], 0, GameScreen.adImages[6].length);
				GameScreen.adIndex = 0;
			} catch (Exception e) {
			}
		}
		if (screenId == 31) {
			for (int i = 0; i < 7; ++i) {
				adImages[i] = null;
			}
			adImages = null;
			adImageRight = adImageLeft = adImageMain = null;
		}
		// From screen 24 the pause menu cannot be opened.
		if (screenId == 24) {
			if (newScreen == 11) {
				return;
			}
			SpriteSheet.resetCache(0, false);
		}
		// Leaving the pause menu adds the paused time to the play timer; entering it records the
		// start time, unless play is paused, in which case the switch is refused.
		if (screenId == 11) {
			playTimeMs += System.currentTimeMillis() - hideTimeMs;
		}
		if (newScreen == 11) {
			if (paused) {
				return;
			} else {
				hideTimeMs = System.currentTimeMillis();
			}
		}
		// Entering the loading screen keeps the level index for the saved record.
		if (newScreen == 9) {
			savedLevelIndex = levelIndex;
		}
		screenId = newScreen;
		screenTicks = 0;
	}
	
	/**
	 * Draws one frame. Keys are polled once, so every isPressed in this frame sees the same
	 * presses; the left soft key and fire are read before any handler clears the queue. Any
	 * exception ends the frame silently, and painting is cleared after.
	 */
	public final void paint(Graphics g) {
		if (painting) {
			return;
		}
		painting = true;
		currentGraphics = g;
		++screenTicks;
		GameScreen.pollKeys();
		boolean leftSoftPressed = GameScreen.isPressed(8192);
		boolean firePressed = GameScreen.isPressed(16384);
		try {
			switch (screenId) {
			case -1: {
				// free camera scrolling with the direction keys
				if (screenTicks > 48) {
					screenTicks = 48;
				}
				// Speed grows 2 pixels per held frame up to 96, and releasing all keys resets it;
				// the player moves with the view, and '9' returns to play.
				int step = screenTicks * 2;
				if (GameScreen.isPressed(512)) {
					changeScreen(10);
					break;
				}
				if (GameScreen.isHeld(4)) {
					Actor.player.posX -= step << 8;
					viewCenterX -= step;
				} else if (GameScreen.isHeld(8)) {
					Actor.player.posX += step << 8;
					viewCenterX += step;
				} else if (GameScreen.isHeld(1)) {
					Actor.player.posY -= step << 8;
					viewCenterY -= step;
				} else if (GameScreen.isHeld(2)) {
					Actor.player.posY += step << 8;
					viewCenterY += step;
				} else {
					screenTicks = 0;
				}
				updateCamera(false);
				// The same spawn and free rule as updateGame, without updating actors.
				long visible = computeVisibleMask(viewRect);
				for (int i = 0; i < spriteCount; i++) {
					boolean inView = (spriteMasks[i] & visible) != 0L && rectsOverlap(viewRect, readActorRect(i, Actor.tempRect)) || hasFlag(i, 4);
					short id = actorSlot[i];
					if (inView) {
						if (id < 0) {
							spawnActor(i, false);
						}
					} else {
						Actor actor;
						if (id >= 0 && (actor = freeActor(id)) != null) {
							actor.reset();
						}
					}
				}
				markDirty(cameraX, cameraY);
				g.translate(0, viewOffsetY);
				drawActors(g);
				g.translate(0, -viewOffsetY);
				drawHud();
				break;
			}
			case 0: {
				fillBand(g, 0, 0, 300);
				// From the second frame on, all startup loading runs to completion inside this one
				// paint.
				if (screenTicks > 1) {
					while (screenTicks > 1 && loadProgress < 100) {
						loadProgress = loadStep();
					}
				}
				// Ticks 1..32 show the logo and 33..57 a second image, each drawn once into the
				// back buffer and then copied; ticks 58..97 show two centred texts, and each text
				// is set to null once its phase has passed.
				if (screenTicks < 33) {
					if (screenTicks == 1) {
						Image logo = Image.createImage("/logo.png");
						fillBand(backGraphics, 0, 0, 300);
						backGraphics.drawImage(logo, 120, 150, 3);
					}
					g.drawImage(backBuffer, 0, 0, 20);
				} else if (screenTicks < 58) {
					if (screenTicks == 33) {
						Image ubi = Image.createImage("/ubi.png");
						fillBand(backGraphics, 0, 0, 300);
						backGraphics.drawImage(ubi, 120, 300 - ubi.getHeight() - 10, 3);
					}
					g.drawImage(backBuffer, 0, 0, 20);
					drawTextBlock(texts[29], 0, 120, 42, 1, 20, 36, true, 1, 0);
				} else if (screenTicks < 78) {
					texts[29] = null;
					int lines = countLines(texts[27], 0, 36, true);
					layoutText(texts[27], 0, 120, (300 - lines * 14) / 2 + 21, 1, 20, 36, true, 1, 0, 14);
				} else if (screenTicks < 98) {
					texts[27] = null;
					int lines = countLines(texts[28], 0, 23, true);
					layoutText(texts[28], 0, 120, (300 - lines * 14) / 2, 1, 20, 23, true, 1, 0, 14);
				} else if (loadProgress >= 100) {
					texts[28] = null;
					GameScreen.drawTextBlock(texts[30], 0, 120, 150, 1, 20, 23, false, 1, 0);
					GameScreen.drawTwoLabels(GameScreen.texts[23], GameScreen.texts[21]);
					if (GameScreen.isPressed(24576)) {
						loadProgress = 0;
						soundOn = true;
						GameScreen.soundLabel = GameScreen.texts[7] + ": " + GameScreen.texts[21];
						texts[30] = null;
						changeScreen(26);
						GameScreen.releaseLevelSprites(200);
					} else if (GameScreen.isPressed(4096)) {
						loadProgress = 0;
						soundOn = false;
						GameScreen.soundLabel = GameScreen.texts[7] + ": " + GameScreen.texts[23];
						texts[30] = null;
						changeScreen(26);
						GameScreen.releaseLevelSprites(200);
					}
				}
				break;
			}
			// First screen: loads texts, font and all sound players before the intro.
			case 1:
				GameScreen.loadTexts();
				GameScreen.loadMusicTracks();
				changeScreen(0);
				screenTicks = 0;
				break;
			case 10: {
				// Taken before updateGame, which may end the block this frame.
				boolean hadBlock = currentBlock >= 0;
				updateGame();
				g.translate(0, viewOffsetY);
				drawActors(g);
				if (GameScreen.highlightIndex != -1) {
					drawHeader(titleLines[GameScreen.highlightIndex]);
				}
				if ((flashTimer & 4) != 0) {
					drawTextBlock(texts[44], 0, 120, 31, 1, 2, 40, false, 0, 1);
				}
				// While paused the firework display runs, and after 50 frames the level is
				// unloaded, the index advanced and the results screen 19 opened. Without a
				// firework animation pauseFrames is set to 1000, which ends it in the same frame
				// without track 2.
				if (paused) {
					if (null != animations[GameScreen.lookupData(45, 1)]) {
						GameScreen.loadFireworks();
					} else {
						GameScreen.pauseFrames = 1000;
					}
				}
				g.translate(0, -viewOffsetY);
				// Marker row: frame 63 for each slot, with 65 drawn over it for -1 and 64 for 1,
				// 27 pixels apart from x 40.
				if (Actor.showMarkers) {
					for (int i = 0; i < Actor.markers.length; ++i) {
						int ix = 40 + i * 27;
						GameScreen.animations[GameScreen.lookupData(33, 1)].draw(0, 63, ix, 69, false);
						if (Actor.markers[i] == -1) {
							GameScreen.animations[GameScreen.lookupData(33, 1)].draw(0, 65, ix, 69, false);
						} else if (Actor.markers[i] == 1) {
							GameScreen.animations[GameScreen.lookupData(33, 1)].draw(0, 64, ix, 69, false);
						}
					}
				}
				if (confirmPending && GameScreen.messageText == null) {
					confirmPending = false;
					resetHudFlags();
				}
				GameScreen.drawHud();
				g.setClip(0, 0, 240, 300);
				g.setColor(0);
				if (!paused) {
					drawTextBlock("#", 0, 3, 293, 4, 1, 23, false, 0, 0);
				}
				if (autoPlay) {
					drawSlide();
				}
				if (messageText != null) {
					drawHeader(messageText);
				}
				// A block waiting on input (value 18 is 0) shows skip labels; the left soft key or
				// fire runs the rest of it.
				if (playerActor != null && playerActor.readValue(18) == 0 && hadBlock) {
					drawTwoLabels(texts[16], texts[26]);
					if (leftSoftPressed || firePressed) {
						runBlockUntilDone();
					}
				}
				// The left soft key opens the pause menu only outside a block and when
				// Actor.pauseHandler is set.
				if (leftSoftPressed && !hadBlock && Actor.pauseHandler != null) {
					changeScreen(11);
				} else if (paused) {
					if (pauseFrames == 0) {
						playMusic(2);
					}
					if (++pauseFrames > 50) {
						unloadLevel();
						paused = false;
						changeScreen(19);
						GameScreen.advanceLevel();
					}
				} else {
					pauseFrames = 0;
				}
				break;
			}
			// Sound setting screen: confirm toggles sound and plays track 0; 4096 goes back.
			case 18:
				fillBand(g, 0, 0, 300);
				drawMenu(soundItems);
				drawTwoLabels(texts[20], texts[25]);
				moveCursor(2);
				if (GameScreen.isPressed(24576)) {
					soundOn = !soundOn;
					playMusic(0);
				} else if (GameScreen.isPressed(4096)) {
					changeScreen(returnScreen);
				}
				break;
			// Pause menu over the frozen game view; returnScreen makes help and exit come back
			// here.
			case 11:
				g.translate(0, viewOffsetY);
				GameScreen.drawActors(g);
				g.translate(0, -viewOffsetY);
				GameScreen.drawHud();
				if (autoPlay) {
					GameScreen.drawSlide();
				}
				GameScreen.drawSelectedItem(pauseMenuItems);
				GameScreen.moveCursor(pauseMenuItems.length);
				GameScreen.handleMenuAction(pauseMenuItems[menuCursor]);
				GameScreen.drawTwoLabels(GameScreen.texts[16], GameScreen.texts[18]);
				returnScreen = 11;
				break;
			// Five pages, each with an image, text and an optional link opened through
			// platformRequest; left and right cycle the pages, passing over page 3 when it has no
			// link. Pages 3 and 4 use a coloured band and the gradient in the back buffer and push
			// the content 12 pixels down.
			case 31: {
				int offsetY = 0;
				if (adIndex < 3) {
					fillBand(g, 0, 0, 300);
				} else if (adIndex == 3) {
					GameScreen.fillBand(g, 0x910000, 0, 300);
					offsetY = 12;
				} else {
					GameScreen.fillBand(g, 0x0b0b3e, 0, 300);
					offsetY = 12;
				}
				if (adIndex == 3 || adIndex == 4) {
					g.drawImage(backBuffer, 0, 0, 0);
				}
				g.drawImage(adImageMain, 240 - adImageMain.getWidth() >> 1, offsetY + 46, 0);
				// The text index is 64 + page for pages 0..2 and 65 + page for 3 and 4, passing
				// over entry 67.
				GameScreen.drawTextBlock(texts[64 + (adIndex > 2 ? adIndex + 1 : adIndex)], 0, 120, adImageMain.getHeight() + 23 + offsetY * (adIndex == 3 ? 2 : 3) + 46, 1, 10, 23, adIndex >= 3, 1, 0);
				if (adIndex == 3) {
					GameScreen.drawTextBlock(texts[70], 0, 120, adImageMain.getHeight() + 23 + offsetY * 2 + 21 + 46, 1, 10, 23, false, 1, 2);
				} else if (adIndex == 4) {
					GameScreen.drawTextBlock(texts[73], 0, 120, adImageMain.getHeight() + 23 + offsetY * 3 + 46 + 21, 1, 10, 23, false, 1, 2);
				}
				boolean hasLink = null != urls[adIndex] && !urls[adIndex].equals("no");
				// The link button blinks, shown 5 of every 9 frames.
				if (hasLink && (screenTicks) % 9 < 5) {
					if (adIndex >= 3) {
						g.setClip(0, 0, 240, 300);
						g.setColor(0xff0000);
						g.fillRect(57, 240, 126, 24);
						GameScreen.drawTextBlock(texts[71], 0, 120, 262, 1, 10, 23, false, 1, 0);
					} else {
						g.setClip(0, 0, 240, 300);
						g.setColor(0xff0000);
						g.fillRect(77, 136, 86, 36);
						GameScreen.drawTextBlock(texts[72], 0, 120, 156, 1, 10, 23, true, 1, 0);
					}
				}
				// The side images shift by one pixel to blink.
				int blinkOffset = screenTicks % 9 < 4 ? 1 : 0;
				g.setClip(0, 0, 240, 300);
				g.drawImage(adImageLeft, 0 + blinkOffset, 140, 0);
				g.drawImage(adImageRight, 240 - adImageRight.getWidth() - blinkOffset - 1, 140, 0);
				if (GameScreen.isPressed(4)) {
					adIndex = (adIndex - 1 + 5) % 5;
					hasLink = null != urls[adIndex] && !urls[adIndex].equals("no");
					if (adIndex < 0) {
						adIndex = 4;
					} else if (!hasLink && adIndex == 3) {
						adIndex = 2;
					}
					drawGradient(backGraphics);
					adImageMain = Image.createImage(adImages[adIndex], 0, adImages[adIndex].length);
				} else if (GameScreen.isPressed(8)) {
					adIndex = (adIndex + 1) % 5;
					hasLink = null != urls[adIndex] && !urls[adIndex].equals("no");
					if (adIndex == 5) {
						adIndex = 0;
					} else if (!hasLink && adIndex == 3) {
						adIndex = 4;
					}
					drawGradient(backGraphics);
					adImageMain = Image.createImage(adImages[adIndex], 0, adImages[adIndex].length);
				} else if (GameScreen.isPressed(24576)) {
					if (urls[adIndex] != null && !urls[adIndex].equals("no")) {
						GloftOPSS.instance.platformRequest(urls[adIndex]);
					}
				} else if (GameScreen.isPressed(4096)) {
					changeScreen(7);
				}
				GameScreen.drawTwoLabels(GameScreen.texts[20], GameScreen.texts[hasLink ? 18 : 16]);
				break;
			}
			case 29:
			// Retry question after losing: with no lives left the level starts over with fresh
			// lives; otherwise screen 24 resumes from the checkpoint and screen 29 just moves the
			// player to the checkpoint position. 4096 quits to the main menu.
			case 24: {
				fillBand(g, 0, 0, 300);
				boolean outOfLives = Actor.lives <= 0;
				layoutText(texts[outOfLives ? 35 : 34], 0, 120, 150, 1, 20, 18, false, 0, 0, 23);
				GameScreen.drawTwoLabels(GameScreen.texts[23], GameScreen.texts[21]);
				if (GameScreen.isPressed(8192)) {
					if (outOfLives) {
						loadLevelStart();
					}
					if (outOfLives || screenId != 29) {
						restartLevel();
						GameScreen.resetInputQueue();
					} else {
						Actor.player.posX = Actor.checkpointX;
						Actor.player.posY = Actor.checkpointY;
					}
					resetHudFlags();
					GameScreen.changeScreen(10);
				} else if (GameScreen.isPressed(4096)) {
					unloadLevel();
					GameScreen.releaseLevelSprites(200);
					GameScreen.changeScreen(7);
				}
				break;
			}
			// Level loading, one loadLevelStep per frame. The splash frame goes into the back
			// buffer on the first tick, so drawLoading can copy it each frame.
			case 9: {
				if (screenTicks == 1) {
					Graphics old = currentGraphics;
					currentGraphics = backGraphics;
					drawSplashFrame(4, 0);
					currentGraphics = old;
				}
				// When done, the score and lives at level entry are kept for loadLevelStart, the
				// loading-bar assets are dropped, and play starts.
				if (GameScreen.loadLevelStep(levelIndex) >= 100) {
					savedScore = Actor.score;
					savedLives = Actor.lives;
					animations[loadingBarSlot] = null;
					spriteSets[loadingBarSlot] = null;
					SpriteSheet.resetCache(3, true);
					loadProgress = 0;
					loadLevelStart();
					restartLevel();
					resetHudFlags();
					GameScreen.resetInputQueue();
					GameScreen.changeScreen(10);
				} else {
					GameScreen.fillBand(g, 0, 0, 300);
					GameScreen.drawLoading(GameScreen.loadProgress);
					GameScreen.drawTextBlock(texts[31], 0, 120, 267, 1, 1, 23, false, 0, 0);
					// The level name is texts[52 + level]; the second text uses texts[46 + level],
					// minus 6 above level 5.
					GameScreen.drawTextBlock(texts[52 + levelIndex], 0, 120, 47, 1, 10, 30, false, 1, 1);
					int i = levelIndex;
					if (levelIndex > 5) {
						i -= 6;
					}
					GameScreen.drawTextBlock(texts[46 + i], 0, 120, 166, 1, 10, 30, false, 1, 1);
				}
				break;
			}
			// Scrolls texts[63], pre-split into wrapLines by loadTexts, 3 pixels up per frame with
			// 12 pixels per line; it starts over once the last line has left the top.
			case 6: {
				fillBand(g, 0, 0, 300);
				int lines = countLines(texts[63], 0, 23, true);
				int row = 0;
				int y = 300 - screenTicks * 3;
				while (row < lines && y <= 300) {
					if (y > 0) {
						drawTextLine(wrapLines[row], 0, wrapLines[row].length(), 120, y, 1);
					}
					y += 12;
					++row;
				}
				// Example: 40 lines start over when 3 * ticks - 300 reaches 480, at tick 260.
				if (screenTicks * 3 - 300 >= lines * 12) {
					screenTicks = 0;
				}
				GameScreen.fillBand(g, 0, 0, 12);
				GameScreen.fillBand(g, 0, 288, 12);
				GameScreen.drawTwoLabels(GameScreen.texts[20], GameScreen.texts[16]);
				// 20480 is 16384 | 4096.
				if (GameScreen.isPressed(20480)) {
					changeScreen(7);
				}
				break;
			}
			case 12:
				// Restart question over the game; agreeing clears the flag so the next frame takes
				// the restart branch.
				if (confirmingRestart) {
					g.translate(0, viewOffsetY);
					GameScreen.drawActors(g);
					g.translate(0, -GameScreen.viewOffsetY);
					GameScreen.drawHud();
					GameScreen.drawSlide();
					GameScreen.drawTextBlock(texts[11], 0, 120, 290, 1, 1, 36, false, 1, 0);
					GameScreen.drawTwoLabels(GameScreen.texts[23], GameScreen.texts[21]);
					if (GameScreen.isPressed(8192)) {
						confirmingRestart = false;
					} else if (GameScreen.isPressed(4096)) {
						confirmingRestart = false;
						changeScreen(11);
					}
				} else {
					loadLevelStart();
					restartLevel();
					resetHudFlags();
					GameScreen.resetInputQueue();
					GameScreen.changeScreen(10);
				}
				break;
			// Main menu. Until a second level is unlocked, and outside alternateMode, the list
			// without item 1 is used and its rows sit one slot lower.
			case 7: {
				if (screenTicks == 1) {
					playMusic(5);
				}
				boolean done = drawSplashFrame(2 + (hasBonus ? 1 : 0), screenTicks - 1);
				autoPlay = false;
				// entering the key sequence toggles access to every level
				if (GameScreen.isPressed(unlockKeys[unlockProgress])) {
					// The flag toggles when the fourth key of the sequence arrives.
					if (unlockProgress++ >= 3) {
						alternateMode = !alternateMode;
						unlockProgress = 0;
					}
				} else if (GameScreen.anyNewPress()) {
					unlockProgress = 0;
				}
				g.setClip(0, 0, 240, 300);
				int[] items = unlockedLevels <= 1 && !alternateMode ? mainMenuItemsAlt : mainMenuItems;
				int rowOffset = unlockedLevels <= 1 && !alternateMode ? 1 : 0;
				for (int i = 0; i < items.length; i++) {
					drawTextBlock(items[i] == 7 ? soundLabel : texts[items[i]], 0, menuRowMetrics[i + rowOffset][menuRowMetrics[0].length - 1], menuRowYs[i + rowOffset], 4, 1, 23, false, 0, items[i] == 3 ? 3 : 0);
				}
				// The selected row is drawn again over itself with palette 1, or 2 for item 3.
				drawTextBlock(items[menuCursor] == 7 ? soundLabel : texts[items[menuCursor]], 0, menuRowMetrics[menuCursor + rowOffset][menuRowMetrics[0].length - 1], menuRowYs[menuCursor + rowOffset], 4, 1, 23, false, 0, items[menuCursor] == 3 ? 2 : 1);
				moveCursor(items.length);
				handleMenuAction(items[menuCursor]);
				GameScreen.drawTwoLabels(GameScreen.texts[16], GameScreen.texts[18]);
				returnScreen = 7;
				break;
			}
			// Exit question, drawn over the menu splash or over the game, depending on where it
			// was opened from.
			case 3:
				if (returnScreen == 7) {
					g.setClip(0, 0, 240, 300);
					drawSplashFrame(0, screenTicks - 1);
					GameScreen.drawTextBlock(texts[32], 0, 120, 150, 1, 1, 23, false, 0, 0);
				} else {
					g.translate(0, viewOffsetY);
					drawActors(g);
					g.translate(0, -viewOffsetY);
					drawHud();
					drawSlide();
					drawTextBlock(texts[32], 0, 120, 290, 1, 1, 23, false, 1, 0);
				}
				drawTwoLabels(GameScreen.texts[23], GameScreen.texts[21]);
				if (GameScreen.isPressed(8192)) {
					requestExit();
				} else if (GameScreen.isPressed(4096)) {
					menuCursor = 0;
					changeScreen(returnScreen);
				}
				break;
			// Level select lists the unlocked levels, or all of them in alternateMode; picking one
			// goes to the difficulty screen with returnScreen 8.
			case 8: {
				drawSplashFrame(0, screenTicks - 1);
				g.setClip(0, 0, 240, 300);
				int row = 0;
				int count = unlockedLevels;
				if (GameScreen.alternateMode) {
					count = GameScreen.levelCount;
				}
				drawTextBlock(texts[40], 0, 120, 30, 1, 1, 23, true, 0, 1);
				for (; row < count; ++row) {
					int y = (300 - count * 21) / 2 + (row + 1) * 21 - 16;
					if (row < 9) {
						drawTextBlock(texts[37] + "   " + (row + 1), 0, 120, y, 1, 1, 23, true, 0, menuCursor == row ? 1 : 0);
					} else {
						drawTextBlock(texts[37] + " " + (row + 1), 0, 120, y, 1, 1, 23, true, 0, menuCursor == row ? 1 : 0);
					}
				}
				GameScreen.drawTwoLabels(GameScreen.texts[20], GameScreen.texts[18]);
				moveCursor(count);
				if (GameScreen.isPressed(24576)) {
					GameScreen.levelIndex = GameScreen.menuCursor;
					GameScreen.menuCursor = GameScreen.difficulty;
					changeScreen(21);
					GameScreen.returnScreen = 8;
					playMusic(0);
				} else if (GameScreen.isPressed(4096)) {
					menuCursor = 0;
					changeScreen(7);
				}
				break;
			}
			// Difficulty choice: confirming resets lives to that difficulty's count and score to
			// 0, then loads the level.
			case 21:
				g.setClip(0, 0, 240, 300);
				drawSplashFrame(0, screenTicks - 1);
				drawMenu(difficultyItems);
				drawTwoLabels(texts[20], texts[18]);
				moveCursor(difficultyItems.length);
				if (isPressed(24576)) {
					difficulty = menuCursor;
					menuCursor = 0;
					Actor.lives = difficultyLives[difficulty];
					Actor.score = 0;
					GameScreen.changeScreen(9);
					GameScreen.playMusic(0);
				} else if (GameScreen.isPressed(4096)) {
					GameScreen.changeScreen(GameScreen.returnScreen);
					menuCursor = GameScreen.returnScreen == 7 ? 0 : GameScreen.levelIndex;
				}
				break;
			// Two help pages; left and right both flip the page.
			case 22:
				fillBand(g, 0, 0, 300);
				switch (helpPage) {
				case 0:
					GameScreen.drawTextBlock(texts[38], 0, 120, 76, 1, 38, 23, true, 1, 0);
					break;
				case 1:
					GameScreen.drawTextBlock(texts[39], 0, 120, 76, 1, 38, 23, true, 1, 0);
					break;
				}
				drawTextBlock("$   " + (helpPage + 1) + " / 2" + "   ~", 0, 120, 299, 1, 1, 23, false, 1, 0);
				drawTwoLabels(texts[20], texts[16]);
				if (isPressed(4096)) {
					changeScreen(returnScreen);
				} else if (isPressed(4)) {
					++helpPage;
					helpPage %= 2;
				} else if (isPressed(8)) {
					++helpPage;
					helpPage %= 2;
				}
				break;
			// Quit-level question: 8192 unloads the level and opens the main menu, 4096 returns to
			// the pause menu.
			case 28:
				g.translate(0, viewOffsetY);
				GameScreen.drawActors(g);
				g.translate(0, -viewOffsetY);
				GameScreen.drawHud();
				GameScreen.drawSlide();
				drawTextBlock(texts[33], 0, 120, 290, 1, 1, 36, false, 1, 0);
				GameScreen.drawTwoLabels(GameScreen.texts[23], GameScreen.texts[21]);
				if (GameScreen.isPressed(8192)) {
					unloadLevel();
					GameScreen.releaseLevelSprites(200);
					GameScreen.changeScreen(7);
				} else if (GameScreen.isPressed(4096)) {
					GameScreen.changeScreen(11);
				}
				break;
			// Results: the time shows as minutes:seconds, capped at 5999999 ms (99:59), so 125000
			// ms shows 02:05. levelIndex 0 here means advanceLevel wrapped, so confirming goes to
			// the scrolling text and no back label is shown.
			case 19: {
				drawSplashFrame(6, screenTicks - 1);
				GameScreen.loadFireworks();
				GameScreen.drawTextBlock(texts[41], 0, 57, 166, 4, 1, 23, false, 1, 1);
				long ms = elapsedMs > 5999999 ? 5999999 : elapsedMs;
				long sec = ms / 1000;
				String str = sec / 60 < 10 ? "0" + sec / 60 : "" + sec / 60;
				str = sec % 60 < 10 ? str + ":0" + sec % 60 : str + ":" + sec % 60;
				GameScreen.drawTextBlock(str, 0, 203, 166, 8, 1, 23, false, 1, 1);
				GameScreen.drawTextBlock(texts[42], 0, 57, 182, 4, 1, 23, false, 1, 1);
				str = "" + Actor.itemsCollected;
				GameScreen.drawTextBlock(str, 0, 203, 182, 8, 1, 23, false, 1, 1);
				GameScreen.drawTextBlock(texts[43], 0, 57, 198, 4, 1, 23, false, 1, 1);
				str = "" + Actor.enemiesDefeated;
				GameScreen.drawTextBlock(str, 0, 203, 198, 8, 1, 23, false, 1, 1);
				boolean wrapped = levelIndex == 0;
				GameScreen.drawTwoLabels(wrapped ? "" : GameScreen.texts[20], GameScreen.texts[24]);
				if (GameScreen.isPressed(24576)) {
					if (wrapped) {
						changeScreen(6);
					} else {
						changeScreen(9);
					}
				} else if (!wrapped && GameScreen.isPressed(4096)) {
					changeScreen(7);
				}
				break;
			}
			// Menu slide-in: from tick 11 the row x steps through menuRowMetrics columns 0..4,
			// centred for the first two and left-aligned after; screen 7 follows once splash
			// animation 1 ends.
			case 26: {
				if (screenTicks == 1) {
					playMusic(5);
				}
				boolean finished = drawSplashFrame(1, screenTicks - 1);
				int[] items = unlockedLevels > 1 ? mainMenuItems : mainMenuItemsAlt;
				int rowOffset = unlockedLevels > 1 ? 0 : 1;
				int frame = screenTicks < 11 ? 0 : (screenTicks - 11 > menuRowMetrics[0].length - 1) ? menuRowMetrics[0].length - 1 : screenTicks - 11;
				for (int i = 0; i < items.length; i++) {
					int align = frame < 2 ? 1 : 4;
					drawTextBlock(items[i] == 7 ? soundLabel : texts[items[i]], 0, menuRowMetrics[i + rowOffset][frame], menuRowYs[i + rowOffset], align, 1, 23, false, 0, items[i] == 3 ? 3 : 0);
				}
				if (finished) {
					changeScreen(7);
				}
				break;
			}
			}
		} catch (Exception e) {
		}
		painting = false;
	}
	
	/**
	 * Opens "/t" anew, skips to the chunk, and reads a short count and then that many UTF strings.
	 */
	private static String[] loadStrings(int chunk) throws Exception {
		GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/t")));
		GameScreen.readChunkTable();
		GameScreen.skipBytes(GameScreen.chunkOffsets[chunk]);
		short count;
		String[] result = new String[count = GameScreen.readShort()];
		for (int i = 0; i < count; ++i) {
			result[i] = GameScreen.dataStream.readUTF();
		}
		GameScreen.setStream(null);
		return result;
	}
	
	/**
	 * Loads chunk 0 of "/t", the link properties and the font, inserts the MIDlet version into
	 * texts[63], and pre-splits texts[63] into wrapLines for screen 6.
	 */
	private static void loadTexts() throws Exception {
		System.gc();
		GameScreen.texts = GameScreen.loadStrings(0);
		System.gc();
		for (int i = 0; i < urlKeys.length; i++) {
			urls[i] = GloftOPSS.instance.getAppProperty(urlKeys[i]);
		}
		String version = GloftOPSS.instance.getAppProperty("MIDlet-Version");
		String text;
		// insert the application version after the "|VERS" marker
		int i = (text = GameScreen.texts[63]).indexOf("|VERS") + 1;
		int bar = text.indexOf('|', i);
		// The version goes after the '|' that ends the marker line, and the next '|' is kept, so
		// it becomes its own line: "A|VERS|B" becomes "A|VERS|" + version + "|B".
		String patched = text.substring(0, bar + 1) + version + text.substring(bar);
		GameScreen.texts[63] = patched;
		GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/font.gli")));
		GameScreen.font = new SpriteSheet();
		GameScreen.font.load();
		SpriteSheet.resetCache(2, true);
		GameScreen.font.bindCache(2);
		SpriteSheet.setCacheLimit(2, -1);
		GameScreen.setStream(null);
		GameScreen.texts[67] = null;
		GameScreen.texts[45] = null;
		if (GameScreen.wrapLines == null) {
			int lineCount;
			GameScreen.wrapLines = new String[lineCount = countLines(GameScreen.texts[63], 0, 23, true)];
			GameScreen.measureOnly = true;
			layoutText(GameScreen.texts[63], 0, 120, 300 - GameScreen.screenTicks * 3, 1, lineCount, 23, true, 1, 0, 12);
			GameScreen.measureOnly = false;
		}
		System.gc();
	}
	
	/**
	 * One startup step per call, chosen by loadProgress: five idle steps, the "/c" tables, the
	 * saved record, then "/ia" sprite sets one chunk per call up to 60 and "/aa" animations up to
	 * 98, then 100. A step that throws leaves loadProgress unchanged.
	 */
	private static int loadStep() {
		try {
			if (loadProgress < 5) {
				++loadProgress;
			} else if (loadProgress < 7) {
				GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
				byte count = GameScreen.readByte();
				for (int i = 0; i < 5; ++i) {
					GameScreen.byteTables[i] = new byte[count];
					GameScreen.readBytes(GameScreen.byteTables[i]);
				}
				GameScreen.intTable = new int[count];
				for (int i = 0; i < count; ++i) {
					GameScreen.intTable[i] = GameScreen.readInt();
				}
				GameScreen.slotCount = GameScreen.readByte();
				GameScreen.firstLevelSlot = GameScreen.readByte();
				GameScreen.firstLevelSpriteSet = GameScreen.readByte();
				GameScreen.levelSpriteCount = GameScreen.readByte();
				GameScreen.levelCount = GameScreen.readByte();
				GameScreen.levelMaps = new byte[GameScreen.levelCount];
				GameScreen.levelFlags = new byte[GameScreen.levelCount];
				GameScreen.levelAnimationMasks = new long[GameScreen.levelCount];
				GameScreen.levelSpriteSetMasks = new long[GameScreen.levelCount];
				GameScreen.levelTypeMasks = new long[GameScreen.levelCount];
				GameScreen.readBytes(GameScreen.levelMaps);
				GameScreen.readBytes(GameScreen.levelFlags);
				for (int i = 0; i < GameScreen.levelCount; ++i) {
					GameScreen.levelAnimationMasks[i] = GameScreen.readLong();
				}
				for (int i = 0; i < GameScreen.levelCount; ++i) {
					GameScreen.levelSpriteSetMasks[i] = GameScreen.readLong();
				}
				for (int i = 0; i < GameScreen.levelCount; ++i) {
					GameScreen.levelTypeMasks[i] = GameScreen.readLong();
				}
				for (int i = 0; i < 33; ++i) {
					GameScreen.angleTable[i] = GameScreen.readShort();
				}
				for (int i = 0; i < 65; ++i) {
					GameScreen.sinTable[i] = GameScreen.readShort();
				}
				for (int i = 0; i < 65; ++i) {
					GameScreen.cosTable[i] = GameScreen.readShort();
				}
				GameScreen.setStream(null);
				loadProgress = 7;
			} else if (loadProgress < 8) {
				GameScreen.loadRecord();
				loadProgress = 8;
			} else if (loadProgress < 9) {
				// Three spare slots follow the startup slots, for the splash, firework and
				// loading-bar assets.
				animations = new Animation[GameScreen.slotCount + 3];
				images = new Image[GameScreen.slotCount + 3][1];
				spriteSets = new SpriteSheet[GameScreen.slotCount + 3];
				levelSprites = new SpriteSheet[levelSpriteCount];
				GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
				GameScreen.readChunkTable();
				loadProgress = 9;
			} else if (loadProgress < 60) {
				loadSprite(chunkCursor, chunkCursor);
				// Spreads the remaining progress over the remaining chunks, so 60 is reached
				// exactly at the last one. Example: at 9 with 17 chunks left the step is 3.
				loadProgress += (60 - loadProgress) / (GameScreen.chunkTotal - chunkCursor++);
			} else if (loadProgress < 61) {
				GameScreen.setStream(null);
				loadProgress = 61;
			} else if (loadProgress < 62) {
				GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/aa")));
				GameScreen.readChunkTable();
				loadProgress = 62;
			} else if (loadProgress < 98) {
				animations[chunkCursor] = new Animation();
				animations[chunkCursor].load();
				loadProgress += (98 - loadProgress) / (GameScreen.chunkTotal - chunkCursor++);
			} else if (loadProgress < 100) {
				GameScreen.setStream(null);
				GameScreen.chunkCursor = 0;
				loadProgress = 100;
			}
			System.gc();
		} catch (Exception e) {
		}
		return loadProgress;
	}
	
	/**
	 * Level loading, one step per call: sprite sets and animations selected by the level's masks,
	 * map layers, tile sheets, per-type constants, sprite records and blocks, title strings,
	 * record offsets, and finally the tile images. A step that throws leaves loadProgress
	 * unchanged.
	 */
	private static int loadLevelStep(int level) {
		try {
			if (loadProgress < 1) {
				GameScreen.unloadLevel();
				if (GameScreen.firstLevelSlot == GameScreen.slotCount) {
					loadProgress = 33;
				} else {
					loadProgress = 1;
				}
			} else if (loadProgress < 2) {
				GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
				GameScreen.readChunkTable();
				loadProgress = 2;
			} else if (loadProgress < 20) {
				int id = chunkCursor + GameScreen.firstLevelSpriteSet;
				if ((GameScreen.levelSpriteSetMasks[GameScreen.levelIndex] & (1L << id)) != 0) {
					// Chunks not selected are passed over by skipping from chunkPos to the wanted
					// chunk's start.
					GameScreen.skipBytes(GameScreen.chunkOffsets[chunkCursor] - GameScreen.chunkPos);
					GameScreen.loadSprite(id, chunkCursor);
					GameScreen.chunkPos = GameScreen.chunkOffsets[chunkCursor + 1];
				}
				loadProgress += (20 - loadProgress) / (GameScreen.chunkTotal - chunkCursor++);
			} else if (loadProgress < 21) {
				GameScreen.setStream(null);
				loadProgress = 21;
			} else if (loadProgress < 22) {
				GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/ab")));
				GameScreen.readChunkTable();
				loadProgress = 22;
			} else if (loadProgress < 32) {
				int id = chunkCursor + GameScreen.firstLevelSlot;
				if ((GameScreen.levelAnimationMasks[GameScreen.levelIndex] & (1L << id)) != 0) {
					GameScreen.skipBytes(GameScreen.chunkOffsets[chunkCursor] - GameScreen.chunkPos);
					GameScreen.animations[id] = new Animation();
					GameScreen.animations[id].load();
					GameScreen.chunkPos = GameScreen.chunkOffsets[chunkCursor + 1];
				}
				loadProgress += (32 - loadProgress) / (GameScreen.chunkTotal - chunkCursor++);
			} else if (loadProgress < 33) {
				GameScreen.setStream(null);
				loadProgress = 33;
			} else if (loadProgress < 34) {
				// The map resource is chosen by the level's entry in levelMaps.
				GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/m" + GameScreen.levelMaps[level])));
				loadProgress = 34;
			} else if (loadProgress < 35) {
				GameScreen.layerCount = GameScreen.readByte();
				GameScreen.layerSprites = new int[GameScreen.layerCount];
				GameScreen.layerWidths = new int[GameScreen.layerCount];
				GameScreen.layerHeights = new int[GameScreen.layerCount];
				GameScreen.layerTiles = new byte[GameScreen.layerCount][];
				GameScreen.mapPixelW = new int[GameScreen.layerCount];
				GameScreen.mapPixelH = new int[GameScreen.layerCount];
				loadProgress = 35;
				GameScreen.chunkCursor = 0;
			} else if (loadProgress < 40) {
				// Layer header: sheet id, width and height in tiles, then width * height tile
				// bytes.
				int layer = chunkCursor;
				GameScreen.layerSprites[layer] = GameScreen.readByte();
				GameScreen.layerWidths[layer] = GameScreen.readShort();
				GameScreen.layerHeights[layer] = GameScreen.readShort();
				GameScreen.mapPixelW[layer] = GameScreen.layerWidths[layer] * 24;
				GameScreen.mapPixelH[layer] = GameScreen.layerHeights[layer] * 24;
				int size = GameScreen.layerWidths[layer] * GameScreen.layerHeights[layer];
				GameScreen.layerTiles[layer] = new byte[size];
				GameScreen.readBytes(GameScreen.layerTiles[layer]);
				loadProgress += (40 - loadProgress) / (GameScreen.layerCount - chunkCursor++);
			} else if (loadProgress < 41) {
				GameScreen.setStream(null);
				loadProgress = 41;
			} else if (loadProgress < 42) {
				GameScreen.chunkCursor = 0;
				SpriteSheet.resetCache(1, true);
				loadProgress = 42;
			} else if (loadProgress < 61) {
				int layer;
				// Layer 2 has no sheet; each other layer's sheet is loaded once even when layers
				// share it, after skipping its first byte.
				if ((layer = chunkCursor) != 2) {
					int sheetId = GameScreen.layerSprites[layer];
					if (GameScreen.levelSprites[sheetId] == null) {
						GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/l" + sheetId)));
						GameScreen.readByte();
						GameScreen.levelSprites[sheetId] = new SpriteSheet();
						GameScreen.levelSprites[sheetId].load();
						GameScreen.setStream(null);
						GameScreen.levelSprites[sheetId].bindCache(1);
					}
				}
				loadProgress += (61 - loadProgress) / (GameScreen.layerCount - chunkCursor++);
			} else if (loadProgress < 65) {
				GameScreen.chunkCursor = 0;
				loadProgress = 65;
			} else if (loadProgress < 66) {
				GameScreen.loadConstants();
				loadProgress = 66;
			} else if (loadProgress < 67) {
				GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
				GameScreen.readChunkTable();
				GameScreen.skipBytes(GameScreen.chunkOffsets[level]);
				loadProgress = 67;
			} else if (loadProgress < 73) {
				// The two leading shorts are read and not kept.
				GameScreen.levelFlag = GameScreen.levelFlags[GameScreen.levelIndex];
				GameScreen.readShort();
				GameScreen.readShort();
				GameScreen.titleIndex = GameScreen.readByte();
				GameScreen.spriteCount = GameScreen.readShort();
				GameScreen.spriteData = new byte[GameScreen.readInt()];
				GameScreen.readBytes(GameScreen.spriteData);
				loadProgress = 73;
			} else if (loadProgress < 80) {
				GameScreen.blockCount = GameScreen.readByte();
				GameScreen.blockSizes = new short[GameScreen.blockCount];
				GameScreen.blockCounts = new byte[GameScreen.blockCount];
				GameScreen.blockIds = new short[GameScreen.blockCount][];
				GameScreen.blockData = new byte[GameScreen.blockCount][][];
				for (int i = 0; i < GameScreen.blockCount; ++i) {
					GameScreen.blockSizes[i] = GameScreen.readShort();
					byte n = GameScreen.readByte();
					GameScreen.blockCounts[i] = n;
					GameScreen.blockIds[i] = new short[n];
					GameScreen.blockData[i] = new byte[n][];
					for (int j = 0; j < n; ++j) {
						GameScreen.blockIds[i][j] = GameScreen.readShort();
						byte m = GameScreen.readByte();
						// Eight bytes per script entry, m entries.
						GameScreen.blockData[i][j] = new byte[m * 8];
						GameScreen.readBytes(GameScreen.blockData[i][j]);
					}
				}
				loadProgress = 80;
			} else if (loadProgress < 81) {
				GameScreen.setStream(null);
				loadProgress = 81;
			} else if (loadProgress < 85) {
				if (GameScreen.titleIndex >= 0) {
					GameScreen.titleLines = GameScreen.loadStrings(GameScreen.titleIndex);
				}
				loadProgress = 85;
			} else if (loadProgress < 88) {
				int length;
				GameScreen.spriteDataBackup = new byte[length = GameScreen.spriteData.length];
				GameScreen.spriteDataOriginal = new byte[length];
				System.arraycopy(GameScreen.spriteData, 0, GameScreen.spriteDataOriginal, 0, length);
				GameScreen.spriteOffsets = new short[GameScreen.spriteCount];
				GameScreen.actorSlot = new short[GameScreen.spriteCount];
				GameScreen.spriteMasks = new long[GameScreen.spriteCount];
				short offset = 0;
				// Records vary in size: 18 bytes plus twice the type's entry in byte table 0.
				// Example: a type whose entry is 3 takes 24 bytes.
				for (int i = 0; i < GameScreen.spriteCount; ++i) {
					GameScreen.spriteOffsets[i] = offset;
					int pos;
					int type = GameScreen.spriteData[pos = offset + 0] << 8 | GameScreen.spriteData[pos + 1] & 0xff;
					int sizeOf = GameScreen.lookupData(type, 0);
					offset += 18 + sizeOf + sizeOf;
				}
				loadProgress = 88;
			} else if (loadProgress < 100) {
				GameScreen.releaseLevelSprites(200);
				SpriteSheet.setCacheLimit(1, -1);
				SpriteSheet.resetCache(2, false);
				int palette;
				// Level flag 0x80 picks palette 1 for layer 0's sheet, and for layer 1's when
				// there are more than two layers.
				if ((levelFlag & 0x80) != 0) {
					palette = 1;
				} else {
					palette = 0;
				}
				levelSprites[layerSprites[0]].buildImages(true, palette);
				levelSprites[layerSprites[0]].setPalette(palette);
				if (layerCount > 2) {
					levelSprites[layerSprites[1]].buildImages(true, palette);
					levelSprites[layerSprites[1]].setPalette(palette);
				}
				GameScreen.loadProgress = 100;
			}
			System.gc();
		} catch (Exception e) {
		}
		return GameScreen.loadProgress;
	}
	
	/**
	 * Resets caches 0 and 4, binds every sprite set below slotCount that has an animation to cache
	 * 0, and caps both caches at limit.
	 */
	private static void releaseLevelSprites(int limit) {
		SpriteSheet.resetCache(0, true);
		SpriteSheet.resetCache(4, true);
		for (int i = 0; i < slotCount; ++i) {
			if (GameScreen.animations[i] != null && spriteSets[i] != null) {
				GameScreen.spriteSets[i].bindCache(0);
			}
		}
		SpriteSheet.setCacheLimit(0, limit);
		SpriteSheet.setCacheLimit(4, limit);
	}
	
	/**
	 * Drops all level state. Slots from firstLevelSlot through slotCount + 1 are cleared, including
	 * splash and fireworks. The loading bar slot (slotCount + 2) survives, so it keeps showing
	 * while the next level loads.
	 */
	private static void unloadLevel() {
		GameScreen.spriteData = null;
		GameScreen.spriteOffsets = null;
		GameScreen.actorSlot = null;
		GameScreen.spriteMasks = null;
		GameScreen.spriteDataBackup = GameScreen.spriteDataOriginal = null;
		GameScreen.blockSizes = null;
		GameScreen.blockCounts = null;
		GameScreen.blockIds = null;
		GameScreen.blockData = null;
		GameScreen.currentBlock = GameScreen.blockStep = GameScreen.selectedActor = -1;
		GameScreen.autoPlay = false;
		GameScreen.titleLines = null;
		messageText = null;
		GameScreen.fireworks = null;
		GameScreen.resetActorList();
		for (int i = 0; i < 37; ++i) {
			GameScreen.typeShorts[i] = null;
			GameScreen.typeInts[i] = null;
			GameScreen.typeGrids[i] = null;
			GameScreen.typeExtraInts[i] = null;
		}
		for (int i = GameScreen.slotCount + 1; i >= GameScreen.firstLevelSlot; --i) {
			GameScreen.animations[i] = null;
			GameScreen.spriteSets[i] = null;
			GameScreen.images[i][0] = null;
		}
		clearLevelData();
		for (int i = GameScreen.levelSpriteCount - 1; i >= 0; --i) {
			GameScreen.levelSprites[i] = null;
		}
		SpriteSheet.resetCache(0, true);
		SpriteSheet.resetCache(1, true);
		SpriteSheet.resetCache(2, false);
		System.gc();
		GameScreen.releaseLevelSprites(200);
	}
	
	/**
	 * A chunk's first byte selects the format: 0 is a sprite sheet, anything else an image made
	 * from the rest of the chunk, whose length comes from the chunk table at imageId.
	 */
	private static void loadSprite(int id, int imageId) throws Exception {
		if (GameScreen.readByte() == 0) {
			GameScreen.spriteSets[id] = new SpriteSheet();
			GameScreen.spriteSets[id].load();
		} else {
			byte[] img;
			GameScreen.readBytes(img = new byte[GameScreen.chunkOffsets[imageId + 1] - GameScreen.chunkOffsets[imageId] - 1]);
			images[id][0] = Image.createImage(img, 0, img.length);
		}
	}
	
	/**
	 * Builds a player for every "/sou" chunk at startup, slots up to 5 as MIDI and the rest as
	 * WAV, each without its first byte; empty or failing chunks stay null. No track counts as
	 * playing afterwards.
	 */
	private static void loadMusicTracks() throws Exception {
		GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
		GameScreen.readChunkTable();
		GameScreen.musicPlayers = new Player[GameScreen.chunkTotal];
		byte[] data = new byte[GameScreen.chunkOffsets[GameScreen.chunkTotal]];
		int[] offs = GameScreen.chunkOffsets;
		GameScreen.readBytes(data);
		GameScreen.setStream(null);
		System.gc();
		for (int i = 0; i < GameScreen.chunkTotal; ++i) {
			try {
				int len;
				if ((len = offs[i + 1] - offs[i]) > 0) {
					InputStream stream;
					if (i <= 5) {
						(stream = new ByteArrayInputStream(data, offs[i], len)).read();
						GameScreen.musicPlayers[i] = Manager.createPlayer(stream, "audio/midi");
					} else {
						byte[] wav = new byte[len];
						System.arraycopy(data, offs[i], wav, 0, len);
						(stream = new ByteArrayInputStream(wav)).read();
						GameScreen.musicPlayers[i] = Manager.createPlayer(stream, "audio/x-wav");
					}
					stream.close();
				}
			} catch (Exception e) {
				musicPlayers[i] = null;
			}
		}
		System.gc();
		GameScreen.sfxTrack = GameScreen.musicTrack = -1;
	}
	
	/**
	 * Letterbox bars: direction -1 grows them 2 steps per call, 1 shrinks them 1 step per call
	 * down to 0 and then stops, and 0 holds step 0. Heights are 38 + step * 113 / 8 on top and 45
	 * + step * 106 / 8 below, so step 4 gives 94 and 98 and step 8 gives 151 each, covering the
	 * screen. Edge lines show only below step 8, and texts[36] appears when slideDone is set and a
	 * growing step has passed 32.
	 */
	private static void drawSlide() {
		int bar1, bar2;
		bar1 = bar2 = 0;
		if (GameScreen.slideDirection == 1) {
			if (--GameScreen.slideStep < 0) {
				GameScreen.slideStep = 0;
				GameScreen.slideDirection = 0;
			}
			GameScreen.slideDone = false;
		} else if (GameScreen.slideDirection == -1) {
			if ((GameScreen.slideStep += 2) > 8) {
				bar1 = 1;
			}
			if (GameScreen.slideStep > 4 * 8) {
				bar2 = 1;
			}
		} else {
			GameScreen.slideStep = 0;
			GameScreen.slideDone = false;
		}
		int step;
		if ((step = GameScreen.slideStep) > 8) {
			step = 8;
		}
		int yTop = 38 + step * 113 / 8;
		int yBottom = 45 + step * 106 / 8;
		// During a block on the play screen the bottom bar is 20 pixels shorter.
		if (GameScreen.screenId == 10 && GameScreen.currentBlock >= 0) {
			yBottom -= 20;
		}
		GameScreen.currentGraphics.setClip(0, 0, 240, 300);
		GameScreen.currentGraphics.setColor(0);
		GameScreen.currentGraphics.fillRect(0, 0, 240, yTop);
		GameScreen.currentGraphics.fillRect(0, 300 - yBottom, 240, yBottom);
		if (step != 8) {
			GameScreen.currentGraphics.setColor(0x414141);
			GameScreen.currentGraphics.drawLine(0, yTop, 240, yTop);
			GameScreen.currentGraphics.drawLine(0, 300 - yBottom - 1, 240, 300 - yBottom - 1);
			GameScreen.currentGraphics.setColor(0x6a6a6a);
			GameScreen.currentGraphics.drawLine(0, yTop + 1, 240, yTop + 1);
			GameScreen.currentGraphics.drawLine(0, 300 - yBottom - 2, 240, 300 - yBottom - 2);
		}
		if (GameScreen.slideDone && bar1 != 0 && bar2 != 0) {
			GameScreen.drawTextBlock(texts[36], 0, 120, 150, 1, 1, 23, false, 0, 0);
		}
	}
	
	/**
	 * Fills a full-width band and leaves the clip on it.
	 */
	private static void fillBand(Graphics g, int color, int y, int h) {
		g.setClip(0, y, 240, h);
		g.setColor(color);
		g.fillRect(0, y, 240, h);
	}
	
	/**
	 * Per-type tables from the constants file: 37 section offsets, then for each section shorts,
	 * ints, an optional grid (0 rows means none) and more ints. Sections not in the level's mask
	 * are skipped by offset difference. An error stops loading and leaves later tables null.
	 */
	private static void loadConstants() {
		try {
			GameScreen.setStream(new DataInputStream("".getClass().getResourceAsStream("/cons.bin")));
			short[] offsets = new short[37];
			for (int i = 0; i < 37; ++i) {
				offsets[i] = GameScreen.readShort();
			}
			for (int type = 0; type < 37; ++type) {
				if ((GameScreen.levelTypeMasks[GameScreen.levelIndex] & (1L << type)) == 0) {
					// The last section has no next offset; nothing is read after it, so it is not
					// skipped.
					if (37 > type + 1) {
						GameScreen.skipBytes(offsets[type + 1] - offsets[type]);
					}
				} else {
					short count = GameScreen.readShort();
					GameScreen.typeShorts[type] = new short[count];
					for (int j = 0; j < count; ++j) {
						GameScreen.typeShorts[type][j] = GameScreen.readShort();
					}
					count = GameScreen.readShort();
					GameScreen.typeInts[type] = new int[count];
					for (int j = 0; j < count; ++j) {
						GameScreen.typeInts[type][j] = GameScreen.readInt();
					}
					short count2;
					// A grid section starts with row and column counts, then rows of ints.
					if ((count = GameScreen.readShort()) != 0) {
						count2 = GameScreen.readShort();
						GameScreen.typeGrids[type] = new int[count][];
						for (int j = 0; j < count; ++j) {
							GameScreen.typeGrids[type][j] = new int[count2];
							for (int k = 0; k < count2; ++k) {
								GameScreen.typeGrids[type][j][k] = GameScreen.readInt();
							}
						}
					}
					count = GameScreen.readShort();
					GameScreen.typeExtraInts[type] = new int[count];
					for (int j = 0; j < count; ++j) {
						GameScreen.typeExtraInts[type][j] = GameScreen.readInt();
					}
				}
			}
			GameScreen.setStream(null);
		} catch (Exception e) {
		}
	}
	
}

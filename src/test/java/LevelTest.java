/*
 * Drives the game only through Game's host-side helpers: each test boots a fresh MIDlet, plays
 * with key presses and frames, and checks statics read by reflection or pixels of the display. The
 * helpers turn the player's position into whole pixels, map a sprite record to its live actor
 * through actorSlot, and read shorts from the sprite tables. goTo, win, playSecondLevel and hurt
 * are reusable steps, and FireworksTest uses goTo and win as well.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The levels, played with keys from the main menu. Record 1 is the enemy, 2 the checkpoint and 3
 * the trigger; the pit is at x 480..528 and the exit at 888..912.
 */
public class LevelTest {
	
	/**
	 * The key codes of the digit keys 7 and 9; entered on the main menu as 7, 9, 7, 9 they form
	 * the cheat.
	 */
	static final int KEY_7 = 55, KEY_9 = 57;
	
	static int x() {
		// Positions keep 8 fractional bits, so the shift gives whole pixels; Game.teleport shifts
		// the other way.
		return Game.num("Actor.player.posX") >> 8;
	}
	
	static int y() {
		return Game.num("Actor.player.posY") >> 8;
	}
	
	static short slot(int record) {
		// A negative slot means the record has no live actor, which several tests check with
		// slot(record) < 0.
		return ((short[]) Game.get("GameScreen.actorSlot"))[record];
	}
	
	static Object actor(int record) {
		// Only valid while slot(record) is non-negative; for a record without an actor the array
		// read throws.
		return ((Object[]) Game.get("GameScreen.actors"))[slot(record)];
	}
	
	/**
	 * The short at byte k of a sprite record in GameScreen.spriteData or one of its copies.
	 */
	static int record(String data, int record, int k) {
		byte[] bytes = (byte[]) Game.get("GameScreen." + data);
		int base = ((short[]) Game.get("GameScreen.spriteOffsets"))[record] + k;
		// The two bytes are joined big-endian and cast to short so the sign survives: bytes 0xff,
		// 0xc0 give -64.
		return (short) (bytes[base] << 8 | bytes[base + 1] & 0xff);
	}
	
	/**
	 * Puts the player on the ground at x and lets the view catch up, so the actors there spawn.
	 */
	static void goTo(int x) {
		// y 240 is the ground height, the value y() reads once the player has landed.
		Game.teleport(x, 240);
		// One frame first so the camera reacts to the jump; sampled at once, cameraVelX could
		// still be 0 from before and end the wait immediately.
		Game.frames(1);
		Game.waitFor("view settled", () -> Game.num("GameScreen.cameraVelX") == 0, 80);
	}
	
	/**
	 * Walks into the exit and waits out the level's end for the results.
	 */
	static void win() {
		goTo(860);
		// Accepting screen 19 too keeps the wait from failing when the results are already up by
		// the time the condition is checked.
		Game.holdUntil(Game.RIGHT, "exit reached", () -> Game.num("GameScreen.paused") == 1 || Game.num("GameScreen.screenId") == 19, 30);
		// Up to 400 frames for the end of the level to reach the results screen.
		Game.screen(19);
	}
	
	/**
	 * The second level, through the level list that the cheat opens.
	 */
	static void playSecondLevel() throws Exception {
		Game.toMenu(true);
		// After the cheat, DOWN then FIRE on the main menu opens the level list, screen 8.
		Game.press(KEY_7, KEY_9, KEY_7, KEY_9, Game.DOWN, Game.FIRE);
		Game.screen(8);
		// DOWN moves to the second entry and the two FIRE presses bring it into play; levelIndex
		// counts from 0, so 1 is the second level.
		Game.press(Game.DOWN, Game.FIRE, Game.FIRE);
		Game.screen(10);
		assertEquals(1, Game.num("GameScreen.levelIndex"));
	}
	
	/**
	 * Stands in the enemy until it has hurt the player once more.
	 */
	static void hurt() {
		int health = Game.num("Actor.player.health");
		// A hit leaves the player in state 1 (blinking, as the enemy test shows), so each call
		// waits for state 0 before the next hit can land.
		Game.waitFor("not blinking", () -> Game.num("Actor.player.state") == 0, 30);
		// Standing on the enemy's x at ground height; only 5 frames are allowed for the health to
		// drop.
		Game.teleport(Game.num(actor(1), "posX") >> 8, 240);
		Game.waitFor("hurt", () -> Game.num("Actor.player.health") < health, 5);
	}
	
	@Test
	public void aDifficultyLoadsTheLevelWithItsLivesInTheHud() throws Exception {
		// Expected colour of the lives display at (70, 10) for difficulties 0, 1 and 2.
		int[] livesColours = {0x40a0ff, 0x606060, 0x202020};
		for (int difficulty = 0; difficulty < 3; difficulty++) {
			// play restarts the host each pass, so every difficulty starts from fresh statics.
			Game.play(difficulty);
			Game.frames(1);
			assertEquals(livesColours[difficulty], Game.pixel(70, 10));
			for (int heart = 0; heart < 3; heart++) {
				// Three hearts 18 px apart from x 104, the full health of 3.
				assertEquals(0xe02020, Game.pixel(104 + heart * 18, 12));
			}
			assertEquals(0x000000, Game.pixel(180, 10));
			assertEquals(0, Game.num("Actor.score"));
		}
		// Only the last pass, difficulty 2, is still loaded: it starts with 1 life.
		assertEquals(1, Game.num("Actor.lives"));
	}
	
	@Test
	public void theLoadingScreenShowsItsBar() throws Exception {
		// Sound off; FIRE twice goes through difficulty selection straight to the loading screen,
		// 9.
		Game.toMenu(false);
		Game.press(Game.FIRE, Game.FIRE);
		Game.screen(9);
		// Past 60 the bar has grown far enough to cover (118, 277).
		Game.waitFor("bar", () -> Game.num("GameScreen.loadProgress") > 60, 50);
		assertEquals(0x30c030, Game.pixel(118, 277));
		assertEquals(0x103020, Game.pixel(5, 100));
		Game.screen(10);
	}
	
	@Test
	public void thePlayerWalksJumpsStopsAtWallsAndActorsComeAndGoWithTheView() throws Exception {
		Game.play(1);
		// The enemy, record 1, is not yet spawned with the view at the level's start.
		assertTrue(slot(1) < 0);
		// The player stops at x 32 and is still there three frames after the key is released.
		Game.holdUntil(Game.LEFT, "at the wall", () -> x() == 32, 20);
		Game.frames(3);
		assertEquals(32, x());
		Game.press(Game.UP);
		assertTrue(y() < 240);
		Game.holdUntil(Game.RIGHT, "walked right", () -> x() > 300, 100);
		Game.waitFor("landed", () -> y() == 240, 30);
		// With cameraX past 180 the enemy's area is in view, so it now holds a slot.
		Game.waitFor("view followed", () -> Game.num("GameScreen.cameraX") > 180, 30);
		assertTrue(slot(1) >= 0);
		// At x 850 the view leaves the enemy behind and its actor is freed.
		Game.teleport(850, 240);
		Game.waitFor("enemy freed", () -> slot(1) < 0, 80);
		// Freeing writes the actor back into its record: the short at byte 4, its x in px, is no
		// longer the 320 it started at.
		assertTrue("the enemy was committed where it walked to", record("spriteData", 1, 4) != 320);
	}
	
	@Test
	public void itemsLeaveTheMapAndCountWithTheScoreStoppingAt99() throws Exception {
		Game.play(1);
		// 98 plus the three items collected below would be 101, so 99 shows the cap.
		Game.set("Actor.score", 98);
		Game.holdUntil(Game.RIGHT, "past the items", () -> x() > 225, 60);
		assertEquals(99, Game.num("Actor.score"));
		// Only the score is redrawn, under a one-draw clip that keeps the hearts beside it.
		Game.frames(1);
		// (198, 10) lies in the score's digits and (104, 12) in the first heart, which the clip
		// must leave drawn.
		assertEquals(0xffe0e0, Game.pixel(198, 10));
		assertEquals(0xe02020, Game.pixel(104, 12));
		assertEquals(3, Game.num("Actor.itemsCollected"));
		byte[][] tiles = (byte[][]) Game.get("GameScreen.layerTiles");
		// Tile at row 9, column 7 of the 40-column layers: after the pick-up layer 1 holds 127 and
		// layer 2 holds 0.
		assertEquals(127, tiles[1][9 * 40 + 7]);
		assertEquals(0, tiles[2][9 * 40 + 7]);
	}
	
	@Test
	public void anEnemyHurtsFromTheSideAndIsDefeatedFromAbove() throws Exception {
		Game.play(1);
		goTo(240);
		// Walking into the enemy's side takes one of the 3 hearts, starts the blink (state 1) and
		// shakes the screen.
		Game.holdUntil(Game.RIGHT, "hit", () -> Game.num("Actor.player.health") == 2, 60);
		assertEquals(1, Game.num("Actor.player.state"));
		assertTrue(Game.num("GameScreen.shakeActive") == 1);
		Game.waitFor("blink over", () -> Game.num("Actor.player.state") == 0, 30);
		// From here the view holds the enemy's whole range and the player stays out of its way.
		goTo(230);
		int left = 999;
		int right = 0;
		// Tracks the enemy's extreme x over 300 frames; it must patrol from its record's param 0,
		// 264, to param 1, 380, within 1 px.
		for (int i = 0; i < 300; i++) {
			Game.frames(1);
			left = Math.min(left, Game.num(actor(1), "posX") >> 8);
			right = Math.max(right, Game.num(actor(1), "posX") >> 8);
		}
		assertEquals("walks its range, param 0", 264, left, 1);
		assertEquals("to param 1", 380, right, 1);
		// Dropped from y 190, 50 px above ground, onto the enemy: landing on it defeats it and
		// costs no health.
		Game.teleport(Game.num(actor(1), "posX") >> 8, 190);
		Game.waitFor("landed on it", () -> Game.num("Actor.enemiesDefeated") == 1, 30);
		assertTrue(slot(1) < 0);
		// Flag 2 of record 1 is what keeps the defeated enemy from spawning again.
		assertTrue("never spawns again", (Boolean) Game.call("GameScreen.hasFlag", 1, 2));
		assertEquals(2, Game.num("Actor.player.health"));
	}
	
	@Test
	public void theCheckpointSavesAndNoHeartsLeftRestartsThere() throws Exception {
		Game.play(1);
		// Collecting the three items first gives the checkpoint a score of 3 to save.
		Game.holdUntil(Game.RIGHT, "past the items", () -> x() > 225, 60);
		goTo(440);
		// Walking left onto the checkpoint at x 408 saves it and starts its flash.
		Game.holdUntil(Game.LEFT, "checkpoint", () -> Game.num("GameScreen.flashTimer") > 0, 20);
		assertEquals(408 << 8, Game.num("Actor.checkpointX"));
		// Bit 0x10 at byte 2 of the checkpoint's backup record is set, which is why passing it
		// again below does not flash.
		assertEquals(0x10, record("spriteDataBackup", 2, 2) & 0x10);
		Game.waitFor("flash over", () -> Game.num("GameScreen.flashTimer") == 0, 40);
		goTo(440);
		Game.holdUntil(Game.LEFT, "on it again", () -> x() < 410, 20);
		assertEquals("saves once", 0, Game.num("GameScreen.flashTimer"));
		// Byte 4 of the player's backup record is the x a restart will put the player back at.
		int savedX = record("spriteDataBackup", 0, 4);
		// Three hits take all 3 hearts, which opens screen 24 and takes a life, leaving 2.
		hurt();
		hurt();
		hurt();
		Game.screen(24);
		assertEquals(2, Game.num("Actor.lives"));
		// Yes restarts at the checkpoint with its saved x, score 3, the item still taken and full
		// health.
		Game.press(Game.SOFT_LEFT);
		Game.screen(10);
		assertEquals(savedX, x());
		assertEquals(3, Game.num("Actor.score"));
		assertEquals(3, Game.num("Actor.player.health"));
		assertEquals(127, ((byte[][]) Game.get("GameScreen.layerTiles"))[1][9 * 40 + 7]);
	}
	
	@Test
	public void thePitCostsALifeAndPutsThePlayerBackAndNoLeaves() throws Exception {
		Game.play(1);
		// x 504 lies inside the pit (480..528) and y 200 is above ground, so the player falls in
		// and the lost-life question, screen 29, opens.
		Game.teleport(504, 200);
		Game.screen(29);
		assertEquals(2, Game.num("Actor.lives"));
		Game.press(Game.SOFT_LEFT);
		Game.screen(10);
		// Without a checkpoint Yes restarts at the level's start, x 48; the second fall answers No
		// and returns to the main menu, 7.
		assertEquals(48, x());
		Game.teleport(504, 200);
		Game.screen(29);
		Game.press(Game.SOFT_RIGHT);
		Game.screen(7);
	}
	
	@Test
	public void withNoLivesLeftYesRestartsTheLevelWithTheDifficultysLives() throws Exception {
		// Difficulty 2 starts with 1 life, so the pit leaves 0 and Yes restarts the whole level: 1
		// life, score 0, the item back in its tile.
		Game.play(2);
		Game.holdUntil(Game.RIGHT, "past the items", () -> x() > 225, 60);
		Game.teleport(504, 200);
		Game.screen(29);
		assertEquals(0, Game.num("Actor.lives"));
		Game.press(Game.SOFT_LEFT);
		Game.screen(10);
		assertEquals(1, Game.num("Actor.lives"));
		assertEquals(0, Game.num("Actor.score"));
		assertEquals(48, x());
		assertEquals(0, ((byte[][]) Game.get("GameScreen.layerTiles"))[1][9 * 40 + 7]);
	}
	
	@Test
	public void theCutsceneRunsEveryScriptOpAndEnds() throws Exception {
		Game.play(1);
		goTo(560);
		// autoPlay 1 means this block takes control away from the player.
		Game.holdUntil(Game.RIGHT, "block started", () -> Game.num("GameScreen.autoPlay") == 1, 30);
		assertEquals("A voice calls from the dark.", Game.get("GameScreen.messageText"));
		Game.frames(1);
		// White at (120, 40) and black at (120, 290) show the cutscene's drawing on the first
		// frame.
		assertEquals(0xffffff, Game.pixel(120, 40));
		assertEquals(0, Game.pixel(120, 290));
		// Each wait below is the next step of the script, in order: the camera pans to the trigger
		// near x 480, a highlight, markers, a fade box that swings, closes with animation 23 and
		// goes, then the bars close on a caption and open again.
		Game.waitFor("camera on the trigger", () -> Math.abs(Game.num("GameScreen.cameraX") - 480) < 4, 40);
		Game.waitFor("hint", () -> Game.num("GameScreen.highlightIndex") == 2, 40);
		Game.waitFor("markers", () -> Game.num("Actor.showMarkers") == 1, 20);
		assertArrayEquals(new int[] {1, -1, 0}, (int[]) Game.get("Actor.markers"));
		Game.waitFor("fade box", () -> Game.get("GameScreen.fadeActor") != null, 20);
		int fadeX = Game.num("GameScreen.fadeActor.posX");
		Game.frames(2);
		assertTrue("the box swings", fadeX != Game.num("GameScreen.fadeActor.posX"));
		Game.waitFor("fade box closes", () -> Game.num("GameScreen.fadeActor.animId") == 23, 30);
		Game.waitFor("fade box gone", () -> Game.get("GameScreen.fadeActor") == null, 20);
		Game.waitFor("bars closed on the caption", () -> Game.num("GameScreen.slideDone") == 1 && Game.num("GameScreen.slideStep") > 32, 40);
		Game.waitFor("bars opening", () -> Game.num("GameScreen.slideDirection") == 1, 40);
		// Either the bars have nearly opened or the block has ended; the next assertion checks the
		// bars came first.
		Game.waitFor("bars open while the block runs", () -> Game.num("GameScreen.slideStep") <= 8 || Game.num("GameScreen.currentBlock") == -1, 60);
		assertTrue("the bars opened before the block ended", Game.num("GameScreen.currentBlock") >= 0);
		Game.waitFor("block over", () -> Game.num("GameScreen.currentBlock") == -1, 60);
		// At its end the script has moved the player to x 672, released it (scriptIndex -1) and
		// set flag 2 on the trigger, record 3.
		assertEquals(672, x());
		assertEquals(-1, Game.num("Actor.player.scriptIndex"));
		assertTrue((Boolean) Game.call("GameScreen.hasFlag", 3, 2));
	}
	
	@Test
	public void theLeftSoftKeySkipsTheRestOfTheCutscene() throws Exception {
		Game.play(1);
		goTo(560);
		Game.holdUntil(Game.RIGHT, "block started", () -> Game.num("GameScreen.autoPlay") == 1, 30);
		Game.frames(1);
		// The white at (12, 295) is the label over the left soft key during the cutscene.
		assertEquals(0xffffff, Game.pixel(12, 295));
		// Skipping ends the block at once and still leaves the player where the script ends, x
		// 672.
		Game.press(Game.SOFT_LEFT);
		assertEquals(-1, Game.num("GameScreen.currentBlock"));
		assertEquals(672, x());
	}
	
	@Test
	public void theSecondLevelIsAtNightAndItsMessageLeavesThePlayerInControl() throws Exception {
		playSecondLevel();
		Game.frames(1);
		// The second level's night colour at (60, 100).
		assertEquals(0x101830, Game.pixel(60, 100));
		goTo(560);
		Game.holdUntil(Game.RIGHT, "message", () -> Game.get("GameScreen.messageText") != null, 30);
		// This block only shows a message: autoPlay stays 0 and holding RIGHT still moves the
		// player.
		assertEquals(0, Game.num("GameScreen.autoPlay"));
		int before = x();
		Game.hold(Game.RIGHT);
		Game.frames(5);
		assertTrue(x() > before);
		Game.waitFor("message over", () -> Game.num("GameScreen.currentBlock") == -1, 50);
		Game.frames(1);
		// y 33 lies in the band just above the view that the HUD covers.
		assertEquals("the HUD covers the band above the view", 0x303040, Game.pixel(120, 33));
	}
	
	@Test
	public void thePauseMenuResumesTogglesSoundVisitsAndRestartsAndLeaves() throws Exception {
		Game.play(1);
		// SOFT_LEFT opens the pause menu, screen 11, and FIRE on its first item resumes play.
		Game.press(Game.SOFT_LEFT);
		Game.screen(11);
		Game.press(Game.FIRE);
		Game.screen(10);
		// The fourth item turns the sound off; the two items below it open screens 22 and 3, and
		// SOFT_RIGHT comes back from each.
		Game.press(Game.SOFT_LEFT, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		assertFalse(Game.num("GameScreen.soundOn") == 1);
		Game.press(Game.DOWN, Game.FIRE);
		Game.screen(22);
		Game.press(Game.SOFT_RIGHT);
		Game.screen(11);
		Game.press(Game.DOWN, Game.FIRE);
		Game.screen(3);
		Game.press(Game.SOFT_RIGHT);
		Game.screen(11);
		Game.press(Game.FIRE);
		Game.holdUntil(Game.RIGHT, "walked", () -> x() > 100, 30);
		// The third item asks to restart, screen 12; Yes puts the player back at x 48.
		Game.press(Game.SOFT_LEFT, Game.DOWN, Game.DOWN, Game.FIRE);
		Game.screen(12);
		Game.press(Game.SOFT_LEFT);
		Game.screen(10);
		assertEquals(48, x());
		// The second item leads to screen 28; after No, FIRE alone opens it again as the cursor
		// stays there, and Yes goes to the main menu.
		Game.press(Game.SOFT_LEFT, Game.DOWN, Game.FIRE);
		Game.screen(28);
		Game.press(Game.SOFT_RIGHT);
		Game.screen(11);
		Game.press(Game.FIRE);
		Game.screen(28);
		Game.press(Game.SOFT_LEFT);
		Game.screen(7);
	}
	
	@Test
	public void theExitWinsTheLevelAndNextUnlocksTheSecondThenTheCredits() throws Exception {
		Game.play(1);
		win();
		// Winning the first level switches to music track 2, unlocks two levels and saves index 1
		// to continue from.
		assertEquals(2, Game.num("GameScreen.musicTrack"));
		assertEquals(2, Game.num("GameScreen.unlockedLevels"));
		assertEquals(1, Game.num("GameScreen.savedLevelIndex"));
		Game.press(Game.FIRE);
		Game.screen(10);
		assertEquals(1, Game.num("GameScreen.levelIndex"));
		win();
		// After the second level the index is back to 0 and FIRE leads to screen 6 rather than
		// another level.
		assertEquals(0, Game.num("GameScreen.levelIndex"));
		Game.press(Game.FIRE);
		Game.screen(6);
	}
	
	@Test
	public void key7OpensTheFreeCameraWithTheCheatAndKey9ReturnsToPlay() throws Exception {
		Game.toMenu(false);
		// With the cheat entered, the first item still leads to difficulty selection, 21.
		Game.press(KEY_7, KEY_9, KEY_7, KEY_9, Game.FIRE);
		Game.screen(21);
		Game.press(Game.FIRE);
		Game.screen(10);
		// In play, 7 opens a free camera (screenId -1) that RIGHT pans, and 9 returns to play.
		Game.press(KEY_7);
		Game.screen(-1);
		Game.holdUntil(Game.RIGHT, "camera moved", () -> Game.num("GameScreen.cameraX") > 300, 30);
		Game.press(KEY_9);
		Game.screen(10);
	}
	
	@Test
	public void hidingTheGameDuringPlayOpensThePauseMenu() throws Exception {
		Game.play(1);
		// Hiding and showing again during play leaves the game on the pause menu.
		Game.host("hideNotify");
		Game.host("showNotify");
		assertEquals(11, Game.num("GameScreen.screenId"));
		// hideNotify freed the font's images; the pause menu decodes them again.
		Game.frames(1);
		assertEquals(0xffffff, Game.pixel(12, 295));
		// Hidden from the pause menu: the whole pause, hidden time once, stays out of play time.
		Game.press(Game.FIRE);
		Game.screen(10);
		int start = Game.num("GameScreen.playTimeMs");
		Game.press(Game.SOFT_LEFT);
		// The sleeps add up to 600 ms, the bound the play time difference is checked against.
		Thread.sleep(400);
		Game.host("hideNotify");
		Thread.sleep(100);
		Game.host("showNotify");
		Thread.sleep(100);
		Game.press(Game.FIRE);
		Game.screen(10);
		assertTrue(Game.num("GameScreen.playTimeMs") - start >= 600);
	}
}

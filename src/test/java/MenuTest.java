/*
 * Drives the game MIDlet through its boot screens and main menu by pressing keys, then reads its
 * fields, drawn pixels and host messages through the Game helper. Most tests begin at the menu
 * through Game.toMenu(false), and backing out of each sub-screen lands on screen 7. The record
 * test switches the record store to file and restores memory in a finally block, so the other
 * tests keep using the memory store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The boot screens and the menus, played with keys from the MIDlet's start.
 */
public class MenuTest {
	
	/**
	 * These values equal the character codes of '0', '7' and '9', which MIDP uses as numeric key
	 * codes.
	 */
	static final int KEY_0 = 48, KEY_7 = 55, KEY_9 = 57;
	
	@Test
	public void bootShowsLogoPublisherIntroAndAsksForSound() throws Exception {
		Game.start();
		// Waiting for two ticks on screen 0 makes sure a frame has been drawn before the pixel is
		// read.
		Game.waitFor("logo", () -> Game.num("GameScreen.screenId") == 0 && Game.num("GameScreen.screenTicks") >= 2, 50);
		assertEquals(0xe0c020, Game.pixel(120, 150));
		Game.waitFor("publisher", () -> Game.num("GameScreen.screenTicks") >= 34, 50);
		assertEquals(0x2080e0, Game.pixel(120, 242));
		// The question is answered only once both the tick count and the loading progress have
		// reached their limits; FIRE then turns sound on.
		Game.waitFor("sound question", () -> Game.num("GameScreen.screenTicks") >= 98 && Game.num("GameScreen.loadProgress") == 100, 100);
		Game.press(Game.FIRE);
		assertEquals(26, Game.num("GameScreen.screenId"));
		assertTrue(Game.num("GameScreen.soundOn") == 1);
		Game.screen(7);
		// With sound on, the menu plays track 5.
		assertEquals(5, Game.num("GameScreen.musicTrack"));
		// A resource stream may hand over fewer bytes than asked for; a read waits for the rest.
		byte[] data = {1, 2, 3};
		byte[] read = new byte[3];
		Game.onHost(() -> {
			Game.call("GameScreen.setStream", new DataInputStream(new ByteArrayInputStream(data) {
				@Override
				public int read(byte[] buffer, int offset, int length) {
					// Each read hands over at most one byte, so readBytes must loop three times to
					// fill the three-byte array.
					return super.read(buffer, offset, Math.min(length, 1));
				}
			}));
			Game.call("GameScreen.readBytes", read);
		});
		assertArrayEquals(data, read);
	}
	
	@Test
	public void rightSoftKeyTurnsSoundOffAndTheMenuFollows() throws Exception {
		Game.toMenu(false);
		assertFalse(Game.num("GameScreen.soundOn") == 1);
		assertEquals("Sound: No", Game.get("GameScreen.soundLabel"));
		// With sound off, musicTrack holds -1 instead of a track.
		assertEquals(-1, Game.num("GameScreen.musicTrack"));
	}
	
	@Test
	public void cursorMovesAndWrapsAndTheCurrentItemIsHighlighted() throws Exception {
		Game.toMenu(false);
		Game.frames(1);
		// New game is the first row of the short list, drawn at x 99 on baseline 83.
		assertEquals(0xffd000, Game.pixel(101, 78));
		assertEquals(0xffffff, Game.pixel(12, 295));
		Game.press(Game.DOWN);
		assertEquals(1, Game.num("GameScreen.menuCursor"));
		Game.frames(1);
		assertEquals(0xffffff, Game.pixel(101, 78));
		// From cursor 1, two UP presses go 1 → 0 → 5, wrapping to the last of the six rows.
		Game.press(Game.UP, Game.UP);
		assertEquals(5, Game.num("GameScreen.menuCursor"));
	}
	
	@Test
	public void keys7979ToggleTheCheatAndAnyOtherKeyStartsTheCountAgain() throws Exception {
		Game.toMenu(false);
		Game.press(KEY_7, KEY_9, KEY_7, KEY_9);
		assertTrue(Game.num("GameScreen.alternateMode") == 1);
		// The 0 resets the count, so 7, 9, 0, 7, 9 only leaves 7, 9 pending and the mode stays on.
		Game.press(KEY_7, KEY_9, KEY_0, KEY_7, KEY_9);
		assertTrue(Game.num("GameScreen.alternateMode") == 1);
		// These two keys complete 7979 together with the pending 7, 9, which turns the mode off
		// again.
		Game.press(KEY_7, KEY_9);
		assertFalse(Game.num("GameScreen.alternateMode") == 1);
	}
	
	@Test
	public void soundItemTogglesTheMenuMusic() throws Exception {
		Game.toMenu(false);
		// Two DOWN presses reach row 2, the sound row, and FIRE flips it from No to Yes.
		Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals("Sound: Yes", Game.get("GameScreen.soundLabel"));
		assertEquals(5, Game.num("GameScreen.musicTrack"));
		Game.press(Game.FIRE);
		assertEquals("Sound: No", Game.get("GameScreen.soundLabel"));
		assertFalse(Game.num("GameScreen.soundOn") == 1);
	}
	
	@Test
	public void helpFlipsItsTwoPagesAndGoesBack() throws Exception {
		Game.toMenu(false);
		// UP twice from row 0 wraps to 5, then moves to 4, the help row.
		Game.press(Game.UP, Game.UP, Game.FIRE);
		Game.screen(22);
		Game.press(Game.RIGHT);
		assertEquals(1, Game.num("GameScreen.helpPage"));
		Game.press(Game.LEFT);
		assertEquals(0, Game.num("GameScreen.helpPage"));
		Game.press(Game.SOFT_RIGHT);
		Game.screen(7);
	}
	
	@Test
	public void aboutScrollsTheCreditsWithTheVersionAndStartsOver() throws Exception {
		Game.toMenu(false);
		// Row 3 opens the credits screen.
		Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		Game.screen(6);
		assertTrue(String.join("|", (String[]) Game.get("GameScreen.wrapLines")).contains("VERSION|1.0.0|"));
		Game.waitFor("credits scrolled", () -> Game.num("GameScreen.screenTicks") > 100, 200);
		// The tick count falls below 5 after passing 100, which shows that the scroll restarted.
		Game.waitFor("credits start over", () -> Game.num("GameScreen.screenTicks") < 5, 200);
		Game.press(Game.FIRE);
		Game.screen(7);
	}
	
	@Test
	public void moreGamesPagesSkipTheLinklessPageAndSetTheBonus() throws Exception {
		Game.toMenu(false);
		Game.press(Game.DOWN, Game.FIRE);
		Game.screen(31);
		assertTrue(Game.num("GameScreen.hasBonus") == 1);
		int[] pages = new int[4];
		for (int i = 0; i < 4; i++) {
			Game.press(Game.RIGHT);
			pages[i] = Game.num("GameScreen.adIndex");
		}
		// RIGHT steps 0 → 1 → 2 → 4 → 0, skipping page 3 and wrapping after page 4.
		assertArrayEquals(new int[] {1, 2, 4, 0}, pages);
		// Going left from 0 visits 4 and then 2, again skipping 3.
		Game.press(Game.LEFT, Game.LEFT);
		assertEquals(2, Game.num("GameScreen.adIndex"));
		List<String> messages = new CopyOnWriteArrayList<>();
		Message.addListener((level, title, text, throwable) -> messages.add(title + text));
		Game.press(Game.FIRE);
		// The link reaches the host asynchronously, so the test polls for up to 100 × 20 ms.
		for (int i = 0; i < 100 && messages.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertTrue("the host got the link", messages.toString().contains("http://localhost/games/3"));
		Game.press(Game.SOFT_RIGHT);
		Game.screen(7);
		Game.frames(1);
		assertEquals(0x403010, Game.pixel(5, 250));
	}
	
	@Test
	public void exitAsksAndYesEndsTheMidlet() throws Exception {
		Game.toMenu(false);
		Game.press(Game.UP, Game.FIRE);
		Game.screen(3);
		Game.press(Game.SOFT_RIGHT);
		Game.screen(7);
		assertEquals("back on Exit", 5, Game.num("GameScreen.menuCursor"));
		Game.press(Game.FIRE);
		Game.screen(3);
		// The host's own frames see the key and end the MIDlet.
		Game.hold(Game.SOFT_LEFT);
		Game.release(Game.SOFT_LEFT);
		// Ending the MIDlet clears its context; the test polls until that happens.
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(Game.midlet) != null; i++) {
			Thread.sleep(20);
		}
		assertNull(MIDletBridge.getMIDletContext(Game.midlet));
	}
	
	@Test
	public void newGameAndContinueOpenTheirMenusAndGoBack() throws Exception {
		Game.toMenu(false);
		Game.press(Game.FIRE);
		Game.screen(21);
		Game.press(Game.SOFT_RIGHT);
		Game.screen(7);
		Game.set("GameScreen.unlockedLevels", 2);
		Game.set("GameScreen.savedLevelIndex", 1);
		// With a level unlocked, row 1 opens screen 8, not screen 31 as in the short list, and the
		// cursor starts at the saved index.
		Game.press(Game.DOWN, Game.FIRE);
		Game.screen(8);
		assertEquals(1, Game.num("GameScreen.menuCursor"));
		Game.press(Game.SOFT_RIGHT);
		Game.screen(7);
	}
	
	@Test
	public void theRecordSurvivesARestart() throws Exception {
		Path store = Paths.get(System.getProperty("user.home"), ".microemulator");
		if (Files.exists(store)) {
			// Reverse order deletes children before their directories, so each directory is empty
			// when it is removed.
			Files.walk(store).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		Game.recordStore = "file";
		try {
			Game.toMenu(false);
			// Opening and leaving the more-games screen sets the bonus, which the restart must
			// then keep.
			Game.press(Game.DOWN, Game.FIRE, Game.SOFT_RIGHT);
			Game.screen(7);
			Game.press(Game.UP, Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE);
			Game.screen(10);
			LevelTest.win();
			// Starting the MIDlet again makes the checks below read the values back from the file
			// store.
			Game.toMenu(false);
			assertTrue(Game.num("GameScreen.hasBonus") == 1);
			assertEquals(2, Game.num("GameScreen.difficulty"));
			assertEquals(2, Game.num("GameScreen.unlockedLevels"));
			assertEquals(1, Game.num("GameScreen.savedLevelIndex"));
			Game.press(Game.FIRE);
			Game.screen(21);
			assertEquals("New game preselects the saved difficulty", 2, Game.num("GameScreen.menuCursor"));
		} finally {
			Game.recordStore = "memory";
		}
	}
}

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
	
	@Test
	public void bootsThroughTheFirstScreensToTheMainMenu() throws Exception {
		Game.start();
		Game.waitFor("publisher screen", () -> Game.num("GameScreen.screenTicks") >= 34, 100);
		Game.toMenu(true);
		assertEquals(5, Game.num("GameScreen.menuTrack"));
	}
}

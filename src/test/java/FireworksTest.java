/*
 * Checks that winning a level launches firework rockets and that actors[38], which draws their
 * bursts, uses the expected animation: slot 3 right after the first level's exit pauses play, and
 * slot 5 on the results screen, after both the first and the second level.
 */
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The rockets of a won level and of the results screen; actors[38] shows their bursts.
 */
public class FireworksTest {
	
	static void rocketsFlyWith(int animationSlot) {
		// Fails unless some rocket is in flight, its idle field false, within 20 frames; the array
		// may still be null early on.
		Game.waitFor("a rocket rises", () -> {
			Object[] sparks = (Object[]) Game.get("GameScreen.fireworks");
			for (int i = 0; sparks != null && i < sparks.length; i++) {
				if (Game.num(sparks[i], "idle") == 0) {
					return true;
				}
			}
			return false;
		}, 20);
		Object burst = ((Object[]) Game.get("GameScreen.actors"))[38];
		assertSame(((Object[]) Game.get("GameScreen.animations"))[animationSlot], Game.of(burst, "animation"));
	}
	
	@Test
	public void winningTheFirstLevelFiresItsOwnFireworks() throws Exception {
		Game.play(1);
		LevelTest.goTo(860);
		Game.holdUntil(Game.RIGHT, "exit reached", () -> Game.num("GameScreen.paused") == 1, 30);
		rocketsFlyWith(3);
	}
	
	@Test
	public void theResultsFireFireworksAlsoAfterTheSecondLevel() throws Exception {
		Game.play(1);
		LevelTest.win();
		rocketsFlyWith(5);
		Game.press(Game.FIRE);
		Game.screen(10);
		LevelTest.win();
		rocketsFlyWith(5);
	}
}

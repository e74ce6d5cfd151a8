import javax.microedition.lcdui.Graphics;

/**
 * One firework rocket of GameScreen.drawFireworks. launch(x, y, big) sends it up from the bottom
 * of the 262 px game view at column x * 2 / 5 - 10 (50..230 for the x of 151..600 that
 * drawFireworks passes); it bursts at y * 4 (68..128 for y of 17..32), or y * 2 (34..64) when
 * big. The burst shows the current frame of GameScreen.actors[38] for BURST_TICKS updates, then
 * the rocket is idle for the next launch.
 */
public final class Spark {
	
	static final int[] COLOURS = {0xff4040, 0xffff40, 0x40ff40, 0x40c0ff};
	static final int BURST_TICKS = 12;
	
	boolean idle = true;
	private int colour;
	private int x, y, burstY, burstTicks;
	
	Spark(int colour) {
		this.colour = COLOURS[colour];
	}
	
	final void launch(int x, int y, boolean big) {
		this.x = x * 2 / 5 - 10;
		this.y = 262;
		burstY = big ? y * 2 : y * 4;
		burstTicks = 0;
		idle = false;
	}
	
	/**
	 * Rises 16 px an update as a short trail in its colour, then bursts.
	 */
	final void update() {
		if (idle) {
			return;
		}
		Graphics g = GameScreen.currentGraphics;
		if (y > burstY) {
			y -= 16;
			g.setClip(0, 0, 240, 300);
			g.setColor(colour);
			g.fillRect(x - 1, y, 3, 10);
			return;
		}
		Actor burst = GameScreen.actors[38];
		burst.animation.draw(0, burst.animation.frameData[burst.animId][burst.animFrame] >> 6, x, burstY, false);
		if (++burstTicks >= BURST_TICKS) {
			idle = true;
		}
	}
	
	/**
	 * 0..n-1 from GameScreen.rng.
	 */
	static int random(int n) {
		int r = GameScreen.rng.nextInt() % n;
		return r < 0 ? -r : r;
	}
}

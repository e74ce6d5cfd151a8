import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It keeps itself in instance, where GameScreen finds its properties and display,
 * and shows the one GameScreen, which runs the whole game.
 */
public final class GloftOPSS extends MIDlet {
	
	static GloftOPSS instance;
	private GameScreen screen;
	
	public GloftOPSS() {
		instance = this;
	}
	
	/**
	 * The first start creates the canvas and its loop; a start after pauseApp only shows it again.
	 * The canvas is made current before its loop starts: the loop's callSerially chain could
	 * otherwise keep the host from ever showing it.
	 */
	protected void startApp() {
		boolean first = screen == null;
		if (first) {
			screen = new GameScreen();
		}
		Display.getDisplay(this).setCurrent(screen);
		if (first) {
			screen.start();
		}
	}
	
	protected void pauseApp() {
	}
	
	protected void destroyApp(boolean unconditional) {
	}
}

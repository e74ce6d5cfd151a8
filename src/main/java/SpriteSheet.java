import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames laid left to right in one strip, kept as one PNG per palette. The PNGs are
 * decoded on demand and the decoded images belong to one of five caches, which GameScreen frees
 * and caps as screens change.
 */
public final class SpriteSheet {
	
	/**
	 * Width and height of each frame: frame i is frameInfo[2 * i] by frameInfo[2 * i + 1].
	 */
	short[] frameInfo;
	/**
	 * Left edge of each frame in the strip.
	 */
	private int[] frameX;
	private byte[][] pngs;
	private Image[] images;
	private int palette;
	private int cache = -1;
	
	/**
	 * Per cache: the sheets bound to it, the sheets in the order they decoded an image, and the
	 * cap on that order (-1 = no cap).
	 */
	private static Vector[] members = new Vector[5];
	private static Vector[] decoded = new Vector[5];
	private static int[] limits = {-1, -1, -1, -1, -1};
	
	static {
		for (int i = 0; i < 5; i++) {
			members[i] = new Vector();
			decoded[i] = new Vector();
		}
	}
	
	/**
	 * Format: short frameCount; frameCount * (short w, short h); byte paletteCount;
	 * paletteCount * (int length, PNG bytes).
	 */
	final void load() throws Exception {
		int count = GameScreen.readShort();
		frameInfo = new short[count * 2];
		frameX = new int[count];
		int x = 0;
		for (int i = 0; i < count; i++) {
			frameX[i] = x;
			x += frameInfo[2 * i] = GameScreen.readShort();
			frameInfo[2 * i + 1] = GameScreen.readShort();
		}
		pngs = new byte[GameScreen.readByte()][];
		images = new Image[pngs.length];
		for (int i = 0; i < pngs.length; i++) {
			pngs[i] = new byte[GameScreen.readInt()];
			GameScreen.readBytes(pngs[i]);
		}
	}
	
	/**
	 * Decodes the PNG of the given palette. Every caller passes true for keep; the image stays
	 * until its cache is reset or capped.
	 */
	final void buildImages(boolean keep, int palette) {
		if (images[palette] != null) {
			return;
		}
		images[palette] = Image.createImage(pngs[palette], 0, pngs[palette].length);
		if (cache >= 0) {
			Vector order = decoded[cache];
			order.removeElement(this);
			order.addElement(this);
			// Over the cap, the sheet that decoded longest ago gives up its images.
			while (limits[cache] >= 0 && order.size() > limits[cache]) {
				SpriteSheet oldest = (SpriteSheet) order.elementAt(0);
				order.removeElementAt(0);
				oldest.freeImages();
			}
		}
	}
	
	final void setPalette(int palette) {
		this.palette = palette;
	}
	
	/**
	 * One drawRegion of the frame in the current palette, decoding it when needed.
	 */
	final void drawFrame(Graphics g, int frame, int x, int y, int transform, int anchor) {
		buildImages(true, palette);
		g.drawRegion(images[palette], frameX[frame], 0, frameInfo[2 * frame], frameInfo[2 * frame + 1], transform, x, y, anchor);
	}
	
	final void bindCache(int c) {
		if (cache >= 0) {
			members[cache].removeElement(this);
			decoded[cache].removeElement(this);
		}
		cache = c;
		members[c].addElement(this);
	}
	
	private void freeImages() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}
	
	/**
	 * Frees the decoded images of the sheets in cache c; with unbind the cache also forgets them.
	 */
	static void resetCache(int c, boolean unbind) {
		for (int i = 0; i < members[c].size(); i++) {
			SpriteSheet sheet = (SpriteSheet) members[c].elementAt(i);
			sheet.freeImages();
			if (unbind) {
				sheet.cache = -1;
			}
		}
		decoded[c].removeAllElements();
		if (unbind) {
			members[c].removeAllElements();
		}
	}
	
	static void setCacheLimit(int c, int n) {
		limits[c] = n;
	}
}

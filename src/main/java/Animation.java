import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A table of frames, each a sheet frame with an offset, and the animations that sequence them.
 * Frames come from GameScreen.spriteSets[slot], or from the plain image GameScreen.images[slot][0]
 * when the slot holds one. Drawing is in screen coordinates: callers subtract the camera.
 */
public final class Animation {
	
	/**
	 * A one-draw clip: draw uses it and clears clipEnabled. Without it, draws clip to the 240 x
	 * 300 screen.
	 */
	static boolean clipEnabled;
	static int clipLeft, clipTop, clipRight, clipBottom;
	
	int slot;
	/**
	 * Per animation: its length, and per step frame << 6 | duration in ticks (1..63).
	 */
	byte[] frameCounts;
	int[][] frameData;
	/**
	 * Three shorts per frame: sheet frame, dx, dy.
	 */
	private short[] frames;
	
	/**
	 * Format: byte slot; short frameCount; frameCount * (short sheetFrame, short dx, short dy);
	 * byte animCount; per animation byte n, then n ints.
	 */
	final void load() throws Exception {
		slot = GameScreen.readByte();
		frames = new short[GameScreen.readShort() * 3];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = GameScreen.readShort();
		}
		int count = GameScreen.readByte();
		frameCounts = new byte[count];
		frameData = new int[count][];
		for (int a = 0; a < count; a++) {
			frameCounts[a] = GameScreen.readByte();
			frameData[a] = new int[frameCounts[a]];
			for (int i = 0; i < frameCounts[a]; i++) {
				frameData[a][i] = GameScreen.readInt();
			}
		}
	}
	
	/**
	 * Draws frame on GameScreen.currentGraphics with its top left at (x + dx, y + dy); flip
	 * mirrors it around x.
	 */
	final void draw(int palette, int frame, int x, int y, boolean flip) {
		Graphics g = GameScreen.currentGraphics;
		if (clipEnabled) {
			g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
			clipEnabled = false;
		} else {
			g.setClip(0, 0, 240, 300);
		}
		int sheetFrame = frames[frame * 3];
		int dx = frames[frame * 3 + 1];
		int top = y + frames[frame * 3 + 2];
		SpriteSheet sheet = GameScreen.spriteSets[slot];
		if (sheet != null) {
			int w = sheet.frameInfo[sheetFrame * 2];
			sheet.setPalette(palette);
			sheet.drawFrame(g, sheetFrame, flip ? x - dx - w : x + dx, top, flip ? 2 : 0, 20);
		} else {
			Image image = GameScreen.images[slot][0];
			int w = image.getWidth();
			g.drawRegion(image, 0, 0, w, image.getHeight(), flip ? 2 : 0, flip ? x - dx - w : x + dx, top, 20);
		}
	}
}

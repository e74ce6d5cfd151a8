import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes every resource GameScreen loads into the folder named by the only argument; the build
 * runs it before compiling. The formats are GameScreen's loaders' and those of SpriteSheet (.gli)
 * and Animation (.anim). All art is blank placeholder: flat colour boxes of the sizes the screens
 * use. All sounds are silent.
 */
public final class GenerateResources {
	
	/**
	 * Global slots 0 HUD, 1 actors, 2 exit (a plain image); slot 3 is the level-only firework.
	 * slotCount = 4, so splash is slot 4, firework 5 and the loading bar 6.
	 */
	static final int HUD = 0, ACTORS = 1, EXIT = 2, LEVEL_FIREWORK = 3, LEVEL_SLOTS = 4;
	/**
	 * Length of GameScreen's glyph order string; the font holds two styles of that many glyphs.
	 */
	static final int GLYPHS = 126;
	
	static String folder;
	
	public static void main(String[] args) throws IOException {
		folder = args[0];
		new java.io.File(folder).mkdirs();
		write("c", constants());
		write("t", chunks(new byte[][] {strings(TEXTS), strings(LEVEL_LINES[0]), strings(LEVEL_LINES[1])}));
		write("ia", chunks(new byte[][] {
			join(0, gli(new int[][] {{28, 28, 0, 0xff30c030}, {28, 28, 0, 0xffc03030}, {240, 38, 0, 0xff303040}, {16, 16, 1, 0xffe02020},
				{16, 20, 1, 0xff000000}, {16, 20, 1, 0xff202020}, {16, 20, 1, 0xff404040}, {16, 20, 1, 0xff606060}, {16, 20, 1, 0xff808080},
				{16, 20, 1, 0xffa0a0a0}, {16, 20, 1, 0xffc0c0c0}, {16, 20, 1, 0xffe0e0e0}, {16, 20, 1, 0xffffffff}, {16, 20, 1, 0xffffe0e0},
				{16, 16, 0, 0xffffff00}, {30, 20, 1, 0xff40a0ff}, {24, 24, 1, 0xffffffff}, {16, 16, 0, 0xff20c020}, {16, 16, 0, 0xffe02020}})),
			join(0, gli(new int[][] {{16, 24, 0, 0xff2040e0}, {16, 24, 0, 0xff4060ff}, {16, 24, 0, 0xff80a0ff}, {16, 24, 0, 0xffff6060},
				{20, 20, 0, 0xff9020a0}, {16, 40, 0, 0xff909090}, {16, 40, 0, 0xff20d020}, {32, 32, 0, 0xfff0f0f0}, {16, 16, 0, 0xfff0f0f0}})),
			join(1, png(new int[][] {{24, 40, 0, 0xffff9020}}, 0)),
		}));
		write("aa", chunks(new byte[][] {hudAnimation(), actorAnimation(), anim(EXIT, new int[][] {{0, -12, -40}}, new int[][] {{0, 1}})}));
		write("ib", chunks(new byte[][] {join(0, fireworkSheet())}));
		write("ab", chunks(new byte[][] {fireworkAnimation(LEVEL_FIREWORK)}));
		write("firework.gli", fireworkSheet());
		write("firework.anim", fireworkAnimation(0));
		write("splash.gli", gli(new int[][] {{240, 300, 0, 0xff102040}, {240, 300, 0, 0xff403010}, {240, 300, 0, 0xff103020}}));
		int[] slide = new int[32];
		for (int i = 0; i < 32; i += 2) {
			slide[i + 1] = 1;
		}
		write("splash.anim", anim(0, new int[][] {{0, -120, -150}, {1, -120, -150}, {2, -120, -150}},
			new int[][] {{0, 1}, slide, {0, 1}, {1, 1}, {2, 1}, {0, 1}, {2, 1}}));
		write("loading_bar.gli", gli(new int[][] {{8, 10, 0, 0xff30c030}, {8, 10, 0, 0xfff0f0f0}}));
		write("loading_bar.anim", anim(0, new int[][] {{0, 0, 0}, {1, 0, 0}}, new int[][] {{0, 1, 1, 1}}));
		write("font.gli", font());
		write("logo.png", png(new int[][] {{120, 60, 0, 0xffe0c020}}, 0));
		write("ubi.png", png(new int[][] {{96, 48, 0, 0xff2080e0}}, 0));
		byte[][] ads = new byte[7][];
		int[] adColours = {0xffc04040, 0xff40c040, 0xff4040c0, 0xffc0c040, 0xff40c0c0};
		for (int i = 0; i < 5; i++) {
			ads[i] = join(0, png(new int[][] {{160, 80, 0, adColours[i]}}, 0));
		}
		ads[5] = join(0, png(new int[][] {{16, 24, 0, 0xffffffff}}, 0));
		ads[6] = join(0, png(new int[][] {{16, 24, 0, 0xffffffff}}, 0));
		write("ad", chunks(ads));
		byte[] none = new byte[0];
		write("sou", chunks(new byte[][] {join(0, midi(96)), none, join(0, midi(768)), none, none, join(0, midi(3072)), join(0, wav(800))}));
		write("m0", map(0));
		write("m1", map(1));
		// Tile sheets in two palettes, day and night (level flag 0x80): sky, ground and hazard;
		// then the item.
		write("l0", join(0, gli(new int[][] {{24, 24, 0, 0xff6090e0, 0xff101830}, {24, 24, 0, 0xff806030, 0xff403020}, {24, 24, 0, 0xffe03010, 0xff801008}}, 2)));
		write("l1", join(0, gli(new int[][] {{24, 24, 6, 0xffffd020, 0xffc0a010}}, 2)));
		write("s", chunks(new byte[][] {sprites(0), sprites(1)}));
		write("cons.bin", typeConstants());
	}
	
	static void write(String name, byte[] data) throws IOException {
		FileOutputStream file = new FileOutputStream(folder + "/" + name);
		file.write(data);
		file.close();
	}
	
	/**
	 * A chunked resource: short count, count ints of chunk end offsets, then the chunks.
	 */
	static byte[] chunks(byte[][] parts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(parts.length);
		int end = 0;
		for (int i = 0; i < parts.length; i++) {
			out.writeInt(end += parts[i].length);
		}
		for (int i = 0; i < parts.length; i++) {
			out.write(parts[i]);
		}
		return bytes.toByteArray();
	}
	
	static byte[] join(int first, byte[] rest) {
		byte[] data = new byte[rest.length + 1];
		data[0] = (byte) first;
		System.arraycopy(rest, 0, data, 1, rest.length);
		return data;
	}
	
	static byte[] strings(String[] texts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(texts.length);
		for (int i = 0; i < texts.length; i++) {
			out.writeUTF(texts[i]);
		}
		return bytes.toByteArray();
	}
	
	/**
	 * One strip of frames left to right. A frame is {w, h, inset, colour per palette...}: a box
	 * of that colour with inset transparent pixels around it.
	 */
	static byte[] png(int[][] frames, int palette) throws IOException {
		int width = 0;
		int height = 1;
		for (int i = 0; i < frames.length; i++) {
			width += frames[i][0];
			height = Math.max(height, frames[i][1]);
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int x = 0;
		for (int i = 0; i < frames.length; i++) {
			int[] f = frames[i];
			for (int px = f[2]; px < f[0] - f[2]; px++) {
				for (int py = f[2]; py < f[1] - f[2]; py++) {
					image.setRGB(x + px, py, f[3 + palette]);
				}
			}
			x += f[0];
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}
	
	static byte[] gli(int[][] frames) throws IOException {
		return gli(frames, 1);
	}
	
	/**
	 * short frameCount; frameCount * (short w, short h); byte paletteCount; per palette int
	 * length and PNG.
	 */
	static byte[] gli(int[][] frames, int palettes) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(frames.length);
		for (int i = 0; i < frames.length; i++) {
			out.writeShort(frames[i][0]);
			out.writeShort(frames[i][1]);
		}
		out.writeByte(palettes);
		for (int p = 0; p < palettes; p++) {
			byte[] data = png(frames, p);
			out.writeInt(data.length);
			out.write(data);
		}
		return bytes.toByteArray();
	}
	
	/**
	 * byte slot; short frameCount; per frame {sheetFrame, dx, dy}; byte animCount; per animation
	 * byte n and n ints frame << 6 | duration, from {frame, duration, ...}.
	 */
	static byte[] anim(int slot, int[][] frames, int[][] anims) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(slot);
		out.writeShort(frames.length);
		for (int i = 0; i < frames.length; i++) {
			for (int j = 0; j < 3; j++) {
				out.writeShort(frames[i][j]);
			}
		}
		out.writeByte(anims.length);
		for (int a = 0; a < anims.length; a++) {
			out.writeByte(anims[a].length / 2);
			for (int i = 0; i < anims[a].length; i += 2) {
				out.writeInt(anims[a][i] << 6 | anims[a][i + 1]);
			}
		}
		return bytes.toByteArray();
	}
	
	/**
	 * HUD frames: 0, 1 icon, 2 background, 3 heart, 5..14 digits, 15 hint mark, 17 infinite
	 * lives, 63 marker, 64 done, 65 failed; the others repeat the icon.
	 */
	static byte[] hudAnimation() throws IOException {
		int[][] frames = new int[66][];
		for (int i = 0; i < 66; i++) {
			frames[i] = new int[] {0, 0, 0};
		}
		frames[1] = new int[] {1, 0, 0};
		frames[2] = new int[] {2, -142, 0};
		frames[3] = new int[] {3, 0, 0};
		for (int d = 0; d < 10; d++) {
			frames[5 + d] = new int[] {4 + d, 0, 0};
		}
		frames[15] = new int[] {14, 0, 0};
		frames[17] = new int[] {15, 0, 0};
		frames[63] = new int[] {16, 0, 0};
		frames[64] = new int[] {17, 4, 4};
		frames[65] = new int[] {18, 4, 4};
		return anim(HUD, frames, new int[][] {{0, 1}});
	}
	
	/**
	 * Animations 0 stand, 1 walk, 2 jump, 3 hurt, 4 enemy, 5 checkpoint, 6 used checkpoint, 23
	 * fade box closing, 36 fade box; the others stand.
	 */
	static byte[] actorAnimation() throws IOException {
		int[][] frames = {{0, -8, -24}, {1, -8, -24}, {2, -8, -24}, {3, -8, -24}, {4, -10, -20}, {5, -8, -40}, {6, -8, -40}, {7, -16, -16}, {8, -8, -8}};
		int[][] anims = new int[37][];
		for (int i = 0; i < 37; i++) {
			anims[i] = new int[] {0, 1};
		}
		anims[1] = new int[] {0, 3, 1, 3};
		anims[2] = new int[] {2, 1};
		anims[3] = new int[] {3, 1};
		anims[4] = new int[] {4, 1};
		anims[5] = new int[] {5, 1};
		anims[6] = new int[] {6, 1};
		anims[23] = new int[] {7, 2, 8, 2};
		anims[36] = new int[] {7, 1};
		return anim(ACTORS, frames, anims);
	}
	
	static byte[] fireworkSheet() throws IOException {
		return gli(new int[][] {{8, 8, 0, 0xffff4040}, {16, 16, 2, 0xffff4040}, {32, 32, 4, 0xffff4040},
			{8, 8, 0, 0xffffff40}, {16, 16, 2, 0xffffff40}, {32, 32, 4, 0xffffff40}});
	}
	
	/**
	 * Twelve bursts: small, middle and large in one of two colours, each step held 1..3 ticks.
	 */
	static byte[] fireworkAnimation(int slot) throws IOException {
		int[][] frames = new int[6][];
		for (int i = 0; i < 6; i++) {
			int size = 8 << i % 3;
			frames[i] = new int[] {i, -size / 2, -size / 2};
		}
		int[][] anims = new int[12][];
		for (int a = 0; a < 12; a++) {
			int colour = a % 2 * 3;
			int ticks = 1 + a % 3;
			anims[a] = new int[] {colour, ticks, colour + 1, ticks, colour + 2, ticks};
		}
		return anim(slot, frames, anims);
	}
	
	/**
	 * Style 0 glyphs 9 x 15 and style 1 glyphs 7 x 11, a space of each style narrower, in four
	 * palettes: plain, highlight and the two more-games colours.
	 */
	static byte[] font() throws IOException {
		int[][] frames = new int[GLYPHS * 2][];
		for (int i = 0; i < GLYPHS * 2; i++) {
			boolean small = i >= GLYPHS;
			int width = i % GLYPHS == 0 ? (small ? 3 : 4) : small ? 7 : 9;
			frames[i] = new int[] {width, small ? 11 : 15, 1, 0xffffffff, 0xffffd000, 0xffff8000, 0xff80c0ff};
		}
		return gli(frames, 4);
	}
	
	/**
	 * A MIDI file of one silent track, ticks long at 96 ticks a half second.
	 */
	static byte[] midi(int ticks) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(12);
		out.write(new byte[] {0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20});
		out.write(new byte[] {(byte) (0x80 | ticks >> 7), (byte) (ticks & 0x7f), (byte) 0xff, 0x2f, 0});
		return bytes.toByteArray();
	}
	
	/**
	 * 8-bit mono 8 kHz PCM of silence.
	 */
	static byte[] wav(int samples) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + samples));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples));
		for (int i = 0; i < samples; i++) {
			out.writeByte(128);
		}
		return bytes.toByteArray();
	}
	
	/**
	 * /c: table length, five byte tables (params per type, UI slots, animation slot, draw layer
	 * and health per type), the unused int table, slot counts, per level its map, flags and
	 * chunk masks, then the angle tables: one unused, sinTable and cosTable in 4.12.
	 */
	static byte[] constants() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[][] tables = new byte[5][46];
		tables[0][1] = 2;
		tables[0][3] = 1;
		tables[1][8] = HUD;
		tables[1][33] = HUD;
		tables[1][45] = LEVEL_FIREWORK;
		int[] types = {0, 1, 2, 3, 4, 24};
		int[] layers = {2, 1, 0, -1, 0, 99};
		for (int i = 0; i < types.length; i++) {
			tables[2][types[i]] = ACTORS;
			tables[3][types[i]] = (byte) layers[i];
		}
		tables[2][4] = EXIT;
		tables[4][0] = 3;
		out.writeByte(46);
		for (int i = 0; i < 5; i++) {
			out.write(tables[i]);
		}
		out.write(new byte[46 * 4]);
		out.write(new byte[] {LEVEL_SLOTS, LEVEL_FIREWORK, LEVEL_FIREWORK, 2, 2});
		out.write(new byte[] {0, 1, 0, (byte) 0x80});
		long typeMask = 0x1f | 1L << 24;
		long[] masks = {1L << LEVEL_FIREWORK, 0, 1L << LEVEL_FIREWORK, 0, typeMask, typeMask};
		for (int i = 0; i < masks.length; i++) {
			out.writeLong(masks[i]);
		}
		out.write(new byte[33 * 2]);
		for (int i = 0; i <= 64; i++) {
			out.writeShort((int) Math.round(4096 * Math.sin(Math.PI / 2 * i / 64)));
		}
		for (int i = 0; i <= 64; i++) {
			out.writeShort((int) Math.round(4096 * Math.cos(Math.PI / 2 * i / 64)));
		}
		return bytes.toByteArray();
	}
	
	/**
	 * cons.bin: 37 section offsets, then per type shorts (animations by state), ints (speeds in
	 * 8.8), no grid and no more ints. Player: walk, jump, gravity, fastest fall; enemy: walk.
	 */
	static byte[] typeConstants() throws IOException {
		short[][] cols = new short[37][];
		int[][] ints = new int[37][];
		cols[0] = new short[] {0, 1, 2, 3};
		ints[0] = new int[] {1024, 2560, 192, 2048};
		cols[1] = new short[] {4};
		ints[1] = new int[] {256};
		cols[2] = new short[] {5, 6};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int offset = 0;
		for (int step = 0; step < 37; step++) {
			out.writeShort(offset);
			offset += 8 + (cols[step] == null ? 0 : cols[step].length * 2) + (ints[step] == null ? 0 : ints[step].length * 4);
		}
		for (int step = 0; step < 37; step++) {
			short[] c = cols[step] == null ? new short[0] : cols[step];
			int[] v = ints[step] == null ? new int[0] : ints[step];
			out.writeShort(c.length);
			for (int i = 0; i < c.length; i++) {
				out.writeShort(c[i]);
			}
			out.writeShort(v.length);
			for (int i = 0; i < v.length; i++) {
				out.writeInt(v[i]);
			}
			out.writeShort(0);
			out.writeShort(0);
		}
		return bytes.toByteArray();
	}
	
	/**
	 * 40 x 12 tiles: walls at both ends, ground in rows 10 and 11, a platform, three items and a
	 * two-column pit. Layer 0 is sky (0), ground (1) and hazard (2) from /l0; layer 1 holds the
	 * items from /l1; layer 2 is the collision: 1 solid, 2 item, 3 hazard. The first level's pit
	 * ends in hazard; the second's is open below the map.
	 */
	static byte[] map(int level) throws IOException {
		int w = 40;
		int h = 12;
		byte[][] layers = new byte[3][w * h];
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				int i = row * w + col;
				boolean pit = col == 20 || col == 21;
				boolean solid = col == 0 || col == w - 1 || row >= 10 && !pit || row == 8 && col >= 30 && col <= 32;
				boolean hazard = level == 0 && pit && row == 11;
				boolean item = row == 9 && col >= 6 && col <= 8;
				layers[0][i] = (byte) (solid ? 1 : hazard ? 2 : 0);
				layers[1][i] = (byte) (item ? 0 : 127);
				layers[2][i] = (byte) (solid ? 1 : hazard ? 3 : item ? 2 : 0);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(3);
		for (int layer = 0; layer < 3; layer++) {
			out.writeByte(layer == 1 ? 1 : 0);
			out.writeShort(w);
			out.writeShort(h);
			out.write(layers[layer]);
		}
		return bytes.toByteArray();
	}
	
	/**
	 * One level's chunk of /s: two unused shorts, the title chunk of /t, the sprite records,
	 * then the script block of its trigger. Records: 0 player, 1 enemy, 2 checkpoint, 3 trigger,
	 * 4 exit; each {type, flags, x, y, animation, left, top, right, bottom, params...}.
	 */
	static byte[] sprites(int level) throws IOException {
		int[][] records = {
			{0, 4 | 8, 48, 240, 0, 40, 216, 56, 240},
			{1, 8, 320, 240, 4, 310, 220, 330, 240, 264, 380},
			{2, 8, 408, 240, 5, 400, 200, 416, 240},
			{3, 0, 600, 240, 7, 590, 150, 610, 240, level},
			{4, 8, 900, 240, 0, 888, 200, 912, 240}};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		out.writeShort(0);
		out.writeByte(1 + level);
		out.writeShort(records.length);
		int size = 0;
		for (int i = 0; i < records.length; i++) {
			size += records[i].length * 2;
		}
		out.writeInt(size);
		for (int i = 0; i < records.length; i++) {
			for (int j = 0; j < records[i].length; j++) {
				out.writeShort(records[i][j]);
			}
		}
		out.writeByte(1);
		if (level == 0) {
			// A cutscene: the player walks on while the trigger shows every script op.
			out.writeShort(170);
			out.writeByte(2);
			script(out, 0, new int[][] {{0, 1, 1, 0, 0}, {0, 0, 3, 672, 240}, {40, 1, 0, 0, 0}});
			script(out, 3, new int[][] {{0, 2, 0, 0, 0}, {20, 2, 1, 0, 0}, {35, 2, -1, 0, 0}, {35, 3, 2, 0, 0}, {50, 3, -1, 0, 0},
				{50, 6, 0, 1, 0}, {50, 6, 1, -1, 0}, {50, 6, 2, 0, 0}, {65, 6, -1, 0, 0}, {65, 4, 1, 144, 240}, {85, 4, 0, 0, 0},
				{90, 5, -1, 1, 0}, {115, 5, 1, 0, 0}});
		} else {
			// The player keeps control while the message shows.
			out.writeShort(45);
			out.writeByte(1);
			script(out, 3, new int[][] {{0, 2, 0, 0, 0}, {40, 2, -1, 0, 0}});
		}
		return bytes.toByteArray();
	}
	
	/**
	 * An actor's script: its record index, the command count, then per command short frame,
	 * byte op, byte arg, short a, short b.
	 */
	static void script(DataOutputStream out, int id, int[][] commands) throws IOException {
		out.writeShort(id);
		out.writeByte(commands.length);
		for (int i = 0; i < commands.length; i++) {
			out.writeShort(commands[i][0]);
			out.writeByte(commands[i][1]);
			out.writeByte(commands[i][2]);
			out.writeShort(commands[i][3]);
			out.writeShort(commands[i][4]);
		}
	}
	
	static final String[][] LEVEL_LINES = {
		{"A voice calls from the dark.", "Something moves beyond the pit.", "Watch the markers!"},
		{"The night is quiet. Keep going."}};
	
	static final String[] TEXTS = new String[74];
	
	static {
		String[] indexed = {
			"0", "New game", "1", "Continue", "3", "More games", "4", "About", "5", "Help", "6", "Exit", "7", "Sound",
			"8", "Resume", "9", "Main menu", "10", "Restart level", "11", "Restart level?", "13", "Easy", "14", "Normal",
			"15", "Hard", "18", "Select", "20", "Back", "21", "Yes", "23", "No", "24", "Next", "25", "Change", "26", "Skip",
			"27", "Long ago, in a land|of pits and walls,|a hero set out.", "28", "Collect items,|jump on enemies|and reach the exit.",
			"29", "Examplesoft|presents", "30", "Enable sound?", "31", "Loading", "32", "Exit game?", "33", "Quit to main menu?",
			"34", "Continue from the checkpoint?", "35", "Game over. Retry?", "36", "Meanwhile...", "37", "Level",
			"38", "Left and right walk.|Up jumps.|Land on enemies|to defeat them.", "39", "Touch the flag|to save your way.|Reach the exit|to win the level.",
			"40", "Choose a level", "41", "Time", "42", "Items", "43", "Enemies", "44", "Checkpoint!",
			"46", "The first steps in the valley.", "47", "The way home by night.", "52", "The valley", "53", "The night road",
			"63", "Credits||Made by|Examplesoft||VERSION||Thanks for playing!", "64", "More games|to come", "65", "Another game|soon",
			"66", "And one more|later", "68", "The action game|of the year", "69", "Ask your|operator", "70", "Coming soon",
			"71", "Go!", "72", "Get|it!", "73", "See the list"};
		for (int i = 0; i < TEXTS.length; i++) {
			TEXTS[i] = "";
		}
		for (int i = 0; i < indexed.length; i += 2) {
			TEXTS[Integer.parseInt(indexed[i])] = indexed[i + 1];
		}
	}
}

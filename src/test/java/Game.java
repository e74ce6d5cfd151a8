import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts the MIDlet in MicroEmulator's headless host, from the built classes, the JAD and the
 * phone's device file, and drives its GameScreen only as the host does: keys, paint on the
 * display's Graphics, hideNotify and showNotify, each on the host's event thread. The host loads the game through its own class
 * loader, so the game's statics are read by reflection, as "Class.field.field".
 */
final class Game {
	
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
	
	/**
	 * MicroEmulator's record store: "memory", or "file" under user.home to outlive the host.
	 */
	static String recordStore = "memory";
	static MIDlet midlet;
	static Object canvas;
	/**
	 * The display's image, which the host paints too.
	 */
	static Image screen;
	
	/**
	 * A new host and MIDlet, so every static of the game starts fresh; the previous host's event
	 * thread is stopped, as it would otherwise paint the new MIDlet too.
	 */
	static void start() throws Exception {
		if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
			((EventDispatcher) of(Display.getDisplay(midlet), "eventDispatcher")).cancel();
		}
		MIDlet old = midlet;
		Headless.main(new String[] {"--rms", recordStore, "--resizableDevice", "240", "300", "--device", "phone/device.xml", "--appclasspath", "target/classes", "--propertiesjad", "GloftOPSS.jad", "GloftOPSS"});
		for (int i = 0; i < 500 && (midlet == old || canvas == null || !"GameScreen".equals(canvas.getClass().getName())); i++) {
			Thread.sleep(10);
			midlet = MIDletBridge.getCurrentMIDlet();
			canvas = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
		}
		Image oldScreen = screen;
		for (int i = 0; i < 500 && (screen == oldScreen || screen == null); i++) {
			Thread.sleep(10);
			screen = (Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		}
	}
	
	static void onHost(Runnable action) {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				action.run();
			} finally {
				done.countDown();
			}
		});
		try {
			assertTrue("the host ran the call", done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
	
	static void host(String method, Object... arguments) {
		onHost(() -> invoke(canvas, canvas.getClass(), method, arguments));
	}
	
	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			host("paint", screen.getGraphics());
		}
	}
	
	/**
	 * Runs frames until the condition holds, failing after maxFrames.
	 */
	static void waitFor(String what, BooleanSupplier condition, int maxFrames) {
		for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) {
			frames(1);
		}
		assertTrue(what, condition.getAsBoolean());
	}
	
	static void screen(int id) {
		waitFor("screen " + id, () -> num("GameScreen.screenId") == id, 400);
	}
	
	static void hold(int key) {
		host("keyPressed", key);
	}
	
	static void release(int key) {
		host("keyReleased", key);
	}
	
	/**
	 * Presses and releases a key, and runs the two frames that see them.
	 */
	static void press(int... keys) {
		for (int key : keys) {
			hold(key);
			release(key);
			frames(2);
		}
	}
	
	/**
	 * Boots through the logo, publisher and intro screens and answers the sound question.
	 */
	static void toMenu(boolean sound) throws Exception {
		start();
		waitFor("sound question", () -> num("GameScreen.screenTicks") >= 98 && num("GameScreen.loadProgress") >= 100, 400);
		press(sound ? SOFT_LEFT : SOFT_RIGHT);
		screen(7);
	}
	
	/**
	 * From the main menu: New game, a difficulty (the cursor starts on the saved one, Easy in a
	 * new record store), then the level.
	 */
	static void play(int difficulty) throws Exception {
		toMenu(true);
		press(FIRE);
		screen(21);
		for (int i = 0; i < difficulty; i++) {
			press(DOWN);
		}
		press(FIRE);
		screen(10);
	}
	
	/**
	 * The colour at x, y of the phone's display.
	 */
	static int pixel(int x, int y) {
		// The host's getRGB reads a region from the image's corner, so this reads all of it.
		int[] rgb = new int[240 * 300];
		onHost(() -> screen.getRGB(rgb, 0, 240, 0, 0, 240, 300));
		return rgb[y * 240 + x] & 0xffffff;
	}
	
	/**
	 * Puts the player at x, y px, as if it had walked there.
	 */
	static void teleport(int x, int y) {
		set("Actor.player.posX", x << 8);
		set("Actor.player.posY", y << 8);
	}
	
	/**
	 * Holds a key until the condition holds, failing after maxFrames.
	 */
	static void holdUntil(int key, String what, BooleanSupplier condition, int maxFrames) {
		hold(key);
		waitFor(what, condition, maxFrames);
		release(key);
		frames(1);
	}
	
	static Class<?> type(String name) {
		try {
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
	
	static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
	
	static Object get(String path) {
		String[] parts = path.split("\\.");
		try {
			Object value = null;
			Class<?> owner = type(parts[0]);
			for (int i = 1; i < parts.length; i++) {
				value = field(owner, parts[i]).get(value);
				owner = value == null ? null : value.getClass();
			}
			return value;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(path, e);
		}
	}
	
	static int num(String path) {
		return number(get(path));
	}
	
	static int number(Object value) {
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
	}
	
	/**
	 * A field of an object of the game, such as an actor.
	 */
	static Object of(Object owner, String name) {
		try {
			return field(owner.getClass(), name).get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(name, e);
		}
	}
	
	static int num(Object owner, String name) {
		return number(of(owner, name));
	}
	
	static void set(String path, Object value) {
		int dot = path.lastIndexOf('.');
		Object owner = path.indexOf('.') == dot ? null : get(path.substring(0, dot));
		try {
			field(owner == null ? type(path.substring(0, dot)) : owner.getClass(), path.substring(dot + 1)).set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(path, e);
		}
	}
	
	/**
	 * A static method of a game class, or a method of an object of it.
	 */
	static Object call(String path, Object... arguments) {
		int dot = path.lastIndexOf('.');
		Object owner = path.indexOf('.') == dot ? null : get(path.substring(0, dot));
		return invoke(owner, owner == null ? type(path.substring(0, dot)) : owner.getClass(), path.substring(dot + 1), arguments);
	}
	
	static Object invoke(Object owner, Class<?> type, String name, Object... arguments) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
					method.setAccessible(true);
					try {
						return method.invoke(owner, arguments);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(name, e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}
}

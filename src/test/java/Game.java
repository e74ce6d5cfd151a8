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

/**
 * Starts the MIDlet in MicroEmulator's headless host, from the built classes and the JAD, and
 * drives its GameScreen only as the host does: keys, paint on an offscreen Graphics, hideNotify
 * and showNotify, each on the host's event thread. The host loads the game through its own class
 * loader, so the game's statics are read by reflection, as "Class.field.field".
 */
final class Game {
	
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
	
	static MIDlet midlet;
	static Object canvas;
	static Image screen;
	
	/**
	 * A new host and MIDlet, so every static of the game starts fresh; the previous MIDlet is
	 * asked to exit as the game itself does.
	 */
	static void start(String... extraArguments) throws Exception {
		if (midlet != null) {
			set("GameScreen.exitRequested", true);
		}
		String[] arguments = {"--appclasspath", "target/classes", "--propertiesjad", "GloftOPSS.jad", "GloftOPSS"};
		String[] all = new String[extraArguments.length + arguments.length];
		System.arraycopy(extraArguments, 0, all, 0, extraArguments.length);
		System.arraycopy(arguments, 0, all, extraArguments.length, arguments.length);
		MIDlet old = midlet;
		Headless.main(all);
		for (int i = 0; i < 500 && (midlet == old || canvas == null || !"GameScreen".equals(canvas.getClass().getName())); i++) {
			Thread.sleep(10);
			midlet = MIDletBridge.getCurrentMIDlet();
			canvas = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
		}
		screen = Image.createImage(240, 300);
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
	 * From the main menu: New game, a difficulty (the cursor starts on Normal), then the level.
	 */
	static void play(int difficulty) throws Exception {
		toMenu(false);
		press(FIRE);
		screen(21);
		press(difficulty < 1 ? UP : difficulty > 1 ? DOWN : 0, FIRE);
		screen(10);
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
		Object value = get(path);
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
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

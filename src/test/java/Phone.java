import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: the start class run in MicroEmulator in this JVM, headless, on a 240x320 phone
 * with record stores in memory. MicroEmulator loads the game's classes with its own class loader,
 * so tests read the game's fields through get(...), not by name.
 */
final class Phone {

	static MIDlet midlet;

	/** Starts the MIDlet once per JVM (surefire forks one JVM per test class) and waits for its canvas. */
	static synchronized void start() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--propertiesjad", "game.jad", "GameMidlet" });
			midlet = MIDletBridge.getCurrentMIDlet();
			if (!await(() -> display().getCurrent() != null, 5000)) {
				throw new AssertionError("the display never showed the game's canvas");
			}
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Canvas canvas() {
		return (Canvas) display().getCurrent();
	}

	/** Presses and releases a key (a Canvas key code: -1..-4 arrows, -5 fire, -6/-7 soft keys, '0'..'9', '*', '#'). */
	static void press(int keyCode) throws Exception {
		resume();
		display().keyPressed(keyCode);
		Thread.sleep(100);
		// A key pressed and released within one frame never reaches the game: hold it until the loop took it.
		for (int i = 0; i < 20 && pendingPressed() != 0; i++) {
			Thread.sleep(100);
		}
		display().keyReleased(keyCode);
		Thread.sleep(100);
	}

	private static int pendingPressed() {
		try {
			return (Integer) get(canvas(), "pendingPressed");
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A gap of 1.5 s in painting (a loaded machine can make one) suspends the game, and a key then
	 * only resumes it: resumes it as a player would, and returns whether it was suspended.
	 */
	static boolean resume() throws Exception {
		Field running = type("GameCanvas").getDeclaredField("state");
		running.setAccessible(true);
		Canvas canvas;
		try {
			canvas = canvas();
		} catch (NullPointerException e) {
			return false; // the MIDlet has ended: there is no display left
		}
		if (canvas == null || running.getInt(canvas) != 1) {
			return false;
		}
		display().keyPressed('0');
		display().keyReleased('0');
		for (int i = 0; i < 50 && running.getInt(canvas) != 0; i++) {
			Thread.sleep(20);
		}
		return true;
	}

	/** A field of a game object, or the static field of the game class named by a String. */
	static Object get(Object objectOrClassName, String name) throws Exception {
		return field(objectOrClassName, name).get(objectOrClassName instanceof String ? null : objectOrClassName);
	}

	/** Sets a field as get(...) finds it. */
	static void set(Object objectOrClassName, String name, Object value) throws Exception {
		field(objectOrClassName, name).set(objectOrClassName instanceof String ? null : objectOrClassName, value);
	}

	/** Calls a method (any access) by name and argument count, on a game object or a game class named by a String. */
	static Object call(Object objectOrClassName, String name, Object... args) throws Exception {
		for (Class<?> c = type(objectOrClassName); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					// Through a method handle: Method.invoke would soon generate an accessor class,
					// which MicroEmulator's class loader cannot define.
					MethodHandle h = MethodHandles.lookup().unreflect(m);
					try {
						return objectOrClassName instanceof String ? h.invokeWithArguments(args)
								: h.bindTo(objectOrClassName).invokeWithArguments(args);
					} catch (Throwable e) {
						throw e instanceof Exception ? (Exception) e : new Exception(e);
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Class<?> type(Object objectOrClassName) throws ClassNotFoundException {
		return objectOrClassName instanceof String
				? Class.forName((String) objectOrClassName, true, midlet.getClass().getClassLoader())
				: objectOrClassName.getClass();
	}

	private static Field field(Object objectOrClassName, String name) throws Exception {
		for (Class<?> c = type(objectOrClassName); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** GameMenu.state, the screen the game shows. */
	static int state() throws Exception {
		return (Integer) get("GameMenu", "state");
	}

	/** Waits up to 5 s for GameMenu.state to become s; returns whether it did. */
	static boolean awaitState(int s) throws Exception {
		return await(() -> state() == s, 5000);
	}

	/**
	 * Starts the game and goes through the splash screens (states 1-3; the 5 key cuts each short), the
	 * language menu (first language) and the sound prompt (left soft key: on) to the main menu.
	 */
	static void toMainMenu() throws Exception {
		start();
		for (int i = 0; state() < 4; i++) {
			if (i == 100) {
				throw new AssertionError("the splash screens never ended: state " + state() + ", canvas shown " + canvas().isShown());
			}
			press('5');
		}
		// A 5 that lands as the last splash ends picks the first language itself.
		if (state() == 20) {
			press(-6);
			awaitState(4);
		}
		press(-6);
		awaitState(100);
	}

	/** Waits up to ms for the condition; returns whether it came true. */
	static boolean await(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			resume();
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	/** The last frame shown on the phone's screen, as 240x320 ARGB pixels (read from the image: getData grabs once). */
	static int[] screen() {
		return ((BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage())
				.getRGB(0, 0, 240, 320, null, 0, 240);
	}
}

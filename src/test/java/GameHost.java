import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a display, as the host does, and talks to the game
 * through the class loader the host loaded it with.
 */
final class GameHost
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static MIDlet midlet;

	private GameHost()
	{
	}

	/** Starts Main on a 240 x 320 screen, as the README's command does, and waits until the game canvas is current. */
	static void start() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "Main" });
		midlet = MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 100 && canvas() == null; i++)
		{
			Thread.sleep(50);
		}
	}

	static Object canvas()
	{
		Object current = Display.getDisplay(midlet).getCurrent();
		return current != null && current.getClass().getName().equals("GameCanvas") ? current : null;
	}

	static Class<?> type(String name) throws Exception
	{
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	private static Field field(String type, String name) throws Exception
	{
		Field field = type(type).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A static field of one of the game's classes, or a field of the canvas. */
	static Object get(String type, String name) throws Exception
	{
		Field field = field(type, name);
		return field.get(Modifier.isStatic(field.getModifiers()) ? null : canvas());
	}

	static void set(String type, String name, Object value) throws Exception
	{
		Field field = field(type, name);
		field.set(Modifier.isStatic(field.getModifiers()) ? null : canvas(), value);
	}

	static Object call(Object target, String type, String name, Class<?>[] types, Object... args) throws Exception
	{
		Method method = type(type).getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(target, args);
	}

	static int screen() throws Exception
	{
		return ((Number) get("GameCanvas", "animStep")).intValue();
	}

	/** Waits up to the given time for the screen; returns the screen the game is on then. */
	static int waitFor(int screen, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (screen() != screen && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		return screen();
	}

	/**
	 * Presses and releases a key through the host's display, as the phone delivers keys, leaving
	 * the game loop time to see it. Keys do not go through call: on JDK 17 the 16th reflective
	 * call of one method makes the JDK define an accessor class, which the MIDlet's class loader
	 * cannot load.
	 */
	static void key(int keyCode) throws Exception
	{
		org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(150);
		display.keyReleased(keyCode);
		Thread.sleep(150);
	}
}

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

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

	/** The screens recordScreens has seen. */
	static final List<Integer> screens = new ArrayList<Integer>();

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

	/**
	 * Starts the game and answers the sound prompt with the given soft key, then takes any key on
	 * the title, and waits on the main menu (7) until it takes keys.
	 */
	static void startToMainMenu(int soundKey) throws Exception
	{
		start();
		check(100, waitFor(100, 60000));
		key(soundKey);
		check(126, waitFor(126, 20000));
		Thread.sleep(1000);
		key(FIRE);
		check(7, waitFor(7, 5000));
		Thread.sleep(1500);
	}

	/** From the main menu's first entry to the mode select (67), waiting until it takes keys. */
	static void toModeSelect() throws Exception
	{
		key(FIRE);
		check(67, waitFor(67, 5000));
		Thread.sleep(2000);
	}

	private static void check(int expected, int screen)
	{
		if (screen != expected)
		{
			throw new AssertionError("expected screen " + expected + " but the game is on " + screen);
		}
	}

	/** Records every screen the game shows, in order, from now on (checked every 5 ms). */
	static void recordScreens()
	{
		Thread recorder = new Thread()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						int screen = screen();
						synchronized (screens)
						{
							if (screens.isEmpty() || screens.get(screens.size() - 1).intValue() != screen)
							{
								screens.add(Integer.valueOf(screen));
							}
						}
						Thread.sleep(5);
					}
				}
				catch (Exception e)
				{
				}
			}
		};
		recorder.setDaemon(true);
		recorder.start();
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

	/** A field of one of the game's objects (fields, not methods: see key). */
	static Field fieldOf(Object target, String name) throws Exception
	{
		Field field = target.getClass().getDeclaredField(name);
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

	/** The player's saved record, as the game's own SaveStore reads it back. */
	static String[] savedRecord() throws Exception
	{
		call(null, "SaveStore", "open", new Class<?>[] { String.class }, "player");
		return (String[]) call(null, "SaveStore", "readData", new Class<?>[0]);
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

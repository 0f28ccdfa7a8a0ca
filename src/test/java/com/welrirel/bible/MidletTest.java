package com.welrirel.bible;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the text service stand-in on a free port and the MIDlet headless in MicroEmulator, once
 * for each test class (surefire gives each class its own JVM), and drives it as a user does.
 */
public abstract class MidletTest {

	static Process service;
	static BibleReaderME midlet;
	static List mainMenu;

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@BeforeClass
	public static void start() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		String port = "" + socket.getLocalPort();
		socket.close();
		service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TextService.java", port)
				.redirectErrorStream(true).start();
		// its first line says that it listens
		new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", BibleReaderME.class.getName()});
		midlet = (BibleReaderME) MIDletBridge.getCurrentMIDlet();
		while (!(midlet.display.getCurrent() instanceof List)) {
			Thread.sleep(100);
		}
		mainMenu = (List) midlet.display.getCurrent();
	}

	@AfterClass
	public static void stop() {
		service.destroy();
	}

	// waits until the display shows that screen, a screen of that title or of that class, and returns it
	static Displayable await(Object screen) throws InterruptedException {
		Displayable d;
		while ((d = midlet.display.getCurrent()) == null || !(d == screen || screen.equals(d.getTitle()) || screen == d.getClass())) {
			Thread.sleep(50);
		}
		return d;
	}

	// the command of that label among those the screen shows
	static Command command(Displayable d, String label) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				return (Command) c;
			}
		}
		throw new AssertionError(label + " is not on " + d.getTitle());
	}

	static void choose(Displayable d, String label) throws Exception {
		midlet.commandAction(command(d, label), d);
	}

	static void select(List list, int index) {
		list.setSelectedIndex(index, true);
		midlet.commandAction(List.SELECT_COMMAND, list);
	}

	// presses keys on a canvas: digits, '*' and '#' as themselves, F for FIRE, and U, D, L, R for the arrows
	static void press(Canvas canvas, String keys) throws Exception {
		Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
		keyPressed.setAccessible(true);
		for (char k : keys.toCharArray()) {
			int action = "FUDLR".indexOf(k);
			keyPressed.invoke(canvas, action < 0 ? k : canvas.getKeyCode(new int[] {Canvas.FIRE, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT}[action]));
		}
	}

	// main menu, Passage Selection, then the keys; returns the reading view once the passage shows
	static PassageCanvas selectPassage(String keys) throws Exception {
		select(mainMenu, 0);
		press((Canvas) await(PassageSelector.class), keys);
		return (PassageCanvas) await(midlet.passageCanvas);
	}

	// the text the reading view holds, and its wrapped lines
	static String shown() throws Exception {
		return (String) field("text").get(midlet.passageCanvas);
	}

	static Vector<?> lines() throws Exception {
		return (Vector<?>) field("lines").get(midlet.passageCanvas);
	}

	static Field field(String name) throws Exception {
		Field f = PassageCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	// what the stand-in answers to a request of the app's form
	static String service(String query) throws Exception {
		InputStream in = new URL("http://www.gnpcb.org/esv/share/get/?key=K&" + query).openStream();
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}
}

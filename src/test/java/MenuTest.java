/*
 * Tests the main menu and the screens it opens, all on one running game that the class setup
 * starts with sound on. JUnit runs the tests in name order. Each test but the last goes back to
 * the main menu (state 100), so the next one starts from there. The last test leaves the game.
 * Screens are told apart by GameMenu.state, keys go through Phone.press, and fields are read by
 * reflection on the shown canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The main menu and the screens it opens, from one game started with sound on; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	/**
	 * The canvas shown once the main menu is reached; get(...) reads its fields.
	 */
	static Object menu;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Phone.toMainMenu();
		menu = Phone.canvas();
	}

	static Object get(String field) throws Exception {
		return Phone.get(menu, field);
	}

	/** Selects the main menu row with the given value and waits for the screen it opens. */
	static void open(int value, int state) throws Exception {
		int[] values = (int[]) get("itemValues");
		// Moves down (-2) until the selected row carries the wanted value, giving up after 16
		// presses, then fires (-5). A negative selectedItem is read as row 0.
		for (int i = 0; i < 16 && values[Math.max(0, (Integer) get("selectedItem"))] != value; i++) {
			Phone.press(-2);
		}
		Phone.press(-5);
		assertTrue(Phone.awaitState(state));
	}

	static void back(int state) throws Exception {
		Phone.press(-7);
		assertTrue(Phone.awaitState(state));
	}

	/** The save record as ints: magic, music, sound, vibration, cycle, progress. */
	static int[] record() throws Exception {
		// Reads the first six ints big-endian, as DataInputStream does. A record shorter than 24
		// bytes throws EOFException.
		DataInputStream in = new DataInputStream(
				new ByteArrayInputStream((byte[]) Phone.call("GameMenu", "readRecord", "GH3BSP-savegame")));
		int[] ints = new int[6];
		for (int i = 0; i < 6; i++) {
			ints[i] = in.readInt();
		}
		return ints;
	}

	@Test
	public void a_mainMenuMovesWrapsAndRemembersTheRow() throws Exception {
		assertEquals("[Play, Options, Info, About, Exit]", Arrays.toString(Arrays.copyOf((String[]) get("itemLabels"), 5)));
		assertEquals(0, get("selectedItem"));
		Phone.press(-2);
		assertEquals(1, get("selectedItem"));
		// Starting from row 1, the first up reaches row 0 and the second wraps round to row 4.
		Phone.press(-1);
		Phone.press(-1);
		assertEquals("up from the first row wraps to the last", 4, get("selectedItem"));
		// Starting from row 4, the first down wraps to row 0 and the second reaches row 1,
		// Options, which opens state 101.
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-5);
		assertTrue(Phone.awaitState(101));
		back(100);
		assertEquals("the main menu keeps the row it was left on", 1, get("selectedItem"));
	}

	@Test
	public void b_optionsTogglesAreSavedAndLoaded() throws Exception {
		open(101, 101);
		assertEquals("[On, On]", Arrays.toString(Arrays.copyOf((String[]) get("itemSubLabels"), 2)));
		// Fires on row 0, moves down and fires on row 1, so both rows show Off and each toggle is
		// written to the record at once.
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals("[Off, Off]", Arrays.toString(Arrays.copyOf((String[]) get("itemSubLabels"), 2)));
		int[] saved = record();
		assertEquals(20408, saved[0]);
		assertEquals("sound", 0, saved[2]);
		assertEquals("vibration", 0, saved[3]);
		// What start-up loads comes back from the record.
		Phone.set(menu, "soundOn", 1);
		Phone.set(menu, "vibrationOn", 1);
		assertTrue((Boolean) Phone.call(menu, "loadGame"));
		assertEquals(0, get("soundOn"));
		assertEquals(0, get("vibrationOn"));
		// Fires on row 1, moves up and fires on row 0, which switches both toggles back on. This
		// leaves the game as the later tests expect it.
		Phone.press(-5);
		Phone.press(-1);
		Phone.press(-5);
		assertEquals("[On, On]", Arrays.toString(Arrays.copyOf((String[]) get("itemSubLabels"), 2)));
		assertEquals(1, record()[2]);
		back(100);
	}

	@Test
	public void c_musicOnOffReachesMusicPlayer() throws Exception {
		Object player = Phone.get("GameCanvas", "musicPlayer");
		Player playing = (Player) Phone.get(player, "midiPlayer");
		assertNotNull("the main menu plays music", playing);
		// Playing again closes the track it replaces; without startPlaying the new one waits.
		Phone.call(player, "play", 0, false);
		assertEquals(Player.CLOSED, playing.getState());
		assertEquals(Player.PREFETCHED, Phone.call(player, "getState"));
		Phone.call(player, "play", 0, true);
		assertEquals(Player.STARTED, Phone.call(player, "getState"));
		// In the options, fire on row 0 turns music off, which drops midiPlayer to null. A second
		// fire turns it on and starts a new track.
		open(101, 101);
		Phone.press(-5);
		assertFalse((Boolean) Phone.get(player, "enabled"));
		assertNull(Phone.get(player, "midiPlayer"));
		Phone.press(-5);
		assertTrue((Boolean) Phone.get(player, "enabled"));
		assertNotNull("switched on from the main menu's options, the music starts again", Phone.get(player, "midiPlayer"));
		back(100);
	}

	@Test
	public void d_vibrationToggleVibratesWhenSwitchedOn() throws Exception {
		List<Integer> vibrations = new ArrayList<>();
		Device device = DeviceFactory.getDevice();
		// The proxy passes every Device call through to the real device and records the duration
		// of each vibrate call. The finally block puts the real device back for the later tests.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate")) {
						vibrations.add((Integer) args[0]);
					}
					return method.invoke(device, args);
				}));
		try {
			open(101, 101);
			// Vibration is still on after b_. The first fire on row 1 switches it off without
			// vibrating. The second switches it on and vibrates once for 150.
			Phone.press(-2);
			Phone.press(-5);
			assertEquals(0, get("vibrationOn"));
			assertEquals("[]", vibrations.toString());
			Phone.press(-5);
			assertEquals(1, get("vibrationOn"));
			assertEquals("[150]", vibrations.toString());
		} finally {
			DeviceFactory.setDevice(device);
		}
		back(100);
	}

	@Test
	public void e_helpTopicsShowTheirPages() throws Exception {
		// Fire on the first topic, Demo, opens a text page (state 160). Two downs reach Help,
		// whose topic list is state 109. Three more downs pick Swing, row 3, shown in state 191.
		open(104, 104);
		assertEquals("[Demo, Game info, Help]", Arrays.toString(Arrays.copyOf((String[]) get("itemLabels"), 3)));
		Phone.press(-5);
		assertTrue(Phone.awaitState(160));
		assertEquals("[Demo info text.]", get("messageLines").toString());
		back(104);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-5);
		assertTrue(Phone.awaitState(109));
		assertEquals("[Notes, Gauges, Balance, Swing, Tiles, Pump]", Arrays.toString(Arrays.copyOf((String[]) get("itemLabels"), 6)));
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-5);
		assertTrue(Phone.awaitState(191));
		assertEquals("Swing", get("title"));
		assertEquals("Swing: left/right swing, 5 lets go, release 5 in the dial middle, 5 stops the bar.",
				String.join(" ", ((List<?>) get("messageLines")).toArray(new String[0])));
		back(109);
		assertEquals("the topic list keeps the topic it was left on", 3, get("selectedItem"));
		back(104);
		back(100);
	}

	@Test
	public void f_aboutShowsTheDemoVersionAndScrolls() throws Exception {
		// Down, down, up leaves scrollOffset at 1. The loop then presses down more often than
		// there are lines, so the offset must stop at lines.size() - visibleCount.
		open(30, 30);
		List<?> lines = (List<?>) get("messageLines");
		assertEquals("Game", lines.get(0));
		assertEquals("v: 1.0.0 (Demo)", lines.get(1));
		assertTrue(lines.size() > (Integer) get("visibleCount"));
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-1);
		assertEquals(1, get("scrollOffset"));
		for (int i = 0; i < lines.size(); i++) {
			Phone.press(-2);
		}
		assertEquals("scrolling stops at the last page", lines.size() - (Integer) get("visibleCount"), get("scrollOffset"));
		back(100);
	}

	@Test
	public void g_chapterSelectSkipsLockedChapters() throws Exception {
		// Only the first chapter is unlocked. Down and up both stay on row 0, because the "???"
		// rows cannot be selected.
		open(140, 140);
		assertEquals("[Chapter 1, ???, ???, ???]", Arrays.toString(Arrays.copyOf((String[]) get("itemLabels"), 4)));
		Phone.press(-2);
		assertEquals(0, get("selectedItem"));
		Phone.press(-1);
		assertEquals(0, get("selectedItem"));
		back(100);
	}

	@Test
	public void h_frameProfilerOpensWithPoundThenStar() throws Exception {
		// Pound, then star, opens the profiler in mode 1. Index 127 is x 127 on the top row, which
		// the report paints 0x000080. While the report is open, the down key does not move the
		// menu row. Each further star steps the mode 1, 2, 0.
		Phone.press('#');
		Phone.press('*');
		assertEquals(1, Phone.get("FrameProfiler", "mode"));
		assertTrue("the report is drawn", Phone.await(() -> (Phone.screen()[127] & 0xFFFFFF) == 0x000080, 1000));
		int row = (Integer) get("selectedItem");
		Phone.press(-2);
		assertEquals("the report takes every key", row, get("selectedItem"));
		Phone.press('*');
		assertEquals(2, Phone.get("FrameProfiler", "mode"));
		Phone.press('*');
		assertEquals(0, Phone.get("FrameProfiler", "mode"));
		Thread.sleep(800);
		Phone.press('*');
		assertEquals("* alone does not open it", 0, Phone.get("FrameProfiler", "mode"));
	}

	@Test
	public void i_suspendedGameWaitsForAKey() throws Exception {
		Object player = Phone.get("GameCanvas", "musicPlayer");
		int row = (Integer) get("selectedItem");
		// pauseApp calls the menu's hideNotify.
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		Thread.sleep(300);
		Object elapsed = Phone.get("GameMenu", "elapsedTime");
		assertNull("music stops", Phone.get(player, "midiPlayer"));
		assertEquals(0, get("leftLabelId"));
		Thread.sleep(300);
		assertEquals("the loop no longer updates the menu", elapsed, Phone.get("GameMenu", "elapsedTime"));
		// Not Phone.press: it would resume the game with a key of its own first.
		Phone.display().keyPressed(-2);
		Phone.display().keyReleased(-2);
		// Waits up to one second (50 × 20 ms) for the left soft key label to come back.
		for (int i = 0; i < 50 && (Integer) get("leftLabelId") != 1; i++) {
			Thread.sleep(20);
		}
		assertEquals("soft keys come back", 1, get("leftLabelId"));
		assertEquals("the key that resumes is not passed on", row, get("selectedItem"));
		assertTrue("music comes back", Phone.await(() -> Phone.get(player, "midiPlayer") != null, 3000));
	}

	@Test
	public void j_exitLeavesThroughTheDemoUpsell() throws Exception {
		// Exit has the value 90. The left soft key confirms and opens the upsell (state 80). The
		// right soft key then leads to state 91, after which the canvas sets exiting and the
		// MIDlet's context is gone.
		open(90, 90);
		Phone.press(-6);
		assertTrue(Phone.awaitState(80));
		assertEquals("[Demo over., , Demo text.]", get("messageLines").toString());
		Phone.press(-7);
		assertTrue(Phone.awaitState(91));
		assertTrue(Phone.await(() -> (Boolean) Phone.get("GameCanvas", "exiting"), 8000));
		assertTrue(Phone.await(() -> MIDletBridge.getMIDletContext(Phone.midlet) == null, 3000));
	}
}

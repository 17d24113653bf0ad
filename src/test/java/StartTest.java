/*
 * Walks the game from launch to its first menu decision. The tests run in name order because each
 * one continues from the state the previous one left. The game starts on a 240 by 320 canvas and
 * runs splash states 1, 2 and 3 into the language menu (state 20). Choosing French leads to the
 * sound prompt (state 4), and answering no reaches state 100 with the music off and no MIDI
 * player.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the start class through the splash screens, the language menu and the sound prompt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void a_startClassShowsTheGameAt240x320AndRunsItsLoop() throws Exception {
		Phone.start();
		assertEquals("GameMenu", Phone.canvas().getClass().getName());
		assertEquals(240, Phone.canvas().getWidth());
		assertEquals(320, Phone.canvas().getHeight());
		// State 0 lasts until the loop's first tick.
		assertTrue(Phone.await(() -> !Integer.valueOf(0).equals(Phone.get("GameMenu", "state")), 3000));
	}

	@Test
	public void b_splashScreensRunOutIntoTheLanguageMenu() throws Exception {
		List<Integer> states = new ArrayList<>();
		int orange = 0;
		long end = System.currentTimeMillis() + 15000;
		// Polls every 10 ms for up to 15 seconds, appending a state only when it differs from the
		// last one recorded.
		while (Phone.state() != 20 && System.currentTimeMillis() < end) {
			if (states.isEmpty() || states.get(states.size() - 1) != Phone.state()) {
				states.add(Phone.state());
			}
			if (Phone.state() == 3) {
				// Masking with 0xF0F0F0 drops the low four bits of each channel, so a close shade
				// still matches orange.
				orange = Phone.screen()[0] & 0xF0F0F0;
			}
			Thread.sleep(10);
		}
		assertEquals("[1, 2, 3]", states.toString());
		assertEquals("the third splash is drawn on orange", 0xF0A030, orange);
		assertEquals(20, Phone.state());
		Object menu = Phone.canvas();
		assertArrayEquals(new String[] { "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL" },
				java.util.Arrays.copyOf((String[]) Phone.get(menu, "itemLabels"), 5));
		assertEquals(0, Phone.get(menu, "selectedItem"));
		assertEquals("the highlighted language is the one in use", (byte) 0, Phone.get("GameCanvas", "langIndex"));
	}

	@Test
	public void c_choosingALanguageLoadsItsTexts() throws Exception {
		Object menu = Phone.canvas();
		Phone.press(-2);
		assertEquals(1, Phone.get(menu, "selectedItem"));
		// The select label already shows in French while French is only highlighted.
		assertEquals("S\u00c9LECT.", Phone.get(menu, "leftLabelText"));
		Phone.press(-6);
		// Confirming loads the French texts before the sound prompt appears.
		assertTrue(Phone.awaitState(4));
		assertEquals((byte) 1, Phone.get("GameCanvas", "langIndex"));
		assertEquals("CHARGEMENT", Phone.call(menu, "getText", 10));
		// The sound prompt: its question, and yes / no on the soft keys.
		assertEquals("[Sound on?]", Phone.get(menu, "messageLines").toString());
		assertEquals(4, Phone.get(menu, "leftLabelId"));
		assertEquals(5, Phone.get(menu, "rightLabelId"));
	}

	@Test
	public void d_soundPromptNoLeavesTheMusicOff() throws Exception {
		// Pressing -7 answers the prompt with no.
		Phone.press(-7);
		assertTrue(Phone.awaitState(100));
		Object player = Phone.get("GameCanvas", "musicPlayer");
		assertEquals(0, Phone.get(Phone.canvas(), "soundOn"));
		assertFalse((Boolean) Phone.get(player, "enabled"));
		assertNull(Phone.get(player, "midiPlayer"));
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of a chapter 0 game: resume, then quit (in demo mode, to the upsell). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	static Object menu;

	@BeforeClass
	public static void startChapter0() throws Exception {
		Phone.toMainMenu();
		menu = Phone.canvas();
		Phone.press(-5);
		assertTrue(Phone.awaitState(140));
		Phone.press(-5);
		// The right soft key shows "pause" (8) once the scene runs.
		assertTrue(Phone.await(() -> Phone.state() >= 500 && (Integer) Phone.get(menu, "rightLabelId") == 8, 5000));
	}

	static Object phase() throws Exception {
		return Phone.get(Phone.get("GameMenu", "currentScreen"), "phase");
	}

	@Test
	public void a_resumeReturnsToTheSamePhase() throws Exception {
		int scene = Phone.state();
		Object phase = phase();
		Phone.press(-7);
		assertTrue(Phone.awaitState(102));
		assertEquals("[Resume game, Options, Info, Quit game]", Arrays.toString(Arrays.copyOf((String[]) Phone.get(menu, "itemLabels"), 4)));
		Phone.press(-5);
		assertTrue(Phone.awaitState(scene));
		assertEquals(phase, phase());
		assertEquals("the pause key is back", 8, Phone.get(menu, "rightLabelId"));
	}

	@Test
	public void b_quitLeavesTheGame() throws Exception {
		Phone.press(-7);
		assertTrue(Phone.awaitState(102));
		Phone.press(-1);
		Phone.press(-5);
		assertTrue(Phone.awaitState(150));
		Phone.press(-6);
		// In demo mode a game returns to the upsell, not the main menu.
		assertTrue(Phone.awaitState(80));
		assertEquals(null, Phone.get("GameMenu", "currentScreen"));
	}
}

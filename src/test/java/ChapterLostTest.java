/*
 * Plays one chapter 0 game badly, phase by phase. JUnit runs the tests in name order, so each test
 * picks up the game where the one before left it. The first test opens the chapter list and starts
 * chapter 0. Each later test waits for its phase, plays it wrongly, idly or too early, and checks
 * that the score stays low.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A chapter 0 game played badly: wrong keys, no keys, keys too early; each phase scores low. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterLostTest extends ChapterGame {

	@Test
	public void a_notesInTheWrongLaneScoreNothing() throws Exception {
		openChapterSelect();
		Phone.press('5');
		begin(6);
		// notes(1) taps the lane next to the note's own, so no tap scores. A note in lane 0 gets
		// key '1' + (0 + 1) % 3, which is '2'.
		play(() -> notes(1));
		assertEquals(0, get("hitCount"));
		assertEquals(0, get("gauge"));
	}

	@Test
	public void b_balanceLeftAloneScoresNothing() throws Exception {
		begin(5);
		play(() -> null);
		assertEquals(0, get("gauge"));
	}

	@Test
	public void c_gaugesStoppedAtOnceScoreNothing() throws Exception {
		begin(4);
		// Taps 5 on every tick until gaugeState reaches 4, so each gauge stops almost as soon as
		// it starts.
		play(() -> get("gaugeState") < 4 ? tap('5') : null);
		assertEquals(0, get("gauge"));
	}

	@Test
	public void d_swingLetGoAtOnceScoresLittle() throws Exception {
		begin(9);
		play(() -> get("dialPhase") == 0 ? tap('5') : null);
		assertTrue(get("gauge") < 30);
	}

	@Test
	public void e_gridIsSkippedAfterAPoorAverage() throws Exception {
		// begin(9) is never called again. After the poor swing, the scene leaves phase 9 for phase
		// 10 and skips the grid phase (7).
		assertTrue(Phone.await(() -> get("phase") != 9, 20000));
		assertEquals(10, get("phase"));
		assertTrue(get("gaugeAverage") < 50);
	}

	@Test
	public void f_pumpLeftAloneScoresNothing() throws Exception {
		begin(10);
		play(() -> null);
		assertEquals(0, get("gauge"));
	}

	@Test
	public void g_resultsRatePoorlyAndUnlockNothing() throws Exception {
		await(11, 4);
		assertEquals(0, get("rating"));
		assertEquals(0, num(Phone.canvas(), "progress"));
	}
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A chapter 0 game played well, phase by phase, through the results and the demo's upsell. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterWonTest extends ChapterGame {

	@Test
	public void a_chapterLoadsInEightStepsBehindTheTransition() throws Exception {
		openChapterSelect();
		Phone.press('5');
		// The transition (state 155) calls one step a tick and ends once its index passes 8.
		assertTrue(Phone.await(() -> state() == 513, 15000));
		assertEquals(9, num(Phone.canvas(), "frameIndex"));
		scene = Phone.get("GameMenu", "currentScreen");
		// What steps 1 to 8 set up: the phase list, palette, animation tables, swing tables,
		// panel, board, arrows and last sprites.
		assertArrayEquals(new int[] { 15, 6, 5, 4, 9, 7, 10, 11 }, Arrays.copyOf((int[]) Phone.get(scene, "phaseScript"), 8));
		for (String field : new String[] { "activePalette", "animTable", "ptX1", "rightArrow", "fuseSprite" }) {
			assertNotNull(field, Phone.get(scene, field));
		}
		assertEquals(240 - 72 - 10, get("resultPanelShownX"));
		assertEquals(320 / 5, get("titleStartY"));
	}

	@Test
	public void b_introUncoversTheTilesAndMovesOnByItself() throws Exception {
		await(15, 0);
		int tiles = pixels(0x2BD32B);
		assertTrue(Phone.await(() -> pixels(0x2BD32B) > tiles + 10000, 5000));
		await(6, 1);
	}

	@Test
	public void c_notesWaitForFiveAndScoreHitsInTheirLane() throws Exception {
		begin(6);
		assertTrue(seen(0x1B2343));
		play(() -> notes(0));
		assertTrue(get("hitCount") >= 20);
		assertTrue(get("gauge") >= 80);
	}

	@Test
	public void d_balanceBurnsItsChargeIntoPoints() throws Exception {
		begin(5);
		assertTrue(seen(0xAAAA6E));
		play(ChapterGame::balance);
		assertTrue(get("gauge") >= 80);
	}

	@Test
	public void e_gaugesScorePowerTimesMatch() throws Exception {
		begin(4);
		assertTrue(seen(0xFF0000));
		play(ChapterGame::gauges);
		assertTrue(get("gauge") >= 50);
	}

	@Test
	public void f_swingThrowScoresSpeedDialAndBar() throws Exception {
		begin(9);
		boolean[] dial = new boolean[1];
		play(() -> {
			dial[0] |= get("dialPhase") == 1 && pixels(0x3CF219) > 0;
			return swing();
		});
		assertTrue(dial[0]);
		assertTrue(get("gauge") >= 50);
	}

	@Test
	public void g_gridFollowsAGoodAverageAndScoresItsTargets() throws Exception {
		begin(7);
		assertTrue(seen(0xE333E3));
		play(ChapterGame::grid);
		// The holes, sweeps and jitter are random: a round may still fall in now and then.
		assertTrue(get("gauge") > 0);
	}

	@Test
	public void h_pumpScoresTheGaugeItKeepsUp() throws Exception {
		begin(10);
		assertTrue(seen(0x696942));
		// The pieces collected in the earlier phases boost the gauge on the left soft key.
		assertTrue(get("boostCharges") > 0);
		Phone.press(-6);
		assertTrue(Phone.await(() -> get("boostCharges") == 0 && get("gauge") > 0, 5000));
		play(ChapterGame::pump);
		assertTrue(get("gauge") >= 60);
	}

	@Test
	public void i_resultsRateTheAverageAndUnlockTheNextChapter() throws Exception {
		await(11, 4);
		assertTrue(get("rating") >= 3);
		assertEquals(1, num(Phone.canvas(), "progress"));
		assertTrue(seen(0x23DBEB));
		assertTrue(Phone.await(() -> get("resultState") == 2, 5000));
		Phone.press('5');
	}

	@Test
	public void j_demoShowsTheUpsellAndStoresProgressZero() throws Exception {
		assertTrue(Phone.await(() -> state() == 80, 3000));
		Phone.press('5');
		assertTrue(Phone.await(() -> state() == 91, 3000));
		DataInputStream record = new DataInputStream(new ByteArrayInputStream((byte[]) Phone.call("GameMenu", "readRecord", "GH3BSP-savegame")));
		record.skipBytes(20);
		assertEquals(0, record.readInt());
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.Callable;


/**
 * Test helpers for one chapter 0 game, played as the start class joins it: the scene (GameMenu's
 * current screen) read by reflection, keys held or tapped as a player does, colours counted on the
 * phone's screen, and the players of the phases.
 */
abstract class ChapterGame {

	static Object scene;
	private static int held;

	static int num(Object objectOrClass, String field) throws Exception {
		return ((Number) Phone.get(objectOrClass, field)).intValue();
	}

	static int get(String field) throws Exception {
		return num(scene, field);
	}

	static int state() throws Exception {
		return num("GameMenu", "state");
	}

	/** Start, language, sound prompt (no), main menu Play: the chapter list. */
	static void openChapterSelect() throws Exception {
		Phone.start();
		for (int[] step : new int[][] { { 20, '5' }, { 4, -7 }, { 100, '5' } }) {
			assertTrue(Phone.await(() -> state() == step[0], 15000));
			Phone.press(step[1]);
		}
		assertTrue(Phone.await(() -> state() == 140, 5000));
	}

	/** Waits until the scene plays the phase with its round state (1 intro, 4 play, 5 over) at least at round. */
	static void await(int phase, int round) throws Exception {
		assertTrue("phase " + phase + " round " + round, Phone.await(() -> {
			scene = Phone.get("GameMenu", "currentScreen");
			return scene != null && get("phase") == phase && get("roundState") >= round;
		}, 45000));
	}

	/** The phase's intro waits for the player; 5 starts the round. */
	static void begin(int phase) throws Exception {
		await(phase, 1);
		Thread.sleep(700);
		assertEquals(1, get("roundState"));
		Phone.press('5');
		await(phase, 4);
	}

	/** Runs the player every 20 ms while the round is played, then lets go of the keys. */
	static void play(Callable<?> player) throws Exception {
		for (long end = System.currentTimeMillis() + 90000; get("roundState") == 4 && System.currentTimeMillis() < end;) {
			if (Phone.resume()) {
				held = 0;
			}
			player.call();
			Thread.sleep(20);
		}
		hold(0);
		assertTrue(get("roundState") >= 5);
	}

	static Object hold(int key) {
		if (held != key) {
			if (held != 0) {
				Phone.display().keyReleased(held);
			}
			if (key != 0) {
				Phone.display().keyPressed(key);
			}
			held = key;
		}
		return null;
	}

	static Object tap(int key) throws Exception {
		hold(0);
		Phone.display().keyPressed(key);
		Thread.sleep(40);
		Phone.display().keyReleased(key);
		Thread.sleep(120);
		return null;
	}

	/** Pixels of the colour in the last frame. */
	static int pixels(int rgb) {
		return (int) Arrays.stream(Phone.screen()).filter(p -> (p & 0xffffff) == rgb).count();
	}

	static boolean seen(int rgb) throws Exception {
		return Phone.await(() -> pixels(rgb) > 0, 3000);
	}

	/** Notes: taps lane key 1..3 (shifted by shift lanes) when a note is on the line. */
	static Object notes(int shift) throws Exception {
		int[] starts = (int[]) Phone.get(scene, "barStarts");
		int[] flags = (int[]) Phone.get(scene, "barFlags");
		for (int n = 0; n < starts.length; n++) {
			int y = starts[n] - get("scrollDistance") >> 8;
			if ((flags[n] & 0x1800) == 0 && Math.abs(y) < get("hitWindow") - 3) {
				return tap('1' + ((flags[n] & 7) + shift) % 3);
			}
		}
		return null;
	}

	/** Balance: pushes against where the gauge is heading, burns (2 then 8) a full charge. */
	static Object balance() throws Exception {
		if (get("chargeAmount") >= 900 && get("burnRemaining") == 0) {
			tap('2');
			return tap('8');
		}
		return hold(get("gaugeValue") + 4 * get("gaugeVelocity") > 0 ? '4' : '6');
	}

	/** Two gauges: stops the first at its top, the second level with it. */
	static Object gauges() throws Exception {
		int stage = get("gaugeState");
		if (stage == 0 && get("firstGauge") >= 9700 || stage == 3 && Math.abs(get("secondGauge") - get("firstGauge")) < 400) {
			tap('5');
		}
		return null;
	}

	/** Swing: pushes along the swing, lets go at full speed, releases 5 at the dial's middle, stops the bar in its band. */
	static Object swing() throws Exception {
		switch (get("dialPhase")) {
			case 0:
				if (get("absAngularVel") > 1150) {
					hold(0);
					return hold('5');
				}
				return hold((long) get("angularVel") * get("dirY") >= 0 ? '4' : '6');
			case 1:
				return get("dialAngle") >= 86 ? hold(0) : null;
			case 15:
				return get("barFill") <= (get("upperBand") + get("lowerBand")) / 2 ? tap('5') : null;
			default:
				return hold(0);
		}
	}

	/** Grid: steers the cursor cell by cell along a path of tiles (no holes) to the marked cell. */
	static Object grid() throws Exception {
		int cols = get("gridColumns"), rows = get("gridRows"), left = get("boardLeft"), top = get("boardTop") + get("boardOffsetY");
		int[] cells = (int[]) Phone.get(scene, "cellState");
		int col = (get("posX") - left + 7) / 14, row = (get("posY") - top + 9) / 18;
		if (col < 0 || row < 0 || col >= cols || row >= rows) {
			return hold('2');
		}
		int[] next = new int[cells.length];
		Arrays.fill(next, -1);
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		queue.add(get("targetCell"));
		next[get("targetCell")] = get("targetCell");
		while (!queue.isEmpty()) {
			int c = queue.poll();
			for (int n : new int[] { c % cols > 0 ? c - 1 : -1, c % cols < cols - 1 ? c + 1 : -1, c - cols, c + cols }) {
				if (n >= 0 && n < cells.length && next[n] < 0 && cells[n] != 0) {
					next[n] = c;
					queue.add(n);
				}
			}
		}
		int to = next[row * cols + col] >= 0 ? next[row * cols + col] : get("targetCell");
		// Aimed ahead of the cursor's speed, so that it slows down before a hole rather than slides in.
		int dx = left + to % cols * 14 - get("posX") - get("velocityX") / 40, dy = top + to / cols * 18 - get("posY") - get("velocityY") / 40;
		return hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? '6' : '4') : (dy > 0 ? '8' : '2'));
	}

	/** Pump: taps the key the scene asks for (2, 8, 4 or 6). */
	static Object pump() throws Exception {
		int mask = get("pumpKey");
		return tap(mask == 8196 ? '2' : mask == 33024 ? '8' : mask == 65552 ? '4' : '6');
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the phases rest on, on a chapter 0 scene loaded by its 8 steps and driven frame by frame
 * by the test, with the game's own loop stopped at the sound prompt.
 */
public class SceneRulesTest {

	private static Object scene;

	@BeforeClass
	public static void loadScene() throws Throwable {
		Phone.start();
		assertTrue(Phone.await(() -> Integer.valueOf(20).equals(Phone.get("GameMenu", "state")), 15000));
		Phone.press('5');
		assertTrue(Phone.await(() -> Integer.valueOf(4).equals(Phone.get("GameMenu", "state")), 15000));
		Phone.set(Phone.canvas(), "thread", null);
		Thread.sleep(300);
		scene = Class.forName("GameScene", true, Phone.midlet.getClass().getClassLoader()).getConstructors()[0].newInstance(Phone.canvas());
		for (int stage = 1; stage <= 8; stage++) {
			Phone.call(scene, "step", stage);
		}
		Phone.call(scene, "finish");
	}

	private static int get(String field) throws Throwable {
		return ((Number) Phone.get(scene, field)).intValue();
	}

	/** Pixels of the colour in the scene's next frame, inside the box. */
	private static int drawn(int rgb, int x, int y, int w, int h) throws Throwable {
		Image image = Image.createImage(240, 320);
		Phone.call(scene, "render", image.getGraphics());
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, x, y, w, h);
		int n = 0;
		for (int p : pixels) {
			n += (p & 0xffffff) == rgb ? 1 : 0;
		}
		return n;
	}

	@Test
	public void effectsRunTheirScriptsWhereTheyMoveAndEnd() throws Throwable {
		int cyan = 0x23DBEB;
		int[][] events = (int[][]) Phone.get(scene, "eventTable");
		Phone.call(scene, "initEffects");
		// A frame, a speed of 30 px right and 20 down, one more frame, then the script ends.
		events[2] = new int[] { 5001, 1, 0, 5005, 30, 5006, 20, 1 };
		Phone.call(scene, "spawnEffect", 2, 60, 100, 0, 0);
		Phone.call(scene, "updateEffects");
		assertTrue(drawn(cyan, 40, 80, 40, 40) > 0);
		Phone.call(scene, "updateEffects");
		assertEquals(0, drawn(cyan, 40, 80, 40, 40));
		assertTrue(drawn(cyan, 70, 100, 40, 40) > 0);
		Phone.call(scene, "updateEffects");
		assertEquals(-1, ((int[]) Phone.get(scene, "slotScriptPos"))[0]);
		assertEquals(0, drawn(cyan, 70, 100, 40, 40));
		// With all 16 slots busy, a new effect takes the one furthest into its script.
		events[2] = new int[30];
		events[2][0] = 5001;
		for (int slot = 0; slot < 16; slot++) {
			Phone.call(scene, "spawnEffect", 2, slot * 10, 100, 0, 0);
			Phone.call(scene, "updateEffects");
		}
		Phone.call(scene, "spawnEffect", 2, 200, 200, 0, 0);
		assertEquals(200, ((int[]) Phone.get(scene, "slotX"))[0]);
	}

	@Test
	public void lanesStartOnASongWithNoNotesForTheMode() throws Throwable {
		Object mode = Phone.get(scene, "mode");
		// Mode 7 reads the slot codes 0 to 2, which the song does not hold.
		Phone.set(scene, "mode", 7);
		try {
			Phone.set(scene, "phaseScript", new int[] { 6, 11 });
			Phone.set(scene, "phaseScriptPos", 0);
			Phone.call(scene, "advanceState");
			assertEquals(6, get("phase"));
			assertEquals(0, get("itemCount"));
		} finally {
			Phone.set(scene, "mode", mode);
		}
	}

	@Test
	public void aNegativeTrackEntryRepeatsTheAnimationAfterIt() throws Throwable {
		Object track = Phone.get(scene, "trackSeq");
		Phone.set(scene, "trackSeq", new int[] { -3, 0 });
		Phone.set(scene, "trackPos", 0);
		Phone.call(scene, "loadNextTrack");
		Phone.set(scene, "trackSeq", track);
		assertEquals(3, get("loopCount"));
	}

	/** Presses or releases a key and waits for the canvas to hold it or let it go (keys arrive on another thread). */
	private static void key(int code, boolean down) throws Throwable {
		if (down) {
			Phone.display().keyPressed(code);
		} else {
			Phone.display().keyReleased(code);
		}
		assertTrue(Phone.await(() -> (((Number) Phone.get(Phone.canvas(), "heldKeys")).intValue() != 0) == down, 2000));
	}

	/** Plays one hold note in lane 1 (key 2) 40 px long; lets go once its tail is within releaseAt px of the line. */
	private static String hold(int releaseAt) throws Throwable {
		int start = get("scrollDistance") + (30 << 8);
		Phone.set(scene, "barStarts", new int[] { start });
		Phone.set(scene, "barLengths", new int[] { 40 << 8 });
		Phone.set(scene, "barFlags", new int[] { 1 });
		Phone.set(scene, "itemCount", 1);
		while ((start - get("scrollDistance") >> 8) >= get("hitWindow") - 2) {
			Phone.call(scene, "update", 20);
		}
		key('2', true);
		do {
			Phone.call(scene, "update", 20);
		} while ((start + (40 << 8) - get("scrollDistance") >> 8) > releaseAt && (((int[]) Phone.get(scene, "barFlags"))[0] & 0x2000) != 0);
		key('2', false);
		Phone.call(scene, "update", 20);
		return (String) Phone.get(scene, "message");
	}

	@Test
	public void holdNotesPayWhenLetGoAtTheirTail() throws Throwable {
		Phone.set(scene, "phaseScript", new int[] { 6, 11 });
		Phone.set(scene, "phaseScriptPos", 0);
		Phone.call(scene, "advanceState");
		Phone.set(scene, "songLength", Integer.MAX_VALUE);
		key('5', true);
		while (get("roundState") != 4) {
			Phone.call(scene, "update", 20);
		}
		key('5', false);
		Object canvas = Phone.canvas();
		int cash = get("points");
		assertEquals(Phone.call(canvas, "getText", 143), hold(6));
		assertTrue(get("points") > cash + get("baseReward"));
		cash = get("points");
		assertEquals(Phone.call(canvas, "getText", 145), hold(30));
		assertTrue(get("points") > cash);
		cash = get("points");
		assertEquals(Phone.call(canvas, "getText", 144), hold(-30));
		assertEquals(cash, get("points"));
		assertTrue(get("missedBonus") > 0);
	}
}

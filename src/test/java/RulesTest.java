/*
 * Checks the menu and game rules by reflection through Phone, against one canvas that the class
 * setup brings to the main menu. The tests cover key codes and held-key bits, text lookup by index
 * and language, easing, line wrapping, the save record, sprite and pixel decoding, font measuring
 * and song event data. The tests share that canvas and some static fields, so a test that changes
 * the language or the save record puts it back before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu and game jobs rest on, called in a game waiting in its main menu. */
public class RulesTest {

	/**
	 * The canvas of the main menu, set once in toMainMenu and used by every test in this class.
	 */
	static Object menu;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		// This runs before any test, so each test starts with the game already waiting in its main
		// menu.
		Phone.toMainMenu();
		menu = Phone.canvas();
	}

	@Test
	public void keysMapToActionBitsAndOnlyTheLastKeyIsTracked() throws Exception {
		// Each pair is a key code and the action bit keyToAction returns for it. A digit maps to
		// one shifted by its value, so '0' gives 1 and '9' gives 512. A code with no action, such
		// as 99, gives 0.
		int[][] codeToBit = { { '0', 1 }, { '9', 512 }, { '*', 1024 }, { '#', 2048 }, { 5, 32 }, { -6, 0x20000 },
				{ -7, 0x40000 }, { -1, 0x2000 }, { -4, 0x4000 }, { -2, 0x8000 }, { -3, 0x10000 }, { -5, 0x1000 }, { 99, 0 } };
		for (int[] pair : codeToBit) {
			assertEquals("key " + pair[0], pair[1], Phone.call(menu, "keyToAction", pair[0]));
		}
		// '1' and '3' do nothing in the main menu.
		Phone.display().keyPressed('1');
		Phone.display().keyPressed('3');
		// The presses reach the canvas asynchronously, so the test waits before reading heldKeys.
		Thread.sleep(200);
		// '3' maps to 1 << 3 = 8. A heldKeys value of exactly 8, and not 8 | 2, shows that the
		// press of '1' was dropped.
		assertEquals("a second key replaces the first", 8, Phone.get(menu, "heldKeys"));
		assertTrue((Boolean) Phone.call(menu, "consumeKey", 8));
		assertFalse("a press is taken once", (Boolean) Phone.call(menu, "consumeKey", 8));
		// Consuming the press does not clear the held state, which lasts until the key is
		// released.
		assertTrue((Boolean) Phone.call(menu, "isKeyDown", 8));
		Phone.display().keyReleased('3');
		Thread.sleep(100);
		assertFalse((Boolean) Phone.call(menu, "isKeyDown", 8));
		// '1' is released as well, so every key this test pressed is let go.
		Phone.display().keyReleased('1');
	}

	@Test
	public void textsComeFromFixedTextsTheWordTableAndTheLanguageFile() throws Exception {
		assertEquals("(c) 2009", Phone.call(menu, "getText", 0));
		assertEquals("Play", Phone.call(menu, "getText", 43));
		// langIndex is a static field on GameCanvas, and the finally block sets it back to 0 so
		// later tests read English texts.
		Phone.set("GameCanvas", "langIndex", (byte) 2);
		try {
			// The language names and the select label follow the language; other texts are cached.
			assertEquals("DEUTSCH", Phone.call(menu, "getText", 9));
			assertEquals("W\u00c4HLEN", Phone.call(menu, "getText", 15));
			assertEquals("EXIT", Phone.call(menu, "getText", 16));
		} finally {
			Phone.set("GameCanvas", "langIndex", (byte) 0);
		}
	}

	@Test
	public void interpolateEasesBetweenItsEnds() throws Exception {
		// Each mode eases differently between a and b. At half time, mode 1 gives 50, mode 2 gives
		// 29 and mode 3 gives 70. Mode 4 gives 14 at a quarter and 85 at three quarters. Mode 17
		// gives b. A negative time gives a, and a time past the duration gives b. Swapping the
		// ends still gives 50 halfway.
		int[][] cases = { // a, b, time, duration, mode, result
				{ 0, 100, 5, 10, 1, 50 }, { 0, 100, 5, 10, 2, 29 }, { 0, 100, 5, 10, 3, 70 }, { 0, 100, 1, 4, 4, 14 },
				{ 0, 100, 3, 4, 4, 85 }, { 0, 100, 0, 10, 17, 100 }, { 0, 100, -5, 10, 1, 0 }, { 0, 100, 15, 10, 3, 100 },
				{ 100, 0, 5, 10, 1, 50 } };
		for (int[] c : cases) {
			assertEquals(Arrays.toString(c), c[5], Phone.call("GameMenu", "interpolate", c[0], c[1], c[2], c[3], c[4]));
		}
	}

	@Test
	public void wrapTextBreaksAtSpacesBarsAndInsideOverWideWords() throws Exception {
		// The width fits "aa bb" exactly, so "cc" starts a new line, and the bar forces a break
		// before "dd".
		assertEquals("[aa bb, cc, dd]", wrap("aa bb cc|dd", "aa bb"));
		// A word of ten a's wider than four a's is cut into pieces of 4, 4 and 2. The bar then
		// starts a new line, where "a a" fits.
		assertEquals("[aaaa, aaaa, aa, aaaa, aaaa, aa, a a]", wrap("aaaaaaaaaa aaaaaaaaaa|a a", "aaaa"));
	}

	static String wrap(String text, String widest) throws Exception {
		// messageWidth is set to the width of the widest string in font 1, so that string is the
		// longest text that fits on one line.
		Phone.set(menu, "messageWidth", Phone.call("GameMenu", "stringWidth", 1, widest));
		Phone.call(menu, "setMessage", text);
		return Phone.get(menu, "messageLines").toString();
	}

	@Test
	public void saveRecordLayoutAndWhatLoadingRejects() throws Exception {
		// progress is set to 2, but the record below stores 0 because the game is in demo mode.
		Phone.set(menu, "progress", 2);
		Phone.call(menu, "saveGame");
		int[] saved = new int[6];
		DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) Phone.call("GameMenu", "readRecord", "GH3BSP-savegame")));
		for (int i = 0; i < 6; i++) {
			saved[i] = in.readInt();
		}
		// The record holds exactly six big-endian ints (24 bytes), so the next read hits the end
		// and returns -1.
		assertEquals(-1, in.read());
		assertArrayEquals("magic, music, sound, vibration, cycle, progress (0 in demo mode)", new int[] { 20408, 1, 1, 1, 0, 0 }, saved);
		// A magic one below 20408 is rejected, and a record one int short is rejected as well.
		assertFalse("wrong magic", load(20407, 1, 0, 1, 0, 3));
		assertFalse("short record", load(20408, 1, 0, 1, 0));
		assertTrue(load(20408, 1, 0, 1, 0, 3));
		// The loaded sound field of 0 sets soundOn to 0 and leaves the music player disabled.
		assertEquals(0, Phone.get(menu, "soundOn"));
		assertEquals(3, Phone.get(menu, "progress"));
		assertFalse((Boolean) Phone.get(Phone.get("GameCanvas", "musicPlayer"), "enabled"));
		// This writes back the same values the save above produced, so later tests find the
		// starting settings in the record.
		load(20408, 1, 1, 1, 0, 0);
	}

	/**
	 * Writes the ints as big-endian words into the save record, then returns whether loadGame
	 * accepted them.
	 */
	static boolean load(int... ints) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i : ints) {
			out.writeInt(i);
		}
		Phone.call("GameMenu", "writeRecord", "GH3BSP-savegame", bytes.toByteArray());
		return (Boolean) Phone.call(menu, "loadGame");
	}

	@Test
	public void spriteArchiveEntriesAndPixelStreamsDecode() throws Exception {
		// Entry sizes, frame counts and colours as img.dat stores them.
		Object backdrop = Phone.call("Sprite", "createSprite", 24);
		assertEquals(118, Phone.call(backdrop, "getDefaultWidth"));
		assertEquals(112, Phone.call(backdrop, "getDefaultHeight"));
		// The first property of sprite 14, as img.dat stores it.
		assertEquals((short) 30, ((short[]) Phone.get(Phone.call("Sprite", "createSprite", 14), "properties"))[0]);
		int[] gauge = ((int[][]) Phone.get(Phone.call("Sprite", "createSprite", 33), "framePixels"))[0];
		int[] white = new int[64];
		Arrays.fill(white, 0xFFFBFBFB); // palette colour 1, BGR555 0x7FFF
		assertArrayEquals(white, gauge);
		// Raw nibbles (low first), RLE runs and literals, and the raw marker that opens a stream.
		assertEquals("[1, 2, 3, 4]", decode(new byte[] { 0x21, 0x43 }, 4, 1, 0));
		// The byte 3 before 9 gives five 9s, and 0x81 is followed by the two literal bytes 5 and
		// 6.
		assertEquals("[9, 9, 9, 9, 9, 5, 6]", decode(new byte[] { 3, 9, (byte) 0x81, 5, 6 }, 7, 0, 1));
		assertEquals("[7, 8]", decode(new byte[] { (byte) 0xFF, 7, 8 }, 2, 0, 1));
		// A size per frame: each frame's data starts where the lengths before it end. Both position
		// bits: the one pair read is shared by every frame.
		Object perFrame = Phone.call("Sprite", "createSprite", 40);
		int[][] frames = (int[][]) Phone.get(perFrame, "framePixels");
		assertArrayEquals(new int[] { white[0] }, frames[0]);
		assertArrayEquals(new int[] { 0, white[0] }, frames[1]);
		Phone.call(perFrame, "applyCommands");
		Image image = Image.createImage(240, 320);
		// The frame is drawn at (10, 10). Frame 0's single pixel should land three pixels right
		// and five down, at (13, 15).
		Phone.call(perFrame, "draw", image.getGraphics(), 10, 10, 1, 0);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 13, 15, 1, 1);
		assertEquals(white[0], pixel[0]);
		// Deferred sprites re-encode their pixels with encodeRle and decode them on each draw.
		byte[] pixels = { 1, 1, 1, 2, 3, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 0 };
		for (int packed = 0; packed < 2; packed++) {
			// The output buffer is twice the input count.
			byte[] rle = new byte[40];
			// The round trip must hold with packing both off and on.
			Phone.call("Sprite", "encodeRle", pixels, rle, 0, 0, 19, packed);
			assertEquals(Arrays.toString(Arrays.copyOf(pixels, 19)), decode(rle, 19, packed, 1));
		}
	}

	static String decode(byte[] source, int count, int packed, int mode) throws Exception {
		byte[] out = new byte[count];
		// Decodes count values into a fresh buffer and returns them as a string, which makes a
		// failing comparison easy to read.
		Phone.call("Sprite", "decodePixels", source, count, out, 0, 0, null, packed, mode);
		return Arrays.toString(out);
	}

	@Test
	public void fontMeasuresTheFirstLineWithSpacingBetweenCharacters() throws Exception {
		Object font = ((Object[]) Phone.get("GameMenu", "fonts"))[0];
		int spacing = (Integer) Phone.get(font, "spacing");
		assertTrue(width(font, "A") > 0);
		// Spacing is added only between characters, never after the last one.
		assertEquals(width(font, "A") + spacing + width(font, "B"), width(font, "AB"));
		assertEquals(width(font, "A") + spacing + width(font, " ") + spacing + width(font, "B"), width(font, "A B"));
		assertEquals("a line break ends the measure", width(font, "A"), width(font, "A\nBBB"));
		assertEquals("a character the font lacks has no width", width(font, "AB"), width(font, "A\u20acB"));
		assertTrue("an accented letter is measured through its pair", width(font, "\u00c9") > 0);
		assertEquals(width(font, "\u00c9") + spacing + width(font, "A"), width(font, "\u00c9A"));
		// drawString returns the height drawn in its low 10 bits and the widest line's advance above them.
		int drawn = (Integer) Phone.call(font, "drawString", Image.createImage(240, 320).getGraphics(), "AB\nA", 0, 0, 20, false);
		assertEquals(2 * (Integer) Phone.call(font, "getLineHeight"), drawn & 1023);
		// The advance of the widest line adds one spacing after its last character, so it is one
		// spacing more than measureWidth of "AB".
		assertEquals(width(font, "AB") + spacing, drawn >> 10);
	}

	static int width(Object font, String s) throws Exception {
		return (Integer) Phone.call(font, "measureWidth", s);
	}

	@Test
	public void songDataReadsTheHeaderThenSixBytesPerEvent() throws Exception {
		byte[] file = Files.readAllBytes(Paths.get("src/main/resources/1979.msd"));
		// The count is read at byte 14. Each event after it takes six bytes: an int timestamp, a
		// channel byte and a parameter byte.
		DataInputStream expected = new DataInputStream(new ByteArrayInputStream(file, 14, file.length - 14));
		Object song = Phone.get("GameMenu", "songData");
		// Loads song 0, whose data the loop below compares with 1979.msd.
		Phone.call(song, "load", 0);
		short count = expected.readShort();
		assertEquals(count, Phone.get(song, "eventCount"));
		int[] times = (int[]) Phone.get(song, "timestamps");
		byte[] channels = (byte[]) Phone.get(song, "channels");
		byte[] params = (byte[]) Phone.get(song, "params");
		for (int i = 0; i < count; i++) {
			assertEquals(expected.readInt(), times[i]);
			assertEquals(expected.readByte(), channels[i]);
			assertEquals(expected.readByte(), params[i]);
		}
		// A file cut inside the third event keeps the first two and leaves the rest zero.
		Phone.call(song, "readData", new DataInputStream(new ByteArrayInputStream(Arrays.copyOf(file, 16 + 6 * 2 + 3))));
		assertEquals(count, Phone.get(song, "eventCount"));
		assertEquals(times[1], ((int[]) Phone.get(song, "timestamps"))[1]);
		assertEquals(0, ((int[]) Phone.get(song, "timestamps"))[2]);
		// clear resets eventCount to 0.
		Phone.call(song, "clear");
		assertEquals((short) 0, Phone.get(song, "eventCount"));
	}
}

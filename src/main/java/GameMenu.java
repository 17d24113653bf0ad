/*
 * Runs the front end of a game canvas as a state machine. update advances the integer state and a
 * per-state step counter, and render draws whatever that state shows. States 0 to 3 are startup
 * screens that load saved settings, sprites, fonts, panel layout and lookup tables over several
 * frames, each held until an idle timer runs out. setState builds each menu or text page with
 * showMenu or showText, the add* helpers and layoutItems. handleInput turns key bits into the
 * chosen row's value, which is used as the next state. From 500 up, updates and drawing go to
 * currentScreen, 155 runs a timed transition, and 102, 145 and 156 pause and resume it. Settings
 * persist as six ints in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Inherits the worker thread, the pressedNow key bits and the soft-key label fields from
 * GameCanvas.
 */
public final class GameMenu extends GameCanvas {

	public Display display;

	/**
	 * 0 to 3 are startup, 4 to 192 are prompts and menus, 155 is the transition, and from 500 up
	 * the active screen does the work.
	 */
	static int state;
	/**
	 * The state to go back to after the pause menu 102 or the 156 prompt; state 145 restores it.
	 */
	private static int returnState;
	/**
	 * The root menu, 100 or 102, that the options and info pages cancel back to.
	 */
	private static int lastMenu;
	/**
	 * Stays -1 until a language is picked, then holds the index passed to loadBabble.
	 */
	private static int selectedLanguage;
	/**
	 * The vector that addLine appends to; it is pointed at messageLines right before each wrapText
	 * call.
	 */
	private static Vector wrappedLines;

	Vector messageLines = new Vector();
	/**
	 * Copy of messageLines taken when the game is paused; state 145 swaps it back in.
	 */
	private Vector savedMessageLines;
	/**
	 * True when the wrapped text has more lines than fit, so drawList places the gauge by scroll
	 * position.
	 */
	private boolean hasMoreLines;
	static SongData songData = new SongData();
	private static Screen currentScreen;
 	private static Image logo;
 	static int selectedChapter = 0;
 	/**
 	 * Highest unlocked chapter; state 140 offers chapters 0 up to this value. Saved as 0 in demo
 	 * mode.
 	 */
 	int progress = 0;
 	/**
 	 * Holds up to 129 values; script.bin supplies the count, and that count must not exceed 129.
 	 */
 	static int[] frameTable;
 	private static int shapeCount;
 	private static short[][] shapes;
 	/**
 	 * The three settings flags hold 0 or 1, are flipped with ^= 1 and are saved by saveGame.
 	 */
 	private int musicOn = 1;
 	private int soundOn = 1;
 	int vibrationOn = 1;
 	/**
 	 * Saved and loaded with the settings. Each entry to state 100 increments it and resets it once
 	 * it reaches 1.
 	 */
 	private int cycleCount = 0;
 	/**
 	 * Six slots filled on demand by loadAsset; asset id 32 + i goes in slot i.
 	 */
 	Sprite[] sprites;

 	private static String[] imageNames;
 	/**
 	 * Countdown in milliseconds. canContinue is true once it reaches 0, and key bit 32 cuts it
 	 * short outside state 91.
 	 */
 	private static int idleTimer;
 	private static int elapsedTime;
 	private static BitmapFont[] fonts;
 	private static BitmapFont currentFont;
 	private static int[][] palettes;
 	/**
 	 * Sub-step inside the multi-frame startup states; setState resets it to 0.
 	 */
 	private static int step;
 	/**
 	 * Transition counter and its limit; step is called for each frame from 1 up to frameLimit.
 	 */
 	private int frameIndex;
 	private int frameLimit;
 	/**
 	 * Sixteen parallel row slots. Flags in use are 512 (action), 514 (chapter), 516 (locked,
 	 * skipped), 518 (language) and 1537 (toggle).
 	 */
 	private int[] itemFlags;
 	private int[] itemValues;
 	private String[] itemLabels;
 	private String[] itemSubLabels;
 	private int[] itemStates;
 	/**
 	 * One remembered row for each state from 100 to 110.
 	 */
 	private int[] savedSelections;
 	private int itemCount;
 	private int selectedItem;
 	private int itemHeight;
 	private int itemGap;
 	private int listTop;
 	private int visibleCount;
 	/**
 	 * Index of the first row or text line drawn.
 	 */
 	private int scrollOffset;
	/**
	 * Index of the first row whose flags carry 0x200, or -1.
	 */
	private int firstSelectable;
	/**
	 * When true, only the soft-key bits select or cancel, so arrow and fire keys cannot skip a
	 * prompt.
	 */
	private boolean softKeysOnly;
 	private String title;
 	/**
 	 * Both actions are state numbers; 0 means none.
 	 */
 	private int defaultAction;
 	private int cancelAction;
 	private int panelWidth;
 	private int panelHeight;
 	private int panelX;

 	private int panelY;
 	private int listY;

 	private int listHeight;

 	private int lineHeight;
 	int messageWidth;
 	private int previousState;
 	private int textWidth;
 	public static int groundY;

	/**
	 * The /tab streams exist only while loadResources runs and are nulled afterwards.
	 */
	private static InputStream tabStream;

 	private static DataInputStream tabReader;

 	/**
 	 * Curve samples read by sineLookup. Inputs up to 1024 reach index 32, so the table needs at
 	 * least 33 entries.
 	 */
 	private static short[] sineTable;

	static {
		String[] characterNames = { "AXEL", "JUDY" };
		imageNames = new String[] { "C2M_logo", "actlogo", "ghlogo" };
		elapsedTime = 0;
		int[][] extendedPalettes = {
		    { 0xFFFFFFFF, 0xFFFF4040 },
		    { 0xFFFFFFFF, 0xFF000000 },
		    { 0xFF000000, 0xFFE6B700 },
		    { 0xFF000000, 0xFF808080 },
		    { 0xFF000000, 0xFF00FF00 },
		    { 0xFF000000, 0xFFFF4040 }
		};
		// Three ARGB colour pairs handed to the font in state 1; setFontStyle is called with
		// indexes 0 to 2.
		palettes = new int[][] {
		    { 0xFFFFFFFF, 0xFFFF4040 },
		    { 0xFFFFFFFF, 0xFF000000 },
		    { 0xFF000000, 0xFFFFD200 }
		};
	}

	/**
	 * Makes this canvas current and starts the thread in state 0, so the first update moves on to
	 * state 1.
	 */
	public GameMenu( MIDlet midlet ) {
		super(midlet);
		super.midlet = midlet;
		display = Display.getDisplay(super.midlet);
		display.setCurrent(this);
		state = 0;
		selectedLanguage = -1;
 		super.thread = new Thread(this);
		super.thread.start();
	}

	/**
	 * Fills only the logical screen when the canvas is no larger than it, and otherwise the whole
	 * canvas so no unpainted border is left.
	 */
	private void clearBackground( Graphics g, int color ) {
		g.setColor(color);
		int h = getHeight();
		int w = getWidth();
		if (h <= GameCanvas.screenHeight && w <= GameCanvas.screenWidth) {
 			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			return;
		}
 		g.setClip(0, 0, w, h);
		g.fillRect(0, 0, w, h);
	}

	/**
	 * Chooses the drawing for the current state, then draws the soft-key labels on top.
	 */
	public final void render( Graphics g ) {
		if (state == 102) {
 			drawList(g);
		} else if (state == 155) {
			// The gauge sprites (slots 0 and 1) are loaded here in case the transition begins
			// before any menu has loaded them. loadAsset returns at once when a slot is already
			// filled.
			loadAsset(32);
			loadAsset(33);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			selectFont(2);
			setFontStyle(0);
			drawText(g, getText(10), GameCanvas.screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);

			// gauge level grows with the transition progress
			int level = 5 + frameIndex * 10 / frameLimit;
			// Shift binds looser than subtraction. With width 176 and sprite width 10: columns =
			// 166 / 20 = 8, and startX = (176 - 140 - 10) >> 1 = 13.
			int columns = (GameCanvas.screenWidth - 10) / 20;
			int startX = GameCanvas.screenWidth - (columns - 1) * 20 - sprites[1].getDefaultWidth() >> 1;
			int startY = this.panelY + 36;

			for (int i = 0; i < columns; i++) {
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				sprites[1].paintFrame(g, startX + i * 20, startY, 0, 512);
				int j;
				// Adds random jitter to the level from two randomRange calls and clamps the result
				// at 0.
				if ((j = level + (GameScene.randomRange(0, 4) + GameScene.randomRange(0, 4) - 5)) < 0) {
					j = 0;
				}
				// The clip top rises with j, so j of 15 shows the full 73 px and j of 5 shows 5 *
				// 73 / 15 = 24 px.
				g.setClip(0, this.panelY + 73 - j * 73 / 15, GameCanvas.screenWidth, GameCanvas.screenHeight);
				sprites[0].paintFrame(g, startX + 1 + i * 20, startY, 0, 512);
			}
		} else if (state >= 500) {
 			// Screens from 500 up draw themselves; the soft-key labels are still drawn below.
 			currentScreen.render(g);
		} else {
			switch (state) {
				case 0 :
					clearBackground(g, 0);
					break;
				case 1 :
					drawLogoScreen(g, false);
					break;
				case 2 :
					clearBackground(g, 0);
					drawLogo(g, 0);
					break;
				case 3 :
					clearBackground(g, 0xF8A035);
					drawLogo(g, 0);
					break;
				case 91 :
				case 99 :
					drawLogoScreen(g, true);
					break;
				default :
					drawList(g);
					break;
			}
		}
		// Label colour index: the exit logo screens 91 and 99 use style 2, all other states use 0.
		int j = 0;
		if (state == 91 || state == 99) {
			j = 2;
		}
		if ((super.leftLabelId | super.rightLabelId) != 0) {
			selectFont(3);
			setFontStyle(j);
			if (this.leftLabelId > 0) {
				// Each label's width is measured once and kept while the field is nonzero.
				if (this.leftLabelWidth == 0) {
					this.leftLabelWidth = stringWidth(3, this.leftLabelText);
				}
				drawBottomText(g, this.leftLabelText, this.leftLabelWidth, Graphics.LEFT);
			}

			if (this.rightLabelId > 0) {
				if (this.rightLabelWidth == 0) {
					this.rightLabelWidth = stringWidth(3, this.rightLabelText);
				}
				drawBottomText(g, this.rightLabelText, this.rightLabelWidth, Graphics.RIGHT);
			}
		}
	}

	/**
	 * Reads script.bin with DataInputStream in big-endian order: a count and that many frame
	 * values, then a shape count and, for each shape, its length and its shorts. The /tab data is
	 * then read through the little-endian helpers after a one-byte header. Read errors are
	 * swallowed, so the tables may be left partly filled or null.
	 */
	private static void loadResources() {
		frameTable = new int[129];

 		try {

 			InputStream stream = "".getClass().getResourceAsStream("/script.bin");
  			DataInputStream dataStream = new DataInputStream(stream);
 			short count = dataStream.readShort();
  			for (int frame = 0; frame < count; frame++) {
 				frameTable[frame] = dataStream.readShort();
 			}

 			shapeCount = dataStream.readShort();
 			shapes = new short[shapeCount][];

  			for (int frame = 0; frame < shapeCount; frame++) {

 				short shapeSize = dataStream.readShort();
 				shapes[frame] = new short[shapeSize];
 				for (int k = 0; k < shapeSize; k++) {
 					shapes[frame][k] = dataStream.readShort();
 				}
 			}
 			dataStream.close();
 			stream.close();

 		} catch (IOException ioException) {
 		}

 		String path = "/tab";
 		try {
 			tabStream = path.getClass().getResourceAsStream(path);
 			tabReader = new DataInputStream(tabStream);
 			// skip the header byte
 			tabReader.read();
 			sineTable = GameMenu.readShortTable();
 			tabReader.close();
 		} catch (Exception tabException) {
 		}
		// After this the tab helpers hit a null reader; they catch the exception and return 0.
		tabReader = null;
		tabStream = null;
	}

	/**
	 * Order: run the idle timer, check the pause keys, then do the work of the current state.
	 */
	public final void update( int delta ) {

		elapsedTime += delta;
		if (GameMenu.idleTimer > 0) {
			GameMenu.idleTimer -= delta;

 			if (GameMenu.idleTimer < 0) {
 				GameMenu.idleTimer = 0;
 			}

 			// Key bit 32 skips the remaining wait on every timed screen except 91.
 			if (GameMenu.state != 91 && (this.pressedNow & 32) != 0) {
 				GameMenu.idleTimer = 0;
 			}
		}

		// In the pause menu, bit 0x40000 (the cancel bit when softKeysOnly is set) with right
		// label 9 resumes through state 145.
		if (GameMenu.state == 102 && (super.pressedNow & 262144) != 0 && super.rightLabelId == 9) {
			changeState(145);
			return;
		}

		// Pausing from a game screen saves the soft-key labels and message lines so state 145 can
		// restore them.
		if (GameMenu.state >= 500 && (super.pressedNow & 262144) != 0 && super.rightLabelId == 8) {
			super.pausedLeftLabelId = super.leftLabelId;
			super.pausedRightLabelId = super.rightLabelId;

			if (!this.messageLines.isEmpty()) {
				int size = this.messageLines.size();
				this.savedMessageLines = new Vector(size);
				for (int j = 0; j < size; j++) {
					this.savedMessageLines.addElement(this.messageLines.elementAt(j));
				}
			}

			if (GameMenu.currentScreen != null) {
				// setState is used instead of changeState, so cleanupState does not release the
				// paused screen.
				GameMenu.returnState = GameMenu.state;
				stopMusic(true);
				setState(102);
			}
		}

		if (GameMenu.state == 151) {
			changeState(100);
			return;
		}
		// Example: startTransition(8) calls step for frames 1 to 8, and the ninth update restores
		// previousState and calls finish.
		if (GameMenu.state == 155) {
			this.frameIndex++;
 			if (this.frameIndex > this.frameLimit) {
 				GameMenu.state = this.previousState;
 				GameMenu.currentScreen.finish();
 				return;
 			}
 			GameMenu.currentScreen.step(this.frameIndex);
			return;
		}
		if (GameMenu.state >= 500) {
			// State 501 just waits; no input is read there.
			if (GameMenu.state != 501) {
				if (GameMenu.currentScreen != null) {
 					GameMenu.currentScreen.update(delta);
					return;
				}
				// Without an active screen, these states fall back to menu input.
				handleInput();
			}
			return;
		}
		switch (GameMenu.state) {
			case 0 :
				changeState(1);
				return;
			case 1 :
				// Step 0 gives the logo one frame to show before the slower loads. Then come the
				// save, the sprite data and the fonts with panel layout, one per frame, and the
				// idle wait.
				switch (GameMenu.step) {
					case 0 :
						GameMenu.step++;
						return;
					case 1 :
						if (!loadGame()) {
							// A failed or partial load still clears progress, so only chapter 0 is
							// offered.
							this.progress = 0;
						}
						GameMenu.step++;
						return;
					case 2 :
						Sprite.resetCacheSize();
						Sprite.load("/img.dat");
						Sprite.streamPinned = true;
						this.sprites = new Sprite[6];
						GameMenu.step++;
						return;
					case 3 :
						GameMenu.fonts = new BitmapFont[4];
						GameMenu.fonts[0] = new BitmapFont("/fsmall", GameMenu.palettes);
						GameMenu.fonts[1] = GameMenu.fonts[0];
						GameMenu.fonts[2] = GameMenu.fonts[0];
						GameMenu.fonts[3] = GameMenu.fonts[1];
						GameMenu.currentFont = GameMenu.fonts[1];
						this.itemFlags = new int[16];
						this.itemValues = new int[16];
						this.itemLabels = new String[16];
						this.itemSubLabels = new String[16];
						this.itemStates = new int[16];
						this.savedSelections = new int[11];
						this.itemHeight = fontHeight(1);
						this.lineHeight = fontHeight(0);
						// Panel starts 16 px under the title font and stops 16 px above the
						// bottom, capped at 73 px high and then centred. Screen 208 with font 10:
						// panelY 26, bottom 192, height 166 is capped, panelY = (192 - 73 + 26) >>
						// 1 = 72, bottom 145.
						this.panelY = fontHeight(2) + 16;
						int panelBottom = GameCanvas.screenHeight - 16;
						this.panelHeight = panelBottom - this.panelY;
						if (this.panelHeight > 73) {
							this.panelHeight = 73;
							this.panelY = panelBottom - 73 + this.panelY >> 1;
							panelBottom = this.panelY + 73;
						}
						// 28 px narrower than the screen, so panelX is 14 on every width.
						this.panelWidth = GameCanvas.screenWidth - 28;
						this.panelX = (GameCanvas.screenWidth - this.panelWidth) >> 1;
						this.listY = this.panelY + 5;
						this.listHeight = panelBottom - this.listY;
						this.textWidth = this.panelWidth - 10;
						GameMenu.step++;
						return;
					default :
						if (canContinue()) {
							changeState(2);
						}
						return;
				}
			case 2 :
				switch (GameMenu.step) {
					case 0 :
						loadResources();
						GameMenu.step++;
						return;
					default :
						if (canContinue()) {
							changeState(3);
						}
						return;
				}
			case 3 :
				switch (GameMenu.step) {
					case 0 :
						GameMenu.step++;
						return;
					case 1 :
						loadAsset(32);
						loadAsset(33);
						GameMenu.step++;
						return;
					default :
						if (canContinue()) {
							// The language check runs after the last splash. A negative choice
							// opens the language list, state 20.
							readAppProperties();
							GameMenu.selectedLanguage = selectLanguage();
							if (GameMenu.selectedLanguage >= 0) {
								applyLanguage();
								changeState(4);
								return;
							}
							changeState(20);
						}
						return;
				}
			case 4 :
				// In the sound prompt the left soft key turns sound on and the right turns it off.
				// handleInput then follows the prompt's action, 100 for both keys.
				if ((this.pressedNow & 0x20000) != 0) {
					this.soundOn = 1;
					if (GameCanvas.soundEnabled) {
						GameCanvas.musicPlayer.setEnabled(this.soundOn != 0);
					}
				} else if ((this.pressedNow & 0x40000) != 0) {
					this.soundOn = 0;
					if (GameCanvas.soundEnabled) {
						GameCanvas.musicPlayer.setEnabled(this.soundOn != 0);
					}
				}
				handleInput();
				return;
			// The demo end screen waits out its 10000 ms timer, then moves on to the exit logo.
			case 80 :
				handleInput();
				if (canContinue()) {
					changeState(91);
					return;
				}
				break;
			case 91 :
				// Input on the exit logo is read only when the bonus offer is shown; otherwise the
				// timer alone leads to 99.
				if (GameCanvas.bonusEnabled) {
					handleInput();
				}
				if (canContinue()) {
					changeState(99);
					return;
				}
				break;
			default :
				handleInput();
				break;
		}
	}

	/**
	 * Saves the soft-key labels and the current state, then opens the 156 prompt. setState keeps
	 * the screen alive, and choosing the prompt's action leads back through 145.
	 */
	final void saveAndOpenMenu() {
		super.pausedLeftLabelId = super.leftLabelId;
		super.pausedRightLabelId = super.rightLabelId;
		super.resumeAfterPause = false;
		super.syncPromptPending = false;
		GameMenu.returnState = GameMenu.state;
		setState(156);
	}

	private static boolean canContinue() {
		if (GameMenu.idleTimer <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * After startup all four font ids point to the same BitmapFont.
	 */
	static void selectFont( int id ) {
		GameMenu.currentFont = GameMenu.fonts[id];
	}

	final void setFontStyle( int colorIndex ) {
		GameMenu.currentFont.setColorIndex(colorIndex);
	}

	static int fontHeight( int id ) {
		return GameMenu.fonts[id].getLineHeight();
	}

	static int stringWidth( int id, String string) {
		return GameMenu.fonts[id].measureWidth(string);
	}

	private static int substringWidth( int id, String string, int start, int end ) {
		return GameMenu.fonts[id].measureWidth(string.substring(start, end));
	}

	static void drawText (Graphics graphics, String text, int x, int y, int anchor) {
		drawTextStyled(graphics, text, x, y, anchor, false);
	}

	static void drawTextStyled( Graphics graphics , String text, int x, int y, int anchor, boolean jitter) {
		GameMenu.currentFont.drawString(graphics, text, x, y, anchor, jitter);
	}

	// Splits text into lines no wider than maxWidth; '|' and control characters force a break.
	private static void wrapText(String text, int maxWidth, int font) {
		int lineEnd = 0;
		int offset = 0;
		boolean needsBreak = false;
		int i = 0;
		for (; i < text.length(); i++) {
			char ch = text.charAt(i);
			// Only spaces, control characters and '|' are possible break points.
			if (ch > ' ' && ch != '|') {
				continue;
			}
			if (ch < ' ' || ch == '|') {
				needsBreak = true;
			} else if (i == lineEnd) {
				lineEnd = i + 1;
				offset = lineEnd;
				continue;
			}

			int fitEnd = i;
			int w = substringWidth(font, text, lineEnd, i);

 			// Emits lines while the text since lineEnd is too wide.
 			while (w > maxWidth) {
				// With no space since the line start, i is walked back until the piece fits, and
				// the word is split there.
				if (lineEnd == offset) {
 					while (substringWidth(font, text, lineEnd, i) > maxWidth && i > lineEnd) {
						i--;
					}
					offset = i;
				}

				addLine(text, lineEnd, offset);
				lineEnd = offset;

				// Drops one space at the break so the next line does not start with it.
				if (text.charAt(lineEnd) == ' ') {
					lineEnd++;
				}

				offset = lineEnd;
				w = i > lineEnd ? substringWidth(font, text, lineEnd, i) : 0;
				if (w == 0) {
					needsBreak = false;
				}
			}

			// The current space becomes the next break point.
			offset = i;
			if (needsBreak) {
				addLine(text, lineEnd, i);
				needsBreak = false;
				offset = i + 1;
				lineEnd = i + 1;
			}
		}
		// The tail is split at the last break point when it is too wide, and the rest is emitted
		// as the final line.
		if (i > lineEnd) {
			if (substringWidth(font, text, lineEnd, i) > maxWidth && lineEnd < offset) {
				addLine(text, lineEnd, offset);
				lineEnd = offset + 1;
			}
			if (lineEnd < i) {
				addLine(text, lineEnd, i);
			}
		}
	}

 	/**
 	 * trim removes the spaces left at either end of the line.
 	 */
 	private static void addLine( String text, int start, int offset ) {
		String line = text.substring(start, offset);
		GameMenu.wrappedLines.addElement(line.trim());
	}

	/**
	 * Releases the old state's resources before building the new one; setState alone keeps them.
	 */
	private void changeState( int newState ) {
		GameMenu.cleanupState(GameMenu.state);
		setState(newState);
	}

	/**
	 * Builds the screen for newState in several if and switch blocks keyed on the state number.
	 * States that none of them handle just change the number.
	 */
	private void setState( int newState ) {
		int oldState = GameMenu.state;
		GameMenu.state = newState;
		GameMenu.step = 0;

		// Remembers the highlighted row of a menu in 100 to 110 so layoutItems can restore it.
		if (oldState >= 100 && oldState <= 110) {
			this.savedSelections[oldState - 100] = this.selectedItem;
		}
		int i = GameMenu.state;
		if (i == 1) {
			// Splash image ids 0 to 2 are held for 4500, 2000 and 2000 ms.
			loadAsset(0);
			GameMenu.idleTimer = 4500;
		} else if (i == 2) {
			setSoftKeyLabels(0, 0);
			loadAsset(1);
			GameMenu.idleTimer = 2000;
		} else if (i == 3) {
			loadAsset(2);
			GameMenu.idleTimer = 2000;
		} else if (i == 4) {
			showMenu(null, 4, 5, 100, 100);
			this.softKeysOnly = true;
			addTextLineById(185);
			layoutItems();
		} else if (i == 20) {
			showMenu(null, 1, 0, 4, 0);
			// langIndex is switched to each enabled language before that language's row is added
			// with text 9. Value j + 1 keeps 0 free for "no action".
			for (int j = 0; j < super.langEnabled.length; j ++) {
				if (super.langEnabled[j]) {
					GameCanvas.langIndex = (byte) j;
					addItemByTextId(518, 9, j + 1);
				}
			}
			this.selectedItem = 0;
			// The first row's language is previewed at once; its value minus 1 sets both language
			// fields.
			GameCanvas.langIndex = (byte) (GameMenu.selectedLanguage = this.itemValues[this.selectedItem] - 1);
			layoutItems();
		}
		switch (i) {
			case 90 :
				// Confirmed exit leads to the demo end screen 80 in demo mode, otherwise to the
				// exit logo 91.
				showText(50, 4, 5, GameCanvas.demoMode ? 80 : 91, 100);
				this.softKeysOnly = true;
				addTextLineById(83);
				layoutItems();
				break;

			case 100 :
				loadAsset(32);
				loadAsset(33);
				showMenu(null, 1, 2, 0, 90);
				GameMenu.lastMenu = 100;
				// Row values are the target states: 140 chapters, 101 options, 104, 30, the
				// optional 81 and 70 pages, and 90 exit.
				addItemByTextId(512, 43, 140);
				addItemByTextId(512, 45, 101);
				addItemByTextId(512, 46, 104);
				addItemByTextId(512, 47, 30);
				if (GameCanvas.extraA) {
					addItemEntry(512, GameCanvas.upgradeText, 81);
				}
				if (GameCanvas.showMenuOption) {
					addItemEntry(512, GameCanvas.upgradeText, 70);
				}
				addItemByTextId(512, 50, 90);
				layoutItems();
				this.cycleCount++;
				if (this.cycleCount >= 1) {
					this.cycleCount = 0;
				}
				startMusic();
				break;

			case 101 :
				showText(45, 0, 3, 0, GameMenu.lastMenu);
				if (GameCanvas.soundEnabled) {
					addItemByTextId(1537, 52, 1);
					// The value text is 55 for off and 56 for on.
					setItemValueText(55 + this.soundOn);
				}
				if (GameCanvas.vibrationEnabled) {
					addItemByTextId(1537, 53, 2);
					setItemValueText(55 + this.vibrationOn);
				}
				layoutItems();
				break;

			case 102 :
				loadAsset(32);
				loadAsset(33);
				showText(65, 1, 9, 0, 0);
				GameMenu.lastMenu = 102;
				// 145 resumes, 150 asks before quitting, and 101 and 104 are shared with the main
				// menu.
				addItemByTextId(512, 58, 145);
				addItemByTextId(512, 45, 101);
				addItemByTextId(512, 46, 104);
				addItemByTextId(512, 57, 150);
				layoutItems();
				break;

			case 140 :
				stopMusic(false);
				showText(43, 1, 3, 513, GameMenu.lastMenu);
 				// Locked chapters use flag 516, which moveSelection skips. Open ones use 514,
 				// whose value handleInput does not act on, so the default 513 fires instead.
 				for (int j = 0; j < 4; j ++) {
					if (this.progress >= j) {
						addItemByTextId(514, j + 180, j);
					} else {
						addItemEntry(516, "???", 179);
					}
 				}
				layoutItems();
				break;

			case 143 :
				stopMusic(false);
				break;

			case 145 :
				// Clears the pause menu's sprite cache and list. The game resumes only when coming
				// from 102 or 156.
				GameMenu.cleanupState(102);
				resetItems();
				resetKeys();
				if (oldState != 102 && oldState != 156) {
					break;
				}
				// Return to the interrupted screen only when coming from the pause menu (102) or
				// the 156 prompt. The saved soft-key labels and message lines are put back.
				GameMenu.state = GameMenu.returnState;
				setSoftKeyLabels(super.pausedLeftLabelId, super.pausedRightLabelId);
				if (this.savedMessageLines != null) {
					// The live list is cleared before the saved copy replaces it.
					this.messageLines.removeAllElements();
					this.messageLines = null;
					this.messageLines = this.savedMessageLines;
					this.savedMessageLines = null;
				}
				// When all four flags are set, the 156 prompt opens again instead of resuming the
				// music.
				if (super.resumeAfterPause && super.syncPromptPending && super.musicStarted && GameCanvas.syncWarning) {
					saveAndOpenMenu();
					break;
				}
				resumeMusic();
				break;

			case 150 :
				// Cancelling goes back to the state this was opened from.
				showText(57, 4, 5, 151, oldState);
				addTextLineById(61);
				this.softKeysOnly = true;
				layoutItems();
				break;

			case 151 :
				// Releases the game screen recorded on pause before going to the menu.
				GameMenu.cleanupState(GameMenu.returnState);
				returnToMenu();
				break;

			case 156 :
				loadAsset(32);
				loadAsset(33);
				showMenu(null, 6, 0, 145, 0);
				addTextLineById(184);
				layoutItems();
				break;

			default :
				break;
		}
		if (i == 104) {
			showText(46, 0, 3, 0, GameMenu.lastMenu);
			if (GameCanvas.demoMode) {
				addItemByTextId(512, 69, 160);
			}
			addItemByTextId(512, 67, 179);
			addItemByTextId(512, 64, 109);
			layoutItems();
		} else if (i == 160) {
			showText(69, 0, 3, 0, 104);
			addTextLineById(73);
			layoutItems();
		} else if (i == 179) {
			showText(67, 0, 3, 0, 104);
			addTextLineById(70);
			if (GameCanvas.showMenuOption) {
				addMessageLines("\n\n" + GameCanvas.upgradeText);
				addTextLineById(71);
			}
			if (GameCanvas.extraA) {
				addMessageLines("\n\n" + GameCanvas.upgradeText);
				addTextLineById(72);
			}
			layoutItems();
		} else if (i == 109) {
			showText(64, 0, 3, 0, 104);
			addItemByTextId(512, 107, 188);
			addItemByTextId(512, 105, 186);
			addItemByTextId(512, 106, 187);
			addItemByTextId(512, 110, 191);
			addItemByTextId(512, 108, 189);
			addItemByTextId(512, 111, 192);
			layoutItems();
		} else if (i != 185 && i != 186 && i != 187 && i != 188 && i != 189 && i != 190 && i != 191 && i != 192) {
			if (i == 30) {
				showText(47, 0, 3, 0, 100);
				addMessageLines(GameCanvas.gameName + "\n");
				addMessageLines(GameCanvas.versionString + "\n\n");
				addTextLineById(4);
				addTextLineById(5);
				addTextLineById(6);
				layoutItems();
			}
		} else {
			showText(104 + GameMenu.state - 185, 0, 3, 0, 109);
			addTextLineById(GameMenu.state - 185 + 75);
			layoutItems();
		}
		switch (i) {
			case 70 :
				// Its action 71 opens the purchase link and marks the app as exiting.
				showMenu(GameCanvas.upgradeText, 4, 5, 71, 100);
				this.softKeysOnly = true;
				addTextLineById(84);
				layoutItems();
				break;

			case 71 :
				GameCanvas.exiting = true;
				openBuyUrl();
				break;

			case 80 :
				loadAsset(32);
				loadAsset(33);
				if (GameCanvas.extraA) {
					showMenu(null, 16, 2, 71, 91);
					this.softKeysOnly = true;
					addTextLineById(85);
					addMessageLines("\n");
					addTextLineById(86);
					addMessageLines("\n");
					addTextLineById(87);
					layoutItems();
				} else {
					showMenu(null, 0, 2, 0, 91);
					addTextLineById(85);
					addMessageLines("\n");
					addTextLineById(88);
					layoutItems();
				}
				// update state 80 moves on to 91 when this runs out.
				GameMenu.idleTimer = 10000;
				break;

			case 81 :
				showMenu(null, 16, 3, 71, 100);
				this.softKeysOnly = true;
				addTextLineById(85);
				addMessageLines("\n");
				addTextLineById(86);
				addMessageLines("\n");
				addTextLineById(87);
				layoutItems();
				break;

			case 91 :
				saveGame();
				if (GameCanvas.soundEnabled) {
					GameCanvas.musicPlayer.stopAll();
				}
				loadAsset(0);
				GameMenu.idleTimer = 4000;
				// The later assignment wins, so the exit logo stays for 6000 ms.
				GameMenu.idleTimer = 6000;
				if (GameCanvas.bonusEnabled) {
					showMenu(null, 15, 2, 71, 99);
					break;
				}
				showMenu(null, 0, 0, 0, 0);
				break;

			case 99 :
				GameCanvas.exiting = true;
				break;

			default :
				break;
		}
		if (i == 501) {
			// A five-frame transition that ends back in 501.
			startTransition(5);
			return;
		}
		// The chosen row's value is published in selectedChapter before the scene is created.
		if (i == 513) {
			selectedChapter = this.itemValues[this.selectedItem];
			// The scene reads selectedChapter. The eight-frame transition returns to 513, after
			// which update hands control to this screen.
			GameMenu.currentScreen = new GameScene(this);
			startTransition(8);
		}
	}

	private void startTransition( int duration ) {
		// update restores previousState when the transition ends.
		previousState = GameMenu.state;
		GameMenu.state = 155;
		setSoftKeyLabels(0, 0);
		frameIndex = 0;
		frameLimit = duration;
	}

	/**
	 * Demo mode shows the end screen; otherwise settings are saved and the main menu opens.
	 */
	public final void returnToMenu()
	{
		if (GameCanvas.demoMode)
		{
			changeState(80);
			return;
		}
		saveGame();
		changeState(100);
	}

	/**
	 * Splash states only drop the logo and keep the sprite cache. Game states release and clear
	 * the screen. The game states and all others then clear the sprite cache.
	 */
	private static void cleanupState( int oldState ) {
		switch( oldState ) {
			case 1 :
			case 2 :
			case 3 :
				GameMenu.logo = null;
				return;
			case 510 :
			case 511 :
			case 513 :
			case 514 :
			case 516 :
				GameMenu.currentScreen.release();
				GameMenu.currentScreen = null;
				break;
			default :
				break;
		}
		Sprite.clearCache();
	}

	private void applyLanguage() {
		GameCanvas.loadBabble("/language", null, GameMenu.selectedLanguage);
		// Falls back to language 0 if the loaded index is negative.
		if (super.langIndex < 0) {
			super.langIndex = 0;
		}
		initDemoInfo();
	}

	// ids from 32 up are sprites, lower ids are splash images
	final void loadAsset( int id ) {
		// Ids 32 to 37 map to slots 0 to 5; ids 35 and 36 get extra creation flags.
		if (id >= 32) {
			if (sprites[id - 32] == null) {
				int flags = 0;
				if (id == 35) {
					flags = 16384;
				} else if (id == 36) {
					flags = 8192;
				}
				sprites[id - 32] = Sprite.createSpriteWithFlags(id, flags);
				sprites[id - 32].applyCommands();
			}
			return;
		}

 		// Splash ids index imageNames. A load failure leaves logo null, and drawLogo then draws
 		// nothing.
 		String path = "/" + imageNames[id] + ".png";
 		try {
 			GameMenu.logo = Image.createImage(path);
 			return;
 		} catch (Exception imageException) {
 			GameMenu.logo = null;
 			return;
 		}
	}

	final void releaseAssets() {
		GameMenu.logo = null;

		// Frees every slot and the frame data of its sprite id, i + 32.
		for (int i = this.sprites.length - 1; i >= 0; i--) {
			this.sprites[i] = null;
			Sprite.releaseFrameData(i + 32);
		}
	}

	private void drawLogoScreen( Graphics g, boolean showCopyright ) {
		// With the exit buy offer, the logo is shifted up by one footer row so the footer does not
		// cover it.
		int y = showCopyright && GameCanvas.bonusEnabled ? fontHeight(3) : 0;
		clearBackground(g, 0xFFFFFF);
		drawLogo(g, y);
		if (showCopyright) {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			selectFont(0);
			setFontStyle(2);
 			int h = fontHeight(0);
 			int cx = GameCanvas.screenWidth >> 1;

			// Texts 0 and 1 go at the top; texts 2 and 3 are stacked above the bottom offset.
			drawText(g, super.getText(0) + " " + super.getText(1), cx, 0, Graphics.HCENTER | Graphics.TOP);

			y = GameCanvas.screenHeight - y;
			drawText(g, super.getText(2), cx, y - h, Graphics.HCENTER | Graphics.BOTTOM);
			drawText(g, super.getText(3), cx, y, Graphics.HCENTER | Graphics.BOTTOM);
		}
 	}

 	private static void drawLogo( Graphics g, int offsetY ) {
		if (GameMenu.logo != null) {
			// Shift binds after subtraction, so the image is centred in the screen height minus
			// offsetY.
			g.drawImage(GameMenu.logo, GameCanvas.screenWidth - GameMenu.logo.getWidth() >> 1, GameCanvas.screenHeight - offsetY - GameMenu.logo.getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
		}
	}

	// side Graphics.LEFT draws at the left edge, anything else right-aligned by width w
 	private static void drawBottomText( Graphics g, String string, int w, int side ) {
 		// The anchor is always LEFT, so a right-side label is placed using its measured width,
 		// with a 2 px margin on either side.
 		int x;
		if (side == Graphics.LEFT) {
			x = 2;
		} else {
			x = GameCanvas.screenWidth - w - 2;
		}
		drawText(g, string, x, GameCanvas.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * The record starts with the marker 20408, followed by musicOn, soundOn, vibrationOn,
	 * cycleCount and progress. The order must match saveGame. Any mismatch or error returns false,
	 * but fields read before it keep their new values.
	 */
	private boolean loadGame() {
		byte[] data;
		if ((data = readRecord("GH3BSP-savegame")) == null) {
			return false;
		}
 		try {
  			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);

 			DataInputStream dataStream = new DataInputStream(byteStream);
  			if (dataStream.readInt() != 20408) {
				return false;
			}

  			this.musicOn = dataStream.readInt();
  			this.soundOn = dataStream.readInt();

 			if (GameCanvas.soundEnabled) {
 				// The loaded sound setting takes effect at once.
 				GameCanvas.musicPlayer.setEnabled(this.soundOn != 0);
 			}
  			this.vibrationOn = dataStream.readInt();
  			this.cycleCount = dataStream.readInt();
  			this.progress = dataStream.readInt();
 			dataStream.close();
 			byteStream.close();

		} catch (Exception exception) {
 			return false;
		}
		return true;
	}

	/**
	 * Writes 24 bytes in loadGame's order. Any error is ignored and the old record stays.
	 */
	private void saveGame() {

 		try {

 			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
 			DataOutputStream dataStream = new DataOutputStream(byteStream);
  			dataStream.writeInt(20408);
  			dataStream.writeInt(this.musicOn);
  			dataStream.writeInt(this.soundOn);
  			dataStream.writeInt(this.vibrationOn);
  			dataStream.writeInt(this.cycleCount);
  			// In demo mode progress is stored as 0.
  			dataStream.writeInt(GameCanvas.demoMode ? 0 : this.progress);

 			byte[] data = byteStream.toByteArray();

 			dataStream.close();
 			byteStream.close();

 			writeRecord("GH3BSP-savegame", data);
		} catch (Exception exception) {
		}
	}

	/**
	 * Overwrites record 1 if the store has records and otherwise adds the first one. An empty or
	 * null name returns true without writing.
	 */
	private static boolean writeRecord( String name, byte[] data ) {
		if (name == null || "".equals(name)) {
			return true;
		}

 		RecordStore store = null;
 		try {
  			if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
 				store.setRecord(1, data, 0, data.length);
 			} else {
 				store.addRecord(data, 0, data.length);
 			}
 			store.closeRecordStore();
 		} catch (Exception storeException) {
 			// A store opened before the failure is closed again.
 			try {
 				// If opening failed, store is still null here, and the inner catch absorbs the
 				// exception.
 				store.closeRecordStore();
 			} catch (Exception closeException) {
 			}
 			return false;

 		}
 		return true;
	}

	/**
	 * Returns null when the store does not exist (opening with create false throws) or on any read
	 * error.
	 */
	private static byte[] readRecord( String name ) {
 		byte[] data = null;
 		try {
 			RecordStore store;
 			if ((store = RecordStore.openRecordStore(name, false)) != null) {
 				data = store.getRecord(1);
 				store.closeRecordStore();
 			}
 		} catch (Exception readException) {
 		}
  		return data;
 	}

	private void showText( int titleTextId, int leftLabel, int rightLabel, int defaultAction, int cancelAction ) {
		showMenu(getText(titleTextId), leftLabel, rightLabel, defaultAction, cancelAction);
	}

	/**
	 * resetItems runs first because it zeroes both actions, which are then set.
	 */
	private void showMenu( String title, int leftLabel, int rightLabel, int defaultAction, int cancelAction ) {
		resetItems();
		this.title = title;
		this.defaultAction = defaultAction;
		this.cancelAction = cancelAction;
		setSoftKeyLabels(leftLabel, rightLabel);
	}

 	/**
 	 * Clears both the row list and the message lines; selection and scroll start over.
 	 */
 	private void resetItems() {
 		this.listTop = 0;
  		this.itemCount = 0;
  		this.softKeysOnly = false;
  		this.scrollOffset = 0;
  		this.selectedItem = -1;
		this.firstSelectable = -1;
 		this.cancelAction = 0;
 		this.defaultAction = 0;

		for (int i = 0; i < 16; i++) {
 			this.itemLabels[i] = null;
 			this.itemSubLabels[i] = null;
 			this.itemFlags[i] = -1;
 			this.itemValues[i] = -1;
 			this.itemStates[i] = 0;
		}

 		this.messageLines.removeAllElements();
 	}

 	private void addItemByTextId( int flags, int textId, int value ) {
 		addItemEntry(flags, getText(textId), value);
 	}

 	/**
 	 * Rows past 16 are dropped. Every flag used here carries 0x200, so the first row added becomes
 	 * the selection.
 	 */
 	private void addItemEntry( int flags, String label, int value ) {
 		if (this.itemCount < 16) {
 			this.itemFlags[this.itemCount] = flags;
 			this.itemLabels[this.itemCount] = label;
 			this.itemValues[this.itemCount] = value;

 			// 0x200 marks a selectable item
 			if ((flags & 0x200) != 0 && this.firstSelectable < 0) {
				this.firstSelectable = this.itemCount;
 				this.selectedItem = this.itemCount;
 			}
 			this.itemCount++;
 		}
 	}

 	private void setItemValueText(int textId) {
 		// Attaches to the row added last; it needs at least one row.
 		this.itemSubLabels[this.itemCount - 1] = getText(textId);
 	}

 	private void addTextLineById(int textId) {
 		addMessageLines(getText(textId));
 	}

 	private void addMessageLines( String text ) {
 		// Rows and text pages do not mix; text is ignored once any row exists.
 		if (this.itemCount > 0) {
 			return;
 		}
 		GameMenu.wrappedLines = this.messageLines;
 		GameMenu.wrapText(text, this.textWidth, 0);
 	}

 	/**
 	 * Spreads the rows or text lines evenly over the panel. Example: 5 rows of 10 px in 73 px
 	 * gives 7 visible, extra 23, gap min(23 / 6, 5) = 3, listTop = top + ((23 - 9) >> 1) = top +
 	 * 7.
 	 */
 	private void layoutItems() {
 		// States 100..110 restore the row last chosen there. savedSelections has 11 slots, and a saved
 		// row is used only if it is still selectable.
 		if (GameMenu.state >= 100 && GameMenu.state <= 110) {
 			int saved = this.savedSelections[GameMenu.state - 100];
 			if (saved >= 0 && (this.itemFlags[saved] & 0x200) != 0) {
				this.selectedItem = saved;
 			}
 		}
  		int py = this.panelHeight;
 		int top = this.panelY;
 		if (GameCanvas.demoMode && GameMenu.state == 100) {
 			top += 10;
 		}

 		int shown;
 		int rowHeight;
  		if (this.itemCount > 0) {
 			this.visibleCount = py / this.itemHeight;
 			shown = Math.min(this.itemCount, this.visibleCount);
 			rowHeight = this.itemHeight;
 		} else {
 			top = this.listY;
			py = this.listHeight;
 			this.visibleCount = this.listHeight / this.lineHeight;
			shown = Math.min(this.messageLines.size(), this.visibleCount);
			rowHeight = this.lineHeight;
 			this.hasMoreLines = this.messageLines.size() > this.visibleCount;
 		}

		int extra = py - shown * rowHeight;
 		this.itemGap = Math.min(extra / (shown + 1), rowHeight + 1 >> 1);

 		this.listTop = top + (extra - this.itemGap * (shown - 1) >> 1);

		// Scrolls just far enough for the selected row to be visible.
		while (this.selectedItem > this.scrollOffset + this.visibleCount - 1) {
			this.scrollOffset++;
		}

 		// Menus without a default action react to the highlighted item straight away, such as the
 		// language list setting langIndex.
 		if (this.defaultAction == 0 && this.itemCount > 0 && this.selectedItem >= 0) {
 			activateItem();
 		}
 	}

 	private void handleInput() {
  		int action = 0;
 		int type = 512;
		// Outside soft-key mode, select also takes 0x1020 and cancel also takes 0x100000.
		int selectMask = softKeysOnly ? 131072 : 135200;
		int cancelMask = softKeysOnly ? 262144 : 1310720;

		if ((pressedNow & selectMask) != 0) {
 			// Chapter rows (514) give no action here, so selection falls through to the menu's
 			// default.
 			if (this.selectedItem >= 0 && (type = this.itemFlags[this.selectedItem]) != 514) {
  				action = this.itemValues[this.selectedItem];
 			}

 			// -1 is the value of an empty slot.
 			if (action == 0 || action == -1) {
 				type = 512;
 				action = this.defaultAction;
 			}
		} else if ((pressedNow & cancelMask) != 0) {
 			action = this.cancelAction;
 		}

 		if (action > 0) {
			switch (type) {
				case 512 :
				case 514 :
					// actions from 1000 up start the game scene
					if (action >= 1000) {
						GameMenu.state = 501;
						return;
					}
					changeState(action);
					return;

				case 518 :
					// The row's value minus one is the language; afterwards the menu's default
					// state opens.
					GameMenu.selectedLanguage = action - 1;
					applyLanguage();
					changeState(this.defaultAction);
					return;

				case 1537 :
					switch (action) {
						case 1 :
							this.soundOn ^= 1;
							if (GameCanvas.soundEnabled) {
								GameCanvas.musicPlayer.setEnabled(this.soundOn != 0);
							}
 							// Sound turned on from the main-menu path restarts the music from the
 							// start.
 							if (GameMenu.lastMenu == 100 && this.soundOn > 0) {
 								super.musicStarted = false;
 								startMusic();
							}
							saveGame();
							break;
						case 2 :
							if (GameCanvas.vibrationEnabled) {
								this.vibrationOn ^= 1;
								saveGame();
 								if (this.vibrationOn > 0) {
 									display.vibrate(150);
 								}
							}
							break;
						default :
							break;
					}

					if (GameMenu.state != 501) {
						// Rebuilding the same state refreshes the on/off text and keeps the
						// remembered row.
						changeState(GameMenu.state);
					}
					break;

				default :
					break;
			}
		}

		// Down is 0x8100 and up is 0x2004.
		boolean downPressed = (pressedNow & 0x8100) != 0;
		boolean upPressed = (pressedNow & 0x2004) != 0;

 		if (this.itemCount > 0) {
 			if (this.selectedItem >= 0) {
				boolean changed = false;
 				if (downPressed) {
					changed = moveSelection(1);
				}
 				if (upPressed) {
					changed = moveSelection(-1);
				}
 				// Menus with default 0 or 4 react to each highlight change.
 				if (changed && (this.defaultAction == 0 || this.defaultAction == 4)) {
 					activateItem();
				}
 				return;
 			}
 			// Without a selection, the arrows scroll the rows within their bounds.
 			if (downPressed && this.scrollOffset < this.itemCount - this.visibleCount) {
 				this.scrollOffset++;
 			}
 			if (upPressed && this.scrollOffset > 0) {
 				this.scrollOffset--;
 				return;
 			}
 		} else if (!this.messageLines.isEmpty()) {
 			// Text pages scroll until the last line reaches the bottom.
 			if (downPressed && this.scrollOffset < this.messageLines.size() - this.visibleCount) {
 				this.scrollOffset++;
 			}
 			if (upPressed && this.scrollOffset > 0) {
 				this.scrollOffset--;
 			}
 		}
 	}

 	/**
 	 * Wraps past either end only when there are more than two rows, skips locked rows, and returns
 	 * false when it finds no other row. Example: 3 rows, row 0, up goes to row 2.
 	 */
 	private boolean moveSelection(int direction) {
		int next = this.selectedItem;
 		do {
			next += direction;
			if (next < 0) {
				if (this.itemCount <= 2) {
					return false;
				}
				next = this.itemCount - 1;
			}
			if (next >= this.itemCount) {
				if (this.itemCount <= 2) {
					return false;
				}
				next = 0;
			}
			if (next == this.selectedItem) {
				return false;
			}
		} while (this.itemFlags[next] == 516);

		this.selectedItem = next;
 		// Keeps the new row inside the visible window.
 		if (this.selectedItem > this.scrollOffset + this.visibleCount - 1) {
 			this.scrollOffset = this.selectedItem - this.visibleCount + 1;
 		}
 		if (this.selectedItem < this.scrollOffset) {
 			this.scrollOffset = this.selectedItem;
 		}

		return true;
	}

 	private void activateItem() {
  		int type;
 		// A language row previews its language; a toggle row sets left label 7; every other row
 		// sets left label 1.
 		if ((type = this.itemFlags[this.selectedItem]) == 518) {
 			GameCanvas.langIndex = (byte) (this.itemValues[this.selectedItem] - 1);
 		} else if (type == 1537) {
 			setLeftLabel(7);
 			return;
 		}
 		setLeftLabel(1);
 	}

	/**
	 * Works in 10-bit fixed point, and duration must be positive. Example: 0 to 100 at time 250 of
	 * 1000, mode 0: eased = 256000 / 1000 = 256, result 100 * 256 >> 10 = 25. Mode bit 16 runs
	 * time backwards.
	 */
	static int interpolate( int a, int b, int time, int duration, int mode ) {
 		int delta = b - a;
		if (time < 0) {
			time = 0;
		}

 		if (time > duration) {
 			time = duration;
 		}

 		int eased = (time << 10) / duration;
		if ((mode & 16) > 0) {
			eased = 1024 - eased;
		}

		switch (mode & 15) {
			case 2:
				// Modes 2 and 3 read the curve mirrored and straight; mode 4 builds one from two
				// half-size copies around 512.
				eased = 1024 - sineLookup(1024 - eased);
				break;

			case 3:
				eased = sineLookup(eased);
				break;

			case 4:
				if (eased >= 512) {
					// Subtraction binds first, so (eased - 512) * 2 maps the upper half onto 0 to
					// 1024.
					eased = 512 + (sineLookup(eased - 512 << 1) >> 1);
					break;
				}
				eased = 512 - (sineLookup(512 - eased << 1) >> 1);
				break;

			default:
				break;
		}

		return a + (delta * eased >> 10);
	}

	/**
	 * Entries sit every 32 units, and input is blended linearly between them. Example e = 100:
	 * index 3, remainder 4, value = t[3] + ((t[4] - t[3]) * 4 >> 5).
	 */
	static int sineLookup( int e ) {
		int index = e >> 5;
		int remainder = e & 31;

 		int value = GameMenu.sineTable[index];

 		if (remainder > 0) {
 			value += (GameMenu.sineTable[index + 1] - value) * remainder >> 5;
 		}

 		return value;
 	}

 	/**
 	 * Draws the demo header, the title, the visible rows or text lines, and the two side gauges
 	 * whose fill follows the selection.
 	 */
 	private void drawList( Graphics g ) {
 		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		int centerX = GameCanvas.screenWidth >> 1;
		int labelX = panelX + 10;
		int valueX = panelX + panelWidth - 3;

		if (GameMenu.state == 100 && GameCanvas.demoMode) {
			selectFont(1);
			setFontStyle(0);
			drawText(g, getText(69), centerX, 0, Graphics.HCENTER | Graphics.TOP);
		}

		selectFont(2);
		setFontStyle(0);

		if (this.title != null) {
			drawText(g, this.title, GameCanvas.screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);
		}

		// vertical position the side gauges point at
		int selectionY = 0;
		int rowY = this.listTop;

 		if (this.itemCount > 0) {
 			for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleCount && i < this.itemCount; i++) {
				if (i == this.selectedItem) {
					// The gauge aims at the middle of the highlighted row.
					selectionY = rowY + this.itemGap + (this.itemHeight >> 1);
					setFontStyle(1);
				} else {
					setFontStyle(0);
				}

				if (this.itemSubLabels[i] == null) {
 					drawText(g, this.itemLabels[i], centerX, rowY, Graphics.HCENTER | Graphics.TOP);
 				} else {
					drawText(g, this.itemLabels[i], labelX, rowY, Graphics.LEFT | Graphics.TOP);
					drawText(g, this.itemSubLabels[i], valueX, rowY, Graphics.RIGHT | Graphics.TOP);
 				}

				rowY += this.itemHeight + this.itemGap;
			}

 			if (this.visibleCount < this.itemCount) {
				// For a scrolling list the gauge follows the index rather than the row. itemCount
				// is at least 2 here, so the divisor is nonzero.
				selectionY = this.panelY + 73 - 73 + this.selectedItem * 73 / (this.itemCount - 1) + (this.itemHeight >> 1);
 			}
 		} else if (!this.messageLines.isEmpty()) {
			// Centred 4 px right of the screen middle.
			int textX = GameCanvas.screenWidth + 8 >> 1;

 			if (this.hasMoreLines) {
				// hasMoreLines keeps the divisor positive.
				selectionY = this.panelY + 73 - 73 + this.scrollOffset * 73 / (this.messageLines.size() - this.visibleCount) + (this.lineHeight >> 1);
 			} else {
				selectionY = this.panelY + 73 - 36;
 			}

			selectFont(0);
			setFontStyle(0);

 			for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleCount && i < this.messageLines.size(); i++) {
				drawText(g, (String) this.messageLines.elementAt(i), textX, rowY, Graphics.HCENTER | Graphics.TOP);
				rowY += this.lineHeight + this.itemGap;
 			}
 		}

 		int gaugeY = this.panelY + 36;

 		sprites[1].paintFrame(g, 2, gaugeY, 0, 512);
 		sprites[1].paintFrame(g, GameCanvas.screenWidth - 2, gaugeY, 0, 2560);

		int level;

 		// Height above the panel bottom, scaled to 0 to 15, plus jitter. Example: selectionY =
 		// panelY + 37 gives 36 * 15 / 73 = 7, and clipY = panelY + 73 - 34.
 		if ((level = (this.panelY + 73 - selectionY) * 15 / 73 + (GameScene.randomRange(0, 4) + GameScene.randomRange(0, 4) - 5)) < 0) {
 			level = 0;
 		}

 		int clipY = this.panelY + 73 - level * 73 / 15;

 		g.setClip(0, clipY, GameCanvas.screenWidth, GameCanvas.screenHeight - clipY);

 		sprites[0].paintFrame(g, GameCanvas.screenWidth - 2 - 1, gaugeY, 0, 2560);
 		sprites[0].paintFrame(g, 3, gaugeY, 0, 512);

 		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
 	}

	/**
	 * Draws a 113 by 19 px white box with a 2 px black border and stepped corners.
	 */
	static void drawFrame( Graphics g, int x, int y ) {

 		g.setColor(0xffffff);
 		g.fillRect(x + 2, y + 2, 109, 15);
 		g.setColor(0);

 		g.fillRect(x + 3, y, 107, 2);
 		g.fillRect(x + 3, y + 19 - 2, 107, 2);

 		g.fillRect(x, y + 3, 2, 13);
 		g.fillRect(x + 113 - 2, y + 3, 2, 13);

 		g.fillRect(x + 2, y + 1, 2, 2);
 		g.fillRect(x + 1, y + 2, 2, 2);
 		g.fillRect(x + 113 - 4, y + 1, 2, 2);
 		g.fillRect(x + 113 - 3, y + 2, 2, 2);
 		g.fillRect(x + 2, y + 19 - 3, 2, 2);
 		g.fillRect(x + 1, y + 19 - 4, 2, 2);
 		g.fillRect(x + 113 - 4, y + 19 - 3, 2, 2);
 		g.fillRect(x + 113 - 3, y + 19 - 4, 2, 2);
	}

	/**
	 * Uses messageWidth and font 1, unlike addMessageLines. A null text just clears the lines.
	 */
	final void setMessage( String text ) {
 		this.messageLines.removeAllElements();
 		this.scrollOffset = 0;
 		if (text != null) {
 			GameMenu.wrappedLines = this.messageLines;
 			GameMenu.wrapText(text, this.messageWidth, 1);
 		}
 	}

	/**
	 * Places a 120 px window at x, centred above an 8 px footer and at least 5 px from the top;
	 * for example, a 208 px screen gives y + 40. sprites[3] and sprites[4] must already be loaded.
	 * Returns the final top.
	 */
	final int drawWindow( Graphics g, int x, int y ) {
 		y += GameCanvas.screenHeight - 8 - 120 >> 1;

 		if (y < 5) {
 			y = 5;
 		}

 		int w = sprites[3].getDefaultWidth();
 		int h = sprites[3].getDefaultHeight();
 		int fillerHeight = sprites[4].getDefaultHeight();

 		sprites[3].paint(g, x, y, 0);
 		sprites[3].paint(g, x, y + 120, 4098);

 		g.setColor(0);
 		g.fillRect(x, y + h, w, 120 - h - h);

		// Fills the middle with black, then tiles sprites[4] down both sides from the last tile
		// back to the first.
		for (int fillerCount = (120 - h - h) / fillerHeight; fillerCount >= 0; fillerCount--) {
			sprites[4].paint(g, x, y + h + fillerCount * fillerHeight, 0);
			sprites[4].paint(g, x + w, y + h + fillerCount * fillerHeight, 2049);
 		}

 		return y;
 	}

 	private static short readShortTab() {
 		try {
 			// Little-endian: the first byte is the low byte. Errors give 0.
 			return (short) (GameMenu.tabReader.read() + (GameMenu.tabReader.read() << 8));
 		} catch (Exception tabException) {
 			return 0;
 		}
 	}

	private static int readIntTab() {
 		try {
 			return GameMenu.tabReader.read() + (GameMenu.tabReader.read() << 8) + (GameMenu.tabReader.read() << 16) + (GameMenu.tabReader.read() << 24);
		} catch (Exception tabException) {
 			return 0;
 		}
 	}

	private static short[] readShortTable() {
 		// A 16-bit count, then that many 4-byte values, each kept as a short.
 		short[] table = new short[GameMenu.readShortTab()];
 		for( int i = 0; i < table.length; i++) {
 			table[i] = (short) GameMenu.readIntTab();
 		}
 		return table;
 	}
}

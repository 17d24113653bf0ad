/*
 * Runs a full-screen game's frame loop on its own thread and leaves drawing and per-frame logic to
 * subclasses through render and update. Key events from the system thread become action bits in
 * pending masks, which run merges under the object's lock into per-frame key state, while
 * pressedKeys and heldKeys serve consumeKey and isKeyDown directly. The game suspends when hidden,
 * on hideNotify, or when no paint happens within the watchdog period; a key press on the shown
 * canvas resumes it, restoring soft-key labels and restarting music a second later. Settings, key
 * codes and buy options come from application descriptor properties, and texts come from fixed
 * tables or a per-language resource that loadBabble reads into a shared static stream.
 * initDemoInfo reads langIndex, so it belongs after loadBabble.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends FullCanvas implements Runnable {

	public MIDlet midlet;
	/**
	 * The loop in run continues only while this field holds the running thread, so setting it to
	 * null or to another thread from elsewhere ends that loop after its current frame.
	 */
	volatile Thread thread = null;
	
	/**
	 * Static and shared by every instance; readAppProperties may override them from the descriptor
	 * until the first paint reads the canvas sizes again.
	 */
	public static int screenWidth, screenHeight;
	
	private int state; // -1 = initialising, 0 = running, 1 = suspended, 2 = resuming
	
	private long resumeTimeMs;
	/**
	 * Milliseconds between the last two loop iterations, passed to update.
	 */
	private int frameMs = 83;
	private long lastFrameMs = 0;
	
	public static boolean exiting = false;

	public static MusicPlayer musicPlayer = new MusicPlayer();
	
	private boolean sizeDirty = true;

	private int keyState = 0;
	/**
	 * Action bits that went from up to down during the latest frame, computed in run from keyState
	 * and prevKeyState.
	 */
	public int pressedNow = 0;
	/**
	 * Written by keyPressed and keyReleased on the event thread and emptied by run, always under
	 * the object's lock.
	 */
	private int pendingPressed = 0, pendingReleased = 0, prevKeyState = 0;
	/**
	 * pressedKeys latches each press until consumeKey or clearKeys removes it; heldKeys holds the
	 * keys currently down.
	 */
	public int pressedKeys = 0, heldKeys = 0;

	int leftLabelId = 0, rightLabelId = 0, pausedLeftLabelId, pausedRightLabelId;
	private int suspendedLeftLabelId, suspendedRightLabelId;
	String leftLabelText;
	String rightLabelText;
	int leftLabelWidth, rightLabelWidth;
	boolean musicStarted = false;
	private boolean musicPaused = false;
	boolean syncPromptPending = false;
	boolean resumeAfterPause = false;

	/**
	 * Negative until setMusicLevel gives a level; startMusic sets it back to -1 so a new track is
	 * not given the old volume.
	 */
	private int musicLevel = -1;

	public static String gameName = null;
	public static String versionString = null;

	private static int lskCode = -6, rskCode = -7;
	private static int upCode = -1, downCode = -2, leftCode = -3, rightCode = -4, fireCode = -5;
	/**
	 * A negative value turns the watchdog off, so it stays off until readAppProperties sets it.
	 */
	private static int watchdogMs = -1;
	private static long lastPaintMs = -1;

	public static boolean slowKeypress = false;
	private static boolean gameActionMode = false;

	public static boolean showMenuOption = false;
	public static boolean bonusEnabled = false;
	public static boolean demoMode = false;
	public static boolean extraA = false;
	private static String langCode, buyUrl;
	public static String upgradeText;

	public static boolean syncWarning = false;
	public static boolean soundEnabled = true, reducedSound = false, vibrationEnabled = true;
	private static boolean volumeEnabled = true;

	// Resource text
	private String[] textCache = new String[186];
	
	public boolean[] langEnabled;
	
	private static byte[] babbleBytes;
	
	/**
	 * Indexes langCodes and the columns of wordTable; loadBabble sets it.
	 */
	static byte langIndex = 0;

	private static DataInputStream babbleStream;
	
	private static String[] langCodes = {"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"};

	// Fixed, untranslated texts
	private static String[] fixedTexts = { 
		
		"(c) 2009", 
		"Acme Games", 
		"www.acmegames.example", 
		"/backstagepass2", 
		"(c) 2007 Example Entertainment Ltd.  Example Entertainment and Guitar Hero are registered trademarks of Example Entertainment Ltd.  All rights reserved.\nCovered by one or more of the following patents: U.S. Patent Nos. 5,739,457, 6,018,121, 6,369,313 and 6,835,887.\nAll Sample Instruments marks, logos, trade dress, guitar models, controller shapes and related rights provided pursuant to exclusive license from Sample Instruments Co.  All rights reserved.\nTM & (c) 2007-2009 Acme Games Ltd. All rights reserved.\n\nDeveloped by Placeholder Studio", 
		
		"\nDesign:\nAlan Porter\nBrian Ellis\n\nAssistant Design:\nColin Marsh\nDavid Hale\n\nLead Programmer:\nEric Lowe\n\nProgrammers:\nFrank Moss\nGeorge Reed\n\nLead Artist:\nHenry Wade\n\nArtist:\nIan Cole\n\nProject Manager:\nJack Dunn\n \nMusic:\nKevin Shaw\n\nMusic Supervisor:\nNina Brooks", 
		"\nwww.acmegames.example\n\nhelp@acmegames.example", 
		"v", 
		" (Demo)", 
		
};

	private static String[][] wordTable = {

			{ "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL" }, 

			{ "LOADING", "CHARGEMENT", "L\u00c4DT", "CARICAMENTO", "CARGANDO" }, 
			{ "Game Suspended", "Partie arr\u00eat\u00e9e", "Spiel unterbr.", "Partita sospesa", "Juego suspendido" }, 
			{ "Press Any Key", "Appuyer sur une touche", "Taste dr\u00fccken", "Premi un tasto", "Pulsa una tecla" }, 
			{ "To Continue", "pour continuer", "Fortsetzen", "per continuare", "para continuar" }, 

			{ "Tap Screen", "Toucher l'\u00e9cran", "Bildschirm ber\u00fchren", "Tocca lo schermo", "Toca la pantalla" }, 
			{ "SELECT", "S\u00c9LECT.", "W\u00c4HLEN", "SELEZ.", "ELEGIR" }, 
			{ "EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR" }, 
};

	public GameCanvas(MIDlet midlet) {
		FrameProfiler.allocate(16);
		GameCanvas.screenWidth = getWidth();
		GameCanvas.screenHeight = getHeight();

		this.midlet = midlet;

		state = -1;
		exiting = false;
		lastFrameMs = System.currentTimeMillis();
		
		resetKeys();
	}

	public void paint(Graphics g) {
		lastPaintMs = System.currentTimeMillis();
		
		g.setClip(0, 0, screenWidth, screenHeight);	

		// If active, draw the profiler report instead
		if (FrameProfiler.drawReport(g))
			return;
		
		// The first paint replaces the sizes with the canvas's own, including any set from
		// C2M-WIDTH and C2M-HEIGHT by readAppProperties. Painted, the game leaves initialising and
		// runs; once suspended, only a key resumes it.
		if (sizeDirty) {
			screenWidth = getWidth();
			screenHeight = getHeight();
			// Moving from -1 to 0 here is also what lets keyPressed accept keys, since it ignores
			// them while state is not 0.
			state = 0;
			
			sizeDirty = false;
		}

		// State 2 draws nothing; run turns it back into 0 on its next frame.
		if (state > 0) {								// Suspended
			if (state == 1) {
				g.setColor(0);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.fillRect(0, 0, screenWidth, screenHeight);

				final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				g.setColor(0xFFFFFF);
				g.setFont(font);
				final int lineHeight = font.getHeight();

				// Texts 11 and 12 come from wordTable rows 2 and 3; they sit one and a half line
				// heights above and below the centre.
				g.drawString(getText(11) , screenWidth / 2, (screenHeight / 2) - lineHeight - (lineHeight / 2), Graphics.HCENTER | Graphics.TOP);
				g.drawString(getText(12), screenWidth / 2, (screenHeight / 2) + lineHeight + (lineHeight / 2), Graphics.HCENTER | Graphics.TOP);
				
			}
		} else { 											// Running
			render(g);
		}
	}
	
	public abstract void render(Graphics g);

	public void run(){
		Thread currentThread = Thread.currentThread();

		while(currentThread == thread){

			// How much time passed?
			long currentTimeMillis = System.currentTimeMillis();
			// The first frame measures from the constructor's timestamp, so a slow start gives a
			// large first frameMs.
			frameMs = (int)(currentTimeMillis - lastFrameMs);
			lastFrameMs = currentTimeMillis;

			// Work out keys pressed since last check
			prevKeyState = keyState;

			// The key thread adds to the pending masks; merging and clearing them holds the same lock,
			// so a key that arrives meanwhile is not wiped.
			synchronized (this) {
				keyState |= pendingPressed;
				keyState &= ~pendingReleased;
				// Bits newly set this frame; e.g. prevKeyState 0x1000 and keyState 0x1020 give
				// pressedNow 0x20.
				pressedNow = keyState & ~prevKeyState;

				pendingPressed = 0;
				pendingReleased = 0;

				// Soft key actions are released again on the next frame
				if((keyState & 0x20000) > 0) {
					pendingReleased |= 0x20000;
				}
				if((keyState & 0x40000) > 0) {
					pendingReleased |= 0x40000;
				}
			}

			// A paint updates lastPaintMs, so this suspends the game when no paint has happened
			// for watchdogMs; setting lastPaintMs to -1 lets the check pass again on the next
			// frame, where hideNotify does nothing while already suspended.
			if (watchdogMs >= 0 && (System.currentTimeMillis() - lastPaintMs) >= watchdogMs) {
				lastPaintMs = -1;
				hideNotify();
			}

			if (state > 0) {
				// State 2 is set by a key press while suspended; resuming restores the soft-key
				// labels saved by hideNotify.
				if (state == 2) {
					state = 0;
					resumeTimeMs = System.currentTimeMillis();
					setSoftKeyLabels(suspendedLeftLabelId, suspendedRightLabelId);
				}

			} else {

				// Restart music a second after resuming
				if (resumeTimeMs != 0 && GameMenu.state != 156) {
					if (System.currentTimeMillis() - resumeTimeMs > 1000) {
						stopMusic(true);
						resumeMusic();

						resumeTimeMs = 0;
					}
				}

				update(frameMs);
				
				// Covers a canvas that was hidden without a hideNotify call reaching it.
				if (!isShown()) {
					hideNotify();
				}
			}

			// Render
			if(!exiting) {
				repaint();
				serviceRepaints();

				// Sleep efficiently
				try	{
					// Aims at one frame every 83 ms; e.g. if the frame's work took 30 ms the
					// thread sleeps 53 ms, and at 82 ms or more it only yields.
					long maxDelay = 83 - (System.currentTimeMillis() - lastFrameMs);

					if (maxDelay > 1) {
						Thread.sleep(maxDelay);
					} else {
						Thread.yield();
					}
				}catch(Exception ex){ }
			}

			// The loop ends after notifyDestroyed because thread no longer matches the current
			// thread.
			if(exiting) {
				if (soundEnabled) {
					musicPlayer.stopAll();
				}

				thread = null;
				midlet.notifyDestroyed();
			}
		}
	}

	public abstract void update(int frameMs);
	
	protected void hideNotify() {
		// Only a running game is suspended, so repeated calls keep the first saved labels.
		if ((state == 0) && !exiting) {
			state = 1;
			stopMusic(true);
			suspendedLeftLabelId = leftLabelId;
			suspendedRightLabelId = rightLabelId;
			setSoftKeyLabels(0, 0);
		}
	}

	/**
	 * Clears only the latched and held masks; the per-frame masks used by run stay as they are.
	 */
	final void clearKeys() {
		pressedKeys = 0;
		heldKeys = 0;
	}

	/**
	 * Returns true if any bit of key was latched and clears all of those bits; e.g.
	 * consumeKey(0x1000 | 32) with pressedKeys 32 returns true and leaves both bits clear.
	 */
	final boolean consumeKey(int key) {
		boolean result = (pressedKeys & key) != 0;
		pressedKeys &= ~key;
		
		return result;
	}
	
	final boolean isKeyDown(int key) {
		return ((heldKeys & key) != 0);
	}
	
	final void resetKeys() {
		// Also clears the pending masks, so a press not yet merged by run is lost.
		keyState = pressedNow = prevKeyState = pendingPressed = pendingReleased = 0;
		pressedKeys = 0;
		heldKeys = 0;
	}

	/**
	 * Maps a key code to one action bit: digits 0 to 9 to bits 0 to 9 (KEY_NUM5 gives 1 << 5 =
	 * 32), star 1024, pound 2048, fire 0x1000, up 0x2000, right 0x4000, down 0x8000, left 0x10000,
	 * left soft key 0x20000, right soft key 0x40000 and GAME_C 0x80000; unknown codes give 0.
	 */
	private int keyToAction(int keyCode) {
		int action = 0;

		if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
			action = 1 << (keyCode - Canvas.KEY_NUM0);
		} else if(keyCode == Canvas.KEY_POUND) {
			action = 2048;
		} else if(keyCode == Canvas.KEY_STAR) {
			action = 1024;
		}

		if (action != 0) {
			return action;
		}

		// Raw codes 2, 4, 5, 6 and 8 act as the matching digit keys
		if (keyCode == lskCode) {
			action = 0x20000;
		} else if (keyCode == rskCode) {
			action = 0x40000;
		} else if (keyCode == 2) {
			action = 4;
		} else if (keyCode == 6) {
			action = 64;
		} else if (keyCode == 8) {
			action = 256;
		} else if (keyCode == 4) {
			action = 16;
		} else if (keyCode == 5) {
			action = 32;
		}

		// A match on a direction or fire code replaces any action set above, so a descriptor code
		// that equals a soft-key or raw digit code acts as the direction.
		if (!gameActionMode) {
			if (keyCode == upCode) {
				action = 0x2000;
			} else if (keyCode == rightCode) {
				action = 0x4000;
			} else if (keyCode == downCode) {
				action = 0x8000;
			} else if (keyCode == leftCode) {
				action = 0x10000;
			} else if (keyCode == fireCode) {
				action = 0x1000;
			}
		} else {
			switch (getGameAction(keyCode)) {
				case Canvas.UP:
					action = 0x2000;
					break;
				case Canvas.LEFT:
					action = 0x10000;
					break;
				case Canvas.RIGHT:
					action = 0x4000;
					break;
				case Canvas.DOWN:
					action = 0x8000;
					break;
				case Canvas.FIRE:
					action = 0x1000;
					break;
				case Canvas.GAME_A:
					action = 0x20000;
					break;
				case Canvas.GAME_B:
					action = 0x40000;
					break;
				case Canvas.GAME_C:
					action = 0x80000;
					break;
				default:
					break;
			}

			// With game actions on, the descriptor's fire code still adds the fire bit to whatever
			// getGameAction returned.
			if (keyCode == fireCode) {
				action |= 0x1000;
			}
		}

		return action;
	}
		
	protected synchronized void keyPressed(int keyCode) {
		if (FrameProfiler.handleKey(keyCode)) {
			return;
		}
		
		// While suspended or hidden a key is not delivered; only a press on a shown, suspended
		// canvas moves state to 2, which run turns into a resume.
		if ((state > 0) || !isShown()) {
			if ((state == 1) && isShown()) {
				state = 2;
			}
			
			resetKeys();
			return;
		}

		int pressed;
		// A key whose action differs from all keys already recorded wipes the key state first, so
		// only one action is kept at a time; pressing the same single key again keeps it.
		if ((pressed = keyToAction(keyCode)) != (pendingPressed | pressedKeys | heldKeys)) {
			resetKeys();
		}
		
		pendingPressed |= pressed;
		pressedKeys |= pressed;
		heldKeys |= pressed;
	}

	protected synchronized void keyReleased(int keyCode){
		int pressed;
		
		// A release that does not match the recorded keys also wipes the key state before marking
		// the release.
		if ((pressed = keyToAction(keyCode)) != (pendingPressed | pressedKeys | heldKeys)) {
			resetKeys();
		}

		pendingReleased |= pressed;
		heldKeys &= ~pressed;
	}

	/**
	 * Label ids map to text ids id + 14, e.g. id 1 gives text 15 and id 2 gives text 16; an id of
	 * 0 or less shows a single space, and each change zeroes the stored width.
	 */
	public final void setSoftKeyLabels(int left, int right) {
		if (leftLabelId != left)
			setLeftLabel(left);

		if (rightLabelId != right) {
			rightLabelId = right;
			if (rightLabelId > 0)
				rightLabelText = getText(rightLabelId + 15 - 1);
			else
				rightLabelText = " ";
			rightLabelWidth = 0;
		}
	}

	public final void setLeftLabel(int labelId) {
		leftLabelId = labelId;
		if (leftLabelId > 0) leftLabelText = getText(leftLabelId + 15 - 1);
		else leftLabelText = " ";
		leftLabelWidth = 0;
	}

	final void startMusic() {
		if (!soundEnabled) return;

		// Start music
		if (!musicStarted) {
			musicStarted = true;
			musicPaused = resumeAfterPause = false;
			musicPlayer.play(0, true);
			musicLevel = -1;
		}
	}

	/**
	 * Pausing keeps musicStarted true so resumeMusic can restart the track; stopping clears it,
	 * which blocks resumeMusic.
	 */
	final void stopMusic(boolean toPause) {
		if (soundEnabled && musicStarted) {
			musicPlayer.stopMidi();
			
			if (!toPause) {
			musicStarted = false;
			}
			
			resumeAfterPause = true;
			musicPaused = true;
		}
	}

	final void resumeMusic() {
		// Restart if still paused
		if (soundEnabled && musicStarted && musicPaused) {
			musicStarted = false;
			startMusic();
		}
	}

	final void applyMusicLevel() {
		// Only levels above 0 are sent to the player, so a level of 0 or the -1 set by startMusic
		// changes nothing.
		if (soundEnabled && musicStarted && volumeEnabled && musicLevel > 0) {
			musicPlayer.setVolume(musicLevel);
		}
	}

	/**
	 * The rhythm phase's music level, 0 to 1000, changed: it is kept in musicLevel until the
	 * next startMusic and applied to the playing track.
	 */
	final void setMusicLevel(int level) {
		musicLevel = level;
		applyMusicLevel();
	}

	/**
	 * The rhythm phase is over, so resuming from a pause no longer needs the sync prompt.
	 */
	final void endRhythmPhase() {
		syncPromptPending = false;
	}

	/**
	 * Missing, empty or non-numeric values give defaultValue; e.g. " -21 " trims to -21.
	 */
	private int getIntProperty(String key, int defaultValue) {
		String intString;

		if ((intString = readProperty(key)) != null && !intString.equals("")) {
			try {
				defaultValue = Integer.parseInt(intString.trim());
			} catch (NumberFormatException ex) {
			}
		}

		return defaultValue;
	}

	public final void readAppProperties() {
		// Read settings from the application descriptor
		
		// Essential
		gameName = readProperty("MIDlet-Name");
		readProperty("MIDlet-Vendor");

		// Display info
		screenWidth = getIntProperty("C2M-WIDTH", screenWidth);
		screenHeight = getIntProperty("C2M-HEIGHT", screenHeight);
		
		// Key overrides
		lskCode = getIntProperty("C2M-LSK", lskCode);
		rskCode = getIntProperty("C2M-RSK", rskCode);
		upCode = getIntProperty("C2M-UP", upCode);
		downCode = getIntProperty("C2M-DOWN", downCode);
		leftCode = getIntProperty("C2M-LEFT", leftCode);
		rightCode = getIntProperty("C2M-RIGHT", rightCode);
		fireCode = getIntProperty("C2M-FIRE", fireCode);
		
		// Watchdog
		watchdogMs = 1500;
		// The default is 1500 ms when the property is absent or not a number.
		watchdogMs = getIntProperty("C2M-WATCHDOG", watchdogMs);
		
		// Load whether we should slow down lagging keypresses
		slowKeypress = readProperty("C2M-SLOW-KEYPRESS").equals("true");
		
		// Whether keys are mapped through game actions
		gameActionMode = readProperty("C2M-GAME-ACTION").equals("true");
		
		// Show sync warning?
		String syncNode = readProperty("C2M-SYNC-WARNING");
		// Any value other than exactly "true" or "false" keeps syncWarning as it was.
		if (syncNode.equals("true"))
			syncWarning = true;
		else if (syncNode.equals("false"))
			syncWarning = false;
		
		// Use QWERTY?
		readProperty("C2M-QWERTY");
		
		// Sound, volume and vibration stay on unless the property is exactly "false"; reduced
		// sound needs exactly "true".
		soundEnabled = !readProperty("C2M-SOUND").equals("false");
		volumeEnabled = !readProperty("C2M-VOLUME").equals("false");
		vibrationEnabled = !readProperty("C2M-VIBRATION").equals("false");
		reducedSound = readProperty("C2M-REDUCED-SOUND").equals("true");
		readProperty("C2M-SERIAL");
	}
	
	public final void initDemoInfo() {
		
		// Buy URL?
		langCode = langCodes[langIndex];
		
		// Demo?
		demoMode = true;
		String demoNode = readProperty("C2M-Demo");
		// Demo mode stays on unless the trimmed property's hash equals this fixed value.
		if (demoNode != null && demoNode.trim().hashCode() == -304190596)
			demoMode = false;	// !! secret code
		
		if (demoMode) {
			extraA = hasBuyUrl();
			upgradeText = buyLabelFor(48);
		}
		
		// Or full with optional buy option?
		if (!demoMode && hasBuyUrl()) {
			
			// Read without readProperty, so the value is not unescaped; the lowercase search finds
			// "menu" and "exit" in any case and anywhere in the text.
			String buyNode = midlet.getAppProperty("C2M-BuySetup");
			if (buyNode != null) {
				buyNode = buyNode.toLowerCase();
				if (buyNode.indexOf("menu") >= 0)
					showMenuOption = true;
				if (buyNode.indexOf("exit") >= 0)
					bonusEnabled = true;
			}
			
			upgradeText = buyLabelFor(49);
		}
		
		// Init version string
		versionString = getText(7) + ": " + readProperty("MIDlet-Version");
		if (demoMode)
			versionString += getText(8);
	}
	
	private boolean hasBuyUrl() {
		// Also stores the URL that openBuyUrl later opens; e.g. langIndex 1 reads C2M-URL-fr-FR.
		buyUrl = readProperty("C2M-URL-" + langCode);	// Is it for this lang?
		return (buyUrl.length() > 0);
	}
	
	private String buyLabelFor(int textIndex) {
		// Label
		String label = readProperty("C2M-Label-" + langCode);
		if (label.length() > 0) {
			// A descriptor label longer than 16 characters is cut to its first 16; an empty one
			// falls back to the given text id.
			if (label.length() > 16)
				label = label.substring(0, 16);
		} else {
			label = getText(textIndex);
		}
		
		return label;
	}
	
	public final boolean openBuyUrl() {
		boolean res = false;
		
		if (soundEnabled) {
			musicPlayer.stopAll();
			musicPlayer.stopMidi();
		}
		
		try {
			// Connect with browser
			res = midlet.platformRequest(buyUrl);
		}
		catch (Exception ex) {
		}
		
		return res;
	}
	
	private String readProperty(String key) {
		String prop;

		if ((prop = midlet.getAppProperty(key)) == null)
			prop = "";
		
		// Do we have unicode escape chars? Eg "\u2013"
		if (prop.length() > 0) {
			String unicode = "\\u";
			if (prop.indexOf(unicode) >= 0) {
				StringBuffer buf = new StringBuffer(prop);
				char[] ch = new char[4];
				
				int i = 0;
				do {
					// i now points just past the character checked, so a backslash followed by 'u'
					// leaves i on the 'u'.
					if (buf.charAt(i++) != '\\' || buf.charAt(i) != 'u')
						continue;
					
					// Found one, let's do 4 chars here
					buf.getChars(i + 1, i + 5, ch, 0);
					buf.setCharAt(i - 1, (char)Integer.parseInt(new String(ch), 16));
					buf.delete(i, i + 5);
					
				} while(i < buf.length());
				
				prop = buf.toString();
			}
		}
		
		return prop;
	}
	
	public final String getText(int id) {
		// Get text from babbleland
		
		if (textCache[id] == null) {
			// Ids 9 and 15 are looked up on every call, so their text follows the current
			// langIndex; every other result is cached, with null, "null" and "NULL" stored as an
			// empty string.
			if (id != 9 && id != 15) {
				textCache[id] = lookupWord(id);

				if (textCache[id] == null || textCache[id].equals("null") || textCache[id].equals("NULL"))
					textCache[id] = "";

				return textCache[id];
			} else {
				// Not cached
				return lookupWord(id);
			}
		} else {
			return textCache[id];
		}		
	}
	
	final int selectLanguage()
	{
		// Langs
		langEnabled = new boolean[langCodes.length];
		int langCount = 0, single = -1;
        String langList;
		
		if ((langList = midlet.getAppProperty("C2M-LangList")) != null) {
			for (int i = 0; i < langCodes.length; ++i) {
				// A plain substring search, so "en-GB,de-DE" enables indexes 0 and 2, counts two
				// and returns -1.
				if (langList.indexOf(langCodes[i]) >= 0) {
					langEnabled[i] = true;
					single = i;
					++langCount;
				}
			}
		}
		
		if (langCount == 1) {
			return single;
		} else {
			// An absent list or one naming no known language enables all five languages.
			if (langCount == 0) {
				for (int i = 0; i < langCodes.length; ++i)
					langEnabled[i] = true;
			}
			return -1;
		}
	}

	private static int detectLanguage(String tryThis) {
		// Try to match to our list of languages
		String currentLang = null;
		int match = -1;
		
		try {
			// The locale read may fail or be absent; both leave match at -1.
			currentLang = System.getProperty("microedition.locale");
		} catch(Exception ex) { }
		
		if (currentLang != null) {
			// Exact match?
			for (int i = 0; i < langCodes.length; ++i) {
				// Case insensitive, can't use equalsIgnoreCase in J2ME
				if (langCodes[i].toLowerCase().compareTo(currentLang.toLowerCase()) == 0) {
					match = i;
					break;
				}
			}
			
			// No to exact, trying language code, eg "en", "de", "fr", ...
			if (match == -1) {
				for (int i = 0; i < langCodes.length; ++i) {
					// Case insensitive, can't use equalsIgnoreCase in J2ME
					if (langCodes[i].toLowerCase().substring(0, 2).compareTo(
							currentLang.toLowerCase().substring(0, 2)) == 0) {
						// Bit 0x8000 marks a match on language code only; e.g. "de-AT" matches
						// index 2 and returns 0x8002, which loadBabble masks back to 2.
						match = i | 0x8000;
						break;
					}
				}
			}
		}
		
		return match;
	}
	
	public static void loadBabble(String langName, String infoFile, int match) {
		// Load complete lang file
		InputStream source = null;
		int fileSize = 0;
		
		try
		{
			// Get the language in use
			if (match < 0) {
				// Without a usable locale, English at index 0 is used.
				match = detectLanguage(null);
				if (match == -1) {
					match = 0;
				}
			}
			langIndex = (byte)(match & 0x7fff);
			
			// E.g. with langName "lang" and German the resource is "lang.de-DE".
			source = Runtime.getRuntime().getClass().getResourceAsStream(langName + "." + langCodes[langIndex]);

			DataInputStream babbleIn = new DataInputStream(source);
			// The file starts with a 4-byte length; only the bytes after it are kept, so all later
			// offsets count from the first byte after that length.
			fileSize = babbleIn.readInt();
			babbleBytes = new byte[fileSize];
			
			int i = 0;
			do {
				// read may return fewer bytes than asked, so the loop continues until the buffer
				// is full.
				i += babbleIn.read(babbleBytes, i, fileSize - i);
			} while (i < fileSize);
		}
		catch (IOException e){
			System.out.println("ERROR: Couldn't load babble file." + e);
		}
		finally {
			try {
				if (source != null) {
					source.close();
				}
			} catch (IOException e) {
			}
		}
		
		// Built even when loading failed, because the stream is created outside the try block.
		babbleStream = new DataInputStream(new ByteArrayInputStream(babbleBytes));
	}
	
	private static String lookupWord(int wordID) {
		int offset;
		
		try {
			if (wordID <= 8) {	// English-only
				return fixedTexts[wordID];
			}
			else if (wordID <= 16) {
				return wordTable[wordID - 9][langIndex];
			}
			else {
				// Babble?
				wordID -= 17;

				// Spin to index: 4 bytes per index entry
				babbleStream.reset();
				// E.g. id 20 becomes entry 3, whose offset is read from bytes 12 to 15.
				babbleStream.skip(wordID << 2);

				// Read from babblefile
				offset = babbleStream.readInt();
				
				// Seek to line -- add 2 bytes for the missing UTF length while we're at it
				babbleStream.skip(offset);
				babbleStream.skip(2);
				
				return babbleStream.readUTF();
			}
		} catch (IOException e){
			// A null result becomes an empty string through getText, which caches it for ids other
			// than 9 and 15.
			System.out.println("Couldn't find word " + wordID + " " + e);
			return null;
		}
	}
}

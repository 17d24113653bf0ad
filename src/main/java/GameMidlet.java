import javax.microedition.midlet.MIDlet;

/**
 * The start class: creates the one GameMenu, whose constructor shows it and starts the game loop.
 */
public final class GameMidlet extends MIDlet {

	private GameMenu menu;

	protected void startApp() {
		if (menu == null) {
			menu = new GameMenu(this);
		}
	}

	// Suspends the game as when the canvas is hidden; a key press resumes it.
	protected void pauseApp() {
		if (menu != null) {
			menu.hideNotify();
		}
	}

	// Ends the game loop and stops all sound, as the game's own exit does.
	protected void destroyApp(boolean unconditional) {
		if (menu != null) {
			menu.thread = null;
			GameCanvas.musicPlayer.stopAll();
		}
	}
}

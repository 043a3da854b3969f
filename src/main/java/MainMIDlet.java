import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {
	public GameView canvas = null;

	public void pauseApp() {
		canvas.hideNotify();
	}

	public void startApp() throws MIDletStateChangeException {
		// startApp also runs after a pause, so the view is built once and reused, keeping game
		// state across pauses. It is made current once: setting it again after a pause makes
		// some handsets hide it once more, which would stop the game loop.
		if (canvas == null) {
			canvas = new GameView(this);
			Display.getDisplay(this).setCurrent(canvas);
		}
		canvas.showNotify();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		canvas = null;
		SoundManager.stopCurrent();
		GameView.logError("destroyApp");
	}

}

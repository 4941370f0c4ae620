/*
 * Runs the MIDlet lifecycle: the first startApp builds the game canvas and later ones resume it,
 * pauseApp hides it, and destroyApp or fail clear running.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	public static Main midlet;
	public static boolean running;

	public void startApp() {
		if (midlet == null) {
			midlet = this;
			running = true;
			try {
				new GameCanvas(this);
			} catch (Exception ex) {
				fail();
			}
		} else {
			GameCanvas.instance.showNotify();
		}
	}

	public void pauseApp() {
		GameCanvas.instance.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		running = false;
	}

	public static void fail() {
		running = false;
	}
}

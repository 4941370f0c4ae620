/*
 * Full-screen canvas that runs the game loop. The constructor loads text and assets, then starts a
 * thread whose run loop calls tick about every 40 ms until Main.running clears. tick advances the
 * current Assets screen and repaints it; while the game is paused it instead blinks a resume
 * prompt that any key dismisses. Key events are folded into the shared static keyState bitmask,
 * and hideNotify and showNotify stop and resume music around visibility changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance;
	public static long gameTime;
	public static int screenWidth;
	public static int screenHeight;
	public static int keyState = 0;
	public Display display;
	public Assets currentScreen;
	public static String loadingText = "";
	public static boolean visible = true;
	public static boolean paused = false;
	public static boolean pauseOnHide = true;
	public static long lastBlink;
	public static boolean blinkOn;
	public static boolean resized;

	/**
	 * Order matters here: Text must be loaded before initLabels and before the loading string is
	 * read, and Assets.canvas and the screen size are set before Assets.setup runs; the loop
	 * thread starts last.
	 */
	public GameCanvas(MIDlet midlet) throws Exception {
		instance = this;
		Sprite.probeMidi();
		Text.load("/lang.dat");
		Sprite.initLabels();
		loadingText = Text.get(130);
		this.display = Display.getDisplay(midlet);
		Assets.canvas = this;
		this.display.setCurrent(this);
		gameTime = System.currentTimeMillis();
		screenWidth = getWidth();
		screenHeight = getHeight();
		Assets.setup();
		setFullScreenMode(true);
		new Thread(this).start();
	}

	public void refresh() {
		repaint();
		serviceRepaints();
	}

	public void paint(Graphics g) {
		try {
			if (Main.midlet == null) {
				return;
			}
			g.setClip(0, 0, getWidth(), getHeight());
			if (paused) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// Centring uses (screen - sprite) >> 1 because subtraction binds tighter than
				// shift, so a 240-wide screen and a 100-wide sprite give x = 70. Without frame
				// group 72, the localized text is drawn instead.
				if ((Sprite.spriteGroups != null) && (Sprite.spriteGroups[72] != null)) {
					Sprite sprite = Sprite.spriteGroups[72][0];
					if (blinkOn) {
						sprite.paint(g, screenWidth - sprite.width >> 1, screenHeight - sprite.height >> 1);
					}
					return;
				}
				g.setColor(-1);
				String text = Text.get(230);
				if (blinkOn) {
					g.drawString(text, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
				}
				return;
			}
			if (this.currentScreen != null) {
				try {
					this.currentScreen.render(g);
				} catch (Exception ex) {
				}
			} else if (screenWidth != 0) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(-1);
				g.setFont(Assets.font);
				g.drawString(loadingText, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Maps a key to one keyState bit. Number and soft keys are checked before game actions, so
	 * KEY_NUM2 and UP both give 2. Direction and unmapped keys also clear every held bit except
	 * 32, on press and on release alike, because both handlers call this. Unmapped keys return
	 * 32768, and an exception returns 0.
	 */
	public int mapKey(int key) {
		try {
			switch (key) {
			case KEY_NUM2:
				return 2;
			case KEY_NUM4:
				return 8;
			case KEY_NUM6:
				return 16;
			case KEY_NUM8:
				return 4;
			case KEY_NUM1:
				return 256;
			case KEY_NUM3:
				return 512;
			case KEY_NUM7:
				return 1024;
			case KEY_NUM9:
				return 2048;
			case KEY_STAR:
				return 4096;
			case KEY_NUM5:
				return 32;
			case KEY_POUND:
				return 8192;
			case -7:
				return 128;
			case -6:
				return 64;
			}
			switch (getGameAction(key)) {
			case UP:
				keyState &= 32;
				return 2;
			case DOWN:
				keyState &= 32;
				return 4;
			case RIGHT:
				keyState &= 32;
				return 16;
			case LEFT:
				keyState &= 32;
				return 8;
			case FIRE:
				return 32;
			}
			keyState &= 32;
			return 32768;
		} catch (Exception ex) {
		}
		return 0;
	}

	public void keyPressed(int key) {
		keyState |= mapKey(key);
	}

	public void keyReleased(int key) {
		keyState &= ~mapKey(key);
	}

	/**
	 * Clearing pauseOnHide first stops the hideNotify caused by showing the text box from pausing
	 * the game; showCanvas sets it back once the canvas is current again.
	 */
	public void showTextBox(TextBox textBox) {
		pauseOnHide = false;
		this.display.setCurrent(textBox);
		refresh();
	}

	public void showCanvas() {
		this.display.setCurrent(this);
		refresh();
		pauseOnHide = true;
	}

	public void showNotify() {
		if (!paused) {
			Sprite.resumeMusic();
		}
		visible = true;
	}

	public void hideNotify() {
		Sprite.stopMusic();
		if (this.currentScreen != null) {
			this.currentScreen.onHide();
		}
		visible = false;
		// Whether hiding pauses the game depends on pauseOnHide, which showTextBox and showCanvas
		// set.
		paused = pauseOnHide;
	}

	public void tick() {
		long now = System.currentTimeMillis();
		// blinkOn toggles at most once per tick, and only after more than 200 ms have passed; it
		// drives the paused prompt.
		if (now - lastBlink > 200L) {
			lastBlink = now;
			blinkOn = !blinkOn;
		}
		if (paused) {
			if (visible) {
				// Any held key resumes play, and keyState is cleared so that the same press is not
				// also handled as game input.
				if (keyState != 0) {
					keyState = 0;
					paused = false;
					Sprite.resumeMusic();
				}
				refresh();
			}
			return;
		}
		if (Runtime.getRuntime().freeMemory() < 4000L) {
			System.gc();
		}
		if ((this.currentScreen != null) && (visible)) {
			this.currentScreen.update();
			refresh();
		}
	}

	public void sizeChanged(int w, int h) {
		if (!resized) {
			resized = true;
		}
	}

	public void run() {
		if (!Main.running) {
			Sprite.stopMusic();
			Main.midlet.notifyDestroyed();
			return;
		}
		screenWidth = getWidth();
		screenHeight = getHeight();
		this.currentScreen = new Assets((byte) -2);
		while (Main.running) {
			try {
				long frameStart = System.currentTimeMillis();
				tick();
				// gameTime advances by a fixed 40 per frame rather than by wall-clock time, so
				// slow frames stretch game time.
				gameTime += 40L;
				long frameTime = System.currentTimeMillis() - frameStart;
				// Sleeps out the rest of a 40 ms frame and then 5 ms more regardless. For example,
				// a 15 ms tick is followed by 25 + 5 ms of sleep.
				if (frameTime < 40L) {
					try {
						Thread.sleep(40L - frameTime);
					} catch (Exception ex) {
					}
				}
				Thread.sleep(5L);
			} catch (Exception ex) {
			}
		}
		Sprite.stopMusic();
		Main.midlet.notifyDestroyed();
	}

}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance;
	public static long startTime;
	public static int screenWidth;
	public static int screenHeight;
	public static int keyState = 0;
	public Display display;
	public Assets currentScreen;
	public static String loadingText = "";
	public static boolean visible = true;
	public static boolean paused = false;
	public static boolean canResume = true;
	public static long lastBlink;
	public static boolean blinkOn;
	public static boolean resized;

	public GameCanvas(MIDlet midlet) throws Exception {
		instance = this;
		Sprite.probeMidi();
		Text.load("/lang.dat");
		Sprite.initLabels();
		loadingText = Text.get(130);
		this.display = Display.getDisplay(midlet);
		Assets.canvas = this;
		this.display.setCurrent(this);
		startTime = System.currentTimeMillis();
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
					g.drawString(text, screenWidth >> 1, screenHeight >> 1, 1 | 0x10);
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
				g.drawString(loadingText, screenWidth >> 1, screenHeight >> 1, 1 | 0x10);
			}
		} catch (Exception ex) {
		}
	}

	public int mapKey(int key) {
		try {
			switch (key) {
			case 50:
				return 2;
			case 52:
				return 8;
			case 54:
				return 16;
			case 56:
				return 4;
			case 49:
				return 256;
			case 51:
				return 512;
			case 55:
				return 1024;
			case 57:
				return 2048;
			case 42:
				return 4096;
			case 53:
				return 32;
			case 35:
				return 8192;
			case -7:
				return 128;
			case -6:
				return 64;
			}
			switch (getGameAction(key)) {
			case 1:
				keyState &= 32;
				return 2;
			case 6:
				keyState &= 32;
				return 4;
			case 5:
				keyState &= 32;
				return 16;
			case 2:
				keyState &= 32;
				return 8;
			case 8:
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

	public void showTextBox(TextBox textBox) {
		canResume = false;
		this.display.setCurrent(textBox);
		refresh();
	}

	public void showCanvas() {
		this.display.setCurrent(this);
		refresh();
		canResume = true;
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
		paused = canResume;
	}

	public void tick() {
		long now = System.currentTimeMillis();
		if (now - lastBlink > 200L) {
			lastBlink = now;
			blinkOn = !blinkOn;
		}
		if (paused) {
			if (visible) {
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
				startTime += 40L;
				long frameTime = System.currentTimeMillis() - frameStart;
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

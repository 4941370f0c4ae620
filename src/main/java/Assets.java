/*
 * Runs the game's one screen through loading, help and levels: update advances loading or acts on
 * pressed keys, and render draws the current state. Every change goes through show, which sets the
 * level, restarts music and installs a new Assets as the canvas's screen. Key bits 32, 64 and 128
 * match fire, left soft and right soft in the tests.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// The game's screen. Its state: -2 loading, -1 help, 0 to 3 the level played.
public class Assets implements CommandListener {
	public static GameCanvas canvas;
	public static Font font;
	public static int loadCount;
	/**
	 * Render shows loadCount * 100 / loadTotal percent, so loadTotal must be nonzero: 47 of 101 is
	 * 46%.
	 */
	public static int loadTotal;
	public static String currentSheetName;
	public byte state;
	public long enteredAt;

	public Assets(byte state) {
		this.state = state;
		this.enteredAt = GameCanvas.gameTime;
	}

	public static void setup() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static Image loadImage(String name) throws Exception {
		return Image.createImage("/" + name);
	}

	public static InputStream openResource(String name) {
		return Assets.class.getResourceAsStream("/" + name);
	}

	/**
	 * Reads one byte at a time until -1; a missing resource yields a null stream, so the first
	 * read throws.
	 */
	public static byte[] readBytes(String name) throws Exception {
		InputStream input = openResource(name);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		for (int b = input.read(); b != -1; b = input.read()) {
			output.write(b);
		}
		input.close();
		return output.toByteArray();
	}

	public static void prepare(int size) {
		loadTotal = size;
	}

	public static void init() {
		loadCount = 0;
	}

	/**
	 * Levels 0 to 3 set the level and rebuild sprites, ignoring failures so the switch still
	 * happens.
	 */
	private static void show(int state) {
		if (state >= 0) {
			GameState.levelIndex = state;
			try {
				Sprite.setupForLevel();
			} catch (Exception ex) {
			}
		}
		Sprite.stopMusic();
		Sprite.playTrack(state);
		canvas.currentScreen = new Assets((byte) state);
	}

	public void update() {
		if (this.state == -2) {
			try {
				// 95 sprites, then 6 music tracks
				Sprite.loadIndex(95 + 6);
			} catch (Exception ex) {
				Main.fail();
			}
			// One sprite per call lets progress be drawn between calls; at 95 the rest loads at
			// once.
			if (loadCount < 95) {
				Sprite.loadSprite(loadCount);
			} else {
				Sprite.loadAll();
				Sprite.loadMusic();
				show(-1);
			}
			// Keys pressed while loading stay in keyState for the help screen's first update.
			return;
		}
		int keys = GameCanvas.keyState;
		GameCanvas.keyState = 0;
		if (this.state >= 0) {
			if ((keys & 32) != 0) {
				// Wraps after the last level: (3 + 1) % 4 = 0.
				show((GameState.levelIndex + 1) % 4);
			} else if ((keys & 64) != 0) {
				show(-1);
			}
		} else if ((keys & 32) != 0) {
			// Replays the last level, 0 before any was played.
			show(GameState.levelIndex);
		} else if ((keys & 64) != 0) {
			TextBox box = new TextBox(Text.get(262), GameState.playerName, 16, TextField.ANY);
			box.addCommand(new Command(Text.get(263), Command.OK, 1));
			box.setCommandListener(this);
			canvas.showTextBox(box);
		} else if ((keys & 128) != 0) {
			Main.running = false;
		}
	}

	/**
	 * Only the name box uses this listener, so any command saves its text.
	 */
	public void commandAction(Command command, Displayable displayable) {
		GameState.playerName = ((TextBox) displayable).getString();
		canvas.showCanvas();
	}

	public void render(Graphics g) {
		int w = GameCanvas.screenWidth;
		int h = GameCanvas.screenHeight;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setColor(-1);
		g.setFont(font);
		if (this.state == -2) {
			g.drawString(GameCanvas.loadingText, w >> 1, h >> 1, Graphics.HCENTER | Graphics.TOP);
			g.drawString(loadCount * 100 / loadTotal + "%", w >> 1, (h >> 1) + font.getHeight(),
					Graphics.HCENTER | Graphics.TOP);
		} else if (this.state == -1) {
			Sprite.cursorSprite.paint(g, 2, 2);
			String text = Sprite.helpText;
			int x = Sprite.cursorSprite.width + 4;
			int y = 2;
			int lineStart = 0;
			int lastSpace = 0;
			// Greedy wrap: i runs one past the end so the last word counts; when the text since
			// lineStart exceeds w - x, the line breaks at the previous space, while a lone
			// overlong word stays whole.
			for (int i = 0; i <= text.length(); i++) {
				if (i == text.length() || text.charAt(i) == ' ') {
					if (font.substringWidth(text, lineStart, i - lineStart) > w - x && lastSpace > lineStart) {
						g.drawString(text.substring(lineStart, lastSpace), x, y, 20);
						y += font.getHeight();
						lineStart = lastSpace + 1;
					}
					lastSpace = i;
				}
			}
			g.drawString(text.substring(lineStart), x, y, 20);
		} else {
			long played = GameCanvas.gameTime - this.enteredAt;
			// The frame advances every 40 ms and loops: 1000 ms shows frame 25 modulo the count.
			Sprite.frameSprites[(int) (played / 40 % Sprite.frameSprites.length)].paintWithOverlay(g, 0, 0);
			Sprite.endSprite.paint(g, w - Sprite.endSprite.width, Sprite.topHeight);
			if (Sprite.startSprite != null) {
				Sprite.startSprite.paint(g, 0, Sprite.pageOffset);
			}
			Sprite.mainSprites[0].paint(g, w / 4, h >> 1);
			Sprite.altSprites[0].paint(g, w * 3 / 4, h >> 1);
			int seconds = (int) (played / 1000);
			// m:ss with padded seconds: 65 s reads 1:05.
			Sprite.drawNumber(g, seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, (w >> 1) - 10, 2, 4);
			Sprite.drawNumber(g, "" + Sprite.targetScore, (w >> 1) - 10, 12, 3);
			g.drawString(GameState.playerName, w >> 1, h - 40, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Drops keys pressed before hiding.
	 */
	public void onHide() {
		GameCanvas.keyState = 0;
	}
}

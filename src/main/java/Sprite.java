/*
 * Holds drawable image frames and the MIDI music players. loadIndex reads a table of 95 sprite
 * entries from a data resource, and loadSprite slices each named image into a grid of frames, then
 * appends derived frames that are either flipped copies or overlay pairs. loadAll does this for
 * every entry, builds two recoloured copies of entry 12 and then discards the table. Frames are
 * drawn with paint or paintWithOverlay, digits with drawNumber, and setupForLevel picks per-level
 * sprites from spriteGroups. The music methods share currentPlayer, currentTrack and playing to
 * start, loop and stop prefetched players.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sprite {

	public static boolean soundEnabled = true;
	public static byte defaultFlags = 18;
	public static Sprite[] mainSprites;
	public static Sprite[] altSprites;
	public Image image;
	public Image overlayImage;
	public int width;
	public int height;
	public int offsetX;
	public int overlayOffsetX;
	public int offsetY;
	public int overlayOffsetY;
	public boolean clipped = false;
	public boolean overlayClipped = false;
	/**
	 * Indexed by a frame's flip byte to get the transform passed to drawRegion; flips combine by
	 * OR in the copying constructor.
	 */
	public static final int[] flipTable = { 0, 2, 1, 3, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 5 };
	public byte flip = 0;
	public byte overlayFlip = 0;
	/**
	 * One frame array per index entry, filled lazily by loadSprite; null until loadIndex runs.
	 */
	public static Sprite[][] spriteGroups = null;
	private static String[] spriteNames = null;
	private static byte[][][] spriteLinks = null;
	/**
	 * Three bytes per entry: frame width, frame height, and the number of derived frames that
	 * follow the grid.
	 */
	private static byte[] spriteInfo = null;
	public static byte mode = 2;
	public static byte sizeMode = 2;
	public static int targetScore;
	public static int topHeight;
	public static int pageOffset;
	public static Sprite barSprite;
	public static Sprite startSprite;
	public static Sprite endSprite;
	public static Sprite cursorSprite;
	public static Sprite[] frameSprites;
	public static byte loopFlag = 0;
	private static Player[] midiPlayers;
	private static Player currentPlayer;
	public static int currentTrack = -1;
	public static boolean playing;
	public static boolean muted;
	public static String helpText;

	public static void warmUp() {
	}

	// Recolours entries of the PNG palette (PLTE chunk), fixes up the chunk CRC and
	// builds a sprite set sharing the recoloured image.
	private static final void loadSheet(byte[] sourceData, boolean primarySheet) {
		int spriteCount = spriteGroups[12].length;
		Sprite[] sprites = new Sprite[spriteCount];
		byte[] work = new byte[sourceData.length];
		System.arraycopy(sourceData, 0, work, 0, sourceData.length);
		// If no PLTE type bytes are found, the scan keeps 37 as the type position.
		int chunkPos = 37;
		for (int i = 0; i < work.length - 4; i++) {
			if (work[i] == 80 && work[(i + 1)] == 76 && work[(i + 2)] == 84 && work[(i + 3)] == 69) {
				chunkPos = i;
				break;
			}
		}
		// The 4-byte big-endian chunk length sits just before the type bytes. It is read here, and
		// the position then moves forward to the type.
		chunkPos -= 4;
		int paletteLength = (work[chunkPos] & 0xFF) << 24 | (work[(chunkPos + 1)] & 0xFF) << 16
				| (work[(chunkPos + 2)] & 0xFF) << 8 | work[(chunkPos + 3)] & 0xFF;
		chunkPos += 4;
		int crc = -1;
		// The chunk CRC covers the type bytes and then the data, so the type is fed in before the
		// palette.
		for (int i = 0; i < 4; i++) {
			crc = crc32Update(work[(chunkPos + i)], crc);
		}
		chunkPos += 4;
		int paletteStart = chunkPos;
		// Each palette entry is 3 bytes. Two exact colours are replaced with a set chosen by
		// primarySheet, and every byte, changed or not, goes into the CRC.
		for (int i = paletteStart; i < paletteStart + paletteLength; i += 3) {
			int r = work[i] & 0xFF;
			int g = work[(i + 1)] & 0xFF;
			int b = work[(i + 2)] & 0xFF;
			if (r == 0 && g == 88 && b == 38) {
				if (primarySheet) {
					work[i] = 6;
					work[(i + 1)] = 105;
					work[(i + 2)] = -78;
				} else {
					work[i] = -44;
					work[(i + 1)] = 0;
					work[(i + 2)] = 23;
				}
			}
			if (r == 0 && g == 56 && b == 24) {
				if (primarySheet) {
					work[i] = 6;
					work[(i + 1)] = 55;
					work[(i + 2)] = -128;
				} else {
					work[i] = -54;
					work[(i + 1)] = 0;
					work[(i + 2)] = 33;
				}
			}
			crc = crc32Update(work[i], crc);
			crc = crc32Update(work[(i + 1)], crc);
			crc = crc32Update(work[(i + 2)], crc);
		}
		// The CRC is complemented and stored big-endian right after the data, where PNG keeps the
		// chunk CRC, so it matches the edited palette.
		crc = ~crc;
		chunkPos += paletteLength;
		work[chunkPos] = ((byte) (crc >> 24));
		work[(chunkPos + 1)] = ((byte) (crc >> 16));
		work[(chunkPos + 2)] = ((byte) (crc >> 8));
		work[(chunkPos + 3)] = ((byte) crc);
		Image sheetImage = Image.createImage(work, 0, work.length);
		// Each copy keeps its frame rectangle from entry 12 but points at the recoloured image, so
		// all of them share one Image.
		for (int i = 0; i < spriteCount; i++) {
			sprites[i] = new Sprite(spriteGroups[12][i]);
			sprites[i].image = sheetImage;
		}
		work = null;
		if (primarySheet) {
			mainSprites = sprites;
		} else {
			altSprites = sprites;
		}
	}

	/**
	 * Processes one byte of reflected CRC-32 with polynomial 0xEDB88320, as used by PNG. Callers
	 * start from -1 and complement the final value.
	 */
	private static int crc32Update(byte data, int crc) {
		int value = crc ^ data & 0xFF;
		for (int i = 0; i < 8; i++) {
			if ((value & 0x1) != 0) {
				value = value >>> 1 ^ 0xEDB88320;
			} else {
				value >>>= 1;
			}
		}
		return value;
	}

	/**
	 * Any load failure calls Main.fail and leaves image null.
	 */
	public Sprite(String name) {
		try {
			this.image = Assets.loadImage(name);
			this.width = this.image.getWidth();
			this.height = this.image.getHeight();
		} catch (Exception ex) {
			Main.fail();
		}
	}

	/**
	 * Shares the source's image and overlay; flipMode is ORed into the source's flip.
	 */
	public Sprite(Sprite source, byte flipMode) {
		this.image = source.image;
		this.width = source.width;
		this.height = source.height;
		this.offsetX = source.offsetX;
		this.offsetY = source.offsetY;
		this.clipped = source.clipped;
		this.overlayImage = source.overlayImage;
		this.overlayOffsetX = source.overlayOffsetX;
		this.overlayOffsetY = source.overlayOffsetY;
		this.overlayClipped = source.overlayClipped;
		this.flip = ((byte) (source.flip | flipMode));
	}

	/**
	 * Builds a clipped frame: the window of the source image at (offsetX, offsetY) with the given
	 * size. Flip and overlay stay unset.
	 */
	public Sprite(Sprite source, int offsetX, int offsetY, int frameWidth, int frameHeight) {
		this.image = source.image;
		this.width = frameWidth;
		this.height = frameHeight;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.clipped = true;
	}

	/**
	 * A clipped frame intersects the clip with its rectangle at (x, y), draws the whole image
	 * shifted so the frame lands there, then restores the clip. A flipped frame uses drawRegion
	 * instead. Anchor 20 is TOP | LEFT.
	 */
	public void paint(Graphics g, int x, int y) {
		if (this.clipped) {
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			g.clipRect(x, y, Math.min(x + this.width, cx + cw) - x, Math.min(y + this.height, cy + ch) - y);
			if (this.flip == 0) {
				g.drawImage(this.image, x - this.offsetX, y - this.offsetY, 20);
			} else {
				g.drawRegion(this.image, this.offsetX, this.offsetY, this.width, this.height, flipTable[this.flip], x,
						y, 20);
			}
			g.setClip(cx, cy, cw, ch);
		} else if (this.flip == 0) {
			g.drawImage(this.image, x, y, 20);
		} else {
			g.drawRegion(this.image, 0, 0, this.width, this.height, flipTable[this.flip], x, y, 20);
		}
	}

	/**
	 * Copies only the image and frame geometry; flip and overlay fields keep their defaults.
	 */
	public Sprite(Sprite source) {
		this.image = source.image;
		this.width = source.width;
		this.height = source.height;
		this.offsetX = source.offsetX;
		this.offsetY = source.offsetY;
		this.clipped = source.clipped;
	}

	/**
	 * Combines the base frame's geometry with the overlay frame's image, offsets, clip and flip;
	 * the overlay is then drawn at the base frame's size.
	 */
	public Sprite(Sprite[] spriteList, byte overlayIndex, byte baseIndex) {
		this(spriteList[baseIndex]);
		this.overlayImage = spriteList[overlayIndex].image;
		this.overlayOffsetX = spriteList[overlayIndex].offsetX;
		this.overlayOffsetY = spriteList[overlayIndex].offsetY;
		this.overlayClipped = spriteList[overlayIndex].clipped;
		this.overlayFlip = spriteList[overlayIndex].flip;
	}

	/**
	 * The overlay is drawn first, and this frame is drawn over it.
	 */
	public void paintWithOverlay(Graphics g, int x, int y) {
		if (this.overlayImage != null) {
			if (this.overlayClipped) {
				int cx = g.getClipX();
				int cy = g.getClipY();
				int cw = g.getClipWidth();
				int ch = g.getClipHeight();
				g.clipRect(x, y, Math.min(x + this.width, cx + cw) - x, Math.min(y + this.height, cy + ch) - y);
				if (this.overlayFlip == 0) {
					g.drawImage(this.overlayImage, x - this.overlayOffsetX, y - this.overlayOffsetY, 20);
				} else {
					g.drawRegion(this.overlayImage, this.overlayOffsetX, this.overlayOffsetY, this.width, this.height,
							flipTable[this.overlayFlip], x, y, 20);
				}
				g.setClip(cx, cy, cw, ch);
			} else if (this.overlayFlip == 0) {
				g.drawImage(this.overlayImage, x, y, 20);
			} else {
				g.drawRegion(this.overlayImage, 0, 0, this.width, this.height, flipTable[this.overlayFlip], x, y, 20);
			}
		}
		paint(g, x, y);
	}

	/**
	 * Does nothing for an entry that is already loaded, so after loadAll has filled every entry
	 * the call has no effect.
	 */
	public static final void loadSprite(int index) {
		if (spriteGroups[index] == null) {
			Assets.loadCount += 1;
			Sprite base = new Sprite(spriteNames[index]);
			int frameW = spriteInfo[(index * 3)];
			int frameH = spriteInfo[(index * 3 + 1)];
			// Sizes are stored as signed bytes; adding 256 reads them as 0-255, so -56 becomes
			// 200.
			if (frameW < 0) {
				frameW += 256;
			}
			if (frameH < 0) {
				frameH += 256;
			}
			// A zero size, or one not smaller than the image, means a single column or row. For a
			// 64x16 image with frame size 16x16, columns = 4 and rows = 1, giving four 16x16
			// frames.
			int columns = 1;
			if (frameW < base.width && frameW != 0) {
				columns = base.width / frameW;
			}
			int rows = 1;
			if (frameH < base.height && frameH != 0) {
				rows = base.height / frameH;
			}
			int frameCount = columns * rows;
			// The array has room for the grid frames plus the derived entries that follow them.
			Sprite[] sliced = new Sprite[frameCount + spriteInfo[(index * 3 + 2)]];
			if (frameCount == 1) {
				sliced[0] = base;
			} else {
				for (int ry = 0; ry < rows; ry++) {
					for (int rx = 0; rx < columns; rx++) {
						sliced[(ry * columns + rx)] = new Sprite(base, frameW * rx, frameH * ry, frameW, frameH);
					}
				}
			}
			base = null;
			// Two-byte links make a flipped copy of frame [1] using flip [0]; three-byte links
			// pair overlay [1] with base [2]. Indices may point at earlier derived entries, which
			// are already filled by then.
			for (int i = 0; i < spriteInfo[(index * 3 + 2)]; i++) {
				if (spriteLinks[index][i].length == 2) {
					sliced[(frameCount + i)] = new Sprite(sliced[spriteLinks[index][i][1]], spriteLinks[index][i][0]);
				} else {
					sliced[(frameCount + i)] = new Sprite(sliced, spriteLinks[index][i][1], spriteLinks[index][i][2]);
				}
			}
			spriteGroups[index] = sliced;
		}
	}

	/**
	 * Runs only once. It reads one header byte, then 95 records of name, width, height, link count
	 * and links; a link of type 4 carries a third byte.
	 */
	public static final void loadIndex(int size) throws Exception {
		if (spriteGroups == null) {
			Assets.prepare(size);
			spriteGroups = new Sprite[95][];
			spriteNames = new String[95];
			spriteLinks = new byte[95][][];
			spriteInfo = new byte[285];
			DataInputStream input = new DataInputStream(Assets.openResource("spr_s60.dat"));
			Assets.init();
			input.readByte();
			for (int i = 0; i < 95; i++) {
				spriteNames[i] = input.readUTF();
				spriteInfo[(i * 3)] = input.readByte();
				spriteInfo[(i * 3 + 1)] = input.readByte();
				byte linkCount = spriteInfo[(i * 3 + 2)] = input.readByte();
				if (linkCount > 0) {
					spriteLinks[i] = new byte[linkCount][];
					for (int link = 0; link < linkCount; link++) {
						int linkType = input.readByte();
						int linkFrame = input.readByte();
						if (linkType == 4) {
							spriteLinks[i][link] = new byte[3];
							spriteLinks[i][link][2] = input.readByte();
						} else {
							spriteLinks[i][link] = new byte[2];
						}
						spriteLinks[i][link][0] = ((byte) linkType);
						spriteLinks[i][link][1] = ((byte) linkFrame);
					}
				}
			}
			input.close();
		}
	}

	/**
	 * Left-pads value with zeros up to width, then draws each character from group 0 (frame =
	 * digit value, frame 10 for ':') 5 px apart; a colon advances only 4. For example, "7" with
	 * width 3 draws 0, 0, 7 at x, x+5 and x+10. Longer values are drawn in full.
	 */
	public static void drawNumber(Graphics g, String value, int x, int y, int width) {
		int length = value.length();
		int digitWidth = 5;
		for (; length < width; length++) {
			value = "0" + value;
		}
		char[] digits = value.toCharArray();
		int drawX = x;
		for (int i = 0; i < length; i++) {
			char digit = digits[i];
			if (digit == ':') {
				spriteGroups[0][10].paint(g, drawX, y);
				drawX--;
			} else {
				spriteGroups[0][(digit - '0')].paint(g, drawX, y);
			}
			drawX += digitWidth;
		}
	}

	/**
	 * Must follow loadIndex. Afterwards the index tables are null, so loadSprite can no longer
	 * load new entries. A failure reading or recolouring entry 12 is swallowed, and mainSprites or
	 * altSprites then stay unset.
	 */
	public static void loadAll() {
		Assets.currentSheetName = spriteNames[12];
		for (int i = 0; i < 95; i++) {
			loadSprite(i);
			// Collects after each entry so the discarded base image is freed before the next load.
			Runtime.getRuntime().gc();
		}
		cursorSprite = spriteGroups[85][0];
		try {
			byte[] bytes = Assets.readBytes(spriteNames[12]);
			loadSheet(bytes, true);
			loadSheet(bytes, false);
			bytes = null;
		} catch (Exception ex) {
		}
		spriteNames = null;
		spriteLinks = null;
		spriteInfo = null;
	}

	/**
	 * Levels 0-3 choose the start, end and frame sprites, and any other index leaves them null.
	 * pageOffset is the full screen height when there is no start sprite; otherwise the level's
	 * bar width is subtracted from it.
	 */
	public static void setupForLevel() throws Exception {
		barSprite = null;
		startSprite = null;
		endSprite = null;
		frameSprites = null;
		switch (GameState.levelIndex) {
		case 0:
			startSprite = spriteGroups[3][0];
			endSprite = spriteGroups[4][0];
			frameSprites = spriteGroups[88];
			break;
		case 1:
			startSprite = spriteGroups[5][0];
			endSprite = spriteGroups[6][0];
			frameSprites = spriteGroups[89];
			break;
		case 2:
			startSprite = null;
			endSprite = spriteGroups[7][0];
			frameSprites = spriteGroups[90];
			break;
		case 3:
			startSprite = null;
			endSprite = spriteGroups[8][0];
			frameSprites = spriteGroups[91];
		}
		targetScore = LevelData.targetScores[GameState.levelIndex];
		topHeight = barSprite == null ? 0 : barSprite.height;
		pageOffset = startSprite == null ? GameCanvas.screenHeight
				: GameCanvas.screenHeight - LevelData.barWidths[GameState.levelIndex];
	}

	/**
	 * Creates a MIDI player with a null stream and discards both the result and any exception.
	 */
	public static void probeMidi() {
		try {
			Manager.createPlayer(null, "audio/midi");
		} catch (Exception ex) {
		}
	}

	/**
	 * With loopFlag 0 six players are created, and none otherwise. Each file name is the char for
	 * prefix, followed by the index and ".mid". When sound is disabled, count is still added to
	 * Assets.loadCount so loading progress advances the same way. Players are realized and
	 * prefetched up front.
	 */
	public static void loadMusic() {
		try {
			int count = loopFlag == 0 ? 6 : 0;
			if (!soundEnabled) {
				Assets.loadCount += count;
				return;
			}
			int prefix = loopFlag == 0 ? 116 : 115;
			midiPlayers = new Player[count];
			for (int i = 0; i < count; i++) {
				Assets.loadCount += 1;
				midiPlayers[i] = Manager.createPlayer(Assets.openResource("" + (char) prefix + i + ".mid"),
						"audio/midi");
				midiPlayers[i].realize();
				midiPlayers[i].prefetch();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Restarts currentTrack unless it is already playing; a track of -1 plays nothing.
	 */
	public static void resumeMusic() {
		if (playing) {
			return;
		}
		playTrack(currentTrack);
	}

	/**
	 * While sound is disabled or muted, only the track is recorded, so resumeMusic can start it
	 * later. A running player is restarted only for a different track. A loop count of -1 repeats
	 * endlessly, and otherwise the track plays once. Errors leave playing false.
	 */
	public static void playTrack(int track) {
		if (!soundEnabled || muted) {
			currentTrack = track;
			return;
		}
		if ((currentTrack != track) || (!playing)) {
			currentTrack = track;
			if (track == -1) {
				return;
			}
			try {
				int loops = loopFlag == 0 ? -1 : 1;
				stopMusic();
				currentPlayer = midiPlayers[track];
				currentPlayer.setLoopCount(loops);
				currentPlayer.start();
				playing = true;
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * playing is cleared even when sound is disabled. The player is rewound to time 0 so the next
	 * start begins from the top.
	 */
	public static void stopMusic() {
		playing = false;
		if (!soundEnabled) {
			return;
		}
		try {
			if (currentPlayer != null) {
				currentPlayer.stop();
				currentPlayer.setMediaTime(0L);
				currentPlayer = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Text must be loaded first. Each %-code in string 134 is replaced with another localized
	 * string.
	 */
	public static final void initLabels() {
		helpText = Text.get(134);
		helpText = Text.replace(helpText, "%F", Text.get(233));
		helpText = Text.replace(helpText, "%M", Text.get(234));
		helpText = Text.replace(helpText, "%J", Text.get(235));
		helpText = Text.replace(helpText, "%B", Text.get(261));
		helpText = Text.replace(helpText, "%L", Text.get(239));
		helpText = Text.replace(helpText, "%D", Text.get(240));
		helpText = Text.replace(helpText, "%Q", Text.get(236));
		helpText = Text.replace(helpText, "%W", Text.get(237));
	}
}

/*
 * Drives the game through key presses and emulator lifecycle calls and checks it through its
 * public statics. Name order makes a run a fixed story: loading done, naming on help, fire into
 * level 0, four more fires wrapping back to 0, pause and resume, then back to help and quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Runs the MIDlet once in MicroEmulator, headless; the tests go on from where the one before left the game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	private static final int FIRE = Canvas.KEY_NUM5;
	/**
	 * The left soft key opens the name box on help or leaves a level; the right one quits.
	 */
	private static final int LEFT_SOFT = -6;
	private static final int RIGHT_SOFT = -7;

	@BeforeClass
	public static void start() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "Main" });
		// Loading is over once the help screen (-1) is up.
		waitFor(() -> state() == -1);
	}

	private static int state() {
		// -3 means no screen yet, outside the game's -2 to 3.
		return GameCanvas.instance.currentScreen == null ? -3 : GameCanvas.instance.currentScreen.state;
	}

	private static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 400 polls 25 ms apart, about 10 s, before failing.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	// Holds the key for some frames, as a player does: it must act once.
	private static void press(int key, BooleanSupplier done) throws Exception {
		GameCanvas.instance.keyPressed(key);
		waitFor(done);
		// Rechecking after 100 ms more of holding catches a second action, such as fire skipping a
		// level.
		Thread.sleep(100);
		assertTrue(done.getAsBoolean());
		GameCanvas.instance.keyReleased(key);
	}

	private static int pixel(Sprite sprite, int x) {
		int[] rgb = new int[1];
		sprite.image.getRGB(rgb, 0, 1, x, 0, 1, 1);
		// Drops alpha, leaving 0xRRGGBB of row 0 at x.
		return rgb[0] & 0xFFFFFF;
	}

	private static void assertLevel(int level) {
		assertEquals(level, GameState.levelIndex);
		assertEquals(LevelData.targetScores[level], Sprite.targetScore);
		assertEquals(level, Sprite.currentTrack);
		assertTrue(Sprite.playing);
	}

	@Test
	public void a_loadsEverySpriteTheTeamsAndTheMusic() throws Exception {
		// 95 sprites plus 6 tracks.
		assertEquals(95 + 6, Assets.loadCount);
		for (int i = 0; i < 95; i++) {
			assertNotNull(Sprite.spriteGroups[i]);
		}
		assertEquals(11 + 2, Sprite.spriteGroups[0].length);
		assertNotEquals(0, Sprite.spriteGroups[88][1].flip);
		assertNotNull(Sprite.spriteGroups[88][2].overlayImage);
		assertFalse(Sprite.helpText.indexOf('%') >= 0);
		// team.png holds both greens that each team recolours
		assertEquals(0x0669B2, pixel(Sprite.mainSprites[0], 0));
		assertEquals(0x063780, pixel(Sprite.mainSprites[0], 16));
		assertEquals(0xD40017, pixel(Sprite.altSprites[0], 0));
		assertEquals(0xCA0021, pixel(Sprite.altSprites[0], 16));
		// Read by reflection; every MIDI player must be prefetched once loading ends.
		Field players = Sprite.class.getDeclaredField("midiPlayers");
		players.setAccessible(true);
		for (Player player : (Player[]) players.get(null)) {
			assertEquals(Player.PREFETCHED, player.getState());
		}
	}

	@Test
	public void b_namesThePlayerWithoutPausing() throws Exception {
		press(LEFT_SOFT, () -> GameCanvas.instance.display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) GameCanvas.instance.display.getCurrent();
		box.setString("Ann");
		// Sends OK through the emulator as a device press would.
		MIDletBridge.getMIDletAccess(Main.midlet).getDisplayAccess().commandAction(new Command("OK", Command.OK, 1), box);
		waitFor(() -> GameCanvas.instance.display.getCurrent() == GameCanvas.instance && GameCanvas.visible);
		assertEquals("Ann", GameState.playerName);
		// Showing the text box and coming back must not leave the game paused.
		assertFalse(GameCanvas.paused);
	}

	@Test
	public void c_fireStartsTheLevel() throws Exception {
		press(FIRE, () -> state() == 0);
		assertLevel(0);
		// Level 0's bar sits its width above the screen bottom.
		assertEquals(GameCanvas.screenHeight - LevelData.barWidths[0], Sprite.pageOffset);
	}

	@Test
	public void d_fireGoesToTheNextLevelAndAfterTheFourthTheFirst() throws Exception {
		// From level 0, the presses give 1, 2, 3, then 0.
		for (int level = 1; level <= 4; level++) {
			int next = level % 4;
			press(FIRE, () -> state() == next);
			assertLevel(next);
		}
	}

	@Test
	public void e_hidingPausesAndAKeyResumes() throws Exception {
		MIDletBridge.getMIDletAccess(Main.midlet).pauseApp();
		assertTrue(GameCanvas.paused);
		assertFalse(Sprite.playing);
		MIDletBridge.getMIDletAccess(Main.midlet).startApp();
		// Resuming keeps the pause until a key is pressed.
		assertTrue(GameCanvas.paused);
		press(FIRE, () -> !GameCanvas.paused);
		// The level left by the loop, 0, is still running.
		assertEquals(0, state());
		assertLevel(0);
	}

	@Test
	public void f_leftSoftKeyGoesBackAndRightSoftKeyQuits() throws Exception {
		press(LEFT_SOFT, () -> state() == -1);
		// Back on help, the music stops.
		assertFalse(Sprite.playing);
		press(RIGHT_SOFT, () -> !Main.running);
	}
}

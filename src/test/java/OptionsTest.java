/*
 * Opens the options node from the main menu, cycles the sound setting right through off, music
 * only and sound, then left through all three with wrap-around, toggles vibration, and exits the
 * MIDlet to check that Config.init restores what was stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest extends GameTest {

	@Test
	public void optionsCycleSoundModesAndToggleVibration() {
		toTitle();
		press(FIRE);
		menu(0);
		choose(3);
		menu(2);
		assertEquals(4, focusedItem());
		assertEquals(136, GameLogic.itemImage[4]); // off
		press(RIGHT);
		assertTrue(Renderer.musicOn && !Renderer.soundOn);
		assertEquals(135, GameLogic.itemImage[4]);
		press(RIGHT);
		assertTrue(Renderer.soundOn);
		assertEquals(134, GameLogic.itemImage[4]);
		press(LEFT); // backwards
		assertTrue(Renderer.musicOn && !Renderer.soundOn);
		press(LEFT);
		assertFalse(Renderer.musicOn || Renderer.soundOn);
		press(LEFT);
		assertTrue(Renderer.soundOn);

		boolean vibration = Renderer.vibrationOn;
		press(DOWN);
		press(FIRE);
		assertEquals(!vibration, Renderer.vibrationOn);
		assertEquals(vibration ? 42 : 41, GameLogic.itemImage[5]);

		// Leaving by Exit stores the settings, and Config reads them back at the next start.
		press(RIGHT_SOFT);
		menu(0);
		choose(8);
		menu(15);
		press(LEFT_SOFT);
		until("closed", () -> Display.busy);
		// Both fields are set away from the stored values after the exit, so the assertions below
		// pass only if Config.init reads the stored settings back.
		Renderer.soundOn = false;
		Renderer.vibrationOn = vibration;
		Config.init();
		assertTrue(Renderer.soundOn);
		assertEquals(!vibration, Renderer.vibrationOn);
	}
}

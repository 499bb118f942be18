// The stored settings (written by Renderer.commit), read back at loading step 0.
public final class Config {

	public static final void init() {
		byte[] settings = Renderer.read("settings");
		if (settings != null) {
			Renderer.soundOn = settings[0] != 0;
			Renderer.musicOn = settings[1] != 0;
			Renderer.vibrationOn = settings[2] != 0;
		}
	}
}

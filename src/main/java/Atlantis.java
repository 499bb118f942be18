import javax.microedition.midlet.MIDlet;

// The MIDlet: the suite's start. It shows the game canvas and starts its loop and the screens.
public final class Atlantis extends MIDlet {

	public static Atlantis sInstance = null;

	protected void startApp() {
		if (sInstance != null) {
			return;
		}
		sInstance = this;
		Display canvas = new Display();
		canvas.setFullScreenMode(true);
		javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
		GameStateController.requestTransition();
		canvas.start();
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		Display.running = false;
	}
}

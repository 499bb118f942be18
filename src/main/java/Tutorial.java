// The map's hint state, cleared at loading step 0.
public final class Tutorial {

	public static final void init() {
		GameLogic.hintActive = false;
	}
}

// The colours that the map marker's tail and the effects cycle through.
public final class Palette {

	public static int[] colors;

	public static final void init() {
		colors = new int[] { 0xFF4040, 0xFFA040, 0xFFFF60, 0x60FF60, 0x60FFFF, 0x6080FF, 0xFF60FF };
	}
}

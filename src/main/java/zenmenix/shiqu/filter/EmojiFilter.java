package zenmenix.shiqu.filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops emoji from typed or pasted text: the emoji blocks beyond the basic plane, the symbol and
 * dingbat blocks, and the joiners and selectors that build emoji sequences.
 */
public class EmojiFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder kept = new StringBuilder();
		boolean removed = false;
		int i = start;
		while (i < end) {
			int codePoint = Character.codePointAt(source, i);
			int length = Character.charCount(codePoint);
			if (isEmoji(codePoint)) {
				removed = true;
			} else {
				kept.append(source, i, i + length);
			}
			i += length;
		}
		// null keeps the input as it is.
		return removed ? kept.toString() : null;
	}

	private static boolean isEmoji(int codePoint) {
		return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF) // emoji, pictographs, flags
				|| (codePoint >= 0x2300 && codePoint <= 0x23FF) // technical symbols (watch, hourglass)
				|| (codePoint >= 0x2600 && codePoint <= 0x27BF) // symbols and dingbats
				|| (codePoint >= 0x2B00 && codePoint <= 0x2BFF) // arrows and stars
				|| (codePoint >= 0xE0000 && codePoint <= 0xE007F) // tag characters
				|| codePoint == 0x200D || codePoint == 0x20E3 || codePoint == 0xFE0F;
	}
}

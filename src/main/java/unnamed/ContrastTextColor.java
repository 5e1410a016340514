/*
 * Picks a text color that stands out against one fixed background color. The work is done lazily
 * on the first getter call and then cached. White is tried first, then black: for each, ColorUtils
 * gives the smallest alpha reaching a contrast ratio of 7.0 (primary) and 4.5 (secondary), and the
 * first color that reaches both ratios is used. If neither color reaches both, each ratio is
 * filled on its own, and any slot still unresolved gets whichever opaque color, white or black,
 * contrasts more.
 */
package unnamed;

import android.graphics.Color;
import androidx.core.graphics.ColorUtils;

public class ContrastTextColor {

	private final int backgroundColor;

	public ContrastTextColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	private boolean computed;
	private boolean lightText;
	private int primaryContrastColor;
	private int secondaryContrastColor;

	private void computeColors() {
		if(computed) return;

		// calculateMinimumAlpha returns the least alpha (0 to 255) at which this color over the
		// background reaches the ratio, or -1 if even the opaque color falls short.
		int whiteContrastAaa = ColorUtils.calculateMinimumAlpha(Color.WHITE, backgroundColor, 7.0f); // AAA
		int whiteContrastAa = ColorUtils.calculateMinimumAlpha(Color.WHITE, backgroundColor, 4.5f); // AA

		if (whiteContrastAaa != -1 && whiteContrastAa != -1) {
			primaryContrastColor = ColorUtils.setAlphaComponent(Color.WHITE, whiteContrastAaa);
			secondaryContrastColor = ColorUtils.setAlphaComponent(Color.WHITE, whiteContrastAa);

			computed = true;
			lightText = true;
			return;
		}

		int blackContrastAaa = ColorUtils.calculateMinimumAlpha(Color.BLACK, backgroundColor, 7.0f);
		int blackContrastAa = ColorUtils.calculateMinimumAlpha(Color.BLACK, backgroundColor, 4.5f);

		if (blackContrastAaa != -1 && blackContrastAa != -1) {
			primaryContrastColor = ColorUtils.setAlphaComponent(Color.BLACK, blackContrastAaa);
			secondaryContrastColor = ColorUtils.setAlphaComponent(Color.BLACK, blackContrastAa);

			computed = true;
			lightText = false;
			return;
		}

		// Here a -1 alpha makes setAlphaComponent throw IllegalArgumentException, because alpha
		// must be 0 to 255. The empty catch then leaves the matching Unknown flag true so the
		// opaque fallback below fills that slot.
		boolean newContrast1Unknown = true;
		try {
			if (whiteContrastAaa != -1) {
				primaryContrastColor = ColorUtils.setAlphaComponent(Color.WHITE, whiteContrastAaa);
			} else {
				primaryContrastColor = ColorUtils.setAlphaComponent(Color.BLACK, blackContrastAaa);
			}
			newContrast1Unknown = false;
		} catch(IllegalArgumentException e) { /* intentionally blank */}
		boolean newContrast2Unknown = true;
		try {
			if (whiteContrastAa != -1) {
				secondaryContrastColor = ColorUtils.setAlphaComponent(Color.WHITE, whiteContrastAa);
			} else {
				secondaryContrastColor = ColorUtils.setAlphaComponent(Color.BLACK, blackContrastAa);
			}
			newContrast2Unknown = false;
		} catch(IllegalArgumentException e) { /* intentionally blank */}
		if (newContrast2Unknown || newContrast1Unknown) {
			double whiteContrastRatio = ColorUtils.calculateContrast(backgroundColor, Color.WHITE);
			double blackContrastRatio = ColorUtils.calculateContrast(backgroundColor, Color.BLACK);
			// Ties go to white.
			int replacementColor = whiteContrastRatio >= blackContrastRatio ? Color.WHITE : Color.BLACK;
			if (newContrast2Unknown) {
				secondaryContrastColor = replacementColor;
			}
			if (newContrast1Unknown) {
				primaryContrastColor = replacementColor;
			}
			computed = true;
			lightText = whiteContrastRatio >= blackContrastRatio;
			return;
		}
		computed = true;
		lightText = whiteContrastAa != -1;
	}

	public int getPrimaryColor() {
		computeColors();
		return primaryContrastColor;
	}

	public int getSecondaryColor() {
		computeColors();
		return secondaryContrastColor;
	}

	public boolean isLightText() {
		computeColors();
		return lightText;
	}
}

package com.zennotec.cp.impl.app.philipshue;

import java.util.Arrays;

/**
 * Colour conversions for the bulbs. A colour is packed as 0xRRGGBB; hue, saturation and
 * brightness are each in the range 0 - 1.
 */
public class ColorUtils {

	/**
	 * Any model in neither array, null included, falls through to GAMUT_ANY in getGamut.
	 */
	private static final String[] GAMUT_B_MODELS = { "LCT001", "LCT002", "LCT003" };
	private static final String[] GAMUT_A_MODELS = { "LLC001", "LLC005", "LLC006", "LLC007",
			"LLC010", "LLC011", "LLC012", "LLC013", "LLC014", "LST001" };

	/**
	 * Red, green and blue corners of each gamut, as CIE 1931 xy points.
	 */
	private static final float[][] GAMUT_B = { { 0.675f, 0.322f }, { 0.4091f, 0.518f }, { 0.167f, 0.04f } };
	private static final float[][] GAMUT_A = { { 0.704f, 0.296f }, { 0.2151f, 0.7106f }, { 0.138f, 0.08f } };
	/**
	 * This triangle holds every xy point with x >= 0, y >= 0 and x + y <= 1, so for an unlisted
	 * model only points outside that range are moved.
	 */
	private static final float[][] GAMUT_ANY = { { 1.0f, 0.0f }, { 0.0f, 1.0f }, { 0.0f, 0.0f } };

	public static int rgb(int red, int green, int blue) {
		// Each channel is masked to its low 8 bits, not clamped: rgb(256, 0, 0) gives 0x000000,
		// not red.
		return ((red & 0xff) << 16) | ((green & 0xff) << 8) | (blue & 0xff);
	}

	public static int red(int color) {
		return (color >> 16) & 0xff;
	}

	public static int green(int color) {
		return (color >> 8) & 0xff;
	}

	public static int blue(int color) {
		return color & 0xff;
	}

	/**
	 * @return hue, saturation and brightness of the colour, each 0 - 1
	 */
	public static float[] getHSB(int color) {
		int r = red(color);
		int g = green(color);
		int b = blue(color);
		int max = Math.max(r, Math.max(g, b));
		int min = Math.min(r, Math.min(g, b));
		// Grey, where max equals min, keeps hue 0.
		float hue = 0;
		if (max != min) {
			float delta = max - min;
			if (max == r) {
				hue = (g - b) / delta;
			} else if (max == g) {
				hue = 2 + (b - r) / delta;
			} else {
				hue = 4 + (r - g) / delta;
			}
			hue /= 6;
			// Red as maximum with blue above green gives a negative hue: rgb(255, 0, 128) gives
			// -128 / 255 / 6 = -0.084, moved to 0.916.
			if (hue < 0) {
				hue += 1;
			}
		}
		// Black gives saturation 0 instead of a division by zero.
		float saturation = (max == 0) ? 0 : (max - min) / (float) max;
		return new float[] { hue, saturation, max / 255.0f };
	}

	/**
	 * @return the colour of hue, saturation and brightness (each 0 - 1), packed as 0xRRGGBB
	 */
	public static int HSBtoRGB(float hue, float saturation, float brightness) {
		// Only the fractional part of hue counts, so 1.25 and -0.75 both act as 0.25.
		float h = (hue - (float) Math.floor(hue)) * 6;
		int sector = (int) h;
		float f = h - sector;
		float p = brightness * (1 - saturation);
		float q = brightness * (1 - saturation * f);
		float t = brightness * (1 - saturation * (1 - f));
		float[] rgb;
		// The default covers sector 5. Hue 1/3, saturation 1, brightness 128/255 gives sector 2, f
		// = 0 and p = t = 0, so 0x008000.
		switch (sector) {
			case 0 : rgb = new float[] { brightness, t, p }; break;
			case 1 : rgb = new float[] { q, brightness, p }; break;
			case 2 : rgb = new float[] { p, brightness, t }; break;
			case 3 : rgb = new float[] { p, q, brightness }; break;
			case 4 : rgb = new float[] { t, p, brightness }; break;
			default : rgb = new float[] { brightness, p, q };
		}
		return rgb(Math.round(rgb[0] * 255), Math.round(rgb[1] * 255), Math.round(rgb[2] * 255));
	}

	/**
	 * Converts a CIE 1931 xy point to a colour at full brightness. A point outside the gamut of
	 * the bulb model is first moved to the nearest point of that gamut.
	 */
	public static int colorFromXY(float[] xy, String model) {
		float[][] gamut = getGamut(model);
		float[] point = xy;
		if (!isInGamut(point, gamut)) {
			point = getClosestPoint(point, gamut);
		}
		float x = point[0];
		float y = point[1];
		// Y is fixed at 1 because brightness is no input; the result is rescaled below.
		float bigY = 1.0f;
		float bigX = (bigY / y) * x;
		float bigZ = (bigY / y) * (1 - x - y);
		float[] rgb = {
				1.656492f * bigX - 0.354851f * bigY - 0.255038f * bigZ,
				-0.707196f * bigX + 1.655397f * bigY + 0.036152f * bigZ,
				0.051713f * bigX - 0.121364f * bigY + 1.011530f * bigZ };
		float max = 0;
		for (int i = 0; i < rgb.length; i++) {
			float v = rgb[i];
			// The sRGB transfer curve; negative values are then cut to 0.
			v = (v <= 0.0031308f) ? 12.92f * v : 1.055f * (float) Math.pow(v, 1.0 / 2.4) - 0.055f;
			rgb[i] = Math.max(v, 0);
			max = Math.max(max, rgb[i]);
		}
		// The largest channel becomes 255, so the result is at full brightness; all zeros stay
		// black. The red corner of gamut B gives 255,71,0.
		if (max > 0) {
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = rgb[i] / max * 255;
			}
		}
		return rgb(Math.round(rgb[0]), Math.round(rgb[1]), Math.round(rgb[2]));
	}

	private static float[][] getGamut(String model) {
		if (Arrays.asList(GAMUT_B_MODELS).contains(model)) {
			return GAMUT_B;
		}
		if (Arrays.asList(GAMUT_A_MODELS).contains(model)) {
			return GAMUT_A;
		}
		return GAMUT_ANY;
	}

	/**
	 * The point is inside when it lies on the same side of all three edges.
	 */
	private static boolean isInGamut(float[] point, float[][] gamut) {
		// A cross product of 0 flags neither side, so a point on an edge counts as inside; either
		// winding order of the corners works.
		boolean negative = false;
		boolean positive = false;
		for (int i = 0; i < gamut.length; i++) {
			float[] a = gamut[i];
			float[] b = gamut[(i + 1) % gamut.length];
			float cross = (b[0] - a[0]) * (point[1] - a[1]) - (b[1] - a[1]) * (point[0] - a[0]);
			negative |= cross < 0;
			positive |= cross > 0;
		}
		return !(negative && positive);
	}

	private static float[] getClosestPoint(float[] point, float[][] gamut) {
		float[] closest = null;
		float closestDistance = Float.MAX_VALUE;
		for (int i = 0; i < gamut.length; i++) {
			float[] a = gamut[i];
			float[] b = gamut[(i + 1) % gamut.length];
			float dx = b[0] - a[0];
			float dy = b[1] - a[1];
			float t = ((point[0] - a[0]) * dx + (point[1] - a[1]) * dy) / (dx * dx + dy * dy);
			// Clamping t to 0 - 1 keeps the candidate on the edge, so a point beyond a corner
			// lands on that corner.
			t = Math.max(0, Math.min(1, t));
			float[] candidate = { a[0] + t * dx, a[1] + t * dy };
			float distance = (point[0] - candidate[0]) * (point[0] - candidate[0])
					+ (point[1] - candidate[1]) * (point[1] - candidate[1]);
			// The strict comparison keeps the earlier edge on a tie.
			if (distance < closestDistance) {
				closest = candidate;
				closestDistance = distance;
			}
		}
		return closest;
	}
}

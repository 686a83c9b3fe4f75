/*
 * Holds shared constants for text layout and curves: three fonts, metrics derived from the small
 * font, a 16-entry palette, row sizes and three fixed-point curve tables.
 */
package app.data;

import platform.ui.Font;

public final class LookupTables {
	
	public static final Font smallFont = Font.create(1, 12);

	public static final Font mediumFont = Font.create(0, 0);

	public static final Font largeFont = Font.create(0, 16);

	/**
	 * Static fields initialize in textual order, so smallFont must stay above every field
	 * derived from it.
	 */
	public static final int fontBottom = smallFont.getHeight() - 1;

	/**
	 * Width of one wide CJK character measured in smallFont.
	 */
	public static final int charWidth = LookupTables.smallFont.stringWidth("宽");

	/**
	 * Private because centerOffset is its only user.
	 */
	private static final int baseline = smallFont.getBaseline();

	/**
	 * Half of fontBottom, rounded down, is taken off the baseline; e.g. a height of 13 gives
	 * fontBottom 12 and an offset of baseline minus 6.
	 */
	public static final int centerOffset = baseline
			- (LookupTables.fontBottom >> 1);

	public static final int[] rowSizes = {20, 33, 17};
	public static final int[] palette = {65535,
			0,
			255,
			16711935,
			8421504,
			32768,
			65280,
			8388608,
			128,
			8421376,
			8388736,
			16711680,
			12632256,
			32896,
			16777215,
			16776960};

	/**
	 * 33 entries rising from 0 to 4095, with steps widening from 100 at the start to 196 at the
	 * end.
	 */
	public static short[] sineTable = {0,
			100,
			201,
			302,
			403,
			505,
			607,
			710,
			814,
			919,
			1025,
			1133,
			1242,
			1353,
			1465,
			1580,
			1696,
			1815,
			1937,
			2061,
			2189,
			2320,
			2455,
			2593,
			2736,
			2884,
			3037,
			3196,
			3361,
			3533,
			3712,
			3899,
			4095};

	/**
	 * 65 entries rising from 0 to 4096, with steps shrinking from 100 at the start to 2 at the
	 * end.
	 */
	public static short[] sineRiseTable = {0,
			100,
			200,
			301,
			401,
			501,
			601,
			700,
			799,
			897,
			995,
			1092,
			1189,
			1284,
			1379,
			1474,
			1567,
			1659,
			1751,
			1841,
			1930,
			2018,
			2105,
			2191,
			2275,
			2358,
			2439,
			2519,
			2598,
			2675,
			2750,
			2824,
			2896,
			2966,
			3034,
			3101,
			3166,
			3229,
			3289,
			3348,
			3405,
			3460,
			3513,
			3563,
			3612,
			3658,
			3702,
			3744,
			3784,
			3821,
			3856,
			3889,
			3919,
			3947,
			3973,
			3996,
			4017,
			4035,
			4051,
			4065,
			4076,
			4084,
			4091,
			4094,
			4096};

	/**
	 * Holds the same 65 values as sineRiseTable in reverse order, so index i matches
	 * sineRiseTable[64 - i].
	 */
	public static short[] sineFallTable = {4096,
			4094,
			4091,
			4084,
			4076,
			4065,
			4051,
			4035,
			4017,
			3996,
			3973,
			3947,
			3919,
			3889,
			3856,
			3821,
			3784,
			3744,
			3702,
			3658,
			3612,
			3563,
			3513,
			3460,
			3405,
			3348,
			3289,
			3229,
			3166,
			3101,
			3034,
			2966,
			2896,
			2824,
			2750,
			2675,
			2598,
			2519,
			2439,
			2358,
			2275,
			2191,
			2105,
			2018,
			1930,
			1841,
			1751,
			1659,
			1567,
			1474,
			1379,
			1284,
			1189,
			1092,
			995,
			897,
			799,
			700,
			601,
			501,
			401,
			301,
			200,
			100,
			0};

}

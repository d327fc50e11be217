/*
 * Builds a 65536-entry flag table once, at class load, with one entry per 16-bit char value, and
 * answers XML character-class questions by bit tests against it. Each predicate checks that c is
 * below MIN_SUPPLEMENTARY_CODE_POINT before indexing. isTextChar and isXmlChar accept every
 * supplementary code point up to MAX_CODE_POINT without a lookup, while the name, letter and digit
 * tests reject them. The static passes run in a fixed order, because later passes clear bits that
 * earlier ones set.
 */
package app.xml;

/**
 * Per-character flag table: 0x01 XML char, 0x02 whitespace, 0x04/0x08 name
 * start/name char, 0x10 public id char, 0x20 text char (without '<', '&',
 * ']'), 0x40/0x80 name start/name char without ':'.
 */
public abstract class XmlChars {

	/**
	 * Values not covered by any pass keep 0 and fail every test.
	 */
	public final static byte				charFlags[];
	static {
		charFlags = new byte[65536];
		int xmlCharRanges[][] = { { 9, 10 }, { 13, 13 }, { 32, '\uD7FF' },
				{ '\uE000', '\uFFFD' } };
		int whitespaceChars[] = { 32, 9, 13, 10 };
		int afterFirstNameChars[] = { 45, 46 };
		int colonAndUnderscore[] = { 58, 95 };
		int pubidChars[] = { 10, 13, 32, '!', '#', '$', '%', '=', '_' };
		int pubidCharRanges[][] = { { '\'', ';' }, { '?', 'Z' },
				{ 'a', 'z' } };
		int probablyLettersRangeGroup[][] = { { 65, 90 }, { 97, 122 },
				{ 192, 214 }, { 216, 246 }, { 248, 305 }, { 308, 318 },
				{ 321, 328 }, { 330, 382 }, { 384, 451 }, { 461, 496 },
				{ 500, 501 }, { 506, 535 }, { 592, 680 }, { 699, 705 },
				{ 904, 906 }, { 910, 929 }, { 931, 974 }, { 976, 982 },
				{ 994, 1011 }, { 1025, 1036 }, { 1038, 1103 },
				{ 1105, 1116 }, { 1118, 1153 }, { 1168, 1220 },
				{ 1223, 1224 }, { 1227, 1228 }, { 1232, 1259 },
				{ 1262, 1269 }, { 1272, 1273 }, { 1329, 1366 },
				{ 1377, 1414 }, { 1488, 1514 }, { 1520, 1522 },
				{ 1569, 1594 }, { 1601, 1610 }, { 1649, 1719 },
				{ 1722, 1726 }, { 1728, 1742 }, { 1744, 1747 },
				{ 1765, 1766 }, { 2309, 2361 }, { 2392, 2401 },
				{ 2437, 2444 }, { 2447, 2448 }, { 2451, 2472 },
				{ 2474, 2480 }, { 2486, 2489 }, { 2524, 2525 },
				{ 2527, 2529 }, { 2544, 2545 }, { 2565, 2570 },
				{ 2575, 2576 }, { 2579, 2600 }, { 2602, 2608 },
				{ 2610, 2611 }, { 2613, 2614 }, { 2616, 2617 },
				{ 2649, 2652 }, { 2674, 2676 }, { 2693, 2699 },
				{ 2703, 2705 }, { 2707, 2728 }, { 2730, 2736 },
				{ 2738, 2739 }, { 2741, 2745 }, { 2821, 2828 },
				{ 2831, 2832 }, { 2835, 2856 }, { 2858, 2864 },
				{ 2866, 2867 }, { 2870, 2873 }, { 2908, 2909 },
				{ 2911, 2913 }, { 2949, 2954 }, { 2958, 2960 },
				{ 2962, 2965 }, { 2969, 2970 }, { 2974, 2975 },
				{ 2979, 2980 }, { 2984, 2986 }, { 2990, 2997 },
				{ 2999, 3001 }, { 3077, 3084 }, { 3086, 3088 },
				{ 3090, 3112 }, { 3114, 3123 }, { 3125, 3129 },
				{ 3168, 3169 }, { 3205, 3212 }, { 3214, 3216 },
				{ 3218, 3240 }, { 3242, 3251 }, { 3253, 3257 },
				{ 3296, 3297 }, { 3333, 3340 }, { 3342, 3344 },
				{ 3346, 3368 }, { 3370, 3385 }, { 3424, 3425 },
				{ 3585, 3630 }, { 3634, 3635 }, { 3648, 3653 },
				{ 3713, 3714 }, { 3719, 3720 }, { 3732, 3735 },
				{ 3737, 3743 }, { 3745, 3747 }, { 3754, 3755 },
				{ 3757, 3758 }, { 3762, 3763 }, { 3776, 3780 },
				{ 3904, 3911 }, { 3913, 3945 }, { 4256, 4293 },
				{ 4304, 4342 }, { 4354, 4355 }, { 4357, 4359 },
				{ 4363, 4364 }, { 4366, 4370 }, { 4436, 4437 },
				{ 4447, 4449 }, { 4461, 4462 }, { 4466, 4467 },
				{ 4526, 4527 }, { 4535, 4536 }, { 4540, 4546 },
				{ 7680, 7835 }, { 7840, 7929 }, { 7936, 7957 },
				{ 7960, 7965 }, { 7968, 8005 }, { 8008, 8013 },
				{ 8016, 8023 }, { 8031, 8061 }, { 8064, 8116 },
				{ 8118, 8124 }, { 8130, 8132 }, { 8134, 8140 },
				{ 8144, 8147 }, { 8150, 8155 }, { 8160, 8172 },
				{ 8178, 8180 }, { 8182, 8188 }, { 8490, 8491 },
				{ 8576, 8578 }, { 12353, 12436 }, { 12449, 12538 },
				{ 12549, 12588 }, { 44032, '\uD7A3' }, { 12321, 12329 },
				{ 19968, '\u9FA5' } };
		int probablyLettersSingles[] = { 902, 908, 986, 988, 990, 992, 1369,
				1749, 2365, 2482, 2654, 2701, 2749, 2784, 2877, 2972, 3294,
				3632, 3716, 3722, 3725, 3749, 3751, 3760, 3773, 4352, 4361,
				4412, 4414, 4416, 4428, 4430, 4432, 4441, 4451, 4453, 4455,
				4457, 4469, 4510, 4520, 4523, 4538, 4587, 4592, 4601, 8025,
				8027, 8029, 8126, 8486, 8494, 12295 };
		int probablyCombiningRangeGroup[][] = { { 768, 837 }, { 864, 865 },
				{ 1155, 1158 }, { 1425, 1441 }, { 1443, 1465 }, { 1467, 1469 },
				{ 1473, 1474 }, { 1611, 1618 }, { 1750, 1756 }, { 1757, 1759 },
				{ 1760, 1764 }, { 1767, 1768 }, { 1770, 1773 }, { 2305, 2307 },
				{ 2366, 2380 }, { 2385, 2388 }, { 2402, 2403 }, { 2433, 2435 },
				{ 2496, 2500 }, { 2503, 2504 }, { 2507, 2509 }, { 2530, 2531 },
				{ 2624, 2626 }, { 2631, 2632 }, { 2635, 2637 }, { 2672, 2673 },
				{ 2689, 2691 }, { 2750, 2757 }, { 2759, 2761 }, { 2763, 2765 },
				{ 2817, 2819 }, { 2878, 2883 }, { 2887, 2888 }, { 2891, 2893 },
				{ 2902, 2903 }, { 2946, 2947 }, { 3006, 3010 }, { 3014, 3016 },
				{ 3018, 3021 }, { 3073, 3075 }, { 3134, 3140 }, { 3142, 3144 },
				{ 3146, 3149 }, { 3157, 3158 }, { 3202, 3203 }, { 3262, 3268 },
				{ 3270, 3272 }, { 3274, 3277 }, { 3285, 3286 }, { 3330, 3331 },
				{ 3390, 3395 }, { 3398, 3400 }, { 3402, 3405 }, { 3636, 3642 },
				{ 3655, 3662 }, { 3764, 3769 }, { 3771, 3772 }, { 3784, 3789 },
				{ 3864, 3865 }, { 3953, 3972 }, { 3974, 3979 }, { 3984, 3989 },
				{ 3993, 4013 }, { 4017, 4023 }, { 8400, 8412 },
				{ 12330, 12335 } };
		int probablyCombiningSingles[] = { 1471, 1476, 1648, 2364, 2381, 2492,
				2494, 2495, 2519, 2562, 2620, 2622, 2623, 2748, 2876, 3031,
				3415, 3633, 3761, 3893, 3895, 3897, 3902, 3903, 3991, 4025,
				8417, 12441, 12442 };
		int probablyDigitsRangeGroup[][] = { { 48, 57 }, { 1632, 1641 },
				{ 1776, 1785 }, { 2406, 2415 }, { 2534, 2543 }, { 2662, 2671 },
				{ 2790, 2799 }, { 2918, 2927 }, { 3047, 3055 }, { 3174, 3183 },
				{ 3302, 3311 }, { 3430, 3439 }, { 3664, 3673 }, { 3792, 3801 },
				{ 3872, 3881 } };
		int probablyExtendersRangeGroup[][] = { { 12337, 12341 },
				{ 12445, 12446 }, { 12540, 12542 } };
		int probablyExtendersSingles[] = { 183, 720, 721, 903, 1600, 3654,
				3782, 12293 };
		int nonTextChars[] = { 60, 38, 93 };
		// 0x21 marks each value in these ranges as both an XML char and a text char. Values
		// outside the four ranges, such as D800 to DFFF, keep no bits.
		for (int i = 0; i < xmlCharRanges.length; i++)
			for (int c = xmlCharRanges[i][0]; c <= xmlCharRanges[i][1]; c++)
				charFlags[c] |= 0x21;

		// This must follow the pass above, since it removes the text bit that pass set. These
		// three values still keep the XML-char bit.
		for (int i = 0; i < nonTextChars.length; i++)
			charFlags[nonTextChars[i]] &= ~0x20;

		for (int i = 0; i < whitespaceChars.length; i++)
			charFlags[whitespaceChars[i]] |= 2;

		// 0xcc sets the name-start and name-char bits in both variants, with and without ':'. The
		// colon's no-colon bits are removed later.
		for (int i = 0; i < colonAndUnderscore.length; i++)
			charFlags[colonAndUnderscore[i]] |= 0xcc;

		for (int i = 0; i < probablyLettersRangeGroup.length; i++)
			for (int c = probablyLettersRangeGroup[i][0]; c <= probablyLettersRangeGroup[i][1]; c++)
				charFlags[c] |= 0xcc;

		for (int i = 0; i < probablyLettersSingles.length; i++)
			charFlags[probablyLettersSingles[i]] |= 0xcc;

		// 0x88 sets only the name-char bits in both variants, so these values can follow but not
		// start a name.
		for (int i = 0; i < afterFirstNameChars.length; i++)
			charFlags[afterFirstNameChars[i]] |= 0x88;

		for (int i = 0; i < probablyDigitsRangeGroup.length; i++)
			for (int c = probablyDigitsRangeGroup[i][0]; c <= probablyDigitsRangeGroup[i][1]; c++)
				charFlags[c] |= 0x88;

		for (int i = 0; i < probablyCombiningRangeGroup.length; i++)
			for (int c = probablyCombiningRangeGroup[i][0]; c <= probablyCombiningRangeGroup[i][1]; c++)
				charFlags[c] |= 0x88;

		for (int i = 0; i < probablyCombiningSingles.length; i++)
			charFlags[probablyCombiningSingles[i]] |= 0x88;

		for (int i = 0; i < probablyExtendersRangeGroup.length; i++)
			for (int c = probablyExtendersRangeGroup[i][0]; c <= probablyExtendersRangeGroup[i][1]; c++)
				charFlags[c] |= 0x88;

		for (int i = 0; i < probablyExtendersSingles.length; i++)
			charFlags[probablyExtendersSingles[i]] |= 0x88;

		// This must run after every 0xcc pass. Worked through, ':' gets 0x21, then becomes 0xED,
		// and is cut to 0x2D here. The public-id range then adds 0x10 for 0x3D, so isNameStartChar
		// and isNameChar are false for ':' while bit 0x04 stays set.
		charFlags[58] &= ~0xc0;
		for (int i = 0; i < pubidChars.length; i++)
			charFlags[pubidChars[i]] |= 0x10;

		for (int i = 0; i < pubidCharRanges.length; i++)
			for (int c = pubidCharRanges[i][0]; c <= pubidCharRanges[i][1]; c++)
				charFlags[c] |= 0x10;

	}

	/**
	 * Surrogate code units fail the table test, but a full supplementary code point passes.
	 */
	public static boolean isTextChar(int c) {
		return c < Character.MIN_SUPPLEMENTARY_CODE_POINT && (charFlags[c] & 0x20) != 0 || Character.MIN_SUPPLEMENTARY_CODE_POINT <= c
				&& c <= Character.MAX_CODE_POINT;
	}

	public static boolean isNameChar(int c) {
		return c < Character.MIN_SUPPLEMENTARY_CODE_POINT && (charFlags[c] & 0x80) != 0;
	}

	public static boolean isNameStartChar(int c) {
		return c < Character.MIN_SUPPLEMENTARY_CODE_POINT && (charFlags[c] & 0x40) != 0;
	}

	public static boolean isDigitChar(int c) {
		// Name chars that are Unicode digits: '-', '.', combining chars and extenders are not.
		return c < Character.MIN_SUPPLEMENTARY_CODE_POINT && (charFlags[c] & 8) != 0 && Character.isDigit(c);
	}

	public static boolean isLetterChar(int c) {
		// Name start chars besides '_' and ':'.
		return c < Character.MIN_SUPPLEMENTARY_CODE_POINT && (charFlags[c] & 4) != 0 && c != '_' && c != ':';
	}

	public static boolean isSpaceChar(int c) {
		// The c <= 32 bound limits lookups to the lowest table entries. Only 9, 10, 13 and 32
		// carry the whitespace bit.
		return c <= 32 && (charFlags[c] & 2) != 0;
	}

	public static boolean isXmlChar(int c) {
		// Unlike the name tests, supplementary code points count as XML chars here, while
		// unflagged 16-bit values such as lone surrogates do not.
		return c < Character.MIN_SUPPLEMENTARY_CODE_POINT && (charFlags[c] & 1) != 0 || Character.MIN_SUPPLEMENTARY_CODE_POINT <= c
				&& c <= Character.MAX_CODE_POINT;
	}

}

/*
 * Builds two static lookup tables that pair ASCII characters with look-alike Greek, Cyrillic,
 * kana, Bopomofo and other characters, and uses one of them to turn text back into ASCII. charMap
 * maps each substitute character to the ASCII character it stands for, while wordForChar maps an
 * ASCII character to the string of its substitutes. init must run first: it replaces both maps
 * with empty ones and then fills them through a fixed sequence of load methods, which all write
 * into the same shared static fields. translate then walks its input one char at a time and swaps
 * every char found as a charMap key.
 */
package app.charmap;

import java.util.HashMap;

/**
 * Maps look-alike characters back to their ASCII originals; wordForChar keeps,
 * for each ASCII character, the string of its substitutes.
 */
public class CharSubstitution {
	/**
	 * Keys are boxed Character values for ASCII characters, and each value put by the load methods
	 * is a three-char String of substitutes; null until init runs.
	 */
	public static HashMap<Object, Object> wordForChar;
	/**
	 * Keys are substitute chars and values the ASCII Character each decodes to, both boxed as
	 * Character, so a lookup must pass a char or Character, not a one-char String; null until init
	 * runs.
	 */
	public static HashMap<Object, Object> charMap;

	/**
	 * If two load methods put the same key, HashMap keeps the value from the later call. Here only
	 * loadFirstBlock, loadThirdBlock and loadFourthBlock add entries; the other load methods add
	 * theirs only when a caller runs them after init.
	 */
	public static void init() {
		// Fresh maps on every call, so a second init drops all entries put by earlier load calls.
		wordForChar = new HashMap<Object, Object>();
		charMap = new HashMap<Object, Object>();
		loadFirstBlock();
		loadThirdBlock();
		loadFourthBlock();
		// stubOne has an empty body, so this call adds no entries.
		stubOne();
	}

	/**
	 * Each char of in that is a charMap key is replaced by the toString of its mapped value, and
	 * any other char is copied unchanged, so the output has the same length as the input. For
	 * example, after init, translate of U+30C3 followed by 'a' gives "8a", because loadFirstBlock
	 * maps U+30C3 to '8' and 'a' is not a key. Empty input returns ""; a null input, or a call
	 * before init, throws NullPointerException.
	 */
	public static String translate(String in) {
		String result = "";
		for (int i = 0; i < in.length(); ++i) {
			// charAt gives a char that autoboxes to Character, matching the Character keys put by
			// the load methods.
			if (charMap.containsKey(in.charAt(i))) {
				// The mapped value is a Character, so toString yields a one-char String.
				result += charMap.get(in.charAt(i)).toString();
			} else {
				result += in.charAt(i);
			}
		}
		return (result);
	}

	/**
	 * Requires init to have created both maps. Each group puts three substitute-to-ASCII entries
	 * in charMap, then the same three chars as one string in wordForChar. The '7' string here has
	 * its charMap entries in loadPunctuationBlock, and the 'F' entries at the end have their
	 * wordForChar string in loadSecondBlock.
	 */
	public static void loadFirstBlock() {
		wordForChar.put('7', "\u03A4\u03C5\u307F");

		charMap.put('\u30C3', '8');
		charMap.put('\u0399', '8');
		charMap.put('\u3128', '8');
		wordForChar.put('8', "\u30C3\u0399\u3128");

		charMap.put('\u306F', '9');
		charMap.put('\u0397', '9');
		charMap.put('\u3122', '9');
		wordForChar.put('9', "\u306F\u0397\u3122");

		charMap.put('\u03A6', ':');
		charMap.put('\u3117', ':');
		charMap.put('\uFE42', ':');
		wordForChar.put(':', "\u03A6\u3117\uFE42");

		charMap.put('\u30CD', 'A');
		charMap.put('\u03A9', 'A');
		charMap.put('\u03C7', 'A');
		wordForChar.put('A', "\u30CD\u03A9\u03C7");

		charMap.put('\u30E0', 'B');
		charMap.put('\u03B2', 'B');
		charMap.put('\u3111', 'B');
		wordForChar.put('B', "\u30E0\u03B2\u3111");

		charMap.put('\u041E', 'C');
		charMap.put('\u0426', 'C');
		charMap.put('\u3125', 'C');
		wordForChar.put('C', "\u041E\u0426\u3125");

		charMap.put('\u2227', 'D');
		charMap.put('\u03B8', 'D');
		charMap.put('\u039E', 'D');
		wordForChar.put('D', "\u2227\u03B8\u039E");

		charMap.put('\u3116', 'E');
		charMap.put('\u03B3', 'E');
		charMap.put('\u03C3', 'E');
		wordForChar.put('E', "\u3116\u03B3\u03C3");

		charMap.put('\uFE37', 'F');
		charMap.put('\u03C0', 'F');
		charMap.put('\u30B5', 'F');
	}

	/**
	 * Covers 'F' through 'O', starting with the wordForChar string whose charMap entries end
	 * loadFirstBlock; init does not call this method.
	 */
	public static void loadSecondBlock() {
		wordForChar.put('F', "\uFE37\u03C0\u30B5");

		charMap.put('\u0414', 'G');
		charMap.put('\u311F', 'G');
		charMap.put('\u310F', 'G');
		wordForChar.put('G', "\u0414\u311F\u310F");

		charMap.put('\u3108', 'H');
		charMap.put('\u0429', 'H');
		charMap.put('\u03C9', 'H');
		wordForChar.put('H', "\u3108\u0429\u03C9");

		charMap.put('\uFE44', 'I');
		charMap.put('\u03B7', 'I');
		charMap.put('\u0415', 'I');
		wordForChar.put('I', "\uFE44\u03B7\u0415");

		charMap.put('\u0401', 'J');
		charMap.put('\u03B4', 'J');
		charMap.put('\u039A', 'J');
		wordForChar.put('J', "\u0401\u03B4\u039A");

		charMap.put('\u3081', 'K');
		charMap.put('\u0395', 'K');
		charMap.put('\u30C4', 'K');
		wordForChar.put('K', "\u3081\u0395\u30C4");

		charMap.put('\u3093', 'L');
		charMap.put('\u042F', 'L');
		charMap.put('\u041F', 'L');
		wordForChar.put('L', "\u3093\u042F\u041F");

		charMap.put('\u03BB', 'M');
		charMap.put('\u041B', 'M');
		charMap.put('\u03BA', 'M');
		wordForChar.put('M', "\u03BB\u041B\u03BA");

		charMap.put('\u0422', 'N');
		charMap.put('\u0396', 'N');
		charMap.put('\u03BD', 'N');
		wordForChar.put('N', "\u0422\u0396\u03BD");

		charMap.put('\u0416', 'O');
		charMap.put('\u30F1', 'O');
		charMap.put('\uFE35', 'O');
		wordForChar.put('O', "\u0416\u30F1\uFE35");

	}

	/**
	 * Covers 'P' through '['. The last put adds one charMap entry for ']', whose other two entries
	 * and wordForChar string come from loadLowercaseFirstBlock.
	 */
	public static void loadThirdBlock() {
		charMap.put('\u30E3', 'P');
		charMap.put('\u03C4', 'P');
		charMap.put('\u03C1', 'P');
		wordForChar.put('P', "\u30E3\u03C4\u03C1");

		charMap.put('\u30E7', 'Q');
		charMap.put('\u30CB', 'Q');
		charMap.put('\u307E', 'Q');
		wordForChar.put('Q', "\u30E7\u30CB\u307E");

		charMap.put('\u3059', 'R');
		charMap.put('\u0393', 'R');
		charMap.put('\u3129', 'R');
		wordForChar.put('R', "\u3059\u0393\u3129");

		charMap.put('\u3112', 'S');
		charMap.put('\u0419', 'S');
		charMap.put('\u03BE', 'S');
		wordForChar.put('S', "\u3112\u0419\u03BE");

		charMap.put('\u0392', 'T');
		charMap.put('\u30B7', 'T');
		charMap.put('\u3090', 'T');
		wordForChar.put('T', "\u0392\u30B7\u3090");

		charMap.put('\u03BF', 'U');
		charMap.put('\u307B', 'U');
		charMap.put('\u3105', 'U');
		wordForChar.put('U', "\u03BF\u307B\u3105");

		charMap.put('\u306C', 'V');
		charMap.put('\u310D', 'V');
		charMap.put('\u30CE', 'V');
		wordForChar.put('V', "\u306C\u310D\u30CE");

		charMap.put('\u30E1', 'W');
		charMap.put('\u304D', 'W');
		charMap.put('\u310A', 'W');
		wordForChar.put('W', "\u30E1\u304D\u310A");

		charMap.put('\u0394', 'X');
		charMap.put('\u30CA', 'X');
		charMap.put('\u311E', 'X');
		wordForChar.put('X', "\u0394\u30CA\u311E");

		charMap.put('\u30B1', 'Y');
		charMap.put('\u042A', 'Y');
		charMap.put('\u03C8', 'Y');
		wordForChar.put('Y', "\u30B1\u042A\u03C8");

		charMap.put('\u30A9', 'Z');
		charMap.put('\u03B5', 'Z');
		charMap.put('\u042D', 'Z');
		wordForChar.put('Z', "\u30A9\u03B5\u042D");

		charMap.put('\u3072', '[');
		charMap.put('\u039F', '[');
		charMap.put('\u306A', '[');
		wordForChar.put('[', "\u3072\u039F\u306A");

		charMap.put('\u041D', ']');
	}

	/**
	 * Covers 'x', 'y', 'z', '{' and '}'. The wordForChar string for 'x' starts with U+039D, which
	 * only loadLowercaseSecondBlock puts in charMap, so until that runs translate leaves that char
	 * unchanged.
	 */
	public static void loadFourthBlock() {
		charMap.put('\u3124', 'x');
		charMap.put('\u30DF', 'x');
		wordForChar.put('x', "\u039D\u3124\u30DF");

		charMap.put('\u3064', 'y');
		charMap.put('\u042B', 'y');
		charMap.put('\u308E', 'y');
		wordForChar.put('y', "\u3064\u042B\u308E");

		charMap.put('\u30BD', 'z');
		charMap.put('\u3041', 'z');
		charMap.put('\u0418', 'z');
		wordForChar.put('z', "\u30BD\u3041\u0418");

		charMap.put('\u3068', '{');
		charMap.put('\u3114', '{');
		charMap.put('\u3113', '{');
		wordForChar.put('{', "\u3068\u3114\u3113");

		charMap.put('\u30D5', '}');
		charMap.put('\u30F3', '}');
		charMap.put('\u3082', '}');
		wordForChar.put('}', "\u30D5\u30F3\u3082");

	}

	/**
	 * Covers 'm' through 'w' in full. For 'l' only U+0420 is put here; the other two chars of its
	 * string are put by loadLowercaseFirstBlock, and the last put supplies the missing 'x' entry.
	 */
	public static void loadLowercaseSecondBlock() {
		charMap.put('\u0420', 'l');
		wordForChar.put('l', "\u30DE\u3049\u0420");

		charMap.put('\uFE3A', 'm');
		charMap.put('\u3106', 'm');
		charMap.put('\u310B', 'm');
		wordForChar.put('m', "\uFE3A\u3106\u310B");

		charMap.put('\uFE40', 'n');
		charMap.put('\u30F2', 'n');
		charMap.put('\u306E', 'n');
		wordForChar.put('n', "\uFE40\u30F2\u306E");

		charMap.put('\u3078', 'o');
		charMap.put('\u30C8', 'o');
		charMap.put('\u30B9', 'o');
		wordForChar.put('o', "\u3078\u30C8\u30B9");

		charMap.put('\u3075', 'p');
		charMap.put('\u306B', 'p');
		charMap.put('\u30BF', 'p');
		wordForChar.put('p', "\u3075\u306B\u30BF");

		charMap.put('\u310C', 'q');
		charMap.put('\u3045', 'q');
		charMap.put('\u310E', 'q');
		wordForChar.put('q', "\u310C\u3045\u310E");

		charMap.put('\uFE3D', 'r');
		charMap.put('\u3055', 'r');
		charMap.put('\u311B', 'r');
		wordForChar.put('r', "\uFE3D\u3055\u311B");

		charMap.put('\u3066', 's');
		charMap.put('\u3109', 's');
		charMap.put('\u3110', 's');
		wordForChar.put('s', "\u3066\u3109\u3110");

		charMap.put('\u305D', 't');
		charMap.put('\uFE39', 't');
		charMap.put('\u30E5', 't');
		wordForChar.put('t', "\u305D\uFE39\u30E5");

		charMap.put('\uFE38', 'u');
		charMap.put('\u3121', 'u');
		charMap.put('\u3047', 'u');
		wordForChar.put('u', "\uFE38\u3121\u3047");

		charMap.put('\uFE41', 'v');
		charMap.put('\u311A', 'v');
		charMap.put('\uFE3E', 'v');
		wordForChar.put('v', "\uFE41\u311A\uFE3E");

		charMap.put('\u30BB', 'w');
		charMap.put('\u30F4', 'w');
		charMap.put('\u30F6', 'w');
		wordForChar.put('w', "\u30BB\u30F4\u30F6");

		charMap.put('\u039D', 'x');
	}

	/**
	 * Covers '_' and 'a' through 'k' in full, adds the last two ']' entries, and ends with two of
	 * the three 'l' entries. The ']' string lists U+041D first, the char that loadThirdBlock maps
	 * to ']'.
	 */
	public static void loadLowercaseFirstBlock() {
		charMap.put('\u306D', ']');
		charMap.put('\u30C1', ']');
		wordForChar.put(']', "\u041D\u306D\u30C1");

		charMap.put('\u30F0', '_');
		charMap.put('\u3127', '_');
		charMap.put('\u3123', '_');
		wordForChar.put('_', "\u30F0\u3127\u3123");

		charMap.put('\u30A3', 'a');
		charMap.put('\u3043', 'a');
		charMap.put('\u3061', 'a');
		wordForChar.put('a', "\u30A3\u3043\u3061");

		charMap.put('\u03A8', 'b');
		charMap.put('\u30A7', 'b');
		charMap.put('\u0410', 'b');
		wordForChar.put('b', "\u03A8\u30A7\u0410");

		charMap.put('\u30CC', 'c');
		charMap.put('\u3057', 'c');
		charMap.put('\u0398', 'c');
		wordForChar.put('c', "\u30CC\u3057\u0398");

		charMap.put('\u30EE', 'd');
		charMap.put('\u3083', 'd');
		charMap.put('\u3063', 'd');
		wordForChar.put('d', "\u30EE\u3083\u3063");

		charMap.put('\u3051', 'e');
		charMap.put('\u304B', 'e');
		charMap.put('\u042C', 'e');
		wordForChar.put('e', "\u3051\u304B\u042C");

		charMap.put('\u3118', 'f');
		charMap.put('\u305B', 'f');
		charMap.put('\u03A5', 'f');
		wordForChar.put('f', "\u3118\u305B\u03A5");

		charMap.put('\u30DB', 'g');
		charMap.put('\u30AD', 'g');
		charMap.put('\u3091', 'g');
		wordForChar.put('g', "\u30DB\u30AD\u3091");

		charMap.put('\u30CF', 'h');
		charMap.put('\u3053', 'h');
		charMap.put('\uFE3C', 'h');
		wordForChar.put('h', "\u30CF\u3053\uFE3C");

		charMap.put('\u3107', 'i');
		charMap.put('\u03A7', 'i');
		charMap.put('\u30C6', 'i');
		wordForChar.put('i', "\u3107\u03A7\u30C6");

		charMap.put('\u311C', 'j');
		charMap.put('\u30A1', 'j');
		charMap.put('\u03B1', 'j');
		wordForChar.put('j', "\u311C\u30A1\u03B1");

		charMap.put('\u30AF', 'k');
		charMap.put('\uFE43', 'k');
		charMap.put('\u30D8', 'k');
		wordForChar.put('k', "\u30AF\uFE43\u30D8");

		charMap.put('\u30DE', 'l');
		charMap.put('\u3049', 'l');
	}

	/**
	 * Covers '"', ',', '.', '/' and the digits '0' through '6' in full. The three '7' entries at
	 * the end pair with the '7' string put in loadFirstBlock, where '8', '9' and ':' continue the
	 * sequence.
	 */
	public static void loadPunctuationBlock() {
		charMap.put('\u03B6', '"');
		charMap.put('\u0424', '"');
		charMap.put('\u305F', '"');
		wordForChar.put('"', "\u03B6\u0424\u305F");

		charMap.put('\u3092', ',');
		charMap.put('\uFE3B', ',');
		charMap.put('\u304F', ',');
		wordForChar.put(',', "\u3092\uFE3B\u304F");

		charMap.put('\u0411', '.');
		charMap.put('\u0428', '.');
		charMap.put('\u03A1', '.');
		wordForChar.put('.', "\u0411\u0428\u03A1");

		charMap.put('\u03B9', '/');
		charMap.put('\u3126', '/');
		charMap.put('\u3085', '/');
		wordForChar.put('/', "\u03B9\u3126\u3085");

		charMap.put('\u3080', '0');
		charMap.put('\u30AB', '0');
		charMap.put('\u30F5', '0');
		wordForChar.put('0', "\u3080\u30AB\u30F5");

		charMap.put('\u0427', '1');
		charMap.put('\u0417', '1');
		charMap.put('\u041A', '1');
		wordForChar.put('1', "\u0427\u0417\u041A");

		charMap.put('\u30E2', '2');
		charMap.put('\u041C', '2');
		charMap.put('\u220F', '2');
		wordForChar.put('2', "\u30E2\u041C\u220F");

		charMap.put('\u311D', '3');
		charMap.put('\u0413', '3');
		charMap.put('\u03A0', '3');
		wordForChar.put('3', "\u311D\u0413\u03A0");

		charMap.put('\u0421', '4');
		charMap.put('\u0425', '4');
		charMap.put('\u03BC', '4');
		wordForChar.put('4', "\u0421\u0425\u03BC");

		charMap.put('\u039C', '5');
		charMap.put('\uFE3F', '5');
		charMap.put('\u0423', '5');
		wordForChar.put('5', "\u039C\uFE3F\u0423");

		charMap.put('\u0391', '6');
		charMap.put('\u30A5', '6');
		charMap.put('\u2211', '6');
		wordForChar.put('6', "\u0391\u30A5\u2211");

		charMap.put('\u03A4', '7');
		charMap.put('\u03C5', '7');
		charMap.put('\u307F', '7');
	}

	/**
	 * Empty body; init calls it, so anything added here would run on every init after the three
	 * load blocks.
	 */
	public static void stubOne() {
	}

	/**
	 * Empty body, and init does not call it.
	 */
	public static void stubTwo() {
	}

}

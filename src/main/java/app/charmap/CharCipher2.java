package app.charmap;

import java.util.HashMap;

/**
 * Both maps are static and shared by all callers. Until init assigns them they are null, and
 * encode and the add methods then throw NullPointerException.
 */
public class CharCipher2 {

    // Maps each substitute character to the plain character it stands for.
    public static HashMap<Object, Object> encodeMap;
    // Maps a plain character to the string of its substitute characters.
    public static HashMap<Object, Object> decodeMap;

    // Replaces every character that has an entry in encodeMap; other characters are kept.
    public static String encode(String aString) {
        String toReturn = "";
        for (int i = 0; i < aString.length(); i++) {
            // charAt returns a char, which autoboxes to Character and so matches the keys, which
            // were also stored as boxed char literals. The check runs per UTF-16 unit. Every key
            // put in this class is a BMP char outside the surrogate range, so each half of a
            // surrogate pair is kept unchanged.
            if (encodeMap.containsKey(aString.charAt(i))) {
                toReturn += encodeMap.get(aString.charAt(i)).toString();
            } else {
                toReturn += aString.charAt(i);
            }
        }
        return toReturn;
    }

    /**
     * Each plain character gets three substitutes, and its decodeMap string lists them in the same
     * order as the puts. Calling this while the maps are still null throws NullPointerException.
     * Calling it before init is useless, because init replaces both maps.
     */
    public static void addPunctuationAndDigits() {
        encodeMap.put('\u03bd', '"');
        encodeMap.put('\u3117', '"');
        encodeMap.put('\u03b2', '"');
        decodeMap.put('"', "\u03bd\u3117\u03b2");

        encodeMap.put('\u03be', ',');
        encodeMap.put('\u305f', ',');
        encodeMap.put('\u3091', ',');
        decodeMap.put(',', "\u03be\u305f\u3091");

        encodeMap.put('\u041c', '.');
        encodeMap.put('\u042a', '.');
        encodeMap.put('\u3057', '.');
        decodeMap.put('.', "\u041c\u042a\u3057");

        encodeMap.put('\u3112', '/');
        encodeMap.put('\u310f', '/');
        encodeMap.put('\u03c5', '/');
        decodeMap.put('/', "\u3112\u310f\u03c5");

        encodeMap.put('\u0420', '0');
        encodeMap.put('\u3085', '0');
        encodeMap.put('\u041a', '0');
        decodeMap.put('0', "\u0420\u3085\u041a");

        encodeMap.put('\u0416', '1');
        encodeMap.put('\u3107', '1');
        encodeMap.put('\u30b3', '1');
        decodeMap.put('1', "\u0416\u3107\u30b3");

        encodeMap.put('\u3127', '2');
        encodeMap.put('\u03b4', '2');
        encodeMap.put('\u30cd', '2');
        decodeMap.put('2', "\u3127\u03b4\u30cd");

        encodeMap.put('\ufe37', '3');
        encodeMap.put('\u039c', '3');
        encodeMap.put('\ufe36', '3');
        decodeMap.put('3', "\ufe37\u039c\ufe36");

        encodeMap.put('\u03c9', '4');
        encodeMap.put('\u310c', '4');
        encodeMap.put('\u042d', '4');
        decodeMap.put('4', "\u03c9\u310c\u042d");

        encodeMap.put('\u039a', '5');
        encodeMap.put('\u03bb', '5');
        encodeMap.put('\u03c6', '5');
        decodeMap.put('5', "\u039a\u03bb\u03c6");

        encodeMap.put('\u3078', '6');
        encodeMap.put('\u30b9', '6');
        encodeMap.put('\u0401', '6');
        decodeMap.put('6', "\u3078\u30b9\u0401");

        encodeMap.put('\u3092', '7');
        encodeMap.put('\u0423', '7');
        encodeMap.put('\u3118', '7');
        decodeMap.put('7', "\u3092\u0423\u3118");

        encodeMap.put('\u0411', '8');
        encodeMap.put('\u0422', '8');
        encodeMap.put('\u30e3', '8');
        decodeMap.put('8', "\u0411\u0422\u30e3");
    }


    public static void addLowerLettersFirst() {
        encodeMap.put('\u30c8', 'a');
        decodeMap.put('a', "\u30c3\ufe39\u30c8");

        encodeMap.put('\u039b', 'b');
        encodeMap.put('\u03a4', 'b');
        encodeMap.put('\ufe35', 'b');
        decodeMap.put('b', "\u039b\u03a4\ufe35");

        encodeMap.put('\u03b7', 'c');
        encodeMap.put('\u0412', 'c');
        encodeMap.put('\u03c1', 'c');
        decodeMap.put('c', "\u03b7\u0412\u03c1");

        encodeMap.put('\u03a8', 'd');
        encodeMap.put('\u0414', 'd');
        encodeMap.put('\ufe42', 'd');
        decodeMap.put('d', "\u03a8\u0414\ufe42");

        encodeMap.put('\u3049', 'e');
        encodeMap.put('\u3115', 'e');
        encodeMap.put('\u3124', 'e');
        decodeMap.put('e', "\u3049\u3115\u3124");

        encodeMap.put('\u041b', 'f');
        encodeMap.put('\ufe3b', 'f');
        encodeMap.put('\u0417', 'f');
        decodeMap.put('f', "\u041b\ufe3b\u0417");

        encodeMap.put('\u30e2', 'g');
        encodeMap.put('\u306a', 'g');
        encodeMap.put('\u30cc', 'g');
        decodeMap.put('g', "\u30e2\u306a\u30cc");

        encodeMap.put('\u304d', 'h');
        encodeMap.put('\u304b', 'h');
        encodeMap.put('\u0398', 'h');
        decodeMap.put('h', "\u304d\u304b\u0398");

        encodeMap.put('\ufe41', 'i');
        encodeMap.put('\u304f', 'i');
        encodeMap.put('\u30a9', 'i');
        decodeMap.put('i', "\ufe41\u304f\u30a9");

        encodeMap.put('\u3063', 'j');
        encodeMap.put('\u3123', 'j');
        encodeMap.put('\u03b8', 'j');
        decodeMap.put('j', "\u3063\u3123\u03b8");

        encodeMap.put('\u3121', 'k');
        encodeMap.put('\u311a', 'k');
        encodeMap.put('\u03c4', 'k');
        decodeMap.put('k', "\u3121\u311a\u03c4");

        encodeMap.put('\u306f', 'l');
        encodeMap.put('\u2211', 'l');
        encodeMap.put('\u03c8', 'l');
        decodeMap.put('l', "\u306f\u2211\u03c8");

        encodeMap.put('\ufe3e', 'm');
        encodeMap.put('\u30ee', 'm');
        encodeMap.put('\u306c', 'm');
        decodeMap.put('m', "\ufe3e\u30ee\u306c");

        encodeMap.put('\u03a5', 'n');
        encodeMap.put('\u03a9', 'n');
        encodeMap.put('\u3126', 'n');
        decodeMap.put('n', "\u03a5\u03a9\u3126");
    }


    public static void addLowerLettersSecond() {
        encodeMap.put('\u30bf', 'o');
        encodeMap.put('\u30a5', 'o');
        encodeMap.put('\u03bc', 'o');
        decodeMap.put('o', "\u30bf\u30a5\u03bc");

        encodeMap.put('\u310b', 'p');
        encodeMap.put('\u0392', 'p');
        encodeMap.put('\u3047', 'p');
        decodeMap.put('p', "\u310b\u0392\u3047");

        encodeMap.put('\u30e5', 'q');
        encodeMap.put('\u042f', 'q');
        encodeMap.put('\ufe3f', 'q');
        decodeMap.put('q', "\u30e5\u042f\ufe3f");

        encodeMap.put('\u310d', 'r');
        encodeMap.put('\u30cf', 'r');
        encodeMap.put('\u039e', 'r');
        decodeMap.put('r', "\u310d\u30cf\u039e");

        encodeMap.put('\u30bb', 's');
        encodeMap.put('\u3110', 's');
        encodeMap.put('\u30c6', 's');
        decodeMap.put('s', "\u30bb\u3110\u30c6");

        encodeMap.put('\u30bd', 't');
        encodeMap.put('\u30cb', 't');
        encodeMap.put('\u3081', 't');
        decodeMap.put('t', "\u30bd\u30cb\u3081");

        encodeMap.put('\u311b', 'u');
        encodeMap.put('\u03b5', 'u');
        encodeMap.put('\ufe3d', 'u');
        decodeMap.put('u', "\u311b\u03b5\ufe3d");

        encodeMap.put('\u311e', 'v');
        encodeMap.put('\u03bf', 'v');
        encodeMap.put('\u3083', 'v');
        decodeMap.put('v', "\u311e\u03bf\u3083");

        encodeMap.put('\u30d5', 'w');
        encodeMap.put('\ufe3c', 'w');
        encodeMap.put('\u042c', 'w');
        decodeMap.put('w', "\u30d5\ufe3c\u042c");

        encodeMap.put('\u0395', 'x');
        encodeMap.put('\u310e', 'x');
        encodeMap.put('\u30af', 'x');
        decodeMap.put('x', "\u0395\u310e\u30af");
    }

    public static void addLowerLettersThird() {
        encodeMap.put('\u311f', 'y');
        encodeMap.put('\u220f', 'y');
        encodeMap.put('\u310a', 'y');
        decodeMap.put('y', "\u311f\u220f\u310a");

        encodeMap.put('\u3106', 'z');
        encodeMap.put('\u305b', 'z');
        encodeMap.put('\u30e1', 'z');
        decodeMap.put('z', "\u3106\u305b\u30e1");

        encodeMap.put('\u30ca', '{');
        encodeMap.put('\u30de', '{');
        encodeMap.put('\u3055', '{');
        decodeMap.put('{', "\u30ca\u30de\u3055");

        encodeMap.put('\u307f', '}');
        encodeMap.put('\u042e', '}');
        encodeMap.put('\u3068', '}');
        decodeMap.put('}', "\u307f\u042e\u3068");

    }

    public static void reserveSlotOne() {


    }

    public static void reserveSlotTwo() {


    }

    public static void addUpperLettersFirst() {
        encodeMap.put('\u03b6', 'T');
        encodeMap.put('\u03a1', 'T');
        encodeMap.put('\u3108', 'T');
        decodeMap.put('T', "\u03b6\u03a1\u3108");

        encodeMap.put('\u306b', 'U');
        encodeMap.put('\u30a3', 'U');
        encodeMap.put('\u30e7', 'U');
        decodeMap.put('U', "\u306b\u30a3\u30e7");

        encodeMap.put('\u3041', 'V');
        encodeMap.put('\u0425', 'V');
        encodeMap.put('\u3109', 'V');
        decodeMap.put('V', "\u3041\u0425\u3109");

        encodeMap.put('\u3090', 'W');
        encodeMap.put('\u03b1', 'W');
        encodeMap.put('\u3119', 'W');
        decodeMap.put('W', "\u3090\u03b1\u3119");

        encodeMap.put('\u0424', 'X');
        encodeMap.put('\u30f0', 'X');
        encodeMap.put('\u03a0', 'X');
        decodeMap.put('X', "\u0424\u30f0\u03a0");

        encodeMap.put('\u0399', 'Y');
        encodeMap.put('\ufe3a', 'Y');
        encodeMap.put('\u307e', 'Y');
        decodeMap.put('Y', "\u0399\ufe3a\u307e");

        encodeMap.put('\u311c', 'Z');
        encodeMap.put('\u30e0', 'Z');
        encodeMap.put('\u03b3', 'Z');
        decodeMap.put('Z', "\u311c\u30e0\u03b3");

        encodeMap.put('\u0396', '[');
        encodeMap.put('\u0421', '[');
        encodeMap.put('\u3128', '[');
        decodeMap.put('[', "\u0396\u0421\u3128");

        encodeMap.put('\u3113', ']');
        encodeMap.put('\u3072', ']');
        encodeMap.put('\u306d', ']');
        decodeMap.put(']', "\u3113\u3072\u306d");

        encodeMap.put('\u3064', '_');
        encodeMap.put('\u0415', '_');
        encodeMap.put('\u3045', '_');
        decodeMap.put('_', "\u3064\u0415\u3045");

        // These two complete the 'a' entry whose decodeMap string is set in addLowerLettersFirst.
        encodeMap.put('\u30c3', 'a');
        encodeMap.put('\ufe39', 'a');
    }

    public static void addUpperLettersSecond() {
        encodeMap.put('\u30c4', 'I');
        encodeMap.put('\u0397', 'I');
        decodeMap.put('I', "\u30b7\u30c4\u0397");

        encodeMap.put('\u3120', 'J');
        encodeMap.put('\u30c1', 'J');
        encodeMap.put('\u0419', 'J');
        decodeMap.put('J', "\u3120\u30c1\u0419");

        encodeMap.put('\u03c3', 'K');
        encodeMap.put('\u03a7', 'K');
        encodeMap.put('\u3087', 'K');
        decodeMap.put('K', "\u03c3\u03a7\u3087");

        encodeMap.put('\u041e', 'L');
        encodeMap.put('\u308e', 'L');
        encodeMap.put('\u041f', 'L');
        decodeMap.put('L', "\u041e\u308e\u041f");

        encodeMap.put('\u30df', 'M');
        encodeMap.put('\u0394', 'M');
        encodeMap.put('\u30f6', 'M');
        decodeMap.put('M', "\u30df\u0394\u30f6");

        encodeMap.put('\u03b9', 'N');
        encodeMap.put('\u2227', 'N');
        encodeMap.put('\u0429', 'N');
        decodeMap.put('N', "\u03b9\u2227\u0429");

        encodeMap.put('\u3053', 'O');
        encodeMap.put('\u3129', 'O');
        encodeMap.put('\u3093', 'O');
        decodeMap.put('O', "\u3053\u3129\u3093");

        encodeMap.put('\u0427', 'P');
        encodeMap.put('\u30d8', 'P');
        encodeMap.put('\u3116', 'P');
        decodeMap.put('P', "\u0427\u30d8\u3116");

        encodeMap.put('\u30f2', 'Q');
        encodeMap.put('\ufe40', 'Q');
        encodeMap.put('\u30f5', 'Q');
        decodeMap.put('Q', "\u30f2\ufe40\u30f5");

        encodeMap.put('\u0413', 'R');
        encodeMap.put('\u30ce', 'R');
        encodeMap.put('\u0393', 'R');
        decodeMap.put('R', "\u0413\u30ce\u0393");

        encodeMap.put('\u041d', 'S');
        encodeMap.put('\u3075', 'S');
        encodeMap.put('\u042b', 'S');
        decodeMap.put('S', "\u041d\u3075\u042b");
    }

    public static void addMixedEntries() {
        encodeMap.put('\u03c7', '9');
        encodeMap.put('\u03c0', '9');
        encodeMap.put('\ufe38', '9');
        decodeMap.put('9', "\u03c7\u03c0\ufe38");

        encodeMap.put('\u0418', ':');
        encodeMap.put('\u03ba', ':');
        encodeMap.put('\u3059', ':');
        decodeMap.put(':', "\u0418\u03ba\u3059");

        encodeMap.put('\u03a6', 'A');
        encodeMap.put('\u30ad', 'A');
        encodeMap.put('\u30a7', 'A');
        decodeMap.put('A', "\u03a6\u30ad\u30a7");

        encodeMap.put('\u3082', 'B');
        encodeMap.put('\u03a3', 'B');
        encodeMap.put('\u30f4', 'B');
        decodeMap.put('B', "\u3082\u03a3\u30f4");

        encodeMap.put('\u3066', 'C');
        encodeMap.put('\u0410', 'C');
        encodeMap.put('\u3080', 'C');
        decodeMap.put('C', "\u3066\u0410\u3080");

        encodeMap.put('\ufe43', 'D');
        encodeMap.put('\u0428', 'D');
        encodeMap.put('\u307b', 'D');
        decodeMap.put('D', "\ufe43\u0428\u307b");

        encodeMap.put('\u30f1', 'E');
        encodeMap.put('\u0426', 'E');
        encodeMap.put('\u039f', 'E');
        decodeMap.put('E', "\u30f1\u0426\u039f");

        encodeMap.put('\u30ab', 'F');
        encodeMap.put('\u3061', 'F');
        encodeMap.put('\u30d2', 'F');
        decodeMap.put('F', "\u30ab\u3061\u30d2");

        encodeMap.put('\u30b5', 'G');
        encodeMap.put('\u30a1', 'G');
        encodeMap.put('\u0391', 'G');
        decodeMap.put('G', "\u30b5\u30a1\u0391");

        encodeMap.put('\u305d', 'H');
        encodeMap.put('\u039d', 'H');
        encodeMap.put('\u30b1', 'H');
        decodeMap.put('H', "\u305d\u039d\u30b1");

        // Completes the 'I' entry whose decodeMap string is set in addUpperLettersSecond.
        encodeMap.put('\u30b7', 'I');
    }

    /**
     * Both maps are rebuilt here, so entries added before this call are dropped, and any reference
     * still held to the old maps no longer sees updates. HashMap.put replaces the value of an
     * existing key, so if two methods ever map the same substitute, the later call in this order
     * wins. addPunctuationAndDigits, addLowerLettersFirst and reserveSlotTwo are not called here;
     * their entries exist only if they are called after init.
     */
    public static void init() {
        decodeMap = new HashMap<>();
        encodeMap = new HashMap<>();
        addLowerLettersSecond();
        addLowerLettersThird();
        reserveSlotOne();
        addUpperLettersFirst();
        addUpperLettersSecond();
        addMixedEntries();
    }


}

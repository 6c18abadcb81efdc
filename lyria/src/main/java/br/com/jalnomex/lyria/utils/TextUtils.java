/*
 * Pads a string to a target length with a repeated filler, on the right or the left; a string
 * longer than the target comes back as it is.
 */
package br.com.jalnomex.lyria.utils;

public class TextUtils {

    public static String rightPad(String s, String regex, int regexCount) {

        if (s.length() > regexCount) {
            return s;
        }

        String result = new String(s);
        // The filler is added once per missing character: rightPad("ab", "0", 5) gives "ab000",
        // but filler "xy" with target 4 gives "abxyxy".
        for (int i = s.length(); i < regexCount; i++) {
            result = result + regex;
        }
        return result;
    }

    public static String leftPad(String s, String regex, int regexCount) {

        if (s.length() > regexCount) {
            return s;
        }

        String result = "";
        for (int i = 0; i < regexCount - s.length(); i++) {
            result = result + regex;
        }
        result=result.concat(s);
        return result;
    }
}

/*
 * Static string helpers for padding, null handling, URL query strings and HTML escaping.
 * string2html, string2queryString and latin2html first pass input through null2String, so null
 * becomes empty and surrounding whitespace is dropped. Empty input then yields an empty string.
 */
package br.com.jalnomex.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TextUtils {

  /**
   * Appends pad once for each missing character up to count, so a multi-character pad overshoots:
   * rightPad("ab","xy",4) gives "abxyxy". Input already at or past count comes back unchanged, and
   * a null s throws.
   */
  public static String rightPad(String s, String pad, int count) {
    if (s.length() > count) {
      return s;
    }

    String result = s;
    for (int i = s.length(); i < count; i++) {
      result += pad;
    }
    return result;
  }

  /**
   * Prepends pad (count minus length) times, so leftPad("7","0",3) gives "007"; longer input is
   * returned as is.
   */
  public static String leftPad(String s, String pad, int count) {
    if (s.length() > count) {
      return s;
    }
    String result = "";
    for (int i = 0; i < (count - s.length()); i++) {
      result += pad;
    }
    result = result.concat(s);
    return result;
  }

  /**
   * Null gives an empty string; any other value is trimmed.
   */
  public static String null2String(String s) {
    return s == null ? "" : s.trim();
  }

  /**
   * Only the default is trimmed: a non-null s is returned as is, and a null default gives an empty
   * string.
   */
  public static String null2String(String s, String defaultValue) {
    return s == null ? null2String(defaultValue) : s;
  }

  /**
   * Pairs keys[i] with values[i] for each key, so values needs at least as many entries, and an
   * empty keys array gives null. With UTF-8, keys {"a","b c"} and values {"1","x"} give
   * "?a=1&b+c=x".
   */
  public static String buildQueryString(String keys[], String values[],
      String encoding) {
    // A null or blank encoding, or one that URLEncoder rejects in the probe below, falls back to
    // ISO-8859-1.
    encoding = null2String(encoding);
    if (encoding.length() == 0)
      encoding = "ISO-8859-1";
    int elements = keys.length;
    if (elements == 0)
      return null;
    try {
      URLEncoder.encode("abcd", encoding);
    } catch (UnsupportedEncodingException e) {
      encoding = "ISO-8859-1";
    }
    StringBuilder builder = new StringBuilder("?");
    for (int i = 0; i < elements; i++) {
      if (i > 0)
        builder.append("&");
      try {
        builder.append(URLEncoder.encode(keys[i], encoding));
        builder.append("=");
        builder.append(URLEncoder.encode(values[i], encoding));
      } catch (UnsupportedEncodingException e) {
      }
    }

    return builder.toString();
  }

  /**
   * Input is trimmed first, and every space becomes &nbsp;; "a <b>" gives "a&nbsp;&lt;b&gt;".
   */
  public static String string2html(String s) {
    s = null2String(s);
    if (s.length() < 1)
      return "";
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case 32: // ' '
        builder.append("&nbsp;");
        break;
      case 34: // '"'
        builder.append("&quot;");
        break;
      case 38: // '&'
        builder.append("&amp;");
        break;
      case 60: // '<'
        builder.append("&lt;");
        break;
      case 62: // '>'
        builder.append("&gt;");
        break;
      default:
        builder.append(c);
        break;
      }
    }

    return builder.toString();
  }

  /**
   * Only spaces change, to '+', and other reserved characters pass through: " a b&c " is trimmed,
   * then gives "a+b&c".
   */
  public static String string2queryString(String s) {
    s = null2String(s);
    if (s.length() < 1)
      return "";
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case 32: // ' '
        builder.append("+");
        break;
      default:
        builder.append(c);
        break;
      }
    }

    return builder.toString();
  }

  /**
   * Maps accented Latin-1 letters by code point to named entities and leaves the rest unchanged,
   * after trimming; "ação" gives "a&ccedil;&atilde;o".
   */
  public static String latin2html(String s) {
    StringBuilder resultString = new StringBuilder();
    s = null2String(s);
    if (s.length() < 1)
      return "";
    StringBuilder builder = new StringBuilder(s);
    for (int i = 0; i < s.length(); i++) {
      char c = builder.charAt(i);
      switch (c) {
      case 195:
        resultString.append("&Atilde;");
        break;

      case 245:
        resultString.append("&otilde;");
        break;

      case 213:
        resultString.append("&Otilde;");
        break;

      case 227:
        resultString.append("&atilde;");
        break;

      case 193:
        resultString.append("&Aacute;");
        break;

      case 225:
        resultString.append("&aacute;");
        break;

      case 201:
        resultString.append("&Eacute;");
        break;

      case 233:
        resultString.append("&eacute;");
        break;

      case 205:
        resultString.append("&Iacute;");
        break;

      case 237:
        resultString.append("&iacute;");
        break;

      case 211:
        resultString.append("&Oacute;");
        break;

      case 243:
        resultString.append("&oacute;");
        break;

      case 218:
        resultString.append("&Uacute;");
        break;

      case 250:
        resultString.append("&uacute;");
        break;

      case 220:
        resultString.append("&Uuml;");
        break;

      case 252:
        resultString.append("&uuml;");
        break;

      case 199:
        resultString.append("&Ccedil;");
        break;

      case 231:
        resultString.append("&ccedil;");
        break;

      case 192:
        resultString.append("&Agrave;");
        break;

      case 224:
        resultString.append("&agrave;");
        break;

      case 194:
        resultString.append("&Acirc;");
        break;

      case 226:
        resultString.append("&acirc;");
        break;

      case 202:
        resultString.append("&Ecirc;");
        break;

      case 234:
        resultString.append("&ecirc;");
        break;

      case 212:
        resultString.append("&Ocirc;");
        break;

      case 244:
        resultString.append("&ocirc;");
        break;

      // Characters outside the table, such as ñ, are copied unchanged.
      default:
        resultString.append(c);
        break;
      }
    }

    return resultString.toString();
  }

}

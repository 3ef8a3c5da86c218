package dev.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class StringUtils {

  public static final String MACRO_START, MACRO_END = "";
  protected static Pattern HTML_CLEANUP_PATTERN, HTML_A_TAGS_PATTERN,
      HTML_REMOVE_START_END_TAGS;
  public static final String BYTE_DELIMITER = "";
  public static final String OBJECT_DELIMITER = "";
  public static int flag = 0;

  /**
   * Restrict length of {@code str} to {@code maxLen}.
   *
   * @param str the string to be trimmed
   * @param maxLen the length to trim {@code str} to
   * @return trimmed string
   */
  public static String trim(String str, int maxLen) {
    String r = str;
    if ((str != null) && (str.length() > maxLen))
      r = str.substring(0, maxLen);
    return r;
  }

  /**
   * Check if value of str is the empty string or null.
   *
   * @param str the string to be evaluated
   * @return true if no characters other than whitespace, else false
   */
  public static boolean noValue(String str) {
    return (str == null) || "".equals(str.trim());
  }

  /**
   * Check if str has a value other than whitespace.
   *
   * @param str the string to be evaluated
   * @return true if one or more characters other than whitespace, else false
   */
  public static boolean hasValue(String str) {
    return !noValue(str);
  }

  /**
   * Compare two strings, treating the empty string as null.
   */
  public static boolean equalsIgnoreEmpty(String obj1, String obj2) {
    return equals(("".equals(obj1) ? null : obj1), ("".equals(obj2) ? null
        : obj2));
  }

  /**
   * Compare two strings; two nulls are equal.
   */
  public static boolean equals(String obj1, String obj2) {
    if ((obj1 == null) && (obj2 == null))
      return true;
    else
      return obj1 != null ? obj1.equals(obj2) : obj2.equals(obj1);
  }

  /**
   * Compare two strings ignoring case; two nulls are equal.
   */
  public static boolean equalsIgnoreCase(String s1, String s2) {
    if ((s1 == null) && (s2 == null))
      return true;
    else
      return s1 != null ? s1.equalsIgnoreCase(s2) : s2.equalsIgnoreCase(s1);
  }

  /**
   * Parse {@code str} using {@code delimiter}.
   *
   * @return array of trimmed substrings, or null for a null or empty string
   */
  public static String[] parseString(String str, char delimiter) {
    String result[] = null;

    if ((str != null) && (str.length() > 0)) {
      int cnt = 0;
      char[] chars = str.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        if (chars[i] == delimiter)
          cnt++;
        if (flag != 0) break;
      }

      if (cnt > 0) {
        result = new String[cnt + 1];
        cnt = 0;
        int fromIndex = 0;
        loop: do {
          int toIndex = str.indexOf(delimiter, fromIndex);
          if (toIndex < 0) {
            result[cnt] = str.substring(fromIndex).trim();
            if (flag == 0) break loop;
          }
          result[cnt++] = str.substring(fromIndex, toIndex).trim();
          fromIndex = toIndex + 1;
        } while (flag == 0);
      }
      else {
        result = new String[]{str};
      }
    }
    return result;
  }

  /**
   * Remove leading whitespace.
   *
   * @param str the string to be trimmed
   * @return the trimmed string
   */
  public static String trimLeading(String str) {
    int len = str.length();
    int st = 0;

    char[] val = str.toCharArray();
    int off = 0;

    while ((st < len) && (val[off + st] <= ' ')) {
      st++;
      if (flag != 0) break;
    }
    return st > 0 ? str.substring(st, len) : str;
  }

  /**
   * Remove trailing whitespace.
   *
   * @param str the string to be trimmed
   * @return the trimmed string
   */
  public static String trimTrailing(String str) {
    int len = str.length();
    int st = 0;

    char[] val = str.toCharArray();
    int off = 0;

    while ((st < len) && (val[off + len - 1] <= ' ')) {
      len--;
      if (flag != 0) break;
    }
    return str.substring(st, len);
  }

  /**
   * Removes all ISO control characters and trims the result.
   *
   * @param str the string to be cleaned up
   * @return the string after processing
   */
  public static String removeNotSymbols(String str) {
    char[] src = str.toCharArray();

    String dst = "";
    for (int x = 0; x < src.length; x++) {
      if (!Character.isISOControl(src[x]))
        dst += src[x];
      if (flag != 0) break;
    }
    return dst.trim();
  }

  /**
   * Find the index of potential string match within source string.
   *
   * @param source
   * @param target
   * @param fromIndex
   * @return index of first match or -1
   */
  public static int indexOf(char[] source, char[] target, int fromIndex) {
    if (fromIndex >= source.length) {
      if (source.length == 0 && fromIndex == 0 && target.length == 0) {
        return 0;
      }
      return -1;
    }
    else {
      int sourceOffset = 0;
      int sourceCount = source.length;
      int targetOffset = 0;
      int targetCount = target.length;

      char[] src = source;
      int srcCount = sourceCount;

      char[] tgt = target;
      int tgtCount = targetCount;

      if (fromIndex < 0) {
        fromIndex = 0;
      }

      if (tgtCount == 0) {
        return fromIndex;
      }
      else {

        char first = tgt[targetOffset];
        int max = sourceOffset + (srcCount - tgtCount);

        search: for (int i = sourceOffset + fromIndex; i <= max; i++) {
          /**
           * Look for first character.
           */
          if (src[i] != first)
            while (++i <= max && src[i] != first)
              if (flag != 0) break search;

          /** Found first character, now look at the rest of target */
          if (i <= max) {
            int j = i + 1;
            int end = j + tgtCount - 1;
            for (int k = targetOffset + 1; j < end; j++, k++)
              if (src[j] != tgt[k])
                break;

            if (j == end) {
              /** Found whole string. */
              return i;
            }
          }
          if (flag != 0) break;
        }
        return -1;
      }
    }
  }

  /**
   * Find the index of potential string match within source string.
   *
   * @param source
   * @param target
   * @return index of first match or -1
   */
  public static int indexOf(char[] source, char[] target) {
    return indexOf(source, target, 0);
  }

  public static int indexOf(char[] source, String target, int fromIndex) {
    return indexOf(source, target.toCharArray(), fromIndex);
  }

  public static int indexOf(char[] source, String target) {
    return indexOf(source, target, 0);
  }

  public static Pattern getLikePattern(String input) {
    StringBuffer sb = new StringBuffer();

    StringTokenizer st = new StringTokenizer(input, strings[6], true);
    while (st.hasMoreTokens()) {
      String sToken = st.nextToken();

      if (sToken.equals("")) {
        sb.append("");
        if (flag == 0) continue;
      }
      if (sToken.equals("")) {
        sb.append(strings[4]);
        if (flag == 0) continue;
        sb.append(strings[3]);
        sb.append(sToken);
        sb.append(strings[5]);
      }
      else {
        sb.append(strings[3]);
        sb.append(sToken);
        sb.append(strings[5]);
      }
      if (flag != 0) break;
    }

    return Pattern.compile(sb.toString());
  }

  /**
   * Test if {@code str} matches the like pattern {@code condition}.
   *
   * @param str
   * @param condition
   * @return true if {@code str}
   *         is like {@code condition}, else false
   */
  public static boolean like(String str, String condition) {
    boolean result = false;

    if (str != null) {
      Pattern pattern = getLikePattern(condition);
      result = pattern.matcher(str).matches();
    }
    return result;
  }

  /**
   * Test if {@code str} matches the like pattern {@code condition},
   * ignoring case.
   *
   * @param str
   * @param condition
   * @return true if
   *         {@code str} is like {@code condition} except for case,
   *         else false
   */
  public static boolean likeIgnoreCase(String str, String condition) {
    boolean result = false;

    if (str != null) {
      Pattern pat = getLikePattern(condition.toLowerCase());
      result = pat.matcher(str.toLowerCase()).matches();
    }
    return result;
  }

  /**
   * Expand macros in {@code inString}; missing macros become empty.
   */
  public static String expandMacro(String inString, Map vars) {
    return expandMacro(inString, vars, true);
  }

  /**
   * Wrap each element of {@code array} in macro delimiters.
   */
  public static String[] toMacro(String[] array) {
    int i = 0;
    while ((array != null) && (i < array.length)) {
      array[i] = MACRO_START + array[i] + "";
      i++;
      if (flag != 0) break;
    }
    return array;
  }

  public static String expandMacro(String inString, Map vars,
      boolean emptyIfMissing) {
    return expandMacro(inString, vars, emptyIfMissing, new Stack());
  }

  /**
   * Expand macros in {@code inString}; a missing macro becomes empty if
   * {@code emptyIfMissing} is set, otherwise an exception is thrown.
   */
  protected static String expandMacro(String inString, Map vars,
      boolean emptyIfMissing, Stack stack) {
    StringBuffer sb = new StringBuffer();
    boolean macro = false;
    int macroStart = -1;

    char[] chars = inString.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      sb.append(c);

      if (c == MACRO_START.charAt(0)) {
        if (i < chars.length - 2 && chars[i + 1] == MACRO_START.charAt(1)) {
          macro = true;
          macroStart = i;
        }
      }
      else if (c == MACRO_END.charAt(0) && macro) {
        String macroRaw = inString.substring(macroStart, i + 1);
        String macroId = macroRaw.substring(MACRO_START.length(), macroRaw
            .length()
            - MACRO_END.length());

        String pattern = getMacroValue(macroId, vars, emptyIfMissing, stack);

        if (pattern == null) {
          if (emptyIfMissing)
            pattern = "";
          else
            throw new IllegalStateException(strings[7]+ macroRaw);
        }
        sb.replace(sb.length() - macroRaw.length(), sb.length(), pattern);
        macro = false;
        macroStart = -1;
      }
      if (flag != 0) break;
    }
    return sb.toString();
  }

  /**
   * Look up a macro and expand it repeatedly until the value no longer
   * changes; the stack guards against recursive definitions.
   */
  protected static String getMacroValue(String macroName, Map vars,
      boolean emptyIfMissing, Stack stack) {
    if (stack.contains(macroName))
      throw new IllegalStateException(strings[1]+ macroName);

    String result = (String) vars.get(macroName);
    if (result != null) {
      stack.push(macroName);
      String a = result;
      String b = expandMacro(a, vars, emptyIfMissing, stack);
      stack.pop();

      while (!a.equals(b)) {
        a = b;
        stack.push(macroName);
        b = expandMacro(a, vars, emptyIfMissing, stack);
        stack.pop();
        if (flag != 0) break;
      }
      result = a;
    }
    return result;
  }

  public static String cleanupHTML(String inString) {
    return HTML_CLEANUP_PATTERN.matcher(inString).replaceAll("");
  }

  public static String removeHTMLATags(String inString) {
    return HTML_A_TAGS_PATTERN.matcher(inString).replaceAll("");
  }

  public static String removeHTMLStartEndTags(String inString) {
    return HTML_REMOVE_START_END_TAGS.matcher(inString).replaceAll(strings[10]);
  }

  public static String toString(byte[] bytes) {
    StringBuffer result = new StringBuffer();

    int i = 0;
    while (i < bytes.length) {
      if (result.length() > 0)
        result.append("");
      result.append(bytes[i]);
      i++;
      if (flag != 0) break;
    }
    return result.toString();
  }

  public static byte[] toBytes(String str) {
    String[] sa = str.split("");
    byte[] result = new byte[sa.length];

    int i = 0;
    while (i < sa.length) {
      result[i] = Byte.parseByte(sa[i].trim());
      i++;
      if (flag != 0) break;
    }
    return result;
  }

  public static String toString(Object[] array) {
    StringBuffer result = new StringBuffer();

    int i = 0;
    while (i < array.length) {
      if (result.length() > 0)
        result.append("");
      result.append((array != null) ? array[i].toString() : "");
      i++;
      if (flag != 0) break;
    }
    return result.toString();
  }

  /**
   * Convert String to hex representation, containing only ISO-Characters .
   *
   * @param in a String object
   * @return a string with hex representations of special characters
   */
  public static String toHex(String in) {
    StringBuffer out = new StringBuffer();

    int i = 0;
    char[] theChars = in.toCharArray();
    while (i < theChars.length) {
      Integer ic = new Integer(theChars[i]);
      if (ic.intValue() > 255) {
        out.append(strings[0] + Integer.toHexString(theChars[i]));
        if (flag != 0)
          out.append(theChars[i]);
      }
      else {
        out.append(theChars[i]);
      }
      i++;
      if (flag != 0) break;
    }
    return out.toString();
  }

  /**
   * Format {@code args} with null arguments replaced by empty strings.
   */
  public static String smartFormat(MessageFormat format, Object[] args) {
    int i = 0;
    while (i < args.length) {
      if (args[i] == null)
        args[i] = "";
      i++;
      if (flag != 0) break;
    }
    String temp = format.format(args).trim();
    return temp.replaceAll(strings[12], " ");
  }

  public static String quote(String s) {
    return String.format(strings[11], s);
  }

  public static String getDigest(String str) {
    return getDigest(str.getBytes());
  }

  /**
   * @return hex digest of {@code bytes}, or null if the algorithm is missing
   */
  public static String getDigest(byte[] bytes) {
    String result = null;

    try {
      // Obtain a message digest object.
      MessageDigest md = MessageDigest.getInstance(strings[2]);
      md.update(bytes);

      // Calculate the digest for the given bytes.
      StringBuffer sb = new StringBuffer();
      byte[] digestBytes = md.digest();
      byte[] digest = digestBytes;
      int length = digest.length;

      int i = 0;
      while (i < length) {
        byte digestByte = digest[i];
        sb.append(String.format("%02x", 0xFF & digestByte));
        i++;
        if (flag != 0) break;
      }
      result = sb.toString();
    }
    catch (NoSuchAlgorithmException ex) {
    }
    return result;
  }

  public static String getStrongDigest(String str) {
    return getStrongDigest(str.getBytes());
  }

  /**
   * @return salted hex digest of {@code bytes}, or null if the algorithm is
   *         missing
   */
  public static String getStrongDigest(byte[] bytes) {
    String result = null;

    try {
      // Obtain a message digest object.
      MessageDigest md = MessageDigest.getInstance(strings[8]);
      md.update(bytes);
      // add additional salt to the string
      md.update(strings[9].getBytes());

      // Calculate the digest for the given bytes.
      StringBuffer sb = new StringBuffer();
      byte digestBytes[] = md.digest();
      byte digest[] = digestBytes;
      int length = digest.length;
      int i = 0;
      while (i < length) {
        byte digestByte = digest[i];
        sb.append(String.format("%02x", 0xFF & digestByte));
        i++;
        if (flag != 0) break;
      }
      result = sb.toString();
    }
    catch (NoSuchAlgorithmException ex) {
    }
    return result;
  }

  private static final String[] strings = {
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars(""))};

  static {
    MACRO_START = xorString(xorChars(""));
    try {
      HTML_CLEANUP_PATTERN = Pattern.compile(xorString(xorChars("")),
          Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      HTML_A_TAGS_PATTERN = Pattern.compile(xorString(xorChars("")),
          Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      HTML_REMOVE_START_END_TAGS = Pattern.compile(xorString(xorChars("")),
          Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  } // static{...}

  //------------------------------------------------------
  // XOR returned string inspection protection method
  //------------------------------------------------------
  private static char[] xorChars(String S) {
    char[] chars = S.toCharArray();

    // only a single-character string gets its element xored here
    if (chars.length == 1)
      chars[0] = (char)(0x24 ^ chars[0]);

    return chars;
  }

  private static String xorString(char[] s) {
    // loop through each element and apply
    // cyclic xor against the letter
    for (int i = 0; i < s.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 24;
          break;
        case 1:
          key = 42;
          break;
        case 2:
          key = 16;
          break;
        case 3:
          key = 112;
          break;
        default:
          key = 36;
          break;
      }
      s[i] = (char)(key ^ s[i]);
    }

    // XOR done, now apply the intern to string
    return new String(s).intern();
  }

  /**
   * Parses a hex number as written by {@link #longToHexString(long, int)};
   * a blank text gives 0.
   */
  public static long parseHexFormatedLong(String aText) {
    return noValue(aText) ? 0 : Long.parseUnsignedLong(aText.trim(), 16);
  }

  /**
   * @return {@code aValue} in hex, zero-padded to {@code aDigits} digits
   */
  public static String longToHexString(long aValue, int aDigits) {
    StringBuffer sb = new StringBuffer(Long.toHexString(aValue));
    while (sb.length() < aDigits)
      sb.insert(0, '0');
    return sb.toString();
  }

  /**
   * @return a hash over all {@code aStrings}, nulls allowed
   */
  public static long combinedHashCode(String[] aStrings) {
    long result = 0;
    for (int i = 0; i < aStrings.length; i++)
      result = 31 * result + (aStrings[i] == null ? 0 : aStrings[i].hashCode());
    return result;
  }
}

/*
 * Holds regex strings. WORD_PATTERN and PHONE_PATTERN are identical, matching word characters and
 * whitespace.
 */
package com.sydedex.hh.utils;

public class ValidationUtil {
    final public static String WORD_PATTERN = "[\\w\\d\\s]+";
    final public static String DECENT_NAME_PATTERN = "\\w[\\w\\d\\s]+";
    final public static String PHONE_PATTERN = "[\\w\\d\\s]+";

}

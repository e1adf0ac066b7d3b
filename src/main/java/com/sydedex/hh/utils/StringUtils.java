/*
 * Checks whether a string array holds a value and joins strings, ints or selected object members
 * into one string. The String[] and object-list overloads turn their input into a List<String> and
 * pass it to the list version. All variants therefore share one rule: the divider goes only
 * between items, never after the last.
 */
package com.sydedex.hh.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtils {

    /**
     * Returns false for a null or empty array or a null value. Null elements never match because
     * equals is called on the value.
     */
    public static boolean exists(String[] array, String value) {
        if (array == null || array.length == 0 || value == null)
            return false;
        for (int i = 0; i < array.length; i++) {
            if (value.equals(array[i]))
                return true;
        }
        return false;
    }

    public static String aggregate(String[] array, String divider) {
        return aggregate(Arrays.asList(array), divider);
    }

    /**
     * An empty list gives "". A null element is appended as the text "null". Example:
     * ["a","b","c"] with ", " gives "a, b, c".
     */
    public static String aggregate(List<String> array, String divider) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            buffer.append(array.get(i));
            if (i < (array.size() - 1))
                buffer.append(divider);
        }
        return buffer.toString();
    }
    public static String aggregate(int[] array, String divider) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            buffer.append(array[i]);
            if (i < (array.length - 1))
                buffer.append(divider);
        }
        return buffer.toString();
    }

    public interface LambdaSelector<T> {
        String selectMember(T member);
    }

    /**
     * Applies the selector to each item in list order, then joins the results with the list
     * version.
     */
    public static <T> String aggregate(List<T> array, LambdaSelector<T> lambda, String divider) {
        List<String> flattened = new ArrayList<>();
        for (T item : array) {
            flattened.add(lambda.selectMember(item));
        }
        return aggregate(flattened, divider);
    }
}

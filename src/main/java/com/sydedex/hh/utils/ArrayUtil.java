/*
 * Array and list helpers: length-bounded string dumps of object and primitive arrays, linear index
 * searches, and list lookup by predicate. The primitive dumps box their values into an Object
 * array and reuse the Object version, and findInList is built on findIndexInList.
 */
package com.sydedex.hh.utils;

import java.util.Arrays;
import java.util.List;

public class ArrayUtil {
	public static String arrayToString(Object[] arr, int start, int nElem) {
		if (arr == null) {
			return "null";
		} else if (arr.length == 0) {
			return "[] (len: 0)";
		}

		// Cuts the count down to what remains after start: with length 4, start 2 and nElem 5, l
		// is 2, so elements 2 and 3 are printed, followed by (len: 4).
		int l = start + nElem > arr.length ? arr.length - start : nElem;
		return Arrays.toString(Arrays.copyOfRange(arr, start, start + l)) + " (len: " + arr.length + ")";
	}

	public static String arrayToString(double[] arr, int start, int nElem) {
		if (arr == null)
			return "null";
		// The copied values begin at index 0 so the call below can use start 0, and the reported
		// length stays that of the original array.
		Object[] tmp = new Object[arr.length];
		for (int i = start; i < arr.length && i < start + nElem; i++) {
			tmp[i - start] = arr[i];
		}
		return arrayToString(tmp, 0, nElem);
	}

	public static String arrayToString(int[] arr, int start, int nElem) {
		if (arr == null)
			return "null";
		Object[] tmp = new Object[arr.length];
		for (int i = start; i < arr.length && i < start + nElem; i++) {
			tmp[i - start] = arr[i];
		}
		return arrayToString(tmp, 0, nElem);
	}

	public static String arrayToString(byte[] arr, int start, int nElem) {
		if (arr == null)
			return "null";
		Object[] tmp = new Object[arr.length];
		for (int i = start; i < arr.length && i < start + nElem; i++) {
			tmp[i - start] = arr[i];
		}
		return arrayToString(tmp, 0, nElem);
	}

	public static int indexOf(int[] arr, int item) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A null item gives -1; null entries are skipped because equals is called on item.
	 */
	public static int indexOf(String[] arr, String item) {
		if (item == null) {
			return (-1);
		}

		for (int i = 0; i < arr.length; i++) {
			if (item.equals(arr[i])) {
				return (i);
			}
		}
		return (-1);
	}

	public static List<String> arrayToList(String[] arr) {
		return Arrays.asList(arr);
	}

	public interface IPredicate<T> {
		public boolean test(T item);
	}

	public static <T> int findIndexInList(List<T> list, IPredicate<T> pred) {
		for (int i = 0; i < list.size(); i++) {
			if (pred.test(list.get(i))) {
				return i;
			}
		}
		return -1;
	}

	public static <T> T findInList(List<T> list, IPredicate<T> pred) {
		int i = findIndexInList(list, pred);
		// Returns null both when nothing matches and when the matching element is itself null.
		return i < 0 ? null : list.get(i);
	}
}

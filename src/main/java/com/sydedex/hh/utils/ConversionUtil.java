package com.sydedex.hh.utils;

import android.text.TextUtils;
import android.util.Log;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class ConversionUtil {
    public static double parseDouble(String str) {
        double ret = 0;
        // Empty, null or the literal "null" yield 0, the same as a parse failure.
        if (!TextUtils.isEmpty(str) && !"null".equals(str)) {
            try {
                // the English number format reads comma as grouping separator, so a lone comma with
                // no dot (a decimal comma, "2,5") is converted to dot; grouped numbers such as
                // "1,234.5", "1,234,567" or "1,500" (as toPrintString writes them) keep their commas
                if (str.contains(",") && !str.contains(".") && str.indexOf(',') == str.lastIndexOf(',') && !str.matches("-?[1-9]\\d{0,2},\\d{3}")) {
                    Log.v(ConversionUtil.class.getName(), "Input " + str + " has comma, replacing with dot");
                    str = str.replace(',', '.');
                }

                // NumberFormat.parse stops at the first invalid character, so "1.5abc" gives 1.5.
                ret = getNumberFormat().parse(str).doubleValue();
            } catch (Exception e) {
                Log.e(ConversionUtil.class.getName(), "Cannot parse " + str + " to double");
                e.printStackTrace();
            }
        }
        return ret;
    }

    static NumberFormat getNumberFormat(){
        NumberFormat formatter = NumberFormat.getInstance(Locale.ENGLISH);
        // Formatting rounds to at most 3 decimals half up, e.g. 2.3456 prints as "2.346", and
        // 1234567 as "1,234,567".
        formatter.setMaximumFractionDigits(3);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumIntegerDigits(12);
        formatter.setGroupingUsed(true);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        return formatter;
    }

    public static String toPrintString(double num) {
        return getNumberFormat().format(num);
    }

    public static String isNull(String value, String replacement) {
        if (value == null || "null".equals(value))
            return replacement;
        return value;
    }

    public static String doubleToPrettyString(double d){
        // toString() method of Double would return me something like: 1.0E7, 4.0E-5, which is not pretty.
        String str = String.format("%f", d).replaceAll(",", ".");
        // Zeros are trimmed only when a dot is present, so "100" keeps its zeros.
        if(str.indexOf(".") > 0){
            while(str.endsWith("0")){
                str = str.substring(0, str.length() -1);
            }
            if(str.endsWith(".")){
                str = str.substring(0, str.length() -1);
            }
        }
        return str;
    }

    public static String doubleToPrettyString(double d, int roundTo) {
        return doubleToPrettyString(round(d, roundTo));
    }

    /**
     * Example: round(2.345, 2) multiplies to 234.5 and rounds to 235, giving 2.35, subject to
     * binary representation error.
     */
    public static double round(double d, int precision) {
        double x = Math.pow(10, precision);
        return Math.round(d * x) / x;
    }
}

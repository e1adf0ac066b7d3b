/*
 * Converts between the app's DTO objects and the JSON text exchanged over the network. The toX
 * readers take an already parsed JSONObject and copy fields by key into a new DTO. Direct
 * getString/getInt/getDouble calls throw JSONException when a key is missing, while
 * getStringValue, getIntValue and getDoubleValue fall back to "", 0 or 0.0. The toJson writers
 * build the JSON text by hand from String.format templates, using escape, jsonEscape and the array
 * helpers for strings and lists; ClientDto goes through Gson instead. Incoming dates are
 * parenthesised millisecond values read by jsonToDate, and outgoing dates are written by
 * dateToJson through the one shared SimpleDateFormat.
 */
package com.sydedex.hh.handhelddata.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sydedex.hh.handhelddata.model.dto.ClientDto;
import com.sydedex.hh.handhelddata.model.dto.CountryDto;
import com.sydedex.hh.handhelddata.model.dto.CropClassDto;
import com.sydedex.hh.handhelddata.model.dto.CropDto;
import com.sydedex.hh.handhelddata.model.dto.CropGiftCountDto;
import com.sydedex.hh.handhelddata.model.dto.CropVarietyClassDto;
import com.sydedex.hh.handhelddata.model.dto.CropVarietyDto;
import com.sydedex.hh.handhelddata.model.dto.FeedAverageDto;
import com.sydedex.hh.handhelddata.model.dto.FeedCalculationDto;
import com.sydedex.hh.handhelddata.model.dto.FertilizerDto;
import com.sydedex.hh.handhelddata.model.dto.FieldDto;
import com.sydedex.hh.handhelddata.model.dto.LookupDto;
import com.sydedex.hh.handhelddata.model.dto.OrderDto;
import com.sydedex.hh.handhelddata.model.dto.OrderStatusDto;
import com.sydedex.hh.handhelddata.model.dto.ParameterDto;
import com.sydedex.hh.handhelddata.model.dto.ParameterMapDto;
import com.sydedex.hh.handhelddata.model.dto.SolFarmerDto;
import com.sydedex.hh.handhelddata.model.dto.UnitDto;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and no per-instance state, so every converter is called directly on
 * the class.
 */
public class JsonDtoConverter {
    /**
     * The same pattern drives both the shared sdf and the Gson date format in toJson(ClientDto),
     * so Date values leave the app in one textual shape whichever writer produced them.
     */
    public static final String JAVA_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss Z";

    /**
     * A single instance is shared by every dateToJson call. It is built without an explicit locale
     * or time zone, so it formats with the device defaults and a numeric zone offset for Z.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat(JAVA_DATE_PATTERN);
    /**
     * Passed to String.format so that %f and %.Nf write '.' as the decimal separator. In a locale
     * that uses commas, 1.5 would otherwise come out as "1,5" inside the JSON text.
     */
    public static final Locale LOCALE = Locale.ENGLISH;

    /**
     * Reads a server date of the form text(millis[+/-n])text into a Date. The millisecond count
     * and any signed suffix come from between the parentheses.
     */
    public static Date jsonToDate(String jsonDate) {
        // Null, the literal "null" and any string shorter than 8 characters give a null Date
        // instead of an exception, so callers can pass getStringValue results straight in.
        if (jsonDate == null || "null".equals(jsonDate) || jsonDate.length() < 8) {
            return null;
        }

        // Keeps the text between the first "(" and the first ")". Without ")" substring throws
        // StringIndexOutOfBoundsException. Without "(" indexOf gives -1, so the text from the
        // start up to ")" is used.
        jsonDate = jsonDate.substring(jsonDate.indexOf("(") + 1, jsonDate.indexOf(")"));

        // Splits off an optional "+" or "-" suffix after the digits, keeping its sign; a leading
        // "-" stays with the milliseconds.
        String[] parts = jsonDate.split("(?<=\\d)(?=[+-])");

        // Long.valueOf throws NumberFormatException if anything other than an optional sign and
        // digits is left. For "/Date(1000+2)/" parts[0] is "1000".
        long millis = Long.valueOf(parts[0]);

        if(parts.length > 1) {
            // Each unit of the suffix adds 36000 ms. For example, "+2" adds 72000 ms to the parsed
            // value and "-2" takes 72000 ms off.
            long hrsInMillis = Long.valueOf(parts[1]) * 36000L;
            // Tracing "/Date(1000+2)/": parts is ["1000", "+2"], so millis becomes 1000 + 72000 =
            // 73000.
            millis = millis + hrsInMillis;
        }

        return new Date(millis);
    }

    /**
     * Writes a Date in JAVA_DATE_PATTERN for outgoing JSON and for the string date fields that
     * toClient and toField store on DTOs. A null Date gives "" rather than "null", so the
     * templates in toJson emit an empty quoted value.
     */
    public static String dateToJson(Date date) {
        if (date == null) {
            return "";
        }

        return sdf.format(date);
    }

    /**
     * Turns JSON array text into an int[]. Only the outer shape is checked before parsing.
     */
    public static int[] jsonToIntArr(String jsonIntArr) throws JSONException {
        int[] intArr;

        // The whole string must start with "[" and end with "]". Text such as "1,2" or "" quietly
        // gives an empty array, not an exception, so a malformed value reads the same as an empty
        // list.
        if (jsonIntArr == null || "null".equals(jsonIntArr) || !jsonIntArr.startsWith("[") || !jsonIntArr.endsWith("]")) {
            return new int[0];
        }

        // convert to json array
        JSONArray jArr = new JSONArray(jsonIntArr);

        int len = jArr.length();

        intArr = new int[len];

        // getInt throws JSONException for an element that cannot be read as a number, so one bad
        // element fails the whole conversion rather than being skipped.
        for (int i = 0; i < len; i++) {
            intArr[i] = jArr.getInt(i);
        }

        return intArr;
    }

    /**
     * Same guard and parse as jsonToIntArr, but reads each element with getDouble. Null, "null"
     * and non-bracketed text all give a zero-length array.
     */
    public static double[] jsonToDoubleArr(String jsonDoubleArr) throws JSONException {
        double[] doubleArr;

        if (jsonDoubleArr == null || "null".equals(jsonDoubleArr) || !jsonDoubleArr.startsWith("[") || !jsonDoubleArr.endsWith("]")) {
            return new double[0];
        }

        // convert to json array
        JSONArray jArr = new JSONArray(jsonDoubleArr);

        int len = jArr.length();

        doubleArr = new double[len];

        for (int i = 0; i < len; i++) {
            doubleArr[i] = jArr.getDouble(i);
        }

        return doubleArr;
    }

    /**
     * Same guard and parse as jsonToIntArr, reading each element with getString. toOrder uses it
     * for the parallel CropNames, CropVarietyNames, ImageFileNames and TargetYieldUnits arrays.
     */
    public static String[] jsonToStringArr(String jsonStringArr) throws JSONException {
        String[] stringArr;

        if (jsonStringArr == null || "null".equals(jsonStringArr) || !jsonStringArr.startsWith("[") || !jsonStringArr.endsWith("]")) {
            return new String[0];
        }

        // convert to json array
        JSONArray jArr = new JSONArray(jsonStringArr);

        int len = jArr.length();

        stringArr = new String[len];

        for (int i = 0; i < len; i++) {
            stringArr[i] = jArr.getString(i);
        }

        return stringArr;
    }

    /**
     * Writes ints as a compact JSON array, for example {1, 2, 3} becomes "[1,2,3]". Both null and
     * empty input give "[]", so the field is always a valid array in the order template.
     */
    public static String intArrToJson(int[] intArr) {
        if (intArr == null || intArr.length == 0) {
            return "[]";
        }

        StringBuilder strArr = new StringBuilder();

        strArr.append("[");

        for (int i = 0; i < intArr.length; i++) {
            strArr.append(intArr[i]);

            // The comma goes only between elements, so the last value is followed directly by "]".
            if (i < intArr.length - 1) {
                strArr.append(",");
            }
        }

        strArr.append("]");

        return strArr.toString();
    }

    /**
     * Nests intArrToJson for each row, for example {{1, 2}, {}} becomes "[[1,2],[]]". A null row
     * inside the outer array also becomes "[]" through intArrToJson's own null check.
     * toJson(OrderDto) uses it for Fertilizers.
     */
    public static String intArrArrToJson(int[][] intArrArr) {
        if (intArrArr == null || intArrArr.length == 0) {
            return "[]";
        }

        StringBuilder strArr = new StringBuilder();

        strArr.append("[");

        for (int i = 0; i < intArrArr.length; i++) {
            strArr.append(intArrToJson(intArrArr[i]));

            if (i < intArrArr.length - 1) {
                strArr.append(",");
            }
        }

        strArr.append("]");

        return strArr.toString();
    }

    /**
     * Writes doubles as a JSON array with exactly four decimals each, for example {1.5, 2} becomes
     * "[1.5000,2.0000]". Values are rounded, so 0.12345 is sent as 0.1235.
     */
    public static String doubleArrToJson(double[] doubleArr) {
        if (doubleArr == null || doubleArr.length == 0) {
            return "[]";
        }

        StringBuilder strArr = new StringBuilder();

        strArr.append("[");

        for (int i = 0; i < doubleArr.length; i++) {
            // Locale.ENGLISH keeps '.' as the decimal point. A comma decimal separator would split
            // one number into two array elements.
            strArr.append(String.format(Locale.ENGLISH, "%.4f", doubleArr[i]));

            if (i < doubleArr.length - 1) {
                strArr.append(",");
            }
        }

        strArr.append("]");

        return strArr.toString();
    }

    /**
     * Writes each string quoted and escaped, for example {"a", "b\"c"} becomes ["a","b\"c"]. A
     * null element goes through escape as null and StringBuilder appends it as the text null, so
     * it arrives as the quoted string "null".
     */
    public static String stringArrToJson(String[] stringArr) {
        if (stringArr == null || stringArr.length == 0) {
            return "[]";
        }

        StringBuilder strArr = new StringBuilder();

        strArr.append("[");

        for (int i = 0; i < stringArr.length; i++) {
            strArr.append("\"");
            strArr.append(escape(stringArr[i]));
            strArr.append("\"");

            if (i < stringArr.length - 1) {
                strArr.append(",");
            }
        }

        strArr.append("]");

        return strArr.toString();
    }

    /**
     * Escapes only double quotes: say "hi" becomes say \"hi\". Backslashes and control characters
     * are left untouched. Null stays null.
     */
    public static String quoteEscape(String str) {
        if (str == null) {
            return null;
        }

        return str.replace("\"", "\\\"");
    }

    /**
     * Produces the inside of a JSON string literal so that the caller supplies its own surrounding
     * quotes. JSONObject.quote escapes quotes, backslashes and control characters and adds the
     * outer quotes.
     */
    private static String escape(String str) {
        if (str == null) {
            return null;
        }

        String quoted = JSONObject.quote(str);

        // Strips the two quotes added by quote. For a"b, quote gives "a\"b" and the result is
        // a\"b.
        return quoted.substring(1, quoted.length() - 1);
    }

    // helpers

    public static String getStringValue(JSONObject jObj, String key) throws JSONException {
        String value;

        // isNull is true both when the key is missing and when its value is JSON null, so this one
        // check covers both cases.
        if (jObj.isNull(key)) {
            return "";
        }

        value = jObj.getString(key);

        // Some payloads carry the word null as a string rather than JSON null; this maps that to
        // "" too.
        if (value.equals("null")) {
            value = "";
        }

        return value;
    }

    /**
     * Missing or null keys read as 0, and any other value must be readable as an int or getInt
     * throws. In toOrder a missing ProductKeyId becomes 0, which toJson(OrderDto) later writes
     * back as "null".
     */
    public static int getIntValue(JSONObject jObj, String key) throws JSONException {
        int value;

        if (jObj.isNull(key)) {
            return 0;
        }

        value = jObj.getInt(key);

        return value;
    }

    /**
     * Same rule as getIntValue for doubles: a missing or null key gives 0.0, and otherwise
     * getDouble must succeed.
     */
    public static double getDoubleValue(JSONObject jObj, String key) throws JSONException {
        double value;

        if (jObj.isNull(key)) {
            return 0.0;
        }

        value = jObj.getDouble(key);

        return value;
    }

    /**
     * Display formatting with no fraction-digit minimum and no practical maximum, so 2.0 prints as
     * "2" and 2.25 as "2,25".
     */
    public static String formatDouble(double value) {
        return formatDouble(value, 0, Integer.MAX_VALUE);
    }

    public static String formatDouble(double value, int maxFractionDigits) {
        return formatDouble(value, 0, maxFractionDigits);
    }

    /**
     * Formats with the Turkish locale, which uses "," for decimals and "." for thousands.
     * formatDouble(1234.5, 2) gives "1.234,5". The result is for display and is not valid as a
     * JSON number.
     */
    public static String formatDouble(double value, int minFractionDigits, int maxFractionDigits) {
        // A new NumberFormat is created on every call, so concurrent callers share no formatter
        // state.
        NumberFormat format = NumberFormat.getInstance(new Locale("tr", "TR"));
        format.setMinimumFractionDigits(minFractionDigits);
        format.setMaximumFractionDigits(maxFractionDigits);

        return format.format(value);
    }

    /**
     * Delegates the client to Gson instead of a hand-written template. The GsonBuilder date format
     * makes any Date field use JAVA_DATE_PATTERN, matching dateToJson. A fresh Gson is built per
     * call.
     */
    public static String toJson(ClientDto client) {
        Gson gson = new GsonBuilder().setDateFormat(JAVA_DATE_PATTERN).create();

        return gson.toJson(client);
    }

    /**
     * Builds the field JSON from a fixed template in which every value, numbers included, is sent
     * as a quoted string. Notes is the exception: it is written without surrounding quotes because
     * JSONObject.quote supplies them.
     */
    public static String toJson(FieldDto field) {
        // LOCALE fixes '.' as the decimal point for the coordinate and size values. Latitude and
        // longitude carry 6 decimals, altitude 2 and the sizes and yields 3, so 12.3456789 is sent
        // as "12.345679". A null string passed through escape is printed by %s as the text null
        // inside the quotes.
        String json = String.format(LOCALE, ""
                        + "{\n"
                        + "\t\"UniqueId\": \"%s\",\n"
                        + "\t\"ClientUniqueId\": \"%s\",\n"
                        + "\t\"FieldName\": \"%s\",\n"
                        + "\t\"Latitude\": \"%.6f\",\n"
                        + "\t\"Longitude\": \"%.6f\",\n"
                        + "\t\"Altitude\": \"%.2f\",\n"
                        + "\t\"FieldSize\": \"%.3f\",\n"
                        + "\t\"FieldSizeUnit\": \"%s\",\n"
                        + "\t\"Crop\": \"%s\",\n"
                        + "\t\"PlantingDate\": \"%s\",\n"
                        + "\t\"HarvestDate\": \"%s\",\n"
                        + "\t\"CropManagementDate\": \"%s\",\n"
                        + "\t\"TopDressingDate\": \"%s\",\n"
                        + "\t\"CropManagementType\": \"%s\",\n"
                        + "\t\"Notes\": %s,\n"
                        + "\t\"Barcodes\": \"%s\",\n"
                        + "\t\"Polygon\": \"%s\",\n"
                        + "\t\"CreationDate\": \"%s\",\n"
                        + "\t\"UpdateDate\": \"%s\",\n"
                        + "\t\"CreatedBy\": \"%s\",\n"
                        + "\t\"UpdSeq\": \"%d\",\n"
                        + "\t\"RowHash\": \"%d\",\n"
                        + "\t\"SbFarmId\": \"%s\",\n"
                        + "\t\"SbFarmSize\": \"%s\",\n"
                        + "\t\"SbProductionArea\": \"%.3f\",\n"
                        + "\t\"SbCoffeeCherry\": \"%.3f\",\n"
                        + "\t\"SbCoffeeGreen\": \"%.3f\",\n"
                        + "\t\"SbCoffeeCherryUnit\": \"%s\",\n"
                        + "\t\"SbCoffeeGreenUnit\": \"%s\",\n"
                        + "\t\"PriorYield\": \"%.3f\",\n"
                        + "\t\"PriorYieldUnit\": \"%s\"\n"
                        + "}"
                ,
                escape(field.getUniqueId()),
                escape(field.getClientUniqueId()),
                escape(field.getFieldName()),
                field.getLatitude(),
                field.getLongitude(),
                field.getAltitude(),
                field.getFieldSize(),
                escape(field.getFieldSizeUnit()),
                escape(field.getCrop()),
                escape(field.getPlantingDate()),
                escape(field.getHarvestDate()),
                escape(field.getCropManagementDate()),
                escape(field.getTopDressingDate()),
                escape(field.getCropManagementType()),
                JSONObject.quote(field.getNotes()),
                escape(field.getBarcodes()),
                escape(field.getPolygon()),
                dateToJson(field.getCreationDate()),
                dateToJson(field.getUpdateDate()),
                escape(field.getCreatedBy()),
                field.getUpdSeq(),
                field.getRowHash(),
                escape(field.getSbFarmId()),
                escape(field.getSbFarmSize()),
                field.getSbProductionArea(),
                field.getSbCoffeeCherry(),
                field.getSbCoffeeGreen(),
                escape(field.getSbCoffeeCherryUnit()),
                escape(field.getSbCoffeeGreenUnit()),
                field.getPriorYield(),
                escape(field.getPriorYieldUnit())
        );

        return json;
    }

    /**
     * Builds the order JSON. Scalar values are quoted strings, while the list fields are spliced
     * in unquoted as JSON arrays from the array helpers. The template's placeholders must stay in
     * the same order as the argument list, or String.format will pair values with the wrong keys
     * or throw on a type mismatch.
     */
    public static String toJson(OrderDto order) {
        // EcValue uses plain %f and so always carries six decimals. Soil temperature and humidity
        // are rounded to one decimal, so 21.46 is sent as "21.5".
        String json = String.format(LOCALE, ""
                        + "{\n"
                        + "\t\"UniqueId\": \"%s\",\n"
                        + "\t\"OrderTypeId\": \"%d\",\n"
                        + "\t\"OrderStatusId\": \"%d\",\n"
                        + "\t\"UserUniqueId\": \"%s\",\n"
                        + "\t\"ClientUniqueId\": \"%s\",\n"
                        + "\t\"FieldUniqueId\": \"%s\",\n"
                        + "\t\"TargetYields\": %s,\n"
                        + "\t\"CropVarietyClassIds\": %s,\n"
                        + "\t\"TargetYieldUnits\": %s,\n"
                        + "\t\"TreeCounts\": %s,\n"
                        + "\t\"GiftCounts\": %s,\n"
                        + "\t\"Fertilizers\": %s,\n"
                        + "\t\"CropNames\": %s,\n"
                        + "\t\"CropVarietyNames\": %s,\n"
                        + "\t\"ImageFileNames\": %s,\n"
                        + "\t\"IsPaid\": \"%s\",\n"
                        + "\t\"ScanText\": \"%s\",\n"
                        + "\t\"ScanCount\": \"%d\",\n"
                        + "\t\"EcValue\": \"%f\",\n"
                        + "\t\"SoilTemperature\": \"%.1f\",\n"
                        + "\t\"SoilHumidity\": \"%.1f\",\n"
                        + "\t\"DeviceSerialNumber\": \"%s\",\n"
                        + "\t\"Profile\": \"%s\",\n"
                        + "\t\"MaterialType\": \"%s\",\n"
                        + "\t\"Material\": \"%s\",\n"
                        + "\t\"Description\": \"%s\",\n"
                        + "\t\"LimeQuestionAnswers\": \"%s\",\n"
                        + "\t\"Latitude\": \"%.6f\",\n"
                        + "\t\"Longitude\": \"%.6f\",\n"
                        + "\t\"Barcode\": \"%s\",\n"
                        + "\t\"ProductKeyId\": \"%s\",\n"
                        + "\t\"CreationDate\": \"%s\",\n"
                        + "\t\"UpdateDate\": \"%s\",\n"
                        + "\t\"UpdSeq\": \"%d\"\n"
                        + "}"
                ,
                escape(order.getUniqueId()),
                order.getOrderTypeId(),
                order.getOrderStatusId(),
                escape(order.getUserUniqueId()),
                escape(order.getClientUniqueId()),
                escape(order.getFieldUniqueId()),
                doubleArrToJson(order.getTargetYieldIdArr()),
                intArrToJson(order.getCropVarietyIdArr()),
                stringArrToJson(order.getTargetYieldUnitArr()),
                intArrToJson(order.getTreeCountArr()),
                intArrToJson(order.getGiftCountArr()),
                intArrArrToJson(order.getFertilizersArr()),
                stringArrToJson(order.getCropNameArr()),
                stringArrToJson(order.getCropVarietyArr()),
                stringArrToJson(order.getImageFileNameArr()),
                order.isPaid(),
                escape(order.getScanText()),
                order.getSampleCount(),
                order.getEcValue(),
                order.getSoilTemperature(),
                order.getSoilHumidity(),
                escape(order.getDeviceSerialNumber()),
                escape(order.getProfile()),
                escape(order.getMaterialType()),
                escape(order.getMaterial()),
                escape(order.getDescription()),
                jsonEscape(order.getLimeQuestionAnswers()),
                order.getLatitude(),
                order.getLongitude(),
                escape(order.getBarcode()),
                ((order.getProductKeyId() <= 0) ? ("null") : ("" + order.getProductKeyId())),
                dateToJson(order.getCreationDate()),
                dateToJson(order.getUpdateDate()),
                order.getUpdSeq()
        );

        // ProductKeyId values of 0 or below are sent as the quoted text "null" rather than a
        // number. For example 0 gives "ProductKeyId": "null" and 17 gives "ProductKeyId": "17".
        return json;
    }

    /**
     * No locale is passed here, unlike the other templates, and Result is always written as an
     * empty string whatever the DTO holds. The remaining values go out as quoted strings, with
     * dates through dateToJson.
     */
    public static String toJson(FeedCalculationDto feedCalculation) {
        String json = String.format(""
                        + "{\n"
                        + "\t\"UniqueId\": \"%s\",\n"
                        + "\t\"Id\": \"%d\",\n"
                        + "\t\"UserUniqueId\": \"%s\",\n"
                        + "\t\"ClientUniqueId\": \"%s\",\n"
                        + "\t\"Materials\": \"%s\",\n"
                        + "\t\"Result\": \"%s\",\n"
                        + "\t\"SpeciesGroup\": \"%s\",\n"
                        + "\t\"Species\": \"%s\",\n"
                        + "\t\"CreationDate\": \"%s\",\n"
                        + "\t\"UpdateDate\": \"%s\",\n"
                        + "\t\"RowHash\": \"%d\"\n"
                        + "}"
                ,
                escape(feedCalculation.getUniqueId()),
                feedCalculation.getId(),
                escape(feedCalculation.getUserUniqueId()),
                escape(feedCalculation.getClientId()),
                escape(feedCalculation.getMaterials()),
                "",
                escape(feedCalculation.getSpeciesGroup()),
                escape(feedCalculation.getSpecies()),
                dateToJson(feedCalculation.getCreationDate()),
                dateToJson(feedCalculation.getUpdateDate()),
                feedCalculation.getRowHash()
        );

        return json;
    }

    /**
     * Same template style as the other writers. Weight is rounded to two decimals, so 3.456 is
     * sent as "3.46", and OrderIdList is sent as one escaped string rather than a JSON array.
     */
    public static String toJson(FeedAverageDto feedAverage) {
        String json = String.format(LOCALE
                , ""
                        + "{\n"
                        + "\t\"UniqueId\": \"%s\",\n"
                        + "\t\"Id\": \"%d\",\n"
                        + "\t\"CalculationUniqueId\": \"%s\",\n"
                        + "\t\"Material\": \"%s\",\n"
                        + "\t\"Weight\": \"%.2f\",\n"
                        + "\t\"Unit\": \"%s\",\n"
                        + "\t\"OrderIdList\": \"%s\",\n"
                        + "\t\"CreationDate\": \"%s\",\n"
                        + "\t\"UpdateDate\": \"%s\",\n"
                        + "\t\"RowHash\": \"%d\"\n"
                        + "}"
                ,
                escape(feedAverage.getUniqueId()),
                feedAverage.getId(),
                escape(feedAverage.getCalculationId()),
                escape(feedAverage.getMaterial()),
                feedAverage.getWeight(),
                escape(feedAverage.getUnit()),
                escape(feedAverage.getOrderIdListStr()),
                dateToJson(feedAverage.getCreationDate()),
                dateToJson(feedAverage.getUpdateDate()),
                feedAverage.getRowHash()
        );

        return json;
    }

    /**
     * Escapes a string by letting JSONObject serialise it, then cuts the value back out of the
     * resulting text. toJson(OrderDto) uses it for LimeQuestionAnswers.
     */
    private static String jsonEscape(String str) {
        // A null input stays null, as in escape, since JSONObject.put drops a null value.
        if (str == null) {
            return null;
        }
        try {
        	JSONObject obj = new JSONObject();
	        obj.put("x", str);
	        str = obj.toString().trim();
	
	        // The object text has the form {"x":"value"}. The prefix {"x":" is 6 characters and
	        // the suffix "} is 2, so for a"b the text is {"x":"a\"b"} and the result is a\"b.
	        return str.substring(6, str.length()-2);
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        
        // Reached only when put throws. The caller then gets an empty string and the template
        // sends "".
        return "";
    }
    /**
     * Reads a client record. String fields are tolerant of missing or null keys through
     * getStringValue. LanguageId, UpdSeq, RowHash and the three coordinates use direct getters and
     * throw JSONException if absent.
     */
    public static ClientDto toClient(JSONObject jObj) throws JSONException, ParseException {
        ClientDto client = new ClientDto();

        client.setUniqueId(getStringValue(jObj, "UniqueId"));
        client.setUserUniqueId(getStringValue(jObj, "UserUniqueId"));
        client.setFirstName(getStringValue(jObj, "FirstName"));
        client.setLastName(getStringValue(jObj, "LastName"));
        // BirthDate is kept as a string: it is parsed from the server form and re-rendered with
        // dateToJson. A missing or short value therefore becomes "".
        client.setBirthDate(dateToJson(jsonToDate(getStringValue(jObj, "BirthDate"))));
        client.setGender(getStringValue(jObj, "Gender"));
        // The DTO's phone and email come from the server's Phone1 and Email1 keys.
        client.setPhone(getStringValue(jObj, "Phone1"));
        client.setEmail(getStringValue(jObj, "Email1"));
        client.setAddressText(getStringValue(jObj, "AddressText"));
        client.setCountry(getStringValue(jObj, "Country"));
        client.setLanguageId(jObj.getInt("LanguageId"));
        client.setCounty(getStringValue(jObj, "County"));
        client.setConstituency(getStringValue(jObj, "Constituency"));
        client.setWard(getStringValue(jObj, "Ward"));
        client.setLocationCode(getStringValue(jObj, "LocationCode"));
        client.setFarmerCrop(getStringValue(jObj, "FarmerCrop"));
        client.setNutrecoFarmerId(getStringValue(jObj, "NutrecoFarmerId"));
        client.setSolFarmerId(getStringValue(jObj, "SolFarmerId"));
        client.setCreationDate(jsonToDate(getStringValue(jObj, "CreationDate")));
        client.setUpdateDate(jsonToDate(getStringValue(jObj, "UpdateDate")));
        client.setCreatedBy(getStringValue(jObj, "CreatedBy"));
        client.setUpdSeq(jObj.getInt("UpdSeq"));
        client.setRowHash(jObj.getInt("RowHash"));
        client.setLatitude(jObj.getDouble("Latitude"));
        client.setLongitude(jObj.getDouble("Longitude"));
        client.setAltitude(jObj.getDouble("Altitude"));

        return client;
    }

    /**
     * Most keys are read with direct getters, so any missing one, including PolygonSize, which
     * toJson(FieldDto) does not write, makes the whole read throw JSONException. The Sb* and
     * PriorYield numbers default to 0.0 through getDoubleValue.
     */
    public static FieldDto toField(JSONObject jObj) throws JSONException, ParseException {
        FieldDto field = new FieldDto();

        field.setUniqueId(jObj.getString("UniqueId"));
        field.setClientUniqueId(jObj.getString("ClientUniqueId"));
        field.setFieldName(jObj.getString("FieldName"));
        field.setLatitude(jObj.getDouble("Latitude"));
        field.setLongitude(jObj.getDouble("Longitude"));
        field.setAltitude(jObj.getDouble("Altitude"));
        field.setFieldSize(jObj.getDouble("FieldSize"));
        field.setFieldSizeUnit(jObj.getString("FieldSizeUnit"));
        field.setSbFarmId(jObj.getString("SbFarmId"));
        field.setSbFarmSize(jObj.getString("SbFarmSize"));
        field.setSbProductionArea(getDoubleValue(jObj, "SbProductionArea"));
        field.setSbCoffeeCherry(getDoubleValue(jObj, "SbCoffeeCherry"));
        field.setSbCoffeeGreen(getDoubleValue(jObj, "SbCoffeeGreen"));
        field.setSbCoffeeCherryUnit(jObj.getString("SbCoffeeCherryUnit"));
        field.setSbCoffeeGreenUnit(jObj.getString("SbCoffeeGreenUnit"));
        field.setPriorYield(getDoubleValue(jObj, "PriorYield"));
        field.setPriorYieldUnit(jObj.getString("PriorYieldUnit"));
        field.setCrop(jObj.getString("Crop"));
        // The four crop dates are stored as strings in JAVA_DATE_PATTERN, or "" when absent.
        // toJson(FieldDto) sends those strings back unchanged.
        field.setPlantingDate(dateToJson(jsonToDate(getStringValue(jObj, "PlantingDate"))));
        field.setHarvestDate(dateToJson(jsonToDate(getStringValue(jObj, "HarvestDate"))));
        field.setCropManagementDate(dateToJson(jsonToDate(getStringValue(jObj, "CropManagementDate"))));
        field.setTopDressingDate(dateToJson(jsonToDate(getStringValue(jObj, "TopDressingDate"))));
        field.setCropManagementType(jObj.getString("CropManagementType"));
        field.setNotes(jObj.getString("Notes"));
        field.setBarcodes(jObj.getString("Barcodes"));
        field.setPolygon(jObj.getString("Polygon"));
        field.setPolygonSize(jObj.getDouble("PolygonSize"));
        // CreationDate and UpdateDate must be present, since getString throws otherwise, but a
        // "null" or short value still yields a null Date through jsonToDate.
        field.setCreationDate(jsonToDate(jObj.getString("CreationDate")));
        field.setUpdateDate(jsonToDate(jObj.getString("UpdateDate")));
        field.setCreatedBy(jObj.getString("CreatedBy"));
        field.setUpdSeq(jObj.getInt("UpdSeq"));
        field.setRowHash(jObj.getInt("RowHash"));

        return field;
    }

    /**
     * Reads an order and rebuilds its crop advice list, choosing between a name-based branch and
     * an id-based branch according to whether CropNames is present.
     */
    public static OrderDto toOrder(JSONObject jObj) throws JSONException {
        OrderDto order = new OrderDto();

        order.setUniqueId(jObj.getString("UniqueId"));
        order.setId(jObj.getInt("Id"));
        order.setOrderStatusId(jObj.getInt("OrderStatusId"));
        order.setOrderTypeId(jObj.getInt("OrderTypeId"));
        order.setUserUniqueId(jObj.getString("UserUniqueId"));
        order.setClientUniqueId(jObj.getString("ClientUniqueId"));
        order.setFieldUniqueId(jObj.getString("FieldUniqueId"));
        order.setIsPaid(jObj.getBoolean("IsPaid"));
        order.setScanText(jObj.getString("ScanText"));
        order.setSampleCount(jObj.getInt("ScanCount"));
        order.setEcValue((float) jObj.getDouble("EcValue"));
        order.setSoilTemperature((float) jObj.getDouble("SoilTemperature"));
        order.setSoilHumidity((float) jObj.getDouble("SoilHumidity"));
        order.setDeviceSerialNumber(jObj.getString("DeviceSerialNumber"));
        order.setProfile(getStringValue(jObj, "Profile"));
        order.setMaterialType(getStringValue(jObj, "MaterialType"));
        order.setMaterial(getStringValue(jObj, "Material"));
        order.setDescription(getStringValue(jObj, "Description"));
        order.setLimeQuestionAnswers(getStringValue(jObj, "LimeQuestionAnswers"));
        order.setLatitude(jObj.getDouble("Latitude"));
        order.setLongitude(jObj.getDouble("Longitude"));
        order.setBarcode(getStringValue(jObj, "Barcode"));
        order.setProductKeyId(getIntValue(jObj, "ProductKeyId"));
        order.setCreationDate(jsonToDate(jObj.getString("CreationDate")));
        order.setUpdateDate(jsonToDate(jObj.getString("UpdateDate")));
        // Every order read from the server is marked complete.
        order.setIsComplete(true);
        order.setUpdateDate(jsonToDate(jObj.getString("UpdateDate")));
        order.setAdamsResult(jObj.getString("AdamsResult"));
        order.setrResult(jObj.getString("RResult"));
        order.setReportResult(jObj.getString("ReportResult"));
        order.setUpdSeq(jObj.getInt("UpdSeq"));
        order.setRowHash(jObj.getInt("RowHash"));
        // The first call gives ReportLink a "" default when the key is missing or null. The check
        // below then overwrites it with getString whenever the key exists.
        order.setReportLink(getStringValue(jObj, "ReportLink"));

        if(jObj.has("ReportLink")) {
            order.setReportLink(jObj.getString("ReportLink"));
        }

        // When CropNames is present and not null, the advice list is built from crop names.
        // Otherwise it is built from the numeric arrays.
        if (jObj.has("CropNames") && !jObj.isNull("CropNames")) {

            String[] cropNameArr = jsonToStringArr(jObj.getString("CropNames"));
            String[] cropVarietyNameArr = jsonToStringArr(jObj.getString("CropVarietyNames"));
            String[] imageFileNameArr = jsonToStringArr(jObj.getString("ImageFileNames"));

            // add crop advice data to order
            for (int i = 0; i < cropNameArr.length && i < cropNameArr.length; i++) {

                order.addCropAdvice(cropNameArr[i], cropVarietyNameArr[i], imageFileNameArr[i]);
            }
        } else {
            double[] targetYieldArr = jsonToDoubleArr(jObj.getString("TargetYields"));
            int[] cropVarietyClassIdArr = jsonToIntArr(jObj.getString("CropVarietyClassIds"));
            String[] targetYieldUnitArr = jsonToStringArr(jObj.getString("TargetYieldUnits"));
            int[] treeCountArr = jsonToIntArr(jObj.getString("TreeCounts"));
            int[] giftCountArr = jsonToIntArr(jObj.getString("GiftCounts"));
            int[][] fertilizerArr = null;

            // When Fertilizers is JSON null, fertilizerArr stays null and every advice below gets
            // an empty fertilizer array.
            if (!jObj.isNull("Fertilizers")) {
                JSONArray jArr = jObj.getJSONArray("Fertilizers");

                fertilizerArr = new int[jArr.length()][];

                for (int i = 0; i < jArr.length(); i++) {
                    // Each inner element must itself be a JSON array, since getJSONArray throws
                    // otherwise. It is turned back into text and re-parsed with jsonToIntArr.
                    fertilizerArr[i] = jsonToIntArr(jArr.getJSONArray(i).toString());
                }
            }

            // add crop advice data to order
            for (int i = 0; i < targetYieldArr.length && i < cropVarietyClassIdArr.length; i++) {

                int treeCount = (treeCountArr != null && treeCountArr.length > i) ? treeCountArr[i] : 0;
                int giftCount = (giftCountArr != null && giftCountArr.length > i) ? giftCountArr[i] : 0;
                // Missing tree and gift counts default to 0 and missing fertilizer lists to an
                // empty array, so shorter optional arrays do not stop the loop.
                int[] fertilizers = (fertilizerArr != null && fertilizerArr.length > i) ? fertilizerArr[i] : new int[0];

                order.addCropAdvice(targetYieldArr[i], cropVarietyClassIdArr[i], targetYieldUnitArr[i], treeCount, giftCount, fertilizers);
            }
        }

        return order;
    }

    /**
     * Reads only the status, results, update date and sequence fields. Every key is required, so a
     * missing one throws JSONException.
     */
    public static OrderStatusDto toOrderStatus(JSONObject jObj) throws JSONException {
        OrderStatusDto orderStatus = new OrderStatusDto();

        orderStatus.setUniqueId(jObj.getString("UniqueId"));
        orderStatus.setOrderStatusId(jObj.getInt("OrderStatusId"));
        orderStatus.setUpdateDate(jsonToDate(jObj.getString("UpdateDate")));
        orderStatus.setAdamsResult(jObj.getString("AdamsResult"));
        orderStatus.setrResult(jObj.getString("RResult"));
        orderStatus.setReportResult(jObj.getString("ReportResult"));
        orderStatus.setUpdSeq(jObj.getInt("UpdSeq"));
        orderStatus.setRowHash(jObj.getInt("RowHash"));

        return orderStatus;
    }

    /**
     * String fields default to "" through getStringValue, while Id and RowHash are required ints.
     * Unlike the writer, Result is read from the payload here.
     */
    public static FeedCalculationDto toFeedCalculation(JSONObject jObj) throws JSONException, ParseException {
        FeedCalculationDto feedCalculation = new FeedCalculationDto();

        feedCalculation.setUniqueId(getStringValue(jObj, "UniqueId"));
        feedCalculation.setId(jObj.getInt("Id"));
        feedCalculation.setUserUniqueId(getStringValue(jObj, "UserUniqueId"));
        feedCalculation.setClientId(getStringValue(jObj, "ClientUniqueId"));
        feedCalculation.setMaterials(getStringValue(jObj, "Materials"));
        feedCalculation.setResult(getStringValue(jObj, "Result"));
        feedCalculation.setSpeciesGroup(getStringValue(jObj, "SpeciesGroup"));
        feedCalculation.setSpecies(getStringValue(jObj, "Species"));
        feedCalculation.setCreationDate(jsonToDate(getStringValue(jObj, "CreationDate")));
        feedCalculation.setUpdateDate(jsonToDate(getStringValue(jObj, "UpdateDate")));
        feedCalculation.setRowHash(jObj.getInt("RowHash"));

        return feedCalculation;
    }

    /**
     * Same pattern as toFeedCalculation. Weight is required and read at full precision, although
     * toJson(FeedAverageDto) sends it with two decimals.
     */
    public static FeedAverageDto toFeedAverage(JSONObject jObj) throws JSONException, ParseException {
        FeedAverageDto feedAverage = new FeedAverageDto();

        feedAverage.setUniqueId(getStringValue(jObj, "UniqueId"));
        feedAverage.setId(jObj.getInt("Id"));
        feedAverage.setCalculationId(getStringValue(jObj, "CalculationUniqueId"));
        feedAverage.setMaterial(getStringValue(jObj, "Material"));
        feedAverage.setWeight(jObj.getDouble("Weight"));
        feedAverage.setUnit(getStringValue(jObj, "Unit"));
        feedAverage.setOrderIdListStr(getStringValue(jObj, "OrderIdList"));
        feedAverage.setCreationDate(jsonToDate(getStringValue(jObj, "CreationDate")));
        feedAverage.setUpdateDate(jsonToDate(getStringValue(jObj, "UpdateDate")));
        feedAverage.setRowHash(jObj.getInt("RowHash"));

        return feedAverage;
    }

    /**
     * Each of the following lookup-table readers copies fixed keys with direct getters, so every
     * listed key is required and a missing one aborts the read with JSONException.
     */
    public static CropDto toCrop(JSONObject jObj) throws JSONException {
        CropDto crop = new CropDto();

        crop.setCropId(jObj.getInt("CropId"));
        crop.setName(jObj.getString("Name"));
        crop.setCode(jObj.getString("Code"));
        crop.setLatinName(jObj.getString("LatinName"));
        crop.setRowHash(jObj.getInt("RowHash"));

        return crop;
    }

    public static CropVarietyDto toCropVariety(JSONObject jObj) throws JSONException {
        CropVarietyDto cropVariety = new CropVarietyDto();

        cropVariety.setVarietyId(jObj.getInt("VarietyId"));
        cropVariety.setCropId(jObj.getInt("CropId"));
        cropVariety.setName(jObj.getString("Name"));
        // The same Name value feeds both name and baseName.
        cropVariety.setBaseName(jObj.getString("Name"));
        cropVariety.setRowHash(jObj.getInt("RowHash"));

        return cropVariety;
    }

    public static CropVarietyClassDto toCropVarietyClass(JSONObject jObj) throws JSONException {
        CropVarietyClassDto cropVarietyClass = new CropVarietyClassDto();

        cropVarietyClass.setId(jObj.getInt("Id"));
        cropVarietyClass.setVarietyId(jObj.getInt("VarietyId"));
        cropVarietyClass.setClassId(jObj.getInt("ClassId"));
        cropVarietyClass.setRowHash(jObj.getInt("RowHash"));

        return cropVarietyClass;
    }

    public static CropClassDto toCropClass(JSONObject jObj) throws JSONException {
        CropClassDto cropClass = new CropClassDto();

        cropClass.setClassId(jObj.getInt("ClassId"));
        cropClass.setName(jObj.getString("Name"));
        cropClass.setRowHash(jObj.getInt("RowHash"));

        return cropClass;
    }

    public static UnitDto toUnit(JSONObject jObj) throws JSONException {
        UnitDto unit = new UnitDto();

        unit.setUnitId(jObj.getInt("UnitId"));
        unit.setName(jObj.getString("Name"));
        unit.setType(jObj.getString("Type"));
        unit.setRowHash(jObj.getInt("RowHash"));

        return unit;
    }

    public static CropGiftCountDto toCropGiftCount(JSONObject jObj) throws JSONException {
        CropGiftCountDto cropGiftCount = new CropGiftCountDto();

        // The server's generic Id key fills the DTO's cropGiftCountId. toFertilizer and toLookup
        // map Id the same way into their own id fields.
        cropGiftCount.setCropGiftCountId(jObj.getInt("Id"));
        cropGiftCount.setRegionId(jObj.getInt("RegionId"));
        cropGiftCount.setCropVarietyClassId(jObj.getInt("CropVarietyClassId"));
        cropGiftCount.setGiftCount(jObj.getInt("GiftCount"));
        cropGiftCount.setRowHash(jObj.getInt("RowHash"));

        return cropGiftCount;
    }

    public static FertilizerDto toFertilizer(JSONObject jObj) throws JSONException {
        FertilizerDto fertilizer = new FertilizerDto();

        fertilizer.setFertilizerId(jObj.getInt("Id"));
        fertilizer.setProductId(jObj.getInt("ProductId"));
        fertilizer.setProductName(jObj.getString("ProductName"));
        fertilizer.setRegionId(jObj.getInt("RegionId"));
        fertilizer.setRowHash(jObj.getInt("RowHash"));

        return fertilizer;
    }

    public static LookupDto toLookup(JSONObject jObj) throws JSONException {
        LookupDto lookup = new LookupDto();

        lookup.setLookupId(jObj.getInt("Id"));
        lookup.setViewName(jObj.getString("ViewName"));
        // PKey is an int here, while toParameter reads its PKey as a string.
        lookup.setpKey(jObj.getInt("PKey"));
        lookup.setLanguageId(jObj.getInt("LanguageId"));
        lookup.setValue(jObj.getString("Value"));
        lookup.setRowHash(jObj.getInt("RowHash"));

        return lookup;
    }

    public static ParameterDto toParameter(JSONObject jObj) throws JSONException {
        ParameterDto parameter = new ParameterDto();

        parameter.setId(jObj.getInt("Id"));
        parameter.setName(jObj.getString("Name"));
        parameter.setValue(jObj.getString("Value"));
        parameter.setpKey(jObj.getString("PKey"));
        parameter.setParentKey(jObj.getString("ParentKey"));
        parameter.setRowHash(jObj.getInt("RowHash"));

        return parameter;
    }

    public static ParameterMapDto toParameterMap(JSONObject jObj) throws JSONException {
        ParameterMapDto parameterMap = new ParameterMapDto();

        parameterMap.setId(jObj.getInt("Id"));
        parameterMap.setProfile(jObj.getString("Profile"));
        parameterMap.setProfileKey(jObj.getString("ProfileKey"));
        parameterMap.setMaterial(jObj.getString("Material"));
        parameterMap.setMaterialKey(jObj.getString("MaterialKey"));
        parameterMap.setRowHash(jObj.getInt("RowHash"));

        return parameterMap;
    }

    public static SolFarmerDto toSolFarmer(JSONObject jObj) throws JSONException {
        SolFarmerDto solFarmer = new SolFarmerDto();

        solFarmer.setId(jObj.getInt("Id"));
        solFarmer.setFarmerId(jObj.getString("FarmerId"));
        solFarmer.setRowHash(jObj.getInt("RowHash"));

        return solFarmer;
    }

    public static CountryDto toCountry(JSONObject jObj) throws JSONException {
        CountryDto country = new CountryDto();

        country.setCountryId(jObj.getInt("CountryId"));
        country.setCountryName(jObj.getString("CountryName"));
        country.setIsoCode(jObj.getString("IsoCode"));
        // Latitude, longitude and altitude are required, because getDouble throws when a key is
        // missing or its value is not numeric.
        country.setLatitude(jObj.getDouble("Latitude"));
        country.setLongitude(jObj.getDouble("Longitude"));
        country.setAltitude(jObj.getDouble("Altitude"));
        country.setRowHash(jObj.getInt("RowHash"));

        return country;
    }
}

/*
 * Feeds JSON objects shaped like the server's rows into JsonDtoConverter's read methods and checks
 * the DTO fields. It then goes the other way with toJson and checks the keys the service reads.
 * Dates are read from /Date(ms±hhmm)/ strings and written in JAVA_DATE_PATTERN, and MS is the time
 * all of them use.
 */
package com.sydedex.hh.handhelddata.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydedex.hh.handhelddata.model.dto.ClientDto;
import com.sydedex.hh.handhelddata.model.dto.CountryDto;
import com.sydedex.hh.handhelddata.model.dto.FeedAverageDto;
import com.sydedex.hh.handhelddata.model.dto.FeedCalculationDto;
import com.sydedex.hh.handhelddata.model.dto.LookupDto;
import com.sydedex.hh.handhelddata.model.dto.OrderDto;
import com.sydedex.hh.handhelddata.model.dto.ParameterDto;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonDtoConverterTest {

    /**
     * A fixed time in epoch milliseconds; offsets are checked as exact hour shifts from it.
     */
    private static final long MS = 1500000000000L;

    @Test
    public void readsServerRowsWithMicrosoftDates() throws Exception {
        // Server keys differ from DTO names: Phone1 and Email1 become phone and email, and a null
        // BirthDate becomes an empty string.
        ClientDto client = JsonDtoConverter.toClient(new JSONObject("{UniqueId:'c1', UserUniqueId:'u1', FirstName:'Ann',"
                + " Phone1:'555', Email1:'a@b.c', BirthDate:null, LanguageId:2, UpdSeq:3, RowHash:77,"
                + " Latitude:1.5, Longitude:2.5, Altitude:3, CreationDate:'/Date(" + MS + ")/', UpdateDate:'/Date(" + MS + "+0100)/'}"));
        assertEquals("555", client.getPhone());
        assertEquals("a@b.c", client.getEmail());
        assertEquals("", client.getBirthDate());
        assertEquals(77, client.getRowHash());
        assertEquals(MS, client.getCreationDate().getTime());
        // The +0100 suffix adds one hour: MS + 3,600,000 ms.
        assertEquals(MS + 3600000L, client.getUpdateDate().getTime());

        FeedCalculationDto calc = JsonDtoConverter.toFeedCalculation(new JSONObject(
                "{UniqueId:'f1', Id:4, ClientUniqueId:'c1', Result:'ok', RowHash:5, CreationDate:'/Date(" + MS + ")/'}"));
        // Foreign keys have shorter getter names: ClientUniqueId is read by getClientId, and
        // CalculationUniqueId by getCalculationId.
        assertEquals("c1", calc.getClientId());
        assertEquals(MS, calc.getCreationDate().getTime());
        FeedAverageDto avg = JsonDtoConverter.toFeedAverage(new JSONObject(
                "{UniqueId:'a1', Id:6, CalculationUniqueId:'f1', Weight:2.25, RowHash:7}"));
        assertEquals("f1", avg.getCalculationId());
        assertEquals(2.25, avg.getWeight(), 0);

        // Two crop advices arrive as parallel arrays: TargetYields, CropVarietyClassIds,
        // TargetYieldUnits, TreeCounts, GiftCounts and the nested Fertilizers.
        OrderDto order = JsonDtoConverter.toOrder(new JSONObject("{UniqueId:'o1', Id:9, OrderStatusId:5, OrderTypeId:1,"
                + " UserUniqueId:'u1', ClientUniqueId:'c1', FieldUniqueId:'f', IsPaid:'false', ScanText:'', ScanCount:4,"
                + " EcValue:0.5, SoilTemperature:12, SoilHumidity:30, DeviceSerialNumber:'d', Latitude:1, Longitude:2,"
                + " CreationDate:'/Date(" + MS + ")/', UpdateDate:'/Date(" + MS + ")/', AdamsResult:'', RResult:'', ReportResult:'r',"
                + " UpdSeq:1, RowHash:11, TargetYields:'[5.5,7]', CropVarietyClassIds:'[3,4]', TargetYieldUnits:'[\"t/ha\",\"kg/tree\"]',"
                + " TreeCounts:'[0,40]', GiftCounts:'[0,2]', Fertilizers:[[1,2],[]]}"));
        // ScanCount is read as the sample count.
        assertEquals(4, order.getSampleCount());
        // With OrderStatusId 5 the order reads as complete; IsPaid arrives here as the string
        // 'false'.
        assertTrue(order.isComplete());
        // Each advice joins yield, class id, unit, tree count, gift count and underscore-joined
        // fertilizers with hyphens, and advices are separated by commas: index 0 gives
        // 5.5-3-t/ha-0-0-1_2, and index 1 gives 7-4-kg/tree-40-2- with nothing after its last
        // hyphen because its fertilizer list is empty.
        assertEquals("5.5-3-t/ha-0-0-1_2,7-4-kg/tree-40-2-", order.getCropAdvicesAsString());

        LookupDto lookup = JsonDtoConverter.toLookup(new JSONObject("{Id:1, ViewName:'Crop', PKey:8, LanguageId:2, Value:'Mais', RowHash:3}"));
        // PKey is an int for lookups but a string for parameters, so the leading zero of 012
        // survives.
        assertEquals(8, lookup.getpKey());
        ParameterDto parameter = JsonDtoConverter.toParameter(new JSONObject("{Id:2, Name:'PFEEDMATER', Value:'Corn', PKey:'012', ParentKey:'01', RowHash:4}"));
        assertEquals("012", parameter.getpKey());
        CountryDto country = JsonDtoConverter.toCountry(new JSONObject("{CountryId:31, CountryName:'NL', IsoCode:'NL', Latitude:52, Longitude:5, Altitude:0, RowHash:6}"));
        assertEquals(31, country.getCountryId());
    }

    @Test
    public void aNegativeDateOffsetIsSubtracted() {
        // A -0100 offset subtracts one hour, and a negative millisecond count before any offset
        // stays negative.
        assertEquals(MS - 3600000L, JsonDtoConverter.jsonToDate("/Date(" + MS + "-0100)/").getTime());
        assertEquals(-MS, JsonDtoConverter.jsonToDate("/Date(-" + MS + ")/").getTime());
    }

    @Test
    public void writesClientAndOrderAsTheServiceReadsThem() throws Exception {
        ClientDto client = new ClientDto();
        client.setUniqueId("c1");
        client.setPhone("555");
        client.setEmail("a@b.c");
        client.setLanguageId(2);
        client.setRowHash(-1);
        client.setCreationDate(new Date(MS));
        // toJson returns a string, which is parsed back to check the service's keys: phone and
        // email go out as Phone1 and Email1, and RowHash -1 is written as it is.
        JSONObject jc = new JSONObject(JsonDtoConverter.toJson(client));
        assertEquals("555", jc.getString("Phone1"));
        assertEquals("a@b.c", jc.getString("Email1"));
        assertEquals(2, jc.getInt("LanguageId"));
        assertEquals(-1, jc.getInt("RowHash"));
        // CreationDate is written in JAVA_DATE_PATTERN, and parsing it with the same pattern gives
        // MS back.
        assertEquals(MS, new SimpleDateFormat(JsonDtoConverter.JAVA_DATE_PATTERN).parse(jc.getString("CreationDate")).getTime());

        OrderDto order = new OrderDto();
        order.setUniqueId("o1");
        order.setOrderTypeId(1);
        order.setSampleCount(4);
        // The answers hold escaped quotes and must come out as the same string, not as nested
        // JSON.
        order.setLimeQuestionAnswers("{\"q1\":\"a \\\"b\\\"\"}");
        order.setCreationDate(new Date(MS));
        order.addCropAdvice(5.5, 3, "t/ha", 0, 0, new int[]{1, 2});
        JSONObject jo = new JSONObject(JsonDtoConverter.toJson(order));
        assertEquals("4", jo.getString("ScanCount"));
        // An unset ProductKeyId is present rather than left out, and getString reads it as "null".
        assertEquals("null", jo.getString("ProductKeyId"));
        assertEquals(order.getLimeQuestionAnswers(), jo.getString("LimeQuestionAnswers"));
        // addCropAdvice fills the parallel arrays: class id 3 goes to CropVarietyClassIds[0], and
        // fertilizer ids {1, 2} go to Fertilizers[0].
        assertEquals(3, jo.getJSONArray("CropVarietyClassIds").getInt(0));
        assertEquals(2, jo.getJSONArray("Fertilizers").getJSONArray(0).getInt(1));
        JSONArray names = jo.getJSONArray("CropNames");
        // No crop names were set, so CropNames is an empty array rather than missing.
        assertEquals(0, names.length());
        // The order JSON has no RowHash, unlike the client's.
        assertFalse(jo.has("RowHash"));
    }

    @Test
    public void writesAnOrderWithoutLimeQuestionAnswers() throws Exception {
        // A bare OrderDto has no answers, and getStringValue reads the key back as an empty
        // string.
        JSONObject jo = new JSONObject(JsonDtoConverter.toJson(new OrderDto()));
        assertEquals("", JsonDtoConverter.getStringValue(jo, "LimeQuestionAnswers"));
    }
}

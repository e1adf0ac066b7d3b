package com.sydedex.hh.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the handheld sync service HandheldServiceClient posts to (the serviceUrl given to
 * SyncProcess). It keeps rows per table, in the form the client reads them back, and gives each
 * stored row a RowHash made from its content. Save* stores the pushed rows and answers their
 * (Id, RowHash); Get*Hashes answers the (Id, RowHash) list of the user's rows, or an empty list
 * when its sum equals the client's table hash; Get*Rows answers the rows asked for; GetTableHashes
 * does the hash check for several tables at once. Version and the Nutriopt account are answered
 * from stored rows too. Rows of the server side are added with put and taken away with remove.
 * ServiceStubs serves it under /sync/.
 */
public class SyncService extends JsonService {

    /** Endpoint name part -> table. The views are keyed by an int id, the user tables by UniqueId. */
    static final Map<String, String> TABLES = new HashMap<>();
    static final Map<String, String> ID_KEYS = new HashMap<>();
    /** Save endpoint -> table and the key of its row list. */
    static final Map<String, String[]> SAVES = new HashMap<>();
    static final List<String> DATE_KEYS = Arrays.asList("CreationDate", "UpdateDate", "BirthDate", "PlantingDate", "HarvestDate", "CropManagementDate", "TopDressingDate");

    static {
        for (String name : new String[]{"Client", "Field", "Order", "FeedCalculation", "FeedAverage"}) {
            TABLES.put(name, "Hh" + name);
            ID_KEYS.put("Hh" + name, "UniqueId");
        }
        for (String name : new String[]{"Crop", "CropVariety", "CropClass", "CropVarietyClass", "Unit", "GiftCount", "Fertilizer", "Lookup", "Parameter", "ParameterMap", "SolFarmer", "Country", "City"}) {
            TABLES.put(name, name);
            ID_KEYS.put(name, "Id");
        }
        ID_KEYS.put("Crop", "CropId");
        ID_KEYS.put("CropVariety", "VarietyId");
        ID_KEYS.put("CropClass", "ClassId");
        ID_KEYS.put("Unit", "UnitId");
        ID_KEYS.put("Country", "CountryId");
        ID_KEYS.put("Version", "App");
        ID_KEYS.put("NutrioptAccount", "UserUniqueId");
        SAVES.put("SaveClientList", new String[]{"HhClient", "clientList"});
        SAVES.put("SaveFieldList", new String[]{"HhField", "fieldList"});
        SAVES.put("SaveOrders", new String[]{"HhOrder", "orderList"});
        SAVES.put("SaveFeedCalculations", new String[]{"HhFeedCalculation", "list"});
        SAVES.put("SaveFeedAverages", new String[]{"HhFeedAverage", "list"});
    }

    private final Map<String, Map<String, JsonObject>> tables = new HashMap<>();
    /** The endpoints called, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private int lastId;

    public SyncService() {
        // SanityCheck posts an empty body to the base URL itself
        on("", (body, headers) -> new JsonObject());
        List<String> names = new ArrayList<>(SAVES.keySet());
        for (String name : TABLES.keySet()) {
            names.add("Get" + name + "Hashes");
            names.add("Get" + name + "Rows");
        }
        names.addAll(Arrays.asList("GetOrderStatus", "GetTableHashes", "Version", "GetNutrioptAccount", "SaveNutrioptAccount"));
        for (final String name : names) {
            on(name, (body, headers) -> {
                calls.add(name);
                return answer(name, json(body));
            });
        }
    }

    /** Stores (or replaces) a row given in the form the client reads; answers the stored row. */
    public synchronized JsonObject put(String table, String json) {
        return store(table, JsonParser.parseString(json).getAsJsonObject());
    }

    public synchronized void remove(String table, String id) {
        rows(table).remove(id);
    }

    public synchronized JsonObject get(String table, String id) {
        return rows(table).get(id);
    }

    private Map<String, JsonObject> rows(String table) {
        if (!tables.containsKey(table))
            tables.put(table, new LinkedHashMap<String, JsonObject>());
        return tables.get(table);
    }

    private JsonObject store(String table, JsonObject row) {
        String id = row.get(ID_KEYS.get(table)).getAsString();
        JsonObject old = rows(table).get(id);
        for (String key : DATE_KEYS)
            if (row.has(key))
                row.add(key, toServerDate(row.get(key)));
        if (table.startsWith("Hh") && text(row, "CreationDate") == null)
            row.addProperty("CreationDate", "/Date(" + System.currentTimeMillis() + ")/");
        if (table.equals("HhOrder") || table.startsWith("HhFeed")) {
            // the server numbers these rows; the client sends 0
            row.addProperty("Id", old != null ? old.get("Id").getAsInt() : ++lastId);
        }
        if (table.equals("HhOrder")) {
            if ("null".equals(text(row, "ProductKeyId")))
                row.add("ProductKeyId", JsonNull.INSTANCE);
            // an order carries crop names (leaf spot) or yields; empty names mean yields
            if (row.has("CropNames") && row.get("CropNames").isJsonArray() && row.getAsJsonArray("CropNames").size() == 0)
                row.add("CropNames", JsonNull.INSTANCE);
            for (String key : new String[]{"AdamsResult", "RResult", "ReportResult"})
                if (!row.has(key))
                    row.add(key, old != null ? old.get(key) : new JsonPrimitive(""));
        }
        row.remove("RowHash");
        row.addProperty("RowHash", (row.toString().hashCode() & 0x7fffffff) % 1000000000 + 1);
        rows(table).put(id, row);
        return row;
    }

    /** "yyyy-MM-dd HH:mm:ss Z" (how the client sends dates) or a day becomes "/Date(ms)/"; empty becomes null. */
    private static JsonElement toServerDate(JsonElement value) {
        String text = value.isJsonNull() ? "" : value.getAsString();
        if (text.isEmpty() || text.equals("null"))
            return JsonNull.INSTANCE;
        if (text.startsWith("/Date("))
            return value;
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss Z", "yyyy-MM-dd"}) {
            try {
                return new JsonPrimitive("/Date(" + new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text).getTime() + ")/");
            } catch (ParseException e) {
                // try the next form
            }
        }
        return value;
    }

    /** Whether the row belongs to the user: directly, or through its client or its calculation. */
    private boolean owns(String table, JsonObject row, String userId) {
        switch (table) {
            case "HhField":
                JsonObject client = rows("HhClient").get(text(row, "ClientUniqueId"));
                return client != null && owns("HhClient", client, userId);
            case "HhFeedAverage":
                JsonObject calculation = rows("HhFeedCalculation").get(text(row, "CalculationUniqueId"));
                return calculation != null && owns("HhFeedCalculation", calculation, userId);
            case "HhClient":
            case "HhOrder":
            case "HhFeedCalculation":
                return String.valueOf(userId).equalsIgnoreCase(text(row, "UserUniqueId"));
            default:
                return true;
        }
    }

    /** The user's (Id, RowHash) list, or an empty one when its sum is the client's table hash. */
    private JsonArray hashes(String table, String userId, String orderTypeId, long clientTableHash) {
        JsonArray list = new JsonArray();
        long sum = 0;
        for (JsonObject row : rows(table).values()) {
            if (!owns(table, row, userId) || (orderTypeId != null && !orderTypeId.equals(text(row, "OrderTypeId"))))
                continue;
            JsonObject hash = new JsonObject();
            hash.add("Id", row.get(ID_KEYS.get(table)));
            hash.add("RowHash", row.get("RowHash"));
            list.add(hash);
            sum += row.get("RowHash").getAsLong();
        }
        return sum == clientTableHash ? new JsonArray() : list;
    }

    synchronized JsonElement answer(String name, JsonObject req) {
        String userId = text(req, "userId");
        if (SAVES.containsKey(name)) {
            String[] tableAndList = SAVES.get(name);
            JsonArray saved = new JsonArray();
            for (JsonElement e : req.getAsJsonArray(tableAndList[1])) {
                JsonObject row = store(tableAndList[0], e.getAsJsonObject());
                JsonObject hash = new JsonObject();
                hash.add("Id", row.get("UniqueId"));
                hash.add("RowHash", row.get("RowHash"));
                saved.add(hash);
            }
            return saved;
        }
        if (name.equals("GetTableHashes")) {
            JsonObject result = new JsonObject();
            for (Map.Entry<String, JsonElement> e : req.getAsJsonObject("tableHashList").entrySet())
                result.add(e.getKey(), hashes(e.getKey(), userId, null, e.getValue().getAsLong()));
            return result;
        }
        if (name.equals("Version"))
            return get("Version", text(req, "app"));
        if (name.equals("GetNutrioptAccount"))
            return get("NutrioptAccount", text(req, "userGuid"));
        if (name.equals("SaveNutrioptAccount")) {
            JsonObject account = new JsonObject();
            for (String key : new String[]{"UserUniqueId:userGuid", "CompanyId:companyId", "CompanyName:companyName", "UserName:userName", "Password:password"})
                account.add(key.split(":")[0], req.get(key.split(":")[1]));
            return store("NutrioptAccount", account);
        }
        String table = name.equals("GetOrderStatus") ? "HhOrder" : TABLES.get(name.replaceFirst("^Get(.*)(Hashes|Rows)$", "$1"));
        if (name.endsWith("Hashes"))
            return hashes(table, userId, name.equals("GetOrderHashes") ? text(req, "orderTypeId") : null, req.get("clientTableHash").getAsLong());
        JsonArray found = new JsonArray();
        for (JsonElement id : req.getAsJsonArray("rowIdList")) {
            JsonObject row = rows(table).get(id.getAsString());
            if (row != null)
                found.add(row);
        }
        return found;
    }
}

package com.sydedex.hh.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the auth and log services: what they store. Users, sample scan
 * requirements (per app), GSProd barcodes (per partner) and Nutriopt accounts come from the data
 * file stubs/services.json on the test classpath; the logs and helpdesk mails the app sends are
 * kept here as they arrive.
 */
public class ServiceData {

    public final JsonArray users;
    public final JsonObject sampleTypes;
    public final JsonObject gsProdBarcodes;
    public final JsonArray nutrioptAccounts;
    /** app -> orderId -> log text, in arrival order. */
    public final Map<String, Map<String, String>> logs = new LinkedHashMap<>();
    public final List<JsonObject> helpdeskMails = new ArrayList<>();

    public ServiceData(JsonObject file) {
        users = file.getAsJsonArray("users");
        sampleTypes = file.getAsJsonObject("sampleTypes");
        gsProdBarcodes = file.getAsJsonObject("gsProdBarcodes");
        nutrioptAccounts = file.getAsJsonArray("nutrioptAccounts");
    }

    public static ServiceData load() throws Exception {
        try (Reader in = new InputStreamReader(ServiceData.class.getResourceAsStream("/stubs/services.json"), StandardCharsets.UTF_8)) {
            return new ServiceData(JsonParser.parseReader(in).getAsJsonObject());
        }
    }

    /** The user whose user name or email is the given one (case ignored), or null. */
    public synchronized JsonObject findUser(String nameOrEmail) {
        for (JsonElement e : users) {
            JsonObject user = e.getAsJsonObject();
            if (user.get("UserName").getAsString().equalsIgnoreCase(nameOrEmail)
                    || user.get("Email").getAsString().equalsIgnoreCase(nameOrEmail)) {
                return user;
            }
        }
        return null;
    }

    public synchronized JsonObject findUserByGuid(String guid) {
        for (JsonElement e : users) {
            if (e.getAsJsonObject().get("UserGuid").getAsString().equals(guid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    public synchronized void addUser(JsonObject user) {
        users.add(user);
    }

    public synchronized void setPassword(JsonObject user, String password) {
        user.addProperty("Password", password);
    }

    public synchronized void keepLog(String app, String orderId, String text) {
        Map<String, String> appLogs = logs.get(app);
        if (appLogs == null) {
            appLogs = new LinkedHashMap<>();
            logs.put(app, appLogs);
        }
        String before = appLogs.get(orderId);
        appLogs.put(orderId, before == null ? text : before + text);
    }

    public synchronized String log(String app, String orderId) {
        Map<String, String> appLogs = logs.get(app);
        return appLogs == null ? null : appLogs.get(orderId);
    }

    public synchronized void keepMail(JsonObject mail) {
        helpdeskMails.add(mail);
    }
}

package com.sydedex.hh.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the Nutriopt account service NutrecoServiceClient posts to: the base path itself
 * checks an account's user name and password, GetAccountCompanies lists its companies. Accounts
 * come from ServiceData.
 */
public class NutrecoService extends JsonService {

    public NutrecoService(final ServiceData data) {
        on("", (body, headers) -> {
            JsonObject req = json(body);
            JsonObject reply = new JsonObject();
            reply.addProperty("Success", account(data, text(req, "username"), text(req, "password")) != null);
            return reply;
        });
        on("GetAccountCompanies", (body, headers) -> {
            JsonObject req = json(body);
            JsonObject account = account(data, text(req, "userName"), text(req, "password"));
            if (account == null) {
                throw new Refusal(401, "Unknown account");
            }
            return account.get("Companies");
        });
    }

    private static JsonObject account(ServiceData data, String userName, String password) {
        for (JsonElement e : data.nutrioptAccounts) {
            JsonObject account = e.getAsJsonObject();
            if (account.get("UserName").getAsString().equals(userName) && account.get("Password").getAsString().equals(password)) {
                return account;
            }
        }
        return null;
    }
}

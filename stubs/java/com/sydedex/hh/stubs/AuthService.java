package com.sydedex.hh.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Stand-in for the auth service (R.string.url_auth_service): the endpoints AuthServiceClient posts
 * to, answered from the users and sample scan requirements in ServiceData. Passwords are checked
 * and changed in memory. Licences are never granted: GetUserLicenses and AddUserProductKey always
 * refuse, and LoginGoogle sends an empty LicenseList. No profile pictures are stored, so UserAvatar
 * answers 404.
 */
public class AuthService extends JsonService {

    public AuthService(final ServiceData data) {
        on("Login", (body, headers) -> {
            JsonObject req = json(body);
            JsonObject user = data.findUser(text(req, "u"));
            if (user == null) {
                return failure("ErrorMessage", "UserNotFoundException: " + text(req, "u"));
            }
            if (!user.get("Password").getAsString().equals(text(req, "p"))) {
                return failure("Result", "AuthenticationInvalidUserName");
            }
            JsonObject reply = success();
            reply.add("User", publicUser(user));
            return reply;
        });
        on("LoginGoogle", (body, headers) -> {
            JsonObject req = json(body);
            JsonObject user = data.findUser(text(req, "email"));
            if (user == null) {
                return failure("ErrorMessage", "UserNotFoundException: " + text(req, "email"));
            }
            if (!user.has("GoogleToken") || !user.get("GoogleToken").getAsString().equals(text(req, "token"))) {
                return failure("Result", "AuthenticationInvalidUserName");
            }
            JsonObject publicUser = publicUser(user);
            publicUser.add("LicenseList", new JsonArray());
            JsonObject reply = success();
            reply.add("User", publicUser);
            return reply;
        });
        on("Logout", (body, headers) -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("IsSuccess", data.findUser(text(json(body), "u")) != null);
            return reply;
        });
        on("UserAvatar", (body, headers) -> null);
        on("IsGslUSer", (body, headers) -> {
            JsonObject user = data.findUser(text(json(body), "userName"));
            return String.valueOf(user != null && user.has("IsGsl") && user.get("IsGsl").getAsBoolean());
        });
        on("Register", (body, headers) -> {
            JsonObject req = json(body);
            String userName = text(req, "userName");
            if (userName == null || data.findUser(userName) != null || data.findUser(text(req, "email")) != null) {
                return failure("Result", "User already exists");
            }
            JsonObject user = new JsonObject();
            user.addProperty("UserGuid", UUID.randomUUID().toString());
            user.addProperty("UserName", userName);
            user.addProperty("Email", text(req, "email"));
            user.addProperty("Password", text(req, "password"));
            user.addProperty("FullName", text(req, "firstName") + " " + text(req, "lastName"));
            user.addProperty("MatchedScanner", "");
            user.add("Partners", new JsonArray());
            data.addUser(user);
            JsonObject reply = success();
            reply.addProperty("Result", userName);
            return reply;
        });
        on("ResetPassword", (body, headers) -> data.findUser(text(json(body), "email")) == null
                ? failure("ErrorMessage", "User not found") : success());
        on("ChangePassword", (body, headers) -> {
            JsonObject req = json(body);
            JsonObject user = data.findUser(text(req, "email"));
            if (user == null || !user.get("Password").getAsString().equals(text(req, "oldPassword"))) {
                return failure("Result", "User not found");
            }
            data.setPassword(user, text(req, "password"));
            return success();
        });
        on("GetSampleTypes", (body, headers) -> {
            String app = text(json(body), "appName");
            if (app == null || !data.sampleTypes.has(app)) {
                return failure("ErrorMessage", "No sample types for " + app);
            }
            JsonObject reply = success();
            reply.add("Result", data.sampleTypes.get(app));
            return reply;
        });
        on("SendMailToHelpdesk", (body, headers) -> {
            JsonObject req = json(body);
            boolean known = data.findUserByGuid(text(req, "userGuid")) != null;
            if (known) {
                data.keepMail(req);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("Success", known);
            return reply;
        });
        on("GetUserLicenses", (body, headers) -> failure("ErrorMessage", "No licences are granted"));
        on("AddUserProductKey", (body, headers) -> failure("Error", "Product key refused"));
    }

    /** The user as Login sends it: everything stored but the password and the Google token. */
    private static JsonObject publicUser(JsonObject user) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"UserGuid", "UserName", "MatchedScanner", "FullName", "Email"}) {
            out.add(key, user.get(key));
        }
        out.add("ProductList", JsonNull.INSTANCE);
        JsonElement partners = user.get("Partners");
        out.add("Partners", partners == null ? JsonNull.INSTANCE : partners);
        return out;
    }

    static JsonObject success() {
        JsonObject reply = new JsonObject();
        reply.addProperty("IsSuccess", true);
        return reply;
    }

    static JsonObject failure(String messageKey, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("IsSuccess", false);
        reply.addProperty(messageKey, message);
        return reply;
    }
}

package com.sydedex.hh.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the log service (R.string.url_log_service): IsGSProdBarcode answers per barcode
 * whether it is a GSProd barcode of the partner, from ServiceData; SaveLogs keeps the (gunzipped)
 * log text under the "app" and "orderId" request headers.
 */
public class LogService extends JsonService {

    public LogService(final ServiceData data) {
        on("IsGSProdBarcode", (body, headers) -> {
            JsonObject req = json(body);
            JsonArray known = data.gsProdBarcodes.getAsJsonArray(req.get("partnerId").getAsString());
            JsonObject results = new JsonObject();
            boolean all = true;
            for (JsonElement barcode : req.getAsJsonArray("barcodes")) {
                boolean ok = known != null && known.contains(barcode);
                results.addProperty(barcode.getAsString(), ok);
                all &= ok;
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("Success", all);
            reply.add("Results", results);
            return reply;
        });
        on("SaveLogs", (body, headers) -> {
            String app = headers.getFirst("app");
            String orderId = headers.getFirst("orderId");
            if (app == null || orderId == null) {
                throw new Refusal(400, "The app and orderId headers are needed");
            }
            data.keepLog(app, orderId, body);
            return AuthService.success();
        });
    }
}

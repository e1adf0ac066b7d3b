/*
 * Posts the user's credentials as hand-built JSON through ServiceClient.sendPostRequest, either to
 * check that the login is accepted or to fetch the account's companies. Both calls use the base
 * URL given at construction, and no state changes between calls.
 */
package com.sydedex.hh.handhelddata.net;

import android.util.Log;

import com.sydedex.hh.handhelddata.model.dto.SimpleObjectDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NutrecoServiceClient {

	public static final String TAG = "NutrecoServiceClient";

	/**
	 * Used as is for the account check and as a prefix for the companies call, so it needs a
	 * trailing separator: "x/" becomes "x/GetAccountCompanies".
	 */
	private String BASE_URL;

	public NutrecoServiceClient(String BASE_URL) {
		this.BASE_URL = BASE_URL;
	}

	/**
	 * Returns true only when the response has a "Success" field that is true; a missing field or
	 * an HTTP error status counts as failure, and a body that is not a JSON object throws
	 * JSONException.
	 */
	public boolean checkNutrioptAccount (String userName, String password) throws IOException, JSONException{
		// JSONObject.quote escapes each value and adds its quotes, so a name such as a"b still
		// gives valid JSON; the token sits inside literal quotes instead.
		String param = String.format("{ \"serviceToken\": \"%s\", \"username\": %s, \"password\": %s }",
		                             "YOUR_SERVICE_TOKEN", JSONObject.quote(userName), JSONObject.quote(password));

		String json = ServiceClient.sendPostRequest(BASE_URL, param);
		Log.d(AuthServiceClient.class.getName(), String.format("Nutriopt authenticate(%s) result=%s", userName, json));
		
		// sendPostRequest returns null for an HTTP status of 400 or more; parsing "{}" in its
		// place turns that case into false.
		JSONObject obj = new JSONObject(json == null ? "{}" : json);
		if(obj.has("Success") && obj.getBoolean("Success")){
			Log.i(TAG, "checkNutrioptAccount: authentication success for " + userName);
			return true;
		}
		else{
			Log.e(TAG, "checkNutrioptAccount: authentication failed for " + userName);
			return false;
		}
	}

	
	/**
	 * Every exception, including the ones in the throws clause, is caught below, so a failed call
	 * returns null rather than throwing.
	 */
	public List<SimpleObjectDto> getAccountCompanies(String userName, String password) throws IOException, JSONException{
		try {
			String param = String.format("{ \"userName\": %s, \"password\": %s }",
			                             JSONObject.quote(userName), JSONObject.quote(password));

			String json = ServiceClient.sendPostRequest(BASE_URL + "GetAccountCompanies", param);
			Log.d(AuthServiceClient.class.getName(), String.format("Nutriopt authenticate(%s) result=%s", userName, json));

			JSONArray arr = new JSONArray(json);
			List<SimpleObjectDto> list = new ArrayList<SimpleObjectDto>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				// A missing cmpKey or cmpName makes getString throw, which discards the whole list
				// and returns null.
				list.add(new SimpleObjectDto(0, obj.getString("cmpKey"), obj.getString("cmpName")));
			}
			Log.d(TAG, "getAccountCompanies: Authentication successfull, retrieved " + list.size() + " companies for user " + userName);
			return list;
		} catch (Exception e){
			e.printStackTrace();
			Log.e(TAG, "checkNutrioptAccount: authentication failed for " + userName);
		}
		return null;
	}
}

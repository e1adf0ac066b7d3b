/*
 * Static helpers that POST a JSON string over HttpURLConnection and return the reply in three
 * forms: a parsed JSONArray (built from downloadPost's raw bytes), a parsed JSONObject, or the
 * body text, the last optionally with extra headers and a gzip body. Each call opens its own
 * connection, and only the constants are shared. They differ on HTTP statuses of 400 and up:
 * sendPostRequest returns null, getJsonObject parses the error body, and downloadPost lets
 * getInputStream throw.
 */
package com.sydedex.hh.handhelddata.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceClient {
	
	public static final String TAG = "ServiceClient";

	/**
	 * Milliseconds: 10 s to connect and 90 s to wait for reply data.
	 */
	public static final int CONNECT_TIMEOUT = 10000;
	public static final int READ_TIMEOUT = 90000;

	/**
	 * Return the service response as a JSON array
	 *
	 * @throws IOException
	 * 			Network error
	 */
	public static JSONArray sendPostJsonRequest(String url, String param) throws IOException {
		long startTime = System.currentTimeMillis();

		// An empty body maps to null, as does a body that is not a JSON array (caught below), so
		// null alone doesn't tell the two cases apart.
		byte[] data = downloadPost(url, param);
		if(data == null || data.length == 0){
			return null;
		}
		// Decoded with the platform default charset; only the first 1000 characters are logged.
		String json = new String(data);
		Log.v(ServiceClient.class.getName(), "response => \n" + json.substring(0, Math.min(json.length(), 1000)));
		Log.d(TAG, "Service call (sendPostJsonRequest) to " + url + " completed for " + json.length() + " bytes in " + (System.currentTimeMillis() - startTime) + " ms.");
		try {
			long startTimeParse = System.currentTimeMillis();
			JSONArray jsonArr = new JSONArray(json);
			long elapsed = System.currentTimeMillis() - startTimeParse;
			if(elapsed > 1000) {
				Log.v(TAG, "JSON Array parsed in " + elapsed + " ms");
			}
			return jsonArr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Return the service response as a JSON object
	 *
	 * @throws IOException
	 * 			Network error
	 */
	public static JSONObject getJsonObject(String url, String param) throws IOException {
		long startTime = System.currentTimeMillis();
		Log.d(ServiceClient.class.getName(), "getJsonObject: url=" + url + " , parameter => \n" + param);
		URL urlObj = new URL(url);
        HttpURLConnection urlConn = (HttpURLConnection) urlObj.openConnection();
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        urlConn.setConnectTimeout(CONNECT_TIMEOUT);
        urlConn.setReadTimeout(READ_TIMEOUT);
        urlConn.setRequestMethod("POST");
        urlConn.addRequestProperty("Accept", "application/json");
        urlConn.addRequestProperty("Content-type", "application/json");
        urlConn.setRequestProperty("Connection", "Keep-Alive");
        urlConn.connect();
        OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
        wr.write(param.toCharArray()); 
        wr.close(); 
        
        // Unlike sendPostRequest, this doesn't stop on an error status: the error stream is read
        // and parsed instead, so a JSON error body comes back as a normal object.
        if(urlConn.getResponseCode() >= 400) {
        	Log.e(ServiceClient.class.getName(), "Response code: " + urlConn.getResponseCode());
        }
        BufferedReader rd  = new BufferedReader(new InputStreamReader(
        		urlConn.getResponseCode() >= 400 ? urlConn.getErrorStream() : urlConn.getInputStream() ));
        
    	String line =  "";
        String json = "";
		// readLine drops line breaks, so lines are joined with nothing between them; JSON stays
		// valid because its strings cannot hold raw line breaks.
		while ((line = rd.readLine()) != null) {
		     json = json.concat(line);
		}
		rd.close();
		Log.d(TAG, "Service call (getJsonObject) to " + url + " completed for " + json.length() + " bytes in " + (System.currentTimeMillis() - startTime) + " ms.");
		Log.d(ServiceClient.class.getName(), "response => \n" + json);
		try {
			long startTimeParse = System.currentTimeMillis();
			// A body that is not a JSON object, including an empty one, is caught and gives null.
			JSONObject jsonObj = new JSONObject(json);
			long elapsed = System.currentTimeMillis() - startTimeParse;
			if(elapsed > 1000) {
				Log.v(TAG, "JSON Object parsed in " + elapsed + " ms");
			}
			return jsonObj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	 }

	
	/**
	 * Send the POST request as JSON body
	 * 
	 * @throws IOException
	 * 			Network error
	 */
	public static String sendPostRequest(String url, String param) throws IOException {
		// Same as the full form with no extra headers and an uncompressed body.
		return sendPostRequest(url, null, param, false);
	}

	/**
	 * Send the POST request as JSON body, also handling additional headers
	 * given as "name=value&name=value" and optional gzip compression of the body
	 *
	 * @throws IOException
	 * 			Network error
	 */
	public static String sendPostRequest(String url, String headers, String param, boolean zipRequest) throws IOException {
		long startTime = System.currentTimeMillis();
		Log.d(ServiceClient.class.getName(), "sendPostJsonRequest: url=" + url);
		URL urlObj = new URL(url);
        HttpURLConnection urlConn = (HttpURLConnection) urlObj.openConnection();
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        urlConn.setConnectTimeout(CONNECT_TIMEOUT);
        urlConn.setReadTimeout(READ_TIMEOUT);
        if(headers != null){
	        try {
				// Each "&"-separated item is split on "="; in "a=1&b=x=y" header b gets only "x".
				// An item without "=" throws, which is caught, so headers before it are kept and
				// those after it are dropped.
				String[] headerArr = headers.split("&");
				for(String s : headerArr){
					String[] pair = s.split("=");
					urlConn.setRequestProperty(pair[0], pair[1]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        // Caller headers are set first, so the fixed Accept and Content-type values are added next
        // to any the caller gave, while Connection is overwritten.
        urlConn.setRequestMethod("POST");
        urlConn.addRequestProperty("Accept", "application/json");
        urlConn.addRequestProperty("Content-type", "application/json");
        urlConn.setRequestProperty("Connection", "Keep-Alive");
        if(zipRequest) {
			urlConn.setRequestProperty("Content-Encoding", "gzip");
			urlConn.setRequestProperty("Accept-Encoding", "");
        }
        urlConn.connect();

		if(zipRequest) {
			// The body is encoded with the platform default charset before compression.
			byte[] compressed = gzip(param.getBytes());
			if(compressed.length == 0) {
				// If there was a problem with zipping content, just return null and quit
				return null;
			}
	        urlConn.getOutputStream().write(compressed);
		}
        else {
			OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
			wr.write(param.toCharArray());
			wr.close();
		}

        // Any status of 400 or more, e.g. 404 or 500, yields null rather than an exception, which
        // callers such as checkNutrioptAccount must handle.
        if(urlConn.getResponseCode() >= 400) {
        	Log.e(ServiceClient.class.getName(), "Response code: " + urlConn.getResponseCode());
        	return null;
        }
        BufferedReader rd  = new BufferedReader(new InputStreamReader(
        		urlConn.getResponseCode() >= 400 ? urlConn.getErrorStream() : urlConn.getInputStream() ));

    	String line =  "";
        String json = "";
		while ((line = rd.readLine()) != null) {
		     json = json.concat(line);
		}
		rd.close();
		Log.d(TAG, "Service call to POST: " + url + " completed for " + json.length() + " bytes in " + (System.currentTimeMillis() - startTime) + " ms.");
		Log.d(ServiceClient.class.getName(), "response => \n" + json);
		// The body can be an empty string when the server sends nothing.
		return json;
	 }

	/**
	 * Send a POST request and return the raw response body
	 * 
	 * @throws IOException
	 * 			Network error
	 */
	public static byte[] downloadPost(String url, String param) throws IOException {
		Log.d(ServiceClient.class.getName(), "downloadPost: url=" + url + " , parameter => \n" + param);
		long startTime = System.currentTimeMillis();
		
		URL urlObj = new URL(url);
        HttpURLConnection urlConn = (HttpURLConnection) urlObj.openConnection();
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        urlConn.setConnectTimeout(CONNECT_TIMEOUT);
        urlConn.setReadTimeout(READ_TIMEOUT);
        urlConn.setRequestMethod("POST");
        // No Accept header is sent here, unlike the other two request forms.
        urlConn.addRequestProperty("Content-type", "application/json");
        urlConn.setRequestProperty("Connection", "Keep-Alive");
        urlConn.connect();
        
        OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
        wr.write(param.toCharArray()); 
        wr.close(); 
        
        if(urlConn.getResponseCode() >= 400) {
        	Log.e(ServiceClient.class.getName(), "Response code: " + urlConn.getResponseCode());
        }

        // For a status of 400 or more HttpURLConnection throws an IOException here, so the error
        // logged above is followed by that exception.
        InputStream in = urlConn.getInputStream();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads in chunks of up to 1 MiB into a growing buffer; a body with no bytes returns an
        // empty array.
        byte[] temp = new byte[1024 * 1024];
        int read = 0;
        while ((read = in.read(temp)) != -1) {
            baos.write(temp, 0, read);
        }
        in.close();
		Log.d(TAG, "Service call to " + url + " completed for " + baos.size() + " bytes in " + (System.currentTimeMillis() - startTime) + " ms.");
        return baos.toByteArray();
	 }
	

	/**
	 * Gzips the contents of the parameter data
	 *
	 * @param data
	 * 		The buffer to gzip
	 * @return
	 * 		The gzipped contents, or an empty array on failure
	 */
	private static byte[] gzip(byte[] data) {
		ByteArrayOutputStream baos = null;
		GZIPOutputStream gzos = null;

		try {
			baos = new ByteArrayOutputStream();
			gzos = new GZIPOutputStream(baos);

			gzos.write(data);
			// Closing finishes the gzip stream and writes its trailer, which must happen before
			// toByteArray or the result would be cut short.
			gzos.flush();
			gzos.close();

			return baos.toByteArray();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return new byte[0];
		}
		finally {
			// Closes the stream when write or flush fails before the close above; a second close
			// on an already closed stream does nothing.
			if (gzos != null) try {
				gzos.close();
			} catch (Exception ignore) {
			}
		}
	}


}

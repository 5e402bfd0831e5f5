/*
 * Helpers for Apache HttpClient requests that answer with JSON, plus cache-location lookups.
 * getHttpMethodResponse sets the timeouts, runs the request cast to the type named by
 * HTTP_METHOD_TYPE, and for any status of 300 or above throws an IOException whose message
 * getIOExceptionForStatusCode builds as comma-separated tag/value pairs such as
 * "StatusCode_503,ErrorCode_X,Retry-After_120". getStatusCodeFromException,
 * getErrorCodeFromException and getValueForNameFromException parse that message back.
 * getResponseBodyJson reads the entity as UTF-8 into a JSONObject, and printJSON logs it in pre-RC
 * builds. CacheLocationValue selects either the app-private internal directory or the external
 * one, and the matching free-space query.
 */
package com.adobe.libs.buildingblocks.utils;

import android.content.Context;
import android.text.TextUtils;

import com.adobe.libs.buildingblocks.config.BBConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class BBServicesUtils 
 * This class contains various utility functions for network relates uses
 */
public class BBServicesUtils {
	/**
	 * getHttpMethodResponse uses this value to choose its cast, so it must match the request's
	 * real class or a ClassCastException is thrown.
	 */
	public enum HTTP_METHOD_TYPE {
		GET,
		POST,
		DELETE,
		PUT
	}
	
	public enum CacheLocationValue {
		CACHE_LOCATION_SDCARD_VALUE("sdcard"),
		CACHE_LOCATION_INTERNAL_VALUE("internal");

		@Override
		public String toString() {
			return mStringVal;
		}

		private CacheLocationValue(String value) {
			mStringVal = value;
		}

		private String mStringVal;

		/**
		 * Matching is exact and case-sensitive: "sdcard" gives the SD card value, while null,
		 * "SDCARD" or any unknown string falls back to internal.
		 */
		public static CacheLocationValue fromString(String value) {
			CacheLocationValue retVal = CACHE_LOCATION_INTERNAL_VALUE;
			if (value != null) {
				for (CacheLocationValue val : values()) {
					if (value.equals(val.mStringVal)) {
						retVal = val;
						break;
					}
				}
			}
			return retVal;
		}
	}
	
	/**
	 * These tags prefix the values written into exception messages, and the parsing helpers look
	 * them up by the same prefixes.
	 */
	public static final int STATUS_CODE_INVALID_TOKEN = 401;
	public static final String ERROR_CODE_TAG = "ErrorCode_";
	public static final String STATUS_CODE_TAG = "StatusCode_";
	public static final String RETRY_AFTER_TAG = "Retry-After_";
	public static final int SERVICE_UNAVAILABLE_CODE_503 = 503;
	/**
	 * Connection timeout of 40,000 ms, which is applied to every request.
	 */
	private static final int CONNECTION_TIMEOUT = 40*1000;
    /**
     * Default socket read timeout of 120,000 ms, used when the timeout argument is -1.
     */
    private static final int SOCKET_TIMEOUT = 120*1000;
	/**
	 * Read once when the class loads, so later changes to the config value do not affect logging.
	 */
	private static final boolean PRE_RC_ONLY = BBConfig.isPreRC();
	public static final String HTTPS_STR = "https";
    private static final String LOG_CLOUD = "cloud_debug";
    
    /**
     * In bytes: 50 * 1024 * 1024 = 52,428,800.
     */
    public static final long CACHE_STORAGE_FREE_SIZE_LIMIT = 50 * 1024 * 1024; // minimum storage to be maintained
	
	/**
	 * Checks if the uri passed in is an https uri
	 * 
	 * @param serviceUrl
	 * @return
	 */
	public static boolean isHttpsURI(String serviceUrl) {
		boolean retVal = false;

		if (serviceUrl != null) {
			try {
				// Strings that are malformed or use a protocol URL does not support throw here and
				// give false.
				final URL urlObj = new URL(serviceUrl);
				String urlProtocol = urlObj.getProtocol();
				if (urlProtocol != null) {
					if (HTTPS_STR.equals(urlProtocol)) {
						retVal = true;
					}
				}
			} catch (MalformedURLException e) {
			}
		}

		return retVal;
	}
	
	public static void printJSON(JSONObject jsonObj) {
		if (PRE_RC_ONLY) {
			if (jsonObj == null) {
				BBLogUtils.logWithTag(LOG_CLOUD, "\nJSON response\n***************\n null");
				return;
			}
			
			try {
				// Pretty-printed with an indent of 4 and then split on newlines, so each JSON line
				// becomes its own log entry.
				String jsonStr = jsonObj.toString(4);
				if (jsonStr != null) {
					
					BBLogUtils.logWithTag(LOG_CLOUD, "\nJSON response\n***************\n");

					String[] jsonLogInChunks = jsonStr.split("\n");

					if (jsonLogInChunks != null && jsonLogInChunks.length > 0) {
						for (String jsonChunk : jsonLogInChunks) {
							BBLogUtils.logWithTag(LOG_CLOUD, jsonChunk + "\n");
						}

					}
						
				}
			} catch (JSONException e) {
				BBLogUtils.logWithTag(LOG_CLOUD, "Invalid JSON being logged !");
			}

		}
	}
	
	/**
	 * Basic function , to get JSON object from HTTP request
	 */
	public static JSONObject getResponseBodyJson(HttpResponse httpResponse)

	throws IOException {

		InputStream is = null;
		JSONObject retVal = null;
		
		try {
			HttpEntity entity = httpResponse.getEntity();

			if (entity != null) {
				is = entity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "utf-8") );

				StringBuilder sb = new StringBuilder();
				String line = null;

				// Each line gets a newline appended, so respStr is never null, and an empty body
				// leaves retVal null.
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				String respStr = sb.toString();
				
				if (respStr == null) {
					throw new IOException();
				} else if (respStr.length() > 0) {
					retVal = new JSONObject(respStr);
					printJSON(retVal);
				}
			}
		} catch (Exception e) {

			// Any failure, including a non-empty body that is not a JSON object, becomes an
			// IOException with no message, which getStatusCodeFromException reads as -1.
			throw new IOException();
		} finally {
			if (is != null) {
				is.close();
			}

		}

		return retVal;

	}
	
	public static JSONObject executeHttpRequest(HttpRequestBase httpRequest, HTTP_METHOD_TYPE methodType) throws IOException {
		HttpResponse response =  getHttpMethodResponse(httpRequest, methodType);
		JSONObject retJson = getResponseBodyJson(response);
		return retJson;
	}
	
	public static JSONObject executeHttpRequest(HttpRequestBase httpRequest, HTTP_METHOD_TYPE methodType, int timeOut) throws IOException {
		HttpResponse response =  getHttpMethodResponse(httpRequest, methodType, timeOut);
		JSONObject retJson = getResponseBodyJson(response);
		return retJson;
	}
	
	public static HttpResponse getHttpMethodResponse(HttpRequestBase httpRequest, HTTP_METHOD_TYPE methodType) throws IOException, SocketTimeoutException {
		// -1 means no timeout was given, and the three-argument overload then uses SOCKET_TIMEOUT.
		return getHttpMethodResponse(httpRequest, methodType, -1);
	}
	
	public static HttpResponse getHttpMethodResponse(HttpRequestBase httpRequest, HTTP_METHOD_TYPE methodType, int timeOut) throws IOException, SocketTimeoutException {
		BBLogUtils.logWithTag(LOG_CLOUD, "HttpRequest : " + httpRequest.getRequestLine().getMethod() + " | " + httpRequest.getRequestLine().getUri());
		BasicHttpParams httpParams = new BasicHttpParams();
		// Socket timeout: the given value, or SOCKET_TIMEOUT when -1 is passed
		if (timeOut != -1) {
			HttpConnectionParams.setSoTimeout(httpParams, timeOut);			
		} else {
			HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);			
		}
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpClient httpclient = BBNetworkUtils.getThreadSafeHttpClient(httpParams);
		
		HttpContext localContext = new BasicHttpContext();
		HttpResponse response = null;
		
		// There is no default branch, and a null methodType throws NullPointerException at the
		// switch.
		switch (methodType) {
		case GET:
			response = httpclient.execute((HttpGet) httpRequest, localContext);
			break;
		case POST:
			response = httpclient.execute((HttpPost) httpRequest, localContext);
			break;
		case PUT:
			response = httpclient.execute((HttpPut) httpRequest, localContext);
			break;
		case DELETE:
			response = httpclient.execute((HttpDelete) httpRequest, localContext);
			break;
		}
		
				
		if (response == null || response.getStatusLine() == null) {
			throw new IOException("Invalid http response !");

		} else if  (response.getStatusLine().getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
			if (response.getStatusLine().getStatusCode() == STATUS_CODE_INVALID_TOKEN) {
			}
			// The error exception is built before logging, and building it reads the response
			// body.
			IOException ex = getIOExceptionForStatusCode(response);
			BBLogUtils.logWithTag(LOG_CLOUD, "HttpResponse : for HttpRequest : " + httpRequest.getRequestLine().getMethod() + " | " + httpRequest.getRequestLine().getUri() + " status code = " + Integer.toString(response.getStatusLine().getStatusCode()));
			throw ex;
		}
		BBLogUtils.logWithTag(LOG_CLOUD, "HttpResponse : for HttpRequest : " + httpRequest.getRequestLine().getMethod() + " | " + httpRequest.getRequestLine().getUri() + " status code = " + Integer.toString(response.getStatusLine().getStatusCode()));
        return response;
	
	
	}
	
	private static IOException getIOExceptionForStatusCode(
			HttpResponse response) {
		IOException ex = new IOException();
		
		String finalErrorString = "";
		if (response != null && response.getStatusLine() != null) {
		
			try {
				int statusCode = response.getStatusLine().getStatusCode();
				
				// For example, a 404 starts the message as "StatusCode_404".
				finalErrorString = STATUS_CODE_TAG + String.valueOf(statusCode);
				// The error body is parsed as JSON, and if parsing throws, the catch below keeps
				// whatever string was built so far.
				JSONObject jsonObj = getResponseBodyJson(response);
				
					if (jsonObj != null && !jsonObj.isNull("error")) {
						
						JSONObject errorCodeObj = jsonObj.getJSONObject("error");
						if (errorCodeObj != null && !errorCodeObj.isNull("code")) {
							String errorCodeStr = errorCodeObj.getString("code");
							// For example, a body {"error":{"code":"X"}} on a 404 gives
							// "StatusCode_404,ErrorCode_X".
							finalErrorString += ("," + ERROR_CODE_TAG + errorCodeStr);
						}
						
					} 
					
					// Retry-After is read only for 503 responses and added only when it is
					// non-empty.
					if (statusCode == SERVICE_UNAVAILABLE_CODE_503) {
					
					// get the "Retry-After value"
					Header header = response.getFirstHeader("Retry-After");
						if (header != null) {
						
						String retryAfter = header.getValue();
						if (!TextUtils.isEmpty(retryAfter)) {
							finalErrorString += ("," + RETRY_AFTER_TAG + retryAfter);
						}
					}
					
				}
				
			} catch (Exception e) {
				
			} finally {
				// Set in finally so the exception carries the partial string even after a parse
				// error; a null response or status line instead leaves an IOException with a null
				// message.
				ex = new IOException(finalErrorString);
			}
		}
		
		return ex;
		
		
		
	}
	
	
	/**
	 * Returns -1 when the message has no status tag or its value is not a number.
	 */
	public static int getStatusCodeFromException(Exception ex) {
		int retVal = -1;
		
		try {
			String statusCodeStr = getValueForNameFromException(ex, STATUS_CODE_TAG);
			if (statusCodeStr != null) {
				retVal = Integer.parseInt(statusCodeStr);

							}
					
		} catch (NumberFormatException e) {
		}
		return retVal;
	
	}
	
	public static String getErrorCodeFromException(Exception ex) {
		String retVal = null;
		
		retVal = getValueForNameFromException(ex, ERROR_CODE_TAG);
		
		return retVal;
	}
	
	/**
	 * Splits the message on commas and returns the text after the tag from the last piece that
	 * starts with it. For example, "StatusCode_503,Retry-After_120" with RETRY_AFTER_TAG gives
	 * "120". A value that contains a comma is therefore cut short. ex must be non-null, and a null
	 * message gives null.
	 */
	public static String getValueForNameFromException(Exception ex, String name) {
		String retVal = null;
		
		if (ex.getMessage() != null ) {
			
			String exceptionString = ex.getMessage();
			if (exceptionString != null) {
				String[] valueStringTmp = exceptionString.split(",");
				
				if (valueStringTmp != null && valueStringTmp.length > 0) {
					for (String tmp : valueStringTmp) {
						if (!TextUtils.isEmpty(tmp)) {
							if (tmp.startsWith(name)) {
								retVal = tmp.substring(name.length());
							}
						}
					}
					
				}
				
				
			}
			
		}
				
		return retVal;
		
	}


	
	public static File getCloudCacheBaseDir(CacheLocationValue cacheLocation,
			Context context) {
		File retVal = null;
		
		// A null cacheLocation throws NullPointerException here, and both enum constants have
		// their own case.
		switch (cacheLocation) {
		case CACHE_LOCATION_INTERNAL_VALUE:
			retVal = getAppPrivateInternalDir(context);
			break;
		case CACHE_LOCATION_SDCARD_VALUE:
			retVal = getAppPrivateExternalDir(context);
			break;
		default:
			assert (false);
			break;
		}
		
		return retVal;
	}
	

	public static long getAvailableDeviceStorageForCache(
			CacheLocationValue cacheLocation) {
		long retVal = 0;

		// Returns 0 for any location not matched below.
		switch (cacheLocation) {
		case CACHE_LOCATION_INTERNAL_VALUE:
			retVal = BBStorageUtils.getAvailableDeviceInternalStorage();
			break;
		case CACHE_LOCATION_SDCARD_VALUE:
			retVal = BBStorageUtils.getAvailableDeviceExternalStorage();
			break;
		default:
			break;
		}

		return retVal;
	}
	
	public static File getAppPrivateExternalDir(Context context) {
		// Passing null asks for the root of the app's external files directory, which Android
		// returns as null when shared storage is unavailable.
		return context.getExternalFilesDir(null);
	}
	
	public static File getAppPrivateInternalDir(Context context) {
		return context.getFilesDir();
	}
	
}

/*
 * Runs device push-registration work on the IntentService worker thread: it gets a GCM
 * registration ID and posts that ID to a web server, saving the results through
 * DataPersistenceHelper. Callers queue work through the two static start methods, which pack an
 * action and extras into an Intent. onHandleIntent reads them back and dispatches to the matching
 * handler. The GCM step stores the registration ID and clears the registered flag when the ID has
 * changed, and the server step sets that flag from the server's JSON reply. Static readers let
 * other components check the stored ID and flag without starting the service.
 */
package com.evdedor.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegistrationService extends IntentService {

	public static final String TAG = "REGISTRATION";
	public static final String PROPERTY_REG_ID = "registrationId";
	public static final String PROPERTY_ACCESS_TOKEN = "accessToken";
	public static final String PROPERTY_REGISTERED = "isRegistered";

	private static final String ACTION_REGISTER_WITH_WM = "com.evdedor.android.action.REGISTER_WITH_WM";
    private static final String EXTRA_URL = "com.evdedor.android.extra.URL";
    private static final String EXTRA_REG_ID = "com.evdedor.android.extra.REG_ID";
    private static final String EXTRA_CSRF_TOKEN = "com.evdedor.android.extra.CSRF_TOKEN";

    private static final String ACTION_REGISTER_WITH_GCM = "com.evdedor.android.action.REGISTER_WITH_GCM";
 	/**
 	 * Lazily created on the first GCM registration and then reused by every later intent handled
 	 * in this process.
 	 */
 	private static GoogleCloudMessaging gcm;

    /**
     * The three values travel as string extras and are read back under the same keys in
     * onHandleIntent.
     */
    public static void startRegisterWithWM(Context context, String url, String regId, String csrfToken) {
		Intent intent = new Intent(context, RegistrationService.class);
        intent.setAction(ACTION_REGISTER_WITH_WM);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_REG_ID, regId);
        intent.putExtra(EXTRA_CSRF_TOKEN, csrfToken);
        context.startService(intent);
    }

	public static void startRegisterWithGcm(Context context) {
		Intent intent = new Intent(context, RegistrationService.class);
		intent.setAction(ACTION_REGISTER_WITH_GCM);
		context.startService(intent);
	}

    public RegistrationService()  {
        super("RegistrationService");
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent, or one with any other action, does nothing.
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_REGISTER_WITH_WM.equals(action)) {
            	final String url = intent.getStringExtra(EXTRA_URL);
                final String regId = intent.getStringExtra(EXTRA_REG_ID);
                final String csrfToken = intent.getStringExtra(EXTRA_CSRF_TOKEN);
                handleRegisterWithWM(url, regId, csrfToken);
			} else if (ACTION_REGISTER_WITH_GCM.equals(action)) {
				handleRegisterWithGcm();
			}
        }		
	}

	private void handleRegisterWithWM(String url, String regid, String csrfToken) {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        CommonActivity.syncCookiesFromAppCookieManager(httpclient);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("regid", regid));
        nameValuePairs.add(new BasicNameValuePair("type", "android"));
        // The form carries the registration ID, the fixed platform type "android", and the CSRF
        // token under the field "_tk".
        nameValuePairs.add(new BasicNameValuePair("_tk", csrfToken));
		HttpPost httppost = new HttpPost(url);
			
		try {
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            JSONObject jsonObject = new JSONObject(EntityUtils.toString(entity));
            // A reply of {"successful":true} stores true, and a reply without that key stores
            // false. A non-JSON body or a network failure throws, is logged, and leaves the stored
            // flag unchanged.
            if (jsonObject.has("successful")) {
            	boolean isRegistered = jsonObject.getBoolean("successful");
            	DataPersistenceHelper.storeProperty(this, PROPERTY_REGISTERED, isRegistered);
            } else {
            	DataPersistenceHelper.storeProperty(this, PROPERTY_REGISTERED, false);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
		// Runs after the try block on both success and caught failure, releasing the client's
		// connections.
		httpclient.getConnectionManager().shutdown();
	}

	private void handleRegisterWithGcm() {
		String msg = "";
		try {
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(this);
			}
			String SENDER_ID = "YOUR_GCM_SENDER_ID";
			// Blocks on the network, which is acceptable here because IntentService calls this off
			// the main thread.
			String regId = gcm.register(SENDER_ID);
			msg = "Device registered, registration ID=" + regId;
			// A changed ID means any earlier server registration is stale, so the flag is cleared
			// until a server registration succeeds again. For example, with "A" stored and "B"
			// returned, the flag becomes false and then "B" is stored.
			if (!getRegistrationId().equals(regId)) {
				setRegistered(false);
			}
			storeRegistrationId(regId);
		} catch (IOException ex) {
			msg = "Error : " + ex.getMessage();
		}
		Log.d(TAG, msg);		
	}

	protected String getAccessToken() {
		return DataPersistenceHelper.getStringProperty(this, PROPERTY_ACCESS_TOKEN);
	}

	protected void storeAccessToken(String accessToken) {
		DataPersistenceHelper.storeProperty(this, PROPERTY_ACCESS_TOKEN, accessToken);
	}

	protected void storeRegistrationId(String newId) {
		DataPersistenceHelper.storeProperty(this, PROPERTY_REG_ID, newId);
	}

	protected String getRegistrationId() {
		return DataPersistenceHelper.getStringProperty(this, PROPERTY_REG_ID);
	}

	protected void setRegistered(boolean isRegistered) {
		DataPersistenceHelper.storeProperty(this, PROPERTY_REGISTERED, isRegistered);
	}

	/**
	 * Reads the same key that the handlers write, so any Context can check the result without a
	 * service instance.
	 */
	protected static boolean isRegistered(Context context) {
		return DataPersistenceHelper.getBooleanProperty(context, PROPERTY_REGISTERED);
	}
	
	protected static String getRegistrationId(Context context) {
		return DataPersistenceHelper.getStringProperty(context, PROPERTY_REG_ID);
	}	
}

// Stand-in for the sign-in screen of the maker's sign-in SDK (a sign-in service, not served).
package com.adobe.creativesdk.foundation.internal.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted;
import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in of the sign-in SDK's sign-in screen: takes an e-mail address and asks the identity
 * service (POST {reader.cloud.server}ims/token) for a session. On success the session is stored
 * and the screen ends with RESULT_OK; a refusal ends it with RESULT_FIRST_USER and the error code
 * in EXTRA_ERROR_CODE; Back cancels.
 */
public class AdobeAuthSignInActivity extends Activity
{
    public static final String EXTRA_DEVICE_ID = "com.adobe.creativesdk.deviceID";
    public static final String EXTRA_PROVIDER = "com.adobe.creativesdk.provider";
    public static final String EXTRA_PROVIDER_TOKEN = "com.adobe.creativesdk.providerToken";
    public static final String EXTRA_CONTINUED_STEP = "com.adobe.creativesdk.continuedStep";
    public static final String EXTRA_ERROR_CODE = "com.adobe.creativesdk.errorCode";
    public static final String EXTRA_ERROR_DESCRIPTION = "com.adobe.creativesdk.errorDescription";
    public static final int EMAIL_ID = 0x0c5d0001;
    public static final int SIGN_IN_ID = 0x0c5d0002;

    private EditText mEmail;
    private Button mSignIn;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String provider = getIntent().getStringExtra(EXTRA_PROVIDER);
        setTitle(provider != null ? "Sign in with " + provider : "Sign in");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(this);
        label.setText("E-mail address");
        mEmail = new EditText(this);
        mEmail.setId(EMAIL_ID);
        mEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        mSignIn = new Button(this);
        mSignIn.setId(SIGN_IN_ID);
        mSignIn.setText("Sign in");
        mSignIn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                signIn(mEmail.getText().toString().trim());
            }
        });
        layout.addView(label);
        layout.addView(mEmail);
        layout.addView(mSignIn);
        setContentView(layout);
    }

    private void signIn(final String email)
    {
        if (email.isEmpty())
        {
            mEmail.setError("E-mail address");
            return;
        }
        mSignIn.setEnabled(false);
        final Intent request = getIntent();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent result = new Intent();
                int resultCode;
                try
                {
                    JSONObject body = new JSONObject().put("email", email)
                            .put("device_id", request.getStringExtra(EXTRA_DEVICE_ID))
                            .put("provider", request.getStringExtra(EXTRA_PROVIDER))
                            .put("provider_token", request.getStringExtra(EXTRA_PROVIDER_TOKEN))
                            .put("continued_step", request.getStringExtra(EXTRA_CONTINUED_STEP));
                    JSONObject reply = post(body);
                    if (reply.has("access_token"))
                    {
                        AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted().storeSession(reply);
                        resultCode = RESULT_OK;
                    }
                    else
                    {
                        resultCode = refused(result, reply.getJSONObject("error").getString("code"), reply.toString());
                    }
                }
                catch (Exception e)
                {
                    resultCode = refused(result, "NETWORK_ERROR", String.valueOf(e));
                }
                final int code = resultCode;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setResult(code, result);
                        finish();
                    }
                });
            }
        }).start();
    }

    private static int refused(Intent result, String serviceCode, String description)
    {
        AdobeAuthErrorCode code = AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_NETWORK_ERROR;
        for (AdobeAuthErrorCode value : AdobeAuthErrorCode.values())
        {
            if (value.name().equals("ADOBE_AUTH_ERROR_CODE_" + serviceCode))
            {
                code = value;
            }
        }
        result.putExtra(EXTRA_ERROR_CODE, code.name());
        result.putExtra(EXTRA_ERROR_DESCRIPTION, description);
        return RESULT_FIRST_USER;
    }

    private static JSONObject post(JSONObject body) throws Exception
    {
        String server = System.getProperty(AdobeUXAuthManagerRestricted.IMS_SERVER_SETTING);
        if (server == null)
        {
            throw new IllegalStateException("no identity service: " + AdobeUXAuthManagerRestricted.IMS_SERVER_SETTING + " is not set");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "ims/token").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        String reply = in != null ? IOUtils.toString(in, StandardCharsets.UTF_8) : "";
        connection.disconnect();
        return new JSONObject(reply);
    }
}

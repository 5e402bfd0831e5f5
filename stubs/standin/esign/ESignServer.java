// Stand-in for the eSign service (its token exchange host and API access point).
package standin.esign;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the eSign service (the token exchange host and the API access point it hands out),
 * for runs on this machine: an HTTP server on 127.0.0.1 and a free port. It exchanges a sign-in
 * (IMS) access token for its own access and refresh tokens, refreshes access tokens, and keeps each
 * user's profile signature (JSON or image) as it was last put. The user of a sign-in token is the
 * e-mail address that the identity server (the cloud stand-in, GET u/users/me) tells for it; with
 * no identity server, the token itself. Errors come as {"code", "message"} with the service's codes.
 * Run: java -cp target/classes:GSON_JAR standin.esign.ESignServer [IDENTITY_SERVER] (prints its URL).
 */
public class ESignServer
{
    private static final String API = "/api";
    private static final String PROFILE = API + "/users/me/signatures/profile";

    private final HttpServer mServer;
    private final String mIdentityServer;
    private final Map<String, String> mUserOfAccessToken = new HashMap<>();
    private final Map<String, Instant> mAccessTokenExpiry = new HashMap<>();
    private final Map<String, String> mUserOfRefreshToken = new HashMap<>();
    private final Map<String, Signature> mSignatures = new HashMap<>();
    private static final long ACCESS_TOKEN_LIFETIME = 3600;
    private int mRefreshCount;
    private int mExchangeCount;

    private static class Signature
    {
        String mMediaType;
        byte[] mData;
        Date mUpdatedOn;
    }

    /** identityServer: the root (ending in "/") of the server that issued the sign-in tokens, or null. */
    public ESignServer(String identityServer) throws IOException
    {
        mIdentityServer = identityServer;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException
    {
        System.out.println(new ESignServer(args.length > 0 ? args[0] : null).getUrl());
    }

    /** http://127.0.0.1:port, the value for the app's esign.server setting. */
    public String getUrl()
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    /** How many access tokens were handed out by refresh. */
    public synchronized int getRefreshCount()
    {
        return mRefreshCount;
    }

    /** How many sign-in tokens were exchanged. */
    public synchronized int getExchangeCount()
    {
        return mExchangeCount;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/oauth/exchange/access_token_for_sync") && method.equals("POST"))
            {
                exchangeToken(exchange);
            }
            else if (path.equals(API + "/oauth/refresh") && method.equals("POST"))
            {
                refreshToken(exchange);
            }
            else if (path.equals(PROFILE) || path.equals(PROFILE + "/image"))
            {
                String user = mUserOfAccessToken.get(exchange.getRequestHeaders().getFirst("Access-Token"));
                if (user == null || mAccessTokenExpiry.get(exchange.getRequestHeaders().getFirst("Access-Token")).isBefore(Instant.now()))
                {
                    error(exchange, 401, "INVALID_ACCESS_TOKEN", "The access token is not valid");
                }
                else if (path.endsWith("/image"))
                {
                    getImage(exchange, user);
                }
                else
                {
                    profile(exchange, method, user);
                }
            }
            else
            {
                error(exchange, 404, "NOT_FOUND", method + " " + path);
            }
        }
        finally
        {
            exchange.close();
        }
    }

    /** Hands out tokens for the user whose sign-in token comes in the JSON body. */
    private void exchangeToken(HttpExchange exchange) throws IOException
    {
        JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonElement imsToken = body.get("ims_access_token");
        if (imsToken == null || imsToken.isJsonNull() || imsToken.getAsString().isEmpty())
        {
            error(exchange, 401, "INVALID_ACCESS_TOKEN", "No sign-in access token");
            return;
        }
        String user = getUserOfSignInToken(imsToken.getAsString());
        if (user == null)
        {
            error(exchange, 401, "INVALID_ACCESS_TOKEN", "The sign-in access token is not valid");
            return;
        }
        mExchangeCount++;
        String refreshToken = UUID.randomUUID().toString();
        mUserOfRefreshToken.put(refreshToken, user);
        JsonObject reply = newAccessToken(user);
        reply.addProperty("refresh_token", refreshToken);
        reply.addProperty("api_access_point", getUrl() + API);
        send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String getUserOfSignInToken(String imsToken) throws IOException
    {
        if (mIdentityServer == null)
        {
            // With no identity server, any non-empty sign-in token is accepted and becomes its own
            // user name. The real service checks the token with the identity service that issued
            // it.
            return imsToken;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(mIdentityServer + "u/users/me").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + imsToken);
        try
        {
            if (connection.getResponseCode() != 200)
            {
                return null;
            }
            String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return JsonParser.parseString(reply).getAsJsonObject().get("email").getAsString().toLowerCase();
        }
        finally
        {
            connection.disconnect();
        }
    }

    private void refreshToken(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
        {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2)
            {
                query.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        String user = mUserOfRefreshToken.get(query.get("refresh_token"));
        if (!"refresh_token".equals(query.get("grant_type")) || user == null)
        {
            error(exchange, 401, "INVALID_REFRESH_TOKEN", "The refresh token is not valid");
            return;
        }
        mRefreshCount++;
        send(exchange, 200, "application/json", newAccessToken(user).toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject newAccessToken(String user)
    {
        String accessToken = UUID.randomUUID().toString();
        mUserOfAccessToken.put(accessToken, user);
        mAccessTokenExpiry.put(accessToken, Instant.now().plusSeconds(ACCESS_TOKEN_LIFETIME));
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", accessToken);
        reply.addProperty("expires_in", ACCESS_TOKEN_LIFETIME);
        return reply;
    }

    /**
     * GET answers {"mediaType", "updatedOn"} and, for a JSON signature, "signatureData"; PUT keeps
     * a JSON body or a PNG or JPEG image; DELETE removes the signature.
     */
    private void profile(HttpExchange exchange, String method, String user) throws IOException
    {
        Signature signature = mSignatures.get(user);
        if (method.equals("PUT"))
        {
            putSignature(exchange, user);
        }
        else if (signature == null)
        {
            error(exchange, 404, "NO_SIGNATURE_ASSOCIATED", "The user has no profile signature");
        }
        else if (method.equals("GET"))
        {
            JsonObject reply = describe(signature);
            if (signature.mMediaType.equals("application/json"))
            {
                reply.add("signatureData", JsonParser.parseString(new String(signature.mData, StandardCharsets.UTF_8)));
            }
            send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
        else if (method.equals("DELETE"))
        {
            mSignatures.remove(user);
            send(exchange, 200, "application/json", describe(signature).toString().getBytes(StandardCharsets.UTF_8));
        }
        else
        {
            error(exchange, 405, "METHOD_NOT_ALLOWED", method);
        }
    }

    private void putSignature(HttpExchange exchange, String user) throws IOException
    {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] data = exchange.getRequestBody().readAllBytes();
        String mediaType = contentType == null ? null : contentType.split(";")[0].trim().toLowerCase();
        if (mediaType == null || mediaType.isEmpty())
        {
            error(exchange, 400, "NO_MEDIA_TYPE", "The request names no media type");
            return;
        }
        if (mediaType.equals("application/json"))
        {
            try
            {
                JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            catch (RuntimeException e)
            {
                error(exchange, 400, "INVALID_JSON", "The signature is not a JSON object");
                return;
            }
        }
        else if (mediaType.equals("image/png") || mediaType.equals("image/jpeg"))
        {
            boolean png = data.length > 4 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
            boolean jpeg = data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
            if (mediaType.equals("image/png") ? !png : !jpeg)
            {
                error(exchange, 400, "INVALID_IMAGE_TYPE", "The image is not " + mediaType);
                return;
            }
        }
        else
        {
            error(exchange, 415, "UNSUPPORTED_MEDIA_TYPE", mediaType + " is not supported");
            return;
        }
        Signature signature = new Signature();
        signature.mMediaType = mediaType;
        signature.mData = data;
        signature.mUpdatedOn = new Date();
        mSignatures.put(user, signature);
        send(exchange, 200, "application/json", describe(signature).toString().getBytes(StandardCharsets.UTF_8));
    }

    private void getImage(HttpExchange exchange, String user) throws IOException
    {
        Signature signature = mSignatures.get(user);
        if (signature == null || !signature.mMediaType.startsWith("image/"))
        {
            error(exchange, 404, "NO_SIGNATURE_ASSOCIATED", "The user has no profile signature image");
            return;
        }
        send(exchange, 200, signature.mMediaType, signature.mData);
    }

    private static JsonObject describe(Signature signature)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject reply = new JsonObject();
        reply.addProperty("mediaType", signature.mMediaType);
        reply.addProperty("updatedOn", format.format(signature.mUpdatedOn));
        return reply;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException
    {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        send(exchange, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}

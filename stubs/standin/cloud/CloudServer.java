// Stand-in for the cloud's servers (identity, file and conversion services).
package standin.cloud;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cloud's servers (identity, file and conversion services): one HTTP
 * server on 127.0.0.1 at a free port that answers from the users and tokens it stores. Requests
 * of token routes without a valid "Authorization: Bearer" token get 401. Paths: api/ (discovery),
 * ims/ (identity), files/ (file service), cpdf/ (conversions), u/ (users), download/, upload/,
 * send/, ui/. Further endpoints join with route(method, pattern, needsToken, handler) in
 * registerRoutes; "*" in a pattern matches one path segment, a final "**" the rest of the path.
 */
public class CloudServer
{
    public interface Handler
    {
        Reply handle(Request request) throws Exception;
    }

    public static final class Request
    {
        public final String method;
        public final String path;
        /** The path segments that matched "*" and "**", in order. */
        public final List<String> params = new ArrayList<>();
        public final Map<String, String> query = new HashMap<>();
        public final Headers headers;
        public final byte[] body;
        /** The signed-in user of a token route's bearer token. */
        public JSONObject user;

        Request(HttpExchange exchange, byte[] body)
        {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
            headers = exchange.getRequestHeaders();
            this.body = body;
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0])
            {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        public String header(String name)
        {
            return headers.getFirst(name);
        }

        public JSONObject json() throws JSONException
        {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    public static final class Reply
    {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new HashMap<>();

        public Reply(int status, String contentType, byte[] body)
        {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object json)
        {
            return new Reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply ok(Object json)
        {
            return json(200, json);
        }

        /** The services' error form: {"error":{"code":...}}. */
        public static Reply error(int status, String code)
        {
            try
            {
                return json(status, new JSONObject().put("error", new JSONObject().put("code", code)));
            }
            catch (JSONException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Route
    {
        final String method;
        final String[] pattern;
        final boolean needsToken;
        final Handler handler;

        Route(String method, String pattern, boolean needsToken, Handler handler)
        {
            this.method = method;
            this.pattern = pattern.split("/");
            this.needsToken = needsToken;
            this.handler = handler;
        }

        boolean matches(Request request)
        {
            request.params.clear();
            String[] segments = request.path.split("/");
            for (int i = 0; i < pattern.length; i++)
            {
                if (pattern[i].equals("**") && i == pattern.length - 1 && i < segments.length)
                {
                    request.params.add(String.join("/", Arrays.copyOfRange(segments, i, segments.length)));
                    return method.equals(request.method);
                }
                if (i >= segments.length || !(pattern[i].equals("*") || pattern[i].equals(segments[i])))
                {
                    return false;
                }
                if (pattern[i].equals("*"))
                {
                    request.params.add(decode(segments[i]));
                }
            }
            return segments.length == pattern.length && method.equals(request.method);
        }
    }

    private static CloudServer sInstance;

    private final HttpServer mServer;
    private final List<Route> mRoutes = new ArrayList<>();
    /** e-mail -> user record; access token -> e-mail; download token -> e-mail. */
    private final Map<String, JSONObject> mUsers = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, String> mDownloadTokens = new HashMap<>();
    private CloudFiles mFiles;

    /** The running server of this process, started on first use. */
    public static synchronized CloudServer getInstance()
    {
        if (sInstance == null)
        {
            try
            {
                sInstance = new CloudServer();
            }
            catch (IOException e)
            {
                throw new IllegalStateException("cloud stand-in cannot start", e);
            }
        }
        return sInstance;
    }

    private CloudServer() throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "cloud-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        mServer.createContext("/", this::serve);
        mServer.start();
        reset();
    }

    /** http://127.0.0.1:PORT/ */
    public String getRoot()
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** Forgets all users and tokens and restores the standard routes. */
    public synchronized void reset()
    {
        mUsers.clear();
        mTokens.clear();
        mDownloadTokens.clear();
        mRoutes.clear();
        registerRoutes();
    }

    /** Adds a route, replacing one of the same method and pattern. */
    public synchronized void route(String method, String pattern, boolean needsToken, Handler handler)
    {
        for (int i = 0; i < mRoutes.size(); i++)
        {
            Route r = mRoutes.get(i);
            if (r.method.equals(method) && String.join("/", r.pattern).equals(pattern))
            {
                mRoutes.remove(i);
                break;
            }
        }
        mRoutes.add(new Route(method, pattern, needsToken, handler));
    }

    /** The users' files and the conversions. */
    public synchronized CloudFiles getFiles()
    {
        return mFiles;
    }

    /** The user of that e-mail address, made on first use: a personal account with no subscription. */
    public synchronized JSONObject addUser(String email) throws JSONException
    {
        String key = email.toLowerCase();
        JSONObject user = mUsers.get(key);
        if (user == null)
        {
            String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
            user = new JSONObject()
                    .put("email", email)
                    .put("user_id", UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase() + "@AdobeID")
                    .put("account_type", "type1")
                    .put("identity", new JSONObject().put("display_name", name).put("country_code", "US"))
                    .put("subscriptions", new JSONArray())
                    .put("limits", new JSONObject()
                            .put("conversions", new JSONObject()
                                    .put("export_pdf_conversions", new JSONObject().put("remaining", 0))
                                    .put("create_pdf_conversions", new JSONObject().put("remaining", 0)))
                            .put("acrobat", new JSONObject().put("acrobat_pro", false)))
                    .put("storage", new JSONObject().put("document_cloud", new JSONObject().put("encryption_key_status", "disabled")))
                    .put("prefs", new JSONObject().put("rfe", new JSONObject()
                            .put("enabled", false).put("autoupload_allowed", false).put("ui_visible", false)));
            mUsers.put(key, user);
        }
        return user;
    }

    /** The user that the access token was issued to, or null. */
    public synchronized JSONObject getUserOfToken(String token)
    {
        String email = token != null ? mTokens.get(token) : null;
        return email != null ? mUsers.get(email) : null;
    }

    public synchronized JSONObject getUserOfDownloadToken(String token)
    {
        String email = token != null ? mDownloadTokens.get(token) : null;
        return email != null ? mUsers.get(email) : null;
    }

    private synchronized String issueToken(Map<String, String> tokens, JSONObject user) throws JSONException
    {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.getString("email").toLowerCase());
        return token;
    }

    private void registerRoutes()
    {
        route("GET", "api/base_uris", false, request -> {
            String root = getRoot();
            JSONObject uris = new JSONObject().put("ims", root + "ims/").put("users", root + "u/");
            String accept = request.header("Accept");
            if (accept != null && accept.contains("vnd.adobe.dex+json"))
            {
                return Reply.ok(uris.put("api", root + "cpdf/"));
            }
            return Reply.ok(uris.put("api", root + "files/").put("download", root + "download/").put("upload", root + "upload/")
                    .put("send_api", root + "send/").put("ui_helpers", root + "ui/"));
        });
        route("POST", "ims/token", false, this::signIn);
        route("GET", "u/users/me", true, request -> {
            JSONObject reply = new JSONObject();
            String fields = request.query.get("fields");
            for (String field : fields != null ? fields.split(",") : new String[0])
            {
                Object value = find(request.user, field);
                if (value != null)
                {
                    reply.put(field, value);
                }
            }
            return Reply.ok(reply.put("email", request.user.getString("email")).put("user_id", request.user.getString("user_id")));
        });
        route("GET", "u/users/me/**", true, request -> {
            Object value = find(request.user, request.params.get(0));
            if (value == null)
            {
                return Reply.error(404, "NotFound");
            }
            String[] path = request.params.get(0).split("/");
            return Reply.ok(value instanceof JSONObject ? value : new JSONObject().put(path[path.length - 1], value));
        });
        route("PUT", "u/users/me/prefs/rfe", true, request -> {
            JSONObject rfe = request.user.getJSONObject("prefs").getJSONObject("rfe");
            JSONObject change = request.json();
            for (String key : new String[] {"enabled", "ui_visible"})
            {
                if (change.has(key))
                {
                    rfe.put(key, change.getBoolean(key));
                }
            }
            return Reply.ok(rfe);
        });
        route("GET", "files/session/download_token", true,
                request -> Reply.ok(new JSONObject().put("download_token", issueToken(mDownloadTokens, request.user))));
        mFiles = new CloudFiles(this);
    }

    /**
     * The identity service: {"email", "continued_step"?} -> a session for that user. A user with a
     * "pending_step" (e.g. EMAIL_VERIFICATION) is refused with that code until a sign-in continues it.
     */
    private Reply signIn(Request request) throws JSONException
    {
        JSONObject body = request.json();
        // Any e-mail address signs in here without a password or other credential, and an unknown
        // address gets a new user on the spot. A real identity service checks credentials and does
        // not create accounts at sign-in.
        JSONObject user = addUser(body.getString("email"));
        String step = user.optString("pending_step", null);
        if (step != null && !("ADOBE_AUTH_ERROR_CODE_" + step).equals(body.optString("continued_step")))
        {
            return Reply.error(403, step);
        }
        user.remove("pending_step");
        JSONObject identity = user.getJSONObject("identity");
        return Reply.ok(new JSONObject()
                .put("access_token", issueToken(mTokens, user))
                .put("device_token", UUID.randomUUID().toString())
                .put("profile", new JSONObject().put("email", user.getString("email"))
                        .put("display_name", identity.getString("display_name"))
                        .put("user_id", user.getString("user_id"))
                        .put("country_code", identity.getString("country_code"))
                        .put("account_type", user.getString("account_type"))));
    }

    /** Follows a path such as "limits/conversions" through the user record; null when absent. */
    private static Object find(JSONObject record, String path)
    {
        Object value = record;
        for (String key : path.split("/"))
        {
            value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
        }
        return value;
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        Reply reply;
        try (InputStream in = exchange.getRequestBody())
        {
            reply = dispatch(new Request(exchange, IOUtils.toByteArray(in)));
        }
        catch (Exception e)
        {
            reply = Reply.error(400, "BadRequest");
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet())
        {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (reply.contentType != null)
        {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length > 0 ? reply.body.length : -1);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(reply.body);
        }
    }

    private Reply dispatch(Request request) throws Exception
    {
        Route found = null;
        synchronized (this)
        {
            for (Route route : mRoutes)
            {
                if (route.matches(request))
                {
                    found = route;
                    break;
                }
            }
        }
        if (found == null)
        {
            return Reply.error(404, "NotFound");
        }
        if (found.needsToken)
        {
            String authorization = request.header("Authorization");
            request.user = getUserOfToken(authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null);
            if (request.user == null)
            {
                return Reply.error(401, "InvalidToken");
            }
        }
        synchronized (request.user != null ? request.user : this)
        {
            return found.handler.handle(request);
        }
    }

    private static String decode(String value)
    {
        try
        {
            return URLDecoder.decode(value, "UTF-8");
        }
        catch (IOException e)
        {
            return value;
        }
    }
}

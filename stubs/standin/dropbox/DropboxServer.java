// Stand-in for Dropbox's API servers, which this machine cannot reach.
package standin.dropbox;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for Dropbox's API servers (api.dropboxapi.com, content.dropboxapi.com), for runs on a
 * machine that cannot reach them. It binds 127.0.0.1 on a free port and serves each account's
 * folder tree from a folder on disk (root/<uid>/): users/get_current_account, files/list_folder
 * (paged) and list_folder/continue, get_metadata, delete, download, upload (add, overwrite and
 * update modes, autorename), sharing/create_shared_link_with_settings (the link downloads the file)
 * and auth/token/revoke. Revisions and IDs are kept per file and change when its content changes.
 * Sign-in is the Dropbox app's: issueToken() stands for the token that it hands back.
 */
public class DropboxServer
{
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private final File mRoot;
    private final HttpServer mServer;
    private final Map<String, JsonObject> mAccounts = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, FileState> mFiles = new HashMap<>();
    private final Map<String, String> mLinks = new HashMap<>();
    private long mNextRevision = 0x100000000L;
    private int mPageSize = 100;

    private static class FileState
    {
        String mId;
        String mRevision;
        long mModified;
        long mLength;
    }

    private static class ApiException extends Exception
    {
        final int mStatus;
        final String mBody;

        ApiException(int status, String summary, String error)
        {
            super(summary);
            mStatus = status;
            mBody = "{\"error_summary\":\"" + summary + "\",\"error\":" + error + "}";
        }
    }

    public DropboxServer(File root) throws IOException
    {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Base URL, e.g. http://127.0.0.1:40123, for the app's Dropbox server setting. */
    public String getUrl()
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    public synchronized void setPageSize(int pageSize)
    {
        mPageSize = pageSize;
    }

    /** Adds an account and returns its folder, which holds its files. */
    public synchronized File addAccount(String uid, String displayName, String email)
    {
        String[] names = displayName.split(" ", 2);
        JsonObject name = new JsonObject();
        name.addProperty("given_name", names[0]);
        name.addProperty("surname", names.length > 1 ? names[1] : "");
        name.addProperty("familiar_name", names[0]);
        name.addProperty("display_name", displayName);
        name.addProperty("abbreviated_name", displayName.replaceAll("(\\S)\\S*\\s*", "$1"));
        JsonObject account = new JsonObject();
        account.addProperty("account_id", "dbid:" + String.format(Locale.US, "%35s", uid).replace(' ', 'A'));
        account.add("name", name);
        account.addProperty("email", email);
        account.addProperty("email_verified", true);
        account.addProperty("disabled", false);
        account.addProperty("locale", "en");
        account.addProperty("referral_link", getUrl() + "/referrals/" + uid);
        account.addProperty("is_paired", false);
        account.add("account_type", JsonParser.parseString("{\".tag\":\"basic\"}"));
        account.add("root_info", JsonParser.parseString("{\".tag\":\"user\",\"root_namespace_id\":\"" + uid + "\",\"home_namespace_id\":\"" + uid + "\"}"));
        mAccounts.put(uid, account);
        File folder = new File(mRoot, uid);
        folder.mkdirs();
        return folder;
    }

    /** A new access token for the account, as the Dropbox app's sign-in gives it. */
    public synchronized String issueToken(String uid)
    {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, uid);
        return token;
    }

    /** Revokes every token of the account, as when its owner disconnects the app on Dropbox. */
    public synchronized void revokeTokens(String uid)
    {
        mTokens.values().removeIf(uid::equals);
    }

    /** Whether the account has a token that the server accepts. */
    public synchronized boolean isSignedIn(String uid)
    {
        return mTokens.containsValue(uid);
    }

    /** The revision that the server holds for the file at the path; null when there is none. */
    public synchronized String getRevision(String uid, String path)
    {
        File file = resolve(uid, path);
        return file != null && file.isFile() ? state(file).mRevision : null;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] response;
        String contentType = "application/json";
        try
        {
            synchronized (this)
            {
                if (path.startsWith("/s/"))
                {
                    response = Files.readAllBytes(sharedFile(path).toPath());
                    contentType = "application/octet-stream";
                }
                else
                {
                    String token = token(exchange);
                    String uid = mTokens.get(token);
                    if (uid == null)
                    {
                        throw new ApiException(401, "invalid_access_token/", "{\".tag\":\"invalid_access_token\"}");
                    }
                    if (path.equals("/2/files/download"))
                    {
                        File file = existing(uid, arg(exchange).get("path").getAsString(), "path");
                        if (!file.isFile())
                        {
                            throw new ApiException(409, "path/not_file/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_file\"}}");
                        }
                        exchange.getResponseHeaders().add("Dropbox-API-Result", ascii(metadata(uid, file).toString()));
                        response = Files.readAllBytes(file.toPath());
                        contentType = "application/octet-stream";
                    }
                    else if (path.equals("/2/files/upload"))
                    {
                        response = upload(uid, arg(exchange), body);
                    }
                    else
                    {
                        response = rpc(uid, token, path, body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
                    }
                }
            }
        }
        catch (ApiException e)
        {
            status = e.mStatus;
            response = e.mBody.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(response);
        }
    }

    private static String token(HttpExchange exchange)
    {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static JsonObject arg(HttpExchange exchange)
    {
        return JsonParser.parseString(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")).getAsJsonObject();
    }

    private byte[] rpc(String uid, String token, String route, JsonElement arg) throws ApiException, IOException
    {
        JsonElement result;
        switch (route)
        {
            case "/2/users/get_current_account":
                result = mAccounts.get(uid);
                break;
            case "/2/auth/token/revoke":
                mTokens.remove(token);
                result = null;
                break;
            case "/2/files/get_metadata":
                // Unlike Dropbox, which refuses get_metadata for the root folder, this stub
                // answers for the root path "" with a folder entry whose path is empty.
                result = metadata(uid, existing(uid, pathOf(arg), "path"));
                break;
            case "/2/files/list_folder":
                File folder = existing(uid, pathOf(arg), "path");
                if (!folder.isDirectory())
                {
                    throw new ApiException(409, "path/not_folder/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_folder\"}}");
                }
                // Only "path" is read from the argument. "recursive", "limit" and the other
                // list_folder options are ignored, so a listing never goes below the folder's
                // direct children, which Dropbox's recursive mode would include.
                result = listPage(uid, relative(uid, folder), 0);
                break;
            case "/2/files/list_folder/continue":
                String[] cursor = new String(Base64.getUrlDecoder().decode(arg.getAsJsonObject().get("cursor").getAsString()), StandardCharsets.UTF_8).split("\n");
                // The cursor holds only the folder path and a position. Continuing after the last
                // page therefore gives whatever children now sort past that position. Dropbox's
                // list_folder/continue instead reports the changes made since the cursor, deleted
                // entries included.
                result = listPage(uid, cursor[0], Integer.parseInt(cursor[1]));
                break;
            case "/2/files/delete":
                File deleted = existing(uid, pathOf(arg), "path_lookup");
                result = metadata(uid, deleted);
                deleteTree(deleted);
                break;
            case "/2/sharing/create_shared_link_with_settings":
                // Asking again for the same file hands back its existing link. Dropbox answers
                // that case with a 409 shared_link_already_exists error.
                result = share(uid, existing(uid, pathOf(arg), "path"));
                break;
            default:
                throw new ApiException(404, "unknown route " + route, "null");
        }
        return (result == null ? "null" : result.toString()).getBytes(StandardCharsets.UTF_8);
    }

    private static String pathOf(JsonElement arg)
    {
        return arg.getAsJsonObject().get("path").getAsString();
    }

    private JsonObject listPage(String uid, String folderPath, int offset) throws ApiException
    {
        File folder = existing(uid, folderPath, "path");
        File[] children = folder.listFiles();
        Arrays.sort(children);
        JsonObject page = new JsonObject();
        com.google.gson.JsonArray entries = new com.google.gson.JsonArray();
        int end = Math.min(children.length, offset + mPageSize);
        for (int i = offset; i < end; i++)
        {
            entries.add(metadata(uid, children[i]));
        }
        page.add("entries", entries);
        String cursor = folderPath + "\n" + end;
        page.addProperty("cursor", Base64.getUrlEncoder().encodeToString(cursor.getBytes(StandardCharsets.UTF_8)));
        page.addProperty("has_more", end < children.length);
        return page;
    }

    /**
     * Content of any size is accepted in one request. Dropbox's single-request upload refuses
     * content over 150 MB and needs upload sessions for larger files.
     */
    private byte[] upload(String uid, JsonObject arg, byte[] content) throws ApiException, IOException
    {
        String path = arg.get("path").getAsString();
        JsonElement mode = arg.get("mode");
        String modeTag = mode == null ? "add" : mode.isJsonPrimitive() ? mode.getAsString() : mode.getAsJsonObject().get(".tag").getAsString();
        boolean autorename = arg.has("autorename") && arg.get("autorename").getAsBoolean();
        int slash = path.lastIndexOf('/');
        File parent = slash <= 0 ? resolve(uid, "") : resolve(uid, path.substring(0, slash));
        if (parent == null)
        {
            // Missing folders on the way are created, as Dropbox does.
            parent = new File(new File(mRoot, uid), path.substring(0, slash));
            parent.mkdirs();
        }
        String name = path.substring(slash + 1);
        File target = child(parent, name);
        boolean conflict;
        if (target == null)
        {
            target = new File(parent, name);
            conflict = false;
        }
        else if (target.isDirectory())
        {
            conflict = true;
        }
        else if (modeTag.equals("update"))
        {
            conflict = !state(target).mRevision.equals(mode.getAsJsonObject().get("update").getAsString());
        }
        else
        {
            // An "add" upload of content identical to the existing file counts as no conflict, as
            // on Dropbox. This stub ignores "strict_conflict", with which Dropbox reports a
            // conflict even then.
            conflict = modeTag.equals("add") && !Arrays.equals(Files.readAllBytes(target.toPath()), content);
        }
        if (conflict)
        {
            if (!autorename)
            {
                throw new ApiException(409, "path/conflict/file/", "{\".tag\":\"path\",\"reason\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file\"}},\"upload_session_id\":\"" + UUID.randomUUID() + "\"}");
            }
            target = renamed(parent, target.getName(), modeTag.equals("update") ? " (conflicted copy)" : " (1)");
        }
        Files.write(target.toPath(), content);
        // Every write is a new revision, even within the file time's resolution.
        state(target).mRevision = null;
        return metadata(uid, target).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** "a.pdf" with " (1)" gives "a (1).pdf", then "a (2).pdf" and so on while the name is taken. */
    private static File renamed(File parent, String name, String suffix)
    {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(parent, base + suffix + extension);
        for (int n = 2; child(parent, file.getName()) != null; n++)
        {
            String numbered = suffix.equals(" (1)") ? " (" + n + ")" : suffix.replace(")", " " + n + ")");
            file = new File(parent, base + numbered + extension);
        }
        return file;
    }

    private JsonObject share(String uid, File file) throws IOException
    {
        String key = null;
        for (Map.Entry<String, String> link : mLinks.entrySet())
        {
            if (link.getValue().equals(file.getCanonicalPath()))
            {
                key = link.getKey();
            }
        }
        if (key == null)
        {
            key = UUID.randomUUID().toString().substring(0, 15);
            mLinks.put(key, file.getCanonicalPath());
        }
        JsonObject link = metadata(uid, file);
        link.remove("path_display");
        link.remove("sharing_info");
        link.addProperty("url", getUrl() + "/s/" + key + "/" + file.getName().replace(" ", "%20"));
        link.add("link_permissions", JsonParser.parseString("{\"can_revoke\":true,\"resolved_visibility\":{\".tag\":\"public\"}}"));
        return link;
    }

    private File sharedFile(String path) throws ApiException
    {
        String[] parts = path.split("/");
        String target = parts.length > 2 ? mLinks.get(parts[2]) : null;
        if (target == null || !new File(target).isFile())
        {
            throw new ApiException(404, "shared_link_not_found/", "{\".tag\":\"shared_link_not_found\"}");
        }
        return new File(target);
    }

    private JsonObject metadata(String uid, File file)
    {
        JsonObject entry = new JsonObject();
        String display = relative(uid, file);
        entry.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        entry.addProperty("name", file.getName());
        entry.addProperty("path_lower", display.toLowerCase(Locale.ROOT));
        entry.addProperty("path_display", display);
        FileState state = state(file);
        entry.addProperty("id", state.mId);
        // File entries here carry no content_hash, which Dropbox includes in every file's
        // metadata.
        if (file.isFile())
        {
            SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            entry.addProperty("client_modified", modified);
            entry.addProperty("server_modified", modified);
            entry.addProperty("rev", state.mRevision);
            entry.addProperty("size", file.length());
        }
        return entry;
    }

    /** The file's ID and revision; a new revision whenever its time or length changed. */
    private FileState state(File file)
    {
        String key = file.getAbsolutePath();
        FileState state = mFiles.get(key);
        if (state == null)
        {
            state = new FileState();
            state.mId = "id:" + Long.toHexString(mNextRevision++);
            mFiles.put(key, state);
        }
        if (state.mRevision == null || state.mModified != file.lastModified() || state.mLength != file.length())
        {
            state.mRevision = Long.toHexString(mNextRevision++);
            state.mModified = file.lastModified();
            state.mLength = file.length();
        }
        return state;
    }

    private String relative(String uid, File file)
    {
        String root = new File(mRoot, uid).getAbsolutePath();
        String path = file.getAbsolutePath().substring(root.length());
        return path.isEmpty() ? "" : path.replace(File.separatorChar, '/');
    }

    /** The file at a Dropbox path, names matched without case; null when there is none. */
    private File resolve(String uid, String path)
    {
        File file = new File(mRoot, uid);
        for (String name : path.split("/"))
        {
            if (!name.isEmpty() && file != null)
            {
                file = child(file, name);
            }
        }
        return file;
    }

    private File existing(String uid, String path, String tag) throws ApiException
    {
        File file = resolve(uid, path);
        if (file == null)
        {
            throw new ApiException(409, tag + "/not_found/", "{\".tag\":\"" + tag + "\",\"" + tag + "\":{\".tag\":\"not_found\"}}");
        }
        return file;
    }

    private static File child(File folder, String name)
    {
        File[] children = folder.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                if (child.getName().equalsIgnoreCase(name))
                {
                    return child;
                }
            }
        }
        return null;
    }

    private void deleteTree(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteTree(child);
            }
        }
        mFiles.remove(file.getAbsolutePath());
        file.delete();
    }

    private static String ascii(String json)
    {
        StringBuilder out = new StringBuilder();
        for (char c : json.toCharArray())
        {
            out.append(c < 0x7f ? String.valueOf(c) : String.format(Locale.US, "\\u%04x", (int) c));
        }
        return out.toString();
    }

}

// Stand-in for the cloud's file and conversion services (servers), joined to CloudServer.
package standin.cloud;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the file service's files and the conversion service, joined to CloudServer. It keeps
 * each user's files (name, content type, bytes, folder, modified, last access, metadata keys) and
 * answers: files/search (recent files), files/batch/metadata, ui/ui_helpers/connectors, upload/assets
 * (POST a new file, PUT a new version; the multipart "file" part), download/assets/{id} (with a
 * download token), files/assets/{id}/metadata/{key} (GET, PUT), files/assets/{id}/rooted (PUT), and
 * cpdf/createpdf, cpdf/exportpdf with their formats and locales. The conversions are done plainly with
 * PDFBox from the stored file: a text file's lines or an image become a PDF; a PDF's text becomes a
 * docx or xlsx (Office Open XML), or an rtf (also for doc, which Word reads as rich text).
 */
public class CloudFiles
{
    private static final String ROOT_FOLDER_ID = "root";
    /** The connector that holds the files: the cloud's own storage. */
    private static final String SOURCE = "native";
    private static final List<String> TEXT_FORMATS = Arrays.asList("txt", "text");
    private static final List<String> IMAGE_FORMATS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
    private static final List<String> LOCALES = Arrays.asList("en-us", "en-gb", "de-de", "es-es", "fr-fr", "it-it",
            "ja-jp", "da-dk", "fi-fi", "nb-no", "nl-nl", "pt-br", "sv-se");

    private static final class Asset
    {
        String id = UUID.randomUUID().toString();
        String name;
        String contentType;
        String parentID = ROOT_FOLDER_ID;
        byte[] data;
        long modified;
        long lastAccess;
        final Map<String, Object> metadata = new HashMap<>();
    }

    private final CloudServer mServer;
    /** e-mail -> asset id -> asset */
    private final Map<String, Map<String, Asset>> mFiles = new HashMap<>();
    private final JSONObject mConnectors;
    private final JSONObject mTargetFormats;
    private long mSearchUnavailableUntil = 0;
    private long mClock = 0;

    CloudFiles(CloudServer server)
    {
        mServer = server;
        try
        {
            mConnectors = new JSONObject().put("root", new JSONObject().put("label", "Cloud")
                    .put("supported", new JSONObject().put("tracked_send", true)));
            mTargetFormats = new JSONObject()
                    .put("docx", new JSONObject().put("en-us", "Microsoft Word Document (docx)"))
                    .put("doc", new JSONObject().put("en-us", "Microsoft Word 97-2003 Document (doc)"))
                    .put("rtf", new JSONObject().put("en-us", "Rich Text Format (rtf)"))
                    .put("xlsx", new JSONObject().put("en-us", "Microsoft Excel Workbook (xlsx)"));
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        server.route("POST", "files/search", true, this::search);
        server.route("POST", "files/batch/metadata", true, this::batchMetadata);
        server.route("GET", "ui/ui_helpers/connectors", false, request -> CloudServer.Reply.ok(new JSONObject().put("connectors", mConnectors)));
        server.route("POST", "upload/assets", true, request -> upload(request, new Asset()));
        server.route("PUT", "upload/assets/*", true, request -> upload(request, asset(request, request.params.get(0))));
        server.route("GET", "download/assets/*", false, this::download);
        server.route("GET", "files/assets/*/metadata/*", true, this::getMetadata);
        server.route("PUT", "files/assets/*/metadata/*", true, this::putMetadata);
        server.route("PUT", "files/assets/*/rooted", true, this::root);
        server.route("GET", "cpdf/createpdf/file_formats", false, request -> {
            JSONArray formats = new JSONArray();
            for (String extension : concat(TEXT_FORMATS, IMAGE_FORMATS))
            {
                formats.put(new JSONObject().put(extension, new JSONObject()));
            }
            return CloudServer.Reply.ok(new JSONObject().put("file_formats", formats));
        });
        server.route("GET", "cpdf/exportpdf/locales", false, request -> {
            JSONArray locales = new JSONArray();
            for (String locale : LOCALES)
            {
                locales.put(new JSONObject().put("code", locale));
            }
            return CloudServer.Reply.ok(new JSONObject().put("locales", locales));
        });
        server.route("GET", "cpdf/exportpdf/target_formats", true, request -> CloudServer.Reply.ok(mTargetFormats));
        server.route("POST", "cpdf/createpdf", true, this::createPDF);
        server.route("POST", "cpdf/exportpdf", true, this::exportPDF);
    }

    /** Puts a file into the user's cloud as a recently used file; returns its asset ID. */
    public synchronized String addFile(String email, String name, byte[] data)
    {
        Asset asset = new Asset();
        asset.name = name;
        asset.contentType = contentTypeOf(name);
        asset.data = data;
        asset.modified = now();
        asset.lastAccess = asset.modified;
        files(email).put(asset.id, asset);
        return asset.id;
    }

    /** The user's files by name: name -> asset ID; the first of equal names. */
    public synchronized Map<String, String> getFileIDs(String email)
    {
        Map<String, String> ids = new LinkedHashMap<>();
        for (Asset asset : files(email).values())
        {
            ids.putIfAbsent(asset.name, asset.id);
        }
        return ids;
    }

    public synchronized byte[] getContent(String email, String id)
    {
        Asset asset = files(email).get(id);
        return asset != null ? asset.data : null;
    }

    /** Search answers 503 with this Retry-After (seconds) until that time has passed. */
    public synchronized void setSearchUnavailable(int retryAfterSeconds)
    {
        mSearchUnavailableUntil = System.currentTimeMillis() + retryAfterSeconds * 1000L;
    }

    private synchronized Map<String, Asset> files(String email)
    {
        Map<String, Asset> files = mFiles.get(email.toLowerCase());
        if (files == null)
        {
            files = new LinkedHashMap<>();
            mFiles.put(email.toLowerCase(), files);
        }
        return files;
    }

    private Map<String, Asset> files(CloudServer.Request request) throws JSONException
    {
        return files(request.user.getString("email"));
    }

    private Asset asset(CloudServer.Request request, String id) throws JSONException
    {
        return files(request).get(id);
    }

    /** The time now, later than any time given before, so that the order of changes is kept. */
    private synchronized long now()
    {
        mClock = Math.max(mClock + 1, System.currentTimeMillis());
        return mClock;
    }

    private static String date(long time)
    {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(time));
    }

    private static String contentTypeOf(String name)
    {
        String type = URLConnection.guessContentTypeFromName(name.toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    private static String extension(String name)
    {
        return FilenameUtils.getExtension(name).toLowerCase();
    }

    private static List<String> concat(List<String> a, List<String> b)
    {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    /** The asset's fields as the file service names them. */
    private static JSONObject describe(Asset asset) throws JSONException
    {
        JSONObject json = new JSONObject().put("id", asset.id).put("name", asset.name).put("content_type", asset.contentType)
                .put("object_type", "file").put("parent_id", asset.parentID).put("size", asset.data.length)
                .put("modified", date(asset.modified)).put("source", SOURCE);
        if (asset.lastAccess > 0)
        {
            json.put("last_access", date(asset.lastAccess));
        }
        for (Map.Entry<String, Object> entry : asset.metadata.entrySet())
        {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    /** The recently used files: last access after $gt, of the content type and sources asked for, newest first. */
    private synchronized CloudServer.Reply search(CloudServer.Request request) throws JSONException
    {
        long retryAfter = (mSearchUnavailableUntil - System.currentTimeMillis() + 999) / 1000;
        if (retryAfter > 0)
        {
            CloudServer.Reply reply = CloudServer.Reply.error(503, "ServiceUnavailable");
            reply.headers.put("Retry-After", String.valueOf(retryAfter));
            return reply;
        }
        JSONObject body = request.json();
        JSONObject q = body.getJSONObject("q");
        long after = q.has("last_access") ? q.getJSONObject("last_access").optLong("$gt", 0) : -1;
        String contentType = q.optString("content_type", null);
        JSONArray sources = body.optJSONArray("sources");
        List<Asset> found = new ArrayList<>();
        for (Asset asset : files(request).values())
        {
            if (asset.lastAccess > after && (contentType == null || contentType.equals(asset.contentType))
                    && (sources == null || sources.toString().contains(JSONObject.quote(SOURCE))))
            {
                found.add(asset);
            }
        }
        found.sort((a, b) -> Long.compare(b.lastAccess, a.lastAccess));
        JSONArray metadata = body.optJSONArray("metadata");
        JSONArray results = new JSONArray();
        for (Asset asset : found.subList(0, Math.min(found.size(), body.optInt("pagesize", 50))))
        {
            JSONObject all = describe(asset);
            JSONObject result = new JSONObject().put("id", asset.id);
            for (int i = 0; metadata != null && i < metadata.length(); i++)
            {
                result.putOpt(metadata.getString(i), all.opt(metadata.getString(i)));
            }
            results.put(result);
        }
        return CloudServer.Reply.ok(new JSONObject().put("results", results));
    }

    /** DELETE of metadata keys, one status a resource; deleting last_access takes a file off the recents. */
    private synchronized CloudServer.Reply batchMetadata(CloudServer.Request request) throws JSONException
    {
        JSONObject body = request.json();
        if (!"DELETE".equals(body.getString("operation")))
        {
            return CloudServer.Reply.error(400, "UnsupportedOperation");
        }
        JSONArray resources = body.getJSONArray("resources");
        JSONArray statuses = new JSONArray();
        for (int i = 0; i < resources.length(); i++)
        {
            Asset asset = asset(request, resources.getJSONObject(i).getString("asset_id"));
            String key = resources.getJSONObject(i).getString("key");
            if (asset == null)
            {
                statuses.put(new JSONObject().put("status", 404));
                continue;
            }
            if (key.equals("last_access"))
            {
                asset.lastAccess = 0;
            }
            else
            {
                asset.metadata.remove(key);
            }
            statuses.put(new JSONObject().put("status", 204));
        }
        return CloudServer.Reply.ok(new JSONObject().put("multistatus", statuses));
    }

    /** Stores the multipart "file" part as the asset's content: a new asset, or a new version. */
    private synchronized CloudServer.Reply upload(CloudServer.Request request, Asset asset) throws JSONException
    {
        if (asset == null)
        {
            return CloudServer.Reply.error(404, "ObjectNotFound");
        }
        String contentType = request.header("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType != null ? contentType : "");
        if (!boundary.find())
        {
            return CloudServer.Reply.error(400, "MissingParameter");
        }
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + boundary.group(1))))
        {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher fileName = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"").matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (fileName.find())
            {
                boolean isNew = asset.data == null;
                if (isNew)
                {
                    asset.name = new String(fileName.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    asset.contentType = contentTypeOf(asset.name);
                    files(request).put(asset.id, asset);
                }
                asset.data = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                asset.modified = now();
                asset.lastAccess = asset.modified;
                return CloudServer.Reply.json(isNew ? 201 : 200, describe(asset));
            }
        }
        return CloudServer.Reply.error(400, "MissingParameter");
    }

    private CloudServer.Reply download(CloudServer.Request request) throws JSONException
    {
        JSONObject user = mServer.getUserOfDownloadToken(request.query.get("download_token"));
        if (user == null)
        {
            return CloudServer.Reply.error(403, "InvalidDownloadToken");
        }
        Asset asset;
        synchronized (this)
        {
            asset = files(user.getString("email")).get(request.params.get(0));
        }
        return asset == null ? CloudServer.Reply.error(404, "ObjectNotFound") : new CloudServer.Reply(200, asset.contentType, asset.data);
    }

    private synchronized CloudServer.Reply getMetadata(CloudServer.Request request) throws JSONException
    {
        Asset asset = asset(request, request.params.get(0));
        Object value = asset != null ? describe(asset).opt(request.params.get(1)) : null;
        return value == null ? CloudServer.Reply.error(404, "ObjectNotFound") : CloudServer.Reply.ok(new JSONObject().put("value", value));
    }

    /** Sets a metadata key; a last_access of -1 means now. */
    private synchronized CloudServer.Reply putMetadata(CloudServer.Request request) throws JSONException
    {
        Asset asset = asset(request, request.params.get(0));
        if (asset == null)
        {
            return CloudServer.Reply.error(404, "ObjectNotFound");
        }
        String key = request.params.get(1);
        Object value = request.json().get("value");
        if (key.equals("last_access"))
        {
            long time = ((Number) value).longValue();
            asset.lastAccess = time == -1 ? now() : time;
        }
        else
        {
            asset.metadata.put(key, value);
        }
        return CloudServer.Reply.ok(new JSONObject());
    }

    /** Moves the file into the root folder; a name already there gets a number, told as renamed_to. */
    private synchronized CloudServer.Reply root(CloudServer.Request request) throws JSONException
    {
        Asset asset = asset(request, request.params.get(0));
        if (asset == null || !request.json().optBoolean("rooted"))
        {
            return CloudServer.Reply.error(asset == null ? 404 : 400, asset == null ? "ObjectNotFound" : "MissingParameter");
        }
        JSONObject reply = new JSONObject();
        if (!ROOT_FOLDER_ID.equals(asset.parentID))
        {
            String name = asset.name;
            for (int n = 1; isNameInRoot(request, name); n++)
            {
                name = FilenameUtils.removeExtension(asset.name) + " (" + n + ")" + (extension(asset.name).isEmpty() ? "" : "." + extension(asset.name));
            }
            if (!name.equals(asset.name))
            {
                asset.name = name;
                reply.put("renamed_to", name);
            }
            asset.parentID = ROOT_FOLDER_ID;
        }
        return CloudServer.Reply.ok(reply);
    }

    private boolean isNameInRoot(CloudServer.Request request, String name) throws JSONException
    {
        for (Asset other : files(request).values())
        {
            if (ROOT_FOLDER_ID.equals(other.parentID) && other.name.equalsIgnoreCase(name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The user's conversions of the service that are left ("remaining"), counted when no paid
     * subscription of the user covers the service (its own, PDFPack, AcrobatStd, or Pro); null
     * when one does.
     */
    private static JSONObject uncoveredConversions(JSONObject user, String subscription, String counter) throws JSONException
    {
        JSONArray subscriptions = user.getJSONArray("subscriptions");
        for (int i = 0; i < subscriptions.length(); i++)
        {
            JSONObject held = subscriptions.getJSONObject(i);
            if (!"Free".equals(held.optString("subscription_level"))
                    && Arrays.asList(subscription, "PDFPack", "AcrobatStd").contains(held.optString("subscription_name")))
            {
                return null;
            }
        }
        JSONObject limits = user.getJSONObject("limits");
        return limits.getJSONObject("acrobat").optBoolean("acrobat_pro") ? null : limits.getJSONObject("conversions").getJSONObject(counter);
    }

    /**
     * The result of a conversion as a new recently used file, in the services' reply form; the
     * conversion uses one of those left when no subscription covers it.
     */
    private CloudServer.Reply converted(CloudServer.Request request, JSONObject conversionsLeft, String name, byte[] data) throws JSONException
    {
        if (conversionsLeft != null)
        {
            conversionsLeft.put("remaining", conversionsLeft.getInt("remaining") - 1);
        }
        String id = addFile(request.user.getString("email"), name, data);
        return CloudServer.Reply.ok(new JSONObject().put("assets", new JSONArray().put(new JSONObject()
                .put("name", name).put("size", data.length).put("asset", new JSONObject().put("source", id)))));
    }

    /**
     * A text file's lines or an image (jpg, png, gif, bmp) into a PDF named after the source;
     * refused beyond the user's quota.
     */
    private synchronized CloudServer.Reply createPDF(CloudServer.Request request) throws JSONException, IOException
    {
        Asset source = asset(request, request.json().getJSONObject("asset").getString("source"));
        if (source == null)
        {
            return CloudServer.Reply.error(404, "ObjectNotFound");
        }
        JSONObject conversionsLeft = uncoveredConversions(request.user, "CreatePDF", "create_pdf_conversions");
        if (conversionsLeft != null && conversionsLeft.getInt("remaining") == 0)
        {
            return CloudServer.Reply.error(403, "CreatePDFQuotaExceeded");
        }
        String extension = extension(source.name);
        if (!TEXT_FORMATS.contains(extension) && !IMAGE_FORMATS.contains(extension))
        {
            return CloudServer.Reply.error(415, "UnsupportedType");
        }
        try (PDDocument document = new PDDocument())
        {
            if (TEXT_FORMATS.contains(extension))
            {
                writeText(document, new String(source.data, StandardCharsets.UTF_8));
            }
            else
            {
                PDImageXObject image = PDImageXObject.createFromByteArray(document, source.data, source.name);
                PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page))
                {
                    content.drawImage(image, 0, 0);
                }
            }
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            document.save(pdf);
            return converted(request, conversionsLeft, FilenameUtils.removeExtension(source.name) + ".pdf", pdf.toByteArray());
        }
        catch (IOException | IllegalArgumentException e)
        {
            return CloudServer.Reply.error(422, "DocumentCorrupted");
        }
    }

    /** The lines on A4 pages in Helvetica, 50 lines a page; characters outside Latin-1 become "?". */
    private static void writeText(PDDocument document, String text) throws IOException
    {
        List<String> lines = new ArrayList<>();
        for (String line : text.replace("\t", "    ").split("\r?\n", -1))
        {
            for (int start = 0; start == 0 || start < line.length(); start += 90)
            {
                lines.add(line.substring(start, Math.min(line.length(), start + 90)).replaceAll("[^\\x20-\\x7e\\xa0-\\xff]", "?"));
            }
        }
        for (int first = 0; first < lines.size(); first += 50)
        {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page))
            {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                content.setLeading(14);
                content.newLineAtOffset(50, 790);
                for (String line : lines.subList(first, Math.min(lines.size(), first + 50)))
                {
                    content.showText(line);
                    content.newLine();
                }
                content.endText();
            }
        }
    }

    /** A PDF's text into a new file of the target format, its text marked with the locale; refused beyond the user's quota. */
    private synchronized CloudServer.Reply exportPDF(CloudServer.Request request) throws JSONException, IOException
    {
        JSONObject body = request.json();
        Asset source = asset(request, body.getJSONObject("asset").getString("source"));
        String format = body.optString("format");
        String locale = body.optString("ocrLang", "en-us");
        if (source == null)
        {
            return CloudServer.Reply.error(404, "ObjectNotFound");
        }
        if (!mTargetFormats.has(format) || !LOCALES.contains(locale.toLowerCase()))
        {
            return CloudServer.Reply.error(400, "MissingParameter");
        }
        JSONObject conversionsLeft = uncoveredConversions(request.user, "ExportPDF", "export_pdf_conversions");
        if (conversionsLeft != null && conversionsLeft.getInt("remaining") == 0)
        {
            return CloudServer.Reply.error(403, "ExportPDFQuotaExceeded");
        }
        String text;
        try (PDDocument document = Loader.loadPDF(source.data))
        {
            text = new PDFTextStripper().getText(document);
        }
        catch (InvalidPasswordException e)
        {
            return CloudServer.Reply.error(400, "SourceIsEncrypted");
        }
        catch (IOException e)
        {
            return CloudServer.Reply.error(422, "DocumentCorrupted");
        }
        String[] lines = text.split("\r?\n");
        byte[] data = format.equals("docx") ? docx(lines, locale) : format.equals("xlsx") ? xlsx(lines) : rtf(lines);
        return converted(request, conversionsLeft, body.optString("name", FilenameUtils.removeExtension(source.name) + "." + format), data);
    }

    private static String xml(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] zip(String... namesAndTexts) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (int i = 0; i < namesAndTexts.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + namesAndTexts[i + 1]).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static final String PACKAGE_NS = "http://schemas.openxmlformats.org/package/2006/";
    private static final String OFFICE_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    private static String relationship(String type, String target)
    {
        return "<Relationships xmlns=\"" + PACKAGE_NS + "relationships\"><Relationship Id=\"rId1\" Type=\"" + OFFICE_NS + "/" + type
                + "\" Target=\"" + target + "\"/></Relationships>";
    }

    private static String contentTypes(String... partsAndTypes)
    {
        StringBuilder types = new StringBuilder("<Types xmlns=\"" + PACKAGE_NS + "content-types\"><Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/><Default Extension=\"xml\" ContentType=\"application/xml\"/>");
        for (int i = 0; i < partsAndTypes.length; i += 2)
        {
            types.append("<Override PartName=\"").append(partsAndTypes[i]).append("\" ContentType=\"application/vnd.openxmlformats-officedocument.")
                    .append(partsAndTypes[i + 1]).append("+xml\"/>");
        }
        return types.append("</Types>").toString();
    }

    /** A Word document: one paragraph a line, each in the locale's language (e.g. de-DE). */
    private static byte[] docx(String[] lines, String locale) throws IOException
    {
        String[] code = locale.split("-");
        String lang = code[0] + (code.length > 1 ? "-" + code[1].toUpperCase() : "");
        StringBuilder document = new StringBuilder("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>");
        for (String line : lines)
        {
            document.append("<w:p><w:r><w:rPr><w:lang w:val=\"").append(lang).append("\"/></w:rPr><w:t xml:space=\"preserve\">")
                    .append(xml(line)).append("</w:t></w:r></w:p>");
        }
        document.append("</w:body></w:document>");
        return zip("[Content_Types].xml", contentTypes("/word/document.xml", "wordprocessingml.document.main"),
                "_rels/.rels", relationship("officeDocument", "word/document.xml"),
                "word/document.xml", document.toString());
    }

    /** An Excel workbook of one sheet: one row a line. */
    private static byte[] xlsx(String[] lines) throws IOException
    {
        String ns = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
        StringBuilder sheet = new StringBuilder("<worksheet xmlns=\"" + ns + "\"><sheetData>");
        for (int i = 0; i < lines.length; i++)
        {
            sheet.append("<row r=\"").append(i + 1).append("\"><c r=\"A").append(i + 1).append("\" t=\"inlineStr\"><is><t>")
                    .append(xml(lines[i])).append("</t></is></c></row>");
        }
        sheet.append("</sheetData></worksheet>");
        return zip("[Content_Types].xml", contentTypes("/xl/workbook.xml", "spreadsheetml.sheet.main", "/xl/worksheets/sheet1.xml", "spreadsheetml.worksheet"),
                "_rels/.rels", relationship("officeDocument", "xl/workbook.xml"),
                "xl/workbook.xml", "<workbook xmlns=\"" + ns + "\" xmlns:r=\"" + OFFICE_NS + "\"><sheets><sheet name=\"Sheet1\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
                "xl/_rels/workbook.xml.rels", relationship("worksheet", "worksheets/sheet1.xml"),
                "xl/worksheets/sheet1.xml", sheet.toString());
    }

    /** Rich text: one paragraph a line, characters beyond ASCII as \\u escapes. */
    private static byte[] rtf(String[] lines)
    {
        StringBuilder rtf = new StringBuilder("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Helvetica;}}\n");
        for (String line : lines)
        {
            for (char c : line.toCharArray())
            {
                if (c == '\\' || c == '{' || c == '}')
                {
                    rtf.append('\\').append(c);
                }
                else if (c > 127)
                {
                    rtf.append("\\u").append((int) (short) c).append('?');
                }
                else
                {
                    rtf.append(c);
                }
            }
            rtf.append("\\par\n");
        }
        return rtf.append("}").toString().getBytes(StandardCharsets.US_ASCII);
    }
}

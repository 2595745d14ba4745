package com.google.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Google Drive v3 and Google Sheets v4 servers, on loopback, for the real client
 * libraries (google-api-services-drive / -sheets) built with Drive.Builder.setRootUrl(getRootUrl()).
 * Files are kept in a folder:
 * - appdata/: the app data folder (space "appDataFolder"); each file is {id} with its metadata in
 *   {id}.json.
 * - drive/: the user's Drive (space "drive"); a file's id is its path below drive/, "root" is drive/.
 * - sheets/{spreadsheetId}.csv: the sheet whose values GET /v4/spreadsheets/{id}/values/{range}
 *   serves, the asked range only (unless setSheetFile names another file; the sheet name is not
 *   checked).
 * Drive calls served: files.list (spaces, q with "modifiedTime >= '...'", "'id' in parents" and
 * mimeType terms, orderBy, pageSize, pageToken), files.create and files.update with resumable or
 * multipart media upload, files.delete, files.get (metadata, or alt=media with Range).
 * Every request is accepted; the token is not checked.
 * Command line: java com.google.standin.StandInServer FOLDER [PORT]
 */
public class StandInServer {
    private static final Pattern MODIFIED_SINCE = Pattern.compile("modifiedTime\\s*>=\\s*'([^']*)'");
    private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)'\\s+in\\s+parents");
    private static final Pattern MIME_TYPE = Pattern.compile("mimeType\\s*=\\s*'([^']*)'");
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final Pattern A1_RANGE = Pattern.compile("([A-Z]*)(\\d*)(?::([A-Z]*)(\\d*))?");

    private final File folder;
    private final HttpServer server;
    private final Map<String, Upload> uploads = new HashMap<>();
    private File sheetFile;

    private static class Upload {
        JsonObject metadata;
        String fileId;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
    }

    private StandInServer(File folder, int port) throws IOException {
        this.folder = folder;
        new File(folder, "appdata").mkdirs();
        new File(folder, "drive").mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server keeping its files in folder; port 0 takes a free port.
     */
    public static StandInServer start(File folder, int port) throws IOException {
        StandInServer standIn = new StandInServer(folder, port);
        standIn.server.start();
        return standIn;
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setSheetFile(File sheetFile) {
        this.sheetFile = sheetFile;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer standIn = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("Stand-in server at " + standIn.getRootUrl() + " keeping files in " + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override;
            String path = exchange.getRequestURI().getRawPath();
            // Query parameters not read below, such as fields, are ignored here, so the full
            // stored metadata comes back, while Drive v3 returns only the asked or default fields.
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new java.util.zip.GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).readAllBytes();

            if (path.startsWith("/upload/drive/v3/files")) {
                handleUpload(exchange, method, idFromPath(path, "/upload/drive/v3/files"), query, body);
            } else if (path.startsWith("/drive/v3/files")) {
                String id = idFromPath(path, "/drive/v3/files");
                if (id == null && method.equals("GET")) {
                    sendJson(exchange, 200, listFiles(query));
                } else if (id != null && method.equals("DELETE")) {
                    deleteFile(id);
                    exchange.sendResponseHeaders(204, -1);
                } else if (id != null && method.equals("GET")) {
                    if ("media".equals(query.get("alt"))) sendMedia(exchange, id);
                    else sendJson(exchange, 200, metadata(id));
                } else if (id != null && method.equals("PATCH")) {
                    sendJson(exchange, 200, saveFile(id, parse(body), null));
                } else {
                    sendJson(exchange, 404, error(404, "Not found"));
                }
            } else if (path.startsWith("/v4/spreadsheets/")) {
                sendJson(exchange, 200, sheetValues(path));
            } else {
                sendJson(exchange, 404, error(404, "Not found"));
            }
        } catch (Exception e) {
            // Any failure answers 500 with reason backendError here, including an unknown file id
            // in get, update or delete, where Drive answers 404 notFound.
            sendJson(exchange, 500, error(500, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    // ---- uploads

    private void handleUpload(HttpExchange exchange, String method, String id, Map<String, String> query, byte[] body)
            throws IOException {
        String uploadType = query.get("uploadType");
        if ("resumable".equals(uploadType) && query.containsKey("upload_id")) {
            Upload upload = uploads.get(query.get("upload_id"));
            upload.content.write(body);
            String range = exchange.getRequestHeaders().getFirst("Content-Range");
            long total = -1;
            if (range != null && range.contains("/") && !range.endsWith("/*"))
                total = Long.parseLong(range.substring(range.indexOf('/') + 1));
            if (total >= 0 && upload.content.size() < total) {
                exchange.getResponseHeaders().add("Range", "bytes=0-" + (upload.content.size() - 1));
                exchange.sendResponseHeaders(308, -1);
                return;
            }
            uploads.remove(query.get("upload_id"));
            sendJson(exchange, 200, saveFile(upload.fileId, upload.metadata, upload.content.toByteArray()));
        } else if ("resumable".equals(uploadType)) {
            Upload upload = new Upload();
            upload.metadata = parse(body);
            upload.fileId = id;
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, upload);
            exchange.getResponseHeaders().add("Location", getRootUrl() + "upload/drive/v3/files"
                    + (id == null ? "" : "/" + id) + "?uploadType=resumable&upload_id=" + uploadId);
            exchange.sendResponseHeaders(200, -1);
        } else if ("multipart".equals(uploadType)) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            List<byte[]> parts = splitMultipart(body, boundary.getBytes(StandardCharsets.ISO_8859_1));
            sendJson(exchange, 200, saveFile(id, parse(parts.get(0)), parts.get(1)));
        } else {
            sendJson(exchange, 200, saveFile(id, new JsonObject(), body));
        }
    }

    private static List<byte[]> splitMultipart(byte[] body, byte[] boundary) {
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, start + boundary.length);
            if (headerEnd < 0 || next < 0) break;
            int from = headerEnd + 4;
            int to = next - 2; // the CRLF before the boundary
            byte[] part = new byte[Math.max(0, to - from)];
            System.arraycopy(body, from, part, 0, part.length);
            parts.add(part);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- app data files

    private File appData(String id) {
        return new File(new File(folder, "appdata"), id);
    }

    private File metaFile(String id) {
        return new File(new File(folder, "appdata"), id + ".json");
    }

    private synchronized JsonObject saveFile(String id, JsonObject changes, byte[] content) throws IOException {
        JsonObject meta;
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            meta = new JsonObject();
            meta.addProperty("id", id);
            meta.addProperty("kind", "drive#file");
            meta.addProperty("mimeType", "application/octet-stream");
        } else if (isDrivePath(id)) {
            // Writes into drive/ are refused here, giving status 500, whereas the Drive API lets
            // the user's own files be updated.
            throw new IOException("The user's Drive is read-only here");
        } else {
            meta = readMeta(id);
        }
        for (Map.Entry<String, JsonElement> change : changes.entrySet())
            meta.add(change.getKey(), change.getValue());
        // A new file with no parents goes to the app data folder here, while Drive places such a
        // file in the user's My Drive.
        if (!meta.has("parents")) {
            JsonArray parents = new JsonArray();
            parents.add("appDataFolder");
            meta.add("parents", parents);
        }
        if (content != null) {
            Files.write(appData(id).toPath(), content);
            meta.addProperty("size", String.valueOf(content.length));
        }
        if (!changes.has("modifiedTime"))
            meta.addProperty("modifiedTime", formatTime(System.currentTimeMillis()));
        Files.write(metaFile(id).toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
        return meta;
    }

    private JsonObject readMeta(String id) throws IOException {
        return parse(Files.readAllBytes(metaFile(id).toPath()));
    }

    private synchronized void deleteFile(String id) throws IOException {
        // A file in drive/ has no metadata file, so deleting it fails here too, unlike Drive.
        if (!metaFile(id).exists()) throw new IOException("File not found: " + id);
        appData(id).delete();
        metaFile(id).delete();
    }

    private JsonObject metadata(String id) throws IOException {
        return isDrivePath(id) ? driveMeta(driveFile(id)) : readMeta(id);
    }

    private void sendMedia(HttpExchange exchange, String id) throws IOException {
        File file = isDrivePath(id) ? driveFile(id) : appData(id);
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            // A suffix range such as bytes=-500 fails to parse here and gives 500, though HTTP
            // servers such as Drive's accept it.
            int from = Integer.parseInt(bounds[0]);
            int to = bounds.length > 1 && !bounds[1].isEmpty() ? Math.min(Integer.parseInt(bounds[1]), data.length - 1) : data.length - 1;
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            exchange.sendResponseHeaders(206, to - from + 1);
            exchange.getResponseBody().write(data, from, to - from + 1);
        } else {
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
        }
    }

    // ---- the user's Drive: the drive/ folder

    private boolean isDrivePath(String id) {
        return id.equals("root") || id.contains("/") || driveFile(id).exists() && !metaFile(id).exists();
    }

    private File driveFile(String id) {
        File root = new File(folder, "drive");
        return id.equals("root") ? root : new File(root, id);
    }

    private JsonObject driveMeta(File file) {
        String rootPath = new File(folder, "drive").getAbsolutePath();
        String id = file.getAbsolutePath().equals(rootPath) ? "root" : file.getAbsolutePath().substring(rootPath.length() + 1);
        JsonObject meta = new JsonObject();
        meta.addProperty("id", id);
        meta.addProperty("name", file.getName());
        meta.addProperty("mimeType", file.isDirectory() ? FOLDER_MIME : mimeOf(file.getName()));
        meta.addProperty("modifiedTime", formatTime(file.lastModified()));
        if (file.isFile()) meta.addProperty("size", String.valueOf(file.length()));
        File parent = file.getParentFile();
        JsonArray parents = new JsonArray();
        parents.add(parent.getAbsolutePath().equals(rootPath) ? "root" : parent.getAbsolutePath().substring(rootPath.length() + 1));
        meta.add("parents", parents);
        return meta;
    }

    private static String mimeOf(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (lower.endsWith(".xls")) return "application/vnd.ms-excel";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    // ---- files.list

    private JsonObject listFiles(Map<String, String> query) throws IOException {
        String spaces = query.getOrDefault("spaces", "drive");
        // Only the modifiedTime bound, the mimeType terms and, for the user's Drive, the first "in
        // parents" term of q are read. All mimeType terms count as alternatives whatever joins
        // them, and other terms, such as name or trashed conditions, are ignored here, unlike
        // Drive, which filters on them.
        String q = query.getOrDefault("q", "");
        List<JsonObject> files = new ArrayList<>();
        if (spaces.contains("appDataFolder")) {
            File[] metas = new File(folder, "appdata").listFiles((dir, name) -> name.endsWith(".json"));
            if (metas != null)
                for (File meta : metas) files.add(parse(Files.readAllBytes(meta.toPath())));
        } else {
            Matcher parent = IN_PARENTS.matcher(q);
            File dir = driveFile(parent.find() ? parent.group(1) : "root");
            File[] children = dir.listFiles();
            if (children != null)
                for (File child : children) files.add(driveMeta(child));
        }

        Matcher since = MODIFIED_SINCE.matcher(q);
        if (since.find()) {
            long from = parseTime(since.group(1));
            files.removeIf(file -> parseTime(file.get("modifiedTime").getAsString()) < from);
        }
        List<String> mimeTypes = new ArrayList<>();
        Matcher mime = MIME_TYPE.matcher(q);
        while (mime.find()) mimeTypes.add(mime.group(1));
        if (!mimeTypes.isEmpty())
            files.removeIf(file -> !mimeTypes.contains(file.get("mimeType").getAsString()));

        String orderBy = query.get("orderBy");
        if (orderBy != null) files.sort(comparator(orderBy));

        int offset = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        JsonObject result = new JsonObject();
        JsonArray page = new JsonArray();
        for (int i = offset; i < files.size() && i < offset + pageSize; i++) page.add(files.get(i));
        result.addProperty("kind", "drive#fileList");
        if (offset + pageSize < files.size()) result.addProperty("nextPageToken", String.valueOf(offset + pageSize));
        result.add("files", page);
        return result;
    }

    private static Comparator<JsonObject> comparator(String orderBy) {
        Comparator<JsonObject> result = null;
        for (String term : orderBy.split(",")) {
            String[] words = term.trim().split("\\s+");
            Comparator<JsonObject> one;
            switch (words[0]) {
                case "modifiedTime":
                    one = Comparator.comparingLong(file -> parseTime(file.get("modifiedTime").getAsString()));
                    break;
                case "folder":
                    one = Comparator.comparing(file -> !FOLDER_MIME.equals(file.get("mimeType").getAsString()));
                    break;
                default:
                    one = Comparator.comparing(file -> file.has(words[0]) ? file.get(words[0]).getAsString() : "");
                    break;
            }
            if (words.length > 1 && words[1].equalsIgnoreCase("desc")) one = one.reversed();
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    // ---- Sheets values

    private JsonObject sheetValues(String path) throws IOException {
        // /v4/spreadsheets/{id}/values/{range}
        String[] parts = path.split("/");
        String id = URLDecoder.decode(parts[3], "UTF-8");
        String range = parts.length > 5 ? URLDecoder.decode(parts[5], "UTF-8") : "";
        File file = sheetFile != null ? sheetFile : new File(new File(folder, "sheets"), id + ".csv");
        // The range in A1 notation, after an optional "Sheet!": a cell (A3), rows (3:7), columns
        // (A:C) or a block (B2:D4); a missing bound is open. As on the real server, empty cells
        // at a row's end and empty rows at the end are left out, and no values when none is left.
        Matcher a1 = A1_RANGE.matcher(range.substring(range.lastIndexOf('!') + 1).toUpperCase(Locale.ROOT));
        if (!a1.matches()) throw new IOException("Unable to parse range: " + range);
        boolean pair = a1.group(3) != null;
        int fromColumn = column(a1.group(1), 0), fromRow = a1.group(2).isEmpty() ? 1 : Integer.parseInt(a1.group(2));
        int toColumn = pair ? column(a1.group(3), Integer.MAX_VALUE) : column(a1.group(1), Integer.MAX_VALUE);
        int toRow = pair ? (a1.group(4).isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(a1.group(4)))
                : a1.group(2).isEmpty() ? Integer.MAX_VALUE : fromRow;
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        JsonArray rows = new JsonArray();
        int lastFilled = 0;
        for (int r = fromRow; r <= Math.min(toRow, lines.size()); r++) {
            List<String> cells = splitCsv(lines.get(r - 1));
            int end = Math.min(cells.size() - 1, toColumn);
            while (end >= fromColumn && cells.get(end).isEmpty()) end--;
            JsonArray row = new JsonArray();
            for (int c = fromColumn; c <= end; c++) row.add(cells.get(c));
            rows.add(row);
            if (row.size() > 0) lastFilled = rows.size();
        }
        while (rows.size() > lastFilled) rows.remove(rows.size() - 1);
        JsonObject result = new JsonObject();
        // The range comes back as asked, not as the sheet-qualified range the Sheets API reports.
        result.addProperty("range", range);
        result.addProperty("majorDimension", "ROWS");
        if (rows.size() > 0) result.add("values", rows);
        return result;
    }

    /** The 0-based index of a column's letters (A = 0, AA = 26), or open when there are none. */
    private static int column(String letters, int open) {
        if (letters.isEmpty()) return open;
        int index = 0;
        for (char ch : letters.toCharArray()) index = index * 26 + ch - 'A' + 1;
        return index - 1;
    }

    private static List<String> splitCsv(String line) {
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quoted) {
                if (ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (ch == '"') quoted = false;
                else cell.append(ch);
            } else if (ch == '"') quoted = true;
            else if (ch == ',') {
                cells.add(cell.toString());
                cell.setLength(0);
            } else cell.append(ch);
        }
        cells.add(cell.toString());
        return cells;
    }

    // ---- helpers

    private static String idFromPath(String path, String prefix) {
        String rest = path.substring(prefix.length());
        if (rest.startsWith("/")) rest = rest.substring(1);
        try {
            return rest.isEmpty() ? null : URLDecoder.decode(rest, "UTF-8");
        } catch (IOException e) {
            return rest;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static JsonObject parse(byte[] json) {
        if (json == null || json.length == 0) return new JsonObject();
        JsonElement element = JsonParser.parseString(new String(json, StandardCharsets.UTF_8));
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject reason = new JsonObject();
        reason.addProperty("reason", code == 404 ? "notFound" : "backendError");
        reason.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(reason);
        error.add("errors", errors);
        JsonObject result = new JsonObject();
        result.add("error", error);
        return result;
    }

    private static SimpleDateFormat rfc3339() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String formatTime(long millis) {
        return rfc3339().format(new Date(millis));
    }

    private static long parseTime(String value) {
        return com.google.api.client.util.DateTime.parseRfc3339(value).getValue();
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
    }
}

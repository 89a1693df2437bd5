package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the cloud sync server (the app's apiUrl setting + "json.php", and "csv/app_params.csv" under the same
 * root), which cannot be had here. A small working server on 127.0.0.1, written from the app's callers (CloudRequest,
 * MultiPartJSONRequest, SmartURLStream, the sync/tasks classes, SyncStrategy, CloudService): it keeps cloud accounts
 * and their synced rows in memory and answers the JSON API over zipped request and reply bodies.
 * <ul>
 * <li>Request: POST, HTTP Basic api user, body a zip whose entries hold newline-separated JSON: the params object,
 * then partials ({"local_changes":{table:[rows]}} or {"record_cemetery":[{table_name,uid}]}), then "eof".</li>
 * <li>Reply: a zip with one entry: the result object ("result":"OK" on success, else "error_code", "message",
 * "user_message"), then partials ({"cloud_changes":{table:[rows]}}), then "eof".</li>
 * <li>Sync rules: every accepted upload is one new account revision; an upload is accepted only when the client's
 * ax_cloud is the head revision, otherwise the reply carries the missing rows and the head so that the client applies
 * them and uploads again; a deleted row travels as a record_cemetery row.</li>
 * </ul>
 */
public class SyncServer {
    public static final String API_USER = "api";
    public static final String API_PASSWORD = "YOUR_API_PASSWORD";
    public static final int API_LEVEL = 5;
    private static final String ROOT = "/sync/5.0/";

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> appParams = new LinkedHashMap<String, String>();
    private final List<String[]> outbox = new ArrayList<String[]>();
    private int loginCounter;

    /** A cloud account: its owner's sign-in data, its sign-ins (tokens), devices, and its synced rows by revision. */
    static class Account {
        String uid, login, name, email, password, guestPassword, preferences;
        int api = API_LEVEL;
        boolean deleted, archived;
        long head;
        final Map<String, Token> tokens = new LinkedHashMap<String, Token>(); // by session_id
        final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>(); // by session_id
        final Map<String, Map<String, Row>> tables = new LinkedHashMap<String, Map<String, Row>>();

        Token token(String authToken) {
            for (Token t : tokens.values())
                if (t.value.equals(authToken))
                    return t;
            return null;
        }
    }

    static class Token {
        final String value = UUID.randomUUID().toString();
        final boolean isOwner;

        Token(boolean isOwner) {
            this.isOwner = isOwner;
        }
    }

    /** A synced row: its latest values and the revision that wrote them; a deleted row is kept as a tombstone. */
    static class Row {
        JSONObject values = new JSONObject();
        long revision;
        boolean deleted;
    }

    static class ApiError extends Exception {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public SyncServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(ROOT + "json.php", this::handleJson);
        server.createContext(ROOT + "csv/app_params.csv", this::handleAppParams);
        String root = apiUrl();
        appParams.put("tutorial_video_url", root + "help/tutorial/video");
        appParams.put("tutorial_read_url", root + "help/tutorial");
        appParams.put("whatsnew_video_url", root + "help/whatsnew/video");
        appParams.put("whatsnew_read_url", root + "help/whatsnew");
        appParams.put("adamazon_probability", "0");
    }

    public SyncServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The API root the app's apiUrl setting points at. */
    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
    }

    /** Sets a value of the app params CSV that the server hands out. */
    public synchronized void setAppParam(String key, String value) {
        appParams.put(key, value);
    }

    /** The password-restore mails the server would have sent: {to, login} each. */
    public synchronized List<String[]> outbox() {
        return new ArrayList<String[]>(outbox);
    }

    /** The live rows of a table of the account with this login or e-mail, as the server keeps them. */
    public synchronized List<JSONObject> rows(String login, String table) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (Account a : byLogin(login))
            if (a.tables.get(table) != null)
                for (Row r : a.tables.get(table).values())
                    if (!r.deleted)
                        result.add(r.values);
        return result;
    }

    /** Whether a live (not deleted) cloud account has this login or e-mail. */
    public synchronized boolean hasAccount(String login) {
        return !byLogin(login).isEmpty();
    }

    /** Deletes the account with this login or e-mail, as its owner does from another device. */
    public synchronized void deleteAccount(String login) {
        for (Account a : byLogin(login)) {
            a.deleted = true;
            a.tokens.clear();
            a.devices.clear();
        }
    }

    /** How many devices are signed in to the live account with this login or e-mail. */
    public synchronized int signIns(String login) {
        int count = 0;
        for (Account a : byLogin(login))
            count += a.tokens.size();
        return count;
    }

    // ---------------------------------------------------------------- HTTP

    private boolean isAuthorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.trim().startsWith("Basic "))
            return false;
        String credentials = new String(Base64.getDecoder().decode(header.trim().substring(6).trim()), StandardCharsets.UTF_8);
        return credentials.equals(API_USER + ":" + API_PASSWORD);
    }

    private void handleAppParams(HttpExchange exchange) throws IOException {
        try {
            if (!isAuthorized(exchange)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"sync\"");
                StandIns.send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder csv = new StringBuilder();
            synchronized (this) {
                for (Map.Entry<String, String> p : appParams.entrySet())
                    csv.append(p.getKey()).append(',').append(p.getValue()).append('\n');
            }
            StandIns.send(exchange, 200, "text/csv", csv.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void handleJson(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                StandIns.send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!isAuthorized(exchange)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"sync\"");
                StandIns.send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            List<JSONObject> lines = readZippedLines(exchange.getRequestBody());
            if (lines.isEmpty()) {
                StandIns.send(exchange, 400, "text/plain", "empty request".getBytes(StandardCharsets.UTF_8));
                return;
            }
            long started = System.nanoTime();
            List<JSONObject> reply = new ArrayList<JSONObject>();
            JSONObject result = new JSONObject();
            reply.add(result);
            try {
                synchronized (this) {
                    call(lines.get(0), lines.subList(1, lines.size()), result, reply);
                }
                result.put("result", "OK");
            } catch (ApiError e) {
                putError(result, e.code, e.getMessage());
            }
            result.put("timing", (System.nanoTime() - started) / 1e9);
            StandIns.send(exchange, 200, "application/zip", zip(reply));
        } catch (JSONException e) {
            StandIns.send(exchange, 400, "text/plain", ("bad JSON: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void putError(JSONObject result, String code, String message) {
        try {
            result.put("result", "ERROR");
            result.put("message", message);
            result.put("user_message", message);
            if (code != null)
                result.put("error_code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads every entry of the zipped body as newline-separated JSON lines, up to "eof"; blank lines are skipped. */
    private static List<JSONObject> readZippedLines(InputStream body) throws IOException, JSONException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ZipInputStream zip = new ZipInputStream(body);
        byte[] buf = new byte[8192];
        while (zip.getNextEntry() != null)
            for (int n; (n = zip.read(buf)) > 0; )
                text.write(buf, 0, n);
        List<JSONObject> lines = new ArrayList<JSONObject>();
        for (String line : new String(text.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            if (line.equals("eof"))
                break;
            if (!line.isEmpty())
                lines.add(new JSONObject(line));
        }
        return lines;
    }

    private static byte[] zip(List<JSONObject> lines) throws IOException {
        StringBuilder text = new StringBuilder();
        for (JSONObject line : lines)
            text.append(line.toString()).append('\n');
        text.append("eof\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("response.txt"));
        zip.write(text.toString().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- API methods

    private void call(JSONObject params, List<JSONObject> partials, JSONObject result, List<JSONObject> reply) throws ApiError, JSONException {
        String method = params.optString("methodName");
        if (params.optInt("apiVersion") != API_LEVEL)
            throw new ApiError("need_app_update", "This version of the app cannot talk to the cloud.");
        String session = params.optString("session_id");
        switch (method) {
            case "create_account":
                createAccount(params, session, result);
                break;
            case "account_signin":
                signIn(params, session, result);
                break;
            case "account_signout": {
                Account account = account(params);
                account.tokens.remove(session);
                account.devices.remove(session);
                break;
            }
            case "delete_account": {
                Account account = account(params);
                Token token = account.token(params.optString("auth_token"));
                if (token == null)
                    throw new ApiError("needsignin", "Please sign in again.");
                if (!token.isOwner)
                    throw new ApiError(null, "Only the owner can delete this account.");
                account.deleted = true;
                account.tokens.clear();
                account.devices.clear();
                break;
            }
            case "account_status":
                accountStatus(params, result);
                break;
            case "restore_password":
                restorePassword(params, result);
                break;
            case "register_device":
                registerDevice(params, session, result);
                break;
            case "account_archive":
                account(params).archived = "1".equals(params.optString("is_archive"));
                break;
            case "sync_changes":
                syncChanges(params, partials, session, result, reply);
                break;
            case "get_record_count": {
                long count = 0;
                for (Map<String, Row> rows : account(params).tables.values())
                    for (Row r : rows.values())
                        if (!r.deleted)
                            count++;
                result.put("count", count);
                break;
            }
            case "downgrade_account":
                account(params).api = API_LEVEL - 1;
                break;
            default:
                throw new ApiError(null, "Unknown method: " + method);
        }
    }

    /** The live account the params name by account_uid. */
    private Account account(JSONObject params) throws ApiError {
        Account account = accounts.get(params.optString("account_uid"));
        if (account == null || account.deleted)
            throw new ApiError("noaccount", "This account was deleted from the cloud.");
        return account;
    }

    private List<Account> byLogin(String login) {
        List<Account> result = new ArrayList<Account>();
        for (Account a : accounts.values())
            if (!a.deleted && !login.isEmpty() && (login.equalsIgnoreCase(a.login) || login.equalsIgnoreCase(a.email)))
                result.add(a);
        return result;
    }

    private static boolean isPassword(String value) {
        return value != null && !value.isEmpty() && !value.equals("n/a") && !value.equals("null");
    }

    private void createAccount(JSONObject params, String session, JSONObject result) throws ApiError, JSONException {
        String email = params.optString("email", "").trim();
        if (!email.isEmpty() && !byLogin(email).isEmpty())
            throw new ApiError(null, "An account with this e-mail already exists.");
        Account account = new Account();
        account.uid = UUID.randomUUID().toString();
        account.login = email.isEmpty() ? "user" + (++loginCounter) : email;
        account.name = params.optString("name");
        account.email = email;
        account.password = isPassword(params.optString("password", null)) ? params.optString("password") : null;
        accounts.put(account.uid, account);
        Token token = new Token(true);
        account.tokens.put(session, token);
        JSONObject device = params.optJSONObject("device");
        if (device != null)
            account.devices.put(session, device);
        result.put("account", accountJson(account, token));
    }

    private static JSONObject accountJson(Account account, Token token) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uid", account.uid);
        json.put("name", account.name);
        json.put("login", account.login);
        json.put("email", account.email);
        json.put("auth_token", token.value);
        json.put("is_owner", token.isOwner ? "1" : "0");
        return json;
    }

    private void signIn(JSONObject params, String session, JSONObject result) throws ApiError, JSONException {
        String login = params.optString("login", "").trim();
        String password = params.optString("password");
        String onlyUid = params.optString("account_uid", "");
        JSONArray current = new JSONArray();
        JSONArray obsolete = new JSONArray();
        for (Account account : byLogin(login)) {
            if (!onlyUid.isEmpty() && !onlyUid.equals(account.uid))
                continue;
            boolean owner = password.equals(account.password);
            if (!owner && !password.equals(account.guestPassword))
                continue;
            if (account.api < API_LEVEL) {
                obsolete.put(new JSONObject().put("uid", account.uid));
                continue;
            }
            Token token = new Token(owner);
            account.tokens.put(session, token);
            JSONObject device = params.optJSONObject("device");
            if (device != null)
                account.devices.put(session, device);
            current.put(accountJson(account, token));
        }
        if (current.length() == 0 && obsolete.length() == 0)
            throw new ApiError(null, "Wrong login or password.");
        result.put("accounts", current);
        result.put("obsolete_accounts", obsolete);
    }

    private void accountStatus(JSONObject params, JSONObject result) throws ApiError, JSONException {
        Account account;
        if (params.has("account_uid")) {
            account = account(params);
        } else {
            List<Account> found = byLogin(params.optString("login", "").trim());
            if (found.isEmpty())
                throw new ApiError("noaccount", "There is no account with this login.");
            account = found.get(0);
        }
        result.put("account_uid", account.uid);
        result.put("api", account.api);
    }

    private void restorePassword(JSONObject params, JSONObject result) throws ApiError, JSONException {
        String login = params.optString("login", "").trim();
        List<Account> found = byLogin(login);
        if (found.isEmpty())
            throw new ApiError("noaccount", "There is no account with this login or e-mail.");
        if ("0".equals(params.optString("no_email")))
            for (Account a : found)
                if (a.email != null && !a.email.isEmpty())
                    outbox.add(new String[]{a.email, a.login});
        result.put("found_count", found.size());
    }

    private void registerDevice(JSONObject params, String session, JSONObject result) throws ApiError, JSONException {
        Account account = account(params);
        String operation = params.optString("operation");
        JSONObject device = params.optJSONObject("device");
        if (operation.equals("add") && device != null)
            account.devices.put(session, device);
        else if (operation.equals("remove"))
            account.devices.remove(session);
        else if (!operation.equals("test"))
            throw new ApiError(null, "Unknown operation: " + operation);
        JSONArray devices = new JSONArray();
        for (JSONObject d : account.devices.values())
            devices.put(d);
        result.put("devices", devices);
    }

    // ---------------------------------------------------------------- sync

    private void syncChanges(JSONObject params, List<JSONObject> partials, String session, JSONObject result, List<JSONObject> reply)
            throws ApiError, JSONException {
        Account account = account(params);
        Token token = account.token(params.optString("auth_token"));
        if (token == null)
            throw new ApiError("needsignin", "Please sign in to this account again.");
        boolean force = params.optBoolean("is_force_sync");
        if (account.api < API_LEVEL) {
            if (!(force && token.isOwner))
                throw new ApiError("upgradecloud", "This account needs to be upgraded on the cloud.");
            account.api = API_LEVEL;
        }
        JSONObject device = params.optJSONObject("device");
        if (device != null) {
            account.devices.put(session, device);
            result.put("is_registered", true);
        }

        long axCloud = parseLong(params.optString("ax_cloud"));
        long localRev = parseLong(params.optString("local_rev"));
        boolean upload = params.optBoolean("is_apply_changes");
        boolean sendRecords = !params.optBoolean("is_dont_send_records");

        if (upload && axCloud == account.head) {
            applyUpload(account, partials, token);
            result.put("changes_accepted", "1");
            result.put("changes_size", 0);
            result.put("ax_cloud", account.head);
            result.put("ax_local", localRev);
            return;
        }
        result.put("changes_accepted", "0");
        result.put("ax_local", parseLong(params.optString("ax_local")));
        if (!sendRecords) {
            result.put("changes_size", 0);
            result.put("ax_cloud", axCloud);
            return;
        }
        JSONObject changes = new JSONObject();
        int size = collectChanges(account, axCloud, changes);
        result.put("changes_size", size);
        result.put("ax_cloud", account.head);
        if (size > 0)
            reply.add(new JSONObject().put("cloud_changes", changes));
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Stores an upload as one new revision of the account. */
    private void applyUpload(Account account, List<JSONObject> partials, Token token) throws JSONException {
        long revision = account.head + 1;
        boolean changed = false;
        for (JSONObject partial : partials) {
            JSONObject local = partial.optJSONObject("local_changes");
            if (local != null) {
                for (Iterator<String> it = local.keys(); it.hasNext(); ) {
                    String table = it.next();
                    JSONArray rows = local.optJSONArray(table);
                    for (int i = 0; rows != null && i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        if (table.equals("accounts"))
                            row = updateAccountRow(account, row, token);
                        store(account, table, row, revision);
                        changed = true;
                    }
                }
            }
            JSONArray cemetery = partial.optJSONArray("record_cemetery");
            for (int i = 0; cemetery != null && i < cemetery.length(); i++) {
                JSONObject dead = cemetery.getJSONObject(i);
                Row row = rowOf(account, dead.optString("table_name"), dead.optString("uid"));
                row.deleted = true;
                row.values = new JSONObject().put("uid", dead.optString("uid"));
                row.revision = revision;
                changed = true;
            }
        }
        if (changed)
            account.head = revision;
    }

    /** The owner's account row carries the account's name, e-mail, passwords and preferences. */
    private JSONObject updateAccountRow(Account account, JSONObject row, Token token) throws JSONException {
        if (row.has("name"))
            account.name = row.optString("name");
        if (token.isOwner) {
            if (row.has("email") && !row.isNull("email"))
                account.email = row.optString("email").trim();
            if (isPassword(row.optString("password", null)))
                account.password = row.optString("password");
            if (isPassword(row.optString("guest_password", null)))
                account.guestPassword = row.optString("guest_password");
        }
        if (row.has("preferences"))
            account.preferences = row.optString("preferences");
        JSONObject shared = new JSONObject();
        shared.put("uid", account.uid);
        shared.put("name", account.name);
        shared.put("email", account.email);
        if (account.preferences != null)
            shared.put("preferences", account.preferences);
        return shared;
    }

    private static Row rowOf(Account account, String table, String uid) {
        Map<String, Row> rows = account.tables.get(table);
        if (rows == null)
            account.tables.put(table, rows = new LinkedHashMap<String, Row>());
        Row row = rows.get(uid);
        if (row == null)
            rows.put(uid, row = new Row());
        return row;
    }

    private static void store(Account account, String table, JSONObject values, long revision) throws JSONException {
        Row row = rowOf(account, table, values.optString("uid"));
        if (row.deleted)
            row.values = new JSONObject();
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String field = it.next();
            row.values.put(field, values.get(field));
        }
        row.deleted = false;
        row.revision = revision;
    }

    /** Every row written after the client's ax_cloud: live rows by table, deleted ones as record_cemetery rows. */
    private static int collectChanges(Account account, long axCloud, JSONObject changes) throws JSONException {
        int size = 0;
        JSONArray cemetery = new JSONArray();
        for (Map.Entry<String, Map<String, Row>> table : account.tables.entrySet()) {
            JSONArray rows = new JSONArray();
            for (Map.Entry<String, Row> entry : table.getValue().entrySet()) {
                Row row = entry.getValue();
                if (row.revision <= axCloud)
                    continue;
                if (row.deleted)
                    cemetery.put(new JSONObject().put("table_name", table.getKey()).put("uid", entry.getKey()));
                else
                    rows.put(row.values);
                size++;
            }
            if (rows.length() > 0)
                changes.put(table.getKey(), rows);
        }
        if (cemetery.length() > 0)
            changes.put("record_cemetery", cemetery);
        return size;
    }
}

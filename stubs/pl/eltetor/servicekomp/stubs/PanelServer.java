/*
 * Stand-in for the repair shop's web panel (its /mobile/<action> API), for runs and tests on this
 * machine: an HTTPS server on 127.0.0.1 with a certificate made at start, its data kept and
 * changed in memory. The panel operator's side is approve(pin) and assign(order, device), or the
 * lines "approve PIN" and "assign ORDER" on standard input when run by main.
 */
package pl.eltetor.servicekomp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request to /as_panel/mobile/<action> must be a POST; parse splits its multipart body into
 * text fields and file parts, and the X-ServiceKomp-Device header is looked up in devices to find
 * the technician. answer then runs under the server's lock, so requests and the synchronized
 * operator methods change the shared maps one at a time. Sign-in goes claim, then approve by the
 * operator, then pair, which hands over the device token once and drops the claim, while login
 * issues a token straight from a password. Every other action needs a known token whose technician
 * is not suspended. repair, labor, part and return bump the order's stamp and refuse a request
 * carrying an older stamp with 409, as status does with previous_status and part and adjust do
 * with the expected stock quantity. Any exception thrown while answering, such as a number that
 * fails to parse, comes back as 400 with its message in JSON.
 */
public final class PanelServer {
    static final String PASSWORD = "changeit";
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final SSLContext context;
    private final KeyStore store = KeyStore.getInstance("PKCS12");
    private HttpsServer updates;
    public final File keystore;
    /** Technicians: login → password. */
    final Map<String, String> users = new HashMap<>();
    /** Device token → technician login. */
    final Map<String, String> devices = new HashMap<>();
    /** Sign-in QR keys issued by the panel, key → technician login. */
    final Map<String, String> keys = new HashMap<>();
    /** Pending claims: claim → {pin, user, device once approved}. */
    final Map<String, Map<String, String>> claims = new HashMap<>();
    public final Map<String, JSONObject> orders = new LinkedHashMap<>();
    final JSONObject statuses = new JSONObject(), types = new JSONObject();
    final JSONArray statusOrder = new JSONArray();
    /** Assignment inbox entries and inbox channel per device token. */
    final Map<String, JSONArray> inbox = new HashMap<>();
    final Map<String, String> channels = new HashMap<>();
    /** Technicians whose access the operator suspended. */
    final java.util.Set<String> suspended = new java.util.HashSet<>();
    /** Work data per order id, photo bytes per photo id, work timers per technician and order. */
    final Map<String, JSONObject> work = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, long[]> timers = new HashMap<>();
    /** Customer codes by name and phone; the services offered at intake. */
    final Map<String, String> customers = new HashMap<>();
    final JSONArray services = new JSONArray();
    /** Stock items. */
    public final JSONArray stock = new JSONArray();
    long events;
    boolean labels = true;
    /** Label printer settings of the panel: label size in mm, printer model and print density. */
    int labelWidth = 50, labelHeight = 30, density = 3;
    String printerModel = "b3s";

    public PanelServer(int port) throws Exception {
        keystore = File.createTempFile("panel", ".p12");
        keystore.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "panel", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost,dns:updates.example",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        try (InputStream in = new FileInputStream(keystore)) { store.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD.toCharArray());
        context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        seed();
        server.start();
    }

    /**
     * Makes the JVM trust this server's certificate, as a run or test of the app needs: by the
     * trust store properties, and for HTTPS connections whose default factory was already made.
     */
    public void trust() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "https://127.0.0.1:" + port() + "/as_panel"; }

    public void stop() { server.stop(0); if (updates != null) updates.stop(0); }

    /**
     * Also serves the update source (https://updates.example/_uAPK/, name mapped to this machine)
     * on port 443: release.json describing the newest APK in dir (its code in dir/code), and the APK.
     */
    public void serveUpdates(File dir) throws IOException {
        updates = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        updates.setHttpsConfigurator(new HttpsConfigurator(context));
        updates.createContext("/_uAPK/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(7);
            File[] apks = dir.listFiles((d, n) -> n.endsWith(".apk"));
            byte[] body = null;
            try {
                if (apks != null && apks.length == 1 && name.equals("release.json")) {
                    byte[] apk = java.nio.file.Files.readAllBytes(apks[0].toPath());
                    StringBuilder sha = new StringBuilder();
                    for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
                    body = new JSONObject().put("code", Integer.parseInt(new String(java.nio.file.Files.readAllBytes(
                                    new File(dir, "code").toPath()), StandardCharsets.UTF_8).trim()))
                            .put("apk", apks[0].getName()).put("bytes", apk.length).put("sha256", sha.toString())
                            .toString().getBytes(StandardCharsets.UTF_8);
                } else if (apks != null && apks.length == 1 && name.equals(apks[0].getName()))
                    body = java.nio.file.Files.readAllBytes(apks[0].toPath());
            } catch (Exception e) { body = null; }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
        });
        updates.start();
    }

    private void seed() throws JSONException {
        users.put("tech", "secret");
        for (String[] s : new String[][]{{"new", "New"}, {"diagnosis", "Diagnosis"}, {"repair", "In repair"}, {"ready", "Ready"}}) {
            statuses.put(s[0], s[1]); statusOrder.put(s[0]);
        }
        types.put("laptop", "Laptop"); types.put("console", "Console");
        services.put(new JSONObject().put("id", "1").put("name", "Diagnosis").put("cents", 5000))
                .put(new JSONObject().put("id", "2").put("name", "Cleaning").put("cents", 12000))
                .put(new JSONObject().put("id", "3").put("name", "Board repair").put("cents", 0));
        order("laptop", "Lenovo", "ThinkPad T14", "Anna Nowak", "Does not charge", "SN1001", "new", 0, "tech");
        order("console", "Sony", "PlayStation 5", "Jan Kowalski", "No picture", "SN2002", "repair", 1, "tech");
        order("laptop", "Dell", "XPS 13", "Ewa Lis", "Broken hinge", "SN3003", "diagnosis", 0, "");
        String[] names = {"RAM DDR4 8GB", "SSD 512GB", "Thermal paste", "HDMI port", "CPU fan", "Battery 3-cell",
                "Charger 65W", "Keyboard PL", "Hinge set", "Screen 14in", "SATA cable", "Screw kit"};
        for (int i = 0; i < names.length; i++)
            stock.put(new JSONObject().put("id", String.valueOf(i + 1)).put("name", names[i]).put("index_number", "P-" + (100 + i))
                    .put("location", "A" + (i % 4 + 1)).put("ean", String.valueOf(5900000000000L + i))
                    .put("quantity", i % 5).put("sell_price", String.valueOf(20 + 10 * i)));
        for (int i = 4; i <= 12; i++)
            order("laptop", "HP", "ProBook " + i, "Customer " + i, "Slow", "SN" + (4000 + i), "ready", 0, "");
    }

    public synchronized JSONObject order(String type, String brand, String model, String customer, String issue,
            String serial, String status, int express, String assigned) throws JSONException {
        String id = String.valueOf(orders.size() + 1);
        JSONObject order = new JSONObject().put("id", id).put("public_number", "SK/" + (100 + orders.size() + 1))
                .put("device_type", type).put("device_brand", brand).put("device_model", model)
                .put("customer_name", customer).put("customer_phone", "500600700").put("issue_description", issue)
                .put("device_serial", serial).put("status", status).put("is_express", express)
                .put("assigned", assigned).put("photo_count", 0).put("created_at", "2026-12-01 10:00")
                .put("stamp", "1");
        orders.put(id, order);
        return order;
    }

    /** Operator: shows a sign-in QR for a technician; returns the QR's text. */
    public synchronized String signInCode(String user) {
        String key = hex(24);
        keys.put(key, user);
        return url() + "#pair=" + key;
    }

    /** Operator: approves the phone showing this PIN. */
    public synchronized boolean approve(String pin) {
        for (Map<String, String> claim : claims.values())
            if (claim.get("pin").equals(pin) && !claim.containsKey("device")) {
                String device = hex(32);
                devices.put(device, claim.get("user"));
                claim.put("device", device);
                return true;
            }
        return false;
    }

    /** Operator: turns equipment labels on or off in the panel's settings. */
    public synchronized void labels(boolean enabled) { labels = enabled; }

    /** Operator: suspends a technician's access; the panel then refuses their phones with 403. */
    public synchronized void suspend(String user) { suspended.add(user); }

    /** Operator: assigns an order to every device of its technician and puts it in their inbox. */
    public synchronized void assign(String id, String user) throws JSONException {
        orders.get(id).put("assigned", user);
        for (Map.Entry<String, String> device : devices.entrySet())
            if (device.getValue().equals(user))
                inbox.computeIfAbsent(device.getKey(), k -> new JSONArray())
                        .put(new JSONObject().put("event", ++events).put("id", id));
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format("%02x", b));
        return out.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith("/as_panel/mobile/") || !"POST".equals(exchange.getRequestMethod())) {
                code = 404; reply = "{\"error\":\"Not found\"}";
            } else {
                Map<String, String> fields = new HashMap<>();
                List<byte[]> files = new ArrayList<>();
                parse(exchange, fields, files);
                String device = exchange.getRequestHeaders().getFirst("X-ServiceKomp-Device");
                JSONObject answer;
                synchronized (this) { answer = answer(path.substring(17), devices.get(device), device, fields, files); }
                if (answer.has("status_code")) code = (int) answer.remove("status_code");
                reply = answer.toString();
            }
        } catch (Exception e) {
            code = 400; reply = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("status_code", code).put("error", message);
    }

    /** The reply to one action; user is null for an unknown device. */
    JSONObject answer(String action, String user, String device, Map<String, String> in, List<byte[]> files) throws JSONException {
        switch (action) {
            case "claim": {
                String owner = keys.remove(in.getOrDefault("key", ""));
                if (owner == null) return fail(403, "This sign-in code is not valid any more.");
                String claim = hex(16), pin = String.format("%06d", random.nextInt(1_000_000));
                Map<String, String> entry = new HashMap<>();
                entry.put("pin", pin); entry.put("user", owner);
                claims.put(claim, entry);
                return new JSONObject().put("claim", claim).put("pin", pin);
            }
            case "pair": {
                Map<String, String> claim = claims.get(in.getOrDefault("claim", ""));
                if (claim == null) return fail(403, "Pairing expired.");
                if (!claim.containsKey("device")) return new JSONObject().put("pending", true);
                claims.remove(in.get("claim"));
                return new JSONObject().put("device", claim.get("device"));
            }
            case "login": {
                String name = in.getOrDefault("username", "");
                if (!in.getOrDefault("password", "").equals(users.get(name))) return fail(403, "Wrong login or password.");
                String token = hex(32);
                devices.put(token, name);
                return new JSONObject().put("device", token);
            }
            default:
                break;
        }
        if (user == null) return fail(401, "Unknown device.");
        if (suspended.contains(user)) return fail(403, "Access suspended.");
        switch (action) {
            case "logout":
                devices.remove(device); inbox.remove(device); channels.remove(device);
                return new JSONObject().put("ok", true);
            case "ping":
                return watch(new JSONObject().put("ok", true), device, in);
            case "orders":
                return watch(list(user, in), device, in);
            case "order": {
                JSONObject order = orders.get(in.getOrDefault("id", ""));
                if (order == null) return fail(404, "No such order.");
                if ("1".equals(in.get("assigned_only")) && !user.equals(order.optString("assigned")))
                    return fail(404, "Order is not assigned to you.");
                return detail(order);
            }
            case "inventory":
                return inventory(in);
            case "intake": {
                if (!types.has(in.getOrDefault("device_type", "")) || in.getOrDefault("name", "").isEmpty()
                        || in.getOrDefault("description", "").isEmpty() || !"1".equals(in.get("consent_data")))
                    return fail(400, "Required fields are missing.");
                JSONObject order = order(in.get("device_type"), in.getOrDefault("brand", ""), in.getOrDefault("model", ""),
                        in.get("name"), in.get("description"), in.getOrDefault("serial", ""), "new",
                        "1".equals(in.get("is_express")) ? 1 : 0, user);
                for (String key : new String[]{"phone", "email", "accessories", "agreed_cost", "prepaid_amount"})
                    order.put(key.equals("phone") || key.equals("email") ? "customer_" + key : key.equals("accessories") ? "device_accessories" : key,
                            in.getOrDefault(key, ""));
                String code = customers.computeIfAbsent(in.get("name") + "/" + in.getOrDefault("phone", ""),
                        k -> "K" + (1000 + customers.size() + 1));
                work("photos", user, order, Map.of("caption", "", "visible", "0"), files);
                return new JSONObject().put("id", order.getString("id")).put("number", order.getString("public_number"))
                        .put("code", code).put("photos", files.size())
                        .put("missed", files.size() < Integer.parseInt(in.getOrDefault("intake_photo_count", "0")))
                        .put("labels_enabled", labels);
            }
            case "adjust": {
                JSONObject item = item(in.getOrDefault("item", ""));
                if (item == null) return fail(404, "No such item.");
                if (!item.getString("quantity").equals(in.get("expected"))) return fail(409, "The stock changed. Reload it.");
                item.put("quantity", Integer.parseInt(in.getOrDefault("quantity", "")));
                return inventory(new HashMap<>());
            }
            case "status": {
                JSONObject order = orders.get(in.getOrDefault("id", ""));
                if (order == null) return fail(404, "No such order.");
                if (!order.getString("status").equals(in.get("previous_status")))
                    return fail(409, "The status was changed by someone else.");
                if (!statuses.has(in.getOrDefault("status", ""))) return fail(400, "Unknown status.");
                order.put("status", in.get("status"));
                history(order, in.get("status"), in.getOrDefault("note", ""));
                return detail(order);
            }
            default: {
                JSONObject order = orders.get(in.getOrDefault("id", ""));
                JSONObject reply = order == null ? null : work(action, user, order, in, files);
                if (reply != null) return reply;
                return fail(404, order == null ? "No such order." : "Unknown action " + action + ".");
            }
        }
    }

    private void history(JSONObject order, String status, String note) throws JSONException {
        JSONArray history = order.optJSONArray("history");
        if (history == null) order.put("history", history = new JSONArray());
        history.put(new JSONObject().put("created_at", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '))
                .put("status", status).put("note", note));
    }

    /** Work data of an order, made empty on first use. */
    private JSONObject work(String id) throws JSONException {
        if (!work.containsKey(id)) work.put(id, new JSONObject().put("service_notes", "").put("work_done", "")
                .put("delivery_notes", "").put("labor_cost", 0).put("parts", new JSONArray()).put("photos", new JSONArray()));
        return work.get(id);
    }

    /** Seconds worked on an order by a technician, and whether the timer runs. */
    private long[] timer(String user, String id) { return timers.computeIfAbsent(user + "/" + id, k -> new long[2]); }

    private static long seconds(long[] timer) {
        return timer[0] + (timer[1] > 0 ? (System.currentTimeMillis() - timer[1]) / 1000 : 0);
    }

    /** The workshop reply: notes, timer, history, photos and costs of one order. */
    private JSONObject workshop(String user, JSONObject order) throws JSONException {
        JSONObject work = work(order.getString("id"));
        long[] timer = timer(user, order.getString("id"));
        double parts = 0;
        JSONArray list = work.getJSONArray("parts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject part = list.getJSONObject(i);
            if (part.optInt("is_warranty") == 0) parts += part.getDouble("sell_price") * part.getInt("quantity");
        }
        double labor = work.getDouble("labor_cost"), total = parts + labor;
        JSONObject reply = new JSONObject().put("stamp", order.getString("stamp")).put("running", timer[1] > 0)
                .put("elapsed", seconds(timer)).put("history", order.optJSONArray("history") == null ? new JSONArray() : order.getJSONArray("history"))
                .put("tech_details", new JSONObject().put("device_serial", order.getString("device_serial"))
                        .put("device_type", order.getString("device_type")).toString())
                .put("inventory", true).put("is_warranty_labor", 0)
                .put("costs", new JSONObject().put("parts", parts).put("labor", labor).put("shipping", 0).put("cod", 0)
                        .put("total", total).put("due", total - order.optDouble("prepaid_amount", 0)));
        for (String key : new String[]{"service_notes", "work_done", "delivery_notes", "labor_cost", "parts", "photos"})
            reply.put(key, work.get(key));
        return reply;
    }

    /** Marks a change of an order's work data, so a reply holding the old stamp is refused. */
    private static void touch(JSONObject order) throws JSONException {
        order.put("stamp", String.valueOf(Long.parseLong(order.getString("stamp")) + 1));
    }

    private JSONObject item(String id) {
        for (int i = 0; i < stock.length(); i++)
            if (stock.optJSONObject(i).optString("id").equals(id)) return stock.optJSONObject(i);
        return null;
    }

    /** Replies to the workshop actions of one order; null for an action that is none of them. */
    private JSONObject work(String action, String user, JSONObject order, Map<String, String> in, List<byte[]> files)
            throws JSONException {
        String id = order.getString("id");
        JSONObject work = work(id);
        boolean stale = !order.getString("stamp").equals(in.get("stamp"));
        switch (action) {
            case "workshop":
                return workshop(user, order);
            case "timer": {
                long[] timer = timer(user, id);
                if ("start".equals(in.get("op")) && timer[1] == 0) {
                    for (Map.Entry<String, long[]> other : timers.entrySet())
                        if (other.getKey().startsWith(user + "/") && other.getValue()[1] > 0) {
                            other.getValue()[0] = seconds(other.getValue()); other.getValue()[1] = 0;
                        }
                    timer[1] = System.currentTimeMillis();
                } else if ("pause".equals(in.get("op")) && timer[1] > 0) {
                    timer[0] = seconds(timer); timer[1] = 0;
                }
                return workshop(user, order);
            }
            case "repair":
                if (stale) return fail(409, "The order was changed by someone else. Reload it.");
                for (String key : new String[]{"work_done", "service_notes", "delivery_notes"}) work.put(key, in.getOrDefault(key, ""));
                touch(order);
                return workshop(user, order);
            case "photos": {
                JSONArray photos = work.getJSONArray("photos");
                for (byte[] file : files) {
                    String photo = String.valueOf(images.size() + 1);
                    images.put(photo, file);
                    photos.put(new JSONObject().put("id", photo).put("description", in.getOrDefault("caption", ""))
                            .put("visible_to_client", "1".equals(in.get("visible")) ? 1 : 0));
                }
                order.put("photo_count", photos.length());
                return new JSONObject().put("saved", files.size());
            }
            case "print": {
                String kind = in.getOrDefault("kind", "");
                if (kind.equals("label")) {
                    if (!labels) return fail(409, "Equipment labels are turned off in the panel.");
                    return new JSONObject().put("png", java.util.Base64.getEncoder().encodeToString(label(order)))
                            .put("width", labelWidth).put("height", labelHeight).put("printer_model", printerModel)
                            .put("density", density);
                }
                if (!kind.equals("pps") && !kind.equals("pws")) return fail(400, "Unknown document.");
                String title = (kind.equals("pps") ? "Intake report " : "Handover report ") + order.getString("public_number");
                return new JSONObject().put("pdf", java.util.Base64.getEncoder().encodeToString(pdf(title,
                        order.getString("customer_name") + " - " + order.getString("device_brand") + " " + order.getString("device_model"))));
            }
            case "image": {
                JSONArray photos = work.getJSONArray("photos");
                for (int i = 0; i < photos.length(); i++)
                    if (photos.getJSONObject(i).getString("id").equals(in.get("photo")))
                        return new JSONObject().put("jpg", java.util.Base64.getEncoder().encodeToString(images.get(in.get("photo"))));
                return fail(404, "No such photo.");
            }
            case "labor":
                if (stale) return fail(409, "The order was changed by someone else. Reload it.");
                work.put("labor_cost", Double.parseDouble(in.getOrDefault("amount", "").replace(',', '.')));
                touch(order);
                return workshop(user, order);
            case "return": {
                if (stale) return fail(409, "The order was changed by someone else. Reload it.");
                JSONArray parts = work.getJSONArray("parts"), kept = new JSONArray();
                for (int i = 0; i < parts.length(); i++) {
                    JSONObject part = parts.getJSONObject(i);
                    if (!part.getString("id").equals(in.get("part"))) { kept.put(part); continue; }
                    JSONObject item = item(part.getString("magazine_item_id"));
                    if (item != null) item.put("quantity", item.getInt("quantity") + part.getInt("quantity"));
                }
                if (kept.length() == parts.length()) return fail(404, "No such part.");
                work.put("parts", kept);
                touch(order);
                return workshop(user, order);
            }
            case "part": {
                if (stale) return fail(409, "The order was changed by someone else. Reload it.");
                JSONObject item = item(in.getOrDefault("item", ""));
                if (item == null) return fail(404, "No such item.");
                int quantity = Integer.parseInt(in.getOrDefault("quantity", "0"));
                if (!item.getString("quantity").equals(in.get("expected"))) return fail(409, "The stock changed. Reload it.");
                if (quantity <= 0 || quantity > item.getInt("quantity")) return fail(400, "Not enough in stock.");
                item.put("quantity", item.getInt("quantity") - quantity);
                work.getJSONArray("parts").put(new JSONObject().put("id", String.valueOf(++events)).put("name", item.getString("name"))
                        .put("quantity", quantity).put("sell_price", Double.parseDouble(in.getOrDefault("price", item.getString("sell_price"))))
                        .put("is_warranty", 0).put("magazine_item_id", item.getInt("id")));
                touch(order);
                return workshop(user, order);
            }
            default:
                return null;
        }
    }

    /** A one-page A4 PDF with two lines of text. */
    static byte[] pdf(String title, String line) {
        String text = "BT /F1 18 Tf 72 760 Td (" + escape(title) + ") Tj 0 -30 Td /F1 12 Tf (" + escape(line) + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String escape(String text) {
        return text.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /**
     * The equipment label as a PNG at 8 dots per mm: a frame and one bar per bit of each character
     * of the order number, black on white.
     */
    byte[] label(JSONObject order) throws JSONException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(labelWidth * 8, labelHeight * 8,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(java.awt.Color.BLACK);
        g.fillRect(8, 8, image.getWidth() - 16, 6);
        g.fillRect(8, image.getHeight() - 14, image.getWidth() - 16, 6);
        int x = 24;
        for (char c : order.getString("public_number").toCharArray())
            for (int bit = 7; bit >= 0; bit--, x += 4) if ((c >> bit & 1) == 1) g.fillRect(x, 40, 3, image.getHeight() - 80);
        g.dispose();
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /** One page of stock items matching search, or low on stock. */
    private JSONObject inventory(Map<String, String> in) throws JSONException {
        String search = in.getOrDefault("search", "").trim().toLowerCase();
        int page = Integer.parseInt(in.getOrDefault("page", "0")), size = 10;
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < stock.length(); i++) {
            JSONObject item = stock.getJSONObject(i);
            if ("1".equals(in.get("low")) && item.getInt("quantity") > 2) continue;
            if (!search.isEmpty() && !(item.getString("name") + " " + item.getString("index_number") + " " + item.getString("location")
                    + " " + item.getString("ean")).toLowerCase().contains(search)) continue;
            found.add(item);
        }
        JSONArray items = new JSONArray();
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) items.put(found.get(i));
        return new JSONObject().put("items", items).put("more", found.size() > (page + 1) * size).put("adjust", true);
    }

    private JSONObject detail(JSONObject order) throws JSONException {
        return new JSONObject().put("order", order).put("statuses", statuses).put("types", types)
                .put("status_order", statusOrder).put("labels_enabled", labels);
    }

    private JSONObject watch(JSONObject reply, String device, Map<String, String> in) throws JSONException {
        reply.put("labels_enabled", labels);
        if ("1".equals(in.get("watch")))
            reply.put("inbox", new JSONObject().put("channel", channels.computeIfAbsent(device, k -> hex(32)))
                    .put("entries", inbox.getOrDefault(device, new JSONArray())));
        return reply;
    }

    private JSONObject list(String user, Map<String, String> in) throws JSONException {
        String filter = in.getOrDefault("filter", ""), search = in.getOrDefault("search", "").trim().toLowerCase();
        int page = Integer.parseInt(in.getOrDefault("page", "0")), size = 10;
        List<JSONObject> found = new ArrayList<>();
        JSONObject counts = new JSONObject().put("mine", 0).put("express", 0), groups = new JSONObject();
        boolean exact = false;
        for (JSONObject order : orders.values()) {
            boolean mine = user.equals(order.optString("assigned")), express = order.optInt("is_express") == 1;
            if (mine) counts.put("mine", counts.optInt("mine") + 1);
            if (express) counts.put("express", counts.optInt("express") + 1);
            groups.put(order.getString("status"), groups.optInt(order.getString("status")) + 1);
            if (filter.equals("mine") && !mine || filter.equals("express") && !express
                    || statuses.has(filter) && !order.getString("status").equals(filter)) continue;
            if (!search.isEmpty()) {
                boolean same = order.getString("public_number").equalsIgnoreCase(search)
                        || order.getString("device_serial").equalsIgnoreCase(search);
                if (same && !exact) { exact = true; found.clear(); }
                if (exact ? !same : !(order.toString().toLowerCase().contains(search))) continue;
            }
            found.add(order);
        }
        JSONArray items = new JSONArray();
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) items.put(found.get(i));
        return new JSONObject().put("orders", items).put("more", found.size() > (page + 1) * size).put("exact", exact)
                .put("services", services).put("company", "Example Workshop").put("name", user).put("statuses", statuses).put("types", types)
                .put("status_order", statusOrder)
                .put("dashboard", new JSONObject().put("counts", counts).put("groups", groups).put("inventory", true));
    }

    /** Reads a multipart/form-data body: text fields into fields, file parts into files. */
    private static void parse(HttpExchange exchange, Map<String, String> fields, List<byte[]> files) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) return;
        byte[] mark = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, mark, 0);
        while (at >= 0) {
            int start = at + mark.length;
            if (start + 2 > body.length || body[start] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, mark, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            int name = head.indexOf("name=\"");
            String key = head.substring(name + 6, head.indexOf('"', name + 6));
            if (head.contains("filename=")) files.add(value);
            else fields.put(key, new String(value, StandardCharsets.UTF_8));
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Runs the stand-in: prints its address and a sign-in code, then takes operator lines. */
    public static void main(String[] args) throws Exception {
        PanelServer panel = new PanelServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        if (args.length > 1) panel.serveUpdates(new File(args[1]));
        System.out.println("Panel: " + panel.url() + "  (certificate: " + panel.keystore + ", password " + PASSWORD + ")");
        System.out.println("Sign-in QR for tech: " + panel.signInCode("tech"));
        System.out.println("Password sign-in: tech / secret. Commands: approve PIN, assign ORDER, suspend, code");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("approve") && words.length > 1) System.out.println(panel.approve(words[1]) ? "approved" : "no such PIN");
            else if (words[0].equals("assign") && words.length > 1) { panel.assign(words[1], "tech"); System.out.println("assigned"); }
            else if (words[0].equals("suspend")) { panel.suspend("tech"); System.out.println("suspended"); }
            else if (words[0].equals("code")) System.out.println(panel.signInCode("tech"));
        }
    }
}

// Stand-in for the store86 shop backend server, written for this project: a JDK HttpServer on 127.0.0.1 that serves
// the JSON API that the app's service requests use, from stubs/backend/catalogue.json plus in-memory state, and placeholder images and pages.
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

public final class BackendServer {
    /** An error reply: the status code and {"message": ...}. */
    static final class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    /** A request: its decoded query (plus form fields of a POST) and the Device-Id header. */
    static final class Req {
        final Map<String, String> q;
        final String deviceHeader;
        Req(Map<String, String> q, String deviceHeader) { this.q = q; this.deviceHeader = deviceHeader; }

        String get(String key) { return q.get(key); }

        String need(String key) {
            String v = q.get(key);
            if (v == null || v.trim().isEmpty()) throw new ApiError(400, "Missing " + key);
            return v.trim();
        }

        int num(String key, int fallback) {
            String v = q.get(key);
            if (v == null || v.trim().isEmpty()) return fallback;
            try { return Integer.parseInt(v.trim()); }
            catch (NumberFormatException e) { throw new ApiError(400, "Bad " + key + ": " + v); }
        }

        int needNum(String key) { need(key); return num(key, 0); }

        String deviceId() {
            if (deviceHeader == null || deviceHeader.trim().isEmpty()) throw new ApiError(400, "Missing Device-Id");
            return deviceHeader.trim();
        }
    }

    interface Route { JSONObject handle(Req r) throws Exception; }

    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private final HttpServer http;
    private final Catalogue cat;
    private final Store store;
    private final String base;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private BackendServer(HttpServer http, Path catalogueFile) throws Exception {
        this.http = http;
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        cat = new Catalogue(catalogueFile, base);
        store = new Store(cat);
        addRoutes();
        http.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "backend-stand-in"); t.setDaemon(true); return t; }));
        http.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1:port with stubs/backend/catalogue.json (or -Dbackend.catalogue=path).
     *  A busy port or a bad catalogue throws UncheckedIOException. */
    public static BackendServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        HttpServer http = null;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            BackendServer server = new BackendServer(http, Paths.get(System.getProperty("backend.catalogue", "stubs/backend/catalogue.json")));
            http.start();
            return server;
        } catch (Exception e) {
            if (http != null) http.stop(0);
            throw new UncheckedIOException(e instanceof IOException ? (IOException) e : new IOException("Cannot load the catalogue: " + e, e));
        }
    }

    /** Clears all per-device state and orders and restores the stock levels. */
    public synchronized void reset() { store.reset(); }

    public String baseUrl() { return base; }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println("store86 backend stand-in at " + server.baseUrl());
        Thread.currentThread().join();
    }

    private void addRoutes() {
        Store s = store;
        routes.put("init", r -> s.init(r.deviceHeader != null && !r.deviceHeader.trim().isEmpty() ? r.deviceHeader.trim()
                : r.need("mac_id")));
        routes.put("analytics", r -> cat.root.getJSONObject("analytics"));
        routes.put("banners", r -> cat.banners(r.get("type")));
        routes.put("home/products", r -> cat.homeProducts(r.get("cursor"), r.num("size", 10)));
        routes.put("config", r -> cat.root.getJSONObject("config"));
        routes.put("menus", r -> cat.menus(r.get("type")));
        routes.put("categories", r -> cat.categoriesTree());
        routes.put("collections", r -> cat.collections("collections", "custom_collection", r.num("page", 1)));
        routes.put("pages", r -> cat.collections("smart_collections", "smart_collection", r.num("page", 1)));
        routes.put("wishlist", r -> s.wishlist(dev(r)));
        routes.put("wishlist/toggle", r -> s.toggleWish(dev(r), r.need("product_id")));
        routes.put("wishlist/sync", r -> s.syncWishlist(dev(r), r.get("product_ids")));
        routes.put("sort_options", r -> new JSONObject().put("options", cat.root.getJSONArray("sort_options")));
        routes.put("products", r -> cat.categoryProducts(r.need("category"), r.get("cursor"), r.get("order"), r.get("filter")));
        routes.put("product", r -> cat.productJson(cat.product(r.need("id"))));
        routes.put("product/description", r -> cat.description(r.need("id")));
        routes.put("search", r -> cat.search(r.get("q"), r.num("page", 1)));
        routes.put("enquiry", r -> s.enquiry(dev(r), r.q));
        routes.put("cart", r -> s.cart(dev(r)));
        routes.put("cart/add", r -> s.addToCart(dev(r), r.need("product_id"), r.need("variant_id"), r.num("quantity", 1)));
        routes.put("cart/update", r -> s.updateCart(dev(r), r.need("line_id"), r.needNum("quantity")));
        routes.put("cart/delete", r -> s.deleteFromCart(dev(r), r.need("line_id")));
        routes.put("cart/totals", r -> s.totals(dev(r)));
        routes.put("cart/validate", r -> s.validate(dev(r)));
        routes.put("coupon/apply", r -> s.applyCoupon(dev(r), r.need("code")));
        routes.put("coupon", r -> s.currentCoupon(dev(r)));
        routes.put("coupon/remove", r -> s.removeCoupon(dev(r)));
        routes.put("login", r -> s.login(dev(r), r.get("email"), r.get("password"), "true".equalsIgnoreCase(r.get("guest"))));
        routes.put("login/status", r -> s.loginStatus(dev(r)));
        routes.put("logout", r -> s.logout(dev(r)));
        routes.put("reset", r -> s.resetDevice(r.deviceId()));
        routes.put("addresses", r -> s.addresses(dev(r)));
        routes.put("addresses/add", r -> s.addAddress(dev(r), r.q));
        routes.put("orders/create", r -> s.createOrder(r.deviceId(), dev(r), r.need("address_id")));
        routes.put("orders", r -> s.orders(dev(r)));
        routes.put("cashback", r -> s.cashback(dev(r)));
        routes.put("exception", r -> s.reportException(r.q));
    }

    private Store.Device dev(Req r) { return store.device(r.deviceId()); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            if (ex.getRequestMethod().equals("POST"))
                q.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            reply = route(path, new Req(q, ex.getRequestHeaders().getFirst("Device-Id")), ex);
        } catch (ApiError e) {
            reply = message(e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = message(500, "Server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
    }

    private Reply route(String path, Req r, HttpExchange ex) throws Exception {
        if (path.startsWith("images/")) return image(path.substring(7));
        if (path.startsWith("pages/")) {
            String page = cat.root.getJSONObject("pages").optString(path.substring(6), null);
            return page == null ? html(404, "Not found", "<p>No such page.</p>") : html(200, path.substring(6), page);
        }
        if (path.startsWith("products/")) return productPage(path.substring(9));
        if (path.equals("account")) return html(200, "My account", "<h1>My account</h1><p>Sign in with your store86 account to see your orders and addresses.</p>");
        if (path.equals("checkout") || path.equals("checkout/done")) {
            synchronized (this) { return checkout(path.equals("checkout/done"), r.get("order")); }
        }
        Route route = routes.get(path);
        if (route == null) throw new ApiError(404, "Not found");
        JSONObject app = cat.root.getJSONObject("app");
        if (!app.getString("id").equals(ex.getRequestHeaders().getFirst("App-Id"))
                || !app.getString("key").equals(ex.getRequestHeaders().getFirst("Api-Key")))
            throw new ApiError(401, "Unknown app");
        synchronized (this) { return json(200, route.handle(r)); }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try { out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8")); }
            catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) { throw new ApiError(400, "Bad query: " + pair); }
        }
        return out;
    }

    private static Reply message(int status, String message) {
        return new Reply(status, "application/json; charset=utf-8", ("{\"message\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply html(int status, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body style=\"font-family:sans-serif\">" + body + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    // ---- images and pages ----

    /** A 300x300 PNG of one colour, picked from the image name. */
    private Reply image(String file) throws IOException {
        if (!file.matches("[A-Za-z0-9_-]+\\.png")) return html(404, "Not found", "<p>No such image.</p>");
        byte[] png = images.get(file);
        if (png == null) {
            BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((file.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
            for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
            images.put(file, png);
        }
        return new Reply(200, "image/png", png);
    }

    private Reply productPage(String id) throws Exception {
        JSONObject p = cat.products.get(id);
        if (p == null) return html(404, "Not found", "<p>Product not found.</p>");
        return html(200, p.getString("title"), String.format("<h1>%s</h1><img src=\"%simages/%s.png\" width=\"300\"><p>From $%.2f</p>%s",
                esc(p.getString("title")), base, p.getJSONArray("images").getString(0), Catalogue.minPrice(p), p.getString("description")));
    }

    private Reply checkout(boolean done, String orderId) throws Exception {
        Store.Order o;
        try { o = done ? store.pay(orderId) : store.order(orderId); }
        catch (ApiError e) { return html(404, "Checkout", "<h1>Order not found</h1>"); }
        String table = "<table>" + store.orderLines(o) + "</table>" + String.format("<p><b>Total: $%.2f</b></p>", o.amount);
        if (done) return html(200, "Thank you", "<h1>Thank you</h1><p>Your order " + o.id + " is paid.</p>" + table);
        String action = o.status.equals("paid") ? "<p>This order is already paid.</p>"
                : "<p><a id=\"pay\" href=\"" + base + "checkout/done?order=" + o.id + "\">Pay</a></p>";
        return html(200, "Checkout", "<h1>Order " + o.id + "</h1>" + table + action);
    }
}

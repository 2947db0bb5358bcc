// Stand-in for the store86 shop backend, written for this project: the in-memory per-device state (wishlist, cart,
// login, coupon, addresses, enquiries) and the orders, with the cart, coupon, checkout and account endpoints.
package backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    static final class Line {
        final String id, productId, variantId;
        int quantity;
        Line(String id, String productId, String variantId, int quantity) throws JSONException {
            this.id = id; this.productId = productId; this.variantId = variantId; this.quantity = quantity;
        }
    }

    static final class Device {
        final List<String> wishlist = new ArrayList<>();
        final List<Line> cart = new ArrayList<>();
        final List<JSONObject> addresses = new ArrayList<>();
        final List<JSONObject> enquiries = new ArrayList<>();
        final List<String> orders = new ArrayList<>();
        int lineSeq, addressSeq;
        boolean loggedIn, guest;
        String email = "", coupon;
    }

    static final class Order {
        String id, device, status = "pending", date;
        double amount;
        List<Line> lines = new ArrayList<>();
    }

    private final Catalogue cat;
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<JSONObject> exceptions = new ArrayList<>();
    private int orderSeq = 5001;

    Store(Catalogue cat) { this.cat = cat; }

    /** Forgets every device and order and restores the catalogue's stock levels. */
    void reset() { devices.clear(); orders.clear(); exceptions.clear(); orderSeq = 5001; cat.resetStock(); }

    Device device(String id) { return devices.computeIfAbsent(id, k -> new Device()); }

    JSONObject resetDevice(String id) { devices.remove(id); return new JSONObject(); }

    // ---- init / login ----

    JSONObject init(String deviceId) throws JSONException {
        Device d = device(deviceId);
        JSONObject out = new JSONObject(cat.root.getJSONObject("init").toString());
        return out.put("user_id", d.loggedIn && !d.guest ? customer(d.email).getString("id") : "");
    }

    private JSONObject customer(String email) throws JSONException {
        for (JSONObject c : Catalogue.list(cat.root.getJSONArray("customers")))
            if (c.getString("email").equalsIgnoreCase(email == null ? "" : email.trim())) return c;
        return null;
    }

    JSONObject login(Device d, String email, String password, boolean guest) throws JSONException {
        if (guest) {
            d.loggedIn = true; d.guest = true; d.email = "";
            return new JSONObject().put("logged_in", true).put("guest", true);
        }
        JSONObject c = customer(email);
        if (c == null || !c.getString("password").equals(password)) throw new BackendServer.ApiError(401, "Wrong email or password");
        d.loggedIn = true; d.guest = false; d.email = c.getString("email");
        return new JSONObject().put("logged_in", true).put("email", d.email);
    }

    JSONObject loginStatus(Device d) throws JSONException {
        JSONObject out = new JSONObject().put("logged_in", d.loggedIn);
        if (d.loggedIn) out.put("guest", d.guest).put("email", d.email);
        return out;
    }

    JSONObject logout(Device d) throws JSONException {
        d.loggedIn = false; d.guest = false; d.email = "";
        return new JSONObject().put("logged_in", false);
    }

    // ---- wishlist ----

    JSONObject wishlist(Device d) throws JSONException {
        List<JSONObject> ps = new ArrayList<>();
        for (String id : d.wishlist) ps.add(cat.products.get(id));
        return new JSONObject().put("products", cat.productsJson(ps));
    }

    JSONObject toggleWish(Device d, String productId) throws JSONException {
        cat.product(productId);
        if (!d.wishlist.remove(productId)) d.wishlist.add(productId);
        return wishlist(d);
    }

    JSONObject syncWishlist(Device d, String ids) throws JSONException {
        d.wishlist.clear();
        for (String id : (ids == null ? "" : ids).split(","))
            if (cat.products.containsKey(id.trim()) && !d.wishlist.contains(id.trim())) d.wishlist.add(id.trim());
        return wishlist(d);
    }

    // ---- enquiry ----

    JSONObject enquiry(Device d, Map<String, String> q) throws JSONException {
        JSONObject p = cat.product(q.get("product_id"));
        String option = q.getOrDefault("option_id", "");
        if (!option.isEmpty() && !p.getString("id").equals(cat.variantProduct.get(option)))
            throw new BackendServer.ApiError(404, "Variant not found");
        if (q.getOrDefault("name", "").trim().isEmpty() || !q.getOrDefault("email", "").contains("@"))
            throw new BackendServer.ApiError(400, "Please give your name and a valid email");
        d.enquiries.add(new JSONObject(q));
        return new JSONObject().put("status", "ok");
    }

    // ---- exception reports of the app ----

    JSONObject reportException(Map<String, String> q) throws JSONException {
        exceptions.add(new JSONObject(q));
        return new JSONObject().put("status", "ok");
    }

    // ---- cart ----

    private JSONObject lineJson(Line l) throws JSONException {
        return new JSONObject().put("id", l.id).put("product", cat.productJson(cat.products.get(l.productId)))
                .put("variant_id", l.variantId).put("quantity", l.quantity)
                .put("out_of_stock", cat.tracked(l.variantId) && cat.stock(l.variantId) <= 0);
    }

    JSONObject cart(Device d) throws JSONException {
        JSONArray items = new JSONArray();
        for (Line l : d.cart) items.put(lineJson(l));
        return new JSONObject().put("items", items);
    }

    /** 409 unless the variant can supply the quantity. */
    private void checkStock(String variantId, int quantity) throws JSONException {
        if (!cat.tracked(variantId) || quantity <= cat.stock(variantId)) return;
        int left = cat.stock(variantId);
        throw new BackendServer.ApiError(409, left <= 0 ? cat.variantLabel(variantId) + " is out of stock"
                : "Only " + left + " left of " + cat.variantLabel(variantId));
    }

    private Line line(Device d, String lineId) throws JSONException {
        for (Line l : d.cart) if (l.id.equals(lineId)) return l;
        throw new BackendServer.ApiError(404, "Cart item not found");
    }

    JSONObject addToCart(Device d, String productId, String variantId, int quantity) throws JSONException {
        JSONObject p = cat.product(productId);
        if (variantId == null || !productId.equals(cat.variantProduct.get(variantId))) throw new BackendServer.ApiError(404, "Variant not found");
        if (quantity < 1) throw new BackendServer.ApiError(400, "Quantity must be at least 1");
        if (p.optBoolean("enquiry")) throw new BackendServer.ApiError(409, p.getString("title") + " is available on enquiry only");
        Line existing = null;
        for (Line l : d.cart) if (l.variantId.equals(variantId)) existing = l;
        checkStock(variantId, quantity + (existing == null ? 0 : existing.quantity));
        if (existing != null) existing.quantity += quantity;
        else d.cart.add(new Line("line-" + (++d.lineSeq), productId, variantId, quantity));
        return cart(d).put("message", "Added to cart");
    }

    JSONObject updateCart(Device d, String lineId, int quantity) throws JSONException {
        Line l = line(d, lineId);
        if (quantity <= 0) return deleteFromCart(d, lineId);
        checkStock(l.variantId, quantity);
        l.quantity = quantity;
        return cart(d).put("message", "Cart updated");
    }

    JSONObject deleteFromCart(Device d, String lineId) throws JSONException {
        d.cart.remove(line(d, lineId));
        return cart(d).put("message", "Removed from cart");
    }

    JSONObject validate(Device d) throws JSONException {
        JSONArray bad = new JSONArray();
        for (Line l : d.cart) {
            if (!cat.tracked(l.variantId) || l.quantity <= cat.stock(l.variantId)) continue;
            int left = cat.stock(l.variantId);
            bad.put(lineJson(l).put("validation_messages", new JSONArray().put(left <= 0 ? "Out of stock" : "Only " + left + " left")));
        }
        return new JSONObject().put("valid", bad.length() == 0).put("items", bad);
    }

    // ---- coupon and totals ----

    /** How a coupon applies to the device's cart now. */
    private static final class CouponCheck {
        boolean ok, partial;
        double discount;
        String success = "", failure = "";
    }

    private JSONObject coupon(String code) throws JSONException {
        for (JSONObject c : Catalogue.list(cat.root.getJSONArray("coupons")))
            if (c.getString("code").equalsIgnoreCase(code == null ? "" : code.trim())) return c;
        return null;
    }

    private double price(Line l) throws JSONException { return cat.variants.get(l.variantId).getDouble("price") * l.quantity; }

    private double shipping(Line l) throws JSONException {
        JSONObject p = cat.products.get(l.productId);
        return p.optBoolean("shipping_required", true) ? p.optDouble("shipping_charge", Catalogue.DEFAULT_SHIPPING) * l.quantity : 0;
    }

    private CouponCheck check(Device d, JSONObject c) throws JSONException {
        CouponCheck r = new CouponCheck();
        double subtotal = 0, eligible = 0, eligibleShipping = 0;
        List<String> excluded = new ArrayList<>();
        int count = 0;
        for (Line l : d.cart) {
            subtotal += price(l);
            String only = c.optString("category", "");
            if (only.isEmpty() || cat.productsIn(only).contains(cat.products.get(l.productId))) {
                eligible += price(l); eligibleShipping += shipping(l); count++;
            } else excluded.add(cat.products.get(l.productId).getString("title"));
        }
        if (d.cart.isEmpty()) r.failure = "Your cart is empty";
        else if (subtotal < c.optDouble("min_subtotal", 0))
            r.failure = String.format("Spend at least $%.2f to use %s", c.getDouble("min_subtotal"), c.getString("code"));
        else if (count == 0) r.failure = c.getString("code") + " does not apply to the items in your cart";
        if (!r.failure.isEmpty()) return r;
        r.ok = true;
        r.partial = !excluded.isEmpty();
        r.discount = Catalogue.money(c.has("percent") ? eligible * c.getDouble("percent") / 100
                : c.has("amount") ? Math.min(c.getDouble("amount"), eligible) : c.optBoolean("free_shipping") ? eligibleShipping : 0);
        r.success = c.getString("description") + " (" + count + (count == 1 ? " item)" : " items)");
        if (r.partial) r.failure = "Not applicable to: " + String.join(", ", excluded);
        return r;
    }

    JSONObject applyCoupon(Device d, String code) throws JSONException {
        JSONObject c = coupon(code);
        String shown = code == null ? "" : code.trim().toUpperCase();
        if (c == null) return new JSONObject().put("status", "status_coupon_fail").put("code", shown).put("message", "Invalid coupon code");
        CouponCheck r = check(d, c);
        if (!r.ok) return new JSONObject().put("status", "status_coupon_fail").put("code", shown).put("message", r.failure);
        d.coupon = c.getString("code");
        return new JSONObject().put("status", "success").put("code", d.coupon)
                .put("message", "Coupon " + d.coupon + " applied" + (r.partial ? " to some items" : ""));
    }

    JSONObject currentCoupon(Device d) throws JSONException {
        if (d.coupon == null) return new JSONObject();
        CouponCheck r = check(d, coupon(d.coupon));
        return new JSONObject().put("code", d.coupon).put("status", r.ok && !r.partial ? "success" : "partial_success")
                .put("success_status", r.success).put("failure_status", r.failure)
                .put("message", r.ok ? "Coupon " + d.coupon + " applied" + (r.partial ? " to some items" : "") : r.failure);
    }

    JSONObject removeCoupon(Device d) { d.coupon = null; return new JSONObject(); }

    /** Subtotal, shipping, discount and total of the cart, as [subtotal, shipping, discount, total]. */
    private double[] sums(Device d) throws JSONException {
        double subtotal = 0, shipping = 0;
        for (Line l : d.cart) { subtotal += price(l); shipping += shipping(l); }
        double discount = d.coupon == null ? 0 : check(d, coupon(d.coupon)).discount;
        subtotal = Catalogue.money(subtotal); shipping = Catalogue.money(shipping);
        return new double[] {subtotal, shipping, discount, Catalogue.money(subtotal + shipping - discount)};
    }

    JSONObject totals(Device d) throws JSONException {
        double[] s = sums(d);
        JSONArray details = new JSONArray().put(detail("Subtotal", s[0], true)).put(detail("Shipping Charges", s[1], true));
        if (s[2] > 0) details.put(detail("Discount", s[2], false));
        return new JSONObject().put("details", details.put(detail("Total", s[3], true)));
    }

    private static JSONObject detail(String name, double value, boolean addition) throws JSONException {
        return new JSONObject().put("name", name).put("value", value).put("addition", addition);
    }

    // ---- addresses ----

    JSONObject addresses(Device d) throws JSONException { return new JSONObject().put("addresses", new JSONArray(d.addresses)); }

    JSONObject addAddress(Device d, Map<String, String> q) throws JSONException {
        JSONObject a = new JSONObject().put("id", "a" + (d.addressSeq + 1));
        for (String k : new String[] {"name", "line1", "city", "zip", "phone"}) {
            String v = q.getOrDefault(k, "").trim();
            if (v.isEmpty() && !k.equals("phone")) throw new BackendServer.ApiError(400, "Please fill in the " + k);
            a.put(k, v);
        }
        d.addressSeq++;
        d.addresses.add(a);
        return addresses(d);
    }

    // ---- orders and checkout ----

    JSONObject createOrder(String deviceId, Device d, String addressId) throws JSONException {
        if (d.cart.isEmpty()) throw new BackendServer.ApiError(400, "Your cart is empty");
        boolean found = false;
        for (JSONObject a : d.addresses) found |= a.getString("id").equals(addressId);
        if (!found) throw new BackendServer.ApiError(404, "Address not found");
        for (Line l : d.cart) checkStock(l.variantId, l.quantity);
        Order o = new Order();
        o.id = String.valueOf(orderSeq++);
        o.device = deviceId;
        o.date = LocalDate.now().toString();
        o.amount = sums(d)[3];
        for (Line l : d.cart) o.lines.add(new Line(l.id, l.productId, l.variantId, l.quantity));
        orders.put(o.id, o);
        d.orders.add(o.id);
        return new JSONObject().put("order_id", o.id).put("amount", o.amount).put("checkout_url", cat.base + "checkout?order=" + o.id);
    }

    Order order(String id) throws JSONException {
        Order o = id == null ? null : orders.get(id);
        if (o == null) throw new BackendServer.ApiError(404, "Order not found");
        return o;
    }

    /** Marks the order paid (once): takes its stock, empties the device's cart and drops its coupon. */
    Order pay(String id) throws JSONException {
        Order o = order(id);
        if (!o.status.equals("paid")) {
            o.status = "paid";
            for (Line l : o.lines) cat.take(l.variantId, l.quantity);
            Device d = device(o.device);
            d.cart.clear();
            d.coupon = null;
        }
        return o;
    }

    String orderLines(Order o) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (Line l : o.lines)
            sb.append(String.format("<tr><td>%s</td><td>%d</td><td>$%.2f</td></tr>", BackendServer.esc(cat.variantLabel(l.variantId)), l.quantity, price(l)));
        return sb.toString();
    }

    JSONObject orders(Device d) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = d.orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(d.orders.get(i));
            out.put(new JSONObject().put("id", o.id).put("amount", o.amount).put("status", o.status).put("date", o.date));
        }
        return new JSONObject().put("orders", out);
    }

    JSONObject cashback(Device d) throws JSONException {
        double paid = 0;
        for (String id : d.orders) if (orders.get(id).status.equals("paid")) paid += orders.get(id).amount;
        return new JSONObject().put("balance", Catalogue.money(paid * cat.root.optDouble("cashback_percent", 0) / 100)).put("currency", "$");
    }
}

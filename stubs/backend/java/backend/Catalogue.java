// Stand-in for the store86 shop backend, written for this project: the catalogue loaded from catalogue.json,
// live stock levels, and the browse side of the API (categories, product JSON, paging, sorting, filters, search).
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalogue {
    static final double DEFAULT_SHIPPING = 2.5;

    final String base;
    final JSONObject root;
    final Map<String, JSONObject> products = new LinkedHashMap<>();   // catalogue order
    final Map<String, JSONObject> variants = new HashMap<>();         // variant id -> variant
    final Map<String, String> variantProduct = new HashMap<>();       // variant id -> product id
    final Map<String, JSONObject> categories = new LinkedHashMap<>(); // categories, collections and smart collections
    final Map<String, String> parents = new HashMap<>();              // category id -> parent id ("" at the top)
    private final Map<String, Integer> stock = new HashMap<>();

    Catalogue(Path file, String base) throws IOException, JSONException {
        this.base = base;
        root = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{base}", base));
        for (JSONObject p : list(root.getJSONArray("products"))) {
            products.put(p.getString("id"), p);
            for (JSONObject v : list(p.getJSONArray("variants"))) {
                variants.put(v.getString("id"), v);
                variantProduct.put(v.getString("id"), p.getString("id"));
            }
        }
        indexTree(root.getJSONArray("categories"), "");
        for (String key : new String[] {"collections", "smart_collections"})
            for (JSONObject c : list(root.getJSONArray(key))) { categories.put(c.getString("id"), c); parents.put(c.getString("id"), ""); }
        resetStock();
    }

    private void indexTree(JSONArray array, String parent) throws JSONException {
        for (JSONObject c : list(array)) {
            categories.put(c.getString("id"), c);
            parents.put(c.getString("id"), parent);
            if (c.has("children")) indexTree(c.getJSONArray("children"), c.getString("id"));
        }
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    static double money(double v) { return Math.round(v * 100) / 100.0; }

    // ---- stock ----

    void resetStock() {
        stock.clear();
        for (JSONObject v : variants.values()) stock.put(v.optString("id"), v.optInt("qty", 0));
    }

    boolean tracked(String variantId) { return variants.get(variantId).optBoolean("tracked", true); }

    int stock(String variantId) { return stock.getOrDefault(variantId, 0); }

    void take(String variantId, int quantity) throws JSONException {
        if (tracked(variantId)) stock.put(variantId, Math.max(0, stock(variantId) - quantity));
    }

    /** "Linen Shirt (Red / M)", or just the title for a product without options. */
    String variantLabel(String variantId) throws JSONException {
        String title = products.get(variantProduct.get(variantId)).getString("title");
        List<String> opts = strings(variants.get(variantId).getJSONArray("options"));
        return opts.equals(List.of("Default Title")) ? title : title + " (" + String.join(" / ", opts) + ")";
    }

    // ---- JSON the API returns ----

    JSONObject image(String name, int position) throws JSONException {
        return new JSONObject().put("url", base + "images/" + name + ".png").put("position", position);
    }

    boolean outOfStock(JSONObject p) throws JSONException {
        for (JSONObject v : list(p.getJSONArray("variants")))
            if (!tracked(v.getString("id")) || stock(v.getString("id")) > 0) return false;
        return true;
    }

    static double minPrice(JSONObject p) {
        double min = Double.MAX_VALUE;
        for (JSONObject v : list(p.optJSONArray("variants"))) min = Math.min(min, v.optDouble("price"));
        return min;
    }

    JSONObject productJson(JSONObject p) throws JSONException {
        String id = p.getString("id");
        List<String> imageNames = strings(p.getJSONArray("images"));
        JSONArray images = new JSONArray();
        for (int i = 0; i < imageNames.size(); i++) images.put(image(imageNames.get(i), i + 1));
        boolean shipping = p.optBoolean("shipping_required", true);
        JSONArray vs = new JSONArray();
        for (JSONObject v : list(p.getJSONArray("variants"))) {
            String vid = v.getString("id");
            double price = v.getDouble("price"), compare = v.optDouble("compare_price", 0);
            String img = v.optString("image", imageNames.isEmpty() ? "" : imageNames.get(0));
            vs.put(new JSONObject().put("id", vid).put("sku", v.getString("sku")).put("price", price)
                    .put("compare_price", compare)
                    .put("discount_percent", compare > price ? Math.round((compare - price) / compare * 1000) / 10.0 : 0.0)
                    .put("shipping_required", shipping)
                    .put("shipping_charge", shipping ? p.optDouble("shipping_charge", DEFAULT_SHIPPING) : 0.0)
                    .put("inventory_tracked", tracked(vid)).put("inventory_quantity", stock(vid))
                    .put("options", v.getJSONArray("options"))
                    .put("images", img.isEmpty() ? new JSONArray() : new JSONArray().put(image(img, imageNames.indexOf(img) + 1))));
        }
        String sizeChart = p.optBoolean("size_chart") ? new JSONObject().put("content_type", "html")
                .put("data", new JSONArray().put(new JSONObject().put("url", base + "pages/size-chart"))).toString() : "";
        return new JSONObject().put("id", id).put("title", p.getString("title")).put("url", base + "products/" + id)
                .put("description", p.getString("description")).put("sold_by", "Store86").put("size_chart", sizeChart)
                .put("enquiry", p.optBoolean("enquiry")).put("out_of_stock", outOfStock(p)).put("complete", true)
                .put("images", images).put("options", p.getJSONArray("options")).put("variants", vs);
    }

    JSONArray productsJson(List<JSONObject> ps) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject p : ps) out.put(productJson(p));
        return out;
    }

    JSONObject product(String id) throws JSONException {
        JSONObject p = id == null ? null : products.get(id);
        if (p == null) throw new BackendServer.ApiError(404, "Product not found");
        return p;
    }

    JSONObject category(String id) throws JSONException {
        JSONObject c = id == null ? null : categories.get(id);
        if (c == null) throw new BackendServer.ApiError(404, "Category not found");
        return c;
    }

    JSONObject categoryJson(String id) throws JSONException {
        JSONObject c = category(id);
        String type = c.optString("type", "category");
        String url = type.equals("product") ? base + "products/" + id : c.optString("url", "null");
        JSONObject out = new JSONObject().put("id", id).put("parent_id", parents.get(id)).put("title", c.getString("title"))
                .put("type", type).put("url", url).put("sort_order", c.optString("sort_order", "position-asc"));
        if (c.has("children")) {
            JSONArray children = new JSONArray();
            for (JSONObject child : list(c.getJSONArray("children"))) children.put(categoryJson(child.getString("id")));
            out.put("children", children);
        }
        return out;
    }

    JSONObject banner(JSONObject b) throws JSONException {
        String type = b.getString("type");
        String id = b.optString("target", b.optString("id"));
        String url = type.equals("product") ? base + "products/" + id : b.optString("url", "");
        JSONObject out = new JSONObject().put("id", id).put("title", b.getString("title")).put("type", type)
                .put("url", url).put("image", image(b.getString("image"), 1));
        if (type.equals("category") || type.equals("sub_categories")) out.put("category", categoryJson(id));
        return out;
    }

    // ---- listings ----

    /** Products of a category (with its sub-categories), a custom collection or a smart collection, in position order. */
    List<JSONObject> productsIn(String categoryId) throws JSONException {
        JSONObject c = category(categoryId);
        List<JSONObject> out = new ArrayList<>();
        if (c.has("products")) {
            for (String pid : strings(c.getJSONArray("products"))) out.add(products.get(pid));
        } else if (c.has("rule")) {
            String rule = c.getString("rule");
            for (JSONObject p : products.values()) {
                boolean match = rule.equals("on_sale") ? onSale(p)
                        : rule.startsWith("tag:") ? strings(p.optJSONArray("tags")).contains(rule.substring(4))
                        : rule.startsWith("under:") && minPrice(p) < Double.parseDouble(rule.substring(6));
                if (match) out.add(p);
            }
        } else if (c.optString("type", "category").equals("category")) {
            for (JSONObject p : products.values())
                for (String cid : strings(p.getJSONArray("categories")))
                    if (isWithin(cid, categoryId)) { out.add(p); break; }
        }
        return out;
    }

    private boolean isWithin(String id, String ancestor) throws JSONException {
        for (String c = id; c != null && !c.isEmpty(); c = parents.get(c)) if (c.equals(ancestor)) return true;
        return false;
    }

    private static boolean onSale(JSONObject p) throws JSONException {
        for (JSONObject v : list(p.getJSONArray("variants")))
            if (v.optDouble("compare_price", 0) > v.getDouble("price")) return true;
        return false;
    }

    /** Sorts by "price asc", "price+asc" or "price-asc" (field: position, price, title, created). */
    static void sort(List<JSONObject> ps, String order) throws JSONException {
        String[] parts = order.trim().split("[ +\\-]+");
        String field = parts[0], dir = parts.length > 1 ? parts[1].toLowerCase() : "asc";
        if (!dir.equals("asc") && !dir.equals("desc")) throw new BackendServer.ApiError(400, "Unknown sort direction: " + dir);
        Comparator<JSONObject> cmp;
        switch (field) {
            case "position": if (dir.equals("desc")) Collections.reverse(ps); return;
            case "price": cmp = Comparator.comparingDouble(Catalogue::minPrice); break;
            case "title": cmp = Comparator.comparing(p -> p.optString("title").toLowerCase()); break;
            case "created": cmp = Comparator.comparing(p -> p.optString("created")); break;
            default: throw new BackendServer.ApiError(400, "Unknown sort field: " + field);
        }
        ps.sort(dir.equals("desc") ? cmp.reversed() : cmp);
    }

    /** "Color:Red,Size:M" (a name may repeat: "Color:Red,Color:Blue") -> name -> values. */
    static Map<String, Set<String>> parseFilter(String filter) throws JSONException {
        Map<String, Set<String>> out = new LinkedHashMap<>();
        if (filter == null || filter.trim().isEmpty()) return out;
        for (String pair : filter.split(",")) {
            int colon = pair.indexOf(':');
            if (colon <= 0) throw new BackendServer.ApiError(400, "Bad filter: " + pair);
            out.computeIfAbsent(pair.substring(0, colon).trim(), k -> new LinkedHashSet<>()).add(pair.substring(colon + 1).trim());
        }
        return out;
    }

    /** True when one variant of p has, for every filtered option, one of the chosen values. */
    static boolean matches(JSONObject p, Map<String, Set<String>> filter) throws JSONException {
        List<String> names = new ArrayList<>();
        for (JSONObject o : list(p.getJSONArray("options"))) names.add(o.getString("name").toLowerCase());
        variant:
        for (JSONObject v : list(p.getJSONArray("variants"))) {
            List<String> values = strings(v.getJSONArray("options"));
            for (Map.Entry<String, Set<String>> f : filter.entrySet()) {
                int i = names.indexOf(f.getKey().toLowerCase());
                if (i < 0 || !containsIgnoreCase(f.getValue(), values.get(i))) continue variant;
            }
            return true;
        }
        return false;
    }

    private static boolean containsIgnoreCase(Set<String> set, String value) throws JSONException {
        for (String s : set) if (s.equalsIgnoreCase(value)) return true;
        return false;
    }

    /** The facets of a product set: one FilterOption per option name (except "Title"), with the chosen values. */
    static JSONArray filters(List<JSONObject> ps, Map<String, Set<String>> chosen) throws JSONException {
        Map<String, Set<String>> facets = new LinkedHashMap<>();
        for (JSONObject p : ps)
            for (JSONObject o : list(p.getJSONArray("options")))
                if (!o.getString("name").equals("Title"))
                    facets.computeIfAbsent(o.getString("name"), k -> new LinkedHashSet<>()).addAll(strings(o.getJSONArray("values")));
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Set<String>> f : facets.entrySet()) {
            JSONArray selected = new JSONArray();
            for (Map.Entry<String, Set<String>> c : chosen.entrySet())
                if (c.getKey().equalsIgnoreCase(f.getKey())) for (String s : c.getValue()) selected.put(s);
            out.put(new JSONObject().put("name", f.getKey()).put("values", new JSONArray(f.getValue())).put("selected", selected));
        }
        return out;
    }

    /** One page of a list: {"products", "next", "end"} for a numeric cursor ("" or "0" = the first page). */
    JSONObject page(List<JSONObject> ps, String cursor, int size) throws JSONException {
        int from;
        try { from = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor); }
        catch (NumberFormatException e) { throw new BackendServer.ApiError(400, "Bad cursor: " + cursor); }
        if (from < 0 || size < 1) throw new BackendServer.ApiError(400, "Bad cursor or size");
        int to = Math.min(ps.size(), from + size);
        List<JSONObject> slice = from < to ? ps.subList(from, to) : List.of();
        return new JSONObject().put("products", productsJson(slice)).put("next", String.valueOf(Math.max(to, from)))
                .put("end", to >= ps.size());
    }

    // ---- browse endpoints ----

    JSONObject homeProducts(String cursor, int size) throws JSONException {
        List<JSONObject> ps = new ArrayList<>();
        for (String id : strings(root.getJSONObject("home").getJSONArray("products"))) ps.add(products.get(id));
        return page(ps, cursor, size).put("title", root.getJSONObject("home").getString("title"));
    }

    JSONObject categoryProducts(String categoryId, String cursor, String order, String filter) throws JSONException {
        List<JSONObject> all = productsIn(categoryId);
        Map<String, Set<String>> chosen = parseFilter(filter);
        List<JSONObject> ps = new ArrayList<>();
        for (JSONObject p : all) if (matches(p, chosen)) ps.add(p);
        sort(ps, order == null || order.trim().isEmpty() ? category(categoryId).optString("sort_order", "position-asc") : order);
        return page(ps, cursor, 6).put("filters", filters(all, chosen));
    }

    JSONObject search(String q, int page) throws JSONException {
        List<JSONObject> ps = new ArrayList<>();
        String needle = q == null ? "" : q.trim().toLowerCase();
        for (JSONObject p : products.values()) if (p.getString("title").toLowerCase().contains(needle)) ps.add(p);
        JSONObject out = page(ps, String.valueOf((Math.max(page, 1) - 1) * 6), 6);
        out.remove("next");
        return out;
    }

    JSONObject description(String id) throws JSONException {
        JSONObject p = product(id);
        return p.has("description_url") ? new JSONObject().put("is_url", true).put("body", p.getString("description_url"))
                : new JSONObject().put("is_url", false).put("body", p.getString("description"));
    }

    JSONObject categoriesTree() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : list(root.getJSONArray("categories"))) out.put(categoryJson(c.getString("id")));
        return new JSONObject().put("categories", out).put("pagination", true);
    }

    /** collections?page=N / pages?page=N: pages of 50 custom or smart collections. */
    JSONObject collections(String key, String type, int page) throws JSONException {
        List<JSONObject> all = list(root.getJSONArray(key));
        int from = (Math.max(page, 1) - 1) * 50, to = Math.min(all.size(), from + 50);
        JSONArray out = new JSONArray();
        for (int i = from; i < to; i++) out.put(categoryJson(all.get(i).getString("id")));
        return new JSONObject().put("collections", out).put("end", to >= all.size()).put("type", type);
    }

    JSONObject banners(String type) throws JSONException {
        JSONArray list = root.getJSONObject("banners").optJSONArray(type == null ? "" : type);
        if (list == null) throw new BackendServer.ApiError(400, "Unknown banner type: " + type);
        JSONArray out = new JSONArray();
        for (JSONObject b : list(list)) out.put(banner(b));
        return new JSONObject().put("banners", out);
    }

    JSONObject menus(String type) throws JSONException {
        JSONArray items = root.getJSONObject("menus").optJSONArray(type == null ? "" : type);
        if (items == null) throw new BackendServer.ApiError(400, "Unknown menu type: " + type);
        return new JSONObject().put("items", items);
    }
}

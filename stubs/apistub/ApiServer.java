/*
 * Stand-in for the app's API server: the backend's /v2/ endpoints (app, site, product, user, order)
 * on a JDK HttpServer at 127.0.0.1. State lives in memory, seeded from /apistub/data.json, and every
 * answer is computed from that state and the request. SMS codes are printed ("SMS <phone> <code>")
 * in place of an SMS gateway. It also serves /images/<name>.png and the update file of app/version.
 */
package apistub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike the backend it imitates, every route here runs under one lock on the server object. All
 * users, tokens, codes and orders live only in this process. No SMS or payment service is ever
 * contacted.
 */
public class ApiServer {

    private static final int PER_PAGE = 4;
    /** Search category by plan_type (1 跟团游, 2 酒店, 3 门票, 4 自由套票). */
    private static final String[] CATEGORY = {"", "packagetour", "resorthotel", "scenictickets", "freepackages"};
    private static final List<String> PRICE_TYPES = Arrays.asList("adult", "child", "baby", "elderly");
    private static final String[] GENERATION = {"成人", "儿童", "婴儿", "长者"};
    private static final List<String> UNPAID = Arrays.asList("2", "3", "4", "5"), PAID = Arrays.asList("6", "7", "9"),
            CLOSED = Arrays.asList("8", "10", "11");
    private static final Pattern STANDARD = Pattern.compile("standard\\[(\\d+)]\\[([^]]*)]\\[([^]]*)]");

    private final HttpServer http;
    private final ExecutorService pool;
    private final String address;
    private final JSONObject seed;
    private final Map<Integer, JSONObject> products = new LinkedHashMap<>();
    private final List<JSONObject> users = new ArrayList<>();
    /** token -> {phone, expiry (epoch seconds)} */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    /** phone -> {code, sign, type} of the code not yet used */
    private final Map<String, String[]> sms = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, String> forgetKeys = new HashMap<>();
    private final Map<Integer, JSONObject> orders = new LinkedHashMap<>();
    /** date_sta_id -> places booked */
    private final Map<Integer, Integer> sold = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private ApiServer(int port) throws IOException {
        seed = JSON.parseObject(new String(readAll(ApiServer.class.getResourceAsStream("/apistub/data.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        for (Object p : seed.getJSONArray("products")) {
            products.put(((JSONObject) p).getInteger("id"), (JSONObject) p);
        }
        for (Object u : seed.getJSONArray("users")) {
            users.add((JSONObject) u);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "apistub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        address = "http://127.0.0.1:" + http.getAddress().getPort();
        http.start();
    }

    /** Starts the server on the port given, 0 for a free one. */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String address() {
        return address;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code "sent" to the phone, or null. */
    public synchronized String lastSms(String phone) {
        return lastSms.get(phone);
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).address());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", image(path.substring(8, path.length() - 4)));
            } else if (path.startsWith("/download/") && path.endsWith(".apk")) {
                download(ex);
            } else if (path.startsWith("/v2/")) {
                Map<String, String> p = params(ex);
                Object r;
                synchronized (this) {
                    r = api(ex.getRequestMethod(), path.substring(4).split("/"), p, user(ex));
                }
                if (r instanceof String) {
                    send(ex, 200, "text/html;charset=UTF-8", ((String) r).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, r == null ? 404 : 200, "application/json;charset=UTF-8",
                            JSON.toJSONString(r == null ? fail("404", "接口不存在") : r).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json;charset=UTF-8", JSON.toJSONString(fail("500", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** Query string, plus the form body of a POST (application/x-www-form-urlencoded, UTF-8). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), m);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), m);
        }
        return m;
    }

    private static void form(String s, Map<String, String> m) throws IOException {
        if (s == null) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) {
                m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The user of a live "X-Authorization: Bearer <token>", or null. */
    private synchronized JSONObject user(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("X-Authorization");
        JSONObject t = h == null || !h.startsWith("Bearer ") ? null : tokens.get(h.substring(7).trim());
        return t == null || t.getLongValue("expiry") <= now() ? null : findUser(t.getString("phone"));
    }

    /** A solid-colour PNG, its colour taken from the name. */
    private synchronized byte[] image(String name) throws IOException {
        if (!images.containsKey(name)) {
            BufferedImage img = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.5f, 0.85f).getRGB();
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    img.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            images.put(name, out.toByteArray());
        }
        return images.get(name);
    }

    /**
     * The update file: the file named by the system property jmapp.apk, else 256 KB of generated
     * bytes. Honours "Range: bytes=N-" (the download resumes).
     */
    private void download(HttpExchange ex) throws IOException {
        String file = System.getProperty("jmapp.apk");
        byte[] body;
        if (file != null) {
            body = Files.readAllBytes(Paths.get(file));
        } else {
            body = new byte[256 * 1024];
            new java.util.Random(7).nextBytes(body);
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Math.min(body.length, Integer.parseInt(range.substring(6, range.length() - 1))) : 0;
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        send(ex, range != null ? 206 : 200, "application/vnd.android.package-archive", Arrays.copyOfRange(body, from, body.length));
    }

    // ---------------------------------------------------------------- routes

    private Object api(String method, String[] s, Map<String, String> q, JSONObject user) {
        String a = s[0], b = s.length > 1 ? s[1] : "", c = s.length > 2 ? s[2] : null;
        if (a.equals("app") && b.equals("version")) {
            JSONObject app = seed.getJSONObject("app");
            return ok(obj("version", app.getString("version"), "url", address + "/download/jmapp-" + app.getString("version") + ".apk",
                    "force_update", app.getBooleanValue("force_update"), "expl", app.getString("expl")));
        }
        if (a.equals("site")) {
            return b.equals("slider") ? ok(slider()) : b.equals("channel_slider") ? ok(channelSlider(q.get("type")))
                    : b.equals("keywords") && c != null ? ok(keywords(c)) : null;
        }
        if (a.equals("product")) {
            if (b.equals("hot_sale")) {
                return ok(hotSale());
            } else if (b.equals("hot_destination")) {
                return ok(destinations());
            } else if (b.equals("search")) {
                return search(q);
            } else if (b.equals("lists")) {
                List<Object> list = new ArrayList<>();
                for (JSONObject p : products.values()) {
                    if (isBlank(q.get("type")) || "0".equals(q.get("type")) || p.getString("line").equals(q.get("type"))) {
                        list.add(item(p));
                    }
                }
                return paged(list, q.get("page"), null);
            }
            JSONObject p = b.matches("\\d+") ? products.get(Integer.valueOf(b)) : null;
            if (p == null) {
                return c == null || c.equals("contract") ? fail("404", "商品不存在") : ok(c.equals("safe") ? new JSONObject() : new JSONArray());
            }
            return c == null ? ok(product(p)) : c.equals("date") ? ok(dates(p)) : c.equals("standards") && s.length > 3 ? standards(p, s[3])
                    : c.equals("safe") ? ok(safe(p)) : c.equals("station") ? ok(stations(p)) : c.equals("contract") ? contract(p, q.get("part")) : null;
        }
        if (a.equals("user")) {
            switch (b) {
                case "verify_sms": return verifySms(q.get("phone"), q.get("type"));
                case "sign_up": return signUp(q);
                case "auth": return auth(q.get("account"), q.get("password"));
                case "info": return user == null ? fail("401", "请先登录") : ok(obj("user_name", user.getString("user_name"), "tel", user.getString("phone")));
                case "forget": return forget(q);
                case "forget_reset": return forgetReset(q);
                default: return null;
            }
        }
        if (a.equals("order")) {
            if (b.isEmpty()) {
                return "POST".equalsIgnoreCase(method) ? createOrder(q, user) : null;
            } else if (b.equals("lists") || b.equals("plan_lists")) {
                return user == null ? fail("401", "请先登录") : orderList(b.equals("plan_lists"), q, user);
            }
            JSONObject o = b.matches("\\d+") ? orders.get(Integer.valueOf(b)) : null;
            if (o == null) {
                return fail("404", "订单不存在");
            }
            boolean owner = o.getString("user") == null || user != null && user.getString("phone").equals(o.getString("user"));
            if (c == null) {
                return ok(orderView(o, owner));
            } else if (!owner) {
                return fail("403", user == null ? "请先登录" : "无权操作此订单");
            } else if (c.equals("pay")) {
                return ok(orderView(o, true));
            } else if (c.equals("cancel")) {
                return cancel(o);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- site

    private JSONArray slider() {
        JSONArray r = new JSONArray();
        for (Object x : seed.getJSONArray("slider")) {
            JSONObject i = (JSONObject) x;
            r.add(obj("id", i.getIntValue("id"), "title", i.getString("title"), "image_url", img(i.getString("image")), "action", i.getString("action"),
                    "value", i.getString("value"), "is_open_url", i.getBooleanValue("is_open_url"), "is_share", i.getBooleanValue("is_share")));
        }
        return r;
    }

    /** The first three products of the channel (line) type, all products for type 0. */
    private JSONArray channelSlider(String type) {
        JSONArray r = new JSONArray();
        for (JSONObject p : products.values()) {
            if (r.size() < 3 && (isBlank(type) || "0".equals(type) || p.getString("line").equals(type))) {
                r.add(obj("id", p.getIntValue("id"), "title", p.getString("title"), "image_url", img("p" + p.get("id")), "action", "product",
                        "value", p.getString("id"), "is_open_url", false, "is_share", false));
            }
        }
        return r;
    }

    /** Tags seeded as [word, action = "search", value = word]. */
    private JSONArray keywords(String type) {
        JSONArray r = new JSONArray();
        JSONArray seeded = seed.getJSONObject("keywords").getJSONArray(type);
        for (Object x : seeded == null ? new JSONArray() : seeded) {
            JSONArray t = (JSONArray) x;
            r.add(obj("word", t.getString(0), "action", t.size() > 1 ? t.getString(1) : "search", "value", t.size() > 2 ? t.getString(2) : t.getString(0)));
        }
        return r;
    }

    // ---------------------------------------------------------------- products

    private JSONArray hotSale() {
        JSONArray r = new JSONArray();
        for (JSONObject p : products.values()) {
            if (p.getBooleanValue("hot")) {
                JSONArray reduce = p.getJSONArray("reduce"), labels = new JSONArray();
                if (reduce != null) {
                    labels.add(reduce.getString(2));
                }
                r.add(obj("id", p.getString("id"), "title", p.getString("title"), "price", String.valueOf(minPrice(p)),
                        "image_url", img("p" + p.get("id")), "reduce_label", labels, "url", pageUrl(p)));
            }
        }
        return r;
    }

    private JSONArray destinations() {
        JSONArray r = new JSONArray();
        for (Object x : seed.getJSONArray("destinations")) {
            JSONObject d = (JSONObject) x;
            r.add(obj("image", img(d.getString("image")), "keyword", d.getString("keyword"), "content", d.getString("content"),
                    "url", seed.getString("mobile") + "/Goods/lists?keyword=" + enc(d.getString("keyword"))));
        }
        return r;
    }

    /** product/search: keyword and filters, counts per category, the filter lists, one page. */
    private JSONObject search(Map<String, String> q) {
        String keyword = q.get("keyword"), category = isBlank(q.get("category")) ? "all" : q.get("category");
        LocalDate[] range = dateRange(q.get("date_out"));
        JSONObject count = obj("packagetour", 0, "scenictickets", 0, "resorthotel", 0, "freepackages", 0);
        TreeSet<Integer> days = new TreeSet<>();
        List<Object> list = new ArrayList<>();
        for (JSONObject p : products.values()) {
            if (!isBlank(keyword) && !(p.getString("title") + " " + p.getString("name") + " " + p.getString("keys")).contains(keyword.trim())) {
                continue;
            }
            days.add(p.getInteger("days"));
            if (!filter(q, "from_land", p.getString("from")) || !filter(q, "day_num", p.getString("days")) || !filter(q, "label", p.getString("label"))
                    || !filter(q, "region", p.getString("region")) || !filter(q, "go_tra", p.getString("go_tra")) || !inRange(p, range)) {
                continue;
            }
            String cat = CATEGORY[p.getIntValue("plan")];
            count.put(cat, count.getIntValue(cat) + 1);
            if (category.equals("all") || category.equals(cat)) {
                list.add(item(p));
            }
        }
        JSONObject data = obj("count", count, "from_land", seed.get("from_land"), "day_num", days, "label", seed.get("label"),
                "region", seed.get("region"), "go_tra", seed.get("go_tra"));
        return paged(list, q.get("page"), data);
    }

    private static boolean filter(Map<String, String> q, String name, String value) {
        String v = q.get(name);
        return isBlank(v) || v.equals("all") || v.equals(value);
    }

    /** date_out "yyyy-M-d~yyyy-M-d"; a side that does not parse is open. */
    private static LocalDate[] dateRange(String s) {
        LocalDate[] r = new LocalDate[2];
        String[] parts = s == null ? new String[0] : s.split("~");
        for (int i = 0; i < parts.length && i < 2; i++) {
            try {
                r[i] = LocalDate.parse(parts[i].trim(), DateTimeFormatter.ofPattern("yyyy-M-d"));
            } catch (Exception ignored) {
                // open side
            }
        }
        return r;
    }

    private boolean inRange(JSONObject p, LocalDate[] range) {
        for (Object x : dates(p)) {
            LocalDate d = LocalDate.parse(((JSONObject) x).getString("date"));
            if ((range[0] == null || !d.isBefore(range[0])) && (range[1] == null || !d.isAfter(range[1]))) {
                return true;
            }
        }
        return false;
    }

    /** A list row as the app's ProductItem reads it. */
    private JSONObject item(JSONObject p) {
        JSONArray reduce = p.getJSONArray("reduce");
        return obj("line_id", p.getIntValue("id"), "plan_type", p.getIntValue("plan"), "name", p.getString("name"), "title", p.getString("title"),
                "reduce_type", reduce == null ? 0 : reduce.getIntValue(0), "reduce_value", reduce == null ? "0" : reduce.getString(1),
                "reduce_label", reduce == null ? "" : reduce.getString(2), "image_url", img("p" + p.get("id")), "price", minPrice(p));
    }

    private JSONObject product(JSONObject p) {
        JSONArray reduce = p.getJSONArray("reduce");
        String from = "";
        for (Object f : seed.getJSONArray("from_land")) {
            from = ((JSONObject) f).getString("id").equals(p.getString("from")) ? ((JSONObject) f).getString("name") : from;
        }
        return obj("id", p.getIntValue("id"), "title", p.getString("title"), "name", p.getString("name"), "plan_type", p.getString("plan"),
                "price", minPrice(p), "day_num", p.getIntValue("days"),
                "images", Arrays.asList(obj("url", img("p" + p.get("id"))), obj("url", img("p" + p.get("id") + "_2"))),
                "share_url", pageUrl(p), "highlights", p.getString("title") + "，" + from + "出发，" + p.getIntValue("days") + "天行程，" + minPrice(p) + "元起",
                "reduce_notice", reduce == null ? "" : reduce.getString(2),
                "replenish_agreement", p.getBooleanValue("replenish") ? address + "/v2/product/" + p.get("id") + "/contract?part=replenish" : "");
    }

    private static int minPrice(JSONObject p) {
        int min = Integer.MAX_VALUE;
        for (Object s : p.getJSONArray("std")) {
            min = Math.min(min, ((JSONArray) s).getJSONObject(2).getIntValue("adult"));
        }
        return min;
    }

    private static JSONArray std(JSONObject p, int s) {
        return p.getJSONArray("std").getJSONArray(s);
    }

    private static List<Integer> offsets(JSONObject p) {
        return p.containsKey("dates") ? p.getJSONArray("dates").toJavaList(Integer.class) : Arrays.asList(2, 9, 16, 23, 30);
    }

    /** Index of date_id among the product's dates (date_id = product id * 100 + index), or -1. */
    private static int dateIndex(JSONObject p, String dateId) {
        int d = dateId != null && dateId.matches("\\d{1,9}") ? Integer.parseInt(dateId) : -1;
        return d / 100 == p.getIntValue("id") && d % 100 < offsets(p).size() ? d % 100 : -1;
    }

    private static int staId(JSONObject p, int date, int s) {
        return (p.getIntValue("id") * 100 + date) * 10 + s;
    }

    private int remaining(JSONObject p, int date, int s) {
        JSONArray soldOut = p.getJSONArray("sold_out");
        Integer booked = sold.get(staId(p, date, s));
        return soldOut != null && soldOut.contains(date) ? 0 : std(p, s).getIntValue(1) - (booked == null ? 0 : booked);
    }

    /** The reduction of a departure date: the product's, on the dates that reduce_dates names (all when absent). */
    private static JSONArray reduce(JSONObject p, int date) {
        JSONArray dates = p.getJSONArray("reduce_dates");
        return dates == null || dates.contains(date) ? p.getJSONArray("reduce") : null;
    }

    /** Departure dates, counted from today. */
    private JSONArray dates(JSONObject p) {
        JSONArray r = new JSONArray();
        List<Integer> offsets = offsets(p);
        for (int i = 0; i < offsets.size(); i++) {
            JSONArray reduce = reduce(p, i);
            int number = 0;
            for (int s = 0; s < p.getJSONArray("std").size(); s++) {
                number += remaining(p, i, s);
            }
            r.add(obj("date", LocalDate.now().plusDays(offsets.get(i)).toString(), "date_id", String.valueOf(p.getIntValue("id") * 100 + i),
                    "number", String.valueOf(number), "min_price", minPrice(p), "reduce_type", reduce == null ? 0 : reduce.getIntValue(0),
                    "reduce_value", reduce == null ? "0" : reduce.getString(1)));
        }
        return r;
    }

    private JSONObject standards(JSONObject p, String dateId) {
        int d = dateIndex(p, dateId);
        if (d < 0) {
            return fail("1", "出发日期不存在");
        }
        JSONArray tr = new JSONArray();
        for (int s = 0; s < p.getJSONArray("std").size(); s++) {
            JSONArray td = new JSONArray();
            for (Map.Entry<String, Object> e : std(p, s).getJSONObject(2).entrySet()) {
                td.add(obj("name", GENERATION[PRICE_TYPES.indexOf(e.getKey())], "price", e.getValue(), "type", e.getKey()));
            }
            tr.add(obj("stand_name", std(p, s).getString(0), "stand_number", String.valueOf(remaining(p, d, s)),
                    "date_sta_id", String.valueOf(staId(p, d, s)), "type", String.valueOf(s + 1), "td", td));
        }
        return ok(obj("max_number", p.containsKey("max_number") ? p.getString("max_number") : "9", "tr", tr));
    }

    /** Insurance per person: "safe": [transport, team]; none for products without it. */
    private static JSONObject safe(JSONObject p) {
        JSONArray s = p.getJSONArray("safe");
        return s == null ? new JSONObject() : obj("transport", obj("price", s.getIntValue(0)), "team", obj("price", s.getIntValue(1)));
    }

    private static JSONArray stations(JSONObject p) {
        JSONArray r = new JSONArray(), seeded = p.getJSONArray("stations");
        for (int i = 0; seeded != null && i < seeded.size(); i++) {
            JSONArray st = seeded.getJSONArray(i);
            r.add(obj("id", String.valueOf(p.getIntValue("id") * 10 + i), "time", st.getString(0), "area", st.getString(1), "place", st.getString(2)));
        }
        return r;
    }

    /** The contract page (or, with part=replenish, the supplementary agreement) of a product. */
    private String contract(JSONObject p, String part) {
        boolean replenish = "replenish".equals(part);
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(replenish ? "补充协议" : "旅游合同").append("</title></head><body><h3>").append(p.getString("title"))
                .append(replenish ? " 补充协议" : " 旅游合同").append("</h3><p>行程天数：").append(p.getIntValue("days")).append("天</p><ul>");
        for (Object s : p.getJSONArray("std")) {
            h.append("<li>").append(((JSONArray) s).getString(0)).append("：");
            for (Map.Entry<String, Object> e : ((JSONArray) s).getJSONObject(2).entrySet()) {
                h.append(GENERATION[PRICE_TYPES.indexOf(e.getKey())]).append(" ￥").append(e.getValue()).append(" ");
            }
            h.append("</li>");
        }
        JSONArray safe = p.getJSONArray("safe");
        return h.append("</ul><p>").append(safe == null ? "本产品不含保险。" : "交通险每人￥" + safe.get(0) + "，意外险每人￥" + safe.get(1) + "。")
                .append("</p><p>").append(replenish ? "出境游客须持有效证件，自行负责签证材料的真实性。" : "游客应按约定时间地点集合；行前7日以外取消全额退款。")
                .append("</p></body></html>").toString();
    }

    // ---------------------------------------------------------------- users

    private JSONObject findUser(String account) {
        for (JSONObject u : users) {
            if (u.getString("phone").equals(account) || !isBlank(account) && account.equals(u.getString("user_name"))) {
                return u;
            }
        }
        return null;
    }

    private JSONObject verifySms(String phone, String type) {
        if (phone == null || !phone.matches("1\\d{10}")) {
            return fail("1", "手机号码格式不正确");
        } else if ("sign".equals(type) && findUser(phone) != null) {
            return fail("2", "该手机号码已注册");
        } else if ("forget".equals(type) && findUser(phone) == null) {
            return fail("3", "该手机号码未注册");
        } else if (!"sign".equals(type) && !"forget".equals(type)) {
            return fail("4", "验证码类型错误");
        }
        String code = String.format("%06d", random.nextInt(1000000)), sign = hex(16);
        sms.put(phone, new String[]{code, sign, type});
        lastSms.put(phone, code);
        System.out.println("SMS " + phone + " " + code);
        return ok(obj("verify_sign", sign));
    }

    /** True when the code (and the sign, when sent) is the last one sent to phone for type; it is then used up. */
    private boolean useCode(String phone, String type, String code, String sign) {
        String[] s = phone == null ? null : sms.get(phone);
        if (s == null || !s[2].equals(type) || !s[0].equals(code) || !isBlank(sign) && !s[1].equals(sign)) {
            return false;
        }
        sms.remove(phone);
        return true;
    }

    private static boolean badPassword(String password) {
        return password == null || password.length() < 4 || password.length() > 20;
    }

    private JSONObject signUp(Map<String, String> q) {
        String phone = q.get("phone");
        if (phone == null || !phone.matches("1\\d{10}")) {
            return fail("1", "手机号码格式不正确");
        } else if (findUser(phone) != null) {
            return fail("2", "该手机号码已注册");
        } else if (badPassword(q.get("password"))) {
            return fail("3", "密码长度应是4-20位字符之间");
        } else if (!useCode(phone, "sign", q.get("verify_code"), q.get("verify_sign"))) {
            return fail("4", "验证码错误或已失效");
        }
        users.add(obj("phone", phone, "password", q.get("password"), "user_name", ""));
        return ok(obj("phone", phone));
    }

    /** Logs in by phone or user name; expiry is the token's end in epoch seconds. */
    private JSONObject auth(String account, String password) {
        JSONObject u = findUser(account);
        if (u == null || !u.getString("password").equals(password)) {
            return fail("1", "账号或密码错误");
        }
        String token = hex(16);
        long expiry = now() + 7 * 24 * 3600;
        tokens.put(token, obj("phone", u.getString("phone"), "expiry", expiry));
        return ok(obj("token", token, "user_name", u.getString("user_name"), "expiry", expiry, "tel", u.getString("phone")));
    }

    private JSONObject forget(Map<String, String> q) {
        String phone = q.get("phone");
        if (findUser(phone) == null) {
            return fail("3", "该手机号码未注册");
        } else if (!useCode(phone, "forget", q.get("verify_code"), q.get("verify_sign"))) {
            return fail("4", "验证码错误或已失效");
        }
        String key = hex(16);
        forgetKeys.put(key, phone);
        return ok(obj("forget_key", key));
    }

    private JSONObject forgetReset(Map<String, String> q) {
        String phone = q.get("forget_key") == null ? null : forgetKeys.get(q.get("forget_key"));
        if (phone == null) {
            return fail("5", "重置凭证无效，请重新验证");
        } else if (badPassword(q.get("password"))) {
            return fail("3", "密码长度应是4-20位字符之间");
        } else if (!q.get("password").equals(q.get("password_confirm"))) {
            return fail("6", "两次输入的密码不一致");
        }
        forgetKeys.remove(q.get("forget_key"));
        findUser(phone).put("password", q.get("password"));
        tokens.values().removeIf(t -> phone.equals(t.getString("phone")));
        return ok(obj("phone", phone));
    }

    // ---------------------------------------------------------------- orders

    /** POST order: the form of OrderContactsActivity, priced from the product as OrderActivity shows it. */
    private JSONObject createOrder(Map<String, String> q, JSONObject user) {
        JSONObject p = q.get("line_id") != null && q.get("line_id").matches("\\d+") ? products.get(Integer.valueOf(q.get("line_id"))) : null;
        int d = p == null ? -1 : dateIndex(p, q.get("date_id"));
        if (p == null) {
            return fail("1", "商品不存在");
        } else if (d < 0) {
            return fail("2", "出发日期不存在");
        } else if (isBlank(q.get("contact[name]")) || isBlank(q.get("contact[phone]")) || isBlank(q.get("contact[code]"))) {
            return fail("3", "请填写完整的联系人信息");
        }
        JSONArray lines = new JSONArray();
        Map<Integer, Integer> perStd = new HashMap<>();
        int persons = 0, money = 0;
        for (Map.Entry<String, String> e : q.entrySet()) {
            Matcher m = STANDARD.matcher(e.getKey());
            if (!m.matches()) {
                continue;
            }
            int s = Integer.parseInt(m.group(1)) - staId(p, d, 0);
            Integer price = s < 0 || s >= p.getJSONArray("std").size() ? null : std(p, s).getJSONObject(2).getInteger(m.group(3));
            int n = e.getValue().matches("\\d{1,4}") ? Integer.parseInt(e.getValue()) : 0;
            if (price == null) {
                return fail("4", "所选标准不存在");
            } else if (n > 0) {
                perStd.put(s, (perStd.containsKey(s) ? perStd.get(s) : 0) + n);
                persons += n;
                money += price * n;
                lines.add(obj("name", std(p, s).getString(0) + "（" + GENERATION[PRICE_TYPES.indexOf(m.group(3))] + "）", "price", String.valueOf(price),
                        "number", String.valueOf(n), "date_sta_id", m.group(1), "type", m.group(3)));
            }
        }
        int max = p.containsKey("max_number") ? p.getIntValue("max_number") : 9;
        if (persons == 0) {
            return fail("5", "请选择购买数量");
        } else if (persons > max) {
            return fail("6", "每单最多预订" + max + "人");
        }
        for (Map.Entry<Integer, Integer> e : perStd.entrySet()) {
            if (remaining(p, d, e.getKey()) < e.getValue()) {
                return fail("7", std(p, e.getKey()).getString(0) + " 库存不足");
            }
        }
        JSONArray reduce = reduce(p, d), safe = p.getJSONArray("safe");
        float value = reduce == null ? 0 : reduce.getFloatValue(1);
        int reduced = reduce == null ? money : reduce.getIntValue(0) == 1 ? Math.round(money - persons * value)
                : reduce.getIntValue(0) == 2 ? Math.round(money * (value / 10)) : money;
        int tSafe = safe != null && "1".equals(q.get("safe[bxj2]")) ? safe.getIntValue(0) : 0;
        int pSafe = safe != null && "1".equals(q.get("safe[bxj1]")) ? safe.getIntValue(1) : 0;
        for (Object l : lines) {
            ((JSONObject) l).put("t_safe", String.valueOf(tSafe));
            ((JSONObject) l).put("p_safe", String.valueOf(pSafe));
        }
        JSONArray travelers = new JSONArray();
        for (int i = 1; q.containsKey("traveler[name_" + i + "]"); i++) {
            travelers.add(obj("type", q.get("traveler[man_type_" + i + "]"), "name", q.get("traveler[name_" + i + "]"), "sex", q.get("traveler[sex_" + i + "]"),
                    "phone_type", q.get("traveler[phone_type_" + i + "]"), "phone", q.containsKey("traveler[phone_" + i + "]") ? q.get("traveler[phone_" + i + "]") : "",
                    "code_type", q.get("traveler[code_type_" + i + "]"), "code", q.get("traveler[code_" + i + "]"), "stand_id", q.get("traveler[stand_id_" + i + "]")));
        }
        JSONObject station = null;
        for (Object x : stations(p)) {
            station = ((JSONObject) x).getString("id").equals(q.get("station_id")) ? (JSONObject) x : station;
        }
        int id = orders.size() + 1;
        boolean confirm = p.getBooleanValue("confirm");
        JSONObject o = obj("id", String.valueOf(id), "order_no", "JM" + LocalDate.now().toString().replace("-", "") + String.format("%04d", id),
                "user", user == null ? null : user.getString("phone"), "line_id", p.getIntValue("id"), "plan_type", p.getString("plan"),
                "title", p.getString("title"), "date_out", dates(p).getJSONObject(d).getString("date"),
                "order_time", LocalDateTime.now().withNano(0).toString().replace('T', ' '),
                "order_source", "android".equals(q.get("platform")) ? "8" : "1", "standard", lines,
                "contact", obj("name", q.get("contact[name]"), "phone", q.get("contact[phone]"), "code", q.get("contact[code]")),
                "traveler", travelers, "remark", q.containsKey("remark") ? q.get("remark") : "",
                "extra", obj("station_time", station == null ? "" : station.getString("time"),
                        "station_place", station == null ? "" : (station.getString("area") + " " + station.getString("place")).trim(),
                        "guide_name", "", "guide_phone", ""),
                "reduce_price", String.valueOf(money - reduced), "total_price", String.valueOf(reduced + (tSafe + pSafe) * persons),
                "order_state", confirm ? "2" : "3", "is_confirm", confirm ? 2 : 1,
                "plan", pageUrl(p), "contract", address + "/v2/product/" + p.get("id") + "/contract");
        orders.put(id, o);
        book(o, 1);
        return ok(obj("id", o.getString("id"), "order_no", o.getString("order_no"), "total_price", o.getString("total_price")));
    }

    /** Books (sign 1) or frees (sign -1) the order's places. */
    private void book(JSONObject o, int sign) {
        for (Object l : o.getJSONArray("standard")) {
            int sta = ((JSONObject) l).getIntValue("date_sta_id");
            sold.put(sta, (sold.containsKey(sta) ? sold.get(sta) : 0) + sign * ((JSONObject) l).getIntValue("number"));
        }
    }

    /** order/{id} and order/{id}/pay: everything for the owner, the header for others. */
    private JSONObject orderView(JSONObject o, boolean owner) {
        JSONObject d = new JSONObject(true);
        for (String k : Arrays.asList("id", "order_no", "title", "plan_type", "order_time", "order_source", "date_out", "order_state",
                "is_confirm", "extra", "plan", "contract", "total_price")) {
            d.put(k, o.get(k));
        }
        d.put("is_owner", owner);
        if (owner) {
            for (String k : Arrays.asList("standard", "contact", "traveler", "remark", "reduce_price")) {
                d.put(k, o.get(k));
            }
        }
        if (owner && (o.getString("order_state").equals("3") || o.getString("order_state").equals("4"))) {
            // For an owner's order in state 3 or 4, the WeChat, Alipay and UnionPay fields are
            // made up here rather than obtained from those payment services. They are built from
            // MD5 digests of the order number, the current time and random hex, plus fixed partner
            // values. The Alipay sign is such an MD5 hex string, while sign_type names RSA.
            String no = o.getString("order_no"), ts = String.valueOf(now()), nonce = md5(no + ts + hex(4)).substring(0, 16);
            String prepay = "wx" + ts + o.getString("id");
            d.put("wxpay", obj("error", 0, "message", "", "partnerid", "1900000109", "prepayid", prepay, "noncestr", nonce,
                    "timestamp", ts, "package", "Sign=WXPay", "sign", md5(prepay + nonce + ts).toUpperCase()));
            String ali = "partner=\"2088000000000000\"&seller_id=\"pay@travelapp.example\"&out_trade_no=\"" + no + "\"&subject=\""
                    + o.getString("title") + "\"&total_fee=\"" + o.getString("total_price") + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"";
            d.put("alipay", ali + "&sign=\"" + md5(ali) + "\"&sign_type=\"RSA\"");
            d.put("unionpay", obj("error", 0, "message", "", "tn", ts + String.format("%08d", Integer.parseInt(o.getString("id")))));
        }
        return d;
    }

    private JSONObject cancel(JSONObject o) {
        if (!UNPAID.contains(o.getString("order_state"))) {
            return fail("1", "当前订单状态不能取消");
        }
        o.put("order_state", "8");
        book(o, -1);
        return ok(obj("id", o.getString("id"), "order_state", "8"));
    }

    /**
     * order/lists: the user's orders, newest first, by type (plan_type) and state (1 unpaid, 2 paid,
     * 3 closed). order/plan_lists: the user's trips still to come (plan 1 or 4, not closed).
     */
    private JSONObject orderList(boolean plans, Map<String, String> q, JSONObject user) {
        List<Object> list = new ArrayList<>();
        String state = q.get("state");
        List<String> states = "1".equals(state) ? UNPAID : "2".equals(state) ? PAID : "3".equals(state) ? CLOSED : null;
        for (JSONObject o : orders.values()) {
            boolean show = user.getString("phone").equals(o.getString("user")) && (plans
                    ? Arrays.asList("1", "4").contains(o.getString("plan_type")) && !CLOSED.contains(o.getString("order_state"))
                            && !LocalDate.parse(o.getString("date_out")).isBefore(LocalDate.now())
                    : filter(q, "type", o.getString("plan_type")) && (states == null || states.contains(o.getString("order_state"))));
            if (show) {
                list.add(obj("id", o.getString("id"), "title", o.getString("title"), "price", o.getString("total_price"), "state", o.getString("order_state"),
                        "plan_type", o.getString("plan_type"), "is_owner", true, "date_out", o.getString("date_out")));
            }
        }
        Collections.reverse(list);
        return paged(list, q.get("page"), null);
    }

    // ---------------------------------------------------------------- helpers

    /** One page of list: data = list page (or data.lists when data is given), meta.pagination. */
    private static JSONObject paged(List<Object> list, String pageParam, JSONObject data) {
        int page = pageParam != null && pageParam.matches("\\d{1,6}") ? Math.max(1, Integer.parseInt(pageParam)) : 1;
        int pages = Math.max(1, (list.size() + PER_PAGE - 1) / PER_PAGE);
        List<Object> rows = new ArrayList<>(list.subList(Math.min(list.size(), (page - 1) * PER_PAGE), Math.min(list.size(), page * PER_PAGE)));
        JSONObject r = ok(null);
        if (data == null) {
            r.put("data", rows);
        } else {
            data.put("lists", rows);
            r.put("data", data);
        }
        r.put("meta", obj("pagination", obj("total", list.size(), "count", rows.size(), "per_page", PER_PAGE, "current_page", page, "total_pages", pages)));
        return r;
    }

    private static JSONObject ok(Object data) {
        return obj("error", "0", "message", "ok", "data", data);
    }

    private static JSONObject fail(String code, String message) {
        return obj("error", code, "message", message);
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private String img(String name) {
        return address + "/images/" + name + ".png";
    }

    private String pageUrl(JSONObject p) {
        return seed.getString("mobile") + "/pshow_" + p.get("id");
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder r = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                r.append(String.format("%02x", x));
            }
            return r.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Test/start stand-in (not a production server) for what the app reaches over the network:
 *  - its backend API under /home/ (GlobalVariable.fzBaseApi = baseUrl() + "home/"),
 *  - the website's banner images and APK download 51apps/*.apk (GlobalVariable.fzWebSite = baseUrl()),
 *  - the house-card image host (GlobalVariable.hvCardBase = baseUrl()).
 * Data lives in memory: seeded from stubserver/seed.json (classpath) and regions from the app's own
 * src/main/res/raw/pcc.json (read relative to the working directory). Answers are computed from that
 * data and from what the app writes (users, favourites, focus areas, appointments, remarks, ...).
 * Contract: what the callers in src/main/java send and read.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;

public final class StubServer {
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"), D = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    static final int PAGE = 20;
    /** Placeholder for every image path: a 16x16 solid blue PNG. */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR4nGPwmvCIJMQwqmFUw/DVAABy2bwQ2+4zMQAAAABJRU5ErkJggg==");
    static final String[] OFFICIAL = {"videos", "imgs", "targetTable", "relatedFiles", "importantNotice", "beKnown", "annoncement", "targetDetail"};
    static final String[] ROW = {"fzID", "statusCode", "ccode", "discountRate", "thumb", "puchaseLimit", "taxesName", "bTypeName", "LoanText",
            "canLoan", "countyName", "bemetro", "communityName", "buildingName", "currentPrice", "startPrice", "yijialv", "areaSize", "unitPrice",
            "competePersons", "callTimes", "startTime", "endTime", "editDate", "buildingType", "cityId", "countyId", "modeCode"};

    static final class User {
        String token, phone = "", realname = "", nickname;
        int bevip = 1;
        final List<JSONObject> focus = new ArrayList<>(), msgs = new ArrayList<>();
        final Map<String, JSONObject> favs = new LinkedHashMap<>();
        final TreeMap<String, String> remarks = new TreeMap<>();
    }

    private final HttpServer http;
    private final ServerSocket front;
    private final String base;
    private final JSONObject seed;
    private final Map<Integer, JSONObject> cities = new LinkedHashMap<>(), counties = new HashMap<>();
    private final Map<String, JSONObject> houses = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<JSONObject> appts = new ArrayList<>(), leads = new ArrayList<>(), shares = new ArrayList<>(),
            bannerClicks = new ArrayList<>();
    private final Random rnd = new Random();
    private String latestVer;
    private int msgSeq;
    private final Map<String, String> answers = new HashMap<>();
    private final Map<String, Integer> calls = new HashMap<>();
    private java.util.concurrent.CountDownLatch held;

    // ------------------------------------------------------------------ public API

    public static StubServer start() {
        try {
            return new StubServer();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stub server failed to start: " + e, e);
        }
    }

    public String baseUrl() { return base; }

    /** Not synchronized over http.stop: that waits for a request in progress, which needs this lock. */
    public void stop() {
        synchronized (this) {
            if (front.isClosed()) return;
            try { front.close(); } catch (IOException ignored) { }
        }
        release();
        http.stop(0);
    }

    /** Last verification code issued for a phone (vcode/vcode) or a user id (vcode/destroyVcode); null if none. */
    public synchronized String issuedCode(String key) { return codes.get(key); }

    /**
     * Copies of what the app wrote to a log: "shares" (stats/rshare), "leads" (pretime/upptother),
     * "bannerClicks" (detail/bannerclick); oldest first.
     */
    public synchronized List<JSONObject> logged(String kind) {
        List<JSONObject> l = kind.equals("shares") ? shares : kind.equals("leads") ? leads : bannerClicks,
                out = new ArrayList<>();
        for (JSONObject o : l) try { out.add(new JSONObject(o.toString())); } catch (JSONException e) { throw new IllegalStateException(e); }
        return out;
    }

    /** From now on answers the API path (e.g. "list/uptlist") with this body as it is; null answers it from the data again. */
    public synchronized void answer(String api, String body) { if (body == null) answers.remove(api); else answers.put(api, body); }

    /** How many requests the API path (e.g. "list/uptlist") has had. */
    public synchronized int calls(String api) { return calls.getOrDefault(api, 0); }

    /** Keeps the API's answers back until release(), as a slow network would. */
    public synchronized void hold() { held = new java.util.concurrent.CountDownLatch(1); }

    public void release() {
        java.util.concurrent.CountDownLatch h;
        synchronized (this) { h = held; held = null; }
        if (h != null) h.countDown();
    }

    /** Sets a user's level (bevip; 4 sees the court source and the contacts), which no app call writes. */
    public synchronized void setVip(String token, int bevip) { users.get(token).bevip = bevip; }

    /** The version androidlogin reports as {@code latestver}. */
    public synchronized void setLatestVersion(String v) { latestVer = v; }

    /**
     * Adds a copy of a seeded house under a new id and returns it, for lists longer than a page or
     * rows at chosen times; change its fields (e.g. "editDate", "endTime") before the app asks.
     */
    public synchronized JSONObject addCopy(String fzID, String newId) {
        try {
            JSONObject h = new JSONObject(houses.get(fzID).toString()).put("fzID", newId);
            houses.put(newId, h);
            return h;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ start-up

    private StubServer() throws IOException, JSONException {
        seed = new JSONObject(new String(readAll(StubServer.class.getResourceAsStream("seed.json")), StandardCharsets.UTF_8));
        JSONArray pcc = new JSONArray(new String(Files.readAllBytes(Paths.get("src/main/res/raw/pcc.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < pcc.length(); i++) {
            JSONObject p = pcc.getJSONObject(i);
            JSONArray cs = p.getJSONArray("cities");
            for (int j = 0; j < cs.length(); j++) {
                JSONObject c = cs.getJSONObject(j).put("provinceId", p.getInt("id")).put("provinceName", p.getString("name"));
                cities.put(c.getInt("id"), c);
                JSONArray ks = c.getJSONArray("counties");
                for (int k = 0; k < ks.length(); k++) counties.put(ks.getJSONObject(k).getInt("id"), ks.getJSONObject(k).put("cityId", c.getInt("id")));
            }
        }
        latestVer = seed.getJSONObject("config").getString("latestver");
        loadHouses();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
        http.start();
        front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        base = "http://127.0.0.1:" + front.getLocalPort() + "/";
        daemon(this::acceptLoop);
    }

    private void loadHouses() throws JSONException {
        LocalDate today = LocalDate.now();
        JSONObject texts = seed.getJSONObject("texts"), defs = seed.getJSONObject("houseDefaults");
        JSONArray cols = seed.getJSONArray("houseCols"), rows = seed.getJSONArray("houses");
        for (int i = 0; i < rows.length(); i++) {
            JSONArray r = rows.getJSONArray(i);
            JSONObject h = new JSONObject(defs.toString());
            for (int c = 0; c < cols.length(); c++) h.put(cols.getString(c), r.get(c));
            JSONObject extra = r.optJSONObject(cols.length());
            if (extra != null) for (Iterator<String> it = extra.keys(); it.hasNext(); ) { String k = it.next(); h.put(k, extra.get(k)); }
            String id = h.getString("fzID");
            JSONObject county = counties.get(h.getInt("countyId"));
            int cityId = county.getInt("cityId"), bt = h.getInt("buildingType"), sc = h.getInt("statusCode"), mode = h.getInt("modeCode");
            JSONObject city = cities.get(cityId), cx = seed.getJSONObject("cities").getJSONObject("" + cityId);
            String btName = texts.getJSONObject("btypes").getString("" + bt);
            h.put("cityId", cityId).put("provinceId", city.getInt("provinceId")).put("countyName", county.getString("name"))
             .put("atArea", city.getString("provinceName") + "、" + city.getString("name") + "、" + county.getString("name"))
             .put("property", group(bt)).put("bTypeName", btName).put("buildingTypeName", btName)
             .put("statusName", texts.getJSONObject("status").getString("" + sc))
             .put("taxesName", texts.getJSONObject("taxes").getString("" + h.getInt("taxesBy")))
             .put("ccode", cityId + "-" + county.getInt("id") + "-" + h.getInt("school"));
            double start = h.getDouble("startPrice"), cur = h.getDouble("currentPrice"), area = h.getDouble("areaSize");
            if (cur == 0) h.put("currentPrice", cur = start);
            double ref = h.getDouble("assementPrice") > 0 ? h.getDouble("assementPrice") : h.getDouble("marketPrice") > 0 ? h.getDouble("marketPrice") : h.getDouble("protocolPrice");
            h.put("discountRate", ref > 0 ? round(start / ref * 10, 1) : 0).put("unitPrice", round((sc == 1 || sc == 3 ? cur : start) / area, 2))
             .put("cashDeposit", round(start * 0.1, 1)).put("yijialv", sc == 3 ? (Object) (int) Math.round((cur / start - 1) * 100) : JSONObject.NULL);
            LocalDateTime st = today.plusDays(h.getInt("startDay")).atTime(LocalTime.parse(h.getString("startAt")));
            LocalDateTime en = mode == 1 ? st.plusHours(h.getInt("auctionPeroid")) : st.plusDays(h.getInt("salePeroid"));
            h.put("startTime", st.format(DT)).put("endTime", en.format(DT)).put("editDate", today.plusDays(h.getInt("editDay")).atTime(8, i).format(DT));
            h.put("seehouse", h.has("seeDay") ? today.plusDays(h.getInt("seeDay")).atTime(LocalTime.parse(h.optString("seeAt", "14:00"))).format(DT) : h.optString("seehouseText", ""));
            if (!h.has("mapSite")) h.put("mapSite", String.format(Locale.ROOT, "%.6f,%.6f",
                    cx.getDouble("lng") + ((i * 37) % 21 - 10) * 0.006, cx.getDouble("lat") + ((i * 53) % 17 - 8) * 0.005));
            String court = city.getString("name") + "市" + county.getString("name") + "人民法院";
            String platform = texts.getJSONArray("platforms").getString(mode - 1), title = (h.getString("communityName") + h.getString("buildingName"));
            h.put("byCourtName", court).put("platformname", platform).put("byCourtContact", cx.getString("judge"))
             .put("byCourtPhone", "电话：" + cx.getString("tel") + "-5288" + (1000 + i) + "；手机：1390000" + (1000 + i * 7))
             .put("sourceLink", "~/web/source/" + id + ".html")
             .put("thirdLink", group(bt) == 1 ? "~/web/third/" + id + ".html" : "").put("ajklink", group(bt) == 1 ? "~/web/ajk/" + id + ".html" : "")
             .put("thumb", "~/img/thumb/" + id + ".jpg").put("houseImg", "~/img/house/" + id + ".jpg").put("hqrimg", group(bt) == 1 ? "hqr/" + id + ".png" : "");
            StringBuilder kw = new StringBuilder();
            if (h.getInt("bemetro") == 1) kw.append("近地铁 ");
            if (h.getInt("school") == 1) kw.append("学区房 ");
            if (h.getInt("canLoan") == 1) kw.append("可贷款 ");
            h.put("keyWords", kw.toString().trim());
            // official documents (detail/getOfficial)
            JSONArray files = new JSONArray(), fs = texts.getJSONArray("files");
            for (int f = 0; f < fs.length(); f++) files.put(new JSONObject().put("name", fs.getJSONArray(f).getString(0))
                    .put("link", "~/files/" + id + "/" + fs.getJSONArray(f).getString(1) + ".html").put("type", "html"));
            h.put("imgs", new JSONArray().put(new JSONObject().put("img", "~/img/house/" + id + "_1.jpg")).put(new JSONObject().put("img", "~/img/house/" + id + "_2.jpg")))
             .put("targetTable", h.getInt("table") == 1 ? "~/img/table/" + id + ".png" : "").put("relatedFiles", files)
             .put("importantNotice", h.getString("notice")).put("beKnown", texts.getString("beKnown"))
             .put("annoncement", String.format(texts.getString("announce"), court, st.format(DT), platform, title, mode == 1 ? "拍卖" : "变卖", cx.getString("contact")))
             .put("targetDetail", String.format(Locale.ROOT, texts.getString("targetDetail"), title, area, btName, h.getString("atArea")));
            houses.put(id, h);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), low = path.toLowerCase(Locale.ROOT);
        try {
            if (path.startsWith("/home/")) {
                Map<String, String> p = new HashMap<>();
                parse(ex.getRequestURI().getRawQuery(), p);
                parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
                String api = path.substring(6), answer;
                java.util.concurrent.CountDownLatch h;
                synchronized (this) { calls.merge(api, 1, Integer::sum); answer = answers.get(api); h = held; }
                if (h != null) h.await();
                JSONObject r = null;
                if (answer == null) synchronized (this) { r = api(api, p); }
                send(ex, "application/json; charset=utf-8", (answer != null ? answer : resolve(r).toString()).getBytes(StandardCharsets.UTF_8));
            } else if (low.endsWith(".png") || low.endsWith(".jpg") || low.endsWith(".jpeg")) {
                // Every image path answers with the same placeholder PNG, whatever image it names,
                // where a real image host serves the named picture.
                send(ex, "image/png", PNG);
            } else if (low.startsWith("/51apps/") && low.endsWith(".apk")) {
                // The APK path answers with a short text body, not a package an installer could
                // read.
                send(ex, "application/vnd.android.package-archive", ("PK stand-in apk " + path).getBytes(StandardCharsets.UTF_8));
            } else if (low.endsWith(".html")) {
                // Each .html path answers with a page that only shows its own path, where a real
                // site serves the page's content.
                send(ex, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>stand-in</title></head><body><p>"
                        + path.replace("<", "&lt;") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, "application/json; charset=utf-8", fail(404, "not found: " + path).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, "application/json; charset=utf-8", ("{\"state\":-500,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(200, head ? -1 : body.length);
        if (head) ex.close();
        else try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    // ------------------------------------------------------------------ endpoints

    private JSONObject api(String ep, Map<String, String> p) throws JSONException {
        String oid = str(p, "oid");
        User u = users.get(oid);
        JSONObject r = ok();
        switch (ep) {
            case "account/androidlogin": {
                JSONObject cfg = seed.getJSONObject("config");
                r.put("latestver", latestVer).put("appmarkets", cfg.getJSONArray("appmarkets")).put("releaseNotes", cfg.getString("releaseNotes"));
                Set<Integer> fc = u == null ? Collections.emptySet() : focusCities(u);
                int city = fc.size() == 1 ? fc.iterator().next() : num(p, "gpscity", 0);
                banners(r, city);
                return r.put("contactcity", cfg.getJSONArray("contactcity")).put("phone", u == null ? "" : u.phone).put("realname", u == null ? "" : u.realname)
                        .put("bevip", u == null ? 0 : u.bevip).put("msgCounts", unread(u)).put("focuslist", u == null ? new JSONArray() : new JSONArray(u.focus))
                        .put("fzNotifyMsg", cfg.getJSONObject("fzNotifyMsg"));
            }
            case "account/mobilewxregister": {
                String code = str(p, "code");
                if (code.isEmpty()) return fail(1, "缺少微信授权码");
                String token = "wx" + Integer.toHexString(code.hashCode()) + Integer.toHexString(new StringBuilder(code).reverse().toString().hashCode());
                if ((u = users.get(token)) == null) {
                    users.put(token, u = new User());
                    u.token = token;
                    u.nickname = "微信用户" + token.substring(token.length() - 4);
                    JSONArray ms = seed.getJSONArray("messages");
                    for (int i = 0; i < ms.length(); i++) u.msgs.add(new JSONObject(ms.getJSONObject(i).toString()).put("msgid", "" + (++msgSeq)).put("readed", 0));
                }
                return r.put("data", new JSONObject().put("token", u.token).put("phone", u.phone).put("realname", u.realname).put("nickname", u.nickname)
                        .put("header", "~/img/avatar/" + u.token + ".png").put("bevip", u.bevip).put("msgCounts", unread(u)).put("focuslist", new JSONArray(u.focus)));
            }
            case "account/getBannerInfo":
                return banners(r, num(p, "city", 0));
            case "detail/bannerclick":
                bannerClicks.add(log(p));
                return r;
            case "stats/rshare":
                shares.add(log(p));
                return r;
            case "vcode/vcode": {
                String phone = str(p, "phone");
                if (!phone.matches("\\d{11}")) return fail(1, "手机号格式不正确");
                issue(phone);
                return r;
            }
            case "vcode/destroyVcode":
                if (u == null) return fail(1, "用户不存在");
                if (u.phone.isEmpty()) return fail(2, "未绑定手机号，无需验证码");
                issue(oid);
                return r;
            case "account/destroy": {
                if (u == null) return fail(1, "用户不存在");
                String code = str(p, "vcode");
                boolean good = u.phone.isEmpty() ? "000000".equals(code) : code.equals(codes.get(oid));
                if (!good) return fail(-12, "验证码错误");
                String phone = u.phone;
                users.remove(oid);
                codes.remove(oid);
                codes.remove(phone);
                for (List<JSONObject> l : Arrays.asList(appts, leads, shares, bannerClicks))
                    l.removeIf(o -> oid.equals(o.optString("oid")) || !phone.isEmpty() && phone.equals(o.optString("phone")));
                return r;
            }
            case "user/setphone": {
                if (u == null) return fail(1, "用户不存在");
                String phone = str(p, "phone"), name = str(p, "name");
                if (!phone.matches("\\d{11}") || name.length() < 2) return fail(-12, "姓名或手机号格式不正确");
                if (!str(p, "vcode").equals(codes.get(phone))) return fail(-12, "验证码错误或已失效");
                codes.remove(phone);
                u.phone = phone;
                u.realname = name;
                u.bevip = Math.max(u.bevip, 2);
                return r.put("bevip", u.bevip);
            }
            // ---- house lists
            case "index/hlist2":
                return list(r, p, h -> st(h) <= 2, Comparator.comparing((JSONObject h) -> st(h)).thenComparing(h -> h.optString(st(h) == 1 ? "endTime" : "startTime")));
            case "fm/auctioningList":
                return list(r, p, h -> st(h) == 1, Comparator.comparing(h -> h.optString("endTime")));
            case "fm/newupList": {
                int sort = num(p, "sort", 0);
                Comparator<JSONObject> c = sort == 0 ? Comparator.comparing((JSONObject h) -> h.optString("editDate")).reversed()
                        : sort == 1 ? Comparator.comparing(h -> h.optString("startTime")) : Comparator.comparingDouble(h -> h.optDouble("startPrice"));
                if (sort == 2 && num(p, "pricescope", 5) == 6) c = c.reversed();
                return list(r, p, h -> st(h) == 2, c);
            }
            case "fm/endedlist": {
                List<Integer> ss = num(p, "sgroup", 3) == 4 ? Arrays.asList(4, 5, 7) : Arrays.asList(3, 6);
                return list(r, p, h -> ss.contains(st(h)), Comparator.comparing((JSONObject h) -> h.optString("endTime")).reversed());
            }
            case "sitemap/marklist2": {
                Integer city = cityByName(str(p, "city"));
                if (city == null) return fail(1, "未找到该城市");
                JSONArray a = new JSONArray();
                for (JSONObject h : houses.values())
                    if (h.getInt("cityId") == city && h.getInt("property") == num(p, "type", 1) && st(h) <= 2)
                        a.put(pick(h, "fzID", "mapSite", "startPrice", "statusCode", "buildingName", "communityName"));
                return a.length() == 0 ? fail(2, "该城市暂无房源") : r.put("data", a);
            }
            case "sitemap/houseinfo":
            case "indexb/calendarhl": {
                JSONArray a = new JSONArray();
                for (String id : str(p, ep.startsWith("sitemap") ? "idlist" : "fzid").split("\\|"))
                    if (houses.containsKey(id)) a.put(row(houses.get(id)));
                return a.length() == 0 ? fail(1, "房源不存在") : r.put("data", a);
            }
            case "search/search": {
                String kw = str(p, "keyword").trim();
                if (kw.length() < 2) return fail(1, "关键词至少2个字");
                JSONArray a = new JSONArray();
                for (JSONObject h : houses.values())
                    if (h.getString("communityName").contains(kw) || h.getString("buildingName").contains(kw))
                        a.put(pick(h, "fzID", "communityName", "buildingName", "statusCode", "statusName", "buildingType"));
                return r.put("data", a);
            }
            // ---- detail
            case "detail/getOne": {
                JSONObject h = houses.get(str(p, "fzid"));
                if (h == null) return fail(1, "房源不存在或已下架");
                JSONObject d = new JSONObject(h.toString());
                for (String k : OFFICIAL) d.remove(k);
                for (String k : new String[]{"startDay", "startAt", "editDay", "seeDay", "seeAt", "seehouseText", "notice", "table"}) d.remove(k);
                return r.put("data", d.put("favorite", u != null && u.favs.containsKey(str(p, "fzid")) ? 1 : 0)
                        .put("pretime", appt(oid, str(p, "phone"), str(p, "fzid")) != null ? 1 : 0));
            }
            case "detail/getOfficial": {
                JSONObject h = houses.get(str(p, "fzid"));
                return h == null ? fail(1, "房源不存在或已下架") : r.put("data", pick(h, OFFICIAL));
            }
            case "detail/getauctionconsult":
            case "detail/getloanscheme": {
                JSONObject src = seed.getJSONObject(ep.endsWith("consult") ? "consult" : "loans");
                String c = str(p, "cityid");
                return src.has(c) ? r.put("data", src.get(c)) : fail(1, "该城市暂无相关信息");
            }
            case "detail/favorite": {
                if (u == null) return fail(1, "请先登录");
                if (!houses.containsKey(str(p, "fzid"))) return fail(2, "房源不存在");
                if (!u.favs.containsKey(str(p, "fzid"))) u.favs.put(str(p, "fzid"), new JSONObject().put("btype", num(p, "btype", 0)).put("remark", ""));
                return r;
            }
            // ---- favourites, calendar
            case "user/favlist": {
                if (u == null) return fail(1, "用户不存在");
                JSONArray a = new JSONArray();
                List<String> ids = new ArrayList<>(u.favs.keySet());
                Collections.reverse(ids);
                for (String id : ids)
                    a.put(pick(houses.get(id), "fzID", "buildingName", "communityName", "thumb", "statusCode", "buildingType").put("remarkContent", u.favs.get(id).getString("remark")));
                return r.put("data", a);
            }
            case "user/delfav":
                if ((u = users.get(str(p, "token"))) == null) return fail(1, "用户不存在");
                u.favs.remove(str(p, "fzid"));
                return r;
            case "user/favremark": {
                if (u == null) return fail(1, "用户不存在");
                JSONObject f = u.favs.get(str(p, "fzid"));
                if (f == null) return fail(2, "未收藏该房源");
                f.put("remark", str(p, "remark"));
                return r;
            }
            case "user/favcalendar": {
                if ((u = users.get(str(p, "token"))) == null) return fail(1, "用户不存在");
                String from = str(p, "from"), to = str(p, "to");
                int type = num(p, "type", 0);
                if (!from.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}") || !to.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}") || type < 1 || type > 3 || from.compareTo(to) > 0)
                    return fail(1, "参数错误");
                JSONArray a = new JSONArray();
                if (type < 3) {
                    String key = type == 1 ? "startTime" : "endTime";
                    for (String id : u.favs.keySet()) {
                        String t = houses.get(id).getString(key);
                        if (t.compareTo(from) >= 0 && t.compareTo(to) <= 0) a.put(new JSONObject().put(key, t).put("fzID", id));
                    }
                    return r.put("data", a);
                }
                for (Map.Entry<String, String> e : u.remarks.subMap(from.substring(0, 10), true, to.substring(0, 10), true).entrySet())
                    a.put(new JSONObject().put("day", e.getKey()).put("content", e.getValue()));
                JSONArray sh = new JSONArray();
                for (JSONObject ap : appts)
                    if (mine(ap, u.token, u.phone) && ap.getString("vhtime").compareTo(from) >= 0 && ap.getString("vhtime").compareTo(to) <= 0)
                        sh.put(pick(ap, "vhtime").put("fzID", ap.getString("fzid")));
                return r.put("data", a).put("sharr", sh);
            }
            case "user/upcalendarinfo": {
                if ((u = users.get(str(p, "token"))) == null) return fail(1, "用户不存在");
                String day = str(p, "day");
                try { LocalDate.parse(day, D); } catch (RuntimeException e) { return fail(2, "日期格式错误"); }
                if (str(p, "content").isEmpty()) u.remarks.remove(day); else u.remarks.put(day, str(p, "content"));
                return r;
            }
            // ---- focus areas
            case "focus/addfocus": {
                if (u == null) return fail(1, "用户不存在");
                int cityId = num(p, "cityId", 0), countyId = num(p, "countyId", 0);
                JSONObject c = cities.get(cityId), k = counties.get(countyId);
                if (c == null || countyId != 0 && (k == null || k.getInt("cityId") != cityId)) return fail(2, "地区不存在");
                for (JSONObject f : u.focus) if (f.getInt("cityId") == cityId && f.getInt("countyId") == countyId) return r;
                u.focus.add(0, new JSONObject().put("provinceId", c.getInt("provinceId")).put("provinceName", c.getString("provinceName")).put("cityId", cityId)
                        .put("cityName", c.getString("name")).put("countyId", countyId).put("countyName", k == null ? "全部" : k.getString("name")));
                return r;
            }
            case "focus/remvfocus":
                if (u == null) return fail(1, "用户不存在");
                u.focus.removeIf(f -> f.optInt("cityId") == num(p, "cityid", -1) && f.optInt("countyId") == num(p, "countyid", -1));
                return r;
            case "focus/focurcounties": {
                Set<Integer> cs = u == null ? new LinkedHashSet<>() : focusCities(u);
                if (cs.isEmpty() && cities.containsKey(num(p, "gpscity", 0))) cs.add(num(p, "gpscity", 0));
                if (cs.isEmpty()) return fail(1, "未设置关注地区");
                JSONArray names = new JSONArray(), ids = new JSONArray();
                for (int c : cs) {
                    JSONArray ks = cities.get(c).getJSONArray("counties");
                    for (int i = 0; i < ks.length(); i++) { names.put(ks.getJSONObject(i).getString("name")); ids.put(ks.getJSONObject(i).getInt("id")); }
                }
                return r.put("names", names).put("ids", ids);
            }
            case "user/gcityinfo": {
                Integer c = cityByName(str(p, "cityname"));
                if (c == null) return fail(1, "暂不支持该城市：" + str(p, "cityname"));
                JSONObject city = cities.get(c);
                return r.put("pname", city.getString("provinceName")).put("pcode", city.getInt("provinceId")).put("cname", city.getString("name")).put("ccode", c);
            }
            // ---- messages, treasure
            case "user/msglist": {
                if (u == null) return fail(1, "用户不存在");
                JSONArray a = new JSONArray();
                int from = (Math.max(1, num(p, "pi", 1)) - 1) * PAGE;
                for (int i = from; i < Math.min(from + PAGE, u.msgs.size()); i++) {
                    JSONObject m = u.msgs.get(i);
                    a.put(new JSONObject(m.toString()));
                    m.put("readed", 1);
                }
                return r.put("data", a);
            }
            case "user/tslist": {
                if (u == null) return fail(1, "用户不存在");
                JSONArray focus = focurlist(p);
                String day = str(p, "day");
                if (focus == null) return fail(2, "focurlist格式错误");
                List<JSONObject> sel = new ArrayList<>();
                JSONObject days = new JSONObject();
                for (JSONObject h : houses.values()) {
                    String sd = LocalDateTime.parse(h.getString("endTime"), DT).toLocalDate().minusDays(1).format(D);
                    if (st(h) == 1 && h.getInt("competePersons") <= 2 && inFocus(h, focus) && sd.compareTo(day) >= 0) { sel.add(h); days.put(h.getString("fzID"), sd); }
                }
                sel.sort(Comparator.comparing((JSONObject h) -> h.optString("endTime")));
                JSONArray a = new JSONArray();
                for (JSONObject h : sel) a.put(row(h));
                return r.put("data", a).put("day", days);
            }
            // ---- viewing appointments
            case "pretime/uppt": {
                if (u == null) return fail(1, "用户不存在");
                String fzid = str(p, "fzid"), phone = str(p, "phone");
                JSONObject h = houses.get(fzid);
                if (h == null) return fail(2, "房源不存在");
                if (!phone.matches("\\d{11}") || str(p, "name").isEmpty()) return fail(3, "请填写姓名和手机号");
                if (appt(oid, phone, fzid) == null) {
                    LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
                    String see = h.getString("seehouse");
                    String vh = see.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}") && see.compareTo(now.format(DT)) > 0 ? see : now.toLocalDate().plusDays(1).atTime(10, 0).format(DT);
                    appts.add(log(p).put("time", now.format(DT)).put("vhtime", vh).put("bedone", 0).put("thumb", h.getString("thumb"))
                            .put("house", (h.getString("communityName").isEmpty() ? "" : "[" + h.getString("communityName") + "] ") + h.getString("buildingName")));
                }
                if (num(p, "btype", 0) != 0 && !u.favs.containsKey(fzid)) u.favs.put(fzid, new JSONObject().put("btype", num(p, "btype", 0)).put("remark", ""));
                return r.put("hasfavorite", u.favs.containsKey(fzid) ? 1 : 0);
            }
            case "pretime/upptother":
                leads.add(log(p));
                return r;
            case "pretime/uptlist": {
                String phone = str(p, "phone");
                if (phone.isEmpty()) return fail(1, "未绑定手机号");
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject ap : appts) if (phone.equals(ap.optString("phone"))) mine.add(0, ap);
                JSONArray a = new JSONArray();
                int from = Math.max(0, num(p, "total", 0));
                for (int i = from; i < Math.min(mine.size(), from + PAGE); i++)
                    a.put(pick(mine.get(i), "thumb", "house", "time", "bedone").put("fzID", mine.get(i).getString("fzid")));
                return r.put("data", a);
            }
            // ---- help documents
            case "fm/knowledges":
                return r.put("klist", seed.getJSONArray("knowledges"));
            case "fm/help":
            case "fm/mzsm":
            case "fm/ysprotocol":
                return r.put("doclist", seed.getJSONObject("docs").getJSONArray(ep.substring(3)));
            default:
                return fail(404, "未知接口：" + ep);
        }
    }

    // ------------------------------------------------------------------ helpers for the endpoints

    private JSONObject list(JSONObject r, Map<String, String> p, Predicate<JSONObject> status, Comparator<JSONObject> order) throws JSONException {
        JSONArray focus = focurlist(p);
        if (focus == null) return fail(2, "focurlist格式错误");
        int prop = num(p, "property", 0), county = num(p, "countyid", 0);
        List<JSONObject> hs = new ArrayList<>();
        for (JSONObject h : houses.values())
            if (status.test(h) && (prop == 0 || h.getInt("property") == prop) && inFocus(h, focus) && (county == 0 || h.getInt("countyId") == county)
                    && (num(p, "bemetro", 0) != 1 || h.getInt("bemetro") == 1) && (num(p, "onlyschool", 0) != 1 || h.getInt("school") == 1)) hs.add(h);
        hs.sort(order);
        JSONArray a = new JSONArray();
        int from = (Math.max(1, num(p, "pi", 1)) - 1) * PAGE;
        for (int i = from; i < Math.min(hs.size(), from + PAGE); i++) a.put(row(hs.get(i)));
        return r.put("data", a);
    }

    private static JSONArray focurlist(Map<String, String> p) {
        try { return new JSONArray(str(p, "focurlist").isEmpty() ? "[]" : str(p, "focurlist")); } catch (JSONException e) { return null; }
    }

    private static boolean inFocus(JSONObject h, JSONArray focus) throws JSONException {
        for (int i = 0; i < focus.length(); i++) {
            JSONObject f = focus.getJSONObject(i);
            if (f.has("countyId") && f.getInt("countyId") != 0 ? f.getInt("countyId") == h.getInt("countyId") : f.optInt("cityId") == h.getInt("cityId")) return true;
        }
        return focus.length() == 0;
    }

    private JSONObject banners(JSONObject r, int city) throws JSONException {
        JSONArray sets = seed.getJSONArray("banners");
        JSONObject set = sets.getJSONObject(0);
        for (int i = 0; i < sets.length(); i++) if (sets.getJSONObject(i).getInt("city") == city) set = sets.getJSONObject(i);
        JSONArray img = new JSONArray(), det = new JSONArray(), par = new JSONArray(), items = set.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) { img.put(items.getJSONArray(i).getString(0)); det.put(items.getJSONArray(i).getString(1)); par.put(items.getJSONArray(i).getString(2)); }
        return r.put("adId", set.getInt("adId")).put("banners", img).put("bnrDetail", det).put("bnrParams", par);
    }

    private Set<Integer> focusCities(User u) {
        Set<Integer> s = new LinkedHashSet<>();
        for (JSONObject f : u.focus) s.add(f.optInt("cityId"));
        return s;
    }

    private Integer cityByName(String name) throws JSONException {
        name = name.trim().replaceAll("市$", "");
        for (JSONObject c : cities.values()) if (c.getString("name").equals(name)) return c.getInt("id");
        return null;
    }

    private JSONObject appt(String oid, String phone, String fzid) {
        for (JSONObject ap : appts) if (fzid.equals(ap.optString("fzid")) && mine(ap, oid, phone)) return ap;
        return null;
    }

    private static boolean mine(JSONObject ap, String oid, String phone) {
        return !oid.isEmpty() && oid.equals(ap.optString("oid")) || !phone.isEmpty() && phone.equals(ap.optString("phone"));
    }

    private void issue(String key) {
        String code = String.format("%06d", rnd.nextInt(1000000));
        codes.put(key, code);
        // The code is only stored and printed to standard output; nothing is sent to the phone, so
        // tests read it with issuedCode.
        System.out.println("[stub] verification code for " + key + ": " + code);
    }

    private static int unread(User u) {
        int n = 0;
        if (u != null) for (JSONObject m : u.msgs) if (m.optInt("readed") == 0) n++;
        return n;
    }

    private static JSONObject row(JSONObject h) throws JSONException { return pick(h, ROW); }

    private static JSONObject pick(JSONObject src, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, src.get(k));
        return o;
    }

    private static JSONObject log(Map<String, String> p) throws JSONException {
        return new JSONObject(new TreeMap<>(p)).put("at", LocalDateTime.now().format(DT));
    }

    private static int st(JSONObject h) { return h.optInt("statusCode"); }

    private static int group(int buildingType) { return buildingType == 1 || buildingType == 5 || buildingType == 6 ? 1 : 2; }

    private static double round(double v, int digits) { double f = Math.pow(10, digits); return Math.round(v * f) / f; }

    private static JSONObject ok() throws JSONException { return new JSONObject().put("state", 0); }

    private static JSONObject fail(int state, String message) throws JSONException { return new JSONObject().put("state", state).put("message", message); }

    private static String str(Map<String, String> p, String k) { String v = p.get(k); return v == null ? "" : v; }

    private static int num(Map<String, String> p, String k, int def) {
        try { return Integer.parseInt(str(p, k).trim()); } catch (NumberFormatException e) { return def; }
    }

    /** Deep copy of an answer with every "~/..." string turned into an absolute URL under baseUrl(). */
    private Object resolve(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v, c = new JSONObject();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next(); c.put(k, resolve(o.get(k))); }
            return c;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v, c = new JSONArray();
            for (int i = 0; i < a.length(); i++) c.put(resolve(a.get(i)));
            return c;
        }
        return v instanceof String && ((String) v).startsWith("~/") ? base + ((String) v).substring(2) : v;
    }

    // ------------------------------------------------------------------ low level

    /** Query/form decoding: %XX as UTF-8 bytes, '+' as space, anything else taken literally (the app sends no '+'). */
    static void parse(String s, Map<String, String> into) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            into.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
    }

    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 2;
            } else {
                byte[] u = (c == '+' ? " " : String.valueOf(c)).getBytes(StandardCharsets.UTF_8);
                b.write(u, 0, u.length);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) throw new FileNotFoundException("stubserver/seed.json not on the classpath");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    /*
     * The JDK server answers 400 to request targets holding raw | { } " or non-ASCII bytes, which the
     * app's OkHttp leaves unescaped in GET queries (idlist=a|b, fzid=a|b, focurlist=[{...}]). The public
     * port is therefore a small front that percent-encodes such bytes in each request line and passes
     * the request on to the JDK server (bodies by Content-Length; no chunked uploads).
     */
    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket c = front.accept();
                daemon(() -> relay(c));
            } catch (IOException e) {
                if (!front.isClosed()) e.printStackTrace();
            }
        }
    }

    private void relay(Socket c) {
        try (Socket cc = c; Socket up = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = new BufferedOutputStream(up.getOutputStream());
            Thread back = new Thread(() -> { try { copy(up.getInputStream(), c.getOutputStream(), Long.MAX_VALUE); } catch (IOException ignored) { } finally { close(c); } });
            back.setDaemon(true);
            back.start();
            for (String line; (line = readLine(in)) != null; ) {
                if (line.isEmpty()) continue;
                String[] rl = line.split(" ", 3);
                if (rl.length == 3) line = rl[0] + " " + escape(rl[1]) + " " + rl[2];
                long len = 0;
                StringBuilder head = new StringBuilder(line).append("\r\n");
                for (String h; (h = readLine(in)) != null && !h.isEmpty(); head.append(h).append("\r\n"))
                    if (h.regionMatches(true, 0, "content-length:", 0, 15)) len = Long.parseLong(h.substring(15).trim());
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                copy(in, out, len);
                out.flush();
            }
            up.shutdownOutput();
            back.join(10000);
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static String escape(String target) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < target.length(); i++) {
            char c = target.charAt(i);
            boolean pct = c == '%' && i + 2 < target.length() && Character.digit(target.charAt(i + 1), 16) >= 0 && Character.digit(target.charAt(i + 2), 16) >= 0;
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0 || c == '%' && !pct) b.append(String.format("%%%02X", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch; (ch = in.read()) != '\n'; ) {
            if (ch < 0) return b.size() == 0 ? null : b.toString("ISO-8859-1");
            if (ch != '\r') b.write(ch);
        }
        return b.toString("ISO-8859-1");
    }

    private static void copy(InputStream in, OutputStream out, long n) throws IOException {
        byte[] buf = new byte[8192];
        for (int k; n > 0 && (k = in.read(buf, 0, (int) Math.min(buf.length, n))) > 0; n -= k) { out.write(buf, 0, k); out.flush(); }
    }

    private static void close(Socket s) { try { s.close(); } catch (IOException ignored) { } }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        t.start();
    }
}

// Stand-in for the parking backend that the POS app calls (every /api/pos-end/v1.0.0 and
// /api/pos-end/v2.0.0 path). It keeps its state in memory, loaded from
// seed.json beside it, and listens on 127.0.0.1 only. Its payment provider is a billing stand-in
// that answers "still paying" until test code calls setPaid(true); its licence activation
// (/ocrInfo) always refuses.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {

    /** Copied from com.dorreno.pos.utils.AesUtils: the key the app encrypts the sign-in data with. */
    private static final String AES_KEY = "dorrenoPosKey#16";

    private static final String V1 = "/api/pos-end/v1.0.0";
    private static final String V2 = "/api/pos-end/v2.0.0";

    private final Store store;
    private final Map<String, String> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] apk;
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private boolean paid;

    public BackendServer(int port) {
        requestedPort = port;
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("/backend/seed.json not on the class path");
            }
            store = new Store(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the seed", e);
        }
        apk = new byte[48 * 1024];
        byte[] head = "PK\u0003\u0004".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(head, 0, apk, 0, head.length);
        for (int i = head.length; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
    }

    // ---- life cycle ----

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The port it listens on (the free one chosen when started with 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        backend.start();
        System.out.println("backend stand-in on http://127.0.0.1:" + backend.port());
        new CountDownLatch(1).await();
    }

    // ---- for tests ----

    /** Billing stand-in: false (the default) keeps every payment waiting; only tests set true. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Whether sign-in and /checkUp offer the seed's update package. */
    public synchronized void setUpdateAvailable(boolean available) {
        store.updateAvailable = available;
    }

    /** Forgets every session: the next call with an old cookie gets HTTP 401. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** The spot as /spots/new/detail shows it, by its display id (e.g. "A002"), or null. */
    public synchronized JSONObject spot(String parkingSpotId) {
        for (Store.Spot s : store.spots.values()) {
            if (s.code.equals(parkingSpotId)) {
                return spotDetail(s);
            }
        }
        return null;
    }

    /** The order as /order-detail shows it, or null. */
    public synchronized JSONObject order(String orderNo) {
        Store.Record r = store.recordByOrderNo(orderNo);
        return r == null ? null : orderDetail(r);
    }

    public synchronized List<JSONObject> failureReports() {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject o : store.failureReports) {
            copy.add(copyOf(o));
        }
        return copy;
    }

    /** Record ids reported printed through /print-ticket, in order. */
    public synchronized List<String> printedRecords() {
        return new ArrayList<>(store.printed);
    }

    /** {signed, inCounts, outCounts} of the staff account, or null. */
    public synchronized JSONObject punchCounts(String account) {
        Store.Staff s = store.staffByAccount(account);
        if (s == null) {
            return null;
        }
        JSONObject o = new JSONObject();
        try {
            o.put("signed", s.signed);
            o.put("inCounts", s.inCounts);
            o.put("outCounts", s.outCounts);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    // ---- HTTP ----

    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new HashMap<>();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req q = new Req(ex);
            synchronized (this) {
                reply = route(q);
            }
        } catch (Exception e) {
            reply = new Reply();
            reply.status = 500;
            reply.body = ("{\"code\":500,\"message\":\"" + e.toString().replace("\"", "'") + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply envelope(int code, String message, Object data) throws Exception {
        JSONObject o = new JSONObject();
        o.put("code", code);
        o.put("message", message);
        o.put("data", data == null ? JSONObject.NULL : data);
        Reply r = new Reply();
        r.body = o.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Reply ok(Object data) throws Exception {
        return envelope(0, "", data);
    }

    private static Reply fail(String message) throws Exception {
        return envelope(1, message, null);
    }

    private static Reply status(int status, String message) throws Exception {
        Reply r = envelope(status, message, null);
        r.status = status;
        return r;
    }

    private Reply route(Req q) throws Exception {
        String p = q.path;
        if (p.startsWith("/files/") && q.method.equals("GET")) {
            byte[] img = store.images.get(p.substring("/files/".length()));
            if (img == null) {
                return status(404, "not found");
            }
            Reply r = new Reply();
            r.type = "image/jpeg";
            r.body = img;
            return r;
        }
        if (p.equals("/download/app.apk") && q.method.equals("GET")) {
            Reply r = new Reply();
            r.type = "application/vnd.android.package-archive";
            r.body = apk;
            return r;
        }
        boolean v1 = p.startsWith(V1 + "/");
        boolean v2 = p.startsWith(V2 + "/");
        if (!v1 && !v2) {
            return status(404, "not found");
        }
        String sub = p.substring(V1.length());
        String m = q.method;
        if (v1 && sub.equals("/signIn") && m.equals("POST")) {
            return signIn(q);
        }
        Store.Staff me = null;
        for (String value : q.sessionValues()) {
            String id = sessions.get(value);
            if (id != null) {
                me = store.staff.get(id);
                break;
            }
        }
        if (me == null) {
            return status(401, "身份过期，请重新登录");
        }
        String[] seg = sub.substring(1).split("/");
        if (v2) {
            if (m.equals("POST") && sub.equals("/pay/park")) return payPark(q, me);
            if (m.equals("GET") && sub.equals("/pay/query")) return payQuery(q);
            if (m.equals("POST") && sub.equals("/pay/out")) return payOut(q, me);
            if (m.equals("POST") && sub.equals("/pay/card")) return payCard(q, me);
            if (m.equals("POST") && sub.equals("/pay/new-recovery")) return newRecovery(q, me);
            return status(404, "not found");
        }
        if (m.equals("POST") && sub.equals("/punch")) return punch(q, me);
        if (m.equals("GET") && sub.equals("/check")) return check(me);
        if (m.equals("GET") && sub.equals("/schedule")) return schedule(me);
        if (m.equals("GET") && sub.equals("/performance")) return performance(me);
        if (m.equals("GET") && sub.equals("/entryRates")) return entryRates();
        if (m.equals("GET") && sub.equals("/checkUp")) return checkUp(q);
        if (m.equals("POST") && sub.equals("/ocrInfo")) return fail("激活失败");
        if (m.equals("GET") && sub.equals("/exlots")) return lots(q);
        if (m.equals("GET") && sub.equals("/spots")) return spotList(q);
        if (m.equals("GET") && sub.equals("/spots/new/detail")) return spotDetailCall(q);
        if (m.equals("PUT") && seg.length == 4 && seg[0].equals("spots") && seg[1].equals("status")) return spotStatus(q, seg[3], me);
        if (m.equals("GET") && sub.equals("/spots/wait-print")) return waitPrint(q);
        if (m.equals("PUT") && seg.length == 2 && seg[0].equals("record")) return recordPlate(q, seg[1], me);
        if (m.equals("PUT") && sub.equals("/merge")) return merge(q, true);
        if (m.equals("DELETE") && sub.equals("/merge")) return merge(q, false);
        if (m.equals("GET") && sub.equals("/tplate")) return ok(store.nextTempPlate());
        if (m.equals("PUT") && seg.length == 3 && seg[0].equals("patrol") && seg[1].equals("change")) return changeCar(q, seg[2], me);
        if (m.equals("POST") && sub.equals("/lpr-upload")) return lprUpload(q);
        if (m.equals("POST") && seg.length == 3 && seg[0].equals("upload") && seg[1].equals("image")) return uploadImage(q, seg[2]);
        if (m.equals("PUT") && seg.length == 2 && seg[0].equals("empty")) return empty(q, seg[1], me);
        if (m.equals("POST") && seg.length == 2 && seg[0].equals("patrol")) return patrolImage(q, seg[1]);
        if (m.equals("GET") && sub.equals("/record")) return recordList(q);
        if (m.equals("GET") && sub.equals("/orders")) return orderList(q);
        if (m.equals("GET") && sub.equals("/order-detail")) return orderDetailCall(q);
        if (m.equals("GET") && seg.length == 3 && seg[0].equals("record") && seg[1].equals("order")) return recordOrder(seg[2]);
        if (m.equals("GET") && sub.equals("/arrears-orders")) return arrearsOrders(q);
        if (m.equals("POST") && sub.equals("/recovered")) return recovered(q, me);
        if (m.equals("GET") && sub.equals("/rowList")) return cardList();
        if (m.equals("GET") && sub.equals("/member/history")) return cardHistory();
        if (m.equals("POST") && seg.length == 2 && seg[0].equals("print-ticket")) return printTicket(seg[1], me);
        if (m.equals("POST") && sub.equals("/failure-report")) return failureReport(q, me);
        return status(404, "not found");
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    private static JSONObject copyOf(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- session and staff ----

    private Reply signIn(Req q) throws Exception {
        JSONObject credentials;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(q.str("data")));
            credentials = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return fail("登录信息无法识别");
        }
        Store.Staff s = store.staffByAccount(credentials.optString("account", ""));
        if (s == null || !s.password.equals(credentials.optString("password", ""))) {
            return fail("账号或密码错误");
        }
        byte[] token = new byte[16];
        random.nextBytes(token);
        StringBuilder value = new StringBuilder();
        for (byte b : token) {
            value.append(String.format("%02x", b));
        }
        sessions.put(value.toString(), s.id);

        Store.Lot lot = store.lots.get(s.lotId);
        JSONObject d = new JSONObject();
        d.put("account", s.account);
        d.put("jobNo", s.jobNo);
        d.put("ownerId", store.ownerId);
        d.put("name", s.name);
        d.put("id", s.id);
        d.put("parkingLotId", lot != null ? lot.id : "");
        d.put("parkingLotName", lot != null ? lot.name : "");
        d.put("location", lot != null ? lot.location : "");
        d.put("signStatus", s.signed ? "in" : "out");
        d.put("ticket", copyOf(store.ticket));
        d.put("spotIcon", store.spotIcon);
        JSONObject pkg = pkgInfo(q.str("version"));
        if (pkg.getBoolean("pkgUpdate")) {
            for (String key : new String[]{"pkgUpdate", "pkgUrl", "pkgVersion", "pkgDesc"}) {
                d.put(key, pkg.get(key));
            }
        }
        Reply r = ok(d);
        r.headers.put("Set-Cookie", "SESSION=" + value + "; Path=/");
        return r;
    }

    private JSONObject pkgInfo(String appVersion) throws Exception {
        String version = store.update.getString("version");
        boolean newer = store.updateAvailable && compareVersions(appVersion, version) < 0;
        JSONObject o = new JSONObject();
        o.put("pkgUpdate", newer);
        o.put("pkgVersion", newer ? version : "");
        o.put("pkgUrl", newer ? baseUrl() + "/download/app.apk" : "");
        o.put("pkgDesc", newer ? store.update.optString("desc", "") : "");
        return o;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? leadingInt(x[i]) : 0;
            int r = i < y.length ? leadingInt(y[i]) : 0;
            if (p != r) {
                return Integer.compare(p, r);
            }
        }
        return 0;
    }

    private static int leadingInt(String s) {
        int n = 0;
        for (char c : s.toCharArray()) {
            if (c < '0' || c > '9') {
                break;
            }
            n = n * 10 + (c - '0');
        }
        return n;
    }

    private Reply checkUp(Req q) throws Exception {
        return ok(pkgInfo(q.str("version")));
    }

    private Reply punch(Req q, Store.Staff me) throws Exception {
        String type = q.str("signType");
        if (!type.equals("in") && !type.equals("out")) {
            return fail("签到类型错误");
        }
        if (type.equals("in")) {
            me.signed = true;
            me.inCounts++;
        } else {
            me.signed = false;
            me.outCounts++;
        }
        Store.Lot lot = nearestLot(q.str("lon"), q.str("lat"), me);
        JSONObject d = new JSONObject();
        d.put("signType", type);
        d.put("inCounts", me.inCounts);
        d.put("outCounts", me.outCounts);
        d.put("parkingLotId", lot != null ? lot.id : "");
        d.put("parkingLotName", lot != null ? lot.name : "");
        return ok(d);
    }

    /** The lot nearest to the given position; the staff's own lot when there is no position. */
    private Store.Lot nearestLot(String lon, String lat, Store.Staff me) {
        double x, y;
        try {
            x = Double.parseDouble(lon);
            y = Double.parseDouble(lat);
        } catch (NumberFormatException e) {
            return store.lots.get(me.lotId);
        }
        Store.Lot best = store.lots.get(me.lotId);
        double bestDistance = Double.MAX_VALUE;
        for (Store.Lot l : store.lots.values()) {
            String[] pos = l.location.split(",");
            if (pos.length != 2) {
                continue;
            }
            double dx = Double.parseDouble(pos[0].trim()) - x;
            double dy = Double.parseDouble(pos[1].trim()) - y;
            double distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = l;
            }
        }
        return best;
    }

    private Reply check(Store.Staff me) throws Exception {
        JSONObject d = new JSONObject();
        d.put("signed", me.signed);
        d.put("inCounts", me.inCounts);
        d.put("outCounts", me.outCounts);
        return ok(d);
    }

    private Reply schedule(Store.Staff me) throws Exception {
        JSONObject plan = me.schedule;
        JSONArray weekdays = plan.getJSONArray("weekdays");
        LocalDate today = Instant.ofEpochMilli(Store.now()).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate();
        JSONArray list = new JSONArray();
        for (int day = 1; day <= today.lengthOfMonth(); day++) {
            LocalDate date = today.withDayOfMonth(day);
            boolean onDuty = false;
            for (int i = 0; i < weekdays.length(); i++) {
                onDuty |= weekdays.getInt(i) == date.getDayOfWeek().getValue();
            }
            if (!onDuty) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("year", date.getYear());
            item.put("month", date.getMonthValue());
            item.put("day", day);
            item.put("parkingLots", new JSONArray(plan.getJSONArray("parkingLots").toString()));
            item.put("allParkValid", plan.getBoolean("allParkValid"));
            item.put("shiftConfig", new JSONArray(plan.getJSONArray("shiftConfig").toString()));
            list.put(item);
        }
        return ok(list);
    }

    private Reply performance(Store.Staff me) throws Exception {
        JSONObject d = new JSONObject();
        d.put("signed", me.signed);
        d.put("jobNo", me.jobNo);
        d.put("name", me.name);
        d.put("entryOrder", me.entryOrder);
        d.put("printOrder", me.printOrder);
        d.put("recoveryCounts", me.recoveryCounts);
        d.put("recoveryOrder", me.recoveryOrder);
        d.put("memberCard", me.memberCard);
        d.put("orderAmount", me.orderAmount);
        d.put("recoveryAmount", me.recoveryAmount);
        d.put("memberAmount", me.memberAmount);
        return ok(d);
    }

    /** Per lot, today's orders and how many of them carry a plate. */
    private Reply entryRates() throws Exception {
        String day = Store.localFmt("yyyy-MM-dd", Store.now());
        JSONArray list = new JSONArray();
        for (Store.Lot lot : store.lots.values()) {
            int all = 0;
            int plated = 0;
            for (Store.Record r : store.records.values()) {
                if (r.lotId.equals(lot.id) && Store.localFmt("yyyy-MM-dd", r.inTime).equals(day)) {
                    all++;
                    if (!r.plate.isEmpty()) {
                        plated++;
                    }
                }
            }
            JSONObject o = new JSONObject();
            o.put("parkingLotId", lot.id);
            o.put("parkingLotName", lot.name);
            o.put("recordDay", day);
            o.put("updateTime", Store.local(Store.now()));
            o.put("chargePlatedOrder", plated);
            o.put("chargedOrder", all);
            list.put(o);
        }
        return ok(list);
    }

    // ---- lots and spots ----

    private static int intParam(Req q, String name, int fallback) {
        try {
            return Integer.parseInt(q.str(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private Reply lots(Req q) throws Exception {
        int pageSize = Math.max(1, intParam(q, "pageSize", 10));
        int current = Math.max(1, intParam(q, "current", 1));
        List<Store.Lot> all = new ArrayList<>(store.lots.values());
        JSONArray list = new JSONArray();
        for (int i = (current - 1) * pageSize; i < Math.min(all.size(), current * pageSize); i++) {
            JSONObject o = new JSONObject();
            o.put("parkingLotId", all.get(i).id);
            o.put("parkingLotName", all.get(i).name);
            list.put(o);
        }
        JSONObject d = new JSONObject();
        d.put("total", all.size());
        d.put("list", list);
        return ok(d);
    }

    /** The spot list: data and the lot's counters at the top level of the reply. */
    private Reply spotList(Req q) throws Exception {
        String lotId = q.str("parkingLotId");
        String status = q.str("status");
        String filter = q.str("spotId").toUpperCase(Locale.ROOT);
        int pageSize = Math.max(1, intParam(q, "pageSize", 20));
        int current = Math.max(1, intParam(q, "current", 1));
        int occupy = 0;
        int recorded = 0;
        int unrecord = 0;
        List<Store.Spot> matching = new ArrayList<>();
        for (Store.Spot s : store.spotsOf(lotId)) {
            int st = store.status(s);
            if (st != 0) {
                occupy++;
            }
            if (st == 3) {
                recorded++;
            } else if (st == 1 || st == 2) {
                unrecord++;
            }
            boolean statusMatches = status.equals("1") ? (st == 1 || st == 2)
                    : status.equals("3") ? st == 3
                    : status.equals("0") ? st == 0
                    : true;
            if (statusMatches && (filter.isEmpty() || s.code.toUpperCase(Locale.ROOT).contains(filter))) {
                matching.add(s);
            }
        }
        JSONArray data = new JSONArray();
        for (int i = (current - 1) * pageSize; i < Math.min(matching.size(), current * pageSize); i++) {
            data.put(spotItem(matching.get(i)));
        }
        JSONObject o = new JSONObject();
        o.put("code", 0);
        o.put("message", "");
        o.put("data", data);
        o.put("total", matching.size());
        o.put("occupy", occupy);
        o.put("recorded", recorded);
        o.put("unrecord", unrecord);
        Reply r = new Reply();
        r.body = o.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private JSONObject spotItem(Store.Spot s) throws Exception {
        int st = store.status(s);
        Store.Record r = s.current;
        JSONObject o = new JSONObject();
        o.put("_id", s.id);
        o.put("parkingSpotId", s.code);
        o.put("status", st);
        o.put("chargeStatus", st);
        if (!s.spotColor.isEmpty()) {
            o.put("spotColor", s.spotColor);
        }
        o.put("deviceSn", s.deviceSn);
        o.put("sensorStatus", s.sensorStatus);
        String plate = r != null ? r.plate : "";
        o.put("specialFlag", store.specialFlag(plate, s.lotId));
        o.put("arrears", store.arrearsAmount(plate));
        o.put("licensePlate", plate);
        o.put("orderNo", r != null ? r.orderNo : "");
        o.put("recordId", r != null ? r.id : "");
        o.put("patrolExpired", r != null && r.patrolExpired);
        return o;
    }

    private JSONObject spotDetail(Store.Spot s) {
        try {
            Store.Record r = s.current;
            JSONObject o = new JSONObject();
            o.put("_id", s.id);
            o.put("parkingSpotId", s.code);
            o.put("status", store.status(s));
            o.put("deviceSn", s.deviceSn);
            if (r == null) {
                return o;
            }
            o.put("inTime", r.inTime);
            o.put("inType", r.inType);
            o.put("recordId", r.id);
            o.put("orderNo", r.orderNo);
            o.put("patrolExpired", r.patrolExpired);
            Store.Lot lot = store.lots.get(s.lotId);
            o.put("wechatCode", lot != null ? lot.wechatCode : "");
            if (!r.patrolImages.isEmpty()) {
                o.put("patrolImages", new JSONArray(r.patrolImages));
            } else if (!r.plateImage.isEmpty()) {
                o.put("plateImageUrl", r.plateImage);
            }
            if (!r.plate.isEmpty()) {
                o.put("licensePlate", r.plate);
                o.put("entryTime", r.entryTime);
                o.put("plateRecordType", r.entryType);
                o.put("vehicleType", r.vehicleType);
                o.put("plateNumberColor", r.plateColor);
                o.put("specialFlag", store.specialFlag(r.plate, r.lotId));
                o.put("plateArrears", store.arrearsAmount(r.plate));
            }
            if (r.ticketPrintTime > 0) {
                o.put("ticketPrintTime", r.ticketPrintTime);
            }
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply spotDetailCall(Req q) throws Exception {
        String id = q.str("id");
        Store.Spot s = id.isEmpty() ? store.spotByCode(q.str("lotId"), q.str("spotId")) : store.spots.get(id);
        if (s == null) {
            return fail("车位不存在");
        }
        return ok(spotDetail(s));
    }

    /** Correction by the attendant: 1 a car is there (opens a record), 0 the spot is free. */
    private Reply spotStatus(Req q, String id, Store.Staff me) throws Exception {
        Store.Spot s = store.spots.get(id);
        if (s == null) {
            return fail("车位不存在");
        }
        String status = q.str("status");
        if (status.equals("1")) {
            if (s.current == null) {
                store.open(s, "manual", me);
            }
        } else if (status.equals("0")) {
            if (s.current != null) {
                store.end(s.current, "manual", me);
            }
        } else {
            return fail("车位状态有误");
        }
        return ok(spotDetail(s));
    }

    private Store.Record openRecord(String recordId) {
        Store.Record r = store.records.get(recordId);
        return r == null || r.ended ? null : r;
    }

    private String duplicateMessage(Store.Record other) {
        Store.Spot s = store.spots.get(other.spotRef);
        return "当前车牌已在泊位" + (s != null ? s.code : "") + "停放，请勿重复录入";
    }

    private Reply recordPlate(Req q, String recordId, Store.Staff me) throws Exception {
        Store.Record r = openRecord(recordId);
        if (r == null) {
            return fail("停车记录不存在或已结束");
        }
        String plate = q.str("platNo");
        if (plate.isEmpty()) {
            return fail("车牌号不能为空");
        }
        Store.Record other = store.openWithPlate(r.lotId, plate, r);
        if (other != null) {
            return fail(duplicateMessage(other));
        }
        store.setPlate(r, plate, intParam(q, "platColor", 1), intParam(q, "vehicleType", 0), q.str("carPlateType"), me);
        if (!q.str("imageUrl").isEmpty()) {
            r.plateImage = q.str("imageUrl");
        }
        Store.Record earlier = store.mergeCandidate(r);
        if (earlier != null) {
            r.mergeCandidate = earlier.id;
            JSONObject info = new JSONObject();
            info.put("id", r.id);
            info.put("plateNumber", plate);
            info.put("inTime", Store.local(earlier.inTime));
            JSONObject d = new JSONObject();
            d.put("merge", true);
            d.put("info", info);
            return ok(d);
        }
        return ok(new JSONObject());
    }

    /** PUT: the record takes over the earlier record's in time; DELETE: the offer is dropped. */
    private Reply merge(Req q, boolean accept) throws Exception {
        Store.Record r = store.records.get(q.str("id"));
        if (r == null) {
            return fail("停车记录不存在");
        }
        Store.Record earlier = r.mergeCandidate == null ? null : store.records.get(r.mergeCandidate);
        r.mergeCandidate = null;
        if (!accept) {
            return ok(new JSONObject());
        }
        if (earlier == null) {
            return fail("没有可合并的订单");
        }
        r.inTime = earlier.inTime;
        r.paid += earlier.paid;
        earlier.paid = 0;
        earlier.merged = true;
        earlier.payable = 0;
        return ok(new JSONObject());
    }

    /** Another car stands in the spot: the old record ends, a new one begins with the new plate. */
    private Reply changeCar(Req q, String recordId, Store.Staff me) throws Exception {
        Store.Record r = openRecord(recordId);
        if (r == null) {
            return fail("停车记录不存在或已结束");
        }
        String plate = q.str("platNo");
        if (plate.isEmpty()) {
            return fail("车牌号不能为空");
        }
        Store.Record other = store.openWithPlate(r.lotId, plate, r);
        if (other != null) {
            return fail(duplicateMessage(other));
        }
        Store.Spot s = store.spots.get(r.spotRef);
        Store.Record target = r;
        if (!r.plate.isEmpty() && !r.plate.equals(plate)) {
            store.end(r, "patrol", me);
            target = store.open(s, "patrol", me);
        }
        store.setPlate(target, plate, intParam(q, "platColor", 1), intParam(q, "vehicleType", 0), q.str("carPlateType"), me);
        if (!q.str("imageUrl").isEmpty()) {
            target.plateImage = q.str("imageUrl");
        }
        return ok(spotDetail(s));
    }

    private String imageUrl(Req.Part img) {
        return baseUrl() + "/files/" + store.storeImage(img.data);
    }

    /** flag 1 stores the photo, 2 recognises the plate, 3 both. The recognition is a stand-in: it
     * answers the plate this server holds for the record's car. */
    private Reply lprUpload(Req q) throws Exception {
        int flag = intParam(q, "flag", 0);
        if ((flag & 3) == 0) {
            return fail("参数错误");
        }
        Req.Part img = q.file("img");
        if (img == null) {
            return fail("未收到图片");
        }
        Store.Record r = store.records.get(q.str("recordId"));
        String url = "";
        if ((flag & 1) != 0) {
            url = imageUrl(img);
            if (r != null) {
                r.plateImage = url;
            }
        }
        String plate = "";
        String color = "";
        if ((flag & 2) != 0 && r != null) {
            plate = !r.plate.isEmpty() ? r.plate : r.expectedPlate;
            if (!plate.isEmpty()) {
                Store.Car c = store.cars.get(plate);
                color = c != null ? c.colorName : plate.length() == 8 ? "green" : "blue";
            }
        }
        JSONObject d = new JSONObject();
        d.put("imgUrl", url);
        d.put("plateNumber", plate);
        d.put("plateColor", color);
        return ok(d);
    }

    private Reply uploadImage(Req q, String recordId) throws Exception {
        Req.Part img = q.file("img");
        if (img == null) {
            return fail("未收到图片");
        }
        String url = imageUrl(img);
        Store.Record r = store.records.get(recordId);
        if (r != null) {
            r.plateImage = url;
        }
        return ok(url);
    }

    private Reply empty(Req q, String recordId, Store.Staff me) throws Exception {
        Store.Record r = openRecord(recordId);
        if (r == null) {
            return fail("停车记录不存在或已结束");
        }
        r.outImage = q.str("imageUrl");
        store.end(r, "manual", me);
        JSONObject d = new JSONObject();
        d.put("id", r.id);
        d.put("spotId", r.spotRef);
        return ok(d);
    }

    private Reply patrolImage(Req q, String recordId) throws Exception {
        Store.Record r = openRecord(recordId);
        if (r == null) {
            return fail("停车记录不存在或已结束");
        }
        Req.Part img = q.file("img");
        if (img == null) {
            return fail("未收到图片");
        }
        String url = imageUrl(img);
        r.patrolImages.add(url);
        r.patrolExpired = false;
        return ok(url);
    }

    /** The records of a spot given by its _id. */
    private List<Store.Record> recordsOfSpot(String id) {
        Store.Spot s = store.spots.get(id);
        return s == null ? new ArrayList<>() : store.recordsOfSpot(s.id);
    }

    private Reply recordList(Req q) throws Exception {
        JSONArray list = new JSONArray();
        for (Store.Record r : recordsOfSpot(q.str("id"))) {
            Store.Spot s = store.spots.get(r.spotRef);
            JSONObject o = new JSONObject();
            o.put("_id", r.id);
            o.put("spotId", s.code);
            o.put("parkingLotName", store.lots.get(r.lotId).name);
            o.put("orderNo", r.orderNo);
            o.put("inTime", Store.iso(r.inTime));
            if (!r.plate.isEmpty()) {
                o.put("plateNumber", r.plate);
            }
            if (r.ended) {
                o.put("outTime", Store.iso(r.outTime));
            }
            o.put("status", r.abnormal ? 1 : 0);
            list.put(o);
        }
        return ok(list);
    }

    private Reply waitPrint(Req q) throws Exception {
        String lotId = q.str("lotId");
        String curr = q.str("currSpotId");
        boolean reverse = q.str("reverse").equals("true");
        List<Store.Spot> waiting = new ArrayList<>();
        for (Store.Spot s : store.spotsOf(lotId)) {
            if (store.status(s) == 3 && s.current.ticketPrintTime == 0) {
                waiting.add(s);
            }
        }
        if (reverse) {
            java.util.Collections.reverse(waiting);
        }
        int dir = reverse ? -1 : 1;
        Store.Spot pick = null;
        if (q.str("reget").equals("true") && !curr.isEmpty()) {
            Store.Spot s = store.spotByCode(lotId, curr);
            if (s != null && store.status(s) == 3) {
                pick = s;
            }
        }
        if (pick == null) {
            for (Store.Spot s : waiting) {
                if (curr.isEmpty() || s.code.compareTo(curr) * dir > 0) {
                    pick = s;
                    break;
                }
            }
        }
        if (pick == null && !waiting.isEmpty()) {
            pick = waiting.get(0);
        }
        if (pick == null) {
            return fail("暂无数据");
        }
        Store.Spot next = null;
        int at = waiting.indexOf(pick);
        for (int i = 1; i <= waiting.size(); i++) {
            Store.Spot s = waiting.get(((at < 0 ? -1 : at) + i + waiting.size()) % waiting.size());
            if (s != pick) {
                next = s;
                break;
            }
        }
        Store.Record r = pick.current;
        Store.Lot lot = store.lots.get(pick.lotId);
        JSONObject info = new JSONObject();
        info.put("spotId", pick.code);
        info.put("plateNumber", r.plate);
        info.put("inTime", Store.local(r.inTime));
        info.put("outTime", "");
        info.put("vehicleType", Store.carTypeLabel(r.vehicleType));
        info.put("specialFlag", store.specialFlag(r.plate, r.lotId));
        info.put("recordId", r.id);
        info.put("orderNo", r.orderNo);
        info.put("wechatCode", lot.wechatCode);
        info.put("parkingLotName", lot.name);
        info.put("parkingLotId", lot.id);
        info.put("plateArrear", plateArrear(r.plate));
        info.put("pullInfoTime", Store.local(Store.now()));
        JSONObject d = new JSONObject();
        d.put("printInfo", info);
        String img = !r.patrolImages.isEmpty() ? r.patrolImages.get(r.patrolImages.size() - 1) : r.plateImage;
        d.put("spotImg", img);
        if (next != null) {
            JSONObject n = new JSONObject();
            n.put("parkingSpotId", next.code);
            n.put("licensePlate", next.current.plate);
            d.put("nextSpot", n);
        }
        return ok(d);
    }

    /** The plate's arrears as tickets print them: amount in yuan and count. */
    private String plateArrear(String plate) {
        return String.format(Locale.US, "%.2f 元，%d 笔", store.arrearsAmount(plate) / 100.0, store.arrearsOf(plate).size());
    }

    private Reply printTicket(String recordId, Store.Staff me) throws Exception {
        Store.Record r = store.records.get(recordId);
        if (r == null) {
            return fail("停车记录不存在");
        }
        r.ticketPrintTime = Store.now();
        me.printOrder++;
        store.printed.add(r.id);
        return envelope(0, "打印成功", new JSONObject());
    }

    private Reply failureReport(Req q, Store.Staff me) throws Exception {
        String description = q.str("description");
        if (description.isEmpty()) {
            return fail("请填写故障描述");
        }
        JSONObject o = new JSONObject();
        o.put("spotId", q.str("spotId"));
        o.put("description", description);
        o.put("account", me.account);
        o.put("time", Store.iso(Store.now()));
        store.failureReports.add(o);
        return envelope(0, "上报成功", new JSONObject());
    }

    // ---- orders ----

    private JSONObject orderItem(Store.Record r) throws Exception {
        JSONObject o = new JSONObject();
        o.put("orderNo", r.orderNo);
        o.put("inTime", Store.iso(r.inTime));
        if (r.ended) {
            o.put("outTime", Store.iso(r.outTime));
        }
        if (!r.plate.isEmpty()) {
            o.put("plateNumber", r.plate);
        }
        o.put("status", r.abnormal || r.merged ? 2 : 1);
        o.put("payStatus", store.payStatus(r));
        o.put("payableAmount", store.payable(r));
        o.put("actualAmount", r.paid);
        o.put("isEnded", r.ended);
        o.put("spotId", store.spots.get(r.spotRef).code);
        return o;
    }

    private JSONObject orderDetail(Store.Record r) {
        try {
            JSONObject o = orderItem(r);
            o.put("inType", r.inType);
            if (!r.inOper.isEmpty()) {
                o.put("inOper", r.inOper);
            }
            o.put("createTime", Store.iso(r.inTime));
            o.put("parkingLotName", store.lots.get(r.lotId).name);
            o.put("recordId", r.id);
            o.put("specialFlag", store.specialFlag(r.plate, r.lotId));
            o.put("wechatCode", store.lots.get(r.lotId).wechatCode);
            o.put("plateArrear", plateArrear(r.plate));
            if (r.ended) {
                o.put("outType", r.outType);
                if (!r.outOper.isEmpty()) {
                    o.put("outOper", r.outOper);
                }
            }
            if (!r.plate.isEmpty()) {
                o.put("entryTime", Store.iso(r.entryTime));
                o.put("entryType", r.entryType);
                if (!r.entryOper.isEmpty()) {
                    o.put("entryOper", r.entryOper);
                }
                o.put("vehicleType", r.vehicleType);
            }
            if (r.ticketPrintTime > 0) {
                o.put("ticketPrintTime", Store.iso(r.ticketPrintTime));
            }
            if (r.lastPayTime > 0) {
                o.put("lastPayTime", Store.iso(r.lastPayTime));
                o.put("payMode", r.payMode);
            }
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply orderList(Req q) throws Exception {
        JSONArray list = new JSONArray();
        for (Store.Record r : recordsOfSpot(q.str("id"))) {
            list.put(orderItem(r));
        }
        return ok(list);
    }

    private Reply orderDetailCall(Req q) throws Exception {
        Store.Record r = store.recordByOrderNo(q.str("orderNo"));
        if (r == null) {
            return fail("订单不存在");
        }
        return ok(orderDetail(r));
    }

    /** The order of a record with the fee so far (or the final fee once it has ended). */
    private Reply recordOrder(String recordId) throws Exception {
        Store.Record r = store.records.get(recordId);
        if (r == null) {
            return fail("停车记录不存在");
        }
        JSONObject o = new JSONObject();
        o.put("inTime", Store.iso(r.inTime));
        o.put("pullTime", Store.iso(Store.now()));
        o.put("realTimeCost", store.payable(r));
        o.put("paidAmount", r.paid);
        o.put("orderNo", r.orderNo);
        o.put("spotId", store.spots.get(r.spotRef).code);
        o.put("parkingLotName", store.lots.get(r.lotId).name);
        if (r.ended) {
            o.put("outTime", Store.iso(r.outTime));
        }
        if (!r.plate.isEmpty()) {
            o.put("plateNumber", r.plate);
            o.put("vehicleType", r.vehicleType);
        }
        return ok(o);
    }

    private Reply arrearsOrders(Req q) throws Exception {
        String plate = q.str("plateNumber");
        JSONArray list = new JSONArray();
        if (!plate.isEmpty()) {
            for (Store.Record r : store.arrearsOf(plate)) {
                list.put(orderItem(r));
            }
        } else {
            String lotId = q.str("lotId");
            for (Store.Record r : store.records.values()) {
                if (store.isArrears(r) && r.lotId.equals(lotId)) {
                    list.put(orderItem(r));
                }
            }
        }
        return ok(list);
    }

    private Reply recovered(Req q, Store.Staff me) throws Exception {
        JSONArray nos = q.json != null ? q.json.optJSONArray("orderNos") : null;
        if (nos == null || nos.length() == 0) {
            return fail("请选择追缴订单");
        }
        List<Store.Record> list = new ArrayList<>();
        int due = 0;
        for (int i = 0; i < nos.length(); i++) {
            Store.Record r = store.recordByOrderNo(nos.optString(i));
            if (r == null || !store.isArrears(r)) {
                return fail("订单不存在或已结清");
            }
            list.add(r);
            due += store.due(r);
        }
        if (Math.abs(intParam(q, "amount", -1) - due) > 1) {
            return fail("追缴金额与欠费金额不符");
        }
        for (Store.Record r : list) {
            r.paid = r.payable;
            r.payMode = 3;
            r.lastPayTime = Store.now();
            r.recovered = true;
        }
        me.recoveryCounts++;
        me.recoveryOrder += list.size();
        me.recoveryAmount += due;
        return envelope(0, "追缴成功", new JSONObject());
    }

    // ---- payments (billing stand-in) ----

    /** null when the pay code can be charged, else the message to show. */
    private static String authCodeProblem(String code, String codeType) {
        if (code.isEmpty()) {
            return "付款码不能为空";
        }
        if (!codeType.equals("tenpay") && !codeType.equals("alipay")) {
            return "不支持的支付方式";
        }
        boolean digits = code.chars().allMatch(Character::isDigit);
        int len = code.length();
        boolean valid = digits && len >= 16 && len <= 24;
        if (valid) {
            int prefix = Integer.parseInt(code.substring(0, 2));
            valid = codeType.equals("tenpay") ? len == 18 && prefix >= 10 && prefix <= 15
                    : prefix >= 25 && prefix <= 30;
        }
        return valid ? null : "无效的付款码";
    }

    private Store.Payment newPayment(String kind, Req q, Store.Staff me) {
        Store.Payment p = new Store.Payment();
        p.payNo = "PAY" + Store.localFmt("yyyyMMddHHmmss", Store.now()) + (store.payments.size() + 1);
        p.kind = kind;
        p.staffId = me.id;
        p.codeType = q.str("codeType");
        p.plate = q.str("plateNumber");
        store.payments.put(p.payNo, p);
        return p;
    }

    private Reply payState(Store.Payment p) throws Exception {
        JSONObject d = new JSONObject();
        d.put("wait", !p.paid);
        d.put("payNo", p.payNo);
        return ok(d);
    }

    private void settleIfPaid(Store.Payment p) {
        if (paid && !p.paid) {
            if (p.kind.equals("card")) {
                store.applyCard(p);
            } else {
                store.applyPark(p);
            }
        }
    }

    private Reply payPark(Req q, Store.Staff me) throws Exception {
        if (q.json == null) {
            return fail("参数错误");
        }
        List<String> nos = new ArrayList<>();
        JSONArray arr = q.json.optJSONArray("orderNos");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                nos.add(arr.optString(i));
            }
        } else if (!q.str("orderNo").isEmpty()) {
            nos.add(q.str("orderNo"));
        }
        if (nos.isEmpty()) {
            return fail("订单不存在");
        }
        int due = 0;
        for (String no : nos) {
            Store.Record r = store.recordByOrderNo(no);
            if (r == null) {
                return fail("订单不存在");
            }
            due += store.due(r);
        }
        String problem = authCodeProblem(q.str("authCode"), q.str("codeType"));
        if (problem != null) {
            return fail(problem);
        }
        int amount = intParam(q, "amount", 0);
        if (amount <= 0) {
            return fail("支付金额有误");
        }
        if (amount > due) {
            return fail("支付金额超出应付金额");
        }
        Store.Payment p = newPayment("park", q, me);
        p.orderNos.addAll(nos);
        p.amount = amount;
        settleIfPaid(p);
        return payState(p);
    }

    private Reply payQuery(Req q) throws Exception {
        Store.Payment p = store.payments.get(q.str("payNo"));
        if (p == null) {
            return fail("支付单不存在");
        }
        settleIfPaid(p);
        return payState(p);
    }

    private Reply payCard(Req q, Store.Staff me) throws Exception {
        JSONObject card = store.cards.get(q.str("cardNo"));
        if (card == null) {
            return fail("月卡不存在");
        }
        if (q.str("plateNumber").isEmpty()) {
            return fail("车牌号不能为空");
        }
        String cardType = q.str("cardType");
        JSONObject typeInfo = card.optJSONObject("typeInfo");
        JSONObject period = typeInfo != null ? typeInfo.optJSONObject(cardType) : null;
        int price = period != null ? period.optInt("price", 0) : typeInfo != null ? typeInfo.optInt("price", 0) : 0;
        if (price <= 0) {
            return fail("卡类型有误");
        }
        String problem = authCodeProblem(q.str("authCode"), q.str("codeType"));
        if (problem != null) {
            return fail(problem);
        }
        Store.Payment p = newPayment("card", q, me);
        p.cardNo = card.getString("cardNo");
        p.cardType = cardType;
        p.amount = price;
        p.days = cardType.equals("year") ? 365 : cardType.equals("season") ? 90 : cardType.equals("month") ? 30
                : typeInfo.optInt("days", 30);
        settleIfPaid(p);
        return payState(p);
    }

    private Reply payOut(Req q, Store.Staff me) throws Exception {
        Store.Record r = store.recordByOrderNo(q.str("orderNo"));
        if (r == null) {
            return fail("订单不存在");
        }
        if (!r.ended) {
            store.end(r, "manual", me);
        }
        JSONObject d = new JSONObject();
        d.put("orderNo", r.orderNo);
        d.put("isEnded", true);
        return ok(d);
    }

    private Reply newRecovery(Req q, Store.Staff me) throws Exception {
        Store.Payment p = store.payments.get(q.str("payNo"));
        if (p == null || !p.kind.equals("park")) {
            return fail("支付单不存在");
        }
        if (!p.paid) {
            return fail("支付尚未完成");
        }
        if (!p.recovered) {
            p.recovered = true;
            for (String no : p.orderNos) {
                Store.Record r = store.recordByOrderNo(no);
                if (r != null) {
                    r.recovered = true;
                }
            }
            me.recoveryCounts++;
            me.recoveryOrder += p.orderNos.size();
            me.recoveryAmount += p.amount;
        }
        return ok(new JSONObject());
    }

    // ---- month cards ----

    private Reply cardList() throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject card : store.cards.values()) {
            list.put(copyOf(card));
        }
        return ok(list);
    }

    private Reply cardHistory() throws Exception {
        JSONArray list = new JSONArray();
        for (int i = store.history.size() - 1; i >= 0; i--) {
            Store.History h = store.history.get(i);
            JSONObject o = new JSONObject();
            o.put("cardNo", h.cardNo);
            o.put("amount", h.amount);
            o.put("cardType", h.cardType);
            o.put("days", h.days);
            o.put("cardName", h.cardName);
            o.put("payTime", Store.iso(h.payTime));
            o.put("plateNumber", h.plate);
            list.put(o);
        }
        return ok(list);
    }
}

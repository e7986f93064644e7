// Part of the stand-in for the parking backend (see BackendServer): the in-memory state loaded
// from seed.json (staff, lots, spots, cars, parking records with their orders, month cards,
// payments) and the rules that change it (records, fees, arrears).
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class Store {

    static final long MINUTE = 60_000L;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;
    /** An unrecorded car older than this shows status 2 instead of 1. */
    static final long WAIT_RECORD = 15 * MINUTE;
    /** A plate whose previous record ended less than this before the new one is offered a merge. */
    static final long MERGE_WINDOW = 15 * MINUTE;
    static final TimeZone CHINA = TimeZone.getTimeZone("Asia/Shanghai");

    static final class Staff {
        String id, account, password, jobNo, name, lotId;
        JSONObject schedule;
        boolean signed;
        int inCounts, outCounts;
        int entryOrder, printOrder, recoveryCounts, recoveryOrder, memberCard;
        int orderAmount, recoveryAmount, memberAmount;
    }

    static final class Lot {
        String id, name, location, wechatCode;
    }

    static final class Spot {
        String id, code, lotId, deviceSn, spotColor;
        int sensorStatus;
        Record current;
    }

    static final class Car {
        String plate, colorName;
        int color, vehicleType;
        boolean whiteList;
    }

    static final class Record {
        String id, orderNo, lotId, spotRef;
        String plate = "", expectedPlate = "", carPlateType = "";
        int plateColor = 1, vehicleType;
        long inTime;
        String inType = "sensor", inOper = "";
        long entryTime;
        String entryType = "", entryOper = "";
        long outTime;
        String outType = "", outOper = "";
        boolean ended, abnormal, merged, recovered, patrolExpired;
        String mergeCandidate;
        String plateImage = "", outImage = "";
        final List<String> patrolImages = new ArrayList<>();
        long ticketPrintTime;
        int payable, paid, payMode;
        long lastPayTime;
    }

    static final class History {
        String cardNo, cardType, cardName, plate, staffId;
        int amount, days;
        long payTime;
    }

    static final class Payment {
        String payNo, kind, staffId, codeType, plate, cardNo, cardType;
        final List<String> orderNos = new ArrayList<>();
        int amount, days;
        boolean paid, recovered;
    }

    final String ownerId;
    final int feeRate;
    final int spotIcon;
    final JSONObject ticket;
    final JSONObject update;
    boolean updateAvailable;
    final Map<String, Staff> staff = new LinkedHashMap<>();
    final Map<String, Lot> lots = new LinkedHashMap<>();
    final Map<String, Spot> spots = new LinkedHashMap<>();
    final Map<String, Car> cars = new HashMap<>();
    final Map<String, Record> records = new LinkedHashMap<>();
    final Map<String, JSONObject> cards = new LinkedHashMap<>();
    final List<History> history = new ArrayList<>();
    final Map<String, Payment> payments = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final List<JSONObject> failureReports = new ArrayList<>();
    final List<String> printed = new ArrayList<>();
    private int seq = 3000;
    private int tplateSeq;
    private int imageSeq;

    Store(JSONObject seed) throws Exception {
        long now = now();
        ownerId = seed.getJSONObject("owner").getString("id");
        feeRate = seed.getInt("feeRate");
        spotIcon = seed.optInt("spotIcon", 0x3f);
        ticket = seed.getJSONObject("ticket");
        update = seed.getJSONObject("update");
        updateAvailable = update.optBoolean("available", false);

        JSONArray arr = seed.getJSONArray("staff");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Staff s = new Staff();
            s.id = o.getString("id");
            s.account = o.getString("account");
            s.password = o.getString("password");
            s.jobNo = o.getString("jobNo");
            s.name = o.getString("name");
            s.lotId = o.getString("lotId");
            s.schedule = o.getJSONObject("schedule");
            JSONObject p = o.optJSONObject("performance");
            if (p != null) {
                s.entryOrder = p.optInt("entryOrder");
                s.printOrder = p.optInt("printOrder");
                s.recoveryCounts = p.optInt("recoveryCounts");
                s.recoveryOrder = p.optInt("recoveryOrder");
                s.memberCard = p.optInt("memberCard");
                s.orderAmount = p.optInt("orderAmount");
                s.recoveryAmount = p.optInt("recoveryAmount");
                s.memberAmount = p.optInt("memberAmount");
            }
            staff.put(s.id, s);
        }
        arr = seed.getJSONArray("lots");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Lot l = new Lot();
            l.id = o.getString("parkingLotId");
            l.name = o.getString("parkingLotName");
            l.location = o.optString("location", "");
            l.wechatCode = o.optString("wechatCode", "");
            lots.put(l.id, l);
        }
        arr = seed.getJSONArray("spots");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Spot s = new Spot();
            s.id = o.getString("_id");
            s.code = o.getString("parkingSpotId");
            s.lotId = o.getString("lotId");
            s.deviceSn = o.optString("deviceSn", "");
            s.spotColor = o.optString("spotColor", "");
            s.sensorStatus = o.optInt("sensorStatus", 0);
            spots.put(s.id, s);
        }
        arr = seed.getJSONArray("cars");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Car c = new Car();
            c.plate = o.getString("plateNumber");
            c.colorName = o.optString("plateColor", "blue");
            c.color = o.optInt("plateNumberColor", 1);
            c.vehicleType = o.optInt("vehicleType", 0);
            c.whiteList = o.optBoolean("whiteList", false);
            cars.put(c.plate, c);
        }
        arr = seed.getJSONArray("monthCards");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            cards.put(o.getString("cardNo"), o);
        }
        arr = seed.getJSONArray("cardHistory");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            History h = new History();
            h.cardNo = o.getString("cardNo");
            h.cardType = o.getString("cardType");
            h.cardName = cards.get(h.cardNo).getString("cardName");
            h.amount = o.getInt("amount");
            h.days = o.getInt("days");
            h.plate = o.getString("plateNumber");
            h.payTime = now - o.getLong("payMinutesAgo") * MINUTE;
            h.staffId = o.optString("staff", "");
            history.add(h);
        }
        arr = seed.getJSONArray("records");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Record r = new Record();
            r.id = o.getString("recordId");
            r.orderNo = o.getString("orderNo");
            Spot s = spots.get(o.getString("spotId"));
            r.spotRef = s.id;
            r.lotId = s.lotId;
            r.inTime = now - o.getLong("inMinutesAgo") * MINUTE;
            r.inType = o.optString("inType", "sensor");
            r.expectedPlate = o.optString("expectedPlate", "");
            r.patrolExpired = o.optBoolean("patrolExpired", false);
            String plate = o.optString("plateNumber", "");
            if (!plate.isEmpty()) {
                Car c = cars.get(plate);
                r.plate = plate;
                r.plateColor = c != null ? c.color : 1;
                r.vehicleType = c != null ? c.vehicleType : 0;
                r.carPlateType = r.plateColor == 5 ? "new" : "ord";
                r.entryTime = r.inTime + o.optLong("entryAfterMinutes", 3) * MINUTE;
                r.entryType = "manual";
                Staff by = staff.get(o.optString("entryStaff", ""));
                r.entryOper = by != null ? by.name : "";
            }
            if (o.has("printedMinutesAgo")) {
                r.ticketPrintTime = now - o.getLong("printedMinutesAgo") * MINUTE;
            }
            if (o.has("outMinutesAgo")) {
                r.ended = true;
                r.outTime = now - o.getLong("outMinutesAgo") * MINUTE;
                r.outType = o.optString("outType", "sensor");
                r.payable = fee(r, r.outTime);
                r.paid = o.optInt("paid", 0);
                r.payMode = o.optInt("payMode", 0);
                if (r.paid > 0) {
                    r.lastPayTime = r.outTime;
                }
            } else {
                s.current = r;
            }
            records.put(r.id, r);
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    // ---- times ----

    /** Constant.SDF_LONG: UTC, yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. */
    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** Wall-clock time in China, yyyy-MM-dd HH:mm:ss (for text the app shows as it is). */
    static String local(long ms) {
        return localFmt("yyyy-MM-dd HH:mm:ss", ms);
    }

    static String localFmt(String pattern, long ms) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(CHINA);
        return f.format(new Date(ms));
    }

    // ---- look-ups ----

    Staff staffByAccount(String account) {
        for (Staff s : staff.values()) {
            if (s.account.equals(account)) {
                return s;
            }
        }
        return null;
    }

    Spot spotByCode(String lotId, String code) {
        Spot any = null;
        for (Spot s : spots.values()) {
            if (s.code.equalsIgnoreCase(code)) {
                if (s.lotId.equals(lotId)) {
                    return s;
                }
                if (any == null) {
                    any = s;
                }
            }
        }
        return any;
    }

    List<Spot> spotsOf(String lotId) {
        List<Spot> list = new ArrayList<>();
        for (Spot s : spots.values()) {
            if (s.lotId.equals(lotId)) {
                list.add(s);
            }
        }
        list.sort((a, b) -> a.code.compareTo(b.code));
        return list;
    }

    Record recordByOrderNo(String orderNo) {
        for (Record r : records.values()) {
            if (r.orderNo.equals(orderNo)) {
                return r;
            }
        }
        return null;
    }

    List<Record> recordsOfSpot(String spotRef) {
        List<Record> list = new ArrayList<>();
        for (Record r : records.values()) {
            if (r.spotRef.equals(spotRef)) {
                list.add(r);
            }
        }
        list.sort((a, b) -> Long.compare(b.inTime, a.inTime));
        return list;
    }

    /** Another open record of the lot that holds the plate, or null. */
    Record openWithPlate(String lotId, String plate, Record except) {
        for (Record r : records.values()) {
            if (!r.ended && r != except && r.lotId.equals(lotId) && r.plate.equals(plate)) {
                return r;
            }
        }
        return null;
    }

    /** The plate's record of the lot that ended shortly before {@code r} began, or null. */
    Record mergeCandidate(Record r) {
        Record best = null;
        for (Record o : records.values()) {
            if (o != r && o.ended && !o.merged && o.lotId.equals(r.lotId) && o.plate.equals(r.plate)
                    && o.outTime <= r.inTime + MINUTE && r.inTime - o.outTime <= MERGE_WINDOW) {
                if (best == null || o.outTime > best.outTime) {
                    best = o;
                }
            }
        }
        return best;
    }

    // ---- spots ----

    int status(Spot s) {
        Record r = s.current;
        if (r == null) {
            return 0;
        }
        if (!r.plate.isEmpty()) {
            return 3;
        }
        return now() - r.inTime > WAIT_RECORD ? 2 : 1;
    }

    Record open(Spot s, String inType, Staff by) {
        Record r = new Record();
        seq++;
        r.id = "rec-" + seq;
        r.orderNo = "P" + localFmt("yyyyMMddHHmmss", now()) + seq;
        r.spotRef = s.id;
        r.lotId = s.lotId;
        r.inTime = now();
        r.inType = inType;
        r.inOper = by != null ? by.name : "";
        records.put(r.id, r);
        s.current = r;
        return r;
    }

    /** Ends the record: out time, the fee fixed, the spot free. */
    void end(Record r, String outType, Staff by) {
        r.ended = true;
        r.outTime = Math.max(now(), r.inTime);
        r.outType = outType;
        r.outOper = by != null ? by.name : "";
        if (r.plate.isEmpty()) {
            r.abnormal = true;
        }
        r.payable = fee(r, r.outTime);
        Spot s = spots.get(r.spotRef);
        if (s != null && s.current == r) {
            s.current = null;
        }
    }

    void setPlate(Record r, String plate, int color, int vehicleType, String carPlateType, Staff by) {
        boolean first = r.plate.isEmpty();
        r.plate = plate;
        r.plateColor = color;
        r.vehicleType = vehicleType;
        r.carPlateType = carPlateType;
        r.entryTime = now();
        r.entryType = "manual";
        r.entryOper = by != null ? by.name : "";
        if (by != null && first) {
            by.entryOrder++;
        }
    }

    String storeImage(byte[] data) {
        imageSeq++;
        String name = "img-" + imageSeq + ".jpg";
        images.put(name, data);
        return name;
    }

    String nextTempPlate() {
        tplateSeq++;
        return String.format(Locale.US, "临%06d", tplateSeq);
    }

    // ---- money ----

    /** 0 ordinary, 1 member (a month card valid in the lot now), 2 white list. */
    int specialFlag(String plate, String lotId) {
        return specialFlag(plate, lotId, now());
    }

    /** As above, with the month card valid at the given time. */
    int specialFlag(String plate, String lotId, long at) {
        if (plate.isEmpty()) {
            return 0;
        }
        Car c = cars.get(plate);
        if (c != null && c.whiteList) {
            return 2;
        }
        Lot lot = lots.get(lotId);
        for (History h : history) {
            if (!h.plate.equals(plate) || at < h.payTime || h.payTime + h.days * DAY < at) {
                continue;
            }
            JSONObject card = cards.get(h.cardNo);
            if (card == null) {
                continue;
            }
            if (card.optBoolean("allParkValid", false)) {
                return 1;
            }
            JSONArray cardLots = card.optJSONArray("parkingLots");
            for (int i = 0; cardLots != null && i < cardLots.length(); i++) {
                JSONObject l = cardLots.optJSONObject(i);
                if (l != null && lot != null && lot.name.equals(l.optString("parkingLotName"))) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /** The fee from the in time to {@code until}: every begun hour at the rate; nothing for the
     * white list, cars with a month card valid when they came in, merged records and records that
     * never had a plate. */
    int fee(Record r, long until) {
        if (r.merged || r.plate.isEmpty() || specialFlag(r.plate, r.lotId, r.inTime) != 0) {
            return 0;
        }
        long ms = until - r.inTime;
        if (ms <= 0) {
            return 0;
        }
        long hours = (ms + HOUR - 1) / HOUR;
        return (int) (hours * feeRate);
    }

    int payable(Record r) {
        return r.ended ? r.payable : fee(r, now());
    }

    int due(Record r) {
        return Math.max(0, payable(r) - r.paid);
    }

    /** 0 free, 1 unpaid, 2 part paid, 3 settled, 99 not settled yet (still parked). */
    int payStatus(Record r) {
        if (!r.ended) {
            return 99;
        }
        if (r.payable == 0) {
            return 0;
        }
        if (r.paid >= r.payable) {
            return 3;
        }
        return r.paid > 0 ? 2 : 1;
    }

    boolean isArrears(Record r) {
        return r.ended && !r.merged && r.paid < r.payable;
    }

    List<Record> arrearsOf(String plate) {
        List<Record> list = new ArrayList<>();
        for (Record r : records.values()) {
            if (isArrears(r) && r.plate.equals(plate)) {
                list.add(r);
            }
        }
        list.sort((a, b) -> Long.compare(b.inTime, a.inTime));
        return list;
    }

    int arrearsAmount(String plate) {
        int sum = 0;
        if (!plate.isEmpty()) {
            for (Record r : arrearsOf(plate)) {
                sum += due(r);
            }
        }
        return sum;
    }

    /** Pays the payment's amount into its orders, oldest first; the last takes any remainder. */
    void applyPark(Payment p) {
        int left = p.amount;
        List<Record> list = new ArrayList<>();
        for (String no : p.orderNos) {
            Record r = recordByOrderNo(no);
            if (r != null) {
                list.add(r);
            }
        }
        list.sort((a, b) -> Long.compare(a.inTime, b.inTime));
        for (int i = 0; i < list.size(); i++) {
            Record r = list.get(i);
            int part = i == list.size() - 1 ? left : Math.min(left, due(r));
            r.paid += part;
            left -= part;
            r.payMode = "alipay".equals(p.codeType) ? 2 : 1;
            r.lastPayTime = now();
        }
        Staff by = staff.get(p.staffId);
        if (by != null) {
            by.orderAmount += p.amount;
        }
        p.paid = true;
    }

    void applyCard(Payment p) {
        History h = new History();
        h.cardNo = p.cardNo;
        h.cardType = p.cardType;
        h.cardName = cards.get(p.cardNo).optString("cardName", "");
        h.amount = p.amount;
        h.days = p.days;
        h.plate = p.plate;
        h.payTime = now();
        h.staffId = p.staffId;
        history.add(h);
        Staff by = staff.get(p.staffId);
        if (by != null) {
            by.memberCard++;
            by.memberAmount += p.amount;
        }
        p.paid = true;
    }

    static String carTypeLabel(int type) {
        switch (type) {
            case 1:
                return "普通大型车";
            case 2:
                return "新能源小型车";
            case 3:
                return "新能源大型车";
            case 4:
                return "警车";
            case 5:
                return "武警";
            default:
                return "普通小型车";
        }
    }
}

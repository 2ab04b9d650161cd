/*
 * Stand-in for the app's backend server (not part of the app): the 20 JSON POST methods under
 * /api/. Each works on StandInState from the request it gets. Replies hold only strings, lists sit
 * under "list", message is "" on success and a refusal is response_yn "N" with a message.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import standin.StandInState.Center;
import standin.StandInState.Entry;
import standin.StandInState.Member;
import standin.StandInState.Order;
import standin.StandInState.Photo;

class StandInApi {

    /** A refusal: the reply becomes response_yn "N" with this message. */
    static class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    private final StandInState st;
    private final String base;      // http://localhost:<port>
    private final AtomicLong seq = new AtomicLong();

    StandInApi(StandInState st, String base) {
        this.st = st;
        this.base = base;
    }

    // ---------------------------------------------------------------- dispatch

    Map<String, Object> call(String method, JsonObject in) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("seq", String.valueOf(seq.incrementAndGet()));
        out.put("request_id", s(in, "request_id"));
        out.put("response_yn", "Y");
        out.put("message", "");
        try {
            synchronized (st) {
                switch (method) {
                    case "request_list": requestList(in, out); break;
                    case "request_row": requestRow(in, out); break;
                    case "request_cancel": requestCancel(in); break;
                    case "request_todrive": requestToDrive(in); break;
                    case "response_todriver": responseToDriver(in); break;
                    case "request_valet_manager": valetManager(in, out); break;
                    case "member_info": memberInfo(in, out); break;
                    case "request_worktodrive": workToDrive(in); break;
                    case "payment_callback": paymentCallback(in); break;
                    case "request_photo": requestPhoto(in, out); break;
                    case "photo_list": photoList(in, out); break;
                    case "upload_photo": uploadPhoto(in, out, 0); break;
                    case "add_valet": addValet(in, out); break;
                    case "mileage_info": mileageInfo(in, out); break;
                    case "pay_history": payHistory(in, out); break;
                    case "valet_history": valetHistory(in, out); break;
                    case "member_join": memberJoin(in); break;
                    case "intro_ad": introAd(out); break;
                    case "check_update": checkUpdate(in, out); break;
                    case "report_location": reportLocation(in); break;
                    default: throw new Refusal("알 수 없는 요청입니다: " + method);
                }
            }
        } catch (Refusal r) {
            out.keySet().retainAll(List.of("seq", "request_id", "response_yn", "message"));
            out.put("response_yn", "N");
            out.put("message", r.getMessage());
        }
        return out;
    }

    // ---------------------------------------------------------------- members

    private void memberJoin(JsonObject in) {
        String device = s(in, "device_id");
        if (device.isEmpty()) throw new Refusal("기기 정보가 없습니다.");
        Member m = st.members.get(device);
        boolean add = !"modify".equalsIgnoreCase(s(in, "order_type"));
        if (!add && m == null) throw new Refusal("가입되지 않은 기기입니다.");
        if (add && s(in, "driver_tel").isEmpty()) throw new Refusal("전화번호를 입력해 주세요.");

        if (m == null) {
            m = new Member();
            m.deviceId = device;
            m.idx = st.newMemberIdx();
            Center c = st.center(i(in, "center_idx", st.defaultCenter));
            m.centerIdx = c.idx;
            m.grade = st.membersOfCenter(c.idx) == 0 ? 0 : 1;
            m.joinDate = StandInState.now();
            st.members.put(device, m);
        }
        if (!s(in, "center_idx").isEmpty() && st.centers.containsKey(i(in, "center_idx", 0))) {
            m.centerIdx = i(in, "center_idx", m.centerIdx);
        }
        // Empty values leave what is stored (a modify sends only what the screen had)
        if (!s(in, "driver_name").isEmpty()) m.name = s(in, "driver_name");
        if (!s(in, "driver_tel").isEmpty()) m.tel = s(in, "driver_tel");
        if (!s(in, "driver_email").isEmpty()) m.email = s(in, "driver_email");
        if (!s(in, "fcm_token").isEmpty()) m.fcmToken = s(in, "fcm_token");
        if (m.name.isEmpty()) m.name = enc("기사 " + m.idx);
        String photo = s(in, "driver_photo");
        if (!photo.isEmpty() && !photo.startsWith("http")) {
            st.images.put("d" + m.idx, b64(photo));
            m.photoKey = "d" + m.idx;
        }
    }

    private void memberInfo(JsonObject in, Map<String, Object> out) {
        Member m = caller(in);
        Center c = st.center(m.centerIdx);
        out.put("driver_idx", String.valueOf(m.idx));
        out.put("driver_name", m.name);
        out.put("driver_tel", m.tel);
        out.put("driver_email", m.email);
        out.put("driver_join_date", String.valueOf(m.joinDate));
        out.put("driver_photo", m.photoKey.isEmpty() ? "" : base + "/img/" + m.photoKey);
        putCenter(c, out);
    }

    private void workToDrive(JsonObject in) {
        Member m = caller(in);
        String type = s(in, "order_type").toLowerCase();
        if (!type.equals("on") && !type.equals("off") && !type.equals("rest")) {
            throw new Refusal("근무 상태가 올바르지 않습니다.");
        }
        m.workState = type;
        if (!s(in, "driver_lat").isEmpty()) m.lat = d(in, "driver_lat");
        if (!s(in, "driver_lon").isEmpty()) m.lon = d(in, "driver_lon");
    }

    /** The driver's position, reported every delaySeconds while the call list runs. */
    private void reportLocation(JsonObject in) {
        Member m = caller(in);
        if (s(in, "driver_lat").isEmpty() || s(in, "driver_lon").isEmpty()) throw new Refusal("위치 정보가 없습니다.");
        m.lat = d(in, "driver_lat");
        m.lon = d(in, "driver_lon");
    }

    private void checkUpdate(JsonObject in, Map<String, Object> out) {
        Member m = st.member(s(in, "device_id"));
        Center c = st.center(m != null ? m.centerIdx : st.defaultCenter);
        out.put("member_yn", m != null ? "Y" : "N");
        JsonElement device = in.get("device_info");
        String version = device != null && device.isJsonObject() ? s(device.getAsJsonObject(), "app_version") : "";
        out.put("update_yn", !st.latestAppVersion.isEmpty() && !st.latestAppVersion.equals(version) ? "Y" : "N");
        out.put("recommender_yn", m != null ? m.workState : "Y");
        // A non-member would join the default center: the first one there becomes its manager
        out.put("driver_grade", String.valueOf(m != null ? m.grade : (st.membersOfCenter(c.idx) == 0 ? 0 : 1)));
        out.put("callcenter_tel", c.tel.replaceAll("[^0-9]", ""));
        String callStatus = "", responseId = "", lat = "", lon = "";
        if (m != null) {
            if (!s(in, "lat").isEmpty()) m.lat = d(in, "lat");
            if (!s(in, "lon").isEmpty()) m.lon = d(in, "lon");
            if (!s(in, "fcm_token").isEmpty()) m.fcmToken = s(in, "fcm_token");
            // An offer still waiting for this driver is handed over again at start
            for (Order o : st.orders.values()) {
                String action = pendingOffer(o, m);
                if (action != null) {
                    String json = "{\"data\":{\"response_id\":\"" + o.id + "\",\"action\":\"" + action + "\"}}";
                    callStatus = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
                    responseId = String.valueOf(o.id);
                    lat = num(o.userLat);
                    lon = num(o.userLon);
                }
            }
        }
        out.put("call_status", callStatus);
        out.put("response_id", responseId);
        out.put("customer_lat", lat);
        out.put("customer_lon", lon);
    }

    private void valetManager(JsonObject in, Map<String, Object> out) {
        Member me = caller(in);
        int center = i(in, "center_idx", me.centerIdx);
        int exclude = i(in, "driver_idx", me.idx);
        List<Map<String, String>> list = new ArrayList<>();
        for (Member m : st.members.values()) {
            if (m.centerIdx != center || m.idx == exclude || !"on".equals(m.workState)) continue;
            Map<String, String> row = new LinkedHashMap<>();
            row.put("driver_idx", String.valueOf(m.idx));
            row.put("driver_name", dec(m.name));
            row.put("driver_tel", m.tel);
            row.put("driver_status", m.workState);
            list.add(row);
        }
        out.put("list", list);
    }

    // ---------------------------------------------------------------- call list

    private void requestList(JsonObject in, Map<String, Object> out) {
        Member me = caller(in);
        String tab = s(in, "order_type").isEmpty() ? "all" : s(in, "order_type").toLowerCase();
        long lastSeq = l(in, "last_seq", 0);
        int rows = Math.max(1, i(in, "row_count", 10));

        List<Order> hits = new ArrayList<>();
        for (Order o : st.orders.values()) {
            if (visible(o, me) && inTab(o, tab) && (lastSeq <= 0 || o.regTime < lastSeq)) hits.add(o);
        }
        hits.sort(Comparator.comparingLong((Order o) -> o.regTime).reversed());
        List<Map<String, String>> list = new ArrayList<>();
        for (Order o : hits.subList(0, Math.min(rows, hits.size()))) {
            Map<String, String> row = new LinkedHashMap<>();
            putRow(o, row);
            list.add(row);
        }
        putCaller(me, out);
        out.put("last_seq", list.isEmpty() ? "" : list.get(list.size() - 1).get("reg_time"));
        out.put("list", list);
    }

    private void requestRow(JsonObject in, Map<String, Object> out) {
        Member me = caller(in);
        Order o = order(in);
        if (!visible(o, me)) throw new Refusal("조회 권한이 없는 주문입니다.");
        Center c = st.center(o.centerIdx);
        putCaller(me, out);
        out.put("center_lat", num(c.lat));
        out.put("center_lon", num(c.lon));
        Map<String, String> row = new LinkedHashMap<>();
        putRow(o, row);
        out.putAll(row);
    }

    private static boolean inTab(Order o, String tab) {
        switch (tab) {
            case "stay": return (o.inState == 0 || o.inState == 1) && o.procState != 5;
            case "order": return o.inState == 1 && o.procState == 5;
            case "parking": return o.inState == 11 || o.inState == 12 || o.inState == 3;
            case "delivery": return o.inState == 2 || o.inState == 31;
            case "finish": return o.inState == 5;
            default: return true;
        }
    }

    /** Grades 0 and 2 see the whole center; grade 1 sees what it made, was offered or holds. */
    private static boolean visible(Order o, Member m) {
        if (o.deleted || o.centerIdx != m.centerIdx) return false;
        if (m.grade != 1) return true;
        return o.creator == m.idx || o.inDriver == m.idx || o.outDriver == m.idx
                || o.offerIn == m.idx || o.offerOut == m.idx
                || (o.offerIn == 0 && o.inDriver == 0) || (o.offerOut == 0 && o.outDriver == 0);
    }

    private String pendingOffer(Order o, Member m) {
        if (o.deleted || o.centerIdx != m.centerIdx || o.declined.contains(m.idx)) return null;
        if (o.inDriver == 0 && (o.offerIn == m.idx || o.offerIn == 0 && "on".equals(m.workState))) return "req_parking";
        if (o.outDriver == 0 && o.inState == 2 && (o.offerOut == m.idx || o.offerOut == 0 && "on".equals(m.workState))) {
            return "out_parking";
        }
        return null;
    }

    // ---------------------------------------------------------------- order state machine

    private void addValet(JsonObject in, Map<String, Object> out) {
        Member me = caller(in);
        String car = s(in, "car_number");
        if (dec(car).trim().isEmpty()) throw new Refusal("차량 번호를 입력해 주세요.");
        if (s(in, "user_mobile").isEmpty()) throw new Refusal("전화번호를 입력해 주세요.");
        Order o = newOrder(me, car, s(in, "user_mobile"));
        // client_X carries the latitude and client_Y the longitude
        if (!s(in, "client_X").isEmpty() && !s(in, "client_Y").isEmpty()) {
            o.userLat = d(in, "client_X");
            o.userLon = d(in, "client_Y");
            o.userAddr = "";        // not the center any more; the app looks the address up
        }
        o.inState = 1;
        o.procState = 4;
        out.put("response_id", String.valueOf(o.id));
    }

    private Order newOrder(Member me, String carEncoded, String tel) {
        Center c = st.center(me.centerIdx);
        Order o = new Order();
        o.id = st.newOrderId();
        o.centerIdx = c.idx;
        o.creator = me.idx;
        o.carNumber = carEncoded;
        o.userTel = tel;
        o.userLat = c.lat;
        o.userLon = c.lon;
        o.userAddr = enc(c.addr);
        o.regTime = st.nextRegTime();
        o.callbackTime = o.regTime;
        st.orders.put(o.id, o);
        return o;
    }

    private void requestCancel(JsonObject in) {
        Member me = caller(in);
        String type = s(in, "order_type").toLowerCase();
        String message = s(in, "cancel_message");

        if ("direct".equals(type) && i(in, "response_id", 0) == 0) {
            // A walk-in: "car/phone" from the registration form, sent URL-encoded
            String text = dec(message);
            int cut = text.lastIndexOf('/');
            String car = cut >= 0 ? text.substring(0, cut) : text;
            String tel = cut >= 0 ? text.substring(cut + 1) : "";
            if (car.trim().isEmpty()) throw new Refusal("차량 번호가 없습니다.");
            Order o = newOrder(me, enc(car.trim()), tel.trim());
            o.inState = 11;
            attachPendingPhotos(o, me);
            return;
        }

        Order o = order(in);
        if (!visible(o, me)) throw new Refusal("처리 권한이 없는 주문입니다.");
        switch (type) {
            case "start":
                if (o.inState == 1 && o.procState == 4) {
                    o.procState = 5;
                } else if (o.inState == 11) {
                    o.inDriver = me.idx;
                    o.inState = 12;
                } else {
                    throw new Refusal("출발할 수 없는 상태입니다.");
                }
                break;
            case "direct":
                if (o.inState == 0 || o.inState == 1) {
                    o.inState = 11;
                    o.procState = 0;
                }
                attachPendingPhotos(o, me);
                break;
            case "parked":
                if (o.inState != 12) throw new Refusal("주차 중인 차량이 아닙니다.");
                if (o.inDriver == 0) o.inDriver = me.idx;
                o.inState = 3;
                break;
            case "ready":
                o.parkingCost = i(in, "parking_cost", 0);
                break;
            case "done":
                if (o.inState != 2 && o.inState != 31) throw new Refusal("출차 요청된 차량이 아닙니다.");
                finish(o, me);
                break;
            case "cancel":
                if (o.inState == 5) throw new Refusal("이미 완료된 주문입니다.");
                o.deleted = true;
                break;
            case "delete":
                o.deleted = true;
                break;
            default:
                throw new Refusal("처리할 수 없는 요청입니다: " + type);
        }
        if (!message.isEmpty() && !"cancel".equals(type) && !"delete".equals(type)) o.userMemo = message;
        o.callbackTime = StandInState.now();
    }

    private void finish(Order o, Member me) {
        if (o.outDriver == 0) o.outDriver = me.idx;
        o.inState = 5;
        o.finishedAt = StandInState.now();
        Center c = st.center(o.centerIdx);

        Entry u = new Entry();
        u.idx = st.newEntryIdx();
        u.driverIdx = me.idx;
        u.responseId = o.id;
        u.text1 = o.userAddr;
        u.text2 = enc(c.addr);
        u.lat = c.lat;
        u.lon = c.lon;
        u.value = c.value;
        u.extra = o.parkingCost;
        u.time = o.finishedAt;
        st.usage.add(u);

        Entry m = new Entry();
        m.idx = st.newEntryIdx();
        m.driverIdx = me.idx;
        m.responseId = o.id;
        m.title = "발렛 완료 적립 (" + dec(o.carNumber) + ")";
        m.value = c.value * c.mileagePercent / 100;
        m.time = o.finishedAt;
        st.mileage.add(m);
    }

    private void requestToDrive(JsonObject in) {
        Member me = caller(in);
        Order o = order(in);
        if (!visible(o, me)) throw new Refusal("처리 권한이 없는 주문입니다.");
        String type = s(in, "order_type");
        int target = i(in, "driver_idx", 0);
        if (target != 0 && (st.memberByIdx(target) == null || st.memberByIdx(target).centerIdx != o.centerIdx)) {
            throw new Refusal("요청할 기사를 찾을 수 없습니다.");
        }
        switch (type) {
            case "1":
                if (o.inState != 1 && o.inState != 11) throw new Refusal("입차 요청할 수 없는 상태입니다.");
                o.offerIn = target;
                o.inDriver = 0;
                o.declined.clear();
                o.declined.add(me.idx);     // the one who asks is not asked
                break;
            case "3":
                if (o.inState != 3 && o.inState != 2) throw new Refusal("주차된 차량이 아닙니다.");
                o.offerOut = target;
                o.outDriver = 0;
                o.declined.clear();
                o.declined.add(me.idx);
                o.inState = 2;
                break;
            case "5":
                if (o.inState != 3) throw new Refusal("주차된 차량이 아닙니다.");
                o.procState = 5;
                break;
            default:
                throw new Refusal("요청 종류가 올바르지 않습니다.");
        }
        o.callbackTime = StandInState.now();
    }

    private void responseToDriver(JsonObject in) {
        Member me = caller(in);
        Order o = order(in);
        boolean in1 = "1".equals(s(in, "order_type"));
        if (!in1 && !"2".equals(s(in, "order_type"))) throw new Refusal("요청 종류가 올바르지 않습니다.");
        int offer = in1 ? o.offerIn : o.offerOut;
        int holder = in1 ? o.inDriver : o.outDriver;
        if (!"1".equals(s(in, "response_value"))) {
            o.declined.add(me.idx);
            if (offer == me.idx) {
                if (in1) o.offerIn = -1; else o.offerOut = -1;
            }
            return;
        }
        if (holder != 0 && holder != me.idx) throw new Refusal("이미 다른 기사가 배정되었습니다.");
        if (offer != me.idx && !(offer == 0 && o.centerIdx == me.centerIdx)) throw new Refusal("유효하지 않은 요청입니다.");
        if (in1) {
            o.inDriver = me.idx;
            o.offerIn = -1;
            o.inState = 12;
        } else {
            o.outDriver = me.idx;
            o.offerOut = -1;
            o.inState = 31;
        }
        o.callbackTime = StandInState.now();
    }

    private void paymentCallback(JsonObject in) {
        Order o = order(in);
        String method = s(in, "order_type").toLowerCase();
        if (!method.equals("card") && !method.equals("cash") && !method.equals("term")) {
            throw new Refusal("결제 방식이 올바르지 않습니다.");
        }
        if (o.paid) throw new Refusal("이미 결제가 처리된 주문입니다.");
        Member m = st.member(s(in, "device_id"));
        int driver = m != null ? m.idx : i(in, "driver_idx", o.outDriver);
        Entry p = new Entry();
        p.idx = st.newEntryIdx();
        p.driverIdx = driver;
        p.responseId = o.id;
        p.title = method;
        p.text1 = dec(o.carNumber);
        p.value = st.center(o.centerIdx).value + o.parkingCost;
        p.time = StandInState.now();
        st.payments.add(p);
        o.paid = true;
    }

    // ---------------------------------------------------------------- photos

    private void requestPhoto(JsonObject in, Map<String, Object> out) {
        Member me = caller(in);
        int responseId = i(in, "response_id", 0);
        if (responseId != 0 && !visible(order(in), me)) throw new Refusal("처리 권한이 없는 주문입니다.");
        byte[] data = b64(s(in, "photo_data"));
        if (data.length == 0) throw new Refusal("사진 데이터가 없습니다.");
        Photo p = new Photo();
        p.idx = st.newPhotoIdx();
        p.responseId = responseId;
        p.driverIdx = me.idx;
        p.type = s(in, "order_type");
        p.lat = d(in, "photo_lat");
        p.lon = d(in, "photo_lon");
        p.time = StandInState.now();
        st.photos.put(p.idx, p);
        st.images.put("p" + p.idx, data);
        out.put("photo_idx", String.valueOf(p.idx));
        out.put("photo_url", base + "/img/p" + p.idx);
    }

    /** A walk-in's photos wait under response id 0 until its order exists. */
    private void attachPendingPhotos(Order o, Member me) {
        boolean located = false;
        for (Photo p : st.photos.values()) {
            if (p.responseId == 0 && p.driverIdx == me.idx) {
                p.responseId = o.id;
                if (!located && (p.lat != 0 || p.lon != 0)) {
                    o.userLat = p.lat;
                    o.userLon = p.lon;
                    o.userAddr = "";    // taken where the photo was shot, not at the center
                    located = true;
                }
            }
        }
    }

    private void photoList(JsonObject in, Map<String, Object> out) {
        Member me = caller(in);
        Order o = order(in);
        if (!visible(o, me)) throw new Refusal("조회 권한이 없는 주문입니다.");
        List<Map<String, String>> list = new ArrayList<>();
        for (Photo p : st.photos.values()) {
            if (p.responseId != o.id) continue;
            Map<String, String> row = new LinkedHashMap<>();
            row.put("photo_idx", String.valueOf(p.idx));
            row.put("photo_name", p.type + "_" + p.idx + ".jpg");
            row.put("photo_url", base + "/img/p" + p.idx);
            row.put("params", "lat=" + num(p.lat) + "&lon=" + num(p.lon) + "&time=" + p.time);
            row.put("photo_type", p.type);
            list.add(row);
        }
        out.put("list", list);
    }

    /**
     * A photo entry sent on its own (no base parameters): replaces the bytes of photo_idx, or of
     * the photo the POST went to (/img/p<idx>), else is kept as a new photo of the order named in
     * params ("response_id=...").
     */
    Map<String, Object> uploadPhoto(JsonObject in, Map<String, Object> out, int targetIdx) {
        byte[] data = b64(s(in, "photo_data"));
        if (data.length == 0) throw new Refusal("사진 데이터가 없습니다.");
        int idx = targetIdx != 0 ? targetIdx : i(in, "photo_idx", 0);
        Photo p = st.photos.get(idx);
        if (p == null) {
            p = new Photo();
            p.idx = st.newPhotoIdx();
            for (String kv : s(in, "params").split("&")) {
                if (kv.startsWith("response_id=")) p.responseId = (int) num(kv.substring(12), 0);
            }
            p.type = s(in, "photo_type");
            p.time = StandInState.now();
            st.photos.put(p.idx, p);
        }
        st.images.put("p" + p.idx, data);
        out.put("photo_idx", String.valueOf(p.idx));
        out.put("photo_url", base + "/img/p" + p.idx);
        return out;
    }

    /** POST to a photo's own URL: the same as upload_photo for that photo. */
    Map<String, Object> uploadTo(int photoIdx, JsonObject in) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("seq", String.valueOf(seq.incrementAndGet()));
        out.put("request_id", s(in, "request_id"));
        out.put("response_yn", "Y");
        out.put("message", "");
        try {
            synchronized (st) {
                if (!st.photos.containsKey(photoIdx)) throw new Refusal("사진을 찾을 수 없습니다.");
                uploadPhoto(in, out, photoIdx);
            }
        } catch (Refusal r) {
            out.put("response_yn", "N");
            out.put("message", r.getMessage());
        }
        return out;
    }

    private void introAd(Map<String, Object> out) {
        boolean have = !st.adKey.isEmpty() && st.images.containsKey(st.adKey);
        out.put("ad_id", have ? st.adKey : "");
        out.put("ad_image_url", have ? base + "/img/" + st.adKey : "");
        out.put("ad_url", have ? base + "/web/intro" : "");
    }

    // ---------------------------------------------------------------- histories

    private void mileageInfo(JsonObject in, Map<String, Object> out) {
        Member me = caller(in);
        List<Map<String, String>> list = new ArrayList<>();
        int account = 0;
        for (Entry e : history(st.mileage, me.hiddenMileage, in, me)) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("m_list_day", String.valueOf(e.time));
            row.put("m_list_title", e.title);
            row.put("m_list_value", String.valueOf(e.value));
            list.add(row);
        }
        for (Entry e : st.mileage) {
            if (e.driverIdx == me.idx) account += e.value;
        }
        out.put("m_account", String.valueOf(account));
        out.put("list", list);
    }

    private void payHistory(JsonObject in, Map<String, Object> out) {
        Member me = caller(in);
        List<Map<String, String>> list = new ArrayList<>();
        for (Entry e : history(st.payments, me.hiddenPayment, in, me)) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("idx", String.valueOf(e.idx));
            row.put("datetime", String.valueOf(e.time));
            row.put("summary", e.text1);
            row.put("paymethod", e.title);
            row.put("value", String.valueOf(e.value));
            list.add(row);
        }
        out.put("list", list);
    }

    private void valetHistory(JsonObject in, Map<String, Object> out) {
        Member me = caller(in);
        List<Map<String, String>> list = new ArrayList<>();
        for (Entry e : history(st.usage, me.hiddenUsage, in, me)) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("idx", String.valueOf(e.idx));
            // UsageHistoryData shows these as they come (it has no decoding getters)
            row.put("start_addr", dec(e.text1));
            row.put("target_addr", dec(e.text2));
            row.put("target_lat", num(e.lat));
            row.put("target_lon", num(e.lon));
            row.put("order_value", String.valueOf(e.value));
            row.put("parking_value", String.valueOf(e.extra));
            row.put("datetime", String.valueOf(e.time));
            list.add(row);
        }
        out.put("list", list);
    }

    /** A "delete" hides the listed idx tokens ("a|b|c", 0 ignored); the reply is the list after it. */
    private List<Entry> history(List<Entry> all, Set<Integer> hidden, JsonObject in, Member me) {
        if ("delete".equalsIgnoreCase(s(in, "order_type"))) {
            for (String t : s(in, "order_idxs").split("[|,]")) {
                int idx = (int) num(t.trim(), 0);
                if (idx != 0) hidden.add(idx);
            }
        }
        long from = l(in, "start_tstamp", 0);
        long to = l(in, "end_tstamp", 0);
        List<Entry> rows = new ArrayList<>();
        for (Entry e : all) {
            if (e.driverIdx == me.idx && !hidden.contains(e.idx) && e.time >= from && (to <= 0 || e.time <= to)) rows.add(e);
        }
        rows.sort(Comparator.comparingLong((Entry e) -> e.time).thenComparingInt(e -> e.idx).reversed());
        return rows;
    }

    // ---------------------------------------------------------------- rows and helpers

    private void putRow(Order o, Map<String, String> row) {
        row.put("response_id", String.valueOf(o.id));
        row.put("user_name", o.userName);
        row.put("user_tel", o.userTel);
        row.put("user_lat", num(o.userLat));
        row.put("user_lon", num(o.userLon));
        row.put("user_addr", o.userAddr);
        row.put("reg_time", String.valueOf(o.regTime));
        row.put("user_reg_time", "300");
        row.put("car_number", o.carNumber);
        row.put("in_state", String.valueOf(o.inState));
        row.put("callback_time", String.valueOf(o.callbackTime));
        row.put("driver_text", driverText(o));
        row.put("proc_state", String.valueOf(o.procState));
        row.put("user_memo", o.userMemo);
        row.put("forcing_valet", "0");
    }

    private String driverText(Order o) {
        StringBuilder sb = new StringBuilder();
        Member in = st.memberByIdx(o.inDriver);
        Member out = st.memberByIdx(o.outDriver);
        if (in != null) sb.append("입차: ").append(StandInServer.html(dec(in.name)));
        if (out != null) sb.append(sb.length() > 0 ? "\n" : "").append("출차: ").append(StandInServer.html(dec(out.name)));
        return sb.toString();
    }

    private void putCaller(Member me, Map<String, Object> out) {
        out.put("center_idx", String.valueOf(me.centerIdx));
        out.put("driver_idx", String.valueOf(me.idx));
        out.put("driver_type", me.grade == 0 ? "manager" : "normal");
    }

    private static void putCenter(Center c, Map<String, Object> out) {
        out.put("center_idx", String.valueOf(c.idx));
        out.put("center_name", c.name);
        out.put("center_tel", c.tel);
        out.put("center_value", String.valueOf(c.value));
        out.put("center_insurance", c.insurance);
        out.put("center_addr", c.addr);
        out.put("center_lat", num(c.lat));
        out.put("center_lon", num(c.lon));
    }

    /** The caller is the member of device_id, or else of driver_idx. */
    private Member caller(JsonObject in) {
        Member m = st.member(s(in, "device_id"));
        if (m == null && i(in, "driver_idx", 0) != 0) m = st.memberByIdx(i(in, "driver_idx", 0));
        if (m == null) throw new Refusal("회원 가입이 필요합니다.");
        return m;
    }

    private Order order(JsonObject in) {
        Order o = st.orders.get(i(in, "response_id", 0));
        if (o == null || o.deleted) throw new Refusal("주문을 찾을 수 없습니다.");
        return o;
    }

    /** Missing, JSON null, "" and "null" all read as "". Numbers come back as their text. */
    static String s(JsonObject in, String key) {
        JsonElement e = in.get(key);
        if (e == null || e.isJsonNull()) return "";
        String v = e.isJsonPrimitive() ? e.getAsString() : e.toString();
        return "null".equals(v) ? "" : v;
    }

    static double d(JsonObject in, String key) {
        return num(s(in, key), 0);
    }

    static int i(JsonObject in, String key, int def) {
        return (int) num(s(in, key), def);
    }

    static long l(JsonObject in, String key, long def) {
        return (long) num(s(in, key), def);
    }

    static double num(String v, double def) {
        try {
            return v.isEmpty() ? def : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String num(double v) {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    static String enc(String v) {
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    static String dec(String v) {
        try {
            return URLDecoder.decode(v, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return v;
        }
    }

    /** Base64 that may hold line breaks (or the URL-safe alphabet); bad input gives no bytes. */
    static byte[] b64(String v) {
        String clean = v.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        int comma = clean.indexOf(',');
        if (clean.startsWith("data:") && comma > 0) clean = clean.substring(comma + 1);
        try {
            return Base64.getMimeDecoder().decode(clean);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}

/*
 * Stand-in for the app's backend server (not part of the app), on the JDK's HttpServer, bound to
 * localhost. POST /api/<method> answers the app's JSON calls (StandInApi); GET /img/<id> serves
 * stored images, /terms/1..3 the three terms texts and /web/<page> the eight web pages, made from
 * the query parameters and the state. Run: java standin.StandInServer [port] (default 18080).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import standin.StandInState.Center;
import standin.StandInState.Entry;
import standin.StandInState.Member;
import standin.StandInState.Order;
import standin.StandInState.Photo;

public class StandInServer {
    private static final Logger LOG = Logger.getLogger(StandInServer.class.getName());

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final StandInState state = new StandInState();
    private final StandInApi api;
    private final String base;
    public final StandInFcm fcm = new StandInFcm();
    public final StandInCrashSink crashSink = new StandInCrashSink();

    private StandInServer(HttpServer http) {
        this.http = http;
        this.base = "http://localhost:" + http.getAddress().getPort();
        this.api = new StandInApi(state, base);
        http.createContext("/api/", this::api);
        http.createContext("/img/", this::img);
        http.createContext("/terms/", this::terms);
        http.createContext("/web/", this::web);
        fcm.register(http);
        crashSink.register(http);
    }

    /** Starts on localhost at port (0 picks a free one; see port()). */
    public static StandInServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInServer server = new StandInServer(http);
        http.start();
        LOG.info("stand-in server at " + server.base);
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public StandInState state() {
        return state;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }

    // ---------------------------------------------------------------- POST /api/<method>

    private void api(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring("/api/".length());
        JsonObject in;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            send(ex, 200, "application/json; charset=UTF-8", refusal("요청 형식이 올바르지 않습니다."));
            return;
        }
        Map<String, Object> out = api.call(method, in);
        LOG.info(method + " -> " + out.get("response_yn") + " " + out.get("message"));
        send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] refusal(String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("seq", "0");
        out.put("request_id", "");
        out.put("response_yn", "N");
        out.put("message", message);
        return GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- GET /img/<id>

    private void img(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring("/img/".length());
        if ("POST".equals(ex.getRequestMethod()) && key.matches("p\\d+")) {
            // A photo entry posted to its own photo_url
            JsonObject in;
            try {
                in = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                send(ex, 200, "application/json; charset=UTF-8", refusal("요청 형식이 올바르지 않습니다."));
                return;
            }
            Map<String, Object> out = api.uploadTo(Integer.parseInt(key.substring(1)), in);
            send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = state.image(key);
        if (data == null) {
            send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/jpeg", data);
        }
    }

    // ---------------------------------------------------------------- GET /terms/1..3

    private void terms(HttpExchange ex) throws IOException {
        String text;
        switch (ex.getRequestURI().getPath()) {
            case "/terms/1":
                text = "<h3>서비스 이용약관</h3>"
                        + "<p>제1조 (목적) 이 약관은 발렛 기사 앱을 통해 제공되는 발렛 주차 중개 서비스의 이용 조건을 정합니다.</p>"
                        + "<p>제2조 (기사의 의무) 기사는 차량을 인수할 때 차량 상태를 사진으로 남기고, 차량을 안전하게 주차하고 출차해야 합니다.</p>"
                        + "<p>제3조 (요금) 서비스 요금과 적립금은 소속 센터가 정한 기준에 따릅니다.</p>";
                break;
            case "/terms/2":
                text = "<h3>개인정보 처리방침</h3>"
                        + "<p>수집 항목: 전화번호, 이메일, 기기 식별값, 프로필 사진.</p>"
                        + "<p>이용 목적: 기사 확인, 배차와 결제 처리, 고객 응대.</p>"
                        + "<p>보관 기간: 탈퇴 시까지 보관하며, 법령이 정한 경우 그 기간 동안 보관합니다.</p>";
                break;
            case "/terms/3":
                text = "<h3>위치정보 이용약관</h3>"
                        + "<p>앱은 배차와 고객 위치 안내를 위해 기사의 현재 위치를 수집합니다.</p>"
                        + "<p>위치 정보는 근무 중에만 이용되며, 기사는 언제든지 위치 권한을 철회할 수 있습니다.</p>";
                break;
            default:
                send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(ex, 200, "text/html; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- GET /web/<page>

    private void web(HttpExchange ex) throws IOException {
        String page = ex.getRequestURI().getPath().substring("/web/".length());
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        StringBuilder b = new StringBuilder();
        String title;
        synchronized (state) {
            Member m = state.member(q.getOrDefault("device_id", ""));
            if (m == null && !q.getOrDefault("driver_idx", "").isEmpty()) {
                m = state.memberByIdx((int) StandInApi.num(q.get("driver_idx"), 0));
            }
            Center c = state.center(m != null ? m.centerIdx : (int) StandInApi.num(q.getOrDefault("center_idx", ""), state.defaultCenter));
            String who = m != null ? html(StandInApi.dec(m.name)) : "비회원";
            switch (page) {
                case "change_agency":
                    title = "소속 센터 변경";
                    b.append("<p>").append(who).append(" 님의 현재 소속: <b>").append(html(c.name)).append("</b></p><ul>");
                    for (Center x : state.centers.values()) {
                        b.append("<li>").append(html(x.name)).append(" (").append(html(x.addr)).append(", ")
                                .append(html(x.tel)).append(")").append(x.idx == c.idx ? " - 현재 소속" : "").append("</li>");
                    }
                    b.append("</ul><p>센터 변경은 변경할 센터에 전화로 요청해 주세요.</p>");
                    break;
                case "use_history":
                    title = "이용 내역";
                    int[] counts = new int[6];
                    for (Order o : state.orders.values()) {
                        if (m != null && !o.deleted && (o.creator == m.idx || o.inDriver == m.idx || o.outDriver == m.idx)) {
                            counts[o.inState == 5 ? 5 : o.inState >= 11 || o.inState == 3 ? 3 : o.inState == 2 || o.inState == 31 ? 4 : 1]++;
                        }
                    }
                    b.append("<p>").append(who).append(" 님의 발렛 내역</p><ul>")
                            .append("<li>대기/접수: ").append(counts[1]).append("건</li>")
                            .append("<li>주차: ").append(counts[3]).append("건</li>")
                            .append("<li>출차: ").append(counts[4]).append("건</li>")
                            .append("<li>완료: ").append(counts[5]).append("건</li></ul><ul>");
                    for (Entry e : state.usage) {
                        if (m != null && e.driverIdx == m.idx) {
                            b.append("<li>").append(date(e.time)).append(" ").append(html(StandInApi.dec(e.text1)))
                                    .append(" - ").append(e.value + e.extra).append("원</li>");
                        }
                    }
                    b.append("</ul>");
                    break;
                case "contactus":
                    title = "문의하기";
                    b.append("<p>").append(html(c.name)).append(" 전화: <a href=\"tel:").append(html(c.tel)).append("\">")
                            .append(html(c.tel)).append("</a></p><p>주소: ").append(html(c.addr)).append("</p>")
                            .append("<p>회신 받을 번호: ").append(html(m != null && !m.tel.isEmpty() ? m.tel : q.getOrDefault("tel", ""))).append("</p>");
                    break;
                case "notice":
                    title = "공지사항";
                    b.append("<ul>");
                    for (String[] n : state.notices) {
                        b.append("<li><b>").append(html(n[1])).append("</b> (").append(date(Long.parseLong(n[0])))
                                .append(")<br/>").append(html(n[2])).append("</li>");
                    }
                    b.append("</ul>");
                    break;
                case "intro":
                    title = "서비스 소개";
                    int drivers = state.membersOfCenter(c.idx);
                    b.append("<p>").append(html(c.name)).append("는 기사 ").append(drivers).append("명이 발렛 주차를 돕고 있습니다.</p>")
                            .append("<p>기본 요금 ").append(c.value).append("원, ").append(html(c.insurance)).append(".</p>");
                    break;
                case "error_report":
                    title = "오류 신고";
                    String report = q.getOrDefault("report", "");
                    if (!report.isEmpty()) {
                        state.errorReports.add(new String[]{String.valueOf(StandInState.now()), q.getOrDefault("device_id", ""), report});
                        b.append("<p>신고가 접수되었습니다. (접수 ").append(state.errorReports.size()).append("번)</p>");
                    }
                    b.append("<form method=\"get\" action=\"/web/error_report\">");
                    for (Map.Entry<String, String> e : q.entrySet()) {
                        if (!"report".equals(e.getKey())) {
                            b.append("<input type=\"hidden\" name=\"").append(html(e.getKey())).append("\" value=\"").append(html(e.getValue())).append("\"/>");
                        }
                    }
                    b.append("<p>앱 ").append(html(q.getOrDefault("app", ""))).append(", 언어 ").append(html(q.getOrDefault("lang", "")))
                            .append(", 위치 ").append(html(q.getOrDefault("lat", ""))).append(",").append(html(q.getOrDefault("lon", ""))).append("</p>")
                            .append("<textarea name=\"report\"></textarea><br/><button type=\"submit\">보내기</button></form>");
                    break;
                case "car_photo":
                    title = "차량 사진";
                    b.append("<p>").append(who).append(" 님이 촬영한 차량 사진</p>");
                    for (Photo p : state.photos.values()) {
                        if (m != null && p.driverIdx == m.idx) {
                            Order o = state.orders.get(p.responseId);
                            b.append("<div><img src=\"/img/p").append(p.idx).append("\" width=\"160\"/> ")
                                    .append(o != null ? html(StandInApi.dec(o.carNumber)) : "등록 전").append(" ").append(date(p.time)).append("</div>");
                        }
                    }
                    break;
                case "deposit":
                    title = "입금 내역";
                    int paid = 0, count = 0, mileage = 0;
                    for (Entry e : state.payments) {
                        if (m != null && e.driverIdx == m.idx) {
                            paid += e.value;
                            count++;
                        }
                    }
                    for (Entry e : state.mileage) {
                        if (m != null && e.driverIdx == m.idx) mileage += e.value;
                    }
                    b.append("<p>").append(who).append(" 님의 결제 ").append(count).append("건, 합계 ").append(paid).append("원</p>")
                            .append("<p>적립금 잔액: ").append(mileage).append("원</p>");
                    break;
                default:
                    send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/><title>" + title + "</title></head><body><h2>"
                + title + "</h2>" + b + "</body></html>";
        send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                q.put(k, v);
            }
        }
        return q;
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String date(long epochSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(epochSeconds * 1000));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}

/*
 * Stand-in for the app's backend server (not part of the app): the in-memory state it keeps.
 * Members keyed by device id, one seeded center, orders with their states, photos, payments,
 * mileage and usage rows, stored images, one seeded advertisement and notice.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class StandInState {

    public static class Center {
        public int idx;
        public String name, tel, insurance, addr;
        public int value;           // fee of one valet service (won)
        public int mileagePercent;  // share of the fee credited to the finishing driver as mileage
        public double lat, lon;
    }

    public static class Member {
        public int idx, centerIdx, grade;
        public String deviceId;
        public String name = "", tel = "", email = "", fcmToken = "", photoKey = "";
        public long joinDate;
        public String workState = "off";
        public double lat, lon;
        public final Set<Integer> hiddenUsage = new HashSet<>();
        public final Set<Integer> hiddenPayment = new HashSet<>();
        public final Set<Integer> hiddenMileage = new HashSet<>();
    }

    public static class Order {
        public int id, centerIdx, creator;
        public int offerIn = -1, offerOut = -1;     // -1 none, 0 every on-duty driver, n one driver
        public int inDriver, outDriver;             // 0 none
        public final Set<Integer> declined = new HashSet<>();
        public String userName = "", userTel = "", userAddr = "", carNumber = "", userMemo = "";
        public double userLat, userLon;
        public long regTime, callbackTime, finishedAt;
        public int inState, procState, parkingCost;
        public boolean deleted, paid;
    }

    public static class Photo {
        public int idx, responseId, driverIdx;
        public String type;
        public double lat, lon;
        public long time;
    }

    /** One row of a history: payment, mileage or usage, told apart by the list holding it. */
    public static class Entry {
        public int idx, driverIdx, responseId, value, extra;
        public String title = "", text1 = "", text2 = "";
        public double lat, lon;
        public long time;
    }

    final Map<Integer, Center> centers = new LinkedHashMap<>();
    final Map<String, Member> members = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final Map<Integer, Photo> photos = new LinkedHashMap<>();
    final List<Entry> payments = new ArrayList<>();
    final List<Entry> mileage = new ArrayList<>();
    final List<Entry> usage = new ArrayList<>();
    final Map<String, byte[]> images = new LinkedHashMap<>();
    final List<String[]> notices = new ArrayList<>();      // {epoch s, title, body}
    final List<String[]> errorReports = new ArrayList<>(); // {epoch s, device id, text}
    String adKey = "";
    int defaultCenter;
    /** The newest app version; an update check from an app reporting another one is told to update ("": none). */
    public volatile String latestAppVersion = "";

    private int nextMember = 1, nextOrder = 1, nextPhoto = 1, nextEntry = 1;
    private long lastRegTime;

    StandInState() {
        Center c = new Center();
        c.idx = 1;
        c.name = "중앙 발렛센터";
        c.tel = "0212345678";
        c.value = 5000;
        c.insurance = "영업배상책임보험 가입";
        c.addr = "서울특별시 중구 세종대로 110";
        c.lat = 37.5663;
        c.lon = 126.9779;
        c.mileagePercent = 10;
        centers.put(c.idx, c);
        defaultCenter = c.idx;

        notices.add(new String[]{String.valueOf(now()), "발렛 서비스 안내", "차량 인수 시 사진을 2장 이상 촬영해 주세요."});

        adKey = "ad1";
        images.put(adKey, solidJpeg(new Color(0x1E88E5), new Color(0xFFC107)));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Registration times are unique and increasing, so paging by reg_time neither skips nor repeats. */
    long nextRegTime() {
        lastRegTime = Math.max(now(), lastRegTime + 1);
        return lastRegTime;
    }

    int newMemberIdx() { return nextMember++; }
    int newOrderId() { return nextOrder++; }
    int newPhotoIdx() { return nextPhoto++; }
    int newEntryIdx() { return nextEntry++; }

    // ---- read access (also used by tests) ----

    public synchronized Member member(String deviceId) {
        return deviceId == null ? null : members.get(deviceId);
    }

    public synchronized Member memberByIdx(int idx) {
        for (Member m : members.values()) {
            if (m.idx == idx) return m;
        }
        return null;
    }

    public synchronized Order order(int id) {
        return orders.get(id);
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    public synchronized List<Photo> photos() {
        return new ArrayList<>(photos.values());
    }

    public synchronized Center center(int idx) {
        Center c = centers.get(idx);
        return c != null ? c : centers.get(defaultCenter);
    }

    synchronized byte[] image(String key) {
        return images.get(key);
    }

    int membersOfCenter(int centerIdx) {
        int n = 0;
        for (Member m : members.values()) {
            if (m.centerIdx == centerIdx) n++;
        }
        return n;
    }

    static byte[] solidJpeg(Color bg, Color shape) {
        BufferedImage img = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, 480, 640);
        g.setColor(shape);
        g.fillOval(140, 220, 200, 200);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}

/*
 * FitnessServer - a stand-in for the HTTP backend of the com.cyvinix.fitness coach app.
 *
 * Written only from the calls the app makes (paths, parameters and the JSON field names its
 * Gson classes read), for local runs and tests while the real backend cannot be reached.
 * All data lives in memory; start() and reset() seed a fixed start state (dates relative to now).
 * Plain JDK (com.sun.net.httpserver), no dependencies, Java 8 source level.
 *
 * Run:   java stubs/server/FitnessServer.java <port>
 * Tests: FitnessServer s = FitnessServer.start(0); ... s.baseUrl() ... s.reset(); ... s.stop();
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class FitnessServer {

    static final String CONTEXT = "/lovegym/mobile";
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    static final int SLOTS = 5;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private Data data;
    private int uploadSeq;   // not reset, so upload file names stay unique while the server runs

    // ---------------------------------------------------------------- lifecycle

    private FitnessServer(HttpServer http, ExecutorService pool) {
        this.http = http;
        this.pool = pool;
    }

    public static FitnessServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        final FitnessServer server = new FitnessServer(http, pool);
        server.reset();   // after binding, so seeded photo URLs carry the real port
        http.createContext(CONTEXT, server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + CONTEXT;
    }

    public void reset() {
        synchronized (lock) {
            data = seed();
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java FitnessServer.java <port>");
            System.exit(2);
        }
        System.out.println(start(Integer.parseInt(args[0])).baseUrl());
    }

    // ---------------------------------------------------------------- model

    static class Coach {
        int id, age, sex, maxCourseNum, gymId;
        String name, phone, area, gymName, headPhoto = "";
        String[] photos = emptySlots(), coursePhotos = emptySlots();
    }

    static class Member {
        int id, age, sex;
        String name, phone, location, headPhoto;
    }

    static class Course {
        int id, coachId, typeId, price;
        String description;
    }

    static class Purchase {
        int memberId, courseId, bought, left;
    }

    static class Bespeak {
        int id, coachId, memberId, courseId, status;
        Date time;
        String hint, record;
    }

    static class Msg {
        int id, coachId, type;
        String subject, content, sendTime;
    }

    static class Data {
        Map<Integer, Coach> coaches = new TreeMap<Integer, Coach>();
        Map<Integer, Member> members = new TreeMap<Integer, Member>();
        Map<Integer, String> types = new TreeMap<Integer, String>();   // course type id -> name
        Map<Integer, Course> courses = new TreeMap<Integer, Course>();
        Map<Integer, Bespeak> bespeaks = new TreeMap<Integer, Bespeak>();
        List<Purchase> purchases = new ArrayList<Purchase>();
        List<Msg> msgs = new ArrayList<Msg>();
        Map<String, byte[]> photos = new HashMap<String, byte[]>();   // file name -> image bytes
        Map<String, String> codes = new HashMap<String, String>();   // phone -> last issued code
        int nextCourseId = 1, nextBespeakId = 1;
    }

    /** Becomes the error reply {"rescode":"00001","resmsg":<code>}. */
    static class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        ApiException(String code) {
            super(code);
        }
    }

    /** A JSON object under construction, in insertion order. */
    static class Obj extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 1L;

        Obj with(String key, Object value) {
            put(key, value);
            return this;
        }
    }

    static String[] emptySlots() {
        String[] s = new String[SLOTS];
        Arrays.fill(s, "");
        return s;
    }

    static void check(boolean ok, String code) {
        if (!ok) {
            throw new ApiException(code);
        }
    }

    static Obj ok() {
        return new Obj().with("rescode", "00000").with("resmsg", "ok");
    }

    // ---------------------------------------------------------------- seed

    private Data seed() {
        Data d = new Data();
        Coach c1 = new Coach();
        c1.id = 1; c1.phone = "13800000000"; c1.name = "王教练"; c1.sex = 1; c1.age = 30;
        c1.area = "北京 朝阳区"; c1.gymName = "动力健身馆"; c1.gymId = 1; c1.maxCourseNum = 10;
        c1.headPhoto = seedPhoto(d, "seed_coach1_head.png", new Color(220, 60, 60));
        c1.photos[0] = seedPhoto(d, "seed_coach1_photo1.png", new Color(60, 160, 60));
        c1.photos[1] = seedPhoto(d, "seed_coach1_photo2.png", new Color(60, 90, 220));
        c1.coursePhotos[0] = seedPhoto(d, "seed_coach1_course1.png", new Color(230, 170, 30));
        d.coaches.put(1, c1);
        Coach c2 = new Coach();
        c2.id = 2; c2.phone = "13900000000"; c2.name = "李教练"; c2.sex = 2; c2.age = 27;
        c2.area = "北京 海淀区"; c2.gymName = "动力健身馆"; c2.gymId = 1; c2.maxCourseNum = 10;
        d.coaches.put(2, c2);

        String[] typeNames = {"增肌", "塑形", "拳击", "游泳", "瑜伽", "其他"};
        for (int i = 0; i < typeNames.length; i++) {
            d.types.put(i + 1, typeNames[i]);
        }
        addCourse(d, 1, 1, 300, "增肌训练");
        addCourse(d, 1, 5, 250, "瑜伽入门");

        addMember(d, 1, "张三", "13700000001", 0, 25, "北京", seedPhoto(d, "seed_member1_head.png", new Color(150, 60, 200)));
        addMember(d, 2, "李四", "13700000002", 1, 28, "上海", seedPhoto(d, "seed_member2_head.png", new Color(40, 190, 190)));
        addMember(d, 3, "王五", "13700000003", 0, 32, "广州", "");
        addMember(d, 4, "赵六", "13700000004", 1, 22, "深圳", "");
        addPurchase(d, 1, 1, 10, 8);
        addPurchase(d, 2, 1, 10, 5);
        addPurchase(d, 3, 2, 8, 0);
        addPurchase(d, 2, 2, 6, 6);

        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_MONTH);
        addBespeak(d, 1, 1, 1, at(now, today, 14, 30), 0, "带水", "");
        addBespeak(d, 1, 2, 1, at(now, today, 9, 0), 1, "", "完成良好");
        addBespeak(d, 1, 2, 2, at(now, today == 1 ? 2 : 1, 10, 0), 1, "", "");

        long ms = now.getTimeInMillis(), hour = 3600L * 1000;
        addMsg(d, 1, 1, "系统通知", "欢迎使用健身教练端，请完善个人资料。", new Date(ms - 72 * hour));
        addMsg(d, 1, 2, "新会员购买课程", "会员李四购买了您的瑜伽课程（6节）。", new Date(ms - 24 * hour));
        addMsg(d, 1, 3, "预约提醒", "今天14:30您有一节增肌课（张三）。", new Date(ms - hour));
        return d;
    }

    /** A 64x64 PNG in one solid colour, stored and served like an upload. */
    private String seedPhoto(Data d, String name, Color color) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return storePhoto(d, name, out.toByteArray());
    }

    private String storePhoto(Data d, String name, byte[] bytes) {
        d.photos.put(name, bytes);
        return baseUrl() + "/photos/" + name;
    }

    static Course addCourse(Data d, int coachId, int typeId, int price, String description) {
        Course c = new Course();
        c.id = d.nextCourseId++;
        c.coachId = coachId; c.typeId = typeId; c.price = price; c.description = description;
        d.courses.put(c.id, c);
        return c;
    }

    static void addMember(Data d, int id, String name, String phone, int sex, int age, String location, String head) {
        Member m = new Member();
        m.id = id; m.name = name; m.phone = phone; m.sex = sex; m.age = age; m.location = location; m.headPhoto = head;
        d.members.put(id, m);
    }

    static void addPurchase(Data d, int memberId, int courseId, int bought, int left) {
        Purchase p = new Purchase();
        p.memberId = memberId; p.courseId = courseId; p.bought = bought; p.left = left;
        d.purchases.add(p);
    }

    static Bespeak addBespeak(Data d, int coachId, int memberId, int courseId, Date time, int status,
            String hint, String record) {
        Bespeak b = new Bespeak();
        b.id = d.nextBespeakId++;
        b.coachId = coachId; b.memberId = memberId; b.courseId = courseId; b.time = time;
        b.status = status; b.hint = hint; b.record = record;
        d.bespeaks.put(b.id, b);
        return b;
    }

    static void addMsg(Data d, int coachId, int type, String subject, String content, Date sent) {
        Msg m = new Msg();
        m.id = d.msgs.size() + 1;
        m.coachId = coachId; m.type = type; m.subject = subject; m.content = content;
        m.sendTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(sent);
        d.msgs.add(m);
    }

    static Date at(Calendar day, int dayOfMonth, int hour, int minute) {
        Calendar c = (Calendar) day.clone();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), dayOfMonth, hour, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(CONTEXT.length());
            if (path.startsWith("/photos/")) {
                String name = path.substring("/photos/".length());
                byte[] image;
                synchronized (lock) {
                    image = data.photos.get(name);
                }
                if (image == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", image);
                }
                return;
            }
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Obj reply;
            try {
                synchronized (lock) {
                    reply = dispatch(path, q, body, contentType);
                }
            } catch (ApiException e) {
                reply = new Obj().with("rescode", "00001").with("resmsg", e.getMessage());
            }
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                send(ex, 200, "application/json; charset=utf-8", toJson(reply).getBytes(UTF8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    "{\"rescode\":\"00001\",\"resmsg\":\"server.error\"}".getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Decodes name=value pairs (UTF-8, %20 and + both give a space); the first value of a name wins. */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!pair.isEmpty() && !q.containsKey(key)) {
                q.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s;   // malformed escape: keep as sent
        }
    }

    // ---------------------------------------------------------------- parameters and lookups

    static boolean has(Map<String, String> q, String name) {
        return q.containsKey(name) && !q.get(name).trim().isEmpty();
    }

    static String req(Map<String, String> q, String name) {
        check(has(q, name), "parameter.is.null");
        return q.get(name).trim();
    }

    static int reqInt(Map<String, String> q, String name) {
        return toInt(req(q, name));
    }

    static String opt(Map<String, String> q, String name) {
        return q.containsKey(name) ? q.get(name) : "";
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new ApiException("parameter.is.not.valid");
        }
    }

    static int inRange(String s, int min, int max) {
        int n = toInt(s);
        check(n >= min && n <= max, "parameter.is.not.valid");
        return n;
    }

    /** Accepts "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd HH:mm". */
    static Date parseTime(String s) {
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"}) {
            SimpleDateFormat df = new SimpleDateFormat(f);
            df.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = df.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return d;
            }
        }
        throw new ApiException("parameter.is.not.valid");
    }

    static Date notPast(Date time) {
        check(!time.before(new Date()), "bespeaktime.is.early");
        return time;
    }

    private Coach coach(Map<String, String> q) {
        Coach c = data.coaches.get(reqInt(q, "coachId"));
        check(c != null, "user.not.exist");
        return c;
    }

    private Course ownCourse(Coach c, int courseId) {
        Course course = data.courses.get(courseId);
        check(course != null && course.coachId == c.id, "course.is.not.exist");
        return course;
    }

    private Bespeak ownBespeak(Coach c, int id) {
        Bespeak b = data.bespeaks.get(id);
        check(b != null && b.coachId == c.id, "bespeak.is.not.exist");
        return b;
    }

    private int typeId(String s) {
        int id = toInt(s);
        check(data.types.containsKey(id), "parameter.is.not.valid");
        return id;
    }

    private Purchase purchase(int memberId, int courseId) {
        return data.purchases.stream().filter(p -> p.memberId == memberId && p.courseId == courseId)
                .findFirst().orElse(null);
    }

    private List<Course> coursesOf(Coach c) {
        return data.courses.values().stream().filter(course -> course.coachId == c.id).collect(Collectors.toList());
    }

    private String typeName(Course course) {
        String name = course == null ? null : data.types.get(course.typeId);
        return name == null ? "" : name;
    }

    // ---------------------------------------------------------------- dispatch

    /** The reply for one call, or null for an unknown path (HTTP 404). Runs under the lock. */
    private Obj dispatch(String path, Map<String, String> q, byte[] body, String contentType) {
        switch (path) {
            case "/captcha": return captcha(q);
            case "/coach/login": return login(q);
            case "/coach/listCourseTypes": return listCourseTypes();
            case "/coach/info": return coachJson(coach(q));
            case "/coach/setName": return change(q, c -> c.name = req(q, "name"));
            case "/coach/setSex": return change(q, c -> c.sex = inRange(req(q, "sex"), 0, 2));
            case "/coach/setAge": return change(q, c -> c.age = inRange(req(q, "age"), 0, 200));
            case "/coach/setArea": return change(q, c -> c.area = req(q, "city") + " " + req(q, "county"));
            case "/coach/bindingPhone": return bindingPhone(coach(q), q);
            case "/coach/listCourseAndMembers": return listCourseAndMembers(coach(q));
            case "/coach/listBespeak": return listBespeak(coach(q), q);
            case "/coach/createBespeak": return createBespeak(coach(q), q);
            case "/coach/modifyBespeak": return modifyBespeak(coach(q), q);
            case "/coach/confirm": return confirm(coach(q), q);
            case "/coach/deleteBespeak": return deleteBespeak(coach(q), q);
            case "/coach/listCourse": return listCourse(coach(q));
            case "/coach/listMembers": return listMembers(coach(q));
            case "/coach/listMember": return listMember(coach(q), q);
            case "/coach/listBuyCourse": return listBuyCourse(coach(q), q);
            case "/coach/createCourse": return createCourse(q);
            case "/coach/modifyCourse": return modifyCourse(coach(q), q);
            case "/coach/deleteCourse": return deleteCourse(coach(q), q);
            case "/coach/listNewMsg": return listNewMsg(coach(q));
            case "/coach/uploadHeadPhoto": return upload(coach(q), 0, body, contentType);
            case "/coach/uploadPersonalPhoto": return upload(coach(q), 1, body, contentType);
            case "/coach/uploadCoursePhoto": return upload(coach(q), 2, body, contentType);
            case "/coach/deletePhotos": return deletePhotos(coach(q), q, body);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- login and coach profile

    private Obj captcha(Map<String, String> q) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        data.codes.put(req(q, "phone"), code);
        return new Obj().with("rescode", "00000").with("resmsg", code);
    }

    private Obj login(Map<String, String> q) {
        String phone = req(q, "phone");
        String code = req(q, "vcode");
        Coach found = data.coaches.values().stream().filter(c -> c.phone.equals(phone)).findFirst().orElse(null);
        check(found != null, "user.not.exist");
        check(code.equals(data.codes.get(phone)), "checkcode.verify.failed");
        data.codes.remove(phone);   // a code is usable once
        return coachJson(found);
    }

    private Obj coachJson(Coach c) {
        Obj o = ok().with("id", c.id).with("name", c.name).with("headPhoto", c.headPhoto)
                .with("age", c.age).with("sex", c.sex).with("mobilePhone", c.phone).with("area", c.area);
        for (int i = 0; i < SLOTS; i++) {
            o.with("photo" + (i + 1), c.photos[i]);
        }
        o.with("PhotoNum", filled(c.photos)).with("maxCourseNum", c.maxCourseNum);
        for (int i = 0; i < SLOTS; i++) {
            o.with("coursePhoto" + (i + 1), c.coursePhotos[i]);
        }
        return o.with("CoursePhotoNum", filled(c.coursePhotos)).with("gymName", c.gymName).with("gymId", c.gymId);
    }

    static int filled(String[] slots) {
        return (int) Arrays.stream(slots).filter(s -> !s.isEmpty()).count();
    }

    /** The profile setters: apply one change to the coach named by coachId. */
    private Obj change(Map<String, String> q, Consumer<Coach> change) {
        change.accept(coach(q));
        return ok();
    }

    private Obj bindingPhone(Coach c, Map<String, String> q) {
        String phone = req(q, "phone");
        for (Coach other : data.coaches.values()) {
            check(other.id == c.id || !other.phone.equals(phone), "binding.phone.is.exist");
        }
        c.phone = phone;
        return ok();
    }

    // ---------------------------------------------------------------- courses and members

    private Obj listCourseTypes() {
        List<Obj> list = data.types.entrySet().stream()
                .map(t -> new Obj().with("dictDataName", t.getValue()).with("id", t.getKey())
                        .with("dictDataValue", t.getKey()).with("pic", "")
                        .with("dictName", "课程类型").with("dictValue", "course_type"))
                .collect(Collectors.toList());
        return ok().with("results", list);
    }

    private Obj listCourse(Coach c) {
        List<Obj> list = coursesOf(c).stream()
                .map(course -> new Obj().with("id", course.id).with("type", typeName(course))
                        .with("price", course.price).with("description", course.description))
                .collect(Collectors.toList());
        return ok().with("courses", list);
    }

    private Obj listCourseAndMembers(Coach c) {
        List<Obj> results = new ArrayList<Obj>();
        for (Course course : coursesOf(c)) {
            List<Obj> members = new ArrayList<Obj>();
            for (Member m : data.members.values()) {
                Purchase p = purchase(m.id, course.id);
                if (p != null) {
                    members.add(new Obj().with("id", m.id).with("name", m.name).with("MobilePhone", m.phone)
                            .with("headPhoto", m.headPhoto).with("courseCount", p.bought).with("number", p.left));
                }
            }
            results.add(new Obj().with("type", typeName(course)).with("courseId", course.id).with("members", members));
        }
        return ok().with("results", results);
    }

    /** The members who bought one of the given courses, as Students; counts sum all the coach's courses. */
    private List<Obj> students(Coach c, List<Course> bought) {
        List<Course> all = coursesOf(c);
        return data.members.values().stream()
                .filter(m -> bought.stream().anyMatch(course -> purchase(m.id, course.id) != null))
                .map(m -> {
                    List<Purchase> ps = all.stream().map(course -> purchase(m.id, course.id))
                            .filter(Objects::nonNull).collect(Collectors.toList());
                    return new Obj().with("id", m.id).with("name", m.name).with("headPhoto", m.headPhoto)
                            .with("age", m.age).with("sex", m.sex).with("phoneNumber", m.phone)
                            .with("location", m.location).with("allCount", ps.stream().mapToInt(p -> p.bought).sum())
                            .with("leftCount", ps.stream().mapToInt(p -> p.left).sum());
                })
                .collect(Collectors.toList());
    }

    private Obj listMembers(Coach c) {
        return ok().with("members", students(c, coursesOf(c)));
    }

    private Obj listMember(Coach c, Map<String, String> q) {
        return ok().with("members", students(c, Collections.singletonList(ownCourse(c, reqInt(q, "id")))));
    }

    private Obj listBuyCourse(Coach c, Map<String, String> q) {
        int memberId = reqInt(q, "memberId");
        List<Obj> list = new ArrayList<Obj>();
        for (Course course : coursesOf(c)) {
            Purchase p = purchase(memberId, course.id);
            if (p != null) {
                list.add(new Obj().with("id", course.id).with("type", typeName(course))
                        .with("courseCount", p.bought).with("number", p.left));
            }
        }
        return ok().with("courses", list);
    }

    private Obj createCourse(Map<String, String> q) {
        String typeId = req(q, "typeId");
        String price = req(q, "price");
        Coach c = coach(q);
        Course course = addCourse(data, c.id, typeId(typeId), inRange(price, 0, Integer.MAX_VALUE), opt(q, "description"));
        return ok().with("id", course.id);
    }

    /** Changes the parameters that are given; the others keep their values. */
    private Obj modifyCourse(Coach c, Map<String, String> q) {
        Course course = ownCourse(c, reqInt(q, "id"));
        int typeId = has(q, "typeId") ? typeId(q.get("typeId")) : course.typeId;
        int price = has(q, "price") ? inRange(q.get("price"), 0, Integer.MAX_VALUE) : course.price;
        course.typeId = typeId;
        course.price = price;
        if (q.containsKey("description")) {
            course.description = q.get("description");
        }
        return ok();
    }

    private Obj deleteCourse(Coach c, Map<String, String> q) {
        Course course = ownCourse(c, reqInt(q, "id"));
        data.courses.remove(course.id);
        data.purchases.removeIf(p -> p.courseId == course.id);
        data.bespeaks.values().removeIf(b -> b.courseId == course.id);
        return ok();
    }

    // ---------------------------------------------------------------- appointments

    private Obj bespeakJson(Bespeak b) {
        Member m = data.members.get(b.memberId);
        Purchase p = purchase(b.memberId, b.courseId);
        return new Obj().with("id", b.id).with("memberId", b.memberId).with("courseId", b.courseId)
                .with("courseType", typeName(data.courses.get(b.courseId)))
                .with("courseCount", p == null ? 0 : p.bought).with("number", p == null ? 0 : p.left)
                .with("hint", b.hint).with("record", b.record)
                .with("bespeakTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(b.time))
                .with("status", b.status).with("name", m == null ? "" : m.name)
                .with("headPhoto", m == null ? "" : m.headPhoto).with("mobilePhone", m == null ? "" : m.phone);
    }

    private Obj listBespeak(Coach c, Map<String, String> q) {
        Date from = parseTime(req(q, "bDateTime"));
        Date to = parseTime(req(q, "eDateTime"));
        List<Obj> list = data.bespeaks.values().stream()   // in id order, so equal times stay by id
                .filter(b -> b.coachId == c.id && !b.time.before(from) && b.time.before(to))
                .sorted(Comparator.comparing((Bespeak b) -> b.time))
                .map(this::bespeakJson).collect(Collectors.toList());
        return ok().with("bespeaks", list);
    }

    private Obj createBespeak(Coach c, Map<String, String> q) {
        String memberId = req(q, "memberId");
        String courseId = req(q, "courseId");
        String btime = req(q, "btime");
        Course course = ownCourse(c, toInt(courseId));
        Date time = notPast(parseTime(btime));
        Purchase p = purchase(toInt(memberId), course.id);
        check(p != null && p.left > 0, "bespeak.number.not.enough");
        Bespeak b = addBespeak(data, c.id, p.memberId, course.id, time, 0, opt(q, "hint"), opt(q, "record"));
        return ok().with("id", b.id);
    }

    /** Changes the parameters that are given; the others keep their values. */
    private Obj modifyBespeak(Coach c, Map<String, String> q) {
        Bespeak b = ownBespeak(c, reqInt(q, "id"));
        int courseId = has(q, "courseId") ? ownCourse(c, toInt(q.get("courseId"))).id : b.courseId;
        int memberId = has(q, "memberId") ? toInt(q.get("memberId")) : b.memberId;
        check(data.members.containsKey(memberId), "parameter.is.not.valid");
        Date time = has(q, "btime") ? notPast(parseTime(q.get("btime").trim())) : b.time;
        b.courseId = courseId;
        b.memberId = memberId;
        b.time = time;
        b.hint = q.containsKey("hint") ? q.get("hint") : b.hint;
        b.record = q.containsKey("record") ? q.get("record") : b.record;
        return ok();
    }

    /** Finishes the appointment and uses up one lesson; confirming a finished one changes nothing. */
    private Obj confirm(Coach c, Map<String, String> q) {
        Bespeak b = ownBespeak(c, reqInt(q, "bespeakId"));
        if (b.status == 0) {
            Purchase p = purchase(b.memberId, b.courseId);
            check(p != null && p.left > 0, "bespeak.number.not.enough");
            p.left--;
            b.status = 1;
        }
        return ok();
    }

    private Obj deleteBespeak(Coach c, Map<String, String> q) {
        data.bespeaks.remove(ownBespeak(c, reqInt(q, "id")).id);
        return ok();
    }

    private Obj listNewMsg(Coach c) {
        List<Obj> list = data.msgs.stream().filter(m -> m.coachId == c.id)
                .map(m -> new Obj().with("id", m.id).with("subject", m.subject).with("content", m.content)
                        .with("sendTime", m.sendTime).with("type", m.type))
                .collect(Collectors.toList());
        return ok().with("msgs", list);
    }

    // ---------------------------------------------------------------- photos

    static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
    static final Pattern FILENAME = Pattern.compile("(?i)filename=\"?([^\";\r\n]+)");

    /** kind: 0 head photo, 1 personal album, 2 course album. */
    private Obj upload(Coach c, int kind, byte[] body, String contentType) {
        String[] fileName = new String[1];
        byte[] bytes = firstFilePart(body, contentType, fileName);
        check(bytes != null, "parameter.is.null");
        String[] slots = kind == 1 ? c.photos : kind == 2 ? c.coursePhotos : null;
        int slot = slots == null ? -1 : Arrays.asList(slots).indexOf("");
        check(slots == null || slot >= 0, kind == 1 ? "upload.personal.photo.failed" : "upload.course.photo.failed");
        String ext = fileName[0].toLowerCase().replaceAll("^.*\\.", "");
        String name = "u" + (++uploadSeq) + "." + (ext.equals("jpg") || ext.equals("jpeg") ? ext : "png");
        String url = storePhoto(data, name, bytes);
        if (slots == null) {
            c.headPhoto = url;
        } else {
            slots[slot] = url;
        }
        return ok().with("photoId", url);
    }

    /** The bytes of the first multipart part that has a filename (put into fileName[0]), or null. */
    static byte[] firstFilePart(byte[] body, String contentType, String[] fileName) {
        Matcher bm = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!bm.find()) {
            return null;
        }
        String delim = "--" + bm.group(1).trim();
        String s = new String(body, LATIN1);   // one char per byte, so indexes are byte offsets
        for (int pos = s.indexOf(delim); pos >= 0 && !s.startsWith("--", pos + delim.length()); ) {
            int start = pos + delim.length();
            int headersEnd = s.indexOf("\r\n\r\n", start);
            int next = headersEnd < 0 ? -1 : s.indexOf("\r\n" + delim, headersEnd + 4);
            if (next < 0) {
                return null;
            }
            Matcher fm = FILENAME.matcher(s.substring(start, headersEnd));
            if (fm.find()) {
                fileName[0] = fm.group(1);
                return Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            pos = next + 2;
        }
        return null;
    }

    /** Body {"ids":[{"id1":"#a.png"},...]}: clears slot N when its URL's file name is the one given. */
    private Obj deletePhotos(Coach c, Map<String, String> q, byte[] body) {
        int type = reqInt(q, "type");
        check(type == 1 || type == 2, "parameter.is.not.valid");
        String text = new String(body, UTF8).trim();
        check(!text.isEmpty(), "parameter.is.null");
        Object ids;
        try {
            ids = ((Map<?, ?>) new JsonParser(text).parse()).get("ids");
        } catch (RuntimeException e) {
            throw new ApiException("parameter.is.not.valid");
        }
        check(ids instanceof List, "parameter.is.not.valid");
        String[] slots = type == 1 ? c.photos : c.coursePhotos;
        for (Object entry : (List<?>) ids) {
            Map<?, ?> map = entry instanceof Map ? (Map<?, ?>) entry : Collections.emptyMap();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String key = String.valueOf(e.getKey());
                String value = String.valueOf(e.getValue());
                String file = value.substring(value.indexOf('#') + 1);
                if (key.matches("id[1-5]") && !file.isEmpty()) {
                    int slot = key.charAt(2) - '1';
                    slots[slot] = slots[slot].endsWith("/" + file) ? "" : slots[slot];
                }
            }
        }
        return ok();
    }

    // ---------------------------------------------------------------- JSON

    static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    static void writeJson(StringBuilder sb, Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append(sep.equals("{") ? "{}" : "}");
        } else if (v instanceof Collection) {
            String sep = "[";
            for (Object item : (Collection<?>) v) {
                sb.append(sep);
                writeJson(sb, item);
                sep = ",";
            }
            sb.append(sep.equals("[") ? "[]" : "]");
        } else {
            sb.append('"');
            for (char ch : v.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') {
                    sb.append('\\').append(ch);
                } else if (ch < 0x20) {
                    sb.append(String.format("\\u%04x", (int) ch));
                } else {
                    sb.append(ch);
                }
            }
            sb.append('"');
        }
    }

    /** Minimal JSON reader for the deletePhotos body: objects, arrays, strings, numbers, literals. */
    static class JsonParser {
        private final String s;
        private int i;

        JsonParser(String s) {
            this.s = s;
        }

        Object parse() {
            Object v = value();
            check(i == s.length(), "parameter.is.not.valid");
            return v;
        }

        private Object value() {
            char ch = peek();
            if (ch == '"') {
                return string();
            }
            if (ch == '{' || ch == '[') {
                char close = ch == '{' ? '}' : ']';
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                List<Object> list = new ArrayList<Object>();
                i++;
                boolean more = peek() != close;
                i += more ? 0 : 1;
                while (more) {
                    if (close == '}') {
                        peek();
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                    char sep = peek();
                    check(sep == ',' || sep == close, "parameter.is.not.valid");
                    more = s.charAt(i++) == ',';
                }
                return close == '}' ? map : list;
            }
            int start = i;
            while (i < s.length() && "{}[],:\" \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            }
            return word.equals("null") ? null : Double.valueOf(word);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char ch = s.charAt(i++); ch != '"'; ch = s.charAt(i++)) {
                char esc = ch == '\\' ? s.charAt(i++) : 0;
                if (esc == 'u') {
                    sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    int at = "bfnrt".indexOf(esc);
                    sb.append(esc == 0 ? ch : at >= 0 ? "\b\f\n\r\t".charAt(at) : esc);
                }
            }
            return sb.toString();
        }

        private void expect(char ch) {
            check(peek() == ch, "parameter.is.not.valid");
            i++;
        }

        /** Skips white space and returns the next char (the end of the input is an error). */
        private char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }
    }
}

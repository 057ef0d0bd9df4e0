/*
 * Stand-in for the app's API server (the artisans directory backend behind Constants.HOST), which
 * cannot be had. It does the work of every endpoint the app calls, on state held in memory: seeded
 * from seed.json beside this file, changed by requests. The SMS gateway is stood in for too:
 * getverifycode prints the code on stdout (and verifyCode(phone) hands it to tests).
 * Every reply is HTTP 200 {"code":200,"message":...,"data":{...}}; a refusal has another code.
 * Run alone: java -cp target/classes stubserver.ArtisansServer 7070
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class ArtisansServer {

    private static final String IMAGE_PATH = "/image/showImage/";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> SIGNED_IN = Set.of("/user/updatepwd.json", "/user/getuserinfo.json",
            "/user/updateUser.json", "/artisans/updateArtisan.json", "/user/updatepic.json", "/like/addLike.json",
            "/like/delLike.json", "/favorite/addfavorite.json", "/favorite/delfavorite.json", "/favorite/myfavorites.json",
            "/review/addReview.json");
    /** phone -> {code, type}; the SMS a phone would get. */
    private static final Map<String, String[]> CODES = new ConcurrentHashMap<String, String[]>();

    private final HttpServer mServer;
    private Map<String, Object> mSeed;
    private final Map<Integer, Map<String, Object>> mUsers = new LinkedHashMap<Integer, Map<String, Object>>();
    private final Map<Integer, Map<String, Object>> mArtisans = new LinkedHashMap<Integer, Map<String, Object>>();
    private final List<Map<String, Object>> mReviews = new ArrayList<Map<String, Object>>();
    private final Set<String> mLikes = new HashSet<String>();
    private final List<int[]> mFavorites = new ArrayList<int[]>(); // {uid, aid}, oldest first
    private final Map<String, Integer> mTokens = new HashMap<String, Integer>();
    private final Map<String, byte[]> mUploads = new HashMap<String, byte[]>();
    private final List<String> mCrashLogs = new ArrayList<String>();
    private int mNextUid, mNextAid, mNextRid;

    private ArtisansServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        mServer.createContext("/", this::handle);
        reset();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port (see getPort). */
    public static ArtisansServer start(int port) throws IOException {
        ArtisansServer server = new ArtisansServer(port);
        server.mServer.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        ArtisansServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 7070);
        System.out.println("Artisans stub server on http://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The last verify code sent to this phone, or null. */
    public static String verifyCode(String phone) {
        String[] code = CODES.get(phone);
        return code != null ? code[0] : null;
    }

    public synchronized List<String> getCrashLogs() {
        return new ArrayList<String>(mCrashLogs);
    }

    /** Throws away every change and goes back to the seed data. */
    @SuppressWarnings("unchecked")
    public synchronized void reset() {
        try (InputStream in = ArtisansServer.class.getResourceAsStream("seed.json")) {
            mSeed = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mUsers.clear(); mArtisans.clear(); mReviews.clear(); mLikes.clear(); mFavorites.clear();
        mTokens.clear(); mUploads.clear(); mCrashLogs.clear(); CODES.clear();
        for (Object o : list("users")) mUsers.put(num(((Map<String, Object>) o).get("uid")), (Map<String, Object>) o);
        for (Object o : list("artisans")) mArtisans.put(num(((Map<String, Object>) o).get("aid")), (Map<String, Object>) o);
        for (Object o : list("reviews")) mReviews.add((Map<String, Object>) o);
        for (Object o : list("likes")) mLikes.add(((List<Object>) o).get(0) + ":" + ((List<Object>) o).get(1));
        for (Object o : list("favorites")) mFavorites.add(new int[] { num(((List<Object>) o).get(0)), num(((List<Object>) o).get(1)) });
        mNextUid = Collections.max(mUsers.keySet()) + 1;
        mNextAid = Collections.max(mArtisans.keySet()) + 1;
        mNextRid = mReviews.size() + 1;
        for (int i = 0; i < mReviews.size(); i++) mReviews.get(i).put("rid", i + 1);
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(IMAGE_PATH)) {
                byte[] image = image(path.substring(IMAGE_PATH.length()));
                send(ex, image != null ? 200 : 404, image != null ? "image/png" : "text/plain",
                        image != null ? image : "no such image".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = new HashMap<String, String>();
            form(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8), p);
            }
            Object reply;
            synchronized (this) {
                if (path.equals("/artisans/list.html")) {
                    reply = listPage(p.get("jobType"));
                } else if (path.equals("/image/uploadPic.json")) {
                    reply = upload(base, type, body);
                } else {
                    reply = api(path, p, ex.getRequestHeaders().getFirst("pra-token"), intOf(ex.getRequestHeaders().getFirst("pra-c-city")), base);
                }
            }
            if (reply instanceof String) {
                send(ex, 200, "text/html; charset=utf-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object data = reply != null ? ((Map<?, ?>) reply).get("data") : null;
            if (data instanceof Map && ((Map<?, ?>) data).get("token") instanceof Map) {
                ex.getResponseHeaders().add("pra-token", (String) ((Map<?, ?>) ((Map<?, ?>) data).get("token")).get("token"));
            }
            send(ex, reply != null ? 200 : 404, "application/json; charset=utf-8",
                    Json.write(reply != null ? reply : result(404, "no such endpoint " + path, null)).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    // ---- endpoints ----

    private Object api(String path, Map<String, String> p, String token, int city, String base) {
        Integer uid = mTokens.get(token);
        Map<String, Object> me = uid != null ? mUsers.get(uid) : null;
        switch (path) {
        case "/user/getverifycode.json": {
            String phone = p.get("phone"), type = "1".equals(p.get("type")) ? "1" : "2";
            if (phone == null || !phone.matches("1\\d{10}")) return result(400, "手机号格式不正确", null);
            if (type.equals("1") && userByPhone(phone) != null) return result(409, "该手机号已注册", null);
            if (type.equals("2") && userByPhone(phone) == null) return result(404, "该手机号未注册", null);
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            CODES.put(phone, new String[] { code, type });
            System.out.println("[SMS] verify code for " + phone + ": " + code);
            return result(200, "验证码已发送", obj());
        }
        case "/user/register.json": {
            String phone = p.get("phone"), pwd = p.get("pwd");
            if (!codeMatches(phone, p.get("verifyCode"), "1")) return result(403, "验证码错误", null);
            if (userByPhone(phone) != null) return result(409, "该手机号已注册", null);
            if (pwd == null || pwd.length() < 6) return result(400, "密码至少6位", null);
            CODES.remove(phone);
            Map<String, Object> user = obj("uid", mNextUid++, "phone", phone, "pwd", pwd, "type", 0,
                    "nick", "用户" + phone.substring(7), "sex", 1, "pic", "", "address", "");
            mUsers.put(num(user.get("uid")), user);
            return signedIn(user, "注册成功");
        }
        case "/user/login.json": {
            Map<String, Object> user = userByPhone(p.get("phone"));
            if (user == null) return result(404, "该手机号未注册", null);
            if (!user.get("pwd").equals(p.get("pwd"))) return result(403, "密码错误", null);
            return signedIn(user, "登录成功");
        }
        case "/user/logout.json":
            mTokens.remove(token);
            return result(200, "已退出登录", obj());
        case "/user/forgetpwd.json": {
            String phone = p.get("phone"), pwd = p.get("pwd");
            Map<String, Object> user = userByPhone(phone);
            if (user == null) return result(404, "该手机号未注册", null);
            if (!codeMatches(phone, p.get("verifyCode"), "2")) return result(403, "验证码错误", null);
            if (pwd == null || pwd.length() < 6) return result(400, "密码至少6位", null);
            CODES.remove(phone);
            user.put("pwd", pwd);
            return result(200, "密码已重置，请登录", obj());
        }
        case "/basedata/getCityList.json": {
            List<Object> cities = new ArrayList<Object>();
            for (Object c : list("cities")) if (num(((Map<?, ?>) c).get("status")) == 1) cities.add(c);
            return result(200, "ok", obj("cities", cities));
        }
        case "/basedata/getAppConfig.json":
            return result(200, "ok", obj("config", Json.write(mSeed.get("config"))));
        case "/index/getIcons.json": {
            List<Object> icons = new ArrayList<Object>();
            for (Object o : list("icons")) {
                Map<?, ?> icon = (Map<?, ?>) o; // "cities": only there, once the user has chosen a city
                if (city > 0 && icon.get("cities") != null && !((List<?>) icon.get("cities")).contains((long) city)) continue;
                icons.add(obj("title", icon.get("title"), "pos", icon.get("pos"), "pic", pic(base, icon.get("pic")), "url", url(base, icon.get("url"))));
            }
            return result(200, "ok", obj("homeIconList", icons));
        }
        case "/index/getBanners.json": {
            List<Object> banners = new ArrayList<Object>();
            for (Object o : list("banners")) {
                Map<?, ?> b = (Map<?, ?>) o;
                banners.add(obj("pos", b.get("pos"), "pic", pic(base, b.get("pic")), "url", url(base, b.get("url"))));
            }
            return result(200, "ok", obj("indexBanners", banners));
        }
        case "/artisans/getArtisan.json": {
            Map<String, Object> a = mArtisans.get(intParam(p, "aid", -1));
            if (a == null) return result(404, "该师傅不存在", null);
            int aid = num(a.get("aid"));
            Map<String, Object> json = artisanJson(a, base);
            return result(200, "ok", obj("artisan", json, "fav", uid != null && favorite(uid, aid) >= 0,
                    "like", uid != null && mLikes.contains(uid + ":" + aid),
                    "artisanStatResult", obj("star", json.get("star"), "likeCount", json.get("likeCount"),
                            "favCount", json.get("favCount"), "phoneCalls", a.getOrDefault("phoneCalls", 0))));
        }
        case "/artisans/updatePhoneCalls.json": {
            Map<String, Object> a = mArtisans.get(intParam(p, "aid", -1));
            if (a == null) return result(404, "该师傅不存在", null);
            a.put("phoneCalls", num(a.getOrDefault("phoneCalls", 0)) + 1);
            return result(200, "ok", obj("phoneCalls", a.get("phoneCalls")));
        }
        case "/artisans/addArtisan.json": {
            for (String key : new String[] { "name", "idCard", "phoneNum", "jobType", "workAge" }) {
                if (p.get(key) == null || p.get(key).isEmpty()) return result(400, "缺少 " + key, null);
            }
            for (Map<String, Object> a : mArtisans.values()) {
                if (p.get("idCard").equals(a.get("idCard"))) return result(409, "该身份证号已登记", null);
            }
            int aid = mNextAid++;
            List<Object> provinces = list("provinces");
            int province = intParam(p, "province", 0);
            Map<String, Object> a = obj("aid", aid, "name", p.get("name"), "pic", p.getOrDefault("picUrl", ""),
                    "age", intParam(p, "age", 0), "sex", intParam(p, "sex", 1), "workAge", intParam(p, "workAge", 0),
                    "province", province > 0 && province <= provinces.size() ? provinces.get(province - 1) : "",
                    "idCard", p.get("idCard"), "certUrl", p.get("certUrl"), "mobileNum", p.get("phoneNum"), "phone", p.get("phoneNum"),
                    "jobTypes", ids(p.get("jobType")), "regions", ids(p.get("regionType")), "desc", p.getOrDefault("desc", ""), "star", 0);
            mArtisans.put(aid, a);
            return result(200, "登记成功，请等待审核", obj("aid", String.valueOf(aid)));
        }
        case "/review/getArtisanReview.json":
        case "/review/getUserReview.json": {
            boolean byArtisan = path.equals("/review/getArtisanReview.json");
            int id = intParam(p, byArtisan ? "aid" : "uid", byArtisan || uid == null ? -1 : uid);
            List<Object> records = new ArrayList<Object>();
            for (int i = mReviews.size() - 1; i >= 0; i--) {
                Map<String, Object> r = mReviews.get(i);
                if (num(r.get(byArtisan ? "aid" : "uid")) == id) records.add(reviewJson(r, base));
            }
            return result(200, "ok", page(records, p));
        }
        case "/log/crashlog.json":
            if (p.get("details") == null || p.get("details").isEmpty()) return result(400, "缺少 details", null);
            mCrashLogs.add(p.get("details"));
            System.out.println("[crashlog] " + p.get("details").split("\n")[0]);
            return result(200, "ok", obj());
        default:
            break;
        }
        if (!SIGNED_IN.contains(path)) return null;
        if (me == null) return result(401, "请先登录", null);
        switch (path) {
        case "/user/updatepwd.json":
            if (!me.get("pwd").equals(p.get("origPwd"))) return result(403, "原密码错误", null);
            if (p.get("nowPwd") == null || p.get("nowPwd").length() < 6) return result(400, "密码至少6位", null);
            me.put("pwd", p.get("nowPwd"));
            return result(200, "密码修改成功", obj());
        case "/user/getuserinfo.json": {
            Map<String, Object> info = obj("uid", String.valueOf(uid), "type", me.get("type"), "nick", me.get("nick"),
                    "phone", me.get("phone"), "sex", me.get("sex"), "pic", pic(base, me.get("pic")), "address", me.get("address"));
            if (mArtisans.containsKey(uid) && num(me.get("type")) == 1) info.put("artisan", artisanJson(mArtisans.get(uid), base));
            return result(200, "ok", info);
        }
        case "/user/updateUser.json":
            if (p.containsKey("phone") && userByPhone(p.get("phone")) != null && userByPhone(p.get("phone")) != me) {
                return result(409, "该手机号已被使用", null);
            }
            for (String key : new String[] { "nick", "phone", "address", "sex" }) {
                if (p.containsKey(key)) me.put(key, key.equals("sex") ? (Object) intParam(p, key, 1) : p.get(key));
            }
            return result(200, "保存成功", obj());
        case "/artisans/updateArtisan.json": {
            Map<String, Object> a = mArtisans.get(intParam(p, "aid", -1));
            if (a == null || num(a.get("aid")) != uid) return result(403, "只能修改自己的资料", null);
            String[][] keys = { { "nick", "name" }, { "phone", "phone" }, { "province", "province" }, { "workage", "workAge" },
                    { "desc", "desc" }, { "sex", "sex" }, { "address", "address" } };
            for (String[] key : keys) {
                if (p.containsKey(key[0])) a.put(key[1], key[1].equals("sex") || key[1].equals("workAge") ? (Object) intParam(p, key[0], 0) : p.get(key[0]));
            }
            me.put("nick", a.get("name"));
            me.put("sex", a.get("sex"));
            return result(200, "保存成功", obj());
        }
        case "/user/updatepic.json":
            if (p.get("pic") == null || p.get("pic").isEmpty()) return result(400, "缺少 pic", null);
            me.put("pic", p.get("pic"));
            if (mArtisans.containsKey(uid) && num(me.get("type")) == 1) mArtisans.get(uid).put("pic", p.get("pic"));
            return result(200, "头像已更新", obj());
        case "/like/addLike.json":
        case "/like/delLike.json":
        case "/favorite/addfavorite.json":
        case "/favorite/delfavorite.json": {
            Map<String, Object> a = mArtisans.get(intParam(p, "aid", -1));
            if (a == null) return result(404, "该师傅不存在", null);
            int aid = num(a.get("aid"));
            boolean add = path.contains("/add");
            if (path.startsWith("/like/")) {
                if (add) mLikes.add(uid + ":" + aid); else mLikes.remove(uid + ":" + aid);
                return result(200, add ? "已赞" : "已取消赞", obj("likeCount", likeCount(aid)));
            }
            int at = favorite(uid, aid);
            if (add && at < 0) mFavorites.add(new int[] { uid, aid });
            if (!add && at >= 0) mFavorites.remove(at);
            return result(200, add ? "已收藏" : "已取消收藏", obj("favCount", favCount(aid)));
        }
        case "/favorite/myfavorites.json": {
            List<Object> records = new ArrayList<Object>();
            for (int i = mFavorites.size() - 1; i >= 0; i--) {
                if (mFavorites.get(i)[0] == uid) records.add(artisanJson(mArtisans.get(mFavorites.get(i)[1]), base));
            }
            return result(200, "ok", page(records, p));
        }
        case "/review/addReview.json": {
            if (!mArtisans.containsKey(intParam(p, "aid", -1))) return result(404, "该师傅不存在", null);
            int star = intParam(p, "star", 0);
            if (star < 0 || star > 5) return result(400, "评分应为1到5星", null);
            if (star == 0 && (p.get("content") == null || p.get("content").trim().isEmpty())) return result(400, "请打分或填写评价", null);
            if (p.containsKey("price") && !p.get("price").matches("\\d+(\\.\\d+)?")) return result(400, "价格格式不正确", null);
            long now = System.currentTimeMillis();
            Map<String, Object> r = obj("rid", mNextRid++, "aid", intParam(p, "aid", -1), "uid", uid, "star", star,
                    "price", p.containsKey("price") ? Double.parseDouble(p.get("price")) : 0.0, "pic", p.getOrDefault("pic", ""),
                    "content", p.getOrDefault("content", ""), "createTime", now, "updateTime", now);
            mReviews.add(r);
            return result(200, "评价成功", obj("rid", r.get("rid")));
        }
        default:
            return null;
        }
    }

    private Object upload(String base, String type, byte[] body) {
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return result(400, "not multipart", null);
        byte[] delim = ("--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        for (int at = indexOf(body, delim, 0); at >= 0;) {
            int next = indexOf(body, delim, at + delim.length);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, at, headEnd - at, StandardCharsets.UTF_8);
            if (head.contains("name=\"file\"")) {
                byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String ext = head.matches("(?s).*filename=\"[^\"]*\\.(jpg|jpeg|png|gif)\".*") ? head.replaceAll("(?s).*filename=\"[^\"]*\\.(\\w+)\".*", "$1") : "png";
                String name = "U/" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "." + ext;
                mUploads.put(name, data);
                return result(200, "upload ok", obj("url", base + IMAGE_PATH + name));
            }
            at = next;
        }
        return result(400, "no file part", null);
    }

    // ---- helpers ----

    private Map<String, Object> signedIn(Map<String, Object> user, String message) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, num(user.get("uid")));
        return result(200, message, obj("token", obj("token", token), "uid", String.valueOf(user.get("uid")), "type", user.get("type")));
    }

    private Map<String, Object> userByPhone(String phone) {
        for (Map<String, Object> u : mUsers.values()) if (u.get("phone").equals(phone)) return u;
        return null;
    }

    private static boolean codeMatches(String phone, String code, String type) {
        String[] sent = phone != null ? CODES.get(phone) : null;
        return sent != null && sent[0].equals(code) && sent[1].equals(type);
    }

    private Map<String, Object> artisanJson(Map<String, Object> a, String base) {
        int aid = num(a.get("aid"));
        Object province = a.get("province");
        int provinceId = list("provinces").indexOf(province) + 1;
        return obj("aid", String.valueOf(aid), "name", a.get("name"), "sex", a.get("sex"), "age", a.get("age"),
                "workAge", a.get("workAge"), "star", star(a), "likeCount", likeCount(aid), "favCount", favCount(aid),
                "price", a.get("price"), "pic", pic(base, a.get("pic")), "province", obj("id", provinceId, "name", province),
                "jobTypes", named("jobTypes", a.get("jobTypes")), "regions", named("regions", a.get("regions")),
                "phone", a.get("phone"), "mobileNum", a.get("mobileNum"), "desc", a.get("desc"), "address", a.getOrDefault("address", ""), "lng", a.get("lng"), "lat", a.get("lat"));
    }

    private Map<String, Object> reviewJson(Map<String, Object> r, String base) {
        Map<String, Object> user = mUsers.get(num(r.get("uid")));
        return obj("rid", r.get("rid"), "aid", r.get("aid"), "uid", r.get("uid"), "aname", mArtisans.get(num(r.get("aid"))).get("name"),
                "uname", user.get("nick"), "upic", pic(base, user.get("pic")), "star", r.get("star"), "price", r.get("price"),
                "pic", r.get("pic"), "content", r.get("content"), "createTime", r.get("createTime"), "updateTime", r.get("updateTime"));
    }

    /** Average review star, or the seed star while nobody has rated. */
    private int star(Map<String, Object> a) {
        int sum = 0, n = 0;
        for (Map<String, Object> r : mReviews) {
            if (num(r.get("aid")) == num(a.get("aid")) && num(r.get("star")) > 0) {
                sum += num(r.get("star"));
                n++;
            }
        }
        return n > 0 ? Math.round((float) sum / n) : num(a.get("star"));
    }

    private int likeCount(int aid) {
        int n = 0;
        for (String like : mLikes) if (like.endsWith(":" + aid)) n++;
        return n;
    }

    private int favCount(int aid) {
        int n = 0;
        for (int[] f : mFavorites) if (f[1] == aid) n++;
        return n;
    }

    private int favorite(int uid, int aid) {
        for (int i = 0; i < mFavorites.size(); i++) if (mFavorites.get(i)[0] == uid && mFavorites.get(i)[1] == aid) return i;
        return -1;
    }

    private Map<String, Object> page(List<Object> all, Map<String, String> p) {
        int start = Math.max(0, intParam(p, "start", 0));
        int end = Math.max(start, Math.min(all.size(), start + num(mSeed.get("pageSize"))));
        List<Object> records = start < all.size() ? new ArrayList<Object>(all.subList(start, end)) : new ArrayList<Object>();
        return obj("records", records, "nextStart", end, "end", end >= all.size());
    }

    private String listPage(String jobType) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(((Map<?, ?>) mSeed.get("jobTypes")).get(jobType)).append("</title></head><body><ul>");
        for (Map<String, Object> a : mArtisans.values()) {
            if (((List<?>) a.get("jobTypes")).contains(jobType)) {
                html.append("<li><a href=\"artisans://detail?aid=").append(a.get("aid")).append("\">").append(a.get("name")).append("</a></li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    private List<Object> named(String table, Object ids) {
        List<Object> out = new ArrayList<Object>();
        for (Object id : (List<?>) ids) out.add(obj("id", id, "name", ((Map<?, ?>) mSeed.get(table)).get(id)));
        return out;
    }

    private static List<Object> ids(String csv) {
        List<Object> out = new ArrayList<Object>();
        if (csv != null) for (String id : csv.split(",")) if (!id.trim().isEmpty()) out.add(id.trim());
        return out;
    }

    /** Seed picture names become URLs on this server; absolute URLs (uploads) stay as they are. */
    private static String pic(String base, Object pic) {
        String s = pic == null ? "" : pic.toString();
        return s.isEmpty() || s.startsWith("http") ? s : base + IMAGE_PATH + s;
    }

    private static String url(String base, Object url) {
        return url.toString().startsWith("/") ? base + url : url.toString();
    }

    private byte[] image(String name) {
        synchronized (this) {
            if (mUploads.containsKey(name)) return mUploads.get(name);
        }
        Object spec = ((Map<?, ?>) mSeed.get("pictures")).get(name); // "rrggbb WxH"
        if (spec == null) return null;
        String[] parts = spec.toString().split("[ x]");
        return png(Integer.parseInt(parts[0], 16), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    /** A plain one-colour RGB PNG. */
    private static byte[] png(int rgb, int w, int h) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[raw.size() + 64];
        byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        chunk(out, "IHDR", new byte[] { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(data);
        writeInt(out, data.length);
        out.writeBytes(type.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = from; i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (in[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private List<Object> list(String key) {
        return (List<Object>) mSeed.get(key);
    }

    private static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString());
    }

    private static int intParam(Map<String, String> p, String key, int fallback) {
        try {
            return p.containsKey(key) ? Integer.parseInt(p.get(key).trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int intOf(String s) {
        return intParam(s != null ? Map.of("v", s) : Map.of(), "v", 0);
    }

    private static Map<String, Object> result(int code, String message, Object data) {
        return obj("code", code, "message", message, "data", data);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}

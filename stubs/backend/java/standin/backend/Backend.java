package standin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend HTTP API, which can't be had: a small server on loopback that
 * keeps accounts, profiles, issued SMS and image-captcha codes, tokens and bound devices in memory,
 * seeded from data.json beside this file, and answers from them. Paths are those of the app's
 * Retrofit interfaces (com.cyvonex.app_school.api); errors come as {"code", "errmsg"}.
 * <p>
 * The app RSA-encrypts phone and password with the real server's public key, whose private key is
 * not had, so sign-in is plain: it checks what it can (the form, the image captcha it issued) and
 * signs in the account that was last registered or had its password reset here, else the first
 * seeded one. More than three sign-ins from one device (the uid in X-App-Common) ask for an image
 * captcha (429). SMS codes are handed back in the reply, as there is no SMS gateway; a second code
 * for one phone asks for an image captcha first (14).
 */
public class Backend {

    private static Backend instance;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    private JsonObject seed;
    private List<JsonObject> students;
    private String signInStudentId;
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private String lastCaptcha;
    private final Map<String, String[]> smsCodes = new HashMap<>();
    private final Map<String, Integer> smsRequests = new HashMap<>();
    private final Map<String, Integer> signIns = new HashMap<>();
    private final Map<String, String> devices = new LinkedHashMap<>();
    private final Map<String, Map<String, int[]>> progress = new HashMap<>();
    private final Set<String> claimedGifts = new HashSet<>();
    private final Map<String, Integer> reminders = new HashMap<>();
    private final Set<String> neverRemind = new HashSet<>();
    private final Uploads uploads = new Uploads();
    private final List<JsonObject> audioBooks = new ArrayList<>();
    private final Map<String, String> avatarKeys = new HashMap<>();

    public static synchronized Backend get() {
        if (instance == null) {
            instance = new Backend();
            instance.start();
        }
        return instance;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Back to the seeded state. */
    public synchronized void reset() {
        try (InputStream in = Backend.class.getResourceAsStream("/data.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("stubs/backend/data.json", e);
        }
        students = new ArrayList<>();
        for (JsonElement s : seed.getAsJsonArray("students")) {
            students.add(s.getAsJsonObject());
        }
        signInStudentId = null;
        accessTokens.clear();
        refreshTokens.clear();
        captchas.clear();
        lastCaptcha = null;
        smsCodes.clear();
        smsRequests.clear();
        signIns.clear();
        devices.clear();
        progress.clear();
        claimedGifts.clear();
        reminders.clear();
        neverRemind.clear();
        uploads.reset();
        audioBooks.clear();
        for (JsonElement a : seed.getAsJsonArray("audiobooks")) {
            audioBooks.add(a.getAsJsonObject());
        }
        avatarKeys.clear();
    }

    /** The upload stand-in (Qiniu) this server also answers for. */
    public Uploads uploads() {
        return uploads;
    }

    /** The answer to the last image captcha this server drew, as a pupil reads it off the picture. */
    public synchronized String captchaAnswer() {
        return lastCaptcha;
    }

    /** A pupil signed in without the app, as a test sets up: access and refresh token. */
    public synchronized JsonObject session(String studentId) {
        return tokens(studentId);
    }

    public synchronized String studentJson(String studentId) {
        return gson.toJson(student(studentId));
    }

    public synchronized JsonObject upgrade() {
        return seed.getAsJsonObject("upgrade");
    }

    private JsonObject student(String id) {
        for (JsonObject s : students) {
            if (s.get("id").getAsString().equals(id)) {
                return s;
            }
        }
        return null;
    }

    private void start() {
        System.setProperty("java.awt.headless", "true");
        reset();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", exchange -> {
            try {
                Reply reply;
                synchronized (Backend.this) {
                    reply = route(exchange);
                }
                System.out.println("DBG " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + accessTokens.keySet() + System.identityHashCode(this));
                reply.send(exchange);
            } catch (RuntimeException e) {
                error(500, 500, String.valueOf(e)).send(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    private Reply route(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        if (Uploads.isUploadHost(ex.getRequestHeaders().getFirst("Host")) && "POST /".equals(route)) {
            JsonObject answer = uploads.upload(ex.getRequestHeaders().getFirst("Content-Type"), read(ex.getRequestBody()));
            Reply reply = new Reply(answer.has("error") ? 401 : 200, "application/json",
                    gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            reply.headers.put("X-Reqid", UUID.randomUUID().toString());
            return reply;
        }
        switch (route) {
            case "POST /api/v1/oauth/token":
                return signIn(ex, form(ex));
            case "POST /api/v1/oauth/revoke":
                String access = refreshTokens.remove(form(ex).get("token"));
                accessTokens.remove(access);
                return ok(null);
            case "GET /api/v1/captcha":
                return captcha();
            case "GET /api/v1/agreement/user":
                return new Reply(200, "text/html; charset=utf-8", text(seed.getAsJsonObject("agreements").get("user")));
            case "GET /api/v1/agreement/privacy":
                return new Reply(200, "text/html; charset=utf-8", text(seed.getAsJsonObject("agreements").get("privacy")));
            case "POST /api/v1/sms/register":
                return sendSmsCode(json(ex), "register");
            case "POST /api/v1/sms/reset":
                return sendSmsCode(json(ex), "reset");
            case "POST /api/v1/account/invitation/verify": {
                JsonObject body = json(ex);
                if (codePhone(body, "register", false) == null) {
                    return error(400, 13, "短信验证码错误");
                }
                return school(str(body, "invitation_code")) == null ? error(400, 15, "邀请码无效") : ok(null);
            }
            case "POST /api/v1/sms/reset/verify":
                return codePhone(json(ex), "reset", false) == null ? error(400, 13, "短信验证码错误") : ok(null);
            case "POST /api/v1/account/register":
                return register(json(ex));
            case "POST /api/v1/account/password/reset":
                return resetPassword(json(ex));
            case "GET /api/v1/app/upgrade":
                return ok(seed.getAsJsonObject("upgrade"));
            default:
                if (route.startsWith("GET /media/") && uploads.file(route.substring("GET /media/".length())) != null) {
                    return new Reply(200, "image/jpeg", uploads.file(route.substring("GET /media/".length())));
                }
                if (route.startsWith("GET /media/")) {
                    return media(route.substring("GET /media/".length()));
                }
                break;
        }
        JsonObject user = user(ex);
        if (user == null) {
            return error(401, 401, "登录已过期");
        }
        Reply myCentre = myCentre(ex, route, user);
        if (myCentre != null) {
            return myCentre;
        }
        switch (route) {
            case "GET /api/v1/me":
                return ok(user);
            case "POST /api/v2/me":
                return addUserInfo(user, json(ex));
            case "PUT /api/v2/me":
                for (Map.Entry<String, JsonElement> e : json(ex).entrySet()) {
                    // the pupil's name is sent as "name", as when it is first added
                    String key = "name".equals(e.getKey()) ? "zh_name" : e.getKey();
                    if (user.has(key) && !"id".equals(key)) {
                        user.add(key, e.getValue());
                    }
                }
                return ok(null);
            case "POST /api/v1/device/bind": {
                JsonObject body = json(ex);
                devices.put(str(body, "device_id"), str(body, "push_token") + "@" + user.get("id").getAsString());
                return ok(null);
            }
            case "POST /api/v1/device/unbind":
                devices.remove(str(json(ex), "device_id"));
                return ok(null);
            case "GET /api/v1/app/config":
                return ok(config(user));
            case "GET /api/v1/lessons":
                return lessons(user, query(ex));
            case "GET /api/v1/lessons/filters":
                return ok(filters(user, query(ex).get("status")));
            case "GET /api/v1/app/dino/landing/reminder":
                return ok(reminder(user));
            case "PUT /api/v1/app/dino/landing/reminder":
                if (json(ex).has("never_reminder")) {
                    neverRemind.add(user.get("id").getAsString());
                }
                return ok(null);
            default:
                if (route.equals("POST /api/v1/gifts/" + str(seed.getAsJsonObject("config").getAsJsonObject("gift"), "id") + "/claim")) {
                    return claimedGifts.add(user.get("id").getAsString()) ? ok(null) : error(400, 40, "礼物已经领取过了");
                }
                return error(404, 404, "no such path: " + route);
        }
    }

    // ---- my centre: school migration, photo avatar (MainApi, Uploads), recorded and evaluated books (PicBookApi) ----

    /** The audio books kept: recordings ("tape") and evaluations ("evaluation") of the pupils' books. */
    public synchronized List<JsonObject> audioBooks() {
        return audioBooks;
    }

    /**
     * A pupil joining the school of an invitation code; the photo avatar's upload token and its
     * sync (the file must be in Uploads under the token's key with the hash told); the pupil's
     * books by recordings or evaluations, a page at a time, one book's recordings or evaluations,
     * and a recording deleted. Null for other paths.
     */
    private Reply myCentre(HttpExchange ex, String route, JsonObject user) throws IOException {
        String id = user.get("id").getAsString();
        if (route.equals("POST /api/v2/account/migration/school")) {
            JsonObject school = school(str(json(ex), "invitation_code"));
            if (school == null) {
                return error(400, 15, "邀请码无效");
            }
            user.addProperty("school_id", str(school, "school_id"));
            user.addProperty("school_name", str(school, "school_name"));
            user.addProperty("is_in_school", true);
            return ok(null);
        }
        if (route.equals("POST /api/v1/me/avatar/token")) {
            JsonObject body = json(ex);
            String tokenId = String.valueOf(avatarKeys.size() + 1);
            String key = str(body, "file_host_type") + "/" + id + "/" + tokenId + "-" + str(body, "file_name");
            avatarKeys.put(tokenId, key);
            JsonObject token = new JsonObject();
            token.addProperty("id", tokenId);
            token.addProperty("key", key);
            token.addProperty("token", uploads.token(key));
            token.addProperty("zone", "0");
            return ok(token);
        }
        if (route.equals("POST /api/v1/me/avatar/sync")) {
            JsonObject body = json(ex);
            String key = avatarKeys.get(str(body, "id"));
            if (key == null || !key.equals(str(body, "key")) || uploads.hash(key) == null || !uploads.hash(key).equals(str(body, "hash"))) {
                return error(400, 400, "file not uploaded: " + str(body, "key"));
            }
            user.addProperty("avatar_url", url() + "/media/" + key);
            user.addProperty("avatar", "0");
            JsonObject answer = new JsonObject();
            answer.addProperty("url", url() + "/media/" + key);
            return ok(answer);
        }
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(GET|DELETE) /api/v1/(me/audiobooks|me/evaluations|audiobooks)(?:/([^/]+))?").matcher(route);
        if (!m.matches()) {
            return null;
        }
        String type = m.group(2).equals("me/evaluations") ? "evaluation" : "tape";
        if (m.group(1).equals("DELETE")) {
            for (JsonObject a : audioBooks) {
                if (m.group(2).equals("audiobooks") && str(a, "id").equals(m.group(3)) && str(a, "student_id").equals(id)) {
                    audioBooks.remove(a);
                    return ok(null);
                }
            }
            return error(404, 404, "no such audio book");
        }
        if (m.group(2).equals("audiobooks")) {
            return null;
        }
        if (m.group(3) != null) {
            JsonArray items = new JsonArray();
            for (JsonObject a : audioBooks) {
                if (str(a, "type").equals(type) && str(a, "student_id").equals(id) && str(a, "book_id").equals(m.group(3))) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", str(a, "id"));
                    item.add("create_time", a.get("create_time"));
                    item.add(type.equals("tape") ? "likes" : "score", a.get(type.equals("tape") ? "likes" : "score"));
                    if (!type.equals("tape")) {
                        item.add("reviewed", a.get("reviewed"));
                    }
                    item.addProperty("link", url() + "/audiobooks/" + str(a, "id"));
                    items.add(item);
                }
            }
            return ok(items);
        }
        Map<String, JsonObject> albums = new LinkedHashMap<>();
        for (JsonObject a : audioBooks) {
            if (!str(a, "type").equals(type) || !str(a, "student_id").equals(id)) {
                continue;
            }
            JsonObject album = albums.get(str(a, "book_id"));
            if (album == null) {
                album = new JsonObject();
                album.addProperty("picbook_id", str(a, "book_id"));
                album.addProperty("picbook_name", str(a, "book_name"));
                album.addProperty("picbook_cover_url", url() + "/media/picbook-" + str(a, "book_id") + ".png");
                album.addProperty("audiobook_count", 0);
                album.addProperty(type.equals("tape") ? "audiobook_likes" : "unreviewed_count", 0);
                albums.put(str(a, "book_id"), album);
            }
            album.addProperty("audiobook_count", album.get("audiobook_count").getAsInt() + 1);
            if (type.equals("tape")) {
                album.addProperty("audiobook_likes", album.get("audiobook_likes").getAsInt() + a.get("likes").getAsInt());
            } else if (!a.get("reviewed").getAsBoolean()) {
                album.addProperty("unreviewed_count", album.get("unreviewed_count").getAsInt() + 1);
            }
        }
        Map<String, String> q = query(ex);
        List<JsonObject> all = new ArrayList<>(albums.values());
        int offset = Math.min(Integer.parseInt(q.get("offset")), all.size());
        JsonArray page = new JsonArray();
        for (JsonObject album : all.subList(offset, Math.min(offset + Integer.parseInt(q.get("limit")), all.size()))) {
            page.add(album);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total", all.size());
        answer.add("albums", page);
        return ok(answer);
    }

    private Reply signIn(HttpExchange ex, Map<String, String> form) {
        if (!"password".equals(form.get("grant_type")) || isEmpty(form.get("username")) || isEmpty(form.get("password"))) {
            return error(400, 400, "账号或密码不能为空");
        }
        String device = device(ex);
        int count = signIns.containsKey(device) ? signIns.get(device) : 0;
        if (!isEmpty(form.get("secret")) || !isEmpty(form.get("captcha"))) {
            if (!checkCaptcha(form.get("secret"), form.get("captcha"))) {
                return error(400, 13, "验证码错误");
            }
            count = 0;
        } else if (count >= 3) {
            return error(429, 429, "请输入验证码");
        }
        signIns.put(device, count + 1);
        JsonObject student = signInStudentId != null ? student(signInStudentId) : students.get(0);
        return ok(tokens(student.get("id").getAsString()));
    }

    private JsonObject tokens(String studentId) {
        String access = "at-" + UUID.randomUUID();
        String refresh = "rt-" + UUID.randomUUID();
        accessTokens.put(access, studentId);
        refreshTokens.put(refresh, access);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access);
        token.addProperty("refresh_token", refresh);
        token.addProperty("token_type", "bearer");
        return token;
    }

    private Reply captcha() throws IOException {
        String code = "";
        for (int i = 0; i < 4; i++) {
            code += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32));
        }
        String secret = UUID.randomUUID().toString();
        captchas.put(secret, code);
        lastCaptcha = code;
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setColor(new Color(0x1B5FA8));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        g.drawString(code, 12, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Reply reply = new Reply(200, "image/png", png.toByteArray());
        reply.headers.put("X-Captcha-Secret", secret);
        return reply;
    }

    private boolean checkCaptcha(String secret, String answer) {
        String code = secret == null ? null : captchas.remove(secret);
        return code != null && code.equalsIgnoreCase(answer == null ? "" : answer.trim());
    }

    private Reply sendSmsCode(JsonObject body, String purpose) {
        String phone = str(body, "mobile");
        if (phone == null || !phone.matches("1\\d{10}")) {
            return error(400, 995, "请输入正确的手机号");
        }
        if ("reset".equals(purpose) && studentByPhone(phone) == null) {
            return error(400, 995, "该手机号还没有注册");
        }
        String key = purpose + ":" + phone;
        int sent = smsRequests.containsKey(key) ? smsRequests.get(key) : 0;
        if (body.has("captcha") || body.has("secret")) {
            if (!checkCaptcha(str(body, "secret"), str(body, "captcha"))) {
                return error(400, 13, "图片验证码错误");
            }
        } else if (sent > 0) {
            return error(400, 14, "请先输入图片验证码");
        }
        smsRequests.put(key, sent + 1);
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(code, new String[]{purpose, phone});
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        return ok(reply);
    }

    /** The phone an SMS code was issued to for purpose; a used code is gone. */
    private String codePhone(JsonObject body, String purpose, boolean use) {
        String[] issued = smsCodes.get(str(body, "verify_code"));
        if (issued == null || !issued[0].equals(purpose)) {
            return null;
        }
        if (use) {
            smsCodes.remove(str(body, "verify_code"));
        }
        return issued[1];
    }

    private Reply register(JsonObject body) {
        if (isEmpty(str(body, "password")) || isEmpty(str(body, "password_repeat"))) {
            return error(400, 400, "请设置密码");
        }
        JsonObject school = school(str(body, "invitation_code"));
        if (school == null) {
            return error(400, 15, "邀请码无效");
        }
        String phone = codePhone(body, "register", true);
        if (phone == null) {
            return error(400, 13, "短信验证码错误");
        }
        if (studentByPhone(phone) != null) {
            return error(400, 16, "该手机号已经注册");
        }
        JsonObject student = student(String.valueOf(1001 + students.size()), phone, school);
        students.add(student);
        signInStudentId = student.get("id").getAsString();
        JsonObject account = new JsonObject();
        account.add("token", tokens(signInStudentId));
        account.add("student", student);
        return ok(account);
    }

    private Reply resetPassword(JsonObject body) {
        if (isEmpty(str(body, "password")) || isEmpty(str(body, "password_repeat"))) {
            return error(400, 400, "请设置密码");
        }
        String phone = codePhone(body, "reset", true);
        if (phone == null) {
            return error(400, 13, "短信验证码错误");
        }
        signInStudentId = studentByPhone(phone).get("id").getAsString();
        return ok(new JsonObject());
    }

    private Reply addUserInfo(JsonObject user, JsonObject body) {
        String name = str(body, "name");
        if (name != null) {
            if (name.trim().isEmpty()) {
                return error(400, 400, "请输入学生姓名");
            }
            user.addProperty("zh_name", name.trim());
        }
        if (body.has("grade_num")) {
            int grade = body.get("grade_num").getAsInt();
            int klass = body.has("class_num") ? body.get("class_num").getAsInt() : 0;
            if (grade < 1 || grade > 6 || klass < 1 || klass > 18) {
                return error(400, 400, "请选择年级班级");
            }
            String classId = str(user, "school_id") + "-" + grade + "-" + klass;
            String className = "一二三四五六".charAt(grade - 1) + "年级" + klass + "班";
            user.addProperty("grade_num", grade);
            user.addProperty("class_num", klass);
            user.addProperty("class_id", classId);
            user.addProperty("class_name", className);
            user.addProperty("new_class_id", classId);
            user.addProperty("new_class_name", className);
        }
        return ok(null);
    }

    private JsonObject student(String id, String phone, JsonObject school) {
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("phone", phone);
        for (String key : new String[]{"zh_name", "en_name", "class_id", "class_name", "new_class_id", "new_class_name", "avatar_url"}) {
            s.addProperty(key, "");
        }
        s.addProperty("avatar", "01");
        s.addProperty("school_id", str(school, "school_id"));
        s.addProperty("school_name", str(school, "school_name"));
        s.addProperty("grade_num", 0);
        s.addProperty("class_num", 0);
        s.addProperty("age", 0);
        s.addProperty("gender", -1);
        s.addProperty("crown_status", 0);
        s.addProperty("is_in_school", true);
        return s;
    }

    private JsonObject studentByPhone(String phone) {
        for (JsonObject s : students) {
            if (phone.equals(str(s, "phone"))) {
                return s;
            }
        }
        return null;
    }

    private JsonObject school(String invitationCode) {
        for (JsonElement s : seed.getAsJsonArray("schools")) {
            if (s.getAsJsonObject().get("invitation_code").getAsString().equalsIgnoreCase(String.valueOf(invitationCode))) {
                return s.getAsJsonObject();
            }
        }
        return null;
    }

    // The home screen: its launch config, the lessons of the pupil's class with the pupil's
    // progress in each (flows: preview, read, exercise, tape, evaluation; 0 not in the lesson, 1 to
    // do, 2 done), the filters over them, the gift and the reminder that follows its claim.

    private JsonObject config(JsonObject user) {
        JsonObject config = seed.getAsJsonObject("config").deepCopy();
        JsonObject h5 = config.getAsJsonObject("h5");
        h5.addProperty("crown", url() + str(h5, "crown"));
        h5.addProperty("help", url() + str(h5, "help"));
        JsonObject launch = config.getAsJsonObject("ads").getAsJsonObject("launch");
        launch.addProperty("image_url", url() + str(launch, "image_url"));
        launch.addProperty("expire_time", System.currentTimeMillis() + launch.remove("days").getAsLong() * 86400000L);
        JsonObject landing = config.getAsJsonObject("ads").getAsJsonObject("landing");
        landing.addProperty("image_url", url() + str(landing, "image_url"));
        JsonObject column = config.getAsJsonArray("columns").get(0).getAsJsonObject();
        column.addProperty("icon", url() + str(column, "icon"));
        JsonObject gift = config.remove("gift").getAsJsonObject();
        if (!claimedGifts.contains(user.get("id").getAsString())) {
            JsonObject offer = new JsonObject();
            offer.addProperty("claim_url", "/api/v1/gifts/" + str(gift, "id") + "/claim");
            offer.addProperty("image_url", url() + str(gift, "image_url"));
            JsonObject gifts = new JsonObject();
            gifts.add("cyvonex_gift", offer);
            config.add("gifts", gifts);
        }
        return config;
    }

    /** The pupil's flows per lesson: the seeded pupils' as data.json has them, others' all still to do. */
    private Map<String, int[]> progress(JsonObject user) {
        String id = user.get("id").getAsString();
        return progress.computeIfAbsent(id, k -> {
            Map<String, int[]> flows = new HashMap<>();
            boolean seeded = false;
            for (JsonElement s : seed.getAsJsonArray("students")) {
                seeded |= id.equals(str(s.getAsJsonObject(), "id"));
            }
            for (JsonElement e : seed.getAsJsonArray("lessons")) {
                int[] f = gson.fromJson(e.getAsJsonObject().get("flows"), int[].class);
                for (int i = 0; i < f.length && !seeded; i++) {
                    f[i] = Math.min(f[i], 1);
                }
                flows.put(str(e.getAsJsonObject(), "id"), f);
            }
            return flows;
        });
    }

    /** 2 when every step is done, 0 when none is, else 1. */
    private static int status(int[] flows) {
        boolean any = false, all = true;
        for (int f : flows) {
            any |= f == 2;
            all &= f != 1;
        }
        return all ? 2 : any ? 1 : 0;
    }

    private List<JsonObject> lessonsIn(JsonObject user, String status) {
        List<JsonObject> found = new ArrayList<>();
        Map<String, int[]> flows = progress(user);
        for (JsonElement e : seed.getAsJsonArray("lessons")) {
            JsonObject l = e.getAsJsonObject();
            if (String.valueOf(status(flows.get(str(l, "id")))).equals(status)) {
                found.add(l);
            }
        }
        return found;
    }

    private Reply lessons(JsonObject user, Map<String, String> query) {
        JsonArray page = new JsonArray();
        int total = 0;
        int offset = Integer.parseInt(query.get("offset"));
        int limit = Integer.parseInt(query.get("limit"));
        String[] names = {"preview", "read", "exercise", "tape", "evaluation"};
        for (JsonObject l : lessonsIn(user, query.get("status"))) {
            if (!isEmpty(query.get("level")) && !query.get("level").equals(str(l, "level"))
                    || !isEmpty(query.get("type")) && !query.get("type").equals(str(l, "type"))) {
                continue;
            }
            if (total++ < offset || page.size() >= limit) {
                continue;
            }
            JsonObject lesson = new JsonObject();
            lesson.addProperty("id", str(l, "id"));
            lesson.addProperty("name", str(l, "name"));
            lesson.addProperty("cover_url", url() + "/media/lesson-" + str(l, "id") + ".png");
            lesson.addProperty("level_id", str(l, "level"));
            lesson.addProperty("level_", str(seed.getAsJsonObject("levels"), str(l, "level")));
            lesson.addProperty("materials_combine_type", l.get("type").getAsInt());
            JsonObject flows = new JsonObject();
            int[] f = progress(user).get(str(l, "id"));
            for (int i = 0; i < names.length; i++) {
                flows.addProperty(names[i], f[i]);
            }
            lesson.add("learning_flows", flows);
            page.add(lesson);
        }
        JsonObject body = new JsonObject();
        body.addProperty("total", total);
        body.add("lessons", page);
        return ok(body);
    }

    /** A level and a type filter, each "all" first and then the values the lessons of the tab have. */
    private JsonArray filters(JsonObject user, String status) {
        Map<String, String> levels = new java.util.TreeMap<>();
        Map<String, String> types = new java.util.TreeMap<>(java.util.Collections.reverseOrder());
        for (JsonObject l : lessonsIn(user, status)) {
            levels.put(str(l, "level"), str(seed.getAsJsonObject("levels"), str(l, "level")));
            types.put(str(l, "type"), "1".equals(str(l, "type")) ? "视频" : "绘本");
        }
        JsonArray filters = new JsonArray();
        filters.add(filter("level", "级别", levels));
        filters.add(filter("type", "类型", types));
        return filters;
    }

    private JsonObject filter(String key, String name, Map<String, String> values) {
        JsonArray options = new JsonArray();
        options.add(option(key, "", "全部"));
        for (Map.Entry<String, String> v : values.entrySet()) {
            options.add(option(key, v.getKey(), v.getValue()));
        }
        JsonObject filter = new JsonObject();
        filter.addProperty("key", key);
        filter.addProperty("name", name);
        filter.add("options", options);
        return filter;
    }

    private JsonObject option(String key, String id, String name) {
        JsonObject option = new JsonObject();
        option.addProperty("id", id);
        option.addProperty("name", name);
        option.addProperty("icon", url() + "/media/" + key + "-" + (id.isEmpty() ? "all" : id) + ".png");
        return option;
    }

    /** After the gift is claimed, a reminder to book the lesson it brings, until "don't show again". */
    private JsonObject reminder(JsonObject user) {
        String id = user.get("id").getAsString();
        boolean remind = claimedGifts.contains(id) && !neverRemind.contains(id);
        JsonObject body = new JsonObject();
        body.addProperty("gift_image_url", url() + str(seed.getAsJsonObject("config").getAsJsonObject("gift"), "image_url"));
        body.addProperty("is_first_remind", remind && !reminders.containsKey(id));
        body.addProperty("remind_cyvonex_registration", remind);
        if (remind) {
            reminders.merge(id, 1, Integer::sum);
        }
        return body;
    }

    /** An image the data names: a solid picture in a colour drawn from its name. */
    private Reply media(String name) throws IOException {
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.4f, 0.9f));
        g.fillRect(0, 0, 120, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private JsonObject user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String id = auth == null || !auth.startsWith("Bearer ") ? null : accessTokens.get(auth.substring(7));
        return id == null ? null : student(id);
    }

    private static String device(HttpExchange ex) {
        String common = ex.getRequestHeaders().getFirst("X-App-Common");
        if (common != null) {
            for (String pair : common.split("&")) {
                if (pair.startsWith("uid=")) {
                    return pair.substring(4);
                }
            }
        }
        return "";
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static JsonObject json(HttpExchange ex) throws IOException {
        String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
        JsonElement e = body.trim().isEmpty() ? null : JsonParser.parseString(body);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static byte[] text(JsonElement e) {
        return e.getAsString().getBytes(StandardCharsets.UTF_8);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private Reply ok(JsonElement body) {
        return new Reply(200, "application/json; charset=utf-8",
                body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply error(int status, int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("errmsg", message);
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static class Reply {
        final int status;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            headers.put("Content-Type", contentType);
        }

        void send(HttpExchange ex) throws IOException {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}

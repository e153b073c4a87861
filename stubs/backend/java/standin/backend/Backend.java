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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
    private final Uploads uploads = new Uploads();
    private final Map<String, String> uploadKeys = new HashMap<>();
    private final Map<String, String> syncedFiles = new HashMap<>();
    private final List<JsonObject> audioBooks = new ArrayList<>();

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
        uploads.reset();
        uploadKeys.clear();
        syncedFiles.clear();
        audioBooks.clear();
    }

    /** The upload stand-in (Qiniu) this server also answers for. */
    public Uploads uploads() {
        return uploads;
    }

    /** The answer to the last image captcha this server drew, as a pupil reads it off the picture. */
    public synchronized String captchaAnswer() {
        return lastCaptcha;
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
        Reply picBooks = picBooks(ex, route);
        if (picBooks != null) {
            return picBooks;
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
                break;
        }
        JsonObject user = user(ex);
        if (user == null) {
            return error(401, 401, "登录已过期");
        }
        switch (route) {
            case "GET /api/v1/me":
                return ok(user);
            case "POST /api/v2/me":
                return addUserInfo(user, json(ex));
            case "PUT /api/v2/me":
                for (Map.Entry<String, JsonElement> e : json(ex).entrySet()) {
                    if (user.has(e.getKey()) && !"id".equals(e.getKey())) {
                        user.add(e.getKey(), e.getValue());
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
            default:
                return error(404, 404, "no such path: " + route);
        }
    }

    // ---- picture books: recording and evaluating (PicBookApi), uploads (Uploads) ----

    /** The audio books submitted (recorded or evaluated), oldest first. */
    public synchronized List<JsonObject> audioBooks() {
        return audioBooks;
    }

    /**
     * A book's pages to record or evaluate (can_record while the pupil keeps fewer recordings of it
     * than its record_limit; evaluation refused with 994 once evaluation_limit evaluations are in),
     * upload tokens for files, the uploaded files' sync, the submitted recording (750 when no room
     * is left) and its share. Null for other paths.
     */
    private Reply picBooks(HttpExchange ex, String route) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(GET|POST) /api/v1/(picbooks|audiobooks)/([^/]+)/(tape|evaluation|share)").matcher(route);
        boolean book = m.matches();
        if (!book && !route.startsWith("POST /api/v1/files/") && !route.equals("GET /api/v1/ads/record")) {
            return null;
        }
        JsonObject user = user(ex);
        if (user == null) {
            return error(401, 401, "请先登录");
        }
        if (route.equals("GET /api/v1/ads/record")) {
            return ok(seed.getAsJsonObject("ads").get("record"));
        }
        if (route.equals("POST /api/v1/files/tokens")) {
            JsonObject body = json(ex);
            JsonArray tokens = new JsonArray();
            for (JsonElement name : body.getAsJsonArray("file_names")) {
                String id = "f-" + UUID.randomUUID();
                String key = str(body, "file_host_type") + "/" + user.get("id").getAsString() + "/" + id + "-" + name.getAsString();
                uploadKeys.put(id, key);
                JsonObject token = new JsonObject();
                token.addProperty("id", id);
                token.addProperty("key", key);
                token.addProperty("token", uploads.token(key));
                token.addProperty("zone", "0");
                token.addProperty("type", str(body, "file_host_type"));
                tokens.add(token);
            }
            return ok(tokens);
        }
        if (route.equals("POST /api/v1/files/sync")) {
            for (JsonElement f : json(ex).getAsJsonArray("files")) {
                JsonObject file = f.getAsJsonObject();
                String key = uploadKeys.get(str(file, "id"));
                if (key == null || !key.equals(str(file, "key")) || !str(file, "hash").equals(uploads.hash(key))) {
                    return error(400, 400, "file not uploaded: " + str(file, "key"));
                }
                syncedFiles.put(str(file, "id"), key);
            }
            return ok(null);
        }
        if (!book) {
            return error(404, 404, "no such path: " + route);
        }
        String id = m.group(3);
        if (m.group(2).equals("audiobooks")) {
            for (JsonObject audioBook : audioBooks) {
                if (audioBook.get("id").getAsString().equals(id) && m.group(1).equals("POST") && m.group(4).equals("share")) {
                    audioBook.getAsJsonArray("shared_to").add(str(json(ex), "sns"));
                    return ok(null);
                }
            }
            return error(404, 404, "no such audio book");
        }
        JsonObject picBook = null;
        for (JsonElement b : seed.getAsJsonArray("picbooks")) {
            if (b.getAsJsonObject().get("id").getAsString().equals(id)) {
                picBook = b.getAsJsonObject();
            }
        }
        if (picBook == null || m.group(4).equals("share")) {
            return error(404, 404, "no such picture book");
        }
        String type = m.group(4);
        int kept = 0;
        for (JsonObject audioBook : audioBooks) {
            if (audioBook.get("book_id").getAsString().equals(id) && audioBook.get("type").getAsString().equals(type)
                    && audioBook.get("student_id").equals(user.get("id"))) {
                kept++;
            }
        }
        boolean evaluate = type.equals("evaluation");
        int limit = picBook.get(evaluate ? "evaluation_limit" : "record_limit").getAsInt();
        if (m.group(1).equals("GET")) {
            if (evaluate && kept >= limit) {
                return error(400, 994, "本书的测评次数已用完");
            }
            JsonObject answer = picBook.deepCopy();
            answer.addProperty("can_record", evaluate || kept < limit);
            answer.addProperty("cover_url", url() + str(picBook, "cover_url"));
            for (JsonElement page : answer.getAsJsonArray("materials")) {
                page.getAsJsonObject().addProperty("image_url", url() + str(page.getAsJsonObject(), "image_url"));
                page.getAsJsonObject().addProperty("audio_url", url() + str(page.getAsJsonObject(), "audio_url"));
            }
            return ok(answer);
        }
        JsonObject body = json(ex);
        if (kept >= limit) {
            return evaluate ? error(400, 994, "本书的测评次数已用完") : error(400, 750, "录音空间已满");
        }
        for (JsonElement page : body.getAsJsonArray("pages")) {
            String fid = str(page.getAsJsonObject(), "student_audio_fid");
            if (fid != null && !syncedFiles.containsKey(fid)) {
                return error(400, 400, "file not synced: " + fid);
            }
        }
        JsonObject audioBook = new JsonObject();
        String audioBookId = "ab-" + (audioBooks.size() + 1);
        audioBook.addProperty("id", audioBookId);
        audioBook.addProperty("book_id", id);
        audioBook.addProperty("type", type);
        audioBook.add("student_id", user.get("id"));
        audioBook.addProperty("uuid", str(body, "uuid"));
        audioBook.add("score", body.get("score"));
        audioBook.add("pages", body.get("pages"));
        audioBook.add("shared_to", new JsonArray());
        audioBooks.add(audioBook);
        JsonObject share = new JsonObject();
        share.addProperty("id", audioBookId);
        share.addProperty("title", user.get("zh_name").getAsString() + "读《" + picBook.get("name").getAsString() + "》");
        share.addProperty("description", evaluate ? "测评得分 " + body.get("score").getAsInt() : picBook.get("description").getAsString());
        share.addProperty("thumbnail", url() + str(picBook, "cover_url"));
        share.addProperty("link", url() + "/audiobooks/" + audioBookId);
        share.addProperty("preview_link", url() + "/audiobooks/" + audioBookId + "?preview=1");
        return ok(share);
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

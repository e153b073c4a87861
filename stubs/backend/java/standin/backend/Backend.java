package standin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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
    private JsonObject records;
    private final Set<String> claimedGifts = new HashSet<>();
    private final Map<String, Integer> reminders = new HashMap<>();
    private final Set<String> neverRemind = new HashSet<>();
    // picture books and lesson videos
    private final List<JsonObject> reads = new ArrayList<>();
    private final List<JsonObject> shares = new ArrayList<>();
    private final List<JsonObject> exercises = new ArrayList<>();
    private final Map<String, Integer> evaluations = new HashMap<>();
    private final Uploads uploads = new Uploads();
    private final Map<String, String> uploadKeys = new HashMap<>();
    private final Map<String, String> syncedFiles = new HashMap<>();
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
        records = seed.getAsJsonObject("records").deepCopy();
        claimedGifts.clear();
        reminders.clear();
        neverRemind.clear();
        reads.clear();
        shares.clear();
        exercises.clear();
        evaluations.clear();
        uploads.reset();
        uploadKeys.clear();
        syncedFiles.clear();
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

    /** The devices bound for push: device id to "push token@user id". */
    public synchronized Map<String, String> devices() {
        return new LinkedHashMap<>(devices);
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
                if (route.startsWith("GET /h5/") || route.startsWith("GET /audiobooks/")
                        || route.startsWith("GET ") && seed.getAsJsonObject("pages").has(ex.getRequestURI().getPath())) {
                    return page(ex.getRequestURI().getPath());
                }
                if (route.startsWith("GET /media/") && uploads.file(route.substring("GET /media/".length())) != null) {
                    return new Reply(200, "image/jpeg", uploads.file(route.substring("GET /media/".length())));
                }
                break;
        }
        if (route.startsWith("GET /media/")) {
            return media(ex.getRequestURI().getPath().substring("/media/".length()));
        }
        JsonObject user = user(ex);
        if (user == null) {
            return error(401, 401, "登录已过期");
        }
        Reply lessonReply = lessons(ex, route, user);
        if (lessonReply != null) {
            return lessonReply;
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
            case "PUT /api/v2/me": {
                JsonObject body = json(ex);
                for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                    // the pupil's name is sent as "name", as when it is first added
                    String key = "name".equals(e.getKey()) ? "zh_name" : e.getKey();
                    if (user.has(key) && !"id".equals(key)) {
                        user.add(key, e.getValue());
                    }
                }
                // a new grade or class: the class it names, as when first added
                return body.has("grade_num") ? addUserInfo(user, body) : ok(null);
            }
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
            case "GET /api/v1/rankings/read":
                return ok(ranking(user, "reads"));
            case "GET /api/v1/rankings/evaluation":
                return ok(ranking(user, "score"));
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

    // ---- picture books and lesson videos (PicBookApi, MainApi.getLessonDetail) and their media ----

    /** The reading records submitted (student, lesson, uuid, duration), oldest first. */
    public synchronized List<JsonObject> reads() {
        return new ArrayList<>(reads);
    }

    /** The shares reported (student, lesson, sns), oldest first. */
    public synchronized List<JsonObject> shares() {
        return new ArrayList<>(shares);
    }

    /** The exercises handed in and graded (student, lesson, answers, correct, incorrect), oldest first. */
    public synchronized List<JsonObject> exercises() {
        return new ArrayList<>(exercises);
    }

    /** Counts one evaluation of a lesson by a pupil today, against the lesson's daily quota. */
    public synchronized void recordEvaluation(String studentId, String lessonId) {
        String key = studentId + "/" + lessonId + "/" + java.time.LocalDate.now();
        evaluations.put(key, evaluations.containsKey(key) ? evaluations.get(key) + 1 : 1);
    }

    private Reply lessons(HttpExchange ex, String route, JsonObject user) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(GET|POST) /api/v1/(picbooks|lessons)/([^/]+)(/detail|/read|/share|/exercise|/answers)?").matcher(route);
        if ("GET /api/v1/app/lesson/ending/ad".equals(route)) {
            JsonObject ad = seed.getAsJsonObject("ending_ad");
            JsonObject info = new JsonObject();
            info.addProperty("image_url", url() + "/media/ad/banner.png");
            info.addProperty("link_url", str(ad, "link_url"));
            return ok(info);
        }
        if (!m.matches() || "filters".equals(m.group(3))) {
            return null;
        }
        String kind = m.group(1) + " " + m.group(2) + (m.group(4) == null ? "" : m.group(4));
        JsonObject lesson = lesson(m.group(3));
        if (lesson == null) {
            return error(404, 404, "课程不存在");
        }
        String id = str(lesson, "id");
        String studentId = str(user, "id");
        String media = url() + "/media/" + id + "/";
        switch (kind) {
            case "GET picbooks": {
                JsonObject info = new JsonObject();
                for (String key : new String[]{"id", "name", "en_desc", "zh_desc"}) {
                    info.add(key, lesson.get(key));
                }
                info.add("materials_combine_type", lesson.get("type"));
                info.addProperty("cover_url", media + "page1.png");
                JsonObject preview = new JsonObject();
                boolean image = "1".equals(str(lesson, "preview_type"));
                preview.addProperty("type", str(lesson, "preview_type"));
                preview.addProperty("url", media + (image ? "page1.png" : "preview.avi"));
                info.add("preview_media", preview);
                JsonObject flows = new JsonObject();
                String[] steps = {"preview", "read", "exercise", "tape", "evaluation"};
                for (int i = 0; i < steps.length; i++) {
                    flows.addProperty(steps[i], String.valueOf(progress(user).get(id)[i]));
                }
                info.add("learning_flows", flows);
                Integer used = evaluations.get(studentId + "/" + id + "/" + java.time.LocalDate.now());
                info.addProperty("can_evaluate", (used == null ? 0 : used) + "/" + lesson.get("evaluations_per_day").getAsInt());
                return ok(info);
            }
            case "GET picbooks/detail": {
                JsonObject detail = new JsonObject();
                detail.add("name", lesson.get("name"));
                com.google.gson.JsonArray materials = new com.google.gson.JsonArray();
                for (int i = 1; i <= lesson.getAsJsonArray("pages").size(); i++) {
                    JsonObject page = new JsonObject();
                    page.addProperty("image_url", media + "page" + i + ".png");
                    page.addProperty("audio_url", media + "page" + i + ".wav");
                    materials.add(page);
                }
                detail.add("materials", materials);
                detail.add("questions", questions(lesson));
                return ok(detail);
            }
            case "POST picbooks/read": {
                JsonObject body = json(ex);
                if (!body.has("duration") || body.get("duration").getAsInt() < 1 || isEmpty(str(body, "uuid"))) {
                    return error(400, 400, "阅读记录无效");
                }
                JsonObject read = new JsonObject();
                read.addProperty("student", studentId);
                read.addProperty("lesson", id);
                read.addProperty("uuid", str(body, "uuid"));
                read.addProperty("duration", body.get("duration").getAsInt());
                reads.add(read);
                // the book counts as read for the pupil's lesson and in the class rank
                markDone(user, id, 1);
                JsonArray booksRead = record(studentId).getAsJsonArray("reads");
                if (!booksRead.contains(new JsonPrimitive(id))) {
                    booksRead.add(id);
                }
                JsonObject share = new JsonObject();
                share.addProperty("title", str(user, "zh_name") + "读完了《" + str(lesson, "name") + "》");
                share.addProperty("description", "已经读了" + readsOf(studentId, id) + "遍，一共" + read.get("duration").getAsInt() + "秒");
                share.addProperty("thumbnail", media + "page1.png");
                share.addProperty("link", url() + "/share/" + id + "/" + reads.size());
                return ok(share);
            }
            case "POST lessons/share": {
                JsonObject body = json(ex);
                JsonObject share = new JsonObject();
                share.addProperty("student", studentId);
                share.addProperty("lesson", id);
                share.add("sns", body.get("sns"));
                shares.add(share);
                return ok(null);
            }
            case "GET lessons": {
                JsonObject course = new JsonObject();
                course.add("name", lesson.get("name"));
                course.add("materials_combine_type", lesson.get("type"));
                JsonObject materials = new JsonObject();
                materials.addProperty("resource_url", media + "video.avi");
                course.add("materials", materials);
                course.add("questions", questions(lesson));
                return ok(course);
            }
            case "GET picbooks/exercise": {
                JsonObject exercise = new JsonObject();
                exercise.add("name", lesson.get("name"));
                exercise.add("questions", questions(lesson));
                return ok(exercise);
            }
            case "POST picbooks/exercise": {
                JsonObject body = json(ex);
                JsonObject graded = grade(user, lesson, body.has("answers") ? body.getAsJsonArray("answers") : new JsonArray());
                graded.addProperty("uuid", str(body, "uuid"));
                int correct = graded.get("correct").getAsInt();
                int total = correct + graded.get("incorrect").getAsInt();
                JsonObject result = new JsonObject();
                result.add("correct", graded.get("correct"));
                result.add("incorrect", graded.get("incorrect"));
                result.addProperty("accuracy", (total == 0 ? 0 : correct * 100 / total) + "%");
                return ok(result);
            }
            case "POST lessons/answers": {
                JsonElement body = JsonParser.parseString(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
                JsonObject graded = grade(user, lesson, body.isJsonArray() ? body.getAsJsonArray() : new JsonArray());
                int correct = graded.get("correct").getAsInt();
                int total = correct + graded.get("incorrect").getAsInt();
                // all right (or nothing to answer) 3 stars, at least half 2, else 1
                int stars = correct == total ? 3 : correct * 2 >= total ? 2 : 1;
                JsonObject result = new JsonObject();
                result.addProperty("stars", stars);
                JsonObject share = new JsonObject();
                share.addProperty("title", str(user, "zh_name") + "完成了《" + str(lesson, "name") + "》");
                share.addProperty("description", "得到了" + stars + "颗星");
                share.addProperty("thumbnail", media + "page1.png");
                share.addProperty("link", url() + "/share/" + id + "/task/" + exercises.size());
                result.add("share", share);
                return ok(result);
            }
            default:
                return error(404, 404, "no such path: " + route);
        }
    }

    /** A lesson's questions as served: the media they name made absolute on this server. */
    private JsonArray questions(JsonObject lesson) {
        JsonArray questions = lesson.getAsJsonArray("questions").deepCopy();
        for (JsonElement q : questions) {
            List<JsonObject> withMedia = new ArrayList<>();
            withMedia.add(q.getAsJsonObject());
            if (q.getAsJsonObject().has("answers")) {
                for (JsonElement a : q.getAsJsonObject().getAsJsonArray("answers")) {
                    withMedia.add(a.getAsJsonObject());
                }
            }
            for (JsonObject o : withMedia) {
                JsonObject material = o.getAsJsonObject("material");
                if (material != null && str(material, "resource_url") != null && str(material, "resource_url").startsWith("/")) {
                    material.addProperty("resource_url", url() + str(material, "resource_url"));
                }
            }
        }
        return questions;
    }

    /**
     * Grades the answers handed in against the lesson's questions: a choice is right when it names
     * the answer marked correct, a read-aloud ("score/100") when it scored 60 or more; a question
     * left unanswered is wrong. Keeps the result and marks the pupil's exercise step done.
     */
    private JsonObject grade(JsonObject user, JsonObject lesson, JsonArray answers) {
        int correct = 0;
        JsonArray questions = lesson.getAsJsonArray("questions");
        for (JsonElement q : questions) {
            JsonObject question = q.getAsJsonObject();
            for (JsonElement a : answers) {
                String given = str(a.getAsJsonObject(), "answer");
                if (given != null && str(question, "id") != null && str(question, "id").equals(str(a.getAsJsonObject(), "question_id"))) {
                    correct += isRight(question, given) ? 1 : 0;
                    break;
                }
            }
        }
        JsonObject graded = new JsonObject();
        graded.addProperty("student", str(user, "id"));
        graded.addProperty("lesson", str(lesson, "id"));
        graded.add("answers", answers);
        graded.addProperty("correct", correct);
        graded.addProperty("incorrect", questions.size() - correct);
        exercises.add(graded);
        markDone(user, str(lesson, "id"), 2);
        return graded;
    }

    private static boolean isRight(JsonObject question, String answer) {
        if (question.get("type").getAsInt() == 1) {
            java.util.regex.Matcher score = java.util.regex.Pattern.compile("(\\d+)/100").matcher(answer);
            return score.matches() && Integer.parseInt(score.group(1)) >= 60;
        }
        for (JsonElement a : question.getAsJsonArray("answers")) {
            if (a.getAsJsonObject().get("is_correct").getAsBoolean() && answer.equals(str(a.getAsJsonObject(), "id"))) {
                return true;
            }
        }
        return false;
    }

    private JsonObject lesson(String id) {
        for (JsonElement l : seed.getAsJsonArray("lessons")) {
            if (l.getAsJsonObject().get("id").getAsString().equals(id)) {
                // what a lesson of the data does not give itself, it takes from lesson_content
                JsonObject lesson = seed.getAsJsonObject("lesson_content").deepCopy();
                for (Map.Entry<String, JsonElement> e : l.getAsJsonObject().entrySet()) {
                    lesson.add(e.getKey(), e.getValue());
                }
                return lesson;
            }
        }
        return null;
    }

    private int readsOf(String studentId, String lessonId) {
        int n = 0;
        for (JsonObject r : reads) {
            if (studentId.equals(str(r, "student")) && lessonId.equals(str(r, "lesson"))) {
                n++;
            }
        }
        return n;
    }

    /**
     * The media a lesson names, made here: a page's picture (PNG), its reading (a WAVE tone as long
     * as the page's seconds), a lesson's video and a book's preview (an MJPEG AVI), the ending ad.
     */
    private Reply media(String name) throws IOException {
        String[] parts = name.split("/");
        if (parts.length == 2 && "ad".equals(parts[0]) && "banner.png".equals(parts[1])) {
            return new Reply(200, "image/png", picture(str(seed.getAsJsonObject("ending_ad"), "color"), "AD", 320, 80));
        }
        if (parts.length == 1) {
            // an image the data names by itself: a solid picture in a colour drawn from its name;
            // the gift's details picture tall, as the gift pop-up scrolls down through it to its claim bar
            boolean gift = ("/media/" + name).equals(str(seed.getAsJsonObject("config").getAsJsonObject("gift"), "image_url"));
            return new Reply(200, "image/png", picture(String.format("#%06X", Color.getHSBColor(
                    (name.hashCode() & 0xff) / 255f, 0.4f, 0.9f).getRGB() & 0xffffff), "", 120, gift ? 300 : 90));
        }
        JsonObject lesson = lesson(parts[0]);
        if (lesson == null) {
            return error(404, 404, "no such media: " + name);
        }
        java.util.regex.Matcher page = java.util.regex.Pattern.compile("page(\\d+)\\.(png|wav)").matcher(parts[1]);
        if (page.matches() && lesson.has("pages")) {
            int n = Integer.parseInt(page.group(1));
            if (n < 1 || n > lesson.getAsJsonArray("pages").size()) {
                return error(404, 404, "no such media: " + name);
            }
            JsonObject p = lesson.getAsJsonArray("pages").get(n - 1).getAsJsonObject();
            return "png".equals(page.group(2))
                    ? new Reply(200, "image/png", picture(str(p, "color"), String.valueOf(n), 320, 200))
                    : new Reply(200, "audio/wav", tone(p.get("seconds").getAsInt()));
        }
        if ("video.avi".equals(parts[1]) && lesson.has("video_seconds")) {
            return new Reply(200, "video/avi", video(lesson.get("video_seconds").getAsInt(), str(lesson, "name")));
        }
        if ("preview.avi".equals(parts[1]) && lesson.has("preview_seconds")) {
            return new Reply(200, "video/avi", video(lesson.get("preview_seconds").getAsInt(), str(lesson, "name")));
        }
        return error(404, 404, "no such media: " + name);
    }

    private static byte[] picture(String color, String text, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 3));
        g.drawString(text, width / 10, height * 2 / 3);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** A 440 Hz tone, 8 kHz 16-bit mono PCM in a WAVE file. */
    private static byte[] tone(int seconds) {
        int samples = 8000 * seconds;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return wav.array();
    }

    /** An MJPEG AVI of the given length at 5 frames a second, each frame a numbered picture. */
    private static byte[] video(int seconds, String title) throws IOException {
        int fps = 5;
        int width = 160;
        int height = 120;
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < seconds * fps; i++) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x1B5FA8));
            g.fillRect(0, 0, width, height);
            g.setColor(Color.WHITE);
            g.drawString(title + " " + (i + 1), 10, height / 2);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            frames.add(jpeg.toByteArray());
        }
        ByteArrayOutputStream movi = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        int maxFrame = 0;
        for (byte[] frame : frames) {
            int offset = 4 + movi.size();
            movi.write(chunk("00dc", frame));
            index.write(le("00dc", 0x10, offset, frame.length));
            maxFrame = Math.max(maxFrame, frame.length);
        }
        byte[] avih = le(null, 1000000 / fps, maxFrame * fps, 0, 0x10, frames.size(), 0, 1, maxFrame, width, height, 0, 0, 0, 0);
        byte[] strh = le("vids", 0, 0, 0, 0, 1, fps, 0, frames.size(), maxFrame, -1, 0, 0, (height << 16) | width);
        System.arraycopy("MJPG".getBytes(StandardCharsets.US_ASCII), 0, strh, 4, 4);
        byte[] strf = le(null, 40, width, height, (24 << 16) | 1, 0, width * height * 3, 0, 0, 0, 0);
        System.arraycopy("MJPG".getBytes(StandardCharsets.US_ASCII), 0, strf, 16, 4);
        byte[] strl = list("strl", cat(chunk("strh", strh), chunk("strf", strf)));
        byte[] hdrl = list("hdrl", cat(chunk("avih", avih), strl));
        byte[] body = cat("AVI ".getBytes(StandardCharsets.US_ASCII), hdrl, list("movi", movi.toByteArray()), chunk("idx1", index.toByteArray()));
        return chunk("RIFF", body);
    }

    private static byte[] chunk(String id, byte[] data) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(8 + data.length + (data.length & 1)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        return b.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data).array();
    }

    private static byte[] list(String type, byte[] data) {
        return chunk("LIST", cat(type.getBytes(StandardCharsets.US_ASCII), data));
    }

    /** An optional four-character code, then little-endian 32-bit values. */
    private static byte[] le(String fourcc, int... values) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate((fourcc == null ? 0 : 4) + 4 * values.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        if (fourcc != null) {
            b.put(fourcc.getBytes(StandardCharsets.US_ASCII));
        }
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    // ---- picture books: recording and evaluating (PicBookApi), uploads (Uploads) ----

    /** The audio books kept, seeded and submitted (recorded or evaluated), oldest first. */
    public synchronized List<JsonObject> audioBooks() {
        return audioBooks;
    }

    /** A token for one upload to the upload stand-in, in zone 0, under the key. */
    private JsonObject uploadToken(String id, String key) {
        JsonObject token = new JsonObject();
        token.addProperty("id", id);
        token.addProperty("key", key);
        token.addProperty("token", uploads.token(key));
        token.addProperty("zone", "0");
        return token;
    }

    /** The upload key of a file the app synced. */
    public synchronized String syncedKey(String fileId) {
        return syncedFiles.get(fileId);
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
                JsonObject token = uploadToken(id, key);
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
        JsonObject picBook = picBook(id);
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
        int next = 1;
        for (JsonObject a : audioBooks) {
            next = Math.max(next, Integer.parseInt(str(a, "id")) + 1);
        }
        String audioBookId = String.valueOf(next);
        audioBook.addProperty("id", audioBookId);
        audioBook.addProperty("book_id", id);
        audioBook.add("book_name", picBook.get("name"));
        audioBook.addProperty("create_time", System.currentTimeMillis() / 1000);
        audioBook.addProperty("likes", 0);
        audioBook.addProperty("reviewed", false);
        audioBook.addProperty("type", type);
        audioBook.add("student_id", user.get("id"));
        audioBook.addProperty("uuid", str(body, "uuid"));
        audioBook.add("score", body.get("score"));
        audioBook.add("pages", body.get("pages"));
        audioBook.add("shared_to", new JsonArray());
        audioBooks.add(audioBook);
        // the lesson's step is done; a score counts in the class rank and in the day's quota
        markDone(user, id, evaluate ? 4 : 3);
        if (evaluate) {
            record(user.get("id").getAsString()).getAsJsonArray("scores").add(body.get("score"));
            recordEvaluation(user.get("id").getAsString(), id);
        }
        JsonObject share = new JsonObject();
        share.addProperty("id", audioBookId);
        share.addProperty("title", user.get("zh_name").getAsString() + "读《" + picBook.get("name").getAsString() + "》");
        share.addProperty("description", evaluate ? "测评得分 " + body.get("score").getAsInt() : picBook.get("description").getAsString());
        share.addProperty("thumbnail", url() + str(picBook, "cover_url"));
        share.addProperty("link", url() + "/audiobooks/" + audioBookId);
        share.addProperty("preview_link", url() + "/audiobooks/" + audioBookId + "?preview=1");
        return ok(share);
    }

    /** A lesson's book as the recording screen takes it: its pages with their pictures, readings and texts. */
    private JsonObject picBook(String id) {
        JsonObject lesson = lesson(id);
        if (lesson == null || lesson.get("type").getAsInt() != 2) {
            return null;
        }
        JsonObject book = new JsonObject();
        for (String key : new String[]{"id", "name", "record_limit", "evaluation_limit"}) {
            book.add(key, lesson.get(key));
        }
        book.add("description", lesson.get("en_desc"));
        book.addProperty("cover_url", "/media/" + id + "/page1.png");
        JsonArray materials = new JsonArray();
        for (int i = 1; i <= lesson.getAsJsonArray("pages").size(); i++) {
            JsonObject page = new JsonObject();
            page.addProperty("id", id + "-" + i);
            page.addProperty("image_url", "/media/" + id + "/page" + i + ".png");
            page.addProperty("audio_url", "/media/" + id + "/page" + i + ".wav");
            page.add("content", lesson.getAsJsonArray("pages").get(i - 1).getAsJsonObject().get("text"));
            materials.add(page);
        }
        book.add("materials", materials);
        return book;
    }

    // ---- my centre: school migration, photo avatar (MainApi, Uploads), recorded and evaluated books (PicBookApi) ----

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
            return ok(uploadToken(tokenId, key));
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
        column.addProperty("url", url() + str(column, "url"));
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

    /** A step of the pupil's lesson (an index of its flows) that was to do is done; an absent one stays absent. */
    private void markDone(JsonObject user, String lessonId, int step) {
        int[] flows = progress(user).get(lessonId);
        if (flows[step] == 1) {
            flows[step] = 2;
        }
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

    /** A pupil's records: the books read and the evaluation scores. */
    private JsonObject record(String studentId) {
        if (!records.has(studentId)) {
            JsonObject record = new JsonObject();
            record.add("reads", new JsonArray());
            record.add("scores", new JsonArray());
            records.add(studentId, record);
        }
        return records.getAsJsonObject(studentId);
    }

    /**
     * The class rank of the user's class: by books read, or by the average of the evaluation
     * scores; pupils with no such record have no place, and equal values share one.
     */
    private JsonArray ranking(JsonObject user, String by) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject s : students) {
            JsonArray values = record(str(s, "id")).getAsJsonArray("reads".equals(by) ? "reads" : "scores");
            if (!str(s, "new_class_id").equals(str(user, "new_class_id")) || values.size() == 0) {
                continue;
            }
            int value = values.size();
            if (!"reads".equals(by)) {
                int sum = 0;
                for (JsonElement v : values) {
                    sum += v.getAsInt();
                }
                value = Math.round((float) sum / values.size());
            }
            JsonObject row = new JsonObject();
            row.addProperty("id", str(s, "id"));
            row.addProperty("name", str(s, "zh_name"));
            row.addProperty("avatar_url", str(s, "avatar_url"));
            row.add("crown_status", s.get("crown_status"));
            row.addProperty(by, value);
            rows.add(row);
        }
        rows.sort((a, b) -> b.get(by).getAsInt() - a.get(by).getAsInt());
        JsonArray ranking = new JsonArray();
        for (JsonObject row : rows) {
            int rank = 1;
            for (JsonObject other : rows) {
                rank += other.get(by).getAsInt() > row.get(by).getAsInt() ? 1 : 0;
            }
            row.addProperty("rank", rank);
            ranking.add(row);
        }
        return ranking;
    }

    // The web pages the app opens (the test column, the crown and help links): each a title and the
    // bridge calls its script makes on load, with the small script a page uses to reach the app
    // (VKAppBridge: a call navigates to vkappbridge://module/method?params#id, the app answers
    // through receiveFromNative). Paths in the calls' values are made absolute on this server.

    private Reply page(String path) {
        JsonObject page = seed.getAsJsonObject("pages").getAsJsonObject(path);
        for (JsonObject a : audioBooks) {
            if (path.equals("/audiobooks/" + str(a, "id"))) {
                // a recording's page (its link and preview), titled with its book's name
                page = new JsonObject();
                page.add("title", a.get("book_name"));
                page.add("on_load", new JsonObject());
            }
        }
        if (page == null) {
            return new Reply(404, "text/html; charset=utf-8", "<html><head><title>404</title></head></html>".getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder calls = new StringBuilder();
        for (Map.Entry<String, JsonElement> call : page.getAsJsonObject("on_load").entrySet()) {
            JsonObject params = call.getValue().getAsJsonObject().deepCopy();
            for (Map.Entry<String, JsonElement> p : params.entrySet()) {
                if (p.getValue().getAsString().startsWith("/")) {
                    p.setValue(new JsonPrimitive(url() + p.getValue().getAsString()));
                }
            }
            calls.append("VKAppBridge.call('").append(call.getKey()).append("', ").append(gson.toJson(params)).append(");\n");
        }
        String html = "<html><head><meta charset=\"utf-8\"><title>" + str(page, "title") + "</title><script>\n"
                + "var VKAppBridge = {id: 0, callbacks: {},\n"
                + "  call: function (method, params, callback) {\n"
                + "    var id = String(++this.id), query = [];\n"
                + "    this.callbacks[id] = callback;\n"
                + "    for (var k in params) query.push(encodeURIComponent(k) + '=' + encodeURIComponent(params[k]));\n"
                + "    location.href = 'vkappbridge://' + method + '?' + query.join('&') + '#' + id;\n"
                + "  },\n"
                + "  receiveFromNative: function (text) {\n"
                + "    var reply = JSON.parse(text), callback = this.callbacks[reply.responseId];\n"
                + "    if (callback) callback(reply.responseData);\n"
                + "  }};\n"
                + "</script></head><body><h3>" + str(page, "title") + "</h3><script>\n" + calls + "</script></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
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

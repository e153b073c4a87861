package standin.backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Qiniu object storage the app uploads recordings to (a server that can't be
 * had), served by Backend on the same port: the app's Qiniu SDK posts its form upload to a zone's
 * upload host, which reaches this machine through the JVM's HTTP proxy setting (DevicePlugin).
 * Upload tokens are issued here in Qiniu's form (access key : signature : policy, the policy naming
 * bucket:key and a deadline, signed HMAC-SHA1 with this server's secret); an upload is stored under
 * its key only with a token it issued for that key and not expired, and answered with the file's
 * Qiniu etag as its hash.
 */
public class Uploads {
    static final String BUCKET = "audiobook";
    private static final String ACCESS_KEY = "standin";

    private final byte[] secret = new byte[20];
    private final Map<String, byte[]> files = new HashMap<>();

    Uploads() {
        new SecureRandom().nextBytes(secret);
    }

    static boolean isUploadHost(String host) {
        return host != null && (host.split(":")[0].endsWith(".qiniup.com") || host.split(":")[0].endsWith(".qbox.me"));
    }

    void reset() {
        files.clear();
    }

    /** An upload token for one key, valid for an hour. */
    public String token(String key) {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", BUCKET + ":" + key);
        policy.addProperty("deadline", System.currentTimeMillis() / 1000 + 3600);
        String encoded = base64(policy.toString().getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + sign(encoded) + ":" + encoded;
    }

    /** What was uploaded under the key, or null. */
    public byte[] file(String key) {
        return files.get(key);
    }

    /** Etag of what was uploaded under the key, or null. */
    String hash(String key) {
        return files.containsKey(key) ? etag(files.get(key)) : null;
    }

    /** Answers a multipart form upload: {"hash", "key"}, or 401 {"error"} for a token it did not issue for the key. */
    JsonObject upload(String contentType, byte[] body) {
        Map<String, byte[]> form = multipart(contentType, body);
        String key = text(form.get("key"));
        String token = text(form.get("token"));
        byte[] file = form.get("file");
        JsonObject answer = new JsonObject();
        if (key == null || file == null || !valid(token, key)) {
            answer.addProperty("error", "bad token");
            return answer;
        }
        files.put(key, file);
        answer.addProperty("hash", etag(file));
        answer.addProperty("key", key);
        return answer;
    }

    private boolean valid(String token, String key) {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3 || !ACCESS_KEY.equals(parts[0]) || !sign(parts[2]).equals(parts[1])) {
            return false;
        }
        JsonObject policy = com.google.gson.JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8)).getAsJsonObject();
        return (BUCKET + ":" + key).equals(policy.get("scope").getAsString())
                && policy.get("deadline").getAsLong() >= System.currentTimeMillis() / 1000;
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return base64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Qiniu's etag of a file under 4 MB: 0x16 then its SHA-1, URL-safe Base64. */
    private static String etag(byte[] data) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(data);
            byte[] tagged = new byte[21];
            tagged[0] = 0x16;
            System.arraycopy(sha1, 0, tagged, 1, 20);
            return base64(tagged);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    private static String text(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return parts;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headerEnd < 0 || name < 0 || name > headerEnd) {
                continue;
            }
            String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}

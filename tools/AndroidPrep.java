import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Pre-compile step of an Android app built with plain Maven (no Gradle, no Android Gradle Plugin).
 * It runs with the JDK's single-file source launcher, so it needs no build of its own and no
 * architecture-specific binary besides Debian's aapt:
 *
 * <pre>
 *   java tools/AndroidPrep.java basedir=. build=target [verbose=true]
 * </pre>
 *
 * Input: the AARs that maven-dependency-plugin:copy-dependencies put in build/aar-files/main (app) and
 * build/aar-files/test (test-only, e.g. androidx.test:monitor).
 * <ol>
 *   <li>Unpacks each AAR into build/aar/NAME/.</li>
 *   <li>Unzips its classes.jar and libs/*.jar into build/classes (app AARs) or build/test-classes (test AARs):
 *       Maven puts no AAR on a class path, but it always puts those two directories there.</li>
 *   <li>Runs aapt once (only when an input changed): R.java for the app package and, with --extra-packages,
 *       for every AAR package (library code references its own R), into build/generated-sources/r; and the
 *       binary resource package build/resources.ap_ (resources.arsc + compiled XML + manifest) that
 *       Robolectric loads in its default (binary) resources mode.</li>
 * </ol>
 * Environment: AAPT (default aapt), ANDROID_FRAMEWORK_RES (default
 * /usr/share/android-framework-res/framework-res.apk); Debian packages aapt and android-framework-res.
 */
public class AndroidPrep {
    static boolean verbose;

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new LinkedHashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("expected key=value, got " + a);
            opt.put(a.substring(0, eq), a.substring(eq + 1));
        }
        verbose = Boolean.parseBoolean(opt.getOrDefault("verbose", "false"));
        Path base = Paths.get(opt.getOrDefault("basedir", ".")).toAbsolutePath().normalize();
        Path build = base.resolve(opt.getOrDefault("build", "target"));
        Path manifest = base.resolve(opt.getOrDefault("manifest", "src/main/AndroidManifest.xml"));
        Path res = base.resolve(opt.getOrDefault("res", "src/main/res"));
        Path assets = base.resolve(opt.getOrDefault("assets", "src/main/assets"));
        String aapt = opt.getOrDefault("aapt", System.getenv().getOrDefault("AAPT", "aapt"));
        Path frameworkRes = Paths.get(opt.getOrDefault("frameworkRes", System.getenv()
                .getOrDefault("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk")));

        Path unpacked = build.resolve("aar");
        List<Path> libs = unpackAll(build.resolve("aar-files/main"), unpacked, build.resolve("classes"));
        List<Path> testLibs = unpackAll(build.resolve("aar-files/test"), unpacked, build.resolve("test-classes"));

        if (!Files.isRegularFile(frameworkRes)) {
            throw new IllegalStateException(frameworkRes + " is missing: apt-get install aapt android-framework-res");
        }
        Path gen = build.resolve("generated-sources/r");
        Path apk = build.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>();
        cmd.add(aapt);
        cmd.add("package");
        cmd.add("-f");                 // overwrite the .ap_
        cmd.add("-m");                 // R.java in package folders under -J
        cmd.add("--auto-add-overlay"); // a resource may first appear in any -S folder
        cmd.add("-M"); cmd.add(manifest.toString());
        cmd.add("-I"); cmd.add(frameworkRes.toString());
        cmd.add("-J"); cmd.add(gen.toString());
        cmd.add("-F"); cmd.add(apk.toString());
        List<Path> inputs = new ArrayList<>();
        inputs.add(manifest);
        if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); inputs.add(res); }  // first -S wins
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); inputs.add(assets); }
        List<String> extraPackages = new ArrayList<>();
        // app packages besides the manifest's that use R unqualified (R for them too)
        for (String pkg : opt.getOrDefault("extraPackages", "").split(":")) if (!pkg.isEmpty()) extraPackages.add(pkg);
        for (Path lib : libs) {
            if (nonEmptyDir(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
            if (nonEmptyDir(lib.resolve("assets"))) { cmd.add("-A"); cmd.add(lib.resolve("assets").toString()); }
            inputs.add(lib.resolve(".unpacked"));
            String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
            if (pkg != null && !extraPackages.contains(pkg)) extraPackages.add(pkg);
        }
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }

        Path cmdFile = build.resolve("aapt-command.txt");
        String cmdLine = String.join(" ", cmd);
        boolean upToDate = Files.isRegularFile(apk) && Files.isDirectory(gen) && Files.isRegularFile(cmdFile)
                && new String(Files.readAllBytes(cmdFile), StandardCharsets.UTF_8).equals(cmdLine)
                && newest(inputs) <= Files.getLastModifiedTime(apk).toMillis();
        if (!upToDate) {
            deleteTree(gen);
            Files.createDirectories(gen);
            Files.deleteIfExists(cmdFile);
            Process p;
            try {
                p = new ProcessBuilder(cmd).inheritIO().start();
            } catch (IOException e) {
                throw new IllegalStateException("cannot run " + aapt + ": apt-get install aapt android-framework-res", e);
            }
            int rc = p.waitFor();
            if (rc != 0) throw new IllegalStateException("aapt failed (exit " + rc + "): " + cmdLine);
            Files.write(cmdFile, cmdLine.getBytes(StandardCharsets.UTF_8));
        }
        log(libs.size() + " app AARs, " + testLibs.size() + " test AARs; aapt "
                + (upToDate ? "up to date" : "ran") + ": R for " + (extraPackages.size() + 1) + " packages, " + apk);
    }

    /** Unpacks every *.aar of dir (sorted by name) into unpacked/NAME and its jars into classesDir. */
    static List<Path> unpackAll(Path dir, Path unpacked, Path classesDir) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        List<Path> aars = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.aar")) {
            ds.forEach(aars::add);
        }
        aars.sort(Comparator.comparing(Path::toString));
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dest = unpacked.resolve(name);
            Path stamp = dest.resolve(".unpacked");
            FileTime aarTime = Files.getLastModifiedTime(aar);
            boolean fresh = Files.exists(stamp) && Files.getLastModifiedTime(stamp).compareTo(aarTime) >= 0;
            if (!fresh) {
                deleteTree(dest);
                unzip(aar, dest, null);
                Files.write(stamp, new byte[0]);
                Files.setLastModifiedTime(stamp, FileTime.fromMillis(System.currentTimeMillis()));
                log("unpacked " + aar.getFileName());
            }
            String pkg = manifestPackage(dest.resolve("AndroidManifest.xml"));
            String ownR = pkg == null ? null : pkg.replace('.', '/') + "/R";
            List<Path> jars = new ArrayList<>();
            if (Files.isRegularFile(dest.resolve("classes.jar"))) jars.add(dest.resolve("classes.jar"));
            if (Files.isDirectory(dest.resolve("libs"))) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(dest.resolve("libs"), "*.jar")) {
                    ds.forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                if (!fresh || !alreadyExtracted(jar, classesDir)) unzip(jar, classesDir, ownR == null ? "" : ownR);
            }
            out.add(dest);
        }
        return out;
    }

    /** True when the first class of jar is present in dir (dir may have been cleaned on its own). */
    static boolean alreadyExtracted(Path jar, Path dir) throws IOException {
        try (ZipFile z = new ZipFile(jar.toFile())) {
            return z.stream().filter(e -> e.getName().endsWith(".class")).findFirst()
                    .map(e -> Files.exists(dir.resolve(e.getName()))).orElse(true);
        }
    }

    /**
     * Extracts zip into dest, keeping entry times. With skipR non-null (a jar going to a class folder)
     * it skips META-INF/ and the library's own R classes (aapt generates those).
     */
    static void unzip(Path zip, Path dest, String skipR) throws IOException {
        Files.createDirectories(dest);
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                String n = e.getName();
                if (skipR != null && (n.startsWith("META-INF/")
                        || (!skipR.isEmpty() && (n.equals(skipR + ".class") || n.startsWith(skipR + "$"))))) {
                    continue;
                }
                Path target = dest.resolve(n).normalize();
                if (!target.startsWith(dest)) throw new IOException("bad zip entry " + n + " in " + zip);
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(z.getInputStream(e), target, StandardCopyOption.REPLACE_EXISTING);
                    if (e.getTime() > 0) Files.setLastModifiedTime(target, FileTime.fromMillis(e.getTime()));
                }
            }
        }
    }

    static final Pattern PACKAGE = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.isRegularFile(manifest)) return null;
        Matcher m = PACKAGE.matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    static long newest(List<Path> paths) throws IOException {
        long max = 0;
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : (Iterable<Path>) s::iterator) {
                    max = Math.max(max, Files.getLastModifiedTime(f).toMillis());
                }
            }
        }
        return max;
    }

    static boolean nonEmptyDir(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return false;
        try (Stream<Path> s = Files.list(dir)) {
            return s.findAny().isPresent();
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(x);
        }
    }

    static void log(String msg) {
        if (verbose) System.out.println("[AndroidPrep] " + msg);
    }
}

package com.cyvonex.app_school.testing;

import dalvik.system.DexFile;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * On the JVM there are no dex files: Robolectric turns DexFile's natives into no-ops, so
 * {@code new DexFile(apk).entries()} fails (mNameList is null). This shadow makes every DexFile list the
 * classes of the directories on the class path (target/classes, where the build also unzips every AAR's
 * classes.jar, and target/test-classes) - what the app's dex would hold. Libraries that scan dex files for
 * generated classes (ARouter's ClassUtils.getFileNameByPackageName) then find them.
 * Registered for all tests in src/test/resources/robolectric.properties (shadows=...).
 */
@Implements(value = DexFile.class, isInAndroidSdk = false)
public class ShadowDexFile {
    private static volatile String[] classNames;

    @Implementation
    protected static String[] getClassNameList(Object cookie) {
        String[] names = classNames;
        if (names == null) {
            classNames = names = scanClassDirectories();
        }
        return names.clone();
    }

    static String[] scanClassDirectories() {
        Set<String> names = new LinkedHashSet<>();
        try {
            Enumeration<URL> roots = ShadowDexFile.class.getClassLoader().getResources("");
            List<Path> dirs = new ArrayList<>();
            for (URL u : Collections.list(roots)) {
                if ("file".equals(u.getProtocol())) dirs.add(Paths.get(u.toURI()));
            }
            for (Path dir : dirs) {
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> s = Files.walk(dir)) {
                    s.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                        String rel = dir.relativize(p).toString().replace(File.separatorChar, '.');
                        names.add(rel.substring(0, rel.length() - ".class".length()));
                    });
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names.toArray(new String[0]);
    }
}

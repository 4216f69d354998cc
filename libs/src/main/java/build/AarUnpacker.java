package build;

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: turns the resolved AARs into something Maven and aapt can use.
 * Support-library-era AARs are jetified first; each AAR is unpacked to aar/NAME
 * (its res/ and manifest are kept for aapt), and the classes of its classes.jar and
 * libs/*.jar are merged into the module's class folder, so this module's jar is the
 * class path of every AAR.
 * args: folder of .aar files, output folder for unpacked AARs, class output folder
 */
public class AarUnpacker {
    private static final String[] JETIFIED = {"lollipin", "preferencefragment", "dexter", "typefaceview", "rxbinding"};

    public static void main(String[] args) throws IOException {
        File aars = new File(args[0]), out = new File(args[1]), classes = new File(args[2]);
        File jetified = new File(out.getParentFile(), "jetified");
        jetified.mkdirs();
        File[] files = aars.listFiles((d, n) -> n.endsWith(".aar"));
        Processor jetifier = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null);
        if (files == null) throw new IOException("no AARs in " + aars);
        for (File aar : files) {
            String name = aar.getName().substring(0, aar.getName().length() - 4);
            for (String prefix : JETIFIED) {
                if (name.startsWith(prefix)) {
                    File to = new File(jetified, aar.getName());
                    jetifier.transform2(Collections.singleton(new FileMapping(aar, to)), true, false);
                    aar = to;
                    break;
                }
            }
            File dir = new File(out, name);
            unzip(aar, dir);
            File jar = new File(dir, "classes.jar");
            if (jar.exists()) mergeClasses(jar, classes);
            File[] libs = new File(dir, "libs").listFiles((d, n) -> n.endsWith(".jar"));
            if (libs != null) for (File lib : libs) mergeClasses(lib, classes);
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                File f = new File(dir, e.getName());
                if (e.isDirectory()) { f.mkdirs(); continue; }
                f.getParentFile().mkdirs();
                try (InputStream in = z.getInputStream(e)) {
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void mergeClasses(File jar, File classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Kotlin finds a library's top-level functions through its META-INF/*.kotlin_module.
                if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")
                        && !n.endsWith(".kotlin_module") || n.endsWith("module-info.class")) continue;
                File f = new File(classes, n);
                f.getParentFile().mkdirs();
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

/*
 * Main runs its steps in a fixed order on one build folder. It first unpacks the AARs, which fills
 * classes, test-classes and generated-sources/aar-r. It then runs aapt and writes the files that
 * point at its output and at the class folders. An AAR whose file name appears under both aar/main
 * and aar/test is unpacked once, into classes. The static ids and types maps live for the whole
 * run, so each writeR call, one per AAR that has an R.txt and a package, adds to the same
 * numbering. Any tool that exits non-zero stops the build with IllegalStateException.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The Android build steps that Maven has no plugin for, run by the pom as a single-file program:
 * puts the classes of each AAR on the class path, writes an R class per AAR package, packages the
 * app's resources with aapt, makes the Krug server stand-in's certificate, and tells Robolectric
 * where the resources and manifest are. It also writes target/start.args, the java arguments of the
 * app's start (README).
 * Arguments: the project folder, the build folder, the keystore password, the start's JVM options,
 * the test class path.
 */
public class AndroidBuild {
    /**
     * Captures the value of the first package="..." in an AAR manifest; an AAR without one gets no
     * R class.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Keys are "type/name". The map outlives each writeR call, so a symbol listed by several AARs
     * keeps the id it got first, and the map's size feeds the next id.
     */
    private static final Map<String, Integer> ids = new HashMap<>();
    /**
     * Holds each resource type's order of first sight across the run, 0 for the first type seen;
     * that number plus 0x40 becomes the type byte of its ids.
     */
    private static final Map<String, Integer> types = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // At least five arguments are needed: args[3] and args[4] are always read, while args[2]
        // is read only when the keystore is created.
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        Path generated = target.resolve("generated-sources/aar-r");
        // Holds the file names of the main AARs, so a test AAR with the same name is skipped and
        // its classes go only to classes.
        List<String> main = new ArrayList<>();
        // list returns the AARs sorted, so symbols reach the id maps in the same order on every
        // build and the R ids repeat.
        for (Path aar : list(target.resolve("aar/main"))) {
            main.add(aar.getFileName().toString());
            unpack(aar, target.resolve("classes"), generated);
        }
        for (Path aar : list(target.resolve("aar/test"))) {
            if (!main.contains(aar.getFileName().toString())) {
                unpack(aar, target.resolve("test-classes"), generated);
            }
        }
        // Runs in the project folder, so the manifest and res paths are relative to it; -f
        // replaces an older resources.ap_.
        run(base, "aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", target.resolve("resources.ap_").toString());
        Path keystore = target.resolve("krug.p12");
        // The keystore is made once and then kept, so its certificate survives rebuilds; a
        // different password given later is not applied to an existing keystore.
        if (!Files.exists(keystore)) {
            run(base, "keytool", "-genkeypair", "-alias", "krug", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=krug.example",
                    "-ext", "SAN=dns:krug.example,dns:vellalor.ru,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", keystore.toString(),
                    "-storepass", args[2], "-keypass", args[2]);
        }
        // The file is placed under test-classes so Robolectric finds it on the test class path;
        // the paths written into it are absolute, so they resolve from any working folder.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_custom_package=ru.vellalor.krug\n");
        // Trims the options and splits them on whitespace; a blank option string yields one empty
        // argument, and an option containing spaces is split apart.
        List<String> start = new ArrayList<>(List.of(args[3].trim().split("\\s+")));
        // test-classes comes first, so a class present in both folders is loaded from
        // test-classes.
        start.addAll(List.of("-cp", target.resolve("test-classes") + File.pathSeparator + target.resolve("classes")
                + File.pathSeparator + args[4], "ru.vellalor.krug.host.Launcher"));
        // Writes one argument per line, each in double quotes with its backslashes doubled, the
        // form a java @argfile reads; for example C:\x is written as "C:\\x".
        Files.writeString(target.resolve("start.args"), start.stream()
                .map(arg -> '"' + arg.replace("\\", "\\\\") + '"').collect(Collectors.joining("\n")) + "\n");
    }

    private static List<Path> list(Path folder) throws IOException {
        // A missing folder counts as holding no AARs rather than failing.
        if (!Files.isDirectory(folder)) return List.of();
        try (var files = Files.list(folder)) {
            return files.filter(path -> path.toString().endsWith(".aar")).sorted().toList();
        }
    }

    private static void run(Path folder, String... command) throws Exception {
        // inheritIO sends the tool's output to the build log; waitFor blocks until the tool exits,
        // and any non-zero exit code aborts main.
        Process process = new ProcessBuilder(command).directory(folder.toFile()).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("Failed: " + String.join(" ", command));
    }

    /** Extracts classes.jar and libs/*.jar of one AAR into classes, and writes its R class. */
    private static void unpack(Path aar, Path classes, Path generated) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            // Both stay empty unless their entries are found, so an AAR with no manifest or no
            // R.txt simply gets no R class.
            String manifest = "";
            String symbols = "";
            for (ZipEntry entry : zip.stream().toList()) {
                String name = entry.getName();
                // && binds tighter than ||, so this matches classes.jar or any .jar under libs/.
                if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                    // Every jar is flattened into the same folder; a class that an earlier jar
                    // already wrote is replaced.
                    extract(zip.getInputStream(entry), classes);
                } else if (name.equals("AndroidManifest.xml")) {
                    manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                } else if (name.equals("R.txt")) {
                    symbols = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            Matcher found = PACKAGE.matcher(manifest);
            if (!symbols.isBlank() && found.find()) writeR(found.group(1), symbols, generated);
        }
    }

    private static void extract(InputStream jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Directory entries are skipped because createDirectories makes the parents;
                // META-INF is dropped so no jar's manifest or signature files land in classes.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // An entry whose normalized path leaves classes, such as ../x.class, is not
                // written.
                Path file = classes.resolve(entry.getName()).normalize();
                if (!file.startsWith(classes)) continue;
                Files.createDirectories(file.getParent());
                // Copies only the current entry, because ZipInputStream reads only up to that
                // entry's end.
                Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * One field per R.txt line. Each (type, name) gets one distinct non-zero id, the same in every
     * package, as a merged R would give it; styleable arrays and indexes keep their R.txt values.
     */
    private static void writeR(String pkg, String symbols, Path generated) throws IOException {
        Map<String, StringBuilder> classes = new TreeMap<>();
        for (String line : symbols.split("\n")) {
            // The limit of 4 keeps an array value whole: "int[] styleable View { 0x7f010001,
            // 0x7f010002 }" splits into the kind, the type, the name and "{ 0x7f010001, 0x7f010002
            // }".
            String[] parts = line.trim().split(" ", 4);
            // Blank lines and lines with fewer than four parts are skipped.
            if (parts.length < 4) continue;
            String type = parts[1], name = parts[2], value = parts[3];
            StringBuilder out = classes.computeIfAbsent(type, key -> new StringBuilder());
            // The braced R.txt value is already a valid Java array initializer, so it is copied as
            // it stands.
            if (parts[0].equals("int[]")) {
                out.append("        public static int[] ").append(name).append(" = ").append(value).append(";\n");
            } else if (type.equals("styleable")) {
                out.append("        public static int ").append(name).append(" = ").append(value).append(";\n");
            } else {
                int typeIndex = types.computeIfAbsent(type, key -> types.size());
                int id = ids.computeIfAbsent(type + "/" + name,
                        key -> 0x7f000000 | (0x40 + typeIndex) << 16 | ids.size() + 1);
                out.append("        public static int ").append(name).append(" = 0x")
                        .append(Integer.toHexString(id)).append(";\n");
            }
        }
        // TreeMap orders the nested classes by type name, so the generated source is the same
        // between builds.
        StringBuilder source = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        classes.forEach((type, fields) -> source.append("    public static final class ").append(type)
                .append(" {\n").append(fields).append("    }\n"));
        source.append("}\n");
        Path file = generated.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        // Overwrites any existing file; if two AARs share a package, the R left is the one from
        // the AAR unpacked last.
        Files.writeString(file, source);
    }
}

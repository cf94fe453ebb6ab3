// Build step run by exec-maven-plugin in generate-sources (java tools/AndroidPrep.java BASEDIR BUILDDIR FRAMEWORK EXCLUDES).
// 1. copies the source roots (src/main/java, stubs/android) into BUILDDIR/filtered-src, leaving out the excluded globs;
// 2. explodes the AARs that maven-dependency-plugin listed, puts their classes on the class path
//    (runtime AARs into classes, test-only AARs into test-classes) and rewrites the res that aapt v1 cannot read;
// 3. runs Debian's aapt over the app's res and the AARs' res, and compiles the R classes of the app and of each
//    library package from the merged symbols;
// 4. writes Robolectric's test_config.properties;
// 5. points the hosts that the app names at this machine for the backend stand-in (a JVM hosts file) and makes
//    the stand-in's self-signed certificate, which the tests' JVM trusts (never committed).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * All methods share the static base and build paths, so main must set them before any helper runs.
 * The steps run in order: sources are copied before the scan for committed R classes, aapt runs
 * before its R.txt is hashed, and the R classes are compiled before test_config.properties and the
 * hosts file are written.
 */
public class AndroidPrep {
    /**
     * Names the R class generated from the full merged symbol table, the R.class whose absence
     * forces a recompile, and the custom package written for Robolectric.
     */
    static final String APP_PACKAGE = "org.lorrefen.apager.android2";
    static Path base, build;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        build = Paths.get(args[1]).toAbsolutePath();
        Path framework = Paths.get(args[2]);
        List<String> excludes = Arrays.stream(args.length > 3 ? args[3].split("[\\s,]+") : new String[0])
                .filter(s -> !s.isBlank()).collect(Collectors.toList());
        Files.createDirectories(build);

        Path src = build.resolve("filtered-src");
        // The output is cleared first, so files that were removed from the sources or newly
        // excluded do not survive from an earlier run.
        deleteTree(src);
        // Roots are copied in this order with REPLACE_EXISTING, so a file under stubs/android with
        // the same relative path replaces the one from src/main/java.
        for (String root : new String[]{"src/main/java", "stubs/android"}) copyFiltered(base.resolve(root), src, excludes);

        List<Path> runtime = readList(build.resolve("aars-runtime.txt"));
        List<Path> test = new ArrayList<>(readList(build.resolve("aars-test.txt")));
        // An AAR listed for both runtime and test is dropped from the test list, so it is exploded
        // only into classes.
        test.removeAll(runtime);
        List<Path> resDirs = new ArrayList<>();
        Map<String, Path> libRTxt = new LinkedHashMap<>();
        // Only runtime AARs feed resDirs and libRTxt; test AARs get throwaway collections, so
        // their res and symbols never reach aapt or the R classes.
        for (Path aar : runtime) explode(aar, build.resolve("classes"), resDirs, libRTxt);
        for (Path aar : test) explode(aar, build.resolve("test-classes"), new ArrayList<>(), new LinkedHashMap<>());

        // committed R classes keep their numeric ids: no second R for their packages
        Set<String> committedR = new HashSet<>();
        // The directory is created so the walk does not fail when neither source root existed and
        // copyFiltered copied nothing.
        Files.createDirectories(src);
        try (Stream<Path> s = Files.walk(src)) {
            // The package comes from the directory path relative to filtered-src, so
            // filtered-src/com/x/R.java gives "com.x".
            s.filter(p -> p.getFileName().toString().equals("R.java"))
             .forEach(p -> committedR.add(src.relativize(p.getParent()).toString().replace('/', '.')));
        }

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path assets = base.resolve("src/main/assets");
        Path appRes = base.resolve("src/main/res");
        Path aaptOut = build.resolve("aapt");
        Files.createDirectories(aaptOut.resolve("gen"));
        // -m with -J writes R.java under package directories, --output-text-symbols writes the
        // R.txt that is read and hashed afterwards, and -F writes the resource package that
        // Robolectric is pointed at.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", framework.toString(),
                "-J", aaptOut.resolve("gen").toString(), "-F", aaptOut.resolve("resources.ap_").toString(),
                "--output-text-symbols", aaptOut.toString()));
        // The app's res is passed before the AAR res dirs; aapt gives precedence to the earlier
        // -S, so app resources win over same-named library ones.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        run(cmd);

        Path merged = aaptOut.resolve("R.txt");
        // The stamp is the hex SHA-256 of the merged R.txt followed by the set's text, so
        // "…ab[com.x]" changes whenever the symbols or the set of committed R packages change.
        String stamp = hash(Files.readAllBytes(merged)) + committedR;
        Path stampFile = build.resolve("r-classes.stamp");
        // R classes are rebuilt when there is no stamp, when the stamp differs, or when the app's
        // R.class is gone, for example after classes was cleaned.
        if (!Files.exists(stampFile) || !Files.readString(stampFile).equals(stamp)
                || !Files.exists(build.resolve("classes/" + APP_PACKAGE.replace('.', '/') + "/R.class"))) {
            compileRClasses(merged, libRTxt, committedR);
            // The stamp is written only after compileRClasses returns; a failed compile throws
            // first, so the next run tries again.
            Files.writeString(stampFile, stamp);
        }

        // Robolectric reads its settings from com/android/tools/test_config.properties on the test
        // class path.
        Path cfg = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // The assets directory is created so that android_merged_assets names an existing
        // directory; on a run where it did not exist, -A was already left out of the aapt call.
        Files.createDirectories(assets);
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + aaptOut.resolve("resources.ap_") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");

        // Each host becomes one "ADDRESS HOST" line in hosts-file form, and the file is rewritten
        // on every run.
        String address = args[4];
        List<String> hosts = Arrays.stream(args.length > 5 ? args[5].split("[\\s,]+") : new String[0])
                .filter(h -> !h.isBlank()).collect(Collectors.toList());
        Files.writeString(build.resolve("standin-hosts"),
                hosts.stream().map(h -> address + " " + h + "\n").collect(Collectors.joining()));
        Path keystore = build.resolve("standin.p12");
        // The keystore is only generated when missing, so its certificate keeps the host list it
        // was made with until the file is deleted.
        if (!Files.exists(keystore)) {
            List<String> keytool = new ArrayList<>(List.of("keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=backend stand-in", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit"));
            // Every host goes into the subject alternative names as a DNS entry; hosts api.test
            // and cdn.test give "SAN=dns:api.test,dns:cdn.test".
            if (!hosts.isEmpty()) keytool.addAll(List.of("-ext", "SAN=" + hosts.stream().map(h -> "dns:" + h).collect(Collectors.joining(","))));
            run(keytool);
        }
    }

    static void copyFiltered(Path root, Path out, List<String> excludes) throws IOException {
        // A missing root is skipped silently rather than treated as an error.
        if (!Files.isDirectory(root)) return;
        List<PathMatcher> matchers = excludes.stream().map(g -> FileSystems.getDefault().getPathMatcher("glob:" + g)).collect(Collectors.toList());
        try (Stream<Path> s = Files.walk(root, FileVisitOption.FOLLOW_LINKS)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                Path rel = root.relativize(p);
                if (matchers.stream().anyMatch(m -> m.matches(rel))) continue;
                // The relative path is resolved as a string because it comes from another root,
                // possibly on another file system.
                Path t = out.resolve(rel.toString());
                Files.createDirectories(t.getParent());
                Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static List<Path> readList(Path f) throws IOException {
        if (!Files.exists(f)) return List.of();
        // The list file holds paths joined by the platform path separator; a missing or blank file
        // yields an empty list.
        String s = Files.readString(f).trim();
        if (s.isEmpty()) return List.of();
        return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    /** Explodes one AAR once, unzips its jars into classesDir, collects its res dir and its R.txt by package. */
    static void explode(Path aar, Path classesDir, List<Path> resDirs, Map<String, Path> libRTxt) throws Exception {
        // The directory name is the file name without ".aar", so two AARs with the same file name
        // share one exploded directory.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = build.resolve("aar/" + name);
        Path done = dir.resolve(".exploded");
        // The .exploded marker is written last, so an interrupted unzip leaves no marker; the next
        // run deletes the partial directory and starts again.
        if (!Files.exists(done)) {
            deleteTree(dir);
            unzip(aar, dir, n -> true);
            Path res = dir.resolve("res");
            // The res rewrite edits the exploded copy in place and happens only once, inside the
            // marker-guarded block.
            if (Files.isDirectory(res)) rewriteRes(res);
            Files.writeString(done, "");
        }
        // A separate marker per classes directory lets the same AAR be unpacked into classes and
        // into test-classes, each only once.
        Path classesDone = classesDir.resolve(".aar-" + name);
        if (!Files.exists(classesDone)) {
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            // The filter keeps every class and resource but drops META-INF entries, except service
            // files and .kotlin_module files; META-INF/MANIFEST.MF is skipped, META-INF/services/x
            // is kept.
            for (Path j : jars) unzip(j, classesDir, n -> !n.startsWith("META-INF/") || n.startsWith("META-INF/services/") || n.endsWith(".kotlin_module"));
            // The directory is created so the marker can be written even when the AAR had no jars.
            Files.createDirectories(classesDir);
            Files.writeString(classesDone, "");
        }
        Path res = dir.resolve("res");
        // res dirs and R.txt are gathered on every call, marker or not, because the caller's
        // collections start empty each run; res dirs without any regular file are left out.
        if (Files.isDirectory(res) && hasFiles(res)) resDirs.add(res);
        Path rtxt = dir.resolve("R.txt");
        String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
        // The first AAR that declares a package keeps its R.txt; later AARs with the same package
        // are ignored, as are empty R.txt files and manifests without a package.
        if (pkg != null && Files.exists(rtxt) && Files.size(rtxt) > 0) libRTxt.putIfAbsent(pkg, rtxt);
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // The package is taken from the first package="..." anywhere in the text, by regex rather
        // than XML parsing.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    // ---- res rewrites for aapt v1 ----
    static final Pattern QUALIFIED_ABOVE_29 = Pattern.compile(".*-v(\\d+)$");

    static void rewriteRes(Path res) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) { dirs = s.filter(Files::isDirectory).collect(Collectors.toList()); }
        for (Path d : dirs) {
            Matcher m = QUALIFIED_ABOVE_29.matcher(d.getFileName().toString());
            // Folders qualified above API 29 are deleted whole, so values-v30 and drawable-v31 go
            // while values-v29 stays.
            if (m.matches() && Integer.parseInt(m.group(1)) > 29) deleteTree(d);
        }
        // material's <macro> elements: collect, then expand @macro/ references everywhere
        Map<String, String> macros = new HashMap<>();
        // Only macros whose body is plain text, with the name attribute as the first attribute,
        // are recognised.
        Pattern macro = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        // All files are scanned before any is rewritten, so a reference can use a macro defined in
        // another file; a name defined twice keeps the last value read.
        for (Path p : xmls) {
            Matcher m = macro.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path p : xmls) {
            String s = Files.readString(p), o = s;
            String folder = p.getParent().getFileName().toString();
            if (!macros.isEmpty() && s.contains("macro")) {
                // Definitions are stripped from the file before their references are expanded.
                s = macro.matcher(s).replaceAll("");
                // Up to five rounds expand macros whose values contain further macro references:
                // with a → "@macro/b" and b → "@color/x", round one gives @macro/b and round two
                // gives @color/x. Unknown names are left as they are, and quoteReplacement keeps
                // any $ or \ in a value literal.
                for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
                    Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
                    StringBuilder sb = new StringBuilder();
                    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group(0))));
                    m.appendTail(sb);
                    s = sb.toString();
                }
            }
            if (folder.startsWith("values")) {
                // Ids written as <id name="x"/>, or as an empty <id></id>, become <item type="id"
                // name="x"/>.
                s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // A dimen whose value ends in %, such as "50%", becomes a fraction-typed item.
                s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // The reluctant (?s) match removes each overlayable block across lines and stops
                // at its own closing tag.
                s = s.replaceAll("(?s)<overlayable\\b.*?</overlayable>", "");
                // <attr format=".." name="android:x"/> redeclares a framework attr
                s = s.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                // Same rewrite for the other attribute order, name before format.
                s = s.replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"", "<attr name=\"$1\"");
                // A bare android:lStar entry is turned into a local float attr named
                // android_lStar, and style items that set android:lStar are removed.
                s = s.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                s = s.replaceAll("<item name=\"android:lStar\">[^<]*</item>", "");
                // Duplicate attr declarations are removed by name after the rewrites above,
                // keeping the first declaration in each styleable.
                s = dedupeStyleableAttrs(s);
            } else {
                // Outside values folders, "@id/ becomes "@+id/, so aapt creates an id that nothing
                // else declares.
                s = s.replaceAll("\"@id/", "\"@+id/");
            }
            // android:lStar attributes are stripped from every XML file, values or not.
            s = s.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
            // A file is written back only when its text changed.
            if (!s.equals(o)) Files.writeString(p, s);
        }
    }

    /** Keeps the first of an attr declared twice in one declare-styleable. */
    static String dedupeStyleableAttrs(String s) {
        if (!s.contains("declare-styleable")) return s;
        // Each declare-styleable block is matched reluctantly up to its own closing tag and is
        // rebuilt in turn.
        Matcher block = Pattern.compile("(?s)(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)").matcher(s);
        StringBuilder out = new StringBuilder();
        // An attr matches either self-closed or with a body up to the first </attr>.
        Pattern attr = Pattern.compile("(?s)<attr\\s+name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)");
        while (block.find()) {
            Set<String> seen = new HashSet<>();
            Matcher a = attr.matcher(block.group(2));
            // The seen set is reset for each block, so the same attr may appear once in each
            // styleable; a repeat inside one block is replaced with "".
            StringBuilder body = new StringBuilder();
            while (a.find()) a.appendReplacement(body, seen.add(a.group(1)) ? Matcher.quoteReplacement(a.group(0)) : "");
            a.appendTail(body);
            block.appendReplacement(out, Matcher.quoteReplacement(block.group(1) + body + block.group(3)));
        }
        // Text after the last block is copied unchanged.
        block.appendTail(out);
        return out.toString();
    }

    // ---- R classes ----
    static final class Sym { String javaType, type, name, value; }

    static List<Sym> readSymbols(Path rtxt) throws IOException {
        List<Sym> out = new ArrayList<>();
        for (String line : Files.readAllLines(rtxt)) {
            // A line is split into at most four fields, so "int[] styleable Foo { 0x1, 0x2 }"
            // keeps "{ 0x1, 0x2 }" whole as its value, and "int id button 0x7f080001" gives type
            // id, name button. Lines with fewer fields are skipped.
            String[] parts = line.trim().split(" ", 4);
            if (parts.length < 4) continue;
            Sym s = new Sym();
            s.javaType = parts[0]; s.type = parts[1]; s.name = parts[2]; s.value = parts[3];
            out.add(s);
        }
        return out;
    }

    static void compileRClasses(Path merged, Map<String, Path> libRTxt, Set<String> committedR) throws Exception {
        List<Sym> all = readSymbols(merged);
        Map<String, Sym> byKey = new HashMap<>();
        // Symbols are keyed as "type/name"; if the merged table repeats a key, the later line
        // wins.
        for (Sym s : all) byKey.put(s.type + "/" + s.name, s);
        Path gen = build.resolve("r-src");
        // r-src is cleared so no R.java from an earlier run is left beside the new ones.
        deleteTree(gen);
        List<Path> sources = new ArrayList<>();
        // The app's R holds every merged symbol, with the ids aapt assigned in this run.
        sources.add(writeR(gen, APP_PACKAGE, all));
        for (Map.Entry<String, Path> e : libRTxt.entrySet()) {
            // The app package and packages with a committed R.java get no generated library R.
            if (e.getKey().equals(APP_PACKAGE) || committedR.contains(e.getKey())) continue;
            List<Sym> lib = new ArrayList<>();
            for (Sym s : readSymbols(e.getValue())) {
                // A library R takes its values from the merged table, only for symbols that both
                // the library's R.txt and the merged table contain, so library and app ids agree.
                Sym m = byKey.get(s.type + "/" + s.name);
                if (m != null) lib.add(m);
            }
            sources.add(writeR(gen, e.getKey(), lib));
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        Path classes = build.resolve("classes");
        Files.createDirectories(classes);
        // The R classes are compiled for Java 17 without annotation processing, straight into
        // classes next to the unpacked AAR classes.
        List<String> opts = List.of("-d", classes.toString(), "--release", "17", "-nowarn", "-proc:none");
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            // With a null writer, compiler diagnostics go to System.err; a failed compile throws.
            boolean ok = javac.getTask(null, fm, null, opts, null, fm.getJavaFileObjectsFromPaths(sources)).call();
            if (!ok) throw new IllegalStateException("R classes did not compile");
        }
    }

    static Path writeR(Path gen, String pkg, List<Sym> syms) throws IOException {
        // The TreeMap emits the nested classes sorted by resource type.
        Map<String, List<Sym>> byType = new TreeMap<>();
        for (Sym s : syms) byType.computeIfAbsent(s.type, k -> new ArrayList<>()).add(s);
        StringBuilder sb = new StringBuilder("package ").append(pkg).append(";\n\npublic final class R {\n");
        for (Map.Entry<String, List<Sym>> e : byType.entrySet()) {
            sb.append("  public static final class ").append(e.getKey()).append(" {\n");
            Set<String> seen = new HashSet<>();
            for (Sym s : e.getValue()) {
                // Within one type, only the first symbol of a name is written, so a repeated
                // id/foo gives one field.
                if (!seen.add(s.name)) continue;
                // The value is copied verbatim; an int[] value such as "{ 0x1, 0x2 }" is already a
                // valid array initializer.
                if (s.javaType.equals("int[]")) sb.append("    public static final int[] ").append(s.name).append(" = ").append(s.value).append(";\n");
                else sb.append("    public static final int ").append(s.name).append(" = ").append(s.value).append(";\n");
            }
            sb.append("  }\n");
        }
        sb.append("}\n");
        Path f = gen.resolve(pkg.replace('.', '/') + "/R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.toString());
        return f;
    }

    // ---- helpers ----
    static void run(List<String> cmd) throws Exception {
        // stderr is merged into stdout and read fully before waitFor, so the child cannot stall on
        // a full pipe; the output is printed only on failure.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println(out);
            throw new IllegalStateException(cmd.get(0) + " failed (" + rc + ")");
        }
    }

    static void unzip(Path zip, Path out, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directory entries are skipped because parents are created for each file.
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                // Each entry's target is normalised, and entries that would land outside out, such
                // as "../x", are skipped.
                Path t = out.resolve(e.getName()).normalize();
                if (!t.startsWith(out)) continue;
                Files.createDirectories(t.getParent());
                Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Paths are deleted in reverse sorted order, so children go before their parent
            // directories; a missing path is a no-op.
            for (Path x : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(x);
        }
    }

    static String hash(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        // %02x turns each digest byte, negative ones included, into two hex digits, giving 64
        // characters.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}

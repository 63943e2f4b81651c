// Single-file Java program (JDK 11+ source launcher), run by exec-maven-plugin in
// generate-sources. It does what AGP would do for a unit-test-only build:
//   1. unpacks every AAR that maven-dependency-plugin copied (one sub-directory each),
//   2. puts each AAR's classes.jar and libs/*.jar contents into the class output
//      directory (main AARs -> target/classes, test AARs -> target/test-classes),
//      which is how kotlinc, javac and surefire all see them without any classpath trick,
//   3. expands <macro> resources (Material >= 1.8 uses them; Debian's aapt2 2.19 does not
//      know them),
//   4. runs aapt2 compile per resource directory and one aapt2 link against the framework
//      resources of an API 34 android-all jar, producing R.java for the app package and
//      for every library package whose R the library classes use, plus the resource APK,
//   5. writes com/android/tools/test_config.properties for Robolectric (binary resources).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Prepares Android resources and library classes for a JVM-only test build in one pass run by
 * main, and its steps depend on their order. The AARs are unpacked first, because the reference
 * scan, the macro expansion and the icon edit all read or rewrite the unpacked files in place, and
 * aapt2 compile must see the edited files. The app manifest is copied into the work directory with
 * a package filled in, and aapt2 link and the generated properties file point to that copy, not to
 * the original. Any missing option or failing aapt2 run throws, which ends the program before a
 * new properties file is written.
 */
public class AndroidResources {
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

  public static void main(String[] a) throws Exception {
    Map<String, String> o = new HashMap<>();
    // Arguments come in "--name value" pairs and the leading "--" is dropped. A trailing unpaired
    // argument is ignored, and a repeated name keeps its last value. A required option that is
    // missing reaches Paths.get as null, which throws a NullPointerException.
    for (int i = 0; i + 1 < a.length; i += 2) o.put(a[i].replaceFirst("^--", ""), a[i + 1]);
    Path mainAars = Paths.get(o.get("aars")), testAars = Paths.get(o.get("test-aars"));
    Path manifest = Paths.get(o.get("manifest")), res = Paths.get(o.get("res"));
    Path assets = Paths.get(o.get("assets")), framework = Paths.get(o.get("framework"));
    Path gen = Paths.get(o.get("gen")), work = Paths.get(o.get("work"));
    Path classes = Paths.get(o.get("classes")), testClasses = Paths.get(o.get("test-classes"));
    // Without --aapt2, the bare command name is looked up on the PATH when the process starts.
    String aapt2 = o.getOrDefault("aapt2", "aapt2");
    long t0 = System.nanoTime();

    // Only the main AARs' directories are kept. Test AARs add classes to test-classes but no
    // resources, R classes or assets.
    List<Path> libs = unpackAll(mainAars, classes);
    unpackAll(testAars, testClasses);

    // Library packages whose R classes the library bytecode refers to (constant-pool scan).
    Set<String> libPkgs = new TreeSet<>();
    // The DOM returns an empty string for an absent package attribute, so a library without one
    // adds "" to the set.
    for (Path lib : libs) libPkgs.add(manifestPackage(lib.resolve("AndroidManifest.xml")));
    Set<String> referenced = new TreeSet<>();
    // Every jar of every library is searched for the R class names of every library package. Only
    // the packages found get an R class through --extra-packages.
    for (Path lib : libs) for (Path jar : jarsOf(lib)) scanRefs(jar, libPkgs, referenced);
    // The manifest that aapt2 and Robolectric read: the package attribute is injected when the
    // manifest has none (AGP 8 keeps it in build.gradle as namespace), ${applicationId} filled in.
    String appPkg = manifestPackage(manifest);
    String text = Files.readString(manifest);
    if (appPkg.isEmpty()) {
      appPkg = o.get("package");
      if (appPkg == null) throw new IllegalStateException(manifest + " has no package attribute: pass --package");
      // This inserts the attribute right after the first "<manifest" tag name. For example,
      // <manifest xmlns:android=...> becomes <manifest package="a.b" xmlns:android=...>.
      text = text.replaceFirst("<manifest\\b", "<manifest package=\"" + appPkg + "\"");
    }
    text = text.replace("${applicationId}", appPkg);
    Files.createDirectories(work);
    manifest = work.resolve("AndroidManifest.xml");
    // The original manifest is never written. Everything that follows uses this copy in the work
    // directory.
    Files.writeString(manifest, text);
    Set<String> extra = new TreeSet<>();
    // The app package is left out because link already writes R for the manifest's own package.
    for (String p : referenced) if (!p.equals(appPkg)) extra.add(p);
    // R of further packages that only the app's own code uses (optional, colon-separated).
    if (o.containsKey("extra-packages")) extra.addAll(Arrays.asList(o.get("extra-packages").split(":")));

    // Both edits must run before aapt2 compile, because they change the unpacked res files that it
    // reads. Each run unzips the AARs again with REPLACE_EXISTING, so the edits start again from
    // the AAR contents.
    expandMacros(libs);
    unsetAppIcon(libs);

    Path flat = work.resolve("flat");
    Files.createDirectories(flat);
    // --auto-add-overlay lets an overlay add resources that no earlier overlay defined. -I makes
    // the framework resources of the android-all jar linkable without including them.
    List<String> link = new ArrayList<>(List.of(aapt2, "link", "--auto-add-overlay",
        "-I", framework.toString(), "--manifest", manifest.toString(),
        "-o", work.resolve("resources.ap_").toString(), "--java", gen.toString(),
        "--output-text-symbols", work.resolve("R.txt").toString()));
    if (!extra.isEmpty()) { link.add("--extra-packages"); link.add(String.join(":", extra)); }
    // Overlays: later ones win. Libraries first, the app's own resources last.
    for (Path lib : libs) {
      Path r = lib.resolve("res");
      if (!Files.isDirectory(r)) continue;
      // Each archive is named after its library's sub-directory, so two libraries never share one
      // flat file.
      Path z = flat.resolve(lib.getFileName() + ".zip");
      run(aapt2, "compile", "--dir", r.toString(), "-o", z.toString());
      // The -R arguments follow the sorted order of libs, and that order decides which library
      // wins when two of them define the same resource.
      link.add("-R"); link.add(z.toString());
    }
    if (Files.isDirectory(res)) {
      Path z = flat.resolve("app.zip");
      run(aapt2, "compile", "--dir", res.toString(), "-o", z.toString());
      link.add("-R"); link.add(z.toString());
    }
    // The app's assets directory comes before those of the libraries.
    if (Files.isDirectory(assets)) { link.add("-A"); link.add(assets.toString()); }
    for (Path lib : libs) {
      Path la = lib.resolve("assets");
      if (!Files.isDirectory(la)) continue;
      // A library assets directory with no entries gets no -A argument.
      try (Stream<Path> s = Files.list(la)) { if (s.findAny().isPresent()) { link.add("-A"); link.add(la.toString()); } }
    }
    // Clearing gen first removes R files of packages that are no longer linked.
    deleteTree(gen);
    Files.createDirectories(gen);
    run(link.toArray(new String[0]));

    // Placing the file under test-classes puts it on the test classpath at that resource path.
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Properties p = new Properties();
    p.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
    p.setProperty("android_resource_apk", work.resolve("resources.ap_").toAbsolutePath().toString());
    p.setProperty("android_custom_package", appPkg);
    // Properties.store escapes the values and writes the text as a comment header line, followed
    // by a timestamp comment.
    try (Writer w = Files.newBufferedWriter(cfg)) { p.store(w, "written by build-tools/AndroidResources.java"); }
    System.out.println("[android-resources] " + libs.size() + " AARs, R for " + appPkg + " + " + extra.size()
        + " library packages " + extra + " in " + (System.nanoTime() - t0) / 1_000_000 + " ms");
  }

  /** Unzips each dir/X/*.aar into dir/X and copies its classes.jar and libs/*.jar into classesOut. */
  static List<Path> unpackAll(Path dir, Path classesOut) throws IOException {
    List<Path> out = new ArrayList<>();
    // A missing directory returns an empty list, so a build with no test AARs still works.
    if (!Files.isDirectory(dir)) return out;
    List<Path> subdirs;
    // Sorting the sub-directories fixes the order of libs from run to run, and with it the overlay
    // order.
    try (Stream<Path> s = Files.list(dir)) { subdirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
    for (Path sub : subdirs) {
      List<Path> aars;
      try (Stream<Path> s = Files.list(sub)) { aars = s.filter(f -> f.toString().endsWith(".aar")).collect(Collectors.toList()); }
      // A sub-directory without an .aar is skipped and is not returned as a library.
      if (aars.isEmpty()) continue;
      // Every entry is extracted into the sub-directory itself, beside the .aar, so classes.jar,
      // res and the manifest end up at the top of the library directory.
      for (Path aar : aars) unzip(aar, sub, n -> true);
      // META-INF entries are dropped, except service files and .kotlin_module files. For example,
      // META-INF/MANIFEST.MF is skipped and META-INF/services/x is kept. A class that occurs in
      // several jars ends up as the copy from the jar unzipped last.
      for (Path jar : jarsOf(sub)) unzip(jar, classesOut, n -> !n.startsWith("META-INF/") || n.startsWith("META-INF/services/") || n.endsWith(".kotlin_module"));
      out.add(sub);
    }
    return out;
  }

  static List<Path> jarsOf(Path lib) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(lib.resolve("classes.jar"))) jars.add(lib.resolve("classes.jar"));
    Path l = lib.resolve("libs");
    if (Files.isDirectory(l)) try (Stream<Path> s = Files.list(l)) { s.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(jars::add); }
    return jars;
  }

  static void unzip(Path zip, Path dest, java.util.function.Predicate<String> want) throws IOException {
    Path to = dest.toAbsolutePath().normalize();
    try (ZipFile z = new ZipFile(zip.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        // Directory entries are skipped, because the parent directories are created from the file
        // paths.
        if (e.isDirectory() || !want.test(e.getName())) continue;
        Path t = to.resolve(e.getName()).normalize();
        // An entry whose normalized path leaves dest, such as "../x", aborts the whole archive
        // with an IOException. Entries written before it stay on disk.
        if (!t.startsWith(to)) throw new IOException("bad entry " + e.getName() + " in " + zip);
        Files.createDirectories(t.getParent());
        try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
      }
    }
  }

  static void scanRefs(Path jar, Set<String> pkgs, Set<String> into) throws IOException {
    Map<String, String> needles = new HashMap<>();
    // For example, package a.b becomes the search string "a/b/R$", which is the internal name
    // prefix of its nested R classes such as a/b/R$string.
    for (String pkg : pkgs) needles.put(pkg.replace('.', '/') + "/R$", pkg);
    try (ZipFile z = new ZipFile(jar.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        if (!e.getName().endsWith(".class")) continue;
        String s;
        // ISO-8859-1 maps each byte to exactly one char, so the ASCII class names stored in the
        // constant pool appear in the string as they are.
        try (InputStream in = z.getInputStream(e)) { s = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1); }
        // This cheap test skips classes that name no R class at all before the per-package
        // searches run.
        if (!s.contains("/R$")) continue;
        for (Map.Entry<String, String> n : needles.entrySet()) if (s.contains(n.getKey())) into.add(n.getValue());
      }
    }
  }

  static String manifestPackage(Path manifest) throws Exception {
    // The whole file is parsed. The result is the root element's package attribute, or an empty
    // string when that attribute is absent.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest.toFile())
        .getDocumentElement().getAttribute("package");
  }

  /** Replaces @macro/NAME by its value in every XML file of the libraries and drops the <macro> elements. */
  static void expandMacros(List<Path> libs) throws IOException {
    // All libraries share one macro table, so when two files define the same name, the file read
    // later wins.
    Map<String, String> macros = new HashMap<>();
    List<Path> xmls = new ArrayList<>();
    for (Path lib : libs) {
      Path r = lib.resolve("res");
      if (!Files.isDirectory(r)) continue;
      try (Stream<Path> s = Files.walk(r)) { s.filter(f -> f.toString().endsWith(".xml")).forEach(xmls::add); }
    }
    for (Path x : xmls) {
      String t = Files.readString(x);
      // Files without a macro definition keep their content and are only read again in the
      // reference pass.
      if (!t.contains("<macro")) continue;
      Matcher m = MACRO.matcher(t);
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
      // The definitions are removed from the file on disk before the references are replaced.
      Files.writeString(x, MACRO.matcher(t).replaceAll(""));
    }
    if (macros.isEmpty()) return;
    for (Path x : xmls) {
      String t = Files.readString(x);
      if (!t.contains("@macro/")) continue;
      // Up to ten passes let a macro refer to another macro. For example, a = "@macro/b" and b =
      // "16dp": pass one gives "@macro/b" and pass two gives "16dp". References still present
      // after ten passes are written out as they are.
      for (int i = 0; i < 10 && t.contains("@macro/"); i++) {
        t = MACRO_REF.matcher(t).replaceAll(mr -> {
          String v = macros.get(mr.group(1));
          // A reference to a name that no library defines stops the program and names the file.
          if (v == null) throw new IllegalStateException("unknown macro " + mr.group() + " in " + x);
          // quoteReplacement makes "$" and "\" in a value literal text instead of group
          // references.
          return Matcher.quoteReplacement(v);
        });
      }
      Files.writeString(x, t);
    }
  }

  /**
   * Debian's aapt2 2.19 crashes linking core-splashscreen's Theme.SplashScreen, whose
   * windowSplashScreenAnimatedIcon names @android:drawable/sym_def_app_icon; the app's starting
   * theme sets its own icon, so the library's default becomes @null.
   */
  static void unsetAppIcon(List<Path> libs) throws IOException {
    for (Path lib : libs) {
      // Only each library's values/values.xml is searched. Other resource files keep the
      // reference.
      Path x = lib.resolve("res/values/values.xml");
      if (!Files.exists(x)) continue;
      String t = Files.readString(x);
      if (t.contains("@android:drawable/sym_def_app_icon")) Files.writeString(x, t.replace("@android:drawable/sym_def_app_icon", "@null"));
    }
  }

  static void run(String... cmd) throws IOException, InterruptedException {
    // stderr is merged into stdout, so a single read takes all the output.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // The output is read to its end before waitFor, so the child process never blocks on a full
    // pipe.
    String outText = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    // aapt2 2.19 prints harmless warnings about the newer android-all resource table; keep the rest.
    String shown = outText.lines().filter(l -> !l.contains("Unknown chunk type") && !l.contains("is compressed"))
        .collect(Collectors.joining("\n"));
    if (!shown.isBlank()) System.out.println(shown);
    // A non-zero exit throws with the full command line, after the filtered output has been
    // printed.
    if (rc != 0) throw new IllegalStateException("exit " + rc + ": " + String.join(" ", cmd));
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse order visits children before their parents, so each directory is empty when it is
    // deleted. Results of File.delete are ignored.
    try (Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
  }
}

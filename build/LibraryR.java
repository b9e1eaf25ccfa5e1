/*
 * Prepares R sources so that library code compiled against its own R package reads the app's
 * resource ids. It first rewrites the app's R.java in place, turning each nested final class into
 * a plain static class, and records the nested class names. It then reads the package attribute of
 * each exploded AAR's manifest. For each distinct package other than the app's, it writes an
 * R.java whose nested classes extend the app's. The app's R must be rewritten first, because Java
 * forbids extending a final class.
 */
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Build step: the libraries' R classes for run time. aapt writes the app's R; its nested classes are made
 * non-final here, and each AAR's package gets an R whose nested classes extend the app's, so that a
 * library's reference to its own R resolves to the app's ids.
 * Args: R source folder, app package, folder of exploded AARs.
 */
public class LibraryR {
    public static void main(String[] args) throws IOException {
        Path rDir = Paths.get(args[0]);
        String app = args[1];
        Path appR = rDir.resolve(app.replace('.', '/')).resolve("R.java");
        String source = Files.readString(appR).replace("public static final class ", "public static class ");
        Files.writeString(appR, source);
        List<String> nested = new ArrayList<>();
        // Runs on the rewritten text, so nested classes that were final and those that were
        // already non-final are both collected, in source order.
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(source);
        while (m.find()) nested.add(m.group(1));

        // A TreeSet drops duplicate packages and writes them in sorted order; only the first
        // package attribute of each manifest counts.
        Set<String> packages = new TreeSet<>();
        try (Stream<Path> manifests = Files.list(Paths.get(args[2]))) {
            for (Path aar : (Iterable<Path>) manifests::iterator) {
                Path manifest = aar.resolve("AndroidManifest.xml");
                if (!Files.exists(manifest)) continue;
                Matcher p = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (p.find()) packages.add(p.group(1));
            }
        }
        packages.remove(app);
        for (String pkg : packages) {
            StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (String n : nested) {
                // For app a.b and nested class string this emits public static class string
                // extends a.b.R.string {}, and a static field reached through the subclass
                // resolves to the app's field.
                out.append("    public static class ").append(n).append(" extends ").append(app).append(".R.").append(n).append(" {}\n");
            }
            out.append("}\n");
            Path file = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, out);
        }
    }
}

/*
 * Copies a jar entry by entry, passing only class files through rewrite and writing every other
 * entry's bytes unchanged. rewrite walks a class file's header and constant pool, edits the UTF-8
 * constants and copies the rest of the file untouched. The number and order of constants stay the
 * same, so every index elsewhere in the class still points at the same constant.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.zip.*;

/**
 * Build step: makes the kotlin-android-extensions compiler plugin (built against the shaded compiler)
 * load in the unshaded compiler that kotlin-maven-plugin runs. In each class file's constant pool only,
 * "org/jetbrains/kotlin/com/intellij/" becomes "com/intellij/"; in AndroidComponentRegistrar$Companion the
 * "no longer supported" report's severity ERROR becomes WARNING. Everything else is copied byte for byte.
 * Args: input jar, output jar.
 */
public class SyntheticPlugin {
    static final String SHADED = "org/jetbrains/kotlin/com/intellij/";

    public static void main(String[] args) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    data = rewrite(data, e.getName().endsWith("AndroidComponentRegistrar$Companion.class"));
                }
                // A fresh entry keeps only the name, so the output's sizes and checksums are
                // computed for the rewritten bytes.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
    }

    static byte[] rewrite(byte[] c, boolean severity) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(c));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // The magic number and then the minor and major version are copied as read.
        out.writeInt(in.readInt());
        out.writeShort(in.readUnsignedShort());
        out.writeShort(in.readUnsignedShort());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        // Pool indices start at 1, and the stored count is one more than the number of slots.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1: {
                    // Decoding as ISO-8859-1 maps each byte to one char and back, so the modified
                    // UTF-8 bytes round-trip exactly and the ASCII replacement works on raw bytes.
                    // For example, Lorg/jetbrains/kotlin/com/intellij/psi/PsiElement; shrinks by
                    // 21 bytes to Lcom/intellij/psi/PsiElement;, and the new length is written in
                    // front of it.
                    byte[] s = new byte[in.readUnsignedShort()];
                    in.readFully(s);
                    String text = new String(s, StandardCharsets.ISO_8859_1).replace(SHADED, "com/intellij/");
                    // Every UTF-8 constant in that class that is exactly ERROR changes, whatever
                    // uses it.
                    if (severity && text.equals("ERROR")) text = "WARNING";
                    byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
                    out.writeShort(t.length);
                    out.write(t);
                    break;
                }
                // Long and double constants take two pool slots, so the index skips one.
                case 5: case 6: copy(in, out, 8); i++; break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: copy(in, out, 4); break;
                case 15: copy(in, out, 3); break;
                case 7: case 8: case 16: case 19: case 20: copy(in, out, 2); break;
                default: throw new IOException("constant pool tag " + tag);
            }
        }
        out.write(in.readAllBytes());
        return buf.toByteArray();
    }

    static void copy(DataInputStream in, DataOutputStream out, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        out.write(b);
    }
}

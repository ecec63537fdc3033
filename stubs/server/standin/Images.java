// Stand-in of the app's backend: small solid-colour PNG images and the APK file it serves.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Solid-colour PNGs made in code from the seed's colours ("#RRGGBB"). */
final class Images {
    private Images() {
    }

    static byte[] png(String colour, int w, int h) {
        int rgb = Integer.parseInt(colour.replace("#", ""), 16);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + 3 * w];
                for (int x = 0; x < w; x++) {
                    row[1 + 3 * x] = (byte) (rgb >> 16);
                    row[2 + 3 * x] = (byte) (rgb >> 8);
                    row[3 + 3 * x] = (byte) rgb;
                }
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream i = new DataOutputStream(ihdr);
            i.writeInt(w);
            i.writeInt(h);
            i.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", raw.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The content type of image bytes: the app uploads JPEG or PNG. */
    static String type(byte[] img) {
        if (img.length > 2 && (img[0] & 255) == 0xFF && (img[1] & 255) == 0xD8) return "image/jpeg";
        if (img.length > 3 && img[0] == 'G' && img[1] == 'I' && img[2] == 'F') return "image/gif";
        return "image/png";
    }

    /** The colour of page n (0-based) of a document or series: the base colour, darker each page. */
    static String shade(String colour, int n) {
        int rgb = Integer.parseInt(colour.replace("#", ""), 16);
        int r = (rgb >> 16 & 255) * (10 - n % 5) / 10, g = (rgb >> 8 & 255) * (10 - n % 5) / 10, b = (rgb & 255) * (10 - n % 5) / 10;
        return String.format("#%02x%02x%02x", r, g, b);
    }

    /** A small archive standing in for the APK that the version answer names. */
    static byte[] apk(String versionName) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                z.putNextEntry(new ZipEntry("stand-in.txt"));
                z.write(("stand-in package, version " + versionName + "\n").getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}

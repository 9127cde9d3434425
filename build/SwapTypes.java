/*
 * Rewrites resource ids inside an Android resource zip. main reads each entry whole, edits its
 * bytes in memory without changing their length, and writes the entry to a sibling file that then
 * replaces the input. main sets the pair of type numbers in static fields before any parsing, and
 * type and id read them. table and pkg walk resources.arsc down to its entries, while xml walks
 * compiled XML. Both send every id through id, which changes only ids whose top byte is 0x7f.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step: swaps two type ids of the app's package (0x7f) in a resource package made by aapt.
 * aapt v1 must give attr the first type id, while the committed R.java gives it to anim; aapt
 * places anim where attr belongs and this tool exchanges the two in resources.arsc and in every
 * compiled XML file. Usage: java SwapTypes.java resources.ap_ 1 3
 */
public class SwapTypes {
    private static int first;
    private static int second;

    public static void main(String[] args) throws IOException {
        Path apk = Path.of(args[0]);
        first = Integer.decode(args[1]);
        second = Integer.decode(args[2]);
        // The input stays untouched until both zips close and the copy is moved over it, so an
        // exception leaves it as it was.
        Path swapped = apk.resolveSibling(apk.getFileName() + ".swapped");
        try (ZipFile in = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(swapped))) {
            for (Enumeration<? extends ZipEntry> entries = in.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                byte[] data = in.getInputStream(entry).readAllBytes();
                // The buffer wraps data itself, so every edit below lands in the array that write
                // copies out.
                ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (entry.getName().equals("resources.arsc")) {
                    table(buf);
                } else if (entry.getName().endsWith(".xml") && data.length > 8 && buf.getShort(0) == 0x0003) {
                    xml(buf);
                }
                write(out, entry, data);
            }
        }
        Files.move(swapped, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void write(ZipOutputStream out, ZipEntry entry, byte[] data) throws IOException {
        ZipEntry copy = new ZipEntry(entry.getName());
        copy.setMethod(entry.getMethod());
        // A stored entry needs its size, compressed size and CRC before putNextEntry; deflated
        // entries get theirs computed while writing.
        if (entry.getMethod() == ZipEntry.STORED) {
            CRC32 crc = new CRC32();
            crc.update(data);
            copy.setSize(data.length);
            copy.setCompressedSize(data.length);
            copy.setCrc(crc.getValue());
        }
        out.putNextEntry(copy);
        ((OutputStream) out).write(data);
        out.closeEntry();
    }

    private static int type(int type) {
        // With first 1 and second 3: 1 gives 3, 3 gives 1, and 2 stays 2.
        return type == first ? second : type == second ? first : type;
    }

    private static int id(int id) {
        if (id >>> 24 != 0x7f) return id;
        // Only bits 16 to 23 change: with 1 and 3, 0x7f010005 becomes 0x7f030005, while 0x01010000
        // returns unchanged from the check above.
        return (id & 0xff00ffff) | (type((id >> 16) & 0xff) << 16);
    }

    /** A Res_value: size, res0, dataType, data. References and attributes name resource ids. */
    private static void value(ByteBuffer buf, int at) {
        int dataType = buf.get(at + 3) & 0xff;
        // Only these four data types are taken to hold a resource id; any other value keeps its
        // data.
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            buf.putInt(at + 4, id(buf.getInt(at + 4)));
        }
    }

    private static void table(ByteBuffer buf) {
        // Starts past the outer header, whose size is at offset 2, and steps by each chunk's size
        // at offset 4.
        for (int chunk = buf.getShort(2); chunk < buf.limit(); chunk += buf.getInt(chunk + 4)) {
            if (buf.getShort(chunk) == 0x0200 && buf.getInt(chunk + 8) == 0x7f) pkg(buf, chunk);
        }
    }

    private static void pkg(ByteBuffer buf, int pkg) {
        // The type names: index i names type i + 1, so their offsets trade places.
        int pool = pkg + buf.getInt(pkg + 268);
        int offsets = pool + buf.getShort(pool + 2);
        // Offsets are indexed by type number minus one, so with 1 and 3 the ints at offsets and
        // offsets + 8 swap; both numbers must be at least 1.
        int a = buf.getInt(offsets + 4 * (first - 1));
        buf.putInt(offsets + 4 * (first - 1), buf.getInt(offsets + 4 * (second - 1)));
        buf.putInt(offsets + 4 * (second - 1), a);
        int end = pkg + buf.getInt(pkg + 4);
        for (int chunk = pkg + buf.getShort(pkg + 2); chunk < end; chunk += buf.getInt(chunk + 4)) {
            int kind = buf.getShort(chunk);
            // In chunks of both kinds the byte at offset 8 is the type number; only 0x0201 chunks
            // also hold entries.
            if (kind == 0x0202 || kind == 0x0201) buf.put(chunk + 8, (byte) type(buf.get(chunk + 8) & 0xff));
            if (kind == 0x0201) entries(buf, chunk);
        }
    }

    private static void entries(ByteBuffer buf, int chunk) {
        int count = buf.getInt(chunk + 12);
        // The start is relative to the chunk, and each offset in the array after the chunk header
        // is relative to that start.
        int start = chunk + buf.getInt(chunk + 16);
        for (int i = 0; i < count; i++) {
            int offset = buf.getInt(chunk + buf.getShort(chunk + 2) + 4 * i);
            if (offset == -1) continue;
            int entry = start + offset;
            int size = buf.getShort(entry) & 0xffff;
            // Flag bit 0 clear means one value right after the entry header, whose size was read
            // above.
            if ((buf.getShort(entry + 2) & 0x0001) == 0) {
                value(buf, entry + size);
                continue;
            }
            // A bag: parent, then name/value pairs.
            buf.putInt(entry + 8, id(buf.getInt(entry + 8)));
            int maps = buf.getInt(entry + 12);
            // Records lie 12 bytes apart: a name id, then an 8-byte value, so both are rewritten.
            for (int m = 0, map = entry + size; m < maps; m++, map += 12) {
                buf.putInt(map, id(buf.getInt(map)));
                value(buf, map + 4);
            }
        }
    }

    private static void xml(ByteBuffer buf) {
        for (int chunk = buf.getShort(2); chunk < buf.limit(); chunk += buf.getInt(chunk + 4)) {
            int kind = buf.getShort(chunk);
            int body = chunk + buf.getShort(chunk + 2);
            if (kind == 0x0180) {
                // This body is a bare array of ids that reaches to the chunk's end.
                for (int at = body; at < chunk + buf.getInt(chunk + 4); at += 4) buf.putInt(at, id(buf.getInt(at)));
            } else if (kind == 0x0102) {
                // The offset at body + 8 is relative to the body; records lie size bytes apart,
                // their count is at body + 12, and each value starts 12 bytes in.
                int attrs = body + buf.getShort(body + 8);
                int size = buf.getShort(body + 10);
                for (int i = 0; i < buf.getShort(body + 12); i++) value(buf, attrs + i * size + 12);
            } else if (kind == 0x0104) {
                value(buf, body + 4);
            }
        }
    }
}

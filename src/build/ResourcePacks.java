import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build step: writes the game's placeholder resources into the classpath root given as the only
 * argument. The original art and texts are not part of the project, so images are flat blank
 * PNGs, animation keys all show one such 16x16 image and carry the boxes the layout reads, and
 * each text is made from its id.
 */
public class ResourcePacks {
    /** Entry counts of packs r1..r4: one past the highest entry the game reads. */
    private static final int[] PACK_SIZES = { 231, 255, 130, 125 };

    /**
     * Overwrites r1 to r4, l0_0, title.png and logo0 to logo2 in the directory given as the only
     * argument; with no argument, args[0] throws.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        Map<Integer, byte[]> special = new HashMap<>();
        // Keys are pack << 16 | entry: 65537 is pack 1, entry 1, and 262268 is pack 4, entry 124,
        // the last of its 125.
        special.put(65537, png(64, 32, Color.DARK_GRAY));
        special.put(65538, png(16, 16, Color.GREEN));
        int[] buttons = { 65602, 65604, 65606, 65613, 65615, 65620, 65622, 65626, 65628, 65656, 65658,
                65660, 65662, 65664, 262259, 262268 };
        for (int id : buttons) {
            special.put(id, png(12, 12, Color.ORANGE));
        }
        for (int id = 65638; id <= 65644; id += 2) {
            special.put(id, png(9, 5, Color.WHITE));
        }
        special.put(65646, png(16, 16, Color.ORANGE));
        special.put(65648, png(16, 16, Color.ORANGE));
        special.put(65650, png(12, 12, Color.WHITE));
        // These are pack 1 entries 3 to 58, each 50 * 50 indices plus a 4-byte size, so 2504
        // bytes.
        for (int id = 65539; id <= 65594; id++) {
            special.put(id, partBitmap(50, 50));
        }
        special.put(65595, new byte[] { 0, 0, 0, (byte) 0x90, (byte) 0x90, (byte) 0x90 });
        special.put(65600, robotTable());
        for (int pack = 1; pack <= 4; pack++) {
            byte[][] entries = new byte[PACK_SIZES[pack - 1]][];
            for (int e = 0; e < entries.length; e++) {
                // Any index without a special entry gets the shared animation, so every entry up
                // to the pack size has data; a special key at or past the size is never written.
                byte[] data = special.get(pack << 16 | e);
                entries[e] = data != null ? data : animation();
            }
            write(new File(dir, "r" + pack), pack(entries));
        }
        byte[][] texts = new byte[125][];
        for (int id = 0; id < texts.length; id++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // writeUTF puts a 2-byte length before the modified UTF-8 bytes, so each text must
            // stay under 65536 encoded bytes.
            new DataOutputStream(bytes).writeUTF(text(id));
            texts[id] = bytes.toByteArray();
        }
        write(new File(dir, "l0_0"), pack(texts));
        write(new File(dir, "title.png"), png(96, 24, Color.LIGHT_GRAY));
        for (int i = 0; i < 3; i++) {
            write(new File(dir, "logo" + i + ".png"), png(64, 32, Color.GRAY));
        }
    }

    /** "Text N", with the tokens that the game fills in for the formatted texts. */
    private static String text(int id) {
        int tokens = 0;
        switch (id) {
            case 46:
            case 72:
            case 74:
                // These get one unnumbered %U token.
                return "Text " + id + " %U";
            case 76:
                tokens = 5;
                break;
            case 77:
                tokens = 4;
                break;
            case 78:
                tokens = 6;
                break;
            case 79:
                tokens = 8;
                break;
        }
        StringBuilder s = new StringBuilder("Text " + id);
        for (int i = 0; i < tokens; i++) {
            // The Java literal holds a backslash and an n, not a line break; id 77 gives "Text 77"
            // followed by \n%0U through \n%3U.
            s.append("\\n%").append(i).append('U');
        }
        return s.toString();
    }

    /** One frame of ten keys showing the 16x16 image 65538, 100 ms each, each with boxes 0 to 6. */
    private static byte[] animation() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 10 keys, each 8 header values and 7 five-value boxes: 1 + 10 * 43 = 431 shorts, 862
        // bytes.
        out.writeShort(10);
        for (int key = 0; key < 10; key++) {
            // Image id halves 1 and 2 rebuild to 1 << 16 | 2 = 65538.
            for (int v : new int[] { 1, 2, 100, 0, 0, 16, 16, 7 }) {
                out.writeShort(v);
            }
            for (int box = 0; box < 7; box++) {
                for (int v : new int[] { box, 0, 0, 16, 16 }) {
                    out.writeShort(v);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** 29 opponents of 16 ints; the last opponent (the first raced) has no cars. */
    private static byte[] robotTable() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int row = 0; row < 29; row++) {
            int[] values = new int[16];
            // Row 28 gets 1000 and row 0 gets 6600; the table is 29 * 16 * 4 = 1856 bytes.
            values[6] = 1000 + 200 * (28 - row);
            values[7] = 100;
            values[8] = 100;
            values[9] = 300;
            values[10] = 40;
            values[11] = 4000;
            values[12] = 360;
            values[14] = row % 4;
            values[15] = 1;
            for (int v : values) {
                out.writeInt(v);
            }
        }
        return bytes.toByteArray();
    }

    /** Palette indices, all colour 1, followed by width and height. */
    private static byte[] partBitmap(int width, int height) {
        byte[] data = new byte[width * height + 4];
        java.util.Arrays.fill(data, (byte) 1);
        // The size trails as two big-endian 16-bit values, so 50 becomes 0x00, 0x32; anything
        // above 65535 loses its high bits.
        data[data.length - 4] = (byte) (width >> 8);
        data[data.length - 3] = (byte) width;
        data[data.length - 2] = (byte) (height >> 8);
        data[data.length - 1] = (byte) height;
        return data;
    }

    private static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** Total size, entry count, one absolute offset per entry, then the entries back to back. */
    private static byte[] pack(byte[][] entries) throws IOException {
        // The header is 8 bytes plus 4 per entry, so with 125 entries the first one starts at 508,
        // and the total includes the header.
        int offset = 8 + 4 * entries.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int total = offset;
        for (byte[] e : entries) {
            total += e.length;
        }
        out.writeInt(total);
        out.writeInt(entries.length);
        for (byte[] e : entries) {
            out.writeInt(offset);
            offset += e.length;
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        return bytes.toByteArray();
    }

    private static void write(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}

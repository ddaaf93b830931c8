/*
 * Validates a firmware package and extracts the flash bytes to be written. load() hashes the raw
 * package and compares it with an optional expected digest. parse() then de-interleaves the
 * identity bytes, decrypts and CRC-checks the package header and entry table, and collects
 * flash.bin, bt.bin and a C2 flag. load() goes on to check the identity, a loader marker, the
 * flash size, a non-blank and non-refused region, and, through parseHead(), the record list in the
 * first 0x4000 flash bytes. jlEnc, crc16 and little-endian u16/u32 are shared by both parsers, and
 * the resulting Image holds only final fields.
 */
package fm.jiant.rescue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/** Paquete de firmware JIANT validado y listo para grabar. */
public final class Image {

    // Distribución de la flash del FM-1.
    public static final int FW_START = 0x4000;
    public static final int FW_END = 0x93000;
    public static final int FW_LEN = FW_END - FW_START;  // 585728
    /**
     * Only BT_HI - BT_LO is used in this class, as the bt.bin size ceiling of 0x12000 = 73728
     * bytes.
     */
    public static final int BT_LO = 0xEA000;
    public static final int BT_HI = 0xFC000;

    static final int BT_MAGIC = 0x3154424a;   // "JBT1"

    // SHA-256 del wl82loader.bin esperado.
    public static final String LOADER_ASSET = "wl82loader.bin";
    public static final String LOADER_SHA256 =
            "d41da6126760c9d66660bcc0cac8d27d221806c5e369a8036921efe68dca5376";

    // SHA-256 de la cabecera del UFW oficial V15.
    public static final String V15_HEAD_SHA256 =
            "53144a0a192b505e30cbdba2477c9771a05564cd7b6441ca12e85f16ca88b077";

    // Firmwares integrados: archivo, nombre y sha256 del paquete.
    public static final String[][] EMBEDDED = {
        {"JIANT-B1T3-v1.2.1-b0cf443.fwsc", "JIANT BYTE v1.2.1 (b0cf443)",
         "1f5b379644d94ec7e6200035bda40bc5271aacf2132c1d9ffc049adaf4c7aa24"},
        {"felucca-V10.8.82.fwsc", "JIANT FM V10.8.82",
         "f28b7334f75173140fd748e64cbf34c0a74f8377f46d2cb4fb769248475c1f89"},
    };

    // Bancos (sha256) de versiones retiradas: no arrancan en algunos FM-1.
    static final String[] REFUSED_REGIONS = {
        "bffba8a55b919106f7c9d9afa283892eeea3fbf7f39ce74748386532144a428b",  // JIANT BYTE v1.4 (9424aaa)
        "367993f1734a519a863473088a922845dd4c0a5fc504e1e6bec4bca46b4d90ee",  // JIANT BYTE v1.4.1
    };

    // Bancos conocidos por el sha256 de su región.
    static final String[][] KNOWN_REGIONS = {
        {"47dba29901e04bb18e3f158cb1271f2cbb77e251b9c77690af7dbabe7ef1d316", "JIANT BYTE v1.2.1"},
        {"bffba8a55b919106f7c9d9afa283892eeea3fbf7f39ce74748386532144a428b", "JIANT BYTE v1.4 (9424aaa)"},
        {"367993f1734a519a863473088a922845dd4c0a5fc504e1e6bec4bca46b4d90ee", "JIANT BYTE v1.4.1"},
        {"ea8ab624059a4f4e89edbd054614e9aee6b4c8a37deef2be55e249692a5b55c5", "JIANT FM V10.8.82"},
        {"6edf3c37fb5bbbc33607c89375ee024d5477c17914d72221c8c68e58a8255686", "M-VAVE V15 oficial"},
    };

    /**
     * Returns 64 lowercase hex characters; the catch fires only if SHA-256 is unavailable, and
     * Java requires every platform to provide it.
     */
    public static String sha256(byte[] d) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(d);
            StringBuilder s = new StringBuilder();
            // Masking with 0xff keeps a negative byte such as -128 formatting as "80".
            for (byte b : h) s.append(String.format("%02x", b & 0xff));
            return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static final class Parsed {
        public byte[] flash;
        public byte[] bt;           // bt.bin o null
        public String identity;     // identidad del paquete
        public boolean c2;
    }

    public static final class Refused extends Exception {
        public Refused(String m) { super(m); }
    }

    public final String name, source, identity, pkgSha256;

    /** true si el sha256 se verificó contra uno esperado. */
    public final boolean hashPublished;
    /**
     * Always exactly FW_LEN bytes, because load requires flash.bin to be FW_END bytes long.
     */
    public final byte[] region;     // [0x4000..0x93000)
    public final String regionSha256;
    public final byte[] bt;
    public final boolean hasC2;
    /**
     * Always at least 0 here, because parseHead reports ok only after decoding a key.
     */
    public final int chipKey;       // llave del paquete (isd_config.ini)

    private Image(String name, String source, Parsed p, String pkgSha,
                  boolean published, byte[] region, int key) {
        this.name = name; this.source = source; this.identity = p.identity;
        this.pkgSha256 = pkgSha; this.hashPublished = published;
        this.region = region; this.regionSha256 = sha256(region);
        this.bt = p.bt; this.hasC2 = p.c2; this.chipKey = key;
    }

    /** CRC16 del UFW (init 0). */
    static int crc16(byte[] d, int off, int len) {
        return Uboot.crc16(d, off, len, 0);
    }

    /** Cifrado JL del header UFW: XOR con key 0xffff + polinomio 0x1021.
     *  Simétrico. */
    static byte[] jlEnc(byte[] src, int off, int len) {
        // copyOfRange leaves the source untouched and pads with zeros if off + len runs past the
        // array.
        byte[] out = Arrays.copyOfRange(src, off, off + len);
        int k = 0xffff;
        for (int i = 0; i < out.length; i++) {
            out[i] ^= (byte) k;
            // The register shifts left and is XORed with 0x1021 when bit 15 was set: 0xffff
            // becomes 0xefdf, so byte 0 is XORed with 0xff and byte 1 with 0xdf.
            k = (((k << 1) ^ ((k & 0x8000) != 0 ? 0x1021 : 0)) & 0xffff);
        }
        return out;
    }

    static int u16(byte[] p, int o) { return (p[o] & 0xff) | ((p[o + 1] & 0xff) << 8); }
    /**
     * Both are little-endian; u32 can come out negative, so callers mask it with 0xffffffffL
     * before using it as an offset.
     */
    static int u32(byte[] p, int o) { return u16(p, o) | (u16(p, o + 2) << 16); }

    /**
     * Brute-force scan; an empty needle matches at index 0.
     */
    private static boolean contains(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }

    /** wl82loader.bin verificado por tamaño y sha256. */
    public static void checkLoader(byte[] loader) throws Refused {
        // The || short-circuits, so a wrong size skips hashing.
        if (loader.length != Uboot.LOADER_SIZE
            || !sha256(loader).equals(LOADER_SHA256))
            throw new Refused("wl82loader.bin dañado (sha256)");
    }

    /** Valida y prepara un paquete. Si se informa expectedSha, se exige
     *  ANTES de parsear. */
    public static Image load(byte[] pkg, String name, String source, String expectedSha)
            throws Refused {
        // Hashed over the raw bytes as downloaded, before de-interleaving.
        String sha = sha256(pkg);
        if (expectedSha != null && !sha.equalsIgnoreCase(expectedSha))
            throw new Refused(name + ": sha256 " + sha.substring(0, 12)
                    + "… no es el publicado " + expectedSha.substring(0, 12) + "…");
        Parsed p = parse(pkg);
        // The identity comes from the interleaved bytes, not from the package header.
        if (!p.identity.matches("FM-1_9\\d\\d"))
            throw new Refused(name + ": identidad " + p.identity + " (no es JIANT, FM-1_9xx)");
        // Searched in the raw package, so the marker may sit anywhere, including the interleaved
        // area.
        if (!contains(pkg, "FELUCCA-LOADER-1".getBytes(StandardCharsets.US_ASCII)))
            throw new Refused(name + ": paquete sin el loader de JIANT");
        if (p.flash.length != FW_END)
            throw new Refused(name + ": flash.bin no mide 0x93000 (otra distribución de la flash)");
        byte[] region = Arrays.copyOfRange(p.flash, FW_START, FW_END);
        boolean blank = true;
        // A region made up only of 0x00 and 0xff bytes, in any mix, counts as blank.
        for (byte b : region) if (b != (byte) 0xff && b != 0) { blank = false; break; }
        if (blank)
            throw new Refused(name + ": la zona del firmware está vacía");
        String rs = sha256(region);
        // Retired banks are rejected before the flash header is parsed.
        for (String bad : REFUSED_REGIONS)
            if (bad.equals(rs))
                throw new Refused(name + ": versión retirada (no arranca en algunos FM-1); elegí otra");
        // La cabecera de flash debe ser válida y la app empezar en 0x4000.
        Head h = parseHead(Arrays.copyOfRange(p.flash, 0, FW_START));
        if (!h.ok) throw new Refused(name + ": cabecera del paquete: " + h.error);
        if (h.appDir != FW_START)
            throw new Refused(name + ": la app del paquete no empieza en 0x4000");
        if (p.bt != null) {
            // bt.bin must be longer than 32 bytes and at most 0x12000 bytes.
            if (p.bt.length <= 32 || p.bt.length > BT_HI - BT_LO)
                throw new Refused(name + ": bt.bin de tamaño inválido");
            if (u32(p.bt, 0) != BT_MAGIC)
                throw new Refused(name + ": bt.bin sin la marca JBT1");
        }
        // By this point a non-null expectedSha has already matched, so hashPublished means the
        // hash was verified.
        return new Image(name, source, p, sha, expectedSha != null, region, h.chipKey);
    }

    /** Parser del paquete UFW. */
    public static Parsed parse(byte[] pkg) throws Refused {
        // Fewer than 1984 bytes is refused before any indexing.
        if (pkg.length < 0x7C0) throw new Refused("paquete demasiado corto");
        // la identidad va intercalada cada 48 bytes en los primeros 960
        ByteArrayOutputStream img = new ByteArrayOutputStream(pkg.length);
        StringBuilder id = new StringBuilder();
        // Each of the first 20 blocks of 0x30 bytes gives 0x2f bytes to the image and its last
        // byte to the identity; 0x7d is skipped, and otherwise block index + 1 is subtracted, so
        // 0x42 in block 0 becomes 'A'.
        for (int i = 0; i < 20; i++) {
            img.write(pkg, i * 0x30, 0x2f);
            int m = pkg[i * 0x30 + 0x2f] & 0xff;
            if (m != 0x7d) id.append((char) ((m - i - 1) & 0xff));
        }
        // The image is 20 bytes shorter than the package, and every entry offset below is an image
        // offset.
        img.write(pkg, 0x3C0, pkg.length - 0x3C0);
        byte[] image = img.toByteArray();

        // The decrypted header holds its own CRC over bytes 2..0x3f at offset 0, the CRC of the
        // entry table at offset 2 and the entry count at offset 8.
        byte[] hdr = jlEnc(image, 0, 0x40);
        if (crc16(hdr, 2, 0x3e) != u16(hdr, 0))
            throw new Refused("paquete: CRC de la cabecera UFW");
        int nent = u16(hdr, 8);
        if (nent == 0 || nent > 11)
            throw new Refused("paquete: " + nent + " entradas");
        // This CRC is taken over the still-encrypted table bytes.
        if (crc16(image, 0x40, nent * 0x50) != u16(hdr, 2))
            throw new Refused("paquete: CRC de las entradas");
        Parsed p = new Parsed(); p.identity = id.toString();
        for (int i = 0; i < nent; i++) {
            byte[] e = jlEnc(image, 0x40 + i * 0x50, 0x50);
            int type = u16(e, 0);
            // Offset and size are read as unsigned, and their sum is computed as a long so it
            // cannot overflow int.
            long o = u32(e, 8) & 0xffffffffL, n = u32(e, 12) & 0xffffffffL;
            if (o + n > image.length)
                throw new Refused("paquete: una entrada se sale del archivo");
            if (crc16(image, (int) o, (int) n) != u16(e, 4))
                throw new Refused("paquete: CRC de la entrada " + type);
            byte[] data = Arrays.copyOfRange(image, (int) o, (int) (o + n));
            // If a type appears twice, the later entry wins; unknown types are ignored.
            if (type == 0) p.flash = data;       // flash.bin
            if (type == 0xc8) p.bt = data;       // bt.bin
            if (type == 0xc9) p.c2 = true;       // loader C2
        }
        if (p.flash == null) throw new Refused("paquete sin flash.bin");
        return p;
    }

    /** Decodifica la llave del chip del registro de isd_config.ini. */
    static int chipkeyDecode(byte[] d, int o) {
        // Over the 32 bytes at o, the first 16 are summed modulo 256 to give a threshold, clamped
        // to 0xaa at 0xe0 and above and to 0x55 at 0x10 and below; bit i is set when byte 16+i XOR
        // byte 15-i is below the threshold, giving a 16-bit key.
        int sum = 0;
        for (int i = 0; i < 16; i++) sum += d[o + i] & 0xff;
        sum &= 0xff;
        sum = sum >= 0xe0 ? 0xaa : (sum <= 0x10 ? 0x55 : sum);
        int k = 0;
        for (int i = 0; i < 16; i++)
            if ((((d[o + 16 + i] ^ d[o + 15 - i]) & 0xff) < sum)) k |= 1 << i;
        return k;
    }

    /** Cabecera de flash: registros cifrados de 32 B; isd_config.ini lleva
     *  la llave y app_dir_head indica dónde empieza la app. */
    public static final class Head {
        public boolean ok;
        public String error = "";
        public int chipKey = -1;
        public long appDir = -1;
        public final java.util.List<String> entries = new java.util.ArrayList<>();
    }

    public static Head parseHead(byte[] head) {
        Head h = new Head();
        if (head.length < FW_START) { h.error = "cabecera corta"; return h; }
        // Record 0 is the flash header; each record keeps a CRC of its bytes 2..31 in its first
        // two bytes.
        byte[] fh = jlEnc(head, 0, 32);
        if (crc16(fh, 2, 30) != u16(fh, 0)) {
            h.error = "CRC de la cabecera de flash no coincide";
            return h;
        }
        int off = 32, n = 0;
        // The loop reads at most 65 records after the header and stops earlier at the 0x4000
        // boundary.
        while (off + 32 <= FW_START && n <= 64) {
            byte[] e = jlEnc(head, off, 32);
            if (crc16(e, 2, 30) != u16(e, 0)) {
                h.error = String.format("CRC de la entrada en %04X", off);
                return h;
            }
            // Each record holds a u32 offset at 4, a length byte at 12, a u16 index at 14 and a
            // name of up to 16 bytes at 16, ending at a NUL or at byte 32.
            long o = u32(e, 4) & 0xffffffffL;
            int len = e[12] & 0xff, index = u16(e, 14);
            int z = 16; while (z < 32 && e[z] != 0) z++;
            String name = new String(e, 16, z - 16, StandardCharsets.ISO_8859_1);
            h.entries.add(String.format("%s @%06X", name, o));
            // The config data is read unencrypted from the head at o: 32 bytes followed by a u16
            // CRC, so o + 34 must fit; a later matching record overwrites the key.
            if (name.equals("isd_config.ini") && o + 34 <= head.length
                    && crc16(head, (int) o, 32) == u16(head, (int) o + 32))
                h.chipKey = chipkeyDecode(head, (int) o);
            // Only the first app_dir_head record with length 0x81 is kept.
            if (len == 0x81 && name.equals("app_dir_head") && h.appDir < 0)
                h.appDir = o;
            // The terminating record has already been processed above, so it can itself supply the
            // key or the app start.
            if (index != 0) { // terminador (index ≠ 0)
                if (h.chipKey < 0) {
                    h.error = "isd_config.ini no encontrado o dañado";
                    return h;
                }
                if (h.appDir < 0) {
                    h.error = "app_dir_head no encontrado";
                    return h;
                }
                h.ok = true;
                return h;
            }
            off += 32; n++;
        }
        // Reached when 65 records pass with no terminator or the records run into the 0x4000
        // boundary.
        h.error = "lista de entradas sin final";
        return h;
    }

    /** Nombre conocido de un banco, o null. */
    static String regionName(String sha) {
        for (String[] k : KNOWN_REGIONS) if (k[0].equals(sha)) return k[1];
        return null;
    }
}

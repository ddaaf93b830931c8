/*
 * STAND-IN, not part of the app: the two firmware sites (byte.firmware.example and
 * fm.firmware.example), served by one HTTPS server on 127.0.0.1:443 that tells them apart by the
 * Host header. The JVM finds both names through -Djdk.net.hosts.file=stubs/hosts and trusts the
 * certificate through -Djavax.net.ssl.trustStore (the keystore the build makes with keytool).
 * It also writes the UFW packages it serves, as the inverse of Image.parse.
 */
package fm.jiant.rescue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Sites {
    private Sites() {}

    public static final int KEY = Uboot.CHIP_KEY, OTHER_KEY = 0x1234;
    public static final String IDENTITY = "FM-1_901";
    public static final String BYTE_PKG = Catalog.BYTE_SITE + "firmware/JIANT-B1T3-v1.3.0-5e1f2a0.fwsc";

    /** Everything the sites serve, by URL. */
    static final Map<String, byte[]> FILES = new HashMap<>();
    private static HttpsServer server;

    static {
        byte[] byte130 = ufw(IDENTITY, flash(KEY, 1), bt(), true);
        FILES.put(BYTE_PKG, byte130);
        FILES.put(Catalog.BYTE_SITE + "firmware/JIANT-B1T3-v1.3.1.fwsc", ufw(IDENTITY, flash(KEY, 4), null, true));
        FILES.put(Catalog.FM_SITE + "firmware/felucca-V10.9.1.fwsc", ufw(IDENTITY, flash(KEY, 2), null, true));
        FILES.put(Catalog.FM_SITE + "firmware/felucca-V11.0.0.fwsc", ufw(IDENTITY, flash(OTHER_KEY, 3), null, true));
        FILES.put(Catalog.BYTE_SITE + "firmware/versions.json", json(
                "{\"file\":\"JIANT-B1T3-v1.3.0-5e1f2a0.fwsc\",\"version\":\"byte v1.3.0\",\"status\":\"public\","
                + "\"sha256\":\"" + Image.sha256(byte130) + "\"},"
                + "{\"file\":\"JIANT-B1T3-v1.3.1.fwsc\",\"version\":\"byte v1.3.1\",\"status\":\"public\"},"
                + "{\"file\":\"JIANT-B1T3-v1.5.0.fwsc\",\"version\":\"byte v1.5.0\",\"status\":\"beta\","
                + "\"sha256\":\"" + Image.sha256(byte130) + "\"}"));
        FILES.put(Catalog.FM_SITE + "firmware/versions.json", json(
                "{\"file\":\"felucca-V10.9.1.fwsc\",\"version\":\"FM V10.9.1\"},"
                + "{\"file\":\"felucca-V11.0.0.fwsc\",\"version\":\"FM V11.0.0\",\"status\":\"public\"},"
                + "{\"file\":\"../felucca-V9.fwsc\",\"version\":\"FM V9\"}"));
    }

    private static byte[] json(String objects) {
        return ("[" + objects + "]").getBytes(StandardCharsets.UTF_8);
    }

    /** Starts the server once; a copy of this class in another class loader may already hold the port. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create();
        try {
            s.bind(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;     // the same files are already served
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", x -> {
            String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            byte[] body = FILES.get("https://" + host + x.getRequestURI().getPath());
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = x.getResponseBody()) { if (body != null) out.write(body); }
        });
        s.start();
        server = s;
    }

    // ---------- packages ----------------------------------------------------

    /** A flash.bin of 0x93000 bytes: boot header for key, then a firmware zone with no blank sector. */
    public static byte[] flash(int key, long seed) {
        byte[] f = new byte[Image.FW_END];
        new Random(seed).nextBytes(f);
        System.arraycopy(head(key, Image.FW_START), 0, f, 0, Image.FW_START);
        return f;
    }

    /** A bt.bin: the JBT1 mark and a little more than one sector. */
    public static byte[] bt() {
        byte[] b = new byte[0x1800];
        new Random(7).nextBytes(b);
        System.arraycopy("JBT1".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 4);
        return b;
    }

    /** Boot header 0x0000-0x3FFF: flash header, isd_config.ini with the key, app_dir_head at appDir. */
    public static byte[] head(int key, int appDir) {
        byte[] h = new byte[Image.FW_START];
        Arrays.fill(h, (byte) 0xFF);
        record(h, 0, 0, 0, 0, "");
        record(h, 32, 0x1000, 0x20, 0, "isd_config.ini");
        record(h, 64, appDir, 0x81, 1, "app_dir_head");
        // byte sum 0x80; bit i set where byte 16+i XOR byte 15-i is below it
        for (int i = 0; i < 16; i++) {
            h[0x1000 + i] = 8;
            h[0x1010 + i] = (byte) (8 ^ ((key >> i & 1) != 0 ? 0 : 0xFF));
        }
        le16(h, 0x1020, Uboot.crc16(h, 0x1000, 32, 0));
        return h;
    }

    private static void record(byte[] h, int at, int o, int len, int index, String name) {
        byte[] e = new byte[32];
        le32(e, 4, o);
        e[12] = (byte) len;
        le16(e, 14, index);
        byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(n, 0, e, 16, n.length);
        le16(e, 0, Uboot.crc16(e, 2, 30, 0));
        System.arraycopy(Image.jlEnc(e, 0, 32), 0, h, at, 32);
    }

    /** A UFW package: flash.bin (type 0) and bt.bin (type 0xC8) if given, the loader mark if asked. */
    public static byte[] ufw(String identity, byte[] flash, byte[] bt, boolean mark) {
        byte[][] data = bt == null ? new byte[][]{flash} : new byte[][]{flash, bt};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] table = new byte[data.length * 0x50];
        int off = 0x40 + table.length;
        for (int i = 0; i < data.length; i++) {
            byte[] e = new byte[0x50];
            le16(e, 0, i == 0 ? 0 : 0xC8);
            le16(e, 4, Uboot.crc16(data[i], 0, data[i].length, 0));
            le32(e, 8, off);
            le32(e, 12, data[i].length);
            System.arraycopy(Image.jlEnc(e, 0, 0x50), 0, table, i * 0x50, 0x50);
            body.writeBytes(data[i]);
            off += data[i].length;
        }
        if (mark) body.writeBytes("FELUCCA-LOADER-1".getBytes(StandardCharsets.US_ASCII));
        byte[] hdr = new byte[0x40];
        le16(hdr, 8, data.length);
        le16(hdr, 2, Uboot.crc16(table, 0, table.length, 0));
        le16(hdr, 0, Uboot.crc16(hdr, 2, 0x3E, 0));
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        image.writeBytes(Image.jlEnc(hdr, 0, 0x40));
        image.writeBytes(table);
        image.writeBytes(body.toByteArray());
        byte[] img = image.toByteArray();
        // 20 blocks of 0x2F bytes, each followed by one identity marker
        byte[] pkg = new byte[img.length + 20];
        for (int i = 0; i < 20; i++) {
            System.arraycopy(img, i * 0x2F, pkg, i * 0x30, 0x2F);
            pkg[i * 0x30 + 0x2F] = (byte) (i < identity.length() ? identity.charAt(i) + i + 1 : 0x7D);
        }
        System.arraycopy(img, 20 * 0x2F, pkg, 0x3C0, img.length - 20 * 0x2F);
        return pkg;
    }

    static void le16(byte[] p, int o, int v) { p[o] = (byte) v; p[o + 1] = (byte) (v >> 8); }
    static void le32(byte[] p, int o, int v) { le16(p, o, v); le16(p, o + 2, v >> 16); }
}

/*
 * Downloads each of the two sites' firmware/versions.json, filters it into a bounded list of
 * entries, and later downloads one chosen entry and has Image.load verify it. list() calls the
 * caller's Fetcher once per site and scans the JSON with objects(). It keeps only entries with a
 * valid file name, a public or absent status and, for BYTE_SITE, a 64-digit hex sha256. A failure
 * at one site is logged and the other site is still read. fetch() checks the URL prefix again,
 * caps the size and passes the entry's sha256, which is null for FM_SITE entries, so those rely
 * only on the package checks.
 */
package fm.jiant.rescue;

import java.io.IOException;

/** Lista de UFW publicados (versions.json) en los dos sitios. Solo se
 *  aceptan imágenes de esos sitios y, en JIANT BYTE, se exige sha256
 *  publicado. */
public final class Catalog {
    private Catalog() {}

    /**
     * All network access goes through this caller-supplied hook; list catches its IOException per
     * site, while fetch lets it propagate.
     */
    public interface Fetcher { byte[] get(String url) throws IOException; }

    public static final String BYTE_SITE = "https://byte.firmware.example/";
    public static final String FM_SITE = "https://fm.firmware.example/";
    /**
     * Counts only accepted entries; skipped ones do not use up the cap.
     */
    static final int MAX_PER_SITE = 8;
    static final int MAX_PKG = 2 * 1024 * 1024;
    /**
     * No slash is allowed, so the name stays a single path segment after firmware/; for example
     * "fw-2.0.fwsc" passes and "a/b.fwsc" fails.
     */
    static final java.util.regex.Pattern FILE =
            java.util.regex.Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,80}\\.fwsc");
    /**
     * Lowercase only, so an uppercase digest is skipped here even though Image.load compares
     * digests case-insensitively.
     */
    static final java.util.regex.Pattern SHA =
            java.util.regex.Pattern.compile("[0-9a-f]{64}");

    /** Escáner mínimo de objetos {clave:"valor"} de un array JSON plano. */
    static java.util.List<java.util.Map<String, String>> objects(String json) {
        java.util.List<java.util.Map<String, String>> out = new java.util.ArrayList<>();
        // Matches only brace pairs with no braces inside, so in {"a":{"b":"c"}} only {"b":"c"}
        // becomes a map.
        java.util.regex.Matcher o = java.util.regex.Pattern
                .compile("\\{([^{}]*)\\}").matcher(json);
        while (o.find()) {
            java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
            // Only string values are captured; numbers and booleans are ignored, escapes are kept
            // raw, and a repeated key keeps its last value.
            java.util.regex.Matcher kv = java.util.regex.Pattern
                    .compile("\"([A-Za-z0-9_]+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                    .matcher(o.group(1));
            while (kv.find()) m.put(kv.group(1), kv.group(2));
            out.add(m);
        }
        return out;
    }

    /** Una entrada del catálogo. */
    public static final class Entry {
        public final String firmware, version, url, sha256;
        public Entry(String firmware, String version, String url, String sha256) {
            this.firmware = firmware; this.version = version; this.url = url; this.sha256 = sha256;
        }
        /** Nombre para mostrar (sin duplicar la marca). */
        public String name() {
            // Drops one leading "BYTE " or "FM " in any case, so firmware "X" with version "fm
            // 2.0" shows as "X 2.0".
            return firmware + " " + version.replaceFirst("^(?i)(BYTE|FM) ", "");
        }
    }

    /** Lee ambos versions.json y devuelve todo el catálogo. */
    public static java.util.List<Entry> list(Fetcher f, Uboot.Log log) {
        java.util.List<Entry> out = new java.util.ArrayList<>();
        String[][] sites = {{"JIANT BYTE", BYTE_SITE}, {"JIANT FM", FM_SITE}};
        for (String[] site : sites) {
            try {
                byte[] json = f.get(site[1] + "firmware/versions.json");
                int count = 0;
                for (java.util.Map<String, String> m : objects(
                        new String(json, java.nio.charset.StandardCharsets.UTF_8))) {
                    String file = m.get("file");
                    String ver = m.get("version");
                    String st = m.get("status");
                    String sha = m.get("sha256");
                    // Skipped silently, with no log line, unlike a missing hash.
                    if (file == null || ver == null || !FILE.matcher(file).matches()) continue;
                    // A missing or empty status counts as public.
                    if (st != null && !st.isEmpty() && !st.equals("public")) continue;
                    boolean isByte = site[1].equals(BYTE_SITE);
                    if (isByte && (sha == null || !SHA.matcher(sha).matches())) {
                        log.log(site[0] + " " + ver + ": sin sha256 publicado, se omite");
                        continue;
                    }
                    // Every character outside printable ASCII becomes '?', so "v1.2é" becomes
                    // "v1.2?"; the URL is built from the site base, so it always passes fetch's
                    // prefix check.
                    out.add(new Entry(site[0], ver.replaceAll("[^\\x20-\\x7E]", "?"),
                            site[1] + "firmware/" + file, isByte ? sha : null));
                    count++;
                    if (count >= MAX_PER_SITE) break;
                }
                log.log(site[0] + ": " + count + " versiones publicadas");
            } catch (IOException e) {
                log.log(site[0] + ": no se pudo bajar la lista (" + e.getMessage() + ")");
            }
        }
        return out;
    }

    /** Baja un paquete de la lista verificado por Image.load(). */
    public static Image fetch(Fetcher f, Entry e) throws IOException, Image.Refused {
        // Entry is publicly constructible with any url, so the prefix is checked again here rather
        // than trusted from list.
        if (!e.url.startsWith(BYTE_SITE + "firmware/")
                && !e.url.startsWith(FM_SITE + "firmware/"))
            throw new Image.Refused("dirección no permitida: " + e.url);
        byte[] pkg = f.get(e.url);
        // The Fetcher has already returned the whole body; this only bounds what reaches
        // Image.load.
        if (pkg.length > MAX_PKG) throw new Image.Refused("paquete demasiado grande");
        return Image.load(pkg, e.name(), e.url, e.sha256);
    }

}

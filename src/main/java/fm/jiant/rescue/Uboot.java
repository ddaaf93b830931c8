package fm.jiant.rescue;

import java.io.IOException;
import java.util.Arrays;

/**
 * Órdenes de bajo nivel de JieLi sobre el almacenamiento masivo del FM-1 en modo
 * U-Boot: cada orden va en el CDB de un CBW (bytes 0-1 el código en big-endian,
 * luego los argumentos y el resto a 0xFF), con fase de datos y CSW.
 *
 * Solo se borra y graba dentro de dos zonas: la de datos [WRITE_MIN, WRITE_END)
 * y la de BT [0x0EA000, 0x0FC000), siempre en sectores enteros.
 */
public final class Uboot {

    /**
     * These are the little-endian words "USBC" and "USBS" that open every CBW and CSW.
     */
    static final int CBW_SIG = 0x43425355;
    static final int CSW_SIG = 0x53425355;
    static final int CMD_ERASE_SECTOR = 0xFB01;
    static final int CMD_WRITE_FLASH = 0xFB04;
    static final int CMD_WRITE_MEMORY = 0xFB06;
    static final int CMD_JUMP = 0xFB08;
    static final int CMD_READ_KEY = 0xFC09;
    static final int CMD_GET_ONLINE_DEVICE = 0xFC0A;
    static final int CMD_GET_USB_BUFF_SIZE = 0xFC14;
    static final int CMD_READ_FLASH = 0xFD05;
    static final int T_CMD = 5000;
    static final int T_ERASE = 10000;

    /**Valores esperados de info() en el FM-1.*/
    public static final int CHIP_KEY = 0x980F;
    public static final int FLASH_ID = 0x856014;
    /**Otro ID de flash conocido.*/
    public static final int FLASH_ID_ALT = 0xB36014;
    /**Tamaño de la flash SPI de este ejemplar.*/
    public static final int FLASH_SIZE = 1048576;
    public static final int IO_SIZE = 512;
    static final int LOADER_ADDR = 0x1C02000;
    static final int LOADER_ARG = 0x01;
    public  static final int LOADER_SIZE = 24064;
    public  static final int SECTOR = 4096;     //el sector de borrado de la flash SPI
    /**Zona de datos grabable: [WRITE_MIN, WRITE_END).*/
    public static final int WRITE_MIN = 0x004000;
    public static final int WRITE_END = 0x093000; //exclusivo (zona de datos)

    private final Transport t;
    private final Log log;

    private int tag = 1;
    private boolean loaderRunning;
    /**Bytes por lectura del loader (según GET_USB_BUFF_SIZE, múltiplo de 512,
     * hasta READ_MAX); el mínimo es 512.*/
    private int readChunk = IO_SIZE;
    private final byte[] resp = new byte[16];
    /**Transcripción de los CDB en hex, para localizar el punto exacto de un
     * fallo. null = desactivada.*/
    public StringBuilder transcript;
    /**Hora del último comando; keepalive() solo actúa tras un segundo sin
     * comandos.*/
    private volatile long lastCmdMs;

    public interface Transport {
        int  bulkIn(byte[] buf, int off, int len, int timeoutMs);
        int  bulkOut(byte[] buf, int len, int timeoutMs);
        boolean clearHalt(boolean in);
        boolean massStorageReset();
        boolean resetToggles();
        int  maxPacketIn();
    }

    public interface Log {
        void log(String line);
    }

    public Uboot(Transport t, Log log) {
        this.t = t;
        this.log = log;
    }

    /**CRC-16 CCITT (poly 0x1021) continuando desde crc.*/
    public static int crc16(byte[] d, int off, int len, int crc) {
        for (int i = off; i < off + len; i++) {
            crc ^= (d[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) crc = (crc & 0x8000) != 0
                ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return crc;
    }

    /**Clave de crcCipher.*/
    private static final byte[] MAGIC = new byte[0x10];

    /**XOR de cada byte con un CRC-16 encadenado sobre MAGIC; descifra la clave
     * del chip.*/
    public static void crcCipher(byte[] buf, int off, int len) {
        // The starting state is the CRC of two 0xFF bytes seeded with 0xFFFF, so it is the same on
        // every call.
        int crc = crc16(new byte[]{(byte) 0xFF, (byte) 0xFF}, 0, 2, 0xFFFF);
        for (int i = 0; i < len; i++) {
            // The key index wraps every 16 bytes, and only the low byte of the running CRC is
            // XORed in. The keystream depends only on the position, so applying the cipher twice
            // restores the input.
            crc = crc16(MAGIC, i & 0xF, 1, crc);
            buf[off + i] ^= (byte) crc;
        }
    }

    private static void le32(byte[] p, int o, int v) {
        p[o] = (byte) v; p[o + 1] = (byte) (v >> 8); p[o + 2] = (byte) (v >> 16); p[o + 3] = (byte) (v >> 24);
    }
    private static int rd32le(byte[] p, int o) {
        return (p[o] & 0xFF) | ((p[o + 1] & 0xFF) << 8) | ((p[o + 2] & 0xFF) << 16) | ((p[o + 3] & 0xFF) << 24);
    }

    static void be32(byte[] p, int o, int v) {
        p[o] = (byte) (v >> 24); p[o + 1] = (byte) (v >> 16); p[o + 2] = (byte) (v >> 8); p[o + 3] = (byte) v;
    }

    /**Lee hasta len bytes: -1 solo si no llegó nada; en cuanto se recibe algo
     * se devuelve lo recibido.*/
    private int readIn(byte[] buf, int len, int timeout) {
        int got = 0;
        int mps = Math.max(1, t.maxPacketIn());
        // Stops on a negative result, on an empty or short packet, or once len bytes have arrived.
        // With 64-byte packets, a 100-byte reply ends after a single read.
        while (got < len) {
            int n = t.bulkIn(buf, got, len - got, timeout);
            // A failure after partial data returns the partial count, so callers see a short read
            // instead of -1.
            if (n < 0) return got == 0 ? -1 : got;
            got += n;
            //un paquete corto o vacío cierra la fase de datos
            if (n == 0 || (n % mps) != 0) break;
        }
        return got;
    }

    /**Lee un CSW de 13 bytes; si falla, limpia el HALT del IN y reintenta una
     * vez. true si llegó.*/
    private boolean readCsw(byte[] csw, int timeout) {
        // Only exactly 13 bytes count. The IN halt is cleared before the single retry because the
        // device may have stalled IN ahead of the status.
        if (t.bulkIn(csw, 0, 13, timeout) == 13) return true;
        t.clearHalt(true);
        return t.bulkIn(csw, 0, 13, timeout) == 13;
    }

    /**El "controller reset" canónico de almacenamiento masivo: se pide el reset
     * al periférico y se limpian ambos endpoints.*/
    private void recover() {
        // The results are ignored, since every caller throws right afterwards.
        t.massStorageReset();
        t.clearHalt(true);
        t.clearHalt(false);
    }

    /**Una orden completa BOT: CBW, la fase de datos y el CSW con su tag.
     * Devuelve los bytes que se movieron en la fase de datos.*/
    int bot(byte[] cdb, boolean dataIn, byte[] data, int dlen, int timeout) throws UsbError {
        byte[] cbw = new byte[31];
        // Each command takes a fresh tag, and the CSW must echo it back.
        int tag = this.tag++;
        le32(cbw, 0, CBW_SIG);
        le32(cbw, 4, tag);
        // Transfer length is little-endian, flag bit 7 set means device-to-host, and the LUN is 0.
        le32(cbw, 8, dlen);
        cbw[12] = dataIn ? (byte) 0x80 : 0;
        cbw[13] = 0;
        cbw[14] = (byte) cdb.length;
        System.arraycopy(cdb, 0, cbw, 15, cdb.length);
        if (transcript != null) {
            transcript.append("CDB ").append(hex(cdb, 0, cdb.length))
                .append(dataIn ? " IN " : " OUT ").append(dlen);
            if (!dataIn && dlen > 0) {
                transcript.append(" data-crc16 ").append(
                    String.format("%04X", crc16(data, 0, dlen, 0)));
            }
            transcript.append('\n');
        }
        // Stamped before the CBW and again after the CSW, so keepalive measures idle time from the
        // end of the last completed command.
        lastCmdMs = System.currentTimeMillis();
        //si el CBW no sale se aborta en el acto
        if (t.bulkOut(cbw, 31, Math.min(timeout, T_CMD)) != 31) {
            recover();
            throw new UsbError("CBW no aceptado");
        }

        int moved = 0;
        if (dlen > 0) {
            if (dataIn) {
                moved = readIn(data, dlen, timeout);
                // A stalled or empty IN data phase is not fatal. The halt is cleared and the CSW
                // is still read, because it carries the outcome.
                if (moved < 0) { t.clearHalt(true); moved = 0; }
            } else {
                int n = t.bulkOut(data, dlen, timeout);
                // Partial OUT data leaves the device mid-command, so the link is reset before
                // throwing.
                if (n != dlen) { recover(); throw new UsbError("envío de datos falló (" + n + "/" + dlen + ")"); }
                moved = dlen;
            }
        }

        byte[] csw = new byte[13];
        if (!readCsw(csw, timeout)) { recover(); throw new UsbError("sin CSW"); }
        // A wrong signature or tag means host and device are out of step, so the link is reset.
        if (rd32le(csw, 0) != CSW_SIG || rd32le(csw, 4) != tag) {
            recover();
            throw new UsbError(String.format("CSW inválido sig=%08X tag=%d", rd32le(csw, 0), rd32le(csw, 4)));
        }
        // A non-zero status comes in a well-formed CSW, so the link is still in step and no reset
        // is done.
        if (csw[12] != 0) throw new UsbError("CSW estado " + (csw[12] & 0xFF) + " residuo " + rd32le(csw, 8));
        lastCmdMs = System.currentTimeMillis();
        return moved;
    }

    /**
     * This builds a 16-byte CDB: the code big-endian in bytes 0-1, nargs argument bytes from byte
     * 2, and the rest 0xFF. For example, cdb(0xFB01, addr, 4) gives FB 01, four address bytes,
     * then ten 0xFF. nargs must be at most 14, and args may be null only when nargs is 0.
     */
    static byte[] cdb(int cmd, byte[] args, int nargs) {
        byte[] c = new byte[16];
        Arrays.fill(c, (byte) 0xFF);
        c[0] = (byte) (cmd >> 8);
        c[1] = (byte) cmd;
        if (nargs > 0) System.arraycopy(args, 0, c, 2, nargs);
        return c;
    }

    /**Orden con respuesta de 16 bytes en resp; comprueba que la respuesta
     * refleje el código de la orden.
     */
    private void exec(int cmd, byte[] args, int nargs, int timeout) throws UsbError {
        // Zeroing first makes a short or missing reply fail the echo check instead of matching
        // stale bytes from the previous command, since every code here is non-zero.
        Arrays.fill(resp, (byte) 0);
        bot(cdb(cmd, args, nargs), true, resp, 16, timeout);
        int echo = (resp[0] & 0xFF) << 8 | (resp[1] & 0xFF);
        if (echo != cmd) throw new UsbError(
            String.format("orden %04X respondida como %04X", cmd, echo));
    }

    /**Vacía lo que quede pendiente en el endpoint IN (hasta 8 lecturas).*/
    private void drain(String when) {
        // Makes up to 8 reads of 512 bytes, 200 ms each, and logs at most 64 bytes of each.
        // "Nothing pending" is logged only when the very first read is empty.
        byte[] buf = new byte[IO_SIZE];
        for (int i = 0; i < 8; i++) {
            int n = t.bulkIn(buf, 0, buf.length, 200);
            if (n <= 0) { if (i == 0) log.log("drenaje " + when + ": nada pendiente (" + n + ")"); return; }
            log.log("drenaje " + when + ": " + n + " bytes pendientes: " + hex(buf, 0, Math.min(n, 64)));
        }
    }

    /**Recuperación completa: reset de almacenamiento masivo, limpieza de ambos
     * endpoints y SET_INTERFACE.*/
    private void fullRecovery(String why) {
        // The results are only logged and nothing throws, so probe always carries on.
        boolean reset = t.massStorageReset();
        boolean haltIn = t.clearHalt(true);
        boolean haltOut = t.clearHalt(false);
        boolean sif = t.resetToggles();
        log.log("recuperación (" + why + "): MS reset " + reset
            + ", clear halt IN " + haltIn + " OUT " + haltOut + ", SET_INTERFACE " + sif);
    }

    /**Sondeo inicial: drenaje + TEST UNIT READY hasta comprobar que el
     * periférico contesta órdenes BOT, con recuperación entre intentos.*/
    public void probe() throws UsbError {
        drain("inicial");
        fullRecovery("antes del primer comando");
        drain("tras la recuperación");
        // Each CBW is built by hand with a transfer length of 0 and a 6-byte all-zero CDB, so
        // there is no data phase.
        for (int attempt = 1; attempt <= 6; attempt++) {
            byte[] cbw = new byte[31];
            int tag = this.tag++;
            le32(cbw, 0, CBW_SIG);
            le32(cbw, 4, tag);
            cbw[14] = 6;   //CDB de 6 bytes a cero: TEST UNIT READY
            int on  = t.bulkOut(cbw, 31, 1500);
            byte[] csw = new byte[13];
            // -99 marks a read that was not attempted. No CSW is read if the CBW failed, and the
            // second read happens only after a failed first one.
            int cn = on == 31 ? t.bulkIn(csw, 0, 13, 1500) : -99;
            int cn2 = (cn == 13 || on != 31) ? -99 : t.bulkIn(csw, 0, 13, 1500);
            boolean ok = (cn == 13 || cn2 == 13) && rd32le(csw, 0) == CSW_SIG;
            log.log("TEST UNIT READY intento " + attempt + ": CBW " + on + ", CSW " + cn + "/" + cn2
                + (ok ? String.format(", tag %d (esperado %d), estado %d", rd32le(csw, 4), tag, csw[12]) : ""));
            // A valid CSW with another tag is treated as a leftover reply. It has now been
            // consumed, and the next attempt runs without recovery.
            if (ok && rd32le(csw, 4) == tag) return;
            if (!ok) {
                //recuperación completa en los intentos impares, solo clear halt en los pares
                if (attempt % 2 == 1) fullRecovery("intento " + attempt);
                else { t.clearHalt(true); t.clearHalt(false); }
                drain("intento " + attempt);
            }
        }
        throw new UsbError("el FM-1 no contesta comandos USB (sin CSW tras 6 intentos)");
    }

    /**INQUIRY estándar (0x12): fabricante/producto/revisión.*/
    public String[] inquiry() throws UsbError {
        byte[] d = new byte[36];
        int got = -1;
        UsbError last = null;
        //hasta cuatro intentos antes de rendirse
        for (int a = 1; a <= 4 && got < 0; a++) {
            try { got = bot(new byte[]{0x12, 0, 0, 0, 36, 0}, true, d, 36, 2000); }
            catch (UsbError e) { last = e; log.log("INQUIRY intento " + a + ": " + e.getMessage()); }
        }
        if (got < 0) throw last;
        // A short reply is not retried.
        if (got < 36) throw new UsbError("INQUIRY corto (" + got + " bytes)");
        // Vendor comes from bytes 8-15, product from 16-31 and revision from 32-35 of the standard
        // reply.
        return new String[]{ ascii(d, 8, 8), ascii(d, 16, 16), ascii(d, 32, 4) };
    }

    /**Texto ASCII imprimible ('?' en lo demás), sin espacios en los extremos.*/
    private static String ascii(byte[] d, int o, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = o; i < o + n; i++) {
            int v = d[i] & 0xFF;
            s.append(v >= 0x20 && v < 0x7F ? (char) v : '?');
        }
        return s.toString().trim();
    }

    public boolean loaderRunning() { return loaderRunning; }

    /**Da por arrancado un loader ya presente, sin subirlo, con el tamaño de
     * lectura indicado.*/
    void assumeLoader(int chunk) {
        this.loaderRunning = true;
        this.readChunk = chunk;
    }

    public int readChunk() { return readChunk; }

    /**Bytes máximos por lectura de flash.*/
    public static final int READ_MAX = 4096;

    /**Sube el loader a la RAM, lo arranca y consulta el tamaño máximo de
     * lectura.*/
    public void ensureLoader(byte[] loader) throws UsbError {
        // A running loader is never uploaded again.
        if (loaderRunning) return;
        if (loader.length != LOADER_SIZE) throw new UsbError("loader de tamaño incorrecto");
        log.log(String.format("Subiendo el loader de JieLi (%d bytes) a %08X", LOADER_SIZE, LOADER_ADDR));

        byte[] block = new byte[IO_SIZE];
        // 24064 = 47 × 512, so every block is full and reuses the shared buffer. The sized copy
        // would only serve a partial tail.
        for (int off = 0; off < LOADER_SIZE; off += IO_SIZE) {
            int n = Math.min(IO_SIZE, LOADER_SIZE - off);
            byte[] blk = (n == IO_SIZE) ? block : new byte[n];
            System.arraycopy(loader, off, blk, 0, n);
            byte[] hdr = new byte[9];
            // The header holds the big-endian RAM address, a big-endian 16-bit length, a zero
            // byte, then the block's CRC-16 low byte first. For example, the second block goes to
            // 0x1C02200 with length bytes 02 00.
            be32(hdr, 0, LOADER_ADDR + off);
            hdr[4] = (byte) (n >> 8);
            hdr[5] = (byte) n;
            hdr[6] = 0;
            int crc = crc16(blk, 0, n, 0);
            hdr[7] = (byte) crc;
            hdr[8] = (byte) (crc >> 8);
            bot(cdb(CMD_WRITE_MEMORY, hdr, 9), false, blk, n, T_CMD);
        }
        byte[] a = new byte[6];
        be32(a, 0, LOADER_ADDR);
        a[4] = 0;
        a[5] = (byte) LOADER_ARG;
        // The jump arguments are the big-endian entry address, a zero byte, then LOADER_ARG.
        exec(CMD_JUMP, a, 6, T_CMD);
        // This is set before the buffer-size query, so a failed query still leaves the loader
        // marked as running.
        loaderRunning = true;
        log.log("Loader en marcha");

        //tamaño del buffer USB del loader: fija readChunk (múltiplo de 512, hasta READ_MAX)
        try {
            exec(CMD_GET_USB_BUFF_SIZE, null, 0, T_CMD);
            long size = ((resp[2] & 0xFFL) << 24) | ((resp[3] & 0xFFL) << 16)
                | ((resp[4] & 0xFFL) << 8) | (resp[5] & 0xFFL);
            // For example, 3000 gives 2560 and 8192 gives 4096, while 300 gives 0 and leaves
            // readChunk unchanged.
            long avail = Math.min(size, READ_MAX);
            avail -= avail % IO_SIZE;   //múltiplo de 512; nunca por debajo
            if (avail >= IO_SIZE) readChunk = (int) avail;
            log.log("Buffer USB del loader: " + size + " bytes; lecturas de " + readChunk);
        } catch (UsbError e) {
            log.log("GET_USB_BUFF_SIZE no respondió (" + e.getMessage() + "): lecturas de 512");
        }
    }

    public static final class Info {
        public int chipKey;
        public int flashId;
        public int devType;
    }

    public Info info() throws UsbError {
        if (!loaderRunning) throw new UsbError("loader no está en marcha");
        Info i = new Info();
        byte[] a = new byte[4];
        be32(a, 0, 0x00AC6900);
        exec(CMD_READ_KEY, a, 4, T_CMD);
        //la clave cifrada va en resp[6-7]
        byte[] keyBytes = { resp[7], resp[6] };
        crcCipher(keyBytes, 0, 2);
        i.chipKey = (keyBytes[0] & 0xFF) | ((keyBytes[1] & 0xFF) << 8);

        exec(CMD_GET_ONLINE_DEVICE, null, 0, T_CMD);
        i.devType = resp[2] & 0xFF;
        // The flash ID is little-endian in resp[4..7].
        i.flashId = (resp[4] & 0xFF) | ((resp[5] & 0xFF) << 8)
                  | ((resp[6] & 0xFF) << 16) | ((resp[7] & 0xFF) << 24);
        return i;
    }

    /**Lee len bytes (READ_MAX como máximo) de flash[addr..addr+len) en buf+off.*/
    public void flashRead(int addr, int len, byte[] buf, int off) throws UsbError {
        // The length goes out as a 16-bit big-endian field, and READ_MAX (0x1000) fits in it.
        if (len <= 0 || len > READ_MAX) throw new UsbError("lectura de tamaño inválido");
        if (addr < 0 || addr + len > FLASH_SIZE) throw new UsbError("lectura fuera de la flash");
        if (!loaderRunning) throw new UsbError("loader no está en marcha");
        byte[] a = new byte[6];
        be32(a, 0, addr);
        a[4] = (byte) (len >> 8);
        a[5] = (byte) len;
        // Reads straight into buf when off is 0 and buf has room; otherwise it goes through a
        // temporary array and a copy.
        byte[] tmp = (off == 0 && buf.length >= len) ? buf : new byte[len];
        int got = bot(cdb(CMD_READ_FLASH, a, 6), true, tmp, len, T_CMD);
        // A short data phase with a good CSW is turned into an error here.
        if (got != len) throw new UsbError(String.format("lectura %06X+%d incompleta (%d)", addr, len, got));
        if (tmp != buf) System.arraycopy(tmp, 0, buf, off, len);
    }

    /**Lee un sector (4 KiB) en lecturas de readChunk bytes.*/
    public byte[] readSector(int addr) throws UsbError {
        byte[] sector = new byte[SECTOR];
        // The last read is trimmed. With readChunk 1536 the reads are 1536, 1536 and 1024 bytes.
        for (int off = 0; off < SECTOR; off += readChunk) {
            flashRead(addr + off, Math.min(readChunk, SECTOR - off), sector, off);
        }
        return sector;
    }

    /**Guardas de zona: inicio de sector dentro de la zona de datos o de la de
     * BT [0x0EA000, 0x0FC000).*/
    public static boolean writable(int addr) {
        // The data zone is 143 sectors, 0x004000 through 0x092000. The BT zone is 18 sectors,
        // 0x0EA000 through 0x0FB000.
        return addr >= WRITE_MIN && addr < WRITE_END && addr % SECTOR == 0;
    }

    public static boolean btWritable(int addr) {
        return addr >= Image.BT_LO && addr < Image.BT_HI && addr % SECTOR == 0;
    }

    public void eraseBtSector(int addr) throws UsbError {
        if (!btWritable(addr))
            throw new IllegalArgumentException(String.format("borrado en %06X rechazado", addr));
        erase(addr);
    }

    public void programBtSector(int addr, byte[] data) throws UsbError {
        if (!btWritable(addr))
            throw new IllegalArgumentException(String.format("escritura en %06X rechazada", addr));
        program(addr, data);
    }

    /**Borra un sector (4 KiB) de la zona de datos.*/
    public void eraseSector(int addr) throws UsbError {
        if (!writable(addr))
            throw new IllegalArgumentException(String.format("borrado en %06X rechazado", addr));
        erase(addr);
    }

    /**Borrado de un sector de cualquiera de las dos zonas.*/
    private void erase(int addr) throws UsbError {
        // Checked again here so the private helper rejects any address outside both zones. A bad
        // address throws IllegalArgumentException, while a missing loader throws UsbError.
        if (!writable(addr) && !btWritable(addr))
            throw new IllegalArgumentException(String.format("%06X fuera de las zonas permitidas", addr));
        if (!loaderRunning) throw new UsbError("loader no está en marcha");
        byte[] a = new byte[4];
        be32(a, 0, addr);
        // Erase gets 10000 ms, twice the time given to other commands.
        exec(CMD_ERASE_SECTOR, a, 4, T_ERASE);
    }

    /**Graba un sector (4 KiB) de la zona de datos.*/
    public void programSector(int addr, byte[] data) throws UsbError {
        if (!writable(addr))
            throw new IllegalArgumentException(String.format("escritura en %06X rechazada", addr));
        program(addr, data);
    }

    /**Grabado de un sector de cualquiera de las dos zonas, en bloques de 512.*/
    private void program(int addr, byte[] data) throws UsbError {
        if (!writable(addr) && !btWritable(addr))
            throw new IllegalArgumentException(String.format("%06X fuera de las zonas permitidas", addr));
        // The data must be exactly one sector, sent as 8 writes of 512 bytes to addr, addr+0x200,
        // …, addr+0xE00.
        if (data.length != SECTOR) throw new IllegalArgumentException("sector de tamaño incorrecto");
        if (!loaderRunning) throw new UsbError("loader no está en marcha");
        byte[] block = new byte[IO_SIZE];
        for (int off = 0; off < SECTOR; off += IO_SIZE) {
            System.arraycopy(data, off, block, 0, IO_SIZE);
            byte[] a = new byte[9];
            be32(a, 0, addr + off);
            // This uses the same header layout as the loader blocks, with length bytes 02 00
            // meaning 512.
            a[4] = 2;      //longitud 512, big-endian
            a[5] = 0;
            a[6] = 0;
            int crc = crc16(block, 0, IO_SIZE, 0);
            a[7] = (byte) crc;
            a[8] = (byte) (crc >> 8);
            bot(cdb(CMD_WRITE_FLASH, a, 9), false, block, IO_SIZE, T_CMD);
        }
    }

    /**Mantiene vivo el loader: manda GET_ONLINE_DEVICE si lleva un segundo sin
     * comandos.*/
    public void keepalive() throws UsbError {
        if  (!loaderRunning) return;
        // Sends nothing until 1000 ms have passed with no command.
        if (System.currentTimeMillis() - lastCmdMs < 1000) return;
        exec(CMD_GET_ONLINE_DEVICE, null, 0, T_CMD);
    }

    public static String hex(byte[] d, int o, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = o; i < o + n; i++) s.append(String.format("%02X", d[i] & 0xFF));
        return s.toString();
    }

    /**Error de transporte o respuesta inesperada del dispositivo.*/
    public static final class UsbError extends IOException {
        public UsbError(String m) { super(m); }
    }
}

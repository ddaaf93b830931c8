package fm.jiant.rescue;

/** Recursos: solo device_filter. */
public final class R {
    private R() {}
    public static final class xml {
        private xml() {}
        public static int device_filter = 0x7f010000;
    }
}

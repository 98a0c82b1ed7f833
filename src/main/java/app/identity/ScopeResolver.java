package app.identity;

public interface ScopeResolver {
    /**
     * Scope resolve results.
     */
    enum Scope {
        /**
         * Values combine as bit flags: COMBINED (0x3) is SDK (0x1) | GLOBAL (0x2), and NONE is 0.
         */
        NONE(0x0),
        SDK(0x1),
        GLOBAL(0x2),
        COMBINED(0x3);

        private final int value;

        Scope(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Resolves the scope for the given name.
     */
    Scope resolve(String str);
}

package app.async2;

/**
 * Holds a state that ZeroFlagTask puts back to 0.
 */
interface StateHolder {
    void setState(int state);
}

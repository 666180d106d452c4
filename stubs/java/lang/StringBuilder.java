package java.lang;

/**
 * Stand-in for compiling only: CLDC 1.1 has StringBuffer, but javac's string concatenation for
 * class version 52 calls StringBuilder, which the JVM under MicroEmulator provides at run time.
 * It is on the game's compile boot class path and never packaged.
 */
public final class StringBuilder {
    public StringBuilder() {}
    public StringBuilder(String s) {}
    public StringBuilder append(String s) { return this; }
    public StringBuilder append(Object o) { return this; }
    public StringBuilder append(char[] c) { return this; }
    public StringBuilder append(boolean b) { return this; }
    public StringBuilder append(char c) { return this; }
    public StringBuilder append(int i) { return this; }
    public StringBuilder append(long l) { return this; }
    public StringBuilder append(float f) { return this; }
    public StringBuilder append(double d) { return this; }
    /**
     * Null here and nothing is stored, unlike the real class.
     */
    public String toString() { return null; }
}

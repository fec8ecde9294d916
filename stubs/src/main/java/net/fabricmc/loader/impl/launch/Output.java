// Part of the Fabric-loader stand-in: the console's output, where everything the host shows is written.
package net.fabricmc.loader.impl.launch;

import java.io.PrintStream;

public final class Output {
    /** Where lines go; the test harness points this at a buffer. */
    public static volatile PrintStream out = System.out;

    private Output() {}

    /** A line for one receiver: `[console] text`, `[Alice] text`, `[Alice overlay] text`. */
    public static void print(String receiver, String text) {
        out.println("[" + receiver + "] " + text);
    }

    /** A line that is not addressed to anyone (sounds, host events). */
    public static void print(String line) {
        out.println(line);
    }
}

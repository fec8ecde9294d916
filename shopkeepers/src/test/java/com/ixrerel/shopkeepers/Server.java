package com.ixrerel.shopkeepers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.Harness;
import net.fabricmc.loader.impl.launch.Output;

/**
 * The mod started on the stand-in server as the launcher starts it (tests run with the loader's agent), fed console
 * lines; {@link #run} returns what those lines printed, colour codes left out.
 */
public final class Server implements AutoCloseable {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public final Harness harness;

    private Server(Path gameDir) {
        Output.out = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        harness = Harness.start(gameDir);
    }

    public static Server start(Path gameDir) {
        return new Server(gameDir);
    }

    /** Runs the lines in order and returns what they printed. */
    public String run(String... lines) {
        buffer.reset();
        for (String line : lines) harness.line(line);
        return buffer.toString(StandardCharsets.UTF_8).replaceAll("§.", "");
    }

    @Override
    public void close() {
        harness.stop();
        Output.out = System.out;
    }
}

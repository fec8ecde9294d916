// Part of the Fabric-loader stand-in: the dedicated server's main class; boots the server and reads console lines from standard input.
package net.fabricmc.loader.impl.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Launcher {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");

    private Launcher() {}

    /** Argument: the game directory (default `run`). Reads one line at a time until `stop` or the end of input. */
    public static void main(String[] args) throws IOException {
        Harness harness = Harness.start(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!harness.isStopped() && (line = in.readLine()) != null) {
            try {
                harness.line(line);
            } catch (RuntimeException e) {
                // Like a server's console: the error is logged and the server goes on.
                LOGGER.error("Line failed: {}", line, e);
            }
        }
        harness.stop();
    }
}

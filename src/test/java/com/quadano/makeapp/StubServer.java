/*
 * Runs a Python script as a child process over a new temporary folder and gives its base URL;
 * stop() kills the process and waits for it to end.
 */
package com.quadano.makeapp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

/** stubs/server.py on a free port of this machine, its files in a folder of its own. */
class StubServer {
    final File dir;
    final Process process;
    final String address;

    StubServer() throws IOException {
        dir = Files.createTempDirectory("stub-server").toFile();
        process = new ProcessBuilder("python3", "stubs/server.py", "0", dir.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String listening = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        address = "http://localhost:" + listening.split(" ")[1] + "/";
    }

    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}

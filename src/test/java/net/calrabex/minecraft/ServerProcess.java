/*
 * Launches a separate JVM running standin.StandInServer in a new temporary folder that holds the
 * plug-in jar from target and an optional config.yml. A daemon thread copies the child's merged
 * output into an Output, which the test thread polls with await and find. The constructor returns
 * once a line with "Done!" appears. stop, or close while the process still lives, types "stop" and
 * kills the process if it has not exited after 20 seconds.
 */
package net.calrabex.minecraft;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Test helper: a stand-in server process (stubs/) in a fresh folder, running the built plug-in jar
 * from its plugins/ folder, driven by typed console lines.
 */
final class ServerProcess implements AutoCloseable {
    /** Printed lines, from a server process or the stand-in backend. */
    static final class Output {
        private final String name;
        /**
         * Copy-on-write because the reader thread appends while the test thread streams over the
         * list.
         */
        private final List<String> lines = new CopyOnWriteArrayList<>();

        Output(String name) {
            this.name = name;
        }

        void add(String line) {
            lines.add(line);
            System.out.println(name + "| " + line);
        }

        /** The first line holding every fragment, waited for up to 20 seconds. */
        String await(String... fragments) throws InterruptedException {
            // Scans the whole history, so a line printed before the call matches at once;
            // otherwise it rechecks every 50 ms.
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                String line = find(fragments);
                if (line != null) {
                    return line;
                }
            }
            return fail(name + " printed no line with " + Arrays.toString(fragments));
        }

        String find(String... fragments) {
            // Fragments are case-sensitive substrings in any order, so "joined" and "player1" both
            // match "player1 joined the game". With no fragments, any line matches.
            return lines.stream().filter(line -> Arrays.stream(fragments).allMatch(line::contains)).findFirst().orElse(null);
        }
    }

    final Output out;
    private final Process process;
    private final PrintWriter console;

    /** Starts server NAME behind the stand-in proxy folder, with this config.yml (null: the shipped one). */
    ServerProcess(String name, Path proxy, String config) throws Exception {
        out = new Output(name);
        Path folder = Files.createTempDirectory("server-" + name);
        Files.createDirectories(folder.resolve("plugins/Calrabex"));
        try (var jars = Files.list(Path.of("target"))) {
            // Takes the first matching name in directory listing order. With no match, orElseThrow
            // fails, so the jar must be built beforehand.
            Files.copy(jars.filter(jar -> jar.getFileName().toString().matches("calrabex-.*\\.jar")).findFirst().orElseThrow(),
                    folder.resolve("plugins/Calrabex.jar"));
        }
        if (config != null) {
            Files.writeString(folder.resolve("plugins/Calrabex/config.yml"), config);
        }
        // The stand-in server and the libraries the host ships, without the plug-in's own classes.
        String classpath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !Path.of(entry).toAbsolutePath().startsWith(Path.of("").toAbsolutePath()))
                .collect(Collectors.joining(File.pathSeparator));
        // Runs on the same JDK as the test, and the child's relative paths resolve in the
        // temporary folder. Classpath entries under the current directory are dropped by a
        // component-wise Path.startsWith, so /w/proj/target/classes goes but /w/proj-libs/a.jar
        // stays.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classpath, "standin.StandInServer", "name=" + name, "proxy=" + proxy)
                .directory(folder.toFile()).redirectErrorStream(true).start();
        console = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                in.lines().forEach(out::add);
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a reader blocked on a live child never keeps the test JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        out.await("Done!");
    }

    void type(String line) {
        console.println(line);
    }

    /** Types stop and waits for the server to exit. */
    int stop() throws InterruptedException {
        type("stop");
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return process.exitValue();
    }

    @Override
    public void close() throws InterruptedException {
        // Skips a process that has already stopped, so close after an explicit stop() types
        // nothing.
        if (process.isAlive()) {
            stop();
        }
    }
}

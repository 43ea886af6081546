package com.example.vibe.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Opens a copy of the sample 1C project in the host and calls its tools.
 */
final class Sample {

    /**
     * Relative to the directory the tests run in. Tests change only the copy made by open.
     */
    static final Path ORIGINAL = Path.of("example/DemoConfiguration");

    private Sample() {
    }

    /** Copies the sample under dir, opens the copy as the workspace's project and returns it. */
    static Path open(Path dir) throws Exception {
        Path copy = dir.resolve(ORIGINAL.getFileName());
        // Files.walk lists a directory before its contents, so each folder is copied before the
        // files inside it.
        try (Stream<Path> files = Files.walk(ORIGINAL)) {
            files.forEach(file -> {
                try {
                    Files.copy(file, copy.resolve(ORIGINAL.relativize(file).toString()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
        // The host is started before the copy is opened in it as the workspace's project.
        VibeHost.start();
        VibeHost.openProject(copy);
        return copy;
    }

    /** Calls a tool that must succeed and returns its text. */
    static String ok(String tool, String json) throws Exception {
        VibeHost.Result result = VibeHost.runTool(tool, json);
        assertTrue(result.success(), result.text());
        return result.text();
    }

    /** Calls a tool that must fail and returns its text. */
    static String refused(String tool, String json) throws Exception {
        VibeHost.Result result = VibeHost.runTool(tool, json);
        assertTrue(!result.success(), result.text());
        return result.text();
    }

    static String read(Path project, String file) throws IOException {
        return Files.readString(project.resolve(file));
    }
}

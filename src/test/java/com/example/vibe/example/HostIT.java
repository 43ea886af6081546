/*
 * Runs the shell tool and preference lookups through VibeHost, with a sample project copied into a
 * temporary folder. The shell test covers the default and a project-relative working directory,
 * exit codes, a timeout that must also stop the command, a blocked command and an empty one. The
 * preference test reads defaults through the platform's preferences service by reflection, because
 * its classes are reached only through the host.
 */
package com.example.vibe.example;

import static com.example.vibe.example.Sample.ok;
import static com.example.vibe.example.Sample.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shell tool and the plug-in's registration in the host.
 */
class HostIT {

    @TempDir
    Path dir;

    @Test
    void shellRunsInTheWorkspaceRootOrAProjectAndRefusesBlockedCommands() throws Exception {
        // toRealPath resolves symbolic links in the temporary path, because the working directory
        // the tool reports for a project is compared with this resolved form.
        Path project = Sample.open(dir).toRealPath();
        String root = ok("shell", "{\"command\":\"echo привет && pwd\"}");
        assertTrue(root.contains("**Код завершения:** 0") && root.contains("привет"), root);
        // Without working_directory the command runs under java.io.tmpdir. Only the start of the
        // path is matched, so whatever the tool prints after it is left open.
        assertTrue(root.contains("**Рабочая директория:** `" + System.getProperty("java.io.tmpdir")), root);

        String inProject = ok("shell", "{\"command\":\"ls src\",\"working_directory\":\"DemoConfiguration\"}");
        assertTrue(inProject.contains("**Рабочая директория:** `" + project + "`"), inProject);
        assertTrue(inProject.contains("Catalogs"), inProject);

        assertTrue(refused("shell", "{\"command\":\"false\"}").contains("**Код завершения:** 1"));
        Path marker = dir.resolve("marker");
        assertTrue(refused("shell", "{\"command\":\"sleep 2; touch " + marker + "\",\"timeout_seconds\":1}")
                .startsWith("Команда превысила таймаут (1 сек)"));
        // Waits past the two-second sleep. Had the timed-out command kept running, its touch would
        // have created the marker by now.
        Thread.sleep(2500);
        assertFalse(Files.exists(marker));
        assertEquals("Команда заблокирована: shutdown", refused("shell", "{\"command\":\"sudo shutdown -h now\"}"));
        assertEquals("Параметр command обязателен", refused("shell", "{\"command\":\"\"}"));
    }

    @Test
    void preferenceDefaultsComeFromTheRegisteredInitializer() throws Exception {
        VibeHost.start();
        Object preferences = VibeHost.coreClass("org.eclipse.core.runtime.Platform").getMethod("getPreferencesService").invoke(null);
        // getInt and getString return the default passed here (0 or null) only when no value is
        // found, so 180 and "backend" show that the registered initializer supplied them.
        assertEquals(180, VibeHost.invoke(preferences, "getInt", "com.example.vibe.core", "requestTimeout", 0, null));
        assertEquals("backend", VibeHost.invoke(preferences, "getString", "com.example.vibe.core", "providerId", null, null));
    }
}

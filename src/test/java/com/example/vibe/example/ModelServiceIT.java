/*
 * Checks the model list and model selection of the plug-in's ModelService, reached through
 * VibeHost by reflection. Before all tests a free port is reserved and published as
 * vibe.litellm.url, and then the host starts. Each list test launches the LiteLlmStub process on
 * that port with the key it accepts and the ids it serves, and reads the line that process prints
 * for each request to see what was sent. stopProxy tears the process down after each test. The
 * listener test builds listeners as dynamic proxies of the host's interface.
 */
package com.example.vibe.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The model list fetched through the plug-in's ModelService from the LiteLLM stand-in, with the
 * key set by the plug-in customization file (backend.apiKey=test-key).
 */
class ModelServiceIT {

    /**
     * The list expected whenever no models can be fetched; each entry is an id and a display name
     * joined by a tab.
     */
    private static final List<String> DEFAULTS = List.of("auto\tАвто (GLM-4.7)", "glm-4.7\tGLM-4.7 (Z.ai)",
            "minimax-m2.1\tMiniMax M2.1", "kimi-k2.5\tKimi K2.5", "gemini-3-flash\tGemini 3 Flash");

    private static int port;

    private Process proxy;
    private BufferedReader proxyOutput;

    @BeforeAll
    static void pointAtTheStandIn() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed at once so the stub
        // process can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Set before the host starts, so the plug-in can see the stub's address from its first
        // request.
        System.setProperty("vibe.litellm.url", "http://127.0.0.1:" + port);
        VibeHost.start();
    }

    private void startProxy(String key, String... ids) throws Exception {
        // Runs the stub as a single-file source program with the same Java that runs the tests.
        // Its arguments are the port, the accepted key and then the model ids to serve.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/litellm/LiteLlmStub.java", String.valueOf(port), key));
        command.addAll(List.of(ids));
        proxy = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        proxyOutput = new BufferedReader(new InputStreamReader(proxy.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the stub prints its first line, so it is listening before any request is
        // made.
        assertEquals("LiteLLM stand-in on http://127.0.0.1:" + port, proxyOutput.readLine());
    }

    @AfterEach
    void stopProxy() throws Exception {
        // The null check lets a test stop the stub midway; the after-each call then does nothing.
        if (proxy != null) {
            proxy.destroy();
            proxy.waitFor();
            proxy = null;
        }
    }

    @Test
    void fetchModelsListsTheProxyModelsWithDisplayNamesAutoFirst() throws Exception {
        // The ids glm-4.7, my-model and auto come back with auto first. Known ids get their
        // display names, and the unknown my-model uses its id as its name.
        startProxy("test-key", "glm-4.7", "my-model", "auto");
        assertEquals(List.of("auto\tАвто (GLM-4.7)", "glm-4.7\tGLM-4.7 (Z.ai)", "my-model\tmy-model"), VibeHost.models());
        // The next line the stub printed is this request, answered 200.
        assertEquals("GET /models 200", proxyOutput.readLine());
        stopProxy();

        // The second list holds only what the new stub serves, with nothing left from the first
        // one, so the list is fetched again on each call.
        startProxy("test-key", "kimi-k2.5");
        assertEquals(List.of("auto\tАвто (GLM-4.7)", "kimi-k2.5\tKimi K2.5"), VibeHost.models());
    }

    @Test
    void wrongKeyUnreachableProxyAndMissingKeyGiveTheDefaults() throws Exception {
        // A key the stub rejects is answered 401, and the defaults are returned instead of an
        // error.
        startProxy("another-key", "my-model");
        assertEquals(DEFAULTS, VibeHost.models());
        assertEquals("GET /models 401", proxyOutput.readLine());
        stopProxy();

        // With the stub stopped nothing listens on the port, which also gives the defaults.
        assertEquals(DEFAULTS, VibeHost.models());

        startProxy("test-key", "my-model");
        Object node = VibeHost.invoke(VibeHost.coreClass("org.eclipse.core.runtime.preferences.InstanceScope")
                .getField("INSTANCE").get(null), "getNode", "com.example.vibe.core");
        // An empty key in the instance scope takes the place of the customization file's key.
        // Removing it in finally restores that key for the checks that follow.
        VibeHost.invoke(node, "put", "backend.apiKey", "");
        try {
            assertEquals(DEFAULTS, VibeHost.models());
        } finally {
            VibeHost.invoke(node, "remove", "backend.apiKey");
        }
        assertEquals(List.of("auto\tАвто (GLM-4.7)", "my-model\tmy-model"), VibeHost.models());
        // The next printed line is the 200 from the keyed call, so the empty-key call made no
        // request at all.
        assertEquals("GET /models 200", proxyOutput.readLine(), "the request without a key must not be sent");
    }

    @Test
    void selectionNotifiesEachListenerOncePerChangeDespiteAFailingOne() throws Exception {
        Class<?> serviceClass = VibeHost.coreClass("com.example.vibe.core.provider.ModelService");
        Class<?> listenerType = VibeHost.coreClass("com.example.vibe.core.provider.ModelService$ModelChangeListener");
        Object service = serviceClass.getMethod("getInstance").invoke(null);
        List<String> heard = new ArrayList<>();
        Object failing = listener(listenerType, id -> {
            throw new IllegalStateException("listener failed");
        });
        Object recording = listener(listenerType, heard::add);
        VibeHost.invoke(service, "addModelChangeListener", failing);
        VibeHost.invoke(service, "addModelChangeListener", recording);
        try {
            // The repeated kimi-k2.5 and the null notify nobody, so heard ends with exactly two
            // ids. The failing listener was added first, and its exception must not keep the
            // recording one from being called.
            VibeHost.invoke(service, "setSelectedModel", "kimi-k2.5");
            VibeHost.invoke(service, "setSelectedModel", "kimi-k2.5");
            VibeHost.invoke(service, "setSelectedModel", (Object) null);
            VibeHost.invoke(service, "setSelectedModel", "auto");
            assertEquals(List.of("kimi-k2.5", "auto"), heard);
            assertEquals("auto", VibeHost.invoke(service, "getSelectedModel"));
        } finally {
            // Both listeners are removed in finally so they do not outlive this test on the
            // service instance returned by getInstance.
            VibeHost.invoke(service, "removeModelChangeListener", failing);
            VibeHost.invoke(service, "removeModelChangeListener", recording);
        }
    }

    /**
     * Builds a listener with java.lang.reflect.Proxy because the interface is available only as a
     * Class from the host. equals and hashCode use identity so that removeModelChangeListener can
     * match the same instance. Any other Object method, such as toString, returns "listener".
     */
    private static Object listener(Class<?> type, Consumer<String> onModelChanged) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "onModelChanged" -> {
                        onModelChanged.accept((String) args[0]);
                        // onModelChanged returns nothing, so the handler yields null.
                        yield null;
                    }
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "listener";
                });
    }
}

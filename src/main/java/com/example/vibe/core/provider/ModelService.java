package com.example.vibe.core.provider;

import com.example.vibe.core.backend.BackendConfig;
import com.example.vibe.core.backend.BackendService;
import com.example.vibe.core.logging.VibeLogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service for fetching available models from the LiteLLM proxy.
 * Falls back to a default model list when fetching fails.
 */
public class ModelService {

    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(ModelService.class);

    private static volatile ModelService instance;

    /**
     * Model display names mapping.
     */
    private static final Map<String, String> DISPLAY_NAMES;
    static {
        // Insertion order is kept so the default list shows "auto" first and the rest in this
        // order.
        Map<String, String> m = new LinkedHashMap<>();
        // "auto" must stay a key: parseModelsResponse inserts its display name when the proxy
        // omits it.
        m.put("auto", "Авто (GLM-4.7)");
        m.put("glm-4.7", "GLM-4.7 (Z.ai)");
        m.put("minimax-m2.1", "MiniMax M2.1");
        m.put("kimi-k2.5", "Kimi K2.5");
        m.put("gemini-3-flash", "Gemini 3 Flash");
        DISPLAY_NAMES = Collections.unmodifiableMap(m);
    }

    /**
     * Model info for display in UI.
     */
    public static class ModelInfo {
        private final String id;
        private final String displayName;

        public ModelInfo(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * Listener for model changes.
     */
    public interface ModelChangeListener {
        void onModelChanged(String modelId);
    }

    private final List<ModelInfo> availableModels = new CopyOnWriteArrayList<>();
    /**
     * Starts at "auto", which the fallback and parsed lists always contain.
     */
    private volatile String selectedModel = "auto";
    private final List<ModelChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final HttpClient httpClient;

    private ModelService() {
        this.httpClient = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    public static ModelService getInstance() {
        if (instance == null) {
            // Double-checked locking is only sound because instance is volatile.
            synchronized (ModelService.class) {
                if (instance == null) {
                    instance = new ModelService();
                }
            }
        }
        return instance;
    }

    /**
     * Fetch available models from the LiteLLM proxy.
     * @return CompletableFuture that completes with the list of models
     */
    public CompletableFuture<List<ModelInfo>> fetchModels() {
        String apiKey = BackendService.getInstance().getApiKey();
        // A missing key skips the request and completes at once with the defaults.
        if (apiKey == null || apiKey.isEmpty()) {
            LOG.warn("Cannot fetch models: no API key configured");
            setDefaultModels();
            // Every path returns the live shared list rather than a copy, so later refreshes
            // change what callers hold.
            return CompletableFuture.completedFuture(availableModels);
        }

        String url = BackendConfig.LITELLM_BASE_URL + "/models";
        LOG.info("Fetching models from: %s", url);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + apiKey)
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Any non-200 status, including other 2xx codes, falls back to the defaults
                    // rather than failing the future.
                    if (response.statusCode() != 200) {
                        LOG.warn("Failed to fetch models: HTTP %d", response.statusCode());
                        setDefaultModels();
                        return availableModels;
                    }
                    return parseModelsResponse(response.body());
                })
                .exceptionally(ex -> {
                    LOG.warn("Error fetching models: %s", ex.getMessage());
                    setDefaultModels();
                    return availableModels;
                });
    }

    /**
     * Parse the /models response from LiteLLM.
     */
    private List<ModelInfo> parseModelsResponse(String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            JsonArray data = json.getAsJsonArray("data");

            List<ModelInfo> models = new ArrayList<>();
            if (data != null) {
                for (JsonElement element : data) {
                    JsonObject modelObj = element.getAsJsonObject();
                    // An entry without "id", or a non-object element, throws and sends the whole
                    // parse to the catch, dropping every model.
                    String id = modelObj.get("id").getAsString();
                    // Unknown ids show as their raw id.
                    String displayName = DISPLAY_NAMES.getOrDefault(id, id);
                    models.add(new ModelInfo(id, displayName));
                }
            }

            // Ensure "auto" is always first
            boolean hasAuto = models.stream().anyMatch(m -> "auto".equals(m.getId()));
            // When the proxy lists no "auto", it is prepended, so "auto" is always selectable.
            if (!hasAuto) {
                models.add(0, new ModelInfo("auto", DISPLAY_NAMES.get("auto")));
            } else {
                // List.sort is stable, so this moves "auto" to the front and keeps the proxy order
                // for the rest; e.g. [a, auto, b] becomes [auto, a, b].
                models.sort((a, b) -> {
                    if ("auto".equals(a.getId())) return -1;
                    if ("auto".equals(b.getId())) return 1;
                    return 0;
                });
            }

            // Update available models
            synchronized (availableModels) {
                availableModels.clear();
                availableModels.addAll(models);
            }

            LOG.info("Loaded %d models", models.size());
            return availableModels;

        } catch (Exception e) {
            LOG.error("Failed to parse models response: %s", e.getMessage());
            setDefaultModels();
            return availableModels;
        }
    }

    /**
     * Set default models as fallback.
     */
    private void setDefaultModels() {
        List<ModelInfo> defaults = new ArrayList<>();
        for (Map.Entry<String, String> entry : DISPLAY_NAMES.entrySet()) {
            defaults.add(new ModelInfo(entry.getKey(), entry.getValue()));
        }
        synchronized (availableModels) {
            availableModels.clear();
            availableModels.addAll(defaults);
        }
    }

    /**
     * Get currently available models.
     * @return unmodifiable list of models
     */
    public List<ModelInfo> getAvailableModels() {
        // An empty list, before any fetch or after a response with no data, is refilled with
        // defaults, so callers never get an empty list.
        // The check and the copy hold the list's lock, so a fetch between clear and refill is not
        // seen as empty.
        synchronized (availableModels) {
            if (availableModels.isEmpty()) {
                setDefaultModels();
            }
            // A snapshot copy, so later fetches don't change the list the caller holds.
            return Collections.unmodifiableList(new ArrayList<>(availableModels));
        }
    }

    /**
     * Get the currently selected model ID.
     * @return model ID (e.g., "auto", "glm-4.7")
     */
    public String getSelectedModel() {
        return selectedModel;
    }

    /**
     * Set the selected model.
     * @param modelId model ID to select
     */
    public void setSelectedModel(String modelId) {
        // Null and the current id are ignored, so listeners only hear about real changes.
        if (modelId != null && !modelId.equals(selectedModel)) {
            this.selectedModel = modelId;
            LOG.info("Model changed to: %s", modelId);
            // Notify listeners
            for (ModelChangeListener listener : listeners) {
                // One failing listener is logged and skipped so the rest are still notified.
                try {
                    listener.onModelChanged(modelId);
                } catch (Exception e) {
                    LOG.error("Error notifying model change listener: %s", e.getMessage());
                }
            }
        }
    }

    /**
     * Add a listener for model changes.
     */
    public void addModelChangeListener(ModelChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove a listener.
     */
    public void removeModelChangeListener(ModelChangeListener listener) {
        listeners.remove(listener);
    }
}

/*
 * Lists 1C metadata objects for a tool call and returns them as a Markdown table inside a
 * ToolResult. execute reads kind, name_query, synonym_query and limit, then chooses one of two
 * paths. A non-empty synonym_query goes to BmMetadataService.search. Otherwise MetadataResolver
 * either lists objects by kind or searches them by name. The file-based path then asks
 * BmMetadataService, when it is available, for each object's synonym, and adds a synonym column
 * only if at least one synonym came back. Exceptions raised while searching become failure results
 * rather than a failed future.
 */
package com.example.vibe.core.tools.metadata;

import com.example.vibe.core.logging.VibeLogger;
import com.example.vibe.core.tools.ITool;
import com.example.vibe.core.tools.ToolResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IProject;

/**
 * Tool for listing metadata objects by type.
 * Used when user asks "какие справочники есть", "покажи документы" etc.
 *
 * When synonym_query is provided, uses BM API to search by both technical name and synonym.
 * Otherwise uses file-based search.
 */
public class ListMetadataTool implements ITool {
    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(ListMetadataTool.class);

    /**
     * No property is marked required, so the schema itself never enforces a query;
     * executeFileBased returns a failure when kind, name_query and synonym_query are all absent.
     */
    private static final String SCHEMA = """
        {
            "type": "object",
            "properties": {
                "kind": {
                    "type": "string",
                    "description": "Тип объекта метаданных: Catalog/Справочник, Document/Документ, AccumulationRegister/РегистрНакопления, InformationRegister/РегистрСведений, CommonModule/ОбщийМодуль, DataProcessor/Обработка, Report/Отчет и др."
                },
                "name_query": {
                    "type": "string",
                    "description": "Подстрока для поиска по имени объекта (необязательно)"
                },
                "synonym_query": {
                    "type": "string",
                    "description": "Подстрока для поиска по синониму объекта (необязательно, требует BM API)"
                },
                "limit": {
                    "type": "integer",
                    "description": "Максимальное количество результатов (по умолчанию 50)"
                }
            }
        }
        """;

    /**
     * Used when limit is missing or is not a Number.
     */
    private static final int DEFAULT_LIMIT = 50;

    @Override
    public String getName() {
        return "list_metadata";
    }

    @Override
    public String getDescription() {
        return "Список объектов метаданных 1С по типу. Используйте для поиска справочников, документов, регистров и других объектов.";
    }

    @Override
    public String getParameterSchema() {
        return SCHEMA;
    }

    @Override
    public CompletableFuture<ToolResult> execute(Map<String, Object> parameters) {
        // supplyAsync without an executor runs the work on the common ForkJoinPool, so the caller
        // gets the future back at once.
        return CompletableFuture.supplyAsync(() -> {
            LOG.info("[TOOL] list_metadata called with parameters: %s", parameters);
            // These casts sit outside the try below, so a non-String value throws
            // ClassCastException and completes the future exceptionally instead of producing a
            // failure result.
            String kindStr = (String) parameters.get("kind");
            String nameQuery = (String) parameters.get("name_query");
            String synonymQuery = (String) parameters.get("synonym_query");
            int limit = DEFAULT_LIMIT;

            Object limitObj = parameters.get("limit");
            // Any Number is accepted, because JSON parsers may deliver Integer, Long or Double;
            // intValue truncates, so 12.7 becomes 12.
            if (limitObj instanceof Number) {
                limit = ((Number) limitObj).intValue();
            }

            LOG.info("[TOOL] list_metadata: kind=%s, nameQuery=%s, synonymQuery=%s, limit=%d",
                kindStr, nameQuery, synonymQuery, limit);

            try {
                // If synonym_query is provided, use BM API for searching
                if (synonymQuery != null && !synonymQuery.isEmpty()) {
                    LOG.info("[TOOL] list_metadata: using BM service for synonym search");
                    return executeWithBmService(kindStr, nameQuery, synonymQuery, limit);
                }

                // Otherwise use file-based search
                return executeFileBased(kindStr, nameQuery, limit);

            } catch (Exception e) {
                // Only the message is logged, not the stack trace.
                LOG.warn("Error listing metadata: %s", e.getMessage());
                return ToolResult.failure("Ошибка: " + e.getMessage());
            }
        });
    }

    /**
     * Execute using BM service for search.
     */
    private ToolResult executeWithBmService(String kindStr, String nameQuery, String synonymQuery, int limit) {
        BmMetadataService bmService = BmMetadataService.getInstance();

        // Availability is checked first because synonym search has no file-based fallback in this
        // method.
        if (!bmService.isAvailable()) {
            return ToolResult.failure("BM сервис недоступен. Поиск по синониму требует запущенный EDT.");
        }

        Optional<IProject> projectOpt = bmService.findProject();
        if (projectOpt.isEmpty()) {
            return ToolResult.failure("Проект 1С не найден в рабочей области");
        }

        // Parse kind
        MetadataKind kind = null;
        // A null or empty kind leaves kind null, and it is handed to search as is.
        if (kindStr != null && !kindStr.isEmpty()) {
            kind = MetadataKind.fromString(kindStr);
            if (kind == null) {
                return ToolResult.failure("Неизвестный тип объекта: " + kindStr +
                    ". Используйте: Catalog, Document, AccumulationRegister и др.");
            }
        }

        // Search using BM service
        List<BmMetadataService.ObjectDetails> results = bmService.search(
            projectOpt.get(), kind, nameQuery, synonymQuery, limit);

        // The not-found text echoes each filter that was given. For example, kind "Catalog" with
        // synonym "Товар" yields the base text, the catalog plural in parentheses, then the
        // synonym clause. The checks only test for null, so an empty name_query still adds a
        // clause with empty quotes.
        if (results.isEmpty()) {
            StringBuilder msg = new StringBuilder("Объекты не найдены");
            if (kindStr != null) {
                MetadataKind k = MetadataKind.fromString(kindStr);
                if (k != null) {
                    msg.append(" (тип: ").append(k.getRussianPlural()).append(")");
                }
            }
            if (nameQuery != null) {
                msg.append(" с именем '").append(nameQuery).append("'");
            }
            if (synonymQuery != null) {
                msg.append(" с синонимом '").append(synonymQuery).append("'");
            }
            return ToolResult.success(msg.toString());
        }

        StringBuilder sb = new StringBuilder();
        sb.append("**Найдено объектов: ").append(results.size()).append("**\n\n");
        sb.append("| Тип | Имя | Синоним |\n");
        sb.append("|-----|-----|--------|\n");

        for (BmMetadataService.ObjectDetails obj : results) {
            // Missing kind or synonym is shown as a dash so the table row keeps all three cells.
            String kindName = obj.kind != null ? obj.kind.getRussianSingular() : "—";
            String synonym = obj.synonym != null ? obj.synonym : "—";
            sb.append("| ").append(kindName);
            sb.append(" | ").append(obj.name);
            sb.append(" | ").append(synonym).append(" |\n");
        }

        // A count equal to limit is taken as possible truncation. With limit 50 and exactly 50
        // hits, the note appears even if no more objects exist.
        if (results.size() == limit) {
            sb.append("\n*Показаны первые ").append(limit).append(" результатов*\n");
        }

        return ToolResult.success(sb.toString());
    }

    /**
     * Execute using file-based search.
     * Used when only name_query is provided or no queries at all.
     */
    private ToolResult executeFileBased(String kindStr, String nameQuery, int limit) throws Exception {
        MetadataResolver resolver = MetadataResolver.getInstance();

        // A null project from the resolver means there is nothing to list, so the method stops
        // before any kind parsing.
        if (resolver.find1CProject() == null) {
            return ToolResult.failure("Проект 1С не найден в рабочей области");
        }

        List<MetadataResolver.MetadataObject> objects;

        if (kindStr != null && !kindStr.isEmpty()) {
            // Search by kind
            MetadataKind kind = MetadataKind.fromString(kindStr);
            if (kind == null) {
                return ToolResult.failure("Неизвестный тип объекта: " + kindStr +
                    ". Используйте: Catalog, Document, AccumulationRegister, InformationRegister, CommonModule, DataProcessor, Report и др.");
            }

            objects = resolver.listMetadata(kind);

            // Filter by name if provided
            if (nameQuery != null && !nameQuery.isEmpty()) {
                // Matching is a case-insensitive substring test in the default locale. For
                // example, "товар" matches "Товары" because both sides are lowercased before
                // contains.
                String lowerQuery = nameQuery.toLowerCase();
                objects = objects.stream()
                    .filter(o -> o.getName().toLowerCase().contains(lowerQuery))
                    .toList();
            }
        } else if (nameQuery != null && !nameQuery.isEmpty()) {
            // Search by name only
            objects = resolver.searchMetadata(nameQuery);
        } else {
            // Reached only when kind and name_query are both null or empty; a synonym_query never
            // gets here because execute routes it to the BM path.
            return ToolResult.failure("Укажите kind (тип объекта), name_query (поиск по имени) или synonym_query (поиск по синониму)");
        }

        // Same not-found text as the BM path, without the synonym clause because this path never
        // sees a synonym query.
        if (objects.isEmpty()) {
            StringBuilder msg = new StringBuilder("Объекты не найдены");
            if (kindStr != null) {
                MetadataKind kind = MetadataKind.fromString(kindStr);
                if (kind != null) {
                    msg.append(" (тип: ").append(kind.getRussianPlural()).append(")");
                }
            }
            if (nameQuery != null) {
                msg.append(" с именем '").append(nameQuery).append("'");
            }
            return ToolResult.success(msg.toString());
        }

        // Apply limit
        if (objects.size() > limit) {
            // The sublist is copied into a new ArrayList, so the kept list is no longer a view of
            // the full result. For example, 120 objects with limit 50 keep indices 0 to 49. A
            // negative limit makes subList throw, and the catch in execute turns that into a
            // failure result.
            objects = new ArrayList<>(objects.subList(0, limit));
        }

        // Try to enrich with synonyms from BM if available
        Map<String, String> synonyms = getSynonymsFromBm(objects);

        // Format result
        StringBuilder sb = new StringBuilder();
        sb.append("**Найдено объектов: ").append(objects.size()).append("**\n\n");

        // The synonym column appears only when at least one synonym was found; any object without
        // one gets a dash.
        if (!synonyms.isEmpty()) {
            // Table format with synonyms
            sb.append("| Тип | Имя | Синоним | Путь |\n");
            sb.append("|-----|-----|--------|------|\n");

            for (MetadataResolver.MetadataObject obj : objects) {
                // The key built by buildFqn must equal the fqn that BM returns in
                // getSynonymsFromBm, or the lookup falls back to the dash.
                String fqn = obj.getKind().buildFqn(obj.getName());
                String synonym = synonyms.getOrDefault(fqn, "—");
                sb.append("| ").append(obj.getKind().getRussianSingular());
                sb.append(" | ").append(obj.getName());
                sb.append(" | ").append(synonym);
                sb.append(" | `").append(obj.getPath()).append("` |\n");
            }
        } else {
            // Table format without synonyms
            sb.append("| Тип | Имя | Путь |\n");
            sb.append("|-----|-----|------|\n");

            for (MetadataResolver.MetadataObject obj : objects) {
                sb.append("| ").append(obj.getKind().getRussianSingular());
                sb.append(" | ").append(obj.getName());
                sb.append(" | `").append(obj.getPath()).append("` |\n");
            }
        }

        // After truncation the size equals limit whenever more objects existed, so the note covers
        // both that case and an exact match. With limit 0 the list is cut to empty, the header
        // reports 0 objects, and the note still appears.
        if (objects.size() == limit) {
            sb.append("\n*Показаны первые ").append(limit).append(" результатов*\n");
        }

        return ToolResult.success(sb.toString());
    }

    /**
     * Try to get synonyms from BM service.
     * Returns empty map if BM service is not available.
     */
    private Map<String, String> getSynonymsFromBm(List<MetadataResolver.MetadataObject> objects) {
        // Best-effort lookup: on unavailability or a missing project the map stays empty. If an
        // exception occurs mid-loop, the synonyms gathered so far are kept and returned.
        Map<String, String> result = new HashMap<>();

        try {
            BmMetadataService bmService = BmMetadataService.getInstance();
            if (!bmService.isAvailable()) {
                return result;
            }

            Optional<IProject> projectOpt = bmService.findProject();
            if (projectOpt.isEmpty()) {
                return result;
            }

            IProject project = projectOpt.get();
            // One findByKindAndName call is made per object, so at most limit lookups are made
            // after truncation.
            for (MetadataResolver.MetadataObject obj : objects) {
                Optional<BmMetadataService.ObjectDetails> details =
                    bmService.findByKindAndName(project, obj.getKind(), obj.getName());
                details.ifPresent(d -> {
                    if (d.synonym != null) {
                        // Entries are keyed by the fqn from BM, and null synonyms are skipped. The
                        // map can therefore be empty even when BM is available, which drops the
                        // synonym column.
                        result.put(d.fqn, d.synonym);
                    }
                });
            }
        } catch (Exception e) {
            // Logged only at debug level, because a missing synonym never fails the listing.
            LOG.debug("Error getting synonyms from BM: %s", e.getMessage());
        }

        return result;
    }
}

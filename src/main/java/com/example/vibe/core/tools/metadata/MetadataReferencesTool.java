/*
 * Answers a tool call that lists which metadata objects reference a given one. execute reads fqn,
 * or kind plus name, and an optional limit, and builds the qualified name from kind and name when
 * fqn is absent. It then asks the BM metadata service whether it is available, which project to
 * use, and which references point at that name. The references come back as a Markdown table. The
 * work runs inside supplyAsync, and any exception thrown inside the try block becomes a failure
 * result.
 */
package com.example.vibe.core.tools.metadata;

import com.example.vibe.core.logging.VibeLogger;
import com.example.vibe.core.tools.ITool;
import com.example.vibe.core.tools.ToolResult;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IProject;

/**
 * Tool для поиска всех ссылок на объект метаданных.
 * Возвращает список объектов, которые используют указанный объект.
 * Требует BM API (работает только в EDT).
 */
public class MetadataReferencesTool implements ITool {
    
    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(MetadataReferencesTool.class);
    
    /**
     * JSON Schema for the tool's parameters. It marks no property as required, so the rule "fqn or
     * kind plus name" is enforced only inside execute.
     */
    private static final String SCHEMA = """
    {
        "type": "object",
        "properties": {
            "fqn": {
                "type": "string",
                "description": "Полное квалифицированное имя объекта (например, Catalog.Номенклатура)"
            },
            "kind": {
                "type": "string",
                "description": "Тип объекта: Catalog/Справочник, Document/Документ и др. (если fqn не указан)"
            },
            "name": {
                "type": "string",
                "description": "Имя объекта (если fqn не указан)"
            },
            "limit": {
                "type": "integer",
                "description": "Максимальное количество результатов (по умолчанию 100)"
            }
        }
    }
    """;
    
    /**
     * Used when the caller omits limit or passes a non-numeric value.
     */
    private static final int DEFAULT_LIMIT = 100;
    
    @Override
    public String getName() {
        return "metadata_find_references";
    }
    
    @Override
    public String getDescription() {
        return "Найти все объекты, ссылающиеся на указанный объект метаданных. Требует BM API (работает только в EDT).";
    }
    
    @Override
    public String getParameterSchema() {
        return SCHEMA;
    }
    
    @Override
    public CompletableFuture<ToolResult> execute(Map<String, Object> parameters) {
        // supplyAsync without an executor runs the lambda on the common fork-join pool. The caller
        // receives the future at once.
        return CompletableFuture.supplyAsync(() -> {
            LOG.info("[TOOL] metadata_find_references called with parameters: %s", parameters);
            
            // Парсим параметры
            String fqn = (String) parameters.get("fqn");
            String kindStr = (String) parameters.get("kind");
            String name = (String) parameters.get("name");
            int limit = DEFAULT_LIMIT;
            
            Object limitObj = parameters.get("limit");
            // Any Number is accepted and truncated by intValue, so 12.7 becomes 12. A string such
            // as "5" is ignored and the limit stays 100. Zero and negative values are passed on as
            // they are.
            if (limitObj instanceof Number) {
                limit = ((Number) limitObj).intValue();
            }
            
            LOG.info("[TOOL] metadata_find_references: fqn=%s, kind=%s, name=%s, limit=%d", fqn, kindStr, name, limit);
            
            // Если не fqn, пробуем построить из kind + name
            if (fqn == null || fqn.isEmpty()) {
                if (kindStr == null || kindStr.isEmpty() || name == null || name.isEmpty()) {
                    LOG.warn("[TOOL] metadata_find_references: missing fqn or kind+name");
                    return ToolResult.failure("Укажите fqn или kind+name");
                }
                
                MetadataKind kind = MetadataKind.fromString(kindStr);
                // A null result from fromString means the kind text was not recognised. The error
                // message lists example kinds so the caller can retry.
                if (kind == null) {
                    LOG.warn("[TOOL] metadata_find_references: unknown kind=%s", kindStr);
                    return ToolResult.failure("Неизвестный тип объекта: " + kindStr 
                            + ". Используйте: Catalog, Document, AccumulationRegister и др.");
                }
                
                // The built name replaces fqn, so later logging, the table heading and error
                // messages all use it.
                fqn = kind.buildFqn(name);
                LOG.info("[TOOL] metadata_find_references: built FQN=%s from kind=%s, name=%s", 
                        fqn, kind.getEnglishName(), name);
            }
            
            try {
                LOG.info("[TOOL] metadata_find_references: checking BM service availability");
                
                // Проверяем доступность BM сервиса
                BmMetadataService bmService = BmMetadataService.getInstance();
                // Availability is checked before the project lookup, so an unavailable service
                // fails fast without searching the workspace.
                if (!bmService.isAvailable()) {
                    LOG.warn("[TOOL] metadata_find_references: BM service not available");
                    return ToolResult.failure("BM сервис недоступен. Поиск ссылок требует запущенный EDT.");
                }
                LOG.info("[TOOL] metadata_find_references: BM service is available");
                
                Optional<IProject> projectOpt = bmService.findProject();
                if (projectOpt.isEmpty()) {
                    LOG.warn("[TOOL] metadata_find_references: no V8 project found");
                    return ToolResult.failure("Проект 1С не найден в рабочей области");
                }
                
                LOG.info("[TOOL] metadata_find_references: found project=%s", projectOpt.get().getName());
                LOG.info("[TOOL] metadata_find_references: searching references for FQN=%s, limit=%d", fqn, limit);
                
                // Ищем ссылки через BM API
                List<BmMetadataService.ReferenceInfo> references = bmService.findReferences(
                        projectOpt.get(), fqn, limit);
                
                LOG.info("[TOOL] metadata_find_references: found %d references", references.size());
                
                // No references still counts as a success, with a plain sentence instead of an
                // empty table.
                if (references.isEmpty()) {
                    return ToolResult.success("Ссылки на " + fqn + " не найдены");
                }
                
                // Форматируем результат
                StringBuilder sb = new StringBuilder();
                sb.append("# Ссылки на ").append(fqn).append("\n\n");
                sb.append("**Найдено ссылок: ").append(references.size()).append("**\n\n");
                
                sb.append("| Откуда | Свойство |\n");
                sb.append("|--------|----------|\n");
                
                for (BmMetadataService.ReferenceInfo ref : references) {
                    // When a reference has no qualified source name, its plain source name is
                    // shown instead. A missing feature name is shown as a dash.
                    String source = ref.sourceFqn != null ? ref.sourceFqn : ref.sourceName;
                    String feature = ref.featureName != null ? ref.featureName : "—";
                    
                    sb.append("| ").append(source);
                    sb.append(" | ").append(feature).append(" |\n");
                }
                
                // The truncation note relies on the count equalling the limit. With limit 100 and
                // exactly 100 matches, the note appears even though nothing was cut off.
                if (references.size() == limit) {
                    sb.append("\n*Показаны первые ").append(limit).append(" результатов*\n");
                }
                
                LOG.info("[TOOL] metadata_find_references: returning success with %d references", references.size());
                
                return ToolResult.success(sb.toString());
                
            } catch (Exception e) {
                // The message may be null, in which case the result text reads "Ошибка: null".
                // Full details are logged only at debug level.
                LOG.warn("[TOOL] metadata_find_references: error finding references for %s: %s", fqn, e.getMessage());
                LOG.debug("[TOOL] metadata_find_references: exception details", e);
                return ToolResult.failure("Ошибка: " + e.getMessage());
            }
        });
    }
}

/*
 * Adds and removes metadata objects in a subsystem of the 1C project, exposed as the tool
 * "modify_subsystem". execute runs on a background thread and checks the parameters. It then
 * locates the project through MetadataResolver and passes each FQN to ConfigurationMdoService,
 * first every add, then every remove. The outcome of each FQN goes into a Markdown report. A
 * failing item is recorded in that report and does not stop the rest.
 */
package com.example.vibe.core.tools.metadata;

import com.example.vibe.core.logging.VibeLogger;
import com.example.vibe.core.tools.ITool;
import com.example.vibe.core.tools.ToolResult;
import com.example.vibe.core.tools.metadata.services.ConfigurationMdoService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IProject;

/**
 * Инструмент добавления/удаления объектов из подсистемы 1С.
 *
 * Параметры:
 * - subsystem: имя подсистемы (или путь для вложенных, например "Подсистема1.Подсистема2")
 * - add: массив FQN объектов для добавления
 * - remove: массив FQN объектов для удаления
 */
public class ModifySubsystemTool implements ITool {
    
    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(ModifySubsystemTool.class);
    
    /**
     * JSON Schema for the arguments. Only subsystem is required here, but execute also rejects a
     * call where both add and remove are missing or empty.
     */
    private static final String SCHEMA = """
        {
            "type": "object",
            "properties": {
                "subsystem": {
                    "type": "string",
                    "description": "Имя подсистемы (или путь для вложенных: Родитель.Дочерняя)"
                },
                "add": {
                    "type": "array",
                    "items": { "type": "string" },
                    "description": "FQN объектов для добавления в подсистему (например: Catalog.Контрагенты)"
                },
                "remove": {
                    "type": "array",
                    "items": { "type": "string" },
                    "description": "FQN объектов для удаления из подсистемы"
                }
            },
            "required": ["subsystem"]
        }
        """;
    
    /**
     * Shared service instance taken when the tool is constructed; it performs every add and remove
     * below.
     */
    private final ConfigurationMdoService configService = ConfigurationMdoService.getInstance();
    
    @Override
    public String getName() {
        return "modify_subsystem";
    }
    
    @Override
    public String getDescription() {
        return "Изменение состава подсистемы 1С: добавление и удаление объектов";
    }
    
    @Override
    public String getParameterSchema() {
        return SCHEMA;
    }
    
    @Override
    public CompletableFuture<ToolResult> execute(Map<String, Object> parameters) {
        // supplyAsync with no executor runs on the common ForkJoinPool. Exceptions inside the try
        // come back as a failure ToolResult rather than as an exceptionally completed future.
        return CompletableFuture.supplyAsync(() -> {
            LOG.info("[TOOL] modify_subsystem called with parameters: %s", parameters);
            
            try {
                // These unchecked casts throw ClassCastException for wrong types, such as a plain
                // string for add; the outer catch turns that into an "Ошибка: ..." failure.
                String subsystemName = (String) parameters.get("subsystem");
                @SuppressWarnings("unchecked")
                List<String> toAdd = (List<String>) parameters.get("add");
                @SuppressWarnings("unchecked")
                List<String> toRemove = (List<String>) parameters.get("remove");
                
                if (subsystemName == null || subsystemName.isEmpty()) {
                    return ToolResult.failure("Не указано имя подсистемы");
                }
                
                // For example, add=[] with remove omitted fails here, before any project lookup.
                if ((toAdd == null || toAdd.isEmpty()) && (toRemove == null || toRemove.isEmpty())) {
                    return ToolResult.failure("Укажите объекты для добавления (add) или удаления (remove)");
                }
                
                MetadataResolver resolver = MetadataResolver.getInstance();
                // The project is looked up only after the parameters pass validation, so bad input
                // fails without a search.
                IProject project = resolver.find1CProject();
                
                if (project == null) {
                    return ToolResult.failure("Проект 1С не найден");
                }
                
                StringBuilder result = new StringBuilder();
                result.append("Подсистема **").append(subsystemName).append("**\n\n");
                
                // These counts go only to the log line, not into the report.
                int addedCount = 0;
                int removedCount = 0;
                
                // Добавление объектов
                if (toAdd != null && !toAdd.isEmpty()) {
                    result.append("**Добавлено:**\n");
                    // Each FQN is tried on its own. A duplicate in the list is tried again, and an
                    // exception only marks that entry with its message.
                    for (String fqn : toAdd) {
                        try {
                            configService.addToSubsystem(project, subsystemName, fqn);
                            result.append("- ✅ ").append(fqn).append("\n");
                            addedCount++;
                        } catch (Exception e) {
                            result.append("- ❌ ").append(fqn).append(" (").append(e.getMessage()).append(")\n");
                        }
                    }
                }
                
                // Удаление объектов
                if (toRemove != null && !toRemove.isEmpty()) {
                    // The leading newline separates this section from the add section when both
                    // are present.
                    result.append("\n**Удалено:**\n");
                    for (String fqn : toRemove) {
                        try {
                            // Removals run after all additions, so an FQN listed in both add and
                            // remove is added and then removed.
                            configService.removeFromSubsystem(project, subsystemName, fqn);
                            result.append("- ✅ ").append(fqn).append("\n");
                            removedCount++;
                        } catch (Exception e) {
                            result.append("- ❌ ").append(fqn).append(" (").append(e.getMessage()).append(")\n");
                        }
                    }
                }
                
                LOG.info("[TOOL] modify_subsystem: добавлено %d, удалено %d", addedCount, removedCount);
                // Returns success even if every item failed. For example, with two adds where one
                // throws, addedCount is 1 and the report shows one ✅ and one ❌ line, yet the
                // result is still success.
                return ToolResult.success(result.toString());
                
            } catch (Exception e) {
                // Only the exception message is logged, without the stack trace.
                LOG.error("[TOOL] modify_subsystem error: %s", e.getMessage());
                return ToolResult.failure("Ошибка: " + e.getMessage());
            }
        });
    }
}

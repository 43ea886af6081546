/*
 * Builds a Markdown report about one 1C metadata object for the get_metadata tool. execute checks
 * the kind and name arguments, maps the kind through MetadataKind.fromString and looks the object
 * up through the MetadataResolver singleton. When details are requested, it adds data from
 * BmMetadataService fetched by getBmDetails. Sections are then appended in a fixed order: header,
 * synonym, paths, properties, attributes, tabular sections, dimensions, resources, modules, forms,
 * optional MDO text and a usage hint. Failures inside the lookup and formatting come back as
 * ToolResult.failure values. Small switch helpers turn keys into Russian labels, and
 * readFileContent caps the MDO dump.
 */
package com.example.vibe.core.tools.metadata;

import com.example.vibe.core.logging.VibeLogger;
import com.example.vibe.core.tools.ITool;
import com.example.vibe.core.tools.ToolResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Tool для получения информации об объекте метаданных.
 * Показывает структуру объекта, доступные модули и формы.
 *
 * <p>Детали объекта (реквизиты, табличные части, измерения, ресурсы, свойства)
 * берутся из BM, если он доступен.
 */
public class GetMetadataTool implements ITool {

    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(GetMetadataTool.class);

    @Override
    public String getName() {
        return "get_metadata";
    }

    @Override
    public String getDescription() {
        return "Получить информацию об объекте метаданных 1С. " +
               "Показывает структуру объекта, доступные модули и формы.";
    }

    @Override
    public String getParameterSchema() {
        // kind and name are required; show_details and show_mdo are optional, and their defaults
        // (true and false) are applied in execute, not by this schema.
        return """
            {
                "type": "object",
                "properties": {
                    "kind": {
                        "type": "string",
                        "description": "Тип объекта: Catalog/Справочник, Document/Документ, AccumulationRegister/РегистрНакопления и др."
                    },
                    "name": {
                        "type": "string",
                        "description": "Имя объекта метаданных"
                    },
                    "show_details": {
                        "type": "boolean",
                        "description": "Показать детали: реквизиты, табличные части, измерения, ресурсы (по умолчанию true)"
                    },
                    "show_mdo": {
                        "type": "boolean",
                        "description": "Показать содержимое .mdo файла (по умолчанию false)"
                    }
                },
                "required": ["kind", "name"]
            }
            """;
    }

    /**
     * Holds the same text as getParameterSchema returns, but the two are separate literals, so
     * editing one does not change the other.
     */
    private static final String SCHEMA = """
            {
                "type": "object",
                "properties": {
                    "kind": {
                        "type": "string",
                        "description": "Тип объекта: Catalog/Справочник, Document/Документ, AccumulationRegister/РегистрНакопления и др."
                    },
                    "name": {
                        "type": "string",
                        "description": "Имя объекта метаданных"
                    },
                    "show_details": {
                        "type": "boolean",
                        "description": "Показать детали: реквизиты, табличные части, измерения, ресурсы (по умолчанию true)"
                    },
                    "show_mdo": {
                        "type": "boolean",
                        "description": "Показать содержимое .mdo файла (по умолчанию false)"
                    }
                },
                "required": ["kind", "name"]
            }
            """;

    @Override
    public CompletableFuture<ToolResult> execute(Map<String, Object> parameters) {
        // supplyAsync without an executor runs the body on the common ForkJoinPool; the try block
        // turns lookup and formatting errors into a failure result.
        return CompletableFuture.supplyAsync(() -> {
            LOG.info("[TOOL] get_metadata called with parameters: %s", parameters);

            String kindStr = (String) parameters.get("kind");
            String name = (String) parameters.get("name");
            // Only an explicit Boolean.FALSE turns details off; a missing key, null or the string
            // "false" all leave it on.
            boolean showDetails = !Boolean.FALSE.equals(parameters.get("show_details"));
            // Only an explicit Boolean.TRUE enables the MDO dump; the string "true" does not.
            boolean showMdo = Boolean.TRUE.equals(parameters.get("show_mdo"));

            LOG.info("[TOOL] get_metadata: kind=%s, name=%s, showDetails=%s, showMdo=%s",
                    kindStr, name, showDetails, showMdo);

            // kind is checked before name, so a call missing both reports only the missing kind.
            if (kindStr == null || kindStr.isEmpty()) {
                LOG.warn("[TOOL] get_metadata: kind is empty");
                return ToolResult.failure("Укажите тип объекта (kind)");
            }

            if (name == null || name.isEmpty()) {
                return ToolResult.failure("Укажите имя объекта (name)");
            }

            MetadataKind kind = MetadataKind.fromString(kindStr);
            // A null kind means the string matched no known kind; the lookup is never attempted
            // then.
            if (kind == null) {
                return ToolResult.failure("Неизвестный тип объекта: " + kindStr +
                        ". Используйте: Catalog, Document, AccumulationRegister и др.");
            }

            try {
                MetadataResolver resolver = MetadataResolver.getInstance();

                // A null object means the resolver found nothing under that kind and name, which
                // is reported as a failure.
                MetadataResolver.MetadataObject obj = resolver.getMetadata(kind, name);
                if (obj == null) {
                    return ToolResult.failure(kind.getRussianSingular() + " '" + name + "' не найден");
                }

                StringBuilder sb = new StringBuilder();

                // Заголовок
                sb.append("# ").append(kind.getRussianSingular()).append(".").append(obj.getName()).append("\n\n");

                // Получаем детальную информацию из BM если нужно
                BmMetadataService.ObjectDetails bmDetails = null;
                // With details off, bmDetails stays null and every BM-based section below is
                // skipped, leaving only the data from the resolver.
                if (showDetails) {
                    LOG.info("[TOOL] get_metadata: requesting BM details for %s.%s", kind.getEnglishName(), name);
                    bmDetails = getBmDetails(kind, name);
                    if (bmDetails != null) {
                        LOG.info("[TOOL] get_metadata: BM details received - attrs=%d, ts=%d, dims=%d, res=%d",
                                bmDetails.attributes.size(), bmDetails.tabularSections.size(),
                                bmDetails.dimensions.size(), bmDetails.resources.size());

                        // The synonym is written before the path lines so that it sits directly
                        // under the header.
                        if (bmDetails.synonym != null) {
                            sb.append("**Синоним:** ").append(bmDetails.synonym).append("\n");
                        }
                    } else {
                        LOG.info("[TOOL] get_metadata: BM details not available, using file-based only");
                    }
                }

                // Пути
                sb.append("**Путь:** `").append(obj.getPath()).append("`\n");
                sb.append("**MDO файл:** `").append(obj.getMdoPath()).append("`\n\n");

                // Свойства из BM
                if (bmDetails != null && !bmDetails.properties.isEmpty()) {
                    // Each BM section gets a heading only when bmDetails exists and its collection
                    // is non-empty, so no empty section is printed.
                    sb.append("## Свойства\n\n");
                    for (var entry : bmDetails.properties.entrySet()) {
                        // Keys go through getPropertyDisplayName, and unknown keys are shown as
                        // they are; output order follows the map's own iteration order.
                        sb.append("- **").append(getPropertyDisplayName(entry.getKey())).append(":** ")
                          .append(entry.getValue()).append("\n");
                    }
                    sb.append("\n");
                }

                // Реквизиты из BM
                if (bmDetails != null && !bmDetails.attributes.isEmpty()) {
                    // The heading carries the list size, e.g. three attributes give "## Реквизиты
                    // (3)".
                    sb.append("## Реквизиты (").append(bmDetails.attributes.size()).append(")\n\n");
                    for (var attr : bmDetails.attributes) {
                        sb.append("- **").append(attr.name).append("**");
                        if (attr.synonym != null) {
                            sb.append(" — ").append(attr.synonym);
                        }
                        sb.append("\n");
                    }
                    sb.append("\n");
                }

                // Табличные части из BM
                if (bmDetails != null && !bmDetails.tabularSections.isEmpty()) {
                    sb.append("## Табличные части (").append(bmDetails.tabularSections.size()).append(")\n\n");
                    for (var ts : bmDetails.tabularSections) {
                        // Each tabular section becomes a level-three heading with its columns as
                        // list items indented by two spaces; a section with no columns prints only
                        // its heading.
                        sb.append("### ").append(ts.name);
                        if (ts.synonym != null) {
                            sb.append(" — ").append(ts.synonym);
                        }
                        sb.append("\n");

                        for (var attr : ts.attributes) {
                            sb.append("  - ").append(attr.name);
                            if (attr.synonym != null) {
                                sb.append(" — ").append(attr.synonym);
                            }
                            sb.append("\n");
                        }
                    }
                    // A single blank line follows all tabular sections together, not each one.
                    sb.append("\n");
                }

                // Измерения из BM
                if (bmDetails != null && !bmDetails.dimensions.isEmpty()) {
                    sb.append("## Измерения (").append(bmDetails.dimensions.size()).append(")\n\n");
                    for (var dim : bmDetails.dimensions) {
                        sb.append("- **").append(dim.name).append("**");
                        if (dim.synonym != null) {
                            sb.append(" — ").append(dim.synonym);
                        }
                        sb.append("\n");
                    }
                    sb.append("\n");
                }

                // Ресурсы из BM
                if (bmDetails != null && !bmDetails.resources.isEmpty()) {
                    sb.append("## Ресурсы (").append(bmDetails.resources.size()).append(")\n\n");
                    for (var res : bmDetails.resources) {
                        sb.append("- **").append(res.name).append("**");
                        if (res.synonym != null) {
                            sb.append(" — ").append(res.synonym);
                        }
                        sb.append("\n");
                    }
                    sb.append("\n");
                }

                // Модули
                List<String> modules = obj.getAvailableModules();
                if (!modules.isEmpty()) {
                    sb.append("## Доступные модули\n\n");
                    for (String module : modules) {
                        // Entries prefixed "Form:" carry a form name after the five-character
                        // prefix, e.g. "Form:ItemForm" prints "ItemForm"; any other entry goes
                        // through getModuleDisplayName.
                        if (module.startsWith("Form:")) {
                            String formName = module.substring(5);
                            sb.append("- Форма: **").append(formName).append("**\n");
                        } else {
                            String moduleDisplayName = getModuleDisplayName(module);
                            sb.append("- ").append(moduleDisplayName).append("\n");
                        }
                    }
                    sb.append("\n");
                }

                // Формы
                List<String> forms = obj.getFormNames();
                // Form names from getFormNames are printed independently of the "Form:" entries in
                // the module list above.
                if (!forms.isEmpty()) {
                    sb.append("## Формы\n\n");
                    for (String formName : forms) {
                        sb.append("- ").append(formName).append("\n");
                    }
                    sb.append("\n");
                }

                // Содержимое MDO
                if (showMdo) {
                    IFile mdoFile = obj.getMdoFile();
                    // When the MDO file does not exist, the section is left out with no message.
                    if (mdoFile.exists()) {
                        sb.append("## Содержимое MDO\n\n");
                        sb.append("```xml\n");
                        // Only the first 100 lines are included, with a truncation marker when
                        // more remain.
                        sb.append(readFileContent(mdoFile, 100));
                        sb.append("\n```\n");
                    }
                }

                // Подсказка
                sb.append("---\n");
                // The hint always suggests ObjectModule and the English kind name, whatever
                // modules were actually listed.
                sb.append("*Для открытия модуля используйте:* `open_module(kind=\"")
                  .append(kind.getEnglishName())
                  .append("\", name=\"").append(obj.getName())
                  .append("\", module=\"ObjectModule\")`\n");

                return ToolResult.success(sb.toString());

            } catch (Exception e) {
                // The raw kind string is logged, since kind may not have been resolved when the
                // error occurred.
                LOG.warn("Error getting metadata for %s.%s: %s", kindStr, name, e.getMessage());
                return ToolResult.failure("Ошибка: " + e.getMessage());
            }
        });
    }

    /**
     * Получает детальную информацию об объекте из BM.
     */
    private BmMetadataService.ObjectDetails getBmDetails(MetadataKind kind, String name) {
        // The service is fetched before the try so that the catch block can check its availability
        // again.
        BmMetadataService bmService = BmMetadataService.getInstance();
        try {
            // The method returns null in three cases: the service is unavailable, no project is
            // found, or the object is absent; execute then falls back to the resolver data alone.
            if (!bmService.isAvailable()) {
                LOG.debug("BmMetadataService not available, skipping BM details");
                return null;
            }
            Optional<IProject> projectOpt = bmService.findProject();
            if (projectOpt.isEmpty()) {
                LOG.debug("No V8 project found");
                return null;
            }
            Optional<BmMetadataService.ObjectDetails> details =
                    bmService.findByKindAndName(projectOpt.get(), kind, name);
            return details.orElse(null);
        } catch (Exception e) {
            // If the service has become unavailable, the exception is expected and logged at debug
            // level; otherwise it is logged as a warning. Both paths return null.
            if (bmService.isAvailable()) {
                LOG.warn("Unexpected error getting BM details for %s.%s: %s",
                        kind != null ? kind.getEnglishName() : "null", name, e.getMessage());
            } else {
                LOG.debug("BM details not available: %s", e.getMessage());
            }
            return null;
        }
    }

    /**
     * Возвращает русское название свойства.
     */
    private String getPropertyDisplayName(String key) {
        // Keys not listed here are shown unchanged, so new properties still appear, just
        // untranslated.
        return switch (key) {
            case "codeLength" -> "Длина кода";
            case "descriptionLength" -> "Длина наименования";
            case "hierarchical" -> "Иерархический";
            case "periodicity" -> "Периодичность";
            case "numberLength" -> "Длина номера";
            default -> key;
        };
    }

    /**
     * Возвращает русское название модуля.
     */
    private String getModuleDisplayName(String module) {
        // Module names not listed here, such as command or other module kinds, are shown
        // unchanged.
        return switch (module) {
            case "ObjectModule" -> "Модуль объекта (ObjectModule.bsl)";
            case "ManagerModule" -> "Модуль менеджера (ManagerModule.bsl)";
            case "Module" -> "Модуль (Module.bsl)";
            case "RecordSetModule" -> "Модуль набора записей (RecordSetModule.bsl)";
            default -> module;
        };
    }

    /**
     * Читает содержимое файла с ограничением строк.
     */
    private String readFileContent(IFile file, int maxLines) {
        // Contents are decoded as UTF-8; closing the reader also closes the stream from
        // getContents.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(file.getContents(), StandardCharsets.UTF_8))) {

            StringBuilder sb = new StringBuilder();
            String line;
            int count = 0;

            while ((line = reader.readLine()) != null && count < maxLines) {
                sb.append(line).append("\n");
                count++;
            }

            // line is non-null only when lines remain beyond the limit
            if (count == maxLines && line != null) {
                sb.append("... (обрезано до ").append(maxLines).append(" строк)\n");
            }

            return sb.toString();
        } catch (Exception e) {
            // Read errors come back as text placed inside the report, so a failed MDO read does
            // not fail the whole tool call.
            return "Ошибка чтения: " + e.getMessage();
        }
    }
}

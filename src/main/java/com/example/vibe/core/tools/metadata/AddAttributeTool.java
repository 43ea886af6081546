/*
 * Adds a new attribute element to the .mdo XML file of a 1C metadata object in the workspace's 1C
 * project by editing the file as text rather than parsing it. execute validates the parameters,
 * resolves the object kind and name from the target string, and builds the file path. addAttribute
 * then reads the content, rejects a name already present, and fills the attribute template.
 * insertAttribute splices the result into the content before it is written back. The work runs
 * inside CompletableFuture.supplyAsync, and any exception is turned into a failure result, so the
 * future itself completes normally.
 */
package com.example.vibe.core.tools.metadata;

import com.example.vibe.core.logging.VibeLogger;
import com.example.vibe.core.tools.ITool;
import com.example.vibe.core.tools.ToolResult;
import com.example.vibe.core.tools.metadata.services.MdoTemplates;
import com.example.vibe.core.tools.metadata.services.MdoXmlService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Tool для добавления реквизита к объекту метаданных 1С.
 * Управляет MDO XML: вставка реквизита в секцию attributes.
 */
public class AddAttributeTool implements ITool {

    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(AddAttributeTool.class);

    /**
     * Both services are singletons fetched once per tool instance and shared by every call of
     * execute.
     */
    private final MdoXmlService xmlService = MdoXmlService.getInstance();
    private final MdoTemplates templates = MdoTemplates.getInstance();

    @Override
    public String getName() {
        return "add_attribute";
    }

    @Override
    public String getDescription() {
        return "Добавление реквизита к объекту метаданных 1С (справочнику, документу, обработке и др.)";
    }

    @Override
    public String getParameterSchema() {
        return """
            {
                "type": "object",
                "properties": {
                    "target": {
                        "type": "string",
                        "description": "FQN целевого объекта (например: Catalog.Контрагенты, Document.ЗаказКлиента)"
                    },
                    "name": {
                        "type": "string",
                        "description": "Техническое имя реквизита (CamelCase)"
                    },
                    "synonym": {
                        "type": "string",
                        "description": "Отображаемое имя (синоним)"
                    },
                    "type": {
                        "type": "string",
                        "description": "Тип данных: String, Number, Boolean, Date, CatalogRef.X, DocumentRef.X, EnumRef.X"
                    },
                    "length": {
                        "type": "integer",
                        "description": "Длина строки (для типа String, по умолчанию 100)"
                    },
                    "precision": {
                        "type": "integer",
                        "description": "Точность числа (для типа Number, по умолчанию 15)"
                    },
                    "scale": {
                        "type": "integer",
                        "description": "Количество знаков после запятой (для типа Number, по умолчанию 2)"
                    },
                    "fillChecking": {
                        "type": "boolean",
                        "description": "Проверка заполнения (по умолчанию false)"
                    },
                    "indexing": {
                        "type": "boolean",
                        "description": "Индексирование (по умолчанию false)"
                    }
                },
                "required": ["target", "name", "synonym", "type"]
            }
            """;
    }

    @Override
    public CompletableFuture<ToolResult> execute(Map<String, Object> parameters) {
        // supplyAsync without an executor runs on the common fork-join pool; the try/catch inside
        // means callers only ever receive a ToolResult.
        return CompletableFuture.supplyAsync(() -> {
            LOG.info("[TOOL] add_attribute called with parameters: %s", parameters);

            try {
                // A non-String value makes these casts throw ClassCastException, which the catch
                // at the end reports as a failure.
                String target = (String) parameters.get("target");
                String name = (String) parameters.get("name");
                String synonym = (String) parameters.get("synonym");
                String type = (String) parameters.get("type");

                // Параметры типа с значениями по умолчанию
                int length = getIntParam(parameters, "length", 100);
                // Only Number values count: 50.7 becomes 50 through intValue, while a string "50"
                // or a missing key falls back to the default.
                int precision = getIntParam(parameters, "precision", 15);
                int scale = getIntParam(parameters, "scale", 2);
                // Only real Boolean values count, so a string "true" leaves the default false.
                boolean fillChecking = getBoolParam(parameters, "fillChecking", false);
                boolean indexing = getBoolParam(parameters, "indexing", false);

                // Валидация
                if (target == null || !target.contains(".")) {
                    // This check needs only a dot, so "Catalog" is rejected here; any further
                    // checks on the target are left to the MetadataKind parsing below.
                    return ToolResult.failure("Некорректный target. Формат: Тип.Имя (например: Catalog.Контрагенты)");
                }

                // A whitespace-only name passes this check.
                if (name == null || name.isEmpty()) {
                    return ToolResult.failure("Не указано имя реквизита (name)");
                }

                if (type == null || type.isEmpty()) {
                    return ToolResult.failure("Не указан тип реквизита (type)");
                }

                // Парсим FQN
                MetadataKind kind = MetadataKind.fromFqn(target);
                // A null from either parser produces the single "cannot recognise" failure below.
                String objectName = MetadataKind.extractNameFromFqn(target);

                if (kind == null || objectName == null) {
                    return ToolResult.failure("Не удалось распознать объект: " + target);
                }

                // Проверяем поддержку реквизитов для этого типа
                if (!supportsAttributes(kind)) {
                    // The supportsAttributes whitelist decides this; kinds outside it stop here
                    // before any file access.
                    return ToolResult.failure("Тип " + kind.getRussianSingular() + " не поддерживает реквизиты");
                }

                // Находим проект и путь к .mdo
                MetadataResolver resolver = MetadataResolver.getInstance();
                // Without a project there is no root to resolve the relative .mdo path against.
                IProject project = resolver.find1CProject();
                if (project == null) {
                    return ToolResult.failure("Проект 1С не найден в рабочей области");
                }

                // For target Catalog.Контрагенты the path is src/<folder of
                // CATALOG>/Контрагенты/Контрагенты.mdo, with the folder taken from
                // kind.getFolderName().
                String mdoPath = "src/" + kind.getFolderName() + "/" + objectName +
                               "/" + objectName + ".mdo";

                IFile mdoFile = project.getFile(mdoPath);
                // getFile only returns a handle, so existence must be checked before reading.
                if (!mdoFile.exists()) {
                    return ToolResult.failure("Объект не найден: " + mdoPath);
                }

                // Добавляем реквизит
                addAttribute(mdoFile, name, synonym, type, length, precision,
                           scale, fillChecking, indexing);

                // Reached only after the write, because addAttribute throws on a duplicate name or
                // when there is no insertion point.
                LOG.info("[TOOL] add_attribute: добавлен реквизит %s в %s", name, target);

                // Формируем результат
                StringBuilder result = new StringBuilder();
                result.append("✅ Добавлен реквизит **").append(name).append("** в ").append(target).append("\n\n");
                result.append("- Синоним: ").append(synonym).append("\n");
                result.append("- Тип: ").append(type).append("\n");
                // The comparison uses the type as given, not the mapped one, so input "строка"
                // gets String qualifiers in the XML but no length line in this summary.
                if (type.equals("String")) {
                    result.append("- Длина: ").append(length).append("\n");
                }
                if (type.equals("Number")) {
                    result.append("- Точность: ").append(precision)
                          .append(", знаков после запятой: ").append(scale).append("\n");
                }

                return ToolResult.success(result.toString());

            } catch (Exception e) {
                // Only the message is logged and returned; the stack trace is not recorded.
                LOG.error("[TOOL] add_attribute error: %s", e.getMessage());
                return ToolResult.failure("Ошибка добавления реквизита: " + e.getMessage());
            }
        });
    }

    /**
     * Добавляет реквизит в MDO файл.
     */
    private void addAttribute(IFile mdoFile, String name, String synonym, String type,
                             int length, int precision, int scale,
                             boolean fillChecking, boolean indexing) throws CoreException {

        // The whole file is handled as one string, and every later edit is a substring splice on
        // it.
        String content = xmlService.getMdoContent(mdoFile);

        // Проверяем, не существует ли уже такой реквизит
        if (content.contains("<name>" + escapeXml(name) + "</name>")) {
            // The duplicate check is a plain substring search for <name>…</name> anywhere in the
            // file, so it matches the name of any element, such as the object itself or a tabular
            // section, not just other attributes. The RuntimeException ends up as the failure text
            // in execute.
            throw new RuntimeException("Реквизит " + name + " уже существует");
        }

        // Генерируем XML реквизита
        Map<String, String> params = new HashMap<>();
        // Each call generates a fresh UUID for the new attribute.
        params.put("UUID", xmlService.generateUuid());
        params.put("NAME", escapeXml(name));
        params.put("SYNONYM", escapeXml(synonym));
        // The type is mapped to its 1C spelling first and then escaped.
        params.put("TYPE", escapeXml(mapType(type)));
        // The qualifiers are already XML markup and are inserted unescaped; they are empty for
        // types other than String, Number and Date.
        params.put("TYPE_QUALIFIERS", getTypeQualifiers(type, length, precision, scale));
        params.put("FILL_CHECKING", fillChecking ? "ShowError" : "DontCheck");
        params.put("INDEXING", indexing ? "Index" : "DontIndex");

        // Each key in params replaces its placeholder in the attribute template.
        String attributeXml = templates.applyParameters(templates.getAttributeTemplate(), params);

        // Вставляем в секцию attributes
        String newContent = insertAttribute(content, attributeXml);
        xmlService.writeMdo(mdoFile, newContent);
    }

    /**
     * Вставляет реквизит после последнего собственного тега </attributes> объекта (дочернего
     * элемента корня, с отступом в два пробела), а при его отсутствии -
     * перед строкой с <forms>, <tabularSections> или закрывающим тегом mdclass.
     */
    private String insertAttribute(String content, String attributeXml) {
        // Ищем последний закрывающий тег </attributes> самого объекта: у реквизитов табличных
        // частей отступ глубже, чем у дочерних элементов корня
        Pattern pattern = Pattern.compile("(?m)^  (</attributes>)");
        // (?m) lets ^ match at every line start, and the pattern requires exactly two spaces: "
        // </attributes>" matches, while "    </attributes>" fails because a space follows the
        // first two instead of '<'. Tabs never match.
        Matcher matcher = pattern.matcher(content);

        // Holds -1 until a match is found; the loop keeps only the end offset of the last
        // occurrence of the object's own </attributes>.
        int lastEnd = -1;
        while (matcher.find()) {
            lastEnd = matcher.end();
        }

        // Checks lastEnd > 0 rather than >= 0; any match ends after at least 13 characters, so
        // this only tells "found" from the initial -1. With several of the object's own
        // attributes the new one follows the final one.
        if (lastEnd > 0) {
            // The new XML goes on its own line right after the matched tag, and the rest of the
            // original line, normally its newline, follows it. For example, "  </attributes>\n
            // <forms>" becomes "  </attributes>\n" + xml + "\n  <forms>".
            return content.substring(0, lastEnd) + "\n" + attributeXml + content.substring(lastEnd);
        }

        // Если нет секции attributes, ищем другие секции для вставки
        String[] insertBefore = {"<forms", "<tabularSections", "</mdclass:"};
        for (String tag : insertBefore) {
            int idx = content.indexOf(tag);
            // idx > 0 skips both "not found" (-1) and a tag at the very start of the content.
            if (idx > 0) {
                // Вставляем перед строкой, содержащей найденный тег
                int lineStart = content.lastIndexOf('\n', idx - 1);
                // With no earlier newline the XML is inserted at position 0, so the content starts
                // with "\n" followed by the attribute.
                if (lineStart < 0) lineStart = 0;
                return content.substring(0, lineStart) + "\n" + attributeXml + content.substring(lineStart);
            }
        }

        // Reaching this line means none of the three anchors occurs after position 0; execute
        // turns the exception into a failure.
        throw new RuntimeException("Не удалось найти место для вставки реквизита");
    }

    /**
     * Преобразует тип в формат 1С XML.
     */
    private String mapType(String type) {
        // Если уже в формате 1С (CatalogRef.X), возвращаем как есть
        if (type.contains("Ref.")) {
            // Any type containing "Ref.", such as "CatalogRef.Контрагенты", is passed through
            // unchanged.
            return type;
        }

        // Преобразуем простые типы
        return switch (type.toLowerCase()) {
            // Matching uses toLowerCase with the default locale and accepts English or Russian
            // names; anything unrecognised is returned exactly as given.
            case "string", "строка" -> "String";
            case "number", "число" -> "Number";
            case "boolean", "булево" -> "Boolean";
            case "date", "дата" -> "Date";
            default -> type;
        };
    }

    /**
     * Возвращает квалификаторы типа (длина строки, точность числа, и т.д.).
     */
    private String getTypeQualifiers(String type, int length, int precision, int scale) {
        // Mapping again here keeps the qualifiers consistent with the TYPE value placed in the
        // template.
        String mappedType = mapType(type);

        if (mappedType.equals("String")) {
            // The text blocks strip their common indentation and, because the closing delimiter
            // shares the last line, end without a trailing newline.
            return """
                <stringQualifiers>
                  <length>%d</length>
                </stringQualifiers>""".formatted(length);
        }

        if (mappedType.equals("Number")) {
            return """
                <numberQualifiers>
                  <precision>%d</precision>
                  <scale>%d</scale>
                </numberQualifiers>""".formatted(precision, scale);
        }

        // Date attributes always get DateTime fractions; there is no parameter to choose date-only
        // or time-only.
        if (mappedType.equals("Date")) {
            return """
                <dateQualifiers>
                  <dateFractions>DateTime</dateFractions>
                </dateQualifiers>""";
        }

        // Boolean, reference and unrecognised types get no qualifier element.
        return "";
    }

    /**
     * Проверяет, поддерживает ли тип объекта реквизиты.
     */
    private boolean supportsAttributes(MetadataKind kind) {
        // Any MetadataKind not listed falls to default and is reported as not supporting
        // attributes.
        return switch (kind) {
            case CATALOG,
                 DOCUMENT,
                 CHART_OF_CHARACTERISTIC_TYPES,
                 CHART_OF_ACCOUNTS,
                 CHART_OF_CALCULATION_TYPES,
                 INFORMATION_REGISTER,
                 ACCUMULATION_REGISTER,
                 ACCOUNTING_REGISTER,
                 CALCULATION_REGISTER,
                 DATA_PROCESSOR,
                 REPORT,
                 BUSINESS_PROCESS,
                 TASK,
                 EXCHANGE_PLAN ->
                true;
            default -> false;
        };
    }

    /**
     * Экранирует спецсимволы XML в текстовом значении.
     */
    private static String escapeXml(String value) {
        // A null value is passed through unchanged rather than replaced.
        if (value == null) {
            return null;
        }
        // The '&' must be replaced first; otherwise "<" would become "&lt;" and then "&amp;lt;".
        return value.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&apos;");
    }

    private int getIntParam(Map<String, Object> params, String key, int defaultValue) {
        Object value = params.get(key);
        if (value instanceof Number) {
            // intValue truncates fractions (12.9 becomes 12), and a Long outside the int range
            // wraps around.
            return ((Number) value).intValue();
        }
        return defaultValue;
    }

    private boolean getBoolParam(Map<String, Object> params, String key, boolean defaultValue) {
        Object value = params.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return defaultValue;
    }
}

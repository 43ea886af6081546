/*
 * Adds a resource element to the .mdo metadata file of a 1C register as an asynchronous tool.
 * `execute` validates the parameters and checks that the target kind is one of the four register
 * kinds. It then finds the 1C project and the register's .mdo file and hands over to
 * `addResource`. `addResource` reads the file, rejects a duplicate name, fills the resource
 * template (with `mapType` and `getTypeQualifiers` supplying the type XML), splices the text in
 * through `insertResource` and writes the file back. Every error ends as a failed `ToolResult`
 * with a message, never as an exceptional future.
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
 * Tool для добавления ресурса в регистр 1С.
 * Поддерживает регистры накопления, сведений, бухгалтерии и расчета.
 */
public class AddResourceTool implements ITool {

    /**
     * Category logger; its messages are tagged with the tool identifier.
     */
    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(AddResourceTool.class);

    /**
     * JSON Schema for the tool's parameters. `synonym` is listed as required, but `execute` still
     * falls back to `name` when it is absent or empty. The documented defaults for `length`,
     * `precision` and `scale` match the defaults passed to `getIntParam`.
     */
    private static final String SCHEMA = """
        {
            "type": "object",
            "properties": {
                "target": {
                    "type": "string",
                    "description": "FQN регистра (например: AccumulationRegister.ОстаткиТоваров, InformationRegister.Курсы)"
                },
                "name": {
                    "type": "string",
                    "description": "Техническое имя ресурса (CamelCase)"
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
                }
            },
            "required": ["target", "name", "synonym", "type"]
        }
        """;

    /**
     * Shared singleton services: `xmlService` reads and writes .mdo content and generates UUIDs,
     * and `templates` supplies the resource template and fills its placeholders.
     */
    private final MdoXmlService xmlService = MdoXmlService.getInstance();
    private final MdoTemplates templates = MdoTemplates.getInstance();

    @Override
    public String getName() {
        // Identifier under which the tool is registered and called.
        return "add_resource";
    }

    @Override
    public String getDescription() {
        return "Добавление ресурса к регистру 1С (накопления, сведений, бухгалтерии, расчета)";
    }

    @Override
    public String getParameterSchema() {
        return SCHEMA;
    }

    /**
     * Runs on `supplyAsync`'s default executor, the common ForkJoinPool. The catch block turns any
     * exception into a failed result.
     */
    @Override
    public CompletableFuture<ToolResult> execute(Map<String, Object> parameters) {
        return CompletableFuture.supplyAsync(() -> {
            LOG.info("[TOOL] add_resource called with parameters: %s", parameters);
            try {
                // A non-string value here throws ClassCastException, which the catch below reports
                // as a failure.
                String target = (String) parameters.get("target");
                String name = (String) parameters.get("name");
                String synonym = (String) parameters.get("synonym");
                String type = (String) parameters.get("type");
                // A missing or non-numeric value gives 100, 15 and 2 respectively.
                int length = getIntParam(parameters, "length", 100);
                int precision = getIntParam(parameters, "precision", 15);
                int scale = getIntParam(parameters, "scale", 2);

                // Валидация
                if (target == null || !target.contains(".")) {
                    // Only the presence of a dot is checked here; the real parsing is left to
                    // `MetadataKind`.
                    return ToolResult.failure(
                        "Некорректный target. Формат: Тип.Имя (например: AccumulationRegister.ОстаткиТоваров)"
                    );
                }
                if (name == null || name.isEmpty()) {
                    return ToolResult.failure("Не указано имя ресурса (name)");
                }
                if (synonym == null || synonym.isEmpty()) {
                    synonym = name; // Используем имя как синоним по умолчанию
                }
                if (type == null || type.isEmpty()) {
                    return ToolResult.failure("Не указан тип ресурса (type)");
                }

                // Определяем тип и имя объекта
                MetadataKind kind = MetadataKind.fromFqn(target);
                String objectName = MetadataKind.extractNameFromFqn(target);

                // Either part failing to parse means the FQN cannot be mapped to a file path.
                if (kind == null || objectName == null) {
                    return ToolResult.failure("Не удалось распознать объект: " + target);
                }

                // Проверяем, что тип поддерживает ресурсы
                if (!supportsResources(kind)) {
                    // Catalogs, documents and other kinds are rejected before any file is touched.
                    return ToolResult.failure(
                        "Тип " + kind.getRussianSingular() + " не поддерживает ресурсы. " +
                        "Используйте: InformationRegister, AccumulationRegister, AccountingRegister, CalculationRegister"
                    );
                }

                // Находим файл
                MetadataResolver resolver = MetadataResolver.getInstance();
                IProject project = resolver.find1CProject();
                // Without a project there is no base for the relative .mdo path.
                if (project == null) {
                    return ToolResult.failure("Проект 1С не найден в рабочей области");
                }

                // The file sits in a folder named after the object inside the kind's folder. For
                // example, `AccumulationRegister.Stock` gives `src/<kind folder>/Stock/Stock.mdo`.
                String mdoPath = "src/" + kind.getFolderName() + "/" + objectName + "/" + objectName + ".mdo";
                IFile mdoFile = project.getFile(mdoPath);

                if (!mdoFile.exists()) {
                    return ToolResult.failure("Регистр не найден: " + mdoPath);
                }

                // Добавляем ресурс
                addResource(mdoFile, name, synonym, type, length, precision, scale);

                LOG.info("[TOOL] add_resource: добавлен ресурс %s в %s", name, target);

                // Builds a Markdown summary for the caller; precision and scale are reported only
                // for numeric types.
                StringBuilder result = new StringBuilder();
                result.append("✅ Добавлен ресурс **").append(name).append("** в ").append(target).append("\n\n");
                result.append("- Синоним: ").append(synonym).append("\n");
                result.append("- Тип: ").append(type).append("\n");
                // Matches the same English and Russian spellings of the number type that `mapType`
                // recognises, ignoring case.
                if (type.equalsIgnoreCase("Number") || type.equalsIgnoreCase("Число")) {
                    result.append("- Точность: ").append(precision).append(", знаков после запятой: ").append(scale).append("\n");
                }

                return ToolResult.success(result.toString());

            } catch (Exception e) {
                // Only the exception message is logged and returned, not the stack trace.
                LOG.error("[TOOL] add_resource error: %s", e.getMessage());
                return ToolResult.failure("Ошибка добавления ресурса: " + e.getMessage());
            }
        });
    }

    /**
     * Performs the whole read–check–build–insert–write sequence. The duplicate check comes first,
     * so nothing is written when the name already exists.
     */
    private void addResource(IFile mdoFile, String name, String synonym, String type,
                             int length, int precision, int scale) throws CoreException {
        String content = xmlService.getMdoContent(mdoFile);

        // Проверяем, нет ли уже ресурса с таким именем
        Pattern checkPattern = Pattern.compile(
                "<resources[^>]*>\\s*<name>" + Pattern.quote(escapeXml(name)) + "</name>",
                Pattern.DOTALL
        );
        // Matches a resources element whose first child, after optional whitespace, is a `name`
        // element with the escaped name, as it appears in the file. A resource whose name is not
        // the first child would not be detected.
        if (checkPattern.matcher(content).find()) {
            // Caught in `execute` and returned as a failure message.
            throw new RuntimeException("Ресурс " + name + " уже существует");
        }

        // Генерируем XML ресурса
        Map<String, String> params = new HashMap<>();
        // Each new resource gets a fresh UUID.
        params.put("UUID", xmlService.generateUuid());
        params.put("NAME", escapeXml(name));
        params.put("SYNONYM", escapeXml(synonym));
        // The type is mapped first and then escaped. The qualifiers are not escaped because they
        // are built here from integers only.
        params.put("TYPE", escapeXml(mapType(type)));
        params.put("TYPE_QUALIFIERS", getTypeQualifiers(type, length, precision, scale));

        String resourceXml = templates.applyParameters(templates.getResourceTemplate(), params);

        // Вставляем в файл (после последнего ресурса, иначе после </dimensions>, иначе перед атрибутами)
        String newContent = insertResource(content, resourceXml);

        // The whole file is rewritten with the spliced content.
        xmlService.writeMdo(mdoFile, newContent);
    }

    /**
     * Tries three places in order: after the last closing resources tag, then after the last
     * closing dimensions tag, then on its own line before the first attributes tag or the mdclass
     * closing tag. It throws if none is found.
     */
    private String insertResource(String content, String resourceXml) {
        // Паттерн для ресурсов регистра
        Pattern pattern = Pattern.compile("(</resources>)", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);

        // Ищем последнее вхождение
        int lastEnd = -1;
        // Loops to the final match, so the new resource goes after the existing ones. With two
        // closing tags, `lastEnd` is the end offset of the second.
        while (matcher.find()) {
            lastEnd = matcher.end();
        }

        if (lastEnd > 0) {
            return content.substring(0, lastEnd) + "\n" + resourceXml + content.substring(lastEnd);
        }

        // Если секции resources нет — вставляем после dimensions
        String[] insertAfter = {"</dimensions>"};
        for (String tag : insertAfter) {
            Pattern p = Pattern.compile("(" + Pattern.quote(tag) + ")", Pattern.DOTALL);
            Matcher m = p.matcher(content);
            int pos = -1;
            while (m.find()) {
                pos = m.end();
            }
            if (pos > 0) {
                return content.substring(0, pos) + "\n" + resourceXml + content.substring(pos);
            }
        }

        // Если ничего не нашли — вставляем перед attributes или </mdclass:>
        String[] insertBefore = {"<attributes", "</mdclass:"};
        for (String tag : insertBefore) {
            int idx = content.indexOf(tag);
            if (idx > 0) {
                // Cuts at the newline before the tag so the resource takes a line of its own. For
                // `...\n  <attributes`, the text becomes `...` + `\n` + resource + `\n
                // <attributes`. A tag at offset 0 is skipped because `idx > 0` is required.
                int lineStart = content.lastIndexOf('\n', idx - 1);
                if (lineStart < 0) lineStart = 0;
                return content.substring(0, lineStart) + "\n" + resourceXml + content.substring(lineStart);
            }
        }

        // Caught in `execute` and returned as a failure; the file is left unchanged.
        throw new RuntimeException("Не удалось найти место для вставки ресурса");
    }

    /**
     * Replaces the five XML-special characters with entities, so `A&B<C` becomes `A&amp;B&lt;C`. A
     * null value would throw, but callers pass only values already checked as non-null.
     */
    private static String escapeXml(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&apos;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private String mapType(String type) {
        // Reference types such as `CatalogRef.Goods` pass through unchanged.
        if (type.contains("Ref.")) {
            return type;
        }
        // Accepts English or Russian names in any case; for example, `ЧИСЛО` maps to `Number`.
        // Unknown types are returned as given.
        return switch (type.toLowerCase()) {
            case "string", "строка" -> "String";
            case "number", "число" -> "Number";
            case "boolean", "булево" -> "Boolean";
            case "date", "дата" -> "Date";
            default -> type;
        };
    }

    /**
     * Produces the qualifier block for the mapped type: length for String, precision and scale for
     * Number, and DateTime fractions for Date. For example, `Number` with 10 and 3 gives precision
     * 10 and scale 3.
     */
    private String getTypeQualifiers(String type, int length, int precision, int scale) {
        String mappedType = mapType(type);
        if (mappedType.equals("String")) {
            return """
                <stringQualifiers>
                  <length>%d</length>
                </stringQualifiers>""".formatted(length);
        } else if (mappedType.equals("Number")) {
            return """
                <numberQualifiers>
                  <precision>%d</precision>
                  <scale>%d</scale>
                </numberQualifiers>""".formatted(precision, scale);
        } else if (mappedType.equals("Date")) {
            return """
                <dateQualifiers>
                  <dateFractions>DateTime</dateFractions>
                </dateQualifiers>""";
        }
        // Boolean, reference and unrecognised types get no qualifiers.
        return "";
    }

    private boolean supportsResources(MetadataKind kind) {
        // Only these four register kinds return true; every other kind returns false.
        return switch (kind) {
            case INFORMATION_REGISTER, ACCUMULATION_REGISTER, ACCOUNTING_REGISTER,
                 CALCULATION_REGISTER -> true;
            default -> false;
        };
    }

    private int getIntParam(Map<String, Object> params, String key, int defaultValue) {
        Object value = params.get(key);
        // Any `Number` is accepted and truncated by `intValue`, so 12.9 gives 12. A numeric string
        // such as "50" is not parsed and falls back to the default.
        if (value instanceof Number) {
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

/*
 * Adds a value to a 1C enumeration by editing its .mdo XML file in the workspace project. execute
 * validates the parameters, checks that the target names an enum, finds the project and the enum's
 * file, and then calls addEnumValue. addEnumValue reads the file, rejects a duplicate name, fills
 * the enum-value template with a fresh UUID, splices the result in through insertAfterValue or
 * insertAtEnd, and writes the file back. Every failure, thrown or detected, comes back as a
 * failure ToolResult rather than a failed future.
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
 * Tool для добавления значения в перечисление 1С.
 */
public class AddEnumValueTool implements ITool {

    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(AddEnumValueTool.class);

    /**
     * Both collaborators are obtained through getInstance in the constructor and are used for
     * reading and writing the file, generating UUIDs and filling templates.
     */
    private final MdoXmlService xmlService;
    private final MdoTemplates templates;

    /**
     * JSON schema for the tool's parameters: target, name and synonym are required and
     * insert_after is optional, though execute still accepts an empty synonym by falling back to
     * name.
     */
    private static final String SCHEMA = """
        {
            "type": "object",
            "properties": {
                "target": {
                    "type": "string",
                    "description": "FQN перечисления (например: Enum.СтатусыЗаказа)"
                },
                "name": {
                    "type": "string",
                    "description": "Техническое имя значения (CamelCase без пробелов)"
                },
                "synonym": {
                    "type": "string",
                    "description": "Отображаемое имя (синоним)"
                },
                "insert_after": {
                    "type": "string",
                    "description": "Имя значения, после которого вставить новое (необязательно, по умолчанию в конец)"
                }
            },
            "required": ["target", "name", "synonym"]
        }
        """;

    public AddEnumValueTool() {
        this.xmlService = MdoXmlService.getInstance();
        this.templates = MdoTemplates.getInstance();
    }

    @Override
    public String getName() {
        return "add_enum_value";
    }

    @Override
    public String getDescription() {
        return "Добавление значения в перечисление 1С";
    }

    @Override
    public String getParameterSchema() {
        return SCHEMA;
    }

    @Override
    public CompletableFuture<ToolResult> execute(Map<String, Object> parameters) {
        // supplyAsync without an executor runs on the common ForkJoinPool, and the catch below
        // turns any exception into a failure result, so the future itself completes normally.
        return CompletableFuture.supplyAsync(() -> {
            LOG.info("[TOOL] add_enum_value called with parameters: %s", parameters);
            try {
                // A parameter that is present but not a String throws ClassCastException here,
                // which the catch reports as a failure.
                String target = (String) parameters.get("target");
                String name = (String) parameters.get("name");
                String synonym = (String) parameters.get("synonym");
                String insertAfter = (String) parameters.get("insert_after");

                // Валидация
                if (target == null || !target.contains(".")) {
                    return ToolResult.failure("Некорректный target. Формат: Enum.ИмяПеречисления");
                }

                if (name == null || name.isEmpty()) {
                    return ToolResult.failure("Не указано имя значения (name)");
                }

                // A missing or empty synonym becomes the technical name, and the report then shows
                // that name as the synonym.
                if (synonym == null || synonym.isEmpty()) {
                    synonym = name;
                }

                // Проверяем что это перечисление
                var kind = MetadataKind.fromFqn(target);
                String enumName = MetadataKind.extractNameFromFqn(target);

                if (kind != MetadataKind.ENUM) {
                    return ToolResult.failure("Объект " + target + " не является перечислением");
                }

                // Находим проект
                var resolver = MetadataResolver.getInstance();
                IProject project = resolver.find1CProject();
                if (project == null) {
                    return ToolResult.failure("Проект 1С не найден в рабочей области");
                }

                // Путь к .mdo файлу
                String mdoPath = "src/Enums/" + enumName + "/" + enumName + ".mdo";
                IFile mdoFile = project.getFile(mdoPath);

                if (!mdoFile.exists()) {
                    return ToolResult.failure("Перечисление не найдено: " + mdoPath);
                }

                // Добавляем значение
                addEnumValue(mdoFile, name, synonym, insertAfter);

                LOG.info("[TOOL] add_enum_value: добавлено значение %s в %s", name, target);

                StringBuilder result = new StringBuilder();
                result.append("✅ Добавлено значение **").append(name).append("** в ").append(target).append("\n\n");
                result.append("- Синоним: ").append(synonym).append("\n");
                if (insertAfter != null && !insertAfter.isEmpty()) {
                    result.append("- Вставлено после: ").append(insertAfter).append("\n");
                }

                return ToolResult.success(result.toString());

            } catch (Exception e) {
                LOG.error("[TOOL] add_enum_value error: %s", e.getMessage());
                return ToolResult.failure("Ошибка добавления значения перечисления: " + e.getMessage());
            }
        });
    }

    /**
     * Reads, edits and rewrites the whole file, so the new value lands only if writeMdo succeeds.
     */
    private void addEnumValue(IFile mdoFile, String name, String synonym, String insertAfter)
            throws CoreException {

        String content = xmlService.getMdoContent(mdoFile);

        // Проверяем нет ли уже такого значения
        if (content.contains("<name>" + name + "</name>")) {
            throw new RuntimeException("Значение " + name + " уже существует");
        }

        // Создаём XML значения
        Map<String, String> params = new HashMap<>();
        // Each call generates a new UUID for the inserted value.
        params.put("UUID", xmlService.generateUuid());
        params.put("NAME", name);
        params.put("SYNONYM", synonym);

        String enumValueXml = templates.applyParameters(templates.getEnumValueTemplate(), params);

        String newContent;
        if (insertAfter != null && !insertAfter.isEmpty()) {
            // Вставляем после указанного значения
            newContent = insertAfterValue(content, enumValueXml, insertAfter);
        } else {
            // Вставляем в конец
            newContent = insertAtEnd(content, enumValueXml);
        }

        xmlService.writeMdo(mdoFile, newContent);
    }

    private String insertAfterValue(String content, String enumValueXml, String afterName) {
        // Ищем значение после которого вставляем
        String searchPattern = "<name>" + Pattern.quote(afterName) + "</name>.*?</enumValues>";
        Pattern pattern = Pattern.compile(searchPattern, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);

        if (matcher.find()) {
            int insertPos = matcher.end();
            // The new block is placed on its own line right after the matched closing tag.
            return content.substring(0, insertPos) + "\n" + enumValueXml + content.substring(insertPos);
        }

        LOG.warn("Значение %s не найдено, добавляем в конец", afterName);
        // If the named value is not found, the tool logs a warning and appends at the end instead
        // of failing.
        return insertAtEnd(content, enumValueXml);
    }

    private String insertAtEnd(String content, String enumValueXml) {
        // Ищем последний </enumValues> или место перед </mdclass:Enum>
        // Вставляем после последнего </enumValues>
        Pattern pattern = Pattern.compile("(</enumValues>)", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);

        int lastEnd = -1;
        // Scans all matches and keeps the end of the last one. With two value blocks, lastEnd is
        // the offset just past the second </enumValues>.
        while (matcher.find()) {
            lastEnd = matcher.end();
        }

        // Any match ends at least one tag length into the string, so a positive value means a
        // value block was found.
        if (lastEnd > 0) {
            return content.substring(0, lastEnd) + "\n" + enumValueXml + content.substring(lastEnd);
        }

        // Если нет </enumValues>, вставляем перед </mdclass:Enum>
        int closeTag = content.lastIndexOf("</mdclass:Enum>");
        if (closeTag > 0) {
            return content.substring(0, closeTag) + enumValueXml + "\n" + content.substring(closeTag);
        }

        // Reached only when the file has neither a value block nor the root closing tag.
        throw new RuntimeException("Не удалось найти место для вставки значения");
    }
}

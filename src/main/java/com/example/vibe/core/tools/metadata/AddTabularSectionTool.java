/*
 * Adds a tabular section with its attributes to a 1C metadata object by editing the object's .mdo
 * XML file in the 1C workspace project. The execute method checks the parameters and splits the
 * FQN into a metadata kind and an object name. It then finds the file at src/<kind
 * folder>/<name>/<name>.mdo. Next, addTabularSection reads the XML and refuses a section name that
 * already exists. It fills the section template with fresh UUIDs and with attribute XML built by
 * formatAttribute, splices the result in with insertTabularSection and writes the file back.
 * Exceptions thrown in the helpers reach the catch in execute and come back as a failure result.
 */
package com.example.vibe.core.tools.metadata;

import com.example.vibe.core.logging.VibeLogger;
import com.example.vibe.core.tools.ITool;
import com.example.vibe.core.tools.ToolResult;
import com.example.vibe.core.tools.metadata.services.MdoTemplates;
import com.example.vibe.core.tools.metadata.services.MdoXmlService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Инструмент для добавления табличной части к объекту метаданных.
 */
public class AddTabularSectionTool implements ITool {

    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(AddTabularSectionTool.class);

    /**
     * Both services are shared singletons, fetched once per tool instance; every read, UUID,
     * template and write goes through them.
     */
    private final MdoXmlService xmlService = MdoXmlService.getInstance();
    private final MdoTemplates templates = MdoTemplates.getInstance();

    @Override
    public String getName() {
        return "add_tabular_section";
    }

    @Override
    public String getDescription() {
        return "Добавление табличной части к объекту метаданных 1С (документу, справочнику и др.)";
    }

    @Override
    public String getParameterSchema() {
        // The schema lists synonym as required, but execute still falls back to the section name
        // when the synonym is null or empty.
        return """
            {
                "type": "object",
                "properties": {
                    "target": {
                        "type": "string",
                        "description": "FQN целевого объекта (например: Document.ЗаказКлиента)"
                    },
                    "name": {
                        "type": "string",
                        "description": "Техническое имя табличной части"
                    },
                    "synonym": {
                        "type": "string",
                        "description": "Отображаемое имя (синоним)"
                    },
                    "attributes": {
                        "type": "array",
                        "items": {
                            "type": "object",
                            "properties": {
                                "name": { "type": "string", "description": "Имя реквизита" },
                                "synonym": { "type": "string", "description": "Синоним реквизита" },
                                "type": { "type": "string", "description": "Тип: String, Number, Boolean, Date, CatalogRef.X" },
                                "length": { "type": "integer" },
                                "precision": { "type": "integer" },
                                "scale": { "type": "integer" }
                            },
                            "required": ["name", "type"]
                        },
                        "description": "Реквизиты табличной части"
                    }
                },
                "required": ["target", "name", "synonym", "attributes"]
            }
            """;
    }

    @Override
    public CompletableFuture<ToolResult> execute(Map<String, Object> parameters) {
        // The work runs asynchronously, and the catch inside the supplier turns every exception
        // into a failure result, so the future itself does not complete exceptionally from this
        // code.
        return CompletableFuture.supplyAsync(() -> {
            LOG.info("[TOOL] add_tabular_section called with parameters: %s", parameters);
            try {
                // A parameter of the wrong runtime type raises a ClassCastException here, which
                // the catch below reports as a failure.
                String target = (String) parameters.get("target");
                String name = (String) parameters.get("name");
                String synonym = (String) parameters.get("synonym");
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> attributes = (List<Map<String, Object>>) parameters.get("attributes");

                // A target must have the form Kind.Name, for example Document.ЗаказКлиента; a
                // value without a dot is rejected before any lookup.
                if (target == null || !target.contains(".")) {
                    return ToolResult.failure("Некорректный target");
                }
                if (name == null || name.isEmpty()) {
                    return ToolResult.failure("Не указано имя табличной части");
                }
                if (synonym == null || synonym.isEmpty()) {
                    synonym = name;
                }
                if (attributes == null || attributes.isEmpty()) {
                    return ToolResult.failure("Не указаны реквизиты табличной части");
                }

                MetadataKind kind = MetadataKind.fromFqn(target);
                String objectName = MetadataKind.extractNameFromFqn(target);
                // The object name becomes part of a file path, so separators and ".." are rejected
                // to keep the path inside the object's own folder.
                if (objectName == null || objectName.isEmpty() || objectName.contains("/")
                        || objectName.contains("\\") || objectName.contains("..")) {
                    return ToolResult.failure("Некорректный target");
                }

                // Проверяем, поддерживает ли объект табличные части
                if (kind == null || !supportsTabularSections(kind)) {
                    return ToolResult.failure("Объект " + target + " не поддерживает табличные части");
                }

                MetadataResolver resolver = MetadataResolver.getInstance();
                IProject project = resolver.find1CProject();
                if (project == null) {
                    return ToolResult.failure("Проект 1С не найден");
                }

                // For Document.ЗаказКлиента this builds src/<folder of the
                // kind>/ЗаказКлиента/ЗаказКлиента.mdo, relative to the project root.
                String mdoPath = "src/" + kind.getFolderName() + "/" + objectName + "/" + objectName + ".mdo";
                IFile mdoFile = project.getFile(mdoPath);
                if (!mdoFile.exists()) {
                    return ToolResult.failure("Объект не найден: " + mdoPath);
                }

                // This call throws if a section with the same name exists or if no insertion point
                // is found; both cases end up in the catch.
                addTabularSection(mdoFile, name, synonym, attributes);

                LOG.info("[TOOL] add_tabular_section: добавлена ТЧ %s в %s", name, target);
                StringBuilder result = new StringBuilder();
                result.append("✅ Добавлена табличная часть **").append(name).append("** в ").append(target).append("\n\n");
                result.append("- Синоним: ").append(synonym).append("\n");
                result.append("- Реквизитов: ").append(attributes.size()).append("\n");
                // The summary shows the attribute names and types as the caller passed them, not
                // the mapped type names written to the XML.
                for (Map<String, Object> attr : attributes) {
                    result.append("  - ").append(attr.get("name")).append(": ").append(attr.get("type")).append("\n");
                }
                return ToolResult.success(result.toString());

            } catch (Exception e) {
                LOG.error("[TOOL] add_tabular_section error: %s", e.getMessage());
                return ToolResult.failure("Ошибка: " + e.getMessage());
            }
        });
    }

    private void addTabularSection(IFile mdoFile, String name, String synonym, 
                                    List<Map<String, Object>> attributes) throws CoreException {
        String content = xmlService.getMdoContent(mdoFile);

        // Проверяем, что ТЧ с таким именем ещё нет
        Pattern tsPattern = Pattern.compile("<tabularSections[^>]*>\\s*(?:<producedTypes>.*?</producedTypes>\\s*)?<name>" + Pattern.quote(escapeXml(name)) + "</name>",
                Pattern.DOTALL);
        if (tsPattern.matcher(content).find()) {
            throw new RuntimeException("Табличная часть " + name + " уже существует");
        }

        // Генерируем XML для ТЧ и реквизитов
        Map<String, String> params = new HashMap<>();
        // Each call creates new UUIDs for the section and its four type ids; these map keys must
        // match the placeholder names in the tabular section template.
        params.put("UUID", xmlService.generateUuid());
        params.put("NAME", escapeXml(name));
        params.put("SYNONYM", escapeXml(synonym));
        params.put("TYPE_ID_OBJ_1", xmlService.generateUuid());
        params.put("TYPE_ID_OBJ_2", xmlService.generateUuid());
        params.put("TYPE_ID_ROW_1", xmlService.generateUuid());
        params.put("TYPE_ID_ROW_2", xmlService.generateUuid());

        // Генерируем XML для реквизитов ТЧ
        StringBuilder attrsXml = new StringBuilder();
        for (Map<String, Object> attr : attributes) {
            attrsXml.append(formatAttribute(attr));
        }
        params.put("ATTRIBUTES", attrsXml.toString());

        // The ATTRIBUTES value is already escaped XML, so the template receives ready markup for
        // the attribute list.
        String tsXml = templates.applyParameters(templates.getTabularSectionTemplate(), params);

        // Вставляем ТЧ ПОСЛЕ последнего существующего </tabularSections>
        content = insertTabularSection(content, tsXml);

        xmlService.writeMdo(mdoFile, content);
    }

    private String formatAttribute(Map<String, Object> attr) {
        // The attribute synonym defaults to its name. If the type is missing, mapType fails with a
        // NullPointerException, which execute reports as a failure.
        String attrName = (String) attr.get("name");
        String attrSynonym = attr.get("synonym") != null ? (String) attr.get("synonym") : attrName;
        String attrType = mapType((String) attr.get("type"));
        // Missing or non-numeric sizes fall back to length 100, precision 15 and scale 2.
        int length = getInt(attr, "length", 100);
        int precision = getInt(attr, "precision", 15);
        int scale = getInt(attr, "scale", 2);
        
        String typeQualifiers = getTypeQualifiers(attrType, length, precision, scale);
        
        // The qualifiers are inserted without escaping because they are generated markup; the
        // name, synonym and type are escaped before they are inserted.
        return """
            <attributes uuid="%s">
              <name>%s</name>
              <synonym>
                <key>ru</key>
                <value>%s</value>
              </synonym>
              <type>
                <types>%s</types>
                %s
              </type>
              <minValue xsi:type="core:UndefinedValue"/>
              <maxValue xsi:type="core:UndefinedValue"/>
              <dataHistory>Use</dataHistory>
              <fullTextSearch>Use</fullTextSearch>
            </attributes>
        """.formatted(
                xmlService.generateUuid(),
                escapeXml(attrName),
                escapeXml(attrSynonym),
                escapeXml(attrType),
                typeQualifiers
        );
    }

    /**
     * The ampersand is replaced first so that the entities added by later replacements are not
     * escaped a second time. For example, "<a&b>" becomes "&lt;a&amp;b&gt;". A null input stays
     * null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Ищет ПОСЛЕДНИЙ </tabularSections> и вставляет туда.
     * Если тегов нет — ищет позицию ПЕРЕД <forms объекта.
     */
    private String insertTabularSection(String content, String tsXml) {
        // Находим ПОСЛЕДНИЙ </tabularSections> (а не первый)
        Pattern pattern = Pattern.compile("(</tabularSections>)", Pattern.DOTALL);
        // The loop runs to the last match, so lastEnd holds the index just past the final closing
        // tag, or -1 if there is none.
        Matcher matcher = pattern.matcher(content);
        int lastEnd = -1;
        while (matcher.find()) {
            lastEnd = matcher.end();
        }
        
        if (lastEnd > 0) {
            // The new section goes on a new line directly after the last existing section, so
            // sections stay grouped in file order.
            return content.substring(0, lastEnd) + "\n" + tsXml + content.substring(lastEnd);
        }
        
        // Если тегов нет — ищем позицию ПЕРЕД <forms объекта
        int insertPos = content.indexOf("<forms");
        if (insertPos < 0) {
            // Ищем перед закрывающим mdclass-тегом
            insertPos = content.lastIndexOf("</mdclass:");
        }
        if (insertPos > 0) {
            // Вставляем ПЕРЕД найденным тегом
            int lineStart = content.lastIndexOf('\n', insertPos - 1);
            if (lineStart < 0) lineStart = 0;
            return content.substring(0, lineStart) + "\n" + tsXml + content.substring(lineStart);
        }
        
        // Content that has neither a tabularSections close tag, a forms tag nor a closing mdclass
        // tag cannot take a section; the exception becomes a failure result.
        throw new RuntimeException("Не удалось найти место для вставки табличной части");
    }

    private boolean supportsTabularSections(MetadataKind kind) {
        // Only these ten kinds are accepted, and every other kind is rejected by execute.
        return switch (kind) {
            case CATALOG, DOCUMENT, CHART_OF_CHARACTERISTIC_TYPES, 
                 CHART_OF_ACCOUNTS, CHART_OF_CALCULATION_TYPES,
                 DATA_PROCESSOR, REPORT, BUSINESS_PROCESS, TASK, EXCHANGE_PLAN -> true;
            default -> false;
        };
    }

    private String mapType(String type) {
        // Reference types such as CatalogRef.X are checked before lowercasing, so they pass
        // through with their case unchanged.
        if (type.contains("Ref.")) return type;
        // English or Russian primitive names are matched without regard to case, for example
        // "строка" or "STRING" both become "String". Any other value is kept exactly as given.
        return switch (type.toLowerCase()) {
            case "string", "строка" -> "String";
            case "number", "число" -> "Number";
            case "boolean", "булево" -> "Boolean";
            case "date", "дата" -> "Date";
            default -> type;
        };
    }

    private String getTypeQualifiers(String type, int length, int precision, int scale) {
        // Only String and Number receive qualifiers, and the comparison uses the mapped name;
        // Boolean, Date and reference types get an empty string.
        if (type.equals("String")) {
            return "<stringQualifiers><length>" + length + "</length></stringQualifiers>";
        } else if (type.equals("Number")) {
            return "<numberQualifiers><precision>" + precision + "</precision><scale>" + scale + "</scale></numberQualifiers>";
        }
        return "";
    }

    private int getInt(Map<String, Object> map, String key, int defaultValue) {
        Object val = map.get(key);
        // Any Number subtype is accepted and truncated by intValue, so 10.7 becomes 10. A string
        // such as "50" is not parsed and gives the default instead.
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        return defaultValue;
    }
}

/*
 * Adds a dimension element to a register's .mdo metadata file in the workspace's 1C project.
 * execute reads and validates the parameters, works out the register kind and name from the FQN,
 * accepts only the four register kinds, finds the file at src/<folder>/<name>/<name>.mdo and then
 * calls addDimension. addDimension reads the XML as text, rejects a name already present, fills
 * the dimension template through mapType and getTypeQualifiers, splices the result in with
 * insertDimension and writes the file back. Each error, thrown or detected, reaches the caller as
 * a failed ToolResult rather than an exception.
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
 * Tool для добавления измерения к регистрам 1С. Поддерживает:
 * AccumulationRegister, InformationRegister, AccountingRegister,
 * CalculationRegister
 */
public class AddDimensionTool implements ITool {

  private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(AddDimensionTool.class);

  /**
   * Only target, name, synonym and type are required; execute supplies the defaults for the five
   * optional fields through getIntParam and getBoolParam, so the defaults here and in execute must
   * be kept in step.
   */
  private static final String SCHEMA =
      """
{
    "type": "object",
    "properties": {
        "target": {
            "type": "string",
            "description": "FQN регистра (например: AccumulationRegister.ОстаткиТоваров, InformationRegister.Курсы)"
        },
        "name": {
            "type": "string",
            "description": "Техническое имя измерения (CamelCase)"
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
            "description": "Количество знаков после запятой (для типа Number, по умолчанию 0)"
        },
        "master": {
            "type": "boolean",
            "description": "Ведущее измерение - при удалении записи регистратора удаляются записи регистра (по умолчанию false)"
        },
        "mainFilter": {
            "type": "boolean",
            "description": "Основной отбор - включает измерение в основной отбор (по умолчанию true)"
        }
    },
    "required": ["target", "name", "synonym", "type"]
}
""";

  private final MdoXmlService xmlService = MdoXmlService.getInstance();
  private final MdoTemplates templates = MdoTemplates.getInstance();

  @Override
  public String getName() {
    return "add_dimension";
  }

  @Override
  public String getDescription() {
    return "Добавление измерения к регистру 1С (накопления, сведений, бухгалтерии, расчета)";
  }

  @Override
  public String getParameterSchema() {
    return SCHEMA;
  }

  @Override
  public CompletableFuture<ToolResult> execute(Map<String, Object> parameters) {
    // supplyAsync without an executor runs on the common ForkJoinPool; because the lambda catches
    // every Exception, the future always completes normally with a success or failure result.
    return CompletableFuture.supplyAsync(
        () -> {
          LOG.info("[TOOL] add_dimension called with parameters: %s", parameters);
          try {
            // Извлекаем параметры
            String target = (String) parameters.get("target");
            // The String casts throw ClassCastException for non-string values, and the catch below
            // turns that into a failure result.
            String name = (String) parameters.get("name");
            String synonym = (String) parameters.get("synonym");
            String type = (String) parameters.get("type");
            // A non-numeric value, such as the string "50", is silently replaced by the default
            // instead of being rejected.
            int length = getIntParam(parameters, "length", 100);
            int precision = getIntParam(parameters, "precision", 15);
            int scale = getIntParam(parameters, "scale", 0);
            boolean master = getBoolParam(parameters, "master", false);
            boolean mainFilter = getBoolParam(parameters, "mainFilter", true);

            // Валидация
            if (target == null || !target.contains(".")) {
              return ToolResult.failure(
                  "Некорректный target. Формат: Тип.Имя (например: AccumulationRegister.ОстаткиТоваров)");
            }
            if (name == null || name.isEmpty()) {
              return ToolResult.failure("Не указано имя измерения (name)");
            }
            if (synonym == null || synonym.isEmpty()) {
              // An empty or missing synonym falls back to the name, so unlike the other required
              // fields a missing synonym does not fail the call.
              synonym = name; // Используем имя как синоним по умолчанию
            }
            if (type == null || type.isEmpty()) {
              return ToolResult.failure("Не указан тип измерения (type)");
            }

            // Определяем тип объекта и имя
            MetadataKind kind = MetadataKind.fromFqn(target);
            String objectName = MetadataKind.extractNameFromFqn(target);

            // Either value can be null for an unrecognised prefix or a malformed FQN, and both
            // cases are reported the same way.
            if (kind == null || objectName == null) {
              return ToolResult.failure("Не удалось распознать объект: " + target);
            }

            // Проверяем что это регистр с измерениями
            if (!supportsDimensions(kind)) {
              return ToolResult.failure(
                  "Тип "
                      + kind.getRussianSingular()
                      + " не поддерживает измерения. "
                      + "Используйте: InformationRegister, AccumulationRegister, "
                      + "AccountingRegister, CalculationRegister");
            }

            // Находим объект в проекте
            MetadataResolver resolver = MetadataResolver.getInstance();
            IProject project = resolver.find1CProject();
            if (project == null) {
              return ToolResult.failure("Проект 1С не найден в рабочей области");
            }

            // The path is relative to the project root; for target AccumulationRegister.X it
            // becomes src/<folder of that kind>/X/X.mdo.
            String mdoPath = "src/" + kind.getFolderName() + "/" + objectName + "/" + objectName + ".mdo";

            IFile mdoFile = project.getFile(mdoPath);
            if (!mdoFile.exists()) {
              return ToolResult.failure("Регистр не найден: " + mdoPath);
            }

            // Добавляем измерение
            addDimension(mdoFile, name, synonym, type, length, precision, scale, master, mainFilter);

            // Reached only when addDimension returned; a duplicate name or a missing insertion
            // point makes it throw, which the catch reports.
            LOG.info("[TOOL] add_dimension: добавлено измерение %s в %s", name, target);

            // Формируем результат
            StringBuilder result = new StringBuilder();
            result
                .append("✅ Добавлено измерение **")
                .append(name)
                .append("** в ")
                .append(target)
                .append("\n\n");
            result.append("- Синоним: ").append(synonym).append("\n");
            result.append("- Тип: ").append(type).append("\n");
            if (master) {
              result.append("- ✓ Ведущее измерение\n");
            }
            if (mainFilter) {
              result.append("- ✓ Основной отбор\n");
            }

            return ToolResult.success(result.toString());

          } catch (Exception e) {
            // Only the message is logged, so the stack trace of the failure is not recorded.
            LOG.error("[TOOL] add_dimension error: %s", e.getMessage());
            return ToolResult.failure("Ошибка добавления измерения: " + e.getMessage());
          }
        });
  }

  /** Добавляет измерение к регистру. */
  private void addDimension(
      IFile mdoFile,
      String name,
      String synonym,
      String type,
      int length,
      int precision,
      int scale,
      boolean master,
      boolean mainFilter)
      throws CoreException {

    // The whole .mdo is handled as a string; every later step edits text with regexes and offsets
    // instead of parsing XML.
    String content = xmlService.getMdoContent(mdoFile);

    // Проверяем что измерение с таким именем не существует
    Pattern checkPattern =
        Pattern.compile("<dimensions[^>]*>\\s*<name>" + Pattern.quote(name) + "</name>", Pattern.DOTALL);
    // The pattern finds a <dimensions> opening tag followed, after whitespace only, by
    // <name>NAME</name>; Pattern.quote makes regex characters in the name match literally.
    if (checkPattern.matcher(content).find()) {
      throw new RuntimeException("Измерение " + name + " уже существует");
    }

    // Генерируем XML измерения
    Map<String, String> params = new HashMap<>();
    // A fresh UUID is generated on each call, so each added dimension gets its own identifier.
    params.put("UUID", xmlService.generateUuid());
    params.put("NAME", name);
    params.put("SYNONYM", synonym);
    params.put("TYPE", mapType(type));
    // For Boolean and reference types this is an empty string, so the template receives no
    // qualifier block.
    params.put("TYPE_QUALIFIERS", getTypeQualifiers(type, length, precision, scale));
    params.put("MASTER", String.valueOf(master));
    params.put("MAIN_FILTER", String.valueOf(mainFilter));

    String dimensionXml = templates.applyParameters(templates.getDimensionTemplate(), params);

    // Вставляем измерение
    String newContent = insertDimension(content, dimensionXml);

    // Записываем
    xmlService.writeMdo(mdoFile, newContent);
  }

  /**
   * Вставляет XML измерения в нужное место MDO: после последнего измерения, либо перед
   * resources, attributes или закрывающим тегом.
   */
  private String insertDimension(String content, String dimensionXml) {
    // Ищем конец последнего тега </dimensions>
    Pattern pattern = Pattern.compile("(</dimensions>)", Pattern.DOTALL);
    Matcher matcher = pattern.matcher(content);

    // The loop keeps the end offset of the last match, so with two existing dimensions the new one
    // is inserted right after the second </dimensions>.
    int lastEnd = -1;
    while (matcher.find()) {
      lastEnd = matcher.end();
    }

    // A match always ends at offset 13 or later, so a positive value means at least one closing
    // tag was found.
    if (lastEnd > 0) {
      return content.substring(0, lastEnd) + "\n" + dimensionXml + content.substring(lastEnd);
    }

    // Если нет тега </dimensions>, ищем место для вставки
    String[] insertBefore = {"<resources", "<attributes", "</mdclass:"};
    for (String tag : insertBefore) {
      int idx = content.indexOf(tag);
      // A tag at offset 0 is treated as not found.
      if (idx > 0) {
        // The insertion moves back to the newline before the tag's line, so the dimension XML sits
        // on its own line between two newlines and the tag's line keeps its indentation.
        int lineStart = content.lastIndexOf('\n', idx - 1);
        if (lineStart < 0) {
          lineStart = 0;
        }
        return content.substring(0, lineStart) + "\n" + dimensionXml + content.substring(lineStart);
      }
    }

    // Thrown when the file has none of the anchors; execute turns it into a failure result.
    throw new RuntimeException("Не удалось найти место для вставки измерения");
  }

  /** Преобразует тип пользователя в тип 1С. */
  private String mapType(String type) {
    // Если это ссылочный тип — возвращаем как есть
    if (type.contains("Ref.")) {
      // Any type containing "Ref.", such as CatalogRef.Товары, is passed through unchanged, and so
      // gets no qualifiers.
      return type;
    }

    // Маппинг простых типов
    return switch (type.toLowerCase()) {
      case "string", "строка" -> "String";
      case "number", "число" -> "Number";
      case "boolean", "булево" -> "Boolean";
      case "date", "дата" -> "Date";
      default -> type;
    };
  }

  /** Формирует квалификаторы типа. */
  private String getTypeQualifiers(String type, int length, int precision, int scale) {
    String mappedType = mapType(type);

    // The input is mapped again so that Russian or lower-case input also selects a qualifier; with
    // the defaults, String gives length 100 and Number gives precision 15 and scale 0.
    if (mappedType.equals("String")) {
      return "<stringQualifiers>\n  <length>%d</length>\n</stringQualifiers>".formatted(length);
    } else if (mappedType.equals("Number")) {
      return ("<numberQualifiers>\n"
              + "  <precision>%d</precision>\n"
              + "  <scale>%d</scale>\n"
              + "</numberQualifiers>")
          .formatted(precision, scale);
    } else if (mappedType.equals("Date")) {
      // Date qualifiers are fixed to DateTime fractions; no parameter changes them.
      return "<dateQualifiers>\n  <dateFractions>DateTime</dateFractions>\n</dateQualifiers>";
    }

    return "";
  }

  /** Проверяет поддерживает ли тип объекта измерения. */
  private boolean supportsDimensions(MetadataKind kind) {
    // Only these four kinds pass; any other kind makes execute return a failure naming the kind.
    return switch (kind) {
      case INFORMATION_REGISTER,
          ACCUMULATION_REGISTER,
          ACCOUNTING_REGISTER,
          CALCULATION_REGISTER ->
          true;
      default -> false;
    };
  }

  private int getIntParam(Map<String, Object> params, String key, int defaultValue) {
    Object value = params.get(key);
    // Any Number subtype is accepted and truncated by intValue, so 10.7 becomes 10.
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    return defaultValue;
  }

  private boolean getBoolParam(Map<String, Object> params, String key, boolean defaultValue) {
    Object value = params.get(key);
    // Only real Boolean values count; a string such as "true" is ignored and the default is used.
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    return defaultValue;
  }
}

/*
 * Reads the source of one module of a 1C metadata object and returns it as a numbered, fenced BSL
 * excerpt. execute runs on a background task. It checks kind, name and module, then resolves the
 * object through MetadataResolver. It maps the module argument to a canonical key with
 * normalizeModuleType and picks the file with getModuleFile, which getModuleDisplayName also uses
 * for the header. readFileContent produces the requested line range, and countLines is called only
 * when end_line is supplied, to fill in the total and a hint for reading further.
 */
package com.example.vibe.core.tools.metadata;

import com.example.vibe.core.tools.ITool;
import com.example.vibe.core.tools.ToolResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IFile;

/**
 * Инструмент для открытия модулей объектов метаданных 1С.
 * Позволяет просматривать код модулей: ОбъектМодуль, МенеджерМодуль,
 * МодульНабораЗаписей, МодульФормы и другие.
 */
public class OpenModuleTool implements ITool {

    @Override
    public String getName() {
        return "open_module";
    }

    @Override
    public String getDescription() {
        return "Открыть модуль объекта метаданных 1С. Читает код из ObjectModule, ManagerModule, RecordSetModule или модуля формы.";
    }

    @Override
    public String getParameterSchema() {
        // The schema marks kind, name and module as required, and execute checks those same three
        // again, returning a separate failure message for each one that is null or empty.
        return """
            {
                "type": "object",
                "properties": {
                    "kind": {
                        "type": "string",
                        "description": "Тип объекта: Catalog/Справочник, Document/Документ и др."
                    },
                    "name": {
                        "type": "string",
                        "description": "Имя объекта метаданных"
                    },
                    "module": {
                        "type": "string",
                        "description": "Тип модуля: Module, ObjectModule/МодульОбъекта, ManagerModule/МодульМенеджера, RecordSetModule/МодульНабораЗаписей, FormModule/МодульФормы"
                    },
                    "form_name": {
                        "type": "string",
                        "description": "Имя формы (только для module=FormModule)"
                    },
                    "start_line": {
                        "type": "integer",
                        "description": "Начальная строка (по умолчанию 1)"
                    },
                    "end_line": {
                        "type": "integer",
                        "description": "Конечная строка (если не указана — читать до конца)"
                    }
                },
                "required": ["kind", "name", "module"]
            }
            """;
    }

    @Override
    public CompletableFuture<ToolResult> execute(Map<String, Object> parameters) {
        // supplyAsync without an executor runs this lambda on the common ForkJoinPool, so metadata
        // lookup and file reads happen off the caller's thread.
        return CompletableFuture.supplyAsync(() -> {
            String kindStr = (String) parameters.get("kind");
            String name = (String) parameters.get("name");
            String moduleType = (String) parameters.get("module");
            String formName = (String) parameters.get("form_name");
            // The defaults of 1 and Integer.MAX_VALUE mean the whole file. endLineProvided tests
            // only for the key, so an end_line that is present but null or non-numeric still
            // counts as provided while endLine stays MAX_VALUE.
            int startLine = 1;
            int endLine = Integer.MAX_VALUE;
            boolean endLineProvided = parameters.containsKey("end_line");

            Object startObj = parameters.get("start_line");
            // Accepting any Number covers Integer, Long or Double from a JSON parser; intValue
            // truncates, so 10.7 becomes 10.
            if (startObj instanceof Number n) startLine = n.intValue();

            Object endObj = parameters.get("end_line");
            if (endObj instanceof Number n) endLine = n.intValue();

            if (kindStr == null || kindStr.isEmpty()) {
                return ToolResult.failure("Укажите тип объекта (kind)");
            }
            if (name == null || name.isEmpty()) {
                return ToolResult.failure("Укажите имя объекта (name)");
            }
            if (moduleType == null || moduleType.isEmpty()) {
                return ToolResult.failure("Укажите тип модуля (module): ObjectModule, ManagerModule, RecordSetModule, FormModule");
            }

            // fromString yields null for an unrecognized kind, which becomes a failure before any
            // lookup is attempted.
            MetadataKind kind = MetadataKind.fromString(kindStr);
            if (kind == null) {
                return ToolResult.failure("Неизвестный тип объекта: " + kindStr);
            }

            try {
                MetadataResolver resolver = MetadataResolver.getInstance();
                MetadataResolver.MetadataObject obj = resolver.getMetadata(kind, name);

                if (obj == null) {
                    return ToolResult.failure(kind.getRussianSingular() + " '" + name + "' не найден");
                }

                // Strings that normalizeModuleType does not recognize pass through unchanged,
                // reach the default branch of getModuleFile and produce null, which leads to the
                // not-found message listing the object's modules.
                String normalizedModule = normalizeModuleType(moduleType);
                IFile moduleFile = getModuleFile(obj, normalizedModule, formName);

                // The exists check also covers a file handle that is returned but has no file
                // behind it in the workspace.
                if (moduleFile == null || !moduleFile.exists()) {
                    List<String> availableModules = obj.getAvailableModules();
                    StringBuilder sb = new StringBuilder();
                    sb.append("Модуль '").append(moduleType).append("' не найден в ")
                      .append(kind.getRussianSingular()).append(".").append(name).append("\n\n");
                    if (!availableModules.isEmpty()) {
                        sb.append("Доступные модули:\n");
                        for (String m : availableModules) {
                            sb.append("- ").append(m).append("\n");
                        }
                    }
                    return ToolResult.failure(sb.toString());
                }

                String content = readFileContent(moduleFile, startLine, endLine);
                // Counting needs a second full pass over the file, so it is done only when
                // end_line was given; -1 marks that no count was taken.
                int totalLines = endLineProvided ? countLines(moduleFile) : -1;

                StringBuilder sb = new StringBuilder();
                sb.append("**").append(kind.getRussianSingular()).append(".").append(obj.getName())
                  .append(" / ").append(getModuleDisplayName(normalizedModule, formName)).append("**\n");
                sb.append("Путь: `").append(moduleFile.getFullPath().toString()).append("`\n");
                // For end_line=50 in a 120-line file the header reads "Строки: 1-50 из 120"; for
                // end_line=200 the min clamps it to "1-120 из 120".
                if (endLineProvided && totalLines >= 0) {
                    sb.append("Строки: ").append(startLine).append("-")
                      .append(Math.min(endLine, totalLines)).append(" из ").append(totalLines).append("\n\n");
                } else {
                    sb.append("Строки: ").append(startLine).append("-конец\n\n");
                }
                sb.append("```bsl\n");
                sb.append(content);
                sb.append("```\n");

                // With end_line=50 of 120 lines this suggests start_line=51. totalLines > 0
                // suppresses the hint for an empty file or when countLines failed and returned 0.
                if (endLineProvided && totalLines > 0 && endLine < totalLines) {
                    sb.append("\n*Для просмотра остального кода укажите start_line=").append(endLine + 1).append("*\n");
                }

                return ToolResult.success(sb.toString(), ToolResult.ToolResultType.CODE);

            } catch (Exception e) {
                // This also catches the RuntimeException that readFileContent throws on read
                // errors, so the caller gets a failure result and not an exceptionally completed
                // future.
                return ToolResult.failure("Ошибка: " + e.getMessage());
            }
        });
    }

    /**
     * Matching uses Cyrillic stems as substrings, so "МодульОбъекта" lowercases to text containing
     * "объект" and maps to ObjectModule. English names must match exactly, so "Form" alone matches
     * nothing and is returned as given. Plain "Модуль" contains none of the stems and reaches the
     * final check.
     */
    private String normalizeModuleType(String moduleType) {
        String lower = moduleType.toLowerCase();
        if (lower.contains("объект") || lower.equals("objectmodule")) return "ObjectModule";
        if (lower.contains("менеджер") || lower.equals("managermodule")) return "ManagerModule";
        if (lower.contains("набор") || lower.contains("recordset") || lower.equals("recordsetmodule")) return "RecordSetModule";
        if (lower.contains("форм") || lower.equals("formmodule")) return "FormModule";
        if (lower.equals("module") || lower.equals("модуль")) return "Module";
        return moduleType;
    }

    /**
     * formName is consulted only in the FormModule branch; every other canonical key maps directly
     * to one accessor of the metadata object.
     */
    private IFile getModuleFile(MetadataResolver.MetadataObject obj, String moduleType, String formName) {
        return switch (moduleType) {
            case "Module" -> obj.getModule();
            case "ObjectModule" -> obj.getObjectModule();
            case "ManagerModule" -> obj.getManagerModule();
            case "RecordSetModule" -> obj.getRecordSetModule();
            case "FormModule" -> {
                if (formName != null && !formName.isEmpty()) {
                    yield obj.getFormModule(formName);
                }
                // Without a form name, fall back to the first form of the object
                try {
                    List<String> forms = obj.getFormNames();
                    if (!forms.isEmpty()) {
                        // The first name in the order getFormNames returns is used. The header
                        // then shows no form name, because formName is still null or empty.
                        yield obj.getFormModule(forms.get(0));
                    }
                } catch (Exception e) {
                    // treated as no form module
                }
                yield null;
            }
            default -> null;
        };
    }

    private String getModuleDisplayName(String moduleType, String formName) {
        return switch (moduleType) {
            case "Module" -> "Модуль";
            case "ObjectModule" -> "Модуль объекта";
            case "ManagerModule" -> "Модуль менеджера";
            case "RecordSetModule" -> "Модуль набора записей";
            // A null formName prints as "Форма " with an empty name, which happens when the
            // fallback to the first form was used.
            case "FormModule" -> "Форма " + (formName != null ? formName : "");
            default -> moduleType;
        };
    }

    private String readFileContent(IFile file, int startLine, int endLine) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getContents(), StandardCharsets.UTF_8))) {
            String line;
            int lineNum = 0;
            while ((line = reader.readLine()) != null) {
                lineNum++;
                if (lineNum >= startLine && lineNum <= endLine) {
                    sb.append(String.format("%4d│ %s%n", lineNum, line));
                }
                // Stopping once past endLine avoids reading the rest of a large file when only a
                // leading range is requested.
                if (lineNum > endLine) break;
            }
        } catch (Exception e) {
            // Read errors fail the call; execute turns the exception into a failure result.
            throw new RuntimeException("Ошибка чтения: " + e.getMessage(), e);
        }
        return sb.toString();
    }

    /**
     * Read errors return 0 instead of throwing, so a failed count never fails the call; execute
     * treats 0 as no remaining lines and shows no continuation hint.
     */
    private int countLines(IFile file) {
        int count = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getContents(), StandardCharsets.UTF_8))) {
            while (reader.readLine() != null) count++;
        } catch (Exception e) {
            return 0;
        }
        return count;
    }
}

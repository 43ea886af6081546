/*
 * Adds a form to a 1C metadata object in the workspace's 1C project. execute validates the
 * parameters, finds the object's .mdo file, inserts a form reference into it (and, if requested, a
 * default-form tag), then creates the form folder with Form.form and Module.bsl. The .mdo is
 * edited before any form file is written, so a duplicate name is rejected before anything is
 * created. The form template depends on both form_type and the metadata kind. Every error is
 * caught inside the async task and returned as a failure result.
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
 * Tool для добавления форм к объектам метаданных 1С.
 *
 * Параметры:
 * - target: FQN объекта (например, "Catalog.Контрагенты")
 * - name: Имя формы (например, "ФормаЭлемента", "ФормаСписка")
 * - form_type: Тип формы (ItemForm, ListForm, ChoiceForm, RecordForm, Custom)
 * - set_as_main: Установить как основную форму этого типа (опционально)
 */
public class AddFormTool implements ITool {

    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(AddFormTool.class);

    /**
     * Both services come from singletons in the constructor and are shared by every helper below;
     * MdoXmlService does all reading and writing of files and MdoTemplates supplies the text
     * templates.
     */
    private final MdoXmlService xmlService;
    private final MdoTemplates templates;

    public AddFormTool() {
        this.xmlService = MdoXmlService.getInstance();
        this.templates = MdoTemplates.getInstance();
    }

    @Override
    public String getName() {
        return "add_form";
    }

    @Override
    public String getDescription() {
        return "Создание формы для объекта метаданных 1С (справочника, документа, обработки и др.)";
    }

    @Override
    public String getParameterSchema() {
        // The schema marks form_type as required, but execute does not enforce this: a missing or
        // empty form_type is treated as Custom, and set_as_main defaults to false.
        return """
            {
                "type": "object",
                "properties": {
                    "target": {
                        "type": "string",
                        "description": "FQN целевого объекта (например: Catalog.Контрагенты)"
                    },
                    "name": {
                        "type": "string",
                        "description": "Имя формы (например: ФормаЭлемента, ФормаСписка)"
                    },
                    "form_type": {
                        "type": "string",
                        "enum": ["ItemForm", "ListForm", "ChoiceForm", "RecordForm", "Custom"],
                        "description": "Тип формы: ItemForm (элемента), ListForm (списка), ChoiceForm (выбора), RecordForm (записи для регистров), Custom (произвольная)"
                    },
                    "set_as_main": {
                        "type": "boolean",
                        "description": "Установить как основную форму этого типа (по умолчанию false)"
                    }
                },
                "required": ["target", "name", "form_type"]
            }
            """;
    }

    @Override
    public CompletableFuture<ToolResult> execute(Map<String, Object> parameters) {
        // The work runs on the default async executor. Every outcome, including exceptions, is
        // turned into a ToolResult, so the future itself never completes exceptionally from inside
        // this block.
        return CompletableFuture.supplyAsync(() -> {
            LOG.info("[TOOL] add_form called with parameters: %s", parameters);

            try {
                // 1. Извлекаем параметры
                String target = (String) parameters.get("target");
                // If target, name or form_type is not a String, these casts throw
                // ClassCastException, which the catch below turns into a failure result.
                String formName = (String) parameters.get("name");
                String formType = (String) parameters.get("form_type");
                // Only an actual Boolean true enables the flag; a string such as "true" or a
                // missing key leaves it false.
                boolean setAsMain = Boolean.TRUE.equals(parameters.get("set_as_main"));

                // 2. Валидация
                if (target == null || !target.contains(".")) {
                    return ToolResult.failure("Некорректный target. Формат: Тип.Имя (например: Catalog.Контрагенты)");
                }
                if (formName == null || formName.isEmpty()) {
                    return ToolResult.failure("Не указано имя формы (name)");
                }
                // The form name becomes a folder name under Forms, so it must not contain
                // separators or be "." or "..". For example, "../X" is rejected here.
                if (!isSinglePathSegment(formName)) {
                    return ToolResult.failure("Некорректное имя формы: " + formName);
                }
                // A Custom form gets the generic template and never a default-form tag.
                if (formType == null || formType.isEmpty()) {
                    formType = "Custom";
                }

                MetadataKind kind = MetadataKind.fromFqn(target);
                String objectName = MetadataKind.extractNameFromFqn(target);
                if (kind == null || objectName == null) {
                    return ToolResult.failure("Не удалось распознать объект: " + target);
                }
                // The object name is also used as a folder and file name in the .mdo path, so it
                // gets the same segment check as the form name.
                if (!isSinglePathSegment(objectName)) {
                    return ToolResult.failure("Некорректное имя объекта: " + objectName);
                }

                if (!supportsForms(kind)) {
                    return ToolResult.failure("Тип " + kind.getRussianSingular() + " не поддерживает формы");
                }

                // 3. Находим проект 1С
                MetadataResolver resolver = MetadataResolver.getInstance();
                IProject project = resolver.find1CProject();
                if (project == null) {
                    return ToolResult.failure("Проект 1С не найден в рабочей области");
                }

                // 4. Проверяем существование родительского объекта
                String mdoPath = "src/" + kind.getFolderName() + "/" + objectName + "/" + objectName + ".mdo";
                IFile mdoFile = project.getFile(mdoPath);
                if (!mdoFile.exists()) {
                    return ToolResult.failure("Объект не найден: " + mdoPath);
                }

                // 5. Обновляем .mdo объекта; уже существующая форма отклоняется до записи файлов
                String synonym = formNameToSynonym(formName);
                // This throws RuntimeException if the form already exists. No form files have been
                // written at that point, and execute's catch reports the error.
                updateObjectMdo(mdoFile, formName, synonym, formType, setAsMain, kind, objectName);

                // 6. Создаём структуру формы
                String formFolderPath = "src/" + kind.getFolderName() + "/" + objectName + "/Forms/" + formName;

                // Создаём файлы формы
                createFormFiles(project, formFolderPath, formType, kind, objectName);

                LOG.info("[TOOL] add_form: создана форма %s для %s", formName, target);

                // 7. Формируем результат
                StringBuilder result = new StringBuilder();
                result.append("✅ Создана форма **").append(formName).append("** для ").append(target).append("\n\n");
                result.append("- Путь: `").append(formFolderPath).append("`\n");
                result.append("- Тип: ").append(formType).append("\n");
                result.append("- Добавлена в .mdo объекта\n");
                // This repeats the check used in updateObjectMdo. With set_as_main on an ItemForm
                // for a register, the tag is null, so nothing is set and nothing is reported.
                if (setAsMain && getDefaultFormTag(kind, formType) != null) {
                    result.append("- ✓ Установлена как основная форма\n");
                }

                return ToolResult.success(result.toString());

            } catch (Exception e) {
                // Only the exception message is logged and returned; the stack trace is not.
                LOG.error("[TOOL] add_form error: %s", e.getMessage());
                return ToolResult.failure("Ошибка создания формы: " + e.getMessage());
            }
        });
    }

    /**
     * Создаёт файлы формы.
     */
    private void createFormFiles(IProject project, String formFolderPath,
                                  String formType, MetadataKind kind, String objectName) throws CoreException {

        // Создаём папку формы
        xmlService.createObjectFolder(project, formFolderPath);

        // Создаём Form.form
        String formContent = getFormContentByType(formType, kind, objectName);
        // Form.form is written with the same writeMdo call used for .mdo files.
        IFile formFile = project.getFile(formFolderPath + "/Form.form");
        xmlService.writeMdo(formFile, formContent);

        // Создаём Module.bsl
        String moduleContent = templates.getFormModuleTemplate();
        // The module gets one fixed template whatever the form type is.
        IFile moduleFile = project.getFile(formFolderPath + "/Module.bsl");
        xmlService.writeMdo(moduleFile, moduleContent);

        LOG.debug("Созданы файлы формы: %s (тип: %s)", formFolderPath, formType);
    }

    /**
     * Возвращает шаблон формы в зависимости от типа и объекта.
     */
    private String getFormContentByType(String formType, MetadataKind kind, String objectName) {
        // Определяем ExtInfo тип в зависимости от вида объекта
        String extInfoType = getFormExtInfo(kind);
        // List and choice forms take the plain "<EnglishName>.<objectName>" type. Item forms use
        // the Object-suffixed type and record forms use the Record-suffixed type.
        String objectType = kind.getEnglishName() + "." + objectName;

        // Custom and any unrecognised form_type fall to the generic template, which ignores the
        // kind and object name.
        return switch (formType) {
            case "ItemForm" -> templates.getItemFormFileTemplate(getObjectType(kind, objectName), extInfoType);
            case "ListForm" -> templates.getListFormFileTemplate(objectType);
            case "ChoiceForm" -> templates.getChoiceFormFileTemplate(objectType);
            // Record forms reuse the item-form template, with a register record type instead of an
            // object type.
            case "RecordForm" -> templates.getItemFormFileTemplate(getRecordType(kind, objectName), extInfoType);
            default -> templates.getFormFileTemplate();
        };
    }

    /**
     * Определяет тип ExtInfo для формы в зависимости от вида объекта.
     */
    private String getFormExtInfo(MetadataKind kind) {
        // This lists every kind that supportsForms accepts. Calls coming through execute therefore
        // get a kind-specific ExtInfo name.
        return switch (kind) {
            case CATALOG -> "CatalogFormExtInfo";
            case DOCUMENT -> "DocumentFormExtInfo";
            case CHART_OF_CHARACTERISTIC_TYPES -> "ChartOfCharacteristicTypesFormExtInfo";
            case CHART_OF_ACCOUNTS -> "ChartOfAccountsFormExtInfo";
            case CHART_OF_CALCULATION_TYPES -> "ChartOfCalculationTypesFormExtInfo";
            case INFORMATION_REGISTER -> "InformationRegisterFormExtInfo";
            case ACCUMULATION_REGISTER -> "AccumulationRegisterFormExtInfo";
            case ACCOUNTING_REGISTER -> "AccountingRegisterFormExtInfo";
            case CALCULATION_REGISTER -> "CalculationRegisterFormExtInfo";
            case DATA_PROCESSOR -> "DataProcessorFormExtInfo";
            case REPORT -> "ReportFormExtInfo";
            case BUSINESS_PROCESS -> "BusinessProcessFormExtInfo";
            case TASK -> "TaskFormExtInfo";
            case EXCHANGE_PLAN -> "ExchangePlanFormExtInfo";
            default -> "ObjectFormExtInfo";
        };
    }

    /**
     * Возвращает тип объекта для формы.
     */
    private String getObjectType(MetadataKind kind, String objectName) {
        // Register kinds are not listed, so for an ItemForm on a register the prefix is the kind's
        // English name plus "Object".
        String prefix = switch (kind) {
            case CATALOG -> "CatalogObject";
            case DOCUMENT -> "DocumentObject";
            case CHART_OF_CHARACTERISTIC_TYPES -> "ChartOfCharacteristicTypesObject";
            case CHART_OF_ACCOUNTS -> "ChartOfAccountsObject";
            case CHART_OF_CALCULATION_TYPES -> "ChartOfCalculationTypesObject";
            case DATA_PROCESSOR -> "DataProcessorObject";
            case REPORT -> "ReportObject";
            case BUSINESS_PROCESS -> "BusinessProcessObject";
            case TASK -> "TaskObject";
            case EXCHANGE_PLAN -> "ExchangePlanObject";
            default -> kind.getEnglishName() + "Object";
        };
        return prefix + "." + objectName;
    }

    /**
     * Возвращает тип записи для формы регистра.
     */
    private String getRecordType(MetadataKind kind, String objectName) {
        // Non-register kinds fall to the default, so a RecordForm on, for example, a catalog gets
        // the kind's English name plus "Record" as its prefix.
        String prefix = switch (kind) {
            case INFORMATION_REGISTER -> "InformationRegisterRecord";
            case ACCUMULATION_REGISTER -> "AccumulationRegisterRecord";
            case ACCOUNTING_REGISTER -> "AccountingRegisterRecord";
            case CALCULATION_REGISTER -> "CalculationRegisterRecord";
            default -> kind.getEnglishName() + "Record";
        };
        return prefix + "." + objectName;
    }

    /**
     * Обновляет .mdo файл объекта, добавляя ссылку на форму.
     */
    private void updateObjectMdo(IFile mdoFile, String formName, String synonym,
                                  String formType, boolean setAsMain, MetadataKind kind, String objectName) throws CoreException {

        // The whole .mdo is edited as a string. Both the reference insertion and the default-tag
        // change are applied in memory and written once at the end.
        String content = xmlService.getMdoContent(mdoFile);

        // Проверяем, не существует ли уже форма с таким именем
        if (Pattern.compile("<forms[^>]*>\\s*<name>" + Pattern.quote(formName) + "</name>").matcher(content).find()) {
            throw new RuntimeException("Форма " + formName + " уже существует");
        }

        // 1. Добавляем <forms> запись
        Map<String, String> formParams = new HashMap<>();
        // Each added form reference gets a freshly generated UUID.
        formParams.put("UUID", xmlService.generateUuid());
        formParams.put("NAME", formName);
        formParams.put("SYNONYM", synonym);

        String formRef = templates.applyParameters(templates.getFormReferenceTemplate(), formParams);
        content = insertFormReference(content, formRef);

        // 2. Если set_as_main, обновляем default-ссылку
        if (setAsMain) {
            String defaultTag = getDefaultFormTag(kind, formType);
            if (defaultTag != null) {
                // The default form is referenced by full name, for example
                // "<EnglishName>.Контрагенты.Form.ФормаЭлемента".
                String formFqn = kind.getEnglishName() + "." + objectName + ".Form." + formName;
                content = setDefaultForm(content, defaultTag, formFqn);
            }
        }

        xmlService.writeMdo(mdoFile, content);
        LOG.debug("Обновлён MDO объекта: добавлена форма %s", formName);
    }

    /**
     * Вставляет ссылку на форму после последнего блока <forms>.
     */
    private String insertFormReference(String content, String formRef) {
        // Ищем </forms>
        Pattern pattern = Pattern.compile("(</forms>)", Pattern.DOTALL);
        // DOTALL has no effect on this literal pattern. The loop below only records where the last
        // match ends.
        Matcher matcher = pattern.matcher(content);

        // Ищем последнее вхождение
        int lastEnd = -1;
        while (matcher.find()) {
            lastEnd = matcher.end();
        }

        // Any match of "</forms>" ends at index 8 or later, so lastEnd > 0 exactly when at least
        // one forms block exists. The new reference then starts on a new line right after it.
        if (lastEnd > 0) {
            // Вставляем после последнего </forms>
            return content.substring(0, lastEnd) + "\n" + formRef + content.substring(lastEnd);
        }

        // Если блока <forms> нет, создаём его перед закрывающим тегом объекта
        // Ищем последний закрывающий тег mdclass:
        int closingTag = content.lastIndexOf("</mdclass:");
        // An index of 0 is treated the same as not found.
        if (closingTag > 0) {
            // Находим начало строки
            int lineStart = content.lastIndexOf('\n', closingTag - 1);
            if (lineStart < 0) lineStart = 0;

            return content.substring(0, lineStart) + "\n" + formRef + content.substring(lineStart);
        }

        // This is reached when the content has neither a forms block nor a closing mdclass tag;
        // execute reports it as a failure.
        throw new RuntimeException("Не удалось найти место для вставки формы");
    }

    /**
     * Устанавливает форму как основную.
     */
    private String setDefaultForm(String content, String tagName, String formFqn) {
        String tag = "<" + tagName + ">" + formFqn + "</" + tagName + ">";

        // Ищем существующий тег
        Pattern tagPattern = Pattern.compile("<" + tagName + ">.*?</" + tagName + ">", Pattern.DOTALL);
        Matcher matcher = tagPattern.matcher(content);

        if (matcher.find()) {
            // Заменяем
            return content.substring(0, matcher.start()) + tag + content.substring(matcher.end());
        } else {
            // Вставляем перед строкой первого блока <forms>
            int formsEnd = content.indexOf("<forms");
            if (formsEnd < 0) {
                // Ищем закрывающий тег
                formsEnd = content.lastIndexOf("</mdclass:");
            }
            if (formsEnd > 0) {
                int lineStart = content.lastIndexOf('\n', formsEnd - 1);
                if (lineStart < 0) lineStart = 0;
                return content.substring(0, lineStart) + "\n  " + tag + content.substring(lineStart);
            }
        }

        // If neither anchor is found, the content comes back unchanged and no default tag is
        // written.
        return content;
    }

    /**
     * Возвращает тег для default*Form.
     */
    private String getDefaultFormTag(MetadataKind kind, String formType) {
        // ItemForm maps to defaultObjectForm only for catalogs, the three chart kinds, exchange
        // plans, documents, business processes and tasks. Registers, data processors and reports
        // get null. ListForm, ChoiceForm and RecordForm map to their tag for any kind, and Custom
        // gets null.
        return switch (formType) {
            case "ItemForm" -> switch (kind) {
                case CATALOG, CHART_OF_CHARACTERISTIC_TYPES,
                     CHART_OF_ACCOUNTS, CHART_OF_CALCULATION_TYPES,
                     EXCHANGE_PLAN -> "defaultObjectForm";
                case DOCUMENT, BUSINESS_PROCESS, TASK -> "defaultObjectForm";
                default -> null;
            };
            case "ListForm" -> "defaultListForm";
            case "ChoiceForm" -> "defaultChoiceForm";
            case "RecordForm" -> "defaultRecordForm";
            default -> null;
        };
    }

    /**
     * Преобразует имя формы в синоним.
     * Пример: ФормаЭлемента → "Форма элемента"
     */
    private String formNameToSynonym(String formName) {
        // Разбиваем CamelCase
        StringBuilder synonym = new StringBuilder();

        // The first character is kept as is. Every later uppercase letter becomes a space plus its
        // lowercase form, so "ФормаСпискаТоваров" gives "Форма списка товаров" and "ABC" gives "A
        // b c".
        for (int i = 0; i < formName.length(); i++) {
            char c = formName.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                synonym.append(' ').append(Character.toLowerCase(c));
            } else {
                synonym.append(c);
            }
        }

        return synonym.toString();
    }

    /**
     * Проверяет, что имя является одним сегментом пути внутри папки объекта.
     */
    private boolean isSinglePathSegment(String name) {
        // Names such as "..a" or ones with spaces still pass. Only the empty string, exactly "."
        // or "..", and names containing '/', '\\' or ':' are rejected.
        return !name.isEmpty()
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && name.indexOf(':') < 0
                && !".".equals(name)
                && !"..".equals(name);
    }

    /**
     * Проверяет, поддерживает ли тип объекта формы.
     */
    private boolean supportsForms(MetadataKind kind) {
        // Exactly these fourteen kinds accept forms.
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
                 EXCHANGE_PLAN -> true;
            // For any other kind, execute fails and names the kind with its Russian singular form.
            default -> false;
        };
    }
}

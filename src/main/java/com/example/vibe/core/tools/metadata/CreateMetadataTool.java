/*
 * Implements a tool that creates one metadata object in the first 1C project that MetadataResolver
 * finds in the Eclipse workspace, and returns a Markdown report. execute checks the parameters,
 * refuses names that are not identifiers or objects that configService already reports, and then
 * runs three steps in a fixed order. It writes the object's .mdo file (plus an empty module for
 * some kinds), registers the object through configService, and links it to a subsystem when one is
 * named. A final BM lookup only adds a line to the report. The three service singletons are shared
 * by all of these steps.
 */
package com.example.vibe.core.tools.metadata;

import com.example.vibe.core.logging.VibeLogger;
import com.example.vibe.core.tools.ITool;
import com.example.vibe.core.tools.ToolResult;
import com.example.vibe.core.tools.metadata.services.ConfigurationMdoService;
import com.example.vibe.core.tools.metadata.services.MdoTemplates;
import com.example.vibe.core.tools.metadata.services.MdoXmlService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Инструмент для создания объектов метаданных 1С.
 * Полный цикл: создание .mdo + обновление Configuration.mdo + добавление в подсистему.
 */
public class CreateMetadataTool implements ITool {

    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(CreateMetadataTool.class);

    /**
     * The three services are singletons captured once per tool instance, so every call to execute
     * on this tool uses the same service objects.
     */
    private final MdoXmlService xmlService = MdoXmlService.getInstance();
    private final MdoTemplates templates = MdoTemplates.getInstance();
    private final ConfigurationMdoService configService = ConfigurationMdoService.getInstance();
    @Override
    public String getName() {
        return "create_metadata";
    }

    @Override
    public String getDescription() {
        return "Создание нового объекта метаданных 1С. " +
               "ВНИМАНИЕ: Tool АВТОМАТИЧЕСКИ выполняет ВСЕ необходимые действия: " +
               "1) создаёт папку и .mdo файл объекта, " +
               "2) РЕДАКТИРУЕТ Configuration.mdo (добавляет ссылку на объект), " +
               "3) опционально добавляет в подсистему. " +
               "НЕ НУЖНО вручную редактировать Configuration.mdo - это делается автоматически! " +
               "Поддерживает все 48 типов: Catalog, Document, Enum, CommonModule, InformationRegister и др.";
    }

    /**
     * Returns the JSON schema text below; the keys under options there are the ones that
     * addKindSpecificParams reads.
     */
    @Override
    public String getParameterSchema() {
        return SCHEMA;
    }

    /**
     * Validation failures return ToolResult.failure rather than throwing. Any exception thrown
     * later, including a ClassCastException from a parameter of the wrong type, is caught at the
     * end of the lambda and also becomes a failure. So the returned future completes normally in
     * every case shown here.
     */
    @Override
    public CompletableFuture<ToolResult> execute(Map<String, Object> parameters) {
        // supplyAsync without an executor runs the lambda on ForkJoinPool.commonPool(), so the
        // file writes below happen off the caller's thread.
        return CompletableFuture.supplyAsync(() -> {
            LOG.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            LOG.info("[CREATE_METADATA] ▶ НАЧАЛО ВЫПОЛНЕНИЯ");
            LOG.info("[CREATE_METADATA] Параметры: %s", parameters);

            try {
                // 1. Извлекаем параметры
                String kindStr = (String) parameters.get("kind");
                // Each parameter is cast straight to String; a number or map passed here throws
                // ClassCastException, which the outer catch reports as a failure.
                String name = (String) parameters.get("name");
                String synonym = (String) parameters.get("synonym");
                String subsystem = (String) parameters.get("subsystem");
                @SuppressWarnings("unchecked")
                Map<String, Object> options = (Map<String, Object>) parameters.getOrDefault("options", new HashMap<>());

                LOG.debug("[CREATE_METADATA] Извлечены параметры: kind=%s, name=%s, synonym=%s, subsystem=%s",
                        kindStr, name, synonym, subsystem);

                // Валидация
                if (kindStr == null || kindStr.isEmpty()) {
                    LOG.error("[CREATE_METADATA] ✗ ОШИБКА: Не указан тип объекта (kind)");
                    return ToolResult.failure("Не указан тип объекта (kind)");
                }
                if (name == null || name.isEmpty()) {
                    LOG.error("[CREATE_METADATA] ✗ ОШИБКА: Не указано имя объекта (name)");
                    return ToolResult.failure("Не указано имя объекта (name)");
                }
                // When synonym is null or empty, the name is used instead. For example, name Goods
                // with no synonym produces SYNONYM=Goods in the template.
                if (synonym == null || synonym.isEmpty()) {
                    synonym = name; // По умолчанию синоним = имя
                    LOG.debug("[CREATE_METADATA] Синоним не указан, используем имя: %s", name);
                }

                // Определяем тип
                MetadataKind kind = MetadataKind.fromString(kindStr);
                // fromString gives null for a kind it does not recognise, and that is turned into
                // a failure before anything touches the workspace.
                if (kind == null) {
                    LOG.error("[CREATE_METADATA] ✗ ОШИБКА: Неизвестный тип объекта: %s", kindStr);
                    return ToolResult.failure("Неизвестный тип объекта: " + kindStr +
                            ". Используйте: Catalog, Document, Enum, CommonModule, InformationRegister и др.");
                }
                LOG.info("[CREATE_METADATA] Тип объекта: %s (%s), configTag=%s",
                        kind.getEnglishName(), kind.getRussianSingular(), kind.getConfigurationTag());

                // Валидация имени
                if (!isValidIdentifier(name)) {
                    // Name validation runs only after kind resolution, so a call with both a bad
                    // kind and a bad name reports only the kind.
                    LOG.error("[CREATE_METADATA] ✗ ОШИБКА: Некорректное имя объекта: %s", name);
                    return ToolResult.failure("Некорректное имя объекта: " + name +
                            ". Имя должно начинаться с буквы и содержать только буквы, цифры и символ подчёркивания.");
                }

                // 2. Находим проект 1С
                LOG.info("[CREATE_METADATA] Поиск проекта 1С в workspace...");
                MetadataResolver resolver = MetadataResolver.getInstance();
                IProject project = resolver.find1CProject();
                // The project lookup happens only after every parameter check has passed, so bad
                // input never reaches the workspace.
                if (project == null) {
                    LOG.error("[CREATE_METADATA] ✗ ОШИБКА: Проект 1С не найден в рабочей области");
                    return ToolResult.failure("Проект 1С не найден в рабочей области");
                }
                LOG.info("[CREATE_METADATA] ✓ Найден проект: %s (путь: %s)",
                        project.getName(), project.getLocation());

                // 3. Проверяем что объект не существует
                LOG.debug("[CREATE_METADATA] Проверка существования объекта %s.%s...",
                        kind.getEnglishName(), name);
                // This existence check is the only guard against overwriting. Without it,
                // createMetadataObject would write over an existing .mdo and addObject would
                // receive a duplicate entry.
                if (configService.hasObject(project, kind, name)) {
                    LOG.error("[CREATE_METADATA] ✗ ОШИБКА: Объект %s.%s уже существует",
                            kind.getEnglishName(), name);
                    return ToolResult.failure("Объект " + kind.getEnglishName() + "." + name + " уже существует");
                }
                LOG.debug("[CREATE_METADATA] ✓ Объект не существует, можно создавать");

                // Steps 1 to 3 are not wrapped in a rollback. If step 2 or 3 throws, the files
                // written in step 1 stay on disk, and the catch returns a failure.
                LOG.info("[CREATE_METADATA] ═══ ШАГ 1: Создание MDO файла ═══");
                // 4. Создаём .mdo файл объекта
                String createdPath = createMetadataObject(project, kind, name, synonym, options);
                LOG.info("[CREATE_METADATA] ✓ MDO файл создан: %s", createdPath);

                // 5. Добавляем в Configuration.mdo
                LOG.info("[CREATE_METADATA] ═══ ШАГ 2: Добавление в Configuration.mdo ═══");
                LOG.info("[CREATE_METADATA] Вызов configService.addObject(project=%s, kind=%s, name=%s)",
                        project.getName(), kind.getEnglishName(), name);
                // This runs only after the .mdo file has been written, so the configuration entry
                // is added only for an object whose file exists.
                configService.addObject(project, kind, name);
                LOG.info("[CREATE_METADATA] ✓ Запись добавлена в Configuration.mdo: <%s>%s.%s</%s>",
                        kind.getConfigurationTag(), kind.getEnglishName(), name, kind.getConfigurationTag());

                // 6. Добавляем в подсистему (если указана)
                if (subsystem != null && !subsystem.isEmpty()) {
                    LOG.info("[CREATE_METADATA] ═══ ШАГ 3: Добавление в подсистему ═══");
                    // Builds the subsystem reference from the kind's English name and the object
                    // name. If getEnglishName returns Catalog and name is Goods, fqn is
                    // Catalog.Goods.
                    String fqn = kind.getEnglishName() + "." + name;
                    LOG.info("[CREATE_METADATA] Добавление %s в подсистему %s", fqn, subsystem);
                    configService.addToSubsystem(project, subsystem, fqn);
                    LOG.info("[CREATE_METADATA] ✓ Добавлено в подсистему %s", subsystem);
                }

                // 7. Валидация через BM API
                LOG.debug("[CREATE_METADATA] Валидация через BM API...");
                // A false result does not fail the call; it only leaves the BM success line out of
                // the report.
                boolean validated = validateWithBm(project, kind, name);
                LOG.debug("[CREATE_METADATA] BM валидация: %s", validated ? "успешно" : "не удалось");

                // 8. Формируем ответ
                StringBuilder result = new StringBuilder();
                // The report uses the Russian singular of the kind, while the log lines above use
                // the English name. createdPath is the project-relative .mdo path.
                result.append("✅ Создан объект метаданных: **")
                      .append(kind.getRussianSingular()).append(".").append(name).append("**\n\n");
                result.append("- Путь: `").append(createdPath).append("`\n");
                result.append("- Добавлен в Configuration.mdo\n");

                if (subsystem != null && !subsystem.isEmpty()) {
                    result.append("- Добавлен в подсистему: ").append(subsystem).append("\n");
                }

                if (validated) {
                    result.append("- ✓ Валидация BM API успешна\n");
                }

                LOG.info("[CREATE_METADATA] ▶ УСПЕШНО ЗАВЕРШЕНО: %s.%s", kind.getEnglishName(), name);
                LOG.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

                return ToolResult.success(result.toString());

            } catch (Exception e) {
                // e.getMessage() may be null, in which case the failure text ends with null.
                LOG.error("[CREATE_METADATA] ✗ ИСКЛЮЧЕНИЕ: %s", e.getMessage());
                LOG.error("[CREATE_METADATA] Stack trace: ", e);
                LOG.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                return ToolResult.failure("Ошибка создания объекта: " + e.getMessage());
            }
        });
    }

    /**
     * Создаёт .mdo файл и структуру папок для объекта.
     */
    private String createMetadataObject(IProject project, MetadataKind kind, String name,
                                         String synonym, Map<String, Object> options) throws Exception {
        // Получаем шаблон
        String template = templates.getTemplate(kind);

        // Генерируем UUID для produced types
        Map<String, String> params = new HashMap<>(templates.generateProducedTypesUuids(kind));
        // The UUID map is copied into a new HashMap before NAME and SYNONYM are added, so the map
        // returned by generateProducedTypesUuids is not modified. NAME and SYNONYM replace any
        // entries with the same keys.
        params.put("NAME", name);
        params.put("SYNONYM", synonym);

        // Добавляем специфичные параметры
        addKindSpecificParams(kind, params, options);

        // Применяем параметры к шаблону
        String mdoContent = templates.applyParameters(template, params);

        // Создаём папку объекта
        String folderPath = "src/" + kind.getFolderName() + "/" + name;
        // The folder is relative to the project root: src, then the kind's folder name, then the
        // object name. For name Goods it is src/<folder>/Goods, where <folder> comes from
        // kind.getFolderName().
        xmlService.createObjectFolder(project, folderPath);

        // Записываем .mdo файл
        String mdoPath = folderPath + "/" + name + ".mdo";
        // The .mdo file sits inside the object's folder and carries the object's name, so Goods
        // gives src/<folder>/Goods/Goods.mdo.
        IFile mdoFile = project.getFile(mdoPath);
        xmlService.writeMdo(mdoFile, mdoContent);

        // Создаём дополнительные файлы (модули) если нужно
        createAdditionalFiles(project, kind, name, folderPath);

        // The returned path is project-relative, not absolute; execute quotes it in the report as
        // is.
        return mdoPath;
    }

    /**
     * Добавляет специфичные параметры для конкретных типов объектов.
     */
    private void addKindSpecificParams(MetadataKind kind, Map<String, String> params, Map<String, Object> options) {
        // Only the kinds listed here get extra placeholders; every other kind uses the template
        // with just the produced-type UUIDs, NAME and SYNONYM. A missing or wrongly typed option
        // falls back to the default given in each call.
        switch (kind) {
            case CATALOG:
                // With no options, a catalog gets HIERARCHICAL=false, CODE_LENGTH=9 and
                // DESCRIPTION_LENGTH=150. Passing codeLength 12 gives CODE_LENGTH=12.
                params.put("HIERARCHICAL", String.valueOf(getBoolOption(options, "hierarchical", false)));
                params.put("CODE_LENGTH", String.valueOf(getIntOption(options, "codeLength", 9)));
                params.put("DESCRIPTION_LENGTH", String.valueOf(getIntOption(options, "descriptionLength", 150)));
                break;
            case DOCUMENT:
                params.put("NUMBER_LENGTH", String.valueOf(getIntOption(options, "numberLength", 11)));
                break;
            case ACCUMULATION_REGISTER:
                // registerType is passed through unchecked; any string, not just Balances or
                // Turnovers, goes into REGISTER_TYPE.
                String registerType = getStringOption(options, "registerType", "Turnovers");
                params.put("REGISTER_TYPE", registerType);
                break;
            case COMMON_MODULE:
                // Common module flags default to server and external connection on, and global,
                // server call and both client contexts off. Only values of Boolean type override
                // these defaults.
                params.put("SERVER", String.valueOf(getBoolOption(options, "server", true)));
                params.put("GLOBAL", String.valueOf(getBoolOption(options, "global", false)));
                params.put("CLIENT_MANAGED", String.valueOf(getBoolOption(options, "clientManagedApplication", false)));
                params.put("EXTERNAL_CONNECTION", String.valueOf(getBoolOption(options, "externalConnection", true)));
                params.put("SERVER_CALL", String.valueOf(getBoolOption(options, "serverCall", false)));
                params.put("CLIENT_ORDINARY", String.valueOf(getBoolOption(options, "clientOrdinaryApplication", false)));
                break;
            case SCHEDULED_JOB:
                // With no methodName option, METHOD_NAME defaults to an empty string.
                params.put("METHOD_NAME", getStringOption(options, "methodName", ""));
                break;
            case EVENT_SUBSCRIPTION:
                // EVENT defaults to BeforeWrite and HANDLER defaults to an empty string; both
                // strings are inserted into the template as given.
                params.put("EVENT", getStringOption(options, "event", "BeforeWrite"));
                params.put("HANDLER", getStringOption(options, "handler", ""));
                break;
            case CONSTANT:
                // TYPE defaults to String; like registerType, the value is not checked against the
                // list in the schema.
                String type = getStringOption(options, "type", "String");
                params.put("TYPE", type);
                break;
            default:
                // Для остальных типов используются дефолтные значения из шаблона
                break;
        }
    }

    /**
     * Создаёт дополнительные файлы (модули) для объекта.
     */
    private void createAdditionalFiles(IProject project, MetadataKind kind, String name, String folderPath)
            throws Exception {
        // Для CommonModule создаём Module.bsl
        if (kind == MetadataKind.COMMON_MODULE) {
            // A common module gets a Module.bsl containing a single newline next to its .mdo file.
            // It is written with the same writeMdo call used for the .mdo file.
            String modulePath = folderPath + "/Module.bsl";
            IFile moduleFile = project.getFile(modulePath);
            xmlService.writeMdo(moduleFile, "\n");
        }
        // Для Report, DataProcessor - ObjectModule
        else if (kind == MetadataKind.DATA_PROCESSOR || kind == MetadataKind.REPORT) {
            // Data processors and reports get an ObjectModule.bsl instead; no other kind gets an
            // extra file.
            String modulePath = folderPath + "/ObjectModule.bsl";
            IFile moduleFile = project.getFile(modulePath);
            xmlService.writeMdo(moduleFile, "\n");
        }
    }

    /**
     * Валидация созданного объекта через BM API.
     */
    private boolean validateWithBm(IProject project, MetadataKind kind, String name) {
        // Returns true only when the BM service is available and finds the object after a refresh.
        // Unavailability, a missing object and any exception all return false, and are logged only
        // at debug level.
        try {
            BmMetadataService bmService = BmMetadataService.getInstance();
            // When BM is not available, the project is not refreshed at all.
            if (!bmService.isAvailable()) {
                LOG.debug("BM API недоступен для валидации");
                return false;
            }

            // Обновляем проект чтобы BM увидел новый файл
            project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());

            // Проверяем что BM видит объект
            Optional<BmMetadataService.ObjectDetails> details = bmService.findByKindAndName(project, kind, name);
            // refreshLocal with DEPTH_INFINITE brings the whole project back in line with the
            // files just written. It runs before findByKindAndName so that the new .mdo can be
            // part of the resources BM sees.
            if (details.isPresent()) {
                LOG.debug("BM валидация успешна для %s.%s", kind.getEnglishName(), name);
                return true;
            }

            LOG.debug("BM не нашёл объект %s.%s (возможно требуется переиндексация)",
                    kind.getEnglishName(), name);
            return false;

        } catch (Exception e) {
            LOG.debug("Ошибка BM валидации: %s", e.getMessage());
            return false;
        }
    }

    /**
     * Accepts Latin and Cyrillic letters (including ё and Ё), digits and underscore, and the first
     * character may not be a digit. For example, Goods1 and Товары_2 pass, while 1Goods and My
     * Goods fail.
     */
    private boolean isValidIdentifier(String name) {
        if (name == null || name.isEmpty()) return false;
        return name.matches("^[a-zA-Zа-яА-ЯёЁ_][a-zA-Zа-яА-ЯёЁ0-9_]*$");
    }

    /**
     * Only a Boolean value counts. The string "true" or the number 1 falls back to defaultValue.
     */
    private boolean getBoolOption(Map<String, Object> options, String key, boolean defaultValue) {
        Object value = options.get(key);
        if (value instanceof Boolean) return (Boolean) value;
        return defaultValue;
    }

    /**
     * Accepts any Number and truncates it with intValue. For example, 12.0 or 12.9 both give 12,
     * and the string "12" falls back to defaultValue.
     */
    private int getIntOption(Map<String, Object> options, String key, int defaultValue) {
        Object value = options.get(key);
        if (value instanceof Number) return ((Number) value).intValue();
        return defaultValue;
    }

    /**
     * Only a String value counts; a number or boolean under the key falls back to defaultValue.
     */
    private String getStringOption(Map<String, Object> options, String key, String defaultValue) {
        Object value = options.get(key);
        if (value instanceof String) return (String) value;
        return defaultValue;
    }

    /**
     * The JSON schema returned by getParameterSchema, held in a text block. It declares kind, name
     * and synonym as required, although execute itself substitutes the name for a missing synonym.
     */
    private static final String SCHEMA = """
        {
            "type": "object",
            "properties": {
                "kind": {
                    "type": "string",
                    "description": "Тип объекта метаданных (48 типов). Основные: Catalog, Document, Enum, CommonModule, InformationRegister, AccumulationRegister, DataProcessor, Report, Subsystem, Role, Constant, ScheduledJob, EventSubscription, ExchangePlan, WebService, HTTPService. Дополнительные: DefinedType (ОпределяемыйТип), CommonAttribute (ОбщийРеквизит), DocumentJournal (ЖурналДокументов), XDTOPackage, ExternalDataSource, FunctionalOption, SessionParameter, CommonTemplate, CommonPicture, CommandGroup, FilterCriterion, SettingsStorage, DocumentNumerator, Style, Language, IntegrationService, WebSocketClient, Bot"
                },
                "name": {
                    "type": "string",
                    "description": "Техническое имя объекта (CamelCase без пробелов, например: Контрагенты, СтатусыЗаказа)"
                },
                "synonym": {
                    "type": "string",
                    "description": "Отображаемое имя (синоним) для пользователя, например: Контрагенты, Статусы заказа"
                },
                "comment": {
                    "type": "string",
                    "description": "Комментарий разработчика (необязательно)"
                },
                "subsystem": {
                    "type": "string",
                    "description": "Имя подсистемы для добавления объекта (необязательно). Можно указать вложенную: Родитель.Дочерняя"
                },
                "options": {
                    "type": "object",
                    "description": "Дополнительные параметры для конкретного типа объекта",
                    "properties": {
                        "hierarchical": { "type": "boolean", "description": "Иерархический справочник (для Catalog)" },
                        "codeLength": { "type": "integer", "description": "Длина кода (для Catalog, по умолчанию 9)" },
                        "descriptionLength": { "type": "integer", "description": "Длина наименования (для Catalog, по умолчанию 150)" },
                        "numberLength": { "type": "integer", "description": "Длина номера (для Document, по умолчанию 11)" },
                        "server": { "type": "boolean", "description": "Серверный модуль (для CommonModule)" },
                        "clientManagedApplication": { "type": "boolean", "description": "Клиентский модуль (для CommonModule)" },
                        "global": { "type": "boolean", "description": "Глобальный модуль (для CommonModule)" },
                        "serverCall": { "type": "boolean", "description": "Вызов сервера (для CommonModule)" },
                        "registerType": { "type": "string", "description": "Тип регистра: Balances или Turnovers (для AccumulationRegister)" },
                        "methodName": { "type": "string", "description": "Имя метода (для ScheduledJob)" },
                        "event": { "type": "string", "description": "Событие (для EventSubscription, по умолчанию BeforeWrite)" },
                        "handler": { "type": "string", "description": "Обработчик (для EventSubscription)" },
                        "type": { "type": "string", "description": "Тип данных (для Constant): String, Number, Boolean, Date" }
                    }
                }
            },
            "required": ["kind", "name", "synonym"]
        }
        """;
}

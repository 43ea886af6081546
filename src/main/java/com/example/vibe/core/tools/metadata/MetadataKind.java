/*
 * Maps each kind of 1C metadata object to five fixed names and converts between those names and
 * the kinds. Each constant carries an English name, used as the first segment of an FQN, Russian
 * singular and plural names, a folder under src/ and a tag in Configuration.mdo. buildFqn joins
 * the English name and an object name with a dot, while fromFqn and extractNameFromFqn split an
 * FQN at its first dot. fromFqn resolves the left part through fromString, which compares
 * case-insensitively against the English, constant and Russian names, but never against the folder
 * or the tag.
 */
package com.example.vibe.core.tools.metadata;

/**
 * Kinds of 1C metadata objects and the names each one goes by: the English name (the root
 * element of its .mdo and the first part of its FQN), the Russian names, the folder under an EDT
 * project's {@code src/} and the element that lists it in {@code Configuration.mdo}.
 */
public enum MetadataKind {
    /**
     * Arguments are, in order: English name, Russian singular, Russian plural, src folder,
     * Configuration.mdo tag. All five are plain strings, so swapping two still compiles but
     * silently changes what fromString and the getters return.
     */
    CATALOG("Catalog", "Справочник", "Справочники", "Catalogs", "catalogs"),
    DOCUMENT("Document", "Документ", "Документы", "Documents", "documents"),
    ENUM("Enum", "Перечисление", "Перечисления", "Enums", "enums"),
    CHART_OF_CHARACTERISTIC_TYPES("ChartOfCharacteristicTypes", "ПланВидовХарактеристик", "ПланыВидовХарактеристик", "ChartsOfCharacteristicTypes", "chartsOfCharacteristicTypes"),
    CHART_OF_ACCOUNTS("ChartOfAccounts", "ПланСчетов", "ПланыСчетов", "ChartsOfAccounts", "chartsOfAccounts"),
    CHART_OF_CALCULATION_TYPES("ChartOfCalculationTypes", "ПланВидовРасчета", "ПланыВидовРасчета", "ChartsOfCalculationTypes", "chartsOfCalculationTypes"),
    INFORMATION_REGISTER("InformationRegister", "РегистрСведений", "РегистрыСведений", "InformationRegisters", "informationRegisters"),
    ACCUMULATION_REGISTER("AccumulationRegister", "РегистрНакопления", "РегистрыНакопления", "AccumulationRegisters", "accumulationRegisters"),
    ACCOUNTING_REGISTER("AccountingRegister", "РегистрБухгалтерии", "РегистрыБухгалтерии", "AccountingRegisters", "accountingRegisters"),
    CALCULATION_REGISTER("CalculationRegister", "РегистрРасчета", "РегистрыРасчета", "CalculationRegisters", "calculationRegisters"),
    COMMON_MODULE("CommonModule", "ОбщийМодуль", "ОбщиеМодули", "CommonModules", "commonModules"),
    COMMON_FORM("CommonForm", "ОбщаяФорма", "ОбщиеФормы", "CommonForms", "commonForms"),
    COMMON_COMMAND("CommonCommand", "ОбщаяКоманда", "ОбщиеКоманды", "CommonCommands", "commonCommands"),
    COMMON_TEMPLATE("CommonTemplate", "ОбщийМакет", "ОбщиеМакеты", "CommonTemplates", "commonTemplates"),
    COMMON_PICTURE("CommonPicture", "ОбщаяКартинка", "ОбщиеКартинки", "CommonPictures", "commonPictures"),
    COMMON_ATTRIBUTE("CommonAttribute", "ОбщийРеквизит", "ОбщиеРеквизиты", "CommonAttributes", "commonAttributes"),
    DATA_PROCESSOR("DataProcessor", "Обработка", "Обработки", "DataProcessors", "dataProcessors"),
    REPORT("Report", "Отчет", "Отчеты", "Reports", "reports"),
    BUSINESS_PROCESS("BusinessProcess", "БизнесПроцесс", "БизнесПроцессы", "BusinessProcesses", "businessProcesses"),
    TASK("Task", "Задача", "Задачи", "Tasks", "tasks"),
    EXCHANGE_PLAN("ExchangePlan", "ПланОбмена", "ПланыОбмена", "ExchangePlans", "exchangePlans"),
    WEB_SERVICE("WebService", "WebСервис", "WebСервисы", "WebServices", "webServices"),
    HTTP_SERVICE("HTTPService", "HTTPСервис", "HTTPСервисы", "HTTPServices", "httpServices"),
    WS_REFERENCE("WSReference", "WSСсылка", "WSСсылки", "WSReferences", "wsReferences"),
    XDTO_PACKAGE("XDTOPackage", "ПакетXDTO", "ПакетыXDTO", "XDTOPackages", "xDTOPackages"),
    INTEGRATION_SERVICE("IntegrationService", "СервисИнтеграции", "СервисыИнтеграции", "IntegrationServices", "integrationServices"),
    WEB_SOCKET_CLIENT("WebSocketClient", "WebSocketКлиент", "WebSocketКлиенты", "WebSocketClients", "webSocketClients"),
    BOT("Bot", "Бот", "Боты", "Bots", "bots"),
    EXTERNAL_DATA_SOURCE("ExternalDataSource", "ВнешнийИсточникДанных", "ВнешниеИсточникиДанных", "ExternalDataSources", "externalDataSources"),
    SCHEDULED_JOB("ScheduledJob", "РегламентноеЗадание", "РегламентныеЗадания", "ScheduledJobs", "scheduledJobs"),
    EVENT_SUBSCRIPTION("EventSubscription", "ПодпискаНаСобытие", "ПодпискиНаСобытия", "EventSubscriptions", "eventSubscriptions"),
    SUBSYSTEM("Subsystem", "Подсистема", "Подсистемы", "Subsystems", "subsystems"),
    ROLE("Role", "Роль", "Роли", "Roles", "roles"),
    SESSION_PARAMETER("SessionParameter", "ПараметрСеанса", "ПараметрыСеанса", "SessionParameters", "sessionParameters"),
    SETTINGS_STORAGE("SettingsStorage", "ХранилищеНастроек", "ХранилищаНастроек", "SettingsStorages", "settingsStorages"),
    CONSTANT("Constant", "Константа", "Константы", "Constants", "constants"),
    SEQUENCE("Sequence", "Последовательность", "Последовательности", "Sequences", "sequences"),
    DOCUMENT_JOURNAL("DocumentJournal", "ЖурналДокументов", "ЖурналыДокументов", "DocumentJournals", "documentJournals"),
    DOCUMENT_NUMERATOR("DocumentNumerator", "Нумератор", "Нумераторы", "DocumentNumerators", "documentNumerators"),
    DEFINED_TYPE("DefinedType", "ОпределяемыйТип", "ОпределяемыеТипы", "DefinedTypes", "definedTypes"),
    FUNCTIONAL_OPTION("FunctionalOption", "ФункциональнаяОпция", "ФункциональныеОпции", "FunctionalOptions", "functionalOptions"),
    FUNCTIONAL_OPTIONS_PARAMETER("FunctionalOptionsParameter", "ПараметрФункциональныхОпций", "ПараметрыФункциональныхОпций", "FunctionalOptionsParameters", "functionalOptionsParameters"),
    FILTER_CRITERION("FilterCriterion", "КритерийОтбора", "КритерииОтбора", "FilterCriteria", "filterCriteria"),
    COMMAND_GROUP("CommandGroup", "ГруппаКоманд", "ГруппыКоманд", "CommandGroups", "commandGroups"),
    STYLE("Style", "Стиль", "Стили", "Styles", "styles"),
    STYLE_ITEM("StyleItem", "ЭлементСтиля", "ЭлементыСтиля", "StyleItems", "styleItems"),
    LANGUAGE("Language", "Язык", "Языки", "Languages", "languages"),
    INTERFACE("Interface", "Интерфейс", "Интерфейсы", "Interfaces", "interfaces");

    /**
     * All five are final and set only by the constructor, so every kind's names stay fixed for the
     * life of the JVM.
     */
    private final String englishName;
    private final String russianSingular;
    private final String russianPlural;
    private final String folderName;
    private final String configurationTag;

    MetadataKind(String englishName, String russianSingular, String russianPlural,
            String folderName, String configurationTag) {
        this.englishName = englishName;
        this.russianSingular = russianSingular;
        this.russianPlural = russianPlural;
        this.folderName = folderName;
        this.configurationTag = configurationTag;
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getRussianSingular() {
        return russianSingular;
    }

    public String getRussianPlural() {
        return russianPlural;
    }

    /**
     * Folder under an EDT project's src/, for example Catalogs for CATALOG; fromString does not
     * compare against it.
     */
    public String getFolderName() {
        return folderName;
    }

    /**
     * Element name in Configuration.mdo, for example catalogs for CATALOG; fromString does not
     * compare against this either.
     */
    public String getConfigurationTag() {
        return configurationTag;
    }

    /**
     * FQN of an object of this kind, e.g. "Catalog.Товары".
     */
    public String buildFqn(String name) {
        // Plain concatenation with no check on name: CATALOG.buildFqn("Товары") gives
        // "Catalog.Товары", and fromFqn on that result returns CATALOG again because the prefix
        // equals englishName.
        return englishName + "." + name;
    }

    /**
     * Finds a kind by its English or Russian name, singular or plural, or its constant name, in
     * any case; null when nothing matches.
     */
    public static MetadataKind fromString(String value) {
        if (value == null) {
            return null;
        }
        // Trimming lets padded input match: " справочники " becomes "справочники", which equals
        // CATALOG's Russian plural when case is ignored.
        String trimmed = value.trim();
        // values() returns a new array on each call, so every lookup is a linear scan of all 48
        // constants in declaration order, and the first match wins.
        for (MetadataKind kind : values()) {
            // Four names are compared: englishName, the constant name (such as CHART_OF_ACCOUNTS)
            // and both Russian forms. The folder name and tag are not compared, so "Catalogs"
            // returns null.
            if (trimmed.equalsIgnoreCase(kind.englishName) || trimmed.equalsIgnoreCase(kind.name())
                    || trimmed.equalsIgnoreCase(kind.russianSingular)
                    || trimmed.equalsIgnoreCase(kind.russianPlural)) {
                return kind;
            }
        }
        // Unknown text yields null rather than an exception.
        return null;
    }

    /**
     * Kind of an FQN such as "Catalog.Товары", read from the part before the first dot; null when
     * it names no kind.
     */
    public static MetadataKind fromFqn(String fqn) {
        if (fqn == null) {
            return null;
        }
        // Only the first dot counts: "Document.Заказ.Form.Форма" gives the prefix "Document" and
        // so DOCUMENT.
        int dot = fqn.indexOf('.');
        // A string without a dot is looked up whole, so "Документ" alone returns DOCUMENT.
        return fromString(dot < 0 ? fqn : fqn.substring(0, dot));
    }

    /**
     * Object name of an FQN, the part after the first dot; null for a string without a dot.
     */
    public static String extractNameFromFqn(String fqn) {
        // Null in, null out, as in fromFqn.
        if (fqn == null) {
            return null;
        }
        int dot = fqn.indexOf('.');
        // Everything after the first dot is kept: "Catalog.Товары.Attribute.Код" gives
        // "Товары.Attribute.Код". The prefix is not checked against any kind.
        return dot < 0 ? null : fqn.substring(dot + 1);
    }
}

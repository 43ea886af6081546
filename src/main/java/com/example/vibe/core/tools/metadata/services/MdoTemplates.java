/*
 * Builds the XML text of MDO metadata descriptions from fixed templates that contain ${KEY}
 * placeholders. A caller takes the shared instance from getInstance and picks a root template for
 * a MetadataKind with getTemplate. It collects identifier values from generateProducedTypesUuids,
 * adds its own entries such as NAME and SYNONYM, and fills the text with applyParameters. Fragment
 * templates for attributes, tabular sections, enum values, dimensions, resources and form
 * references are filled the same way, while form file templates take their variable parts through
 * String.formatted. The only state is the lazily created singleton and the MdoXmlService it holds.
 */
package com.example.vibe.core.tools.metadata.services;

import com.example.vibe.core.tools.metadata.MetadataKind;

import java.util.HashMap;
import java.util.Map;

/**
 * Сервис для работы с шаблонами мета-данных в формате MDO.
 */
public class MdoTemplates {
    
    /**
     * The one shared instance, created on the first getInstance call and never replaced
     * afterwards; it is read and written only inside the synchronized getInstance.
     */
    private static MdoTemplates instance;
    /**
     * Source of identifier strings for generateProducedTypesUuids; fetched once in the constructor
     * and kept for the life of the singleton.
     */
    private final MdoXmlService xmlService;
    
    /**
     * Private, so getInstance is the only way to obtain an object of this class.
     */
    private MdoTemplates() {
        // If MdoXmlService.getInstance throws, the exception leaves getInstance before the
        // assignment to instance, so instance stays null and the next getInstance call tries
        // again.
        this.xmlService = MdoXmlService.getInstance();
    }
    
    /**
     * The synchronized modifier makes the null check and the assignment one atomic step, so two
     * threads calling at the same time receive the same object; every call takes the class lock,
     * including calls made after creation.
     */
    public static synchronized MdoTemplates getInstance() {
        if (instance == null) {
            instance = new MdoTemplates();
        }
        return instance;
    }
    
    /**
     * Получает шаблон MDO для указанного типа объекта.
     * 
     * @param type тип объекта метаданных
     * @return шаблон MDO файла
     */
    public String getTemplate(MetadataKind type) {
        // A switch expression over the enum with no default compiles only when every MetadataKind
        // constant has a branch, so adding a constant forces a new branch here. A null type throws
        // NullPointerException before any branch runs. The returned text still holds its ${...}
        // placeholders; nothing is substituted here.
        return switch (type) {
            // Catalog, Document, the three chart kinds, BusinessProcess, Task and ExchangePlan
            // return templates listing object, ref, selection, list and manager types, which match
            // the ten TYPE_ID keys generateProducedTypesUuids creates for that same group.
            case CATALOG -> getCatalogTemplate();
            case DOCUMENT -> getDocumentTemplate();
            // The Enum template lists only ref, list and manager types, matching the six TYPE_ID
            // keys of the ENUM branch in generateProducedTypesUuids.
            case ENUM -> getEnumTemplate();
            case CHART_OF_CHARACTERISTIC_TYPES -> getChartOfCharacteristicTypesTemplate();
            case CHART_OF_ACCOUNTS -> getChartOfAccountsTemplate();
            case CHART_OF_CALCULATION_TYPES -> getChartOfCalculationTypesTemplate();
            // The four register kinds share one producedTypes layout of seven pairs, filled by the
            // 14 register keys of generateProducedTypesUuids.
            case INFORMATION_REGISTER -> getInformationRegisterTemplate();
            case ACCUMULATION_REGISTER -> getAccumulationRegisterTemplate();
            case ACCOUNTING_REGISTER -> getAccountingRegisterTemplate();
            case CALCULATION_REGISTER -> getCalculationRegisterTemplate();
            // CommonModule needs SERVER, GLOBAL, CLIENT_MANAGED, EXTERNAL_CONNECTION, SERVER_CALL
            // and CLIENT_ORDINARY in the parameter map besides UUID, NAME and SYNONYM; a key with
            // no entry stays in the output as literal ${...} text.
            case COMMON_MODULE -> getCommonModuleTemplate();
            case COMMON_FORM -> getCommonFormTemplate();
            case COMMON_COMMAND -> getCommonCommandTemplate();
            case COMMON_TEMPLATE -> getCommonTemplateTemplate();
            case COMMON_PICTURE -> getCommonPictureTemplate();
            case COMMON_ATTRIBUTE -> getCommonAttributeTemplate();
            // DataProcessor and Report templates have no producedTypes, so the one-entry map from
            // generateProducedTypesUuids covers all their identifier needs.
            case DATA_PROCESSOR -> getDataProcessorTemplate();
            case REPORT -> getReportTemplate();
            case BUSINESS_PROCESS -> getBusinessProcessTemplate();
            case TASK -> getTaskTemplate();
            case EXCHANGE_PLAN -> getExchangePlanTemplate();
            // WebService and HTTPService derive their namespace and rootURL from NAME, so renaming
            // the object through NAME changes those values too.
            case WEB_SERVICE -> getWebServiceTemplate();
            case HTTP_SERVICE -> getHttpServiceTemplate();
            case WS_REFERENCE -> getWsReferenceTemplate();
            case XDTO_PACKAGE -> getXdtoPackageTemplate();
            case INTEGRATION_SERVICE -> getIntegrationServiceTemplate();
            case WEB_SOCKET_CLIENT -> getWebSocketClientTemplate();
            case BOT -> getBotTemplate();
            case EXTERNAL_DATA_SOURCE -> getExternalDataSourceTemplate();
            // ScheduledJob also needs METHOD_NAME in the parameter map.
            case SCHEDULED_JOB -> getScheduledJobTemplate();
            // EventSubscription also needs EVENT and HANDLER; its source element is written empty.
            case EVENT_SUBSCRIPTION -> getEventSubscriptionTemplate();
            case SUBSYSTEM -> getSubsystemTemplate();
            case ROLE -> getRoleTemplate();
            case SESSION_PARAMETER -> getSessionParameterTemplate();
            case SETTINGS_STORAGE -> getSettingsStorageTemplate();
            // Constant also needs TYPE, which is placed inside its types element.
            case CONSTANT -> getConstantTemplate();
            case SEQUENCE -> getSequenceTemplate();
            // DocumentJournal lists selection, list and manager types; the DOCUMENT_JOURNAL branch
            // of generateProducedTypesUuids supplies exactly those three pairs.
            case DOCUMENT_JOURNAL -> getDocumentJournalTemplate();
            case DOCUMENT_NUMERATOR -> getDocumentNumeratorTemplate();
            case DEFINED_TYPE -> getDefinedTypeTemplate();
            case FUNCTIONAL_OPTION -> getFunctionalOptionTemplate();
            case FUNCTIONAL_OPTIONS_PARAMETER -> getFunctionalOptionsParameterTemplate();
            // FilterCriterion lists only list and manager types, matching the FILTER_CRITERION
            // branch of generateProducedTypesUuids.
            case FILTER_CRITERION -> getFilterCriterionTemplate();
            case COMMAND_GROUP -> getCommandGroupTemplate();
            case STYLE -> getStyleTemplate();
            case STYLE_ITEM -> getStyleItemTemplate();
            case LANGUAGE -> getLanguageTemplate();
            case INTERFACE -> getInterfaceTemplate();
        };
    }
    
    /**
     * Применяет параметры к шаблону.
     * 
     * @param template шаблон
     * @param params параметры для подстановки
     * @return шаблон с подставленными параметрами
     */
    public String applyParameters(String template, Map<String, String> params) {
        // Substitution starts from the template, and each entry rewrites the whole current result.
        // A null template, or a null key or value, throws NullPointerException; an empty map
        // returns the template unchanged.
        String result = template;
        // Entries are applied in the iteration order of the given map, which is unspecified for a
        // HashMap. A value that itself contains ${KEY} text is replaced again only if KEY comes
        // later, so values should not contain placeholder syntax. Keys with no matching
        // placeholder change nothing, so a map with extra keys can be passed to a smaller
        // template.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // replace swaps every literal occurrence, so one entry fills all the places a key
            // appears. Example: with NAME=Goods, the Catalog line
            // Catalog.${NAME}.StandardAttribute.Code becomes Catalog.Goods.StandardAttribute.Code,
            // and the other two NAME sites change in the same pass. Keys match exactly and case
            // matters. Values are inserted as given, with no XML escaping, so a synonym containing
            // < or & must already be escaped by the caller.
            result = result.replace("${" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }
    
    /**
     * Генерирует UUID для producedTypes на основе типа объекта.
     * 
     * @param type тип объекта
     * @return Map с UUID для каждого типа
     */
    public Map<String, String> generateProducedTypesUuids(MetadataKind type) {
        // A HashMap with no defined order; a caller can add NAME, SYNONYM and other entries to it
        // and pass it straight to applyParameters.
        Map<String, String> uuids = new HashMap<>();
        
        // Для всех типов создаем UUID объекта
        uuids.put("UUID", xmlService.generateUuid());
        
        // Определяем какие typeId нужны в зависимости от типа объекта
        switch (type) {
            // Kinds whose templates list object, ref, selection, list and manager types; together
            // with the UUID key the map ends up with 11 entries.
            case CATALOG, DOCUMENT, CHART_OF_CHARACTERISTIC_TYPES, 
                 CHART_OF_ACCOUNTS, CHART_OF_CALCULATION_TYPES, 
                 BUSINESS_PROCESS, TASK, EXCHANGE_PLAN:
                // 5 пар typeId/valueTypeId
                uuids.put("TYPE_ID_OBJ_1", xmlService.generateUuid());
                // Each key gets its own generateUuid call. In every template the _1 key fills
                // typeId and the _2 key fills valueTypeId of the same element.
                uuids.put("TYPE_ID_OBJ_2", xmlService.generateUuid());
                uuids.put("TYPE_ID_REF_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_REF_2", xmlService.generateUuid());
                uuids.put("TYPE_ID_SEL_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_SEL_2", xmlService.generateUuid());
                uuids.put("TYPE_ID_LIST_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_LIST_2", xmlService.generateUuid());
                uuids.put("TYPE_ID_MGR_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_MGR_2", xmlService.generateUuid());
                // Without this break, execution would fall into the ENUM branch and overwrite the
                // REF, LIST and MGR keys with further generated values.
                break;
                
            // The map ends with 7 entries here; there are no OBJ or SEL keys, and the Enum
            // template has no placeholders for them.
            case ENUM:
                // 3 пары typeId/valueTypeId (без object)
                uuids.put("TYPE_ID_REF_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_REF_2", xmlService.generateUuid());
                uuids.put("TYPE_ID_LIST_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_LIST_2", xmlService.generateUuid());
                uuids.put("TYPE_ID_MGR_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_MGR_2", xmlService.generateUuid());
                break;
                
            // All four register kinds get the same 14 keys plus UUID, for 15 entries, because
            // every register template lists record set, record key, record and record manager
            // types besides selection, list and manager.
            case INFORMATION_REGISTER, ACCUMULATION_REGISTER, 
                 ACCOUNTING_REGISTER, CALCULATION_REGISTER:
                // 7 пар typeId/valueTypeId (без ref)
                uuids.put("TYPE_ID_SEL_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_SEL_2", xmlService.generateUuid());
                uuids.put("TYPE_ID_LIST_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_LIST_2", xmlService.generateUuid());
                uuids.put("TYPE_ID_MGR_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_MGR_2", xmlService.generateUuid());
                uuids.put("TYPE_ID_RS_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_RS_2", xmlService.generateUuid());
                uuids.put("TYPE_ID_RK_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_RK_2", xmlService.generateUuid());
                uuids.put("TYPE_ID_REC_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_REC_2", xmlService.generateUuid());
                uuids.put("TYPE_ID_RM_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_RM_2", xmlService.generateUuid());
                break;
                
            // The DocumentJournal template lists selection, list and manager types; it falls
            // through to the FilterCriterion pairs for list and manager.
            case DOCUMENT_JOURNAL:
                // Trace for DOCUMENT_JOURNAL: UUID, SEL_1 and SEL_2 go in, then the fall-through
                // adds the LIST and MGR pairs, for 7 entries; FILTER_CRITERION starts at the next
                // label and ends with 5.
                uuids.put("TYPE_ID_SEL_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_SEL_2", xmlService.generateUuid());
            case FILTER_CRITERION:
                uuids.put("TYPE_ID_LIST_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_LIST_2", xmlService.generateUuid());
                uuids.put("TYPE_ID_MGR_1", xmlService.generateUuid());
                uuids.put("TYPE_ID_MGR_2", xmlService.generateUuid());
                break;
                
            // Every other kind, such as DataProcessor, Report, CommonModule, Role or Constant,
            // gets a map holding only UUID. No branch produces TYPE_ID_ROW keys, so the rowType
            // pair of getTabularSectionTemplate has to be filled from entries the caller adds.
            default:
                // Для остальных типов возвращаем только UUID
                break;
        }
        
        return uuids;
    }
    
    /**
     * Возвращает шаблон для справочника.
     */
    private String getCatalogTemplate() {
        // Placeholders here are UUID, the ten object-group TYPE_ID keys, NAME in three places,
        // SYNONYM, HIERARCHICAL, CODE_LENGTH and DESCRIPTION_LENGTH; the last three land in
        // element text as given. The text block strips indentation relative to its closing
        // delimiter, so the XML declaration starts at column 0, as XML requires, and the text ends
        // with a newline. The root declares the xsi and core prefixes used by standardAttributes
        // and by any inserted fragments.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:Catalog xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <producedTypes>
                <objectType typeId="${TYPE_ID_OBJ_1}" valueTypeId="${TYPE_ID_OBJ_2}"/>
                <refType typeId="${TYPE_ID_REF_1}" valueTypeId="${TYPE_ID_REF_2}"/>
                <selectionType typeId="${TYPE_ID_SEL_1}" valueTypeId="${TYPE_ID_SEL_2}"/>
                <listType typeId="${TYPE_ID_LIST_1}" valueTypeId="${TYPE_ID_LIST_2}"/>
                <managerType typeId="${TYPE_ID_MGR_1}" valueTypeId="${TYPE_ID_MGR_2}"/>
              </producedTypes>
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <useStandardCommands>true</useStandardCommands>
              <inputByString>Catalog.${NAME}.StandardAttribute.Description</inputByString>
              <inputByString>Catalog.${NAME}.StandardAttribute.Code</inputByString>
              <fullTextSearchOnInputByString>DontUse</fullTextSearchOnInputByString>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>PredefinedDataName</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Predefined</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Ref</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>DeletionMark</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>IsFolder</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Owner</name>
                <fillFromFillingValue>true</fillFromFillingValue>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fillChecking>ShowError</fillChecking>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Parent</name>
                <fillFromFillingValue>true</fillFromFillingValue>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Description</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fillChecking>ShowError</fillChecking>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Code</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <createOnInput>Use</createOnInput>
              <dataLockControlMode>Managed</dataLockControlMode>
              <fullTextSearch>Use</fullTextSearch>
              <hierarchical>${HIERARCHICAL}</hierarchical>
              <levelCount>2</levelCount>
              <foldersOnTop>true</foldersOnTop>
              <codeLength>${CODE_LENGTH}</codeLength>
              <descriptionLength>${DESCRIPTION_LENGTH}</descriptionLength>
              <codeType>String</codeType>
              <codeAllowedLength>Variable</codeAllowedLength>
              <checkUnique>true</checkUnique>
              <autonumbering>true</autonumbering>
              <defaultPresentation>AsDescription</defaultPresentation>
              <editType>InDialog</editType>
              <choiceMode>BothWays</choiceMode>
            </mdclass:Catalog>
            """;
    }
    
    /**
     * Возвращает шаблон для документа.
     */
    private String getDocumentTemplate() {
        // Same identifier group as Catalog. NUMBER_LENGTH is the only size placeholder, and NAME
        // appears twice, in name and in the inputByString path of Number. DeletionMark's fillValue
        // is typed core:BooleanValue here, unlike the UndefinedValue the other standard attributes
        // use. The posting mode and the privileged-mode flags are fixed in the text, with no
        // placeholder.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:Document xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <producedTypes>
                <objectType typeId="${TYPE_ID_OBJ_1}" valueTypeId="${TYPE_ID_OBJ_2}"/>
                <refType typeId="${TYPE_ID_REF_1}" valueTypeId="${TYPE_ID_REF_2}"/>
                <selectionType typeId="${TYPE_ID_SEL_1}" valueTypeId="${TYPE_ID_SEL_2}"/>
                <listType typeId="${TYPE_ID_LIST_1}" valueTypeId="${TYPE_ID_LIST_2}"/>
                <managerType typeId="${TYPE_ID_MGR_1}" valueTypeId="${TYPE_ID_MGR_2}"/>
              </producedTypes>
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <useStandardCommands>true</useStandardCommands>
              <inputByString>Document.${NAME}.StandardAttribute.Number</inputByString>
              <fullTextSearchOnInputByString>DontUse</fullTextSearchOnInputByString>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Posted</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Ref</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>DeletionMark</name>
                <fillValue xsi:type="core:BooleanValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Date</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fillChecking>ShowError</fillChecking>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Number</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <createOnInput>Use</createOnInput>
              <dataLockControlMode>Managed</dataLockControlMode>
              <fullTextSearch>Use</fullTextSearch>
              <numberType>String</numberType>
              <numberLength>${NUMBER_LENGTH}</numberLength>
              <numberAllowedLength>Variable</numberAllowedLength>
              <checkUnique>true</checkUnique>
              <autonumbering>true</autonumbering>
              <posting>Deny</posting>
              <postInPrivilegedMode>true</postInPrivilegedMode>
              <unpostInPrivilegedMode>true</unpostInPrivilegedMode>
            </mdclass:Document>
            """;
    }
    
    /**
     * Возвращает шаблон для перечисления.
     */
    private String getEnumTemplate() {
        // Besides the REF, LIST and MGR pairs, only UUID, NAME and SYNONYM are placeholders.
        // Passing the object group's larger map also fills this template completely, because
        // applyParameters ignores keys with no match.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:Enum xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <producedTypes>
                <refType typeId="${TYPE_ID_REF_1}" valueTypeId="${TYPE_ID_REF_2}"/>
                <listType typeId="${TYPE_ID_LIST_1}" valueTypeId="${TYPE_ID_LIST_2}"/>
                <managerType typeId="${TYPE_ID_MGR_1}" valueTypeId="${TYPE_ID_MGR_2}"/>
              </producedTypes>
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Order</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Ref</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <quickChoice>true</quickChoice>
              <choiceMode>BothWays</choiceMode>
            </mdclass:Enum>
            """;
    }
    
    /**
     * Возвращает шаблон для общего модуля.
     */
    private String getCommonModuleTemplate() {
        // The root declares only the mdclass prefix, so fragments that use xsi: or core: cannot be
        // inserted into this template. Each of the six flag placeholders must be in the parameter
        // map, or its ${...} text stays in the output; generateProducedTypesUuids contributes only
        // UUID for this kind.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:CommonModule xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <server>${SERVER}</server>
              <global>${GLOBAL}</global>
              <clientManagedApplication>${CLIENT_MANAGED}</clientManagedApplication>
              <externalConnection>${EXTERNAL_CONNECTION}</externalConnection>
              <serverCall>${SERVER_CALL}</serverCall>
              <clientOrdinaryApplication>${CLIENT_ORDINARY}</clientOrdinaryApplication>
            </mdclass:CommonModule>
            """;
    }
    
    /**
     * Возвращает шаблон для регистра сведений.
     */
    private String getInformationRegisterTemplate() {
        // The Active, LineNumber, Recorder and Period standard attributes are written out in full,
        // and only NAME, SYNONYM and the identifier keys are placeholders. Dimensions and
        // resources from getDimensionTemplate and getResourceTemplate rely on the xsi and core
        // prefixes declared on this root.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:InformationRegister xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <producedTypes>
                <selectionType typeId="${TYPE_ID_SEL_1}" valueTypeId="${TYPE_ID_SEL_2}"/>
                <listType typeId="${TYPE_ID_LIST_1}" valueTypeId="${TYPE_ID_LIST_2}"/>
                <managerType typeId="${TYPE_ID_MGR_1}" valueTypeId="${TYPE_ID_MGR_2}"/>
                <recordSetType typeId="${TYPE_ID_RS_1}" valueTypeId="${TYPE_ID_RS_2}"/>
                <recordKeyType typeId="${TYPE_ID_RK_1}" valueTypeId="${TYPE_ID_RK_2}"/>
                <recordType typeId="${TYPE_ID_REC_1}" valueTypeId="${TYPE_ID_REC_2}"/>
                <recordManagerType typeId="${TYPE_ID_RM_1}" valueTypeId="${TYPE_ID_RM_2}"/>
              </producedTypes>
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <useStandardCommands>true</useStandardCommands>
              <editType>InDialog</editType>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Active</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>LineNumber</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Recorder</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Period</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fillChecking>ShowError</fillChecking>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <dataLockControlMode>Managed</dataLockControlMode>
              <fullTextSearch>Use</fullTextSearch>
            </mdclass:InformationRegister>
            """;
    }
    
    /**
     * Возвращает шаблон для регистра накопления.
     */
    private String getAccumulationRegisterTemplate() {
        // Same producedTypes as the information register, with a RecordType standard attribute
        // added before the others. REGISTER_TYPE is the one extra placeholder and must be in the
        // parameter map. Totals splitting is set to true in the text.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:AccumulationRegister xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <producedTypes>
                <selectionType typeId="${TYPE_ID_SEL_1}" valueTypeId="${TYPE_ID_SEL_2}"/>
                <listType typeId="${TYPE_ID_LIST_1}" valueTypeId="${TYPE_ID_LIST_2}"/>
                <managerType typeId="${TYPE_ID_MGR_1}" valueTypeId="${TYPE_ID_MGR_2}"/>
                <recordSetType typeId="${TYPE_ID_RS_1}" valueTypeId="${TYPE_ID_RS_2}"/>
                <recordKeyType typeId="${TYPE_ID_RK_1}" valueTypeId="${TYPE_ID_RK_2}"/>
                <recordType typeId="${TYPE_ID_REC_1}" valueTypeId="${TYPE_ID_REC_2}"/>
                <recordManagerType typeId="${TYPE_ID_RM_1}" valueTypeId="${TYPE_ID_RM_2}"/>
              </producedTypes>
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <useStandardCommands>true</useStandardCommands>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>RecordType</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Active</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>LineNumber</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Recorder</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <standardAttributes>
                <dataHistory>Use</dataHistory>
                <name>Period</name>
                <fillValue xsi:type="core:UndefinedValue"/>
                <fillChecking>ShowError</fillChecking>
                <fullTextSearch>Use</fullTextSearch>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
              </standardAttributes>
              <dataLockControlMode>Managed</dataLockControlMode>
              <fullTextSearch>Use</fullTextSearch>
              <registerType>${REGISTER_TYPE}</registerType>
              <enableTotalsSplitting>true</enableTotalsSplitting>
            </mdclass:AccumulationRegister>
            """;
    }

    /**
     * Same seven producedTypes pairs as the other registers, but with no standardAttributes blocks
     * and no placeholders beyond UUID, NAME, SYNONYM and the register TYPE_ID keys.
     */
    private String getAccountingRegisterTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:AccountingRegister xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <producedTypes>
                <selectionType typeId="${TYPE_ID_SEL_1}" valueTypeId="${TYPE_ID_SEL_2}"/>
                <listType typeId="${TYPE_ID_LIST_1}" valueTypeId="${TYPE_ID_LIST_2}"/>
                <managerType typeId="${TYPE_ID_MGR_1}" valueTypeId="${TYPE_ID_MGR_2}"/>
                <recordSetType typeId="${TYPE_ID_RS_1}" valueTypeId="${TYPE_ID_RS_2}"/>
                <recordKeyType typeId="${TYPE_ID_RK_1}" valueTypeId="${TYPE_ID_RK_2}"/>
                <recordType typeId="${TYPE_ID_REC_1}" valueTypeId="${TYPE_ID_REC_2}"/>
                <recordManagerType typeId="${TYPE_ID_RM_1}" valueTypeId="${TYPE_ID_RM_2}"/>
              </producedTypes>
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <useStandardCommands>true</useStandardCommands>
              <dataLockControlMode>Managed</dataLockControlMode>
              <fullTextSearch>Use</fullTextSearch>
              <enableTotalsSplitting>true</enableTotalsSplitting>
            </mdclass:AccountingRegister>
            """;
    }

    /**
     * Matches the accounting register template except that it has no enableTotalsSplitting
     * element.
     */
    private String getCalculationRegisterTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:CalculationRegister xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <producedTypes>
                <selectionType typeId="${TYPE_ID_SEL_1}" valueTypeId="${TYPE_ID_SEL_2}"/>
                <listType typeId="${TYPE_ID_LIST_1}" valueTypeId="${TYPE_ID_LIST_2}"/>
                <managerType typeId="${TYPE_ID_MGR_1}" valueTypeId="${TYPE_ID_MGR_2}"/>
                <recordSetType typeId="${TYPE_ID_RS_1}" valueTypeId="${TYPE_ID_RS_2}"/>
                <recordKeyType typeId="${TYPE_ID_RK_1}" valueTypeId="${TYPE_ID_RK_2}"/>
                <recordType typeId="${TYPE_ID_REC_1}" valueTypeId="${TYPE_ID_REC_2}"/>
                <recordManagerType typeId="${TYPE_ID_RM_1}" valueTypeId="${TYPE_ID_RM_2}"/>
              </producedTypes>
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <useStandardCommands>true</useStandardCommands>
              <dataLockControlMode>Managed</dataLockControlMode>
              <fullTextSearch>Use</fullTextSearch>
            </mdclass:CalculationRegister>
            """;
    }

    /**
     * No producedTypes, so UUID, NAME and SYNONYM are the only placeholders; the one-entry map
     * from generateProducedTypesUuids plus NAME and SYNONYM fills it completely.
     */
    private String getDataProcessorTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:DataProcessor xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <useStandardCommands>true</useStandardCommands>
            </mdclass:DataProcessor>
            """;
    }

    /**
     * Same shape as the data processor template; only the root element name differs.
     */
    private String getReportTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:Report xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <useStandardCommands>true</useStandardCommands>
            </mdclass:Report>
            """;
    }

    /**
     * The root declares only mdclass. Both usage purposes are fixed in the text, and UUID, NAME
     * and SYNONYM are the only placeholders.
     */
    private String getCommonFormTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:CommonForm xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <usePurposes>PersonalComputer</usePurposes>
              <usePurposes>MobileDevice</usePurposes>
            </mdclass:CommonForm>
            """;
    }

    /**
     * The command group is fixed in the text, so only UUID, NAME and SYNONYM vary.
     */
    private String getCommonCommandTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:CommonCommand xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <group>NavigationPanelOrdinary</group>
            </mdclass:CommonCommand>
            """;
    }

    /**
     * Both inclusion flags are fixed to true, and UUID, NAME and SYNONYM are the only
     * placeholders.
     */
    private String getSubsystemTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:Subsystem xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <includeHelpInContents>true</includeHelpInContents>
              <includeInCommandInterface>true</includeInCommandInterface>
            </mdclass:Subsystem>
            """;
    }

    /**
     * The smallest root shape: UUID, NAME and SYNONYM only, with no other elements.
     */
    private String getRoleTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:Role xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
            </mdclass:Role>
            """;
    }

    /**
     * TYPE goes into the types element exactly as given, so it must already be a type name the MDO
     * format accepts; unlike the attribute fragment, there is no TYPE_QUALIFIERS slot.
     */
    private String getConstantTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:Constant xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <type>
                <types>${TYPE}</types>
              </type>
              <useStandardCommands>true</useStandardCommands>
              <minValue xsi:type="core:UndefinedValue"/>
              <maxValue xsi:type="core:UndefinedValue"/>
              <dataLockControlMode>Managed</dataLockControlMode>
            </mdclass:Constant>
            """;
    }

    /**
     * The posting flag is fixed to true; only UUID, NAME and SYNONYM are placeholders.
     */
    private String getSequenceTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:Sequence xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <moveBoundaryOnPosting>true</moveBoundaryOnPosting>
            </mdclass:Sequence>
            """;
    }

    /**
     * Uses the object-group identifiers. NAME appears twice, in name and in the inputByString
     * path, and the number settings are fixed in the text rather than taken from the parameter
     * map.
     */
    private String getBusinessProcessTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:BusinessProcess xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <producedTypes>
                <objectType typeId="${TYPE_ID_OBJ_1}" valueTypeId="${TYPE_ID_OBJ_2}"/>
                <refType typeId="${TYPE_ID_REF_1}" valueTypeId="${TYPE_ID_REF_2}"/>
                <selectionType typeId="${TYPE_ID_SEL_1}" valueTypeId="${TYPE_ID_SEL_2}"/>
                <listType typeId="${TYPE_ID_LIST_1}" valueTypeId="${TYPE_ID_LIST_2}"/>
                <managerType typeId="${TYPE_ID_MGR_1}" valueTypeId="${TYPE_ID_MGR_2}"/>
              </producedTypes>
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <useStandardCommands>true</useStandardCommands>
              <inputByString>BusinessProcess.${NAME}.StandardAttribute.Number</inputByString>
              <fullTextSearchOnInputByString>DontUse</fullTextSearchOnInputByString>
              <createOnInput>DontUse</createOnInput>
              <dataLockControlMode>Managed</dataLockControlMode>
              <fullTextSearch>Use</fullTextSearch>
              <numberType>String</numberType>
              <numberLength>11</numberLength>
              <checkUnique>true</checkUnique>
              <autonumbering>true</autonumbering>
              <editType>InDialog</editType>
            </mdclass:BusinessProcess>
            """;
    }

    /**
     * Like BusinessProcess, but NAME appears three times, because both Number and Description are
     * listed for input by string; description and number lengths are fixed.
     */
    private String getTaskTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:Task xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <producedTypes>
                <objectType typeId="${TYPE_ID_OBJ_1}" valueTypeId="${TYPE_ID_OBJ_2}"/>
                <refType typeId="${TYPE_ID_REF_1}" valueTypeId="${TYPE_ID_REF_2}"/>
                <selectionType typeId="${TYPE_ID_SEL_1}" valueTypeId="${TYPE_ID_SEL_2}"/>
                <listType typeId="${TYPE_ID_LIST_1}" valueTypeId="${TYPE_ID_LIST_2}"/>
                <managerType typeId="${TYPE_ID_MGR_1}" valueTypeId="${TYPE_ID_MGR_2}"/>
              </producedTypes>
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <useStandardCommands>true</useStandardCommands>
              <inputByString>Task.${NAME}.StandardAttribute.Number</inputByString>
              <inputByString>Task.${NAME}.StandardAttribute.Description</inputByString>
              <fullTextSearchOnInputByString>DontUse</fullTextSearchOnInputByString>
              <createOnInput>DontUse</createOnInput>
              <dataLockControlMode>Managed</dataLockControlMode>
              <fullTextSearch>Use</fullTextSearch>
              <numberType>String</numberType>
              <numberLength>11</numberLength>
              <checkUnique>true</checkUnique>
              <autonumbering>true</autonumbering>
              <descriptionLength>150</descriptionLength>
              <editType>InDialog</editType>
            </mdclass:Task>
            """;
    }

    /**
     * Uses the object-group identifiers. NAME appears three times, in name and the two
     * inputByString paths, and the code and description lengths are fixed in the text.
     */
    private String getExchangePlanTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:ExchangePlan xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <producedTypes>
                <objectType typeId="${TYPE_ID_OBJ_1}" valueTypeId="${TYPE_ID_OBJ_2}"/>
                <refType typeId="${TYPE_ID_REF_1}" valueTypeId="${TYPE_ID_REF_2}"/>
                <selectionType typeId="${TYPE_ID_SEL_1}" valueTypeId="${TYPE_ID_SEL_2}"/>
                <listType typeId="${TYPE_ID_LIST_1}" valueTypeId="${TYPE_ID_LIST_2}"/>
                <managerType typeId="${TYPE_ID_MGR_1}" valueTypeId="${TYPE_ID_MGR_2}"/>
              </producedTypes>
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <useStandardCommands>true</useStandardCommands>
              <inputByString>ExchangePlan.${NAME}.StandardAttribute.Description</inputByString>
              <inputByString>ExchangePlan.${NAME}.StandardAttribute.Code</inputByString>
              <fullTextSearchOnInputByString>DontUse</fullTextSearchOnInputByString>
              <createOnInput>DontUse</createOnInput>
              <dataLockControlMode>Managed</dataLockControlMode>
              <fullTextSearch>Use</fullTextSearch>
              <codeLength>10</codeLength>
              <codeAllowedLength>Variable</codeAllowedLength>
              <descriptionLength>150</descriptionLength>
              <editType>InDialog</editType>
              <choiceMode>BothWays</choiceMode>
            </mdclass:ExchangePlan>
            """;
    }

    /**
     * The namespace is a fixed prefix followed by NAME, so it follows whatever NAME is filled
     * with, in the same applyParameters pass.
     */
    private String getWebServiceTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:WebService xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <namespace>http://www.example.com/${NAME}</namespace>
            </mdclass:WebService>
            """;
    }

    /**
     * rootURL is filled with the same NAME value as the name element, so both change together.
     */
    private String getHttpServiceTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:HTTPService xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <rootURL>${NAME}</rootURL>
            </mdclass:HTTPService>
            """;
    }

    /**
     * METHOD_NAME is the only placeholder beyond the common three, and the root declares only
     * mdclass.
     */
    private String getScheduledJobTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:ScheduledJob xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <methodName>${METHOD_NAME}</methodName>
            </mdclass:ScheduledJob>
            """;
    }

    /**
     * The source element is written empty, and EVENT and HANDLER must be in the parameter map for
     * the event and handler elements.
     */
    private String getEventSubscriptionTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:EventSubscription xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <source/>
              <event>${EVENT}</event>
              <handler>${HANDLER}</handler>
            </mdclass:EventSubscription>
            """;
    }

    /**
     * Uses the object-group identifiers. Unlike Catalog, hierarchical is fixed to true and the
     * type element is written empty, so no HIERARCHICAL or TYPE key is read.
     */
    private String getChartOfCharacteristicTypesTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:ChartOfCharacteristicTypes xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <producedTypes>
                <objectType typeId="${TYPE_ID_OBJ_1}" valueTypeId="${TYPE_ID_OBJ_2}"/>
                <refType typeId="${TYPE_ID_REF_1}" valueTypeId="${TYPE_ID_REF_2}"/>
                <selectionType typeId="${TYPE_ID_SEL_1}" valueTypeId="${TYPE_ID_SEL_2}"/>
                <listType typeId="${TYPE_ID_LIST_1}" valueTypeId="${TYPE_ID_LIST_2}"/>
                <managerType typeId="${TYPE_ID_MGR_1}" valueTypeId="${TYPE_ID_MGR_2}"/>
              </producedTypes>
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <useStandardCommands>true</useStandardCommands>
              <inputByString>ChartOfCharacteristicTypes.${NAME}.StandardAttribute.Description</inputByString>
              <fullTextSearchOnInputByString>DontUse</fullTextSearchOnInputByString>
              <createOnInput>DontUse</createOnInput>
              <dataLockControlMode>Managed</dataLockControlMode>
              <fullTextSearch>Use</fullTextSearch>
              <type/>
              <hierarchical>true</hierarchical>
              <foldersOnTop>true</foldersOnTop>
              <descriptionLength>150</descriptionLength>
              <checkUnique>true</checkUnique>
              <defaultPresentation>AsDescription</defaultPresentation>
              <editType>InDialog</editType>
              <choiceMode>BothWays</choiceMode>
            </mdclass:ChartOfCharacteristicTypes>
            """;
    }

    /**
     * Uses the object-group identifiers, with NAME in three places; code, description and order
     * lengths are all fixed in the text.
     */
    private String getChartOfAccountsTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:ChartOfAccounts xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <producedTypes>
                <objectType typeId="${TYPE_ID_OBJ_1}" valueTypeId="${TYPE_ID_OBJ_2}"/>
                <refType typeId="${TYPE_ID_REF_1}" valueTypeId="${TYPE_ID_REF_2}"/>
                <selectionType typeId="${TYPE_ID_SEL_1}" valueTypeId="${TYPE_ID_SEL_2}"/>
                <listType typeId="${TYPE_ID_LIST_1}" valueTypeId="${TYPE_ID_LIST_2}"/>
                <managerType typeId="${TYPE_ID_MGR_1}" valueTypeId="${TYPE_ID_MGR_2}"/>
              </producedTypes>
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <useStandardCommands>true</useStandardCommands>
              <inputByString>ChartOfAccounts.${NAME}.StandardAttribute.Description</inputByString>
              <inputByString>ChartOfAccounts.${NAME}.StandardAttribute.Code</inputByString>
              <fullTextSearchOnInputByString>DontUse</fullTextSearchOnInputByString>
              <createOnInput>DontUse</createOnInput>
              <dataLockControlMode>Managed</dataLockControlMode>
              <fullTextSearch>Use</fullTextSearch>
              <codeLength>20</codeLength>
              <codeAllowedLength>Variable</codeAllowedLength>
              <descriptionLength>150</descriptionLength>
              <checkUnique>true</checkUnique>
              <autoOrderByCode>true</autoOrderByCode>
              <orderLength>5</orderLength>
              <defaultPresentation>AsDescription</defaultPresentation>
              <editType>InDialog</editType>
              <choiceMode>BothWays</choiceMode>
            </mdclass:ChartOfAccounts>
            """;
    }

    /**
     * Uses the object-group identifiers, with NAME in two places; the code and description lengths
     * are fixed in the text.
     */
    private String getChartOfCalculationTypesTemplate() {
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:ChartOfCalculationTypes xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <producedTypes>
                <objectType typeId="${TYPE_ID_OBJ_1}" valueTypeId="${TYPE_ID_OBJ_2}"/>
                <refType typeId="${TYPE_ID_REF_1}" valueTypeId="${TYPE_ID_REF_2}"/>
                <selectionType typeId="${TYPE_ID_SEL_1}" valueTypeId="${TYPE_ID_SEL_2}"/>
                <listType typeId="${TYPE_ID_LIST_1}" valueTypeId="${TYPE_ID_LIST_2}"/>
                <managerType typeId="${TYPE_ID_MGR_1}" valueTypeId="${TYPE_ID_MGR_2}"/>
              </producedTypes>
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <useStandardCommands>true</useStandardCommands>
              <inputByString>ChartOfCalculationTypes.${NAME}.StandardAttribute.Description</inputByString>
              <fullTextSearchOnInputByString>DontUse</fullTextSearchOnInputByString>
              <createOnInput>DontUse</createOnInput>
              <dataLockControlMode>Managed</dataLockControlMode>
              <fullTextSearch>Use</fullTextSearch>
              <codeLength>20</codeLength>
              <descriptionLength>150</descriptionLength>
              <defaultPresentation>AsDescription</defaultPresentation>
              <editType>InDialog</editType>
              <choiceMode>BothWays</choiceMode>
            </mdclass:ChartOfCalculationTypes>
            """;
    }

    /**
     * Возвращает шаблон для атрибута.
     */
    public String getAttributeTemplate() {
        // A fragment, not a document: it has no XML declaration and no namespace declarations, and
        // each line keeps two leading spaces after the text block strips indentation. Its UUID key
        // has the same name as the root's, so it must be filled on its own before insertion;
        // filling root and fragment in one pass would give both the same uuid. TYPE_QUALIFIERS may
        // be filled with an empty string, which leaves a blank indented line.
        return """
              <attributes uuid="${UUID}">
                <name>${NAME}</name>
                <synonym>
                  <key>ru</key>
                  <value>${SYNONYM}</value>
                </synonym>
                <type>
                  <types>${TYPE}</types>
                  ${TYPE_QUALIFIERS}
                </type>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
                <fillChecking>${FILL_CHECKING}</fillChecking>
                <fullTextSearch>Use</fullTextSearch>
                <dataHistory>Use</dataHistory>
                <indexing>${INDEXING}</indexing>
              </attributes>
            """;
    }

    /**
     * Возвращает шаблон табличной части.
     */
    public String getTabularSectionTemplate() {
        // The ${ATTRIBUTES} line sits at column 0 after stripping, so inserted attribute fragments
        // keep their own two-space indentation. The OBJ keys share names with the root's object
        // pair, so this fragment, like the others, is filled before insertion or it would take the
        // root's identifiers. The LineNumber standard attribute is always present.
        return """
              <tabularSections uuid="${UUID}">
                <producedTypes>
                  <objectType typeId="${TYPE_ID_OBJ_1}" valueTypeId="${TYPE_ID_OBJ_2}"/>
                  <rowType typeId="${TYPE_ID_ROW_1}" valueTypeId="${TYPE_ID_ROW_2}"/>
                </producedTypes>
                <name>${NAME}</name>
                <synonym>
                  <key>ru</key>
                  <value>${SYNONYM}</value>
                </synonym>
                <standardAttributes>
                  <dataHistory>Use</dataHistory>
                  <name>LineNumber</name>
                  <fillValue xsi:type="core:UndefinedValue"/>
                  <fullTextSearch>Use</fullTextSearch>
                  <minValue xsi:type="core:UndefinedValue"/>
                  <maxValue xsi:type="core:UndefinedValue"/>
                </standardAttributes>
            ${ATTRIBUTES}
              </tabularSections>
            """;
    }

    /**
     * Возвращает шаблон для значения перечисления.
     */
    public String getEnumValueTemplate() {
        // Only UUID, NAME and SYNONYM; it needs no namespace prefixes, so it can go into any root
        // that accepts enumValues.
        return """
              <enumValues uuid="${UUID}">
                <name>${NAME}</name>
                <synonym>
                  <key>ru</key>
                  <value>${SYNONYM}</value>
                </synonym>
              </enumValues>
            """;
    }

    /**
     * Возвращает шаблон для измерения регистра.
     */
    public String getDimensionTemplate() {
        // Besides the shared TYPE and TYPE_QUALIFIERS slots, MASTER and MAIN_FILTER are filled
        // into element text as given, so they must be values the element accepts, such as true or
        // false. It uses xsi: and core: prefixes that the enclosing register root declares.
        return """
              <dimensions uuid="${UUID}">
                <name>${NAME}</name>
                <synonym>
                  <key>ru</key>
                  <value>${SYNONYM}</value>
                </synonym>
                <type>
                  <types>${TYPE}</types>
                  ${TYPE_QUALIFIERS}
                </type>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <dataHistory>Use</dataHistory>
                <fillFromFillingValue>true</fillFromFillingValue>
                <fillValue xsi:type="core:UndefinedValue"/>
                <master>${MASTER}</master>
                <mainFilter>${MAIN_FILTER}</mainFilter>
              </dimensions>
            """;
    }

    /**
     * Возвращает шаблон для ресурса регистра.
     */
    public String getResourceTemplate() {
        // Like the dimension fragment, but without fillFromFillingValue, master or mainFilter, so
        // TYPE and TYPE_QUALIFIERS are its only type-specific keys.
        return """
              <resources uuid="${UUID}">
                <name>${NAME}</name>
                <synonym>
                  <key>ru</key>
                  <value>${SYNONYM}</value>
                </synonym>
                <type>
                  <types>${TYPE}</types>
                  ${TYPE_QUALIFIERS}
                </type>
                <minValue xsi:type="core:UndefinedValue"/>
                <maxValue xsi:type="core:UndefinedValue"/>
                <fullTextSearch>Use</fullTextSearch>
                <dataHistory>Use</dataHistory>
                <fillValue xsi:type="core:UndefinedValue"/>
              </resources>
            """;
    }
    
    /**
     * Возвращает шаблон описания формы объекта.
     */
    public String getFormReferenceTemplate() {
        // Describes a form entry inside an object's description; the form's own content is a
        // separate document, such as one from getItemFormFileTemplate or getListFormFileTemplate.
        return """
              <forms uuid="${UUID}">
                <name>${NAME}</name>
                <synonym>
                  <key>ru</key>
                  <value>${SYNONYM}</value>
                </synonym>
                <usePurposes>PersonalComputer</usePurposes>
                <usePurposes>MobileDevice</usePurposes>
              </forms>
            """;
    }
    
    /**
     * Возвращает шаблон файла формы (упрощенная версия формы).
     */
    public String getFormFileTemplate() {
        // Contains no placeholders, so it can be used as it is without applyParameters; every call
        // returns the same fixed form text.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <form:Form xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:form="http://g5.1c.ru/v8/dt/form">
              <autoCommandBar>
                <name>ФормаКоманднаяПанель</name>
                <id>-1</id>
                <visible>true</visible>
                <enabled>true</enabled>
                <userVisible>
                  <common>true</common>
                </userVisible>
                <horizontalAlign>Left</horizontalAlign>
              </autoCommandBar>
              <autoTitle>true</autoTitle>
              <autoUrl>true</autoUrl>
              <group>Vertical</group>
              <autoFillCheck>true</autoFillCheck>
              <allowFormCustomize>true</allowFormCustomize>
              <enabled>true</enabled>
              <verticalScroll>UseIfNecessary</verticalScroll>
              <horizontalScroll>UseIfNecessary</horizontalScroll>
              <showTitle>true</showTitle>
              <showCloseButton>true</showCloseButton>
              <commandInterface>
                <navigationPanel/>
                <commandBar/>
              </commandInterface>
            </form:Form>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для общего макета.
     */
    private String getCommonTemplateTemplate() {
        // The template type is fixed to TextDocument; only UUID, NAME and SYNONYM are
        // placeholders.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:CommonTemplate xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <templateType>TextDocument</templateType>
            </mdclass:CommonTemplate>
            """;
    }
    
     /**
      * Возвращает MDO шаблон для общей картинки.
      */
    private String getCommonPictureTemplate() {
        // Minimal root with UUID, NAME and SYNONYM only.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:CommonPicture xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
            </mdclass:CommonPicture>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для общего реквизита.
     */
    private String getCommonAttributeTemplate() {
        // The type is fixed to a string with a set length, with no TYPE placeholder, and autoUse
        // is fixed to DontUse.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:CommonAttribute xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <type>
                <types>String</types>
                <stringQualifiers>
                  <length>100</length>
                </stringQualifiers>
              </type>
              <minValue xsi:type="core:UndefinedValue"/>
              <maxValue xsi:type="core:UndefinedValue"/>
              <autoUse>DontUse</autoUse>
              <dataHistory>Use</dataHistory>
            </mdclass:CommonAttribute>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для WS-ссылки.
     */
    private String getWsReferenceTemplate() {
        // Minimal root with UUID, NAME and SYNONYM only.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:WSReference xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
            </mdclass:WSReference>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для пакета XDTO.
     */
    private String getXdtoPackageTemplate() {
        // The namespace is a fixed prefix followed by NAME, filled in the same pass as the name
        // element.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:XDTOPackage xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <namespace>http://example.com/${NAME}</namespace>
            </mdclass:XDTOPackage>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для внешнего источника данных.
     */
    private String getExternalDataSourceTemplate() {
        // Minimal root with UUID, NAME and SYNONYM only.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:ExternalDataSource xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
            </mdclass:ExternalDataSource>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для параметра сеанса.
     */
    private String getSessionParameterTemplate() {
        // Like the common attribute, the type is a fixed string with a set length and has no TYPE
        // placeholder.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:SessionParameter xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <type>
                <types>String</types>
                <stringQualifiers>
                  <length>100</length>
                </stringQualifiers>
              </type>
            </mdclass:SessionParameter>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для хранилища настроек.
     */
    private String getSettingsStorageTemplate() {
        // Minimal root with UUID, NAME and SYNONYM only.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:SettingsStorage xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
            </mdclass:SettingsStorage>
            """;
    }
    
     /**
      * Возвращает MDO шаблон для журнала документов.
      */
    private String getDocumentJournalTemplate() {
        // The root declares only mdclass. Its three producedTypes pairs are supplied by the
        // DOCUMENT_JOURNAL branch of generateProducedTypesUuids.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:DocumentJournal xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <producedTypes>
                <selectionType typeId="${TYPE_ID_SEL_1}" valueTypeId="${TYPE_ID_SEL_2}"/>
                <listType typeId="${TYPE_ID_LIST_1}" valueTypeId="${TYPE_ID_LIST_2}"/>
                <managerType typeId="${TYPE_ID_MGR_1}" valueTypeId="${TYPE_ID_MGR_2}"/>
              </producedTypes>
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <useStandardCommands>true</useStandardCommands>
            </mdclass:DocumentJournal>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для нумератора документов.
     */
    private String getDocumentNumeratorTemplate() {
        // All numbering settings, including type, length and periodicity, are fixed in the text;
        // only UUID, NAME and SYNONYM vary.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:DocumentNumerator xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <numberType>String</numberType>
              <numberLength>11</numberLength>
              <numberAllowedLength>Variable</numberAllowedLength>
              <checkUnique>true</checkUnique>
              <numberPeriodicity>Year</numberPeriodicity>
            </mdclass:DocumentNumerator>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для определяемого типа.
     */
    private String getDefinedTypeTemplate() {
        // Same fixed string type as the session parameter template; no TYPE key is read.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:DefinedType xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <type>
                <types>String</types>
                <stringQualifiers>
                  <length>100</length>
                </stringQualifiers>
              </type>
            </mdclass:DefinedType>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для функциональной опции.
     */
    private String getFunctionalOptionTemplate() {
        // privilegedGetMode is fixed to true; only the three common placeholders vary.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:FunctionalOption xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <privilegedGetMode>true</privilegedGetMode>
            </mdclass:FunctionalOption>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для параметра функциональных опций.
     */
    private String getFunctionalOptionsParameterTemplate() {
        // Minimal root with UUID, NAME and SYNONYM only.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:FunctionalOptionsParameter xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
            </mdclass:FunctionalOptionsParameter>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для критерия отбора.
     */
    private String getFilterCriterionTemplate() {
        // Needs the LIST and MGR pairs from the FILTER_CRITERION branch, giving a five-entry map
        // together with UUID.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:FilterCriterion xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <producedTypes>
                <listType typeId="${TYPE_ID_LIST_1}" valueTypeId="${TYPE_ID_LIST_2}"/>
                <managerType typeId="${TYPE_ID_MGR_1}" valueTypeId="${TYPE_ID_MGR_2}"/>
              </producedTypes>
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
            </mdclass:FilterCriterion>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для группы команд.
     */
    private String getCommandGroupTemplate() {
        // representation is fixed to Auto; only UUID, NAME and SYNONYM vary.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:CommandGroup xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <representation>Auto</representation>
            </mdclass:CommandGroup>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для стиля.
     */
    private String getStyleTemplate() {
        // Minimal root with UUID, NAME and SYNONYM only.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:Style xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
            </mdclass:Style>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для элемента стиля.
     */
    private String getStyleItemTemplate() {
        // The item type is fixed to Color in the text; there is no placeholder for it.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:StyleItem xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <type>Color</type>
            </mdclass:StyleItem>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для языка.
     */
    private String getLanguageTemplate() {
        // languageCode is fixed to ru, the same key used in every synonym here; a different code
        // requires editing the text.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:Language xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
              <languageCode>ru</languageCode>
            </mdclass:Language>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для сервиса интеграции.
     */
    private String getIntegrationServiceTemplate() {
        // Minimal root with UUID, NAME and SYNONYM only.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:IntegrationService xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
            </mdclass:IntegrationService>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для WebSocket-клиента.
     */
    private String getWebSocketClientTemplate() {
        // Minimal root with UUID, NAME and SYNONYM only.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:WebSocketClient xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
            </mdclass:WebSocketClient>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для бота.
     */
    private String getBotTemplate() {
        // Minimal root with UUID, NAME and SYNONYM only.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:Bot xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
            </mdclass:Bot>
            """;
    }
    
    /**
     * Возвращает MDO шаблон для интерфейса.
     */
    private String getInterfaceTemplate() {
        // Minimal root with UUID, NAME and SYNONYM only.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <mdclass:Interface xmlns:mdclass="http://g5.1c.ru/v8/dt/metadata/mdclass" uuid="${UUID}">
              <name>${NAME}</name>
              <synonym>
                <key>ru</key>
                <value>${SYNONYM}</value>
              </synonym>
            </mdclass:Interface>
            """;
    }
    
    /**
     * Возвращает шаблон формы элемента.
     */
    public String getItemFormFileTemplate(String objectType, String formExtInfo) {
        // formatted fills the two %s markers in order: objectType goes into the main attribute's
        // types element, and formExtInfo goes after the form: prefix of the final xsi:type. The
        // text holds no other % characters, so a literal percent sign added later must be written
        // as %%. Both values are inserted as given, and null values become the text null.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <form:Form xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:form="http://g5.1c.ru/v8/dt/form">
              <autoCommandBar>
                <name>ФормаКоманднаяПанель</name>
                <id>-1</id>
                <horizontalAlign>Left</horizontalAlign>
                <autoFill>true</autoFill>
              </autoCommandBar>
              <windowOpeningMode>LockOwnerWindow</windowOpeningMode>
              <saveWindowSettings>true</saveWindowSettings>
              <autoTitle>true</autoTitle>
              <autoUrl>true</autoUrl>
              <group>Vertical</group>
              <autoFillCheck>true</autoFillCheck>
              <allowFormCustomize>true</allowFormCustomize>
              <enabled>true</enabled>
              <showTitle>true</showTitle>
              <showCloseButton>true</showCloseButton>
              <attributes>
                <name>Объект</name>
                <id>1</id>
                <valueType>
                  <types>%s</types>
                </valueType>
                <view>
                  <common>true</common>
                </view>
                <edit>
                  <common>true</common>
                </edit>
                <main>true</main>
                <savedData>true</savedData>
              </attributes>
              <commandInterface>
                <navigationPanel/>
                <commandBar/>
              </commandInterface>
              <extInfo xsi:type="form:%s"/>
            </form:Form>
            """.formatted(objectType, formExtInfo);
    }

    /**
     * Возвращает шаблон формы списка.
     */
    public String getListFormFileTemplate(String mainTable) {
        // The single %s receives mainTable inside the dynamic list's extInfo, as given. The main
        // attribute has the fixed type DynamicList, and the form-level extInfo is fixed to the
        // dynamic list form type.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <form:Form xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:core="http://g5.1c.ru/v8/dt/mcore" xmlns:form="http://g5.1c.ru/v8/dt/form">
              <autoCommandBar>
                <name>ФормаКоманднаяПанель</name>
                <id>-1</id>
                <horizontalAlign>Left</horizontalAlign>
                <autoFill>true</autoFill>
              </autoCommandBar>
              <saveWindowSettings>true</saveWindowSettings>
              <autoTitle>true</autoTitle>
              <autoUrl>true</autoUrl>
              <group>Vertical</group>
              <autoFillCheck>true</autoFillCheck>
              <allowFormCustomize>true</allowFormCustomize>
              <enabled>true</enabled>
              <showTitle>true</showTitle>
              <showCloseButton>true</showCloseButton>
              <attributes>
                <name>Список</name>
                <id>1</id>
                <valueType>
                  <types>DynamicList</types>
                </valueType>
                <view>
                  <common>true</common>
                </view>
                <edit>
                  <common>true</common>
                </edit>
                <main>true</main>
                <extInfo xsi:type="form:DynamicListExtInfo">
                  <mainTable>%s</mainTable>
                  <dynamicDataRead>true</dynamicDataRead>
                  <autoFillAvailableFields>true</autoFillAvailableFields>
                  <autoSaveUserSettings>true</autoSaveUserSettings>
                  <getInvisibleFieldPresentations>true</getInvisibleFieldPresentations>
                </extInfo>
              </attributes>
              <commandInterface>
                <navigationPanel/>
                <commandBar/>
              </commandInterface>
              <extInfo xsi:type="form:DynamicListFormExtInfo"/>
            </form:Form>
            """.formatted(mainTable);
    }

    /**
     * Возвращает шаблон формы выбора (совпадает с формой списка).
     */
    public String getChoiceFormFileTemplate(String mainTable) {
        // Delegates entirely, so any change to the list form template also changes every choice
        // form.
        return getListFormFileTemplate(mainTable);
    }

    /**
     * Возвращает шаблон модуля формы.
     */
    public String getFormModuleTemplate() {
        // The form module text is a single line break, which produces an empty module file ending
        // in a newline.
        return "\n";
    }
}

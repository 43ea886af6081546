// EDT stand-in (stubs/edt-bm): not part of 1C:EDT; stands in for its BM services so the plug-in runs outside the IDE.
package com._1c.g5.v8.dt.metadata.mdclass;

/**
 * EDT stand-in (stubs/edt-bm): the model classes of metadata objects, one field a class, holding
 * the class named as the root element of that kind's .mdo files.
 */
public final class MdClassPackage {

    /**
     * Each literal here is a NamedElement that carries only the class name, unlike EMF-generated
     * packages, whose Literals constants are EClass objects.
     */
    public static final Classes Literals = new Classes();

    private MdClassPackage() {
    }

    /** The model classes. */
    public static final class Classes {
        public final NamedElement CATALOG = new NamedElement("Catalog");
        public final NamedElement DOCUMENT = new NamedElement("Document");
        public final NamedElement ENUM = new NamedElement("Enum");
        public final NamedElement CHART_OF_CHARACTERISTIC_TYPES = new NamedElement("ChartOfCharacteristicTypes");
        public final NamedElement CHART_OF_ACCOUNTS = new NamedElement("ChartOfAccounts");
        public final NamedElement CHART_OF_CALCULATION_TYPES = new NamedElement("ChartOfCalculationTypes");
        public final NamedElement INFORMATION_REGISTER = new NamedElement("InformationRegister");
        public final NamedElement ACCUMULATION_REGISTER = new NamedElement("AccumulationRegister");
        public final NamedElement ACCOUNTING_REGISTER = new NamedElement("AccountingRegister");
        public final NamedElement CALCULATION_REGISTER = new NamedElement("CalculationRegister");
        public final NamedElement COMMON_MODULE = new NamedElement("CommonModule");
        public final NamedElement COMMON_FORM = new NamedElement("CommonForm");
        public final NamedElement COMMON_COMMAND = new NamedElement("CommonCommand");
        public final NamedElement COMMON_TEMPLATE = new NamedElement("CommonTemplate");
        public final NamedElement COMMON_PICTURE = new NamedElement("CommonPicture");
        public final NamedElement COMMON_ATTRIBUTE = new NamedElement("CommonAttribute");
        public final NamedElement DATA_PROCESSOR = new NamedElement("DataProcessor");
        public final NamedElement REPORT = new NamedElement("Report");
        public final NamedElement BUSINESS_PROCESS = new NamedElement("BusinessProcess");
        public final NamedElement TASK = new NamedElement("Task");
        public final NamedElement EXCHANGE_PLAN = new NamedElement("ExchangePlan");
        public final NamedElement WEB_SERVICE = new NamedElement("WebService");
        public final NamedElement HTTP_SERVICE = new NamedElement("HTTPService");
        public final NamedElement WS_REFERENCE = new NamedElement("WSReference");
        public final NamedElement XDTO_PACKAGE = new NamedElement("XDTOPackage");
        public final NamedElement INTEGRATION_SERVICE = new NamedElement("IntegrationService");
        public final NamedElement WEB_SOCKET_CLIENT = new NamedElement("WebSocketClient");
        public final NamedElement BOT = new NamedElement("Bot");
        public final NamedElement EXTERNAL_DATA_SOURCE = new NamedElement("ExternalDataSource");
        public final NamedElement SCHEDULED_JOB = new NamedElement("ScheduledJob");
        public final NamedElement EVENT_SUBSCRIPTION = new NamedElement("EventSubscription");
        public final NamedElement SUBSYSTEM = new NamedElement("Subsystem");
        public final NamedElement ROLE = new NamedElement("Role");
        public final NamedElement SESSION_PARAMETER = new NamedElement("SessionParameter");
        public final NamedElement SETTINGS_STORAGE = new NamedElement("SettingsStorage");
        public final NamedElement CONSTANT = new NamedElement("Constant");
        public final NamedElement SEQUENCE = new NamedElement("Sequence");
        public final NamedElement DOCUMENT_JOURNAL = new NamedElement("DocumentJournal");
        public final NamedElement DOCUMENT_NUMERATOR = new NamedElement("DocumentNumerator");
        public final NamedElement DEFINED_TYPE = new NamedElement("DefinedType");
        public final NamedElement FUNCTIONAL_OPTION = new NamedElement("FunctionalOption");
        public final NamedElement FUNCTIONAL_OPTIONS_PARAMETER = new NamedElement("FunctionalOptionsParameter");
        public final NamedElement FILTER_CRITERION = new NamedElement("FilterCriterion");
        public final NamedElement COMMAND_GROUP = new NamedElement("CommandGroup");
        public final NamedElement STYLE = new NamedElement("Style");
        public final NamedElement STYLE_ITEM = new NamedElement("StyleItem");
        public final NamedElement LANGUAGE = new NamedElement("Language");
        public final NamedElement INTERFACE = new NamedElement("Interface");
    }
}

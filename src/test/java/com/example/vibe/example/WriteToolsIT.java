/*
 * Runs the writing tools on a fresh copy of the sample project, made before each test, and checks
 * the files they leave on disk rather than only their replies. It covers creating objects and
 * registering them in the configuration and a subsystem; adding attributes, tabular sections,
 * register dimensions and resources, enum values and forms; and changing a subsystem's content.
 * Refusals must leave the files untouched. Order is checked by comparing indexOf positions or by
 * regular expressions over the raw XML, and nesting by parsing it with DOM.
 */
package com.example.vibe.example;

import static com.example.vibe.example.Sample.ok;
import static com.example.vibe.example.Sample.read;
import static com.example.vibe.example.Sample.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The tools that write the sample project's files, checked on disk.
 */
class WriteToolsIT {

    @TempDir
    Path dir;

    /**
     * Set by openSample before each test to the copy under that test's temporary folder.
     */
    Path project;

    @BeforeEach
    void openSample() throws Exception {
        project = Sample.open(dir);
    }

    @Test
    void createMetadataWritesTheObjectAndListsItInConfigurationAndSubsystem() throws Exception {
        // The reply must confirm both the subsystem entry and a successful model check.
        String created = ok("create_metadata",
                "{\"kind\":\"Catalog\",\"name\":\"Поставщики\",\"synonym\":\"Поставщики товаров\",\"subsystem\":\"Склад\",\"options\":{\"codeLength\":5}}");
        assertTrue(created.contains("- Добавлен в подсистему: Склад"), created);
        assertTrue(created.contains("- ✓ Валидация BM API успешна"), created);
        String mdo = read(project, "src/Catalogs/Поставщики/Поставщики.mdo");
        assertTrue(mdo.contains("<name>Поставщики</name>") && mdo.contains("<codeLength>5</codeLength>"), mdo);
        // No ${ may remain, so every placeholder in the new .mdo was filled.
        assertFalse(mdo.contains("${"), mdo);
        // The new catalog is listed directly after the last existing one, Склады, indented by two
        // spaces.
        assertTrue(read(project, "src/Configuration/Configuration.mdo")
                .contains("<catalogs>Catalog.Склады</catalogs>\n  <catalogs>Catalog.Поставщики</catalogs>"));
        assertTrue(read(project, "src/Subsystems/Склад/Склад.mdo").contains("<content>Catalog.Поставщики</content>"));

        ok("create_metadata", "{\"kind\":\"ОбщийМодуль\",\"name\":\"Сервер\",\"synonym\":\"Сервер\"}");
        // A new common module gets a Module.bsl that holds only a newline.
        assertEquals("\n", read(project, "src/CommonModules/Сервер/Module.bsl"));
        assertTrue(read(project, "src/Configuration/Configuration.mdo").contains("<commonModules>CommonModule.Сервер</commonModules>"));
        ok("create_metadata", "{\"kind\":\"DocumentJournal\",\"name\":\"Журнал\",\"synonym\":\"Журнал\"}");
        assertFalse(read(project, "src/DocumentJournals/Журнал/Журнал.mdo").contains("${"));

        // A duplicate name and a name starting with a digit are both refused. The invalid name
        // leaves no folder behind.
        assertEquals("Объект Catalog.Склады уже существует",
                refused("create_metadata", "{\"kind\":\"Catalog\",\"name\":\"Склады\",\"synonym\":\"С\"}"));
        assertTrue(refused("create_metadata", "{\"kind\":\"Catalog\",\"name\":\"1Склад\",\"synonym\":\"С\"}")
                .startsWith("Некорректное имя объекта: 1Склад"));
        assertFalse(Files.exists(project.resolve("src/Catalogs/1Склад")));
    }

    @Test
    void addAttributeGoesUnderTheRootElementNotIntoATabularSection() throws Exception {
        // Склады has a form. The new attribute must be a direct child of the root, and the form
        // must hold no attributes element.
        ok("add_attribute", "{\"target\":\"Catalog.Склады\",\"name\":\"Адрес\",\"synonym\":\"Адрес\",\"type\":\"String\",\"length\":200}");
        Element root = rootOf("src/Catalogs/Склады/Склады.mdo");
        Element attribute = (Element) root.getElementsByTagName("attributes").item(0);
        assertEquals(root, attribute.getParentNode());
        // The length 200 appears somewhere in the attribute's text.
        assertTrue(attribute.getTextContent().contains("200"));
        Element form = (Element) root.getElementsByTagName("forms").item(0);
        assertEquals(0, form.getElementsByTagName("attributes").getLength());

        // getElementsByTagName counts nested elements too, in document order, so item(2) is the
        // third attributes element anywhere. It must be Вес and sit directly under the root, while
        // the tabular section still holds its single attribute.
        ok("add_attribute", "{\"target\":\"Catalog.Номенклатура\",\"name\":\"Вес\",\"synonym\":\"Вес\",\"type\":\"Number\",\"precision\":10,\"scale\":3}");
        root = rootOf("src/Catalogs/Номенклатура/Номенклатура.mdo");
        Element weight = (Element) root.getElementsByTagName("attributes").item(2);
        assertEquals("Вес", weight.getElementsByTagName("name").item(0).getTextContent());
        assertEquals(root, weight.getParentNode());
        Element barcodes = (Element) root.getElementsByTagName("tabularSections").item(0);
        assertEquals(1, barcodes.getElementsByTagName("attributes").getLength());

        // The reference type is written as a types element after the existing Количество
        // attribute.
        ok("add_attribute", "{\"target\":\"Document.ПоступлениеТоваров\",\"name\":\"Склад\",\"synonym\":\"Склад\",\"type\":\"CatalogRef.Склады\"}");
        String document = read(project, "src/Documents/ПоступлениеТоваров/ПоступлениеТоваров.mdo");
        assertTrue(document.indexOf("<name>Количество</name>") < document.indexOf("<types>CatalogRef.Склады</types>"), document);
        // Adding the same attribute name again is refused.
        assertTrue(refused("add_attribute", "{\"target\":\"Catalog.Склады\",\"name\":\"Адрес\",\"synonym\":\"А\",\"type\":\"String\"}")
                .contains("Реквизит Адрес уже существует"));
    }

    /**
     * Parses with a default DocumentBuilderFactory, which is not namespace-aware, so tag names are
     * matched exactly as written.
     */
    private Element rootOf(String file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(project.resolve(file).toFile()).getDocumentElement();
    }

    @Test
    void addTabularSectionDimensionResourceAndEnumValue() throws Exception {
        // The synonym contains &, so it must be escaped on write and read back as a single & after
        // parsing.
        ok("add_tabular_section", "{\"target\":\"Document.ПоступлениеТоваров\",\"name\":\"Товары\",\"synonym\":\"Товары & услуги\","
                + "\"attributes\":[{\"name\":\"Номенклатура\",\"type\":\"CatalogRef.Номенклатура\"},{\"name\":\"Цена\",\"type\":\"Number\"}]}");
        String document = read(project, "src/Documents/ПоступлениеТоваров/ПоступлениеТоваров.mdo");
        // The new section, with its two attributes in the given order, must be the last element
        // before the closing mdclass:Document tag.
        assertTrue(document.matches("(?s).*<tabularSections uuid=.*<name>Товары</name>.*<name>Номенклатура</name>.*<name>Цена</name>.*</tabularSections>\\s*</mdclass:Document>\\s*"), document);
        assertEquals("Товары & услуги", ((Element) rootOf("src/Documents/ПоступлениеТоваров/ПоступлениеТоваров.mdo")
                .getElementsByTagName("tabularSections").item(0)).getElementsByTagName("value").item(0).getTextContent());

        // The resulting order is resource Количество, then new resource Сумма, then dimension
        // Склад, then the new dimension's type. Each addition therefore lands after the existing
        // elements of its own kind.
        ok("add_dimension", "{\"target\":\"AccumulationRegister.ОстаткиТоваров\",\"name\":\"Номенклатура\",\"synonym\":\"Номенклатура\",\"type\":\"CatalogRef.Номенклатура\"}");
        ok("add_resource", "{\"target\":\"AccumulationRegister.ОстаткиТоваров\",\"name\":\"Сумма\",\"synonym\":\"Сумма\",\"type\":\"Number\"}");
        String register = read(project, "src/AccumulationRegisters/ОстаткиТоваров/ОстаткиТоваров.mdo");
        assertTrue(register.indexOf("<name>Количество</name>") < register.indexOf("<name>Сумма</name>"), register);
        assertTrue(register.indexOf("<name>Сумма</name>") < register.indexOf("<name>Склад</name>"), register);
        assertTrue(register.indexOf("<name>Склад</name>") < register.indexOf("<types>CatalogRef.Номенклатура</types>"), register);

        // insert_after places Упаковка after Штука and before the existing Килограмм. The regex
        // checks only their order.
        ok("add_enum_value", "{\"target\":\"Enum.ЕдиницыИзмерения\",\"name\":\"Упаковка\",\"synonym\":\"уп\",\"insert_after\":\"Штука\"}");
        String enumeration = read(project, "src/Enums/ЕдиницыИзмерения/ЕдиницыИзмерения.mdo");
        assertTrue(enumeration.matches("(?s).*<name>Штука</name>.*<name>Упаковка</name>.*<name>Килограмм</name>.*"), enumeration);
        // A target that is not an enum is refused.
        assertTrue(refused("add_enum_value", "{\"target\":\"Catalog.Склады\",\"name\":\"Х\",\"synonym\":\"Х\"}")
                .contains("не является перечислением"));
    }

    @Test
    void addFormWritesItsFilesAndCanBecomeTheDefault() throws Exception {
        // set_as_main makes the new item form the catalog's defaultObjectForm.
        String added = ok("add_form", "{\"target\":\"Catalog.Склады\",\"name\":\"ФормаЭлемента\",\"form_type\":\"ItemForm\",\"set_as_main\":true}");
        assertTrue(added.contains("- ✓ Установлена как основная форма"), added);
        Path form = project.resolve("src/Catalogs/Склады/Forms/ФормаЭлемента");
        // The form file names the object type, and an empty module file is created beside it.
        assertTrue(Files.readString(form.resolve("Form.form")).contains("CatalogObject.Склады"));
        assertTrue(Files.exists(form.resolve("Module.bsl")));
        String mdo = read(project, "src/Catalogs/Склады/Склады.mdo");
        assertTrue(mdo.contains("<defaultObjectForm>Catalog.Склады.Form.ФормаЭлемента</defaultObjectForm>"), mdo);
        // The new forms element follows the existing ФормаСписка one, and get_metadata reads both
        // back in that order.
        assertTrue(mdo.matches("(?s).*<name>ФормаСписка</name>.*</forms>\\s*<forms uuid=\"[^\"]+\">\\s*<name>ФормаЭлемента</name>.*"), mdo);
        assertTrue(ok("get_metadata", "{\"kind\":\"Catalog\",\"name\":\"Склады\"}").contains("- ФормаСписка\n- ФормаЭлемента"));

        // The list form's module is read before the duplicate add, so the test can show the
        // refusal left it as it was.
        String listModule = read(project, "src/Catalogs/Склады/Forms/ФормаСписка/Module.bsl");
        assertTrue(refused("add_form", "{\"target\":\"Catalog.Склады\",\"name\":\"ФормаСписка\",\"form_type\":\"ListForm\"}")
                .contains("Форма ФормаСписка уже существует"));
        assertEquals(listModule, read(project, "src/Catalogs/Склады/Forms/ФормаСписка/Module.bsl"));
    }

    @Test
    void modifySubsystemAddsAndRemovesContent() throws Exception {
        // One call both adds and removes, and the reply lists each under its own heading. With
        // neither list given, the tool refuses.
        String changed = ok("modify_subsystem", "{\"subsystem\":\"Склад\",\"add\":[\"Catalog.Склады\"],\"remove\":[\"Catalog.Номенклатура\"]}");
        assertTrue(changed.contains("**Добавлено:**\n- ✅ Catalog.Склады") && changed.contains("**Удалено:**\n- ✅ Catalog.Номенклатура"), changed);
        String subsystem = read(project, "src/Subsystems/Склад/Склад.mdo");
        assertTrue(subsystem.contains("<content>Catalog.Склады</content>"), subsystem);
        assertFalse(subsystem.contains("Catalog.Номенклатура"), subsystem);
        assertEquals("Укажите объекты для добавления (add) или удаления (remove)", refused("modify_subsystem", "{\"subsystem\":\"Склад\"}"));
    }
}

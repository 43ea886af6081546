/*
 * Calls the read-only tools through Sample.ok and Sample.refused on a fresh copy of the sample
 * project, made before each test, and checks their Markdown replies. It covers listing metadata by
 * kind, name or synonym, one object's details, reading a module whole or by line range, and
 * finding the objects that refer to a target. Kinds are given in either of two spellings across
 * the calls, for example ОбщийМодуль and CommonModule for the same module.
 */
package com.example.vibe.example;

import static com.example.vibe.example.Sample.ok;
import static com.example.vibe.example.Sample.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reading tools on the sample project, the BM answers coming from the EDT stand-in.
 */
class ReadToolsIT {

    @TempDir
    Path dir;

    @BeforeEach
    void openSample() throws Exception {
        Sample.open(dir);
    }

    @Test
    void listMetadataByKindNameAndSynonym() throws Exception {
        String catalogs = ok("list_metadata", "{\"kind\":\"Справочник\"}");
        // The sample holds exactly two catalogs. Each row gives kind, name, synonym and the
        // project-relative path.
        assertTrue(catalogs.contains("**Найдено объектов: 2**"), catalogs);
        assertTrue(catalogs.contains("| Справочник | Номенклатура | Товары и услуги | `/DemoConfiguration/src/Catalogs/Номенклатура` |"), catalogs);
        assertTrue(catalogs.contains("| Справочник | Склады | Места хранения |"), catalogs);

        // The lowercase query цены matches ЦеныНоменклатуры, so name matching ignores case, and
        // Склады is filtered out.
        String byName = ok("list_metadata", "{\"name_query\":\"цены\"}");
        assertTrue(byName.contains("| РегистрСведений | ЦеныНоменклатуры |"), byName);
        assertFalse(byName.contains("Склады"), byName);

        String bySynonym = ok("list_metadata", "{\"synonym_query\":\"хранения\"}");
        assertTrue(bySynonym.contains("| Справочник | Склады | Места хранения |"), bySynonym);
        assertFalse(bySynonym.contains("Номенклатура"), bySynonym);

        // The tool refuses a call with no filter at all, and it names an unknown kind in its
        // refusal.
        assertTrue(refused("list_metadata", "{}").startsWith("Укажите kind"));
        assertTrue(refused("list_metadata", "{\"kind\":\"Шкаф\"}").startsWith("Неизвестный тип объекта: Шкаф"));
    }

    @Test
    void getMetadataShowsPathsModulesFormsAndModelDetails() throws Exception {
        // show_mdo appends the raw .mdo XML as a fenced block after the modules and forms.
        String catalog = ok("get_metadata", "{\"kind\":\"Catalog\",\"name\":\"Номенклатура\",\"show_mdo\":true}");
        assertTrue(catalog.startsWith("# Справочник.Номенклатура\n\n**Синоним:** Товары и услуги\n"), catalog);
        assertTrue(catalog.contains("- **Длина кода:** 11"), catalog);
        assertTrue(catalog.contains("- **Артикул** — Артикул"), catalog);
        assertTrue(catalog.contains("### Штрихкоды — Штрихкоды\n  - Штрихкод — Штрихкод"), catalog);
        assertTrue(catalog.contains("- Модуль объекта (ObjectModule.bsl)\n- Модуль менеджера (ManagerModule.bsl)\n- Форма: **ФормаЭлемента**"), catalog);
        assertTrue(catalog.contains("## Формы\n\n- ФормаЭлемента"), catalog);
        assertTrue(catalog.contains("## Содержимое MDO\n\n```xml\n<?xml"), catalog);

        // show_details adds dimension and resource sections, each heading carrying its count.
        String register = ok("get_metadata", "{\"kind\":\"AccumulationRegister\",\"name\":\"ОстаткиТоваров\",\"show_details\":true}");
        assertTrue(register.contains("## Измерения (1)\n\n- **Склад** — Склад"), register);
        assertTrue(register.contains("## Ресурсы (1)\n\n- **Количество** — Количество"), register);

        assertEquals("Справочник 'Кассы' не найден", refused("get_metadata", "{\"kind\":\"Catalog\",\"name\":\"Кассы\"}"));
    }

    @Test
    void openModuleNumbersLinesAndReadsARange() throws Exception {
        String whole = ok("open_module", "{\"kind\":\"ОбщийМодуль\",\"name\":\"ОбщегоНазначения\",\"module\":\"Module\"}");
        // With no range the whole module is shown as 1-конец. Each line number is right-aligned to
        // width four before the bar.
        assertTrue(whole.contains("Строки: 1-конец"), whole);
        assertTrue(whole.contains("   3│ Функция ЗначениеЗаполнено(Значение) Экспорт\n"), whole);

        String range = ok("open_module", "{\"kind\":\"CommonModule\",\"name\":\"ОбщегоНазначения\",\"module\":\"Module\",\"start_line\":7,\"end_line\":9}");
        assertTrue(range.contains("Строки: 7-9 из 15"), range);
        assertTrue(range.contains("```bsl\n   7│ Функция Округлить"), range);
        assertFalse(range.contains("  10│"), range);
        assertTrue(range.contains("start_line=10"), range);

        // МодульФормы is accepted as a module name and opens Номенклатура's form module.
        String form = ok("open_module", "{\"kind\":\"Catalog\",\"name\":\"Номенклатура\",\"module\":\"МодульФормы\"}");
        assertTrue(form.contains("&НаКлиенте"), form);

        // A module that does not exist is refused with the modules that do exist; for Склады that
        // is its list form.
        String missing = refused("open_module", "{\"kind\":\"Catalog\",\"name\":\"Склады\",\"module\":\"ObjectModule\"}");
        assertTrue(missing.contains("Доступные модули:\n- Form:ФормаСписка"), missing);
    }

    @Test
    void findReferencesListsTheObjectsThatNameTheTarget() throws Exception {
        // Each row is a referring object and the element through which it refers. The target
        // itself is not listed.
        String references = ok("metadata_find_references", "{\"fqn\":\"Catalog.Номенклатура\"}");
        assertTrue(references.contains("| Document.ПоступлениеТоваров | types |"), references);
        assertTrue(references.contains("| Subsystem.Склад | content |"), references);
        assertFalse(references.contains("Catalog.Номенклатура |"), references);

        // Finding no references counts as success, not refusal. kind plus name may replace fqn,
        // but kind alone is refused.
        assertEquals("Ссылки на CommonModule.ОбщегоНазначения не найдены",
                ok("metadata_find_references", "{\"kind\":\"CommonModule\",\"name\":\"ОбщегоНазначения\"}"));
        assertEquals("Укажите fqn или kind+name", refused("metadata_find_references", "{\"kind\":\"Catalog\"}"));
    }
}

/*
 * Registers and unregisters metadata objects in a project's Configuration.mdo and in subsystem
 * .mdo files by treating the XML as plain text. Each operation reads the whole file through the
 * shared MdoXmlService. It then finds elements with substring checks or regular expressions,
 * splices or strips text, and writes the full result back only when something changed. Entries
 * hold "EnglishName.ObjectName"; configuration entries use a tag supplied by the MetadataKind, and
 * subsystem entries always use "content". New entries go after the last element with the same tag,
 * or just before the root closing tag when there is none. One lazily created instance is shared by
 * all callers.
 */
package com.example.vibe.core.tools.metadata.services;

import com.example.vibe.core.logging.VibeLogger;
import com.example.vibe.core.tools.metadata.MetadataKind;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Сервис для работы с Configuration.mdo.
 *
 * Использует XML-подход (regex style):
 * читает как String, ищет/вставляет/удаляет элементы через regex.
 */
public class ConfigurationMdoService {

    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(ConfigurationMdoService.class);

    /**
     * Project-relative location read by addObject, removeObject and hasObject; all three
     * configuration operations depend on this one file.
     */
    private static final String CONFIGURATION_MDO_PATH = "src/Configuration/Configuration.mdo";

    /**
     * Assigned only inside the synchronized getInstance, so concurrent first calls still produce a
     * single object.
     */
    private static ConfigurationMdoService instance;

    /**
     * Fetched once at construction; every read and write of descriptor text in this class goes
     * through it.
     */
    private final MdoXmlService xmlService;

    private ConfigurationMdoService() {
        this.xmlService = MdoXmlService.getInstance();
    }

    /**
     * The lock stops two threads that call this first from both seeing null and building two
     * services.
     */
    public static synchronized ConfigurationMdoService getInstance() {
        if (instance == null) {
            instance = new ConfigurationMdoService();
        }
        return instance;
    }

    /**
     * Добавить объект в Configuration.mdo.
     *
     * @param project проект
     * @param kind тип объекта
     * @param name имя объекта
     * @throws CoreException при ошибке
     */
    public void addObject(IProject project, MetadataKind kind, String name) throws CoreException {
        LOG.info("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        LOG.info("[CONFIG_MDO] ▶ addObject: %s.%s", kind.getEnglishName(), name);
        LOG.debug("[CONFIG_MDO] Проект: %s", project.getName());
        LOG.debug("[CONFIG_MDO] Расположение проекта: %s", project.getLocation());

        IFile configFile = project.getFile(CONFIGURATION_MDO_PATH);
        LOG.info("[CONFIG_MDO] Путь к Configuration.mdo: %s", configFile.getFullPath());
        LOG.debug("[CONFIG_MDO] Полный путь на диске: %s", configFile.getLocation());

        // A missing descriptor is raised as an unchecked RuntimeException, not a CoreException, so
        // callers that catch only CoreException will not intercept it.
        if (!configFile.exists()) {
            String errorMsg = "Configuration.mdo не найден: " + configFile.getFullPath();
            LOG.error("[CONFIG_MDO] ✗ ОШИБКА: %s", errorMsg);
            LOG.error("[CONFIG_MDO] Ожидаемый путь на диске: %s", configFile.getLocation());
            throw new RuntimeException(errorMsg);
        }
        LOG.debug("[CONFIG_MDO] ✓ Configuration.mdo найден");

        // Читаем содержимое
        LOG.debug("[CONFIG_MDO] Чтение содержимого Configuration.mdo...");
        String content = xmlService.getMdoContent(configFile);
        LOG.debug("[CONFIG_MDO] Размер содержимого: %d символов", content.length());

        // Определяем тег
        String tagName = getTagName(kind);
        // The fully qualified name joins the kind's English name and the object name with a dot;
        // for example, "Document" and "Order" give "Document.Order".
        String fqn = kind.getEnglishName() + "." + name;
        // Two leading spaces indent the element; the newline that separates it from its neighbour
        // is added by whichever insertion branch runs below.
        String newElement = "  <" + tagName + ">" + fqn + "</" + tagName + ">";
        LOG.info("[CONFIG_MDO] Тег для типа %s: <%s>", kind.getEnglishName(), tagName);
        LOG.info("[CONFIG_MDO] FQN объекта: %s", fqn);
        LOG.debug("[CONFIG_MDO] Новый элемент: %s", newElement);

        // Проверяем, есть ли уже такой элемент
        String searchPattern = ">" + fqn + "<";
        // The duplicate test looks for the name directly between ">" and "<" anywhere in the file,
        // so it matches the name inside any element, not only this kind's tag, and then returns
        // without writing.
        if (content.contains(searchPattern)) {
            LOG.info("[CONFIG_MDO] ⚠ Объект %s уже есть в Configuration.mdo, пропускаем", fqn);
            LOG.info("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
            return;
        }
        LOG.debug("[CONFIG_MDO] Объект ещё не добавлен, продолжаем...");

        // Ищем все существующие элементы того же типа
        String pattern = "(<" + tagName + ">.*?</" + tagName + ">)";
        LOG.debug("[CONFIG_MDO] Поиск существующих элементов по паттерну: %s", pattern);
        // DOTALL lets ".*?" cross line breaks, and the reluctant quantifier stops at the first
        // closing tag, so each element is counted as a separate match.
        Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
        Matcher m = p.matcher(content);

        // -1 marks no match; a match always has positive length, so any real end index is above
        // zero, which is what the lastEnd > 0 test relies on.
        int lastEnd = -1;
        int count = 0;
        // Only the end of the final match is kept, so entries of one tag stay grouped, with the
        // newest after the last existing one.
        while (m.find()) {
            lastEnd = m.end();
            count++;
        }
        LOG.debug("[CONFIG_MDO] Найдено существующих элементов <%s>: %d", tagName, count);

        String newContent;
        if (lastEnd > 0) {
            // Вставляем после последнего элемента того же типа
            LOG.debug("[CONFIG_MDO] Вставка после последнего <%s> на позиции %d", tagName, lastEnd);
            // Example: if the last matching element ends at index 500, the result is the first 500
            // characters, a newline, the indented element, then the text from index 500 onward,
            // which puts the entry on its own line after its sibling.
            newContent = content.substring(0, lastEnd) + "\n" + newElement + content.substring(lastEnd);
        } else {
            // Вставляем перед закрывающим тегом Configuration
            LOG.debug("[CONFIG_MDO] Нет существующих <%s>, добавляем перед </mdclass:Configuration>", tagName);
            // The element plus a newline is placed immediately before the last root closing tag,
            // directly after whatever text precedes that tag on its line.
            int closeTag = content.lastIndexOf("</mdclass:Configuration>");
            // Without the root closing tag there is no insertion point, so the method throws
            // before anything is written.
            if (closeTag < 0) {
                LOG.error("[CONFIG_MDO] ✗ ОШИБКА: Не найден закрывающий тег </mdclass:Configuration>");
                throw new RuntimeException("Некорректный формат Configuration.mdo");
            }
            LOG.debug("[CONFIG_MDO] Позиция </mdclass:Configuration>: %d", closeTag);
            newContent = content.substring(0, closeTag) + newElement + "\n" + content.substring(closeTag);
        }

        LOG.debug("[CONFIG_MDO] Новый размер содержимого: %d символов (было %d)",
                newContent.length(), content.length());

        // Записываем
        LOG.info("[CONFIG_MDO] Запись изменений в Configuration.mdo...");
        // The file is replaced with the full new text; this is the only write addObject performs.
        xmlService.writeMdo(configFile, newContent);
        LOG.info("[CONFIG_MDO] ✓ УСПЕШНО: Добавлен <%s>%s</%s>", tagName, fqn, tagName);
        LOG.info("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
    }

    /**
     * Удалить объект из Configuration.mdo.
     *
     * @param project проект
     * @param kind тип объекта
     * @param name имя объекта
     * @throws CoreException при ошибке
     */
    public void removeObject(IProject project, MetadataKind kind, String name) throws CoreException {
        // Uses the same path and existence rule as addObject, throwing a RuntimeException when the
        // file is absent.
        IFile configFile = project.getFile(CONFIGURATION_MDO_PATH);

        if (!configFile.exists()) {
            throw new RuntimeException("Configuration.mdo не найден: " + configFile.getFullPath());
        }

        String content = xmlService.getMdoContent(configFile);
        String tagName = getTagName(kind);
        String fqn = kind.getEnglishName() + "." + name;

        // Удаляем элемент с пробелами/переносами
        String pattern = "\\s*<" + tagName + ">" + Pattern.quote(fqn) + "</" + tagName + ">";
        // The pattern also consumes the whitespace before the element, including the newline
        // addObject inserted, so no blank line remains. The name is quoted so its dot matches
        // literally, and replaceAll removes every occurrence.
        String newContent = content.replaceAll(pattern, "");

        // Comparing old and new text detects whether anything matched; the file is written only on
        // a real change, and an absent object is merely logged at debug level.
        if (!newContent.equals(content)) {
            xmlService.writeMdo(configFile, newContent);
            LOG.info("Удалён %s из Configuration.mdo", fqn);
        } else {
            LOG.debug("Объект %s не найден в Configuration.mdo", fqn);
        }
    }

    /**
     * Проверить наличие объекта в Configuration.mdo.
     *
     * @param project проект
     * @param kind тип объекта
     * @param name имя объекта
     * @return true если объект существует
     */
    public boolean hasObject(IProject project, MetadataKind kind, String name) {
        LOG.debug("[CONFIG_MDO] hasObject: проверка %s.%s", kind.getEnglishName(), name);
        // Any exception from lookup or reading is caught and reported as false, so a read failure
        // looks the same to callers as an absent object.
        try {
            IFile configFile = project.getFile(CONFIGURATION_MDO_PATH);
            if (!configFile.exists()) {
                LOG.debug("[CONFIG_MDO] hasObject: Configuration.mdo не существует");
                return false;
            }

            String content = xmlService.getMdoContent(configFile);
            String fqn = kind.getEnglishName() + "." + name;
            // Same substring test as addObject's duplicate check, so it likewise finds the name in
            // an element of any tag.
            String searchPattern = ">" + fqn + "<";
            boolean exists = content.contains(searchPattern);
            LOG.debug("[CONFIG_MDO] hasObject: %s %s в Configuration.mdo", fqn,
                    exists ? "НАЙДЕН" : "НЕ НАЙДЕН");
            return exists;
        } catch (Exception e) {
            LOG.warn("[CONFIG_MDO] hasObject: Ошибка проверки: %s", e.getMessage());
            return false;
        }
    }

    /**
     * Single source of the configuration tag for a kind; addObject and removeObject both use it,
     * so they agree on the element name.
     */
    private String getTagName(MetadataKind kind) {
        return kind.getConfigurationTag();
    }

    /**
     * Добавить объект в подсистему.
     *
     * @param project проект
     * @param subsystemName имя подсистемы (может быть вложенное через точку)
     * @param objectFqn полное имя объекта (Type.Name)
     * @throws CoreException при ошибке
     */
    public void addToSubsystem(IProject project, String subsystemName, String objectFqn)
            throws CoreException {
        // Определяем путь к подсистеме
        String[] parts = subsystemName.split("\\.");
        // A dotted name maps to nested folders: "A" gives src/Subsystems/A/A.mdo, and "A.B" gives
        // src/Subsystems/A/Subsystems/B/B.mdo.
        String subsystemPath;
        if (parts.length == 1) {
            subsystemPath = "src/Subsystems/" + subsystemName + "/" + subsystemName + ".mdo";
        } else {
            // Вложенная подсистема
            StringBuilder path = new StringBuilder("src/Subsystems");
            for (int i = 0; i < parts.length; i++) {
                path.append("/").append(parts[i]);
                // "/Subsystems" follows every part except the last; the last part is then repeated
                // as the file name by the append after the loop.
                if (i < parts.length - 1) {
                    path.append("/Subsystems");
                }
            }
            path.append("/").append(parts[parts.length - 1]).append(".mdo");
            subsystemPath = path.toString();
        }

        IFile subsystemFile = project.getFile(subsystemPath);
        // Unlike the configuration file, a missing subsystem file is not an error; the method logs
        // a warning and returns without changes.
        if (!subsystemFile.exists()) {
            LOG.warn("Подсистема не найдена: %s", subsystemPath);
            return;
        }

        String content = xmlService.getMdoContent(subsystemFile);

        // Проверяем, есть ли уже
        String contentElement = "<content>" + objectFqn + "</content>";
        // The exact element text is checked, so an object already listed is skipped without
        // rewriting the file.
        if (content.contains(contentElement)) {
            LOG.debug("Объект %s уже есть в подсистеме %s", objectFqn, subsystemName);
            return;
        }

        // Ищем место для вставки после последнего <content>
        Pattern p = Pattern.compile("(<content>.*?</content>)", Pattern.DOTALL);
        Matcher m = p.matcher(content);
        // Same last-match scan as in addObject, here over the subsystem's content elements;
        // lastEnd stays -1 when there are none.
        int lastEnd = -1;
        while (m.find()) {
            lastEnd = m.end();
        }

        String newElement = "  " + contentElement;
        String newContent;
        if (lastEnd > 0) {
            newContent = content.substring(0, lastEnd) + "\n" + newElement + content.substring(lastEnd);
        } else {
            // With no content element yet, the entry goes just before the root Subsystem closing
            // tag; if that tag is also missing, the method throws.
            int closeTag = content.lastIndexOf("</mdclass:Subsystem>");
            if (closeTag < 0) {
                throw new RuntimeException("Некорректный формат Subsystem.mdo");
            }
            newContent = content.substring(0, closeTag) + newElement + "\n" + content.substring(closeTag);
        }

        // The whole subsystem file is rewritten with the spliced text.
        xmlService.writeMdo(subsystemFile, newContent);
        LOG.info("Добавлен %s в подсистему %s", objectFqn, subsystemName);
    }

    /**
     * Удалить объект из подсистемы.
     *
     * @param project проект
     * @param subsystemName имя подсистемы
     * @param objectFqn полное имя объекта
     * @throws CoreException при ошибке
     */
    public void removeFromSubsystem(IProject project, String subsystemName, String objectFqn)
            throws CoreException {
        // Аналогично addToSubsystem
        String[] parts = subsystemName.split("\\.");
        // Path derivation repeats addToSubsystem step for step, so both methods resolve the same
        // file for a given subsystem name.
        String subsystemPath;
        if (parts.length == 1) {
            subsystemPath = "src/Subsystems/" + subsystemName + "/" + subsystemName + ".mdo";
        } else {
            StringBuilder path = new StringBuilder("src/Subsystems");
            for (int i = 0; i < parts.length; i++) {
                path.append("/").append(parts[i]);
                if (i < parts.length - 1) {
                    path.append("/Subsystems");
                }
            }
            path.append("/").append(parts[parts.length - 1]).append(".mdo");
            subsystemPath = path.toString();
        }

        IFile subsystemFile = project.getFile(subsystemPath);
        if (!subsystemFile.exists()) {
            LOG.warn("Подсистема не найдена: %s", subsystemPath);
            return;
        }

        String content = xmlService.getMdoContent(subsystemFile);
        // Each match also takes the whitespace before it, and the name is quoted so its dot
        // matches literally; when nothing matches, the file is untouched and nothing is logged.
        String pattern = "\\s*<content>" + Pattern.quote(objectFqn) + "</content>";
        String newContent = content.replaceAll(pattern, "");

        if (!newContent.equals(content)) {
            xmlService.writeMdo(subsystemFile, newContent);
            LOG.info("Удалён %s из подсистемы %s", objectFqn, subsystemName);
        }
    }

}

/*
 * Loads MDO metadata XML from workspace files or strings into namespace-aware DOM documents, edits
 * them at nodes found by XPath, and writes them back as indented UTF-8 text. The usual path is
 * parseMdo or parseXml, then findElement, an insert method or appendToParent on the same Document,
 * then writeMdo(IFile, Document), which serializes and delegates to the string overload. One
 * lazily created instance holds three JAXP factories built once in the constructor. Each call gets
 * its own builder, transformer or XPath object from them. Before a new file is created, any
 * missing parent folders are created recursively.
 */
package com.example.vibe.core.tools.metadata.services;

import com.example.vibe.core.logging.VibeLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Низкоуровневый сервис для работы с MDO XML файлами.
 * Парсинг, сериализация, XPath-поиск, вставка элементов.
 */
public class MdoXmlService {

    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(MdoXmlService.class);

    /**
     * Assigned only inside the synchronized getInstance, so concurrent first calls still end up
     * sharing one object.
     */
    private static MdoXmlService instance;

    private final DocumentBuilderFactory docBuilderFactory;
    private final TransformerFactory transformerFactory;
    private final XPathFactory xPathFactory;

    private MdoXmlService() {
        docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Parsed elements keep their namespace URIs and prefixes. Fragments passed to the insert
        // methods must declare any prefix they use, or parsing fails.
        docBuilderFactory.setNamespaceAware(true);
        // Запрещаем загрузку внешних сущностей и DTD
        try {
            // All three features share one try block, so if one is rejected the ones after it are
            // not set. Construction then continues and only a warning is logged.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            LOG.warn("Не удалось отключить внешние сущности XML: %s", e.getMessage());
        }
        docBuilderFactory.setXIncludeAware(false);
        transformerFactory = TransformerFactory.newInstance();
        xPathFactory = XPathFactory.newInstance();
    }

    public static synchronized MdoXmlService getInstance() {
        if (instance == null) {
            instance = new MdoXmlService();
        }
        return instance;
    }

    /**
     * Генерирует UUID v4 для нового объекта.
     */
    public String generateUuid() {
        // Yields a random version 4 UUID in the 36-character hyphenated hex form.
        return UUID.randomUUID().toString();
    }

    /**
     * Читает MDO файл как DOM Document.
     */
    public Document parseMdo(IFile mdoFile) throws CoreException {
        // A CoreException from getContents propagates unchanged. Parser and I/O errors are
        // rethrown unchecked after logging. The stream is closed in every case, and the parser
        // takes the encoding from the file's bytes and XML declaration.
        try (InputStream is = mdoFile.getContents()) {
            DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
            return builder.parse(is);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            LOG.error("Ошибка парсинга MDO файла %s: %s", mdoFile.getFullPath(), e.getMessage());
            throw new RuntimeException("Ошибка парсинга MDO: " + e.getMessage(), e);
        }
    }

    /**
     * Парсит строку XML в Document.
     */
    public Document parseXml(String xml) {
        try {
            DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
            // The text reaches the parser already decoded through a Reader, so any encoding named
            // in the XML declaration is not used for decoding.
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            LOG.error("Ошибка парсинга XML: %s", e.getMessage());
            throw new RuntimeException("Ошибка парсинга XML: " + e.getMessage(), e);
        }
    }

    /**
     * Читает содержимое MDO файла как строку.
     */
    public String getMdoContent(IFile mdoFile) throws CoreException {
        try (InputStream is = mdoFile.getContents()) {
            // Decodes the whole file as UTF-8 whatever its declaration says. Malformed byte
            // sequences become replacement characters instead of raising an error.
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.error("Ошибка чтения MDO файла %s: %s", mdoFile.getFullPath(), e.getMessage());
            throw new RuntimeException("Ошибка чтения MDO: " + e.getMessage(), e);
        }
    }

    /**
     * Записывает Document в файл.
     */
    public void writeMdo(IFile mdoFile, Document doc) throws CoreException {
        // Serialization runs first, so a TransformerException surfaces as a RuntimeException
        // before the file is touched.
        String content = serializeXml(doc);
        writeMdo(mdoFile, content);
    }

    /**
     * Записывает строку XML в файл.
     */
    public void writeMdo(IFile mdoFile, String content) throws CoreException {
        LOG.debug("[MDO_XML] writeMdo: начало записи в %s", mdoFile.getFullPath());
        LOG.debug("[MDO_XML] writeMdo: путь на диске: %s", mdoFile.getLocation());
        LOG.debug("[MDO_XML] writeMdo: размер контента: %d символов", content.length());

        // UTF-8 matches the encoding that serializeXml writes into the XML declaration.
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        InputStream source = new ByteArrayInputStream(bytes);

        if (mdoFile.exists()) {
            LOG.debug("[MDO_XML] writeMdo: файл существует, обновляем содержимое");
            // FORCE overwrites even when the workspace is out of sync with disk. KEEP_HISTORY
            // saves the previous contents to local history.
            mdoFile.setContents(source, IResource.FORCE | IResource.KEEP_HISTORY, new NullProgressMonitor());
            LOG.info("[MDO_XML] ✓ Файл обновлён: %s (%d байт)", mdoFile.getFullPath(), bytes.length);
        } else {
            LOG.debug("[MDO_XML] writeMdo: файл не существует, создаём новый");
            // create fails when the parent folder is missing, so the folder chain is built first.
            ensureParentExists(mdoFile);
            mdoFile.create(source, IResource.FORCE, new NullProgressMonitor());
            LOG.info("[MDO_XML] ✓ Файл создан: %s (%d байт)", mdoFile.getFullPath(), bytes.length);
        }

        // Обновляем содержимое в Eclipse
        mdoFile.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
        LOG.debug("[MDO_XML] writeMdo: refreshLocal выполнен");
    }

    /**
     * Сериализует Document в печатную XML строку.
     */
    public String serializeXml(Document doc) {
        try {
            // A fresh Transformer per call, because Transformer instances must not be shared
            // across threads, while the factory is reused.
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // This property is specific to the Apache/JDK serializer. It sets two spaces per
            // nesting level, which INDENT alone does not fix.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            LOG.error("Ошибка сериализации XML: %s", e.getMessage());
            throw new RuntimeException("Ошибка сериализации XML: " + e.getMessage(), e);
        }
    }

    /**
     * Находит элемент по XPath.
     */
    public Element findElement(Document doc, String xpath) {
        try {
            XPath xp = xPathFactory.newXPath();
            // NODE yields the first match in document order, or null when nothing matches. The
            // expression must select an element, otherwise the cast throws. An invalid expression
            // also returns null after a warning, so callers cannot tell it from a miss.
            return (Element) xp.evaluate(xpath, doc, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            LOG.warn("Ошибка XPath '%s': %s", xpath, e.getMessage());
            return null;
        }
    }

    /**
     * Находит список элементов по XPath.
     */
    public NodeList findElements(Document doc, String xpath) {
        try {
            XPath xp = xPathFactory.newXPath();
            // An empty NodeList means no match, while null means the expression itself was
            // invalid.
            return (NodeList) xp.evaluate(xpath, doc, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            LOG.warn("Ошибка XPath '%s': %s", xpath, e.getMessage());
            return null;
        }
    }

    /**
     * Вставляет XML-элемент как дочерний к элементу, найденному по xpath.
     */
    public void insertElement(Document doc, String parentXPath, Element element) {
        Element parent = findElement(doc, parentXPath);
        if (parent != null) {
            // importNode deep-copies the element, which may belong to another document, into doc.
            // The argument itself is left untouched.
            Node imported = doc.importNode(element, true);
            parent.appendChild(imported);
        } else {
            // A missing parent is only logged, and doc is left unchanged.
            LOG.warn("Родительский элемент не найден: %s", parentXPath);
        }
    }

    /**
     * Вставляет XML после элемента, найденного по xpath.
     */
    public void insertAfter(Document doc, String siblingXPath, String xmlFragment) {
        Element sibling = findElement(doc, siblingXPath);
        if (sibling != null && sibling.getParentNode() != null) {
            // Wrapping lets the fragment hold several top-level nodes. For example, "<a/><b/>"
            // parses to a root with two children, and whitespace text between them becomes
            // children too. A malformed fragment makes parseXml throw.
            Document fragDoc = parseXml("<root>" + xmlFragment + "</root>");
            NodeList children = fragDoc.getDocumentElement().getChildNodes();
            Node parent = sibling.getParentNode();
            // The next sibling is captured once before the loop. Inserting every node before it
            // keeps fragment order: S,T plus fragment a,b gives S,a,b,T. When S is last, appending
            // gives the same order.
            Node nextSibling = sibling.getNextSibling();
            for (int i = 0; i < children.getLength(); i++) {
                // importNode copies instead of moving, so the fragment's child list and index i
                // stay stable during the loop.
                Node imported = doc.importNode(children.item(i), true);
                if (nextSibling != null) {
                    parent.insertBefore(imported, nextSibling);
                } else {
                    parent.appendChild(imported);
                }
            }
        } else {
            LOG.warn("Элемент не найден: %s", siblingXPath);
        }
    }

    /**
     * Вставляет XML перед элементом, найденным по xpath.
     */
    public void insertBefore(Document doc, String siblingXPath, String xmlFragment) {
        Element sibling = findElement(doc, siblingXPath);
        if (sibling != null && sibling.getParentNode() != null) {
            Document fragDoc = parseXml("<root>" + xmlFragment + "</root>");
            NodeList children = fragDoc.getDocumentElement().getChildNodes();
            Node parent = sibling.getParentNode();
            for (int i = 0; i < children.getLength(); i++) {
                Node imported = doc.importNode(children.item(i), true);
                // Each node goes directly before the target, so for fragment a,b the result is
                // a,b,S.
                parent.insertBefore(imported, sibling);
            }
        } else {
            LOG.warn("Элемент не найден: %s", siblingXPath);
        }
    }

    /**
     * Добавляет XML как дочерний элемент к родительскому узлу.
     */
    public void appendToParent(Document doc, String parentXPath, String xmlFragment) {
        Element parent = findElement(doc, parentXPath);
        if (parent != null) {
            // Does the same as insertElement but takes markup text instead of an Element, and may
            // add several nodes.
            Document fragDoc = parseXml("<root>" + xmlFragment + "</root>");
            NodeList children = fragDoc.getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node imported = doc.importNode(children.item(i), true);
                parent.appendChild(imported);
            }
        } else {
            LOG.warn("Родительский элемент не найден: %s", parentXPath);
        }
    }

    /**
     * Создаёт папку для объекта в указанном проекте.
     */
    public IFolder createObjectFolder(IProject project, String folderPath) throws CoreException {
        // folderPath is relative to the project root and may span several levels, for example
        // "src/Catalogs/Goods".
        IFolder folder = project.getFolder(folderPath);
        if (!folder.exists()) {
            ensureFolderExists(folder);
        }
        return folder;
    }

    /**
     * Рекурсивно создаёт папки.
     */
    private void ensureFolderExists(IFolder folder) throws CoreException {
        // Parents are created before children. Recursion stops at the first container that is not
        // a folder, which is the project, and that container must already exist.
        if (!folder.exists()) {
            IContainer parent = folder.getParent();
            if (parent instanceof IFolder) {
                ensureFolderExists((IFolder) parent);
            }
            // The second argument is local=true, so the folder is also created on disk, and FORCE
            // tolerates a directory already present there.
            folder.create(IResource.FORCE, true, new NullProgressMonitor());
        }
    }

    /**
     * Гарантирует, что родительская папка существует.
     */
    private void ensureParentExists(IFile file) throws CoreException {
        IContainer parent = file.getParent();
        // For a file directly under the project the parent is the IProject, so nothing is created.
        if (parent instanceof IFolder) {
            ensureFolderExists((IFolder) parent);
        }
    }

    /**
     * Проверяет, существует ли файл в проекте.
     */
    public boolean fileExists(IProject project, String path) {
        IFile file = project.getFile(path);
        // Checks the workspace resource tree, so a file created on disk outside Eclipse counts
        // only after a refresh.
        return file.exists();
    }

    /**
     * Возвращает IFile по относительному пути от корня проекта.
     */
    public IFile getFile(IProject project, String path) {
        // Returns a handle even for a path that does not exist yet, which is what writeMdo needs
        // in order to create it.
        return project.getFile(path);
    }
}

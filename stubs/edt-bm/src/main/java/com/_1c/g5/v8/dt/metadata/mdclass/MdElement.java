// EDT stand-in (stubs/edt-bm): not part of 1C:EDT; stands in for its BM services so the plug-in runs outside the IDE.
package com._1c.g5.v8.dt.metadata.mdclass;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * EDT stand-in (stubs/edt-bm): a model object read from an element of a .mdo file. A getter reads
 * the child elements its name gives (getCodeLength reads codeLength, isHierarchical reads
 * hierarchical), as the getter's return type asks.
 */
public final class MdElement implements InvocationHandler {

    private final Element element;
    private final String eClass;

    private MdElement(Element element, String eClass) {
        this.element = element;
        this.eClass = eClass;
    }

    /**
     * Reads the top object of a .mdo file; its class is the root element's name.
     */
    public static MdObject read(File mdo) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mdo).getDocumentElement();
            String eClass = localName(root);
            return create(root, eClass, switch (eClass) {
                case "Catalog" -> Catalog.class;
                case "Document" -> Document.class;
                case "InformationRegister" -> InformationRegister.class;
                case "AccumulationRegister", "AccountingRegister", "CalculationRegister" -> BasicRegister.class;
                case "ChartOfCharacteristicTypes", "ChartOfAccounts", "ChartOfCalculationTypes", "ExchangePlan",
                        "BusinessProcess", "Task" -> BasicDbObject.class;
                default -> MdObject.class;
            });
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalStateException("Cannot read " + mdo + ": " + e.getMessage(), e);
        }
    }

    private static MdObject create(Element element, String eClass, Class<? extends MdObject> type) {
        return (MdObject) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                new MdElement(element, eClass));
    }

    /**
     * The element a model object was read from.
     */
    public static Element element(MdObject object) {
        return ((MdElement) Proxy.getInvocationHandler(object)).element;
    }

    public static String localName(Element element) {
        String tag = element.getTagName();
        return tag.substring(tag.indexOf(':') + 1);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "eClass":
                // Each call gives a new NamedElement with only the name, whereas an EMF object's
                // eClass() returns its EClass.
                return new NamedElement(eClass);
            case "getSynonym":
                Map<String, String> synonym = new LinkedHashMap<>();
                for (Element entry : children(element, "synonym")) {
                    synonym.put(text(entry, "key"), text(entry, "value"));
                }
                return synonym;
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return eClass + "." + text(element, "name");
            default:
                break;
        }
        String property = method.getName().replaceFirst("^(get|is)", "");
        String feature = Character.toLowerCase(property.charAt(0)) + property.substring(1);
        Class<?> type = method.getReturnType();
        if (type == List.class) {
            List<MdObject> items = new ArrayList<>();
            for (Element child : children(element, feature)) {
                items.add(create(child, feature, feature.equals("tabularSections") ? TabularSection.class : MdObject.class));
            }
            return items;
        }
        String text = text(element, feature);
        if (text == null || type == String.class) {
            return text;
        }
        if (type == Integer.class) {
            return Integer.valueOf(text);
        }
        return type == Boolean.class ? (Object) Boolean.valueOf(text) : new NamedElement(text);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element child && localName(child).equals(name)) {
                children.add(child);
            }
        }
        return children;
    }

    private static String text(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0).getTextContent().trim();
    }
}

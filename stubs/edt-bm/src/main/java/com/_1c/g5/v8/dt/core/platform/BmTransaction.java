// EDT stand-in (stubs/edt-bm): not part of 1C:EDT; stands in for its BM services so the plug-in runs outside the IDE.
package com._1c.g5.v8.dt.core.platform;

import com._1c.g5.v8.dt.metadata.mdclass.MdElement;
import com._1c.g5.v8.dt.metadata.mdclass.MdObject;
import com._1c.g5.v8.dt.metadata.mdclass.NamedElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * EDT stand-in (stubs/edt-bm): the model of a project is its top objects, one per
 * {@code src/<Folder>/<Name>/<Name>.mdo} (so not {@code src/Configuration/Configuration.mdo}), read
 * when first asked for.
 * A reference is an element of another object whose text names the target, as
 * {@code Catalog.X} or {@code CatalogRef.X}; its feature is that element's name.
 */
public class BmTransaction implements IBmTransaction {

    private List<MdObject> model;

    private List<MdObject> model(Object namespace) {
        if (model == null) {
            model = new ArrayList<>();
            File src = new File(((IProject) namespace).getLocation().toFile(), "src");
            for (File kindFolder : folders(src)) {
                for (File objectFolder : folders(kindFolder)) {
                    File mdo = new File(objectFolder, objectFolder.getName() + ".mdo");
                    if (mdo.isFile()) {
                        model.add(MdElement.read(mdo));
                    }
                }
            }
        }
        return model;
    }

    private static File[] folders(File parent) {
        File[] folders = parent.listFiles(File::isDirectory);
        return folders == null ? new File[0] : folders;
    }

    @Override
    public Object getTopObjectByFqn(Object namespace, String fqn) {
        for (MdObject object : model(namespace)) {
            if (fqn(object).equals(fqn)) {
                return object;
            }
        }
        return null;
    }

    @Override
    public Collection<Reference> getReferences(Object object, Object namespace) {
        MdObject target = (MdObject) object;
        String fqn = fqn(target);
        String ref = target.eClass().getName() + "Ref." + target.getName();
        List<Reference> references = new ArrayList<>();
        for (MdObject source : model(namespace)) {
            if (source != target) {
                collect(MdElement.element(source), source, fqn, ref, references);
            }
        }
        return references;
    }

    private static void collect(Element element, MdObject source, String fqn, String ref, List<Reference> references) {
        NodeList children = element.getChildNodes();
        boolean leaf = true;
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element child) {
                leaf = false;
                collect(child, source, fqn, ref, references);
            }
        }
        String text = element.getTextContent().trim();
        if (leaf && (text.equals(fqn) || text.equals(ref))) {
            references.add(new Reference(source, new NamedElement(MdElement.localName(element))));
        }
    }

    @Override
    public Iterator<Object> getTopObjectIterator(Object namespace, Object eClass) {
        String name = ((NamedElement) eClass).getName();
        List<Object> objects = new ArrayList<>();
        for (MdObject object : model(namespace)) {
            if (object.eClass().getName().equals(name)) {
                objects.add(object);
            }
        }
        return objects.iterator();
    }

    private static String fqn(MdObject object) {
        return object.eClass().getName() + "." + object.getName();
    }

    /** A reference held by a source object through one of its features. */
    public static final class Reference {
        private final MdObject object;
        private final NamedElement feature;

        Reference(MdObject object, NamedElement feature) {
            this.object = object;
            this.feature = feature;
        }

        public MdObject getObject() {
            return object;
        }

        public NamedElement getFeature() {
            return feature;
        }
    }
}

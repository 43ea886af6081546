// EDT stand-in (stubs/edt-bm): not part of 1C:EDT; stands in for its BM services so the plug-in runs outside the IDE.
package com._1c.g5.v8.dt.core.platform;

import java.util.Collection;
import java.util.Iterator;

/**
 * EDT stand-in (stubs/edt-bm): read access to the top objects of a namespace.
 */
public interface IBmTransaction {

    /** The top object named by an FQN such as "Catalog.Товары", or null. */
    Object getTopObjectByFqn(Object namespace, String fqn);

    /** The references other top objects hold to the object. */
    Collection<BmTransaction.Reference> getReferences(Object object, Object namespace);

    /** The top objects whose class is eClass. */
    Iterator<Object> getTopObjectIterator(Object namespace, Object eClass);
}

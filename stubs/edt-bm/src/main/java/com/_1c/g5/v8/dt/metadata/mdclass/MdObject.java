// EDT stand-in (stubs/edt-bm): not part of 1C:EDT; stands in for its BM services so the plug-in runs outside the IDE.
package com._1c.g5.v8.dt.metadata.mdclass;

import java.util.Map;

/**
 * EDT stand-in (stubs/edt-bm): a model object: top object, tabular section or feature.
 */
public interface MdObject {

    String getName();

    NamedElement eClass();

    Map<String, String> getSynonym();
}

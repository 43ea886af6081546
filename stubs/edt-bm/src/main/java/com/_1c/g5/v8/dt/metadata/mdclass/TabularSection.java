// EDT stand-in (stubs/edt-bm): not part of 1C:EDT; stands in for its BM services so the plug-in runs outside the IDE.
package com._1c.g5.v8.dt.metadata.mdclass;

import java.util.List;

/**
 * EDT stand-in (stubs/edt-bm): a tabular section and its attributes.
 */
public interface TabularSection extends MdObject {

    List<MdObject> getAttributes();
}

// EDT stand-in (stubs/edt-bm): not part of 1C:EDT; stands in for its BM services so the plug-in runs outside the IDE.
package com._1c.g5.v8.dt.metadata.mdclass;

import java.util.List;

/**
 * EDT stand-in (stubs/edt-bm): an object stored in the database, with attributes and tabular sections.
 */
public interface BasicDbObject extends MdObject {

    List<MdObject> getAttributes();

    List<TabularSection> getTabularSections();
}

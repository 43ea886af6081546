// EDT stand-in (stubs/edt-bm): not part of 1C:EDT; stands in for its BM services so the plug-in runs outside the IDE.
package com._1c.g5.v8.dt.metadata.mdclass;

import java.util.List;

/**
 * EDT stand-in (stubs/edt-bm): a register, with dimensions and resources.
 */
public interface BasicRegister extends MdObject {

    List<MdObject> getDimensions();

    List<MdObject> getResources();
}

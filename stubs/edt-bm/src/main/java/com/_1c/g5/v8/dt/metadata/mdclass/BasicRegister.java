package com._1c.g5.v8.dt.metadata.mdclass;

import java.util.List;

/**
 * EDT stand-in (stubs/edt-bm): a register, with dimensions and resources.
 */
public interface BasicRegister extends MdObject {

    List<MdObject> getDimensions();

    List<MdObject> getResources();
}

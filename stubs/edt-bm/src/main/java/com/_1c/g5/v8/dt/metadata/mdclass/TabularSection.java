package com._1c.g5.v8.dt.metadata.mdclass;

import java.util.List;

/**
 * EDT stand-in (stubs/edt-bm): a tabular section and its attributes.
 */
public interface TabularSection extends MdObject {

    List<MdObject> getAttributes();
}

package com._1c.g5.v8.dt.metadata.mdclass;

/**
 * EDT stand-in (stubs/edt-bm): a document.
 */
public interface Document extends BasicDbObject {

    Integer getNumberLength();
}

// EDT stand-in (stubs/edt-bm): not part of 1C:EDT; stands in for its BM services so the plug-in runs outside the IDE.
package com._1c.g5.v8.dt.core.platform;

/**
 * EDT stand-in (stubs/edt-bm): work done inside a read-only BM transaction.
 */
public interface IBmPlatformTask {

    Object execute(IBmTransaction transaction);
}

package com._1c.g5.v8.dt.core.platform;

/**
 * EDT stand-in (stubs/edt-bm): work done inside a read-only BM transaction.
 */
public interface IBmPlatformTask {

    Object execute(IBmTransaction transaction);
}

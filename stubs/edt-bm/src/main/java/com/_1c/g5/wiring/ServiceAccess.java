// EDT stand-in (stubs/edt-bm): not part of 1C:EDT; stands in for its BM services so the plug-in runs outside the IDE.
package com._1c.g5.wiring;

import com._1c.g5.v8.dt.core.platform.BmModelManager;
import com._1c.g5.v8.dt.core.platform.IBmModelManager;
import com._1c.g5.v8.dt.core.platform.IV8ProjectManager;
import com._1c.g5.v8.dt.core.platform.V8ProjectManager;

import java.util.Map;

/**
 * EDT stand-in (stubs/edt-bm), not the IDE's own class: hands out the stand-in's BM model manager
 * and V8 project manager by their interface.
 */
public final class ServiceAccess {

    private static final Map<Class<?>, Object> SERVICES = Map.of(
            IBmModelManager.class, new BmModelManager(),
            IV8ProjectManager.class, new V8ProjectManager());

    private ServiceAccess() {
    }

    public static <T> T get(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}

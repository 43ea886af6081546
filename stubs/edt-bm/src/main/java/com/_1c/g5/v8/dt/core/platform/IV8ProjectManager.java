package com._1c.g5.v8.dt.core.platform;

import java.util.Collection;

/**
 * EDT stand-in (stubs/edt-bm): the configuration projects open in the workspace.
 */
public interface IV8ProjectManager {

    Collection<V8ProjectManager.V8Project> getProjects();
}

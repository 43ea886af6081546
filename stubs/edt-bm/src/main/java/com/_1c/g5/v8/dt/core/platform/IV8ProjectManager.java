// EDT stand-in (stubs/edt-bm): not part of 1C:EDT; stands in for its BM services so the plug-in runs outside the IDE.
package com._1c.g5.v8.dt.core.platform;

import java.util.Collection;

/**
 * EDT stand-in (stubs/edt-bm): the configuration projects open in the workspace.
 */
public interface IV8ProjectManager {

    Collection<V8ProjectManager.V8Project> getProjects();
}

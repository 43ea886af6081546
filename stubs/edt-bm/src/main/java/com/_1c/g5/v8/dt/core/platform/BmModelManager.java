// EDT stand-in (stubs/edt-bm): not part of 1C:EDT; stands in for its BM services so the plug-in runs outside the IDE.
package com._1c.g5.v8.dt.core.platform;

import org.eclipse.core.resources.IProject;

/**
 * EDT stand-in (stubs/edt-bm): a project's namespace is the project itself, and every task gets a
 * transaction that reads the model from the project's .mdo files anew.
 */
public class BmModelManager implements IBmModelManager {

    static boolean isConfigurationProject(IProject project) {
        return project.isOpen() && project.getFile("src/Configuration/Configuration.mdo").exists();
    }

    @Override
    public Object getBmNamespace(IProject project) {
        return isConfigurationProject(project) ? project : null;
    }

    @Override
    public Object executeReadOnlyTask(IBmPlatformTask task) {
        return task.execute(new BmTransaction());
    }
}

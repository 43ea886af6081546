// EDT stand-in (stubs/edt-bm): not part of 1C:EDT; stands in for its BM services so the plug-in runs outside the IDE.
package com._1c.g5.v8.dt.core.platform;

import org.eclipse.core.resources.IProject;

/**
 * EDT stand-in (stubs/edt-bm): the BM model manager of a workspace's configuration projects.
 */
public interface IBmModelManager {

    /** The namespace of a configuration project's model; null for any other project. */
    Object getBmNamespace(IProject project);

    /** Runs the task in a transaction over the current model and returns its result. */
    Object executeReadOnlyTask(IBmPlatformTask task);
}

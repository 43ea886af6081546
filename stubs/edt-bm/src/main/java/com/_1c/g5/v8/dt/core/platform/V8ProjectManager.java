// EDT stand-in (stubs/edt-bm): not part of 1C:EDT; stands in for its BM services so the plug-in runs outside the IDE.
package com._1c.g5.v8.dt.core.platform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * EDT stand-in (stubs/edt-bm): lists the open workspace projects that hold
 * {@code src/Configuration/Configuration.mdo}.
 */
public class V8ProjectManager implements IV8ProjectManager {

    @Override
    public Collection<V8Project> getProjects() {
        List<V8Project> projects = new ArrayList<>();
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (BmModelManager.isConfigurationProject(project)) {
                projects.add(new V8Project(project));
            }
        }
        return projects;
    }

    /** A configuration project. */
    public static final class V8Project {
        private final IProject project;

        V8Project(IProject project) {
            this.project = project;
        }

        public IProject getProject() {
            return project;
        }
    }
}

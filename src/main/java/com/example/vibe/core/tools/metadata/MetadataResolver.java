/*
 * Finds the 1C configuration project in the Eclipse workspace by looking for
 * src/Configuration/Configuration.mdo, and remembers it in a lazily created singleton. Each
 * listing or lookup calls getSrcFolder, which calls find1CProject, so the cached project is
 * checked again on every request. Metadata objects are found on disk as folders under src/<kind
 * folder>, where folder X holds X.mdo. MetadataObject wraps kind, name and folder, and resolves
 * module and form files from fixed file names. Only getInstance is synchronized; cachedProject is
 * read and written without locking.
 */
package com.example.vibe.core.tools.metadata;

import com.example.vibe.core.logging.VibeLogger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Резолвер для работы с метаданными 1С.
 * Находит .mdo файлы напрямую из workspace Eclipse.
 */
public class MetadataResolver {
    
    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(MetadataResolver.class);
    
    /**
     * Created on first getInstance call and kept for the life of the class.
     */
    private static MetadataResolver instance;
    /**
     * Last project found to contain the configuration marker. It is reused only after the checks
     * in find1CProject pass.
     */
    private IProject cachedProject;
    
    private MetadataResolver() {}
    
    public static synchronized MetadataResolver getInstance() {
        if (instance == null) {
            instance = new MetadataResolver();
        }
        return instance;
    }
    
    /**
     * Находит проект 1С в workspace.
     */
    public IProject find1CProject() {
        LOG.debug("[META_RESOLVER] find1CProject: начало поиска");
        
        // The cache is trusted only if the project still exists, is open and still has the marker
        // file. Otherwise the method falls through to a full scan.
        if (cachedProject != null && cachedProject.exists() && cachedProject.isOpen()) {
            IFile configMdo = cachedProject.getFile("src/Configuration/Configuration.mdo");
            if (configMdo.exists()) {
                LOG.debug("[META_RESOLVER] ✓ Использую кэшированный проект: %s", cachedProject.getName());
                return cachedProject;
            }
            LOG.debug("[META_RESOLVER] Кэшированный проект больше не валиден");
        }
        
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        LOG.debug("[META_RESOLVER] Workspace root: %s", root.getLocation());
        
        IProject[] projects = root.getProjects();
        LOG.debug("[META_RESOLVER] Всего проектов в workspace: %d", projects.length);
        
        // Closed projects are skipped. The first open project with the marker, in getProjects
        // order, wins and replaces the cache. If none qualifies, the method returns null.
        for (IProject project : projects) {
            LOG.debug("[META_RESOLVER] Проверка проекта: %s (open=%b)", project.getName(), project.isOpen());
            
            if (!project.isOpen()) continue;
            
            IFile configMdo = project.getFile("src/Configuration/Configuration.mdo");
            LOG.debug("[META_RESOLVER]   Configuration.mdo exists: %b (path=%s)", configMdo.exists(), configMdo.getFullPath());
            
            if (configMdo.exists()) {
                cachedProject = project;
                LOG.info("[META_RESOLVER] ✓ Найден проект 1С: %s (путь: %s)", project.getName(), project.getLocation());
                return project;
            }
        }
        
        LOG.warn("[META_RESOLVER] ✗ Проект 1С не найден! Проверьте, что проект открыт в workspace.");
        return null;
    }
    
    /**
     * Получает папку src проекта 1С.
     */
    public IFolder getSrcFolder() {
        IProject project = find1CProject();
        if (project == null) return null;
        
        IFolder src = project.getFolder("src");
        // Returns null rather than a handle to a missing folder, so callers check for null instead
        // of calling exists.
        return src.exists() ? src : null;
    }
    
    /**
     * Список объектов указанного типа метаданных.
     */
    public List<MetadataObject> listMetadata(MetadataKind kind) throws CoreException {
        // The result is empty, not null, when there is no project, no src folder or no folder for
        // the kind. A CoreException from members propagates to the caller.
        List<MetadataObject> result = new ArrayList<>();
        
        IFolder srcFolder = getSrcFolder();
        if (srcFolder == null) return result;
        
        IFolder kindFolder = srcFolder.getFolder(kind.getFolderName());
        if (!kindFolder.exists()) return result;
        
        // Only subfolders holding a matching mdo file count. Folder Abc with Abc/Abc.mdo is
        // listed; loose files and folders without that file are ignored.
        for (IResource member : kindFolder.members()) {
            if (member instanceof IFolder objectFolder) {
                String name = objectFolder.getName();
                IFile mdoFile = objectFolder.getFile(name + ".mdo");
                if (mdoFile.exists()) {
                    result.add(new MetadataObject(kind, name, objectFolder));
                }
            }
        }
        
        return result;
    }
    
    /**
     * Поиск объектов метаданных по имени.
     */
    public List<MetadataObject> searchMetadata(String namePattern) throws CoreException {
        List<MetadataObject> result = new ArrayList<>();
        // A null pattern matches every object. Otherwise matching is a case-insensitive substring
        // test, so "abc" matches "MyAbcObject".
        String lowerPattern = namePattern != null ? namePattern.toLowerCase() : "";
        
        // Each kind triggers its own listMetadata call, and each call resolves the project again.
        for (MetadataKind kind : MetadataKind.values()) {
            for (MetadataObject obj : listMetadata(kind)) {
                if (namePattern == null || obj.getName().toLowerCase().contains(lowerPattern)) {
                    result.add(obj);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Получить объект метаданных по типу и имени.
     */
    public MetadataObject getMetadata(MetadataKind kind, String name) {
        IFolder srcFolder = getSrcFolder();
        if (srcFolder == null) return null;
        
        IFolder kindFolder = srcFolder.getFolder(kind.getFolderName());
        if (!kindFolder.exists()) return null;
        
        // The exact folder name is tried first. If it is missing, members are scanned
        // case-insensitively, and the first match in members order is used.
        IFolder objectFolder = kindFolder.getFolder(name);
        if (!objectFolder.exists()) {
            try {
                for (IResource member : kindFolder.members()) {
                    if (member instanceof IFolder folder) {
                        if (folder.getName().equalsIgnoreCase(name)) {
                            objectFolder = folder;
                            break;
                        }
                    }
                }
            } catch (CoreException e) {
                // Unlike listMetadata, a CoreException during this scan is swallowed and reported
                // as "not found".
                return null;
            }
        }
        
        if (!objectFolder.exists()) return null;
        
        // The real folder name is used, not the requested one. Asking for "abc" when folder Abc
        // exists returns an object named Abc that checks for Abc.mdo.
        IFile mdoFile = objectFolder.getFile(objectFolder.getName() + ".mdo");
        if (!mdoFile.exists()) return null;
        
        return new MetadataObject(kind, objectFolder.getName(), objectFolder);
    }
    
    /**
     * Представляет объект метаданных.
     */
    public static class MetadataObject {
        private final MetadataKind kind;
        private final String name;
        private final IFolder folder;
        
        public MetadataObject(MetadataKind kind, String name, IFolder folder) {
            this.kind = kind;
            this.name = name;
            this.folder = folder;
        }
        
        public MetadataKind getKind() { return kind; }
        public String getName() { return name; }
        public IFolder getFolder() { return folder; }
        /**
         * Workspace-relative full path of the object's folder, as a string.
         */
        public String getPath() { return folder.getFullPath().toString(); }
        
        public IFile getMdoFile() {
            return folder.getFile(name + ".mdo");
        }
        
        public IFile getObjectModule() {
            IFile file = folder.getFile("ObjectModule.bsl");
            return file.exists() ? file : null;
        }
        
        public IFile getManagerModule() {
            IFile file = folder.getFile("ManagerModule.bsl");
            return file.exists() ? file : null;
        }
        
        public IFile getRecordSetModule() {
            IFile file = folder.getFile("RecordSetModule.bsl");
            return file.exists() ? file : null;
        }
        
        public IFile getModule() {
            IFile file = folder.getFile("Module.bsl");
            return file.exists() ? file : null;
        }
        
        /**
         * A form counts only if Forms/<form>/Module.bsl exists. Without a Forms folder the list is
         * empty.
         */
        public List<String> getFormNames() throws CoreException {
            List<String> forms = new ArrayList<>();
            IFolder formsFolder = folder.getFolder("Forms");
            if (formsFolder.exists()) {
                for (IResource member : formsFolder.members()) {
                    if (member instanceof IFolder formFolder) {
                        IFile moduleFile = formFolder.getFile("Module.bsl");
                        if (moduleFile.exists()) {
                            forms.add(formFolder.getName());
                        }
                    }
                }
            }
            return forms;
        }
        
        public IFile getFormModule(String formName) {
            IFolder formsFolder = folder.getFolder("Forms");
            // Returns null at the first missing level: no Forms folder, no folder for the form, or
            // no Module.bsl inside it.
            if (!formsFolder.exists()) return null;
            
            IFolder formFolder = formsFolder.getFolder(formName);
            if (!formFolder.exists()) return null;
            
            IFile file = formFolder.getFile("Module.bsl");
            return file.exists() ? file : null;
        }
        
        /**
         * Order is fixed: Module, ObjectModule, ManagerModule, RecordSetModule, then one
         * "Form:<name>" entry per form. An object with only an object module and form F yields
         * ["ObjectModule", "Form:F"].
         */
        public List<String> getAvailableModules() throws CoreException {
            List<String> modules = new ArrayList<>();
            if (getModule() != null) modules.add("Module");
            if (getObjectModule() != null) modules.add("ObjectModule");
            if (getManagerModule() != null) modules.add("ManagerModule");
            if (getRecordSetModule() != null) modules.add("RecordSetModule");
            for (String formName : getFormNames()) {
                modules.add("Form:" + formName);
            }
            return modules;
        }
        
        public String getMdoPath() {
            return getMdoFile().getFullPath().toString();
        }
        
        @Override
        public String toString() {
            // Forms kind-name.object-name, using the kind's Russian singular name rather than the
            // English folder-based name.
            return kind.getRussianSingular() + "." + name;
        }
    }
}

/*
 * Reads configuration metadata from the development environment's BM model entirely through
 * reflection, so none of the model's types need to be on this bundle's compile classpath. A lazily
 * run, synchronized initialization first looks up a model manager and a project manager through a
 * static ServiceAccess.get call, then through the OSGi service registry, and then loads the
 * MdClassPackage Literals holder. Each query resolves the project's BM namespace and wraps its
 * work in a dynamic proxy that implements the task type found on executeReadOnlyTask, then runs
 * that proxy through the method. The model objects it reaches are copied into plain ObjectDetails,
 * FeatureInfo and ReferenceInfo records that callers can keep after the call.
 */
package com.example.vibe.core.tools.metadata;

import com.example.vibe.core.logging.VibeLogger;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.resources.IProject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Service for accessing 1C:EDT BM-model metadata.
 *
 * <p>Uses direct BM-model access via reflection.</p>
 *
 * <h3>Usage:</h3>
 * <pre>
 * BmMetadataService service = BmMetadataService.getInstance();
 *
 * // Find metadata object by FQN
 * Optional&lt;ObjectDetails&gt; details = service.findByFqn(project,
 *     "Catalog.Товары");
 *
 * // Find by kind and name
 * Optional&lt;ObjectDetails&gt; details = service.findByKindAndName(project,
 *     MetadataKind.CATALOG, "Товары");
 *
 * // List objects by kind
 * List&lt;ObjectDetails&gt; catalogs = service.listByKind(project,
 *     MetadataKind.CATALOG);
 * </pre>
 */
public class BmMetadataService {

    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(BmMetadataService.class);

    /**
     * Guarded by the class lock that getInstance takes. It is created on the first call and never
     * reset, so dispose and reinitialize act on this same object.
     */
    private static BmMetadataService instance;

    /** Candidate interface names of the BM model manager service */
    private static final String[] BM_MODEL_MANAGER_CLASSES = {
        "com._1c.g5.v8.dt.core.platform.IBmModelManager",
        "com._1c.g5.v8.bm.integration.IBmModelManager",
        "com._1c.g5.v8.bm.core.IBmModelManager"
    };

    /**
     * Looked up both through ServiceAccess and through the OSGi registry. Unlike the model
     * manager, there is just one candidate name for it.
     */
    private static final String V8_PROJECT_MANAGER_CLASS =
        "com._1c.g5.v8.dt.core.platform.IV8ProjectManager";

    /**
     * Loaded with Class.forName during initialization. Its static Literals field supplies the
     * EClass objects that listByKind passes to getTopObjectIterator.
     */
    private static final String MD_CLASS_PACKAGE_CLASS =
        "com._1c.g5.v8.dt.metadata.mdclass.MdClassPackage";

    /**
     * Service objects obtained at initialization. The Ref fields are set only on the OSGi path, so
     * dispose ungets those references and simply drops services that came from ServiceAccess.
     */
    private volatile Object modelManager;
    private volatile Object projectManager;
    private volatile ServiceReference<?> modelManagerRef;
    private volatile ServiceReference<?> projectManagerRef;

    /**
     * These stay null if MdClassPackage cannot be loaded. The service still reports available, but
     * getEClass then returns null, so listByKind and search return empty lists.
     */
    private volatile Class<?> mdClassPackageClass;
    private volatile Object mdClassPackageLiterals;
    /**
     * Set by the first successful findExecuteMethod and reused by every later task. dispose clears
     * it along with the manager it was read from.
     */
    private volatile ExecuteMethodInfo cachedExecuteMethodInfo;

    /**
     * initialized means an attempt has run, not that it succeeded; available becomes true only at
     * the very end of a successful attempt. Both are volatile, so isAvailable can read available
     * without taking the lock once ensureInitialized returns.
     */
    private volatile boolean initialized = false;
    private volatile boolean available = false;

    private BmMetadataService() {
    }

    /**
     * Returns the singleton instance of the service.
     */
    public static synchronized BmMetadataService getInstance() {
        // The method is synchronized, so this check and the creation happen as one step, and
        // concurrent first callers share one instance.
        if (instance == null) {
            instance = new BmMetadataService();
        }
        return instance;
    }

    /**
     * Checks if the service is available.
     * Lazily initializes on first call.
     */
    public boolean isAvailable() {
        // Only the first call pays for the reflective lookups. Later calls return the stored flag
        // until dispose or reinitialize clears initialized.
        ensureInitialized();
        return available;
    }

    /**
     * Reinitializes the service. Use if EDT services weren't available previously.
     */
    public void reinitialize() {
        // This releases the services held so far and clears the flag outside the lock, and
        // ensureInitialized() then takes the lock. A call to isAvailable() from another thread in
        // between will run the initialization itself, and this call then returns early.
        dispose();
        // dispose clears this flag itself only when it can reach a bundle context. This line
        // covers the case where dispose returned early because there was no bundle or context.
        initialized = false;
        ensureInitialized();
    }

    private synchronized void ensureInitialized() {
        // Because initialized is set before any lookup, a failed attempt is not retried by later
        // calls; only reinitialize or a completed dispose re-arms it. Resetting available makes
        // sure a partial attempt never leaves an old true value behind.
        if (initialized) {
            return;
        }
        initialized = true;
        available = false;

        try {
            // FrameworkUtil.getBundle returns null when the class was not loaded by an OSGi
            // bundle, and the service then stays unavailable.
            Bundle bundle = FrameworkUtil.getBundle(getClass());
            if (bundle == null) {
                LOG.debug("Bundle not available");
                return;
            }
            BundleContext context = bundle.getBundleContext();
            // getBundleContext returns null unless the bundle is starting, active or stopping.
            if (context == null) {
                LOG.debug("BundleContext not available");
                return;
            }

            // Log available BM/Model services for diagnostics
            logAvailableBmServices(context);

            // Try ServiceAccess first (Eclipse Context approach)
            modelManager = getServiceViaServiceAccess(BM_MODEL_MANAGER_CLASSES[0]);
            // Only the first candidate name is tried through ServiceAccess. The other two names
            // are reached only by the OSGi loop below.
            if (modelManager != null) {
                LOG.info("[BM] Got modelManager via ServiceAccess");
            }

            projectManager = getServiceViaServiceAccess(V8_PROJECT_MANAGER_CLASS);
            if (projectManager != null) {
                LOG.info("[BM] Got projectManager via ServiceAccess");
            }

            // Fall back to OSGi ServiceReference if ServiceAccess didn't work
            if (modelManager == null) {
                // Candidates are tried in array order, and the loop stops at the first one whose
                // reference yields a non-null service. modelManagerRef ends up holding the
                // reference of the last candidate tried.
                for (String className : BM_MODEL_MANAGER_CLASSES) {
                    modelManagerRef = getServiceReference(context, className);
                    if (modelManagerRef != null) {
                        modelManager = context.getService(modelManagerRef);
                        if (modelManager != null) {
                            LOG.info("[BM] Found modelManager via OSGi: %s", className);
                            break;
                        }
                    }
                }
            }

            // This is reached only when ServiceAccess returned nothing. A project manager obtained
            // from ServiceAccess therefore leaves projectManagerRef null, and dispose has nothing
            // to unget for it.
            if (projectManager == null) {
                projectManagerRef = getServiceReference(context, V8_PROJECT_MANAGER_CLASS);
                if (projectManagerRef != null) {
                    projectManager = context.getService(projectManagerRef);
                    if (projectManager != null) {
                        LOG.info("[BM] Found projectManager via OSGi");
                    }
                }
            }

            // Both managers are needed, because the queries call getBmNamespace on the model
            // manager and getProjects on the project manager. Returning here leaves available
            // false while initialized stays true, so nothing retries until reinitialize.
            if (modelManager == null || projectManager == null) {
                LOG.debug("EDT services not available: modelManager=%s, projectManager=%s",
                    modelManager != null, projectManager != null);
                return;
            }

            // Get MdClassPackage.Literals for EClass references
            try {
                // A failure here is logged but does not stop initialization. findByFqn and
                // findReferences need no EClass, so the service is still marked available.
                mdClassPackageClass = Class.forName(MD_CLASS_PACKAGE_CLASS);
                mdClassPackageLiterals = mdClassPackageClass.getField("Literals").get(null);
                LOG.info("[BM] MdClassPackage loaded successfully");
            } catch (Exception e) {
                LOG.info("[BM] MdClassPackage not available (listByKind won't work): %s", e.getMessage());
            }

            available = true;
            LOG.info("[BM] BmMetadataService initialized successfully");
            LOG.info("[BM]   modelManager: %s", modelManager.getClass().getName());
            LOG.info("[BM]   projectManager: %s", projectManager.getClass().getName());
            LOG.info("[BM]   mdClassPackageLiterals: %s", mdClassPackageLiterals != null);

        } catch (Exception e) {
            // Any other exception, such as a registry failure or a failed cast, ends the attempt
            // with available false. Services fetched before the failure stay in their fields until
            // dispose.
            LOG.warn("Failed to initialize BmMetadataService: %s", e.getMessage());
            LOG.warn("  Exception type: %s", e.getClass().getName());
            if (e.getCause() != null) {
                LOG.warn("  Cause: %s", e.getCause().getMessage());
            }
        }
    }

    /**
     * Gets service via 1C ServiceAccess (Eclipse Context approach).
     */
    private Object getServiceViaServiceAccess(String className) {
        // The ServiceAccess class and the requested interface are both resolved by name through
        // this class's loader. If either is not visible, the result is null rather than an
        // exception, and a null from ServiceAccess.get is passed back unchanged.
        try {
            // com._1c.g5.wiring.ServiceAccess.get(Class<TService>)
            Class<?> serviceAccessClass = Class.forName("com._1c.g5.wiring.ServiceAccess");
            Class<?> serviceClass = Class.forName(className);

            Method getMethod = serviceAccessClass.getMethod("get", Class.class);
            // get is a static method, so the receiver is null and the interface's Class object is
            // the only argument.
            Object service = getMethod.invoke(null, serviceClass);

            if (service != null) {
                LOG.debug("[BM] ServiceAccess.get(%s) returned: %s", className, service.getClass().getName());
            }
            return service;
        } catch (ClassNotFoundException e) {
            LOG.debug("[BM] ServiceAccess or service class not found: %s", e.getMessage());
        } catch (Exception e) {
            LOG.debug("[BM] ServiceAccess.get failed for %s: %s", className, e.getMessage());
        }
        return null;
    }

    /**
     * Logs available BM/Model-related services for diagnostics.
     */
    private void logAvailableBmServices(BundleContext context) {
        // Used for diagnostics only: it changes no state and swallows every exception.
        // getAllServiceReferences with two nulls returns every registered service whatever its
        // class compatibility, or null when none is registered.
        try {
            // Try to find any services that might be BM-related
            ServiceReference<?>[] allRefs = context.getAllServiceReferences(null, null);
            if (allRefs == null) {
                LOG.debug("[BM] No services registered in OSGi");
                return;
            }

            LOG.debug("[BM] Searching for BM/Model services among %d registered services...", allRefs.length);

            int bmCount = 0;
            for (ServiceReference<?> ref : allRefs) {
                // objectClass is the standard OSGi registration property that lists the interface
                // names a service was registered under.
                String[] classes = (String[]) ref.getProperty("objectClass");
                if (classes != null) {
                    for (String cls : classes) {
                        // The tests are plain substring checks. A name that matches several of
                        // them is still counted once, because the || stops at the first hit.
                        if (cls.contains("BmModel") || cls.contains("IBmModel") ||
                            cls.contains("ModelManager") || cls.contains("bm.integration")) {
                            LOG.info("[BM] Found potential service: %s", cls);
                            bmCount++;
                        }
                    }
                }
            }

            if (bmCount == 0) {
                LOG.debug("[BM] No BM-related services found in registry");
            }
        } catch (Exception e) {
            LOG.debug("[BM] Error listing services: %s", e.getMessage());
        }
    }

    private ServiceReference<?> getServiceReference(BundleContext context, String className) {
        try {
            // When several services share the name, OSGi returns the one with the highest ranking;
            // null means none is registered.
            ServiceReference<?> ref = context.getServiceReference(className);
            if (ref != null) {
                LOG.debug("[BM] Found service reference for: %s", className);
            } else {
                LOG.debug("[BM] No service reference found for: %s", className);
            }
            return ref;
        } catch (Exception e) {
            LOG.debug("[BM] Error getting service reference for %s: %s", className, e.getMessage());
            return null;
        }
    }

    /**
     * Releases all service references.
     */
    public void dispose() {
        // With no reachable bundle or context this returns before clearing anything. That is why
        // reinitialize resets initialized itself.
        Bundle bundle = FrameworkUtil.getBundle(getClass());
        if (bundle == null) {
            return;
        }
        BundleContext context = bundle.getBundleContext();
        if (context == null) {
            return;
        }

        if (modelManagerRef != null) {
            try {
                // Only references taken through context.getService are ungotten here. Services
                // obtained through ServiceAccess have no reference and are just dropped below.
                context.ungetService(modelManagerRef);
            } catch (Exception e) {
                LOG.debug("Error releasing modelManager service: %s", e.getMessage());
            }
            modelManagerRef = null;
        }
        if (projectManagerRef != null) {
            try {
                context.ungetService(projectManagerRef);
            } catch (Exception e) {
                LOG.debug("Error releasing projectManager service: %s", e.getMessage());
            }
            projectManagerRef = null;
        }
        modelManager = null;
        projectManager = null;
        // The cached method was read from the old model manager's runtime class, so it is cleared
        // together with the manager. The MdClassPackage fields are left for the next
        // initialization to overwrite.
        cachedExecuteMethodInfo = null;
        initialized = false;
        available = false;
        LOG.debug("BmMetadataService disposed");
    }

    // =====================================================
    // Project Access
    // =====================================================

    /**
     * Detected configuration project (IProject). Returns first found.
     */
    public Optional<IProject> findProject() {
        // Uses only the first project in the manager's collection, so with several configuration
        // projects the result depends on that collection's iteration order.
        if (!isAvailable()) {
            return Optional.empty();
        }

        try {
            Method getProjects = projectManager.getClass().getMethod("getProjects");
            Collection<?> projects = (Collection<?>) getProjects.invoke(projectManager);

            // A null collection would throw here; the catch below turns that into an empty result.
            if (projects.isEmpty()) {
                return Optional.empty();
            }

            Object v8Project = projects.iterator().next();
            Method getProject = v8Project.getClass().getMethod("getProject");
            // The cast expects getProject to return an Eclipse IProject. Anything else raises
            // ClassCastException, which the catch turns into an empty result.
            IProject project = (IProject) getProject.invoke(v8Project);
            return Optional.ofNullable(project);

        } catch (Exception e) {
            LOG.warn("Failed to find project: %s", e.getMessage());
            return Optional.empty();
        }
    }

    // =====================================================
    // Find by FQN
    // =====================================================

    /**
     * Find metadata object by fully qualified name.
     *
     * @param project The configuration project
     * @param fqn Fully qualified name (e.g., "Catalog.Товары")
     * @return Details or empty if not found
     */
    public Optional<ObjectDetails> findByFqn(IProject project, String fqn) {
        // The namespace is resolved before the task runs and is captured by the task proxy, which
        // calls getTopObjectByFqn inside the read-only transaction. Here the object's details are
        // read after executeReadOnlyTask has returned, whereas listByKind reads them inside the
        // task.
        LOG.info("[BM] findByFqn called: project=%s, fqn=%s",
            project != null ? project.getName() : "null", fqn);

        if (!isAvailable()) {
            LOG.info("[BM] findByFqn: service not available");
            return Optional.empty();
        }

        if (project == null || fqn == null) {
            LOG.info("[BM] findByFqn: null parameters");
            return Optional.empty();
        }

        try {
            // Get BM namespace
            // IBmModelManager.getBmNamespace(IProject) -> IBmNamespace
            Method getBmNamespace = modelManager.getClass().getMethod(
                "getBmNamespace", IProject.class);
            // getMethod looks for a public getBmNamespace(IProject) on the manager's runtime
            // class. If it is missing, NoSuchMethodException lands in the catch below and the
            // result is empty.
            Object namespace = getBmNamespace.invoke(modelManager, project);

            if (namespace == null) {
                LOG.info("[BM] findByFqn: no BM namespace for project: %s", project.getName());
                return Optional.empty();
            }
            LOG.info("[BM] findByFqn: got namespace %s", namespace.getClass().getName());

            // Execute read-only task
            Object result = executeReadOnlyTask(namespace, fqn);

            if (result != null) {
                LOG.info("[BM] findByFqn: found object %s", result.getClass().getName());
                ObjectDetails details = extractDetails(result);
                LOG.info("[BM] findByFqn: extracted details - name=%s, attrs=%d, ts=%d",
                    details.name, details.attributes.size(), details.tabularSections.size());
                return Optional.of(details);
            }
            LOG.info("[BM] findByFqn: object not found for fqn=%s", fqn);

        } catch (Exception e) {
            // Reflective failures arrive wrapped in InvocationTargetException, whose own message
            // is usually null, so the cause's type and message are logged as well.
            LOG.warn("[BM] findByFqn failed for '%s': %s", fqn, e.getMessage());
            LOG.warn("[BM]   Exception: %s", e.getClass().getName());
            if (e.getCause() != null) {
                LOG.warn("[BM]   Cause: %s - %s", e.getCause().getClass().getName(), e.getCause().getMessage());
            }
        }

        return Optional.empty();
    }

    /**
     * Find metadata object by kind and name.
     *
     * @param project The configuration project
     * @param kind Metadata kind
     * @param name Object name
     * @return Details or empty if not found
     */
    public Optional<ObjectDetails> findByKindAndName(IProject project, MetadataKind kind, String name) {
        // A null kind or name returns empty without starting initialization. Otherwise the FQN
        // built by the kind goes to findByFqn, which applies the remaining checks.
        if (kind == null || name == null) {
            return Optional.empty();
        }

        // Construct FQN and search
        String fqn = kind.buildFqn(name);
        return findByFqn(project, fqn);
    }

    // =====================================================
    // Lists
    // =====================================================

    /**
     * List all objects of a given kind.
     * Uses MdClassPackage.Literals for EClass constants.
     *
     * @param project The configuration project
     * @param kind The metadata kind
     * @return List of object details
     */
    public List<ObjectDetails> listByKind(IProject project, MetadataKind kind) {
        LOG.debug("[BM] listByKind called: project=%s, kind=%s",
            project != null ? project.getName() : "null",
            kind != null ? kind.getEnglishName() : "null");

        if (!isAvailable() || project == null || kind == null) {
            LOG.debug("[BM] listByKind: service not available or null parameters");
            return Collections.emptyList();
        }

        try {
            // Get BM namespace
            Method getBmNamespace = modelManager.getClass().getMethod(
                "getBmNamespace", IProject.class);
            Object namespace = getBmNamespace.invoke(modelManager, project);

            if (namespace == null) {
                LOG.debug("[BM] listByKind: no BM namespace for project");
                return Collections.emptyList();
            }

            // Get EClass from MdClassPackage.Literals
            Object eClass = getEClass(kind);
            // getEClass returns null when Literals failed to load or has no field for this kind.
            // Such kinds give an empty list rather than an error.
            if (eClass == null) {
                LOG.debug("[BM] listByKind: no EClass for kind: %s", kind.getEnglishName());
                return Collections.emptyList();
            }

            // Execute query task
            List<ObjectDetails> result = executeListTask(namespace, eClass);
            LOG.debug("[BM] listByKind: found %d objects for kind %s", result.size(), kind.getEnglishName());
            return result;

        } catch (Exception e) {
            LOG.warn("[BM] listByKind failed for '%s': %s", kind.getEnglishName(), e.getMessage());
            LOG.debug("[BM] listByKind exception details", e);
            return Collections.emptyList();
        }
    }

    /**
     * Search objects by name/synonym pattern.
     *
     * @param project The configuration project
     * @param kind Optional kind filter (can be null)
     * @param namePattern Name pattern (case-insensitive contains)
     * @param synonymPattern Synonym pattern (case-insensitive contains)
     * @param limit Maximum results
     * @return List of matching objects
     */
    public List<ObjectDetails> search(IProject project, MetadataKind kind,
                                      String namePattern, String synonymPattern, int limit) {
        // Calls listByKind once per kind and filters the results in memory, so each kind's full
        // list is built even when only part of it is kept. With a null kind, kinds are visited in
        // MetadataKind declaration order.
        LOG.info("[BM] search called: project=%s, kind=%s, namePattern=%s, synonymPattern=%s, limit=%d",
            project != null ? project.getName() : "null",
            kind != null ? kind.getEnglishName() : "all",
            namePattern, synonymPattern, limit);

        if (!isAvailable() || project == null) {
            LOG.info("[BM] search: service not available or null project");
            return Collections.emptyList();
        }

        List<ObjectDetails> result = new ArrayList<>();
        // Each pattern is lower-cased once here, and each candidate is lower-cased per check, both
        // with the default locale. A null pattern turns that filter off. An empty pattern matches
        // every non-null value but still excludes objects whose name or synonym is null.
        String lowerNamePattern = namePattern != null ? namePattern.toLowerCase() : null;
        String lowerSynonymPattern = synonymPattern != null ? synonymPattern.toLowerCase() : null;

        // When kind is null, every constant is searched; kinds with no matching Literals field
        // simply contribute nothing.
        List<MetadataKind> kinds = kind != null
            ? List.of(kind)
            : List.of(MetadataKind.values());
        LOG.info("[BM] search: searching across %d kinds", kinds.size());

        for (MetadataKind k : kinds) {
            // The limit is checked before each kind and before each object, so the result never
            // exceeds it, and a limit of zero or less returns an empty list. Example: with limit
            // 3, 2 matches from the first kind and 5 from the next, both first-kind matches are
            // kept plus the first match of the next kind.
            if (result.size() >= limit) {
                break;
            }

            List<ObjectDetails> objects = listByKind(project, k);
            LOG.debug("[BM] search: kind=%s returned %d objects", k.getEnglishName(), objects.size());

            for (ObjectDetails obj : objects) {
                if (result.size() >= limit) {
                    break;
                }

                boolean matches = true;

                // The name and synonym filters combine with AND, and the synonym test is skipped
                // once the name test has failed.
                if (lowerNamePattern != null) {
                    if (obj.name == null || !obj.name.toLowerCase().contains(lowerNamePattern)) {
                        matches = false;
                    }
                }

                if (matches && lowerSynonymPattern != null) {
                    if (obj.synonym == null || !obj.synonym.toLowerCase().contains(lowerSynonymPattern)) {
                        matches = false;
                    }
                }

                if (matches) {
                    result.add(obj);
                }
            }
        }

        LOG.info("[BM] search: found %d matching objects", result.size());
        return result;
    }

    // =====================================================
    // References
    // =====================================================

    /**
     * Find all references to a metadata object.
     *
     * @param project The configuration project
     * @param fqn Target object FQN
     * @param limit Maximum results
     * @return List of references (source objects)
     */
    public List<ReferenceInfo> findReferences(IProject project, String fqn, int limit) {
        LOG.info("[BM] findReferences called: project=%s, fqn=%s, limit=%d",
            project != null ? project.getName() : "null", fqn, limit);

        if (!isAvailable() || project == null || fqn == null) {
            LOG.info("[BM] findReferences: service not available or null parameters");
            return Collections.emptyList();
        }

        try {
            // Get BM namespace
            Method getBmNamespace = modelManager.getClass().getMethod(
                "getBmNamespace", IProject.class);
            Object namespace = getBmNamespace.invoke(modelManager, project);

            if (namespace == null) {
                LOG.info("[BM] findReferences: no BM namespace for project: %s", project.getName());
                return Collections.emptyList();
            }
            LOG.info("[BM] findReferences: got namespace %s", namespace.getClass().getName());

            // Execute task to get references
            List<ReferenceInfo> result = executeReferencesTask(namespace, fqn, limit);
            LOG.info("[BM] findReferences: found %d references for %s", result.size(), fqn);
            return result;

        } catch (Exception e) {
            LOG.warn("[BM] findReferences failed for '%s': %s", fqn, e.getMessage());
            LOG.debug("[BM] findReferences exception details", e);
        }

        return Collections.emptyList();
    }

    /**
     * Execute a task that finds references to a target object.
     */
    private List<ReferenceInfo> executeReferencesTask(Object namespace, String targetFqn, int limit) throws Exception {
        // Find execute method using cached info
        ExecuteMethodInfo info = findExecuteMethod();
        // Reached only after findReferences saw isAvailable return true, so modelManager is set
        // when findExecuteMethod reads its class.
        if (info == null) {
            LOG.warn("[BM] executeReadOnlyTask method not found");
            return Collections.emptyList();
        }

        // Create dynamic proxy for the task
        Object task = Proxy.newProxyInstance(
            info.taskClass.getClassLoader(),
            new Class<?>[]{info.taskClass},
            (proxy, method, args) -> {
                // Only execute is handled; any other method called on the proxy returns an empty
                // list.
                if ("execute".equals(method.getName())) {
                    // The transaction is expected as the first argument of execute.
                    Object transaction = args[0];

                    // Get target object
                    Method getTopObjectByFqn = null;
                    // Methods are matched by name and parameter count because the parameter types
                    // are not known here. The first two-parameter getTopObjectByFqn wins, in
                    // whatever order getMethods reports them.
                    for (Method m : transaction.getClass().getMethods()) {
                        if ("getTopObjectByFqn".equals(m.getName()) && m.getParameterCount() == 2) {
                            getTopObjectByFqn = m;
                            break;
                        }
                    }
                    if (getTopObjectByFqn == null) {
                        LOG.warn("[BM] getTopObjectByFqn method not found");
                        return Collections.emptyList();
                    }
                    // The arguments are passed as the namespace first, then the FQN string.
                    Object targetObj = getTopObjectByFqn.invoke(transaction, namespace, targetFqn);
                    if (targetObj == null) {
                        LOG.debug("Target object not found: %s", targetFqn);
                        return Collections.emptyList();
                    }

                    // Get references
                    Method getReferences = null;
                    for (Method m : transaction.getClass().getMethods()) {
                        if ("getReferences".equals(m.getName()) && m.getParameterCount() == 2) {
                            getReferences = m;
                            break;
                        }
                    }
                    if (getReferences == null) {
                        LOG.warn("[BM] getReferences method not found");
                        return Collections.emptyList();
                    }
                    // getReferences is called with the target object first and the namespace
                    // second, and its result is treated as a Collection of reference objects.
                    @SuppressWarnings("unchecked")
                    Collection<Object> refs = (Collection<Object>) getReferences.invoke(transaction, targetObj, namespace);

                    List<ReferenceInfo> result = new ArrayList<>();
                    // Entries whose extraction fails are skipped and do not count toward the
                    // limit, so limit caps the entries returned, not the entries examined.
                    for (Object ref : refs) {
                        if (result.size() >= limit) {
                            break;
                        }
                        ReferenceInfo refInfo = extractReferenceInfo(ref);
                        if (refInfo != null) {
                            result.add(refInfo);
                        }
                    }

                    return result;
                }
                return Collections.emptyList();
            }
        );

        // The cast assumes executeReadOnlyTask hands back the value that execute returned. A null
        // result becomes an empty list.
        @SuppressWarnings("unchecked")
        List<ReferenceInfo> result = (List<ReferenceInfo>) invokeExecuteReadOnlyTask(info, namespace, task);
        return result != null ? result : Collections.emptyList();
    }

    /**
     * Extract reference info from EReference/ECrossReference.
     */
    private ReferenceInfo extractReferenceInfo(Object crossRef) {
        // sourceFqn joins the source object's EClass name and its name with a dot, the same shape
        // extractDetails builds; for example, EClass Document and name Order give Document.Order.
        // invokeMethod swallows its own errors, so a reference whose getObject fails is still
        // returned with null fields.
        try {
            ReferenceInfo info = new ReferenceInfo();

            // Get source object
            Object sourceObj = invokeMethod(crossRef, "getObject");
            if (sourceObj != null) {
                info.sourceName = invokeMethod(sourceObj, "getName");

                // Get kind from EClass
                Object sourceEClass = invokeMethod(sourceObj, "eClass");
                if (sourceEClass != null) {
                    String eClassName = invokeMethod(sourceEClass, "getName");
                    info.sourceFqn = eClassName + "." + info.sourceName;
                    info.sourceKind = MetadataKind.fromFqn(info.sourceFqn);
                }
            }

            // Get feature (reference type)
            Object feature = invokeMethod(crossRef, "getFeature");
            if (feature != null) {
                info.featureName = invokeMethod(feature, "getName");
            }

            return info;

        } catch (Exception e) {
            LOG.debug("Error extracting reference info: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Reference information.
     */
    public static class ReferenceInfo {
        /** Source object FQN */
        public String sourceFqn;

        /** Source object name */
        public String sourceName;

        /** Source object kind */
        public MetadataKind sourceKind;

        /** Feature/attribute name that contains the reference */
        public String featureName;
    }

    /**
     * Execute a find task using executeReadOnlyTask with IBmPlatformTask.
     */
    private Object executeReadOnlyTask(Object namespace, String fqn) throws Exception {
        // Use cached method info
        ExecuteMethodInfo info = findExecuteMethod();
        // Uses the same task shape as executeReferencesTask but returns the raw top object. The
        // result is null when no task method is found or the FQN does not resolve, and findByFqn
        // treats null as not found.
        if (info == null) {
            LOG.warn("[BM] executeReadOnlyTask method with task parameter not found");
            return null;
        }

        LOG.debug("[BM] Found executeReadOnlyTask, taskClass=%s, needsNamespace=%s",
            info.taskClass.getName(), info.needsNamespaceParam);

        // Create dynamic proxy for the task
        Object task = Proxy.newProxyInstance(
            info.taskClass.getClassLoader(),
            new Class<?>[]{info.taskClass},
            (proxy, method, args) -> {
                // Calls on the proxy other than execute return null.
                if ("execute".equals(method.getName())) {
                    // args[0] is IBmTransaction
                    Object transaction = args[0];

                    // Find getTopObjectByFqn method
                    Method getTopObjectByFqn = null;
                    for (Method m : transaction.getClass().getMethods()) {
                        if ("getTopObjectByFqn".equals(m.getName()) && m.getParameterCount() == 2) {
                            getTopObjectByFqn = m;
                            break;
                        }
                    }
                    if (getTopObjectByFqn == null) {
                        LOG.warn("[BM] getTopObjectByFqn method not found on transaction");
                        return null;
                    }

                    // Whatever getTopObjectByFqn returns becomes the task's result unchanged.
                    return getTopObjectByFqn.invoke(transaction, namespace, fqn);
                }
                return null;
            }
        );

        return invokeExecuteReadOnlyTask(info, namespace, task);
    }

    /**
     * Cached metadata about the executeReadOnlyTask method.
     * Holds method reference for repeated invocation with different arguments.
     */
    private static class ExecuteMethodInfo {
        /**
         * method is the chosen executeReadOnlyTask overload and taskClass is the interface the
         * proxy implements. needsNamespaceParam selects the two-argument call (namespace, task)
         * over the one-argument call (task).
         */
        Method method;
        Class<?> taskClass;
        boolean needsNamespaceParam;
    }

    /**
     * Finds and caches the executeReadOnlyTask method info.
     * Returns the cached result once one has been found.
     */
    private ExecuteMethodInfo findExecuteMethod() {
        // A failed search is not cached, so each call scans again until a match is found.
        if (cachedExecuteMethodInfo != null) {
            return cachedExecuteMethodInfo;
        }

        // getMethods lists every public method of the manager's runtime class, inherited ones
        // included.
        Method[] methods = modelManager.getClass().getMethods();

        // Search for IBmPlatformTask method in a single pass
        ExecuteMethodInfo platformTaskInfo = null;
        ExecuteMethodInfo fallbackInfo = null;

        for (Method m : methods) {
            if (!"executeReadOnlyTask".equals(m.getName())) {
                continue;
            }

            Class<?>[] paramTypes = m.getParameterTypes();
            // In each executeReadOnlyTask overload, the first parameter whose type name contains
            // Task or task is taken as the task type. The inner breaks stop at that parameter.
            for (int i = 0; i < paramTypes.length; i++) {
                Class<?> paramType = paramTypes[i];
                String paramName = paramType.getName();

                if (paramName.contains("Task") || paramName.contains("task")) {
                    // needsNamespaceParam is true only when the task is not the first parameter
                    // and the first parameter's type name contains Namespace. For example,
                    // (IBmNamespace, IBmTask) gives true and (IBmPlatformTask) gives false.
                    ExecuteMethodInfo info = new ExecuteMethodInfo();
                    info.method = m;
                    info.taskClass = paramType;
                    // Check if namespace is first param
                    info.needsNamespaceParam = paramTypes.length >= 2 && i > 0 &&
                        paramTypes[0].getName().contains("Namespace");

                    // Prefer IBmPlatformTask (single parameter)
                    if (paramName.contains("IBmPlatformTask") && paramTypes.length == 1) {
                        // A one-parameter overload whose task type contains IBmPlatformTask wins
                        // over any fallback. Its break leaves only the parameter loop, so later
                        // methods are still scanned, and a later preferred match would replace
                        // this one.
                        platformTaskInfo = info;
                        LOG.debug("[BM] Found preferred IBmPlatformTask method");
                        break;
                    }

                    // Keep first fallback found
                    if (fallbackInfo == null) {
                        // The fallback keeps the first task-taking overload in getMethods order
                        // and is used only when no preferred overload appears.
                        fallbackInfo = info;
                        LOG.debug("[BM] Found fallback task method: %s", paramName);
                    }
                    break;
                }
            }
        }

        ExecuteMethodInfo result = platformTaskInfo != null ? platformTaskInfo : fallbackInfo;
        if (result != null) {
            cachedExecuteMethodInfo = result;
            LOG.debug("[BM] Cached executeReadOnlyTask method: taskClass=%s, needsNamespace=%s",
                result.taskClass.getName(), result.needsNamespaceParam);
        }

        return result;
    }

    /**
     * Invokes executeReadOnlyTask with the correct arguments.
     */
    private Object invokeExecuteReadOnlyTask(ExecuteMethodInfo info, Object namespace, Object task) throws Exception {
        LOG.debug("[BM] Invoking executeReadOnlyTask with %d args, needsNamespace=%s",
            info.method.getParameterCount(), info.needsNamespaceParam);
        // The stored Method is invoked on the current modelManager. A method read from a different
        // class would fail with IllegalArgumentException, which is why dispose clears the cache.
        if (info.needsNamespaceParam) {
            return info.method.invoke(modelManager, namespace, task);
        } else {
            return info.method.invoke(modelManager, task);
        }
    }

    /**
     * Get namespace interface class.
     */
    private Class<?> getNamespaceInterface(Object namespace) {
        // Checks only the interfaces the runtime class declares directly, not those of its
        // superclasses, and returns the first whose name contains IBmNamespace; otherwise it
        // returns the class itself.
        for (Class<?> iface : namespace.getClass().getInterfaces()) {
            if (iface.getName().contains("IBmNamespace")) {
                return iface;
            }
        }
        return namespace.getClass();
    }

    /**
     * Execute a list task using executeReadOnlyTask with getTopObjectIterator.
     */
    @SuppressWarnings("unchecked")
    private List<ObjectDetails> executeListTask(Object namespace, Object eClass) throws Exception {
        // Use cached method info
        ExecuteMethodInfo info = findExecuteMethod();
        // Same proxy pattern as the other tasks, but it returns a list of details built inside the
        // transaction.
        if (info == null) {
            LOG.warn("[BM] executeReadOnlyTask method not found");
            return Collections.emptyList();
        }

        // Create dynamic proxy for the task
        Object task = Proxy.newProxyInstance(
            info.taskClass.getClassLoader(),
            new Class<?>[]{info.taskClass},
            (proxy, method, args) -> {
                if ("execute".equals(method.getName())) {
                    // args[0] is IBmTransaction
                    Object transaction = args[0];

                    // Find getTopObjectIterator method
                    Method getTopObjectIterator = null;
                    // getTopObjectIterator is chosen by name and two parameters, and is called
                    // with the namespace and the EClass that getEClass returned.
                    for (Method m : transaction.getClass().getMethods()) {
                        if ("getTopObjectIterator".equals(m.getName()) && m.getParameterCount() == 2) {
                            getTopObjectIterator = m;
                            break;
                        }
                    }
                    if (getTopObjectIterator == null) {
                        LOG.warn("[BM] getTopObjectIterator method not found");
                        return Collections.emptyList();
                    }

                    // Details are copied while the iterator is open inside the transaction, so the
                    // returned list holds only plain ObjectDetails. The whole kind is read with no
                    // limit.
                    Iterator<Object> it = (Iterator<Object>) getTopObjectIterator.invoke(transaction, namespace, eClass);

                    List<ObjectDetails> details = new ArrayList<>();
                    while (it.hasNext()) {
                        Object obj = it.next();
                        details.add(extractDetails(obj));
                    }
                    return details;
                }
                return Collections.emptyList();
            }
        );

        // The unchecked cast expects the task's List to come back from executeReadOnlyTask; null
        // becomes an empty list.
        List<ObjectDetails> result = (List<ObjectDetails>) invokeExecuteReadOnlyTask(info, namespace, task);
        return result != null ? result : Collections.emptyList();
    }

    /**
     * Gets EClass from Literals for the given Kind.
     */
    private Object getEClass(MetadataKind kind) {
        // Reads the public field named after the kind's enum constant from the Literals object;
        // for example, a constant CATALOG reads the field CATALOG. getField also finds public
        // fields declared on interfaces that the Literals class implements.
        if (mdClassPackageLiterals == null) {
            return null;
        }

        String fieldName = getEClassFieldName(kind);
        if (fieldName == null) {
            return null;
        }

        try {
            return mdClassPackageLiterals.getClass().getField(fieldName).get(mdClassPackageLiterals);
        } catch (Exception e) {
            LOG.debug("EClass field not found: %s", fieldName);
            return null;
        }
    }

    /**
     * Converts MetadataKind to Literals field name.
     */
    private String getEClassFieldName(MetadataKind kind) {
        // Relies on enum constant names matching Literals field names exactly; a kind with no such
        // field makes getEClass return null.
        return kind.name();
    }

    /**
     * Extracts details from a metadata object via reflection.
     */
    private ObjectDetails extractDetails(Object mdObject) {
        // Never returns null. Any failure is logged, and the partly filled object is returned with
        // its list fields left as their empty defaults.
        ObjectDetails details = new ObjectDetails();

        try {
            details.name = invokeMethod(mdObject, "getName");

            // fqn joins the EClass name and the object name with a dot; for example, EClass
            // Catalog and name Products give Catalog.Products. Without an eClass, fqn and kind
            // stay null.
            Object eClass = invokeMethod(mdObject, "eClass");
            if (eClass != null) {
                String eClassName = invokeMethod(eClass, "getName");
                details.fqn = eClassName + "." + details.name;
                details.kind = MetadataKind.fromFqn(details.fqn);
            }

            // Synonym via getSynonym().values()
            details.synonym = extractSynonym(mdObject);

            // BasicDbObject - Catalog, Document, etc.
            if (isInstanceOf(mdObject, "com._1c.g5.v8.dt.metadata.mdclass.BasicDbObject")) {
                // Type checks compare fully qualified names across the whole class and interface
                // hierarchy, so no model class needs to be loadable from here.
                details.attributes = extractFeatureList(mdObject, "getAttributes");
                details.tabularSections = extractTabularSections(mdObject);

                // Catalog specific
                if (isInstanceOf(mdObject, "com._1c.g5.v8.dt.metadata.mdclass.Catalog")) {
                    // Values are stored as the toString of whatever the getters return; for
                    // example, an int code length of 9 becomes 9 and a boolean becomes true or
                    // false.
                    Object codeLength = invokeMethod(mdObject, "getCodeLength");
                    Object descLength = invokeMethod(mdObject, "getDescriptionLength");
                    Object hierarchical = invokeMethod(mdObject, "isHierarchical");

                    if (codeLength != null) details.properties.put("codeLength", codeLength.toString());
                    if (descLength != null) details.properties.put("descriptionLength", descLength.toString());
                    if (hierarchical != null) details.properties.put("hierarchical", hierarchical.toString());
                }

                // Document specific
                if (isInstanceOf(mdObject, "com._1c.g5.v8.dt.metadata.mdclass.Document")) {
                    Object numberLength = invokeMethod(mdObject, "getNumberLength");
                    if (numberLength != null) details.properties.put("numberLength", numberLength.toString());
                }
            }

            // BasicRegister - Information/Accumulation Registers
            if (isInstanceOf(mdObject, "com._1c.g5.v8.dt.metadata.mdclass.BasicRegister")) {
                // Dimensions and resources replace the default empty lists only for register
                // types; other objects keep them empty.
                details.dimensions = extractFeatureList(mdObject, "getDimensions");
                details.resources = extractFeatureList(mdObject, "getResources");

                // InformationRegister specific
                if (isInstanceOf(mdObject, "com._1c.g5.v8.dt.metadata.mdclass.InformationRegister")) {
                    // Periodicity is recorded through the getName of the returned value, not its
                    // toString.
                    Object periodicity = invokeMethod(mdObject, "getInformationRegisterPeriodicity");
                    if (periodicity != null) {
                        Object periodicityName = invokeMethod(periodicity, "getName");
                        if (periodicityName != null) {
                            details.properties.put("periodicity", periodicityName.toString());
                        }
                    }
                }
            }

        } catch (Exception e) {
            LOG.debug("Error extracting details: %s", e.getMessage());
        }

        return details;
    }

    /**
     * Extracts synonym from metadata object via getSynonym().
     */
    private String extractSynonym(Object mdObject) {
        try {
            // Tries three shapes in order and returns the first text found: values() of a map-like
            // synonym, then iteration over its entries, then getContent() as a list of items with
            // their own getContent. Which language's text wins depends on the first element each
            // shape yields; null means none of them produced text.
            Object synonym = invokeMethod(mdObject, "getSynonym");
            if (synonym == null) {
                return null;
            }

            // Try values() method
            Object values = invokeMethodSilent(synonym, "values");
            // The pattern-matching instanceof also rejects a null values result.
            if (values instanceof Collection<?> coll && !coll.isEmpty()) {
                Object first = coll.iterator().next();
                if (first != null) {
                    return first.toString();
                }
            }

            // Try iterator over EMap entries
            if (synonym instanceof Iterable<?> iterable) {
                // For each entry it tries getContent, then getValue, then toString unless the
                // string contains @, the marker of Object's default toString. The first entry that
                // produces any text ends the search.
                for (Object entry : iterable) {
                    // Try getContent() for EMap.Entry
                    Object content = invokeMethodSilent(entry, "getContent");
                    if (content != null) {
                        return content.toString();
                    }

                    Object value = invokeMethodSilent(entry, "getValue");
                    if (value != null) {
                        return value.toString();
                    }

                    String str = entry.toString();
                    if (str != null && !str.isEmpty() && !str.contains("@")) {
                        return str;
                    }
                }
            }

            // Try getContent() - may return List<Value>
            Object content = invokeMethodSilent(synonym, "getContent");
            // Only the first list element is consulted, through its own getContent.
            if (content instanceof List<?> list && !list.isEmpty()) {
                Object first = list.get(0);
                Object langContent = invokeMethodSilent(first, "getContent");
                if (langContent != null) {
                    return langContent.toString();
                }
            }

        } catch (Exception e) {
            // Silent failure for synonym extraction
        }
        return null;
    }

    /**
     * Calls method without logging errors.
     */
    @SuppressWarnings("unchecked")
    private <T> T invokeMethodSilent(Object obj, String methodName) {
        // Same as invokeMethod but without the debug log, for probes of shapes the object may not
        // have. Only public no-argument methods are found, and the unchecked cast means a wrong T
        // shows up at the caller's assignment.
        if (obj == null) {
            return null;
        }
        try {
            Method method = obj.getClass().getMethod(methodName);
            return (T) method.invoke(obj);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extracts feature list (attributes/dimensions/resources).
     */
    private List<FeatureInfo> extractFeatureList(Object mdObject, String methodName) {
        // Each element becomes a FeatureInfo with a name and a synonym. A non-List result gives an
        // empty list, and an exception mid-loop keeps the entries added so far.
        List<FeatureInfo> result = new ArrayList<>();
        try {
            Object list = invokeMethod(mdObject, methodName);
            if (list instanceof List<?> features) {
                for (Object feature : features) {
                    FeatureInfo info = new FeatureInfo();
                    info.name = invokeMethod(feature, "getName");
                    info.synonym = extractSynonym(feature);
                    result.add(info);
                }
            }
        } catch (Exception e) {
            LOG.debug("Error extracting features via %s: %s", methodName, e.getMessage());
        }
        return result;
    }

    /**
     * Extracts tabular sections.
     */
    private List<TabularSectionInfo> extractTabularSections(Object mdObject) {
        // Each section's own attributes are read through the same getAttributes path that is used
        // for the parent object.
        List<TabularSectionInfo> result = new ArrayList<>();
        try {
            Object list = invokeMethod(mdObject, "getTabularSections");
            if (list instanceof List<?> sections) {
                for (Object section : sections) {
                    TabularSectionInfo info = new TabularSectionInfo();
                    info.name = invokeMethod(section, "getName");
                    info.synonym = extractSynonym(section);
                    info.attributes = extractFeatureList(section, "getAttributes");
                    result.add(info);
                }
            }
        } catch (Exception e) {
            LOG.debug("Error extracting tabular sections: %s", e.getMessage());
        }
        return result;
    }

    /**
     * Calls method via reflection, returns null on error.
     */
    @SuppressWarnings("unchecked")
    private <T> T invokeMethod(Object obj, String methodName) {
        // Errors become null plus a debug line, so callers cannot tell a failed call from a
        // genuine null return. The generic return lets callers assign the result directly, but the
        // cast is unchecked, so a mismatched type throws at the caller's assignment.
        if (obj == null) {
            return null;
        }
        try {
            Method method = obj.getClass().getMethod(methodName);
            return (T) method.invoke(obj);
        } catch (Exception e) {
            LOG.debug("Method invocation failed: %s.%s - %s",
                obj.getClass().getName(), methodName, e.getMessage());
            return null;
        }
    }

    /**
     * Checks if object is instance of class or interface by name.
     */
    private boolean isInstanceOf(Object obj, String className) {
        // A null object is never an instance of anything; otherwise the check walks the runtime
        // class by name.
        if (obj == null) {
            return false;
        }
        return isAssignableFrom(obj.getClass(), className);
    }

    /**
     * Checks if class or its interfaces/superclasses assignable to target class name.
     */
    private boolean isAssignableFrom(Class<?> clazz, String targetClassName) {
        // Walks the class, its interfaces recursively, and then its superclass chain, comparing
        // names only, so types match without the target being loaded here. Recursion ends when
        // getSuperclass returns null, as it does for Object and for interfaces.
        if (clazz == null) {
            return false;
        }
        if (clazz.getName().equals(targetClassName)) {
            return true;
        }
        // Check interfaces
        for (Class<?> iface : clazz.getInterfaces()) {
            // The direct name test lets a direct interface match return without a recursive call.
            if (iface.getName().equals(targetClassName) ||
                isAssignableFrom(iface, targetClassName)) {
                return true;
            }
        }
        // Check superclass
        return isAssignableFrom(clazz.getSuperclass(), targetClassName);
    }

    // =====================================================
    // Data Structures
    // =====================================================

    /**
     * Detailed metadata object information.
     */
    public static class ObjectDetails {
        /** Object name */
        public String name;

        /** Fully qualified name (e.g., "Catalog.Товары") */
        public String fqn;

        /** Object synonym */
        public String synonym;

        /** Object kind */
        public MetadataKind kind;

        /** Attributes (for catalogs, documents, etc.) */
        public List<FeatureInfo> attributes = new ArrayList<>();

        /** Tabular sections (for catalogs, documents) */
        public List<TabularSectionInfo> tabularSections = new ArrayList<>();

        /** Dimensions (for registers) */
        public List<FeatureInfo> dimensions = new ArrayList<>();

        /** Resources (for registers) */
        public List<FeatureInfo> resources = new ArrayList<>();

        /** Additional properties (e.g., codeLength, hierarchical) */
        public Map<String, String> properties = new HashMap<>();

        /**
         * Converts to Markdown representation.
         */
        public String toMarkdown() {
            // Builds a level-two heading from fqn, followed by sections that appear only when
            // non-empty; a null fqn renders as the word null.
            StringBuilder sb = new StringBuilder();
            sb.append("## ").append(fqn).append("\n\n");

            // An empty synonym is skipped just like a null one.
            if (synonym != null && !synonym.isEmpty()) {
                sb.append("**Синоним:** ").append(synonym).append("\n\n");
            }

            // Properties
            if (!properties.isEmpty()) {
                sb.append("### Свойства\n\n");
                // Property order follows HashMap iteration, so it is not fixed between runs.
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    sb.append("- **").append(entry.getKey()).append(":** ")
                        .append(entry.getValue()).append("\n");
                }
                sb.append("\n");
            }

            // Attributes
            if (!attributes.isEmpty()) {
                // Section headings carry the item count; for example, three attributes give a
                // heading ending in (3).
                sb.append("### Реквизиты (").append(attributes.size()).append(")\n\n");
                for (FeatureInfo attr : attributes) {
                    sb.append("- **").append(attr.name).append("**");
                    // The synonym goes after an em dash only when it is non-null, so an empty
                    // synonym still adds the dash.
                    if (attr.synonym != null) {
                        sb.append(" — ").append(attr.synonym);
                    }
                    sb.append("\n");
                }
                sb.append("\n");
            }

            // Tabular sections
            if (!tabularSections.isEmpty()) {
                sb.append("### Табличные части (").append(tabularSections.size()).append(")\n\n");
                for (TabularSectionInfo ts : tabularSections) {
                    // Tabular sections get level-four headings with their attributes as indented
                    // items. Names here are not bold, unlike the top-level lists.
                    sb.append("#### ").append(ts.name);
                    if (ts.synonym != null) {
                        sb.append(" — ").append(ts.synonym);
                    }
                    sb.append("\n");
                    for (FeatureInfo attr : ts.attributes) {
                        sb.append("  - ").append(attr.name);
                        if (attr.synonym != null) {
                            sb.append(" — ").append(attr.synonym);
                        }
                        sb.append("\n");
                    }
                }
                sb.append("\n");
            }

            // Dimensions
            if (!dimensions.isEmpty()) {
                sb.append("### Измерения (").append(dimensions.size()).append(")\n\n");
                for (FeatureInfo dim : dimensions) {
                    sb.append("- **").append(dim.name).append("**");
                    if (dim.synonym != null) {
                        sb.append(" — ").append(dim.synonym);
                    }
                    sb.append("\n");
                }
                sb.append("\n");
            }

            // Resources
            if (!resources.isEmpty()) {
                // Unlike the earlier sections, no blank line follows the resources list, so the
                // string ends right after its last item.
                sb.append("### Ресурсы (").append(resources.size()).append(")\n\n");
                for (FeatureInfo res : resources) {
                    sb.append("- **").append(res.name).append("**");
                    if (res.synonym != null) {
                        sb.append(" — ").append(res.synonym);
                    }
                    sb.append("\n");
                }
            }

            return sb.toString();
        }
    }

    /**
     * Feature/attribute information.
     */
    public static class FeatureInfo {
        /** Feature name */
        public String name;

        /** Feature synonym */
        public String synonym;
    }

    /**
     * Tabular section information.
     */
    public static class TabularSectionInfo {
        /** Section name */
        public String name;

        /** Section synonym */
        public String synonym;

        /** Section attributes */
        public List<FeatureInfo> attributes = new ArrayList<>();
    }
}

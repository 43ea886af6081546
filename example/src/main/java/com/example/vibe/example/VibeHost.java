package com.example.vibe.example;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Host example: does the part of the IDE that loads this plug-in, and no more. It starts an
 * Eclipse runtime in Equinox with the plug-in bundle and the EDT stand-in, opens a 1C project
 * folder in a fresh workspace and calls one of the agent's tools by name with JSON arguments,
 * printing the tool's text.
 *
 * <p>The bundles live in their own class loaders, so everything inside the framework is reached
 * through reflection and {@code java.*} types only.
 */
public final class VibeHost {

    private static final String USAGE = "usage: vibe <project folder> <tool> [json arguments]\n"
            + "       vibe models";

    /** The agent's tool table: the plug-in's tools, each found by its getName(). */
    private static final String[] TOOLS = {
        "com.example.vibe.core.tools.ShellTool",
        "com.example.vibe.core.tools.metadata.ListMetadataTool",
        "com.example.vibe.core.tools.metadata.GetMetadataTool",
        "com.example.vibe.core.tools.metadata.OpenModuleTool",
        "com.example.vibe.core.tools.metadata.MetadataReferencesTool",
        "com.example.vibe.core.tools.metadata.CreateMetadataTool",
        "com.example.vibe.core.tools.metadata.AddAttributeTool",
        "com.example.vibe.core.tools.metadata.AddTabularSectionTool",
        "com.example.vibe.core.tools.metadata.AddDimensionTool",
        "com.example.vibe.core.tools.metadata.AddResourceTool",
        "com.example.vibe.core.tools.metadata.AddEnumValueTool",
        "com.example.vibe.core.tools.metadata.AddFormTool",
        "com.example.vibe.core.tools.metadata.ModifySubsystemTool",
    };

    private static Path workspace;
    private static Bundle core;

    private VibeHost() {
    }

    /** What a tool answered. */
    public record Result(boolean success, String text) {
    }

    public static void main(String[] args) throws Exception {
        // "models" must be the only argument; every other run needs a project folder and a tool
        // name, and the JSON arguments default to an empty object.
        boolean models = args.length == 1 && "models".equals(args[0]);
        if (!models && args.length < 2) {
            System.err.println(USAGE);
            // Exit code 2 marks a usage error, apart from 1 for a run that failed.
            System.exit(2);
        }
        boolean success = false;
        try {
            start();
            if (models) {
                models().forEach(System.out::println);
                success = true;
            } else {
                openProject(Path.of(args[0]));
                Result result = runTool(args[1], args.length > 2 ? args[2] : "{}");
                System.out.println(result.text());
                success = result.success();
            }
            // Reached only when nothing threw; after an exception the System.exit below ends the
            // framework's threads instead.
            EclipseStarter.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (workspace != null) {
                try (Stream<Path> files = Files.walk(workspace)) {
                    // Reverse order deletes each file before its parent directory, since
                    // File.delete removes only empty directories; the configuration area goes with
                    // it.
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            // The framework's threads would keep a failed run alive.
            System.exit(success ? 0 : 1);
        }
    }

    /**
     * Starts the framework with a new workspace, installs every bundle of the build's class path
     * file (but the framework itself), the plug-in and the EDT stand-in, and starts all but
     * fragments. Runs once per JVM.
     */
    public static synchronized void start() throws Exception {
        // core doubles as the started flag, so a second call returns at once.
        if (core != null) {
            return;
        }
        Path home = Path.of(System.getProperty("vibe.home", ".")).toAbsolutePath();
        // A fresh folder per run holds both the instance and the configuration area, so no state
        // carries over between runs.
        workspace = Files.createTempDirectory("vibe-workspace");
        Map<String, String> properties = new HashMap<>();
        properties.put("osgi.instance.area", workspace.toUri().toString());
        properties.put("osgi.configuration.area", workspace.resolve(".configuration").toUri().toString());
        // No application is launched, and the framework stays up after startup returns so its
        // bundles can be called from here.
        properties.put("eclipse.ignoreApp", "true");
        properties.put("osgi.noShutdown", "true");
        String customization = System.getProperty("eclipse.pluginCustomization");
        if (customization != null) {
            properties.put("eclipse.pluginCustomization", customization);
        }
        EclipseStarter.setInitialProperties(properties);
        BundleContext context = EclipseStarter.startup(new String[0], null);

        List<Bundle> bundles = new ArrayList<>();
        // The file is one line of jar paths; trim keeps the trailing newline out of the last one.
        // The framework jar is skipped because it already runs as the system bundle.
        for (String jar : Files.readString(home.resolve("target/classpath.txt")).trim().split(File.pathSeparator)) {
            if (!Path.of(jar).getFileName().toString().startsWith("org.eclipse.osgi-")) {
                bundles.add(context.installBundle(Path.of(jar).toUri().toString()));
            }
        }
        // Kept so coreClass can load classes through the plug-in's class loader.
        core = context.installBundle(home.resolve("target/vibe-core.jar").toUri().toString());
        bundles.add(core);
        bundles.add(context.installBundle(home.resolve("target/vibe-core-edt-bm.jar").toUri().toString()));
        // Declarative Services first: the workspace needs the content type manager, a DS component.
        bundles.sort(Comparator.comparing(bundle -> !"org.apache.felix.scr".equals(bundle.getSymbolicName())));
        for (Bundle bundle : bundles) {
            // Fragments cannot be started; they attach to their host.
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                bundle.start();
            }
        }
    }

    /**
     * Opens the folder as the workspace's project, named after the folder, as the IDE has it
     * open. Projects opened before are closed out of the workspace; their files stay.
     */
    public static void openProject(Path folder) throws Exception {
        // This local is the resources workspace, not the temporary folder field of the same name.
        Object workspace = coreClass("org.eclipse.core.resources.ResourcesPlugin").getMethod("getWorkspace").invoke(null);
        Object root = invoke(workspace, "getRoot");
        for (Object project : (Object[]) invoke(root, "getProjects")) {
            // Three arguments select IProject.delete(deleteContent, force, monitor), so the
            // content stays on disk.
            invoke(project, "delete", false, true, null);
        }
        String name = folder.getFileName().toString();
        Object description = invoke(workspace, "newProjectDescription", name);
        Object location = coreClass("org.eclipse.core.runtime.Path").getMethod("fromOSString", String.class)
                .invoke(null, folder.toAbsolutePath().toString());
        invoke(description, "setLocation", location);
        Object project = invoke(root, "getProject", name);
        // Two arguments select create(description, monitor), so the location set above is used.
        invoke(project, "create", description, null);
        // The cast passes one null argument; a bare null would be taken as the whole varargs
        // array.
        invoke(project, "open", (Object) null);
    }

    /**
     * Calls the tool named toolName with the JSON object arguments and waits for its result.
     */
    public static Result runTool(String toolName, String arguments) throws Exception {
        // Gson reads JSON numbers in an Object map as Double, so a tool gets 3.0 for 3.
        Map<String, Object> parameters = new Gson().fromJson(arguments, new TypeToken<Map<String, Object>>() { }.getType());
        List<String> names = new ArrayList<>();
        for (String className : TOOLS) {
            // Each tool is built just to read its name; the names passed over make up the reply
            // when none matches.
            Object tool = coreClass(className).getConstructor().newInstance();
            String name = (String) invoke(tool, "getName");
            if (name.equals(toolName)) {
                // get() blocks until the tool finishes; a failed future throws ExecutionException,
                // which main prints.
                Object result = ((CompletableFuture<?>) invoke(tool, "execute", parameters)).get();
                return new Result((Boolean) invoke(result, "isSuccess"), (String) invoke(result, "getContent"));
            }
            names.add(name);
        }
        return new Result(false, "Unknown tool " + toolName + "; tools: " + String.join(", ", names));
    }

    /**
     * Fetches the model list through the plug-in's ModelService: one "id, tab, display name" line
     * a model.
     */
    public static List<String> models() throws Exception {
        Object service = coreClass("com.example.vibe.core.provider.ModelService").getMethod("getInstance").invoke(null);
        List<String> lines = new ArrayList<>();
        for (Object model : (List<?>) ((CompletableFuture<?>) invoke(service, "fetchModels")).get()) {
            lines.add(invoke(model, "getId") + "\t" + invoke(model, "getDisplayName"));
        }
        return lines;
    }

    /**
     * Loads a class as the plug-in bundle sees it.
     */
    public static Class<?> coreClass(String name) throws ClassNotFoundException {
        return core.loadClass(name);
    }

    /**
     * Calls the public method of that name and argument count on target.
     */
    public static Object invoke(Object target, String name, Object... args) throws Exception {
        // The first public method with that name and argument count wins; argument types are not
        // compared, so same-count overloads cannot be told apart.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // Needed when the public method is declared on a non-public class, which
                // reflection would otherwise refuse.
                method.trySetAccessible();
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }
}

/*
 * Runs a shell command requested by the LLM agent through the platform shell and reports the
 * outcome as Markdown text. execute rejects a missing or blocked command, caps the timeout and
 * resolves the working directory against the Eclipse workspace. It then calls executeCommand,
 * which picks the shell, starts the process, collects merged stdout/stderr on a reader thread and
 * waits. On timeout the process tree is killed and partial output is returned; otherwise the exit
 * code decides success or failure. IS_WINDOWS is read once at class load and selects the shell,
 * the output charset, the extra blocked patterns and the kill strategy.
 */
package com.example.vibe.core.tools;

import com.example.vibe.core.logging.LogSanitizer;
import com.example.vibe.core.logging.VibeLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Tool for executing shell commands.
 * Cross-platform: PowerShell/cmd on Windows, $SHELL (bash by default) on Unix.
 */
public class ShellTool implements ITool {
    
    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(ShellTool.class);
    
    /**
     * The property names here are the same keys execute reads from the parameter map: command,
     * working_directory and timeout_seconds.
     */
    private static final String SCHEMA = """
            {
                "type": "object",
                "properties": {
                    "command": {
                        "type": "string",
                        "description": "Shell command to execute"
                    },
                    "working_directory": {
                        "type": "string",
                        "description": "Working directory (workspace-relative path or project name, optional)"
                    },
                    "timeout_seconds": {
                        "type": "integer",
                        "description": "Timeout in seconds (default: 60, max: 300)"
                    }
                },
                "required": ["command"]
            }
            """;
    
    private static final int DEFAULT_TIMEOUT_SECONDS = 60;
    private static final int MAX_TIMEOUT_SECONDS = 300;
    /**
     * Limits both what the reader thread keeps and what truncateOutput returns, so one noisy
     * command cannot grow the result without limit.
     */
    private static final int MAX_OUTPUT_CHARS = 50000;
    /**
     * Computed once from the os.name property, so every platform branch in this class agrees for
     * the life of the JVM.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");
    
    @Override
    public String getName() {
        return "shell";
    }
    
    @Override
    public String getDescription() {
        return "Выполняет shell команду. На Windows использует PowerShell или cmd, " +
               "на Unix - bash. Рабочая директория по умолчанию - корень workspace.";
    }
    
    @Override
    public String getParameterSchema() {
        return SCHEMA;
    }
    
    /**
     * Paired with isDestructive below: callers of this tool see both flags set to true, so the
     * tool is marked as needing user confirmation before it runs.
     */
    @Override
    public boolean requiresConfirmation() {
        return true;
    }
    
    @Override
    public boolean isDestructive() {
        return true;
    }
    
    @Override
    public CompletableFuture<ToolResult> execute(Map<String, Object> parameters) {
        // supplyAsync without an executor runs on the common ForkJoinPool, and the work blocks
        // that thread for up to the timeout while the process runs.
        return CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            String command = (String) parameters.get("command");
            if (command == null || command.isEmpty()) {
                LOG.warn("shell: отсутствует параметр command");
                // A null or empty command fails fast, before the block-list check or any process
                // is started.
                return ToolResult.failure("Параметр command обязателен");
            }
            
            // Check for dangerous commands
            String dangerCheck = checkDangerousCommand(command);
            if (dangerCheck != null) {
                // Only the first 100 characters of the command are logged, next to the pattern
                // that matched.
                LOG.warn("shell: команда заблокирована: %s (pattern: %s)", 
                        LogSanitizer.truncate(command, 100), dangerCheck);
                return ToolResult.failure("Команда заблокирована: " + dangerCheck);
            }
            
            // Get timeout
            int timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
            Object timeoutParam = parameters.get("timeout_seconds");
            // Only numeric values are honoured; for example 600 becomes 300 through Math.min, 12.7
            // becomes 12 through intValue, and the string "30" is not a Number, so the default of
            // 60 stays.
            if (timeoutParam instanceof Number) {
                timeoutSeconds = Math.min(((Number) timeoutParam).intValue(), MAX_TIMEOUT_SECONDS);
            }
            
            // Get working directory
            File workingDir = resolveWorkingDirectory((String) parameters.get("working_directory"));
            
            LOG.info("shell: выполнение команды: %s (timeout=%d сек, cwd=%s)", 
                    LogSanitizer.truncate(command, 200), timeoutSeconds, workingDir.getName());
            
            // Exceptions from starting or waiting on the process are caught here, so the future
            // always completes with a ToolResult instead of completing exceptionally.
            try {
                ToolResult result = executeCommand(command, workingDir, timeoutSeconds);
                long duration = System.currentTimeMillis() - startTime;
                LOG.debug("shell: завершено за %s, success=%b", 
                        LogSanitizer.formatDuration(duration), result.isSuccess());
                return result;
            } catch (Exception e) {
                LOG.error("shell: ошибка выполнения команды: %s", e.getMessage());
                return ToolResult.failure("Ошибка выполнения: " + e.getMessage());
            }
        });
    }
    
    /**
     * Returns success only for exit code 0; any other exit code gives a failure whose message
     * still carries the full report and output.
     */
    private ToolResult executeCommand(String command, File workingDir, int timeoutSeconds) 
            throws IOException, InterruptedException {
        
        String[] shellCommand = getShellCommand(command);
        LOG.debug("shell: shellCommand=%s, workingDir=%s", 
                Arrays.toString(shellCommand), workingDir.getAbsolutePath());
        
        ProcessBuilder pb = new ProcessBuilder(shellCommand);
        pb.directory(workingDir);
        // Merging stderr into stdout lets the single reader thread see both streams in the order
        // the process writes them.
        pb.redirectErrorStream(true);
        
        // Set UTF-8 encoding for Python and other tools
        if (IS_WINDOWS) {
            // These variables are set only for the child process and only on Windows, asking
            // Python to use UTF-8 for its standard streams.
            pb.environment().put("PYTHONIOENCODING", "utf-8");
            pb.environment().put("PYTHONUTF8", "1");
        }
        
        long startTime = System.currentTimeMillis();
        Process process = pb.start();
        
        // Read output in a separate thread
        StringBuffer output = new StringBuffer();
        // The reader keeps consuming lines even after the cap is reached, so the child does not
        // stall on a full pipe; the StringBuffer is shared with the waiting thread, which reads it
        // after the wait.
        Thread outputReader = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), getConsoleCharset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The check runs before appending, so the buffer can overrun the cap by one
                    // line; for example 49,990 chars plus a 30-char line gives 50,021, which
                    // truncateOutput later cuts back to 50,000.
                    if (output.length() < MAX_OUTPUT_CHARS) {
                        output.append(line).append("\n");
                    }
                }
            } catch (IOException e) {
                // Ignore
            }
        });
        outputReader.start();
        
        // Wait with timeout
        boolean completed = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
        // Measures only from process start to the end of the wait, not the time spent checking and
        // resolving arguments in execute.
        long executionTime = System.currentTimeMillis() - startTime;
        
        if (!completed) {
            // On timeout the reader thread is not joined; the partial output is whatever it has
            // appended by this point.
            killProcessTree(process);
            return ToolResult.failure(String.format(
                    "Команда превысила таймаут (%d сек). Частичный вывод:\n%s",
                    timeoutSeconds, truncateOutput(output.toString())));
        }
        
        // After a normal exit, this gives the reader up to one second to take in output still
        // buffered in the pipe before the text is built.
        outputReader.join(1000);
        int exitCode = process.exitValue();
        
        // Build result
        StringBuilder result = new StringBuilder();
        // The report is Markdown with the command, absolute directory, exit code and elapsed
        // milliseconds, followed by the output in a fenced block.
        result.append("**Команда:** `").append(command).append("`\n");
        result.append("**Рабочая директория:** `").append(workingDir.getAbsolutePath()).append("`\n");
        result.append("**Код завершения:** ").append(exitCode).append("\n");
        result.append("**Время выполнения:** ").append(executionTime).append(" мс\n\n");
        
        String outputStr = truncateOutput(output.toString());
        // With no output at all, a placeholder line is added instead of an empty code block.
        if (!outputStr.isEmpty()) {
            result.append("**Вывод:**\n```\n").append(outputStr).append("\n```");
        } else {
            result.append("*(нет вывода)*");
        }
        
        if (exitCode == 0) {
            return ToolResult.success(result.toString(), ToolResult.ToolResultType.TEXT);
        } else {
            return ToolResult.failure(result.toString());
        }
    }
    
    /**
     * Builds the argv for ProcessBuilder so the whole command string reaches the shell as one
     * argument; for example on Unix with SHELL=/bin/zsh, "ls -la" becomes [/bin/zsh, -c, ls -la].
     */
    private String[] getShellCommand(String command) {
        if (IS_WINDOWS) {
            // Try PowerShell first, fallback to cmd
            if (isPowerShellAvailable()) {
                // NoProfile and NonInteractive keep user profile scripts and prompts from
                // affecting the run, and Bypass sets the execution policy for this process only.
                return new String[]{
                    "powershell.exe", 
                    "-NoProfile", 
                    "-NonInteractive",
                    "-ExecutionPolicy", "Bypass",
                    "-Command", 
                    command
                };
            } else {
                return new String[]{"cmd.exe", "/c", command};
            }
        } else {
            String shell = System.getenv("SHELL");
            if (shell == null || shell.isEmpty()) {
                shell = "/bin/bash";
            }
            return new String[]{shell, "-c", command};
        }
    }
    
    /**
     * Starts a short-lived powershell process that just exits with 0, waits up to five seconds,
     * and treats a launch failure, a timeout or a non-zero exit as not available; on Windows this
     * probe runs once per command.
     */
    private boolean isPowerShellAvailable() {
        try {
            Process p = new ProcessBuilder("powershell.exe", "-NoProfile", "-Command", "exit 0")
                    .redirectErrorStream(true)
                    .start();
            return p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * On Windows the order is the sun.jnu.encoding property, then windows-1251, then UTF-8;
     * Charset.forName throws for unknown or unsupported names, which moves to the next choice.
     * Other systems always use UTF-8.
     */
    private Charset getConsoleCharset() {
        if (IS_WINDOWS) {
            String encoding = System.getProperty("sun.jnu.encoding");
            if (encoding != null) {
                try {
                    return Charset.forName(encoding);
                } catch (Exception e) {
                    // Fallback
                }
            }
            // Try a common Windows encoding
            try {
                return Charset.forName("windows-1251");
            } catch (Exception e) {
                return StandardCharsets.UTF_8;
            }
        }
        return StandardCharsets.UTF_8;
    }
    
    /**
     * Returns the first matching pattern or null; matching is a case-insensitive substring test,
     * so "sudo Reboot now" returns "reboot". HashSet order is unspecified, so when several
     * patterns match, which one is reported is not fixed.
     */
    private String checkDangerousCommand(String command) {
        String lower = command.toLowerCase();
        
        // Common dangerous patterns
        Set<String> dangerousPatterns = getDangerousPatterns();
        
        for (String pattern : dangerousPatterns) {
            if (lower.contains(pattern)) {
                return pattern;
            }
        }
        
        // Check for fork bombs and similar
        if (lower.contains(":(){ :|:&}") || lower.contains("fork")) {
            return "потенциальная fork-бомба";
        }
        
        return null;
    }
    
    /**
     * A new set is built on each call; the Windows entries are added only when IS_WINDOWS is true.
     */
    private Set<String> getDangerousPatterns() {
        Set<String> patterns = new HashSet<>(Arrays.asList(
            // Root deletion
            "rm -rf /",
            "rm -rf /*",
            "> /dev/sda",
            "mkfs",
            "dd if=",
            // System shutdown
            "shutdown",
            "reboot", 
            "halt",
            "init 0",
            "init 6"
        ));
        
        if (IS_WINDOWS) {
            patterns.addAll(Arrays.asList(
                "format c:",
                "rd /s /q c:",
                "del /f /s /q c:",
                "reg delete",
                "bcdedit"
            ));
        }
        
        return patterns;
    }
    
    /**
     * Resolution order is empty or null path gives the workspace root, then a project with this
     * name that has a location, then an existing directory relative to the workspace root, and
     * otherwise the workspace root again; for example "src/main" resolves under the root only if
     * that directory exists.
     */
    private File resolveWorkingDirectory(String path) {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        
        if (path == null || path.isEmpty()) {
            return new File(root.getLocation().toOSString());
        }
        
        // Check if it's a project name
        IProject project = root.getProject(path);
        if (project.exists() && project.getLocation() != null) {
            return new File(project.getLocation().toOSString());
        }
        
        // Relative path
        File resolved = new File(root.getLocation().toOSString(), path);
        if (resolved.exists() && resolved.isDirectory()) {
            return resolved;
        }
        
        // Fallback to workspace root
        return new File(root.getLocation().toOSString());
    }
    
    /**
     * For example an 80,000-char output keeps its first 50,000 characters, and a note stating the
     * limit is added after them.
     */
    private String truncateOutput(String output) {
        if (output.length() > MAX_OUTPUT_CHARS) {
            return output.substring(0, MAX_OUTPUT_CHARS) + 
                   "\n\n... (вывод обрезан, превышен лимит " + MAX_OUTPUT_CHARS + " символов)";
        }
        return output;
    }
    
    /**
     * On Windows, taskkill with /T ends the whole tree rooted at the shell's PID. On Unix, the
     * descendants are destroyed before the shell, while they can still be found through it. If
     * exec throws, only the shell process is destroyed.
     */
    private void killProcessTree(Process process) {
        try {
            if (IS_WINDOWS) {
                // On Windows, use taskkill to kill process tree
                long pid = process.pid();
                Runtime.getRuntime().exec("taskkill /F /T /PID " + pid);
            } else {
                // On Unix, kill the shell's descendants, then the shell itself
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
        } catch (Exception e) {
            // Fallback: just destroy the process
            process.destroyForcibly();
        }
    }
}

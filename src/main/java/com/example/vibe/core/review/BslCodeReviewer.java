/*
 * Runs code review over source text: review passes the code and path to a BslSilentFailureHunter,
 * collects the issues it returns and wraps them with the elapsed wall-clock milliseconds in a
 * BslReviewResult. reviewAndFilter, hasCriticalIssues and generateReport each call review afresh
 * and return one view of its result, so asking for two views of the same file analyzes the code
 * twice. reviewMultiple reviews files in list order, and summarizeMultiple turns those results
 * into a Markdown summary in Russian.
 */
package com.example.vibe.core.review;

import com.example.vibe.core.logging.VibeLogger;

import java.util.ArrayList;
import java.util.List;

public class BslCodeReviewer {

    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(BslCodeReviewer.class);

    /**
     * Created once per reviewer and reused for every review call, including each file handled by
     * reviewMultiple.
     */
    private final BslSilentFailureHunter silentFailureHunter;

    public BslCodeReviewer() {
        this.silentFailureHunter = new BslSilentFailureHunter();
    }

    public BslReviewResult review(String code, String filePath) {
        long startTime = System.currentTimeMillis();
        List<BslReviewIssue> allIssues = new ArrayList<>();

        // If analyze throws, the error is only logged and nothing is added, so the result carries
        // an empty issue list plus the time spent, the same shape as for code with no findings.
        try {
            List<BslReviewIssue> silentFailures = silentFailureHunter.analyze(code, filePath);
            allIssues.addAll(silentFailures);

            LOG.debug("Reviewed %s: found %d issues (%d reportable)",
                filePath, allIssues.size(), allIssues.stream().filter(BslReviewIssue::shouldReport).count());

        } catch (Exception e) {
            LOG.error("Error reviewing %s: %s", filePath, e.getMessage());
        }

        long elapsed = System.currentTimeMillis() - startTime;
        return new BslReviewResult(filePath, allIssues, elapsed);
    }

    public List<BslReviewIssue> reviewAndFilter(String code, String filePath) {
        BslReviewResult result = review(code, filePath);
        return result.getReportableIssues();
    }

    public boolean hasCriticalIssues(String code, String filePath) {
        BslReviewResult result = review(code, filePath);
        return result.hasCriticalIssues();
    }

    public String generateReport(String code, String filePath) {
        BslReviewResult result = review(code, filePath);
        return result.toReport();
    }

    public List<BslReviewResult> reviewMultiple(List<FileContent> files) {
        List<BslReviewResult> results = new ArrayList<>();
        for (FileContent file : files) {
            results.add(review(file.code(), file.path()));
        }
        return results;
    }

    /**
     * The issue totals count only reportable issues, while the critical figure sums isCritical
     * separately. Example: results A (two reportable, one of them critical) and B (none) give 2
     * files, 1 with issues, 2 issues and 1 critical, and the details list only A. An empty list
     * gives all zeros and the success line.
     */
    public static String summarizeMultiple(List<BslReviewResult> results) {
        int totalFiles = results.size();
        int filesWithIssues = (int) results.stream().filter(BslReviewResult::hasReportableIssues).count();
        int totalIssues = results.stream().mapToInt(BslReviewResult::getReportableCount).sum();
        int criticalIssues = results.stream().mapToInt(BslReviewResult::getCriticalCount).sum();

        StringBuilder sb = new StringBuilder();
        sb.append("## Итоги проверки кода\n\n");
        sb.append(String.format("- **Проверено файлов:** %d\n", totalFiles));
        sb.append(String.format("- **Файлов с проблемами:** %d\n", filesWithIssues));
        sb.append(String.format("- **Всего проблем:** %d\n", totalIssues));
        
        if (criticalIssues > 0) {
            sb.append(String.format("- **🔴 Критических:** %d\n", criticalIssues));
        }

        if (totalIssues != 0) {
            sb.append("\n### Детали по файлам\n\n");
            for (BslReviewResult result : results) {
                if (result.hasReportableIssues()) {
                    sb.append(String.format("- **%s**: %s\n", result.getFilePath(), result.getSummary()));
                }
            }
        } else {
            sb.append("\n✅ Код соответствует стандартам качества.\n");
        }

        return sb.toString();
    }

    public record FileContent(String path, String code) {}
}

/*
 * Holds the issues found in one file together with the analysis time and answers queries about
 * them. Each query streams over a private copy of the issue list, so counts and filtered lists are
 * recomputed on every call and follow the confidence thresholds in BslReviewIssue. getSummary
 * gives a one-line status, and toReport builds a Markdown report that lists reportable issues
 * split into critical ones and warnings, each formatted by appendIssue.
 */
package com.example.vibe.core.review;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class BslReviewResult {

    private final String filePath;
    private final List<BslReviewIssue> allIssues;
    private final long analysisTimeMs;

    public BslReviewResult(String filePath, List<BslReviewIssue> issues, long analysisTimeMs) {
        this.filePath = filePath;
        // Copies the caller's list, so later changes to it do not alter this result. getAllIssues
        // likewise hands out a copy.
        this.allIssues = new ArrayList<>(issues);
        this.analysisTimeMs = analysisTimeMs;
    }

    public List<BslReviewIssue> getAllIssues() {
        return new ArrayList<>(allIssues);
    }

    /**
     * Sorted by confidence, highest first. Issues with equal confidence keep their original order
     * because stream sorting is stable for ordered streams.
     */
    public List<BslReviewIssue> getReportableIssues() {
        return allIssues.stream()
            .filter(BslReviewIssue::shouldReport)
            .sorted(Comparator.comparingInt(BslReviewIssue::getConfidence).reversed())
            .collect(Collectors.toList());
    }

    public List<BslReviewIssue> getCriticalIssues() {
        return allIssues.stream()
            .filter(BslReviewIssue::isCritical)
            .sorted(Comparator.comparingInt(BslReviewIssue::getConfidence).reversed())
            .collect(Collectors.toList());
    }

    public List<BslReviewIssue> getIssuesWithConfidence(int minConfidence) {
        return allIssues.stream()
            .filter(i -> i.getConfidence() >= minConfidence)
            .sorted(Comparator.comparingInt(BslReviewIssue::getConfidence).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Unlike the other filters, this keeps the original order. It matches on the severity stored
     * in each issue, which may have been set explicitly rather than derived from confidence.
     */
    public List<BslReviewIssue> getIssuesBySeverity(IssueSeverity severity) {
        return allIssues.stream()
            .filter(i -> i.getSeverity() == severity)
            .collect(Collectors.toList());
    }

    public boolean hasReportableIssues() {
        return allIssues.stream().anyMatch(BslReviewIssue::shouldReport);
    }

    public boolean hasCriticalIssues() {
        return allIssues.stream().anyMatch(BslReviewIssue::isCritical);
    }

    public int getTotalCount() {
        return allIssues.size();
    }

    public int getReportableCount() {
        return (int) allIssues.stream().filter(BslReviewIssue::shouldReport).count();
    }

    public int getCriticalCount() {
        return (int) allIssues.stream().filter(BslReviewIssue::isCritical).count();
    }

    public String getFilePath() {
        return filePath;
    }

    public long getAnalysisTimeMs() {
        return analysisTimeMs;
    }

    /**
     * The status depends only on the reportable count. Example: three reportable issues, one of
     * them critical, analyzed in 42 ms give a critical-count prefix followed by the total of 3 and
     * the 42 ms.
     */
    public String getSummary() {
        int reportable = getReportableCount();
        int critical = getCriticalCount();
        
        if (reportable == 0) {
            return String.format("✅ Проблем не найдено (проверено за %d мс)", analysisTimeMs);
        }

        StringBuilder sb = new StringBuilder();
        if (critical > 0) {
            sb.append(String.format("🔴 Критических: %d  ", critical));
        }
        sb.append(String.format("⚠️ Всего проблем: %d (проверено за %d мс)", 
            reportable, analysisTimeMs));

        return sb.toString();
    }

    public String toReport() {
        StringBuilder sb = new StringBuilder();

        sb.append("## Результат проверки кода\n\n");
        sb.append("**Файл:** ").append(filePath != null ? filePath : "unknown").append("\n");
        sb.append("**Статус:** ").append(getSummary()).append("\n\n");

        List<BslReviewIssue> reportable = getReportableIssues();
        if (reportable.isEmpty()) {
            sb.append("Проблем, требующих внимания, не обнаружено.\n");
            return sb.toString();
        }

        // Both lists come from the already sorted reportable list, so each reportable issue lands
        // in exactly one section and keeps descending-confidence order within it.
        List<BslReviewIssue> critical = reportable.stream()
            .filter(BslReviewIssue::isCritical)
            .toList();
        
        List<BslReviewIssue> warnings = reportable.stream()
            .filter(i -> !i.isCritical())
            .toList();

        if (!critical.isEmpty()) {
            sb.append("### 🔴 Критические проблемы\n\n");
            for (BslReviewIssue issue : critical) {
                appendIssue(sb, issue);
            }
        }

        if (!warnings.isEmpty()) {
            sb.append("### ⚠️ Предупреждения\n\n");
            for (BslReviewIssue issue : warnings) {
                appendIssue(sb, issue);
            }
        }

        return sb.toString();
    }

    private void appendIssue(StringBuilder sb, BslReviewIssue issue) {
        sb.append("- **").append(issue.getDescription()).append("**");
        sb.append(" (").append(issue.getConfidence()).append("%)\n");

        // The location is shown only with a file path and a positive line number, matching
        // toDisplayString in BslReviewIssue.
        if (issue.getFilePath() != null && issue.getLineNumber() > 0) {
            sb.append("  - Расположение: `").append(issue.getLocation()).append("`\n");
        }

        if (issue.getCodeSnippet() != null && !issue.getCodeSnippet().isEmpty()) {
            sb.append("  - Код: `").append(issue.getCodeSnippet()).append("`\n");
        }

        if (issue.getSuggestedFix() != null && !issue.getSuggestedFix().isEmpty()) {
            sb.append("  - Исправление: ").append(issue.getSuggestedFix()).append("\n");
        }

        // The blank line separates consecutive issues in the Markdown output.
        sb.append("\n");
    }

    @Override
    public String toString() {
        return String.format("BslReviewResult[file=%s, total=%d, reportable=%d, critical=%d]",
            filePath, getTotalCount(), getReportableCount(), getCriticalCount());
    }
}

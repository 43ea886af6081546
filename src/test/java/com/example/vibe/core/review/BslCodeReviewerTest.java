/*
 * Pins the behaviour of BslCodeReviewer and its result types on small BSL snippets. It checks
 * which rule fires, at what confidence and line, how single reports and multi-file summaries read,
 * and how confidence maps to severity. It also checks the report threshold of 80, the detection of
 * a transaction that is never committed, and the lower confidence given to test code.
 */
package com.example.vibe.core.review;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class BslCodeReviewerTest {

    private static final String EMPTY_HANDLER = """
            Процедура Загрузить()
            \tПопытка
            \t\tВыполнитьЗагрузку();
            \tИсключение
            \tКонецПопытки;
            КонецПроцедуры
            """;

    private static final String BARE_RETHROW = """
            Процедура Записать()
            \tПопытка
            \t\tЗаписатьДанные();
            \tИсключение
            \t\tВызватьИсключение;
            \tКонецПопытки;
            КонецПроцедуры
            """;

    /**
     * Snippet with no findings, used for the all-clear texts of both the report and the summary.
     */
    private static final String CLEAN = """
            Функция Сумма(А, Б)
            \tВозврат А + Б;
            КонецФункции
            """;

    private final BslCodeReviewer reviewer = new BslCodeReviewer();

    @Test
    void reviewReportsSilentFailuresAndPassesCleanCode() {
        BslReviewResult empty = reviewer.review(EMPTY_HANDLER, "Загрузка.bsl");
        BslReviewIssue issue = empty.getReportableIssues().get(0);
        assertEquals("bsl.exception-no-handler", issue.getRuleId());
        // 92 is at least 90, so the severity is CRITICAL, matching the bands checked in
        // confidenceIsClampedAndSeverityFollowsItsBands.
        assertEquals(92, issue.getConfidence());
        assertEquals(IssueSeverity.CRITICAL, issue.getSeverity());
        assertEquals("Загрузка.bsl:4", issue.getLocation());

        String report = reviewer.generateReport(BARE_RETHROW, "Запись.bsl");
        // The report closes the bold rule title before the confidence in parentheses and wraps the
        // location in backticks.
        assertTrue(report.contains("Повторный вызов исключения без сообщения теряет контекст** (88%)"), report);
        assertTrue(report.contains("`Запись.bsl:5`"), report);
        assertFalse(report.contains("Пустой блок Исключение"), report);

        BslReviewResult clean = reviewer.review(CLEAN, "Сумма.bsl");
        assertEquals(0, clean.getTotalCount());
        assertTrue(clean.toReport().contains("✅ Проблем не найдено"));
    }

    @Test
    void summaryCountsReportableAndCriticalIssuesPerFile() {
        // Of two files, only Загрузка.bsl has an issue, so it is the only file listed and
        // Сумма.bsl must not appear at all.
        String summary = BslCodeReviewer.summarizeMultiple(reviewer.reviewMultiple(List.of(
                new BslCodeReviewer.FileContent("Загрузка.bsl", EMPTY_HANDLER),
                new BslCodeReviewer.FileContent("Сумма.bsl", CLEAN))));
        assertTrue(summary.contains("**Проверено файлов:** 2"), summary);
        assertTrue(summary.contains("**Файлов с проблемами:** 1"), summary);
        assertTrue(summary.contains("**Всего проблем:** 1"), summary);
        assertTrue(summary.contains("**🔴 Критических:** 1"), summary);
        assertTrue(summary.contains("- **Загрузка.bsl**"), summary);
        assertFalse(summary.contains("Сумма.bsl"), summary);

        String cleanSummary = BslCodeReviewer.summarizeMultiple(
                reviewer.reviewMultiple(List.of(new BslCodeReviewer.FileContent("Сумма.bsl", CLEAN))));
        assertTrue(cleanSummary.contains("✅ Код соответствует стандартам качества."), cleanSummary);
    }

    @Test
    void confidenceIsClampedAndSeverityFollowsItsBands() {
        // Confidence is clamped to 0..100: 150 becomes 100 and -5 becomes 0.
        assertEquals(100, BslReviewIssue.builder().description("d").confidence(150).build().getConfidence());
        assertEquals(0, BslReviewIssue.builder().description("d").confidence(-5).build().getConfidence());
        // Bands: 90 and up is CRITICAL, 80 to 89 is WARNING, 51 to 79 is INFO, and 50 or below is
        // HINT.
        assertEquals(IssueSeverity.CRITICAL, IssueSeverity.fromConfidence(90));
        assertEquals(IssueSeverity.WARNING, IssueSeverity.fromConfidence(89));
        assertEquals(IssueSeverity.WARNING, IssueSeverity.fromConfidence(80));
        assertEquals(IssueSeverity.INFO, IssueSeverity.fromConfidence(79));
        assertEquals(IssueSeverity.INFO, IssueSeverity.fromConfidence(51));
        assertEquals(IssueSeverity.HINT, IssueSeverity.fromConfidence(50));
        // Severity is derived from the clamped value: -5 becomes 0, which gives HINT.
        assertEquals(IssueSeverity.HINT, BslReviewIssue.builder().description("d").confidence(-5).build().getSeverity());
    }

    @Test
    void onlyIssuesAtTheThresholdOrAboveAreReported() {
        BslReviewIssue below = BslReviewIssue.builder().description("ниже").confidence(79).build();
        BslReviewIssue at = BslReviewIssue.builder().description("порог").confidence(80).build();
        // 79 is below the threshold and 80 is at it, so only `at` is reportable; its severity is
        // WARNING, which keeps the critical count at 0.
        BslReviewResult result = new BslReviewResult("М.bsl", List.of(below, at), 1);
        assertEquals(List.of(at), result.getReportableIssues());
        assertEquals(0, result.getCriticalCount());
        assertFalse(result.toReport().contains("ниже"));
    }

    @Test
    void transactionIsFlaggedOnlyWhenNoCommitOrRollbackFollows() {
        String committed = "НачатьТранзакцию();\nЗаписатьДанные();\nЗафиксироватьТранзакцию();\n";
        assertEquals(0, reviewer.review(committed, "Т.bsl").getTotalCount());
        // Without a following commit or rollback, НачатьТранзакцию is reported under the rule id
        // bsl.ignored-return-value.
        List<BslReviewIssue> open = reviewer.review("НачатьТранзакцию();\nЗаписатьДанные();\n", "Т.bsl").getAllIssues();
        assertEquals("bsl.ignored-return-value", open.get(0).getRuleId());
    }

    @Test
    void testCodeLowersConfidenceBelowTheReportThreshold() {
        // A leading test comment lowers the empty-handler issue from 92 to 72, below the threshold
        // of 80, so nothing is reportable.
        BslReviewResult result = reviewer.review("// Тест загрузки\n" + EMPTY_HANDLER, "Загрузка.bsl");
        assertEquals(72, result.getAllIssues().get(0).getConfidence());
        assertFalse(result.hasReportableIssues());
    }
}

/*
 * Scans BSL source text for error-handling constructs that can hide failures, using a fixed list
 * of regex rules. analyze runs every rule over the whole text. Each match becomes a BslReviewIssue
 * carrying its rule's texts, a 1-based line number, the surrounding full lines as a snippet and a
 * confidence score adjusted from nearby text. analyzeAndFilter then applies the issue's own
 * shouldReport check. The rule list is static and immutable, so instances hold no state of their
 * own.
 */
package com.example.vibe.core.review;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BslSilentFailureHunter {

    /**
     * Pairs one compiled rule with the texts copied into each issue it produces; baseConfidence is
     * the score before adjustConfidence lowers it.
     */
    private static class FailurePattern {
        final String ruleId;
        final Pattern pattern;
        final String description;
        final String suggestion;
        final int baseConfidence;

        FailurePattern(String ruleId, String regex, String description, String suggestion, int baseConfidence) {
            this.ruleId = ruleId;
            // Every rule is compiled with these flags, so rules can only differ in their regex
            // text. UNICODE_CASE lets the Cyrillic keywords match in any letter case.
            this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE);
            this.description = description;
            this.suggestion = suggestion;
            this.baseConfidence = baseConfidence;
        }
    }

    /**
     * Rules are independent, so one construct can be reported by several of them, and this list
     * order fixes the order of issues in the result. DOTALL is not set, so patterns that must span
     * lines use [\s\S]. The suppressed-error rule uses .*, so its condition up to Тогда must sit
     * on one line. try-without-exception forbids Исключение anywhere before КонецПопытки. The
     * transaction rule fires only when neither closing call appears within 200 characters after
     * the start call.
     */
    private static final List<FailurePattern> PATTERNS = List.of(
                    
            new FailurePattern(
                    "bsl.empty-exception",
                    "\\bИсключение\\s*;",
                    "Пустой блок Исключение - ошибка будет проигнорирована",
                    "Добавьте обработку ошибки: логирование, уведомление пользователя или повторный вызов исключения",
                    95
            ),
            
            new FailurePattern(
                    "bsl.exception-no-handler",
                    "\\bИсключение\\s+КонецПопытки",
                    "Блок Исключение не содержит кода обработки",
                    "Добавьте ЗаписьЖурналаРегистрации() или ВызватьИсключение для передачи ошибки выше",
                    92
            ),
            
            new FailurePattern(
                    "bsl.empty-rethrow",
                    "ВызватьИсключение\\s*;",
                    "Повторный вызов исключения без сообщения теряет контекст",
                    "Используйте ВызватьИсключение с описанием: ВызватьИсключение \"Описание ошибки\";",
                    88
            ),
            
            new FailurePattern(
                    "bsl.generic-exception-handler",
                    "Попытка[\\s\\S]{1,500}?Исключение\\s+Сообщить\\s*\\(",
                    "Использование Сообщить() в блоке Исключение - пользователь может не увидеть ошибку",
                    "Используйте ЗаписьЖурналаРегистрации() для логирования и выводите ошибку через правильный UI механизм",
                    75
            ),
            
            new FailurePattern(
                    "bsl.empty-log-message",
                    "ЗаписьЖурналаРегистрации\\s*\\([^,]*,\\s*[^,]*,\\s*\"\"",
                    "Запись в журнал регистрации с пустым сообщением об ошибке",
                    "Добавьте описательное сообщение об ошибке с контекстом операции",
                    85
            ),
            
            new FailurePattern(
                    "bsl.try-without-exception",
                    "Попытка\\s+(?:(?!Исключение)[\\s\\S])*?КонецПопытки",
                    "Блок Попытка без обработки Исключение",
                    "Добавьте блок Исключение для обработки возможных ошибок",
                    80
            ),
            
            new FailurePattern(
                    "bsl.ignored-return-value",
                    "\\bНачатьТранзакцию\\s*\\(\\s*\\)\\s*;(?![\\s\\S]{0,200}?(?:ЗафиксироватьТранзакцию|ОтменитьТранзакцию))",
                    "Транзакция начата, но нет явной фиксации или отмены в близком контексте",
                    "Убедитесь что транзакция завершается через ЗафиксироватьТранзакцию() или ОтменитьТранзакцию()",
                    70
            ),
            
            new FailurePattern(
                    "bsl.exception-only-return",
                    "Исключение\\s+Возврат\\s*(Неопределено|Ложь|0|\"\")?\\s*;\\s*КонецПопытки",
                    "Блок Исключение только возвращает значение без обработки ошибки",
                    "Добавьте логирование ошибки перед возвратом: ЗаписьЖурналаРегистрации()",
                    85
            ),
            
            new FailurePattern(
                    "bsl.suppressed-error",
                    "Исключение\\s+Если\\s+.*ОписаниеОшибки\\s*\\(\\s*\\).*Тогда",
                    "Проверка текста ошибки без логирования - может скрыть неожиданные ошибки",
                    "Логируйте все ошибки, даже если некоторые обрабатываются особым образом",
                    72
            )
    );

    /**
     * Issues come out grouped by rule in list order, and within a rule by position. find resumes
     * after the previous match, so one rule never reports overlapping spans.
     */
    public List<BslReviewIssue> analyze(String code, String filePath) {
        List<BslReviewIssue> issues = new ArrayList<>();

        // Null and empty code both yield an empty, mutable list rather than an error.
        if (code == null || code.isEmpty()) {
            return issues;
        }

        for (FailurePattern fp : PATTERNS) {
            Matcher matcher = fp.pattern.matcher(code);

            while (matcher.find()) {
                int lineNumber = countLines(code, matcher.start());
                String snippet = extractSnippet(code, matcher.start(), matcher.end());
                // The live matcher is passed so the adjustment can read the current match bounds.
                int adjustedConfidence = adjustConfidence(fp.baseConfidence, code, matcher);

                BslReviewIssue issue = BslReviewIssue.builder()
                        .ruleId(fp.ruleId)
                        .description(fp.description)
                        .confidence(adjustedConfidence)
                        .filePath(filePath)
                        .lineNumber(lineNumber)
                        .codeSnippet(snippet)
                        .suggestedFix(fp.suggestion)
                        .rationale("Silent failures make debugging difficult and hide problems from users")
                        .build();

                issues.add(issue);
            }
        }

        return issues;
    }

    /**
     * Keeps only issues whose shouldReport returns true; the returned list is unmodifiable, unlike
     * the one from analyze.
     */
    public List<BslReviewIssue> analyzeAndFilter(String code, String filePath) {
        return analyze(code, filePath).stream()
                .filter(BslReviewIssue::shouldReport)
                .toList();
    }

    /**
     * Lowers the base score by fixed amounts and clamps the result to 0..100. For example, base 95
     * with a log call within 200 characters and a test word anywhere in the file gives 95 - 15 -
     * 20 = 60.
     */
    private int adjustConfidence(int baseConfidence, String code, Matcher matcher) {
                int adjustment = 0;

                // The window spans up to 200 characters before the match start and after its end,
                // cut at the text bounds.
                int start = Math.max(0, matcher.start() - 200);
        int end = Math.min(code.length(), matcher.end() + 200);
        String context = code.substring(start, end);

                if (context.contains("ЗаписьЖурналаРегистрации")) {
            adjustment -= 15;
        }

                if (context.contains("// TODO") || context.contains("// FIXME")) {
            adjustment -= 10;
        }

                // Unlike the two checks above, this one reads the whole file rather than the
                // window, so one occurrence lowers every finding in it.
                if (code.contains("Тест") || code.contains("Test")) {
            adjustment -= 20;
        }

        return Math.max(0, Math.min(100, baseConfidence + adjustment));
    }

    /**
     * Returns the 1-based line by counting '\n' characters before position: position 0 gives 1,
     * and in "a\nb" position 2 gives 2.
     */
    private int countLines(String code, int position) {
        int lines = 1;
        for (int i = 0; i < position && i < code.length(); i++) {
            if (code.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines;
    }

    /**
     * Widens the match to whole lines, so a match spanning several lines yields all of them.
     */
    private String extractSnippet(String code, int start, int end) {
        int snippetStart = start;
        while (snippetStart > 0 && code.charAt(snippetStart - 1) != '\n') {
            snippetStart--;
        }

        int snippetEnd = end;
        while (snippetEnd < code.length() && code.charAt(snippetEnd) != '\n') {
            snippetEnd++;
        }

        String snippet = code.substring(snippetStart, snippetEnd).trim();
        // Capped snippets are 197 characters plus "...", exactly 200 in total.
        if (snippet.length() > 200) {
            snippet = snippet.substring(0, 197) + "...";
        }

        return snippet;
    }

    /**
     * Returns the rule ids in list order, for callers that need the available rules.
     */
    public static List<String> getRuleIds() {
        return PATTERNS.stream().map(p -> p.ruleId).toList();
    }
}

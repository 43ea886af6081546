/*
 * Holds one immutable review finding built through the nested Builder. The constructor normalizes
 * input once: confidence is clamped to 0–100, a missing severity is derived from that clamped
 * confidence, and a missing end line falls back to the start line. shouldReport and isCritical
 * compare confidence to fixed thresholds, and getLocation, toDisplayString and toString format the
 * fields for logs and reports.
 */
package com.example.vibe.core.review;

import java.util.Objects;

public class BslReviewIssue {

    /**
     * Confidence at which an issue counts as reportable: 80 passes and 79 does not.
     * BslReviewResult filters, counts and splits its reports by this check.
     */
    public static final int REPORT_THRESHOLD = 80;

    private final String ruleId;
    private final String description;
    private final int confidence;
    private final IssueSeverity severity;
    private final String filePath;
    private final int lineNumber;
    private final int endLineNumber;
    private final String codeSnippet;
    private final String suggestedFix;
    private final String rationale;

    private BslReviewIssue(Builder builder) {
        this.ruleId = builder.ruleId;
        // Throws NullPointerException with the message "description" when the builder never set
        // one, so build fails rather than producing an issue without text.
        this.description = Objects.requireNonNull(builder.description, "description");
        // Clamps out-of-range values: 150 becomes 100 and -5 becomes 0. The severity default below
        // and both threshold checks see the clamped value.
        this.confidence = Math.max(0, Math.min(100, builder.confidence));
        // An explicit severity wins even if it disagrees with confidence, so isCritical, which
        // reads confidence, can differ from getSeverity.
        this.severity = builder.severity != null ? builder.severity 
            : IssueSeverity.fromConfidence(this.confidence);
        this.filePath = builder.filePath;
        this.lineNumber = builder.lineNumber;
        // Values of zero or below mean no end line: building with lineNumber 12 and no end gives
        // an end of 12, so getLocation prints a single line.
        this.endLineNumber = builder.endLineNumber > 0 ? builder.endLineNumber : builder.lineNumber;
        this.codeSnippet = builder.codeSnippet;
        this.suggestedFix = builder.suggestedFix;
        this.rationale = builder.rationale;
    }

    public boolean shouldReport() {
        return confidence >= REPORT_THRESHOLD;
    }

    /**
     * Critical starts at the CRITICAL severity's 90, above REPORT_THRESHOLD, so every critical
     * issue is also reportable while that threshold stays at or below 90.
     */
    public boolean isCritical() {
        return confidence >= IssueSeverity.CRITICAL.getMinConfidence();
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getDescription() {
        return description;
    }

    public int getConfidence() {
        return confidence;
    }

    public IssueSeverity getSeverity() {
        return severity;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getEndLineNumber() {
        return endLineNumber;
    }

    public String getCodeSnippet() {
        return codeSnippet;
    }

    public String getSuggestedFix() {
        return suggestedFix;
    }

    public String getRationale() {
        return rationale;
    }

    public String getLocation() {
        if (filePath == null) {
            return "unknown";
        }
        if (lineNumber == endLineNumber || endLineNumber <= 0) {
            return String.format("%s:%d", filePath, lineNumber);
        }
        return String.format("%s:%d-%d", filePath, lineNumber, endLineNumber);
    }

    public String toDisplayString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(severity.getDisplayName()).append("]");
        sb.append(" (").append(confidence).append("%) ");
        sb.append(description);

        // The location line is skipped without a file path or a positive line number, so the
        // "unknown" and line-zero forms of getLocation never appear here.
        if (filePath != null && lineNumber > 0) {
            sb.append("\n  → ").append(getLocation());
        }

        if (suggestedFix != null && !suggestedFix.isEmpty()) {
            sb.append("\n  Исправление: ").append(suggestedFix);
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return String.format("BslReviewIssue[%s, confidence=%d, %s]", 
            ruleId != null ? ruleId : "no-rule", 
            confidence, 
            getLocation());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String ruleId;
        private String description;
        /**
         * A default of 50 sits below REPORT_THRESHOLD, so an issue built without an explicit
         * confidence is kept but never reported.
         */
        private int confidence = 50;
        private IssueSeverity severity;
        private String filePath;
        private int lineNumber;
        private int endLineNumber;
        private String codeSnippet;
        private String suggestedFix;
        private String rationale;

        public Builder ruleId(String ruleId) {
            this.ruleId = ruleId;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder confidence(int confidence) {
            this.confidence = confidence;
            return this;
        }

        public Builder severity(IssueSeverity severity) {
            this.severity = severity;
            return this;
        }

        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder lineNumber(int lineNumber) {
            this.lineNumber = lineNumber;
            return this;
        }

        public Builder endLineNumber(int endLineNumber) {
            this.endLineNumber = endLineNumber;
            return this;
        }

        /**
         * Sets both ends in one call. An end of zero or below still falls back to start in the
         * constructor.
         */
        public Builder lineRange(int start, int end) {
            this.lineNumber = start;
            this.endLineNumber = end;
            return this;
        }

        public Builder codeSnippet(String codeSnippet) {
            this.codeSnippet = codeSnippet;
            return this;
        }

        public Builder suggestedFix(String suggestedFix) {
            this.suggestedFix = suggestedFix;
            return this;
        }

        public Builder rationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public BslReviewIssue build() {
            return new BslReviewIssue(this);
        }
    }
}

package welroren.secsignersigg;

/**
 * One finding of the PDF/A check: a code, a message, where it was found, and whether it is an
 * error or only a warning. Findings are equal when their codes are.
 */
class ComplianceIssue {
    private final int code;
    private final String message;
    private final String detail;
    private final boolean error;

    ComplianceIssue(final int code, final String message) {
        this(code, message, null, true);
    }

    ComplianceIssue(final int code, final String message, final String detail) {
        this(code, message, detail, true);
    }

    ComplianceIssue(final int code, final String message, final boolean error) {
        this(code, message, null, error);
    }

    ComplianceIssue(final int code, final String message, final String detail, final boolean error) {
        this.code = code;
        this.message = message;
        this.detail = detail;
        this.error = error;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ComplianceIssue && ((ComplianceIssue) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return (error ? "error " : "warning ") + code + ": " + message + (detail == null ? "" : " [" + detail + "]");
    }
}

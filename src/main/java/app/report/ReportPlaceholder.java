package app.report;

/**
 * Class with no fields or methods.
 */
class ReportPlaceholder {
}

/*
 * Declares queueing a diagnostic report from a data context to a destination, and building a named
 * report.
 */
package dalbetia.mobile.service;

import dalbetia.mobile.model.datacontext.BxDataContext;

public interface BxDiagnosticsService {

	boolean QueueDiagnosticReport(BxDataContext context, String reportOutputDestination);
	String CreateReport(String reportName, BxDataContext context, String appName);
}

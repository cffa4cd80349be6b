/*
 * Sends diagnostic reports in the background: callers queue a payload with its data context, and a
 * low-priority daemon thread takes each one, renders it into the configured report template and
 * posts it to the configured URL. Settings come from the "urn:bx:merlin:svc:diagnostics" property
 * bag. The enabled flag is read once at init, while the URL, template and content type are read on
 * first use and then cached. PostInitService must run before QueueDiagnosticReport, since it
 * creates and starts the thread. DestroyService stops and joins that thread before dropping the
 * services it uses.
 */
package dalbetia.mobile.service;

import android.os.Bundle;
import android.text.TextUtils;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.model.BxPropertyValue;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.data.extractor.BxDataExtractor;
import dalbetia.mobile.util.data.extractor.BxDataExtractorFactory;

import java.io.Serializable;
import java.util.concurrent.LinkedBlockingDeque;

class BxDiagnosticsServiceImpl extends BxBaseService implements BxDiagnosticsService {

	private static final String LOG_TAG = "BxDiagnosticsService";

	private BxPropertyService propertyService;
	private BxTemplateService templateService;
	private BxDownloadService downloadService;
	private BxDiagnosticsDeamon diagnosticsDeamon;
	private boolean enabled;
	private String endpointUrl;
	private String reportTemplate;
	private String reportContentType;

	@Override
	void PostInitService() {
		this.propertyService = BxServiceFactory.GetPropertyService();
		this.templateService = BxServiceFactory.GetTemplateService();
		this.downloadService = BxServiceFactory.GetDownloadService();
		this.diagnosticsDeamon = new BxDiagnosticsDeamon();
		// The flag accepts a Boolean, or a String parsed by the "boolean" extractor. A null value
		// or one of any other type leaves enabled unchanged (false on a fresh instance or after
		// DestroyService). A missing property sets it to false.
		BxPropertyValue enabledPropertyValue = this.propertyService.GetPropertyValue("urn:bx:merlin:svc:diagnostics", "enabled");
		if (enabledPropertyValue != null) {
			Object propertyValue = enabledPropertyValue.GetValue();
			if (propertyValue != null) {
				if (propertyValue instanceof Boolean) {
					this.enabled = (Boolean) propertyValue;
				} else if (propertyValue instanceof String) {
					BxDataExtractor extractor = BxDataExtractorFactory.GetDataExtractor("boolean");
					this.enabled = (Boolean) extractor.Extract((String) propertyValue);
				}
			}
		} else {
			this.enabled = false;
		}
		// The thread is started even when diagnostics are disabled; in that case nothing is ever
		// queued, so it stays blocked in take().
		this.diagnosticsDeamon.start();
		super.PostInitService();
	}

	@Override
	void DestroyService() {
		if (!this.IsDestroyed()) {
			BxLogger.debug(LOG_TAG, "Destroying service...");
			// ShouldStop also enqueues an empty request, so the blocked thread wakes and exits. It
			// is waited for, so a report being sent still has the services dropped below.
			this.diagnosticsDeamon.ShouldStop();
			try {
				this.diagnosticsDeamon.join();
			} catch (InterruptedException e) {
				// Restores the interrupt status so the caller can still see it.
				Thread.currentThread().interrupt();
			}
			this.diagnosticsDeamon = null;

			this.propertyService = null;
			this.templateService = null;
			this.downloadService = null;

			this.enabled = false;
			super.DestroyService();
		}
	}

	@Override
	public boolean QueueDiagnosticReport(BxDataContext dataContext, String payload) {
		// Returns true only when the request was queued, which needs diagnostics enabled and a
		// non-empty URL. The report is built and sent later on the daemon thread, so true does not
		// mean it was delivered. If there is no network at that moment, the request is dropped.
		boolean ret = false;
		if (this.enabled && !TextUtils.isEmpty(this.GetDiagnosticsUrl())) {
			BxDiagnosticsData data = new BxDiagnosticsData(dataContext, payload);
			this.diagnosticsDeamon.EnqueueRequest(data);
			ret = true;
		}
		return ret;
	}

	@Override
	public String CreateReport(String diagnosticsReportTemplate, BxDataContext dataContext, String payload) {
		// Returns null when either the template or the payload is empty. Otherwise the template is
		// processed against a context built from the payload bundle and the caller's dataContext.
		String report = null;
		if (!TextUtils.isEmpty(diagnosticsReportTemplate) && !TextUtils.isEmpty(payload)) {
			Bundle data = new Bundle();
			// Stored under the key the report template reads (a key with dots would be split by the EL).
			data.putString("bx:system:diagnostics:payload", payload);
			BxDataContext context = BxDataContext.CreateDataContext(data, null, dataContext);
			report = this.templateService.ProcessData(diagnosticsReportTemplate, context);
		}
		return report;
	}

	private String GetDiagnosticsUrl() {
		// The URL format is resolved through the template service against the root screen context.
		// Only a non-empty result is cached, so an empty one is resolved again on each call;
		// QueueDiagnosticReport then keeps refusing requests.
		if (TextUtils.isEmpty(this.endpointUrl)) {
			String endPoint = String.valueOf(this.propertyService.GetPropertyBag("urn:bx:merlin:svc:diagnostics")
					.Get("diagnostics.url.format", "http://diagnostics.example/report/"));
			this.endpointUrl = this.templateService.ProcessData(endPoint, BxDataContext.GetRootScreenContext());
		}
		return this.endpointUrl;
	}

	public String GetReportTemplate() {
		// Cached after the first non-empty read, like the URL and content type. The default
		// template's payload placeholder uses the same key CreateReport stores the payload under,
		// so the two must change together.
		if (TextUtils.isEmpty(this.reportTemplate)) {
			this.reportTemplate = String.valueOf(this.propertyService.GetPropertyBag("urn:bx:merlin:svc:diagnostics")
					.Get("diagnostics.report",
					"<DiagnosticReport><Identity><Device>@@@{bx:system:devicename}@@@|@@@{bx:system:devicemodel}@@@|DEVICE REVISION:@@@{bx:system:devicerevision}@@@|@@@{bx:system:deviceresolution}@@@|@@@{bx:system:deviceimei}@@@|@@@{bx:system:msisdn}@@@</Device><Tenant>@@@{bx:app:tenant}@@@</Tenant><App>@@@{bx:app:appid}@@@|@@@{bx:app:name}@@@</App></Identity><Payload>@@@{bx:system:diagnostics:payload}@@@</Payload></DiagnosticReport>"));
		}
		return this.reportTemplate;
	}

	public String GetReportContentType() {
		if (TextUtils.isEmpty(this.reportContentType)) {
			this.reportContentType = String.valueOf(this.propertyService.GetPropertyBag("urn:bx:merlin:svc:diagnostics")
					.Get("diagnostics.reporttemplate.contenttype", "text/plain"));
		}
		return this.reportContentType;
	}

	/**
	 * Runs on the daemon thread, once for each queued request that has a non-empty payload.
	 */
	private void DispatchDiagnosticsRequest(BxDataContext context, String payload) {
		String report = this.CreateReport(this.GetReportTemplate(), context, payload);
		this.downloadService.PostContent(this.GetDiagnosticsUrl(), report, this.GetReportContentType());
	}

	/**
	 * A single queued request. equals and hashCode compare both fields, and toString prints only
	 * the payload.
	 */
	private static class BxDiagnosticsData implements Serializable {

		private static final long serialVersionUID = -1175163602730654453L;

		private final BxDataContext dataContext;
		private final String payload;

		public BxDiagnosticsData(BxDataContext dataContext, String payload) {
			this.dataContext = dataContext;
			this.payload = payload;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.dataContext == null) ? 0 : this.dataContext.hashCode());
			result = prime * result + ((this.payload == null) ? 0 : this.payload.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (this.getClass() != obj.getClass()) {
				return false;
			}
			BxDiagnosticsData other = (BxDiagnosticsData) obj;
			if (this.dataContext == null) {
				if (other.dataContext != null) {
					return false;
				}
			} else if (!this.dataContext.equals(other.dataContext)) {
				return false;
			}
			if (this.payload == null) {
				if (other.payload != null) {
					return false;
				}
			} else if (!this.payload.equals(other.payload)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return "DiagnosticsRequestData [payload=" + this.payload + "]";
		}
	}

	private class BxDiagnosticsDeamon extends Thread {

		private static final String THREAD_NAME_DIAGNOSTICS_DEAMON = "DiagnosticsDeamon";

		private final LinkedBlockingDeque<BxDiagnosticsData> queue;

		/**
		 * Volatile, so the loop here sees the flag that ShouldStop sets from the destroying
		 * thread.
		 */
		private volatile boolean shouldStop;

		public BxDiagnosticsDeamon() {
			this(THREAD_NAME_DIAGNOSTICS_DEAMON);
		}

		public BxDiagnosticsDeamon(String threadName) {
			super(threadName);
			this.queue = new LinkedBlockingDeque<BxDiagnosticsData>();
			// Daemon status keeps this thread from holding the process open, and minimum priority
			// keeps reporting behind other work.
			this.setDaemon(true);
			this.setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
			while (!this.shouldStop) {
				try {
					// If the thread is interrupted while waiting, the exception is swallowed below
					// and the loop goes back to check shouldStop.
					BxDiagnosticsData request = this.queue.take();
					// Requests with an empty payload are skipped, and this includes the wake-up
					// request. A request that finds no network is discarded, not queued again.
					if (request != null && !TextUtils.isEmpty(request.payload)) {
						BxApplication app = BxApplication.GetInstance();
						if (app.IsNetworkAvailableAndConnected()) {
							BxDiagnosticsServiceImpl.this.DispatchDiagnosticsRequest(request.dataContext, request.payload);
						} else if (BxLogger.IsDebug()) {
							BxLogger.debug(LOG_TAG, "[" + THREAD_NAME_DIAGNOSTICS_DEAMON + "] >>> No network connectivity available. Skipping licensing call.");
						}
					}
				} catch (InterruptedException ex) {
				}
			}
		}

		public boolean EnqueueRequest(BxDiagnosticsData request) {
			// The deque has the default capacity of Integer.MAX_VALUE, so add does not block. It
			// would throw only if that many requests were already pending.
			return this.queue.add(request);
		}

		public void ShouldStop() {
			this.shouldStop = true;
			// Empty request wakes the blocked take() so the loop can exit.
			this.EnqueueRequest(new BxDiagnosticsData(null, null));
		}
	}

}

/*
 * Declares the download service contract: Download overloads taking a resource and type, a
 * connection factory, PostContent, context-dependent URL building, a content check, and per-type
 * size limits. The constants name HTTP methods, request and response headers, and Cache-Control
 * directives for implementations to share. BxResourceResponseInformation collects the response
 * code, error and status of one call. ResourceTypeDownloadLimitation pairs a resource type with a
 * maximum content length.
 */
package dalbetia.mobile.service;

import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.util.BxLogger;

import java.net.URLConnection;
import java.util.Map;

public interface BxDownloadService {

	public static final String METHOD_GET = "GET";

	public static final String METHOD_POST = "POST";

	public static final String HEADER_REQUEST_PARAM_PRAGMA = "Pragma";

	public static final String HEADER_REQUEST_PARAM_CACHE_CONTROL = "Cache-Control";

	public static final String HEADER_REQUEST_PARAM_IF_MODIFIED_SINCE = "If-Modified-Since";

	public static final String HEADER_REQUEST_PARAM_IF_NONE_MATCH = "If-None-Match";

	public static final String HEADER_RESPOSE_PARAM_DATE = "Date";

	public static final String HEADER_RESPOSE_PARAM_EXPIRES = "Expires";
	
	public static final String HEADER_RESPOSE_PARAM_AGE = "Age";

	public static final String HEADER_RESPOSE_PARAM_PRAGMA = "Pragma";

	public static final String HEADER_RESPOSE_PARAM_CACHE_CONTROL = "Cache-Control";

	public static final String HEADER_RESPOSE_PARAM_LAST_MODIFIED = "Last-Modified";

	public static final String HEADER_RESPOSE_PARAM_ETAG = "ETag";
	
	/**
	 * These four are directive tokens that appear inside a Cache-Control value, not header names.
	 */
	public static final String HEADER_RESPOSE_PARAM_ELEMENT_MAX_AGE ="max-age";
	
	public static final String HEADER_RESPOSE_PARAM_ELEMENT_S_MAX_AGE = "s-maxage";
	
	public static final String HEADER_RESPOSE_PARAM_ELEMENT_NO_CACHE = "no-cache";
	
	public static final String HEADER_RESPOSE_PARAM_ELEMENT_REVALIDATE = "must-revalidate";

	/**
	 * Outcome kinds a BxResourceResponseInformation reports through GetStatus.
	 */
	public static enum BxResourceResponseInformationStatus { DOWNLOADED, OFFLINE, GENERATED, LIMIT_REACHED };
	
	/**
	 * Its setters are package-private, so only code in this package can fill it in. A caller
	 * passes an instance to the fullest Download overload and reads it afterwards. Until they are
	 * set, the fields hold 0 and null.
	 */
	public static class BxResourceResponseInformation {
		
		private int responseCode;
		
		private Throwable error;
		
		private BxResourceResponseInformationStatus status;

		public int GetResponseCode() {
			return responseCode;
		}

		void SetResponseCode(int httpResponseCode) {
			this.responseCode = httpResponseCode;
		}

		public Throwable GetError() {
			return error;
		}

		void SetError(Throwable customException) {
			this.error = customException;
		}

		public BxResourceResponseInformationStatus GetStatus() {
			return status;
		}

		void SetStatus(BxResourceResponseInformationStatus status) {
			this.status = status;
		}

		@Override
		public String toString() {
			// Prints field values only when debug logging is on; otherwise it falls back to
			// Object's class-and-hash string, so those logs carry no response details.
			if (BxLogger.IsDebug()) {
				return "BxResourceResponseInformation [responseCode=" + responseCode + ", error=" + error + ", status=" + status + "]";
			} else {
				return super.toString();
			}
		}
	}

	/**
	 * An immutable pair of a resource type and a maximum content length. The constructor rejects a
	 * null type and a negative length, so zero is the smallest allowed limit.
	 */
	public static class ResourceTypeDownloadLimitation {

		final String resourceType;

		final int maxContentLenght;

		public ResourceTypeDownloadLimitation(String resourceType, int maxContentLenght) {
			super();
			if (resourceType == null) {
				throw new IllegalArgumentException("resourceType cannot be null.");
			}
			if (maxContentLenght < 0) {
				throw new IllegalArgumentException("maxContentLenght must be a non negative number.");
			}
			this.resourceType = resourceType;
			this.maxContentLenght = maxContentLenght;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Both fields take part, matching equals. resourceType cannot be null after
			// construction, so its null branch never applies.
			result = prime * result + this.maxContentLenght;
			result = prime * result + ((this.resourceType == null) ? 0 : this.resourceType.hashCode());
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
			ResourceTypeDownloadLimitation other = (ResourceTypeDownloadLimitation) obj;
			if (this.maxContentLenght != other.maxContentLenght) {
				return false;
			}
			if (this.resourceType == null) {
				if (other.resourceType != null) {
					return false;
				}
			} else if (!this.resourceType.equals(other.resourceType)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			if (BxLogger.IsDebug()) {
				return "ResourceTypeDownloadLimitation [maxContentLenght=" + this.maxContentLenght + ", resourceType=" + this.resourceType + "]";
			} else {
				return super.toString();
			}
		}
	}

	public Object Download(String resource, String resourceType);

	public Object Download(String resource, Map<String, ?> options, String resourceType, String httpMethod);

	/**
	 * The fullest overload: it adds request and response header maps and a
	 * BxResourceResponseInformation holder for the outcome.
	 */
	Object Download(String resource, Map<String, ?> options, String resourceType, String httpMethod, Map<String, String> requestHeaders, Map<String, String> responseHeaders, BxResourceResponseInformation responseInformation);

	public URLConnection MakeConnection(String resourceUrl, Map<String, ?> options, String resourceType, BxResourceResponseInformation responseInformation);

	/**
	 * BxDiagnosticsServiceImpl uses this to send each rendered report with the configured content
	 * type. Nothing is returned to the caller.
	 */
	public void PostContent(String endpointUrl, String content, String contentType);

	public String BuildUrlContextDependant(String urlString, Map<String, ?> options, String resourceType, BxDataContext context);

	public boolean CheckForContent(String resourceUrl, Map<String, ?> options, String resourceType);

	public void AddResourceTypeDownloadLimitation(ResourceTypeDownloadLimitation resourceTypeDownloadLimitation);

	public void RemoveResourceTypeDownloadLimitation(ResourceTypeDownloadLimitation resourceTypeDownloadLimitation);
}

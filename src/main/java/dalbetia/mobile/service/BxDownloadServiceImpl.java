/*
 * Fetches resources by URL and turns them into objects, either by generating them locally or over
 * HTTP. Download first asks the scheme handler factory whether the URL's scheme has a handler; if
 * so, that handler builds the result. Otherwise MakeConnection checks connectivity and sends GET
 * parameters in the query string or POST parameters in the body, and the response stream goes to
 * an extractor chosen by resource type. A per-type size-limit map, created in InitService and set
 * to null in DestroyService, can reject oversized responses, so Download and the limit methods
 * need an initialized service. Outcomes are reported through an optional
 * BxResourceResponseInformation.
 */
package dalbetia.mobile.service;

import android.os.Build;
import android.text.TextUtils;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.BxConstants;
import dalbetia.mobile.exception.BxDalbetiaRuntimeException;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.BxUrlUtils;
import dalbetia.mobile.util.data.extractor.BxDataExtractor;
import dalbetia.mobile.util.data.extractor.BxDataExtractorFactory;
import dalbetia.mobile.util.scheme.handler.BxSchemeHandler;
import dalbetia.mobile.util.scheme.handler.BxSchemeHandlerFactory;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class BxDownloadServiceImpl extends BxBaseService implements BxDownloadService {

	private static final String LOG_TAG = "BxDownloadService";
	private static final String HEADER_CONTENT_LENGHT = "Content-Length";
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	/**
	 * Maximum declared sizes keyed by resource type; it exists only between InitService and
	 * DestroyService, and any use outside that window throws NullPointerException.
	 */
	private Map<String, ResourceTypeDownloadLimitation> resourceTypeLimitations;

	@Override
	void InitService() {
		// Repeated InitService calls keep the existing map, so limits already registered are not
		// lost.
		if (!IsInitialized()) {
			resourceTypeLimitations = new ConcurrentHashMap<String, ResourceTypeDownloadLimitation>();
			// Disable HTTP keep-alive on SDK levels below 8
			if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
				// This is a process-wide system property, so it affects every URL connection in
				// the app, not only this service.
				System.setProperty("http.keepAlive", "false");
			}
			super.InitService();
		}
	}

	@Override
	void DestroyService() {
		if (!IsDestroyed()) {
			// Clearing before dropping the reference also empties the map for any code still
			// holding it.
			resourceTypeLimitations.clear();
			resourceTypeLimitations = null;
			super.DestroyService();
		}
	}

	@Override
	public boolean CheckForContent(String url, Map<String, ?> params,
			String method) {
		boolean hasContent = false;

		// A null connection (device offline or invalid URL) leaves the answer false; no response
		// info is recorded here.
		URLConnection con = MakeConnection(url, params, method, null);

		if (con != null) {
			// The URL must use HTTP or HTTPS, because the connection is cast to HttpURLConnection
			// without a check.
			HttpURLConnection httpCon = (HttpURLConnection) con;
			try {
				httpCon.setConnectTimeout(BxConstants.DEFAULT_CONNECTION_TIMEOUT);
				// Only a 200 response can count as content; a Content-Length of 0, or a 204 or 404
				// response, yields false.
				if (HttpURLConnection.HTTP_OK == httpCon.getResponseCode()) {
					if (httpCon.getContentLength() > 0) {
						hasContent = true;
						if (BxLogger.IsInfo()) {
							BxLogger.info(LOG_TAG, "The url '" + url
									+ "' has content.");
						}
					} else if (httpCon.getContentLength() == -1) { // No
																	// content-length
																	// header
																	// set ->
																	// Assuming
																	// that there
																	// is
																	// content!
						hasContent = true;
						if (BxLogger.IsDebug()) {
							BxLogger.debug(
									LOG_TAG,
									"No 'content-length' header set. Assuming that there is content.");
						}
					}
				}
			} catch (IOException e) {
				// A failure while reading the response code is logged and the method returns
				// false.
				if (BxLogger.IsError()) {
					BxLogger.error(
							LOG_TAG,
							"An error occured while trying to check for content url: "
									+ url, e);
				}
			} finally {
				if (httpCon != null) {
					// The connection is disconnected after every check, whatever the outcome.
					httpCon.disconnect();
				}
			}
		}

		return hasContent;
	}

	@Override
	public Object Download(String url, String resourceType) {
		// A GET with no parameters, headers or response info.
		return Download(url, null, "GET", resourceType);
	}

	@Override
	public Object Download(String url, Map<String, ?> params,
			String httpRequestMethod, String resourceType) {
		return Download(url, params, httpRequestMethod, resourceType, null,
				null, null);
	}

	@Override
	public Object Download(String url, Map<String, ?> params,
			String httpRequestMethod, String resourceType,
			Map<String, String> responceHeaders,
			Map<String, String> requestHeaders,
			BxResourceResponseInformation responseInfo) {

		if (BxLogger.IsDebug()) {
			BxLogger.debug(LOG_TAG, "Trying to download value. URL: " + url);
		}

		Object result = null;

		// URLs whose scheme has a registered handler never touch the network; the caller sees code
		// 200 and status GENERATED.
		if (BxDownloadServiceImpl.this.IsDalbetiaSchemeUrl(url)) {
			result = BxDownloadServiceImpl.this.CreateDalbetiaResource(url,
					params, resourceType);
			if (responseInfo != null) {
				responseInfo.SetResponseCode(HttpURLConnection.HTTP_OK);
				responseInfo
						.SetStatus(BxResourceResponseInformationStatus.GENERATED);
			}
		} else {

			URLConnection con = MakeConnection(url, params, httpRequestMethod,
					responseInfo);

			if (con == null) {
				BxApplication bxApplication = BxApplication.GetInstance();
				// The offline case was already marked OFFLINE by MakeConnection, so a warning is
				// logged only when the network is up; the result stays null.
				if (bxApplication.IsNetworkAvailableAndConnected()) {
					if (BxLogger.IsWarn()) {
						BxLogger.warn(LOG_TAG,
								"Cound not establish HTTP connection to: "
										+ url);
					}
				}
			} else {

				try {

					BxDataExtractor dataExtractor = BxDataExtractorFactory
							.GetDataExtractor(resourceType);

					/**
					 * IF-Statement liegt innerhalb des Try-Blocks, damit
					 * der finally-block trotzdem ausgefuehrt wird und der
					 * offengehaltene Stream geschlossen wird
					 */
					if (dataExtractor != null) {

						InputStream is = null;

						// The stream is obtained before any header or response code is read, so
						// those lookups use the response already received.
						try {
							is = BxDownloadServiceImpl.this.GetInputStream(
									con, url, params, httpRequestMethod,
									responseInfo);
							if (con instanceof HttpURLConnection) {
								HttpURLConnection httpConnection = (HttpURLConnection) con;

								// The caller's header map works as input and output: its keys
								// select headers and its values are overwritten, with null for
								// absent headers. Passing {"ETag": null} returns the ETag value.
								if (responceHeaders != null
										&& responceHeaders.size() > 0) {
									Set<String> headers = responceHeaders
											.keySet();
									for (String header : headers) {
										responceHeaders
												.put(header,
														httpConnection
																.getHeaderField(header));
									}
								}

								if (responseInfo != null) {
									responseInfo.SetResponseCode(httpConnection
											.getResponseCode());
								}
							}

							// The check uses only the declared Content-Length. With a 100000 byte
							// limit, a 250000 byte response returns null with LIMIT_REACHED, while
							// -1 (no header) never exceeds a positive limit. The early return
							// still runs both finally blocks.
							if (resourceTypeLimitations.size() > 0) {
								ResourceTypeDownloadLimitation downloadLimitation = resourceTypeLimitations
										.get(resourceType);

								if (downloadLimitation != null) {
									int contentLenght = con.getContentLength();
									if (contentLenght > downloadLimitation.maxContentLenght) {
										if (BxLogger.IsInfo()) {
											BxLogger.info(LOG_TAG,
													"Resource type of '"
															+ resourceType
															+ "' with size of '"
															+ contentLenght
															+ "' bytes didn't meet the download limitations of maximum '"
															+ downloadLimitation.maxContentLenght
															+ "' bytes content lenght. Returning 'null' result object value.");
										}
										if (responseInfo != null) {
											responseInfo
													.SetStatus(BxResourceResponseInformationStatus.LIMIT_REACHED);
										}
										return null;
									}
								}
							}

							// A null stream, such as after a 404, leaves the result null and the
							// status not DOWNLOADED.
							if (is != null) {
								try {
									result = dataExtractor.Extract(is);
									if (responseInfo != null) {
										responseInfo.SetStatus(BxResourceResponseInformationStatus.DOWNLOADED);
									}
								} 
								catch (Exception e) {
									// IOExceptions are rethrown so the outer handler records and
									// logs them and the method returns null; every other
									// extraction failure becomes a BxDalbetiaRuntimeException that
									// reaches the caller.
									if (e instanceof IOException) {
										throw (IOException) e;
									}

									if (BxLogger.IsError()) {
										BxLogger.error(LOG_TAG,
												"Error while extracting remote resource.",
												e);
									}
									
									// An error recorded earlier is kept rather than overwritten.
									if(responseInfo != null && responseInfo.GetError() == null) {
										responseInfo.SetError(e);
									}

									throw new BxDalbetiaRuntimeException(
											"Error while extracting remote resource.",
											e);
								}
							}

						} catch (IOException e) {
							// Communication failures are swallowed: the error is stored, logged,
							// and the method returns null.
							if (responseInfo != null) {
								responseInfo.SetError(e);
							}

							if (BxLogger.IsError()) {
								BxLogger.error(LOG_TAG, "Communication error: ",
										e);
							}
						} catch (URISyntaxException e) {
							if (responseInfo != null) {
								responseInfo.SetError(e);
							}

							if (BxLogger.IsError()) {
								BxLogger.error(LOG_TAG, "URL systaxt exception",
										e);
							}
						} finally {
							// close inputstream
							if (is != null) {
								try {
									// A failure while closing is ignored so that it cannot hide
									// the result or an earlier error.
									is.close();
								} catch (IOException e) {
								}
							}
						}
					} else {
						if (BxLogger.IsError()) {
							BxLogger.error(LOG_TAG,
									"Could not find object extrator for resource type: "
											+ resourceType);
						}
					}
				} finally {
					// Runs on every path, including a missing extractor, the size-limit return and
					// runtime exceptions.
					if (con instanceof HttpURLConnection) {
						((HttpURLConnection) con).disconnect();
					}
				}
			}
		}

		return result;

	}

	/**
	 * Returns true only when the URL parses, has a non-empty scheme and that scheme has a handler.
	 * A relative URL is false, and an unparsable one logs a warning and is also false, so Download
	 * tries it over the network.
	 */
	private boolean IsDalbetiaSchemeUrl(String url) {
		boolean result = false;

		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();

			if (!TextUtils.isEmpty(scheme)) {
				BxSchemeHandler schemeHandler = BxSchemeHandlerFactory
						.GetSchemeHandler(scheme);

				if (schemeHandler != null) {
					result = true;
				} else {
					result = false;
				}
			}
		} catch (URISyntaxException e) {
			if (BxLogger.IsWarn()) {
				BxLogger.warn(
						LOG_TAG,
						String.format("The url '%s' does not have a valid uri symtax.", url),
						e);
			}
		}

		return result;
	}

	/**
	 * Parses the URL again to pick the handler; the result is null if no handler is found or the
	 * URL does not parse.
	 */
	private Object CreateDalbetiaResource(String url, Map<String, ?> params,
			String resourceType) {
		Object result = null;

		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();

			BxSchemeHandler schemeHandler = BxSchemeHandlerFactory
					.GetSchemeHandler(scheme);

			if (schemeHandler != null) {
				result = schemeHandler.CreateResource(url, params, resourceType);
			}
		} catch (URISyntaxException e) {
			if (BxLogger.IsWarn()) {
				BxLogger.warn(
						LOG_TAG,
						String.format("The url '%s' does not have a valid uri symtax.", url),
						e);
			}
		}

		return result;
	}

	@Override
	public void PostContent(String url, String postContent, String contentType) {
		// Nothing is sent when either the body or the content type is null or empty.
		if (TextUtils.isEmpty(postContent) || TextUtils.isEmpty(contentType)) {
			return;
		}
		final URLConnection con = MakeConnection(url, null,
				"POST", null);

		if (con != null) {
			try {
				// The header carries the UTF-8 byte count, not the character count: "é" is one
				// character but two bytes.
				con.setRequestProperty(HEADER_CONTENT_LENGHT,
						String.valueOf(postContent.getBytes("UTF-8").length));
				con.setRequestProperty(HEADER_CONTENT_TYPE, contentType);
				// MakeConnection sets output mode only for non-empty POST parameters, and none are
				// passed here, so it is enabled here.
				con.setDoOutput(true);

				// Send data
				OutputStream os = con.getOutputStream();
				OutputStreamWriter wr = new OutputStreamWriter(os, "UTF-8");
				wr.write(postContent);
				wr.flush();

				wr.close();
				os.close();
				// The request goes out when its answer is read.
				con.getInputStream().close();
			} catch (IOException e) {
				// Failures are only logged, with the body, and never reported to the caller.
				if (BxLogger.IsWarn()) {
					BxLogger.warn(LOG_TAG,
							"Cound not send PostContent message to URL: "
									+ url + "; Post content: " + postContent);
				}
			} finally {
				// close connection
				if (con != null && con instanceof HttpURLConnection) {
					((HttpURLConnection) con).disconnect();
				}
			}
		}
	}

	/**
	 * Returns a buffered response stream, or null when the server reports a missing resource (such
	 * as HTTP 404), in which case the error is stored in the response info. Other IOExceptions
	 * propagate to Download.
	 */
	private InputStream GetInputStream(URLConnection con, String urlString,
			Map<String, ?> params, String httpRequestMethod,
			BxResourceResponseInformation responseInfo) throws IOException,
			URISyntaxException {

		InputStream is = null;

		try {
			is = con.getInputStream();
		} catch (FileNotFoundException e) {
			if (BxLogger.IsWarn()) {
				BxLogger.warn(
						LOG_TAG,
						String.format("File not found. Url: %s ", urlString),
						e);
			}

			if (responseInfo != null) {
				responseInfo.SetError(e);
			}
		}

		if (is != null) {
			is = new BufferedInputStream(is);
		}

		return is;
	}

	@Override
	public URLConnection MakeConnection(String urlString,
			Map<String, ?> params, String httpRequestMethod,
			BxResourceResponseInformation responseInfo) {
		BxApplication bxApplication = BxApplication.GetInstance();
		// Offline devices get no connection: status OFFLINE and a null return.
		if (!bxApplication.IsNetworkAvailableAndConnected()) {
			if (BxLogger.IsDebug()) {
				BxLogger.debug(LOG_TAG,
						"Device is offline. Unable to establish connection.");
			}
			if (responseInfo != null) {
				responseInfo.SetStatus(BxResourceResponseInformationStatus.OFFLINE);
			}
			return null;
		}

		URLConnection con = null;

		try {
			// Parameters reach the query string only for GET; for POST they are written to the
			// body below.
			urlString = BuildUrl(urlString, params, httpRequestMethod);

			URL url = null;

			try {
				url = new URL(urlString);
			} catch (MalformedURLException e) {
				BxLogger.error(LOG_TAG, "MalformedURLException occured", e);
				if (responseInfo != null) {
					responseInfo.SetError(e);
				}
				return null;
			}

			// Opening a connection does not yet contact the server; request settings can still be
			// changed up to the first read or write.
			con = url.openConnection();

			// Non-HTTP connections skip method and redirect setup.
			if (con instanceof HttpURLConnection) {
				((HttpURLConnection) con).setDoInput(true);
				((HttpURLConnection) con).setRequestMethod(httpRequestMethod);
				((HttpURLConnection) con).setInstanceFollowRedirects(true);
			}

			// Writing the POST body contacts the server, so the request is under way before the
			// connection is returned.
			if ("POST".equals(httpRequestMethod)
					&& params != null && params.size() > 0) {
				con.setDoOutput(true);

				String parameterstring = BuildParameterString(params);

				if (parameterstring != null && parameterstring.length() > 0) {
					OutputStreamWriter writer = new OutputStreamWriter(
							con.getOutputStream());
					writer.write(parameterstring);
					writer.flush();
				}
			}

		} catch (MalformedURLException e) {
			if (BxLogger.IsError()) {
				BxLogger.error(LOG_TAG, "MalformedURLException: " + urlString,
						e);
			}
			if (responseInfo != null) {
				responseInfo.SetError(e);
			}

			if (con != null) {
				con = null;
			}
		} catch (IOException e) {
			// Failures while setting the method or writing the POST body give a null connection,
			// with the error stored.
			if (BxLogger.IsError()) {
				BxLogger.error(LOG_TAG,
						"Could not open url connection to: " + urlString, e);
			}
			if (responseInfo != null) {
				responseInfo.SetError(e);
			}

			if (con != null) {
				con = null;
			}
		}

		return con;
	}

	/**
	 * Returns null for an empty URL and the URL unchanged when there is no data context;
	 * parameters are appended only when a context is given.
	 */
	private String ChangeURLInAContextDependedWay(String urlString,
			Map<String, Object> params, BxDataContext dataCtx,
			String httpRequestMethod) {
		String result = null;

		if (!TextUtils.isEmpty(urlString)) {
			if (dataCtx == null) {
				result = urlString;
			} else {

				String urlAdditionalParams = (String) dataCtx.Get(
						"article.linkargs", null);
				if (urlAdditionalParams != null) {
					if (BxLogger.IsDebug()) {
						BxLogger.debug(
								LOG_TAG,
								"Additional URL parameters found for the current data context: "
										+ urlAdditionalParams);
					}

					Map<String, String> additionalParams = BxUrlUtils
							.ExtractURLParametersFromString(urlAdditionalParams);

					if (additionalParams != null && additionalParams.size() > 0) {
						// Context arguments override caller parameters with the same key, and they
						// are added to the caller's own map.
						params.putAll(additionalParams);
					}
				}

				result = AppendParametersToUrl(urlString, params,
						httpRequestMethod);

				String urlRewriteFragment = (String) dataCtx.Get(
						"article.linknavformat", null);

				if (urlRewriteFragment != null) {
					if (BxLogger.IsDebug()) {
						BxLogger.debug(
								LOG_TAG,
								"Url rewrite fragment found for the current context: "
										+ urlRewriteFragment);
					}

					if (urlRewriteFragment.indexOf("@@@{0}@@@") != -1) {
						result = urlRewriteFragment.replaceAll(Pattern
								.quote("@@@{0}@@@"),
								Matcher.quoteReplacement(result));
					} else {
						if (BxLogger.IsWarn()) {
							BxLogger.warn(
									LOG_TAG,
									"'article.linknavformat' key available (data: '"
											+ urlRewriteFragment
											+ "') but the data does not have the generic url paceholder! '@@@{0}@@@'");
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Only GET with non-empty parameters changes the URL.
	 */
	private String AppendParametersToUrl(String urlString,
			Map<String, ?> params, String httpRequestMethod) {
		String result = urlString;

		if ("GET".equals(httpRequestMethod)
				&& params != null && params.size() > 0) {

			String parameterstring = BuildParameterString(params);

			if (parameterstring != null && parameterstring.length() > 0) {
				if (BxLogger.IsDebug()) {
					BxLogger.debug(LOG_TAG,
							"Appending URL '" + result
									+ "' with parameters '" + parameterstring
									+ "'.");
				}
				if (result.lastIndexOf("?") != -1) {
					if (BxLogger.IsDebug()) {
						BxLogger.debug(LOG_TAG,
								"Found URL with existing parameters. Appending parameters...");
					}
					result += ("&" + parameterstring);
				} else {
					result += ("?" + parameterstring);
				}
			}
		}

		return result;
	}

	@Override
	public void RemoveResourceTypeDownloadLimitation(
			ResourceTypeDownloadLimitation downloadLimitation) {
		// Removal is by resource type, so any limitation object with the same type removes the one
		// currently stored.
		resourceTypeLimitations.remove(downloadLimitation.resourceType);

		if (BxLogger.IsDebug()) {
			BxLogger.debug(LOG_TAG,
					"Resource type download limitation removed: "
							+ downloadLimitation);
		}
	}

	/**
	 * Encodes each non-null entry as key=value joined by "&", in the map's iteration order, and
	 * skips null values. {q="a b", n=3} gives "q=a+b&n=3". The single-argument URLEncoder.encode
	 * uses the platform default charset. The map must not be null.
	 */
	private static String BuildParameterString(Map<String, ?> params) {
		StringBuffer paramsStringBuilder = new StringBuffer();

		Set<String> keysSet = params.keySet();
		if (keysSet != null && keysSet.size() > 0) {
			Iterator<String> keyIterator = keysSet.iterator();

			while (keyIterator.hasNext()) {
				String currKey = keyIterator.next();
				Object paramObj = params.get(currKey);
				if (paramObj != null) {
					String currValue = null;

					if (paramObj instanceof String) {
						currValue = (String) paramObj;
					} else {
						currValue = paramObj.toString();
					}

					paramsStringBuilder.append(URLEncoder.encode(currKey)
							+ "=" + URLEncoder.encode(currValue));

					if (keyIterator.hasNext()) {
						paramsStringBuilder.append("&");
					}
				}
			}
		}

		return paramsStringBuilder.toString();
	}

	@Override
	public String BuildUrlContextDependant(String baseUrl,
			Map<String, ?> params, String httpRequestMethod,
			BxDataContext dataCtx) {

		// A null parameter map is replaced by an empty one; otherwise the caller's map is used
		// directly and receives the context arguments.
		String result = ChangeURLInAContextDependedWay(baseUrl, params == null ? new HashMap<String, Object>()
				: (Map<String, Object>) params, dataCtx, httpRequestMethod);

		if (BxLogger.IsDebug()) {
			BxLogger.debug(LOG_TAG, "Build url: " + result);
		}

		return result;
	}

	/**
	 * Used by MakeConnection; unlike the context-dependent variant, it never consults a data
	 * context.
	 */
	public String BuildUrl(String baseUrl, Map<String, ?> params,
			String httpRequestMethod) {
		String result = AppendParametersToUrl(baseUrl, params,
				httpRequestMethod);

		if (BxLogger.IsDebug()) {
			BxLogger.debug(LOG_TAG, "Build url: " + result);
		}

		return result;
	}
	
	@Override
	public void AddResourceTypeDownloadLimitation(
			ResourceTypeDownloadLimitation downloadLimitation) {
		// A second limitation for the same resource type replaces the first.
		resourceTypeLimitations.put(downloadLimitation.resourceType,
				downloadLimitation);

		if (BxLogger.IsDebug()) {
			BxLogger.debug(LOG_TAG, "New resource type download limitation added: "
					+ downloadLimitation);
		}
	}
}

/*
 * Maps resource-type names to BxDataExtractor objects that turn a stream, byte array or string
 * into a typed value: images, bitmaps, text, property bags, RSS feeds, colors, numbers, dates,
 * booleans, font sizes, view bounds, screen navigation and manifest data sources. GetDataExtractor
 * lowercases the requested type, builds the matching extractor on first request under a
 * class-level lock, and caches it in a concurrent map that AddCustomDataExtractor can also fill or
 * overwrite. Cached extractors are shared by every caller, and none of the shown ones keeps
 * per-call state in fields. Many of them accept only string input and throw
 * UnsupportedOperationException for streams or bytes. The data-source extractor reads a property
 * bag and can call back into GetDataExtractor to resolve the resource it refers to.
 */
package dalbetia.mobile.util.data.extractor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.exception.BxDalbetiaRuntimeException;
import dalbetia.mobile.model.BxManifestDataSource;
import dalbetia.mobile.model.BxPropertyBag;
import dalbetia.mobile.model.BxPropertyValue;
import dalbetia.mobile.model.rss.BxRssFeed;
import dalbetia.mobile.screen.BxScreenModel;
import dalbetia.mobile.service.BxParseService;
import dalbetia.mobile.service.BxPropertyService;
import dalbetia.mobile.service.BxResourceInformationService;
import dalbetia.mobile.service.BxResourceService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxFontUtils;
import dalbetia.mobile.util.BxGraphicsUtils;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.view.BxViewFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public final class BxDataExtractorFactory {
	
	private static final String LOG_TAG = "BxDataExtractor";
	
	/**
	 * Fetched once when the class initialises and shared by the RSS and property-bag extractors
	 * below.
	 */
	private static final BxParseService parseService = BxServiceFactory.GetParseService();
	
	/**
	 * Extensible dictionary data extractor. Concurrent, because lookups read it outside the lock.
	 */
	private static final Map<String, BxDataExtractor> dataExtractors = new ConcurrentHashMap<String, BxDataExtractor>();
	
	/**
	 * Returns the cached extractor for a resource type, creating it on first request with
	 * double-checked locking: the unlocked containsKey check serves the common cached case, and
	 * the second check inside the lock stops two threads from both building an extractor for the
	 * same type. Unknown types are logged and rejected with BxDalbetiaRuntimeException, so this
	 * method never returns null for a built-in type.
	 */
	@SuppressWarnings("unused")
	public static BxDataExtractor GetDataExtractor(String resourceType) {
		if (TextUtils.isEmpty(resourceType)) {
			throw new IllegalArgumentException("'resourceType' cannot be EMPTY.");
		}
		// The cache key is the lowercased type, and every comparison below is case-insensitive.
		// For example, "Image9Patch" becomes the key "image9patch" and still matches the
		// "image9Patch" branch.
		resourceType = resourceType.toLowerCase(Locale.getDefault());
		if (!dataExtractors.containsKey(resourceType)) {
			synchronized (BxDataExtractorFactory.class) {
				if (!dataExtractors.containsKey(resourceType)) {
					if ("image".equalsIgnoreCase(resourceType)) {
						dataExtractors.put(resourceType, GetImageExtractor()); 
					} else if ("image9Patch".equalsIgnoreCase(resourceType)) {
						dataExtractors.put(resourceType, GetImageNinePatchExtractor());
					} else if ("bitmap".equalsIgnoreCase(resourceType)) {
						dataExtractors.put(resourceType, GetBitmapExtractor());
					} else if ("literal".equalsIgnoreCase(resourceType)) {
						dataExtractors.put(resourceType, GetLiteralExtractor());
					} else if ("prop".equalsIgnoreCase(resourceType)){
						dataExtractors.put(resourceType, GetPropertyBagExtractor());
					} else if ("rss".equalsIgnoreCase(resourceType)) {
						dataExtractors.put(resourceType, GetRssFeedExtractor());
					} else if ("color".equalsIgnoreCase(resourceType)) {
						dataExtractors.put(resourceType, GetColorExtractor());
					} else if ("number".equalsIgnoreCase(resourceType)) {
						dataExtractors.put(resourceType, GetNumberExtractor());
					} else if ("datasource".equalsIgnoreCase(resourceType)) {
						dataExtractors.put(resourceType, GetDataSourceExtractor());
					} else if ("date".equalsIgnoreCase(resourceType)) {
						dataExtractors.put(resourceType, GetDateExtractor());
					} else if ("screenType".equalsIgnoreCase(resourceType)) {
						dataExtractors.put(resourceType, GetLiteralExtractor());
					} else if ("interstitialType".equalsIgnoreCase(resourceType)) {
						dataExtractors.put(resourceType, GetLiteralExtractor());
					} else if ("navigation".equalsIgnoreCase(resourceType)) {
						dataExtractors.put(resourceType, GetNavigationExtractor());
					} else if ("boolean".equalsIgnoreCase(resourceType)) {
						dataExtractors.put(resourceType, GetBooleanExtractor());
					} else if ("fontsize".equalsIgnoreCase(resourceType)) {
						dataExtractors.put(resourceType, GetFontSizeExtractor());
					} else if ("activityIndicatorStyle".equalsIgnoreCase(resourceType)) {
						dataExtractors.put(resourceType, GetLiteralExtractor());
					} else if ("bounds".equalsIgnoreCase(resourceType)) {
						dataExtractors.put(resourceType, GetBoundsExtractor());
					} else {
						String message = String.format("Resource type [%s] extractor not found.", resourceType);
						BxLogger.error(LOG_TAG, message);
						throw new BxDalbetiaRuntimeException(message);
					}
				}
			}
		}
		// Read after the lock is released. A custom extractor registered for the same key in the
		// meantime would be the one returned.
		return dataExtractors.get(resourceType);
	}
	
	/**
	 * Registers a custom data extractor for the given resource type.
	 *   
	 * @param resourceType A resource type for registered data extractor to be stored into.
	 * @param dataExtractor The custom {@link BxDataExtractor} instance to be registered in extractors storage.
	 */
	public static void AddCustomDataExtractor(String resourceType, BxDataExtractor dataExtractor) {
		// Overwrites any extractor already cached under this key, built-in ones included. The key
		// is stored exactly as given, while GetDataExtractor lowercases its argument before
		// looking it up, so only a lowercase key can be reached through GetDataExtractor.
		if (TextUtils.isEmpty(resourceType)) {
			throw new IllegalArgumentException("'resourceType' cannot be EMPTY.");
		}
		if (dataExtractor == null) {
			throw new IllegalArgumentException("'dataExtractor' cannot be NULL.");
		}
		// Takes the same lock that GetDataExtractor holds while it creates extractors, so a
		// registration cannot interleave with a check-then-put for the same key.
		synchronized (BxDataExtractorFactory.class) {
			dataExtractors.put(resourceType, dataExtractor);
		}
	}
	
	/**
	 * Parses a comma-separated navigation string into a BxScreenNavigation. It needs at least
	 * three fields, and fields four to seven are optional. Each failure path queues a diagnostics
	 * report before it throws IllegalArgumentException.
	 */
	@SuppressWarnings("unused")
	private static BxDataExtractor GetNavigationExtractor() {
		return new BxDataExtractor() {
			
			@Override
			public Object Extract(InputStream data) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public Object Extract(byte[] data) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public Object Extract(String data) {
				if (TextUtils.isEmpty(data)) {
					BxServiceFactory.GetDiagnosticsService().QueueDiagnosticReport(null,
							"Invalid navigation elements count for navigation: " + 0);
					throw new IllegalArgumentException("stringData cannot be empty.");
				}
				// Catches input made only of whitespace, which passes the isEmpty check above.
				data = data.trim();
				if (data.length() == 0) {
					BxServiceFactory.GetDiagnosticsService().QueueDiagnosticReport(null,
							"Invalid navigation elements count for navigation: " + 0);
					throw new IllegalArgumentException("stringData must have no whitespace characters.");
				}
				// String.split drops trailing empty fields, so "a,b,c,," yields three elements and
				// the optional fields are treated as absent.
				String[] elements = data.split(",");
				if (elements.length < 3) {

					BxServiceFactory.GetDiagnosticsService().QueueDiagnosticReport(null,
							"Invalid navigation elements count for navigation: " + data + " " + elements.length);
					// Invalid navigation elements count
					throw new IllegalArgumentException();
				} else {
					// Removing any whitespaces characters
					for (int i = 0; i < elements.length; i++) {

						if (elements[i] == null) continue;

						// Trimming
						elements[i] = elements[i].trim();

						// A blank field becomes null rather than an empty string. For example, "a,
						// ,c" passes null as the second constructor argument.
						if (elements[i].length() == 0) {
							elements[i] = null;
						}
					}

					// Optional fields fall back by position. Only a missing field gets a default.
					// A field that is present but blank stays null, so "a,b,c,,,," keeps target
					// and history null instead of using the URN defaults.
					String interstitialId = elements.length >= 4 ? elements[3] : null;
					String transitionId = elements.length >= 5 ? elements[4] : null;
					String target = elements.length >= 6 ? elements[5] : "urn:bx:mobile:target:hosted";
					String history = elements.length >= 7 ? elements[6] : "urn:bx:mobile:history:screen:default";

					return new BxScreenModel.BxScreenNavigation(elements[0], elements[1], elements[2],
							interstitialId, transitionId, target, history);
				}
			}
		};
	}
	
	/**
	 * Turns a font size, either a number or one of the keywords small, medium or large, into a
	 * device font size. Any other value falls back to the medium size with a warning.
	 */
	private static BxDataExtractor GetFontSizeExtractor() {
		return new BxDataExtractor() {
			
			private static final String SMALL_STR = "small";
			private static final String MEDIUM_STR = "medium";
			private static final String LARGE_STR = "large";
			
			// Sizes used when BxFontUtils reports no positive default. They are passed through the
			// same device conversion as numeric input.
			private static final int DEFAULT_SMALL_VALUE = 8;
			private static final int DEFAULT_MEDIUM_VALUE = 10;
			private static final int DEFAULT_LARGE_VALUE = 12;
			
			@Override
			public Object Extract(InputStream data) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public Object Extract(byte[] data) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public Object Extract(String data) {
				Integer answer = null;
				
				try {
					// Numeric input is converted for the device. Null input also lands in the
					// catch below, because parseInt(null) throws NumberFormatException, and then
					// matches no keyword.
					answer = Integer.parseInt(data);
					answer = BxGraphicsUtils.ConvertFontSizeToDeviceFontSize(answer);
				} catch (NumberFormatException nfe) {
					// Not a number
					if (SMALL_STR.equalsIgnoreCase(data)) {
						answer = GetSmallFontSize();
					} else if (MEDIUM_STR.equalsIgnoreCase(data)) {
						answer = GetMediumFontSize();
					} else if (LARGE_STR.equalsIgnoreCase(data)) {
						answer = GetLargeFontSize();
					}
				}
				
				// Reached for unknown keywords and null. For example, "huge" returns the medium
				// size.
				if (answer == null) {
					answer = GetMediumFontSize();
					if (BxLogger.IsWarn()) {
						BxLogger.warn(LOG_TAG, "Cound not parse '" + data + "' value as a fontSize. " +
								"Returning default value of: " + answer);
					}
				}
				
				return answer;
			}
			
			// Each keyword size prefers the configured default and uses the built-in constant only
			// when that default is zero or negative.
			private Integer GetSmallFontSize() {
				int answer = BxFontUtils.GetDefaultSmallFontSize();
				
				if (answer <= 0) {
					answer = BxGraphicsUtils.ConvertFontSizeToDeviceFontSize(DEFAULT_SMALL_VALUE);
				}
				return answer;
			}

			private Integer GetMediumFontSize() {
				int answer = BxFontUtils.GetDefaultMediumFontSize();
				
				if (answer <= 0) {
					answer = BxGraphicsUtils.ConvertFontSizeToDeviceFontSize(DEFAULT_MEDIUM_VALUE);
				}
				return answer;
			}
			
			private Integer GetLargeFontSize() {
				int answer = BxFontUtils.GetDefaultLargeFontSize();
				
				if (answer <= 0) {
					answer = BxGraphicsUtils.ConvertFontSizeToDeviceFontSize(DEFAULT_LARGE_VALUE);
				}
				return answer;
			}
		};
	}
	
	/**
	 * Returns Boolean.TRUE only for "1", "true" or "yes", ignoring case. Everything else,
	 * including null, "0" and " yes" with a leading space, returns Boolean.FALSE.
	 */
	private static BxDataExtractor GetBooleanExtractor() {
		return new BxDataExtractor() {
			
			private final String[] TRUE_VALUES = {"1", "true", "yes" };
			
			@Override
			public Object Extract(InputStream data) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public Object Extract(byte[] data) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public Object Extract(String data) {
				for (int i = 0; i < TRUE_VALUES.length; i++) {
					if (TRUE_VALUES[i].equalsIgnoreCase(data)) 
						return Boolean.TRUE;
				}
				return Boolean.FALSE;
			}
		};	
	}
	
	/**
	 * Parses a timestamp such as 2020-01-31T13:45:00 in the device's default time zone and returns
	 * epoch milliseconds as a Long. Null, empty or unparseable text returns 0L instead of
	 * throwing.
	 */
	private static BxDataExtractor GetDateExtractor() {
		return new BxDataExtractor() {
			
			private static final String FEED_DATA_REGEX_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

			@Override
			public Object Extract(InputStream data) {
				throw new UnsupportedOperationException();
			}

			@Override
			public Object Extract(byte[] data) {
				throw new UnsupportedOperationException();
			}

			@SuppressWarnings("deprecation")
			@Override
			public Object Extract(String data) {
				// A new formatter on each call means the one cached extractor never shares a
				// SimpleDateFormat, which is not thread-safe, between threads.
				final SimpleDateFormat dateFormat = new SimpleDateFormat(FEED_DATA_REGEX_PATTERN, Locale.getDefault());

				Date parsedDate = null;
				if (data != null && data.length() > 0) {
					try {
						// DateFormat.parse(String) reads from the start of the text and ignores
						// anything left after a match, so a trailing zone or fraction does not
						// cause a failure.
						parsedDate = dateFormat.parse(data);
					} catch (final ParseException pe) {
						BxLogger.warn("Cannot parse date '" + data + "'.",  pe);
					}
				}
				return parsedDate != null ? parsedDate.getTime() : 0l;
			}
		};
	}
	
	private static BxDataExtractor GetDataSourceExtractor() {
		return new BxManifestDataSourceExtrator();
	}
	
	/**
	 * Decodes image data into a Bitmap. Byte input is wrapped in a stream so both inputs take the
	 * same decoding path, and string input is rejected.
	 */
	private static BxDataExtractor GetBitmapExtractor() {
		return new BxDataExtractor() {
			
			@Override
			public Object Extract(InputStream data) {
				return BxGraphicsUtils.GetBitmapFromStream(data);
			}
			
			@Override
			public Object Extract(byte[] data) {
				// Closing is done only for form's sake. ByteArrayInputStream holds no system
				// resource.
				ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
				Object resultImage = Extract(inputStream);
				try {
					inputStream.close();
				} catch (IOException e) {
					// Do nothing here. There's NO need to close ByteArrayInputStream
				}
				return resultImage;
			}
			
			@Override
			public Object Extract(String data) {
				throw new UnsupportedOperationException("Cannot create image from string literal. ASCII art not supported.");
			}
		};		
	}
	
	/**
	 * Builds a BitmapDrawable from the bitmap produced by the "bitmap" base extractor. It uses the
	 * application's Resources so the drawable takes the display density into account. A null
	 * bitmap yields null.
	 */
	private static BxBaseImageExtractor<BitmapDrawable> GetImageExtractor() {
		return new BxBaseImageExtractor<BitmapDrawable>() {

			@Override
			protected BitmapDrawable GetDrawableFromBitmap(Bitmap sourceBitmap) {
				BitmapDrawable resultDrawable = null;
				if (sourceBitmap != null) {
					Context applicationContext = BxApplication.GetInstance();
					Resources resources = applicationContext.getResources();
					resultDrawable = new BitmapDrawable(resources, sourceBitmap);
				}
				return resultDrawable;
			}
		};
	}
	
	/**
	 * Builds a NinePatchDrawable when the decoded bitmap carries a valid compiled nine-patch
	 * chunk, and otherwise falls back to a plain BitmapDrawable so the image still shows. A null
	 * bitmap yields null.
	 */
	private static BxBaseImageExtractor<Drawable> GetImageNinePatchExtractor() {
		return new BxBaseImageExtractor<Drawable>() {

			@Override
			protected Drawable GetDrawableFromBitmap(Bitmap sourceBitmap) {
				Drawable resultDrawable = null;
				
				if (sourceBitmap != null) {
					Context applicationContext = BxApplication.GetInstance();
					Resources resources = applicationContext.getResources();
					
					byte[] ninePatchChunk = sourceBitmap.getNinePatchChunk();
					if (ninePatchChunk != null && NinePatch.isNinePatchChunk(ninePatchChunk)) {
						// The empty Rect supplies zero padding, and null is passed as the source
						// name.
						resultDrawable = new NinePatchDrawable(resources, sourceBitmap, ninePatchChunk, new Rect(), null);
					} else {
						BxLogger.info(LOG_TAG, "The source image is not a compiled nine patch image.");
						BxLogger.info(LOG_TAG, "Trying to extract data from source nine patch image.");
						BxLogger.warn(LOG_TAG, "The source image is not a source nor compiled nine patch image."
								+ " Failback to normal BitmapDrawable.");
						resultDrawable = new BitmapDrawable(resources, sourceBitmap);
					}
				}
				
				return resultDrawable;
			}
		};
	}
	
	/**
	 * Parses RSS feeds. Stream input is closed here, and a parse failure is logged and returns
	 * null. String and byte input let parse exceptions reach the caller.
	 */
	private static BxDataExtractor GetRssFeedExtractor() {
		return new BxDataExtractor() {
			
			@Override
			public Object Extract(InputStream data) {
				BxRssFeed rssFeed = null;
				try {
					rssFeed = parseService.ParseRssFeed(data);
				} catch (Exception ex){
					if (BxLogger.IsError()) {
						BxLogger.error("Could not get RSS Feed from a HTTP connection", ex);
					}
				} finally {
					// Closed whether or not the feed parsed.
					try {
						data.close();
					} catch (final IOException e) {
						if (BxLogger.IsError()) {
							BxLogger.error("Could not get RSS Feed from a HTTP connection", e);
						}
					}
				}
				return rssFeed;
			}
			
			@Override
			public Object Extract(byte[] data) {
				// Bytes are decoded with the platform's default charset before being parsed.
				String rssFeedLiteral = new String(data);
				return Extract(rssFeedLiteral);
			}
			
			@Override
			public Object Extract(String data) {
				return parseService.ParseRssFeed(data);
			}
		};
	}

	/**
	 * Parses property bags. Unlike the RSS extractor, a parse exception from stream input reaches
	 * the caller, but the stream is still closed first by the finally block.
	 */
	private static BxDataExtractor GetPropertyBagExtractor() {
		return new BxDataExtractor() {

			@Override
			public Object Extract(InputStream data) {
				BxPropertyBag result = null;
				try {
					result = parseService.ParsePropertyBag(data);
				} finally {
					// Closed whether or not the bag parsed.
					try {
						data.close();
					} catch (final IOException ioe) {
						BxLogger.error("Could not get PropertyBag from http connection", ioe);
					}
				}
				return result;
			}
			
			@Override
			public Object Extract(byte[] data) {
				// Bytes are decoded with the platform's default charset.
				String propertyBagLiteral = new String(data);
				return Extract(propertyBagLiteral);
			}
			
			@Override
			public Object Extract(String data) {
				return parseService.ParsePropertyBag(data);
			}
		};
	}
	
	/**
	 * Returns text unchanged. Stream input is read fully, with the platform's default charset, in
	 * chunks of BUFFER_SIZE chars and then closed, so the caller cannot reuse the stream. An
	 * IOException is logged and yields null.
	 */
	private static BxDataExtractor GetLiteralExtractor() {
		return new BxDataExtractor() {
			
			private static final int BUFFER_SIZE = 10240;
			
			@Override
			public Object Extract(InputStream data) {
				String answer = null;
				try {
					Reader reader = new InputStreamReader(data);
					char[] readData = new char[BUFFER_SIZE];
					int count;

					StringBuilder stringBuilder = new StringBuilder();
					// The loop ends when read returns -1. A chunk of zero chars falls back to a
					// single-char read so the loop cannot spin without progress.
					while ((count = reader.read(readData)) != -1) {
						if (count != 0) {
							stringBuilder.append(readData, 0, count);
						} else {
							count = reader.read();
							if (count == -1) {
								break;
							}
							stringBuilder.append(count);
						}
					}
					answer = stringBuilder.toString();
				} catch (IOException ioe) {
					BxLogger.error("Could not extract string literal data from http connection.", ioe);
				} finally {
					// Closed whether or not reading succeeded.
					try {
						data.close();
					} catch (IOException ioe) {
						BxLogger.error("Could not extract string literal data from http connection.", ioe);
					}
				}
				return answer;
			}
			
			// Bytes are decoded with the platform's default charset and returned as a String.
			@Override
			public Object Extract(byte[] data) {
				return Extract(new String(data));
			}
			
			@Override
			public Object Extract(String data) {
				return data;
			}
		};
	}

	/**
	 * Parses a color into an ARGB int. It accepts "transparent" as 0, the names and #-prefixed hex
	 * forms that Color.parseColor accepts, and six- or eight-digit hex without the '#'. For
	 * example, "ff0000" becomes "#FF0000", which gives 0xFFFF0000.
	 */
	private static BxDataExtractor GetColorExtractor() {
		return new BxDataExtractor() {
			
			// Special case: fully transparent color
			private static final String COLOR_TRANSPARENT = "TRANSPARENT";
			
			@Override
			public Object Extract(InputStream data) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public Object Extract(byte[] data) {
				return Extract(new String(data));
			}
			
			@Override
			public Object Extract(String data) {
				// Locale-independent upper-casing
				data = data.toUpperCase(Locale.US);
				// Trimming happens after upper-casing, so a padded " transparent " still reaches
				// the TRANSPARENT branch. Null input throws NullPointerException.
				data = data.trim();
				
				Integer colorInt;
				if (COLOR_TRANSPARENT.equalsIgnoreCase(data)) {
					colorInt = 0;
				} else {
					try {
						colorInt = Color.parseColor(data);
					} catch (IllegalArgumentException iae) {
						// Retry hex values given without the leading '#'
						if (data.length() == 6 || data.length() == 8) {
							if (!data.startsWith("#")) {
								colorInt = Color.parseColor(String.format("#%s", data));
							} else {
								throw iae;
							}
						} else {
							throw iae;
						}
					}
				}

				return colorInt;
			}
		};
	}
	
	/**
	 * Parses integers. String input must be plain decimal text, since parseInt does not trim. Byte
	 * input holds up to four little-endian bytes. Stream input is rejected.
	 */
	private static BxDataExtractor GetNumberExtractor() {
		return new BxDataExtractor() {
			
			@Override
			public Object Extract(InputStream data) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public Object Extract(byte[] data) {
				// More than four bytes cannot fit in an int. An empty array returns 0.
				if (data.length > 4) {
					throw new IllegalArgumentException("Only integer type is supported.");
				}
				
				int answer = 0;
				// Byte i is shifted left by 8*i bits, so the first byte is the least significant.
				// For example, {0x01, 0x02} gives 0x0201, which is 513. Masking with 0xFF stops
				// sign extension, so a byte of -1 contributes 0xFF.
				for (int i = data.length - 1; i >= 0; i--) {
					int shiftVal = (data[i] & 0xFF) << (i * 8);
					answer |= shiftVal;
				}
				return answer;
			}
			
			@Override
			public Object Extract(String data) {
				Integer answer = null;
				// Null or empty input yields null instead of throwing. Non-numeric text throws
				// BxDalbetiaRuntimeException.
				if (TextUtils.isEmpty(data)) {
					if (BxLogger.IsWarn()) {
						BxLogger.warn(LOG_TAG, "NULL or empty string passed to be parsed as number. " +
								"Fix your Merlin manifest!.");
					}
				} else {
					try {
						answer = Integer.parseInt(data);
					} catch (final NumberFormatException nfe) {
						String message = "Could not convert string '" + data + "' to integer number.";
						if (BxLogger.IsError()) {
							BxLogger.error(LOG_TAG, message, nfe);
						}
						throw new BxDalbetiaRuntimeException(message, nfe);
					}
				}
				return answer;
			}
		};
	}
	
	/**
	 * Parses view bounds through BxViewFactory.BxViewBounds. Stream and byte input are decoded as
	 * UTF-8 first.
	 */
	private static BxDataExtractor GetBoundsExtractor() {
		return new BxDataExtractor() {
			
			// A delimiter of \A matches only at the start of the input, so the Scanner returns the
			// whole stream as a single token. On an empty stream, next() throws
			// NoSuchElementException.
			private static final String REGEX_BEGIN_INPUT = "\\A";
			
			@Override
			public Object Extract(InputStream data) {
				Scanner s = new Scanner(data, "UTF-8"); 
				s.useDelimiter(REGEX_BEGIN_INPUT);
				String dataToParse = s.next();
				// Closing the Scanner also closes the caller's stream.
				s.close();
				
				return dataToParse != null ? Extract(dataToParse) : null;
			}
			
			@Override
			public Object Extract(byte[] data) {
				String dataToParse = null;
				try {
					dataToParse = new String(data, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					BxLogger.warn(LOG_TAG, "Could not create string from byte array. Encoding:UTF-8");
				}
				return dataToParse != null ? Extract(dataToParse) : null;
			}
			
			@Override
			public Object Extract(String data) {
				return BxViewFactory.BxViewBounds.ParseViewBoundsData(data);
			}
		};
	}
	
	/**
	 * Builds a BxManifestDataSource from a property bag whose key is passed as the string input.
	 * It reads an optional TTL and a source value that is a URL, a literal or a reference to
	 * another resource. It always returns a data source object, which may be empty if the bag or
	 * its value is missing.
	 */
	public static class BxManifestDataSourceExtrator implements BxDataExtractor {
		
		@Override
		public Object Extract(InputStream data) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public Object Extract(byte[] data) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public Object Extract(String data) {
			return Extract(data, false);
		}
		
		/**
		 * When reload is true, it is passed to the resource service for URL sources and carried
		 * into nested data-source references.
		 */
		public Object Extract(String data, boolean reload) {
			BxManifestDataSource newDataSource = new BxManifestDataSource();
			Object dataSourceData = null;
			
			BxPropertyService propertyService = BxServiceFactory.GetPropertyService();
			// The input string is a property-bag key, not the data itself.
			BxPropertyBag dataSourcePropertyBag = propertyService.GetPropertyBag(data);
			if (dataSourcePropertyBag != null) {
				// Reading TTL value if any
				final BxPropertyValue dataSourceTtlPropertyValue
						= (BxPropertyValue) dataSourcePropertyBag.Get("urn:bx:merlin:datasource:ttl");
				if (dataSourceTtlPropertyValue != null) {
					// The TTL is applied only when its resource type is exactly "number". The
					// value is then cast straight to Integer, which matches what the number
					// extractor returns.
					if ("number".equals(dataSourceTtlPropertyValue.GetResourceType())) {
						Integer dataSourceTtlValue = (Integer) dataSourceTtlPropertyValue.GetValue();
						if (dataSourceTtlValue != null) {
							newDataSource.SetTtl(dataSourceTtlValue);
						}
					} else {
						if (BxLogger.IsWarn()) {
							BxLogger.warn(LOG_TAG, "Incorrect TTL property value resource type. " +
									"It should be 'number'. Value: " + dataSourceTtlPropertyValue);
						}
					}
				}
				
				final BxPropertyValue dataSourcePropertyValue
						= (BxPropertyValue) dataSourcePropertyBag.Get("urn:bx:merlin:datasource");
				if (dataSourcePropertyValue != null) {
					newDataSource.SetValueType(dataSourcePropertyValue.GetType());
					
					// The value type is matched case-sensitively here. Any type other than url,
					// literal or ref leaves the data null, and no source is set.
					if ("url".equals(dataSourcePropertyValue.GetType())) {
						BxResourceService resourceService = BxServiceFactory.GetResourceService();
						final String resourceUrl = (String) dataSourcePropertyValue.GetValue();
						// The resource service fetches the URL with screen scope, and the resource
						// type tells it how to extract the result.
						dataSourceData = resourceService.Get(resourceUrl, dataSourcePropertyValue.GetResourceType(), reload, BxResourceService.SCOPE_SCREEN);
						newDataSource.SetSource(resourceUrl);
					} else if ("literal".equals(dataSourcePropertyValue.GetType())) {
						dataSourceData = dataSourcePropertyValue.GetValue();
					} else if ("ref".equals(dataSourcePropertyValue.GetType())) {
						// A reference is resolved by the extractor for its resource type. An
						// unknown type throws from GetDataExtractor. A reference to another data
						// source keeps the reload flag by calling the two-argument overload
						// directly.
						BxDataExtractor resourceExtractor = GetDataExtractor(dataSourcePropertyValue.GetResourceType());
						if (resourceExtractor != null) {
							String resourceIdentifier = (String) dataSourcePropertyValue.GetValue();
							if (resourceExtractor instanceof BxManifestDataSourceExtrator) {
								dataSourceData = ((BxManifestDataSourceExtrator) resourceExtractor)
										.Extract(resourceIdentifier, reload);
							} else {
								dataSourceData = resourceExtractor.Extract(resourceIdentifier);
							}
							newDataSource.SetSource(resourceIdentifier);
						}
					}

					// Data is set even when null, for example for an unrecognised value type.
					newDataSource.SetData(dataSourceData);
				} else {
					if (BxLogger.IsError()) {
						BxLogger.error("Could not find datasource property value!");
					}
				}
			} else {
				if (BxLogger.IsError()) {
					BxLogger.error("Could not find datasource property bag by the key: " + data);
				}
			}
			
			// Only URL-backed sources are recorded in resource metadata. This check is
			// case-insensitive, unlike the case-sensitive branch choice above.
			if ("url".equalsIgnoreCase(newDataSource.GetValueType())) {
				final String url = newDataSource.GetSource();
				if (!TextUtils.isEmpty(url)) {
					final BxResourceInformationService resourceInfoService = BxServiceFactory.GetResourceInformationService();
					resourceInfoService.UpdateResourceMetaManifestDataSource(url, newDataSource);
				} else {
					if (BxLogger.IsWarn()) {
						BxLogger.warn(LOG_TAG, "Feed marked with URL does not have URL meta: " + newDataSource);
					}
				}
			}

			return newDataSource;
		}
	}
	
	/**
	 * Base for image extractors. The constructor names "bitmap" as the base resource type, and
	 * CreateObjectFromBase turns the base result into a Drawable subtype through
	 * GetDrawableFromBitmap.
	 */
	private static abstract class BxBaseImageExtractor<D extends Drawable> extends BxCompositeDataExtractor {
		
		public BxBaseImageExtractor() {
			// Images are built on top of the bitmap extractor
			super("bitmap");
		}
		
		/**
		 * Null passes through as null. Any non-Bitmap result is logged and rejected, which exposes
		 * a custom extractor registered under "bitmap" that returns something else.
		 */
		private Bitmap GetBitmap(Object result) {
			if (result != null && !IsBaseResourceTypeObject(result)) {
				String message = "Configuration mismatched. BitmapExtractor did not returned a Bitmap object! " +
						result.getClass();
				BxLogger.log("e", LOG_TAG, message);
				throw new BxDalbetiaRuntimeException(message);
			}
			
			return (Bitmap) result;
		}

		@Override
		public Object CreateObjectFromBase(Object result) {
			return GetDrawableFromBitmap(GetBitmap(result));
		}

		@Override
		public boolean IsBaseResourceTypeObject(Object result) {
			return (result instanceof Bitmap);
		}
		
		/**
		 * Implementations receive null when the base extractor produced nothing, and the ones
		 * shown return null in that case.
		 */
		protected abstract D GetDrawableFromBitmap(Bitmap baseResource); 
	}
}

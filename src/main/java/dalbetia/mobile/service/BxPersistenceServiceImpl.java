package dalbetia.mobile.service;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.model.BxPersistAware;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.BxPersistedResourceIdentifier;
import dalbetia.mobile.util.data.extractor.BxDataExtractor;
import dalbetia.mobile.util.data.extractor.BxDataExtractorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * All reads, writes and deletes of persisted files go through the static LOCKER. It is shared by
 * every instance, so only one file operation runs at a time process-wide.
 */
class BxPersistenceServiceImpl extends BxBaseService implements BxPersistenceService {
	// Constants
	private static final String LOG_TAG = "BxPersistenceService";

	// JPEG extensions.
	private static final String EXTENSION_JPG = ".jpg";
	private static final String EXTENSION_JPEG = ".jpeg";

	// Locked object.
	private static final Object LOCKER = new Object();

	// Members
	private BlockingQueue<BxResourceWriterDetails> que;
	private BxResourceWriterThread writerThread;
	/**
	 * Filled lazily and sorted before a binary search; null until the first successful listing.
	 */
	private volatile String[] bundledFileNames;

	//
	// Event handlers
	//

	@Override
	void InitService() {
		// Repeat calls do nothing.
		if (IsInitialized()) {
			return;
		}

		if (BxLogger.IsDebug()) {
			BxLogger.debug(LOG_TAG, "Initializing service...");
		}

		super.InitService();
	}

	@Override
	void PostInitService() {
		// Create writer que.
		que = new LinkedBlockingQueue<BxPersistenceServiceImpl.BxResourceWriterDetails>();

		// Create writer.
		writerThread = new BxResourceWriterThread(que);
		// Must run before any Store call, because Store puts into this queue.
		writerThread.start();

		super.PostInitService();
	}

	@Override
	void DestroyService() {
		if (IsDestroyed()) {
			return;
		}

		if (BxLogger.IsDebug()) {
			BxLogger.debug(LOG_TAG, "Destroying service...");
		}

		// Tell the writer thread to exit.
		writerThread.ShouldExit();
		// The thread keeps its own queue reference, so it can still clear pending items after
		// these fields are nulled.
		writerThread = null;

		// Release que.
		que = null;

		super.DestroyService();
	}

	//
	// Interface methods
	//

	@Override
	public Object Load(final String url, final String resourceType) {
		// Returns null for an empty type or url, for an unknown resource, and for any read error;
		// it never throws for these. LOCKER is held across both lookups, and the nested
		// synchronized blocks re-enter the same monitor.
		if (BxLogger.IsTrace()) {
			BxLogger.trace(LOG_TAG, "Trying to get value from persistence. URL: " + url + "; Resource type: " + resourceType);
		}

		Object result = null;

		// Validate
		if (TextUtils.isEmpty(resourceType)) {
			if (BxLogger.IsWarn()) {
				BxLogger.warn(LOG_TAG, "Empty resource type for resource url: " + url);
			}
		} else if (TextUtils.isEmpty(url)) {
			if (BxLogger.IsWarn()) {
				BxLogger.warn(LOG_TAG, "Empty resource url for resource type: " + resourceType);
			}
		} else {
			// Get persistence and bundled resources.
			synchronized (LOCKER) { // lock

				// Get persisted resources.
				result = LoadPersistedResource(url, resourceType);

				// A persisted copy always wins over a bundled asset with the same url.
				if (result == null) {
					if (BxLogger.IsDebug()) {
						BxLogger.debug(LOG_TAG, "Value not found in persistence store. Trying to load defaul value...");
					}

					// Get bundled resource.
					result = LoadBundledResource(url, resourceType);
				}

				if (result == null && BxLogger.IsDebug()) {
					BxLogger.debug(LOG_TAG, "Not a persisted or bundled resource: " + url);
				}
			}
		}

		return result;
	}

	/**
	 * Load bundled resource.
	 *
	 * @param url                  Url of the resource.
	 * @param resourceType         Type of the resource.
	 *
	 * @return Extracted resource data.
	 */
	private Object LoadBundledResource(final String url, final String resourceType) {
		if (BxLogger.IsTrace()) {
			BxLogger.trace(LOG_TAG, "Trying to load bundled resource: " + url);
		}

		InputStream stream = null;
		BufferedInputStream bis = null;

		Object result = null;

		try {
			stream = BundledResourceInputStream(url);
			if (stream == null) {
				// Nothing to do here.
				return result;
			}

			// Get data extractor
			BxDataExtractor extractor = BxDataExtractorFactory.GetDataExtractor(resourceType);
			// No extractor for this type means null even though the asset exists.
			if (extractor == null) {
				if (BxLogger.IsWarn()) {
					BxLogger.warn(LOG_TAG, "Could not find data extrator for resource type: " + resourceType);
				}

				// Done here.
				return result;
			}

			bis = new BufferedInputStream(stream);

			// Extract data.
			result = extractor.Extract(bis);

		} catch (Exception ex) {
			if (BxLogger.IsError()) {
				BxLogger.error(LOG_TAG, String.format("Error while reading bundled resource file. url: %s (%s)", url, resourceType), ex);
			}
		} finally {
			try {
				// Cleanup.
				if (bis != null) {
					// Closing the buffer also closes the underlying stream; the second close does
					// nothing more.
					bis.close();
				}

				if (stream != null) {
					stream.close();
				}
			} catch (IOException ex) {
				if (BxLogger.IsWarn()) {
					BxLogger.warn(LOG_TAG, "Could not close embedded resource inout stream.", ex);
				}
			}
		}

		return result;
	}

	/**
	 * Tries openFd first, which works only for assets stored uncompressed, then AssetManager.open
	 * by file name. Returns null if both fail; the caller owns the stream and must close it.
	 */
	@Override
	public InputStream BundledResourceInputStream(final String url) {
		InputStream stream = null;

		// if possible load as an AssetFileDescriptor (nocompress)
		AssetFileDescriptor afd = BundledFile(url);
		if (afd != null) {
			try {
				stream = afd.createInputStream();
			} catch (IOException ex) {
				if (BxLogger.IsWarn()) {
					BxLogger.warn(LOG_TAG, "Error while creating InputStream from AssetFileDescriptor for: " + url, ex);
				}
			}
		} else {
			if (BxLogger.IsInfo()) {
				BxLogger.info(LOG_TAG, "Could not load AssetFileDescriptor. Trying to get AssetInputStream.");
			}

			// Create resource identifier and application instance;
			final BxPersistedResourceIdentifier uid = BxPersistedResourceIdentifier.Create(url);
			final BxApplication app = BxApplication.GetInstance();

			try {
				// Try to get as asset input stream.
				AssetManager manager = app.getAssets();

				stream = manager.open(uid.FileName());
			} catch (FileNotFoundException ex) {
				if (BxLogger.IsWarn()) {
					BxLogger.warn(LOG_TAG, String.format("File '%s' was not found as an embedded resource. url: %s", uid.FileName(), url));
				}
			} catch (IOException ex) {
				if (BxLogger.IsWarn()) {
					BxLogger.warn(LOG_TAG, "Error while creating InputStream from AssetManager for: " + url, ex);
				}
			}
		}

		return stream;
	}

	/**
	 * Loads a persisted resource.
	 *
	 * @param url                  Url of the resource.
	 * @param resourceType         Type of the resource.
	 *
	 * @return Returns the resource data or null if not found.
	 */
	private Object LoadPersistedResource(final String url, final String resourceType) {
		if (BxLogger.IsTrace()) {
			BxLogger.trace(LOG_TAG, "Trying to load value from persistence store. url: " + url);
		}

		Object result = null;

		// Local resources.
		ObjectInputStream ois = null;
		BufferedInputStream bis = null;
		FileInputStream fstream = null;

		// getFileStreamPath returns a File whether or not it exists. A missing file therefore
		// shows up as the FileNotFoundException below, not as null here.
		File fpersisted = PersistedFile(url);
		if (fpersisted == null) {
			if (BxLogger.IsDebug()) {
				BxLogger.debug(LOG_TAG, "Persisted file not found. URL: " + url);
			}

			// Nothing to do here.
			return result;
		}

		try {
			fstream = new FileInputStream(fpersisted);
			if (fstream == null) {
				// Nothing to do here.
				return result;
			}

			bis = new BufferedInputStream(fstream);

			// Differentiate serialized resources from bitmap resources.
			if ("bitmap".equals(resourceType) || "image".equals(resourceType) || "image9Patch".equals(resourceType)) {
				// Use factory.
				BxDataExtractor extractor = BxDataExtractorFactory.GetDataExtractor(resourceType);

				// Extract data.
				result = extractor.Extract(bis);

			} else {
				// Load from file using ObjectInputStream
				ois = new ObjectInputStream(bis);
				// Non-image types must have been written by ObjectOutputStream in StoreInternal.
				result = ois.readObject();
			}
		} catch (FileNotFoundException ex) {
			// A missing persisted file is normal. Load then falls back to the bundled copy.
			if (BxLogger.IsWarn()) {
				BxLogger.warn(LOG_TAG, String.format("File '%s' was not found. url: %s (%s)", fpersisted.getAbsoluteFile(), url, resourceType));
			}
		} catch (Exception ex) {
			if (BxLogger.IsError()) {
				BxLogger.error(LOG_TAG, String.format("Error while reading resource file '%s'. url: %s (%s)", fpersisted.getAbsoluteFile(), url, resourceType), ex);
			}
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}

				if (bis != null) {
					bis.close();
				}

				if (fstream != null) {
					fstream.close();
				}
			} catch (IOException ex) {
				if (BxLogger.IsWarn()) {
					BxLogger.warn(LOG_TAG, "Could not close resource input stream.", ex);
				}
			}
		}

		return result;
	}

	/**
	 * Returns before the write happens. The value is queued, and a Load made right after may still
	 * return the old or bundled copy.
	 */
	@Override
	public void Store(final String url, final Object resource, final String resourceType) {
		// Validate
		if (TextUtils.isEmpty(resourceType)) {
			if (BxLogger.IsWarn()) {
				BxLogger.warn(LOG_TAG, "Empty resource type for resource url: " + url);
			}
		} else if (resource == null) {
			if (BxLogger.IsWarn()) {
				BxLogger.warn(LOG_TAG, "No value to store.");
			}
		} else if (TextUtils.isEmpty(url)) {
			if (BxLogger.IsWarn()) {
				BxLogger.warn(LOG_TAG, "Empty resource url for resource type: " + resourceType);
			}
		} else {

			/*
			 * NOTE: Resources are written by a single writer thread taking
			 * them from the que, so only one write happens at a time no matter
			 * how concurrently Store is invoked.
			 */

			// Add details to que.
			final BxResourceWriterDetails wrdet = new BxResourceWriterDetails(url, resource, resourceType);
			if (BxLogger.IsDebug()) {
				BxLogger.debug(LOG_TAG, "Adding data to resource data writer queue. Data: " + wrdet);
			}

			try {
				// The queue is unbounded, so put does not wait for space. It throws only if the
				// calling thread is already interrupted, and then the resource is dropped with a
				// warning.
				que.put(wrdet);
			} catch (InterruptedException ex) {
				if (BxLogger.IsWarn()) {
					BxLogger.warn(LOG_TAG, "Could not add resource to resurce writer que.", ex);
				}
			}
		}
	}

	/**
	 * Performs the actual data storing.
	 *
	 * @param url          Url of the resource.
	 * @param resource     Content of the resource.
	 * @param resourceType Type of the resource.
	 */
	protected void StoreInternal(final String url, final Object resource, final String resourceType) {
		// Runs on the writer thread, one item at a time. It checks again because a direct call
		// skips Store's checks. The three checks run in the order type, value, url, and only the
		// first failing one is logged.
		long start = System.currentTimeMillis();

		if (BxLogger.IsTrace()) {
			BxLogger.trace(LOG_TAG, "START: Store()");
		}

		if (BxLogger.IsDebug()) {
			BxLogger.debug(LOG_TAG, "Storing value into persistence. URL: " + url + " ResourceType: " + resourceType + " Value: " + resource);
		}

		// Validate
		if (TextUtils.isEmpty(resourceType)) {
			// Value has no type.
			if (BxLogger.IsWarn()) {
				BxLogger.warn(LOG_TAG, "Empty resource type for resource url: " + url);
			}

			if (BxLogger.IsTrace()) {
				BxLogger.trace(LOG_TAG, "END: Store() - validation failed");
			}
		} else if (resource == null) {
			// Nothing to store.
			if (BxLogger.IsWarn()) {
				BxLogger.warn(LOG_TAG, "No value to store.");
			}

			if (BxLogger.IsTrace()) {
				BxLogger.trace(LOG_TAG, "END: Store() - validation failed");
			}
		} else if (TextUtils.isEmpty(url)) {
			if (BxLogger.IsWarn()) {
				BxLogger.warn(LOG_TAG, "Empty resource url for resource type: " + resourceType);
			}

			if (BxLogger.IsTrace()) {
				BxLogger.trace(LOG_TAG, "END: Store() - validation failed");
			}
		} else {
			// Shares LOCKER with Load, Remove and the lookups, so a reader never sees a file while
			// it is being written.
			synchronized (LOCKER) { // lock

				BufferedOutputStream bos = null;
				FileOutputStream fos = null;

				try {
					BxPersistedResourceIdentifier uid = BxPersistedResourceIdentifier.Create(url);
					String key = uid.EncodedPath();

					if (BxLogger.IsDebug()) {
						BxLogger.debug(LOG_TAG, String.format("Persistence key for url '%s' is '%s'", url, key));
					}

					// Any Serializable value is written with Java serialization whatever its
					// resource type. LoadPersistedResource picks its reader by type, so a value
					// stored as "bitmap", "image" or "image9Patch" must not be Serializable, or
					// the extractor gets object-stream bytes.
					if (resource instanceof Serializable) {
						if (BxLogger.IsDebug()) {
							BxLogger.debug(LOG_TAG, "Persisting serializable object...");
						}

						// write the object
						ObjectOutputStream oos = null;

						try {
							// Get the fstream. It is opened, which empties the file, only once
							// there is something to write, so a skipped value leaves the file.
							fos = BxApplication.GetInstance().openFileOutput(key, Context.MODE_PRIVATE);
							bos = new BufferedOutputStream(fos);
							oos = new ObjectOutputStream(bos);
							oos.writeObject(resource);

							oos.flush();
							bos.flush();
							// Force the written bytes to the device before the streams close, so a
							// later read under LOCKER sees the complete object.
							fos.getFD().sync();
						} finally {
							if (oos != null) {
								oos.close();
							}
						}
					} else {
						// Only "image" and "bitmap" are written as pixels. "image9Patch" reaches
						// the unsupported-type warning unless the value is Serializable.
						if ("image".equals(resourceType) || "bitmap".equals(resourceType)) {
							if (BxLogger.IsDebug()) {
								BxLogger.debug(LOG_TAG, "Persisting image resource...");
							}

							// Determine compression format
							Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
							// Case-insensitive suffix test. For example, "icons/Logo.JPG" is
							// stored as JPEG at quality 100, and "icons/logo.png" or a url with no
							// extension is stored as PNG.
							if (((url.toLowerCase(Locale.getDefault()).endsWith(EXTENSION_JPG)) || (url.toLowerCase(Locale.getDefault()).endsWith(EXTENSION_JPEG)))) {
								compressFormat = Bitmap.CompressFormat.JPEG;
							}

							Bitmap bitmap = null;
							if (resource instanceof BitmapDrawable) {
								BitmapDrawable drawable = (BitmapDrawable) resource;
								bitmap = drawable.getBitmap();
							} else if (resource instanceof Bitmap) {

								// Get resource as bitmap.
								bitmap = (Bitmap) resource;
							}

							if (bitmap != null) {
								// Get the fstream, as above.
								fos = BxApplication.GetInstance().openFileOutput(key, Context.MODE_PRIVATE);
								bos = new BufferedOutputStream(fos);
								// Write bitmap to stream.
								if (bitmap.compress(compressFormat, 100, bos)) {
									bos.flush();
									fos.getFD().sync();
								} else {
									// openFileOutput has already truncated the file, so a failed
									// compress leaves an empty or partial file. The early return
									// skips the timing logs, but the finally still closes both
									// streams.
									if (BxLogger.IsError()) {
										BxLogger.error(LOG_TAG, "Could not persist resource image to file.");
									}

									// Leave without the completion logs.
									return;
								}
							} else {
								if (BxLogger.IsWarn()) {
									BxLogger.warn(LOG_TAG, "Image bitmap is NULL. No data persist will take place!");
								}
							}

						} else {
							if (BxLogger.IsWarn()) {
								BxLogger.warn(LOG_TAG, "Unsupported persistence resource type: " + resourceType);
							}
						}

					}
				} catch (Exception ex) {
					// An error occured
					if (BxLogger.IsError()) {
						BxLogger.error(LOG_TAG, "Could not write resource file.", ex);
					}
				} finally {
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException ex) {
							if (BxLogger.IsWarn()) {
								BxLogger.warn(LOG_TAG, "Could not close buffered output stream.", ex);
							}
						}
					}

					if (fos != null) {
						try {
							fos.close();
						} catch (IOException ex) {
							if (BxLogger.IsWarn()) {
								BxLogger.warn(LOG_TAG, "Could not close file output stream.", ex);
							}
						}
					}
				}
			}

			if (BxLogger.IsDebug()) {
				long time = System.currentTimeMillis() - start;
				String msg = String.format(
						Locale.US,
						"Storing resource (url '%s'; resource type '%s') done in '%d' ms.",
						url, resourceType, time);
				BxLogger.debug(LOG_TAG, msg);
			}

			if (BxLogger.IsTrace()) {
				BxLogger.trace(LOG_TAG, "END: Store() - normal exit");
			}
		}
	}

	/**
	 * Deletion goes under three names in turn: EncodedPath, EncodedUrl, EncodedFileName. The
	 * existence check uses only EncodedPath, so a file kept under another name alone is left in
	 * place.
	 */
	@Override
	public void Remove(final String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		boolean success = false;

		synchronized (LOCKER) { // lock

			// Test for existence
			if (!IsResourcePersisted(url)) {
				return;
			}

			// Get file uid
			BxPersistedResourceIdentifier uid = BxPersistedResourceIdentifier.Create(url);
			String key = uid.EncodedPath();

			// Try to delete.
			final BxApplication app = BxApplication.GetInstance();

			// Try to remove file.
			success = app.deleteFile(key);
			if (!success) {
				if (BxLogger.IsWarn()) {
					BxLogger.warn(LOG_TAG, "Could not delete resource file: " + url + " (" + key + ")");
				}

				// Try the encoded url as file name.
				key = uid.EncodedUrl();
				success = app.deleteFile(key);
			}

			if (!success) {
				if (BxLogger.IsWarn()) {
					BxLogger.warn(LOG_TAG, "Could not delete resource file: " + url + " (" + key + ")");
				}

				// Try the encoded file name.
				key = uid.EncodedFileName();
				success = app.deleteFile(key);
			}

			// Log
			if (!success) {
				if (BxLogger.IsError()) {
					BxLogger.error(LOG_TAG, "Could not delete resource file: " + url + " (" + key + ")");
				}
			} else {
				if (BxLogger.IsDebug()) {
					BxLogger.debug(LOG_TAG, "Persisted file deleted successfully: " + url + " (" + key + ")");
				}
			}

		}
	}

	@Override
	public File PersistedFile(final String url) {
		// Unlike Load, Store and Remove, which return quietly, the lookup methods throw on an
		// empty url.
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("'url' cannot be empty.");
		}

		// Get the unique identifier and file name.
		BxPersistedResourceIdentifier uid = BxPersistedResourceIdentifier.Create(url);

		// Lock
		synchronized (LOCKER) {
			// Try to locate the file
			return SearchForPersistedFile(uid.EncodedPath());
		}
	}

	@Override
	public AssetFileDescriptor BundledFile(final String url) {
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("'url' cannot be empty.");
		}

		// Get the unique identifier and file name.
		final BxPersistedResourceIdentifier uid = BxPersistedResourceIdentifier.Create(url);

		// Lock
		synchronized (LOCKER) {
			// Try to locate the file.
			return SearchForAssetFile(uid.FileName());
		}
	}

	@Override
	public boolean IsResourcePersisted(final String url) {
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("'url' cannot be empty.");
		}

		// Get the unique identifier and file name.
		final BxPersistedResourceIdentifier uid = BxPersistedResourceIdentifier.Create(url);

		boolean result = false;

		synchronized (LOCKER) { // lock

			File file = SearchForPersistedFile(uid.EncodedPath());

			if (file != null && file.exists() && file.isFile()) {
				result = true;
			}
		}

		return result;
	}

	@Override
	public boolean IsResourceBundled(final String url) {
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("'url' cannot be null.");
		}

		boolean result = false;

		final String[] files = GetBundledResourcesNames();
		// An empty or failed listing falls back to openFd, which fails for compressed assets and
		// then reports false.
		if (files != null && files.length > 0) {
			// Get the unique identifier and file name.
			final BxPersistedResourceIdentifier uid = BxPersistedResourceIdentifier.Create(url);
			final String filename = uid.FileName();

			// binarySearch needs the sorted array that GetBundledResourcesNames builds. Only the
			// asset root is listed, so a name inside a subfolder is not found here.
			result = Arrays.binarySearch(files, filename) >= 0;
		} else {
			if (BxLogger.IsInfo()) {
				BxLogger.info(LOG_TAG, "Trying to find the bundled file by getting its AssetFileDescriptor. This will not work "
						+
						"no files compressed during the compilation process. Only files like images will return AssetFileDescriptor");
			}

			// Try to find the file. The descriptor only tells that it is there, so it is closed.
			AssetFileDescriptor afd = BundledFile(url);
			result = (afd != null);
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException ex) {
				}
			}
		}

		return result;
	}

	/**
	 * Gets all bundled resource file names.
	 *
	 * @return Returns alphabetically sorted list of file names.
	 */
	private String[] GetBundledResourcesNames() {
		// Checked once without the lock and again with it; the field is volatile so other threads
		// see the assignment. If listing throws, the field stays null and the next call tries
		// again.
		if (bundledFileNames == null) {
			synchronized (LOCKER) {
				if (bundledFileNames == null) {
					// Get the file names from the asset manager.
					final BxApplication app = BxApplication.GetInstance();

					try {
						String[] names = app.getAssets().list("");

						// Sort the file names, before other threads can see them.
						Arrays.sort(names);
						bundledFileNames = names;
					} catch (IOException ex) {
						if (BxLogger.IsWarn()) {
							BxLogger.warn(LOG_TAG, "Could not get bundles resources files list.", ex);
						}
					}
				}
			}
		}

		return bundledFileNames;
	}

	//
	// Helper methods.
	//

	/**
	 * Searches for persisted asset file.
	 *
	 * @param fileName Name of the file to search for.
	 *
	 * @return Returns the file or null if not found.
	 */
	private File SearchForPersistedFile(final String fileName) {
		File result = null;
		if (TextUtils.isEmpty(fileName) == false) {
			synchronized (LOCKER) { // lock
				// Maps the key to a path in the app's private files directory. This returns a path
				// only and does not check that the file exists.
				result = BxApplication.GetInstance().getFileStreamPath(fileName);
			}
		}

		return result;
	}

	/**
	 * Searches for bundled asset file.
	 *
	 * @param fileName Name of the file to search for.
	 *
	 * @return Returns the file or null if not found.
	 */
	private AssetFileDescriptor SearchForAssetFile(final String fileName) {
		AssetFileDescriptor result = null;

		if (TextUtils.isEmpty(fileName) == false) {
			try {
				AssetManager manager = BxApplication.GetInstance().getAssets();
				result = manager.openFd(fileName);
			} catch (IOException ex) {
				if (BxLogger.IsWarn()) {
					BxLogger.warn(LOG_TAG, "Could not get AssetFileDescriptor for resource: " + fileName, ex);
				}
			}
		}

		return result;
	}

	//
	// Inner types
	//

	/*
	 * The writer data model.
	 */
	private static class BxResourceWriterDetails implements BxPersistAware {
		//
		// Members
		//

		private static final long serialVersionUID = 2593200106806564776L;

		// Resource url.
		private final String url;

		// Resource content.
		private final Object value;

		// Resource type.
		private final String resourceType;

		//
		// Propeties
		//

		/*
		 * Gets the resource url.
		 */
		public String GetUrl() {
			return url;
		}

		/*
		 * Gets the resource content.
		 */
		public Object GetValue() {
			return value;
		}

		/*
		 * Gets the resource type.
		 */
		public String GetResourceType() {
			return resourceType;
		}

		//
		// Constructors
		//

		/**
		 * Creates a new BxResourceWriterDetails object.
		 *
		 * @param url          Resource of the pesource.
		 * @param value        Resource content.
		 * @param resourceType Resourcetype of the resource.
		 */
		public BxResourceWriterDetails(final String url, final Object value, final String resourceType) {
			this.url = url;
			this.value = value;
			this.resourceType = resourceType;
		}

		//
		// Methods
		//

		@Override
		public int hashCode() {
			// Uses the same three fields as equals, so equal details give equal hashes.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((resourceType == null) ? 0 : resourceType.hashCode());
			result = prime * result + ((url == null) ? 0 : url.hashCode());
			result = prime * result + ((value == null) ? 0 : value.hashCode());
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
			if (getClass() != obj.getClass()) {
				return false;
			}
			BxResourceWriterDetails other = (BxResourceWriterDetails) obj;
			if (resourceType == null) {
				if (other.resourceType != null) {
					return false;
				}
			} else if (!resourceType.equals(other.resourceType)) {
				return false;
			}
			if (url == null) {
				if (other.url != null) {
					return false;
				}
			} else if (!url.equals(other.url)) {
				return false;
			}
			if (value == null) {
				if (other.value != null) {
					return false;
				}
			} else if (!value.equals(other.value)) {
				return false;
			}

			return true;
		}

		@Override
		public String toString() {
			// The value is printed only at debug level; otherwise the default Object form is used.
			return BxLogger.IsDebug() ? "BxResourceWriterDetails [url=" + url + ", value=" + value + ", resourceType=" + resourceType + "]" : super.toString();
		}
	}

	/*
	 * The writer thread.
	 */
	private class BxResourceWriterThread extends Thread {
		//
		// Constants
		//

		// Log tag.
		private static final String LOG_TAG = "BxResourceWriterThread";

		// Data que.
		private BlockingQueue<BxResourceWriterDetails> que;

		// Worker thread name.
		private static final String THREAD_NAME = "BxResourceWriter";

		// Shold exit flag.
		private boolean shouldExit = false;

		//
		// Constructors
		//

		/**
		 * Creates a new BxResourceWriterThread object.
		 *
		 * @param que Resource writer que.
		 */
		public BxResourceWriterThread(final BlockingQueue<BxResourceWriterDetails> que) {
			// Throws at construction, not later in run(), when the queue is null.
			super(THREAD_NAME);

			if (que == null) {
				throw new IllegalArgumentException("'que' cannot be NULL.");
			}

			// Save que.
			this.que = que;

			// Run as a daemon thread with lowered priority.
			setDaemon(true);
			// One below Thread.NORM_PRIORITY (5). As a daemon it does not keep the process alive,
			// so items still queued at exit are not written.
			setPriority(4);
		}

		//
		// Methods
		//

		@Override
		public void run() {
			if (BxLogger.IsInfo()) {
				BxLogger.info(LOG_TAG, "Starting resource writer thread.");
			}

			// One failed item is logged and the loop carries on, so a bad resource never stops
			// later writes.
			while (!this.shouldExit) {

				try {
					if (BxLogger.IsDebug()) {
						BxLogger.debug(LOG_TAG, "Waiting for data to persist...");
					}

					// Get resource writer data.
					BxResourceWriterDetails wr = que.take();

					if (BxLogger.IsDebug()) {
						BxLogger.debug(LOG_TAG, "Data received. Persisting: " + wr);
					}

					// Store resource.
					StoreInternal(wr.GetUrl(), wr.GetValue(), wr.GetResourceType());

				} catch (InterruptedException ex) {
					if (BxLogger.IsWarn()) {
						BxLogger.warn(LOG_TAG, "Interupt in the resource writer thread.", ex);
					}
				} catch (Exception ex) {
					if (BxLogger.IsWarn()) {
						BxLogger.warn(LOG_TAG, "An exception has occured while storing resource.", ex);
					}
				}
			}

			if (BxLogger.IsInfo()) {
				BxLogger.info(LOG_TAG, "Stopping resource writer thread.");
			}

			// Items still queued when the loop ends are discarded, not written.
			if (que.size() > 0) {
				if (BxLogger.IsError()) {
					BxLogger.error(LOG_TAG, "There are still items in the writer que. The writer thread is stopping. Data will be lost.");
				}

				// Clear them.
				que.clear();
			}

			// Release the que
			que = null;
		}

		/**
		 * Stops the writer thread.
		 */
		public void ShouldExit() {
			shouldExit = true;
			// The interrupt wakes a thread blocked in take(). The loop then catches
			// InterruptedException and checks the flag again before waiting once more.
			interrupt();
		}
	}
}

/*
 * Declares local storage for resources keyed by URL. It checks whether a resource is persisted or
 * bundled, stores, loads and removes it by a type string, and opens persisted files or bundled
 * assets.
 */
package dalbetia.mobile.service;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.InputStream;

public interface BxPersistenceService {
	public boolean IsResourcePersisted(String resourceUrl);

	public boolean IsResourceBundled(String resourceUrl);

	public void Store(String resourceUrl, Object resource, String resurceType);

	public Object Load(String resourceUrl, String resurceType);

	public File PersistedFile(String resourceUrl);

	public InputStream BundledResourceInputStream(String resourceUrl);

	public AssetFileDescriptor BundledFile(String resourceUrl);

	public void Remove(String resourceUrl);

}

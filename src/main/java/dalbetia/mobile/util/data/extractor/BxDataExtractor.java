/*
 * Defines the one contract every extractor shares: the same target can be reached from a stream,
 * bytes or a string, and callers cast the untyped Object result, as the image handler casts color
 * and number results to Integer.
 */
package dalbetia.mobile.util.data.extractor;

import java.io.InputStream;

public interface BxDataExtractor {
	/**
	 * Extracts and returns a specific object after processing the data from the stream.
	 * If the InputStream provided does not contain valid data which can be used to extract this object it returns NULL.
	 */
	Object Extract(InputStream inputStream); 
	/**
	 * Extracts and returns a specific object after processing the data from the bytes array.
	 * If the byte[] provided does not contain valid data which can be used to extract this object it returns NULL.
	 */
	Object Extract(byte[] rawData);
	/**
	 * Extracts and returns a specific object after processing the data from the provided string.
	 * If the string provided does not contain valid data which can be used to extract this object it returns NULL.
	 */
	Object Extract(String stringData);
}

/*
 * Builds an object in two stages: a base extractor, found by type name in BxDataExtractorFactory
 * when the subclass is constructed, parses the raw input, and the subclass's CreateObjectFromBase
 * turns that parsed value into the final object. All three Extract forms are final and follow the
 * same delegate-then-convert path, so subclasses change only the conversion.
 */
package dalbetia.mobile.util.data.extractor;

import android.text.TextUtils;

import dalbetia.mobile.util.BxLogger;

import java.io.InputStream;

public abstract class BxCompositeDataExtractor implements BxDataExtractor{

	private static final String LOG_TAG = "BxCompositeDataExtractor";
	private final String baseType;
	private final BxDataExtractor baseDataExtractor;
	
	public BxCompositeDataExtractor(final String baseType){
		if(TextUtils.isEmpty(baseType)){
			throw new IllegalArgumentException("baseType cannot be NULL or EMPTY string.");
		}
		this.baseType = baseType;
		// The lookup happens once, so a base type with no registered extractor fails at
		// construction rather than on the first Extract call.
		this.baseDataExtractor = BxDataExtractorFactory.GetDataExtractor(this.baseType);
		if(this.baseDataExtractor == null){
			final String message = "Cannot find baseDataExtractor for type: " + this.baseType;
			BxLogger.error(LOG_TAG, message);
			throw new IllegalArgumentException(message);
		}
	}
	
	public String getBaseType(){
		return baseType;
	}
	
	@Override
	public final Object Extract(InputStream inputStream) {
		final Object baseObject = baseDataExtractor.Extract(inputStream);
		return CreateObjectFromBase(baseObject);
	}

	@Override
	public final Object Extract(byte[] rawData) {
		final Object baseObject = baseDataExtractor.Extract(rawData);
		return CreateObjectFromBase(baseObject);
	}

	@Override
	public final Object Extract(String stringData) {
		final Object baseObject = baseDataExtractor.Extract(stringData);
		return CreateObjectFromBase(baseObject);
	}
	
	public abstract boolean IsBaseResourceTypeObject(final Object baseObject);

	public abstract Object CreateObjectFromBase(final Object baseObject); 
}

/*
 * Wraps one untyped data value with its type label, source string and time-to-live. When that
 * value is itself another wrapper, the code can follow the chain down to the innermost wrapper,
 * and GetRootFeed uses that walk to read the innermost value as a feed. Equality and hashing cover
 * all four fields, and data is compared through its own equals.
 */
package dalbetia.mobile.model;

import dalbetia.mobile.model.rss.BxRssFeed;
import dalbetia.mobile.util.BxLogger;

public class BxManifestDataSource implements BxPersistAware {

	private static final long serialVersionUID = -1602233978128252844L;
	
	private Object data;
	private String valueType;
	private String source;
	private int ttl;

	/**
	 * The cast is unchecked, so a wrong type fails with ClassCastException where the caller
	 * assigns the result, not inside this method.
	 */
	@SuppressWarnings("unchecked")
	public <T> T GetData() {
		return (T)data;
	}
	
	public <T> void SetData(T data)
	{
		this.data = data;
	}

	public String GetValueType() {
		return valueType;
	}

	public void SetValueType(String valueType) {
		this.valueType = valueType;
	}

	public String GetSource() {
		return source;
	}

	public void SetSource(String source) {
		this.source = source;
	}

	public int GetTtl() {
		return ttl;
	}

	public void SetTtl(int ttl) {
		this.ttl = ttl;
	}
	
	public BxManifestDataSource GetRootManifestDataSource() {
        return FindRootManifestDataSource(this);
	}
	
	/**
	 * A root whose data is not a feed throws ClassCastException here; null data returns null.
	 */
	public BxRssFeed GetRootFeed(){
		BxManifestDataSource dataSource = this.GetRootManifestDataSource();
		return dataSource.GetData();
	}

    /**
     * Recurses while the held data is another wrapper, and the first wrapper that holds anything
     * else, or null, is the root. Example: A holds B and B holds a feed, so A's root is B.
     */
    private BxManifestDataSource FindRootManifestDataSource(BxManifestDataSource current) {
        if (current == null)
            throw new IllegalArgumentException("'current' cannot be NULL.");

        BxManifestDataSource root = current;

        Object currData = current.GetData();
        if (currData != null
                && currData instanceof BxManifestDataSource) {
            root = FindRootManifestDataSource((BxManifestDataSource) currData);
        }

        return root;
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		result = prime * result + ttl;
		result = prime * result + ((valueType == null) ? 0 : valueType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BxManifestDataSource other = (BxManifestDataSource) obj;
		if (data == null) {
			if (other.data != null)
				return false;
		} else if (!data.equals(other.data))
			return false;
		if (source == null) {
			if (other.source != null)
				return false;
		} else if (!source.equals(other.source))
			return false;
		if (ttl != other.ttl)
			return false;
		if (valueType == null) {
			if (other.valueType != null)
				return false;
		} else if (!valueType.equals(other.valueType))
			return false;
		return true;
	}


	@Override
	public String toString() {
		if(BxLogger.IsDebug())
		{
			return "BxManifestDataSource [data=" + data + ", valueType=" + valueType + ", source="
					+ source + ", ttl=" + ttl + "]";
		}
		else
		{
			return super.toString();
		}

	}
}

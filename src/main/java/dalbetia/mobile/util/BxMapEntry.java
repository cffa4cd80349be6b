package dalbetia.mobile.util;

import java.util.Map;

/**
 * Map.Entry holder whose value can be made read-only at construction.
 */
public class BxMapEntry<K, V> implements Map.Entry<K, V> {
	
	private boolean _writable;
	private K _k;
	private V _v;
	
	public BxMapEntry(K k, V v) {
		this(k, v, true);
	}

	public BxMapEntry(K k, V v, boolean writeable) {
		_k = k;
		_v = v;
		_writable = writeable;
	}
	
	@Override
	public K getKey() {
		return _k;
	}

	@Override
	public V getValue() {
		return _v;
	}

	/**
	 * On a read-only entry the new value is discarded and the current value is returned unchanged.
	 */
	@Override
	public V setValue(V value) {
		if (_writable) {
			V tmp = _v;
			_v = value;
			return tmp;
		} else {
			return _v;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_k == null) ? 0 : _k.hashCode());
		result = prime * result + ((_v == null) ? 0 : _v.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Only another BxMapEntry can compare equal.
		if (getClass() != obj.getClass())
			return false;
		BxMapEntry<?, ?> other = (BxMapEntry<?, ?>) obj;
		if (_k == null) {
			if (other._k != null)
				return false;
		} else if (!_k.equals(other._k))
			return false;
		if (_v == null) {
			if (other._v != null)
				return false;
		} else if (!_v.equals(other._v))
			return false;
		return true;
	}
}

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

	/**
	 * As Map.Entry defines it: the key's hash XOR the value's hash.
	 */
	@Override
	public int hashCode() {
		return ((_k == null) ? 0 : _k.hashCode()) ^ ((_v == null) ? 0 : _v.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Any Map.Entry with an equal key and value compares equal, as Map.Entry defines it.
		if (!(obj instanceof Map.Entry))
			return false;
		Map.Entry<?, ?> other = (Map.Entry<?, ?>) obj;
		if (_k == null) {
			if (other.getKey() != null)
				return false;
		} else if (!_k.equals(other.getKey()))
			return false;
		if (_v == null) {
			if (other.getValue() != null)
				return false;
		} else if (!_v.equals(other.getValue()))
			return false;
		return true;
	}
}

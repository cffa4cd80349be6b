package dalbetia.mobile.model;

import java.io.Serializable;

/**
 * Class that can be serialized with Java serializers.
 *
 */
public interface BxPersistAware extends Serializable {

}

/*
 * Declares a serializable condition whose Evaluate call yields true or false.
 */
package dalbetia.mobile.model;

public interface BxCondition extends BxPersistAware{
	public boolean Evaluate();
}

/*
 * Holds one manifest value as plain persistable state: a resolution type that starts as "literal",
 * a resource type, the raw value and an optional condition, with no logic beyond toString.
 */
package dalbetia.mobile.model;

/**
 * One value of a manifest property: how it resolves (type: literal, url or ref), the resource
 * type of its item, the value itself and the condition under which it applies.
 */
public class BxPropertyValue implements BxPersistAware {

	private static final long serialVersionUID = 4120839218751093627L;

	private String type = "literal";
	private String resourceType;
	private Object value;
	private BxCondition condition;

	public String GetType() {
		return type;
	}

	public void SetType(String type) {
		this.type = type;
	}

	public String GetResourceType() {
		return resourceType;
	}

	public void SetResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public Object GetValue() {
		return value;
	}

	public void SetValue(Object value) {
		this.value = value;
	}

	public BxCondition GetCondition() {
		return condition;
	}

	public void SetCondition(BxCondition condition) {
		this.condition = condition;
	}

	@Override
	public String toString() {
		// String.valueOf turns a missing value into the text "null" instead of throwing.
		return String.valueOf(value);
	}
}

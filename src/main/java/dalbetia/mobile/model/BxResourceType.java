package dalbetia.mobile.model;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class containing basic resource data type constants.
 *
 */
public interface BxResourceType {

	/**
	 * These strings are the type keys that Util compares with String.equals.
	 */
	public static final String BOOL = "boolean";
	public static final String BOUNDS = "bounds";
	public static final String LITERAL = "literal";
	public static final String COLOR = "color";
	public static final String NUMBER = "number";
	public static final String IMAGE = "image";
	public static final String IMAGE_AT_2X = "imageAt2x";
	public static final String IMAGE_NINE_PATCH = "image9Patch";
	public static final String FONTSIZE = "fontsize";
	public static final String SCREEN_TYPE = "screenType";
	public static final String INTERSTITIAL_TYPE = "interstitialType";
	public static final String BITMAP = "bitmap";
	public static final String DATASOURCE = "datasource";
	public static final String RSS_FEED = "rss";
	public static final String ACTIVITY_INDICATOR_STYLE = "activityIndicatorStyle";
	public static final String PROPERTY_BAG = "prop";
	public static final String NAVIGATION = "navigation";
	public static final String DATE = "date";

	public final class Util {

		/**
		 * Maps a subtype to its parent. Only IMAGE and IMAGE_NINE_PATCH have a parent, BITMAP.
		 * Every other type, IMAGE_AT_2X included, has none.
		 */
		private static final Map<String , String> SUPERTYPES;

		static {
			Map<String , String> superTypesInitiator = new HashMap<String , String>(2);

			superTypesInitiator.put(IMAGE, BITMAP);
			superTypesInitiator.put(IMAGE_NINE_PATCH, BITMAP);

			SUPERTYPES = Collections.unmodifiableMap(superTypesInitiator);
		}

		private Util() {
		}

		/**
		 * Returns parent of the specified <i>resourceType</i>.
		 *
		 * @param resourceType Type of the resource for which to lookup parent.
		 * @return When resource has parent, parent type is returned, otherwise <b>null object</b>
		 * for parent type is returned.
		 * @throws IllegalArgumentException When <i>resourceType</i> argument is null reference.
		 */
		public static String GetParentType(String resourceType) {
			// An empty string is rejected as well as null.
			if (TextUtils.isEmpty(resourceType)) {
				throw new IllegalArgumentException("'resourceType' cannot be NULL or EMPTY.");
			}

			return SUPERTYPES.get(resourceType);
		}

		/**
		 * Returns whether resource type from <i>secondType</i> argument can be assigned to resource
		 * from
		 * <i>firstType</i> argument.
		 *
		 * @param firstType  First type.
		 * @param secondType Second type.
		 * @return true when <i>secondType</i> equals <i>firstType</i> or one of its parent types
		 * equals <i>firstType</i>, otherwise false is returned.
		 * @throws IllegalArgumentException When <i>firstType</i> or <i>secondType</i> argument is
		 *                                  null reference.
		 */
		public static boolean IsAssignableFrom(String firstType, String secondType) {
			if (TextUtils.isEmpty(firstType)) {
				throw new IllegalArgumentException("'firstType' cannot be NULL or EMPTY.");
			}

			if (TextUtils.isEmpty(secondType)) {
				throw new IllegalArgumentException("'secondType' cannot be NULL or EMPTY.");
			}

			boolean isAssignable;

			// The first argument is the target and the second the source. Example: (BITMAP, IMAGE)
			// gives true because the parent of "image" is "bitmap". (IMAGE, BITMAP) gives false
			// because "bitmap" has no parent.
			if (firstType.equals(secondType)) {
				isAssignable = true;
			} else {
				String parent = GetParentType(secondType);

				if (!TextUtils.isEmpty(parent)) {
					// Walks up the parent chain. It ends because the map holds only one level of
					// parents, and adding a cyclic entry would make it recurse without end.
					isAssignable = IsAssignableFrom(firstType, parent);
				} else {
					isAssignable = false;
				}
			}

			return isAssignable;
		}

		/**
		 * Returns <b>immutable</b> <i>Set</i> of resource sub-types of given super-type.
		 *
		 * @param superType Super-type to get sub-types for.
		 * @return <b>Immutable</b> <i>Set</i> of resource sub-types of given super-type when
		 * <i>superType</i> type is super type for some resource represented by given type. If no
		 * resource is super type for given <i>superType</i> then <b>empty</b> and <b>immutable</b>
		 * <i>Set</i> of strings is returned.
		 * @throws IllegalArgumentException When <i>superType</i> is <b>null reference</b> or
		 *                                  <b>empty</b> string.
		 */
		public static Set<String> GetSubTypes(String superType) {
			if (TextUtils.isEmpty(superType)) {
				throw new IllegalArgumentException("'superType' cannot be NULL or EMPTY.");
			}
			// Example: GetSubTypes(BITMAP) returns {"image", "image9Patch"}. Any other type
			// returns an empty set.
			Set<String> result = Collections.emptySet();

			Set<Map.Entry<String, String>> entrySet = SUPERTYPES.entrySet();
			if (entrySet != null && entrySet.size() > 0) {
				result = new HashSet<String>();

				for (Map.Entry<String, String> entry : entrySet) {
					if (superType.equals(entry.getValue())) {
						result.add(entry.getKey());
					}
				}
			}

			return Collections.unmodifiableSet(result);
		}

	}
}

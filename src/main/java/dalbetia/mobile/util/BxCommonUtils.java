/*
 * Static helpers for strings, arrays and collections: an ASCII uppercase check, null-tolerant and
 * in-place trimming, a linear array search that treats null as a matchable value, and an ordered
 * element-by-element comparison of collections.
 */
package dalbetia.mobile.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BxCommonUtils {

    //region Constants

    private static final String LOG_TAG                         = "BxCommonUtils";

    private static final String REGEX_ANY_UPPERCASE_LATIN_LETTER = "[A-Z]+";

    //endregion

    //region Members

    private static final Pattern UPPER_CASE_PATTERN =
            Pattern.compile(REGEX_ANY_UPPERCASE_LATIN_LETTER);

    //endregion

    //region Utility methods

    public static boolean HasUpperCaseChar(String key) {
        // Only ASCII A to Z count, so accented uppercase letters give false. A null key makes
        // matcher throw NullPointerException.
        Matcher matcher = UPPER_CASE_PATTERN.matcher(key);

        return matcher.find();
    }

    public static String SafeTrimString(String string) {
        String result = string;

        if (null != result) {
            // null passes through unchanged instead of throwing.
            result = result.trim();
        }

        return result;
    }

    /**
     * Trims in place using Character.isWhitespace. Example: for " ab ", start is 1 and end is 3;
     * the tail is cut to give " ab", then the head, giving "ab".
     */
    public static void TrimStringBuilder(StringBuilder sb) {
        int start = 0;
        while (start < sb.length() && Character.isWhitespace(sb.charAt(start))) {
            start++;
        }
        int end = sb.length();
        while (end > start && Character.isWhitespace(sb.charAt(end - 1))) {
            end--;
        }
        // The tail is cut first so that start stays a valid index for the head deletion. When the
        // builder is all whitespace, end equals start, the tail step is skipped and the head
        // deletion clears everything.
        if (end > start) {
            if (end < sb.length()) {
                sb.delete(end, sb.length());
            }
        }
        if (start > 0) {
            sb.delete(0, start);
        }
    }

    public static <T> boolean ArrayContainsValue(T[] array, T value) {
        return ArrayIndexOf(array, value) >= 0;
    }

    public static <T> int ArrayIndexOf(T[] array, T value) {
        return BxCommonUtils.ArrayIndexOf(array, value, 0);
    }

    public static <T> int ArrayIndexOf(T[] array, T value, int startIndex) {
        if (array == null) {
            throw new IllegalArgumentException("'array' cannot be NULL.");
        }
        // startIndex equal to the length is allowed and simply yields -1. A negative startIndex is
        // not checked here and fails at the array access inside the loop.
        if (startIndex > array.length) {
            throw new ArrayIndexOutOfBoundsException(String.format(
                    "'startIndex' value (%d) is greater then the array length (%d).",
                    startIndex, array.length
            ));
        }

        int index = -1;

        for (int i = startIndex; i < array.length; i++) {
            T currItem = array[i];

            // Matching uses the element's own equals method.
            if (currItem != null && currItem.equals(value)) {
                index = i;
                break;
            }
            // A null value matches the first null element.
            if (currItem == null && value == null) {
                index = i;
                break;
            }
        }

        return index;
    }

    public static boolean CollectionsEqual(Collection<?> firstCollection,
                                           Collection<?> secondCollection) {
        // The same reference, including both being null, counts as equal; when exactly one is
        // null, the result stays unequal.
        boolean areEqual = (firstCollection == secondCollection);

        if( !areEqual ) {
            if( null != firstCollection && null != secondCollection ) {
                Iterator<?> firstIterator = firstCollection.iterator();
                Iterator<?> secondIterator = secondCollection.iterator();

                // Settles the case where only one collection is empty before any element is read.
                areEqual = (firstIterator.hasNext() == secondIterator.hasNext());

                if( areEqual ) {
                    // Comparison follows iteration order, so two sets with the same contents but
                    // different iteration orders compare unequal. Example: for [1,2] against
                    // [1,2,3], both pairs match, the loop ends, and the check below finds 3 left
                    // over.
                    while( firstIterator.hasNext() ) {
                        Object firstItem = firstIterator.next();

                        if( !secondIterator.hasNext() ) {
                            areEqual = false;
                            break;
                        }

                        Object secondItem = secondIterator.next();

                        if( firstItem == secondItem ) {
                            continue; //We're OK
                        }

                        if( null == firstItem || null == secondItem ) {
                            areEqual = false;
                            break;
                        }

                        if( !firstItem.equals(secondItem) ) {
                            areEqual = false;
                            break;
                        }
                    }

                    //If down here and the first iterator is still OK then it's
                    //enough to assume that the second collection has some redundant items
                    if( areEqual && secondIterator.hasNext() ) {
                        areEqual = false;
                    }
                }
            }
        }

        return areEqual;
    }

    //endregion
}

/*
 * Empty public utility class with no fields or methods.
 */
package dalbetia.mobile.view.anim;

public class BxAnimationUtils {
}

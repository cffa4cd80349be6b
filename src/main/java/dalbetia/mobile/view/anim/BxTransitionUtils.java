/*
 * Maps a transition name string to a pair of animation resource ids, one lookup for entering a
 * screen and one for leaving it. Each method compares the name against five fixed names and
 * returns a new two-element array. Index 0 and index 1 hold the two resource ids for that
 * transition.
 */
package dalbetia.mobile.view.anim;

import dalbetia.mobile.R;

//aggregates animation resources for transitions
public class BxTransitionUtils {

	/**
	 * Returns a new array each time; a null or unrecognised name leaves both entries at 0, and
	 * calling equals on the literal makes null a safe argument.
	 */
	public static int[] GetEnterTrans(String transitionName) {
		int ret[] = new int[2];

		if ("urn:bx:mobile:transition:cover".equals(transitionName)) {
			ret[0] = R.anim.slide_from_bottom;
			ret[1] = R.anim.empty;
		} else if ("urn:bx:mobile:transition:flip".equals(transitionName)) {
			ret[0] = R.anim.flip_in_1;
			ret[1] = R.anim.flip_in_2;
		} else if ("urn:bx:mobile:transition:curl".equals(transitionName)) {
			ret[0] = R.anim.translucent_enter;
			ret[1] = R.anim.translucent_exit;
		} else if ("urn:bx:mobile:transition:slide".equals(transitionName)) {
			ret[0] = R.anim.slide_left_in_1;
			ret[1] = R.anim.slide_left_in_2;
		} else if ("urn:bx:mobile:transition:fade".equals(transitionName)) {
			ret[0] = R.anim.fade_in;
			ret[1] = R.anim.fade_out;
		}

		return ret;
	}

	/**
	 * Flip, curl and fade return the same pair as GetEnterTrans; cover reverses the roles, with
	 * empty first and slide_to_bottom second, and slide uses the out resources.
	 */
	public static int[] GetExitTrans(String transitionName) {
		int ret[] = new int[2];

		if ("urn:bx:mobile:transition:cover".equals(transitionName)) {
			ret[0] = R.anim.empty;
			ret[1] = R.anim.slide_to_bottom;
		} else if ("urn:bx:mobile:transition:flip".equals(transitionName)) {
			ret[0] = R.anim.flip_in_1;
			ret[1] = R.anim.flip_in_2;
		} else if ("urn:bx:mobile:transition:curl".equals(transitionName)) {
			ret[0] = R.anim.translucent_enter;
			ret[1] = R.anim.translucent_exit;
		} else if ("urn:bx:mobile:transition:slide".equals(transitionName)) {
			ret[0] = R.anim.slide_left_out_1;
			ret[1] = R.anim.slide_left_out_2;
		} else if ("urn:bx:mobile:transition:fade".equals(transitionName)) {
			ret[0] = R.anim.fade_in;
			ret[1] = R.anim.fade_out;
		}

		return ret;
	}

}

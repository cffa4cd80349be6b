package dalbetia.mobile;

/**
 * Constants for AndroidManifest.xml permissions
 */
public final class Manifest {

    /**
     * Must match the permission name declared in AndroidManifest.xml exactly.
     */
    public static final class permission {
    	public final static String MAPS_RECEIVE = "concep.attend.idm.permission.MAPS_RECEIVE";
    }
}

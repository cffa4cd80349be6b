package concep.attend.idm;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name is scoped under this app's own package name.
         */
        public static final String MAPS_RECEIVE="concep.attend.idm.permission.MAPS_RECEIVE";
    }
}

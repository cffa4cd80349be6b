package dalbetia.mobile.screen;

import android.app.Activity;

import dalbetia.mobile.model.BxPersistAware;
import dalbetia.mobile.screen.interstitial.BxInterstitial;
import dalbetia.mobile.service.BxDiagnosticsService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxLogger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Stores the entire screen model of an application. The primary purpose of
 * this class is to provide information about 
 * 
 * 1) A mapping between screen IDs and screen classes.
 * 2) Navigation instructions from a given screen with a screen ID and a command to the next.
 * 3) Interstitial screen IDs to their corresponding java class.
 */
public class BxScreenModel implements BxPersistAware {

    /**
     * Composite key for quick hash table lookups.
     */
    public static class BxScreenNavigation implements BxPersistAware {

        /** 
         * Indicating which screen this navigation instruction is for.
         * Can be null for screen-independent commands.
         */
    	private String fromScreenID;
    	
    	/**
    	 * "Command" to perform from this screen.
    	 */
    	private final String command;
    	
    	/**
    	 * Target screen ID.
    	 */
    	private final String toScreenID;
    	
    	/**
    	 * Interstitial screen for this navigation instruction.
    	 */
    	private final String interstitialScreenID;
    	
    	/**
    	 * Transition/animation ID for this navigation.
    	 */
    	private String transitionID;
    	private final String target;
    	private final String historyScreen;
    	
    	/**
    	 * Class constructor.
    	 * @param fromScreenID Screen ID navigating from.
    	 * @param command Semantic command for this navigation.
    	 * @param toScreenID Screen ID navigating to.
    	 * @param interstitialScreenID Interstitial screen ID for this navigation.
    	 */
		public BxScreenNavigation(String fromScreenID, String command, String toScreenID, String interstitialScreenID) {
			this(fromScreenID, command, toScreenID, interstitialScreenID, null);
		}
		
		public BxScreenNavigation(String fromScreenID, String command, String toScreenID, String interstitialScreenID, String trnId) {
			this(fromScreenID, command, toScreenID, interstitialScreenID, trnId, null, null);
		}

		/**
		 * Class constructor
		 * @param fromScreenID Screen ID navigating from.
		 * @param command Semantic command for this navigation.
		 * @param toScreenID Screen ID navigating to.
		 * @param interstitialScreenID Interstitial screen ID for this navigation.
		 * @param trnId Transition/animation ID for this navigation.
		 * @param target Target for this navigation.
		 * @param historyScreen History screen ID for this navigation.
		 */
		public BxScreenNavigation(String fromScreenID, String command, String toScreenID, String interstitialScreenID, String trnId, String target, String historyScreen) {
			this.fromScreenID = fromScreenID;
			this.command = command;
			this.toScreenID = toScreenID;
			this.interstitialScreenID = interstitialScreenID;
			this.transitionID = trnId;
			this.target = target;
			this.historyScreen = historyScreen;
		}

		public String GetToScreenID() {
			return this.toScreenID;
		}
		
		/**
		 * If there is an interstitial for the navigation between screens, this method will return its screen ID.
		 * Otherwise null.
		 * @return
		 */
		public String GetInterstitialScreenID() {
			return this.interstitialScreenID;
		}
		
		/**
		 * Gets the transition/animation ID for this navigation.
		 * @return
		 */
		public String GetTransitionId() {
			return this.transitionID;
		}
		
		/**
		 * Gets the target for this navigation.
		 * @return
		 */
		public String GetTarget() {
			return this.target;
		}
		
		/**
		 * Gets the history screen ID for this navigation.
		 * @return
		 */
		public String GetHistoryScreen() {
			return this.historyScreen;
		}
		
	    /**
	     * Sets the transition/animation ID for this navigation.
	     * @param trnId
	     */
		public void SetTransitionId(String trnId) {
			this.transitionID = trnId;
		}		
		
		private static final long serialVersionUID = 1522253911696927171L;
		
		@Override
		public String toString() {
			// Field details are printed only in debug builds; otherwise the default Object text
			// appears in the log and exception messages that include a key.
			return BxLogger.IsDebug() ? 
					  "from == " + (fromScreenID == null ? "null" : fromScreenID)
					+ ", "
					+ "command == " + command
					+ ", "
					+ "to == " + (toScreenID == null ? "null" : toScreenID)
					+ ", "
					+ "interst == " + interstitialScreenID
					+ ", "
					+ "transition == " + transitionID 
							: super.toString();
		}

		@Override
		public int hashCode() {
			// Must stay consistent with equals: only command and fromScreenID. With both null the
			// result is 31 * 31 = 961.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((command == null) ? 0 : command.hashCode());
			result = prime * result + ((fromScreenID != null) ? fromScreenID.hashCode() : 0);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			BxScreenNavigation other = (BxScreenNavigation) obj;
			if (command == null) {
				if (other.command != null)
					return false;
			} else if (!command.equals(other.command))
				return false;
			if (fromScreenID == null) {
				if (other.fromScreenID != null)
					return false;
			} else if (!fromScreenID.equals(other.fromScreenID))
				return false;
			return true;
		}	    
    }
    
    /**
     * Tag used for every log line written by this class.
     */
    private static final String LOG_TAG = "BxScreenModel";
    
    private static final long serialVersionUID = 547653886523525486L;

    
    /**
     * Each navigation is stored as both key and value, so a lookup with a partial key returns the
     * full stored instruction. Hashtable rejects null keys and values.
     */
    private final Hashtable<BxScreenNavigation, BxScreenNavigation> screenNavigations = new Hashtable<BxScreenNavigation, BxScreenNavigation>();
    /**
     * Hashtable, so a null screen ID or class throws NullPointerException on put, and a null ID
     * throws on get.
     */
    private final Hashtable<String, Class<? extends Activity>> screenIDToClasses = new Hashtable<String, Class<? extends Activity>>();
    /**
     * HashMap, so unlike the two tables above, null IDs and classes are accepted.
     */
    private final Map<String, Class<? extends BxInterstitial>> interstIdToCls = new HashMap<String, Class<? extends BxInterstitial>>();
 
    /**
     * Maps an interstitial ID to its java class.
     * @param interstitialID
     * @param interstitialClazz
     */
    public void SetInterstIdToCls(String interstitialID, Class<? extends BxInterstitial> interstitialClazz) {
    	this.interstIdToCls.put(interstitialID, interstitialClazz);
    }
    
    /**
     * Gets the java class of an interstitial ID, or null if none is mapped.
     * @param interstitialID
     * @return
     */
    public Class<? extends BxInterstitial> GetInterstClsForId(String interstitialID) {
    	return this.interstIdToCls.get(interstitialID);
    }

    /**
     * Adds a screen ID to its corresponding java class to the list.
     * @param screenID Screen ID.
     * @param screenClazz Java class for the screen ID.
     */
    public void SetScreenIDClass(String screenID, Class<? extends Activity> screenClazz) {
    	this.screenIDToClasses.put(screenID, screenClazz);
    }
    
    /**
     * Gets the screen class from screen ID.
     * @param screenID Screen ID.
     * @return Java class for the given screen ID.
     */
    public Class<? extends Activity> GetScreenClassForID(String screenID) {
    	
    	// Never returns null; an unmapped ID throws instead.
    	Class<? extends Activity> clazz = this.screenIDToClasses.get(screenID);
    	if (clazz == null) {
    		throw new IllegalArgumentException("Cannot find class for screen ID:" + screenID);
    	}
    	
    	return clazz;
    }
    
    /**
     * Adds a navigation instruction into the screen model navigation list.
     *
     * @param fromScreenID From screen ID.
     * @param command Command to take from the current screen.
     * @param toScreenID Next screen ID.
     * @param interstitialScreenID Interstitial screen ID.
     */
    public void SetScreenNavigation(final String fromScreenID, final String command, final String toScreenID, final String interstitialScreenID) {
    	BxScreenNavigation navigation = new BxScreenNavigation(fromScreenID, command, toScreenID, interstitialScreenID);
    	this.SetScreenNavigation(navigation);
    }

    public void SetScreenNavigation(BxScreenNavigation navigation) {
    	// A second navigation with the same from screen and command replaces the earlier one.
    	this.screenNavigations.put(navigation, navigation);    	
    }
    
    /** 
     * Gets the navigation data for the "next" command.
     * @param fromScreenID See {@link #GetScreenNavigation(String, String)}.
     * @throws IllegalArgumentException If the screen navigation cannot be found then {@link #GetScreenNavigation(String, String)}.
     * @return See {@link #GetScreenNavigation(String, String)}.
     * 
     */
    public BxScreenNavigation GetScreenNavigation(String fromScreenID) {
    	// "next" is the same value as BxScreenResult.COMMAND_NEXT.
    	return this.GetScreenNavigation(fromScreenID, "next");
    }

    /**
     * 
     * @param fromScreenID Screen ID where the navigation will begin on the screen/scene model.
     * @param command Command to be taken from the given screen ID.
     * @throws IllegalArgumentException If navigation data for then given screen ID and command cannot be found.
     * @return Navigation composite for the given screen ID and command.
     */
    public BxScreenNavigation GetScreenNavigation(String fromScreenID, String command) {
    	// Target and interstitial are left null; they do not affect the lookup.
    	BxScreenNavigation key = new BxScreenNavigation(fromScreenID, command, null, null);
    	BxScreenNavigation navigation = this.screenNavigations.get(key);
    	// A null fromScreenID already is the command-only key, so it gets no second lookup.
    	if (navigation == null && fromScreenID != null) {
    		// Fall back to a screen-independent navigation for the same command.
    		BxLogger.warn(LOG_TAG, "Cannot find screen navigation for key: " + key + ". Trying COMMAND ONLY navigation.");
    		key.fromScreenID = null;
    		navigation = this.screenNavigations.get(key);
    	}
    	// The logged and thrown key shows a null from screen after the fallback; the diagnostic
    	// report carries the screen ID that was asked for.
    	if (navigation == null) {
    		BxLogger.error(LOG_TAG, "Cannot find screen navigation for key: " + key);
            BxDiagnosticsService diagnosticsService = BxServiceFactory.GetDiagnosticsService();
            diagnosticsService.QueueDiagnosticReport(null, "Cannot find navigation entry for screen and command: " + fromScreenID + " " + command);
            throw new IllegalArgumentException("Cannot find screen navigation for key: " + key);
    	} else {
			return navigation;
    	}
    }
    
    /**
     * Verifies that a screen class is registered for the given screen ID.
     * 
     * @param screenID
     */
    public void GetScreen(String screenID) {
    	Class<? extends Activity> screenClazz = null;
    	try {
	    	screenClazz = this.GetScreenClassForID(screenID);
	    	if (screenClazz == null) {
	    		throw new IllegalArgumentException("Cannot find screen class for ID: " + screenID);
	    	}
    	} catch (Exception e) {
    		throw new IllegalStateException("Cannot instanciate '" + screenID + "' screen. Exception: " + e.getMessage());
    	}
    }
}

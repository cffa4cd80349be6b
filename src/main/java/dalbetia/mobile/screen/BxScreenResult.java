/*
 * Carries what a screen hands back when it finishes: a command string that drives navigation, an
 * optional data bundle, and a flag asking for the current screen to be dropped from the screen
 * stack. The Is...Command predicates compare the command against the shared constants, and NEXT
 * and BACK are ready-made shared instances for the two most common results.
 */
package dalbetia.mobile.screen;

import android.os.Bundle;

import java.io.Serializable;

public class BxScreenResult implements Serializable {
	
	/**
	 * Command value which can be used to indicate
	 * that no navigation should take place.
	 */
	public static final String COMMAND_NOOP = "noop";
	
	/**
	 * Command value which can be used to indicate
	 * that the next screen should be shown.
	 */
	public static final String COMMAND_NEXT = "next";
	
	public static final String COMMAND_BACK = "back";
	
	public static final String COMMAND_START = "start";
	
	public static final String COMMAND_WEB = "web";
	
	public static final String COMMAND_STORE = "store";
	
	public static final String COMMAND_UPDATE = "update";
	
	public static final String COMMAND_REFRESH = "refresh";
	
	public static final String COMMAND_LAUNCH = "launch";
	
	public static final String COMMAND_APPLICATION_EXIT = "exit";
	
    public static final String COMMAND_SHARE  = "bx:mobile:command:share";

    public static final BxScreenResult NEXT = new BxScreenResult(COMMAND_NEXT);
	
	public static final BxScreenResult BACK = new BxScreenResult(COMMAND_BACK);
	
	/**
	 * Each predicate calls equals on the constant rather than on the command, so a null command
	 * yields false instead of throwing.
	 */
	public boolean IsBackCommand() {
		return COMMAND_BACK.equals(this.command);
	}
	
	public boolean IsExitCommand() {
		return COMMAND_APPLICATION_EXIT.equals(this.command);
	}
	
	public boolean IsStoreCommand() {
		return COMMAND_STORE.equals(this.command);
	}
	
	public boolean IsNoOpCommand() {
		return COMMAND_NOOP.equals(this.command);
	}
	
	private String command;

	/**
	 * Transient, so a serialized result keeps its command and removal flag but comes back with a
	 * null bundle.
	 */
	private transient Bundle data;
	
	/**
	 * Defaults to false, so the current screen stays on the stack unless
	 * SetRemoveFromScreenFromStack(true) is called.
	 */
	private boolean removeFromScreenFromStack;
	
	public BxScreenResult(String command) {
		this(command, null);
	}
	
	public BxScreenResult(String command, Bundle data) {
		this.command = command;
		this.data = data;
	}
	
	public String GetCommand() {
		return this.command;
	}
	
	public void SetCommand(String command) {
		this.command = command;
	}
	
	public Bundle GetData() {
		return data;
	}

	public void SetData(Bundle data) {
		this.data = data;
	}
	
	/**
	 * Whether the current screen should be removed from the screen stack.
	 * 
	 * @return
	 */
    public boolean ShouldRemoveFromScreenFromStack() {
		return removeFromScreenFromStack;
	} 

    public void SetRemoveFromScreenFromStack(boolean removeFromScreenFromStack) {
		this.removeFromScreenFromStack = removeFromScreenFromStack;
	}

	private static final long serialVersionUID = 8163402020355713783L;

}

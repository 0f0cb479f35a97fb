package fr.talrira.core;

/** What the request layer needs to know of the running app. */
public interface ApplicationContext {
	boolean isTesting();
	String getDeviceSelector();
	String getUuid();
	boolean lookupDataInAssets();
}

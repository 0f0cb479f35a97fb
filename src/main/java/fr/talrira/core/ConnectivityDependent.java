package fr.talrira.core;

/** A view whose look depends on the network: online() shows it as usable. */
public interface ConnectivityDependent {
	void online();
}

/*
 * Declares two callbacks that an implementer receives when a filtering pass starts and when it
 * ends.
 */
package com.gallavo.rider.ui.widgets;

public interface AutoCompleteFilteringListener {
	void filteringStarted();
	void filteringEnded();
}

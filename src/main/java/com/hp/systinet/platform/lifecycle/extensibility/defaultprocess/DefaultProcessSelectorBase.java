/*
 * Shared base of the process selectors, exposing only an Integer priority.
 */
package com.hp.systinet.platform.lifecycle.extensibility.defaultprocess;

public interface DefaultProcessSelectorBase {
	
	Integer getPriority();

}

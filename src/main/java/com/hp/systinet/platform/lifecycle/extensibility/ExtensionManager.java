package com.hp.systinet.platform.lifecycle.extensibility;

/**
 * Extension point of Lifecycle manager.
 */
public interface ExtensionManager {

    /**
     * Returns the query extension of the given <code>entryPoint</code>.
     * @param entryPoint of the extension point
     * @return query extension
     */
    QueryExtension getQueryExtension(ExtensionEntryPoint entryPoint);

    /**
     * Returns the ui table extension of the given <code>entryPoint</code>.
     * @param entryPoint of the extension point
     * @return ui table extension
     */
    UITableExtension getUITableExtension(ExtensionEntryPoint entryPoint);
}

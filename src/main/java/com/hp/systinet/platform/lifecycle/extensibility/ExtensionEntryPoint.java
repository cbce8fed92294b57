package com.hp.systinet.platform.lifecycle.extensibility;

/**
 * Enumeration of exposed entry points of the Lifecycle Manager.
 */
public enum ExtensionEntryPoint {

    /**
     * The string is what getBeanId returns; keep it equal to the id of the bean it names.
     */
    FIND_MY_GOVERNED_ARTIFACTS("platform.lifecycle.extension.findMyGovernedArtifacts");

    private final String beanId;

    ExtensionEntryPoint(String beanId) {
        this.beanId = beanId;
    }

    public String getBeanId() {
        return beanId;
    }
}

package com.hp.systinet.platform.lifecycle.automaticaction;

/**
 * Mutable holder that pairs an action id with its configuration. Neither value is checked, so both
 * may be null.
 */
public class AutomaticActionDefinitionWrapper {

    /**
     * Constructor.
     *
     * @param automaticActionId id of the automatic action.
     * @param config            configuration of the automatic action.
     */
    public AutomaticActionDefinitionWrapper(String automaticActionId, AutomaticActionConfiguration config) {
        this.automaticActionId = automaticActionId;
        this.config = config;
    }

    private String automaticActionId;
    private AutomaticActionConfiguration config;

    /**
     * Returns id of the automatic action.
     *
     * @return id of the automatic action.
     */
    public String getAutomaticActionId() {
        return automaticActionId;
    }

    /**
     * Sets id of the automatic action.
     */
    public void setAutomaticActionId(String automaticActionId) {
        this.automaticActionId = automaticActionId;
    }

    /**
     * Returns configuration of the automatic action.
     *
     * @return configuration of the automatic action.
     */
    public AutomaticActionConfiguration getConfig() {
        return config;
    }

    /**
     * Sets configuration of the automatic action.
     */
    public void setConfig(AutomaticActionConfiguration config) {
        this.config = config;
    }
}

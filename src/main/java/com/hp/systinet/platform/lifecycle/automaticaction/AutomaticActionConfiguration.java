package com.hp.systinet.platform.lifecycle.automaticaction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuration of one automatic action: the event it is invoked on and its named settings.
 */
public class AutomaticActionConfiguration implements Serializable {

    private AutomaticActionEvent event;
    private Map<String, String> settings = new HashMap<String, String>();

    public AutomaticActionConfiguration(AutomaticActionEvent event) {
        this.event = event;
    }

    /**
     * Copies the event and the settings, so the copy can change without touching the original.
     */
    public AutomaticActionConfiguration(AutomaticActionConfiguration configuration) {
        this.event = configuration.event;
        this.settings.putAll(configuration.settings);
    }

    public AutomaticActionEvent getEvent() {
        return event;
    }

    public String getSetting(String name) {
        return settings.get(name);
    }

    public void setSetting(String name, String value) {
        settings.put(name, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AutomaticActionConfiguration)) return false;
        AutomaticActionConfiguration that = (AutomaticActionConfiguration) o;
        return event == that.event && settings.equals(that.settings);
    }

    @Override
    public int hashCode() {
        return 31 * (event == null ? 0 : event.hashCode()) + settings.hashCode();
    }

    @Override
    public String toString() {
        return event + " " + settings;
    }
}

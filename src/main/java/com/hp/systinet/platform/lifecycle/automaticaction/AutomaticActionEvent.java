package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Representation of the artifact's lifecycle events, which may be passed to the automatic action.
 */
public enum AutomaticActionEvent {

   
    /**
     * Declaration order differs from execution order. Sort with EXECUTION_ORDER, not by ordinal or
     * natural enum order.
     */
    ENTERING_STAGE, LEAVING_STAGE,  
    PROMOTION_STARTED, PRE_PROMOTION_SUCCEEDED, POST_PROMOTION_SUCCEEDED, PROMOTION_FAILED, PROMOTION_CANCELLED,
    ROLLBACK_STARTED, ROLLBACK_FAILED, ROLLBACK_CANCELLED, ROLLBACK_SUCCEEDED, STAGE_IDLE, VOTING_IDLE;
    
    /**
     * Unmodifiable view, so attempts to change it throw UnsupportedOperationException.
     */
    public static final Set<AutomaticActionEvent> ALL_EVENTS = createAllEventsSet();
    
    private static Set<AutomaticActionEvent> createAllEventsSet() {
        return Collections.unmodifiableSet(EnumSet.allOf(AutomaticActionEvent.class));
    }

    /**
     * Returns true if is the automatic action triggered by approval.
     *
     * @return true if is the automatic action triggered by approval
     */
    public boolean isPromotionBoundEvent() {
        // Every event except ENTERING_STAGE, LEAVING_STAGE and STAGE_IDLE counts as promotion
        // bound.
        return this == AutomaticActionEvent.PRE_PROMOTION_SUCCEEDED
                || this == AutomaticActionEvent.POST_PROMOTION_SUCCEEDED
                || this == AutomaticActionEvent.PROMOTION_STARTED
                || this == AutomaticActionEvent.PROMOTION_FAILED
                || this == AutomaticActionEvent.PROMOTION_CANCELLED
                || this == AutomaticActionEvent.ROLLBACK_STARTED
                || this == AutomaticActionEvent.ROLLBACK_FAILED
                || this == AutomaticActionEvent.ROLLBACK_CANCELLED
                || this == AutomaticActionEvent.ROLLBACK_SUCCEEDED
                || this == AutomaticActionEvent.VOTING_IDLE;
    }

    /**
     * Returns description of the event with translation to the locale (to not to be
     * AutomaticActionEvent.name() displayed in UI).
     *
     * @param locale Locale for which a description will be returned.
     * @return Description of the event.
     */
    public String getDescription(Locale locale) {
        // A constant with no entry in map makes this throw NullPointerException.
        return map.get(this).getString(locale);
    }
    
    private static final Map<AutomaticActionEvent, L10nLifecycle> map = createDescriptionMap();
    
    private static Map<AutomaticActionEvent, L10nLifecycle> createDescriptionMap() {
        Map<AutomaticActionEvent, L10nLifecycle> result = new HashMap<AutomaticActionEvent, L10nLifecycle>();
        
        result.put(ENTERING_STAGE, new L10nLifecycle("event_ENTERING_STAGE"));
        result.put(LEAVING_STAGE, new L10nLifecycle("event_LEAVING_STAGE"));
        // Resource keys for the PROMOTION constants say APPROVAL where the constant names say
        // PROMOTION.
        result.put(PROMOTION_STARTED, new L10nLifecycle("event_APPROVAL_STARTED"));
        result.put(PRE_PROMOTION_SUCCEEDED, new L10nLifecycle("event_PRE_APPROVAL_SUCCEEDED"));
        result.put(POST_PROMOTION_SUCCEEDED, new L10nLifecycle("event_POST_APPROVAL_SUCCEEDED"));
        result.put(PROMOTION_FAILED, new L10nLifecycle("event_APPROVAL_FAILED"));
        result.put(PROMOTION_CANCELLED, new L10nLifecycle("event_APPROVAL_CANCELLED"));
        result.put(ROLLBACK_STARTED, new L10nLifecycle("event_ROLLBACK_STARTED"));
        result.put(ROLLBACK_FAILED, new L10nLifecycle("event_ROLLBACK_FAILED"));
        result.put(ROLLBACK_CANCELLED, new L10nLifecycle("event_ROLLBACK_CANCELLED"));
        result.put(ROLLBACK_SUCCEEDED, new L10nLifecycle("event_ROLLBACK_SUCCEEDED"));
        result.put(STAGE_IDLE, new L10nLifecycle("event_STAGE_IDLE"));
        result.put(VOTING_IDLE, new L10nLifecycle("event_VOTING_IDLE"));
                
        return Collections.unmodifiableMap(result);
    }

    /**
     * Returns caption of the event specifically provided to be used in <label> elements of
     * configuration,
     * in which the automatic actions might be configured.
     *
     * @param locale Locale for which a description will be returned.
     * @return Description of the event.
     */
    public String getCaption(Locale locale) {
        return captionMap.get(this).getString(locale);
    }
    
    private static final Map<AutomaticActionEvent, L10nLifecycle> captionMap  = createCaptionMap();
    
    private static Map<AutomaticActionEvent, L10nLifecycle> createCaptionMap() {
        Map<AutomaticActionEvent, L10nLifecycle> result = new HashMap<AutomaticActionEvent, L10nLifecycle>();
        
        result.put(ENTERING_STAGE, new L10nLifecycle("caption_event_ENTERING_STAGE"));
        result.put(LEAVING_STAGE, new L10nLifecycle("caption_event_LEAVING_STAGE"));
        // As in the description map, caption keys for the PROMOTION constants use APPROVAL.
        result.put(PROMOTION_STARTED, new L10nLifecycle("caption_event_APPROVAL_STARTED"));
        result.put(PRE_PROMOTION_SUCCEEDED, new L10nLifecycle("caption_event_PRE_APPROVAL_SUCCEEDED"));
        result.put(POST_PROMOTION_SUCCEEDED, new L10nLifecycle("caption_event_POST_APPROVAL_SUCCEEDED"));
        result.put(PROMOTION_FAILED, new L10nLifecycle("caption_event_APPROVAL_FAILED"));
        result.put(PROMOTION_CANCELLED, new L10nLifecycle("caption_event_APPROVAL_CANCELLED"));
        result.put(ROLLBACK_STARTED, new L10nLifecycle("caption_event_ROLLBACK_STARTED"));
        result.put(ROLLBACK_FAILED, new L10nLifecycle("caption_event_ROLLBACK_FAILED"));
        result.put(ROLLBACK_CANCELLED, new L10nLifecycle("caption_event_ROLLBACK_CANCELLED"));
        result.put(ROLLBACK_SUCCEEDED, new L10nLifecycle("caption_event_ROLLBACK_SUCCEEDED"));
        result.put(STAGE_IDLE, new L10nLifecycle("caption_event_STAGE_IDLE"));
        result.put(VOTING_IDLE, new L10nLifecycle("caption_event_VOTING_IDLE"));
                
        return Collections.unmodifiableMap(result);
    }

    /**
     * Static fields initialise in declaration order. This array is filled during class
     * initialisation, before the comparator below can run.
     */
    private static AutomaticActionEvent[] orderOfEvents = constructOrderOfEvents();
    
    /**
     * Hard-wired order in which the actions will be performed.
     * Performs a simple sanity check based on automatic events declared above.
     * 
     */
    private static AutomaticActionEvent[]  constructOrderOfEvents() {
    	AutomaticActionEvent[] orderedEvents = new AutomaticActionEvent[] {
    			ENTERING_STAGE,
    			STAGE_IDLE,
    			PROMOTION_STARTED,
    			VOTING_IDLE,
    			PROMOTION_CANCELLED,
    			PROMOTION_FAILED,
    			PRE_PROMOTION_SUCCEEDED,
    			POST_PROMOTION_SUCCEEDED,
    			ROLLBACK_STARTED,
    			ROLLBACK_CANCELLED,
    			ROLLBACK_FAILED,
    			ROLLBACK_SUCCEEDED,
    			LEAVING_STAGE};
    	
    	// Checks the length only, so a constant added to the enum but not listed here makes class
    	// initialisation fail.
    	if (orderedEvents.length != AutomaticActionEvent.values().length) {
    		throw new IllegalStateException(Arrays.asList(orderedEvents).toString());
    	}
    	
    	return orderedEvents;
    }
    
    /**
     * A hard-wired order in which the actions will be performed.
     */
    public static final Comparator<AutomaticActionEvent> EXECUTION_ORDER = new Comparator<AutomaticActionEvent>() {
		// Linear scan: whichever argument appears first in orderOfEvents sorts first. For example,
		// compare(LEAVING_STAGE, ENTERING_STAGE) meets ENTERING_STAGE first and returns 1.
		public int compare(AutomaticActionEvent aae1, AutomaticActionEvent aae2) {
			// Equal arguments, including two nulls, compare as 0 before the scan.
			if (aae1 == aae2) {
				return 0;
			}
			
			for (final AutomaticActionEvent curEvent : orderOfEvents) {
				if (curEvent == aae1) {
					return -1;
				}
				else if (curEvent == aae2) {
					return 1;
				}
			}
			
			// Reached only when neither argument is in orderOfEvents. A single null argument sorts
			// after every event.
			throw new IllegalArgumentException(aae1 + " ? " + aae2);
		}    	
    };
    
}

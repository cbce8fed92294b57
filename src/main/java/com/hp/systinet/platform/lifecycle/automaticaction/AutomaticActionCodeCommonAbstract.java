/*
 * Base class for automatic action code that routes each lifecycle event to its own protected hook,
 * passing on the configuration and governance record unchanged. onEvent is final, so subclasses
 * cannot change the routing, only override the hooks for the events their action handles. Every
 * default hook calls throwIllegalState, so invoking an event whose hook the subclass left alone
 * throws IllegalArgumentException instead of doing nothing. A subclass therefore needs to override
 * exactly the hooks matching the events the action is configured for.
 */
package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;

/**
 * Common implementation of the automatic action code.
 * Dispatches each event to its own method; methods which are not overridden throw an exception.
 */
public class AutomaticActionCodeCommonAbstract implements AutomaticActionCode {

    /**
     * Runs appropriate methods according to a given event.
     *
     * @param event  Occurred event.
     * @param config Configuration for the automatic action.
     * @param record Governance record of the current artifact.
     */
	@Override
    public final void onEvent(AutomaticActionEvent event, AutomaticActionConfiguration config, GovernanceRecord record) {
        // Each of the 13 AutomaticActionEvent constants has its own case and only the matching
        // hook runs; a null event makes the switch throw NullPointerException, and a constant
        // added to the enum without a case here would be ignored without error.
        switch (event) {
            case ENTERING_STAGE: {
            	onEnteringStage(config, record);
                break;
            }
            case LEAVING_STAGE: {
            	onLeavingStage(config, record);
                break;
            }
            case PROMOTION_STARTED: {
            	onPromotionStarted(config, record);
                break;
            }
            case PRE_PROMOTION_SUCCEEDED: {
            	onPrePromotionSucceeded(config, record);
                break;
            }
            // The order of these cases does not decide when hooks run, since each call handles one
            // event; the sequence across events is defined separately by
            // AutomaticActionEvent.EXECUTION_ORDER, where pre-promotion comes before
            // post-promotion.
            case POST_PROMOTION_SUCCEEDED: {
            	onPostPromotionSucceeded(config, record);
                break;
            }
            case PROMOTION_CANCELLED: {
            	onPromotionCancelled(config, record);
                break;
            }
            case PROMOTION_FAILED: {
            	onPromotionFailed(config, record);
                break;
            }
            case ROLLBACK_STARTED: {
            	onRollbackStarted(config, record);
                break;
            }
            case ROLLBACK_FAILED: {
            	onRollbackFailed(config, record);
                break;
            }
            case ROLLBACK_CANCELLED: {
            	onRollbackCancelled(config, record);
                break;
            }
            case ROLLBACK_SUCCEEDED: {
            	onRollbackSucceeded(config, record);
                break;
            }
            // STAGE_IDLE and VOTING_IDLE reach hooks named onStageIdled and onVotingIdled, so an
            // override must use those method names to take effect.
            case STAGE_IDLE: {
            	onStageIdled(config, record);
                break;
            }
            case VOTING_IDLE: {
            	onVotingIdled(config, record);
                break;
            }
        }

    }

	/**
	 * An override replaces this throwing default and must not call super, which would still throw;
	 * for example, a subclass handling only ENTERING_STAGE overrides this one method and every
	 * other event reaching onEvent throws.
	 */
	protected void onEnteringStage(AutomaticActionConfiguration config, GovernanceRecord record) {
		throwIllegalState();		
	}
	
	protected void onLeavingStage(AutomaticActionConfiguration config, GovernanceRecord record) {
		throwIllegalState();		
	}
	
	protected void onPromotionStarted(AutomaticActionConfiguration config, GovernanceRecord record) {
		throwIllegalState();		
	}
	
	protected void onPrePromotionSucceeded(AutomaticActionConfiguration config, GovernanceRecord record) {
		throwIllegalState();		
	}
	
	protected void onPostPromotionSucceeded(AutomaticActionConfiguration config, GovernanceRecord record) {
		throwIllegalState();		
	}
	
	protected void onPromotionCancelled(AutomaticActionConfiguration config, GovernanceRecord record) {
		throwIllegalState();		
	}
	
	protected void onPromotionFailed(AutomaticActionConfiguration config, GovernanceRecord record) {
		throwIllegalState();		
	}

	protected void onRollbackStarted(AutomaticActionConfiguration config, GovernanceRecord record) {
		throwIllegalState();		
	}

	protected void onRollbackFailed(AutomaticActionConfiguration config, GovernanceRecord record) {
		throwIllegalState();		
	}

	protected void onRollbackCancelled(AutomaticActionConfiguration config, GovernanceRecord record) {
		throwIllegalState();		
	}

	protected void onRollbackSucceeded(AutomaticActionConfiguration config, GovernanceRecord record) {
		throwIllegalState();		
	}

	protected void onStageIdled(AutomaticActionConfiguration config, GovernanceRecord record) {
		throwIllegalState();		
	}

	protected void onVotingIdled(AutomaticActionConfiguration config, GovernanceRecord record) {
		throwIllegalState();		
	}
	
	/**
	 * Always throws IllegalArgumentException with a fixed message and never returns, so each
	 * default hook ends here and its caller's onEvent propagates the exception.
	 */
	private void throwIllegalState() {
		String message = "Automatic action must not be configured to invoke this (empty) method";
        throw new IllegalArgumentException(message);		
	}
}

/*
 * Holds the string ids of the built-in automatic actions as interface constants, implicitly public
 * static final; six ids start with platform.lifecycle and two with uddi.lifecycle.automaticAction.
 */
package com.hp.systinet.platform.lifecycle.automaticaction;

/**
 * Simple list of default automatic actions ids.
 */
public interface AutomaticActionConstants {

    String AA_CHANGEACL_ACTIONID = "platform.lifecycle.automaticActionChangeAclMetadata";
    String AA_CHANGEOWNER_ACTIONID = "platform.lifecycle.automaticActionChangeOwnerMetadata";
    String AA_NOTIFICATION_ACTIONID = "platform.lifecycle.automaticActionNotificationMetadata";
    String AA_ENABLECONSUMPTION_ACTIONID = "platform.lifecycle.automaticActionEnableConsumptionMetadata";
    String AA_DISABLECONSUMPTION_ACTIONID = "platform.lifecycle.automaticActionDisableConsumptionMetadata";
    String AA_REQUESTAPPROVAL_ACTIONID = "platform.lifecycle.automaticActionRequestApprovalMetadata";

    /**
     * These two ids put a dot after automaticAction before the Metadata-suffixed name, unlike the
     * six above, so lookups must use them exactly as written.
     */
    String
            AA_EXPORTTOREGISTRIES_ACTIONID = "uddi.lifecycle.automaticAction.exportToRegistriesMetadata";
    String
                    AA_DELETEFROMREGISTRIES_ACTIONID =
            "uddi.lifecycle.automaticAction.deleteFromRegistriesMetadata";
}

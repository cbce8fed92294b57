/*
 * Serves the lifecycle user interface from the validation data in ValidationApiImpl and the
 * processes in LifecycleStore. listTechnicalPolicies turns every policy the policy server returns
 * into a TechnicalPolicyBean, then lets LifecycleStore.page filter, order and cut that list.
 * countValidationsForTree walks a tree's validations and counts those whose stage has the
 * requested base uuid.
 */
package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.ui_api.TechnicalPolicyBean;
import com.hp.systinet.platform.lifecycle.ui_api.ValidationUiApi;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.systinet.policy.client.TechnicalPolicy;

public class ValidationUiApiImpl implements ValidationUiApi {

    @Autowired
    private ValidationApiImpl validationApi;
    @Autowired
    private LifecycleStore store;

    /**
     * The policies the policy server knows, by the properties id, name and description.
     */
    public PaginatedResult<TechnicalPolicyBean> listTechnicalPolicies(HibernateQueryFilter filter, Order order, Pagination pagination) {
        // The whole policy list is fetched and converted on every call; paging happens only
        // afterwards.
        List<TechnicalPolicyBean> policies = new ArrayList<TechnicalPolicyBean>();
        for (TechnicalPolicy policy : validationApi.getPolicyServer().getTechnicalPolicies()) {
            policies.add(new TechnicalPolicyBean(policy.getUuid(), policy.getName(), policy.getDescription()));
        }
        // The lambda hands page each bean's values under the keys id, name and description; no
        // other property is put in the map.
        return LifecycleStore.page(policies, policy -> {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("id", policy.getId());
            properties.put("name", policy.getName());
            properties.put("description", policy.getDescription());
            return properties;
        }, filter, order, pagination);
    }

    /**
     * The category is the logical uuid of the stage the validations are in; null counts every
     * stage. The lifecycle is the tree's root artifact.
     */
    public Pair<Integer, Integer> countValidationsForTree(Uuid category, Uuid lifecycle) {
        int total = 0;
        int running = 0;
        for (ValidationRuntimeData validation : validationApi.findValidationsForTree(lifecycle)) {
            // The stage comes from the process of the validation's own record, looked up by the
            // validation's state, so each validation is matched against its own process's stages.
            GovernanceState stage = store.getProcess(validation.getGovernanceRecord().getProcessId()).getState(validation.getState());
            // For example, three validations, two in a stage whose base uuid equals category and
            // one of those two running, give (2, 1); with a null category the third counts too,
            // giving (3, 1) if it is not running.
            if (category == null || category.equals(stage.getBaseUuid())) {
                total++;
                running += validation.isValidationRunning() ? 1 : 0;
            }
        }
        return new Pair<Integer, Integer>(total, running);
    }
}

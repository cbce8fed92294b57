package com.hp.systinet.platform.lifecycle.ui_api;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.repository.sdm.properties.Uuid;

public interface ValidationUiApi {

    /**
     * Returns only the page selected by pagination, after the filter and order are applied, not
     * the full matching set.
     */
    public PaginatedResult<TechnicalPolicyBean> listTechnicalPolicies(HibernateQueryFilter filter, Order order,
                                                                      Pagination pagination);

    /**
     * Counts total and running validations in given tree
     *
     * @param category category
     * @param lifecycle process artifact
     * @return pair<total, running>
     */
    Pair<Integer, Integer> countValidationsForTree(Uuid category, Uuid lifecycle);
}

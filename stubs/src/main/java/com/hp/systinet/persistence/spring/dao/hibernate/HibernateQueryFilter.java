/*
 * Stand-in for the platform's persistence module: the filter of a paginated query.
 */
package com.hp.systinet.persistence.spring.dao.hibernate;

public class HibernateQueryFilter {
}

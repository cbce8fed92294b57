package com.hp.systinet.platform.lifecycle.extensibility;

import java.util.List;

/**
 * The interface QueryExtension provides way to extend database query
 * with custom statements.
 *
 * It allows to add new parameters and extend WHERE clause of the query.
 * Parameters added with getParamName() must be defined in FROM clause.
 */
public interface QueryExtension {

    /**
     * Returns the name of the custom parameter which will be defined
     * in FROM clause of the query.
     *
     * @return custom parameter name
     */
    public String getParamName();

    /**
     * Returns the alias of the custom parameter.
     *
     * @return parameter alias
     */
    public String getParamAlias();

    /**
     * Returns a list of statements of the FROM clause of the database query.
     *
     * @return list of statements
     */
    public List<String> getFrom();


    /**
     * Returns a list of statements of the WHERE clause of the database query.
     *
     * @return list of statements
     */
    public List<String> getWhere();

}

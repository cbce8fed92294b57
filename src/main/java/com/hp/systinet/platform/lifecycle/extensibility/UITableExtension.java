package com.hp.systinet.platform.lifecycle.extensibility;

import org.hp.systinet.localization.L10n;

/**
 * The interface UITableExtension provides way to extend UI names datagrid,
 * add new columns, make them sortable and filterable.
 *
 */
public interface UITableExtension {

    /**
     * Returns the name of the datagrid column.
     *
     * @return column name
     */
    String getColumnName();


    /**
     * Returns the class name in dot notation notation.
     *
     * @return class name
     */
    String getColumnClassName();


    /**
     * Returns the description of the column, used to localize the name.
     *
     * @return localized description
     */
    L10n getColumnDescription();


    /**
     * Returns true if the datagrid column is filterable.
     *
     * @return true or false
     */
    boolean getFilterable();


    /**
     * Returns true if the column is sortable.
     *
     * @return true or false
     */
    boolean getSortable();


    /**
     * Returns the datagrid column component name used to create state info
     * for the datagrid.
     *
     * @return datagrid column component name
     */
    String getComponent();
}

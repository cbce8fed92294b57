/*
 * Declares the identifier and the column names of the data source for lifecycle user events, on
 * top of the base user event data source contract.
 */
package com.hp.systinet.platform.lifecycle.userevent;

import com.hp.systinet.sc.userevent.UserEventDataSourceBase;

/**
 * Datasource interface for lifecycle user events
 */
public interface LifecycleUserEventDataSource extends UserEventDataSourceBase {

    public static final String DATASOURCE_ID = "dataSource.lifecycleUserEvents";

    /**
     * Each column name equals the matching LifecycleUserEvent property constant.
     */
    public static final String COLUMN_ROOT_ARTIFACT_UUID = "rootArtifactUuid";
    public static final String COLUMN_ROOT_ARTIFACT_NAME = "rootArtifactName";
    public static final String COLUMN_ROOT_ARTIFACT_TYPE_ID = "rootArtifactTypeId";
    public static final String COLUMN_ROOT_ARTIFACT_TYPE_NAME = "rootArtifactTypeName";
}

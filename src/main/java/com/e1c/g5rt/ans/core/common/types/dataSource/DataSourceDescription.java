package com.e1c.g5rt.ans.core.common.types.dataSource;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A query tree node, typed by its "type" key as in DataSourceParser. "constant" and "tempTableRef"
 * nodes name no table and stay plain descriptions.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		// Each "type" value picks the class to build. A "type" not listed here cannot be resolved
		// to a class.
		@JsonSubTypes.Type(value = SystemDataSource.class, name = "system"),
		@JsonSubTypes.Type(value = SelectDataSource.class, name = "select"),
		@JsonSubTypes.Type(value = JoinDataSource.class, name = "join"),
		@JsonSubTypes.Type(value = UnionDataSource.class, name = "union"),
		@JsonSubTypes.Type(value = DataSourceDescription.class, names = {"constant", "tempTableRef"})
})
public class DataSourceDescription
{
}

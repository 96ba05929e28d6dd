// Stands in for the maker's unpublished DynamicDataSource.
package com.af.v4.system.common.datasource;

import java.util.HashMap;
import java.util.Map;

public class DynamicDataSource {
    private static final Map<String, MyDruidDataSource> DATA_SOURCE_LIST = new HashMap<>();

    public static Map<String, MyDruidDataSource> getDataSourceList() {
        return DATA_SOURCE_LIST;
    }
}

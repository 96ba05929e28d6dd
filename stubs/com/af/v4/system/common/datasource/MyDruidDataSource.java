// Stands in for the maker's unpublished MyDruidDataSource.
package com.af.v4.system.common.datasource;

import com.alibaba.druid.pool.DruidDataSource;

public class MyDruidDataSource extends DruidDataSource {
}

/*
 * Turns a Druid pool's JDBC URL and credentials into a Debezium PostgreSQL change source for the
 * table named under the source config's "table" key. The source emits strings through the
 * deserializer held in the inherited schema field.
 */
package com.af.v4.system.common.cdc.connector.source.postgres;

import com.af.v4.system.common.cdc.connector.source.Source;
import com.af.v4.system.common.datasource.MyDruidDataSource;
import com.ververica.cdc.connectors.postgres.PostgreSQLSource;
import com.ververica.cdc.debezium.DebeziumSourceFunction;

import java.net.URI;

import org.json.JSONObject;

/**
 * PostgreSQL数据源
 **/
public class PostgresSource extends Source {

    @Override
    protected DebeziumSourceFunction buildDataSource(JSONObject config, JSONObject sourceConfig, MyDruidDataSource sourceDataSource) {
        // jdbc:postgresql://host:port/db
        URI uri = URI.create(sourceDataSource.getUrl().substring("jdbc:".length()));
        // pgoutput is PostgreSQL's built-in logical decoding output plugin.
        return PostgreSQLSource.<String>builder()
                .hostname(uri.getHost())
                .port(uri.getPort())
                .database(uri.getPath().substring(1))
                .tableList(sourceConfig.getString("table"))
                .username(sourceDataSource.getUsername())
                .password(sourceDataSource.getPassword())
                .decodingPluginName("pgoutput")
                .deserializer(schema)
                .build();
    }
}

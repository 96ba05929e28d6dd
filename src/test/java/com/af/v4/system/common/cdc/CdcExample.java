/*
 * Runs the change job against a local PostgreSQL database. host() registers a Druid pool under the
 * key pg and builds a Spring context holding SpringUtils and a RocketMQProducer; main then starts
 * the source with CONFIG. CdcTest reuses both CONFIG and host().
 */
package com.af.v4.system.common.cdc;

import com.af.v4.system.common.cdc.connector.sink.clickhouse.ClickHouseSink;
import com.af.v4.system.common.cdc.connector.source.postgres.PostgresSource;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.MyDruidDataSource;
import com.af.v4.system.common.mq.RocketMQProducer;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：public.cdc_demo 的变更发到 AF_LOGIC_TOPIC
 */
public class CdcExample {
    /**
     * source.name and sink.name both match the key pg under which host() registers its pool.
     * dataSyncLogic's value exampleLogic is the tag the test consumer subscribes to.
     */
    public static final JSONObject CONFIG = new JSONObject().put("jobName", "cdc-example").put("dataSyncLogic", "exampleLogic")
            .put("source", new JSONObject().put("name", "pg").put("table", "public.cdc_demo"))
            .put("sink", new JSONObject().put("name", "pg").put("table", "cdc_demo").put("className", ClickHouseSink.class.getName()));

    public static void main(String[] args) throws Exception {
        // host() runs first so the pool and the producer bean are in place when the job starts.
        host();
        new PostgresSource().start(CONFIG);
    }

    static void host() {
        MyDruidDataSource dataSource = new MyDruidDataSource();
        // Each system property overrides a local default; for example, -Dpg.url points the job at
        // another server.
        dataSource.setUrl(System.getProperty("pg.url", "jdbc:postgresql://localhost:5432/postgres"));
        dataSource.setUsername(System.getProperty("pg.user", "postgres"));
        dataSource.setPassword(System.getProperty("pg.password", "postgres"));
        DynamicDataSource.getDataSourceList().put("pg", dataSource);
        // SpringUtils stores this context statically when Spring calls setApplicationContext.
        // RocketMQProducer connects in its constructor, using rocketmq.namesrv.addr or else
        // localhost:9876.
        new AnnotationConfigApplicationContext(SpringUtils.class, RocketMQProducer.class);
    }
}

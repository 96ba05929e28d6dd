/*
 * Sink subclass whose exec leaves the message unchanged, so records go to RocketMQ exactly as Sink
 * builds them.
 */
package com.af.v4.system.common.cdc.connector.sink.clickhouse;

import com.af.v4.system.common.cdc.connector.sink.Sink;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClickHouse写入数据
 **/
public class ClickHouseSink extends Sink {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClickHouseSink.class);

    /**
     * Source creates sinks through this one-String constructor.
     */
    public ClickHouseSink(String globalConfigStr) {
        super(globalConfigStr);
    }

    @Override
    public void exec(JSONObject globalConfig, JSONObject paramsData){

    }

}

/*
 * Sets up and runs one Flink change-capture job from a JSON config. start configures parallelism,
 * exactly-once checkpointing on RocksDB and a fixed-delay restart strategy, then looks up the
 * source data source by name in DynamicDataSource. It asks the subclass for the Debezium source
 * and wires it to a sink created by reflection from the sink's className, passing the whole config
 * as a string. The job then runs under the config's jobName. env is assigned at the start of each
 * start call and the private configure methods use it, so they must run after that assignment.
 */
package com.af.v4.system.common.cdc.connector.source;

import com.af.v4.system.common.cdc.enums.ConfigureEnum;
import com.af.v4.system.common.cdc.utils.JsonDebeziumDeserializationSchema;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.MyDruidDataSource;
import com.ververica.cdc.debezium.DebeziumSourceFunction;

import java.util.Map;

import org.apache.flink.api.common.restartstrategy.RestartStrategies;
import org.apache.flink.contrib.streaming.state.EmbeddedRocksDBStateBackend;
import org.apache.flink.streaming.api.CheckpointingMode;
import org.apache.flink.streaming.api.environment.CheckpointConfig;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Source {
    private static final Logger LOGGER = LoggerFactory.getLogger(Source.class);
    //flink运行环境
    protected StreamExecutionEnvironment env;
    protected JsonDebeziumDeserializationSchema schema = new JsonDebeziumDeserializationSchema();

    /**
     * 构建数据源
     */
    protected abstract DebeziumSourceFunction buildDataSource(JSONObject config, JSONObject sourceConfig, MyDruidDataSource sourceDataSource);

    /**
     * 启动函数
     */
    public void start(JSONObject config) throws Exception {
        LOGGER.info("准备捕获变更数据......");
        // flink执行环境
        env = StreamExecutionEnvironment.getExecutionEnvironment();
        // 设置并发度
        env.setParallelism(ConfigureEnum.NumEnum.PARALLELISM.getNum());
        // 配置启用检查点 & 指定检查点状态后端 & 设置状态检查时间间隔
        configureCheckpointing();
        // 配置重启策略
        configureRestartStrategy();

        // 获取数据源列表
        Map<String, MyDruidDataSource> dataSourceMap = DynamicDataSource.getDataSourceList();
        JSONObject sourceConfig = config.getJSONObject("source");
        JSONObject sinkConfig = config.getJSONObject("sink");
        String sourceName = sourceConfig.getString("name");
        String sinkName = sinkConfig.getString("name");

        // An unknown source name yields null here, and that null is passed on to buildDataSource
        // as is.
        MyDruidDataSource sourceDataSource = dataSourceMap.get(sourceName);

        DebeziumSourceFunction debeziumSourceFunction = buildDataSource(config, sourceConfig, sourceDataSource);
        // The sink class must implement SinkFunction and declare a constructor taking one String.
        // That constructor receives the full config, from which Sink reads the sink section and
        // dataSyncLogic.
        env.addSource(debeziumSourceFunction, sourceName)
                .addSink((SinkFunction) Class.forName(sinkConfig.getString("className")).getDeclaredConstructor(String.class).newInstance(config.toString()))
                .name(sinkName);
        // 启动flink
        env.execute(config.getString("jobName"));

    }

    /**
     * Runs before configureRestartStrategy, so the restart strategy set at the end of this method
     * is replaced by that one.
     */
    private void configureCheckpointing(){
        // 启用检查点
        env.enableCheckpointing(ConfigureEnum.TimeEnum.CHECKPOINT_INTERVAL.getTime(), CheckpointingMode.EXACTLY_ONCE);
        env.getCheckpointConfig().setCheckpointTimeout(ConfigureEnum.TimeEnum.CHECKPOINT_TIMEOUT.getTime());
        // 指定检查点状态后端
        env.setStateBackend(new EmbeddedRocksDBStateBackend());
        // 检查点存储位置
        env.getCheckpointConfig().setCheckpointStorage(System.getProperty("cdc.checkpoint-dir", "file:///D:/flink-checkpoint"));
        // 程序取消时保留检查点（默认情况下，当作业取消时，检查点将被删除）
        env.getCheckpointConfig().setExternalizedCheckpointCleanup(CheckpointConfig.ExternalizedCheckpointCleanup.RETAIN_ON_CANCELLATION);
        // 重启间隔策略
        env.setRestartStrategy(RestartStrategies.fixedDelayRestart(3, 2000));
    }

    private void configureRestartStrategy(){
        int restartCount = ConfigureEnum.NumEnum.RESTART_COUNT.getNum();
        long attemptToRestartDelay = ConfigureEnum.TimeEnum.ATTEMPT_TO_RESTART_DELAY.getTime();
        env.setRestartStrategy(RestartStrategies.fixedDelayRestart(restartCount, attemptToRestartDelay));
    }




}

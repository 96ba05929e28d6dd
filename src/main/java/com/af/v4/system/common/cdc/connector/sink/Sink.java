/*
 * Forwards each change record from a Flink stream to RocketMQ. invoke parses the record and the
 * job's global JSON config, then builds a message with the record's type, the sink's data source
 * name, the record's data and the target table. It lets the subclass's exec adjust that message,
 * then sends it synchronously to topic AF_LOGIC_TOPIC with the config's dataSyncLogic value. open
 * must run first, because it fetches the producer from Spring. Exceptions after the data is read
 * are logged, and the message goes to the cdcErrorLog logger instead of being rethrown.
 */
package com.af.v4.system.common.cdc.connector.sink;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.mq.RocketMQProducer;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.rocketmq.client.producer.SendStatus;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 写入数据
 **/
public abstract class Sink extends RichSinkFunction<String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Sink.class);
    private static final Logger CDC_ERROR_LOGGER = LoggerFactory.getLogger("cdcErrorLog");
    /**
     * The whole job config as a JSON string; it is parsed again on each invoke.
     */
    protected String globalConfigStr;
    /**
     * 消息发送组件
     */
    protected RocketMQProducer rocketMQProducer;


    public Sink(String globalConfigStr) {
        this.globalConfigStr = globalConfigStr;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        super.open(parameters);
        // 初始化一些组件
        rocketMQProducer = SpringUtils.getBean(RocketMQProducer.class);
    }

    @Override
    public void invoke(String value, SinkFunction.Context context) {
        JSONObject valueObj = new JSONObject(value);
        JSONObject globalConfig = new JSONObject(globalConfigStr);
        JSONObject sink = globalConfig.getJSONObject("sink");
        String table = sink.getString("table");

        JSONObject paramsData = new JSONObject();
        // 写入操作类型
        if (valueObj.has("type")) {
            paramsData.put("type", valueObj.get("type").toString());
        }
        // This is read before the try, so a record without an object under data throws out of
        // invoke rather than reaching the error log.
        JSONObject data = valueObj.getJSONObject("data");
        try {
            // 数据源名称
            paramsData.put("dataSourceName", sink.getString("name"));
            // 数据
            paramsData.put("entityData", data);
            // 表名
            paramsData.put("table", table);
            // 前置处理 & 填充数据
            exec(globalConfig, paramsData);
            // 发送消息
            JSONObject result = rocketMQProducer.syncSend(
                    "AF_LOGIC_TOPIC", globalConfig.getString("dataSyncLogic"), paramsData.toString());
            // A status other than SEND_OK becomes an exception, so the catch below logs it like
            // any other failure.
            if (!result.getString("sendStatus").equals(SendStatus.SEND_OK.name())) {
                throw new ServiceException("数据同步失败，信息：" + result);
            }
        } catch (Exception e) {
            LOGGER.error("数据处理失败.", e);
            // 记录异常数据
            CDC_ERROR_LOGGER.info(paramsData + ",");
        }
    }

    /**
     * 前置处理
     *
     * @param globalConfig 全局配置
     * @param paramsData   参数
     */
    public abstract void exec(JSONObject globalConfig, JSONObject paramsData) throws Exception;

}

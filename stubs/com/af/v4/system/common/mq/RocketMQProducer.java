// Stands in for the maker's unpublished RocketMQProducer, over the RocketMQ client.
package com.af.v4.system.common.mq;

import java.nio.charset.StandardCharsets;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;

public class RocketMQProducer {
    private final DefaultMQProducer producer = new DefaultMQProducer("AF_CDC_PRODUCER");

    public RocketMQProducer(@Value("${rocketmq.namesrv.addr:localhost:9876}") String nameServer) throws Exception {
        producer.setNamesrvAddr(nameServer);
        producer.start();
    }

    public JSONObject syncSend(String topic, String tag, String body) throws Exception {
        Message message = new Message(topic, tag, body.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("sendStatus", producer.send(message).getSendStatus().name());
    }
}

/*
 * Converts each Debezium change record into a JSON string that holds the operation name and one
 * row's columns. This feeds a Flink stream whose element type is String.
 */
package com.af.v4.system.common.cdc.utils;

import com.ververica.cdc.debezium.DebeziumDeserializationSchema;
import io.debezium.data.Envelope;

import org.apache.flink.api.common.typeinfo.BasicTypeInfo;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.util.Collector;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.json.JSONObject;

/**
 * 变更转为 {"type": 操作, "data": 行}，删除取变更前的行
 */
public class JsonDebeziumDeserializationSchema implements DebeziumDeserializationSchema<String> {

    @Override
    public void deserialize(SourceRecord record, Collector<String> out) {
        // A record whose value has no op field gives null here.
        Envelope.Operation operation = Envelope.operationFor(record);
        // 跳过心跳
        if (operation == null) {
            return;
        }
        // A delete's after image is null, so it takes before. CREATE, READ and UPDATE take after,
        // so an update carries only the new row.
        Struct row = ((Struct) record.value()).getStruct(
                operation == Envelope.Operation.DELETE ? Envelope.FieldName.BEFORE : Envelope.FieldName.AFTER);
        JSONObject data = new JSONObject();
        for (Field field : row.schema().fields()) {
            Object value = row.get(field);
            // JSONObject.put with null removes the key, so JSONObject.NULL is used to keep null
            // columns present as JSON null.
            data.put(field.name(), value == null ? JSONObject.NULL : value);
        }
        // For example, snapshot row (1, 'a') becomes {"type":"READ","data":{"id":1,"name":"a"}}.
        out.collect(new JSONObject().put("type", operation.name()).put("data", data).toString());
    }

    @Override
    public TypeInformation<String> getProducedType() {
        return BasicTypeInfo.STRING_TYPE_INFO;
    }
}

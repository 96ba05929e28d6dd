/*
 * Starts a RocketMQ name server and broker inside this JVM, then tests the ClickHouseSink and the
 * full PostgreSQL-to-topic flow. setUp publishes the name server address as a system property
 * before CdcExample.host() builds the producer, and it opens one sink that all tests share. The
 * end-to-end test needs a reachable PostgreSQL with logical replication. It creates cdc_demo, runs
 * the job on a background thread, and reads the consumer's messages from MESSAGES in arrival
 * order.
 */
package com.af.v4.system.common.cdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.af.v4.system.common.cdc.connector.sink.clickhouse.ClickHouseSink;
import com.af.v4.system.common.cdc.connector.source.postgres.PostgresSource;
import com.af.v4.system.common.datasource.DynamicDataSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.flink.configuration.Configuration;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class CdcTest {
    /**
     * Filled by the consumer callback thread and drained by expect(). take() blocks until the next
     * message, bounded only by the test's 120 s timeout.
     */
    private static final BlockingQueue<JSONObject> MESSAGES = new LinkedBlockingQueue<>();
    private static ClickHouseSink sink;

    // RocketMQ in this JVM, its store in a temporary user.home
    @BeforeClass
    public static void setUp() throws Exception {
        // Set before any server or client starts, so every request carries the running library's
        // version.
        System.setProperty("rocketmq.remoting.version", Integer.toString(MQVersion.CURRENT_VERSION));
        System.setProperty("user.home", Files.createTempDirectory("rocketmq").toString());
        NettyServerConfig namesrvServer = new NettyServerConfig();
        // Port 0 lets the OS choose a free port, which is read back once the server has started.
        namesrvServer.setListenPort(0);
        NamesrvController namesrv = new NamesrvController(new NamesrvConfig(), namesrvServer);
        namesrv.initialize();
        namesrv.start();
        // Must be set before CdcExample.host(), because the producer's @Value reads it. The broker
        // and consumer also look up the name server under this key.
        System.setProperty("rocketmq.namesrv.addr", "127.0.0.1:" + namesrv.getRemotingServer().localListenPort());

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerIP1("127.0.0.1");
        NettyServerConfig brokerServer = new NettyServerConfig();
        // The broker is given a concrete free port found by opening and closing a socket.
        try (ServerSocket socket = new ServerSocket(0)) {
            brokerServer.setListenPort(socket.getLocalPort());
        }
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setHaListenPort(0);
        BrokerController broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), storeConfig);
        // The topic is added after initialize and before start, with 1 read queue, 1 write queue
        // and permission 6 (readable 4 plus writable 2).
        broker.initialize();
        // one queue keeps the order
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig("AF_LOGIC_TOPIC", 1, 1, 6));
        broker.start();

        CdcExample.host();
        // The sink receives the whole CONFIG as a string and is opened only once here.
        sink = new ClickHouseSink(CdcExample.CONFIG.toString());
        sink.open(new Configuration());
    }

    @Test(expected = JSONException.class)
    public void recordWithoutDataFailsTheTask() {
        // A record with no data key makes the sink throw JSONException, and the test expects it to
        // reach the caller.
        sink.invoke("{\"type\":\"CREATE\"}", null);
    }

    @Test
    public void failedSendIsLoggedAndSkipped() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each error line land in log at once.
        System.setErr(new PrintStream(log, true));
        // the client refuses a body over 4 MiB
        sink.invoke("{\"data\":{\"id\":\"" + "x".repeat(5 << 20) + "\"}}", null);
        System.setErr(err);
        // Takes the text after the first "cdcErrorLog - " up to its line end and expects a JSON
        // object followed by a comma.
        assertTrue(log.toString().split("cdcErrorLog - ")[1].split("\n")[0].matches("\\{\".*},"));
    }

    @Test(timeout = 120000)
    public void eachChangeOfTheTableReachesTheLogicTopic() throws Exception {
        // An orderly listener consumes the single queue one batch at a time, so MESSAGES keeps the
        // order of the changes.
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("TEST");
        // The tag exampleLogic equals CONFIG's dataSyncLogic.
        consumer.subscribe("AF_LOGIC_TOPIC", "exampleLogic");
        consumer.registerMessageListener((MessageListenerOrderly) (msgs, context) -> {
            msgs.forEach(msg -> MESSAGES.add(new JSONObject(new String(msg.getBody()))));
            return ConsumeOrderlyStatus.SUCCESS;
        });
        consumer.start();
        Statement statement = DynamicDataSource.getDataSourceList().get("pg").getConnection().createStatement();
        // REPLICA IDENTITY FULL makes PostgreSQL log the whole old row, so a DELETE's before image
        // holds name 'd' and not just the key.
        statement.execute("CREATE TABLE cdc_demo (id INT PRIMARY KEY, name TEXT);"
                + "ALTER TABLE cdc_demo REPLICA IDENTITY FULL; INSERT INTO cdc_demo VALUES (1, 'a'), (2, NULL)");
        var checkpoints = Files.createTempDirectory("checkpoints");
        System.setProperty("cdc.checkpoint-dir", "file:" + checkpoints);
        // start runs off the test thread so the test can keep writing rows and reading messages.
        Executors.newSingleThreadExecutor().submit(() -> {
            new PostgresSource().start(CdcExample.CONFIG);
            return null;
        });
        // changes after the snapshot began follow it
        expect("READ", 1, "a");
        // Each statement commits on its own, giving CREATE, UPDATE and DELETE for id 3 in that
        // order.
        statement.execute("INSERT INTO cdc_demo VALUES (3, 'c'); UPDATE cdc_demo SET name = 'd' WHERE id = 3; DELETE FROM cdc_demo WHERE id = 3");
        // Row 2's NULL name arrives as JSON null, because the deserializer maps nulls to
        // JSONObject.NULL.
        expect("READ", 2, JSONObject.NULL);
        expect("CREATE", 3, "c");
        expect("UPDATE", 3, "d");
        // A DELETE carries the row before deletion, hence name "d".
        expect("DELETE", 3, "d");
        assertEquals(1, checkpoints.toFile().list().length);
    }

    /**
     * Builds the expected message, in which the sink wraps the row as entityData next to type,
     * dataSourceName and table. Comparing as maps ignores key order.
     */
    private static void expect(String type, int id, Object name) throws Exception {
        JSONObject data = new JSONObject().put("id", id).put("name", name);
        assertEquals(new JSONObject().put("type", type).put("dataSourceName", "pg").put("entityData", data).put("table", "cdc_demo").toMap(),
                MESSAGES.take().toMap());
    }
}

/*
 * Keeps one MQTT session to a configured broker and hands each incoming payload to a
 * MessageCallback on the main thread. The constructor connects at once. connect builds a fresh
 * MqttClient on every call, subscribes to the configured topic and records it in subTopics. When
 * the current client loses its connection, reconnect retries within a fixed budget, pausing five
 * seconds after each failure, and re-subscribes every recorded topic. disConnect sets closed so
 * retries stop, and subscribe clears it again to reopen the session. NotifyCallback is told true
 * on a failure or loss and false on success.
 */
package com.dorreno.pos;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MessageClient {
    /**
     * Bound to the main looper, so messageReceived runs on the UI thread whatever thread Paho
     * delivers messages on.
     */
    private final Handler mainHandler;
    /**
     * Null until setNotifyCallback is called, so the connect made by the constructor reports
     * nothing to it.
     */
    private NotifyCallback notifyCallback;
    private final MqttConfig config;
    private final MessageCallback callback;
    private volatile MqttClient mqttClient;
    /**
     * Topics to send again after a reconnect. connect and subscribe append to it, and it is
     * cleared only when subscribe is asked to cancel other topics, so the same topic can appear
     * more than once.
     */
    private final ArrayList<String> subTopics = new ArrayList<>();
    /**
     * Counts consecutive reconnect attempts and is reset to 0 by each successful connect.
     * reconnect proceeds while it is at most 10, so after a loss counts goes 0, 1, ..., 10, giving
     * up to 11 attempts before the check fails at 11.
     */
    private int counts = 0;
    /**
     * True only after connect has connected and subscribed; connectionLost, a failed connect and
     * disConnect set it false.
     */
    private boolean isActive = false;
    /**
     * Set by disConnect and cleared by subscribe; volatile because reconnect may read it on the
     * thread that delivered connectionLost.
     */
    private volatile boolean closed = false;

    public MessageClient(final MqttConfig config, final MessageCallback callback) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.config = config;
        this.callback = callback;
        connect(config, callback);
    }

    public boolean isMqttActive() {
        return this.isActive;
    }

    public void setNotifyCallback(NotifyCallback callback) {
        notifyCallback = callback;
    }

    private void connect(final MqttConfig config, final MessageCallback callback) {
        try {
            Log.e("链接", "MQTTT");
            // 创建MQTT客户端
            mqttClient = new MqttClient(config.getBrokerUrl(), config.getClientId(), new MemoryPersistence());
            // 设置回调函数
            final MqttClient client = mqttClient;
            mqttClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    System.err.println("MQTT连接丢失: " + cause.getLocalizedMessage());
                    // 已被新的连接取代的旧连接不再重连
                    if (client != mqttClient) return;
                    MessageClient.this.isActive = false;
                    if (notifyCallback != null) notifyCallback.showNotifyText(true);
                    reconnect();
                }
                @Override
                public void messageArrived(final String topic, MqttMessage mqttMessage) {
                    // The bytes are decoded with the platform default charset.
                    final String payload = new String(mqttMessage.getPayload());
                    System.out.println("接收到数据: " + payload);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.messageReceived(payload);
                        }
                    });
                }
                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                    try {
                        System.out.println("推送数据成功: " + iMqttDeliveryToken.getMessage());
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }

            });
            // 设置连接选项
            MqttConnectOptions options = new MqttConnectOptions();
            // With a clean session the broker keeps no subscriptions between connections, which is
            // why reconnect sends every recorded topic again.
            options.setCleanSession(true);
            options.setUserName(config.getUsername()); // 设置用户名
            options.setPassword(config.getPassword().toCharArray());// 设置密码
            options.setConnectionTimeout(config.getTimeout()); // 设置连接超时时间
            options.setKeepAliveInterval(config.getKeepalive()); // 设置心跳包发送间隔

            // 连接到MQTT服务器
            if (mqttClient.isConnected()) {
                mqttClient.disconnect();
            }
            // Blocks until connected or until the configured timeout; a failure throws into the
            // catch below and leaves isActive false.
            mqttClient.connect(options);

            // 订阅主题
            if (config.getSubTopic() != null) {
                // Subscribes at QoS 0 whatever qos the subscribe call that stored this topic asked
                // for.
                mqttClient.subscribe(config.getSubTopic(), 0);
                subTopics.add(config.getSubTopic());
            }
            isActive = true;
            // A success restores the full retry budget for the next loss.
            counts = 0;
            if (notifyCallback != null) notifyCallback.showNotifyText(false);
        } catch (Exception e) {
            isActive = false;
            System.err.println("mqtt connect catch error" + e.getMessage());
            if (notifyCallback != null) notifyCallback.showNotifyText(true);
            e.printStackTrace();
        }
    }

    /**
     * Runs on the caller's thread, which after a loss is the one that delivered connectionLost.
     * Failed attempts recurse after a blocking five-second sleep, so 11 failures hold that thread
     * for 55 seconds of sleeping plus each connect timeout.
     */
    public void reconnect() {
        if (closed) return;
        if (counts <= 10) {
            System.out.println("MQTT开始重连");
            counts++;
            connect(config, callback);
            // connect swallows its exceptions, so isActive is the only sign of whether this
            // attempt worked.
            if (!isActive) {
                // 本次重连失败，稍后再试（断开后不再重试）
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // An interrupt ends the retry chain without logging or notifying.
                    return;
                }
                reconnect();
                return;
            }
            // connect has already subscribed the config topic on the new client. This sends every
            // recorded topic again, that one included.
            if (subTopics.size() > 0) {
                String[] topics = subTopics.toArray(new String[0]);
                try {
                    mqttClient.subscribe(topics);
                } catch (MqttException e) {
                    e.printStackTrace();
                    System.out.println("MQTT重连监听主题失败" + Arrays.toString(topics));
                }
            }
        } else {
            System.out.println("MQTT重连次数已达上限");
        }
    }

    public void disConnect() {
        this.isActive = false;
        this.closed = true;
        System.out.println("断开 MQTT 链接");
        try {
            if (mqttClient != null) {
                // Clearing the callback first stops this client from delivering further messages
                // or connection-loss events, so closing it cannot start a reconnect.
                mqttClient.setCallback(null);
                mqttClient.disconnect();
            }
        } catch (MqttException e) {
            e.printStackTrace();
            System.err.println("MQTT断连失败: " + e.getMessage());
        }
    }

    // 订阅
    public void subscribe(final String topic,int qos,boolean cancelOtherTopic) {
        Log.e("监听主题",topic);
        // Without a live session, qos and cancelOtherTopic are not used: the topic becomes the
        // config topic and connect subscribes it at QoS 0. closed is cleared so that a later loss
        // can reconnect again.
        if (mqttClient == null || !this.isActive) {
            System.out.println("MQTT not connected");
            closed = false;
            config.setSubTopic(topic);
            connect(this.config,this.callback);
        } else {
            // 订阅主题
            try {
                // Unsubscribing every recorded topic before clearing the list keeps subTopics in
                // step with the broker. If unsubscribe throws, the list is kept and the new topic
                // is not subscribed.
                if (cancelOtherTopic && subTopics.size() > 0) {
                    String[] topics = subTopics.toArray(new String[0]);
                    Log.e("取消监听",Arrays.toString(topics));
                    mqttClient.unsubscribe(topics);
                    subTopics.clear();
                }
                mqttClient.subscribe(topic,qos);
                subTopics.add(topic);
            } catch (MqttException e) {
                e.printStackTrace();
                System.out.println("MQTT监听主题失败" + topic);
            }
        }
    }

    // 推送消息
    public void publish(String pushMessage, int qos) {
        String pubTopic = config.getPubTopic();
        if (pubTopic == null) {
            System.err.println("pubTopic not exist");
            return;
        }
        MqttMessage message = new MqttMessage();
        message.setQos(qos);
        message.setRetained(false);
        // The bytes use the platform default charset, and the message is not retained, so the
        // broker keeps no copy for later subscribers.
        message.setPayload(pushMessage.getBytes());
        MqttTopic topic = mqttClient.getTopic(pubTopic);
        if (topic == null) {
            System.err.println("topic not exist");
            return;
        }

        try {
            MqttDeliveryToken token =   topic.publish(message);
            // Blocks the caller until delivery at the chosen QoS completes or fails; a failure is
            // only logged and never reported to the caller.
            token.waitForCompletion();
        } catch (MqttException e) {
            System.out.println("[mqtt消息推送失败] [" + pubTopic + "] ==> " + e.getMessage());
            e.printStackTrace();
        }

    }
}

/*
 * Mutable holder for the MQTT push client's connection settings: broker address, client identity,
 * credentials, two int settings and separate publish and subscribe topics. Nothing here validates
 * or defaults a value, so each String stays null and each int stays 0 until its setter is called.
 */
package com.dorreno.pos;

/**
 * Connection settings of the MQTT push client.
 */
public class MqttConfig {

    private String brokerUrl;
    private String clientId;
    private String username;
    private String password;
    /**
     * keepalive and timeout are plain ints; no unit or range is enforced here, and an unset value
     * reads as 0.
     */
    private int keepalive;
    private int timeout;
    /**
     * pubTopic and subTopic are stored independently, so setting one never fills in the other.
     */
    private String pubTopic;
    private String subTopic;

    public String getBrokerUrl() {
        return brokerUrl;
    }

    public void setBrokerUrl(String brokerUrl) {
        this.brokerUrl = brokerUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getKeepalive() {
        return keepalive;
    }

    public void setKeepalive(int keepalive) {
        this.keepalive = keepalive;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getPubTopic() {
        return pubTopic;
    }

    public void setPubTopic(String pubTopic) {
        this.pubTopic = pubTopic;
    }

    public String getSubTopic() {
        return subTopic;
    }

    public void setSubTopic(String subTopic) {
        this.subTopic = subTopic;
    }
}

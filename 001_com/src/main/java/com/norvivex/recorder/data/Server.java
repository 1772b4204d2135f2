/*
 * Holds the connection settings and credentials for one server and derives the values that callers
 * need from them. The recorder and gate endpoint getters fall back to the main host or to Globals
 * defaults when no value was set. getGateAuth and getGateAuthToken build gate credentials from the
 * stored ids, password, key and version string, so the matching setters have to run first.
 */
package com.norvivex.recorder.data;

import com.norvivex.recorder.Globals;

import org.json.JSONArray;
import org.json.JSONObject;

public class Server {

    private String host;
    /**
     * Boxed so that an unset value stays null; getPort then reports 0 and getRecorderPort reports
     * the Globals default.
     */
    private Integer port;
    private String recorderHost;
    private Integer recorderPort;
    private String gateHost;
    /**
     * Kept as a string, unlike the integer ports, so getGatePort turns the Globals default into a
     * string to match.
     */
    private String gatePort;
    private String password;
    private boolean isRecording;
    private boolean isRecordingGPS;
    private String key;
    private int userId;
    private String userLogin;
    private int serverId;
    private String gateAuthToken;
    private String tlsVersion = "5.5";
    private boolean isKenwood = false;
    private String tileSource;

    public String getRecorderHost() {
        return recorderHost != null ? recorderHost : host;
    }

    public void setRecorderHost(String recorderHost) {
        this.recorderHost = recorderHost;
    }

    public String getHost() { return host; }

    public void setHost(String host) { this.host = host; }

    public int getPort() { return port != null ? port : 0; }

    public void setPort(int port) { this.port = port; }

    public int getRecorderPort() {
        return recorderPort != null ? recorderPort : Globals.DEFAULT_RECORDER_PORT;
    }

    public void setRecorderPort(int recorderPort) {
        this.recorderPort = recorderPort;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getGateHost() {
        return gateHost != null ? gateHost : host;
    }

    public void setGateHost(String gateHost) {
        this.gateHost = gateHost;
    }

    public String getGatePort() {
        return gatePort != null ? gatePort : String.valueOf(Globals.DEFAULT_GATE_PORT);
    }

    public void setGatePort(String gatePort) {
        this.gatePort = gatePort;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    public boolean isRecordingGPS() {
        return isRecordingGPS;
    }

    public void setRecordingGPS(boolean recording) {
        isRecordingGPS = recording;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns JSON text with id, password and server_id, where the ids read 0 until their setters
     * run. With tlsVersion "5.6+" it adds client_type dispatcher, and with any other value, the
     * "5.5" default included, it adds a roles array of user, service and dispatcher.
     */
    public String getGateAuth() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", userId);
        jsonObject.put("password", password);
        jsonObject.put("server_id", serverId);
        if ("5.6+".equals(tlsVersion)) {
            jsonObject.put("client_type", "dispatcher");
        } else {
            JSONArray roles = new JSONArray();
            roles.put("user").put("service").put("dispatcher");
            jsonObject.put("roles", roles);
        }
        return jsonObject.toString();
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getGateAuthToken() {
        // When the boolean flag is on, the stored gateAuthToken is ignored and key gets an
        // Internal prefix: key abc gives "Internal abc", and a null key gives "Internal null".
        return isKenwood ? String.format("Internal %s", key) : this.gateAuthToken;
    }

    public void setGateAuthToken(String gateAuthToken) {
        this.gateAuthToken = gateAuthToken;
    }

    public boolean isKenwood() {
        return isKenwood;
    }

    public void setKenwood(boolean kenwood) {
        isKenwood = kenwood;
    }

    public String getTlsVersion() {
        return tlsVersion;
    }

    public void setTlsVersion(String tlsVersion) {
        this.tlsVersion = tlsVersion;
    }
    public String getTileSource() {
        return tileSource;
    }
    public void setTileSource(String tileSource) {
        this.tileSource = tileSource;
    }
    public void setUserLogin(String login) {
        this.userLogin = login;
    }

    public int getUserId() {
        return this.userId;
    }

    public String getUserLogin() {
        return this.userLogin;
    }
}

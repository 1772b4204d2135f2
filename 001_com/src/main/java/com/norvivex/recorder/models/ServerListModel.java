/*
 * Loads and saves the server list as a JSON file at a configured relative path, turning each entry
 * into a Server and back. getServerList reads the file and builds the servers; when ServerKeys
 * reports clear keys, it rewrites the file with the keys protected. A missing file is created
 * holding an empty list. writeServerToJSON replaces the whole file from a list and stores fewer
 * fields than reading derives.
 */
package com.norvivex.recorder.models;

import com.gluonhq.impl.maps.ImageRetriever;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.controllers.lists.ServerListController;
import com.norvivex.recorder.utils.AtomicFiles;
import com.norvivex.recorder.utils.JsonFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerListModel {

    private static final Logger LOGGER = Logger.getLogger(ServerListController.class.getName());
    /**
     * The names of the servers, host and port keys come from Globals configuration; the other
     * names are fixed literals.
     */
    private static final String SERVERS = Globals.getValueString("servers_json_key_servers");
    private static final String HOST = Globals.getValueString("servers_json_key_host");
    private static final String PORT = Globals.getValueString("servers_json_key_port");
    private static final String SERVERID = "servers_json_server_id";
    private static final String KEY = "key";
    private static final String RECORDER_HOST = "recorder_host";
    private static final String RECORDER_PORT = "recorder_port";
    private static final String GATE_HOST = "gate_host";
    private static final String GATE_PORT = "gate_port";
    private static final String TLS54 = "is_tls_54";
    private static final String TLS_VERSION = "tls_version";
    private static final String KENWOOD = "is_kenwood";
    private static final String TILE_SOURCE = "tile_source";

    public List<Server> getServerList() {
        List<Server> result = new ArrayList<>();
        Path currentRelativePath = Paths.get(Globals.getValueString("path_servers_json"));
        String path = currentRelativePath.toAbsolutePath().toString();
        File file = new File(path);
        if (file.exists()) {
            JSONObject json = readJSONFromFile(path);
            // One Server is built per array element in array order, so servers.get(i) below pairs
            // with array element i.
            List<Server> servers = getServerListFromJSON(json);
            // Keys written in clear are written back protected. Files that
            // hold keys this user cannot decrypt are left untouched.
            if (ServerKeys.wantsProtecting(json, SERVERS, KEY)) {
                LOGGER.info("The keys in the file of the servers are written protected.");
                JSONArray entries = json.getJSONArray(SERVERS);
                for (int i = 0; i < entries.length(); i++) {
                    // Only the key field of each entry is rewritten in place. Other fields,
                    // including ones this class never reads, keep their stored values.
                    ServerKeys.write(entries.getJSONObject(i), KEY, servers.get(i).getKey());
                }
                try {
                    // A failed write is logged and notified, but the servers already read are
                    // still returned.
                    AtomicFiles.writeString(currentRelativePath, json.toString(), Charset.forName("UTF-8"));
                } catch (IOException e) {
                    LOGGER.severe(String.format("Failed to write the servers to json file. %s", e.getMessage()));
                    Globals.NOTIFICATION_MANAGER.error(Globals.getNotificationString("write_server_to_json"), e);
                }
            }
            return servers;
        } else {
            // A missing file is created with an empty servers array, so later reads find a file.
            writeServerToJSON(new ArrayList<>());
            return result;
        }
    }

    /**
     * Rewrites the whole file from the given list. Returns false, after logging and notifying,
     * when the write fails.
     */
    public boolean writeServerToJSON(List<Server> readServerList) {
        Path filePath = Paths.get(Globals.getValueString("path_servers_json"));
        try {
            String json = getServersJSONFromList(readServerList).toString();
            AtomicFiles.writeString(filePath, json, Charset.forName("UTF-8"));
            return true;
        } catch (IOException e) {
            LOGGER.severe(String.format("Failed to writeGPS a server to json file. %s", e.getMessage()));
            Globals.NOTIFICATION_MANAGER.error(Globals.getNotificationString("write_server_to_json"), e);
        }
        return false;
    }

    /**
     * Returns the first index whose host and port both match the server's, or -1. Matching uses
     * the endpoint only, so differences in key or TLS version are ignored.
     */
    public int findIndexServer(List<Server> serverList, Server server) {
        for (int i = 0; i < serverList.size(); i++) {
            Server readServer = serverList.get(i);
            if (server.getHost().equals(readServer.getHost())) {
                if (server.getPort() == readServer.getPort()) {
                    return i;
                }
            }
        }
        return -1;
    }

    private JSONObject readJSONFromFile(String path) {
        StringBuilder responseStrBuilder = new StringBuilder();
        try (Stream<String> stream = Files.lines(Paths.get(path))){
            // Lines are joined without separators. JSON allows no raw line break inside a string,
            // so valid JSON text stays valid.
            stream.forEach(responseStrBuilder::append);
        } catch (IOException e) {
            LOGGER.severe(String.format("Failed to read json file %s. %s", path, e.getMessage()));
            Globals.NOTIFICATION_MANAGER.error(String.format("%s %s.", Globals.getNotificationString("read_json"), path), e);
        }
        // A file that is empty, holds only whitespace or could not be read yields an empty object,
        // which then gives an empty server list.
        if (responseStrBuilder.toString().trim().length() > 0){
            return JsonFiles.parseAndDropTail(Paths.get(path), responseStrBuilder.toString(), Charset.forName("UTF-8"));
        }
        else {
            return new JSONObject();
        }
    }

    private List<Server> getServerListFromJSON(JSONObject jsonObject) {
        List<Server> resultServerList = new ArrayList<>();
        if (jsonObject.has(SERVERS)) {
            JSONArray jsonArray = jsonObject.getJSONArray(SERVERS);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject serverJSON = jsonArray.getJSONObject(i);
                Server server = new Server();
                server.setHost(getJSONString(serverJSON, HOST));
                server.setPort(getJSONInt(serverJSON, PORT, 0));
                // The Kenwood flag is read first because it decides below where the recorder and
                // gate endpoints come from.
                if(serverJSON.has(KENWOOD)){
                    server.setKenwood(serverJSON.getBoolean(KENWOOD));
                }
                // tls_version wins. Otherwise the older boolean is_tls_54 maps true to "5.4" and
                // false to "5.5", and with neither field "5.5" is used.
                if(serverJSON.has(TLS_VERSION)){
                    server.setTlsVersion(serverJSON.getString(TLS_VERSION));
                }
                else if(serverJSON.has(TLS54)){
                    server.setTlsVersion(serverJSON.getBoolean(TLS54) ? "5.4" : "5.5");
                }
                else {
                    server.setTlsVersion("5.5");
                }
                if(serverJSON.has(TILE_SOURCE)){
                    server.setTileSource(getJSONString(serverJSON, TILE_SOURCE));
                }
                else {
                    // Entries without a tile source get the second entry of
                    // ImageRetriever.admissibleTileSources.
                    server.setTileSource(ImageRetriever.admissibleTileSources[1]);
                }
                // The host and port joined by a colon serve only as a label in the log message
                // when the key cannot be decrypted; the key is then empty.
                server.setKey(ServerKeys.read(serverJSON, KEY,
                        getJSONString(serverJSON, HOST) + ":" + getJSONInt(serverJSON, PORT, 0)));
                // Kenwood servers use the main host and port for both recorder and gate, ignoring
                // any separate recorder or gate fields.
                if(server.isKenwood()){
                    server.setRecorderHost(getJSONString(serverJSON, HOST));
                    server.setRecorderPort(getJSONInt(serverJSON, PORT, 0));
                    server.setGateHost(getJSONString(serverJSON, HOST));
                    server.setGatePort("" + getJSONInt(serverJSON, PORT, 0));
                }
                else {
                    // Otherwise each missing field falls back: hosts to the main host and ports to
                    // the Globals defaults. Example: an entry with host "h" and only gate_port 9
                    // gets recorder host "h", the default recorder port, gate host "h" and gate
                    // port "9".
                    server.setRecorderHost(serverJSON.has(RECORDER_HOST) ? serverJSON.getString(RECORDER_HOST) : getJSONString(serverJSON, HOST));
                    server.setRecorderPort(serverJSON.has(RECORDER_PORT) ? getJSONInt(serverJSON, RECORDER_PORT, Globals.DEFAULT_RECORDER_PORT) : Globals.DEFAULT_RECORDER_PORT);
                    server.setGateHost(serverJSON.has(GATE_HOST) ? serverJSON.getString(GATE_HOST) : getJSONString(serverJSON, HOST));
                    server.setGatePort("" + (serverJSON.has(GATE_PORT) ? getJSONInt(serverJSON, GATE_PORT, Globals.DEFAULT_GATE_PORT) : Globals.DEFAULT_GATE_PORT));
                }
                resultServerList.add(server);
            }
        }
        return resultServerList;
    }

    /**
     * Returns "" when the key is missing, or when reading it throws, in which case the stack trace
     * is printed.
     */
    public String getJSONString(JSONObject jsObject, String key) {
        try {
            if (!jsObject.has(key)) {
                return "";
            }
            return jsObject.getString(key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Returns def when the key is missing or reading it as an int throws. The main port uses def
     * 0, so a missing or unreadable port reads as 0.
     */
    public Integer getJSONInt(JSONObject jsObject, String key, Integer def) {
        try {
            if (!jsObject.has(key)) {
                return def;
            }
            return jsObject.getInt(key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return def;
    }

    private JSONObject getServersJSONFromList(List<Server> serverList) {
        JSONArray jsonArrayServers = new JSONArray();
        // Recorder and gate endpoints and is_tls_54 are not written, so a reload derives them
        // again through the fallbacks in getServerListFromJSON.
        serverList.forEach(server -> {
            JSONObject serverJSON = new JSONObject();
            serverJSON.put(HOST, server.getHost());
            serverJSON.put(PORT, server.getPort());
            ServerKeys.write(serverJSON, KEY, server.getKey());
            serverJSON.put(TLS_VERSION, server.getTlsVersion());
            serverJSON.put(KENWOOD, server.isKenwood());
            serverJSON.put(TILE_SOURCE, server.getTileSource());
            jsonArrayServers.put(serverJSON);
        });
        return new JSONObject().put(SERVERS, jsonArrayServers);
    }
}

/*
 * Turns a group-call JSON object from the server into a GroupCall, with its speaker sessions and
 * its listeners parsed into PTTSession objects by parsePTTSession. The one-argument builder calls
 * the two-argument one with merging off, which keeps listeners in a separate list. With merging
 * on, listeners who never spoke are appended to the session list instead. Text fields pass through
 * ServerText.decode. Date parse failures are logged instead of thrown, but missing required keys
 * still raise org.json exceptions.
 */
package com.norvivex.recorder.gui.controllers.userdata;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.utils.ServerText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonOperations {
    private static final Logger LOGGER = Logger.getLogger(JsonOperations.class.getName());

    /**
     * Keeps listeners apart from speakers, the same as calling the two-argument form with false.
     */
    public static GroupCall buildGroupCallFromJSON ( JSONObject jsonObject ){
        return buildGroupCallFromJSON(jsonObject, false);
    }


    public static GroupCall buildGroupCallFromJSON ( JSONObject jsonObject, boolean mergePttAndListeners ){
        GroupCall groupCall = new GroupCall();
        // call_id and server_id are required: getInt throws a JSONException when either is
        // missing, and nothing here catches it.
        groupCall.setId(jsonObject.getInt("call_id"));
        groupCall.setServerId(jsonObject.getInt("server_id"));
        if(jsonObject.has("call_type"))
            groupCall.setCallType(jsonObject.getInt("call_type"));
        // channel and user are optional blocks, but once one is present it must carry both id and
        // name.
        if(jsonObject.has("channel")){
            groupCall.setGroupId(jsonObject.getJSONObject("channel").getInt("id"));
            // decode this text
            String channelName = jsonObject.getJSONObject("channel").getString("name");
            groupCall.setGroupName(ServerText.decode(channelName));
        }
        if(jsonObject.has("user")){
            groupCall.setUserId(jsonObject.getJSONObject("user").getInt("id"));
            // decode this text
            String userName = jsonObject.getJSONObject("user").getString("name");
            groupCall.setUserName(ServerText.decode(userName));
        }
        try {
            // Both timestamps must match the pattern, which needs milliseconds and an offset such
            // as Z or +02:00. A fresh SimpleDateFormat per parse means no formatter instance is
            // shared between calls. Begin, end and duration are set only after both dates parse,
            // so one bad date leaves all three unset on the returned call.
            Date beginDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(jsonObject.getString("begin"));
            Date endDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(jsonObject.getString("end"));
            Long duration = 0L;
            // length is required as well; a missing key throws a JSONException, which the
            // ParseException handler does not catch.
            duration = jsonObject.getLong("length");

            groupCall.setBeginDate(beginDate);
            groupCall.setEndDate(endDate);
            groupCall.setDuration(duration);
        } catch (ParseException e) {
            LOGGER.severe(String.format("Failed to parse date from group call json. %s", e.getMessage()));
            Globals.NOTIFICATION_MANAGER.error(e);
        }
        // isNull is true both for an absent key and for a JSON null, so only an explicit true
        // marks the call. That forces the duration to 0 even when length was parsed above.
        if(!jsonObject.isNull("data_not_exist")) {
            if (jsonObject.getBoolean("data_not_exist")) {
                groupCall.setDataNotExist(true);
                groupCall.setDuration(Long.valueOf(0));
            }
        }

        // A missing emergency key means false.
        groupCall.setIsEmergency(jsonObject.has("emergency") && jsonObject.getBoolean("emergency"));

        ArrayList<PTTSession> pttSessions = new ArrayList<>();
        JSONArray pttSessionArray = jsonObject.has("ptts_changes") ? jsonObject.getJSONArray("ptts_changes"): null;
        if(pttSessionArray != null) {
            for (int i = 0; i < pttSessionArray.length(); i ++) {
                JSONObject pttSessionObject = pttSessionArray.getJSONObject(i);
                PTTSession pttSession = parsePTTSession(pttSessionObject);
                // Entries whose dates fail to parse come back null and are dropped, so the list
                // can be shorter than the array.
                if(pttSession != null)
                    pttSessions.add(pttSession);
            }

        }

        if(mergePttAndListeners) {

            JSONArray pttListenersArray = jsonObject.has("listeners_changes") ? jsonObject.getJSONArray("listeners_changes") : null;
            if (pttListenersArray != null) {

                for (int i = 0; i < pttListenersArray.length(); i++) {
                    JSONObject pttListenerObject = pttListenersArray.getJSONObject(i);
                    PTTSession listener = parsePTTSession(pttListenerObject);

                    // A listener is dropped when any session already in the list has the same user
                    // id. Accepted listeners join that list, so repeats are dropped too: with
                    // speaker id 5 and listeners 5, 7, 7, only one listener 7 is added.
                    for (PTTSession existItem : pttSessions) {
                        if (listener != null && listener.getUserId().intValue() == existItem.getUserId().intValue()) {
                            listener = null;
                            break;
                        }
                    }

                    if (listener != null) {
                        // set begin date to end date
                        listener.setBeginDate(listener.getEndDate());
                        // Merged listeners therefore appear as zero-length sessions placed at
                        // their end time.
                        pttSessions.add(listener);
                    }
                }
            }
        }else {
            // Without merging, pttSessions holds speakers only and listeners go to their own list;
            // in merge mode setListeners is never called.
            ArrayList<PTTSession> listeners = new ArrayList<>();
            JSONArray pttListenersArray = jsonObject.has("listeners_changes") ? jsonObject.getJSONArray("listeners_changes") : null;
            if (pttListenersArray != null) {
                for (int i = 0; i < pttListenersArray.length(); i ++) {
                    JSONObject item = pttListenersArray.getJSONObject(i);
                    PTTSession pttSession = parsePTTSession(item);
                    if(pttSession != null)
                        listeners.add(pttSession);
                }
            }
            // set listeners to group call
            groupCall.setListeners(listeners);
        }

        groupCall.setPttSessions(pttSessions);
        return groupCall;
    }

    /**
     * Returns null when either date fails to parse. A missing user object or id throws a
     * JSONException instead, since only ParseException is caught here.
     */
    public static PTTSession parsePTTSession ( JSONObject pttSessionObject) {
        try {
            Date beginDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(pttSessionObject.getString("begin"));
            Date endDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(pttSessionObject.getString("end"));
            JSONObject userObject = pttSessionObject.getJSONObject("user");
            Integer userId = userObject.getInt("id");

            // Name and alias default to empty strings. Any failure reading or decoding them is
            // printed and ignored, so the session is still built.
            String userName = "";
            try{
                // decode this text
                userName = ServerText.decode(userObject.getString("name"));
            }catch (Exception ex){
                ex.printStackTrace();
            }

            String userAlias = "";
            try {
                // decode this text
                if (userObject.has("alias"))
                    userAlias = ServerText.decode(userObject.getString("alias"));
            }catch (Exception ex ){
                ex.printStackTrace();
            }

            PTTSession pttSession = new PTTSession();
            pttSession.setBeginDate(beginDate);
            pttSession.setEndDate(endDate);
            pttSession.setUserId(userId);
            pttSession.setUserName(userName);
            pttSession.setUserAlias(userAlias);
            return pttSession;
        } catch (ParseException exception) {
            LOGGER.severe(String.format("Failed to parse date from PTT session call json. %s", exception.getMessage()));
            return null;
        }
    }
}

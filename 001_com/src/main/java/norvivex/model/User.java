/*
 * Holds one user's state: id and session, online status, display name with an optional alias, mute
 * and favorite marks, location-sharing settings and a map of string config entries. Sharing
 * permission and visibility are worked out from that map when asked, so putConfigPrivate,
 * removeConfigPrivate and clearConfigs change their results. Setters for tracked fields call
 * setChanged with a *_CHANGED index, and isChanged reads that index back from mChanged. Equality
 * and hashing use the numeric id alone.
 */
package norvivex.model;

import com.norvivex.recorder.data.GpsPosition;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class User {
    public static final int ONLINE_CHANGED = 0;
    public static final int CHANNEL_CHANGED = 1;
    public static final int NAME_CHANGED = 2;
    public static final int MUTED_CHANGED = 3;
    public static final int FAVORITE_CHANGED = 4;
    public static final int LAST_ONLINE_CHANGED = 5;
    public static final int SHARE_LOCATION_CHANGED = 6;
    public static final int ALLOW_OFS_CHANGED = 7;
    public static final int ACTIONS_CHANGED = 8;
    public static final int CHANGED_REMOTE_LISTENING = 9;
    public static final int CONFIG_CHANGED = 10;
    /**
     * Length of mChanged; it must stay one above the largest *_CHANGED index, which is 10, so
     * every index has a slot.
     */
    private static final int CHANGED_COUNT = 11;

    private final boolean[] mChanged = new boolean[CHANGED_COUNT];
    private final Map<String, String> mConfig = new HashMap<>();

    private int mId;
    /**
     * Volatile, as is mMuted, so a write on one thread is seen by reads on other threads; the
     * plain getters of the other fields give no such guarantee.
     */
    private volatile int mSession;
    private boolean mOnline;
    private boolean mCurrent;
    private String mName;
    private String mNameAlias;
    private boolean mTalking;
    private volatile boolean mMuted;
    private boolean mFavorite;
    private Date mLastOnline;
    /**
     * Starts at 30; setShareLocationTime stores any value without a range check.
     */
    private int shareLocationTime = 30;
    private boolean mShareLocation;
    private GpsPosition gpsPosition;
    private boolean mAllowMap;
    private boolean mAllowOfs;
    private boolean mAllowIndividualCall;
    private boolean mAllowDirectCall;
    private boolean mInCall;
    private int mMaxListLen;

    private boolean mPiriority;
    private boolean mUseAlias;

    public User() {
        Arrays.fill(mChanged, false);
    }

    public boolean isPiriority() {
        return mPiriority;
    }

    public void setPiriority(boolean piriority) {
        mPiriority = piriority;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getSession() {
        return mSession;
    }

    public void setSession(int session) {
        mSession = session;
    }

    public boolean isOnline() {
        return mOnline;
    }

    public void setOnline(boolean online) {
        mOnline = online;

        setChanged(ONLINE_CHANGED);
    }

    public boolean isCurrent() {
        return mCurrent;
    }

    public void setCurrent(boolean current) {
        mCurrent = current;
    }

    public String getName() {
        // With mUseAlias on, getAlias returns the alias, or mName when the alias is null or empty;
        // e.g. alias null and name "Unit 4" yields "Unit 4".
        if (mUseAlias) {
            return getAlias();
        }
        return mName;
    }

    public synchronized void setName(String name) {
        mName = name;

        setChanged(NAME_CHANGED);
    }

    private String getAlias() {
        return (mNameAlias == null || mNameAlias.equals("")) ? mName : mNameAlias;
    }

    public String getNameAlias() {
        return mNameAlias;
    }

    public synchronized void setNameAlias(String name) {
        mNameAlias = name;

        setChanged(NAME_CHANGED);
    }

    public boolean isMuted() {
        return mMuted;
    }

    public synchronized void setMuted(boolean muted) {
        mMuted = muted;

        setChanged(MUTED_CHANGED);
    }

    public boolean isFavorite() {
        return mFavorite;
    }

    public synchronized void setFavorite(boolean favorite) {
        mFavorite = favorite;

        setChanged(FAVORITE_CHANGED);
    }

    public Date getLastOnline() {
        return mLastOnline;
    }

    public synchronized void setLastOnline(Date lastOnline) {
        mLastOnline = lastOnline;

        setChanged(LAST_ONLINE_CHANGED);
    }

    public boolean isShareLocation() {
        // Adds the online check to the permission check, so an offline user never reports sharing
        // even when allowed.
        return isAllowShareLocation() && mOnline;
    }

    public synchronized void setShareLocation(boolean shareLocation) {
        mShareLocation = shareLocation;

        setChanged(SHARE_LOCATION_CHANGED);
    }

    public int getShareLocationTime() {
        return shareLocationTime;
    }

    public void setShareLocationTime(int shareLocationTime) {
        this.shareLocationTime = shareLocationTime;
    }

    public boolean isAllowShareLocation() {
        boolean allowShareLocationConfig = getConfigOrDefault("allow_sl", "0").equals("1");
        boolean forbiddenCommonShareLocationConfig = getConfigOrDefault("forbidden_to_send_gps", "0").equals("1");

        // Sharing is allowed when allow_sl is "1", the local flag is set, or the config map is
        // empty, and is refused whenever forbidden_to_send_gps is "1". E.g. an empty map gives
        // true; {allow_sl=0} with mShareLocation false gives false; {allow_sl=1,
        // forbidden_to_send_gps=1} gives false.
        boolean result = (allowShareLocationConfig || mShareLocation || (mConfig == null || mConfig.size() == 0)) && !forbiddenCommonShareLocationConfig;
        return result;
    }

    public final boolean isChanged(int field) {
        // Out-of-range indices return false instead of throwing ArrayIndexOutOfBoundsException.
        if (field < ONLINE_CHANGED || field >= CHANGED_COUNT) {
            return false;
        }

        return mChanged[field];
    }

    // Change flags are not recorded in this build
    public void setChanged(int field) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        // Only mId is compared, so users with different names or sessions are equal when their ids
        // match; hashCode follows the same rule, so changing the id of a user held in a hash-based
        // collection makes it unreachable there.
        return mId == user.mId;
    }

    @Override
    public int hashCode() {
        return mId;
    }

    @Override
    public final String toString() {
        // Prints mName directly, not the alias that getName may return.
        return "User [id=" + mId + ", name=" + mName + ", channel=not supported]";
    }

    public String getConfig(String key) {
        return mConfig.get(key);
    }

    public String getConfigOrDefault(String key, String defValue) {
        return mConfig.getOrDefault(key, defValue);
    }

    public void putConfigPrivate(String key, String value) {
        mConfig.put(key, value);

        setChanged(CONFIG_CHANGED);
    }

    public void removeConfigPrivate(String key) {
        mConfig.remove(key);

        setChanged(CONFIG_CHANGED);
    }

    public Set<String> keySet() {
        // HashMap.keySet is a live view, so later config changes show through it, and removing a
        // key from it deletes that entry.
        return mConfig.keySet();
    }

    public boolean isUseAlias() {
        return mUseAlias;
    }

    public void setUseAlias(boolean mUseAlias) {
        this.mUseAlias = mUseAlias;
    }

    public boolean isVisible() {
        // Any service_user value other than "0" hides the user; an absent key counts as visible.
        return getConfigOrDefault("service_user", "0").equals("0");
    }

    public String getEmergencyWarningTimer() {
        // Returns an empty string, not null, when the key is absent.
        return getConfigOrDefault("emergency_warning_time", "");
    }

    public void clearConfigs() {
        mConfig.clear();
    }

    public boolean hasConfig(String name) {
        return mConfig.containsKey(name);
    }

    public boolean isAllowDirectCall() {
        return mAllowDirectCall;
    }

    public void setAllowDirectCall(boolean allowDirectCall) {
        this.mAllowDirectCall = allowDirectCall;
    }
}

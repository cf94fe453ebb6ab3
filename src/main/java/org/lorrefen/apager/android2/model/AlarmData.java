package org.lorrefen.apager.android2.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.jaldavo.cloud.services.availability.data.enums.ENotAvailabilityMode;
import de.jaldavo.firemergency.fe2.responses.AsymmetricEncryptionDataResponse;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.lorrefen.apager.android2.services.helper.EmojiHelper;
import org.lorrefen.apager.android2.ui.SettingsActivity;
import org.lorrefen.apager.android2.ui.helper.FeedbackUtils;

/**
 * One alarm, as GET /pushAlarm delivers it (a JSON array of these, read by Gson) and as the local
 * database stores it (AlarmProvider: the fixed columns plus every entry of the data map).
 * <p>
 * JSON fields: msg, group, time, enc, dbId, uuid, osId, expiryDate, body, isInfoAlarm,
 * licenseApproved, determinedNotificationMode, asymmetricData, data (string map); C2DMSender also
 * writes emailsToAlert and typesToAlert. Everything an alarm must keep after it is stored lives in
 * the data map, under the keys named by the constants below.
 * <p>
 * The natural order is by alarm time, oldest first, so an original is handled before its updates.
 */
public class AlarmData implements Comparable<AlarmData> {

    private static final String KEY_LOCATION = "l";
    private static final String KEY_LOCATION_DEST = "location_dest";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    private static final String KEY_LAT_UPDATE = "lat_update";
    private static final String KEY_LNG_UPDATE = "lng_update";
    private static final String KEY_TITLE = "title";
    private static final String KEY_COLOR = "color";
    private static final String KEY_SUBJECT = "subject";
    private static final String KEY_FEEDBACK_ID = "feedbackId";
    private static final String KEY_FEEDBACK_ID_URL = "feedbackIdUrl";
    private static final String KEY_FEEDBACK_SHARED_SECRET = "dbId_shared_secret";
    private static final String KEY_FEEDBACK_OVERVIEW_ALLOWED = "feedbackOverviewAllowed";
    private static final String KEY_FE2_USER_ID = "fe2UserId";
    private static final String KEY_FE2_USER_NAME = "fe2UserName";
    private static final String KEY_SMS_SENDER = "smsSender";
    private static final String KEY_SMS_SENDER_VALID = "smsSenderValid";
    private static final String KEY_LIVE_IMAGES = "liveImages";
    private static final String KEY_STATIC_IMAGES = "staticImages";
    private static final String KEY_MQTT_IMAGES = "mqttImages";
    private static final String KEY_SECRET_TEXT = "secretText";
    private static final String KEY_CUSTOM_FEEDBACK_ENTRIES = "customFeedbackEntries";
    private static final String KEY_PAYMENT_REMINDER_LEVEL = "paymentReminderLevel";

    /**
     * Local database id; null until the alarm is stored.
     */
    private Long id;
    private String msg;
    private String group;
    private long time;
    private long timeReceived;
    private boolean enc;
    /**
     * The backend's id of the alarm, used to delete it there and to find duplicates.
     */
    private String dbId;
    private String uuid;
    private long osId;
    private Long expiryDate;
    private String body;
    private boolean isInfoAlarm;
    private boolean licenseApproved;
    private ENotAvailabilityMode determinedNotificationMode;
    private AsymmetricEncryptionDataResponse asymmetricData;
    private Map<String, String> data = new HashMap<>();
    private List<String> emailsToAlert;
    private List<EDeviceType> typesToAlert;

    private boolean read;
    private boolean favorite;
    private boolean errorIndicator;
    private FeedbackUtils.EStatus pressedFeedbackStatus;

    /**
     * Builds the alarm of an SMS: id, group, text, time and the optional location, coordinates and
     * feedback id of the light form, plus the sender and whether it is an allowed sender.
     */
    public static AlarmData fromAlarmDataLightSMS(AlarmDataLightSMS sms, Context context, boolean validSender, String sender) {
        AlarmData alarm = new AlarmData();
        alarm.setDbId(sms.getId());
        alarm.setGroup(sms.getG());
        alarm.setMsg(sms.getM());
        alarm.setTime(sms.getT());
        alarm.setTimeReceived(sms.getTimestampReceived());
        alarm.getData().put(KEY_LOCATION, sms.getL());
        alarm.getData().put(KEY_LAT, sms.getLa());
        alarm.getData().put(KEY_LNG, sms.getLn());
        alarm.getData().put(KEY_FEEDBACK_ID, sms.getFo());
        alarm.getData().put(KEY_SMS_SENDER, sender);
        alarm.getData().put(KEY_SMS_SENDER_VALID, String.valueOf(validSender));
        return alarm;
    }

    @Override
    public int compareTo(AlarmData other) {
        return Long.compare(time, other.time);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgHandleEmojis() {
        return EmojiHelper.INSTANCE.processText(SettingsActivity.EMOJI_PROCESSING_MODE, msg);
    }

    /**
     * Plain notification text of an info alarm; may be null, the message is shown then.
     */
    public String getBody() {
        return body;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * The group with single quotes doubled, for a quoted SQL literal.
     */
    public String getGroupSQLEscaped() {
        return StringUtils.replace(group, "'", "''");
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getLocalTimeString() {
        return DateFormat.getDateTimeInstance().format(new Date(time));
    }

    public long getTimeReceived() {
        return timeReceived;
    }

    public void setTimeReceived(long timeReceived) {
        this.timeReceived = timeReceived;
    }

    public boolean isEnc() {
        return enc;
    }

    public void setEnc(boolean enc) {
        this.enc = enc;
    }

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getOsId() {
        return osId;
    }

    public void setOsId(long osId) {
        this.osId = osId;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public boolean getIsInfoAlarm() {
        return isInfoAlarm;
    }

    public void setIsInfoAlarm(boolean isInfoAlarm) {
        this.isInfoAlarm = isInfoAlarm;
    }

    /**
     * Set by the backend; the device never sets it.
     */
    public boolean isLicenseApproved() {
        return licenseApproved;
    }

    /**
     * An alarm sent by an FE2 system carries the FE2 user id.
     */
    public boolean isFE2Alarm() {
        return StringUtils.isNotBlank(data.get(KEY_FE2_USER_ID));
    }

    public ENotAvailabilityMode getDeterminedNotificationMode() {
        return determinedNotificationMode;
    }

    /**
     * Null unless the alarm was encrypted for this device's public key.
     */
    public AsymmetricEncryptionDataResponse getAsymmetricData() {
        return asymmetricData;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public void setEmailsToAlert(List<String> emailsToAlert) {
        this.emailsToAlert = emailsToAlert;
    }

    public void setTypesToAlert(List<EDeviceType> typesToAlert) {
        this.typesToAlert = typesToAlert;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Marks an alarm the app made itself to report a failure.
     */
    public boolean isErrorIndicator() {
        return errorIndicator;
    }

    public void setErrorIndicator(boolean errorIndicator) {
        this.errorIndicator = errorIndicator;
    }

    public FeedbackUtils.EStatus getPressedFeedbackStatus() {
        return pressedFeedbackStatus;
    }

    public void setPressedFeedbackStatus(FeedbackUtils.EStatus pressedFeedbackStatus) {
        this.pressedFeedbackStatus = pressedFeedbackStatus;
    }

    // ---------------- values of the data map ----------------

    public String getTitle() {
        return data.get(KEY_TITLE);
    }

    public boolean hasTitle() {
        return StringUtils.isNotBlank(getTitle());
    }

    /**
     * The title is the alarm keyword; with keyword cleaning on, its emojis are removed as well.
     */
    public String getTitleHandleEmojis() {
        String title = EmojiHelper.INSTANCE.processText(SettingsActivity.EMOJI_PROCESSING_MODE, getTitle());
        if (SettingsActivity.EMOJI_KEYWORD_PROCESSING) {
            title = EmojiHelper.INSTANCE.replaceWithRegex(title, true, false);
        }
        return title;
    }

    public String getColor() {
        return data.get(KEY_COLOR);
    }

    public boolean hasColor() {
        return StringUtils.isNotBlank(getColor());
    }

    public String getSubject() {
        return data.get(KEY_SUBJECT);
    }

    /**
     * The address; an address edited on the map replaces the one sent.
     */
    public String getLocation() {
        String destination = data.get(KEY_LOCATION_DEST);
        return StringUtils.isNotBlank(destination) ? destination : data.get(KEY_LOCATION);
    }

    public boolean hasLocation() {
        return StringUtils.isNotBlank(getLocation());
    }

    public LatLng getGeo() {
        return toLatLng(data.get(KEY_LAT), data.get(KEY_LNG));
    }

    /**
     * The position an update of this alarm moved it to, or null.
     */
    public LatLng getGeoUpdate() {
        return toLatLng(data.get(KEY_LAT_UPDATE), data.get(KEY_LNG_UPDATE));
    }

    public boolean hasCoordinates() {
        return getGeo() != null;
    }

    public boolean hasGeoUpdate() {
        return getGeoUpdate() != null;
    }

    /**
     * True with coordinates or an address.
     */
    public boolean hasGeo() {
        return hasCoordinates() || hasLocation();
    }

    /**
     * Null unless both values are numbers.
     */
    private static LatLng toLatLng(String lat, String lng) {
        if (lat == null || lng == null) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * "fe2;" followed by the FE2 feedback id, or null when the alarm asks for no feedback.
     */
    public String getFeedbackID() {
        return data.get(KEY_FEEDBACK_ID);
    }

    public boolean hasFeedback() {
        return StringUtils.isNotBlank(getFeedbackID());
    }

    /**
     * Id of the feedback overview page, when it differs from the feedback id.
     */
    public String getFeedbackIdUrl() {
        return data.get(KEY_FEEDBACK_ID_URL);
    }

    /**
     * The id the feedback overview opens: the overview id if set, else the feedback id.
     */
    public String getFeedbackIDForOverview() {
        return StringUtils.isNotBlank(getFeedbackIdUrl()) ? getFeedbackIdUrl() : getFeedbackID();
    }

    /**
     * "" when the alarm carries no secret for its feedback page.
     */
    public String getFeedbackIDSharedSecret() {
        return StringUtils.defaultString(data.get(KEY_FEEDBACK_SHARED_SECRET));
    }

    /**
     * Allowed unless the alarm says "false".
     */
    public boolean isFeedbackOverviewAllowed() {
        return !"false".equalsIgnoreCase(data.get(KEY_FEEDBACK_OVERVIEW_ALLOWED));
    }

    public String getFe2UserName() {
        return data.get(KEY_FE2_USER_NAME);
    }

    public boolean hasFe2UserName() {
        return StringUtils.isNotBlank(getFe2UserName());
    }

    public boolean isSMSAlert() {
        return data.containsKey(KEY_SMS_SENDER);
    }

    public boolean isValidSMSSender() {
        return Boolean.parseBoolean(data.get(KEY_SMS_SENDER_VALID));
    }

    public List<LiveImageData> getLiveImageList() {
        return fromJsonList(data.get(KEY_LIVE_IMAGES), new TypeToken<List<LiveImageData>>() {
        }.getType());
    }

    public List<StaticImageData> getStaticImageList() {
        return fromJsonList(data.get(KEY_STATIC_IMAGES), new TypeToken<List<StaticImageData>>() {
        }.getType());
    }

    public List<MQTTImageData> getMQTTImageList() {
        return fromJsonList(data.get(KEY_MQTT_IMAGES), new TypeToken<List<MQTTImageData>>() {
        }.getType());
    }

    public boolean hasMQTTImageList() {
        return StringUtils.isNotBlank(data.get(KEY_MQTT_IMAGES));
    }

    /**
     * True when the alarm carries camera images, live or taken at alarm time.
     */
    public boolean hasVideo() {
        List<LiveImageData> live = getLiveImageList();
        List<StaticImageData> still = getStaticImageList();
        return (live != null && !live.isEmpty()) || (still != null && !still.isEmpty());
    }

    /**
     * Null for a missing or blank value.
     */
    private static <T> List<T> fromJsonList(String json, Type listType) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return new Gson().fromJson(json, listType);
    }

    public String getSecretText() {
        return data.get(KEY_SECRET_TEXT);
    }

    public boolean hasSecretText() {
        return StringUtils.isNotBlank(getSecretText());
    }

    /**
     * JSON of a CustomFeedbackAlarmDataEntryHolder, or null.
     */
    public String getCustomFeedbackEntriesRaw() {
        return data.get(KEY_CUSTOM_FEEDBACK_ENTRIES);
    }

    public boolean hasCustomFeedbackEntries() {
        return StringUtils.isNotBlank(getCustomFeedbackEntriesRaw());
    }

    /**
     * 0 (off) when the alarm carries no level.
     */
    public int getPaymentReminderLevel() {
        return NumberUtils.toInt(data.get(KEY_PAYMENT_REMINDER_LEVEL), 0);
    }

    @Override
    public String toString() {
        return "AlarmData{" +
                "id=" + id +
                ", dbId='" + dbId + '\'' +
                ", group='" + group + '\'' +
                ", time=" + time +
                ", timeReceived=" + timeReceived +
                ", enc=" + enc +
                ", isInfoAlarm=" + isInfoAlarm +
                ", osId=" + osId +
                ", data=" + data.keySet() +
                '}';
    }
}

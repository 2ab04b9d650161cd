package com.melroto.valetdriver.data;

import android.text.TextUtils;

/**
 * The job a push message or an outside link points at: its title and text, the call (response) id,
 * the action to take and the customer position.
 */
public class QueryParams {
    String title;
    String message;
    String responseId;
    String action;
    double lat;
    double lon;

    public QueryParams() {
    }

    /**
     * lat and lon arrive as text (intent extras, push data); empty or unreadable values become 0.
     */
    public QueryParams(String title, String message, String responseId, String action, String lat, String lon) {
        this.title = title;
        this.message = message;
        this.responseId = responseId;
        this.action = action;
        this.lat = parseDouble(lat);
        this.lon = parseDouble(lon);
    }

    private static double parseDouble(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0.0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    @Override
    public String toString() {
        return "QueryParams{" +
                "title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", responseId='" + responseId + '\'' +
                ", action='" + action + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                '}';
    }
}

/*
 * Response that collects ValetData entries. addValetListInfo appends one entry at a time, and
 * setValetData replaces the whole contents. fields is empty and set ignores every tag, so entries
 * must be added through these methods.
 */
package com.melroto.valetdriver.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ValetListResponse extends ResponseBase implements Serializable {
    public String[] fields = {};

    ArrayList<ValetData> valetDataList = new ArrayList<>();

    String responseId;

    /**
     * Returns the held list itself, so changes made by the caller show up in this response.
     */
    public ArrayList<ValetData> getValetData() {
        return valetDataList;
    }

    /**
     * Copies the argument's elements into the existing list rather than keeping the argument. A
     * null argument throws NullPointerException from addAll.
     */
    public void setValetData(ArrayList<ValetData> valetDatas) {
        if(valetDataList != null)
            valetDataList.clear();
        valetDataList.addAll(valetDatas);
    }

    public void addValetListInfo(ValetData valetData) {
        // Recreates the list if it is null, so adding never fails on a missing list.
        if(valetDataList == null) {
            valetDataList = new ArrayList<>();
        }
        valetDataList.add(valetData);
    }

    public void set(final String tag, final String val) {
    }

    @Override
    public String toString() {
        return "ValetListResponse{" +
                "fields=" + Arrays.toString(fields) +
                ", valetDataList=" + valetDataList +
                ", seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}

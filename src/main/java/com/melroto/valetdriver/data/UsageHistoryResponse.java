/*
 * Holds the usage history entries returned for a history request, alongside the ResponseBase
 * status fields. Entries arrive in bulk through setUsageHistoryList or one at a time through
 * addUsageHistoryList.
 */
package com.melroto.valetdriver.data;

import com.melroto.valetdriver.histories.UsageHistoryData;

import java.io.Serializable;
import java.util.ArrayList;

public class UsageHistoryResponse extends ResponseBase implements Serializable {
    public String fields[] = {
    };

    private ArrayList<UsageHistoryData> usageHistoryDataList = new ArrayList<>();
    /**
     * Returns the internal list, not a copy.
     */
    public ArrayList<UsageHistoryData> getUsageHistoryList() {
        return usageHistoryDataList;
    }
    public void setUsageHistoryList(ArrayList<UsageHistoryData> list) {
        // Empties the current list before copying the new entries in, so no earlier entries
        // remain.
        this.usageHistoryDataList.clear();
        this.usageHistoryDataList.addAll(list);
    }
    public void addUsageHistoryList(UsageHistoryData data) {
        this.usageHistoryDataList.add(data);
    }

    /**
     * Does nothing, so every key is ignored.
     */
    public void set(String key, String value) {
    }

    @Override
    public String toString() {
        return "DispatchHistoryResponse{" +
                "dispatchHistoryList=" + usageHistoryDataList.toString() +
                ", seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}

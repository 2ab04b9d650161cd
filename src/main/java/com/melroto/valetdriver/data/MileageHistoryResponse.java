/*
 * Holds the remaining mileage amount and the history entries of a mileage reply. The amount
 * arrives as text through set("m_account", ...) and is parsed to int. Entries are added one by one
 * or replaced in bulk in a list the object keeps for its whole life.
 */
package com.melroto.valetdriver.data;

import android.text.TextUtils;

import com.melroto.valetdriver.histories.MileageHistoryData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class MileageHistoryResponse extends ResponseBase implements Serializable {

	public String[] fields = {"m_account"};

	int mAccount;       //남은 마일리지 금액
	private ArrayList<MileageHistoryData> mileageHistoryList;  //마일리지 History 리스트

	public MileageHistoryResponse() {
		mileageHistoryList = new ArrayList<>();
	}

	/**
	 * The given list is copied, so later changes to the caller's list do not reach this response.
	 */
	public MileageHistoryResponse(int _mAccount, ArrayList<MileageHistoryData> _mileageHistoryList) {
		mAccount = _mAccount;
		mileageHistoryList = new ArrayList<>();
		mileageHistoryList.clear();
		mileageHistoryList.addAll(_mileageHistoryList);
	}

	public int getmAccount() {
		return mAccount;
	}

	public void setmAccount(int mAccount) {
		this.mAccount = mAccount;
	}

	public void setmAccount(String mAccount) {
		// A null or empty string keeps the previous amount; "1500" becomes 1500, and non-numeric
		// text throws NumberFormatException.
		if( !TextUtils.isEmpty(mAccount) )
			this.mAccount = Integer.parseInt( mAccount );
	}

	public ArrayList<MileageHistoryData> getMileageHistoryList() {
		return mileageHistoryList;
	}

	public void setMileageHistoryList(ArrayList<MileageHistoryData> _mileageHistoryList) {
		// Replaces the contents in place, so references from getMileageHistoryList stay current.
		mileageHistoryList.clear();
		mileageHistoryList.addAll(_mileageHistoryList);
	}

	public void addMileageHistoryList(MileageHistoryData row) {
		mileageHistoryList.add(row);
	}

	public void set(String key, String value) {
		if (fields[0].equals(key)) {
			this.setmAccount(value);
		}
	}

	@Override
	public String toString() {
		return "MileageHistoryResponse{" +
				"fields=" + Arrays.toString(fields) +
				", mAccount=" + mAccount +
				", mileageHistoryDataList=" + mileageHistoryList.toString() +
				", seq=" + seq +
				", requestId='" + requestId + '\'' +
				", responseYn='" + responseYn + '\'' +
				", message='" + message + '\'' +
				'}';
	}
}

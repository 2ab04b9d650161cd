/*
 * Holds a mileage list reply: the remaining amount kept as unparsed text and a list of entries.
 * set only handles "m_account". Entries come through the constructor or setList, both of which
 * copy into the list this object owns.
 */
package com.melroto.valetdriver.data;

import java.io.Serializable;
import java.util.ArrayList;

public class MileageListResponse extends ResponseBase implements Serializable {

	String[] fields = { "m_account" };

	String mAccount;
	ArrayList<MileageListEntry> list = new ArrayList<MileageListEntry>();

	public MileageListResponse() { }

	public MileageListResponse(
			String _requestId
			, String _responseYn
			, String _message
			, String _mAccount
			, ArrayList<MileageListEntry> _list) {

		requestId = _requestId;
		responseYn = _responseYn;
		message = _message;
		mAccount = _mAccount;
		// Copies the given entries, so the caller's list stays separate from this response.
		list.clear();
		list.addAll(_list);
	}

	public String getmAccount() {
		return mAccount;
	}

	public void setmAccount(String mAccount) {
		this.mAccount = mAccount;
	}

	public ArrayList<MileageListEntry> getList() {
		return list;
	}

	public void setList(ArrayList<MileageListEntry> list) {
		// Refilling in place keeps references from getList current.
		this.list.clear();
		this.list.addAll(list);
	}

	public void set(String key, String value) {
		if (fields[0].equals(key)) {
			this.setmAccount(value);
		}
	}

	@Override
	public String toString() {
		return "MileageListResponse{" +
				"seq=" + seq +
				", requestId='" + requestId + '\'' +
				", responseYn='" + responseYn + '\'' +
				", mAccount='" + mAccount + '\'' +
				", list=" + list +
				'}';
	}
}

/*
 * Immutable progress message made of a status plus an optional current object name and updated and
 * full counts. It is rendered as JSON for clients and as text for logs.
 */
package com.e1c.g5rt.ans.core.database.internal.meta;

import com.e1c.g5rt.ans.core.database.api.JsonSource;
import com.e1c.g5rt.ans.core.database.internal.meta.Statuses.StatusInfo;

import org.json.JSONObject;

public class ProgressInfo implements JsonSource {

	private static final String MESSAGE_KEY = "message";
	private static final String UPDATED_COUNT_KEY = "updatedCount";
	private static final String FULL_COUNT_KEY = "fullCount";
	private static final String CURRENT_OBJECT_KEY = "currentObject";
	private static final String CODE_KEY = "code";

	public final StatusInfo status;
	public final String currentObject;
	public final Integer updatedCount;
	public final Integer fullCount;

	public ProgressInfo() {
		this(null, null, null, null);
	}

	public ProgressInfo(StatusInfo status) {
		this(status, null, null, null);
	}

	/**
	 * Sets currentObject to an empty string, so the JSON then carries an empty currentObject key.
	 */
	public ProgressInfo(StatusInfo status, Integer updatedCount, Integer fullCount) {
		this(status, "", updatedCount, fullCount);
	}

	public ProgressInfo(StatusInfo status, String object, Integer updatedCount, Integer fullCount) {
		this.status = status;
		this.updatedCount = updatedCount;
		this.fullCount = fullCount;
		this.currentObject = object;
	}

	@Override
	public JSONObject getJson() {
		JSONObject json = new JSONObject();
		// With no status, as in the idle message, the JSON has an empty message and code 000.
		if (this.status != null) {
			json.put(MESSAGE_KEY, this.status.getDescription());
			json.put(CODE_KEY, this.status.getCode());
		} else {
			json.put(MESSAGE_KEY, "");
			json.put(CODE_KEY, "000");
		}
		// Each optional field is written only when non-null, so an unset value appears as a
		// missing key rather than a null.
		if (this.updatedCount != null) {
			json.put(UPDATED_COUNT_KEY, this.updatedCount);
		}
		if (this.fullCount != null) {
			json.put(FULL_COUNT_KEY, this.fullCount);
		}
		if (this.currentObject != null) {
			json.put(CURRENT_OBJECT_KEY, this.currentObject);
		}
		return json;
	}

	@Override
	public String toString() {
		// Needs a non-null status. With counts, a status described as D and an empty object prints
		// as D  (5/10), with two spaces.
		if (this.updatedCount == null && this.fullCount == null) {
			if (this.currentObject == null) {
				return String.format("%s", this.status.getDescription());
			}
			return String.format("%s %s", this.status.getDescription(), this.currentObject);
		}
		return String.format("%s %s (%d/%d)", this.status.getDescription(), this.currentObject, this.updatedCount,
				this.fullCount);
	}
}

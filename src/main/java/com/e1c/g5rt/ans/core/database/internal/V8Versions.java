/*
 * Holds version details as public fields, each mapped to a JSON property of the same name.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonProperty;

@DisableProguard
public final class V8Versions {

	@JsonProperty("versionKind")
	public String versionKind;

	@JsonProperty("platformVersion")
	public String platformVersion;

	@JsonProperty("adapterVersion")
	public String adapterVersion;

	@JsonProperty("configurationName")
	public String configurationName;

	@JsonProperty("configurationVersion")
	public String configurationVersion;

	@JsonProperty("isECSRegistered")
	public boolean isECSRegistered;

	public V8Versions() {
		// Every new instance starts with versionKind set to v8, while the other strings stay null
		// until assigned.
		versionKind = "v8";
	}

}

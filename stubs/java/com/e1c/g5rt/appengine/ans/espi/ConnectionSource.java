// Stand-in for the host's source of the plug-in's database connection and settings storage; the
// host's object also implements the plug-in's IAnalyticsSettingsStorage and ITreeSqlConnectionProvider.
package com.e1c.g5rt.appengine.ans.espi;

public interface ConnectionSource {
}

/*
 * A no-argument, no-result action that the holder runs through call().
 */
package com.e1c.g5rt.ans.core.storage.treesql;

public interface Callback {
	
	public void call();
}

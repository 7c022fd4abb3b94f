/*
 * Holds one ANS_LINKS row: its two endpoint ids and its link direction.
 */
package com.e1c.g5rt.ans.core.storage.treesql;

import com.e1c.g5rt.ans.core.storage.internal.Direction;

public class Link {

	String fromId; 
	
	String toId;

	Direction linkType;
	
}

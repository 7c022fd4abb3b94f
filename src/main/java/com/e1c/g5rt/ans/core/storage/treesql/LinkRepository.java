/*
 * Reading and changing links between stored objects: it looks up linked ids by direction, loads
 * link rows for many ids, queues link-change DML into a caller's list and checks that objects
 * exist.
 */
package com.e1c.g5rt.ans.core.storage.treesql;

import com.e1c.g5.treesql.ast.statements.IDmlStatement;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.internal.Direction;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface LinkRepository {

	public Set<String> findLinkedIds(String id, Direction direction);

	public Set<Link> findLinks(Collection<String> id);

	/**
	 * @return ids of newly linked objects
	 */
	public Set<String> buildLinkStatements(StorageObject obj, List<IDmlStatement> statements);

	public void verifyObjectsExist(Set<String> objects);

}

/*
 * Stores links between objects in the ANS_LINKS view, with one row per link carrying fromId, toId,
 * status and linkType. Reads use only rows whose status equals ComparisonResult.ZERO. Removing a
 * link sets that row's status to ComparisonResult.POSITIVE instead of deleting the row.
 * buildLinkStatements compares the links marshalled from an object with the rows in the database
 * through findLinkedIds. It then adds insert and update statements to the caller's list and does
 * not run them. Every read opens its own connection from the provider and closes it when done.
 */
package com.e1c.g5rt.ans.core.storage.treesql;

import static com.e1c.g5.treesql.dsl.Expressions.countAll;
import static com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.t1;
import static com.e1c.g5.treesql.dsl.ViewWithoutAlias.view;

import com.e1c.g5.treesql.ast.statements.IDmlStatement;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5rt.ans.core.database.api.QueryExecutor;
import com.e1c.g5rt.ans.core.database.internal.SourceRegistry;
import com.e1c.g5rt.ans.core.designtime.common.AnalyticsSchema;
import com.e1c.g5rt.ans.core.designtime.common.ITreeSqlConnectionProvider;
import com.e1c.g5rt.ans.core.storage.api.StorageException;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.api.ObjectLinks;
import com.e1c.g5rt.ans.core.storage.internal.ComparisonResult;
import com.e1c.g5rt.ans.core.storage.internal.Direction;
import com.e1c.g5rt.ans.core.storage.treesql.marshaller.MarshallerRegistry;
import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class TreeSqlLinkRepository implements LinkRepository {

	private final ITreeSqlConnectionProvider connectionProvider;
	private final MarshallerRegistry marshaller;

	@Inject
	public TreeSqlLinkRepository(ConnectionSource connectionProvider, QueryExecutor qe) {
		// The ConnectionSource must also implement ITreeSqlConnectionProvider, or construction
		// fails with ClassCastException. The same rule holds below for QueryExecutor and
		// SourceRegistry.
		this.connectionProvider = (ITreeSqlConnectionProvider) connectionProvider;
		marshaller = new MarshallerRegistry((SourceRegistry) qe);
	}

	@Override
	public Set<String> findLinkedIds(String objectId, Direction direction) {
		// Forward rows are matched on fromId and return toId. REVERSE swaps the two, so one query
		// shape serves both directions.
		String where = "fromId";
		String select = "toId";
		if (direction == Direction.REVERSE) {
			where = "toId";
			select = "fromId";
		}

		Set<String> out = new HashSet<>();
		// try-with-resources closes the row set before the connection, including when iteration
		// throws.
		try (ITreeSqlConnection conn = connectionProvider.getConnection();
		     ITreeSqlRowSet set = conn.executeQuery(
				     QueryConstruct.selectQuery(
						     SelectList.select(t1().fields(select)),
						     QueryConstruct.from(view("ANS_LINKS").as(t1())),
						     QueryConstruct.where(t1().field(where).eq(objectId)
								                          .and(t1().field("status").eq(ComparisonResult.ZERO))
								                          .and(t1().field("linkType").eq(direction.getValue()))))
		     )
		) {
			for (ITreeSqlRow record : set) {
				String link = record.getString(select);
				out.add(link);
			}
		}
		return out;
	}

	@Override
	public Set<Link> findLinks(Collection<String> ids) {
		Set<Link> out = new HashSet<>();
		// A null or empty collection returns an empty set without opening a connection or building
		// an empty IN list.
		if (ids == null || ids.size() == 0) {
			return out;
		}

		try (ITreeSqlConnection conn = connectionProvider.getConnection();
		     ITreeSqlRowSet set = conn.executeQuery(
				     QueryConstruct.selectQuery(
						     SelectList.select(t1().fields("fromId", "toId", "linkType")),
						     QueryConstruct.from(view("ANS_LINKS").as(t1())),
						     QueryConstruct.where(t1().field("status").eq(ComparisonResult.ZERO)
								                          .and(t1().field("fromId").inValues(ids).and(t1().field("linkType").eq(Direction.FORWARD.getValue()))
										                               .or(t1().field("toId").inValues(ids).and(t1().field("linkType").eq(Direction.REVERSE.getValue())))
								                          )
						     )
				     )
		     )
		) {
			for (ITreeSqlRow record : set) {
				Link link = new Link();
				link.fromId = record.getString("fromId");
				link.toId = record.getString("toId");
				link.linkType = Direction.fromValue(record.getNumber("linkType").intValue());
				out.add(link);
			}
		}
		return out;
	}

	@Override
	public Set<String> buildLinkStatements(StorageObject obj, List<IDmlStatement> statements) {
		// Both directions append to the same statements list, forward first. The result joins the
		// newly linked ids of the two directions.
		return Sets.union(
				computeLinkChanges(obj, statements, Direction.FORWARD),
				computeLinkChanges(obj, statements, Direction.REVERSE)
		);
	}

	@Override
	public void verifyObjectsExist(Set<String> objects) {
		// Counts storage rows whose id is in the set and compares the count with the set size. For
		// example, three ids with two stored rows gives 2 != 3, which throws StorageException. A
		// query that returns no row throws as well.
		try (ITreeSqlConnection conn = connectionProvider.getConnection();
		     ITreeSqlRowSet set = conn.executeQuery(
				     QueryConstruct.selectQuery(
						     SelectList.select(countAll()),
						     QueryConstruct.from(view(AnalyticsSchema.ANS_OBJ_STORAGE_VIEW.getName()).as(t1())),
						     QueryConstruct.where(t1().field("id").inValues(objects))
				     )
		     )
		) {
			Iterator<ITreeSqlRow> it = set.iterator();
			if (!it.hasNext() || it.next().getNumber(0).intValue() != objects.size()) {
				throw new StorageException();
			}
		}
	}

	/**
	 * This reads the database links for one direction and diffs them against the object's
	 * marshalled links. For example, database {B,C} and object {C,D} insert D, mark B with status
	 * POSITIVE, leave C unchanged and return {D}.
	 */
	private Set<String> computeLinkChanges(StorageObject obj, List<IDmlStatement> statements, Direction direction) {
		String objectId = obj.getId();

		Set<String> dbLinks = findLinkedIds(objectId, direction);

		// The object is marshalled again for each direction, so buildLinkStatements marshals it
		// twice.
		ObjectLinks objLinksAll = marshaller.marshal(obj);
		Set<String> objLinks = direction == Direction.FORWARD ? objLinksAll.getLinks() : objLinksAll.getReverseLinks();
		Set<String> new_links = Sets.difference(objLinks, dbLinks);
		for (String linkId : new_links) {
			String from = objectId;
			String to = linkId;
			// A reverse link is stored with the other object as fromId and this object as toId.
			// The inserted row then has the same shape that findLinkedIds(REVERSE) queries.
			if (direction == Direction.REVERSE) {
				from = linkId;
				to = objectId;
			}
			statements.add(QueryConstruct.insert(QueryConstruct.into(AnalyticsSchema.ANS_LINKS_VIEW.getName()),
					QueryConstruct.columns("fromId", "toId", "status", "linkType", "deleteId"),
					QueryConstruct.constants(Arrays.<Serializable>asList(from, to, ComparisonResult.ZERO, direction.getValue(), ""))
			));
		}

		// Removed links stay as rows with status POSITIVE. findLinkedIds then stops returning
		// them, so linking the same pair again inserts a new row instead of reusing the old one.
		Set<String> removeLinks = Sets.difference(dbLinks, objLinks);
		for (String linkId : removeLinks) {
			String from = objectId;
			String to = linkId;
			if (direction == Direction.REVERSE) {
				from = linkId;
				to = objectId;
			}
			// The update matches on fromId, toId and linkType but not on status.
			statements.add(QueryConstruct.update(QueryConstruct.target(AnalyticsSchema.ANS_LINKS_VIEW.getName()),
					QueryConstruct.set(QueryConstruct.fieldValue("status", ComparisonResult.POSITIVE)),
					QueryConstruct.where(QueryConstruct.field("fromId").eq(from).and(QueryConstruct.field("toId").eq(to))
							.and(QueryConstruct.field("linkType").eq(direction.getValue())))
			));
		}

		// Sets.difference returns a live view over objLinks and dbLinks and not a copy.
		return new_links;
	}
}

/*
 * Connects G5AstBuilder to the shared query-building flow. The constructor copies the view
 * provider, type map and entity runtime out of the QueryContext. createFactory then passes them,
 * with each BuilderContext, to a new G5AstBuilder, while the table lookup and request time go to
 * the AbstractQueryBuilder base.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.g5;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.views.IViewProvider;
import com.e1c.g5rt.ans.core.database.internal.AbstractQueryBuilder;
import com.e1c.g5rt.ans.core.database.internal.TableLookup;
import com.e1c.g5rt.ans.core.database.internal.builders.BuilderContext;
import com.e1c.g5rt.ans.core.database.internal.builders.QueryBuilderFactory;
import com.e1c.g5rt.ans.core.database.queries.QueryContext;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime;
import com.e1c.g5rt.types.IG5Type;

import java.util.List;
import java.util.Map;

public final class G5BuilderFactory extends AbstractQueryBuilder {
	private final IViewProvider viewProvider;
	private final Map<LongName, List<IG5Type>> typesByName;
	private final EntityRuntime referenceResolver;

	/**
	 * The three values are read from q only here, so later reassignment of q's fields is not seen
	 * by this factory.
	 */
	public G5BuilderFactory(TableLookup tableLookup, QueryContext q, Integer requestTime) {
		super(tableLookup, requestTime);
		viewProvider = q.viewProvider;
		typesByName = q.typesByName;
		referenceResolver = q.entityRuntime;
	}

	@Override
	protected QueryBuilderFactory createFactory(BuilderContext context) {
		return new G5AstBuilder(context, viewProvider, typesByName, referenceResolver);
	}

}

/*
 * Runs link migrations over the TreeSql object store. migrateOriginalIds works through the storage
 * API and turns each chart's or dashboard's originalId property into a reverse link. The other
 * three methods build TreeSql queries directly. They link each of an owner's desktops to that
 * owner's root folders that no link points to, add missing dashboard-to-chart links found in
 * widget data, and reset the status of every link. The insert methods gather their statements in a
 * list and run them as one batch on the same connection after all reading is done.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration;

import static com.e1c.g5.treesql.dsl.QueryConstruct.columns;
import static com.e1c.g5.treesql.dsl.QueryConstruct.constants;
import static com.e1c.g5.treesql.dsl.QueryConstruct.field;
import static com.e1c.g5.treesql.dsl.QueryConstruct.fieldValue;
import static com.e1c.g5.treesql.dsl.QueryConstruct.from;
import static com.e1c.g5.treesql.dsl.QueryConstruct.into;
import static com.e1c.g5.treesql.dsl.QueryConstruct.set;
import static com.e1c.g5.treesql.dsl.QueryConstruct.target;
import static com.e1c.g5.treesql.dsl.QueryConstruct.where;
import static com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.t1;
import static com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.t2;
import static com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.t3;
import static com.e1c.g5.treesql.dsl.SelectList.select;
import static com.e1c.g5.treesql.dsl.SelectList.selectDistinct;
import static com.e1c.g5.treesql.dsl.ViewWithoutAlias.view;

import com.e1c.g5.treesql.ast.statements.UpdateStatement;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5rt.ans.core.designtime.common.ITreeSqlConnectionProvider;
import com.e1c.g5rt.ans.core.folders.api.FolderService;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.StorageException;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.internal.ComparisonResult;
import com.e1c.g5rt.ans.core.storage.internal.Direction;
import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Implementation of the {@link TreeSqlMigration}.
 */
public class LinkMigration implements TreeSqlMigration {

    private final Storage baseStorage;
    private final ITreeSqlConnectionProvider connectionProvider;

    private final MigrationObjectQuery objectQuery;

    @Inject
    public LinkMigration(
            @Named("BaseStorage") Storage baseStorage,
            ConnectionSource espi,
            MigrationObjectQuery objectQuery) {

        this.baseStorage = baseStorage;
        // The connection source must also be an ITreeSqlConnectionProvider, otherwise this cast
        // throws ClassCastException.
        this.connectionProvider = (ITreeSqlConnectionProvider) espi;

        this.objectQuery = objectQuery;
    }

    @Override
    public void migrateOriginalIds() {
        try {
            String originalIdKey = "originalId";

            Collection<StorageObject> charts = objectQuery.findByKind(ObjectType.CHART);
            Collection<StorageObject> dashboards = objectQuery.findByKind(ObjectType.DASHBOARD);
            Collection<StorageObject> sources = new ArrayList<>();
            sources.addAll(dashboards);
            sources.addAll(charts);

            Collection<StorageObject> objects = new ArrayList<>();

            for (StorageObject object : sources) {
                String originalId = object.getProperty(originalIdKey);
                if (originalId == null) {
                    continue;
                }

                // Replaces the object's reverse links with a single entry, the originalId.
                object.setReverseLinks(Collections.singletonList(originalId));
                objects.add(object);
            }

            // Only the objects that received a reverse link are saved; save builds their links.
            baseStorage.save(objects);
        } catch (StorageException e) {
            // A storage failure is only printed; the method returns normally and nothing is
            // retried.
            System.out.println(e.getMessage());
        }
    }

    @Override
    public void createRootFolderLinks() {
        try (var connection = connectionProvider.getConnection()) {
            // Selects objects that have a property value equal to the root folder name and that no
            // link points to, using the left join to ANS_LINKS on toId together with the isNull
            // filter.
            var query = QueryConstruct.selectQuery(select(t1().field("id"), t1().field("owner")),
                    from(view("ANS_OBJ_STORAGE").as(t1())
                            .leftJoin(view("ANS_OBJ_STORAGE_PROPS").as(t2()))
                            .on(t1().field("id").eq(t2().field("id")))
                            .leftJoin(view("ANS_LINKS").as(t3()))
                            .on(t1().field("id").eq(t3().field("toId")))),
                    where(t2().field("value").eq(FolderService.ROOT_FOLDER_NAME).and(t3().field("toId").isNull())));

            // Inserts are gathered here and run together once both queries are closed.
            var statements = new ArrayList();
            try (var rows = connection.executeQuery(query)) {
                for (var folder : rows) {
                    var id = folder.getString("id");
                    var owner = folder.getString("owner");
                    // Each distinct desktop of the folder's owner becomes the source of a link to
                    // that folder, so an owner with two desktops gets two links to one root
                    // folder.
                    try (var desktopRows = connection.executeQuery(QueryConstruct.selectQuery(selectDistinct(field("id")),
                            from("ANS_OBJ_STORAGE"),
                            where(field("owner").eq(owner).and(field("type").eq(ObjectType.DESKTOP.toString())))))) {
                        for (var desktop : desktopRows) {
                            var desktopId = desktop.getString("id");
                            // New links start with status ZERO, the FORWARD direction and an empty
                            // deleteId, the same values that createChartLinks uses.
                            var add = QueryConstruct.insert(into("ANS_LINKS"),
                                    columns("fromId", "toId", "status", "linkType", "deleteId"),
                                    constants(Arrays.<Serializable>asList(desktopId, id, ComparisonResult.ZERO,
                                            Direction.FORWARD.getValue(), "")));

                            statements.add(add);
                        }
                    }
                }
            }
            // Runs inside the connection's try block, so the batch uses the same connection before
            // it closes.
            connection.executeDmlBatch(statements);
        }
    }

    @Override
    public void createChartLinks() {
        ArrayList statements = new ArrayList<>();
        try (var connection = connectionProvider.getConnection()) {
            // includeLinks is false here; the consumer receives each widget's data and its
            // dashboard.
            objectQuery.forEachWidgetWithLinks((data, object) -> {
                String chartId = (String) data.get("chartId");
                // Widgets without a chartId need no link.
                if (chartId == null) {
                    return;
                }

                // Looks for an existing dashboard-to-chart link, so a link already in the table is
                // not inserted again.
                try (var rows = connection.executeQuery(QueryConstruct.selectQuery(select(field("fromId")),
                        from("ANS_LINKS"),
                        where(field("fromId").eq(object.getId()).and(field("toId").eq(chartId)))))) {
                    if (!rows.iterator().hasNext()) {
                        var statement = QueryConstruct.insert(into("ANS_LINKS"),
                                columns("fromId", "toId", "status", "linkType", "deleteId"),
                                constants(Arrays.<Serializable>asList(object.getId(), chartId, ComparisonResult.ZERO,
                                        Direction.FORWARD.getValue(), "")));
                        statements.add(statement);
                    }
                }
            }, false);
            // All inserts are executed together once the widget iteration ends.
            connection.executeDmlBatch(statements);
        }
    }

    @Override
    public void resetLinkStatus() {
        // The null where clause makes this update apply to every row of ANS_LINKS.
        UpdateStatement statement = QueryConstruct.update(target("ANS_LINKS"),
                set(fieldValue("status", ComparisonResult.ZERO)),
                null);
        try (var connection = connectionProvider.getConnection()) {
            connection.executeDml(statement);
        }
    }
}

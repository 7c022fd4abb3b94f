/**
 * Declares which modules this runtime reads, which packages it exposes for compile-time use, which
 * it opens only for runtime reflection by the JSON and i18n libraries, and which services it looks
 * up or supplies through ServiceLoader.
 */
module com.e1c.g5rt.ans.core.runtime {
    requires dagger;
    requires java.compiler;
    requires javax.inject;
    requires org.slf4j;
    requires org.json;
    requires com.google.common;
    requires com.fasterxml.jackson.core;
    requires com.fasterxml.jackson.databind;
    requires com.fasterxml.jackson.annotation;
    requires kotlin.stdlib;
    requires com.e1c.g5rt.types;
    requires datalayer.types;
    requires datalayer.views;
    requires datalayer.views.construction;
    requires datalayer.misc;
    requires datalayer.typemirrors;
    requires datalayer.typemirrors.g5;
    requires treesql.lang;
    requires treesql.model;
    requires com.e1c.g5rt.appengine.core.commons;
    requires streamsupport_all;
    requires com.e1c.g5i18n;
    requires com.e1c.g5rt.appengine.core.binary;
    requires com.e1c.g5rt.appengine.core.runtime.api;
    requires com.e1c.g5rt.appengine.core.entity.runtime;
    requires com.e1c.g5rt.appengine.ans.runtime;
    requires com.e1c.g5rt.ans.core.common;
    requires com.e1c.g5rt.ans.core.designtime;
    requires com.e1c.g5rt.utils.crypto;
    requires com.e1c.g5rt.blobstorage.api;
    requires com.e1c.g5rt.blobstorage.serialization;
    // transitive: any module reading this one also reads this dependency, so its types in the
    // exported API resolve without a separate requires.
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires com.e1c.g5rt.appengine.core.datalayer.runtime;
    requires com.e1c.annotations;
    requires g5rt.http;
    requires annotations;
    requires com.e1c.g5rt.appengine.core.runtime;
    requires com.e1c.g5rt.appengine.core.runtime.espi;
    requires com.e1c.g5rt.appengine.core.mdd.common;
    requires com.e1c.g5rt.appengine.core.scheduledjob.espi;
    requires com.e1c.g5rt.appengine.core.entity.common;
    requires com.e1c.g5rt.appengine.ans.espi;

    // Only exported packages are accessible to other modules; internal packages stay hidden even
    // though some are opened below.
    exports com.e1c.g5rt.ans.core.runtime.api;
    exports com.e1c.g5rt.ans.core.runtime.component;
    exports com.e1c.g5rt.ans.core.auth.api;
    exports com.e1c.g5rt.ans.core.database.api;
    exports com.e1c.g5rt.ans.core.database.ast;
    exports com.e1c.g5rt.ans.core.settings.api;
    exports com.e1c.g5rt.ans.core.storage.api;
    exports com.e1c.g5rt.ans.core.bootstrap.api;
    exports com.e1c.g5rt.ans.core.folders.api;
    exports com.e1c.g5rt.ans.core.utils;
    exports com.e1c.g5rt.ans.core.database.meta;
    exports com.e1c.g5rt.ans.core.database.queries;
    exports com.e1c.g5rt.ans.core.storage.http;

    // opens grants deep reflection, private members included, to the named modules only; without
    // it reflective access by Jackson to non-public members in these packages would be refused at
    // runtime.
    opens com.e1c.g5rt.ans.core.database.internal to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.ans.core.database.internal.adapters.v8 to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata2 to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.ans.core.database.internal.meta to com.fasterxml.jackson.databind;
    
    opens com.e1c.g5rt.ans.core.bootstrap.internal to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.ans.core.database.http to com.fasterxml.jackson.databind;
    // Opened to both Jackson and the i18n module, each of which gets reflective access here.
    opens com.e1c.g5rt.ans.core.auth.internal to com.fasterxml.jackson.databind, com.e1c.g5i18n;
    opens com.e1c.g5rt.ans.core.settings.api to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.ans.core.storage.treesql to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.ans.core.storage.http to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.ans.core.storage.treesql.migration to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.ans.core.storage.treesql.gc to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.ans.core.storage.internal to com.e1c.g5i18n;
    opens com.e1c.g5rt.ans.core.runtime.http to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.ans.core.runtime.internal to com.e1c.g5i18n;
	opens com.e1c.g5rt.ans.core.pult.api to com.fasterxml.jackson.databind;
	opens com.e1c.g5rt.ans.core.pult.internal to com.fasterxml.jackson.databind;
	opens com.e1c.g5rt.ans.core.tileServer.api to com.fasterxml.jackson.databind;
	opens com.e1c.g5rt.ans.core.tileServer.internal to com.fasterxml.jackson.databind;
	// Exported and also opened, so other modules compile against it while Jackson and the i18n
	// module may reflect into non-public members.
	opens com.e1c.g5rt.ans.core.auth.api to com.e1c.g5i18n, com.fasterxml.jackson.databind;
	opens com.e1c.g5rt.ans.core.storage.treesql.migration.widgetLinkMigrator to com.fasterxml.jackson.databind;

	// Required for ServiceLoader lookups of QueryPlanner from this module; a named module that
	// loads a service it does not declare with uses gets ServiceConfigurationError.
	uses com.e1c.g5rt.ans.core.database.queries.QueryPlanner;
    
    // Registers implementations that ServiceLoader returns to any module looking up these
    // services; each must be public with a public no-argument constructor or a public static
    // provider method.
    provides com.e1c.g5rt.appengine.ans.runtime.spi.ServicesSource with com.e1c.g5rt.ans.core.runtime.spi.AnalyticsServicesSource;
    provides com.e1c.g5rt.appengine.ans.runtime.spi.IAnalyticsRequestServicesProvider with com.e1c.g5rt.ans.core.runtime.spi.AnalyticsRequestServicesProviderImpl;
}

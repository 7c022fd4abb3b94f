/*
 * Wires an object graph by hand with Dagger's runtime helpers. A root object holds ten memoized
 * providers built from a database module and a pult module, and four kinds of subcomponent borrow
 * those providers. Builder.build, or create, supplies default modules when none were set, and the
 * private constructor then fills the root providers once. Each create*Subcomponent call
 * null-checks its modules and returns a new inner-class instance. That instance's initialize
 * method chains factory providers into DoubleCheck wrappers, which defer creation until their
 * first get(). Root-level objects are shared by every subcomponent of one root; subcomponent-level
 * objects are memoized per subcomponent instance.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.ans.core.database.internal.DatabaseVersionsProvider;
import com.e1c.g5rt.ans.core.database.internal.DatabaseVersionsProviderFactory;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.runtime.espi.IContainerInfoProvider;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;
import com.google.common.collect.ImmutableSet;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.SetFactory;

import java.util.Set;

import javax.inject.Provider;

/**
 * The root-scoped provider fields are not final because initialize assigns them after construction
 * begins. They are assigned before the constructor returns, so no subcomponent can observe them
 * unset.
 */
@SuppressWarnings("javadoc")
public final class RuntimeComponent implements IRuntimeComponent {

	/**
	 * One memoized settings store from MemorySettingsStoreFactory, built without either module.
	 * Every subcomponent builds its own SettingsRepository from this shared store together with
	 * its own connectionSource.
	 */
	private Provider<com.e1c.g5rt.ans.core.settings.api.SettingsStore> settingsProvider;

	/**
	 * The memoized QueryExecutor built from the database module. Link repositories, object
	 * storage, the database HTTP handler, the request dispatcher and the objects handler all read
	 * this one instance through RuntimeComponent.this.
	 */
	private Provider<com.e1c.g5rt.ans.core.database.api.QueryExecutor> databaseProvider;

	/**
	 * The memoized ObjectLookup from ObjectLockManagerFactory. It is shared by every object
	 * storage, by both SystemDataMigration graphs and by SettingsService, so all of them see the
	 * same instance within one root.
	 */
	private Provider<com.e1c.g5rt.ans.core.runtime.api.ObjectLookup> runtimeProvider;

	/**
	 * Together with pultCommandProvider, this memoized value is passed into every PultClient
	 * factory in BasicSpiProvider and BackgroundJobSpiProvider. As a result, the clients of all
	 * subcomponents share one header builder and one stats sender.
	 */
	private Provider<com.e1c.g5rt.ans.core.pult.api.MessageHeaderBuilder> pultProvider;

	private Provider<com.e1c.g5rt.ans.core.pult.api.PultGateway> pultCommandProvider;

	/**
	 * This field and databaseFactoryProvider are read only by DatabaseHttpHandlerFactory in
	 * BasicSpiProvider.
	 */
	private Provider<com.e1c.g5rt.ans.core.database.api.JobService> databaseQueryProvider;

	private Provider<com.e1c.g5rt.ans.core.database.api.BackgroundJobHandler> databaseFactoryProvider;

	/**
	 * Three root-scoped BackgroundJobProvider values of the same type. BackgroundJobSpiProvider
	 * combines them into a three-element set. Because they are memoized here, every background-job
	 * subcomponent of one root receives the same three instances.
	 */
	private Provider<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider> databaseBackgroundProvider;

	private Provider<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider> databaseCacheProvider;

	private Provider<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider> pultCacheProvider;

	/**
	 * The constructor is private, so only Builder.build reaches it, and build has already replaced
	 * any missing module with a default. Both parameters are therefore non-null here.
	 */
	private RuntimeComponent(
			final com.e1c.g5rt.ans.core.database.component.DatabaseModule databaseComponentParam,
			final com.e1c.g5rt.ans.core.pult.component.PultModule pultComponentParam) {
		initialize(databaseComponentParam, pultComponentParam);
	}

	/**
	 * Returns a fresh builder with neither module set. Calling build() on it straight away uses
	 * both defaults.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Shorthand for a component that uses the default database module from DatabaseModuleFactory
	 * and a new PultModule.
	 */
	public static IRuntimeComponent create() {
		return builder().build();
	}

	/**
	 * Wraps each root factory in DoubleCheck.provider. Each wrapper calls its factory on the first
	 * get() only and returns that same object afterwards, even under concurrent calls. The raw
	 * casts let a factory typed to an implementation class fill a field typed to the interface.
	 */
	private void initialize(
			final com.e1c.g5rt.ans.core.database.component.DatabaseModule databaseComponentParam,
			final com.e1c.g5rt.ans.core.pult.component.PultModule pultComponentParam) {
		this.settingsProvider = DoubleCheck.provider((Provider) com.e1c.g5rt.ans.core.settings.internal.MemorySettingsStoreFactory.create());
		this.databaseProvider = DoubleCheck.provider(com.e1c.g5rt.ans.core.database.component.DatabaseFactory.create(databaseComponentParam));
		this.runtimeProvider = DoubleCheck.provider((Provider) com.e1c.g5rt.ans.core.runtime.internal.ObjectLockManagerFactory.create());
		this.pultProvider = DoubleCheck.provider(com.e1c.g5rt.ans.core.pult.component.PultHeaderBuilderFactory.create(pultComponentParam));
		this.pultCommandProvider = DoubleCheck.provider(com.e1c.g5rt.ans.core.pult.component.StatsSenderFactory.create(pultComponentParam));
		this.databaseQueryProvider = DoubleCheck.provider(com.e1c.g5rt.ans.core.database.component.MetaCacheFactory.create(databaseComponentParam));
		this.databaseFactoryProvider = DoubleCheck.provider(com.e1c.g5rt.ans.core.database.component.HttpDatabaseFactory.create(databaseComponentParam));
		this.databaseBackgroundProvider = DoubleCheck.provider(com.e1c.g5rt.ans.core.database.component.MetaScopeServiceFactory.create(databaseComponentParam));
		this.databaseCacheProvider = DoubleCheck.provider(com.e1c.g5rt.ans.core.database.component.HttpScopeServiceFactory.create(databaseComponentParam));
		this.pultCacheProvider = DoubleCheck.provider(com.e1c.g5rt.ans.core.pult.component.InfoBaseServiceFactory.create(pultComponentParam));
	}

	/**
	 * Preconditions.checkNotNull throws NullPointerException for a null module, so the failure
	 * appears at this call and not at a later get(). Each call builds a new BasicSpiProvider. Two
	 * calls therefore yield separate storages, auth managers and handlers that share only the root
	 * providers.
	 */
	@Override
	public SysApiSubcomponent createSysApiSubcomponent(RuntimeComponentModule componentMod, RuntimeModule2 coreMod) {
		Preconditions.checkNotNull(componentMod);
		Preconditions.checkNotNull(coreMod);
		return new BasicSpiProvider(componentMod, coreMod);
	}

	/**
	 * This subcomponent needs only the core module because its graph uses no provider from
	 * RuntimeComponentModule.
	 */
	@Override
	public ServiceSubcomponent createServiceSubcomponent(RuntimeModule2 coreMod) {
		Preconditions.checkNotNull(coreMod);
		return new SettingsSpiProvider(coreMod);
	}

	/**
	 * Each call builds a new BackgroundJobSpiProvider with its own job scheduler, storage and
	 * PultClient. The three root BackgroundJobProviders stay shared.
	 */
	@Override
	public BackgroundJobSubcomponent createBackgroundJobSubcomponent(RuntimeComponentModule componentMod, RuntimeModule2 coreMod) {
		Preconditions.checkNotNull(componentMod);
		Preconditions.checkNotNull(coreMod);
		return new BackgroundJobSpiProvider(componentMod, coreMod);
	}

	/**
	 * This subcomponent is the only one that takes a RuntimeModule. Its principal and
	 * AppEngineRuntime come from that module instead of from RuntimeComponentModule.
	 */
	@Override
	public SpiSubcomponent createSpiSubcomponent(RuntimeModule2 coreMod, RuntimeModule mod) {
		Preconditions.checkNotNull(coreMod);
		Preconditions.checkNotNull(mod);
		return new StorageSpiProvider(coreMod, mod);
	}

	/**
	 * Both module setters are optional, and a setter called twice keeps the last value. Any module
	 * still null when build() runs is replaced with a default.
	 */
	public static final class Builder {

		private com.e1c.g5rt.ans.core.database.component.DatabaseModule databaseComponent;

		private com.e1c.g5rt.ans.core.pult.component.PultModule pultComponent;

		private Builder() {
		}

		/**
		 * Rejects null with NullPointerException, so an explicit module can never be null. The
		 * default can only apply when this setter was never called.
		 */
		public Builder databaseComponent(com.e1c.g5rt.ans.core.database.component.DatabaseModule databaseComponentParam) {
			this.databaseComponent = Preconditions.checkNotNull(databaseComponentParam);
			return this;
		}

		public Builder pultComponent(com.e1c.g5rt.ans.core.pult.component.PultModule pultComponentParam) {
			this.pultComponent = Preconditions.checkNotNull(pultComponentParam);
			return this;
		}

		/**
		 * Rejects null and then discards the argument. The StorageCacheModule plays no part in the
		 * component that build() returns.
		 */
		@Deprecated
		public Builder storageComponent(com.e1c.g5rt.ans.core.storage.component.StorageCacheModule storageCacheComponentParam) {
			Preconditions.checkNotNull(storageCacheComponentParam);
			return this;
		}

		/**
		 * Fills missing modules and hands both to the constructor. The defaults are written back
		 * into the builder fields, so a second build() on the same builder reuses the same module
		 * objects. For example, builder().pultComponent(p).build() keeps p and takes its database
		 * module from DatabaseModuleFactory.createModule().
		 */
		public IRuntimeComponent build() {
			if (this.databaseComponent == null) {
				this.databaseComponent = com.e1c.g5rt.ans.core.database.component.DatabaseModuleFactory.createModule();
			}
			if (this.pultComponent == null) {
				this.pultComponent = new com.e1c.g5rt.ans.core.pult.component.PultModule();
			}
			return new RuntimeComponent(databaseComponent, pultComponent);
		}
	}

	/**
	 * Builds the HTTP-facing graph: settings, auth, storage, blobs, migrations, bootstrap, pult,
	 * database versions, garbage collection and the tile server. Fourteen handlers are combined
	 * into a set that the HttpRequestDispatcher receives. The dispatcher becomes the single sys
	 * handler, and seven other handlers form the API set.
	 */
	private final class BasicSpiProvider implements SysApiSubcomponent {

		/**
		 * A per-subcomponent G5AdaptersModule. Only the queryPlanner and sqlBuilder factories read
		 * it. Because the field is final, the constructor assigns it before initialize needs it.
		 */
		private final com.e1c.g5rt.ans.core.database.internal.adapters.g5.G5AdaptersModule adaptersModule;

		/**
		 * Memoized from the core module; the link repository, object storage, garbage collector,
		 * link migration and settings repository of this subcomponent all start from it.
		 */
		private Provider<com.e1c.g5rt.appengine.ans.espi.ConnectionSource> connectionSource;

		/**
		 * Many fields come in pairs: an unwrapped factory typed to the implementation, and a
		 * DoubleCheck wrapper typed to the interface. Only the wrapper is passed on, so each such
		 * object exists once per subcomponent.
		 */
		private Provider<com.e1c.g5rt.ans.core.settings.internal.SettingsRepository> settingsRepository;

		private Provider<com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage> settingsStorage;

		private Provider<com.e1c.g5rt.ans.core.database.api.DatabaseInfo> databaseInfo;

		private Provider<IHttpClient> httpClient;

		private Provider<com.e1c.g5rt.ans.core.database.internal.adapters.platform.HttpDataService> httpDataService;

		private Provider<com.e1c.g5rt.ans.core.database.api.ResponseFactory> responseFactory;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.TreeSqlLinkRepository> treeSqlLinkRepository;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.LinkRepository> linkRepository;

		/**
		 * Comes from PrincipalFactory2 over RuntimeComponentModule. The auth session store, and
		 * through it every authManager consumer in this subcomponent, depends on it.
		 */
		private Provider<IPrincipal> principal;

		private Provider<com.e1c.g5rt.ans.core.auth.internal.AuthSessionStore> authSessionStore;

		private Provider<com.e1c.g5rt.ans.core.auth.api.AuthManager> authManager;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.TreeSqlObjectStorage> treeSqlObjectStorage;

		private Provider<com.e1c.g5rt.ans.core.storage.api.Storage> storage;

		private Provider<com.e1c.g5rt.ans.core.storage.api.SelectorFactory> selectorFactory;

		private Provider<com.e1c.g5rt.ans.core.folders.api.FolderService> folderService;

		private Provider<com.e1c.g5rt.ans.core.bootstrap.internal.BootstrapUserStorage> bootstrapUserStorage;

		private Provider<com.e1c.g5rt.ans.core.bootstrap.api.BootstrapService> bootstrapService;

		private Provider<com.e1c.g5rt.ans.core.auth.internal.ExternalUserClient> externalUserClient;

		private Provider<com.e1c.g5rt.ans.core.auth.api.ExternalUserProvider> externalUserProvider;

		private Provider<com.e1c.g5rt.appengine.ans.runtime.api.RuntimeInfo> runtimeInfo;

		private Provider<com.e1c.g5rt.ans.core.auth.internal.AuthService> authService;

		private Provider<com.e1c.g5rt.ans.core.auth.api.AllowedUsersService> allowedUsersService;

		private Provider<com.e1c.g5rt.ans.core.database.queries.QueryPlanner> queryPlanner;

		private Provider<com.e1c.g5rt.appengine.core.datalayer.runtime.DataContext> dataContext;

		private Provider<com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime> entityRuntime;

		private Provider<Set<com.e1c.g5rt.appengine.core.datalayer.runtime.DataLayerListener>> dataLayerListeners;

		/**
		 * Has no dependencies and needs no unwrapped factory field, unlike the other handlers in
		 * the set.
		 */
		private Provider<com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler> staticDocsHandler;

		private Provider<com.e1c.g5rt.ans.core.runtime.http.UiLogHandler> uiLogHandler;

		private Provider<com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler> uiLogHandlerProvider;

		private Provider<com.e1c.g5rt.ans.core.auth.http.AuthHttpHandler> authHttpHandler;

		private Provider<com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler> authHttpHandlerProvider;

		private Provider<com.e1c.g5rt.ans.core.blobStorage.api.BlobStore> blobStore;

		private Provider<com.e1c.g5rt.ans.core.blobStorage.internal.BlobServiceImpl> blobServiceImpl;

		private Provider<com.e1c.g5rt.ans.core.blobStorage.api.BlobUrlService> blobUrlService;

		private Provider<com.e1c.g5rt.ans.core.blobStorage.http.BlobHttpHandler> blobHttpHandler;

		private Provider<com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler> blobHttpHandlerProvider;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.migration.DashboardRecordStore> dashboardRecordStore;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.migration.MigrationObjectQuery> migrationObjectQuery;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.migration.LinkMigration> linkMigration;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.migration.TreeSqlMigration> treeSqlMigration;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.migration.StorageObjectMigrator> storageObjectMigrator;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectMigrator> objectMigrator;

		private Provider<com.e1c.g5rt.appengine.ans.runtime.api.AppEngineRuntime> appEngineRuntime;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.migration.SystemDataMigration> systemDataMigration;

		private Provider<com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsCommandServices> analyticsCommandServices;

		private Provider<com.e1c.g5rt.appengine.ans.runtime.api.JobScheduler> jobScheduler;

		private Provider<com.e1c.g5rt.ans.core.pult.internal.PultClient> pultClient;

		private Provider<com.e1c.g5rt.ans.core.pult.api.PultClient> pultClientProvider;

		private Provider<com.e1c.g5rt.ans.core.bootstrap.internal.BootstrapModelBuilder> bootstrapModelBuilder;

		private Provider<com.e1c.g5rt.ans.core.bootstrap.internal.BootstrapModelProvider> bootstrapModelProvider;

		private Provider<com.e1c.g5rt.ans.core.bootstrap.http.BootstrapHttpHandler> bootstrapHttpHandler;

		private Provider<com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler> bootstrapHttpHandlerProvider;

		/**
		 * applicationId, backgroundJobService, treeSqlExecutor and tempTablesManager each come
		 * straight from a module. They are used only to build the database handler and the SQL
		 * builder.
		 */
		private Provider<G5ApplicationId> applicationId;

		private Provider<IBackgroundJobService> backgroundJobService;

		private Provider<ITreeSqlExecutor> treeSqlExecutor;

		private Provider<ITreeSqlConnectionTempTablesManager> tempTablesManager;

		private Provider<com.e1c.g5rt.ans.core.database.queries.SqlBuilder> sqlBuilder;

		private Provider<com.e1c.g5rt.ans.core.database.http.DatabaseHttpHandler> databaseHttpHandler;

		private Provider<com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler> databaseHandlerProvider;

		/**
		 * A second memoized wrapper over the same unscoped database handler factory. It yields its
		 * own DatabaseHttpHandler instance, separate from the one behind databaseHandlerProvider.
		 * Both go into the handler set, as HttpRuntimeBindingModule binds the handler twice
		 * (bindHttpDatabaseService and bindHttpDatabaseRuntimeService).
		 */
		private Provider<com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler> databaseRuntimeHandlerProvider;

		private Provider<IContainerInfoProvider> containerInfoProvider;

		private Provider<DatabaseVersionsProvider> databaseVersionsProvider;

		private Provider<com.e1c.g5rt.ans.core.database.api.ConnectionFactory> databaseVersions;

		private Provider<com.e1c.g5rt.ans.core.database.http.VersionHttpHandler> versionHttpHandler;

		private Provider<com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler> versionHttpHandlerProvider;

		private Provider<com.e1c.g5rt.ans.core.database.http.OpenObjectDataHandler> openObjectDataHandler;

		private Provider<com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler> openObjectDataHandlerProvider;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.gc.TreeSqlGarbageCollector> treeSqlGarbageCollector;

		/**
		 * The memoized VersionHolder backed by
		 * TreeSqlGarbageCollector, and it is shared by the GC scheduler and the GC, delete-undo
		 * and garbage-collect handlers.
		 */
		private Provider<com.e1c.g5rt.ans.core.storage.api.VersionHolder> versionHolder;

		private Provider<com.e1c.g5rt.ans.core.storage.http.GcRequestHandler> gcRequestHandler;

		private Provider<com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler> gcRequestHandlerProvider;

		private Provider<com.e1c.g5rt.ans.core.auth.internal.OwnerNameStorage> ownerNameStorage;

		/**
		 * A second Storage, built from OwnerNameStorage and distinct from the storage field. The
		 * rights, storage-request, tile-server and objects handlers receive this one. The
		 * dispatcher, migrations, blob service and delete-undo handler receive the plain storage.
		 */
		private Provider<com.e1c.g5rt.ans.core.storage.api.Storage> storageProvider;

		private Provider<com.e1c.g5rt.ans.core.storage.http.RightsHttpHandler> rightsHttpHandler;

		private Provider<com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler> rightsHttpHandlerProvider;

		private Provider<com.e1c.g5rt.ans.core.storage.http.StorageRequestHandler> storageRequestHandler;

		private Provider<com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler> storageRequestHandlerProvider;

		private Provider<com.e1c.g5rt.ans.core.pult.http.PultHttpHandler> pultHttpHandler;

		private Provider<com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler> pultHttpHandlerProvider;

		private Provider<com.e1c.g5rt.ans.core.tileServer.internal.TileServerImpl> tileServerImpl;

		private Provider<com.e1c.g5rt.ans.core.tileServer.api.TileServer> tileServer;

		private Provider<com.e1c.g5rt.ans.core.tileServer.http.TileServerHttpHandler> tileServerHttpHandler;

		private Provider<com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler> tileServerHttpHandlerProvider;

		/**
		 * Rebuilt on every get(): SetFactory calls each of its fourteen member providers and
		 * collects the results. The members are memoized, so every rebuilt set holds the same
		 * handler objects.
		 */
		private Provider<Set<com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler>> httpHandlers;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.gc.GarbageCollectionScheduler> gcScheduler;

		/**
		 * Typed as RequestScopedStorage but filled from the garbage-collection scheduler factory.
		 * It is passed to the dispatcher as its last argument.
		 */
		private Provider<com.e1c.g5rt.ans.core.storage.api.RequestScopedStorage> requestScopedStorage;

		private Provider<com.e1c.g5rt.ans.core.runtime.http.HttpRequestDispatcher> httpRequestDispatcher;

		/**
		 * The memoized dispatcher. provideSysHandlers returns this single instance.
		 */
		private Provider<com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService> analyticsService;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.migration.ImageMigrator> imageMigrator;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.migration.ImageMigration> imageMigration;

		private Provider<com.e1c.g5rt.ans.core.runtime.http.ObjectsHttpHandler> objectsHttpHandler;

		/**
		 * This field and the other AnalyticsService-typed wrappers below, seven in all, are what
		 * provideApiHandlers returns. None of the seven is in the httpHandlers set.
		 */
		private Provider<com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService> objectsHttpHandlerProvider;

		private Provider<com.e1c.g5rt.ans.core.runtime.http.GarbageCollectHandler> garbageCollectHandler;

		private Provider<com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService> garbageCollectHandlerProvider;

		private Provider<com.e1c.g5rt.ans.core.runtime.http.DeleteUndoHandler> deleteUndoHandler;

		private Provider<com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService> deleteUndoHandlerProvider;

		private Provider<com.e1c.g5rt.ans.core.runtime.http.BlobRequestHandler> blobRequestHandler;

		private Provider<com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService> blobRequestHandlerProvider;

		private Provider<com.e1c.g5rt.ans.core.runtime.http.SettingsUrlHandler> settingsUrlHandler;

		private Provider<com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService> settingsUrlHandlerProvider;

		private Provider<com.e1c.g5rt.ans.core.runtime.http.VersionHandler> versionHandler;

		private Provider<com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService> versionHandlerProvider;

		private Provider<com.e1c.g5rt.ans.core.runtime.http.AuthRequestHandler> authRequestHandler;

		private Provider<com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService> authRequestHandlerProvider;

		/**
		 * adaptersModule must be set before initialize runs, because the queryPlanner and
		 * sqlBuilder lines pass it on. Reversing these two statements would hand those factories a
		 * null module.
		 */
		private BasicSpiProvider(RuntimeComponentModule componentMod, RuntimeModule2 coreMod) {
			this.adaptersModule = new com.e1c.g5rt.ans.core.database.internal.adapters.g5.G5AdaptersModule();
			initialize(componentMod, coreMod);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void initialize(final RuntimeComponentModule componentMod, final RuntimeModule2 coreMod) {
			this.connectionSource = DoubleCheck.provider(EspiFactory.create(coreMod));
			// Left unwrapped; the next line memoizes it. Every later consumer takes
			// settingsStorage, not this field.
			this.settingsRepository = com.e1c.g5rt.ans.core.settings.internal.SettingsRepositoryFactory.create(RuntimeComponent.this.settingsProvider, this.connectionSource);
			this.settingsStorage = DoubleCheck.provider((Provider) this.settingsRepository);
			this.databaseInfo = DoubleCheck.provider((Provider) com.e1c.g5rt.ans.core.database.internal.ProductVersionProviderFactory.create());
			this.httpClient = DoubleCheck.provider(HttpClientFactory.create(componentMod));
			this.httpDataService = com.e1c.g5rt.ans.core.database.internal.adapters.platform.HttpDataServiceFactory.create(this.httpClient);
			this.responseFactory = DoubleCheck.provider((Provider) this.httpDataService);
			// Joins this subcomponent's connection source with the root QueryExecutor. The
			// memoized linkRepository on the next line is the one that object storage receives.
			this.treeSqlLinkRepository = com.e1c.g5rt.ans.core.storage.treesql.TreeSqlLinkRepositoryFactory.create(this.connectionSource, RuntimeComponent.this.databaseProvider);
			this.linkRepository = DoubleCheck.provider((Provider) this.treeSqlLinkRepository);
			this.principal = DoubleCheck.provider(PrincipalFactory2.create(componentMod));
			this.authSessionStore = com.e1c.g5rt.ans.core.auth.internal.AuthSessionStore_Factory.create(this.principal);
			this.authManager = DoubleCheck.provider((Provider) this.authSessionStore);
			// Object storage depends on both subcomponent-level providers (connection, link
			// repository, auth manager) and root-level ones (ObjectLookup, QueryExecutor). It is
			// therefore rebuilt per subcomponent while its root collaborators are shared.
			this.treeSqlObjectStorage = com.e1c.g5rt.ans.core.storage.treesql.ServiceFactory.create(this.connectionSource, this.linkRepository, RuntimeComponent.this.runtimeProvider, this.authManager, RuntimeComponent.this.databaseProvider);
			this.storage = DoubleCheck.provider((Provider) this.treeSqlObjectStorage);
			// FilterBuilderFactory is obtained with getInstance() and not create(), and it is
			// memoized here once per subcomponent.
			this.selectorFactory = DoubleCheck.provider((Provider) com.e1c.g5rt.ans.core.storage.treesql.filter.FilterBuilderFactory.getInstance());
			this.folderService = DoubleCheck.provider((Provider) com.e1c.g5rt.ans.core.folders.internal.FolderServiceImpl_Factory.create());
			// Bootstrap user storage needs storage, selectorFactory and folderService, so all
			// three must already be assigned. These three appear again across the migration, blob
			// and handler lines below.
			this.bootstrapUserStorage = com.e1c.g5rt.ans.core.bootstrap.internal.BootstrapUserStorageFactory.create(this.storage, this.selectorFactory, this.folderService);
			this.bootstrapService = DoubleCheck.provider((Provider) this.bootstrapUserStorage);
			this.externalUserClient = com.e1c.g5rt.ans.core.auth.internal.ExternalUserClientFactory.create(this.responseFactory);
			this.externalUserProvider = DoubleCheck.provider((Provider) this.externalUserClient);
			this.runtimeInfo = DoubleCheck.provider(RuntimeInfoFactory.create(componentMod));
			// Takes eight providers: settings, product version, HTTP response factory, bootstrap
			// service, external users, principal, auth manager and runtime info. The memoized
			// allowedUsersService built from it is passed to most handlers below.
			this.authService = com.e1c.g5rt.ans.core.auth.internal.AuthServiceFactory.create(this.settingsStorage, this.databaseInfo, this.responseFactory, this.bootstrapService, this.externalUserProvider, this.principal, this.authManager, this.runtimeInfo);
			this.allowedUsersService = DoubleCheck.provider((Provider) this.authService);
			// The query planner from the adapters module is memoized per subcomponent. It feeds
			// both sqlBuilder and the dispatcher.
			this.queryPlanner = DoubleCheck.provider(com.e1c.g5rt.ans.core.database.internal.adapters.g5.ProvideAdaptersFactory.create(this.adaptersModule));
			this.dataContext = DoubleCheck.provider(DataLayerFactory.create(coreMod));
			this.entityRuntime = DoubleCheck.provider(EntityManagerFactory.create(coreMod));
			this.dataLayerListeners = DoubleCheck.provider(DatalayerListenersFactory.create(coreMod));
			this.staticDocsHandler = DoubleCheck.provider((Provider) com.e1c.g5rt.ans.core.runtime.http.StaticDocsHandlerFactory.create());
			this.uiLogHandler = com.e1c.g5rt.ans.core.runtime.http.UiLogHandlerFactory.create(this.authManager);
			this.uiLogHandlerProvider = DoubleCheck.provider((Provider) this.uiLogHandler);
			this.authHttpHandler = com.e1c.g5rt.ans.core.auth.http.AuthHttpHandler_Factory.create(this.allowedUsersService);
			this.authHttpHandlerProvider = DoubleCheck.provider((Provider) this.authHttpHandler);
			// The blob store comes from the core module. It is shared here by the blob service,
			// system data migration and storage request handler.
			this.blobStore = DoubleCheck.provider(BlobStorageFactory.create(coreMod));
			this.blobServiceImpl = com.e1c.g5rt.ans.core.blobStorage.internal.BlobServiceImplFactory.create(this.storage, this.selectorFactory, this.blobStore);
			this.blobUrlService = DoubleCheck.provider((Provider) this.blobServiceImpl);
			this.blobHttpHandler = com.e1c.g5rt.ans.core.blobStorage.http.BlobHttpHandlerFactory.create(this.authManager, this.blobUrlService);
			this.blobHttpHandlerProvider = DoubleCheck.provider((Provider) this.blobHttpHandler);
			this.dashboardRecordStore = com.e1c.g5rt.ans.core.storage.treesql.migration.DashboardRecordStoreFactory.create(this.storage, this.selectorFactory);
			this.migrationObjectQuery = DoubleCheck.provider((Provider) this.dashboardRecordStore);
			this.linkMigration = com.e1c.g5rt.ans.core.storage.treesql.migration.LinkMigrationFactory.create(this.storage, this.connectionSource, this.migrationObjectQuery);
			this.treeSqlMigration = DoubleCheck.provider((Provider) this.linkMigration);
			this.storageObjectMigrator = com.e1c.g5rt.ans.core.storage.treesql.migration.StorageObjectMigratorFactory.create(this.storage, this.selectorFactory);
			this.objectMigrator = DoubleCheck.provider((Provider) this.storageObjectMigrator);
			// AppEngineRuntime comes from ApiFactory over RuntimeComponentModule. Of all the
			// dependencies of SystemDataMigration, it is the only one taken from this module.
			this.appEngineRuntime = DoubleCheck.provider(ApiFactory.create(componentMod));
			this.systemDataMigration = com.e1c.g5rt.ans.core.storage.treesql.migration.MigrationServiceFactory.create(this.settingsStorage, this.storage, this.selectorFactory,
					RuntimeComponent.this.runtimeProvider, this.migrationObjectQuery, this.treeSqlMigration, this.objectMigrator, this.folderService, this.appEngineRuntime,
					this.blobStore);
			this.analyticsCommandServices = DoubleCheck.provider((Provider) this.systemDataMigration);
			this.jobScheduler = DoubleCheck.provider(JobSchedulerFactory.create(componentMod));
			// The same pult wiring appears in BackgroundJobSpiProvider. Each subcomponent gets its
			// own PultClient, while the header builder and stats sender are root-scoped and
			// shared.
			this.pultClient = com.e1c.g5rt.ans.core.pult.internal.PultFactory.create(this.settingsStorage, RuntimeComponent.this.pultProvider,
					this.httpClient,
					this.databaseInfo, this.jobScheduler, RuntimeComponent.this.pultCommandProvider);
			this.pultClientProvider = DoubleCheck.provider((Provider) this.pultClient);
			this.bootstrapModelBuilder = com.e1c.g5rt.ans.core.bootstrap.internal.BootstrapModelBuilderFactory.create(this.authManager, this.settingsStorage, this.analyticsCommandServices, this.pultClientProvider,
					this.folderService, this.allowedUsersService);
			this.bootstrapModelProvider = DoubleCheck.provider((Provider) this.bootstrapModelBuilder);
			this.bootstrapHttpHandler = com.e1c.g5rt.ans.core.bootstrap.http.BootstrapHttpHandlerFactory.create(this.bootstrapModelProvider, this.authManager);
			this.bootstrapHttpHandlerProvider = DoubleCheck.provider((Provider) this.bootstrapHttpHandler);
			this.applicationId = DoubleCheck.provider(ApplicationIdFactory.create(componentMod));
			this.backgroundJobService = DoubleCheck.provider(BackgroundJobServiceFactory.create(componentMod));
			this.treeSqlExecutor = DoubleCheck.provider(TreeSqlExecutorFactory.create(coreMod));
			this.tempTablesManager = DoubleCheck.provider(TempTablesManagerFactory.create(coreMod));
			// The SQL builder needs the adapters module, the query planner, the TreeSQL executor
			// and the temp-tables manager. All four must be assigned before this line.
			this.sqlBuilder = DoubleCheck.provider(com.e1c.g5rt.ans.core.database.internal.adapters.g5.ProvideQueriesFactory.create(this.adaptersModule, this.queryPlanner, this.treeSqlExecutor, this.tempTablesManager));
			// Uses three root providers (QueryExecutor, JobService and BackgroundJobHandler)
			// alongside seven subcomponent providers. The unwrapped factory is wrapped twice
			// below.
			this.databaseHttpHandler = com.e1c.g5rt.ans.core.database.http.DatabaseHttpHandlerFactory.create(this.applicationId, this.backgroundJobService, this.settingsStorage,
					RuntimeComponent.this.databaseProvider, RuntimeComponent.this.databaseQueryProvider,
					RuntimeComponent.this.databaseFactoryProvider, this.allowedUsersService, this.responseFactory, this.sqlBuilder, this.authManager);
			this.databaseHandlerProvider = DoubleCheck.provider((Provider) this.databaseHttpHandler);
			this.databaseRuntimeHandlerProvider = DoubleCheck.provider((Provider) this.databaseHttpHandler);
			this.containerInfoProvider = DoubleCheck.provider(ContainerInfoFactory.create(componentMod));
			// The database versions provider pulls container info from RuntimeComponentModule. Its
			// memoized ConnectionFactory form, databaseVersions, is shared by the version handler
			// and the open-object data handler.
			this.databaseVersionsProvider = DatabaseVersionsProviderFactory.create(this.settingsStorage, this.responseFactory,
					this.allowedUsersService, this.databaseInfo, this.containerInfoProvider);
			this.databaseVersions = DoubleCheck.provider((Provider) this.databaseVersionsProvider);
			this.versionHttpHandler = com.e1c.g5rt.ans.core.database.http.VersionHttpHandlerFactory.create(this.databaseVersions);
			this.versionHttpHandlerProvider = DoubleCheck.provider((Provider) this.versionHttpHandler);
			this.openObjectDataHandler = com.e1c.g5rt.ans.core.database.http.OpenObjectDataHandlerFactory.create(this.settingsStorage, this.responseFactory,
					this.allowedUsersService, this.databaseVersions);
			this.openObjectDataHandlerProvider = DoubleCheck.provider((Provider) this.openObjectDataHandler);
			// The garbage collector reads the same connection source and storage as everything
			// else in this subcomponent. Its memoized VersionHolder form is the only way it is
			// passed on.
			this.treeSqlGarbageCollector = com.e1c.g5rt.ans.core.storage.treesql.gc.TreeSqlGarbageCollectorFactory.create(this.connectionSource, this.storage);
			this.versionHolder = DoubleCheck.provider((Provider) this.treeSqlGarbageCollector);
			this.gcRequestHandler = com.e1c.g5rt.ans.core.storage.http.GcRequestHandlerFactory.create(this.versionHolder);
			this.gcRequestHandlerProvider = DoubleCheck.provider((Provider) this.gcRequestHandler);
			this.ownerNameStorage = com.e1c.g5rt.ans.core.auth.internal.OwnerNameStorageFactory.create(this.storage, this.bootstrapService);
			this.storageProvider = DoubleCheck.provider((Provider) this.ownerNameStorage);
			this.rightsHttpHandler = com.e1c.g5rt.ans.core.storage.http.RightsHttpHandlerFactory.create(this.storageProvider);
			this.rightsHttpHandlerProvider = DoubleCheck.provider((Provider) this.rightsHttpHandler);
			this.storageRequestHandler = com.e1c.g5rt.ans.core.storage.http.StorageRequestHandlerFactory.create(this.storageProvider, this.selectorFactory, this.authManager, this.blobStore);
			this.storageRequestHandlerProvider = DoubleCheck.provider((Provider) this.storageRequestHandler);
			this.pultHttpHandler = com.e1c.g5rt.ans.core.pult.http.PultHttpHandlerFactory.create(this.pultClientProvider);
			this.pultHttpHandlerProvider = DoubleCheck.provider((Provider) this.pultHttpHandler);
			this.tileServerImpl = com.e1c.g5rt.ans.core.tileServer.internal.TileServerImplFactory.create(this.httpClient, this.storageProvider, this.selectorFactory);
			this.tileServer = DoubleCheck.provider((Provider) this.tileServerImpl);
			this.tileServerHttpHandler = com.e1c.g5rt.ans.core.tileServer.http.TileServerHttpHandlerFactory.create(this.storageProvider, this.selectorFactory, this.authManager, this.tileServer);
			this.tileServerHttpHandlerProvider = DoubleCheck.provider((Provider) this.tileServerHttpHandler);
			// The builder's arguments state fourteen individual providers and zero collection
			// providers, matching the addProvider calls below. Adding or removing a handler means
			// changing both the call list and the first count.
			this.httpHandlers = (Provider) SetFactory
					.builder(14, 0)
					.addProvider(this.staticDocsHandler)
					.addProvider(this.uiLogHandlerProvider)
					.addProvider(this.authHttpHandlerProvider)
					.addProvider(this.blobHttpHandlerProvider)
					.addProvider(this.bootstrapHttpHandlerProvider)
					.addProvider(this.databaseHandlerProvider)
					.addProvider(this.databaseRuntimeHandlerProvider)
					.addProvider(this.versionHttpHandlerProvider)
					.addProvider(this.openObjectDataHandlerProvider)
					.addProvider(this.gcRequestHandlerProvider)
					.addProvider(this.rightsHttpHandlerProvider)
					.addProvider(this.storageRequestHandlerProvider)
					.addProvider(this.pultHttpHandlerProvider)
					.addProvider(this.tileServerHttpHandlerProvider)
					.build();
			// The scheduler uses the module-provided JobScheduler, the shared VersionHolder and
			// the product version info. Its wrapper is the requestScopedStorage field.
			this.gcScheduler = com.e1c.g5rt.ans.core.storage.treesql.gc.GarbageCollectionSchedulerFactory.create(this.jobScheduler, this.versionHolder, this.databaseInfo);
			this.requestScopedStorage = DoubleCheck.provider((Provider) this.gcScheduler);
			// The dispatcher receives the handler set provider, not a fixed set. It also receives
			// auth, the root QueryExecutor, settings, the query planner, the data layer context,
			// entity runtime, data layer listeners, storage and the selector factory.
			this.httpRequestDispatcher = com.e1c.g5rt.ans.core.runtime.http.HttpRequestDispatcherFactory
					.create(this.allowedUsersService, this.authManager, RuntimeComponent.this.databaseProvider, this.settingsStorage, this.queryPlanner, this.dataContext, this.entityRuntime,
							this.dataLayerListeners,
							this.storage, this.selectorFactory, this.httpHandlers, this.requestScopedStorage);
			this.analyticsService = DoubleCheck.provider((Provider) this.httpRequestDispatcher);
			this.imageMigrator = com.e1c.g5rt.ans.core.storage.treesql.migration.ImageMigratorFactory.create(this.blobUrlService);
			this.imageMigration = DoubleCheck.provider((Provider) this.imageMigrator);
			// Unlike the dispatcher, the objects handler uses storageProvider (the
			// OwnerNameStorage-backed Storage). It also uses objectMigrator and imageMigration for
			// migrating objects.
			this.objectsHttpHandler = com.e1c.g5rt.ans.core.runtime.http.ObjectsHttpHandlerFactory.create(this.allowedUsersService, this.authManager, this.bootstrapService, this.storageProvider,
					this.selectorFactory,
					this.objectMigrator, this.settingsStorage, RuntimeComponent.this.databaseProvider, this.imageMigration);
			this.objectsHttpHandlerProvider = DoubleCheck.provider((Provider) this.objectsHttpHandler);
			this.garbageCollectHandler = com.e1c.g5rt.ans.core.runtime.http.GarbageCollectHandlerFactory.create(this.allowedUsersService, this.authManager, this.versionHolder);
			this.garbageCollectHandlerProvider = DoubleCheck.provider((Provider) this.garbageCollectHandler);
			this.deleteUndoHandler = com.e1c.g5rt.ans.core.runtime.http.DeleteUndoHandlerFactory.create(this.allowedUsersService, this.authManager, this.storage, this.migrationObjectQuery,
					this.versionHolder);
			this.deleteUndoHandlerProvider = DoubleCheck.provider((Provider) this.deleteUndoHandler);
			// The blob request handler comes from ApiHandlerFactory. It needs only allowed users,
			// auth and the blob URL service.
			this.blobRequestHandler = com.e1c.g5rt.ans.core.runtime.http.ApiHandlerFactory.create(this.allowedUsersService, this.authManager, this.blobUrlService);
			this.blobRequestHandlerProvider = DoubleCheck.provider((Provider) this.blobRequestHandler);
			this.settingsUrlHandler = com.e1c.g5rt.ans.core.runtime.http.SettingsUrlHandlerFactory.create(this.allowedUsersService, this.authManager, this.settingsStorage);
			this.settingsUrlHandlerProvider = DoubleCheck.provider((Provider) this.settingsUrlHandler);
			// The version handler is one of the few API handlers without auth dependencies. It
			// reads only product version info and the object migrator.
			this.versionHandler = com.e1c.g5rt.ans.core.runtime.http.VersionHandlerFactory.create(this.databaseInfo, this.objectMigrator);
			this.versionHandlerProvider = DoubleCheck.provider((Provider) this.versionHandler);
			this.authRequestHandler = com.e1c.g5rt.ans.core.runtime.http.AuthRequestHandlerFactory.create(this.allowedUsersService, this.settingsStorage);
			this.authRequestHandlerProvider = DoubleCheck.provider((Provider) this.authRequestHandler);
		}

		@Override
		public Set<com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService> provideSysHandlers() {
			return ImmutableSet.<com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService> of(this.analyticsService.get());
		}

		@Override
		public Set<com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService> provideApiHandlers() {
			return ImmutableSet.of(this.objectsHttpHandlerProvider.get(), this.garbageCollectHandlerProvider.get(), this.deleteUndoHandlerProvider.get(), this.blobRequestHandlerProvider.get(),
					this.settingsUrlHandlerProvider.get(), this.versionHandlerProvider.get(), this.authRequestHandlerProvider.get());
		}
	}

	/**
	 * The smallest subcomponent. It builds its own connection source and settings repository over
	 * the root settings store, then a SettingsService that also uses the root ObjectLookup.
	 */
	private final class SettingsSpiProvider implements ServiceSubcomponent {

		private Provider<com.e1c.g5rt.appengine.ans.espi.ConnectionSource> connectionSource;

		private Provider<com.e1c.g5rt.ans.core.settings.internal.SettingsRepository> settingsRepository;

		private Provider<com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage> settingsStorage;

		private Provider<com.e1c.g5rt.ans.core.settings.internal.SettingsService> settingsService;

		/**
		 * A memoized wrapper over settingsService. It is the field provideService reads, so
		 * repeated calls on one subcomponent return one SettingsService.
		 */
		private Provider<com.e1c.g5rt.ans.core.settings.internal.SettingsService> analyticsRequestServices;

		private SettingsSpiProvider(RuntimeModule2 coreMod) {
			initialize(coreMod);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void initialize(final RuntimeModule2 coreMod) {
			this.connectionSource = DoubleCheck.provider(EspiFactory.create(coreMod));
			this.settingsRepository = com.e1c.g5rt.ans.core.settings.internal.SettingsRepositoryFactory.create(RuntimeComponent.this.settingsProvider, this.connectionSource);
			this.settingsStorage = DoubleCheck.provider((Provider) this.settingsRepository);
			this.settingsService = com.e1c.g5rt.ans.core.settings.internal.SettingsServiceFactory.create(this.settingsStorage, RuntimeComponent.this.runtimeProvider);
			this.analyticsRequestServices = DoubleCheck.provider((Provider) this.settingsService);
		}

		@Override
		public com.e1c.g5rt.ans.core.settings.internal.SettingsService provideService() {
			return this.analyticsRequestServices.get();
		}
	}

	/**
	 * Assembles a JobServiceLocator from two sets of BackgroundJobProviders and a runtime context.
	 * The first set holds only this subcomponent's garbage-collection scheduler; the second holds
	 * the three root-scoped providers. The storage, auth and pult objects that the scheduler and
	 * context need are rebuilt here and not taken from BasicSpiProvider.
	 */
	private final class BackgroundJobSpiProvider implements BackgroundJobSubcomponent {

		private Provider<com.e1c.g5rt.appengine.ans.runtime.api.JobScheduler> jobScheduler;

		private Provider<com.e1c.g5rt.appengine.ans.espi.ConnectionSource> connectionSource;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.TreeSqlLinkRepository> treeSqlLinkRepository;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.LinkRepository> linkRepository;

		private Provider<IPrincipal> principal;

		private Provider<com.e1c.g5rt.ans.core.auth.internal.AuthSessionStore> authSessionStore;

		private Provider<com.e1c.g5rt.ans.core.auth.api.AuthManager> authManager;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.TreeSqlObjectStorage> treeSqlObjectStorage;

		private Provider<com.e1c.g5rt.ans.core.storage.api.Storage> storage;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.gc.TreeSqlGarbageCollector> treeSqlGarbageCollector;

		private Provider<com.e1c.g5rt.ans.core.storage.api.VersionHolder> versionHolder;

		private Provider<com.e1c.g5rt.ans.core.database.api.DatabaseInfo> databaseInfo;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.gc.GarbageCollectionScheduler> gcScheduler;

		private Provider<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider> backgroundJobProvider;

		private Provider<Set<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider>> singleBackgroundJobProviders;

		private Provider<Set<com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider>> backgroundJobProviders;

		private Provider<com.e1c.g5rt.ans.core.settings.internal.SettingsRepository> settingsRepository;

		private Provider<com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage> settingsStorage;

		private Provider<IHttpClient> httpClient;

		private Provider<com.e1c.g5rt.ans.core.pult.internal.PultClient> pultClient;

		private Provider<com.e1c.g5rt.ans.core.pult.api.PultClient> pultClientProvider;

		private Provider<ITreeSqlExecutor> treeSqlExecutor;

		private Provider<com.e1c.g5rt.ans.core.runtime.internal.RuntimeContextImpl> runtimeContextImpl;

		private Provider<com.e1c.g5rt.ans.core.runtime.api.RuntimeContext> runtimeContextProvider;

		private Provider<com.e1c.g5rt.ans.core.runtime.spi.JobServiceLocator> jobServiceLocator;

		private BackgroundJobSpiProvider(RuntimeComponentModule componentMod, RuntimeModule2 coreMod) {
			initialize(componentMod, coreMod);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void initialize(final RuntimeComponentModule componentMod, final RuntimeModule2 coreMod) {
			// The job scheduler is assigned first because the garbage-collection scheduler and
			// PultClient below both capture it.
			this.jobScheduler = DoubleCheck.provider(JobSchedulerFactory.create(componentMod));
			this.connectionSource = DoubleCheck.provider(EspiFactory.create(coreMod));
			this.treeSqlLinkRepository = com.e1c.g5rt.ans.core.storage.treesql.TreeSqlLinkRepositoryFactory.create(this.connectionSource, RuntimeComponent.this.databaseProvider);
			this.linkRepository = DoubleCheck.provider((Provider) this.treeSqlLinkRepository);
			// The principal comes from PrincipalFactory2 here. StorageSpiProvider takes it
			// from PrincipalFactory and RuntimeModule instead.
			this.principal = DoubleCheck.provider(PrincipalFactory2.create(componentMod));
			this.authSessionStore = com.e1c.g5rt.ans.core.auth.internal.AuthSessionStore_Factory.create(this.principal);
			this.authManager = DoubleCheck.provider((Provider) this.authSessionStore);
			this.treeSqlObjectStorage = com.e1c.g5rt.ans.core.storage.treesql.ServiceFactory.create(this.connectionSource, this.linkRepository, RuntimeComponent.this.runtimeProvider, this.authManager, RuntimeComponent.this.databaseProvider);
			this.storage = DoubleCheck.provider((Provider) this.treeSqlObjectStorage);
			this.treeSqlGarbageCollector = com.e1c.g5rt.ans.core.storage.treesql.gc.TreeSqlGarbageCollectorFactory.create(this.connectionSource, this.storage);
			this.versionHolder = DoubleCheck.provider((Provider) this.treeSqlGarbageCollector);
			this.databaseInfo = DoubleCheck.provider((Provider) com.e1c.g5rt.ans.core.database.internal.ProductVersionProviderFactory.create());
			this.gcScheduler = com.e1c.g5rt.ans.core.storage.treesql.gc.GarbageCollectionSchedulerFactory.create(this.jobScheduler, this.versionHolder, this.databaseInfo);
			this.backgroundJobProvider = DoubleCheck.provider((Provider) this.gcScheduler);
			// A one-element set whose only member is this subcomponent's memoized scheduler. It is
			// rebuilt on each get(), always with the same element.
			this.singleBackgroundJobProviders = (Provider) SetFactory.builder(1, 0).addProvider(this.backgroundJobProvider).build();
			// Reads three root providers through RuntimeComponent.this. Every background-job
			// subcomponent of one root therefore sees the same three instances, while its
			// scheduler set differs.
			this.backgroundJobProviders = (Provider) SetFactory.builder(3, 0)
					.addProvider(RuntimeComponent.this.databaseBackgroundProvider)
					.addProvider(RuntimeComponent.this.databaseCacheProvider)
					.addProvider(RuntimeComponent.this.pultCacheProvider)
					.build();
			this.settingsRepository = com.e1c.g5rt.ans.core.settings.internal.SettingsRepositoryFactory.create(RuntimeComponent.this.settingsProvider, this.connectionSource);
			this.settingsStorage = DoubleCheck.provider((Provider) this.settingsRepository);
			this.httpClient = DoubleCheck.provider(HttpClientFactory.create(componentMod));
			this.pultClient = com.e1c.g5rt.ans.core.pult.internal.PultFactory.create(this.settingsStorage, RuntimeComponent.this.pultProvider,
					this.httpClient,
					this.databaseInfo, this.jobScheduler, RuntimeComponent.this.pultCommandProvider);
			this.pultClientProvider = DoubleCheck.provider((Provider) this.pultClient);
			this.treeSqlExecutor = DoubleCheck.provider(TreeSqlExecutorFactory.create(coreMod));
			// The runtime context combines this subcomponent's PultClient with the TreeSQL
			// executor from the core module.
			this.runtimeContextImpl = com.e1c.g5rt.ans.core.runtime.internal.RuntimeContextImplFactory.create(this.pultClientProvider, this.treeSqlExecutor);
			this.runtimeContextProvider = DoubleCheck.provider((Provider) this.runtimeContextImpl);
			// The locator is memoized. Its three inputs are all assigned above, so this must stay
			// the last statement.
			this.jobServiceLocator = DoubleCheck.provider(com.e1c.g5rt.ans.core.runtime.spi.JobServiceLocatorFactory.create(this.singleBackgroundJobProviders, this.backgroundJobProviders,
					this.runtimeContextProvider));
		}

		@Override
		public com.e1c.g5rt.appengine.core.backgroundjob.spi.BackgroundJobProvider provideBackgroundJob() {
			return this.jobServiceLocator.get();
		}
	}

	/**
	 * Builds storage, migrations and blob-usage lookup for callers that supply a RuntimeModule.
	 * Its principal and AppEngineRuntime come from that module, while the connection source and
	 * blob store come from the core module.
	 */
	private final class StorageSpiProvider implements SpiSubcomponent {

		private Provider<com.e1c.g5rt.appengine.ans.espi.ConnectionSource> connectionSource;

		private Provider<com.e1c.g5rt.ans.core.settings.internal.SettingsRepository> settingsRepository;

		private Provider<com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage> settingsStorage;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.TreeSqlLinkRepository> treeSqlLinkRepository;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.LinkRepository> linkRepository;

		private Provider<IPrincipal> principal;

		private Provider<com.e1c.g5rt.ans.core.auth.internal.AuthSessionStore> authSessionStore;

		private Provider<com.e1c.g5rt.ans.core.auth.api.AuthManager> authManager;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.TreeSqlObjectStorage> treeSqlObjectStorage;

		private Provider<com.e1c.g5rt.ans.core.storage.api.Storage> storage;

		private Provider<com.e1c.g5rt.ans.core.storage.api.SelectorFactory> selectorFactory;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.migration.DashboardRecordStore> dashboardRecordStore;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.migration.MigrationObjectQuery> migrationObjectQuery;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.migration.LinkMigration> linkMigration;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.migration.TreeSqlMigration> treeSqlMigration;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.migration.StorageObjectMigrator> storageObjectMigrator;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectMigrator> objectMigrator;

		private Provider<com.e1c.g5rt.ans.core.folders.api.FolderService> folderService;

		private Provider<com.e1c.g5rt.appengine.ans.runtime.api.AppEngineRuntime> appEngineRuntime;

		private Provider<com.e1c.g5rt.ans.core.blobStorage.api.BlobStore> blobStore;

		private Provider<com.e1c.g5rt.ans.core.storage.treesql.migration.SystemDataMigration> systemDataMigration;

		private Provider<com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsCommandServices> analyticsCommandServices;

		private Provider<com.e1c.g5rt.ans.core.blobStorage.internal.UsedBlobIdsProvider> usedBlobIdsProvider;

		private StorageSpiProvider(RuntimeModule2 coreMod, RuntimeModule mod) {
			initialize(coreMod, mod);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void initialize(final RuntimeModule2 coreMod, final RuntimeModule mod) {
			this.connectionSource = DoubleCheck.provider(EspiFactory.create(coreMod));
			this.settingsRepository = com.e1c.g5rt.ans.core.settings.internal.SettingsRepositoryFactory.create(RuntimeComponent.this.settingsProvider, this.connectionSource);
			this.settingsStorage = DoubleCheck.provider((Provider) this.settingsRepository);
			this.treeSqlLinkRepository = com.e1c.g5rt.ans.core.storage.treesql.TreeSqlLinkRepositoryFactory.create(this.connectionSource, RuntimeComponent.this.databaseProvider);
			this.linkRepository = DoubleCheck.provider((Provider) this.treeSqlLinkRepository);
			// PrincipalFactory over RuntimeModule supplies the principal here. The auth manager,
			// and through it object storage, depend on that choice.
			this.principal = DoubleCheck.provider(com.e1c.g5rt.ans.core.runtime.component.PrincipalFactory.create(mod));
			this.authSessionStore = com.e1c.g5rt.ans.core.auth.internal.AuthSessionStore_Factory.create(this.principal);
			this.authManager = DoubleCheck.provider((Provider) this.authSessionStore);
			this.treeSqlObjectStorage = com.e1c.g5rt.ans.core.storage.treesql.ServiceFactory.create(this.connectionSource, this.linkRepository, RuntimeComponent.this.runtimeProvider, this.authManager, RuntimeComponent.this.databaseProvider);
			this.storage = DoubleCheck.provider((Provider) this.treeSqlObjectStorage);
			// A separate selector factory is memoized here. Nothing is shared with the
			// selectorFactory of other subcomponents except through the factory's own
			// getInstance().
			this.selectorFactory = DoubleCheck.provider((Provider) com.e1c.g5rt.ans.core.storage.treesql.filter.FilterBuilderFactory.getInstance());
			this.dashboardRecordStore = com.e1c.g5rt.ans.core.storage.treesql.migration.DashboardRecordStoreFactory.create(this.storage, this.selectorFactory);
			this.migrationObjectQuery = DoubleCheck.provider((Provider) this.dashboardRecordStore);
			this.linkMigration = com.e1c.g5rt.ans.core.storage.treesql.migration.LinkMigrationFactory.create(this.storage, this.connectionSource, this.migrationObjectQuery);
			this.treeSqlMigration = DoubleCheck.provider((Provider) this.linkMigration);
			this.storageObjectMigrator = com.e1c.g5rt.ans.core.storage.treesql.migration.StorageObjectMigratorFactory.create(this.storage, this.selectorFactory);
			this.objectMigrator = DoubleCheck.provider((Provider) this.storageObjectMigrator);
			this.folderService = DoubleCheck.provider((Provider) com.e1c.g5rt.ans.core.folders.internal.FolderServiceImpl_Factory.create());
			this.appEngineRuntime = DoubleCheck.provider(com.e1c.g5rt.ans.core.runtime.component.RuntimeServiceFactory.create(mod));
			this.blobStore = DoubleCheck.provider(BlobStorageFactory.create(coreMod));
			// Same dependency list as in BasicSpiProvider. Here appEngineRuntime comes from
			// RuntimeServiceFactory over RuntimeModule.
			this.systemDataMigration = com.e1c.g5rt.ans.core.storage.treesql.migration.MigrationServiceFactory.create(this.settingsStorage, this.storage, this.selectorFactory,
					RuntimeComponent.this.runtimeProvider, this.migrationObjectQuery, this.treeSqlMigration, this.objectMigrator, this.folderService, this.appEngineRuntime, this.blobStore);
			this.analyticsCommandServices = DoubleCheck.provider((Provider) this.systemDataMigration);
			// The used-blob-ids lookup reads this subcomponent's connection source and storage. It
			// is memoized, so provideInfoServices returns one instance per subcomponent.
			this.usedBlobIdsProvider = DoubleCheck.provider(com.e1c.g5rt.ans.core.blobStorage.internal.UsedBlobIdsProviderFactory.create(this.connectionSource, this.storage));
		}

		@Override
		public com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsCommandServices provideCommandServices() {
			return this.analyticsCommandServices.get();
		}

		@Override
		public com.e1c.g5rt.ans.core.blobStorage.internal.UsedBlobIdsProvider provideInfoServices() {
			return this.usedBlobIdsProvider.get();
		}
	}
}

/*
 * Runs an ordered list of data migration steps against the object storage and records progress as
 * a decimal data version in the connection settings. The constructor fixes the step order;
 * runAllMigrations holds a write lock, suspends rights, version and validation checks, and runs
 * each step whose 1-based position is above the stored version, writing the new version after each
 * step. getDataStatus and reinitialize decide what a blank stored version means, and both may
 * write the version themselves. Most steps load objects of one kind, rewrite their JSON "data"
 * property as nested maps and save them back, or hand a format change to the object migrator.
 * migratePictures moves inline images into the blob store, and the EntityUpdater actions that fill
 * in blob ids run only after the blobs are stored.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.rt.http.errors.BadRequestException;
import com.e1c.g5rt.ans.core.common.types.blob.Blob;
import com.e1c.g5rt.ans.core.common.types.colorScheme.ColorSchemeData;
import com.e1c.g5rt.ans.core.folders.api.FolderData;
import com.e1c.g5rt.ans.core.storage.treesql.Right;
import com.e1c.g5rt.ans.core.storage.treesql.migration.systemColorSchemes.SystemDefaultColorScheme;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsDataStatus;
import com.e1c.g5rt.utils.crypto.Sha256Signature;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Instant;

import com.e1c.g5rt.ans.core.blobStorage.api.BlobData;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobDescriptor;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobStore;
import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry;
import com.e1c.g5rt.ans.core.folders.api.FolderService;
import com.e1c.g5rt.ans.core.runtime.api.ObjectLookup;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.storage.api.FieldFilter;
import com.e1c.g5rt.ans.core.storage.api.ObjectSelector;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.StorageException;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.treesql.AccessType;
import com.e1c.g5rt.ans.core.storage.treesql.Callback;
import com.e1c.g5rt.ans.core.storage.treesql.Role;
import com.e1c.g5rt.ans.core.storage.treesql.migration.systemMaps.SystemMapBlobMigrator;
import com.e1c.g5rt.ans.core.storage.treesql.migration.systemMaps.SystemMapMigrator;
import com.e1c.g5rt.ans.core.storage.treesql.migration.systemMaps.SystemWorldMap;
import com.e1c.g5rt.ans.core.utils.DataUtils;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.appengine.ans.runtime.api.AppEngineRuntime;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsCommandServices;

/**
 * Операция миграции базы данных
 */
public class SystemDataMigration implements AnalyticsCommandServices {

	/**
	 * Object store that every step reads from and writes to; it also supplies the suspend scopes
	 * used around saves.
	 */
	private final Storage                  storage;
	private final SelectorFactory          queryFactory;
	/**
	 * Holds the stored data version and schema properties such as "last_changed" and "user".
	 */
	private final ConnectionSettingsStorage settings;
	/**
	 * Loads objects by kind or type and runs per-object callbacks over their parsed data.
	 */
	private final MigrationObjectQuery      entityStore;
	/**
	 * Converts one object's data from one format number to the next, e.g. charts 1 to 2.
	 */
	private final ObjectMigrator           dataMigrator;
	private final FolderService            folderService;
	private final AppEngineRuntime          runtimeContext;
	private final BlobStore                blobStorage;

	private final static Logger       logger = LoggerFactory.getLogger(SystemDataMigration.class);
	/**
	 * Provides the write lock that runAllMigrations holds for the whole run.
	 */
	private final ObjectLookup               runtimeLocks;
	/**
	 * Key of the lock taken in runAllMigrations.
	 */
	private static final UUID   migrationLockId = UUID
			.fromString("4A255102-776D-4F71-97D4-44FC64C73021");
	private static final UUID   fixedUuid = UUID.fromString("db67e43f-e9b9-49a2-bb45-83cb7cdd41b5");
	/**
	 * Version used when the stored one is blank, and written for a non-empty store that has none,
	 * so that all steps run.
	 */
	private static final int    defaultVersion = 0;
	/**
	 * Ordered steps; the step at index i brings the data to version i + 1, so a stored version of
	 * n means the first n steps are done.
	 */
	private final        List<Callback> migrations;

	/**
	 * Конструктор.
	 * @param settings      Хранилище настроек
	 * @param storage       Хранилище объектов
	 * @param queryFactory  Фабрика запросов
	 * @param entityStore   Сервис работы с системными объектами БД
	 * @param dataMigrator  Сервис миграции данных
	 */
	@Inject
	public SystemDataMigration(ConnectionSettingsStorage settings,
			@Named("BaseStorage") Storage storage,
			SelectorFactory queryFactory,
			ObjectLookup runtimeLocks,
			MigrationObjectQuery entityStore,
			TreeSqlMigration treeSql,
			ObjectMigrator dataMigrator,
			FolderService folderService,
			AppEngineRuntime runtimeContext,
			BlobStore blobStorage) {
		this.storage = storage;
		this.queryFactory = queryFactory;
		this.settings = settings;
		this.runtimeLocks = runtimeLocks;
		this.entityStore = entityStore;
		this.dataMigrator = dataMigrator;
		this.folderService = folderService;
		this.runtimeContext = runtimeContext;
		this.blobStorage = blobStorage;
		// The list order is the version order: setDefaultTypes is version 1 and
		// recreateSystemWorldMap is version 40. A step placed anywhere but the end would shift
		// every later version, and stores already past that point would skip or repeat steps.
		// Several steps depend on earlier ones: migrateChartType (4) still reads state.type, which
		// migrateChartDataType (8) moves into the chartType property that steps 9, 11, 32 and 33
		// select on. migrateDesktopFolders (12) writes rootFolderId, which
		// migrateDesktopRootFolder (18) reads.
		this.migrations = Arrays.asList(
			this::setDefaultTypes,
			this::migratePeriodicity,
			this::migrateChartModeToType,
			this::migrateChartType,
			this::migrateDesktops,
			this::ensureVisualSettings,
			this::migrateTotalPosition,
			this::migrateChartDataType,
			this::fixBubbleAxisRanges,
			this::migrateAdditionalDatasources,
			this::setIndicatorSparkline,
			this::migrateDesktopFolders,
			this::setCalculatingFontSize,
			treeSql::migrateOriginalIds,
			treeSql::createRootFolderLinks,
			treeSql::createChartLinks,
			treeSql::resetLinkStatus,
			this::migrateDesktopRootFolder,
			this::migrateDraftCharts,
			this::stampLastChanged,
			this::removeFastFilters,
			this::migrateAdditionalDatasource,
			this::stampLastChangedDb,
			this::createCommonFolder,
			this::migrateOwnerToLowerCase,
			this::migrateChartFirst,
			this::createSystemMaps,
			this::migrateLayouts,
			this::migrateDashboard,
			this::resetUndoHistory,
			this::addColorRoleToDimensions,
			this::addTimeAxisSetting,
			this::addShowTitleSetting,
			this::migrateChartSecond,
			this::migrateChartThird,
			this::migratePictures,
			this::migrateUserChartsAndDashboards,
			this::createDefaultColorScheme,
			this::migrateUserFields,
			this::recreateSystemWorldMap
		);
	}

	/**
	 * Step 29: moves dashboard data from format 1 to 2 through the object migrator.
	 */
	private void migrateDashboard()
	{
		entityStore.forEachOfKindWithLinks(ObjectType.DASHBOARD, (object, data) -> {
			dataMigrator.migrateType(ObjectType.DASHBOARD, object, data, 1, 2);
		}, true);
	}

	/**
	 * Step 26: chart data format 1 to 2; steps 34, 35 and 37 continue the chain 2 to 3, 3 to 4 and
	 * 4 to 5.
	 */
	private void migrateChartFirst()
	{
		entityStore.forEachOfKindWithLinks(ObjectType.CHART, (object, data) -> {
			dataMigrator.migrateType(ObjectType.CHART, object, data, 1, 2);
		}, true);
	}

	/**
	 * Step 34: chart data format 2 to 3.
	 */
	private void migrateChartSecond()
	{
		entityStore.forEachOfKindWithLinks(ObjectType.CHART, (object, data) -> {
			dataMigrator.migrateType(ObjectType.CHART, object, data, 2, 3);
		}, true);
	}

	/**
	 * Step 35: chart data format 3 to 4.
	 */
	private void migrateChartThird()
	{
		entityStore.forEachOfKindWithLinks(ObjectType.CHART, (object, data) -> {
			dataMigrator.migrateType(ObjectType.CHART, object, data, 3, 4);
		}, true);
	}

	/**
	 * Step 22: additional datasource data format 1 to 2, applied to the objects created by step
	 * 10.
	 */
	private void migrateAdditionalDatasource()
	{
		entityStore.forEachOfKindWithLinks(ObjectType.ADDITIONAL_DATASOURCE, (object, data) -> {
			dataMigrator.migrateType(ObjectType.ADDITIONAL_DATASOURCE, object, data, 1, 2);
		}, true);
	}

	
	/**
	 * Step 36: takes inline images out of marker maps, areas maps and dashboard widgets and stores
	 * them as blobs. Three passes collect the pictures, one storeAll call stores them, and then
	 * the deferred actions write each blob id into the data and links before everything is saved
	 * in one batch.
	 */
	private void migratePictures()
	{
		// Keyed by content signature so that one picture is stored once; two markers with the same
		// data URI get one descriptor and both end up with the same blobId.
		LinkedHashMap<Sha256Signature, BlobDescriptor> descriptors = new LinkedHashMap<>();
		// Empty until the blobs are stored; the deferred actions read it.
		LinkedHashMap<Sha256Signature, Blob> blobsBySignature = new LinkedHashMap<>();
		// One updater per object to rewrite; each runs its actions only when get is called.
		List<Supplier<StorageObject>> updaters = new ArrayList<>();

		entityStore.filterOfKind(ObjectType.MARKER_MAP, (object, data) -> {
			// Removing the key from the parsed data means the saved JSON no longer carries the
			// inline image.
			String rawImgData = (String) data.remove("imgData");
			var pictureSignature = registerPicture(descriptors, blobStorage.fromDataUri(rawImgData),
					object.getProperty("owner"));
			var updateEntity = new EntityUpdater(object, data);

			// Deferred: the blob id exists only after storeAll runs below, so this lookup must not
			// run before then.
			updateEntity.addAction(() -> {
				var blob = blobsBySignature.get(pictureSignature);
				String blobId = blob.getId();

				data.put("blobId", blobId);
				object.getLinks().add(blobId);
			});

			// Системной карте в baseDataVersion записывается её собственный id
			if(object.getId().equals(SystemWorldMap.ID))
			{
				updateEntity.addAction(() -> {
					object.setProperty("baseDataVersion", object.getId());
				});
			}

			updaters.add(updateEntity);
			// Returning false appears to keep filterOfKind from saving the object now. The
			// changed data is saved later through the EntityUpdater, once the blob ids are known.
			return false;
		}, true);

		entityStore.filterOfKind(ObjectType.AREAS_MAP, (object, data) -> {
			// A missing SVG becomes an empty "<svg></svg>" picture, so every areas map gets a blob
			// and a blobId.
			String imgData = (String) data.remove("svgData");
			var pictureSignature = registerPicture(
					descriptors,
					BlobData.fromText(imgData == null ? "<svg></svg>" : imgData, "image/svg+xml"),
					object.getProperty("owner")
			);
			var updateEntity = new EntityUpdater(object, data);
			updateEntity.addAction(() -> {
				var blob = blobsBySignature.get(pictureSignature);
				String blobId = blob.getId();

				data.put("blobId", blobId);
				object.getLinks().add(blobId);
			});
			updaters.add(updateEntity);
			return false;
		}, true);

		entityStore.filterOfKind(ObjectType.DASHBOARD, (object, data) -> {

			var widgets = (ArrayList<Map<String, Object>>) data.get("widgets");
			// Dashboards without a widgets list are left as they are.
			if( widgets == null)
				return false;

			var updateEntity = new EntityUpdater(object, data);
			for(Map<String, Object> widget : widgets)
			{
				String rawImgData = (String) widget.remove("image");
				// Widgets without an image keep their data unchanged and get no action.
				if( rawImgData == null )
					continue;

				var pictureSignature = registerPicture(
						descriptors,
						blobStorage.fromDataUri(rawImgData),
						object.getProperty("owner")
				);
				updateEntity.addAction(() -> {
					var blob = blobsBySignature.get(pictureSignature);
					String blobId = blob.getId();

					widget.put("blobId", blobId);
					object.getLinks().add(blobId);
				});
			}
			// Only dashboards where at least one widget had an image are queued for saving.
			if(updateEntity.hasActions())
				updaters.add(updateEntity);
			return false;
		}, true);

		List<BlobDescriptor> descriptorList = descriptors.values().stream()
				.collect(Collectors.toList());
		// storeAll is expected to return blobs in the same order as descriptorList. The pairing loop
		// below depends on that order and on the LinkedHashMap keeping insertion order.
		List<Blob> blobs = blobStorage.storeAll(descriptorList);

		// Pairs the i-th signature with the i-th stored blob, so blobsBySignature covers every
		// registered picture before any updater runs.
		int i = 0;
		for( Sha256Signature key : descriptors.keySet() )
		{
			var blob = blobs.get(i);
			blobsBySignature.put(key, blob);
			i++;
		}

		// Supplier::get runs each EntityUpdater's actions, so this stream must be built only after
		// blobsBySignature is filled. The blob objects are saved in the same batch as the objects
		// that link to them.
		var objectsToSave = Stream.concat(
				updaters.stream().map(Supplier::get),
				blobs.stream().map(StorageObjectConverter::fromBlob)
		).collect(Collectors.toList());

		// Change notifications are off only for this one save; closing the try block turns them
		// back on.
		try( var notificationsSuspended = storage.suspendNotifications() )
		{
			storage.save(objectsToSave);
		}
	}

	/**
	 * Registers a picture once per distinct signature and returns that signature. Names count
	 * distinct pictures across all three passes, e.g. the third new signature becomes "New picture
	 * 3". A repeated picture keeps the first descriptor, with the owner of the first object that
	 * had it.
	 */
	private Sha256Signature registerPicture(
			Map<Sha256Signature, BlobDescriptor> descriptors,
			BlobData blobData,
			String owner
	)
	{
		var signature = blobStorage.computeSignature(blobData);
		if(!descriptors.containsKey(signature))
		{
			String name = "New picture " + (descriptors.size() + 1);
			descriptors.put(signature, new BlobDescriptor(blobData, name, owner));
		}
		return signature;
	}

	/**
	 * Step 37 runs four changes with notifications suspended: charts 4 to 5, users 1 to 2, removal
	 * of the ID_MAP_RUSSIA map object, and dashboards 2 to 3.
	 */
	private void migrateUserChartsAndDashboards()
	{
		try(var notificationsSuspended = storage.suspendNotifications())
		{
			this.entityStore.filterOfKind(
					ObjectType.CHART,
					(object, data) -> dataMigrator.migrateType(ObjectType.CHART, object, data, 4, 5),
					true
			);
			this.entityStore.filterOfKind(
					ObjectType.USER,
					(object, data) -> dataMigrator.migrateType(ObjectType.USER, object, data, 1, 2),
					false
			);
			// The second system map object is unlinked from the root before it is deleted, since
			// deletion is done inside the same notifications-suspended scope.
			List<String> ids = Collections.singletonList(SystemWorldMap.ID_MAP_RUSSIA);
			this.storage.unlinkFromRoot(ids);
			this.storage.deleteByIds(ids);

			this.entityStore.filterOfKind(
					ObjectType.DASHBOARD,
					(object, data) -> dataMigrator.migrateType(ObjectType.DASHBOARD, object, data, 2, 3),
					true
			);
		}
	}

	/**
	 * Reports whether runAllMigrations still has work; this check can write the version itself.
	 */
	@Override
	public AnalyticsDataStatus getDataStatus()
	{
		// When the stored version differs from the step count, a non-blank version means
		// migrations are pending. A blank one is set either to the full count (the store is
		// empty, so it is taken to be at the latest version) or to 0.
		if(this.getMigrationCount() != this.getCurrentDbVersion())
		{
			if(!DataUtils.isBlank(this.settings.getDataVersion()))
				return AnalyticsDataStatus.NEEDS_CONVERSION;

			if(this.storage.isEmpty())
			{
				// An empty store with a blank version gets "40", the current step count, and is
				// reported OK without running any step.
				this.settings.setDataVersion(String.valueOf(this.migrations.size()));
				return AnalyticsDataStatus.OK;
			}

			// A non-empty store with no version gets "0", so the next runAllMigrations runs all 40
			// steps.
			this.settings.setDataVersion(String.valueOf(SystemDataMigration.defaultVersion));
			return AnalyticsDataStatus.NEEDS_CONVERSION;
		}

		return AnalyticsDataStatus.OK;
	}

	/**
	 * Prepares the store only while no data version is recorded; once any version is stored, the
	 * method returns at once.
	 */
	public void reinitialize(@Nonnull String locale, @Nonnull String password)
	{
		if( !DataUtils.isBlank(this.settings.getDataVersion()) )
			return;

		// Same rule as getDataStatus: an empty store counts as fully migrated, otherwise it
		// starts at version 0.
		var currentVersion = this.storage.isEmpty() ? this.migrations.size() : SystemDataMigration.defaultVersion;
		// The common folder, the world map (only if absent) and the default color scheme are
		// created with rights checks off. The version is written only after they succeed, so if
		// one of them throws, the version stays blank and the next call runs them again.
		try( var rightsCheckSuspended =  this.storage.suspendRightsCheck() ) {
			this.createCommonFolder();
			this.createSystemWorldMap(false);
			this.createDefaultColorScheme();
		}

		this.settings.setDataVersion(String.valueOf(currentVersion));
	}

	/**
	 * With overwrite false the map is built only when no object with SystemWorldMap.ID exists;
	 * with true it is rebuilt every time.
	 */
	private void createSystemWorldMap(boolean overwrite)
	{
		try
		{
			var systemMapBlobMigrator = new SystemMapBlobMigrator(this.blobStorage, this.storage);
			if(!this.storage.hasObject(SystemWorldMap.ID) || overwrite)
			{
				systemMapBlobMigrator.migrate();
			}
		}
		catch( IOException e )
		{
			// The checked IOException is wrapped in an unchecked exception so that callers need
			// not declare it.
			throw new RuntimeException("Failed to create system world map", e);
		}
	}

	/**
	 * Выполнить миграцию БД
	 */
	public void runAllMigrations()
	{
		// The lock and the three suspend scopes are resources, so they are closed in reverse order
		// on exit, even when a step throws.
		try( var lock = this.runtimeLocks.acquireWriteLock(SystemDataMigration.migrationLockId);
			 var rightsCheckSuspended = this.storage.suspendRightsCheck();
			 var versionCheckSuspended = this.storage.suspendVersionCheck();
			 var validationSuspended = this.storage.suspendValidation() )
		{
			SystemDataMigration.logger.info("Migrations starting");
			// The version is kept in the settings' data version field as a decimal string;
			// blank reads as 0, so every step runs on a fresh store.
			int version = this.getCurrentDbVersion();
			for(int i = 0; i < this.migrations.size(); i++)
			{
				var migration = this.migrations.get(i);
				// Step positions are 1-based: the step at index 0 produces version 1.
				var nextVersion = i + 1;

				// Example: with "25" stored, indexes 25 to 39 run and the version ends at "40";
				// with a value of 40 or more, nothing runs.
				if(version < nextVersion)
				{
					migration.call();
					// The version is written after every finished step, so after a failure the
					// next run starts again at the step that failed.
					this.settings.setDataVersion(String.valueOf(nextVersion));
				}
			}
			SystemDataMigration.logger.info("Migrations done!");
		}
		catch(Exception e)
		{
			// Any failure, including a lock or version parse failure, is rethrown as
			// BadRequestException with the cause attached.
			throw new BadRequestException(e);
		}
	}

	/**
	 * Step 18: points each desktop's links at its root folder only, replacing the full entity list
	 * written by step 12, and drops entityIds from the data.
	 */
	private void migrateDesktopRootFolder()
	{
		Collection<StorageObject> desktops = this.entityStore.findByKind(ObjectType.DESKTOP);

		for(StorageObject object : desktops)
		{
			HashMap desktopData = JsonUtils.fromString(object.getProperty("data"), HashMap.class);

			// Значения для связи с папками
			Set<String> links = object.getLinks();
			links.clear();
			links.add((String)desktopData.get("rootFolderId"));

			// Удаляем поле entityIds
			desktopData.remove("entityIds");
			object.setProperty("data", JsonUtils.toJson(desktopData));
		}
		this.storage.save(desktops);
	}

	private int getMigrationCount()
	{
		return this.migrations.size();
	}

	/**
	 * A blank version reads as 0 and any other value must parse as a decimal int; otherwise the
	 * value is logged and a BadRequestException is thrown.
	 */
	private int getCurrentDbVersion()
	{
		String dataVersion = this.settings.getDataVersion();
		if( DataUtils.isBlank(dataVersion) )
		{
			return SystemDataMigration.defaultVersion;
		}
		else
		{
			try
			{
				return Integer.parseInt(dataVersion);
			}
			catch( NumberFormatException e )
			{
				String message = String.format("Unsupported db version format '%s' ", dataVersion);
				SystemDataMigration.logger.error(message);
				throw new BadRequestException(message, e);
			}
		}
	}

	/**
	 * Step 25: lower-cases user ids and sets each user's owner to that id, then moves every object
	 * owned by the old owner value to the new one. Users whose id already equals their owner are
	 * skipped. Example: user "UserA" with owner "USERA" is copied to "usera" with owner "usera",
	 * objects owned by "USERA" get owner "usera", and "UserA" is deleted.
	 */
	private void migrateOwnerToLowerCase()
	{
		Collection<StorageObject> users = this.entityStore.findByKind(ObjectType.USER);

		List<StorageObject> storageObjects = new ArrayList<>();
		List<String> toDeleteNames = new ArrayList<>();

		for( StorageObject user : users )
		{
			String oldName = user.getId();
			String owner = user.getProperty("owner");

			if( oldName.equals(owner) )
			{
				continue;
			}

			String newName = oldName.toLowerCase();

			// A new record is needed only when lower-casing changes the id; an id that is already
			// lower case keeps its record and only its owner changes.
			if( !newName.equals(oldName) )
			{
				toDeleteNames.add(oldName);
				user = user.copyWithId(newName);
			}

			user.setProperty("owner", newName);
			storageObjects.add(user);

			String finalNewName = newName;
			String finalOldName = oldName;

			// The lookup uses the old owner value, and links are left out of the loaded objects.
			ObjectSelector selector = this.queryFactory.selectByField("owner", owner);
			var ownerEntities = this.storage.select(selector, FieldFilter.excluding("links", "reverseLinks"));

			for( StorageObject entity : ownerEntities )
			{
				String entityId = entity.getId();

				// Skips the user's own old record, which is either replaced by the copy or already
				// queued.
				if( entityId.equals(finalOldName) )
					continue;

				entity.setProperty("owner", finalNewName);
				storageObjects.add(entity);
			}
		}

		if(storageObjects.size() > 0)
		{
			// New records are saved before the old ids are deleted, so a failed save leaves the
			// old users in place.
			this.storage.save(storageObjects);
			if(toDeleteNames.size() > 0)
				this.storage.deleteByIds(toDeleteNames);
		}
	}

	/**
	 * Step 28: rescales dashboard layouts in every breakpoint, multiplying x and w by 3 and y and
	 * h by 4. Example: {x:2, y:1, w:4, h:3} becomes {x:6, y:4, w:12, h:12}.
	 */
	private void migrateLayouts()
	{
		this.entityStore.forEachDashboard((data, ignore) -> {
			if(data.containsKey("layouts"))
			{
				Map<String, List<Map<String, Object>>> layouts = (Map<String, List<Map<String, Object>>>)data.get("layouts");

				layouts.forEach((breakpoint, layout) -> {
					layout.forEach(settings -> {
						Object x = settings.get("x");
						if(x != null) settings.put("x", this.scaleCoordinate(x, 3));

						Object y = settings.get("y");
						if(y != null) settings.put("y", this.scaleCoordinate(y, 4));

						Object w = settings.get("w");
						if(w != null) settings.put("w", this.scaleCoordinate(w, 3));

						Object h = settings.get("h");
						if(h != null) settings.put("h", this.scaleCoordinate(h, 4));
					});
				});
				data.put("layouts", layouts);
			}
		});
	}

	/**
	 * The conditional mixes Double and Integer, so both branches are unboxed and promoted to
	 * double, and the result is always a Double, e.g. Integer 2 times 3 gives 6.0.
	 */
	private Object scaleCoordinate(Object value, int multiplier) {
		return (((value instanceof Double) ? (Double)value : (Integer)value) * multiplier);
	}

	/**
	 * Step 27: builds the system map objects through SystemMapMigrator.
	 */
	private void createSystemMaps()
	{
		(new SystemMapMigrator(this.storage)).migrate();
	}

	/**
	 * Builds the default color scheme object named after this storage, saves it and links it to
	 * the root. It runs as step 38 and also from reinitialize.
	 */
	private void createDefaultColorScheme()
	{
		SystemDefaultColorScheme systemDefaultScheme = new SystemDefaultColorScheme(this.storage.getStorageName());
		StorageObject object = new StorageObject(systemDefaultScheme.getId());
		object.setProperty("type", ObjectType.COLOR_SCHEME.toString());
		object.setProperty("owner", systemDefaultScheme.getOwner());
		object.setProperty("deleteId", "");
		object.setProperty("updated", systemDefaultScheme.getUpdated());
		object.setProperty("dataVersion", systemDefaultScheme.getDataVersion());
		object.setProperty("baseDataVersion", systemDefaultScheme.getBaseDataVersion());

		ColorSchemeData data = systemDefaultScheme.getData();
		object.setProperty("data", JsonUtils.toJson(data));

		this.storage.save(List.of(object));
		this.storage.linkToRoot(List.of(SystemDefaultColorScheme.ID));
	}

	/**
	 * Step 39: user field data format 1 to 2.
	 */
	private void migrateUserFields()
	{
		this.entityStore.filterOfKind(
				ObjectType.USER_FIELD,
				(object, data) -> dataMigrator.migrateType(ObjectType.USER_FIELD, object, data, 1, 2),
				false
		);
	}

	/**
	 * Step 40: rebuilds the world map even if it already exists.
	 */
	private void recreateSystemWorldMap()
	{
		this.createSystemWorldMap(true);
	}

	/**
	 * Creates the storage root object, whose id is the storage name, and the common folder, whose
	 * id comes from the folder service. The folder starts with empty file and folder lists. Runs
	 * as step 24 and from reinitialize.
	 */
	private void createCommonFolder()
	{
		String storageName = this.storage.getStorageName();
		String commonFolderId = this.folderService.getCommonFolderId();

		StorageObject common = new StorageObject(commonFolderId);
		common.setProperty("type", ObjectType.FOLDER.toString());
		common.setProperty("owner", "");
		common.setProperty("deleteId", "");
		common.setProperty("dataVersion", "");
		common.setProperty("baseDataVersion", "");
		FolderData commonFolderData = new FolderData();
		commonFolderData.name = "COMMON_FOLDER_NAME";
		commonFolderData.color = "";
		commonFolderData.fileIds = new ArrayList<>();
		commonFolderData.folderIds = new ArrayList<>();
		common.setProperty("data", JsonUtils.toJson(commonFolderData));

		StorageObject root = new StorageObject(storageName);
		root.setProperty("type", ObjectType.ROOT.toString());
		root.setProperty("owner", "");
		root.setProperty("deleteId", "");
		root.setProperty("data", "");
		root.setProperty("dataVersion", "");
		root.setProperty("baseDataVersion", "");

		// The root object is named after the storage and saved together with the common folder.
		// The folder is then linked to the root, and only the admin role gets write rights on it.
		this.storage.save(List.of(root, common));
		this.storage.linkToRoot(List.of(commonFolderId));

		// A single right: WRITE on the common folder for the ADMIN role.
		Right writeRight = new Right();
		writeRight.objId = common.getId();
		writeRight.rightType = AccessType.WRITE;
		writeRight.allowedId = Role.ADMIN.toString();

		storage.setRights(common.getId(), List.of(writeRight));
	}

	/**
	 * Step 21: drops dashboard filters whose isFastFilter is true; filters where it is false or
	 * missing stay.
	 */
	private void removeFastFilters()
	{
		this.entityStore.forEachDashboard((data, ignore) -> {
			if(data.containsKey("filters"))
			{
				List<Map<String, Object>> filters = (ArrayList)data.get("filters");
				filters.removeIf(filter -> {
					return filter.containsKey("isFastFilter") && (Boolean)filter.get("isFastFilter");
				});
				data.put("filters", filters);
			}
		});
	}

	/**
	 * Step 20: writes the current epoch seconds, as a decimal string, into the "last_changed"
	 * schema property.
	 */
	private void stampLastChanged()
	{
		this.settings.setSchemaProperty(SchemaId.empty(), "last_changed", String.valueOf(Instant.now().getEpochSecond()));
	}

	/**
	 * Step 23: the same write as stampLastChanged, kept as its own list entry for version 23.
	 */
	private void stampLastChangedDb()
	{
		this.settings.setSchemaProperty(SchemaId.empty(), "last_changed", String.valueOf(Instant.now().getEpochSecond()));
	}

	// Миграция для черновиков.
	private void migrateDraftCharts()
	{
		Collection<StorageObject> dashboards = this.entityStore.findByKind(ObjectType.DASHBOARD);
		Collection<StorageObject> charts = this.entityStore.findByKind(ObjectType.CHART);

		List<StorageObject> res = new ArrayList<>();

		res.addAll(dashboards);
		res.addAll(charts);

		List<StorageObject> toSave = new ArrayList<>();
		List<StorageObject> history = new ArrayList<>();

		// Collectors.toMap throws IllegalStateException if two loaded dashboards or charts share
		// an id.
		Map<String, StorageObject> uidObjectMap = res.stream()
				.collect(Collectors.toMap(StorageObject::getId, v -> v));

		for( StorageObject object : res ) {
			// Обрабатываются только черновики, в Id которых есть "draft"
			if( !object.getId().contains("draft") )
			{
				continue;
			}

			// Берем связанный оригинал по originalId
			String originalId = object.getProperty("originalId");
			if( originalId == null )
			{
				continue;
			}
			// The draft's originalId must name a loaded dashboard or chart; otherwise
			// the draft is skipped.
			StorageObject originalObject = uidObjectMap.get(originalId);
			if( originalObject == null )
			{
				continue;
			}

			// Если это чужой черновик, то создаем от него дочернюю версию для владельца черновика.
			// Новый Id =  view.[владелец черновика].[originalId]
			String curUserId = object.getProperty("owner");
			String curOwner = originalObject.getProperty("owner");

			if( curUserId.equals(curOwner) )
			{
				// Черновик владельца оригинала: включаем ему режим отображения.
				object.setProperty("displayModeEnable", "true");
				object.setProperty("active", "true");
				toSave.add(object);
				continue;
			}

			// Новый Id =  view.[владелец черновика].[originalId]
			String viewId = "view." + curUserId + "." + originalId;

			// Создаем копию черновика, originalId остается тем же.
			StorageObject childObj = createViewCopy(object, viewId, originalId, true, false);

			// Ошибку сохранения копии игнорируем.
			try
			{
				this.storage.save(Collections.singletonList(childObj));
			}
			catch( StorageException ignore ) { }

			// В объектах Undo из массива undoes меняем поле id на id копии.
			HashMap currentData = JsonUtils.fromString(childObj.getProperty("data"), HashMap.class);
			List<String> undoes = (List)currentData.get("undoes");

			String[] undoIds = undoes.toArray(new String[0]);
			// Each selected undo object's data gets its id set to the view copy; the returned
			// objects are saved with the drafts at the end.
			Collection<StorageObject> undoObjects = this.entityStore.forEachSelected(
					undoIds, (undo, undoData, ignore1) -> ((Map) undoData).put("id", viewId));
			history.addAll(undoObjects);

			// У исходного черновика сбрасываем обратные связи и originalId.
			Set<String> reverseLinks = new HashSet<>();
			object.setReverseLinks(reverseLinks);
			object.setProperty("originalId", "");

			history.add(object);
		}

		// Сохраняем черновики владельцев оригиналов.
		this.storage.save(toSave);

		// Сохраняем объекты undo и измененные черновики
		this.storage.save(history);
	}

	/**
	 * Builds an object under viewId with the source's properties and links, a reverse link list
	 * holding only originalId, and the two flags written as the strings "true" or "false".
	 */
	private StorageObject createViewCopy(StorageObject originalObject,
            String viewId, String originalId,
            Boolean displayModeEnable, Boolean active)
	{
		StorageObject viewCopy = new StorageObject(viewId);

		Map<String, String> properties = originalObject.getProperties();

		// Копируем свойства и связи исходного черновика
		viewCopy.setProperties(properties);
		viewCopy.setLinks(originalObject.getLinks());
		viewCopy.setReverseLinks(Collections.singletonList(originalId));

		// Переносим данные об originalId для нового черновика
		viewCopy.setProperty("originalId", originalId);
		viewCopy.setProperty("displayModeEnable", String.valueOf(displayModeEnable));
		viewCopy.setProperty("active", String.valueOf(active));

		return viewCopy;
	}

	/**
	 * Step 13: sets calculatingFontSize true on widgets of type "editor" only.
	 */
	private void setCalculatingFontSize()
	{
		this.entityStore.forEachWidget((data, object) -> {
			String type = (String)data.get("type");
			if(!type.equals("editor"))
			{
				return;
			}

			data.put("calculatingFontSize", true);
		});
	}

	/**
	 * Step 7: moves visualSettings.total.isStartTotalPos into visualSettings.table, creating table
	 * if needed, and removes the whole total map. Example: {total:{isStartTotalPos:true}} becomes
	 * {table:{isStartTotalPos:true}}. Charts without that flag are untouched.
	 */
	private void migrateTotalPosition()
	{
		this.entityStore.forEachChartState((data) -> {
			Map<String, Object> visualSettings = (Map)data.get("visualSettings");
			if( visualSettings == null )
			{
				return;
			}

			Map<String, Object> total = (Map)visualSettings.get("total");
			if( total == null )
			{
				return;
			}

			Boolean isStartTotalPos = (Boolean)total.get("isStartTotalPos");
			if( isStartTotalPos == null )
			{
				return;
			}

			Map<String, Object> table = (Map)visualSettings.get("table");
			if( table == null )
			{
				table = new HashMap<>();
			}

			table.put("isStartTotalPos", isStartTotalPos);

			visualSettings.put("table", table);
			visualSettings.remove("total");
		});
	}

	/**
	 * Переносит в виджет тип графика, найденного по chartId.
	 */
	private void migrateChartType()
	{
		// Step 4 runs before step 8 moves state.type out of chart data, so the type is still read
		// from the chart's state here. The chart is found by matching originalId first, then by
		// id, and the first result is used. Widgets without chartId, or whose chart has no state
		// or type, are left unchanged.
		this.entityStore.forEachWidget((data, object) -> {
			String originalId = (String) data.get("chartId");
			if( originalId == null ) {
				return;
			}

			ObjectSelector selectByOriginalId = this.queryFactory.selectByField("originalId", originalId);
			Collection<StorageObject> charts = (Collection<StorageObject>) this.storage.selectWithoutBlobId(selectByOriginalId);

			StorageObject oldChartObject;
			if(charts.size() == 0){
				Collection<StorageObject> objs = (Collection<StorageObject>) this.storage.selectWithoutBlobId(this.queryFactory.selectIds(originalId));
				if(objs.size() == 0) {
					return;
				}
				oldChartObject = objs.iterator().next();
			} else {
				oldChartObject = charts.iterator().next();
			}

			if(oldChartObject == null) {
				return;
			}

			HashMap savedData = JsonUtils.fromString(oldChartObject.getProperty("data"), HashMap.class);
			Map state = (Map)savedData.get("state");
			if( state == null)
			{
				return;
			}

			Object chartType = state.get("type");
			if( chartType == null )
			{
				return;
			}

			data.put("type", chartType);
		});
	}

	/**
	 * Заменяет поля mode и orientation полем type:
	 * mode = group => type = "barHor" (orientation = horizontal) или "barVert";
	 * иначе        => type = "barHorRel" (orientation = horizontal) или "barVertRel".
	 */
	private void migrateChartModeToType() {
		// Examples: mode "group" with orientation "horizontal" gives "barHor"; mode "stack" with
		// no orientation gives "barVertRel"; no mode with orientation "horizontal" gives
		// "barHorRel", because any mode other than "group", including a missing one, takes the
		// relative branch. Data with neither field is left alone.
		this.entityStore.forEachChartState((data) -> {
			String mode = (String) data.get("mode");
			String orientation = (String) data.get("orientation");
			if( mode == null && orientation == null ) {
				return;
			}

			String type;
			if( mode != null && mode.equals("group") ) {
				boolean isHorizontal = orientation != null && orientation.equals("horizontal");
				type = isHorizontal ? "barHor" : "barVert";
			}
			else {
				boolean isHorizontal = orientation != null && orientation.equals("horizontal");
				type = isHorizontal ? "barHorRel" : "barVertRel";
			}

			data.remove("mode");
			data.remove("orientation");
			data.put("type", type);
		});
	}

	/**
	 * Step 32: sets xAxis.timeAxis to false on line charts.
	 */
	private void addTimeAxisSetting()
	{
		this.setXAxisSetting(new HashSet<>(Arrays.asList("line", "lineRel")), "timeAxis", false);
	}

	/**
	 * Step 33: sets xAxis.showTitle to false on line, bubble and bar charts.
	 */
	private void addShowTitleSetting()
	{
		this.setXAxisSetting(
				new HashSet<>(Arrays.asList("line", "lineRel", "bubble", "barVert", "barHor", "barVertRel", "barHorRel")),
				"showTitle",
				false );
	}

	/**
	 * Sets state.visualSettings.xAxis[settingName] to defaultValue, creating visualSettings and
	 * xAxis where they are missing. A chart is matched by its chartType property, which step 8
	 * fills. Its undo entries are matched by the "type" inside each undo's state and are checked
	 * for every chart that has a state, whatever its own type. Undo objects are saved per chart
	 * and the charts once at the end.
	 */
	private void setXAxisSetting(Set<String> types,  String settingName, Object defaultValue) {
		Collection<StorageObject> objects = this.entityStore.findByKind(ObjectType.CHART);
		List<StorageObject> toSave = new ArrayList<>();

		Consumer<Map> setSetting = (state) -> {
			Map<String, Object> visualSettings = (Map)state.get("visualSettings");

			if( visualSettings == null )
			{
				visualSettings = new HashMap<>();
			}

			Map<String, Object> xAxis = (Map)visualSettings.get("xAxis");

			if( xAxis == null ) {
				xAxis = new HashMap<>();
			}

			xAxis.put(settingName, defaultValue);
			visualSettings.put("xAxis", xAxis);
			state.put("visualSettings", visualSettings);
		};
		for( StorageObject object : objects ) {
			HashMap savedData = JsonUtils.fromString(object.getProperty("data"), HashMap.class);
			Map currentState = (Map) savedData.get("state");

			if( currentState == null ) {
				continue;
			}

			if( types.contains(object.getProperty("chartType")) ) {
				setSetting.accept(currentState);
				object.setProperty("data", JsonUtils.toJson(savedData));
				toSave.add(object);
			}

			String[] undoIds = ((ArrayList<String>)savedData.get("undoes")).toArray(new String[0]);
			Collection<StorageObject> undoes = this.entityStore.forEachSelected(
					undoIds, (undo, data, ignore) -> {
						Map undoState = (Map)((Map)data).get("state");
						if( undoState == null ) {
							return;
						}

						if( types.contains(undoState.get("type")) ) {
							setSetting.accept(undoState);
						}
					});

			if( undoes.size() > 0 ) {
				this.storage.save(undoes);
			}

		}

		this.storage.save(toSave);
	}

	/**
	 * Step 30: for dashboards and charts whose id has no dot (view copies such as "view.u1.c7"
	 * have dots), removes the originalId, active and displayModeEnable properties and clears the
	 * undo history.
	 */
	private void resetUndoHistory() {
		Consumer<ObjectType> resetHistory = (objectType) -> {
			Collection<StorageObject> objectsToMigrate = this.entityStore.findByKind(objectType);
			List<StorageObject> toSave = new ArrayList<>();
			for( StorageObject object : objectsToMigrate )
			{
				boolean isOriginal = !object.getId().contains(".");
				if( !isOriginal )
				{
					continue;
				}
				HashMap properties = new HashMap<>(object.getProperties());
				HashMap data = JsonUtils.fromString((String) properties.get("data"), HashMap.class);

				// The set holds the removed values, not their names, so equal values merge.
				// Example: if all three properties are absent the set is {null}, size 1, and the
				// object is saved only if undoes or currentUndoIndex also changed.
				Set<String> changed = new HashSet<>();
				changed.add((String) properties.remove("originalId"));
				changed.add((String) properties.remove("active"));
				changed.add((String) properties.remove("displayModeEnable"));

				List<String> undoes = (List<String>) data.get("undoes");
				if( undoes != null && undoes.size() > 0 )
				{
					data.put("undoes", new ArrayList<String>());
					changed.add("undoes");
				}

				Integer undoIndex = (Integer) data.get("currentUndoIndex");
				if( undoIndex != null && undoIndex != 0 )
				{
					data.put("currentUndoIndex", 0);
					changed.add("currentUndoIndex");
				}

				properties.put("data", JsonUtils.toJson(data));

				// The new properties are set on every original, but only objects that pass the
				// check below are saved.
				object.setProperties(properties);
				if( changed.size() > 1 )
				{
					toSave.add(object);
				}
			}
			this.storage.save(toSave);
		};

		resetHistory.accept(ObjectType.DASHBOARD);
		resetHistory.accept(ObjectType.CHART);
	}

	/**
	 * Step 2: moves string periodicity values into chart parameters, then stamps "last_changed".
	 */
	private void migratePeriodicity()
	{
		this.entityStore.forEachChartState(this::movePeriodicityToParameters);
		this.settings.setSchemaProperty(SchemaId.empty(), "last_changed", String.valueOf(Instant.now().getEpochSecond()));
	}

	/**
	 * Only a String periodicity is moved, and any existing parameters map is replaced. Example:
	 * {periodicity:"month"} becomes {parameters:{<localized periodicity
	 * term>:{periodicity:"month"}}}.
	 */
	private void movePeriodicityToParameters(Map<String, Object> data)
	{
		if( !(data.get("periodicity") instanceof String) )
		{
			return;
		}

		Map<String, Object> parameters = new HashMap<>();
		String periodicity = (String)data.get("periodicity");
		Map<String, Object> periodicityParameter = Map.ofEntries(
			Map.entry("periodicity", periodicity)
		);

		parameters.put(TermRegistry.periodicityTerm.getLocalized(), periodicityParameter);
		data.remove("periodicity");
		data.put("parameters", parameters);
	}

	/**
	 * Step 1: sets the type property on objects found under the titles Undo, Dashboard and
	 * GlobalMacro.
	 */
	private void setDefaultTypes()
	{
		this.setTypeByTitle("Undo", ObjectType.UNDO.toString());
		this.setTypeByTitle("Dashboard", ObjectType.DASHBOARD.toString());
		this.setTypeByTitle("GlobalMacro", "user-field");
	}

	/**
	 * Every object found by the title gets the new type, and the whole collection is saved even
	 * when it is empty.
	 */
	private void setTypeByTitle(String title, String type)
	{
		Collection<StorageObject> undoes = this.entityStore.findByType(title);
		for( StorageObject undo : undoes )
		{
			undo.setProperty("type", type);
		}

		this.storage.save(undoes);
	}

	/**
	 * Step 12: turns each desktop's folder and file lists into a root folder object and saved
	 * folder objects. The desktop's links become every id in the tree, and its data gets
	 * rootFolderId and entityIds. A blank data string is treated as an empty desktop.
	 */
	private void migrateDesktopFolders()
	{
		Collection<StorageObject> desktops = this.entityStore.findByKind(ObjectType.DESKTOP);
		ArrayList<StorageObject> foldersToSave = new ArrayList<>();
		for( StorageObject desktop : desktops )
		{
			HashMap desktopData = desktop.getProperty("data").trim().length() == 0
					? new HashMap() : JsonUtils.fromString(desktop.getProperty("data"), HashMap.class);
			String owner = desktop.getProperty("owner");

			HashMap root = new HashMap();
			root.put("id", this.entityStore.newId());
			root.put("name", FolderService.ROOT_FOLDER_NAME);
			root.put("folders", desktopData.getOrDefault("folders", new ArrayList()));
			root.put("files", desktopData.getOrDefault("files", new ArrayList()));

			desktopData.remove("folders");
			desktopData.remove("files");

			ArrayList<String> entityIds = new ArrayList<>();
			desktopData.put("entityIds", entityIds);
			// Recursion fills entityIds with every file and folder id in the tree. Each folder
			// gets a fresh id from newId, written back into its map before the parent reads it.
			this.collectFolderTree(root, entityIds, owner, foldersToSave);

			// Reads the id that collectFolderTree wrote into the root map, not the one set when
			// the map was built.
			desktopData.put("rootFolderId", root.get("id"));
			// Значения для связи с папками
			desktop.setLinks(entityIds);

			desktop.setProperty("data", JsonUtils.toJson(desktopData));
		}
		// Folders are saved before the desktops that link to them.
		this.storage.save(foldersToSave);
		this.storage.save(desktops);
	}

	/**
	 * Walks the tree in post-order: child folders are created and given ids before their parent
	 * reads those ids. entityIds collects every descendant, while each folder links only its
	 * direct children. Example: root with file f1 and folder A holding file f2 gives entityIds
	 * [f1, f2, A], root links [f1, A] and A links [f2].
	 */
	private void collectFolderTree(Map<String, Object> root, ArrayList<String> entityIds, String owner, ArrayList<StorageObject> folders)
	{
		ArrayList<Map> childFolders = (ArrayList<Map>) root.get("folders");
		ArrayList<Map> childFiles = (ArrayList<Map>) root.get("files");
		String rootName = (String)root.get("name");
		String rootId = this.entityStore.newId();

		root.put("id", rootId);
		ArrayList<String> entitiesIds = new ArrayList<>();

		ArrayList<String> foldersIds = new ArrayList<>();
		ArrayList<String> filesIds = new ArrayList<>();

		if( childFiles != null )
		{
			for( Map childFile : childFiles )
			{
				String id = (String) childFile.get("id");
				entityIds.add(id);
				filesIds.add(id);
				entitiesIds.add(id);
			}
		}

		if( childFolders != null )
		{
			for( Map childFolder : childFolders )
			{
				this.collectFolderTree(childFolder, entityIds, owner, folders);

				String id = (String) childFolder.get("id");
				entityIds.add(id);
				foldersIds.add(id);
				entitiesIds.add(id);
			}
		}

		StorageObject folder = this.createFolderEntity(rootId, rootName, owner, foldersIds, filesIds, entitiesIds);
		folders.add(folder);
	}

	/**
	 * The folder links its direct children, records the current time in milliseconds as updated,
	 * and keeps the folder and file id lists in its data.
	 */
	private StorageObject createFolderEntity(String id, String name, String owner, ArrayList<String> folderIds,
			ArrayList<String> fileIds, ArrayList<String> entityIds)
	{
		StorageObject object = new StorageObject(id);
		object.setProperty("name", name);
		object.setProperty("type", ObjectType.FOLDER.toString());
		object.setProperty("owner", owner);
		object.setProperty("updated", String.valueOf(Calendar.getInstance().getTimeInMillis()));
		object.setLinks(entityIds);

		HashMap data = new HashMap();
		data.put("folderIds", folderIds);
		data.put("fileIds", fileIds);

		object.setProperty("data", JsonUtils.toJson(data));
		return object;
	}

	/**
	 * Step 8: moves state.type out of chart data into the chartType property. Example: state.type
	 * "pie" becomes chartType "pie". A null or "null" type is removed without setting chartType.
	 * Charts that fail to parse are printed by id and keep their data.
	 */
	private void migrateChartDataType()
	{
		ObjectSelector selector = this.queryFactory.selectByField("type", ObjectType.CHART.toString());
		Iterable<StorageObject> objects = this.storage.selectWithoutBlobId(selector);

		for( StorageObject object : objects )
		{
			try
			{
				final Map data = JsonUtils.fromStream(
						new ByteArrayInputStream(object.getProperty("data").getBytes(StandardCharsets.UTF_8)), Map.class);

				if( data == null || !data.containsKey("state") )
				{
					continue;
				}

				final Map dataState = (Map)data.get("state");
				if( dataState.containsKey("type") )
				{
					final String chartType = dataState.get("type") == null || dataState.get("type").toString()
							.equalsIgnoreCase("null") ? null : (String)dataState.get("type");
					dataState.remove("type");

					if( chartType != null )
					{
						object.setProperty("chartType", chartType);
					}
				}
				data.put("state", dataState);
				object.setProperty("data", JsonUtils.toJsonLenient(data));
			} catch(Exception e) {
				System.out.println("NOT migration " + object.getId());
			}
		}

		// storage.saveWithoutLinks is called on every selected object, including ones that failed to parse
		// and were only logged.
		this.storage.saveWithoutLinks(objects);
	}

	/**
	 * Step 9: for bubble charts, removes null bounds from the left and right Y axis ranges and
	 * then chooses the xAxis settings. The first measure that has an hgroups or vgroups role
	 * decides the layout, and hgroups wins if one measure has both. With hgroups, xAxis gets the
	 * left Y axis settings when they have a range, otherwise the right ones. With vgroups, xAxis
	 * gets the right Y axis settings only when the left axis has no range. The whole axis map is
	 * assigned, not only its range.
	 */
	private void fixBubbleAxisRanges()
	{
		ObjectSelector chartSelector = this.queryFactory.selectByField("type", ObjectType.CHART.toString());
		ObjectSelector selector = this.queryFactory.selectByField("chartType", "bubble");
		ObjectSelector intersect = this.queryFactory.intersect(chartSelector, selector);
		Iterable<StorageObject> objects = this.storage.selectWithoutBlobId(intersect);

		for( StorageObject object : objects )
		{
			try
			{
				final Map data = JsonUtils.fromStream(
						new ByteArrayInputStream(object.getProperty("data").getBytes(StandardCharsets.UTF_8)), Map.class);

				if( data == null || !data.containsKey("state") )
				{
					continue;
				}

				final Map dataState = (Map)data.get("state");
				final ArrayList measures = (ArrayList) dataState.get("measures");

				String chartInterface = null;
				for( Object item : measures ) {
					Map measure = (Map) item;
					List<String> roles = (ArrayList) measure.get("role");
					Boolean hasHorizontal = roles.contains("hgroups");
					Boolean hasVertical = roles.contains("vgroups");
					if( hasHorizontal || hasVertical )
					{
						chartInterface = hasHorizontal ? "hgroups" : "vgroups";
						break;
					}
				}

				if(chartInterface == null) {
					continue;
				}

				if( !dataState.containsKey("visualSettings" ) )
				{
					continue;
				}

				Map visualSettings = (Map)dataState.get("visualSettings");
				Map<String, Object> rightYAxisVisSet = null;
				Map<String, Object> leftYAxisVisSet = null;

				Map<String, Object> leftRange = null;
				Map<String, Object> rightRange = null;

				if( visualSettings.containsKey("rightYAxis") )
				{
					rightYAxisVisSet = (Map)visualSettings.get("rightYAxis");
					rightRange = (Map)rightYAxisVisSet.get("range");

					if( rightRange != null )
					{
						// String.valueOf turns a null value into "null", so both a JSON null and
						// the string "null" are removed.
						if( rightRange.containsKey("left") && String.valueOf(rightRange.get("left")).equals("null") )
						{
							rightRange.remove("left");
						}

						if( rightRange.containsKey("right") && String.valueOf(rightRange.get("right")).equals("null") )
						{
							rightRange.remove("right");
						}
					}
				}

				if( visualSettings.containsKey("leftYAxis") )
				{
					leftYAxisVisSet = (Map)visualSettings.get("leftYAxis");
					leftRange = (Map)leftYAxisVisSet.get("range");

					if( leftRange != null )
					{
						if( leftRange.containsKey("left") && String.valueOf(leftRange.get("left")).equals("null") )
						{
							leftRange.remove("left");
						}

						if( leftRange.containsKey("right") && String.valueOf(leftRange.get("right")).equals("null") )
						{
							leftRange.remove("right");
						}
					}
				}

				// Any range value that is null or "null" is removed first.
				if( leftRange != null || rightRange != null )
				{

					if( chartInterface.equals("hgroups") )
					{
						//если хгруппа, то диапазон оси х - это левый диапазон, если он задан, иначе - правый
						visualSettings.put("xAxis", leftRange != null ? leftYAxisVisSet : rightYAxisVisSet);
					}
					else //vgroups
					{
						//если диапазон левой оси не задан...
						if( leftRange == null )

						{
							//диапазон оси х - правая ось (ось у);
							//диапазон оси у не меняем
							visualSettings.put("xAxis", rightYAxisVisSet);
						}

					}
				}

				// Written with a mapper set to NON_NULL inclusion instead of JsonUtils.
				ObjectMapper jsonMapper = new ObjectMapper();
				jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
				object.setProperty("data", jsonMapper.writeValueAsString(data));
			}
			catch(Exception e)
			{
				System.out.println("NOT migration " + object.getId());
			}
		}

		this.storage.saveWithoutLinks(objects);
	}

	/**
	 * Step 31: adds a "color" role to the first chart dimension that has "slice" but not "color",
	 * in its role list or in its chartRoles.pie list, and then stops. Example: two dimensions with
	 * role [slice] leave only the first as [slice, color].
	 */
	private void addColorRoleToDimensions() {
		this.entityStore.forEachKindNameWithLinks(ObjectType.CHART, (data, ignore) -> {
			if( !data.containsKey("state")) {
				return;
			}

			Map state = (Map) data.get("state");
			Boolean hasPie = false;
			ArrayList<Map> dimensions = (ArrayList<Map>) state.get("dimensions");

			for( Map dim : dimensions) {
				List roles = (List)dim.get("role");
				if(!roles.contains("color") && (roles.contains("slice"))) {
					roles.add("color");
					hasPie = true;
				}

				if(dim.containsKey("chartRoles")) {
					Map chartRoles = (Map)dim.get("chartRoles");
					if(chartRoles.containsKey("pie")) {
						List pieRoles = (List)chartRoles.get("pie");

						if(!pieRoles.contains("color") && pieRoles.contains("slice")) {
							pieRoles.add("color");
							hasPie = true;
						}
					}
				}

				if(hasPie) break;
			}
		}, true);
	}

	/**
	 * Step 6: adds an empty visualSettings map to chart states that have none.
	 */
	private void ensureVisualSettings()
	{
		this.entityStore.forEachChartState((data) -> {
			Map<String, Object> visualSettings = (Map)data.get("visualSettings");

			if( visualSettings == null )
			{
				data.put("visualSettings", new HashMap<>());
			}
		});
	}

	/**
	 * Заменяет идентификаторы файлов рабочих столов ссылками с типом и id
	 */
	private void migrateDesktops()
	{
		// Step 5: the desktops are changed in place and then all of them are saved without links.
		ObjectSelector desktopSelector = this.queryFactory.selectByField("type", ObjectType.DESKTOP.toString());
		Iterable<StorageObject> desktops = this.storage.selectWithoutBlobId(desktopSelector);

		desktops.forEach( this::migrateDesktop );
		this.storage.saveWithoutLinks(desktops);
	}

	/**
	 * Blank data is skipped. If parsing or conversion fails, the error is printed and the data
	 * property keeps its old value, because it is written only after conversion succeeds.
	 */
	private void migrateDesktop(StorageObject object)
	{
		String data = object.getProperty("data");
		if(data == null || data.equalsIgnoreCase(""))
		{
			return;
		}

		try
		{
			HashMap desktopData = JsonUtils.fromString(data, HashMap.class);
			this.convertFileIds(desktopData);
			if(desktopData.get("pinnedEntities") != null)
			{
				desktopData.remove("pinnedEntities");
			}

			object.setProperty("data", JsonUtils.toJson(desktopData));
		}
		catch(Exception e)
		{
			System.out.println("Ошибка миграции рабочего стола" + object.getProperty("id"));
		}
	}

	/**
	 * Recurses into nested folders. Only String entries count as ids, so a files list that already
	 * holds reference maps has no ids and is left as it is.
	 */
	private void convertFileIds(HashMap data) {
		if(data == null) return;

		if(data.get("files") != null)
		{
			List<String> fileIds = ((ArrayList<?>)data.get("files")).stream()
					.filter((id) -> id instanceof String)
					.map( (id) -> (String)id )
					.collect(Collectors.toList());

			if( fileIds.size() > 0 ) {
				data.put("files", this.loadFileRefs(fileIds));
			}
		}
		if( data.get("folders") != null )
		{
			for( Object folder : (ArrayList)data.get("folders") )
			{
				this.convertFileIds((HashMap) folder);
			}
		}
	}

	/**
	 * References are built only for ids that the storage returns; an id with no stored object gets
	 * no entry.
	 */
	private List<Map<String, String>> loadFileRefs( List<String> ids )
	{
		ObjectSelector selector = this.queryFactory.selectByField("id", ids.toArray(new String[0]));
		Iterable<StorageObject> objects = this.storage.selectWithoutBlobId(selector);

		List<Map<String, String>> result = new ArrayList<>();

		for(StorageObject object : objects)
		{
			result.add(toFileRef(object));
		}

		return result;
	}

	private Map<String, String> toFileRef(StorageObject object)
	{
		String type = object.getProperty("type");
		String id = object.getId();

		Map<String, String> result = new HashMap<>();
		result.put("type", type);
		result.put("id",id);

		return result;
	}


	/**
	 * Миграция дополнительных пользовательских таблиц.
	 * Старые таблицы лежат в свойстве схемы 'user'.
	 */
	@SneakyThrows
	private void migrateAdditionalDatasources() {
		ObjectMapper jsonMapper = new ObjectMapper();
		jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		List<StorageObject> objects = new ArrayList<>();
		Set<String> datasourceNames = this.getAdditionalDatasourceNames();

		String userData = this.settings.getSchemaProperty(SchemaId.empty(), "user");

		// A missing or empty property means there is nothing to move, and nothing is written back.
		if( userData == null || userData.isEmpty() )
		{
			return;
		}

		Map datasoures = JsonUtils.fromStream(new ByteArrayInputStream(userData.getBytes(StandardCharsets.UTF_8)), Map.class);
		Map userDatasources = JsonUtils.fromStream(new ByteArrayInputStream(userData.getBytes(StandardCharsets.UTF_8)), Map.class);

		Set<String> keys = (Set<String>)datasoures.keySet();
		for (String key : keys)
		{
			Map obj = (Map)datasoures.get(key);

			if (obj.get("query") != null)
			{
				if( !datasourceNames.contains(key) )
				{
					obj.put("name", key);

					String id = DataUtils.md5Hex(key);
					StorageObject object = new StorageObject(id);
					object.setProperty("type", ObjectType.ADDITIONAL_DATASOURCE.toString());
					object.setProperty("owner", "");
					object.setProperty("data", jsonMapper.writeValueAsString(obj));
					objects.add(object);
				}

				// Removed whether or not a new object was created, so existing datasources also
				// leave the property.
				userDatasources.remove(key);
			}
		}

		this.storage.save(objects);
		this.settings.setSchemaProperty(SchemaId.empty(), "user", jsonMapper.writeValueAsString(userDatasources));
	}

	/**
	 * Returns the "name" from the data of every stored additional datasource.
	 */
	private Set<String> getAdditionalDatasourceNames() {
		ObjectSelector selector = this.queryFactory.selectByField("type", ObjectType.ADDITIONAL_DATASOURCE.toString());
		Iterable<StorageObject> objects = this.storage.selectWithoutBlobId(selector);

		Set<String> result = new HashSet<>();
		for( StorageObject object : objects )
		{
			Map data = JsonUtils.fromStream(
					new ByteArrayInputStream(object.getProperty("data").getBytes(StandardCharsets.UTF_8)), Map.class);
			result.add((String) data.get("name"));
		}

		return result;
	}

	/**
	 * Step 11: for indicator charts with a state, sets visualSettings.indicator to showSparkline
	 * true and sparklineType "line", replacing any earlier indicator map. All selected charts are
	 * saved.
	 */
	private void setIndicatorSparkline() {
		ObjectSelector chartSelector = this.queryFactory.selectByField("type", ObjectType.CHART.toString());
		ObjectSelector selector = this.queryFactory.selectByField("chartType", "indicator");
		ObjectSelector intersect = this.queryFactory.intersect(chartSelector, selector);
		Iterable<StorageObject> objects = this.storage.selectWithoutBlobId(intersect);

		for( StorageObject object : objects )
		{
			Map data = JsonUtils.fromString(object.getProperty("data"), HashMap.class);

			if( data != null && data.containsKey("state") )
			{
				Map dataState = (Map)data.get("state");

				Map visualSettings;
				if( dataState.containsKey("visualSettings") )
				{
					visualSettings = (Map)dataState.get("visualSettings");
				}
				else
				{
					visualSettings = new HashMap<>();
				}

				Map indicatorSettings = new HashMap<>();
				indicatorSettings.put("showSparkline", true);
				indicatorSettings.put("sparklineType", "line");
				visualSettings.put("indicator", indicatorSettings);

				dataState.put("visualSettings", visualSettings);
				data.put("state", dataState);

				object.setProperty("data", JsonUtils.toJson(data));
			}
		}

		this.storage.saveWithoutLinks(objects);
	}

	/**
	 * Defers changes to one object's parsed data until get is called, then writes the data back
	 * into the object's "data" property and returns the object. migratePictures relies on this so
	 * that actions can read blob ids that exist only after storeAll.
	 */
	private class EntityUpdater implements Supplier<StorageObject>
	{
		private final StorageObject        entity;
		private final Map<String, Object> data;
		private final List<Runnable>      actions = new ArrayList<>();

		public EntityUpdater(StorageObject entity, Map<String, Object> data)
		{
			this.entity = entity;
			this.data = data;
		}

		public void addAction(Runnable action)
		{
			this.actions.add(action);
		}

		public boolean hasActions()
		{
			return this.actions.size() > 0;
		}

		/**
		 * Every call runs all actions again; migratePictures calls get once per updater.
		 */
		public StorageObject apply()
		{
			this.actions.forEach(Runnable::run);
			this.persist(this.entity, this.data);
			return this.entity;
		}

		/**
		 * For Undo objects, the edited model is stored as a JSON string under serializedModel
		 * inside the object's current data, and the other fields of that data are kept.
		 */
		private void persist(StorageObject object, Map<String, Object> data)
		{
			if(ObjectType.UNDO.toString().equals(object.getProperty("type")))
			{
				// У Undo модель хранится в поле serializedModel его данных
				Map<String, Object> dataMap = JsonUtils.fromString(object.getProperty("data"), HashMap.class);
				dataMap.put("serializedModel", JsonUtils.toJson(data));
				data = dataMap;
			}

			object.setProperty("data", JsonUtils.toJson(data));
		}

		@Override
		public StorageObject get()
		{
			return this.apply();
		}
	}
}

/*
 * Dagger module that carries runtime objects passed in by its creator and exposes each of them,
 * marked HandlerQualifier, to the subcomponents that list it. Each provide method except
 * provideBlobStorage returns a constructor argument unchanged, so one module instance shares one
 * executor, transaction manager, data context and so on across its graph. The blob store is built
 * once in the constructor from the runtime context and the binary store and writer, which are
 * neither kept nor provided themselves.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobStore;
import com.e1c.g5rt.ans.core.blobStorage.internal.BlobManagerImpl;
import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;
import com.e1c.g5rt.appengine.core.binary.BinaryStore;
import com.e1c.g5rt.appengine.core.binary.BinaryWriter;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataContext;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataLayerListener;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeContext;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;

import dagger.Module;
import dagger.Provides;

import java.util.Set;

@Module
public class RuntimeModule2 {
  private final ConnectionSource espi;

  private final ITreeSqlExecutor treeSqlExecutor;

  private final TransactionManager transactionManager;

  private final ITreeSqlConnectionTempTablesManager tempTablesManager;

  /**
   * None of the constructor arguments is checked for null here; the factories reject a null only
   * when the value is requested.
   */
  private final DataContext dataLayer;
  private final EntityRuntime entityManager;
  /**
   * Stored and returned as the same object, not copied, so callers see the creator's set.
   */
  private final Set<DataLayerListener> datalayerListeners;

  private final BlobStore blobStorage;

  /**
   * Creates the module; the blob store is built from the runtime context and binary store/writer.
   */
  public RuntimeModule2(
      ConnectionSource espi,
      ITreeSqlExecutor treeSqlExecutor,
      TransactionManager transactionManager,
      ITreeSqlConnectionTempTablesManager tempTablesManager,
      DataContext dataLayer,
      EntityRuntime entityManager,
      Set<DataLayerListener> datalayerListeners,
      RuntimeContext runtimeContext,
      BinaryStore binaryStore,
      BinaryWriter binaryWriter
  ) {
    this.espi = espi;
    this.treeSqlExecutor = treeSqlExecutor;
    this.transactionManager = transactionManager;
    this.tempTablesManager = tempTablesManager;

    this.dataLayer = dataLayer;
    this.entityManager = entityManager;
    this.datalayerListeners = datalayerListeners;

    // Constructed eagerly, even if no graph asks for a BlobStore, so any failure in
    // BlobManagerImpl's constructor surfaces when the module is created.
    this.blobStorage = new BlobManagerImpl(runtimeContext, binaryStore, binaryWriter);
  }

  @HandlerQualifier
  @Provides
  public ConnectionSource provideEspi() { return espi; }

  @HandlerQualifier
  @Provides
  public ITreeSqlExecutor provideTreeSqlExecutor() {
    return treeSqlExecutor;
  }

  @HandlerQualifier
  @Provides
  public TransactionManager provideTransactionManager() {
    return transactionManager;
  }

  @HandlerQualifier
  @Provides
  public ITreeSqlConnectionTempTablesManager provideTempTablesManager() { return tempTablesManager; }

  @HandlerQualifier
  @Provides
  public Set<DataLayerListener> provideDatalayerListeners() { return datalayerListeners; }

  @HandlerQualifier
  @Provides
  public DataContext provideDataLayer() { return dataLayer; }

  @HandlerQualifier
  @Provides
  public EntityRuntime provideEntityManager() { return entityManager; }

  /**
   * Returns the instance created in the constructor, the same object on each call.
   */
  @HandlerQualifier
  @Provides
  public BlobStore provideBlobStorage() { return blobStorage; }
}

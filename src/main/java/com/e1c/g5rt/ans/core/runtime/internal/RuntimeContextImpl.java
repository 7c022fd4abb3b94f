/*
 * Holds the injected PultClient and tree SQL executor and hands both out unchanged through the
 * RuntimeContext interface.
 */
package com.e1c.g5rt.ans.core.runtime.internal;

import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.ans.core.pult.api.PultClient;
import com.e1c.g5rt.ans.core.runtime.api.RuntimeContext;

import javax.inject.Inject;

public class RuntimeContextImpl implements RuntimeContext
{

    private final PultClient pultClient;
    private final ITreeSqlExecutor treeSqlExecutor;

    @Inject
    public RuntimeContextImpl(PultClient pultClient,
            ITreeSqlExecutor treeSqlExecutor)
    {
        this.pultClient = pultClient;
        this.treeSqlExecutor = treeSqlExecutor;
    }

    /**
     * The statistics sink is the PultClient itself; no separate sink object is kept.
     */
    @Override
    public PultClient getStatisticsSink()
    {
        return pultClient;
    }

    @Override
    public ITreeSqlExecutor getTreeSqlExecutor()
    {
        return treeSqlExecutor;
    }
}

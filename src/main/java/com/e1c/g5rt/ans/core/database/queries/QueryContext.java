package com.e1c.g5rt.ans.core.database.queries;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.typemirrors.g5.G5TypeMirrorRegistry;
import com.e1c.g5.datalayer.views.IViewProvider;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime;
import com.e1c.g5rt.types.IG5Type;

import java.util.List;
import java.util.Map;

/**
 * Контекст выполнения запроса.
 */
public class QueryContext
{
    /**
     * Списки типов, сгруппированные по длинному имени.
     */
    public final Map<LongName, List<IG5Type>> typesByName;
    /**
     * Провайдер представлений данных.
     */
    public final IViewProvider viewProvider;
    /**
     * Реестр зарегистрированных зеркал типов.
     */
    public final G5TypeMirrorRegistry typeMirrorRegistry;
    /**
     * Экземпляр среды выполнения сущностей.
     */
    public final EntityRuntime entityRuntime;

    /**
     * Создать контекст выполнения запроса.
     *
     * @param viewProvider
     *            Провайдер представлений данных.
     * @param typesByName
     *            Списки типов, сгруппированные по длинному имени.
     * @param typeMirrorRegistry
     *            Реестр зарегистрированных зеркал типов.
     * @param entityRuntime
     *            Экземпляр среды выполнения сущностей.
     */
    public QueryContext(
        IViewProvider viewProvider,
        Map<LongName, List<IG5Type>> typesByName,
        G5TypeMirrorRegistry typeMirrorRegistry,
        EntityRuntime entityRuntime)
    {
        // All four references are stored as passed, with no null checks; the public final fields
        // cannot be reassigned but the map and its lists stay mutable.
        this.viewProvider = viewProvider;
        // The map is kept by reference, so entries the caller adds or removes later are visible
        // through this context.
        this.typesByName = typesByName;
        this.typeMirrorRegistry = typeMirrorRegistry;
        this.entityRuntime = entityRuntime;
    }
}

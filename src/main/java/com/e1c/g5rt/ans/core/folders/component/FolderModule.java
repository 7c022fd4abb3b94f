/*
 * Dagger module that binds FolderService to FolderServiceImpl, so injection points that ask for
 * FolderService receive that implementation.
 */
package com.e1c.g5rt.ans.core.folders.component;

import com.e1c.g5rt.ans.core.folders.api.FolderService;
import com.e1c.g5rt.ans.core.folders.internal.FolderServiceImpl;
import com.e1c.g5rt.appengine.core.runtime.api.HandlerQualifier;

import dagger.Binds;
import dagger.Module;

/**
 * Модуль для сервиса, работающего с папками
 */
@Module
public abstract class FolderModule
{
    /**
     * Only injection points marked with HandlerQualifier get this binding.
     */
    @HandlerQualifier
    @Binds
    abstract FolderService bindFolderService(FolderServiceImpl folderServiceImpl);
}

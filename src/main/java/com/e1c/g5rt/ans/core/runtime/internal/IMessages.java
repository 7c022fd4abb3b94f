/*
 * Declares the localized message texts as annotated interface methods, reached through the shared
 * Messages instance that LocalizableFactory creates for this interface.
 */
package com.e1c.g5rt.ans.core.runtime.internal;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
public interface IMessages
{
    static IMessages Messages = LocalizableFactory.create(IMessages.class);

    // CHECKSTYLE:OFF - DesignForExtension
    @RuString("Запрос на создание объекта не должен содержать поля 'id'")
    String create_request_must_not_contain_id();

    /**
     * The argument s is meant for the {0} placeholder in the text.
     */
    @RuString("Объекты по ссылкам не найдены: {0}")
    String links_not_found(String s);

    @RuString("Значение поля id в запросе не совпадает с параметром запроса")
    String request_param_id_not_equal_id_field();

    @RuString("Ошибка разбора тела запроса")
    String request_content_error();
    // CHECKSTYLE:ON
}

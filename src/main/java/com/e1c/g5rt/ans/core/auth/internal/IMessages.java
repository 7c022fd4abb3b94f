/*
 * Localised message texts obtained through LocalizableFactory. The Russian default for
 * user_not_allowed_to_use_http_api puts the user name in {0}.
 */
package com.e1c.g5rt.ans.core.auth.internal;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
public interface IMessages {

    IMessages Messages = LocalizableFactory.create(IMessages.class);

    @RuString("Пользователю {0} не разрешено использовать HTTP API. Для разрешения обратитесь к Администратору")
    String user_not_allowed_to_use_http_api(String userName);

}

/*
 * Localized text catalog. LocalizableFactory builds the shared Messages instance from this
 * interface. Each method returns the text bound by its @RuString annotation, written in Russian.
 * The first four texts report a failed object change; three of them put the method's argument into
 * {0} as the object name. The remaining methods take no arguments and return single labels.
 */
package com.e1c.g5rt.ans.core.storage.internal;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
public interface IMessages {
	/**
	 * Created once when the interface is initialized and shared by all users of these texts.
	 */
	static IMessages Messages = LocalizableFactory.create(IMessages.class);

    @RuString("Нельзя изменить версию данных объекта, которая отличается от текущей")
	String they_can_not_change_version_data_that_is_different_from_current_one();

    @RuString("Не удалось изменить объект \"{0}\", так как нет прав на запись.")
	String failed_to_modify_object_0_because_there_is_no_write_permission(String objectName);

    @RuString("Не удалось изменить объект \"{0}\", так как он устарел.")
	String failed_to_modify_object_0_because_it_is_out_date(String objectName);

    @RuString("Ошибка записи объекта \"{0}\" из-за некорректной структуры данных.")
	String failed_to_modify_object_0_because_of_invalid_data(String objectName);

	@RuString("Диаграмма")
	String chart();

	@RuString("Дашборд")
	String dashboard();

	@RuString("Пользователь")
	String user();

    @RuString("Источник данных")
	String query();

	@RuString("Пользовательское поле")
	String user_field();

	@RuString("История")
	String undo();

	@RuString("Рабочий стол")
	String desktop();

	@RuString("Папка")
	String folder();

	@RuString("Пользовательский источник данных")
	String additional_data_source();

	@RuString("Маркерная карты")
	String marker_map();

	@RuString("Тайл сервер")
	String tile_server();

	@RuString("Градиент")
	String gradient();

	@RuString("Цветовая схема")
	String color_scheme();

	@RuString("Карта областей")
	String areas_map();

	@RuString("Маппинг областей карты")
	String areas_mapping();

	@RuString("Двоичный объект")
	String blob();
}

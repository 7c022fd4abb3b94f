/*
 * Platform date parts, each carrying the Russian keyword that getName returns; DatePartMapper
 * never produces DATETIME.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

public enum V8DatePart {
	YEAR("ГОД"),
	QUARTER("КВАРТАЛ"),
	MONTH("МЕСЯЦ"),
	DAY("ДЕНЬ"),
	HOUR("ЧАС"),
	MINUTE("МИНУТА"),
	SECOND("СЕКУНДА"),
	WEEKNUM("НЕДЕЛЯ"),
	WEEKDAY("ДЕНЬНЕДЕЛИ"),
	YEARDAY("ДЕНЬГОДА"),
	DATETIME("ДАТАВРЕМЯ");

	private final String name;

	V8DatePart(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

/*
 * Holds paired English and Russian names for platform object kinds, standard attributes, virtual
 * tables and record types, together with a process-wide current language. Every BilingualTerm
 * reads that static language in getLocalized, so setCurrentLanguage changes the localized text of
 * all terms at once. The terms are static constants built during class initialization, in the
 * order they are declared, and lookup helpers match text against either name.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

public final class TermRegistry {

	private TermRegistry() {
	}

	/**
	 * Starts as Russian and is shared by every term; nothing else in this class writes it.
	 */
	private static Locale2 currentLanguage = Locale2.RU;

	public static final void setCurrentLanguage(Locale2 language) {
		currentLanguage = language;
	}

	/**
	 * Immutable pair of names; all text-based methods check both languages.
	 */
	public static final class BilingualTerm {

		private final String russianName;
		private final String englishName;

		/**
		 * English comes first in the arguments even though the fields are declared in the opposite
		 * order; swapping the arguments silently swaps the languages.
		 */
		public BilingualTerm(String englishName, String russianName) {
			this.englishName = englishName;
			this.russianName = russianName;
		}

		/**
		 * English only when currentLanguage.matches("en") holds; any other language yields the
		 * Russian name.
		 */
		public final String getLocalized() {
			return currentLanguage.matches("en") ? englishName : russianName;
		}

		/**
		 * Only Locale2.EN selects English, and a null argument throws NullPointerException.
		 */
		public final String forLanguage(Locale2 language) {
			return language.equals(Locale2.EN) ? englishName : russianName;
		}

		/**
		 * Only Locale2.ENGLISH_INDEX selects English; every other index returns the Russian name.
		 */
		public final String forIndex(int index) {
			return index == Locale2.ENGLISH_INDEX ? englishName : russianName;
		}

		/**
		 * Case-sensitive: "Ref" and "Ссылка" match refTerm, but "ref" does not.
		 */
		public final boolean matchesExact(String text) {
			return englishName.equals(text) || russianName.equals(text);
		}

		/**
		 * Prefix test on either name, so "RefName" matches refTerm. Since every string starts with
		 * the empty string, emptyTerm returns true for any text.
		 */
		public boolean startsWithKnownPrefix(String text) {
			return text.startsWith(this.getEnglishName()) || text.startsWith(this.getRussianName());
		}

		/**
		 * English is tested first, so text that starts with both names reports EN; text matching
		 * neither throws IllegalArgumentException.
		 */
		public Locale2 languageOf(String text) {
			if (!this.startsWithKnownPrefix(text)) {
				throw new IllegalArgumentException("Term mismatch");
			}
			return text.startsWith(this.getEnglishName()) ? Locale2.EN : Locale2.RU;
		}

		/**
		 * Case-insensitive counterpart of matchesExact: "REF" matches refTerm.
		 */
		public final boolean matchesIgnoreCase(String text) {
			return englishName.equalsIgnoreCase(text) || russianName.equalsIgnoreCase(text);
		}

		public final String getEnglishName() {
			return englishName;
		}

		public final String getRussianName() {
			return russianName;
		}

		/**
		 * The four one-line methods below are aliases: text and getText call getLocalized,
		 * localized calls forLanguage, and matches is case-insensitive, unlike matchesExact.
		 */
		public final String text() { return getLocalized(); }
		public final String getText() { return getLocalized(); }
		public final String localized(Locale2 language) { return forLanguage(language); }
		public final boolean matches(String text) { return matchesIgnoreCase(text); }
	}

	public static final BilingualTerm connectionTerm = new BilingualTerm("Connection", "Подключение");
	public static final BilingualTerm emptyTerm = new BilingualTerm("", "");
	public static final BilingualTerm refTerm = new BilingualTerm("Ref", "Ссылка");
	public static final BilingualTerm thisNodeTerm = new BilingualTerm("ThisNode", "ЭтотУзел");
	public static final BilingualTerm receivedNoTerm = new BilingualTerm("ReceivedNo", "НомерПринятого");
	public static final BilingualTerm sentNoTerm =	new BilingualTerm("SentNo", "НомерОтправленного");

	public static final BilingualTerm recordTypeTerm = new BilingualTerm("RecordType", "ВидДвижения");
	public static final BilingualTerm predefinedDataNameTerm =			new BilingualTerm("PredefinedDataName", "ИмяПредопределенныхДанных");
	public static final BilingualTerm valueTypeTerm = 					new BilingualTerm("ValueType", "ТипЗначения");
	public static final BilingualTerm predefinedTerm = 					new BilingualTerm("Predefined", "Предопределенный");
	public static final BilingualTerm postedTerm = 						new BilingualTerm("Posted", "Проведен");
	public static final BilingualTerm deletionMarkTerm = 				new BilingualTerm("DeletionMark", "ПометкаУдаления");
	public static final BilingualTerm ownerTerm = 						new BilingualTerm("Owner", "Владелец");
	public static final BilingualTerm isFolderTerm = 					new BilingualTerm("IsFolder", "ЭтоГруппа");
	public static final BilingualTerm dateTerm = 						new BilingualTerm("Date", "Дата");
	public static final BilingualTerm parentTerm = 						new BilingualTerm("Parent", "Родитель");
	public static final BilingualTerm descriptionTerm = 				new BilingualTerm("Description", "Наименование");
	public static final BilingualTerm codeTerm = 						new BilingualTerm("Code", "Код");
	public static final BilingualTerm activeTerm = 						new BilingualTerm("Active", "Активность");
	public static final BilingualTerm lineNumberTerm = 					new BilingualTerm("LineNumber", "НомерСтроки");
	public static final BilingualTerm recorderTerm = 					new BilingualTerm("Recorder", "Регистратор");
	public static final BilingualTerm periodTerm = 						new BilingualTerm("Period", "Период");
	public static final BilingualTerm accountingRegisterTerm = 			new BilingualTerm("AccountingRegister", "РегистрБухгалтерии");
	public static final BilingualTerm accumulationRegisterTerm =		new BilingualTerm("AccumulationRegister", "РегистрНакопления");
	public static final BilingualTerm accumulationRecordTypeTerm =		new BilingualTerm("AccumulationRecordType", "ВидДвиженияНакопления");
	public static final BilingualTerm accountingRecordTypeTerm =		new BilingualTerm("AccountingRecordType", "ВидДвиженияБухгалтерии");
	public static final BilingualTerm accountTypeTerm =					new BilingualTerm("AccountType", "ВидСчета");
	/**
	 * Spaced label rather than an identifier, so it does not equal accumulationRecordTypeTerm.
	 */
	public static final BilingualTerm accumulationRecordTypeLabelTerm =			new BilingualTerm("Accumulation record type", "Вид движения накопления");
	public static final BilingualTerm expenseTerm =						new BilingualTerm("Expense", "Расход");
	public static final BilingualTerm receiptTerm =						new BilingualTerm("Receipt", "Приход");
	public static final BilingualTerm businessProcessTerm =				new BilingualTerm("BusinessProcess", "БизнесПроцесс");
	public static final BilingualTerm catalogTerm =						new BilingualTerm("Catalog", "Справочник");
	public static final BilingualTerm constantTerm =					new BilingualTerm("Constant", "Константа");
	public static final BilingualTerm constantsTerm =					new BilingualTerm("Constants", "Константы");
	public static final BilingualTerm documentJournalTerm =				new BilingualTerm("DocumentJournal", "ЖурналДокументов");
	public static final BilingualTerm calculationRegisterTerm = 		new BilingualTerm("CalculationRegister", "РегистрРасчета");
	public static final BilingualTerm chartOfCharacteristicTypesTerm = 	new BilingualTerm("ChartOfCharacteristicTypes", "ПланВидовХарактеристик");
	public static final BilingualTerm chartOfAccountsTerm = 			new BilingualTerm("ChartOfAccounts", "ПланСчетов");
	public static final BilingualTerm chartOfCalculationTypesTerm =	 	new BilingualTerm("ChartOfCalculationTypes", "ПланВидовРасчета");
	public static final BilingualTerm documentTerm =		 			new BilingualTerm("Document", "Документ");
	public static final BilingualTerm sequenceTerm = 					new BilingualTerm("Sequence", "Последовательность");
	public static final BilingualTerm enumTerm = 						new BilingualTerm("Enum", "Перечисление");
	public static final BilingualTerm userTerm = 						new BilingualTerm("User", "Пользовательский");
	public static final BilingualTerm exchangePlanTerm = 				new BilingualTerm("ExchangePlan", "ПланОбмена");
	public static final BilingualTerm externalDataSourceTerm = 			new BilingualTerm("ExternalDataSource", "ВнешнийИсточникДанных");
	public static final BilingualTerm uniqueIdentifierTerm = 			new BilingualTerm("Unique identifier", "Уникальный идентификатор");
	public static final BilingualTerm hierarchyTerm = 					new BilingualTerm("Hierarchy", "Иерархия");
	public static final BilingualTerm informationRegisterTerm = 		new BilingualTerm("InformationRegister", "РегистрСведений");
	public static final BilingualTerm tableTerm = 						new BilingualTerm("Table", "Таблица");
	public static final BilingualTerm temporaryTableTerm =				new BilingualTerm("TemporaryTable", "ВременнаяТаблица");
	public static final BilingualTerm tabularSectionTerm = 				new BilingualTerm("TabularSection", "ТабличнаяЧасть");
	public static final BilingualTerm taskTerm = 						new BilingualTerm("Task", "Задача");

	public static final BilingualTerm turnoversTerm = 						new BilingualTerm("Turnovers", "Обороты");
	public static final BilingualTerm balanceAndTurnoversTerm = 			new BilingualTerm("BalanceAndTurnovers", "ОстаткиИОбороты");
	public static final BilingualTerm infoTerm = 							new BilingualTerm("Info", "Срезы");
	public static final BilingualTerm sliceFirstTerm = 						new BilingualTerm("SliceFirst", "СрезПервых");
	public static final BilingualTerm sliceLastTerm = 						new BilingualTerm("SliceLast", "СрезПоследних");
	public static final BilingualTerm balanceTerm = 						new BilingualTerm("Balance", "Остаток");
	public static final BilingualTerm openingTerm = 						new BilingualTerm("Opening", "Начальный");
	public static final BilingualTerm closingTerm = 						new BilingualTerm("Closing", "Конечный");
	public static final BilingualTerm turnoverTerm = 						new BilingualTerm("Turnover", "Оборот");
	/**
	 * Same names as receiptTerm, but a separate object, so an identity comparison between the two
	 * fails.
	 */
	public static final BilingualTerm receiptMovementTerm = 				new BilingualTerm("Receipt", "Приход");
	public static final BilingualTerm expenseMovementTerm = 				new BilingualTerm("Expense", "Расход");
	public static final BilingualTerm beginOfPeriodTerm = 					new BilingualTerm("BeginOfPeriod", "НачалоПериода");
	public static final BilingualTerm endOfPeriodTerm = 					new BilingualTerm("EndOfPeriod", "КонецПериода");
	public static final BilingualTerm periodicityTerm = 					new BilingualTerm("Periodicity", "Периодичность");
	/**
	 * Built by concatenation: "Opening"+"Balance" gives "OpeningBalance", and
	 * "Начальный"+"Остаток" gives "НачальныйОстаток". It must stay below openingTerm and
	 * balanceTerm, because a forward reference in a static initializer does not compile.
	 */
	public static final BilingualTerm openingBalanceTerm = 					new BilingualTerm(
			openingTerm.getEnglishName().concat(balanceTerm.getEnglishName()),
			openingTerm.getRussianName().concat(balanceTerm.getRussianName()));
	public static final BilingualTerm closingBalanceTerm = 					new BilingualTerm(
			closingTerm.getEnglishName().concat(balanceTerm.getEnglishName()),
			closingTerm.getRussianName().concat(balanceTerm.getRussianName()));

	/**
	 * Exact, case-sensitive match against three terms: "ВидСчета" gives true, "accounttype" gives
	 * false, and "RecordType" gives false because recordTypeTerm is not checked.
	 */
	public static boolean isRecordTypeName(String name) {
		return accumulationRecordTypeTerm.matchesExact(name)
			|| accountingRecordTypeTerm.matchesExact(name)
			|| accountTypeTerm.matchesExact(name);
	}

}

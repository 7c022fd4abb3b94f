/*
 * Lists the kinds of metadata object, each tied to a bilingual term from TermRegistry, and
 * resolves a kind from either its Russian or English name through a static map filled once when
 * the enum class loads. fromName is an exact-match map lookup, while toString is derived from the
 * Java constant name instead of from the term.
 */
package com.e1c.g5rt.ans.core.database.internal.meta;

import com.e1c.g5rt.utils.common.G5Strings;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry;

import java.util.HashMap;
import java.util.Map;

enum MetadataKind {
	Document(TermRegistry.documentTerm),
	Sequence(TermRegistry.sequenceTerm),
	Catalog(TermRegistry.catalogTerm),
	AccountingRegister(TermRegistry.accountingRegisterTerm),
	AccumulationRegister(TermRegistry.accumulationRegisterTerm),
	InformationRegister(TermRegistry.informationRegisterTerm),
	ChartOfCharacteristicTypes(TermRegistry.chartOfCharacteristicTypesTerm),
	ChartOfAccounts(TermRegistry.chartOfAccountsTerm),
	ChartOfCalculationTypes(TermRegistry.chartOfCalculationTypesTerm),
	ExchangePlan(TermRegistry.exchangePlanTerm),
	Enum(TermRegistry.enumTerm),
	AccumulationMovementType(TermRegistry.accumulationRecordTypeTerm),
	AccountingMovementType(TermRegistry.accountingRecordTypeTerm),
	AccountType(TermRegistry.accountTypeTerm),
	Constant(TermRegistry.constantTerm),
	Constants(TermRegistry.constantsTerm),
	BusinessProcess(TermRegistry.businessProcessTerm),
	DocumentJournal(TermRegistry.documentJournalTerm),
	CalculationRegister(TermRegistry.calculationRegisterTerm),
	Task(TermRegistry.taskTerm),
	ExternalDataSource(TermRegistry.externalDataSourceTerm),
	Custom(TermRegistry.emptyTerm),
	GlobalCustom(TermRegistry.userTerm);
	
	/**
	 * Supplies both lookup names for the kind, so changing a term changes which strings fromName
	 * accepts.
	 */
	public final TermRegistry.BilingualTerm adapterType;
	
	/**
	 * Filled in the static block rather than in the constructor because enum constants are
	 * constructed before the class's other static fields are initialized, so the map would still
	 * be null inside the constructor.
	 */
	private final static Map<String, MetadataKind> kindsByName = new HashMap<>();
	
	// Each kind can be looked up by either of its two names
	static {
		for (var kind : values()) {
			kindsByName.put(kind.adapterType.getRussianName(), kind);
			// If two kinds share a name, the kind declared later wins, since HashMap.put
			// overwrites the earlier entry.
			kindsByName.put(kind.adapterType.getEnglishName(), kind);
		}
	}
	
	MetadataKind(TermRegistry.BilingualTerm adapterType) {
		this.adapterType = adapterType;
	}
	
	/**
	 * Returns null when no kind has exactly that name; the match is case-sensitive because it is a
	 * plain HashMap lookup.
	 */
	public static MetadataKind fromName(String name) {
		return kindsByName.get(name);
	}
	
	@Override
	public String toString() {
		// Built from name(), not from adapterType, so fromName(kind.toString()) is not guaranteed
		// to find the kind again.
		return G5Strings.uncapitalize(name());
	}
}

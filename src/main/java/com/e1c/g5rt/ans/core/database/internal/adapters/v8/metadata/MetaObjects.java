/*
 * Groups metadata objects by kind into sixteen lists, and Jackson binds each list to a capitalized
 * JSON key such as "Catalogs". A key missing from the input leaves its list null, so code that
 * reads these lists must check for null before iterating. It holds the same lists as Metadata but
 * has no version or configuration.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public final class MetaObjects {
    // The annotation string, not the field name, sets the JSON key: renaming a field keeps its
    // binding, but changing the string breaks the match with the input, which Jackson compares
    // case-sensitively by default.
    @JsonProperty("AccountingRegisters")
    public List<AccountingRegister> accountingRegisters;

    @JsonProperty("AccumulationRegisters")
    public List<AccumulationRegister> accumulationRegisters;

    @JsonProperty("InformationRegisters")
    public List<InformationRegister> informationRegisters;

    @JsonProperty("CalculationRegisters")
    public List<CalculationRegister> calculationRegisters;

    @JsonProperty("Catalogs")
    public List<Catalog> catalogs;

    @JsonProperty("Documents")
    public List<Document> documents;
    @JsonProperty("ChartsOfAccounts")
    public List<Catalog> chartsOfAccounts;

    @JsonProperty("ChartsOfCalculationTypes")
    public List<ChartsOfCalculationType> chartsOfCalculationTypes;

    @JsonProperty("ChartsOfCharacteristicTypes")
    public List<ChartsOfCharacteristicType> chartsOfCharacteristicTypes;

    @JsonProperty("BusinessProcesses")
    public List<BusinessProcess> businessProcesses;

    @JsonProperty("ExternalDataSources")
    public List<ExternalDataSource> externalDataSources;

    @JsonProperty("DocumentJournals")
    public List<DocumentJournal> documentJournals;

    @JsonProperty("Tasks")
    public List<Task> tasks;

    @JsonProperty("Enums")
    public List<Enum> enums;

    @JsonProperty("ExchangePlans")
    public List<ExchangePlan> exchangePlans;

    @JsonProperty("CommonAttributes")
    public List<CommonAttribute> commonAttributes;
}

/*
 * Full metadata snapshot holding a version string, the Configuration, and sixteen lists of objects
 * by kind, bound by Jackson to the same capitalized keys as MetaObjects. A list stays null when
 * its key is missing from the input or when the object is built directly, so code that fills lists
 * by hand should call initAllArrays first.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata;

import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@DisableProguard
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
public final class Metadata {
  // These two fields carry no annotation, so under Jackson's default naming they bind to keys
  // named exactly version and configuration.
  public String version;
  public Configuration configuration;

  // Each annotated key must match the input exactly, capitals included, or the list is left null.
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

  // Assigns a new empty ArrayList to each of the sixteen lists and leaves version and
  // configuration unchanged. The lists are replaced rather than cleared, so any code still holding
  // an old list keeps its entries, and calling this after deserialization throws away everything
  // that was read.
  public void initAllArrays() {
    accountingRegisters =
        new ArrayList<AccountingRegister>();
    accumulationRegisters =
        new ArrayList<AccumulationRegister>();
    informationRegisters =
        new ArrayList<InformationRegister>();
    calculationRegisters =
        new ArrayList<CalculationRegister>();
    catalogs = new ArrayList<Catalog>();
    documents = new ArrayList<Document>();
    chartsOfAccounts = new ArrayList<Catalog>();
    chartsOfCalculationTypes =
        new ArrayList<ChartsOfCalculationType>();
    chartsOfCharacteristicTypes =
        new ArrayList<ChartsOfCharacteristicType>();
    businessProcesses = new ArrayList<BusinessProcess>();
    externalDataSources =
        new ArrayList<ExternalDataSource>();
    documentJournals =
        new ArrayList<DocumentJournal>();
    tasks = new ArrayList<Task>();
    enums = new ArrayList<Enum>();
    exchangePlans =
        new ArrayList<ExchangePlan>();
    commonAttributes =
        new ArrayList<CommonAttribute>();
  }
}

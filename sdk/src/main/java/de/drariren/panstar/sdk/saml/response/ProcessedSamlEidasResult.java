/*
 * Extends the SAML result with eIDAS data. The base constructor first checks the status and fills
 * the generic fields from the assertion. This constructor then builds the legal-person data and
 * its per-attribute flags. Last, it swaps the base personal-data and operations objects for eIDAS
 * natural-person subtypes that also carry Sex. The swap must come after the super call: the
 * private build methods here overload the base ones rather than override them, so the base
 * constructor fills plain types. The sending member state and level of assurance are read on each
 * call from the first EidasExtension value of the assertion.
 */
package de.drariren.panstar.sdk.saml.response;

import de.bund.bsi.eid240.OperationsResponderType;
import de.bund.bsi.eid240.PersonalDataType;
import de.drariren.panstar.sdk.saml.exception.SamlAuthenticationException;
import de.drariren.panstar.sdk.saml.exception.UnsuccessfulSamlAuthenticationProcessException;
import de.drariren.panstar.sdk.utils.constant.EIDAttributeName;
import de.drariren.panstar.sdk.utils.constant.LevelOfAssuranceType;

import java.util.HashMap;
import java.util.Map;

/**
 * The processed Result of the answer of the provider (IdP) for a SAML eIDAS authentication.
 *
 */
public class ProcessedSamlEidasResult extends ProcessedSamlResult
{

  // required for serialization
  private static final long serialVersionUID = 1L;

  /**
   * Legal-person attributes, each taken from the first value of its attribute; any attribute
   * absent from the assertion leaves its field null.
   */
  private final EidasLegalPersonData eidasLegalPersonData;

  /**
   * One NOTONCHIP, ALLOWED or PROHIBITED flag for each legal attribute, decided by
   * toAttributeResponderType.
   */
  private final EidasLegalPersonOperationsResponderType eidasLegalPersonOperationsAllowedByUser;

  ProcessedSamlEidasResult(ParsedResponse response) throws UnsuccessfulSamlAuthenticationProcessException,
    SamlAuthenticationException
  {
    super(response);
    // Reached only on a success status, because the super constructor throws otherwise; both
    // builders read the assertion that super stored.
    this.eidasLegalPersonData = buildLegalPersonData();
    this.eidasLegalPersonOperationsAllowedByUser = buildEidasLegalPersonOperationResponderType();

    // replace the values filled by the super-class with the eIDAS natural person types
    super.setPersonalData(buildPersonalDataType(new EidasNaturalPersonData()));
    super.setOperationsAllowedByUser(buildOperationsResponderType(new EidasNaturalPersonOperationsResponderType()));
  }

  private EidasLegalPersonData buildLegalPersonData()
  {
    // LegalAddress goes through the same place conversion as birth and residence places:
    // structured place first, then free text, then no-place info.
    return new EidasLegalPersonData(getFirstString(EIDAttributeName.LegalName),
                                    getFirstString(EIDAttributeName.LegalPersonIdentifier),
                                    toGeneralPlaceType(extractMap(EIDAttributeName.LegalAddress)),
                                    getFirstString(EIDAttributeName.VATRegistration),
                                    getFirstString(EIDAttributeName.TaxReference),
                                    getFirstString(EIDAttributeName.BusinessCodes),
                                    getFirstString(EIDAttributeName.LEI),
                                    getFirstString(EIDAttributeName.EORI),
                                    getFirstString(EIDAttributeName.SEED),
                                    getFirstString(EIDAttributeName.SIC));
  }

  /**
   * Reads the included IdentityFlavour from the result.
   */
  public String getIdentityFlavour()
  {
    // Reads the assertion on each call instead of a stored field.
    return getFirstString(EIDAttributeName.IdentityFlavour);
  }

  /**
   * Gives the SendingMemberState from the response-data.
   *
   * @return the sendingMemberState from the response data
   */
  @SuppressWarnings("unchecked")
  public String getSendingMemberState()
  {
    // When the extension is missing, an empty map is returned, so the result is null rather than
    // an exception.
    return getEidasExtensionValuesAsMap().getOrDefault("SendingMemberState", null);
  }

  /**
   * Gives the level of assurance received in the response-data.
   *
   */
  @SuppressWarnings("unchecked")
  public LevelOfAssuranceType getReceivedLevelOfAssurance()
  {
    // A missing key passes null to byUri; whatever byUri cannot resolve comes back as an empty
    // Optional and is returned here as null.
    return LevelOfAssuranceType.byUri(getEidasExtensionValuesAsMap().getOrDefault("LevelOfAssurance", null))
                               .orElse(null);
  }

  private Map<String, String> getEidasExtensionValuesAsMap()
  {
    // Reads through getAttributes, not through getAttributeValue as the base helpers do; only the
    // first value is used, and it is cast to a string-to-string map.
    Object[] eidasExtensionAttributes = super.assertion.getAttributes().get(EIDAttributeName.EidasExtension.name());
    if (eidasExtensionAttributes == null || eidasExtensionAttributes.length == 0)
    {
      return new HashMap<>();
    }
    return (HashMap<String, String>)eidasExtensionAttributes[0];
  }

  private PersonalDataType buildPersonalDataType(EidasNaturalPersonData personalDataType)
  {
    super.buildPersonalDataType(personalDataType);
    // Sex is the only field added beyond the base personal data; its raw first string is mapped
    // through Gender.
    personalDataType.setSex(Gender.findByPanstarResponseValue(getFirstString(EIDAttributeName.Sex)));
    return personalDataType;
  }

  private OperationsResponderType buildOperationsResponderType(EidasNaturalPersonOperationsResponderType operationsResponderType)
  {
    super.buildOperationsResponderType(operationsResponderType);
    // The Sex flag is decided the same way as every other attribute flag.
    operationsResponderType.setSex(toAttributeResponderType(EIDAttributeName.Sex));
    return operationsResponderType;
  }

  private EidasLegalPersonOperationsResponderType buildEidasLegalPersonOperationResponderType()
  {
    EidasLegalPersonOperationsResponderType operationsResponderType = new EidasLegalPersonOperationsResponderType();
    operationsResponderType.setName(toAttributeResponderType(EIDAttributeName.LegalName));
    operationsResponderType.setPersonIdentifier(toAttributeResponderType(EIDAttributeName.LegalPersonIdentifier));
    operationsResponderType.setAddress(toAttributeResponderType(EIDAttributeName.LegalAddress));
    operationsResponderType.setVatRegistration(toAttributeResponderType(EIDAttributeName.VATRegistration));
    operationsResponderType.setTaxReference(toAttributeResponderType(EIDAttributeName.TaxReference));
    operationsResponderType.setBusinessCodes(toAttributeResponderType(EIDAttributeName.BusinessCodes));
    operationsResponderType.setLegalEntityIdentifier(toAttributeResponderType(EIDAttributeName.LEI));
    operationsResponderType.setEconomicOperatorRegistrationAndIdentification(toAttributeResponderType(EIDAttributeName.EORI));
    operationsResponderType.setSystemForExchangeOfExciseData(toAttributeResponderType(EIDAttributeName.SEED));
    operationsResponderType.setStandardIndustrialClassification(toAttributeResponderType(EIDAttributeName.SIC));
    return operationsResponderType;
  }

  public EidasLegalPersonData getLegalPersonData()
  {
    return eidasLegalPersonData;
  }

  public EidasLegalPersonOperationsResponderType getEidasLegalPersonOperationsAllowedByUser()
  {
    return eidasLegalPersonOperationsAllowedByUser;
  }

  // getters returning the concrete eIDAS types

  public EidasNaturalPersonData getEidasNaturalPersonData()
  {
    // The cast holds because the constructor replaces the base personal data with an
    // EidasNaturalPersonData whenever it completes.
    return (EidasNaturalPersonData)super.getPersonalData();
  }

  public EidasNaturalPersonOperationsResponderType getEidasNaturalPersonOperationsAllowedByUser()
  {
    // Holds for the same reason, since the constructor installs an
    // EidasNaturalPersonOperationsResponderType.
    return (EidasNaturalPersonOperationsResponderType)super.getOperationsAllowedByUser();
  }
}

/*
 * Turns a parsed SAML response into a GetResultResponse. The constructor copies the response
 * header fields. On a success status it converts each eID attribute of the assertion into its
 * typed field: personal data, verifications, operation flags, transaction attestation, level of
 * assurance, eID type and document validity. Only then does it attach the Result. On any other
 * status it builds a Result with the minor code and message and throws it inside an
 * UnsuccessfulSamlAuthenticationProcessException. Conversion reads the shared assertion through
 * getFirstValue, so only the first value of each attribute counts and missing attributes become
 * null. The package-private builders and toAttributeResponderType are reused by the eIDAS
 * subclass.
 */
package de.drariren.panstar.sdk.saml.response;

import de.bund.bsi.eid240.AttributeResponseType;
import de.bund.bsi.eid240.EIDTypeResponseType;
import de.bund.bsi.eid240.EIDTypeUsedType;
import de.bund.bsi.eid240.GeneralDateType;
import de.bund.bsi.eid240.GeneralPlaceType;
import de.bund.bsi.eid240.GetResultResponse;
import de.bund.bsi.eid240.OperationsResponderType;
import de.bund.bsi.eid240.PersonalDataType;
import de.bund.bsi.eid240.PlaceType;
import de.bund.bsi.eid240.RestrictedIDType;
import de.bund.bsi.eid240.TransactionAttestationResponseType;
import de.bund.bsi.eid240.VerificationResultType;
import de.drariren.panstar.sdk.saml.exception.SamlAuthenticationException;
import de.drariren.panstar.sdk.saml.exception.UnsuccessfulSamlAuthenticationProcessException;
import de.drariren.panstar.sdk.utils.constant.Common;
import de.drariren.panstar.sdk.utils.constant.EIDAttributeName;
import de.drariren.panstar.sdk.utils.constant.SamlError;
import de.drariren.panstar.sdk.utils.xml.XmlUtils;

import jakarta.xml.bind.DatatypeConverter;
import jakarta.xml.bind.JAXB;
import jakarta.xml.bind.JAXBElement;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.dom.DOMResult;

import oasis.names.tc.dss._1_0.core.schema.AnyType;
import oasis.names.tc.dss._1_0.core.schema.InternationalStringType;
import oasis.names.tc.dss._1_0.core.schema.Result;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The processed Result of the answer of the provider (IdP) for a SAML authentication.
 *
 */
public class ProcessedSamlResult extends GetResultResponse
{

  private static final Logger LOG = LoggerFactory.getLogger(ProcessedSamlResult.class);

  // required for serialization
  private static final long serialVersionUID = 1L;

  private final String samlResponseID;

  private final String inResponseTo;

  private final Instant issueInstant;

  private final String destination;

  // not serializable and only needed while processing
  final transient ParsedAssertion assertion;

  /**
   * Request value the SP put into the place verification, read from a CommunityID entry or a plain
   * string; null if the attribute is absent.
   */
  private final String placeVerificationReferenceValue;

  /**
   * Requested age from the age verification attribute, read from its Age entry or a plain string;
   * null if the attribute is absent.
   */
  private final String ageVerificationReferenceValue;

  /**
   * Null when the DocumentValidity attribute is missing or empty.
   */
  private final DocumentValidityResult documentValidityResult;

  ProcessedSamlResult(ParsedResponse response) throws UnsuccessfulSamlAuthenticationProcessException,
    SamlAuthenticationException
  {
    this.samlResponseID = response.getResponse().getID();
    this.inResponseTo = response.getResponse().getInResponseTo();
    this.issueInstant = response.getResponse().getIssueInstant();
    this.destination = response.getResponse().getDestination();
    this.assertion = response.getAssertion();

    // The major code is set before branching, so the result carried by the exception has it too.
    Result result = new Result();
    result.setResultMajor(response.getStatusCode());
    if (response.isStatusSuccess())
    {
      // Each builder reads only the assertion; getVerificationRequestValue can throw
      // SamlAuthenticationException, which ends construction.
      setPersonalData(buildPersonalDataType(new PersonalDataType()));
      setFulfilsAgeVerification(buildVerificationResultType(EIDAttributeName.AgeVerification));
      this.ageVerificationReferenceValue = getVerificationRequestValue(EIDAttributeName.AgeVerification);
      setFulfilsPlaceVerification(buildVerificationResultType(EIDAttributeName.PlaceVerification));
      this.placeVerificationReferenceValue = getVerificationRequestValue(EIDAttributeName.PlaceVerification);
      setOperationsAllowedByUser(buildOperationsResponderType(new OperationsResponderType()));
      setTransactionAttestationResponse(buildTransactionAttestationResponseType());
      setLevelOfAssuranceResult(getFirstString(EIDAttributeName.LevelOfAssurance));
      setEIDTypeResponse(buildEIDTypeResponseType());
      this.documentValidityResult = buildDocumentValidityResultType();
      // The Result is attached last, after every field has been filled.
      setResult(result);
    }
    else
    {
      // build an unsuccessful status so that the computed information can be passed with the exception.
      String minorStatusCode = response.getMinorStatusCode();
      // find the matching SamlError for the minor status code
      SamlError samlError = SamlError.getSamlErrorFromMinorStatusCode(minorStatusCode);
      // The raw minor code is recorded in the result next to the SamlError looked up from it.
      result.setResultMinor(minorStatusCode);
      // Without a status message the result gets no ResultMessage.
      if (response.getStatusMessage() != null)
      {
        InternationalStringType ist = new InternationalStringType();
        // Unfortunately there is no way to get the language-configuration from the SamlResponse at the moment.
        ist.setLang("EN");
        ist.setValue(response.getStatusMessage());
        result.setResultMessage(ist);
      }

      // The header fields go with the exception so a caller can still match the failure to its
      // request; the reference values and document validity are never set on this path because
      // construction ends here.
      throw new UnsuccessfulSamlAuthenticationProcessException("Result was not success but was: "
        + result.getResultMajor(), result, samlError, samlResponseID, inResponseTo, issueInstant, destination);
    }
  }

  private DocumentValidityResult buildDocumentValidityResultType()
  {

    // The map must hold ReferenceDate as an ISO-8601 date string and Status as text that names a
    // DocumentValidityStatus constant once upper-cased. An unknown name throws
    // IllegalArgumentException, and a missing Status throws NullPointerException.
    Map<String, Object> map = extractMap(EIDAttributeName.DocumentValidity);
    if (map == null || map.isEmpty())
    {
      return null;
    }
    return new DocumentValidityResult(LocalDate.parse((String)map.get("ReferenceDate")),
                                      DocumentValidityResult.DocumentValidityStatus.valueOf(((String)map.get("Status")).toUpperCase()));
  }

  /**
   * Fills an instance passed in by the caller so the eIDAS subclass can pass its own subtype; each
   * field is the first value of its attribute, or null.
   */
  PersonalDataType buildPersonalDataType(PersonalDataType personalDataType)
  {
    personalDataType.setDocumentType(getFirstString(EIDAttributeName.DocumentType));
    personalDataType.setIssuingState(getFirstString(EIDAttributeName.IssuingState));
    // The expiry date is used only when the assertion already holds an XMLGregorianCalendar; any
    // other type, a string included, gives null.
    personalDataType.setDateOfExpiry(getDateOfExpiry());
    personalDataType.setGivenNames(getFirstString(EIDAttributeName.GivenNames));
    personalDataType.setFamilyNames(getFirstString(EIDAttributeName.FamilyNames));
    personalDataType.setArtisticName(getFirstString(EIDAttributeName.ArtisticName));
    personalDataType.setAcademicTitle(getFirstString(EIDAttributeName.AcademicTitle));
    personalDataType.setDateOfBirth(getDateOfBirth());
    personalDataType.setPlaceOfBirth(toGeneralPlaceType(extractMap(EIDAttributeName.PlaceOfBirth)));
    personalDataType.setNationality(getFirstString(EIDAttributeName.Nationality));
    personalDataType.setBirthName(getFirstString(EIDAttributeName.BirthName));
    personalDataType.setPlaceOfResidence(toGeneralPlaceType(extractMap(EIDAttributeName.PlaceOfResidence)));
    personalDataType.setCommunityID(getFirstString(EIDAttributeName.CommunityID));
    personalDataType.setResidencePermitI(getFirstString(EIDAttributeName.ResidencePermitI));
    personalDataType.setRestrictedID(getRestrictedID());
    return personalDataType;
  }

  private XMLGregorianCalendar getDateOfExpiry()
  {
    Object result = getFirstValue(EIDAttributeName.DateOfExpiry);
    if (result instanceof XMLGregorianCalendar c)
    {
      return c;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private GeneralDateType getDateOfBirth()
  {
    // DateString is copied as is, while DateValue is parsed separately, so an unparseable value
    // still leaves a usable date string.
    Map<String, Object> map = extractMap(EIDAttributeName.DateOfBirth);
    if (map == null || map.isEmpty())
    {
      return null;
    }
    GeneralDateType generalDateType = new GeneralDateType();
    generalDateType.setDateString((String)map.get("DateString"));
    try
    {
      generalDateType.setDateValue(XmlUtils.toXmlGregorianCalendar((String)map.get("DateValue")));
    }
    catch (DatatypeConfigurationException | IllegalArgumentException e)
    {
      LOG.debug("cannot process dateValue, use dateString only", e);
    }
    return generalDateType;
  }

  @SuppressWarnings("unchecked")
  static GeneralPlaceType toGeneralPlaceType(Map<String, Object> place)
  {
    // Exactly one of structured, free-text or no-place info is set, in that priority; a
    // StructuredPlace entry wins even when FreetextPlace is also present.
    if (place == null || place.isEmpty())
    {
      return null;
    }

    GeneralPlaceType generalPlaceType = new GeneralPlaceType();
    Map<String, Object> structuredValues = (Map<String, Object>)place.get("StructuredPlace");
    if (structuredValues != null)
    {
      PlaceType placeType = new PlaceType();
      // StringUtils.trim is null-safe, so missing parts stay null; for example "  X  " becomes
      // "X".
      placeType.setCity(StringUtils.trim((String)structuredValues.get("City")));
      placeType.setCountry(StringUtils.trim((String)structuredValues.get("Country")));
      placeType.setStreet(StringUtils.trim((String)structuredValues.get("Street")));
      placeType.setZipCode(StringUtils.trim((String)structuredValues.get("ZipCode")));
      placeType.setState(StringUtils.trim((String)structuredValues.get("State")));
      generalPlaceType.setStructuredPlace(placeType);
    }
    else
    {
      String freetextPlace = StringUtils.trim((String)place.get("FreetextPlace"));
      // Free text made only of whitespace trims to an empty string, which is not null, so it is
      // still chosen over NoPlaceInfo.
      if (freetextPlace != null)
      {
        generalPlaceType.setFreetextPlace(freetextPlace);
      }
      else
      {
        generalPlaceType.setNoPlaceInfo(StringUtils.trim((String)place.get("NoPlaceInfo")));
      }
    }
    return generalPlaceType;
  }

  @SuppressWarnings("unchecked")
  private RestrictedIDType getRestrictedID()
  {
    Map<String, Object> map = extractMap(EIDAttributeName.RestrictedID);
    // Checks for the ID key rather than for emptiness, since only that entry is used.
    if (map == null || !map.containsKey("ID"))
    {
      return null;
    }
    RestrictedIDType restrictedIDType = new RestrictedIDType();
    // The hex text is trimmed and decoded; for example " 0a1B " gives the two bytes 0x0A and 0x1B,
    // and non-hex text throws IllegalArgumentException.
    restrictedIDType.setID(DatatypeConverter.parseHexBinary(((String)map.get("ID")).trim()));
    return restrictedIDType;
  }

  @SuppressWarnings("unchecked")
  private String getVerificationRequestValue(EIDAttributeName eidAttribute) throws SamlAuthenticationException
  {
    // Only the two verification attributes carry a request value; any other attribute is rejected
    // before the assertion is read.
    if (eidAttribute != EIDAttributeName.AgeVerification && eidAttribute != EIDAttributeName.PlaceVerification)
    {
      throw new SamlAuthenticationException("Cannot get the Verification Request for value for the eID attribute "
        + eidAttribute);
    }
    Map<String, Object> map = extractMap(eidAttribute);
    if (map == null || map.isEmpty())
    {
      return null;
    }
    // Request may come structured or flat: a map is read under Age or CommunityID depending on the
    // attribute, and a string is trimmed. A missing Request falls through to the exception, with
    // null as the type name.
    Object request = map.get("Request");
    if (request instanceof Map<?, ?> m)
    {
      return (String)m.get(eidAttribute == EIDAttributeName.AgeVerification ? "Age" : "CommunityID");
    }
    if (request instanceof String s)
    {
      return s.trim();
    }
    throw new SamlAuthenticationException("Unexpected type for the request parameter of an VerificationResultType: "
      + Optional.ofNullable(request).map(Object::getClass).map(Class::getName).orElse(null));
  }

  private VerificationResultType buildVerificationResultType(EIDAttributeName eidAttribute)
  {
    @SuppressWarnings("unchecked")
    Map<String, Object> map = extractMap(eidAttribute);
    if (map == null || map.isEmpty())
    {
      return null;
    }
    // Defaults to false, so a missing or unreadable Result counts as not fulfilled.
    boolean fulfilsRequest = false;
    Object result = map.get("Result");
    // A structured Result is unwrapped to its FulfilsRequest entry so both shapes end in the same
    // string check. For example " TRUE " trims to TRUE, which Boolean.parseBoolean accepts
    // regardless of case, while "yes" gives false.
    if (result instanceof Map<?, ?> m)
    {
      result = m.get("FulfilsRequest");
    }
    if (result instanceof String s)
    {
      fulfilsRequest = Boolean.parseBoolean(s.trim());
    }
    VerificationResultType veriResult = new VerificationResultType();
    veriResult.setFulfilsRequest(fulfilsRequest);
    return veriResult;
  }

  /**
   * Sets a flag for every base attribute, the two verifications included; the eIDAS subclass adds
   * its own flags to the same instance.
   */
  OperationsResponderType buildOperationsResponderType(OperationsResponderType operationsResponderType)
  {
    operationsResponderType.setDocumentType(toAttributeResponderType(EIDAttributeName.DocumentType));
    operationsResponderType.setIssuingState(toAttributeResponderType(EIDAttributeName.IssuingState));
    operationsResponderType.setDateOfExpiry(toAttributeResponderType(EIDAttributeName.DateOfExpiry));
    operationsResponderType.setGivenNames(toAttributeResponderType(EIDAttributeName.GivenNames));
    operationsResponderType.setFamilyNames(toAttributeResponderType(EIDAttributeName.FamilyNames));
    operationsResponderType.setArtisticName(toAttributeResponderType(EIDAttributeName.ArtisticName));
    operationsResponderType.setAcademicTitle(toAttributeResponderType(EIDAttributeName.AcademicTitle));
    operationsResponderType.setDateOfBirth(toAttributeResponderType(EIDAttributeName.DateOfBirth));
    operationsResponderType.setPlaceOfBirth(toAttributeResponderType(EIDAttributeName.PlaceOfBirth));
    operationsResponderType.setNationality(toAttributeResponderType(EIDAttributeName.Nationality));
    operationsResponderType.setBirthName(toAttributeResponderType(EIDAttributeName.BirthName));
    operationsResponderType.setPlaceOfResidence(toAttributeResponderType(EIDAttributeName.PlaceOfResidence));
    operationsResponderType.setCommunityID(toAttributeResponderType(EIDAttributeName.CommunityID));
    operationsResponderType.setResidencePermitI(toAttributeResponderType(EIDAttributeName.ResidencePermitI));
    operationsResponderType.setRestrictedID(toAttributeResponderType(EIDAttributeName.RestrictedID));
    operationsResponderType.setAgeVerification(toAttributeResponderType(EIDAttributeName.AgeVerification));
    operationsResponderType.setPlaceVerification(toAttributeResponderType(EIDAttributeName.PlaceVerification));
    return operationsResponderType;
  }

  /**
   * NOTONCHIP is tested first, so it wins over ALLOWED for an attribute that is also named in the
   * assertion. ALLOWED depends only on the name being present, not on it having a value.
   */
  AttributeResponseType toAttributeResponderType(EIDAttributeName attributeName)
  {
    // check NOTONCHIP
    if (isNotOnChip(attributeName))
    {
      return AttributeResponseType.NOTONCHIP;
    }

    // check ALLOWED
    if (assertion.getAttributeNames().contains(attributeName.name()))
    {
      return AttributeResponseType.ALLOWED;
    }

    // otherwise its PROHIBITED
    return AttributeResponseType.PROHIBITED;
  }

  private TransactionAttestationResponseType buildTransactionAttestationResponseType()
  {
    // Returns null only when both parts are absent; each part is then added on its own, so either
    // may appear alone.
    if (getTransactionAttestationData() == null && getTransactionAttestationFormat() == null)
    {
      return null;
    }
    TransactionAttestationResponseType transactionAttestationResponseType = new TransactionAttestationResponseType();
    if (getTransactionAttestationData() != null)
    {
      // The attestation string is wrapped in an element named by TRANSACTION_ATTESTATION_QNAME and
      // marshalled into a fresh DOM document, whose root element becomes the single content of the
      // AnyType.
      JAXBElement<String> jaxbElement = new JAXBElement<>(Common.TRANSACTION_ATTESTATION_QNAME,
                                                          String.class,
                                                          getTransactionAttestationData());
      Document document = XmlUtils.getDocumentBuilder().newDocument();
      JAXB.marshal(jaxbElement, new DOMResult(document));
      Element element = document.getDocumentElement();
      AnyType any = new AnyType();
      any.getAnies().add(element);
      transactionAttestationResponseType.setTransactionAttestationData(any);
    }
    if (getTransactionAttestationFormat() != null)
    {
      transactionAttestationResponseType.setTransactionAttestationFormat(getTransactionAttestationFormat());
    }
    return transactionAttestationResponseType;
  }

  private String getTransactionAttestationFormat()
  {
    Object extracted = extractTransactionAttestationAttribute("TransactionAttestationFormat");
    if (extracted instanceof String s)
    {
      return s;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private String getTransactionAttestationData()
  {
    // The data may be a plain string or a map that holds it under TransactionAttestation; anything
    // else gives null.
    Object extracted = extractTransactionAttestationAttribute("TransactionAttestationData");
    if (extracted instanceof String s)
    {
      return s;
    }
    else if (extracted instanceof Map)
    {
      Object extractedInner = ((Map<String, Object>)extracted).get("TransactionAttestation");
      if (extractedInner instanceof String s)
      {
        return s;
      }
    }
    return null;
  }

  private Object extractTransactionAttestationAttribute(String attributeName)
  {
    // Only the first TransactionAttestation value is read, and only if it is a map; each getter
    // call repeats this lookup.
    Object[] transactionAttestations = assertion.getAttributeValue(EIDAttributeName.TransactionAttestation.name());
    if (transactionAttestations == null || transactionAttestations.length == 0)
    {
      return null;
    }
    Object transactionAttestation = transactionAttestations[0];
    if (transactionAttestation instanceof Map<?, ?> attributes)
    {
      return attributes.get(attributeName);
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private EIDTypeResponseType buildEIDTypeResponseType()
  {
    Object[] eidTypes = assertion.getAttributeValue(EIDAttributeName.EIDType.name());
    if (eidTypes == null || eidTypes.length == 0)
    {
      return null;
    }
    Object eidType = eidTypes[0];
    // A first value that is not a map gives null rather than an empty response.
    if (!(eidType instanceof Map<?, ?> attributes))
    {
      return null;
    }
    Map<String, String> extracted = (Map<String, String>)attributes;
    var result = new EIDTypeResponseType();
    // Each of the four flags is set only on an exact USED match; any other value leaves that field
    // unset.
    if (EIDTypeUsedType.USED.name().equals(extracted.get("CardCertified")))
    {
      result.setCardCertified(EIDTypeUsedType.USED);
    }
    if (EIDTypeUsedType.USED.name().equals(extracted.get("HWKeyStore")))
    {
      result.setHWKeyStore(EIDTypeUsedType.USED);
    }
    if (EIDTypeUsedType.USED.name().equals(extracted.get("SECertified")))
    {
      result.setSECertified(EIDTypeUsedType.USED);
    }
    if (EIDTypeUsedType.USED.name().equals(extracted.get("SEEndorsed")))
    {
      result.setSEEndorsed(EIDTypeUsedType.USED);
    }
    return result;
  }

  // *************************************************************************
  // utility methods
  // *************************************************************************

  @SuppressWarnings("unchecked")
  Map<String, Object> extractMap(EIDAttributeName attributeName)
  {
    // A null first value gives null; any other first value that is not a map fails the cast with
    // ClassCastException.
    Object firstValue = getFirstValue(attributeName);
    if (firstValue == null)
    {
      return null;
    }
    return (Map<String, Object>)firstValue;
  }

  String getFirstString(EIDAttributeName key)
  {
    // First values that are not strings, such as maps or calendars, give null.
    if (getFirstValue(key)instanceof String s)
    {
      return s;
    }
    return null;
  }

  private Object getFirstValue(EIDAttributeName key)
  {
    // Only the first value is used, so further values of a multi-valued attribute are ignored; a
    // missing or empty array gives null.
    Object[] values = assertion.getAttributeValue(key.name());
    return values == null || values.length == 0 ? null : values[0];
  }

  private boolean isNotOnChip(EIDAttributeName attribute)
  {
    // The not-on-chip decision is left to the assertion and keyed by the attribute's enum name.
    return assertion.isNotOnChip(attribute.name());
  }

  /**
   * ID from the received SamlResponse.
   */
  public String getSamlResponseID()
  {
    return samlResponseID;
  }

  /**
   * InResponseTo of the ParsedSamlRespnse (Value should be the ID of the SamlRequest).
   */
  public String getInResponseTo()
  {
    return inResponseTo;
  }

  /**
   * Get IssueInstantof the ParsedSamlRespnse.
   */
  public Instant getIssueInstant()
  {
    return issueInstant;
  }

  /**
   * Get Destination of the ParsedSamlRespnse.
   */
  public String getDestination()
  {
    return destination;
  }

  /**
   * Gets the request value of the place verification filled by the SP
   */
  public String getPlaceVerificationReferenceValue()
  {
    return placeVerificationReferenceValue;
  }

  /**
   * Gets the request value of the age verification filled by the SP
   */
  public String getAgeVerificationReferenceValue()
  {
    return ageVerificationReferenceValue;
  }

  public DocumentValidityResult getDocumentValidityResult()
  {
    return documentValidityResult;
  }
}

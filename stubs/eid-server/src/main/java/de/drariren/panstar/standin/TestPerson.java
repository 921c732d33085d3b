/*
 * Part of the stand-in eID server (see README, stubs/): the data of its one test person.
 */
package de.drariren.panstar.standin;

import static java.util.Map.entry;

import de.bund.bsi.eid240.AgeVerificationRequestType;
import de.bund.bsi.eid240.AttributeRequestType;
import de.bund.bsi.eid240.AttributeResponseType;
import de.bund.bsi.eid240.EidasExtensionType;
import de.bund.bsi.eid240.GeneralDateType;
import de.bund.bsi.eid240.GeneralPlaceType;
import de.bund.bsi.eid240.GetResultResponse;
import de.bund.bsi.eid240.IdentityFlavourType;
import de.bund.bsi.eid240.OperationsRequestorType;
import de.bund.bsi.eid240.OperationsResponderType;
import de.bund.bsi.eid240.PersonalDataType;
import de.bund.bsi.eid240.PlaceType;
import de.bund.bsi.eid240.PlaceVerificationRequestType;
import de.bund.bsi.eid240.RestrictedIDType;
import de.bund.bsi.eid240.UseIDRequest;
import de.bund.bsi.eid240.VerificationResultType;
import de.drariren.panstar.sdk.utils.constant.XmlNamespaces;
import de.drariren.panstar.sdk.utils.xml.XmlUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.impl.XSAnyBuilder;
import org.opensaml.core.xml.schema.impl.XSStringBuilder;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeValue;

/**
 * Turns the attributes a request asks for into SAML attributes with the test person's values, in the forms the SDK
 * reads: plain strings, xs:date, and elements with child elements for dates, places and verifications; and into the
 * personal data of a getResult response.
 */
final class TestPerson
{

  static final LocalDate DATE_OF_BIRTH = LocalDate.of(1964, 8, 12);

  static final String COMMUNITY_ID = "02760400110000";

  /**
   * Attributes the test person's card does not hold.
   */
  private static final Set<String> NOT_ON_CHIP = Set.of("ArtisticName");

  /**
   * The attributes of OperationsRequestorType and OperationsResponderType.
   */
  private static final List<String> OPERATIONS = List.of("DocumentType", "IssuingState", "DateOfExpiry", "GivenNames",
    "FamilyNames", "ArtisticName", "AcademicTitle", "DateOfBirth", "PlaceOfBirth", "Nationality", "BirthName",
    "PlaceOfResidence", "CommunityID", "ResidencePermitI", "RestrictedID", "AgeVerification", "PlaceVerification");

  private static final Map<String, String> TEXTS = Map.ofEntries(entry("GivenNames", "ERIKA"),
    entry("FamilyNames", "MUSTERMANN"),
    entry("BirthName", "GABLER"),
    entry("AcademicTitle", "DR."),
    entry("Nationality", "D"),
    entry("IssuingState", "D"),
    entry("DocumentType", "ID"),
    entry("CommunityID", COMMUNITY_ID),
    entry("ResidencePermitI", "NONE"),
    entry("Sex", "F"),
    entry("LegalName", "Mustermann Software GmbH"),
    entry("LegalPersonIdentifier", "DE/DE/HRB123456"),
    entry("VATRegistration", "DE123456789"),
    entry("TaxReference", "2181508150"),
    entry("BusinessCodes", "62.01"),
    entry("LEI", "529900T8BM49AURSDO55"),
    entry("EORI", "DE1234567"),
    entry("SEED", "DE00123456789"),
    entry("SIC", "7372"));

  private TestPerson()
  {
  }

  /**
   * @param requested the attributes of the request's AuthnRequestExtension
   * @param spEntityId the requester, for whom the restricted ID is made
   * @return the requested attributes the test person has, and the validity of the document
   */
  static List<Attribute> attributes(List<oasis.names.tc.saml._2_0.assertion.Attribute> requested, String spEntityId)
    throws Exception
  {
    List<Attribute> attributes = new ArrayList<>();
    for (var requestedAttribute : requested)
    {
      String name = requestedAttribute.getName();
      Object request = requestedAttribute.getAttributeValues().isEmpty() ? null
        : requestedAttribute.getAttributeValues().get(0);
      // A real eID server reads these values from the card of whoever authenticates, whereas this
      // stub answers with one fixed person and marks only ArtisticName as not on the chip.
      XMLObject value = NOT_ON_CHIP.contains(name) ? null : value(name, request, spEntityId);
      if (value != null || NOT_ON_CHIP.contains(name))
      {
        attributes.add(attribute(name, value));
      }
    }
    attributes.add(attribute("DocumentValidity",
      value(element("ReferenceDate", LocalDate.now().toString()), element("Status", "valid"))));
    return attributes;
  }

  private static XMLObject value(String name, Object request, String spEntityId) throws Exception
  {
    if (TEXTS.containsKey(name))
    {
      return text(TEXTS.get(name));
    }
    switch (name)
    {
      case "DateOfExpiry":
        XSAny date = new XSAnyBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
          new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "date", "xs"));
        date.setTextContent("2031-10-31");
        return date;
      case "DateOfBirth":
        return value(element("DateString", "19640812"), element("DateValue", DATE_OF_BIRTH.toString()));
      case "PlaceOfBirth":
        return value(element("FreetextPlace", "BERLIN"));
      case "PlaceOfResidence":
      case "LegalAddress":
        return value(element("StructuredPlace", null, element("Street", "HEIDESTRASSE 17"), element("City", "KÖLN"),
          element("Country", "D"), element("ZipCode", "51147")));
      case "RestrictedID":
        return value(element("ID", HexFormat.of().formatHex(restrictedId(spEntityId))));
      case "AgeVerification":
        if (request instanceof AgeVerificationRequestType ageRequest)
        {
          // A real card compares the requested age with the birth date it stores, whereas this
          // stub counts full years from the fixed birth date to the server's current date, so the
          // answer changes once the clock passes a birthday.
          boolean fulfils = Period.between(DATE_OF_BIRTH, LocalDate.now()).getYears() >= ageRequest.getAge();
          return value(element("Request", null, element("Age", String.valueOf(ageRequest.getAge()))),
            element("Result", null, element("FulfilsRequest", String.valueOf(fulfils))));
        }
        return null;
      case "PlaceVerification":
        if (request instanceof PlaceVerificationRequestType placeRequest)
        {
          // A real card checks place verification against the community ID it stores, whereas this
          // stub tests whether the fixed community ID starts with the requested one, so an empty
          // requested ID always fulfils the request.
          boolean fulfils = COMMUNITY_ID.startsWith(placeRequest.getCommunityID());
          return value(element("Request", null, element("CommunityID", placeRequest.getCommunityID())),
            element("Result", null, element("FulfilsRequest", String.valueOf(fulfils))));
        }
        return null;
      case "LevelOfAssurance":
        return request instanceof String levelOfAssurance ? text(levelOfAssurance) : null;
      case "EidasExtension":
        if (request instanceof EidasExtensionType eidasExtension)
        {
          return value(element("LevelOfAssurance", eidasExtension.getLevelOfAssurance()),
            element("SendingMemberState", eidasExtension.getSendingMemberState()));
        }
        return null;
      case "IdentityFlavour":
        return request instanceof IdentityFlavourType flavour ? text(flavour.value()) : null;
      case "EIDType":
        return value(element("CardCertified", "USED"));
      default:
        return null;
    }
  }

  /**
   * The test person's ID for one sector: the same for each request of the sector, different between sectors.
   */
  private static byte[] restrictedId(String sector) throws Exception
  {
    // A real restricted ID is computed on the card from its own key and the requester's sector
    // key, whereas this stub only hashes the sector string with the person's name and birth date,
    // so no card secret is involved.
    return MessageDigest.getInstance("SHA-256")
      .digest((sector + " ERIKA MUSTERMANN 19640812").getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Fills a getResult response with the test person's data that the useID request asked for.
   */
  static void fill(GetResultResponse response, UseIDRequest request)
  {
    try
    {
      var operations = new OperationsResponderType();
      var data = new PersonalDataType();
      Set<String> allowed = new HashSet<>();
      for (String name : OPERATIONS)
      {
        var requested = (AttributeRequestType)OperationsRequestorType.class.getMethod("get" + name)
          .invoke(request.getUseOperations());
        AttributeResponseType answer = AttributeResponseType.PROHIBITED;
        if (requested == AttributeRequestType.ALLOWED || requested == AttributeRequestType.REQUIRED)
        {
          answer = NOT_ON_CHIP.contains(name) ? AttributeResponseType.NOTONCHIP : AttributeResponseType.ALLOWED;
        }
        OperationsResponderType.class.getMethod("set" + name, AttributeResponseType.class).invoke(operations, answer);
        if (answer == AttributeResponseType.ALLOWED)
        {
          allowed.add(name);
          if (TEXTS.containsKey(name))
          {
            PersonalDataType.class.getMethod("set" + name, String.class).invoke(data, TEXTS.get(name));
          }
        }
      }
      if (allowed.contains("DateOfBirth"))
      {
        var dateOfBirth = new GeneralDateType();
        dateOfBirth.setDateString("19640812");
        dateOfBirth.setDateValue(XmlUtils.toXmlGregorianCalendar(DATE_OF_BIRTH.toString()));
        data.setDateOfBirth(dateOfBirth);
      }
      if (allowed.contains("DateOfExpiry"))
      {
        data.setDateOfExpiry(XmlUtils.toXmlGregorianCalendar("2031-10-31"));
      }
      if (allowed.contains("PlaceOfBirth"))
      {
        var placeOfBirth = new GeneralPlaceType();
        placeOfBirth.setFreetextPlace("BERLIN");
        data.setPlaceOfBirth(placeOfBirth);
      }
      if (allowed.contains("PlaceOfResidence"))
      {
        var place = new PlaceType();
        place.setStreet("HEIDESTRASSE 17");
        place.setCity("KÖLN");
        place.setCountry("D");
        place.setZipCode("51147");
        var placeOfResidence = new GeneralPlaceType();
        placeOfResidence.setStructuredPlace(place);
        data.setPlaceOfResidence(placeOfResidence);
      }
      if (allowed.contains("RestrictedID"))
      {
        var restrictedId = new RestrictedIDType();
        // The SAML path passes the requester's entity ID, but the SOAP path always uses one fixed
        // sector string, so every SOAP requester gets the same ID, unlike a real server, whose ID
        // depends on the requester's sector.
        restrictedId.setID(restrictedId("eID-Server SOAP"));
        data.setRestrictedID(restrictedId);
      }
      if (allowed.contains("AgeVerification") && request.getAgeVerificationRequest() != null)
      {
        var verification = new VerificationResultType();
        verification.setFulfilsRequest(Period.between(DATE_OF_BIRTH, LocalDate.now()).getYears() >= request
          .getAgeVerificationRequest()
          .getAge());
        response.setFulfilsAgeVerification(verification);
      }
      if (allowed.contains("PlaceVerification") && request.getPlaceVerificationRequest() != null)
      {
        var verification = new VerificationResultType();
        verification.setFulfilsRequest(COMMUNITY_ID.startsWith(request.getPlaceVerificationRequest().getCommunityID()));
        response.setFulfilsPlaceVerification(verification);
      }
      response.setPersonalData(data);
      response.setOperationsAllowedByUser(operations);
      response.setLevelOfAssuranceResult(request.getLevelOfAssuranceRequest());
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot answer with the test person's data", e);
    }
  }

  private static Attribute attribute(String name, XMLObject value)
  {
    Attribute attribute = SamlEndpoint.build(Attribute.DEFAULT_ELEMENT_NAME);
    attribute.setName(name);
    if (value == null)
    {
      attribute.getUnknownAttributes().put(new QName("AttributeNotOnChip"), "true");
    }
    else
    {
      attribute.getAttributeValues().add(value);
    }
    return attribute;
  }

  private static XSString text(String text)
  {
    XSString value = new XSStringBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
    value.setValue(text);
    return value;
  }

  private static XSAny value(XSAny... children)
  {
    XSAny value = new XSAnyBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
    value.getUnknownXMLObjects().addAll(List.of(children));
    return value;
  }

  private static XSAny element(String name, String text, XSAny... children)
  {
    XSAny element = new XSAnyBuilder().buildObject(XmlNamespaces.EID_NAMESPACE, name, XmlNamespaces.EID_NAMESPACE_PREFIX);
    element.setTextContent(text);
    element.getUnknownXMLObjects().addAll(List.of(children));
    return element;
  }
}

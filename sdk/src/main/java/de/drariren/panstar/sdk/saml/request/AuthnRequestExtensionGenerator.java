/*
 * Builds the eID AuthnRequestExtension from the request data, marshals it into a DOM document with
 * JAXB and encrypts that document for the eID server. createAuthnRequestExtension turns each
 * requested operation into a SAML Attribute through attributeRequired and
 * setAttributeWithAttributeValue. An eIDAS request adds a second group of attributes and moves the
 * level of assurance into an EidasExtension value. Only the marshalling and encryption steps need
 * an instance; they share the JAXB context and DocumentBuilder created in the constructor.
 * encryptAuthnRequestExtension marshals first and wraps any failure in SamlRequestException.
 */
package de.drariren.panstar.sdk.saml.request;

import de.bund.bsi.eid240.AgeVerificationRequestType;
import de.bund.bsi.eid240.AttributeRequestType;
import de.bund.bsi.eid240.AuthnRequestExtension;
import de.bund.bsi.eid240.EIDTypeRequestType;
import de.bund.bsi.eid240.EidasExtensionType;
import de.bund.bsi.eid240.IdentityFlavourType;
import de.bund.bsi.eid240.PlaceVerificationRequestType;
import de.bund.bsi.eid240.RequestedAttributesType;
import de.bund.bsi.eid240.TransactionAttestationRequestType;
import de.drariren.panstar.sdk.saml.configuration.SamlKeyMaterial;
import de.drariren.panstar.sdk.saml.configuration.XmlConfiguration;
import de.drariren.panstar.sdk.saml.exception.SamlRequestException;
import de.drariren.panstar.sdk.utils.OperationsRequestorTypeExtension;
import de.drariren.panstar.sdk.utils.RequestData;
import de.drariren.panstar.sdk.utils.constant.EIDAttributeName;
import de.drariren.panstar.sdk.utils.saml.SamlEncrypterUtils;
import de.drariren.panstar.sdk.utils.xml.XmlUtils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;

import java.math.BigInteger;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;

import lombok.extern.slf4j.Slf4j;
import oasis.names.tc.saml._2_0.assertion.Attribute;

import org.opensaml.xmlsec.encryption.EncryptedData;
import org.w3c.dom.Document;

@Slf4j
final class AuthnRequestExtensionGenerator
{

  /**
   * This class reads only the namespace URI and prefix, to qualify the RequiredAttribute XML
   * attribute placed on each Attribute.
   */
  static final QName BSI_EXTENSION_QNAME = new QName("http://bsi.bund.de/eID/", "AuthnRequestExtension", "eid");

  // attributes in this list are added without the RequiredAttribute marker
  private static final List<EIDAttributeName> ATTRIBUTES_WITHOUT_REQUIRED_MARKER = List.of(EIDAttributeName.TransactionInfo,
    EIDAttributeName.TransactionAttestation,
    EIDAttributeName.LevelOfAssurance,
    EIDAttributeName.EIDType,
    EIDAttributeName.EidasExtension,
    EIDAttributeName.IdentityFlavour,
    EIDAttributeName.UseEidas);

  private final JAXBContext jaxbContext;

  private final DocumentBuilder builder;

  private final XmlConfiguration xmlConfiguration;

  AuthnRequestExtensionGenerator(XmlConfiguration xmlConfiguration)
    throws SamlRequestException
  {
    try
    {
      // Attribute values are added as plain objects, so the value types placed in them are
      // registered next to AuthnRequestExtension; JAXB cannot marshal a value whose class the
      // context does not know.
      this.jaxbContext = JAXBContext.newInstance(new Class<?>[]{AuthnRequestExtension.class,
                                                                AgeVerificationRequestType.class,
                                                                PlaceVerificationRequestType.class,
                                                                TransactionAttestationRequestType.class,
                                                                EIDTypeRequestType.class,
                                                                IdentityFlavourType.class,
                                                                EidasExtensionType.class});
      this.xmlConfiguration = xmlConfiguration;
      // Created once and reused by every createDocumentFromAuthnRequestExtension call to make a
      // new empty Document.
      this.builder = this.xmlConfiguration.getDocumentBuilderSupplier().get();
    }
    catch (Exception e)
    {
      // A failure in creating the JAXB context or the builder makes construction fail, so a
      // constructed instance always holds both.
      throw new SamlRequestException("Could not init AuthnRequestExtensionGenerator", e);
    }
  }

  EncryptedData encryptAuthnRequestExtension(AuthnRequestExtension authnRequestExtension,
    SamlKeyMaterial samlKeyMaterial)
    throws SamlRequestException
  {
    Document doc = createDocumentFromAuthnRequestExtension(authnRequestExtension);
    try
    {
      // The guard avoids serialising the document to a string when debug logging is off; what gets
      // logged is the plaintext extension.
      if (log.isDebugEnabled())
      {
        log.debug("Unencrypted AuthnRequestExtension: {}",
          XmlUtils.transformElement(doc.getDocumentElement(),
            xmlConfiguration.getTransformerSupplier().get()));
      }
      // Only the encryption certificate from the key material is used at this step; the signing
      // key plays no part in it.
      return SamlEncrypterUtils.getEncryptedData(doc, samlKeyMaterial.getSamlRequestEncryptionCertificate());
    }
    catch (Exception e)
    {
      throw new SamlRequestException("Could not encrypt saml request.", e);
    }
  }

  Document createDocumentFromAuthnRequestExtension(AuthnRequestExtension authnRequestExtension)
    throws SamlRequestException
  {
    try
    {
      // A new Document per call, so each marshalled extension becomes the root element of its own
      // tree.
      Document doc = this.builder.newDocument();
      Marshaller jaxMarshaller = this.jaxbContext.createMarshaller();
      jaxMarshaller.marshal(authnRequestExtension, doc);
      return doc;
    }
    catch (Exception e)
    {
      throw new SamlRequestException("AuthnRequestExtension could not be marshalled",
        e);
    }
  }

  /**
   * Static and needs no instance. Each operation setting goes through attributeRequired, so only
   * operations set to ALLOWED or REQUIRED produce an Attribute, and all others are left out of the
   * request.
   */
  static AuthnRequestExtension createAuthnRequestExtension(RequestData requestData)
  {
    AuthnRequestExtension authnRequestExtension = new AuthnRequestExtension();
    authnRequestExtension.setVersion(BigInteger.valueOf(2));

    OperationsRequestorTypeExtension useOperations = requestData.getUseOperations();

    RequestedAttributesType requestedAttributesType = new RequestedAttributesType();

    // Example: getFamilyNames() returning REQUIRED yields an Attribute named FamilyNames with
    // eid:RequiredAttribute="true", ALLOWED gives "false", and any other setting adds nothing.
    setAttribute(requestedAttributesType, EIDAttributeName.AcademicTitle,
      attributeRequired(useOperations.getAcademicTitle()));
    setAttribute(requestedAttributesType, EIDAttributeName.ArtisticName,
      attributeRequired(useOperations.getArtisticName()));
    setAttribute(requestedAttributesType, EIDAttributeName.BirthName,
      attributeRequired(useOperations.getBirthName()));
    setAttribute(requestedAttributesType, EIDAttributeName.CommunityID,
      attributeRequired(useOperations.getCommunityID()));
    setAttribute(requestedAttributesType, EIDAttributeName.DateOfBirth,
      attributeRequired(useOperations.getDateOfBirth()));
    setAttribute(requestedAttributesType, EIDAttributeName.DateOfExpiry,
      attributeRequired(useOperations.getDateOfExpiry()));
    setAttribute(requestedAttributesType, EIDAttributeName.DocumentType,
      attributeRequired(useOperations.getDocumentType()));
    setAttribute(requestedAttributesType, EIDAttributeName.FamilyNames,
      attributeRequired(useOperations.getFamilyNames()));
    setAttribute(requestedAttributesType, EIDAttributeName.GivenNames,
      attributeRequired(useOperations.getGivenNames()));
    setAttribute(requestedAttributesType, EIDAttributeName.IssuingState,
      attributeRequired(useOperations.getIssuingState()));
    setAttribute(requestedAttributesType, EIDAttributeName.Nationality,
      attributeRequired(useOperations.getNationality()));
    setAttribute(requestedAttributesType, EIDAttributeName.PlaceOfBirth,
      attributeRequired(useOperations.getPlaceOfBirth()));
    setAttribute(requestedAttributesType, EIDAttributeName.PlaceOfResidence,
      attributeRequired(useOperations.getPlaceOfResidence()));
    setAttribute(requestedAttributesType, EIDAttributeName.ResidencePermitI,
      attributeRequired(useOperations.getResidencePermitI()));
    setAttribute(requestedAttributesType, EIDAttributeName.RestrictedID,
      attributeRequired(useOperations.getRestrictedID()));

    // These two also attach the matching request object from requestData as the attribute value.
    // If that object is null, the attribute is still added, only without a value.
    setAttributeWithAttributeValue(requestedAttributesType, EIDAttributeName.AgeVerification,
      attributeRequired(useOperations.getAgeVerification()), requestData.getAgeVerificationRequest());
    setAttributeWithAttributeValue(requestedAttributesType, EIDAttributeName.PlaceVerification,
      attributeRequired(useOperations.getPlaceVerification()), requestData.getPlaceVerificationRequest());

    // For these attributes the presence of the value alone decides inclusion. They carry no
    // RequiredAttribute marker because they appear in ATTRIBUTES_WITHOUT_REQUIRED_MARKER.
    setAttributeWithAttributeValue(requestedAttributesType, EIDAttributeName.TransactionInfo,
      requestData.getTransactionInfo() == null ? null : Boolean.TRUE,
      requestData.getTransactionInfo());
    setAttributeWithAttributeValue(requestedAttributesType, EIDAttributeName.TransactionAttestation,
      requestData.getTransactionAttestationRequest() == null ? null : Boolean.TRUE,
      requestData.getTransactionAttestationRequest());
    setAttributeWithAttributeValue(requestedAttributesType, EIDAttributeName.EIDType,
      requestData.getEidTypeRequest() == null ? null : Boolean.TRUE,
      requestData.getEidTypeRequest());

    // In eIDAS mode the level of assurance goes into the EidasExtension value, so the separate
    // LevelOfAssurance attribute is added only when eIDAS is not used.
    if (requestData.getUseEidas())
    {
      eidasRequestAttributes(requestData, useOperations, requestedAttributesType);
    }
    else
    {
      setAttributeWithAttributeValue(requestedAttributesType, EIDAttributeName.LevelOfAssurance,
        requestData.getLevelOfAssuranceRequest() == null ? null : Boolean.TRUE,
        requestData.getLevelOfAssuranceRequest());
    }

    authnRequestExtension.setRequestedAttributes(requestedAttributesType);
    return authnRequestExtension;
  }

  /**
   * Adds the attributes that exist only for eIDAS requests, including UseEidas, which is always
   * added with the value true and no RequiredAttribute marker.
   */
  private static void eidasRequestAttributes(RequestData requestData,
    OperationsRequestorTypeExtension useOperations,
    RequestedAttributesType requestedAttributesType)
  {
    setAttribute(requestedAttributesType, EIDAttributeName.Sex,
      attributeRequired(useOperations.getSex()));
    setAttribute(requestedAttributesType, EIDAttributeName.LegalName,
      attributeRequired(useOperations.getLegalName()));
    setAttribute(requestedAttributesType, EIDAttributeName.LegalPersonIdentifier,
      attributeRequired(useOperations.getLegalPersonIdentifier()));
    setAttribute(requestedAttributesType, EIDAttributeName.LegalAddress,
      attributeRequired(useOperations.getLegalAddress()));
    setAttribute(requestedAttributesType, EIDAttributeName.VATRegistration,
      attributeRequired(useOperations.getVatRegistration()));
    setAttribute(requestedAttributesType, EIDAttributeName.TaxReference,
      attributeRequired(useOperations.getTaxReference()));
    setAttribute(requestedAttributesType, EIDAttributeName.BusinessCodes,
      attributeRequired(useOperations.getBusinessCodes()));
    setAttribute(requestedAttributesType, EIDAttributeName.LEI,
      attributeRequired(useOperations.getLei()));
    setAttribute(requestedAttributesType, EIDAttributeName.EORI,
      attributeRequired(useOperations.getEori()));
    setAttribute(requestedAttributesType, EIDAttributeName.SEED,
      attributeRequired(useOperations.getSeed()));
    setAttribute(requestedAttributesType, EIDAttributeName.SIC,
      attributeRequired(useOperations.getSic()));

    setAttributeWithAttributeValue(requestedAttributesType, EIDAttributeName.UseEidas, true, true);
    setAttributeWithAttributeValue(requestedAttributesType, EIDAttributeName.IdentityFlavour,
      requestData.getIdentityFlavour() == null ? null : Boolean.TRUE,
      requestData.getIdentityFlavour());

    // Example: a level of assurance with no sending member state yields an EidasExtension carrying
    // only the level. With neither present, no EidasExtension attribute is added.
    if (requestData.getLevelOfAssuranceRequest() != null || requestData.getSendingMemberState() != null)
    {

      EidasExtensionType eidasExtensionType = new EidasExtensionType();

      if (requestData.getLevelOfAssuranceRequest() != null)
      {
        eidasExtensionType.setLevelOfAssurance(requestData.getLevelOfAssuranceRequest());
      }
      if (requestData.getSendingMemberState() != null)
      {
        eidasExtensionType.setSendingMemberState(requestData.getSendingMemberState());
      }
      setAttributeWithAttributeValue(requestedAttributesType, EIDAttributeName.EidasExtension,
        true, eidasExtensionType);
    }
  }

  /**
   * Adds an Attribute with no value, for operations that carry no request parameters.
   */
  private static void setAttribute(RequestedAttributesType requestedAttributesType, EIDAttributeName name, Boolean required)
  {
    setAttributeWithAttributeValue(requestedAttributesType, name, required, null);
  }

  private static void setAttributeWithAttributeValue(RequestedAttributesType requestedAttributesType,
    EIDAttributeName name,
    Boolean required,
    Object attributeValue)
  {
    // A null flag means the attribute is not requested, so nothing is added; true or false only
    // changes the marker text.
    if (required != null)
    {
      Attribute attribute = new Attribute();
      attribute.setName(name.name());
      // Names in the exclusion list get no marker; all others get eid:RequiredAttribute in the BSI
      // namespace with the flag's text, "true" or "false".
      if (!ATTRIBUTES_WITHOUT_REQUIRED_MARKER.contains(name))
      {
        attribute.getOtherAttributes()
          .put(new QName(BSI_EXTENSION_QNAME.getNamespaceURI(),
            "RequiredAttribute",
            BSI_EXTENSION_QNAME.getPrefix()),
            required.toString());
      }
      if (attributeValue != null)
      {
        attribute.getAttributeValues().add(attributeValue);
      }
      // Attributes are appended in call order, and nothing checks for duplicates, so a name
      // requested twice appears twice.
      requestedAttributesType.getAttributes().add(attribute);
    }
  }

  private static Boolean attributeRequired(AttributeRequestType type)
  {
    // A null type makes this enum switch throw NullPointerException, so every operation getter
    // read through this method must return a value.
    switch (type)
    {
      case ALLOWED:
        return Boolean.FALSE;
      case REQUIRED:
        return Boolean.TRUE;
      // Any constant other than ALLOWED and REQUIRED maps to null, which
      // setAttributeWithAttributeValue treats as not requested.
      default:
        return null;
    }
  }
}

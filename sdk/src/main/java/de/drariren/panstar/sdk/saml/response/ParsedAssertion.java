/*
 * Wraps one OpenSAML assertion. At construction it can reject the assertion by its Conditions time
 * window, then converts each attribute's values into plain Java objects keyed by attribute name.
 * Attributes flagged as not on chip are kept only as names in a separate sorted set. The
 * conversion recurses through translateXMLObject and translateChildren, turning strings, booleans,
 * hex binary, dates and nested elements into strings, byte arrays, calendars and maps. The
 * remaining getters read issuer, subject, confirmation, authentication context and audience data
 * straight from the held assertion.
 */
package de.drariren.panstar.sdk.saml.response;

import de.drariren.panstar.sdk.saml.exception.SamlAuthenticationException;
import de.drariren.panstar.sdk.utils.constant.EIDAttributeName;
import de.drariren.panstar.sdk.utils.xml.XmlUtils;

import jakarta.xml.bind.DatatypeConverter;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.datatype.DatatypeConfigurationException;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSBoolean;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthenticatingAuthority;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnContextDecl;
import org.opensaml.saml.saml2.core.AuthnContextDeclRef;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Instances can only be created from within this package, for example by ParsedResponse. The
 * attribute map and not-on-chip set are filled once in the constructor and are not changed
 * afterwards by this class.
 */
public class ParsedAssertion
{

  private static final Logger log = LoggerFactory.getLogger(ParsedAssertion.class);

  private final Assertion assertion;

  private final Conditions conditions;

  private final Subject subject;

  /**
   * Maps each attribute name to its converted values, one array element per AttributeValue. If a
   * name appears in several statements, only the values from the last one are kept.
   */
  private final Map<String, Object[]> attributes = new HashMap<>();

  /**
   * Holds the names whose element carries AttributeNotOnChip set to true. The TreeSet keeps them
   * sorted and drops duplicates, and the values of such an attribute are not stored in attributes.
   */
  private final Set<String> attributesNotOnChip = new TreeSet<>();

  /**
   * The time check runs before any attribute is read, so an assertion outside its window throws
   * SamlAuthenticationException and nothing is parsed. With doCheckTime false the window is not
   * checked at all.
   */
  ParsedAssertion(Assertion pAss, boolean doCheckTime) throws SamlAuthenticationException
  {
    assertion = pAss;
    conditions = assertion.getConditions();

    subject = assertion.getSubject();
    if (doCheckTime)
    {
      checkTimeFromConditions();
    }

    for (AttributeStatement ast : assertion.getAttributeStatements())
    {
      for (Attribute attrib : ast.getAttributes())
      {
        // Collect those not on chip attributes
        Node node = attrib.getDOM().getAttributes().getNamedItem("AttributeNotOnChip");
        // The flag counts only when Boolean.parseBoolean reads its text as true, ignoring case. A
        // missing flag or any other text, such as "false" or "1", sends the attribute through
        // normal value conversion.
        if (node != null && Boolean.parseBoolean(node.getNodeValue()))
        {
          attributesNotOnChip.add(attrib.getName());
        }
        else
        {
          // Values are converted one by one and collected into an Object[] in document order, so
          // an attribute with no values maps to an empty array rather than null.
          attributes.put(attrib.getName(),
                         attrib.getAttributeValues().stream().map(ParsedAssertion::translateXMLObject).toArray());
        }
      }
    }
  }

  /**
   * Dispatches on the runtime XML type and, for XSAny, on the local part of its declared schema
   * type. Branch order matters: known schema types are handled before children are examined.
   * Anything that cannot be converted is logged at debug level and returned unchanged as the
   * XMLObject, so callers must expect that type among the values.
   */
  private static Object translateXMLObject(XMLObject xml)
  {
    if (xml instanceof XSString xsString)
    {
      return translateToXSString(xsString);
    }
    else if (xml instanceof XSBoolean xsBoolean)
    {
      return translateToXSBoolean(xsBoolean);
    }
    else if (xml instanceof XSAny any)
    {
      // This is null when the element declares no schema type, which selects the plain-text
      // fallback further down.
      final String schemaType = any.getSchemaType() == null ? null : any.getSchemaType().getLocalPart();
      if ("hexBinary".equals(schemaType))
      {
        return translateHexBinaryToBytes(any);
      }
      else if ("date".equals(schemaType))
      {
        try
        {
          // Hands the element text to XmlUtils for conversion into an XML calendar value; a
          // conversion failure is handled below.
          return XmlUtils.toXmlGregorianCalendar(any.getTextContent());
        }
        catch (DatatypeConfigurationException e)
        {
          // silent error tolerance, the raw object is returned
          log.debug("Wrong format of date in tag {}: {}",
                    any.getElementQName().getLocalPart(),
                    any.getTextContent());
          return xml;
        }
      }
      else if (EIDAttributeName.Nationality.getQName().getLocalPart().equals(schemaType)
               || EIDAttributeName.DocumentType.getQName().getLocalPart().equals(schemaType)
               || EIDAttributeName.Sex.getQName().getLocalPart().equals(schemaType)
               || EIDAttributeName.LevelOfAssurance.getQName().getLocalPart().equals(schemaType)
               || EIDAttributeName.IdentityFlavour.getQName().getLocalPart().equals(schemaType)
               || EIDAttributeName.CommunityID.getQName().getLocalPart().equals(schemaType))
      {
        // For these eID schema types only the text content is kept. This branch is checked before
        // the children branch, so such elements never become maps.
        return any.getTextContent();
      }
      else if (any.hasChildren())
      {
        // Structured values become a Map keyed by child local name, built recursively.
        return translateChildren(any);
      }
      else if (schemaType == null)
      {
        // we assume it is a XSString
        return any.getTextContent();
      }
      else
      {
        // A declared but unrecognised schema type with no children ends here and falls through to
        // return the raw XMLObject.
        log.debug("cannot parse element of type {} \n QName: {} Textcontent: {} Schema: {} SchemaType: {}",
                  xml.getClass().getName(),
                  any.getElementQName(),
                  any.getTextContent(),
                  any.getSchemaType(),
                  schemaType);
      }
    }
    else
    {
      log.debug("cannot parse element of type {}", xml.getClass().getName());
    }
    return xml;
  }

  /**
   * Keys are the local names of the child DOM elements, so namespaces are not part of the key and
   * two children with the same local name leave only the last one's value. Each value goes back
   * through translateXMLObject, which allows nested maps.
   */
  private static Map<String, Object> translateChildren(XSAny any)
  {
    final Map<String, Object> value = new HashMap<>();
    for (XMLObject child : any.getOrderedChildren())
    {
      value.put(child.getDOM().getLocalName(), translateXMLObject(child));
    }
    return value;
  }

  /**
   * Null text yields null rather than an empty array; otherwise the hex text becomes bytes, so
   * 0A1B gives 0x0A and 0x1B. Text that is not valid hex makes DatatypeConverter throw
   * IllegalArgumentException, which is not caught here and leaves the constructor.
   */
  private static Serializable translateHexBinaryToBytes(XSAny any)
  {
    if (any.getTextContent() == null)
    {
      return null;
    }
    return DatatypeConverter.parseHexBinary(any.getTextContent());
  }

  /**
   * Distinguishes an xsi:nil element, which gives null, from an element that just has no text,
   * which gives an empty string.
   */
  private static String translateToXSString(XSString xml)
  {
    if (Boolean.TRUE.equals(xml.isNil()))
    {
      return null;
    }
    else if (xml.getValue() == null)
    {
      return "";
    }
    else
    {
      return xml.getValue();
    }
  }

  /**
   * Returns the boolean as the string "true" or "false", or null when no value is present.
   * XSBoolean wraps its value in an XSBooleanValue, which is why both levels are null-checked.
   */
  private static String translateToXSBoolean(XSBoolean xml)
  {
    if (xml.getValue() != null && xml.getValue().getValue() != null)
    {
      return xml.getValue().getValue().toString();
    }
    else
    {
      return null;
    }
  }

  /**
   * A missing Conditions element passes. notBefore gets ten seconds of clock tolerance but
   * notOnOrAfter gets none. With notBefore at now+8s, now+10s is not before it and the assertion
   * is accepted; at now+15s it throws. A notOnOrAfter equal to the current instant is still
   * accepted because isAfter is strict.
   */
  private void checkTimeFromConditions() throws SamlAuthenticationException
  {
    if (conditions == null)
    {
      return;
    }
    final Instant currentTime = Instant.now();
    if (conditions.getNotBefore() != null && currentTime.plusSeconds(10).isBefore(conditions.getNotBefore()))
    {
      throw new SamlAuthenticationException("Assertion outdated! notbefore: " + conditions.getNotBefore());
    }
    if (conditions.getNotOnOrAfter() != null && currentTime.isAfter(conditions.getNotOnOrAfter()))
    {
      throw new SamlAuthenticationException("Assertion outdated! notOnOrAfter: " + conditions.getNotOnOrAfter());
    }
  }

  /**
   * Returns null when the attribute is absent or was flagged as not on chip; otherwise it returns
   * the stored array itself.
   */
  public Object[] getAttributeValue(String pAttributeName)
  {
    return attributes.get(pAttributeName);
  }

  /**
   * Contains only attributes with stored values, not the not-on-chip names. The key set is a view
   * backed by the internal map, unlike getAttributes, which wraps the map as unmodifiable.
   */
  public Set<String> getAttributeNames()
  {
    return attributes.keySet();
  }

  /**
   * Returns true if the given attribute is flagged as not on chip.
   *
   * @return True if the attribute is flagged as not on chip, false otherwise.
   */
  public boolean isNotOnChip(String pAttributeName)
  {
    return attributesNotOnChip.contains(pAttributeName);
  }

  public String getIssuer()
  {
    if (assertion.getIssuer() != null)
    {
      return assertion.getIssuer().getValue();
    }
    return null;
  }

  /**
   * Returns a confirmation only when the subject holds exactly one; zero or several give null.
   * getSubjectConfirmationData, getAddress, getInResponseTo, getRecipient, getNotOnOrAfter and
   * getMethod all build on this and then return null as well.
   */
  public SubjectConfirmation getSubjectConfirmation()
  {
    if (subject.getSubjectConfirmations() != null)
    {
      if (subject.getSubjectConfirmations().size() == 1)
      {
        return subject.getSubjectConfirmations().get(0);
      }
    }
    return null;
  }

  public SubjectConfirmationData getSubjectConfirmationData()
  {
    SubjectConfirmation subjectConfirmation = getSubjectConfirmation();
    if (subjectConfirmation == null)
    {
      return null;
    }
    return subjectConfirmation.getSubjectConfirmationData();
  }

  public String getSubjectName()
  {
    if (subject != null && subject.getNameID() != null)
    {
      return subject.getNameID().getValue();
    }
    return null;
  }

  public String getNameFormat()
  {
    if (subject != null && subject.getNameID() != null)
    {
      return subject.getNameID().getFormat();
    }
    return null;
  }

  public String getAddress()
  {
    SubjectConfirmationData subjectConfirmationData = getSubjectConfirmationData();
    if (subjectConfirmationData == null)
    {
      return null;
    }
    return subjectConfirmationData.getAddress();
  }

  public String getInResponseTo()
  {
    SubjectConfirmationData subjectConfirmationData = getSubjectConfirmationData();
    if (subjectConfirmationData == null)
    {
      return null;
    }
    return subjectConfirmationData.getInResponseTo();
  }

  public String getRecipient()
  {
    SubjectConfirmationData subjectConfirmationData = getSubjectConfirmationData();
    if (subjectConfirmationData == null)
    {
      return null;
    }

    return subjectConfirmationData.getRecipient();
  }

  /**
   * Reads the expiry from the subject confirmation data, not from the Conditions element that
   * checkTimeFromConditions uses.
   */
  public Instant getNotOnOrAfter()
  {
    SubjectConfirmationData subjectConfirmationData = getSubjectConfirmationData();
    if (subjectConfirmationData != null && subjectConfirmationData.getNotOnOrAfter() != null)
    {
      return subjectConfirmationData.getNotOnOrAfter();
    }
    return null;
  }

  public String getMethod()
  {
    SubjectConfirmation subjectConfirmation = getSubjectConfirmation();
    if (subjectConfirmation == null)
    {
      return null;
    }
    return subjectConfirmation.getMethod();
  }

  /**
   * Scans the authentication statements in order and returns the URI of the first declaration
   * reference found, or null if none has one.
   */
  public String getAuthnContextDeclRef()
  {
    for (AuthnStatement ast : assertion.getAuthnStatements())
    {
      AuthnContextDeclRef acdr = ast.getAuthnContext().getAuthnContextDeclRef();
      if (acdr != null)
      {
        return acdr.getURI();
      }
    }
    return null;
  }

  /**
   * Uses the same first-match scan as getAuthnContextDeclRef, but for the class reference.
   */
  public String getAuthnContextClassRef()
  {
    for (AuthnStatement ast : assertion.getAuthnStatements())
    {
      AuthnContextClassRef accr = ast.getAuthnContext().getAuthnContextClassRef();
      if (accr != null)
      {
        return accr.getURI();
      }
    }
    return null;
  }

  /**
   * Returns the DOM element of the first inline declaration found, or null.
   */
  @Deprecated(since = "4.1.0")
  public Element getAuthContextDecl()
  {
    for (AuthnStatement ast : assertion.getAuthnStatements())
    {
      AuthnContextDecl acd = ast.getAuthnContext().getAuthContextDecl();
      if (acd != null)
      {
        return acd.getDOM();
      }
    }
    return null;
  }

  /**
   * Flattens every audience of every restriction into one list in document order. The list is
   * empty, never null, when there are no conditions or restrictions.
   */
  public List<String> getAudienceRestrictions()
  {
    List<String> audienceRestrictions = new ArrayList<>();
    if (conditions != null && conditions.getAudienceRestrictions() != null)
    {
      for (AudienceRestriction restriction : conditions.getAudienceRestrictions())
      {
        for (Audience audience : restriction.getAudiences())
        {
          audienceRestrictions.add(audience.getURI());
        }
      }
    }
    return audienceRestrictions;
  }

  /**
   * Collects the authorities of every statement that has an authentication context and skips
   * statements without one. The result may be empty but is never null.
   */
  public List<String> getAuthenticatingAuthorities()
  {
    List<String> result = new LinkedList<>();
    for (AuthnStatement ast : assertion.getAuthnStatements())
    {
      AuthnContext authnContext = ast.getAuthnContext();
      if (authnContext != null)
      {
        for (AuthenticatingAuthority entry : authnContext.getAuthenticatingAuthorities())
        {
          result.add(entry.getURI());
        }
      }
    }
    return result;
  }

  /**
   * This method returns the underlying open SAML assertion object.
   *
   * @return opensaml Assertion object
   */
  public Assertion getAssertion()
  {
    return this.assertion;
  }

  /**
   * Returns a Map of key-value pairs enclosed in this assertion.
   *
   * @return Unmodifiable map of attribute keys and values of this assertion.
   */
  public Map<String, Object[]> getAttributes()
  {
    return Collections.unmodifiableMap(attributes);
  }
}

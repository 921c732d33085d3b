package de.drariren.panstar.sdk.utils.xml;

import de.drariren.panstar.sdk.utils.exception.XmlException;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers for parsing, transforming and marshalling XML.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * @return a new namespace aware document builder
     */
    public static DocumentBuilder getDocumentBuilder() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("Could not create a document builder", e);
        }
    }

    /**
     * @return a new transformer that writes a DOM tree as it is
     */
    public static Transformer getTransformer() throws TransformerConfigurationException {
        return TransformerFactory.newInstance().newTransformer();
    }

    /**
     * Writes an element with the given transformer.
     *
     * @return the element as XML text
     */
    public static String transformElement(Element element, Transformer transformer) throws TransformerException {
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Parses XML text into a document.
     */
    public static Document toDocument(String xml) throws XmlException {
        try {
            return getDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (SAXException | IOException e) {
            throw new XmlException("Could not parse the XML document", e);
        }
    }

    /**
     * Parses a date in XML schema form, for example 1964-08-12.
     */
    public static XMLGregorianCalendar toXmlGregorianCalendar(String date) throws DatatypeConfigurationException {
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(date);
    }

    /**
     * Marshals a JAXB element object to XML text.
     *
     * @param jaxbObject an object of a class annotated as XML root element
     * @param formatted whether the text is indented
     */
    public static String marshal(Object jaxbObject, boolean formatted) throws XmlException {
        try {
            Marshaller marshaller = JAXBContext.newInstance(jaxbObject.getClass()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatted);
            StringWriter writer = new StringWriter();
            marshaller.marshal(jaxbObject, writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw new XmlException("Could not marshal " + jaxbObject.getClass().getName(), e);
        }
    }
}

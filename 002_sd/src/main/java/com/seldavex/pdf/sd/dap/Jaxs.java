/*
 * Spring component that hands out JAXP helpers built from three factories created once per
 * instance. Each call to builder(), xPath() or transformer() returns a new object, so callers
 * never share parse, evaluation or transform state. The document builder factory is set not to
 * load external entities, external DTDs or XInclude content.
 */
package com.seldavex.pdf.sd.dap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.springframework.stereotype.Component;

@Component
public class Jaxs {

  private DocumentBuilderFactory builder = newBuilderFactory();
  private XPathFactory xPath = XPathFactory.newInstance();
  private TransformerFactory transformer = TransformerFactory.newInstance();

  // external entities and DTDs are not resolved while parsing
  private static DocumentBuilderFactory newBuilderFactory() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException e) {
      // feature not supported by this parser; keep its defaults
    }
    factory.setXIncludeAware(false);
    // Entity references stay as nodes instead of being replaced by their content.
    factory.setExpandEntityReferences(false);
    return factory;
  }

  public DocumentBuilder builder() throws ParserConfigurationException {
    // May throw ParserConfigurationException; DapXmlUtil wraps that or passes it on depending on
    // the method.
    return builder.newDocumentBuilder();
  }

  public XPath xPath() {
    return xPath.newXPath();
  }

  public Transformer transformer() throws TransformerConfigurationException {
    return transformer.newTransformer();
  }

}

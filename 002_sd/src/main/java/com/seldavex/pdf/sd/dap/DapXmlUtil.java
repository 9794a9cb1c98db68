/*
 * Reads and rewrites dap XML files through the DOM and XPath helpers supplied by Jaxs.
 * exportCategory returns the raw text of the category element, and fetchDapResources turns each
 * resource element into a flat string map. Both wrap any failure in a StreamDocsException that
 * names the file. exportTsaMeta parses the current version, stamps TSA results onto the matching
 * resource elements by id, and writes the result to a new file whose version number is one higher,
 * leaving the source file untouched.
 */
package com.seldavex.pdf.sd.dap;

import com.seldavex.common.env.Config;
import com.seldavex.common.util.Closer;
import com.seldavex.common.util.FileNameUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.security.tsa.TsaResult;
import com.seldavex.security.tsa.TsaValidation;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Dap Xml Utility
 *
 */
@Service
public class DapXmlUtil {

    /**
     * These names are both map keys in fetchDapResources output and attribute names on resource
     * elements; only ID stays package-private.
     */
    public static class Attribute {
        static final String ID = "id";
        public static final String TSA_VALIDITY = "tsa-validity";
        public static final String TSA_TIMESTAMP = "tsa-timestamp";
        public static final String TSA_FONT_NAME = "tsa-fontName";
    }

    /**
     * Child element names read as text, each also used as its own map key.
     */
    static class Tag {
        static final String PATH = "path";
        static final String NAME = "name";
    }

    /**
     * Order here is the order in which attributes are put into the map; the XML type attribute is
     * not listed, so it is never returned.
     */
    private final String[] dapAttributes = {Attribute.ID, Attribute.TSA_VALIDITY, Attribute.TSA_TIMESTAMP, Attribute.TSA_FONT_NAME};
    private final String[] dapNodes = {Tag.PATH, Tag.NAME};

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private Jaxs jaxs;

    String exportCategory(File dap) {
        try {
            // Each call parses the whole file again; nothing is cached between calls.
            Document doc = jaxs.builder().parse(dap);
            Element category = (Element) jaxs.xPath()
                    .compile("/dap/category")
                    .evaluate(doc, XPathConstants.NODE);
            // Returns the category's text, which Dap writes as JSON in CDATA, or null when the
            // file has no category element.
            return category != null ? category.getTextContent() : null;
        } catch (Exception e) {
            // Every failure, whether I/O, parse, XPath or cast, becomes the same conversion-failed
            // error carrying the file's absolute path.
            throw new StreamDocsException(SdErrors.BUSINESS_CONVERSION_FAILED, e)
                    .message("InValid Dap file : %s", dap.getAbsolutePath());
        }
    }

    /**
     * Fetch resources from dap xml.
     * 
     * @param dap the dap xml file
     * @return a {@link Map} incuding resources of dap
     */
    List<Map<String, String>> fetchDapResources(File dap) {
        try {
            List<Map<String, String>> result = new ArrayList<Map<String, String>>();

            Document doc = jaxs.builder().parse(dap);
            NodeList resources = (NodeList) jaxs.xPath()
                    .compile("/dap/resources/resource")
                    .evaluate(doc, XPathConstants.NODESET);

            // Worked example: <resource id="2" type="document"><path>/a/b.pdf</path></resource>
            // yields {path=/a/b.pdf, id=2}, since type is not a listed attribute and the missing
            // name is skipped.
            for (int i = 0, length = resources.getLength(); i < length; i++) {
                Map<String, String> resource = new HashMap<String, String>();
                Element node = (Element) resources.item(i);
                // hasChildNodes is also true for whitespace or text alone; lookups then just find
                // no matching tags.
                if (node.hasChildNodes()) {
                    putIfPresent(resource, node, dapNodes, 1);
                }
                if (node.hasAttributes()) {
                    putIfPresent(resource, node, dapAttributes, 2);
                }
                // A resource with nothing readable still adds an empty map, so the result list has
                // one entry per resource element.
                result.add(resource);
            }
            return result;
        } catch (Exception e) {
            throw new StreamDocsException(SdErrors.BUSINESS_CONVERSION_FAILED, e)
                    .message("InValid Dap file : %s", dap.getAbsolutePath());
        }
    }

    private void putIfPresent(Map<String, String> resource, Element element, String[] keys, int type) {
        for (String key : keys) {
            String value = getValue(element, key, type);
            // Null and empty values are both dropped, so absent keys never appear with blank
            // values.
            if (!(value == null || value.isEmpty())) {
                resource.put(key, value);
            }
        }
    }

    // type 1 reads a child element's text, type 2 reads an attribute
    private String getValue(Element element, String key, int type) {
        String value = null;
        if (type == 1) {
            // Takes the first descendant with this tag name, in document order; none leaves it null.
            NodeList nodes = element.getElementsByTagName(key);
            value = nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
        } else if (type == 2) {
            // DOM getAttribute returns an empty string for a missing attribute, which putIfPresent
            // then drops.
            value = element.getAttribute(key);
        }
        return value;
    }

    File exportTsaMeta(
            PdfResource resource,
            Map<String, TsaValidation> validations,
            boolean renderTimestamp) throws Exception {

        log.debug("Marking tsa-validity to {}", resource);
        // Parsed outside the try block, so parse and I/O errors reach the caller unwrapped, unlike
        // the two export methods above.
        Document document = jaxs.builder().parse(resource.resource());

        exportAttribute(validations, document, renderTimestamp);

        log.debug("Writing tsa-validity to {}", resource);
        FileOutputStream fos = null;
        try {
            // The new file goes next to the source and is named id_version.extension, e.g. id abc,
            // version 3 and file name src.xml give abc_4.xml.
            File newVersion = new File(
                    resource.getParentDirPath(),
                    String.format("%s_%d.%s",
                            resource.getId(),
                            resource.getVersion() + 1,
                            FileNameUtils.getExtension(resource.getFileName())));

            // Assigning fos inside the call lets the finally block close the stream even when the
            // transform fails.
            jaxs.transformer().transform(new DOMSource(document), new StreamResult(fos = new FileOutputStream(newVersion)));
            return newVersion;
        } finally {
            Closer.close(fos);
        }
    }

    private void exportAttribute(Map<String, TsaValidation> validations, Document document,
            boolean renderTimestamp) throws XPathExpressionException {
        for (String refId : validations.keySet()) {

            TsaValidation validation = validations.get(refId);
            TsaResult validity = validation.getValidity();
            // Entries not yet validated are logged and skipped, leaving that resource element
            // unchanged.
            if (null == validity) {
                log.warn("Not yet validated. {}", refId);
                continue;
            }

            // This string is used only in the warning below; the lookup itself uses the bound
            // variable.
            String resourcePath = String.format("/dap/resources/resource[@id='%s']", refId);
            // refId is bound as a variable so it cannot alter the expression
            XPath xPath = jaxs.xPath();
            // The resolver returns refId for any variable name, which is enough because the
            // expression uses only $refId.
            xPath.setXPathVariableResolver(variableName -> refId);
            XPathExpression expression = xPath.compile("/dap/resources/resource[@id=$refId]");

            Element resourceEl = Element.class.cast(expression.evaluate(document, XPathConstants.NODE));
            if (null == resourceEl) {
                log.warn("Undefined resource[{}] in [{}]", resourcePath, refId);
                continue;
            }

            // validity.toString() is written as is, replacing any tsa-validity already present.
            resourceEl.setAttribute(Attribute.TSA_VALIDITY, validity.toString());
            // Timestamp text and font are written only when rendering is requested and the result
            // is TsaResult.S. In every other case both attributes are removed, so values already
            // in the source file do not carry over.
            if (renderTimestamp && TsaResult.S.equals(validity)) {
                resourceEl.setAttribute(Attribute.TSA_TIMESTAMP, validation.getText());
                resourceEl.setAttribute(Attribute.TSA_FONT_NAME, Config.getProperty("com.seldavex.pdf.lib.fallback.font"));
            } else {
                resourceEl.removeAttribute(Attribute.TSA_TIMESTAMP);
                resourceEl.removeAttribute(Attribute.TSA_FONT_NAME);
            }
        }
    }

}

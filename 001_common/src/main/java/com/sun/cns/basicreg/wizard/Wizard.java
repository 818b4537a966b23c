package com.sun.cns.basicreg.wizard;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A wizard read from a profile (see com.sun.cns.basicreg.common.Profile), a resource such as
 * "wizards/profile.xml" of the form
 * <pre>
 * &lt;wizard title="..."&gt;
 *     &lt;form id="..." .../&gt;
 *     ...
 * &lt;/wizard&gt;
 * </pre>
 * Its forms are shown in the order of the profile.
 */
public class Wizard {

    private String title;
    private List<Form> forms = new ArrayList<Form>();

    /**
     * Reads the wizard from the named profile on the class path.
     *
     * @param profile the resource name of the profile
     * @exception IOException the profile is missing or is not well formed
     */
    public Wizard(String profile) throws IOException {
        // The name is looked up through the class loader, so it takes no leading slash, as in
        // "wizards/profile.xml".
        InputStream in = Wizard.class.getClassLoader().getResourceAsStream(profile);
        if (in == null) {
            throw new IOException("profile not found: " + profile);
        }
        Element root;
        try {
            // The default factory is neither namespace aware nor validating, so only
            // well-formedness is checked.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getDocumentElement();
        } catch (ParserConfigurationException e) {
            // Both kinds of parser failure become IOException, so callers handle one type. A parse
            // error also names the profile.
            throw new IOException(e.getMessage());
        } catch (SAXException e) {
            throw new IOException(profile + ": " + e.getMessage());
        } finally {
            // The stream is closed whether parsing succeeds or fails.
            in.close();
        }
        title = root.getAttribute("title");
        // This takes form elements at any depth in document order. That order fixes each form's
        // index, which getForm and getFormIndex use.
        NodeList formElements = root.getElementsByTagName("form");
        for (int i = 0; i < formElements.getLength(); i++) {
            forms.add(new Form((Element) formElements.item(i)));
        }
    }

    public String getTitle() {
        return title;
    }

    public int getFormCount() {
        return forms.size();
    }

    public Form getForm(int index) {
        return forms.get(index);
    }

    /**
     * Returns the index of the form of the given id, or -1 if the wizard has none.
     */
    public int getFormIndex(String id) {
        for (int i = 0; i < forms.size(); i++) {
            // The first form with a matching id wins if two share it. getId is never null for a
            // parsed form, so a null id always gives -1.
            if (forms.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }
}

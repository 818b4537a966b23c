package com.sun.cns.basicreg.wizard;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One screen of a wizard, as a "form" element of a profile describes it:
 * <pre>
 * &lt;form id="welcome" title="..." text="..." start="true" next="..." back="..."&gt;
 *     &lt;widget id="systemselect"/&gt;
 * &lt;/form&gt;
 * </pre>
 * The flags start, finish and confirm are false and navigator is true unless the element says
 * otherwise; next and back name the form to go to instead of the following or preceding one.
 */
public class Form {

    private String id;
    private String title;
    private String text;
    private boolean start;
    private boolean finish;
    private boolean navigator;
    private boolean confirm;
    private String nextIdentifier;
    private String backIdentifier;
    private List<String> widgetIds = new ArrayList<String>();

    /**
     * Reads the form from its element in the profile.
     */
    public Form(Element element) {
        id = element.getAttribute("id");
        title = element.getAttribute("title");
        text = element.getAttribute("text");
        // Only the exact value "true" sets the flag. A missing attribute reads as an empty string
        // and so gives false.
        start = "true".equals(element.getAttribute("start"));
        finish = "true".equals(element.getAttribute("finish"));
        // This test is inverted, so navigator stays true unless the attribute is exactly "false".
        // A form without the attribute shows the buttons.
        navigator = !"false".equals(element.getAttribute("navigator"));
        confirm = "true".equals(element.getAttribute("confirm"));
        // hasAttribute tells a missing attribute from an empty one. Only a missing next or back
        // gives null; one that is present but empty keeps the empty id.
        nextIdentifier = element.hasAttribute("next") ? element.getAttribute("next") : null;
        backIdentifier = element.hasAttribute("back") ? element.getAttribute("back") : null;
        // This finds widget elements at any depth in document order. Repeated ids are kept, which
        // hasWidget does not mind.
        NodeList widgets = element.getElementsByTagName("widget");
        for (int i = 0; i < widgets.getLength(); i++) {
            widgetIds.add(((Element) widgets.item(i)).getAttribute("id"));
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    /**
     * True for the first form, which has no previous form.
     */
    public boolean isStart() {
        return start;
    }

    /**
     * True for a form that offers Finish instead of Next.
     */
    public boolean isFinish() {
        return finish;
    }

    /**
     * False for a form that shows no navigation buttons.
     */
    public boolean isNavigator() {
        return navigator;
    }

    /**
     * True for a confirm form, closed with its Done button.
     */
    public boolean isConfirm() {
        return confirm;
    }

    /**
     * The id of the form that Next goes to, or null for the following form.
     */
    public String getNextIdentifier() {
        return nextIdentifier;
    }

    /**
     * The id of the form that Previous goes to, or null for the preceding form.
     */
    public String getBackIdentifier() {
        return backIdentifier;
    }

    /**
     * True if the form holds the widget of the given id.
     */
    public boolean hasWidget(String widgetId) {
        return widgetIds.contains(widgetId);
    }
}

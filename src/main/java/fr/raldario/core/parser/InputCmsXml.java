/*
 * Mutable description of one input field: an id, how strongly it is required (optional by default)
 * and a relative width that defaults to 1.
 */
package fr.raldario.core.parser;

public class InputCmsXml {

    private String id;

    private InputNecessity necessity = InputNecessity.optional;

    private float width = 1;

    public InputCmsXml() { }

    public InputCmsXml(String id, InputNecessity necessity, float width) {
        this.id = id;
        this.necessity = necessity;
        this.width = width;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public InputNecessity getNecessity() {
        return necessity;
    }

    public void setNecessity(InputNecessity necessity) {
        this.necessity = necessity;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * Declared from strongest to weakest requirement, so ordinal order runs mandatory,
     * recommended, optional.
     */
    public static enum InputNecessity {
        mandatory, recommended, optional
    }
}

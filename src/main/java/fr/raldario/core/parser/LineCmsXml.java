/*
 * Holds one row of input fields and the row's relative height, which defaults to 1; the list is
 * kept as the same reference given and stays null after the no-argument constructor.
 */
package fr.raldario.core.parser;

import java.util.List;

public class LineCmsXml {

    private List<InputCmsXml> inputs;

    private float height = 1;

    public LineCmsXml() { }

    public LineCmsXml(List<InputCmsXml> inputs, float height) {
        this.inputs = inputs;
        this.height = height;
    }

    public List<InputCmsXml> getInputs() {
        return inputs;
    }

    public void setInputs(List<InputCmsXml> inputs) {
        this.inputs = inputs;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }
}

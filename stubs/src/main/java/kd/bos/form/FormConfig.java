/*
 * Stand-in for the host's configuration of a form: its model type ("list" for lists, else the type of
 * its metadata).
 */
package kd.bos.form;

public class FormConfig {

    private final String modelType;

    public FormConfig(String modelType) {
        this.modelType = modelType;
    }

    public String getModelType() {
        return modelType;
    }
}

/*
 * Immutable description of one program parameter: its name, default text, description and whether
 * it is required. All four are set once by the constructor and only read afterwards.
 */
package p2download;

/**
 * 程序参数定义
 */
public class Parameter {
    private String name;
    private String defaultValue;
    private String description;
    private boolean required;

    public Parameter(String name, String defaultValue, String description, boolean required) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.description = description;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }
}

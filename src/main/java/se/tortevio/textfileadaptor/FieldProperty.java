/*
 * Describes how one item property is taken from a record: the field expression that locates it,
 * whether it is numeric or should lose dots and commas, and the separator for SIC values.
 */
package se.tortevio.textfileadaptor;

public class FieldProperty {

    private String fieldExpression;
    private String itemProperty;
    private boolean isNumeric;
    private boolean ignoreDotComma;
    private String sicSeparator;

    public String getFieldExpression() {
        return fieldExpression;
    }

    public void setFieldExpression(String fieldNumber) {
        this.fieldExpression = fieldNumber;
    }

    public boolean isNumeric() {
        return isNumeric;
    }

    public void setNumeric(boolean isNumeric) {
        this.isNumeric = isNumeric;
    }

    public String getItemProperty() {
        return itemProperty;
    }

    public void setItemProperty(String itemProperty) {
        this.itemProperty = itemProperty;
    }

    /**
     * Hashing and equality use only itemProperty, which must be set first; two mappings for the
     * same item property count as equal whatever their expressions.
     */
    @Override
    public int hashCode() {
        return itemProperty.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof FieldProperty)) {
            return false;
        }

        FieldProperty fieldProperty = (FieldProperty) obj;
        return itemProperty.equals(fieldProperty.itemProperty);
    }

    @Override
    public String toString() {
        return itemProperty + " : " + fieldExpression;
    }

    public boolean isIgnoreDotComma() {
        return ignoreDotComma;
    }

    public void setIgnoreDotComma(boolean ignoreDotComma) {
        this.ignoreDotComma = ignoreDotComma;
    }

    public String getSicSeparator() {
        return sicSeparator;
    }

    public void setSicSeparator(String sicSeparator) {
        this.sicSeparator = sicSeparator;
    }

    /**
     * Only the exact name SIC_# marks the SIC field.
     */
    boolean isSicProperty() {
        return itemProperty.equals("SIC_#");
    }
}

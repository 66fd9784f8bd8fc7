package com.ralrevik.android.wink.api;

public class FieldType extends ApiElement {

    public enum Placement {
        NE,
        NW,
        SE,
        SW;

        public final String getDisplayField() {
            String displayField;

            // Each placement maps to its pressed field, for example NE to "NE_pressed".
            switch (this) {
                case NE:
                    displayField = "NE_pressed";
                    break;
                case NW:
                    displayField = "NW_pressed";
                    break;
                case SE:
                    displayField = "SE_pressed";
                    break;
                case SW:
                    displayField = "SW_pressed";
                    break;
                // This is unreachable for the four current constants. A new constant without its
                // own case will throw here.
                default:
                    throw new IllegalStateException("No ObjectState field for placement " + this);
            }

            return displayField;
        }
    }

    /**
     * The actual field name, as might be found in an ObjectState
     */
    public String field;
    private String type;
    private String mutability;
    /**
     * Left as raw arrays because their element types depend on the field. They hold whatever
     * values Gson parses.
     */
    Object[] range;
    Object[] choices;

    /**
     * If not null, the button location for this field
     */
    private Placement placement;

    /**
     * If not null, the attribute id of this field
     */
    private Integer attribute_id;
}

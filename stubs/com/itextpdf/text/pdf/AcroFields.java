// Stand-in for iText 5's com.itextpdf.text.pdf.AcroFields: wraps OpenPDF's com.lowagie.text.pdf.AcroFields
// (iText 5's getFields is OpenPDF's getAllFields).
package com.itextpdf.text.pdf;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.Map;

public class AcroFields {

    public static final int FIELD_TYPE_CHECKBOX = com.lowagie.text.pdf.AcroFields.FIELD_TYPE_CHECKBOX;
    public static final int FIELD_TYPE_COMBO = com.lowagie.text.pdf.AcroFields.FIELD_TYPE_COMBO;
    public static final int FIELD_TYPE_TEXT = com.lowagie.text.pdf.AcroFields.FIELD_TYPE_TEXT;

    final com.lowagie.text.pdf.AcroFields fields;

    AcroFields(com.lowagie.text.pdf.AcroFields fields) {
        this.fields = fields;
    }

    /**
     * Returns OpenPDF's AcroFields.Item values, not the Item class of iText 5.
     */
    public Map<String, com.lowagie.text.pdf.AcroFields.Item> getFields() {
        return fields.getAllFields();
    }

    public void setGenerateAppearances(boolean generate) {
        fields.setGenerateAppearances(generate);
    }

    public void addSubstitutionFont(BaseFont font) {
        fields.addSubstitutionFont(font.font);
    }

    public String[] getAppearanceStates(String name) {
        return fields.getAppearanceStates(name);
    }

    public boolean setField(String name, String value) throws IOException, DocumentException {
        try {
            return fields.setField(name, value);
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }

    public int getFieldType(String name) {
        return fields.getFieldType(name);
    }

    public String getField(String name) {
        return fields.getField(name);
    }

    public boolean setFieldProperty(String field, String name, Object value, int[] inst) {
        return fields.setFieldProperty(field, name, value, inst);
    }
}

// Stand-in for iText 5's com.itextpdf.text.DocumentException (checked, as in iText 5).
// The PDF work is done by OpenPDF (com.lowagie.text), whose own DocumentException is unchecked.
package com.itextpdf.text;

public class DocumentException extends Exception {

    public DocumentException(Exception cause) {
        super(cause);
    }
}

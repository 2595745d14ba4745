// Stand-in for iText 5's com.itextpdf.text.Document: hands the work to OpenPDF's com.lowagie.text.Document.
package com.itextpdf.text;

public class Document {

    public final com.lowagie.text.Document document = new com.lowagie.text.Document();

    public void open() {
        document.open();
    }

    public void close() {
        document.close();
    }

    public boolean isOpen() {
        return document.isOpen();
    }
}

// Stand-in for iText 5's com.itextpdf.text.pdf.PdfArray: wraps OpenPDF's com.lowagie.text.pdf.PdfArray.
package com.itextpdf.text.pdf;

public class PdfArray {

    final com.lowagie.text.pdf.PdfArray array;

    PdfArray(com.lowagie.text.pdf.PdfArray array) {
        this.array = array;
    }

    /**
     * Takes OpenPDF's PdfObject where iText 5 takes its own.
     */
    public boolean add(com.lowagie.text.pdf.PdfObject object) {
        return array.add(object);
    }

    public int size() {
        return array.size();
    }

    public com.lowagie.text.pdf.PdfIndirectReference getAsIndirectObject(int index) {
        return array.getAsIndirectObject(index);
    }
}

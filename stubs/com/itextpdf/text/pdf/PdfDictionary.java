// Stand-in for iText 5's com.itextpdf.text.pdf.PdfDictionary: wraps OpenPDF's com.lowagie.text.pdf.PdfDictionary.
package com.itextpdf.text.pdf;

public class PdfDictionary {

    final com.lowagie.text.pdf.PdfDictionary dictionary;

    PdfDictionary(com.lowagie.text.pdf.PdfDictionary dictionary) {
        this.dictionary = dictionary;
    }

    static PdfDictionary of(com.lowagie.text.pdf.PdfDictionary dictionary) {
        return dictionary == null ? null : new PdfDictionary(dictionary);
    }

    /**
     * Keys are OpenPDF PdfName values, where iText 5 takes its own PdfName.
     */
    public PdfDictionary getAsDict(com.lowagie.text.pdf.PdfName key) {
        return of(dictionary.getAsDict(key));
    }

    public PdfArray getAsArray(com.lowagie.text.pdf.PdfName key) {
        com.lowagie.text.pdf.PdfArray array = dictionary.getAsArray(key);
        return array == null ? null : new PdfArray(array);
    }
}

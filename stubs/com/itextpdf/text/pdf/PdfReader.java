// Stand-in for iText 5's com.itextpdf.text.pdf.PdfReader: wraps OpenPDF's com.lowagie.text.pdf.PdfReader.
package com.itextpdf.text.pdf;

import java.io.IOException;
import java.io.InputStream;

public class PdfReader {

    final com.lowagie.text.pdf.PdfReader reader;

    public PdfReader(InputStream input) throws IOException {
        reader = new com.lowagie.text.pdf.PdfReader(input);
    }

    public PdfReader(byte[] pdf) throws IOException {
        reader = new com.lowagie.text.pdf.PdfReader(pdf);
    }

    public AcroFields getAcroFields() {
        return new AcroFields(reader.getAcroFields());
    }

    public PdfDictionary getCatalog() {
        return PdfDictionary.of(reader.getCatalog());
    }

    public int getNumberOfPages() {
        return reader.getNumberOfPages();
    }

    public PdfDictionary getPageN(int pageNum) {
        return PdfDictionary.of(reader.getPageN(pageNum));
    }

    public void close() {
        reader.close();
    }
}

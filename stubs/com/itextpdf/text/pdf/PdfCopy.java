// Stand-in for iText 5's com.itextpdf.text.pdf.PdfCopy: wraps OpenPDF's com.lowagie.text.pdf.PdfCopy,
// where iText 5's addDocument is a copy page by page.
package com.itextpdf.text.pdf;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

public class PdfCopy {

    final com.lowagie.text.pdf.PdfCopy copy;

    PdfCopy(com.lowagie.text.pdf.PdfCopy copy) {
        this.copy = copy;
    }

    public void addDocument(PdfReader reader) throws DocumentException, IOException {
        try {
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                copy.addPage(copy.getImportedPage(reader.reader, i));
            }
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }

    public void close() {
        copy.close();
    }
}

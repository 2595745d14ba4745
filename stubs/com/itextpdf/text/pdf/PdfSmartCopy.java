// Stand-in for iText 5's com.itextpdf.text.pdf.PdfSmartCopy: a PdfCopy over OpenPDF's com.lowagie.text.pdf.PdfSmartCopy.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;

import java.io.OutputStream;

/**
 * Unlike in iText 5, this is no PdfWriter and offers only addDocument and close.
 */
public class PdfSmartCopy extends PdfCopy {

    public PdfSmartCopy(Document document, OutputStream os) throws DocumentException {
        super(create(document, os));
    }

    private static com.lowagie.text.pdf.PdfSmartCopy create(Document document, OutputStream os) throws DocumentException {
        try {
            return new com.lowagie.text.pdf.PdfSmartCopy(document.document, os);
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }
}

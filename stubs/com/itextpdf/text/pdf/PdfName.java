// Stand-in for iText 5's com.itextpdf.text.pdf.PdfName: the names PdfFormFiller reads, as OpenPDF's PdfName.
package com.itextpdf.text.pdf;

public class PdfName {

    public static final com.lowagie.text.pdf.PdfName ACROFORM = com.lowagie.text.pdf.PdfName.ACROFORM;
    public static final com.lowagie.text.pdf.PdfName FIELDS = com.lowagie.text.pdf.PdfName.FIELDS;
    public static final com.lowagie.text.pdf.PdfName ANNOTS = com.lowagie.text.pdf.PdfName.ANNOTS;
}

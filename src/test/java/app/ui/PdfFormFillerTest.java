package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.service.common.file.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfFormFillerTest {

    /** A tiny AcroForm with two text fields, as the S-99 and S-89 templates have. */
    private static File makeForm(File dir) throws Exception {
        File template = new File(dir, "form.pdf");
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(template));
        document.open();
        writer.addAnnotation(new TextField(writer, new Rectangle(50, 700, 250, 720), "Year1").getTextField());
        writer.addAnnotation(new TextField(writer, new Rectangle(50, 660, 250, 680), "Date1").getTextField());
        document.add(new Paragraph(" "));
        document.close();
        return template;
    }

    /** Path-based output goes to MediaStore on Android 11+, which Robolectric does not provide. */
    private static FileUtils.StorageFile folder(final File dir) {
        return new FileUtils.StorageFile(dir.getPath()) {
            @Override
            public OutputStream openOutputStream2(Context context, String fileName) {
                try {
                    return new FileOutputStream(new File(dir, fileName));
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    @Test
    public void fillToOutputWritesTheFieldsIntoTheTargetPdf() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = activity.getCacheDir();

        PdfFormFiller filler = new PdfFormFiller(activity);
        assertTrue(filler.fillToOutput(new FileUtils.StorageFile(makeForm(dir)), true, folder(dir), "filled"));
        assertTrue(filler.hasField("Year1"));
        assertFalse(filler.hasField("Year9"));
        filler.setIntField("Year1", 2025, 10f);
        filler.setTextField("Date1", "14 März", null);
        filler.releaseStreams();

        AcroFields fields = new PdfReader(new File(dir, "filled.pdf").getPath()).getAcroFields();
        assertEquals("2025", fields.getField("Year1"));
        assertEquals("14 März", fields.getField("Date1"));
    }

    @Test
    public void mergeDocumentsFlattensEachFilledFormIntoOnePdf() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = activity.getCacheDir();
        File template = makeForm(dir);

        ArrayList<PdfFormFiller> filled = new ArrayList<>();
        for (String name : new String[] {"Tom", "Anna"}) {
            PdfFormFiller filler = new PdfFormFiller(activity);
            assertTrue(filler.fillFromFile(new FileUtils.StorageFile(template), true));
            filler.setTextField("Date1", name, null);
            filled.add(filler);
        }
        assertTrue(PdfFormFiller.mergeDocuments(activity, folder(dir), "S89", filled));

        PdfReader merged = new PdfReader(new File(dir, "S89.pdf").getPath());
        assertEquals(2, merged.getNumberOfPages());
        assertEquals(0, merged.getAcroFields().getAllFields().size());
        PdfTextExtractor text = new PdfTextExtractor(merged);
        assertEquals("Tom", text.getTextFromPage(1).trim());
        assertEquals("Anna", text.getTextFromPage(2).trim());
    }
}

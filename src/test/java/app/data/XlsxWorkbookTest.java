package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XlsxWorkbookTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private XlsxWorkbook reload(XlsxWorkbook workbook, String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        assertTrue(workbook.write(context, new FileOutputStream(file)));
        XlsxWorkbook loaded = new XlsxWorkbook();
        loaded.loadFile(file.getPath());
        return loaded;
    }

    private static String entryText(File file, String entryName) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(file))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                if (e.getName().equals(entryName))
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
        return null;
    }

    @Test
    public void writtenWorkbookReadsBackValuesAndMergedRange() throws Exception {
        XlsxWorkbook workbook = new XlsxWorkbook();
        XlsxWorkbook.Sheet sheet = workbook.newNamedSheet("Talks & <Speakers>");
        sheet.createTitleRow("Public talks");
        sheet.mergeRange(0, 1, 2, 1);
        XlsxWorkbook.Sheet.Row row = sheet.createRow(2);
        row.setString(0, "Tom & Jerry <x>");
        row.setInt(1, 42);
        row.setDouble(2, 2.5);

        XlsxWorkbook loaded = reload(workbook, "out.xlsx");
        XlsxWorkbook.Sheet read = loaded.getSheet(0);
        XlsxWorkbook.Sheet.Row title = read.getOrCreateRow(1);
        assertEquals("Public talks", title.getString(0, null));
        XlsxWorkbook.Sheet.Row data = read.getOrCreateRow(2);
        assertEquals("Tom & Jerry <x>", data.getString(0, null));
        assertEquals(42, data.getInt(1, 0));
        assertEquals("2.5", data.getString(2, null).replace(',', '.'));

        // written again after the load (as the S89x4 template is), the merge and the name stay
        File again = new File(context.getCacheDir(), "again.xlsx");
        assertTrue(loaded.write(context, new FileOutputStream(again)));
        assertTrue(entryText(again, "xl/worksheets/sheet1.xml").contains("<mergeCell ref=\"A1:C1\"/>"));
        assertEquals("Tom & Jerry <x>", new XlsxWorkbook() {{ loadFile(again.getPath()); }}
                .getSheet(0).getOrCreateRow(2).getString(0, null));
    }

    @Test
    public void dateCellOfALoadedFileSurvivesASave() throws Exception {
        // a spreadsheet with an ISO date cell (t="d"), as other spreadsheet programs write it
        File file = new File(context.getCacheDir(), "dates.xlsx");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("xl/workbook.xml"));
            zip.write(("<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
                    + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
                    + "<sheets><sheet name=\"Dates\" sheetId=\"1\" r:id=\"rId3\"/></sheets></workbook>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            zip.write(("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>"
                    + "<row r=\"1\"><c r=\"A1\" t=\"d\"><v>2025-03-14T15:30:00Z</v></c></row>"
                    + "</sheetData></worksheet>").getBytes(StandardCharsets.UTF_8));
        }
        XlsxWorkbook workbook = new XlsxWorkbook();
        workbook.loadFile(file.getPath());
        XlsxWorkbook.Sheet.Row row = workbook.getSheet(0).getOrCreateRow(1);
        assertEquals(XlsxWorkbook.Sheet.Cell.CellType.Date, row.getType(0));
        long expected = new GregorianCalendar(2025, Calendar.MARCH, 14, 15, 30).getTimeInMillis();
        assertEquals(expected, row.getDate(0).getTime());

        XlsxWorkbook saved = reload(workbook, "dates-saved.xlsx");
        assertEquals(expected, saved.getSheet(0).getOrCreateRow(1).getDate(0).getTime());
    }

    @Test
    public void loadedWorkbookWithEscapedFormulaAndSheetGapSavesAfterCopySheet() throws Exception {
        // sheets 1 and 3 (2 was deleted in another program), a formula with '<' and '&', a
        // phonetic shared string and a header with '&' codes, copied as the S89 template is
        File file = new File(context.getCacheDir(), "gap.xlsx");
        String ns = "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("xl/workbook.xml"));
            zip.write(("<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheets>"
                    + "<sheet name=\"One\" sheetId=\"1\"/><sheet name=\"Three\" sheetId=\"3\"/></sheets></workbook>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("xl/sharedStrings.xml"));
            zip.write(("<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><si><t>漢字</t>"
                    + "<rPh sb=\"0\" eb=\"2\"><t>かんじ</t></rPh><phoneticPr fontId=\"0\" type=\"Hiragana\"/></si></sst>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            zip.write((ns + "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c>"
                    + "<c r=\"B1\" t=\"str\"><f>IF(1&lt;2,\"a\"&amp;\"b\",\"\")</f><v>a&amp;b</v></c></row></sheetData>"
                    + "<headerFooter><oddHeader>&amp;CPage &amp;P</oddHeader></headerFooter></worksheet>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet3.xml"));
            zip.write((ns + "</sheetData></worksheet>").getBytes(StandardCharsets.UTF_8));
        }
        XlsxWorkbook workbook = new XlsxWorkbook();
        workbook.loadFile(file.getPath());
        workbook.copySheet(0, "Copy");

        XlsxWorkbook saved = reload(workbook, "gap-saved.xlsx");
        assertEquals(3, saved.sheetCount());
        for (int i : new int[] {0, 2}) {
            XlsxWorkbook.Sheet.Row row = saved.getSheet(i).getOrCreateRow(1);
            assertEquals("漢字", row.getString(0, null));
            assertEquals("a&b", row.getString(1, null));
        }
        assertTrue(entryText(new File(context.getCacheDir(), "gap-saved.xlsx"), "xl/worksheets/sheet1.xml")
                .contains("<oddHeader>&amp;CPage &amp;P</oddHeader>"));
    }
}
